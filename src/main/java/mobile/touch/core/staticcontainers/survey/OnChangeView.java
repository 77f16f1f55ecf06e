package mobile.touch.core.staticcontainers.survey;

import android.view.View;

/**
 * The callback receives the view that has become current.
 */
public interface OnChangeView
{
  /**
   * This method is called when view was changed.
   * @param view New view.
   */
  void change(View view);
}
