/*
 * Adapts a DataTable into one-line text rows. Each row shows the column named by the column
 * mapping and carries the value-mapping column's value as the row view's tag. The row checked in
 * the owning list gets a green background, and the others are transparent. Item ids are simply
 * positions.
 */
package zallatia.controls.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zallatia.common.exception.ExceptionHandler;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

public class ListViewAdapter extends BaseAdapter {

	private final Context _context;
	private final LayoutInflater _inflater;
	private final DataTable _dataTable;
	private final String _columnMapping;
	private final String _valueMapping;

	public ListViewAdapter(Context context, DataTable dataTable, String columnMapping, String valueMapping) {
		_context = context;
		_inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_dataTable = dataTable;

		_columnMapping = columnMapping;

		_valueMapping = valueMapping;

	}

	@Override
	public int getCount() {
		// The count comes from fullSize, so get must accept every index below it.
		return _dataTable.getRows().fullSize();
	}

	@Override
	public Object getItem(int position) {
		return _dataTable.getRows().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		try {
			// Any failure while building the row is reported and replaced by an empty View, so the
			// list keeps drawing.
			view = createViewFromResource(position, convertView, parent, android.R.layout.simple_list_item_1);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
			view = new View(_context);
		}
		return view;
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		// The parent must be a framework ListView, because the checked state is read from it.
		android.widget.ListView listView = (android.widget.ListView) parent;
		TextView textView;
		if (convertView == null) {
			textView = (TextView) _inflater.inflate(resource, parent, false);
		} else {
			// Recycled views are reused as is, assuming they came from the same one-TextView
			// layout.
			textView = (TextView) convertView;
		}
		fillData(position, textView);

		// The background is set in both branches because a recycled view may still carry the
		// previous row's color.
		if (listView.isItemChecked(position)) {
			textView.setBackgroundColor(Color.GREEN);
		}
		else {
			textView.setBackgroundColor(Color.TRANSPARENT);
		}
		return textView;
	}

	private void fillData(int position, TextView view) {
		DataRowCollection rows = _dataTable.getRows();
		DataRow row = rows.get(position);
		String text = row.getValueAsString(_columnMapping);
		Object value = row.getValueAsObject(_valueMapping);
		view.setText(text);
		// The mapped value rides on the tag, so it can be read back from the row view.
		view.setTag(value);
	}
}
