/*
 * Wraps a validation panel's save and end handlers so that saving and closing take printing and a
 * communication execution into account. afterInitialization fetches the panel, looks up a
 * CommunicationExecution from the panel's entities to persist or from the container's static data,
 * and then installs both wrappers, each of which delegates to the handler it replaced. On save,
 * the panel may close only when isPrintEnabled is false, which needs app parameter 94 set to 1 and
 * a print-supporting entity that reports printing. On end, appendCloseActionCommand swaps whatever
 * close command sits on the component's End action for a done or an abort close-window command.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.ValidationPanel;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.CommunicationExecution;

import neon.core.component.Command;
import neon.core.component.CommandResultType;
import neon.core.component.CommandType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentValidationPanelMediator;

public class SignatureDialogValidationPanelExtension extends BaseComponentCustomExtension
{
    /**
     * Command ids given to the close-window command; a done close gets -102 and an abort gets
     * -103.
     */
    private static final int _doneCommandCloseId = -102;
    private static final int _abortCommandCloseId = -103;
    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();

    /**
     * List ids under which the close command is registered on the End action;
     * appendCloseActionCommand removes both before adding one, so at most one of them stays
     * registered.
     */
    private static final BigInteger _abortComponentActionCommandCloseId = BigInteger.valueOf(-3L);
    private static final BigInteger _doneComponentActionCommandCloseId = BigInteger.valueOf(-2L);

    /**
     * Set in afterInitialization and read by both handlers and by isPrintEnabled, so those must
     * not run before it.
     */
    private ValidationPanel _control;
    /**
     * Cached once found; findCommunicationExecutionEntity searches again only while this is still
     * null.
     */
    private CommunicationExecution _communicationExecution = null;

    /**
     * Handlers that were on the panel before this extension replaced them; the wrappers call them
     * so the panel's own behaviour still runs.
     */
    private OnEndClicked _originalOnEndClicked = null;
    private OnSaveClicked _originalOnSaveClicked = null;

    public SignatureDialogValidationPanelExtension(IComponent component)
    {
        super(component);
    }

    //region Inherited Methods

    @Override
    public void afterInitializeChildren()
            throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {

    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        /**                 Inicjalizacja handlera                 **/
        if (_component != null)
        {
            // The cast assumes this component's mediator is a ComponentValidationPanelMediator;
            // any other mediator throws ClassCastException here.
            ComponentValidationPanelMediator mediator =
                    (ComponentValidationPanelMediator) _component.getComponentObjectMediator();
            _control = (ValidationPanel) mediator.getObject();

            // Must follow the assignment of _control, because the lookup reads the panel's
            // entities to persist; it runs once here, so the end handler sees whatever was found
            // at initialization.
            findCommunicationExecutionEntity();

            // Captured before setOnSaveClicked, so the wrapper calls the previous handler and not
            // itself.
            _originalOnSaveClicked = _control.getOnSaveClicked();
            _control.setOnSaveClicked(new OnSaveClicked() {
                @Override
                public void saveClicked() throws Exception
                {
                    // Printing enabled gives canClose false, so the panel stays open; with
                    // printing off it may close.
                    boolean canClose = !isPrintEnabled();
                    _control.setCanClose(canClose);
                    // Called after setCanClose so the original save handler already sees the new
                    // flag.
                    _originalOnSaveClicked.saveClicked();
                }
            });

            _originalOnEndClicked = _control.getOnEndClicked();
            _control.setOnEndClicked(new OnEndClicked() {
                @Override
                public void endClicked(boolean handled) throws Exception
                {
                    // The container whose window the close command will target.
                    int containerId = _component.getContainer().getContainerId();

                    if (_communicationExecution != null)
                    {
                        // With a communication execution present, lacks are deleted only when the
                        // end was not handled, and the close is then always recorded as done; for
                        // example handled=false deletes lacks and still appends the -102 command.
                        if(!handled)
                            _communicationExecution.deleteLacks();
                        appendCloseActionCommand(_component, containerId, true);
                    }
                    else
                        appendCloseActionCommand(_component, containerId, handled);

                    if (_originalOnEndClicked != null)
                    {
                        _originalOnEndClicked.endClicked(handled);
                    }
                }
            });
        }
    }

    //endregion

    //region Private Methods

    private void appendCloseActionCommand(IComponent component, int containerId, boolean done)
    {
        // done=true gives command id -102, result Done and list id -2; done=false gives -103,
        // Aborted and -3.
        BigInteger commandId = BigInteger.valueOf(done ? _doneCommandCloseId : _abortCommandCloseId);
        int commandResultType = done ? CommandResultType.Done.getValue() : CommandResultType.Aborted.getValue();
        BigInteger closeCommandListId = done ? _doneComponentActionCommandCloseId
                : _abortComponentActionCommandCloseId;

        Command closeCommand =
                new Command(commandId, commandResultType,
                        CommandType.CloseWindow.getValue(), containerId,
                        closeCommandListId);

        // If the component has no actions map or no End entry, nothing is appended and no close
        // command is registered.
        Map<Integer, ComponentActionCommandInfo> actions = component.getActionsCommands();

        if (actions != null)
        {
            ComponentActionCommandInfo doneActionCommandInfo = actions.get(ObservableActionType.End.getValue());
            if (doneActionCommandInfo != null)
            {
                List<BigInteger> commandList = doneActionCommandInfo.getCommandList();

                //usuwam wszelki komendy zamknięcia aktywności
                commandList.remove(_doneComponentActionCommandCloseId);
                // List.remove(Object) matches by BigInteger equality and removes only the first
                // occurrence of each id.
                commandList.remove(_abortComponentActionCommandCloseId);

                // Dropping both earlier command objects means repeated end clicks replace the
                // close command instead of stacking a second one.
                component.removeCommand(_doneComponentActionCommandCloseId);
                component.removeCommand(_abortComponentActionCommandCloseId);

                // The id is added to the End action's list and the command registered under that
                // same id, so the two stay paired.
                doneActionCommandInfo.addCommandId(closeCommandListId);
                component.addCommand(closeCommandListId, closeCommand);
            }
        }
    }

    private void findCommunicationExecutionEntity()
            throws LibraryException
    {
        if (_communicationExecution == null)
        {
            Map<Entity, List<IEntityElement>> entityCollection = _control.getEntitiesToPersistCollection();
            // The map is keyed by entity type; only the first CommunicationExecution in the list
            // is used.
            List<IEntityElement> entityList = entityCollection.get(CommunicationExecutionEntity);

            if (entityList != null && !entityList.isEmpty()){
                _communicationExecution = (CommunicationExecution) entityList.get(0);
            }

            // Fallback when the panel holds none: the first CommunicationExecution in the
            // container component's static data, which may also be null.
            if (_communicationExecution == null)
            {
                EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();

                _communicationExecution =
                        (CommunicationExecution) componentData.getFirstElement(CommunicationExecutionEntity);
            }
        }
    }

    /**
     * Returns the first entity of this component's own static data, cast to EntityElement;
     * isPrintEnabled uses it when the panel has nothing to persist.
     */
    private EntityElement getEntity()
    {
        EntityData entityData = _component.getStaticComponentData();
        EntityElement result = (EntityElement)entityData.getFirstEntity();
        return result;
    }

    /**
     * Czy wlączony jest parametr drukowania.
     * @return
        True - czy wlączony parametr drukowania.
     * @throws Exception
     */
    private boolean isPrintEnabled() throws Exception
    {
        boolean result = false;
        boolean isPrintParam = false;

        // App parameter 94 must hold the integer 1; a missing parameter, one with no value, a null
        // value or any other number leaves printing off.
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(94);

        if(parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if(value != null)
            {
                if(value == 1)
                    isPrintParam = true;
                else
                    isPrintParam = false;
            }
            else
                isPrintParam = false;
        }

        // Entities are checked only when the parameter allows printing; otherwise the result stays
        // false.
        if(isPrintParam)
        {
            Map<Entity, List<IEntityElement>> entitiesToPersistColletion = _control.getEntitiesToPersistCollection();

            if (!entitiesToPersistColletion.isEmpty())
            {
                Collection<List<IEntityElement>> listCollection = entitiesToPersistColletion.values();
                Iterator<List<IEntityElement>> listIterator = listCollection.iterator();

                // Every list is scanned until one IPrintSupport element reports printing enabled;
                // elements that are not IPrintSupport, or that report false, do not stop the scan.
                while (!result && listIterator.hasNext())
                {
                    List<IEntityElement> itemList = listIterator.next();
                    Iterator<IEntityElement> iterator = itemList.iterator();

                    while (!result && iterator.hasNext())
                    {
                        IEntityElement entityElement = iterator.next();

                        if(entityElement instanceof IPrintSupport)
                        {
                            IPrintSupport printSupportEntity = (IPrintSupport) entityElement;
                            result = printSupportEntity.isPrintEnabled();
                        }
                    }
                }
            }
            else
            {
                // With an empty persist map, only the component's first entity decides, and only
                // when it implements IPrintSupport.
                EntityElement entityElement = this.getEntity();

                if(entityElement instanceof IPrintSupport)
                {
                    IPrintSupport printSupportEntity = (IPrintSupport) entityElement;
                    result = printSupportEntity.isPrintEnabled();
                }
            }
        }
        return result;
    }

    //endregion
}
