/*
 * Package-private EntityElement repository that keeps the data reads inherited from
 * GenericBaseDbRepository but rejects single-entity lookup and modification.
 */
package neon.core.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;

class GenericDbRepository extends GenericBaseDbRepository<EntityElement> {

    //region Constructor

    protected GenericDbRepository(RepositoryIdentity identity) {
        super(identity);
    }

    //endregion Constructor

    //region Public Methods

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws LibraryException {
        // Both find and modify throw a LibraryException carrying the same dictionary key and
        // default text, translated in the Error context.
        throw new LibraryException(Dictionary.getInstance().translate("9837b1c5-b484-4903-bb4d-0b2edde8976f", "Metoda nie może być użyta w tym kontekście.", ContextType.Error));
    }

    @Override
    public EntityElement modify(EntityElement entity) throws LibraryException {
        // Same message as find, so callers cannot tell from the text which of the two was called.
        throw new LibraryException(Dictionary.getInstance().translate("9837b1c5-b484-4903-bb4d-0b2edde8976f", "Metoda nie może być użyta w tym kontekście.", ContextType.Error));
    }

    //endregion Public Methods

}
