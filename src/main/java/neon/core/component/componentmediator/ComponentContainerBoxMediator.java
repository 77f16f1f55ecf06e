/*
 * Hosts a nested container inside a ContainerBox control and fills it on Refresh. In standard mode
 * the container comes from fixed base and view ids set as attributes. In business mode it comes
 * from a business command whose definition parameters are checked against the refresh data.
 * setObjectProperty stores the ids and the mode, and initialize applies layout and resets the base
 * id in business mode. A Refresh in doAction builds or reloads the inner container, then runs that
 * container's default action once; the opened container is kept in _container, which the
 * IContainerOpener getter and setter share.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import zallatia.common.ContainerBusinessDefinitionParameters;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.IContainerOpener;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.ContainerBox;
import zallatia.controls.actionbar.IActionBarCustomView;

import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.Command;
import neon.core.component.CommandExecutingInfo;
import neon.core.component.ContainerWindowManager;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.entity.EntityType;
import neon.core.repository.component.ComponentCommandLoadRepository;

public class ComponentContainerBoxMediator extends ComponentControlContainerObjectMediator implements IContainerOpener
{
    /**
     * Entity type looked up in the parent container's static data, so that a default container
     * action can be handed to the inner container on refresh.
     */
    private static final Entity DefaultContainerActionEntity = EntityType.DefaultContainerAction.getEntity();

    private ContainerBoxCommendType _commandType;
    private int _containerBaseViewId;
    private int _containerBaseId;
    private int _businessCommandId;
    /**
     * Set after the first refresh that leaves a container, so the inner container's default action
     * runs at most once per mediator.
     */
    private boolean _didExecutedDefaultAction;

    /**
     * The inner container last created by createInnerContainer or given through
     * setOpenedContainer; null until one exists.
     */
    private IContainer _container;

    public ComponentContainerBoxMediator()
    {
        _commandType = ContainerBoxCommendType.ContainerBoxCommandTypeStandard;
        // -1 is nonzero, so an unset view id still passes the check in createInnerContainer.
        _containerBaseViewId = -1;
    }


    @Override
    public void doAction(Action action, EntityData dataBuffor) throws Exception
    {
        if(!doCommonAction(action, dataBuffor))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Refresh:
                    // The incoming buffer is reused and merged with the default-action data from
                    // getAdditionalData; when the caller passes null, that extra data is used
                    // alone, and it may itself be null.
                    EntityData dataBufforOp = dataBuffor;
                    EntityData addDAta =  getAdditionalData();
                    if (dataBufforOp == null)
                        dataBufforOp = addDAta;
                    else
                        dataBufforOp.merge(addDAta);
                    // A mode other than business or standard builds nothing here but still reaches
                    // the default-action step below.
                    if (_commandType.compareTo(ContainerBoxCommendType.ContainerBoxCommandTypeBusiness) == 0)
                        runContainerWithBusinessCommand(dataBufforOp);
                    else if (_commandType.compareTo(ContainerBoxCommendType.ContainerBoxCommandTypeStandard) == 0)
                        createInnerContainer(dataBufforOp);

                    if(_container != null){
                            IComponent containerComponent = _container.getContainerComponent();
                            if (!_didExecutedDefaultAction) {
                                // Only a NeoNComponentObjectMediator offers
                                // executeDefaultContainerAction; for any other mediator the flag
                                // is still set, so the action is never retried.
                                ComponentObjectMediator componentObjectMediator = containerComponent.getComponentObjectMediator();
                                if (componentObjectMediator instanceof NeoNComponentObjectMediator) {
                                    ((NeoNComponentObjectMediator) componentObjectMediator).executeDefaultContainerAction();
                                }
                                _didExecutedDefaultAction = true;
                        }
                    }
                    break;
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    // Any action type not handled by the common actions or by this switch fails
                    // with a translated error.
                    throw new Exception(
                                    Dictionary.getInstance().translate("04af9b7e-348d-4d91-9ebb-967d9735fc02",
                                            "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    public ContainerBoxCommendType getCommandType()
    {
        return _commandType;
    }

     @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        _control = (ContainerBox)value;
    }

    @Override
    public IContainer getOpenedContainer()
    {
        return _container;
    }

    @Override
    public void setOpenedContainer(IContainer container)
    {
        _container = container;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        initialize();
        setLayoutProperties(controlContainer, layoutData);
        // In business mode the base id is reset to 0, which clears any ContainerBaseId given as an
        // attribute, so runContainerWithBusinessCommand takes its first branch and reads the id
        // from the command; this applies only if CommandType was already set when initialize runs.
        if(_commandType.compareTo(ContainerBoxCommendType.ContainerBoxCommandTypeBusiness) == 0){
            _containerBaseId = 0;
        }
    }

    @Override
    public void openContainer(int containerId, int containerComponentId, IControlContainer controlContainer) throws Exception
    {
    }

    @Override
    public void openNewContainer(int containerId, int containerComponentId, IControlContainer controlContainer) throws Exception
    {
    }

    @Override
    public void openNewContainerAndDuplicate(int containerId, int containerComponentId, IControlContainer controlContainer) throws Exception
    {
    }

    @Override
    public void setObjectProperty(int attributeType, String value) throws Exception
    {
        Attribute attr = Attribute.getType(attributeType);

        // Attributes common to all controls are handled by setControlProperty; only the ones it
        // declines reach the switch below.
        if(setControlProperty(attr, value)) return;

        switch (attr)
        {
            case ContainerBaseId:
                // Integer.parseInt throws NumberFormatException for non-numeric text, here and in
                // the other numeric cases.
                _containerBaseId = Integer.parseInt(value);
                break;
            case ContainerBaseViewId:
                _containerBaseViewId = Integer.parseInt(value);
                break;
            case IconInActionBar:
                // The icon goes onto the action bar's custom view, which must implement
                // IActionBarCustomView for the cast to succeed.
                ActionBar actionBar = this.getActivity().getActionBar();
                IActionBarCustomView actionBarView = (IActionBarCustomView)actionBar.getCustomView();
                int icoId = Integer.parseInt(value);
                Drawable actionBarIco = getDrawable(icoId);
                actionBarView.setIcoImage(actionBarIco);
                break;
            case BusinessCommandId:
                _businessCommandId = Integer.parseInt(value);
                break;
            case CommandType:
                // The mode chosen here decides which branch a Refresh takes.
                _commandType = ContainerBoxCommendType.getType(Integer.parseInt(value));
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c",
                                "Nieobsługiwany atrybut kontrolki.",
                                ContextType.Error));
        }
    }

    private void createInnerContainer(EntityData dataBuffor) throws Exception
    {
        // Zero in either id means there is nothing to show, so the box keeps its current content.
        if(_containerBaseId != 0 && _containerBaseViewId != 0) {
            IContainerWindow containerWindow = getComponent().getContainer().getContainerWindow();
            ContainerWindowManager cwm = ContainerWindowManager.getInstance();
            // The window manager builds the container for the base id and view id with the refresh
            // data and this mediator as opener, and returns both the view to embed and the
            // container object.
            Pair<IControlContainer, IContainer> containerPair = cwm.getContainer(_containerBaseId, 0, (IActivity) _activity,
                    containerWindow, dataBuffor, _containerBaseViewId, this);
            IControlContainer container = containerPair.first;
            _container = containerPair.second;
            ContainerBox containerBox = getControl();
            // The old views are removed first, so repeated refreshes replace the inner container
            // instead of stacking views.
            containerBox.removeAllViews();
            containerBox.addView((View) container);
        }
    }

    private EntityData getAdditionalData() throws Exception {
        // Returns null unless the static data of the parent container component holds a
        // DefaultContainerAction entity; in that case it returns a new EntityData carrying only
        // the first such element, or an empty one if that element is null.
        EntityData dataRet = null;
        IComponent cmp = getComponent();
        EntityData staticContainerData = cmp.getContainer().getContainerComponent().getStaticComponentData();
        if(staticContainerData != null && staticContainerData.entityCollectionContainKey(DefaultContainerActionEntity))
        {
            EntityData dataMenuContainer = new EntityData();
            EntityElement cEL  = (EntityElement)staticContainerData.getFirstElement(DefaultContainerActionEntity);
            if (cEL != null)
                dataMenuContainer.addEntityElement(cEL.getEntity(), cEL);
            dataRet = dataMenuContainer;
        }
        return dataRet;
    }

    private ContainerBox getControl()
    {
        return (ContainerBox) _control;
    }

    private void runContainerWithBusinessCommand(EntityData dataBuffor) throws Exception
    {
        // The first branch needs a business command id and a base id still at 0, as after
        // initialize in business mode. Once a base id is resolved, a later refresh with an
        // existing container takes the else branch and only reloads that container's static data.
        if(_businessCommandId != 0 && _containerBaseId == 0) {
            ComponentCommandLoadRepository componentCommandRepository = new ComponentCommandLoadRepository();
            Command command = null;
            List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> businessDefinitonParameters =
            componentCommandRepository.getContainerBussinessDefinitionParameters(_businessCommandId);
            // A bare command is built that carries only the business definition parameters;
            // getCommandContainerForCommand checks their conditions against the data and returns
            // the matching command, or null.
            command = new Command(null, 0, 0 , null,null, null,null ,null, false, 0, null, -1, null, null, businessDefinitonParameters, null);
            CommandExecutingInfo commandExecutingInfo = new CommandExecutingInfo();
            command = (Command)commandExecutingInfo.getCommandContainerForCommand(command, dataBuffor);
            if(command != null){
                // When the command is null or has no container id, the base id stays 0,
                // createInnerContainer below does nothing, and the next refresh tries the command
                // again.
                _containerBaseId = command.getContainerId() != null ? command.getContainerId() : _containerBaseId;
                _containerBaseViewId = command.getContainerBaseViewId();
            }
            createInnerContainer(dataBuffor);

        }else if(_businessCommandId != 0  && _container != null){
            IComponent containerComponent = _container.getContainerComponent();
            containerComponent.reloadStaticData(dataBuffor);
        }
    }


}
