/*
 * Builds the list control shown inside a combo box dropdown and routes its item clicks back to one
 * selection callback. createList validates the parameter, stores its selection callback and picks
 * a builder by list type. One builder makes a quick-search or custom-value list backed by a
 * ComboBoxAdapter; the other makes a MultiRowList that is given columns and the data source
 * directly. Both builders attach listeners held by this factory, so every list it creates reports
 * clicks through handleItemClicked to the callback from the most recent createList call. Both
 * paths take the background color from the theme's list control style at level 1.
 */
package zallatia.controls.combobox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.IListViewControl;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.list.ListViewWithQuickSearch;
import zallatia.controls.multirowlist.MultiRowList;

public class ComboBoxContentFactory {

	/**
	 * One divider drawable is shared by every plain list this factory builds, and its height also
	 * sets each list's divider height.
	 */
	private final DividerDrawable DividerDrawable = new DividerDrawable();
	/**
	 * Click listener given to each ComboBoxAdapter; it ignores position and id and only signals
	 * that a selection happened.
	 */
	private final AdapterView.OnItemClickListener _itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			handleItemClicked();
		}

	};
	/**
	 * MultiRowList counterpart of the adapter listener; it also ignores the position.
	 */
	private final OnItemClicked _itemClicked = new OnItemClicked() {

		@Override
		public void itemClicked(int position) throws Exception {
			handleItemClicked();

		}
	};

	/**
	 * Overwritten on each createList call, so lists built earlier by the same factory notify the
	 * newest callback.
	 */
	private OnListItemSelected _onItemSelected;

	/**
	 * validate runs first so the builders can read the parameter fields. Any list type other than
	 * the two handled ends in a LibraryException carrying a translated user message and a
	 * technical message naming the type.
	 */
	IListViewControl createList(ContentListParameter parameter) throws Exception {
		parameter.validate();

		_onItemSelected = parameter._itemSelected;

		IListViewControl result;

		switch (parameter._listType) {
			case List:
				result = createContentList(parameter);
				break;
			case MultiRowList:
				result = createContentMultiRowList(parameter);
				break;
			default:
				String description = Dictionary.getInstance().translate("5442ac13-7f48-48c7-bf34-1c040a6dc955", "Błąd w konfiguracji kontrolki.", ContextType.UserMessage);
				throw new LibraryException(description, "Niepoprawny typ listy comboboxa: " + parameter._listType.toString());
		}

		return result;
	}


	private IListViewControl createContentList(ContentListParameter parameter) throws Exception {
		IListViewControl result;

		// With context text enabled, the list accepts a custom typed value and forwards text
		// changes; otherwise a quick-search list is used.
		if (parameter._isContextTextEnabled) {
			ListWithCustomValue list = new ListWithCustomValue(parameter._context);
			list.setContextTextChanged(parameter._contextTextChanged);
			result = list;
		} else {
			result = new ListViewWithQuickSearch(parameter._context);
		}

		result.setAutomaticFocusDisabled(parameter._isAutomaticFocusDisabled);
		result.setUpdateWindowTitle(parameter._updateActionBar);
		result.setInDialog(parameter._inDialog);

		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
		Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);

		result.setCacheColorHint(backgroundColor);
		result.setBackgroundColor(backgroundColor);
		// Zero height with weight 1 lets the list fill the space left in a vertical LinearLayout.
		result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
		result.setClickable(!parameter._isReadOnly);
		result.setDivider(DividerDrawable);
		result.setDividerHeight(DividerDrawable.getHeight());
		result.setMinItemCount(parameter._minItemCount);
		ComboBoxAdapter adapter = new ComboBoxAdapter(parameter._context,
				parameter._dataSource,
				parameter._displayValueMapping,
				parameter._valueMapping,
				null,
				parameter._binaryService,
				parameter._onFillComboBoxListItem,
				parameter._multichoiceGroupingMapping);
		// Custom-value lists always get confirmation mode, even when confirmation itself was not
		// requested.
		adapter.setEnableConfirmationMode(parameter._isEnableConfirmation || parameter._isContextTextEnabled);
		adapter.setOnItemClickListener(_itemClick);
		adapter.setMultichoiceMode(parameter._isMultiChoice);
		result.setAdapter(adapter);

		return result;
	}

	private IListViewControl createContentMultiRowList(ContentListParameter parameter) throws Exception {
		MultiRowList result = new MultiRowList(parameter._context, parameter._binaryService, parameter._businessBinaryService, zallatia.controls.list.ListType.Normal);
		result.setUpdateWindowTitle(parameter._updateActionBar);
		result.setInDialog(parameter._inDialog);
		result.setBusinessFilterControls(parameter._businessFilterControls);

		ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
		Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);

		result.setBackgroundColor(backgroundColor);
		result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		result.setMultiChoiceCheckBoxEnabled(parameter._isMultiChoice);

		result.addColumnCollection(parameter._columnsData);

		result.setOnItemClicked(_itemClicked);
		result.setBacklightSelector(parameter._isBacklightSelector);
		result.setClickable(!parameter._isReadOnly);

		result.setOnApplyFilter(parameter._applyFilter);
		result.setListStyle(parameter._listStyle);

		result.hideSortFilterMenu(parameter._hideFilterOptions);
		result.showHeader(false);
		result.setRowStyleMapping(parameter._rowStyleMapping);
		// The action button is configured only when requested; without an explicit binary data id,
		// a fixed default id is used.
		if (parameter._showActionButton) {
			result.setActionButtonEnabled(true);
			result.setShowActionButtonSeparator(true);
			if (parameter._actionButtonBinaryDataId != null) {
				result.setActionButtonBinaryDataId(parameter._actionButtonBinaryDataId);
			} else {
				result.setActionButtonBinaryDataId(1655);
			}
			result.setOnItemActionButtonClicked(parameter._actionButtonItemClicked);
		}
		result.setRightSideRowDrawableMapping(parameter._rightSideRowDrawableMapping);
		result.setColumnLayoutColumnMapping(parameter._columnLayoutColumnMapping);
		result.setGroupingLevelMapping(parameter._groupingLevelMapping);

		// The data source and the refresh come last, after the columns and every mapping are
		// configured.
		result.setDataSource(parameter._dataSource);
		result.refreshAdapter();

		return result;
	}

	/**
	 * A list created without a selection callback simply ignores clicks.
	 */
	private void handleItemClicked() {
		if (_onItemSelected != null) {
			_onItemSelected.itemSelected();
		}
	}

	/**
	 * Selects which builder createList uses.
	 */
	public enum ListType {
		List,
		MultiRowList
	}
}
