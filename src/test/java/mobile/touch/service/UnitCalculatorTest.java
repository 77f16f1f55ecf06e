/*
 * Checks gross and net rounding in DocumentMath and unit conversions in UnitCalculator with three
 * test units. Piece is the base unit; Box holds 12 pieces; Gram uses the other multiplication mode
 * with 1000, so 1000 grams make one piece.
 */
package mobile.touch.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Collections;

import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;

@RunWith(RobolectricTestRunner.class)
public class UnitCalculatorTest {

    private static final ProductUnit Piece = unit(1, true, "1", UnitMultiplicationMode.NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT);
    private static final ProductUnit Box = unit(2, false, "12", UnitMultiplicationMode.NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT);
    private static final ProductUnit Gram = unit(3, false, "1000", UnitMultiplicationMode.NUMBER_OF_UNITS_IN_PSEUDO_QUANTITY);

    private static ProductUnit unit(int id, boolean isBase, String multiplier, UnitMultiplicationMode mode) {
        // The multiplier and base flag are passed twice with identical values, and each unit is
        // named "j" plus its id.
        return new ProductUnit(id, isBase, new BigDecimal(multiplier), "j" + id, isBase, new BigDecimal(multiplier), mode, Collections.<Integer>emptyList());
    }

    @Test
    public void grossAndNetAreRoundedToCentsBothWays() {
        // 19.99 × 1.23 = 24.5877, rounded to 24.59; back, 24.59 / 1.23 = 19.9918 gives 19.99.
        assertEquals(new BigDecimal("24.59"), DocumentMath.calculateGross(new BigDecimal("19.99"), new BigDecimal("23")));
        assertEquals(new BigDecimal("19.99"), DocumentMath.calculateNetto(new BigDecimal("24.59"), new BigDecimal("23")));
    }

    @Test
    public void pricesAndQuantitiesConvertBetweenUnitsOfBothModes() {
        // 2.50 a piece × 12 = 30.00 a box; the reverse divides by 12.
        assertEquals(new BigDecimal("30.00"), UnitCalculator.calculatePrice(new BigDecimal("2.50"), Piece, Box));
        assertEquals(new BigDecimal("2.50"), UnitCalculator.calculatePrice(new BigDecimal("30.00"), Box, Piece));
        // In the inverted mode 0.04 a gram × 1000 = 40.00 a piece.
        assertEquals(new BigDecimal("40.00"), UnitCalculator.calculatePrice(new BigDecimal("0.04"), Gram, Piece));

        // 3 boxes × 12 = 36 pieces, kept to three decimals.
        assertEquals(new BigDecimal("36.000"), UnitCalculator.pseudoQuantityFromQuantity(new BigDecimal("3"), Box));
        assertEquals(new BigDecimal("3.000"), UnitCalculator.quanityFromPseudoQuantity(new BigDecimal("36"), Box));
        // 500 grams / 1000 = 0.5 piece; compareTo ignores the result's scale.
        assertEquals(0, new BigDecimal("0.5").compareTo(UnitCalculator.pseudoQuantityFromQuantity(new BigDecimal("500"), Gram)));
        assertEquals(new BigDecimal("500.000"), UnitCalculator.quanityFromPseudoQuantity(new BigDecimal("0.5"), Gram));
    }
}
