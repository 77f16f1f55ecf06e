/*
 * Shows a message dialog from intent extras: the title, the message and a message type, where type
 * 3 adds the error icon. Its only button, labelled "OK", closes the activity, and so does a tap on
 * the plain background view returned as content.
 */
package mobile.touch.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import mobile.touch.core.R;

public class TransparentMessageActivity
	extends Activity
{
	/**
	 * Keys of the intent extras read in createView.
	 */
	private static final String MESSAGE = "Message";
	private static final String OK_BUTTON = "OK";
	private static final String MESSAGE_TYPE = "MessageType";
	private static final String TITLE = "Title";

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View view = createView();
		setContentView(view);
	}

	private View createView()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String title = bundle.getString(TITLE);
		String message = bundle.getString(MESSAGE);

		// getInt returns 0 when the extra is missing, so the dialog is then created without the
		// error icon.
		Integer messageType = (Integer) bundle.getInt(MESSAGE_TYPE);

		// The empty view is the activity's content; tapping it closes the activity.
		View view = new View(this);
		view.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		MessageDialog dialog = new MessageDialog();
		try
		{
			// 3: error message type
			if (messageType == 3)
				dialog.createDialog(this, title, message, R.drawable.error_white);
			else
				dialog.createDialog(this, title, message);
			// Only the cancel button is labelled and styled. Its listener finishes the activity
			// and returns false.
			dialog.setCancelButtonText(OK_BUTTON);
			dialog.setCancelButtonStyle(ButtonStyle.Blue);

			dialog.showDialog();
			dialog.setCancelButtonListener(new OnClickListener()
			{
				@Override
				public boolean onClick(View view) throws Exception
				{
					finish();
					return false;
				}
			});
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		return view;
	}
}
