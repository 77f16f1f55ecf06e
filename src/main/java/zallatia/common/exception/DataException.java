/*
 * Exception for data errors, which ExceptionHandler shows as a data error instead of a general
 * application error.
 */
package zallatia.common.exception;

public class DataException extends LibraryException {

    private static final long serialVersionUID = -6023158551890410109L;

    public DataException(String description) {
        super(description);
    }

    // DataException z opisem
    public DataException(String description, String message) {
        super(description, message);
    }

    /**
     * The description is kept for users, and the message and inner exception become the Exception
     * message and cause.
     */
    public DataException(String description, String message, Exception innerException) {
        super(description, message, innerException);
    }
}
