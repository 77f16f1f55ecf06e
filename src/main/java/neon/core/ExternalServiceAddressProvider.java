/*
 * Resolves the addresses of the binary data, error log and password services. initialize clears
 * the cached base URL and system id, stores the password policy address from user preferences, and
 * reads the base address and system id from the first row of the service definition query. In
 * external deployment it also pushes that system id to user preferences and to the selected
 * synchronization server. get chooses a base URL, using a separate rule for the password service,
 * and buildAddress appends the suffix for the address type.
 */
package neon.core;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.component.ContainerWindowManager;
import neon.core.service.UserPreferences;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.SynchronizationServerInfo;

public class ExternalServiceAddressProvider {
    private static final String BINARY_DATA_SERVER_SUFIX = "BinaryData.ashx";
    private static final String PASSWORD_SERVER_SUFIX = "User.ashx";
    private static final String ERROR_SERVER_SURFIX = "ErrorLog.ashx";

    private static volatile ExternalServiceAddressProvider _instance;
    private static final String BASE_SERVER_URL = "https://binaryds.example/";

    // Query pobierajacy adres dla usług zdefiniowanyh w bazie.
    private static final String SelectBaseAddressQuery = "select Address, SystemId from frm_ServiceDefinition where Type = 1";

    /**
     * Set only by initialize from the first query row; null means initialize has not run or no row
     * was returned.
     */
    private String _baseUrl;
    private Integer _systemId;

    /**
     * Static, so it is shared by every instance; written by initialize and by
     * setPasswordPolicyAddress.
     */
    private static String _passwordPolicyAddress;


    /**
     * Double-checked locking on the volatile field creates one instance lazily, even when several
     * threads call this at once.
     */
    public static ExternalServiceAddressProvider getInstance() {
        if (_instance == null) {
            synchronized (ExternalServiceAddressProvider.class) {
                if (_instance == null) {
                    _instance = new ExternalServiceAddressProvider();
                }
            }
        }

        return _instance;
    }


    public static String getPasswordPolicyAddress() {
        return _passwordPolicyAddress;
    }


    public static void setPasswordPolicyAddress(String passwordPolicyAddress) {
        _passwordPolicyAddress = passwordPolicyAddress;
    }


    /**
     * Returns null when no base URL resolves, for example in external deployment before initialize
     * has read a row. Otherwise, with a base of "host/api" and BinaryData, the result is
     * "host/api/BinaryData.ashx".
     */
    public String get(AddressType addressType) {
        String result = null;

        String baseUrl;

        if (addressType.equals(AddressType.Password)) {
            baseUrl = getPasswordBaseUrl();
        } else {
            baseUrl = getBaseServerUrl();
        }

        if (baseUrl != null) {
            String serviceSufix;

            switch (addressType) {
                case BinaryData:
                    serviceSufix = BINARY_DATA_SERVER_SUFIX;
                    break;
                case Password:
                    serviceSufix = PASSWORD_SERVER_SUFIX;
                    break;
                case Error:
                    serviceSufix = ERROR_SERVER_SURFIX;
                    break;
                // Reached only by an enum constant not listed above; the address is then just the
                // base URL ending in a slash.
                default:
                    serviceSufix = "";
            }

            result = buildAddress(baseUrl, serviceSufix);
        }

        return result;
    }


    /**
     * Clearing first means that if the query returns no row, the old values are not kept.
     */
    public void initialize() throws Exception {
        if (_baseUrl != null) {
            _baseUrl = null;
        }

        if (_systemId != null) {
            _systemId = null;
        }

        _passwordPolicyAddress = UserPreferences.getInstance().getSynchronizationServerPasswordWebService();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        query.setQueryTemplate(SelectBaseAddressQuery);
        query.setParameterList(parameterList);

        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DbManager dbManager = dataBaseManager.getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);

        try {
            // Only the first row is read. Integer.valueOf throws if the second column is not
            // numeric text; the finally block still closes the reader.
            if (reader.nextResult()) {
                _baseUrl = reader.getString(0);

                String tmp = reader.getString(1);
                _systemId = Integer.valueOf(tmp);
            }
        } finally {
            reader.close();
        }

        // The system id is copied to preferences and to the selected server only in external
        // deployment; with no selected server, only preferences are updated.
        if (_systemId != null && Configuration.isExternalDeployment()) {
            UserPreferences.getInstance().setSynchronizationServerSystemId(_systemId);

            ISynchronizationManager serverManager = ContainerWindowManager.getInstance().getSynchManager();
            SynchronizationServerInfo selectedServer = serverManager.getSelectedServer();

            if (selectedServer != null) {
                selectedServer.setId(_systemId);
            }
        }
    }


    private String buildAddress(String baseUrl, String serviceSufix) {
        StringBuilder builder = new StringBuilder(baseUrl);

        // Adds a slash only when one is missing, so "host" and "host/" both give "host/User.ashx".
        if (!baseUrl.endsWith("/")) {
            builder.append("/");
        }

        builder.append(serviceSufix);

        return builder.toString();
    }


    /**
     * Before initialize, or when the query returns no row, this falls back to the built-in
     * constant, but only outside external deployment.
     */
    private String getBaseServerUrl() {
        String result = _baseUrl;

        if (result == null && !Configuration.isExternalDeployment()) {
            result = BASE_SERVER_URL;
        }

        return result;
    }


    /**
     * In external deployment the password base URL always comes from the password policy address
     * and ignores the value read from the database.
     */
    private String getPasswordBaseUrl() {
        String result = _baseUrl;

        if (Configuration.isExternalDeployment()) {
            result = _passwordPolicyAddress;
        } else if (result == null) {
            result = BASE_SERVER_URL;
        }

        return result;
    }


    public enum AddressType {
        BinaryData,
        Error,
        Password
    }
}
