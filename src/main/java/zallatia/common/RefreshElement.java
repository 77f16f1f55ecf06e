/*
 * Describes one data change to an entity: its change type, entity id and key, and a map from
 * mapping names to integer values. It also keeps the UUIDs of components that have already
 * consumed it, so that RefreshManager flags each component at most once per element.
 */
package zallatia.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RefreshElement {
    public enum ChangeType
    {
        Insert,
        Update,
        Delete,

    }

    private ChangeType _changeType;
    private Integer _entityId;
    private Integer _entityKey;
    private String _entityKeyMapping;

    private Map<String, Integer> _changes;
    /**
     * Grows with each addLog call; repeated UUIDs are not filtered out, and nothing in this class
     * empties it.
     */
    private final List<UUID> _componentsLog = new ArrayList<UUID>();

    public void addLog(UUID uuid)
    {
        _componentsLog.add(uuid);
    }

    public Integer getEntityId() {
        return _entityId;
    }

    public void setEntityId(Integer entityId) {
        this._entityId = entityId;
    }

    public String getEntityKeyMapping() {
        return _entityKeyMapping;
    }

    public void setEntityKeyMapping(String entityKeyMapping) {
        this._entityKeyMapping = entityKeyMapping;
    }

    public Integer getEntityKey() {
        return _entityKey;
    }

    public void setEntityKey(Integer entityKey) {
        this._entityKey = entityKey;
    }

    public ChangeType getChangeType() {
        return _changeType;
    }

    public void setChangeType(ChangeType changeType) {
        this._changeType = changeType;
    }

    public Integer getChangeValue(String mapping)
    {
        // Throws NullPointerException if setChanges was never called; a mapping missing from the
        // map gives null.
        Integer value = _changes.get(mapping);
        return value;
    }

    public void setChanges(Map<String, Integer> changes)
    {
        this._changes = changes;
    }

    public Boolean visited(UUID uid)
    {
        // Linear search through the log, so the cost grows with the number of components recorded.
        return _componentsLog.contains(uid);
    }
}
