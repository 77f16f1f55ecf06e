/*
 * Reads the error-log setting by its definition id, checking SettingsCache first and falling back
 * to a parameterized select on frm_Settings. The constructor takes the shared database connector
 * once and reuses it for every lookup.
 */
package neon.core.repository;

import zallatia.common.exception.LibraryException;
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

import neon.core.SettingsCache;

public class SettingsRepository {

    public static final Integer SettingsErrorLogDefinitionId = 7;
    private static final String SelectValueQuery = "select Value from frm_Settings where SettingsDefinitionId = @SettingsDefinitionId ";

    private IDbConnector _connector ;

    public SettingsRepository() throws Exception {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DbManager dbManager = dataBaseManager.getDbManager();
        _connector = dbManager.getDbConnector();
    }

    /**
     * funkcja zwraca wartość  określająca poziom logowania aplikacji
     *
     * @return poziom logowania aplikacji (0, gdy ustawienie nie zostało znalezione)
     */
    public Integer findErrorLogSettingsValue() {
        // A cached value skips the database entirely. Only a miss runs the query, and its outcome
        // is then cached, so later calls read it from the cache while it stays there.
        String result = SettingsCache.getInstance().getValue(SettingsErrorLogDefinitionId);
        if (result == null) {
            try {
                DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();
                executeSingleQuery.setQueryTemplate(SelectValueQuery);
                List<DbParameter> parameterList = new ArrayList<>();
                DbParameterSingleValue valuePar = new DbParameterSingleValue("@SettingsDefinitionId", DbType.Integer, SettingsErrorLogDefinitionId);
                parameterList.add(valuePar);
                executeSingleQuery.setParameterList(parameterList);
                IDataReader dataReader = _connector.executeReader(executeSingleQuery);
                try {
                    // Only column 0 is read, and only when nextResult returns true. The finally
                    // block closes the reader even if reading throws.
                    if (dataReader.nextResult()) {
                        result = dataReader.getString(0);
                    }
                } finally {
                    dataReader.close();
                }
            } catch (LibraryException e) {
                result = null;
            }
            // A missing row and a failed query both end as "0", and that value is cached too, so
            // the lookup is not repeated while it stays cached.
            if (result == null){
                result = "0";
            }
            SettingsCache.getInstance().addSettings(SettingsErrorLogDefinitionId, result);
        }
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
        // The raw string stays cached, so each later call throws again.
        return Integer.parseInt(result);
    }

}
