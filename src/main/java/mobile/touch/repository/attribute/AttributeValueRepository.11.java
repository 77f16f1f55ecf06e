package mobile.touch.repository.attribute;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.service.ThresholdService;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * This is the entity id passed to the threshold service to identify attribute assignments.
	 */
	private static final int AttributeAssignmentEntityId = EntityType.AttributeAssignment.getValue();
	
	/**
	 * This builds one AttributeValue from the current row and adds it through the create method
	 * for its value type. Column 4 holds the raw value, read according to the value type. Columns
	 * 10 and 11 hold min and max and are read only for Integer, Decimal and the date types.
	 */
	private void readRow(IDataReader reader, int[] ordinalsArray, Map<Integer, AttributeValue> entities, 
		EntityElement entityElement) 
		throws Exception 
	{
		// A null id becomes 0. Both shouldUseDefaultAlgorithm and setEntityState treat 0 as a
		// value that is not yet stored.
		Integer id = ((reader.isDBNull(ordinalsArray[0])) ? (0) : (reader.getInt32(ordinalsArray[0])));
		int entityId = reader.getInt32(ordinalsArray[1]);
		Integer entityElementId = (reader.isDBNull(ordinalsArray[2])) ? (0) : (reader.getInt32(ordinalsArray[2]));
		int attributeId = reader.getInt32(ordinalsArray[3]);
		Integer attributeEntryId = (reader.isDBNull(ordinalsArray[5])) ? (null) : (reader.getInt32(ordinalsArray[5]));
		int attributeValueTypeId = reader.getInt32(ordinalsArray[6]);
		String displayValue = (reader.isDBNull(ordinalsArray[7])) ? (null) : (reader.getString(ordinalsArray[7]));
		Integer enabledRuleId = (reader.isDBNull(ordinalsArray[8])) ? (null) : (reader.getInt32(ordinalsArray[8]));
		Integer requiredRuleId = (reader.isDBNull(ordinalsArray[9])) ? (null) : (reader.getInt32(ordinalsArray[9]));
		String name = (reader.isDBNull(ordinalsArray[12])) ? (null) : (reader.getString(ordinalsArray[12]));
		Integer sequence = (reader.isDBNull(ordinalsArray[13])) ? (null) : (reader.getInt32(ordinalsArray[13]));
		Integer defaultValueAlgorithmId = (reader.isDBNull(ordinalsArray[14])) ? (null) : (reader.getInt32(ordinalsArray[14]));
		Integer validationAlgorithmId = (reader.isDBNull(ordinalsArray[15])) ? (null) : (reader.getInt32(ordinalsArray[15]));
		Integer visibilityRuleSetId = reader.getInt32(ordinalsArray[16]);
		Integer validationRuleSetId = (reader.isDBNull(ordinalsArray[17])) ? (null) : (reader.getInt32(ordinalsArray[17]));
		// This is true only when the column is non-null and equals 1. Null or any other number
		// gives false.
		boolean logHistory = (!reader.isDBNull(ordinalsArray[18]) && reader.getInt32(ordinalsArray[18]) == 1);
		Integer attributeAssignmentId = reader.getInt32(ordinalsArray[19]);
		Integer thresholdSetId = reader.getNInt32(ordinalsArray[20]);
		Integer thresholdId = reader.getNInt32(ordinalsArray[21]);
		// The alpha component is added to the color read from the row. The result is used only by
		// OneOfMany values.
		Integer currentColorRGB = CustomColor.addAlpha(reader.getNInt32(ordinalsArray[22]));
		Integer sortModeId = reader.getNInt32(ordinalsArray[23]);
		String format = (reader.isDBNull(ordinalsArray[24])) ? (null) : (reader.getString(ordinalsArray[24]));
		Integer attributeAvailabilityRuleSetId = reader.getNInt32(ordinalsArray[25]);
		
		AttributeValueType attributeValueType = AttributeValueType.getType(attributeValueTypeId);
		
		switch (attributeValueType)
		{
			case ShortString:
		 		{
		 			String stringValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getString(ordinalsArray[4]));
		 			
		 			// Both the stored value and the possibly defaulted current value are passed
		 			// on, so the entity keeps what was loaded alongside what is shown.
		 			String currentValue = stringValue;
			 		boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, stringValue);
		 			
		 			if (useDefaultAlgorithm)
		 			{
		 				Object algorithmRetValue = this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
		 				
		 				// A String result is used as is, and a Date result is formatted with "DT".
		 				// Any other result leaves the current value equal to the stored value.
		 				if (algorithmRetValue instanceof String)
		 				{
		 					currentValue = (String)algorithmRetValue;
		 				}
		 				else if (algorithmRetValue instanceof Date)
		 				{
		 					Date dateTimeValue = (Date)algorithmRetValue;
		 					currentValue = ValueFormatter.formatDateValue(dateTimeValue, "DT");
		 				}
		 			}
		 			
		 			createTextValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, displayValue, 
		 				requiredRuleId, enabledRuleId, currentValue, name, sequence, defaultValueAlgorithmId,
	       		    	validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, stringValue, sortModeId);
		 			
		 			break;
		 		}
		 		
			case Integer:
				{
					Integer integerValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getInt32(ordinalsArray[4]));
					
					Integer currentValue = integerValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, integerValue);
					
					if (useDefaultAlgorithm)
					{
						// The cast requires the algorithm to return an Integer for this type. Any
						// other type throws ClassCastException.
						currentValue = (Integer)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Integer minValue = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getInt32(ordinalsArray[10]));
					Integer maxValue = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getInt32(ordinalsArray[11]));
					
	       		    createIntegerValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, requiredRuleId,  
	       		    		enabledRuleId, currentValue, minValue, maxValue, name, sequence, 
	       		    		defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, integerValue, thresholdSetId,
	       		    		thresholdId, sortModeId, format);
	       		    
					break;
				}
				
			case Decimal:
				{
					BigDecimal decimalValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getReal(ordinalsArray[4]));
					BigDecimal currentValue = decimalValue;
					
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, decimalValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (BigDecimal)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					BigDecimal minReal = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getReal(ordinalsArray[10]));
					BigDecimal maxReal = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getReal(ordinalsArray[11]));
					
					createDecimalValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, requiredRuleId, 
							enabledRuleId, currentValue, minReal, maxReal, name, sequence, defaultValueAlgorithmId,
							validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, decimalValue, thresholdSetId, 
							thresholdId, sortModeId, format);
					
					break;
				}
				
			case Boolean:
			 	{       			
			 		Boolean booleanValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getBoolean(ordinalsArray[4]));
			   	    Boolean currentValue = booleanValue;
			   	    
			   	    boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, booleanValue);
			   	    
			   	    if (useDefaultAlgorithm)
			   	    {
			   	    	currentValue = (Boolean)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
			   	    }	   
			   	    
			   	    createBooleanValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, 
			   	    		requiredRuleId, enabledRuleId, currentValue, name, sequence,  
			   	    		defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, booleanValue, sortModeId);
			   	     
			   	    break;	    
			 	}
			   	
			case OneOfMany:
				{	    
			 	    // For OneOfMany, the selected item is the attribute entry id, not the value
			 	    // column.
			 	    Integer selectedListItemValue = attributeEntryId;
			 	    Integer currentValue = selectedListItemValue;
					
			 		boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, selectedListItemValue);
			 	    
			   	   	if (useDefaultAlgorithm)
			   	   	{
			   	   		currentValue = (Integer)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
			   	   	}
			  
			   	   	createOneOfManyValue(entities, entityElement, id, attributeId, attributeAssignmentId, currentValue, 
			   	   			entityId, entityElementId, displayValue, requiredRuleId, enabledRuleId, name, sequence, 
			   	   			defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory, 
			   	   			selectedListItemValue, currentColorRGB, sortModeId);
	    	 
		   	    break;
				}
			case ManyOfMany:
				{
					// A null mask column becomes 1 rather than null, so shouldUseDefaultAlgorithm
					// never sees a null value here and the default value algorithm never runs for
					// ManyOfMany rows.
					Integer itemsmaskValue = (reader.isDBNull(ordinalsArray[4])) ? (1) : (reader.getInt32(ordinalsArray[4]));
					   
				    	Integer currentValue = itemsmaskValue;
				    	Integer activatedAttributeEntryId = attributeEntryId;
					
				    	   boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, itemsmaskValue);
			               
				    	   if (useDefaultAlgorithm)
				    	   {
				    		   currentValue = (Integer)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
				    	   }
				    		
					
				    	   createManyOfManyValue(entities, entityElement, id, attributeId, attributeAssignmentId, activatedAttributeEntryId, 
						entityId, entityElementId, displayValue, requiredRuleId, enabledRuleId, currentValue, name, sequence, 
						defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, logHistory,
						itemsmaskValue, sortModeId, format);
					
					break;
				}
				
			case DateTime:
				{
					Date dateTimeValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getDateTime(ordinalsArray[4]));
					
					Date currentValue = dateTimeValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, dateTimeValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (Date)calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Date minDate = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getDateTime(ordinalsArray[10]));
					Date maxDate = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getDateTime(ordinalsArray[11]));
					
					createDateTimeValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId, 
							requiredRuleId, enabledRuleId, currentValue, name, sequence, 
							defaultValueAlgorithmId, validationAlgorithmId, minDate, maxDate,
							visibilityRuleSetId, validationRuleSetId, logHistory, dateTimeValue, sortModeId);
					
					break;
				}
				
			// HTML, Binary, Photo and their collections take no value from this row. Only the
			// metadata is passed on.
			case HTML:
				{
					createHTMLValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId,
							requiredRuleId, enabledRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
							visibilityRuleSetId, validationRuleSetId, sortModeId);
					
					break;
				}
				
			case Binary:
				{
					// Single Binary and Photo values receive the availability rule set. The
					// collection types receive the sort mode instead.
					createBinaryValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
							entityElementId, requiredRuleId, enabledRuleId, name, sequence, 
	    		            defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, 
	    		            attributeAvailabilityRuleSetId);
				
					break;
				}
				
			case BinaryCollection:
				{
					createBinaryCollectionValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, 
	    		       entityId, entityElementId, requiredRuleId, enabledRuleId, name, sequence, 
	    		       defaultValueAlgorithmId, validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, sortModeId);
					
					break;
				}
				
			case Photo:
				{
					createPhotoValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, entityElementId,
	            			requiredRuleId, enabledRuleId, name, sequence, defaultValueAlgorithmId, validationAlgorithmId,
	            			visibilityRuleSetId, validationRuleSetId, attributeAvailabilityRuleSetId);
					
					break;
				}
			
			case PhotoCollection:
				{
					createPhotoCollectionValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
	            			entityElementId, requiredRuleId, enabledRuleId, name, sequence, defaultValueAlgorithmId, 
	            			validationAlgorithmId, visibilityRuleSetId, validationRuleSetId, sortModeId);
					
					break;
				}
			
			case DateTimeShort:
				{
					Date shortDateValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getDateTime(ordinalsArray[4]));
					
					Date currentValue = shortDateValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, shortDateValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (Date)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Date minShortDate = (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getDateTime(ordinalsArray[10]));
					Date maxShortDate = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getDateTime(ordinalsArray[11]));
					
					createShortDateValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
							entityElementId, requiredRuleId, enabledRuleId, currentValue, name, sequence, 
							defaultValueAlgorithmId, validationAlgorithmId, minShortDate, maxShortDate,
							visibilityRuleSetId, logHistory, shortDateValue, sortModeId);
					
					break;
				}
			
			case DateTimeTime:
				{
					Date timeValue = (reader.isDBNull(ordinalsArray[4])) ? (null) : (reader.getDateTime(ordinalsArray[4]));
					
					Date currentValue = timeValue;
					boolean useDefaultAlgorithm = this.shouldUseDefaultAlgorithm(id, defaultValueAlgorithmId, timeValue);
					
					if (useDefaultAlgorithm)
					{
						currentValue = (Date)this.calculateValueFromAlgorithm(defaultValueAlgorithmId);
					}
					
					Date minTimeDate= (reader.isDBNull(ordinalsArray[10])) ? (null) : (reader.getDateTime(ordinalsArray[10]));
					Date maxTimeDate = (reader.isDBNull(ordinalsArray[11])) ? (null) : (reader.getDateTime(ordinalsArray[11]));
					
					createTimeValue(entities, entityElement, id, attributeId, attributeAssignmentId, attributeEntryId, entityId, 
							entityElementId, requiredRuleId, enabledRuleId, currentValue, name, sequence, 
							defaultValueAlgorithmId, validationAlgorithmId, minTimeDate, maxTimeDate,
							visibilityRuleSetId, validationRuleSetId, logHistory, timeValue, sortModeId);
					
					break;
				}
		 
			// A value type id with no matching case stops the whole read with a translated
			// LibraryException.
			default:
				{
					throw new LibraryException(Dictionary.getInstance().translate("491737c2-4018-4a85-ab0f-8247ad60e09c", "Nieznany typ warto\u015bci atrybutu.", ContextType.Error));
				}
		}
	}
	
	/**
	 * An entity with id 0 becomes New and runs afterCreation. Any other id becomes Unchanged and
	 * runs afterLoad. A null entity is ignored.
	 */
	private void setEntityState(AttributeValue entity)
		throws Exception 
	{
		if (entity != null)
		{
			if (entity.getId() == 0)
			{
				entity.setState(EntityState.New);
				entity.afterCreation();
			}
			else
			{
				entity.setState(EntityState.Unchanged);
				entity.afterLoad();
			}
		}
	}

	// The default value algorithm applies only to a new attribute value that has no stored value.
	private boolean shouldUseDefaultAlgorithm(int attributeValueId, Integer defaultValueAlgorithmId, Object defaultValue)
	{
		return attributeValueId == 0 && defaultValueAlgorithmId != null && defaultValue == null;
	}
	
	/**
	 * Only Decimal and Integer values carry thresholds. When there is no threshold set, or the
	 * value is null, the new threshold id is null, which clears any previous one.
	 */
	private void updateThresholdId(AttributeValue attributeValue) throws Exception
	{
		AttributeValueType valueType = attributeValue.getAttributeType();
		
		if ((valueType == AttributeValueType.Decimal) || (valueType == AttributeValueType.Integer))
		{
			Integer thresholdSetId = attributeValue.getThresholdSetId();
			Integer thresholdId = attributeValue.getThresholdId();
			Integer newThresholdId = null;
			
			if (thresholdSetId != null)
			{
				String valueAsString = attributeValue.getValueAsString();
				
				BigDecimal attributeValueReal = null;
				
				if (valueAsString != null)
				{
					// The value goes through its string form. For example, "12.5" becomes
					// BigDecimal 12.5 for the threshold lookup. A string that is not numeric makes
					// this constructor throw NumberFormatException.
					attributeValueReal = new BigDecimal(valueAsString);
				}
				
				Integer attributeAssignmentId = attributeValue.getAttributeAssignmentId();
				
				if (attributeValueReal != null)
				{
					ThresholdService thresholdService = ThresholdService.getInstance();
					newThresholdId = thresholdService.getReachedThresholdId(thresholdSetId, AttributeAssignmentEntityId, attributeAssignmentId, attributeValueReal);
				}
			}
			
			// The setter is called only when the threshold id actually differs from the current
			// one.
			if (!Binding.objectsEqual(thresholdId, newThresholdId))
			{
				attributeValue.setThresholdId(newThresholdId);
			}
		}
	}
	
	/**
	 * This saves an item, or deletes it when canBeSaved refuses it. On any exception the
	 * transaction is rolled back and the exception is rethrown unchanged.
	 */
	private AttributeValue updateEntity(AttributeValue item) throws Exception
    {
        try
        {
            if(this.canBeSaved(item))
            {
                _connector.beginTransaction();
                
                if(item.getAttributeType() == AttributeValueType.ManyOfMany)
                {
                	this.updateMultiValues(item);
                }
                else
                {
                	// The threshold is recomputed before the parameters are built, because the
                	// update writes ThresholdId from the item.
                	this.updateThresholdId(item);
                	
                	int entId = item.getId();
        			
        			List<DbParameter> paramList = createParams(item, entId);
        			
        			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        			query.setQueryTemplate("update \tdbo_AttributeValue" 
        					+" set \tEntityId = @EntityId,"
        					+" \tEntityElementId = @EntityElementId,"
        					+" \tAttributeId = @AttributeId,"
        					+" \tValue = @Value,"
        					+" \tAttributeEntryId = @AttributeEntryId,"
        					+"    ThresholdId = @ThresholdId"
        					+" where \tAttributeValueId = @AttributeValueId");         		
        			query.setParameterList(paramList);
        			_connector.executeNonQuery(query);
                }
                
                // The state is set to Unchanged before the history is logged, and both happen
                // inside the transaction, before the commit.
                item.setState(EntityState.Unchanged);

                logAttributeValueHistory(item);
                
                _connector.commitTransaction();
            }
            else
            {
                this.deleteEntity(item);	
            }

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }
		
	/**
	 * A ManyOfMany value is stored as one row per attribute entry, with Value 1 for selected and 0
	 * for unselected. For example, with saved rows for entries 3 and 5 and a selection of {5, 7},
	 * rows 3 and 5 are first set to 0, row 5 is then set back to 1, and a new row is inserted for
	 * entry 7.
	 */
	private void updateMultiValues(AttributeValue item) throws Exception
	{
		List<DbParameter> paramNaturalKeyList = this.createMultiNaturalKey(item);
		// This maps each attribute entry id that already has a row to that row's AttributeValueId.
		// Entries missing from the map get a new row.
		Map<Integer, Integer> attributeValuesId = this.createSavedAttributeValueId(item);
		
		AttributeManyOfManyValue multiValue = (AttributeManyOfManyValue)item;
		
		DbExecuteSingleQuery updateQuery = new DbExecuteSingleQuery();
		DbExecuteSingleQuery updateAllQuery = new DbExecuteSingleQuery();
		DbExecuteSingleQuery insertQuery = new DbExecuteSingleQuery();
		
		// The reset to 0 must run before the per-entry updates. Without it, entries that were
		// deselected would keep Value 1.
		updateAllQuery.setQueryTemplate("update dbo_AttributeValue set Value = 0 where AttributeId = @AttributeId and EntityId = @EntityId and EntityElementId = @EntityElementId");
		updateAllQuery.setParameterList(paramNaturalKeyList);
		_connector.executeNonQuery(updateAllQuery);
		
		for (int attributeEntryId : multiValue.getValue())
		{
			List<DbParameter> paramList;
			
			if (attributeValuesId.containsKey(attributeEntryId))
			{
				updateQuery.setQueryTemplate("update dbo_AttributeValue set Value = 1 where AttributeValueId = @AttributeValueId");
				paramList = new ArrayList<DbParameter>();
				DbParameterSingleValue param = createParameter("@AttributeValueId", DbType.Integer, attributeValuesId.get(attributeEntryId));
				paramList.add(param);
				updateQuery.setParameterList(paramList);
				_connector.executeNonQuery(updateQuery);
			}
			else
			{
				insertQuery.setQueryTemplate(""
						+ "insert into"
						+ " \tdbo_AttributeValue"
						+ " \t(AttributeValueId, EntityId, EntityElementId, AttributeId, Value, AttributeEntryId, ThresholdId) values"
						+ " \t(@AttributeValueId, @EntityId, @EntityElementId, @AttributeId, @Value, @AttributeEntryId, @ThresholdId)");
				
				// Every inserted row takes its own id from the table pool, so a selection with
				// several new entries draws several ids.
				TablePoolRepository poolRepository = new TablePoolRepository(null);
				TablePool table = poolRepository.getNextUniqueId("dbo_AttributeValue");
	  			int newUniqueId = table.getTableUniqueId();
				paramList = createManyFromManyParams(item, newUniqueId, attributeEntryId);
				insertQuery.setParameterList(paramList);
				_connector.executeNonQuery(insertQuery);
			}
		}
	}
	
	/**
	 * This creates a repository for the given identity.
	 */
	public static class Builder
	{
		public static AttributeValueRepository build(RepositoryIdentity identity) throws Exception
		{
			AttributeValueRepository repository = new AttributeValueRepository(identity);
			return repository;
		}
	}
}
