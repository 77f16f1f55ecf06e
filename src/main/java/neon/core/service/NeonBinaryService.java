/*
 * Supplies bitmaps by id for IBinaryService. getBitmap first reads a static cache of soft
 * references; on a miss it loads the stored bytes from AttributeBinaryValueRepository, builds a
 * bitmap through BitmapManager and caches it. The bitmap's density is then set from the device
 * density, with high-density tablets forced to 320. The cache is shared by every instance and held
 * in a ConcurrentHashMap.
 */
package neon.core.service;

import android.graphics.Bitmap;

import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.DisplayMeasure;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

import neon.core.repository.AttributeBinaryValueRepository;

public class NeonBinaryService implements IBinaryService
{
	public static final int CUSTOM_TABLET_DENSITY = 366;

	/**
	 * Soft references let the garbage collector reclaim bitmaps under memory pressure; a cleared
	 * reference is removed the next time it is looked up.
	 */
	private static final ConcurrentHashMap<Integer, SoftReference<Bitmap>> BitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();

	@Override
	public void clearCache()
	{
		for (SoftReference<Bitmap> item : BitmapCache.values())
		{
			if (item != null)
				item.enqueue();
		}

		BitmapCache.clear();
	}

	@Override
	public Bitmap getBitmap(Integer id) throws Exception
	{
		Bitmap result = null;
		Integer deviceDensity = DisplayMeasure.getInstance().getDensityDpi();

		//pobranie Bitmapy z RAMu
		SoftReference<Bitmap> bitmapReference = BitmapCache.get(id);

		if (bitmapReference != null)
		{
			result = bitmapReference.get();

			if (result == null)
				BitmapCache.remove(id);
			else if (deviceDensity <= 320 || !TabletScaleInfoProvider.getInstance().isTablet())
				result.setDensity(deviceDensity);
		}

		boolean isTablet = TabletScaleInfoProvider.getInstance().isTablet();

		//Jeśli nie znaleziono Bitmapy w Cache, trzeba utworzyć Bitmape
		if(result == null)
		{
			//pobranie wartości atrybutu wskazującego na Bitmapę.
			AttributeBinaryValueRepository repository = new AttributeBinaryValueRepository();
			// A null byte array leaves the result null and caches nothing, so the next call
			// queries the repository again.
			byte[] value = repository.loadValue(id);

			if(value != null)
			{
				//Utworzenie Bitmapy
				result = BitmapManager.getInstance().createBitmap(value, id, true);

				if (result != null)
				{
					//Normalize density
					if(deviceDensity <= 320 || !isTablet)
					{
						result.setDensity(deviceDensity);
					}

					//zapisanie Bitmapy do pamięci RAM
					BitmapCache.put(id, new SoftReference<>(result));
				}
			}
		}

		// Applies to cached and newly created bitmaps alike and overrides the density set above. A
		// tablet at 366 dpi or at 560 dpi gets 320, while a tablet at 400 dpi keeps the bitmap's
		// existing density.
		if(result != null && isTablet && (deviceDensity == CUSTOM_TABLET_DENSITY || deviceDensity > 480))
		{
			result.setDensity(320);
		}

		return result;
	}

	@Override
	public BinaryFileCollection getCollection(Integer entityId, Integer entityElementId, Integer valueEntityId, Integer valueEntityElementId, Integer multimediaVisibilityPartyRoleId) throws Exception
	{
		return null;
	}
}
