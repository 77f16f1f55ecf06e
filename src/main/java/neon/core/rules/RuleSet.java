/*
 * Holds an ordered list of rules under one id and combines them either as a boolean conjunction or
 * as an SQL condition fragment. evaluate passes the context and the global data provider given at
 * construction to each rule in insertion order. evaluateForSQL joins each rule's SQL text as " and
 * (...)". Both methods catch any exception, log it and return a result that matches nothing.
 */
package neon.core.rules;

import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import neon.core.IGlobalDataProvider;
import neon.core.expressions.ExpressionOperand;

public class RuleSet
{
	private final List<Rule> _rules = new ArrayList<Rule>();
	private final int _ruleSetId;

	private IGlobalDataProvider _globalData;

	public RuleSet(int ruleSetId, IGlobalDataProvider globalData)
	{
		_ruleSetId = ruleSetId;
		_globalData = globalData;
	}

	/**
	 * Null rules are ignored, so the list never holds null and the evaluation loops need no null
	 * check.
	 */
	public void addRule(Rule item)
	{
		if (item != null)
		{
			_rules.add(item);
		}
	}

	/**
	 * Returns false for an empty set, otherwise true only if every rule returns true. The loop
	 * stops at the first false, so later rules are not evaluated; rules returning true, false,
	 * true give false after two calls.
	 */
	public boolean evaluate(Object context)
	{
		boolean empty = _rules.isEmpty();
		boolean result;

		try
		{
			if (empty)
				result = false;
			else
				result = true;

			Iterator<Rule> rr = _rules.iterator();
			Rule currentRule;
			while (rr.hasNext() && (result))
			{
				currentRule = rr.next();

				result = currentRule.evaluate(context, _globalData);

			}

		}
		catch (Exception e)
		{
			result = false;
			ExceptionHandler.logException(e, "Błąd w regułach logicznych.");
		}

		return result;
	}

	public String evaluateForSQL(Object context)
	{
		// For rules yielding "a=1" and "b=2" the result is " and (a=1) and (b=2)", so it must
		// follow an existing condition. Rules yielding null or an empty string add nothing, and an
		// empty set gives "".
		StringBuilder resultString = new StringBuilder("");
		int i = !_rules.isEmpty() ? 1 : 0;

		try
		{
			Iterator<Rule> rr = _rules.iterator();
			while (rr.hasNext() && (i != 0))
			{
				Rule currentRule = rr.next();

				ExpressionOperand calculatedValue = currentRule.evaluateForSQL(context);

				if (calculatedValue != null)
				{
					String value = calculatedValue.getValueAsString();
					if (value.isEmpty() == false)
					{
						resultString.append(" and (");
						resultString.append(value);
						resultString.append(")");
					}
				}
			}
		}
		catch (Exception e)
		{
			// On failure a condition matching no rows is returned, like evaluate() yielding false.
			resultString.setLength(0);
			resultString.append(" and (1=0)");
			ExceptionHandler.logException(e, "Błąd w regułach logicznych.");
		}

		return resultString.toString();
	}

	public int getRuleSetId()
	{
		return _ruleSetId;
	}
}
