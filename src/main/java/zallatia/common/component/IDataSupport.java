/*
 * Fetches `EntityData` for a whole chain of data requests.
 */
package zallatia.common.component;

import zallatia.common.entity.EntityData;

public interface IDataSupport
{
    EntityData getData(DataRequestList dataRequestChain) throws Exception;
}
