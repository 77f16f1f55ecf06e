/*
 * Process-wide holder of display density information and a tablet flag, all kept in static fields
 * that initialize fills. The density getters read from the DisplayMetrics given to initialize and
 * fall back to the Resources' metrics when that is null, so initialize must supply at least one of
 * them before any getter is used.
 */
package zallatia.common;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class TabletScaleInfoProvider
{

    private static volatile TabletScaleInfoProvider _instance;
    private static DisplayMetrics _displayMetrics;
    private static Resources _resources;
    private static boolean _isTablet;

    private TabletScaleInfoProvider()
    {

    }

    public static TabletScaleInfoProvider getInstance()
    {
        if (_instance == null)
        {
            synchronized (TabletScaleInfoProvider.class)
            {
                if (_instance == null)
                    _instance = new TabletScaleInfoProvider();
            }
        }

        return _instance;
    }

    public float getDensity()
    {
        return this.getDisplayMetrics().density;
    }

    public int getDensityDPI()
    {
        return this.getDisplayMetrics().densityDpi;
    }

    public int getDensityDpi()
    {
        float density = getDensity();

        // Derives dpi from the scale factor against the 160 dpi baseline, e.g. density 1.5 gives
        // 240, rather than reading densityDpi.
        return (int) (160.0f * density);
    }

    public float getScaledDensity()
    {
        return this.getDisplayMetrics().scaledDensity;
    }

    public float getXdpi()
    {
        return this.getDisplayMetrics().xdpi;
    }

    public float getYdpi()
    {
        return this.getDisplayMetrics().ydpi;
    }

    public void initialize(DisplayMetrics displayMetrics, Resources res, boolean isTablet)
    {
        _displayMetrics = displayMetrics;
        _resources = res;
        _isTablet = isTablet;
    }

    public boolean isTablet()
    {
        return this._isTablet;
    }

    public boolean isTabletWithLowerDensity()
    {
        // A tablet at 240 dpi is below DENSITY_XHIGH (320) and gives true; non-tablets always give
        // false.
        return _isTablet && this.getDensityDPI() < DisplayMetrics.DENSITY_XHIGH;
    }

    private DisplayMetrics getDisplayMetrics()
    {
        DisplayMetrics result = null;

        if (_displayMetrics != null)
            result = _displayMetrics;
        else
            result = _resources.getDisplayMetrics();

        return result;
    }
}
