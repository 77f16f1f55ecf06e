package mobile.touch.repository.survey;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.List;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyObjectSynchronizationTarget;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/*
 * Table business object: dbo_Survey.
 * Access & CRUD methods.
 */
public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
	public SurveyRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	public void beginTransaction()
	{
		_connector.beginTransaction();
	}

	public void commitTransaction()
	{
		_connector.commitTransaction();
	}

	@Override
	public void deleteCollection(List<Integer> idsCollection) throws Exception
	{
		String elementCollectionText = CSVUtil.arrayListToString(idsCollection);

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		// The page delete below reuses this same comma-separated text, so both statements target
		// the same ids.
		String queryTemplate = "delete from dbo_Survey where SurveyId in (@SurveyIdCollection)"
				.replace("@SurveyIdCollection", elementCollectionText);
		query.setQueryTemplate(queryTemplate);
		_connector.executeNonQuery(query);

		// Pages are removed after their surveys. Neither statement opens a transaction here;
		// beginTransaction and commitTransaction wrap the shared connector for callers that need
		// both deletes together.
		SurveyPageRepository surveyPageRepository = new SurveyPageRepository(null);
		surveyPageRepository.deleteCollection(elementCollectionText);
	}

	@Override
	public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode,
								   Integer defintionId,
								   Integer userId,
								   Integer realizationId,
								   Integer clientPartyRoleId,
								   Date startDate,
								   Date endDate,
								   Integer isEffective) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyDefintionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, defintionId);
		parameterList.add(surveyDefintionIdParam);

		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
		parameterList.add(userIdParam);

		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
		parameterList.add(clientPartyRoleIdParam);

		StringBuilder queryBuilder;

		switch (actionMultiplicityMode)
		{
			// In the period modes the window is the time period of the definition's period type
			// that contains today's local date, and CreateDate must fall inside that same period.
			// startDate and endDate are ignored here. If no period covers today, the join yields
			// no rows and the count is 0.
			case OnceWithinPeriod:
			case OnceEffectiveWithinPeriod:
				// Executions within the current time period of the definition's period type
				queryBuilder = new StringBuilder(
						"select \n" +
						"  count(1) \n" +
						"from \n" +
						"  dbo_Survey sur \n" +
						"  join dbo_SurveyDefinition surd on surd.SurveyDefinitionId = sur.SurveyDefinitionId \n" +
						"  join dbo_TimePeriod tp on tp.TimePeriodTypeId = surd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n" +
						"where \n" +
						"  surd.SurveyDefinitionId = @SurveyDefinitionId \n" +
						"  and sur.CreatorPartyRoleId = @UserId " +
						"  and sur.ClientPartyRoleId = @ClientPartyRoleId " +
						"  and date(sur.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n");
				break;

			default:

				// The date parameters are bound only in this branch. A null bound falls back to
				// the row's own CreateDate, so a null startDate or endDate leaves that side of the
				// range open.
				DbParameterSingleValue startDateParam = createParameter("@DateStart", DbType.DateTime, startDate);
				parameterList.add(startDateParam);

				DbParameterSingleValue endDateParam = createParameter("@DateEnd", DbType.DateTime, endDate);
				parameterList.add(endDateParam);

				queryBuilder = new StringBuilder(
						"SELECT " +
						"\tCOUNT(1) " +
						"FROM " +
						"\tdbo_Survey sur " +
						"WHERE " +
						"\tsur.SurveyDefinitionId = @SurveyDefinitionId " +
						"\tAND sur.CreatorPartyRoleId = @UserId " +
						"\tAND sur.ClientPartyRoleId = @ClientPartyRoleId " +
						"\tAND datetime(sur.CreateDate) BETWEEN datetime(IFNULL(@DateStart, sur.CreateDate)) AND datetime(IFNULL(@DateEnd, sur.CreateDate)) ");

				break;
		}

		// This filter is appended after the switch so it extends whichever WHERE clause was
		// chosen. A null isEffective means no filter at all, while a survey with a null
		// IsEffective compares as 0.
		if (isEffective != null)
		{
			DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Integer, isEffective);
			parameterList.add(isEffectiveParam);

			queryBuilder.append("  and ifnull(sur.IsEffective, 0) = @IsEffective ");
		}

		query.setQueryTemplate(queryBuilder.toString());
		query.setParameterList(parameterList);

		Integer result = (Integer) _connector.executeScalar(query);

		// The count query returns a single row, so any matching survey counts as an existing
		// execution.
		return result > 0;
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		// Returns null when the reader has no row. The reader is closed on that path too.
		IDataReader reader = prepareDataReader(entityIdentity);

		Survey entity = null;

		if (reader.nextResult())
		{
			// This value comes from the identity's keys and is passed through to entity creation.
			Integer skipAfterCreation  = (Integer) entityIdentity.getKeys().get("SkipAfterCreation");

			int[] idx = createIndexTable(reader);

			entity = createEntityWithData(reader, idx, skipAfterCreation);
			
			// An id of 0 marks a record that has no stored id yet, so its state is set to New.
			if (entity.getId() == 0)
				entity.setState(EntityState.New);
		}

		reader.close();

		return entity;
	}
	/**
	 * The false flag selects the latest survey, while the penultimate variant passes true.
	 */
	public Integer getLastSurveyIdForDefaultValues(Survey survey) throws LibraryException
	{
		return getLastSurveyId(survey,false);
	}

	public int getNextSurveyId() throws Exception
	{
		String parseId = "dbo_Survey";
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);

		// Each call draws a fresh id from the pool keyed by the table name, so an id is consumed
		// even if it is never used.
		TablePool tablePool = tablePoolRepository.getNextUniqueId(parseId);

		int nextId = tablePool.getTableUniqueId();

		return nextId;
	}

	public Integer getPenultimateSurveyIdForDefaultValues(Survey survey) throws LibraryException
	{
		return getLastSurveyId(survey,true);
	}

	public List<Integer> getPromotionsWithRealizedSurveys(int defintionId,
														  Integer ownerPartyRoleId,
														  Integer customerPartyRoleId,
														  Date startDate,
														  Date endDate,
														  Integer effective) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyDefintionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, defintionId);
		parameterList.add(surveyDefintionIdParam);

		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, ownerPartyRoleId);
		parameterList.add(userIdParam);

		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, customerPartyRoleId);
		parameterList.add(clientPartyRoleIdParam);

		DbParameterSingleValue startDateParam = createParameter("@DateStart", DbType.DateTime, startDate);
		parameterList.add(startDateParam);

		DbParameterSingleValue endDateParam = createParameter("@DateEnd", DbType.DateTime, endDate);
		parameterList.add(endDateParam);

		DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Integer, effective);
		parameterList.add(isEffectiveParam);

		// Rows with a null LinkedEntityId are excluded by the IFNULL. A null @IsEffective disables
		// the effectiveness filter, and null dates leave the range open. There is no DISTINCT, so
		// several surveys linked to one element yield that id more than once.
		query.setQueryTemplate(
				"SELECT LinkedEntityElementId " +
				"FROM dbo_Survey " +
				"WHERE SurveyDefinitionId = @SurveyDefinitionId " +
				"AND CreatorPartyRoleId = @UserId " +
				"AND ClientPartyRoleId = @ClientPartyRoleId " +
				"AND IFNULL(LinkedEntityId, 0) = 222 " +
				"AND datetime(CreateDate) BETWEEN datetime(IFNULL(@DateStart, CreateDate)) AND datetime(IFNULL(@DateEnd, CreateDate)) " +
				"AND ( @IsEffective IS NULL OR (IFNULL(IsEffective, 0) = IFNULL(@IsEffective, 0) ) ) ");
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		List<Integer> result = new ArrayList<Integer>();

		final int linkedEntityElementIdOrdinal = reader.getOrdinal("LinkedEntityElementId");

		while (reader.nextResult())
		{
			final int linkedEntityElementId = reader.getInt32(linkedEntityElementIdOrdinal);

			result.add(linkedEntityElementId);
		}

		reader.close();

		return result;
	}

	public boolean isAnyAddress(Integer surveyId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyIdParam = createParameter("@SurveyId", DbType.Integer, surveyId);
		parameterList.add(surveyIdParam);

		query.setQueryTemplate("SELECT 1 FROM dbo_AddressCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1");
		query.setParameterList(parameterList);

		// Returns true when at least one row exists; LIMIT 1 stops the scan at the first match.
		return _connector.executeScalar(query) != null;
	}

	public boolean isAnySignature(Integer surveyId) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue surveyIdParam = createParameter("@SurveyId", DbType.Integer, surveyId);
		parameterList.add(surveyIdParam);

		query.setQueryTemplate("SELECT 1 FROM dbo_SignatureCollection WHERE EntityId = 162 and EntityElementId = @SurveyId LIMIT 1");
		query.setParameterList(parameterList);

		return _connector.executeScalar(query) != null;
	}
}
