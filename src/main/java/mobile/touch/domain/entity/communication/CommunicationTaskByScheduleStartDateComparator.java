/*
 * Orders tasks by their definition's start date, earliest first, placing tasks without a date
 * after those that have one; when neither has a date, a task with a detail entity id comes first,
 * and otherwise the two are equal.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.Date;

import java.util.Comparator;

public class CommunicationTaskByScheduleStartDateComparator
	implements Comparator<CommunicationTask>
{

	@Override
	public int compare(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		return this.compareByScheduleStartDate(communicationTask1, communicationTask2);
	}

	private int compareByScheduleStartDate(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		Date date1 = null;
		Date date2 = null;
		int result;

		CommunicationTaskDefinitionInfo taskDefinitionInfo1 = communicationTask1.getTaskDefinitionInfo();
		// A missing definition counts the same as a missing start date.
		date1 = taskDefinitionInfo1 == null ? null : taskDefinitionInfo1.getStartDate();
		CommunicationTaskDefinitionInfo taskDefinitionInfo2 = communicationTask2.getTaskDefinitionInfo();
		date2 = taskDefinitionInfo2 == null ? null : taskDefinitionInfo2.getStartDate();

		if (date1 != null && date2 != null)
		{
			result = date1.compareTo(date2);
		}
		else
		{
			// Example: task 1 without a date against task 2 with one gives 1, so task 1 goes
			// later.
			if (date1 == null && date2 != null)
			{
				result = 1;
			}
			else
			{
				if (date1 != null)
				{
					result = -1;
				}
				else
				{
					Integer detailEntityId1 = communicationTask1.getDetailEntityId();
					Integer detailEntityId2 = communicationTask2.getDetailEntityId();

					// Between two undated tasks, one lacking a detail entity id sorts after one
					// that has it.
					if (detailEntityId1 == null && detailEntityId2 != null)
					{
						result = 1;
					}
					else
					{
						if (detailEntityId1 != null && detailEntityId2 == null)
						{
							result = -1;
						}
						else
						{
							result = 0;
						}
					}
				}
			}
		}

		return result;
	}
}
