package mobile.touch.domain.entity.communication;

/**
 * Int codes for ordering content. Only 1 to 4 are defined, so any other number matches no mode.
 */
public class CommunicationContentSequenceMode
{
	/*
	 * Content sequenced by identifier.
	 */
	public static final int ByIdentifier = 1;

	/*
	 * Content sorted alphabetically.
	 */
	public static final int Alphabetically = 2;

	/*
	 * Content sorted by schedule start date.
	 */
	public static final int AccordingToScheduleStartDate = 3;

	/*
	 * Content sorted by schedule start date, split into current and upcoming.
	 */
	public static final int AccordingToScheduleStartDateSplitedByCurrentAndUpcoming = 4;
}
