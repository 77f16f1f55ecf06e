/*
 * Rebuilds the data request of a list component's click or action-button-click action from the
 * first selected row of the list, just before the actions run. beforeOnActionsDone finds and
 * caches the MultiRowList behind the component's mediator, then calls prepareData. prepareData
 * clears that action's CollectingDataRelation and, depending on the row's EntityId, links either a
 * consumer promotion or a document to it. For a document, the target entity depends on the
 * document's stereotype. The other lifecycle hooks do nothing, and afterProcessComponentData
 * returns null.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityField;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentStereotype;

import neon.core.component.ObservableActionType;

public class BudgetLogListExtension extends BaseComponentCustomExtension
{
  /**
   * Cached list control. It stays null until setupControl finds a MultiRowList behind the
   * component mediator.
   */
  private MultiRowList _control;

  public BudgetLogListExtension(IComponent component)
  {
    super(component);
  }

  @Override
  public void afterAction(EntityData entityData, int actionId) throws Exception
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
  public EntityData afterProcessComponentData(Action action,
                                              EntityData componentData) throws Exception
  {
    return null;
  }

  @Override
  public void beforeAction(EntityData entityData,
                           Action action) throws Exception
  {
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionTypeList)
    throws Exception
  {
    // The list must be resolved before prepareData reads its selection.
    setupControl();

    // When both action types are pending, the action-button click takes priority, so only one
    // relation is rebuilt per call.
    if (actionTypeList.contains(ObservableActionType.ActionButtonClick
      .getValue()))
    {
      int actionType = ObservableActionType.ActionButtonClick.getValue();
      prepareData(actionType);
    }
    else if (actionTypeList.contains(ObservableActionType.Click.getValue()))
    {
      int actionType = ObservableActionType.Click.getValue();
      prepareData(actionType);
    }
  }

  @Override
  public boolean isReplaceAction(int action)
  {
    return false;
  }

  @Override
  public void replacedDoAction(EntityData entityData, int actionId)
  {
  }

  /**
   * Maps a document stereotype to the entity that receives the document's Id. For example,
   * PriceReduction gives the PriceReductionDocument entity, and any stereotype not listed falls
   * back to the generic Document entity.
   */
  private Entity getDestinationEntity(DocumentStereotype documentStereotype)
  {
    Entity destinationEntity;
    switch (documentStereotype)
    {
    case BasicDocument:
      destinationEntity = EntityType.BasicDocument.getEntity();
      break;
    case PriceReduction:
      destinationEntity = EntityType.PriceReductionDocument.getEntity();
      break;
    case AvailabilityCheckDocument:
      destinationEntity = EntityType.AvailabilityCheckDocument.getEntity();
      break;
    case AmountDocument:
      destinationEntity = EntityType.AmountDocument.getEntity();
      break;
    case SettlementDocument:
      destinationEntity = EntityType.SettlementDocument.getEntity();
      break;
    default:
      destinationEntity = EntityType.Document.getEntity();
    }
    return destinationEntity;
  }

  /**
   * Nothing happens when no relation is registered for actionType. With an empty selection the
   * relation stays cleared, so the action carries no relation, creation info or static data.
   */
  private void prepareData(int actionType) throws Exception
  {
    CollectingDataRelation collectingDataRelation;
    Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component
        .getActionsDataRequest();
    collectingDataRelation = actionCollectingDataRelation.get(actionType);

    if (collectingDataRelation != null)
    {
      // Clear collecting data relation
      collectingDataRelation.getDataCreation().clear();
      collectingDataRelation.getDataRelation().clear();
      collectingDataRelation.getStaticDataList().clear();

      // Creation info keyed by entity id, merged into the relation at the end of whichever branch
      // runs.
      Map<Integer, ComponentEntityCreationInfo> dataCreations = new HashMap<Integer, ComponentEntityCreationInfo>();

      List<DataRow> selectedItems = _control.getSelectedItems();
      if (!selectedItems.isEmpty())
      {
        // Only the first selected row is used, even if several are selected.
        DataRow dataRow = selectedItems.get(0);
        Integer entityId = dataRow.getValueAsInt("EntityId");
        // A row whose EntityId is null, or matches neither ConsumerPromotion nor Document, leaves
        // the relation cleared.
        if ((entityId != null)
            && (entityId == EntityType.ConsumerPromotion.getValue()))
        {
          // Jeśli budżet promocji konsumenckiej
          Entity sourceEntity = EntityType.ConsumerPromotion.getEntity();

          // Source and destination are both ConsumerPromotion.ConsumerPromotionId, so the action
          // receives the promotion key under the same field name.
          EntityField entityField = new EntityField(sourceEntity,
            "ConsumerPromotionId");
          EntityField destinationField = new EntityField(
            EntityType.ConsumerPromotion.getEntity(),
            "ConsumerPromotionId");

          EntityDataRelationship dataRelationship = new EntityDataRelationship(
              destinationField, false, entityField);

          collectingDataRelation.setDataRelation(sourceEntity.getId(),
            dataRelationship);

          dataCreations.put(sourceEntity.getId(),
            new ComponentEntityCreationInfo(false));
          collectingDataRelation.getDataCreation().putAll(dataCreations);
        }
        else if ((entityId != null)
            && (entityId == EntityType.Document.getValue()))
        {
          // Jeśli budżet promocji dokumentowej
          Integer valueAsInt = dataRow
              .getValueAsInt("DocumentId");

          // The document is loaded by the row's DocumentId, because its definition's stereotype
          // decides the destination entity.
          Document document = Document.find(valueAsInt);

          DocumentStereotype documentStereotype = document
              .getDocumentDefinition().getDocumentStereotype();

          Entity destinationEntity = this.getDestinationEntity(documentStereotype);

          Entity sourceEntity = EntityType.Document.getEntity();

          EntityField entityField = new EntityField(sourceEntity,
            "Id");
          EntityField destinationField = new EntityField(destinationEntity,
            "Id");

          EntityDataRelationship dataRelationship = new EntityDataRelationship(
              destinationField, false, entityField);

          // This relation is keyed by the destination entity's id, while the consumer promotion
          // branch keys by the source id.
          collectingDataRelation.setDataRelation(destinationEntity.getId(),
            dataRelationship);

          dataCreations.put(destinationEntity.getId(),
            new ComponentEntityCreationInfo(false));

          // The document's IsReview flag travels with the action as static data under
          // Document.IsReview.
          int isReview = document.getIsReview();

          EntityField reviewField = new EntityField(
              EntityType.Document.getEntity(), "IsReview");
          EntityData entityData = new EntityData();
          entityData.setValue(reviewField, isReview);
          collectingDataRelation.addStaticData(entityData);

          collectingDataRelation.getDataCreation().putAll(dataCreations);
        }
      }
    }
  }

  private void setupControl()
  {
    // The lookup runs once a MultiRowList is cached. If the mediator holds some other type,
    // _control stays null and the lookup is repeated on every call.
    if (_control == null)
    {
      ComponentObjectMediator componentObjectMediator = _component
          .getComponentObjectMediator();
      Object object = componentObjectMediator.getObject();
      if (object instanceof MultiRowList)
      {
        _control = (MultiRowList) object;
      }
    }
  }
}
