/*
 * Shows an error message dialog when a ShowErrorDialogEvent is posted on the default EventBus. The
 * constructor registers the instance and free unregisters it. One MessageDialog is created on the
 * first show and then reused, with its title, message, button text and listener replaced on each
 * call.
 */
package neon.core.synchronize.shared;

import android.content.Context;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import neon.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ErrorDialog {

    private static final String ERROR_TEXT;
    private static final String TRY_AGAIN_TEXT;

    static {
        Dictionary dict = Dictionary.getInstance();
        ERROR_TEXT = dict.translate("3710e773-c142-41ee-8f9f-eb19c5d58832", "Błąd", ContextType.UserMessage);
        TRY_AGAIN_TEXT = dict.translate("19b7b532-d2da-4483-bfb9-6d7f91c57daf", "Spróbuj ponownie", ContextType.UserMessage);
    }

    private final Context _context;
    private MessageDialog _errorDialog;

    public ErrorDialog(Context context) {
        _context = context;
        EventBus.getDefault().register(this);
    }

    public void free() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ShowErrorDialogEvent showErrorDialogEvent) {
        try {
            show(showErrorDialogEvent.getTitle(), showErrorDialogEvent.getMessage(), showErrorDialogEvent.getActionButtonText(), showErrorDialogEvent.getActionButtonListener());
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * A null or empty title or button text falls back to the translated defaults, while the
     * message is used as given. For example, the two-argument ShowErrorDialogEvent leaves both
     * null, so the dialog shows ERROR_TEXT and TRY_AGAIN_TEXT.
     */
    public void show(String title, String message, String actionButtonText, OnClickListener listener) throws Exception {
        String dialogTitle = ((title == null) || title.isEmpty()) ? ERROR_TEXT : title;
        String dialogActionButtonText = ((actionButtonText == null) || actionButtonText.isEmpty()) ? TRY_AGAIN_TEXT : actionButtonText;

        if (_errorDialog == null) {
            _errorDialog = new MessageDialog();
            _errorDialog.createDialog(_context, dialogTitle, message, R.drawable.error_icon);
        } else {
            _errorDialog.setDialogTitle(dialogTitle);
            _errorDialog.setMessage(message);
        }
        // The button text and listener are set on every call, so a null listener here replaces
        // whatever listener a previous error set.
        _errorDialog.setActionButtonText(dialogActionButtonText);
        _errorDialog.setActionButtonListener(listener);
        _errorDialog.showDialog();
    }
}
