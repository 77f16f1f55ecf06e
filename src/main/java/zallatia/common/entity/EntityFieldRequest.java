/*
 * Describes a data request tied to one entity field, optionally redirected to a different target
 * field, together with the field's type entity ids and whether it holds a collection. The request
 * target is resolved by reading the target field's value out of the supplied EntityData.
 */
package zallatia.common.entity;

import android.support.annotation.NonNull;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestType;
import zallatia.common.exception.LibraryException;

/**
 * Entity field request
 */

public class EntityFieldRequest extends DataRequest {
    public EntityFieldRequest(int componentDataRequestId, EntityField entityField,
                              EntityField targetEntityField, Integer actionTypeId, DataRequestType dataRequestType,
                              boolean isRequired, Integer sourceTypeId, Integer fieldTypeEntityId,
                              Integer fieldTypeEntityElementId, boolean isCollection) {
        // The common request settings go to DataRequest, and only the field-specific values are
        // kept here.
        super(componentDataRequestId, actionTypeId, dataRequestType, isRequired, sourceTypeId);
        _entityField = entityField;
        _targetEntityField = targetEntityField;
        _fieldTypeEntityId = fieldTypeEntityId;
        _fieldTypeEntityElementId = fieldTypeEntityElementId;
        _isCollection = isCollection;
    }

    public EntityField getEntityField() {
        return _entityField;
    }

    public Integer getFieldTypeEntityElementId() {
        return _fieldTypeEntityElementId;
    }

    public Integer getFieldTypeEntityId() {
        return _fieldTypeEntityId;
    }

    @Override
    public Object getRequestTarget(@NonNull EntityData data) throws LibraryException {
        // Goes through getTargetEntityField, so a request built with a null target reads its own
        // entityField from the data.
        EntityField targetEntityField = getTargetEntityField();
        return data.getValue(targetEntityField);
    }

    public EntityField getTargetEntityField() {
        // A null target falls back to the source field, e.g. a request for field X with no target
        // resolves to X.
        return _targetEntityField != null ? _targetEntityField : _entityField;
    }

    public boolean isCollection() {
        return _isCollection;
    }

    private final EntityField _entityField;
    private final EntityField _targetEntityField;
    private final Integer _fieldTypeEntityId;
    private final Integer _fieldTypeEntityElementId;
    private final boolean _isCollection;
}
