/*
 * List adapter that draws the chosen address items as rows with the party role name, a second line
 * with the address use name, a dot and the address, and a remove button. It keeps its own copy of
 * the items, replaced by setDataSource. Rows are built once by createView with their labels held
 * in a ViewHolder tag and refilled by fillViewWithData on reuse. A remove click is passed to the
 * registered item-click listener with the row's position and id, and the row is then dropped from
 * the adapter's copy.
 */
package mobile.touch.controls.addresscollectionbag;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.multirowlist.separator.ISeparator;
import zallatia.controls.multirowlist.separator.SeparatorFactory;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;

public class AddressCollectionSelectedValuesAdapter extends BaseAdapter {

    private static final float ListTextSize = 14.7f;
    /**
     * Pixel values are scaled once, when the class is loaded.
     */
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(6);
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(11);

    private AdapterView.OnItemClickListener _onItemClickListener;

    private final Context _context;

    /**
     * A private copy, so later changes to the caller's list show only after setDataSource.
     */
    private final List<AddressCollectionItem> _dataSource = new ArrayList<AddressCollectionItem>();

    /**
     * Read only in createView, so a change affects only rows created afterwards; recycled rows
     * keep their earlier enabled state.
     */
    private boolean _activeRemoveImage = true;

    public AddressCollectionSelectedValuesAdapter(Context context,
                                                  List<AddressCollectionItem> dataSource) {
        this._context = context;
        _dataSource.addAll(dataSource);
    }

    @Override
    public int getCount() {
        return _dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return _dataSource.get(position);
    }

    /**
     * The id comes from ChoiceListRow.getId of the item at that position.
     */
    @Override
    public long getItemId(int position) {
        ChoiceListRow row = (ChoiceListRow) getItem(position);
        long result = row.getId();
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;

        // A recycled view is assumed to come from createView, since filling it relies on its Panel
        // type and ViewHolder tag.
        if (convertView == null) {
            result = createView();
        } else {
            result = convertView;
        }

        fillViewWithData(result, position);

        return result;
    }

    public void setActiveRemoveImage(boolean activeRemoveImage) {
        this._activeRemoveImage = activeRemoveImage;
    }

    /**
     * A null argument is ignored and keeps the current rows. This method does not notify the view,
     * so callers must call notifyDataSetChanged.
     */
    public void setDataSource(List<AddressCollectionItem> dataSource) {

        if (dataSource != null) {
            _dataSource.clear();
            _dataSource.addAll(dataSource);
        }

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        _onItemClickListener = onItemClickListener;
    }

    /**
     * Builds a horizontal row with a weighted label column that takes the spare width and a remove
     * button at the end, and stores the parts in a ViewHolder so refills need no lookups.
     */
    private View createView() {
        ViewHolder tag = new ViewHolder();

        Panel result = new Panel(_context);
        result.setOrientation(LinearLayout.HORIZONTAL);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);

        //Panel zawierający etykiety
        Panel labelsPanel = new Panel(_context);
        labelsPanel.setOrientation(LinearLayout.VERTICAL);
        labelsPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        labelsPanel.setGravity(Gravity.CENTER_VERTICAL);
        labelsPanel.setPadding(HorizontalPadding, VerticalPadding, 0, VerticalPadding);

        //nazwa
        Label nameText = new Label(_context);
        nameText.setTypeface(Typeface.BOLD);
        nameText.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        nameText.setTextSize(ListTextSize);
        nameText.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        nameText.setSingleLine();
        nameText.setEllipsize(TextUtils.TruncateAt.END);

        tag.nameText = nameText;

        //panel z drugim wierszem
        Panel secondRow = new Panel(_context);
        secondRow.setOrientation(LinearLayout.HORIZONTAL);
        secondRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        secondRow.setGravity(Gravity.CENTER_VERTICAL);

        Label useNameText = new Label(_context);
        useNameText.setTypeface(Typeface.NORMAL);
        useNameText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        useNameText.setTextSize(ListTextSize);
        useNameText.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        useNameText.setSingleLine();
        secondRow.addView(useNameText);

        tag.useNameText = useNameText;

        SeparatorFactory factory = new SeparatorFactory();
        ISeparator dot = null;

        try{
            dot = factory.getSeparator(_context, SeparatorFactory.SeparatorType.Dot, null);
        }catch(Exception ex){
            ExceptionHandler.handleException(ex);
        }

        // The separator is used as a view, so the factory's Dot separator must also be a View.
        View dotSeparator = ((View) dot);

        dotSeparator.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);

        secondRow.addView(dotSeparator);

        tag.dotSeparator = dotSeparator;

        Label addressText = new Label(_context);
        addressText.setTypeface(Typeface.NORMAL);
        addressText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addressText.setTextSize(ListTextSize);
        addressText.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        addressText.setSingleLine();
        addressText.setEllipsize(TextUtils.TruncateAt.END);
        secondRow.addView(addressText);

        tag.addressText = addressText;

        labelsPanel.addView(nameText);
        labelsPanel.addView(secondRow);
        result.addView(labelsPanel);

        // The remove button reuses the date-time clear button's look.
        ImageButton removeButton = ControlsConstant.createDateTimeClearButton(_context);
        removeButton.setClickable(true);
        removeButton.setEnabled(_activeRemoveImage);

        tag.removeButton = removeButton;

        result.addView(removeButton);

        result.setTag(tag);

        result.setPadding(0, 0, HorizontalPadding, 0);

        return result;
    }

    /**
     * Refills a possibly recycled row for the item at position; any exception is passed to
     * ExceptionHandler rather than thrown.
     */
    private void fillViewWithData(final Panel view, final AddressCollectionItem row,
                                  final int position) {
        try {
            ViewHolder tag = (ViewHolder) view.getTag();
            ImageButton removeButton = tag.removeButton;

            TextView textView = tag.nameText;
            String displayValue;

            // pobierz nazwę roli podmiotu z encji
            displayValue = row.getPartyRoleName();

            // With no role name, the bold first line is hidden so the row shrinks.
            if (displayValue == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(displayValue);
            }

            final Integer id = row.getAddressCollectionItemId();

            String addressUseName = row.getAddressUseName();

            TextView useNameView = tag.useNameText;
            View dotSeparator = tag.dotSeparator;

            // The use name and its dot separator are shown or hidden together, so no dot stands
            // alone before the address.
            if(addressUseName == null){
                useNameView.setVisibility(View.GONE);
                dotSeparator.setVisibility(View.GONE);
            }
            else {
                useNameView.setVisibility(View.VISIBLE);
                dotSeparator.setVisibility(View.VISIBLE);
                useNameView.setText(addressUseName);
            }

            String address = row.getSelectedAddress();

            TextView addressView = tag.addressText;

            addressView.setText(address);

            // A new listener is set on every fill so a recycled button reports the row and id it
            // now shows. Nothing happens when no item-click listener is registered.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View imageButton) {
                    if (_onItemClickListener != null) {
                        _onItemClickListener.onItemClick(null, imageButton, position, id);
                        // Drops the row from the adapter's copy after the listener has run; if the
                        // listener already reset the data through setDataSource, the row is no
                        // longer there and this removal changes nothing.
                        _dataSource.remove(row);
                        notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Looks up the item at position and hands it to the typed fill method.
     */
    private void fillViewWithData(View view, int position) {
        AddressCollectionItem row = (AddressCollectionItem) getItem(position);
        AddressCollectionSelectedValuesAdapter.this.fillViewWithData((Panel) view, row, position);
    }

    private static class ViewHolder {

        /**
         * Etykieta z nazwą roli podmiotu.
         */
        public Label nameText;

        /**
         * Label with the address use name, on the second line.
         */
        public Label useNameText;

        /**
         * Dot between the use name and the address, hidden whenever the use name is missing.
         */
        public View dotSeparator;
        /**
         * Etykieta z adresem.
         */
        public Label addressText;

        /**
         * Przycisk usuwania.
         */
        public ImageButton removeButton;
    }
}
