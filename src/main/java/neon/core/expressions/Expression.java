/*
 * Parses a formula of elements separated by "~" into expression elements and links them into a
 * tree whose root is kept for evaluation. Initialization first substitutes the global placeholders
 * for the application, user, version and dictionary ids, then splits the formula. Each piece
 * becomes either an operator from ExpressionOperatorProvider or a plain operand, and the code
 * records whether any operator is an aggregate. The tree is then built from the flat list in
 * prefix order. The flat list stays available for iteration and for resetting variables, and
 * equality and hash code depend only on the id and the formula text.
 */
package neon.core.expressions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.ApplicationContext;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import neon.core.Configuration;

public class Expression
{
	private static final String ApplicationId;
	private static final String VersionId;
	private static final String ExpressionElementSeparator = "~";

	private static final String GlobalDataNameApplicationId = "@applicationId";
	private static final String GlobalDataNameDictionaryId = "@dictionaryId";
	private static final String GlobalDataNameUserId = "@userId";
	private static final String GlobalDataNameVersionId = "@versionId";

	
	/**
	 * The application and version ids are read once when the class loads and are reused as
	 * replacement text for every expression.
	 */
	static
	{
		int applicationId = Configuration.getApplicationId();		
		ApplicationId = Integer.toString(applicationId);
	
		int versionId = Configuration.getApplicationVersionId();		
		VersionId = Integer.toString(versionId);
	}


	/**
	 * Once set to true, it is not cleared by later initialize calls.
	 */
	private boolean _aggregateOperatorInExpression;
	private String _dictionaryId;
	private IExpressionElement _rootElement;
	private String _userId;
	private final LinkedList<IExpressionElement> _expressionList = new LinkedList<IExpressionElement>();

	/**
	 * Zero means the hash has not been computed yet.
	 */
	private int _cachedHashCode;
	private int _id;
	private String _expression;

	public Expression(int expressionId, String expressionFormula)
	{
		_id = expressionId;
		_expression = expressionFormula;
	}
	
	
	/**
	 * Resets every variable element in the flat list and leaves all other elements untouched.
	 */
	public void clearVariablesProperties() throws Exception
	{
		ExpressionOperand expressionOperand;

		for (int i = 0, listSize = _expressionList.size(); i < listSize; i++)
		{
			IExpressionElement expressionElement = _expressionList.get(i);
			
			if (expressionElement.isVariable())
			{
				expressionOperand = (ExpressionOperand) expressionElement;
				expressionOperand.reset();
			}
		}
	}

	
	/**
	 * Two expressions are equal only when both the id and the formula text match; ids 5 and 5 with
	 * formulas "a" and "b" are not equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = obj instanceof Expression;
	
		if (result)
		{
			Expression expression2 = (Expression) obj;
	
			result = _id == expression2._id ? true : false;
	
			if (result)
			{
				result = _expression.compareTo(expression2._expression) == 0 ? true : false;
			}
		}
	
		return result;
	}
	
	
	public String getExpressionFormula()
	{
		return _expression;
	}
	
	
	public List<IExpressionElement> getExpressionList()
	{
		return _expressionList;
	}
	
	
	public int getId() 
	{
		return _id;
	}
	
	public @NonNull IExpressionElement getRootElement()
	{
		return _rootElement;
	}
	
	 
	/**
	 * For id 5 the value is 31 * 2206 plus the formula hash, which is 68386 plus the formula's
	 * hash code. The result is cached, and a result of exactly zero is recomputed on every call.
	 */
	@Override
	public int hashCode()
	{
		if (_cachedHashCode == 0)
		{
			_cachedHashCode = 71;
			_cachedHashCode = 31 * _cachedHashCode + _id;
			_cachedHashCode = 31 * _cachedHashCode + _expression.hashCode();
		}

		return _cachedHashCode;
	}


	/**
	 * Inicjuje wyrażenie - tworzenie listy wyrażeń (obiekty ExpressionOperator).
	 */
	public void initialize(String userId, String dictionaryId) throws Exception
	{
		 // Stored before initialization so that setupGlobalVariablesValues uses these values
		 // instead of reading them from ApplicationContext.
		 _userId = userId;
		 _dictionaryId = dictionaryId;
		 initialize();
	}

	public void initialize() throws Exception
	{
		// Cleared so repeated calls start from a fresh element list.
		_expressionList.clear();
		initializeInternal(false, null);
	}
		

	/**
	 * Works like initialize, but elements are created for an SQL attribute, and the argument
	 * object is passed to the operator provider.
	 */
	public void initializeForSQLStatement(Object argumentObject) throws Exception
	{
		_expressionList.clear();
		initializeInternal(true, argumentObject);
	}


	/**
	 * Informuje czy wyrażenie zawiera operandy agregacyjne.
	 * @return true - wyrażenie zawiera operandy agregacyjne.
	 */	
	public boolean isAggregateOperatorInExpression()
	{
		return _aggregateOperatorInExpression;
	}
	
	
	/**
	 * True once initialization has produced at least one element; a formula made only of
	 * separators leaves it false.
	 */
	public boolean isInitialized()
	{
		int listSize = _expressionList.size(); 
		return listSize > 0;
	}

	
	public ListIterator<IExpressionElement> iterator()
	{
		return _expressionList.listIterator();
	}

  
	/**
	 * Tworzy drzewo operatorów i operandów.
	 */
	public @Nullable IExpressionElement prepareTree(ListIterator<IExpressionElement> iterator) throws Exception 
	{
		// Consumes elements in prefix order: an operator takes its next operandCount subtrees,
		// each built recursively, while an operand is a leaf. The list [op with 2 operands, a, b]
		// yields op with children a and b. Returns null when the iterator is already exhausted.
		IExpressionElement result = null;
		           
		if (iterator.hasNext())
		{
			result = iterator.next();
			
			if (result.isOperator())
			{
				IExpressionOperator expressionOperator = (IExpressionOperator)result;

				int operandCount = expressionOperator.getOperatorType().getOperandCount();
				
				// A variable operand count is read from the next element
				if	(operandCount == -1)
				{
					BigDecimal value = null;
					
					if (iterator.hasNext())
					{
						// The count element is consumed here and never becomes an operand, so [op,
						// 3, a, b, c] sets three operands. A missing or null count gives zero
						// operands.
						value = (BigDecimal)iterator.next().getElementValue().getValue();
					}
					
					if (value != null)
					{
						expressionOperator.setOperandCount(value.intValue());
						operandCount = value.intValue();
					}
					else
					{
						expressionOperator.setOperandCount(0);
						operandCount = 0;
					}
				}

				for (int i = 0; i < operandCount; i++)
				{
					IExpressionElement expressionElement = prepareTree(iterator);

					// Null subtrees come from running out of elements and are skipped, so the
					// operator can end up with fewer operands than its count.
					if (expressionElement != null)
					{
						expressionOperator.addOperand(expressionElement);
					}
				}
			}				
		}
		
		return result;
	}


	@Override
	public String toString()
	{
		return "Id: " + _id + ", Expression: " + _expression;
	}


	/**
	 * The provider decides whether the text is an operator; anything it does not return becomes an
	 * ExpressionOperand.
	 */
	private IExpressionElement createExpressionElement(String expression, boolean forSQLAttribute, Object argumentObject) throws ParseException
	{
		IExpressionElement result;

		IExpressionOperator expressionOperator = ExpressionOperatorProvider.getInstance().getOperator(expression, forSQLAttribute, argumentObject);
		
		if (expressionOperator == null)
		{
			result = new ExpressionOperand(expression, forSQLAttribute);
		}
		else
		{
			result = expressionOperator;
		}

		return result;
	}
  

	private void initializeInternal(boolean forSQLAttribute, Object argumentObject) throws Exception
	{
		String sExpression = setupGlobalVariablesValues(_expression);	    	

		String[] itemsArray;
		itemsArray = sExpression.split(ExpressionElementSeparator);	    			
		
		for (String item: itemsArray) 
		{
			// Empty pieces from leading, trailing or doubled separators are skipped, so "~a~~b"
			// yields two elements.
			if (!item.isEmpty())
			{				
				IExpressionElement expressionElement;
				
				expressionElement = createExpressionElement(item, forSQLAttribute, argumentObject);
				
				// Operators are checked only until the first aggregate one is found.
				if (_aggregateOperatorInExpression == false)
				{
					if (expressionElement.isOperator())
					{
						_aggregateOperatorInExpression = ((IExpressionOperator)expressionElement).getOperatorType().isAggregate();
					}
				}
				
				_expressionList.add(expressionElement);
			}
		}
    	
        ListIterator<IExpressionElement> iterator;

		iterator = _expressionList.listIterator();
        // Tree building starts at the first element, so the formula must begin with its root.
        // Elements left over after the root's subtrees remain only in the flat list.
        _rootElement = prepareTree(iterator);
	}

	
	/**
	 * A user or dictionary id still missing here is taken from ApplicationContext and kept for
	 * later calls. replaceAll treats each placeholder as a regular expression, which these names
	 * match literally, and it replaces every occurrence.
	 */
	private String setupGlobalVariablesValues(String sExpressionFormula)
	{
		String sExpressionFormulaUpdated = sExpressionFormula;

		if (_userId == null)
		{
			int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();		
			_userId = Integer.toString(userId);
		}

		if (_dictionaryId == null)
		{
			int dictionaryId = ApplicationContext.getInstance().getApplicationInfo().getDictionaryId();		
			_dictionaryId = Integer.toString(dictionaryId);		
		}

		sExpressionFormulaUpdated = sExpressionFormulaUpdated.replaceAll(GlobalDataNameApplicationId, ApplicationId);
		sExpressionFormulaUpdated = sExpressionFormulaUpdated.replaceAll(GlobalDataNameUserId, _userId);
		sExpressionFormulaUpdated = sExpressionFormulaUpdated.replaceAll(GlobalDataNameVersionId, VersionId);
		sExpressionFormulaUpdated = sExpressionFormulaUpdated.replaceAll(GlobalDataNameDictionaryId, _dictionaryId);

		return sExpressionFormulaUpdated;
	}
}
