package mobile.touch.core.staticcontainers.survey;

import mobile.touch.domain.entity.survey.SurveyPage;

/**
 * Interface which define methods that are implemented in survey page views (e.g.:html, classic).
 */
public interface ISurveyPageView
{
  /**
   * Handle event when back button is clicked. 
   */
  void handleBackClicked()
    throws Exception;
  
  /**
   * Handle action when action button is touched.
   */
  void handleActionButton()
    throws Exception;
  
  /**
   * Set current page number and number of the pages
   * @param pageNumber current page number 
   * @param numberOfPages number of pages
   */
  void setCurrentPage(int pageNumber, int numberOfPages);
 
  /**
   * Event which is executed when content of pages was changed.
   */
  void refreshAfterContentChanged()
    throws Exception;

  /**
   * Method which is executed when back button is clicked.
   */
  void backButtonClicked()
    throws Exception;
  
  /**
   * Check if page is in validation state.
   * @return Return true if page is in validation state.
   */
  boolean isValidating();
  
  /**
   * Method for setting survey page.
   * @param newSurveyPage Survey page.
   */
  void setSurveyPage(SurveyPage newSurveyPage, boolean showValidateButton, boolean visited) throws Exception;
}
