/*
 * Shows an information dialog with an action button and a cancel button when a
 * ShowInformationDialogEvent is posted on the default EventBus. The constructor registers the
 * instance and free unregisters it. A single MessageDialog is built on the first show and reused
 * after that.
 */
package neon.core.synchronize.shared;

import android.content.Context;

import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import neon.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InformationDialog {

    private final Context _context;
    private MessageDialog _dialog;

    public InformationDialog(Context context) {
        _context = context;
        EventBus.getDefault().register(this);
    }

    public void free() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ShowInformationDialogEvent showInformationDialogEvent) {
        try {
            show(showInformationDialogEvent.getTitle(),
                    showInformationDialogEvent.getMessage(),
                    showInformationDialogEvent.getActionButtonText(),
                    showInformationDialogEvent.getActionButtonListener(),
                    showInformationDialogEvent.getCancelButtonText(),
                    showInformationDialogEvent.getCancelButtonListener());
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Unlike ErrorDialog, no defaults are applied: each value goes to the dialog as given,
     * including null. The icon is fixed when the dialog is first created.
     */
    public void show(String title, String message, String actionButtonText, OnClickListener actionButtonListener, String cancelButtonText, OnClickListener cancelButtonListener) throws Exception {
        if (_dialog == null) {
            _dialog = new MessageDialog();
            _dialog.createDialog(_context, title, message, R.drawable.error_icon);
        } else {
            _dialog.setDialogTitle(title);
            _dialog.setMessage(message);
        }
        _dialog.setActionButtonListener(actionButtonListener);
        _dialog.setActionButtonText(actionButtonText);
        // The cancel text and listener are overwritten on every call, so an event built without
        // them replaces those set by an earlier show with null.
        _dialog.setCancelButtonText(cancelButtonText);
        _dialog.setCancelButtonListener(cancelButtonListener);
        _dialog.showDialog();
    }
}
