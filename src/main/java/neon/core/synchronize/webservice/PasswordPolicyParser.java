/*
 * Holds tag strings for a password-policy reply and an error message exposed through
 * getErrorMessage. As a SAX DefaultHandler subclass, it inherits callbacks that do nothing unless
 * overridden.
 */
package neon.core.synchronize.webservice;

import org.xml.sax.helpers.DefaultHandler;

public class PasswordPolicyParser extends DefaultHandler
{    
    /**
     * These constants include the angle brackets, so they stand for raw opening-tag text rather
     * than bare element names.
     */
    private final static String RootNode                    = "<UserAuthenticationPasswordPolice>";
    private final static String MinimumPasswordAgeNode      = "<MinimumPasswordAge>";
    private final static String MaximumPasswordAgeNode      = "<MaximumPasswordAge>";    
    private final static String IsPasswordChangedNode       = "<IsPasswordChanged>";
    private final static String PasswordExpirationDateNode  = "<PasswordExpirationDate>";
    
    private final static String ExceptionInfoNode           = "<ExceptionInfo>";
    
    public PasswordPolicyParser() {   }
    
    private String _errorMessage;

    public String getErrorMessage()
    {
        return _errorMessage;
    }    
}
