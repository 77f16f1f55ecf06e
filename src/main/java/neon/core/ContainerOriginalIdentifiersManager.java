/*
 * Loads a lookup from container base id to original id out of the frm_ContainerBase table and
 * serves it from one process-wide instance. initialize must run before getContainerOriginalId,
 * since the map is only created there; calling it again rebuilds the map from a fresh query and
 * reuses the connector obtained the first time.
 */
package neon.core;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContainerOriginalIdentifiersManager {
    private static final String SelectQuery = "select ContainerBaseId, OriginalId from frm_ContainerBase";
    /**
     * volatile makes the double-checked lazy creation in getInstance publish a fully built
     * instance to other threads.
     */
    private static volatile ContainerOriginalIdentifiersManager _instance = null;
    private IDbConnector _connector;
    private HashMap<Integer, Integer> _containerOriginal;

    private ContainerOriginalIdentifiersManager() {
    }

    public static ContainerOriginalIdentifiersManager getInstance() {
        if (_instance == null) {
            synchronized (ContainerOriginalIdentifiersManager.class) {
                if (_instance == null) {
                    _instance = new ContainerOriginalIdentifiersManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Returns null for an id that had no row in the table.
     */
    public Integer getContainerOriginalId(Integer containerBaseId) {
        return this._containerOriginal.get(containerBaseId);
    }

    public void initialize() throws Exception {
        if (this._connector == null) {
            DataBaseManager dbManager = DataBaseManager.getInstance();
            this._connector = dbManager.getDbManager().getDbConnector();
        }
        // A new map replaces the old one, so rows removed from the table since the last call
        // disappear.
        this._containerOriginal = new HashMap<>();
        List<DbParameter> parameterList = new ArrayList<>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setParameterList(parameterList);
        query.setQueryTemplate(SelectQuery);
        IDataReader reader = this._connector.executeReader(query);
        int ordContainerBaseId = reader.getOrdinal("ContainerBaseId");
        int ordOriginalId = reader.getOrdinal("OriginalId");
        // If two rows share a ContainerBaseId, the row read later wins.
        while (reader.nextResult()) {
            int valueContainerBaseId = reader.getInt32(ordContainerBaseId);
            int valueOriginalId = reader.getInt32(ordOriginalId);
            this._containerOriginal.put(Integer.valueOf(valueContainerBaseId), Integer.valueOf(valueOriginalId));
        }
        reader.close();
    }
}
