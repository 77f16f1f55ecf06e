package zallatia.common.component.observer;

import zallatia.common.IBaseObservable;
import zallatia.common.component.ObservationRelation;

/**
 * Binds the base observable to ObservationRelation as its notification type.
 */
public interface IComponentObservable extends IBaseObservable<ObservationRelation>
{
}
