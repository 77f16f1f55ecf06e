/*
 * Shrinks images so their longer side is at most maxSize, starting from a file path or from an
 * existing bitmap. For a file, the bounds are read first without decoding pixels. The file is then
 * decoded with a power-of-two inSampleSize near the downscale ratio to save memory, and that
 * decode is scaled to the exact target size. Files that already fit, or whose size cannot be read,
 * are decoded at full size.
 */
package zallatia.common.bitmap;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import zallatia.common.Logger;

public class BitmapResizer 
{
	private static final int _kiloByte = 1024;			
	
	public static Bitmap resize(String path, int maxSize)
	{		
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;                
        BitmapFactory.decodeFile(path, options);
        
        int origWidth = options.outWidth;
        int origHeight = options.outHeight;			
		
		Bitmap scaledBitmap = resize(path, origWidth, origHeight, maxSize);										
		
		return scaledBitmap;		
	}		
	
	@SuppressLint("DefaultLocale")
	private static Bitmap resize(String path, int origWidth, int origHeight, int maxSize)
	{												
		Bitmap scaledBitmap = null;					
		long heapSize = Runtime.getRuntime().freeMemory();				
					
		
		Logger.logMessage(Logger.LogType.Debug, String.format("Dostępny rozmiar pamięci: %d kb", (heapSize / _kiloByte)));
				
		// A 3-bytes-per-pixel estimate, used only for the debug log.
		long bitmapSize = origWidth * origHeight * 3;
		
		Logger.logMessage(Logger.LogType.Debug, String.format("Rozmiar obrazka w postaci bitmapy: %d kb", (bitmapSize / _kiloByte)));
		
		float fOrgMaxSize = Math.max(origWidth, origHeight);							
		
		if(fOrgMaxSize > 0.0f)
		{					
			float resizeFactor = maxSize / fOrgMaxSize;			
		
			if(resizeFactor < 1.0f)
			{				
				int newW = Math.round(origWidth * resizeFactor);
				int newH = Math.round(origHeight * resizeFactor);			
								
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPurgeable = true;
					options.inInputShareable = true;																	
					
					int sampleSize = 1;
					int sampledWidth = 0;
					int sampledHeight = 0;
						
					if(resizeFactor < 1.0f)
					{
						// Sample size is the power of two closest to the downscale ratio
						float currentRatio = maxSize / fOrgMaxSize;	
						float newRatio = 0.5f;	
		
						// maxSize 1200 on a 4000 pixel side gives ratio 0.3, log(0.3)/log(0.5) ≈
						// 1.74, which rounds to 2 and gives sampleSize 4. The decode is then 1000
						// wide and is scaled up to 1200.
						float returnVal = (float)Math.round(Math.log(currentRatio) / Math.log(newRatio));		
						sampleSize = (int)Math.pow(2, returnVal);
						options.inSampleSize = sampleSize;																	
						// The sampled sizes only feed the log line below.
						sampledWidth = newW / sampleSize;
						sampledHeight = newH / sampleSize;
					}					
					else
					{
						sampledWidth = newW;
						sampledHeight = newH;
					}												
					
					bitmapSize = sampledWidth * sampledHeight * 3;

					Logger.logMessage(Logger.LogType.Debug, String.format("Rozmiar obrazka do przeskalowania w postaci bitmapy: %d kb", (bitmapSize / _kiloByte)));
					
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);										
					// inSampleSize only reaches powers of two, so this scale brings the decode to
					// exactly newW x newH.
					scaledBitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);				
					if(scaledBitmap != bitmap)
						bitmap.recycle();					
				}
				catch(OutOfMemoryError e)
				{
					throw e;
				}
			}						
		}			
					
		// This is reached when the image already fits or when its bounds read as zero.
		if(scaledBitmap == null)
			scaledBitmap = BitmapFactory.decodeFile(path);
		
		return scaledBitmap;
	}
	
	/**
	 * Scales to a longer side of maxSize when orgBitmap is larger, otherwise returns an immutable
	 * copy; the input is not recycled. A 2000x1000 bitmap with maxSize 500 gives factor 0.25 and
	 * 500x250.
	 */
	public static Bitmap resize(Bitmap orgBitmap, int maxSize)
	{		
		int origWidth = orgBitmap.getWidth();
		int origHeight = orgBitmap.getHeight();
			
		float fOrgMaxSize = Math.max(origWidth, origHeight);						
		float resizeFactor = maxSize / fOrgMaxSize;			
		Bitmap scaledBitmap = null;
			
		if(resizeFactor < 1.0f)
		{												
			int newW = Math.round(origWidth * resizeFactor);
			int newH = Math.round(origHeight * resizeFactor);
			scaledBitmap = Bitmap.createScaledBitmap(orgBitmap, newW, newH, true);
		}							
		else
			scaledBitmap = orgBitmap.copy(orgBitmap.getConfig(), false);		
						
		return scaledBitmap;
	}

}
