package mobile.touch.core.staticcontainers.survey;

import android.view.View;

import mobile.touch.domain.entity.survey.SurveyPage;

/**
 * Package-private. It returns the view built for the given page.
 */
interface OnSurveyPageChange
{
  /**
   * Method for notifying about new survey page
   * @param surveyPage New survey page.
   * @param isFinishPage Is finish page.
   * @param showValidate Show validation button.
   */
  View changed(SurveyPage surveyPage, boolean isFinishPage, boolean showValidate) throws Exception;
}
