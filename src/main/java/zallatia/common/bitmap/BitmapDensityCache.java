/*
 * Keeps a map from image asset ids to the pixel density their images were made for, held in one
 * lazily created shared instance. initialize must run before add, and before getDensity with a
 * non-null id, because the map is only created there. getDensity answers DENSITY_XHIGH (320) for a
 * null or unknown id.
 */
package zallatia.common.bitmap;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class BitmapDensityCache 
{	
	private static volatile BitmapDensityCache _instance;
	
	private Map<Integer, Integer> _densityMap;		
	
	public static final int XXHDPI = 480;	
	
	public static BitmapDensityCache getInstance()
	{
		if(_instance == null)
		{		
	        synchronized (BitmapDensityCache.class) 
	        {	        	
	            if (_instance == null)                
	            	_instance = new BitmapDensityCache();
	        }
		}
			
		return _instance;
	}

	
	public void add(Integer imageAssetDefId, float imageScale)
	{							
		Integer imageDensity;

		// A scale of exactly 1.0 records 320 dpi; any other scale, larger or smaller, records 480.
		if(imageScale == 1.0)
			imageDensity = DisplayMetrics.DENSITY_XHIGH;		
		else
			imageDensity = XXHDPI;				
							
		this._densityMap.put(imageAssetDefId, imageDensity);
	}
	
	public Integer getDensity(Integer imageAssetDefId)
	{
		if((imageAssetDefId != null) && (this._densityMap.containsKey(imageAssetDefId)))
			return this._densityMap.get(imageAssetDefId);
		
		return DisplayMetrics.DENSITY_XHIGH;
	}

	public void initialize()
	{
		if(_densityMap == null)
			_densityMap = new HashMap<Integer, Integer>();					
	}
	
}
