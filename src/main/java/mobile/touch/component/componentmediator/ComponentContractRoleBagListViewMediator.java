/*
 * Connects a ContractRoleBagListView control to the component framework. initialize looks up the
 * base view id of the parent container, reads the column definitions for that view from the column
 * properties and passes them to the control. doAction first offers each action to the shared
 * handler, handles only Refresh by reloading the control from the data source, and rejects every
 * other action type with a translated error. getData returns null, and property values are
 * ignored.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.ColumnsData;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.DataRequestList;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.component.promotions.ContractRoleBagListView;

import neon.core.component.ActionType;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.componentmediator.ComponentColumnProperties;

/**
 * Mediator do komponentu listy podmiotów w rolach kontraktów.
 */
public class ComponentContractRoleBagListViewMediator extends NeoNComponentObjectMediator
{
  @Override
  public void doAction(Action action, EntityData dataSource)
      throws Exception
  {
    ContractRoleBagListView control = this.getControl();
    
      // When the shared handler reports the action as handled, return at once so the switch below
      // does not reject it as unsupported.
      if (this.doCommonAction(action, dataSource))
    {
      return;
    }
    
    switch (ActionType.getType(action.getActionTypeId()))
    {
      case Refresh:
        control.refresh(dataSource);
        break;
        
      // Every action type except Refresh ends here as a plain Exception carrying the translated
      // message.
      default:
        {
          throw new Exception(Dictionary.getInstance().translate(
                  "5699fed6-f854-4a82-b114-fa59d51b07a2", "Podana akcja nie jest obsługiwana.",
                  ContextType.Error));
        }
    }
  }

  @Override
  public EntityData getData(DataRequestList dataRequestList) throws Exception
  {
    // This mediator supplies no data, so callers always receive null.
    return null;
  }
  
  /**
   * Casts the shared _control field each time; a control of another type fails here with
   * ClassCastException.
   */
  public ContractRoleBagListView getControl()
  {
    return (ContractRoleBagListView)_control;
  }
  
  /**
   * Property values are ignored.
   */
  @Override
  public void setObjectProperty(int propertyId, String propertyValue) throws Exception
  {
  }

  @Override
  public void initialize(IControlContainer container, LayoutData layoutData) throws Exception
  {
    ContractRoleBagListView control = this.getControl();
    
    // Runs the parameterless initialization before _properties is checked.
    this.initialize();
    
    if (_properties != null)
    {
      // Stays -1 when there is no parent component or no container, and -1 is then passed to
      // getColumnsData.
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
      
      this.setLayoutProperties(container, layoutData);
      
      // The cast is not guarded, so a properties object of another type fails with
      // ClassCastException.
      ComponentColumnProperties componentMultiRowListObjectProperties = 
            (ComponentColumnProperties)_properties;
      
      ColumnsData columsData = componentMultiRowListObjectProperties.getColumnsData(viewId);
      
      control.addColumnCollection(columsData);
    }
    else
    {
      // Without properties there are no columns, so initialization stops with a LibraryException.
      throw new LibraryException(Dictionary.getInstance().translate(
          "6cdc78d7-ecd8-4412-9f34-6eab0542ba26",
              "Musisz podać kolumny dla kontrolki wyboru podmiotów w rolach dokumentowych.",
                  ContextType.Error));
    }
  }
}
