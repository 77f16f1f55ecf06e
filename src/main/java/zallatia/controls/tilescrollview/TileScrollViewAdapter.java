/*
 * Serves one page's window of a shared list of tile views to a GridView, returning the stored
 * views themselves as item views. setStartAndAmount moves the window and notifies the grid to
 * redraw.
 */
package zallatia.controls.tilescrollview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

public class TileScrollViewAdapter extends BaseAdapter
{
	private final List<View> _elements;
	private int _startIndex;
	private int _amount;

	public TileScrollViewAdapter(List<View> elements, int startIndex, int amount)
	{
		_elements = elements;
		_startIndex = startIndex;
		_amount = amount;
	}
	
	@Override
	public int getCount()
	{
		// Example: 23 tiles with start 20 and amount 10 give min(3, 10) = 3, so the last page is
		// shorter.
		return Math.min(_elements.size() - _startIndex, _amount);
	}

	@Override
	public Object getItem(int position)
	{
		return _elements.get(_startIndex + position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return AdapterView.INVALID_POSITION;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored and the stored tile itself is returned, so each tile view is
		// placed in only one grid.
		return _elements.get(_startIndex + position);
	}

	public void setStartAndAmount(int startIndex, int amount)
	{
		_startIndex = startIndex;
		_amount = amount;
		notifyDataSetChanged();
	}
}
