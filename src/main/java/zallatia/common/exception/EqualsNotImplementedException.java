/*
 * Exception that carries only a description, with no message or cause.
 */
package zallatia.common.exception;

public class EqualsNotImplementedException extends LibraryException {
    public EqualsNotImplementedException(String description) {
        super(description);
    }
}
