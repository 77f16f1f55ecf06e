/*
 * Builds a numeric on-screen keypad as a vertical LinearLayout. An optional top panel for hosted
 * controls sits above a fixed-height RelativeLayout, which holds a left custom panel, seven
 * function keys, ten digit keys in a two-row block and thirteen thin separator views. The
 * constructor creates the keys, separators and left panel once; the top panel is created only when
 * a control is first added to it. onMeasure derives the key width from the measured width, and
 * onLayout, whenever the bounds change, detaches and re-adds every key and separator with fresh
 * RelativeLayout rules. Each key press goes through one shared listener to sendKeyboardEvent,
 * which forwards it by key code to a KeyboardSupport held only by weak reference. The style
 * decides whether the key area is an embedded child, hidden, or shown in a PopupWindow placed
 * below the support's edit view.
 */
package zallatia.controls.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;

import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

public class Keyboard extends LinearLayout implements IControl, IControlContainer
{

	/**
	 * Kody klawiszy sterujących.
	 */
	private static final int CODE_BACKSPACE = 67;
	/**
	 * Digit keys use codes 7 to 16 and the decimal key uses 55 or 56, so none of these control
	 * codes collide with them in the dispatch switch of sendKeyboardEvent.
	 */
	private static final int CODE_SIGN_CHANGE = 69;
	private static final int CODE_UP = 19;
	private static final int CODE_DOWN = 20;
	private static final int CODE_ADD_ONE = 157;
	private static final int CODE_SUBTRACT_ONE = 156;

	/**
	 * Layout id klawiatury, grupuje pozostale layout'y.
	 */
	private static final int KEYBOARD_LAYOUT_ID = 1000;

	/**
	 * Layout id projetu klawiatury, gdzie wartosci pisane sa za pomoca cyfr.
	 */
	private static final int NUMERIC_KEYS_LAYOUT_ID = 2000;

	/**
	 * Layout id panela edytora zdefiniowanego przez uzytkownika.
	 */
	private static final int LEFT_CUSTOM_PANEL_ID = 3000;

	/**
	 * Panel edytora zdefiniowany przez uzytkownika nad klawiatura.
	 */
	private static final int TOP_CUSTOM_PANEL_ID = 4000;

	/**
	 * Identyfikator pierwszego separatora klawiszy; kolejne separatory mają kolejne identyfikatory.
	 */
	private static final int KEY_SEPARATOR_ID = 1001;

	private static final int TOP_LINE_ID = 5000;

	/**
	 * Liczba klawiszy numerycznych na klawiaturze.
	 */
	private static final int NUMERIC_KEYS_COUNT = 10;

	/**
	 * Liczba klawiszy funkcyjnych na klawiaturze.
	 */
	private static final int FUNCTION_KEYS_COUNT = 7;

	/**
	 * Liczba separatorów między klawiszami.
	 */
	private static final int KEY_SEPARATORS_COUNT = 13;

	/**
	 * Liczba klawiszy w rzędzie, według której wyliczana jest szerokość klawisza.
	 */
	public static final int NUMBER_KEYS_IN_ROW = 7;

	/**
	 * Indeks separatora poziomego między panelem edytora zdefiniowanego przez użytkownika a klawiszami numerycznymi.
	 */
	private static final int INDEX_HORIZONTAL_SEPARATOR_BELOW_CUSTOM_PANEL = 6;

	/**
	 * Indeks separatora poziomego między rzędami klawiszy numerycznych.
	 */
	private static final int INDEX_HORIZONTAL_SEPARATOR_BELOW_ONE = 12;

	/**
	 * Indeks separatora poziomego między klawiszem strzałki w górę a klawiszem zmiany znaku.
	 */
	private static final int INDEX_HORIZONTAL_SEPARATOR_BELOW_UP = 4;

	/**
	 * Indeks separatora poziomego między klawiszem zmiany znaku a klawiszami separatora dziesiętnego i usuwania.
	 */
	private static final int INDEX_HORIZONTAL_SEPARATOR_BELOW_SIGN_CHANGE = 5;

	/**
	 * Indeks separatora pionowego między polem edytora zdefiniowanego przez użytkownika a klawiszem +1.
	 */
	private static final int INDEX_VERTICAL_SEPARATOR_AFTER_CUSTOM_PANEL = 0;

	/**
	 * Indeks separatora pionowego między klawiszami +1 i -1.
	 */
	private static final int INDEX_VERTICAL_SEPARATOR_AFTER_ADD_ONE = 1;

	/**
	 * Indeks separatora pionowego między klawiszem -1 a klawiszem strzałki w górę.
	 */
	private static final int INDEX_VERTICAL_SEPARATOR_AFTER_SUBTRACT_ONE = 2;

	/**
	 * Indeks separatora pionowego za klawiszem strzałki w górę, oddzielającego kolumnę klawiszy strzałki w dół i usuwania.
	 */
	private static final int INDEX_VERTICAL_SEPARATOR_AFTER_UP = 3;

	/**
	 * Indeks pierwszego separatora pionowego między kolumnami klawiszy numerycznych.
	 */
	private static final int INDEX_VERTICAL_SEPARATOR_AFTER_ONE_SIX = 7;

	/**
	 * Indeks klawisza +1 w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_ADD_ONE = 0;

	/**
	 * Indeks klawisza -1 w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_SUBTRACT_ONE = 1;

	/**
	 * Indeks klawisza strzałka w górę w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_UP = 2;

	/**
	 * Indeks klawisza strzałka w dół w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_DOWN = 3;

	/**
	 * Indeks klawisza zmiany znaku wartości w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_SIGN_CHANGE = 4;

	/**
	 * Indeks klawisza separatora dziesiętnego w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_DECIMAL_SEPARATOR = 5;

	/**
	 * Indeks klawisza usuwania ostatniej cyfry w tablicy klawiszy funkcyjnych.
	 */
	private static final int INDEX_KEY_BACKSPACE = 6;

	/**
	 * Pozycja kontrolki wewnętrznej dodawanej do lewego panela użytkownika.
	 */
	private static final int RIGHT_PANEL = 2;

	/**
	 * Pozycja kontrolki wewnętrznej dodawanej do panela nad klawiaturą.
	 */
	private static final int TOP_PANEL = 3;

	/**
	 * Wysokość pojedynczego klawisza.
	 */
	public static final int KEY_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(40);

	/**
	 * Szerokość paddingu klawisza.
	 */
	public static final int KEY_PADDING = DisplayMeasure.getInstance().scalePixelLength(1);

	/**
	 * Wolna przestrzeń na ekranie, która nie jest zajęta przez klawisze.
	 */
	public static final int KEYBOARD_FREE_SPACE = 6 * KEY_PADDING;

	/**
	 * Stała wysokość klawiatury składającej się z klawiszy o stałej wysokości i separatorów poziomych
	 * (3 klawisze a 2 separatory).
	 */
	private static final int KEYBOARD_HEIGHT = KEY_HEIGHT * 3 + KEY_PADDING * (3 - 1);

	/**
	 * Fixed height of the optional top panel; it sits outside the inner layout, so it is not part
	 * of KEYBOARD_HEIGHT and is added separately by getKeyboardHeightConst.
	 */
	private static final int TOP_PANEL_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(33);

	/**
	 * Static and filled once by setupNumericSymbols from the default locale at first construction,
	 * so every instance shares the same decimal key, and a later locale change does not update it.
	 */
	private static int _decimalKeycode;
	private static String _decimalSeparator;

	/**
	 * Random identity generated per instance and returned by getObjectId; it is separate from the
	 * string control identifier kept in the view tag.
	 */
	private final UUID _guid;

	/**
	 * Child of the inner layout that holds the ten digit keys, four vertical separators between
	 * the columns, one trailing separator and the horizontal separator between the rows.
	 */
	private RelativeLayout _numericKeysLayout;

	private LinearLayout _topCustomPanel;
	private LinearLayout _leftCustomPanel;

	private RelativeLayout _keyboardInnerLayout;

	/**
	 * Filled once in the constructor and reused across layout passes; the index constants above
	 * give the slot of each function key and separator.
	 */
	private Key[] _functionKeys;
	private Key[] _numericKeys;
	private View[] _keySeparators;

	/**
	 * Created only when the style is set to SLIDING; it wraps the inner layout, which then is not
	 * a child of this view.
	 */
	private PopupWindow _keyboardDialog;

	/**
	 * Set by recalculateKeyWidth during onMeasure, so it is zero until the first measure pass, and
	 * layoutViews relies on onMeasure having run first.
	 */
	private int _keyWidth;

	/**
	 * Controls whether the sign-change key is enabled and is passed along with every -1 press to
	 * the support.
	 */
	boolean _allowNegative;
	/**
	 * Null means not locked; a non-null value makes later setEnabled calls do nothing.
	 */
	private Boolean _hardEnabled;
	/**
	 * Null means not locked; a non-null value makes later setVisible calls do nothing.
	 */
	private Boolean _hardVisible;
	private boolean _canBeEnabled;
	private boolean _enabled;
	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private KeyboardStyle _style;
	/**
	 * Weak, so the keyboard does not keep the support object alive; sendKeyboardEvent and
	 * showKeyboardDialog silently do nothing once it has been collected.
	 */
	private WeakReference<KeyboardSupport> _keyboardSupportWeakReference;
	private IControl.OnEnabledChanged _enabledChanged;
	private IControl.OnVisibleChanged _visibleChanged;

	/**
	 * One listener instance shared by every key, so all presses reach sendKeyboardEvent and are
	 * told apart only by key code.
	 */
	private final OnKeyClickListener _keyClickListener = new OnKeyClickListener()
	{
		@Override
		public void keyClicked(@NonNull Key key)
		{
			sendKeyboardEvent(key);
		}
	};

	/**
	 * The enabled flags are set before initialize so that state exists before any key is built,
	 * and initialize leaves the style at ALWAYS_VISIBLE.
	 */
	public Keyboard(Context context)
	{
		super(context);

		_guid = UUID.randomUUID();
		_canBeEnabled = true;
		_enabled = true;

		initialize();
	}

	/**
	 * Public and static so code outside the keyboard can compute the identifier a key receives in
	 * setupKeysControlIdentifiers from the keyboard's id and the key code.
	 */
	public static String buildKeyControlIdentifier(String controlId, int keyCode)
	{
		return SpannableTextUtils.joinAsText(controlId, '_', keyCode);
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException
	{
		// A control whose layout info carries no position id is ignored without error; an unknown
		// id makes addInnerControl throw.
		Integer layoutPositionId = controlLayoutInfo.getLayoutPositionId();
		if (layoutPositionId != null)
			addInnerControl(layoutPositionId, control);
	}

	@Override
	public void clear()
	{
	}

	@Override
	public Unit getControlHeight()
	{
		// Built from the last measured height, so it reports zero before the first measure pass.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier()
	{
		// Null until setControlIdentifier has stored a tag under this key.
		Object guidTag = getTag(R.id.controlIdentifier);

		return (String)guidTag;
	}

	@Override
	public void setControlIdentifier(String controlIdentifier)
	{
		setTag(R.id.controlIdentifier, controlIdentifier);

		// The keys already exist because the constructor builds them, so every key's identifier is
		// rebuilt from the new keyboard id right away.
		setupKeysControlIdentifiers();
	}

	@Override
	public IControl getControlParent()
	{
		// Null when the parent is missing or is a plain view that is not an IControl.
		IControl controlParent = null;

		ViewParent parent = getParent();
		if (parent instanceof IControl)
			controlParent = (IControl)parent;

		return controlParent;
	}

	@Override
	public Unit getControlWidth()
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	public int getKeyWidth()
	{
		return _keyWidth;
	}

	/**
	 * Adds the top panel's current laid-out height, which is zero before layout; for example 122
	 * pixels of keys plus a 33-pixel panel give 155, if the scaled values were those.
	 */
	public int getKeyboardHeightConst()
	{
		int height = KEYBOARD_HEIGHT;

		if (_topCustomPanel != null)
			height += _topCustomPanel.getHeight();

		return height;
	}

	public KeyboardStyle getKeyboardStyle()
	{
		return _style;
	}

	public void setKeyboardStyle(KeyboardStyle keyboardStyle)
	{
		// The inner layout is detached first so it can be handed to a PopupWindow or re-added
		// without already having a parent.
		removeView(_keyboardInnerLayout);

		switch (keyboardStyle)
		{
			case SLIDING:
				_keyboardDialog = new PopupWindow(_keyboardInnerLayout);
				break;
			// HIDDEN has no break: it hides this view and then falls through, so the inner layout
			// is still added as a child. setVisible still sees the previous style, because _style
			// is assigned only after the switch.
			case HIDDEN:
				setVisible(false);
			default:
				addView(_keyboardInnerLayout);
				break;
		}

		_style = keyboardStyle;
	}

	@Override
	public Unit getMinHeightAsUnit()
	{
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit()
	{
		return _minWidth;
	}

	@Override
	public UUID getObjectId()
	{
		return _guid;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged()
	{
		return null;
	}

	@Override
	public Object getValue()
	{
		return _value;
	}

	@Override
	public void setValue(Object value)
	{
		_value = value;
	}

	/**
	 * Ukrycie klawiatury jesli widoczna jest w postaci okna dialogowego.
	 */
	public void hideKeyboardDialog()
	{
		// Does nothing for any style other than SLIDING, and does nothing when the popup is not
		// showing.
		if (_style.equals(KeyboardStyle.SLIDING) && _keyboardDialog.isShowing())
			_keyboardDialog.dismiss();
	}

	public boolean isKeyboardDialogShowing()
	{
		return _keyboardDialog != null && _keyboardDialog.isShowing();
	}

	@Override
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// When a hard visibility is set, the call is ignored entirely, including the listener.
		Boolean hardVisible = _hardVisible;
		if (hardVisible == null)
		{
			try
			{
				// HIDDEN style always wins: even setVisible(true) leaves the view GONE, and the
				// listener receives that effective value rather than the requested one.
				if (visible && !_style.equals(KeyboardStyle.HIDDEN))
					setVisibility(View.VISIBLE);
				else
					setVisibility(View.GONE);

				if(_visibleChanged != null)
					_visibleChanged.visibleChanged(visible && !_style.equals(KeyboardStyle.HIDDEN));
			}
			catch (Exception ex)
			{
				// Failures from changing visibility or from the listener are passed to the shared
				// handler instead of reaching the caller.
				ExceptionHandler.handleException(ex);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);

		// Returning true consumes every touch on the keyboard background, so touches do not fall
		// through to views behind it.
		return true;
	}

	@Override
	public void removeControl(IControl control)
	{
	}

	public void setAllowNegative(boolean allowNegative)
	{
		// The sign-change key slot holds a TextKey because createFunctionTextKey builds it through
		// the String overload of createKey.
		_allowNegative = allowNegative;

		((TextKey)_functionKeys[INDEX_KEY_SIGN_CHANGE]).setEnabled(_allowNegative);
	}

	/**
	 * Ustawienie kontroli czy mozna wlaczyc, wywolujac metode setEnabled.
	 *
	 * @param canBeEnabled kontrola czy mozna wlaczyc, wywolujac metode setEnabled
	 */
	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		// When false, this forces the disabled state without touching _enabled; when set back to
		// true, the last value requested through setEnabled is restored.
		_canBeEnabled = canBeEnabled;

		if (_canBeEnabled)
			enable(_enabled);
		else
			enable(false);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Ignored while a hard value is locked; otherwise the requested value is remembered even
		// when _canBeEnabled blocks applying it.
		if (_hardEnabled == null)
		{
			_enabled = enabled;

			if (_canBeEnabled)
				enable(enabled);
		}
	}

	@Override
	public void setHardEnabled(Boolean hardEnabled)
	{
		// The lock is cleared first so setEnabled accepts the new value, and it is stored only
		// afterwards so that later plain calls are ignored.
		_hardEnabled = null;
		setEnabled(hardEnabled);
		_hardEnabled = hardEnabled;
	}

	@Override
	public void setHardVisible(Boolean hardVisible)
	{
		// The value is applied before it is stored, so it takes effect only if no hard visibility
		// was already set; any earlier lock blocks it.
		setVisible(hardVisible);
		_hardVisible = hardVisible;
	}

	public void setKeyboardSupport(KeyboardSupport keyboardSupport)
	{
		// Passing null drops the current support, and with SLIDING style this hides the popup.
		if (keyboardSupport == null)
		{
			if (_keyboardSupportWeakReference != null)
				_keyboardSupportWeakReference.clear();

			_keyboardSupportWeakReference = null;
		}
		else
			_keyboardSupportWeakReference = new WeakReference<KeyboardSupport>(keyboardSupport);

		// In SLIDING style, attaching a support is what opens the popup below its edit view.
		if (_style.equals(KeyboardStyle.SLIDING))
		{
			if (keyboardSupport == null)
				hideKeyboardDialog();
			else
				showKeyboardDialog();
		}
	}

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		// The minimum is applied to the view through DisplayMeasure.scaleDipLength of the unit's
		// length.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged)
	{
		_enabledChanged = onEnabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
	{
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged)
	{
		_visibleChanged = onVisibleChanged;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// A showing popup is resized to the new display width and keeps the keyboard's fixed
		// height.
		if (_keyboardDialog != null)
		{
			if (_keyboardDialog.isShowing())
			{
				WindowManager windowService = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = windowService.getDefaultDisplay();
				// The popup content is the inner layout alone, so the top panel's height is not
				// added here.
				int currentHeight = KEYBOARD_HEIGHT;
				_keyboardDialog.update(display.getWidth(), currentHeight);
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The base LinearLayout positions its children first; the key views are rebuilt only when
		// the bounds changed, because layoutViews detaches and re-adds all of them.
		super.onLayout(changed, left, top, right, bottom);

		if (changed)
			layoutViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = getMeasuredWidth();

		// The inner layout is measured at exactly the full width and KEYBOARD_HEIGHT, whatever its
		// own layout params request.
		_keyboardInnerLayout.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(KEYBOARD_HEIGHT, MeasureSpec.EXACTLY));

		// Runs during measure so _keyWidth is ready before onLayout calls layoutViews.
		recalculateKeyWidth(measuredWidth);
	}

	private void addControlToTopCustomPanel(IControl control)
	{
		if(_topCustomPanel == null)
		{
			createTopCustomPanel();
			// Index 0 puts the panel above the inner layout in this vertical LinearLayout.
			addView(_topCustomPanel, 0);
		}

		_topCustomPanel.addView((View)control);
	}

	/**
	 * Dodawanie kontroli wewnetrznej do odpowiedniego layout'u.
	 *
	 * @param layoutPositionId identyfikator layout'u (panela)
	 * @param control kontrola do dodania do layout'u
	 * @throws LibraryException blad podczas dodawania kontroli
	 */
	private void addInnerControl(int layoutPositionId, IControl control) throws LibraryException
	{
		// Position 2 is placed into the left panel despite the constant's name; position 3 goes to
		// the lazily created top panel, and any other value throws with a translated message.
		switch(layoutPositionId)
		{
			case RIGHT_PANEL:
				_leftCustomPanel.addView((View)control);
				break;
			case TOP_PANEL:
				addControlToTopCustomPanel(control);
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2",
						"Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
		}
	}

	/**
	 * Utworzenie na nowo klawiszy funkcyjnych +1, -1, strzałek, przycisku zmiany znaku, przycisku separatora dziesiętnego i przycisku usuwania.
	 */
	private void createFunctionKeys()
	{
		// The array slots follow the INDEX_KEY constants, which layoutFunctionKeys and
		// setAllowNegative use to find each key.
		_functionKeys = new Key[FUNCTION_KEYS_COUNT];

		_functionKeys[INDEX_KEY_ADD_ONE] = createFunctionTextKey(CODE_ADD_ONE, "+1");
		_functionKeys[INDEX_KEY_SUBTRACT_ONE] = createFunctionTextKey(CODE_SUBTRACT_ONE, "-1");
		_functionKeys[INDEX_KEY_UP] = createKey(CODE_UP, R.drawable.arrow_up_white, false);
		_functionKeys[INDEX_KEY_DOWN] = createKey(CODE_DOWN, R.drawable.arrow_down_white, false);
		_functionKeys[INDEX_KEY_DOWN].setPadding(0, 0, 0, KEY_HEIGHT); // Po to aby ikona była wyświetlona w górnej części klawisza.

		_functionKeys[INDEX_KEY_SIGN_CHANGE] = createFunctionTextKey(CODE_SIGN_CHANGE, "+/-");
		((TextKey)_functionKeys[INDEX_KEY_SIGN_CHANGE]).setEnabled(_allowNegative);
		// Depends on setupNumericSymbols having run earlier in initialize; otherwise the decimal
		// code and text would still be unset.
		_functionKeys[INDEX_KEY_DECIMAL_SEPARATOR] = createFunctionTextKey(_decimalKeycode, _decimalSeparator);
		_functionKeys[INDEX_KEY_BACKSPACE] = createKey(CODE_BACKSPACE, R.drawable.button_delete_white, false);
	}

	/**
	 * Function text keys use the light style with 13-point bold text, while digit keys use the
	 * dark style at size 20.
	 */
	private Key createFunctionTextKey(int keyCode, @NonNull String text)
	{
		Key resultKey = createKey(keyCode, text, false);
		resultKey.setTextSize(13);
		resultKey.setTextStyle(Typeface.BOLD);

		return resultKey;
	}

	/**
	 * Utworzenie przycisku z tekstem.
	 *
	 * @param keyCode kod klawisza
	 * @param text text wiersza klawisza
	 * @param dark true jesli klawisz ma ciemne tlo
	 * @return utworzony przycisk
	 */
	private Key createKey(int keyCode, @NonNull String text, boolean dark)
	{
		// Every text key gets white text and the shared click listener, so its press is dispatched
		// by key code.
		TextKey resultKey = new TextKey(getContext(), keyCode, text);
		resultKey.setButtonStyle(dark ? ButtonStyle.KeyboardDark : ButtonStyle.KeyboardLight);
		resultKey.setTextColor(0xffffffff);
		resultKey.setOnKeyClickListener(_keyClickListener);

		return resultKey;
	}

	/**
	 * Utworzenie przycisku z ikoną.
	 *
	 * @param keyCode kod klawisza
	 * @param drawableId identyfikator zasobu z obrazem
	 * @param dark true jesli klawisz ma ciemne tlo
	 * @return utworzony przycisk
	 */
	private Key createKey(int keyCode, int drawableId, boolean dark)
	{
		ImageKey resultKey = new ImageKey(getContext(), keyCode, drawableId);
		resultKey.setButtonStyle(dark ? ButtonStyle.KeyboardDark : ButtonStyle.KeyboardLight);
		resultKey.setOnKeyClickListener(_keyClickListener);

		return resultKey;
	}

	/**
	 * Utworzenie nowych separatorów pomiędzy klawiszami.
	 */
	private void createKeySeparators()
	{
		// The first six separators (indices 0 to 5), which sit in the function-key area, use the
		// dark colour; indices 6 to 12, below the left panel and inside the digit block, use the
		// light one. Ids run from 1001 to 1013 so the layout rules can refer to them.
		_keySeparators = new View[KEY_SEPARATORS_COUNT];

		for(int i = 0; i < KEY_SEPARATORS_COUNT; ++i)
			_keySeparators[i] = createLine(KEY_SEPARATOR_ID + i,
					i < INDEX_HORIZONTAL_SEPARATOR_BELOW_CUSTOM_PANEL ? CustomColor.KEYBOARD_DARK_SEPARATOR : CustomColor.KEYBOARD_LIGHT_SEPARATOR);
	}

	/**
	 * Utworzenie wewnętrznego layout'u klawiatury.
	 */
	private void createKeyboardInnerLayout()
	{
		_keyboardInnerLayout = new RelativeLayout(getContext());
		// The height is fixed at three key rows plus two separator rows, for example 3 * 40 + 2 *
		// 1 = 122 pixels if the scaled key height were 40 and the padding 1.
		_keyboardInnerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KEYBOARD_HEIGHT));
		_keyboardInnerLayout.setId(KEYBOARD_LAYOUT_ID);
		_keyboardInnerLayout.setBackgroundColor(CustomColor.KEYBOARD_LIGHT_KEY);
	}

	/**
	 * Utworzenie lewego panela użytkownika, na którym dodawane są nowe kontrolki.
	 */
	private void createLeftCustomPanel()
	{
		// No layout params are set here; layoutViews supplies them, sizing the panel to three keys
		// and two paddings.
		_leftCustomPanel = new LinearLayout(getContext());
		_leftCustomPanel.setId(LEFT_CUSTOM_PANEL_ID);
		_leftCustomPanel.setOrientation(LinearLayout.HORIZONTAL);
		_leftCustomPanel.setBackgroundColor(CustomColor.KEYBOARD_LIGHT_KEY);
	}

	/**
	 * Utworzenie linii (separatora) z ID.
	 *
	 * @param id identyfikator linii
	 * @param color kolor linii
	 * @return utworzona linia
	 */
	private View createLine(int id, int color)
	{
		View result = new View(getContext());

		result.setId(id);
		result.setBackgroundColor(color);

		return result;
	}

	/**
	 * Utworzenie przycisku liczbowego.
	 *
	 * @param keyCode kod klawisza
	 * @param text text na przycisku
	 * @return nowo utworzona kontrola przycisku
	 */
	private Key createNumericKey(int keyCode, @NonNull String text)
	{
		Key resultKey = createKey(keyCode, text, true);
		resultKey.setTextSize(20);

		return resultKey;
	}

	/**
	 * Tworzenie klawiatury liczbowej numeric keypad.
	 */
	private void createNumericKeys()
	{
		_numericKeysLayout = new RelativeLayout(getContext());
		_numericKeysLayout.setId(NUMERIC_KEYS_LAYOUT_ID);
		_numericKeysLayout.setBackgroundColor(CustomColor.KEYBOARD_DARK_KEY);

		_numericKeys = new Key[NUMERIC_KEYS_COUNT];

		// Counts 1 to 10 so that the digit 0 comes last: i = 1 gives code 8 with text "1", and i =
		// 10 gives 10 % 10 = 0, code 7, text "0".
		for(int i = 1; i <= NUMERIC_KEYS_COUNT; ++i)
			_numericKeys[i - 1] = createNumericKey(i % 10 + 7, String.valueOf(i % 10));
	}

	/**
	 * Utworzenie panela w górze klawiatury.
	 */
	private void createTopCustomPanel()
	{
		// The guard keeps repeated calls from replacing a panel that already holds controls.
		if(_topCustomPanel == null)
		{
			_topCustomPanel = new LinearLayout(getContext());
			_topCustomPanel.setId(TOP_CUSTOM_PANEL_ID);
			_topCustomPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TOP_PANEL_HEIGHT));
			_topCustomPanel.setOrientation(LinearLayout.HORIZONTAL);
			_topCustomPanel.setBackgroundColor(CustomColor.KEYBOARD_TOP_PANEL_BACKGROUND);
		}
	}

	/**
	 * Ustawienie przycisków na podstawie wartości {@code enabled.}
	 *
	 * @param enabled wartość do ustawienia kontroli
	 */
	private void enable(boolean enabled)
	{
		// Calls the LinearLayout implementation directly, bypassing this class's setEnabled
		// override and its hard-lock check, then notifies the listener with the applied value.
		super.setEnabled(enabled);

		try
		{
			if(_enabledChanged != null)
				_enabledChanged.enabledChanged(enabled);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	private RelativeLayout.LayoutParams getLayoutParams(View view, int width, int height)
	{
		// Existing RelativeLayout params are reused and only resized, so rules added in earlier
		// layout passes stay on them; other param types are replaced.
		ViewGroup.LayoutParams result = view.getLayoutParams();

		if(!(result instanceof RelativeLayout.LayoutParams))
			result = new RelativeLayout.LayoutParams(width, height);
		else
		{
			result.width = width;
			result.height = height;
		}

		return (RelativeLayout.LayoutParams)result;
	}

	/**
	 * Zainicjowanie klasy.
	 */
	private void initialize()
	{
		// The decimal symbol must be known before the function keys are created, and the inner
		// layout and left panel must exist before the style is set and before layout runs.
		setupNumericSymbols();

		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);

		createKeyboardInnerLayout();

		createLeftCustomPanel();

		createFunctionKeys();

		createNumericKeys();

		createKeySeparators();

		setKeyboardStyle(KeyboardStyle.ALWAYS_VISIBLE);
	}

	/**
	 * Top row: left panel, separator, +1, separator, -1, separator, up, full-height separator,
	 * down; down spans two rows. Under the up column come the sign-change key and then the decimal
	 * key, with backspace under down. With 7 key widths and 6 paddings this fills the width that
	 * recalculateKeyWidth divides.
	 */
	private void layoutFunctionKeys()
	{
		View horizontalKeySeparator = _keySeparators[INDEX_HORIZONTAL_SEPARATOR_BELOW_CUSTOM_PANEL];
		// Width 5 key widths plus 5 paddings equals the left panel (3k + 2p) plus +1, -1 and their
		// three separators, so this line ends where the up column starts.
		RelativeLayout.LayoutParams layoutParams = getLayoutParams(horizontalKeySeparator, _keyWidth * 5 + KEY_PADDING * 5, KEY_PADDING);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		layoutParams.addRule(RelativeLayout.BELOW, _leftCustomPanel.getId());
		_keyboardInnerLayout.addView(horizontalKeySeparator, layoutParams);

		View verticalKeySeparator = _keySeparators[INDEX_VERTICAL_SEPARATOR_AFTER_CUSTOM_PANEL];
		layoutParams = getLayoutParams(verticalKeySeparator, KEY_PADDING, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, _leftCustomPanel.getId());
		_keyboardInnerLayout.addView(verticalKeySeparator, layoutParams);

		View function = (View)_functionKeys[INDEX_KEY_ADD_ONE];
		layoutParams = getLayoutParams(function, _keyWidth, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, verticalKeySeparator.getId());
		_keyboardInnerLayout.addView(function, layoutParams);

		verticalKeySeparator = _keySeparators[INDEX_VERTICAL_SEPARATOR_AFTER_ADD_ONE];
		layoutParams = getLayoutParams(verticalKeySeparator, KEY_PADDING, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, function.getId());
		_keyboardInnerLayout.addView(verticalKeySeparator, layoutParams);

		function = (View)_functionKeys[INDEX_KEY_SUBTRACT_ONE];
		layoutParams = getLayoutParams(function, _keyWidth, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, verticalKeySeparator.getId());
		_keyboardInnerLayout.addView(function, layoutParams);

		verticalKeySeparator = _keySeparators[INDEX_VERTICAL_SEPARATOR_AFTER_SUBTRACT_ONE];
		layoutParams = getLayoutParams(verticalKeySeparator, KEY_PADDING, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, function.getId());
		_keyboardInnerLayout.addView(verticalKeySeparator, layoutParams);

		View upFunction = (View)_functionKeys[INDEX_KEY_UP];
		layoutParams = getLayoutParams(upFunction, _keyWidth, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, verticalKeySeparator.getId());
		_keyboardInnerLayout.addView(upFunction, layoutParams);

		View keyVerticalSeparatorAfterUp = _keySeparators[INDEX_VERTICAL_SEPARATOR_AFTER_UP];
		// This separator spans all three rows, so the up, sign and decimal column stays divided
		// from the down and backspace column from top to bottom.
		layoutParams = getLayoutParams(keyVerticalSeparatorAfterUp, KEY_PADDING, KEYBOARD_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.END_OF, upFunction.getId());
		_keyboardInnerLayout.addView(keyVerticalSeparatorAfterUp, layoutParams);

		function = (View)_functionKeys[INDEX_KEY_DOWN];
		// Down covers the first two rows plus the separator between them; its bottom padding from
		// createFunctionKeys keeps the icon in the upper half.
		layoutParams = getLayoutParams(function, _keyWidth, KEY_HEIGHT * 2 + KEY_PADDING);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		layoutParams.addRule(RelativeLayout.END_OF, keyVerticalSeparatorAfterUp.getId());
		_keyboardInnerLayout.addView(function, layoutParams);

		horizontalKeySeparator = _keySeparators[INDEX_HORIZONTAL_SEPARATOR_BELOW_UP];
		layoutParams = getLayoutParams(horizontalKeySeparator, _keyWidth, KEY_PADDING);
		layoutParams.addRule(RelativeLayout.BELOW, _functionKeys[INDEX_KEY_UP].getId());
		layoutParams.addRule(RelativeLayout.ALIGN_START, _functionKeys[INDEX_KEY_UP].getId());
		_keyboardInnerLayout.addView(horizontalKeySeparator, layoutParams);

		function = (View)_functionKeys[INDEX_KEY_SIGN_CHANGE];
		layoutParams = getLayoutParams(function, _keyWidth, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.BELOW, horizontalKeySeparator.getId());
		layoutParams.addRule(RelativeLayout.START_OF, keyVerticalSeparatorAfterUp.getId());
		_keyboardInnerLayout.addView(function, layoutParams);

		horizontalKeySeparator = _keySeparators[INDEX_HORIZONTAL_SEPARATOR_BELOW_SIGN_CHANGE];
		// Two key widths plus one padding runs under the sign key, across the tall separator, and
		// under the down key, closing off the third row.
		layoutParams = getLayoutParams(horizontalKeySeparator, _keyWidth * 2 + KEY_PADDING, KEY_PADDING);
		layoutParams.addRule(RelativeLayout.BELOW, function.getId());
		layoutParams.addRule(RelativeLayout.START_OF, keyVerticalSeparatorAfterUp.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_START, function.getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		_keyboardInnerLayout.addView(horizontalKeySeparator, layoutParams);

		function = (View)_functionKeys[INDEX_KEY_DECIMAL_SEPARATOR];
		layoutParams = getLayoutParams(function, _keyWidth, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.BELOW, horizontalKeySeparator.getId());
		layoutParams.addRule(RelativeLayout.START_OF, keyVerticalSeparatorAfterUp.getId());
		_keyboardInnerLayout.addView(function, layoutParams);

		function = (View)_functionKeys[INDEX_KEY_BACKSPACE];
		layoutParams = getLayoutParams(function, _keyWidth, KEY_HEIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		layoutParams.addRule(RelativeLayout.BELOW, horizontalKeySeparator.getId());
		layoutParams.addRule(RelativeLayout.END_OF, keyVerticalSeparatorAfterUp.getId());
		_keyboardInnerLayout.addView(function, layoutParams);
	}

	/**
	 * The digit block has the same width as the function-area separator above it and fills the two
	 * lower rows; digits 1 to 5 form the top row and 6 to 9 and 0 the bottom row.
	 */
	private void layoutNumericKeys()
	{
		RelativeLayout.LayoutParams layoutParams = getLayoutParams(_numericKeysLayout, _keyWidth * 5 + KEY_PADDING * 5, KEY_HEIGHT * 2 + KEY_PADDING);
		layoutParams.addRule(RelativeLayout.BELOW, _keySeparators[INDEX_HORIZONTAL_SEPARATOR_BELOW_CUSTOM_PANEL].getId());
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		_keyboardInnerLayout.addView(_numericKeysLayout, layoutParams);

		for(int i = 0; i < NUMERIC_KEYS_COUNT; ++i)
		{
			Key key = _numericKeys[i];
			layoutParams = getLayoutParams((View)key, _keyWidth, KEY_HEIGHT);

			if(i % 5 == 0)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			else
			{
				// Columns 1 to 4 follow the separator placed after the previous column: i = 1 uses
				// separator 1 + 7 - 1 = 7; i = 6 (digit 7) gives 6 % 5 = 1 and reuses the same
				// separator 7, which works because it spans both rows.
				View verticalKeySeparator = _keySeparators[i % 5 + INDEX_VERTICAL_SEPARATOR_AFTER_ONE_SIX - 1];
				layoutParams.addRule(RelativeLayout.END_OF, verticalKeySeparator.getId());
			}

			if(i < 5)
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if(i < 5)
			{
				// Only the top-row pass creates separators 7 to 11, each to the right of its key;
				// i = 4 adds separator 11 after the last column.
				View verticalKeySeparator = _keySeparators[INDEX_VERTICAL_SEPARATOR_AFTER_ONE_SIX + i];
				RelativeLayout.LayoutParams verticalSeparatorLayoutParams = getLayoutParams(verticalKeySeparator, KEY_PADDING, KEY_HEIGHT * 2 + KEY_PADDING);
				verticalSeparatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				verticalSeparatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				verticalSeparatorLayoutParams.addRule(RelativeLayout.END_OF, key.getId());
				_numericKeysLayout.addView(verticalKeySeparator, verticalSeparatorLayoutParams);
			}
			else if(i == 5)
			{
				View horizontalKeySeparator = _keySeparators[INDEX_HORIZONTAL_SEPARATOR_BELOW_ONE];
				// Added once, on the first bottom-row key; centred vertically, it splits the two
				// rows across the full block width.
				RelativeLayout.LayoutParams horizontalSeparatorLayoutParams = getLayoutParams(horizontalKeySeparator, RelativeLayout.LayoutParams.MATCH_PARENT, KEY_PADDING);
				horizontalSeparatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
				horizontalSeparatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				_numericKeysLayout.addView(horizontalKeySeparator, horizontalSeparatorLayoutParams);
			}

			_numericKeysLayout.addView((View)key, layoutParams);
		}
	}

	private void layoutViews()
	{
		// Both containers are emptied before re-adding, because Android rejects adding a view that
		// still has a parent, and these same key and separator views are reused on every pass.
		_numericKeysLayout.removeAllViews();
		_keyboardInnerLayout.removeAllViews();

		// The left custom panel fills the first three key slots plus the two paddings between
		// them.
		RelativeLayout.LayoutParams layoutPanelParams = getLayoutParams(_leftCustomPanel, _keyWidth * 3 + KEY_PADDING * 2, KEY_HEIGHT);
		layoutPanelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutPanelParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		_keyboardInnerLayout.addView(_leftCustomPanel, layoutPanelParams);

		layoutFunctionKeys();

		layoutNumericKeys();
	}

	private void recalculateKeyWidth(int measuredKeyboardWidth)
	{
		// For example, with a measured width of 720 and a padding of 1, (720 - 6) / 7 = 102 pixels
		// per key, the remainder of the integer division being left unused.
		int keysAvailSpace = measuredKeyboardWidth - KEYBOARD_FREE_SPACE;
		_keyWidth = keysAvailSpace / NUMBER_KEYS_IN_ROW;
	}

	private void sendKeyboardEvent(@NonNull Key key)
	{
		if (_keyboardSupportWeakReference != null)
		{
			KeyboardSupport keyboardSupport = _keyboardSupportWeakReference.get();

			// Nothing is sent when the support is gone; with an edit view that is missing or
			// disabled, only the up and down keys still get through.
			if (keyboardSupport != null && ((keyboardSupport.getEditView() != null &&
					keyboardSupport.getEditView().isEnabled()) || key.getKeycode() == CODE_DOWN || key.getKeycode() == CODE_UP))
			{
				switch (key.getKeycode())
				{
					case CODE_ADD_ONE:
						keyboardSupport.onAddOneKeyPressed(key);
						break;
					case CODE_BACKSPACE:
						keyboardSupport.onBackspaceKeyPressed(key);
						break;
					case CODE_DOWN:
						keyboardSupport.onDownKeyPressed(key);
						break;
					case CODE_SIGN_CHANGE:
						keyboardSupport.onSignChangeKeyPressed(key);
						break;
					case CODE_SUBTRACT_ONE:
						keyboardSupport.onSubtractOneKeyPressed(key, _allowNegative);
						break;
					case CODE_UP:
						keyboardSupport.onUpKeyPressed(key);
						break;
					// Both codes mean the decimal key, whichever of 55 or 56 setupNumericSymbols
					// chose; any code not listed, the digit codes 7 to 16, goes to
					// onNumericKeyPressed.
					case 55:
					case 56:
						keyboardSupport.onDecimalSeparatorKeyPressed(key);
						break;
					default:
						keyboardSupport.onNumericKeyPressed(key);
						break;
				}
			}
		}
	}

	private void setupKeysControlIdentifiers()
	{
		// Null here when no identifier was set; that value is still joined into each key's
		// identifier.
		String controlId = getControlIdentifier();

		// Function and digit keys get identifiers joined from the keyboard id, '_' and their key
		// code, for example "kb", '_' and 8 for the "1" key.
		for(int i = 0; i < FUNCTION_KEYS_COUNT; ++i)
		{
			Key key = _functionKeys[i];
			int keyCode = key.getKeycode();
			String keyControlIdentifier = buildKeyControlIdentifier(controlId, keyCode);
			key.setControlIdentifier(keyControlIdentifier);
		}

		for(int i = 0; i < NUMERIC_KEYS_COUNT; ++i)
		{
			Key key = _numericKeys[i];
			int keyCode = key.getKeycode();
			String keyControlIdentifier = buildKeyControlIdentifier(controlId, keyCode);
			key.setControlIdentifier(keyControlIdentifier);
		}
	}

	private void setupNumericSymbols()
	{
		// Runs only for the first instance in the process because the fields are static; a comma
		// maps to code 55 and any other separator to 56.
		if (_decimalSeparator == null)
		{
			Locale locale = Locale.getDefault();
			DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
			_decimalSeparator = String.valueOf(symbols.getDecimalSeparator());

			if (_decimalSeparator.equals(","))
				_decimalKeycode = 55;
			else
				_decimalKeycode = 56;
		}
	}

	/**
	 * Wyświetlanie klawiatury na ekranie w postaci okna dialogowego.
	 */
	private void showKeyboardDialog()
	{
		KeyboardSupport keyboardSupport;

		if (_keyboardSupportWeakReference != null)
			keyboardSupport = _keyboardSupportWeakReference.get();
		else
			keyboardSupport = null;

		if (_style.equals(KeyboardStyle.SLIDING) && keyboardSupport != null)
		{
			View editView = keyboardSupport.getEditView();

			// Nothing is shown when the edit view is missing or not VISIBLE.
			if (editView != null && editView.getVisibility() == VISIBLE)
			{
				int[] locationOnScreen = new int[2];
				keyboardSupport.getEditView().getLocationOnScreen(locationOnScreen);

				WindowManager windowService = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = windowService.getDefaultDisplay();
				int currentHeight = display.getHeight();
				int editViewHeight = editView.getHeight();

				// With Gravity.BOTTOM this offset puts the popup's top at the edit view's bottom, so
				// the keyboard sits below the field. The popup is shown only when this offset is zero
				// or more; for a negative value nothing is displayed and the method returns without
				// effect.
				int positionYFromBottom = currentHeight - locationOnScreen[1] - editViewHeight - KEYBOARD_HEIGHT;

				// For example, a 1280-pixel display, an edit view with its top at 400 and 60 high,
				// and a keyboard of 122 give 1280 - 400 - 60 - 122 = 698, so the popup is shown; a
				// field lower than 1098 would give a negative value and nothing is shown.
				if (positionYFromBottom >= 0)
				{
					_keyboardDialog.showAtLocation(editView, Gravity.BOTTOM, 0, positionYFromBottom);
					int measuredHeight = KEYBOARD_HEIGHT;
					// After showing, the popup is resized to the full display width and the
					// keyboard's fixed height.
					_keyboardDialog.update(display.getWidth(), measuredHeight);
				}
			}
		}
	}
}
