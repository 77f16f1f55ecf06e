/*
 * Enables or disables a menu item each time an AssignValueTo action arrives. afterInitialization
 * keeps the menu item and the multi-row list of component 863, which it finds in the same
 * container. isReplaceAction takes the action over, and replacedDoAction combines four inputs into
 * one enabled flag set on the menu item: the party role's CanAdd value, the relationship's
 * multiplicity id checked against the list's item count, the communication state and the wizard
 * state. afterInitialization must run before the first replaced action, because both controls are
 * read from fields it fills.
 */
package mobile.touch.component.relation;

import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;

import neon.core.component.ActionType;

public class RelationListAddMenuExtension extends BaseComponentCustomExtension
{
  /** Attribute mapping: CanAdd. */
  private static final String CanAddMapping = "UICanAdd";

  /**
   * Read from the party relationship entity. With id 3 or 4 the menu item stays enabled only while
   * the list holds no rows.
   */
  private static final String MultiplicityIdMapping = "MultiplicityId";    
  /** Id of component relation list. */
  private static final int RelationList = 863;
  
  private static final Entity RelationEntity = EntityType.PartyRelationship.getEntity();
  
  /**
   * Set in afterInitialization; replacedDoAction writes the final enabled state to it.
   */
  private MenuItem _control;  
  /**
   * List whose current item count decides the multiplicity check; also set in afterInitialization.
   */
  private MultiRowList _listControl;
  
  public RelationListAddMenuExtension(IComponent component)
  {
    super(component);
  }
  
  @Override
  public void afterAction(EntityData data, int actionTypeId)
  {
  }

  @Override
  public void afterInitialization()
  {
    // Without a component nothing is read, and both controls stay null.
    if (_component != null)
    {
      ComponentObjectMediator mediator = _component.getComponentObjectMediator();
      this._control = (MenuItem)mediator.getObject();
            
      // The container must hold component 863, since its mediator is read straight away.
      IComponent listComponent = _component
        .getContainer()
        .getOriginalComponent(RelationList);
      
      ComponentObjectMediator listMediator = listComponent.getComponentObjectMediator();
      this._listControl = (MultiRowList)listMediator.getObject();
    }    
  }
  
  @Override
  public void afterInitializeChildren()
  {      
  }

  @Override
  public void afterObjectPropertiesSet()
    throws Exception
  {      
  }

  @Override
  public EntityData afterProcessComponentData(Action action, EntityData entityData)
  { 
    return null;  
  }

  @Override
  public void beforeAction(EntityData data, Action action)
  {
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionTypeIds)
  {  
  }

  @Override
  public boolean isReplaceAction(int actionTypeId)
  {
    // True only for AssignValueTo; every other action type returns false.
    boolean result = false;
    
    if (actionTypeId == ActionType.AssignValueTo.getValue())
    {	
      result = true;
    }
    
    return result;
  }

  @Override
  public void replacedDoAction(EntityData data, int actionTypeId)
  {		
	// Each check below can turn the flag off. Once it is false, the communication and wizard
	// checks are skipped and false is set on the item.
	boolean enabled = true;
	
    if (actionTypeId == ActionType.AssignValueTo.getValue())
    {
      // CanAdd defaults to true when the party role holds no value.
      enabled = findCanAdd(data);
      
      if (enabled == true)
      {
        Integer multiplicity = findMultiplicityIdEntityField(data);
        
        if (multiplicity != null)
        {
          // Example: multiplicity 3 with 0 rows gives count < 1, so the item stays enabled; with 1
          // row it is disabled. Other ids, or a null id, skip the count.
          if (multiplicity.equals(3) || multiplicity.equals(4))
          {
            int count = findRelationCount();
            
            if (count < 1)
            {
            	enabled = true;
            }
            else
            {
                enabled = false;
            }
          }
        }        
      }

      if (enabled == true)
      {
          // While communication runs, only a wizard that excludes communication execution disables
          // the item; otherwise any wizard in progress does.
          boolean communicationInProgress = CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();

          if (communicationInProgress == true)
          {
              if (WizardInProgressInfoProvider.getInstance().isWizardInProgressExcludingCommmunicationExecution() == true)
              {
                  enabled = false;
              }
              else
              {
                  enabled = true;
              }
          }
          else
          {
              if (WizardInProgressInfoProvider.getInstance().isWizardInProgress() == true)
              {
                  enabled = false;
              }
              else
              {
                  enabled = true;
              }
          }
      }
      
      // The state is written on every AssignValueTo action, so the item is switched back on as
      // well as off.
      this._control.setEnabled(enabled);
    }
  }  
  
  /*****************************************************************************************************************************
   *                                                      Private methods
   ****************************************************************************************************************************/
  
  /**
   * Returns business role can add property.
   *
   * @param data Component data.
   * @return Value of can add property of business role.
   */
  private boolean findCanAdd(EntityData data)
   {
     Entity partyRoleEntity = EntityType.PartyRole.getEntity();

     // A null result, meaning no value for the party role in the data, yields true below.
     Boolean result = (Boolean)data.
       getEntityValueFromDataCollection(CanAddMapping, partyRoleEntity);

     return result == null ? true : result.booleanValue();  
   }
  
  /**
   * Returns multiplicity id value from relation entity.
   *
   * @param data Component data.
   * @return Multiplicity id value from relation entity.
   */
  private Integer findMultiplicityIdEntityField(EntityData data)
   {
     // May return null; replacedDoAction then skips the count check.
     Integer result = (Integer)data.
       getEntityValueFromDataCollection(MultiplicityIdMapping, RelationEntity);
         
     return result; 
   }
  
  /**
   * Return count of items in relation list.
   * 
   * @return Returns count of items in list.
   */
  private int findRelationCount()
  {
	// Counts the rows the list control holds at the moment of the call.
	int result = this._listControl.getItemCount();  
	
	return result;
  }
  
  
}
