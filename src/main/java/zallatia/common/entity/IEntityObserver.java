package zallatia.common.entity;

import zallatia.common.IBaseObserver;

import java.util.Map;

/**
 * Interface which exposes observer for entity interest
 */
public interface IEntityObserver extends IBaseObserver<EntityObserverContext> {

    void addObservable(int addObservableId, IEntityObservable observable);

    /**
     * Observables are exposed as a map keyed by Integer.
     */
    Map<Integer, IEntityObservable> getObservables();
}
