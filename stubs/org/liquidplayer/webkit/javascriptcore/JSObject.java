// Stands in for AndroidJSCore's JSObject: a script object whose class's public methods Rhino calls as functions.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Exposes each public, non-static, non-synthetic method declared directly on the given class as a
 * script function. Arguments are converted by the parameter types, and missing arguments are
 * passed as undefined. An exception from the method is rethrown into the script. Passing JSObject
 * or JSContext itself defines nothing.
 */
public class JSObject extends JSValue
{
    JSObject()
    {
    }

    JSObject(JSContext context, Scriptable object)
    {
        super(context, object);
    }

    public JSObject(JSContext context, Class<?> iface)
    {
        super(context, null);
        this._value = context.enter(cx -> cx.newObject(context._scope));
        this.defineMethods(iface);
    }

    public void property(String name, Object value)
    {
        this._context.enter(cx ->
        {
            ScriptableObject.putProperty((Scriptable) this._value, name, this._context.toScript(cx, value));
            return null;
        });
    }

    void defineMethods(Class<?> iface)
    {
        if ((iface == JSObject.class) || (iface == JSContext.class))
        {
            return;
        }

        Scriptable target = (Scriptable) this._value;
        for (Method method : iface.getDeclaredMethods())
        {
            int modifiers = method.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !method.isSynthetic())
            {
                method.setAccessible(true);
                BaseFunction function = new MethodFunction(method);
                function.setParentScope(this._context._scope);
                function.setPrototype(ScriptableObject.getFunctionPrototype(this._context._scope));
                ScriptableObject.putProperty(target, method.getName(), function);
            }
        }
    }

    private final class MethodFunction extends BaseFunction
    {
        private final Method _method;

        MethodFunction(Method method)
        {
            this._method = method;
        }

        @Override
        public String getFunctionName()
        {
            return this._method.getName();
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
        {
            JSContext context = JSObject.this._context;
            Class<?>[] types = this._method.getParameterTypes();
            Object[] javaArgs = new Object[types.length];
            for (int i = 0; i < types.length; i++)
            {
                javaArgs[i] = context.toJava(i < args.length ? args[i] : Undefined.instance, types[i]);
            }

            Object result;
            context.beginCall();
            try
            {
                result = this._method.invoke(JSObject.this, javaArgs);
            }
            catch (InvocationTargetException e)
            {
                throw Context.throwAsScriptRuntimeEx(e.getCause());
            }
            catch (IllegalAccessException e)
            {
                throw Context.throwAsScriptRuntimeEx(e);
            }
            finally
            {
                context.endCall();
            }

            context.raisePendingException(cx);
            return (this._method.getReturnType() == void.class) ? Undefined.instance : context.toScript(cx, result);
        }
    }
}
