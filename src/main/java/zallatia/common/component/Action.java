/*
 * Carries an integer action type id that is fixed once at construction.
 */
package zallatia.common.component;

public class Action {

    private final int _actionTypeId;

    public Action(int actionTypeId) {
        _actionTypeId = actionTypeId;
    }

    public int getActionTypeId() {
        return _actionTypeId;
    }
}
