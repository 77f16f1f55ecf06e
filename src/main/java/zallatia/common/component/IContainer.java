/*
 * Contract for a container that holds components keyed by integer id and is bound to a window. It
 * carries context data, a context entity and an entity to persist as settable state. Data is
 * gathered through `getData` for a collecting relation and root action, with a component data
 * processor exposed alongside.
 */
package zallatia.common.component;

import zallatia.common.IContainerWindow;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;

import java.util.Map;

public interface IContainer
{
    int getUniqueContainerId();

    int getContainerId();

    int getComponentId();

    Map<Integer, IComponent> getComponents();

    int getContainerBaseViewId();

    IContainerWindow getContainerWindow();

    /**
     * Deprecated; `getOriginalComponent` takes the same `objectId` argument.
     */
    @Deprecated
    IComponent getComponent(int objectId);

    IComponent getOriginalComponent(int objectId);

    void setContainerWindow(IContainerWindow value);

    /**
     * Declares `Exception`, so callers must handle failure while data is collected.
     */
    EntityData getData(CollectingDataRelation collectingDataRelation, Action rootAction) throws Exception;

    IComponent getContainerComponent() throws LibraryException;

    EntityData getContainerComponentStaticData() throws LibraryException;

    void putComponent(IComponent component);

    IComponentDataProcessor getComponentDataProcessor();

    void removeComponent(IComponent component);

    IEntityElement getEntityToPersist();

    void setEntityToPersist(IEntityElement value);

    EntityData getContextData();

    void setContextData(EntityData value);

    IEntityElement getContextEntity();

    void setContextEntity(IEntityElement value);
}
