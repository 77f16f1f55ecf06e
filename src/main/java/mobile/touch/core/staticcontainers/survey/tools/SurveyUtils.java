/*
 * Static helpers that evaluate survey formulas and rule sets against a survey. When the rules
 * context is a survey element, its key scopes the formula evaluation. Rule results are cached on
 * the survey by rule id. calculateRuleAndFormula checks the rule first and evaluates the formula
 * only if the rule passes, and the formula must then yield a non-null boolean for the result to be
 * true.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import zallatia.common.entity.IEntityElement;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.survey.EntryCollection;
import mobile.touch.domain.entity.survey.ISurveyElement;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyElementKey;
import mobile.touch.domain.entity.survey.SurveyFormula;

import neon.core.expressions.ExpressionOperand;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * <pre>
 * Narzędzia ankiety.
 * </pre>
 */
public class SurveyUtils
{
    /**
     * <pre>
     * Obliczanie wartości formuły.
     * </pre>
     *
     * @param formula
     * @param survey
     * @param rulesContext
     * @throws Exception
     */
    public static Object calculateFormulaResult(SurveyFormula formula, Survey survey, IEntityElement rulesContext) throws Exception
    {
        // A null formula, or an evaluation that returns no operand, yields null.
        Object result = null;

        if (formula != null)
        {
            SurveyElementKey sectionKey = null;

            // A context that is not an ISurveyElement leaves sectionKey null, so the formula is
            // evaluated without a section key.
            if ((rulesContext != null) && (rulesContext instanceof ISurveyElement))
            {
                ISurveyElement element = (ISurveyElement)rulesContext;
                sectionKey = SurveyElementKey.getKey(element);
            }

            EntryCollection entryCollection = survey.getEntryCollection();

            // initialize is called before each evaluation, so the formula is always prepared
            // before evaluateExpression runs.
            formula.initialize();

            ExpressionOperand formulaResult = formula.evaluateExpression(survey, entryCollection, sectionKey);

            if (formulaResult != null)
            {
                result = formulaResult.getValue();
            }
        }

        return result;
    }

    /**
     * <pre>
     * Obliczanie reguły.
     * </pre>
     *
     * @param ruleId
     * @param rulesContext
     * @throws Exception
     */
    public static boolean calculateFromRule(Integer ruleId, Survey survey, IEntityElement rulesContext) throws Exception
    {
        // A null ruleId means no rule applies, so the method returns true.
        boolean result = true;

        if (ruleId != null)
        {
            Boolean cacheResult = survey.getRulesResultFromCache(ruleId);

            // A cached result is returned as is, without looking at rulesContext.
            if (cacheResult != null)
            {
                result = cacheResult.booleanValue();
            }
            else
            {
                // When no rule set is found for the id, the result stays true and that true is
                // cached.
                RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleId);

                if (ruleSet != null)
                {
                    // The survey comes first in the evaluation context and rulesContext second. A
                    // null rulesContext is still added.
                    List<IEntityElement> context = new ArrayList<IEntityElement>();
                    context.add(survey);
                    context.add(rulesContext);
                    result = ruleSet.evaluate(context);
                }

                // The cache is keyed only by ruleId, so a later call with the same id but a
                // different rulesContext gets this stored result.
                survey.putRuleResultToCache(ruleId, result);
            }
        }

        return result;
    }

    /**
     * <pre>
     * Obliczanie reguły i formuły.
     * </pre>
     *
     * @param ruleSetId
     * @param formula
     * @throws Exception
     */
    public static boolean calculateRuleAndFormula(Integer ruleSetId, SurveyFormula formula, Survey survey, IEntityElement rulesContext) throws Exception
    {
        // With no rule id and no formula, the method returns true.
        boolean result = true;

        EntryCollection entryCollection = survey.getEntryCollection();

        if (ruleSetId != null)
        {
            result = calculateFromRule(ruleSetId, survey, rulesContext);
        }

        // The formula runs only when the rule passed. A failing rule returns false without
        // evaluating the formula.
        if(result)
        {
            if(formula != null)
            {
                SurveyElementKey sectionKey = null;

                // The section key is derived here the same way as in calculateFormulaResult.
                if((rulesContext != null) && (rulesContext instanceof ISurveyElement))
                {
                    ISurveyElement element = (ISurveyElement)rulesContext;
                    sectionKey = SurveyElementKey.getKey(element);
                }

                formula.initialize();

                ExpressionOperand formulaResult = formula.evaluateExpression(survey, entryCollection, sectionKey);

                if(formulaResult != null)
                {
                    // If the rule passes and the formula gives a null boolean, the result is
                    // false. Only a non-null true keeps the result true.
                    Boolean value =  formulaResult.getResultAsBoolean();

                    if(value != null)
                    {
                        result = value;
                    }
                    else
                    {
                        result = false;
                    }
                }
                else
                {
                    // A formula that produces no operand also counts as false.
                    result = false;
                }
            }
        }

        return result;
    }
}
