/*
 * Records which survey elements depend on which formula, split by expression type, as a two-level
 * map from formula to type to list of elements. addDependant builds the inner map and list on
 * first use and skips elements already listed. removeDependant asks the element for each of its
 * five transformed formulas and removes it under the matching type. It then drops lists and inner
 * maps that become empty, so the hasDependantsForFormula checks stay true only while some element
 * remains registered.
 */
package mobile.touch.domain.entity.survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.expressions.ExpressionType;

public class SurveyFormulaCollection
{
	private Map<SurveyFormula, Map<ExpressionType, List<ISurveyElement>>> _dependentElementsForFormulas;
	
	public SurveyFormulaCollection()
	{
		// LinkedHashMap keeps formulas in the order they were first registered, so iteration over
		// them is stable.
		_dependentElementsForFormulas = new LinkedHashMap<SurveyFormula, Map<ExpressionType,List<ISurveyElement>>>();
	}
	
	/**
	 * One element may appear under several types of the same formula, for example once under
	 * Enabled and once under Visibility. Adding it twice under Visibility still leaves a single
	 * entry, because of the contains check below, which relies on equals.
	 */
	public void addDependant(SurveyFormula formula, ISurveyElement element, ExpressionType formulaType)
	{
		Map<ExpressionType, List<ISurveyElement>> dependentElements = _dependentElementsForFormulas.get(formula);
		if (dependentElements == null)
		{
			dependentElements = new HashMap<ExpressionType, List<ISurveyElement>>();
			_dependentElementsForFormulas.put(formula, dependentElements);
		}
		
		List<ISurveyElement> elements = dependentElements.get(formulaType);
		if (elements == null)
		{
			elements = new ArrayList<ISurveyElement>();
			dependentElements.put(formulaType, elements);
		}
		
		if (!elements.contains(element))
		{
			elements.add(element);
		}
	}
	
	/**
	 * Returns null when nothing is registered for the formula; otherwise the inner map held by
	 * this collection itself.
	 */
	public Map<ExpressionType, List<ISurveyElement>> getDependentElementsForFormula(SurveyFormula formula)
	{
		return _dependentElementsForFormulas.get(formula);
	}
	
	public boolean hasDependantsForFormula(SurveyFormula formula)
	{
		return _dependentElementsForFormulas.containsKey(formula);
	}
	
	public boolean hasDependantsForFormula(SurveyFormula formula, ExpressionType formulaType)
	{
		boolean result = false;
		
		Map<ExpressionType, List<ISurveyElement>> dependentElements = _dependentElementsForFormulas.get(formula);
		if (dependentElements != null)
		{
			result = dependentElements.containsKey(formulaType);
		}
		
		return result;
	}
	
	/**
	 * Only the formulas the element reports at call time are used, each paired with its fixed
	 * expression type; a null formula is skipped.
	 */
	public void removeDependant(ISurveyElement element)
	{
		SurveyFormula formula;
		
		formula = element.getEnabledTransformedFormula();
		if (formula != null)
		{
			removeDependant(formula, element, ExpressionType.Enabled);
		}
		
		formula = element.getRequiredTransformedFormula();
		if (formula != null)
		{
			removeDependant(formula, element, ExpressionType.Required);
		}
		
		formula = element.getVisibleTransformedFormula();
		if (formula != null)
		{
			removeDependant(formula, element, ExpressionType.Visibility);
		}
		
		formula = element.getTextColorTransformedFormula();
		if (formula != null)
		{
			removeDependant(formula, element, ExpressionType.TextColor);
		}
		
		formula = element.getBackgroundColorTransformedFormula();
		if (formula != null)
		{
			removeDependant(formula, element, ExpressionType.BackgroundColor);
		}
	}
	
	private void removeDependant(SurveyFormula formula, ISurveyElement element, ExpressionType formulaType)
	{
		Map<ExpressionType, List<ISurveyElement>> dependentElements = _dependentElementsForFormulas.get(formula);
		if (dependentElements != null)
		{
			List<ISurveyElement> elements = dependentElements.get(formulaType);
			if (elements != null)
			{
				elements.remove(element);
				// Pruning empty lists and maps keeps containsKey in the hasDependantsForFormula
				// overloads equivalent to "has at least one dependant".
				if (elements.isEmpty())
				{
					dependentElements.remove(formulaType);
				}
			}
			
			if (dependentElements.isEmpty())
			{
				_dependentElementsForFormulas.remove(formula);
			}
		}
	}
}
