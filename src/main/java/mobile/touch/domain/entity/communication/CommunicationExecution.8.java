package mobile.touch.domain.entity.communication;

import android.util.Pair;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.task.MethodOfCalculationDutyTasksCRMCommunication;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;

public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport
{
    private static final int SurveyEntityId;

    private final List<CommunicationTaskExecution> _auditTaskExecutionList = new ArrayList<>();
    private final List<CommunicationStep> _communicationStepList = new ArrayList<>();
    private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<>();

    private final List<Integer> _documentsIdToBlock = new ArrayList<>();

    private boolean _communicationGoalChanged;

    private Communication _communication;

    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;

    /**
     * Updates execute state for tasks.
     */
    public void updateExecuteStateForTasks()
            throws Exception
    {
        // Recomputes every task's execute state from scratch. A realized task gets 3 and every
        // other visited task gets 1.
        for (CommunicationStep communicationStep : _communicationStepList)
        {
            for (CommunicationStepElement communicationStepElement : communicationStep.getCommunicationStepElementList())
            {
                Integer contentTypeEntityId = communicationStepElement.getContentTypeEntityId();

                // Tasks under content type 9 elements are not visited, so their execute state is
                // left as it was.
                if (communicationStepElement.getCommunicationContentTypeId() == 9)
                {
                    continue;
                }

                for (CommunicationTask communicationTask : communicationStepElement.getCommunicationTaskList())
                {
                    boolean setAsRealized = false;

                    // Deleted tasks skip every check and fall through with false, so they end up
                    // with state 1.
                    if (!communicationTask.getState().equals(EntityState.Deleted))
                    {
                        // getContentTypeEntityId() must be non-null here, since intValue() is
                        // called on it. Branch order matters: content types 7 and 10 are tested
                        // only after the promotion branches fail, whatever the element's entity
                        // type.
                        if (communicationStepElement.getContentTypeEntityId().intValue() == EntityType.ConsumerPromotionType.getValue()
                                && communicationTask.getDetailEntityElementId() != null)
                        {
                            setAsRealized = existsTaskExecution(EntityType.ConsumerPromotion.getValue(), communicationTask.getDetailEntityElementId(),
                                    communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), null, true);
                        }
                        else if (communicationStepElement.getContentTypeEntityId().intValue() == EntityType.ConsumerPromotionType.getValue()
                                && communicationTask.getCommunicationContentTypeId() == 3
                                && communicationTask.getLinkedEntityId() != null)
                        {
                            setAsRealized = existsSurveyExecution(communicationTask);
                        }
                        else if (communicationStepElement.getContentTypeEntityId().intValue() == EntityType.SalesPromotionDefinition.getValue()
                                && communicationTask.getCommunicationContentTypeId() == 6)
                        {
                            setAsRealized = existsSalesPromotionExecution(communicationTask);
                        }
                        else if (communicationTask.getCommunicationContentTypeId() == 7
                                || communicationTask.getCommunicationContentTypeId() == 10)
                        {
                            setAsRealized = existsOfferPresentationExecution(communicationTask);
                        }
                        else if (contentTypeEntityId.equals(EntityType.CommunicationGoal.getValue()))
                        {
                            boolean verifyGoals = _communication.getCommunicationGoalIsMandatory();

                            if (verifyGoals)
                            {
                                boolean accomplished = true;
                                List<CommunicationGoal> goals = _communication.getCommunicationGoalCollection();

                                // Every non-deleted goal must have a non-null isAccomplished
                                // value. A false value still counts as answered, and an empty goal
                                // list counts as realized.
                                for (CommunicationGoal goal : goals)
                                {
                                    if (!goal.getState().equals(EntityState.Deleted) && goal.isAccomplished() == null)
                                    {
                                        accomplished = false;
                                    }
                                }

                                setAsRealized = accomplished;
                            }
                            else
                            {
                                // When goals are not mandatory, the goal task is realized
                                // unconditionally.
                                setAsRealized = true;
                            }
                        }
                        else
                        {
                            CommunicationTaskDefinitionInfo taskDefinition = communicationTask.getTaskDefinitionInfo();

                            // With a task definition, execution level is ignored. Without one, a
                            // Realized CRM execution matching the detail ids is required.
                            if (taskDefinition != null)
                            {
                                setAsRealized = existsTaskExecutionIgnoringExecutionLevel(communicationStepElement.getStepElementEntityId(),
                                        communicationTask.getEntityElementId(), communicationTask.getLinkedEntityId(),
                                        communicationTask.getLinkedEntityElementId());
                            }
                            else
                            {
                                setAsRealized = existsCRMTaskExecution(communicationStepElement.getStepElementEntityId(),
                                        communicationTask.getEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(), CommunicationExecutionState.Realized);
                            }
                        }
                    }

                    // 3 is set for realized tasks and 1 for all others, including deleted ones.
                    communicationTask.setExecuteState(setAsRealized ? 3 : 1);
                }
            }
        }
    }

    /**
     * Handle {@link Communication} persist.
     *
     * @param communication {@link Communication}
     * @throws Exception
     */
    protected void handleCommunicationPersist(Communication communication)
            throws Exception
    {
        // Read the time log before reassigning _communication. The instance returned by find
        // replaces the current one, and the log is carried over so it survives the reload.
        // _communication must already be set.
        UserActivityTimeLog userCommunicationTimeLog = _communication.getUserCommunicationTimeLog();

        _communication = Communication.find(communication.getCommunicationId());
        _communication.setUserCommunicationTimeLog(userCommunicationTimeLog);
    }

    /**
     * Refreshes document ids collection to block.
     */
    protected void refreshDocumentsIdToBlockCollection()
            throws Exception
    {
        // The repository is looked up once and reused on later calls.
        if (_availabilityCheckDocumentRepository == null)
        {
            _availabilityCheckDocumentRepository = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(
                    EntityType.AvailabilityCheckDocument.getValue());
        }

        // Cleared first so the list holds only the latest query result, with no entries left from
        // earlier calls.
        _documentsIdToBlock.clear();
        _documentsIdToBlock.addAll(_availabilityCheckDocumentRepository.getDocumentsToBlock(getCommunicationId()));
    }

    /**
     * Blocks associated {@link AvailabilityCheckDocument} documents.
     */
    private void blockDocuments()
            throws Exception
    {
        // Each id is unboxed to int, so the list must not contain null.
        for (int documentId : _documentsIdToBlock)
        {
            AvailabilityCheckDocument avaDoc = AvailabilityCheckDocument.find(documentId);

            // Documents that are not found or not editable are skipped without error.
            if (avaDoc != null && avaDoc.isEditableDocument())
            {
                avaDoc.setBlockTargetCalculation(true);
                avaDoc.changeStatusToRealized();
                avaDoc.setOpenInBasicDocument(true);
                avaDoc.loadPreviousScopesList();

                // All the changes above are saved by this single persist call.
                avaDoc.persist();
            }
        }
    }

    /**
     * Counts Realized executions whose task id belongs to the given step element. Executions with
     * a null state or task id are ignored, and duplicate executions of one task are each counted.
     */
    private int calculateCompletedExecutionsCount(CommunicationStepElement communicationStepElement)
    {
        int completedExecutionCount = 0;

        for (CommunicationTaskExecution communicationTaskExecution : _communicationTaskExecutionList)
        {
            CommunicationExecutionState executeState = communicationTaskExecution.getExecuteState();
            Integer communicationTaskId = communicationTaskExecution.getCommunicationTaskId();

            if (executeState != null && communicationTaskId != null && executeState == CommunicationExecutionState.Realized)
            {
                CommunicationTask communicationTask = communicationStepElement.getCommunicationTask(communicationTaskId);

                if (communicationTask != null)
                {
                    completedExecutionCount++;
                }
            }
        }

        return completedExecutionCount;
    }

    /**
     * Counts mandatory, unrealized tasks of the given step, stopping once the result is non-zero.
     */
    private int checkMandatoryUnrealizedTaskForStep(int result,
                                                    List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement,
                                                    CommunicationStep communicationStep, boolean includeToLack)
            throws Exception
    {
        // The loops break as soon as result is non-zero, so a non-zero result passed in comes back
        // unchanged, and a call starting at 0 returns 0 or 1.
        for (CommunicationStepElement communicationStepElement : communicationStep.getCommunicationStepElementList())
        {
            if (result != 0)
            {
                break;
            }

            Integer contentTypeEntityId = communicationStepElement.getContentTypeEntityId();

            if (communicationStepElement.getCommunicationContentTypeId() == 9)
            {
                continue;
            }

            for (CommunicationTask communicationTask : communicationStepElement.getCommunicationTaskList())
            {
                if (result != 0)
                {
                    break;
                }

                if (communicationTask.getState().equals(EntityState.Deleted))
                {
                    continue;
                }

                if (!communicationTask.isMandatory())
                {
                    continue;
                }

                // Tasks not available for execution are skipped, except goal tasks, which are
                // always evaluated.
                if (!communicationTask.isExecutionAvailable())
                {
                    if (!contentTypeEntityId.equals(EntityType.CommunicationGoal.getValue()))
                    {
                        continue;
                    }
                }

                boolean setAsRealized = false;

                if (contentTypeEntityId.intValue() == EntityType.ConsumerPromotionType.getValue()
                        && communicationTask.getDetailEntityElementId() != null)
                {
                    setAsRealized = existsTaskExecution(EntityType.ConsumerPromotion.getValue(), communicationTask.getDetailEntityElementId(),
                            communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), null);
                }
                else if (contentTypeEntityId.intValue() == EntityType.ConsumerPromotionType.getValue()
                        && communicationTask.getCommunicationContentTypeId() == 3
                        && communicationTask.getLinkedEntityId() != null)
                {
                    setAsRealized = existsSurveyExecution(communicationTask);
                }
                else if (contentTypeEntityId.intValue() == EntityType.SalesPromotionDefinition.getValue()
                        && communicationTask.getCommunicationContentTypeId() == 6)
                {
                    setAsRealized = existsSalesPromotionExecution(communicationTask);
                }
                else if (communicationTask.getCommunicationContentTypeId() == 7
                        || communicationTask.getCommunicationContentTypeId() == 10)
                {
                    setAsRealized = existsOfferPresentationExecution(communicationTask);
                }
                else if (contentTypeEntityId.equals(EntityType.CommunicationGoal.getValue()))
                {
                    boolean verifyGoals = _communication.getCommunicationGoalIsMandatory();

                    if (verifyGoals)
                    {
                        boolean accomplished = true;

                        List<CommunicationGoal> goals = _communication.getCommunicationGoalCollection();

                        for (CommunicationGoal goal : goals)
                        {
                            // Stops at the first unanswered goal; the outcome equals the full scan
                            // in updateExecuteStateForTasks.
                            if (!accomplished)
                            {
                                break;
                            }

                            if (!goal.getState().equals(EntityState.Deleted) && goal.isAccomplished() == null)
                            {
                                accomplished = false;
                            }
                        }

                        setAsRealized = accomplished;
                    }
                    else
                    {
                        setAsRealized = true;
                    }
                }
                else
                {
                    CommunicationTaskDefinitionInfo taskDefinition = communicationTask.getTaskDefinitionInfo();

                    // For mode 2 with an additional execution level, only the first task per
                    // (entityId, entityElementId) definition pair is checked. The pair is added
                    // before the check, so later tasks sharing the definition count as realized
                    // even if the first check fails. The list is shared with the caller, so this
                    // dedup spans steps.
                    if (taskDefinition != null && taskDefinition.getActionMandatoryModeId() == 2
                            && communicationTask.isAdditionalExecutionLevelDefined())
                    {
                        Pair<Integer, Integer> taskDefinitionId = Pair.create(taskDefinition.getEntityId(), taskDefinition.getEntityElementId());

                        if (mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.contains(taskDefinitionId))
                        {
                            setAsRealized = true;
                        }
                        else
                        {
                            mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.add(taskDefinitionId);

                            setAsRealized = existsTaskExecutionIgnoringExecutionLevel(communicationStepElement.getStepElementEntityId(),
                                    communicationTask.getEntityElementId(), communicationTask.getLinkedEntityId(),
                                    communicationTask.getLinkedEntityElementId());
                        }
                    }
                    else
                    {
                        // taskDefinition must be non-null on this path. Null reaches here whenever
                        // the mode-2 condition above fails.
                        MethodOfCalculationDutyTasksCRMCommunication verificationState = taskDefinition.getStateToVerifyMandatory();

                        // A verification state other than these three leaves setAsRealized false,
                        // so the task counts as unrealized.
                        if (verificationState == MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication)
                        {
                            setAsRealized = existTaskCreationInCurrentCommunication(communicationStepElement.getStepElementEntityId(),
                                    communicationTask.getEntityElementId());
                        }
                        else if (verificationState == MethodOfCalculationDutyTasksCRMCommunication.Realized)
                        {
                            setAsRealized = existsTaskExecution(communicationStepElement.getStepElementEntityId(), communicationTask.getEntityElementId(),
                                    communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), communicationTask.getDetailEntityId(),
                                    communicationTask.getDetailEntityElementId(), CommunicationExecutionState.Realized, false);
                        }
                        else if (verificationState == MethodOfCalculationDutyTasksCRMCommunication.IsObligatory)
                        {
                            // An IsObligatory task with neither detail entity id nor detail
                            // element id counts as realized without any execution lookup.
                            if (communicationTask.getDetailEntityId() == null && communicationTask.getDetailEntityElementId() == null)
                            {
                                setAsRealized = true;
                            }
                            else
                            {
                                setAsRealized = existsCRMTaskExecution(communicationStepElement.getStepElementEntityId(),
                                        communicationTask.getEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(), CommunicationExecutionState.Realized);
                            }
                        }
                    }
                }

                CommunicationLack communicationLack = communicationTask.getCommunicationLack();

                if (!setAsRealized)
                {
                    // A lack is counted when includeToLack is false, or when the task has no live
                    // (non-deleted) lack. With includeToLack true, a task that already has a live
                    // lack is never counted.
                    if (!includeToLack || (communicationLack == null || communicationLack.getState().equals(EntityState.Deleted)))
                    {
                        boolean addTaskLack = false;

                        // Reachable with a live lack only when includeToLack is false. In review
                        // mode, such a lack of any type other than 4 counts directly, skipping the
                        // similar-task search.
                        if (_communication.isReview() && (communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted)))
                        {
                            if(communicationLack.getCommunicationLackTypeId() != 4)
                            {
                                addTaskLack = true;
                            }
                        }

                        // Looks for a similar task only when this task has no live lack or its
                        // lack is of type 4.
                        CommunicationTask similarTask = null;

                        if(!addTaskLack &&  (communicationLack == null || communicationLack.getState().equals(EntityState.Deleted) ||
                                communicationLack.getCommunicationLackTypeId() == 4))
                        {
                            similarTask = findSimilarTask(communicationStep, communicationStepElement, communicationTask);
                        }

                        // If a matching task in another step already carries a live lack, this
                        // task is not counted, so one lack is not reported twice.
                        if (similarTask != null && similarTask.getCommunicationLack() != null && similarTask.getCommunicationLack().getState() != EntityState.Deleted)
                        {
                            continue;
                        }

                        // One unrealized mandatory task is enough; the checks at the top of both
                        // loops stop the scan after this.
                        result++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks if at least one {@link ProductScopeType} is visible in panel area.
     *
     * @return True, if any product scope type is visible.
     */
    private boolean existProductScopeToShow()
            throws Exception
    {
        // Recalculates product scopes only when the goal changed. A failure is handled and the
        // check proceeds on the current scope list.
        boolean status = false;

        if (_communicationGoalChanged)
        {
            try
            {
                _communication.recalculateProductScope(false);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        List<ProductScope> productScopeList = _communication.getProductScopeList();

        if (productScopeList != null && !productScopeList.isEmpty())
        {
            status = true;
        }

        // True as soon as any scope's type has result visibility. Scopes with a null type are
        // ignored, and a null or empty list gives false.
        if (status)
        {
            status = false;

            for (ProductScope productScope : productScopeList)
            {
                ProductScopeType productScopeType = productScope.getProductScopeType();

                if (productScopeType != null)
                {
                    status = productScopeType.getResultVisibility();

                    if (status)
                    {
                        break;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Informs, if for given task execution exists.
     *
     * @param communicationTask {@link CommunicationTask} communication task
     * @return True, if exists.
     */
    private boolean existsOfferPresentationExecution(CommunicationTask communicationTask)
    {
        boolean executionExists = false;

        // An offer presentation whose type has result mode None counts as executed without any
        // execution record. The definition and type must be non-null.
        Object linkedObject = communicationTask.getLinkedObject();

        if (linkedObject instanceof OfferPresentation)
        {
            OfferPresentation offerPresentation = (OfferPresentation)linkedObject;

            OfferPresentationDefinition offerPresentationDefinition = offerPresentation.getOfferPresentationDefinition();
            OfferPresentationType offerPresentationType = offerPresentationDefinition.getOfferPresentationType();

            executionExists = offerPresentationType.getOfferPresentationResultMode().equals(OfferPresentationResultMode.None);
        }

        if (!executionExists)
        {
            // The task's entity element id is passed twice: as the OfferPresentation element id
            // and as the OfferPresentationDefinition detail element id.
            executionExists = existsTaskExecution(EntityType.OfferPresentation.getValue(), communicationTask.getEntityElementId(),
                    communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(),
                    EntityType.OfferPresentationDefinition.getValue(), communicationTask.getEntityElementId(), CommunicationExecutionState.Realized, true);
        }

        return executionExists;
    }

    /**
     * Informs, if for given task execution exists.
     *
     * @param communicationTask {@link CommunicationTask} communication task
     * @return True, if exists.
     */
    private boolean existsSalesPromotionExecution(CommunicationTask communicationTask)
    {
        return existsTaskExecution(EntityType.SalesPromotion.getValue(), communicationTask.getEntityElementId(),
                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), CommunicationExecutionState.Realized);
    }

    /**
     * Informs, if for given task execution exists.
     *
     * @param communicationTask {@link CommunicationTask} communication task
     * @return True, if exists.
     */
    private boolean existsSurveyExecution(CommunicationTask communicationTask)
    {
        return existsTaskExecution(SurveyEntityId, communicationTask.getEntityElementId(),
                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), CommunicationExecutionState.Realized);
    }

    /**
     * Finds task execution from the audit collection.
     *
     * @param entityId           Entity id.
     * @param entityElementId    Entity element id.
     * @return Found execution or null.
     */
    private CommunicationTaskExecution findAuditExecution(int entityId, int entityElementId)
    {
        CommunicationTaskExecution result = null;

        Iterator<CommunicationTaskExecution> executionIterator = _auditTaskExecutionList.iterator();

        // Returns the first execution matching entity id and audited activity id, or null when
        // none match.
        while (result == null && executionIterator.hasNext())
        {
            CommunicationTaskExecution execution = executionIterator.next();

            boolean conditionsMeet = execution.getEntityId() == entityId && execution.getAuditedActivityId() == entityElementId;

            if (conditionsMeet)
            {
                result = execution;
            }
        }

        return result;
    }

    /**
     * Find similar {@link CommunicationTask similar communication task} in other {@link CommunicationStep communication step}
     */
    private CommunicationTask findSimilarTask(CommunicationStep communicationStepElement, CommunicationStepElement communicationStepElementContent,
                                              CommunicationTask communicationTask)
    {
        CommunicationTask similarTask = null;
        // The first parameter is the step owning the task; that step is skipped, and the first
        // match in step list order wins.
        Iterator<CommunicationStep> iterator = _communicationStepList.iterator();

        while(iterator.hasNext() && similarTask == null)
        {
            CommunicationStep communicationStep = iterator.next();

            if(!communicationStepElement.getCommunicationStepId().equals(communicationStep.getCommunicationStepId()))
            {
                similarTask = communicationStep.findSimilarTask(communicationStepElementContent.getStepElementEntityId(), communicationTask);
            }
        }

        return similarTask;
    }

    /**
     * Gets task executions from AccountAudit.
     *
     * @param executionId               Entity id.
     * @param additionalExecutionId     Entity element id.
     * @param executeState              Execution state.
     * @param linkedEntityId            Linked entity id.
     * @param linkedEntityElementId     Linked entity element id.
     * @param detailEntityId            Detail entity id.
     * @param detailEntityElementId     Detail entity element id.
     * @param stepDefinitionId          Step definition id.
     * @return Matching task executions.
     */
    private List<CommunicationTaskExecution> getAuditTaskExecutions(int executionId, Integer additionalExecutionId, CommunicationExecutionState executeState,
                                                Integer linkedEntityId, Integer linkedEntityElementId, Integer detailEntityId, Integer detailEntityElementId,
                                                Integer stepDefinitionId)
            throws Exception
    {
        List<CommunicationTaskExecution> result = new ArrayList<>();

        Iterator<CommunicationTaskExecution> executionIterator = _auditTaskExecutionList.iterator();
        Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();

        while (executionIterator.hasNext())
        {
            CommunicationTaskExecution execution = executionIterator.next();

            // The detail filters sit inside the linkedEntityElementId parenthesis, so they apply
            // only when linkedEntityElementId is given; with it null, detail ids are not compared
            // at all. When they apply, a null detailEntityElementId matches only executions whose
            // own detail element id is also null, unlike the other filters, where null matches
            // anything.
            boolean conditionsMeet = (additionalExecutionId == null || additionalExecutionId.equals(execution.getCommunicationTaskEntityElementId()))
                    && execution.getEntityId() == executionId
                    && (executeState == null || execution.getExecuteState().equals(executeState))
                    && (linkedEntityId == null || linkedEntityId.equals(execution.getLinkedEntityId()))
                    && (linkedEntityElementId == null || (linkedEntityElementId.equals(execution.getLinkedEntityElementId())
                    && (detailEntityId == null || detailEntityId.equals(execution.getDetailEntityId()))
                    && ((detailEntityElementId == null && execution.getDetailEntityElementId() == null)
                    || (detailEntityElementId != null && detailEntityElementId.equals(execution.getDetailEntityElementId())))));

            if (conditionsMeet)
            {
                // With no state filter, Completed executions are dropped unless they have linked
                // tasks or come from the current communication.
                if (executeState != null || !execution.getExecuteState().equals(CommunicationExecutionState.Completed)
                        || !execution.getLinkedTaskList().isEmpty() || execution.isFromCurrentCommunication())
                {
                    boolean addToLackCondition = true;

                    // For Task executions without an additional execution id, executions from
                    // other communications are kept only if their task definition is valid for
                    // this communication definition and step definition.
                    if (executionId == EntityType.Task.getValue() && additionalExecutionId == null)
                    {
                        Integer taskDefinitionId = execution.getCommunicationTaskEntityElementId();

                        if (execution.isFromCurrentCommunication()
                                || ActionDefinitionCommunicationManager.getInstance().isValid(EntityType.TaskDefinition.getValue(), taskDefinitionId,
                                communicationDefinitionId, stepDefinitionId))
                        {
                            addToLackCondition = true;
                        }
                        else
                        {
                            addToLackCondition = false;
                        }
                    }

                    if (addToLackCondition)
                    {
                        result.add(execution);
                    }
                }
            }
        }

        return result;
    }
}
