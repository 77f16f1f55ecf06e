/*
 * A DataRequest that also carries the id of one element in an entity collection; the other five
 * arguments go straight to DataRequest, with sourceTypeId as the last.
 */
package zallatia.common.entity;

import zallatia.common.component.DataRequest;
import zallatia.common.component.DataRequestType;

public class EntityCollectionElementRequest extends DataRequest
{
    private final int _elementId;

    public EntityCollectionElementRequest(int componentDataRequestId, int elementId, Integer actionTypeId, DataRequestType dataRequestType, boolean isRequired, Integer sourceTypeId)
    {
        super(componentDataRequestId, actionTypeId, dataRequestType, isRequired, sourceTypeId);
        _elementId = elementId;
    }

    public int getElementId()
    {
        return _elementId;
    }
}
