/*
 * Tracks, for each entity id, a stack of (container id, element) pairs; the top pair gives the
 * current element for that entity. put first pops every top pair whose container id is not lower
 * than the new one, then pushes. As a result, container ids rise strictly from bottom to top of
 * each stack. Removing a container therefore also drops those stacked above it.
 */
package zallatia.common;

import android.util.Pair;

import zallatia.common.entity.IEntityElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class DataStack {

    /**
     * Keyed by entity id in insertion order. Stacks emptied by popping stay in the map.
     */
    private Map<Integer, Stack<Pair<Integer, IEntityElement>>> _mapStackElements = new LinkedHashMap<>();

    /**
     * Declares Exception, so callers must handle it, although the body throws nothing checked.
     */
    public void clear() throws Exception {
        _mapStackElements.clear();
    }

    /**
     * Returns null for an unknown entity, for an empty stack, or for a stored null element.
     */
    public IEntityElement getLastElement(Integer entityId) {
        Stack<Pair<Integer, IEntityElement>> stackElements = _mapStackElements.get(entityId);

        if (stackElements != null) {
            if (!stackElements.isEmpty()) {
                Pair<Integer, IEntityElement> peekPair = stackElements.peek();
                if (peekPair != null) {
                    return peekPair.second;
                }
            }
        }

        return null;
    }

    /**
     * For example, a stack holding containers [1, 3, 5] becomes [1, 3, 4] after put(4, ...): 5 is
     * popped because 5 >= 4, then 4 is pushed.
     */
    public void put(int uniqueContainerId, Integer entityId, IEntityElement entityElement) {
        removeElementFor(uniqueContainerId, entityId);

        Stack<Pair<Integer, IEntityElement>> stackElements = _mapStackElements.get(entityId);

        if (stackElements != null) {
            stackElements.push(Pair.create(uniqueContainerId, entityElement));
        } else {
            stackElements = new Stack<>();
            stackElements.push(Pair.create(uniqueContainerId, entityElement));
            _mapStackElements.put(entityId, stackElements);
        }
    }

    public void removeElementFor(int uniqueContainerId, Integer entityId) {
        Stack<Pair<Integer, IEntityElement>> stackElements = _mapStackElements.get(entityId);
        popElementsFromContainerStock(uniqueContainerId, stackElements);
    }

    /**
     * Applies the same popping to every entity's stack.
     */
    public void removeElementFor(int uniqueContainerId) {
        for (Stack<Pair<Integer, IEntityElement>> stackElements : _mapStackElements.values()) {
            popElementsFromContainerStock(uniqueContainerId, stackElements);
        }
    }

    // Pops every top element whose container id is not lower than the given one.
    private void popElementsFromContainerStock(int uniqueContainerId, Stack<Pair<Integer, IEntityElement>> stackElements) {
        // Stops at the first pair below the given id; thanks to the rising order, nothing under it
        // can match.
        if (stackElements != null) {
            Pair<Integer, IEntityElement> peekPair;
            boolean checking;

            do {
                checking = false;

                if (!stackElements.isEmpty()) {
                    peekPair = stackElements.peek();

                    if ((peekPair != null) && (peekPair.first >= uniqueContainerId)) {
                        stackElements.pop();
                        checking = true;
                    }
                }
            } while (checking);
        }
    }
}
