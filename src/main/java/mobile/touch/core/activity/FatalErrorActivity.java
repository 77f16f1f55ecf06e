/*
 * Shows a fatal-error screen and, once the activity is destroyed, ends the whole application
 * process. Closing this screen therefore always exits the application.
 */
package mobile.touch.core.activity;

import android.os.Bundle;
import android.os.Process;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import mobile.touch.controls.ErrorView;

public class FatalErrorActivity extends BaseErrorActivity
{
	private static final String ErrorMessage = Dictionary.getInstance().
			translate("264e9e3e-1713-4b75-b2a7-76d6a723a715",
			"Wystąpił błąd krytyczny, aplikacja musi zostać zamknięta.",
			ContextType.UserMessage);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ErrorView errorView = this.createErrorView();
		this.setContentView(errorView);
	}

	@Override
	protected ErrorView createErrorView()
	{
		// Fills the error view with the translated fatal message and the FatalError type.
		ErrorView errorView = new ErrorView(this, true);
		errorView.setErrorTitle(ErrorMessage);
		errorView.setErrorType(ErrorView.ErrorType.FatalError);
		return errorView;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Kills the current process and then calls System.exit, so no other screen of the
		// application survives.
		Process.killProcess(Process.myPid());
		System.exit(10);
	}
}
