/*
 * A signal with no data. Posting it makes every registered CloseDialog show its dialog.
 */
package neon.core.synchronize.shared;

public class ShowCloseDialogEvent {

    public ShowCloseDialogEvent() {
    }
}
