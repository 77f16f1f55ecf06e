/*
 * Exception for sync state update failures, which ExceptionHandler always shows as fatal.
 */
package zallatia.common.exception;

public class UpdateSynchStateException extends LibraryException {

    public UpdateSynchStateException(String description, String message, 
        Exception innerException) {
        super(description, message, innerException);
    }
}
