/*
 * Supplies photo data through the binary service interface: thumbnails looked up by binary id, and
 * photo collections for an attribute of an entity element. getBitmap checks a static
 * soft-reference cache first and, on a miss, loads thumbnail bytes from the lazily created
 * attribute binary repository, decodes them through BitmapManager and caches the result.
 * getCollection accepts only attribute requests and hands them to handlePhotoAttribute. That
 * method finds the attribute value through the entity element finder or the attribute value
 * repository and wraps each photo in a BinaryFile. clearCache empties the shared cache and drops
 * the repository so the next call builds a new one.
 */
package mobile.touch.core;

import android.graphics.Bitmap;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.files.BinaryFile;
import zallatia.common.files.BinaryFileType;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.service.binary.IBinaryService;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeBinaryValueRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class BusinessBinaryService implements IBinaryService
{

    /* Attribute's entity id*/
    private static final Integer attributeEntityId = EntityType.Attribute.getValue();
    /* Bitmap's cache*/
    private static final ConcurrentHashMap<Integer, SoftReference<Bitmap>> bitmapCache = new ConcurrentHashMap<Integer, SoftReference<Bitmap>>();
    /* Repository service. */
    private AttributeBinaryValueRepository _repository;

    @Override
    public void clearCache()
    {
        for (SoftReference<Bitmap> item : bitmapCache.values())
        {
            if (item != null)
            {
                // Each reference is enqueued before the map is cleared; the bitmaps themselves are
                // not recycled here.
                item.enqueue();
            }
        }
        bitmapCache.clear();

        // Clear up the repositories.
        _repository = null;
    }

    @Override
    public Bitmap getBitmap(Integer attributeValueBinaryId) throws Exception
    {
        Bitmap result = null;

        // A hit whose bitmap was already collected counts as a miss.
        SoftReference<Bitmap> bitmapReference = bitmapCache.get(attributeValueBinaryId);
        if (bitmapReference != null)
        {
            result = bitmapReference.get();

            // If the Bitmap object was destroyed by the garbage 
            // collector remove its mapping from cache
            if (result == null)
            {
                bitmapCache.remove(attributeValueBinaryId);
            }
        }

        // Covers both a missing entry and a collected one: for id 42 whose bitmap was reclaimed,
        // the entry is removed above and the thumbnail is reloaded from the database here.
        if (result == null)
        {
            // Try to retrieve bitmap from DB.
            AttributeBinaryValueRepository repository = getRepository();
            byte[] value = repository.getThumbnail(attributeValueBinaryId);

            if (value != null)
            {
                // If success, create bitmap.
                result = BitmapManager.getInstance().createBitmap(value, attributeValueBinaryId, true);

                // A failed decode is not cached, so the next call for the same id tries the
                // database again.
                if (result != null)
                {
                    // Add bitmap to cache.
                    bitmapCache.put(attributeValueBinaryId, new SoftReference<Bitmap>(result));
                }
            }
        }

        return result;
    }

    @Override
    public BinaryFileCollection getCollection(Integer entityId, Integer entityElementId,
            Integer valueEntityId, Integer valueEntityElementId, Integer multimediaVisibilityPartyRoleId) throws Exception
    {
        BinaryFileCollection result = null;

        // If any of the four ids is null, the result is null rather than an empty collection.
        if (entityId != null
                && entityElementId != null
                && valueEntityId != null
                && valueEntityElementId != null)
        {
            // Only attribute values are handled.
            if (attributeEntityId.equals(entityId))
            {
                result = this.handlePhotoAttribute(entityElementId, valueEntityId, valueEntityElementId, multimediaVisibilityPartyRoleId);
            }
        }

        return result;
    }

    /**
     * @return AttributeBinaryValueRepository instance.
     * @throws Exception
     */
    public AttributeBinaryValueRepository getRepository() throws Exception
    {
        // Created on first use and kept until clearCache resets the field to null; the check is
        // not synchronized.
        if (_repository == null)
        {
            _repository = new AttributeBinaryValueRepository(null);
        }

        return _repository;
    }

    /**
     * @param attributeId Attribute's id.
     * @param valueEntityId Entity id.
     * @param valueEntityElementId Entity element's id.
     * @param multimediaVisibilityPartyRoleId Party role id used for multimedia visibility.
     * @return Collection of photos, or null if no attribute value was found.
     * @throws Exception Exception.
     */
    private BinaryFileCollection handlePhotoAttribute(Integer attributeId,
            Integer valueEntityId, Integer valueEntityElementId, Integer multimediaVisibilityPartyRoleId) throws Exception
    {
        BinaryFileCollection result = null;

        EntityType entity = EntityType.getType(valueEntityId);
        EntityIdentity identity = new EntityIdentity();

        String identityKey;

        // Product and ProductCatalogEntry elements are loaded through the finder under their own
        // key; every other entity type leaves the key null and takes the repository path below.
        switch (entity)
        {
            case Product:
                identityKey = "ProductId";
                break;
            case ProductCatalogEntry:
                identityKey = "ProductCatalogEntryId";
                break;
            default:
                identityKey = null;
        }

        AttributeValue attributeValue;
        if (identityKey != null)
        {
            identity.addValue(identityKey, valueEntityElementId);
            // Both pairs go into the identity passed to the finder, so the visibility role id
            // travels with the element key.
            identity.addValue("MultimediaVisibilityPartyRoleId", multimediaVisibilityPartyRoleId);

            // Take the entity element's photos.
            Product entityElement = (Product)EntityElementFinder.find(identity, entity.getEntity());
            // Looks the attribute up by id in the element's full attribute map, so an element
            // without that attribute leaves attributeValue null.
            attributeValue = entityElement.getAllAttributes().get(attributeId);
        }
        else
        {
            AttributeValueRepository repository = (AttributeValueRepository)RepositoryFactory.getInstance().
                    getEntityRepository(EntityType.AttributeValue.getValue());
            // The first argument is passed as null; the attribute, entity and element ids select
            // the photos.
            attributeValue = repository.findPhotos(null, attributeId, valueEntityId, valueEntityElementId);
        }

        // Check whether a collection of photos  or a single photo is available.
        if (attributeValue != null)
        {
            // A value that is neither a photo collection nor a single photo yields an empty
            // collection, while no value at all yields null.
            result = new BinaryFileCollection();
            Integer typeId = EntityType.AttributeValueBinary.getValue();

            // Check whether a collection of photos is available.
            if (attributeValue instanceof AttributePhotoCollectionValue)
            {
                // Set collection of photos.
                AttributePhotoCollectionValue photoCollection = (AttributePhotoCollectionValue)attributeValue;

                for (AttributePhotoValue item : photoCollection.getValue())
                {
                    int id                      = item.getAttributeValueBinaryId();
                    Bitmap value                = item.getThumbnail();
                    String name                 = item.getName();
                    String path                 = item.getPath();
                    String extension             = item.getFileType();
                    // Every file gets the same AttributeValueBinary type id and the Photo file
                    // type; the unused constructor slots are null.
                    BinaryFile image = new BinaryFile(id, typeId, name, BinaryFileType.Photo, path, extension, null, item.getPhotoHistoryContext(), null, item.getCreationDate());
                    image.setThumbnail(value);
                    result.add(image);
                }
            }
            // Check whether a single photo is available.
            else if (attributeValue instanceof AttributePhotoValue)
            {
                // Set single photo.
                AttributePhotoValue item    = (AttributePhotoValue)attributeValue;

                int id                      = item.getAttributeValueBinaryId();
                Bitmap value                = item.getThumbnail();
                String name                 = item.getName();
                String path                 = item.getPath();
                String extension            = item.getFileType();
                // Uses the same mapping as the collection branch, so a single photo gives a
                // collection of one.
                BinaryFile image = new BinaryFile(id, typeId, name, BinaryFileType.Photo, path, extension, null, item.getPhotoHistoryContext(), null, item.getCreationDate());
                image.setThumbnail(value);
                result.add(image);
            }

        }

        return result;
    }

}
