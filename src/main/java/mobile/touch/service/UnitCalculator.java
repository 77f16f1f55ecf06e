/*
 * Converts prices and quantities between a product's units and its pseudo quantity, using each
 * unit's multiplier and multiplication mode. In NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT mode, quantity
 * to pseudo quantity multiplies by the multiplier and the reverse divides; other modes do the
 * opposite. The ProductUnit overloads return the value unchanged for null inputs and map a zero
 * multiplier to zero before delegating to the multiplier-and-mode overloads.
 */
package mobile.touch.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.RoundUtils;

import java.math.BigDecimal;

import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;

public class UnitCalculator
{
    public static BigDecimal calculatePrice(@Nullable BigDecimal price, @Nullable ProductUnit fromProductUnit, @Nullable ProductUnit toProductUnit)
    {
        // Without a price or either unit, the price is returned unchanged.
        BigDecimal result = price;

        if (price != null & fromProductUnit != null & toProductUnit != null)
        {
            // The target unit is applied first: its mode decides whether the price is multiplied
            // by its multiplier or divided at scale 9. The source unit then does the opposite
            // operation for the same mode, with the result rounded to 2 places. Example: price 10,
            // from a NUMBER-mode unit of multiplier 1 to one of multiplier 6, gives 10 × 6 = 60,
            // then 60 / 1 = 60.00.
            UnitMultiplicationMode fromUnitMultiplicationMode = toProductUnit.getUnitMultiplicationMode();
            BigDecimal toMultiplier = toProductUnit.getMultiplier();

            if (fromUnitMultiplicationMode == UnitMultiplicationMode.NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT)
            {
                result = price.multiply(toMultiplier);
            }
            else
            {
                result = price.divide(toMultiplier, 9, RoundUtils.Round);
            }

            UnitMultiplicationMode toUnitMultiplicationMode = fromProductUnit.getUnitMultiplicationMode();
            BigDecimal fromMultiplier = fromProductUnit.getMultiplier();
            if (toUnitMultiplicationMode == UnitMultiplicationMode.NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT)
            {
                result = result.divide(fromMultiplier, 2, RoundUtils.Round);
            }
            else
            {
                result = result.multiply(fromMultiplier, RoundUtils.RoundMathContext).setScale(2, RoundUtils.Round);
            }
        }

        return result;
    }

    //noinspection ConstantConditions
    public static BigDecimal pseudoQuantityFromQuantity(@Nullable BigDecimal quantity, @Nullable ProductUnit productUnit)
    {
        BigDecimal result = quantity;

        if (quantity != null && productUnit != null)
        {
            BigDecimal unitMultiplier = productUnit.getMultiplier();

            // A zero multiplier yields 0, so the dividing branch never sees zero.
            if (unitMultiplier.compareTo(BigDecimal.ZERO) != 0)
            {
                result = pseudoQuantityFromQuantity(quantity, unitMultiplier, productUnit.getUnitMultiplicationMode());
            }
            else
            {
                result = BigDecimal.ZERO;
            }
        }
        return result;
    }

    /**
     * Example: quantity 2 with multiplier 12 in NUMBER mode gives 24.000. With multiplier 4 in
     * another mode, 2 / 4 = 0.500000000 at scale 9.
     */
    public static BigDecimal pseudoQuantityFromQuantity(@NonNull BigDecimal quantity, @NonNull BigDecimal unitMultiplier, @NonNull UnitMultiplicationMode unitMultiplicationMode)
    {
        BigDecimal result;

        if (unitMultiplicationMode == UnitMultiplicationMode.NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT)
        {
            result = quantity.multiply(unitMultiplier, RoundUtils.RoundMathContext).setScale(3, RoundUtils.Round);
        }
        else
        {
            result = quantity.divide(unitMultiplier, 9, RoundUtils.Round);
        }

        return result;
    }

    /**
     * Inverse of pseudoQuantityFromQuantity, rounded to 3 places either way; a null mode returns
     * the input. Example: 24 with multiplier 12 in NUMBER mode gives 2.000.
     */
    public static BigDecimal quanityFromPseudoQuantity(@NonNull BigDecimal pseudoQuantity, @NonNull BigDecimal unitMultiplier, @Nullable UnitMultiplicationMode unitMultiplicationMode)
    {
        BigDecimal result = pseudoQuantity;

        if (unitMultiplicationMode != null)
        {
            if (unitMultiplicationMode == UnitMultiplicationMode.NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT)
            {
                result = pseudoQuantity.divide(unitMultiplier, 3, RoundUtils.Round);
            }
            else
            {
                result = pseudoQuantity.multiply(unitMultiplier, RoundUtils.RoundMathContext).setScale(3, RoundUtils.Round);
            }
        }

        return result;
    }

    public static BigDecimal quanityFromPseudoQuantity(@Nullable BigDecimal pseudoQuantity, @Nullable ProductUnit productUnit)
    {
        BigDecimal result = pseudoQuantity;

        if (pseudoQuantity != null && productUnit != null)
        {
            BigDecimal unitMultiplier = productUnit.getMultiplier();

            //noinspection ConstantConditions
            if (unitMultiplier.compareTo(BigDecimal.ZERO) != 0)
            {
                result = quanityFromPseudoQuantity(pseudoQuantity, unitMultiplier, productUnit.getUnitMultiplicationMode());
            }
            else
            {
                result = BigDecimal.ZERO;
            }
        }

        return result;
    }

    /**
     * Called by the SQL function mt_quantity_from_pseudo_quantity. A NULL multiplier or mode leaves
     * the value as it is; a zero multiplier gives 0, as for a product unit.
     */
    public static BigDecimal quantityFromPseudoQuantityStatic(@Nullable Double pseudoQuantity, @Nullable Double unitMultiplier, @Nullable Integer unitMultiplicationModeId)
    {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.1 becomes 0.1 rather
        // than its full binary expansion.
        BigDecimal result = pseudoQuantity == null ? null : BigDecimal.valueOf(pseudoQuantity);

        if (result != null && unitMultiplier != null && unitMultiplicationModeId != null)
        {
            BigDecimal multiplier = BigDecimal.valueOf(unitMultiplier);
            result = multiplier.compareTo(BigDecimal.ZERO) != 0
                    ? quanityFromPseudoQuantity(result, multiplier, UnitMultiplicationMode.getType(unitMultiplicationModeId))
                    : BigDecimal.ZERO;
        }

        return result;
    }
}
