/*
 * Sets out what a map control offers its host screen. It covers activity lifecycle hooks,
 * satellite, traffic, route and clickability switches, binding to a data source with refresh,
 * listener registration for selection, location and initialization, and marker drawing and layer
 * reloading. It also exposes the map's TouchMapView and the device location.
 */
package zallatia.controls.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;

import zallatia.common.entity.EntityData;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;

public interface IMapControl {

	void OnActivityCreate(Bundle savedInstanceState);
	boolean isSateliteMode();
	void setSateliteMode(boolean value);
	boolean isSettingsMenu();
	/**
	 * Declared as Object, so callers must cast the returned map to use it.
	 */
	Object getMapControl();
	void refreshRoute(MapAdapter mapAdapter);
	void setOnMapInitialized(OnMapInitialized onMapInitialized);
	boolean isInitialized();
	float getDigitMarkerTextSize();
	void refresh(EntityData entityData);
	void setOnMultiSelectionChanged(OnSelectedChanged onSelectedChanged);
	void setOnMyLocationChanged(OnMyLocationChanged onMyLocationChanged);
	void handleActivityDestroy();
	void drawMarker(Float latBaseMarker, Float lonMBaseMarker, int visibility);
	void onWindowVisibilityChanged(int visibility);
	boolean isTrafficEnabled();
	void setTrafficEnabled(boolean trafficEnabled);
	void setDataSource(IDataSource dataSource);
	List<DataRow> getVisibleRows();
	void setDidZoomed(boolean didZoomed);
	boolean isDidZoomed();
	boolean isPartyStartingPoint();
	Bitmap getResourcesBitmap(int drawableId, BitmapFactory.Options options);
	void notifySelectionChanged();
	Location getMyLocation();
	void centerMap();
	void setClickable(boolean clickable);
	void showRoute(boolean showRoute);
	TouchMapView getTouchMapView();
	void setBackgroundColor(int color);
	void reloadLayers(boolean digitMarkersChecked);
	void stopUserLocationListener();

}
