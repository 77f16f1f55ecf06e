/*
 * Loads one stored binary value by id and, as a side effect, records that row's Scale in the
 * shared BitmapDensityCache under the same id. The query binds the id as a parameter and runs
 * through the connector from the DataBaseManager singleton. It is read with a reader that is
 * closed in a finally block, even when reading fails.
 */
package neon.core.repository;

import zallatia.common.bitmap.BitmapDensityCache;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

public class AttributeBinaryValueRepository
{

    private final static String SelectValueQuery = "select Data, Scale from frm_BinaryData where BinaryDataId = @BinaryDataId";

    public AttributeBinaryValueRepository()
    {
    }

    /**
     * Returns the Data bytes of the row whose BinaryDataId equals valueId, or null when no row
     * matches, in which case nothing is added to the cache.
     */
    public byte[] loadValue(int valueId) throws Exception
    {
        byte[] result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue identifier = new DbParameterSingleValue("@BinaryDataId", DbType.Integer, valueId);
        parameterList.add(identifier);
        query.setQueryTemplate(SelectValueQuery);
        query.setParameterList(parameterList);
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);
        try
        {
            BitmapDensityCache densityCache = BitmapDensityCache.getInstance();
            // initialize is called on every load, before any row is read.
            densityCache.initialize();
            if (reader.nextResult())
            {
                int valueOrdinal = reader.getOrdinal("Data");
                int scaleOrdinal = reader.getOrdinal("Scale");
                result = reader.getBytes(valueOrdinal);
                // Scale is read as a real and narrowed to float before it goes into the cache
                // keyed by valueId.
                Float scale = reader.getReal(scaleOrdinal).floatValue();
                densityCache.add(valueId, scale);
            }
        }
        finally
        {
            reader.close();
        }
        return result;
    }
}
