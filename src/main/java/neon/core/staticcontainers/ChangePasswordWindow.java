/*
 * Puts a password view in a touch window. The constructor builds the view from the activity, cast
 * to Context, then reads the optional "CanExit" container property to decide whether the view lets
 * the user exit. createView returns that same view.
 */
package neon.core.staticcontainers;

import android.content.Context;

import zallatia.common.IActivity;
import zallatia.common.IControlContainer;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import neon.core.ITouchWindow;
import neon.core.entity.EntityType;
import neon.core.password.PasswordView;

public class ChangePasswordWindow implements ITouchWindow
{
	PasswordView _passwordView;
	
	public ChangePasswordWindow(IActivity activity, EntityData staticComponentData)
	{
		_passwordView= new PasswordView((Context) activity);
		
		initialize(staticComponentData);
	}

	@Override
	public IControlContainer createView()
	{
		return _passwordView;
	}

	private void initialize(EntityData staticComponentData)
	{
		// Null data or an absent property leaves the view's own default exit setting untouched.
		if(staticComponentData != null)
		{
			try
			{
				Object canExit = staticComponentData.getValue(EntityType.ContainerProperties.getEntity(), "CanExit");
				
				if(canExit != null)
				{
					boolean isExitPossible = (Boolean)canExit;
					_passwordView.setIsExitPossible(isExitPossible);
				}
			}
			catch (LibraryException e)
			{
				// A read failure is passed to the shared handler instead of failing the
				// constructor.
				ExceptionHandler.handleException(e);
			}
		}
	}
}
