/*
 * Reads attribute assignments from dbo_AttributeAssignment. find loads one full
 * AttributeAssignment for an identity, letting the base class's bindParameters add the filter, and
 * marks it Unchanged. findList joins dbo_Attribute and returns, for one entity and entity element,
 * rows of attribute id, value type, entity type and element id, optionally narrowed to one
 * attribute. modify writes nothing: it returns Unchanged entities as they are and throws for every
 * other state.
 */
package mobile.touch.repository.attribute;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeAssignment;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * The generic type is EntityElement, but find builds AttributeAssignment objects, so callers
 * needing that type must cast.
 */
public class AttributeAssignmentRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * The template has no where clause. find passes it to bindParameters, which returns the final
	 * query text and fills the parameter list from the EntityIdentity.
	 */
	private static final String SelectQuery = "select " +
			"AttributeAssignmentId, " +
			"EntityId, " +
			"EntityElementId, " +
			"AttributeId, " +
			"MinimumValue, " +
			"MaximumValue, " +
			"DefaultValue, " +
			"DefaultValueEntryId, " +
			"EnabledRuleId, " +
			"RequiredRuleId, " +
			"LogHistory " +
			"from dbo_AttributeAssignment";

	/**
	 * findList always binds both placeholders. The optional attribute filter is appended after the
	 * last condition, so the where clause must end in a plain condition that an extra "and" can
	 * follow.
	 */
	private static final String SelectListQuery = "select \n" +
			"    a.AttributeId,\n" +
			"    a.AttributeValueTypeId,\n" +
			"    aa.EntityId,\n" +
			"    aa.EntityElementId\n" +
			"from dbo_AttributeAssignment aa\n" +
			"inner join dbo_Attribute a on a.AttributeId = aa.AttributeId\n" +
			"where \n" +
			"    aa.EntityId = @EntityId\n" +
			"    and aa.EntityElementId = @EntityElementId";

	public AttributeAssignmentRepository(RepositoryIdentity identity)
			throws Exception
	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = this.bindParameters(SelectQuery, entityIdentity,
				parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();

		IDataReader reader = connector.executeReader(query);

		AttributeAssignment entity = null;

		try
		{
		// Only the first row is read. If there is no row, the method returns null.
		if (reader.nextResult())
		{
			int attributeAssignmentId = reader
					.getOrdinal("AttributeAssignmentId");
			int entityId = reader.getOrdinal("EntityId");
			int entityElementId = reader.getOrdinal("EntityElementId");
			int attributeId = reader.getOrdinal("AttributeId");
			int minimumValue = reader.getOrdinal("MinimumValue");
			int maximumValue = reader.getOrdinal("MaximumValue");
			int defaultValue = reader.getOrdinal("DefaultValue");
			int defaultValueEntryId = reader.getOrdinal("DefaultValueEntryId");
			int enableRuleId = reader.getOrdinal("EnabledRuleId");
			int requiredRuleId = reader.getOrdinal("RequiredRuleId");
			int logHistory = reader.getOrdinal("LogHistory");

			int iAttributeAssignmentId = reader.getInt32(attributeAssignmentId);
			int iEntityId = reader.getInt32(entityId);
			// Columns that can be null are checked with isDBNull before they are read. The
			// assignment id, entity id, attribute id, both rule ids and LogHistory are read
			// directly into primitives.
			Integer iEntityElementId = !reader.isDBNull(entityElementId)
					? reader.getInt32(entityElementId) : null;
			int iAttributeId = reader.getInt32(attributeId);
			String sMinimumValue = !reader.isDBNull(minimumValue)
					? reader.getString(minimumValue) : null;
			String iMaximumValue = !reader.isDBNull(maximumValue)
					? reader.getString(maximumValue) : null;
			String iDefaultValue = !reader.isDBNull(defaultValue)
					? reader.getString(defaultValue) : null;
			Integer iDefaultValueEntryId = !reader.isDBNull(defaultValueEntryId)
					? reader.getInt32(defaultValueEntryId) : null;
			int iEnableRuleId = reader.getInt32(enableRuleId);
			int iRequiredRuleId = reader.getInt32(requiredRuleId);
			boolean iLogHistory = reader.getBoolean(logHistory);

			entity = new AttributeAssignment(iAttributeAssignmentId, iEntityId,
					iEntityElementId, iAttributeId, sMinimumValue, iMaximumValue, iDefaultValue,
					iDefaultValueEntryId, iEnableRuleId, iRequiredRuleId,
					iLogHistory);

			// A freshly loaded entity is marked Unchanged, the only state that modify accepts.
			entity.setState(EntityState.Unchanged);
		}
		}
		finally
		{
			reader.close();
		}

		return entity;
	}

	@NonNull
	public List<Object[]> findList(Integer assignmentEntityId, Integer assignmentEntityElementId)
			throws LibraryException
	{
		// Passing null as attributeId leaves the query unfiltered by attribute.
		return findList(assignmentEntityId, assignmentEntityElementId, null);
	}

	/*
	 Pobranie listy przypisanych atrybutów wraz z ich typami
	 */
	@NonNull
	public List<Object[]> findList(Integer assignmentEntityId, Integer assignmentEntityElementId,
								   @Nullable Integer attributeId)
			throws LibraryException
	{
		List<Object[]> result = new ArrayList<Object[]>();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		query.addSingleParameter("@EntityId", DbType.Integer, assignmentEntityId);
		query.addSingleParameter("@EntityElementId", DbType.Integer, assignmentEntityElementId);

		StringBuilder builder = new StringBuilder(SelectListQuery);

		// With attributeId 7, the query ends "... and aa.EntityElementId = @EntityElementId and
		// a.AttributeId = @AttributeId", and @AttributeId is bound to 7. The leading space keeps
		// the appended text apart from the last placeholder.
		if (attributeId != null)
		{
			query.addSingleParameter("@AttributeId", DbType.Integer, attributeId);
			builder.append(" and a.AttributeId = @AttributeId");
		}

		query.setQueryTemplate(builder.toString());

		// Uses the connector provided by the base repository rather than asking DataBaseManager
		// for one.
		IDataReader reader =  getConnector().executeReader(query);

		// Ordinals are resolved once, before the loop, because every row has the same columns.
		int attributeIdOrdinal = reader.getOrdinal("AttributeId");
		int attributeValueTypeOrdinal = reader.getOrdinal("AttributeValueTypeId");
		int entityIdOrdinal = reader.getOrdinal("EntityId");
		int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");

		while (reader.nextResult())
		{
			Integer aId = reader.getNInt32(attributeIdOrdinal);
			Integer atvId = reader.getNInt32(attributeValueTypeOrdinal);
			// The value type id and entity id are converted through AttributeValueType.getType and
			// EntityType.getType.
			AttributeValueType attributeValueType = AttributeValueType.getType(atvId);
			Integer eId = reader.getNInt32(entityIdOrdinal);
			EntityType entityType = EntityType.getType(eId);
			Integer eeId = reader.getNInt32(entityElementIdOrdinal);
			// Each item holds, in this order, the attribute id, the value type, the entity type
			// and the element id. Callers read the items by position, so the order must not
			// change.
			Object[] item = new Object[]{aId, attributeValueType, entityType, eeId};
			result.add(item);
		}

		reader.close();

		return result;
	}

	/*
	Dozwolone wyłącznie dla encji niezmienionych, pozostałe stany zgłaszają wyjątek.
	*/
	@Override
	public EntityElement modify(EntityElement item) throws LibraryException
	{
		EntityState entityState = item.getState();

		// An Unchanged item passes through and the same instance is returned. New, Changed and
		// Deleted each throw a translated error, and so does any other state.
		switch (entityState)
		{
			case Unchanged:
				break;

			case New:
			case Changed:
			case Deleted:
				// The message is looked up by key through Dictionary.translate, with the Polish
				// text passed alongside and the Error context. The result becomes the text of the
				// LibraryException.
				Dictionary dictionary = Dictionary.getInstance();
				String message = dictionary.translate("c99681e8-c0b1-4778-a358-30fbf6fca025",
						"Encja nie może zostać zmodyfikowana.", ContextType.Error);
				throw new LibraryException(message);

			default:
				// These lines reuse the dictionary and message variables declared in the earlier
				// case, because all cases of a switch share one scope.
				dictionary = Dictionary.getInstance();
				message = dictionary.translate("f6211df4-5c7d-4cf6-8253-24b278d560d9",
						"Nieobsługiwany stan encji.", ContextType.Error);
				throw new LibraryException(message);
		}

		return item;
	}

}
