/*
 * Integer codes 1 to 8 for survey availability modes. They are plain int constants, so nothing
 * checks that a stored value falls within this range.
 */
package mobile.touch.domain.entity.survey;

public class SurveyAvailabilityMode
{
    public static final int BeforeSchedule = 1;

    public static final int DuringSchedule = 2;

    public static final int UpToScheduleEnd = 3;

    public static final int DuringActivity = 4;

    public static final int AfterScheduleEnd = 5;

    public static final int Always = 6;

    public static final int LimitedTimeBeforeBeginning = 7;

    public static final int LimitedTimeAfterEnd = 8;
}
