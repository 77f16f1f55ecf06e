package zallatia.common.entity;

import zallatia.common.IBaseObservable;

/**
 * Interface which exposes observable object entity interest
 */
public interface IEntityObservable extends IBaseObservable<EntityObserverContext> {
    /**
     * Returns the context that observers are notified with.
     */
    EntityObserverContext get();
    
    int getId();
    
    void setId(int id);
}
