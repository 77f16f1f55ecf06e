package mobile.touch.domain.entity.actiondefinitionavailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Action definition availability information.
 */
public class ActionDefinitionAvailability
{
	/**
	 * Id of ActionDefinitionAvailability.
	 */
	private final Integer _actionDefinitionAvailabilityId;
	
	/**
	 * Has RAO indicator group?
	 */
	private boolean _hasRAOGroup;
	
	/**
	 * Collection of elements groups.
	 */
	private final List<AvailabilityGroupElement> _availabilityGroupElementCollection =
		new ArrayList<AvailabilityGroupElement>();
	
	/**
	 * Constructor.
	 * @param actionDefinitionAvailabilityId Id of ActionDefinitionAvailability.
	 */
	public ActionDefinitionAvailability(final Integer actionDefinitionAvailabilityId)
	{
		// The id is stored as given; null is accepted and nothing here checks it.
		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
	}
	
	/**
	 * Add group element.
	 * @param element Group's element.
	 */
	public void addGroupElement(final AvailabilityGroupElement element)
	{
		// Elements keep insertion order, and null or duplicate elements are accepted without any
		// check.
		_availabilityGroupElementCollection.add(element);
	}
	
	/**
	 * Get Id of ActionDefinitionAvailability.
	 * @return Id of ActionDefinitionAvailability.
	 */
	public Integer getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}
	
	/**
	 * Get collection of elements groups.
	 * @return Collection of elements groups.
	 */
	public List<AvailabilityGroupElement> getAvailabilityGroupElementCollection()
	{
		// Returns the live list, not a copy, so a caller that adds or removes entries changes this
		// object's elements.
		return _availabilityGroupElementCollection;
	}
	
	/**
	 * Get has RAO indicator group.
	 * @return Has RAO indicator group.
	 */
	public boolean isHasRAOGroup()
	{
		// False until setHasRAOGroup is called.
		return _hasRAOGroup;
	}

	/**
	 * Set has RAO indicator group.
	 * @param hasRAOGroup Has RAO indicator group.
	 */
	public void setHasRAOGroup(boolean hasRAOGroup)
	{
		this._hasRAOGroup = hasRAOGroup;
	}
}
