/*
 * Keeps a party role combo box in step with a party relationship held by the enclosing component.
 * On each Refresh action it finds the PartyRelationship in the container component's static data,
 * doing so only once. If that relationship carries an added party role id, it closes the combo box
 * content view, selects that id and then clears it, so the id is applied a single time.
 * afterInitialization must run first, since it takes the combo box manager that the refresh
 * handling uses.
 */
package mobile.touch.component.relation;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.IComboBox;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.PartyRelationship;

import neon.core.component.ActionType;

public class SelectPartyRoleForRelationshipListExtension extends BaseComponentCustomExtension
{
  /***************************************************************************************************
   *                                         Fields
   **************************************************************************************************/
  private static final Entity PartyRelationshipEntity = EntityType.PartyRelationship.getEntity();
	
  /**
   * Cached from the container component's static data on the first Refresh; later refreshes reuse
   * it.
   */
  private PartyRelationship _relationship;
  
  /**
   * Combo box manager.
   */
  private ComboBoxManager _manager;
  

  /***************************************************************************************************
   *                                         Methods
   **************************************************************************************************/
  public SelectPartyRoleForRelationshipListExtension(IComponent component)
  {
    super(component);
  }

  @Override
  public void afterAction(EntityData data, int actionId) throws Exception
  {
    // Only Refresh is handled; other action ids leave the combo box untouched.
    if (actionId == ActionType.Refresh.getValue())
      {
        findRelationshipEntityElement();
        
        // The container component's static data must hold a PartyRelationship, since the id is
        // read from it straight away.
        Integer addedPartyRoleId = this._relationship.getAddedPartyRoleId();
      
        if (addedPartyRoleId != null)
          {
            // Closes the open list first, then selects the newly added role.
            this._manager.closeContentView();
            this._manager.setSelectedValue(addedPartyRoleId);
            
            // Clearing the id keeps a later Refresh from selecting it again.
            this._relationship.setAddedPartyRoleId(null);
          }
      }
  }

  @Override
  public void afterInitialization() throws Exception
  {
    ComponentObjectMediator componentObjectMediator = this._component.getComponentObjectMediator();
    IComboBox control = (IComboBox)componentObjectMediator.getObject();
    
    // Kept for afterAction, which uses it on Refresh.
    this._manager = control.getManager();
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
    // Returns false for every action id.
    return false;
  }

  @Override
  public void replacedDoAction(EntityData data, int actionId)
  {
  }
  
  /**
   * Find party relationship entity element.
   * 
   * @throws LibraryException
   *           Find party relationship entity element exception.
   */
  private void findRelationshipEntityElement()
    throws LibraryException
  {
    // The lookup runs once; the cached element is reused even if the static data changes later.
    if (this._relationship == null)
      {
	    IContainer container = this._component.getContainer();
	    IComponent containerComponent = container.getContainerComponent();
	  
	    EntityData staticComponentData = containerComponent.getStaticComponentData();
        	    
        // Takes the first PartyRelationship element, and the cast assumes it is a
        // PartyRelationship instance.
        this._relationship = (PartyRelationship)staticComponentData.getFirstElement(PartyRelationshipEntity);
      }
  }
}
