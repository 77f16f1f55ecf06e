/*
 * Appends a week marker to a date text being built: a bullet separator, a translated short week
 * label and the calendar's week of the year. For example, week 7 adds the separator, the label and
 * then 7.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.util.Calendar;

public class DateUtils {
	
	private static final String BULLET_SEPARATOR=" \u2022 ";
	
	public static final String WEEK_SHORT_NAME_TRANSLATE=Dictionary.getInstance().translate("b78b858d-4a0d-4dbb-80b7-9799453f8bc8","T", ContextType.UserMessage);
	
	public static void addWeekNumber(StringBuilder dateDisplayValueBuilder,Calendar date){
		dateDisplayValueBuilder.append(BULLET_SEPARATOR);
		dateDisplayValueBuilder.append(WEEK_SHORT_NAME_TRANSLATE);
		dateDisplayValueBuilder.append(date.get(Calendar.WEEK_OF_YEAR));
	}


}
