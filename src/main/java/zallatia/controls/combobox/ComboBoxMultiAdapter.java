/*
 * Adapter that shows a list of chosen rows, each with its display text and a remove button. Rows
 * are kept in an internal list filled from the constructor and setDataSource. getView builds a
 * panel with a label and a button only when no view is recycled, then rebinds it on every call. A
 * press on a row's remove button is reported through the item click listener with a null parent,
 * the row position and the row id.
 */
package zallatia.controls.combobox;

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
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.choicelist.ChoiceListRow;

import java.util.ArrayList;
import java.util.List;

public class ComboBoxMultiAdapter extends BaseAdapter {

	private static final float ListTextSize = 14.7f;
	private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(6);
	private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(11);
	/**
	 * Child indexes inside the row panel, matching the order in which createView adds the label
	 * and the button.
	 */
	private static final int SelectableRowTextIndex = 0;
	private static final int SelectableRowIconIndex = 1;

	/**
	 * Holds its own list, so later changes to the caller's list are not seen until setDataSource
	 * is called.
	 */
	private final List<ChoiceListRow> _dataSource = new ArrayList<ChoiceListRow>();
	private final Context _context;
	private AdapterView.OnItemClickListener _onItemClickListener;
	/**
	 * Enabled state for remove buttons; it is reapplied on each bind, so a change shows on rows
	 * drawn afterwards.
	 */
	private boolean _activeRemoveImage = true;

	public ComboBoxMultiAdapter(Context context, List<ChoiceListRow> dataSource) {
		_context = context;
		_dataSource.addAll(dataSource);
	}

	@Override
	public int getCount() {
		return _dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		ChoiceListRow row = _dataSource.get(position);
		return row;
	}

	/**
	 * Uses the row's own id, not its position.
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

		// Recycled views are reused as they are; fillViewWithData overwrites the text, button
		// state and listener so the view shows the new row.
		if (convertView == null) {
			result = createView();
		} else {
			result = convertView;
		}

		fillViewWithData(result, position);
		return result;
	}

	public void setActiveRemoveImage(boolean activeRemoveImage) {
		_activeRemoveImage = activeRemoveImage;
	}

	/**
	 * A null list is ignored and keeps the current rows; this method does not call
	 * notifyDataSetChanged itself.
	 */
	public void setDataSource(List<ChoiceListRow> dataSource) {
		if (dataSource != null) {
			_dataSource.clear();
			_dataSource.addAll(dataSource);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this._onItemClickListener = onItemClickListener;
	}

	private View createView() {
		Panel result = new Panel(_context);
		result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		result.setGravity(Gravity.CENTER_VERTICAL);

		Label textView = new Label(_context);
		textView.setTypeface(0);
		// Weight 1 lets the label take the width left over after the remove button.
		textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		textView.setPadding(HorizontalPadding, VerticalPadding, 0, VerticalPadding);
		textView.setTextSize(ListTextSize);
		textView.setTextColor(CustomColor.LIST_TEXT_COLOR);
		result.addView(textView);

		ImageButton removeButton = ControlsConstant.createDateTimeClearButton(_context);
		removeButton.setClickable(true);
		removeButton.setEnabled(_activeRemoveImage);
		result.addView(removeButton);

		return result;
	}

	private void fillViewWithData(Panel view, final ChoiceListRow row, final int position) {
		TextView textView = (TextView) view.getChildAt(SelectableRowTextIndex);
		ImageButton removeButton = (ImageButton) view.getChildAt(SelectableRowIconIndex);

		String displayValue = row.getDisplayValue();

		textView.setText(displayValue);

		removeButton.setEnabled(_activeRemoveImage);
		// A new listener is bound on each call so the button reports the position and row this
		// view now shows.
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (_onItemClickListener != null) {
					_onItemClickListener.onItemClick(null, view, position, row.getId());
				}
			}
		});
	}

	private void fillViewWithData(View view, int position) {
		ChoiceListRow row = (ChoiceListRow) getItem(position);

		fillViewWithData((Panel) view, row, position);
	}
}
