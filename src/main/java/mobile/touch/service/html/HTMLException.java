/*
 * Checked exception that carries only a detail message and no cause.
 */
package mobile.touch.service.html;

public class HTMLException extends Exception
{
    public HTMLException(String detailMessage)
    {
        super(detailMessage);
    }
}
