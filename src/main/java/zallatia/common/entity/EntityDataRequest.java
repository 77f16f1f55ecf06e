/*
 * A data request tied to an entity field, with an optional separate target field. Its value is
 * read from EntityData through whichever field getTargetEntityField picks.
 */
package zallatia.common.entity;

import android.support.annotation.NonNull;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestType;
import zallatia.common.exception.LibraryException;

public class EntityDataRequest extends DataRequest {
    private final EntityField _entityField;
    private final EntityField _targetEntityField;

    public EntityDataRequest(int componentDataRequestId, EntityField entityField, EntityField targetEntityField, Integer actionTypeId, DataRequestType dataRequestType, boolean isRequired, Integer dataProvidedSourceTypeId) {
        super(componentDataRequestId, actionTypeId, dataRequestType, isRequired, dataProvidedSourceTypeId);

        _entityField = entityField;
        _targetEntityField = targetEntityField;
    }

    public EntityField getEntityField() {
        return _entityField;
    }

    @Override
    public Object getRequestTarget(@NonNull EntityData entityData) throws LibraryException {
        return entityData.getValue(getTargetEntityField());
    }

    /**
     * Falls back to the request's own entity field when no target field was given. The result is
     * null only if both fields are null.
     */
    public EntityField getTargetEntityField() {
        return _targetEntityField != null ? _targetEntityField : _entityField;
    }
}
