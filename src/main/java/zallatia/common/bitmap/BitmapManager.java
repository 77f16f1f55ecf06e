/*
 * Decodes bitmaps from bytes, files and app resources and rescales them for the screen dpi.
 * Resource bitmaps and drawables are kept in soft-referenced caches keyed by resource id. One
 * shared instance holds the Resources, screen dpi, a size corrector and a flag for screens under
 * 320 dpi. initialize must be called before the decoding and resource methods, since they read
 * that state. createBitmap takes an asset's source density from BitmapDensityCache, and
 * getResourceDrawable either uses the drawable cache or wraps getResourceBitmap's scaled, cached
 * bitmap.
 */
package zallatia.common.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.lang.ref.SoftReference;

public class BitmapManager 
{	
	private static volatile BitmapManager _instance;
	
	/**
	 * Soft references let the collector drop cached bitmaps under memory pressure; a lookup that
	 * finds a cleared or recycled bitmap removes the entry.
	 */
	private SparseArray<SoftReference<Bitmap>> _resourceBitmapCache = new SparseArray<SoftReference<Bitmap>>();
	private SparseArray<SoftReference<Drawable>> _resourceDrawableCache = new SparseArray<SoftReference<Drawable>>();
	private Resources _resources;
	private int _deviceDensity;
	private float _screenDpi;	
	/**
	 * Set by initialize when the screen dpi is below 320; resource bitmaps then skip the corrector
	 * scaling, and drawables come from the drawable cache.
	 */
	private boolean _isTabletWithLowerDensity;
	/**
	 * Multiplies both sides of each decoded resource bitmap on screens of 320 dpi or more.
	 */
	private float _corrector;

	private BitmapManager()
	{
	}

	public static BitmapManager getInstance()
	{
		if(_instance == null)
		{		
	        synchronized (BitmapManager.class) 
	        {	        	
	            if (_instance == null)                
	                _instance = new BitmapManager();	
	        }
		}
			
		return _instance;
	}

	public Bitmap createBitmap(byte[] data, Integer imageAssetDefId, boolean scaleBitmap)
	{				
		return createBitmap(data, null, imageAssetDefId, scaleBitmap);
	}

	/**
	 * Decodes data and, when its source density differs from the screen dpi, replaces it with a
	 * rescaled copy and recycles the decoded one. Known ids take their density from
	 * BitmapDensityCache; a null id takes the decoded bitmap's own density. Null data throws on
	 * data.length, and undecodable data returns null.
	 */
	public Bitmap createBitmap(byte[] data, BitmapFactory.Options options,  Integer imageAssetDefId, boolean scaleBitmap)
	{				
		if(options == null)
			options = new BitmapFactory.Options();
		
		options.inPurgeable = true;			
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		Bitmap scaledBitmap = bitmap;
		Integer bitmapDensity = BitmapDensityCache.getInstance().getDensity(imageAssetDefId);		
		
		if((imageAssetDefId == null) && (bitmap != null))
			bitmapDensity = bitmap.getDensity();			
		
		if((bitmap != null) && (bitmapDensity != _screenDpi))
		{							
			// With a 480 dpi asset on a 320 dpi screen the factor is 1.5, so with scaleBitmap set
			// a 300x150 image becomes 200x100; the int division truncates.
			float currentBitmapScaleFactor = bitmapDensity / _screenDpi;
			
			int newBitmapWidth = bitmap.getWidth();
			int newBitmapHeight = bitmap.getHeight();
			
			// When scaleBitmap is false the size is kept, and the identity check below stops the
			// decoded bitmap being recycled if the same object comes back.
			if(scaleBitmap == true)
			{																
				newBitmapWidth /= currentBitmapScaleFactor;
				newBitmapHeight /= currentBitmapScaleFactor;																									
			}					
				
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, newBitmapWidth, newBitmapHeight, true);												
			
			if(bitmap != scaledBitmap)
				bitmap.recycle();
		}			
		
		return scaledBitmap;
	}	
	
	/**
	 * Compresses at quality 100 into an in-memory buffer; the one-argument overload uses JPEG.
	 */
	public byte[] getByteArray(Bitmap bitmap, Bitmap.CompressFormat format)
	{						
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(format, 100, stream); 		
		return stream.toByteArray();
	}		
	
	public byte[] getByteArray(Bitmap bitmap)
	{
		return getByteArray(bitmap, Bitmap.CompressFormat.JPEG);
	}

	public int getDeviceDensity()
	{				
		return _deviceDensity;
	}

	public Drawable getEmptyDrawable()
	{
		return new Drawable() 
		{					
			@Override
			public void setAlpha(int alpha) 					
			{										
			}					

			@Override
			public void setColorFilter(ColorFilter cf) 
			{
				
			}	
				
			@Override
			public void draw(Canvas canvas) 
			{
			}
				
			@Override
			public int getOpacity() 
			{					
				// 0 is PixelFormat.UNKNOWN, so the drawable makes no claim about transparency.
				return 0;
			}
		};		
	}

	/**
	 * With inTargetDensity set to the screen dpi, the decoder scales the resource from its bucket
	 * density to the screen before the corrector is applied.
	 */
	public Bitmap getResourceBitmap(int resourceId)
	{														
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPurgeable = true;
		o.inTargetDensity = (int)_screenDpi;
		
		return getResourceBitmap(resourceId, o, true);
	}

	/**
	 * A cached bitmap is returned unless it was collected or recycled, whatever useCache says. On
	 * a miss the resource is decoded; below 320 dpi it is returned as decoded and never cached,
	 * otherwise it is scaled and cached only when useCache is set. Returns null when the resource
	 * does not decode to a bitmap.
	 */
	public Bitmap getResourceBitmap(int resourceId, BitmapFactory.Options options, boolean useCache)
	{
		SoftReference<Bitmap> bitmapCache = _resourceBitmapCache.get(resourceId);

		if (bitmapCache != null)
		{
			Bitmap bitmap = bitmapCache.get();

			if ((bitmap != null) && (bitmap.isRecycled() == false))
				return bitmap;

			_resourceBitmapCache.remove(resourceId);
		}

		Bitmap bitmap = null;

		if (options == null)
			bitmap = BitmapFactory.decodeResource(_resources, resourceId);
		else
			bitmap = BitmapFactory.decodeResource(_resources, resourceId, options);

		if (bitmap != null)
		{

			if (_isTabletWithLowerDensity == true)
				return bitmap;

			// Corrector 0.75 turns 200x120 into 150x90; the casts truncate, and filtering is off
			// in the scale below.
			int newWidth = (int) (bitmap.getWidth() * _corrector);
			int newHeight = (int) (bitmap.getHeight() * _corrector);

			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);

			if (bitmap != scaledBitmap)
				bitmap.recycle();

			if (useCache == true)
				_resourceBitmapCache.put(resourceId, new SoftReference<Bitmap>(scaledBitmap));

			return scaledBitmap;

		}

		return null;
	}	
	
	/**
	 * Decodes a mutable bitmap, with no cache and no density correction, so a Canvas can draw
	 * directly on it.
	 */
	public Bitmap getResourceBitmapForMerge(int resourceId)
	{														
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inMutable = true;				
		Bitmap bitmap = BitmapFactory.decodeResource(_resources, resourceId, o);			
							
		return bitmap;
	}	

	public Drawable getResourceDrawable(int resourceId) 
	{																
		Drawable drawable = null;		
		
		
		if(_isTabletWithLowerDensity == true)
		{
			SoftReference<Drawable> drawableCache = _resourceDrawableCache.get(resourceId);
											
			if(drawableCache != null)			
			{			
				drawable = drawableCache.get();
				
				if(drawable == null)				
					_resourceDrawableCache.remove(resourceId);
			}	
			
			if(drawable == null)			
			{			
				// densityDpi on the Resources' display metrics is set to the screen dpi before
				// getDrawable, so the drawable is loaded for that density.
				DisplayMetrics metrics = _resources.getDisplayMetrics();
				metrics.densityDpi = (int)_screenDpi;				
			
				drawable = _resources.getDrawable(resourceId);
				_resourceDrawableCache.put(resourceId, new SoftReference<Drawable>(drawable));			
			}
			// Each caller gets its own drawable over the cached one's state (bitmap), as Resources does.
			drawable = drawable.getConstantState().newDrawable();
		}
		else
		{				
			// Other screens get a drawable over the corrector-scaled cached bitmap; resources that
			// do not decode to a bitmap fall back to getDrawable.
			Bitmap bitmap = getResourceBitmap(resourceId);
			
			if(bitmap == null)
				drawable = _resources.getDrawable(resourceId);
			else
				drawable = new BitmapDrawable(bitmap);
		}
		
		return drawable;
	}	
	
	public float getScreenDpi()
	{				
		return _screenDpi;
	}

	public void setScreenDpi(float screenDpi)
	{				
		this._screenDpi = screenDpi;
	}

	public void initialize(float screenDpi, Resources resources, float corrector, int deviceDensity) 
	{
		setScreenDpi(screenDpi);
		this._resources = resources;
		this._corrector = corrector;
		// Below 320 dpi the device counts as a lower-density tablet, which switches both resource
		// paths.
		this._isTabletWithLowerDensity = (screenDpi < 320.0f);
		this._deviceDensity = deviceDensity;
	}		
		
	/**
	 * Decodes the file at the given local path; returns null when it cannot be decoded.
	 */
	public Bitmap loadBitmap(String url) 
	{		
        Bitmap remoteBitmap = BitmapFactory.decodeFile(url); 

        return remoteBitmap;				
	}
	
	/**
	 * Decodes the data through createBitmap without resizing, then crops the centred square whose
	 * side is the shorter edge. A 300x200 image starts at x = (300 - 200) / 2 = 50 and yields
	 * 200x200. The uncropped bitmap is recycled when a new one is made.
	 */
	public Bitmap loadThumbnail(byte[] bitmap, Integer imageAssetDefId)
	{
		Bitmap orgBmp = createBitmap(bitmap, imageAssetDefId, false);				
		
		if(orgBmp == null)
			return null;
		
		int overAllWidth = orgBmp.getWidth();
		int overAllHeight = orgBmp.getHeight();
		
		Bitmap scaledBitmap = null;
		
		if(overAllWidth > overAllHeight)
		{
			int expectedWidthStart = (overAllWidth - overAllHeight) / 2;
			scaledBitmap = Bitmap.createBitmap(orgBmp, expectedWidthStart, 0, overAllHeight, overAllHeight);
		}					
		else
		{
			int expectedHeightStart = (overAllHeight - overAllWidth) / 2;
			scaledBitmap = Bitmap.createBitmap(orgBmp, 0, expectedHeightStart, overAllWidth, overAllWidth);
		}		
		
		if(orgBmp != scaledBitmap)
			orgBmp.recycle();
		
		return scaledBitmap;
	}
	
	/**
	 * Scales by screen dpi over the bitmap's own density and recycles the input when a new bitmap
	 * is made. A 160-density 100x50 bitmap on a 320 dpi screen becomes 200x100. Null input returns
	 * null.
	 */
	public Bitmap scaleBitmapToCurrentDensity(Bitmap bitmap)
	{	
		Bitmap scaledBitmap = null;
		
		if(bitmap != null)			
		{
			scaledBitmap = bitmap;
			
			int bitmapDensity = bitmap.getDensity();
			float currentBitmapScaleFactor = _screenDpi / bitmapDensity;
			
			if(currentBitmapScaleFactor != 1.0f)
			{
				float correctedBitmapW = bitmap.getWidth() * currentBitmapScaleFactor;
				float correctedBitmapH = bitmap.getHeight() * currentBitmapScaleFactor;			
				scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int)correctedBitmapW, (int)correctedBitmapH, true);													
				
				if(bitmap != scaledBitmap)
					bitmap.recycle();
			}		
		}		
		
		return scaledBitmap;
	}	
}
