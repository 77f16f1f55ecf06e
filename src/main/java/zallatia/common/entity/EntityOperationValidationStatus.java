package zallatia.common.entity;

/**
 * Entity operation status value, normally is used when specific operation is executed on the entity data :e.g. save.
 *
 * Operation status sensitive, Info, Warning, Stop.
 */
public enum EntityOperationValidationStatus {
    OK(0), Info(1), Warning(2), Stop(3);

    private EntityOperationValidationStatus(int value) {
        this._value = value;
    }

    public static EntityOperationValidationStatus getType(int value) {
        // Unknown values fall back to OK. Example: getType(2) gives Warning, getType(7) gives OK.
        EntityOperationValidationStatus result = OK;

        for (EntityOperationValidationStatus item : EntityOperationValidationStatus.values()) {
            // The loop ends after the first match.
            if (result == OK) {
                if (item.getValue() == value)
                    result = item;
            } else
                break;
        }
        return result;
    }

    public int getValue() {
        return _value;
    }

    private int _value;
}
