/*
 * Mutable settings bag for one replication session: server address and port, credentials, device,
 * application and protocol version data, session log ids, and socket timeouts and buffer sizes.
 * The constructor seeds the break/close code, connection quality, the empty-database flag, two
 * flag-like Integer fields, and the timeouts and buffer sizes from the class constants. All other
 * fields start at Java defaults: null for references and Integer fields, 0 for ints, false for
 * booleans. The setters store values without validation; only setServiceLogin changes its input.
 */
package zallatia.replication;

import java.util.UUID;

public class ReplicationConfig {

    /**
     * 1024 * 1024 = 1,048,576; used as the default receive buffer size.
     */
    public static final int RECEIVE_BUFFER_SIZE = 1024 * 1024;
    /**
     * Also 1,048,576; despite its name it is used as the default send buffer size, not as a
     * timeout.
     */
    public static final int SEND_BUFFER_TIMEOUT = 1024 * 1024;
    /**
     * 1000 * 60 = 60,000; default for the send timeout.
     */
    public static final int SEND_TIMEOUT = 1000 * 60;
    /**
     * Also 60,000; private, so it is reachable only through the receive-timeout default set in the
     * constructor.
     */
    private static final int RECEIVE_TIMEOUT = 1000 * 60;

    private UUID _currentSessionLogId;
    private String _address;
    private String _appName;
    private int _port;
    private String _login;
    private String _password;
    private String _deviceNumber;
    private String _communicationProtocolVersion;
    private String _dataTransferProtocolVersion;
    private String _serviceLogin;
    private String _osNumber;
    private String _codeVersionName;
    private String _scriptVersionName;
    private String _appVersionName;
    private boolean _emptyDatabase;
    private boolean _superUser;
    private UUID _lastProperSessionLogId;
    private int _appVersionId;
    private int _appId;
    /**
     * Integer fields such as this can hold null; the getters return the boxed value, so unboxing a
     * getter's result before its setter has been called throws NullPointerException.
     */
    private Integer _connectionQuality;
    private Integer _languageId;
    private Integer _lastSynchronizationLogId;
    /**
     * Holds one of the ReplicationConst codes; it starts as NO_ERRORS (1000).
     */
    private int _breakCloseCode;
    private Integer _isUserContextChanged;
    private Integer _synchPublicationId;
    private Integer _useHighResImage;

    private int _receiveTimeout;
    private int _receiveBufferSize;
    private int _sendTimeout;
    private int _sendBufferSize;
    private String _databaseName;
    private CommunicationType _type;

    /**
     * Defaults borrow ReplicationConst upload-state numbers as plain ints: _isUserContextChanged
     * starts at 1 (UPLOAD_STATE_DATA_SENT) and _useHighResImage at 0 (UPLOAD_STATE_DATA_NOT_SENT).
     */
    public ReplicationConfig() {

        _breakCloseCode = ReplicationConst.NO_ERRORS;
        _connectionQuality = 1;
        _emptyDatabase = true;
        _isUserContextChanged = ReplicationConst.UPLOAD_STATE_DATA_SENT;
        _useHighResImage = ReplicationConst.UPLOAD_STATE_DATA_NOT_SENT;
        _receiveTimeout = RECEIVE_TIMEOUT;
        _receiveBufferSize = RECEIVE_BUFFER_SIZE;
        _sendTimeout = SEND_TIMEOUT;
        _sendBufferSize = SEND_BUFFER_TIMEOUT;

    }

    public final String getAddress() {
        return _address;
    }

    public final void setAddress(final String value) {
        _address = value;
    }

    public int getAppId() {return _appId;}
    public void setAppId(final int value) {_appId = value;}

    public final String getAppName() {
        return _appName;
    }

    public final void setAppName(final String value) {
        this._appName = value;
    }

    public int getAppVersionId() {return _appVersionId;}
    public void setAppVersionId(final int value) {_appVersionId = value;}

    public String getAppVersionName() {return _appVersionName;}
    public void setAppVersionName(final String value) {_appVersionName = value;}

    public int getBreakCloseCode() {
        return _breakCloseCode;
    }

    public void setBreakCloseCode(final int value) {
        this._breakCloseCode = value;
    }

    public String getCodeVersionName() {
        return _codeVersionName;
    }

    public void setCodeVersionName(final String value) {_codeVersionName = value;}

    public final String getCommunicationProtocolVersion() {
        return _communicationProtocolVersion;
    }

    public final void setCommunicationProtocolVersion(final String value) {
        _communicationProtocolVersion = value;
    }

    public Integer getConnectionQuality() {
        return _connectionQuality;
    }

    public void setConnectionQuality(final Integer value) {
        this._connectionQuality = value;
    }

    /**
     * Returns null until a session id has been set; no id is generated here.
     */
    public UUID getCurrentSessionLogId() {
        return _currentSessionLogId;
    }

    public void setCurrentSessionLogId(final UUID value) {
        _currentSessionLogId = value;
    }

    public final String getDataTransferProtocolVersion() {
        return _dataTransferProtocolVersion;
    }

    public final void setDataTransferProtocolVersion(final String value) {
        _dataTransferProtocolVersion = value;
    }

    public String getDatabaseName() {
        return _databaseName;
    }

    public void setDatabaseName(final String value) {
        _databaseName = value;
    }

    public final String getDeviceNumber() {
        return _deviceNumber;
    }

    public final void setDeviceNumber(final String value) {
        _deviceNumber = value;
    }

    public Integer getIsUserContextChanged() {return _isUserContextChanged;}
    public void setIsUserContextChanged(final Integer value) {_isUserContextChanged = value;}

    public Integer getLanguageId() { return _languageId; }
    public void setLanguageId(final Integer value) { _languageId = value; }

    public UUID getLastProperSessionLogId() {
        return _lastProperSessionLogId;
    }

    public void setLastProperSessionLogId(final UUID value) {
        this._lastProperSessionLogId = value;
    }

    public Integer getLastSynchronizationLogId() {
        return _lastSynchronizationLogId;
    }

    public void setLastSynchronizationLogId(final Integer value) {_lastSynchronizationLogId = value;}

    public String getLogin() {
        return _login;
    }

    public void setLogin(final String value) {
        this._login = value;
    }

    public String getOsNumber() {
        return _osNumber;
    }

    public void setOsNumber(final String value) {
        this._osNumber = value;
    }

    public final String getPassword() {
        return _password;
    }

    public final void setPassword(final String value) {
        this._password = value;
    }

    /**
     * The port is stored as given; no range check is made, so 0 or a negative value passes
     * through.
     */
    public final int getPort() {
        return _port;
    }

    public final void setPort(final int value) {
        this._port = value;
    }

    /**
     * Starts at RECEIVE_BUFFER_SIZE and changes only through the setter below.
     */
    public final int getReceiveBufferSize() {
        return this._receiveBufferSize;
    }

    public final void setReceiveBufferSize(final int value) {
        this._receiveBufferSize = value;
    }

    public final int getReceiveTimeout() {
        return this._receiveTimeout;
    }

    public final void setReceiveTimeout(final int value) {
        this._receiveTimeout = value;
    }

    public final String getScriptVersionName() {
        return this._scriptVersionName;
    }

    public final void setScriptVersionName(final String value) {
        this._scriptVersionName = value;
    }

    public final int getSendBufferSize() {
        return _sendBufferSize;
    }

    public final void setSendBufferSize(final int value) {
        _sendBufferSize = value;
    }

    public final int getSendTimeout() {
        return _sendTimeout;
    }

    public final void setSendTimeout(final int value) {
        _sendTimeout = value;
    }

    /**
     * Returns null if setServiceLogin was never called; after any call it returns a non-null
     * string.
     */
    public String getServiceLogin() {
        return _serviceLogin;
    }

    public void setServiceLogin(final String value) {
        // A null argument is stored as an empty string, so a later call can clear the value but
        // cannot make it null again.
        if (value == null)
            this._serviceLogin = "";
        else
            this._serviceLogin = value;
    }

    public Integer getSynchPublicationId() {return _synchPublicationId;}
    public void setSynchPublicationId(final Integer value) {_synchPublicationId = value;}

    /**
     * null until setType is called; the constructor gives no default.
     */
    public final CommunicationType getType() {
        return _type;
    }

    public final void setType(final CommunicationType value) {
        _type = value;
    }

    public Integer getUseHighResImage() {return _useHighResImage;}
    public void setUseHighResImage(final Integer value) {_useHighResImage = value;}

    /**
     * Indicates whether the Mobile database has been created empty (without users or objects).
     * */
    public boolean isEmptyDatabase() {return _emptyDatabase;}
    /**
     * The flag starts as true in the constructor, so a new config reports an empty database until
     * it is set to false.
     */
    public void setEmptyDatabase(final boolean value) {this._emptyDatabase = value;}

    /**
     * Field indicating that given user is a Super User.
     */
    public boolean isSuperUser() {return _superUser;}
    /**
     * Starts false, as the constructor does not set it.
     */
    public void setSuperUser(final boolean value) {this._superUser = value;}
}
