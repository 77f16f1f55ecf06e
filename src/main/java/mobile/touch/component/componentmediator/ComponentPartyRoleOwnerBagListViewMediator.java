/*
 * Connects a PartyRoleOwnerBagListView control to the component framework. initialize requires
 * non-null column properties, reads the columns for the parent container's base view id (or -1
 * when there is none), adds them to the control and then applies the layout. doAction passes each
 * action to the shared handler first, reloads the control on Refresh and rejects any other action
 * type. setObject and getControl cast the shared _control field, while getObject returns it
 * without a cast.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.ColumnsData;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.partyroleownerbag.PartyRoleOwnerBagListView;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.componentmediator.ComponentColumnProperties;

/**
 * Mediator komponentu listy podmiotów w rolach dokumentowych.
 */
public class ComponentPartyRoleOwnerBagListViewMediator extends NeoNComponentObjectMediator
{
  @Override
  public Object getObject()
  {
    return _control;
  }

  @Override
  public void setObject(Object control)
  {
    // Casting at set time means a control of another type fails here, before getControl performs
    // its own cast.
    _control = (PartyRoleOwnerBagListView)control;
  }
  
  @Override
  public void doAction(Action action, EntityData dataSource) throws Exception
  {
    PartyRoleOwnerBagListView control = this.getControl();
    
    // Actions the shared handler handles return here and never reach the switch.
    if (this.doCommonAction(action, dataSource))
    {
      return;
    }

    switch (ActionType.getType(action.getActionTypeId()))
    {
      case Refresh:
        control.refresh(dataSource);
        break;
        
      // Any action type other than Refresh is rejected with a translated Exception.
      default:
        {
          throw new Exception(Dictionary.getInstance().translate(
              "5699fed6-f854-4a82-b114-fa59d51b07a2",
              "Podana akcja nie jest obsługiwana.",
              ContextType.Error));
        }
    }
  }
  
  /**
   * Property values are ignored.
   */
  @Override
  public void setObjectProperty(int propertyId, String propertyValue)
  {
  }
  
  @Override
  public void initialize(IControlContainer container,
      LayoutData layoutData) throws Exception
  {
    PartyRoleOwnerBagListView control = this.getControl();
    
    this.initialize();
    
    if (_properties != null)
    {
      // This check turns a wrong properties type into a LibraryException with a message, where a
      // bare cast would throw ClassCastException.
      if (_properties instanceof ComponentColumnProperties)
      {
        // -1 is kept when the component or its container is missing.
        int viewId = -1;
        
        IComponent parentComponent = this.getComponent();
        
        if (parentComponent != null)
        {
          IContainer parentContainer = parentComponent.getContainer();
          
          if (parentContainer != null)
          {
            viewId = parentContainer.getContainerBaseViewId();
          }
        }

        ComponentColumnProperties componentMultiRowListObjectProperties = 
              (ComponentColumnProperties)_properties;

        ColumnsData columsData = componentMultiRowListObjectProperties.getColumnsData(viewId);

        control.addColumnCollection(columsData);
        
        // The layout is applied only after the columns have been added.
        this.setLayoutProperties(container, layoutData);
      }
      else
      {
        throw new LibraryException(Dictionary.getInstance().translate(
            "531a42a0-4499-4b1b-963d-0b31a366ffb0",
            "Właściwości dla kontrolki wyboru podmiotów w rolach dokumentowych muszą być typu " +
              "kolumnowego.",
            ContextType.Error));
      }
    }
    else
    {
      // Null properties mean no column definitions, so initialization fails.
      throw new LibraryException(Dictionary.getInstance().translate(
          "6cdc78d7-ecd8-4412-9f34-6eab0542ba26",
              "Musisz podać kolumny dla kontrolki wyboru podmiotów w rolach dokumentowych.",
                  ContextType.Error));
    }
  }

  /**
   * Private helper used by doAction and initialize.
   */
  private PartyRoleOwnerBagListView getControl()
  {
    return (PartyRoleOwnerBagListView)_control;
  }
}
