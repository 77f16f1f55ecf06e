/*
 * Reads ExternalDataSource configuration from frm_ExternalDataSource, either the single row
 * matching an entity identity through find or every row keyed by id through
 * loadAllExternalDataSource. Both paths run SELECT_QUERY on the inherited _connector and build
 * objects with createEntity from the positions given by createIndexTable. Each object returned is
 * set to EntityState.Unchanged, and modify stores nothing.
 */
package neon.core.repository;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import neon.core.entity.ExternalDataSource.ExternalDataSource;

public class ExternalDataSourceRepository extends GenericBaseDbEntityRepository<EntityElement> {

    //region Constants

    private static final String SELECT_QUERY = "select \n" +
            "ExternalDataSourceId, \n" +
            "Mapping, \n" +
            "SourceType, \n" +
            "FileType \n" +
            "from \n" +
            "frm_ExternalDataSource\n";

    //endregion Constants

    //region Constructors

    public ExternalDataSourceRepository(RepositoryIdentity identity) throws Exception {
        super(identity);
    }

    //endregion Constructors

    //region Methods

    //region Find()

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // SELECT_QUERY ends without a where clause, so bindParameters can append one built from
        // the identity's keys; with no keys the query matches every row.
        String queryString = bindParameters(SELECT_QUERY, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        ExternalDataSource entity = null;

        // Only the first row is read; find returns null when nothing matches.
        if (reader.nextResult()) {
            int[] indexTable = createIndexTable(reader);
            entity = createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    //endregion Find()

    // region loadAllExternalDataSource
    //This function will load all external data source configuration
    public HashMap<Integer, ExternalDataSource> loadAllExternalDataSource() throws Exception {

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SELECT_QUERY);

        IDataReader reader = _connector.executeReader(query);
        // LinkedHashMap keeps entries in the order the query returns rows; a repeated
        // ExternalDataSourceId replaces the earlier entry.
        HashMap<Integer, ExternalDataSource> result = new LinkedHashMap<Integer, ExternalDataSource>();

        while (reader.nextResult()) {
            // Ordinals are looked up again for each row here.
            int[] indexTable = createIndexTable(reader);
            ExternalDataSource entity = createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
            result.put(entity.getExternalDataSourceId(), entity);
        }

        reader.close();
        return result;
    }

    //endregion

    @Override
    public EntityElement modify(EntityElement item) throws Exception {
        // Returns null and writes nothing.
        return null;
    }

    private ExternalDataSource createEntity(IDataReader reader, int[] indexTable) throws Exception {
        Integer externalDataSourceId = reader.getInt32(indexTable[0]);
        // Mapping is read with getString while SourceType and FileType use getNString.
        String mapping = reader.getString(indexTable[1]);
        String sourceType = reader.getNString(indexTable[2]);
        String fileType = reader.getNString(indexTable[3]);

        ExternalDataSource result = new ExternalDataSource();

        result.setExternalDataSourceId(externalDataSourceId);
        result.setMapping(mapping);
        result.setSourceType(sourceType);
        result.setFileType(fileType);

        return result;
    }

    /**
     * Slot order must match the indexes createEntity reads: 0 id, 1 mapping, 2 source type, 3 file
     * type.
     */
    private int[] createIndexTable(IDataReader reader) {
        int[] result = new int[]{
                reader.getOrdinal("ExternalDataSourceId"),
                reader.getOrdinal("Mapping"),
                reader.getOrdinal("SourceType"),
                reader.getOrdinal("FileType")
        };
        return result;
    }

    //endregion Methods
}
