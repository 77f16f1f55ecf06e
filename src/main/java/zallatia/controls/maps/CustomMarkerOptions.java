/*
 * Wraps Google's MarkerOptions and also keeps the icon as a BitmapDrawable, so the same options
 * can feed a Google marker or an osmdroid overlay item.
 */
package zallatia.controls.maps;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import zallatia.common.bitmap.BitmapManager;

import com.google.android.m4b.maps.model.BitmapDescriptor;
import com.google.android.m4b.maps.model.BitmapDescriptorFactory;
import com.google.android.m4b.maps.model.MarkerOptions;

import org.osmdroid.util.LatLng;

public class CustomMarkerOptions
{
	BitmapDrawable 		_icon;
	MarkerOptions 		_markerOptions = new MarkerOptions();

	public void anchor(float anchorU, float anchorV)
	{
		_markerOptions.anchor(anchorU, anchorV);
	}

	public Drawable getDrawableIcon()
	{
		return _icon;
	}

	public MarkerOptions getMarkerOptions()
	{
		return _markerOptions;
	}

	/**
	 * Converts the Google position to osmdroid coordinates.
	 */
	public LatLng getOsmPosition()
	{
		return MapHelper.convertGoogleLatLngToOsm(getPosition());
	}

	public com.google.android.m4b.maps.model.LatLng getPosition()
	{
		return _markerOptions.getPosition();
	}

	/**
	 * Sets the passed bitmap's own density to the device density, then builds both the drawable
	 * and the Google descriptor from that same bitmap.
	 */
	public void icon(Bitmap bitmap)
	{
		Bitmap iconFromFile = bitmap;

		if (iconFromFile != null && iconFromFile.getDensity() != BitmapManager.getInstance().getDeviceDensity())
		{
			iconFromFile.setDensity(BitmapManager.getInstance().getDeviceDensity());
		}

		_icon = new BitmapDrawable(iconFromFile);
		_icon.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
		BitmapDescriptor homeImage = BitmapDescriptorFactory.fromBitmap(bitmap);
		_markerOptions.icon(homeImage);
	}

	public void position(com.google.android.m4b.maps.model.LatLng position)
	{
		_markerOptions.position(position);
	}
}
