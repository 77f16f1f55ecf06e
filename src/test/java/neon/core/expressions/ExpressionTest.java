/*
 * Tests the Expression evaluator on tilde-separated prefix formulas. Each test builds an
 * initialized expression, may set variable operands by name through assign, and reads the value of
 * the root element. The cases cover nested arithmetic feeding a comparison and a conditional, a
 * CASE that picks a matching pair or its default, and null results from an unset variable or NIL.
 */
package neon.core.expressions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {

    private static Expression initialized(String formula) throws Exception {
        Expression expression = new Expression(1, formula);
        expression.initialize("1", "1");
        return expression;
    }

    private static Object valueOf(Expression expression) throws Exception {
        return expression.getRootElement().getElementValue().getValue();
    }

    private static void assign(Expression expression, String variable, Object value) {
        for (IExpressionElement element : expression.getExpressionList()) {
            if (element.isVariable() && variable.equals(((ExpressionOperand) element).getName())) {
                ((ExpressionOperand) element).setValue(value);
            }
        }
    }

    @Test
    public void arithmeticFollowsPrefixOrderAndFeedsIf() throws Exception {
        // 10 / 4 gives 2.5, and minus 0,5 (written with a decimal comma) gives 2; compareTo is
        // used because BigDecimal equals would also compare the scale.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) valueOf(initialized("-~/~10~4~0,5"))));
        // 3 * 4 = 12, then 2 + 12 = 14, and 14 > 10 selects 'duzo'.
        assertEquals("duzo", valueOf(initialized("?~>~+~2~*~3~4~10~'duzo'~'malo'")));
    }

    @Test
    public void casePicksTheFulfilledPairElseTheDefault() throws Exception {
        Expression expression = initialized("CASE~5~=~@typ~1~'A'~=~@typ~2~'B'~'inny'");

        assign(expression, "typ", 2);
        assertEquals("B", valueOf(expression));

        expression.clearVariablesProperties();
        assertEquals("inny", valueOf(expression));
    }

    @Test
    public void nullOperandGivesNull() throws Exception {
        assertNull(valueOf(initialized("+~@ilosc~1")));
        assertNull(valueOf(initialized("?~NIL~1~2")));
    }
}
