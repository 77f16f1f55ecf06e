/*
 * Sends log messages to Android's Log under one fixed tag, picking the log priority from a numeric
 * level.
 */
package zallatia.controls.barcodescanner.outsidescanner;

import android.util.Log;

public final class Debug
{
    private static String kTag = "OutsideBarcodeScanner";

    public static final int kLevelTrace = 1;
    public static final int kLevelWarning = 2;
    public static final int kLevelError = 3;

    public static void MSG(int level, String message)
    {
        if (level == kLevelTrace)
        {
            Log.d(kTag, message);
        }
        else if (level == kLevelWarning)
        {
            Log.w(kTag, message);
        }
        else if (level == kLevelError)
        {
            Log.e(kTag, message);
        }
        else
        {
            // Any level other than the three constants falls back to verbose logging, so level 0
            // or 4 both log with Log.v.
            Log.v(kTag, message);
        }
    }
}
