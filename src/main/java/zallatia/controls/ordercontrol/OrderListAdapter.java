/*
 * Supplies the row views for the reorder list from a list shared with its owner, so insert and
 * remove change that list too. Each row is a RelativeLayout holding a grabber image at the right
 * edge, a bold name label and, when showValue is set, a smaller value label under the name. The
 * row's child views are kept in a ViewHolder stored as the row's tag. getView reuses a recycled
 * row when it is given one and only refills its texts. showValue is fixed for each adapter, so
 * every row it builds has the same shape.
 */
package zallatia.controls.ordercontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;

import java.util.ArrayList;

public class OrderListAdapter extends BaseAdapter {
    /**
     * Fixed child ids let the RelativeLayout rules refer to siblings: LEFT_OF uses the image id
     * and BELOW uses the name id.
     */
    private static final int ImageId = 3;
    private static final int NameLabelId = 1;
    private static final int ValueLabelId = 2;
    private static final int HPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int NameLabelTextColor = CustomColor.LIST_TEXT_COLOR;
    private static final int VPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int ValueLabelTextColor = CustomColor.LIST_VALUE_LABEL_TEXT_COLOR;
    private static final int ValuePadding = DisplayMeasure.getInstance().scalePixelLength(5);

    private final ArrayList<IOrderItem> _collection;
    private final Context _context;
    private final boolean _showValue;

    /**
     * Package-private. The list is kept by reference, not copied.
     */
    OrderListAdapter(ArrayList<IOrderItem> collection, Context context, boolean showValue) {
        _collection = collection;
        _context = context;
        _showValue = showValue;
    }

    @Override
    public int getCount() {
        return _collection.size();
    }

    @Override
    public Object getItem(int position) {
        return _collection.get(position);
    }

    /**
     * Uses the item's id as the stable row id. A null id throws a NullPointerException when it is
     * unboxed to int.
     */
    @Override
    public long getItemId(int position) {
        IOrderItem item = (IOrderItem) getItem(position);
        int id = item.getId();

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view;

        // A recycled row must come from this adapter, because its tag is cast to ViewHolder and no
        // new holder is made for it.
        if (convertView == null) {
            view = createColumnView(position);
        } else {
            view = (RelativeLayout) convertView;
        }

        Object tag = view.getTag();
        ViewHolder viewHolder = (ViewHolder) tag;
        fillViewsWithData(position, viewHolder);

        return view;
    }

    /**
     * Neither insert nor remove calls notifyDataSetChanged, so the caller must refresh the list
     * afterwards. remove takes out only the first equal element.
     */
    public void insert(IOrderItem data, int position) {
        _collection.add(position, data);
    }

    public void remove(IOrderItem data) {
        _collection.remove(data);
    }

    private RelativeLayout createColumnView(int position) {
        RelativeLayout result = new RelativeLayout(_context);

        result.setPadding(HPadding, VPadding, HPadding, VPadding);
        result.setClickable(false);
        result.setGravity(Gravity.CENTER_VERTICAL);

        ViewHolder viewHolder = new ViewHolder();

        ImageView image = createImageView();
        viewHolder.image = image;
        result.addView(image);

        Label nameLabel = createNameLabel();
        viewHolder.nameLabel = nameLabel;
        result.addView(nameLabel);

        if (_showValue) {
            Label valueLabel = createValueLabel();
            viewHolder.valueLabel = valueLabel;
            result.addView(valueLabel);
        }

        result.setTag(viewHolder);
        return result;
    }

    private ImageView createImageView() {
        ImageView result = new ImageView(_context);

        // Aligning the image to both the top and the bottom of the parent stretches it over the
        // row's full height at the right edge.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        result.setLayoutParams(layoutParams);

        result.setPadding(HPadding, 0, HPadding, 0);
        result.setId(ImageId);

        return result;
    }

    private Label createNameLabel() {
        Label result = new Label(_context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With values shown, the name gets no rules and sits at the top left, above the value
        // label. Without values, it fills the row height, centred vertically, and ends to the left
        // of the image.
        if (_showValue) layoutParams.alignWithParent = true;
        else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.LEFT_OF, ImageId);
        }

        result.setLayoutParams(layoutParams);
        result.setTypeface(Typeface.BOLD);
        result.setTextSize(14.7f);
        result.setTextColor(NameLabelTextColor);
        result.setId(NameLabelId);


        // The name may wrap to at most two lines only when values are shown.
        if (_showValue) {
            result.setMaxLines(2);
            result.setSingleLine(false);
        }

        return result;
    }

    private Label createValueLabel() {
        Label result = new Label(_context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the value label under the name label, at the left edge.
        layoutParams.addRule(RelativeLayout.BELOW, NameLabelId);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        result.setLayoutParams(layoutParams);
        result.setTextSize(12);
        result.setTextColor(ValueLabelTextColor);
        result.setPadding(0, ValuePadding, 0, 0);
        result.setId(ValueLabelId);

        return result;
    }

    /**
     * The value text is read only when values are shown, which is also the only case where the
     * holder has a value label.
     */
    private void fillViewsWithData(int position, ViewHolder viewHolder) {
        IOrderItem item = (IOrderItem) getItem(position);

        String name = item.getName();
        viewHolder.setName(name);

        if (_showValue) {
            String value = item.getValue();
            viewHolder.setValue(value);
        }
    }

    /**
     * Holds a row's child views so that refilling a recycled row needs no lookups. valueLabel
     * stays null when values are hidden, so setValue may only be called when values are shown.
     */
    static class ViewHolder {
        public Label valueLabel;
        Label nameLabel;
        ImageView image;

        public void setName(String text) {
            nameLabel.setText(text);
        }

        public void setValue(String text) {
            valueLabel.setText(text);
        }
    }

}
