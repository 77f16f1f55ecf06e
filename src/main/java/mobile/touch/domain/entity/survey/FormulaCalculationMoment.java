package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represent possible modes of recalculating survey formula.
 */
public enum FormulaCalculationMoment
{
    /** Unknown calculation moment. */
    Unknown(0),
    /** Formula never will be recalculated. */
    Never(1),
    /** Formula will be calculated only during initialization. */
    Initialization(2),
    /** Formula will be recalculated during initialization and then each element edition. */
    InitializationAndEdition(3),
    /** Formula will always be recalculated. */
    Always(4);

    private int _value;

    /**
     * Filled in the static block below, which runs after all constants exist. It maps each int
     * code to its constant.
     */
    private static final Map<Integer, FormulaCalculationMoment> _lookup = new HashMap<Integer, FormulaCalculationMoment>();

    static
    {
        for (FormulaCalculationMoment attr : EnumSet.allOf(FormulaCalculationMoment.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * Creates a new instance of FormulaCalculationMoment enum.
     *
     * @param value Integer value describing formula calculation moment.
     */
    private FormulaCalculationMoment(int value)
    {
        _value = value;
    }

    /**
     * Returns FormulaCalculationMoment constant which is represented by provided integer value.
     *
     * @param value Integer value describing formula calculation moment.
     * @return Found type or Unknown if nothing was found.
     */
    public static FormulaCalculationMoment getType(int value)
    {
        // An unmapped code such as 5 or -1 gives Unknown, never null.
        FormulaCalculationMoment result = _lookup.get(value);

        if (result == null)
            result = Unknown;

        return result;
    }

    /**
     * Returns integer value for FormulaCalculationMoment enum value.
     *
     * @return Integer value for FormulaCalculationMoment.
     */
    public int getValue()
    {
        return _value;
    }
}
