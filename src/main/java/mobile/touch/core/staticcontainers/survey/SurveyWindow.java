/*
 * Adapts a SurveyMainView to ITouchWindow. The view is built once in the constructor from the
 * context and entity data, and createView returns that same instance on every call.
 */
package mobile.touch.core.staticcontainers.survey;

import android.content.Context;

import zallatia.common.IControlContainer;
import zallatia.common.entity.EntityData;

import neon.core.ITouchWindow;

public class SurveyWindow
	implements ITouchWindow
{
	private final IControlContainer _contentView;
	
	public SurveyWindow(Context context, EntityData componentData)
		throws Exception
	{
		_contentView = new SurveyMainView(context, componentData);
	}
	
	@Override
	public IControlContainer createView()
	{
		return _contentView;
	}
}
