/*
 * Base checked exception that keeps a user-facing description apart from the technical message.
 * ExceptionHandler shows getDescription for every subclass.
 */
package zallatia.common.exception;

public class LibraryException extends Exception {

    private static final long serialVersionUID = -1269343915828335224L;
    /**
     * This equals getMessage only for the one-argument constructor, and otherwise the two texts
     * may differ.
     */
    private final String _description;
    
    public LibraryException(String description) {
        super(description);
        _description = description;
    }
    
    public LibraryException(String description, String message) {
        super(message);
        _description = description;
    }
    
    public LibraryException(String description, String message, Exception innerException) {
        super(message, innerException);
        _description = description;        
    }
    
    /**
     * Values are appended with no separator, so create("Index: ", 3, "/", 10) describes "Index:
     * 3/10", and a null value appears as the text null.
     */
    public static LibraryException create(String description, Object... values) {
        StringBuilder builder = new StringBuilder(description);
        
        if (values != null) {
	        for (Object value : values) {
	        	builder.append(value);
	        }
        }        
        
        return new LibraryException(builder.toString());
    }
    
    public String getDescription() {
        return _description;
    }
}
