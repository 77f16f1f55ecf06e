/*
 * Supplies the rows of a filter list view, one per FilterDisplayItem, each showing the filter's
 * title and, when the filter is active, a filter icon, a description of its value and an enabled
 * clear button. Column filters are active when the shared filter map holds an entry under the
 * column's key and are described from that entry's single operation. Business filters are active
 * when their control id appears in the active-id list and are described from the control's current
 * state. The adapter keeps the caller's list and maps by reference, so after the caller changes
 * them, refreshAdapter redraws the rows; row views are built once and reused through a ViewHolder
 * kept in a view tag.
 */
package zallatia.controls.multirowlist.filter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.ValueFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.CheckBox;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.datepicker.DatePickerView;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.drawable.DividerDrawable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterListAdapter extends BaseAdapter
{
	/**
	 * Pixel height of the divider image at the bottom of each row; unlike the padding and the row
	 * height, it is not scaled.
	 */
	private static final int SortDividerRowHeight = 2;
	/**
	 * These constants are evaluated when the class loads, so the DisplayMeasure and Dictionary
	 * singletons must be usable by then.
	 */
	private static final int HPadding 			  = DisplayMeasure.getInstance().scalePixelLength(12);
	private static final int ImagePadding 		  = DisplayMeasure.getInstance().scalePixelLength(2);

	/**
	 * Translated labels used in descriptions: Yes and No for checked and unchecked values, and
	 * NTAVL for a check-box filter value that is neither.
	 */
	private static final String NTAVL = Dictionary.getInstance().translate("8b7c8826-5cd4-4af5-96fc-2b9ae0e4e7cf", "Brak", ContextType.UserMessage);
	private static final String No = Dictionary.getInstance().translate("23a7627e-2ab0-49f9-b0bf-6cce74145768", "Nie", ContextType.UserMessage);
	private static final int SortRowHeight = DisplayMeasure.getInstance().scalePixelLength(50);

	private static final int ViewHolderTag = R.id.viewHolder;
	private static final String Yes = Dictionary.getInstance().translate("2afa3967-e1b3-4c32-b9d1-9058fb750ad5", "Tak", ContextType.UserMessage);

	private DividerDrawable _selectedDivider;
	private DividerDrawable _unselectedDivider;
	/**
	 * Display names that override column headers, keyed by the column's plain field mapping; for
	 * CheckableTextBox columns this differs from the filter-map key.
	 */
	private Map<String, String> _filterNameAliases = new HashMap<String, String>();
	private final Context _context;
	private final List<FilterDisplayItem> _filterItems;
	/**
	 * Active column filters: each key maps to the operations applied on that column, and
	 * getValueText allows only one operation per column.
	 */
	private final Map<String, Map<FilterOperation, FilterValue>> _filterMap;
	/**
	 * Ids of the business filter controls that are currently active.
	 */
	private final List<Integer> _businessActiveFilterList;
	/**
	 * Click listener shared by the clear button of every row; the row position is put in the
	 * button's tag so the listener can tell the rows apart.
	 */
	private View.OnClickListener _clearValue;

	public FilterListAdapter(Context context, List<FilterDisplayItem> filterItems, Map<String, Map<FilterOperation, FilterValue>> filterMap, View.OnClickListener itemActionButtonClick, List<Integer> businessActiveFilterList)
	{
		this._context = context;
		this._filterItems = filterItems;
		this._filterMap = filterMap;
		this._businessActiveFilterList = businessActiveFilterList;
		this._clearValue = itemActionButtonClick;
		this.initializeDividerDrawables();
	}

	public void changeFilterVisibleName(String columnMapping, String newFilterName)
	{
		this._filterNameAliases.put(columnMapping, newFilterName);
	}

	@Override
	public int getCount()
	{
		return _filterItems.size();
	}

	/**
	 * Falls back to the column header when no alias was registered through
	 * changeFilterVisibleName.
	 */
	public String getFilterVisibleName(IColumnInfo column)
	{
		String mapping = column.getFieldMapping();

		String filterName = this._filterNameAliases.get(mapping);

		if (filterName == null)
			filterName = column.getHeader();

		return filterName;
	}

	@Override
	public Object getItem(int position)
	{
		return _filterItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LinearLayout layout;
        try
        {
            // A recycled view is reused only when it carries a ViewHolder, which createRow always
            // attaches.
            if (convertView == null || convertView.getTag(ViewHolderTag) == null)
            {
                layout = createRow();
            }
            else
            {
                layout = (LinearLayout) convertView;
            }

            Object tag = layout.getTag(ViewHolderTag);
            ViewHolder viewHolder = (ViewHolder) tag;

            fillViewsWithData(layout, position, viewHolder);
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
            layout = new LinearLayout(_context);
        }

        return layout;
    }

	/**
	 * Reports whether the column filter at this position is static, judged by the first operation
	 * stored under its key; business filters and columns with no active filter give false. The
	 * column is read before the business check, so even a business item needs a column here.
	 */
	public boolean isStaticFilter(int position)
	{
		boolean result;

		FilterDisplayItem filterDisplayItem = _filterItems.get(position);
		IColumnInfo filterItem = filterDisplayItem.getColumn();
		String filterMapping = this.getFieldMapping(filterItem);
		result = false;

		boolean isBusinessFilter = filterDisplayItem.isBusinessFilter();
		if ( !isBusinessFilter )
		{
			Map<FilterOperation, FilterValue> filterMap = this._filterMap.get(filterMapping);
			if (filterMap != null)
			{
				Iterator<Map.Entry<FilterOperation, FilterValue>> iterator = filterMap.entrySet().iterator();
				FilterValue filterValue = iterator.next().getValue();
				result = filterValue.isStatic();
			}
		}

		return result;
	}

	public void refreshAdapter()
	{
		this.notifyDataSetChanged();
	}
	
	/**
	 * Turns a comma-separated list of stored values into display text through the column's custom
	 * value map; with no map, or an empty one, the input is returned unchanged. For example, "A,
	 * B" with the map {A: Alpha} gives "Alpha, B": each piece is trimmed, looked up, kept as it is
	 * when unknown, and rejoined with a comma and a space.
	 */
	private String choiceFromListFilterValueToDisplayValue(IColumnInfo columnInfo, String filterValue)
	{
		String result = filterValue;
		Map<String, String> customFilterValueItems = columnInfo.getCustomFilterValueItems();
		
		if (customFilterValueItems != null && !customFilterValueItems.isEmpty())
		{
			//Split na ','
			String [] values = filterValue.split(",");
			StringBuilder resultBuilder = new StringBuilder();
			int length = values.length;
			for (int i = 0; i < length; i++)
			{
				//Dodanie przecinka
				if (i > 0)
					resultBuilder.append(", ");

				String filterString = values[i];
				//Usunięcie spacji z początku i końca
				filterString = filterString.trim();

				String displayValue = customFilterValueItems.get(filterString);
				if (displayValue == null)
					displayValue = filterString;
				resultBuilder.append(displayValue);
			}
			
			result = resultBuilder.toString();
		}
		
		return result;
	}

	/**
	 * Builds a row as a vertical layout holding a horizontal content line with a divider below it.
	 * The content line holds, on the left and taking the spare width, the title above a filter
	 * icon and description; on the right are the open icon, a spacer line and the clear button.
	 */
	private LinearLayout createRow()
	{
		ViewHolder holder = new ViewHolder();
		LinearLayout result = new LinearLayout(_context);
		result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		result.setOrientation(LinearLayout.VERTICAL);
		// The holder is stored under a resource-id key, so getView can recognise the rows made
		// here.
		result.setTag(ViewHolderTag, holder);
		result.setMinimumHeight(SortRowHeight);

		ImageView divider = new ImageView(_context);
		divider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, SortDividerRowHeight));
		divider.setImageDrawable(_unselectedDivider);

		LinearLayout content = new LinearLayout(_context);
		content.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,	AbsListView.LayoutParams.WRAP_CONTENT));
		content.setPadding(0, 0, 0, 0);
		// Leaves room for the divider, so that the content and the divider together reach the
		// row's minimum height.
		content.setMinimumHeight(SortRowHeight - SortDividerRowHeight);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout leftLayout = new LinearLayout(_context);
		leftLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		leftLayout.setPadding(HPadding, 0, 0, 0);
		leftLayout.setOrientation(LinearLayout.VERTICAL);
		leftLayout.setGravity(Gravity.CENTER_VERTICAL);

		Label title = new Label(_context);
		title.setTypeface(Typeface.BOLD);
		title.setTextColor(Color.BLACK);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);

		LinearLayout bottomLayout = new LinearLayout(_context);
		bottomLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,	AbsListView.LayoutParams.WRAP_CONTENT));
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setGravity(Gravity.CENTER_VERTICAL);

		ImageView image = new ImageView(_context);
		image.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.lejek_grey));

		image.setPadding(0, 0, ImagePadding, 0);

		Label description = new Label(_context);
		description.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
		description.setEllipsize(TextUtils.TruncateAt.END);

		bottomLayout.addView(image);
		bottomLayout.addView(description);
		leftLayout.addView(title);
		leftLayout.addView(bottomLayout);

		ImageView actionImage = new ImageView(_context);
		actionImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_filter_item_open));
		actionImage.setPadding(HPadding, 0, HPadding, 0);
		actionImage.setScaleType(ImageView.ScaleType.CENTER);
		actionImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));

		HorizontalSpacer spacer = new HorizontalSpacer(_context);

		ImageView deleteImage = new ImageView(_context);
		deleteImage.setBackgroundColor(Color.TRANSPARENT);

		// funkcjonalnosc zamkniecia
		deleteImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_filter_item_clear_active));
		deleteImage.setPadding(HPadding, 0, HPadding, 0);
		deleteImage.setScaleType(ImageView.ScaleType.CENTER);
		deleteImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
		// Rows start with the clear button active; fillViewsWithData sets its real state on every
		// bind.
		deleteImage.setOnClickListener(this._clearValue);

		content.addView(leftLayout);
		content.addView(actionImage);
		content.addView(spacer);
		content.addView(deleteImage);

		result.addView(content);
		result.addView(divider);

		holder.title = title;
		holder.image = image;
		holder.description = description;
		holder.spacer = spacer;
		holder.deleteImage = deleteImage;
		holder.divider = divider;

		return result;
	}

	/**
	 * Binds one item to a row. The item counts as active when a filter object is found for it: for
	 * business items, the matching id in the active list; otherwise, the filter-map entry under
	 * the column's key. Active rows get the filter icon, the description, a highlight background,
	 * a gold spacer and the selected divider; inactive rows hide the icon and description and
	 * disable the clear button.
	 */
	private void fillViewsWithData(LinearLayout layout, int position, ViewHolder viewHolder) throws Exception
	{
		FilterDisplayItem filterDisplayItem = _filterItems.get(position);
		IColumnInfo column = filterDisplayItem.getColumn();
		String mapping = this.getFieldMapping(column);

		Label title = viewHolder.title;
		String titleText = getFilterVisibleName(column);
		title.setText(titleText);

		Object filter;
		boolean isBusinessFilter = filterDisplayItem.isBusinessFilter();
		boolean isExtraItem = filterDisplayItem.isExtraItem();
		if (isBusinessFilter)
		{
			Integer controlId = filterDisplayItem.getControlId();
			int itemIndex = this._businessActiveFilterList.indexOf(controlId);
			if (itemIndex > -1)
            {
				// The stored id only marks the filter as active; its value is not used further.
				filter = this._businessActiveFilterList.get( itemIndex );
            }
            else
            {
				filter = null;
            }
		}
		else if (isExtraItem)
		{
			if (this._filterMap.containsKey( mapping ))
            {
				filter = this._filterMap.get( mapping );
            }
            else
            {
				filter = null;
            }
		}
		else
        {
			if (this._filterMap.containsKey( mapping ))
            {
				filter = this._filterMap.get( mapping );
            }
            else
            {
				filter = null;
            }
		}


		ImageView image = viewHolder.image;
		Label description = viewHolder.description;
		HorizontalSpacer spacer = viewHolder.spacer;
		ImageView deleteImage = viewHolder.deleteImage;
		ImageView divider = viewHolder.divider;

		if ( filter == null )
		{
			image.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			layout.setBackgroundColor(Color.TRANSPARENT);
			spacer.setLineColor(HorizontalSpacer.LineColor);

			this.showDeleteImage(deleteImage, false);

			divider.setImageDrawable(_unselectedDivider);
		}
		else
		{
			image.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
			layout.setBackgroundColor(CustomColor.FILTER_LIST_ADAPTER_FILTERED_COLUMN_COLOR);
			// Gold spacer line, close to the selected divider colour set in
			// initializeDividerDrawables.
			spacer.setLineColor(Color.rgb(205, 169, 63));

			this.showDeleteImage(deleteImage, filterDisplayItem.isClearEnable());
			// The clear listener reads this position; the tag is refreshed only for active rows,
			// since only there can the button be enabled.
			deleteImage.setTag(position);

			// Business descriptions may wrap over several lines, while column descriptions are
			// kept to one.
			if (isBusinessFilter)
            {
				description.setSingleLine(false);
            }
            else
            {
				description.setSingleLine(true);
            }

			CharSequence textValue = this.getValueText(filterDisplayItem);

			if (filter instanceof String)
			{
				String text = ValueFormatter.getStringValue(textValue, null);
				description.setText(text);
			}
			else
			{
				description.setText(textValue);
			}

			divider.setImageDrawable(_selectedDivider);
		}
	}

	/**
	 * Gives the key under which a column's filter is stored. CheckableTextBox columns use the
	 * mapping of their check-box part, which requires the column to be a CheckableTextColumn;
	 * every other column uses its own field mapping.
	 */
	private String getFieldMapping(IColumnInfo column)
    {
        String mapping;

        if (column.getColumnType() == ColumnType.CheckableTextBox)
        {
            mapping = ((CheckableTextColumn) column).getCheckBoxColumnMapping();
        }
        else
        {
            mapping = column.getFieldMapping();
        }

        return mapping;
    }
	
	/**
	 * Formats a two-element range array: each non-null bound gets its label and is formatted with
	 * the given format, and a space separates the two parts only when both bounds are present.
	 * When both bounds are null, the result is an empty string.
	 */
	private String getRangeDisplayValue(Object[] values, String format) throws Exception 
	{
		StringBuilder builder = new StringBuilder("");
    	if (values[0] != null) 
    	{
    		builder.append("Od: ");
    		builder.append(ValueFormatter.getStringValue(values[0], format));
    	}
    	if (values[1] != null) 
    	{
    		if (values[0] != null)
    			builder.append(" ");
    		
    		builder.append("do: ");
    		builder.append(ValueFormatter.getStringValue(values[1], format));
    	}
		
		return builder.toString();
	}

	/**
	 * Builds the description of an active filter. Column filters are read from the filter map
	 * under the column's key and formatted by column type, and null is returned when the column
	 * has no entry. Business filters are read from the current state of their control.
	 */
	private CharSequence getValueText(FilterDisplayItem filterDisplayItem) throws Exception
	{
		CharSequence value = null;
		
		if ( !filterDisplayItem.isBusinessFilter() )
		{
			IColumnInfo column = filterDisplayItem.getColumn();
			Map<FilterOperation, FilterValue> filterValues = this._filterMap.get(this.getFieldMapping(column));
			
			if (filterValues != null)
			{
				// More than one operation on a column is rejected with a LibraryException, which
				// getView then reports.
				int size = filterValues.entrySet().size();
				Set<Map.Entry<FilterOperation, FilterValue>> filterEntry = filterValues.entrySet();
				if (size > 1)
					throw new LibraryException(Dictionary.getInstance().translate( "0ebdd711-d328-419f-a98c-93a5cd2e0877", "Nie można zdefiniowac więcej niż jednej operacji filtrowania na kolumnie.", ContextType.Error));
				
				for (Map.Entry<FilterOperation, FilterValue> entry : filterEntry)
				{
					FilterValue filterValue = entry.getValue();
					String format = null;
					ColumnType type = column.getColumnType();
                    boolean checkBoxColumn = (type == ColumnType.CheckBox || type == ColumnType.TriStateButton);
                    boolean forDynamicCheck = checkBoxColumn && column.showInFilterAsChooseFromTheList();
					
					// This test comes first, so check-box and tri-state columns shown as
					// choose-from-the-list take this branch rather than the check-box branch
					// below.
					if (type == ColumnType.ChooseFromTheList || forDynamicCheck)
					{
						String displayValue = filterValue.getDisplayValue();
						if (displayValue == null)
							{
								String tmpValue = filterValue.getValue().toString();
								// Without a display value, the raw value's text is used, with its
								// first and last characters cut off when it is longer than two;
								// for example, "[1,0]" becomes "1,0".
								if (tmpValue.length() > 2)
									value = tmpValue.substring(1, tmpValue.length() - 1);
								else
									value = tmpValue;
								if (value != null)
								{
									// For check-box columns, every 1 and 0 in the text is replaced
									// by the Yes and No labels; other columns go through the
									// custom value map.
									if (checkBoxColumn && (value.toString().contains("1") || value.toString().contains("0")))
										value = value.toString().replace("1", Yes).replace("0", No);
									else
										value = this.choiceFromListFilterValueToDisplayValue(column, value.toString());
								}
							}
						else
							{
								value = displayValue;
							}
						
					}
					else if (type == ColumnType.Date || type == ColumnType.Number) //DateTimeRange
					{
                        format = column.getFormat();
                		// Date and number filters store their bounds as an Object array, which
                		// getRangeDisplayValue reads.
                		value = getRangeDisplayValue((Object[]) filterValue.getValue(), format);
					}
					else if (type == ColumnType.TriStateButton || type == ColumnType.CheckBox || type == ColumnType.CheckableTextBox)
					{
						Object fValue = filterValue.getValue();
						if (fValue instanceof String)
						{
							String strValue = (String)filterValue.getValue();
							// A value of "1", or any value under the IsNotEqualTo operation, shows
							// as Yes; otherwise "0" shows as No and anything else as NTAVL.
							if (strValue.equals("1") || entry.getKey().equals(FilterOperation.IsNotEqualTo))
								value = Yes;
							else
								if (fValue.equals("0"))
									value = No;
								else
									value = NTAVL;
						}
						else if (fValue instanceof List)
						{
							value = filterValue.getDisplayValue();
						}
					}
					else
					{
						value = filterValue.getValue().toString();
					}	
				}
			}
		}
		else
		{
			IControl control = filterDisplayItem.getControl();
			
			if ( control instanceof ComboBox )
			{
				ComboBox combo = (ComboBox)control;
				// Multi-choice combo boxes describe all their selected entries; single-choice ones
				// show only the selected text.
				if ( combo.getManager().isMultiChoice() )
				{
					value = combo.getManager().getSelectedTextList();
				}
				else
				{
					value = combo.getSelectedText();	
				}
			}
			else if ( control instanceof DateTimeRange ) 
			{
				// The format comes from the item's column and defaults to "DS" when the column has
				// none.
				String format = filterDisplayItem.getColumn().getFormat();
				if (format == null)
					format = "DS";
				
				DateTimeRange dateTimeRange = (DateTimeRange) control;
				value = getRangeDisplayValue(new Object[]{dateTimeRange.getDateTimeBegin(), dateTimeRange.getDateTimeEnd()}, format);
			}
			else if ( control instanceof CheckBox )
			{
				if ( ((CheckBox)control).getIsChecked() )
                    value = Yes;
				else
					value = No;
			}
			else if (control instanceof DatePickerView)
			{
				value = ((DatePickerView)control).getDate().toLocaleString();
			}
			else if ( control instanceof ICustomFilter )
			{
				value = ((ICustomFilter)control).getTextValue();
			}
			else
			{
				// Controls of any other type are rejected; the accepted types are the same five
				// that getControlId recognises.
				throw new LibraryException(Dictionary.getInstance().translate( "34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontorlki filtru biznesowego.", ContextType.Error));
			}
		}
		
		return value;
	}

	/**
	 * Selected rows get a divider with gold top and bottom lines; unselected rows use a divider
	 * with its default colours.
	 */
	private void initializeDividerDrawables()
	{
		int selectedDividerColor;

		selectedDividerColor = Color.rgb(214, 179, 80);

		_unselectedDivider = new DividerDrawable();


		_selectedDivider = new DividerDrawable();
		_selectedDivider.setTopLineColor(selectedDividerColor);
		_selectedDivider.setBottomLineColor(selectedDividerColor);
	}

	/**
	 * Switches between the active and inactive clear icons, and enables the button only when it is
	 * shown as active.
	 */
	private void showDeleteImage(ImageView deleteImage, boolean show )
	{
		deleteImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable( show ? R.drawable.ico_filter_item_clear_active : R.drawable.ico_filter_item_clear_inactive));
		deleteImage.setEnabled(show);
	}

	/**
	 * References to a row's child views, kept in the row's tag so that binding does not search the
	 * view tree.
	 */
	static class ViewHolder
	{
		public Label title;
		public ImageView image;
		public Label description;
		public HorizontalSpacer spacer;
		public ImageView deleteImage;
		public ImageView divider;
	}
}
