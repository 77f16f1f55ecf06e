/*
 * Factory that builds a component's object from id, activity and properties.
 */
package zallatia.common.component;

import android.app.Activity;

public interface IComponentObjectProvider
{
    Object createObject(int componentId, Activity activity, ComponentObjectProperties properties) throws Exception;
}
