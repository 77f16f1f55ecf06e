package mobile.touch.repository.attribute;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository for attribute values. It builds one value object per attribute, keyed by attribute
 * id, and reads and deletes rows of dbo_AttributeValue.
 */
public class AttributeValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{

	private AttributeValueLogRepository _attributeValueLogRepository;

	private Calendar _calendar;

	private final AttributePhotoValueRepository _photoRepository = new AttributePhotoValueRepository(null);

	/**
	 * Static and built on first use, so it is shared by all instances of the repository.
	 */
	private static String _normalTypes;

	private static String _binaryAndPhotoTypes;

	/**
	 * Metoda wczytuje zapisaną lub tworzy nową wartość atrybutu typu zdjęcie i dodaje ją do rekordu
	 * 
	 * @param result - rekord
	 * @param attributeValueId - id wartości atrybutu
	 * @throws Exception
	 */
	private void createPhotoValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity, int attributeValueId,
			int attributeId, Integer attributeAssignmentId, Integer attributeEntryId, int entityId, int entityElementId,
			Integer requiredRuleId, Integer enabledRuleId, String name, Integer sequence,
			Integer defaultValueAlgorithmId, Integer validationAlgorithmId, Integer visibileRuleSetId,
			Integer validationRuleSetId, Integer availabilityRuleSetId)
		throws Exception
	{
		EntityElement entityElement = null;

		// An id of 0 means there is no saved value to look up. A new photo value is built instead
		// and marked New.
		if (attributeValueId != 0)
		{
			EntityIdentity photoEntityIdentity = new EntityIdentity("AttributeValueId", Integer.valueOf(attributeValueId));
			entityElement = _photoRepository.find(photoEntityIdentity);
		}

		AttributePhotoValue attributePhotoValue;

		if (entityElement != null)
		{
			attributePhotoValue = (AttributePhotoValue) entityElement;

			attributePhotoValue.updateIdentifiers(entityId, entityElementId, attributeId, attributeEntryId);
			attributePhotoValue.setAttributeName(name);
			attributePhotoValue.setVisibileRuleSetId(visibileRuleSetId);
			attributePhotoValue.setRequiredRuleId(requiredRuleId);
			attributePhotoValue.setEnabledRuleId(enabledRuleId);
			attributePhotoValue.setAttributeAssignmentId(attributeAssignmentId);
			AttributeValue entity = attributePhotoValue;
			// Set after the setters, so a reused saved photo value ends Unchanged whatever they
			// did to its state.
			entity.setState(EntityState.Unchanged);
		}
		else
		{
			attributePhotoValue = new AttributePhotoValue(ownerEntity, 0, entityId, entityElementId, attributeId,
					attributeAssignmentId, attributeEntryId, enabledRuleId, requiredRuleId, attributeValueId, 0, null,
					null, 0, null, null, name, sequence, false, defaultValueAlgorithmId, validationAlgorithmId,
					visibileRuleSetId, validationRuleSetId, new Date(), null, availabilityRuleSetId);
			attributePhotoValue.setState(EntityState.New);
		}

		// Results are keyed by attribute id, so a later value for the same attribute replaces an
		// earlier one.
		result.put(Integer.valueOf(attributePhotoValue.getAttributeId()), attributePhotoValue);
	}

	/**
	 * Metoda tworzy rekord
	 * 
	 * @param reader - DataReader
	 * @param indexTable - indexTable
	 * @return rekord
	 */
	private Map<Integer, AttributeValue> createResult(IDataReader reader, int[] indexTable, EntityElement ownerEntity)
		throws Exception
	{
		Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

		// Reads every row and then closes the reader. An empty reader gives an empty map.
		while (reader.nextResult())
			this.readRow(reader, indexTable, result, ownerEntity);

		reader.close();

		return result;
	}

	/**
	 * Metoda tworzy kolekcję identyfikatorów zapisanych wartości atrybutów
	 * 
	 * @param item - wartość atrybutu
	 * @return kolekcja identyfikatorów zapisanych wartości atrybutów (kluczem jest AttributeEntryId)
	 */
	private Map<Integer, Integer> createSavedAttributeValueId(AttributeValue item)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		query
				.setQueryTemplate("select atrvbiz.AttributeValueId, atrvbiz.EntityId, atrvbiz.EntityElementId, atrvbiz.AttributeId, "
						+ "atrvbiz.Value, atrvbiz.AttributeEntryId, atrb.AttributeValueTypeId from dbo_AttributeValue atrvbiz "
						+ "inner join dbo_Attribute atrb on atrb.AttributeId = atrvbiz.AttributeId "
						+ "where atrvbiz.AttributeId = @AttributeId and atrvbiz.EntityId = @EntityId and atrvbiz.EntityElementId = @EntityElementId");

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue entityIdParameter = this.createParameter("@EntityId", DbType.Integer, item.getEntityId());
		parameterList.add(entityIdParameter);

		DbParameterSingleValue entityElementIdParameter = this.createParameter("@EntityElementId", DbType.Integer,
				item.getEntityElementId());
		parameterList.add(entityElementIdParameter);

		DbParameterSingleValue attributeIdParameter = this.createParameter("@AttributeId", DbType.Text, item
				.getAttributeId());
		parameterList.add(attributeIdParameter);

		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		int[] indexTable = this.createIndexTable(reader);

		Map<Integer, Integer> savedAttributeValueId = new HashMap<Integer, Integer>();

		while (reader.nextResult())
		{
			// Indexes 0 and 5 follow the order of the select list (AttributeValueId,
			// AttributeEntryId), so they must change with it.
			int id = reader.getInt32(indexTable[0]);
			Integer attributeEntryId = reader.getNInt32(indexTable[5]);

			// Keyed by entry id. A null entry id becomes a null key, and a repeated entry id keeps
			// the id of the last row read.
			savedAttributeValueId.put(attributeEntryId, Integer.valueOf(id));
		}

		reader.close();

		return savedAttributeValueId;
	}

	/**
	 * Metoda tworzy obiekt typu AttributeShortDateValue
	 * 
	 * @param attributeValueId - id wartości atrybutu
	 * @throws Exception
	 */
	private void createShortDateValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity,
			Integer attributeValueId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Date dateTimeValue,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Date minimumValue, Date maximumValue, Integer visibileRuleSetId, boolean logHistory, Date startValue,
			Integer sortModeId)
		throws Exception
	{
		AttributeShortDateValue attributeShortDateValue = new AttributeShortDateValue(ownerEntity, attributeValueId,
				entityId, entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId,
				dateTimeValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, minimumValue,
				maximumValue, visibileRuleSetId, logHistory, startValue, sortModeId);

		this.setEntityState((AttributeValue) attributeShortDateValue);

		result.put(Integer.valueOf(attributeShortDateValue.getAttributeId()), attributeShortDateValue);
	}

	/**
	 * Metoda tworzy obiekt typu AttributeTextValue
	 * 
	 * @param attributeValueId - id wartości atrybutu
	 * @param value - wartość atrybutu
	 * @throws Exception
	 */
	private void createTextValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity,
			Integer attributeValueId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			int entityId, int entityElementId, String displayValue, Integer requiredRuleId, Integer enabledRuleId,
			String value, String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Integer visibileRuleSetId, Integer validationRuleSetId, boolean logHistory, String startValue,
			Integer sortModeId)
		throws Exception
	{
		AttributeTextValue attributeTextValue = new AttributeTextValue(ownerEntity, attributeValueId, entityId,
				entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId, value, name,
				sequence, defaultValueAlgorithmId, validationAlgorithmId, visibileRuleSetId, validationRuleSetId,
				logHistory, startValue, sortModeId);
		this.setEntityState((AttributeValue) attributeTextValue);

		result.put(Integer.valueOf(attributeTextValue.getAttributeId()), attributeTextValue);
	}

	/**
	 * Metoda tworzy obiekt typu AttributeTimeValue
	 * 
	 * @param attributeValueId - id wartości atrybutu
	 * @throws Exception
	 */
	private void createTimeValue(Map<Integer, AttributeValue> result, EntityElement ownerEntity,
			Integer attributeValueId, int attributeId, Integer attributeAssignmentId, Integer attributeEntryId,
			int entityId, int entityElementId, Integer requiredRuleId, Integer enabledRuleId, Date dateTimeValue,
			String name, Integer sequence, Integer defaultValueAlgorithmId, Integer validationAlgorithmId,
			Date minimumValue, Date maximumValue, Integer visibileRuleSetId, Integer validationRuleSetId,
			boolean logHistory, Date startValue, Integer sortModeId)
		throws Exception
	{
		AttributeTimeValue attributeTimeValue = new AttributeTimeValue(ownerEntity, attributeValueId, entityId,
				entityElementId, attributeId, attributeAssignmentId, null, enabledRuleId, requiredRuleId,
				dateTimeValue, name, sequence, defaultValueAlgorithmId, validationAlgorithmId, minimumValue,
				maximumValue, visibileRuleSetId, validationRuleSetId, logHistory, startValue, sortModeId);

		this.setEntityState((AttributeValue) attributeTimeValue);

		result.put(Integer.valueOf(attributeTimeValue.getAttributeId()), attributeTimeValue);
	}

	/**
	 * Metoda usuwa historię wartości atrybutu
	 * 
	 * @param entityId - id encji
	 * @param entityElementIdCollection - kolekcja z identyfikatorami elementów encji
	 * @throws Exception
	 */
	private void deleteAttributeValueHistory(Integer entityId, List<Integer> entityElementIdCollection)
		throws Exception
	{
		// Must run first, because this method does not assign the log repository field.
		this.prepareAttributeValueLogRepository();
		_attributeValueLogRepository.deleteCollection(entityId, entityElementIdCollection);
	}

	/**
	 * Metoda usuwa wartość atrybutu i zapisuje ją w historii
	 * 
	 * @param item - wartość atrybutu
	 * @return null
	 * @throws Exception
	 */
	private AttributeValue deleteEntity(AttributeValue item)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		DbParameterSingleValue identifier = this.createParameter("@AttributeValueId", DbType.Integer, item.getId());
		parameterList.add(identifier);
		query.setParameterList(parameterList);
		query.setQueryTemplate("delete from dbo_AttributeValue where AttributeValueId = @AttributeValueId");
		// The row is deleted before the history entry is written. If the delete throws, nothing is
		// logged.
		this._connector.executeNonQuery(query);

		this.logAttributeValueHistory(item);

		// Always returns null.
		return null;
	}

	/**
	 * Metoda wywołująca zapytanie
	 * 
	 * @param query - zapytanie
	 * @param querySelect - treść zapytania
	 * @return zwróć obiekt
	 * @throws Exception
	 */
	private Object executeQuery(DbExecuteSingleQuery query, String querySelect)
		throws Exception
	{
		query.setQueryTemplate(querySelect);

		IDataReader reader = this._connector.executeReader(query);

		int valueIdx = reader.getOrdinal("Value");
		int attributeEntryIdIdx = reader.getOrdinal("AttributeEntryId");
		int valueTypeIdIdx = reader.getOrdinal("AttributeValueTypeId");

		Object o = null;
		Integer valueTypeId = null;
		AttributeValueType attributeValueType = null;

		while (reader.read())
		{
			// Sprawdzam typ atrybutu.
			if (valueTypeId == null)
			{
				valueTypeId = reader.getInt32(valueTypeIdIdx);
				attributeValueType = AttributeValueType.getType(valueTypeId);
			}

			// For the single-value cases each row overwrites o, so the last row wins. Types with
			// no case here, such as the binary and photo types, leave o unchanged.
			switch (attributeValueType)
			{
				case DateTime:
					o = reader.getNDateTime(valueIdx);
					break;
				// Collects the entry ids of all rows into one list and skips null ids. If no row
				// has an entry id, o stays null rather than an empty list.
				case ManyOfMany:
					{
						Integer attributeEntryId = reader.getNInt32(attributeEntryIdIdx);
						if (attributeEntryId != null)
						{
							if (o == null)
							{
								ArrayList result = new ArrayList();
								o = result;
							}
							((ArrayList) o).add(attributeEntryId);
						}
						break;
					}
				case OneOfMany:
					o = reader.getNInt32(attributeEntryIdIdx);
					break;
				case Integer:
					o = reader.getNInt32(valueIdx);
					break;
				case Text:
					o = reader.getNString(valueIdx);
					break;
				case Decimal:
					o = reader.getNReal(valueIdx);
					break;
				case ShortDate:
					{
						o = reader.getNDateTime(valueIdx);

						if (_calendar == null)
							_calendar = Calendar.getInstance(); // Tworzę z użyciem fabryki.

						_calendar.setTime((Date) o);
						// Clears both the 24-hour field and the 12-hour HOUR and AM_PM pair, so
						// the date ends at midnight of the same day in the calendar's time zone
						// whichever hour field the calendar resolves from. Example: 14:35:20.500
						// becomes 00:00:00.000.
						_calendar.set(Calendar.HOUR, 0);
						_calendar.set(Calendar.HOUR_OF_DAY, 0);
						_calendar.set(Calendar.MINUTE, 0);
						_calendar.set(Calendar.AM_PM, 0);
						_calendar.set(Calendar.SECOND, 0);
						_calendar.set(Calendar.MILLISECOND, 0);

						long time = _calendar.getTimeInMillis();

						((Date) o).setTime(time);
						break;
					}
				case Time:
					{
						o = reader.getNDateTime(valueIdx);

						if (_calendar == null)
							_calendar = Calendar.getInstance(); // Tworzę z użyciem fabryki.

						_calendar.setTime((Date) o);
						// Only seconds and milliseconds are cleared, so the stored date is kept
						// and only the minute precision changes. Example: 09:41:37.250 becomes
						// 09:41:00.000.
						_calendar.set(Calendar.SECOND, 0);
						_calendar.set(Calendar.MILLISECOND, 0);

						long time = _calendar.getTimeInMillis();

						((Date) o).setTime(time);
						break;
					}
				case Boolean:
					o = reader.getNBoolean(valueIdx);
					break;
			}
		}

		reader.close();

		return o;
	}

	/**
	 * Metoda zwraca typy binarne i z kategorii zdjęć.
	 * 
	 * @return typy binarne i z kategorii zdjęć.
	 */
	private String getBinaryAndPhotoTypes()
	{
		// Built once into a static comma-separated string of type ids. If two threads build it at
		// the same time, both produce the same text.
		if (_binaryAndPhotoTypes == null)
		{
			List<Integer> typesList = new ArrayList<Integer>();
			typesList.add(AttributeValueType.Binary.getValue());
			typesList.add(AttributeValueType.BinaryCollection.getValue());
			typesList.add(AttributeValueType.HTMLPresentation.getValue());
			typesList.add(AttributeValueType.Photo.getValue());
			typesList.add(AttributeValueType.PhotoCollection.getValue());

			_binaryAndPhotoTypes = CSVUtil.arrayListToString(typesList);
		}

		return _binaryAndPhotoTypes;
	}

	/**
	 * Metoda zwraca typy z kategorii zwykłych
	 * 
	 * @return typy z kategorii zwykłych
	 */
	private String getNormalTypes()
	{
		// Lists the nine types that have a case in the executeQuery switch.
		if (_normalTypes == null)
		{
			List<Integer> typesList = new ArrayList<Integer>();
			typesList.add(AttributeValueType.Text.getValue());
			typesList.add(AttributeValueType.Integer.getValue());
			typesList.add(AttributeValueType.Decimal.getValue());
			typesList.add(AttributeValueType.Boolean.getValue());
			typesList.add(AttributeValueType.OneOfMany.getValue());
			typesList.add(AttributeValueType.ManyOfMany.getValue());
			typesList.add(AttributeValueType.DateTime.getValue());
			typesList.add(AttributeValueType.ShortDate.getValue());
			typesList.add(AttributeValueType.Time.getValue());

			_normalTypes = CSVUtil.arrayListToString(typesList);
		}

		return _normalTypes;
	}
}
