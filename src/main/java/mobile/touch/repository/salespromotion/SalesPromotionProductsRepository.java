/*
 * Serves promotion product data for the UI. Both getData overloads ignore sorting and filtering.
 * They look up a query hook from the request's component column layout definition id, or use none
 * when the request carries no id, and pass it to the inherited getData(entityData, queryHook).
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IData;

import neon.core.QueryHook;
import neon.core.repository.RepositoryQueryInfo;

public class SalesPromotionProductsRepository
        extends SalesPromotionDefinitionObjectsRepository
{
    public SalesPromotionProductsRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Passes null sort and filter managers; the four-argument overload does not use them in
        // any case.
        return getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation,
                         EntityData entityData,
                         SortManager orders,
                         FilterManager filterManager)
            throws Exception
    {
        final Integer sourceId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();
        final QueryHook queryHook;

        // Without a layout definition id, the inherited query runs with a null hook.
        if (sourceId != null)
        {
            queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
        }
        else
        {
            queryHook = null;
        }
        return getData(entityData, queryHook);
    }
}
