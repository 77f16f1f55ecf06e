/*
 * Callback to run commands, with a data-process check flag.
 */
package zallatia.common.component;

public interface OnExecuteCommands
{
    void onExecuteCommands(boolean checkDataProcess) throws Exception;
}
