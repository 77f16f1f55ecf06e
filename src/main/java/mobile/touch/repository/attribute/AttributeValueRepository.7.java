package mobile.touch.repository.attribute;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import neon.core.repository.GenericBaseDbEntityRepository;

public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	private final AttributeBinaryValueRepository _binaryRepository = new AttributeBinaryValueRepository(null);
	
	/**
	 * Decides whether an attribute value goes to storage. The checks run in order: a non-null
	 * value counts, unless it is an empty collection; failing that, a non-null attribute entry id
	 * counts; last, the listed types are always saved, so for them the first two checks never
	 * change the result.
	 */
	private boolean canBeSaved(AttributeValue item)
	{
		boolean result = false;
		
		Object value = item.getValue();
		
		if (value != null)
		{
			// An empty collection counts the same as a null value, so a cleared multi-item value
			// does not qualify on its own.
			if (value instanceof Collection)
			{
				if (((Collection) value).isEmpty())
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else
			{
				result = true;
			}
		}
		
		// Fallback for values that are empty but still carry an entry id. For example, value null
		// with entry id 5 gives true.
		if (result == false)
		{
			if (item.getAttributeEntryId() != null)
			{
				result = true;
			}
		}
		
		AttributeValueType attributeType = item.getAttributeType();
		
		// These types are always saved, whatever their current value
		if (attributeType == AttributeValueType.ManyOfMany ||
				attributeType == AttributeValueType.Binary || attributeType == AttributeValueType.BinaryCollection ||
				attributeType == AttributeValueType.Photo || attributeType == AttributeValueType.PhotoCollection)
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * Builds the binary collection for one attribute and loads its items through the binary
	 * repository. An attributeValueId of 0 means nothing is stored yet. In that case the lookup
	 * gets a null identity instead of 0, and the result is marked New. Any other id marks it
	 * Unchanged.
	 */
	private void createBinaryCollectionValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, int attributeValueId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId, 
			Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence, Integer defaultValueAlgorithmId, 
			Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, Integer sortModeId) throws Exception
	{
		EntityIdentity valueCollectionEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId == 0 ? null : attributeValueId);
		List<AttributeBinaryValue> binaryValueList = _binaryRepository.findAll(valueCollectionEntityIdentity,
			parentEntity, entityId, entityElementId, attributeId, attributeEntryId, enabledRuleId, requiredRuleId, name,
			AttributeValueType.Binary);
		
		AttributeBinaryCollectionValue attributeBinaryCollectionValue = new AttributeBinaryCollectionValue(parentEntity,
			attributeValueId, entityId, entityElementId, attributeId,  attributeAssignmentId, attributeEntryId, enabledRuleId,
			requiredRuleId, binaryValueList, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId,
			validationRuleSetId, sortModeId);
		
		if (attributeValueId == 0)
		{
			attributeBinaryCollectionValue.setState(EntityState.New);
		}
		else
		{
			attributeBinaryCollectionValue.setState(EntityState.Unchanged);
		}
		
		// The map is keyed by attribute id, so a second value for the same attribute replaces the
		// first.
		result.put(attributeBinaryCollectionValue.getAttributeId(), attributeBinaryCollectionValue);
	}
	
	/**
	 * Reuses a stored binary value when attributeValueId is non-zero and the repository finds it.
	 * Otherwise it builds a fresh one marked New. A non-zero id that finds nothing also ends up
	 * New.
	 */
	private void createBinaryValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, int attributeValueId,
		int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId, 
		Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence, 
		Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
		Integer validationRuleSetId, Integer availabilityRuleSetId) throws Exception
	{
		EntityElement entityElement = null;

		// Id 0 has no stored row, so the lookup is skipped.
		if (attributeValueId != 0)
		{
			EntityIdentity valueEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId);
			entityElement = _binaryRepository.find(valueEntityIdentity);
		}
		
		AttributeBinaryValue attributeBinaryValue;
		
		if (entityElement != null)
		{
			attributeBinaryValue = (AttributeBinaryValue)entityElement;
			
			// The loaded entity keeps its stored content. Only identifiers, attribute name,
			// visibility, required and enabled rule ids, and the assignment id are refreshed from
			// the arguments before it is marked Unchanged.
			attributeBinaryValue.updateIdentifiers(entityId, entityElementId, attributeId, attributeEntryId);
			attributeBinaryValue.setAttributeName(name);
			attributeBinaryValue.setVisibileRuleSetId(visibileRuleSetId);
			attributeBinaryValue.setRequiredRuleId(requiredRuleId);
			attributeBinaryValue.setEnabledRuleId(enabledRuleId);
			attributeBinaryValue.setAttributeAssignmentId(attributeAssignmentId);
			
			attributeBinaryValue.setState(EntityState.Unchanged);
		}
		else
		{
			// The first numeric argument stays 0 for a new item. attributeValueId goes into the
			// slot that the copy code below fills from getAttributeValueId().
			attributeBinaryValue = new AttributeBinaryValue(parentEntity, 0, entityId, 
				entityElementId, attributeId, attributeAssignmentId, attributeEntryId, 
				enabledRuleId, requiredRuleId, attributeValueId, 0, null, 
				null, 0, null, name, null, sequence, false, defaultValueAlgorithmId, 
				validationAlgorithmId, visibileRuleSetId, validationRuleSetId, null, null, availabilityRuleSetId,
				AttributeValueType.Binary);

			attributeBinaryValue.setState(EntityState.New);
		}
		
		result.put(attributeBinaryValue.getAttributeId(), attributeBinaryValue);
	}
	
	private void createBooleanValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, Integer attributeValueId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId, 
			Integer requiredRuleId, Integer enabledRuleId, Boolean booleanValue, String name, Integer sequence, 
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, 
			Integer validationRuleSetId, boolean logHistory, Boolean startValue, Integer sortModeId) throws Exception
	{
		AttributeBooleanValue attributeBooleanValue = new AttributeBooleanValue(parentEntity, attributeValueId, entityId, 
				entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId, 
				booleanValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, 
				validationRuleSetId, logHistory, startValue, sortModeId);
		
		this.setEntityState(attributeBooleanValue);
		
		result.put(attributeBooleanValue.getAttributeId(), attributeBooleanValue);
	}
	
	/**
	 * Copies one attribute value onto another entity element. Every copy gets 0 as its first id
	 * and a null assignment id, and takes entityId and entityElementId from the arguments.
	 * Everything else is read from the source element. Types with no case fall to default and add
	 * nothing to the result.
	 */
	private void createCopyRow(int entityId, int entityElementId, Map<Integer, AttributeValue> result, AttributeValue element)
		throws Exception
	{
		AttributeValueType type = element.getAttributeType();

		// Each branch casts to the class that matches the reported type. An element whose class
		// does not match its type throws ClassCastException here.
		switch(type)
		{
		case Text:
			AttributeTextValue textValue = (AttributeTextValue) element;
			
			this.createTextValue(result, textValue.getOwnerEntity(), 0, textValue.getAttributeId(), null, textValue.getAttributeEntryId(),	
				entityId, entityElementId, textValue.getDisplayValue(), textValue.getRequiredRuleId(), textValue.getEnabledRuleId(), 
				textValue.getValue(), textValue.getAttributeName(), textValue.getSequence(), textValue.getDefaultValueAlgorithmId(),
				textValue.getValidationAlgorithmId(), textValue.getVisibileRuleSetId(), textValue.getValidationRuleSetId(),
				textValue.getLogHistory(), textValue.getStartValue(), textValue.getSortModeId());
			break;
		case Integer:
		{
			AttributeIntegerValue integerValue = (AttributeIntegerValue) element;
			
			this.createIntegerValue(result, integerValue.getOwnerEntity(), 0, integerValue.getAttributeId(), null, integerValue.getAttributeEntryId(),
				entityId, entityElementId, integerValue.getRequiredRuleId(), integerValue.getEnabledRuleId(), integerValue.getValue(),
				integerValue.getMinimumValue(), integerValue.getMaximumValue(), integerValue.getAttributeName(), integerValue.getSequence(),
				integerValue.getDefaultValueAlgorithmId(), integerValue.getValidationAlgorithmId(), integerValue.getVisibileRuleSetId(), 
				integerValue.getValidationRuleSetId(), integerValue.getLogHistory(), integerValue.getStartValue(), integerValue.getThresholdSetId(), 
				integerValue.getThresholdId(), integerValue.getSortModeId(), integerValue.getFormat());
			break;
		}
		case Decimal:
		{
			AttributeDecimalValue decimalValue = (AttributeDecimalValue) element;
			
			this.createDecimalValue(result, decimalValue.getOwnerEntity(), 0, decimalValue.getAttributeId(), null, 
				decimalValue.getAttributeEntryId(), entityId, entityElementId, decimalValue.getRequiredRuleId(), decimalValue.getEnabledRuleId(),
				decimalValue.getValue(), decimalValue.getMinimumValue(), decimalValue.getMaximumValue(), decimalValue.getAttributeName(), 
				decimalValue.getSequence(), decimalValue.getDefaultValueAlgorithmId(), decimalValue.getValidationAlgorithmId(), 
				decimalValue.getVisibileRuleSetId(), decimalValue.getValidationRuleSetId(), decimalValue.getLogHistory(),
				decimalValue.getStartValue(), decimalValue.getThresholdSetId(), decimalValue.getThresholdId(), decimalValue.getSortModeId(),
				decimalValue.getFormat());
			break;
		}
		case Boolean:
		{
			AttributeBooleanValue booleanValue = (AttributeBooleanValue) element;
			
			this.createBooleanValue(result, booleanValue.getOwnerEntity(), 0, booleanValue.getAttributeId(), null, 
				booleanValue.getAttributeEntryId(), entityId, entityElementId, booleanValue.getRequiredRuleId(), booleanValue.getEnabledRuleId(),
				booleanValue.getValue(), booleanValue.getAttributeName(), booleanValue.getSequence(), booleanValue.getDefaultValueAlgorithmId(),
				booleanValue.getValidationAlgorithmId(), booleanValue.getVisibileRuleSetId(), booleanValue.getValidationRuleSetId(), 
				booleanValue.getLogHistory(), booleanValue.getStartValue(), booleanValue.getSortModeId());
			break;
		}
		case OneOfMany:
		{
			AttributeOneOfManyValue oneOfManyValue = (AttributeOneOfManyValue) element;
			
			this.createOneOfManyValue(result, oneOfManyValue.getOwnerEntity(), 0, oneOfManyValue.getAttributeId(), null, oneOfManyValue.getAttributeEntryId(),
				entityId, entityElementId, oneOfManyValue.getDisplayValue(), oneOfManyValue.getRequiredRuleId(), oneOfManyValue.getEnabledRuleId(),
				oneOfManyValue.getAttributeName(), oneOfManyValue.getSequence(), oneOfManyValue.getDefaultValueAlgorithmId(), 
				oneOfManyValue.getValidationAlgorithmId(), oneOfManyValue.getVisibileRuleSetId(), oneOfManyValue.getValidationRuleSetId(), 
				oneOfManyValue.getLogHistory(), oneOfManyValue.getStartAttributeEntryId(), oneOfManyValue.getColorRGB(), 
				oneOfManyValue.getSortModeId());
			break;
		}
		case ManyOfMany:
		{
			AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue) element;
			AttributeManyOfManyValue newValue;
			
			newValue = new AttributeManyOfManyValue(manyOfManyValue.getOwnerEntity(), 0, entityId, entityElementId,
				manyOfManyValue.getAttributeId(), null,  manyOfManyValue.getAttributeEntryId(), manyOfManyValue.getEnabledRuleId(),
				manyOfManyValue.getRequiredRuleId(), manyOfManyValue.getValue(), manyOfManyValue.getDisplayValue(), manyOfManyValue.getAttributeName(),
				manyOfManyValue.getSequence(), manyOfManyValue.getDefaultValueAlgorithmId(), manyOfManyValue.getValidationAlgorithmId(), 
				manyOfManyValue.getVisibileRuleSetId(), manyOfManyValue.getValidationRuleSetId(), manyOfManyValue.getLogHistory(), 
				manyOfManyValue.getStartValue(), manyOfManyValue.getSortModeId(), manyOfManyValue.getFormat());
			
			this.setEntityState(newValue);
			
			// Like the other branches, the copy is stored under its attribute id and replaces any
			// earlier entry for that attribute.
			result.put(newValue.getAttributeId(), newValue);
			break;
		}
		case DateTime:
		{
			AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue) element;
			
			this.createDateTimeValue(result, dateTimeValue.getOwnerEntity(), 0, dateTimeValue.getAttributeId(),
				null, dateTimeValue.getAttributeEntryId(), entityId, entityElementId, dateTimeValue.getRequiredRuleId(),
				dateTimeValue.getEnabledRuleId(), dateTimeValue.getValue(), dateTimeValue.getAttributeName(),
				dateTimeValue.getSequence(), dateTimeValue.getDefaultValueAlgorithmId(), dateTimeValue.getValidationAlgorithmId(),
				dateTimeValue.getMinimumValue(), dateTimeValue.getMaximumValue(), dateTimeValue.getVisibileRuleSetId(), 
				dateTimeValue.getValidationRuleSetId(), dateTimeValue.getLogHistory(), dateTimeValue.getStartValue(),
				dateTimeValue.getSortModeId());
			break;
		}
		case Binary:
		{
			AttributeBinaryValue binaryValue = (AttributeBinaryValue) element;
			AttributeBinaryValue newBinaryValue;
			
			// The source attribute value id and hasValue are carried over, while the first id
			// argument restarts at 0.
			newBinaryValue = new AttributeBinaryValue(binaryValue.getOwnerEntity(), 0, entityId, 
				entityElementId, binaryValue.getAttributeId(), null, binaryValue.getAttributeEntryId(), 
				binaryValue.getEnabledRuleId(), binaryValue.getRequiredRuleId(), binaryValue.getAttributeValueId(), 
				binaryValue.getSequenceForBinary(), binaryValue.getDescription(), binaryValue.getFileType(), 
				binaryValue.getSize(), binaryValue.getName(), binaryValue.getAttributeName(),
				binaryValue.getThumbnail(), binaryValue.getSequence(), binaryValue.hasValue(), 
				binaryValue.getDefaultValueAlgorithmId(), binaryValue.getValidationAlgorithmId(), 
				binaryValue.getVisibileRuleSetId(), binaryValue.getValidationRuleSetId(), null, binaryValue.getSortModeId(),
				binaryValue.getAvailabilityRuleSetId(), AttributeValueType.Binary);

			this.setEntityState(newBinaryValue);
			
			result.put(newBinaryValue.getAttributeId(), newBinaryValue);
			break;
		}
		case BinaryCollection:
		{
			AttributeBinaryCollectionValue binaryCollectionValue = (AttributeBinaryCollectionValue) element;
			AttributeBinaryCollectionValue newBinaryCollectionValue;
			
			newBinaryCollectionValue = new AttributeBinaryCollectionValue(binaryCollectionValue.getOwnerEntity(), 0, entityId, 
				entityElementId, binaryCollectionValue.getAttributeId(), null, binaryCollectionValue.getAttributeEntryId(), 
				binaryCollectionValue.getEnabledRuleId(), binaryCollectionValue.getRequiredRuleId(), 
				binaryCollectionValue.getValue(), binaryCollectionValue.getAttributeName(), binaryCollectionValue.getSequence(), 
				binaryCollectionValue.getDefaultValueAlgorithmId(), binaryCollectionValue.getValidationAlgorithmId(), 
				binaryCollectionValue.getVisibileRuleSetId(), binaryCollectionValue.getValidationRuleSetId(), 
				binaryCollectionValue.getSortModeId());

			this.setEntityState(newBinaryCollectionValue);
			
			result.put(newBinaryCollectionValue.getAttributeId(), newBinaryCollectionValue);
			break;
		}
		// This case and the ones below have no braces, so their locals share the switch scope. A
		// new local here needs a name not used in any other unbraced case.
		case Photo:
			AttributePhotoValue photoValue = (AttributePhotoValue) element;
			AttributePhotoValue newPhotoValue;
			
			// The argument order differs from the binary constructor above: thumbnail comes before
			// the attribute name here.
			newPhotoValue = new AttributePhotoValue(photoValue.getOwnerEntity(), 0, entityId, 
				entityElementId, photoValue.getAttributeId(), null, photoValue.getAttributeEntryId(), 
				photoValue.getEnabledRuleId(), photoValue.getRequiredRuleId(), photoValue.getAttributeValueId(), 
				photoValue.getSequenceForBinary(), photoValue.getDescription(), photoValue.getFileType(), 
				photoValue.getSize(), photoValue.getName(), photoValue.getThumbnail(),
				photoValue.getAttributeName(), photoValue.getSequence(), photoValue.hasValue(), 
				photoValue.getDefaultValueAlgorithmId(), photoValue.getValidationAlgorithmId(), 
				photoValue.getVisibileRuleSetId(), photoValue.getCompressFormat(), photoValue.getValidationRuleSetId(),
				photoValue.getCreationDate(), photoValue.getSortModeId(), photoValue.getAvailabilityRuleSetId());
			
			this.setEntityState(newPhotoValue);
			
			result.put(newPhotoValue.getAttributeId(), newPhotoValue);
			break;
		case PhotoCollection:
			AttributePhotoCollectionValue photoCollectionValue = (AttributePhotoCollectionValue) element;
			AttributePhotoCollectionValue newPhotoCollectionValue;
			
			newPhotoCollectionValue = new AttributePhotoCollectionValue(photoCollectionValue.getOwnerEntity(), 0, entityId, 
				entityElementId, photoCollectionValue.getAttributeId(), null, photoCollectionValue.getAttributeEntryId(), 
				photoCollectionValue.getEnabledRuleId(), photoCollectionValue.getRequiredRuleId(), 
				photoCollectionValue.getValue(), photoCollectionValue.getAttributeName(), photoCollectionValue.getSequence(), 
				photoCollectionValue.getDefaultValueAlgorithmId(), photoCollectionValue.getValidationAlgorithmId(), 
				photoCollectionValue.getVisibileRuleSetId(), photoCollectionValue.getValidationRuleSetId(), 
				photoCollectionValue.getSortModeId());
			
			this.setEntityState(newPhotoCollectionValue);
			
			result.put(newPhotoCollectionValue.getAttributeId(), newPhotoCollectionValue);
			break;
		case ShortDate:
			AttributeShortDateValue shortDateValue = (AttributeShortDateValue) element;
			
			this.createShortDateValue(result, shortDateValue.getOwnerEntity(), 0, shortDateValue.getAttributeId(), 
				null, shortDateValue.getAttributeEntryId(), entityId, entityElementId, shortDateValue.getRequiredRuleId(), 
				shortDateValue.getEnabledRuleId(), shortDateValue.getValue(), shortDateValue.getAttributeName(), 
				shortDateValue.getSequence(), shortDateValue.getDefaultValueAlgorithmId(), shortDateValue.getValidationAlgorithmId(), 
				shortDateValue.getMinimumValue(), shortDateValue.getMaximumValue(), shortDateValue.getVisibileRuleSetId(), 
				shortDateValue.getLogHistory(), shortDateValue.getStartValue(), shortDateValue.getSortModeId());
			break;
		case Time:
			AttributeTimeValue timeValue = (AttributeTimeValue) element;
			
			this.createTimeValue(result, timeValue.getOwnerEntity(), 0, timeValue.getAttributeId(), 
				null, timeValue.getAttributeEntryId(), entityId, entityElementId, timeValue.getRequiredRuleId(), 
				timeValue.getEnabledRuleId(), timeValue.getValue(), timeValue.getAttributeName(), 
				timeValue.getSequence(), timeValue.getDefaultValueAlgorithmId(), timeValue.getValidationAlgorithmId(), 
				timeValue.getMinimumValue(), timeValue.getMaximumValue(), timeValue.getVisibileRuleSetId(), 
				timeValue.getValidationRuleSetId(), timeValue.getLogHistory(), timeValue.getStartValue(),
				timeValue.getSortModeId());
			break;
		case HTML:
			AttributeHTMLValue htmlValue = (AttributeHTMLValue) element;
			AttributeHTMLValue newHtmlValue;
			
			newHtmlValue = new AttributeHTMLValue(htmlValue.getOwnerEntity(), 0, entityId, 
				entityElementId, htmlValue.getAttributeId(), null, htmlValue.getAttributeEntryId(), 
				htmlValue.getEnabledRuleId(), htmlValue.getRequiredRuleId(), 
				htmlValue.getValue(), htmlValue.getAttributeName(), htmlValue.getSequence(), 
				htmlValue.getDefaultValueAlgorithmId(), htmlValue.getValidationAlgorithmId(), 
				htmlValue.getVisibileRuleSetId(), htmlValue.getValidationRuleSetId(), htmlValue.getSortModeId());
			
			this.setEntityState(newHtmlValue);
			
			result.put(newHtmlValue.getAttributeId(), newHtmlValue);
			break;
		default:
			break;
		}
	}

}
