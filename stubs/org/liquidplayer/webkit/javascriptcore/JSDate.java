// Stands in for AndroidJSCore's JSDate: parses dates with the script engine's (Rhino's) Date.parse.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Returns Rhino's Date.parse result in milliseconds, or null when it yields NaN.
 */
public class JSDate extends JSObject
{
    private JSDate()
    {
    }

    public static Long parse(JSContext context, String string)
    {
        double millis = context.enter(cx ->
        {
            Scriptable date = (Scriptable) ScriptableObject.getProperty(context._scope, "Date");
            Function parse = (Function) ScriptableObject.getProperty(date, "parse");
            return Context.toNumber(parse.call(cx, context._scope, date, new Object[] { string }));
        });

        return Double.isNaN(millis) ? null : (long) millis;
    }
}
