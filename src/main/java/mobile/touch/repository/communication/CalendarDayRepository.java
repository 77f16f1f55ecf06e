/*
 * Answers whether any calendar day within a date range is approved. isDayApproved binds the two
 * dates through createParams and runs a query returning at most one approved row, treating a
 * non-null scalar as true.
 */
package mobile.touch.repository.communication;

import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.GenericBaseDbEntityRepository;

public class CalendarDayRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * date() keeps only the calendar day, so times are ignored and both ends are inclusive; limit
     * 1 stops at the first approved day.
     */
    private static final String SelectExistApprovedDayQuery =
        "select " +
                "\tcd.IsApproved " +
                "from " +
                "\tdbo_CalendarDay cd " +
                "where " +
                "\tdate(cd.Day) >= date(@DateStart) " +
                "\tand date(cd.Day) <= date(@DateEnd) " +
                "\tand cd.IsApproved = 1 limit 1";

    public CalendarDayRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        return null;
    }

    /**
     * Example: a start of 10:00 and an end of 08:00 on the same day still match that day if it is
     * approved, because only the day part is compared.
     */
    public boolean isDayApproved(Date vstartDateime, Date vEndDateTime) throws LibraryException
    {
        boolean result = false;

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = createParams(vstartDateime,vEndDateTime);
        dbExecuteSingleQuery.setQueryTemplate(SelectExistApprovedDayQuery);
        dbExecuteSingleQuery.setParameterList(parameters);
        // A null scalar means no approved day was found in the range, so the result stays false.
        Object dbResult = _connector.executeScalar(dbExecuteSingleQuery);
        if (dbResult != null)
            result = true;
        return result;

    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        return null;
    }

    private List<DbParameter> createParams(Date vstartDateime, Date vEndDateTime)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Both dates are bound as DateTime; the query itself reduces them to days.
        DbParameterSingleValue paramDateStart = this.createParameter(
                "@DateStart", DbType.DateTime, vstartDateime);

        parameterList.add(paramDateStart);

        DbParameterSingleValue paramDateEnd = this.createParameter(
                "@DateEnd", DbType.DateTime, vEndDateTime);

        parameterList.add(paramDateEnd);

        return parameterList;
    }
}
