// Stands in for osmdroid's MapTileProviderBase: the stand-in MapView loads no tiles, so its cache is always empty.
package org.osmdroid.tileprovider;

public class MapTileProviderBase
{
    public void clearTileCache()
    {
    }
}
