/*
 * Immutable carrier for the values ErrorDialog shows. Any field may be null, and ErrorDialog
 * replaces a null or empty title or button text with its own defaults.
 */
package neon.core.synchronize.shared;

import zallatia.controls.dialog.OnClickListener;

public class ShowErrorDialogEvent {

    private final String _title;
    private final String _message;
    private final String _actionButtonText;
    private final OnClickListener _actionButtonListener;

    public ShowErrorDialogEvent(String title, String message, String actionButtonText, OnClickListener actionButtonListener) {
        _title = title;
        _message = message;
        _actionButtonText = actionButtonText;
        _actionButtonListener = actionButtonListener;
    }

    /**
     * Leaves the title and button text null, so ErrorDialog falls back to its translated error
     * title and try-again label, while the given listener is still used.
     */
    public ShowErrorDialogEvent(String message, OnClickListener actionButtonListener) {
        _title = null;
        _message = message;
        _actionButtonText = null;
        _actionButtonListener = actionButtonListener;
    }

    public OnClickListener getActionButtonListener() {
        return _actionButtonListener;
    }

    public String getActionButtonText() {
        return _actionButtonText;
    }

    public String getMessage() {
        return _message;
    }

    public String getTitle() {
        return _title;
    }
}
