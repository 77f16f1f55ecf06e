/*
 * Hides a parent panel around the target realization ranking button in most cases. The panel stays
 * as it is only when the shown target's template has a ranking definition and the party role in
 * the static data is the current user. The constructor picks which panel to control from the
 * component's original id. afterInitialization then reads the target and the party role and may
 * hide that panel. The other lifecycle hooks do nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.ApplicationContext;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.Panel;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetTemplate;

public class TargetRealizationRankingButtonExtension 
			extends BaseComponentCustomExtension
{
	private final static Entity PartyRoleEntity = EntityType.PartyRole.getEntity();
	private final static Entity TargetEntity = EntityType.Target.getEntity();
	/**
	 * Original component ids of the two possible parent panels, used to look them up in the
	 * container.
	 */
	private final int ParentKPIPanelComponentId = 105495;
	private final int ParentPanelComponentId = 103813;
	private Panel _parentPanel;

	/**
	 * Konstruktor.
	 * @param component Komponent
	 */
	public TargetRealizationRankingButtonExtension(IComponent component)
	{
		super(component);
		
		IContainer container = _component.getContainer();
		
		ComponentObjectMediator componentObjectMediator;
		
		// Component 103814 controls the panel with id 103813; every other component controls the
		// panel with id 105495.
		if(_component.getOriginalId()==103814)
			componentObjectMediator = container.getOriginalComponent(ParentPanelComponentId).getComponentObjectMediator();
		else 
			componentObjectMediator = container.getOriginalComponent(ParentKPIPanelComponentId).getComponentObjectMediator();
				
		_parentPanel = ((Panel) componentObjectMediator.getObject());
	}
	
	@Override
	public void afterAction(EntityData componentData, int actionTypeId)
			throws Exception
	{
		
	}

	@Override
	public void afterInitialization() throws Exception
	{
		EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();
		Integer targetId = (Integer)staticComponentData.getValue(TargetEntity, "TargetId");
		
		// Starts true and is cleared only when the template has a ranking definition id, the party
		// role id is non-null and it equals the current user id.
		boolean hidePanel = true;
		
		// With no target id, the panel's visibility is left untouched.
		if(targetId!=null)
		{		
			Target target = Target.find(targetId);
			TargetTemplate targetTemplate = target.getTargetTemplate();
			
			Integer id = (Integer) staticComponentData.getValue(PartyRoleEntity, "Id");
			int currentUserId=ApplicationContext.getInstance().getApplicationInfo().getUserId();	
			
			if(targetTemplate.getTargetRankingDefinitionId()!=null && id != null && id == currentUserId)
			{
				hidePanel = false;
			}
			// This step can only hide the panel: when the conditions hold, visibility is not
			// changed here, so the panel keeps whatever state it already had.
			if(_parentPanel!=null && hidePanel)
			{
				_parentPanel.setVisible(!hidePanel);
			}
		}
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
	public void beforeAction(EntityData componentData, Action action) throws Exception
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
		
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionTypeId)
	{

	}
	
}
