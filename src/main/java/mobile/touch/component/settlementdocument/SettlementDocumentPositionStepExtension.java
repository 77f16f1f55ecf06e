/*
 * On its first initialization, runs the component's static-data refresh once when the settlement
 * document needs no pre-header step. The constructor finds the document in the container
 * component's static data, trying the SettlementDocument entity first and then the Document
 * entity. afterInitialization, guarded by a flag, searches the component's observation relations
 * for one whose action is RefreshStaticData and which observes RefreshSharedData. It runs that
 * relation directly by appending its entity fields, collecting data from the container and calling
 * doAction. The other hooks do nothing.
 */
package mobile.touch.component.settlementdocument;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.Component;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.ObservationRelation;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;

import neon.core.component.ActionType;

public class SettlementDocumentPositionStepExtension extends BaseComponentCustomExtension
{

  /***************************************************************************************************
   *                                           Fields
   **************************************************************************************************/
  private static final Entity DocumentEntity = EntityType.Document.getEntity();  
  
  /**
   * Searched first in findDocumentEntity; DocumentEntity is the fallback.
   */
  private static final Entity SettlementDocumentEntity =  EntityType.SettlementDocument.getEntity();

  /**
   * Set in the constructor; when it is null, no refresh runs.
   */
  private SettlementDocument _document;
  
  /**
   * Lets the refresh run only on the first afterInitialization, even if the hook is called again.
   */
  private boolean _extensionInitialized;   
  
  /***************************************************************************************************
   *                                          Methods
   **************************************************************************************************/
  public SettlementDocumentPositionStepExtension(IComponent component)
    throws Exception
  {
    super(component);
    
    // The container component's static data must exist when this extension is built, since the
    // lookup runs in the constructor.
    findDocumentEntity();
  }

  @Override
  public void afterAction(EntityData data, int actionId) throws Exception
  {    
  }

  @Override
  public void afterInitialization() throws Exception
  {
    // The flag is set after the refresh, so an exception thrown by it leaves the flag false and a
    // later call tries again.
    if (this._component != null && !_extensionInitialized)
    {
      refreshStepIfNeeded();
      
      _extensionInitialized = true;
    }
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
    return false;
  }

  @Override
  public void replacedDoAction(EntityData data, int actionId)
  {
    
  }
  
  /**
   * Execute the observation passed in the parameter.
   * @param observation Observation to execute.
   * @throws Exception Execute observation exception.
   */
  private void executeObservation(ObservationRelation observation)
    throws Exception
  {
    Action action = observation.getAction();
    CollectingDataRelation collectingDataRelation = observation.getCollectingDataRelation();
    IContainer container = _component.getContainer();
    // The cast to Component gives access to appendEntityField and doAction, so _component must be
    // a Component.
    Component component = (Component)_component;
    
    // Fields are appended before getData collects data for the same relation and action.
    component.appendEntityField(observation, collectingDataRelation, action);
    EntityData data = container.getData(collectingDataRelation, action);

    // Runs the observation's action on this component with the collected data.
    component.doAction(action, data);
  }
  
  /**
   * Find document entity.
   * @throws Exception
   *   Find document entity element exception.
   */
  private void findDocumentEntity()
    throws Exception
  {
    IComponent component = this._component;
    IContainer container = component.getContainer();
    IComponent documentReviewComponent = container.getContainerComponent();
    
    EntityData componentData = documentReviewComponent.getStaticComponentData();
    
    // componentData must not be null; the cast assumes the element found is a SettlementDocument.
    this._document = (SettlementDocument)componentData.getFirstElement(SettlementDocumentEntity);
    
    if (this._document == null)
    {
      this._document = (SettlementDocument) componentData.getFirstElement(DocumentEntity);
    }
  }
  
  /**
   * When the document shows no pre-header step, executes the observation that refreshes
   * static data on shared data refresh.
   * @throws Exception Configuration exception.
   */
  private void refreshStepIfNeeded()
    throws Exception
  {
    if (this._document != null)
    {
      // When a pre-header step is shown, nothing is refreshed.
      boolean showPreHeader = this._document.shouldShowPreHeader();
      
      if (!showPreHeader)
      {      
        Integer targetActionTypeId = ActionType.RefreshStaticData.getValue();
        Integer observableActionTypeId = ActionType.RefreshSharedData.getValue();
        List<ObservationRelation> observationRelations = _component.getObservationRelations();
        Iterator<ObservationRelation> observationIterator = observationRelations.iterator();
        ObservationRelation targetObservation = null;

        // Stops at the first matching relation; with no match nothing runs.
        while (targetObservation == null && observationIterator.hasNext())
        {
          ObservationRelation relation = observationIterator.next();
          List<Integer> observationActionTypes = relation.getObservationActionTypes();
          Action action = relation.getAction();
          Integer actionTypeId = action.getActionTypeId();

          // A relation matches when its action is RefreshStaticData and its observed action types
          // include RefreshSharedData. Example: RefreshStaticData observing RefreshSharedData
          // matches; the same action with null observed types does not.
          if (
            actionTypeId.equals(targetActionTypeId) 
              && observationActionTypes != null 
              && observationActionTypes.contains(observableActionTypeId))
          {
            targetObservation = relation;
          }
        }

        if (targetObservation != null)
        {
          executeObservation(targetObservation);
        }
      }
    }
  }
}
