package zallatia.common.component.observer;

import zallatia.common.IBaseObserver;
import zallatia.common.component.ObservationRelation;

/**
 * Binds the base observer to ObservationRelation as its notification type.
 */
public interface IComponentObserver extends IBaseObserver<ObservationRelation>
{
}
