/*
 * Shows a dialog where the user either picks a label from a list or types a custom one, and the
 * action button is enabled only while the text box holds text. The constructor calls initialize to
 * build the list, caption and text box inside a scroll panel, then hands that panel to the dialog
 * builder. setDataSource fills the list, and tapping a row copies that row's text into the text
 * box. Callers attach their own handler with setButtonOkOnClickListener, call showDialog, and read
 * the result with getTextBoxValue. The cancel button dismisses the dialog.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;

import zallatia.common.CustomColor;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.Label;
import zallatia.controls.ScrollPanel;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.textbox.TextBox;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.address.usemode.UseModeCollection;

import neon.core.R;

public class DialogUseMode
{
    private static final String CANCEL = Dictionary.getInstance().translate("08ed749f-6e8c-44fe-ae66-2a6d030c501c", "Anuluj", ContextType.UserMessage);
    private static final String CUSTOM_TITLE = Dictionary.getInstance().translate("f9cfe891-411f-4079-ada0-a573ecc82e30", "Etykieta własna", ContextType.UserMessage);
    private static final String OK = Dictionary.getInstance().translate("c93c6e0e-2408-44e1-8184-7383c22cc369", "Gotowe", ContextType.UserMessage);
    private static final String TITLE = Dictionary.getInstance().translate("9525c950-69e6-4f51-a4f2-c7605a85c512", "Etykieta", ContextType.UserMessage);
    /**
     * Passed to setMaxLength, so a typed custom label is capped at 100 characters.
     */
    private static final int MAX_USE_NAME_LENGTH = 100;
    private ChoiceList _listView;
    /**
     * Forwards every text-box change to handleValueChanged, which keeps the action button's
     * enabled state in step with the text.
     */
    private OnValueChanged _valueChanged = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            DialogUseMode.this.handleValueChanged();
        }
    };
    private ScrollPanel _scrollPanel;
    private final Context _context;
    private Dialog _dialog;
    private TextBox _textBox;

    public DialogUseMode(Context context) throws Exception
    {
        this._context = context;

        Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(TITLE);
        builder.setTitleIcon(R.drawable.ic_dialog_menu_generic);

        // This must run before setContentView because initialize is what creates _scrollPanel.
        // Otherwise the builder would receive null.
        this.initialize();
        builder.setContentView(this._scrollPanel);
        builder.setActionButtonText(OK);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setCancelButtonText(CANCEL);
        builder.setCancelButtonStyle(ButtonStyle.Grey);

        OnClickListener dialogCancel = new OnClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                DialogUseMode.this.handleDialogCancel();
                return true;
            }
        };
        builder.setCancelButtonListener(dialogCancel);
        this._dialog = builder.create();
        // The text box is empty when the dialog is created, so the action button starts disabled.
        // handleValueChanged turns it on once text appears.
        this._dialog.getBottomButtons().setActionButtonEnabled(false);
    }

    public void cancelDialog()
    {
        this._dialog.dismiss();
    }

    /**
     * Returns the current text. This is an empty string, not null, when nothing has been typed or
     * picked.
     */
    public String getTextBoxValue()
    {
        Editable result = this._textBox.getText();
        return result.toString();
    }

    /**
     * Builds new views and stacks them in a new scroll panel in a fixed order: the choice list on
     * top, then the caption, then the text box.
     */
    public void initialize()
    {
        int padding = 5;

        Label textView = new Label(this._context);
        this._textBox = new TextBox(this._context);
        this._listView = new ChoiceList(this._context);

        this._textBox.setMaxLength(MAX_USE_NAME_LENGTH);
        this._textBox.setOnValueChanged(this._valueChanged);

        // The two leading spaces indent the caption text slightly inside its padding.
        textView.setText("  " + CUSTOM_TITLE);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTypeface(Typeface.BOLD);
        textView.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);

        this._listView.setBackgroundColor(CustomColor.DefaultDialogBackground);
        this._listView.setCacheColorHint(Color.WHITE);

        this._scrollPanel = new ScrollPanel(this._context);
        this._scrollPanel.addView(this._listView);
        this._scrollPanel.addView(textView);
        this._scrollPanel.addView(this._textBox);
    }

    /**
     * The listener is attached to the action button, which stays disabled until the text box is
     * non-empty.
     */
    public void setButtonOkOnClickListener(OnClickListener listener)
    {
        this._dialog.setActionButtonListener(listener);
    }

    public void setDataSource(UseModeCollection useModeCollection)
    {
        final List<ChoiceListRow> dataSource = this.createDataSource(useModeCollection);
        ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(this._context, dataSource, 1);
        this._listView.setAdapter(adapter);

        adapter.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row id is cast to int and used as an index into dataSource. This relies on
                // the id matching the index that createDataSource gave the row. For a collection
                // "Home", "Work", tapping "Work" finds row (1, "Work") and puts "Work" in the text
                // box.
                ChoiceListRow selectedItem = dataSource.get((int) id);
                String value = selectedItem.getDisplayValue();

                DialogUseMode.this._textBox.setText(value);
            }
        });
    }

    public void showDialog()
    {
        this._dialog.show();
    }

    /**
     * Rows are numbered from 0 in the collection's iteration order. An empty collection gives an
     * empty list, so the dialog shows only the custom-label field.
     */
    private List<ChoiceListRow> createDataSource(UseModeCollection useModeCollection)
    {
        List<ChoiceListRow> result = new ArrayList<ChoiceListRow>();

        int index = 0;

        for (String item : useModeCollection)
        {
            ChoiceListRow row = new ChoiceListRow(index, item);
            result.add(row);
            index++;
        }
        return result;
    }

    private void handleDialogCancel()
    {
        this.cancelDialog();
    }

    private void handleValueChanged()
    {
        String value = this.getTextBoxValue();
        // Any non-empty text enables the button, even a single space. Clearing the box disables it
        // again.
        boolean hasValue = !value.isEmpty();
        this._dialog.getBottomButtons().setActionButtonEnabled(hasValue);
    }
}
