/*
 * Wraps a HeaderDiscountView that is built once in the constructor and returns that same instance
 * from every createView call.
 */
package mobile.touch.core.staticcontainers.headerdiscount;

import android.content.Context;

import zallatia.common.IControlContainer;
import zallatia.common.entity.EntityData;

import neon.core.ITouchWindow;

public class HeaderDiscountWindow implements ITouchWindow
{
	private final IControlContainer _contentView;
	
	public HeaderDiscountWindow(Context context, EntityData componentData) throws Exception
	{
		_contentView = new HeaderDiscountView(context, componentData);
	}

	@Override
	public IControlContainer createView()
	{
		return _contentView;
	}
}
