/*
 * Extends a multi-row list component that shows the elements of a communication execution step. It
 * steers what the component does on click, action-button click, long click and refresh.
 * beforeOnActionsDone filters the action ids in place and calls prepareData, which rebuilds the
 * component's CollectingDataRelation so that the matching entity is loaded or created, and keeps a
 * few per-click fields. afterProcessComponentData then reads those fields and adds extra values to
 * the collected EntityData before the action runs. A timestamp in _lastExecution blocks a second
 * click within 500 ms. The CommunicationExecution is read lazily from the container's static data
 * and shared by most methods. A long click on an interim document opens a delete menu and a
 * confirmation dialog instead.
 */
package mobile.touch.component.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.IColumnInfo;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.core.TouchApplication;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.offerpresentation.OfferPresentationDefinitionRepository;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.service.NeonBinaryService;

public class CommunicationExecutionElementListExtension extends BaseComponentCustomExtension
{
/**
 * Created on first use in getDocumentStereotype, with a null constructor argument, and then reused
 * for every later stereotype lookup.
 */
private DocumentDefinitionRepository _documentDefinitionRepository; 
/**
 * Maps a document definition id to its stereotype. It is filled only in getDocumentStereotype and
 * nothing here clears it, so each definition's stereotype is read from the repository at most once
 * per extension instance once a non-null value is found.
 */
private final Map<Integer, DocumentStereotype> _documentStereotypeCollection = new HashMap<>();
/**
 * Set by prepareData only when the clicked document row has definition id exactly 0.
 * afterProcessComponentData then asks for all stereotypes and copies date and consumer promotion
 * values into the data.
 */
private boolean _showDocumentTypeSelect;
/**
 * Holds the definition id of a ConsumerPromotionType row, which is a consumer promotion type id.
 * It is reset on every prepareData call and written into the data by
 * addEntityDataForLocalConsumerPromotionCreation.
 */
private Integer _currentLocalConsumerPromotionTypeId;
/**
 * Stereotype of the clicked document definition. When it is non-null, afterProcessComponentData
 * writes it to the data and gives any document without a task the selected row's
 * CommunicationTaskId.
 */
private DocumentStereotype _currentDocumentStereotype;
/**
 * Pair of offer presentation definition id (first) and its content type id (second), kept for
 * OfferPresentationType rows and read by addEntityDataForOfferPresentation.
 */
private Pair<Integer, Integer> _currentOfferPresentationInfo;
/**
 * List position saved in prepareData just before an entity relation is set up, and restored on the
 * next refresh. It starts at -1 until a position has been saved.
 */
private int _lastSelectedPosition = -1;
/**
 * Cache of entity elements keyed by (entity id, element id). It is created lazily in
 * getEntityForRule and emptied after each refresh, so elements are reread once per refresh cycle.
 */
private Map<Pair<Integer, Integer>, EntityElement> _entityRuleCache;
/**
 * Looked up lazily by findCommunicationExecutionEntity. Once non-null it is never re-read, so the
 * same execution object serves every later action of this instance.
 */
private CommunicationExecution _execution;
private ContextMenu _contextMenu;
private MessageDialog _askForDeleteDialog;
private ElementListFilteringButtonExtension _segmentedControlExtension;
private SegmentedControl _auditStandardSwitchButtonControl;
private MultiRowList _control;
/**
 * Stays false until the first Refresh is handled in afterAction. It lets filterList know whether
 * that refresh is the first one.
 */
private boolean _isRefereshed;
/**
 * Time in milliseconds of the last click whose data was processed. It drives the 500 ms
 * repeat-click guard, and a null value means the next click may be processed.
 */
private Long _lastExecution;

/** Komponent przycisków filtrujących listę. */
private static final int ElementListFilteringButtonIdentifier = 4932;

/** Ogólne */
private static final String DeleteTranslate = Dictionary.getInstance().translate("47545d1b-e8cb-413c-af02-6b889f789819",
    "Usuń", ContextType.UserMessage);
/**
 * The translated strings are resolved once when the class loads, through the dictionary's key and
 * default text. This one titles the delete context menu.
 */
private static final String SelectActionTranslate = Dictionary.getInstance().translate("7cce6afa-69f4-47e7-bf1a-b324846ba04c",
    "Wybierz akcję", ContextType.UserMessage);
/**
 * Original id of the component whose SegmentedControl supplies the current communication type on
 * refresh, when it is visible.
 */
private static final int AuditStandardSwitchButtonComponentOriginalId = 57113;
private static final String ActionButtonIconMapping = "StatusIconId";
/**
 * The value 53 is scaled once at class load by DisplayMeasure, so all instances share the same
 * pixel width for the action button.
 */
private static final int ActionButtonWidth = DisplayMeasure.getInstance().scalePixelLength(53); 
/**
 * Applied in afterInitialization only to the column whose field mapping equals
 * ActionButtonIconMapping.
 */
private static final int StatusColumnRightPadding = 24;

/** Dokumenty */ 
private static final int CommunicationExecutionStepElementListAddDocumentIdentifier = 3588;
/**
 * Cancel-button text of the interim document delete confirmation. The next two constants give its
 * question and title.
 */
private static final String AskForDeleteNoText = Dictionary.getInstance().translate("7057c1e4-607d-499a-87de-5fac11d17255",
      "Anuluj", ContextType.UserMessage);
private static final String AskForDeleteQuestionText = Dictionary.getInstance().translate("cac4b668-055c-40bc-ac5c-becb98b62f5a",
    "Czy na pewno chcesz usunąć sugestię dokumentu?", ContextType.UserMessage);
private static final String AskForDeleteTitle = Dictionary.getInstance().translate("da421e39-5240-45ab-8704-3b88ee922dae",
    "Potwierdzenie usunięcia", ContextType.UserMessage);

/** Zadania CRM. */
private static final int CommunicationExecutionStepElementListAddCRMTaskIdentifier = 3759;
/**
 * Field names shared by the task and survey entities. Survey creation copies both values from
 * CommunicationTask into the new survey.
 */
private static final String LinkedEntityElementIdFieldMapping = "LinkedEntityElementId";
private static final String LinkedEntityIdFieldMapping = "LinkedEntityId";

/** Ankiety. */ 
public static final Entity SurveyEntity = EntityType.Survey.getEntity();

/** Encje. */ 
private static final Entity ConsumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
/**
 * Entity descriptors resolved once at class load. They are used as keys for reading and writing
 * EntityData and for building data relations.
 */
private static final Entity CommunicationEntity = EntityType.Communication.getEntity();
private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
private static final Entity CommunicationTaskEntity = EntityType.CommunicationTask.getEntity();  

/**
* Konstruktor.
* @param component Komponent.
*/
public CommunicationExecutionElementListExtension(IComponent component)
 {
     // The base class keeps the component as _component, which every method here reads for its
     // container, mediator and original id.
     super(component);
 }

@Override
public void afterInitialization()
{
    // Sets the generic Entity type value as the component's refresh entity id before the control
    // and mediator are read.
    _component.setRefreshEntityId(EntityType.Entity.getValue()); 
    
    // Only stores the control when the mediator's object is a MultiRowList. Otherwise _control
    // stays null, and every later use checks for that.
    this.setupControl(); 
    
	ComponentObjectMediator mediator = _component.getComponentObjectMediator();

    if (mediator instanceof ComponentMultiRowListMediator)
    {
        ComponentMultiRowListMediator listMediator = (ComponentMultiRowListMediator) mediator;
        // The flag is only available on the multi-row list mediator, so other mediator types are
        // left unchanged.
        listMediator.setNotifyExtensionaAfterCheckingRefreshManager(true);
    }
    
    if (_control != null)
    {
        // Adds right padding to the status icon column so the icon does not touch the list edge.
        // Other columns keep their own padding.
        for (IColumnInfo columnInfo : _control.getColumns())
        {
            if (columnInfo.getFieldMapping().equals(ActionButtonIconMapping))
            {
                columnInfo.setRightPadding(CommunicationExecutionElementListExtension.StatusColumnRightPadding);
            }
        }
    }
    
    // Any failure while starting GPS support goes to the exception handler, so initialization
    // still finishes and the list stays usable.
    try
    {
        processGpsSupport();
    }
    catch (Exception ex)
    {
        ExceptionHandler.handleException(ex);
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
	// setupControl returns at once when _control is already set. Calling it from both this hook
	// and afterInitialization finds the control in whichever runs first.
	this.setupControl();
	 
	if (_control != null)
    {
        _control.setCenterVerticalContent(true);
        _control.setActionButtonIconMapping(ActionButtonIconMapping);
        _control.setActionButtonWidth(ActionButtonWidth);
    } 
}

/**
 * Runs before the component acts on actionTypeIds and changes that list in place: removing an id
 * cancels that action. Clicks and action-button clicks go through the repeat-click guard and
 * prepareData. A long click either opens the interim document menu or goes through prepareData
 * with the LongClick id.
 */
@Override
public void beforeOnActionsDone(List<Integer> actionTypeIds)
 throws Exception
{
    if (actionTypeIds.contains(ObservableActionType.Click.getValue())
        || actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
    {
        // The resume listener is dropped on every click. prepareData adds it again only for survey
        // rows, so only a survey opened by the latest click causes a refresh on return.
        this.getTouchActivity().removeOnActivityStateChanged(_activityStateChanged);
        
        // Example: a click processed at t=1000 ms sets _lastExecution in
        // afterProcessComponentData. A second click at t=1300 gives 300 <= 500, so its ids are
        // removed and nothing runs. A click at t=1600 passes and clears the stamp.
        if (_lastExecution != null && (System.currentTimeMillis() - _lastExecution <= 500))
        {
            // Ponowne kliknięcie w ciągu 500 ms - usuwamy akcje z listy.
            int index =  actionTypeIds.indexOf(ActionType.Click.getValue());
            
            // Both removals check the index first, because remove on a missing id would be given
            // -1.
            if (index >= 0)
                actionTypeIds.remove(index);
                
            index =  actionTypeIds.indexOf(ObservableActionType.ActionButtonClick.getValue());
            
            if (index >= 0)
                actionTypeIds.remove(index);
            
            return;
        }
        
        // Clearing the stamp lets afterProcessComponentData treat the coming click as new.
        _lastExecution = null;
        // Must come before the next line, which dereferences _execution.
        this.findCommunicationExecutionEntity();

        // Switches off the full content refresh. Only the selected row's step element is marked
        // for refresh further down.
        _execution.setRefreshAllContent(false);
        
        // Kliknięcie przycisku akcji obsługujemy jak zwykłe kliknięcie.
        int index = actionTypeIds.indexOf(ObservableActionType.ActionButtonClick.getValue());
        
        // The action-button click is swapped for a plain Click at the end of the list, so the
        // component handles both gestures the same way.
        if (index >= 0)
        {
            actionTypeIds.remove(index);
            actionTypeIds.add(ActionType.Click.getValue());
        }
        
        // The Click id is always passed here, because an action-button click has just been turned
        // into Click.
        boolean valid = this.prepareData(ObservableActionType.Click.getValue());
        
        if (valid)
        {
            if (_control == null)
                this.setupControl();
            
            if (_control != null)
            {
                List<DataRow> dataRowList = _control.getSelectedItems();
                
                if (!dataRowList.isEmpty())
                {
                    // Only the first selected row counts. A row without StepElementId marks
                    // nothing for refresh.
                    Integer stepElementId = dataRowList.get(0).getValueAsInt("StepElementId");
                    
                    if (stepElementId != null)
                        _execution.markRefreshContent(stepElementId);
                }
            }
        }
        else
        {
            // An invalid row cancels the Click, so the component does not run its action with a
            // relation that prepareData did not set up.
            index = actionTypeIds.indexOf(ActionType.Click.getValue());
            
            if (index >= 0)
                actionTypeIds.remove(index);
        }
    }
    else if (actionTypeIds.contains(ActionType.LongClick.getValue()))
    {
        // Interim documents are rows with ProposedTaskExecution equal to 1. For them a long click
        // only offers deletion and does not reach prepareData.
        boolean isInterimDocument = this.isInterimDocument();
        
        if (isInterimDocument == true)
        {
            // The menu is built on first use. Building it needs _control for its context.
            if (_contextMenu == null)
                this.initilaizeContextMenu();

            // The LongClick id stays in the list here. Whether something else handles it is
            // decided outside this class.
            _contextMenu.show();
        }
        else
        {
            // Long clicks on other rows get the same partial refresh setting as clicks, then
            // prepareData rebuilds the relation for the LongClick action.
            _execution.setRefreshAllContent(false);
            
            boolean valid = this.prepareData(ActionType.LongClick.getValue());
            
            if (valid == false)
            {
                // prepareData returned false, so the LongClick id is removed and the component
                // skips its action.
                int index =  actionTypeIds.indexOf(ActionType.LongClick.getValue());
                
                if (index >= 0)
                    actionTypeIds.remove(index);
            }
        }
    }
}

@Override
public void beforeAction(EntityData data, Action action)
 { 
 }

/**
 * Only Refresh actions are handled here. Other action ids pass through unchanged.
 */
@Override
public void afterAction(EntityData data, int actionId)
 throws Exception
{
    if (ActionType.getType(actionId).equals(ActionType.Refresh))
    {
        if (_segmentedControlExtension == null)
        { 
            // The filtering button extension is found once by original id and cached. The cast
            // assumes that component's extension is an ElementListFilteringButtonExtension.
            IComponent component = _component.getContainer().getOriginalComponent(ElementListFilteringButtonIdentifier);
            _segmentedControlExtension = (ElementListFilteringButtonExtension) component.getComponentCustomExtension();
        }
        
        // Refreshes the filter buttons, then puts back the list position saved in prepareData, so
        // the same row stays selected after reload.
        _segmentedControlExtension.refreshSegmentedControl();
        MultiRowList list = _segmentedControlExtension.getListControl();
        if (list != null)
        {
            list.setLastSelectedPosition(_lastSelectedPosition);
        }
        
        // True only on the first refresh handled by this instance. The next line leaves the flag
        // true from then on.
        boolean isFirstRefresh = _isRefereshed == true ? false: true;
        _isRefereshed = _isRefereshed == true ? true : true;
        _segmentedControlExtension.filterList(isFirstRefresh);
        
        // Cleared after filtering, so consumer promotions read by getEntityForRule come from the
        // refreshed data.
        this.clearEntityForRuleCache();
    } 
}
  
/**
 * Returning false keeps the component's own action for every id, and replacedDoAction has an empty
 * body.
 */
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
 * Adds values to the data collected for an action before the component uses it. A click uses the
 * per-click state set by prepareData. A refresh writes the current communication type id. A long
 * click on an automatically generated central contact passes on its edit flag.
 */
@Override
public EntityData afterProcessComponentData(Action action, EntityData componentData)
    throws Exception
{
    // A click counts only while _lastExecution is null, which is the first call after
    // beforeOnActionsDone cleared it. The stamp set at the end of this branch blocks further click
    // processing until then.
    boolean isClickAction = action.getActionTypeId() == ActionType.Click.getValue() || action.getActionTypeId() == ObservableActionType.ActionButtonClick.getValue();
    
    if (isClickAction && _lastExecution == null)
    { 
        // prepareData sets at most one of the stereotype, offer presentation and local consumer
        // promotion fields per click, because each is set in a different switch case. This else-if
        // chain therefore picks the one that applies.
        if (_currentDocumentStereotype != null)
        {
            Entity documentDefinition = EntityType.DocumentDefinition.getEntity();  
            
            EntityField field = new EntityField(documentDefinition, "DocumentStereotypeId");
            // The stereotype value is stored under the DocumentDefinition entity, so later steps
            // know which kind of document is being created.
            componentData.setValue(field, _currentDocumentStereotype.getValue());
            
            int taskIdIndex = -1;
            
            // Each document that has no task yet gets the CommunicationTaskId of the first
            // selected row. The column index is looked up once and reused for every later document
            // in the loop.
            for (IEntityElement element : componentData.getEntityElementEntryIterator())
            {
                if (element instanceof Document)
                {
                    Document document = (Document) element;
                    
                    // Documents that already carry a task id are left as they are.
                    if (document.getCommunicationTaskId() != null)
                        continue;
                    
                    List<DataRow> dataRowList = _control.getSelectedItems();
                    
                    if (!dataRowList.isEmpty())
                    {
                        DataRow dataRow = dataRowList.get(0);  
                        
                        if (taskIdIndex == -1)
                        {
                            taskIdIndex = dataRow.getColumnId("CommunicationTaskId");  
                        }
                        
                        Integer communicationTaskId = dataRow.getValueAsInt(taskIdIndex);
                        document.setCommunicationTaskId(communicationTaskId);
                    }
                }
            }
        }
        else if (_currentOfferPresentationInfo != null)
        {
            this.addEntityDataForOfferPresentation(componentData);
        }
        else if (_currentLocalConsumerPromotionTypeId != null)
        {
            this.addEntityDataForLocalConsumerPromotionCreation(componentData);
        }

        // When the row's activity definition is a consumer promotion definition, the fixed value
        // 220 is written as EntityId of the HTML attribute presentation entity.
        Integer activityDefinitionEntityId = (Integer) componentData.getValue(EntityType.TaskActivity.getEntity(), "ActivityDefinitionEntityId"); 
        
        if (activityDefinitionEntityId != null && activityDefinitionEntityId.intValue() == EntityType.ConsumerPromotionDefinition.getValue())
        {
            componentData.setValue(EntityType.AttributeValueHTMLPresentation.getEntity(), "EntityId", Integer.valueOf(220)); 
        }
        
        // With no current step, neither the step definition id nor a survey's step is set.
        CommunicationStep step = _execution.getCurrentStep();
         
        /* Ustawienie definicji bieżącego etapu. */
        if (step != null)
        {
            // Gives the data the step definition of the current step. A survey in the same data is
            // also bound to that step object below.
            componentData.setValue(EntityType.CommunicationStepDefinition.getEntity(), "CommunicationStepDefinitionId", Integer.valueOf(_execution.getCurrentStep().getCommunicationStepDefinitionId()));
            
            // Only the first survey element in the data is given the step.
            IEntityElement surveyEntity = componentData.getFirstElement(CommunicationExecutionElementListExtension.SurveyEntity);
            
            if (surveyEntity != null)
            {
                surveyEntity = (Survey)surveyEntity;
                
                // Ustawiamy bieżący etap dla ankiety.
                ((Survey) surveyEntity).setCurrentStep(step);
            }
        }
       
        
        // Runs only when prepareData saw document definition id 0. It asks for every stereotype,
        // passes the communication's initiation date, and, for a task linked to an element, fills
        // the consumer promotion fields from that task's execution.
        if (_showDocumentTypeSelect) 
        {
			Entity documentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
			componentData.setValue(documentDefinitionEntity, "ShowAllStereotypes", Boolean.TRUE);
            
            componentData.setValue(CommunicationEntity, "DateInitiated", _execution.getCommunication().getDateInitiated());
                    
            
            EntityField linkedEntityElementIdEntityField = new EntityField(CommunicationTaskEntity, "LinkedEntityElementId");
            Integer linkedEntityElementId = (Integer)componentData.getValue(linkedEntityElementIdEntityField);
            
            // Without a linked element id there is no task execution to read, and the consumer
            // promotion fields are not set.
            if (linkedEntityElementId != null) 
            {
                EntityField linkedEntityIdEntityField = new EntityField(CommunicationTaskEntity, "LinkedEntityId");
                Integer linkedEntityId = (Integer)componentData.getValue(linkedEntityIdEntityField);
                
                // The task execution is looked up by the linked entity id and linked element id
                // read from the CommunicationTask entity. A null result skips all promotion
                // values.
                CommunicationTaskExecution execution = _execution.getTaskExecution(linkedEntityId, linkedEntityElementId);
                
                if (execution != null)
                { 
                    componentData.setValue(ConsumerPromotionEntity, "ConsumerPromotionId", linkedEntityElementId);
                    componentData.setValue(ConsumerPromotionEntity, "DateStart", execution.getStartDate());
                    componentData.setValue(ConsumerPromotionEntity, "DateEnd", execution.getEndDate());
                    componentData.setValue(ConsumerPromotionEntity, "StatusId", execution.getStatusId());
                    // Example: a task execution in state Completed gives IsPromotionCompleted 1,
                    // and any other state gives 0.
                    componentData.setValue(ConsumerPromotionEntity, "IsPromotionCompleted", Integer.valueOf(execution.getExecuteState() == CommunicationExecutionState.Completed ? 1 : 0));
                    
                    // Goes through the rule cache, so clicking the same promotion twice between
                    // refreshes calls ConsumerPromotion.find only once.
                    EntityElement entityElement = this.getEntityForRule(EntityType.ConsumerPromotion.getValue(), linkedEntityElementId);
                    
                    componentData.addEntityElement(ConsumerPromotionEntity, entityElement);
                }
            } 
        }
        
        // Read before the branch below, which uses it only when the current type id is 1.
        CommunicationExecution audit = _execution.getAuditedCommunicationExecution();
         
        /* Bieżący typ komunikacji. */     
        Integer typeId = _execution.getUICommunicationCurrentTypeId();
        
        // Runs only when prepareData set the goal-changed flag, which happens for
        // CommunicationGoal rows.
        if (_execution != null && _execution.isCommunicationGoalChanged())
        {
            // With type id 1 and an audited execution, the communication list in the data is
            // emptied and holds only the audited communication. Otherwise each communication
            // element gets the execution's goal-changed callback.
            if (typeId != null && typeId == 1 && audit != null)
            { 
                List<IEntityElement> communication = componentData.getEntityElementList(CommunicationEntity); 
                communication.clear();
                communication.add(audit.getCommunication());
            }
            else
            {
                for (IEntityElement element: componentData.getEntityElementList(CommunicationEntity)) 
                {
                    Communication comm = ((Communication) element);
                    comm.setOnCommunicationGoalChanged(_execution.getOnCommunicationGoalChanged());
                }
            }  
        }
        
        // Stamps the time of this processed click for the 500 ms guard in beforeOnActionsDone.
        _lastExecution = System.currentTimeMillis();
    }
    else if (action.getActionTypeId() == ActionType.Refresh.getValue())
    {
        // Looked up until found. A missing component leaves the field null, and the lookup is
        // retried on the next refresh.
        if (_auditStandardSwitchButtonControl == null)
        {
            this.findAuditStandardSwitchButtonControl();
        } 
        this.findCommunicationExecutionEntity();
        
        // Example: with the switch visible, its selected value is used. With no visible switch and
        // an audited execution the id is 1, and without one it is 0. If neither a visible switch
        // nor an execution exists, the id stays 0.
        Integer id = 0; 
        
        if (_auditStandardSwitchButtonControl != null && _auditStandardSwitchButtonControl.isVisible())
        { 
            id = _auditStandardSwitchButtonControl.getSelectedValue(); 
        }
        else if (_execution != null)
        {
            CommunicationExecution audit = _execution.getAuditedCommunicationExecution(); 
            
            if (audit != null)
                id = 1;
            else
                id = 0; 
        } 
        EntityField field = new EntityField(CommunicationExecutionEntity, "UICommunicationCurrentTypeId");
        // The value is written as UICommunicationCurrentTypeId of the CommunicationExecution
        // entity, the value that the click branch and addEntityDataForOfferPresentation read back.
        componentData.setValue(field, id); 
    } 
    else if (action.getActionTypeId() == ActionType.LongClick.getValue())
    {
        Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
        // Only the first consumer promotion element is checked. Other data passes through
        // unchanged.
        ConsumerPromotion consumerPromotion = (ConsumerPromotion)componentData.getFirstElement(consumerPromotionEntity);

        if (consumerPromotion != null && consumerPromotion.isAutomaticGeneratedCentralContactDetaited() == true)
        {
            /* Automatycznie wygenerowany kontakt centralny - przekazujemy informację o możliwości edycji. */
            Integer canBeEdited = consumerPromotion.getCanBeEdited();

            EntityField field = new EntityField(consumerPromotionEntity, "CanBeEdited");
            // Copies the promotion's CanBeEdited value into the data, so later handling of the
            // long click can see it.
            componentData.setValue(field, canBeEdited);
        }
    }

    // The same EntityData object is returned with the values added in place.
    return componentData;
}

/**
 * Ustawia typ lokalnego kontaktu centralnego w danych.
 * @param entityData Dane wejściowe.
 */
private void addEntityDataForLocalConsumerPromotionCreation(EntityData entityData)
{
    // The type id stored by prepareData is written as ConsumerPromotionTypeId. The new-promotion
    // relation set up in prepareData reads it from there.
    Entity consumerPromotionTypeEntity = EntityType.ConsumerPromotionType.getEntity();
    EntityField field = new EntityField(consumerPromotionTypeEntity, "ConsumerPromotionTypeId");
    entityData.setValue(field, _currentLocalConsumerPromotionTypeId);
}

/**
 * Uzupełnia dane o informacje o ofercie.
 * @param entityData Dane wejściowe.
 * @throws Exception
 */
private void addEntityDataForOfferPresentation(EntityData entityData)
    throws Exception
{
    // Assumes prepareData stored the pair for an OfferPresentationType row. Both ids are written
    // to the data before the task is checked.
    Integer offerPresentationDefinitionId = _currentOfferPresentationInfo.first;
    Integer offerPresentationContentTypeId = _currentOfferPresentationInfo.second;
    
    Entity offerPresentationTypeEntity = EntityType.OfferPresentationType.getEntity();
    EntityField contentTypeField = new EntityField(offerPresentationTypeEntity, "OfferPresentationContentTypeId");
    entityData.setValue(contentTypeField, offerPresentationContentTypeId);
    
    Entity offerPresentationDefinitionEntity = EntityType.OfferPresentationDefinition.getEntity();
    EntityField definitionIdField = new EntityField(offerPresentationDefinitionEntity, "OfferPresentationDefinitionId");
    entityData.setValue(definitionIdField, offerPresentationDefinitionId);
    
    // IsCurrent is always set to 1 on ConsumerPromotionDefinition for offer presentation clicks.
    entityData.setValue(EntityType.ConsumerPromotionDefinition.getEntity(), "IsCurrent", Integer.valueOf(1));
    
    Entity taskEntity = EntityType.CommunicationTask.getEntity();
    EntityField taskIdField = new EntityField(taskEntity, "CommunicationTaskId");
    Integer communicationTaskId = (Integer) entityData.getValue(taskIdField);
    
    // Without a CommunicationTaskId in the data, no task status is updated.
    if (communicationTaskId != null)
    {
        Integer typeId = _execution.getUICommunicationCurrentTypeId();
        CommunicationExecution execution;
        
        // Type id 1 selects the audited execution, so its task is updated. Any other value,
        // including null, uses the current execution.
        if (typeId != null && typeId.equals(1))
        {
            execution = _execution.getAuditedCommunicationExecution();
        }
        else
        {
            execution = _execution;
        }
        
        CommunicationTask task = execution.getCommunicationTask(communicationTaskId);
        this.updateOfferPesentationStatus(entityData, task);
        
        CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
        
        // Only tasks whose definition has offer presentation content type 7 are asked to refresh
        // their message count.
        if (taskDefinitionInfo != null && taskDefinitionInfo.getOfferPresentationContentTypeId() != null
            && taskDefinitionInfo.getOfferPresentationContentTypeId().intValue() == 7)
        {
            taskDefinitionInfo.setRefreshMessageCount(true);
        }
    }
}

/**
 * Czyści pamięć podręczną encji dla reguł.
 */
private void clearEntityForRuleCache()
{
    // The cache exists only after getEntityForRule has run once, hence the null check.
    if (_entityRuleCache != null)
    { 
        _entityRuleCache.clear();
    }
}

/**
 * Uaktualnia informację o utworzonej ofercie.
 * @param entityData Dane wejściowe.
 * @param originalTask Zadanie.
 * @throws Exception
 */
private void updateOfferPesentationStatus(EntityData entityData, CommunicationTask originalTask)
    throws Exception
{
    // Handles a linked OfferPresentation, or a missing linked object when the communication is a
    // review. Other linked object types leave the data unchanged.
    Object linkedObject = originalTask.getLinkedObject();
    
    /* Obsłużenie oferty powiązanej z zadaniem. */
    if (linkedObject instanceof OfferPresentation)
    {
        OfferPresentation offerPresentation = (OfferPresentation)linkedObject;
        
        // Read-only offers keep their stored compliance, but they are still added to the data
        // below.
        boolean isReadOnly = offerPresentation.isReadOnly();
        
        if (isReadOnly == false)
        {
            /* Ustawienie statusu oferty w zależności od trybu wyniku typu oferty. */
            OfferPresentationResultMode resultMode = offerPresentation.getOfferPresentationDefinition().getOfferPresentationType().getOfferPresentationResultMode();
            
            // For Automatic result mode the offer is marked compliant and persisted at once,
            // before the component's action runs.
            if (resultMode.equals(OfferPresentationResultMode.Automatic))
            {
                /* Jeśli oferta jest automatyczna to trzeba ustawić IsCompliant na true i zapisać ofertę */
                offerPresentation.setIsCompliant(true);
                offerPresentation.persist();
            }
        }
                
        // Adds the offer under its own entity, so the component works with this existing object.
        entityData.addEntityElement(offerPresentation.getEntity(), offerPresentation);
    }
    else if ((linkedObject == null) && _execution.getCommunication().isReview())
    {
        /* Obsłużenie oferty nie powiązanej z aktywnością. */
        OfferPresentation offerPresentation = new OfferPresentation(true);
        
        // The create date is the current moment. The definition id comes from the task's entity
        // element id and the creator is the current user.
        Date createDate = new Date();
        offerPresentation.setCreateDate(createDate);
        
        offerPresentation.setOfferPresentationDefinitionId(originalTask.getEntityElementId());
        offerPresentation.setCommunicationId(_execution.getCommunicationId());
        offerPresentation.setCreatorPartyRoleId(ApplicationContext.getInstance().getApplicationInfo().getUserId());
        offerPresentation.setClientPartyRoleId(_execution.getCommunicationCustomerPartyRoleId());
        offerPresentation.setIsMandatory(false);
        
        OfferPresentationResultMode resultMode = offerPresentation.getOfferPresentationDefinition().getOfferPresentationType().getOfferPresentationResultMode();
        // Example: result mode None gives IsCompliant null, and any other mode gives false, which
        // leaves the result open.
        offerPresentation.setIsCompliant(resultMode.equals(OfferPresentationResultMode.None) ? null : false);
        
        // The new offer reaches the component only through the data. The task's linked object is
        // then cleared.
        entityData.addEntityElement(offerPresentation.getEntity(), offerPresentation);
        
        /* Czyścimy LinkedObject. */
        originalTask.setLinkedObject(null);
    }
}

/**
 * Przygotowanie danych do metody doAction komponentu.
 * @throws Exception
 */
private boolean prepareData(int standardActionTypeId)
    throws Exception
{
     // Decides whether the current action may run and rebuilds the component's data request to
     // match. A task header row is passed to the CRM task component instead. Otherwise the clicked
     // row's linked type picks what to load or create, and the result is result OR add-task
     // component OR budget menu.
     boolean returnValue = true;
     
     // A click on a task header row, a TaskDefinition row without ActivityId, always cancels this
     // component's action.
     if (isFromTaskHeaderRow(standardActionTypeId))   
     {
         returnValue = false;
     }
     
     // The per-click fields are reset before any early exit, so afterProcessComponentData never
     // sees values from an earlier click.
     _currentDocumentStereotype = null;
     _currentOfferPresentationInfo = null;
     _currentLocalConsumerPromotionTypeId = null;
     _showDocumentTypeSelect = false;
     
     if (!returnValue)
     {        
         // For a task header row, a Click is sent to the CRM task add component, which then
         // creates the task.
         IComponent component = _component.getContainer().getOriginalComponent(CommunicationExecutionStepElementListAddCRMTaskIdentifier);
         
         // A modifiable list, so whatever handles these actions may add or remove entries.
         List<Integer> actionTypeIds = new ArrayList<>(Arrays.asList(ActionType.Click.getValue()));
         component.onActionsDone(actionTypeIds);
     }
     
     Map<Integer, CollectingDataRelation> actionsDataRequest = _component.getActionsDataRequest();
     // When the action has no data request, returnValue keeps its value: true, unless the row was
     // a task header.
     CollectingDataRelation collectingDateRelation = actionsDataRequest.get(standardActionTypeId);
     
     if (returnValue && collectingDateRelation != null)      
     {
         Action action = new Action(standardActionTypeId);

         // Collects the clicked row's values through the existing relation before that relation is
         // cleared further down.
         EntityData entityData = _component.getContainer().getData(collectingDateRelation, action);

         // True for a Click on a DocumentDefinition row without ActivityId, where the row's button
         // is available or the row has an audited activity.
         boolean isFromListRowButton = isFromDocumentHeaderRow(standardActionTypeId);        
         boolean isAddTaskButton = _component.getOriginalId() == CommunicationExecutionStepElementListAddCRMTaskIdentifier;       
         boolean result = true;
         boolean showBudgetContextMenu = false;
         
         Map<Integer, ComponentEntityCreationInfo> dataCreation = new HashMap<>();

        Integer documentDefinitionId;
        String linkedEntityDefinitionIdFieldMapping;

        Integer linkedEntityId;
        String linkedEntityIdFieldMapping;
        
        // Document header rows outside the CRM add component read their ids from
        // DocumentDefinition. Every other row reads from TaskActivity.
        Entity linkedEntity = new Entity(isFromListRowButton && !isAddTaskButton ? EntityType.DocumentDefinition.getValue() : EntityType.TaskActivity.getValue());

        // The add-document component and document header rows read DocumentDefinitionId with the
        // linked type fixed to DocumentDefinition. Other rows read the linked type from
        // ActivityDefinitionEntityId and the definition from ActivityDefinitionId.
        switch (_component.getOriginalId())
        {
          case CommunicationExecutionStepElementListAddDocumentIdentifier:
            {
                linkedEntityDefinitionIdFieldMapping = "DocumentDefinitionId"; 
                linkedEntityId = EntityType.DocumentDefinition.getValue();
    
                EntityField linkedEntityDefinitionIdField = new EntityField(linkedEntity, linkedEntityDefinitionIdFieldMapping);
                documentDefinitionId = (Integer) entityData.getValue(linkedEntityDefinitionIdField);

                break;
            }
            
          default:
            {  
                if (isFromListRowButton && !isAddTaskButton)
                {
                    linkedEntityDefinitionIdFieldMapping = "DocumentDefinitionId"; 
                    linkedEntityId = EntityType.DocumentDefinition.getValue();
    
                    EntityField linkedEntityDefinitionIdField = new EntityField(linkedEntity, linkedEntityDefinitionIdFieldMapping);
                    documentDefinitionId = (Integer) entityData.getValue(linkedEntityDefinitionIdField);
                }
                else
                {
                    EntityField typeField = new EntityField(linkedEntity, "ActivityDefinitionEntityId");
                    linkedEntityId = (Integer) entityData.getValue(typeField);
    
                    linkedEntityDefinitionIdFieldMapping = "ActivityDefinitionId"; 
    
                    EntityField linkedEntityDefinitionIdField = new EntityField(linkedEntity, linkedEntityDefinitionIdFieldMapping);
                    documentDefinitionId = (Integer) entityData.getValue(linkedEntityDefinitionIdField);
                }

                break;
            }
        }

        // Both maps are emptied on every pass, so relations from an earlier click never build up.
        // They are refilled only when result stays true and an entity to load is found.
        collectingDateRelation.getDataCreation().clear();
        collectingDateRelation.getDataRelation().clear();
        
        // With no linked entity type, nothing can be loaded and the action is refused, unless the
        // add-task or budget flags turn the result true.
        if (linkedEntityId == null)
        {
            result = false;
        }
        
        if (result)
        {
            Integer entityToLoadId = null;
            
            // A new element is created for document header rows and for the add-task component.
            // Several cases below override this.
            boolean dataRelationCreateNewElement = isFromListRowButton || isAddTaskButton ? true : false ;
            
            boolean communicationGoalChanged = false;

            // By default the loaded entity is matched to the row through its ActivityId.
            linkedEntityIdFieldMapping = "ActivityId";
            
            EntityType linkedEntityType = EntityType.getType(linkedEntityId);
            
            switch (linkedEntityType)
            {
                // Loads a Task only when the definition id is not 0. A long click on a task row is
                // refused.
                case TaskDefinition:
                {
                    if (!documentDefinitionId.equals(0))
                    {
                        entityToLoadId = EntityType.Task.getValue();
                    }
                    
                    if (standardActionTypeId == ActionType.LongClick.getValue())
                    {
                        result = false;
                    }
                    
                    break;
                }
                // A long click marks showBudgetContextMenu, which makes the final return true
                // whatever result becomes.
                case DocumentDefinition: 
                {
                    if (standardActionTypeId == ActionType.LongClick.getValue())
                    {
                        showBudgetContextMenu = true;
                    } 
                    
                    // A missing or 0 definition id loads nothing. It is allowed only outside
                    // review and audit while the row's action button is available. An id of
                    // exactly 0 also turns on the all-stereotypes selection.
                    if (documentDefinitionId == null || documentDefinitionId.intValue() == 0)
                    {
                        result = false;
                        
                        _showDocumentTypeSelect = documentDefinitionId != null && documentDefinitionId.intValue() == 0;
                                        
                        if (_execution.getCommunication().isReview() || _execution.isAudit() || !this.isActionAvailable())
                        {
                            result = false;
                        }
                        else
                        {
                            result = true;
                        }                         
                    }
                    else
                    {
                        // The cached stereotype picks the concrete document entity to load.
                        // Stereotypes not listed fall back to BasicDocument.
                        _currentDocumentStereotype = this.getDocumentStereotype(documentDefinitionId);
                        
                        switch (_currentDocumentStereotype)
                        {
                            case PriceReduction:
                            {
                                entityToLoadId = EntityType.PriceReductionDocument.getValue();
                                break;
                            }
                            case AvailabilityCheckDocument:
                            {
                                entityToLoadId = EntityType.AvailabilityCheckDocument.getValue();
                                break;
                            }
                            case AmountDocument:
                            {
                                entityToLoadId = EntityType.AmountDocument.getValue();
                                break;
                            }
                            case SettlementDocument:
                            {
                                entityToLoadId = EntityType.SettlementDocument.getValue();
                                break;
                            }
                            default: 
                            { 
                                entityToLoadId = EntityType.BasicDocument.getValue();
                                break;
                            }
                        }
    
                        // For an existing document, the row's ActivityId links it. If that is
                        // missing on a long click, a row with an audited activity instead links
                        // through AuditedDocumentId on the Document entity.
                        if (!dataRelationCreateNewElement)
                        {
                            EntityField linkedEntityIdField = new EntityField(linkedEntity, linkedEntityIdFieldMapping);
                            linkedEntityId = (Integer) entityData.getValue(linkedEntityIdField);
    
                            if (linkedEntityId == null)
                            {
                                result = false;
                                
                                if (_control != null)
                                {
                                    if (standardActionTypeId == ActionType.LongClick.getValue())
                                    {
                                        List<DataRow> dataRowList = _control.getSelectedItems();
                    
                                        if (!dataRowList.isEmpty())
                                        {
                                            DataRow dataRow = dataRowList.get(0);
                                            Integer auditedActivityId = dataRow.getValueAsInt("AuditedActivityId");
                                             
                                            result = auditedActivityId != null ? true : false;
                                            
                                            
                                            if (result)
                                            {
                                                linkedEntityIdFieldMapping = "AuditedDocumentId";
                                                linkedEntity = EntityType.Document.getEntity();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                  }

                    break;
                }
                // A survey is created only when the row has no ActivityId and the action is not a
                // long click. Otherwise the existing survey is loaded.
                case SurveyDefinition:
                {
                    entityToLoadId = EntityType.Survey.getValue();
                    
                    EntityField activityIdField = new EntityField(linkedEntity, "ActivityId");
                    dataRelationCreateNewElement = entityData.getValue(activityIdField) == null && standardActionTypeId != ActionType.LongClick.getValue();
                    
                    // A click on an available survey row registers the resume listener, so the
                    // list refreshes with the old context data when the survey screen returns.
                    result = this.isActionAvailable();
                    
                    if (result && standardActionTypeId != ActionType.LongClick.getValue())
                    {
                        TouchActivity activity = this.getTouchActivity();
                        activity.addOnActivityStateChanged(_activityStateChanged);
                    }
                    
                    // On a long click, a selected row replaces the availability result: it is
                    // allowed only if the row has an audited activity, which is then linked
                    // through AuditedSurveyId.
                    if (_control != null && standardActionTypeId == ActionType.LongClick.getValue())
                    {
                        List<DataRow> dataRowList = _control.getSelectedItems();
                        
                        if (!dataRowList.isEmpty())
                        {
                            DataRow dataRow = dataRowList.get(0);
                            Integer auditedActivityId = dataRow.getValueAsInt("AuditedActivityId");
                            
                            result = auditedActivityId != null ? true : false;
                            
                            if (result)
                            {
                                linkedEntityIdFieldMapping = "AuditedSurveyId";
                                linkedEntity = EntityType.Survey.getEntity();
                            }
                        }
                    }
                    
                    break;
                }
                // Both consumer promotion types load an existing element of the row's own type and
                // never create one. A row without a definition id is refused while the execution
                // has an audited execution.
                case ConsumerPromotion:
                case ConsumerPromotionDefinition:
                {
                    entityToLoadId = linkedEntityId;
                    dataRelationCreateNewElement = false;
                    
                    if (documentDefinitionId == null && _execution.getAuditedCommunicationExecution() != null)
                    {
                        result = false;
                    }
                     
                    break;
                }
                // Here the definition id is the consumer promotion type id. Example: id 12 stores
                // 12, creates a new promotion, and leaves result true. A null id refuses the
                // action.
                case ConsumerPromotionType:
                {
                    entityToLoadId = EntityType.ConsumerPromotion.getValue();

                    _currentLocalConsumerPromotionTypeId = documentDefinitionId;
                    dataRelationCreateNewElement = _currentLocalConsumerPromotionTypeId != null;
                    result = documentDefinitionId != null;
                    
                    break;
                }
                // Loads the current Communication and flags the goal change that
                // afterProcessComponentData applies.
                case CommunicationGoal:
                {
                	entityToLoadId = EntityType.Communication.getValue();
                    dataRelationCreateNewElement = false;
                    communicationGoalChanged = true;
                	
                	break;
                }
                // Loads the offer presentation definition and stores its id with the content type
                // read from the repository.
                case OfferPresentationType:
                {
                	entityToLoadId = EntityType.OfferPresentationDefinition.getValue();
                	Integer offerPresentationContentType = this.getOfferPresentationContentType(documentDefinitionId);
                	_currentOfferPresentationInfo = new Pair<>(documentDefinitionId, offerPresentationContentType);
                	dataRelationCreateNewElement = false;
                	
                	break;
                }
                // Other linked types keep result as it is but set no entity to load, so no
                // relation is built.
                default:
                    break;
            }
            
            if (result)
            {
                // The flag below is written on every accepted action, so a goal change from an
                // earlier click does not carry over.
                findCommunicationExecutionEntity();
                
                if (_execution != null)
                {                                    	
                    _execution.setCommunicationGoalChanged(communicationGoalChanged);
                }                
                
                if (entityToLoadId != null)
                {
                    // A single creation entry, keyed by the entity to load, tells whether a new
                    // element is created or an existing one is loaded.
                    dataCreation.put(entityToLoadId, new ComponentEntityCreationInfo(dataRelationCreateNewElement));                 
                    collectingDateRelation.getDataCreation().putAll(dataCreation); 

                    // The component's original id picks the builder first. For other components
                    // the row kind and entity type decide, and the survey and local consumer
                    // promotion builders apply only when a new element is being created. Anything
                    // else falls back to a load relation through linkedEntityIdFieldMapping.
                    switch (_component.getOriginalId())
                    {
                        case CommunicationExecutionStepElementListAddDocumentIdentifier:
                        {
                            this.createCollectingDataRelationForCreationDocumentEntity(collectingDateRelation, linkedEntity, linkedEntityDefinitionIdFieldMapping, new Entity(entityToLoadId));
                            break;
                        }
                        
                        case CommunicationExecutionStepElementListAddCRMTaskIdentifier:
                        {
                            this.createCollectingDataRelationForCreationTaskEntity(collectingDateRelation, linkedEntity, linkedEntityDefinitionIdFieldMapping, new Entity(entityToLoadId));
                            break;
                        }
                        
                        default:
                        {  
                            if (isFromListRowButton && !isAddTaskButton)
                            {
                                this.createCollectingDataRelationForCreationDocumentEntity(collectingDateRelation, linkedEntity, linkedEntityDefinitionIdFieldMapping, new Entity(entityToLoadId));
                            }  
                            else if (entityToLoadId.intValue() == EntityType.Survey.getValue() && dataRelationCreateNewElement)
                            {
                                this.createCollectingDataRelationForCreationSurveyEntity(collectingDateRelation, linkedEntity, new Entity(entityToLoadId));
                            }
                            else if (entityToLoadId.intValue() == EntityType.ConsumerPromotionDefinition.getValue())
                            {
                                this.createCollectingDataRelationForLoadConsumerPromotionDefinition(collectingDateRelation, linkedEntity, new Entity(entityToLoadId));
                            }
                            else if (entityToLoadId.intValue() == EntityType.Communication.getValue())
                            {
                                this.createCollectingDataRelationForLoadCommunicationEntity(collectingDateRelation, linkedEntity, new Entity(entityToLoadId));
                            }
                            else if (entityToLoadId.intValue() == EntityType.OfferPresentationDefinition.getValue())
                            {
                                this.createCollectingDataRelationForLoadOfferPresentationDefinitionDefinition(collectingDateRelation, linkedEntity, new Entity(entityToLoadId));
                            }
                            else if (entityToLoadId.intValue() == EntityType.ConsumerPromotion.getValue() && dataRelationCreateNewElement)
                            {
                                this.createCollectingDataRelationForCreationLocalConsumerPromotion(collectingDateRelation, linkedEntity, new Entity(entityToLoadId));
                            }
                            else
                            {
                                this.createCollectingDataRelationForLoadEntity(collectingDateRelation, linkedEntity, new Entity(entityToLoadId), linkedEntityIdFieldMapping);
                            }
        
                            break;
                        }
                    }
    
                    // Saves the list position, which afterAction restores after the next refresh.
                    if(_segmentedControlExtension != null)
                    {
                        _lastSelectedPosition = _segmentedControlExtension.getListControl().getLastSelectedPosition();
                    }
                }
            }
        }

        // Uses | rather than ||, though all three are plain booleans. Example: a long click on a
        // document row with no definition id gives result false but showBudgetContextMenu true, so
        // the method returns true and the LongClick is kept.
        returnValue = result | isAddTaskButton | showBudgetContextMenu;
    }

    return returnValue;
}

/**
 * Odczytuje typ zawartości oferty na podstawie definicji oferty.
 * @param offerPresentationDefinitionId Identyfikator definicji oferty.
 * @throws Exception 
 */
private Integer getOfferPresentationContentType(Integer offerPresentationDefinitionId) 
		throws Exception 
{
    // Delegates to a static repository call. The id stored with it in
    // _currentOfferPresentationInfo is whatever the row supplied, null included.
    Integer result = OfferPresentationDefinitionRepository.getOfferPresentationContentType(offerPresentationDefinitionId);
    
    return result;
}



/**
 * Builds the relations for loading an existing entity, all registered under the loaded entity's
 * id. The key field depends on the type, the CommunicationTaskId is always linked, and a
 * type-specific second link is added for Task, ConsumerPromotion and BasicDocument.
 */
private void createCollectingDataRelationForLoadEntity(CollectingDataRelation collectingDateRelation, Entity linkedEntity,
          Entity loadEntity, String linkedEntityIdFieldMapping)
{
  EntityDataRelationship dataRelationship;

  EntityField loadEntityField;
  EntityField linkedEntityField;

  // Consumer promotion entities have named key fields. Every other loaded type is matched through
  // its Id field.
  switch (EntityType.getType(loadEntity.getId()))
  {
      case ConsumerPromotionDefinition:
          loadEntityField = new EntityField(loadEntity, "ConsumerPromotionDefinitionId");
          break;
      case ConsumerPromotion:
          loadEntityField = new EntityField(loadEntity, "ConsumerPromotionId");
          break;
      default:
          loadEntityField = new EntityField(loadEntity, "Id");
          break;
  }

  linkedEntityField = new EntityField(linkedEntity, linkedEntityIdFieldMapping);

  // This key relation is the only one in the class built with true as its middle argument. Every
  // other relation passes false.
  dataRelationship = new EntityDataRelationship(loadEntityField, true, linkedEntityField);
  collectingDateRelation.setDataRelation(loadEntity.getId(), dataRelationship);
  
  /* 1. CommunicationTaskId */
  loadEntityField = new EntityField(loadEntity, "CommunicationTaskId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "CommunicationTaskId");

  dataRelationship = new EntityDataRelationship(loadEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(loadEntity.getId(), dataRelationship);

  // Task and ConsumerPromotion take ParentCommunicationId from the execution's CommunicationId.
  // BasicDocument takes ProposedTaskExecution from the task execution entity. Other types get no
  // second link.
  if(loadEntity.getId() == EntityType.Task.getValue())
  {
      /* 2. ParentCommunicationId */
      loadEntityField = new EntityField(loadEntity, "ParentCommunicationId");
      linkedEntityField = new EntityField(CommunicationExecutionEntity, "CommunicationId");
      
      dataRelationship = new EntityDataRelationship(loadEntityField, false, linkedEntityField);
      collectingDateRelation.setDataRelation(loadEntity.getId(), dataRelationship);
  }
  else if(loadEntity.getId() == EntityType.ConsumerPromotion.getValue())
      {
      /* 2. ParentCommunicationId */
      loadEntityField = new EntityField(loadEntity, "ParentCommunicationId");
      linkedEntityField = new EntityField(CommunicationExecutionEntity, "CommunicationId");
      
      dataRelationship = new EntityDataRelationship(loadEntityField, false, linkedEntityField);
      collectingDateRelation.setDataRelation(loadEntity.getId(), dataRelationship);
  }
  else if(loadEntity.getId() == EntityType.BasicDocument.getValue())
  {
      /* 2. ProposedTaskExecution */
      loadEntityField = new EntityField(loadEntity, "ProposedTaskExecution");
      linkedEntityField = new EntityField(EntityType.CommunicationTaskExecution.getEntity(), "ProposedTaskExecution");

      dataRelationship = new EntityDataRelationship(loadEntityField, false, linkedEntityField);
      collectingDateRelation.setDataRelation(loadEntity.getId(), dataRelationship);
  }
}

/**
 * Sets up the relations for creating a new document. Client, communication, definition and task
 * come from party role, execution, row and task. The concerned entity comes from the task's detail
 * fields, and the audited document id from the Document entity.
 */
private void createCollectingDataRelationForCreationDocumentEntity(CollectingDataRelation collectingDateRelation, Entity linkedEntity, String linkedEntityDefinitionIdFieldMapping, Entity creationEntity)
{
  EntityDataRelationship dataRelationship;

  EntityField creationEntityField;
  EntityField communicationField;
  EntityField linkedEntityField;

  /* 1. ClientPartySummaryId */
  creationEntityField = new EntityField(creationEntity, "ClientPartySummaryId");
  linkedEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 2. CommunicationId */
  creationEntityField = new EntityField(creationEntity, "CommunicationId");
  communicationField = new EntityField(CommunicationExecutionEntity, "CommunicationId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, communicationField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);

  /* 3. DocumentDefinitionId */
  creationEntityField = new EntityField(creationEntity, "DocumentDefinitionId");
  // The definition id is read from the row through the mapping chosen in prepareData, which is
  // DocumentDefinitionId or ActivityDefinitionId depending on the row.
  linkedEntityField = new EntityField(linkedEntity, linkedEntityDefinitionIdFieldMapping);

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);

  /* 4. Zawsze ustaw CommunicationTaskId */
  creationEntityField = new EntityField(creationEntity, "CommunicationTaskId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "CommunicationTaskId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship); 
  
  /* 5. ConcernsEntityId  */
  creationEntityField = new EntityField(creationEntity, "ConcernsEntityId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "DetailEntityId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 6. ConcernsEntityElementId  */
  creationEntityField = new EntityField(creationEntity, "ConcernsEntityElementId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "DetailEntityElementId");   

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 7. AuditedDocumentId */
  creationEntityField = new EntityField(creationEntity, "AuditedDocumentId");
  linkedEntityField = new EntityField(EntityType.Document.getEntity(), "AuditedDocumentId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
}

/**
 * Sets up the five relations for creating a CRM task. Customer, definition, communication and task
 * come from the same sources as in document creation, and the execution's CommunicationId is used
 * again as ParentCommunicationId.
 */
private void createCollectingDataRelationForCreationTaskEntity(CollectingDataRelation collectingDateRelation, Entity linkedEntity, String linkedEntityDefinitionIdFieldMapping, Entity creationEntity)
{
  EntityDataRelationship dataRelationship;

  EntityField creationEntityField;
  EntityField communicationField;
  EntityField linkedEntityField;

  /* 1. CustomerPartyRoleId*/
  creationEntityField = new EntityField(creationEntity, "CustomerPartyRoleId");
  linkedEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 2. DefinitionId */
  creationEntityField = new EntityField(creationEntity, "DefinitionId");
  linkedEntityField = new EntityField(linkedEntity, linkedEntityDefinitionIdFieldMapping);

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);

  /* 3. CommunicationId */
  creationEntityField = new EntityField(creationEntity, "CommunicationId");
  communicationField = new EntityField(CommunicationExecutionEntity, "CommunicationId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, communicationField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);  
  
  /* 4. CommunicationTaskId */
  creationEntityField = new EntityField(creationEntity, "CommunicationTaskId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "CommunicationTaskId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);  
  
  /* 5. ParentCommunicationId */
  creationEntityField = new EntityField(creationEntity, "ParentCommunicationId");
  linkedEntityField = new EntityField(CommunicationExecutionEntity, "CommunicationId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);  
}

/**
 * Sets up the four relations for creating a local consumer promotion. Its type id is taken from
 * the ConsumerPromotionType field that addEntityDataForLocalConsumerPromotionCreation writes.
 */
private void createCollectingDataRelationForCreationLocalConsumerPromotion(CollectingDataRelation collectingDateRelation, Entity linkedEntity, Entity creationEntity)
{
  EntityDataRelationship dataRelationship;
  EntityField creationEntityField;
  EntityField communicationField;
  EntityField linkedEntityField;
  
   /* 1. ClientPartyRoleId */
     creationEntityField = new EntityField(creationEntity, "ClientPartyRoleId");
     linkedEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");
 
     dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
     collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
 
    /* 2. CommunicationId */
    creationEntityField = new EntityField(creationEntity, "CommunicationId");
    communicationField = new EntityField(CommunicationExecutionEntity, "CommunicationId");
            
    dataRelationship = new EntityDataRelationship(creationEntityField, false, communicationField);
    collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
     
    /* 3. CommunicationTaskId */
    creationEntityField = new EntityField(creationEntity, "CommunicationTaskId");
    linkedEntityField = new EntityField(CommunicationTaskEntity, "CommunicationTaskId");
      
    dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
    collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);  
      
    /* 4. ConsumerPromotionTypeId */
    creationEntityField = new EntityField(creationEntity, "ConsumerPromotionTypeId");
    linkedEntityField = new EntityField(EntityType.ConsumerPromotionType.getEntity(), "ConsumerPromotionTypeId");
        
    dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
    collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);  
      
}

/**
 * Sets up the nine relations for creating a survey. Unlike documents, the definition is always
 * taken from ActivityDefinitionId, and the linked and concerned entity ids are copied from the
 * communication task.
 */
private void createCollectingDataRelationForCreationSurveyEntity(CollectingDataRelation collectingDateRelation, Entity linkedEntity, Entity creationEntity)
{
  EntityDataRelationship dataRelationship;

  EntityField creationEntityField;
  EntityField communicationField;
  EntityField linkedEntityField;

  /* 1. ClientPartyRoleId */
  creationEntityField = new EntityField(creationEntity, "ClientPartyRoleId");
  linkedEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 2. DefinitionId */
  creationEntityField = new EntityField(creationEntity, "DefinitionId");
  linkedEntityField = new EntityField(linkedEntity, "ActivityDefinitionId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);

  /* 3. CommunicationId */
  creationEntityField = new EntityField(creationEntity, "CommunicationId");
  communicationField = new EntityField(CommunicationExecutionEntity, "CommunicationId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, communicationField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);

  /* 4. Zawsze ustaw CommunicationTaskId */
  creationEntityField = new EntityField(creationEntity, "CommunicationTaskId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "CommunicationTaskId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship); 
  
  /* 5. LinkedEntityId */
  creationEntityField = new EntityField(creationEntity, LinkedEntityIdFieldMapping);
  linkedEntityField = new EntityField(CommunicationTaskEntity, LinkedEntityIdFieldMapping);
  
  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 6. LinkedEntityElementId */
  creationEntityField = new EntityField(creationEntity, LinkedEntityElementIdFieldMapping);
  linkedEntityField = new EntityField(CommunicationTaskEntity, LinkedEntityElementIdFieldMapping);
  
  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 7. ConcernsEntityId  */
  creationEntityField = new EntityField(creationEntity, "ConcernsEntityId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "DetailEntityId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 8. ConcernsEntityElementId  */
  creationEntityField = new EntityField(creationEntity, "ConcernsEntityElementId");
  linkedEntityField = new EntityField(CommunicationTaskEntity, "DetailEntityElementId");   

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
  
  /* 9. AuditedSurveyId */
  creationEntityField = new EntityField(creationEntity, "AuditedSurveyId");
  linkedEntityField = new EntityField(creationEntity, "AuditedSurveyId");

  dataRelationship = new EntityDataRelationship(creationEntityField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(creationEntity.getId(), dataRelationship);
}

/**
 * Loads a consumer promotion definition by the row's ActivityDefinitionId and passes the row's
 * CanBeRealized value along.
 */
private void createCollectingDataRelationForLoadConsumerPromotionDefinition(CollectingDataRelation collectingDateRelation, Entity linkedEntity, Entity consumerPromotionDefinitionEntity)
{
  EntityDataRelationship dataRelationship;
  
  EntityField consumerPromotionDefinitionField;
  EntityField linkedEntityField;

  consumerPromotionDefinitionField = new EntityField(consumerPromotionDefinitionEntity, "ConsumerPromotionDefinitionId");
  linkedEntityField = new EntityField(linkedEntity, "ActivityDefinitionId");

  dataRelationship = new EntityDataRelationship(consumerPromotionDefinitionField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(consumerPromotionDefinitionEntity.getId(), dataRelationship);
  
  /* CanBeRealized */
  consumerPromotionDefinitionField = new EntityField(consumerPromotionDefinitionEntity, "CanBeRealized");
  linkedEntityField = new EntityField(linkedEntity, "CanBeRealized"); 

  dataRelationship = new EntityDataRelationship(consumerPromotionDefinitionField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(consumerPromotionDefinitionEntity.getId(), dataRelationship);
}

/**
 * Loads the communication that belongs to the current execution through its CommunicationId.
 */
private void createCollectingDataRelationForLoadCommunicationEntity(CollectingDataRelation collectingDateRelation, Entity linkedEntity, Entity communicationEntity)
{
  EntityDataRelationship dataRelationship;
  
  EntityField communicationField;
  EntityField linkedEntityField;

  communicationField = new EntityField(communicationEntity, "CommunicationId");
  linkedEntityField = new EntityField(CommunicationExecutionEntity, "CommunicationId");

  dataRelationship = new EntityDataRelationship(communicationField, false, linkedEntityField);
  collectingDateRelation.setDataRelation(communicationEntity.getId(), dataRelationship);
}


/**
 * Loads the offer presentation definition whose id matches the row's ActivityDefinitionId.
 */
private void createCollectingDataRelationForLoadOfferPresentationDefinitionDefinition(CollectingDataRelation collectingDateRelation, Entity linkedEntity, Entity offerPresentationDefinitionEntity)
{
	EntityDataRelationship dataRelationship;
	
	EntityField offerPresentationDefinitionField;
	EntityField linkedEntityField;

	offerPresentationDefinitionField = new EntityField(offerPresentationDefinitionEntity, "OfferPresentationDefinitionId");
	linkedEntityField = new EntityField(linkedEntity, "ActivityDefinitionId");

	dataRelationship = new EntityDataRelationship(offerPresentationDefinitionField, false, linkedEntityField);
	collectingDateRelation.setDataRelation(offerPresentationDefinitionEntity.getId(), dataRelationship);
}

private Drawable getDrawable(int imageId)
	    throws Exception
	{
    // The bitmap's density is set to DisplayMetrics.DENSITY_DEFAULT before wrapping, so the
    // drawable is scaled from that baseline density on the device.
    Bitmap bitmap = getBitmap(imageId);       
    bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
    
    Drawable drawable = new BitmapDrawable(bitmap);
    
    return drawable;
}

/**
 * @return Zwraca bitmapę o podanym identyfikatorze.
 * @throws Exception 
 */
protected Bitmap getBitmap(Integer imageId) 
		throws Exception
{
    // A new binary service is created for each call. Nothing is kept between bitmap reads.
    NeonBinaryService binaryService= new NeonBinaryService();
   
    Bitmap bitmap = binaryService.getBitmap(imageId);
   
    return bitmap;
}

/**
 * @return Zwraca stereotyp definicji dokumentu (przechowywany w pamięci podręcznej).
 */ 	
protected DocumentStereotype getDocumentStereotype(Integer documentDefinitionId) 
		throws Exception 
{
    // A null entry counts as a miss. A stereotype stored as null is put in the map but fetched
    // again on the next call.
    DocumentStereotype result = _documentStereotypeCollection.get(documentDefinitionId);

    if (result == null)
    {
        if (_documentDefinitionRepository == null)
        {
            _documentDefinitionRepository = new DocumentDefinitionRepository(null);
        }

        result = _documentDefinitionRepository.getDocumentDefinitionStereotypeId(documentDefinitionId);
        _documentStereotypeCollection.put(documentDefinitionId, result);
    } 

    return result;
}

/**
 * @param entityId 
 * @return Zwraca przetworzoną encję. (upewniamy się że ta sama encja przetworzy się tylko raz, przechowujemy wcześniej przetworzoną encję w cashu.)
 * @throws Exception 
 */

private EntityElement getEntityForRule( int entityId, Integer entityElementId) throws Exception
{
    EntityElement result = null;
    
    // A null element id returns null without creating or touching the cache.
    if (entityElementId != null)
    {
        if (_entityRuleCache == null)
        { 
            _entityRuleCache = new HashMap<>();
        }

        Pair<Integer, Integer> key = new Pair<>(entityId, entityElementId);
    
        // Only ConsumerPromotion elements are loaded on a miss. Other entity ids return null
        // unless already cached, and null results are not stored, so they are retried.
        if (_entityRuleCache.containsKey(key))
        { 
            result = _entityRuleCache.get(key);
        }
        else if (entityId == EntityType.ConsumerPromotion.getValue())
        {
            result = ConsumerPromotion.find(entityElementId); 

            if (result != null)
            { 
                _entityRuleCache.put(key, result);
            }
        }
    }
  return result; 
}

private void setupControl()
{
    // The cast is made only when the mediator's object is a MultiRowList, so _control is either
    // that list or null.
    if (_control == null)
    {
        ComponentObjectMediator mediator = _component.getComponentObjectMediator();
        Object object = mediator.getObject();
        
        if (object instanceof MultiRowList)
        {
        
            _control = (MultiRowList) object;
        }
    } 
}

/**
 * Ustawia menu kontekstowe. 
 * @throws Exception
 */
private void initilaizeContextMenu()
	throws Exception
{
    // The menu has one Delete item with image 1514. Choosing it opens the confirmation dialog
    // rather than deleting at once.
    Context context = _control.getContext();
    
    _contextMenu = new ContextMenu(context);
    _contextMenu.setTitle(CommunicationExecutionElementListExtension.SelectActionTranslate);
    
    ContextMenuItem delete = new ContextMenuItem(context);
    delete.setText(CommunicationExecutionElementListExtension.DeleteTranslate);
    
    Drawable drawable = this.getDrawable(1514);
    
    delete.setImage(drawable);
    delete.setOnItemClicked(new OnItemClicked()
    {
        @Override
        public void itemClicked(int position)
            throws Exception
        {
            askForDelete();
        }
    });
    
    _contextMenu.addControl(delete, null);
}

/**
 * 
 * @return Informacja czy można wykonać akcję.
 */
private boolean isActionAvailable()
{
    // Example: a selected row with ActionButtonAvailability null or 0 gives true, a value of 1
    // gives false, and no control or no selection gives false.
    boolean result = false;
    
    if (_control != null)
	{
		List<DataRow> dataRowList = _control.getSelectedItems();
		
		if (!dataRowList.isEmpty())
		{
			DataRow dataRow = dataRowList.get(0);
			Integer actionButtonAvailability = dataRow.getValueAsInt("ActionButtonAvailability");
			
			result = actionButtonAvailability == null || actionButtonAvailability == 0 ? true : false;
		}
	}
    
    return result;
}    


/**
 * @return Informacja czy kliknięto wiersz nagłówka dokumentu.
 */
private boolean isFromDocumentHeaderRow(int standardActionTypeId)
{
	// Only plain clicks can come from a header row. Any other action id returns false.
	boolean isFromDocumentHeaderRow = false;

	if(standardActionTypeId == ObservableActionType.Click.getValue())
    {
        if (_control != null)
        {
            List<DataRow> dataRowList = _control.getSelectedItems();  
            
            if (!dataRowList.isEmpty())
            {
                DataRow dataRow = dataRowList.get(0);
            	Integer actionButtonAvailability = dataRow.getValueAsInt("ActionButtonAvailability");
                Integer auditedActivityId = dataRow.getValueAsInt("AuditedActivityId");
                
                // && binds tighter than ||, so the row qualifies when its availability is exactly
                // 0, or when it has an audited activity whatever its availability.
                if (actionButtonAvailability != null && actionButtonAvailability.intValue() == 0 ||
                		auditedActivityId != null)
                {
                	Integer entityId = dataRow.getValueAsInt("EntityId");
                	
                	if(entityId != null)
                	{
                		EntityType entityType = EntityType.getType(entityId);
                		
                		if(entityType == EntityType.DocumentDefinition)
                    	{
                			Integer activityId = dataRow.getValueAsInt("ActivityId");
                			
                			// A DocumentDefinition row without ActivityId has no document yet, so
                			// it counts as the header row.
                			isFromDocumentHeaderRow = activityId == null ? true : false; 
                    	}
                	}
                }
            }
        }
    }
	
	return isFromDocumentHeaderRow;
}

/**
 * @return Informacja czy kliknięto wiersz nagłówka zadania.
 */
private boolean isFromTaskHeaderRow(int standardActionTypeId)
{
	// Same checks as for document header rows, except that the availability must be exactly 0 and
	// an audited activity does not qualify the row.
	boolean isFromTaskHeaderRow = false;
	
	if(standardActionTypeId == ObservableActionType.Click.getValue())
    {
        if (_control != null)
        {
            List<DataRow> dataRowList = _control.getSelectedItems();  
            
            if (!dataRowList.isEmpty())
            {
                DataRow dataRow = dataRowList.get(0);
                Integer actionButtonAvailability = dataRow.getValueAsInt("ActionButtonAvailability");
                if (actionButtonAvailability != null && actionButtonAvailability.intValue() == 0)
                {
                    Integer entityId = dataRow.getValueAsInt("EntityId");
                    
                    if(entityId != null)
                    {
                        EntityType entityType = EntityType.getType(entityId);
                        
                        if(entityType == EntityType.TaskDefinition)
                        {
                            Integer activityId = dataRow.getValueAsInt("ActivityId");
                            
                            isFromTaskHeaderRow = activityId == null ? true : false; 
                        }
                    }
                }
            }
        }
    } 
	return isFromTaskHeaderRow;
}


/**
 * @return Informacja czy zaznaczony wiersz jest dokumentem tymczasowym.
 */
private boolean isInterimDocument()
{
    // Only the first selected row is checked. A ProposedTaskExecution of exactly 1 marks it
    // interim, and null or any other value does not.
    boolean result = false;
    
    if (_control != null)
    {
        List<DataRow> dataRowList = _control.getSelectedItems();
        
        if (!dataRowList.isEmpty())
        {
            DataRow dataRow = dataRowList.get(0);
            Integer propsedTaskExecution = dataRow.getValueAsInt("ProposedTaskExecution");
            
            if (propsedTaskExecution != null && propsedTaskExecution.equals(1))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
    }
    
    return result;
}


private void askForDelete()
	throws Exception
{
    // The dialog is built on first use and reused for later deletions.
    if (_askForDeleteDialog == null)
    {
        this.createAskForDeleteDialog();
    }
    
    _askForDeleteDialog.showDialog();
}

/**
 * Zwraca aktywność.
 * @return Touch activity.
 */
private TouchActivity getTouchActivity()
{
    // Tries the list's context first, then the context of the mediator's view, then the
    // application's current activity. Each is cast to TouchActivity.
    TouchActivity context;
    
    if (_control != null)
    {
        context = (TouchActivity) _control.getContext();
    }
    else
    { 
    	ComponentObjectMediator controlMediator = _component.getComponentObjectMediator();
        Object object = controlMediator.getObject();
        
        if (object instanceof View)
        {
            context = (TouchActivity) ((View) object).getContext();
        }
        else
        {
        	context = (TouchActivity)((TouchApplication)Application.getInstance().getApplication()).getCurrentActivity();
        }
    }
    
    return context;
}

  /**
   * Operacja obsługująca kliknięcie przycisku Usuń w dialogu. 
   */
  private final OnClickListener _dialogDeleteActionListener = new OnClickListener()
{
      // Deletes the selected interim document. Errors go to the exception handler instead of
      // reaching the dialog.
      @Override
      public boolean onClick(View view)
      {
          try
          {
              deleteInterimDocument();
          }
          catch (Exception ex)
          {
              ExceptionHandler.handleException(ex);
          }
          
          return true;
      }
};

  
/**
 * Usunięcie zaznaczonego dokumentu tymczasowego.
 * @throws Exception
 */
protected void deleteInterimDocument()
   	throws Exception
{

    // Nothing happens without a control or a selected row. Only the first selected row is deleted.
    if (_control != null)
    {
        List<DataRow> dataRowList = _control.getSelectedItems();
        
        if (!dataRowList.isEmpty())
        {
            DataRow dataRow = dataRowList.get(0);

            // An interim document row keeps the document id in its ActivityId column.
            Integer interimDocumentId = dataRow.getValueAsInt("ActivityId");
            
            BasicDocumentRepository basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocument.getValue());
            // The stored document is deleted first. Then the matching task execution, the list row
            // and the selection are removed from memory, and the adapter is refreshed to show the
            // shorter list.
            basicDocumentRepository.deleteInterimDocument(interimDocumentId);
            
            DataRowCollection dataRowCollection = _control.getDataSource().getDataRowCollection();
            
            CommunicationTaskExecution communicationTaskExecution = _execution.getTaskExecution(EntityType.Document.getValue(), interimDocumentId);
            
            _execution.getCommunicationTaskExecutionList().remove(communicationTaskExecution);
            
            dataRowCollection.remove(dataRow);
            
            _control.getDataSource().clearSelectedItems();
            
            _control.refreshAdapter();
        } 
    } 
}
  
/**
 * Wyszukuje kontrolkę przełącznika audytu.
 */
private void findAuditStandardSwitchButtonControl()
{ 
    // The cast assumes the component with that original id wraps a SegmentedControl. If no
    // component is found, the field stays null.
    IComponent component = _component.getContainer().getOriginalComponent(CommunicationExecutionElementListExtension.AuditStandardSwitchButtonComponentOriginalId);
    
    if (component != null)
    {
        ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
        
        _auditStandardSwitchButtonControl = (SegmentedControl) componentObjectMediator.getObject();
    }
}

  /**
   * Wyszukuje wykonanie komunikacji w danych statycznych kontenera.
   * @throws LibraryException
   */
private void findCommunicationExecutionEntity()
        throws LibraryException
{
    // Reads the execution only while the field is null. A missing execution leaves it null, and
    // the next call tries again.
    if (_execution == null)
    {
        EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();

        CommunicationExecution execution = (CommunicationExecution) staticData.getFirstElement(CommunicationExecutionEntity);

        _execution = execution;
    }
}

/**
 * Tworzy dialog potwierdzenia usunięcia.
 */
private void createAskForDeleteDialog()
    throws Exception
{
    // Built with the list's context, so _control must already be set. The Delete button runs
    // _dialogDeleteActionListener.
    _askForDeleteDialog = new MessageDialog();

    _askForDeleteDialog.createDialog(_control.getContext(), AskForDeleteTitle, AskForDeleteQuestionText);

    _askForDeleteDialog.setActionButtonListener(_dialogDeleteActionListener);
    _askForDeleteDialog.setActionButtonText(CommunicationExecutionElementListExtension.DeleteTranslate);
    _askForDeleteDialog.setCancelButtonText(AskForDeleteNoText);
}

  /**
   * Odświeża listę po wznowieniu aktywności.
   */
  private OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
  {
      // Only onResume does work, and the listener is attached only for survey clicks, so this
      // refresh runs after returning from a survey.
      @Override
      public void onPause()
      {
      }
      
      @Override
      public void onCreate(Bundle savedInstanceState)
      {
      }
      
      @Override
      public void onStop()
      {
      }
      
      @Override
      public void onStart()
      {
      }
      
      @Override 
      public void onResume()
      {
          try
          {
              // Reloads the list with its previous context data. A failure goes to the exception
              // handler instead of ending the resume.
              _control.refreshWithOldContextData();
          }
          catch (Exception e)
          {
              ExceptionHandler.handleException(e);
          }
      }
      
      @Override
      public void onLowMemory()
      {
      }
      
      @Override
      public void onDestroy()
      {
      }
  };

  /**
   * 
   * Rozpoczyna GPS support.
   * @throws Exception
   */
  private void processGpsSupport()
      throws Exception
  {
      // Reads the execution straight from the container's static data rather than through
      // _execution, because it runs during initialization.
      EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
      CommunicationExecution execution = (CommunicationExecution)staticData.getFirstElement(CommunicationExecutionEntity);
      
      if (execution != null)
      {
          Communication communication = execution.getCommunication();
          if (communication != null)
          { 
              GpsSupport gpsSupport = communication.getGpsSupport();
              
              // GPS support starts only once per communication, and not while a blocking task
              // exists.
              if(gpsSupport != null && !communication.didGpsSupportStarted() && !gpsSupport.existsBlockingTask())
              { 
                  Context context = _component.getContext();
                  gpsSupport.setContext(context);
                  GpsSupportProcessor processor = new GpsSupportProcessor(gpsSupport);
                  processor.process();
                  // The communication is marked as started right after processing, so another
                  // instance on the same communication does not start it again.
                  communication.setDidGpsSupportStarted(true);
                  
                  // The processor is handed to the activity only when the component's context is a
                  // TouchActivity. Otherwise it is started but not registered.
                  if(context instanceof TouchActivity)
                  {
                      ((TouchActivity)context).addGpsSupport(processor);
                  }
              }
          }
      }
  } 
}
