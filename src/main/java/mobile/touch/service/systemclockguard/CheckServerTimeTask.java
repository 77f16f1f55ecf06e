/*
 * Checks in the background whether the device clock differs from network time by more than the
 * application's allowed limit. onPreExecute may show a progress dialog, doInBackground queries the
 * shared NtpTrustedTime instance and compares its time with System.currentTimeMillis, and
 * onPostExecute closes the dialog. The task returns true within the limit, false beyond it, and
 * null when no server time was obtained.
 */
package mobile.touch.service.systemclockguard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;

import mobile.touch.core.TouchApplication;

/**
 * Klasa zadania wykonywana w tle sprawdzająca czy data systemowa różni się od czasu na serwerze.
 */
public class CheckServerTimeTask extends AsyncTask<Boolean, Void, Boolean>
{
	private static final String ProgressMessage = Dictionary.getInstance().translate(
			"86c56eab-e7aa-4157-bcf2-c7f6b1d2b44f",
			"Trwa sprawdzanie czasu na serwerze...",
			ContextType.UserMessage);

	private static final String ProgressTitle = Dictionary.getInstance().translate(
			"6259104d-8dc3-4949-9d0f-e0ded8d03bd3",
			"Serwer czasu",
			ContextType.UserMessage);
	
	/**
	 * Must be set before execute, because onPreExecute and onPostExecute both read it.
	 */
	private boolean _blockActivity;
	private final TouchApplication _app;
	private final Activity _activity;
	private ProgressDialog _progressDialog;
	
	/**
	 * Konstruktor.
	 * @param app obiekt aplikacji
	 * @param activity activity, podłączający wątci do działającego okna
	 */
	public CheckServerTimeTask(TouchApplication app, Activity activity)
	{
		_app = app;
		_activity = activity;
	}

	/**
	 * Ustaw czy wyświetlać podczas pobierania daty okno blokujące.
	 * @param blockActivity
	 */
	public void setBlockActivity(boolean blockActivity)
	{
		_blockActivity = blockActivity;
	}
	
	@Override
	protected Boolean doInBackground(Boolean... params)
	{
		// null, gdy nie udało się pobrać czasu z serwera
		Boolean boolResult = null;
		// execute needs at least one argument; null leaves the singleton's server mode as it was,
		// and a non-null value stays set for later calls.
		Boolean checkAllServers = params[0];
		Long serverTime = null;
		
		try
		{			
			NtpTrustedTime ntpTime = NtpTrustedTime.getInstance(_app);
			
			if (checkAllServers != null)
			{					
				ntpTime.setCheckAllServers(checkAllServers);
			}					
			
			// When no server answers, serverTime stays null and the task returns null, not false.
			if (ntpTime.forceRefresh()) 
			{
				serverTime = ntpTime.currentTimeMillis();
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
		
		long systemTime = System.currentTimeMillis();
		
		long maxDiffTime = _app.getMaxDiffTime();

		if (serverTime != null)
		{
			// Example: system 10000, server 7000 gives diff 3000; with a limit of 5000 the result
			// is true.
			long diff = Math.abs(systemTime - serverTime);

			boolResult = (diff <= maxDiffTime);
		}
		
		return boolResult;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if (_progressDialog != null)
		{
			_progressDialog.dismiss();
		}

		// An unreachable server (null) never flags a clock change; only a confirmed mismatch does,
		// and only when not blocking.
		if (!_blockActivity && result != null && !result)
		{
			try
			{
				_app.setSystemClockChanged();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
		
		super.onPostExecute(result);
	}
	
	
	@Override
	protected void onPreExecute()
	{
		if (_blockActivity && _activity != null)
		{
			_progressDialog = ProgressDialog.show(_activity, ProgressTitle, ProgressMessage);
			_progressDialog.show();
		}
		
		super.onPreExecute();
	}
}
