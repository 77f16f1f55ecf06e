package mobile.touch.repository.attribute;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterMultiValue;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Turns reader rows into AttributeValue objects, one per attributeId, and builds the parameter
 * lists used to write them.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/* Properties: Private */
	private final AttributeBinaryValueRepository _binaryRepository = new AttributeBinaryValueRepository(null);
	/**
	 * Photo and binary rows are loaded through these helpers when a collection or HTML value is
	 * built.
	 */
	private final AttributePhotoValueRepository _photoRepository = new AttributePhotoValueRepository(null);
	
	/* Private methods */
	
	private void createDateTimeValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Date dateTimeValue, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Date minimumValue, Date maximumValue, Integer visibileRuleSetId, Integer validationRuleSetId,
			boolean logHistory, Date startValue, Integer sortModeId) throws Exception
	{
		// The attributeEntryId argument is ignored here, and null is passed in its place.
		AttributeDateTimeValue attributeDateTimeValue = new AttributeDateTimeValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, null,
				enabledRuleId, requiredRuleId, dateTimeValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, minimumValue, maximumValue, visibileRuleSetId,
				validationRuleSetId, logHistory, startValue, sortModeId);
		
		this.setEntityState(attributeDateTimeValue);
		
		// The map holds one value per attributeId, so a later row for the same attribute replaces
		// this one.
		result.put(attributeDateTimeValue.getAttributeId(), attributeDateTimeValue);
	}
	
	private void createDecimalValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, Integer entityElementId, Integer requiredRuleId, Integer enabledRuleId, BigDecimal floatValue, BigDecimal minimumFloatValue,
			BigDecimal maximumFloatValue, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, BigDecimal startValue, Integer thresholdSetId, Integer thresholdId, Integer sortModeId, String format) throws Exception
	{
		// The attributeEntryId argument is ignored here, and null is passed in its place.
		AttributeDecimalValue attributeDecimalValue = new AttributeDecimalValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, null,
				enabledRuleId, requiredRuleId, floatValue, minimumFloatValue, maximumFloatValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId,
				validationRuleSetId, logHistory, startValue, sortModeId, format); 		
		
		// Thresholds are set after construction because the constructor does not take them.
		attributeDecimalValue.setThresholdSetId(thresholdSetId);
		attributeDecimalValue.setThresholdId(thresholdId);
		
		this.setEntityState(attributeDecimalValue);
		
		result.put(attributeDecimalValue.getAttributeId(), attributeDecimalValue);
	}	
	
	/**
	 * An attributeValueId of 0 means the value is not stored yet. The identity then carries null,
	 * so the binary lookup has no id to match.
	 */
	private void createHTMLValue(Map<Integer, AttributeValue> result, EntityElement parentEntity, int attributeValueId, int attributeId, Integer attributeAssignmentId, 
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, String name, 
			Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId,
			Integer sortModeId) throws Exception
	{
		//Creates value identifier that is used to connected AttributeBinaryValue to AttributeValue.
		EntityIdentity valueCollectionEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId == 0 ? null : attributeValueId);
		
		//Add all AttributeBinaryValue elements that are connected with current AttributeValue.
		List<AttributeBinaryValue> binaryValueList = this._binaryRepository.findAll(valueCollectionEntityIdentity, parentEntity, entityId, entityElementId, attributeId,
				attributeEntryId, enabledRuleId, requiredRuleId, name, AttributeValueType.HTMLPresentation);
		
		AttributeHTMLValue attributeBinaryCollectionValue = new AttributeHTMLValue(parentEntity, attributeValueId, entityId, entityElementId, attributeId,
				attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, binaryValueList, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
				visibileRuleSetId, validationRuleSetId, sortModeId);
		
		// An HTML value counts as new only if it has no entry id and no binary rows were found for
		// it.
		boolean isNew = binaryValueList.isEmpty();
		
		if(attributeEntryId == null && isNew)
		{
			attributeBinaryCollectionValue.setState(EntityState.New);
		}
		else
		{
			attributeBinaryCollectionValue.setState(EntityState.Unchanged);
		}
		
		result.put(attributeBinaryCollectionValue.getAttributeId(), attributeBinaryCollectionValue);
	}		
	
	/**
	 * The ordinals are returned in a fixed order that callers index by position: 26 columns,
	 * indices 0 to 25. For example, 0 is AttributeValueId, 4 is Value, 6 is AttributeValueTypeId
	 * and 25 is AvailabilityRuleSetId. Reordering this array shifts every lookup.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
			new int[] {reader.getOrdinal("AttributeValueId"), reader.getOrdinal("EntityId"), reader.getOrdinal("EntityElementId"), reader.getOrdinal("AttributeId"),
					          reader.getOrdinal("Value"), reader.getOrdinal("AttributeEntryId"), reader.getOrdinal("AttributeValueTypeId"), reader.getOrdinal("DisplayValue"),
					          reader.getOrdinal("EnabledRuleId"), reader.getOrdinal("RequiredRuleId"), reader.getOrdinal("MinimumValue"), reader.getOrdinal("MaximumValue"),
					          reader.getOrdinal("Name"), reader.getOrdinal("Sequence"), reader.getOrdinal("DefaultValueAlgorithmId"), reader.getOrdinal("ValidationAlgorithmId"),
					          reader.getOrdinal("VisibileRuleSetId"), reader.getOrdinal("ValidationRuleSetId"), reader.getOrdinal("LogHistory"), reader.getOrdinal("AttributeAssignmentId"),
					          reader.getOrdinal("ThresholdSetId"), reader.getOrdinal("ThresholdId"), reader.getOrdinal("ColorRGB"), reader.getOrdinal("SortModeId"),
					          reader.getOrdinal("Format"), reader.getOrdinal("AvailabilityRuleSetId")};
		return result;
	}	
	
	private void createIntegerValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Integer integerValue, Integer minimumIntegerValue,
			Integer maximumIntegerValue, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, Integer startValue, Integer thresholdSetId, Integer thresholdId, Integer sortModeId, String format) throws Exception
	{
		// The attributeEntryId argument is ignored here, and null is passed in its place.
		AttributeIntegerValue attributeIntegerValue = new AttributeIntegerValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, null,
				enabledRuleId, requiredRuleId, integerValue, minimumIntegerValue, maximumIntegerValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId,
				validationRuleSetId, logHistory, startValue,sortModeId, format); 
		
		// Thresholds are set after construction because the constructor does not take them.
		attributeIntegerValue.setThresholdSetId(thresholdSetId);
		attributeIntegerValue.setThresholdId(thresholdId);
		
		this.setEntityState(attributeIntegerValue);
		
		result.put(attributeIntegerValue.getAttributeId(), attributeIntegerValue);
	}	
	
	private List<DbParameter> createManyFromManyParams(AttributeValue item, int id, int val) 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
				
        DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue entityId = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityId);
        
        DbParameterSingleValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);
        
        DbParameterSingleValue attributeId = this.createParameter("@AttributeId", DbType.Text, item.getAttributeId());
        parameterList.add(attributeId);

        DbParameterSingleValue value = this.createParameter("@Value", DbType.Integer, 1);        
        parameterList.add(value);        
        
        DbParameterSingleValue attributeEntryId = this.createParameter("@AttributeEntryId", DbType.Integer, val);        
        parameterList.add(attributeEntryId);        

        DbParameterSingleValue thresholdId = this.createParameter("@ThresholdId", DbType.Integer, null);        
        parameterList.add(thresholdId);  

        return parameterList;
	}	
	
	/**
	 * A many-of-many attribute arrives as one row per entry and is folded into a single value
	 * keyed by attributeId. The first row creates it, and later rows append to it.
	 */
	private void createManyOfManyValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, int attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, String displayValue, Integer requiredRuleId, Integer enabledRuleId, int manyOfManyValue, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, boolean logHistory, Integer startValue,
			Integer sortModeId, String format) throws Exception
	{
		boolean addValue;
		
		// A row adds its entry only when it is marked selected (1) and actually carries an entry
		// id. Rows that fail this test still create or refresh the value, but with nothing added.
		if(manyOfManyValue == 1 && attributeEntryId != null)
		{
			addValue = true;
		}
		else
		{
			addValue = false;
		}		
		
		boolean setStartValue;
		
		// startValue must not be null here, because the comparison unboxes it.
		if(startValue == 1 && attributeEntryId != null)
		{
			setStartValue = true;
		}
		else
		{
			setStartValue = false;
		}		
		
		AttributeManyOfManyValue attributeManyOfManyValue;
		
		if(result.containsKey(attributeId) == true)
		{
			// The cast requires that every earlier value stored under this attributeId is
			// many-of-many.
			attributeManyOfManyValue = (AttributeManyOfManyValue)result.get(attributeId);
			
			if(addValue == true)
			{
	    		AttributeManyOfManyValue attributeValue = (AttributeManyOfManyValue)(result.get(attributeId));
	    		List<Integer> listManyOfManyValues = attributeValue.getValue();
	    		
	    		listManyOfManyValues.add(attributeEntryId);
	    		
	    		// The display value grows together with the value list, so both follow the row
	    		// order of the reader.
	    		attributeManyOfManyValue.appendDisplayValue(displayValue);
	    		
	    		if(setStartValue)
	    		{
	    			List<Integer> startValueList = attributeValue.getStartValue();
	    			
	    			// A start-value list exists only if the first row set one, so later rows
	    			// cannot begin a start list.
	    			if(startValueList != null)
	    				startValueList.add(attributeEntryId);
	    		}
			}
		}
		else
		{
			List<Integer> listManyOfManyValues = new ArrayList<Integer>();
			
			if(addValue == true)
			{
				listManyOfManyValues.add(attributeEntryId);
			}
			
			attributeManyOfManyValue = new AttributeManyOfManyValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId, attributeEntryId,
					enabledRuleId, requiredRuleId, listManyOfManyValues, addValue ? displayValue : null, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
					visibileRuleSetId, validationRuleSetId, logHistory, setStartValue ? listManyOfManyValues : null, sortModeId, format); 
		}
		
		this.setEntityState(attributeManyOfManyValue);
		
		// This replaces the map entry with the same object, so re-putting an existing value is
		// harmless.
		result.put(attributeManyOfManyValue.getAttributeId(), attributeManyOfManyValue);
	}		
	
	/**
	 * Identifies a value by entity, element and attribute instead of by AttributeValueId.
	 */
	private List<DbParameter> createMultiNaturalKey(AttributeValue item) 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
				
        DbParameterSingleValue entityIdParameter = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityIdParameter);
        
        DbParameterSingleValue entityElementIdParameter = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParameter);
        
        DbParameterSingleValue attributeIdParameter = this.createParameter("@AttributeId", DbType.Text, item.getAttributeId());
        parameterList.add(attributeIdParameter);

        return parameterList;
	}	
	
	private List<DbParameter> createMultiParams(AttributeValue item) throws Exception 
	{
		// Each call creates its own pool repository, used only for drawing row ids.
		TablePoolRepository repository = new TablePoolRepository(null);	
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
        DbParameterMultiValue identifier = this.createParameter("@AttributeValueId", DbType.Integer);
        DbParameterMultiValue entityId = this.createParameter("@EntityId", DbType.Integer);
        DbParameterMultiValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer);
        DbParameterMultiValue attributeId = this.createParameter("@AttributeId", DbType.Text);
        // The "@AttributeEntryId" parameter is held in the variable named value and receives each
        // selected entry id, while the "@Value" parameter, held in attributeEntryId, receives 1
        // for every row. The same pairing is used in createManyFromManyParams.
        DbParameterMultiValue value = this.createParameter("@AttributeEntryId", DbType.Integer);
        DbParameterMultiValue attributeEntryId = this.createParameter("@Value", DbType.Integer);
        DbParameterMultiValue thresholdId = this.createParameter("@ThresholdId", DbType.Integer);

		// This cast requires item to be an AttributeManyOfManyValue.
		AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue)item;
		Iterator<Integer> valueListIterator = manyOfManyValue.getValue().iterator();
		
		// Each selected entry becomes its own row, so all seven multi-value parameters must get
		// exactly one value per pass to keep their rows aligned. An empty selection yields
		// parameters with no values.
		while (valueListIterator.hasNext())
		{ 
			Integer singleValue = valueListIterator.next();

			value.addValue(singleValue);
			
			// A fresh AttributeValueId is drawn from the pool for every row. Three selected
			// entries take three ids.
			TablePool pool = repository.getNextUniqueId("dbo_AttributeValue");
	
			identifier.addValue(pool.getTableUniqueId());
			entityId.addValue(item.getEntityId());
			entityElementId.addValue(item.getEntityElementId());
			attributeId.addValue(item.getAttributeId());
			attributeEntryId.addValue(1);
			// A null threshold is still added for each row so this column keeps the same length as
			// the others.
			thresholdId.addValue(null, true);
		}

		// The parameters are added in the same order createManyFromManyParams uses: id, entity,
		// element, attribute, value, entry, threshold.
		parameterList.add(identifier);
		parameterList.add(entityId);
		parameterList.add(entityElementId);
		parameterList.add(attributeId);
		parameterList.add(attributeEntryId);
		parameterList.add(value);
		parameterList.add(thresholdId);

        return parameterList;
	}		
	
	private void createOneOfManyValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, Integer attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, String displayValue, Integer requiredRuleId, Integer enabledRuleId,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, boolean logHistory, Integer startValue, Integer colorRGB, Integer sortModeId) throws Exception
	{
		// The entry id is passed as the selected value, while the constructor's own entry-id slot
		// gets null.
		AttributeOneOfManyValue attributeOneOfManyValue = new AttributeOneOfManyValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId, attributeAssignmentId,
				null, enabledRuleId, requiredRuleId, attributeEntryId, displayValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, 
				visibileRuleSetId, validationRuleSetId, logHistory, startValue, sortModeId); 		
		
		// The color is set after construction because the constructor does not take it.
		attributeOneOfManyValue.setColorRGB(colorRGB);
		
		this.setEntityState(attributeOneOfManyValue);
		
		result.put(attributeOneOfManyValue.getAttributeId(), attributeOneOfManyValue);
	}	
	
	/**
	 * Builds the single-row parameters for a stored value, with id supplied as its
	 * AttributeValueId.
	 */
	private List<DbParameter> createParams(AttributeValue item, int id) throws Exception 
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
        DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue entityId = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityId);
        
        DbParameterSingleValue entityElementId = this.createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);
        
        DbParameterSingleValue attributeId = this.createParameter("@AttributeId", DbType.Text, item.getAttributeId());
        parameterList.add(attributeId);
        
        DbParameterSingleValue thresholdId = this.createParameter("@ThresholdId", DbType.Integer, item.getThresholdId());        
        parameterList.add(thresholdId);               

        // The "@Value" parameter depends on the attribute type, so it is built separately from the
        // fixed columns.
        DbParameterSingleValue value = this.prepareValueParameter(item);
        parameterList.add(value);
        
        DbParameterSingleValue attributeEntryId;
        
        // For one-of-many, the selected entry is the value itself, so item.getValue() goes into
        // "@AttributeEntryId". Other types pass their stored entry id.
        if(item.getAttributeType() == AttributeValueType.OneOfMany)
        {
            attributeEntryId = this.createParameter("@AttributeEntryId", DbType.Integer, item.getValue());        	
        }
        else
        {
        	attributeEntryId = this.createParameter("@AttributeEntryId", DbType.Integer, item.getAttributeEntryId());        	
        }
        
        parameterList.add(attributeEntryId);        

        return parameterList;
	}
	
	/**
	 * Builds the same single-row parameter set from plain arguments, with the value always passed
	 * as text.
	 */
	private List<DbParameter> createParams(int id, int entityId, int entityElementId, int attributeId, String value, Integer attributeEntryId, Integer thresholdId)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
        DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue entityId1 = this.createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityId1);
        
        DbParameterSingleValue entityElementId1 = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementId1);
        
        DbParameterSingleValue attributeId1 = this.createParameter("@AttributeId", DbType.Text, attributeId);
        parameterList.add(attributeId1);
        
        DbParameterSingleValue thresholdIdParam = this.createParameter("@ThresholdId", DbType.Integer, thresholdId);
        parameterList.add(thresholdIdParam);

        DbParameterSingleValue value1 = this.createParameter("@Value", DbType.Text, value);
        parameterList.add(value1);
        
        DbParameterSingleValue attributeEntryId1 = this.createParameter("@AttributeEntryId", DbType.Integer, attributeEntryId);        
        parameterList.add(attributeEntryId1);        
        
        return parameterList;
	}
	
	/**
	 * An attributeValueId of 0 becomes a null identity, so the photo lookup has no id to match.
	 */
	private void createPhotoCollectionValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, int attributeValueId, int attributeId, Integer attributeAssignmentId,
			Integer attributeEntryId, int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId, Integer sortModeId) throws Exception
	{
		//Creates value identifier that is used to connected AttributePhotoValue to AttributeValue.
		EntityIdentity photoCollectionEntityIdentity = new EntityIdentity("AttributeValueId", attributeValueId == 0 ? null : attributeValueId);
		
		//Add all AttributePhotoValue elements that are connected with current AttributeValue.
		List<AttributePhotoValue> photoValueList = this._photoRepository.findAll(photoCollectionEntityIdentity, ownerEntity, entityId, entityElementId, attributeId, attributeEntryId, 
				enabledRuleId, requiredRuleId, name);
		
		AttributePhotoCollectionValue attributePhotoCollectionValue = new AttributePhotoCollectionValue(ownerEntity, attributeValueId, entityId, entityElementId, attributeId,
				attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, photoValueList, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
				visibileRuleSetId, validationRuleSetId, sortModeId);
		
		// Unlike the HTML case, newness here depends only on whether an AttributeValueId exists,
		// not on how many photos were found.
		if(attributeValueId == 0)
		{
			attributePhotoCollectionValue.setState(EntityState.New);
		}
		else
		{
			attributePhotoCollectionValue.setState(EntityState.Unchanged);
		}
		
		result.put(attributePhotoCollectionValue.getAttributeId(), attributePhotoCollectionValue);
	}	
}
