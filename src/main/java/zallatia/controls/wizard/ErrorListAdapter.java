/*
 * Supplies the rows of the error list. It keeps ErrorItem objects in one list and builds each row
 * as a horizontal layout holding a bold property name over a message, plus an optional action
 * icon. getView creates a row only when no recycled view is given and then fills it from the item
 * at that position, so createElement and fillElement must agree on the child layout. Items can be
 * added, cleared by id or cleared all at once, and the backing list is handed out as it is.
 */
package zallatia.controls.wizard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ErrorListAdapter extends BaseAdapter {

    private static final float MESSAGE_TEXT_SIZE = 12;
    private static final float PROPERTY_TEXT_SIZE = 14.7f;
    private static final int ACTION_IMAGE_PADDING = DisplayMeasure.getInstance().scalePixelLength(3);
    private static final int BOTTOM_TOP_PADDING = DisplayMeasure.getInstance().scalePixelLength(9);
    private static final int MESSAGE_COLOR = CustomColor.DEFAULT_TEXT_COLOR;
    private static final int PROPERTY_NAME_COLOR = CustomColor.LABEL_TEXT_COLOR;
    private static final int SIDE_PADDING = DisplayMeasure.getInstance().scalePixelLength(20);
    /**
     * Backing list for getCount, getItem and getItemId; its order is the display order.
     */
    private final List<ErrorItem> _items = new ArrayList<ErrorItem>();
    private boolean _showIcons = true;

    public ErrorListAdapter(Context context) {
        _context = context;
    }

    private final Context _context;

    public void addItem(View control, String propertyName, String info) {
        ErrorItem item = new ErrorItem(control, propertyName, info);
        _items.add(item);
    }

    public void addItem(View control, int id, String propertyName, String info, Object additionalInfo) {
        ErrorItem item = new ErrorItem(id, control, propertyName, info, additionalInfo);
        _items.add(item);
    }

    public void clearItems() {
        _items.clear();
    }

    /**
     * Removes every item with the given id and returns (number removed, original index of the
     * first removed), or (0, -1) when nothing matches. The iterator's remove avoids a
     * ConcurrentModificationException, and index keeps counting removed items, so it tracks
     * positions before removal. Example: ids 1,2,1,3 cleared by 1 give (2, 0).
     */
    public Pair<Integer, Integer> clearItemsById(int id) {
        int index = 0;
        int counter = 0;
        int firstElement = -1;
        ListIterator<ErrorItem> listIterator = _items.listIterator();

        while (listIterator.hasNext()) {
            ErrorItem item = listIterator.next();

            if (item.getId() == id) {
                if (firstElement == -1) {
                    firstElement = index;
                }

                counter++;
                listIterator.remove();
            }

            index++;
        }

        return new Pair<Integer, Integer>(counter, firstElement);
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    /**
     * indexOf compares with equals, which ErrorItem does not override, so this finds the same
     * instance; it returns -1 when the item is not in the list.
     */
    public int getErrorItemPosition(ErrorItem item) {
        int position = _items.indexOf(item);
        return position;
    }

    @Override
    public Object getItem(int index) {
        return _items.get(index);
    }

    /**
     * Ids can repeat (the short ErrorItem constructor uses 0), so this is not a unique row key.
     */
    @Override
    public long getItemId(int index) {
        return _items.get(index).getId();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it change what the adapter
     * shows.
     */
    public List<ErrorItem> getItems() {
        return _items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LinearLayout outView;

        // A recycled row is assumed to come from createElement, because fillElement relies on its
        // child layout.
        if (view == null) {
            outView = createElement();
        } else {
            outView = (LinearLayout) view;
        }

        fillElement(outView, position);
        return outView;
    }

    /**
     * Read only when a row is created, so a change affects rows built afterwards, not recycled
     * ones.
     */
    public void setShowIcons(boolean showIcons) {
        _showIcons = showIcons;
    }

    private ImageView createActionButton() {
        ImageView imageView = new ImageView(_context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageDrawable(createActionButtonDrawable());
        imageView.setPadding(0, ACTION_IMAGE_PADDING, 0, ACTION_IMAGE_PADDING);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    private Drawable createActionButtonDrawable() {
        // All three state sets use the same image; a disabled view matches none of them, so no
        // image is drawn.
        StateListDrawable sld = new StateListDrawable();

        // here we want to specify what we are doing when the button is "selected".
        Resources res = _context.getResources();
        Drawable goDrawable = res.getDrawable(R.drawable.ico_walid_go);
        sld.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_selected}, goDrawable);

        // here is where we modify the button in its "pressed" state.
        sld.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, goDrawable);

        // here is where we program our buttons behavior when enabled.
        sld.addState(new int[]{android.R.attr.state_enabled}, goDrawable);

        return sld;
    }

    private LinearLayout createElement() {
        LinearLayout outLayout = createMainLayout();
        LinearLayout textLayout = createTextLayout();
        outLayout.addView(textLayout);

        // The icon goes after the text at child index 1, which fillElement never reads.
        if (_showIcons) {
            ImageView img = createActionButton();
            outLayout.addView(img);
        }

        return outLayout;
    }

    private LinearLayout createMainLayout() {
        LinearLayout outLayout = new LinearLayout(_context);
        outLayout.setPadding(SIDE_PADDING, BOTTOM_TOP_PADDING, SIDE_PADDING, BOTTOM_TOP_PADDING);
        // AbsListView.LayoutParams are used because the row is placed directly in a list view.
        outLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return outLayout;
    }

    private LinearLayout createTextLayout() {
        LinearLayout layout = new LinearLayout(_context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 lets the text column take the width the icon does not use.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        Label propertyLabel = new Label(_context);
        propertyLabel.setTextColor(PROPERTY_NAME_COLOR);
        propertyLabel.setTextSize(PROPERTY_TEXT_SIZE);
        propertyLabel.setTypeface(Typeface.BOLD);
        Label textLabel = new Label(_context);
        textLabel.setTextColor(MESSAGE_COLOR);
        textLabel.setTextSize(MESSAGE_TEXT_SIZE);
        layout.addView(propertyLabel);
        layout.addView(textLabel);
        return layout;
    }

    private void fillElement(LinearLayout outLayout, int position) {
        // Child positions follow createTextLayout: 0 is the property label and 1 is the message.
        LinearLayout textLayout = (LinearLayout) outLayout.getChildAt(0);
        Label propertyLabel = (Label) textLayout.getChildAt(0);
        Label textLabel = (Label) textLayout.getChildAt(1);
        ErrorItem item = _items.get(position);
        String propertyName = item.getPropertyName();
        // A null property name hides its label; the message label is always shown.
        propertyLabel.setVisible(propertyName != null);
        propertyLabel.setText(propertyName);
        textLabel.setText(item.getMessage());
        // Tagging the row with its item lets code holding only the row view find the ErrorItem.
        outLayout.setTag(item);
    }

}
