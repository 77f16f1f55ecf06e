/*
 * Builds list rows for a choice dialog from an IDataSource, in one of two shapes chosen by the
 * choice mode: a plain text row for single choice, or a panel with a label and a check box for
 * multiple choice. getView reuses a recycled row when given one, then fills it with the row's
 * display text, looked up by _displayMapping, and for multiple choice with the selection state
 * read from the data source. Clicks are passed to the listener set by setOnItemClickListener with
 * a null AdapterView, the clicked view, the position and the row's item id.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Panel;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

public class ChoiceListAdapter extends BaseAdapter
{
	private final Context _context;
	/**
	 * Both paddings are computed once, when the class loads, through DisplayMeasure.
	 */
	private static final int HorizontalPadding;
	private static final int VerticalPadding;
	protected final IDataSource _dataSource;
	protected final String _displayMapping;
	protected AdapterView.OnItemClickListener _onItemClickListener;
	private int _choiceMode;
	
	/**
	 * Child positions inside a multiple-choice row; they must match the order in which
	 * createMultiView adds the text view and the check box.
	 */
	private static final int MultiRowTextIndex = 0;
	private static final int MultiRowCheckBoxIndex = 1;
	
	static
	{
		HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(6);
		VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(11);
	}
	
	public ChoiceListAdapter(Context context, IDataSource dataSource, String displayMapping, int choiceMode)
    {
		super();
		
		_context = context;
    	_dataSource = dataSource;
    	_displayMapping = displayMapping;
    	_choiceMode = choiceMode;
    }
	
	@Override
	public int getCount() 
	{
		// Count and rows are read from the data source on each call; nothing is cached here.
		return _dataSource.getCount();
	}

	@Override
	public Object getItem(int position) 
	{
		DataRow row;
		
		row = _dataSource.getRow(position);
        
		return row;
	}

	@Override
	public long getItemId(int position)
	{
		DataRow row;
		long result;
		
		row = (DataRow)getItem(position);
		// The row's own item id, widened to long, not the position.
		result = row.getItemId();
		
		return result;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View result;
		
		try
		{			
			// A recycled view is assumed to have the shape of the current choice mode, since
			// fillViewWithData casts it to TextView or Panel.
			if (convertView == null)
				result = createView();
			else
				result = convertView;
				
			fillViewWithData(result, position);
		}
		catch (Exception ex)
		{
			// Any failure while building or filling a row is reported and replaced by an empty
			// View, so the list still gets a row at this position.
			ExceptionHandler.handleException(ex);
			result = new View(_context);
		}
				
		return result;
	}
	
	/**
	 * Ustawia listner wywoływany po kliknijęciu elementu
	 * @param onItemClickListener
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{
		_onItemClickListener = onItemClickListener;
	}
	
	protected void fillSingleView(TextView view, final DataRow row, final int position)
	{		
    	String displayValue;

		displayValue = row.getValueAsString(_displayMapping);
		view.setText(displayValue);
        view.setClickable(true);

        // The listener is replaced on each bind because recycled views move to new positions; it
        // captures this row and position. The null check runs at click time, so a listener set
        // later still takes effect.
        view.setOnClickListener(new View.OnClickListener()
        {	
            @Override
            public void onClick(View v) 
            {
            	if (_onItemClickListener != null)
            		_onItemClickListener.onItemClick(null, v, position, row.getItemId());
            }
        });
	}
	
	private View createMultiView()
	{
		Panel result;
		CheckBox checkBox;
		TextView textView;
		
		result = new Panel(_context);
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		
		textView = new TextView(_context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		textView.setTextSize(14);
		textView.setTextColor(CustomColor.LABEL_TEXT_COLOR);		
        result.addView(textView);
        
		checkBox = new CheckBox(_context);
		checkBox.setStyle(CheckBoxStyle.Light);
		checkBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        result.addView(checkBox);

        return result;
	}
	
	private View createSingleView()
	{
		TextView result;
		
        result = new TextView(_context);
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1));
        result.setTextSize(14);
        result.setTextColor(CustomColor.LABEL_TEXT_COLOR);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        
        return result;
	}
	
	private View createView()
	{
		View result;
		
		result = null;
		
		// Only single and multiple modes produce a view; the other modes leave the result null.
		switch(_choiceMode)
		{
			case AbsListView.CHOICE_MODE_NONE:
			{
				// Nie powinno takiej wartości tutaj byc			
				break;
			}
			
			case AbsListView.CHOICE_MODE_SINGLE:
			{
				result = createSingleView();
				break;
			}
			
			case AbsListView.CHOICE_MODE_MULTIPLE:
			{
				result = createMultiView();
				break;
			}
			
			case AbsListView.CHOICE_MODE_MULTIPLE_MODAL:
			{
				// Nie ma takiej wartości u nas narazie
				break;
			}
		}
		
		return result;
	}
	
	private void fillMultiView(Panel view, final DataRow row, final int position)
	{
		CheckBox checkBox;
		TextView textView;
		String displayValue;
		boolean checked;
		
		textView = (TextView)view.getChildAt(MultiRowTextIndex);
		checkBox = (CheckBox)view.getChildAt(MultiRowCheckBoxIndex);
		
		
		displayValue = row.getValueAsString(_displayMapping);
		
		textView.setText(displayValue);
		
		// The checked state comes from the data source on every bind rather than being kept in the
		// view.
		checked = _dataSource.isSelected(row);
		
		checkBox.setIsChecked(checked);
		
		// In multiple mode only the check box reacts to clicks; the text view gets no listener
		// here.
		checkBox.setOnClickListener(new View.OnClickListener()
        {   
            @Override
            public void onClick(View v) 
            {
               if (_onItemClickListener != null)
            		_onItemClickListener.onItemClick(null, v, position, row.getItemId());              
            }
        });
	}
	
	private void fillViewWithData(View view, int position)
	{
		DataRow row;
		
		// The row is fetched through getItem, the same path getItemId uses.
		row = (DataRow)getItem(position);
		
		switch(_choiceMode)
		{
			case AbsListView.CHOICE_MODE_NONE:
			{
				// Nie powinno takiej wartosci tutaj byc
				
				break;
			}
			
			case AbsListView.CHOICE_MODE_SINGLE:
			{
				fillSingleView((TextView)view, row, position);
				
				break;
			}
			
			case AbsListView.CHOICE_MODE_MULTIPLE:
			{
				fillMultiView((Panel)view, row, position);
				
				break;
			}
			
			case AbsListView.CHOICE_MODE_MULTIPLE_MODAL:
			{
				// Nie ma takiej wartości u nas narazie
				break;
			}
		}
	}
}
