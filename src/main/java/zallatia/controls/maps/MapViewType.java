package zallatia.controls.maps;

/**
 * Normal browsing, Review of an optimized route waiting for save or cancel, and Multichoice for
 * selecting several markers.
 */
public enum MapViewType
{
	Normal,
	Review,
	Multichoice
}
