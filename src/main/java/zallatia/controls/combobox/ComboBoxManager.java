/*
 * Connects a combo-box control to a data source, a lazily built drop-down list view and the
 * validation machinery. The constructor puts click handlers on the control and the content view
 * and registers a back-button handler, so the control's context must be an IActivity. A tap runs
 * handleOpenCombo, which builds the list through ComboBoxContentFactory on first use and shows the
 * content view. List taps come back through handleItemSelected, which either commits to the
 * control at once or waits for the confirm action. refresh reloads the data source, inline or in
 * an AsyncTask, then afterDataSourceLoad reselects the remembered ids, auto-selects and pushes the
 * result to the control. Values set while the source has no rows are held in _initialSelectedValue
 * until a later refresh.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.View;

import zallatia.common.ColumnsData;
import zallatia.common.FilterSpecification;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControlExtension;
import zallatia.common.MethodOfSelection;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IValidationSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.ControlExtension;
import zallatia.controls.IListViewControl;
import zallatia.controls.QuestionDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.list.ListType;
import zallatia.controls.list.ListViewWithQuickSearch;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all per-control settings; most of them are read only once, when initializeContentView
 * first builds the list, so they must be set before the combo is first opened.
 */
public class ComboBoxManager {

	/**
	 * Bindings are read by validation, and by collectSelectedIdFromBinding when the data source
	 * has no selection to recover ids from.
	 */
	private final List<Binding> _bindingCollection = new ArrayList<Binding>();
	/**
	 * Handed to the list factory when the content view is first built; items added after that are
	 * not seen by the list.
	 */
	private final List<FilterDisplayItem> _businessFilterControls = new ArrayList<FilterDisplayItem>();
	private final ComboBoxContentView _contentView = new ComboBoxContentView();
	/**
	 * Passed into the list parameters so that a filter applied in the list is forwarded to the
	 * control's invokeApplyFilter.
	 */
	private final OnApplyFilter _applyFilter = new OnApplyFilter() {

		@Override
		public void applyFilter() throws Exception {
			handleApplyFilter();
		}
	};
	/**
	 * Created on the first confirmed action click and reused after that.
	 */
	private QuestionDialog _confirmationDialog;
	private final ComboBoxContentFactory _factory = new ComboBoxContentFactory();
	/**
	 * Mappings of the columns marked as user-filterable; set on the data source before each load.
	 */
	private final List<String> _filterColumns = new ArrayList<String>();
	private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
	/**
	 * Copy of the selection taken when the content view opens; cancel and back restore it into the
	 * data source.
	 */
	private final List<DataRow> _selectedItems = new ArrayList<DataRow>();

	private IBinaryService _binaryService;

	private IBinaryService _businessBinaryService;

	private IListViewControl _list;

	private ColumnsData _columnsData;

	private IDataSource _dataSource;

	private boolean _isMultiChoice;

	private boolean _refreshInBackground;

	/**
	 * True from the start of a reload until afterDataSourceLoad finishes, or until a background
	 * load fails; while it is set, getValidationInfo returns an empty list and leaves the
	 * extension alone.
	 */
	private boolean _isRefreshing;

	private final IComboBox _control;

	private final ControlExtension _controlExtension;

	private String _displayValueMapping;

	/**
	 * For single choice, an int column of the selected row that gates handleItemSelected: 0 lets
	 * the selection through and any other value ignores it.
	 */
	private String _disableHandleItemSelectedColumnMapping;

	private String _valueMapping;


	/**
	 * Passed to setExtraItems in setDataSource; with context text enabled it is also the prefix,
	 * joined by ";", of the extra end-items string.
	 */
	private String _extraItems;

	private Integer _actionButtonBinaryDataId;

	private OnItemClicked _actionButtonItemClicked;

	/**
	 * Null means requirement comes from the control extension; a non-null value overrides it in
	 * getValidationInfo.
	 */
	private Boolean _hardRequired;

	private int _minItemsCount;

	private boolean _readOnly;

    private boolean _isDatasourceExtensionIgnored;

	/**
	 * Default true; afterDataSourceLoad passes it as the flag that decides whether the
	 * selected-changed callback fires, and false also moves select-if-only-one auto-selection into
	 * handleOpenCombo.
	 */
	private boolean _selectRowAfterRefresh = true;

	public ComboBoxManager(IComboBox control) {
		_control = control;
        // The extension is built before initialize runs; initialize itself does not use it.
        _controlExtension = new ControlExtension(_control.getContext(), _control);
		Context context = control.getContext();
		// initialize casts this context to IActivity to register the back-button handler.
		initialize(context);
	}

	public void addBinding(Binding binding) {

		_bindingCollection.add(binding);
	}

	public void addColumnCollection(ColumnsData columnsData) {

		// Calling this again appends to _filterColumns without removing the mappings collected
		// earlier.
		for (IColumnInfo columnInfo : columnsData.getColumnColumnInfoList()) {
			boolean canUserFilter = columnInfo.canUserFilter();
			String filterColumnMapping = columnInfo.getFieldMapping();
			if (canUserFilter) {
				_filterColumns.add(filterColumnMapping);
			}
		}
		_columnsData = columnsData;
	}

	public void addDefaultFilter(FilterSpecification filterSpecification) {

		// Ignored while no data source is set; otherwise the source is cast to the concrete
		// DataSource, which has the default-filter method.
		if (_dataSource != null) {
			DataSource ds = (DataSource) _dataSource;
			ds.addDefaultFilter(filterSpecification.getElementDescription().getMapping(),
					filterSpecification.getFilterOperation(), filterSpecification.getFilterValue());
		}
	}

	public void clearSelection() throws Exception {

		// isDataSourceLoaded is true when there is no source or it has no rows, so only the
		// buffered initial values are dropped then.
		if (isDataSourceLoaded()) {
			_initialSelectedValue.clear();
		} else {
			// With rows present, the selection is cleared and the same path as a list tap runs,
			// which can close the view and update the control.
			_dataSource.clearSelectedItems();
			handleItemSelected();
		}
	}

	public void closeContentView() {
		_contentView.close();
	}

	/**
	 * Builds the ids to reselect after a reload, in order of preference: the value-mapping Integer
	 * of each selected row, else the ids held by the SelectedValue and SelectedObjectList
	 * bindings, else the buffered initial values. Example: rows with ids 5 and 7 give [5, 7]; no
	 * rows and a SelectedValue binding holding 3 give [3]; with neither, the result is whatever
	 * _initialSelectedValue holds.
	 */
	public List<Object> collectSelectedIdCollection(List<DataRow> selectedItems) throws Exception {

		int selectedItemsCount = selectedItems.size();
		List<Object> idList = new ArrayList<Object>(selectedItemsCount);

		if (selectedItemsCount == 0) {
			collectSelectedIdFromBinding(idList);

		} else {
			for (DataRow row : selectedItems) {
				Integer valueAsInt = row.getValueAsInt(_valueMapping);
				idList.add(valueAsInt);
			}
		}

		// Adds nothing unless both earlier sources came up empty.
		appendInitialSelectedValue(idList);

		return idList;
	}

	public OnItemClicked getActionButtonItemClicked() {
		return _actionButtonItemClicked;
	}

	
	public void setActionButtonItemClicked(OnItemClicked actioButtonClicked) {
		this._actionButtonItemClicked = actioButtonClicked;
	}

	public List<Binding> getBindingCollection() {
		return _bindingCollection;
	}

	public Iterator<IColumnInfo> getColumnIterator() {
		return _contentView.getColumnIterator();
	}

	public ColumnsData getColumnsData() {
		return _columnsData;
	}

	public ComboBoxContentView getContentView() {
		return _contentView;
	}

    public IControlExtension getControlExtension() {
        return _controlExtension;
    }

	public IDataSource getDataSource() {
		return _dataSource;
	}

	/**
	 * The value and display mappings, the context-text flag and the extra items are read now, so
	 * setValueMapping, setColumnMapping, setAddContextText and setExtraItems must be called before
	 * this.
	 */
	public void setDataSource(IDataSource dataSource) {

		_dataSource = dataSource;
		String[] mappingItems = { _valueMapping, _displayValueMapping };

		// Context text adds a row with id CONTEXT_TEXT_ID labelled OTHER_TEXT at the end of the
		// list, after any extra items. It also turns on confirmation mode, so the choice is
		// committed only through the action button.
		if (_contextTextEnabled) {
			setEnableConfirmationMode(true);
			StringBuilder sb = new StringBuilder();
			if (_extraItems != null) {
				sb.append(_extraItems);
				sb.append(";");
			}
			sb.append(CONTEXT_TEXT_ID);
			sb.append(',');
			sb.append(OTHER_TEXT);

			String extraEndItems = sb.toString();
			_dataSource.setExtraEndItems(extraEndItems, mappingItems);
		}

		_dataSource.setExtraItems(_extraItems, mappingItems);
	}

	public String getDisplayValueMapping() {
		return _displayValueMapping;
	}

	/**
	 * Passed to the list factory when the content view is first built.
	 */
	public String _groupingLevelMapping;

	public String getGroupingLevelMapping() {
		return _groupingLevelMapping;
	}

	public void setGroupingLevelMapping(String gropuingLevelMapping) {
		this._groupingLevelMapping = gropuingLevelMapping;

	}

	public ArrayList<Object> getInitialSelectedValue() {
		return _initialSelectedValue;
	}

	/**
	 * Returns an empty list instead of null when no data source is set.
	 */
	public List<DataRow> getSelectedItems() {

		List<DataRow> selectedItems = null;

		if (_dataSource != null) {
			selectedItems = _dataSource.getSelectedItems();
		} else {
			selectedItems = new ArrayList<DataRow>(0);
		}

		return selectedItems;
	}

	/**
	 * Returns the value-mapping value of the first selected row, or null when nothing is selected;
	 * the data source must already be set.
	 */
	public Object getSelectedObject() {
		Object result = null;

		List<DataRow> selectedRows = _dataSource.getSelectedItems();
		if (!selectedRows.isEmpty()) {
			DataRow dataRow = selectedRows.get(0);
			result = dataRow.getValueAsObject(_valueMapping);
		}

		return result;
	}

	/**
	 * Rows whose value is null are left out, so the result can be shorter than the selection.
	 */
	public List<Object> getSelectedObjectList() {

		List<Object> objects = new ArrayList<Object>();
		List<DataRow> selectedRows = _dataSource.getSelectedItems();

		for (DataRow dataRow : selectedRows) {

			Object valueAsObject = dataRow.getValueAsObject(_valueMapping);

			if (valueAsObject != null) {
				objects.add(valueAsObject);
			}
		}
		return objects;

	}

	/**
	 * With no rows the values are buffered for the next refresh; otherwise they are selected and
	 * the control is updated, with the selected-changed callback.
	 */
	public void setSelectedObjectList(ArrayList<Object> values) throws Exception {
		if (isDataSourceLoaded()) {
			_initialSelectedValue.addAll(values);
		} else {
			_dataSource.setSelectedSingleKeyValues(values);
			updateSelectedValues();
		}
	}

	/**
	 * Returns null when nothing is selected; the text format comes from createSelectedItemsText.
	 */
	public String getSelectedText() {

		List<DataRow> selectedRows = _dataSource.getSelectedItems();

		String result = null;
		if (!selectedRows.isEmpty()) {
			result = createSelectedItemsText(selectedRows);
		}

		return result;
	}

	/**
	 * Joins the non-empty display values with commas and no count prefix. Example: "A", "" and "B"
	 * give "A,B"; if every selected value is empty, the result is "" rather than null.
	 */
	public String getSelectedTextList() {

		List<DataRow> selectedRows = _dataSource.getSelectedItems();

		String result = null;
		if (!selectedRows.isEmpty()) {

			StringBuilder sb = new StringBuilder();
			boolean added = false;
			for (DataRow dataRow : selectedRows) {
				String value = dataRow.getValueAsString(_displayValueMapping);
				if (value != null && !value.isEmpty()) {
					if (added) {
						sb.append(',');
					}
					sb.append(value);
					added = true;
				}
			}
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Builds the validation list and, when any rule applies, stores it on the control extension
	 * and refreshes the drawable state. Entries are kept unique by property name, and the first
	 * one added wins.
	 */
	@NonNull
	public List<PropertyValidation> getValidationInfo() throws Exception {

		int bindingCount = _bindingCollection.size();
		List<PropertyValidation> validationList = new ArrayList<PropertyValidation>(bindingCount);

		if (!_isRefreshing) {
			boolean isValidationEnabled = false;
			// An explicit _hardRequired skips the extension's own requirement flag.
			boolean isRequired = _hardRequired == null && _controlExtension.isRequired();

			if (isRequired) {
				// The extension's requirement counts only when there are no bindings; with
				// bindings, the binding validations decide.
				isRequired = _bindingCollection.isEmpty();
			}

			// Binding path: used when hard-required is not true and the control's own requirement
			// does not apply.
			if ((_hardRequired == null || !_hardRequired) && !isRequired) {
				boolean isContextTextSelected = isContextTextRowSelected();

				for (Binding binding : _bindingCollection) {

					IValidationSupport validatedObject = binding.getValidatedObject();

					if (validatedObject != null) {
						String targetPropertyName = binding.getTargetPropertyName();
						boolean isContextTextProperty = targetPropertyName.compareTo("ContextText") == 0;

						
						// A binding's own validation is used only when "targets ContextText"
						// matches "context-text row selected". Example: with the context row
						// selected, a ContextText binding keeps its validation, while a
						// SelectedValue binding gets getCorrectValidation instead; with a normal
						// row selected, this is reversed.
						if (isContextTextProperty != isContextTextSelected) {
							PropertyValidation propertyValidation = PropertyValidation
									.getCorrectValidation(targetPropertyName);
							if (propertyValidation != null) {

								if (!isPropertyAlreadyExists(propertyValidation, validationList)) {
									validationList.add(propertyValidation);
								}
							}
						} else {
							PropertyValidation validationInfo = binding.getValidation();
							if (validationInfo != null) {
								validationInfo.setControl(_control);

								if (!isPropertyAlreadyExists(validationInfo, validationList)) {
									validationList.add(validationInfo);
								}
							}

						}
					}
					// Set for every binding iterated, even one with no validated object, so any
					// binding at all turns the update on.
					isValidationEnabled = true;
				}

			} else {
				// Hard-required true, or required with no bindings: the control-level check
				// reports an error when nothing is selected.
				PropertyValidation controlValidationInfo = getControlValidationInfo();

				if (controlValidationInfo != null && !isPropertyAlreadyExists(controlValidationInfo, validationList)) {
					validationList.add(controlValidationInfo);
				}

				isValidationEnabled = true;
			}

			// Added after the binding or requirement entries, so under the same property name the
			// earlier entry is kept.
			PropertyValidation controlPropertyValidationInfo = getControlPropertyValidation();
			if (controlPropertyValidationInfo != null) {
				if (!isPropertyAlreadyExists(controlPropertyValidationInfo, validationList)) {
					validationList.add(controlPropertyValidationInfo);
				}

				isValidationEnabled = true;

			}

			if (isValidationEnabled) {
				_controlExtension.setValidationInfoCollection(validationList);
				_control.refreshDrawableState();
			}
		}

		return validationList;
	}

	public String getValueMapping() {
		return _valueMapping;
	}

	public void setValueMapping(String value) {
		this._valueMapping = value;
	}

	/**
	 * Read only when the content view is first built.
	 */
	public void hideSortFilterOptions(boolean hide) {
		this._hideSortAndFilterOptions = hide;
	}

	public boolean isDatasourceExtensionIgnored() {
		return _isDatasourceExtensionIgnored;
	}

	public void setDatasourceExtensionIgnored(boolean _isDatasourceExtensionIgnored) {
		this._isDatasourceExtensionIgnored = _isDatasourceExtensionIgnored;
	}

	@Deprecated
	public boolean isInitilized() {
		// True whenever no reload is in progress.
		return _isRefreshing == false;
	}

	public boolean isMultiChoice() {
		return _isMultiChoice;
	}

	public void setMultiChoice(boolean multiChoice) {
		_isMultiChoice = multiChoice;
		// Turning multi choice on also turns confirmation mode on; turning it off leaves
		// confirmation as it was.
		if (_isMultiChoice) {
			setEnableConfirmationMode(true);
		}
	}

	public boolean isRefreshInBackground() {
		return _refreshInBackground;
	}

	public void setRefreshInBackground(boolean refreshInBackground) {
		_refreshInBackground = refreshInBackground;
	}

	/**
	 * Reloads the data source with new context data while keeping the current selection where the
	 * new rows allow. In background mode the load runs in an AsyncTask under the activity's
	 * progress indicator, and the post-load work runs in onPostExecute. In inline mode load() runs
	 * on the calling thread, and afterwards the control refresh, column refresh and filter update
	 * run here; with no data source only those three steps run.
	 */
	public void refresh(final EntityData contextObject) throws Exception {
		if (_dataSource != null) {
			if (_refreshInBackground) {
				_isRefreshing = true;

				final IActivity activity = (IActivity) _control.getContext();
				activity.showProgress();

				List<DataRow> selectedItems = _dataSource.getSelectedItems();
				// Ids are captured before the load so that afterDataSourceLoad can reselect them
				// among the new rows.
				final List<Object> selectedIdCollection = collectSelectedIdCollection(selectedItems);
				_dataSource.setFilterColumns(_filterColumns);
				_dataSource.setContextData(contextObject);

				AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

					// Carries a failure from the worker thread to onPostExecute, which runs on the
					// UI thread.
					Exception _exception;

					@Override
					protected Void doInBackground(Void... voids) {

						try {
							_dataSource.load(false);
						} catch (Exception ex) {
							_exception = ex;
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);

						// Progress is dismissed first so the indicator goes away even if the
						// post-load steps fail.
						activity.dismissProgress();

						if (_exception == null) {
							try {
								afterDataSourceLoad(selectedIdCollection);

								_control.invokeRefresh();
							} catch (Exception ex) {
								_exception = ex;
							}
						}

						// Covers a failure from either the load or the post-load steps; the flag
						// is reset so validation works again.
						if (_exception != null) {
							_isRefreshing = false;
							ExceptionHandler.handleException(_exception);
						}

					}
				};

				loader.execute();

			} else {
				_isRefreshing = true;
				List<DataRow> selectedItems = _dataSource.getSelectedItems();

				final List<Object> selectedIdCollection = collectSelectedIdCollection(selectedItems);
				_dataSource.setFilterColumns(_filterColumns);
				_dataSource.setContextData(contextObject);

				_dataSource.load();
				afterDataSourceLoad(selectedIdCollection);
			}

		}

		if (!_refreshInBackground) {
			_control.invokeRefresh();
			refreshColumns();
			updateAvailableFilters();
		}
		// Runs in both modes; in background mode it runs right away, before the load has finished.
		if (_list != null && _list instanceof ListViewWithQuickSearch) {
			ListViewWithQuickSearch list = (ListViewWithQuickSearch)_list;
			list.setQuickSearchViewVisibility();
		}
	}

	public void refreshColumns() throws Exception {
		_contentView.refreshColumns();
	}

	/**
	 * Same flow as refresh, but does not set context data, so the source keeps what it was given
	 * before; the inline path calls load(false) here, not load().
	 */
	public void refreshWithOldContextData() throws Exception {

		if (_dataSource != null) {

			if (_refreshInBackground) {
				_isRefreshing = true;

				final IActivity activity = (IActivity) _control.getContext();
				activity.showProgress();

				List<DataRow> selectedItems = _dataSource.getSelectedItems();
				final List<Object> selectedIdCollection = collectSelectedIdCollection(selectedItems);
				_dataSource.setFilterColumns(_filterColumns);

				AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

					Exception _exception;

					@Override
					protected Void doInBackground(Void... voids) {

						try {
							_dataSource.load(false);
						} catch (Exception ex) {
							_exception = ex;
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void aVoid) {
						super.onPostExecute(aVoid);

						activity.dismissProgress();

						if (_exception == null) {
							try {
								afterDataSourceLoad(selectedIdCollection);

								_control.invokeRefresh();
							} catch (Exception ex) {
								_exception = ex;
							}
						}

						if (_exception != null) {
							_isRefreshing = false;
							ExceptionHandler.handleException(_exception);
						}

					}
				};

				loader.execute();

			} else {
				_isRefreshing = true;
				List<DataRow> selectedItems = _dataSource.getSelectedItems();
				List<Object> selectedIdCollection = collectSelectedIdCollection(selectedItems);
				_dataSource.setFilterColumns(_filterColumns);
				_dataSource.load(false);

				afterDataSourceLoad(selectedIdCollection);
			}

		}

		if (!_refreshInBackground) {
			_control.invokeRefresh();
		}

		// The list exists only after the content view has been opened once.
		if (_contentView.getList() != null) {
			_contentView.getList().reloadFilterData();
		}

	}

	@Deprecated
	public void reloadContentList() {
		_contentView.reloadContentList();
	}

	@Deprecated
	public void removeSelection() {
		_contentView.removeSelection();
	}

	/**
	 * setDataSource reads this flag, so set it first.
	 */
	public void setAddContextText(boolean value) {
		this._contextTextEnabled = value;
	}
	
	public void setAutomaticFocusDisabled(boolean isAutomaticFocusDisabled) {
		_isAutomaticFocusDisabled = isAutomaticFocusDisabled;
	}

	public void setBacklightSelector(boolean value) {
		_backlightSelector = value;
	}

	public void setCanBeRefreshed(boolean canBeRefreshed) {
		_canBeRefreshed = canBeRefreshed;
	}

	public void setChoiceInDialog(boolean value) {
		_choiceInDialog = value;
	}

	/**
	 * Sets the display mapping used for the shown text and list labels.
	 */
	public void setColumnMapping(String value) {
		this._displayValueMapping = value;
	}

	public void setConfirmationDialogMessage(String message) {
		_confirmationDialogMessage = message;
	}

	public void setConfirmationDialogTitle(String title) {
		_confirmationDialogTitle = title;
	}

	public void setContextTextMaxLenght(int length) {
        _contentView.setContextTextMaxLength(length);
	}

	public void setControlIdentifier(String value) {
		_contentView.setControlIdentifier(value);
	}

	@Deprecated
	public void setCustomValue(String value) {
		_contentView.setCustomValue(value);
	}

	public void setDisableHandleItemSelectedColumnMapping(String disableHandleItemSelectedColumnMapping) {
		this._disableHandleItemSelectedColumnMapping = disableHandleItemSelectedColumnMapping;
	}

	public void setEnableClear(boolean value) {

        _contentView.setEnableClear(value);
	}

	public void setExtraItems(String value) {
		this._extraItems = value;
	}

	public void setGrouppingColumnMapping(String grouppingColumnMapping) {
		this._grouppingColumnMapping = grouppingColumnMapping;
	}

	private String _hardLabelText;

	@Deprecated
	public void setHardLabelText(String hardLabelText) {
		_hardLabelText = hardLabelText;
		_control.setText(_hardLabelText);
	}

	/**
	 * The field is null while the extension's setRequired runs and gets the new value only after
	 * that call.
	 */
	public void setHardRequired(Boolean required) {
		_hardRequired = null;
        _controlExtension.setRequired(required);
		_hardRequired = required;
	}

	public void setListStyle(Integer value) {
		this._listStyle = value;
	}

	public void setListType(ComboBoxContentFactory.ListType value) {
		_listType = value;
	}

	private MethodOfSelection _methodOfSelection;

	/**
	 * Maps the int through MethodOfSelection.getType and sets the auto-select flags. Only None
	 * clears them; the other cases only set, so FirstElement followed by FirstIfOnlyOne leaves
	 * both flags true.
	 */
	public void setMethodOfSelection(int value) {
		_methodOfSelection = MethodOfSelection.getType(value);
		switch (_methodOfSelection) {
		case FirstElement:
			_selectFirstItemAlways = true;
			break;
		case FirstIfOnlyOne:
			_selectFirstItemIfOnlyOne = true;
			break;
		case FirstIfOnlyOneAndDisable:
			_selectFirstItemIfOnlyOne = true;
			// The control is disabled only when auto-selection picked the single row, as checked
			// in autoSelect.
			_disableControl = true;
			break;
		case None:
			_selectFirstItemAlways = false;
			_selectFirstItemIfOnlyOne = false;
			break;
		}
	}

	public void setMinItemsCount(int minItemsCount) {
		_minItemsCount = minItemsCount;
	}

	public void setMultiChoiceMode(boolean value) {
		setMultiChoice(value);
	}

	public void setMultiRowListType(ListType value) {
		_multiRowListType = value;
	}

	public void setMultichoiceGroupingMapping(String multichoiceGroupingMapping) {
		this._multichoiceGroupingMapping = multichoiceGroupingMapping;
	}

	public void setOnCancelClikListener(View.OnClickListener onCancelClikListener) {
        _contentView.setOnCancelClickListener(onCancelClikListener);
	}

	public void setOnFillComboBoxListItem(OnFillComboBoxListItem onGetItemDrawable) {
		this._onFillComboBoxListItem = onGetItemDrawable;
	}

	public void setReadOnly(boolean value) {
		_readOnly = value;
	}

	/**
	 * Ignored when the method of selection is None, FirstIfOnlyOne or FirstIfOnlyOneAndDisable; it
	 * takes effect only when no method has been set or the method is FirstElement.
	 */
	public void setSelectFirstItemIfOnlyOne(boolean value) {

		if (_methodOfSelection == null ||
			!(_methodOfSelection.equals(MethodOfSelection.None)
			|| _methodOfSelection.equals(MethodOfSelection.FirstIfOnlyOne)
				|| _methodOfSelection.equals(MethodOfSelection.FirstIfOnlyOneAndDisable))) {
			_selectFirstItemIfOnlyOne = value;
		}
	}

	public void setSelectRowAfterRefresh(boolean selectRowAfterRefresh) {
		this._selectRowAfterRefresh = selectRowAfterRefresh;
	}

	public void setSelectedFirstAlways(boolean value) {

		// Ignored when the method of selection is None or FirstElement.
		if (_methodOfSelection == null ||
			!(_methodOfSelection.equals(MethodOfSelection.None)
			|| _methodOfSelection.equals(MethodOfSelection.FirstElement))) {
			_selectFirstItemAlways = value;
		}

	}

	public void setSelectedValue(Integer value) throws Exception {
		// Buffered ids stay in _initialSelectedValue and are offered again on every later refresh
		// whose id list would otherwise be empty; clearSelection empties it.
		if (isDataSourceLoaded()) {
			_initialSelectedValue.add(value);
		} else {
			_dataSource.setSelectedIdItem(value, _valueMapping);
			updateSelectedValues();
		}
	}

	public void setShowConfirmationDialog(boolean value) {
		_showConfirmationDialog = value;
	}

	public void setShowDialogBottomButtons(boolean value) {
		_showDialogBottomButtons = value;
	}

	public void showActionButton(boolean value) {
		_showActionButton = value;
	}

	public void updateAvailableFilters() {
		_contentView.updateAvailableFilters();
	}

	public void updateSelectedValues() throws Exception {
		updateSelectedValues(true);
	}

	/**
	 * Returns null when nothing is selected; otherwise the control validates the selected value
	 * under the property name "SelectedValue".
	 */
	protected PropertyValidation getControlPropertyValidation() throws Exception {
		PropertyValidation result = null;

		Object selectedObjectValue = _control.getSelectedValue();

		if (selectedObjectValue != null) {
			result = _control.invokeControlValidation("SelectedValue", selectedObjectValue);
		}

		return result;
	}

	void addActionBarItem(MenuItem item) {
		// Marked for the action bar before being stored; the list is handed to the content view
		// when it is first built.
		item.setShowInAcionBar(true);
		_menuItems.add(item);
	}

	void addBusinessFilter(FilterDisplayItem filterItem) {
		_businessFilterControls.add(filterItem);
	}

	void clearBindingCollection() {
		// Each binding is cleared before the collection is emptied.
		for (Binding binding : _bindingCollection) {
			binding.clearBinding();
		}

		_bindingCollection.clear();
	}
	Integer getActionButtonBinaryDataId() {
		return _actionButtonBinaryDataId;
	}
	public void setActionButtonBinaryDataId(Integer actionButtonBinaryDataId) {
		_actionButtonBinaryDataId = actionButtonBinaryDataId;
	}

	IBinaryService getBinaryService() {
		return _binaryService;
	}

	public void setBinaryService(IBinaryService binaryService) {
		_binaryService = binaryService;
	}

	IBinaryService getBusinessBinaryService() {
		return _businessBinaryService;
	}

	public void setBusinessBinaryService(IBinaryService businessBinaryService) {
		_businessBinaryService = businessBinaryService;
	}

	private String _columnLayoutColumnMapping;

	String getColumnLayoutColumnMapping() {
		return _columnLayoutColumnMapping;
	}

	public void setColumnLayoutColumnMapping(String columnLayoutColumnMapping) {
		_columnLayoutColumnMapping = columnLayoutColumnMapping;
	}

	String getContextText() {
		return _contextText;
	}

	/**
	 * A non-null text selects the context-text row by its id; the data source must already be set.
	 */
	public void setContextText(String value) {
		_contextText = value;
		if(_contextText != null) {
			_dataSource.setSelectedIdItem(CONTEXT_TEXT_ID, _valueMapping);
			
		}

	}

	private String _rightSideRowDrawableMapping;
	
	String getRightSideRowDrawableMapping() {
		return _rightSideRowDrawableMapping;
	}


	public void setRightSideRowDrawableMapping(String rightSideRowDrawableMapping) {
		_rightSideRowDrawableMapping = rightSideRowDrawableMapping;
	}
	
	String getRowStyleMapping() {
		return _rowStyleMapping;
	}

	
	public void setRowStyleMapping(String rowStyleMapping) {
		this._rowStyleMapping = rowStyleMapping;
	}


	private String _rowStyleMapping;

	/**
	 * The source selection is cleared first so that updateSelectedValues pushes the empty
	 * selection to the control before the view closes.
	 */
	void handleClearClicked() throws Exception {
		_dataSource.clearSelectedItems();
		_contentView.clear();

		updateSelectedValues();
		_contentView.close();
	}

	/**
	 * With _selectRowAfterRefresh off and select-if-only-one on, auto-selection is done here
	 * rather than after the load. If exactly one row ends up selected, the list is not shown.
	 * Example: a source with one row and nothing selected selects that row, and the control is
	 * updated when _canBeRefreshed is true. Otherwise the view is built on first use, loaded with
	 * the current errors, cleared of quick search and shown.
	 */
	void handleOpenCombo() throws Exception {

		boolean comboBoxSelectionSkipped = false;
		if (!_selectRowAfterRefresh && _selectFirstItemIfOnlyOne) {

			int selectedItemsCount = _dataSource.getSelectedItems().size();

			if (selectedItemsCount == 0) {
				autoSelect(_valueMapping, true);
			}

			// This is also true when one row was already selected before the tap.
			comboBoxSelectionSkipped = _dataSource.getSelectedItems().size() == 1;

			if (comboBoxSelectionSkipped && _canBeRefreshed) {

				updateSelectedValues();
			}
		}

		if (!comboBoxSelectionSkipped) {
			View parentControl = (View) _control.getParent();
			
			// Focus goes to the parent when it can take it, otherwise to the control.
			if(parentControl != null && parentControl.isFocusable()) {
				parentControl.requestFocus();
			}
			else {
				_control.requestFocus();
			}

			boolean contentViewInitialize = _contentView.isInitialized();
			if (!contentViewInitialize) {
				initializeContentView();
			}

			List<String> errorTextList = _controlExtension.getErrorTextList();
        	_contentView.setErrorTextList(errorTextList);

			_contentView.getList().refreshColumns();
			_contentView.getList().clearQuickSearch();
			
			// The snapshot must come before show so that cancel and back restore the selection as
			// it was at opening.
			storeSelectedItemsList();
			_contentView.show();
			updateConfirmationButton();

			if (_contextTextEnabled) {
				updateContextTextEnable();
			}

			updateClearButton();

			if(_list != null && _list instanceof ListViewWithQuickSearch) {
				// isAutomaticFocusEnabled returns _isAutomaticFocusDisabled, so this runs only
				// when that field is false; its default is true.
				if(!isAutomaticFocusEnabled())
				{
					ListViewWithQuickSearch listView = (ListViewWithQuickSearch)_list;
					listView.setQuickSearchViewVisibilityWithFocus();
				}
			}
		}

	}

	Boolean isHardRequired() {
		return _hardRequired;
	}

	private boolean _showAlwaysLabelTextInComboBox;

	boolean isShowAlwaysLabelTextInComboBox() {
		return _showAlwaysLabelTextInComboBox;
	}

	public void setShowAlwaysLabelTextInComboBox(boolean value) {
		_showAlwaysLabelTextInComboBox = value;
	}

	boolean isSupportValidation() {
		// True when validation was switched on, or when any binding has a validated object.
		boolean isAnyBindingEnabledValidation = false;
		for (Binding binding : _bindingCollection) {
			IValidationSupport object = binding.getValidatedObject();
			if (object != null) {
				isAnyBindingEnabledValidation = true;
				break;
			}

		}

		return _supportValidation || isAnyBindingEnabledValidation;
	}

	public void setSupportValidation(boolean supportValidation) {
		_supportValidation = supportValidation;
	}

	/**
	 * Id of the free-text row added by setDataSource; every check for that row compares the
	 * selected value with this id.
	 */
	private static final Integer CONTEXT_TEXT_ID = -1;
	/**
	 * Translated once when the class loads, with the second argument as the fallback text.
	 */
	private static final String CONTROL_VALIDATION_NAME = Dictionary.getInstance().translate(
			"e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);
	private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate(
			"6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
	private static final String OTHER_TEXT = Dictionary.getInstance().translate("69cdc3e4-7ff4-4ae0-a62c-b352e9214472",
			"Inne", ContextType.UserMessage);

	private boolean _backlightSelector;

	private boolean _canBeRefreshed = true;

	private boolean _choiceInDialog = true;

	/**
	 * Default true; passed to the list factory and read through isAutomaticFocusEnabled.
	 */
	private boolean _isAutomaticFocusDisabled = true;
	
	private String _confirmationDialogMessage;

	private String _confirmationDialogTitle;

	private boolean _contextTextEnabled;

	private String _contextText;

	private boolean _disableControl;

	private boolean _enableConfirmation;

    private boolean _supportValidation;

	private boolean _hideSortAndFilterOptions;

    private OnFillComboBoxListItem _onFillComboBoxListItem;

	private boolean _selectFirstItemAlways;

	private boolean _selectFirstItemIfOnlyOne;

	private boolean _showActionButton;

	private boolean _showConfirmationDialog;

	/**
	 * Ids set while the source had no rows; collectSelectedIdCollection adds them when no other
	 * ids are found.
	 */
	private ArrayList<Object> _initialSelectedValue = new ArrayList<Object>();

    private String _grouppingColumnMapping;

	private String _multichoiceGroupingMapping;

	private Integer _listStyle = 0;

	private ListType _multiRowListType = ListType.Normal;

	private ComboBoxContentFactory.ListType _listType = ComboBoxContentFactory.ListType.List;

	/**
	 * Handles the list's confirm action: it returns false while the question dialog is shown, or
	 * true after applying the selection directly.
	 */
	private final OnClickListener _actionClicked = new OnClickListener() {

		@Override
		public boolean onClick(View view) {

			boolean result = true;
			// The dialog needs both confirmation mode and the show-dialog flag; with confirmation
			// alone the selection is applied at once.
			boolean isConfirmationNeeded = _enableConfirmation && _showConfirmationDialog;
			try {
				if (isConfirmationNeeded) {
					result = false;
					if (_confirmationDialog == null) {
						_confirmationDialog = new QuestionDialog();
					}
					_confirmationDialog.showDialog(_control.getContext(), _confirmationDialogTitle,
							_confirmationDialogMessage, _confirmationDialogYesClick,
							null);

				} else {
					handleSelected();
				}

			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}

			return result;
		}

	};

	private boolean _showDialogBottomButtons = true;
	private final View.OnClickListener _clearClicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			try {
				handleClearClicked();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}

	};
	
	
	/**
	 * Applies the selection and then closes the content view.
	 */
	private OnClickListener _confirmationDialogYesClick = new OnClickListener() {

		@Override
		public boolean onClick(View view) throws Exception {
			handleSelected();
			_contentView.close();

			return true;
		}
	};

	/**
	 * Cancel and back both restore the snapshot taken at open and notify the control.
	 */
	private final View.OnClickListener _cancelClicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			try {
				handleCancelSelection();

			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	};

	private final OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed() {

		@Override
		public boolean pressed() throws Exception {
			try {
				handleCancelSelection();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}

			// Returns false in every case, including after an exception from
			// handleCancelSelection.
			return false;
		}
	};

	private final OnTextChanged _contextTextChanged = new OnTextChanged() {

		@Override
		public void changed(String newValue) throws Exception {
			handleContextTextChanged();
		}
	};

	private final OnListItemSelected _onItemSelected = new OnListItemSelected() {

		@Override
		public void itemSelected() {

			try {
				handleItemSelected();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	};

	private final View.OnClickListener _comboClick = new View.OnClickListener() {

		@Override
		public void onClick(View control) {

			try {
				handleOpenCombo();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}

		}

	};

	/**
	 * Post-load sequence shared by both refresh modes. In background mode it first signals the
	 * content change, then updates the multi-row row count and notifies the control. It reselects
	 * the captured ids and auto-selects only when none matched. The control is updated only when
	 * _canBeRefreshed is true. Clearing _isRefreshing last keeps validation off for all of these
	 * steps.
	 */
	private void afterDataSourceLoad(List<Object> selectedIdCollection) throws Exception {

		if (_refreshInBackground) {
			_dataSource.contentChanged();
		}

		refreshListRowsCount();

		afterDataSourceLoaded();

		_dataSource.setSelectedIdItems(selectedIdCollection, _valueMapping);

		if (_enableConfirmation) {
			updateConfirmationButton();
		}

		int count = _dataSource.getSelectedItems().size();
		if (count == 0) {
			// A hidden control gets the null row selected instead of being auto-selected.
			autoSelect(_valueMapping, _control.isVisible());
		}

		if (_canBeRefreshed) {
			updateSelectedValues(_selectRowAfterRefresh);
		}

		_isRefreshing = false;
	}

	private void afterDataSourceLoaded() throws Exception {
		_control.invokeAfterDataSourceLoaded();
	}

	private void appendInitialSelectedValue(List<Object> idList) {
		// Adds the buffered ids only when the list is empty, so real or bound ids always win.
		int selectedItemsCount = idList.size();

		if (selectedItemsCount == 0 && !_initialSelectedValue.isEmpty()) {
			idList.addAll(_initialSelectedValue);

		}
	}

	/**
	 * Applies column visibility only to a MultiRowList and only when the control supplies a
	 * non-empty map; each map value's elements [0] and [1] are passed as the two visibility
	 * arguments for that column mapping.
	 */
	private void applyMultiRowListColumnVisibility(IListViewControl list) throws Exception {
		HashMap<String, Boolean[]> columnVisibilityMap = _control.getMultirowListContentVisibilityInfo();
		if (list != null && list instanceof MultiRowList && !columnVisibilityMap.isEmpty()) {

			Set<Map.Entry<String, Boolean[]>> colsVisibility = columnVisibilityMap.entrySet();
			for (Map.Entry<String, Boolean[]> visibity : colsVisibility) {
				String colMapping = visibity.getKey();
				Boolean[] isVisible = visibity.getValue();
				((MultiRowList) list).setColumnVisibility(colMapping, isVisible[0], isVisible[1]);
			}
			list.updateAvailableFilters();
			list.refreshColumns();
		}
	}

	/**
	 * Selects the first row when select-if-only-one is set and there is exactly one real row, or
	 * when select-always is set and there is at least one; otherwise it selects the null row.
	 * Example: select-if-only-one with 1 row selects it; select-always with 3 rows selects the
	 * first; with 0 rows the null row is selected. The control is disabled only on the if-only-one
	 * path with _disableControl set.
	 */
	private void autoSelect(String mapping, boolean isControlVisible) {

		int count = _dataSource.getRealCount();

		boolean autoSelection;
		if (_selectFirstItemIfOnlyOne == true && count == 1) {
			autoSelection = true;
		} else {
			autoSelection = false;
		}

		boolean alwaysSelect;
		if (_selectFirstItemAlways == true && count > 0) {
			alwaysSelect = true;
		} else {
			alwaysSelect = false;
		}

		if (isControlVisible && (autoSelection || alwaysSelect)) {
			_dataSource.selectFirstRow();

			if (_contextTextEnabled) {
				updateContextTextEnable();
			}

			boolean isDisableControl = _disableControl;
			if (autoSelection && isDisableControl && _control != null) {
				_control.setHardEnabled(false);
			}

		} else {
			_dataSource.selectNullRow(mapping);
		}

	}

	/**
	 * Reads only the SelectedValue binding, cast to Integer, and the SelectedObjectList binding,
	 * cast to ArrayList; null values add nothing and bindings to other properties are skipped.
	 */
	private void collectSelectedIdFromBinding(List<Object> idList) throws Exception {
		for (Binding binding : _bindingCollection) {
			String targetPropertyName = binding.getTargetPropertyName();

			if (targetPropertyName.equals("SelectedValue")) {
				Integer id = (Integer) binding.getSourceBindedValue();
				if (id != null) {
					idList.add(id);
				}

			} else if (targetPropertyName.equals("SelectedObjectList")) {
				ArrayList<Object> objectValues = (ArrayList<Object>) binding.getSourceBindedValue();
				if (objectValues != null) {
					for (Object objectValue : objectValues) {
						idList.add(objectValue);
					}
				}

			}
		}
	}

	/**
	 * In multi choice the text is the non-empty display values joined by commas, prefixed with
	 * "(n) " when more than one row is selected. Example: "Red" and "Blue" give "(2) Red,Blue",
	 * and "Red" alone gives "Red". In single choice it is the first row's display value.
	 */
	private String createSelectedItemsText(List<DataRow> selectedRows) {
		StringBuilder sb = new StringBuilder();
		if (_isMultiChoice) {
			int count = selectedRows.size();
			if (count > 1) {
				sb.append("(");
				sb.append(count);
				sb.append(") ");
			}
			boolean addSeparator = false;
			int columnPosition = -1;
			for (DataRow row : selectedRows) {
				if (columnPosition == -1) {
					// The column index is looked up once from the first row and reused for the
					// rest.
					columnPosition = row.getColumnId(_displayValueMapping);
				}
				String value = row.getValueAsString(columnPosition);
				if (value != null && !value.isEmpty()) {
					if (addSeparator) {
						sb.append(',');
					}
					sb.append(value);
					addSeparator = true;
				}
			}
		} else {
			DataRow dataRow = selectedRows.get(0);
			sb.append(dataRow.getValueAsString(_displayValueMapping));
		}
		return sb.toString();
	}

	/**
	 * Always returns an entry named CONTROL_VALIDATION_NAME; its ValidationInfo carries the
	 * required-field error only when nothing is selected, and otherwise stays as constructed.
	 */
	private PropertyValidation getControlValidationInfo() {

		PropertyValidation result = new PropertyValidation();
		result.setPropertyName(CONTROL_VALIDATION_NAME);
		ValidationInfo validationInfo = new ValidationInfo();
		int selectedItemCount = _dataSource.getSelectedItemCount();

		if (selectedItemCount == 0) {
			validationInfo.setValidationType(ValidationType.Error);
			validationInfo.setMessage(ControlRequirementErrorMessage);
		}

		result.addValidationInfo(validationInfo);

		return result;
	}

	private void handleApplyFilter() throws Exception {
		_control.invokeApplyFilter();
	}

	private void handleCancelSelection() {
		// Restores the selection saved by storeSelectedItemsList when the content view opened.
		if (_dataSource != null) {
			_dataSource.clearSelectedItems();
			_dataSource.addAllSelectedItem(_selectedItems);
		}

		_control.invokeCancelClick();
	}

	private void handleContextTextChanged() {
		// Copies the text from the content view so updateConfirmationButton can judge it.
		_contextText = _contentView.getContextText();
		updateConfirmationButton();
	}

	/**
	 * For single choice with a gating column, a selected row whose column value is not 0 is
	 * ignored: nothing closes and validation is not recomputed. Example: value 1 does nothing, and
	 * value 0 goes on. Without confirmation the view closes and the control updates; with
	 * confirmation only the buttons change, and the commit waits for the action click.
	 */
	private void handleItemSelected() throws Exception {

		Boolean isAvalableForApply = null;

		boolean isSigleChoice = !isMultiChoice();

		if (isSigleChoice && _disableHandleItemSelectedColumnMapping != null) {
			List<DataRow> selectedItems = _dataSource.getSelectedItems();
			if (!selectedItems.isEmpty()) {
				DataRow dataRow = selectedItems.get(0);
				int isAvalableForApplyValue = dataRow.getValueAsInt(_disableHandleItemSelectedColumnMapping);
				isAvalableForApply = isAvalableForApplyValue == 0;
			}
		}

		if (isAvalableForApply == null || isAvalableForApply.booleanValue()) {
			if (!_enableConfirmation) {
				_contentView.close();

				updateSelectedValues();
			} else {
				updateConfirmationButton();

				if (_contextTextEnabled) {
					updateContextTextEnable();
				}
			}
			getValidationInfo();
		}
	}

	private void handleSelected() throws Exception {
		updateSelectedValues();
	}

	/**
	 * Wires the control tap and the content-view buttons once; the context must be an IActivity.
	 */
	private void initialize(Context context) {

		_control.setClickable(true);
		_control.setOnClickListener(_comboClick);

		_contentView.setOnActionClickListener(_actionClicked);
		_contentView.setOnCancelClickListener(_cancelClicked);
		_contentView.setOnClearClickListener(_clearClicked);

		IActivity activity = (IActivity) context;
		activity.setOnBackButtonPressed(_backButtonPressed);
	}

	/**
	 * Builds the list from a snapshot of the current settings, so later changes to these fields do
	 * not reach an existing list.
	 */
	private void initializeContentView() throws Exception {

		Context context = _control.getContext();
		ContentListParameter contentListParamter = new ContentListParameter(context,
				 _backlightSelector, 
				 _contextTextEnabled, 
				 _enableConfirmation,
				 _isMultiChoice, 
				 _readOnly,
				 _listType, 
				 _displayValueMapping, 
				 _valueMapping, _columnsData, 
				 _dataSource,
				 _onItemSelected,
				 _contextTextChanged,
				 _binaryService, 
				 _businessBinaryService, 
				 _businessFilterControls, 
				 _applyFilter,
				 _listStyle, true, false, 
				 _showActionButton, 
				 _actionButtonBinaryDataId,
				 _actionButtonItemClicked, 
				 _multiRowListType, 
				 _grouppingColumnMapping, 
				 _onFillComboBoxListItem, _hideSortAndFilterOptions,
				 _rightSideRowDrawableMapping,
				 _rowStyleMapping,
				 _columnLayoutColumnMapping, 
				 _groupingLevelMapping, 
				 _multichoiceGroupingMapping,
				 _isAutomaticFocusDisabled,
				 _minItemsCount);

		_list = _factory.createList(contentListParamter);

		applyMultiRowListColumnVisibility(_list);

		String labelText = _controlExtension.getLabelText();

		// Once the list shows a filter bottom bar, dialog choice stays off for good, because the
		// field itself is overwritten.
		_choiceInDialog = _choiceInDialog && !_list.isFilterBottomBarVisible();
		_contentView.initialize(
              _control.getContext(),
				_list,
				_choiceInDialog,
				_enableConfirmation,
				labelText,
				_listType,
				_contextTextEnabled,
				_showDialogBottomButtons,
				_menuItems);
		// The context-text input starts enabled only when the data source count is exactly 1.
		_contentView.enableContextText(_dataSource.getCount() == 1);

		_list.setTitle(labelText);
	}
	
	private boolean isAutomaticFocusEnabled()
	{
		return _isAutomaticFocusDisabled;
	}

	/**
	 * True only with context text enabled, a source present and a first selected value equal to
	 * CONTEXT_TEXT_ID.
	 */
	private boolean isContextTextRowSelected() {

		boolean result = false;

		if (_contextTextEnabled && _dataSource != null) {

			int selectedItemCount = _dataSource.getSelectedItemCount();

			if (selectedItemCount > 0) {
				Integer selectedValueId = (Integer) getSelectedObject();

				result = CONTEXT_TEXT_ID.equals(selectedValueId);
			}
		}

		return result;
	}

	/**
	 * True when there is no source, no item set, or zero rows; callers then buffer values instead
	 * of applying them.
	 */
	private boolean isDataSourceLoaded() {
		return _dataSource == null || _dataSource.getItems() == null || _dataSource.getItems().totalRowCount() == 0;
	}

	/**
	 * Compares by property name only.
	 */
	private boolean isPropertyAlreadyExists(PropertyValidation propertyValidation, List<PropertyValidation> result) {
		boolean isPropetyAlreadyExists = false;
		if (!result.isEmpty()) {

			for (PropertyValidation property : result) {
				if (property.getPropertyName().equals(propertyValidation.getPropertyName())) {
					isPropetyAlreadyExists = true;
				}
			}
		}

		return isPropetyAlreadyExists;
	}

	private void refreshListRowsCount() throws Exception {
		if (_contentView != null) {
			// Only the MultiRowList type needs its row count refreshed after a load.
			ComboBoxContentFactory.ListType type = _contentView.getListType();

			if (type != null) {
				switch (type) {
					case MultiRowList:
						((MultiRowList) _contentView.getList()).refreshRowsCount();
						break;
				}
			}

		}
	}

	private void selectedChangedCollection() throws Exception {
		_control.invokeSelectedChangedCollection();
	}

	private void setEnableConfirmationMode(boolean value) {
		// The confirm button state is recomputed as soon as the mode changes.
		_enableConfirmation = value;
		updateConfirmationButton();
	}

	private void storeSelectedItemsList() {
		_selectedItems.clear();
		_selectedItems.addAll(_dataSource.getSelectedItems());
	}

	private void updateClearButton() {
		if (_dataSource != null) {
			int count = _dataSource.getSelectedItemCount();
			// The clear button is enabled only when something is selected.
			boolean clearButtonEnabled = count > 0;
			_contentView.enableClearButton(clearButtonEnabled);
		}
	}

	private void updateComboBox(boolean invokeSelectedChnaged) throws Exception {

		// A hard label replaces the selected-items text on the control.
		if (_hardLabelText == null) {
			_control.updateSelectedItems();
		} else {
			_control.setText(_hardLabelText);
		}

		if (invokeSelectedChnaged) {
			selectedChangedCollection();
		}

		// The internal notification is sent every time, while the public selected-changed one
		// depends on the flag.
		_control.invokeInternalSelectedChangedCollection();
	}

	/**
	 * Enables the confirm action only when something is selected. If that is the context-text row,
	 * the typed text must also be non-empty; otherwise the selected value must not be null.
	 * Example: the context row with empty text disables it, and typing "abc" enables it.
	 */
	private void updateConfirmationButton() {
		if (_enableConfirmation) {
			boolean enableConfirmationAction = false;
			if (_dataSource != null) {
				int selectedItemCount = _dataSource.getSelectedItemCount();
				if (selectedItemCount > 0) {
					if (_contextTextEnabled) {
						Integer selectedId = (Integer) getSelectedObject();
						if (CONTEXT_TEXT_ID.equals(selectedId)) {
							enableConfirmationAction = _contextText != null && _contextText.length() > 0;
						} else {
							enableConfirmationAction = selectedId != null;
						}
					} else {
						enableConfirmationAction = true;
					}
				}
			}
			_contentView.enableAcion(enableConfirmationAction);
		}
	}

	private void updateContextTextEnable() {

		// Does nothing when confirmation mode is off.
		if (_enableConfirmation) {
			boolean enableContext = isContextTextRowSelected();
			_contentView.enableContextText(enableContext);
		}
	}

	/**
	 * Updates only the four listed control classes; any other IComboBox implementation gets no
	 * update from here.
	 */
	private void updateSelectedValues(boolean invokeSelectedChnaged) throws Exception {

		if (_control instanceof ComboBox) {

			updateComboBox(invokeSelectedChnaged);

		} else if (_control instanceof FilterItemComboBox) {
			updateComboBox(invokeSelectedChnaged);

		} else if (_control instanceof SequenceWithChoiceComboBox) {

			updateComboBox(invokeSelectedChnaged);

		} else if (_control instanceof ComboEditBox) {

			updateComboBox(invokeSelectedChnaged);
		}
	}
}
