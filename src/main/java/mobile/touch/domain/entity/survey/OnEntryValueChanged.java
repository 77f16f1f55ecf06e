/*
 * Callback receiving a list of survey formulas and one survey element.
 */
package mobile.touch.domain.entity.survey;

import java.util.List;

public interface OnEntryValueChanged
{
    void valueChanged(List<SurveyFormula> surveyFormulas, ISurveyElement parameter)
            throws Exception;
}
