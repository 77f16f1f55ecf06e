/*
 * Holds an ordered list of views and hands only the visible ones to an adapter view. getCount
 * walks the list, counts the VISIBLE views and rebuilds a map from visible position to list index.
 * getItem and getView read that map, so they see the views as they were at the latest getCount
 * call.
 */
package zallatia.controls.grid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridAdapter extends BaseAdapter {

    //region Fields

    private final List<View> _viewList = new ArrayList<>();
    /**
     * Maps a visible position to its index in _viewList. Only getCount fills it.
     */
    private final Map<Integer, Integer> _visiblePositions = new HashMap<>();

    //endregion
	
	
	//region Methods

    public void addView(View child){
        _viewList.add(child);
    }

    public void addView(View child, int position) {
        _viewList.add(position, child);
    }

    public void removeView(View child) {
        _viewList.remove(child);
    }

    public void clearViews() {
        _viewList.clear();
        _visiblePositions.clear();
    }

	@Override
	public int getCount() {
        // For views VISIBLE, GONE, VISIBLE the map becomes {0→0, 1→2} and the count is 2.
        // INVISIBLE views are skipped just like GONE ones.
        int collectionPosition = 0, realCollectionPosition = 0;
        _visiblePositions.clear();
        for (final View item : _viewList){
            int visibility = item.getVisibility();
            if (visibility == View.VISIBLE){
                _visiblePositions.put(collectionPosition, realCollectionPosition);
                ++collectionPosition;
            }
            ++realCollectionPosition;
        }
		return collectionPosition;
	}

	@Override
	public Object getItem(int position) {
        return _viewList.get(_visiblePositions.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// -1 is the adapter view's ignore type, so the list view does not recycle these item
		// views.
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
        position = _visiblePositions.get(position);
        View view = _viewList.get(position);
		return view;
	}
	
	//endregion
}
