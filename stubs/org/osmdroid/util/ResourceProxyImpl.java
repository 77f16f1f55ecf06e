// Stands in for osmdroid's ResourceProxyImpl: resources taken from the app's Context.
package org.osmdroid.util;

import android.content.Context;

import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl implements ResourceProxy
{
    private final Context _context;

    public ResourceProxyImpl(Context context)
    {
        this._context = context;
    }
}
