/*
 * Reads application parameter values from the local database and turns each result row into an
 * AppParameterValue, folding consecutive rows whose attribute value type is many-of-many into one
 * AppParameterValueManyOfMany container. The SQL templates are completed either with bound
 * parameters or by plain text replacement of their @ and # placeholders, and each query runs on a
 * connector fetched from DataBaseManager at the time of the call.
 * getAppParameterValuesForUserLevel stores the logged user, loads all user, user attribute, user
 * channel and company level values keyed by parameter id and context, then drops those whose level
 * does not match that user. The matching check reads the stored user, so it only works after that
 * method has set it. Other methods return client-context values below a priority, the ids of
 * client-context parameters, and names of attribute entries.
 */
package mobile.touch.repository.appparameter;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.appparameter.AppParameterValue;
import mobile.touch.domain.entity.appparameter.AppParameterValueManyOfMany;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.appparameter.ParameterDefinitionLevel;
import mobile.touch.domain.entity.appparameter.ParameterDefinitionLevelType;

public class AppParameterValueRepository
{
	/**
	 * Rows whose AttributeValueTypeId equals this are grouped into a many-of-many container
	 * instead of being returned as single values.
	 */
	private static final Integer AttributeValueTypeManyOfManyId = 6;

	/**
	 * Values of one parameter; when the context parameter is bound to null the last condition is
	 * true, so values of every context are returned. Value holds the attribute entry id when there
	 * is one, otherwise the raw attribute value.
	 */
	private static final String SelectQuery =
			"select distinct apppv.AppParameterValueId, apppv.AppParameterId, apppv.ParameterDefinitionLevelId, apppv.ContextEntityElementId, "
			+ "apppv.LevelElementId, ifnull(atrvbiz.AttributeEntryId, atrvbiz.Value) as Value, atr.AttributeValueTypeId as AttributeValueTypeId  "
			+ " from dbo_AppParameterValue apppv "
			+ " left join dbo_AttributeValue atrvbiz on atrvbiz.EntityElementId = apppv.AppParameterValueId and atrvbiz.EntityId = 285 "
			+ " inner join dbo_AppParameter appp on appp.AppParameterId = apppv.AppParameterId "
			+ " inner join dbo_Attribute atr on atr.AttributeId = appp.AttributeId "
			+ " where apppv.AppParameterId = @AppParameterId "
			+ " and ((apppv.ContextEntityElementId = @ContextEntityElementId) or @ContextEntityElementId is null)";

	/**
	 * The placeholders here are replaced as text, not bound. The level type list, the strict upper
	 * priority bound, the parameter id and the extra #where# filter are filled in by the callers.
	 * The ordering by parameter, context and priority is what lets the reading loops group
	 * many-of-many rows by comparing each row with the previous one.
	 */
	private static final String SelectAllParametersForUserQuery =
			"select distinct apppv.AppParameterValueId, apppv.AppParameterId, apppv.ParameterDefinitionLevelId, apppv.ContextEntityElementId, "
					+ "apppv.LevelElementId, ifnull(atrvbiz.AttributeEntryId, atrvbiz.Value) as Value, atr.AttributeValueTypeId as AttributeValueTypeId,"
					+ " appp.IsClientContext, pdl.Priority from dbo_AppParameterValue apppv "
					+ " left join dbo_AttributeValue atrvbiz on atrvbiz.EntityElementId = apppv.AppParameterValueId and atrvbiz.EntityId = 285 "
					+ " inner join dbo_AppParameter appp on appp.AppParameterId = apppv.AppParameterId "
					+ " inner join dbo_Attribute atr on atr.AttributeId = appp.AttributeId "
					+ " inner join dbo_ParameterDefinitionLevel pdl on pdl.ParameterDefinitionLevelId = apppv.ParameterDefinitionLevelId "
					+ " where pdl.ParameterDefinitionLevelTypeId in (@ParameterDefinitionLevelTypeId) "
					+ "and pdl.Priority < @Priority "
					+ "and apppv.AppParameterId = @AppParameterId #where# order by apppv.AppParameterId, apppv.ContextEntityElementId, pdl.Priority";

	/**
	 * Selects every parameter flagged as client context, whether or not it has any value.
	 */
	private static final String SelectRestOfParams = "select distinct appp.AppParameterId from dbo_AppParameter appp where appp.IsClientContext = 1";

	/**
	 * Reassigned from DataBaseManager before every query.
	 */
	private IDbConnector _connector;
	/**
	 * Set only in getAppParameterValuesForUserLevel and read by checkIfAppParameterValueIsCorrect.
	 */
	private AppUser _loggedUser;

	private static final String SelectNamesForEntries = "select ae.AttributeEntryId, ae.Name from dbo_AttributeEntry ae " +
			"where ae.AttributeEntryId in (@ids) order by ae.Sequence";

	/**
	 * Zwraca parametr aplikacyjny.
	 */
	public IAppParameterValue getAppParameterValue(int applicationParameterId, Integer contextEntityElementId) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue applicationParameterIdParam = new DbParameterSingleValue("@AppParameterId", DbType.Integer, applicationParameterId);
		parameterList.add(applicationParameterIdParam);

		// A null context id is passed on as a null parameter, which makes the query match all
		// contexts.
		DbParameterSingleValue contextEntityElementIdParam = new DbParameterSingleValue("@ContextEntityElementId", DbType.Integer, contextEntityElementId);
		parameterList.add(contextEntityElementIdParam);

		query.setQueryTemplate(SelectQuery);
		query.setParameterList(parameterList);

		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		IDataReader reader = _connector.executeReader(query);

		// Each row is filled into a new entity, so a plain value keeps the last row's data.
		// With no rows, only the parameter id is set.
		AppParameterValue entity = new AppParameterValue(applicationParameterId);
		AppParameterValueManyOfMany manyOfManyParameterValue = null;
		// Column positions are resolved once, so each row is read by position.
		int[] indexTable = createIndexTable(reader);
		while (reader.nextResult())
		{
			entity = new AppParameterValue(applicationParameterId);
			fillResult(reader, indexTable, entity);

			// Position 6 is AttributeValueTypeId in the order set by createIndexTable.
			Integer attributeValueTypeId = reader.getInt32(indexTable[6]);
			if (attributeValueTypeId.equals(AttributeValueTypeManyOfManyId))
			{
				if (manyOfManyParameterValue == null)
					manyOfManyParameterValue = new AppParameterValueManyOfMany(applicationParameterId);
				// Each many-of-many row adds its own entity.
				manyOfManyParameterValue.addAppParameterValue(entity);
			}
		}

		// If any row was many-of-many the container is returned, e.g. two rows of type 6 give one
		// container holding two entities; otherwise the last plain entity, or the id-only entity
		// when there were no rows.
		IAppParameterValue value = manyOfManyParameterValue != null ? manyOfManyParameterValue : entity;

		reader.close();

		return value;
	}

	/**
	 * Returns, for each pair of parameter id and context id (-1 for no context), the
	 * client-context flag and the values that apply to the logged user. A plain value that fails
	 * the check is removed. A many-of-many container keeps only its matching children and is
	 * removed whole when none match: with three children and one failing, two remain; with all
	 * three failing, the container goes. A key whose values are all removed stays in the map with
	 * an empty list.
	 */
	public Map<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> getAppParameterValuesForUserLevel() throws Exception
	{
		Map<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> result = new HashMap<>();
		Integer loggedUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

		// Must happen before filtering, since the level checks compare against this user.
		this._loggedUser = AppUser.find(loggedUserId);

		Map<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> allParameterValuesForUser = this.getAllParametersValuesForUser();

		for (Map.Entry<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> entry : allParameterValuesForUser.entrySet())
		{
			Pair<Integer, Integer> entryKey = entry.getKey();
			Pair<Boolean, List<IAppParameterValue>> entryValue = entry.getValue();

			Boolean isClientContext = entryValue.first;
			List<IAppParameterValue> allAppParameterValues = entryValue.second;
			List<IAppParameterValue> appParameterValuesToDelete = new ArrayList<>();

			for(IAppParameterValue appParameterValue : allAppParameterValues)
			{
				if (appParameterValue instanceof AppParameterValue)
				{
					AppParameterValue value = (AppParameterValue)appParameterValue;
					// Only collects failing values; removal happens after the loop so the list is
					// not changed while it is being iterated.
					this.deleteUncorrectAppParameterValues(appParameterValuesToDelete, value);
				}
				else if (appParameterValue instanceof AppParameterValueManyOfMany)
				{
					AppParameterValueManyOfMany appParameterValueManyOfMany = (AppParameterValueManyOfMany)appParameterValue;
					List<AppParameterValue> values = appParameterValueManyOfMany.getAppParameterValues();
					List<IAppParameterValue> valuesToDelete = new ArrayList<>();

					for(AppParameterValue value : values)
					{
						this.deleteUncorrectAppParameterValues(valuesToDelete, value);
					}

					// All children failed, so the container itself is dropped instead of being
					// left empty.
					if (valuesToDelete.size() == values.size())
					{
						appParameterValuesToDelete.add(appParameterValueManyOfMany);
					}
					else
					{
						// Failing children are removed from the list returned by the getter and
						// that list is set back on the container.
						values.removeAll(valuesToDelete);
						appParameterValueManyOfMany.setAppParameterValues(values);
					}
				}
			}

			allAppParameterValues.removeAll(appParameterValuesToDelete);
			result.put(entryKey, Pair.create(isClientContext, allAppParameterValues));
		}

		return result;
	}

	/**
	 * Returns the id of every parameter marked IsClientContext = 1, read with read() from the
	 * plain query text; no values are looked at.
	 */
	public List<Integer> getAppParametersWithoutSpecifiedUserValue() throws Exception
	{
		List<Integer> result = new ArrayList<>();

		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		IDataReader reader = this._connector.executeReader(SelectRestOfParams);
		int paramIdIdx = reader.getOrdinal("AppParameterId");

		while(reader.read())
		{
			Integer appParameterId = reader.getInt32(paramIdIdx);
			result.add(appParameterId);
		}

		reader.close();
		return result;
	}

	/**
	 * Returns values of one parameter at party role or party role attribute levels whose priority
	 * is strictly below borderPriority, for the given context or, when it is null, for values with
	 * no context. Consecutive many-of-many rows with the same parameter, context and level share
	 * one container; e.g. two type 6 rows at level 3 followed by one at level 5 give two
	 * containers holding two and one values.
	 */
	public List<IAppParameterValue> getClientContextAppParameterValues(Integer appParameterId, Integer contextEntityElementId, Integer borderPriority)
			throws Exception
	{
		List<IAppParameterValue> result = new ArrayList<>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		String queryText = SelectAllParametersForUserQuery
				.replace("@ParameterDefinitionLevelTypeId",
						ParameterDefinitionLevelType.PartyRole.getValue() + "," + ParameterDefinitionLevelType.PartyRoleAttribute.getValue());

		// Becomes "and apppv.ContextEntityElementId = 12" for context 12, or the "is null" form
		// when no context is given, and replaces #where#.
		StringBuilder whereBuilder = new StringBuilder("and apppv.ContextEntityElementId");

		if (contextEntityElementId != null)
		{
			whereBuilder.append(" = ");
			whereBuilder.append(contextEntityElementId);
		}
		else
		{
			whereBuilder.append(" is null ");
		}

		queryText = queryText.replace("#where#", whereBuilder.toString());
		queryText = queryText.replace("@Priority", borderPriority.toString());
		queryText = queryText.replace("@AppParameterId", appParameterId.toString());

		query.setQueryTemplate(queryText);

		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		IDataReader reader = this._connector.executeReader(query);

		AppParameterValueManyOfMany manyOfManyParameterValue = null;

		int previousManyOfManyAppParamId = -1;
		int previousManyOfManyContextEntityElementId = -1;
		int previousManyOfManyParameterLevelId = -1;

		int[] indexTable = createIndexTable(reader);

		while (reader.nextResult())
		{
			Integer currentAppParameterId = reader.getInt32(indexTable[1]);
			AppParameterValue appParameterValue = new AppParameterValue(currentAppParameterId);
			fillResult(reader, indexTable, appParameterValue);

			Integer attributeValueTypeId = reader.getInt32(indexTable[6]);

			// A null context is mapped to -1 so it can be compared with the previous row's context
			// id.
			int currentContextEntityElementId = appParameterValue.getContextEntityElementId() == null ? -1 : appParameterValue.getContextEntityElementId();
			if (attributeValueTypeId.equals(AttributeValueTypeManyOfManyId))
			{
				// A new container starts when parameter, context or level differs from the
				// previous many-of-many row; otherwise the row joins the current container.
				if (currentAppParameterId != previousManyOfManyAppParamId
					|| currentContextEntityElementId != previousManyOfManyContextEntityElementId
					|| previousManyOfManyParameterLevelId != appParameterValue.getParameterDefinitionLevelId())
				{
					manyOfManyParameterValue = new AppParameterValueManyOfMany(currentAppParameterId);
				}
				manyOfManyParameterValue.addAppParameterValue(appParameterValue);

				previousManyOfManyAppParamId = currentAppParameterId;
				previousManyOfManyContextEntityElementId = currentContextEntityElementId;
				previousManyOfManyParameterLevelId = appParameterValue.getParameterDefinitionLevelId();
			}
			else
			{
				// A plain row ends the current group, so the next element added is this row
				// itself.
				manyOfManyParameterValue = null;
			}

			IAppParameterValue element = manyOfManyParameterValue != null ? manyOfManyParameterValue : appParameterValue;
			// The container is added when its first row is read; later rows only add to it, and
			// this check keeps it from being listed again.
			if (result.contains(element) == false)
				result.add(element);
		}
		reader.close();

		return result;
	}

	/**
	 * Returns entry names keyed by entry id; the TreeMap sorts by id, so the Sequence order of the
	 * query is not kept. On any read error the error is logged and the names read so far, possibly
	 * none, are returned.
	 */
	public Map<Integer, String> getNamesForEntries(List<Integer> ids)
	{
		Map<Integer, String> result = new TreeMap<>();
		StringBuilder sb = new StringBuilder();

		for (Integer id : ids)
		{
			sb.append(id).append(",");
		}
		// The trailing 0 closes the list after the last comma and keeps the in list from being
		// empty, e.g. ids 4 and 9 give "4,9,0" and no ids give "0".
		sb.append("0");

		IDataReader reader = null;
		try
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			String selectQuery = SelectNamesForEntries.replace("@ids", sb.toString());
			query.setQueryTemplate(selectQuery);

			_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
			reader = _connector.executeReader(query);
			while (reader.nextResult())
			{
				Integer id = reader.getNInt32(0);
				String name = reader.getNString(1);
				result.put(id, name);
			}

		}
		catch (Exception e)
		{
			ExceptionHandler.logException(e, "Błąd odczytu nazw parametrów.");
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return result;
	}

	/**
	 * Tells whether a value's level matches the logged user. A null level gives false. Company
	 * always matches. User attribute and user channel levels match only when the level's feature
	 * entity is an attribute or a sales channel and the user's attribute value or channel list
	 * holds the value's level element id. Organizational structure compares with the user's org
	 * structure entry, User compares with the user id, and any other level type gives false.
	 */
	private boolean checkIfAppParameterValueIsCorrect(@Nullable ParameterDefinitionLevel parameterDefinitionLevel, AppParameterValue value) throws Exception
	{
		boolean found = false;
		Integer levelElementId = value.getLevelElementId();

		if (parameterDefinitionLevel != null)
		{
			ParameterDefinitionLevelType parameterDefinitionLevelType = parameterDefinitionLevel.getParameterDefinitionLevelTypeId();

			switch (parameterDefinitionLevelType)
			{
				case Company:
					found = true;
					break;

				case UserAttribute:
					if (parameterDefinitionLevel.getFeatureEntityId().equals(EntityType.Attribute.getValue()))
					{
						// The dynamic field value is cast to Integer and compared with the level
						// element id.
						Integer attributeValue = (Integer)this._loggedUser.getDynamicFieldValue(parameterDefinitionLevel.getFeatureEntityElementId());

						if (attributeValue != null && attributeValue.equals(levelElementId))
							found = true;
						else
							found = false;
					}
					break;

				case UserChannel:
					if (parameterDefinitionLevel.getFeatureEntityId().equals(EntityType.SalesChannel.getValue()))
					{
						List<Integer> salesChannelIds = this._loggedUser.getSalesChannelIds();

						found = salesChannelIds.contains(levelElementId);
					}
					break;

				case OrganizationalStructure:
					// This case loads the user again as a LoggedUser instead of using the stored
					// AppUser.
					LoggedUser user = LoggedUser.find(ApplicationContext.getInstance().getApplicationInfo().getUserId());
					if (levelElementId.intValue() == user.getOrgStructureEntryId())
						found = true;
					else
						found = false;
					break;

				case User:
					if (this._loggedUser.getId() == levelElementId.intValue())
						found = true;
					else
						found = false;
					break;
			}
		}

		return found;
	}

	/**
	 * Positions are stored in a fixed order that callers rely on: 0 value id, 1 parameter id, 2
	 * level id, 3 context id, 4 level element id, 5 value, 6 value type, 7 client-context flag, 8
	 * priority.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = {
				reader.getOrdinal("AppParameterValueId"),
				reader.getOrdinal("AppParameterId"),
				reader.getOrdinal("ParameterDefinitionLevelId"),
				reader.getOrdinal("ContextEntityElementId"),
				reader.getOrdinal("LevelElementId"),
				reader.getOrdinal("Value"),
				reader.getOrdinal("AttributeValueTypeId"),
				reader.getOrdinal("IsClientContext"),
				reader.getOrdinal("Priority")
		};

		return result;
	}

	/**
	 * Looks up the value's level through ParameterDefinitionLevelProvider and adds the value to
	 * valuesToDelete when it does not match the logged user; the caller does the removal.
	 */
	private void deleteUncorrectAppParameterValues(List<IAppParameterValue> valuesToDelete, AppParameterValue value) throws Exception{
		Integer parameterDefinitionLevelId = value.getParameterDefinitionLevelId();
		ParameterDefinitionLevel parameterDefinitionLevel = ParameterDefinitionLevelProvider.getInstance()
				.getParameterDefinitionLevel(parameterDefinitionLevelId);

		boolean found = this.checkIfAppParameterValueIsCorrect(parameterDefinitionLevel, value);

		if (!found)
		{
			valuesToDelete.add(value);
		}
	}

	/**
	 * Copies value id, level id, context id, level element id and value from the current row. The
	 * parameter id is set through the constructor by the caller, and value type, client-context
	 * flag and priority are read by the callers themselves.
	 */
	private void fillResult(IDataReader reader, int[] indexTable, AppParameterValue appParameterValue)
	{
		int appParameterValueId = reader.getInt32(indexTable[0]);
		Integer parameterDefinitionLevelId = reader.getInt32(indexTable[2]);
		Integer contextEntityElementId = reader.getNInt32(indexTable[3]);
		// Value is read as a string even when it holds an attribute entry id.
		String simpleValue = reader.getNString(indexTable[5]);
		Integer levelElementId = reader.getNInt32(indexTable[4]);

		appParameterValue.setAppParameterValueId(appParameterValueId);
		appParameterValue.setParameterDefinitionLevelId(parameterDefinitionLevelId);
		appParameterValue.setContextEntityElementId(contextEntityElementId);
		appParameterValue.setSimpleValue(simpleValue);
		appParameterValue.setLevelElementId(levelElementId);
	}

	/**
	 * Loads values of every parameter at user, user attribute, user channel and company levels,
	 * grouped into a map keyed by parameter id and context id, with many-of-many rows folded as in
	 * getClientContextAppParameterValues. Any failure while reading is rethrown as a
	 * LibraryException with a translated message.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> getAllParametersValuesForUser() throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<Integer> userParameterDefinitionTypeIdList = Arrays.asList(
				ParameterDefinitionLevelType.User.getValue(),
				ParameterDefinitionLevelType.UserAttribute.getValue(),
				ParameterDefinitionLevelType.UserChannel.getValue(),
				ParameterDefinitionLevelType.Company.getValue()
		);

		String userParameterDefinitionTypeIds = CSVUtil.arrayListToString(userParameterDefinitionTypeIdList);

		String queryText = SelectAllParametersForUserQuery.replace("@ParameterDefinitionLevelTypeId", userParameterDefinitionTypeIds);
		// No extra filter is needed here, so the placeholder is simply removed.
		queryText = queryText.replace("#where#", "");
		// With the largest int as bound, only rows with that exact priority are left out.
		queryText = queryText.replace("@Priority", String.valueOf(Integer.MAX_VALUE));
		// Replacing the id with the column itself makes the condition compare the column with
		// itself, so the query is not limited to one parameter.
		queryText = queryText.replace("@AppParameterId", "apppv.AppParameterId");

		query.setQueryTemplate(queryText);

		Map<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> result = new HashMap<>();
		IDataReader reader = null;

		try
		{
			this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
			reader = this._connector.executeReader(query);

			AppParameterValueManyOfMany manyOfManyParameterValue = null;

			int previousManyOfManyAppParamId = -1;
			int previousManyOfManyContextEntityElementId = -1;
			int previousManyOfManyParameterLevelId = -1;

			int[] indexTable = createIndexTable(reader);

			while (reader.nextResult())
			{
				Integer currentAppParameterId = reader.getInt32(indexTable[1]);
				// Read per row, but only the first row of each key sets the flag stored in the
				// map.
				Boolean isClientContext = reader.getNBoolean(indexTable[7]);

				AppParameterValue appParameterValue = new AppParameterValue(currentAppParameterId);
				fillResult(reader, indexTable, appParameterValue);

				int currentContextEntityElementId = appParameterValue.getContextEntityElementId() == null ? -1 : appParameterValue.getContextEntityElementId();
				// A context of null becomes -1 here, so values with no context share one key per
				// parameter.
				Pair<Integer, Integer> keyPair = Pair.create(currentAppParameterId, currentContextEntityElementId);

				Integer attributeValueTypeId = reader.getInt32(indexTable[6]);
				if (attributeValueTypeId.equals(AttributeValueTypeManyOfManyId))
				{
					if (currentAppParameterId != previousManyOfManyAppParamId
							|| currentContextEntityElementId != previousManyOfManyContextEntityElementId
							|| previousManyOfManyParameterLevelId != appParameterValue.getParameterDefinitionLevelId())
					{
						manyOfManyParameterValue = new AppParameterValueManyOfMany(currentAppParameterId);
					}
					manyOfManyParameterValue.addAppParameterValue(appParameterValue);

					previousManyOfManyAppParamId = currentAppParameterId;
					previousManyOfManyContextEntityElementId = currentContextEntityElementId;
					previousManyOfManyParameterLevelId = appParameterValue.getParameterDefinitionLevelId();
				}
				else
				{
					manyOfManyParameterValue = null;
				}

				IAppParameterValue element = manyOfManyParameterValue != null ? manyOfManyParameterValue : appParameterValue;
				this.saveInMap(result, keyPair, isClientContext, element);
			}
		}
		catch (Exception exception)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
					"56fcd621-fb52-409b-8cee-1d0b92e6172b",
					"Błąd podczas wczytywania parametrów.",
					ContextType.Error));
		}
		finally
		{
			if (reader != null)
				reader.close();
		}

		return result;
	}

	/**
	 * Adds a value to the list of its key, creating the pair with the given client-context flag
	 * when the key is new. A value already in the list is skipped, so a many-of-many container
	 * passed in once per row appears only once.
	 */
	private void saveInMap(Map<Pair<Integer, Integer>, Pair<Boolean, List<IAppParameterValue>>> result, Pair<Integer, Integer> keyPair, Boolean isClientContext,
			IAppParameterValue appParameterValue)
	{
		Pair<Boolean, List<IAppParameterValue>> value;
		List<IAppParameterValue> list;

		value = result.get(keyPair);
		if (value == null)
		{
			list = new ArrayList<IAppParameterValue>();
			value = Pair.create(isClientContext, list);
		}
		else
		{
			list = value.second;
		}

		if (list.contains(appParameterValue) == false)
			list.add(appParameterValue);

		// Needed to insert a new pair; for an existing key it puts back the same pair.
		result.put(keyPair, value);
	}
}
