/*
 * A button that shows an address's use mode and opens a DialogUseMode listing the entries of a
 * UseModeCollection. Each constructor hands its arguments to the matching Button constructor and
 * then runs initialize, which attaches the click listener, sets the width and builds the dialog
 * with the collection as its data source. A click shows the dialog; the dialog's OK button copies
 * the dialog's text box value into the button's text and closes the dialog.
 */
package mobile.touch.controls.address.usemode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;

import mobile.touch.controls.DialogUseMode;

public class UseModeButton extends Button
{
    private static final int Ems = 7;
    /**
     * Both listeners are field initializers, so they exist before any constructor body calls
     * initialize.
     */
    private final View.OnClickListener _onClick = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(View arg0)
        {
            UseModeButton.this.handleClick();
        }
    };
    private final zallatia.controls.dialog.OnClickListener _useModeSelected = new zallatia.controls.dialog.OnClickListener()
    {
        @Override
        public boolean onClick(View v)
        {
            UseModeButton.this.handleUseModeSelected();
            return true;
        }
    };

    private DialogUseMode _choiceDialog;
    
    private UseModeCollection _useModeCollection;
    
    public UseModeButton(Context context, AttributeSet attrs, int defStyle, UseModeCollection useModeCollection) throws Exception
    {
        super(context, attrs, defStyle);
        initialize(context, useModeCollection);
    }

    public UseModeButton(Context context, AttributeSet attrs, UseModeCollection useModeCollection) throws Exception
    {
        super(context, attrs);
        initialize(context, useModeCollection);
    }

    public UseModeButton(Context context, UseModeCollection useModeCollection) throws Exception
    {
        super(context);
        initialize(context, useModeCollection);
    }

    /**
     * Left empty, so no server rule check is attached to this button.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
    }

    protected void handleClick()
    {
        _choiceDialog.showDialog();
    }

    protected void handleUseModeSelected()
    {
        // The value is read from the dialog's text box rather than taken straight from the
        // collection.
        String value = _choiceDialog.getTextBoxValue();

        setTextValue(value);
        _choiceDialog.cancelDialog();
    }

    private DialogUseMode createChoiceDialog(Context context) throws Exception
    {
        DialogUseMode result = new DialogUseMode(context);        
        result.setDataSource(_useModeCollection);
        result.setButtonOkOnClickListener(_useModeSelected);

        return result;
    }

    private void initialize(Context context, UseModeCollection useModeCollection) throws Exception
    {
        setOnClickListener(_onClick);
        // Makes the button exactly seven ems wide.
        setEms(Ems);
        
        // Has to be assigned before createChoiceDialog, which passes it to the dialog as the data
        // source.
        _useModeCollection = useModeCollection;

        //dialog for selecting the use mode value
        _choiceDialog = createChoiceDialog(context);
    }
}
