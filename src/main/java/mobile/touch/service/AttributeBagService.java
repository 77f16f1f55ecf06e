/*
 * Builds the list of attribute values that an entity element shows, and fills attribute values
 * from their default-value algorithms. collectAttributesFromEntity resets the shared state, picks
 * the attribute maps by entity type and passes each map to addAttributeToCollection. That method
 * drops payer-classifying attributes and puts the remaining values into the result only when no
 * container component is bound to them. It also records every kept value, bound or not, in
 * _allAttributeValues, which calculateDefaultValueAlgorithmForAllAttributes then walks.
 */
package mobile.touch.service;

import android.support.annotation.NonNull;

import zallatia.common.Date;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueComparator;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.partyrole.PartyRole;

public class AttributeBagService
{
	/**
	 * Entity type id of Attribute, which isAttributeConnected compares with each component's
	 * connected entity id to find components bound to an attribute.
	 */
	private static final Integer AttributeEntityId = EntityType.Attribute.getValue(); 
	/**
	 * Every value kept by the last collection, including those bound to a component. It stays null
	 * until a collection adds a value, and is cleared, not replaced, when a new collection starts.
	 */
	private List<AttributeValue> _allAttributeValues;
	/**
	 * Attribute ids that are skipped while collecting. Only party roles fill it, and every
	 * collection clears it first.
	 */
	private List<Integer> _payerClassifyingAttributeIds = new ArrayList<Integer>();
	
	/**
	 * Evaluates each collected value's default-value algorithm against entityElement and stores
	 * the result in that value.
	 */
	public void calculateDefaultValueAlgorithmForAllAttributes(IContainer container, @NonNull TouchPersistanceEntityElement entityElement)
			throws Exception
	{
		// Collection runs only while the list is null, so later calls reuse the values from the
		// last collection.
		if (_allAttributeValues == null)
		{
			this.collectAttributesFromEntity(entityElement, container);
			// If nothing was added, addAttributeToCollection never created the list. An empty list
			// makes the loop do nothing and stops collection from running again.
			if (_allAttributeValues == null)
			{
				_allAttributeValues = new ArrayList<AttributeValue>();
			}
		}
		
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		for (AttributeValue attributeValue : _allAttributeValues)
		{
			Integer algorithmId = attributeValue.getDefaultValueAlgorithmId();
			// Values without an algorithm id, or whose id the manager does not resolve, keep their
			// current value.
			if (algorithmId == null)
			{
				continue;
			}
			
			Algorithm algorithm = algorithmManager.getAlgorithm(algorithmId);
			if (algorithm == null)
			{
				continue;
			}	
			
			AttributeValueType attributeType = attributeValue.getAttributeType();
			// The result is cast to the Java type of the attribute type, so a result of another
			// type throws ClassCastException. A type with no case here gets the result evaluated
			// but not assigned.
			Object value = algorithm.evaluate(entityElement);
			switch(attributeType)
			{
				case Text:
					((AttributeTextValue)attributeValue).setValue((String)value);
				break;
				case Integer:
					((AttributeIntegerValue)attributeValue).setValue(((Integer)value));
				break;
				case Decimal:
					((AttributeDecimalValue)attributeValue).setValue((BigDecimal)value);
				break;
				case Boolean:
					((AttributeBooleanValue)attributeValue).setValue((Boolean)value);
				break;
				case DateTime:
					((AttributeDateTimeValue)attributeValue).setValue((Date)value);
				break;
				case ShortDate:
					((AttributeShortDateValue)attributeValue).setValue((Date)value);
				break;
				case Time:
					((AttributeTimeValue)attributeValue).setValue((Date)value);
				break;
			}	
		}
	}
	
	/**
	 * Runs a fresh collection on every call, which also rebuilds _allAttributeValues and the
	 * payer-classifying filter as side effects.
	 */
	public List<AttributeValue> createAttributeDataSource(IContainer container, 
			TouchPersistanceEntityElement entityElement) throws Exception
	{
		List<AttributeValue> result = collectAttributesFromEntity(entityElement, container);
		return result;
	}
	
	/**
	 * For each item, a payer-classifying id drops it from both lists. A bound value goes only into
	 * _allAttributeValues, and an unbound one goes into both. With ids 1 (payer-classifying), 2
	 * (bound) and 3, the result gets 3 and _allAttributeValues gets 2 and 3.
	 */
	private <T extends AttributeValue> void addAttributeToCollection(List<AttributeValue> resultAttributeCollection,
			Collection<T> attributeCollection, IContainer container)
	{
		for (T item : attributeCollection)
		{
			if(_payerClassifyingAttributeIds.contains(item.getAttributeId()))
			{
				continue;
			}
			
			if(isAttributeConnected(item, container)==false)
			{
				resultAttributeCollection.add(item);
			}
			if(_allAttributeValues==null)
			{
				_allAttributeValues = new ArrayList<AttributeValue>();
			}
			_allAttributeValues.add(item);
		}
	}
	
	private void collectAttributeValueCollection(AttributeSupportBaseEntityElement entityElement, 
			List<AttributeValue> attributeCollection, IContainer container)
			throws Exception
	{
		// Adds the simple, one-of-many and many-of-many maps in that order. The result is sorted
		// later, so the order only affects _allAttributeValues.
		Map<Integer, AttributeValue> simpleAttributes = entityElement.getSimpleAttributes();
		Collection<AttributeValue> simpleAttributeCollection = simpleAttributes.values();
		addAttributeToCollection(attributeCollection, simpleAttributeCollection, container);
		
		Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = entityElement.getOneOfManyAttributes();
		Collection<AttributeOneOfManyValue> oneOfManyAttributeCollection = oneOfManyAttributes.values();
		addAttributeToCollection(attributeCollection, oneOfManyAttributeCollection, container);

		Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = entityElement.getManyOfManyAttributes();
		Collection<AttributeManyOfManyValue> manyOfManyAttributesCollection = manyOfManyAttributes.values();
		addAttributeToCollection(attributeCollection, manyOfManyAttributesCollection, container);
	}
	
	private List<AttributeValue> collectAttributesFromEntity(TouchPersistanceEntityElement entityElement, 
			IContainer container)
			throws Exception
	{
		int entityId = entityElement.getEntity().getId();
		EntityType entityType = EntityType.getType(entityId);
		
		// Values from an earlier entity must not stay in the shared list.
		if(_allAttributeValues!=null)
		{
			_allAttributeValues.clear();
		}

		List<AttributeValue> attributeCollection = new ArrayList<AttributeValue>();
		// Without this clear, ids from an earlier party role would also filter the next entity's
		// attributes.
		_payerClassifyingAttributeIds.clear();
		
		switch(entityType)
		{
			case PartyRole:
				PartyRole partyRole = (PartyRole)entityElement;
				// The ids must be in place before collecting, because addAttributeToCollection
				// reads them for every item.
				collectPayerClassficationAttributesIds(partyRole);
				collectPartyRoleAttributeValueCollection(partyRole, attributeCollection, container);
				break;
			default:
				// Other entities without attribute support yield an empty list.
				if (entityElement instanceof AttributeSupportBaseEntityElement)
				{
					AttributeSupportBaseEntityElement attributeSupportBaseEntityElement
						= (AttributeSupportBaseEntityElement)entityElement;
					collectAttributeValueCollection(attributeSupportBaseEntityElement, attributeCollection, container);	
				}
			break;
		}

		// Only the returned list is sorted. _allAttributeValues keeps insertion order.
		Collections.sort(attributeCollection, new AttributeValueComparator());				
		return attributeCollection;
	}
	
	private void collectPartyRoleAttributeValueCollection(PartyRole partyRole,
			List<AttributeValue> attributeCollection, IContainer container)
	throws Exception
	{
		// Collects the party-level maps and then the party-role-level maps, in each case simple,
		// list (many-of-many) and one-of-many.
		Map<Integer, AttributeValue> partySimpleAttributes = partyRole.getPartySimpleAttributes();
		Collection<AttributeValue> partySimpleAttributeCollection = partySimpleAttributes.values();
		addAttributeToCollection(attributeCollection, partySimpleAttributeCollection, container);				

		Map<Integer, AttributeManyOfManyValue> partyListAttributes = partyRole.getPartyListAttributes();
		Collection<AttributeManyOfManyValue> partyListAttributeCollection = partyListAttributes.values();
		addAttributeToCollection(attributeCollection, partyListAttributeCollection, container);				

		Map<Integer, AttributeOneOfManyValue> partyOneOfManyAttributes = partyRole.getPartyOneOfManyAttributes();
		Collection<AttributeOneOfManyValue> partyOneOfManyAttributeCollection = partyOneOfManyAttributes.values();
		addAttributeToCollection(attributeCollection, partyOneOfManyAttributeCollection, container);				
		
		Map<Integer, AttributeValue> simpleAttributes = partyRole.getPartyRoleSimpleAttributes();
		Collection<AttributeValue> simpleAttributeCollection = simpleAttributes.values();
		addAttributeToCollection(attributeCollection, simpleAttributeCollection, container);				

		Map<Integer, AttributeManyOfManyValue> listAttributes = partyRole.getPartyRoleListAttributes();
		Collection<AttributeManyOfManyValue> listAttributeCollection = listAttributes.values();
		addAttributeToCollection(attributeCollection, listAttributeCollection, container);				

		Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = partyRole.getPartyRoleOneOfManyAttributes();
		Collection<AttributeOneOfManyValue> oneOfManyAttributeCollection = oneOfManyAttributes.values();
		addAttributeToCollection(attributeCollection, oneOfManyAttributeCollection, container);				
	}
	
	private void collectPayerClassficationAttributesIds(PartyRole partyRole) throws Exception
	{
		// The return value of this call is not used.
		partyRole.getPartyRoleOwners();
		List<Integer> payerClassificationAttributeIds = partyRole.getPayerClassifyingAttributeIds();
		// A null or empty id list adds nothing, so no attribute is filtered.
		if(payerClassificationAttributeIds!=null && payerClassificationAttributeIds.isEmpty()==false)
		{
			_payerClassifyingAttributeIds.addAll(payerClassificationAttributeIds);

		}		
	}
	
	/**
	 * Scans the container's components and stops at the first one bound to this attribute.
	 */
	private boolean isAttributeConnected(AttributeValue attribute, IContainer container)
	{
		boolean result = false;
		
		Integer attributeId = attribute.getAttributeId();
		
		Map<Integer, IComponent> componentMap = container.getComponents();
		Iterator<IComponent> iterator = componentMap.values().iterator();
		while(iterator.hasNext() && result==false)
		{
			IComponent item = iterator.next();
			Integer entityId = item.getConnectedEntityId();
			if(entityId != null)
			{
				if (AttributeEntityId!=null
					&& entityId.equals(AttributeEntityId))
				{
					// The mapping is parsed as an integer, so "42" matches attribute id 42. A
					// non-numeric mapping throws NumberFormatException.
					Integer entityElementId = Integer.valueOf(item.getConnectedEntityElementMapping());
					// A null attribute id never equals the parsed id, so such a value counts as
					// unbound.
					if(entityElementId.equals(attributeId))
					{
						result = true;
					}
				}
			}
		}
		
		return result;
	}
}
