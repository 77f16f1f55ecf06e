/*
 * Enumerates budget verification modes, each with a lookup code and a separate priority. The
 * static block maps codes to constants for getType, which returns null for an unknown code.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BudgetVerificationMode
{
	/// <summary>
	/// Brak weryfikacji budżetu.
	/// </summary>
	NoVerification(1, 2),
	/// <summary>
	/// Blokada środków.
	/// </summary>
	Lock(2, 0),
	/// <summary>
	/// Wyłącznie informacja.
	/// </summary>
	Information(3, 1);
	
    private int _value;
    /**
     * A number kept apart from the code: Lock has 0, Information 1 and NoVerification 2, so
     * ordering by priority differs from ordering by code.
     */
    private final int _priority;

    private static final Map<Integer, BudgetVerificationMode> _lookup = new HashMap<Integer, BudgetVerificationMode>();

    static
    {
        for (BudgetVerificationMode attr : EnumSet.allOf(BudgetVerificationMode.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetVerificationMode(int value, int priority)
    {

        _value = value;
        _priority = priority;

    }

    //region Public

    public static BudgetVerificationMode getType(int value)
    {

        return _lookup.get(value);

    }

    public int getPriority()
    {
        return _priority;
    }

    public int getValue()
    {

        return _value;

    }

    //endregion

}
