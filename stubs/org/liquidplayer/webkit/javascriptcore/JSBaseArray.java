// Stands in for AndroidJSCore's JSBaseArray: the elements of a script array, read from Rhino.
package org.liquidplayer.webkit.javascriptcore;

import java.util.List;

public class JSBaseArray<T>
{
    private final List<T> _items;

    JSBaseArray(List<T> items)
    {
        this._items = items;
    }

    public int size()
    {
        return this._items.size();
    }

    public T get(int index)
    {
        return this._items.get(index);
    }
}
