/*
 * Resolves, for a loaded entity element, the element of another entity type that it is linked to,
 * and reports which associations exist for it. Association metadata comes from
 * EntityElementAssociationsProvider. The linking value is read from the origin element by
 * reflection, and the target is fetched through EntityElementFinder. The target is then cached in
 * the origin element's loaded-associations map, so a repeated request with an unchanged key value
 * skips the lookup. Documents are always looked up under the Document entity id rather than their
 * own entity's id.
 */
package mobile.touch.domain;

import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.IEntityElementAssociationProvider;
import zallatia.common.exception.LibraryException;

import java.lang.reflect.Method;
import java.util.Map;

import mobile.touch.domain.entity.document.Document;

import neon.core.entity.EntityElementAssociationsProvider;

public class AssociatedEntityProvider implements IEntityElementAssociationProvider
{
    /**
     * Volatile for the double-checked locking in getInstance; the private constructor means
     * instances come only from that method.
     */
    private static volatile AssociatedEntityProvider _instance;
    private final static String GetterPrefix = "get";

    private AssociatedEntityProvider()
    {

    }

    public static AssociatedEntityProvider getInstance()
    {
        if (_instance == null)
        {
            synchronized (AssociatedEntityProvider.class)
            {
                if (_instance == null)
                {
                    _instance = new AssociatedEntityProvider();
                }
            }
        }

        return _instance;
    }


    /// <summary>
    /// Dla dokumentu jako encji źródłowej przyjmowany jest identyfikator EntityType.Document.
    /// </summary>
    @Override
    @SuppressWarnings("unchecked")
    public EntityElement getAssociatedEntity(EntityElement originEntity, Integer associatedEntityId) throws Exception
    {
        EntityElement result = null;
        boolean existsAssociation;
        Pair<String, String> correspondingMappings;
        Object value;
        EntityIdentity associatedEntityIdentity;
        Entity associatedEntity;

        Integer originEntityId = originEntity.getEntity().getId();

        // Every Document instance resolves associations under the single Document entity id, so
        // its own entity id is replaced before any metadata lookup.
        if (originEntity instanceof Document)
        {
            originEntityId = EntityType.Document.getValue();
        }

        existsAssociation = EntityElementAssociationsProvider.getInstance().existsAssociation(originEntityId, associatedEntityId);

        if (existsAssociation == false)
        {
            // Without a direct association, Party falls back to PartyRole and Product falls back
            // to ProductCatalogEntry through a recursive call. Any other id, including null,
            // leaves the result null.
            if ((associatedEntityId != null) && (associatedEntityId == EntityType.Party.getValue()))
            {
                // Brak skojarzenia z Party - próba skojarzenia z PartyRole.
                result = getAssociatedEntity(originEntity, EntityType.PartyRole.getValue());
            }
            else if ((associatedEntityId != null) && (associatedEntityId == EntityType.Product.getValue()))
            {
                //Brak skojarzenia z Product - próba skojarzenia z ProductCatalogEntry

                result = getAssociatedEntity(originEntity, EntityType.ProductCatalogEntry.getValue());
            }
        }
        else
        {
            // first is the property read on the origin element; second is the identity field name
            // used to find the associated element.
            correspondingMappings = EntityElementAssociationsProvider.getInstance().getCorrespondingMappings(originEntityId, associatedEntityId);

            value = getValueFromEntityElement(originEntity, correspondingMappings.first);

            // A null linking value leaves the result null and the cache untouched.
            if (value != null)
            {
                Map<Integer, Pair<Object, EntityElement>> loadedEntities = originEntity.getLoadedAssociatedEntities();
                Pair<Object, EntityElement> loadedAssociatedEntity = loadedEntities.get(associatedEntityId);

                if (loadedAssociatedEntity != null)
                {
                    // The cached pair is reused only while its stored key value equals the current
                    // one. For example, if the origin's key changed from 5 to 7, the pair for 5 is
                    // dropped and the element for 7 is fetched.
                    if (loadedAssociatedEntity.first.equals(value) == true)
                    {
                        result = loadedAssociatedEntity.second;
                    }
                    else
                    {
                        // The refetched element is not put back into the map in this branch, so
                        // the next call with the same value goes through the finder again.
                        loadedEntities.remove(associatedEntityId);

                        associatedEntityIdentity = new EntityIdentity(correspondingMappings.second, value);
                        associatedEntity = new Entity(associatedEntityId);
                        result = EntityElementFinder.find(associatedEntityIdentity, associatedEntity);
                    }
                }
                else
                {
                    associatedEntityIdentity = new EntityIdentity(correspondingMappings.second, value);
                    associatedEntity = new Entity(associatedEntityId);

                    result = EntityElementFinder.find(associatedEntityIdentity, associatedEntity);

                    // Only a found element is cached, so a failed lookup is tried again on the
                    // next call.
                    if (result != null)
                    {
                        loadedAssociatedEntity = new Pair<>(value, result);
                        loadedEntities.put(associatedEntityId, loadedAssociatedEntity);
                    }
                }
            }
        }

        return result;
    }

    /// <summary>
    /// Dla dokumentu jako encji źródłowej przyjmowany jest identyfikator EntityType.Document.
    /// </summary>
    @Override
    public Map<Integer, String> getAssociationInfo(EntityElement originEntity)
    {
        Integer originEntityId = originEntity.getEntity().getId();

        if (originEntity instanceof Document)
        {
            originEntityId = EntityType.Document.getValue();
        }

        return EntityElementAssociationsProvider.getInstance().getAssociationInfo(originEntityId);
    }

    /// <summary>
    /// Zwraca wartość właściwości obiektu, wywołując jej getter.
    /// </summary>
    /// <param name="entityElement">Obiekt, z którego pobierana jest wartość</param>
    /// <param name="mapping">Nazwa właściwości obiektu.</param>
    private Object getValueFromEntityElement(EntityElement entityElement, String mapping) throws LibraryException
    {
        Object result = null;
        // For example, a mapping of Id yields a call to getId.
        String methodName = GetterPrefix + mapping;

        if (entityElement != null)
        {
            try
            {
                // getMethod finds only public methods, inherited ones included, and throws
                // NoSuchMethodException rather than returning null. That exception, and any thrown
                // by invoke, reaches the catch below.
                Method method = entityElement.getClass().getMethod(methodName);

                if (method != null)
                {
                    result = method.invoke(entityElement);
                }
            }
            catch (Exception ex)
            {
                String message = Dictionary.getInstance().translate("721a4df5-6463-4da3-bb25-ea328d6e18be",
                        "Błąd w danych.", ContextType.Error);
                // The first argument goes through the dictionary for translation. The second names
                // the getter and the element's concrete class, and the original exception is kept
                // as the cause.
                throw new LibraryException(message, "Nie można wywołać metody: " + methodName + " z encji: " +
                        entityElement.getClass().getName(), ex);

            }
        }

        return result;
    }
}
