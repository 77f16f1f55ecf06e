/*
 * A data request kind that adds no fields or behaviour of its own and passes all five constructor
 * arguments unchanged to DataRequest.
 */
package zallatia.common.entity;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestType;

public class AllEntityDataRequest extends DataRequest
{
    public AllEntityDataRequest(int componentDataRequestId, Integer actionTypeId, DataRequestType dataRequestType,
                                boolean isRequired, Integer dataProvidedSourceTypeId)
    {
        super(componentDataRequestId, actionTypeId, dataRequestType, isRequired, dataProvidedSourceTypeId);
    }
}
