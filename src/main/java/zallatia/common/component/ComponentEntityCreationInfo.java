/*
 * An immutable record of one entity creation rule: an id, whether the entity is created, and an
 * optional condition made of a data request id and a condition value. Both condition fields are
 * nullable. toString prints each field in brackets on its own line.
 */
package zallatia.common.component;

import android.support.annotation.Nullable;

public class ComponentEntityCreationInfo {

    private final int _componentEntityCreationId;
    @Nullable
    private final Integer _conditionComponentDataRequestId;
    @Nullable
    private final String _conditionValue;
    private final boolean _isCreated;

    public ComponentEntityCreationInfo(int componentEntityCreationId, @Nullable Integer conditionComponentDataRequestId, @Nullable String conditionValue, boolean isCreated) {
        _componentEntityCreationId = componentEntityCreationId;
        _conditionComponentDataRequestId = conditionComponentDataRequestId;
        _conditionValue = conditionValue;
        _isCreated = isCreated;
    }
    
    /**
     * Shorthand for an unconditional rule: both condition fields are null and the creation id is
     * 0.
     */
    public ComponentEntityCreationInfo(boolean isCreated) {
        _conditionComponentDataRequestId = null;
        _conditionValue = null;
        _isCreated = isCreated;
        _componentEntityCreationId = 0;
    }

    @Nullable
    public Integer getConditionComponentDataRequestId() {
        return _conditionComponentDataRequestId;
    }

    @Nullable
    public String getConditionValue() {
        return _conditionValue;
    }

    public boolean isCreated() {
        return _isCreated;
    }
    
    /**
     * Example: new ComponentEntityCreationInfo(true) yields ComponentEntityCreationId [0],
     * IsCreated [true], ConditionValue [null] and ConditionComponentDataRequestId [null], each
     * followed by a newline.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("ComponentEntityCreationId [").append(_componentEntityCreationId);
        sb.append("]\n");
        
        sb.append("IsCreated [").append(_isCreated);
        sb.append("]\n");
        
        sb.append("ConditionValue [").append(_conditionValue);
        sb.append("]\n");
        
        sb.append("ConditionComponentDataRequestId [").append(_conditionComponentDataRequestId);
        sb.append("]\n");
        
        return sb.toString();
    }
}
