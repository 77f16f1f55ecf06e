package mobile.touch.core.staticcontainers.survey;

/**
 * Listener suited for notifying others that the state of the element has been changed.
 */
public interface OnSurveyElementStateChanged
{
  /**
   * Method executed when visibility of control has been changed.
   * @param newVisibility New visibility state.
   */
  public abstract void onVisibilityChanged(boolean newVisibility) throws Exception;
  /**
   * Method executed when enabled of control has been changed.
   * @param newEnabled New enabled state.
   */
  public abstract void onEnabledChanged(boolean newEnabled) throws Exception;
  /**
   * Method executed when required state of control has been changed.
   * @param newRequiredState New required state.
   */
  public abstract void onRequiredChanged(boolean newRequiredState) throws Exception;
}
