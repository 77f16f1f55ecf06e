/*
 * Declares an empty interface with no methods, accepted by
 * CommandManager.setAfterCommandsExecution.
 */
package zallatia.common.component;

public interface AfterCommandsExecution {
}
