/*
 * Callback receiving one survey element; implementations may throw exceptions.
 */
package mobile.touch.domain.entity.survey;

public interface OnSurveyContentChanged
{
    void onContentChanged(ISurveyElement element)
            throws Exception;
}
