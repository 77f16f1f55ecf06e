/*
 * Checked exception for a failed validation operation that carries an integer status along with
 * its message and cause.
 */
package zallatia.common.entity;

/**
 * Validation operation exception
 */
public class ValidationOperationException extends Exception {

    private static final long serialVersionUID = -5934682453233143594L;

    public ValidationOperationException() {
    }

    public ValidationOperationException(Integer status, String message, Exception exc) {
        super(message, exc);
        _status = status;
    }

    /**
     * Null when the no-argument constructor was used.
     */
    public Integer getStatus() {
        return _status;
    }

    private Integer _status;
}
