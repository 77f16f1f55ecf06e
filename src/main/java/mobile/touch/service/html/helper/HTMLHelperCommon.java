/*
 * Exposes two navigation actions to the HTML window, each opening a container view through
 * ContainerViewHelper with the window context from the base helper.
 */
package mobile.touch.service.html.helper;

import android.support.annotation.NonNull;

import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.service.html.JavaScriptToNativeBridge;

import neon.core.IGlobalDataProvider;

public class HTMLHelperCommon
    extends HTMLHelper
{
  /**
   * New instance of common HTML helper.
   */
  public HTMLHelperCommon(@NonNull IGlobalDataProvider globalDataProvider, @NonNull IHTMLWindow window, @NonNull JavaScriptToNativeBridge javaScriptToNativeBridge)
  {
    // No state is kept beyond what this passes to HTMLHelper.
    super(globalDataProvider, window, javaScriptToNativeBridge);
  }

  public void openMyCard()
  {
    ContainerViewHelper.showMyCard(getWindowContext());
  }

  public void openPlanner()
  {
    ContainerViewHelper.showPlanner(getWindowContext());
  }
}
