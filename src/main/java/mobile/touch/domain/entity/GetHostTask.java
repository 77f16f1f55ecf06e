/*
 * Background task that resolves the local host name off the calling thread. On failure the
 * exception goes to ExceptionHandler and the result is an empty string.
 */
package mobile.touch.domain.entity;

import android.os.AsyncTask;

import zallatia.common.exception.ExceptionHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class GetHostTask extends AsyncTask<Void, Void, String> {

	@Override
	protected String doInBackground(Void... params) {
		String hostName = "";
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException exception) {
			ExceptionHandler.handleException(exception);
		}
		return hostName;
	}

}
