/*
 * Copies the first selected employee row into the container's ContainerProperties when a Selected
 * action completes. The list control is captured after initialization. beforeOnActionsDone then
 * reads that row's PartyRoleId and Name columns into the container's properties.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ObservableActionType;
import neon.core.entity.ContainerProperties;

public class EmployeeListExtension extends BaseComponentCustomExtension
{
	/**
	 * Set in afterInitialization; beforeOnActionsDone relies on it already being set.
	 */
	private MultiRowList _control;
	
	public EmployeeListExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{

	}

	@Override
	public void afterInitialization() throws Exception
	{
		ComponentObjectMediator componentObjectMediator = this._component.getComponentObjectMediator();
		this._control = (MultiRowList) componentObjectMediator.getObject();
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
		
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
			
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{

	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
		// Other completed actions leave the container properties untouched.
		if (actionTypeIds.contains(ObservableActionType.Selected.getValue()))
		{
			List<DataRow> items = this._control.getSelectedItems();
			
			// With nothing selected, the party role stored earlier is kept.
			if (!items.isEmpty())
			{
				EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();
				ContainerProperties containerProperties = (ContainerProperties)componentData.getFirstElement(EntityType.ContainerProperties.getEntity());
				
				// Only the first selected row is used, even when several are selected.
				DataRow item = items.get(0);
				Integer partyRoleId = item.getValueAsInt("PartyRoleId");
				containerProperties.setPartyRoleId(partyRoleId);

				String partyRoleName = item.getValueAsString("Name");
				containerProperties.setPartyRoleName(partyRoleName);			
			}
		}
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
		
	}	
}
