/*
 * Orders threshold definitions by threshold value, placing null values before any number and
 * treating two nulls as equal.
 */
package mobile.touch.domain.entity.salespromotion;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * Porządkuje definicje progów rosnąco według wartości progu; progi bez wartości są pierwsze.
 */
public class SalesPromotionConditionThresholdDefinitionComparator implements Comparator<SalesPromotionConditionThresholdDefinition>
{
    @Override
    public int compare(SalesPromotionConditionThresholdDefinition first, SalesPromotionConditionThresholdDefinition second)
    {
        BigDecimal firstValue = first.getThresholdValue();
        BigDecimal secondValue = second.getThresholdValue();

        if (firstValue == null || secondValue == null)
        {
            // Nulls are handled first because BigDecimal.compareTo cannot take a null; with first
            // null and second 5, the result is -1.
            return firstValue == null ? (secondValue == null ? 0 : -1) : 1;
        }

        // compareTo ignores scale, so thresholds of 1.0 and 1.00 compare as equal and keep no
        // fixed order between them.
        return firstValue.compareTo(secondValue);
    }
}
