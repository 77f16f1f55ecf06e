/*
 * Static logging helpers that write to the Android log only while Debug.isDebug() is true. The
 * description/message and varargs overloads first build one string and then pass it to the LogType
 * overload, which picks Log.e, Log.d or Log.w and uses Tag.getName() as the tag.
 */
package zallatia.common;

import android.util.Log;

public class Logger {

	//region - Public open methods -

	public static void logMessage(LogType logType, String description, String message) {

		String logMessage = buildMessage(description, message);

		logMessage(logType, logMessage);
	}

	public static void logMessage(LogType logType, Object... messages) {

		String message = SpannableTextUtils.joinAsText(messages);
		logMessage(logType, message);
	}

	public static void logMessage(LogType logType, String message) {

		// Nothing is written outside debug mode, and a null message is dropped without error.
		if ((Debug.isDebug() == true) && (message != null)) {

			String tag = Tag.getName();

			switch (logType) {
				case Error:
					Log.e(tag, message);
					break;

				case Debug:
					Log.d(tag, message);
					break;

				case Warning:
					Log.w(tag, message);
					break;
			}
		}
	}

	//endregion

	//region - Private open methods -

	private static String buildMessage(String description, String message) {

		// A null description throws NullPointerException in the StringBuilder constructor, while a
		// null message leaves the description alone; ("Load", "failed") gives "Load failed".
		StringBuilder builder = new StringBuilder(description);

		if (message != null) {

			builder.append(' ');
			builder.append(message);
		}

		String result = builder.toString();

		return result;
	}

	//endregion

	//region - Public enums -

	public enum LogType
	{
		Error,
		Warning,
		Debug,
	}

	//endregion
}
