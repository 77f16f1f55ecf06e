/*
 * Binds context menu items to a list view through two lists: every item handed in, and a filtered
 * copy with only the items whose isVisible() is true. The count, item lookups and row binding all
 * read the filtered copy. Each add, remove or setItems rebuilds it through updateDisplayItems, but
 * the adapter never calls notifyDataSetChanged itself, so callers must. Each row is a Label built
 * once and then recycled. Its tag is a ViewHolder recording the item last bound, which is how
 * ContextMenu's click listener finds the chosen item.
 */
package zallatia.controls.contextmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import zallatia.common.IControl;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;

/***
 * Klasa reprezentuje adapter, który oferuje pe³n¹ lub ograniczon¹ iloœæ akcji.
 * Adapter niezale¿nie czy mia³by prezentowaæ tradycyjne menu kontekstowe,
 * czy listê akcji musi byæ odpowiednio skonfigurowany.
 * <BR><BR><u><b>Example:</b></u>
 * <pre><code>
 * ContextMenuAdapter adapter = new ContextMenuAdapter(context, listener);
 * adapter.setItems(items);
 * listView.setAdapter(adapter);
 * </code></pre>
 */
public class ContextMenuAdapter extends BaseAdapter {

	// constants ==================================================================================   
	private static final int DefaultTextColor = Color.BLACK;
	/**
	 * Default size used for rows whose item leaves its text size null.
	 */
	private static final float DefaultTextSize = 14.7f;
	private static final Typeface DefaultTextStyle = Typeface.DEFAULT;
	private static final int LEFT_RIGHT_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
	private static final int TOP_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);

	// fields =====================================================================================
	private List<ContextMenuItem> _displayedItems = new ArrayList<ContextMenuItem>();
	/**
	 * Every item added, hidden ones included; the displayed list is always rebuilt from this one.
	 */
	private List<ContextMenuItem> _originalItems = new ArrayList<ContextMenuItem>();
	private Context _context;
	private View.OnClickListener _clickListener;

	// constructor ================================================================================
	public ContextMenuAdapter(Context context, View.OnClickListener clickListener) {
		_context = context;
		_clickListener = clickListener;
	}

	// public methods =============================================================================
	public void addItem(ContextMenuItem item) {
		if (item != null) {
			_originalItems.add(item);
			updateDisplayItems();
		}
	}

	/**
	 * Empties both lists without notifying the list view, so the caller must call
	 * notifyDataSetChanged.
	 */
	public void clear() {
		_originalItems.clear();
		_displayedItems.clear();
	}

	@Override
	public int getCount() {
		return _displayedItems.size();
	}

	@Override
	public Object getItem(int i) {
		return _displayedItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is only the position in the filtered list, so it shifts whenever an item is
		// hidden or shown.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View inflatedView = view;

		// A recycled view always came from createItem, so fillItemWithData can rely on its
		// ViewHolder tag.
		if (inflatedView == null) {
			inflatedView = createItem();
		}

		// Bound on every call, because a recycled row may still show another item's data.
		fillItemWithData(inflatedView, i);

		return inflatedView;
	}

	public void removeItem(ContextMenuItem item) {
		if (item != null) {
			_originalItems.remove(item);
			updateDisplayItems();
		}
	}

	public void setItems(List<ContextMenuItem> items) {
		if (items != null) {
			_originalItems.clear();
			_originalItems.addAll(items);
			updateDisplayItems();
		}
	}

	/**
	 * Rebuilt from scratch on each call. With A visible, B hidden and C visible, the result is [A,
	 * C], so position 1 maps to C.
	 */
	public void updateDisplayItems() {
		_displayedItems.clear();

		for (ContextMenuItem item : _originalItems) {
			if (item.isVisible()) {
				_displayedItems.add(item);
			}
		}
	}

	// private methods =============================================================================
	private View createItem() {
		Label layout = new Label(_context);
		layout.setClickable(true);
		// One listener is shared by all rows; the clicked item is found through the row's tag.
		layout.setOnClickListener(_clickListener);
		layout.setBackgroundResource(R.drawable.list_selector_background);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(LEFT_RIGHT_PADDING, TOP_BOTTOM_PADDING, LEFT_RIGHT_PADDING, TOP_BOTTOM_PADDING);
		layout.setLayoutParams(new AbsListView.LayoutParams((AbsListView.LayoutParams.FILL_PARENT), (AbsListView.LayoutParams.WRAP_CONTENT)));

		layout.setTextSize(DefaultTextSize);
		layout.setTextColor(DefaultTextColor);

		ViewHolder holder = new ViewHolder();
		holder.label = layout;
		// Both fillItemWithData and the click listener read this tag, so each row needs it.
		layout.setTag(holder);

		return layout;
	}

	private void fillItemWithData(View view, int position) {
		ViewHolder holder = (ViewHolder) view.getTag();

		ContextMenuItem item = _displayedItems.get(position);
		// Records which item this row now shows, so a click on a recycled row reaches the right
		// item.
		holder.item = item;

		// If the row is an IControl, the item's identifier goes through setControlIdentifier;
		// otherwise it becomes the plain view id.
		if (view instanceof IControl) {
			IControl control = (IControl) view;
			control.setControlIdentifier(item.getControlIdentifier());
		}
		else {
			view.setId(item.getMenuId());
		}

		Label label = holder.label;
		// Disabled items are still listed, only shown as disabled.
		label.setEnabled(item.isEnabled());

		CharSequence text = item.getText();
		label.setText(text);

		setupTextAttributes(label, item);

		Drawable image = item.getImage();
		// A null image also clears any icon left on a recycled row.
		label.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
		label.setCompoundDrawablePadding(LEFT_RIGHT_PADDING);
	}

	private void setupTextAttributes(Label label, ContextMenuItem item) {
		// Each null attribute falls back to a default, so a recycled row never keeps the previous
		// item's color, size or typeface.
		Integer textColor = item.getTextColor() == null ? DefaultTextColor : item.getTextColor();
		label.setTextColor(textColor);

		Float textSize = item.getTextSize() == null ? DefaultTextSize : item.getTextSize();
		label.setTextSize(textSize);

		Typeface typeface = item.getTextStyle() == null ? DefaultTextStyle : item.getTextStyle();
		label.setTypeface(typeface);
	}

	// helper classes =============================================================================  
	static class ViewHolder {
		Label label;
		ContextMenuItem item;
	}
}
