/*
 * Loads, saves, copies and deletes the attribute values attached to an entity element, handing the
 * storage work to one attribute value repository that is fetched lazily from the repository
 * factory and then reused. Values fall into two groups that load separately: simple, one-of-many
 * and many-of-many values through loadAttributes, and binary, HTML and photo values through
 * loadBinaryAttributes. Each load sorts the values into the element's typed maps, marks that group
 * as loaded and sets each value's owner. modifyAllAttributes writes back only the groups whose
 * loaded flag is set, or deletes every group when the element's state is Deleted.
 */
package mobile.touch.repository;

import android.support.annotation.Nullable;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.attribute.AttributeBinaryValueRepository;
import mobile.touch.repository.attribute.AttributePhotoValueRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.entity.PhotoHistoryContext;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Base for repositories whose entities carry attribute values; the generic find and modify
 * overrides return null, and subclasses use the attribute helpers below.
 */
public class AttributeSupportBaseRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Cached on the first call to getAttributeValueRepository; every attribute operation in this
	 * class goes through it, so state set on it, such as the algorithm context entity, carries
	 * over between calls.
	 */
	private AttributeValueRepository _attributeValueRepository;
	
	/**
	 * Created on first use by getAttributeBinaryValueRepository and reused afterwards; no other
	 * method in this class reads it.
	 */
	private AttributeBinaryValueRepository _attributeBinaryValueRepository;

	/**
	 * Created on first use by getAttributePhotoValueRepository and reused afterwards; no other
	 * method in this class reads it.
	 */
	private AttributePhotoValueRepository _attributePhotoValueRepository;
	
	public AttributeSupportBaseRepository(
			RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		return null;
	}

	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Asks the factory only while the cached field is null, so later calls return the same
	 * instance; the factory result is cast, and a repository of another type for this entity type
	 * would throw ClassCastException.
	 */
	public AttributeValueRepository getAttributeValueRepository() 
		throws Exception
	{
		if (this._attributeValueRepository == null)
		{
			this._attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(
					EntityType.AttributeValue.getValue());
		}
		
		return this._attributeValueRepository;
	}
		
	/**
	 * Lazily builds the binary value repository once, passing a null identity, and returns the
	 * cached instance on every later call.
	 */
	public AttributeBinaryValueRepository getAttributeBinaryValueRepository() 
			throws Exception
	{
		if (this._attributeBinaryValueRepository == null)
		{
			this._attributeBinaryValueRepository = new AttributeBinaryValueRepository(null);
		}
			
		return this._attributeBinaryValueRepository;
	}
	
	/**
	 * Same lazy pattern as the binary getter: the first call builds the photo value repository and
	 * later calls return it.
	 */
	public AttributePhotoValueRepository getAttributePhotoValueRepository() 
		throws Exception
	{
		if (this._attributePhotoValueRepository == null)
		{
		    this._attributePhotoValueRepository = new AttributePhotoValueRepository(null);
		}
		return this._attributePhotoValueRepository;
	} 

	/**
	 * Copies all eight attribute groups from source into destination, regardless of whether either
	 * side has its groups loaded; an unloaded source group is copied as whatever map its getter
	 * returns.
	 */
	public void copyAttributes(AttributeSupportBaseEntityElement destination, AttributeSupportBaseEntityElement source)
		throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();

		// Both ids come from the destination, so each copy is keyed to the destination element
		// rather than to the source it was taken from.
		Integer entityId = destination.getAttributeValueEntityId();
		Integer entityElementId = destination.getAttributeValueEntityElementId();
		
		//One Value
		destination.putAllSimpleAttributes(
				attributeValueRepository.createCopy(source.getSimpleAttributes(), entityId, entityElementId));

		//OneOfMany Value
		destination.putAllOneOfManyAttributes(
				attributeValueRepository.createCopy(source.getOneOfManyAttributes(), entityId, entityElementId));
		
 		//ManyOfMany Value
		destination.putAllManyOfManyAttributes(
				attributeValueRepository.createCopy(source.getManyOfManyAttributes(), entityId, entityElementId));
		
		//HTML
		destination.putAllHTMLAttributes(
				attributeValueRepository.createCopy(source.getHTMLAttributes(), entityId, entityElementId));

 		//IBinaryDataContract
		destination.putAllBinaryAttributes(
				attributeValueRepository.createCopy(source.getBinaryAttributes(), entityId, entityElementId));

		// Binary collections are a separate map from single binary values and need their own copy
		// call.
		destination.putAllBinaryCollectionAttributes(
				attributeValueRepository.createCopy(source.getBinaryCollectionAttributes(), entityId, entityElementId));
		
		//Photo
		destination.putAllPhotoAttributes(
				attributeValueRepository.createCopy(source.getPhotoAttributes(), entityId, entityElementId));
		
		// Photo collections, like binary collections, are kept apart from single photos and copied
		// on their own.
		destination.putAllPhotoCollectionAttributes(
				attributeValueRepository.createCopy(source.getPhotoCollectionAttributes(), entityId, entityElementId));
	}

	/**
	 * Forwards to the attribute value repository; unlike copyAttributes, no destination ids are
	 * passed, so the copies are not rebound to another element here.
	 */
	public <T extends AttributeValue> Map<Integer, T> createDeepCopy(Map<Integer, T> attributes)
			throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		
		return attributeValueRepository.createDeepCopy(attributes);
	}

	/**
	 * Deletes every attribute group of the element without checking the loaded flags that
	 * modifyAllAttributes respects, so the maps are passed as they stand even if a group was never
	 * loaded.
	 */
	public void deleteAllAttributes(AttributeSupportBaseEntityElement entityElement)
			throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();

		Map<Integer, AttributeValue> simpleAttributes = entityElement.getSimpleAttributes();
		Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = entityElement.getOneOfManyAttributes();
		Map<Integer, AttributeManyOfManyValue> listAttributes = entityElement.getManyOfManyAttributes();
		attributeValueRepository.deleteSimpleList(simpleAttributes);
		attributeValueRepository.deleteOneOfManyList(oneOfManyAttributes);
		attributeValueRepository.deleteListList(listAttributes);

		Map<Integer, AttributeBinaryValue> binaryAttributes = entityElement.getBinaryAttributes();
		Map<Integer, AttributeBinaryCollectionValue> binaryCollectionAttributes = entityElement.getBinaryCollectionAttributes();
		Map<Integer, AttributeHTMLValue> htmlAttributes = entityElement.getHTMLAttributes();
		Map<Integer, AttributePhotoValue> photoAttributes = entityElement.getPhotoAttributes();
		Map<Integer, AttributePhotoCollectionValue> photoCollectionAttributes = entityElement.getPhotoCollectionAttributes();
		attributeValueRepository.deleteBinaryList(binaryAttributes);
		attributeValueRepository.deleteBinaryListList(binaryCollectionAttributes);
		attributeValueRepository.deleteHTMLList(htmlAttributes);
		attributeValueRepository.deletePhotoList(photoAttributes);
		attributeValueRepository.deletePhotoCollectionList(photoCollectionAttributes);
	}

	/**
	 * Looks up a single stored value by attribute id and the owning value entity ids; the result
	 * is returned as Object, so callers cast it to the expected type.
	 */
	public Object findAttributeValue(Integer attributeId,	Integer valueEntityId, Integer valueEntityElementId)
			throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		
		return attributeValueRepository.findAttributeValue(attributeId, valueEntityId, valueEntityElementId);
	}

	/**
	 * Entry point for saving: Deleted state removes all groups, and any other state writes the
	 * loaded groups, but only when the element has a value entity element id.
	 */
	protected void modifyAllAttributes(AttributeSupportBaseEntityElement entityElement, EntityState entityState)
			throws Exception
	{
		if (entityState == EntityState.Deleted)
		{
			this.deleteAllAttributes(entityElement);
		}
		else
		{
			Integer entityElementId = entityElement.getAttributeValueEntityElementId();
			
			// A null id skips the write entirely, which also keeps the unboxing into the int
			// overload below from throwing NullPointerException.
			if (entityElementId != null)
			{
				// The Integer cannot match the EntityState parameter, so Java unboxes it and this
				// resolves to the int overload, not back to this method.
				this.modifyAllAttributes(entityElement, entityElementId);
			}
		}
	}
	
	/**
	 * Writes each group under the given element id, and only when the matching load method set its
	 * flag, so a group that was never loaded is left untouched in storage by this call.
	 */
	protected void modifyAllAttributes(AttributeSupportBaseEntityElement entityElement, int entityElementId)
			throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		if (entityElement.getDidLoadedAttributes())
		{
			Map<Integer, AttributeValue> simpleAttributes = entityElement.getSimpleAttributes();
			Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = entityElement.getOneOfManyAttributes();
			Map<Integer, AttributeManyOfManyValue> listAttributes = entityElement.getManyOfManyAttributes();
			attributeValueRepository.modifySimpleList(simpleAttributes, entityElementId);
			attributeValueRepository.modifyOneOfManyList(oneOfManyAttributes, entityElementId);
			attributeValueRepository.modifyListList(listAttributes, entityElementId);
		}

		// The binary flag covers HTML and photo values too, matching the set of types that
		// loadBinaryAttributes collects.
		if (entityElement.getDidLoadedBinaryAttributes())
		{
			Map<Integer, AttributeBinaryValue> binaryAttributes = entityElement.getBinaryAttributes();
			Map<Integer, AttributeBinaryCollectionValue> binaryCollectionAttributes = entityElement.getBinaryCollectionAttributes();
			Map<Integer, AttributeHTMLValue> htmlAttributes = entityElement.getHTMLAttributes();
			Map<Integer, AttributePhotoValue> photoAttributes = entityElement.getPhotoAttributes();
			Map<Integer, AttributePhotoCollectionValue> photoCollectionAttributes = entityElement.getPhotoCollectionAttributes();
			attributeValueRepository.modifyBinaryList(binaryAttributes, entityElementId);
			attributeValueRepository.modifyBinaryListList(binaryCollectionAttributes, entityElementId);
			attributeValueRepository.modifyHTMLList(htmlAttributes, entityElementId);
			attributeValueRepository.modifyPhotoList(photoAttributes, entityElementId);
			attributeValueRepository.modifyPhotoListList(photoCollectionAttributes, entityElementId);
		}
	}
	
	/**
	 * Forwards to the attribute value repository; both maps must share the same value type T,
	 * which the generic bound enforces at compile time.
	 */
	public <T extends AttributeValue> void useAsDefaultValues(	Map<Integer, T> attributeValues,
			Map<Integer, T> defaultAttributeValues, boolean isDefaultMode, boolean isNew)
					throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		attributeValueRepository.useAsDefaultValues(attributeValues, defaultAttributeValues, isDefaultMode, isNew);
	}
	
	/**
	 * Final so subclasses cannot change which ids are used; the element's value entity ids are
	 * passed together with the attribute and feature attribute ids.
	 */
	public final Object getAttributeAttributeValue(AttributeSupportBaseEntityElement entity,
			Integer attributeId, Integer featureAttributeId) throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		return attributeValueRepository.getAttributeAttributeValue(
				entity.getAttributeValueEntityId(), entity.getAttributeValueEntityElementId(), attributeId, featureAttributeId);
	}
	
	
	/**
	 * Loads the non-binary group: for example, a result of {5: OneOfMany, 7: Photo, 9: any other
	 * type} leaves 5 in the one-of-many map, drops 7 because it belongs to loadBinaryAttributes,
	 * and puts 9 in the simple map.
	 */
	public final void loadAttributes(AttributeSupportBaseEntityElement entityElement)
			throws Exception
	{
		// The first false is create mode and the second tells the lookup not to limit the result
		// to binary filter types.
		Map<Integer, AttributeValue> attributeValueList = this.findAttributes(entityElement, false, false);
		
		Map<Integer, AttributeManyOfManyValue> listValueMap = new HashMap<Integer, AttributeManyOfManyValue>();
		Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap = new HashMap<Integer, AttributeOneOfManyValue>();
		Map<Integer, AttributeValue> simpleValueMap = new HashMap<Integer, AttributeValue>();
		
		Iterator<Map.Entry<Integer, AttributeValue>> iterator = attributeValueList.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<Integer, AttributeValue> entry = iterator.next();
			Integer attributeId = entry.getKey();
			AttributeValue attributeValue = entry.getValue();
			
			AttributeValueType type = attributeValue.getAttributeType();
			// A value whose type is null makes this switch throw NullPointerException, so every
			// value returned by the lookup must carry a type.
			switch (type)
			{
				case OneOfMany:
				{
					oneOfManyValueMap.put(attributeId, (AttributeOneOfManyValue)attributeValue);
					break;
				}
				case ManyOfMany:
				{
					listValueMap.put(attributeId, (AttributeManyOfManyValue)attributeValue);
					break;
				}
				// These types are handled by loadBinaryAttributes; dropping them here keeps the
				// two groups apart, so each group's loaded flag covers only its own maps.
				case Binary:
				case BinaryCollection:
				case Photo:
				case PhotoCollection:
				case HTMLPresentation:
				{
					break;
				}
				
				default:
				{
					simpleValueMap.put(attributeId, attributeValue);
					break;
				}
			}
		}
		entityElement.putAllManyOfManyAttributes(listValueMap);
		entityElement.putAllOneOfManyAttributes(oneOfManyValueMap);
		entityElement.putAllSimpleAttributes(simpleValueMap);
		// The flag lets modifyAllAttributes write the simple, one-of-many and many-of-many maps
		// back later; it is set even when the lookup returned nothing.
		entityElement.setDidLoadedAttributes(true);
		
		// Sets the owner on each value in the local maps after they have been stored on the
		// element.
		for (AttributeValue value : listValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		for (AttributeValue value : oneOfManyValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		for (AttributeValue value : simpleValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		
	}
	
	/**
	 * Loads the binary group: HTML, binary, binary collection, photo and photo collection values,
	 * dropping every other type, which loadAttributes handles.
	 */
	public final void loadBinaryAttributes(
			AttributeSupportBaseEntityElement entityElement)
			throws Exception
	{
		// Passing true asks the lookup to restrict its result to binary filter types.
		Map<Integer, AttributeValue> attributeValueList = this.findAttributes(entityElement, false, true);
		
		Map<Integer, AttributeBinaryValue> binaryValueMap = new HashMap<Integer, AttributeBinaryValue>();
		Map<Integer, AttributeBinaryCollectionValue> binaryListValueMap = new HashMap<Integer, AttributeBinaryCollectionValue>();
		Map<Integer, AttributeHTMLValue> htmlValueMap = new HashMap<Integer, AttributeHTMLValue>();
		Map<Integer, AttributePhotoValue> photoValueMap = new HashMap<Integer, AttributePhotoValue>();
		Map<Integer, AttributePhotoCollectionValue> photoListValueMap = new HashMap<Integer, AttributePhotoCollectionValue>();
		
		// Read once and applied to every value kept by the switch; a null limit is passed through
		// as is.
		Integer limitPhotoHour = entityElement.getLimitPhotoHour();
		
		Iterator<Map.Entry<Integer, AttributeValue>> iterator = attributeValueList.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry<Integer, AttributeValue> entry = iterator.next();
			Integer attributeId = entry.getKey();
			AttributeValue attributeValue = entry.getValue();
			
			AttributeValueType type = attributeValue.getAttributeType();
			switch (type)
			{
				case HTMLPresentation:
				{
					attributeValue.setLimitHour(limitPhotoHour);
					htmlValueMap.put(attributeId, (AttributeHTMLValue)attributeValue);
					break;
				}
				case Binary:
				{
					attributeValue.setLimitHour(limitPhotoHour);
					binaryValueMap.put(attributeId, (AttributeBinaryValue)attributeValue);
					break;
				}
				case BinaryCollection:
				{
					attributeValue.setLimitHour(limitPhotoHour);
					binaryListValueMap.put(attributeId, (AttributeBinaryCollectionValue)attributeValue);
					break;
				}
				
				case Photo:
				{
					attributeValue.setLimitHour(limitPhotoHour);
					AttributePhotoValue photoAttributeValue = (AttributePhotoValue) attributeValue;
					// The element supplies the photo history context for this particular value, so
					// each photo value gets its own context.
					PhotoHistoryContext photoHistoryContext = entityElement.getPhotoHistoryContext(attributeValue);
					photoAttributeValue.setPhotoHistoryContext(photoHistoryContext);
					
					photoValueMap.put(attributeId, (AttributePhotoValue)attributeValue);
					break;
				}
				case PhotoCollection:
				{
					attributeValue.setLimitHour(limitPhotoHour);
					AttributePhotoCollectionValue photoCollectionAttributeValue  = (AttributePhotoCollectionValue) attributeValue;
					PhotoHistoryContext photoHistoryContext = entityElement.getPhotoHistoryContext(attributeValue);
					photoCollectionAttributeValue.setPhotoHistoryContext(photoHistoryContext);
					photoListValueMap.put(attributeId, photoCollectionAttributeValue);
					break;
				}
				// Simple, one-of-many and many-of-many values are not stored here and get no limit
				// hour or owner.
				default:
				{
					break;
				}
			}
		}
		entityElement.putAllBinaryAttributes(binaryValueMap);
		entityElement.putAllBinaryCollectionAttributes(binaryListValueMap);
		entityElement.putAllHTMLAttributes(htmlValueMap);
		entityElement.putAllPhotoAttributes(photoValueMap);
		entityElement.putAllPhotoCollectionAttributes(photoListValueMap);
		// Marks the binary group as loaded so modifyAllAttributes will write these five maps back.
		entityElement.setDidLoadedBinaryAttributes(true);
		
		for (AttributeValue value : photoValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		for (AttributeValue value : photoListValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		for (AttributeValue value : binaryValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		for (AttributeValue value : binaryListValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		for (AttributeValue value : htmlValueMap.values())
		{
			value.setOwnerEntity(entityElement);
		}
		
	}
	
    /**
     * Can return null; the result is cast to AttributeHTMLValue, so a value of another type would
     * throw ClassCastException.
     */
    @Nullable
	public AttributeHTMLValue findHTMLPresentation(AttributeSupportBaseEntityElement entityElement)
			throws Exception
	{
    	AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		// Uses a fixed attribute id together with the element's HTML presentation ids, not its
		// general attribute value ids, and passes the element for context.
		AttributeHTMLValue attributeValue = (AttributeHTMLValue)attributeValueRepository.findAttributeValueEntity(
				100279,
				entityElement.getHTMLPresentationAttributeEntityId(), 
				entityElement.getHTMLPresentationAttributeEntityElementId(), 
				entityElement);
		
		return attributeValue;
	}

	/**
	 * Forwards both maps to the attribute value repository, which does the merging; the order
	 * matters, since one map is passed as main and the other as secondary.
	 */
	public <T extends AttributeValue> void mergeAttributes(
			Map<Integer, T> mainAttributeValues, Map<Integer, T> secondaryAttributeValues) 
			throws Exception
	{
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		attributeValueRepository.mergeAttributes(mainAttributeValues, secondaryAttributeValues);
	}
	
	/**
	 * Shared lookup for both load methods, which both pass false for create mode; the new flag is
	 * derived from the element's state rather than passed in by the caller.
	 */
	private Map<Integer, AttributeValue> findAttributes(AttributeSupportBaseEntityElement entityElement,
			boolean isCreateMode, boolean findOnlyBinaryFilterTypes)
			throws Exception
	{
		Map<Integer, AttributeValue> attributeValueList;
		
		AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
		boolean isNew = entityElement.getState() == EntityState.New;

		// The context is set on the shared cached repository before the lookup and stays set
		// afterwards, so the next lookup through it sees this element until another call replaces
		// it.
		attributeValueRepository.setAlgorithmContextEntity(entityElement);
		// Passes the attribute definition ids and the value ids separately, so definitions and
		// stored values can come from different entity ids.
		attributeValueList = attributeValueRepository.findList(entityElement,
				entityElement.getAttributeEntityId(),	entityElement.getAttributeEntityElementId(), 
				entityElement.getAttributeValueEntityId(), entityElement.getAttributeValueEntityElementId(),
				isCreateMode, findOnlyBinaryFilterTypes, isNew);

		return attributeValueList;
	}
}
