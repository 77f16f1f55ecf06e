/*
 * Wraps an HTML preview panel as a touch window. The panel is built in the constructor, so an
 * error while loading the HTML file is thrown from there, and createView returns that same panel
 * on every call.
 */
package mobile.touch.core.staticcontainers.html;

import android.content.Context;

import zallatia.common.IControlContainer;
import zallatia.common.entity.EntityData;

import neon.core.ITouchWindow;

/**
 * Definition of an html preview window.
 */
public class HTMLPreviewWindow implements ITouchWindow
{
  private final HTMLPreviewView _htmlPreviewView;
  
  /**
   * Standard constructor.
   */
  public HTMLPreviewWindow(Context context, EntityData entityData)
    throws Exception
  {
    this._htmlPreviewView = new HTMLPreviewView(context, entityData);
  }

  /**
   * Create the window view.
   */
  @Override
  public IControlContainer createView()
  {      
    return this._htmlPreviewView;
  }
}
