/*
 * Immutable event carrying the row a user picked in CloseDialog: 0 for replicate and 1 for logout.
 */
package neon.core.synchronize.shared;

public class CloseDialogItemClickEvent {
    
    private final int _position;

    public CloseDialogItemClickEvent(int position) {
        _position = position;       
    }

    public int getPosition() {
        return _position;
    }   
}
