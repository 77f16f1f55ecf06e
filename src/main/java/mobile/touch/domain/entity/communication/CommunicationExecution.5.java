package mobile.touch.domain.entity.communication;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.task.MethodOfCalculationDutyTasksCRMCommunication;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationLackListRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Execution of a visit: holds its steps, task executions and audit data, and answers signature and
 * address collection queries mostly by delegating to the underlying Communication.
 */
public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport
{
    /** Static join point of finishWithoutBlocking. */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;

    /** Identifier of the survey entity. */
    private static final int SurveyEntityId;

    /** Identifier of the document entity. */
    private static final int DocumentEntityId;

    /** Flag, whether the visit can be closed. */
    private boolean _canBeClosed;

    /** Visit step identifier. */
    private int _communicationStepId;

    /** List of visit steps. */
    private final List<CommunicationStep> _communicationStepList = new ArrayList<CommunicationStep>();

    /** List of task executions. */
    private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<CommunicationTaskExecution>();

    /** Whether we can refuse the visit. */
    private boolean _canReject = true;

    /** Data access object. */
    private CommunicationLackListRepository _communicationLackListRepository;

    /** Visit which the task audit applies to. */
    private CommunicationExecution _auditedCommunicationExecution;

    /** List of the audit communication steps. */
    private List<CommunicationStep> _auditStepList;

    /** List of the audit task executions. */
    private final List<CommunicationTaskExecution> _auditTaskExecutionList = new ArrayList<CommunicationTaskExecution>();

    /** Identifier of the current Consumer Promotion type ID. */
    private Integer _currentConsumerPromotionTypeId;

    /** Visit. */
    private Communication _communication;

    /** Communication lack. */
    private CommunicationLack _communicationLack;

    /** Flag if promotions are displayed as filters. */
    private boolean _isConsumerPromotionFilter = false;

    /** Availability check document repository. */
    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;

    /** Consumer promotion type repository. */
    private ConsumerPromotionTypeRepository _promotionTypeRepository;

    /** Show informing about unrealized task. */
    private boolean _showUnrealizadTask = true;

    /** Name of the visit audit step. */
    private static final String AuditStepName;

    /** Description info for the last step when flag _showUnrealizadTask is true. */
    private static final String VisitHasUnrealizedInformationDescriptionText;

    /** Info for the last step when flag _showUnrealizadTask is true. */
    private static final String VisitHasUnrealizedInformationText;

    /** Description info when flag _showUnrealizadTask is false. */
    private static final String VisitHasUnblockedInformationDescriptionText;

    /** Info for a step other than the last one when flag _showUnrealizadTask is true. */
    private static final String VisitStepHasUnrealizedInformationText;

    /** Info when flag _showUnrealizadTask is false. */
    private static final String VisitHasUnblockedInformationText;

    /** Info when the current step is mandatory. */
    private static final String ObligatoryTasksText;

    /**
     * Finishes the visit without blocking, wrapped by the before and after advice of the entity element aspect.
     *
     * @throws Exception Exception.
     */
    public void finishWithoutBlocking()
            throws Exception
    {
        // Runs the entity element aspect's before advice first, then the body through the around
        // advice; the after advice sits in finally, so it runs even when the before advice or the
        // body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            finishWithoutBlocking_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    /**
     * If user can reject execution.
     *
     * @return True if can.
     */
    public boolean getCanReject()
    {
        return _canReject;
    }

    /**
     * Indicates if execution can be closed.
     *
     * @return 1 if can be closed, otherwise 0.
     */
    public int getCanBeClosed()
    {
        // Exposed as 1 or 0 instead of a boolean.
        return _canBeClosed ? 1 : 0;
    }

    /**
     * Visit.
     *
     * @return Visit.
     */
    public Communication getCommunication()
    {
        return _communication;
    }

    /**
     * See {@link ISignatureSupport#getConcernsPartyRoleId()}
     *
     */
    @Override
    public Integer getConcernsPartyRoleId()
    {
        // Always null for this entity.
        return null;
    }

    /**
     * Visit step identifier.
     *
     * @return Visit step identifier.
     */
    public int getCommunicationStepId()
    {
        return _communicationStepId;
    }

    /**
     * Set visit step identifier.
     *
     * @param communicationStepId Visit step identifier.
     * @throws Exception Exception.
     */
    public void setCommunicationStepId(int communicationStepId)
            throws Exception
    {
        // Outside review, the time log of the step being left is updated before the id changes,
        // because getCurrentStep resolves the step through _communicationStepId. An id of 0 means
        // no step was selected yet, so there is nothing to close.
        if (getUIIsReview() == 0 && _communicationStepId != 0)
        {
            getCurrentStep().updateTimeLog();
        }

        _communicationStepId = communicationStepId;

        // Outside review, the new id must match a step in _communicationStepList, since
        // getCurrentStep returns null for an unknown id and is dereferenced here.
        if (getUIIsReview() == 0)
        {
            UserActivityTimeLog userCommunicationTimeLog = _communication.getUserCommunicationTimeLog();
            // The time log of the new step is tied to the creator party role and to the
            // communication's user time log id, or to null when the communication has none; it is
            // then updated at once to start counting.
            getCurrentStep().initializeTimeLog(_communication.getCreatorPartyRoleId(), userCommunicationTimeLog == null ? null
                    : userCommunicationTimeLog.getUserActivityTimeLogId());

            getCurrentStep().updateTimeLog();
        }
    }

    /**
     * Finds the communication task by id.
     *
     * @param communicationTaskId Id.
     * @return Communication task.
     */
    public CommunicationTask getCommunicationTask(Integer communicationTaskId)
    {
        CommunicationTask result = null;
        // Stops at the first step that knows the task; returns null when no step has it or the
        // list is empty.
        for (Iterator<CommunicationStep> iterator = _communicationStepList.iterator(); result == null && iterator.hasNext();)
        {
            CommunicationStep step = iterator.next();
            result = step.getCommunicationTask(communicationTaskId);
        }

        return result;
    }

    /**
     * List of the visit steps.
     *
     * @return List of the visit steps.
     */
    public List<CommunicationStep> getCommunicationStepList()
    {
        return _communicationStepList;
    }

    /**
     * Returns the current step index.
     *
     * @return The current step index.
     */
    public int getCurrentStepIndex()
    {
        // Returns -1 when no step is current.
        return _communicationStepList.indexOf(this.getCurrentStep());
    }

    /**
     * Return the current step name.
     *
     * @return The current step name.
     */
    public String getCurrentStepName()
    {
        CommunicationStep currentStep = getCurrentStep();

        // With no current step on an audit visit, the fixed audit step name is returned.
        if (currentStep == null && _auditedCommunicationExecution != null)
        {
            return AuditStepName;
        }

        // Otherwise the name comes from the communication definition, not from the step.
        return _communication.getCommunicationDefinition().getName();
    }

    /**
     * See: {@link ISignatureSupport#getDefinitionId()}.
     */
    @Override
    public Integer getDefinitionId()
    {
        return this.getCommunication().getDefinitionId();
    }

    /**
     * Returns the current step.
     *
     * @return The current step.
     */
    public CommunicationStep getCurrentStep()
    {
        // Linear search for the first step whose id equals _communicationStepId; returns null when
        // the id is 0 or matches no step.
        CommunicationStep result = null;
        Iterator<CommunicationStep> iterator = _communicationStepList.iterator();
        while (iterator.hasNext() && result == null)
        {
            CommunicationStep communicationStep = iterator.next();
            if (communicationStep.getCommunicationStepId() == _communicationStepId)
            {
                result = communicationStep;
            }
        }

        return result;
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionEntityElementId()}.
     */
    @Override
    public Integer getAddressCollectionEntityElementId()
    {
        return _communication.getAddressCollectionEntityElementId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionEntityId()}.
     */
    @Override
    public Integer getAddressCollectionEntityId()
    {
        return _communication.getAddressCollectionEntityId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionClientPartyRoleId()}.
     */
    @Override
    public Integer getAddressCollectionClientPartyRoleId()
    {
        return _communication.getAddressCollectionClientPartyRoleId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionConcernsPartyRoleId()}.
     */
    @Override
    public Integer getAddressCollectionConcernsPartyRoleId()
    {
        // Always null for this entity.
        return null;
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionObjectEntityId()}.
     */
    @Override
    public Integer getAddressCollectionObjectEntityId()
    {
        return _communication.getAddressCollectionObjectEntityId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionObjectEntityElementId()}.
     */
    @Override
    public Integer getAddressCollectionObjectEntityElementId()
    {
        return _communication.getAddressCollectionObjectEntityElementId();
    }

    /**
     * List of all task executions.
     *
     * @return List of all task executions.
     */
    public List<CommunicationTaskExecution> getCommunicationTaskExecutionList()
    {
        return _communicationTaskExecutionList;
    }

    /**
     * List of the audit steps.
     *
     * @return List of the audit steps.
     */
    public List<CommunicationStep> getAuditStepList()
    {
        return _auditStepList;
    }

    /**
     * List of the audit task executions.
     *
     * @return List of the audit tasks executions.
     */
    public List<CommunicationTaskExecution> getAuditTaskExecutionList()
    {
        return _auditTaskExecutionList;
    }

    /**
     * Identifier of the current Consumer Promotion type ID.
     *
     * @return Identifier of the current Consumer Promotion type ID.
     * @throws Exception Exception.
     */
    public Integer getCurrentConsumerPromotionTypeCommunicationTaskId()
            throws Exception
    {
        // Stays null when no promotion type is selected or no step is current.
        Integer communicationTaskId = null;

        if (_currentConsumerPromotionTypeId != null)
        {
            CommunicationStep currentStep = getCurrentStep();

            if (currentStep != null)
            {
                communicationTaskId = currentStep.getCommunicationTaskIdForLocalConsumerPromotion(this, _currentConsumerPromotionTypeId);
            }
        }

        return communicationTaskId;
    }

    /**
     * Identifier of the current Consumer Promotion type ID.
     *
     * @return Identifier of the current Consumer Promotion type ID.
     */
    public Integer getCurrentConsumerPromotionTypeId()
    {
        return _currentConsumerPromotionTypeId;
    }

    /**
     * Set the current Consumer Promotion type ID.
     *
     * @param currentConsumerPromotionTypeId Identifier of the current Consumer Promotion type ID.
     */
    public void setCurrentConsumerPromotionTypeId(Integer currentConsumerPromotionTypeId)
    {
        _currentConsumerPromotionTypeId = currentConsumerPromotionTypeId;
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollection(Integer)}.
     */
    @Override
    public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId)
            throws Exception
    {
        return _communication.getAddressCollection(addressCollectionDefinitionId);
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollections()}.
     */
    @Override
    public List<AddressCollection> getAddressCollections()
            throws Exception
    {
        return _communication.getAddressCollections();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollections(boolean)}.
     */
    @Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
    {
        // The flag is ignored; the result is the same as the call without arguments.
        return this.getAddressCollections();
    }

    /**
     * Visit which the task audit applies to.
     *
     * @return Visit which the task audit applies to.
     */
    public CommunicationExecution getAuditedCommunicationExecution()
    {
        return _auditedCommunicationExecution;
    }

    /**
     * Sets the visit which the task audit applies to.
     *
     * @param auditedCommunicationExecution Visit which the task audit applies to.
     */
    public void setAuditedCommunicationExecution(CommunicationExecution auditedCommunicationExecution)
    {
        _auditedCommunicationExecution = auditedCommunicationExecution;
    }

    /**
     * Checks whether CRM local Consumer Promotion, created to use in other roles than disposer, can be added.
     *
     * @return 1 if the CRM local Consumer Promotion can be added, otherwise 0.
     */
    public int getCanAddLocalConsumerPromotion()
            throws Exception
    {
        boolean result;

        // Local promotions can be added only when promotions are shown as filters and the
        // communication is not a review; only then is the repository asked.
        result = _isConsumerPromotionFilter && !_communication.isReview();

        if (result)
        {
            if (_promotionTypeRepository == null)
            {
                // Created on first need and kept for later calls.
                _promotionTypeRepository = new ConsumerPromotionTypeRepository();
            }

            result = _promotionTypeRepository.isLocalRealizationAvailable(this.getCommunicationCustomerPartyRoleId(), null);
        }

        return result ? 1 : 0;
    }

    public Integer getCommunicationCustomerPartyRoleId()
    {
        Integer customerPartyRoleId = _communication.getCustomerPartyRoleId();
        return customerPartyRoleId;
    }

    public CommunicationLackListRepository getCommunicationLackListRepository()
            throws Exception
    {
        if (_communicationLackListRepository == null)
        {
            // Created on first call and reused by this instance.
            _communicationLackListRepository = new CommunicationLackListRepository(null);
        }

        return _communicationLackListRepository;
    }

    /**
     * Read data from tasks executions and returns the collection with the object to delete.
     *
     * @return The collection with the object to delete.
     * @throws Exception Exception.
     */
    public Map<CommunicationTask, List<CommunicationTaskExecution>> getExecutionToDeleteInfoCollection()
            throws Exception
    {
        // A LinkedHashMap keeps tasks in the order first met: regular steps, their elements and
        // their tasks, followed by audit steps.
        Map<CommunicationTask, List<CommunicationTaskExecution>> result = new LinkedHashMap<CommunicationTask, List<CommunicationTaskExecution>>();

        if (_availabilityCheckDocumentRepository == null)
        {
            // The repository is looked up once per instance, through the factory, under the
            // AvailabilityCheckDocument entity type, and then reused.
            _availabilityCheckDocumentRepository = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
        }

        List<Integer> relatedDiscountDocuments;

        // Ids of availability check documents related to this communication; document executions
        // with these ids are never offered for deletion.
        relatedDiscountDocuments = _availabilityCheckDocumentRepository.getRelatedAvailabilityCheckDocument(this.getCommunicationId());

        Iterator<CommunicationStep> iteratorCommunicationStep = _communicationStepList.iterator();

        CommunicationStep communicationStep;
        CommunicationStepElement communicationStepElement;
        CommunicationTask communicationTask;
        CommunicationTaskDefinitionInfo taskDefinitionInfo;
        int communicationStepDefinitionId;
        boolean isDocument;
        List<CommunicationTaskExecution> taskExecutionCollection;
        boolean isConsumerPromotion;
        // Holds every execution already placed in the result, across all steps, to keep the
        // regular pass free of duplicates.
        List<CommunicationTaskExecution> addedExecutionCollection = new ArrayList<CommunicationTaskExecution>();

        while (iteratorCommunicationStep.hasNext())
        {
            communicationStep = iteratorCommunicationStep.next();
            communicationStepDefinitionId = communicationStep.getCommunicationStepDefinitionId();

            Iterator<CommunicationStepElement> iteratorStepElement = communicationStep.getCommunicationStepElementList().iterator();
            while (iteratorStepElement.hasNext())
            {
                communicationStepElement = iteratorStepElement.next();

                // Set per step element; it decides which entity id the executions of its tasks are
                // looked up under.
                isConsumerPromotion = communicationStepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() ? true
                        : false;

                Iterator<CommunicationTask> iteratorTask = communicationStepElement.getCommunicationTaskList().iterator();
                while (iteratorTask.hasNext())
                {
                    communicationTask = iteratorTask.next();
                    taskDefinitionInfo = communicationTask.getTaskDefinitionInfo();

                    // Tasks whose definition info points to the TaskDefinition entity are left out
                    // entirely, before any executions are read.
                    if (taskDefinitionInfo != null && taskDefinitionInfo.getEntityId().equals(EntityType.TaskDefinition.getValue()))
                    {
                        continue;
                    }

                    // Content type 1 is treated as a document.
                    isDocument = communicationTask.getCommunicationContentTypeId() == 1;
                    // For a consumer promotion element whose task has content type 3 or is a
                    // document, and which has a linked element, executions are looked up under the
                    // document or survey entity id instead of the step element's entity id.
                    if (isConsumerPromotion
                            && (communicationTask.getCommunicationContentTypeId() == 3 || isDocument)
                            && communicationTask.getLinkedEntityElementId() != null)
                    {
                        // Only executions in the InProgress state are returned as candidates for
                        // deletion.
                        taskExecutionCollection = this.getTaskExecutions(isDocument ? DocumentEntityId : SurveyEntityId,
                                communicationTask.getEntityElementId(), CommunicationExecutionState.InProgress,
                                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(),
                                communicationTask.getDetailEntityId(), communicationTask.getDetailEntityElementId(), false,
                                communicationStepDefinitionId);
                    }
                    else
                    {
                        taskExecutionCollection = this.getTaskExecutions(communicationStepElement.getStepElementEntityId(),
                                communicationTask.getEntityElementId(), CommunicationExecutionState.InProgress,
                                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(),
                                communicationTask.getDetailEntityId(),
                                communicationTask.getDetailEntityElementId(), false,
                                communicationStepDefinitionId);
                    }

                    Iterator<CommunicationTaskExecution> executionIterator = taskExecutionCollection.iterator();
                    while (executionIterator.hasNext())
                    {
                        CommunicationTaskExecution communicationTaskExecution = executionIterator.next();

                        int entityElementId = communicationTaskExecution.getEntityElementId();
                        int entityId = communicationTaskExecution.getEntityId();

                        // Skip a document execution whose id is among the related availability check documents.
                        if (entityId == DocumentEntityId && relatedDiscountDocuments.contains(entityElementId))
                        {
                            continue;
                        }

                        // Skip executions of tasks from a task definition that come from the current visit, when the
                        // calculation method is CurrentCommunication, Realized or IsObligatory.
                        if (taskDefinitionInfo != null && communicationStepElement.getContentTypeEntityId() == EntityType.TaskDefinition.getValue())
                        {
                            MethodOfCalculationDutyTasksCRMCommunication calculationMethod = taskDefinitionInfo.getStateToVerifyMandatory();

                            if ((calculationMethod.equals(MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication) ||
                                    calculationMethod.equals(MethodOfCalculationDutyTasksCRMCommunication.Realized) || calculationMethod
                                    .equals(MethodOfCalculationDutyTasksCRMCommunication.IsObligatory))
                                    && communicationTaskExecution.isFromCurrentCommunication())
                            {
                                continue;
                            }
                        }

                        // An execution reachable from several tasks is listed only under the first
                        // task met, compared with equals; the audit pass below does not use this
                        // list.
                        if (!addedExecutionCollection.contains(communicationTaskExecution))
                        {
                            List<CommunicationTaskExecution> taskExecutions = result.get(communicationTask);

                            if (taskExecutions == null)
                            {
                                taskExecutions = new ArrayList<CommunicationTaskExecution>();
                                result.put(communicationTask, taskExecutions);
                            }

                            taskExecutions.add(communicationTaskExecution);

                            addedExecutionCollection.add(communicationTaskExecution);
                        }
                    }
                }
            }
        }

        // Without audit steps only the regular executions are returned.
        if (_auditStepList == null)
        {
            return result;
        }

        // The audit pass differs from the regular pass: it neither skips related availability
        // check documents nor applies the task definition filters nor removes duplicates, and it
        // appends to the same map, so a task may collect entries from both passes.
        iteratorCommunicationStep = _auditStepList.iterator();

        while (iteratorCommunicationStep.hasNext())
        {
            communicationStep = iteratorCommunicationStep.next();
            communicationStepDefinitionId = communicationStep.getCommunicationStepDefinitionId();

            Iterator<CommunicationStepElement> iteratorStepElement = communicationStep.getCommunicationStepElementList().iterator();
            while (iteratorStepElement.hasNext())
            {
                communicationStepElement = iteratorStepElement.next();

                Iterator<CommunicationTask> iteratorTask = communicationStepElement.getCommunicationTaskList().iterator();
                while (iteratorTask.hasNext())
                {
                    communicationTask = iteratorTask.next();

                    isDocument = communicationTask.getCommunicationContentTypeId() == 1;
                    if (communicationStepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue()
                            && (communicationTask.getCommunicationContentTypeId() == 3 || isDocument)
                            && communicationTask.getLinkedEntityElementId() != null)
                    {
                        taskExecutionCollection = this
                                .getAuditTaskExecutions(isDocument ? DocumentEntityId : SurveyEntityId, communicationTask.getEntityElementId(),
                                        CommunicationExecutionState.InProgress, communicationTask.getLinkedEntityId(),
                                        communicationTask.getLinkedEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(),
                                        communicationStepDefinitionId);
                    }
                    else
                    {
                        taskExecutionCollection = this
                                .getAuditTaskExecutions(communicationStepElement.getStepElementEntityId(), communicationTask.getEntityElementId(),
                                        CommunicationExecutionState.InProgress, communicationTask.getLinkedEntityId(),
                                        communicationTask.getLinkedEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(),
                                        communicationStepDefinitionId);
                    }

                    Iterator<CommunicationTaskExecution> iteratorTaskExecution = taskExecutionCollection.iterator();
                    while (iteratorTaskExecution.hasNext())
                    {
                        CommunicationTaskExecution communicationTaskExecution = iteratorTaskExecution.next();

                        List<CommunicationTaskExecution> taskExecutions = result.get(communicationTask);
                        if (taskExecutions == null)
                        {
                            taskExecutions = new ArrayList<CommunicationTaskExecution>();
                            result.put(communicationTask, taskExecutions);
                        }

                        taskExecutions.add(communicationTaskExecution);
                    }

                }

            }

        }

        return result;
    }

    public int getCommunicationId()
    {
        return _communication.getCommunicationId();
    }

    public boolean getLackReasonFilled()
            throws Exception
    {
        CommunicationLack communicationLack = this.getCommunicationLack();
        // The lack reason counts as filled when either the free text or the reason id is set.
        return communicationLack.getLackReason() != null || communicationLack.getCommunicationLackReasonId() != null;
    }

    public CommunicationLack getCommunicationLack()
            throws Exception
    {
        // The lack is set up on first access and kept afterwards.
        if (_communicationLack == null)
        {
            setupCommunicationLack();
        }

        return _communicationLack;
    }

    /**
     * Returns the information about unrealized task. Unrealized task is when user does not do any executions for
     * mandatory element and for element that is obligatory for another element for which did any task.
     *
     * @return Information about unrealized task.
     */
    public String getInformationUnrealizedTask()
    {
        // getUIIsLastStep reports 1 on the last step.
        boolean isLastStep = getUIIsLastStep() == 1 ? true : false;

        String result;

        // A mandatory current step takes precedence over the last-step and flag checks. A current
        // step must exist, or this throws.
        if (getCurrentStep().isMandatory() == 1)
        {
            result = ObligatoryTasksText;
        }
        else if (isLastStep && _showUnrealizadTask)
        {
            result = VisitHasUnrealizedInformationText;
        }
        else if (!isLastStep && _showUnrealizadTask)
        {
            result = VisitStepHasUnrealizedInformationText;
        }
        else
        {
            result = VisitHasUnblockedInformationText;
        }
        return result;
    }

    /**
     * Returns the description information that there is on unrealized task. Unrealized task is when user does not do any
     * executions for mandatory element and for element that is obligatory for another element for which did
     * any task.
     *
     * @return Description information about unrealized task.
     */
    public String getInformationDescriptionUnrealizedTask()
    {
        boolean isLastStep = getUIIsLastStep() == 1 ? true : false;
        String result;

        // A mandatory current step gets an empty description and skips the other cases.
        if (getCurrentStep().isMandatory() == 1)
        {
            result = "";
        }
        else if (isLastStep && _showUnrealizadTask)
        {
            result = VisitHasUnrealizedInformationDescriptionText;
        }
        else if (!isLastStep && _showUnrealizadTask)
        {
            result = this.VisitStepHasUnrealizedInformationDescriptionText;
        }
        else
        {
            result = VisitHasUnblockedInformationDescriptionText;
        }
        return result;
    }

    /**
     * Checks if there are any (partial and last step) mandatory, unrealized tasks.
     *
     * @return Equals to 0, if there are mandatory, unrealized tasks, the 1 is otherwise.
     */
    public int getIsAllMandatoryTaskValid()
            throws Exception
    {
        int result;

        // Inverts the count: 1 when nothing mandatory is unrealized, 0 otherwise.
        result = getIsAnyMandatoryUnrealizedTask() > 0 ? 0 : 1;

        return result;
    }

    /**
     * Checks if there are any (partial or last step) mandatory, unrealized tasks.
     *
     * @return Equals to 0 if there are no mandatory unrealized tasks, different from 0 if otherwise.
     */
    public int getIsAnyMandatoryUnrealizedTask()
            throws Exception
    {
        int result = 0;

        // Review communications always report 0, and no check or refresh runs for them.
        if (_communication.getIsReview() != 1)
        {
            // The documents to block are refreshed before any step is checked, so the checks see
            // current data.
            refreshDocumentsIdToBlockCollection();
            CommunicationStep step;
            // This list is shared by all step checks of one call, so what one step records is seen
            // by the later steps.
            List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement = new ArrayList<Pair<Integer, Integer>>();

            // Before the last step only the current step is checked; on the last step every step
            // is checked in list order.
            if (getUIIsLastStep() == 0)
            {
                // Checks unrealized, mandatory tasks for actual current step.
                step = getCurrentStep();
                result = checkMandatoryUnrealizedTaskForStep(result, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement,
                        step, false);
            }
            else
            {
                Iterator<CommunicationStep> iterator = _communicationStepList.iterator();

                // Checks unrealized, mandatory tasks status for all steps.
                while (iterator.hasNext() && result == 0)
                {
                    step = iterator.next();
                    result = checkMandatoryUnrealizedTaskForStep(result, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement,
                            step, false);
                }

                if (result == 0)
                {
                    // The scope collection is consulted only when no step reported anything; the
                    // result then becomes its number of entries, and null counts as none.
                    Map<Pair<Integer, Integer>, List<CommunicationTask>> collection = getNotComplaintMandatoryScopeCollection(false);
                    if (collection == null)
                    {
                        result = 0;
                    }
                    else
                    {
                        result = collection.size();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks whether the visit has task executions to delete and sets the flag whether to show the
     * unrealized-task information accordingly.
     *
     * @return 1 if there are task executions to delete, otherwise 0.
     */
    public int getIsAnyUnrealizedTask()
            throws Exception
    {
        Map<CommunicationTask, List<CommunicationTaskExecution>> executionMap = getExecutionToDeleteInfoCollection();
        // Side effect: the flag read by the information text methods is set to true exactly when
        // there is nothing to delete, and the method then returns 0. Call this before reading
        // those texts.
        boolean showUnrealizadTask = executionMap.isEmpty();
        setShowUnrealizadTask(showUnrealizadTask);

        return showUnrealizadTask ? 0 : 1;
    }

    /**
     * Returns the lack reason identifier for all tasks of the current step.
     *
     * @return Lack reason identifier.
     */
    public Integer getLackReasonIdForAllTasks()
    {
        CommunicationStep currentStep = getCurrentStep();
        // A current step must exist, or this throws.
        Integer ret = currentStep.getLackReasonIdForAllTasks();

        return ret;
    }

    /**
     * Sets info for lack reason.
     *
     * @param lackReasonId Id of reason.
     */
    public void setLackReasonIdForAllTasks(Integer lackReasonId) throws Exception
    {
        // On the last step the reason applies to every step of the visit; before it, only to the
        // current step. The lack is set up afterwards in both cases.
        if (isLastStep())
        {
            for (CommunicationStep communicationStep : _communicationStepList)
            {
                communicationStep.setLackReasonIdForAllTasks(lackReasonId);
            }
        }
        else
        {
            CommunicationStep currentStep = getCurrentStep();
            currentStep.setLackReasonIdForAllTasks(lackReasonId);
        }

        setupLackForAllTasks();
    }

    /**
     * Get lack reason text.
     *
     * @return Lack reason text.
     */
    public String getLackReasonTextForAllTasks()
    {
        // A current step must exist, or this throws.
        CommunicationStep currentStep = getCurrentStep();
        String ret = currentStep.getLackReasonTextForAllTasks();

        return ret;
    }

    /**
     * Sets lack reason text.
     *
     * @param text Lack reason text.
     */
    public void setLackReasonTextForAllTasks(String text) throws Exception
    {
        // Same scope rule as for the reason id: every step on the last step, otherwise the current
        // step only.
        if (isLastStep())
        {
            for (CommunicationStep communicationStep : _communicationStepList)
            {
                communicationStep.setLackReasonTextForAllTasks(text);
            }
        }
        else
        {
            CommunicationStep currentStep = getCurrentStep();
            currentStep.setLackReasonTextForAllTasks(text);
        }

        setupLackForAllTasks();
    }

}
