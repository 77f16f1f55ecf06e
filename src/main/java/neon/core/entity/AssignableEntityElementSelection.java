/*
 * Adds two nullable ids to an entity element selection: an assignment entity and an assignment
 * entity element. Both are set and read without checks.
 */
package neon.core.entity;

public class AssignableEntityElementSelection extends EntityElementSelection 
{
	/**
	 * These fields are boxed Integers, unlike the int fields of the base class, so an unset id
	 * stays null.
	 */
	private Integer _assignmentEntityElementId;
	private Integer _assignmentEntityId;
	
	public AssignableEntityElementSelection() 
	{
	}
	
	public Integer getAssignmentEntityElementId()
	{
		return _assignmentEntityElementId;
	}

	public void setAssignmentEntityElementId(Integer assignmentEntityElementId)
	{
		_assignmentEntityElementId = assignmentEntityElementId;
	}

	public Integer getAssignmentEntityId()
	{
		return _assignmentEntityId;
	}

	public void setAssignmentEntityId(Integer assignmentEntityId)
	{
		_assignmentEntityId = assignmentEntityId;
	}
}
