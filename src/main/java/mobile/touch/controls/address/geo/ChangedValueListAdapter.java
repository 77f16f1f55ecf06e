/*
 * Feeds a list widget with one row per changed geographic address element, each drawn by a
 * ChangedValueItemView. refreshItems replaces the whole item list from a map of element to old and
 * new value and notifies the list; its getView calls then reuse or create item views and fill them
 * through fillViewsWithData. Items are kept as small immutable records in the map's iteration
 * order.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.party.AddressGeoElement;
import mobile.touch.domain.entity.party.GeographicAddress;

class ChangedValueListAdapter
        extends BaseAdapter
{
    private final Context _context;
    private final List<ChangedValueListItem> _items = new ArrayList<>();

    ChangedValueListAdapter(Context context)
    {
        _context = context;
    }

    @Override
    public int getCount()
    {
        return _items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id names whatever item sits at that position after the
        // latest refreshItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ChangedValueItemView result;

        // Reuses a recycled view when the list offers one; the cast relies on the list recycling
        // only views this adapter created.
        if (convertView == null)
        {
            result = new ChangedValueItemView(_context);
        }
        else
        {
            result = (ChangedValueItemView) convertView;
        }

        fillViewsWithData(position, result);

        return result;
    }

    void refreshItems(Map<AddressGeoElement, Pair<String, String>> changedValues)
    {
        // Clearing first drops any element missing from the new map.
        _items.clear();

        for (Map.Entry<AddressGeoElement,Pair<String,String>> addressGeoElementPairEntry : changedValues.entrySet())
        {
            // The pair's first value is stored as the old value and its second as the new one,
            // matching create's parameter order.
            _items.add(ChangedValueListItem.create(addressGeoElementPairEntry.getKey().getField(), addressGeoElementPairEntry.getValue().first, addressGeoElementPairEntry.getValue().second));
        }

        notifyDataSetChanged();
    }

    private void fillViewsWithData(int position, ChangedValueItemView result)
    {
        ChangedValueListItem changedValueListItem = _items.get(position);

        // The stored field number is turned into a display name by GeographicAddress.getFieldHint.
        result.setElementName(GeographicAddress.getFieldHint(changedValueListItem.getField()));
        result.updateDisplayValue(changedValueListItem.getNewValue(), changedValueListItem.getOldValue());
    }

    /**
     * Immutable record of a field number with its old and new text.
     */
    private static class ChangedValueListItem
    {
        private final int _field;
        private final String _oldValue;
        private final String _newValue;

        private ChangedValueListItem(int field, String oldValue, String newValue)
        {
            _field = field;
            _oldValue = oldValue;
            _newValue = newValue;
        }

        static ChangedValueListItem create(int field, String oldValue, String newValue)
        {
            return new ChangedValueListItem(field, oldValue, newValue);
        }

        public int getField()
        {
            return _field;
        }

        @Override
        public String toString()
        {
            return "ChangedValueListItem{" +
                    "_field=" + _field +
                    ", _oldValue='" + _oldValue + '\'' +
                    ", _newValue='" + _newValue + '\'' +
                    '}';
        }

        String getNewValue()
        {
            return _newValue;
        }

        String getOldValue()
        {
            return _oldValue;
        }
    }
}
