/*
 * Builds the content panel of the column configuration dialog by adding a choice list, titled by a
 * header, to the inherited ContentView; the list's single row toggles locking of the first column.
 * The _lockFirstColumn flag and that row's selected state are kept in step from both sides:
 * setLockFirstColumn pushes the flag into the row and refreshes the adapter, and a click on the
 * row flips the row, its check box and the flag through handleMultiChoice. The list, its data
 * source and its adapter are created once, from the constructor.
 */
package zallatia.controls.table.configuration;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.CheckBox;
import zallatia.controls.Header;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.ordercontrol.ContentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColumnConfigurationContentView extends ContentView {
	
	private final static String DescriptionTextTranslate = Dictionary.getInstance().translate("e247c8fb-a071-47c3-8a1b-a23106aac032", "Przesuń kolumny, aby ustawić ich kolejność.", ContextType.UserMessage);	
	private final static String LockFirstColumnOptionName = Dictionary.getInstance().translate("0d7abf9b-e5ab-4f78-8ef4-10cbb5d1a094", "Zablokuj pierwszą kolumnę", ContextType.UserMessage);
	/**
	 * Row id of the only option. handleMultiChoice switches on it, so it must stay a compile-time
	 * constant.
	 */
	private final static int LockFirstColumnOptionId = 1;
	
	private List<ChoiceListRow> _optionDataSource;
	private ChoiceListCollectionAdapter _otherOptionListAdapter;
	/**
	 * Defaults to true, so the option row starts selected unless setLockFirstColumn is called
	 * later.
	 */
	private boolean _lockFirstColumn = true;
	
	// --------------------------------------------------------------------------
	public ColumnConfigurationContentView(Context context) {
		// Field initializers, including _lockFirstColumn and _multiChoiceListener, run after this
		// super call and before initialize, so both are set when the data source and adapter are
		// built.
		super(context, false);
		initialize(context);
	}
	
	public boolean isLockFirstColumn() {
		return _lockFirstColumn;
	}
	public void setLockFirstColumn(boolean value) {
		_lockFirstColumn = value;
		// While no data source exists only the flag is stored; createOptionDataSource copies it
		// into the row when the list is built.
		if (_optionDataSource != null) {
			ChoiceListRow lockFirstColumnOptionRow = getItemById(LockFirstColumnOptionId);
			if (lockFirstColumnOptionRow != null) {
				lockFirstColumnOptionRow.setSelected(value);
				// The adapter is notified because the row changed outside a click, and the list
				// has to redraw its check mark.
				if (_otherOptionListAdapter != null)
					_otherOptionListAdapter.notifyDataSetChanged();
			}
		}
	}
	
	// --------------------------------------------------------------------------
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck value) {
		// dla tego controla, ta funkcja jest nieistotna
	}

	// --------------------------------------------------------------------------
	protected Header createListHeader(Context context) {
		Header otherOptionHeader = new Header(context);
		otherOptionHeader.setTextValue("Inne");
		otherOptionHeader.setHeaderBackground(BackgroundStyle.HeaderBright);
		return otherOptionHeader;
	}

	// --------------------------------------------------------------------------
	protected void handleMultiChoice(int id, View v) {
		// An unknown id gives a null row and nothing changes. The cast still requires the clicked
		// view to be a CheckBox.
		ChoiceListRow row = getItemById(id);
		CheckBox checkBox = (CheckBox)v;
		
		if (row != null) {
			// The new value comes from the row, not the check box, so the row is the source of
			// truth: a selected row becomes false, and the row and the check box are both set to
			// false.
			boolean value = !row.isSelected();
			
			row.setSelected(value);
			checkBox.setChecked(value);
			
			// obsługa poszczególnych wartości
			switch (id) {
				case LockFirstColumnOptionId:
					_lockFirstColumn = value;
					break;
			}
		}
	}
	
	private List<ChoiceListRow> createOptionDataSource() {
		List<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();
		
		ChoiceListRow lockFirstColumnOption = new ChoiceListRow(LockFirstColumnOptionId, LockFirstColumnOptionName);		
		lockFirstColumnOption.setSelected(_lockFirstColumn);			
		dataSource.add(lockFirstColumnOption);
		
		return dataSource;
	}
	
	private ChoiceListRow getItemById(int id) {
		ChoiceListRow result = null;
		// Linear scan that stops at the first row with a matching id. It needs the data source
		// built in initialize.
		Iterator<ChoiceListRow> i = _optionDataSource.iterator();
		
		while (i.hasNext() && result == null) {
			ChoiceListRow currentRow = i.next();
			Integer currentId = currentRow.getId();
			
			// Unboxing assumes every row has a non-null id.
			if (id == currentId.intValue()) 
				result = currentRow;
		}
		
		return result;
	}
	
	private void initialize(Context context) {
		this.setHeaderText(DescriptionTextTranslate);
		
		// choice list
    	ChoiceList otherOptionList = new ChoiceList(context);
    	otherOptionList.setBackgroundColor(CustomColor.DefaultDialogBackground);
    	
    	// header
    	Header otherOptionHeader = createListHeader(context);
    	otherOptionList.addHeaderView(otherOptionHeader);
    	
    	// data source
    	_optionDataSource = createOptionDataSource();
    	
    	// adapter
    	_otherOptionListAdapter = new ChoiceListCollectionAdapter(context, _optionDataSource, 2);
    	_otherOptionListAdapter.setTypeface(Typeface.BOLD);
    	// Clicks go through _multiChoiceListener, which holds the row id to check-box handling.
    	_otherOptionListAdapter.setOnItemClickListener(_multiChoiceListener);
    	
    	otherOptionList.setAdapter(_otherOptionListAdapter);
    	
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);    		
    	// Index 1 inserts the list as the second child, directly after the existing first child,
    	// so at least one child must already be present.
    	this.addView(otherOptionList, 1, lp);
	}
	
	private AdapterView.OnItemClickListener _multiChoiceListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The long item id is narrowed to int and matched against ChoiceListRow ids in
			// getItemById.
			handleMultiChoice((int)id, v);
		}
	};
}
