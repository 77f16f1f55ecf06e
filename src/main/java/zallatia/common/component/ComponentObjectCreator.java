/*
 * A singleton that hands object creation, by object type id, activity and properties, to the
 * installed IComponentObjectProvider. The provider must be set through setComponentObjectProvider
 * before create is called.
 */
package zallatia.common.component;

import android.app.Activity;

public class ComponentObjectCreator {

    private static volatile ComponentObjectCreator _instance = null;
    private IComponentObjectProvider _componentObjectProvider;

    private ComponentObjectCreator() {
    }

    public static ComponentObjectCreator getInstance() {
        if (_instance == null) {
            synchronized (ComponentObjectCreator.class) {
                if (_instance == null) {
                    _instance = new ComponentObjectCreator();
                }
            }
        }

        return _instance;
    }

    /**
     * Any exception thrown by the provider propagates unchanged to the caller.
     */
    public Object create(int objectTypeId, Activity activity, ComponentObjectProperties parameters) throws Exception {
        return _componentObjectProvider.createObject(objectTypeId, activity, parameters);
    }

    public void setComponentObjectProvider(IComponentObjectProvider provider) {
        _componentObjectProvider = provider;
    }

}
