/*
 * Lists the twenty-three kinds of value a survey section entry can be synchronized with, each
 * carrying a stable integer code from 1 to 23. A static map filled when the class loads translates
 * stored codes back to constants.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveySectionEntrySynchronizationSource
{
    SurveyedPartyRoleFeature(1),
    ProductFeature(2),
    ConsumerPromotionFeature(3),
    ProductOfConsumerPromotionRealizationFeature(4),
    ConsumerPromotionActivityFeature(5),
    PartyRoleInMatrixFeature(6),
    Availability(7),
    ConsumerPromotionDefinitionFeature(8),
    ProductInConsumerPromotionDefinitionFeature(9),
    ConsumerPromotionActivityDefinitionFeature(10),
    ProductScopeFeature(11),
    ProductStateFeature(12),
    FactFeature(13),
    TargetFeature(14),
    KPIValue(15),
    StandardValue(16),
    AttributeEntryValue(17),
    ConsumerPromotionRoleOfConsumerPromotionRealizationFeature(18),
    TargetKPIFeature(19),
    ProductInstanceFeature(20),
    PartyRoleTargetValue(21),
    PartyRoleKPIValue(22),
    LastDistributionHistoryFact(23);

    /**
     * Filled in the static block below, which runs after all constants exist, so every code has
     * exactly one entry.
     */
    private static final Map<Integer, SurveySectionEntrySynchronizationSource> _lookup
            = new HashMap<Integer, SurveySectionEntrySynchronizationSource>();
    private final int _value;

    static
    {
        for (SurveySectionEntrySynchronizationSource attr : EnumSet.allOf(SurveySectionEntrySynchronizationSource.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    SurveySectionEntrySynchronizationSource(int value)
    {
        this._value = value;
    }

    /**
     * Takes a boxed Integer, so a null argument or an unknown code such as 24 yields null rather
     * than an exception.
     */
    public static SurveySectionEntrySynchronizationSource getType(Integer value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
