/*
 * A process-wide singleton that routes a component action's command list to a pluggable command
 * executor, optionally gated by a list-level permission hook. An executor must be installed with
 * setCommandExecutor before executeCommands or setBeforeCommandExecution is called; otherwise both
 * throw a translated LibraryException. The per-command hook is not kept here but is handed
 * straight to the executor. The list-level hook is stored and consulted on every executeCommands
 * call.
 */
package zallatia.common.component;

import android.app.Activity;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.LibraryException;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public class CommandManager {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile CommandManager _instance = null;
    private AfterCommandsExecution _afterCommandsExecution;
    private BeforeCommandsExecution _beforeCommandsExecution;
    private ICommandExecutor _commandExecutor;

    private CommandManager() {
    }

    public static CommandManager getInstance() {
        // The first check avoids locking once the instance exists; the second, inside the lock,
        // stops two racing threads from both constructing one.
        if (_instance == null) {
            synchronized (CommandManager.class) {
                if (_instance == null) {
                    _instance = new CommandManager();
                }
            }
        }
        return _instance;
    }

    public void executeCommands(Action action, List<ICommand> commandList, Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions, EntityData componentData,
            IContainer container, OnExecuteCommands onExecuteCommands, Integer containerComponentId, Activity activity, Component component) throws Exception {
        boolean execute;

        if (_commandExecutor == null) {
            throw new LibraryException(Dictionary.getInstance().translate("d78af2da-9672-4cbe-b843-4dbe9fe07cce", "Wykonawca komend nie może być nullem.", ContextType.Error));
        }

        execute = true;

        // With no hook set, every command list runs; a hook that returns false skips execution
        // silently, without an exception.
        if (_beforeCommandsExecution != null) {
            execute = _beforeCommandsExecution.checkPermissions(action, commandList, component);
        }

        if (execute) {
            _commandExecutor.executeCommands(commandList, commandsConditions, componentData, container, onExecuteCommands, containerComponentId, activity, component);
        }
    }

    public void setAfterCommandsExecution(AfterCommandsExecution afterCommandsExecution) {
        _afterCommandsExecution = afterCommandsExecution;
    }
	
	public void setBeforeCommandExecution(BeforeCommandExecution commandExecution) throws LibraryException {
		
		// Order matters: the hook is stored on the current executor, so an executor installed
		// later through setCommandExecutor does not receive it from here.
		if(_commandExecutor == null) {
			throw new LibraryException(Dictionary.getInstance().translate("d78af2da-9672-4cbe-b843-4dbe9fe07cce", "Wykonawca komend nie może być nullem.", ContextType.Error));
		}
		
		_commandExecutor.setBeforeCommandExecution(commandExecution);		
	}

    public void setBeforeCommandsExecution(BeforeCommandsExecution beforeCommandsExecution) {
        _beforeCommandsExecution = beforeCommandsExecution;
    }
	
	public void setCommandExecutor(ICommandExecutor commandExecutor) throws LibraryException {
		
		if(commandExecutor == null) {
			throw new LibraryException(Dictionary.getInstance().translate("d78af2da-9672-4cbe-b843-4dbe9fe07cce", "Wykonawca komend nie może być nullem.", ContextType.Error));
		}
		
		_commandExecutor = commandExecutor;
	}
}
