/*
 * Exception for table pool failures, which ExceptionHandler treats as fatal, either directly or as
 * the direct cause of a PersistException.
 */
package zallatia.common.exception;

public class TablePoolException extends LibraryException {

    private static final long serialVersionUID = -8507555566634371552L;

    public TablePoolException(String description, String message, 
        Exception innerException) {
        super(description, message, innerException);
    }
    
    public TablePoolException(String description, String message) {
        super(description, message);
    }

    public TablePoolException(String description) {
        super(description);
    }
}
