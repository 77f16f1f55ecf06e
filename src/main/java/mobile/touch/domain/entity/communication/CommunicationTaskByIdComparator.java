/*
 * Orders tasks by entity element id ascending; tasks with the same element are then ordered by
 * detail entity id, with a missing id first, and then by detail entity element id.
 */
package mobile.touch.domain.entity.communication;

import java.util.Comparator;

public class CommunicationTaskByIdComparator
	implements Comparator<CommunicationTask>
{
	@Override
	public int compare(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		// The second key is reached only when element ids are equal, so its own branch returning 0
		// for different elements is never taken from here.
		int result = this.compareByDefinitionId(communicationTask1, communicationTask2);
		if (result == 0)
		{
			result = this.compareByDetailEntityId(communicationTask1, communicationTask2);
		}

		return result;
	}

	private int compareByDefinitionId(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		Integer entityElementId1 = communicationTask1.getEntityElementId();
		Integer entityElementId2 = communicationTask2.getEntityElementId();

		// The int ids are boxed so compareTo can be used; example: element 5 sorts before element
		// 9.
		return entityElementId1.compareTo(entityElementId2);
	}

	private int compareByDetailEntityId(CommunicationTask communicationTask1, CommunicationTask communicationTask2)
	{
		int entityElementId1 = communicationTask1.getEntityElementId();
		int entityElementId2 = communicationTask2.getEntityElementId();
		int result;

		if (entityElementId1 == entityElementId2)
		{
			Integer detailEntityId1 = communicationTask1.getDetailEntityId();
			Integer detailEntityId2 = communicationTask2.getDetailEntityId();

			// A null detail entity id sorts before a set one, and two nulls count as equal.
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
					if (detailEntityId1 != null && detailEntityId2 != null)
					{
						result = detailEntityId1.compareTo(detailEntityId2);

						// With equal detail entity ids the detail element ids decide, and both
						// must be non-null here.
						if (result == 0)
						{
							Integer detailEntityElementId1 = communicationTask1.getDetailEntityElementId();
							Integer detailEntityElementId2 = communicationTask2.getDetailEntityElementId();

							result = detailEntityElementId1.compareTo(detailEntityElementId2);
						}
					}
					else
					{
						result = 0;
					}
				}
			}
		}
		else
		{
			result = 0;
		}

		return result;
	}

}
