/*
 * Immutable carrier for the title, the message, and the texts and listeners of two buttons that
 * InformationDialog shows. It performs no checks, and InformationDialog passes every value, null
 * included, straight to the dialog.
 */
package neon.core.synchronize.shared;

import zallatia.controls.dialog.OnClickListener;

public class ShowInformationDialogEvent {

    private final String _title;
    private final String _message;
    private final String _actionButtonText;
    private final OnClickListener _actionButtonListener;
    private final String _cancelButtonText;
    private final OnClickListener _cancelButtonListener;

    public ShowInformationDialogEvent(String title, String message, String actionButtonText, OnClickListener actionButtonListener, String cancelButtonText, OnClickListener cancelButtonListener) {
        _title = title;
        _message = message;
        _actionButtonText = actionButtonText;
        _actionButtonListener = actionButtonListener;
        _cancelButtonText = cancelButtonText;
        _cancelButtonListener = cancelButtonListener;
    }

    /**
     * Delegates with a null cancel text and listener. Since InformationDialog sets the cancel
     * values on every show, this replaces any cancel button settings left by an earlier event with
     * null.
     */
    public ShowInformationDialogEvent(String title, String message, String actionButtonText, OnClickListener actionButtonListener) {
        this(title, message, actionButtonText, actionButtonListener, null, null);
    }

    public OnClickListener getActionButtonListener() {
        return _actionButtonListener;
    }

    public String getActionButtonText() {
        return _actionButtonText;
    }

    public OnClickListener getCancelButtonListener() {
        return _cancelButtonListener;
    }

    public String getCancelButtonText() {
        return _cancelButtonText;
    }

    public String getMessage() {
        return _message;
    }

    public String getTitle() {
        return _title;
    }
}
