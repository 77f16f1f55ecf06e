// Stands in for AndroidJSCore's JSContext: a script global scope whose scripts Rhino (interpreted mode) runs.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class JSContext extends JSObject
{
    public interface IJSExceptionHandler
    {
        void handle(JSException exception);
    }

    ScriptableObject _scope;
    private IJSExceptionHandler _exceptionHandler;
    private JSException _pendingException;
    private int _callDepth;

    public JSContext(Class<?> iface)
    {
        this._context = this;
        this._scope = this.enter(cx -> cx.initSafeStandardObjects());
        this._value = this._scope;
        this.defineMethods(iface);
    }

    public void setExceptionHandler(IJSExceptionHandler handler)
    {
        this._exceptionHandler = handler;
    }

    public JSValue evaluateScript(String script)
    {
        try
        {
            return this.wrap(this.enter(cx -> cx.evaluateString(this._scope, script, "script", 1, null)));
        }
        catch (RhinoException e)
        {
            this.throwJSException(new JSException(this, describe(e)));
            return this.wrap(Undefined.instance);
        }
    }

    public void throwJSException(JSException exception)
    {
        if (this._callDepth > 0)
        {
            this._pendingException = exception;
        }
        else if (this._exceptionHandler != null)
        {
            this._exceptionHandler.handle(exception);
        }
        else
        {
            throw exception;
        }
    }

    <T> T enter(Function<Context, T> action)
    {
        Context cx = ContextFactory.getGlobal().enterContext();
        try
        {
            cx.setOptimizationLevel(-1);
            // Rhino's VERSION_ES6 mode implements only part of ES2015, for example no class
            // syntax, so scripts that JavaScriptCore under AndroidJSCore runs may fail to parse
            // here.
            cx.setLanguageVersion(Context.VERSION_ES6);
            return action.apply(cx);
        }
        finally
        {
            Context.exit();
        }
    }

    void beginCall()
    {
        this._callDepth++;
    }

    void endCall()
    {
        this._callDepth--;
    }

    void raisePendingException(Context cx)
    {
        JSException exception = this._pendingException;
        this._pendingException = null;
        if (exception != null)
        {
            Scriptable error = cx.newObject(this._scope, "Error", new Object[] { exception.getMessage() });
            throw new JavaScriptException(error, "script", 0);
        }
    }

    JSValue wrap(Object value)
    {
        return (value instanceof Scriptable) ? new JSObject(this, (Scriptable) value) : new JSValue(this, value);
    }

    Object toScript(Context cx, Object value)
    {
        Object result;
        if (value instanceof JSValue)
        {
            result = ((JSValue) value)._value;
        }
        else if ((value == null) || (value instanceof Boolean) || (value instanceof String))
        {
            result = value;
        }
        else if (value instanceof Number)
        {
            result = ((Number) value).doubleValue();
        }
        else if (value instanceof Date)
        {
            result = cx.newObject(this._scope, "Date", new Object[] { (double) ((Date) value).getTime() });
        }
        else
        {
            result = value.toString();
        }

        return result;
    }

    Object toJava(Object value, Class<?> type)
    {
        boolean missing = (value == null) || (value instanceof Undefined);
        Object result;
        if (type == String.class)
        {
            result = missing ? null : Context.toString(value);
        }
        else if ((type == int.class) || (type == Integer.class))
        {
            result = (missing && type == Integer.class) ? null : (int) Context.toNumber(value);
        }
        else if ((type == long.class) || (type == Long.class))
        {
            result = (missing && type == Long.class) ? null : (long) Context.toNumber(value);
        }
        else if ((type == double.class) || (type == Double.class))
        {
            result = (missing && type == Double.class) ? null : Context.toNumber(value);
        }
        else if ((type == boolean.class) || (type == Boolean.class))
        {
            result = (missing && type == Boolean.class) ? null : Context.toBoolean(value);
        }
        else if (Map.class.isAssignableFrom(type))
        {
            Map<String, JSValue> map = null;
            if (value instanceof ScriptableObject)
            {
                ScriptableObject object = (ScriptableObject) value;
                map = new LinkedHashMap<>();
                for (Object id : object.getIds())
                {
                    Object item = (id instanceof Integer) ? ScriptableObject.getProperty(object, (Integer) id)
                            : ScriptableObject.getProperty(object, String.valueOf(id));
                    map.put(String.valueOf(id), this.wrap(item));
                }
            }
            result = map;
        }
        else if (JSValue.class.isAssignableFrom(type))
        {
            result = missing ? null : this.wrap(value);
        }
        else
        {
            result = missing ? null : Context.jsToJava(value, type);
        }

        return result;
    }

    private static String describe(RhinoException e)
    {
        if (e instanceof EcmaError)
        {
            return ((EcmaError) e).getName() + ": " + ((EcmaError) e).getErrorMessage();
        }

        return e.details();
    }
}
