/*
 * Adapts the rows of an IDataSource to a list in one of two layouts: a text row, with optional
 * per-row text colour and icon, for single choice, or a text-and-check-box panel for multiple
 * choice. Shown rows are a snapshot taken from the data source's filtered iterator, rebuilt when
 * the adapter is built, when the data source reports it has loaded, and after a quick search. Row
 * clicks are handled by listeners attached in getView, which pass null as the parent and the row's
 * item id to the registered OnItemClickListener. The check box state is read from the data
 * source's isSelected.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoiceListDataSourceAdapter extends BaseAdapter {
    /**
     * These child indices must match the order in which createMultiView adds the label and the
     * check box.
     */
    private static final int MultiRowTextIndex = 0;
    private static final int MultiRowCheckBoxIndex = 1;

    /**
     * Paddings are passed unscaled, unlike RowHeight and LEFT_DRAWABLE_PADDING, which are scaled
     * through DisplayMeasure.
     */
    private static final int HorizontalPadding = 15;
    private static final int VerticalPadding = 16;
    private static final float ListTextSize = 14F;
    /**
     * Column holding the icon id; read only when a binary service was supplied.
     */
    private static final String _iconIdMapping = "IconId";
    private static final int LEFT_DRAWABLE_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final int RowHeight = DisplayMeasure.getInstance().scalePixelLength(60);

    private final Context _context;
    private final IDataSource _dataSource;

    /**
     * Snapshot of the filtered rows; positions and counts given to the list refer to this list,
     * not to the data source directly.
     */
    final  List<DataRow> _displayedRows = new ArrayList<>();
    /**
     * Reused by applyQuickSearch and cleared on every call.
     */
    final Map<String, Map<FilterOperation, FilterValue>> _quickSearchFilterMap = new HashMap<>();

    private AdapterView.OnItemClickListener _onItemClickListener;
    private final String _displayMapping;
    private final String _displayValueColorMapping;
    private int _choiceMode;
    private IBinaryService _service;

    public ChoiceListDataSourceAdapter(Context context, IDataSource dataSource, String displayMapping, int choiceMode, IBinaryService service, String displayValueColorMapping) {
        _context = context;
        _dataSource = dataSource;
        // When the data source finishes loading, the snapshot is rebuilt and the list redrawn.
        _dataSource.setOnLoaded(new IBaseDataSource.OnLoaded() {
            @Override
            public void loaded() {
                updateDisplayedRows();
                notifyDataSetChanged();
            }
        });
        _displayMapping = displayMapping;
        _choiceMode = choiceMode;
        _service = service;

        _displayValueColorMapping = displayValueColorMapping;
        // The first snapshot may be empty if the data source has not loaded yet; the OnLoaded
        // callback fills it later.
        updateDisplayedRows();
    }

    /**
     * Only the "__allColumns" entry is used, moved onto the display column: {"__allColumns": f}
     * becomes {displayMapping: f}. Other keys are ignored, and without that key an empty map is
     * passed to the data source.
     */
    public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterMap) {
        if (_dataSource!=null){
            _quickSearchFilterMap.clear();
            if (filterMap.containsKey("__allColumns")){
                Map<FilterOperation, FilterValue> filter = filterMap.get("__allColumns");
                _quickSearchFilterMap.put(_displayMapping,filter);
            }
            _dataSource.filterDataSource(_quickSearchFilterMap);
            updateDisplayedRows();
            notifyDataSetChanged();
        }
    }

    //region BaseAdapter
    @Override
    public int getCount() {
        return _displayedRows.size();
    }

    @Override
    public Object getItem(int position) {
        DataRow row = _displayedRows.get(position);
        return row;
    }

    @Override
    public long getItemId(int position) {
        // The row's own item id, not its position, is what click listeners receive.
        DataRow row = (DataRow) getItem(position);
        long result = row.getItemId();

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View result;

        try {
            // A recycled view is reused as is; since the choice mode is fixed in the constructor,
            // it already has the right layout.
            if (convertView == null) {
                result = createView();
            } else {
                result = convertView;
            }
            fillViewWithData(result, position);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
            // On any failure a blank view is returned so a single bad row does not break the list.
            result = new View(_context);
        }
        return result;
    }
    //endregion

    //region Public methods
    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        _onItemClickListener = onItemClickListener;
    }

    //endregion

    //region Private methods

    private View createMultiView() {
        Panel result = new Panel(_context);
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, RowHeight));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setBackgroundResource(R.drawable.list_selector_background);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);

        Label textView = new Label(_context);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1f));
        textView.setTypeface(Typeface.NORMAL);
        textView.setTextSize(ListTextSize);
        textView.setTextColor(CustomColor.LABEL_TEXT_COLOR);

        CheckBox checkBox = new CheckBox(_context);
        checkBox.setStyle(CheckBoxStyle.Light);
        checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The check box takes no touches itself, so taps reach the panel's listener, which toggles
        // it.
        checkBox.setClickable(false);

        result.addView(textView);
        result.addView(checkBox);

        return result;
    }

    private View createSingleView() {
        TextView result = new TextView(_context);
        result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RowHeight, 1));
        result.setTextSize(ListTextSize);
        result.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);

        return result;
    }

    private View createView() {
        View result = null;
            // Only single and multiple modes produce a view; any other mode leaves the result
            // null.
            switch (_choiceMode) {
                case ListView.CHOICE_MODE_SINGLE:
                    result = createSingleView();
                    break;
                case ListView.CHOICE_MODE_MULTIPLE:
                    result = createMultiView();
                    break;
            }
        return result;
    }

    private void fillMultiView(final Panel view, final DataRow row, final int position) {
        final TextView textView = (TextView) view.getChildAt(MultiRowTextIndex);
        final CheckBox checkBox = (CheckBox)view.getChildAt(MultiRowCheckBoxIndex);

        String displayValue = row.getValueAsString(_displayMapping);
        textView.setText(displayValue);

        // The shown state comes from the data source on every bind, so a recycled view does not
        // keep the previous row's check.
        boolean checked = _dataSource.isSelected(row);
        checkBox.setIsChecked(checked);

        view.setClickable(true);
        // A new listener is set on every bind, replacing the one a recycled view carried, so
        // position and row refer to the current row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = checkBox.getIsChecked();
                // The click flips only the check box's look; changing the selection is left to the
                // registered listener, which gets the check box as its view.
                checkBox.setIsChecked(!isChecked);

                if (_onItemClickListener != null) {
                    _onItemClickListener.onItemClick(null, checkBox, position, row.getItemId());
                }
            }
        });
    }

    private void fillSingleView(TextView view, DataRow row, final int position) {
        String displayValue = row.getValueAsString(_displayMapping);
        final DataRow rowCopy = row;
        Integer textColor = null;

        // Uses the colour column only if it is named and present in this row; the value gets an
        // alpha channel added, otherwise the default label colour is used.
        if (_displayValueColorMapping != null && row.containsColumn(_displayValueColorMapping)) {
            int colorValue = row.getValueAsInt(_displayValueColorMapping);
            textColor = CustomColor.addAlpha(colorValue);
        }

        if (textColor == null) {
            textColor = CustomColor.LABEL_TEXT_COLOR;
        }

        view.setText(displayValue);
        view.setTextColor(textColor);
        view.setClickable(true);
        // Icons are loaded only when a binary service was given, using the id in the IconId
        // column.
        if (_service != null) {
            int iconId = row.getValueAsInt(_iconIdMapping);
            loadIcon(view, iconId);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_onItemClickListener != null) {
                    _onItemClickListener.onItemClick(null, v, position, rowCopy.getItemId());
                }
            }
        });
    }

    private void fillViewWithData(View view, int position) {
        DataRow row = (DataRow) getItem(position);
            // The casts rely on createView having built a view of the matching type for the same
            // mode.
            switch (_choiceMode) {
                case ListView.CHOICE_MODE_SINGLE:
                    fillSingleView((TextView)view,row,position);
                    break;
                case ListView.CHOICE_MODE_MULTIPLE:
                    fillMultiView((Panel)view,row,position);
                    break;
            }
    }

    private void loadIcon(TextView view, int id){
        try {
            Bitmap bitmap = _service.getBitmap(id);
            // Sets the bitmap density from the display so the icon is scaled to the screen.
            bitmap.setDensity(DisplayMeasure.getInstance().calculateDensity(_context));
            Drawable drawable = new BitmapDrawable(bitmap);

            view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            view.setCompoundDrawablePadding(LEFT_DRAWABLE_PADDING);
        } catch (Exception e) {
            // Clearing the drawable on failure keeps a recycled row from showing the previous
            // row's icon.
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            ExceptionHandler.handleException(e);
        }
    }

    private void updateDisplayedRows() {
        // Rebuilt from scratch; with no row collection the list shows no rows.
        _displayedRows.clear();

        DataRowCollection dataRowCollection =  _dataSource.getDataRowCollection();
        if (dataRowCollection !=null){
            Iterable<DataRow> filteredRows =  dataRowCollection.filteredIterator();
            for (DataRow filteredRow : filteredRows){
                _displayedRows.add(filteredRow);
            }
        }
    }
    //endregion
}
