/*
 * Reads how activity types are made available to consumer promotion types, from
 * dbo_ConsumerPromotionTypeAvailableActivityType, and never writes: modify returns its argument
 * unchanged. find and findConsumerPromotionTypeAvailableActivityType each run a select and hand
 * the reader to loadConsumerPromotionTypeAvailableActivityType, which builds one entity from the
 * first row or returns null. findActivitiesData joins to dbo_ConsumerPromotionActivityType and
 * returns one Integer array per row, with a slot layout described by the public Index constants.
 * getConsumerPromotionTypeActivityAvailableTypeId fetches only the key for a triple of promotion
 * type, activity category and activity type.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeAvailableActivityType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ConsumerPromotionTypeAvailableActivityTypeRepository
		extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Positions inside each array from findActivitiesData, matching the assignments there. For
	 * example, row[PeriodTypeIdIndex] is row[6], the joined activity type's PeriodTypeId, which
	 * may be null.
	 */
	public static final int ConsumerPromotionActivityCategoryIdIndex = 2;
	public static final int ConsumerPromotionActivityTypeIdIndex = 0;
	public static final int ConsumerPromotionTypeAvailableActivityTypeIdIndex = 1;
	public static final int IsDefaultIndex = 3;
	public static final int IsSingleDayIndex = 4;
	public static final int PeriodTypeIdIndex = 6;
	public static final int RequiresQuantityIndex = 5;

	/**
	 * Returns every available activity type of one promotion type, joined to its activity type for
	 * IsSingleDay, RequiresQuantity and PeriodTypeId. Columns are aliased so findActivitiesData
	 * can look them up by name.
	 */
	private static final String SelectDefaultQuery =
				"select " +
						"\tcptaat.ConsumerPromotionTypeAvailableActivityTypeId as ConsumerPromotionTypeAvailableActivityTypeId, " +
						"\tcptaat.ConsumerPromotionActivityTypeId as ConsumerPromotionActivityTypeId, " +
						"\tcptaat.ConsumerPromotionActivityCategoryId as ConsumerPromotionActivityCategoryId, " +
					   "   cptaat.IsDefault as IsDefault, " +
					   "   cpat.IsSingleDay as IsSingleDay, " +
					   "   cpat.RequiresQuantity as RequiresQuantity, " +
					   "   cpat.PeriodTypeId as PeriodTypeId " +
						"from " +
						"\tdbo_ConsumerPromotionTypeAvailableActivityType cptaat " +
						"   join dbo_ConsumerPromotionActivityType cpat on cpat.ConsumerPromotionActivityTypeId = cptaat.ConsumerPromotionActivityTypeId " +
						"where " +
						"\tcptaat.ConsumerPromotionTypeId = @ConsumerPromotionTypeId";

	/**
	 * Selects only the key for one combination of promotion type, category and activity type, each
	 * bound as a named parameter.
	 */
	private static final String SelectIdQuery =
			"select ConsumerPromotionTypeAvailableActivityTypeId " +
					"from dbo_ConsumerPromotionTypeAvailableActivityType " +
					"where ConsumerPromotionTypeId = @ConsumerPromotionTypeId " +
					"and ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId " +
					"and ConsumerPromotionActivityTypeId = @ConsumerPromotionActivityTypeId";

	/**
	 * Unfiltered column list. find uses it through bindParameters, and SelectQueryWhere appends a
	 * where clause to it. loadConsumerPromotionTypeAvailableActivityType looks the columns up by
	 * name, so renaming one here breaks the loader.
	 */
	private static final String SelectQuery = "select " +
													"\tConsumerPromotionTypeAvailableActivityTypeId, " +
													"\tConsumerPromotionTypeId, " +
													"\tConsumerPromotionActivityTypeId, " +
													"\tIsToVerification, " +
													"\tFixedDate, " +
													"\tDefaultStartDateShift, " +
												   "\tDefaultDuration, " +
													"\tAdditonAllowedRuleSetId, " +
													"\tIncludeInBudget, " +
													"\tIsDefaultInDefinition, " +
													"\tDefaultRemovalAllowedRuleSetId, " +
													"\tConsumerPromotionActivityCategoryId " +
												"from " +
													"\tdbo_ConsumerPromotionTypeAvailableActivityType";

	/**
	 * Filters on the same three keys as SelectIdQuery but returns the full row.
	 */
	private static final String SelectQueryWhere = SelectQuery + " where " +
														"\tConsumerPromotionTypeId = @ConsumerPromotionTypeId " +
														"\tand ConsumerPromotionActivityTypeId = @ConsumerPromotionActivityTypeId " +
														"\tand ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId";

	
	public ConsumerPromotionTypeAvailableActivityTypeRepository(RepositoryIdentity identity)
			throws Exception
	{
		super(identity);
	}
	
	/**
	 * The bound query goes straight to the shared loader, which reads at most one row and closes
	 * the reader.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = this.bindParameters(ConsumerPromotionTypeAvailableActivityTypeRepository.SelectQuery,
				entityIdentity, parameterList);

		query.setQueryTemplate(queryString);

		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

		return loadConsumerPromotionTypeAvailableActivityType(reader);
	}

	/**
	 * Returns an empty list when the promotion type has no available activity types. Otherwise the
	 * list keeps the order in which the reader yields rows.
	 */
	public List<Integer[]> findActivitiesData(int consumerPromotionTypeId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = createParams(consumerPromotionTypeId);

        List<Integer[]> activitesDataList = new ArrayList<Integer[]>();

		query.setQueryTemplate(ConsumerPromotionTypeAvailableActivityTypeRepository.SelectDefaultQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);

        // Ordinals are resolved once before the loop so each row is read by position.
        int consumerPromotionTypeAvailableActivityTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionTypeAvailableActivityTypeId");
        int consumerPromotionActivityTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityTypeId");
        int consumerPromotionActivityCategoryIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityCategoryId");
        int isDefaultOrdinal = reader.getOrdinal("IsDefault");
        int isSingleDayOrdinal = reader.getOrdinal("IsSingleDay");
        int requiresQuantityOrdinal = reader.getOrdinal("RequiresQuantity");
        int periodTypeIdOrdinal = reader.getOrdinal("PeriodTypeId");

        while (reader.nextResult() == true)
		{
            Integer consumerPromotionTypeAvailableActivityTypeId = reader.getInt32(consumerPromotionTypeAvailableActivityTypeIdOrdinal);
            Integer consumerPromotionActivityTypeId = reader.getInt32(consumerPromotionActivityTypeIdOrdinal);
			// Category and period type use the nullable getter, so these slots can hold null. The
			// other values come from getInt32, and the flags arrive as Integer values rather than
			// booleans.
			Integer consumerPromotionActivityCategoryId = reader.getNInt32(consumerPromotionActivityCategoryIdOrdinal);
			Integer isDefault = reader.getInt32(isDefaultOrdinal);
            Integer isSingleDay = reader.getInt32(isSingleDayOrdinal);
            Integer requiresQuantity = reader.getInt32(requiresQuantityOrdinal);
            Integer periodTypeId = reader.getNInt32(periodTypeIdOrdinal);

            // Sized by the reader's column count, which is seven for SelectDefaultQuery, matching
            // slots 0 to 6 filled below.
            Integer[] activityData = new Integer[reader.fieldCount()];

            // The slot order differs from the select order: the activity type id goes first and
            // the available activity type id second, as the Index constants state.
            activityData[0] = consumerPromotionActivityTypeId;
            activityData[1] = consumerPromotionTypeAvailableActivityTypeId;
			activityData[2] = consumerPromotionActivityCategoryId;
			activityData[3] = isDefault;
            activityData[4] = isSingleDay;
            activityData[5] = requiresQuantity;
            activityData[6] = periodTypeId;

            activitesDataList.add(activityData);
		}

        reader.close();

        return activitesDataList;
	}
	
	/**
	 * Arguments arrive in the order category, activity type, promotion type, unlike
	 * getConsumerPromotionTypeActivityAvailableTypeId, and each is bound to its own named
	 * parameter. Returns null when no row matches.
	 */
	public ConsumerPromotionTypeAvailableActivityType findConsumerPromotionTypeAvailableActivityType(Integer consumerPromotionActivityCategoryId,
	                                                                                      Integer consumerPromotionActivityTypeId, Integer consumerPromotionTypeId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue consumerPromotionActivityCategoryIdParam = super.createParameter("@ConsumerPromotionActivityCategoryId", DbType.Integer, consumerPromotionActivityCategoryId);
		parameterList.add(consumerPromotionActivityCategoryIdParam);
		
		DbParameterSingleValue consumerPromotionActivityIdParam = super.createParameter("@ConsumerPromotionActivityTypeId", DbType.Integer, consumerPromotionActivityTypeId);
		parameterList.add(consumerPromotionActivityIdParam);
		
		DbParameterSingleValue consumerPromotionTypeIdParam = super.createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
		parameterList.add(consumerPromotionTypeIdParam);

		query.setQueryTemplate(ConsumerPromotionTypeAvailableActivityTypeRepository.SelectQueryWhere);
		query.setParameterList(parameterList);
		
		IDataReader reader = this._connector.executeReader(query);

		return loadConsumerPromotionTypeAvailableActivityType(reader);
	}

	/**
	 * Parameters arrive in the order promotion type, category, activity type. The connector's
	 * scalar result is cast straight to Integer.
	 */
	public Integer getConsumerPromotionTypeActivityAvailableTypeId(Integer consumerPromotionTypeId,
	                                                                             Integer consumerPromotionActivityCategoryId,
	                                                                             Integer consumerPromotionActivityTypeId)
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		query.setQueryTemplate(ConsumerPromotionTypeAvailableActivityTypeRepository.SelectIdQuery);

		query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
		query.addSingleParameter("@ConsumerPromotionActivityCategoryId", DbType.Integer, consumerPromotionActivityCategoryId);
		query.addSingleParameter("@ConsumerPromotionActivityTypeId", DbType.Integer, consumerPromotionActivityTypeId);

		return (Integer)this._connector.executeScalar(query);

	}
	
	/**
	 * Nothing is persisted here; every state, including New and Deleted, comes back as the same
	 * object.
	 */
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		return item;
	}	
	
	/**
	 * Wraps the promotion type id as the only parameter SelectDefaultQuery needs.
	 */
	private List<DbParameter> createParams(int id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = super.createParameter("@ConsumerPromotionTypeId", DbType.Integer, Integer.valueOf(id));
		parameterList.add(identifier);
		
		return parameterList;
	}	
	
	/**
	 * Reads only the first row, and any further rows are ignored. Ordinals are looked up only when
	 * a row exists, and the reader is closed in both cases, so callers must not reuse it.
	 */
	private ConsumerPromotionTypeAvailableActivityType loadConsumerPromotionTypeAvailableActivityType(IDataReader reader)
	{
		ConsumerPromotionTypeAvailableActivityType result = null;
	
		if (reader.nextResult() == true)
		{
			int consumerPromotionTypeAvailableActivityTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionTypeAvailableActivityTypeId");
			int consumerPromotionTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionTypeId");
			int consumerPromotionActivityTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityTypeId");
			int fixedDateOrdinal = reader.getOrdinal("FixedDate");
			int defaultStartDateShiftOrdinal = reader.getOrdinal("DefaultStartDateShift");
			int defaultDurationOrdinal = reader.getOrdinal("DefaultDuration");
			int includeInBudgetOrdinal = reader.getOrdinal("IncludeInBudget");
			int isDefaultInDefinitionOrdinal = reader.getOrdinal("IsDefaultInDefinition");
			int defaultRemovalAllowedRuleSetIdOrdinal = reader.getOrdinal("DefaultRemovalAllowedRuleSetId");
			int consumerPromotionActivityCategoryIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityCategoryId");

			Integer consumerPromotionTypeAvailableActivityTypeId = reader.getInt32(consumerPromotionTypeAvailableActivityTypeIdOrdinal);
			Integer consumerPromotionTypeId = reader.getInt32(consumerPromotionTypeIdOrdinal);
			Integer consumerPromotionActivityTypeId = reader.getInt32(consumerPromotionActivityTypeIdOrdinal);
			// Flags are read as booleans here, unlike the Integer flags in findActivitiesData.
			// Start shift, duration and category use the nullable getter and may be null.
			boolean fixedDate = reader.getBoolean(fixedDateOrdinal);
			Integer defaultStartDateShift = reader.getNInt32(defaultStartDateShiftOrdinal);
			Integer defaultDuration = reader.getNInt32(defaultDurationOrdinal);
			boolean includeInBudget = reader.getBoolean(includeInBudgetOrdinal);
			boolean isDefaultInDefinition = reader.getBoolean(isDefaultInDefinitionOrdinal);
			Integer defaultRemovalAllowedRuleSetId = reader.getInt32(defaultRemovalAllowedRuleSetIdOrdinal);
			Integer consumerPromotionActivityCategoryId = reader.getNInt32(consumerPromotionActivityCategoryIdOrdinal);
			
			result = new ConsumerPromotionTypeAvailableActivityType(consumerPromotionTypeAvailableActivityTypeId,
			                                                        consumerPromotionTypeId, consumerPromotionActivityTypeId, 
			                                                        fixedDate, defaultStartDateShift, defaultDuration,
			                                                        includeInBudget, isDefaultInDefinition,
			                                                        defaultRemovalAllowedRuleSetId, 
			                                                        consumerPromotionActivityCategoryId);
		}
		
		reader.close();
		
		return result;
	}
}
