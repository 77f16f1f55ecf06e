/*
 * Creates entity elements from data or fetches them by identity, and can reset its provider state.
 */
package zallatia.common.entity;

public interface IEntityProvider {

    EntityElement createEntity(Entity entity, EntityData data) throws Exception;

    EntityElement getEntity(Entity entity, EntityIdentity entityIdentity) throws Exception;

    void resetCosmicEntityProvider();
}
