/*
 * Shows an error screen whose title, message and footer come from the starting intent's extras.
 * The intent must carry extras.
 */
package mobile.touch.core.activity;

import android.content.Intent;
import android.os.Bundle;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import mobile.touch.controls.ErrorView;

public class ErrorActivity extends BaseErrorActivity
{
	private static final String _errorTitle = Dictionary.getInstance().translate("b13102f0-b955-4dbd-afa2-5093822488d4", "Wystąpił błąd w aplikacji.", ContextType.UserMessage);

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		ErrorView errorView = this.createErrorView();
		this.setContentView(errorView);
	}
	
	@Override
	protected ErrorView createErrorView()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		// Falls back to the translated general error title when no title was passed.
		String errorTitle = bundle.getString("ErrorTitle");
		
		if (errorTitle == null)
			errorTitle = _errorTitle;
		
		String errorMessage = bundle.getString("ErrorMessage");
		
		// The footer is shown unless the caller explicitly passes false.
		boolean showFooter = bundle.getBoolean("ErrorShowFooter", true);
		
		ErrorView errorView = new ErrorView(this, showFooter);
		
		errorView.setErrorTitle(errorTitle);
		errorView.setErrorMessage(errorMessage);
		errorView.setErrorType(ErrorView.ErrorType.Error);
		
		return errorView;
	}
}
