/*
 * Builds a component's `EntityData` from context data for a relation, action and ordinal. It also
 * keeps a missing-entity flag and an attachable custom extension.
 */
package zallatia.common.component;

import zallatia.common.entity.EntityData;

public interface IComponentDataProcessor
{
    EntityData processData(EntityData contextData, CollectingDataRelation collectingDataRelation, Action action,
            int ordinal) throws Exception;

    boolean isNotExistsEntityForComponent();

    void setNotExistsEntityForCompontnt(boolean value);

    void setComponentCustomExtension(IComponentCustomExtension componentCustomExtension);
}
