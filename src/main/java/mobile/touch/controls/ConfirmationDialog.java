/*
 * Wraps a MessageDialog as a delete confirmation with localized title and button labels.
 * createDialog must run before setActionListener, showDialog or closeDialog, since those use the
 * dialog it creates and throw NullPointerException before it exists. The cancel button closes the
 * dialog, and the action button runs whatever listener the caller sets.
 */
package mobile.touch.controls;

import android.content.Context;
import android.view.View;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

public class ConfirmationDialog
{
    /**
     * The labels are resolved through the Dictionary once, when the class loads.
     */
    private final static String Title = 
            Dictionary.getInstance().translate("7294882d-1609-46c3-b181-351b6b2c091a", "Potwierdź usunięcie", ContextType.UserMessage);
    
    private final static String Yes = 
            Dictionary.getInstance().translate("79b37300-9816-486e-8e00-c92fcd729b79", "Tak, usuń", ContextType.UserMessage);
    
    private final static String No = 
            Dictionary.getInstance().translate("6ce2e4a9-c7ee-45bb-be43-15c6f746ee6c", "Nie", ContextType.UserMessage);
    
    private MessageDialog _dialog;
    
    public ConfirmationDialog()
    {
        
    }
    
    public void closeDialog()
    {
        _dialog.closeDialog();
    }
    
    public void createDialog(Context context, String question)
            throws Exception
    {
        // Each call replaces any earlier dialog, so an action listener set before this call is not
        // carried over.
        _dialog = new MessageDialog();
        
        _dialog.createDialog(context, Title, question);
        
        _dialog.setActionButtonText(Yes);
        _dialog.setActionButtonStyle(ButtonStyle.Blue);
        
        _dialog.setCancelButtonText(No);
        _dialog.setCancelButtonStyle(ButtonStyle.Grey);
        
        // The cancel listener closes the dialog and returns true.
        _dialog.setCancelButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View element)
            {
                _dialog.closeDialog();
                return true;
            }
        });
    }
    
    public void setActionListener(OnClickListener listener)
    {
        _dialog.setActionButtonListener(listener);
    }
    
    
    public void showDialog()
    {
        _dialog.showDialog();
    }
    
}
