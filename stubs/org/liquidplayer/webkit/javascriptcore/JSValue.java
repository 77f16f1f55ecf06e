// Stands in for AndroidJSCore's JSValue: a value of a script run by Rhino in a JSContext.
package org.liquidplayer.webkit.javascriptcore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a raw Rhino value: isString, isNumber and isArray test its Java type, and isDate tests its
 * Rhino class name. toJSArray copies the elements, turning holes into undefined, and throws
 * JSException for a value that is not an array.
 */
public class JSValue
{
    JSContext _context;
    Object _value;

    JSValue()
    {
    }

    JSValue(JSContext context, Object value)
    {
        this._context = context;
        this._value = value;
    }

    public JSContext getContext()
    {
        return this._context;
    }

    public boolean isArray()
    {
        return this._value instanceof NativeArray;
    }

    public boolean isNumber()
    {
        return this._value instanceof Number;
    }

    public boolean isString()
    {
        return this._value instanceof CharSequence;
    }

    public boolean isBoolean()
    {
        return this._value instanceof Boolean;
    }

    public boolean isDate()
    {
        return (this._value instanceof Scriptable) && "Date".equals(((Scriptable) this._value).getClassName());
    }

    public Double toNumber()
    {
        return this._context.enter(cx -> Context.toNumber(this._value));
    }

    public Boolean toBoolean()
    {
        return Context.toBoolean(this._value);
    }

    public JSObject toObject()
    {
        return this._context.enter(cx -> new JSObject(this._context, Context.toObject(this._value, this._context._scope)));
    }

    public JSBaseArray<JSValue> toJSArray()
    {
        if (!this.isArray())
        {
            throw new JSException(this._context, "JSValue is not an array");
        }

        NativeArray array = (NativeArray) this._value;
        List<JSValue> items = new ArrayList<>();
        for (int i = 0; i < array.getLength(); i++)
        {
            Object item = array.get(i, array);
            items.add(this._context.wrap(item == Scriptable.NOT_FOUND ? Undefined.instance : item));
        }

        return new JSBaseArray<>(items);
    }

    @Override
    public String toString()
    {
        return this._context.enter(cx -> Context.toString(this._value));
    }
}
