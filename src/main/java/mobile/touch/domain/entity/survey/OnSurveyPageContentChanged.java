/*
 * Callback receiving a survey section through onSectionRemoved; implementations may throw.
 */
package mobile.touch.domain.entity.survey;

public interface OnSurveyPageContentChanged
{
    void onSectionRemoved(SurveySection section)
            throws Exception;
}
