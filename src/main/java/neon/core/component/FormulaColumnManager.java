/*
 * Computes the formula columns of a data source. Each column's formula text is parsed into a Rule
 * once and cached per column, and every variable operand is recorded in a dependency map from
 * operand name to the field mappings of the formula columns that read it. evaluateRule over a data
 * source fills every row, writing each computed value back and cascading to the columns that
 * depend on it. watchRows hooks row changes so that later edits recompute only the dependents, and
 * a list of the rules on the current evaluation path detects circular formulas. Rules exist only
 * after evaluateRule has run, so evaluateDependentColumns does nothing before that.
 */
package neon.core.component;

import zallatia.common.ColumnAttribute;
import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.ColumnAttributeType;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import neon.core.IGlobalDataProvider;
import neon.core.expressions.Expression;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.IExpressionElement;
import neon.core.rules.Rule;
import neon.core.rules.RuleElement;
import neon.core.rules.RuleElementType;
import neon.core.rules.RulesManager;

public class FormulaColumnManager
{
	/**
	 * Metoda dodaje kolumnę do listy kolumn wyliczanych.
	 * @param columnInfo Kolumna wyliczana.
	 */
	public void addFormulaColumns(IColumnInfo columnInfo)
	{
		_formulaColumns.add(columnInfo);
	}

	/**
	 * Czyszczenie listy wyliczanych kolumn.
	 */
	public void clearFormulaColumnList()
	{
		_formulaColumns.clear();
	}

	/**
	 * Metoda wylicza ze wzorów wartości wyliczanych kolumn.
	 * 
	 * @param dataSource
	 * @throws Exception
	 */
	public void evaluateRule(IDataSource dataSource) throws Exception
	{
		List<IColumnInfo> formulaColumns = getFormulaColumns();
		DataRowCollection dataRows = dataSource.getDataRowCollection();

		if (formulaColumns == null || formulaColumns.isEmpty())
			return;

		// The first pass builds any missing rule for every column before any row is evaluated.
		// This way a cascade from one column finds both the rules and the dependency entries of
		// columns later in the list.
		for (IColumnInfo formulaColumn : formulaColumns)
		{
			// The cache is keyed by the column object, so a column seen before keeps its first
			// rule. clearFormulaColumnList empties only the column list, not this cache or the
			// dependency map.
			Rule tmpRule = _mapOfRules.get(formulaColumn);

			if (tmpRule == null)
			{
				ColumnAttribute formulaAttribute = formulaColumn
						.getColumnAttributes().getAttribute(
								ColumnAttributeType.ColumnFormula.getValue());

				String formula = formulaAttribute.getValue();
				Rule formulaRule = Rule.create(formula, AttributeType.Value);
				initializeRule(formulaColumn, formulaRule);
				_mapOfRules.put(formulaColumn, formulaRule);
			}
		}

		// Columns form the outer loop and rows the inner one, and the path list is emptied before
		// each top-level evaluation. With columns A and B and three rows, six top-level
		// evaluations run, plus any cascades.
		for (IColumnInfo columnInfo : formulaColumns)
		{
			for (DataRow rowIn : dataRows)
			{
					_evaluatedRules.clear();
					evaluateRule(columnInfo, rowIn);
			}
		}
	}

	/**
	 * Recomputes, in one row, the formula columns that read the changed column (and, through evaluateRule, the
	 * formula columns that read those), so that a row changed after loading (a quantity typed in a list) shows
	 * current formula values. Writes made by the formulas themselves do not start it again.
	 */
	public void evaluateDependentColumns(DataRow row, String changedColumn) throws Exception
	{
		List<String> dependents = _mapOfDependencies.get(changedColumn);

		// _evaluatingRow is set only by this method. Calls that arrive while a recompute is
		// running, such as a listener fired by the row writes below, therefore return here at
		// once.
		if (_evaluatingRow || dependents == null || dependents.isEmpty() || _formulaColumns.isEmpty())
			return;

		_evaluatingRow = true;
		try
		{
			// Iterates over a copy, because initializeRule appends to these same shared lists.
			for (String mapping : new ArrayList<String>(dependents))
			{
				for (IColumnInfo formulaColumn : _formulaColumns)
				{
					// Only the first formula column with the dependent mapping is recomputed, and
					// only if its rule is already cached.
					if (formulaColumn.getFieldMapping().equals(mapping) && _mapOfRules.containsKey(formulaColumn))
					{
						_evaluatedRules.clear();
						evaluateRule(formulaColumn, row);
						break;
					}
				}
			}
		}
		finally
		{
			_evaluatingRow = false;
		}
	}

	/**
	 * Attaches evaluateDependentColumns to every row of the data source, ahead of the listener the row already has
	 * (a list extension's), which then sees the recomputed values. Rows that already carry it are left as they are.
	 */
	public void watchRows(IDataSource dataSource) throws Exception
	{
		// Attaches nothing when no formula columns are registered, so call it after the columns
		// have been added.
		if (_formulaColumns.isEmpty() || dataSource == null || dataSource.getDataRowCollection() == null)
			return;

		Iterator<DataRow> rows = dataSource.getDataRowCollection().fullIterator();
		while (rows.hasNext())
		{
			DataRow row = rows.next();
			IDataRowChanged listener = row.getDataRowChanged();

			// The instanceof test stops a second watchRows call from wrapping the same row twice.
			if (!(listener instanceof FormulaRowChanged))
				row.setDataRowChanged(new FormulaRowChanged(listener));
		}
	}

	/** The row listener of watchRows: formulas first, then the listener the row had. */
	private class FormulaRowChanged implements IDataRowChanged
	{
		/**
		 * The row's previous listener, possibly null, which receives every change after the
		 * formulas have run.
		 */
		private final IDataRowChanged _next;

		FormulaRowChanged(IDataRowChanged next)
		{
			_next = next;
		}

		@Override
		public void changed(DataRow dataRow, String columnName) throws Exception
		{
			evaluateDependentColumns(dataRow, columnName);

			if (_next != null)
				_next.changed(dataRow, columnName);
		}
	}

	/**
	 * Zwraca listę wyliczanych kolumn.
	 * @return Lista z kolumnami wyliczanymi
	 */
	public List<IColumnInfo> getFormulaColumns()
	{
		return _formulaColumns;
	}

	/**
	 * Inicjalizacja reguły [formulaRule] przypisującej wylczoną wartość kolumny [formulaColumn]
	 * @param formulaColumn Kolumna wyliczana
	 * @param formulaRule Reguła wyliczająca wartość kolumny
	 * @throws Exception
	 */
	public void initializeRule(IColumnInfo formulaColumn, Rule formulaRule) throws Exception
	{
		// Runs only for a non-null rule whose expression is not yet initialized, so the
		// dependencies of one expression are recorded once. Each non-constant variable operand
		// gets a RuleElement attached to the rule under its original name. The column's field
		// mapping is appended to the dependency list for that element's name. An operand used
		// twice, as in A + A, appends the mapping twice.
		if (formulaRule != null)
		{
			Expression expression = formulaRule.getExpression();
			String fieldMapping = formulaColumn.getFieldMapping();

			if (!expression.isInitialized())
			{
				expression.initialize();
				ListIterator<IExpressionElement> elementIterator = expression.iterator();
				while (elementIterator.hasNext())
				{
					IExpressionElement element = elementIterator.next();
					if (element.isVariable())
					{
						ExpressionOperand operand = (ExpressionOperand) element;
						if (!operand.isConstOperand())
						{
							String operandName = operand.getName();
							RuleElement ruleElement = createRuleElementForExpressionElement(operandName);
							String ruleElementMapping = ruleElement.getName();
							List<String> dependencyList = _mapOfDependencies
									.get(ruleElementMapping);
							if (dependencyList == null)
							{
								dependencyList = new ArrayList<String>();
								_mapOfDependencies
										.put(ruleElementMapping, dependencyList);
							}
							dependencyList.add(fieldMapping);
							formulaRule.addElement(operandName, ruleElement);
						}
					}
				}
			}
		}
	}

	/**
	 * For example, "EG#X" becomes "E#X" with isGlobal true, while "E#X" passes through with
	 * isGlobal false. replace swaps every occurrence, not only the first. The other arguments are
	 * fixed: a zero id and the Variable element type.
	 */
	private RuleElement createRuleElementForExpressionElement(String operandNameText)
	{
		boolean isGlobal = false;
		String operandName = operandNameText;
		int globalEntityIndex = operandName.indexOf("EG#");

		// Encja globalna "EG#" jest zamieniana na zwykłą "E#" z flagą isGlobal
		if (globalEntityIndex > -1)
		{
			isGlobal = true;
			operandName = operandName.replace("EG#", "E#");
		}

		RuleElement result = new RuleElement
				(0, 
				 VariableRuleElementType, 
				 Integer.valueOf(0),
				null,
				null,
				null,
				false,
				operandName,
				isGlobal,
				null,
				null,
				null,
				null,
				null,
				null);

		return result;
	}

	/**
	 * Evaluates one rule for one row, then recursively its dependents. _evaluatedRules holds the
	 * rules on the current path, so meeting this rule there means a formula reaches itself, for
	 * example when A reads B and B reads A, and a translated LibraryException is thrown. The rule
	 * is removed again at the end, so when two columns both feed a third, the third is evaluated
	 * twice without being taken for a loop.
	 */
	private void evaluateRule(IColumnInfo formulaColumn, DataRow row) throws Exception
	{
		String formulaColumnFieldMapping = formulaColumn.getFieldMapping();
		Rule rule = _mapOfRules.get(formulaColumn);
		
		if (rule != null && _evaluatedRules.contains(rule))
		{
			throw new LibraryException(
					Dictionary.getInstance().translate(
					"a2339131-6ff4-4cbe-8506-6071bcffaac2",
					"Wystąpiło zapętlenie dla kolumn wyliczanych!",
					ContextType.Error));
		}
		
		_evaluatedRules.add(rule);
		
		IGlobalDataProvider dataProvider = RulesManager.getInstance().getGlobalData();

		// Without a global data provider from RulesManager, nothing is evaluated or written and no
		// dependents run.
		if (dataProvider != null)
		{
			Object object = null;
			
			try
			{
			object = rule.evaluateWithResult(row);
			}
			catch (LibraryException e)
			{
				// błąd jest pomijany, wartość kolumny pozostaje pusta
			}
			catch (Exception e)
			{
				StringBuilder messageBuilder = new StringBuilder();
	        	messageBuilder.append(ColumnValueEvaluationError);
	        	messageBuilder.append("\n");
	        	messageBuilder.append("RuleId = ");
	        	
	        	if (rule != null)
	        	{
	        		messageBuilder.append(rule.getRuleId());
	        		messageBuilder.append("\n");
	        		
	        		String expressionFormula = rule.getExpressionFormula();
	        		if (expressionFormula != null && !expressionFormula.isEmpty())
	        		{
	        			messageBuilder.append("ExpressionFormula = ");
	        			messageBuilder.append(expressionFormula);
	        			messageBuilder.append("\n");
	        		}
	        		
	        		if (rule.getExpression() != null)
	        		{
	        			messageBuilder.append("Expression = ");
	        			String expression = rule.getExpression().toString();
	        			messageBuilder.append(expression);
	        			messageBuilder.append("\n");
	        		}
	        	}
				
				String message = messageBuilder.toString();
				
				ExceptionHandler.logException(e, message);
			}
			
			// The value is written before the dependents run, so they read the new value.
			row.setValue(formulaColumnFieldMapping, object);

			if (_mapOfDependencies != null)
			{
				List<String> dependencies = _mapOfDependencies.get(formulaColumnFieldMapping);
				if (dependencies != null && !dependencies.isEmpty())
				{
					// For each dependent mapping, the first formula column with that mapping is
					// evaluated recursively in the same row.
					for (String elementVal : dependencies)
					{
						List<IColumnInfo> formulaColumns = getFormulaColumns();
						IColumnInfo iColumnInfo = null;
						Iterator<IColumnInfo> iterator = formulaColumns.iterator();
						while (iColumnInfo == null && iterator.hasNext())
						{
							IColumnInfo tmpIInfo = iterator.next();
							if (tmpIInfo.getFieldMapping().equals(elementVal))
								iColumnInfo = tmpIInfo;
						}
						if (iColumnInfo != null)
							evaluateRule(iColumnInfo, row);
					}
				}
			}
		}
		
		if(_evaluatedRules!=null)
		{
			if(_evaluatedRules.contains(rule))
			{
				_evaluatedRules.remove(rule);
			}
		}
	}

	/**
	 * Translated once, when the class is first initialized.
	 */
	public final static String ColumnValueEvaluationError = Dictionary.getInstance().translate(
			"2188ab9c-6131-4ad8-bd63-a7c9a9a98890",
			"Błąd podczas wyliczania wartości kolumny ze wzoru",
			ContextType.Error);

	public final static RuleElementType VariableRuleElementType = RuleElementType.Variable;
	private final List<IColumnInfo> _formulaColumns = new ArrayList<IColumnInfo>();
	/**
	 * Rules on the current evaluation path, which evaluateRule uses to detect loops.
	 */
	private List<Rule> _evaluatedRules = new ArrayList<Rule>();
	private boolean _evaluatingRow;
	/**
	 * Maps an operand name, with EG# already turned into E#, to the field mappings of the formula
	 * columns that read it. A formula column's own mapping is looked up here to find what to
	 * recompute after that column changes.
	 */
	private HashMap<String, List<String>> _mapOfDependencies = new HashMap<String, List<String>>();
	private HashMap<IColumnInfo, Rule> _mapOfRules = new HashMap<IColumnInfo, Rule>();
}
