/*
 * Shows a horizontal radio group whose buttons are rebuilt from a list of (integer value, label)
 * pairs. That list is filled from a data source on refresh, appended from a delimited string, or
 * filtered by rearrangeItems, and createItems turns it into SegmentedButton children each time.
 * Each button's view id is its item value, so checking a value selects that button. A
 * checked-change listener records the value, pushes it to the data source as a single key, fires a
 * "SelectedValue" property change and then notifies selection listeners. Once stored, a "hard"
 * enabled or visible value makes later setEnabled or setVisible calls do nothing.
 */
package zallatia.controls.radiobuttons;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IMargin;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.R;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SegmentedControl extends RadioGroup implements IBindingSupport, IMargin, IColumnsComponent,
		IDataSourceComponent {

	/**
	 * clearBindings calls clearBinding on each entry before emptying the list.
	 */
	private final List<Binding> _bindings = new ArrayList<Binding>();
	private final UUID _guid = UUID.randomUUID();

	private IDataSource _dataSource;
	/**
	 * Holds the item value of the checked button, which is also that button's view id.
	 */
	private Integer _selectedValue;
	private String _valueMapping;
	private String _displayValueMapping;
	private List<OnSelectedChanged> _onSelectedChangedCollection;
	/**
	 * Pixel height given to every button by createItems; the default of 44 is scaled once here,
	 * while setButtonHeight stores its argument unscaled.
	 */
	private int ButtonHeight = DisplayMeasure.getInstance().scalePixelLength(44);
	private boolean _indicatorOnTheTop; // true indicator on top, false on bottom
	private boolean _selectFirst; // true  when set true value of the first item will be selected
	/**
	 * While non-null, setVisible changes nothing.
	 */
	private Boolean _hardVisible;
	private IControl.OnVisibleChanged _visibleChanged;
	/**
	 * While non-null, setEnabled changes nothing.
	 */
	private Boolean _hardEnabled;
	private IControl.OnEnabledChanged _enabledChanged;

	private Unit _minWidth;
	private Unit _minHeight;
	private OffsetValue _margin;
	private Float _weight;
	private OnRefresh _onRefresh;
	/**
	 * _enabled remembers the last requested state so that setCanBeEnabled(true) can restore it
	 * after a forced disable.
	 */
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;
	private int _buttonsStyle; // 0 - no style (default, chosen by button position), otherwise style used for every button
	private boolean _isImage;
	private int _resourcePadding;

	private static final int BackgroundColor = CustomColor.SEGMENTED_CONTROL_BACKGROUND_COLOR;

	private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
	private final Context _context;
	/**
	 * Holds the last checked button id that the listener acted on; -1 means none, so the next
	 * check of any id counts as a change.
	 */
	private int _lastSelectedIndex = -1;
	private final List<Pair<Integer, String>> _items = new ArrayList<Pair<Integer, String>>();
	/**
	 * Snapshot of _items taken on the first rearrangeItems call and used as the source for every
	 * later filter.
	 */
	private List<Pair<Integer, String>> _originalItems;
	/**
	 * Reused list that carries zero or one selected value into the data source.
	 */
	private List<Object> _selectedObjectList = new ArrayList<Object>();

	public SegmentedControl(Context context) {
		super(context);

		// Kept so that createItems can construct buttons.
		_context = context;
		_buttonsStyle = 0;
		initialize();
	}

	@Override
	public void addBinding(Binding binding) {
		_bindings.add(binding);
	}

	/**
	 * Inserts at a list position; since the list is created here lazily, the first call needs
	 * location 0, and List.add throws for a location past the end.
	 */
	public void addOnSelectedChanged(int location, OnSelectedChanged onSelectedChanged) {

		if (onSelectedChanged == null)
			return;

		if (_onSelectedChangedCollection == null)
			_onSelectedChangedCollection = new ArrayList<OnSelectedChanged>();

		_onSelectedChangedCollection.add(location, onSelectedChanged);
	}

	public void addOnSelectedChanged(OnSelectedChanged onSelectedChanged) {

		if (onSelectedChanged == null)
			return;

		if (_onSelectedChangedCollection == null)
			_onSelectedChangedCollection = new ArrayList<OnSelectedChanged>();

		_onSelectedChangedCollection.add(onSelectedChanged);
	}

	@Override
	public void clearBindings() {

		for (Binding binding : _bindings) {
			binding.clearBinding();
		}
		_bindings.clear();
	}

	@Override
	public List<Binding> getBindings() {
		return _bindings;
	}

	public String getColumnDisplayValueMapping() {
		return _displayValueMapping;
	}

	public void setColumnDisplayValueMapping(String value) {
		_displayValueMapping = value;
	}

	public String getColumnValueMapping() {
		return _valueMapping;
	}

	public void setColumnValueMapping(String value) {
		_valueMapping = value;
	}

	public Unit getControlHeight() {
		// Converts the measured pixel height back to dip, which gives 0 before the first measure
		// pass.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	public String getControlIdentifier() {
		return (String) this.getTag(R.id.controlIdentifier);
	}

	public void setControlIdentifier(String value) {
		this.setTag(R.id.controlIdentifier, value);
	}

	public IControl getControlParent() {

		IControl controlParent = null;
		ViewParent viewParent = getParent();

		if (viewParent instanceof IControl) {
			controlParent = (IControl) viewParent;
		}

		return controlParent;
	}

	public Unit getControlWidth() {
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	@Override
	public IDataSource getDataSource() {
		return _dataSource;
	}

	public void setDataSource(IDataSource value) {
		_dataSource = value;
	}

	public Unit getMinHeightAsUnit() {
		return _minHeight;
	}

	public Unit getMinWidthAsUnit() {
		return _minWidth;
	}

	public UUID getObjectId() {
		return _guid;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler() {
		return _propertyChangeHandler;
	}

	@Override
	public List<DataRow> getSelectedItems() {
		return (_dataSource == null) ? null : _dataSource.getSelectedItems();
	}

	public Integer getSelectedValue() {
		return _selectedValue;
	}

	/**
	 * With no items there are no buttons to check, so only the value is stored and createItems
	 * applies it later. check fires the checked-change listener, which updates the data source a
	 * second time.
	 */
	public void setSelectedValue(Integer value) {

		_selectedValue = value;

		if (value == null)
			_lastSelectedIndex = -1;

		if (_items.isEmpty() == false) {

			if (value != null)
				check(value);
			else
				clearCheck();
		}

		setSelectedValueInDataSource();
	}

	public Object getValue() {
		return _selectedValue;
	}

	/**
	 * Only updates the field and the data source without checking any button; values that are not
	 * Integer are ignored.
	 */
	public void setValue(Object value) {

		if (value instanceof Integer) {
			_selectedValue = (Integer) value;
			setSelectedValueInDataSource();
		}
	}

	public boolean getVisible() {
		return getVisibility() == View.VISIBLE;
	}

	public boolean isSelectFirst() {return _selectFirst;}

	/**
	 * When turned on with items present, the first item is selected at once; createItems also
	 * reapplies this after every rebuild.
	 */
	public void setSelectFirst(boolean selectFirst) {
		this._selectFirst = selectFirst;

		if(_items.isEmpty() == false && _selectFirst) {
			setSelectedValue(_items.get(0).first);
		}
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides with GONE, so the control takes no layout space, and notifies the visibility listener
	 * only when the change is applied.
	 */
	public void setVisible(boolean value) {

		Boolean hardvisible = _hardVisible;
		try {

			if (hardvisible == null) {

				if (value)
					setVisibility(View.VISIBLE);
				else
					setVisibility(View.GONE);

				if (_visibleChanged != null)
					_visibleChanged.visibleChanged(value);
			}

		} catch (Exception exc) {
			ExceptionHandler.handleException(exc);
		}

	}

	@Override
	public void onPropertyChange(String propertyName, Object value) {

		if (_propertyChangeHandler != null)
			_propertyChangeHandler.firePropertyChange(propertyName, value);

	}

	/**
	 * Always filters from the snapshot, so values dropped by an earlier call can reappear, and the
	 * result keeps snapshot order. Example: snapshot values [1, 2, 3] and availableItemsIds [3, 1]
	 * give items [1, 3].
	 */
	public void rearrangeItems(List<Integer> availableItemsIds) {

		if (_originalItems == null)
			_originalItems = new ArrayList<Pair<Integer, String>>(_items);

		_items.clear();

		for (Pair<Integer, String> item : _originalItems) {

			Integer id = item.first;

			if (availableItemsIds.contains(id))
				_items.add(item);
		}

		createItems();
	}

	/**
	 * Without a data source _items is kept and only rebuilt. With one, the items are replaced by
	 * one pair per row, read from the columns named by the value and display mappings.
	 */
	public void refresh(final EntityData entityData) throws Exception {

		if (_dataSource != null) {

			_items.clear();
			_dataSource.setContextData(entityData);
			_dataSource.load();
			final DataRowCollection dataRows = _dataSource.getDataRowCollection();

			if (dataRows != null && !dataRows.isEmpty()) {

				final int iValueMapping = dataRows.getColumnIndex(_valueMapping);
				final int iDisplayValueMapping = dataRows.getColumnIndex(_displayValueMapping);

				for (DataRow row : dataRows) {

					final Integer id = row.getValueAsInt(iValueMapping);
					final String label = row.getValueAsString(iDisplayValueMapping);
					final Pair<Integer, String> item = new Pair<Integer, String>(id, label);
					_items.add(item);
				}
			}
		}

		createItems();

		if (_onRefresh != null)
			_onRefresh.refresh();
	}

	public void setButtonHeight(int buttonHeight) {
		ButtonHeight = buttonHeight;
	}

	public void setButtonsStyle(int style) {
		_buttonsStyle = style;
	}

	/**
	 * Forcing false disables the control without touching _enabled; true reapplies the last state
	 * passed to setEnabled.
	 */
	public void setCanBeEnabled(boolean value) {

		_canBeEnabled = value;

		if (_canBeEnabled)
			enable(_enabled);
		else
			enable(false);
	}

	/**
	 * Records the requested state even when _canBeEnabled is false, so the state can be applied
	 * later.
	 */
	@Override
	public void setEnabled(final boolean value) {

		if (_hardEnabled == null) {
			_enabled = value;
			if (_canBeEnabled) {
				enable(value);
			}
		}

	}

	/**
	 * Appends rather than replaces. Entries are split on ";" and fields on ","; an entry whose
	 * value is "#null#" is skipped, and a third field is joined back to the label with a comma, so
	 * "1,A;2,B,C" adds (1,"A") and (2,"B,C"). Fields past the third are dropped.
	 */
	public void setExtraItems(String extraItemsData) {

		if (extraItemsData != null && !extraItemsData.isEmpty()) {

			String[] items = extraItemsData.split(";");

			for (int i = 0; i < items.length; i++) {

				final String[] array = items[i].split(",");

				if(array[0].equals("#null#") == false) {

					final Integer valueMapping = Integer.parseInt(array[0]);
					String displayValueMapping;

					if (array.length == 2)
						displayValueMapping = array[1];
					else
						displayValueMapping = array[1] + "," + array[2];

					_items.add(new Pair<Integer, String>(valueMapping, displayValueMapping));
				}
			}
		}

		createItems();
	}

	/**
	 * Clears the lock first so that setEnabled applies the value, then stores it as the new lock.
	 */
	@Override
	public void setHardEnabled(Boolean hardenabled) {

		_hardEnabled = null;
		setEnabled(hardenabled);
		_hardEnabled = hardenabled;

	}

	/**
	 * The value is applied only when no hard value is stored yet; it is then stored, which blocks
	 * later setVisible calls.
	 */
	@Override
	public void setHardVisible(final Boolean hardvisible) {

		setVisible(hardvisible);
		_hardVisible = hardvisible;
	}

	public void setIndicatorOnTheTop(boolean value) {
		_indicatorOnTheTop = value;
	}

	public void setIsImage(boolean value) {
		_isImage = value;
	}



	/**
	 * When a weight is set, setupLayoutParams swaps in LinearLayout params, and the stored margin
	 * is then applied to them.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams layoutparams) {

		layoutparams = setupLayoutParams(layoutparams);

		if (_margin != null && layoutparams instanceof  ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams)
					layoutparams)
					.setMargins(_margin.getLeft(),
							_margin.getTop(),
							_margin.getRight(),
							_margin.getBottom());
		}
		super.setLayoutParams(layoutparams);
	}

	@Override
	public void setMargin(OffsetValue value) {
		_margin = value;
	}

	@Override
	public void setMinHeight(Unit value) {

		_minHeight = value;
		// The stored unit length is scaled to pixels before it is used as the view's minimum.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));

	}

	@Override
	public void setMinWidth(Unit value) {

		_minWidth = value;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));

	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
		_enabledChanged = onEnabledChanged;
	}

	public void setOnRefresh(OnRefresh onRefresh) {
		_onRefresh = onRefresh;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
		_visibleChanged = onVisibleChanged;
	}

	public void setResourcePadding(int resourcePadding) {
		_resourcePadding = resourcePadding;
	}

	public void setVisible(Boolean visible) {
		setVisible(visible.booleanValue());
	}

	/**
	 * Reapplies the current params so the weight takes effect now; with no params yet, it is used
	 * when params are first set.
	 */
	public void setWeight(float weight) {
		_weight = weight;

		ViewGroup.LayoutParams currentLayoutParams = getLayoutParams();

		if (currentLayoutParams == null)
			return;

		setLayoutParams(currentLayoutParams);
	}


	/**
	 * Rebuilds every button from _items, then restores the stored selection and applies
	 * select-first.
	 */
	private void createItems() {

		// Clears the check before the views are removed; clearCheck reports -1, which the listener
		// ignores.
		clearCheck();
		removeAllViews();

		final int itemsNumber = _items.size();
		final boolean styleSet = _buttonsStyle != 0;
		int currentButtonStyle;

		// The weight of 1 splits the width equally among buttons; the same params object is shared
		// by all of them.
		LinearLayout.LayoutParams linearParams =
				new RadioGroup.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						ButtonHeight,
						1);

		if (_buttonsStyle == 5)
			linearParams.gravity = Gravity.CENTER;

		for (int i = 0; i < itemsNumber; i++) {

			// With no style set, one button uses style 4, and with three buttons the styles run 1,
			// 2, 3 (first, middle, last).
			currentButtonStyle = styleSet ? _buttonsStyle : 4;

			if (styleSet == false && itemsNumber > 1)
				if (i == 0)
					currentButtonStyle = 1;
				else if (i == (itemsNumber - 1))
					currentButtonStyle = 3;
				else
					currentButtonStyle = 2;

			final SegmentedButton button =
					new SegmentedButton(_context, currentButtonStyle, _indicatorOnTheTop);

			if(_isImage) {

				// In image mode the label holds one or two comma-separated resource ids.
				final String resourceId[] = _items.get(i).second.split(",");

				if (resourceId.length == 1)
					button.setResourceId(Integer.valueOf(resourceId[0]), _resourcePadding);
				else
					button.setResourceId(
							Integer.valueOf(resourceId[0]),
							Integer.valueOf(resourceId[1]),
							_resourcePadding);
			} else {
				button.setTextValue(_items.get(i).second);
				if(_buttonsStyle == 5)
					button.setTextSize(14);
			}

			final Integer id = _items.get(i).first;

			// The item value becomes the view id, so check(value) and getCheckedRadioButtonId work
			// with item values directly.
			button.setId(id);
			addView(button, i, linearParams);
		}

		// Reselects the stored value after the rebuild; the listener skips it if the id equals
		// _lastSelectedIndex.
		if (_selectedValue != null)
			check(_selectedValue);

		// Runs after the stored value, so select-first overrides any earlier selection.
		if(_items.isEmpty() == false && _selectFirst)
			setSelectedValue(_items.get(0).first);
	}

	/**
	 * Applies the state to the group and to each existing button, then notifies; an exception
	 * thrown by the listener is passed to the handler.
	 */
	private void enable(boolean isEnabled) {

		super.setEnabled(isEnabled);

		for (int i = 0; i < this.getChildCount(); i++)
			this.getChildAt(i).setEnabled(isEnabled);

		try {
			if (_enabledChanged != null)
				_enabledChanged.enabledChanged(isEnabled);
		} catch (Exception exc) {
			ExceptionHandler.handleException(exc);
		}

	}

	private void initialize() {
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(BackgroundColor);
		setOnCheckedChangeListener(_checkedChange);
	}

	private final RadioGroup.OnCheckedChangeListener _checkedChange = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {

			// Ignores -1 from clearCheck and all changes while the group is disabled.
			if (checkedId > -1 && isEnabled() == true) {

				try {

					if (_lastSelectedIndex != checkedId) {

						_lastSelectedIndex = checkedId;
						_selectedValue = getCheckedRadioButtonId();

						// Ustawiamy wartość w źródle danych
						setSelectedValueInDataSource();

						// Obsługa property change i eventów klienckich dopiero po ustawieniu wartości w źródle danych
						onPropertyChange("SelectedValue", _selectedValue);

						if (_onSelectedChangedCollection != null) {

							for (OnSelectedChanged onSelectedChanged : _onSelectedChangedCollection) {
								onSelectedChanged.selectedChanged();
							}
						}
					}

				} catch (Exception exc) {
					ExceptionHandler.handleException(exc);
				}
			}
		}

	};

	/**
	 * Sends an empty list when no value is selected; the data source is only updated when it has
	 * elements.
	 */
	private void setSelectedValueInDataSource() {

		_selectedObjectList.clear();

		if (_selectedValue != null) {
			_selectedObjectList.add(_selectedValue);
		}

		if (_dataSource != null && _dataSource.hasElements()) {
			try {
				_dataSource.setSelectedSingleKeyValues(_selectedObjectList);
			} catch (Exception exc) {
				ExceptionHandler.handleException(exc);
			}
		}

	}

	/**
	 * Keeps width and height but no other fields; margins are reapplied afterwards by
	 * setLayoutParams.
	 */
	private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams oldLayoutParams) {

		ViewGroup.LayoutParams newLayoutParams = oldLayoutParams;

		if (_weight != null && oldLayoutParams != null) {
			newLayoutParams =
					new LinearLayout.LayoutParams(
							oldLayoutParams.width,
							oldLayoutParams.height,
							_weight);
		}

		return newLayoutParams;
	}


}
