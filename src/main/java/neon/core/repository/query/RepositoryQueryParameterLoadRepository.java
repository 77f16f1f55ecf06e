/*
 * Loads query parameter definitions by joining frm_RepositoryQueryParameter with
 * frm_RepositoryQuery, then maps each row to a RepositoryQueryParameter. load casts and checks its
 * parameter, binds the repository id and the repository query id, and runs the query through the
 * shared connector. It then passes the reader to createRepositoryQueryParameter. Unlike the query
 * loader, load itself closes the reader in a finally block, after the mapping returns or throws.
 */
package neon.core.repository.query;

import zallatia.common.FieldType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.RepositoryQueryParameter;

public class RepositoryQueryParameterLoadRepository implements ILoadRepository<List<RepositoryQueryParameter>>
{
    /**
     * The inner join keeps only parameters whose RepositoryQueryId has a matching row in
     * frm_RepositoryQuery. The column names here must match the names that
     * createRepositoryQueryParameter looks up.
     */
    private static final String _query =
                "SELECT " +
                "rqp.RepositoryQueryParameterId, rqp.RepositoryQueryId, rqp.Mapping, rqp.EntityId, rqp.EntityMapping, rqp.DefaultValue, rqp.IsRequired, rqp.IsGlobal, rqp.FieldTypeId, rqp.IsCollection " +
                "FROM frm_RepositoryQueryParameter rqp " +
                "INNER JOIN frm_RepositoryQuery rq ON rq.RepositoryQueryId = rqp.RepositoryQueryId";

    public List<RepositoryQueryParameter> load(ILoadRepositoryParameter parameter) throws Exception
    {
        // This expects the Perameter-spelled parameter class. Passing a
        // RepositoryQueryLoadRepositoryParameter here throws ClassCastException, while null passes
        // the cast and reaches the check below.
        RepositoryQueryParameterLoadRepositoryPerameter repositoryParameter = (RepositoryQueryParameterLoadRepositoryPerameter)parameter;

        if (repositoryParameter == null)
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(_query);
        dbQuery.addSingleParameter("@repositoryId", DbType.Integer, repositoryParameter.getRepositoryId());
        // getRepositoryQueryId is null when the parameter was built without a query id, and
        // neither value is checked before binding.
        dbQuery.addSingleParameter("@repositoryQueryId", DbType.Integer, repositoryParameter.getRepositoryQueryId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);

        // result is declared outside the try and assigned inside it, so the reader can be closed
        // in finally whether or not the mapping completes.
        List<RepositoryQueryParameter> result;
        try
        {
            result = createRepositoryQueryParameter(reader);
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    private List<RepositoryQueryParameter> createRepositoryQueryParameter(IDataReader reader)
    {
        List<RepositoryQueryParameter> result = new ArrayList<RepositoryQueryParameter>();

        // All ten ordinals are resolved once before iterating and then reused for every row.
        int repositoryQueryParameterIdIdx = reader.getOrdinal("RepositoryQueryParameterId");  
        int repositoryQueryIdIdx = reader.getOrdinal("RepositoryQueryId");
        int mappingIdx = reader.getOrdinal("Mapping");
        int entityIdIdx = reader.getOrdinal("EntityId");
        int entityMappingIdx = reader.getOrdinal("EntityMapping");
        int isRequiredIdx = reader.getOrdinal("IsRequired");
        int defaultValueIdx = reader.getOrdinal("DefaultValue");
        int isGlobalIdx = reader.getOrdinal("IsGlobal");
        int fieldTypeIdIdx = reader.getOrdinal("FieldTypeId");
        int isCollectionIdx = reader.getOrdinal("IsCollection");

        while (reader.read())
        {
            Integer repositoryQueryParameterId = reader.getInt32(repositoryQueryParameterIdIdx);
            Integer repositoryQueryId = reader.getInt32(repositoryQueryIdIdx);
            String mapping = reader.getString(mappingIdx);
            // EntityId and FieldTypeId use the non-null getInt32. Of the string columns, only
            // DefaultValue is read with the nullable getNString, while Mapping and EntityMapping
            // use getString.
            Integer entityId = reader.getInt32(entityIdIdx);
            String entityMapping = reader.getString(entityMappingIdx);
            boolean isRequired = reader.getBoolean(isRequiredIdx);
            String defaultValue = reader.getNString(defaultValueIdx);
            boolean isGlobal = reader.getBoolean(isGlobalIdx);
            // The numeric FieldTypeId is turned into a FieldType through FieldType.getType before
            // it is passed to the constructor.
            FieldType fieldType = FieldType.getType(reader.getInt32(fieldTypeIdIdx));
            boolean isCollection = reader.getBoolean(isCollectionIdx);

            // The constructor takes isRequired before defaultValue, although the SELECT lists
            // DefaultValue first. Columns are matched by name, so only this argument order has to
            // agree with the constructor.
            RepositoryQueryParameter parameter = new RepositoryQueryParameter(
                    repositoryQueryParameterId,
                    repositoryQueryId,
                    mapping,
                    entityId,
                    entityMapping,
                    isRequired,
                    defaultValue,
                    isGlobal,
                    fieldType,
                    isCollection);

            result.add(parameter);
        }

        return result;
    }
}
