package zallatia.common.component;

public enum RelationType
{
    /**
     * Kinds a relation reports through IRelation.getRelationType.
     */
    Observation, CollectingData
}
