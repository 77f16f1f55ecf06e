/*
 * Loads consumer promotion activity definitions from the database, joining each definition row
 * with the names of its activity category and activity type. find builds a parameterized query
 * from the shared SELECT_QUERY through bindParameters and maps at most one row. The three list
 * methods each append a where clause on the promotion definition id and pass it to findActivities.
 * Both paths resolve column ordinals once with createIndexTable and hand each row to fillEntity,
 * which depends on that table's fixed position order.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;

public class ConsumerPromotionActivityDefinitionRepository extends AttributeSupportBaseRepository
{
	/**
	 * Both joins are inner joins, so a definition whose category or type id has no matching row is
	 * never returned. Each alias here must match a name looked up in createIndexTable. The query
	 * has no where clause, so callers append one.
	 */
	private final static String SELECT_QUERY = 
	"select " + 
	"	cpad.ConsumerPromotionActivityDefinitionId as ConsumerPromotionActivityDefinitionId, " + 
	"	cpad.ConsumerPromotionDefinitionId as ConsumerPromotionDefinitionId, " + 
	"	cpad.ConsumerPromotionActivityTypeId as ConsumerPromotionActivityTypeId, " + 
	"	cpad.PlannedQuantity as PlannedQuantity, " + 
	"	cpad.Description as Description, " +
	"	cpad.FixedDate as FixedDate, " +
	"	cpad.DefaultStartDateShift as DefaultStartDateShift, " +
	"	cpad.DefaultDuration as DefaultDuration, " +
	"	cpad.PlannedCost as PlannedCost, " +
	"	cpad.RemovalAllowedRuleSetId as RemovalAllowedRuleSetId, " + 
	"	cpat.Name as ActivityTypeName," +
	"	cpad.DateStart as DateStart, " +
	"	cpad.DateEnd as DateEnd, " +
	"	cpad.ConsumerPromotionActivityCategoryId as ConsumerPromotionActivityCategoryId, " + 
	"   cpac.Name as ConsumerPromotionActivityCategoryName, " +
	"	cpad.Name as Name " + 
	"from " + 
	"	dbo_ConsumerPromotionActivityDefinition cpad " + 
	"   join dbo_ConsumerPromotionActivityCategory cpac on cpac.ConsumerPromotionActivityCategoryId = cpad.ConsumerPromotionActivityCategoryId " +
	"	join dbo_ConsumerPromotionActivityType cpat ON cpad.ConsumerPromotionActivityTypeId = cpat.ConsumerPromotionActivityTypeId ";

	public ConsumerPromotionActivityDefinitionRepository(RepositoryIdentity identity)
			throws Exception
	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity identity) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// parameterList is filled by bindParameters and then attached to the query, so any
		// parameters it adds travel with the returned template.
		String template = bindParameters(SELECT_QUERY, identity, parameterList);
		query.setQueryTemplate(template);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		ConsumerPromotionActivityDefinition entity = null;
		
		try
		{
			// Only the first row is mapped, and entity stays null when the query returns no rows.
			if (reader.nextResult())
			{
				int[] indexTable = createIndexTable(reader);
				entity = fillEntity(reader, indexTable);
			}
		}
		finally
		{
			// Closing in finally releases the reader even when createIndexTable or fillEntity
			// throws.
			reader.close();
		}
		
		return entity;
	}
	
	public List<ConsumerPromotionActivityDefinition> findList(int consumerPromotionDefinitionId) throws Exception
	{
		StringBuilder sQuery = new StringBuilder(SELECT_QUERY);
		// The leading newline keeps the appended clause separate from the trailing join text of
		// SELECT_QUERY.
		sQuery.append("\n where ");
		sQuery.append("\n  cpad.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId");
		// Results come back grouped by activity type id.
		sQuery.append("\n order by cpad.ConsumerPromotionActivityTypeId");
		
		return findActivities(consumerPromotionDefinitionId, sQuery.toString());
	}
	
	public List<ConsumerPromotionActivityDefinition> findPeriodicActivityList(int consumerPromotionDefinitionId) throws Exception
	{
		StringBuilder sQuery = new StringBuilder(SELECT_QUERY);
		sQuery.append("\n where ");
		sQuery.append("\n  cpad.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId");
		// Keeps only activities whose type has a PeriodTypeId. There is no order by, so the query
		// leaves row order unspecified.
		sQuery.append("\n  and cpat.PeriodTypeId IS NOT NULL");
		
		return findActivities(consumerPromotionDefinitionId, sQuery.toString());
	}
	
	public List<ConsumerPromotionActivityDefinition> findSingleDayList(int consumerPromotionDefinitionId) throws Exception
	{
		StringBuilder sQuery = new StringBuilder(SELECT_QUERY);
		sQuery.append("\n where ");
		// Unlike the other filters, this column is not prefixed with the cpad alias. The result
		// also has no order by.
		sQuery.append("\n  ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId");
		sQuery.append("\n\t and IsSingleDay = 1");
	
		return findActivities(consumerPromotionDefinitionId, sQuery.toString());
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// modify makes no database write and hands back the same item it received.
		return item;
	}
	
	/**
	 * Ordinals are stored in a fixed order that fillEntity reads by position. For example, slot 8
	 * holds the PlannedCost ordinal. A new column must take the same slot in both methods.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] indexTable = 
			{ 
				reader.getOrdinal("ConsumerPromotionActivityDefinitionId")
				, reader.getOrdinal("ConsumerPromotionDefinitionId")
				, reader.getOrdinal("ConsumerPromotionActivityTypeId")
				, reader.getOrdinal("PlannedQuantity")
				, reader.getOrdinal("Description")
				, reader.getOrdinal("FixedDate")
				, reader.getOrdinal("DefaultStartDateShift")
				, reader.getOrdinal("DefaultDuration")
				, reader.getOrdinal("PlannedCost")
				, reader.getOrdinal("RemovalAllowedRuleSetId")
				, reader.getOrdinal("ActivityTypeName")
				, reader.getOrdinal("DateStart")
				, reader.getOrdinal("DateEnd")
				, reader.getOrdinal("ConsumerPromotionActivityCategoryId")
				, reader.getOrdinal("ConsumerPromotionActivityCategoryName")
				, reader.getOrdinal("Name")
			};
		
		return indexTable;
	}
		
	/**
	 * Columns that can be null are read through the getN variants into boxed or object types.
	 * Required columns are read as primitives.
	 */
	private ConsumerPromotionActivityDefinition fillEntity(IDataReader reader, int[] indexTable) throws Exception
	{
		final int consumerPromotionActivityDefinitionId = reader.getInt32(indexTable[0]);
		final int consumerPromotionDefinitionId = reader.getInt32(indexTable[1]);
		final int consumerPromotionActivityTypeId = reader.getInt32(indexTable[2]);
		final Integer plannedQuantity = reader.getNInt32(indexTable[3]);
		final String description = reader.getNString(indexTable[4]);
		final boolean fixedDate = reader.getBoolean(indexTable[5]);
		final Integer defaultStartDateShift = reader.getNInt32(indexTable[6]);
		final Integer defaultDuration = reader.getNInt32(indexTable[7]);
		final BigDecimal plannedCost = reader.getNReal(indexTable[8]);
		final int removalAllowedRuleSetId = reader.getInt32(indexTable[9]);
		final String activityTypeName = reader.getString(indexTable[10]);
		final Date dateStart = reader.getNDateTime(indexTable[11]);
		final Date dateEnd = reader.getNDateTime(indexTable[12]);
		// getInt32 is enough here because the inner join on category id drops any row whose
		// category id is null.
		final Integer consumerPromotionActivityCategoryId = reader.getInt32(indexTable[13]);
		final String consumerPromotionActivityCategoryName = reader.getNString(indexTable[14]);
		final String name = reader.getNString(indexTable[15]);
		
		ConsumerPromotionActivityDefinition activity =
			new ConsumerPromotionActivityDefinition(
				consumerPromotionActivityDefinitionId, consumerPromotionDefinitionId
				,consumerPromotionActivityTypeId, plannedQuantity, description, fixedDate, defaultStartDateShift
				, defaultDuration, plannedCost, removalAllowedRuleSetId, activityTypeName
				, dateStart, dateEnd
				, consumerPromotionActivityCategoryId, consumerPromotionActivityCategoryName
				, name);
		
		return activity;
	}
	
	private List<ConsumerPromotionActivityDefinition> findActivities(int consumerPromotionDefinitionId, String queryTemplate) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryTemplate);
		// The parameter name matches the @ConsumerPromotionDefinitionId placeholder that every
		// list query appends.
		query.addSingleParameter("@ConsumerPromotionDefinitionId", DbType.Integer, consumerPromotionDefinitionId);
		
		IDataReader reader = _connector.executeReader(query);
		
		List<ConsumerPromotionActivityDefinition> entityList = new ArrayList<ConsumerPromotionActivityDefinition>();
		try
		{
			// Ordinals are resolved once, before the first row is read, and reused for every row
			// in the loop.
			int[] indexTable = createIndexTable(reader);
			
			// If no rows match, the caller gets an empty list rather than null.
			while (reader.nextResult())
			{
				ConsumerPromotionActivityDefinition activity = fillEntity(reader, indexTable);
				entityList.add(activity);
			}
		}
		finally
		{
			reader.close();
		}
		
		return entityList;
	}
}
