package zallatia.common.entity;

import java.util.Map;

/**
 * IEntityElementAssociationProvider is used to provide all associations for type Entity
 */
public interface IEntityElementAssociationProvider {

    EntityElement getAssociatedEntity(EntityElement sourceEntityElement, Integer referenceId) throws Exception;

    /**
     * May return null; EntityElement then adds no association info.
     */
    Map<Integer, String> getAssociationInfo(EntityElement entity);
}
