/*
 * Orders tasks by a first key whose meaning depends on whether their entity element ids match,
 * then by task name ignoring case, with null names first.
 */
package mobile.touch.domain.entity.communication;

import java.util.Comparator;

public class CommunicationTaskComparator
	implements Comparator<CommunicationTask>
{

	@Override
	public int compare(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		int result = this.compareByDetailEntityId(communicationTask1, communicationTask2);
		if (result == 0)
		{
			result = this.compareByName(communicationTask1, communicationTask2);
		}

		return result;
	}

	private int compareByDetailEntityId(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		int result = 0;
		int entityElementId1 = communicationTask1.getEntityElementId();
		int entityElementId2 = communicationTask2.getEntityElementId();

		// For the same element, a task without a detail entity id comes before one with it;
		// otherwise this key is equal and the names decide.
		if (entityElementId1 == entityElementId2)
		{
			Integer detailEntityId1 = communicationTask1.getDetailEntityId();
			Integer detailEntityId2 = communicationTask2.getDetailEntityId();
			if (detailEntityId1 == null && detailEntityId2 != null)
			{
				result = -1;
			}
			else
			{
				if (detailEntityId1 != null && detailEntityId2 == null)
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
			}
		}
		else
		{
			// For different elements the definition names decide, compared ignoring case, rather
			// than the element ids themselves, so tasks of different elements can tie and fall
			// through to task names.
			CommunicationTaskDefinitionInfo taskDefinitionInfo1 = communicationTask1.getTaskDefinitionInfo();
			CommunicationTaskDefinitionInfo taskDefinitionInfo2 = communicationTask2.getTaskDefinitionInfo();

			// A missing definition sorts before any present one. If both definitions are missing,
			// the result is 0 and the order falls through to the task names.
			if (taskDefinitionInfo1 != null && taskDefinitionInfo2 != null)
			{
				// Both definition names must be non-null here.
				result = taskDefinitionInfo1.getName().compareToIgnoreCase(taskDefinitionInfo2.getName());
			}
			else if (taskDefinitionInfo1 == null && taskDefinitionInfo2 != null)
			{
				result = -1;
			}
			else if (taskDefinitionInfo1 != null && taskDefinitionInfo2 == null)
			{
				result = 1;
			}
		}

		return result;
	}

	private int compareByName(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		int result;
		String name1 = communicationTask1.getName();
		String name2 = communicationTask2.getName();

		// Example: names alpha and Beta give a negative result, so alpha sorts first; a null name
		// sorts before any non-null one, and two nulls are equal.
		if (name1 != null && name2 != null)
		{
			result = name1.compareToIgnoreCase(name2);
		}
		else
		{
			if (name1 == null && name2 != null)
			{
				result = -1;
			}
			else
			{
				if (name1 != null && name2 == null)
				{
					result = 1;
				}
				else
				{
					result = 0;
				}
			}
		}

		return result;
	}

}
