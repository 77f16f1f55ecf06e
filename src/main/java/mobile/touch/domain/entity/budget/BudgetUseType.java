package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Kind of object a budget is used on, with codes 1 to 4.
 */
public enum BudgetUseType
{
	/// <summary>
	/// Dokument
	/// </summary>
	Document(1),
	/// <summary>
	/// Umowa SP
	/// </summary>
	Contract(2),
	/// <summary>
	/// Umowa centralna
	/// </summary>
	CentralContract(3),
	/// <summary>
	/// Rejestracja działań umowy SP
	/// </summary>
	ActivitiesExecutionOfContract(4);
	
    private int _value;

    private static final Map<Integer, BudgetUseType> _lookup = new HashMap<Integer, BudgetUseType>();

    static
    {
        for (BudgetUseType attr : EnumSet.allOf(BudgetUseType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetUseType(int value)
    {

        _value = value;

    }

    //region Public

    public static BudgetUseType getType(int value)
    {

        // Null for any other code, so callers must check the result before unboxing it or
        // switching on it; switching on null throws.
        return _lookup.get(value);

    }
    
    public int getValue()
    {

        return _value;

    }

    //endregion
}
