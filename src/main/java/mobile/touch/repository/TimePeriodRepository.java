/*
 * Reads time periods from the dbo_TimePeriod table. It can find which period of a given type
 * contains today or a given date, and return a period's name, year and start and end dates. It
 * also counts the days since the start of the active period of a type. Each lookup builds a fresh
 * DbExecuteSingleQuery from one of the static SQL templates, binds named parameters made with the
 * inherited createParameter helper, and runs the query on the inherited _connector, either as a
 * scalar or through a reader that is closed before a normal return. find and modify are not
 * supported and return null, and no state is kept between calls beyond what the base class holds.
 */
package mobile.touch.repository;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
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

import neon.core.repository.GenericBaseDbEntityRepository;

public class TimePeriodRepository extends GenericBaseDbEntityRepository<EntityElement>
{

    private static final String SelectPeriodIdQuery =
            "select " +
                    "	TimePeriodId " +
                    "from " +
                    "	dbo_TimePeriod " +
                    "where " +
                    "	TimePeriodTypeId = @PeriodTypeId" +
                    "	and date(@Date) between date(StartDate) and date(EndDate)";

    private static final String SelectCurrentPeriodIdQuery =
            "select " +
                    "	TimePeriodId " +
                    "from " +
                    "	dbo_TimePeriod " +
                    "where " +
                    "	TimePeriodTypeId = @PeriodTypeId" +
                    "	and date('now') between date(StartDate) and date(EndDate)";

    private static final String SelectPeriodNameQuery =
            "select " +
                    "	Name " +
                    "from " +
                    "	dbo_TimePeriod " +
                    "where " +
                    "	TimePeriodId = @TimePeriodId";


    private static final String SelectYearNameQuery =
            "select " +
                    "	Year " +
                    "from " +
                    "	dbo_TimePeriod " +
                    "where " +
                    "	TimePeriodId = @TimePeriodId";

    private static final String SelectPeriodDatesQuery =
            "select " +
                    "	StartDate," +
                    "	EndDate " +
                    "from " +
                    "	dbo_TimePeriod " +
                    "where " +
                    "	TimePeriodId = @TimePeriodId ";

    /**
     * Selects StartDate for periods of one type that carry the given State; getDaysDifference
     * binds State to 1 and reads only the first returned row.
     */
    private static final String SelectPeriodSartDateQuery =
            "select " +
                    "	StartDate " +
                    "from " +
                    "	dbo_TimePeriod " +
                    "where " +
                    "	TimePeriodTypeId = @TimePeriodTypeId " +
                    "	and @State = State";


    public TimePeriodRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    /**
     * Entity lookup is not supported here: nothing is queried and null is returned for every
     * identity.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    /**
     * Nothing is stored; null is returned for every entity passed in.
     */
    @Override
    public EntityElement modify(EntityElement entity)
            throws Exception
    {
        return null;
    }


    /**
     * Metoda pobiera Id bieżącego okresu czasowego.
     *
     * @param periodTypeId Identyfikator typu okresu czasowego.
     * @return Identyfikator okresu czasowego.
     * @throws LibraryException
     */
    public Integer getCurrentPeriodId(Integer periodTypeId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The parameter name must match @PeriodTypeId in SelectCurrentPeriodIdQuery, which is why
        // it differs from the @TimePeriodTypeId used by getDaysDifference.
        DbParameterSingleValue periodTypeIdParam = this.createParameter("@PeriodTypeId", DbType.Integer, periodTypeId);
        parameterList.add(periodTypeIdParam);
        query.setQueryTemplate(SelectCurrentPeriodIdQuery);
        query.setParameterList(parameterList);
        // The cast lets a null scalar through, but any scalar that is not an Integer fails here
        // with ClassCastException.
        Integer result = (Integer) _connector.executeScalar(query);
        return result;
    }

    /**
     * Metoda zwraca liczbe dni roznicy
     * pomiedzy data poczatkowa okresu a bieząca
     *
     * @param periodTypeId - id typu okresu
     */
    public Integer getDaysDifference(Integer periodTypeId)
            throws Exception
    {
        // Stays 0 when the query returns no row.
        Integer result = 0;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue periodTypeIdParam = this.createParameter("@TimePeriodTypeId", DbType.Integer, periodTypeId);
        parameterList.add(periodTypeIdParam);

        // State is fixed at 1, so only periods stored with State 1 are considered.
        DbParameterSingleValue stateParam = this.createParameter("@State", DbType.Integer, Integer.valueOf(1));
        parameterList.add(stateParam);

        query.setQueryTemplate(SelectPeriodSartDateQuery);
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);

        // Only the first row is used, even if several periods of this type have State 1.
        if (reader.nextResult())
        {
            // A missing StartDate is replaced by the current moment, so the difference is then
            // measured between two reads of the clock taken a moment apart.
            Date dateStart = reader.isDBNull(0) ? new Date() : reader.getDateTime(0);
            result = DateCalculator.getDiffBetweenDates(dateStart, new Date(), DateCalculator.DiffType.Days);
        }
        reader.close();

        return result;
    }

    /**
     * Metoda pobiera daty poczatku i konca
     * okresu czasowego
     *
     * @param periodId - ID
     */
    public Date[] getPeriodDates(Integer periodId) throws Exception
    {
        // Index 0 holds the start date and index 1 the end date; both stay null when no period has
        // this id.
        Date[] result = new Date[2];
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue periodIdParam = this.createParameter("@TimePeriodId", DbType.Integer, periodId);
        parameterList.add(periodIdParam);
        query.setQueryTemplate(SelectPeriodDatesQuery);
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);

        if (reader.nextResult())
        {
            Date dateStart = reader.getNDateTime(0);
            Date dateEnd = reader.getNDateTime(1);
            result[0] = dateStart;
            result[1] = dateEnd;

        }
        reader.close();

        return result;
    }

    /**
     * Metoda pobiera Id okresu czasowego.
     *
     * @param periodTypeId Identyfikator typu okresu czasowego.
     * @param date         Data przynalezna do okresu czasowego.
     * @return Identyfikator okresu czasowego.
     * @throws LibraryException
     */
    public Integer getTimePeriodId(Integer periodTypeId, Date date)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue periodTypeIdParam = this.createParameter("@PeriodTypeId", DbType.Integer, periodTypeId);
        parameterList.add(periodTypeIdParam);
        // The value is bound as DateTime, but the query wraps it in date(), so only its day
        // decides the match; for example, 23:59 on a period's EndDate still falls inside that
        // period.
        DbParameterSingleValue dateParam = this.createParameter("@Date", DbType.DateTime, date);
        parameterList.add(dateParam);
        query.setQueryTemplate(SelectPeriodIdQuery);
        query.setParameterList(parameterList);
        Integer result = (Integer) _connector.executeScalar(query);
        return result;
    }


    public String getTimePeriodName(Integer timeEntityElementId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The argument is bound as @TimePeriodId, so it identifies one period row, not a period
        // type.
        DbParameterSingleValue periodTypeIdParam = this.createParameter("@TimePeriodId", DbType.Integer, timeEntityElementId);
        parameterList.add(periodTypeIdParam);
        query.setQueryTemplate(SelectPeriodNameQuery);
        query.setParameterList(parameterList);
        String result = (String) _connector.executeScalar(query);
        return result;
    }

    public Integer getTimePeriodYear(Integer timeEntityElementId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue periodTypeIdParam = this.createParameter("@TimePeriodId", DbType.Integer, timeEntityElementId);
        parameterList.add(periodTypeIdParam);
        query.setQueryTemplate(SelectYearNameQuery);
        query.setParameterList(parameterList);
        // Reads the Year column of that period row; the cast needs the connector to return it as
        // an Integer or null.
        Integer result = (Integer) _connector.executeScalar(query);
        return result;
    }


}
