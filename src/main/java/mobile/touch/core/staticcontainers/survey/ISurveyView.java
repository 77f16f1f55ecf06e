/*
 * Lets a survey view supply its context and the save-and-lock action.
 */
package mobile.touch.core.staticcontainers.survey;

import android.content.Context;

public interface ISurveyView
{
  Context getContext();
  void handleSaveAndLock()
    throws Exception;
}
