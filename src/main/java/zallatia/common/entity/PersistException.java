/*
 * Checked exception for persistence failures, thrown either bare or with a message and a cause.
 */
package zallatia.common.entity;

public class PersistException extends Exception {

    private static final long serialVersionUID = -5934682453233143594L;

    public PersistException() {
    }

    public PersistException(String message, Exception exc) {
        super(message, exc);
    }
}
