/*
 * Declares a callback that receives the integer id of an added activity.
 */
package neon.core;

public interface OnActivityStarted {
    void activityAdded(int activityId);
}
