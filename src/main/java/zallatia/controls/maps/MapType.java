/*
 * Tells which of two map implementations is in use.
 */
package zallatia.controls.maps;

public enum MapType
{
	GoogleMaps,
	OsmMaps
}
