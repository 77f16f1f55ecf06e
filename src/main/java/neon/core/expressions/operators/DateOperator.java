/*
 * Builds a Date from three numeric operands read as year, month and day, and returns null when any
 * operand is null or the year is out of range. The date starts on the first month and first day of
 * the target year. The month and day are then added as offsets, so they are never range-checked
 * before use.
 */
package neon.core.expressions.operators;

import zallatia.common.Date;

import java.math.BigDecimal;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

public class DateOperator extends BaseExpressionOperator
{
	private static Object getResult(int year, int month, int day)
	{
		Object result = null;
		// Only years 0 through 9999 are accepted; any other year returns null without creating a
		// Date.
		if ((year >=0) && (year<10000))
		{
			final Date date = new Date();
			date.setMillisecondsOfSecond(0);
			date.setMonth(1);
			date.setDate(1);

			// years below 1900 are treated as offsets from 1900
			int targetYear = year;
			if (targetYear < 1900) 
				targetYear += 1900;
			date.setYear(targetYear);
			
			// Month 3 and day 10 become addMonths(2) and addDays(9), counted from the first day of
			// the year.
			int monthAddCount = month - 1;
			date.addMonths(monthAddCount);
			
			int dayAddCount = day - 1;
			date.addDays(dayAddCount);
			
			// Negative offsets can move the date before 1900: year 0 with month 0 adds -1 month to
			// the start of 1900, and such a date gives null.
			if (date.getYear() < 1900)
				result = null;
			else
				result = date;
		}
		return result;
	}
	
	public DateOperator()
	{
		super(ExpressionOperatorType.Date);
	}

	@Override
	public ExpressionOperand evaluate()
	throws Exception
	{
		final ExpressionOperand result = new ExpressionOperand();
		result.setValue(evaluateDateOperator());
		return result;
	}
	
	private Object evaluateDateOperator()
	throws Exception
	{
		Object operationResult = null;
		
		final ExpressionOperand operand1 = getOperandValue(0);
		final ExpressionOperand operand2 = getOperandValue(1);
		final ExpressionOperand operand3 = getOperandValue(2);
		
		final Object value1 = operand1.getValue();
		final Object value2 = operand2.getValue();
		final Object value3 = operand3.getValue();
		
		if ((value1 != null) && (value2 != null) && (value3 != null))
		{
			final BigDecimal yearValue = (BigDecimal)value1;
			final BigDecimal monthValue = (BigDecimal)value2;
			final BigDecimal dayValue = (BigDecimal)value3;
			
			// intValue drops any fraction, so 2.9 is used as 2.
			final int year = yearValue.intValue();
			final int month = monthValue.intValue();
			final int day = dayValue.intValue();
			
			operationResult = getResult(year, month, day);
		}
		
		return operationResult;
	}
}
