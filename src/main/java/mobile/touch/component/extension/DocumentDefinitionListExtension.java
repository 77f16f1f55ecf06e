/*
 * Extends a dialog list of document definitions. On initialization it keeps the MultiRowList and
 * copies consumer promotion values from the container component's static data into this
 * component's context data. Before a Click action runs, it rewrites that action's data request to
 * match the selected row's document stereotype. The request says which entity to create and which
 * of its fields are filled from party role, document definition, sales promotion definition and
 * communication task data. After a Refresh that leaves the list empty, it closes the dialog.
 * _control is set in afterInitialization, and afterAction and beforeOnActionsDone both dereference
 * it, so they depend on initialization having run first.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityField;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;
import java.util.Map;

import mobile.touch.core.activity.ContainerDialogActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.DocumentStereotype;

import neon.core.component.ActionType;

public class DocumentDefinitionListExtension extends BaseComponentCustomExtension
{
    private static final Entity ConsumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();

    /**
     * The list control, set in afterInitialization; holds the selection read on Click and the data
     * source checked after Refresh.
     */
    private MultiRowList _control;

    public DocumentDefinitionListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {

    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {
        // Only Refresh is handled; all other actions pass through unchanged.
        if (actionId == ActionType.Refresh.getValue())
        {
            IDataSource dataSource = this._control.getDataSource();

            if (dataSource != null)
            {
                // An empty list after refresh means there is nothing to pick, so the dialog is
                // finished and touch events are unblocked. The cast below assumes the container
                // window is a ContainerDialogActivity.
                if (dataSource.hasElements() == false)
                {
                    IContainer container = _component.getContainer();
                    if (container != null)
                    {
                        ContainerDialogActivity containerWindow = (ContainerDialogActivity) container.getContainerWindow();
                        containerWindow.finishAndUnblockTouchEvents();
                    }
                }
            }
        }
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {

    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionIds) throws Exception
    {
        // Ustawia dane tworzonego dokumentu zależnie od stereotypu wybranej definicji.
        // Wykonywane wyłącznie dla akcji kliknięcia.
        if (actionIds.contains(ActionType.Click.getValue()))
        {
            // With no selection the Click data request is left exactly as it was before.
            List<DataRow> selectedItems = _control.getSelectedItems();

            if (!selectedItems.isEmpty())
            {
                // Only the first selected row decides the document type.
                DataRow dataRow = selectedItems.get(0);

                Integer documentStereotypeId = dataRow.getValueAsInt("DocumentStereotypeId");
                DocumentStereotype documentStereotype = DocumentStereotype.getType(documentStereotypeId);

                // Four stereotypes get their own entity type through setupDocumentEntity. For
                // example, a row whose stereotype is AmountDocument leads to
                // setupDocumentEntity(EntityType.AmountDocument.getValue()). Every other
                // stereotype falls back to BasicDocument.
                switch (documentStereotype)
                {
                    case PriceReduction:
                        setupDocumentEntity(EntityType.PriceReductionDocument.getValue());
                        break;
                    case AvailabilityCheckDocument:
                        setupDocumentEntity(EntityType.AvailabilityCheckDocument.getValue());
                        break;
                    case AmountDocument:
                        setupDocumentEntity(EntityType.AmountDocument.getValue());
                        break;
                    case SettlementDocument:
                        setupDocumentEntity(EntityType.SettlementDocument.getValue());
                        break;
                    default:
                        setupBasicDocumentEntity();
                        break;
                }
            }
        }
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        // Returns null and does not touch the processed data.
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        ComponentObjectMediator componentObjectMediator = this._component.getComponentObjectMediator();
        // The cast assumes the component's object is a MultiRowList.
        this._control = (MultiRowList) componentObjectMediator.getObject();

        //Pobieranie danych statycznych komponentu napedzajacego komponent generatora dokumentow.
        EntityData staticComponentData = this._component.getContainer().getContainerComponent().getStaticComponentData();

        //Przekazuje dane kontekstu komponentu jesli istnieja w komponencie statycznym.
        Object consumerPromotionId = staticComponentData.getValue(ConsumerPromotionEntity, "ConsumerPromotionId");

        // Without a promotion id the whole block is skipped, and no context data is created.
        if (consumerPromotionId != null)
        {
            EntityData componentContextData = this._component.getComponentContextData();

            // Context data is created on demand and attached to the component, so the values set
            // below are kept with it.
            if (componentContextData == null)
            {
                componentContextData = new EntityData();
                this._component.setComponentContextData(componentContextData);
            }

            componentContextData.setValue(ConsumerPromotionEntity, "ConsumerPromotionId", consumerPromotionId);

            // DateStart, DateEnd and StatusId are each copied only when present in the static
            // data; an absent value leaves the context unchanged.
            Object dateStart = staticComponentData.getValue(ConsumerPromotionEntity, "DateStart");

            if(dateStart != null)
            {
                componentContextData.setValue(ConsumerPromotionEntity, "DateStart", dateStart);
            }

            Object dateEnd = staticComponentData.getValue(ConsumerPromotionEntity, "DateEnd");

            if(dateEnd != null)
            {
                componentContextData.setValue(ConsumerPromotionEntity, "DateEnd", dateEnd);
            }

            Object statusId = staticComponentData.getValue(ConsumerPromotionEntity, "StatusId");

            if(statusId != null)
            {
                componentContextData.setValue(ConsumerPromotionEntity, "StatusId", statusId);
            }

            // Besides the single fields, the promotion object itself is added to the context when
            // static data holds one.
            ConsumerPromotion consumerPromotion = (ConsumerPromotion) staticComponentData.getFirstElement(ConsumerPromotionEntity);
            if (consumerPromotion != null) {
                componentContextData.addEntityElement(ConsumerPromotionEntity, consumerPromotion);
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    /**
     * Ustawia informacje o oczekiwanych danych dla komponentu, dla obiektu BasicDocument.
     */
    private void setupBasicDocumentEntity()
    {
        // Only the data request registered for Click is rewritten; if none is registered, nothing
        // is changed.
        Map<Integer, CollectingDataRelation> actionCollectingDataRelation = this._component.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(ActionType.Click.getValue());

        if (collectingDataRelation != null)
        {
            Map<Integer, ComponentEntityCreationInfo> dataCreation = collectingDataRelation.getDataCreation();
            // Both creation info and relations are cleared first, so entries from an earlier click
            // for a different stereotype are dropped and only those added below apply.
            dataCreation.clear();

            collectingDataRelation.getDataRelation().clear();

            // Dodajemy informacje o nowym dokumencie.
            dataCreation.put(EntityType.BasicDocument.getValue(),
                             new ComponentEntityCreationInfo(true));

            // Dane kontrahenta.
            Entity basicDocumentEntity = EntityType.BasicDocument.getEntity();
            // The new document's ClientPartySummaryId is taken from the Id of the PartyRole
            // entity.
            EntityField destEntityField = new EntityField(basicDocumentEntity, "ClientPartySummaryId");
            EntityField sourceEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");
            EntityDataRelationship dataRelationship =
                new EntityDataRelationship(destEntityField,
                                           false,
                                           sourceEntityField);
            // Every relation below is registered under the BasicDocument entity id.
            int basicDocumentEntityId = basicDocumentEntity.getId();
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            // DocumentDefinitionId is taken from the selected document definition's data.
            destEntityField = new EntityField(basicDocumentEntity, "DocumentDefinitionId");

            Entity documentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
            sourceEntityField = new EntityField(documentDefinitionEntity, "DocumentDefinitionId");
            dataRelationship =
                new EntityDataRelationship(destEntityField,
                                           false,
                                           sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            // SalesPromotionDefinitionId is mapped only here; setupDocumentEntity has no such
            // relation.
            destEntityField = new EntityField(basicDocumentEntity, "SalesPromotionDefinitionId");

            Entity salesPromotionDefinitionEntity = EntityType.SalesPromotionDefinition.getEntity();
            sourceEntityField = new EntityField(salesPromotionDefinitionEntity, "SalesPromotionDefinitionId");
            dataRelationship =
                new EntityDataRelationship(destEntityField,
                                           false,
                                           sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            // LinkedEntityId and LinkedEntityElementId are both copied from the CommunicationTask
            // entity's fields of the same names.
            destEntityField = new EntityField(basicDocumentEntity, "LinkedEntityId");

            Entity communicationTaskEntity = EntityType.CommunicationTask.getEntity();
            sourceEntityField = new EntityField(communicationTaskEntity, "LinkedEntityId");
            dataRelationship =
                    new EntityDataRelationship(destEntityField,
                            false,
                            sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            destEntityField = new EntityField(basicDocumentEntity, "LinkedEntityElementId");

            sourceEntityField = new EntityField(communicationTaskEntity, "LinkedEntityElementId");
            dataRelationship =
                    new EntityDataRelationship(destEntityField,
                            false,
                            sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);
        }
    }

    /**
     * Ustawia informacje o oczekiwanych danych dla komponentu, dla obiektu dokumentu.
     */
    private void setupDocumentEntity(int entityId)
    {
        // Same steps as setupBasicDocumentEntity, but for the entity type given by entityId, and
        // without the sales promotion definition relation.
        Map<Integer, CollectingDataRelation> actionCollectingDataRelation = this._component.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(ActionType.Click.getValue());

        if (collectingDataRelation != null)
        {
            Map<Integer, ComponentEntityCreationInfo> dataCreation = collectingDataRelation.getDataCreation();
            // Clearing first keeps only this entity's creation info and relations; a previous
            // click's BasicDocument setup is removed.
            dataCreation.clear();

            collectingDataRelation.getDataRelation().clear();

            // Dodajemy informacje o nowym dokumencie.
            dataCreation.put(entityId,
                             new ComponentEntityCreationInfo(true));

            // Dane kontrahenta.
            Entity amountDocumentEntity = new Entity(entityId);

            // The target entity is built from entityId, so one method serves price reduction,
            // availability check, amount and settlement documents alike.
            EntityField destEntityField = new EntityField(amountDocumentEntity, "ClientPartySummaryId");
            EntityField sourceEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");
            EntityDataRelationship dataRelationship =
                new EntityDataRelationship(destEntityField,
                                           false,
                                           sourceEntityField);

            // Relations are keyed by the id of the entity built from entityId, so they apply to
            // the document being created.
            int basicDocumentEntityId = amountDocumentEntity.getId();

            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            destEntityField = new EntityField(amountDocumentEntity, "DocumentDefinitionId");

            Entity documentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
            sourceEntityField = new EntityField(documentDefinitionEntity, "DocumentDefinitionId");
            dataRelationship =
                    new EntityDataRelationship(destEntityField,
                            false,
                            sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            // The linked entity fields come from the CommunicationTask, just as in the basic
            // document path.
            destEntityField = new EntityField(amountDocumentEntity, "LinkedEntityId");

            Entity communicationTaskEntity = EntityType.CommunicationTask.getEntity();
            sourceEntityField = new EntityField(communicationTaskEntity, "LinkedEntityId");
            dataRelationship =
                    new EntityDataRelationship(destEntityField,
                            false,
                            sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);

            destEntityField = new EntityField(amountDocumentEntity, "LinkedEntityElementId");

            sourceEntityField = new EntityField(communicationTaskEntity, "LinkedEntityElementId");
            dataRelationship =
                    new EntityDataRelationship(destEntityField,
                            false,
                            sourceEntityField);
            collectingDataRelation.setDataRelation(basicDocumentEntityId, dataRelationship);
        }
    }
}
