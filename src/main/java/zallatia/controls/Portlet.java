package zallatia.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;

import java.util.UUID;

/**
 * Outer vertical container. It holds _layout, which draws the rounded outline and stacks an
 * optional header label above _dataLayout. Added controls always go into _dataLayout.
 */
public class Portlet extends LinearLayout implements IControl, IControlContainer, IMargin
{
  private final UUID _guid = UUID.randomUUID();
  /**
   * Scaled once when the class loads, through the DisplayMeasure singleton, so every portlet
   * shares the same radius and padding.
   */
  private static final float _cornerRadius = DisplayMeasure.getInstance().scalePixelLength(10.0F);
  /**
   * Packed ARGB ints. They are negative because the top (alpha) byte is 0xFF, which makes all four
   * colors fully opaque.
   */
  private static final int _borderColor1 = -13482394;
  private static final int _borderColor2 = -6906461;
  private static final int _headerStartGradientColor = -10053169;
  private static final int _headerEndGradientColor = -12024638;
  private static final int _padding = DisplayMeasure.getInstance().scalePixelLength(10);
  private static final int _borderWidth = 1;
  private static final int BorderMargin = 1;
  /**
   * Static, so all portlets share them. Each holds the gradient last built from a portlet's measured
   * width in that orientation.
   */
  private static LinearGradient _portraitGradient = null;
  private static LinearGradient _landscapeGradient = null;
  private LinearLayout _layout;
  private LinearLayout _dataLayout;
  private Label _headerText;
  private Object _value;
  private Unit _minHeight;
  private Unit _minWidth;
  private boolean _canBeEnabled = true;
  private boolean _enabled = true;
  private OnVisibleChanged _visibleChanged;
  private OnEnabledChanged _enabledChanged;
  /**
   * Null means no hard lock. Once set, setVisible and setEnabled calls are ignored.
   */
  private Boolean _hardVisible;
  private Boolean _hardEnabled;
  private final Context _context;
  private OffsetValue _margin;

  public Portlet(final Context context)
  {
    super(context);
    _context = context;
    initialize();
  }

  public Portlet(final Context context, final AttributeSet attrs)
  {
    super(context, attrs);
    _context = context;
    initialize();
  }

  /**
   * Dodanie kontrolki
   *
   * @param control           kontrolka
   * @param controlLayoutInfo informacja od layoucie
   */
  public void addControl(final IControl control, final ControlLayoutInfo controlLayoutInfo)
  {
    final View controlView = (View) control;
    // Passes the orientation of _dataLayout, which setPortletOrientation may change.
    final View view = ControlExtension.createExtendedView(getContext(), controlView, _dataLayout.getOrientation());
    // Tests the wrapped view returned by ControlExtension, not the control passed in.
    if (view instanceof EditText)
    {
      setFocusable(true);
      setFocusableInTouchMode(true);
    }

    _dataLayout.addView(view);
  }

  /**
   * Usuniecie kontrolek
   */
  public void clear()
  {
    _dataLayout.removeAllViews();
  }

  /**
   * Pobranie wysokosci kontrolki
   *
   * @return Unit
   */
  public Unit getControlHeight()
  {
    // Before the first measure pass the measured height is 0, so this returns a zero-length Unit.
    return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
  }

  /**
   * Pobranie identyfikatora
   *
   * @return identyfikator
   */
  public String getControlIdentifier()
  {
    // Returns null when no identifier was set.
    return (String) getTag(R.id.controlIdentifier);
  }

  /**
   * Ustawienie identyfikatora
   *
   * @param id - identyfikator
   */
  public void setControlIdentifier(final String id)
  {
    setTag(R.id.controlIdentifier, id);
  }

  /**
   * Pobranie rodzica kontrolki
   *
   * @return kontrolka
   */
  public IControl getControlParent()
  {
    IControl result = null;
    final ViewParent parent = getParent();

    if (parent instanceof IControl)
      result = (IControl) parent;

    return result;
  }

  /**
   * Pobranie szerokosci kontrolki
   *
   * @return Unit
   */
  public Unit getControlWidth()
  {
    return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
  }

  /**
   * Pobranie minimalnej wysokosci kontrolki
   *
   * @return Unit
   */
  public Unit getMinHeightAsUnit()
  {
    return _minHeight;
  }

  /**
   * Pobranie minimalnej szerokosci kontrolki
   *
   * @return Unit
   */
  public Unit getMinWidthAsUnit()
  {
    return _minWidth;
  }

  /**
   * Pobranie identyfikatora
   *
   * @return UUID
   */
  public UUID getObjectId()
  {
    return _guid;
  }

  /**
   * Pobierz metode zwrotna przy zmianie stanu aktywności
   *
   * @return OnActivityStateChanged
   */
  public OnActivityStateChanged getOnActivityStateChanged()
  {
    return null;
  }

  /**
   * Pobranie wartosci kontrolki (w zaleznosci od implementacji interfejsu).
   *
   * @return wartosc
   */
  public Object getValue()
  {
    return _value;
  }

  /**
   * Ustawienie wartosci kontrolki.
   *
   * @param value wartosc
   */
  public void setValue(final Object value)
  {
    _value = value;
  }

  /**
   * Sprawdzenie czy kontrolka jest widoczna
   *
   * @return boolean
   */
  public boolean isVisible()
  {
    return getVisibility() == View.VISIBLE;
  }

  /**
   * Ustawienie widoczności kontrolki
   *
   * @param visible widoczność
   */
  public void setVisible(final boolean visible)
  {
    final Boolean b = _hardVisible;
    try
    {
      // While a hard visibility is stored, this call does nothing and the listener is not
      // notified.
      if (b == null)
      {
        // GONE rather than INVISIBLE, so a hidden portlet takes no layout space.
        if (visible)
          setVisibility(View.VISIBLE);
        else
          setVisibility(View.GONE);

        if (_visibleChanged != null)
          _visibleChanged.visibleChanged(visible);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Usunięcie kontrolki
   *
   * @param control kontrolka
   */
  public void removeControl(final IControl control)
  {
    _dataLayout.removeView((View) control);
  }

  /**
   * Ustawienie koloru tła
   *
   * @param color kolor
   */
  public void setBackgroundColor(final int color)
  {
    // Relies on the ShapeDrawable set in createRoundedBorders and tints only the data area.
    // Paint.setColor also replaces the alpha, so the 40 set by the Dark style is overwritten.
    final ShapeDrawable backgroundDrawable = (ShapeDrawable) _dataLayout.getBackground();
    backgroundDrawable.getPaint().setColor(color);
  }

  /**
   * Ustawienie czy można zmienic stan zablokowania kontrolki
   *
   * @param value wartosc
   */
  public void setCanBeEnabled(boolean value)
  {
    _canBeEnabled = value;
    // When re-allowed, this restores the last state requested through setEnabled. When disallowed,
    // that request is kept but not applied.
    if (_canBeEnabled)
      enable(_enabled);
    else
      enable(false);
  }

  /**
   * Ustawienie czy kontrolka aktywna
   *
   * @param enabled wartosc
   */
  public void setEnabled(final boolean enabled)
  {
    // While hard-locked, the request is neither applied nor remembered in _enabled.
    if (_hardEnabled == null)
    {
      _enabled = enabled;
      if (_canBeEnabled)
        enable(enabled);
    }
  }

  /**
   * Ustawienie czy kontrolka aktywna
   *
   * @param enabled wartosc
   */
  public void setHardEnabled(final Boolean enabled)
  {
    // The argument is unboxed here, so it must be non-null. Any existing lock is cleared and the
    // value applied before being stored, because a stored lock would make setEnabled ignore it.
    _hardEnabled = null;
    setEnabled(enabled);
    _hardEnabled = enabled;
  }

  /**
   * Ustawienie widoczności kontrolki na stałe
   *
   * @param visible widoczność
   */
  public void setHardVisible(final Boolean visible)
  {
    // Applied before the lock is stored; later setVisible calls are ignored. A null argument
    // fails on unboxing.
    setVisible(visible);
    _hardVisible = visible;
  }

  /**
   * Ustawienie tekstu naglowka portletu
   *
   * @param text tekst
   */
  public void setHeaderText(final String text)
  {
    _headerText.setText(text);
  }

  /**
   * Ustawienie koloru tekstu naglowka portletu
   *
   * @param color kolor tekstu
   */
  public void setHeaderTextColor(final int color)
  {
    _headerText.setTextColor(color);
  }

  /**
   * Ustawienie wyrownania tekstu naglowka portletu
   *
   * @param gravity wyrownanie
   */
  public void setHeaderTextGravity(final int gravity)
  {
    _headerText.setGravity(gravity);
  }

  /**
   * Ustawienie rozmiaru tekstu naglowka portletu
   *
   * @param size rozmiar
   */
  public void setHeaderTextSize(final float size)
  {
    _headerText.setTextSize(size);
  }

  /**
   * Ustawienie stylu tekstu naglowka portletu
   *
   * @param style styl
   */
  public void setHeaderTextStyle(final int style)
  {
    _headerText.setTypeface(style);
  }

  /**
   * Ustawienie czcionki naglowka
   *
   * @param tf czcionka
   */
  public void setHeaderTypeface(final Typeface tf)
  {
    _headerText.setTypeface(tf);
  }

  /**
   * Ustawienie widoczności naglowka portletu
   *
   * @param enabled widoczność
   */
  public void setHeaderVisible(final boolean enabled)
  {
    // Rebuilds the children so the header, when shown, always sits above _dataLayout. _dataLayout
    // keeps its existing layout params and margins.
    _layout.removeAllViews();
    if (enabled)
    {
      final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      layoutParams.setMargins(BorderMargin, BorderMargin, BorderMargin, BorderMargin);
      _layout.addView(_headerText, layoutParams);
    }

    _layout.addView(_dataLayout);
  }

  @Override
  public void setLayoutParams(final ViewGroup.LayoutParams params)
  {
    // Margins apply only if setMargin was called before this and the params support margins. The
    // call from initialize runs while _margin is still null.
    if (_margin != null)
    {
      if (params instanceof MarginLayoutParams)
      {
        final MarginLayoutParams marginParams = (MarginLayoutParams) params;
        marginParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
      }
    }
    super.setLayoutParams(params);
  }

  /**
   * Ustawienie marginesow kontrolki
   *
   * @param margin margines
   */
  public void setMargin(final OffsetValue margin)
  {
    _margin = margin;
  }

  /**
   * Ustawienie minimalnej wysokosci kontrolki
   *
   * @param minHeight - minimalna wysokosc
   */
  public void setMinHeight(final Unit minHeight)
  {
    _minHeight = minHeight;
    // minHeight must be non-null.
    setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
  }

  /**
   * Ustawienie minimalnej szerokosci kontrolki
   *
   * @param minWidth - minimalna szerokosc
   */
  public void setMinWidth(final Unit minWidth)
  {
    _minWidth = minWidth;
    setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
  }

  /**
   * Ustawienie metody obslugi zmiany aktywnosci kontrolki
   *
   * @param enabledChanged metoda
   */
  public void setOnEnabledChanged(final OnEnabledChanged enabledChanged)
  {
    _enabledChanged = enabledChanged;
  }

  /**
   * Ustawienie metody zwrotnej podczas sprawdzenia danych po stronie serwera
   *
   * @param onServerRuleCheck Metoda zwrotna
   */
  public void setOnServerRuleCheck(final OnServerRuleCheck onServerRuleCheck)
  {
  }

  /**
   * Ustawienie metody obslugi zmiany widocznosci kontrolki
   *
   * @param visibleChanged metoda
   */
  public void setOnVisibleChanged(final OnVisibleChanged visibleChanged)
  {
    _visibleChanged = visibleChanged;
  }

  /**
   * Ustawienie orientacji
   *
   * @param orientation - orientacja
   */
  public void setPortletOrientation(final int orientation)
  {
    _dataLayout.setOrientation(orientation);
  }

  /**
   * Ustawienie stylu portletu
   *
   * @param portletStyle style portletu
   */
  public void setPortletStyle(final PortletStyle portletStyle)
  {
    final ShapeDrawable layoutShape = (ShapeDrawable) _layout.getBackground();
    final ShapeDrawable dataLayoutShape = (ShapeDrawable) _dataLayout.getBackground();
    switch (portletStyle)
    {
      // Opaque white data area with a visible header.
      case Light:
        layoutShape.getPaint().setColor(_borderColor1);
        dataLayoutShape.getPaint().setAlpha(255);
        dataLayoutShape.getPaint().setColor(Color.WHITE);
        setHeaderVisible(true);
        break;

      // Unknown styles are drawn like Dark: the data area at alpha 40 of 255 (about 16% opaque)
      // and no header.
      case Dark:
      default:
        layoutShape.getPaint().setColor(_borderColor2);
        dataLayoutShape.getPaint().setAlpha(40);
        setHeaderVisible(false);
    }
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    final WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    LinearGradient gradient;
    // Only ROTATION_90 selects _portraitGradient. Rotations 0, 180 and 270 all use
    // _landscapeGradient.
    if (display.getOrientation() != Surface.ROTATION_90)
    {
      _landscapeGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, _headerStartGradientColor, _headerEndGradientColor, Shader.TileMode.CLAMP);
      gradient = _landscapeGradient;
    }
    else
    {
      _portraitGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, _headerStartGradientColor, _headerEndGradientColor, Shader.TileMode.CLAMP);
      gradient = _portraitGradient;
    }

    // The shader is set even when the header is not attached.
    final ShapeDrawable headerShape = (ShapeDrawable) _headerText.getBackground();
    headerShape.getPaint().setShader(gradient);
  }

  private void createContent()
  {
    _dataLayout = new LinearLayout(getContext());
    _dataLayout.setPadding(_padding, _padding, _padding, _padding);

    final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // The 1px margin keeps the data background inside the 1px outline drawn by _layout's
    // background.
    layoutParams.setMargins(BorderMargin, BorderMargin, BorderMargin, BorderMargin);

    _layout.addView(_dataLayout, layoutParams);
  }

  private void createHeader()
  {
    _headerText = new Label(getContext());
    _headerText.setSingleLine();
    _headerText.setEllipsize(TextUtils.TruncateAt.END);
    _headerText.setPadding(_padding, _padding, _padding, _padding);
    _headerText.setTextColor(Color.WHITE);
  }

  private void createMainLayout()
  {
    _layout = new LinearLayout(getContext());
    _layout.setOrientation(LinearLayout.VERTICAL);
    addView(_layout);
  }

  private void createRoundedBorders()
  {
    // RoundRectShape takes x/y radius pairs in the order top-left, top-right, bottom-right,
    // bottom-left. So the header rounds only its top corners and the data area only its bottom
    // corners.
    final float[] allCornersRounded = {_cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius};
    final float[] topCornersRounded = {_cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius, 0, 0, 0, 0};
    final float[] bottomRoundedCorner = {0, 0, 0, 0, _cornerRadius, _cornerRadius, _cornerRadius, _cornerRadius};
    // The 1px inset with inner radii cuts out the middle, leaving a ring of _borderWidth that the
    // children's backgrounds show through.
    final RectF inset = new RectF(_borderWidth, _borderWidth, _borderWidth, _borderWidth);

    // Portlet outline.
    final ShapeDrawable portletShapeDrawable = new ShapeDrawable(new RoundRectShape(allCornersRounded, inset, allCornersRounded));
    final Paint paint = portletShapeDrawable.getPaint();
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    // Stroke width 0 draws a hairline.
    paint.setStrokeWidth(0);

    // A new drawable has empty bounds, so the inset by -1 yields (-1,-1,1,1).
    final Rect rect = portletShapeDrawable.getBounds();
    rect.inset(-BorderMargin, -BorderMargin);
    portletShapeDrawable.setBounds(rect);

    _layout.setBackground(portletShapeDrawable);

    // Header background.
    final ShapeDrawable headerShape = new ShapeDrawable(new RoundRectShape(topCornersRounded, null, null));
    _headerText.setBackground(headerShape);

    // Data layout background.
    final ShapeDrawable shapeDataLayout = new ShapeDrawable(new RoundRectShape(bottomRoundedCorner, null, null));
    _dataLayout.setBackground(shapeDataLayout);
  }

  /**
   * The listener is notified even if the state is unchanged. Its exceptions go to
   * ExceptionHandler, so the new enabled state still stands.
   */
  private void enable(final boolean enabled)
  {
    super.setEnabled(enabled);
    try
    {
      if (_enabledChanged != null)
        _enabledChanged.enabledChanged(enabled);
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleException(ex);
    }
  }

  /**
   * Order matters. _layout must exist before createContent adds to it, the header and data layout
   * must exist before createRoundedBorders sets their backgrounds, and setPortletStyle casts those
   * backgrounds to ShapeDrawable.
   */
  private void initialize()
  {
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setOrientation(LinearLayout.VERTICAL);
    createMainLayout();
    createHeader();
    createContent();
    createRoundedBorders();
    setPortletStyle(PortletStyle.Dark);
  }
}
