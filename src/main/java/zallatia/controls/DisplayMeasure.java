/*
 * Converts lengths between density-independent units and device pixels through one lazily created
 * shared instance. The screen density given to initialize drives normal scaling; setPrintMode
 * switches to print scaling, where the print density set by setDensityForMillimeters replaces it
 * and fonts use a derived scale. calculateDimensions reads the parent's size in dips, resolves
 * percent, pixel and millimeter units against it, and scales the result back to pixels. The dip,
 * pixel and millimeter length scalers pass negative lengths through unchanged, so layout constants
 * such as WRAP_CONTENT survive.
 */
package zallatia.controls;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.Dimensions;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;

public class DisplayMeasure {

    private static volatile DisplayMeasure _instance;
    private float _density;

    private boolean _isBitmapPrint;
    private float _densityForMillimeters = 1.0f;
    private boolean _isPrintMode;
    private float _printDensity = 2;
    private float _printFontScale = 1;

    private int _titleHeight = 40;

    private DisplayMeasure() {

    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists, and the second null check stops two threads that both saw null from creating two
     * instances.
     */
    public static DisplayMeasure getInstance() {
        if (_instance == null) {
            synchronized (DisplayMeasure.class) {
                if (_instance == null) {
                    _instance = new DisplayMeasure();
                }
            }
        }
        return _instance;
    }

    /**
     * Returns 120 for medium, 160 for high and 240 for extra-high density; any other bucket,
     * including low or anything above extra-high, keeps the default 160.
     */
    public int calculateDensity(Context context) {
        int result = 160;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM: {
                result = 120;
                break;
            }
            case DisplayMetrics.DENSITY_HIGH: {
                result = 160;
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                result = 240;
                break;
            }
        }

        return result;
    }

    /**
     * Example at density 1.5: a 300-pixel-wide parent gives 200 dips available, a 50 percent width
     * resolves to 100 and is scaled back to 150 pixels. Sizes left null stay WRAP_CONTENT, which
     * is negative and so reaches Dimensions unscaled.
     */
    public Dimensions calculateDimensions(View control, Unit width, Unit height, Unit minWidth, Unit minHeight) {
        Dimensions result;

        // Obliczamy dostępne rozmiary przez sprawdzenie jego rodzica.
        int availableWidth = 0;
        int availableHeight = 0;
        View parent = (View) control.getParent();

        if (parent != null) {
            availableWidth = this.scaleDipLength(parent.getWidth());
            availableHeight = this.scaleDipLength(parent.getHeight());
        }

        if (availableWidth == 0) {
            availableWidth = View.MeasureSpec.getSize(View.MeasureSpec.AT_MOST);
        }

        if (availableHeight == 0) {
            availableHeight = View.MeasureSpec.getSize(View.MeasureSpec.AT_MOST);
        }

        int resultWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        int resultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (width != null) {
            resultWidth = calculateLength(width, availableWidth);
        }

        if (minWidth != null) {
            int calculatedMinWidth = calculateLength(minWidth, availableWidth);
            // A negative width (WRAP_CONTENT or a negative unit) is always replaced by the
            // minimum; otherwise the larger of the two wins.
            if (calculatedMinWidth > resultWidth || resultWidth < 0) {
                resultWidth = calculatedMinWidth;
            }
        }

        if (height != null) {
            resultHeight = calculateLength(height, availableHeight);
        }

        if (minHeight != null) {
            int calculatedMinHeight = calculateLength(minHeight, availableHeight);
            if (calculatedMinHeight > resultHeight || resultHeight < 0) {
                resultHeight = calculatedMinHeight;
            }
        }

        result = new Dimensions(this.scalePixelLength(resultWidth), this.scalePixelLength(resultHeight));

        return result;
    }

    /**
     * Percent needs a positive available length and yields 0 otherwise; pixel values are returned
     * as given; millimeters use the millimeter density. A null unit returns 0.
     */
    public int calculateLength(Unit length, int availableLength) {
        int result = 0;

        if (length != null) {
            switch (length.getUnitType()) {
                case Percent: {
                    if (availableLength > 0) {
                        result = calculatePercentLength(length.getLength(), availableLength);
                    }
                    break;
                }
                case Pixel: {
                    result = length.getLength();
                    break;
                }
                case Millimeter: {
                    result = this.calculateMillimeterLength(length.getLength());
                    break;
                }
            }
        }
        return result;
    }

    public int calculateMillimeterLength(int millimeterLength) {
        int result;

        if (millimeterLength < 0) {
            result = millimeterLength;
        } else {
            // The millimeter density acts as dots per inch, since an inch is 25.4 mm: 10 mm at 254
            // gives 100, while with the default 1.0 anything under 26 mm gives 0.
            result = (int) ((millimeterLength * _densityForMillimeters) / 25.4f);
        }

        return result;
    }

    public int calculatePercentLength(int percent, int availableLength) {
        // Truncates toward zero: 50 percent of 301 gives 150.
        int result = (int) ((percent / 100.0) * availableLength);

        return result;
    }

    public float getDensity() {
        return _density;
    }

    public int getDensityDpi() {
        return (int) (_density * 160.0f);
    }

    public int getTitleHeight() {
        return _titleHeight;
    }

    public void setTitleHeight(int titleHeight) {
        _titleHeight = titleHeight;
    }

    /**
     * Must run before any scaling, before classes with scaled static constants load, and before
     * setDensityForMillimeters, which divides by this density; until then it is 0.
     */
    public void initialize(float density) {
        _density = density;
    }

    public boolean isBitmapPrint() {
        return _isBitmapPrint;
    }

    public boolean isPrintMode() {
        return this._isPrintMode;
    }

    public void setPrintMode(boolean isPrintMode) {
        this._isPrintMode = isPrintMode;
    }

    public float scaleDbFontSize(float fontSize) {
        // In print mode fonts use the scale derived in setDensityForMillimeters; on screen they
        // are enlarged by a fixed 1.5.
        return this._isPrintMode ? fontSize * _printFontScale : fontSize * 1.5f;
    }

    public int scaleDipLength(int length) {
        int result;

        if (length < 0) {
            result = length;
        } else {
            // The non-print branch adds 0.5 so the cast rounds to nearest. For example, 90 at density
            // 1.5 gives 60.5, which becomes 60. Print mode divides by _printDensity only.
            result = (int) (this._isPrintMode ? (length / _printDensity) : ((length / _density) + 0.5f));
        }

        return result;
    }

    public float scaleDipLength(float length) {
        float result = length;

        if (length < 0.0f) {
            result = length;
        } else {
            result = this._isPrintMode ? (length / _printDensity) : ((length / _density) - 0.5f);
        }

        return result;
    }

    public float scaleFontSize(float fontSize) {
        return (fontSize * _density) + 0.5f;
    }

    public float scalePixelLength(float length) {
        float result = length;

        if (length < 0.0f) {
            result = length;
        } else {
            result = this._isPrintMode ? (length * _printDensity) : ((length * _density) + 0.5f);
        }

        return result;
    }

    /**
     * Example: 20 at density 1.5 becomes 30.5 and truncates to 30; in print mode it becomes 40
     * with bitmap printing and 20 without.
     */
    public int scalePixelLength(int length) {
        int result;
        if (length < 0) {
            result = length;
        } else {
            result = (int) (this._isPrintMode ? (length * _printDensity) : ((length * _density) + 0.5f));
        }

        return result;
    }

    /**
     * Each side is scaled separately, so a negative side is kept as is; a null offset yields null.
     */
    public OffsetValue scalePixelOffset(OffsetValue offset) {
        OffsetValue result = null;

        if (offset != null) {
            int left = scalePixelLength(offset.getLeft());
            int top = scalePixelLength(offset.getTop());
            int right = scalePixelLength(offset.getRight());
            int bottom = scalePixelLength(offset.getBottom());

            result = new OffsetValue(left, top, right, bottom);
        }

        return result;
    }

    /**
     * Bitmap printing doubles print lengths, other printing keeps them 1:1. The font scale is
     * print density over screen density, e.g. 2 / 1.5 ≈ 1.33.
     */
    public void setDensityForMillimeters(float densityForMillimeters, boolean isPrint) {
        this._densityForMillimeters = densityForMillimeters;
        this._isBitmapPrint = isPrint;

        this._printDensity = _isBitmapPrint ? 2.0f : 1.0f;
        this._printFontScale = _printDensity / _density;
    }

}
