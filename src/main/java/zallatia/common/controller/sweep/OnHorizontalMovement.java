/*
 * Receives left and right swipe notifications from SweepController; handlers may throw.
 */
package zallatia.common.controller.sweep;

public interface OnHorizontalMovement
{
    public void onMovementLeft() throws Exception;

    public void onMovementRight() throws Exception;
}
