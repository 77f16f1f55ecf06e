/*
 * Holds one execution of a communication task for an entity element, built from a long constructor
 * or loaded by its id, and carries the tasks and linked document definitions attached to it.
 * Setting the execution state also derives a status icon id from that state, the entity type and
 * whether the execution comes from the current communication. isAnyAvailableLinkedDocument walks
 * the linked document definitions and decides whether any document can be realized now. For each
 * definition it checks the availability mode, the task dates, a consumer promotion activity lookup
 * and an optional rule set. Equality and hashing use only the entity, element, communication and
 * detail ids.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;

import neon.core.rules.RulesManager;

public class CommunicationTaskExecution extends TouchPersistanceEntityElement
{
    /* Fields */
    private static final String StatusIdEntityFieldMapping = "StatusId";
    /**
     * Entity that owns the StatusId field written into the rule data; the value written is this
     * execution's own status id.
     */
    private static final Entity ConsumerPromotionEntity = mobile.touch.domain.EntityType.ConsumerPromotion.getEntity();
    /**
     * Entity descriptor handed to the superclass and used as the lookup target in find.
     */
    private static final Entity _entity = EntityType.CommunicationTaskExecution.getEntity();
    /**
     * Set only through setAuditExecution; the constructor leaves it null.
     */
    private CommunicationTaskExecution _auditExecution;
    /**
     * Created lazily for the first linked document whose availability mode is 4, then reused by
     * later checks on this instance.
     */
    private ConsumerPromotionActivityRepository _consumerPromotionActivityRepository;
    /**
     * Every write goes through setExecuteState, so the status icon id is recomputed together with
     * it.
     */
    private CommunicationExecutionState _executeState;
    /**
     * Stays null until a linked document definition is added, so callers of
     * getLinkedDocumentTaskInfoCollection must handle null; isAnyAvailableLinkedDocument returns
     * false in that case.
     */
    private List<CommunicationTaskDefinitionInfo> _linkedDocumentTaskInfoCollection;
    /**
     * Derived only by setStatusIconId and never set from outside; it can be null for non-task
     * entities.
     */
    private Integer _statusIconId;
    /**
     * Created eagerly and final, so it is never null; getLinkedTaskList hands out this same list,
     * and changes made through it show up here.
     */
    private final List<CommunicationTask> _linkedTaskList = new ArrayList<CommunicationTask>();

    /* Props */
    private Integer _communiationTaskExecutionId;
    private Integer _communicationTaskId;
    private Integer _communicationContentTypeId;
    private Integer _communicationTaskEntityElementId;
    /**
     * Compared with the Task entity type value to choose the icon mapping; changing it through
     * setEntityId does not recompute the icon until setExecuteState is called again.
     */
    private int _entityId;
    private int _entityElementId;
    private String _name;
    private final String _information;
    private final String _additionalInformation;
    private final Integer _linkedEntityId;
    private final Integer _linkedEntityElementId;
    private final boolean _isFromCurrentSchedule;
    /**
     * For task entities, selects which of the two icon mappings in setStatusIconId applies.
     */
    private final boolean _isFromCurrentCommunication;
    private final boolean _isAddInCurrentCommunication;
    private final Integer _taskIconId;
    private final Integer _creatorPartyRoleId;
    /**
     * The start and end dates bound the availability windows of the date-based modes in
     * isAnyAvailableLinkedDocument: mode 7 uses the start date, mode 8 the end date.
     */
    private final Date _startDate;
    private final Date _endDate;
    /**
     * Written into the rule data as the consumer promotion StatusId when a linked document has an
     * additional availability rule set.
     */
    private final Integer _statusId;
    private final Integer _detailEntityId;
    private final Integer _detailEntityElementId;
    private final Integer _auditedActivityId;
    private final boolean _interim;
    private Integer _isEffective;
    private final Boolean _inCommunicationWorkflow;
    private Integer _communicationId;
    
    /* Methods */
    public CommunicationTaskExecution(Integer communicationTaskExecutionId, Integer communicationTaskId, Integer communicationContentTypeId, 
            Integer communicationTaskEntityElementId, int entityId, int entityElementId, String name,
            CommunicationExecutionState executeState, CommunicationExecutionState executeStateIcon, String information, String additionalInformation,
            Integer linkedEntityId, Integer linkedEntityElementId, boolean isFromCurrentSchedule,
            boolean isFromCurrentCommunication, boolean isAddInCurrentCommunication, Integer taskIconId,
            Integer creatorPartyRoleId, Date startDate, Date endDate, Integer statusId,
            Integer detailEntityId, Integer detailEntityElementId, Integer auditedActivityId, boolean interim, Integer isEffective, 
            boolean inCommunicationWorkflow, Integer taskCommunicationId)
    {
    	super(_entity, null);
    	
        _communiationTaskExecutionId = communicationTaskExecutionId;
        _communicationTaskId = communicationTaskId;
        _communicationContentTypeId = communicationContentTypeId;
        _communicationTaskEntityElementId = communicationTaskEntityElementId;
        _entityId = entityId;
        _entityElementId = entityElementId;
        _name = name;
        _information = information;
        _additionalInformation = additionalInformation;
        _linkedEntityId = linkedEntityId;
        _linkedEntityElementId = linkedEntityElementId;
        _isFromCurrentSchedule = isFromCurrentSchedule;
        _isFromCurrentCommunication = isFromCurrentCommunication;
        _isAddInCurrentCommunication = isAddInCurrentCommunication;
        // Runs only after _entityId and _isFromCurrentCommunication are assigned, because the icon
        // mapping reads both; the icon id it computes from executeState is then replaced by the
        // next line.
        this.setExecuteState(executeState);
        // The icon id finally kept comes from executeStateIcon, so the icon can reflect a
        // different state than _executeState; any later setExecuteState call recomputes it from
        // the new state.
        this.setStatusIconId(executeStateIcon);
        _taskIconId = taskIconId;
        _creatorPartyRoleId = creatorPartyRoleId;
        _startDate = startDate;
        _endDate = endDate;
        _statusId = statusId;
        _detailEntityId = detailEntityId;
        _detailEntityElementId = detailEntityElementId;
        _auditedActivityId = auditedActivityId;
        _interim = interim;
        _isEffective = isEffective;
        // The primitive argument is boxed here, so this Boolean is never null for objects built by
        // this constructor.
        _inCommunicationWorkflow = inCommunicationWorkflow;
        _communicationId = taskCommunicationId;
    }

    /**
     * Loads an execution by its numeric id through EntityElementFinder, keyed on the
     * CommunicationTaskExecutionId identity field of this entity, and casts the result to this
     * class.
     */
    public static CommunicationTaskExecution find(int communicationTaskExecutionId)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity(
                "CommunicationTaskExecutionId",
                communicationTaskExecutionId);

        CommunicationTaskExecution result = (CommunicationTaskExecution)EntityElementFinder.find(
                entityIdentity, _entity);

        return result;
    }

    /**
     * Appends every definition from the given list and creates the backing list on first use;
     * passing a null list throws NullPointerException from addAll.
     */
    public void addAllLinkedDocumentDefinition(List<CommunicationTaskDefinitionInfo> taskInfoCollection)
    {
        if (_linkedDocumentTaskInfoCollection == null)
        {
            _linkedDocumentTaskInfoCollection = new ArrayList<CommunicationTaskDefinitionInfo>();
        }

        _linkedDocumentTaskInfoCollection.addAll(taskInfoCollection);
    }

    /**
     * Appends to the task list, which always exists; duplicates are kept because nothing checks
     * for them.
     */
    public void addAllTask(List<CommunicationTask> taskCollection)
    {
        _linkedTaskList.addAll(taskCollection);
    }

    /**
     * Creates the backing list on first use, like addAllLinkedDocumentDefinition, so the first add
     * of either kind starts the collection.
     */
    public void addLinkedDocumentDefinition(CommunicationTaskDefinitionInfo taskInfo)
    {
        if (_linkedDocumentTaskInfoCollection == null)
        {
            _linkedDocumentTaskInfoCollection = new ArrayList<CommunicationTaskDefinitionInfo>();
        }

        _linkedDocumentTaskInfoCollection.add(taskInfo);
    }

    public void addTask(CommunicationTask task)
    {
        _linkedTaskList.add(task);
    }

    /**
     * Membership is decided by CommunicationTask.equals through List.contains.
     */
    public boolean containsTask(CommunicationTask matchedTask)
    {
        return _linkedTaskList.contains(matchedTask);
    }

    /**
     * Two executions are equal when they have the same entity and element and share the
     * communication, detail entity and detail element ids, with two nulls counting as a match. The
     * execution id, name, state and dates are ignored, so two objects for the same element in one
     * communication compare equal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        CommunicationTaskExecution that = (CommunicationTaskExecution)o;

        return getEntityId() == that.getEntityId()
                && getEntityElementId() == that.getEntityElementId()
                && (getCommunicationId() != null
                        ? getCommunicationId().equals(that.getCommunicationId())
                        : that.getCommunicationId() == null)
                && (getDetailEntityId() != null
                        ? getDetailEntityId().equals(that.getDetailEntityId())
                        : that.getDetailEntityId() == null)
                && (getDetailEntityElementId() != null
                        ? getDetailEntityElementId().equals(that.getDetailEntityElementId())
                        : that.getDetailEntityElementId() == null);
    }

    public String getAdditionalInformation()
    {
        return _additionalInformation;
    }

    public CommunicationTaskExecution getAuditExecution()
    {
        return _auditExecution;
    }

    public void setAuditExecution(CommunicationTaskExecution auditExecution)
    {
        this._auditExecution = auditExecution;
    }

    public Integer getAuditedActivityId()
    {
        return _auditedActivityId;
    }

    public int getCommuniationTaskExecutionId()
    {
        return _communiationTaskExecutionId;
    }

    public void setCommuniationTaskExecutionId(int communiationTaskExecutionId)
    {
        this._communiationTaskExecutionId = communiationTaskExecutionId;
    }

    public Integer getCommunicationContentTypeId()
    {
        return _communicationContentTypeId;
    }

    public void setCommunicationContentTypeId(Integer communicationContentTypeId) {
        this._communicationContentTypeId = communicationContentTypeId;
    }

    public Integer getCommunicationId()
    {
        return _communicationId;
    }

    public Integer getCommunicationTaskEntityElementId() {
        return _communicationTaskEntityElementId;
    }

    public void setCommunicationTaskEntityElementId(Integer communicationTaskEntityElementId) {
        _communicationTaskEntityElementId = communicationTaskEntityElementId;
    }

    public Integer getCommunicationTaskId()
    {
        return _communicationTaskId;
    }

    public void setCommunicationTaskId(int communicationTaskId)
    {
        this._communicationTaskId = communicationTaskId;
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public Integer getDetailEntityElementId()
    {
        return _detailEntityElementId;
    }

    public Integer getDetailEntityId()
    {
        return _detailEntityId;
    }

    public Date getEndDate()
    {
        return _endDate;
    }

    public int getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(int entityElementId)
    {
        this._entityElementId = entityElementId;
    }

    public int getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(int entityId)
    {
        this._entityId = entityId;
    }

    public CommunicationExecutionState getExecuteState()
    {
        return _executeState;
    }

    /**
     * Keeps state and icon in step: each call recalculates the icon id from the new state and
     * overwrites any icon the constructor derived from a separate state.
     */
    public void setExecuteState(CommunicationExecutionState executeState)
    {
        this._executeState = executeState;
        this.setStatusIconId(executeState);
    }

    public Boolean getInCommunicationWorkflow()
    {
        return _inCommunicationWorkflow;
    }

    public String getInformation()
    {
        return _information;
    }

    public Integer getIsEffective()
    {
        return _isEffective;
    }

    /**
     * Returns the live list, or null when no definition has been added.
     */
    public List<CommunicationTaskDefinitionInfo> getLinkedDocumentTaskInfoCollection()
    {
        return _linkedDocumentTaskInfoCollection;
    }

    public Integer getLinkedEntityElementId()
    {
        return _linkedEntityElementId;
    }

    public Integer getLinkedEntityId()
    {
        return _linkedEntityId;
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    public List<CommunicationTask> getLinkedTaskList()
    {
        return _linkedTaskList;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public Date getStartDate()
    {
        return _startDate;
    }

    public Integer getStatusIconId()
    {
        return _statusIconId;
    }

    /**
     * Picks a status icon id from the state using one of three mappings: task entities from the
     * current communication, other task entities, and all non-task entities. Only the non-task
     * mapping can leave the id null.
     */
    private void setStatusIconId(CommunicationExecutionState executeState)
    {
       if(_entityId == EntityType.Task.getValue())
       {
           if (_isFromCurrentCommunication)
           {
               if (executeState != null)
               {
                   // Realized and NotRealized share an id here; any other state, such as Future or
                   // InProgress, gets the same id as a null state.
                   switch (executeState)
                   {
                       case NotStarted:
                       {
                           _statusIconId = 1643;
                       }
                       break;

                       case Realized:
                       case NotRealized:
                       {
                           _statusIconId = 1644;
                       }
                       break;

                       default:
                       {
                           _statusIconId = 1922;
                       }
                       break;
                   }
               }
               else
               {
                   _statusIconId = 1922;
               }
           }
           else
           {
               if (executeState != null)
               {
                   // NotRealized is not listed here, so it falls to the default id, unlike the
                   // current-communication mapping, where it shares the Realized id.
                   switch (executeState)
                   {
                       case Future:
                       {
                           _statusIconId = 1922;
                       }
                       break;

                       case NotStarted:
                       {
                           _statusIconId = 1643;
                       }
                       break;

                       case Realized:
                       {
                           _statusIconId = 1644;
                       }
                       break;

                       default:
                       {
                           _statusIconId = 1642;
                       }
                       break;
                   }
               }
               else
               {
                   // A null state gets the same id as the default case above.
                   _statusIconId = 1642;
               }
           }
       }
       else
       {
           // For non-task entities only Future, InProgress, Realized and NotRealized map to an id;
           // NotStarted, any other state, and null leave the icon id null.
           if (executeState != null)
           {
               switch (executeState)
               {
                   case Future:
                   {
                       _statusIconId = 1922;
                   }
                   break;

                   case InProgress:
                   {
                       _statusIconId = 1642;
                   }
                   break;

                   case Realized:
                   {
                       _statusIconId = 1644;
                   }
                   break;

                   case NotRealized:
                   {
                       _statusIconId = 1166;
                   }
                   break;

                   default:
                   {
                       _statusIconId = null;
                   }
                   break;
               }
           }
           else
           {
               _statusIconId = null;
           }
       }
    }

    public Integer getStatusId()
    {
        return _statusId;
    }

    public Integer getTaskIconId()
    {
        return _taskIconId;
    }

    /**
     * Starts from the superclass hash and folds in, with the usual multiply-by-31 step, the same
     * five ids that equals compares; a null id contributes 0.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();

        result = 31 * result + (getCommunicationId() != null ? getCommunicationId().hashCode() : 0);
        result = 31 * result + getEntityId();
        result = 31 * result + getEntityElementId();
        result = 31 * result + (getDetailEntityId() != null ? getDetailEntityId().hashCode() : 0);
        result = 31 * result + (getDetailEntityElementId() != null ? getDetailEntityElementId().hashCode() : 0);

        return result;
    }

    public boolean isAddInCurrentCommunication()
    {
        return _isAddInCurrentCommunication;
    }

    /**
     * Returns true as soon as one linked document definition is available for realization, and
     * false when no definitions were added or none passes. Each definition's realization flag is
     * checked first. Its availability mode may then narrow the result by dates or by an active
     * consumer promotion activity, and a true that survives can still be overturned by the
     * additional rule set evaluated against the given communication.
     */
    public boolean isAnyAvailableLinkedDocument(Communication communication) throws Exception
    {
        boolean result = false;

        if (_linkedDocumentTaskInfoCollection != null)
        {
            Iterator<CommunicationTaskDefinitionInfo> iterator = _linkedDocumentTaskInfoCollection.iterator();
            
            // Stops at the first definition that leaves result true; a false from one definition
            // is simply overwritten while checking the next.
            while (!result && iterator.hasNext())
            {
                CommunicationTaskDefinitionInfo info = iterator.next();

                // A definition that is not available for realization skips both the mode check and
                // the rule check.
                result = info.isRealizationAvailable();
                Integer availabilityModeId = info.getSurveyAvailabilityModeId();

                if (result)
                {
                    // With no availability mode, only the realization flag and the optional rule
                    // set decide.
                    if(availabilityModeId != null)
                    {
                        // Modes 1, 2, 4 and 5 compare against this current date; modes 7 and 8
                        // compare against a time-stripped new Date() instead.
                        Date today = DateCalculator.getCurrentDate();
                        Integer startShift = info.getStartShift();
                        Integer durationDays = info.getDurationDays();

                        switch(availabilityModeId)
                        {
                            case 1:                                                     //Before the task start date                                
                                // Without a start date the realization flag stands, so the
                                // document stays available.
                                if(_startDate != null)
                                {
                                    result = today.before(_startDate);
                                }
                                break;
                                
                            case 2:                                                      //Task duration                              
                                // If either date is missing the realization flag stands; otherwise
                                // today must lie between start and end, with both ends included by
                                // the compareTo checks.
                                if(_startDate != null && _endDate != null)
                                {
                                    if(today.compareTo(_startDate) >= 0 && today.compareTo(_endDate) <= 0)
                                    {
                                        result = true;
                                    }
                                    else
                                    {
                                        result = false;
                                    }
                                }
                                break;
                                
                            case 4:                                                         //During of active Consumer Promotion Activity
                                // Created on first need and kept in the field, so later
                                // definitions and later calls reuse one repository.
                                if (this._consumerPromotionActivityRepository == null)
                                {
                                    this._consumerPromotionActivityRepository = new ConsumerPromotionActivityRepository(null);
                                }
                                
                                Integer additionalContextEntityElementId = info.getAdditionalContextEntityElementId();
                                // The repository's answer replaces result outright; it is asked
                                // with the definition's context element id, today, and this
                                // execution's entity element id.
                                result = this._consumerPromotionActivityRepository.isAnyActiveConsumerPromotionActivity(additionalContextEntityElementId, today, this._entityElementId);
                                break;
                                
                            case 5:                                                         //From the end date of the task
                                // Unlike modes 1 and 2, a missing end date here makes the document
                                // unavailable; the end day itself counts as available.
                                if(_endDate != null && today.compareTo(_endDate) >= 0)
                                {
                                    result = true;
                                }
                                else
                                {
                                    result = false;
                                }
                                break;
                                
                            case 7:                                                 //Within the time frame of the days from the start date of the task
                            {
                                // The window opens startShift days before the start date. For
                                // example, a start date on the 10th with startShift 3 and
                                // durationDays 5 gives a start on the 7th and an end 4 days later,
                                // on the 11th.
                                if(startShift != null)
                                {
                                    Date startDateWithOutOfTime = DateCalculator.getDateWithoutTime(_startDate);
                                    Date start = DateCalculator.dateAddDays(startDateWithOutOfTime, startShift * -1);
                                    Date currentDateWithOutOfTime = DateCalculator.getDateWithoutTime(new Date());
                                    Date end;
                                    
                                    if(durationDays != null)
                                    {
                                        end = DateCalculator.dateAddDays(start, durationDays-1);
                                    }
                                    else
                                    {
                                        // Without a duration the window ends the day before the
                                        // start date, so with the numbers above it runs from the
                                        // 7th to the 9th.
                                        end = DateCalculator.dateAddDays(startDateWithOutOfTime, -1);
                                    }
                                    
                                    
                                    result = DateCalculator.isBetween(currentDateWithOutOfTime, start, end);                                    
                                }
                                else
                                {
                                    // With no shift configured, the window places no restriction.
                                    result = true;
                                }
                                break;
                            }              
                            case 8:                                                           //Within the time frame of the days from the end date of the task
                            {
                                // The window opens startShift days after the end date: an end date
                                // on the 20th with startShift 2 and durationDays 3 gives the 22nd
                                // through the 24th. Without a duration, end is still null when
                                // passed to isBetween. With no shift, result keeps the value the
                                // realization flag gave it.
                                if(startShift != null)
                                {
                                    Date startDateWithOutOfTime = DateCalculator.getDateWithoutTime(_endDate);
                                    Date start = DateCalculator.dateAddDays(startDateWithOutOfTime, startShift);
                                    Date currentDateWithOutOfTime = DateCalculator.getDateWithoutTime(new Date());
                                    Date end = null;
                                    
                                    if(durationDays != null)
                                    {
                                        end = DateCalculator.dateAddDays(start, durationDays-1);
                                    }
                                    
                                    result = DateCalculator.isBetween(currentDateWithOutOfTime, start, end);                                    
                                }
                                break;
                            }
                            default:
                                // Any other mode value places no restriction on availability.
                                result = true;
                            break;
                        }
                    }

                    // The rule set runs only for a definition that is still available after the
                    // mode check, and its outcome is final for that definition.
                    if (result)
                    {
                        Integer additionalAvailabilityRuleSetId = info.getAdditionalAvailabilityRuleSetId();

                        if (additionalAvailabilityRuleSetId != null)
                        {
                            // The rule sees this execution's status id under the consumer
                            // promotion StatusId field and the given communication as the
                            // Communication element.
                            EntityData entityData = new EntityData();
                            Integer consumerPromotionStatusId = _statusId;                         
                            EntityField consumerPromotionStatusIdEntityField = new EntityField(ConsumerPromotionEntity, StatusIdEntityFieldMapping);

                            entityData.setValue(consumerPromotionStatusIdEntityField, consumerPromotionStatusId);
                            entityData.addEntityElement(EntityType.Communication.getEntity(), communication);

                            result = RulesManager.getInstance().calculateFromRule(additionalAvailabilityRuleSetId, true, entityData);
                        }
                    }
                }
            }
        }

        return result;
    }

    public boolean isFromCurrentCommunication()
    {
        return _isFromCurrentCommunication;
    }

    public boolean isFromCurrentSchedule()
    {
        return _isFromCurrentSchedule;
    }

    public boolean isInterim()
    {
        return _interim;
    }

    @Override
    public String toString()
    {
        // Builds a multi-line dump of the identifying ids, name, status and state, one name=value
        // pair per line; dates, flags and the linked lists are left out.
        StringBuilder sb = new StringBuilder(2048);

        sb.append("CommuniationTaskExecutionId id=")
          .append(_communiationTaskExecutionId)
          .append("\n")
          .append("name=")
          .append(_name)
          .append("\n")
          .append("statusId=")
          .append(_statusId)
          .append("\n")
          .append("communicationContentTypeId=")
          .append(_communicationContentTypeId)
          .append("\n")
          .append("communicationTaskId =")
          .append(_communicationTaskId)
          .append("\n")
          .append("communicationTaskEntityElementId=")
          .append(_communicationTaskEntityElementId)
          .append("\n")
          .append("communicationId=")
          .append(_communicationId)
          .append("\n")
          .append("entityId=")
          .append(_entityId)
          .append("\n")
          .append("entityElementId=")
          .append(_entityElementId)
          .append("\n")
          .append("detailEntityId=")
          .append(_detailEntityId)
          .append("\n")
          .append("detailEntityElementId=")
          .append(_detailEntityElementId)
          .append("\n")
          .append("linkedEntityId=")
          .append(_linkedEntityId)
          .append("\n")
          .append("linkedEntityElementId=")
          .append(_linkedEntityElementId)
          .append("\n")
          .append("executeState=")
          .append(_executeState)
          .append("\n");

        return sb.toString();
    }
}
