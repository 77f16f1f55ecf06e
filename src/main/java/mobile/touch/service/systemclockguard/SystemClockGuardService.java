package mobile.touch.service.systemclockguard;

import android.text.format.DateFormat;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.Date;
import zallatia.common.ValueEncoder;

import java.util.Calendar;

import mobile.touch.domain.entity.SessionLog;

/**
 * Klasa serwisu odpowiedzialna za logikę operującą na kodzie autoryzującym zmianę daty systemowej.
 */
public class SystemClockGuardService
{
	private static final int[] _indexes = new int[] { 6, 4, 12, 10, 18, 16, 28, 22 };

	/**
	 * Sprawdza czy podany kod jest prawidłowy w tym dniu.
	 * @param clockChangeCode kod autoryzacja zmiany czasu.
	 */
	public boolean isValidCode(String clockChangeCode)
	{
		boolean isValidCode = false;

		ApplicationInfo appInfo = ApplicationContext.getInstance().getApplicationInfo();

		if (appInfo != null && clockChangeCode != null && clockChangeCode.length() == 8)
		{
			Date beginDate = new Date(Calendar.getInstance().getTime());

			String value = DateFormat.format("yyyyMMdd", beginDate).toString() + String.valueOf(appInfo.getUserId());

			try
			{
				String encodedValue = ValueEncoder.encode(value, "SHA-1");

				String checkCode = "";

				if (encodedValue != null && clockChangeCode != null)
				{
					checkCode = checkCode + encodedValue.charAt(_indexes[1]) + encodedValue.charAt(_indexes[0]) + encodedValue.charAt(_indexes[3])+ encodedValue.charAt(_indexes[2]) + encodedValue.charAt(_indexes[5]) + encodedValue.charAt(_indexes[4])
	   										 + encodedValue.charAt(_indexes[7]) + encodedValue.charAt(_indexes[6]);

					isValidCode = (checkCode.compareToIgnoreCase(clockChangeCode) == 0);
				}
			}
			catch(Exception ex)
			{

			}		}


		return isValidCode;
	}

	/**
	 * Ustawia dane w sesji logowania, prosi o zakończenie sesji.
	 * @param isUserChangedSystemClock CZy użytkownik zmienił datę systemową.
	 * @param isUserRequestEndSession CZy żądamy zamknięcia sesji.
	 */
	public void saveSession(boolean isUserChangedSystemClock, boolean isUserRequestEndSession) throws Exception
	{
		SessionLog sessionLog = SessionLog.getCurrentSessionLog();

		if (sessionLog != null)
		{
			sessionLog.setUserChangedSystemClock(isUserChangedSystemClock);

			if (isUserRequestEndSession)
			{
				sessionLog.endSession();
			}

			sessionLog.persist();
		}
	}

	/**
	 * Ustawia dane w sesji logowania.
	 * @param isUserChangedSystemClock CZy użytkownik zmienił datę systemową.
	 */
	public void saveSession(boolean isUserChangedSystemClock) throws Exception
	{
		this.saveSession(isUserChangedSystemClock, false);
	}
}
