/*
 * Declares a hook that decides whether a whole command list runs; returning false makes
 * CommandManager skip execution.
 */
package zallatia.common.component;

import java.util.List;

public interface BeforeCommandsExecution {

    boolean checkPermissions(Action action, List<ICommand> commandList, IComponent component) throws Exception;
}
