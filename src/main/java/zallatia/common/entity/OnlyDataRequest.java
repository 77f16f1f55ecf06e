/*
 * Data request type that adds no fields of its own, since every constructor argument goes straight
 * to DataRequest; only the class itself tells it apart from other requests.
 */
package zallatia.common.entity;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestType;

/**
 * Only data request
 */

public class OnlyDataRequest extends DataRequest {
    public OnlyDataRequest(int componentDataRequestId, Integer actionTypeId, DataRequestType dataRequestType,
                           boolean isRequired, Integer dataProvidedSourceTypeId) {
        super(componentDataRequestId, actionTypeId, dataRequestType, isRequired, dataProvidedSourceTypeId);
    }
}
