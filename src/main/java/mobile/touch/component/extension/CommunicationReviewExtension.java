/*
 * Prepares a communication review screen held in a panel. It applies the hide-menu setting from
 * the container's static data. For a communication with simultaneous execution enabled but
 * execution not yet available, it waits for a state change before reloading the component's static
 * data. The wait is a listener registered on the shared CommunicationStateInfoProvider instance,
 * and it is removed after one reload or when a back-button action is done.
 */
package mobile.touch.component.extension;

import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Panel;

import java.util.List;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;

import neon.core.entity.EntityType;

public class CommunicationReviewExtension extends BaseComponentCustomExtension
{
    private Panel _control;

    private static final String DisableMenuMapping = "DisableMenu";

    private static final Entity DisableMenuEntity = EntityType.MenuProperties.getEntity();

    public CommunicationReviewExtension(IComponent component)
    {
        super(component);

        // Looked up again in afterInitialization if still null, since that method needs the
        // panel's context and its post queue.
        _control = this.findControl(_component);
    }

    @Override
    public void afterAction(EntityData componentDynamicData, int actionTypeId) { }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentDynamicData)
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public void afterInitializeChildren() { }

    @Override
    public void beforeAction(EntityData componentDynamicData, Action action) { }

    @Override
    public void afterInitialization() throws Exception
    {
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        /* Pobieramy informacje czy ukryc menu */
        Boolean isDisableMenu = (Boolean) staticComponentData.getEntityValueFromDataCollection(DisableMenuMapping, DisableMenuEntity);

        if(_control == null)
        {
            _control = this.findControl(_component);
        }

        if(isDisableMenu != null)
        {
            IActivity iActivity = (IActivity) _control.getContext();
            iActivity.setHideHomeMenuItem(isDisableMenu);
        }

        Communication _communication = (mobile.touch.domain.entity.communication.Communication) staticComponentData
                .getFirstElement(mobile.touch.domain.EntityType.Communication.getEntity());

        // Only this case registers the listener; in every other case nothing waits for a state
        // change.
        if (_communication != null
                && _communication.isSimultaneousCommunicationExecutionEnabled()
                && !_communication.isExecutionAvailable())
        {
            CommunicationStateInfoProvider communicationStateInfoProvider = CommunicationStateInfoProvider.getInstance();
            
            communicationStateInfoProvider.setOnValueChangeListener(new OnValueChange()
            {
    			@Override
    			public void changed() throws Exception
                {
    				// The reload is posted to the panel so it runs on the view's thread. The
    				// listener is cleared after a successful reload so it fires only once, but if
    				// the reload throws, the listener stays registered.
    				_control.post(new Runnable()
                    {
    					@Override
    					public void run()
                        {
    						try
                            {
								EntityData createData = createData(_component.getStaticComponentData());
								_component.reloadStaticData(createData);
								CommunicationStateInfoProvider.getInstance().setOnValueChangeListener(null);
							}
                            catch (Exception e)
                            {
								ExceptionHandler.handleException(e);
							}
    					}
    				});
    			}
    		});
    	}
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionList)
    {
        // Leaving with the back button removes the listener from the shared provider, so a later
        // state change does not reload this component.
        if (actionList.contains(neon.core.component.ActionType.ClickBackButton.getValue()))
        {
            CommunicationStateInfoProvider communicationStateInfoProvider = CommunicationStateInfoProvider.getInstance();
            communicationStateInfoProvider.setOnValueChangeListener(null);
        }
    }

    @Override
    public boolean isReplaceAction(int actionType) {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentDynamicData, int actionTypeId) { }

    /**
     * Builds reload data holding only the communication whose id equals the Task Id in the given
     * static data. For example, a Task Id of 12 gives data with communication 12, while a missing
     * id or no match gives empty data.
     */
    private EntityData createData(EntityData staticData) throws Exception
    {
    	EntityData entityData = new EntityData();
    	EntityField entityField = new EntityField(mobile.touch.domain.EntityType.Task.getEntity(), "Id");
    	Integer taskId = (Integer)staticData.getValue(entityField);
    	if(taskId != null)
        {
    		EntityElement entityElement = Communication.find(taskId);
            if(entityElement != null)
            {
                entityData.addEntityElement(((Communication)entityElement).getEntity(), entityElement);
            }
    	}

        return entityData;
	}
    
    private Panel findControl(IComponent component)
    {
        ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
        Panel panel = (Panel) componentObjectMediator.getObject();
        return panel;
    }

}
