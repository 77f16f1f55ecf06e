/*
 * Builds a name/value detail table for a consumer promotion activity definition and returns it as
 * IData. `getData` takes the definition and its promotion type from the request's EntityData. It
 * adds rows chosen by the type's initialization method, then appends attribute rows through the
 * inherited `createRowsByClassification`. Row captions are dictionary translations resolved once
 * in the static block, and each is passed to `createRow` together with a fixed key string from the
 * ...Entequlae constants. Methods 1–3 show cost, quantity, date-lock, duration and start-shift
 * settings, while method 4 shows a concrete date range and quantity.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.repository.BaseNameValueRepository;

public class ConsumerPromotionActivityDefinitionDetailsRepository
		extends BaseNameValueRepository
{		
	public ConsumerPromotionActivityDefinitionDetailsRepository(
			RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}
	
	/**
	 * Throws LibraryException when either entity is absent from entityData. clientInformation,
	 * sortManager and filterManager are not read here. Rows are added in a fixed order: per-method
	 * fields first, then attribute rows.
	 */
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
			SortManager sortManager, FilterManager filterManager)
			throws Exception
	{
		Entity consumerPromotionActivityDefinitionEntity = EntityType.ConsumerPromotionActivityDefinition
				.getEntity();

		ConsumerPromotionActivityDefinition consumerPromotionActivityDefinition = 
				(ConsumerPromotionActivityDefinition)entityData
					.getFirstElement(consumerPromotionActivityDefinitionEntity);
		
		Entity consumerPromotionTypeEntity = EntityType.ConsumerPromotionType
				.getEntity();
		
		ConsumerPromotionType consumerPromotionType = (ConsumerPromotionType)entityData
				.getFirstElement(consumerPromotionTypeEntity);
		
		if (consumerPromotionActivityDefinition == null
				|| consumerPromotionType == null)
		{
			throw new LibraryException(
					Dictionary.getInstance()
							.translate(
									"c3bd0b33-3909-4d4c-bea6-862934925aff",
									"Nie odnaleziono encji ConsumerPromotionActivityDefinition lub "
									+ "ConsumerPromotionType "
									+ " w żądanych danych",
									ContextType.Error));
		}
		
		DataTable resultDataTable = new DataTable();
		
		this.createColumns(resultDataTable, true);
		
		List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();

		// A value outside 1–4 hits the default branch, so no field rows are added and the
		// attribute list stays empty; `createRowsByClassification` is still called with that empty
		// list.
		int initializationMethod = consumerPromotionType.getInitializationMethod();
		
		switch (initializationMethod)
		{
		case 1:
		case 2:
		case 3:
		{
			// Cost and quantity rows appear only when set. The date-lock, duration and start-shift
			// rows below are added unconditionally.
			if (consumerPromotionActivityDefinition.getPlannedCost() != null)
			{
				this.createRow(resultDataTable,
						consumerPromotionActivityDefinition, PlannedCostEntequlae,
						PlannedCost, consumerPromotionActivityDefinition.
						getPlannedCost(), null, 1, null);
			}
			
			if (consumerPromotionActivityDefinition.getPlannedQuantity() != null)
			{
				this.createRow(resultDataTable,
						consumerPromotionActivityDefinition, PlannedQuantityEntequlae,
						PlannedQuantity, consumerPromotionActivityDefinition
							.getPlannedQuantity(), null, 1, null);
			}
			
			// The flag is shown as the translated yes/no caption rather than a raw boolean.
			this.createRow(resultDataTable,
					consumerPromotionActivityDefinition, FixedDateEntequlae,
					FixedDate, consumerPromotionActivityDefinition.isFixedDate() ?
							True : False,
					null, 1, null);
			this.createRow(resultDataTable,
					consumerPromotionActivityDefinition, DefaultDurationEntequlae,
					DefaultDuration, consumerPromotionActivityDefinition
					.getDefaultDuration(), null, 1, null);
			
			this.createRow(resultDataTable,
					consumerPromotionActivityDefinition, DefaultStartDateShiftEntequlae,
					DefaultStartDateShift, consumerPromotionActivityDefinition
					.getDefaultStartDateShift(), null, 1, null);
			
			//Wartości atrybutów
			for (Map.Entry<Integer, AttributeValue> simpleAttributeValue : 
				consumerPromotionActivityDefinition.getSimpleAttributes().entrySet())
			{
				// Only map values are gathered; the keys are dropped. Simple, one-of-many and
				// many-of-many values are appended in that order.
				attributeValues.add(simpleAttributeValue.getValue());
			}

			// The entry is a raw Map.Entry, so each value is cast to AttributeValue, and a value
			// of any other type throws ClassCastException.
			for (Map.Entry oneOfManyAttributeValue : 
				consumerPromotionActivityDefinition.getOneOfManyAttributes().
				entrySet())
			{
				attributeValues.add((AttributeValue)oneOfManyAttributeValue.getValue());
			}

			for (Map.Entry manyOfManyAttributeValue : 
				consumerPromotionActivityDefinition.getManyOfManyAttributes().
				entrySet())
			{
				attributeValues.add((AttributeValue)manyOfManyAttributeValue.getValue());
			}
		}
		break;
		case 4:
		{
			// Each of the start and end rows is added only when its date is set, and both are
			// formatted by ValueFormatter with the "DS" pattern.
			Date dateStart = consumerPromotionActivityDefinition
					.getDateStart();
			
			if (dateStart != null)
			{
				this.createRow(resultDataTable,
						consumerPromotionActivityDefinition, DateStartEntequlae,
						DateStart, ValueFormatter.formatDateValue(dateStart, "DS"),
						null, 1, null);
			}
			
			Date dateEnd = consumerPromotionActivityDefinition.getDateEnd();
			
			if (dateEnd != null)
			{
				this.createRow(resultDataTable,
						consumerPromotionActivityDefinition, DateEndEntequlae,
						DateEnd, ValueFormatter.formatDateValue(dateEnd, "DS"),
						null, 1, null);
			}
			
			// The value comes from the planned quantity but is shown under the Quantity caption.
			Integer quantity = consumerPromotionActivityDefinition
					.getPlannedQuantity();
			
			if (quantity != null)
			{
				this.createRow(resultDataTable,
						consumerPromotionActivityDefinition, QuantityEntequlae,
						Quantity, quantity, null, 1, null);
			}
			
			//Wartości atrybutów
			for (Map.Entry<Integer, AttributeValue> simpleAttributeValue : 
				consumerPromotionActivityDefinition.getSimpleAttributes().entrySet())
			{
				// Collects attributes the same way as for methods 1–3.
				attributeValues.add(simpleAttributeValue.getValue());
			}

			for (Map.Entry oneOfManyAttributeValue : 
				consumerPromotionActivityDefinition.getOneOfManyAttributes().
				entrySet())
			{
				attributeValues.add((AttributeValue)oneOfManyAttributeValue.getValue());
			}

			for (Map.Entry manyOfManyAttributeValue : 
				consumerPromotionActivityDefinition.getManyOfManyAttributes().
				entrySet())
			{
				attributeValues.add((AttributeValue)manyOfManyAttributeValue.getValue());
			}
		}
		break;
		default:
			break;
		}
		
		// Attribute rows are classified by the definition's attribute entity and element ids, and
		// their values go into the "Value" column.
		this.createRowsByClassification(resultDataTable,
				consumerPromotionActivityDefinition.getAttributeEntityId(), 
				consumerPromotionActivityDefinition.getAttributeEntityElementId(),
				attributeValues, ValueColumn, 1, 1, null);
		
		Data resultData = new Data(resultDataTable);
		
		return resultData;
	}
	
	/**
	 * Name of the result column that receives attribute values.
	 */
	private static final String ValueColumn = "Value";
	
	/**
	 * Captions shown in the detail rows, assigned once in the static block from Dictionary
	 * translations.
	 */
	private static final String DateStart;
	private static final String DateEnd;
	private static final String FixedDate;
	private static final String PlannedCost;
	private static final String PlannedQuantity;
	private static final String Quantity;
	private static final String DefaultDuration;
	private static final String DefaultStartDateShift;
	private static final String True;
	private static final String False;
	
	/**
	 * Fixed key strings passed with each row to `createRow`; unlike the captions, they do not
	 * depend on the display language.
	 */
	private static final String DateStartEntequlae = "DateStart";
	private static final String DateEndEntequlae = "DateEnd";
	private static final String FixedDateEntequlae = "FixedDate";
	private static final String PlannedCostEntequlae = "PlannedCost";
	private static final String PlannedQuantityEntequlae = "PlannedQuantity";
	private static final String QuantityEntequlae = "PlannedQuantity";
	private static final String DefaultDurationEntequlae = "DefaultDuration";
	private static final String DefaultStartDateShiftEntequlae = "DefaultStartDateShift";
	
	static
	{
		// Runs once when the class loads, so the captions reflect the dictionary's language at
		// that moment, and later language changes are not picked up.
		Dictionary dictionary = Dictionary.getInstance();
		
		DateStart = dictionary.translate("fc484b2c-e1ee-40b0-bc96-fb347d00075b",
				"Początek", ContextType.UserMessage);
		DateEnd = dictionary.translate("fa939b31-e061-404b-9a56-6ae8505e4045",
				"Koniec", ContextType.UserMessage);
		FixedDate = dictionary.translate("b032933b-138c-411c-b47c-4230bf7f140d",
				"Blokada edycji dat", ContextType.UserMessage);
		PlannedCost = dictionary.translate("eea586d3-3203-45de-9dc3-ac3c7dc08f21",
				"Planowany koszt", ContextType.UserMessage);
		PlannedQuantity = dictionary.translate("ce6d8dce-8ed9-4128-9d24-aa51e8c0e22b",
				"Planowana ilość", ContextType.UserMessage);
		Quantity = dictionary.translate("c60a34f8-9cad-4bf8-a764-77ab138543d7",
				"Ilość", ContextType.UserMessage);
		DefaultDuration = dictionary.translate("b11cf9cc-76d1-488a-8501-f816509081bf",
				"Domyślny czas trwania", ContextType.UserMessage);
		DefaultStartDateShift = dictionary.translate("a0727a5c-4eca-4bcf-8391-e520e03ee7ab",
				"Przesunięcie względem startu", ContextType.UserMessage);
		True = dictionary.translate("b11cf9cc-76d1-488a-8501-f816509081bf",
				"Tak", ContextType.UserMessage);
		False = dictionary.translate("8c384a74-c069-4ba7-8518-ed70dab0b86e",
				"Nie", ContextType.UserMessage);
	}
}
