/*
 * Declares what a survey element exposes. It can recalculate its visibility, enabled state,
 * required state, text colour and background colour, each call returning a boolean. It also
 * provides the rule set ids and transformed formulas for those states, its formulas, key and
 * owning survey, and the registration and clearing of callbacks for entry value changes and state
 * changes. Most methods declare Exception, so callers must handle failures.
 */
package mobile.touch.domain.entity.survey;

import java.util.List;

import mobile.touch.core.staticcontainers.survey.OnSurveyElementStateChanged;

public interface ISurveyElement
{
    boolean isVisible()
            throws Exception;

    boolean recalculateVisibility()
        throws Exception;

    boolean recalculateEnabled()
            throws Exception;

    boolean recalculateRequired()
            throws Exception;

    boolean recalculateTextColor()
            throws Exception;

    boolean recalculateBackgroundColor()
            throws Exception;

    void clearOnSurveyElementStateChanged()
            throws Exception;

    void cleanEntryValueChangedCollection()
            throws Exception;

    SurveyFormula getBackgroundColorTransformedFormula();

    Integer getEnabledRuleSetId();

    SurveyFormula getEnabledTransformedFormula();

    List<SurveyFormula> getFormulas();

    Integer getRequiredRuleSetId();

    SurveyFormula getRequiredTransformedFormula();

    SurveyElementKey getSurveyElementKey();

    SurveyFormula getTextColorTransformedFormula();

    Integer getVisibleRuleSetId();

    SurveyFormula getVisibleTransformedFormula();

    void setOnEntryValueChanged(OnEntryValueChanged onEntryValueChanged,
                                SurveyFormula listingFormula);

    void setOnSurveyElementStateChanged(OnSurveyElementStateChanged onSurveyElementStateChanged);

    void setSurveyElementKey(SurveyElementKey surveyElementKey);

    void setVisible(boolean visibility)
            throws Exception;

    Survey getSurvey();
}
