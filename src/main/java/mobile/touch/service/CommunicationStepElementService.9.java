package mobile.touch.service;

import android.annotation.SuppressLint;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.entity.EntityState;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUserInfo;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;

/**
 * Keeps the integer-keyed maps as plain Map without the Android lint warning.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
    private static final int SalesPromotionDefinitionEntityId = EntityType.SalesPromotionDefinition.getValue();

    /**
     * Entity element id given to the communication goal task, which is built without a task
     * definition info.
     */
    private static final Integer CommunicationTaskEntityElementIdForCommunicationGoal = -1;

    private final CommunicationExecution _communicationExecution;

    /**
     * Both task-list builders scan this whole map and filter by entity id, so it must be filled
     * before they run.
     */
    private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;

    /**
     * Catalog ids claimed by independent elements; they are excluded from the general offer
     * presentation element.
     */
    private List<Integer> _independentOfferPresentationCatalogIdCollection;

    /**
     * Presentation ids claimed by independent elements; excluded the same way.
     */
    private List<Integer> _independentOfferPresentationIdCollection;

    private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;

    /**
     * Searched only by the document type lookup; it starts empty.
     */
    private final List<CommunicationStepElementDefinition> _possibleStepElementCollection = new ArrayList<>();

    /**
     * Builds one task per available offer presentation definition that passes the filter below.
     * Each task gets a new OfferPresentation and a NotStarted task execution. That execution is
     * registered on the service's own execution, while the parameter is only used for the
     * existence check.
     */
    private List<CommunicationTask> createOfferPresentationTaskList(Integer offerPresentationTypeId,
                                                                    CommunicationExecution communicationExecution,
                                                                    boolean isReadOnly,
                                                                    Integer mandatoryRuleSetId,
                                                                    boolean isMandatory,
                                                                    Integer communicationContentTypeId, int communicationStepElementDefinitionId,
                                                                    Integer communicationStepElementId,
                                                                    Integer offerPresentationCatalogId,
                                                                    Integer CommunicationStepDefinitionId) throws Exception
    {
        List<CommunicationTask> result = new ArrayList<>();

        // Content type 10 selects the catalog branch of the filter below. In that branch
        // offerPresentationCatalogId must not be null, because equals is called on it.
        boolean isOfferPresentationCatalog = communicationContentTypeId == 10;

        for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : _availableActivityDefinition.entrySet())
        {
            CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity = item.getKey();

            if (communicationTaskDefinitionInfoIdentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()))
            {
                // A null type lets every offer presentation definition pass this check.
                if (offerPresentationTypeId == null || offerPresentationTypeId.equals(communicationTaskDefinitionInfoIdentity.getMasterEntityElementId()))
                {
                    CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = item.getValue();

                    Integer catalogId = communicationTaskDefinitionInfo.getOfferPresentationCatalogId();

                    // Both lists are refilled for every matching entry with the same step
                    // definition id. They must be filled before addTask reads them.
                    findIndependentOfferPresentation(CommunicationStepDefinitionId);
                    findIndependentOfferPresentationCatalogs(CommunicationStepDefinitionId);

                    Integer offerPresentationId = communicationTaskDefinitionInfo.getMasterEntityElementId();

                    // Three cases decide whether a definition gets a task. A general element (no
                    // type, not a catalog) takes definitions whose presentation is not independent
                    // and whose catalog, if any, is not independent. A catalog element takes
                    // definitions in the given catalog unless the presentation is independent. A
                    // typed element takes the definition whose master id equals the type id unless
                    // its catalog is independent. Example: a general element meets a definition
                    // with catalog 5, and 5 is in the independent catalog list, so it is skipped
                    // here.
                    boolean addTask =
                            (!isOfferPresentationCatalog && offerPresentationTypeId == null  && (catalogId == null || !_independentOfferPresentationCatalogIdCollection.contains(catalogId)) && !_independentOfferPresentationIdCollection.contains(offerPresentationId))
                                    || (isOfferPresentationCatalog && offerPresentationCatalogId.equals(catalogId) && !_independentOfferPresentationIdCollection.contains(offerPresentationId))
                                    || (!isOfferPresentationCatalog && offerPresentationTypeId != null && offerPresentationTypeId.equals(offerPresentationId) && (catalogId == null || !_independentOfferPresentationCatalogIdCollection.contains(catalogId)));

                    if (addTask)
                    {
                        // In read-only mode a definition with realization available is enough.
                        // Otherwise a task appears only when the execution already holds a task
                        // execution for this definition.
                        boolean add = (isReadOnly && communicationTaskDefinitionInfo.isRealizationAvailable()) ||
                                communicationExecution.existsTaskExecution(EntityType.OfferPresentationDefinition.getValue(), communicationTaskDefinitionInfoIdentity.getEntityElementId());

                        if (add)
                        {
                            String stepElementName = communicationTaskDefinitionInfo.getName();
                            Integer iconId = communicationTaskDefinitionInfo.getIconId();
                            Integer offerPresentationDefinitionId = communicationTaskDefinitionInfoIdentity.getEntityElementId();

                            CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElementId, communicationStepElementDefinitionId, communicationContentTypeId,
                                    communicationTaskDefinitionInfoIdentity.getEntityElementId(), 0, isMandatory, null, iconId, stepElementName, null, null, communicationTaskDefinitionInfo, null, null);

                            OfferPresentation offerPresentation = new OfferPresentation();
                            Date createDate = new Date();
                            offerPresentation.setCreateDate(createDate);
                            offerPresentation.setOfferPresentationDefinitionId(offerPresentationDefinitionId);
                            offerPresentation.setCommunicationId(_communicationExecution.getCommunicationId());
                            offerPresentation.setCreatorPartyRoleId(ApplicationContext.getInstance().getApplicationInfo().getUserId());
                            offerPresentation.setClientPartyRoleId(_communicationExecution.getCommunicationCustomerPartyRoleId());
                            offerPresentation.setIsMandatory(isMandatory);
                            // Runs after the definition id is set above, since the result mode is
                            // read through the presentation's definition.
                            OfferPresentationResultMode offerPresentationResultMode = offerPresentation.getOfferPresentationDefinition().getOfferPresentationType().getOfferPresentationResultMode();
                            // Result mode None leaves compliance null; any other mode starts it as
                            // false.
                            offerPresentation.setIsCompliant(offerPresentationResultMode.equals(OfferPresentationResultMode.None) ? null : false);

                            communicationTask.setLinkedObject(offerPresentation);

                            setupCustomerMessageAspectMandatory(communicationTask);

                            result.add(communicationTask);

                            // The execution points at the new presentation through entity
                            // OfferPresentation and the presentation id. Both states start as
                            // NotStarted, and the creator is copied from the presentation, which
                            // is the current user.
                            CommunicationTaskExecution communicationTaskExecution = new CommunicationTaskExecution(null,
                                    communicationTask.getCommunicationTaskId(), communicationContentTypeId, communicationTask.getEntityElementId(),
                                    EntityType.OfferPresentation.getValue(), offerPresentation.getOfferPresentationId(), null,
                                    CommunicationExecutionState.NotStarted, CommunicationExecutionState.NotStarted,
                                    null, null, null, null, true, true, true, null, offerPresentation.getCreatorPartyRoleId(), null, null, null, null, null, null, false, 0, false, offerPresentation.getCommunicationId());

                            offerPresentation.setCommunicationTaskExecution(communicationTaskExecution);

                            // Added to the service's execution, not to the communicationExecution
                            // parameter.
                            this._communicationExecution.addTaskExecution(communicationTaskExecution);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Keeps only sales promotion definitions available for the current client. In read-only mode
     * they also need realization available; otherwise they need an existing task execution.
     */
    private List<CommunicationTask> createSalesPromotionDefinitionTaskList(CommunicationExecution communicationExecution, boolean isReadOnly, Integer mandatoryRuleSetId,
                                                                           boolean isMandatory, Integer communicationContentTypeId,
                                                                           Integer communicationStepElementDefinitionId, Integer communicationStepElementId) throws Exception
    {
        List<CommunicationTask> result = new ArrayList<>();

        for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : _availableActivityDefinition.entrySet())
        {
            CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity = item.getKey();

            if (communicationTaskDefinitionInfoIdentity.getEntityId().equals(CommunicationStepElementService.SalesPromotionDefinitionEntityId))
            {
                Integer salesPromotionDefinitionId = communicationTaskDefinitionInfoIdentity.getEntityElementId();

                SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

                Integer clientPartyRoleId = _communicationExecution.getCommunication().getPartyRole().getId();

                // Set before the availability check so the check is made for this communication's
                // client.
                salesPromotionDefinition.setClientPartyRoleId(clientPartyRoleId);

                if (salesPromotionDefinition.isSalesPromotionDefinitionAvailable())
                {
                    CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = item.getValue();

                    // Existence is checked under the SalesPromotion entity, while entries are
                    // selected by the SalesPromotionDefinition entity.
                    boolean add = (isReadOnly && communicationTaskDefinitionInfo.isRealizationAvailable()) || communicationExecution.existsTaskExecution(EntityType.SalesPromotion.getValue(), communicationTaskDefinitionInfoIdentity.getEntityElementId());

                    if (add)
                    {
                        String stepElementName = communicationTaskDefinitionInfo.getName();
                        Integer iconId = communicationTaskDefinitionInfo.getIconId();

                        // Without an element-level rule set, each definition's own required rule
                        // set decides mandatory. The value is recomputed for every entry that gets
                        // a task.
                        if (mandatoryRuleSetId == null)
                            isMandatory = this._communicationTaskDefinitionInfoRepository.getRuleSetValue(null, communicationTaskDefinitionInfo.getRequiredRuleSetId(), false, true);

                        CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElementId, communicationStepElementDefinitionId, communicationContentTypeId,
                                salesPromotionDefinitionId, 0, isMandatory, null, iconId, stepElementName, null, null, communicationTaskDefinitionInfo, null, null);

                        result.add(communicationTask);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Adds a task for an existing sales promotion execution to the step's sales promotion element.
     * When the step has none, that element is created at the next sequence. The sequence read
     * above is used only in that case.
     */
    private void createStepElementForSalesPromotionDefinitionWithoutTask(CommunicationStep communicationStep, CommunicationTaskExecution communicationTaskExecution) throws Exception
    {
        int sequenceForNewStepElement = communicationStep.getNextElementSequnce();

        Integer salesPromotionDefinitionId = communicationTaskExecution.getCommunicationTaskEntityElementId();

        CommunicationStepElement stepElement = communicationStep.getElementWithSalesPromotion();

        if (stepElement == null)
        {
            stepElement =
                    new CommunicationStepElement(
                            null,
                            null,
                            communicationStep.getCommunicationStepId(),
                            6,
                            sequenceForNewStepElement,
                            null,
                            Integer.valueOf(CommunicationStepElementService.SalesPromotionDefinitionEntityId),
                            false,
                            true,
                            false,
                            communicationTaskExecution.getEntityId(),
                            true,
                            null);
            communicationStep.addElement(sequenceForNewStepElement, stepElement);
        }

        // The definition info must exist, as its icon and name are read without a null check.
        CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = this.getCommunicationTaskDefinitionInfo(CommunicationStepElementService.SalesPromotionDefinitionEntityId, salesPromotionDefinitionId, null, null);

        // Reuses the execution's task id so the new task matches that execution; it is never
        // mandatory.
        CommunicationTask communicationTask = new CommunicationTask(
                communicationTaskExecution.getCommunicationTaskId(),
                stepElement.getCommunicationStepElementId(),
                -1,
                6,
                salesPromotionDefinitionId,
                0,
                false,
                null,
                communicationTaskDefinitionInfo.getIconId(),
                communicationTaskDefinitionInfo.getName(),
                null,
                null,
                communicationTaskDefinitionInfo,
                null,
                null);

        communicationTask.setState(EntityState.New);

        stepElement.addTask(communicationTask);
    }

    /**
     * Builds survey tasks for each consumer promotion execution and adds the same list to that
     * execution and to the step element. Without an own survey, every execution uses the consumer
     * promotion type. With one, each execution uses its own definition id.
     */
    private boolean createSurveyTaskForConsumerPromotion(Integer consumerPromotionTypeId, CommunicationExecution communicationExecution, CommunicationStepElement communicationStepElement, Integer communicationStepElementDefinitionId,
                                                         Boolean isMandatory, CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo, List<CommunicationTaskExecution> consumerPromotionTaskExecutions, boolean isReadOnly) throws Exception
    {
        boolean result = false;

        Integer entityId = null;
        Integer entityElementId = null;

        // A null definition info counts as having no own survey.
        boolean hasOwnSurvey = communicationTaskDefinitionInfo != null && communicationTaskDefinitionInfo.hasOwnSurvey();

        if (hasOwnSurvey == false)
        {
            entityId = EntityType.ConsumerPromotionType.getValue();
            entityElementId = consumerPromotionTypeId;
        }

        for (CommunicationTaskExecution consumerPromotionTaskExecution : consumerPromotionTaskExecutions)
        {
            if (hasOwnSurvey)
            {
                entityId = EntityType.ConsumerPromotionDefinition.getValue();
                entityElementId = consumerPromotionTaskExecution.getCommunicationTaskEntityElementId();
            }

            List<CommunicationTask> surveyTaskList = this.createCommunicationTaskList(
                    communicationExecution, isReadOnly, null, isMandatory, 3, communicationStepElementDefinitionId, communicationStepElement.getCommunicationStepElementId(),
                    entityId, entityElementId, consumerPromotionTaskExecution, null, null);

            // Overwritten on each pass, so the result says only whether the last execution
            // produced any survey task. An empty execution list gives false.
            result = surveyTaskList.isEmpty() ? false : true;

            consumerPromotionTaskExecution.addAllTask(surveyTaskList);

            communicationStepElement.addAllTask(surveyTaskList);
        }

        return result;
    }

    /**
     * Dispatches on the element flags. It returns the given list, extended, or a new list when
     * none was given; it stays null when nothing was added to a null list.
     */
    private List<CommunicationTask> createTasks(Integer mandatoryRuleSetId, Integer communicationContentTypeId, Integer entityElementId, Integer communicationStepElementDefinitionId, boolean isReadOnly, boolean isMandatory, Integer entityId, Integer stepElementDetailEntityId, boolean isSurvey,
                                                boolean isConsumerPromotion, boolean isCommunicationGoal, boolean isOfferPresentation, List<CommunicationTask> communicationTaskList, CommunicationStepElement communicationStepElement,
                                                boolean isSurveyCatalog, boolean isOfferPresentationCatalog) throws Exception
    {
        // Plain definition branch: it needs an entity element id and excludes consumer promotion,
        // offer presentation and both catalog flags. A survey or goal element that has an entity
        // element id therefore lands here, not in the branches further down.
        if (entityElementId != null && isConsumerPromotion == false && isOfferPresentation == false && isSurveyCatalog == false && isOfferPresentationCatalog == false)
        {
            CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = this.getCommunicationTaskDefinitionInfo(entityId, entityElementId, null, null);

            // When the goal is not valid, this branch adds no task.
            if (communicationTaskDefinitionInfo.isGoalValid())
            {
                IDataSource values = communicationTaskDefinitionInfo.getExecutionLevelElementCollection();

                // A mandatory element with execution-level rows gets one mandatory task per row,
                // named from the row and carrying its concern entity, and the method returns at
                // once. Example: three rows give three tasks, all mandatory. Without rows, or when
                // not mandatory, a single task is built instead.
                if (values != null && isMandatory)
                {
                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    DataRowCollection dataRowCollection = values.getDataRowCollection();
                    Iterator<DataRow> rowIterator = dataRowCollection.fullIterator();
                    int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
                    int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
                    int nameColumnIndex = dataRowCollection.getColumnIndex("Name");

                    while (rowIterator.hasNext())
                    {
                        DataRow row = rowIterator.next();

                        Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
                        Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
                        String name = row.getValueAsString(nameColumnIndex);

                        CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElement.getCommunicationStepElementId(), communicationStepElementDefinitionId, communicationContentTypeId, entityElementId, 0, true,
                                null, communicationTaskDefinitionInfo.getIconId(), name, concernEntityId, concernEntityElementId, communicationTaskDefinitionInfo, null, null);

                        communicationTaskList.add(communicationTask);
                    }

                    return communicationTaskList;
                }

                else
                {
                    CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElement.getCommunicationStepElementId(), communicationStepElementDefinitionId, communicationContentTypeId,
                            entityElementId, 0, isMandatory, null, communicationTaskDefinitionInfo.getIconId(), isSurvey ? communicationTaskDefinitionInfo.getName() : null, null, null, communicationTaskDefinitionInfo, null, null);

                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    communicationTaskList.add(communicationTask);
                }
            }
        }
        else if (isConsumerPromotion)
        {
            List<CommunicationTask> consumerPromotionTaskList = this.createConsumerPromotionTaskList(
                    entityElementId, mandatoryRuleSetId, _communicationExecution, communicationStepElement, communicationContentTypeId, communicationStepElementDefinitionId, isMandatory, stepElementDetailEntityId);

            if (consumerPromotionTaskList.isEmpty() == false)
            {
                if (communicationTaskList == null)
                    communicationTaskList = new ArrayList<>();

                communicationTaskList.addAll(consumerPromotionTaskList);
            }
        }
        else
        {
            if (isSurvey)
            {
                Integer surveyId = entityElementId;

                // The step element must have a definition here, or reading its step definition id
                // fails.
                int communicationStepDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getCommunicationStepDefinitionId();

                List<CommunicationTask> communicationTaskListForSurvey = this.createCommunicationTaskList(
                        _communicationExecution, isReadOnly, mandatoryRuleSetId, isMandatory, communicationContentTypeId, communicationStepElementDefinitionId,
                        communicationStepElement.getCommunicationStepElementId(), null, null, null, communicationStepDefinitionId, isSurveyCatalog ? surveyId : null);

                if (communicationTaskListForSurvey.isEmpty() == false)
                {
                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    communicationTaskList.addAll(communicationTaskListForSurvey);
                }
            }
            else if (isCommunicationGoal)
            {
                // The goal task has no task definition info and takes its name from the step
                // element.
                CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElement.getCommunicationStepElementId(), communicationStepElementDefinitionId, communicationContentTypeId,
                        CommunicationTaskEntityElementIdForCommunicationGoal, 0, isMandatory, null, 1315, communicationStepElement.getName(), null, null, null, null, null);

                // Goal tasks are shown but not executable.
                communicationTask.setExecutionAvailable(false);

                if (communicationTaskList == null)
                    communicationTaskList = new ArrayList<>();

                communicationTaskList.add(communicationTask);
            }
            else if (isOfferPresentation)
            {
                int communicationStepDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getCommunicationStepDefinitionId();

                // For a catalog element the id is the catalog, otherwise it is the offer presentation type
                List<CommunicationTask> communicationTaskListForOfferPresentation = this.createOfferPresentationTaskList(
                        (isOfferPresentationCatalog ? null : entityElementId), _communicationExecution, isReadOnly, mandatoryRuleSetId, isMandatory, communicationContentTypeId, communicationStepElementDefinitionId,
                        communicationStepElement.getCommunicationStepElementId(), (isOfferPresentationCatalog ? entityElementId : null), communicationStepDefinitionId);

                if (communicationTaskListForOfferPresentation != null && communicationTaskListForOfferPresentation.isEmpty() == false)
                {
                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    communicationTaskList.addAll(communicationTaskListForOfferPresentation);
                }
            }
        }

        return communicationTaskList;
    }

    /**
     * Appends one task per row to result, which must not be null. Column indexes are looked up by
     * name once, before the loop.
     */
    private void createTasksForExecutionLevel(boolean isMandatory, Integer communicationContentTypeId, int communicationStepElementDefinitionId, Integer communicationStepElementId, List<CommunicationTask> result, Integer iconId, CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo,
                                              Integer entityElementId, DataRowCollection dataRowCollection) throws Exception
    {
        Iterator<DataRow> rowIterator = dataRowCollection.fullIterator();
        int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
        int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
        int nameColumnIndex = dataRowCollection.getColumnIndex("Name");

        while (rowIterator.hasNext())
        {
            DataRow row = rowIterator.next();

            Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
            Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
            String name = row.getValueAsString(nameColumnIndex);

            CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElementId, communicationStepElementDefinitionId,
                    communicationContentTypeId, entityElementId, 0, isMandatory, null, iconId, name,
                    concernEntityId, concernEntityElementId, communicationTaskDefinitionInfo, null, null);

            result.add(communicationTask);
        }
    }

    /**
     * Stops at the first match; an empty list gives false.
     */
    private boolean existsTask(List<CommunicationTask> communicationTaskList, CommunicationTask communicationTaskIn)
    {
        boolean result = false;

        Iterator<CommunicationTask> taskIterator = communicationTaskList.iterator();

        while (taskIterator.hasNext() && result == false)
        {
            CommunicationTask communicationTask = taskIterator.next();

            if (communicationTask.getEntityElementId() == communicationTaskIn.getEntityElementId())
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Returns the first possible definition with content type 1 or 9 and the given entity element
     * id, or null. The id must not be null, since equals is called on it.
     */
    private CommunicationStepElementDefinition findCommunicationStepElementDefinitionForDocumentType(Integer documentDefinitionId)
    {
        CommunicationStepElementDefinition result = null;

        Iterator<CommunicationStepElementDefinition> communicationStepElementDefinitionIterator = this._possibleStepElementCollection.iterator();

        while (result == null && communicationStepElementDefinitionIterator.hasNext())
        {
            CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElementDefinitionIterator.next();

            if ((communicationStepElementDefinition.getCommunicationContentTypeId() == 1 || communicationStepElementDefinition.getCommunicationContentTypeId() == 9)
                    && documentDefinitionId.equals(communicationStepElementDefinition.getEntityElementId()))
                result = communicationStepElementDefinition;
        }

        return result;
    }

    /**
     * Returns the first content type 4 element holding a task for the given consumer promotion
     * definition, or null. The detail entity id is null-checked before it is compared.
     */
    private CommunicationStepElement findCommunicationStepElementForConsumerPromotionDefinition(CommunicationStep step, Integer consumerPromotionDefinitionId)
    {
        CommunicationStepElement result = null;

        Iterator<CommunicationStepElement> communicationStepElementIterator = step.getCommunicationStepElementList().iterator();

        while (result == null && communicationStepElementIterator.hasNext())
        {
            CommunicationStepElement communicationStepElement = communicationStepElementIterator.next();

            if (communicationStepElement.getCommunicationContentTypeId() == 4)
            {
                Iterator<CommunicationTask> communicationTaskIterator = communicationStepElement.getCommunicationTaskList().iterator();

                while (result == null && communicationTaskIterator.hasNext())
                {
                    CommunicationTask communicationTask = communicationTaskIterator.next();

                    if (communicationTask.getDetailEntityId() != null && communicationTask.getDetailEntityId() == EntityType.ConsumerPromotionDefinition.getValue())
                    {
                        if (consumerPromotionDefinitionId.equals(communicationTask.getDetailEntityElementId()))
                            result = communicationStepElement;
                    }
                }
            }
        }

        return result;
    }

    /**
     * An exact type match wins and ends the search. Otherwise the last content type 4 element with
     * no entity element id seen is returned, or null when neither exists. An element without a
     * definition is matched by its own entity element id.
     */
    private CommunicationStepElement findCommunicationStepElementForConsumerPromotionType(CommunicationStep step, Integer consumerPromotionTypeId)
    {
        CommunicationStepElement result = null;
        CommunicationStepElement generalConsumerPromotionStepElement = null;

        Iterator<CommunicationStepElement> communicationStepElementIterator = step.getCommunicationStepElementList().iterator();

        while (result == null && communicationStepElementIterator.hasNext())
        {
            CommunicationStepElement communicationStepElement = communicationStepElementIterator.next();

            if (communicationStepElement.getCommunicationContentTypeId() == 4)
            {
                CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement.getCommunicationStepElementDefinition();
                Integer entityElementId = null;

                if (communicationStepElementDefinition == null)
                    entityElementId = communicationStepElement.getEntityElementId();
                else
                    entityElementId = communicationStepElementDefinition.getEntityElementId();

                if (consumerPromotionTypeId.equals(entityElementId))
                    result = communicationStepElement;

                if (entityElementId == null)
                    generalConsumerPromotionStepElement = communicationStepElement;
            }
        }

        if (result == null)
            result = generalConsumerPromotionStepElement;

        return result;
    }

    /**
     * Returns true by default. When the execution has a creator, that creator's user info is
     * appended to the caller's context list and false is returned. A null execution gives true and
     * leaves the list unchanged.
     */
    private boolean findEvaluateRuleSetWithCache(CommunicationTaskExecution communicationTaskExecution, List<Object> applicationContext) throws Exception
    {
        boolean evaluateRuleSetWithCache = true;

        if (communicationTaskExecution != null)
        {
            Integer creatorPartyRoleId = communicationTaskExecution.getCreatorPartyRoleId();

            if (creatorPartyRoleId != null)
            {
                AppUserInfo appUserInfo = this.getAppUserInfo(creatorPartyRoleId);

                applicationContext.add(appUserInfo);

                evaluateRuleSetWithCache = false;
            }
        }
        return evaluateRuleSetWithCache;
    }
}
