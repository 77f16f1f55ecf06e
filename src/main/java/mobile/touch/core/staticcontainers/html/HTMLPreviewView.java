/*
 * Shows a stored HTML presentation file in a panel and closes the hosting activity on cancel or
 * close. The constructor builds an HTMLView, hands it the entity data as context, registers
 * back-button and lifecycle listeners on the activity, then opens the file read from the entity's
 * "Value" attribute. The view takes no child controls, and saving does nothing. The context must
 * be an IActivity, because the listener setup and finish both cast it.
 */
package mobile.touch.core.staticcontainers.html;

import android.content.Context;
import android.os.Bundle;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Panel;

import mobile.touch.controls.html.HTMLView;
import mobile.touch.controls.html.IHTMLWindow;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;

/**
 * Definition of an html preview container.
 */
public class HTMLPreviewView extends Panel implements IControlContainer, IHTMLWindow
{
  /**
   * Set once during construction and never replaced, so both listeners below always reach the same
   * view.
   */
  private HTMLView _htmlView;

  /// <summary>
  /// On back button pressed.
  /// </summary>
  private final OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed()
  {
    @Override
    public boolean pressed()
      throws Exception
    {
      // The result comes straight from the HTML view, which lets it decide whether it handled the
      // back press itself.
      return _htmlView.onBackPressed();
    }
  };

	/// <summary>
  /// On activity state changed.
  /// </summary>
  private final OnActivityStateChanged _onActivityStateChanged = new OnActivityStateChanged()
  {
    @Override
    public void onCreate(Bundle arg0)
    {
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onResume()
    {
      // Resume is the only lifecycle event forwarded; every other callback is left empty.
      _htmlView.handleOnResume();
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public void onLowMemory()
    {
    }
  };

  /**
   * Standard constructor.
   */
  public HTMLPreviewView(Context context, EntityData entityData)
    throws Exception
  {
    super(context);
    
    // Java runs the field initializers before this line, so both listener fields are already
    // non-null when they are registered.
    this.initializeHTMLView(entityData);
  }
  
  /**
   * Add control to the container.
   */
  @Override
  public void addControl(IControl control, ControlLayoutInfo layoutInfo)
    throws LibraryException
  {
  }
  
  /**
   * Cancel the container.
   */
  @Override
  public void cancel()
    throws Exception
  {
    this.finish();
  }

  /**
   * Close the container.
   */
  @Override
  public void close()
    throws Exception
  {
    this.finish();
  }

  /**
   * Save the container.
   */
  @Override
  public void save()
    throws Exception
  {        
  }

  /**
   * Save the container and block it for editing.
   */
  @Override
  public void saveAndBlock()
    throws Exception
  {
  }

  /**
   * Finish the container.
   */
  private void finish()
  {
    // The cast throws ClassCastException if the view was built with a context that does not
    // implement IActivity.
    IActivity activity = ((IActivity)this.getContext());
    activity.finish();
  }
  
  /**
   * Initialize the containter.
   */
  private void initializeHTMLView(EntityData entityData)
    throws Exception
  {
    // The HTML view is assigned before the listeners are registered, because both listeners
    // dereference it.
    this._htmlView = new HTMLView(this.getContext(), this);
    
    this._htmlView.addContextData(entityData);
    
    IActivity activity = (IActivity)this.getContext();    
    activity.setOnBackButtonPressed(this._onBackButtonPressed);
    activity.addOnActivityStateChanged(this._onActivityStateChanged);
    
    this.addView(this._htmlView);

    // The cast assumes the "Value" attribute holds an AttributeBinaryValue; any other value type
    // throws ClassCastException here.
    AttributeBinaryValue presentationFile = (AttributeBinaryValue)entityData.getValue(EntityType.BinaryAttributeValue.getEntity(), "Value");
    this._htmlView.checkAndOpenHTMLFile(presentationFile);
  }
}
