/*
 * Declares the ids that identify an activity execution: its communication task, entity and
 * element.
 */
package mobile.touch.domain.entity.communication;

public interface IActivityExecution
{
    public Integer getCommunicationTaskId();
    public int getEntityId();
    public int getEntityElementId();
}
