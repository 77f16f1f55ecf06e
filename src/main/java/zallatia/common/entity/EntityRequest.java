/*
 * Data request that names an entity and an optional target entity, and passes its remaining
 * settings unchanged to DataRequest.
 */
package zallatia.common.entity;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestType;

/**
 * Entity request
 */

public class EntityRequest extends DataRequest {
    public EntityRequest(int componentDataRequesId, Entity entity, Entity targetEntity, Integer actionTypeId,
                         DataRequestType dataRequestType, boolean isRequired, Integer dataProvidedSourceTypeId) {
        super(componentDataRequesId, actionTypeId, dataRequestType, isRequired, dataProvidedSourceTypeId);

        _entity = entity;
        _targetEntity = targetEntity;
    }

    public Entity getEntity() {
        return _entity;
    }

    public Entity getTargetEntity() {
        // A null target falls back to the request's own entity, so callers need no separate null
        // check for the target.
        return _targetEntity != null ? _targetEntity : _entity;
    }

    private final Entity _entity;
    private final Entity _targetEntity;
}
