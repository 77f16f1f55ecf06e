/*
 * Records that an owner component observes a source component under an observation id. It also
 * keeps the set of action types to react to, plus an optional action, collecting relation and
 * ordinal. `ObservationRelationComparator` orders these relations by ordinal and action.
 */
package zallatia.common.component;

import java.util.ArrayList;
import java.util.List;

public class ObservationRelation implements IRelation
{
    /**
     * Unique action type ids; add and remove keep it free of duplicates.
     */
    private final List<Integer> _observationActionTypes;
    private final IComponent _owner;
    private int _observationId;
    private final IComponent _source;
    private Action _action;
    private CollectingDataRelation _collectingDataRelation;
    private Integer _ordinal;
    private RelationType _relationType;

    /**
     * Full form; the ordinal may be null, which the comparator sorts after non-null ordinals.
     */
    public ObservationRelation(int observationId, IComponent owner, IComponent source, Action action,
            CollectingDataRelation collectingDataRelation, Integer ordinal)
    {
        this(observationId, owner, source);
        this._action = action;
        this._collectingDataRelation = collectingDataRelation;
        this._ordinal = ordinal;
    }

    /**
     * Short form; it leaves action, collecting relation and ordinal null, and always sets the type
     * to `Observation`.
     */
    public ObservationRelation(int observationId, IComponent owner, IComponent source)
    {
        _observationActionTypes = new ArrayList<>();
        _observationId = observationId;
        _owner = owner;
        _source = source;
        _relationType = RelationType.Observation;
    }

    public void addObservationActionType(int observationActionType)
    {
        // Adds only if absent, so adding 3 twice leaves one entry.
        if (!_observationActionTypes.contains(observationActionType))
            _observationActionTypes.add(observationActionType);
    }

    public void removeObservationActionType(int observationActionType)
    {
        if (_observationActionTypes.contains(observationActionType))
            _observationActionTypes.remove(Integer.valueOf(observationActionType));
    }

    public Action getAction()
    {
        return _action;
    }

    public CollectingDataRelation getCollectingDataRelation()
    {
        return _collectingDataRelation;
    }

    /**
     * Returns the live list, so caller changes alter this relation's action types.
     */
    public List<Integer> getObservationActionTypes()
    {
        return _observationActionTypes;
    }

    public int getObservationId()
    {
        return _observationId;
    }

    public Integer getOrdinal()
    {
        return _ordinal;
    }

    public IComponent getOwner()
    {
        return _owner;
    }

    @Override
    public RelationType getRelationType()
    {
        return _relationType;
    }

    public IComponent getSource()
    {
        return _source;
    }
}
