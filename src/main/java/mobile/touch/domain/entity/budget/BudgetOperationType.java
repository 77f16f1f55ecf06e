/*
 * Enumerates budget operation kinds, each bound to a fixed integer code. A static block fills a
 * code-to-constant map from every constant when the enum class initializes, and getType uses that
 * map to turn a stored code back into its constant.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum BudgetOperationType
{
    ManuallyEditing(1), TransferToSublevel(2), AutomaticallyTransferToTheValueOfThePreviousPeriod(3), Using(4),
    FeedIntegration(5), AutomaticTransferRemainingValueOfTheNextPeriod(6), CancelingFact(7), AssignmentInformation(8);

    private int _value;

    private static final Map<Integer, BudgetOperationType> _lookup = new LinkedHashMap<Integer, BudgetOperationType>();

    static
    {
        for (BudgetOperationType attr : EnumSet.allOf(BudgetOperationType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetOperationType(int value)
    {
        _value = value;
    }

    //region Public

    public static BudgetOperationType getType(int value)
    {

        // The int is autoboxed for the map lookup, so 4 gives Using, while a code with no
        // constant, such as 9, gives null.
        return _lookup.get(value);

    }

    public int getValue()
    {

        return _value;

    }

    //endregion

}
