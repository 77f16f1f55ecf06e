/*
 * Declares a factory that builds a control container from a context, window id, record data and
 * entity id, and may throw any exception.
 */
package neon.core.staticcontainers;

import android.content.Context;

import zallatia.common.IControlContainer;
import zallatia.common.entity.EntityData;

public interface IWindowFactory
{
	IControlContainer createWindow(Context context, int windowId, EntityData recordData, int entityId)throws Exception ;
}
