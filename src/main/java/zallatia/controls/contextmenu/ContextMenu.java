package zallatia.controls.contextmenu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.drawable.DividerDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/***
 * Klasa okreœlaj¹ca pojêcie menu kontekstowego (listy akcji) dla kontrolki/formy.
 * Za pomoc¹ tego type prezentowane s¹ dodatkowe opcje (akcje), które mog¹ w czasie
 * wykonania (runtime) byæ przypisywane do ró¿nych kontrolek lub formularzy.
 * Menu dziedzicz¹c z klasy <code>Panel</code> mo¿e byæ zarówno prezentowane jako
 * lista w normalnym ekranie urz¹dzenia, jak równie¿ jako dialog.
 */
public class ContextMenu extends Panel implements IControl, IControlContainer, IMargin {

	// constants ==================================================================================   
	private static final int LEFT_RIGHT_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
	private static final int TOP_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);

	// fields =====================================================================================
	private ContextMenuAdapter _adapter;
	private Label _additionalHeader;
	private String _additionalHeaderText;
	private Context _context;
	private Dialog _dialog;
	private IControl.OnEnabledChanged _enabledChanged;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private boolean _hideButtons;
	private boolean _isInitialized;
	private View.OnClickListener _itemChosen;
	private ListView _list;
	private LinearLayout _menuContent;
	private IControl _parent;
	private Object _value;
	private IControl.OnVisibleChanged _visibleChanged;

	private final DividerDrawable _dividerDrawable = new DividerDrawable();
	private final UUID _guid = UUID.randomUUID();
	private boolean _isEnabled = true;
	private boolean _isVisible = true;
	private View.OnClickListener _itemClicked;
	private List<ContextMenuItem> _itemsList;
	private ContextMenuStyle _menuStyle;
	private OnItemStateChanged _stateChanged;
	private String _title;

	// constructor ================================================================================
	public ContextMenu(Context context) {
		super(context);
		// Builds the item list, click handler and state listener first, so items can be added at
		// once; the views themselves wait for initializeMenu.
		initialize(context);
	}

	// methods ====================================================================================   
	/***
	 * Metoda dodaj¹ca now¹ pozycjê do listy.
	 * @param item <code>ContextMenuItem</code> zawieraj¹cy definicjê pozycji.
	 */
	public void addContextMenuItem(ContextMenuItem item) {
		// Null items are ignored. Each item gets this menu's state listener, so later enabled or
		// visible changes refresh the adapter.
		if (item != null) {
			item.setOnItemStateChanged(_stateChanged);
			item.setParent(this);
			_itemsList.add(item);

			// The adapter exists only after initializeMenu; items added earlier reach it through
			// createAdapter, which copies the whole list.
			if ((item.isInContextMenu()) && (_adapter != null)) {
				_adapter.addItem(item);
				_adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) {
		if (control instanceof ContextMenuItem) {
			ContextMenuItem item = (ContextMenuItem) control;
			addContextMenuItem(item);
		}
	}

	@Override
	public void clear() {
		// Clears the definitions and, once the views are built, the adapter rows as well.
		_itemsList.clear();
		if (_adapter != null) {
			_adapter.clear();
			_adapter.notifyDataSetChanged();
		}
	}

	/***
	 * Metoda pobieraj¹ca listê wszystkich definicji pozycji menu.
	 * @return <code>List</code> zawieraj¹ca wszystkie pozycje menu.
	 */
	public List<ContextMenuItem> getContextMenuItems() {
		return _itemsList;
	}

	@Override
	public Unit getControlHeight() {
		return null;
	}

	@Override
	public IControl getControlParent() {
		return _parent;
	}

	public void setControlParent(IControl control) {
		_parent = control;
	}

	@Override
	public Unit getControlWidth() {
		return null;
	}

	public ContextMenuStyle getMenuStyle() {
		return _menuStyle;
	}

	/***
	 * Metoda ustawiaj¹ca styl menu.
	 * @param menuStyle <code>ContextMenuStyle</code> zawieraj¹cy styl.
	 */
	public void setMenuStyle(ContextMenuStyle menuStyle) {
		_menuStyle = menuStyle;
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

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		return null;
	}

	/***
	 * Metoda pobieraj¹ca tytu³ menu dla listy dialogowej.
	 * @return <code>string</code>.
	 */
	public String getTitle() {
		return _title;
	}

	/***
	 * Metoda ustawiaj¹ca tytu³ menu dla listy dialogowej.
	 * @param title <code>string</code> zawieraj¹cy tytu³.
	 * @throws Exception Exception, wyj¹tek
	 */
	public void setTitle(String title) throws Exception {
		// A null title is ignored and the previous one kept; a dialog that already exists gets the
		// new title at once.
		if (title != null) {
			_title = title;

			if (_dialog != null) {
				_dialog.setWindowTitle(_title);
			}
		}
	}

	@Override
	public Object getValue() {
		return _value;
	}

	@Override
	public void setValue(Object value) {
		_value = value;
	}

	/***
	 * Metoda inicjalizuj¹ca menu: tworzy listê pozycji oraz dialog
	 * lub dodaje listê bezpoœrednio do panelu.
	 * Wywo³ywana automatycznie przez <code>show</code>, jeœli menu nie zosta³o jeszcze zainicjalizowane.
	 * @throws Exception Exception, wyj¹tek
	 */
	public void initializeMenu() throws Exception {
		// Runs once. Changing the menu style after this point does not rebuild the menu as a
		// dialog or as an embedded list.
		if (_isInitialized == false) {
			// The content must exist before setupAdditionalHeader, which inserts the header into
			// it at index 0.
			_menuContent = createDialogList();
			setupAdditionalHeader();

			if (isDialogMode() == true) {
				Dialog.Builder builder = new Dialog.Builder(_context);
				builder.setContentView(_menuContent);
				builder.setTitle(_title);
				_dialog = builder.create();
			}
			else {
				// List style: the content becomes a child of this panel and is shown with it; show
				// never opens it.
				this.addView(_menuContent);
			}

			_isInitialized = true;
		}
	}

	/***
	 * Metoda informuj¹ca, czy menu ma mieæ postaæ dialogu, czy bezpoœredniej listy do
	 * wstawienia w ekran g³ówny.
	 * @return <code>boolean</code>, informuj¹cy o postaci menu.
	 */
	public boolean isDialogMode() {
		// A null style counts as list style; the default set in initialize is Dialog.
		return ((_menuStyle != null) && (_menuStyle.equals(ContextMenuStyle.Dialog)));
	}

	@Override
	public boolean isEnabled() {
		return _isEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Once a hard value is set, plain setEnabled calls are ignored. The state changes before
		// the listener runs; listener exceptions go to ExceptionHandler.
		if (_hardEnabled == null) {
			try {
				_isEnabled = (enabled);
				if (_enabledChanged != null) {
					_enabledChanged.enabledChanged(enabled);
				}
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	/***
	 * Metoda pobieraj¹ca informacje o tym, czy ukrywaæ przyciski.
	 * @return <code>boolean</code>.
	 */
	public boolean isHideButtons() {
		return _hideButtons;
	}

	/***
	 * Metoda oznaczaj¹ca menu do ukrycia przycisków.
	 * @param hide <code>boolean</code> informuj¹cy o tym, czy ukryæ przyciski czy nie.
	 */
	public void setHideButtons(boolean hide) {
		_hideButtons = hide;
	}

	@Override
	public boolean isVisible() {
		return _isVisible;
	}

	@Override
	public void setVisible(boolean visible) {
		// Same hard-value rule as setEnabled.
		if (_hardVisible == null) {
			try {
				_isVisible = visible;
				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(visible);
				}
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	@Override
	public void removeControl(IControl control) {
		if (control instanceof ContextMenuItem) {
			ContextMenuItem item = (ContextMenuItem) control;
			_itemsList.remove(item);
			if (_adapter != null) {
				_adapter.removeItem(item);
				_adapter.notifyDataSetChanged();
			}
		}
	}

	/***
	 * Metoda ustawiaj¹ca dodatkowy tekst nad dynamiczn¹ list¹.
	 * @param text <code>string</code> zawieraj¹cy tekst nag³ówka.
	 */
	public void setAdditionalHeaderText(String text) {
		// Before initializeMenu only the text is stored; initializeMenu applies it when it builds
		// the content.
		_additionalHeaderText = text;
		if (_menuContent != null) {
			setupAdditionalHeader();
		}
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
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
	public void setMargin(OffsetValue margin) {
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
	 * Metoda ustawiaj¹ca callback, który zostanie wywo³any podczas
	 * klikniêcia przez u¿ytkownika na dowolny element z listy menu.
	 * @param itemChosen <code>OnClickListener</code> zawieraj¹cy callback.
	 */
	public void setOnItemChosen(View.OnClickListener itemChosen) {
		_itemChosen = itemChosen;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
	}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
		_visibleChanged = visibleChanged;
	}

	/***
	 * Metoda inicjalizuj¹ca dodatkowy tekst nad dynamiczn¹ list¹.
	 */
	public void setupAdditionalHeader() {
		// The header label is created once and kept at index 0, above the list; later calls only
		// change its text.
		if (_additionalHeaderText != null) {
			if (_additionalHeader == null) {
				_additionalHeader = new Label(getContext());
				_additionalHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				_additionalHeader.setBackgroundColor(CustomColor.ContextMenuAdditionalTitleBackgound);
				_additionalHeader.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
				_additionalHeader.setPadding(LEFT_RIGHT_PADDING, TOP_BOTTOM_PADDING, LEFT_RIGHT_PADDING, TOP_BOTTOM_PADDING);
				_menuContent.addView(_additionalHeader, 0);
			}

			_additionalHeader.setText(_additionalHeaderText);
		}
		else if (_additionalHeader != null) {
			_menuContent.removeView(_additionalHeader);
			_additionalHeader = null;
		}
	}

	public void show() throws Exception {
		// Opens only in dialog style, when enabled, visible and holding at least one item;
		// otherwise nothing happens.
		if ((isDialogMode()) && (_isEnabled) && (_isVisible) && (!_itemsList.isEmpty())) {
			if (!_isInitialized) {
				initializeMenu();
			}
			// initializeMenu creates the dialog when the style is Dialog.
			_dialog.show();
		}
	}

	private void createAdapter() {
		// All rows share _itemClicked, so every click passes through the handler built in
		// initialize.
		_adapter = new ContextMenuAdapter(_context, _itemClicked);
		_adapter.setItems(_itemsList);
	}

	private LinearLayout createDialogList() {
		LinearLayout layout = new LinearLayout(_context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Both must run before setAdapter; _list is null until createList.
		createList();
		createAdapter();

		_list.setAdapter(_adapter);

		// The ListView shows this view itself when the adapter has no rows; it starts hidden.
		EmptyView emptyView = new EmptyView(_context);
		emptyView.setVisibility(View.GONE);
		_list.setEmptyView(emptyView);

		layout.addView(_list);
		layout.addView(emptyView);
		return layout;
	}

	private void createList() {
		_list = new ListView(_context);
		_list.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		_list.setBackgroundColor(CustomColor.DefaultDialogBackground);
		// The cache color hint equals the background so rows keep that color while scrolling.
		_list.setCacheColorHint(CustomColor.DefaultDialogBackground);

		_list.setDivider(_dividerDrawable);
		_list.setDividerHeight(_dividerDrawable.getHeight());
	}

	private void initialize(Context context) {
		_itemClicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Order: the chosen callback first, then the dialog closes, then the item's own
				// action runs.
				try {
					if (_itemChosen != null) {
						_itemChosen.onClick(v);
					}

					// The tag is the ViewHolder set by ContextMenuAdapter.createItem; its item is
					// refreshed on every bind.
					ContextMenuAdapter.ViewHolder holder = (ContextMenuAdapter.ViewHolder) v.getTag();
					if ((_dialog != null) && (_dialog.isShowing()))
						_dialog.dismiss();

					ContextMenuItem item = holder.item;
					item.selected();
				}
				catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		};

		_itemsList = new ArrayList<ContextMenuItem>();
		// Dialog is the default style; call setMenuStyle before initializeMenu to embed the list
		// instead.
		_menuStyle = ContextMenuStyle.Dialog;
		// Any item enabled or visible change rebuilds the displayed rows and redraws them.
		_stateChanged = new OnItemStateChanged() {
			@Override
			public void stateChanged() {
				if (_adapter != null) {
					_adapter.updateDisplayItems();
					_adapter.notifyDataSetChanged();
				}
			}
		};
		// Translated through Dictionary with a fallback text; setTitle replaces it.
		_title = Dictionary.getInstance().translate("adcd2ad8-a8fc-4665-bf1e-fb247bc1a257", "Akcje", ContextType.UserMessage);
		_context = context;
	}
}
