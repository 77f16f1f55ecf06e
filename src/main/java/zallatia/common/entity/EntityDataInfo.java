/*
 * Pairs an entity data context with a data request, each set through a setter that rejects null
 * with a translated LibraryException. Both fields start as null, so each getter returns null until
 * its setter has run, and either setter may be called again to replace the stored value.
 */
package zallatia.common.entity;

import zallatia.common.component.IDataRequest;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class EntityDataInfo
{
    private EntityDataContext _entityDataContext;
    private IDataRequest _entityDataRequest;

    public final EntityDataContext getEntityDataContext()
    {
        return _entityDataContext;
    }

    public final void setEntityDataContext(EntityDataContext entityDataContext) throws LibraryException
    {
        // The check runs before assignment, so a rejected null leaves the previously stored
        // context in place.
        if (entityDataContext == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("ea1f97b2-0a65-4643-bc11-91680b3a5005", "Kontekst danych encji nie może być nullem.", ContextType.Error));
        }

        _entityDataContext = entityDataContext;
    }

    public final IDataRequest getEntityDataRequest()
    {
        return _entityDataRequest;
    }

    public final void setEntityDataRequest(IDataRequest entityDataRequest) throws LibraryException
    {
        if (entityDataRequest == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("45d14551-8c23-4ee2-8fd1-a9ec21583b16", "Żadanie danych encji nie może być nullem.", ContextType.Error));
        }

        _entityDataRequest = entityDataRequest;
    }
}
