package mobile.touch.repository;

import zallatia.common.ValueFormatter;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.AttributeClassificationCache;
import mobile.touch.domain.entity.attribute.AttributeClassificationDefinition;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueComparator;

import neon.core.entity.NeonEntityElement;
import neon.core.repository.GenericDataDbRepository;

/**
 * Base for repositories that return rows of Name, Value and Value_Color, plus GroupId and
 * GroupName when grouping is on. Rows go in by position, so the columns and the createRow overload
 * used must agree.
 */
public abstract class BaseNameValueRepository
	extends GenericDataDbRepository
{

	/*
	 * Properties
	 */
	private boolean _useFormatForDecimalValue;
	
	/*
	 * Fields
	 */
	private final List<Object> _entityValuesList = new ArrayList<Object>();
	
	/*
	 * Constructor
	 */
	public BaseNameValueRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);	
	}	
	
	/*
	 * Methods
	 */
	@Override
	public final IData getData(ClientRequestInfo clientInformation, EntityData parameters) throws Exception
	{
		// Final, so subclasses provide only the four-argument overload; this one passes null sort
		// and filter managers.
		return this.getData(clientInformation, parameters, null, null);
	}

	/**
	 * When on, decimal attribute values that have no format of their own are shown with "VF2"
	 * instead of their display value. Only rows created afterwards are affected.
	 */
	public void setUseFormatForDecimalValue(boolean useFormatForDecimalValue)
	{
		_useFormatForDecimalValue = useFormatForDecimalValue;
	}
	
	/**
	 * Utworzenie kolumn tabeli danych.
	 * @param table Tabela danych.
	 * @param groupingEnabled Wartość <c>true</c> w przypadku wymaganego grupowania danych.
	 */
	protected final void createColumns(DataTable table, boolean groupingEnabled)
	{
		// Rows are loaded as plain arrays matched by position, so this column order must match the
		// order in which createRow appends values.
		DataColumnCollection columnCollection = new DataColumnCollection();
		
		DataColumn nameColumn = new DataColumn("Name");
		columnCollection.add(nameColumn);
		
		DataColumn valueColumn = new DataColumn("Value");
		columnCollection.add(valueColumn);
		
		DataColumn valueColorColumn = new DataColumn("Value_Color");
		columnCollection.add(valueColorColumn);
		
		// With grouping on, rows must come from the grouped createRow overload. The ungrouped one
		// supplies three values for five columns.
		if (groupingEnabled == true)
		{
			DataColumn groupIdColumn = new DataColumn("GroupId");
			columnCollection.add(groupIdColumn);
			
			DataColumn groupNameColumn = new DataColumn("GroupName");
			columnCollection.add(groupNameColumn);
		}
		
		table.loadColumns(columnCollection);
	}
	
	/**
	 * Dodanie wiersza danych.
	 * @param table Tabela.
	 * @param entityElement Element encji podstawowej.
	 * @param propertyName Nazwa atrybutu encji podstawowej.
	 * @param name Nazwa.
	 * @param value Wartość.
	 * @param valueColor Kolor wartości.
	 */
	protected final void createRow(DataTable table, 
			NeonEntityElement entityElement, 
			String propertyName, 
			String name, 
			Object value, 
			Integer valueColor)
	{		
		// Ungrouped row of three values; pairs with createColumns(table, false).
		this.createRow(table, entityElement, propertyName, name, value, valueColor, false, null, null);
	}
	
	/**
	 * Dodanie wiersza danych.
	 * @param table Tabela.
	 * @param entityElement Element encji podstawowej.
	 * @param propertyName Nazwa atrybutu encji podstawowej.
	 * @param name Nazwa.
	 * @param value Wartość.
	 * @param valueColor Kolor wartości.
	 * @param groupId Identyfikator grupy.
	 * @param groupName Nazwa grupy.
	 */
	protected final void createRow(DataTable table, 
			NeonEntityElement entityElement, 
			String propertyName, 
			String name, 
			Object value, 
			Integer valueColor,
			Integer groupId,
			String groupName)
	{		
		// Grouped row of five values. groupId and groupName may be null and are still appended so
		// positions stay aligned.
		this.createRow(table, entityElement, propertyName, name, value, valueColor,  true, groupId, groupName);
	}

	/**
	 * Utworzenie wierszy na podstawie klasyfikacji atrybutów. 
	 * @param table Tabela.
	 * @param entityId Identyfikator encji.
	 * @param entityElementId Identyfikator elementu encji.
	 * @param attributeDefinitionList Definicje atrybutów.
	 * @param valueMapping Nazwa atrybutu wartości.
	 * @param firstGroupId Identyfikator pierwszej grupy.
	 * @param nextGroupId Identyfikator poprzedzający kolejne grupy.
	 * @param groupName Nazwa pierwszej grupy.
	 * @return Identyfikator ostatniej grupy.
	 */
	protected int createRowsByClassification(DataTable table, 
			int entityId, 
			Integer entityElementId, 
			List<AttributeValue> attributeDefinitionList,  
			String valueMapping,
			int firstGroupId,
			int nextGroupId,
			String groupName) throws Exception
	{
		// Stays null without an element id. Then every visible attribute counts as outside any
		// classification and lands in the first group.
		List<Integer> attributeListContainedInClassification = null;
		if (entityElementId != null)
		{
			attributeListContainedInClassification = AttributeClassificationCache.getInstance().getAttributeListContainedInClassification(entityId, entityElementId, null);
		}

		// Sorts the caller's list in place, so the caller sees the new order. Rows within each
		// group follow the comparator's order.
		Collections.sort(attributeDefinitionList, new AttributeValueComparator());
		
		String displayValue = null;
		// First pass: visible attributes not listed in any classification, all under firstGroupId
		// and groupName.
		for (AttributeValue attributeValue : attributeDefinitionList)
		{										
			//wyświetlanie atrybutow "spoza" klasyfikacji (bez definicji grupy) 
			if (attributeValue.isVisible() == true && (attributeListContainedInClassification == null || attributeListContainedInClassification.contains(attributeValue.getAttributeId()) == false) )
			{																							
				displayValue = attributeValue.getDisplayValue();
				if (_useFormatForDecimalValue == true)
				{
					if (attributeValue instanceof AttributeDecimalValue && attributeValue.getValue() != null)
					{
						BigDecimal valueFloat = ((AttributeDecimalValue)attributeValue).getValue();
						// Only decimals without their own format get "VF2". Formatted decimals and
						// null values keep getDisplayValue.
						if (attributeValue.getFormat() == null)
						{
							displayValue = ValueFormatter.formatBigDecimalValue(valueFloat, "VF2");
						}
						else
						{
							displayValue = attributeValue.getDisplayValue();
						}
					}										
				}											
				
				this.createRow(table, attributeValue, valueMapping, attributeValue.getAttributeName(), displayValue, attributeValue.getColorRGB(), firstGroupId, groupName);
			}
		}											
		
		//wczytanie list atrybutow z klasyfikacji
		if (entityElementId != null)
		{
			// Second pass: each classification becomes its own group, built from the same sorted
			// list.
			HashMap<AttributeClassificationDefinition, List<Integer>> classificationDefinitionListHashMap = AttributeClassificationCache.getInstance().getAttributeClassificationList(entityId, entityElementId, null);
			
			AttributeClassificationDefinition attributeClassificationDefinition;
			List<Integer> attributeList;						
				
			for (Map.Entry<AttributeClassificationDefinition, List<Integer>> classificationDef : classificationDefinitionListHashMap.entrySet())
			{	
				attributeClassificationDefinition = classificationDef.getKey();	
				// Incremented before use. For example, nextGroupId 1 with three classifications
				// gives groups 2, 3 and 4 and returns 4. A classification with no matching visible
				// attribute still uses up an id. Group order follows HashMap iteration.
				nextGroupId += 1;
											
				for (AttributeValue attributeValue : attributeDefinitionList)
				{
					attributeList = classificationDef.getValue();
					// An attribute listed in several classifications produces one row in each of
					// them.
					if (attributeList.contains(attributeValue.getAttributeId()) == true && attributeValue.isVisible() == true)
					{			
						displayValue = attributeValue.getDisplayValue();
						if (_useFormatForDecimalValue == true)
						{
							if (attributeValue instanceof AttributeDecimalValue && attributeValue.getValue() != null)
							{
								BigDecimal valueFloat = ((AttributeDecimalValue)attributeValue).getValue();
								if (attributeValue.getFormat() == null)
								{
									displayValue = ValueFormatter.formatBigDecimalValue(valueFloat, "VF2");
								}
								else
								{
									displayValue = attributeValue.getDisplayValue();
								}
							}					
						}											
						
						this.createRow(table, attributeValue, valueMapping, attributeValue.getAttributeName(), displayValue, attributeValue.getColorRGB(), nextGroupId, attributeClassificationDefinition.getName());
					}													
				}				
			}					
		}
		
		// Unchanged when entityElementId is null or there are no classifications, so callers can
		// keep numbering further groups from here.
		return nextGroupId;
	}
	
	/**
	 * Dodanie wiersza danych.
	 * @param table Tabela.
	 * @param entityElement Element encji podstawowej.
	 * @param propertyName Nazwa atrybutu encji podstawowej.
	 * @param name Nazwa.
	 * @param value Wartość.
	 * @param valueColor Kolor wartości.
	 * @param groupingEnabled Wartość <c>true</c> w przypadku wymaganego grupowania danych.
	 * @param groupId Identyfikator grupy.
	 * @param groupName Nazwa grupy.
	 */
	private void createRow(DataTable table, 
			NeonEntityElement entityElement, 
			String propertyName, String name, 
			Object value, 
			Integer valueColor,
			boolean groupingEnabled,
			Integer groupId,
			String groupName)
	{
		// A null element always adds the row; otherwise the row is skipped when the element hides
		// propertyName. For classification rows, the attribute value is the element and
		// valueMapping is the field checked.
		if (entityElement == null || entityElement.isFieldVisible(propertyName) == true)
		{
			try
			{
				this._entityValuesList.add(name);
				this._entityValuesList.add(value);
				this._entityValuesList.add(valueColor);
				
				if (groupingEnabled == true)
				{
					this._entityValuesList.add(groupId);
					this._entityValuesList.add(groupName);
				}
				
				table.loadDataRow(this._entityValuesList.toArray());
			}
			finally
			{
				// The list is reused by every call. Clearing it in finally keeps a failed load
				// from leaving values in front of the next row.
				this._entityValuesList.clear();	
			}			
		}	
	}
	
}
