/*
 * Adapts a list of icon-and-text items to ListView rows, as used by CloseDialog. getView reuses a
 * recycled row when one is given and otherwise builds a horizontal LinearLayout holding an
 * ImageView and a Label. Both views are kept in a ViewHolder stored as the row's tag, so fillItem
 * can update them without searching the row. Items are only ever appended, and addItem does not
 * notify the list.
 */
package neon.core.synchronize.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import zallatia.controls.ImageView;
import zallatia.controls.Label;

import java.util.ArrayList;
import java.util.List;

public class SynchronizationListAdapter extends BaseAdapter {

    private List<Item> _items = new ArrayList<Item>();
    private Context _context;
    private static final int ROW_PADDING = 20;
    private static final int ICON_PADDING = 15;

    public SynchronizationListAdapter(Context context) {
        super();
        _context = context;
    }

    /**
     * Does not call notifyDataSetChanged, so after adding to an adapter already attached to a
     * list, call refreshAdapter. CloseDialog adds both items before setAdapter and needs neither.
     */
    public void addItem(final Item item) {
        _items.add(item);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem(int index) {
        return _items.get(index);
    }

    /**
     * The id is simply the position, so the second row has id 1.
     */
    @Override
    public long getItemId(int id) {
        return id;
    }

    static public class ViewHolder {
        ImageView imageView;
        Label label;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        // The cast and the later tag read assume that convertView was built by createRowLayout,
        // holding a ViewHolder tag and being a LinearLayout.
        LinearLayout rowLayout = (LinearLayout) convertView;
        if (rowLayout == null) {
            rowLayout = createRowLayout();
        }
        fillItem(rowLayout, index);
        return rowLayout;
    }

    public void refreshAdapter() {
        notifyDataSetChanged();
    }

    private LinearLayout createRowLayout() {
        LinearLayout rowLayout = new LinearLayout(_context);
        rowLayout.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.setPadding(0, ROW_PADDING, 0, ROW_PADDING);

        ImageView imageView = new ImageView(_context);
        imageView.setPadding(ICON_PADDING, 0, ICON_PADDING, 0);

        Label label = new Label(_context);
        label.setTextColor(Color.BLACK);
        label.setTextSize(20);

        rowLayout.addView(imageView);
        rowLayout.addView(label);


        ViewHolder holder = new ViewHolder();
        holder.imageView = imageView;
        holder.label = label;
        rowLayout.setTag(holder);
        return rowLayout;
    }

    private void fillItem(LinearLayout rowLayout, int index) {
        Item item = this._items.get(index);
        ViewHolder holder = (ViewHolder) rowLayout.getTag();
        holder.imageView.setImageDrawable(item.icon);
        holder.label.setText(item.text);
    }

    static public class Item {

        public Drawable icon;
        public String text;
    }
}
