/*
 * Builds the name/value table shown as a car event's details. getData takes the CarEvent out of
 * the request's entity data and stops with a translated error when none is present. It adds the
 * columns and two fixed rows, for creation date and odometer, through the base class helpers. It
 * then collects every attribute value of the event and lets createRowsByClassification lay them
 * out, and returns the filled table wrapped in a Data object.
 */
package mobile.touch.repository.carevent;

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
import mobile.touch.domain.entity.carevent.CarEvent;
import mobile.touch.repository.BaseNameValueRepository;

public class CarEventDetailsRepository extends BaseNameValueRepository {

	/**
	 * Row labels are translated once, when the class is initialised, and shared by all instances.
	 */
	private static final String CreateDate 
		= Dictionary.getInstance().translate(
				"c40d4e57-e90a-48d5-a429-d9f0bdaedfa5", "Data wprowadzenia", ContextType.UserMessage);
	
	private static final String OdometerState 
		= Dictionary.getInstance().translate(
				"41d9aecc-cd7a-43cf-94d5-aa1a148c9959", "Stan licznika", ContextType.UserMessage);
	
	public CarEventDetailsRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, 
			FilterManager filterManager) throws Exception 
	{
		Entity eventEntity = EntityType.CarEvent.getEntity();
		CarEvent carEvent = (CarEvent)entityData.getFirstElement(eventEntity);
		
		// The event must be present in the request data; without it no table is built and the
		// translated error is thrown instead.
		if (carEvent == null)
			throw new LibraryException(Dictionary.getInstance().translate(
				"0da8e284-21ef-462c-9dcb-caabc3013f30", "Nie odnaleziono encji zdarzenia w żądanych danych", ContextType.Error));

		DataTable dataTable = new DataTable();		
		List<AttributeValue> attributes = new ArrayList<AttributeValue>();
		
		createColumns(dataTable, true);
		
		//creation date
		Date date = carEvent.getCreateDate();		
		// The date is formatted here with the DT pattern, so createRow receives ready text rather
		// than a Date.
		String value = ValueFormatter.formatDateValue(date, "DT");
				
		createRow(dataTable, carEvent, "CreateDate", CreateDate, value, null, 1, null);
		
		//odometer
		Integer odometer = carEvent.getOdometer();
		// A missing odometer gives an empty string, so the row is still added with a blank value.
		String odometerStr = odometer == null ? "" :
				ValueFormatter.formatNumberValue(odometer.doubleValue(), "NDS");
		
		createRow(dataTable, carEvent, "Odometer", OdometerState, odometerStr, null, 1, null);
		
		// Simple, one-of-many and many-of-many attribute values are merged into one list in that
		// order; the map keys are not kept.
		for (Map.Entry<Integer, AttributeValue> simpleAttrEntry : carEvent.getSimpleAttributes().entrySet())
			attributes.add(simpleAttrEntry.getValue());
		
		for (Map.Entry<Integer, ? extends AttributeValue> oneOfManyAttrEntry : carEvent.getOneOfManyAttributes().entrySet())
			attributes.add(oneOfManyAttrEntry.getValue());
		
		for (Map.Entry<Integer, ? extends AttributeValue> manyOfMayAttrEntry : carEvent.getManyOfManyAttributes().entrySet())
			attributes.add(manyOfMayAttrEntry.getValue());
		
		// Attribute rows are grouped by the event's attribute entity id and element id.
		createRowsByClassification(dataTable, carEvent.getAttributeEntityId(), carEvent.getAttributeEntityElementId(), 
				attributes, "Value", 1, 1, null);
		
		Data data = new Data(dataTable);
		
		return data;
	}

}
