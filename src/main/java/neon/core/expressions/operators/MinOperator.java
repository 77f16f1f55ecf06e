/*
 * Returns the smallest non-null number from a list of pairs in the first operand, where each
 * pair's first element holds the value. A null or empty list gives null.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.List;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class MinOperator extends BaseExpressionOperator
{
	public MinOperator()
	{
		super(ExpressionOperatorType.Min);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateMinOperator());
		return result;
	}

	private Object calculateMinOperator()
	throws Exception
	{
		Object operationResult = null;
		
		final IExpressionElement element = getOperandValue(0);
		final ExpressionOperand operand1 = element.getElementValue();
		//noinspection unchecked
		final List<Pair<Object, String>> values = (List<Pair<Object, String>>)operand1.getValue();
		if ((values != null) && !values.isEmpty())
		{
			BigDecimal min = null;
			for (Pair<Object, String> tuple : values)
			{
				final Object value = tuple.first;
				// Null entries are skipped; if every entry is null, min stays null and that is the
				// result.
				if (value == null)
					continue;
				final BigDecimal tmpValue = (BigDecimal)value;
				if (min == null)
					min = tmpValue;
				else if (min.compareTo(tmpValue) == 1)
					min = tmpValue;
			}
			operationResult = min;
		}
		return operationResult;
	}
}
