/*
 * Loads every row of dbo_Holiday, ordered by date, and returns them as a SparseArray of
 * GregorianCalendar values cut back to local midnight. Each value is keyed by the number of
 * minutes from the epoch to that midnight. The constructor takes the connector once from the
 * DataBaseManager singleton, and every call to getHolidayDay reuses it.
 */
package mobile.touch.repository.holiday;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.GregorianCalendar;

public class HolidayRepository
{
    private static final String SelectHoliday = "select " +
                                                    "Date, " +
                                                    "Name " +
                                                "from dbo_Holiday " +
                                                "order by Date";
    
    /**
     * Set once in the constructor, so the database manager must be ready before this repository is
     * created.
     */
    private IDbConnector _connector = null;
    
    public HolidayRepository()
            throws Exception
    {
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }
    
    /**
     * Reads all holiday rows in one pass. An empty table gives an empty array rather than null.
     */
    public SparseArray<GregorianCalendar> getHolidayDay()
            throws Exception
    {   
        SparseArray<GregorianCalendar> returnValue;
        
        IDataReader reader;
        DbExecuteSingleQuery query;
        GregorianCalendar holiday;
        
        Date date;

        Integer dateOrdinal;
        Integer key;
        
        returnValue = new SparseArray<GregorianCalendar>();
        
        query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectHoliday);

        reader = this._connector.executeReader(query);

        while(reader.nextResult())
        {
            // The ordinal is looked up again for each row, even though the column set is the same
            // for every row.
            dateOrdinal = reader.getOrdinal("Date");
            
            date = reader.getDateTime(dateOrdinal);
            
            holiday = new GregorianCalendar();            
            holiday.setTime(date);
            // Zeroing the time fields makes every holiday on one day map to the same key. The
            // midnight is taken in the default time zone, because new GregorianCalendar() uses it.
            holiday.set(GregorianCalendar.HOUR_OF_DAY, 0);
            holiday.set(GregorianCalendar.MINUTE, 0);
            holiday.set(GregorianCalendar.SECOND, 0);
            holiday.set(GregorianCalendar.MILLISECOND, 0);            
            // Key is the start of the day expressed in minutes
            key = (int)(holiday.getTimeInMillis() / 1000 / 60);
            
            // Keys grow with Date because the query orders by Date. That matches
            // SparseArray.append, which expects increasing keys. If two rows fall on the same day,
            // append falls back to put, so the later row replaces the earlier one. For example,
            // 1970-01-02 00:00 UTC is 86,400,000 ms, which becomes 86,400 s and then key 1440.
            returnValue.append(key, holiday);
        }
        
        reader.close();
        
        return returnValue;
    }
}
