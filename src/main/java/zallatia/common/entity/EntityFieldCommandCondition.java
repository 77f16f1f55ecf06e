/*
 * Holds one condition on an entity field, made of a comparison type, the value to compare against,
 * a mapping and an ordinal, all fixed at construction and exposed through getters.
 */
package zallatia.common.entity;

import android.support.annotation.Nullable;

import zallatia.common.component.ICommandCondition;

/**
 * Entity field condition
 */

public class EntityFieldCommandCondition implements ICommandCondition {
    public EntityFieldCommandCondition(ComponentActionCommandConditionType conditionType, EntityField entityField, String conditionValue,
                                       String mapping, int ordinal) {
        _conditionType = conditionType;
        _entityField = entityField;
        _conditionValue = conditionValue;
        _ordinal = ordinal;
        _mapping = mapping;
    }

    public ComponentActionCommandConditionType getConditionType() {
        return _conditionType;
    }

    public String getConditionValue() {
        return _conditionValue;
    }

    public EntityField getEntityField() {
        return _entityField;
    }

    public String getMapping() {
        return _mapping;
    }

    public int getOrdinal() {
        return _ordinal;
    }

    /**
     * Tests valueData against the type and value of the condition passed in, not against this
     * object's own fields. For example, with condition value "A", Equal matches only "A", while
     * NotEqual matches "B" and null and fails on "A".
     */
    private boolean isValueMatchesCondition(EntityFieldCommandCondition condition, @Nullable String valueData) {
        boolean result = false;
        String conditionValue = condition.getConditionValue();
        ComponentActionCommandConditionType type = condition.getConditionType();

        // Types other than Equal and NotEqual reach no case, so result stays false.
        switch (type) {
            case Equal:
                if (valueData != null && conditionValue.equals(valueData)) {
                    result = true;
                }
                break;
            case NotEqual:
                if (valueData != null && conditionValue.equals(valueData)) {
                    result = false;
                } else
                    result = true;
                break;
        }

        return result;
    }

    private final ComponentActionCommandConditionType _conditionType;
    private final String _conditionValue;
    private final String _mapping;
    private final int _ordinal;
    private final EntityField _entityField;
}
