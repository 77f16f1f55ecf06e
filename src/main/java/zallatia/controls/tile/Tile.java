/*
 * A clickable tile view that draws an optional bitmap centred across the top, with a themed
 * background behind it, and up to two text lines: a description and an amount. Colours come from
 * ThemeManager, which returns either the dashboard or the default Tile style depending on
 * _isDashboardTile. Regular tiles place text relative to the bitmap height, while dashboard tiles
 * anchor it to the bottom edge. Once a data source is attached, each completed load writes the
 * mapped column of its first row into the amount text. A non-null "hard" enabled or visible value
 * blocks later plain setEnabled or setVisible calls.
 */
package zallatia.controls.tile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMultiplicationSupport;
import zallatia.controls.R;
import zallatia.controls.calendar.drawer.TextDrawer;
import zallatia.controls.events.OnRefresh;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.UUID;

public class Tile extends View implements IControl, IMultiplicationSupport, IDataSourceComponent {
    private Bitmap _bitmap;
    private final Paint _bitmapBackgorundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IDataSource _dataSource;
    private IControl.OnEnabledChanged _enabledChanged;
    /**
     * Null means no override; while non-null, setEnabled ignores its argument.
     */
    private Boolean _hardEnabled;
    /**
     * Null means no override; while non-null, setVisible changes nothing and does not notify its
     * listener.
     */
    private Boolean _hardVisible;
    /**
     * Reloaded from the theme by initializeBackgroundColor; when null, no rounded background is
     * drawn behind the bitmap.
     */
    private Integer _imageBackgroundColor;
    private Integer _index;
    private boolean _isDashboardTile;
    private boolean _isWrappedText;
    private final UUID _guid = UUID.randomUUID();
    private Unit _minHeight;
    private Unit _minWidth;
    private Integer _ordinalInControlMultiplicator;
    /**
     * Set on touch down and cleared on up or cancel; while true, onDraw draws the bitmap and its
     * background at half alpha.
     */
    private boolean _pressed;
    private OnRefresh _refresh;
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textWrappedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Object _value;
    private IControl.OnVisibleChanged _visibleChanged;
    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;

    /**
     * The first line holds the description and the second holds the amount; each TextSettings
     * keeps the text, size, style, gravity, colour, visibility and, for the amount, the data
     * mapping.
     */
    private TextSettings _firstLineTextSettings = new TextSettings();
    private TextSettings _secondLineTextSettings = new TextSettings();

    /**
     * These paddings are scaled once when the class loads, so DisplayMeasure must already be
     * usable by then.
     */
    private static final int BetweenTextsPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int BitmapSidePadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int BottomImagePadding = DisplayMeasure.getInstance().scalePixelLength(4);
    private static final int BottomPadding = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final int RoundSize = DisplayMeasure.getInstance().scalePixelLength(1);
    private static final int SecondLineBottomPadding = DisplayMeasure.getInstance().scalePixelLength(2);

    /**
     * Style ids passed to ThemeManager; getControlStyle picks between them using _isDashboardTile.
     */
    private static final int DEFAULT_STYLE_ID = 1;
    private static final int DASHBOARD_STYLE_ID = 2;

    private RectF _imageBackgorundRect = new RectF();

    /**
     * When false, the base View stays disabled whatever _enabled says.
     */
    private boolean _canBeEnabled = true;

    /**
     * Requested enabled state; colours and bitmap alpha follow it even while _canBeEnabled keeps
     * the base View disabled.
     */
    private boolean _enabled = true;

    /**
     * Alpha values on the 0 to 255 scale used by Paint.setAlpha.
     */
    private static final int HalfTransparent = 128;
    private static final int NoTransparent = 255;

    private static final float AmountTextSize = 12;
    private static final float DescriptionTextSize = 12;
    /**
     * Caps the wrapped description at two lines, and also multiplies the line height when onDraw
     * computes the bottom limit for wrapping.
     */
    private static final int MaxNumberOfLines = 2;

    /**
     * Registered on every data source given to setDataSource, so each completed load rewrites the
     * amount text.
     */
    private IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
        @Override
        public void loaded() throws Exception {
            updateAmountText();
        }
    };

    public Tile(Context context) {
        super(context);
        initialize();
    }

    @Override
    public Unit getControlHeight() {
        // Converts the measured pixel height into a dip-based Unit.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public void setControlIdentifier(String identifier) {
        setTag(R.id.controlIdentifier, identifier);
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public IControl getControlParent() {
        IControl result = null;

        ViewParent parent = getParent();
        // Returns null when the parent is a plain ViewGroup rather than an IControl.
        if (parent instanceof IControl)
            result = (IControl) parent;

        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(IDataSource dataSource) {
        // Passing null only drops the reference and leaves any earlier source's callback
        // untouched.
        _dataSource = dataSource;

        if (_dataSource != null) {
            _dataSource.setOnLoaded(_onLoaded);
        }
    }

    public CharSequence getDescriptionText() {
        return _firstLineTextSettings.getText();
    }

    public void setDescriptionText(String value) {
        _firstLineTextSettings.setText(value);
    }

    @Override
    public Integer getIndex() {
        return _index;
    }

    @Override
    public void setIndex(Integer index) {
        _index = index;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    public Integer getOrdinalInControlMultiplicator() {
        return _ordinalInControlMultiplicator;
    }

    public void setOrdinalInControlMultiplicator(Integer ordinalInControlMultiplicator) {
        _ordinalInControlMultiplicator = ordinalInControlMultiplicator;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    public void initializeAmount() {
        // The amount starts hidden and appears only after setAmountVisibility(true).
        _secondLineTextSettings.setGravity(Gravity.CENTER_HORIZONTAL);
        _secondLineTextSettings.setTextSize(AmountTextSize);
        _secondLineTextSettings.setVisibility(false);
    }

    public void initializeBackgroundColor() {
        // Depends on _enabled, so it must run again after the enabled state changes, as setEnabled
        // does.
        _imageBackgroundColor = (Integer) getControlStyle().
                getProperty(PropertyType.BackgroundColor, _enabled ? ControlState.Normal : ControlState.Disabled);
    }

    public void initializeDescription() {
        _firstLineTextSettings.setGravity(Gravity.CENTER_HORIZONTAL);
        _firstLineTextSettings.setTextSize(DescriptionTextSize);
        _firstLineTextSettings.setTextStyle(Typeface.BOLD);
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        Boolean hardVisible = _hardVisible;

        try {
            // While a hard value is stored, the request is ignored and no listener is called.
            if (hardVisible == null) {
                if (visible)
                    setVisibility(VISIBLE);
                else
                    setVisibility(GONE);

                if (_visibleChanged != null)
                    _visibleChanged.visibleChanged(visible);
            }
        } catch (Exception ex) {
            // Exceptions thrown by the listener are passed to ExceptionHandler instead of the
            // caller.
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // ACTION_MOVE leaves _pressed unchanged; the redraw applies or removes the half-alpha
        // pressed look.
        if (action == MotionEvent.ACTION_DOWN) {
            _pressed = true;
            this.invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _pressed = false;
            this.invalidate();
        }

        // The view is clickable, so the base handler consumes the gesture and later events of it
        // keep arriving here.
        return super.onTouchEvent(event);
    }

    /**
     * Refresh tile with data source.
     */
    public void refresh(EntityData contextData) throws Exception {
        // Does nothing without a data source; OnRefresh is called only after load() returns.
        if (_dataSource != null) {
            _dataSource.setContextData(contextData);
            _dataSource.load();

            if (_refresh != null)
                _refresh.refresh();
        }
    }

    public void refreshWithOldContextData() throws Exception {
        if (_dataSource != null) {
            // Loads with whatever context data the last refresh call set.
            _dataSource.load();

            if (_refresh != null)
                _refresh.refresh();
        }
    }

    public void setAmountGravity(int vaule) {
        _secondLineTextSettings.setGravity(vaule);
    }

    public void setAmountMapping(String value) {
        _secondLineTextSettings.setMapping(value);
    }

    public void setAmountStyle(int style) {
        _secondLineTextSettings.setTextStyle(style);
    }

    public void setAmountText(String value) {
        _secondLineTextSettings.setText(value);
    }

    public void setAmountTextSize(float value) {
        _secondLineTextSettings.setTextSize(value);
    }

    public void setAmountTypeface(String value) {
        // The string must parse as an integer, or NumberFormatException is thrown; the number is
        // stored as a text style, the same way setAmountStyle stores it.
        int tmpValue = Integer.parseInt(value);
        _secondLineTextSettings.setTextStyle(tmpValue);
    }

    public void setAmountVisibility(boolean visibility) {
        _secondLineTextSettings.setVisibility(visibility);
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        // Restoring true re-applies the last requested _enabled value.
        _canBeEnabled = value;

        if (_canBeEnabled)
            enable(_enabled);
        else
            enable(false);
    }

    public void setDashboardTile(boolean isDashboardTile) {
        _isDashboardTile = isDashboardTile;
        // initializeStyle resets both lines' gravity, size and style and hides the amount, so any
        // custom text settings must be applied after this call.
        initializeStyle();
    }

    public void setDescriptionGravity(int value) {
        _firstLineTextSettings.setGravity(value);
    }

    public void setDescriptionStyle(int style) {
        _firstLineTextSettings.setTextStyle(style);
    }

    public void setDescriptionTextSize(float value) {
        _firstLineTextSettings.setTextSize(value);
    }

    public void setDescriptionTypeface(String value) {
        // Same parsing rule as setAmountTypeface, applied to the description line.
        int tmpValue = Integer.parseInt(value);
        _firstLineTextSettings.setTextStyle(tmpValue);
    }

    public void setDescriptionVisibility(boolean visible) {
        _firstLineTextSettings.setVisibility(visible);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled == null) {
            // The base View is enabled only when _canBeEnabled allows it, but _enabled and the
            // background colour are updated regardless.
            _enabled = enabled;
            initializeBackgroundColor();

            if (_canBeEnabled)
                enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {
        // Clearing the override first lets setEnabled apply the new value; the argument must be
        // non-null because setEnabled takes a primitive boolean.
        _hardEnabled = null;
        setEnabled(hardEnabled);
        initializeBackgroundColor();
        _hardEnabled = hardEnabled;
    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        // Applies only if no earlier hard value is stored; after storing, later setVisible calls
        // are blocked, and a further setHardVisible call only replaces the stored value. The
        // argument must be non-null, because setVisible takes a primitive boolean.
        setVisible(hardVisible);
        _hardVisible = hardVisible;
    }

    public void setImage(Bitmap bitmap) {
        // The bitmap is drawn at its own pixel size without scaling.
        _bitmap = bitmap;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // The Unit length is treated as dips and converted to pixels; a null Unit throws here.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged OnEnabledChanged) {
        _enabledChanged = OnEnabledChanged;
    }

    public void setOnRefresh(OnRefresh value) {
        _refresh = value;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck OnServerRuleCheck) {
        // do nothing
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged OnVisibleChanged) {
        _visibleChanged = OnVisibleChanged;
    }

    public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged onWindowVisibilityChanged) {
        _windowVisibilityChanged = onWindowVisibilityChanged;
    }

    public void setWrappedText(boolean isWrappedText) {
        // Wrapping affects only the description of non-dashboard tiles; dashboard tiles always
        // draw single lines.
        _isWrappedText = isWrappedText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int width = getWidth();
        int height = getHeight();
        int bitmapHeight = 0;

        // The bitmap is dimmed both when pressed and when disabled, while its background follows
        // only the pressed state.
        _bitmapPaint.setAlpha(_pressed || !_enabled ? HalfTransparent : NoTransparent);

        if (_bitmap != null) {
            bitmapHeight = _bitmap.getHeight();
            int bitmapWidth = _bitmap.getWidth();
            int halfWidth = bitmapWidth / 2;
            int halfWidthTile = width / 2;
            // Horizontal padding is ignored when centring; for example, a 200 px wide tile and an
            // 80 px bitmap give x = 100 - 40 = 60.
            int calculatedWidth = halfWidthTile - halfWidth;

            if (_imageBackgroundColor != null) {
                // The background spans from paddingLeft to paddingLeft plus the full width, and
                // stops BottomImagePadding short of the bitmap's bottom.
                _imageBackgorundRect.set(paddingLeft, paddingTop, paddingLeft + width, paddingTop + bitmapHeight - BottomImagePadding);
                _bitmapBackgorundPaint.setColor(_imageBackgroundColor);
                // A colour value of 0 keeps the alpha given by setColor, so only non-zero colours
                // get the pressed dimming.
                if (_imageBackgroundColor != 0)
                    _bitmapBackgorundPaint.setAlpha(_pressed ? HalfTransparent : NoTransparent);

                canvas.drawRoundRect(_imageBackgorundRect, RoundSize, RoundSize, _bitmapBackgorundPaint);
            }

            canvas.drawBitmap(_bitmap, calculatedWidth, paddingTop, _bitmapPaint);
        }

        // Text colours are read from the theme on every draw, using the state that matches
        // _enabled.
        _firstLineTextSettings.setTextColor((Integer) (getControlStyle()).
                getProperty(PropertyType.TextColor, _enabled ? ControlState.Normal : ControlState.Disabled));

        _secondLineTextSettings.setTextColor((Integer) (getControlStyle()).
                getProperty(PropertyType.AmountColor, _enabled ? ControlState.Normal : ControlState.Disabled));

        boolean firstLineVisibility = _firstLineTextSettings.isVisibile();
        boolean secondLineVisibility = _secondLineTextSettings.isVisibile();
        // Width available between the paddings, passed to the drawers as the end argument.
        int tmpWidth = width - paddingLeft - paddingRight;
        int tmpPaddingTop;
        int textHeight;
        // Scaled description size, used here for vertical spacing; drawTextLine scales each line's
        // size again for the paint.
        float textSize = DisplayMeasure.getInstance().scaleFontSize(_firstLineTextSettings.getTextSize());

        if (!_isDashboardTile) {
            if (firstLineVisibility && secondLineVisibility) {
                // The amount baseline sits inside the image area, above its bottom; it uses the
                // unscaled amount size. For example, a top padding of 0, a 100 px bitmap, padding
                // values of 4 and 2 and an amount size of 12 give 100 - 4 - 12 - 2 = 82.
                tmpPaddingTop = paddingTop + bitmapHeight - BottomImagePadding - (int) _secondLineTextSettings.getTextSize() - SecondLineBottomPadding;
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
                // The description goes below the image, one scaled text size plus a gap lower; for
                // example, 0 + 100 - 4 + 24 + 14 = 134.
                tmpPaddingTop = paddingTop + bitmapHeight - BottomImagePadding + (int) textSize + BetweenTextsPadding;

                if (_isWrappedText) {
                    // Bottom limit for wrapping; the cast happens before the multiplication, so a
                    // text size of 24 gives (int) 36 * 2 = 72, and 134 + 72 = 206.
                    textHeight = tmpPaddingTop + (int) (textSize * 1.5F) * MaxNumberOfLines;
                    drawTextWrapped(canvas, _firstLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop, textHeight);
                } else {
                    drawTextLine(canvas, _firstLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
                }
            } else if (firstLineVisibility) {
                tmpPaddingTop = paddingTop + bitmapHeight - BottomImagePadding + (int) textSize + BetweenTextsPadding;

                if (_isWrappedText) {
                    textHeight = tmpPaddingTop + (int) (textSize * 1.5F) * MaxNumberOfLines;
                    drawTextWrapped(canvas, _firstLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop, textHeight);
                } else {
                    drawTextLine(canvas, _firstLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
                }
            } else if (secondLineVisibility) {
                tmpPaddingTop = paddingTop + bitmapHeight - BottomImagePadding - (int) _secondLineTextSettings.getTextSize() - SecondLineBottomPadding;
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
            }
        } else {
            // Dashboard text is anchored to the bottom edge; for example, a height of 200, a
            // bottom padding of 10 and BottomPadding 6 give a baseline of 184.
            tmpPaddingTop = height - paddingBottom - BottomPadding;

            if (firstLineVisibility && secondLineVisibility) {
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
                // The description moves up one and a half scaled text sizes from the amount, so
                // 184 - 36 = 148 for a size of 24.
                tmpPaddingTop = (int) (tmpPaddingTop - textSize * 1.5F);
                drawTextLine(canvas, _firstLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
            } else if (firstLineVisibility) {
                drawTextLine(canvas, _firstLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
            } else if (secondLineVisibility) {
                drawTextLine(canvas, _secondLineTextSettings, paddingLeft, tmpWidth, tmpPaddingTop);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Widens the base measurement by BitmapSidePadding.
        int measureWidth = getMeasuredWidth() + BitmapSidePadding;
        int measureHeight = 0;
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

        // With WRAP_CONTENT the height is the sum of the unscaled sizes of the visible lines,
        // without the bitmap; with both lines hidden it is 0.
        if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            if (_firstLineTextSettings.isVisibile()) {
                measureHeight = measureHeight + (int) (_firstLineTextSettings.getTextSize());
            }
            if (_secondLineTextSettings.isVisibile()) {
                measureHeight = measureHeight + (int) (_secondLineTextSettings.getTextSize());
            }
        } else if (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            // MATCH_PARENT keeps the height the base View measured.
            measureHeight = getMeasuredHeight();
        } else {
            // An exact layout height is used as a pixel value, unchanged.
            measureHeight = layoutParams.height;
        }

        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            // The Android visibility code is reduced to true only for VISIBLE; INVISIBLE and GONE
            // both report false. Listener exceptions go to ExceptionHandler.
            if (_windowVisibilityChanged != null) {
                boolean visibilityValue = visibility == VISIBLE;
                _windowVisibilityChanged.windowVisibilityChanged(visibilityValue);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Builds the shared line paint from the settings and lets TextDrawer draw at the given
     * baseline; centring is on whenever the gravity contains the CENTER_HORIZONTAL bits, as
     * Gravity.CENTER does.
     */
    private void drawTextLine(Canvas canvas, TextSettings textSettings, int beginX, int endX, int beginY) {
        String text = textSettings.getText();
        float textSize = DisplayMeasure.getInstance().scaleFontSize(textSettings.getTextSize());
        _textPaint.setTextSize(textSize);
        _textPaint.setColor(textSettings.getTextColor());
        _textPaint.setTypeface(FontManager.getInstance().getFont(textSettings.getTextStyle()));
        boolean flagCenter = (textSettings.getGravity() & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL;
        TextDrawer.drawText(canvas, text, beginX, endX, beginY, _textPaint, flagCenter);
    }

    /**
     * Uses its own paint so wrapped drawing does not change the single-line paint, and passes
     * MaxNumberOfLines to TextDrawer as the line cap.
     */
    private void drawTextWrapped(Canvas canvas, TextSettings textSettings, int beginX, int endX, int beginY, int endY) {
        String text;
        text = textSettings.getText();
        float textSize = DisplayMeasure.getInstance().scaleFontSize(textSettings.getTextSize());
        _textWrappedPaint.setTextSize(textSize);
        _textWrappedPaint.setColor(textSettings.getTextColor());
        _textWrappedPaint.setTypeface(FontManager.getInstance().getFont(textSettings.getTextStyle()));
        boolean flagCenter = (textSettings.getGravity() & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL;
        TextDrawer.drawTextWrapped(canvas, text, beginX, endX, beginY, endY, _textWrappedPaint, flagCenter, MaxNumberOfLines);
    }

    private void enable(boolean enable) {
        // Sets the base View's enabled flag and tells the listener the effective value, which is
        // false while _canBeEnabled is false.
        super.setEnabled(enable);

        try {
            if (_enabledChanged != null)
                _enabledChanged.enabledChanged(enable);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @NonNull
    private ControlStyle getControlStyle() {
        // Looked up again on every call, so switching the dashboard flag takes effect the next
        // time a colour is read.
        return ThemeManager.getInstance().getControlStyle(ControlType.Tile,
                _isDashboardTile ? Tile.DASHBOARD_STYLE_ID : Tile.DEFAULT_STYLE_ID);
    }

    private void initialize() {
        // Without this the View would skip onDraw; being clickable lets it receive the touch
        // events that drive the pressed look.
        setWillNotDraw(false);
        setClickable(true);
        initializeStyle();
    }

    /**
     * Order matters only for readers of the result; each step overwrites the respective style or
     * colour with its default.
     */
    private void initializeStyle() {
        initializeDescription();
        initializeAmount();
        initializeBackgroundColor();
    }

    private void updateAmountText() {
        // Shows "0" when the source has no rows; otherwise it shows the mapped column of the first
        // row only.
        String value = "0";
        DataRowCollection rows = _dataSource.getItems().getData().getRows();
        if (!rows.isEmpty()) {
            String mapping = _secondLineTextSettings.getMapping();
            value = rows.get(0).getValueAsString(mapping);
        }
        setAmountText(value);
    }
}
