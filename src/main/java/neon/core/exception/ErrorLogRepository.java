/*
 * Reads and writes ErrorLog rows in the frm_ErrorLog table through a database connector taken once
 * in the constructor. insertEntity builds its parameters from the item and the application
 * configuration and runs the insert inside a transaction. findLastErrorLog returns the row with
 * the highest RowId, and deleteLastEntity removes the row whose RowId equals the current row
 * count. Column positions are looked up by name on each read, so createIndexTable and createEntity
 * must list the columns in the same order.
 */
package neon.core.exception;

import zallatia.common.Date;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.Configuration;

import org.acra.ACRA;

public class ErrorLogRepository
{
    /**
     * Matches the row whose RowId equals the row count at query time; with three rows in the
     * table, the row with RowId 3 is removed, and nothing is removed if no row has that id.
     */
    private static final String DeleteLastQuery = "delete from frm_ErrorLog where RowId = (select count(*)  from frm_ErrorLog) ";
    /**
     * Sorted newest first, so the first row read is the most recently inserted one.
     */
    private static final String SelectLatestQuery = "select VersionId, ReleaseVersion, CreateDate, Message, UserRemarks from frm_ErrorLog order by RowId desc ";
    private static final String UpdateLatestQuery = "update frm_ErrorLog set UserRemarks = @UserRemarks where RowId = last_insert_rowid() ";
    private static final String InsertQuery = "insert into frm_ErrorLog ( VersionId, ReleaseVersion, CreateDate, Message, UserRemarks  ) values " +
            "( @VersionId, @ReleaseVersion, @CreateDate, @Message, @UserRemarks) ";

    private IDbConnector _connector;

    /**
     * The constructor is declared to throw, which is why callers such as CrashReportSender create
     * the repository inside try blocks.
     */
    public ErrorLogRepository() throws Exception
    {
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    public void deleteLastEntity() throws LibraryException
    {
        DbExecuteSingleQuery deleteQuery = new DbExecuteSingleQuery();
        deleteQuery.setQueryTemplate(DeleteLastQuery);
        _connector.executeNonQuery(deleteQuery);
    }

    /**
     * Reads only the first row of the result and returns null when the query yields none.
     */
    public ErrorLog findLastErrorLog() throws Exception
    {
        ErrorLog result = null;

        DbExecuteSingleQuery selectQuery = new DbExecuteSingleQuery();
        selectQuery.setQueryTemplate(SelectLatestQuery);			

        IDataReader reader = _connector.executeReader(selectQuery);
        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);
            result = createEntity(reader, indexTable);
        }

        reader.close();

        return result;
    }

    /**
     * If the insert throws, the transaction is rolled back, the exception is rethrown and the
     * item's state is left as it was. The state becomes Unchanged just before the commit.
     */
    public ErrorLog insertEntity(ErrorLog item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery insertQuery = new DbExecuteSingleQuery();
            insertQuery.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item);
            insertQuery.setParameterList(parameterList);

            _connector.executeNonQuery(insertQuery);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }                
    }
    
    /**
     * Reads the five columns at the positions from createIndexTable: index 0 is VersionId, and
     * index 4 is UserRemarks.
     */
    private ErrorLog createEntity(IDataReader reader, int[] indexTable) throws Exception
    { 
        ErrorLog result = new ErrorLog();
     
        Integer versionId = reader.getNInt32(indexTable[0]);
        String relaseVersion = reader.getNString(indexTable[1]);
        Date createDate = reader.getNDateTime(indexTable[2]);
        String message = reader.getNString(indexTable[3]);
        String userRemarks = reader.getNString(indexTable[4]);
        
        result.setVersionId(versionId);
        result.setRelaseVersion(relaseVersion);
        result.setCreateDate(createDate);
        result.setMessage(message);
        result.setUserRemarks(userRemarks);

        return result;
    }

    /**
     * Looks up the ordinals by column name, and the array order is the order that createEntity
     * reads.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result	= {																								
                reader.getOrdinal("VersionId"),
                reader.getOrdinal("ReleaseVersion"),
                reader.getOrdinal("CreateDate"),																								
                reader.getOrdinal("Message"),
                reader.getOrdinal("UserRemarks")
        };

        return result;
    }
    
    /**
     * The version id, release name and creation date come from Configuration and the current time,
     * so values set on the item for those fields are not used on insert.
     */
    private List<DbParameter> createParams(ErrorLog item)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        // The numeric version id is bound as text, so an id of 42 is stored as "42".
        int version = Configuration.getApplicationVersionId();
        String realase = Configuration.getApplicationVersionName();
        
        //Version Id
        DbParameterSingleValue VersionValue = new DbParameterSingleValue("@VersionId", DbType.Text, Integer.toString(version));
        parameterList.add(VersionValue);

        //Release version
        DbParameterSingleValue releaseVersionValue = new DbParameterSingleValue("@ReleaseVersion", DbType.Text, realase);
        parameterList.add(releaseVersionValue);
        
        DbParameterSingleValue createDateValue = new DbParameterSingleValue("@CreateDate", DbType.DateTime, new Date());
        parameterList.add(createDateValue);

        //Message
        String customData = ACRA.getErrorReporter().getCustomData("EXCEPTION");
        // The stored message is the ACRA custom data under the key EXCEPTION, then a newline, then
        // the item's message.
        String message = item.getMessage();
        DbParameterSingleValue messageValue = new DbParameterSingleValue("@Message", DbType.Text, customData + "\n" + message);
        parameterList.add(messageValue);

        //User remarks
        DbParameterSingleValue userRemarksValue = new DbParameterSingleValue("@UserRemarks", DbType.Text, item.getUserRemarks());
        parameterList.add(userRemarksValue);
        
        return parameterList;
    }
}
