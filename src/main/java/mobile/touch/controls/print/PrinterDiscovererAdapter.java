/*
 * Lists discovered printers in a choice list. Each row renders as its display name in bold colour,
 * then on a second line a translated MAC address label and the row's value, and a click on the
 * row's text view goes to the adapter's item click listener. Rows can be appended one at a time or
 * all removed. Both changes reset _filteredSource first and then call notifyDataSetChanged.
 */
package mobile.touch.controls.print;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;

import java.util.List;

public class PrinterDiscovererAdapter extends ChoiceListCollectionAdapter
{
    /**
     * Translated once per adapter instance and reused as the label in every row.
     */
    private String MACAddressText =
	    Dictionary.getInstance().translate("ad88e577-253c-4889-84f3-f869627a947d", "Adres MAC", ContextType.UserMessage);

    public PrinterDiscovererAdapter(Context context, List<ChoiceListRow> dataSource, int choiceMode)
    {
	super(context, dataSource, choiceMode);
    }

    public void addRow(ChoiceListRow choiceListRow)
    {
	_filteredSource = null;
	_dataSource.add(choiceListRow);
	notifyDataSetChanged();
    }

    public void clear()
    {
	_filteredSource = null;
	_dataSource.clear();
	notifyDataSetChanged();
    }

    @Override
    protected void fillSingleView(TextView textView, final ChoiceListRow row, final int position)
    {
	String columnValue = row.getDisplayValue();
	// The row's value is the MAC address and must be a String, or this cast throws
	// ClassCastException.
	String macAddress = (String) row.getValue();

	SpannableStringBuilder text = new SpannableStringBuilder();

	// Only this first part is null-checked before appending; the label and MAC parts are appended
	// as returned.
	SpannableString formatedText = SpannableTextUtils.createFormatedText(columnValue, 0xff134b89, 14.7f,
		Typeface.BOLD);
	if (formatedText != null)
	    text.append(formatedText);

	text.append("\n");
	formatedText = SpannableTextUtils.createFormatedText(MACAddressText, CustomColor.DEFAULT_TEXT_COLOR, 12f,
		Typeface.NORMAL);
	text.append(formatedText);

	text.append(": ");
	formatedText = SpannableTextUtils.createFormatedText(macAddress, 0xff000000, 12f, Typeface.BOLD);
	text.append(formatedText);
	textView.setText(text);

	textView.setClickable(true);
	textView.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View view)
	    {
		// The parent argument is passed as null; the listener receives the clicked text view, the
		// row's position and the row's id.
		if (_onItemClickListener != null)
		    _onItemClickListener.onItemClick(null, view, position, row.getId());
	    }
	});
    }
}
