/*
 * Runs a component's command list one step at a time and pauses the run while a window is open.
 * executeCommands first expands multiplicator window commands in place, records the run in a map
 * keyed by the container's unique id, and calls executeCommand. Each handler advances by calling
 * executeCommand again. Window-opening steps return without advancing, and the shared
 * _onWindowClosed callback later finds the run by the closed activity's id and resumes it or drops
 * it. Touch input stays blocked during a run and is released directly or after a short delay.
 */
package neon.core.component;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;

import zallatia.common.BenchmarkManager;
import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IControlContainer;
import zallatia.common.RefreshManager;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.BeforeCommandExecution;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.ICommand;
import zallatia.common.component.ICommandExecutor;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.IContainerOpener;
import zallatia.common.component.OnExecuteCommands;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.ValidationOperationException;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.IApplication;
import zallatia.controls.OnWindowClosed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

import neon.core.entity.DefaultContainerAction;
import neon.core.entity.EntityType;

/**
 * Holds per-container run state in fields shared by every run, so it expects calls on one thread;
 * the handler and AsyncTask callbacks below come back to that thread.
 */
public class CommandExecutor implements ICommandExecutor
{
    /**
     * Entity key used to look up and attach the container's default action element when a window
     * opens inside an existing container.
     */
    private static final Entity DefaultContainerActionEntity = EntityType.DefaultContainerAction.getEntity();

    /**
     * Delay in milliseconds, as taken by Handler.postDelayed, before touch input is released after
     * a run finishes.
     */
    private static final long ReleaseTouchEventBlockTime = 400;

    /**
     * Taken lazily from the first activity's application context in executeCommand, so it is null
     * until the first step runs.
     */
    private IApplication _app;

    /**
     * The single background task for the deferred business action; non-null only while that task
     * is pending.
     */
    private AsyncTask<Void, Void, Void> _currentCommandTask;

    /**
     * Optional permission gate; when unset every command is treated as permitted.
     */
    private BeforeCommandExecution _beforeCommandExecution;

    /**
     * Active runs keyed by unique container id. A new executeCommands call for the same container
     * replaces the earlier entry.
     */
    private Map<Integer, CommandExecutingInfo> _commandExecuteMap = new LinkedHashMap<Integer, CommandExecutingInfo>();

    /**
     * Created lazily when the first run finishes; it posts the delayed touch release.
     */
    private Handler _handler;

    /**
     * Posted after a run ends and cancelled at the start of every step, so an earlier post cannot
     * unblock touch during a later run.
     */
    private Runnable _removeBlockTouchEvent = new Runnable()
    {
        @Override
        public void run()
        {
            _app.setBlockTouchEvent(false);
        }
    };

    /**
     * Receives the close of every window opened through the container window manager and resumes
     * or cancels the run that opened it.
     */
    private final OnWindowClosed _onWindowClosed = new OnWindowClosed()
    {

        @Override
        public void onWindowClosed(IActivity activity, boolean state) throws Exception
        {
            // This id matches the unique container id handed to the manager when the window was
            // loaded, which is also the map key.
            int activityUniqueCommandId = activity.getUniqueCommandContainerId();
            CommandExecutingInfo info = _commandExecuteMap.get(activityUniqueCommandId);
            // No entry means the run already ended or was replaced, so the close is ignored.
            if (info != null)
            {
                // A successful close continues with the next command of the same run; a failed
                // close ends the run and reports false.
                if (state)
                {
                    executeCommand(activity, info);
                }
                else
                {
                    _commandExecuteMap.remove(activityUniqueCommandId);

                    OnExecuteCommands onExecuteCommands = info.getOnExecuteCommands();
                    if (onExecuteCommands != null)
                    {
                        onExecuteCommands.onExecuteCommands(false);
                    }
                }
            }
        }
    };

    /**
     * Starts a run. commandList and commandsConditions may be changed in place by the expansion
     * step before anything executes.
     */
    @Override
    public void executeCommands(List<ICommand> commandList, Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions, EntityData componentData,
            IContainer container, OnExecuteCommands onExecuteCommands, Integer containerComponentId, Activity activity,
            final IComponent component) throws Exception
    {
        int containerUniqueId = container.getUniqueContainerId();

        // Expansion must come before the info is built so the stored run already sees the
        // generated commands.
        multiplicateCommands(commandList, commandsConditions, componentData);

        CommandExecutingInfo info = new CommandExecutingInfo(commandList, commandsConditions, componentData, container, containerComponentId, onExecuteCommands, component);
        // The entry must exist before the first step so that a window opened by that step can be
        // matched when it closes.
        _commandExecuteMap.put(containerUniqueId, info);
        executeCommand((IActivity) activity, info);
    }

    /**
     * Installs the gate consulted before each command; passing null removes the check.
     */
    @Override
    public void setBeforeCommandExecution(BeforeCommandExecution beforeExecution)
    {
        _beforeCommandExecution = beforeExecution;
    }

    /**
     * Returns componentData unchanged for window or popover opens. For the three in-container
     * types it attaches the container's DefaultContainerAction element when the static data holds
     * one. With null input it builds new EntityData holding only that element. Otherwise it adds
     * the element to the given data in place, and only when that data has none yet.
     */
    private EntityData appendAdditionalDataIfNeeded(ContainerOpenType containerOpenType, IContainer container, EntityData componentData) throws LibraryException
    {
        EntityData result = componentData;
        boolean passContainerActionEntity = false;
        // Enum cases not listed here leave the flag false.
        switch (containerOpenType)
        {
            case InContainerDuplicate:
            case InContainerNoDuplicate:
            case InContainerOnlyIfNotExists:
                passContainerActionEntity = true;
                break;
        }

        // Only the first DefaultContainerAction element from the container component's static data
        // is used.
        if (passContainerActionEntity)
        {
            EntityData staticComponentData = container.getContainerComponent().getStaticComponentData();
            if (staticComponentData.entityCollectionContainKey(DefaultContainerActionEntity))
            {
                DefaultContainerAction actionEntity = (DefaultContainerAction) staticComponentData.getFirstElement(DefaultContainerActionEntity);
                if (result == null)
                {
                    EntityData resultData = new EntityData();
                    resultData.addEntityElement(actionEntity.getEntity(), actionEntity);
                    result = resultData;
                }
                else if (!result.entityCollectionContainKey(DefaultContainerActionEntity))
                {
                    result.addEntityElement(actionEntity.getEntity(), actionEntity);
                }
            }
        }
        return result;
    }

    /**
     * Invokes the entity method named by the current command on the first matching element of the
     * run's data. When the command has no entity id, or no data or element matches, nothing is
     * invoked and the run just advances. A validation failure is rethrown as
     * ValidationOperationException, which executeCommand swallows, so the run stops there without
     * advancing.
     */
    private void businessAction(final IActivity activity, final CommandExecutingInfo info, final UUID benchmarkUUID) throws Exception
    {
        ICommand command = info.getNextCommand();
        EntityData componentData;
        boolean isFixEnabled = false;
        componentData = info.getComponentData();
        if (componentData != null)
        {
            Integer entityId = command.getEntityId();
            if (entityId != null)
            {
                Entity entity = new Entity(entityId);

                final IEntityElement entityElement = componentData.getFirstElement(entity);
                if (entityElement != null)
                {
                    // Lower-cases only the first character, so a mapping of "Finish" becomes the
                    // method name "finish".
                    char[] array = command.getEntityOperationMapping().toCharArray();
                    if (array.length > 0)
                    {
                        array[0] = Character.toLowerCase(array[0]);
                    }

                    final String methodName = new String(array);
                    // When true, the call runs on a background task instead of inline, and this
                    // method does not advance the run itself.
                    isFixEnabled = shouldUseCommunicationFix(entityId, methodName);

                    if (!isFixEnabled)
                    {
                        // Reflection wraps a thrown exception in InvocationTargetException, so the
                        // real cause is read with getCause below.
                        try
                        {
                            invokeMethod(entityElement, methodName, info.getComponentData());
                        }
                        catch (Exception ex)
                        {
                            // A fresh ValidationOperationException is thrown so executeCommand can
                            // recognise it by type and stop the run quietly.
                            if (ex.getCause() instanceof ValidationOperationException)
                            {
                                throw new ValidationOperationException();
                            }

                            // Every other failure is wrapped in LibraryException with a technical
                            // message naming the method, entity class and command id.
                            String entityName = entityElement.getClass().getName();
                            String message = SpannableTextUtils.joinAsText("Błąd podczas wykonywania akcji biznesowej ", methodName, " ,dla encji ", entityName, " (CommandId: ",
                                    command.getCommandId(), ")\n");
                            throw new LibraryException(Dictionary.getInstance().translate("4afa5239-57f0-46f6-a91f-d7ec013a73be", "Błąd danych.", ContextType.Error), message, ex);
                        }
                        // The benchmark is closed only when a method was actually invoked inline.
                        BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(benchmarkUUID);
                    }
                    else if (_currentCommandTask == null)
                    {
                        // Runs the action in the background behind a progress dialog, then continues with the next command
                        String message = getProgressDialogMessage();
                        final IActivity currentActivity = _app.getCurrentNotFinishingActivity();
                        currentActivity.showProgress(null, message);
                        // If a task is already pending, this branch starts nothing and the run is
                        // not advanced from here.
                        _currentCommandTask = new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                try
                                {
                                    invokeMethod(entityElement, methodName, info.getComponentData());
                                }
                                catch (Exception ex)
                                {
                                    // A background failure goes to the handler only, and
                                    // onPostExecute still continues the run.
                                    ExceptionHandler.handleException(ex);
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                try
                                {
                                    super.onPostExecute(result);
                                    currentActivity.dismissProgress();
                                    // Cleared before continuing so a later deferred action in the
                                    // same run can start its own task.
                                    _currentCommandTask = null;
                                    executeCommand(activity, info);
                                    BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(benchmarkUUID);
                                }
                                catch (Exception ex)
                                {
                                    ExceptionHandler.handleException(ex);
                                }
                            }
                        };
                        _currentCommandTask.execute();
                    }
                }
            }
        }

        // On the deferred path the task's onPostExecute advances the run, so advancing here too
        // would run the next command twice.
        if (!isFixEnabled)
            executeCommand(activity, info);
    }

    /**
     * Ends the window registered for the run's container with the command's result, then reports
     * success and continues. Aborted maps to false and Done to true; any other result type throws
     * before any window is touched.
     */
    private void closeWindow(IActivity activity, CommandExecutingInfo info) throws Exception
    {
        ICommand command = info.getNextCommand();
        IContainer container = info.getContainer();

        CommandResultType resultType = CommandResultType.getType(command.getCommandResultTypeId());

        boolean result;
        int uniqueContainerId = container.getUniqueContainerId();

        switch (resultType)
        {
            case Aborted:
                result = false;
                break;
            case Done:
                result = true;
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("326beb95-b232-43cd-9748-fca330da80a8", "Nieznany typ wyniku komendy.", ContextType.Error));
        }

        // Null means no window is registered for this container; the run is still ended and
        // reported below.
        IActivity activityToClose = ContainerWindowManager.getInstance().getActivity(uniqueContainerId);
        if (activityToClose != null)
        {
            activityToClose.setSuccess(result);
            activityToClose.finish();
        }

        // Removing the entry first means the closing window's _onWindowClosed callback finds
        // nothing and does not resume this run a second time.
        _commandExecuteMap.remove(uniqueContainerId);

        OnExecuteCommands onExecuteCommands = info.getOnExecuteCommands();
        if (onExecuteCommands != null)
        {
            onExecuteCommands.onExecuteCommands(true);
        }

        // Continues with the same info even though its map entry is gone, so any following
        // commands still execute.
        executeCommand(activity, info);
    }

    /**
     * A Continue command does no work; it only advances the run, and it is what an empty
     * multiplicator expansion leaves behind.
     */
    private void continueCommand(IActivity activity, CommandExecutingInfo info) throws Exception
    {
        executeCommand(activity, info);
    }

    /**
     * One step of the run: blocks touch, checks permission, then dispatches on the next command's
     * type. Each handler that advances calls this method again, so a run of inline commands
     * proceeds as nested calls. When no command is left, it ends the run, reports success and
     * schedules the touch release.
     */
    private void executeCommand(IActivity activity, CommandExecutingInfo info) throws Exception
    {
        if (_app == null)
        {
            _app = (IApplication) activity.getApplicationContext();
        }

        // Cancels a release still pending from an earlier run so touch stays blocked during this
        // step.
        if (_handler != null)
        {
            _handler.removeCallbacks(_removeBlockTouchEvent);
        }

        _app.setBlockTouchEvent(true);

        if (info.hasNextCommand())
        {
            boolean hasPermission = true;
            Date startDate = new Date();
            IComponent component = info.getComponent();
            ICommand commandToExecute = info.getNextCommand();
            if (_beforeCommandExecution != null)
            {
                hasPermission = _beforeCommandExecution.checkPermissions(commandToExecute, component);
            }

            // A denied command only releases touch. The run does not advance, and its map entry
            // and callback are left untouched.
            if (hasPermission)
            {
                CommandType commandType = info.getNextCommandType();
                UUID benchmarkUUID = UUID.randomUUID();
                // Taken before dispatch so the benchmark can mark whether this command is the
                // final one.
                boolean isLast = info.isLast();
                switch (commandType)
                {
                    // openWindow advances the run itself for in-container opens and leaves it
                    // paused for window opens. Any failure is wrapped with the command id.
                    case OpenWindow:
                        BenchmarkManager.getInstance().getBenchmarkCollector().beforeExecuteCommand(component, commandToExecute, startDate, benchmarkUUID, isLast);
                        try
                        {
                            openWindow(info, activity, benchmarkUUID);
                        }
                        catch (Exception ex)
                        {
                            String message = SpannableTextUtils.joinAsText("Błąd podczas otwierania okna CommandId:", commandToExecute.getCommandId());
                            throw new LibraryException(Dictionary.getInstance().translate("3d2ebe9f-86f4-4576-8585-860c182bff1b", "Błąd danych.", ContextType.Error), message, ex);
                        }
                        break;
                    // Only releases touch; no call advances the run from here.
                    case OpenBusinessWindow:
                        _app.setBlockTouchEvent(false);
                        break;
                    // The benchmark closes after closeWindow returns, and by then any commands
                    // that closeWindow continued into have already run.
                    case CloseWindow:
                        BenchmarkManager.getInstance().getBenchmarkCollector().beforeExecuteCommand(component, commandToExecute, startDate, benchmarkUUID, isLast);
                        closeWindow(activity, info);
                        BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(benchmarkUUID);
                        break;
                    // Touch is released after the action whether it finished normally or hit a
                    // validation failure. Other exceptions propagate with touch still blocked.
                    case BusinessAction:
                        try
                        {
                            BenchmarkManager.getInstance().getBenchmarkCollector().beforeExecuteCommand(component, commandToExecute, startDate, benchmarkUUID, isLast);
                            businessAction(activity, info, benchmarkUUID);
                        }
                        catch (Exception ex)
                        {
                            if (!(ex instanceof ValidationOperationException))
                                throw ex;
                        }

                        _app.setBlockTouchEvent(false);
                        break;
                    case Continue:
                        continueCommand(activity, info);
                        break;
                    default:
                        throw new LibraryException(Dictionary.getInstance().translate("6436be27-38bf-434e-8347-67b404e6ca6b", "Nieznany typ komendy.", ContextType.Error));
                }
            }
            else
            {
                _app.setBlockTouchEvent(false);
            }
        }
        else
        {
            // End of the list: the run is removed and reported as successful, and touch is
            // released only after ReleaseTouchEventBlockTime.
            int uniqueContainerId = info.getContainer().getUniqueContainerId();
            _commandExecuteMap.remove(uniqueContainerId);

            OnExecuteCommands onExecuteCommands = info.getOnExecuteCommands();
            if (onExecuteCommands != null)
            {
                onExecuteCommands.onExecuteCommands(true);
            }

            // Handler() binds to the looper of the current thread, so the release is posted back
            // to the thread that finished the run.
            if (_handler == null)
                _handler = new Handler();

            _handler.postDelayed(_removeBlockTouchEvent, ReleaseTouchEventBlockTime);
        }
    }

    /**
     * Progress text shown while a deferred business action runs, looked up through the dictionary
     * with a fallback.
     */
    private String getProgressDialogMessage()
    {
        return Dictionary.getInstance().translate("dd002a39-3f19-4f29-8984-cdddbeb7c7be", "Proszę czekać...", ContextType.UserMessage);
    }

    /**
     * A name containing ":" selects a public method taking one Object parameter, which receives
     * the run's data. Otherwise a public no-argument method is invoked. For example, "save:"
     * resolves to save(Object). getMethod throws NoSuchMethodException when no public method
     * matches.
     */
    private void invokeMethod(IEntityElement entityElement, String methodName, EntityData componentData) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
    {
        boolean hasParameter = false;

        if (methodName.contains(":"))
        {
            // Every colon is removed, not only a trailing one.
            methodName = methodName.replace(":", "");
            hasParameter = true;
        }

        if (hasParameter)
        {
            Method method = entityElement.getClass().getMethod(methodName, Object.class);
            method.invoke(entityElement, componentData);
        }
        else
        {
            Method method = entityElement.getClass().getMethod(methodName);
            method.invoke(entityElement);
        }
    }

    /**
     * Replaces each OpenWindow command whose open type is ModalMultiplicator with the commands
     * generated for it, in the same position. Other commands are shifted by the running offset.
     * Inserted commands are added behind the iterator's cursor, so they are not visited again or
     * shifted. Example: for A (multiplicator) followed by B, where A yields three commands, the
     * offset becomes -1 and then 2, so B.moveLevel(2) runs.
     */
    private void multiplicateCommands(@NonNull List<ICommand> commandList, Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions, EntityData componentData)
    {
        List<ICommand> commands;
        // Net growth of the list so far: each expansion of n commands adds n - 1, and an empty
        // expansion adds 0.
        int ordinalOffset = 0;
        ListIterator<ICommand> it = commandList.listIterator();

        while (it.hasNext())
        {
            ICommand command = it.next();
            CommandType commandType = CommandType.getType(command.getCommandTypeId());
            BigInteger componentActionCommandId = command.getComponentActionCommandId();
            boolean isMultiplicateCommand = false;

            if (commandType.equals(CommandType.OpenWindow))
            {
                ContainerOpenType containerOpenType = ContainerOpenType.getType(command.getContainerOpenTypeId());
                if (containerOpenType.equals(ContainerOpenType.ModalMultiplicator))
                {
                    isMultiplicateCommand = true;
                    // Removed before adding so the generated commands take the original command's
                    // place.
                    it.remove();

                    commands = CommandGenerator.multiplicateCommand(command, componentData, ordinalOffset);
                    // An empty expansion is replaced by a single Continue command, keeping the
                    // slot and leaving the offset unchanged.
                    if (commands.isEmpty())
                    {
                        ICommand continueCommand = CommandGenerator.createContinueCommand(command, ordinalOffset);
                        it.add(continueCommand);
                    }
                    else
                    {
                        // Offsets one of the increments below, since one generated command takes
                        // the removed command's own slot.
                        ordinalOffset--;
                        for (ICommand newCommand : commands)
                        {
                            it.add(newCommand);

                            BigInteger newComponentActionCommandId = newCommand.getComponentActionCommandId();
                            // Each generated command inherits the original command's conditions
                            // under its own id; commandsConditions is changed in place.
                            List<EntityFieldCommandCondition> conditions = commandsConditions.get(componentActionCommandId);
                            if (conditions != null)
                            {
                                commandsConditions.put(newComponentActionCommandId, conditions);
                            }
                            ordinalOffset++;
                        }
                    }
                }
            }

            // Generated and replaced commands are skipped here; only commands that were already in
            // the list are moved.
            if (!isMultiplicateCommand)
            {
                command.moveLevel(ordinalOffset);
            }
        }
    }

    /**
     * Opens the container named by the current command in the way its open type asks. In-container
     * opens run immediately and return true, so the run advances at the end. Window, popover, map
     * and print opens return false, leaving the run to resume through _onWindowClosed.
     */
    private void openWindow(CommandExecutingInfo info, IActivity activity, UUID benchmarkUUID) throws Exception
    {
        ICommand command = info.getNextCommand();
        int containerId = command.getContainerId();

        ContainerWindowManager manager = ContainerWindowManager.getInstance();
        final Integer containerComponentId = info.getContainerComponentId();
        IContainer container = info.getContainer();

        IContainerOpener opener = null;

        ComponentObjectMediator openerMediator;
        // With a component id, that component must exist in the container, or this throws. Without
        // one, the container's own component acts as opener.
        if (containerComponentId != null)
        {
            IComponent component = container.getComponent(containerComponentId);
            if (component == null)
            {
                String message = SpannableTextUtils.joinAsText("Nie znaleziono komponentu w którym mamy otworzyć kontener. ComponentId: ", containerComponentId, " ,ContainerId: ",
                        container.getContainerId());
                throw new LibraryException(Dictionary.getInstance().translate("e7e930c0-de02-4739-9552-0d50958b8d02", "Nie znaleziono komponentu, w którym mamy otworzyć kontener.", ContextType.Error),
                        message);
            }
            else
            {
                openerMediator = component.getComponentObjectMediator();
            }
        }
        else
        {
            openerMediator = container.getContainerComponent().getComponentObjectMediator();
        }

        // The opener stays null when the mediator does not implement IContainerOpener.
        if (openerMediator instanceof IContainerOpener)
        {
            opener = (IContainerOpener) openerMediator;
        }

        // The command's own data takes precedence over the run's data.
        EntityData componentData = command.getEntityData();
        if (componentData == null)
        {
            componentData = info.getComponentData();
        }

        boolean executeNextCommand = true;
        int containerBaseViewId = command.getContainerBaseViewId();

        RefreshManager.getInstance().setActive(false);

        final ContainerOpenType containerOpenType = ContainerOpenType.getType(command.getContainerOpenTypeId());
        // May attach the default container action element, mutating the chosen data for
        // in-container opens.
        componentData = appendAdditionalDataIfNeeded(containerOpenType, container, componentData);

        switch (containerOpenType)
        {
            case InContainerDuplicate:
                showInContainerDuplicate(activity, containerId, manager, containerComponentId, container, opener, componentData, containerBaseViewId, benchmarkUUID);
                break;
            case InContainerNoDuplicate:
                showInContainerNoDuplicate(activity, containerId, manager, containerComponentId, container, opener, componentData, containerBaseViewId, benchmarkUUID);
                break;
            case InContainerOnlyIfNotExists:
                showInContainerIfNotExists(activity, containerId, manager, containerComponentId, container, opener, componentData, containerBaseViewId, benchmarkUUID);
                break;
            case Modal:
            case NotModal:
                executeNextCommand = showContainerActivity(containerId, manager, container, componentData, containerBaseViewId, benchmarkUUID);
                break;
            case InPopover:
            case InPopoverModal:
                executeNextCommand = showContainerDialogActivity(containerId, manager, container, componentData, containerBaseViewId, benchmarkUUID);
                break;
            case MapWindow:
                executeNextCommand = showMapActivity(containerId, manager, container, componentData, benchmarkUUID);
                break;
            case Print:
                executeNextCommand = showPrintActivity(containerId, manager, container, componentData, benchmarkUUID);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("438f5ca2-d02a-4200-88ad-5e2278a9277e", "Nieznany typ otwarcia kontenera.", ContextType.Error));

        }
        // Only in-container opens reach this with true.
        if (executeNextCommand)
        {
            executeCommand(activity, info);
        }
    }

    /**
     * True only when entityId equals 143 and the method name contains "finish", case-sensitively.
     * For example, with entity 143, the mapping "Finish" becomes "finish" and returns true, while
     * "Save" returns false.
     */
    private boolean shouldUseCommunicationFix(Integer entityId, String methodName)
    {
        boolean isCommunicationExecutionEntity = false;
        if (entityId != null && entityId.equals(143))
        {
            isCommunicationExecutionEntity = true;
        }

        boolean isFinishCommand = false;
        if (methodName != null && methodName.contains("finish"))
        {
            isFinishCommand = true;
        }

        return isCommunicationExecutionEntity && isFinishCommand;
    }

    /**
     * Loads a full window with the run's close callback and container id so the callback can
     * resume this run; returns false to pause the run.
     */
    private boolean showContainerActivity(int containerId, ContainerWindowManager manager, IContainer container, EntityData componentData, int containerBaseViewId, UUID benchmarkUUID)
    {
        int commandContainerId = container.getContainerId();

        manager.loadContainerWindow(containerId, commandContainerId, componentData, _onWindowClosed, container.getUniqueContainerId(), containerBaseViewId,benchmarkUUID);
        return false;
    }

    /**
     * Same as showContainerActivity, but loads a dialog window for both popover open types.
     */
    private boolean showContainerDialogActivity(int containerId, ContainerWindowManager manager, IContainer container, EntityData componentData, int containerBaseViewId, UUID benchmarkUUID)
    {
        int commandContainerId = container.getContainerId();

        manager.loadContainerDialogWindow(containerId, commandContainerId, componentData, _onWindowClosed, container.getUniqueContainerId(), containerBaseViewId,benchmarkUUID);
        return false;
    }

    /**
     * Builds a control container through the manager and asks the opener to open it as a new,
     * duplicated container. The benchmark ends at once, since nothing waits for a close.
     */
    private void showInContainerDuplicate(IActivity activity, int containerId, ContainerWindowManager manager, Integer containerComponentId, IContainer container, IContainerOpener opener,
            EntityData componentData, int containerBaseViewId, UUID benchmarkUUID) throws Exception
    {
        IControlContainer controlContainerDuplicate = manager.getControlContainer(containerId, container.getUniqueContainerId(), activity, container.getContainerWindow(), componentData,
                containerBaseViewId, opener);
        opener.openNewContainerAndDuplicate(containerId, containerComponentId, controlContainerDuplicate);
        BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(benchmarkUUID);
    }

    /**
     * Like the other in-container opens, but delegates to openContainer, leaving the handling of
     * an existing container to the opener.
     */
    private void showInContainerIfNotExists(IActivity activity, int containerId, ContainerWindowManager manager, Integer containerComponentId, IContainer container, IContainerOpener opener,
            EntityData componentData, int containerBaseViewId, UUID benchmarkUUID) throws Exception
    {
        IControlContainer controlContainerOnlyIfExists = manager.getControlContainer(containerId, container.getUniqueContainerId(), activity, container.getContainerWindow(), componentData,
                containerBaseViewId, opener);
        opener.openContainer(containerId, containerComponentId, controlContainerOnlyIfExists);
        BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(benchmarkUUID);
    }

    /**
     * Like showInContainerDuplicate, but delegates to openNewContainer.
     */
    private void showInContainerNoDuplicate(IActivity activity, int containerId, ContainerWindowManager manager, Integer containerComponentId, IContainer container, IContainerOpener opener,
            EntityData componentData, int containerBaseViewId, UUID benchmarkUUID) throws Exception
    {
        IControlContainer controlContainerNoDuplicate = manager.getControlContainer(containerId, container.getUniqueContainerId(), activity, container.getContainerWindow(), componentData,
                containerBaseViewId, opener);
        opener.openNewContainer(containerId, containerComponentId, controlContainerNoDuplicate);
        BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(benchmarkUUID);
    }

    /**
     * Loads the map window with no base view id; it returns false, so the run resumes only when
     * that window closes.
     */
    private boolean showMapActivity(int containerId, ContainerWindowManager manager, IContainer container, EntityData componentData, UUID benchmarkUUID)
    {
        int cmdContainerId = container.getContainerId();
        manager.loadMapWindow(containerId, cmdContainerId, componentData, _onWindowClosed, container.getUniqueContainerId(), benchmarkUUID);
        return false;
    }

    /**
     * Passes -1 where the other loaders take a command's base view id, and returns false to pause
     * the run until the window closes.
     */
    private boolean showPrintActivity(int containerId, ContainerWindowManager manager, IContainer container, EntityData componentData,UUID benchmarkUUID)
    {
        int commandContainerId = container.getContainerId();

        manager.loadPrintDialogWindow(containerId, commandContainerId, componentData, _onWindowClosed, container.getUniqueContainerId(), -1,benchmarkUUID);
        return false;
    }

}
