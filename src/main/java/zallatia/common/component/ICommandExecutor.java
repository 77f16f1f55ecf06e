/*
 * Declares an executor that runs an ordered list of commands against entity data in a container,
 * with conditions grouped by action command id, and accepts a hook through
 * setBeforeCommandExecution.
 */
package zallatia.common.component;

import android.app.Activity;

import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

public interface ICommandExecutor
{

	void executeCommands(List<ICommand> orderedEntityFieldCommands, Map<BigInteger, List<EntityFieldCommandCondition>> entityFieldCommandConditionByActionCommandId, EntityData entityData, IContainer currentContainer, OnExecuteCommands onExecuteCommands, Integer activeContainerId, Activity activity, IComponent component) throws Exception;

	void setBeforeCommandExecution(BeforeCommandExecution beforeCommandExecution);
}
