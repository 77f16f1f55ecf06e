/*
 * Enumerates what triggers a budget use, each constant pairing an integer code with an optional
 * EntityType. The static block maps codes to constants at class initialization for getType.
 * BudgetType's trigger map uses these constants as keys.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;

public enum BudgetUseTriggerType
{
	/// <summary>
	/// Zmiana statusowa obiektu na który definicja jest przypisana.
	/// </summary>
	StatusChange(1, 57),
	/// <summary>
	/// Zawsze
	/// </summary>
	Always(2, null),
	/// <summary>
	/// Nigdy
	/// </summary>
	Never(3, null);
	
    private int _value;
    private EntityType _entity;

    private static final Map<Integer, BudgetUseTriggerType> _lookup = new HashMap<Integer, BudgetUseTriggerType>();

    static
    {
        for (BudgetUseTriggerType attr : EnumSet.allOf(BudgetUseTriggerType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetUseTriggerType(int value, Integer entityId)
    {
    	_value = value;
    	// A null id leaves the entity null, as for Always and Never. Otherwise EntityType.getType
    	// resolves the id while the constants are being built.
    	_entity = entityId == null ? null : EntityType.getType(entityId);
    }

    //region Public

    public static BudgetUseTriggerType getType(int value)
    {

        return _lookup.get(value);

    }
    
    public EntityType getEntity()
    {
        
        return _entity;
        
    }
    
    public int getValue()
    {

        return _value;

    }

    //endregion

}
