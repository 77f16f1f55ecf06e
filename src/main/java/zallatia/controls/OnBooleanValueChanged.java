/*
 * Callback that receives a boolean value when it changes.
 */
package zallatia.controls;

public interface OnBooleanValueChanged {
    void changed(boolean value);
}
