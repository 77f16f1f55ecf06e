/*
 * Reports whether the first operand is visible by wrapping its element's isVisible flag in a new
 * ExpressionOperand.
 */
package mobile.touch.domain.entity.survey.operators;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class IsVisibleValueOperator extends BaseExpressionOperator
{
    /**
     * Konstruktor.
     */
    public IsVisibleValueOperator()
    {
        super(ExpressionOperatorType.IsVisible);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception
    {
        ExpressionOperand result = new ExpressionOperand();
        
        IExpressionElement expressionOperand = getOperandValue(0);

        // Only the visibility flag is read here, never the operand's value.
        boolean visible = expressionOperand.getElementValue().isVisible();

        result.setValue(visible);

        return result;
    }
}
