/*
 * Enumerates the moments at which an available budget is verified, each stored under a negative
 * integer code. A map built at class initialization lets getType turn a code back into its
 * constant.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BudgetVerificationMoment
{
	/// <summary>
	/// Tworzenie działania.
	/// </summary>
	FactCreation(-3391),
	/// <summary>
	/// Wpis na status lub oceniający budżet.
	/// </summary>
    StatusEntryOrIncriminatingBudget(-3392);
	
    private int _value;

    private static final Map<Integer, BudgetVerificationMoment> _lookup = new HashMap<Integer, BudgetVerificationMoment>();

    static
    {
        for (BudgetVerificationMoment attr : EnumSet.allOf(BudgetVerificationMoment.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetVerificationMoment(int value)
    {

        _value = value;

    }

    //region Public

    public static BudgetVerificationMoment getType(int value)
    {

        // BudgetType passes an app parameter's integer here. A number other than the two codes
        // yields null, and BudgetType then leaves its cached moment unset.
        return _lookup.get(value);

    }
    
    public int getValue()
    {

        return _value;

    }

    //endregion

}
