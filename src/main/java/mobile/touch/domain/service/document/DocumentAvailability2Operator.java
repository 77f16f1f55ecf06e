/*
 * Evaluates like DocumentAvailabilityOperator but also reads the calculation-level operand. The
 * shared query therefore gets that level as @calculationLevel instead of the default 0.
 */
package mobile.touch.domain.service.document;

import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class DocumentAvailability2Operator extends DocumentAvailabilityOperator
{

    public DocumentAvailability2Operator()
    {
        super(ExpressionOperatorType.DocAvailability2);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception
    {
        this.fillArray();

        // This must run after fillArray, because fillArray resets the Calculation_Level entry to
        // null.
        this.addCalculationParameter();

        ExpressionOperand operand = new ExpressionOperand();

        Object operationResult = this.getResult();

        operand.setValue(operationResult);

        return operand;
    }

    private void addCalculationParameter()
            throws Exception
    {
        Parameter_Map.put(Operands.Calculation_Level, this.getOperandValue(Operands.Calculation_Level));
    }

}
