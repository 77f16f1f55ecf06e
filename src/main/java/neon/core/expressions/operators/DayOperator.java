/*
 * Extracts the day number from a DateTime operand, or from a Text operand parsed into a date, and
 * returns it as a BigDecimal. A null operand value gives null, and any other value type throws.
 */
package neon.core.expressions.operators;

import android.util.Pair;

import zallatia.common.Date;

import java.math.BigDecimal;

import neon.core.component.AttributeType;
import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperandValueType;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.ExpressionValueFormatter;
import neon.core.expressions.IExpressionElement;

public class DayOperator extends BaseExpressionOperator
{
	public DayOperator()
	{
		super(ExpressionOperatorType.Day);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(calculateDayOperator());
		return result;
	}
	
	private Object calculateDayOperator()
	throws Exception
	{
		BigDecimal decimal = null;
		final IExpressionElement element = getOperandValue(0);

		final ExpressionOperand operand1 = element.getElementValue();
		final Object value = operand1.getValue();
		// A null argument is not an error; the result stays null.
		if (value != null)
		{
			final AttributeType argValueType = operand1.getValueType();
			final boolean isDateTime = argValueType == AttributeType.DateTime;
			final boolean isText = argValueType == AttributeType.Text;
			if (isDateTime || isText)
			{
				Date date;
				if (isText)
				{
					final String dateText = value.toString();
					// Text goes through the shared formatter, and only the Date half of the
					// returned pair is used. If the Date is null, the result stays null instead of
					// raising an error.
					final Pair<Date, ExpressionOperandValueType> resultDate = ExpressionValueFormatter.textToDate(dateText);
					date = resultDate.first;
				}
				else
					date = (Date)value;

				if (date != null)
				{
					// getDate supplies the number, so a DateTime and an equivalent parsed text
					// give the same result.
					final int dayOfMonth = date.getDate();
					decimal = new BigDecimal(dayOfMonth);
				}
			}
			else
				throwInvalidOperandTypeForOperator();
		}
		return decimal;
	}
}
