package zallatia.common;

import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The device identifier: the one kept in the preferences, else the telephony id, else a random
 * UUID. A newly found id is stored, so later calls return the same value.
 */
public class DeviceId
{
	private final TelephonyManager _telephonyManager;
	private final IUserPreferences _preferences;

	public DeviceId(TelephonyManager telephonyManager, IUserPreferences preferences)
	{
		_telephonyManager = telephonyManager;
		_preferences = preferences;
	}

	public String getDeviceId()
	{
		String result = _preferences.getDeviceId();

		if (result == null || result.isEmpty())
		{
			result = getTelephonyId();

			if (result == null || result.isEmpty())
				result = UUID.randomUUID().toString();

			_preferences.setDeviceId(result);
		}

		return result;
	}

	private String getTelephonyId()
	{
		String result = null;

		if (_telephonyManager != null)
		{
			try
			{
				result = _telephonyManager.getDeviceId();
			}
			catch (SecurityException ex)
			{
				// Without READ_PHONE_STATE (or on Android 10 and later) no telephony id is given.
			}
		}

		return result;
	}
}
