/*
 * Drives a dialog that lists context actions in a multi-row list and adapts the framework's data
 * request to whichever action the user picks. Before a Click runs, beforeOnActionsDone calls
 * prepareData, which reads ContextActionTypeId from the first selected row and rewrites the click
 * action's CollectingDataRelation so the right entity is loaded or created; it also sets
 * _closeWindow. After the component data is processed, afterProcessComponentData fills in budget
 * count and budget type values for the two budget actions and then closes the dialog if
 * _closeWindow was set. After a Refresh, afterAction closes the dialog when the list is empty. All
 * of these read the list cached in _list by afterInitialization, so that hook must run first.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityRelationship;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;
import java.util.Map;

import mobile.touch.core.activity.ContainerDialogActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.InfoForUser;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class CommunicationContextActionListExtension extends BaseComponentCustomExtension
{
    public CommunicationContextActionListExtension(IComponent component)
    {
        super(component);
    }

    /**
     * Caches the list control from the component's mediator, cast to
     * ComponentMultiRowListMediator; when the mediator is null, _list stays null, and afterAction,
     * afterProcessComponentData and prepareData all call _list directly, so they depend on this
     * having found a mediator.
     */
    public void afterInitialization()
    {      
       ComponentMultiRowListMediator componentObjectMediator = 
                   (ComponentMultiRowListMediator)_component.getComponentObjectMediator();
       
       if(componentObjectMediator != null)
       {
           _list = componentObjectMediator.getControl();
       } 
    }  

    public void afterInitializeChildren()
    {
        
    }
 
    /**
     * Acts only on Refresh: if the list's data source exists but holds no elements, the hosting
     * dialog is finished and touch events are unblocked, so an empty action list is not left open;
     * any other action id does nothing.
     */
    public void afterAction(EntityData data, int actionId)
    {
        if (actionId == ActionType.Refresh.getValue())
        {
            IDataSource dataSource = _list.getDataSource();
            
            if (dataSource != null)
            {
                if(!dataSource.hasElements())
                {
                    IContainer container = _component.getContainer();

                    if(container != null)
                    {
                        ContainerDialogActivity dialog = (ContainerDialogActivity)container.getContainerWindow();
                        dialog.finishAndUnblockTouchEvents();
                    }
                }
            }
        }
    }

    /**
     * Returns false for every action id, so this extension never asks for an action to be replaced
     * and replacedDoAction is left empty.
     */
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }
    
    public void replacedDoAction(EntityData data, int actionId)
    {
        
    }

    /**
     * Works only for Click and returns null in every case; the budget fields are written only when
     * a row is selected and componentData is non-null, while the window-closing check at the end
     * runs regardless of selection.
     */
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            List<DataRow> selectedItemCollection = _list.getSelectedItems();

            if (!selectedItemCollection.isEmpty() && componentData != null)
            {
                DataRow selectedRow = selectedItemCollection.get(0);
                // A null ContextActionTypeId matches neither budget branch, but the block at the
                // end still writes both budget type fields as null.
                Integer contextActionTypeId = selectedRow.getValueAsInt("ContextActionTypeId");
                Integer budgetTypeId = null;
                String budgetTypeIdList = null;
                // Stays 0 when an exception is thrown before it is assigned or when the document
                // does not use budgets, and is written out as 0 in that case.
                Integer budgetsListSize = 0;
                
                if (contextActionTypeId != null && contextActionTypeId.compareTo(ShowConsumerPromotionBudgetsActionId) == 0)
                {
                    Entity partyRoleEntity = EntityType.PartyRole.getEntity();
                    Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
                    ConsumerPromotion consumerPromotion = (ConsumerPromotion) componentData.getFirstElement(consumerPromotionEntity);

                    try
                    {
                        // With no ConsumerPromotion in the data, a temporary one is built from the
                        // definition id, when a definition is present, and the PartyRole Id, only
                        // so its budget methods can be queried; it is not added to componentData.
                        if (consumerPromotion == null)
                        {
                            Integer clientPartyRoleId = (Integer) componentData.getValue(partyRoleEntity, "Id");
                            Entity consumerPromotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();
                            ConsumerPromotionDefinition consumerPromotionDefinition = (ConsumerPromotionDefinition) componentData.getFirstElement(consumerPromotionDefinitionEntity);

                            consumerPromotion = new ConsumerPromotion();

                            if (consumerPromotionDefinition != null)
                            {
                                consumerPromotion.setConsumerPromotionDefinitionId(consumerPromotionDefinition.getConsumerPromotionDefinitionId());
                            }

                            consumerPromotion.setClientPartyRoleId(clientPartyRoleId);
                        }

                        // Mapping of the budget count: 1 gives a single budgetTypeId and leaves
                        // the list null; 0 reads the id list and reports the size as 2; 3 reads
                        // the list and reports 3, so a count of 0 is never written from this path.
                        budgetsListSize = consumerPromotion.getBudgetsListSize();

                        if (budgetsListSize == 1)
                        {
                            budgetTypeId = consumerPromotion.getBudgetTypeId();
                        }
                        else
                        {
                            budgetTypeIdList = consumerPromotion.getBudgetTypeIdList();
                            budgetsListSize = budgetsListSize == 0 ? 2 : budgetsListSize;
                        }
                    }
                    catch(Exception e)
                    {
                        ExceptionHandler.handleException(e);
                    }
                    
                    // Runs after the try block whether or not it failed: the PartyRole Id is
                    // dropped from the data and the count is stored in the ConsumerPromotion
                    // entity's BudgetsListSize field.
                    componentData.removeFromDataCollection(partyRoleEntity, "Id");
                    EntityField budgetsListSizeField = new EntityField(consumerPromotionEntity, BudgetsListSizeMapping);
                    componentData.setValue(budgetsListSizeField, budgetsListSize);
                }
                else if (contextActionTypeId != null && contextActionTypeId.compareTo(ShowDocumentBudgetsActionId) == 0)
                {
                    Entity partyRoleEntity = EntityType.PartyRole.getEntity();
                    Entity documentEntity = EntityType.Document.getEntity();
                    // Looks for a document in this order: Document, BasicDocument,
                    // SettlementDocument, AmountDocument, AvailabilityCheckDocument,
                    // PriceReductionDocument; the first non-null element wins and the rest are not
                    // examined.
                    Document document = (Document) componentData.getFirstElement(documentEntity);
 
                    try
                    {
                        if (document == null)
                        {
                            Entity basicDocumentEntity = EntityType.BasicDocument.getEntity();
                            document = (BasicDocument) componentData.getFirstElement(basicDocumentEntity);                 

                            if(document == null)
                            {
                                Entity settlementDocumentEntity = EntityType.SettlementDocument.getEntity();
                                document = (SettlementDocument) componentData.getFirstElement(settlementDocumentEntity);

                                if (document == null)
                                {
                                    Entity amountDocumentEntity = EntityType.AmountDocument.getEntity();
                                    document = (AmountDocument) componentData.getFirstElement(amountDocumentEntity);

                                    if (document == null)
                                    {
                                        Entity availabilityCheckDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
                                        document = (AvailabilityCheckDocument) componentData.getFirstElement(availabilityCheckDocumentEntity);

                                        if (document == null)
                                        {
                                            Entity priceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
                                            document = (PriceReductionDocument) componentData.getFirstElement(priceReductionDocumentEntity);
                                        }
                                    }
                                }
                            }

                            // No document element was found, so a new one is built: the definition
                            // comes from a DocumentDefinition element or, failing that, from
                            // DocumentDefinition.find on a DocumentDefinitionId value in the data.
                            if (document == null)
                            {
                                Integer clientPartyRoleId = (Integer) componentData.getValue(partyRoleEntity, "Id");
                                Entity communicationExecutionEntity = new Entity(EntityType.CommunicationExecution.getValue());
                                Integer communicationId = (Integer) componentData.getValue(communicationExecutionEntity, "CommunicationId");
                                Entity documentDefinitionEntity = new Entity(EntityType.DocumentDefinition.getValue());
                                DocumentDefinition documentDefinition = (DocumentDefinition) componentData.getFirstElement(documentDefinitionEntity);

                                if (documentDefinition == null)
                                {
                                    Integer documentDefinitionId = (Integer) componentData.getValue(documentDefinitionEntity, "DocumentDefinitionId");
                                    
                                    if (documentDefinitionId != null)
                                    {
                                        documentDefinition = DocumentDefinition.find(documentDefinitionId);
                                    }
                                }

                                if (documentDefinition != null)
                                {
                                    // Only these five stereotypes produce a document; any other
                                    // stereotype leaves document null, so no budgets are loaded
                                    // and the count stays 0.
                                    switch (documentDefinition.getDocumentStereotype())
                                    {
                                        case BasicDocument:
                                            document = new BasicDocument();
                                            break;
                                            
                                        case PriceReduction:
                                            document = new PriceReductionDocument();
                                            break;
                                            
                                        case AvailabilityCheckDocument:
                                            document = new AvailabilityCheckDocument();
                                            break;
                                            
                                        case AmountDocument:
                                            document = new AmountDocument();
                                            break;
                                            
                                        case SettlementDocument:
                                            document = new SettlementDocument();
                                            break;
                                    }
                                }

                                // Document can be non-null here only through the switch above,
                                // which runs only with a non-null documentDefinition, so the
                                // definition id read on the next line is always available.
                                if (document != null)
                                {
                                    document.setDocumentDefinitionId(documentDefinition.getDocumentDefinitionId());
                                    document.setClientPartySummaryId(clientPartyRoleId);
                                    document.setCommunicationId(communicationId);
                                    document.setDefaultCreateDate();                               
                                }              
                            }
                        }

                        // Budget loading depends on the subtype. BasicDocument loads document
                        // budgets only when getBudgetsForDocument is null or empty, then other
                        // budgets only when getBudgetsForProduct is null or empty.
                        // AvailabilityCheckDocument and SettlementDocument load only when
                        // getBudgetsList is empty. AmountDocument and PriceReductionDocument
                        // always load.
                        if (document != null && document.usesBudgets())
                        {
                            if (document instanceof BasicDocument)
                            {
                                List<Budget> budgetsList = document.getBudgetsForDocument();
                                boolean didLoadedBudgets = budgetsList != null && !budgetsList.isEmpty();

                                if (!didLoadedBudgets)
                                {
                                    document.loadBudgetTypeData();
                                    document.loadBudgetData();
                                }

                                budgetsList = document.getBudgetsForProduct();
                                didLoadedBudgets = budgetsList != null && !budgetsList.isEmpty();

                                if (!didLoadedBudgets)
                                {
                                    document.loadOtherBudgetData();
                                }
                            }
                            else if (document instanceof AvailabilityCheckDocument)
                            {
                                boolean didLoadedBudgets = document.getBudgetsList().isEmpty() ? false : true;

                                if (!didLoadedBudgets)
                                {
                                    document.loadBudgetTypeData();
                                    document.loadBudgetData();
                                }
                            }
                            else if (document instanceof AmountDocument)
                            {
                                document.loadBudgetData();
                            }
                            else if (document instanceof PriceReductionDocument)
                            {
                                document.loadBudgetTypeData();
                                document.loadBudgetData();
                            }
                            else if (document instanceof SettlementDocument)
                            {
                                boolean didLoadedBudgets = document.getBudgetsList().isEmpty() ? false : true;

                                if (!didLoadedBudgets)
                                {
                                    document.loadBudgetTypeData();
                                    document.loadBudgetData();
                                    document.loadOtherBudgetData();
                                }
                            }

                            // Same count mapping as the consumer promotion branch: 1 gives a
                            // single type id, 0 becomes 2 with the id list, and larger counts keep
                            // their value with the list.
                            budgetsListSize = document.getBudgetsListSize();

                            if (budgetsListSize == 1)
                            {
                                budgetTypeId = document.getBudgetTypeId();
                            }
                            else
                            {
                                budgetTypeIdList = document.getBudgetTypeIdList();
                                budgetsListSize = budgetsListSize == 0 ? 2 : budgetsListSize;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                       ExceptionHandler.handleException(e);
                    }

                    // The count is stored under the Document entity even when the document was
                    // found under a subtype entity such as SettlementDocument, and the PartyRole
                    // Id is removed even if the try block failed.
                    componentData.removeFromDataCollection(partyRoleEntity, "Id");
                    EntityField budgetsListSizeField = new EntityField(documentEntity, BudgetsListSizeMapping);
                    componentData.setValue(budgetsListSizeField, budgetsListSize);
                }
                
                // Both budget type fields are written on every click that has a selected row and
                // data, null outside the budget actions, so values from an earlier click are
                // overwritten.
                Entity budgetTypeEntity = EntityType.BudgetType.getEntity();
                EntityField budgetTypeIdField = new EntityField(budgetTypeEntity, BudgetTypeIdMapping);
                componentData.setValue(budgetTypeIdField, budgetTypeId);
                EntityField budgetTypeIdListField = new EntityField(budgetTypeEntity, BudgetTypeIdListMapping);
                componentData.setValue(budgetTypeIdListField, budgetTypeIdList);
            }         

            // _closeWindow is set by prepareData for actions 7, 8, 9 and 10; the dialog is
            // finished only after the data has been processed, so the following action receives
            // the prepared data.
            if (_closeWindow)
            {
                IContainer container = _component.getContainer();

                if(container != null)
                {
                    ContainerDialogActivity dialog = (ContainerDialogActivity)container.getContainerWindow();
                    dialog.finish();
                }
            }
        }
       
        return null;
    }

    public void afterObjectPropertiesSet() throws Exception
    {
        
    }

    /**
     * Runs before the actions: when a Click is among them, it resets _closeWindow and rebuilds the
     * click's data request; exceptions from prepareData propagate to the caller.
     */
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        if(actionTypeIds.contains(ActionType.Click.getValue()))
        {
            _closeWindow = false;
            this.prepareData(ActionType.Click.getValue());
        }    
    }
    
    public void beforeAction(EntityData data, Action action)
    {
        
    }

    /**
     * Registers four relations under the ConsumerPromotion entity id:
     * ConsumerPromotionDefinitionId from ConsumerPromotionDefinition, ClientPartyRoleId from
     * PartyRole Id, CommunicationId from CommunicationExecution, and CommunicationTaskId from
     * CommunicationTask.
     */
    private void createCollectingDataRelationForCreateConsumerPromotion(CollectingDataRelation collectingDataRelation)
    {
        Entity destEntity = EntityType.ConsumerPromotion.getEntity();
        Entity sourceEntity = EntityType.ConsumerPromotionDefinition.getEntity();

        EntityField destEntityField = new EntityField(destEntity, "ConsumerPromotionDefinitionId");
        EntityField sourceEntityField = new EntityField(sourceEntity, "ConsumerPromotionDefinitionId");

        EntityDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), dataRelationship);

        destEntityField = new EntityField(destEntity, "ClientPartyRoleId");
        sourceEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");

        dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), dataRelationship);

        destEntityField = new EntityField(destEntity, "CommunicationId");
        sourceEntityField = new EntityField(EntityType.CommunicationExecution.getEntity(), "CommunicationId");

        dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), dataRelationship);

        destEntityField = new EntityField(destEntity, "CommunicationTaskId");
        sourceEntityField = new EntityField(EntityType.CommunicationTask.getEntity(), "CommunicationTaskId");

        dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), dataRelationship);
    }
    
    /**
     * Links the InfoForUser field to the InfoForUser entity type; prepareData uses it in the same
     * case that adds the static InfoForUser element built by
     * createStaticDataForRemovingConfirmation.
     */
    private void createCollectingDataRelationForCreateInfoForUser(CollectingDataRelation collectingDataRelation)
    {
        Entity destEntity = EntityType.InfoForUser.getEntity();

        EntityField destEntityField = new EntityField(destEntity, "InfoForUser");

        EntityRelationship dataRelationship = new EntityRelationship(destEntityField, EntityType.InfoForUser.getValue());
        collectingDataRelation.setDataRelation(destEntity.getId(), dataRelationship);
    }
    
    /**
     * Sets the Document Id from the same entity's AuditedDocumentId, so the document that is
     * loaded is the one referenced as audited.
     */
    private void createCollectingDataRelationForLoadDocument(CollectingDataRelation collectingDataRelation)
    {
        Entity documentEntity = EntityType.Document.getEntity();
        
        EntityField destEntityField = new EntityField(documentEntity, "Id");
        EntityField sourceEntityField = new EntityField(documentEntity, "AuditedDocumentId");

        EntityDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(documentEntity.getId(), dataRelationship);
    }
    
    /**
     * Sets the SalesPromotionDefinitionId to load from the BasicDocument's
     * SalesPromotionDefinitionId.
     */
    private void createCollectingDataRelationForLoadSalesPromotionDefinition(CollectingDataRelation collectingDataRelation)
    {
        Entity destEntity = EntityType.SalesPromotionDefinition.getEntity();
        Entity sourceEntity = EntityType.BasicDocument.getEntity();

        EntityField destEntityField = new EntityField(destEntity, "SalesPromotionDefinitionId");
        EntityField sourceEntityField = new EntityField(sourceEntity, "SalesPromotionDefinitionId");

        EntityDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(destEntity.getId(), dataRelationship);
    }
    
    /**
     * Sets the Survey Id from the same entity's AuditedSurveyId, mirroring the audited-document
     * relation.
     */
    private void createCollectingDataRelationForLoadSurvey(CollectingDataRelation collectingDataRelation)
    {
        Entity surveyEntity = EntityType.Survey.getEntity();

        EntityField destEntityField = new EntityField(surveyEntity, "Id");
        EntityField sourceEntityField = new EntityField(surveyEntity, "AuditedSurveyId");

        EntityDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
        collectingDataRelation.setDataRelation(surveyEntity.getId(), dataRelationship);
    }
    
    /**
     * Adds a fixed-text InfoForUser element to the container component's static data and sets the
     * flag, so prepareData adds it only once per extension instance; it requires the container and
     * its container component to be present.
     */
    private void createStaticDataForRemovingConfirmation() throws LibraryException
    {   
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        InfoForUser entityElement = new InfoForUser
            (
                "Czy na pewno chcesz usunąć realizację kontraktu?",
                "Potwierdzenie",
                "Usuń",
                null
            );

        componentData.addEntityElement(EntityType.InfoForUser.getEntity(), entityElement);
            
        _staticDataForRemovingCreated = true;
    }
    
    /**
     * Uses only the first selected row and the CollectingDataRelation registered for the given
     * action type; with no selection or no relation, nothing changes. Only the creation map is
     * cleared on each call, and relations are added on top of what setDataRelation already holds.
     */
    private void prepareData(int actionType) throws NumberFormatException, LibraryException
    {
        List<DataRow> selectedItemCollection = _list.getSelectedItems();

        if (!selectedItemCollection.isEmpty())
        {
            DataRow selectedRow = selectedItemCollection.get(0);
            Integer contextActionTypeId = selectedRow.getValueAsInt("ContextActionTypeId");

            Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component.getActionsDataRequest();
            CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(actionType);

            if (collectingDataRelation != null)
            {
                Map<Integer, ComponentEntityCreationInfo> dataCreations = collectingDataRelation.getDataCreation();

                // Clearing removes creation entries left by the previously clicked action, so only
                // the current action's entity is requested.
                dataCreations.clear();

                // A null id becomes 0, which matches no case. For example, id 7 requests a
                // Document load (flag false), adds the audited relation and closes the window; ids
                // 9 and 10 only set closing, since their budget work happens in
                // afterProcessComponentData. Ids 3, 4 and 6 request nothing.
                switch (contextActionTypeId != null ? contextActionTypeId : 0)
                {
                    case SalesPromotionDetailActionId:
                        dataCreations.put(EntityType.SalesPromotionDefinition.getValue(), new ComponentEntityCreationInfo(false));
                        this.createCollectingDataRelationForLoadSalesPromotionDefinition(collectingDataRelation);
                        break;
                    case ConsumerPromotionRealizationActionId:
                        // The creation flag is true here and for InfoForUser, and false for the
                        // SalesPromotionDefinition, Document and Survey loads.
                        dataCreations.put(EntityType.ConsumerPromotion.getValue(), new ComponentEntityCreationInfo(true));
                        this.createCollectingDataRelationForCreateConsumerPromotion(collectingDataRelation);
                        break;
                    case RemoveConsumerPromotionRealizactionActionId:
                        if(!_staticDataForRemovingCreated)
                        {
                            this.createStaticDataForRemovingConfirmation();
                        }
                        dataCreations.put(EntityType.InfoForUser.getValue(), new ComponentEntityCreationInfo(true));
                        this.createCollectingDataRelationForCreateInfoForUser(collectingDataRelation);
                        break;
                    case ShowAuditedDocumentActionId:
                        dataCreations.put(EntityType.Document.getValue(), new ComponentEntityCreationInfo(false));
                        this.createCollectingDataRelationForLoadDocument(collectingDataRelation);
                        _closeWindow = true;
                        break;
                    case ShowAuditedSurveyActionId:
                        dataCreations.put(EntityType.Survey.getValue(), new ComponentEntityCreationInfo(false));
                        this.createCollectingDataRelationForLoadSurvey(collectingDataRelation);
                        _closeWindow = true;
                        break;
                    case ShowConsumerPromotionBudgetsActionId:
                    case ShowDocumentBudgetsActionId:
                        _closeWindow = true;
                        break;
                }
            }
        }
    }
    
    /**
     * Set once in afterInitialization and read on every click and refresh to get the selected rows
     * and the data source.
     */
    private MultiRowList _list;
    /**
     * Guards createStaticDataForRemovingConfirmation so the InfoForUser element is added to the
     * static data only on the first removal click.
     */
    private boolean _staticDataForRemovingCreated;
    /**
     * Set in prepareData and reset in beforeOnActionsDone, then read in afterProcessComponentData;
     * this carries the close decision from before the click action to after it.
     */
    private boolean _closeWindow;

    /**
     * Values compared with the ContextActionTypeId column of the selected list row.
     */
    private static final int SalesPromotionDetailActionId = 1;
    private static final int ConsumerPromotionRealizationActionId = 2;
    private static final int RemoveConsumerPromotionRealizactionActionId = 5;
    private static final int ShowAuditedDocumentActionId = 7;
    private static final int ShowAuditedSurveyActionId = 8;
    private static final int ShowConsumerPromotionBudgetsActionId = 9;
    private static final int ShowDocumentBudgetsActionId = 10;
    
    /**
     * Field names used when writing budget values into componentData.
     */
    private static final String BudgetTypeIdListMapping = "BudgetTypeIdList";
    private static final String BudgetTypeIdMapping = "BudgetTypeId";
    private static final String BudgetsListSizeMapping = "BudgetsListSize";
}
