/*
 * Checked exception that carries a ReplicationState alongside the message and optional cause.
 * Constructors without a state argument leave the state at UnknownError. The class is
 * package-private, so only code in this package can create it or name its type.
 */
package zallatia.replication;

class ReplicationException extends Exception {

    private static final long serialVersionUID = -8887487881791881807L;

    /**
     * The initializer runs before any constructor body, so constructors given a state overwrite
     * this default.
     */
    private ReplicationState _state = ReplicationState.UnknownError;

    public ReplicationException(final String message) {
        super(message);

    }

    public ReplicationException(final String message, final ReplicationState state) {
        super(message);
        _state = state;
    }


    public ReplicationException(final String message, final Exception innerException) {
        super(message, innerException);
    }

    public ReplicationException(final String message, final Exception innerException, final ReplicationState state) {
        super(message, innerException);
        _state = state;
    }

    public ReplicationState getState() {
        return _state;
    }

}
