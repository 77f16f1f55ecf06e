package zallatia.controls.contextmenu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RuleActionType;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;

import java.util.UUID;

/***
 * Klasa okreœlaj¹ca pojêcie pozycji menu kontekstowego.
 * Podobnie do pozycji menu, elementy powy¿szej listy powinny
 * byæ zakwalifikowane i odpowiednio dodane do obiektu opieraj¹cego siê
 * na typie <code>ContextMenu</code>.
 * <BR><BR><u><b>Example:</b></u>
 * <pre><code>
 * ContextMenu menu = (ContextMenu)MainView.findControl("ContextMenu");
 * ContextMenuItem item = new ContextMenuItem(context);
 * item.setControlIdentifier("0");
 * item.setText("Menu");
 * item.setOnItemClicked(listener);
 * menu.addContextMenuItem(item);
 * </code></pre>
 */
public class ContextMenuItem implements IControl {

	// fields =====================================================================================
	private Integer _backgroundColor;
	private Context _context;
	/**
	 * Starts at 0, so an item never given an identifier reports "0".
	 */
	private int _id;
	private IControl _parent;
	private Object _value;
	private final UUID _guid = UUID.randomUUID();
	private boolean _isEnabled = true;
	private boolean _isVisible = true;
	private CharSequence _text;
	private Drawable _image;
	private Drawable _swipeImage;
	private Integer _textColor;
	private Typeface _textStyle;
	private Float _textSize;
	private OnItemClicked _onClicked;
	private OnItemStateChanged _stateChanged;
	/**
	 * Default All: the item shows in both the context menu and the swipe menu.
	 */
	private ContextActionPresentationType _contextActionPresentationType = ContextActionPresentationType.All;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private IControl.OnVisibleChanged _visibleChanged;
	private IControl.OnEnabledChanged _enabledChanged;
	private OnServerRuleCheck _serverRuleCheck;

	// properties =================================================================================
	public Integer getBackgroundColor() {
		return _backgroundColor;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		_backgroundColor = backgroundColor;
	}

	/***
	 * Kontekst rodzica aktualnego elementu.
	 * @return <code>Context</code> rodzica.
	 */
	@Override
	public Context getContext() {
		return _context;
	}

	/***
	 * Metoda pobieraj¹ca prezentacjê pozycji.
	 * @return <code>ContextActionPresentationType</code>, który okreœla prezentacjê.
	 */
	public ContextActionPresentationType getContextActionPresentationType() {
		return _contextActionPresentationType;
	}

	/***
	 * Metoda ustawiaj¹ca prezentacjê pozycji.
	 * @param contextActionPresentationType <code>ContextActionPresentationType</code>, który okreœla prezentacjê.
	 */
	public void setContextActionPresentationType(ContextActionPresentationType contextActionPresentationType) {
		_contextActionPresentationType = contextActionPresentationType;
	}

	/***
	 * Wysokoœæ pozycji (nieokreœlona).
	 * @return <code>Unit</code>, zawsze <code>null</code>.
	 */
	@Override
	public Unit getControlHeight() {
		return null;
	}

	/***
	 * Identyfikator pozycji.
	 * @return <code>string</code> zawieraj¹cy identyfikator.
	 */
	@Override
	public String getControlIdentifier() {
		// Returned as the decimal form of the stored int; "007" set earlier comes back as "7".
		return String.valueOf(_id);
	}

	/***
	 * Metoda ustawiaj¹ca identyfikator dla pozycji.
	 * Identyfikatory powinny byæ unikatowe w obrêbie grupy kontrolek.
	 * @param id <code>string</code> zawieraj¹cy identyfikator.
	 */
	@Override
	public void setControlIdentifier(String id) {
		// The identifier must be a whole number in int range; other text, including null, throws
		// NumberFormatException.
		_id = Integer.valueOf(id);
	}

	@Override
	public IControl getControlParent() {
		return _parent;
	}

	/***
	 * Szerokoœæ pozycji (nieokreœlona).
	 * @return <code>Unit</code>, zawsze <code>null</code>.
	 */
	@Override
	public Unit getControlWidth() {
		return null;
	}

	/***
	 * Metoda pobieraj¹ca ikonê pozycji.
	 * @return <code>Drawable</code> z ikon¹.
	 */
	public Drawable getImage() {
		return _image;
	}

	/***
	 * Metoda ustawiaj¹ca ikonê pozycji.
	 * @param resId <code>Drawable</code> zawieraj¹cy ikonê.
	 */
	public void setImage(Drawable resId) {
		_image = resId;
	}

	/***
	 * Identyfikator pozycji.
	 * @return <code>int</code> zawieraj¹cy identyfikator.
	 */
	public int getMenuId() {
		return _id;
	}

	@Override
	public Unit getMinHeightAsUnit() {
		return null;
	}

	@Override
	public Unit getMinWidthAsUnit() {
		return null;
	}

	@Override
	public UUID getObjectId() {
		return _guid;
	}

	/***
	 * Metoda pobieraj¹ca ikonê pozycji, która bêdzie
	 * prezentowana w menu okazywanym
	 * w czasie przesuwania (swipe) zapisu listy.
	 * @return <code>Drawable</code> zawieraj¹cy pozycjê.
	 */
	public Drawable getSwipeImage() {
		return _swipeImage;
	}

	/***
	 * Metoda pobieraj¹ca tekst dla pozycji.
	 * @return <code>CharSequence</code>.
	 */
	public CharSequence getText() {
		return _text;
	}

	/***
	 * Metoda ustawiaj¹ca tekst dla pozycji.
	 * @param text <code>CharSequence</code> zawieraj¹cy tekst.
	 */
	public void setText(CharSequence text) {
		_text = text;
	}

	/***
	 * Metoda pobieraj¹ca kolor tekstu dla pozycji.
	 * @return <code>Integer</code>.
	 */
	public Integer getTextColor() {
		return _textColor;
	}

	/***
	 * Metoda ustawiaj¹ca kolor tekstu dla pozycji.
	 * @param color <code>Integer</code> zawieraj¹cy kolor.
	 */
	public void setTextColor(Integer color) {
		_textColor = color;
	}

	/***
	 * Metoda pobieraj¹ca wielkoœæ tekstu dla pozycji.
	 * @return <code>Float</code>.
	 */
	public Float getTextSize() {
		return _textSize;
	}

	/***
	 * Metoda ustawiaj¹ca wielkoœæ tekstu dla pozycji.
	 * @param size <code>Float</code> zawieraj¹cy wielkoœæ.
	 */
	public void setTextSize(Float size) {
		_textSize = size;
	}

	/***
	 * Metoda pobieraj¹ca styl tekstu dla pozycji.
	 * @return <code>Typeface</code>.
	 */
	public Typeface getTextStyle() {
		return _textStyle;
	}

	/***
	 * Metoda ustawiaj¹ca styl tekstu dla pozycji.
	 * @param style <code>Typeface</code> zawieraj¹cy ustawienie stylu.
	 */
	public void setTextStyle(Typeface style) {
		_textStyle = style;
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public void setValue(Object value) {
		_value = value;
	}

	@Override
	public boolean isEnabled() {
		return _isEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Ignored once a hard value is set. The listener runs first, then the state listener that
		// refreshes the owning menu's adapter; exceptions go to ExceptionHandler.
		if (_hardEnabled == null) {
			try {
				_isEnabled = (enabled);
				if (_enabledChanged != null) {
					_enabledChanged.enabledChanged(enabled);
				}

				notifyItemStateChanged();
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/***
	 * Metoda informuj¹ca o tym, czy dana pozycja ma byæ pokazywana
	 * w tradycyjnym menu zdefiniowanym przez <code>ContextMenu</code>.
	 * @return <code>boolean</code> informuj¹cy o prezentacji w tym samym menu.
	 */
	public boolean isInContextMenu() {
		// LongClick and All items appear in ContextMenu; Swipe items do not.
		return ((_contextActionPresentationType == ContextActionPresentationType.LongClick) ||
				(_contextActionPresentationType == ContextActionPresentationType.All));
	}

	/***
	 * Metoda informuj¹ca o tym, czy dana pozycja ma byæ pokazywana
	 * w menu okazywanym przy przesuwaniu (swipe) zapisu listy.
	 * @return <code>boolean</code> informuj¹cy o prezentacji obok listy.
	 */
	public boolean isInSwipeMenu() {
		// Swipe and All items appear in the swipe menu; LongClick items do not.
		return ((_contextActionPresentationType == ContextActionPresentationType.Swipe) ||
				(_contextActionPresentationType == ContextActionPresentationType.All));
	}

	@Override
	public boolean isVisible() {
		return _isVisible;
	}

	@Override
	public void setVisible(boolean visible) {
		if (_hardVisible == null) {
			try {
				_isVisible = visible;
				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(visible);
				}

				notifyItemStateChanged();
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/***
	 * Metoda wywo³ywana w przypadku zaznaczenia tej pozycji przez u¿ytkownika.
	 * @throws Exception Exception, wyj¹tek
	 */
	public void selected() throws Exception {
		// Without a rule check the action is allowed. With one, the click fires only if the check
		// approves the Enabled action; -1 stands for the position argument.
		boolean canHandle = true;

		if (_serverRuleCheck != null) {
			canHandle = _serverRuleCheck.canHandleAction(-1, RuleActionType.Enabled, null);
		}

		if ((canHandle) && (_onClicked != null)) {
			_onClicked.itemClicked(-1);
		}
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) {
	}

	@Override
	public void setHardEnabled(Boolean enabled) {
		// setEnabled must run before _hardEnabled is set, since a non-null hard value makes it
		// return without change.
		_hardEnabled = null;
		setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible) {
		setVisible(visible);
		_hardVisible = visible;
	}

	@Override
	public void setMinHeight(Unit minHeight) {
	}

	@Override
	public void setMinWidth(Unit minWidth) {
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
		_enabledChanged = enabledChanged;
	}

	/***
	 * Metoda ustawiaj¹ca callback wywo³ywany w przypadku klikniêcia
	 * przez u¿ytkownika w niniejsz¹ pozycjê.
	 * @param clicked <code>OnItemClicked</code> implementuj¹cy callback.
	 */
	public void setOnItemClicked(OnItemClicked clicked) {
		_onClicked = clicked;
	}

	/***
	 * Metoda ustawiaj¹ca callback wywo³ywany w przypadku zmiany
	 * stanu na pozycji (disable/enabled/hide/show).
	 * @param stateChanged <code>OnItemStateChanged</code> implementuj¹cy callback.
	 */
	public void setOnItemStateChanged(OnItemStateChanged stateChanged) {
		// ContextMenu.addContextMenuItem sets this. Only one listener is kept, so adding the item
		// to a second menu replaces the first.
		_stateChanged = stateChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
		_serverRuleCheck = serverRuleCheck;
	}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
		_visibleChanged = visibleChanged;
	}

	/***
	 * Metoda ustawiaj¹ca rodzica pozycji z menu.
	 * @param parent <code>ContextMenu</code> reprezentuj¹cy rodzica.
	 */
	public void setParent(IControl parent) {
		_parent = parent;
	}

	/***
	 * Metoda ustawiaj¹ca drawable dla ikony bêd¹cej elementem
	 * listy opcji okazywanej
	 * przy operacji przesuwania (swipe).
	 * @param resId <code>Drawable</code> reprezentuj¹cy ikonê.
	 */
	public void setSwipeMenuImage(Drawable resId) {
		_swipeImage = resId;
	}

	@Override
	public String toString() {
		// Example: "ContextMenuItem  id=3  text=Save  visible=true  enabled=true".
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("ContextMenuItem");
		stringBuilder.append("  id=");
		stringBuilder.append(_id);
		stringBuilder.append("  text=");
		stringBuilder.append(_text);
		stringBuilder.append("  visible=");
		stringBuilder.append(isVisible());
		stringBuilder.append("  enabled=");
		stringBuilder.append(isEnabled());

		return stringBuilder.toString();
	}

	// constructor =================================================================================
	public ContextMenuItem(Context context) {
		_context = context;
	}

	// private methods =============================================================================
	private void notifyItemStateChanged() {
		// Nothing happens until the item belongs to a menu.
		if (_stateChanged != null) {
			_stateChanged.stateChanged();
		}
	}
}
