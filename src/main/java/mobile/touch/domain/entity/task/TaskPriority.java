package mobile.touch.domain.entity.task;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Task priority entity.
 */
public class TaskPriority
        extends TouchEntityElement
{
    //******************************************************************************************************************
    //                              Fields section
    //******************************************************************************************************************

    private static final Entity _entity = EntityType.TaskPriority.getEntity();
    /**
     * Null after the no-argument constructor until a setter runs. The valued constructor takes an
     * int, so it is never null there.
     */
    private Integer _taskPriorityId;
    private String _name;
    private String _description;
    private Integer _iconId;

    //******************************************************************************************************************
    //                              Constructor section
    //******************************************************************************************************************

    /**
     * Initializes a new instance of the {@link TaskPriority} class.
     */
    public TaskPriority()
    {
        // Leaves id, name, description and icon null, to be filled by the setters.
        super(_entity);
    }

    /**
     * Initializes a new instance of the {@link TaskPriority} class with values.
     *
     * @param taskPriorityId Task priority id.
     * @param name           Task priority name.
     * @param description    Task priority description.
     * @param iconId         Task priority icon id.
     */
    public TaskPriority(int taskPriorityId, String name, String description, Integer iconId)
    {
        super(_entity);

        _taskPriorityId = taskPriorityId;
        _name = name;
        _description = description;
        _iconId = iconId;
    }

    //******************************************************************************************************************
    //                              Find section
    //******************************************************************************************************************

    /**
     * Finds specific {@link TaskPriority} entity element.
     * <p/>
     * Only one entity element has to fulfill condition passed as parameters.
     *
     * @param id Task priority id.
     * @return Task priority entity element
     * @throws Exception
     */
    public static TaskPriority find(int id)
            throws Exception
    {
        // The lookup matches on the TaskPriorityId key only. The Javadoc above expects exactly one
        // element to match.
        EntityIdentity entityIdentity = new EntityIdentity("TaskPriorityId", id);

        // The cast throws ClassCastException if the finder returns an element of another class for
        // this entity.
        return (TaskPriority)EntityElementFinder.find(entityIdentity, _entity);
    }

    //******************************************************************************************************************
    //                              Value controllers section
    //******************************************************************************************************************

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public Integer getIconId()
    {
        return _iconId;
    }

    public void setIconId(Integer iconId)
    {
        _iconId = iconId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getTaskPriorityId()
    {
        return _taskPriorityId;
    }

    /**
     * Unlike the valued constructor, this setter accepts null.
     */
    public void setTaskPriorityId(Integer taskPriorityId)
    {
        _taskPriorityId = taskPriorityId;
    }
}
