// Stands in for AndroidJSCore's JSException: a script error raised in or reported by a JSContext.
package org.liquidplayer.webkit.javascriptcore;

public class JSException extends RuntimeException
{
    public JSException(JSContext context, String message)
    {
        super(message);
    }

    @Override
    public String toString()
    {
        return this.getMessage();
    }
}
