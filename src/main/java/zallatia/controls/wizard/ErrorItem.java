/*
 * Holds one validation error: the control it belongs to, a property name, a message, a grouping id
 * and optional extra info, all set in a constructor and exposed only through getters.
 */
package zallatia.controls.wizard;

import android.view.View;

public class ErrorItem {

    private final int _id;
    private final View _control;
    private final String _propertyName;
    private final String _message;
    private Object _additionalInfo;

    public ErrorItem(int id, View control, String property, String message, Object additionalInfo) {
        _id = id;
        _control = control;
        _propertyName = property;
        _message = message;
        _additionalInfo = additionalInfo;
    }

    /**
     * This form sets id 0 and no extra info, so clearItemsById(0) removes such items together.
     */
    public ErrorItem(View control, String property, String message) {
        _id = 0;
        _control = control;
        _propertyName = property;
        _message = message;
        _additionalInfo = null;
    }

    public Object getAdditionalInfo() {
        return _additionalInfo;
    }

    public View getControl() {
        return _control;
    }

    public int getId() {
        return _id;
    }

    public String getMessage() {
        return _message;
    }

    public String getPropertyName() {
        return _propertyName;
    }
}
