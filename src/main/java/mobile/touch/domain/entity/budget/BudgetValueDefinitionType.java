/*
 * Enumerates how a budget value is defined, with codes 1 and 2. getType reads a code-to-constant
 * map that is built once from all constants.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BudgetValueDefinitionType
{
	Zero(1), //Jako zero
    Undefined(2); //Nieokreślone
	
    private int _value;

    private static final Map<Integer, BudgetValueDefinitionType> _lookup = new HashMap<Integer, BudgetValueDefinitionType>();

    static
    {
        for (BudgetValueDefinitionType attr : EnumSet.allOf(BudgetValueDefinitionType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetValueDefinitionType(int value)
    {

        _value = value;

    }

    //region Public

    public static BudgetValueDefinitionType getType(int value)
    {

        // For example 2 gives Undefined; any code other than 1 or 2 gives null.
        return _lookup.get(value);

    }
    
    public int getValue()
    {

        return _value;

    }

    //endregion
}
