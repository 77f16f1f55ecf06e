/*
 * Lists the levels at which a survey can be executed, each with a numeric id and, for three of the
 * five, the entity type tied to that level. getLevel maps an id back to its level through a map
 * built when the enum loads.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;

public enum SurveyExecutionLevel
{
    Author(1, null),
    PartyRole(2, null),
    AdditionalFacts(3, EntityType.AdditionalFactDefinition),
    PartyInRelation(4, EntityType.ActivityContextFilterDefinition),
    ProductsOnInventory(5, EntityType.InventoryType);
    
    private static final Map<Integer, SurveyExecutionLevel> _lookup = new HashMap<Integer, SurveyExecutionLevel>();
    private final int _levelId;
    private final EntityType _entityType;
    
    //Initialization
    static 
    {
        for(SurveyExecutionLevel attr : EnumSet.allOf(SurveyExecutionLevel.class))
        {
             _lookup.put(attr.getLevelId(), attr);
        }
    }    

    SurveyExecutionLevel(int levelId, EntityType entityType)
    {
        _levelId = levelId;
        _entityType = entityType;
    }
    
    /**
     * Returns null for an id outside 1 to 5.
     */
    public static SurveyExecutionLevel getLevel(int value)
    {
        return _lookup.get(value);
    }

    //Gets/Sets
    public EntityType getEntityType()
    {
        // Null for Author and PartyRole, which have no tied entity type.
        return _entityType;
    }

    public int getLevelId()
    {
        return _levelId;
    }
}
