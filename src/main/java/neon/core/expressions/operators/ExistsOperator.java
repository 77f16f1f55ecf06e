/*
 * Reports whether at least one row of a list satisfies a criteria operator. The first operand of
 * the criteria supplies the rows and its second operand the comparison value. A new operator from
 * the provider is evaluated once for each row until one returns 1. The result is a Boolean, not
 * the BigDecimal 1 or 0 that the comparison operators produce.
 */
package neon.core.expressions.operators;

import android.support.annotation.NonNull;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorProvider;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.IExpressionOperator;

public class ExistsOperator extends BaseExpressionOperator
{
	public ExistsOperator()
	{
		super(ExpressionOperatorType.Exists);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(evaluateExistsOperator());
		return result;
	}
	
	@NonNull
	private Object evaluateExistsOperator()
	throws Exception
	{
		final IExpressionElement conditionColumnCriteria = getOperand(0);
		Boolean operationResult = false;
		boolean isOperator = conditionColumnCriteria.isOperator();
		// If the operand is a plain value rather than an operator, there is no criteria to apply,
		// and the result is false.
		if (!isOperator)
			return operationResult;
		
		final IExpressionOperator expressionOperator = (IExpressionOperator)conditionColumnCriteria;
		
		final IExpressionOperator criteriaOperator = ExpressionOperatorProvider.getInstance().getNewOperator(expressionOperator);

		final ExpressionOperand op1 = expressionOperator.getOperandValue(0);
		final ExpressionOperand op2 = expressionOperator.getOperandValue(1);

		// One operand instance is shared across all iterations; each row's value is written into
		// it before the criteria operator is evaluated.
		final ExpressionOperand expressionCriteriaOperand = new ExpressionOperand();
		//noinspection unchecked
		final List<Pair<Object, String>> rows = (List<Pair<Object, String>>)op1.getValue();

		// A null row list is treated as empty, which gives false.
		final int size = rows != null ? rows.size() : 0;
		
		// The order matters: the row value must be the left operand and the criteria's own second
		// operand the right, as in the original criteria.
		criteriaOperator.addOperand(expressionCriteriaOperand);
		criteriaOperator.addOperand(op2);
		for (int i=0; i<size; i++)
		{
			final Pair<Object, String> pair = rows.get(i);
			final Object value = pair.first;
			if (value == null)
				continue;
			expressionCriteriaOperand.setValue(value);
			final ExpressionOperand criteriaResult = criteriaOperator.evaluate();
			final BigDecimal object = (BigDecimal)criteriaResult.getValue();
			// Only a result of exactly 1 counts. For rows [null, 3, 5] with a greater-than
			// criteria against 4, null is skipped, 3 gives 0 and 5 gives 1, so the loop stops with
			// true.
			final boolean isResultTrue = (object != null) && (object.compareTo(BigDecimal.ONE) == 0);
			if (!isResultTrue)
				continue;
			operationResult = true;
			break;
		}

		return operationResult;
	}
}
