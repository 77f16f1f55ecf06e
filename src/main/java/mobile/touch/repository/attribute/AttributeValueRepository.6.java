package mobile.touch.repository.attribute;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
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

public class AttributeValueRepository
	extends GenericBaseDbEntityRepository<EntityElement>
{

	private final AttributeBinaryValueRepository _binaryRepository = new AttributeBinaryValueRepository(null);
	private final AttributePhotoValueRepository _photoRepository = new AttributePhotoValueRepository(null);
	private Object _algorithmContextEntity;

	/**
	 * This returns the AttributeValueId for one attribute on one entity element.
	 */
	public Integer getAttributeValueId(Integer entityId, Integer entityElementId, Integer attributeId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(
			"select distinct " +
			"\tav.AttributeValueId " +
			"from dbo_AttributeValue av " +
			"where " +
			"\tav.AttributeId = @AttributeId " +
			"\tand av.EntityId = @EntityId " +
			"\tand av.EntityElementId = @EntityElementId" );
		this.loadParameter(query, entityId, entityElementId, attributeId, null);
		Integer result = (Integer) _connector.executeScalar(query);
		return result;
	}

	/**
	 * Both id lists are comma-separated text spliced directly into the IN clauses; only EntityId
	 * is bound as a parameter. For example, attributeIds "3,7" and entityElementIds "10,11"
	 * produce "av.AttributeId in (3,7) and av.EntityElementId in (10,11)". If any argument is null
	 * or empty, no query runs and an empty list is returned.
	 */
	public List<Integer> getElementsWithOneOfManyValue(String attributeIds, Integer entityId, String entityElementIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();

		if (attributeIds != null && !attributeIds.isEmpty() &&
			entityId != null &&
			entityElementIds != null && !entityElementIds.isEmpty())
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();

			DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
			parameterList.add(entityIdParam);

			String queryText =
				"select distinct " +
				"\tav.EntityElementId " +
				"from dbo_AttributeValue av " +
				"where " +
				"\tav.AttributeId in (@AttributeIds) " +
				"\tand av.EntityId = @EntityId " +
				"\tand av.EntityElementId in (@EntityElementIds)";

			// The list placeholders are replaced as plain text before the template is set, so only
			// @EntityId remains for the parameter list to bind.
			queryText = queryText.replace("@EntityElementIds", entityElementIds);
			queryText = queryText.replace("@AttributeIds", attributeIds);

			query.setQueryTemplate(queryText);
			query.setParameterList(parameterList);

			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector connector = dbManager.getDbConnector();
			IDataReader reader = connector.executeReader(query);

			// Each nextResult call advances one row. Column 0 is the single selected
			// EntityElementId, which is distinct per row.
			while (reader.nextResult())
			{
				Integer entityElementId = reader.getInt32(0);
				result.add(entityElementId);
			}
			reader.close();
		}

		return result;
	}

	public List<Integer> getOneOfManyValuesForElements(Integer attributeId, Integer entityId, String entityElementIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();

		if (attributeId != null && entityId != null && entityElementIds != null && !entityElementIds.isEmpty())
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			List<DbParameter> parameterList = new ArrayList<DbParameter>();

			DbParameterSingleValue attributeIdParam = createParameter("@AttributeId", DbType.Integer, attributeId);
			parameterList.add(attributeIdParam);

			DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
			parameterList.add(entityIdParam);

			// This returns the chosen entry ids across all the listed elements, not per element.
			// Duplicates are collapsed by the distinct, so the element each id came from is lost.
			String queryText =
				"select distinct " +
				"\tav.AttributeEntryId " +
				"from dbo_AttributeValue av " +
				"where " +
				"\tav.AttributeId = @AttributeId " +
				"\tand av.EntityId = @EntityId " +
				"\tand av.EntityElementId in (@EntityElementIds)";

			queryText = queryText.replace("@EntityElementIds", entityElementIds);

			query.setQueryTemplate(queryText);
			query.setParameterList(parameterList);

			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector connector = dbManager.getDbConnector();
			IDataReader reader = connector.executeReader(query);

			while (reader.nextResult())
			{
				Integer attributeEntryId = reader.getInt32(0);
				result.add(attributeEntryId);
			}
			reader.close();
		}

		return result;
	}
	
	/**
	 * This overload passes true for replaceNotEmptyValue.
	 */
	public <T extends AttributeValue> void mergeAttributes(Map<Integer, T> entityAttributes, Map<Integer, T> attributes)
		throws Exception
	{
		mergeAttributes(entityAttributes, attributes, true);
	}

	/**
	 * Only attribute ids present in both maps are merged. Ids found only in attributes are
	 * ignored. The value from attributes is passed first and the existing entity value second. The
	 * type is taken from the existing value, so both must be the same concrete class, or the cast
	 * throws ClassCastException. If either map is null, nothing happens.
	 */
	public <T extends AttributeValue> void mergeAttributes(Map<Integer, T> entityAttributes, Map<Integer, T> attributes, boolean replaceNotEmptyValue)
		throws Exception
	{
		if ((entityAttributes == null) || (attributes == null))
		{
			return;
		}

		for (Entry<Integer, T> attributeValue : attributes.entrySet())
		{
			Integer attributeId = attributeValue.getKey();
			if (entityAttributes.containsKey(attributeId))
			{
				AttributeValue tmp = entityAttributes.get(attributeId);
				AttributeValueType type = tmp.getAttributeType();

				switch (type)
				{
				case Text:
					AttributeTextValue textValue = (AttributeTextValue) tmp;
					AttributeTextValue newTextValue = (AttributeTextValue) attributeValue.getValue();
					AttributeTextValue.copyValues(newTextValue, textValue, replaceNotEmptyValue);
					break;

				case Integer:
					AttributeIntegerValue intValue = (AttributeIntegerValue) tmp;
					AttributeIntegerValue newIntValue = (AttributeIntegerValue) attributeValue.getValue();
					AttributeIntegerValue.copyValues(newIntValue, intValue, replaceNotEmptyValue);

					break;

				case Decimal:
					AttributeDecimalValue decimalValue = (AttributeDecimalValue) tmp;
					AttributeDecimalValue newDecimalValue = (AttributeDecimalValue) attributeValue.getValue();
					AttributeDecimalValue.copyValues(newDecimalValue, decimalValue, replaceNotEmptyValue);

					break;

				case Boolean:
					AttributeBooleanValue booleanValue = (AttributeBooleanValue) tmp;
					AttributeBooleanValue newBooleanValue = (AttributeBooleanValue) attributeValue.getValue();
					AttributeBooleanValue.copyValues(newBooleanValue, booleanValue, replaceNotEmptyValue);
					break;

				case OneOfMany:
					AttributeOneOfManyValue oneOfManyValue = (AttributeOneOfManyValue) tmp;
					AttributeOneOfManyValue newOneOfManyValue = (AttributeOneOfManyValue) attributeValue.getValue();
					AttributeOneOfManyValue.copyValues(newOneOfManyValue, oneOfManyValue, replaceNotEmptyValue);

					break;

				case ManyOfMany:
					AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue) tmp;
					AttributeManyOfManyValue newManyOfManyValue = (AttributeManyOfManyValue) attributeValue.getValue();
					AttributeManyOfManyValue.copyValues(newManyOfManyValue, manyOfManyValue, replaceNotEmptyValue);

					break;

				case DateTime:
					AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue) tmp;
					AttributeDateTimeValue newDateTimeValue = (AttributeDateTimeValue) attributeValue.getValue();
					AttributeDateTimeValue.copyValues(newDateTimeValue, dateTimeValue, replaceNotEmptyValue);

					break;

				case ShortDate:
					AttributeShortDateValue shortDateValue = (AttributeShortDateValue) tmp;
					AttributeShortDateValue newShortDateValue = (AttributeShortDateValue) attributeValue.getValue();
					AttributeShortDateValue.copyValues(newShortDateValue, shortDateValue, replaceNotEmptyValue);

					break;

				case Time:
					AttributeTimeValue timeValue = (AttributeTimeValue) tmp;
					AttributeTimeValue newTimeValue = (AttributeTimeValue) attributeValue.getValue();
					AttributeTimeValue.copyValues(newTimeValue, timeValue, replaceNotEmptyValue);

					break;

				// Binary, photo, HTML and any other types are left untouched.
				default:
					break;
				}
			}
		}
	}

	/**
	 * This dispatches on the entity state, and the result of insert, update or delete replaces the
	 * item. Unmodified items are returned unchanged. Any other state throws a LibraryException
	 * with a translated message. The item must be an AttributeValue.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		switch (item.getState())
		{
		case New:
			item = this.insertEntity((AttributeValue) item);
			break;

		case Changed:
			item = this.updateEntity((AttributeValue) item);
			break;

		case Unmodified:
			break;

		case Deleted:
			item = this.deleteEntity((AttributeValue) item);
			break;

		default:
			throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobs\u0142ugiwany stan encji.", ContextType.Error));
		}

		return item;
	}

	/**
	 * A null map is a no-op. Unlike the per-type list methods, this does not reassign the element
	 * id.
	 */
	public void modifyAttributeList(Map<Integer, AttributeValue> attributes)
		throws Exception
	{
		if (attributes == null)
		{
			return;
		}

		for (AttributeValue item : attributes.values())
		{
			this.modify(item);
		}
	}

	public void modifyBinaryList(Map<Integer, AttributeBinaryValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeBinaryValue item : attributes.values())
		{
			if (item.hasValue())
			{
				if (item.getEntityElementId() != entityElementId)
				{
					item.setEntityElementId(entityElementId);
				}

				// This method requires a non-null map. Items without a value are skipped entirely,
				// so neither their attribute row nor their binary row is written or deleted.
				EntityState origState = item.getState();

				this.modify(item);

				// The id is read after this.modify has written the attribute value row, so the
				// binary row is saved with the id of that row.
				Integer attributeValueId = item.getAttributeValueId();
				item.setAttributeValueId(attributeValueId);

				// This restores the state captured before this.modify, so the binary repository
				// dispatches insert, update or delete on the item's original state.
				item.setState(origState);
				_binaryRepository.modify(item);
			}
		}
	}

	public void modifyBinaryListList(Map<Integer, AttributeBinaryCollectionValue> attributes, int entityElementId)
		throws Exception
	{
		for (Entry<Integer, AttributeBinaryCollectionValue> item : attributes.entrySet())
		{
			Integer attributeId = item.getKey();
			AttributeBinaryCollectionValue attributeValue = item.getValue();
			List<AttributeBinaryValue> collection = attributeValue.getValue();

			// If the collection is empty, the parent attribute value row is not written either.
			if (collection.isEmpty())
			{
				continue;
			}

			if (attributeValue.getEntityElementId() != entityElementId)
			{
				attributeValue.setEntityElementId(entityElementId);
			}

			// The parent row is written first so that getId is available to link every child
			// binary row to it.
			this.modify(attributeValue);
			Integer attributeValueId = attributeValue.getId();

			for (AttributeBinaryValue value : collection)
			{
				// Each child takes its attribute id from the map key, its entity id from the
				// parent, and the element id and attribute value id passed in here. Children
				// without a value are skipped.
				if (value.hasValue())
				{
					value.setAttributeId(attributeId);
					value.setEntityId(item.getValue().getEntityId());
					value.setEntityElementId(entityElementId);
					value.setAttributeValueId(attributeValueId);

					_binaryRepository.modify(value);
				}
			}
		}
	}

	public void modifyHTMLList(Map<Integer, AttributeHTMLValue> attributes, int entityElementId)
		throws Exception
	{
		for (Entry<Integer, AttributeHTMLValue> item : attributes.entrySet())
		{
			Integer attributeId = item.getKey();
			AttributeHTMLValue attributeValue = item.getValue();
			List<AttributeBinaryValue> collection = attributeValue.getValue();

			if (collection.isEmpty())
			{
				continue;
			}

			if (attributeValue.getEntityElementId() != entityElementId)
			{
				attributeValue.setEntityElementId(entityElementId);
			}

			// This follows the same parent-then-children order as modifyBinaryListList, with HTML
			// content stored as binary rows.
			modify(attributeValue);
			Integer attributeValueId = attributeValue.getId();

			for (AttributeBinaryValue value : collection)
			{
				if (value.hasValue())
				{
					value.setAttributeId(attributeId);
					value.setEntityId(item.getValue().getEntityId());
					value.setEntityElementId(entityElementId);
					value.setAttributeValueId(attributeValueId);

					_binaryRepository.modify(value);
				}
			}
		}
	}

	/**
	 * The element id is always overwritten, whatever the item's state or value.
	 */
	public void modifyListList(Map<Integer, AttributeManyOfManyValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeManyOfManyValue item : attributes.values())
		{
			item.setEntityElementId(entityElementId);
			this.modify(item);
		}
	}

	public void modifyOneOfManyList(Map<Integer, AttributeOneOfManyValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeOneOfManyValue item : attributes.values())
		{
			item.setEntityElementId(entityElementId);

			// Only Changed items are turned into deletions when canBeSaved rejects them. A New
			// item is passed on as New either way.
			if (!this.canBeSaved(item) && item.getState() == EntityState.Changed)
			{
				item.setState(EntityState.Deleted);
			}

			this.modify(item);
		}
	}

	public void modifyPhotoList(Map<Integer, AttributePhotoValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributePhotoValue item : attributes.values())
		{
			if (item.hasValue())
			{
				if (item.getEntityElementId() != entityElementId)
				{
					item.setEntityElementId(entityElementId);
				}

				// This follows the same pattern as modifyBinaryList: the state is captured, the
				// attribute value is written, and the state is restored before the photo
				// repository writes the photo row.
				EntityState origState = item.getState();

				this.modify(item);

				Integer attributeValueId = item.getAttributeValueId();
				item.setAttributeValueId(attributeValueId);

				item.setState(origState);
				_photoRepository.modify(item);
			}
		}
	}

	public void modifyPhotoListList(Map<Integer, AttributePhotoCollectionValue> attributes, int entityElementId)
		throws Exception
	{
		for (Entry<Integer, AttributePhotoCollectionValue> item : attributes.entrySet())
		{
			Integer attributeId = item.getKey();
			AttributePhotoCollectionValue attributeValue = item.getValue();
			List<AttributePhotoValue> collection = attributeValue.getValue();

			if (collection.isEmpty())
			{
				continue;
			}

			if (attributeValue.getEntityElementId() != entityElementId)
			{
				attributeValue.setEntityElementId(entityElementId);
			}

			// The parent row is written before its photos so that each photo can carry the
			// parent's id.
			this.modify(attributeValue);

			Integer attributeValueId = attributeValue.getId();

			for (AttributePhotoValue value : collection)
			{
				if (value.hasValue())
				{
					value.setAttributeId(attributeId);
					value.setEntityId(item.getValue().getEntityId());
					value.setEntityElementId(entityElementId);
					value.setAttributeValueId(attributeValueId);

					_photoRepository.modify(value);
				}
			}
		}
	}

	/**
	 * Every item is rebound to the given element id before it is saved, including Unmodified ones,
	 * which modify leaves unsaved.
	 */
	public void modifySimpleList(Map<Integer, AttributeValue> attributes, int entityElementId)
		throws Exception
	{
		for (AttributeValue item : attributes.values())
		{
			item.setEntityElementId(entityElementId);

			this.modify(item);
		}
	}
	
	public void setAlgorithmContextEntity(Object algorithmContextEntity)
	{
		_algorithmContextEntity = algorithmContextEntity;
	}
	
	/**
	 * If either map is null, nothing happens. Only ids present in both maps are considered.
	 */
	public <T extends AttributeValue> void useAsDefaultValues(Map<Integer, T> entityAttributes, Map<Integer, T> attributes, 
			boolean useAsDefaultAlways, boolean isNewDocument)
			throws Exception
	{
		if ((entityAttributes == null) || (attributes == null))
		{
			return;
		}

		for (Entry<Integer, T> attributeValue : attributes.entrySet())
		{
			Integer attributeId = attributeValue.getKey();
			if (entityAttributes.containsKey(attributeId))
			{
				AttributeValue tmpAttribute = entityAttributes.get(attributeId);
				AttributeValueType valueType = tmpAttribute.getAttributeType();
				AttributeValue sourceAttributeValue = attributeValue.getValue();

				EntityState state = tmpAttribute.getState();
				// Defaults are applied only to a New value that is still null, unless
				// useAsDefaultAlways forces the copy over any existing value and state.
				boolean isValueNew = (state.equals(EntityState.New) && (tmpAttribute.getValue() == null)) || useAsDefaultAlways;
				if (isValueNew)
				{
					switch (valueType)
					{
						case Text:
							AttributeTextValue firstTextValue = (AttributeTextValue)sourceAttributeValue;
							AttributeTextValue secondTextValue = (AttributeTextValue)tmpAttribute;
							// Unlike mergeAttributes, this always passes true for the replace
							// flag.
							AttributeTextValue.copyValues(firstTextValue, secondTextValue, true);

							break;
						case Decimal:
							AttributeDecimalValue firstDecimalValue = (AttributeDecimalValue)sourceAttributeValue;
							AttributeDecimalValue secondDecimalValue = (AttributeDecimalValue)tmpAttribute;
							AttributeDecimalValue.copyValues(firstDecimalValue, secondDecimalValue, true);

							break;
						case Integer:
							AttributeIntegerValue firstIntegerValue = (AttributeIntegerValue)sourceAttributeValue;
							AttributeIntegerValue secondIntegerValue = (AttributeIntegerValue)tmpAttribute;
							AttributeIntegerValue.copyValues(firstIntegerValue, secondIntegerValue, true);

							break;
						case Boolean:
							AttributeBooleanValue firstBooleanValue = (AttributeBooleanValue)sourceAttributeValue;
							AttributeBooleanValue secondBooleanValue = (AttributeBooleanValue)tmpAttribute;
							AttributeBooleanValue.copyValues(firstBooleanValue, secondBooleanValue, true);

							break;
						case DateTime:
							AttributeDateTimeValue firstDateTimeValue = (AttributeDateTimeValue)sourceAttributeValue;
							AttributeDateTimeValue secondDateTimeValue = (AttributeDateTimeValue)tmpAttribute;
							AttributeDateTimeValue.copyValues(firstDateTimeValue, secondDateTimeValue, true);

							break;
						case ShortDate:
							AttributeShortDateValue firstShortDateValue = (AttributeShortDateValue)sourceAttributeValue;
							AttributeShortDateValue secondShortDateValue = (AttributeShortDateValue)tmpAttribute;
							AttributeShortDateValue.copyValues(firstShortDateValue, secondShortDateValue, true);

							break;
						case Time:
							AttributeTimeValue firstTimeValue = (AttributeTimeValue)sourceAttributeValue;
							AttributeTimeValue secondTimeValue = (AttributeTimeValue)tmpAttribute;
							AttributeTimeValue.copyValues(firstTimeValue, secondTimeValue, true);

							break;
						case OneOfMany:
							AttributeOneOfManyValue firstOneOfManyValue = (AttributeOneOfManyValue)sourceAttributeValue;
							AttributeOneOfManyValue secondOneOfManyValue = (AttributeOneOfManyValue)tmpAttribute;

							AttributeOneOfManyValue.copyValues(firstOneOfManyValue, secondOneOfManyValue, true);

							break;
						case ManyOfMany:
							AttributeManyOfManyValue firstManyOfManyValue = (AttributeManyOfManyValue)sourceAttributeValue;
							AttributeManyOfManyValue secondManyOfManyValue = (AttributeManyOfManyValue)tmpAttribute;

							AttributeManyOfManyValue.copyValues(firstManyOfManyValue, secondManyOfManyValue, true);

							break;
						default:
							break;
					}

					// For a new document, the target is marked New after the copy, so modify will
					// insert it rather than update it.
					if (isNewDocument)
					{
						tmpAttribute.setState(EntityState.New);
					}
				}
			}
		}
	}
	
	/**
	 * This returns null when no algorithm exists for the id. It evaluates against the entity set
	 * by setAlgorithmContextEntity, which stays null until that setter is called.
	 */
	private Object calculateValueFromAlgorithm(int algorithmId)
			throws Exception
	{
		Algorithm algorithm =
			AlgorithmManager.getInstance().getAlgorithm(algorithmId);
		
		Object result = null;
		
		if(algorithm != null)
		{
			result = algorithm.evaluate(_algorithmContextEntity);
		}
		
		return result;
	}

}
