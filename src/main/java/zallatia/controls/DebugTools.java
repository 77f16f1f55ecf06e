/*
 * Shows a debug dialog for one data row: the table name is the title, and a scrollable text body
 * holds the row's item id followed by one "column: value" line per column.
 */
package zallatia.controls;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import zallatia.data.DataRow;

public class DebugTools {

	public static void showDataRowInfo(View rowView, DataRow dataRow) {
		String tableName = dataRow.getTable().getName();
		int itemId = dataRow.getItemId();

		StringBuilder builder = new StringBuilder();

		builder.append(tableName);
		String label = builder.toString();

		// The scroll view lets rows with many columns grow past the dialog height.
		ScrollView dialogLayout = new ScrollView(rowView.getContext());
		ViewGroup.LayoutParams scroll_lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		dialogLayout.setLayoutParams(scroll_lp);

		Dialog rowInfo = new Dialog(rowView.getContext());
		rowInfo.setTitle(label);

		// The same builder is reused for the body, so it is cleared after the title string has
		// been taken from it.
		builder.setLength(0);

		builder.append("Id wiersza w kolekcji: ");
		builder.append(itemId);
		builder.append("\n");
		builder.append("\n");
		builder.append("Zawartość:");
		builder.append("\n");
		builder.append("\n");

		int colCount = dataRow.getColumnCount();

		for (int i = 0; i < colCount; i++) {
			String colName = dataRow.getColumnName(i);
			Object rowValue = dataRow.getValueAsObject(i);
			builder.append(colName);
			builder.append(": ");
			// A null value is appended as the text "null" instead of failing.
			builder.append(rowValue);
			builder.append("\n");

		}

		TextView tv = new TextView(rowView.getContext());
		tv.setText(builder.toString());
		dialogLayout.addView(tv);
		rowInfo.setContentView(dialogLayout);
		rowInfo.show();

	}
}
