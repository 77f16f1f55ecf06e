package zallatia.controls.choicelist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.list.SimpleListView;
import zallatia.controls.multirowlist.IListWithQuickSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChoiceList extends SimpleListView implements IListWithQuickSearch
{
    /**
     * Ids of selected rows, in insertion order. Duplicates are not rejected.
     */
    private List<Integer> _selectedItems;

	public ChoiceList(Context context) 
	{
		super(context);
		_selectedItems = new ArrayList<Integer>();
	}
	
	public ChoiceList(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_selectedItems = new ArrayList<Integer>();
	}

    /**
     * Adds new selected item id
     * @param itemId Id of the newly selected item
     */
    public void addSelectedItem(Integer itemId) 
    {
        _selectedItems.add(itemId);
    }
    
    @Override
    public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterMap, boolean closePanel) throws Exception 
    {
    	((ChoiceListDataSourceAdapter) _adapter).applyQuickSearch(filterMap);
    }

    /**
     * Clears selected items
     */
    public void clearSelectedItems() 
    {
        _selectedItems.clear();
    }

    /**
     * Finds out if selected items contain given id
     * @param itemId Id to look for
     * @return True if items contains provided id, false otherwise
     */
    public boolean containsSelectedId(int itemId) 
    {
    	boolean result;
    	
        // The int is autoboxed, so contains compares Integer values.
        result = _selectedItems.contains(itemId);
        
        return result;
    }

    /**
     * Gets selected items list
     * @return Selected items list
     */
    public List<Integer> getSelectedItems() 
    {
        // Returns the live internal list, so changes made by the caller alter the selection.
        return _selectedItems;
    }
    
    public void setSelectedItems(List<Integer> selectedItems) 
    {
        // The ids are copied, so later changes to the caller's list do not affect the selection.
        _selectedItems.clear();     
        _selectedItems.addAll(selectedItems);
    }

    /**
     * Gets the count of selected items
     * @return Count of the selected items
     */
    public int getSelectedItemsCount() 
    {
        int result;
        
        result = _selectedItems.size();
        
        return result;
    }

    /**
     * Odswieza dane - wykonuje metode adapter.notifyDataSetChanged()
     */
    public void invalidateData()
    {
        BaseAdapter adapter;
        
        adapter = (BaseAdapter)this.getCustomAdapter(); 

        // Does nothing while no adapter is set.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Removes given id from selected items list
     * @param itemId id of the item to remove from selection
     */
    public void removeSelectedItem(Integer itemId) 
    {
        // With an Integer argument this is List.remove(Object): it removes the first equal id, not
        // the element at that index.
        _selectedItems.remove(itemId);
    }

	@Override
	public void setKeyboardVisibility(boolean visibility)
	{
		// Nothing to do here
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) 
	{
		// TODO should be implemented

	}

    public void setSelectedItem(int value) 
    {
        // Replaces any existing selection with exactly one id.
        _selectedItems.clear();
        _selectedItems.add(value);
    }

}
