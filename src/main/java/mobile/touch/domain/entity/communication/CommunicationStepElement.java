package mobile.touch.domain.entity.communication;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.AppUserInfo;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.service.CommunicationStepElementService;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Level 2 - aggregate. Step element.
 * 
 */
public class CommunicationStepElement extends TouchPersistanceEntityElement
{
    /** CommunicationStepElement entity. */
    private static final Entity _entity = EntityType.CommunicationStepElement.getEntity();

    /** List of communication tasks associated to step element. */
    private final List<CommunicationTask> _communicationTask = new ArrayList<CommunicationTask>();

    /** Grouping name of step element. */
    private String _groupingName;

    /** Added new element. */
    private boolean _persisted;

    /** Communication step element identifier. */
    private Integer _communicationStepElementId;

    /** Identifier of the Communication Step Element Definition this communication step element is based on. */
    private int _communicationStepElementDefinitionId;

    /** Identifier of the Communication Step this communication step element is bound to. */
    private Integer _communicationStepId;

    /** Identifier communication content type of the element. */
    private int _communicationContentTypeId;

    /** Order of communication step element within related communication step. */
    private int _sequence;

    /** Identifier of entity type of the communication step element. */
    private Integer _entityElementId;

    /** Indicates whether the communication task element can be added new tasks from view. */
    private final boolean _addingEnabled;

    /** Identifier of audited communication step element (when current step element comes from {AuditELement} step. */
    private final Integer _auditedCommunicationStepElementId;

    /** Indicates whether the element is new. */
    private boolean _isNew;

    /** Communication step definition related to step. */
    private CommunicationStepElementDefinition _communicationStepElementDefinition;

    /** Name of communication step element. */
    private String _name;

    /** Identifier of entity type for task (populated only for other tasks). */
    private Integer _contentTypeEntityId;

    /** Indicates whether the communication step element can be executed (fill, status=NULL, point of sale mapping while service mode available). */
    private boolean _isExecutionAvailable;

    /** Indicates whether the goal related to communication step element is valid (is publish). */
    private boolean _isGoalValid = true;

    /** Indicates whether the communication step element is mandatory. */
    private boolean _isMandatory;

    /** Identifier of entity type of subscribing element (survey in survey hierarchy group, document in document hierarchy group or promotion). */
    private int _stepElementEntityId;

    // Constructor
    /**
     * @param communicationStepElementId
     *            Identifier of communication step element.
     * @param communicationStepElementDefinitionId
     *            Identifier of communication step element definition.
     * @param communicationStepId
     *            Identifier of the communication step the element is bound to.
     * @param communicationContentTypeId
     *            Identifier of communication content type.
     * @param sequence
     *            Order of communication step element within related communication step.
     * @param entityElementId
     *            Identifier of entity type of the communication step element.
     * @param addingEnabled
     *            Indicates whether new tasks can be added to the communication step element.
     * @param auditedCommunicationStepElementId
     *            Identifier of the {AuditELement} step element (populated only for records in {CommunicationStepElement} populated from an audit set in communication step).
     */
    public CommunicationStepElement(int communicationStepElementId, int communicationStepElementDefinitionId, int communicationStepId, int communicationContentTypeId, int sequence,
            Integer entityElementId, boolean addingEnabled, Integer auditedCommunicationStepElementId)
    {
        // This constructor sets no entity state and leaves _isNew false. It sets no definition
        // object, name, content type entity, mandatory flag or execution availability, and
        // _isGoalValid keeps its default of true. Call setCommunicationStepElementDefinition
        // before refresh.
        super(_entity, null);

        _communicationStepElementId = communicationStepElementId;
        _communicationStepElementDefinitionId = communicationStepElementDefinitionId;
        _communicationStepId = communicationStepId;
        _communicationContentTypeId = communicationContentTypeId;
        _sequence = sequence;
        _entityElementId = entityElementId;
        
        _addingEnabled = addingEnabled;
        _auditedCommunicationStepElementId = auditedCommunicationStepElementId;
    }

    // Constructor
    /**
     * @param communicationStepElementId
     *            Identifier of Communication Step Element. If null, new step element record will be added.
     * @param communicationStepElementDefinition
     *            Communication Step Element Definition the created element is based on.
     * @param communicationStepId
     *            Identifier of the Communication Step the created element will be bound to.
     * @param communicationContentTypeId
     *            Identifier of a communication task type the created element will be based on.
     * @param sequence
     *            Order of the communication step element within related communication step.
     * @param name
     *            Name of task  (fill null value when is entity element from step definition).
     * @param contentTypeEntityId
     *            Identifier of an entity type of the created element (mandatory value for other tasks).
     * @param isExecutionAvailable
     *            Indicates whether the communication step element can be executed (fill,
     *            status=NULL, POS/MOS mapping while service mode available and assortment available).
     * @param isMandatory
     *            Indicates whether the communication step element is mandatory.
     * @param isGoalValid
     *            Indicates whether the goal related to communication step element is valid (is published, is not cancelled, validFrom &lt; currentDate &lt; validTo).
     * @param subscribeEntityId
     *            Identifier of entity type of subscribing element (survey in survey hierarchy group, document in document hierarchy group or promotion).
     * @param addingEnabled
     *            Indicates whether new tasks can be added to the communication step element.
     * @param auditedCommunicationStepElementId
     *            Identifier of the {AuditELement} step element (populated only for records in {CommunicationStepElement} populated from an audit set in
     *            communication step).
     */
    public CommunicationStepElement(Integer communicationStepElementId, CommunicationStepElementDefinition communicationStepElementDefinition, Integer communicationStepId, int communicationContentTypeId, int sequence,
            String name, Integer contentTypeEntityId, boolean isExecutionAvailable, boolean isGoalValid, boolean isMandatory, int subscribeEntityId, boolean addingEnabled, Integer auditedCommunicationStepElementId)
            throws Exception
    {
        super(_entity, null);

        // This runs before _isNew is assigned, so the override's remapping of Unchanged for new
        // elements does not apply to this initial state.
        if (communicationStepElementId == null || communicationStepElementId == 0)
        {
            this.setState(EntityState.New);
        }
        else
        {
            this.setState(EntityState.Unchanged);
        }

        _communicationStepElementId = communicationStepElementId;
        // Both null and 0 mean a record not yet stored. _isNew keeps this answer after a pooled
        // identifier is assigned below, and setState depends on it.
        _isNew = (_communicationStepElementId == null || _communicationStepElementId == 0);

        if (_isNew == true)
        {
            // A new element takes its identifier from the table pool at once, so equals and
            // hashCode see a non-null identifier from construction onwards.
            TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
            TablePool tablePool = tablePoolRepository.getNextUniqueId("dbo_CommunicationStepElement");

            _communicationStepElementId = tablePool.getTableUniqueId();
        }

        _communicationStepElementDefinition = communicationStepElementDefinition;

        // -1 marks a missing definition because the identifier field is a primitive int.
        _communicationStepElementDefinitionId = communicationStepElementDefinition == null
                ? -1
                : communicationStepElementDefinition.getCommunicationStepElementDefinitionId();

        _communicationStepId = communicationStepId;
        _communicationContentTypeId = communicationContentTypeId;
        _sequence = sequence;
        _name = name;

        if (communicationStepElementDefinition != null)
        {
            String name2 = communicationStepElementDefinition.getName();

            // The definition's name replaces the passed name only when the definition has both a
            // name and an entity element id. Otherwise the passed name, possibly null, is kept.
            if (name2 != null && communicationStepElementDefinition.getEntityElementId() != null)
                _name = name2;
        }

        _contentTypeEntityId = contentTypeEntityId;
        _isExecutionAvailable = isExecutionAvailable;
        _isGoalValid = isGoalValid;
        _isMandatory = isMandatory;
        _stepElementEntityId = subscribeEntityId;

        _addingEnabled = addingEnabled;
        _auditedCommunicationStepElementId = auditedCommunicationStepElementId;
    }

    /**
     * Find communication step element by its identifier.
     * 
     * @param communicationStepElementId
     *            Identifier of communication step element.
     * @return Found communication step element.
     * @throws Exception
     *             An error occurred.
     */
    public static CommunicationStepElement find(int communicationStepElementId)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity(
                "CommunicationStepElementId", communicationStepElementId);

        CommunicationStepElement communicationStepElement = (CommunicationStepElement) EntityElementFinder
                .find(entityIdentity, _entity);

        return communicationStepElement;

    }

    /**
     * Add tasks to list.
     * 
     * @param communicationTask
     *            Communication tasks.
     */
    public void addAllTask(List<CommunicationTask> communicationTask)
    {
        // Duplicates are not checked, so the same task can end up in the list twice.
        _communicationTask.addAll(communicationTask);
    }

    /**
     * Add task to list.
     * 
     * @param communicationTask
     *            Communication task.
     */
    public void addTask(CommunicationTask communicationTask)
    {
        _communicationTask.add(communicationTask);
    }
    
    /**
     * Property determines if user can add communication tasks to step element.
     * @return	Result of computation if communication task can be added. 
     */
    public boolean addingEnabled()
    {
        return _addingEnabled;
    }

    /**
     * Check contents of communication step element for correctness to persist.
     * 
     * @param communicationExecution
     *            Communication execution.
     * @param currentCommunicationStep
     *            Current step.
     * @return Communication step element is correct when true.
     */
    public boolean canPersist(CommunicationExecution communicationExecution, CommunicationStep currentCommunicationStep)
    {
        boolean canSave = true;

        // Only content type 6 is examined further. Any other type returns true without touching
        // the tasks.
        if (_communicationContentTypeId != 6)
        {
            canSave = true;
        }
        else
        {
            canSave = false;
        }

        // For content type 6 the current step must be non-null. If any element in that step has an
        // offer presentation task, the element is kept and its tasks are left untouched.
        if (canSave == false)
        {
            // check step for offer presentation tasks
            boolean isAnyElementWithSalesPromotionOfferPresentation = currentCommunicationStep.isAnyElementWithSalesPromotionOfferPresentation();

            if (isAnyElementWithSalesPromotionOfferPresentation == true)
            {
                canSave = true;
            }
            else
            {
                // Each task with neither an execution nor a lack is marked Deleted, and a single
                // kept task keeps the element. Example: of three tasks, one has an execution, so
                // the other two become Deleted and the element stays.
                for (CommunicationTask communicationTask : _communicationTask)
                {
                    boolean hasTaskExecution = communicationExecution.existsTaskExecution(communicationTask.getCommunicationTaskId());

                    if (hasTaskExecution == true
                            || communicationTask.getCommunicationLack() != null)
                    {
                        canSave = true;
                    }
                    else
                    {
                        communicationTask.setState(EntityState.Deleted);
                    }
                }

                // When no task is kept, the whole element is marked Deleted, and through the
                // setState override so are all its tasks. The method still returns true, because
                // the deleted element must still be persisted.
                if (canSave == false)
                {
                    this.setState(EntityState.Deleted);
                }

                // an element marked as deleted is still persisted
                return true;
            }
        }

        return canSave;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        // Equality rests only on the identifier, and two elements with null identifiers are equal.
        if (this == obj)
        {
            result = true;
        }
        else if (getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            CommunicationStepElement second = (CommunicationStepElement) obj;

            if (_communicationStepElementId == null)
            {
                if (second._communicationStepElementId == null)
                {
                    return true;
                }

                result = false;
            }
            else if (_communicationStepElementId.equals(second._communicationStepElementId))
            {
                return true;
            }

            result = false;
        }

        return result;
    }

    /**
     * Check if there is a task for given identifier.
     * 
     * @param communicationTaskId
     *            Communcation task identifier.
     * @return If task is found in element the output will be true.
     */
    public boolean existCommunicationTask(Integer communicationTaskId)
    {
        // Deleted tasks are included. communicationTaskId must be non-null because equals is
        // called on it.
        boolean exist = false;

        for (CommunicationTask communicationTask : getCommunicationTaskList())
        {
            if (exist == true)
            {
                break;
            }

            if (communicationTaskId.equals(communicationTask.getCommunicationTaskId()))
            {
                exist = true;
            }
        }

        return exist;
    }

    /**
     * Check if element has communication task.
     * 
     * @param communicationContentTypeId
     *            Communication content type id.
     * @param entityElementId
     *            Entity element id.
     * @return If task exists True otherwise False.
     */
    public boolean existCommunicationTask(int communicationContentTypeId, Integer entityElementId)
    {
        // Null detail ids mean only tasks with neither a detail entity nor a detail element can
        // match.
        return this.existCommunicationTask(communicationContentTypeId, entityElementId, null, null);
    }

    /**
     * Check if element has communication task.
     * 
     * @param communicationContentTypeId
     *            Communication content type id.
     * @param entityElementId
     *            Entity element id.
     * @param detailEntityId Detail entity id
     * @param detailEntityElementId Detail entity element id
     * @return If task exists True otherwise False.
     */
    public boolean existCommunicationTask(int communicationContentTypeId, Integer entityElementId, Integer detailEntityId, Integer detailEntityElementId)
    {
        boolean exist = false;

        for (CommunicationTask communicationTask : getCommunicationTaskList())
        {
            if (exist == true)
            {
                break;
            }

            // Null detail arguments match only tasks whose detail is also null, and non-null
            // arguments match by equals. entityElementId must be non-null. Deleted tasks count.
            if (communicationTask.getCommunicationContentTypeId() == communicationContentTypeId
                    && entityElementId.equals(communicationTask.getEntityElementId())
                    && (detailEntityId == null && communicationTask.getDetailEntityId() == null || (detailEntityId != null && detailEntityId.equals(communicationTask.getDetailEntityId())))
                    && (detailEntityElementId == null && communicationTask.getDetailEntityElementId() == null || (detailEntityElementId != null && detailEntityElementId.equals(communicationTask.getDetailEntityElementId()))))
            {
                exist = true;
            }
        }

        return exist;
    }

    /**
     * Check if consumer promotion task exists in step element.
     * 
     * @param detailEntityId
     *            Detail entity.
     * @param detailEntityElementId
     *            Detail entity element.
     * @param entityElementId
     *            Entity.
     * @return True - Task exists False - Task not exists.
     */
    public boolean existCommunicationTaskForDetail(Integer detailEntityId, Integer detailEntityElementId, Integer entityElementId)
    {
        boolean exist = false;

        for (CommunicationTask communicationTask : getCommunicationTaskList())
        {
            if (exist == true)
            {
                break;
            }

            // All three arguments must be non-null, and deleted tasks count.
            if (entityElementId.equals(communicationTask.getEntityElementId())
                    && detailEntityId.equals(communicationTask.getDetailEntityId())
                    && detailEntityElementId.equals(communicationTask.getDetailEntityElementId()))
            {
                exist = true;
            }
        }

        return exist;
    }

    /**
     * Check if consumer promotion task has realization.
     * 
     * @param consumerPromotionList
     *            Task execution list.
     * @param isServiceMode
     *            Service mode
     * @return True - Realization exists False - Realization not exists.
     */
    public boolean existOpenRealization(List<CommunicationTaskExecution> consumerPromotionList, boolean isServiceMode)
    {
        boolean existProposal = false;

        for (CommunicationTaskExecution communicationTaskExecution : consumerPromotionList)
        {
            if (existProposal == true)
            {
                break;
            }

            // getExecuteState must be non-null. An execution qualifies when it is not completed
            // and either service mode is on or it comes from the current communication. The loop
            // stops at the first qualifying execution, so the result is true if any qualifies. An
            // empty list gives false.
            boolean isCompleted = communicationTaskExecution.getExecuteState().equals(CommunicationExecutionState.Completed);

            if ((isCompleted == false) && (isServiceMode == true || communicationTaskExecution.isFromCurrentCommunication() == true))
            {
                existProposal = true;
            }
            else
            {
                existProposal = false;
            }
        }

        return existProposal;
    }

    /**
     * Check if consumer promotion task has realization in current schedule.
     * 
     * @param consumerPromotionList
     *            Task execution list.
     * @param isServiceMode
     *            Review flag
     * @param communicationExecution
     *            Current communication execution.
     * @param isListOnlyMode
     *            Audit flag
     * @throws Exception 
     * @return True - Realization exists False - Realization not exists.
     */
    public boolean existOpenRealizationInCurrentSchedule(List<CommunicationTaskExecution> consumerPromotionList, boolean isServiceMode, CommunicationExecution communicationExecution, boolean isListOnlyMode) throws Exception
    {
        boolean existProposal = false;

        for (CommunicationTaskExecution communicationTaskExecution : consumerPromotionList)
        {
            if (existProposal == true)
            {
                break;
            }

            List<CommunicationTask> myTaskList = communicationTaskExecution.getLinkedTaskList();

            // This is evaluated for every execution before the mode checks, even when another
            // condition alone decides the result.
            boolean hasTaskToShow = hasLinkedTaskToShow(communicationExecution, isServiceMode, myTaskList, isListOnlyMode, null);

            if (!isListOnlyMode)
            {
                // Outside list-only mode, isServiceMode false makes any execution qualify, so a
                // non-empty list always yields true. Otherwise an execution qualifies when it is
                // uncompleted and from the current schedule, when it has a linked task to show, or
                // when it comes from the current communication.
                if ((!communicationTaskExecution.getExecuteState().equals(CommunicationExecutionState.Completed) && communicationTaskExecution.isFromCurrentSchedule() == true)
                        || hasTaskToShow || isServiceMode == false
                        || communicationTaskExecution.isFromCurrentCommunication() == true)
                    existProposal = true;
                else
                    existProposal = false;
            }
            else
            {
                // In list-only mode only an execution from the current communication or one with a
                // linked task to show counts. Service mode is ignored.
                if (communicationTaskExecution.isFromCurrentCommunication() == true
                        || hasTaskToShow)
                    existProposal = true;
                else
                    existProposal = false;
            }
        }

        return existProposal;
    }

    /**
     * Find if communication step element has similar communication task.
     * 
     * @param communicationTaskFromCollection
     *            Communication task loaded to collection.
     * @return Communication task instance if similar exists.
     */
    public CommunicationTask findSimilarTask(CommunicationTask communicationTaskFromCollection)
    {
        CommunicationTask communicationTask = null;
        Iterator<CommunicationTask> iterator = _communicationTask.iterator();

        while (communicationTask == null && iterator
                .hasNext() == true)
        {
            CommunicationTask communicationTaskFromCurrent = iterator.next();

            // Deleted tasks are skipped, and the first live similar task is returned.
            if (communicationTaskFromCurrent.getState() != EntityState.Deleted && communicationTaskFromCurrent.isSimilarTask(communicationTaskFromCollection) == true)
            {
                communicationTask = communicationTaskFromCurrent;
            }
        }

        return communicationTask;
    }

    /**
     * Gets the identifier of the {AuditElement} step element (in original communication execution).
     * 
     * @return Communication execution step element from which the current element is derived from.
     */
    public Integer getAuditedCommunicationStepElementId()
    {
        return _auditedCommunicationStepElementId;
    }

    /**
     * Gets identifier communication content type of the step element.
     * 
     * @return Identifier communication content type.
     */
    public int getCommunicationContentTypeId()
    {
        return _communicationContentTypeId;
    }

    /**
     * Gets communication step element definition related to step element.
     * 
     * @return Communication step element definition.
     */
    public CommunicationStepElementDefinition getCommunicationStepElementDefinition()
    {
        return _communicationStepElementDefinition;
    }

    /**
     * Sets communication step element definition.
     * 
     * @param communicationStepElementDefinition
     *            Communication step element definition.
     */
    public void setCommunicationStepElementDefinition(CommunicationStepElementDefinition communicationStepElementDefinition)
    {
        _communicationStepElementDefinition = communicationStepElementDefinition;
        // The argument must be non-null. The identifier field is kept in step with the definition
        // object.
        _communicationStepElementDefinitionId = communicationStepElementDefinition.getCommunicationStepElementDefinitionId();
    }

    /**
     * Gets identifier of the Communication Step Element Definition the current element is based on.
     * 
     * @return Identifier of the Communication Step Element Definition.
     */
    public int getCommunicationStepElementDefinitionId()
    {
        return _communicationStepElementDefinitionId;
    }

    /**
     * Gets the Communication Step Element identifier.
     * 
     * @return Communication Step Element identifier.
     */
    @Nullable
    public Integer getCommunicationStepElementId()
    {
        return _communicationStepElementId;
    }

    /**
     * Set communication step element identifier.
     * 
     * @param communicationStepElementId
     *            Communication step element identifier.
     */
    public void setCommunicationStepElementId(Integer communicationStepElementId)
    {
        _communicationStepElementId = communicationStepElementId;
    }

    /**
     * Gets the Communication Step identifier the current element is bound to.
     * 
     * @return Communication Step identifier.
     */
    public Integer getCommunicationStepId()
    {
        return _communicationStepId;
    }

    /**
     * Gets communication task object from list on element.
     * 
     * @param communicationTaskId
     *            Identifier of task.
     * @return Found task or null when not found.
     */
    public CommunicationTask getCommunicationTask(Integer communicationTaskId)
    {
        CommunicationTask communicationTaskFound = null;
        Iterator<CommunicationTask> iterator = _communicationTask.iterator();

        while (iterator.hasNext() && communicationTaskFound == null)
        {
            CommunicationTask communicationTask = iterator.next();

            if (communicationTaskId.equals(communicationTask.getCommunicationTaskId()))
            {
                communicationTaskFound = communicationTask;
            }
        }

        return communicationTaskFound;
    }

    /**
     * Return communication task collection.
     * 
     * @return Communication task collection.
     */
    public List<CommunicationTask> getCommunicationTaskList()
    {
        // The live list is returned, so changes made by callers alter this element's tasks. Tasks
        // of every state are included.
        return _communicationTask;
    }

    /**
     * Gets identifier of entity type for step element (other task, documents, surveys).
     * 
     * @return Identifier of entity type.
     */
    public Integer getContentTypeEntityId()
    {
        return _contentTypeEntityId;
    }

    /**
     * Gets identifier of entity type of the communication step element.
     * 
     * @return Pointer to content entity type record.
     */
    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    /**
     * Sets identifier of entity type of the communication step element.
     * 
     * @param entityElementId
     *            Pointer to content entity type record.
     */
    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    /**
     * Return grouping name of step element used to group tasks separately in different communication dialogs.
     * 
     * @return Grouping name of step element.
     */
    public String getGroupingName()
    {
        return _groupingName;
    }

    /**
     * Find local promotion task.
     * 
     * @param consumerPromotionTypeId
     *            Identifier of consumer promotion type.
     * @return Task found or null.
     */
    public CommunicationTask getLocalPromotionTask(Integer consumerPromotionTypeId)
    {
        CommunicationTask communicationTaskFound = null;
        Iterator<CommunicationTask> iterator = _communicationTask.iterator();

        while (iterator.hasNext() && communicationTaskFound == null)
        {
            CommunicationTask communicationTask = iterator.next();

            boolean isLocalPromotionTask;

            // This matches content type 4 with no detail entity and no linked entity, and an
            // entity element equal to the given id, which must be non-null. Deleted tasks can
            // match.
            isLocalPromotionTask = (communicationTask
                    .getCommunicationContentTypeId() == 4
                    && communicationTask.getDetailEntityId() == null
                    && communicationTask.getLinkedEntityId() == null && communicationTask
                            .getEntityElementId() == consumerPromotionTypeId.intValue());

            if (isLocalPromotionTask == true)
            {
                communicationTaskFound = communicationTask;
            }
        }

        return communicationTaskFound;
    }

    /**
     * Return name of step element (name related to communication step tasks).
     * 
     * @return Name of step element.
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Returns order of communication step element within related communication step.
     * 
     * @return Order of communication step element within related communication step.
     */
    public int getSequence()
    {
        return _sequence;
    }

    /**
     * Sets order of communication step element.
     * 
     * @param value
     *            Order of communication step element.
     */
    public void setSequence(int value) throws Exception
    {
        _sequence = value;

        // The entity is flagged as modified after the order changes.
        this.modified();
    }

    /**
     * Gets identifier of entity type of subscribing element (survey in survey hierarchy group, document in document hierarchy group or promotion).
     * 
     * @return Identifier of entity type of subscribing element.
     */
    public int getStepElementEntityId()
    {
        return _stepElementEntityId;
    }

    /**
     * Return communication task collection for given document type. Result excludes tasks listed in the mandatory unrealized task map.
     * 
     * @param documentDefinitionId
     *            Document definition id.
     * @param mandatoryUnrealizedTask
     *            Mandatory unrealized tasks grouped by step element entity and document definition.
     * @return Find tasks based on given parameters.
     */
    public List<CommunicationTask> getTaskCollectionForDocumentType(int documentDefinitionId, Map<Pair<Integer, Integer>, List<CommunicationTask>> mandatoryUnrealizedTask)
    {
        // The result is null, not an empty list, when no task matches. Only content type 1 tasks
        // for the given definition id are considered, and deleted tasks are not filtered out.
        List<CommunicationTask> communicationTaskCollection = null;

        for (CommunicationTask communicationTask : _communicationTask)
        {
            boolean isMatch = communicationTask.getCommunicationContentTypeId() == 1 && communicationTask
                            .getEntityElementId() == documentDefinitionId;

            if (isMatch == true)
            {
                // The key is the pair of step element entity id and document definition id.
                Pair<Integer, Integer> mandatoryUnrealizedTaskKey = new Pair<Integer, Integer>(this.getStepElementEntityId(), communicationTask.getEntityElementId());
                List<CommunicationTask> mandatoryUnrealizedTaskList = null;

                if (mandatoryUnrealizedTask != null)
                {
                    mandatoryUnrealizedTaskList = mandatoryUnrealizedTask.get(mandatoryUnrealizedTaskKey);
                }

                // Tasks in the mandatory unrealized list for this key are left out. A null map or
                // a missing key excludes nothing.
                if (mandatoryUnrealizedTaskList == null
                        || mandatoryUnrealizedTaskList.contains(communicationTask) == false)
                {
                    if (communicationTaskCollection == null)
                    {
                        communicationTaskCollection = new ArrayList<CommunicationTask>();
                    }

                    communicationTaskCollection.add(communicationTask);

                    // As a side effect, an unnamed task takes its name and icon from its
                    // definition info, or the element's name when it has no info.
                    if (communicationTask.getName() == null)
                    {
                        CommunicationTaskDefinitionInfo taskInfo = communicationTask.getTaskDefinitionInfo();

                        if (taskInfo == null)
                        {
                            communicationTask.setName(this.getName());
                        }
                        else
                        {
                            communicationTask.setName(taskInfo.getName());
                            communicationTask.setIconId(taskInfo.getIconId());
                        }
                    }
                }
            }
        }

        return communicationTaskCollection;
    }

    /**
     * Check if communication task has own low level task to show (survey/document).
     * 
     * @param communicationExecution Current communication execution.
     * @param isReview Is Review.
     * @param taskList Linked task list
     * @param isListOnlyMode Is List Only Mode
     * @param linkedfilteredTaskList Document definitions available to show, or null when not filtered.
     * @throws Exception
     * @return true - task to execute, false - task has no own realization.
     */
    public boolean hasLinkedTaskToShow(CommunicationExecution communicationExecution, boolean isReview, List<CommunicationTask> taskList, boolean isListOnlyMode, Set<Integer> linkedfilteredTaskList) throws Exception
    {
        boolean isTaskToShow = false;

        // The execution must have a current step, whose definition id narrows the execution
        // lookup.
        int currentCommunicationStepDefinitionId = communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();

        Iterator<CommunicationTask> taskListIterator = taskList.iterator();
        while (taskListIterator.hasNext() && !isTaskToShow)
        {
            CommunicationTask communicationTask = taskListIterator.next();

            boolean addTask = false;
            // Deleted tasks are skipped. The filter set applies only to content types 1 and 9, so
            // tasks of other types pass even when a set is given. A null set lets every live task
            // through.
            if (!communicationTask.getState().equals(EntityState.Deleted) && (linkedfilteredTaskList == null
                    || (communicationTask.getCommunicationContentTypeId() != 1 && communicationTask
                            .getCommunicationContentTypeId() != 9) || linkedfilteredTaskList
                                    .contains(communicationTask.getEntityElementId())))
                addTask = true;

            if (addTask)
            {
                // Content types 1 and 9 are looked up as Document executions, and every other type
                // as Survey executions.
                int tempContentTypeEntityId = communicationTask
                        .getCommunicationContentTypeId() == 1
                        || communicationTask
                                .getCommunicationContentTypeId() == 9 ? EntityType.Document.getValue()
                                                : EntityType.Survey.getValue();
                
                List<CommunicationTaskExecution> existedTaskList = communicationExecution.getTaskExecutions(tempContentTypeEntityId,
                        communicationTask.getEntityElementId(),
                        null, communicationTask.getLinkedEntityId(),
                        communicationTask.getLinkedEntityElementId(), false, currentCommunicationStepDefinitionId);

                CommunicationTaskExecution taskExecution = null;

                if (existedTaskList.iterator().hasNext())
                    taskExecution = existedTaskList.iterator().next();

                // One execution for the task is enough, and in list-only mode a task with a lack
                // also counts. The loop ends at the first such task. An empty list gives false.
                if (taskExecution != null || (isListOnlyMode && communicationTask.getCommunicationLack() != null))
                {
                    isTaskToShow = true;
                }

                else
                    isTaskToShow = false;
            }
        }

        return isTaskToShow;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // The identifier is mixed into the base hash with multiplier 31. A null identifier
        // contributes 0.
        int result = super.hashCode();
        result = prime * result + ((_communicationStepElementId == null) ? 0 : _communicationStepElementId
                .hashCode());

        return result;
    }

    /**
     * Return true when on communication step element exists any task with offer presentation and is mandatory.
     * 
     * @return Is task with offer presentation on communication step element..
     */
    public boolean isAnyMandatoryTaskWithSalesPromotionOfferPresentation()
    {
        boolean anyTaskWithOfferPresentation = false;

        Iterator<CommunicationTask> taskIterator = getCommunicationTaskList().iterator();

        while (taskIterator.hasNext() && !anyTaskWithOfferPresentation)
        {
            CommunicationTask communicationTask = taskIterator.next();

            CommunicationTaskDefinitionInfo taskDefInfo = communicationTask.getTaskDefinitionInfo();

            if (taskDefInfo != null)
            {
                // Tasks without definition info are skipped. A task counts when realization is
                // available, the offer presentation content type is 3, its own content type is
                // neither 7 nor 10, and it is mandatory. The offer presentation type is unboxed,
                // so it must be non-null whenever realization is available.
                if (taskDefInfo.isRealizationAvailable() == true
                        && taskDefInfo.getOfferPresentationContentTypeId().intValue() == 3
                        && communicationTask
                                .getCommunicationContentTypeId() != 7 && communicationTask
                                        .getCommunicationContentTypeId() != 10
                        && communicationTask.isMandatory())
                {
                    anyTaskWithOfferPresentation = true;
                }
                else
                {
                    anyTaskWithOfferPresentation = false;
                }
            }
        }

        return anyTaskWithOfferPresentation;
    }

    /**
     * Checks if element has any task that is not deleted.
     * 
     * @return Checking result.
     */
    public boolean isAnyTask()
    {
        boolean anyTask = false;

        Iterator<CommunicationTask> iterator = _communicationTask.iterator();

        while (iterator.hasNext() && !anyTask)
        {
            CommunicationTask communicationTask = iterator.next();

            // Only tasks that are not deleted count. An empty list gives false.
            if (communicationTask.getState().equals(EntityState.Deleted))
            {
                anyTask = false;
            }
            else
            {
                anyTask = true;
            }
        }

        return anyTask;
    }

    /**
     * Return true when on communication step element exists task with offer presentation.
     * 
     * @return Is task with offer presentation on communication step element..
     */
    public boolean isAnyTaskWithSalesPromotionOfferPresentation()
    {
        boolean anyTaskWithOfferPresentation = false;

        Iterator<CommunicationTask> taskIterator = getCommunicationTaskList().iterator();

        while (taskIterator.hasNext() && !anyTaskWithOfferPresentation)
        {
            CommunicationTask communicationTask = taskIterator.next();

            CommunicationTaskDefinitionInfo taskDefInfo = communicationTask.getTaskDefinitionInfo();

            if (taskDefInfo != null)
            {
                // This applies the same rule as the mandatory variant, without the mandatory
                // condition.
                if (taskDefInfo.isRealizationAvailable() == true
                        && taskDefInfo.getOfferPresentationContentTypeId().intValue() == 3
                        && communicationTask
                                .getCommunicationContentTypeId() != 7 && communicationTask
                                        .getCommunicationContentTypeId() != 10)
                {
                    anyTaskWithOfferPresentation = true;
                }
                else
                {
                    anyTaskWithOfferPresentation = false;
                }
            }
        }

        return anyTaskWithOfferPresentation;
    }

    /**
     * Checks whether communication step element is available for execution.
     * 
     * @return True when is available for execution otherwise false.
     */
    public boolean isExecutionAvailable()
    {
        // Both flags must hold. setExecutionAvailable changes only the first, and setGoalValid
        // only the second.
        return _isExecutionAvailable && _isGoalValid;
    }

    /**
     * Sets the flag determining whether this communication step element is available to execution.
     * 
     * @param value
     *            True when step element is available otherwise false.
     */
    public void setExecutionAvailable(boolean value)
    {
        _isExecutionAvailable = value;
    }

    /**
     * Checks whether communication step element is mandatory.
     * 
     * @return Mandatory flag.
     */
    public boolean isMandatory()
    {
        return _isMandatory;
    }

    /**
     * Return Added new element flag.
     * 
     * @return Added new element.
     */
    public boolean isPersisted()
    {
        return _persisted;
    }

    /**
     * Added new element flag.
     * 
     * @param persisted
     *            Added new element flag.
     */
    public void setPersisted(boolean persisted)
    {
        _persisted = persisted;
    }

    /**
     * Refreshing information that may vary during communication.
     * 
     * @param communicationExecution
     *            Current communication execution.
     * @param service
     *            Step element service.
     */
    public void refresh(CommunicationExecution communicationExecution, CommunicationStepElementService service)
            throws Exception
    {
        boolean isReview = communicationExecution.getCommunication().isReview();
        boolean hasLocalPromotionTask = false;

        Iterator<CommunicationTask> iterator = _communicationTask.iterator();

        int currentCommunicationStepDefinitionId = service.getCommunicationStepDefinitionId();

        // New survey tasks are collected here and added to _communicationTask only after the loop.
        // Adding to the ArrayList while this iterator is open would make the next iterator.next()
        // throw ConcurrentModificationException.
        List<CommunicationTask> newSurveyTaskCollection = null;

        while (iterator.hasNext() == true)
        {
            CommunicationTask communicationTask = iterator.next();

            Integer detailEntityId = communicationTask.getDetailEntityId();

            // Because && binds tighter than ||, a task counts as a top-level promotion task in two
            // cases. Either its detail entity is the consumer promotion definition, or it has
            // neither a detail entity nor a linked entity. Every other task goes to the else
            // branch as a linked survey or document task.
            if (detailEntityId != null
                    && detailEntityId == EntityType.ConsumerPromotionDefinition.getValue()
                    || (detailEntityId == null
                            && communicationTask.getLinkedEntityId() == null)) // consumer promotion task
            {
                CommunicationTaskDefinitionInfo taskInfo = this.getTaskDefinitionInfo(service, communicationTask);

                Integer taskInfoOwnerEntityId = null;
                Integer taskInfoOwnerEntityElementId = null;

                boolean isOwnSurvey = false;

                if (taskInfo != null)
                {
                    isOwnSurvey = taskInfo.hasOwnSurvey();
                }

                // Without an own survey, child surveys are looked up under the consumer promotion
                // type and this task's entity element. With an own survey, getNewCommunicationTask
                // sets the owner per execution, so both values stay null here.
                if (isOwnSurvey == false)
                {
                    taskInfoOwnerEntityId = EntityType.ConsumerPromotionType.getValue();
                    taskInfoOwnerEntityElementId = communicationTask.getEntityElementId();
                }

                List<CommunicationTaskExecution> consumerPromotionList = null;

                // A task with no detail entity and no detail element is a local promotion task.
                // Its executions come from the local consumer promotion lookup keyed by the task's
                // entity element.
                if (communicationTask.getDetailEntityId() == null && communicationTask.getDetailEntityElementId() == null)
                {
                    hasLocalPromotionTask = true;
                    consumerPromotionList = communicationExecution.getLocalConsumerPromtionExecutions(communicationTask.getEntityElementId());
                }
                else
                {
                    consumerPromotionList = communicationExecution.getTaskExecutions(
                            EntityType.ConsumerPromotion.getValue(), communicationTask.getDetailEntityElementId(),
                            null, communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), false, currentCommunicationStepDefinitionId);

                    List<CommunicationTaskExecution> completedConsumerPromotionList = communicationExecution.getTaskExecutions(EntityType.ConsumerPromotion.getValue(), communicationTask.getDetailEntityElementId(),
                            CommunicationExecutionState.Completed, communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), false, currentCommunicationStepDefinitionId);

                    // The completed executions are appended to the list returned by the first
                    // call. The merged list drives survey linking, document linking and the
                    // multiplicity check.
                    consumerPromotionList.addAll(completedConsumerPromotionList);
                }

                // if task has additional own survey, child surveys refers to own, if not, it refers to the promotion type
                List<CommunicationTask> newSurveyTaskCollectionPart = getNewCommunicationTask(communicationExecution, service, communicationTask, taskInfoOwnerEntityId, taskInfoOwnerEntityElementId, isOwnSurvey, taskInfo,
                        consumerPromotionList);

                if (newSurveyTaskCollectionPart != null)
                {
                    if (newSurveyTaskCollection == null)
                    {
                        newSurveyTaskCollection = new ArrayList<CommunicationTask>();
                    }

                    newSurveyTaskCollection.addAll(newSurveyTaskCollectionPart);
                }

                // availability for promotion execution is available when:
                // 1. local consumer promotion task is available and step element is available
                // 1.1 or survey consumer promotion task is available based on information about promotion task definition
                // 2. and task definition is valid
                boolean isExecutionAvailable = (isExecutionAvailable() == true
                        && (hasLocalPromotionTask == true || (taskInfo != null && taskInfo.isRealizationAvailable())));

                // availability for promotion execution is available also when cannot purse it because has realization
                boolean isExistRealization = service.hasConsumerPromotionTaskRealization(communicationTask.getCommunicationTaskId(),
                        taskInfo == null ? null : taskInfo.getEntityElementId(),
                        (taskInfo != null && taskInfo.isGoalValid() == true || taskInfo == null) && _isGoalValid,
                        taskInfo == null ? Integer.valueOf(communicationTask.getEntityElementId()) : null);

                // A live task that is neither available nor realized becomes Deleted. A deleted
                // task that is available or realized again is restored to Unchanged. Tasks already
                // in the matching state are left as they are.
                if (communicationTask.getState().equals(EntityState.Deleted) == false
                        && isExecutionAvailable == false
                        && isExistRealization == false)
                {
                    communicationTask.setState(EntityState.Deleted);
                }
                else if (communicationTask.getState().equals(EntityState.Deleted)
                        && (isExecutionAvailable || isExistRealization))
                {
                    // add to element
                    communicationTask.setState(EntityState.Unchanged);
                }
            }
            else
            // low level task (promotion or product survey or document): consumer promotion survey
            {
                Integer linkedEntityId = communicationTask.getLinkedEntityId();
                Integer linkedEntityElementId = communicationTask.getLinkedEntityElementId();

                boolean isLackInReview = false;

                if (isReview == true)
                {
                    isLackInReview = communicationTask.getCommunicationLack() != null;
                }

                // In review mode a task with a lack stays alive even without a parent execution.
                // If it has no definition info yet, it gets one from its survey definition.
                if (isLackInReview == true && communicationTask.getTaskDefinitionInfo() == null)
                {
                    this.setupConsumerPromotionMonitoringTask(service, communicationTask);
                }

                // Both linked ids are unboxed here, so every task reaching this branch must carry
                // a linked entity and a linked entity element. The task is dropped when its parent
                // has no execution, unless a review lack keeps it. Nothing in this branch ever
                // restores a deleted task.
                boolean existsTaskOnExecution = communicationExecution.existsTaskExecution(linkedEntityId.intValue(), linkedEntityElementId.intValue());

                if (existsTaskOnExecution == false && isLackInReview == false)
                {
                    communicationTask.setState(EntityState.Deleted);
                }
            }
        }

        // The tasks created during this pass are added only now, so they are not themselves
        // refreshed in the same pass.
        if (newSurveyTaskCollection != null)
        {
            this.addAllTask(newSurveyTaskCollection);
        }

        // When no task in the element is a local promotion task, the service creates one. This
        // reads the definition's entity element id, so the element's definition object must be
        // set. The first constructor does not set it.
        if (hasLocalPromotionTask == false)
        {
            Integer consumerPromotionTypeId = _communicationStepElementDefinition.getEntityElementId();

            service.createLocalPromotionTask(communicationExecution, _communicationTask, this, consumerPromotionTypeId, _communicationContentTypeId, _communicationStepElementDefinitionId,
                    _communicationStepElementId);
        }
    }

    /**
     * Sets the flag indicating that the goal linked with the step element is valid with the valid range.
     * 
     * @param value
     *            Flag value.
     */
    public void setGoalValid(boolean value)
    {
        _isGoalValid = value;
    }

    @Override
    public void setState(EntityState value)
    {
        // Deleting the element cascades Deleted to every task in the list, including tasks that
        // are already deleted.
        if (value.equals(EntityState.Deleted))
        {
            Iterator<CommunicationTask> iterator = _communicationTask.iterator();

            while (iterator.hasNext())
            {
                CommunicationTask communicationTask = iterator.next();
                communicationTask.setState(value);
            }
        }
        else if (_isNew && value.equals(EntityState.Unchanged))
        {
            // An element constructed as new never reports Unchanged. Before setPersisted(true) it
            // stays New, and afterwards it becomes Changed. States other than Unchanged and
            // Deleted pass through as given.
            value = _persisted ? EntityState.Changed : EntityState.New;
        }

        super.setState(value);
    }

    private CommunicationTaskExecution getConsumerPromotionMonitoringWithoutTask(CommunicationExecution communicationExecution, Integer parentSurveyDefinitionEntityElementId, Integer parentEntityId,
            Integer parentEntityElementId)
    {
        CommunicationTaskExecution consumerPromotionSurveyMonitoring = null;

        Iterator<CommunicationTaskExecution> taskExecutionIterator = communicationExecution.getCommunicationTaskExecutionList().iterator();

        while (taskExecutionIterator.hasNext() && consumerPromotionSurveyMonitoring == null)
        {
            CommunicationTaskExecution taskExecution = taskExecutionIterator.next();

            Integer communicationTaskId = taskExecution.getCommunicationTaskId();

            // This matches a survey execution for the given survey definition and parent linked
            // entity whose task id belongs to no task of this element, deleted ones included.
            // Executions without a task id are ignored. All three ids must be non-null.
            boolean isPromotionSurveyMonitoring =
                    taskExecution.getEntityId() == EntityType.Survey.getValue()
                            && parentSurveyDefinitionEntityElementId.equals(taskExecution.getCommunicationTaskEntityElementId())
                            && parentEntityId.equals(taskExecution.getLinkedEntityId())
                            && parentEntityElementId.equals(taskExecution.getLinkedEntityElementId())
                            && communicationTaskId != null && !existCommunicationTask(communicationTaskId);

            if (isPromotionSurveyMonitoring == true)
            {
                consumerPromotionSurveyMonitoring = taskExecution;
            }
        }

        return consumerPromotionSurveyMonitoring;
    }

    /**
     * Return task collection for child surveys.
     * 
     * @param communicationExecution
     *            Communication execution.
     * @param service
     *            Step element service.
     * @param promotion
     *            Promotion task execution.
     * @param entityId
     *            Promotion entity id.
     * @param entityElementId
     *            Promotion entity element id.
     * @param surveyDefinitionInfoCollection
     *            Definition infos of the linked surveys.
     * @throws Exception
     *             An error occurred.
     * @return Task collection for child surveys.
     */
    private List<CommunicationTask> getLinkedSurveyTasks(CommunicationExecution communicationExecution, CommunicationStepElementService service, CommunicationTaskExecution promotion, Integer entityId,
            Integer entityElementId, List<CommunicationTaskDefinitionInfo> surveyDefinitionInfoCollection)
            throws Exception
    {
        List<CommunicationTask> newCommunicationTask = null;

        Communication communication = communicationExecution.getCommunication();

        Date defaultDate = communication.getDateInitiated();
        int consumerPromotionEntityElementId = promotion.getEntityElementId();
        // These are the existing content type 3 tasks linked to this promotion's entity and
        // element, deleted ones included.
        List<CommunicationTask> existingCommunicationTaskList = getLinkedTaskList(promotion.getEntityId(), consumerPromotionEntityElementId, 3);

        boolean isCompleted = promotion.getExecuteState().equals(CommunicationExecutionState.Completed);

        for (CommunicationTaskDefinitionInfo promotionSurveyDefinition : surveyDefinitionInfoCollection)
        {
            // find task for child survey
            CommunicationTask promotionSurveyTask = null;

            Iterator<CommunicationTask> iteratorPmSurveyTask = existingCommunicationTaskList.iterator();

            Integer surveyDefinitionId = promotionSurveyDefinition.getEntityElementId();

            while (iteratorPmSurveyTask.hasNext() == true
                    && promotionSurveyTask == null)
            {
                CommunicationTask currentTask = iteratorPmSurveyTask.next();

                // A matching existing task gets the current definition info and, if it was
                // deleted, is revived as Changed. Later checks in this iteration may delete it
                // again.
                if (surveyDefinitionId.equals(currentTask.getEntityElementId())
                        && entityId.equals(currentTask.getLinkedEntityId())
                        && entityElementId.equals(currentTask.getLinkedEntityElementId()))
                {
                    promotionSurveyTask = currentTask;

                    promotionSurveyTask.setTaskDefinitionInfo(promotionSurveyDefinition);

                    if (promotionSurveyTask.getState().equals(EntityState.Deleted) == true)
                    {
                        promotionSurveyTask.setState(EntityState.Changed);
                    }
                }
            }

            // generate task when does not exists in existing task collection on task
            boolean generatePromotionSurveyTask = promotionSurveyTask == null
                    && promotionSurveyDefinition
                            .getEntityId().intValue() == EntityType.SurveyDefinition.getValue();

            Integer surveyAvailabilityModeID = promotionSurveyDefinition.getSurveyAvailabilityModeId();

            // A completed promotion with no survey execution for this definition gets no survey
            // task, and an existing one is deleted, unless the availability mode is 5 or 6.
            // Otherwise a new task is generated only when no existing task matched and the
            // definition's entity is a survey definition.
            if (isCompleted == true
                    && communicationExecution.existsTaskExecution(EntityType.Survey.getValue(),
                            surveyDefinitionId, Integer.valueOf(promotion.getEntityId()), Integer.valueOf(consumerPromotionEntityElementId), null) == false
                    && !(surveyAvailabilityModeID != null && surveyAvailabilityModeID.intValue() == 5)
                    && !(surveyAvailabilityModeID != null && surveyAvailabilityModeID.intValue() == 6))
            {
                generatePromotionSurveyTask = false;

                if (promotionSurveyTask != null)
                {
                    promotionSurveyTask.setState(EntityState.Deleted);
                }
            }

            boolean addEntity = true;

            // When the definition has an additional availability rule set, the service evaluates
            // it. Without one, the link is allowed.
            if (promotionSurveyDefinition.getAdditionalAvailabilityRuleSetId() != null)
            {
                addEntity = service.checkLinkAvaialbilityRule(communicationExecution, promotion, promotionSurveyDefinition);
            }

            boolean existsExecution = promotionSurveyTask != null ? communicationExecution.existsTaskExecution(promotionSurveyTask.getCommunicationTaskId()) : false;

            // The task is available when the rule passed, the definition allows realization for
            // this promotion element, the element is executable, and either the goal is valid or
            // the promotion comes from the current communication. An existing execution for the
            // task makes it available regardless.
            boolean isExecutionAvailable = (addEntity == true && promotionSurveyDefinition.isRealizationAvailable(consumerPromotionEntityElementId) == true && _isExecutionAvailable == true && (_isGoalValid == true || promotion
                    .isFromCurrentCommunication() == true) || existsExecution);

            // The date window check runs only when an availability mode is set and no execution
            // exists, and it can only narrow availability. Its inputs are the promotion's start
            // and end dates, the current date, the communication's initiation date, and the
            // definition's start shift and duration.
            if (isExecutionAvailable == true && promotion != null && surveyAvailabilityModeID != null && !existsExecution)
            {
                Date currentDate = DateCalculator.getCurrentDate();
                Date actionStartDate = promotion.getStartDate();
                Date actionEndDate = promotion.getEndDate();
                Integer startShift = promotionSurveyDefinition.getStartShift();
                Integer durationDays = promotionSurveyDefinition.getDurationDays();

                isExecutionAvailable = SurveyAvailabilityModeChecker.checkAvailabilityMode(surveyAvailabilityModeID, actionStartDate, actionEndDate, currentDate, defaultDate, startShift, durationDays,
                        promotionSurveyDefinition.getAdditionalContextEntityElementId(), consumerPromotionEntityElementId, null);
            }

            CommunicationTaskExecution consumerPromotionSurveyMonitoring = getConsumerPromotionMonitoringWithoutTask(communicationExecution, surveyDefinitionId, entityId, entityElementId);

            // The orphaned execution's task id becomes the new task's id, so the recreated task
            // joins that execution.
            Integer entityParentId = consumerPromotionSurveyMonitoring != null ? consumerPromotionSurveyMonitoring.getCommunicationTaskId() : null;

            // An orphaned execution forces creation of a task even when the survey would otherwise
            // be unavailable.
            if ((generatePromotionSurveyTask == true && isExecutionAvailable == true) || entityParentId != null)
            {
                List<Object> ruleTokenDictionary = new ArrayList<Object>();
                ruleTokenDictionary.add(communication);

                // When the promotion has a creator party role, that user's info is added as a rule
                // token and the cached rule set is not used.
                boolean runCacheRuleSet = true;
                Integer creatorPartyRoleId = promotion.getCreatorPartyRoleId();

                if (creatorPartyRoleId != null)
                {
                    AppUserInfo appUserInfo = service.getAppUserInfo(creatorPartyRoleId);
                    ruleTokenDictionary.add(appUserInfo);
                    runCacheRuleSet = false;
                }

                PartyRole currentPartyRole = communication.getPartyRole();
                if (currentPartyRole != null)
                    ruleTokenDictionary.add(currentPartyRole);

                boolean isRequired = service.getRuleSetValue(ruleTokenDictionary, promotionSurveyDefinition.getRequiredRuleSetId(), false, runCacheRuleSet);

                // New tasks are returned to the caller, not added to this element's list. refresh
                // adds them after its loop.
                promotionSurveyTask = new CommunicationTask(entityParentId,
                        getCommunicationStepElementId(),
                        getCommunicationStepElementDefinitionId(),
                        3, surveyDefinitionId, 0, isRequired, null,
                        promotionSurveyDefinition.getIconId(), promotionSurveyDefinition.getName(), null,
                        null, promotionSurveyDefinition, null, null);

                promotionSurveyTask.setLinkedEntityId(entityId);
                promotionSurveyTask.setLinkedEntityElementId(entityElementId);

                if (newCommunicationTask == null)
                {
                    newCommunicationTask = new ArrayList<CommunicationTask>();
                }

                newCommunicationTask.add(promotionSurveyTask);
            }
            else if (isExecutionAvailable == false && promotionSurveyTask != null
                    && promotionSurveyTask.getState().equals(EntityState.Deleted) == false)
            {
                // An existing live task that is no longer available is deleted.
                promotionSurveyTask.setState(EntityState.Deleted);
            }

            // A live task not yet attached to the promotion is attached when the additional rule
            // passes or the task already has an execution.
            if (promotionSurveyTask != null && promotionSurveyTask.getState().equals(EntityState.Deleted) == false
                    && !promotion.containsTask(promotionSurveyTask))
            {
                CommunicationTaskDefinitionInfo promotionSurveyTaskDefinitionInfo = promotionSurveyTask
                        .getTaskDefinitionInfo();

                addEntity = true;

                if (promotionSurveyTaskDefinitionInfo != null && promotionSurveyTaskDefinitionInfo.getAdditionalAvailabilityRuleSetId() != null)
                {
                    addEntity = service.checkLinkAvaialbilityRule(communicationExecution, promotion, promotionSurveyTaskDefinitionInfo);
                }

                if (addEntity == true || communicationExecution.existsTaskExecution(promotionSurveyTask.getCommunicationTaskId()))
                {
                    promotion.addTask(promotionSurveyTask);
                }

            }
        }

        return newCommunicationTask;
    }

    /**
     * Return collection of communication tasks for promotion task execution and parent entities.
     * 
     * @param entityId
     *            Promotion entity id.
     * @param entityElementId
     *            Promotion element entity id.
     * @param contentId
     *            Content type.
     * @return Collection of communication tasks.
     */
    private List<CommunicationTask> getLinkedTaskList(Integer entityId, Integer entityElementId, int contentId)
    {
        List<CommunicationTask> result = new ArrayList<CommunicationTask>();

        for (CommunicationTask communicationTaskCurrent : _communicationTask)
        {
            if (communicationTaskCurrent.getCommunicationContentTypeId() ==
                    contentId)
            {
                Integer linkedEntityId = communicationTaskCurrent.getLinkedEntityId();
                Integer linkedEntityElementId = communicationTaskCurrent.getLinkedEntityElementId();

                // Tasks with a null linked id or linked element never match, and deleted tasks are
                // included.
                boolean isMatch = linkedEntityId != null
                        && linkedEntityElementId != null
                        && linkedEntityId.equals(entityId)
                        && linkedEntityElementId.equals(entityElementId);

                if (isMatch == true)
                {
                    result.add(communicationTaskCurrent);
                }
            }
        }

        return result;
    }

    /**
     * Return collection of new communication tasks (survey or document).
     * 
     * @param communicationExecution
     *            Communication execution.
     * @param service
     *            CommunicationStepElementService.
     * @param communicationTask
     *            Current communication task.
     * @param taskInfoOwnerEntityId
     *            Master entity id.
     * @param taskInfoOwnerEntityElementId
     *            Master entity element id.
     * @param isOwnSurvey
     *            Is own survey.
     * @param taskInfo
     *            Communication task definition info.
     * @param consumerPromotionList
     *            Consumer promotion collection.
     * @throws Exception.
     * @return Collection of new communication tasks.
     */
    private List<CommunicationTask> getNewCommunicationTask(CommunicationExecution communicationExecution, CommunicationStepElementService service, CommunicationTask communicationTask,
            Integer taskInfoOwnerEntityId, Integer taskInfoOwnerEntityElementId, boolean isOwnSurvey, CommunicationTaskDefinitionInfo taskInfo,
            List<CommunicationTaskExecution> consumerPromotionList) throws Exception
    {
        List<CommunicationTask> newCommunicationTask = null;

        // multiplicity is null only when taskInfo is null.
        ActionMultiplicityMode multiplicity = taskInfo != null ? taskInfo.getMultiplicity() : null;

        // consumer promotion tasks -> linked surveys and documents
        for (CommunicationTaskExecution promotion : consumerPromotionList)
        {
            Integer entityId = promotion.getEntityId();
            Integer entityElementId = promotion.getEntityElementId();

            // With an own survey, child surveys are owned by each execution's consumer promotion
            // definition, so the owner parameters are overwritten on every iteration.
            if (isOwnSurvey == true)
            {
                taskInfoOwnerEntityId = EntityType.ConsumerPromotionDefinition.getValue();
                taskInfoOwnerEntityElementId = promotion.getCommunicationTaskEntityElementId();
            }

            List<CommunicationTaskDefinitionInfo> surveyDefinitionInfoCollection = service
                    .getLinkedTaskDefinitionInfoCollection(EntityType.SurveyDefinition.getValue(),
                            taskInfoOwnerEntityId,
                            taskInfoOwnerEntityElementId, entityId, entityElementId, communicationExecution);

            List<CommunicationTask> surveyCommunicationTaskCollectionPart =
                    this.getLinkedSurveyTasks(communicationExecution, service, promotion, entityId, entityElementId,
                            surveyDefinitionInfoCollection);

            if (surveyCommunicationTaskCollectionPart != null)
            {
                if (newCommunicationTask == null)
                {
                    newCommunicationTask = new ArrayList<CommunicationTask>();
                }

                newCommunicationTask.addAll(surveyCommunicationTaskCollectionPart);
            }

            // document definition task childs
            List<CommunicationTaskDefinitionInfo> taskDefinitionDocumentInfoCollection = service
                    .getLinkedTaskDefinitionInfoCollection(EntityType.DocumentDefinition.getValue(),
                            EntityType.ConsumerPromotionType.getValue(), communicationTask.getEntityElementId(),
                            entityId, entityElementId, communicationExecution);

            // Documents are always owned by the consumer promotion type and this task's entity
            // element, whether or not there is an own survey. An empty result skips document
            // linking. The returned collection must be non-null.
            if (!taskDefinitionDocumentInfoCollection.isEmpty())
            {
                promotion.addAllLinkedDocumentDefinition(taskDefinitionDocumentInfoCollection);

                this.setupLinkedDocumentTasks(communicationExecution, service, promotion, entityId, entityElementId,
                        taskDefinitionDocumentInfoCollection);
            }

            // This runs once per execution with the same full list, so repeated calls set the same
            // flag.
            if (multiplicity != null && !multiplicity.equals(ActionMultiplicityMode.Multiple) && !consumerPromotionList.isEmpty())
            {
                setupRealizationAvailabilityByMultiplicityMode(communicationTask, taskInfo, consumerPromotionList, multiplicity);
            }

        }

        // With no executions at all, the multiplicity is still applied, but only when the task is
        // not currently executable. Since equals is called on it, a non-null taskInfo must return
        // a non-null multiplicity here.
        if (taskInfo != null && consumerPromotionList.isEmpty() && !multiplicity.equals(ActionMultiplicityMode.Multiple) && !communicationTask.isExecutionAvailable())
        {
            setupRealizationAvailabilityByMultiplicityMode(communicationTask, taskInfo, consumerPromotionList, multiplicity);
        }

        return newCommunicationTask;
    }

    /**
     * Returns communication task definition info for task from current work.
     * 
     * @param service
     *            CommunicationStepElementService.
     * @param communicationTask
     *            Current communication task.
     * @return Communication task definition info.
     */
    private CommunicationTaskDefinitionInfo getTaskDefinitionInfo(CommunicationStepElementService service, CommunicationTask communicationTask)
    {
        CommunicationTaskDefinitionInfo taskInfo = communicationTask.getTaskDefinitionInfo();

        // Definition info is cached on the task. A lookup happens only for tasks with a detail
        // entity, and a found result is stored so later refreshes skip the lookup. A null result
        // is not stored.
        if (taskInfo == null)
        {
            if (communicationTask.getDetailEntityId() == null)
            {
                taskInfo = null;
            }
            else
            {
                taskInfo =
                        service
                                .getCommunicationTaskDefinitionInfo(communicationTask.getDetailEntityId(),
                                        communicationTask
                                                .getDetailEntityElementId(),
                                        EntityType.ConsumerPromotionType.getValue(),
                                        communicationTask.getEntityElementId());
            }

            if (taskInfo != null)
            {
                communicationTask.setTaskDefinitionInfo(taskInfo);
            }
        }

        return taskInfo;
    }

    /**
     * Checks whether execution of task is in current schedule line.
     * 
     * @param consumerPromotionList
     *            Consumer promotion list.
     * @return Result of checking.
     */
    private boolean isExecutionInCurrentSchedule(List<CommunicationTaskExecution> consumerPromotionList)
    {
        boolean isExecutionInCurrentSchedule = false;
        Iterator<CommunicationTaskExecution> itr = consumerPromotionList.iterator();
        CommunicationTaskExecution tmpCTE;

        // The result is true when any execution comes from the current schedule. An empty list
        // gives false.
        while (itr.hasNext() && !isExecutionInCurrentSchedule)
        {
            tmpCTE = itr.next();
            isExecutionInCurrentSchedule = tmpCTE.isFromCurrentSchedule();
        }

        return isExecutionInCurrentSchedule;
    }

    /**
     * Set up consumer promotion monitoring task definition.
     * 
     * @param service
     *            Communication step element service.
     * @param communicationTask
     *            Communication task.
     */
    private void setupConsumerPromotionMonitoringTask(CommunicationStepElementService service, CommunicationTask communicationTask) 
    {
        // The lookup is by survey definition without a master. A null result leaves the task
        // unchanged.
        CommunicationTaskDefinitionInfo taskDefinitionInfo = 
                service.getTaskDefinitionWithoutMaster(EntityType.SurveyDefinition.getValue(), communicationTask.getEntityElementId()); 
        
        if (taskDefinitionInfo != null)
        {
            communicationTask.setTaskDefinitionInfo(taskDefinitionInfo);
        }
    }

    /**
     * Setup linked document tasks.
     * 
     * @param communicationExecution Current communication execution
     * @param service Current Communication step element service.
     * @param promotion Current promotion task execution. 
     * @param entityId
     *            Promotion entity id.
     * @param entityElementId
     *            Promotion element entity id.
     * @param documentDefinitionCollection
     *            List of linked document definition infos.
     * @throws Exception 
     */
    private void setupLinkedDocumentTasks(CommunicationExecution communicationExecution, CommunicationStepElementService service, CommunicationTaskExecution promotion, Integer entityId,
            Integer entityElementId, List<CommunicationTaskDefinitionInfo> documentDefinitionCollection) throws Exception
    {
        int consumerPromotionEntityElementId = promotion.getEntityElementId();
        // These are the existing content type 1 tasks linked to this promotion. Unlike surveys, no
        // document task is ever created here. Existing tasks are only revived and attached.
        List<CommunicationTask> existingCommunicationTaskList =
                getLinkedTaskList(promotion.getEntityId(), consumerPromotionEntityElementId,
                        1);

        for (CommunicationTaskDefinitionInfo documentDefinition : documentDefinitionCollection)
        {
            // find task for child document
            Iterator<CommunicationTask> iteratorPmDocumentTask = existingCommunicationTaskList.iterator();

            Integer documentDefinitionEntityElementId = documentDefinition.getEntityElementId();

            // Every matching task is processed, not only the first one.
            while (iteratorPmDocumentTask.hasNext())
            {
                CommunicationTask currentTask = iteratorPmDocumentTask.next();

                if (documentDefinitionEntityElementId.equals(currentTask.getEntityElementId())
                        && entityId.equals(currentTask.getLinkedEntityId())
                        && entityElementId.equals(currentTask.getLinkedEntityElementId()))
                {
                    CommunicationTask promotionDocumentTask = currentTask;

                    promotionDocumentTask.setTaskDefinitionInfo(documentDefinition);

                    if (promotionDocumentTask.getState().equals(EntityState.Deleted))
                    {
                        promotionDocumentTask.setState(EntityState.Changed);
                    }

                    if (promotionDocumentTask.getState().equals(EntityState.Deleted) == false
                            && !promotion.containsTask(promotionDocumentTask))
                    {
                        CommunicationTaskDefinitionInfo promotionDocumentTaskDefinitionInfo = promotionDocumentTask
                                .getTaskDefinitionInfo();

                        boolean addEntity = true;

                        if (promotionDocumentTaskDefinitionInfo != null && promotionDocumentTaskDefinitionInfo.getAdditionalAvailabilityRuleSetId() != null)
                        {
                            addEntity = service.checkLinkAvaialbilityRule(communicationExecution, promotion, promotionDocumentTaskDefinitionInfo);
                        }

                        if (addEntity == true || communicationExecution.existsTaskExecution(promotionDocumentTask.getCommunicationTaskId()))
                        {
                            promotion.addTask(promotionDocumentTask);
                        }
                    }
                }
            }
        }
    }

    /**
     * Define and set correct availability for realization of the task concerning its multiplicity mode.
     * 
     * @param communicationTask
     *            Communication task.
     * @param taskInfo
     *            Communication task definition info.
     * @param consumerPromotionList
     *            List of linked to task realizations.
     * @param multiplicity
     *            Action multiplicity mode.
     */
    private void setupRealizationAvailabilityByMultiplicityMode(CommunicationTask communicationTask, CommunicationTaskDefinitionInfo taskInfo,
            List<CommunicationTaskExecution> consumerPromotionList, ActionMultiplicityMode multiplicity)
    {
        // For non-Multiple modes other than OnceWithinTheScheduleLine, the flag holds only when
        // there are no executions. Example: with two executions, neither in the current schedule,
        // OnceWithinTheScheduleLine gives true, while any other non-Multiple mode gives false.
        boolean isMultiplicityOk = consumerPromotionList.isEmpty();

        if (multiplicity.equals(ActionMultiplicityMode.OnceWithinTheScheduleLine))
        {
            boolean isExecutionInCurrentSchedule = isExecutionInCurrentSchedule(consumerPromotionList);

            if (isExecutionInCurrentSchedule)
                isMultiplicityOk = false;
            else
                isMultiplicityOk = true;
        }

        taskInfo.setMultiplicityOk(isMultiplicityOk);
        // The task's availability is read back from the definition info after the multiplicity
        // flag has been set on it.
        communicationTask.setExecutionAvailable(taskInfo.isRealizationAvailable());
    }
}
