/*
 * Shows or hides an attribute list of goals for a communication on each Refresh action, depending
 * on whether the repository reports any available goal for it. afterInitialization captures the
 * list view from the component, and beforeAction later toggles its visibility. The same check sets
 * a flag that isReplaceAction reports for every action type, while replacedDoAction does nothing.
 * beforeAction therefore depends on afterInitialization having run first.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.attributelist.AttributeListView;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.communication.CommunicationGoalRepository;

import neon.core.component.ActionType;

public class CommunicationGoalListExtension extends BaseComponentCustomExtension
{
	/**
	 * Set only in afterInitialization, and stays null if the component was null at that point.
	 */
	private AttributeListView _control;
	private static final String EntityMapping = "CommunicationId";
	/**
	 * True after a refresh found no goals. A refresh without a communication id leaves it
	 * unchanged.
	 */
	private boolean _replaceAction = false;
	
	public CommunicationGoalListExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void beforeAction(EntityData componentDynamicData, Action action) throws Exception
	{
		if (action.getActionTypeId() == ActionType.Refresh.getValue())
		{
			CommunicationGoalRepository _repository = new CommunicationGoalRepository(null);
			if (componentDynamicData != null)
			{
				Entity entity = EntityType.Communication.getEntity();
				Integer communicationId = (Integer)componentDynamicData.getEntityValueFromDataCollection(EntityMapping, entity);
				Communication communication = (Communication) componentDynamicData.getFirstElement(entity);

				// The entity from the dynamic data wins and the lookup by id is only a fallback,
				// so communication may still be null when it is passed to the repository.
				if(communication == null && communicationId != null)
				{
					communication = Communication.find(communicationId);
				}
				// Without an id, the previous visibility and flag stay as they were.
				if(communicationId != null)
				{
					
					boolean _isAnyAvailableGoalForCommunication = _repository.isAnyAvailableGoalForCommunication(
							communication, communicationId);
					if (_isAnyAvailableGoalForCommunication)
					{
						_control.setVisibility(View.VISIBLE);
						_replaceAction = false;
					}
					else
					{
						_control.setVisibility(View.GONE);
						_replaceAction = true;
					}
				}
			}
		}
	}

	@Override
	public void afterAction(EntityData componentDynamicData, int actionTypeId) { }

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentDynamicData) { return null; }

	@Override
	public void afterObjectPropertiesSet() throws Exception { }

	@Override
	public void afterInitializeChildren() { }

	@Override
	public void afterInitialization()
	{
		if(_component != null)
		{
			ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
			_control = (AttributeListView)componentObjectMediator.getObject();
		}
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionList) { }

	@Override
	public boolean isReplaceAction(int actionType){
		return _replaceAction;
	}
	
	@Override
	public void replacedDoAction(EntityData componentDynamicData, int actionTypeId){ }
}
