/*
 * Wraps a Task in an event object, held in a public field.
 */
package mobile.touch.domain.events;

import mobile.touch.domain.entity.task.Task;

public class TaskEvent
{
    public Task _task;

    public TaskEvent(Task task)
    {
        this._task = task;
    }
}
