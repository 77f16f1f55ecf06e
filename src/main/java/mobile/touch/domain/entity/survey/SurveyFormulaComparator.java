/*
 * Orders survey formulas by their own compareTo after initializing both of them on every
 * comparison. If initialization throws, the exception is passed to ExceptionHandler and the
 * comparison still goes ahead, so a sort is not interrupted by an initialization error.
 */
package mobile.touch.domain.entity.survey;

import zallatia.common.exception.ExceptionHandler;

import java.util.Comparator;

/**
 * Comparator used for comparing two survey formulas. Both formulas are initialized before comparison.
 */
class SurveyFormulaComparator implements Comparator<SurveyFormula>
{
    final Survey survey;

    SurveyFormulaComparator(Survey survey)
    {
        this.survey = survey;
    }

    @Override
    public int compare(SurveyFormula lhs, SurveyFormula rhs)
    {
        try
        {
            lhs.initialize();
            rhs.initialize();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return lhs.compareTo(rhs);
    }
}
