/*
 * Groups the command ids bound to one component action together with the container component id
 * and per-command conditions keyed by command id. addCommandId keeps command ids in insertion
 * order, duplicates included. Both collections are handed out live by their getters.
 */
package zallatia.common.component;

import zallatia.common.entity.EntityFieldCommandCondition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComponentActionCommandInfo {

    private final List<BigInteger> _commandList;
    private final Map<BigInteger, List<EntityFieldCommandCondition>> _commandsConditions;
    private final int _actionId;
    /**
     * Boxed, so a null container component id can be passed and is returned as is.
     */
    private final Integer _containerComponentId;

    public ComponentActionCommandInfo(int actionId, Integer containerComponentId) {
        _commandList = new ArrayList<BigInteger>();
        _commandsConditions = new HashMap<BigInteger, List<EntityFieldCommandCondition>>();
        _actionId = actionId;
        _containerComponentId = containerComponentId;
    }

    /**
     * Copies the given entries into a new map, so later additions to the caller's map do not reach
     * this object, though the condition lists themselves are shared. A null map makes putAll throw
     * a NullPointerException.
     */
    public ComponentActionCommandInfo(int actionId, Integer containerComponentId, Map<BigInteger, List<EntityFieldCommandCondition>> commandsConditions) {
        _commandList = new ArrayList<BigInteger>();
        _commandsConditions = new HashMap<BigInteger, List<EntityFieldCommandCondition>>();
        _actionId = actionId;
        _containerComponentId = containerComponentId;
        _commandsConditions.putAll(commandsConditions);
    }

    public void addCommandId(BigInteger componentActionCommandId) {
        _commandList.add(componentActionCommandId);
    }

    public int getActionId() {
        return _actionId;
    }

    public List<BigInteger> getCommandList() {
        return _commandList;
    }

    public Map<BigInteger, List<EntityFieldCommandCondition>> getCommandsConditions() {
        return _commandsConditions;
    }

    public Integer getContainerComponentId() {
        return _containerComponentId;
    }
}
