/*
 * Reads and writes rows of dbo_ActionDefinitionSchedule, the dated schedule periods of an action
 * definition for one entity. Every query method builds a DbExecuteSingleQuery with named
 * parameters, runs it on the inherited connector and reads the reader before closing it. Rows
 * become ActionDefinitionSchedule entities through createIndexTable and createEntity, which must
 * agree on column order. New rows get their id from the table pool inside a transaction. Period
 * checks compare against the SQLite local clock, datetime('now','localtime') or
 * date('now','localtime'), so "current" means the device time at query time.
 */
package mobile.touch.repository.task;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.ValueFormatter;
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
import java.util.Map;

import mobile.touch.domain.entity.task.ActionDefinitionSchedule;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class ActionDefinitionScheduleRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String TableName = "dbo_ActionDefinitionSchedule";
    private static final String InsertQuery =
            "insert into " +
                    "\tdbo_ActionDefinitionSchedule " +
                    "\t(" +
                    "\t\tActionDefinitionScheduleId, " +
                    "\t\tEntityId, " +
                    "\t\tActionDefinitionId, " +
                    "\t\tDateStart, " +
                    "\t\tDateEnd, " +
                    "\t\tTimePeriodId " +
                    "\t) values ( " +
                    "\t\t@ActionDefinitionScheduleId, " +
                    "\t\t@EntityId, " +
                    "\t\t@ActionDefinitionId, " +
                    "\t\t@DateStart, " +
                    "\t\t@DateEnd, " +
                    "\t\t@TimePeriodId " +
                    "\t)";

    private static final String SelectQuery =
            "SELECT \n" +
            "ActionDefinitionScheduleId, \n" +
                    "EntityId, \n" +
                    "ActionDefinitionId, \n" +
                    "DateStart, \n" +
                    "DateEnd, \n" +
                    "CASE WHEN (DateStart <= datetime('now','localtime') " +
                    "AND IFNULL(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') ) \n" +
                    "THEN 1 ELSE 0 END AS IsCurrent \n" +
                    "FROM \n" +
                    "dbo_ActionDefinitionSchedule \n" +
                    "WHERE \n" +
                    "EntityId = @EntityId \n" +
                    "AND ActionDefinitionId = @ActionDefinitionScheduleId AND \n" +
                    "( \n" +
                    "(@DateStart is null AND @DateEnd is null " +
                    "AND ifnull(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') )\n" +
                    "OR \n" +
                    "(@DateStart >= ifnull(DateStart,@DateStart) and @DateEnd <= ifnull(DateEnd,@DateEnd)) \n" +
                    "OR \n" +
                    "( \n" +
                    "(@WithHistorical = 1) \n" +
                    "AND IFNULL(DateEnd, datetime('now','localtime')) >= \n" +
                    "\tIFNULL(" +
                        "\n\t\t(SELECT MAX(DateStart) \n" +
                        "FROM dbo_ActionDefinitionSchedule \n" +
                        "WHERE \n" +
                        "EntityId = @EntityId " +
                        "\nAND ActionDefinitionId = @ActionDefinitionScheduleId \n" +
                        "AND DateStart <= datetime('now','localtime')) \n" +
                        ", datetime('now','localtime')) \n" +
                        ") \n" +
                        ") \n" +
                    "ORDER BY CASE \n" +
                        "WHEN (@WithHistorical = 1) " +
                        "AND ifnull(DateEnd, datetime('now','localtime')) < datetime('now','localtime') THEN  2 \n" +
                        "WHEN (@WithHistorical = 1) AND ifnull(DateStart, datetime('now','localtime')) <= datetime('now','localtime')\n " +
                        "THEN  0 \n" +
                        "ELSE  1 \n" +
                        "END ASC, DateStart ASC LIMIT 1";


    private static final String SelectStartAndEndDatesQuery = "select " +
            "\tActionDefinitionId, " +
            "\tMIN(DateStart) as DateStart, " +
            "\tMIN(DateEnd) as DateEnd " +
            "FROM dbo_ActionDefinitionSchedule " +
            "WHERE " +
            "\tEntityId = @EntityId" +
            "\tAND (IFNULL(DateEnd, @EndDate) >= @EndDate) " +
            "\tAND ActionDefinitionId = @ActionDefinitionId " +
            "GROUP BY ActionDefinitionId ";

    /**
     * Returns only rows that have not ended, earliest start first. IsCurrent is 1 when the row
     * started at or before now and its end, or now if null, is not yet past.
     */
    private static final String GetScheduleListQuery = "SELECT\n" +
            "ActionDefinitionScheduleId,\n" +
            "EntityId,\n" +
            "ActionDefinitionId,\n" +
            "DateStart,\n" +
            "DateEnd, \n" +
            "CASE WHEN (DateStart <= datetime('now','localtime') AND IFNULL(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') ) \n" +
            "THEN 1 ELSE 0 END AS IsCurrent \n" +
            "FROM dbo_ActionDefinitionSchedule \n" +
            "WHERE EntityId = @EntityId AND ActionDefinitionId = @ActionDefinitionId AND IFNULL(DateEnd, datetime('now','localtime')) >= datetime('now','localtime') \n" +
            "ORDER BY DateStart ASC\n";

    /**
     * There is no ORDER BY here or in the next query, and getDate reads only the first row, so
     * with several rows the one returned depends on the database.
     */
    private static final String SelectDateEndQuery =
            "select DateEnd from dbo_ActionDefinitionSchedule " +
            "where EntityId = @EntityId and ActionDefinitionId = @ActionDefinitionId ";

    private static final String SelectDateStartQuery =
            "select DateStart from dbo_ActionDefinitionSchedule " +
            "where EntityId = @EntityId and ActionDefinitionId = @ActionDefinitionId ";

    /**
     * Counts rows of the pair that start today or later (a null start counts as today), but only
     * when no row of the pair covers today. A row starting today with no end covers today itself,
     * so on its own it gives a count of 0.
     */
    private static final String CountUpcomingQuery = "select count(ads.ActionDefinitionScheduleId) " +
            "from dbo_ActionDefinitionSchedule ads " +
            "where ads.EntityId = @EntityId and ads.ActionDefinitionId = @ActionDefinitionId " +
            "and ifnull(date(ads.DateStart), date('now','localtime')) >= date('now','localtime') " +
            "and not exists (select null from dbo_ActionDefinitionSchedule ads1 " +
            "where ads1.EntityId = ads.EntityId and ads1.ActionDefinitionId = ads.ActionDefinitionId " +
            "and date('now','localtime') between date(ads1.DateStart) " +
            "and ifnull(date(ads1.DateEnd), date('now','localtime')) " +
            ")";


    public ActionDefinitionScheduleRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Returns an empty string when no row matches or DateEnd is null, so callers never receive
     * null.
     */
    public String getScheludeDateEnd(int entityId, int actionDefinitionId) throws Exception
    {
        Date dateEnd = this.findScheduleDateEnd(entityId, actionDefinitionId);
        String value = ValueFormatter.formatDateValue(dateEnd, "DS");

        return value == null ? "" : value;
    }

    /**
     * Same as the end-date lookup, but for DateStart, formatted with the same "DS" pattern.
     */
    public String getScheludeDateStart(int entityId, int actionDefinitionId) throws Exception
    {
        Date dateStart = this.findScheduleDateStart(entityId, actionDefinitionId);
        String value = ValueFormatter.formatDateValue(dateStart, "DS");

        return value == null ? "" : value;
    }


    /**
     * Ordinals are resolved once before the loop and reused for every row. An empty result gives
     * an empty list, never null.
     */
    public List<ActionDefinitionSchedule> getSheduleList(int entityId, int actionDefinitionId) throws Exception
    {
        DbExecuteSingleQuery command = new DbExecuteSingleQuery(GetScheduleListQuery);

        command.addSingleParameter("@EntityId", DbType.Integer, entityId);
        command.addSingleParameter("@ActionDefinitionId", DbType.Integer, actionDefinitionId);

        IDataReader reader = this._connector.executeReader(command);

        int[] fieldOrdinals = this.createIndexTable(reader);
        List<ActionDefinitionSchedule> result = new ArrayList<>();

        while (reader.nextResult())
        {
            ActionDefinitionSchedule schedule = this.createEntity(reader, fieldOrdinals);
            schedule.setState(EntityState.Unchanged);

            result.add(schedule);
        }
        reader.close();

        return result;
    }

    /**
     * Returns null when no row survives the filter. Columns are read by position: 0 is
     * ActionDefinitionId, 1 the minimum start and 2 the minimum end.
     */
    public Pair<Date, Date> getStartAndEndDates(Integer entityId, Integer actionDefinitionId, Date endDate) throws Exception
    {
        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue entityIdParameter = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
        DbParameterSingleValue actionDefinitionIdParameter = new DbParameterSingleValue("@ActionDefinitionId", DbType.Integer, actionDefinitionId);
        DbParameterSingleValue endDateParameter = new DbParameterSingleValue("@EndDate", DbType.DateTime, endDate);

        parameterList.add(entityIdParameter);
        parameterList.add(actionDefinitionIdParameter);
        parameterList.add(endDateParameter);

        command.setQueryTemplate(SelectStartAndEndDatesQuery);
        command.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(command);

        Date start, end;
        Pair<Date, Date> result = null;

        try
        {
            if (reader.nextResult())
            {
                start = reader.getDateTime(1);
                end = reader.getDateTime(2);

                result = new Pair<Date, Date>(start, end);
            }
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    /**
     * The id is taken from the table pool after the transaction begins, and then the row is
     * inserted. Any exception rolls the transaction back and is rethrown unchanged, so the caller
     * still sees the failure.
     */
    public void insertActionDefinitionSchedule(Integer entityId, Integer actionDefinitionId, Date dateStart, Date dateEnd,
                                               Integer timePeriodId) throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
            TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);

            Integer actionDefinitionScheduleId = tablePool.getTableUniqueId();

            DbExecuteSingleQuery command = new DbExecuteSingleQuery(InsertQuery);

            command.addSingleParameter("@ActionDefinitionScheduleId", DbType.Integer, actionDefinitionScheduleId);
            command.addSingleParameter("@EntityId", DbType.Integer, entityId);
            command.addSingleParameter("@ActionDefinitionId", DbType.Integer, actionDefinitionId);
            command.addSingleParameter("@DateStart", DbType.DateTime, dateStart);
            command.addSingleParameter("@DateEnd", DbType.DateTime, dateEnd);
            command.addSingleParameter("@TimePeriodId", DbType.Integer, timePeriodId);

            this._connector.executeNonQuery(command);

            this._connector.commitTransaction();
        }
        catch (Exception e)
        {
            this._connector.rollbackTransaction();

            throw e;
        }
    }

    private Date findScheduleDateStart(int entityId, int actionDefinitionId) throws Exception {
        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = this.createParameterList(entityId, actionDefinitionId);

        command.setQueryTemplate(SelectDateStartQuery);
        command.setParameterList(parameterList);

        return this.getDate(command, "DateStart");
    }

    private Date findScheduleDateEnd(int entityId, int actionDefinitionId) throws Exception
    {
        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = this.createParameterList(entityId, actionDefinitionId);

        command.setQueryTemplate(SelectDateEndQuery);
        command.setParameterList(parameterList);

        return this.getDate(command, "DateEnd");
    }

    /**
     * The ordinal is looked up before the first row is read. Only the first row is used, and it is
     * read as a nullable date. If no row exists, null is returned.
     */
    private Date getDate(DbExecuteSingleQuery executeQuery, String kindOfDate) throws Exception {
        IDataReader reader = this._connector.executeReader(executeQuery);
        int dateIndex = reader.getOrdinal(kindOfDate);

        Date result = null;

        if (reader.nextResult())
        {
            result = reader.getNDateTime(dateIndex);
        }
        reader.close();

        return result;
    }

    /**
     * Binds the entity and action definition ids, in the form that the date, count and start/end
     * queries expect.
     */
    private List<DbParameter> createParameterList(int entityId, int actionDefinitionId) {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
        DbParameterSingleValue actionDefinitionIdParam = this.createParameter("@ActionDefinitionId", DbType.Integer, actionDefinitionId);

        parameterList.add(entityIdParam);
        parameterList.add(actionDefinitionIdParam);

        return  parameterList;
    }

    /**
     * Reads the query keys from the identity's key map. The casts require EntityId and
     * ActionDefinitionScheduleId to be Integer and the dates to be Date. Null dates are allowed
     * and select the first branch of SelectQuery when both are null.
     */
    private List<DbParameter> createParams(EntityIdentity item)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Map<String, Object> keys = item.getKeys();
        Integer entityId = (Integer)keys.get("EntityId");
        Integer actionDefinitionScheduleId = (Integer)keys.get("ActionDefinitionScheduleId");
        Integer withHistorical = (Integer)keys.get("WithHistorical");
        DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
        DbParameterSingleValue actionDefinitionScheduleParam = this.createParameter("@ActionDefinitionScheduleId", DbType.Integer, actionDefinitionScheduleId);
        // WithHistorical becomes 1 only when it is exactly 1. A null or any other value binds 0,
        // which switches off the history branch and the history ranking.
        DbParameterSingleValue historicalParam = this.createParameter("@WithHistorical", DbType.Integer, withHistorical != null && withHistorical == 1 ? 1 : 0);
        Date dateStart = (Date)keys.get("DateStart");
        Date dateEnd = (Date) keys.get("DateEnd");
        DbParameterSingleValue dateStartParam = this.createParameter("@DateStart", DbType.DateTime, dateStart);
        DbParameterSingleValue dateEndParam = this.createParameter("@DateEnd", DbType.DateTime, dateEnd);

        parameterList.add(entityIdParam);
        parameterList.add(actionDefinitionScheduleParam);
        parameterList.add(dateStartParam);
        parameterList.add(dateEndParam);
        parameterList.add(historicalParam);

        return parameterList;
    }

    /**
     * The scalar count may come back as Long or Integer, so both are turned into an int. A null
     * result counts as zero and gives false.
     */
    public boolean isUpcoming(int entityId, int actionDefinitionId) throws LibraryException {
        DbExecuteSingleQuery command = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = this.createParameterList(entityId, actionDefinitionId);

        command.setQueryTemplate(CountUpcomingQuery);
        command.setParameterList(parameterList);

        Object result = _connector.executeScalar(command);

        Integer count = null;

        if (result != null) {
            if (result instanceof Long)
            {
                count = ((Long)result).intValue();
            }
            else
            {
                count = (Integer)result;
            }
        }

        return count != null && count > 0;

    }

    /**
     * The order here fixes the indexes 0 to 5 that createEntity reads. Adding or reordering a
     * column means changing both methods together.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] fieldOrdinals = new int[]
        {
            reader.getOrdinal("ActionDefinitionScheduleId"),
                    reader.getOrdinal("EntityId"),
                    reader.getOrdinal("ActionDefinitionId"),
                    reader.getOrdinal("DateStart"),
                    reader.getOrdinal("DateEnd"),
                    reader.getOrdinal("IsCurrent")
        };

        return fieldOrdinals;
    }

    /**
     * Returns null when nothing matches. Otherwise it builds an entity from the single row that
     * SelectQuery's LIMIT 1 allows, with its ordinals resolved from that result.
     */
    @Override
    public EntityElement find(EntityIdentity item) throws Exception
    {
        ActionDefinitionSchedule scheduleEntity = null;

        DbExecuteSingleQuery executeQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = this.createParams(item);

        executeQuery.setQueryTemplate(SelectQuery);
        executeQuery.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(executeQuery);
        if (reader.nextResult())
        {
            int[] fieldOrdinals = this.createIndexTable(reader);
            scheduleEntity = this.createEntity(reader, fieldOrdinals);
            scheduleEntity.setState(EntityState.Unchanged);
        }
        reader.close();

        return scheduleEntity;
    }
    /**
     * Writes nothing to the database and hands the same item back.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        return item;
    }

    /**
     * DateStart is read as non-nullable and DateEnd as nullable, matching open-ended periods. The
     * entity is marked Unchanged because it mirrors a stored row.
     */
    private ActionDefinitionSchedule createEntity(IDataReader reader, int[] fieldOrdinals) throws Exception
    {
        int actionDefinitionScheduleId = reader.getInt32(fieldOrdinals[0]);
        int entityId = reader.getInt32(fieldOrdinals[1]);
        int actionDefinitionId = reader.getInt32(fieldOrdinals[2]);
        Date dateStart = reader.getDateTime(fieldOrdinals[3]);
        Date dateEnd = reader.getNDateTime(fieldOrdinals[4]);
        Integer isCurrent = reader.getInt32(fieldOrdinals[5]);

        ActionDefinitionSchedule scheduleEntity = new ActionDefinitionSchedule(actionDefinitionScheduleId,
                entityId,
                actionDefinitionId,
                dateStart,
                dateEnd,
                isCurrent);

        scheduleEntity.setState(EntityState.Unchanged);

        return scheduleEntity;
    }

}
