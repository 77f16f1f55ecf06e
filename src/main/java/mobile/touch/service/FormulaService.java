/*
 * Evaluates survey formulas and reduces the result to a yes or no answer, either for one section
 * or for the whole survey. A single lazily created shared instance keeps the raw value of the
 * latest evaluation in _formulaResult, which getFormulaResult and getFormulaResultAsDate expose.
 * Read them right after executeFormula, because every section evaluation overwrites that value.
 * Survey-wide evaluation runs the section evaluation over the sections of each page in order and
 * stops at the first section that yields true.
 */
package mobile.touch.service;

import android.support.annotation.NonNull;

import zallatia.common.Date;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.survey.EntryCollection;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyElementKey;
import mobile.touch.domain.entity.survey.SurveyFormula;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveySection;

import neon.core.expressions.ExpressionOperand;

public class FormulaService
{
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully constructed instance
     * once the field is non-null.
     */
    private static volatile FormulaService _instance;
    /**
     * Raw value behind the boolean answer; null when the last evaluated formula produced no
     * operand or a null value.
     */
    private Object _formulaResult;

    public static FormulaService getInstance()
    {
        if (_instance == null)
        {
            synchronized (FormulaService.class)
            {
                if (_instance == null)
                {
                    _instance = new FormulaService();
                }
            }
        }

        return _instance;
    }

    public boolean executeFormula(Survey survey, SurveyFormula formula) throws Exception
    {
        // A null section selects evaluation across the whole survey.
        return this.executeFormula(survey, null, formula);
    }

    /**
     * Executes SurveyFormula queries. Can execute queries for SurveySection as well as queries for whole Survey.
     * @param survey Data necessary for query execution.
     * @param selectedSection Section to evaluate the query for, or null to evaluate it for the whole survey.
     * @param formula Query that is to be evaluated
     * @return True if query result is present and is positive, true, non-empty or a date. False otherwise.
     * @throws Exception
     */
    public boolean executeFormula(
            @NonNull Survey survey, SurveySection selectedSection, @NonNull SurveyFormula formula) throws Exception
    {
        return selectedSection != null ?
                executeFormulaForSection(survey, selectedSection, formula) :
                executeFormulaForSurvey(survey, formula);
    }

    public Object getFormulaResult()
    {
        return _formulaResult;
    }

    public Date getFormulaResultAsDate()
    {
        // Returns null whenever the last result is not a Date, including when there is no result
        // at all.
        Date date = null;
        if(_formulaResult instanceof Date)
        {
            date = (Date) _formulaResult;
        }

        return date;
    }

    private boolean executeFormulaForSection(Survey survey, SurveySection surveySection, SurveyFormula formula)
            throws Exception
    {
        boolean result = false;
        // Cleared first so a formula that yields no operand does not leave the previous
        // evaluation's value behind.
        _formulaResult = null;
        // The formula is initialized again before each evaluation, including once per section
        // during survey-wide runs.
        formula.initialize();
        EntryCollection entryCollection = survey.getEntryCollection();

        // The section's key scopes the expression to that section's entries.
        ExpressionOperand calculatedValue = formula.evaluateExpression(
                survey, entryCollection, SurveyElementKey.getKey(surveySection));

        if (calculatedValue != null)
        {
            _formulaResult = calculatedValue.getValue();
            Object value = calculatedValue.getValue();
            if (value != null)
            {
                // Numbers count as true only when greater than zero, so 0.5 gives true while 0 or
                // -3 give false.
                if (value instanceof BigDecimal)
                {
                    BigDecimal decimalValue = (BigDecimal)value;
                    if (decimalValue.compareTo(BigDecimal.ZERO) == 1)
                    {
                        result = true;
                    }
                    else
                        result = false;
                }
                else if (value instanceof BigInteger)
                {
                    BigInteger decimalValue = (BigInteger)value;
                    if (decimalValue.compareTo(BigInteger.ZERO) == 1)
                    {
                        result = true;
                    }
                    else
                        result = false;
                }
                else if (value instanceof Integer)
                {
                    Integer intValue = (Integer)value;
                    if (intValue.compareTo(0) == 1)
                    {
                        result = true;
                    }
                    else
                        result = false;
                }
                else if (value instanceof Date)
                {
                    // Any Date counts as true, whatever its value.
                    result = true;
                }
                else if (value instanceof Boolean)
                {
                    result = (Boolean)value;
                }
                else if (value instanceof Collection)
                {
                    // A collection is true when it has at least one element.
                    if (((Collection) value).isEmpty() == true)
                    {
                        result = false;
                    }
                    else
                    {
                        result = true;
                    }
                }
                else
                {
                    // Any other type, such as a String, is judged by its text, so "" gives false
                    // and "abc" gives true.
                    if (value.toString().isEmpty() == true)
                    {
                        result = false;
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    private boolean executeFormulaForSurvey(Survey survey, SurveyFormula formula) throws Exception
    {
        boolean result = false;
        List<SurveyPage> surveyPages = survey.getSurveyPageCollection();

        // Sections are flattened page by page so they are evaluated in page order.
        List<SurveySection> surveySections = new ArrayList<SurveySection>();
        for (SurveyPage surveyPage : surveyPages)
        {
            surveySections.addAll(surveyPage.getSurveySection());
        }

        Iterator<SurveySection> sectionIterator = surveySections.iterator();
        // The loop stops at the first true section, leaving _formulaResult with that section's
        // value, or with the last section's value if none is true. With no sections the result is
        // false and _formulaResult keeps whatever an earlier call left.
        while (!result && sectionIterator.hasNext())
        {
            SurveySection section = sectionIterator.next();
            result = executeFormulaForSection(survey, section, formula);
        }

        return result;
    }

}
