/*
 * Steps through a set of commands level by level, choosing at each level one command whose field
 * conditions hold against entity data. The constructor groups commands by integer level and sorts
 * each group so commands with more conditions are tried first and unconditional ones last. Callers
 * drive it with hasNextCommand, which advances the shared level counter and stores the chosen
 * command for getNextCommand and getNextCommandType, while isLast peeks at the following level
 * without advancing. Conditions compare a string read from the entity data, taken from its data
 * collection or from a reflective getter, against a condition value. Commands tied to a business
 * definition are replaced by a copy built from the first parameter set whose condition matches.
 */
package neon.core.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ContainerBusinessDefinitionParameters;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.OnExecuteCommands;
import zallatia.common.entity.ComponentActionCommandConditionType;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.entity.IEntityElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandExecutingInfo
{
    /**
     * Condition value that marks a business-definition parameter set as the fallback
     * resolveBusinessCommand uses when no condition matches.
     */
    private static final Object DefaultConditionValue = "-1";

    /**
     * Leaves the command level map and condition map empty, so the first hasNextCommand call
     * returns false.
     */
    public CommandExecutingInfo()
    {
        super();
    }

    public CommandExecutingInfo(List<ICommand> commandList, Map<BigInteger, List<EntityFieldCommandCondition>> commandConditionMap, EntityData componentData, IContainer container, Integer containerComponentId, OnExecuteCommands onExecuteCommands, IComponent component)
    {
        super();

        // The condition map must be assigned before orderCommandList runs, because the sorting
        // comparator reads it to count each command's conditions.
        this._commandConditionMap = commandConditionMap;

        this.orderCommandList(commandList);
        this._componentData = componentData;
        this._container = container;
        this._containerComponentId = containerComponentId;
        this._onExecuteCommands = onExecuteCommands;
        this._component = component;
    }

    /**
     * Takes the field value from the data collection first and falls back to the entity elements
     * only when that gives null; a value still null after both lookups is then judged by the
     * condition type.
     */
    private static boolean checkCondition(EntityData entityData, EntityFieldCommandCondition entityFieldCommandCondition) throws IllegalAccessException,
            InvocationTargetException, NoSuchMethodException
    {
        boolean result;

        String value;

        EntityField conditionEntityField = entityFieldCommandCondition.getEntityField();

        value = findDataCollectionValue(entityData, conditionEntityField);
        if (value == null)
        {
            Entity conditionEntity = conditionEntityField.getEntity();
            String mapping = entityFieldCommandCondition.getMapping();

            value = findEntityValue(entityData, conditionEntity, mapping);
        }

        result = isValueMatchesCondition(entityFieldCommandCondition, value);

        return result;
    }

    private static String findDataCollectionValue(EntityData entityData, EntityField entityField)
    {
        String result = null;

        Object object = entityData.getEntityValueFromDataCollection(entityField);

        if (object != null)
            result = object.toString();

        return result;
    }

    /**
     * Calls the public no-argument method named "get" plus the mapping on each element in list
     * order and returns the string form of the first non-null result. A null element list or
     * all-null results give null, and a missing getter throws NoSuchMethodException out of the
     * condition check.
     */
    private static String findEntityValue(EntityData entityData, Entity conditionEntity, String mapping) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException, SecurityException, NoSuchMethodException
    {
        String result = null;

        List<IEntityElement> entityElementList = entityData.getEntityElementList(conditionEntity);

        if (entityElementList != null)
        {
            for (Iterator<IEntityElement> iterator = entityElementList.iterator(); iterator.hasNext() && result == null; )
            {
                IEntityElement entityElement = iterator.next();

                Method method = entityElement.getClass().getMethod("get" + mapping);
                Object object = method.invoke(entityElement);

                if (object != null)
                {
                    result = object.toString();
                }
            }
        }

        return result;
    }

    /**
     * Unlike checkConditions, a null or empty list counts as fulfilled here. Conditions are ANDed,
     * and evaluation stops at the first failure.
     */
    public static boolean isCommandConditionsFulfilled(List<EntityFieldCommandCondition> commandConditions, EntityData entityData) throws Exception
    {
        boolean result = true;

        if (commandConditions != null && !commandConditions.isEmpty())
        {
            for (Iterator<EntityFieldCommandCondition> iterator = commandConditions.iterator(); iterator.hasNext() && result; )
            {
                EntityFieldCommandCondition entityFieldCommandCondition = iterator.next();

                result = checkCondition(entityData, entityFieldCommandCondition);
            }
        }

        return result;
    }

    /**
     * Comparison is exact string equality on toString output. For condition value "5", a value of
     * "5" makes Equal true, and a null value makes Equal false but NotEqual true. Any other
     * condition type leaves the result false.
     */
    private static boolean isValueMatchesCondition(EntityFieldCommandCondition entityFieldCommandCondition, @Nullable String value)
    {
        boolean result = false;

        String conditionValue = entityFieldCommandCondition.getConditionValue();
        ComponentActionCommandConditionType conditionType = entityFieldCommandCondition.getConditionType();

        switch (conditionType)
        {
            case Equal:
                if (value != null && conditionValue.equals(value))
                    result = true;
                break;
            case NotEqual:
                if (value == null || !conditionValue.equals(value))
                    result = true;
                break;
        }

        return result;
    }

    /**
     * Replaces the stored component data before resolving, so every later condition check on this
     * instance, including those in hasNextCommand, uses the new data.
     */
    public ICommand getCommandContainerForCommand(
            ICommand command,
            EntityData componentData
    ) throws Exception
    {
        this._componentData = componentData;

        ICommand result = this.resolveBusinessCommand(command);

        return result;
    }

    public IComponent getComponent()
    {
        return this._component;
    }

    public EntityData getComponentData()
    {
        return this._componentData;
    }

    public IContainer getContainer()
    {
        return this._container;
    }

    public Integer getContainerComponentId()
    {
        return this._containerComponentId;
    }

    public ICommand getNextCommand()
    {
        return this._nextCommand;
    }

    /**
     * Reads the command stored by the last hasNextCommand call, so it is meant to be called only
     * after that call returned true.
     */
    public CommandType getNextCommandType()
    {
        int commandTypeId = this._nextCommand.getCommandTypeId();

        CommandType result = CommandType.getType(commandTypeId);

        return result;
    }

    public OnExecuteCommands getOnExecuteCommands()
    {
        return this._onExecuteCommands;
    }

    public boolean hasNextCommand() throws Exception
    {
        boolean result = false;
        ICommand commandToExecute;

        // Starting from -1, the first call reads level 0. Levels are looked up as consecutive
        // integers, so a level number with no commands ends the walk even if higher levels exist.
        this._currentLevel++;

        List<ICommand> commandLevelList = this._commandLevelMap.get(this._currentLevel);

        while (commandLevelList != null && !result)
        {
            commandToExecute = this.getCommandToExecute(commandLevelList);

            this._nextCommand = commandToExecute;

            result = commandToExecute != null;

            // A level where no command applies is skipped rather than ending the walk. For
            // example, if level 1 holds only commands whose conditions fail, the loop moves on to
            // level 2.
            if (!result)
            {
                this._currentLevel++;

                commandLevelList = this._commandLevelMap.get(this._currentLevel);
            }
        }

        return result;
    }

    /**
     * Looks only at the very next level and does not skip levels the way hasNextCommand does, so
     * it returns true when that level yields nothing even if a later level would. The level
     * counter is left unchanged.
     */
    public boolean isLast() throws Exception
    {
        boolean result = true;

        List<ICommand> commandLevelList = this._commandLevelMap.get(this._currentLevel + 1);

        if (commandLevelList != null)
        {
            ICommand commandToExecute = this.getCommandToExecute(commandLevelList);

            result = commandToExecute == null;
        }

        return result;
    }

    private boolean checkConditions(@NonNull ICommand command, List<EntityFieldCommandCondition> commandConditions) throws IllegalArgumentException,
            SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        // A command mapped to an empty condition list is never selected through its conditions.
        boolean result = !commandConditions.isEmpty();

        for (Iterator<EntityFieldCommandCondition> iterator = commandConditions.iterator(); iterator.hasNext() && result; )
        {
            EntityFieldCommandCondition entityFieldCommandCondition = iterator.next();

            result = checkCondition(this._componentData, entityFieldCommandCondition);
        }

        return result;
    }

    private ICommand getCommandToExecute(List<ICommand> commandLevelList) throws Exception
    {
        ICommand result = null;
        ICommand commandWithoutCondition = null;

        // Relies on the sorted level list: the first command whose conditions all hold wins.
        // Commands with no entry in the condition map are kept as the fallback, and a later one
        // replaces an earlier one.
        for (Iterator<ICommand> commandIterator = commandLevelList.iterator(); commandIterator.hasNext() && result == null; )
        {
            ICommand command = commandIterator.next();

            BigInteger componentActionCommandId = command.getComponentActionCommandId();

            if (this._commandConditionMap.containsKey(componentActionCommandId))
            {
                List<EntityFieldCommandCondition> commandConditions = this._commandConditionMap.get(componentActionCommandId);

                boolean checkResult = this.checkConditions(command, commandConditions);

                if (checkResult)
                    result = command;
            } else
                commandWithoutCondition = command;
        }

        if (result == null)
            result = commandWithoutCondition;

        // A business command is swapped for its resolved copy. That resolution can give null, in
        // which case this level yields no command.
        if (result != null && result.getContainerBussinessDefinitionId() != null)
        {
            result = this.resolveBusinessCommand(result);
        }

        return result;
    }

    /**
     * The command's own entity data takes precedence over the component data.
     */
    private EntityData getEntityDataForCommand(@NonNull ICommand command)
    {
        EntityData entityData = command.getEntityData();

        if (entityData == null)
            entityData = this._componentData;

        return entityData;
    }

    private void orderCommandList(List<ICommand> commandList)
    {
        for (ICommand item : commandList)
        {
            List<ICommand> commandLevelList;
            int level = item.getLevel();

            if (this._commandLevelMap.containsKey(level))
            {
                commandLevelList = this._commandLevelMap.get(level);
            } else
            {
                commandLevelList = new ArrayList<>();

                this._commandLevelMap.put(level, commandLevelList);
            }

            commandLevelList.add(item);
        }

        // Sorting runs only after all commands are grouped. Collections.sort is stable, so
        // commands that compare equal keep their input order.
        for (List<ICommand> list : this._commandLevelMap.values())
            Collections.sort(list, this._commandComparator);
    }

    private ICommand resolveBusinessCommand(ICommand command) throws Exception
    {
        ICommand result = null;

        List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> list =
                command.getContainerBusinessDefinitionParametersList();

        ContainerBusinessDefinitionParameters defaultConditionParams = null;

        boolean commandFound = false;

        // Pairs are checked in list order and the first matching condition decides. The fallback
        // is the first non-matching pair whose condition value equals DefaultConditionValue.
        for (Iterator<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> it = list.iterator(); !commandFound && it.hasNext(); )
        {
            Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters> pair = it.next();

            EntityFieldCommandCondition condition = pair.first;

            EntityData entityData = this.getEntityDataForCommand(command);

            commandFound = checkCondition(entityData, condition);

            if (commandFound)
            {
                ContainerBusinessDefinitionParameters params = pair.second;

                result = command.copyBusinessCommand(params);
            } else if (defaultConditionParams == null)
            {
                String value = condition.getConditionValue();

                if (value.equals(DefaultConditionValue))
                    defaultConditionParams = pair.second;
            }
        }

        // No condition matched: fall back to the parameters marked with the default condition value
        if (!commandFound && defaultConditionParams != null)
        {
            result = command.copyBusinessCommand(defaultConditionParams);
        }

        return result;
    }

    /**
     * Keyed by component action command id; a command with no key here is treated as unconditional
     * by getCommandToExecute and the comparator.
     */
    private Map<BigInteger, List<EntityFieldCommandCondition>> _commandConditionMap = new HashMap<>();
    private IContainer _container;
    private EntityData _componentData;
    private Integer _containerComponentId;
    /**
     * Maps each level to its sorted commands. It is read by integer key, so the walk does not
     * depend on insertion order.
     */
    private Map<Integer, List<ICommand>> _commandLevelMap = new LinkedHashMap<>();
    // Commands with more conditions come first, commands without conditions last
    private Comparator<ICommand> _commandComparator = new Comparator<ICommand>()
    {
        @Override
        public int compare(ICommand first, ICommand second)
        {
            int result = 0;

            BigInteger firstComponentActionCommandId = first.getComponentActionCommandId();
            BigInteger secondComponentActionCommandId = second.getComponentActionCommandId();

            // With a null map both lists are null, so every pair of commands compares as equal.
            List<EntityFieldCommandCondition> firstConditionsList = CommandExecutingInfo.this._commandConditionMap == null
                    ? null : CommandExecutingInfo.this._commandConditionMap.get(firstComponentActionCommandId);

            List<EntityFieldCommandCondition> secondConditionsList = CommandExecutingInfo.this._commandConditionMap == null
                    ? null : CommandExecutingInfo.this._commandConditionMap.get(secondComponentActionCommandId);

            if (firstConditionsList != null && secondConditionsList != null)
            {
                Integer firstSize = firstConditionsList.size();
                Integer secondSize = secondConditionsList.size();

                // The reversed comparison puts larger condition lists first. For sizes 3 and 1,
                // 1.compareTo(3) gives -1, so the command with three conditions sorts ahead. Equal
                // sizes, or two unconditional commands, compare as 0.
                result = secondSize.compareTo(firstSize);
            } else if (firstConditionsList == null && secondConditionsList != null)
                result = 1;
            else if (firstConditionsList != null)
                result = -1;

            return result;
        }
    };
    /**
     * Starts at -1 so that the first increment in hasNextCommand lands on level 0.
     */
    private int _currentLevel = -1;
    /**
     * Set on every pass of the hasNextCommand loop, including to null when a level yields nothing.
     */
    private ICommand _nextCommand;
    private OnExecuteCommands _onExecuteCommands;

    private IComponent _component;
}
