package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Source from which structure-dimension budgets are built. Unknown (0) is the fallback that
 * getType returns, so getType never yields null.
 */
public enum BudgetStructureDimensionMode
{
	/// <summary>
	/// Brak wybranego trybu.
	/// </summary>
	Unknown(0),
	/// <summary>
	/// Autor dokumentu.
	/// </summary>
	AuthorOfDocument(1),
	/// <summary>
	/// Autor dokumentu umowy SP.
	/// </summary>
	AuthorOfContract(2),
	/// <summary>
	/// Autor dokument umowy centralnej.
	/// </summary>
	AuthorOfCentralContract(3),
	/// <summary>
	/// Autor dokumentu rejestracji działań umowy SP.
	/// </summary>
	AuthorOfActivitiesExecutionOfContract(4),
	/// <summary>
	/// Element specyficznego atrybutu dokumentu.
	/// </summary>
	StructureElementFromSpecifiedDocumentAttribute(5),
	/// <summary>
	/// Element specyficznego atrybutu dokumentu umowy SP.
	/// </summary>
	StructureElementFromSpecifiedContractAttribute(6),
	/// <summary>
	/// Element specyficznego atrybutu dokumentu rejestracji działań na umowie SP.
	/// </summary>
	StructureElementFromSpecifiedActivitiesExecutionOfContractAttribute(7),
	/// <summary>
	/// Element specyficznego atrybutu dokumentu umowy centralnej.
	/// </summary>
    StructureElementFromSpecifiedCentralContractAttribute(8);


    private int _value;

    private static final Map<Integer, BudgetStructureDimensionMode> _lookup = new LinkedHashMap<Integer, BudgetStructureDimensionMode>();

    static
    {
        for (BudgetStructureDimensionMode attr : EnumSet.allOf(BudgetStructureDimensionMode.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    BudgetStructureDimensionMode(int value)
    {
        _value = value;
    }

    //region Public

    public static BudgetStructureDimensionMode getType(Integer value)
    {
        // A null input skips the lookup. Both null and any code with no constant, such as 9 or -1,
        // end as Unknown.
        BudgetStructureDimensionMode budgetStructureDimensionMode = null;

        if (value != null)
        {
            budgetStructureDimensionMode = _lookup.get(value);
        }

        // The fallback keeps the result non-null, which matches the @NonNull field and getter in
        // BudgetType.
        if (budgetStructureDimensionMode == null)
        {
            budgetStructureDimensionMode = BudgetStructureDimensionMode.Unknown;
        }

        return budgetStructureDimensionMode;
    }

    public int getValue()
    {
        return _value;
    }

    //endregion
}
