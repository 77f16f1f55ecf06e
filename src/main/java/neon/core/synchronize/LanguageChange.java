/*
 * Lets the user pick a language from a list fetched over the network. showList opens the system
 * settings when offline. Otherwise it cancels any running fetch, shows a progress dialog and
 * starts a NetworkTask. The response handler dismisses the progress dialog, then resolves a single
 * language by itself or fills a single-choice dialog. The chosen language id and the language
 * count reach OnLanguageSelected, and skipping reaches OnSkipLanguageChange. After an error, a
 * message dialog offers Try again, which calls showList again. The enableCancel, setShowIfOnlyOne
 * and setSkipIfOne flags are read only when a response arrives.
 */
package neon.core.synchronize;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;

import zallatia.common.Connectivity;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.List;

import neon.core.R;

public class LanguageChange
{
	private static final String LanguageChangeDialogTitle = "Select language"; 
	private static final String ErrorText = "Error";
	private static final String SkipText = "Skip";
	private static final String ReadyText = "Ready";
	private static final String TryAgainText = "Try again";
	private static final String PleaseWaitText = "Please wait";
	
	private final Context _context;
	/**
	 * When false, a result with exactly one language bypasses the choice dialog.
	 */
	private boolean _showIfOnlyOne;
	/**
	 * Used only in the single-language bypass: true calls the skip callback, false selects that
	 * language directly.
	 */
	private boolean _skipIfOne;
	private boolean _enableCancel;
	private MessageDialog _errorDialog;
	private OnLanguageSelected _onLanguageSelected;
	private OnSkipLanguageChange _onSkipLanguageChange;
	private ProgressDialog _progressDialog;
	private NetworkTask _languageListTask;
	/**
	 * Reset to 0 by each showList and set from the fetched list. It is passed along with every
	 * selection.
	 */
	private int _languageCount;
	
	private ChoiceListCustomDataSourceDialog _languageChoiceDialog;
	
	private OnSelectedChanged _languageSelectedChanged = new OnSelectedChanged() 
	{
		@Override
		public void selectedChanged() throws Exception 
		{
			// The value of each row is the language id that onOk stored in it.
			ChoiceListRow selectedRow = _languageChoiceDialog.getSelectedItem();
			
			Integer languageId = (Integer) selectedRow.getValue();
		
			if (_onLanguageSelected != null)
			{
				_onLanguageSelected.languageSelected(languageId, _languageCount);
			}
		}
	};
	
	private View.OnClickListener _onCancelClickedListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			handleOnSkipLanguageChange();
		}
	};
	
	private OnWebServiceResponse _onLanguageListWebServiceResponse = new OnWebServiceResponse() 
	{
		@Override
		public void onOk() throws Exception 
		{
			_progressDialog.dismiss();
			
			List<Pair<Integer, String>> languageList = _languageListTask.getLanguageList();
		
			_languageCount = languageList.size();
			
			// Example: one language with _showIfOnlyOne false and _skipIfOne false calls
			// languageSelected(id, 1) with no dialog. Two languages always show the dialog.
			if (_languageCount == 1 && _showIfOnlyOne == false)
			{
				Pair<Integer, String> languageItem = languageList.get(0);
				Integer languageId = languageItem.first;
				
				if (_skipIfOne)
				{
					handleOnSkipLanguageChange();
				}
				else
				{
					if (_onLanguageSelected != null)
						_onLanguageSelected.languageSelected(languageId, _languageCount);
				}
			}
			else
			{
				_languageChoiceDialog.setChoiceActionText(ReadyText);
				_languageChoiceDialog.setChoiceCancelText(SkipText);
				// The Skip button appears only when enableCancel(true) was called.
				_languageChoiceDialog.setChoiceCancelButtonVisible(_enableCancel);
				
				List<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();
				
				for (Pair<Integer, String> languageItem : languageList)
				{
					Integer languageId = languageItem.first;
					String laguageName = languageItem.second;
					
					// The row id is its 0-based position in the fetched order, and the row value
					// carries the language id.
					final int id = dataSource.size();
					ChoiceListRow row = new ChoiceListRow(id, laguageName, languageId);
					
					dataSource.add(row);
				}
	
				_languageChoiceDialog.setDataSource(dataSource);
				_languageChoiceDialog.showList();
			}
		}
	
		@Override
		public void onError(String message, Integer errorCode) throws Exception 
		{
			// The progress dialog is dismissed first so it does not stay up behind the error
			// dialog.
			_progressDialog.dismiss();
			
			_errorDialog.setMessage(message);
			_errorDialog.showDialog();
		}
	};
	
	private OnClickListener _tryAgainListener = new OnClickListener() 
	{
		@Override
		public boolean onClick(View v) 
		{
			// Try again repeats the whole fetch, including the connectivity check.
			showList();
			return true;
		}
	};

	public LanguageChange(Context context) throws Exception
	{
		_context = context;
		// Both dialogs are built once here and reused by every showList call.
		initialize();
	}
	
	public void enableCancel(boolean enableCancel)
	{
		_enableCancel = enableCancel;
	}
	
	public void setOnLanguageSelected(OnLanguageSelected onLanguageSelected)
	{
		_onLanguageSelected = onLanguageSelected;
	}
	
	public void setOnSkipLanguageChange(OnSkipLanguageChange onSkipLanguageChange)
	{
		_onSkipLanguageChange = onSkipLanguageChange;
	}
	
	public void setShowIfOnlyOne(boolean show)
	{
		_showIfOnlyOne = show;
	}
	
	public void setSkipIfOne(boolean skip)
	{
		_skipIfOne = skip;
	}
	
	public void showList()
	{
		boolean isConnection = Connectivity.isConnected(_context);

		if (isConnection)
		{
			// Cancels an earlier fetch, for example when Try again is pressed, so that only one
			// task runs.
			if (_languageListTask != null)
			{
				_languageListTask.cancel(true);
				_languageListTask = null;
			}
						
			_languageCount = 0;
			
			// An indeterminate progress dialog with no title.
			_progressDialog = ProgressDialog.show(_context, null, PleaseWaitText, true);
			_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_progressDialog.show();
			
			_languageListTask = new NetworkTask(_onLanguageListWebServiceResponse, true);
			_languageListTask.execute(NetworkTask.TaskType.LanguageChange);
				
		}
		else
		{
			// When offline, no fetch starts and no callback fires; the user is sent to the system
			// settings instead.
			_context.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
		}
	}
	
	private void handleOnSkipLanguageChange()
	{
		if (_onSkipLanguageChange != null)
			_onSkipLanguageChange.onSkip();
	}
	
	private void initialize() throws Exception
	{
		_languageChoiceDialog = new ChoiceListCustomDataSourceDialog(_context);
		_languageChoiceDialog.setChoiceDialogTitle(LanguageChangeDialogTitle);
		// single choice
		_languageChoiceDialog.setChoiceMode(1);
		_languageChoiceDialog.setOnSelectedValues(_languageSelectedChanged);
		_languageChoiceDialog.setOnCancelClickedListener(_onCancelClickedListener);
		_languageChoiceDialog.setEnableConfirmationMode(true);
		
		_errorDialog = new MessageDialog();
		// The message starts empty; onError fills it with the error text.
		_errorDialog.createDialog(_context, ErrorText, "", R.drawable.error_icon);
		_errorDialog.setActionButtonListener(_tryAgainListener);
		_errorDialog.setActionButtonText(TryAgainText);
	}
}
