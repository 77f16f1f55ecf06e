/*
 * Lists algorithm definitions with their numeric ids and resolves an id back to its constant
 * through a table filled once when the enum initializes.
 */
package mobile.touch.domain.entity.algorithm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AlgorithmDefinition
{
    Unknown(0),
    DaysForward(1),
    RegularExpression(2),
    MinimumDate(3),
    DefaultSupplier(4),
    MinimalTextLength(5),
    Nip(6),
    Regon(7),
    ValueFromDocument(8),
    DefaultFieldValueForDocument(9),
    NextCommunicationDateAlgorithm(10),
    DocumentPositionsSum(11),
    LegalId(12),
    FiscalId(13),
    GenerateCommunication(14),
    GetSlaveCommunicationTemplates(15),
    DateTimeAlgorithm(16),
    ShortDateAlgorithm(17);

    private static final Map<Integer, AlgorithmDefinition> _lookup = new HashMap<Integer, AlgorithmDefinition>();

    static
    {
        // All ids are distinct, so each constant gets its own entry.
        for (AlgorithmDefinition definition : EnumSet.allOf(AlgorithmDefinition.class))
            _lookup.put(definition.getValue(), definition);
    }

    private int _value;

    AlgorithmDefinition(int value)
    {
        this._value = value;
    }

    /**
     * Zwraca null dla identyfikatora, któremu nie odpowiada żadna definicja.
     */
    public static AlgorithmDefinition getType(int value)
    {
        // E.g. 2 gives RegularExpression and 99 gives null.
        return _lookup.get(value);
    }

    public int getValue()
    {
        return this._value;
    }
}
