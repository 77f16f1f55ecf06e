/*
 * Describes a map point that is either a single marker or a cluster of rows, exposing its marker
 * options, data rows, position, selection count and route element.
 */
package zallatia.controls.maps;

import android.graphics.Bitmap;

import zallatia.data.DataRow;

import com.google.android.m4b.maps.model.LatLng;

import java.util.List;

public interface IClusterItem
{
	CustomMarkerOptions getMarkerOptions();
	Integer getSelectedItemsCount();
	DataRow getDataRow();
	List<DataRow> getDataRowCollection();
	Integer getPartyRoleId();
	/**
	 * GeocoderTask treats null here as a client-context item that has no position yet.
	 */
	LatLng getLatLng();
	
	void addMarker(final CustomMarkerOptions clusterMarker, final Bitmap clusterMarkerIcon, final DataRow dataRow);
	void setSelectedItemsCount(Integer selectedItemsCount);
	void increaseSelectedItemsCount();
	void tryToFindPositionInDataRow();
	boolean isCluster();

	void setMapRouteElement(MapRouteElement mapRouteElement);
	MapRouteElement getMapRouteElement();
	
	List<ClusterItem> getMarkerList();
	
	boolean isMarkerMultichoiceCompatible(MapAdapter mapAdapter);
	
}
