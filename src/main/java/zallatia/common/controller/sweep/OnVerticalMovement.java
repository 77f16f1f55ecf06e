/*
 * Receives upward and downward swipe notifications from SweepController, without checked
 * exceptions.
 */
package zallatia.common.controller.sweep;

public interface OnVerticalMovement
{
    public void onMovementTop();

    public void onMovementBottom();
}
