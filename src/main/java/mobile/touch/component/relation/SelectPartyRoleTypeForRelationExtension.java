/*
 * Closes the dialog that holds this component when the component processes a Click action.
 * afterProcessComponentData takes the container's window as a ContainerDialogActivity, finishes it
 * and returns null; the other hooks do nothing.
 */
package mobile.touch.component.relation;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.activity.ContainerDialogActivity;

import neon.core.component.ActionType;

public class SelectPartyRoleTypeForRelationExtension extends BaseComponentCustomExtension
{
  /***************************************************************************************************
   *                                         Methods
   **************************************************************************************************/
  public SelectPartyRoleTypeForRelationExtension(IComponent component)
  {
    super(component);
  }

  @Override
  public void afterAction(EntityData data, int actionId) throws Exception
  {
  }

  @Override
  public void afterInitialization() throws Exception
  {
  }

  @Override
  public void afterInitializeChildren() throws Exception
  {  
  }

  @Override
  public void afterObjectPropertiesSet() throws Exception
  {
  }

  @Override
  public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
  {
    // Only Click closes the dialog; other action types just return null.
    if (action.getActionTypeId() == ActionType.Click.getValue())
      {
        IContainer container = this._component.getContainer();
        
        // Without a container there is no window to close, so the click is ignored.
        if (container != null)
          {
            // The cast assumes the container window is a ContainerDialogActivity; any other window
            // type throws ClassCastException.
            ContainerDialogActivity dialog = (ContainerDialogActivity)container.getContainerWindow();
            
            dialog.finish();
          }
      }
    
    // Returns null in every case, including after closing the dialog.
    return null;
  }

  @Override
  public void beforeAction(EntityData data, Action action) throws Exception
  {
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
  {
  }

  @Override
  public boolean isReplaceAction(int actionId)
  {
    return false;
  }

  @Override
  public void replacedDoAction(EntityData data, int actionId)
  {      
  }
}
