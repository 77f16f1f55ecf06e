/*
 * Declares a per-command permission hook, which CommandManager passes straight to its command
 * executor.
 */
package zallatia.common.component;

public interface BeforeCommandExecution {
	
	boolean checkPermissions(ICommand command, IComponent component) throws Exception;

}
