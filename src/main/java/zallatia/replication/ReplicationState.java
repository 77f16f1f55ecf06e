/*
 * Status codes with fixed integer values, grouped by range, plus a static map from value to
 * constant. The map is filled once when the class initializes, and getState uses it to turn a
 * received number back into a constant. Any number not in the map becomes UnknownError instead of
 * null. All declared values are distinct, so no map entry is overwritten.
 */
package zallatia.replication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReplicationState {

    Ok(0),
    ApplicationVersionUnsupported(1),
    DeviceUnknown(2),
    AuthenticationError(3),
    UnknownDataProtocol(4),
    UnknownCommunicationProtocol(5),
    PermissionDenied(6),
    DeviceNotRegistered(7),
    UserNotRegistered(8),
    InactiveAccount(9),
    DemoVersionEndError(20),
    LicenseAmountOverrunError(21),
    CentralConsoleOutdatedVersionError(22),
    CertificateError(23),
    ReplicationIsStillOngoing(24),

    CommandUnknown(100),
    NoScriptForEvent(101),
    ScriptReturnNoData(102),
    IllegalArgumentCount(105),
    IllegalArgumentType(106),
    IncorrectClientRequest(107),

    CommunicationProtocolError(150),

    SqlError(300),
    SqlRollbackError(301),

    SystemError(998),
    LogicalServerError(999),

    ComunicationTypeError(1001),
    ProviderTypeError(1002),
    UnknownCommandType(1003),
    DataTransferProtocolVersionError(1004),
    CommunicationProtocolVersionError(1005),
    ConnectionError(1100),
    ComunicationError(1101),
    TimeOutError(1102),
    UserBreakError(1103),
    BadResponseError(1104),
    RemoveTriggersError(1201),
    RestoreTriggersError(1202),
    AfterUploadError(1203),
    AfterDownloadError(1204),
    DatabaseError(1205),

    CommunicationError(1301),
    MaxConnectionsError(1310),

    /**
     * UnknownError (9999) is also the fallback that getState returns for unknown values.
     */
    Warning(9998),
    UnknownError(9999),
	
	/**
	 * These are declared last, but their values 10 and 11 fall in the low range; lookup is by
	 * value, so declaration position does not matter.
	 */
	ReplicationBlocked(10),
	FullReplicationNeeded(11);

    /**
     * Filled in the static block below; each constant is keyed by getValue.
     */
    private static final Map<Integer, ReplicationState> _lookup = new HashMap<>();

    static {
        for (final ReplicationState attr : EnumSet.allOf(ReplicationState.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    /**
     * Example: getState(10) returns ReplicationBlocked, while getState(12) finds no entry and
     * returns UnknownError.
     */
    public static ReplicationState getState(int value) {
        ReplicationState result = _lookup.get(value);
        if (result == null) {
            result = UnknownError;
        }
        return result;
    }

    private int _value;

    ReplicationState(final int value) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }

}
