/*
 * Builds the list shown for the current step of a communication execution as one flat DataTable
 * whose rows form a tree through the RowId, ParentId and LevelId columns. getData refreshes the
 * execution and calls fillDataTable. fillDataTable may switch to the audited execution, creates
 * the columns and resets per-call state. It then sends each step element to the
 * undefined-CRM-task, consumer-promotion or general builder. Those builders append rows made by
 * the row methods, which must add values in exactly the column order of createColumns. Instance
 * fields hold the row counter, per-classification sequences and document-header links between
 * elements, so calls on one instance must not overlap.
 */
package mobile.touch.repository.communication;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import zallatia.common.CustomColor;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityElementBusinessIconCache;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationLack;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskByIdComparator;
import mobile.touch.domain.entity.communication.CommunicationTaskByScheduleStartDateComparator;
import mobile.touch.domain.entity.communication.CommunicationTaskComparator;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.communication.CommunicationTaskExecutionComparator;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.survey.SurveyExecutionLevel;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;

import neon.core.repository.GenericDataDbRepository;

/**
 * Repozytorium elementów kroku komunikacji.
 */
public class CommunicationExecutionStepElementListRepository extends GenericDataDbRepository
{
    /**
     * Shared by addCommunicationAspect and addConsumerPromotions to sort an element's task list in
     * place when the element's content sequence mode is 1.
     */
    private static final CommunicationTaskByIdComparator CommunicationTaskByIdComparator;

    /**
     * Sorts tasks for content sequence modes 3 and 4. In addConsumerPromotions, mode 4
     * additionally splits promotion groups into current and upcoming.
     */
    private static final CommunicationTaskByScheduleStartDateComparator CommunicationTaskByScheduleStartDateComparator;

    /**
     * Default task order, used for every mode other than 1, 3 and 4. An element without a step
     * element definition counts as mode 2 and lands here. Also orders the linked tasks of each
     * promotion execution.
     */
    private static final CommunicationTaskComparator CommunicationTaskComparator;

    /**
     * Translated label written as both Name and TaskName of the level-2 header row that groups a
     * promotion execution's linked documents.
     */
    private static final String AddDocumentRowName = Dictionary.getInstance().translate(
            "af7dccac-06c9-4688-b509-422da8451fc2", "Dokumenty", ContextType.UserMessage);

    /**
     * Grouping name for document headers and document rows whose document definition has no entry
     * in _documentTypeClassifications. The document label above is passed as the fallback text of
     * this translation.
     */
    private static final String DefaultDocumentClassificationName = Dictionary.getInstance().translate(
            "e4bf9a2d-2bc5-4ed1-b97f-ee6b6e554c01", AddDocumentRowName, ContextType.UserMessage);

    /**
     * Status icon of promotion execution rows and of compliant offer presentations. Also the
     * fallback for workflow documents without a business icon that come from, or were added in,
     * the current communication.
     */
    private static final Integer RealizedTaskIconId = 1644;

    /**
     * Status icon for rows that can only be viewed. Used for blocked, executed or unavailable
     * promotion definitions, for most non-compliant offer presentation results, for workflow
     * documents from other communications, and as the default action icon of rows with an
     * available button.
     */
    private static final int ReviewIconId = 1641;

    /**
     * Status icon offered where a new realization can be added. Examples are multi-execution
     * tasks, extra-level tasks at level 0, and the promotion documents header.
     */
    private static final int AddIconId = 1113;

    /**
     * Status icon for starting a single realization. In audit it also marks executions that have
     * no audit execution yet, and audited rows of tasks that carry an audited task id.
     */
    private static final int PlayIconId = 1643;

    /**
     * Background of every row tied to a consumer promotion: execution rows, their linked survey
     * and document rows, and the linked documents header.
     */
    private static final Integer ConsumerPromotionBackroundColor = CustomColor.LIST_BACKGROUND_COLOR;

    private static final Integer DefaultInformationColumnTextColor = CustomColor.DEFAULT_TEXT_COLOR;

    /**
     * Background of plain level-0 rows outside promotions. Rows below level 0 take the list slave
     * row colour instead.
     */
    private static final Integer DefaultBackroundColor = -1;

    /**
     * Information text of mandatory promotion rows outside audit. It is paired with
     * ObligatoryTaskTextColor in the InformationTextColor column.
     */
    private static final String ObligatoryTask = Dictionary.getInstance().translate(
            "1cc7e569-e200-4e5f-b98f-288579c3549f", "Obowiązkowe", ContextType.UserMessage);

    private static final Integer ObligatoryTaskTextColor = -65536;

    /**
     * Information text of optional promotion rows. Promotion definition rows in audit also use it
     * when no lack value exists.
     */
    private static final String NotObligatoryTask = Dictionary.getInstance().translate(
            "1fe9601b-af54-4fb9-a1b6-6eb6a689cbca", "Nieobowiązkowe", ContextType.UserMessage);

    private static final Integer NotObligatoryTaskTextColor = -15315574;
    
    /**
     * TaskName of the level-0 header row that lets the user add a new realization of a step
     * element.
     */
    private static final String NewTranslate = Dictionary.getInstance().translate(
    		"11af0d48-265c-4e09-aecb-3cc0a31b4261", "Nowy", ContextType.UserMessage);
    
    /**
     * AuditedTaskStatusIconId for audited rows that have an execution, and for compliant offer
     * presentations in audit.
     */
    private static final Integer RealizedAuditedTaskIconId = 1704;
    
    /**
     * AuditedTaskStatusIconId for audited rows without an execution, and for non-compliant offer
     * presentations in audit.
     */
    private static final Integer UnrealizedAuditedTaskIconId = 1705;
    
    /**
     * TaskName used in audit when a row has no execution, no available action button and no name
     * from the caller or the task.
     */
    private static final String LackOfSurveyName = Dictionary.getInstance().translate(
            "3abba69c-b7e4-4633-bb96-de77feecf154", "Ankieta jest niedostępna na urządzeniu.", ContextType.UserMessage);
    
    /**
     * Group prefix for promotions whose sales start date lies after now. Applied only when the
     * element's content sequence mode is 4.
     */
    private static final String UPCOMMING_TRANSLATE = Dictionary.getInstance().translate(
    		"04a1e195-9c44-43ef-b7c1-797936d70ab3","Nadchodzące",ContextType.UserMessage);
    
    /**
     * Group prefix for promotions already started in sequence mode 4. Local promotion types have
     * no start date and also take this prefix.
     */
    private static final String CURRENT_TRANSLATE = Dictionary.getInstance().translate(
    		"c047d5f7-9f1b-459c-9be9-4bcb200e8f3f","Aktualne",ContextType.UserMessage);
    
    /**
     * Value of the entity field UICommunicationCurrentTypeId that makes fillDataTable list the
     * audited execution instead of the given one.
     */
    private static final int AuditMode = 1;
    
    /**
     * TaskNameTextColor value for mandatory tasks, suppressed when the step presentation mode is
     * 1.
     */
    private static final int ManadtoryTaskTextColor = -2865135;

    /**
     * First step element sequence seen for each document classification among optional tasks.
     * Later document rows of that classification reuse it, so they all share one Sequence value.
     * -1 is the key for documents without a classification. Cleared at the start of each
     * fillDataTable.
     */
    private final SparseIntArray _documentClassificationAdditionalSequence = new SparseIntArray();

    /**
     * Same as the optional-task map, but for mandatory tasks. Mandatory and optional documents of
     * one classification can therefore carry different sequences.
     */
    private final SparseIntArray _documentClassificationObligatorySequence = new SparseIntArray();

    /**
     * Maps a document definition id to its classification id and name. Loaded once per instance
     * from the DocumentClassificationDefinitionId found in the first request's entity data, then
     * reused by later calls.
     */
    private SparseArray<Pair<Integer, String>> _documentTypeClassifications;

    /**
     * Created on the first lookup of a local promotion type name and kept for later lookups.
     */
    private ConsumerPromotionTypeRepository _consumerPromotionTypeRepository;

    /**
     * Promotion definition ids whose realization is blocked, loaded on first use. If the
     * repository returns null the field stays null, and the next check loads it again.
     */
    private List<Integer> _automaticCentralContractsDefinitions;

    private CommunicationTaskExecutionComparator _communicationTaskExecutionComparator = new CommunicationTaskExecutionComparator();

    /**
     * Review flag of the communication that owns the audit, set by fillDataTable and false outside
     * audit. When true, only executions with an audit counterpart count, and buttons stay enabled
     * mainly for audited executions.
     */
    private boolean _auditReview;

    /**
     * Next RowId to hand out. fillDataTable resets it to 1, and each row builder post-increments
     * it, so RowIds follow load order 1, 2, 3 and so on. ParentId values refer back to these ids.
     */
    private int _currentRowId;

    /**
     * Position of the RowId column, with -1 meaning not yet looked up. It is resolved once and
     * stays valid across tables because createColumns adds the columns in a fixed order.
     */
    private int _rowIdColumnIndex = -1;

    /**
     * Cache of promotion type names read from the repository, keyed by type id. Used for promotion
     * definitions without task definition info.
     */
    private SparseArray<String> _loacalConsumerPromotionTypeNameCollection = new SparseArray<>();

    /**
     * RowId of the last document header built. The next element can hang its rows under it when a
     * document element and a workflow-document element of the same definition follow each other.
     */
    private Integer _lastDocumentParentId;

    /**
     * Result of the most recent shouldColoringCRMTask call, also written into the per-definition
     * cache.
     */
    private Boolean _shouldColoring;

    /**
     * Per task definition id cache of whether mandatory CRM task names get coloured. It lives as
     * long as the repository instance.
     */
    private final SparseArray<Boolean> _shouldColoringByTaskDefinition = new SparseArray<>();
    
    /**
     * Current step while fillDataTable walks the elements. createRowWithDocumentsAndSurveys uses
     * it to refresh offer message counts. It is null before and after that loop.
     */
    private CommunicationStep _currentStep;
    
    /**
     * Review flag of the execution being listed. Used when choosing offer presentation icons
     * outside audit.
     */
    private boolean _isReview;
    
    /**
     * Element processed just before the current one in fillDataTable. Lets addCommunicationAspect
     * detect a document element that follows a workflow-document element of the same definition,
     * or the reverse.
     */
    private CommunicationStepElement _lastAddedStepElement;
    
    /**
     * Presentation mode of the current step. Mode 1 switches off mandatory task name colouring in
     * every row builder that sets TaskNameTextColor.
     */
    private int _stepPresentationModeId;

    /*
     * Static constructor
     */
    static 
    {
        // The three task comparators are created once and shared by all instances of this
        // repository.
        CommunicationTaskByIdComparator = new CommunicationTaskByIdComparator();
        CommunicationTaskByScheduleStartDateComparator = new CommunicationTaskByScheduleStartDateComparator();
        CommunicationTaskComparator = new CommunicationTaskComparator();
    }

    /*
     * Constructor
     */

    /// <summary>
    /// Inicjalizuje obiekt repozytorium.
    /// </summary>
    /// <param name="repositoryIdentity">Identyfikator obiektu repozytorium.</param>
    public CommunicationExecutionStepElementListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    /**
     * Delegates to the four-argument overload with no sort and no filter managers. That overload
     * does not read them, so the result is the same.
     */
    @Override
    /// <summary>
    /// Pobiera dane zgodnie z informacjami przekazanymi przez klienta.
    /// </summary>
    /// <param name="clientInformation">Informacja na temat obiektu żądającego danych.</param>
    /// <param name="entityData">Kolekcja przechowująca informacje o danych.</param>
    /// <returns>Informacja na temat żądanych danych.</returns>
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        return this.getData(clientInformation, entityData, null, null);
    }

    /**
     * Takes the first CommunicationExecution from the entity data and refreshes it before anything
     * reads its steps or executions. A missing execution still reaches fillDataTable, as null, and
     * ends in its LibraryException. orders and filterManager are not used.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
            SortManager orders, FilterManager filterManager) throws Exception
    {
        Entity entity = EntityType.CommunicationExecution.getEntity();
        CommunicationExecution communicationExecution = (CommunicationExecution) entityData.getFirstElement(entity);
        if (communicationExecution != null)
        {
            communicationExecution.refresh();
        }

        IData returnData = this.fillDataTable(entityData, entity, communicationExecution);
        return returnData;
    }

    /**
     * Appends rows for one step element that is neither a consumer promotion type nor an undefined
     * CRM task: surveys, goals, sales promotion presentations, offer presentations, documents,
     * workflow documents and defined CRM tasks. The element's task list is sorted in place. Each
     * non-deleted task then gets its executions from communicationExecution, and a branch by
     * content kind adds header, detail and execution rows. parentRowId survives across the task
     * loop, so later tasks attach to the last header built for this element.
     */
    private void addCommunicationAspect(CommunicationExecution communicationExecution, boolean isReview, DataTable table,
            CommunicationStepElement item, boolean audit) throws Exception
    {
        // The branch flags below use the content type entity id. The document flags use the
        // communication content type id instead.
        boolean isSurvey = item.getContentTypeEntityId().intValue() == EntityType.SurveyDefinition.getValue();
        boolean isCRMTask = item.getContentTypeEntityId().intValue() == EntityType.TaskDefinition.getValue();
        boolean isCommunicationGoal = item.getContentTypeEntityId().intValue() == EntityType.CommunicationGoal.getValue();
        boolean isSalesPromotionPresentation = item.getContentTypeEntityId().intValue() == EntityType.SalesPromotionDefinition.getValue();
        boolean isOfferPresentation = item.getContentTypeEntityId().intValue() == EntityType.OfferPresentationType.getValue();
        // Typ treści komunikacji: 1 - dokument, 9 - dokument obiegowy
        boolean isDocument = item.getCommunicationContentTypeId() == 1;
        boolean isDocumentWorkflow = item.getCommunicationContentTypeId() == 9;
        boolean headerAdded = false;
        boolean documentHeaderAdded = false;
        boolean salesPromotionPresentationRowAdded = false;
        Integer parentRowId = null;
        SparseBooleanArray surveyHeaderAdded = null;
        SparseArray<Integer> surveyHeaderRowId = null;
        // The double negation means the element is a document or a workflow document. Only such
        // elements can reuse the previous element's header.
        if (!(!isDocument && !isDocumentWorkflow) && this._lastAddedStepElement != null)
        {
            int lastAddedStepElementContentTypeId = this._lastAddedStepElement.getCommunicationContentTypeId();
            // Reuse applies only when the kinds alternate: a document after a workflow document,
            // or the reverse. Two consecutive document elements each build their own header.
            if ((isDocument && lastAddedStepElementContentTypeId == 9)
                    || (isDocumentWorkflow && lastAddedStepElementContentTypeId == 1))
            {
                CommunicationStepElementDefinition communicationStepElementDefinition = item
                        .getCommunicationStepElementDefinition();
                // The definition element id falls back to the element's own entity element id when
                // there is no step element definition. The previous element's id is taken the same
                // way.
                Integer stepElementDefinitionId = communicationStepElementDefinition == null ? item
                        .getEntityElementId() : communicationStepElementDefinition.getEntityElementId();
                communicationStepElementDefinition = this._lastAddedStepElement.getCommunicationStepElementDefinition();
                Integer lastStepElementDefinitionId = communicationStepElementDefinition == null ? this._lastAddedStepElement
                        .getEntityElementId() : communicationStepElementDefinition.getEntityElementId();

                // Example: a workflow element of definition 15 left header row 4. A following
                // document element of definition 15 gets documentHeaderAdded true and parentRowId
                // 4, so its rows join row 4 and no second header is built.
                documentHeaderAdded = stepElementDefinitionId != null && stepElementDefinitionId.equals(lastStepElementDefinitionId) && this._lastDocumentParentId != null;
                if (documentHeaderAdded)
                {
                    parentRowId = this._lastDocumentParentId;
                }
            }
        }

        // Must run before the RowId column is read from loaded rows below.
        this.findRowIdColumnIndex(table);

        List<CommunicationTask> taskList = item.getCommunicationTaskList();
        // Without a step element definition the mode is taken as 2, which falls to the default
        // comparator. The sort reorders the element's own task list in place.
        Integer communicationContentSequenceModeId = item.getCommunicationStepElementDefinition() == null ? 2 : 
                    item.getCommunicationStepElementDefinition().getCommunicationContentSequenceModeId();
        switch (communicationContentSequenceModeId.intValue())
        {
            case 1:
            {
                Collections.sort(taskList, CommunicationTaskByIdComparator);
                break;
            }
            case 3:
            case 4:
            {
                Collections.sort(taskList, CommunicationTaskByScheduleStartDateComparator);
                break;
            }
            default:
            {
                Collections.sort(taskList, CommunicationTaskComparator);
                break;
            }
        }
        // Current step definition id, passed to every execution lookup in this method.
        int currentStepDefinitionId = communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();

        // Dla każdego CommunicationTask
        for (CommunicationTask task : taskList)
        {
            // Deleted tasks produce no rows.
            if (!task.getState().equals(EntityState.Deleted))
            {
                CommunicationTask auditTask = task.getAuditTask();
            	// In audit, the task's audit task, when it exists, supplies the row data. task
            	// itself keeps supplying the ids used for execution lookups and header keys.
            	CommunicationTask currentTask = audit && auditTask != null ? auditTask : task;
                int communicationTaskElementId = task.getEntityElementId();
                // A 'New' header row is added at most once per element, outside review, when the
                // element allows execution and adding. Surveys, goals, sales promotions, offer
                // presentations and document kinds are excluded. The header becomes the parent of
                // the rows of this task and of later tasks of the element.
                if (!isReview && !headerAdded && item.isExecutionAvailable() && !isSurvey && !isCommunicationGoal
                        && !isSalesPromotionPresentation && !isOfferPresentation && item.addingEnabled()
                        && !isDocument && !isDocumentWorkflow)
                {
                    // Dodajemy nagłówek (dla każdego CommunicationStepElement)
                    DataRow row = table.loadDataRow(this.createHeaderRow(item, communicationTaskElementId, task));
                    parentRowId = row.getValueAsInt(this._rowIdColumnIndex);
                    headerAdded = true;
                }

                // Executions are looked up by the element entity, the task's element id and its
                // linked and detail keys. The isDocumentWorkflow flag is passed on to the lookup.
                List<CommunicationTaskExecution> executionCollection = communicationExecution.getTaskExecutions(
                        item.getStepElementEntityId(), communicationTaskElementId, null, task.getLinkedEntityId(),
                        task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), isDocumentWorkflow, currentStepDefinitionId);

                if (isDocumentWorkflow)
                {
                    // For workflow documents with no workflow tasks of this document type,
                    // executions found with the workflow flag off are merged in. Ones already in
                    // the list are skipped.
                    List<CommunicationTask> newDocuemntWorkflowTasks = communicationExecution
                            .getTaskCollectionForDocumentType(communicationTaskElementId, false);
                    if (newDocuemntWorkflowTasks == null || newDocuemntWorkflowTasks.isEmpty())
                    {
                        List<CommunicationTaskExecution> newWorkflowTypeExecutionCollection = communicationExecution
                                .getTaskExecutions(item.getStepElementEntityId(), communicationTaskElementId, null,
                                        task.getLinkedEntityId(), task.getLinkedEntityElementId(),
                                        task.getDetailEntityId(), task.getDetailEntityElementId(), false, currentStepDefinitionId);
                        for (CommunicationTaskExecution execution : newWorkflowTypeExecutionCollection)
                        {
                            // contains relies on the executions' equals to keep the merged list
                            // free of duplicates.
                            if (!executionCollection.contains(execution))
                            {
                                executionCollection.add(execution);
                            }
                        }
                    }
                }
                // The sorted list is then read through one ListIterator. hasExecution and
                // hasEffective rewind it to the start. The document header may consume the first
                // execution before the loops below read the rest.
                Collections.sort(executionCollection, this._communicationTaskExecutionComparator);
                ListIterator<CommunicationTaskExecution> communcationTaskExecutionIterator = executionCollection
                        .listIterator();

                boolean allowMultipleExecutionInCommunication = task.isAllowMultipleExecutionInCommunication();
                // Starts true. Only tasks with an additional execution level and task definition
                // info can set it to false, which hides their survey rows and their document
                // header and execution rows.
                boolean infoiInExecutionLevelCollection = true;
                if (task.isAdditionalExecutionLevelDefined())
                {
                    CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = task.getTaskDefinitionInfo();
                    if (communicationTaskDefinitionInfo != null)
                    {
                        IDataSource executionLevelElementCollection = communicationTaskDefinitionInfo
                                .getExecutionLevelElementCollection();
                        String name = communicationTaskDefinitionInfo.getExecutionLevelElementName(
                                task.getDetailEntityId(), task.getDetailEntityElementId());

                        // && binds tighter than ||. The result is false when a detail element id
                        // is set but has no name in the level collection, or when the collection
                        // is null or empty. Example: detail element 7 with no name gives false. No
                        // detail element and a collection of 3 entries gives true.
                        if (task.getDetailEntityElementId() != null && name == null || executionLevelElementCollection == null
                                || executionLevelElementCollection.getCount() <= 0)
                        {
                            infoiInExecutionLevelCollection = false;
                        }
                        else
                        {
                            infoiInExecutionLevelCollection = true;
                        }
                    }
                }

                // Tells whether the task has an execution; in audit review only executions with an
                // audit execution count. The iterator is left at the start either way.
                boolean hasExecution = this.hasExecution(communcationTaskExecutionIterator);
                if (isSurvey)
                {
                    // A survey task shows when it passes the execution-level check and either has
                    // an execution, is viewed outside review, or is in audit while the auditing
                    // communication is not in review.
                    if (infoiInExecutionLevelCollection && (hasExecution || ! isReview || audit && !this._auditReview))
                    {
                    	// Dodanie ankiety
                        CommunicationStepElementDefinition communicationStepElementDefinition = item
                                .getCommunicationStepElementDefinition();
                        CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
                        // Catalog-style elements, whose definition has no element id, group by the
                        // task definition's grouping name when it exists. Other elements group by
                        // the element name.
                        String groupName = communicationStepElementDefinition != null
                                && communicationStepElementDefinition.getEntityElementId() == null
                                && taskDefinitionInfo != null ? taskDefinitionInfo.getGroupingName() : item.getName();

                        boolean addingSurveyAvailable = task.isAdditionalExecutionLevelDefined();
                        // A plain single survey, with no extra level and no multiple executions,
                        // gets one level-0 row carrying the first execution or none. Its action is
                        // available when that execution exists or outside review.
                        if (!addingSurveyAvailable && !allowMultipleExecutionInCommunication)
                        {
                            CommunicationTaskExecution execution;
                            if (communcationTaskExecutionIterator.hasNext())
                            {
                            	execution = communcationTaskExecutionIterator.next();
                            }
                            else
                            {
                            	execution = null;
                            }
                            // Dodajemy wpis do tabeli z informacją o ankiecie
                            table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, execution, 0,
                                    groupName, null, execution != null || !isReview, 0, null, audit, true, false));
                        }
                        else
                        {
                            // Multi-execution or extra-level surveys get one header per task
                            // element id. Later tasks with the same id attach to the header row
                            // stored in surveyHeaderRowId instead of adding another.
                            if (surveyHeaderAdded == null)
                            {
                                surveyHeaderAdded = new SparseBooleanArray();
                            }
                            headerAdded = surveyHeaderAdded.get(communicationTaskElementId, false);

                            if (!headerAdded)
                            {
                                // Scans for an execution with IsEffective 1, then rewinds the
                                // iterator so the execution loop below still starts at the first
                                // execution.
                                boolean hasEffective = this.hasEffective(communcationTaskExecutionIterator);
                                surveyHeaderAdded.append(communicationTaskElementId, true);
                                // Dodajemy jego nagłówek (dla każdego CommTaskElementId)
                                String groupingName = taskDefinitionInfo == null ? null : taskDefinitionInfo.getName();

                                // Adding from the header needs a non-review view and an element
                                // that allows execution and adding. It also needs either an
                                // optional task that allows multiple executions or has an extra
                                // level, or a mandatory multi-execution task without an extra
                                // level.
                                boolean surveyAddingAvailable = !isReview && item.isExecutionAvailable()
                                        && item.addingEnabled()
                                        && ((allowMultipleExecutionInCommunication || addingSurveyAvailable)
                                        && !task.isMandatory()
                                        || allowMultipleExecutionInCommunication && task.isMandatory()
                                        && !addingSurveyAvailable);
                                // With once-effective multiplicities, an existing effective
                                // execution turns adding off regardless of the checks above.
                                if (taskDefinitionInfo != null
                                        && (taskDefinitionInfo.getMultiplicity() == ActionMultiplicityMode.OnceEffective
                                        || taskDefinitionInfo.getMultiplicity() == ActionMultiplicityMode.OnceEffectiveWithinTheScheduleLine
                                        || taskDefinitionInfo.getMultiplicity() == ActionMultiplicityMode.OnceEffectiveWithinPeriod))
                                {
                                    surveyAddingAvailable = hasEffective ? false : surveyAddingAvailable;
                                }
                                
                                // The header shows a lack for a mandatory task with no execution
                                // and no extra level. It also shows one for an optional task that
                                // has no execution at any execution level.
                                boolean lack = task.isMandatory() && ! hasExecution && ! addingSurveyAvailable
                                        || !task.isMandatory()
                                        && !communicationExecution.existsTaskExecutionIgnoringExecutionLevel(
                                                item.getStepElementEntityId(), task.getEntityElementId(),
                                                task.getLinkedEntityId(), task.getLinkedEntityElementId());
                                
                                DataRow headerRow = table
                                        .loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0,
                                                item.getName(), null, surveyAddingAvailable, 0, groupingName, audit, lack, false));

                                parentRowId = headerRow.getValueAsInt(this._rowIdColumnIndex);
                                if (surveyHeaderRowId == null)
                                {
                                    surveyHeaderRowId = new SparseArray<>();
                                }
                                surveyHeaderRowId.append(communicationTaskElementId, parentRowId);
                            }
                            else
                            {
                                parentRowId = surveyHeaderRowId.get(communicationTaskElementId);
                            }

                            // Execution rows sit at level 1 under the header, or at level 2 when a
                            // detail row is inserted between them.
                            int executionLevel = 1;
                            Integer thirdRowParentId = parentRowId;
                            // The detail row is added when an extra level is defined, the task
                            // allows multiple executions or has none yet, and the task is
                            // mandatory or already has an execution. Example: a mandatory task
                            // with an extra level and no execution gets a detail row. A mandatory
                            // single-mode task with an execution does not.
                            if (!(!task.isMandatory() && (!hasExecution || !allowMultipleExecutionInCommunication))
                                    && addingSurveyAvailable && !(!allowMultipleExecutionInCommunication && hasExecution))
                            {
                                // Dodajemy jego jego Detal Id (dla każdego CommTaskElementId) na następnym poziomie
                                // drzewa
                                String description = !addingSurveyAvailable ? item.getName() : task.getName();

                                DataRow dataRow = table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0, groupName,
                                        parentRowId, !isReview, 1, description, audit, !hasExecution, false));
                                thirdRowParentId = dataRow.getValueAsInt(this._rowIdColumnIndex);
                                executionLevel = 2;
                            }
                            // Dodajemy do tabeli wszystkie realizacje nalezące do ankiety
                            while (communcationTaskExecutionIterator.hasNext())
                            {
                                CommunicationTaskExecution executionItem = communcationTaskExecutionIterator.next();
                                // Execution rows under a detail row, or under a header without an
                                // extra level, show the execution name. Level-1 rows of
                                // extra-level surveys show the task name.
                                String description = executionLevel == 1 && !addingSurveyAvailable
                                        || executionLevel > 1 ? executionItem.getName() : task.getName();

                                table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, executionItem, 0, groupName,
                                        thirdRowParentId, true, executionLevel, description, audit, true, false));
                            }
                        }
                    }
                }
                else if (isCommunicationGoal)
                {
                    // Dodanie celu
                    table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0, item.getName(),
                            null, true, 0, null, audit, false, false));
                }
                else if (isSalesPromotionPresentation)
                {
                    // Dodanie prezentacji promocji sprzedazowych
                    if (! isReview || audit && !this._auditReview)
                    {
                        // Only the first task of the element yields a sales promotion row.
                        if (! salesPromotionPresentationRowAdded)
                        {
	                        table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0,
	                                item.getName(), null, true, 0, null, audit, false, false));
	                        salesPromotionPresentationRowAdded = true;
                        }
                    }
                }
                else if (isOfferPresentation)
                {
                    CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
                    // Dodanie presentacji ofertowania
                    String groupingName;
                    // Catalog offer tasks (task content type 7 in an element whose definition has
                    // no element id) group by the task definition's grouping name when a catalog
                    // id exists. Others group by the element name.
                    if (task.getCommunicationContentTypeId() == 7 && 
                            item.getCommunicationStepElementDefinition() != null
                            && item.getCommunicationStepElementDefinition().getEntityElementId() == null
                            && taskDefinitionInfo != null && taskDefinitionInfo.getOfferPresentationCatalogId() != null)
                    {
                        groupingName = taskDefinitionInfo.getGroupingName();
                    }
                    else
                    {
                        groupingName = item.getName();
                    }
                    table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0,
                            groupingName, null, true, 0, null, audit, true, false));
                }
                else
                {
                    CommunicationLack communicationLack = task.getCommunicationLack();
                    String groupingName = item.getName();
                    // Document headers apply to documents, and to workflow documents only when
                    // they have an execution. Tasks failing the execution-level check add no
                    // header and no execution rows.
                    if ((isDocument || isDocumentWorkflow && hasExecution) && infoiInExecutionLevelCollection)
                    {
                        // A header is built at most once per element: when adding is enabled and
                        // the view is not review, or when an execution exists. Audit outside audit
                        // review counts as not review here.
                        if ((!(isReview && (!audit || this._auditReview)) && item.addingEnabled()
                                || hasExecution) && !documentHeaderAdded)
                        {
                            // Dodajemy jego nagłówek Add ( Dokumenty / Znormalizować namualny dok do automatycznych )
                            documentHeaderAdded = true;
                            // Direct adding needs a plain document, no review and an executable
                            // element. It also needs either no detail entity on the task or an
                            // optional element.
                            boolean canAdd = !isDocumentWorkflow && !isReview && item.isExecutionAvailable()
                                    && (task.getDetailEntityId() == null || !item.isMandatory());
                            Integer statusIconId;
                            boolean lack;
                            CommunicationTaskExecution execution = null;
                            // Multi-execution or detail tasks keep every execution for child rows,
                            // so the header carries no status icon and no execution.
                            if (allowMultipleExecutionInCommunication || task.getDetailEntityId() != null)
                            {
                                statusIconId = null;
                                lack = communicationLack != null
                                        && !communicationLack.getState().equals(EntityState.Deleted)
                                        && task.getDetailEntityId() == null;
                                // In audit, an optional task's lack is recomputed: it is shown
                                // only when no execution exists at any execution level.
                                if (!lack && audit && !task.isMandatory())
                                {
                                    if (communicationExecution.existsTaskExecutionIgnoringExecutionLevel(item.getStepElementEntityId(), task.getEntityElementId(),
                                            task.getLinkedEntityId(), task.getLinkedEntityElementId()))
                                    {
                                        lack = false;
                                    }
                                    else
                                    {
                                        lack = true;
                                    }
                                }
                            }
                            else
                            {
                                // Single-execution documents show their first execution on the
                                // header itself. The iterator moves past it, so the execution loop
                                // below lists only the remaining executions as children.
                                lack = true;
                                if (hasExecution)
                                {
                                    execution = communcationTaskExecutionIterator.next();
                                    
                                    CommunicationTaskExecution auditExecution = execution.getAuditExecution();
                                    if (audit)
                                    {
                                        statusIconId = auditExecution == null ? Integer.valueOf(PlayIconId) : auditExecution.getStatusIconId();
                                    }
                                    else
                                    {
                                        statusIconId = execution.getStatusIconId();
                                    }
                                    // Outside audit an existing single execution leaves the header
                                    // action enabled. Whatever canAdd held, it becomes true here.
                                    canAdd = !canAdd && !audit ? true : canAdd;
                                }
                                else
                                {
                                    // Without an execution, the header offers the add icon for
                                    // extra-level tasks and the play icon otherwise.
                                    statusIconId = task.isAdditionalExecutionLevelDefined() ? AddIconId : PlayIconId;
                                }
                            }
                            // In audit, an execution together with an audit task also allows
                            // adding. Every case still requires the element to allow adding.
                            canAdd = (canAdd || (audit && execution != null && auditTask != null)) && item.addingEnabled();

                            DataRow dataRow = table.loadDataRow(this.createDocumentHeaderRow(item, communicationTaskElementId,
                                    currentTask, canAdd, execution, statusIconId, audit, lack));

                            // The header's RowId is also kept in _lastDocumentParentId for the
                            // next element's reuse check.
                            parentRowId = dataRow.getValueAsInt(this._rowIdColumnIndex);
                            this._lastDocumentParentId = parentRowId;

                            // Rows under the header group by the document definition's
                            // classification name, or by the default classification name when none
                            // is mapped.
                            Pair<Integer, String> documentClassification = this._documentTypeClassifications
                                    .get(communicationTaskElementId);
                            if (documentClassification != null)
                            {
                                groupingName = documentClassification.second;
                            }
                            else
                            {
                                groupingName = DefaultDocumentClassificationName;
                            }
                        }
                        else if (!documentHeaderAdded)
                        {
                            // Without a header, document rows hang at level 0, and the next
                            // element finds no header to reuse.
                            parentRowId = null;
                            this._lastDocumentParentId = null;
                        }
                    }

                    boolean realizationAvailable = item.isExecutionAvailable() && item.addingEnabled();

                    if (hasExecution)
                    {
                        Integer thirdRowParentId = parentRowId;
                        // Execution rows go to level 0 when no parent exists, otherwise level 1
                        // under the header.
                        int executionLevel = parentRowId == null ? 0 : 1;
                        if (infoiInExecutionLevelCollection)
                        {
                            // Multi-execution documents with a detail entity get an extra level-1
                            // detail row, and their executions move to level 2 beneath it.
                            if ((isDocument || isDocumentWorkflow) && allowMultipleExecutionInCommunication
                                    && task.getDetailEntityId() != null)
                            {
                                // Dodajemy jego jego Detal Id (dla każdego CommTaskElementId) na następnym poziomie
                                // drzewa
                                DataRow dataRow = table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0,
                                        groupingName, parentRowId, realizationAvailable && !isReview, 1, null, audit, false, false));
                                thirdRowParentId = dataRow.getValueAsInt(this._rowIdColumnIndex);
                                executionLevel = 2;
                            }

                            while (communcationTaskExecutionIterator.hasNext())
                            {
                                CommunicationTaskExecution execution = communcationTaskExecutionIterator.next();
                                // In review, CRM task executions from other communications are
                                // left out.
                                if (!isCRMTask || !isReview || execution.isFromCurrentCommunication())
                                {
                                    // The action stays enabled except in audit outside audit
                                    // review when the task has no audit task.
                                    boolean availableExecutionOnReview = !(audit && !this._auditReview && auditTask == null);
                                    table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, execution, 0, groupingName,
                                            thirdRowParentId, availableExecutionOnReview, executionLevel, null, audit, true, false));
                                }
                            }
                        }
                    }
                    else if (task.isMandatory()
                            && (audit && !this._auditReview || !audit && !isReview
                                    && task.isAdditionalExecutionLevelDefined()))
                    {
                        // Reached for mandatory tasks without an execution, either in audit
                        // outside audit review, or outside audit and review when an extra level
                        // exists. Without a header, a placeholder row marks the missing
                        // realization under parentRowId.
                        if (!documentHeaderAdded)
                        {
                            table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0, groupingName,
                                    parentRowId, realizationAvailable, 0, null, audit, false, false));
                        }
                        else if (infoiInExecutionLevelCollection)
                        {
                            // Under a document header, only tasks with a detail entity that are
                            // not CRM tasks get a placeholder. Its level follows the parent. Audit
                            // info shows at level 0 outside audit, or at level 1 in audit.
                            if (task.getDetailEntityId() != null || !documentHeaderAdded)
                            {
                                if (!(isCRMTask && !hasExecution))
                                {
                                    table.loadDataRow(this.createRowWithDocumentsAndSurveys(item, currentTask, null, 0, groupingName,
                                            parentRowId, realizationAvailable && !audit, parentRowId == null ? 0 : 1, null, audit, parentRowId == null
                                                    && !audit || audit && parentRowId != null, false));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Consumes the given iterator of promotion executions. Each visible execution gets a level-1
     * row under parentRowId. Its linked surveys follow at level 2, with level-3 children for
     * multi-execution surveys. An optional linked documents header also goes at level 2, with
     * document executions at level 3. Sequences use the promotion type id, so these rows stay with
     * their promotion definition.
     */
    private void addConsumerPromotionSurveysAndDocuments(CommunicationExecution communicationExecution, DataTable table,
            CommunicationStepElement item, CommunicationTask task,
            Iterator<CommunicationTaskExecution> promotionTaskExecutionIterator, boolean isReview, Integer parentRowId, boolean audit, boolean splitByCurrentAndUpcoming)
            throws Exception
        {
            int currentStepDefinitionId = communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();
            this.findRowIdColumnIndex(table);
            while (promotionTaskExecutionIterator.hasNext())
            {
                CommunicationTaskExecution execution = promotionTaskExecutionIterator.next();
                List<CommunicationTask> linkedTaskList = execution.getLinkedTaskList();
                boolean surveyShouldBeShow = item.hasLinkedTaskToShow(communicationExecution, isReview, linkedTaskList, 
                        audit && !this._auditReview, null);
                // Completion also decides later whether a survey without an execution can still be
                // added.
                boolean isExecutionComplete = execution.getExecuteState().equals(CommunicationExecutionState.Completed);
                boolean shouldBeShow;
                // Sprawdzamy czy ConsumerPromotion (CRM) powinien zostać wyświetlony użytkownikowi.
                if (isExecutionComplete == false && execution.isFromCurrentSchedule() || execution.isFromCurrentCommunication()
                        || surveyShouldBeShow)
                {
                    // An execution shows when it is open in the current schedule, belongs to this
                    // communication, or has a linked survey to show. It must then also pass the
                    // mode check: outside review; from this communication outside audit review;
                    // with a survey to show; or in audit outside audit review.
                    if (!isReview || execution.isFromCurrentCommunication() && !this._auditReview || surveyShouldBeShow
                            || audit && !this._auditReview)
                    {
                        shouldBeShow = true;
                    }
                    else
                    {
                        shouldBeShow = false;
                    }
                }
                else
                {
                    shouldBeShow = false;
                }                
                if (shouldBeShow)
                {
                    String groupName;
                    Object[] rowData = this.createRowWithConsumerPromotion(item, task, execution, isReview, parentRowId, audit, splitByCurrentAndUpcoming);
                    DataRow row = table.loadDataRow(rowData);
                    Integer rowId = row.getValueAsInt(this._rowIdColumnIndex);
                    // Pobieramy identyfikator typu promocji (ConsumerPromotionType -> CommunicationTask -> EntityElementId)
                    int promotionTypeId = task.getEntityElementId();
                    CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();

                    // Pobieramy nazwę grupy nagłówka ankiety i dokuemnta.
                    groupName = taskDefinitionInfo == null ? null : taskDefinitionInfo.getGroupingName();

                    // Sorts the execution's own linked task list in place with the default
                    // comparator.
                    Collections.sort(linkedTaskList, CommunicationTaskComparator);
                    // Dla każdego CommunicationTask (znajdującego się w ConsumerPromotion)
                    for (CommunicationTask consumerPromotionLinkedTask : linkedTaskList)
                    {
                        // Linked tasks of content type 3 are handled as surveys here. Each
                        // non-deleted one yields at most one level-2 row.
                        if (! consumerPromotionLinkedTask.getState().equals(EntityState.Deleted) 
                                && consumerPromotionLinkedTask.getCommunicationContentTypeId() == 3)
                        {
                        	CommunicationTask auditTask = consumerPromotionLinkedTask.getAuditTask(); 
                            List<CommunicationTaskExecution> consumerPromotionSurveyCollection = communicationExecution
                                    .getTaskExecutions(EntityType.Survey.getValue(),
                                            consumerPromotionLinkedTask.getEntityElementId(), null,
                                            consumerPromotionLinkedTask.getLinkedEntityId(),
                                            consumerPromotionLinkedTask.getLinkedEntityElementId(), false, currentStepDefinitionId);
                            Iterator<CommunicationTaskExecution> surveysIterator = consumerPromotionSurveyCollection
                                    .iterator();
                            Integer surveyRowParentId = null;
                            boolean hasExecution = surveysIterator.hasNext();
                            boolean multipleExecution = consumerPromotionLinkedTask
                                    .isAllowMultipleExecutionInCommunication();
                            // The level-2 survey row is skipped only in review outside audit when
                            // the survey has no execution.
                            if (hasExecution || !isReview || audit)
                            {
                                CommunicationTaskExecution communicationTaskExecution;
                                // Single-execution surveys put their first execution on the
                                // level-2 row. Multi-execution surveys leave it empty and list
                                // every execution at level 3.
                                if (!multipleExecution && hasExecution)
                                {
                                	communicationTaskExecution = surveysIterator.next();
                                }
                                else
                                {
                                	communicationTaskExecution = null;
                                }
                                String taskName = (multipleExecution) ? null : consumerPromotionLinkedTask.getName();
                                CommunicationTaskDefinitionInfo consumerPromotionLinkedTaskDefinitionInfo = consumerPromotionLinkedTask.getTaskDefinitionInfo();
                                Integer surveyAvailabilityModeId = consumerPromotionLinkedTaskDefinitionInfo == null ? null
                                        : consumerPromotionLinkedTaskDefinitionInfo.getSurveyAvailabilityModeId();
                                // Without an execution, adding is off in audit outside audit
                                // review, in review, or when the promotion execution is complete
                                // and the survey availability mode is missing or not 5 or 6. An
                                // existing execution keeps adding on.
                                boolean surveyAdding = !(communicationTaskExecution == null && (audit && !this._auditReview || isReview || isExecutionComplete && 
                                        (consumerPromotionLinkedTaskDefinitionInfo == null || surveyAvailabilityModeId == null || 
                                        !(surveyAvailabilityModeId.equals(5) || surveyAvailabilityModeId.equals(6)))));
                                // In audit, the linked task's audit task supplies the row data
                                // when present. showAuditInfo is off only for multi-execution
                                // surveys that already have executions.
                                rowData = this.createRowWithDocumentsAndSurveys(item, auditTask != null & audit ? auditTask : consumerPromotionLinkedTask, communicationTaskExecution, promotionTypeId, groupName,
                                        rowId, surveyAdding, 2, taskName, audit, !multipleExecution || !hasExecution, splitByCurrentAndUpcoming);
                                row = table.loadDataRow(rowData);
                                surveyRowParentId = row.getValueAsInt(this._rowIdColumnIndex);
                            }
                            // Level-3 rows are built only under a level-2 row created above.
                            if (multipleExecution && surveyRowParentId != null && hasExecution)
                            {
                                while (surveysIterator.hasNext())
                                {
                                    CommunicationTaskExecution communicationTaskExecution;
                                    communicationTaskExecution = surveysIterator.next();
                                    String taskName = communicationTaskExecution.getName();
                                    boolean surveyAdding = !(communicationTaskExecution == null && (audit && !this._auditReview || isExecutionComplete));
                                    rowData = this.createRowWithDocumentsAndSurveys(item, auditTask != null & audit ? auditTask : consumerPromotionLinkedTask, communicationTaskExecution, promotionTypeId,
                                            groupName, surveyRowParentId, surveyAdding, 3, taskName, audit, true, splitByCurrentAndUpcoming);
                                    table.loadDataRow(rowData);
                                }
                            }
                        }
                    }

                    // Dodanie dokumentów powiązanych z ofertą
                    List<CommunicationTaskDefinitionInfo> linkedDocumentTaskInfoCollection = execution.getLinkedDocumentTaskInfoCollection();
                    if (linkedDocumentTaskInfoCollection != null)
                    {
                        boolean showLinkedDocuments = false;
                        
                        // Outside audit and review, the documents header shows when the execution
                        // has any available linked document. Otherwise it shows only when some
                        // linked document task already has executions.
                        boolean anyAvailableLinkedDocument = execution.isAnyAvailableLinkedDocument(communicationExecution.getCommunication());
                        showLinkedDocuments = !audit && !isReview && anyAvailableLinkedDocument;
                        
                        if (! showLinkedDocuments)
                        {
                            Iterator<CommunicationTask> consumerPromotionLinkedTaskIterator = linkedTaskList.iterator();
                            // Stops at the first non-deleted document task (content type 1) that
                            // has at least one execution.
                            while (showLinkedDocuments == false && consumerPromotionLinkedTaskIterator.hasNext())
                            {
                                CommunicationTask consumerPromotionLinkedTask = consumerPromotionLinkedTaskIterator.next();
                                if (! consumerPromotionLinkedTask.getState().equals(EntityState.Deleted)
                                        && consumerPromotionLinkedTask.getCommunicationContentTypeId() == 1)
                                {
                                    List<CommunicationTaskExecution> consumerPromotionDocumentCollection = communicationExecution
                                            .getTaskExecutions(EntityType.Document.getValue(),
                                                    consumerPromotionLinkedTask.getEntityElementId(), null,
                                                    consumerPromotionLinkedTask.getLinkedEntityId(),
                                                    consumerPromotionLinkedTask.getLinkedEntityElementId(), consumerPromotionLinkedTask.getDetailEntityId(),
                                                    consumerPromotionLinkedTask.getDetailEntityElementId(), null, currentStepDefinitionId);
                                    Iterator<CommunicationTaskExecution> documentsIterator = consumerPromotionDocumentCollection
                                            .iterator();
                                    showLinkedDocuments = documentsIterator.hasNext();
                                }
                            }
                        }
                        
                        if (showLinkedDocuments)
                        {
                                
                            // A start date after now marks the header as upcoming in sequence mode
                            // 4, which gives it the odd sub-sequence of its promotion type.
                            boolean isStartDateAfterNow = false;
                            // Sprawdzamy czy data rozpoczecia sprzedaży w definicji bloku nie wskazuje na to ze
                            // promocja jest nadchodzaca
                            if(taskDefinitionInfo != null && splitByCurrentAndUpcoming){
                            	zallatia.common.Date tempDate = taskDefinitionInfo.getStartDate();
                            	if(tempDate != null && tempDate.after(new zallatia.common.Date()))
            				    {
                            		isStartDateAfterNow = true;
            				     }
                            	else{
                            		isStartDateAfterNow = false;
                            	}
                            }                        	
                            // Adding documents under the header requires no review, no audit, and
                            // an incomplete execution or an available linked document.
                            rowData = this.createConsumerPromotionDocumentHeaderRow(item, !isReview && (! isExecutionComplete || anyAvailableLinkedDocument) && !audit, groupName,
                                    execution.getEntityId(), execution.getEntityElementId(), rowId, promotionTypeId, splitByCurrentAndUpcoming && isStartDateAfterNow);
                            row = table.loadDataRow(rowData);
                            Integer documentsParentRowId = row.getValueAsInt(this._rowIdColumnIndex);
                            for (CommunicationTask consumerPromotionLinkedTask : linkedTaskList)
                            {
                                if (! consumerPromotionLinkedTask.getState().equals(EntityState.Deleted) 
                                        && consumerPromotionLinkedTask.getCommunicationContentTypeId() == 1)
                                {
                                	CommunicationTask auditTask = consumerPromotionLinkedTask.getAuditTask(); 
                                    List<CommunicationTaskExecution> consumerPromotionDocumentCollection = communicationExecution
                                            .getTaskExecutions(EntityType.Document.getValue(),
                                                    consumerPromotionLinkedTask.getEntityElementId(), null,
                                                    consumerPromotionLinkedTask.getLinkedEntityId(),
                                                    consumerPromotionLinkedTask.getLinkedEntityElementId(), consumerPromotionLinkedTask.getDetailEntityId(),
                                                    consumerPromotionLinkedTask.getDetailEntityElementId(), null, currentStepDefinitionId);
                                    Iterator<CommunicationTaskExecution> documentsIterator = consumerPromotionDocumentCollection
                                            .iterator();
                                    while (documentsIterator.hasNext())
                                    {
                                        CommunicationTaskExecution communicationTaskExecution;
                                        communicationTaskExecution = documentsIterator.next();
                                        String taskName = communicationTaskExecution.getName();
                                        // The document row's action is disabled in audit when the
                                        // linked task has no audit task.
                                        boolean surveyAdding = !(audit && consumerPromotionLinkedTask.getAuditTask() == null);
                                        rowData = this.createRowWithDocumentsAndSurveys(item, auditTask != null & audit ? auditTask : consumerPromotionLinkedTask, communicationTaskExecution, promotionTypeId, groupName,
                                                documentsParentRowId, surveyAdding, 3, taskName, audit, true, splitByCurrentAndUpcoming);
                                        table.loadDataRow(rowData);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Builds one level-0 definition row per promotion task that points at a promotion definition
     * or is a local promotion type. It then passes that task's executions to
     * addConsumerPromotionSurveysAndDocuments with the definition row as parent. Sorting follows
     * the same modes as addCommunicationAspect.
     */
    private void addConsumerPromotions(CommunicationExecution communicationExecution, boolean isReview, DataTable table,
            CommunicationStepElement item, boolean audit) throws Exception
    {
        int currentStepDefinitionId = communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();
        List<CommunicationTask> taskList = item.getCommunicationTaskList();

        boolean splitByCurrentAndUpcoming = false;
        Integer communicationContentSequenceModeId = item.getCommunicationStepElementDefinition() == null ? 2 : 
                    item.getCommunicationStepElementDefinition().getCommunicationContentSequenceModeId();
        switch (communicationContentSequenceModeId.intValue())
        {
            case 1:
            {
                Collections.sort(taskList, CommunicationTaskByIdComparator);
                break;
            }
            // Mode 4 falls through to the mode 3 sort and also turns on the split into current and
            // upcoming groups.
            case 4:
            	splitByCurrentAndUpcoming = true;
            case 3:           
            {
                Collections.sort(taskList, CommunicationTaskByScheduleStartDateComparator);
                break;
            }
            default:
            {
                Collections.sort(taskList, CommunicationTaskComparator);
                break;
            }
        }
        this.findRowIdColumnIndex(table);
        Iterator<CommunicationTask> taskListIterator = taskList.iterator();
        while (taskListIterator.hasNext())
        {
            CommunicationTask task = taskListIterator.next();
            if (! task.getState().equals(EntityState.Deleted))
            {
                Integer detailEntityId = task.getDetailEntityId();
                Integer linkedEntityId = task.getLinkedEntityId();
                // Tasks with another detail entity, or with a linked entity but no detail entity,
                // produce no rows here.
                if (detailEntityId != null && detailEntityId.intValue() == EntityType.ConsumerPromotionDefinition.getValue()
                        || detailEntityId == null && linkedEntityId == null)
                {
                    // Pobieramy ConsumerPromotionCollection z CommunicationTask i dla każdego
                    Integer detailEntityElementId = task.getDetailEntityElementId();
                    List<CommunicationTaskExecution> promotionTaskExecutionCollection;
                    // No detail keys means a locally defined promotion type. Its executions are
                    // looked up by the task's element id instead of by detail element.
                    if (detailEntityId == null && detailEntityElementId == null)
                    {
                        promotionTaskExecutionCollection = communicationExecution.getLocalConsumerPromtionExecutions(task.getEntityElementId());
                    }
                    else
                    {
                        promotionTaskExecutionCollection = communicationExecution.getTaskExecutions(EntityType.ConsumerPromotion.getValue(),
                                detailEntityElementId, null, linkedEntityId, task.getLinkedEntityElementId(), false, currentStepDefinitionId);
                    }
                    // In review outside audit, or in audit review, definitions without an open
                    // realization in the current schedule are skipped entirely.
                    boolean isExecution = item.existOpenRealizationInCurrentSchedule(promotionTaskExecutionCollection, isReview, communicationExecution, audit && !this._auditReview);
                    if (isReview &&(! audit || this._auditReview) && ! isExecution)
                    {
                        // w trybie przprowadzania nie wyswietlaj
                        continue;
                    }
                    // A completed execution also counts as executed when the definition row
                    // chooses between the review and play icons.
                    boolean existsCompletedExecution = ! communicationExecution.getTaskExecutions(
                            EntityType.ConsumerPromotion.getValue(), detailEntityElementId,
                            CommunicationExecutionState.Completed, linkedEntityId, task.getLinkedEntityElementId(), false, currentStepDefinitionId).isEmpty();
                    boolean existsExecutionInCurrentSchedule = false;
                    // Sprawdzamy definicję czy istnieje jakakolwiek otwarta realizacja promocji z harmonogramu
                    Iterator<CommunicationTaskExecution> consumerPromtionIterator = promotionTaskExecutionCollection.iterator();
                    CommunicationTaskExecution linkedExecution;
                    // Stops at the first execution that comes from the current schedule.
                    while (existsExecutionInCurrentSchedule == false && consumerPromtionIterator.hasNext())
                    {
                        linkedExecution = consumerPromtionIterator.next();
                        existsExecutionInCurrentSchedule = linkedExecution.isFromCurrentSchedule();
                    }
                    Integer promotionTypeRowId;
                    // Dodajemy definicje promocji do listy
                    Object[] rowData = this.createRowWithConsumerPromotionDefinition(item, task, isExecution
                            || existsCompletedExecution, isReview, audit, existsExecutionInCurrentSchedule, splitByCurrentAndUpcoming);                    
                    // Tworzymy wiersz dla typu promocji
                    DataRow row = table.loadDataRow(rowData);

                    // The definition row's RowId becomes the ParentId of the promotion execution
                    // rows.
                    promotionTypeRowId = row.getValueAsInt(this._rowIdColumnIndex);

                    // Pobieramy iterator  z kolekcji realizacji promocji
                    Iterator<CommunicationTaskExecution> tasks = promotionTaskExecutionCollection.iterator();
                    this.addConsumerPromotionSurveysAndDocuments(communicationExecution, table, item, task,
                            tasks, isReview, promotionTypeRowId, audit, splitByCurrentAndUpcoming);
                }
            }
        }
    }

    /**
     * Dodanie informacji o niezdefiniowanych zadąnie CRM.
     * 
     * @param isReview
     *            Tryb przeprowadzania komunikacji.
     * @param table
     *            Tabela danych.
     * @param item
     *            Element kroku komunikacji.
     * @param undefinedCrmTaskExecutionsIterator
     *            Iterator po realizacjach niezdefiniowanych zadań CRM.
     */
    private void addUndefinedCRMTasks(boolean isReview, DataTable table, CommunicationStepElement item, Iterator<CommunicationTaskExecution> undefinedCrmTaskExecutionsIterator)
    {
        // The 'New' header uses task element id 0 and no task. It is added only outside review
        // when the element allows execution and adding.
        if (!isReview && item.isExecutionAvailable() && item.addingEnabled())
        {
            table.loadDataRow(this.createHeaderRow(item, 0, null));
        }

        while (undefinedCrmTaskExecutionsIterator.hasNext())
        {
            CommunicationTaskExecution undefinedCrmexecution = undefinedCrmTaskExecutionsIterator.next();
            // In review, only executions created in this communication are listed.
            if (isReview && !undefinedCrmexecution.isFromCurrentCommunication())
            {
                continue;
            }
            Object[] rowData = this.createRowWithUndefinedCRMTask(item, undefinedCrmexecution);
            table.loadDataRow(rowData);
        }
    }

    /*
     * Private methods
     */

    /**
     * Uzyskuje nazwę typu aktywności.
     * 
     * @param item
     *            Element kroku komunikacji.
     * @param activityDefinitionId
     *            Identyfikator definicji aktywności.
     * @return Nazwa typu aktywności.
     */
    private String buildActivityType(CommunicationStepElement item, Integer activityDefinitionId)
    {
        // Requires a step element definition. The result is the content type entity id followed by
        // the element id as text, where an activity definition id replaces the definition's
        // element id. Example: content type 3 with definition element 7 gives "37"; with activity
        // definition 12 it gives "312". Null when both ids are null.
        Integer entityElementId = item.getCommunicationStepElementDefinition().getEntityElementId();
        String activityType;
        if (entityElementId == null && activityDefinitionId == null)
        {
            activityType = null;
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            builder.append(item.getContentTypeEntityId());
            if (activityDefinitionId != null)
            {
                entityElementId = activityDefinitionId;
            }
            builder.append(entityElementId);
            activityType = builder.toString();
        }
        return activityType;
    }

    private void createColumns(DataTable table)
    {
        // Every row builder appends 36 values by position, so value 26 is LevelId, 27 is ParentId
        // and 28 is RowId. Adding, removing or moving a column needs the same change in each
        // builder.
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn stepElementIdColumn = new DataColumn("StepElementId");
        columns.add(stepElementIdColumn);

        DataColumn sequenceColumn = new DataColumn("Sequence");
        columns.add(sequenceColumn);

        DataColumn nameColumn = new DataColumn("Name");
        columns.add(nameColumn);

        DataColumn entityIdColumn = new DataColumn("EntityId");
        columns.add(entityIdColumn);

        DataColumn activityDefinitionIdColumn = new DataColumn("ActivityDefinitionId");
        columns.add(activityDefinitionIdColumn);

        DataColumn activityIdColumn = new DataColumn("ActivityId");
        columns.add(activityIdColumn);

        DataColumn activityIconIdColumn = new DataColumn("ActivityIconId");
        columns.add(activityIconIdColumn);

        DataColumn statusIconIdColumn = new DataColumn("StatusIconId");
        columns.add(statusIconIdColumn);

        DataColumn isExecutionAvailableColumn = new DataColumn("IsExecutionAvailable");
        columns.add(isExecutionAvailableColumn);

        DataColumn isHeaderColumn = new DataColumn("IsHeader");
        columns.add(isHeaderColumn);

        DataColumn taskNameColumn = new DataColumn("TaskName");
        columns.add(taskNameColumn);

        DataColumn isMandatoryColumn = new DataColumn("IsMandatory");
        columns.add(isMandatoryColumn);

        DataColumn communicationTaskIdColumn = new DataColumn("CommunicationTaskId");
        columns.add(communicationTaskIdColumn);

        DataColumn consumerPromotionTypeIdColumn = new DataColumn("ConsumerPromotionTypeId");
        columns.add(consumerPromotionTypeIdColumn);

        DataColumn rowBackgroundColorColumn = new DataColumn("RowBackgroundColor");
        columns.add(rowBackgroundColorColumn);

        DataColumn statusNameColumn = new DataColumn("StatusName");
        columns.add(statusNameColumn);

        DataColumn informationColumn = new DataColumn("Information");
        columns.add(informationColumn);

        DataColumn informationTextColorColumn = new DataColumn("InformationTextColor");
        columns.add(informationTextColorColumn);

        DataColumn linkedEntityIdColumn = new DataColumn("LinkedEntityId");
        columns.add(linkedEntityIdColumn);

        DataColumn linkedEntityElementIdColumn = new DataColumn("LinkedEntityElementId");
        columns.add(linkedEntityElementIdColumn);

        DataColumn activityTypeColumn = new DataColumn("ActivityType");
        columns.add(activityTypeColumn);

        DataColumn isReviewColumn = new DataColumn("IsReview");
        columns.add(isReviewColumn);

        DataColumn isConsumerPromotionColumn = new DataColumn("IsConsumerPromotion");
        columns.add(isConsumerPromotionColumn);

        DataColumn groupingNameColumn = new DataColumn("GroupingName");
        columns.add(groupingNameColumn);

        DataColumn actionButtonAvailabilityColumn = new DataColumn("ActionButtonAvailability");
        columns.add(actionButtonAvailabilityColumn);

        DataColumn levelIdColumn = new DataColumn("LevelId");
        columns.add(levelIdColumn);

        DataColumn parentIdColumn = new DataColumn("ParentId");
        columns.add(parentIdColumn);

        DataColumn rowIdColumn = new DataColumn("RowId");
        columns.add(rowIdColumn);

        DataColumn detailEntityIdColumn = new DataColumn("DetailEntityId");
        columns.add(detailEntityIdColumn);

        DataColumn detailEntityElementIdColumn = new DataColumn("DetailEntityElementId");
        columns.add(detailEntityElementIdColumn);

        DataColumn uiIsHeaderEditionEnabledColumn = new DataColumn("UIIsHeaderEditionEnabled");
        columns.add(uiIsHeaderEditionEnabledColumn);        
                
        DataColumn auditedTaskStatusIconIconColumn = new DataColumn("AuditedTaskStatusIconId");
        columns.add(auditedTaskStatusIconIconColumn);  
        
        DataColumn auditedActivityIdColumn = new DataColumn("AuditedActivityId");
        columns.add(auditedActivityIdColumn); 
        
        DataColumn proposedTaskExecutionColumn = new DataColumn("ProposedTaskExecution");
        columns.add(proposedTaskExecutionColumn); 
                
        DataColumn taskNameTextColorColumn = new DataColumn("TaskNameTextColor");
        columns.add(taskNameTextColorColumn); 
        
        DataColumn elementCountColumn = new DataColumn("ElementCount");
        columns.add(elementCountColumn); 
        
        table.loadColumns(columns);
    }

    /**
     * Builds the level-2 header that groups a promotion execution's linked documents under the
     * execution row consumerPromotionRowId. The promotion execution's entity keys fill the linked
     * entity columns.
     */
    private Object[] createConsumerPromotionDocumentHeaderRow(CommunicationStepElement item, 
            boolean documentUpadingAvailable, String groupingName, Integer consumerPromotionEntityId,
            Integer consumerPromotionEntityElementId, Integer consumerPromotionRowId, Integer consumerPromotionTypeId, boolean isStartDateAfterNow)
    {
        List<Object> vals = new ArrayList<>();

        vals.add(item.getCommunicationStepElementId());
        StringBuilder builder = new StringBuilder();
        builder.append(item.getSequence());
        builder.append(".");
        // Current rows get an even sub-sequence and upcoming rows an odd one. Example: element
        // sequence 2 with promotion type 5 gives 2.10 when current and 2.11 when upcoming.
        int subSequence = (isStartDateAfterNow ? 1 : 0) + consumerPromotionTypeId * 2;
        builder.append(subSequence);
        BigDecimal sequence = new BigDecimal(builder.toString());
        vals.add(sequence);
        vals.add(AddDocumentRowName);
        vals.add(EntityType.DocumentDefinition.getValue());
        vals.add(0);// ActivityDefinitionId
        vals.add(null);
        vals.add(null);
        vals.add(AddIconId);
        vals.add(item.isExecutionAvailable() ? 1 : 0);
        vals.add(0);// IsHeader
        vals.add(AddDocumentRowName);
        vals.add(0);// IsMandatory
        vals.add(null);
        vals.add(consumerPromotionTypeId);
        vals.add(ConsumerPromotionBackroundColor);
        vals.add(null);
        vals.add(null);
        vals.add(DefaultInformationColumnTextColor);
        vals.add(consumerPromotionEntityId);
        vals.add(consumerPromotionEntityElementId);
        vals.add(null);
        vals.add(2);
        vals.add(1);
        vals.add(groupingName);
        // ActionButtonAvailability is stored inverted: 0 when updating documents is allowed, 1
        // otherwise.
        vals.add(documentUpadingAvailable ? 0 : 1);
        vals.add(2);
        vals.add(consumerPromotionRowId);
        vals.add(this._currentRowId++);
        vals.add(null);
        vals.add(null);
        vals.add(0);
        vals.add(null);
        vals.add(null);
        vals.add(0);
        vals.add(null);
        vals.add(null);
        return vals.toArray();
    }

    /**
     * Builds the level-0 header of a document task, carrying the execution chosen by the caller in
     * single mode. Its Sequence is shared with other document rows of the same classification and
     * mandatory flag. Its grouping name comes from the classification map, or the default name.
     */
    private Object[] createDocumentHeaderRow(CommunicationStepElement item, int documentDefinitionId,
            CommunicationTask task, boolean uploadingDocumentAvailable,
            CommunicationTaskExecution communicationTaskExecution, Integer actionButtonIconId, boolean audit, boolean lack)
    {
        // Dla realizacji uwzględnionej w audicie
        CommunicationTaskExecution execution = audit && communicationTaskExecution != null && task.getAuditedCommunicationTaskId() != null ? communicationTaskExecution.getAuditExecution() : communicationTaskExecution;
        // True when the caller's execution has an audit counterpart. Such headers keep ActivityId
        // and an enabled action in audit review.
        boolean auditedExecution = audit && communicationTaskExecution != null && communicationTaskExecution.getAuditExecution() != null;
        List<Object> vals = new ArrayList<>();

        String name = item.getName();
        int entityId = task.getEntityElementId();

        int sequence = item.getSequence();
        String groupName;
        Pair<Integer, String> documentClassification = this._documentTypeClassifications.get(documentDefinitionId);
        Integer classificationId;
        if (documentClassification != null)
        {
            classificationId = documentClassification.first;
            groupName = documentClassification.second;
        }
        else
        {
            classificationId = -1;
            groupName = DefaultDocumentClassificationName;
        }
        int sequenceInt;
        if (task.isMandatory())
        {
            // The first header of a classification stores this element's sequence, and later ones
            // reuse it. Example: classification 4 first seen with sequence 2 makes a later element
            // with sequence 7 still get 2. -1 stands both for a missing classification and for a
            // missing entry.
            sequenceInt = this._documentClassificationObligatorySequence.get(classificationId, -1);
            if (sequenceInt == -1)
            {
                sequenceInt = sequence;
                this._documentClassificationObligatorySequence.append(classificationId, sequence);
            }
        }
        else
        {
            sequenceInt = this._documentClassificationAdditionalSequence.get(classificationId, -1);
            if (sequenceInt == -1)
            {
                sequenceInt = sequence;
                this._documentClassificationAdditionalSequence.append(classificationId, sequence);
            }
        }

        vals.add(item.getCommunicationStepElementId());
        BigDecimal seq = BigDecimal.valueOf(sequenceInt);
        vals.add(seq);
        vals.add(name);
        vals.add(item.getContentTypeEntityId());
        vals.add(entityId);
        vals.add(execution != null && (!audit || auditedExecution || task.getAuditedCommunicationTaskId() == null) ? execution.getEntityElementId() : null);
        vals.add(task.getIconId());

        Integer statusIconId = null;
        
        CommunicationLack communicationLack = task.getCommunicationLack();
        // The status icon comes only from the caller; the lack read above is used for the status
        // name instead.
        if (actionButtonIconId != null)
        {
        	statusIconId = actionButtonIconId;
        }
        vals.add(statusIconId);
        vals.add(item.isExecutionAvailable() ? 1 : 0);
        vals.add(0);// IsHeader
        vals.add(item.getName());
        vals.add(task.isMandatory() ? 1 : 0);
        vals.add(execution != null && execution.getCommunicationTaskId() != null ? execution.getCommunicationTaskId() : task.getCommunicationTaskId());
        vals.add(0);// ConsumerPromotionTypeId
        vals.add(DefaultBackroundColor);
        // StatusName shows the execution's name. Without an execution it shows the lack text when
        // a lack is flagged and exists.
        vals.add(communicationTaskExecution == null ? (lack && communicationLack != null ? communicationLack.getDisplayValue() : null) : communicationTaskExecution.getName());
        vals.add(null);// Information
        vals.add(DefaultInformationColumnTextColor);
        vals.add(task.getLinkedEntityId());// LinkedEntityId
        vals.add(task.getLinkedEntityElementId());// LinkedEntityElementId
        vals.add(null);// ActivityType
        boolean isRealiztionRealized = execution != null && execution.getExecuteState().equals(CommunicationExecutionState.Realized);
        vals.add(isRealiztionRealized ? 1 : 0);// IsExecutionFinised
        vals.add(0);// IsConsumerPromotion
        vals.add(groupName);// GroupName
        // Inverted flag: 0 enables the button when adding is allowed and either audit review is
        // off or the execution is audited.
        vals.add(uploadingDocumentAvailable && (!this._auditReview || auditedExecution) ? 0 : 1);
        vals.add(0);// LevelId
        vals.add(null);// ParentId
        vals.add(this._currentRowId++);// RowId
        vals.add(null);// DetailEntityId
        vals.add(null);// DetailEntityElementId
        vals.add(0);// uiIsHeaderEditionEnabled
        // The audited status icon is set only when audit and lack are both true: the realized icon
        // with an execution, the unrealized one without.
        if(audit && lack)
        {
            if (communicationTaskExecution != null)
            {
                statusIconId = RealizedAuditedTaskIconId;
            }
            else
            {
            	statusIconId = UnrealizedAuditedTaskIconId;
            }
        }
        else
        {
        	statusIconId = null;
        }
        vals.add(statusIconId);
        vals.add(audit && communicationTaskExecution != null ? communicationTaskExecution.getEntityElementId() : null);        
        vals.add(0);
        vals.add(this._stepPresentationModeId == 1 ? null : task.isMandatory() ?
                ManadtoryTaskTextColor : null);     
        vals.add(null);
        return vals.toArray();
    }

    /**
     * Builds the level-0 'New' row used to add a realization. task may be null for undefined CRM
     * tasks, which leaves the icon and task id empty. IsExecutionAvailable is fixed at 1, and
     * ActivityType is filled only for CRM task elements.
     */
    private Object[] createHeaderRow(CommunicationStepElement item, int communicationTaskElementEntityId,
            CommunicationTask task)
    {
        List<Object> vals = new ArrayList<>();

        vals.add(item.getCommunicationStepElementId());

        BigDecimal seq = BigDecimal.valueOf(item.getSequence());
        vals.add(seq);
        vals.add(item.getName());
        vals.add(item.getContentTypeEntityId());
        vals.add(communicationTaskElementEntityId);
        vals.add(null);
        vals.add(task == null ? null : task.getIconId());
        vals.add(null);
        vals.add(1);// addition = 1
        vals.add(0);// IsHeader
        vals.add(NewTranslate);
        vals.add(item.isMandatory() ? 1 : 0);
        vals.add(task == null ? null : task.getCommunicationTaskId());
        vals.add(0);// ConsumerPromotionTypeId
        vals.add(DefaultBackroundColor);
        vals.add(null);// Status name
        vals.add(null);// Information
        vals.add(DefaultInformationColumnTextColor);
        vals.add(null);// LinkedEntityId
        vals.add(null);// LinkedEntityElementId

        // CRMTasks
        boolean isCRMTask = item.getContentTypeEntityId().equals(EntityType.TaskDefinition.getValue());
        vals.add(isCRMTask ? this.buildActivityType(item, null) : null);
        vals.add(null);// IsExecutionFinised
        vals.add(0);// IsConsumerPromotion
        vals.add(item.getName());// GroupName
        vals.add(0);// uiActionButtonAvailability
        vals.add(0);// LevelId
        vals.add(null);// ParentId
        vals.add(this._currentRowId++);// RowId
        vals.add(null);// DetailEntityId
        vals.add(null);// DetailEntityElementId
        vals.add(0);// uiIsHeaderEditionEnabled
        vals.add(null);
        vals.add(null); 
        vals.add(0);       
        vals.add(null);        
        vals.add(null);
        return vals.toArray();
    }

    /**
     * Metoda tworzy wiersz danych dla oferty promocyjnej
     * 
     * @param item - element kroku 
     * @param task - zadanie komunikacji
     * @param execution - realizacja oferty promocyjnej
     * @param isReview - tryb przeprowadzania
     * @param rowId - identyfikator wiersza nadrzędnego
     * @param audit - Audit
     * @param splitPromotionAndLinkedDocument - czy rozdzielać na aktualne i nadchodzące
     */
    private Object[] createRowWithConsumerPromotion(CommunicationStepElement item, CommunicationTask task,
            CommunicationTaskExecution execution, boolean isReview, Integer rowId, boolean audit, boolean splitPromotionAndLinkedDocument) throws Exception
    {
        List<Object> vals = new ArrayList<>();

        vals.add(item.getCommunicationStepElementId());
        // Upcoming means the task definition's start date lies after now. It is checked only when
        // splitting is on.
        boolean isStartDateAfterNow = false;
        // Sprawdzamy czy nazwa grupującą nie jest związana z informacją o kampaniii o statusie nadchodzącym
        CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
    	if(taskDefinitionInfo != null && splitPromotionAndLinkedDocument){
    		zallatia.common.Date sellBeginningDate = taskDefinitionInfo.getStartDate();
    		if(sellBeginningDate != null && sellBeginningDate.after(new zallatia.common.Date()))
    		{
			    isStartDateAfterNow = true;
			}
    		else{
    			isStartDateAfterNow = false;
    		}
    	}
       
        StringBuilder builder = new StringBuilder();
        builder.append(item.getSequence());
        builder.append(".");
        // Same even and odd scheme as the definition row, keyed by the task's element id. An
        // execution row therefore gets the same sequence as its definition row.
        int subSequence = (isStartDateAfterNow ? 1 : 0) + task.getEntityElementId() * 2;
        builder.append(subSequence);
        BigDecimal sequence = new BigDecimal(builder.toString());
        vals.add(sequence);
        vals.add(item.getName());
        // EntityId, ActivityDefinitionId and ActivityId come from the execution, not from the
        // task.
        vals.add(execution.getEntityId());
        vals.add(execution.getCommunicationTaskEntityElementId());
        vals.add(execution.getEntityElementId());
        vals.add(null);
        vals.add(RealizedTaskIconId);
        Integer detailEntityElementId = task.getDetailEntityElementId();
        boolean shouldDisablePromotionRealization = this.shouldDisablePromotionRealization(detailEntityElementId);
        // IsExecutionAvailable
        vals.add(shouldDisablePromotionRealization || isReview || audit ? 0 : 1);
        vals.add(0);// IsHeader
        vals.add(execution.getName());// TaskName
        vals.add(task.isMandatory() ? 1 : 0);
        vals.add(task.getCommunicationTaskId());
        vals.add(task.getEntityElementId());// ConsumerPromotionTypeId
        vals.add(ConsumerPromotionBackroundColor);
        vals.add(execution.getAdditionalInformation());// StatusName
        vals.add(execution.getInformation());
        vals.add(DefaultInformationColumnTextColor);
        vals.add(null);// LinkedEntityId
        vals.add(null);// LinkedEntityElementId
        vals.add(null);// ActivityType
        vals.add(0);// IsExecutionFinised
        vals.add(1);// IsConsumerPromotion
        String groupName = taskDefinitionInfo == null ? null : taskDefinitionInfo.getGroupingName();
        vals.add(groupName);// GroupName
        // The action button is disabled (1) in audit. The row sits at level 1 under the definition
        // row rowId.
        vals.add(audit ? 1 : 0);
        vals.add(1);
        vals.add(rowId);
        vals.add(this._currentRowId++);// RowId
        vals.add(null);
        vals.add(null);
        vals.add(0);// uiIsHeaderEditionEnabled
        vals.add(null);
        vals.add(null);      
        vals.add(0); 
        vals.add(null);
        vals.add(null);
        return vals.toArray();
    }

    /**
     * Builds the level-0 row of a promotion task. Its status icon tells whether a realization can
     * be started, and its group name tells current from upcoming in split mode. isExecution is
     * true when an open realization or a completed execution exists.
     */
    private Object[] createRowWithConsumerPromotionDefinition(CommunicationStepElement item, CommunicationTask task,
    		boolean isExecution, boolean isReview, boolean audit, boolean isExecutionAvailableInCurrentSchedule, boolean splitCurrentAndUpcomming)
            throws Exception
    {
        int consumerPromotionTypeId = task.getEntityElementId();

        List<Object> vals = new ArrayList<>();

        vals.add(item.getCommunicationStepElementId());
        boolean isStartDateAfterNow = false;
        // Sprawdzamy czy nazwa grupującą nie jest związana z informacją o kampaniii o statusie nadchodzącym
        CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
    	if(taskDefinitionInfo != null && splitCurrentAndUpcomming){
    		zallatia.common.Date sellBeginningDate = taskDefinitionInfo.getStartDate();
    		if(sellBeginningDate != null && sellBeginningDate.after(new zallatia.common.Date()))
    		{
			    isStartDateAfterNow = true;
			}
    		else{
    			isStartDateAfterNow = false;
    		}
    	}
        StringBuilder builder = new StringBuilder();
        builder.append(item.getSequence());
        builder.append(".");
        int subSequence = (isStartDateAfterNow ? 1 : 0) + consumerPromotionTypeId * 2;
        builder.append(subSequence);
        BigDecimal sequence = new BigDecimal(builder.toString());
        vals.add(sequence);
        vals.add(item.getName());

        // DetailId i DetailElementId
        Integer detailEntityId;
        Integer detailEntityElementId;

        // Jesli detaliczne EntityId i EntityElementId są puste, oznacza to
        // ze jest to zdefiniowana lokalnie promocja
        boolean localPromotionDefinition = task.getDetailEntityId() == null && task.getDetailEntityElementId() == null;

        // Local definitions point at the promotion type itself: entity ConsumerPromotionType with
        // the type id as element.
        if (localPromotionDefinition)
        {
        	detailEntityId = EntityType.ConsumerPromotionType.getValue();
        	detailEntityElementId = consumerPromotionTypeId;
        }
        else
        {
        	detailEntityId = task.getDetailEntityId();
        	detailEntityElementId = task.getDetailEntityElementId();
        }
        
        vals.add(detailEntityId);
        // In audit or review a local definition leaves ActivityDefinitionId empty. Other
        // definitions keep their detail element id.
        vals.add(audit || isReview ? localPromotionDefinition ? null : detailEntityElementId : detailEntityElementId);

        vals.add(null);

        // IconId
        vals.add(task.getIconId() == null ? null : task.getIconId());

        String addConsumerPromotionText = task.getName();

        CommunicationLack communicationLack = task.getCommunicationLack();        
        // A single-mode task with an execution counts as done, unless its multiplicity is
        // OnceWithinTheScheduleLine and nothing is open in the current schedule. Example: single
        // mode, executed, that multiplicity, nothing open in this schedule gives false, so the row
        // can be started again.
        boolean onceModeExecution = !task.isAllowMultipleExecutionInCommunication() && isExecution && (taskDefinitionInfo == null || 
                taskDefinitionInfo.getMultiplicity() == null || isExecutionAvailableInCurrentSchedule || 
                taskDefinitionInfo.getMultiplicity() != ActionMultiplicityMode.OnceWithinTheScheduleLine);
        
        // Ikona 
        Integer statusIconId;
        // The review icon is shown when task definition info exists and the promotion is blocked,
        // done in single mode, or unavailable. Otherwise play is shown for single mode with info,
        // and add for multi mode or missing info.
        if (taskDefinitionInfo != null && (this.shouldDisablePromotionRealization(task.getDetailEntityElementId()) || onceModeExecution || !task.isExecutionAvailable()))
        {
            statusIconId = ReviewIconId;
        }
        else
        {
            statusIconId = taskDefinitionInfo != null && !task.isAllowMultipleExecutionInCommunication() ? PlayIconId : AddIconId;
        }
        
        
        vals.add(statusIconId);

        boolean shouldDisablePromotionRealization = this.shouldDisablePromotionRealization(task.getDetailEntityElementId());
        // IsExecutionAvailable
        vals.add(!shouldDisablePromotionRealization && task.isExecutionAvailable() && item.isExecutionAvailable() && !isReview && !audit ? 1
                        : 0);
        vals.add(0);// IsHeader
        vals.add(addConsumerPromotionText);
        vals.add(task.isMandatory() ? 1 : 0);
        vals.add(task.getCommunicationTaskId());
        vals.add(consumerPromotionTypeId);
        vals.add(DefaultBackroundColor);
        vals.add(null);// StatusName
        // Mandatory outside audit shows the obligatory text in its colour. Audit with a lack shows
        // the lack value. Everything else shows the optional text.
        vals.add(task.isMandatory() && !audit ? ObligatoryTask : (audit && communicationLack != null ?  communicationLack.getDisplayValue() : NotObligatoryTask));
        vals.add(task.isMandatory() && !audit ? ObligatoryTaskTextColor : NotObligatoryTaskTextColor);
        vals.add(null);// LinkedEntityId
        vals.add(null);// LinkedEntityElementId
        vals.add(null);// ActivityType
        vals.add(isReview);// IsReview
        vals.add(1);// IsConsumerPromotion
        String groupingName;
        if (taskDefinitionInfo == null)
        {
            // Without task definition info the group name is the promotion type name, read once
            // per type from the repository and cached.
            String groupName = this._loacalConsumerPromotionTypeNameCollection.get(consumerPromotionTypeId,
                    null);
            if (groupName == null)
            {
                if (this._consumerPromotionTypeRepository == null)
                {
                    this._consumerPromotionTypeRepository = new ConsumerPromotionTypeRepository();
                }
                groupName = this._consumerPromotionTypeRepository.getPromotionTypeName(consumerPromotionTypeId);
                this._loacalConsumerPromotionTypeNameCollection.append(consumerPromotionTypeId, groupName);
            }
            // Local types have no start date, so in split mode they always take the current
            // prefix.
            if (splitCurrentAndUpcomming) {
            	groupingName = CURRENT_TRANSLATE + " - " + groupName;
            } else {
            	groupingName = groupName;
            }
        }
        else
        {
        	// Example in split mode: a start date tomorrow and grouping name 'X' gives the
        	// upcoming prefix, then ' - ', then 'X'.
        	if(splitCurrentAndUpcomming){
        		StringBuilder groupNameBuilder = new StringBuilder();
        		if(isStartDateAfterNow){
        			groupNameBuilder.append(UPCOMMING_TRANSLATE);
        		}
        		else{
        			groupNameBuilder.append(CURRENT_TRANSLATE);
        		}
        		groupNameBuilder.append(" - ");
        		groupNameBuilder.append(taskDefinitionInfo.getGroupingName());
        		groupingName = groupNameBuilder.toString();
        	}
        	else
        	{
        		groupingName = taskDefinitionInfo.getGroupingName();
        	}
        }
        vals.add(groupingName);// GroupingName
        // ActionButtonAvailability
        vals.add(audit || isReview ? 1 : 0);
        // LevelId
        vals.add(0);
        // ParentId
        vals.add(null);
        // RowId
        vals.add(this._currentRowId++);
        // DetailEntityId
        vals.add(null);
        vals.add(null);
        vals.add(0);// uiIsHeaderEditionEnabled
        vals.add(null);
        vals.add(null);
        vals.add(0);
        vals.add(this._stepPresentationModeId == 1 ? null : task.isMandatory() ?
                ManadtoryTaskTextColor : null);     
        vals.add(null);
        return vals.toArray();
    }

    /**
     * Builds one row for a survey, document, workflow document, goal, offer presentation, CRM
     * task, or promotion-linked survey or document, with or without an execution. The kind comes
     * from the element's communication content type. A consumerPromotionTypeId other than 0 marks
     * rows under a promotion. A non-null taskName replaces the name chosen from execution, task or
     * element. uiActionButtonAvailability is written inverted into ActionButtonAvailability.
     */
    private Object[] createRowWithDocumentsAndSurveys(CommunicationStepElement item, CommunicationTask task,
            CommunicationTaskExecution communicationTaskExecution, Integer consumerPromotionTypeId, String groupingName,
            Integer parentId, boolean uiActionButtonAvailability, Integer levelId, String taskName, boolean audit, boolean showAuditInfo, boolean splitCurrentAndUpcomming)
            throws Exception
    {
        // Dla realizacji uwzględnionej w audicie
        CommunicationTaskExecution execution = audit && communicationTaskExecution != null && task.getAuditedCommunicationTaskId() != null ? communicationTaskExecution.getAuditExecution() : communicationTaskExecution;
        // True when the caller's execution has an audit counterpart. Such rows keep ActivityId and
        // an enabled button in audit review.
        boolean auditedExecution = audit && communicationTaskExecution != null && communicationTaskExecution.getAuditExecution() != null;
        List<Object> vals = new ArrayList<>();

        boolean isDocument = item.getCommunicationContentTypeId() == 1;
        boolean isDocumentWorkflow = item.getCommunicationContentTypeId() == 9;
        // Content types 3 and 8 count as surveys, and 7 and 10 as offer presentations, for the
        // flags used below.
        boolean isSurvey = item.getCommunicationContentTypeId() == 3 || item.getCommunicationContentTypeId() == 8;
        boolean isOfferPresentation = item.getCommunicationContentTypeId() == 7 || 
                item.getCommunicationContentTypeId() == 10;
        
        CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
        int sequence = item.getSequence();
        int entityId = task.getEntityElementId();
        // Documents take the shared per-classification sequence, keyed by the task's document
        // definition id, exactly as in createDocumentHeaderRow.
        if (isDocument || isDocumentWorkflow)
        {
            Pair<Integer, String> documentClassification = this._documentTypeClassifications.get(entityId);
            Integer classificationId;
            if (documentClassification != null)
            {
                classificationId = documentClassification.first;
            }
            else
            {
                classificationId = -1;
            }
            int sequenceInt;
            if (task.isMandatory())
            {
                int obligatorySequenceValue = this._documentClassificationObligatorySequence.get(classificationId, -1);
                if (obligatorySequenceValue == -1)
                {
                    this._documentClassificationObligatorySequence.append(classificationId, sequence);
                    sequenceInt = sequence;
                }
                else
                {
                    sequenceInt = obligatorySequenceValue;
                }
            }
            else
            {
                int additionalSequenceValue = this._documentClassificationAdditionalSequence.get(classificationId, -1);
                if (additionalSequenceValue == -1)
                {
                    this._documentClassificationAdditionalSequence.append(classificationId, sequence);
                    sequenceInt = sequence;
                }
                else
                {
                    sequenceInt = additionalSequenceValue;
                }
            }
            sequence = sequenceInt;
        }

        // A non-zero promotion type id places the row under a promotion.
        boolean isMatchedWithConsumerPromotion = consumerPromotionTypeId != 0 ? true : false;

        vals.add(item.getCommunicationStepElementId());
        CommunicationStepElementDefinition communicationStepElementDefinition = item
                .getCommunicationStepElementDefinition();
        BigDecimal seq;
        if (isMatchedWithConsumerPromotion)
        {
        	boolean isStartDateAfterNow = false;
        	if(taskDefinitionInfo != null && splitCurrentAndUpcomming){
        		zallatia.common.Date tempDate = taskDefinitionInfo.getStartDate();
        		if(tempDate != null && tempDate.after(new zallatia.common.Date()))
    		    {
        		    isStartDateAfterNow = true;
    		     }
        		else{
        			isStartDateAfterNow = false;
        		}
        	}            
            StringBuilder builder = new StringBuilder();
            builder.append(sequence);
            builder.append(".");
            // Example: element sequence 3 with promotion type 4 gives 3.8 for current rows and 3.9
            // for upcoming ones.
            int subSequence = (isStartDateAfterNow ? 1 : 0) + consumerPromotionTypeId * 2;
            builder.append(subSequence);
            seq = new BigDecimal(builder.toString());
        }
        else if (item.getCommunicationContentTypeId() == 3
                && communicationStepElementDefinition != null
                && communicationStepElementDefinition.getEntityElementId() == null && taskDefinitionInfo != null)
        {
            // Catalog surveys sort by catalog within the element. Example: sequence 5 with catalog
            // 12 gives 5.12.
            String surveyCatalogSequnce = String.valueOf(taskDefinitionInfo.getSurveyCatalogId());
            seq = new BigDecimal(sequence + "." + surveyCatalogSequnce);
        }
        else if (item.getCommunicationContentTypeId() == 7
                && communicationStepElementDefinition != null
                && communicationStepElementDefinition.getEntityElementId() == null && taskDefinitionInfo != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(sequence);
            builder.append(".");
            Integer offerPresentationCatalogId = taskDefinitionInfo.getOfferPresentationCatalogId();
            // A missing catalog id sorts as 99999, so sequence 5 gives 5.99999.
            builder.append(offerPresentationCatalogId == null ? 99999 : offerPresentationCatalogId.intValue());
            
            seq = new BigDecimal(builder.toString());
        }
        else
        {
            seq = BigDecimal.valueOf(sequence);
        }
        vals.add(seq);
        vals.add(item.getName());

        // Promotion rows report the document or survey definition entity, depending on the linked
        // task's content type, instead of the element's entity.
        vals.add(isMatchedWithConsumerPromotion ? task.getCommunicationContentTypeId() == 1 ? EntityType.DocumentDefinition.getValue()
                : EntityType.SurveyDefinition.getValue()
                : item.getContentTypeEntityId());

        vals.add(entityId);
        // ActivityId is hidden in audit when the task has an audited task id but the execution has
        // no audit execution.
        vals.add(execution != null && (!audit || auditedExecution || task.getAuditedCommunicationTaskId() == null) ? execution.getEntityElementId() : null);

        Integer iconId = execution == null ? null : execution.getTaskIconId();
        // Level-1 rows show no task icon when the execution supplies none.
        if (iconId == null && levelId != 1)
        {
            iconId = task.getIconId();
        }
        vals.add(iconId);
        
        String taskNameToAdd = taskName == null ? task.getName() : taskName;
        Integer actionButtonIconId = null;
        Integer detailEntityId = task.getDetailEntityId();

        // Execution path, taken outside audit or when the execution is audited.
        if (execution != null && (!audit || auditedExecution))
        {
            if (execution.getStatusIconId() != null) 
            {
                actionButtonIconId = execution.getStatusIconId();
            }

            if (isDocumentWorkflow) 
            {
                // A workflow document's status business icon, or its fallback, replaces the
                // execution's own status icon.
                Integer workflowDocumentIconId = this.getIconForWorkflowDocument(execution);
                if (workflowDocumentIconId != null) 
                {
                    actionButtonIconId = workflowDocumentIconId;
                }
            }
            // Nazwa zadania wynika z realizacji, zadania lub elementu kroku
            if (taskName == null && communicationTaskExecution != null) 
            {
                // Execution name for non-survey, non-promotion multi-execution tasks without a
                // detail entity, or for rows at level 2 and deeper. Task name for non-document
                // rows, or for document rows below level 0. Element name for level-0 document
                // rows.
                if (item.getContentTypeEntityId().intValue() != EntityType.SurveyDefinition.getValue()
                        && !isMatchedWithConsumerPromotion && detailEntityId == null
                        && task.isAllowMultipleExecutionInCommunication() || levelId.intValue() >= 2)
                {
                    taskNameToAdd = communicationTaskExecution.getName();
                }
                else if (!isDocument && !isDocumentWorkflow || !levelId.equals(0))
                {
                    taskNameToAdd = task.getName();
                }
                else
                {
                    taskNameToAdd = item.getName();
                }
            }
        }
        else if (!audit && task.getCommunicationLack() != null && !isOfferPresentation)
        {
            // Outside audit, a task with a lack shows the task name, except for offer
            // presentations.
            taskNameToAdd = task.getName();
        }
        else if (audit && communicationTaskExecution != null)
        {
            // Audit without an audit execution: the play icon when the task has an audited task
            // id, no icon otherwise. Naming follows the same rules as the execution path.
            actionButtonIconId = task.getAuditedCommunicationTaskId() == null ? null : PlayIconId;
            if (taskName == null && communicationTaskExecution != null)
            {
                if (item.getContentTypeEntityId().intValue() != EntityType.SurveyDefinition.getValue()
                        && !isMatchedWithConsumerPromotion && detailEntityId == null
                        && task.isAllowMultipleExecutionInCommunication() || levelId.intValue() >= 2)
                {
                    taskNameToAdd = communicationTaskExecution.getName();
                }
                else if (!isDocument && !isDocumentWorkflow || !levelId.equals(0))
                {
                    taskNameToAdd = task.getName();
                }
                else
                {
                    taskNameToAdd = item.getName();
                }
            }
        }
        else if (uiActionButtonAvailability)
        {                
            // No execution but an available button: the icon depends on the element's content type
            // entity.
            switch (EntityType.getType(item.getContentTypeEntityId()))
            {
                case DocumentDefinition:
                case SurveyDefinition:
                case ConsumerPromotionType:
                    // Add for multi-execution tasks, or for extra-level tasks at level 0, and play
                    // otherwise. Level-0 document rows without a given name use the element name.
                    actionButtonIconId = (taskDefinitionInfo != null && (taskDefinitionInfo
                            .isAllowMultipleExecutionInCommunication() || (task.isAdditionalExecutionLevelDefined() && levelId.equals(0))))
                                    ? AddIconId : PlayIconId;
                    taskNameToAdd = (isDocument || isDocumentWorkflow) && (levelId.equals(0)) && (taskName == null) ? item.getName() : taskNameToAdd;
                    break;
                case OfferPresentationType:
                    if (audit)
                    {                            
                        actionButtonIconId = ReviewIconId;
                    }
                    else
                    {
                        // Offer presentations take their icon from the linked presentation,
                        // falling back to the review icon in review mode.
                        actionButtonIconId = getStatusIconForOfferPresentation(task);                       
                        if (actionButtonIconId == null && this._isReview)
                        {
                            actionButtonIconId = ReviewIconId;
                        }
                    }
                    break;                        
                default:
                    actionButtonIconId = ReviewIconId;
                    break;
            }
        }
        else if (audit && taskNameToAdd == null)
        {
            // Audit rows with nothing else to show get the survey-not-available text.
            taskNameToAdd = LackOfSurveyName;
        }
        
        vals.add(actionButtonIconId);
        vals.add(item.isExecutionAvailable() ? 1 : 0);
        vals.add(0);// IsHeader
        vals.add(taskNameToAdd);
        vals.add(task.isMandatory() ? 1 : 0);
        // Only document rows use the execution's task id when present; others keep the task's id.
        vals.add(execution != null && isDocument && execution.getCommunicationTaskId() != null ? execution
                .getCommunicationTaskId() : task.getCommunicationTaskId());
        vals.add(consumerPromotionTypeId);
        // Promotion rows get the promotion background, rows below level 0 the slave colour, and
        // level-0 rows the default.
        Integer color;
        if (isMatchedWithConsumerPromotion)
        {
            color = ConsumerPromotionBackroundColor;
        }
        else if (!levelId.equals(0))
        {
            color = CustomColor.LIST_SLAVE_ROW_BACKGROUND_COLOR;
        }
        else
        {
            color = DefaultBackroundColor;
        }
        vals.add(color);
        Integer textColor = DefaultInformationColumnTextColor;
        String statusName;
        String information;
        if (isMatchedWithConsumerPromotion)
        {
            // Promotion documents (task content type 1) show the task definition name and the
            // execution-level element name. This expects an execution and task definition info.
            if (task.getCommunicationContentTypeId() == 1)
            {
                statusName = taskDefinitionInfo.getName();
                Integer executionLevelElementId = communicationTaskExecution.getDetailEntityElementId();
                if (executionLevelElementId != null)
                {
                    information = taskDefinitionInfo.getExecutionLevelElementName(
                            communicationTaskExecution.getDetailEntityId(), executionLevelElementId);
                }
                else
                {
                    information = null;
                }
            }
            else
            {
                // Ustawiamy informacje o obowiazkowości
                if (task.isMandatory())
                {
                    information = ObligatoryTask;
                    textColor = ObligatoryTaskTextColor;
                }
                else
                {
                    information = NotObligatoryTask;
                    textColor = NotObligatoryTaskTextColor;
                }
                statusName = null;
            }
        }
        else
        {
            information = null;
            statusName = null;
            if((isDocument || isDocumentWorkflow) && execution != null)
            {
                // Multi-execution documents at level 0 or without a detail element show only the
                // additional information. Otherwise the execution name also goes to StatusName.
                if (task.isAllowMultipleExecutionInCommunication() && (levelId.intValue() <= 0 || task.getDetailEntityElementId() == null))
                {
                    information = execution.getAdditionalInformation();
                }
                else
                {
                    statusName = execution.getName();
                    information = execution.getAdditionalInformation();
                }                
            }
            else
            {
                // Other rows: single-mode executions with a detail element show the execution
                // name. Offer presentations with a lack show the lack text instead.
                if (communicationTaskExecution != null && task.getDetailEntityElementId() != null && ! task.isAllowMultipleExecutionInCommunication())
                {   
                    statusName = communicationTaskExecution.getName();
                }
                else if (isOfferPresentation && task.getCommunicationLack() != null)
                {
                    // Ustawiamy informację o braku
                    information = task.getCommunicationLack().getDisplayValue();
                }
            }
        }

        vals.add(statusName);
        vals.add(information);// Information
        vals.add(textColor);// InformationTextColor
        vals.add(task.getLinkedEntityId());// LinkedEntityId
        vals.add(task.getLinkedEntityElementId());// LinkedEntityElementId
        vals.add(item.getContentTypeEntityId().equals(EntityType.TaskDefinition.getValue()) ? this
                .buildActivityType(item, null) : null);
        
        // True only for an execution in Realized state, after the audit substitution above.
        boolean isExecutionFinished = execution == null || !execution.getExecuteState().equals(
                                CommunicationExecutionState.Realized) ? false : true;
        
        vals.add(isExecutionFinished ? 1 : 0);// IsExecutionFinished
        vals.add(isMatchedWithConsumerPromotion ? 1 : 0);// IsConsumerPromotion
        vals.add(groupingName);// GroupingName
        // 0 enables the button: it must be requested, and audit review must be off, or the
        // execution is audited, or the icon is the review icon.
        vals.add(uiActionButtonAvailability && (!this._auditReview || auditedExecution || actionButtonIconId != null && actionButtonIconId.equals(ReviewIconId)) ? 0 : 1);// ActionButtonAvailability
        vals.add(levelId);// levelId
        vals.add(parentId);// parentId
        vals.add(this._currentRowId++);// RowId
        vals.add(detailEntityId);
        Integer detailEntitielementId = task.getDetailEntityElementId();
        vals.add(detailEntitielementId);
        // Header edition applies to surveys whose execution level is above PartyRole, or that have
        // no task definition info, and that have no detail element.
        boolean uiIsHeaderAccessible = isSurvey && (taskDefinitionInfo == null || taskDefinitionInfo
                .getExecutionLevelId().intValue() > SurveyExecutionLevel.PartyRole.getLevelId())
                && detailEntitielementId == null;
        vals.add(uiIsHeaderAccessible ? 1 : 0);
        
        Integer statusIconIcon;
        // Audited icons appear only when the caller asks for audit info. Offer presentations
        // derive theirs from compliance, other rows from whether an execution exists.
        if (audit && showAuditInfo)
        {
            if(isOfferPresentation)
            {
            	statusIconIcon = getStatusIconForOfferPresentationInAudit(task);
            }
            else
            {
                if (communicationTaskExecution != null)
                {
                    statusIconIcon = RealizedAuditedTaskIconId;
                }
                else
                {
                	statusIconIcon = UnrealizedAuditedTaskIconId;
                }
            }
        }
        else
        {
        	statusIconIcon = null;
        }
        vals.add(statusIconIcon);   
        vals.add(audit && communicationTaskExecution != null ? communicationTaskExecution.getEntityElementId() : null);        
        // 1 when the execution is interim, else 0.
        vals.add(communicationTaskExecution != null && communicationTaskExecution.isInterim() ? 1 : 0);
        Integer fontColor;
        // Mode 1 disables the colour. Otherwise mandatory tasks are coloured at level 0, and at
        // level 1 when the mandatory mode id is 1 and an extra level exists. That level-1 case
        // expects task definition info.
        if (this._stepPresentationModeId == 1)
        {
            fontColor = null;
        }
        else if (task.isMandatory() && (levelId.equals(0) || 
        		(levelId.equals(1) && 
        				taskDefinitionInfo.getActionMandatoryModeId().intValue() == 1 && 
        				task.isAdditionalExecutionLevelDefined())))
        {
            fontColor = ManadtoryTaskTextColor;
        }
        else
        {
            fontColor = null;
        }
        // For CRM task definitions flagged by shouldColoringCRMTask the colour is recomputed:
        // mandatory tasks without an execution added in this communication are coloured.
        if (item.getContentTypeEntityId().intValue() == EntityType.TaskDefinition.getValue() && this.shouldColoringCRMTask(entityId))
        {
            if (this._stepPresentationModeId == 1)
            {
                fontColor = null;
            }
            else if (task.isMandatory() && (communicationTaskExecution == null || ! communicationTaskExecution.isAddInCurrentCommunication()))
            {
                fontColor = ManadtoryTaskTextColor;
            }
            else
            {
                fontColor = null;
            }
        }        
        vals.add(fontColor); 
        
        String elementCount;
        // For offer presentation content type 7, ElementCount shows the message count pair as
        // first/second. Example: (3, 10) gives "3/10".
        if (taskDefinitionInfo != null && taskDefinitionInfo.getOfferPresentationContentTypeId() != null &&
                taskDefinitionInfo.getOfferPresentationContentTypeId().intValue() == 7)
        {
            if (taskDefinitionInfo.isRefreshMessageCount())
            {
                // _currentStep is set only while fillDataTable walks the elements, so this refresh
                // needs the builder to run inside that loop.
                this._currentStep.refreshMessageCount(taskDefinitionInfo);
            }
            
            Pair<Integer, Integer> messageCount = taskDefinitionInfo.getMessageCount();
            if (messageCount != null)
            {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(messageCount.first);
                stringBuilder.append("/");
                stringBuilder.append(messageCount.second);
                elementCount = stringBuilder.toString();
            }
            else
            {
                elementCount = null;
            }
        }
        else
        {
            elementCount = null;
        }
        vals.add(elementCount);
        return vals.toArray();
    }

    /**
     * Builds a level-0 row for a CRM task execution whose element has no defined task.
     * ActionButtonAvailability is fixed at 1, and CommunicationTaskId stays empty.
     */
    private Object[] createRowWithUndefinedCRMTask(CommunicationStepElement item,
            CommunicationTaskExecution undefinedCRMTaskExecution)
    {
        List<Object> vals = new ArrayList<>();

        vals.add(item.getCommunicationStepElementId());
        BigDecimal seq = BigDecimal.valueOf(item.getSequence());
        vals.add(seq);
        vals.add(item.getName());
        vals.add(item.getContentTypeEntityId());
        vals.add(undefinedCRMTaskExecution.getCommunicationTaskEntityElementId());// TaskDefinitionId
        vals.add(undefinedCRMTaskExecution.getEntityElementId());// TaskId
        Integer activityIconId = null;
        // Task definition ids 1 to 5 map to fixed activity icons; other ids leave the icon empty.
        switch (undefinedCRMTaskExecution.getCommunicationTaskEntityElementId())
        {
            case 1:
                activityIconId = 1033;
                break;

            case 2:
                activityIconId = 1031;
                break;

            case 3:
                activityIconId = 1027;
                break;

            case 4:
                activityIconId = 1279;
                break;

            case 5:
                activityIconId = 1276;
                break;

            default:
                break;
        }
        vals.add(activityIconId);
        vals.add(undefinedCRMTaskExecution.getStatusIconId() == null ? null : undefinedCRMTaskExecution.getStatusIconId());
        vals.add(item.isExecutionAvailable() ? 1 : 0);
        vals.add(0);// IsHeader
        vals.add(undefinedCRMTaskExecution.getName());
        vals.add(item.isMandatory() ? 1 : 0);
        vals.add(null);// CommunicationTaskId
        vals.add(0);// ConsumerPromotionTypeId
        vals.add(DefaultBackroundColor);
        vals.add(null);// StatusName
        vals.add(null);// Information
        vals.add(DefaultInformationColumnTextColor);// InformationTextColor
        vals.add(null);// LinkedEntityId
        vals.add(null);// LinkedEntityElementId
        String activityType = this.buildActivityType(item, undefinedCRMTaskExecution
                .getCommunicationTaskEntityElementId());
        vals.add(activityType);
        vals.add(0);// IsExecutionFinished
        vals.add(0);// IsConsumerPromotion
        vals.add(item.getName());
        vals.add(1);// ActionButtonAvailability
        vals.add(0);// LevelId
        vals.add(null);
        vals.add(this._currentRowId++);
        vals.add(null);// DetailEntityId
        vals.add(null);// DetailEntityElementId
        vals.add(0);// uiIsHeaderEditionEnabled
        vals.add(null);
        vals.add(null);        
        vals.add(0);        
        vals.add(null);  
        vals.add(null);
        return vals.toArray();
    }

    /**
     * Resolves which execution to list, builds the table and walks the current step's elements in
     * order. Throws LibraryException when no execution remains. Per-call state (row counter,
     * sequence caches, previous element and document parent) is reset before the walk. The
     * classification map is loaded only on the first call.
     */
    private IData fillDataTable(EntityData entityData, Entity entity, CommunicationExecution communicationExecution)
            throws Exception
    {
        EntityField currentCommunicationType = new EntityField(entity, "UICommunicationCurrentTypeId");
        Integer currentCommunicationTypeId = (Integer) entityData.getValue(currentCommunicationType);
        // Audit mode is chosen when UICommunicationCurrentTypeId equals AuditMode or the execution
        // has no current step. _auditReview takes the review flag of this execution's
        // communication, read before the audited execution replaces it.
        if (communicationExecution != null && ((currentCommunicationTypeId != null && currentCommunicationTypeId == AuditMode)
                || communicationExecution.getCurrentStep() == null))
        {
            communicationExecution.setUICommunicationCurrentTypeId(AuditMode);
            this._auditReview = communicationExecution.getCommunication().isReview();
            communicationExecution = communicationExecution.getAuditedCommunicationExecution();
        }
        else if (communicationExecution != null)
        {
        	// Outside audit the requested type is stored back as given, which may be null.
        	communicationExecution.setUICommunicationCurrentTypeId(currentCommunicationTypeId);
            this._auditReview = false;
        }
        
        // Reached with null when the entity data holds no execution or no audited execution exists.
        if (communicationExecution == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
                    "Nie odnaleziono encji wykonania komunikacji (CommunicationExecution) w żądanych danych",
                    ContextType.Error));
        }
        // Review and audit flags come from the execution now being listed, which in audit mode is
        // the audited one.
        boolean isReview = communicationExecution.getCommunication().isReview();
        this._isReview = isReview;
        boolean audit = communicationExecution.isAudit();
        
        // Tworzymy obiekt wypełnionej tabeli i przypisujemy go do danych
        DataTable table = new DataTable();
        this.createColumns(table);

        // Loaded once per instance from the first request's DocumentClassificationDefinitionId,
        // then reused by later calls.
        if (this._documentTypeClassifications == null)
        {
            DocumentDefinitionRepository documentRepo = new DocumentDefinitionRepository(null);
            Integer documentClassificationDefinitionId = (Integer) entityData.getValue(EntityType.DocumentClassificationDefinition.getEntity(),
                    "DocumentClassificationDefinitionId");
            this._documentTypeClassifications = documentRepo
                    .getDocumentDefinitionClassification(documentClassificationDefinitionId);
        }
        this._documentClassificationObligatorySequence.clear();
        this._documentClassificationAdditionalSequence.clear();
        // RowIds restart at 1 for each table.
        this._currentRowId = 1;
        this._lastAddedStepElement = null;
        this._lastDocumentParentId = null;
        CommunicationStep currentStep = communicationExecution.getCurrentStep();
        if (currentStep != null)
        {
        	this._currentStep = currentStep;
        	this._stepPresentationModeId = currentStep.getCommunicationStepDefinition().getPresentationModeId();
            int currentStepDefinitionId = currentStep.getCommunicationStepDefinitionId();
            Iterator<CommunicationStepElement> stepItems = currentStep.getCommunicationStepElementList().iterator();
            while (stepItems.hasNext())
            {
                CommunicationStepElement item = stepItems.next();
                // Deleted elements and sales promotion definition elements add no rows.
                if (!item.getState().equals(EntityState.Deleted)
                        && item.getContentTypeEntityId().intValue() != EntityType.SalesPromotionDefinition.getValue())
                {
                    // Dla każdego CommunicationStepElement
                    if (item.getContentTypeEntityId().intValue() == EntityType.TaskDefinition.getValue()
                            && item.getCommunicationStepElementDefinition().getEntityElementId() == null)
                    {
                        // Jesli jest to niezdefiniowane zadanie CRM
                        List<CommunicationTaskExecution> communicationTaskExecutonCollection = communicationExecution
                                .getTaskExecutions(item.getStepElementEntityId(), null, null, null, null, false, currentStepDefinitionId);
                        
                        // Undefined CRM elements, whose definition has no element id, list the
                        // executions found for the element entity with no task element id.
                        this.addUndefinedCRMTasks(isReview, table, item,
                                communicationTaskExecutonCollection.iterator());
                    }
                    else if (item.getContentTypeEntityId().intValue() == EntityType.ConsumerPromotionType.getValue())
                    {
                        this.addConsumerPromotions(communicationExecution, isReview, table, item, audit);
                    }
                    else
                    {                    	
                        this.addCommunicationAspect(communicationExecution, isReview, table, item, audit);
                    }
                    // Set only for processed elements, so a skipped element does not break a
                    // document and workflow-document header pair.
                    this._lastAddedStepElement = item;
                }
            }
        }
        // Cleared after the loop so no step is kept between calls.
        this._currentStep = null;
        return new Data(table);
    }

    /**
     * Inicjalizuje indeks dla kolumny z identyfikatorem wiersza.
     * 
     * @param table
     *            Tabela danych.
     */
    private void findRowIdColumnIndex(DataTable table)
    {
        // Resolved on first use only; later calls reuse the cached index.
        if (this._rowIdColumnIndex == -1)
        {
            this._rowIdColumnIndex = table.getColumns().getColumnIndex("RowId");
        }
    }

    /**
     * Uzyskuje identyfikator ikony statusu dla dokumentu obiegowego.
     * 
     * @param execution
     *            Realizacja komunikacji.
     * @return Identyfikator ikony statusu dla dokumentu obiegowego.
     */
    private Integer getIconForWorkflowDocument(CommunicationTaskExecution execution)
    {
        // The status's business icon wins. Otherwise executions from, or added in, this
        // communication get the realized icon, and others get the review icon.
        Integer statusIconId = EntityElementBusinessIconCache.getInstance().getBusinessIcon(EntityType.Status.getValue(), execution.getStatusId(), "IconId");
        if (statusIconId == null)
        {
            if (execution.isFromCurrentCommunication() || execution.isAddInCurrentCommunication())
            {            
                statusIconId = RealizedTaskIconId;
            }
            else
            {
                statusIconId = ReviewIconId;
            }
        }
        return statusIconId;
    }

    /**
     * Uzyskuje aktualny stan przedstawienia oferty promocyjnej.
     * 
     * @param task
     *            Definicja zadania komunikacji.
     * @return Identyfikator ikony stanu przedstawienia oferty promocyjnej.
     */
    private Integer getStatusIconForOfferPresentation(CommunicationTask task)
    {
    	Integer statusIconId = null;
        // Only an OfferPresentation linked object yields an icon; anything else, including null,
        // returns null. The presentation is expected to have a definition and a type.
        Object object = task.getLinkedObject();
        if (object instanceof OfferPresentation)
        {
            OfferPresentation offerPresentation = (OfferPresentation) object;
            OfferPresentationDefinition definition = offerPresentation.getOfferPresentationDefinition();
            OfferPresentationType type = definition.getOfferPresentationType();
            OfferPresentationResultMode resultMode = type.getOfferPresentationResultMode();
            Integer contentTypeId = type.getOfferPresentationContentTypeId();
            // Content type 6 gives no icon in automatic and none modes, and one of two fixed icons
            // by compliance in manual mode. Otherwise compliance gives the realized icon.
            // Non-compliance gives the review icon, except automatic mode outside review, which
            // gives play.
            switch (resultMode)
            {
                case Automatic:
                {
                    if (contentTypeId.intValue() == 6)
                    {
                        statusIconId = null;
                    }
                    else
                    {
                        Boolean iscompliant = offerPresentation.getIsCompliant();
                        if (iscompliant != null && iscompliant.booleanValue() == true)
                        {
                            statusIconId = RealizedTaskIconId;
                        }
                        else
                        {
                        	statusIconId = this._isReview ? ReviewIconId : PlayIconId;
                        }
                    }
                    break;
                }
                case Manual:
                {
                	if (contentTypeId.intValue() == 6)
                    {
                        statusIconId = offerPresentation.getIsCompliant() != null && 
                                offerPresentation.getIsCompliant() == true ? 1890 : 1891;
                    }
                    else
                    {
                    	statusIconId = offerPresentation.getIsCompliant() != null && 
                                offerPresentation.getIsCompliant() == true ? RealizedTaskIconId : ReviewIconId;
                    }
                    break;
                }
                case None:
                {
                	statusIconId = (contentTypeId == 6) ? null : ReviewIconId;
                    break;
                }
            }
        }

        return statusIconId;
    }
    
    /**
     * Uzyskuje status ikony dla oferty promocyjnej
     * 
     * @param task - Definicji zadania
     */
    private Integer getStatusIconForOfferPresentationInAudit(CommunicationTask task)
    {
        Integer statusIconId = null;
        // Here a missing definition returns null. Compliance picks the realized or unrealized
        // audited icon, with no icon for the none mode or for automatic content type 6.
        Object object = task.getLinkedObject();
        if(object instanceof OfferPresentation)
        {
            OfferPresentation offerPresentation = (OfferPresentation) object;
            OfferPresentationDefinition definition = offerPresentation.getOfferPresentationDefinition();
            if(definition != null)
            {
	            OfferPresentationType type = definition.getOfferPresentationType();
	            OfferPresentationResultMode resultMode = type.getOfferPresentationResultMode();
	            Integer contentTypeId = type.getOfferPresentationContentTypeId();
	            Boolean iscompliant = offerPresentation.getIsCompliant();
	            switch (resultMode)
	            {
	                case Automatic:
	                {
	                    if (contentTypeId.intValue() == 6)
	                    {
	                        statusIconId = null;
	                    }
	                    else
	                    {
	                        statusIconId = (iscompliant != null && iscompliant.booleanValue() == true) ? RealizedAuditedTaskIconId : UnrealizedAuditedTaskIconId;
	                    }
	                    break;
	                }
	                case Manual:
	                {
                        statusIconId = (iscompliant != null && iscompliant.booleanValue() == true) ?  RealizedAuditedTaskIconId :  UnrealizedAuditedTaskIconId;
	                    break;
	                }
	                case None:
	                {
	                    statusIconId = null;
	                    break;
	                }
	            }
            }
        }
        return statusIconId;
    }

    /**
     * Expects the iterator at the start. Scans forward until an execution with IsEffective 1, then
     * rewinds to the start, so the caller can still read the list from the first execution.
     */
    private boolean hasEffective(ListIterator<CommunicationTaskExecution> communcationTaskExecutionIterator)
    {
        boolean hasEffective = false;
        while (hasEffective == false && communcationTaskExecutionIterator.hasNext())
        {
            CommunicationTaskExecution execution = communcationTaskExecutionIterator.next();
            if (execution.getIsEffective() != null && execution.getIsEffective().equals(1))
            {
                hasEffective = true;
            }
            else
            {
                hasEffective = false;
            }
        }
        while (communcationTaskExecutionIterator.hasPrevious())
        {
            communcationTaskExecutionIterator.previous();
        }
        return hasEffective;
    }

    /**
     * Przestawia stan iteratora wykonań na początek i zwraca informację, czy praca z realizacji komunikacji została
     * wykonana,
     * 
     * @param communcationTaskExecutionIterator
     *            Iterator po wykonaniach.
     * @return Informacja, czy praca z realizacji komunikacji została wykonana.
     */
    private boolean hasExecution(ListIterator<CommunicationTaskExecution> communcationTaskExecutionIterator)
    {
        // In audit review only executions with an audit execution count, and the forward scan is
        // undone by rewinding. Outside audit review the answer is whether a next element exists,
        // and the iterator does not move.
        boolean hasExecution = false;
        if (this._auditReview)
        {
            // W trybie przeglądu audytu uwzględniane są tylko realizacje mające pozycję w audycie.
            while (hasExecution == false && communcationTaskExecutionIterator.hasNext())
            {
                CommunicationTaskExecution execution = communcationTaskExecutionIterator.next();
                if (execution.getAuditExecution() != null)
                {
                	// Pozycja ma realizację w audiicie
                    hasExecution = true;
                }
                else
                {
                    hasExecution = false;
                }
            }
            while (communcationTaskExecutionIterator.hasPrevious())
            {
                communcationTaskExecutionIterator.previous();
            }
        }
        else
        {
            hasExecution = communcationTaskExecutionIterator.hasNext();
        }
        return hasExecution;
    }

    /**
     * Sprawdza, czy zdefiniowane zadanie CRM powinno zostać pokolorowane.
     * 
     * @param taskDefinitionId
     *            Identyfikator definicji zadania CRM.
     * @return Informacja, czy zdefiniowane zadanie CRM powinno zostać pokolorowane.
     * @throws Exception
     */
    private boolean shouldColoringCRMTask(Integer taskDefinitionId) throws Exception
    {
        // Computed once per taskDefinitionId and cached for the lifetime of the instance.
        this._shouldColoring = this._shouldColoringByTaskDefinition.get(taskDefinitionId);
        // Example: app parameter 74 for this definition holding -3338 caches true. A missing,
        // empty or different value caches false.
        if (this._shouldColoring == null)
        {
            this._shouldColoring = false;

            Integer priorityId = null;
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
            IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
                    74, taskDefinitionId);
            if (appParameterValue != null && appParameterValue.hasValue())
            {
            	priorityId = appParameterValue.getValueAsInt();
            }

            if (priorityId != null && priorityId.intValue() == -3338)
            {
            	this._shouldColoring = true;
            }
            this._shouldColoringByTaskDefinition.put(taskDefinitionId, this._shouldColoring);
        }

        return this._shouldColoring;
    }

    /**
     * True when the definition id is in the automatic central contract definitions. A null id
     * gives false without loading the list.
     */
    private boolean shouldDisablePromotionRealization(Integer definitionId) throws Exception
    {
        // Ogranicz uprawnienia do zadań ze zdefiniowaną automatyczną umową 
        boolean disablePromotionRealization = false;
        if (definitionId != null)
        {
            if (this._automaticCentralContractsDefinitions == null)
            {
                ConsumerPromotionDefinitionRepository definitionRepo = new ConsumerPromotionDefinitionRepository(null);
                this._automaticCentralContractsDefinitions = definitionRepo.getAutomaticCentralContractsDefinitions();
            }
            if (this._automaticCentralContractsDefinitions != null && 
                    this._automaticCentralContractsDefinitions.contains(definitionId))
            {
                disablePromotionRealization = true;
            }
            else
            {
                disablePromotionRealization = false;
            }
        }
        return disablePromotionRealization;
    }

}
