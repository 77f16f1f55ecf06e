/*
 * Callback receiving data that was set, with its relation and action.
 */
package zallatia.common.component;

import zallatia.common.entity.EntityData;

public interface OnDataSet
{
    void onDataSet(EntityData setEntityData, CollectingDataRelation collectingDataRelation, Action action);
}
