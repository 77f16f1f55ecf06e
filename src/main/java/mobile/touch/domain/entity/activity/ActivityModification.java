/*
 * Describes a copy, move or audit-creation operation on activities and runs it through
 * ActivityModificationRepository. Several setters raise property-change notifications under the
 * names that getValidateInfo checks. Before a save, checkRestriction has the repository prepare
 * the activity lists on this object. It then checks for duplicate customers and for time overlaps,
 * and reports a failure either in a dialog or into a caller's builder. use() then runs the
 * operation chosen by _operationId and sets _isUsed. A separate path copies the single source
 * calendar event, returning null when its checks fail.
 */
package mobile.touch.domain.entity.activity;

import android.text.SpannableStringBuilder;

import zallatia.common.Date;
import zallatia.common.RefreshElement;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.calendar.items.ICalendarEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.repository.activity.ActivityModificationRepository;

/**
 * Informacje do popowanienia aktywności.
 */
public class ActivityModification extends TouchPersistanceEntityElement
{   
    //<editor-fold desc="Common Private Fields">
    private static final Entity _entity;
    /**
     * Source date range the operation works on; getValidateInfo requires both dates, and
     * SourceDateTo is validated together with SourceDateFrom.
     */
    private Date _sourceDateFrom;
    private Date _sourceDateTo;
    /**
     * The start date is exposed as the TargetDate property; setTargetDate notifies listeners,
     * while setTargetStartDate and the constructor do not.
     */
    private Date _targetStartDate;
    private Date _targetEndDate;
    /**
     * Holds one of the ActivityOperation constants. checkRestriction and use() switch on it, so it
     * must be set first: unboxing null throws NullPointerException and any other value throws
     * LibraryException.
     */
    private Integer _operationId;
    /**
     * Becomes true only after the repository call in use() returns without throwing, and nothing
     * here resets it.
     */
    private boolean _isUsed;
    private Integer _auditedCommunicationDefinitionId;
    /**
     * Underscore-separated text; getDefinitionIdFromActivityTypeText parses its element at
     * DefinitionPositionInActitivyTypeText as an id.
     */
    private String _activityTypeText;
    private Integer _activityStatusId;
    private Integer _activityStereotypeId;
    private Integer _auditedUserId;
    private Integer _modifyByHourId;
    private List<Integer> _communicationIdList;
    private List<Integer> _taskIdList;
    private List<HashMap<String, Object>> _communicationList;
    private List<HashMap<String, Object>> _taskList;
    /**
     * Customer names for the audit-lack message; null or empty hides both the message and its
     * flag.
     */
    private List<String> _auditLackCustomerList;
    /**
     * Final and set only through the constructor, so the no-argument constructor leaves it null
     * for good.
     */
    private final ICalendarEvent _sourceEvent;
    /**
     * Created lazily by getActivityModificationRepository and reused for the life of this object.
     */
    private ActivityModificationRepository _activityModificationRepository;

    /**
     * An instance field, so the dictionary lookup runs for each new object; checkRestriction uses
     * it for every multiple-registration failure, whatever the operation.
     */
    private final String ActivityMoveMultipleRegistrationMessage = Dictionary.getInstance().translate("01f6034b-fb7f-4cd2-ac6f-d51ce38128fc",
                    "Przeniesienie aktywności nie jest możliwe ponieważ w dniu docelowym znajdują się już aktywności na tych samych klientów.",
                    ContextType.UserMessage);

    /**
     * Index into the underscore-split type text; splitActivityTypeText reads only index 0 or this
     * one.
     */
    private static final int DefinitionPositionInActitivyTypeText = 1;
    //</editor-fold>
    
    //<editor-fold desc="Public Constants">
    public static final int ActivityOperationCopy = 1;
    /**
     * With ActivityOperationCopy (1), these ids are the values _operationId may hold; each selects
     * both an overlap message and a repository call.
     */
    public static final int ActivityOperationMove = 2;
    public static final int ActivityOperationCreateAudit = 3;
    private static final String NewLine = "\n";
    /**
     * Dialog title paired with every restriction message that checkRestriction shows itself.
     */
    public static final String WarningMessage =
            Dictionary.getInstance().translate("97308263-e11c-4a55-bbb5-300e18e078fa", "Uwaga", ContextType.UserMessage);
    private static final String ActivityAuditOverlapMessage =
            Dictionary.getInstance().translate("d3030c20-098a-4f38-b19e-385e5435ce42",
                    "Nie można wygenerować aktywności kontrolnych, gdyż spowoduje to sytuację, w której pewne aktywności będą na siebie nachodzić.", ContextType.UserMessage);
    private static final String ActivityCopyOverlapMessage =
            Dictionary.getInstance().translate("5be174ab-5041-438f-a18e-d41430c80bb2",
                    "Kopiowanie aktywności nie jest możliwe, gdyż spowoduje to sytuację, w której pewne aktywności będą na siebie nachodzić.", ContextType.UserMessage);
    private static final String ActivityMoveOverlapMessage =
            Dictionary.getInstance().translate("7ababefb-f85a-4f34-85a7-7b2d4d45b904",
                    "Przeniesienie aktywności nie jest możliwe, gdyż spowoduje to sytuację, w której pewne aktywności będą na siebie nachodzić.", ContextType.UserMessage);
    private static final String AuditLackCustomerListMessage =
            Dictionary.getInstance().translate("8883af0b-eee5-4079-90af-ac2b0022a1ce",
                    "Lista klientów, dla których nie wygenerowano komunikacji kontrolnych:", ContextType.UserMessage);
    private static final String NoSourceActivityMessage =
            Dictionary.getInstance().translate("f5c985e3-161f-4569-9b94-31f222af84f4", "Nie zdefiniowano aktywności źródłowej", ContextType.Error);
    private static final String RequiredActivityTypeTextErrorMessage = Dictionary.getInstance().translate("85c51a0a-b353-4559-870b-ee401cd1f2eb",
            "Pole Typ kontroli jest wymagane.", ContextType.UserMessage);
    private static final String RequiredAuditedCommunicationDefinitionIdErrorMessage = Dictionary.getInstance().translate("c1ad4443-b024-4cec-ad14-7d802ac61085",
            "Pole Kontroluj jest wymagane.", ContextType.UserMessage);
    private static final String RequiredDateErrorMessage = Dictionary.getInstance().translate("01188bb5-fa81-4c08-b7ab-572c0b7e863f",
            "Data jest wymagana.", ContextType.UserMessage);
    private static final String RequiredSourceFromDateErrorMessage = Dictionary.getInstance().translate("01188bb5-fa81-4c08-b7ab-572c0b7e863f",
            "Pole Od jest wymagane.", ContextType.UserMessage);
    private static final String RequiredSourceToDateErrorMessage = Dictionary.getInstance().translate("01188bb5-fa81-4c08-b7ab-572c0b7e863f",
            "Pole Do jest wymagane.", ContextType.UserMessage);
    private static final String SourceFromDateErrorMessage = Dictionary.getInstance().translate("914b0a06-cc5d-4b9d-9eb7-124c3eee17dc",
            "Błędny format daty.", ContextType.UserMessage);
    private static final String SourceToDateErrorMessage = Dictionary.getInstance().translate("9f2db5df-6aa6-4348-a2ea-e579cc814e47",
            "Data końcowa nie może poprzedzać daty początkowej.", ContextType.UserMessage);
    //</editor-fold>
       
    //<editor-fold desc="Getters And Setters">
    public Integer getActivityStatusId()
    {
        return _activityStatusId;
    }
    
    public void setActivityStatusId(Integer activityStatusId) throws Exception
    {
        _activityStatusId = activityStatusId;
        onPropertyChange("ActivityStatusId", _activityStatusId);
    }
    
    public Integer getActivityStereotypeId()
    {
        return _activityStereotypeId;
    }
    
    public void setActivityStereotypeId(Integer activityStereotypeId)
    {
        _activityStereotypeId = activityStereotypeId;
    }
    
    public String getActivityTypeText()
    {
        return _activityTypeText;
    }
    
    public void setActivityTypeText(String activityTypeText) throws Exception
    {
        _activityTypeText = activityTypeText;
        onPropertyChange("ActivityTypeText", _activityTypeText);
    }

    /**
     * Returns 1 when either _communicationList or _taskList holds at least one row, else 0, also
     * when both are null; e.g. no communications and two tasks give 1.
     */
    public int getAnyCommunication()
    {
        boolean existsActivities = (_communicationList != null && !_communicationList.isEmpty()) || (_taskList != null && !_taskList.isEmpty());
        return !existsActivities ? 0 : 1;
    }

    public List<String> getAuditLackCustomerList()
    {
        return _auditLackCustomerList;
    }
    
    public void setAuditLackCustomerList(List<String> auditLackCustomerList)
    {
        _auditLackCustomerList = auditLackCustomerList;
    }
    
    public Integer getAuditedCommunicationDefinitionId()
    {
        return _auditedCommunicationDefinitionId;
    }
    
    public void setAuditedCommunicationDefinitionId(Integer auditedCommunicationDefinitionId) throws Exception
    {
        _auditedCommunicationDefinitionId = auditedCommunicationDefinitionId;
        onPropertyChange("AuditedCommunicationDefinitionId", _auditedCommunicationDefinitionId);
    }
    
    public Integer getAuditedUserId()
    {
        return _auditedUserId;
    }
    
    public void setAuditedUserId(Integer auditedUserId)
    {
        _auditedUserId = auditedUserId;
    }
    
    public List<Integer> getCommunicationIdList()
    {
        return _communicationIdList;
    }
    
    public void setCommunicationIdList(List<Integer> communicationIdList)
    {
        _communicationIdList = communicationIdList;
    }

    public List<HashMap<String, Object>> getCommunicationList()
    {
        return _communicationList;
    }

    public void setCommunicationList(List<HashMap<String, Object>> communicationList)
    {
        _communicationList = communicationList;
    }

    public Integer getDefinitionIdFromActivityTypeText()
    {
        // For type text "7_42" the split gives ["7", "42"] and position 1 yields 42; null text
        // yields null.
        return splitActivityTypeText(_activityTypeText, DefinitionPositionInActitivyTypeText);
    }

    public Integer getModifyByHourId()
    {
        return _modifyByHourId;
    }
    
    public void setModifyByHourId(Integer copyByHourId) throws Exception
    {
        _modifyByHourId = copyByHourId;
        // The notification uses the name CopyByHourId, so listeners must watch that name, not
        // ModifyByHourId.
        onPropertyChange("CopyByHourId", _modifyByHourId);
    }
    
    public Integer getOperationId()
    {
        return _operationId;
    }
    
    public void setOperationId(Integer operationId) throws Exception
    {
        _operationId = operationId;
        onPropertyChange("OperationId", _operationId);
    }
    
    public Date getSourceDateFrom()
    {
        return _sourceDateFrom;
    }
    
    public void setSourceDateFrom(Date sourceDateFrom) throws Exception
    {
        _sourceDateFrom = sourceDateFrom;
        onPropertyChange("SourceDateFrom", _sourceDateFrom);
    }
    
    public Date getSourceDateTo()
    {
        return _sourceDateTo;
    }
    
    public void setSourceDateTo(Date sourceDateTo) throws Exception
    {
        _sourceDateTo = sourceDateTo;
        onPropertyChange("SourceDateTo", sourceDateTo);
    }
    
    public ICalendarEvent getSourceEvent()
    {
        return _sourceEvent;
    }
    
    public Date getTargetDate()
    {
        // The TargetDate property reads the start date; the end date has no notifying setter.
        return _targetStartDate;
    }
    
    public void setTargetDate(Date targetStartDate) throws Exception
    {
        _targetStartDate = targetStartDate;
        onPropertyChange("TargetDate", _targetStartDate);
    }
    
    public Date getTargetEndDate()
    {
        return _targetEndDate;
    }
    
    public void setTargetEndDate(Date targetEndDate)
    {
        _targetEndDate = targetEndDate;
    }
    
    public List<Integer> getTaskIdList()
    {
        return _taskIdList;
    }
    
    public void setTaskIdList(List<Integer> taskIdList)
    {
        _taskIdList = taskIdList;
    }

    public List<HashMap<String, Object>> getTaskList()
    {
        return _taskList;
    }

    public void setTaskList(List<HashMap<String, Object>> taskList)
    {
        _taskList = taskList;
    }

    public String getUIAuditLackCustomerListMessage()
    {
        // Returns null instead of a heading with no names under it.
        if (_auditLackCustomerList == null || _auditLackCustomerList.isEmpty())
        {
            return null;
        }

        // Heading first, then one line per name, each ending in a newline; e.g. two names give
        // three lines and a trailing newline.
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder(AuditLackCustomerListMessage);
        messageBuilder.append(NewLine);

        for(String customerName : _auditLackCustomerList)
        {
            messageBuilder.append(customerName);
            messageBuilder.append(NewLine);
        }

        return messageBuilder.toString();
    }

    public Integer getUIShowAuditLackCustomerList()
    {
        // 0/1 flag that is 1 exactly when getUIAuditLackCustomerListMessage returns text.
        return (_auditLackCustomerList == null || _auditLackCustomerList.isEmpty()) ? 0 : 1;
    }
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public ActivityModification(ICalendarEvent sourceEvent, Date targetDate, Date targetEndDate)
    {
        // _entity is already set here, because the static block at the end of the class runs
        // before any constructor.
        super(_entity, null);

        _sourceEvent = sourceEvent;
        _targetStartDate = targetDate;
        _targetEndDate = targetEndDate;
    }
    
    public ActivityModification()
    {
        // Leaves the source event and both target dates null; copySingleActivity then throws, and
        // TargetDate fails validation until it is set.
        this(null, null, null);
    }
    //</editor-fold>    
    
    //<editor-fold desc="Public Methods">

    @Override
    public boolean beforeSaveExtraValidation() throws Exception
    {
       // Passes a null builder, so a failed restriction is reported to the user as a dialog before
       // the save is refused. CreateAuditCommunicationsWizardExtension runs use() and then the
       // wizard's own save, which calls this again: the rows just written would count against
       // themselves, so once use() has run nothing is checked.
       return _isUsed || checkRestriction(null);
    }

    public boolean canBeCopied() throws Exception
    {
        boolean result;

        // Prepares with prepareSingleActivityToCopy rather than prepareActivityLists. The overlap
        // check runs only if the multiple-registration check passes, and no message is shown on
        // failure.
        ActivityModificationRepository amr = getActivityModificationRepository();
        amr.prepareSingleActivityToCopy(this);

        result = amr.checkActivityMultipleRegistrationRestriction(this);

        if (result)
        {
            result = amr.checkActivityOverlapRestriction(this);
        }

        return result;
    }

    /**
     * Runs the multiple-registration check and, only if it passes, the overlap check, so at most
     * one message is reported. A null builder shows a dialog; otherwise the message is appended
     * for the caller. Returns true only when both checks pass.
     */
    public boolean checkRestriction(StringBuilder errorMessageBuilder) throws Exception
    {
        boolean result;
        String message;

        ActivityModificationRepository amr = getActivityModificationRepository();
        // Preparation must come before the two checks, which receive this same object.
        amr.prepareActivityLists(this);

        result = amr.checkActivityMultipleRegistrationRestriction(this);

        if (result)
        {
            result = amr.checkActivityOverlapRestriction(this);

            if (!result)
            {
                // Unboxes _operationId, so a null id throws NullPointerException here; an unknown
                // id throws LibraryException instead of reporting the overlap.
                switch (_operationId)
                {
                    case ActivityOperationCopy:
                    {
                        message = ActivityCopyOverlapMessage;
                        break;
                    }
                    case ActivityOperationMove:
                    {
                        message = ActivityMoveOverlapMessage;
                        break;
                    }
                    case ActivityOperationCreateAudit:
                    {
                        message = ActivityAuditOverlapMessage;
                        break;
                    }
                    default:
                    {
                        throw new LibraryException(Dictionary.getInstance().translate("72060491-99a2-4d3a-87f1-9ddaf97e6ed8",
                                "Nieobsługiwany typ operacji.", ContextType.Error));
                    }
                }

                if (errorMessageBuilder == null)
                {
                    showErrorMessage(WarningMessage, message);
                }
                else
                {
                    errorMessageBuilder.append(message);
                }
            }
        }
        else
        {
            // A duplicate-customer failure skips the overlap check and uses the move wording for
            // every operation.
            if (errorMessageBuilder == null)
            {
                showErrorMessage(WarningMessage, ActivityMoveMultipleRegistrationMessage);
            }
            else
            {
                errorMessageBuilder.append(ActivityMoveMultipleRegistrationMessage);
            }
        }

        return result;
    }

    public ICalendarEvent copySingleActivity() throws Exception
    {
        // Checked first so that a missing event fails before any repository work.
        if (_sourceEvent == null)
        {
            throw new LibraryException(NoSourceActivityMessage);
        }

        ICalendarEvent result = null;

        ActivityModificationRepository activityModificationRepository = getActivityModificationRepository();

        // Returns null rather than throwing when a restriction fails.
        if (canBeCopied())
        {
            result = activityModificationRepository.copyEntity(this);
        }

        return result;
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName) throws Exception
    {
        PropertyValidation result;
        
        // propertyName must not be null, since equals is called on it.
        if (propertyName.equals("TargetDate"))
        {
            result = EntityValidationHelper.validateDate(
                this, propertyName,  _targetStartDate, null, true, 
                RequiredDateErrorMessage, null, true);
        }
        else if (propertyName.equals("SourceDateFrom"))
        {
            result = EntityValidationHelper.validateDate(
                this, propertyName,  _sourceDateFrom, null, true, 
                RequiredSourceFromDateErrorMessage, SourceFromDateErrorMessage, true);
        }
        else if (propertyName.equals("SourceDateTo"))
        {
            // Only this branch passes a second date, _sourceDateFrom, alongside the value being
            // validated.
            result = EntityValidationHelper.validateDate(
                this, propertyName,  _sourceDateTo, _sourceDateFrom, true, 
                RequiredSourceToDateErrorMessage, SourceToDateErrorMessage, true);
        }
        else if (propertyName.equals("ActivityTypeText") && _operationId.intValue() == ActivityOperationCreateAudit)
        {
            result = EntityValidationHelper.validateText(
                this, propertyName,  _activityTypeText, RequiredActivityTypeTextErrorMessage, true);
        }
        else if (propertyName.equals("AuditedCommunicationDefinitionId") && _operationId.intValue() == ActivityOperationCreateAudit)
        {
            result = EntityValidationHelper.validateId(
                this, propertyName,  _auditedCommunicationDefinitionId, RequiredAuditedCommunicationDefinitionIdErrorMessage, true);
        }
        else
        {
            result = super.getValidateInfo(propertyName);                       
        }
        
        return result;
    }
    
    @Override
    public void persist() throws Exception
    {
        super.persist();
    }

    /**
     * Ustawia datę startową.
     * @param targetStartDate Data startowa.
     */
    public void setTargetStartDate(Date targetStartDate)
    {
        _targetStartDate = targetStartDate;
    }
    
    /**
     * Splits on underscores and parses the element at position as an Integer; null text gives
     * null.
     */
    public Integer splitActivityTypeText(String activityTypeText, int position)
    {
        Integer id = null;
        
        if (activityTypeText != null)
        {
            String[] values = activityTypeText.split("_");
            String value = "";
            // Any other position leaves value empty and Integer.valueOf throws
            // NumberFormatException; position 1 on text without an underscore throws
            // ArrayIndexOutOfBoundsException.
            if (position == 0 || position == DefinitionPositionInActitivyTypeText)
            {
                value = values[position];
            }
            id = Integer.valueOf(value);
        }
        
        return id;
    }

    public void use() throws Exception
    {
        // use() runs no restriction check itself; callers rely on checkRestriction, for example
        // through beforeSaveExtraValidation.
        ActivityModificationRepository amr = getActivityModificationRepository();

        switch (_operationId)
        {
            case ActivityModification.ActivityOperationCopy:
            {
                amr.copyEntity(this);
                break;
            }
            case ActivityModification.ActivityOperationMove:
            {
                amr.moveEntity(this);
                break;
            }
            case ActivityModification.ActivityOperationCreateAudit:
            {
                amr.createAuditEntity(this);
                break;
            }
            default:
            {
                throw new LibraryException(Dictionary.getInstance().translate("72060491-99a2-4d3a-87f1-9ddaf97e6ed8",
                        "Nieobsługiwany typ operacji.", ContextType.Error));
            }
        }

        // Reached only when the repository call returns; if it throws, the flag stays false and
        // later save validation still runs.
        _isUsed = true;
    }
    //</editor-fold>

    //<editor-fold desc="Override Methods">
    @Override
    protected RefreshElement getRefreshElement()
    {
        // Refresh goes to the TaskActivity entity keyed by CommunicationId, with
        // ActivityDefinitionEntityId mapped to the Communication entity id.
        RefreshElement element = new RefreshElement();

        element.setEntityId(EntityType.TaskActivity.getValue());
        element.setEntityKeyMapping("CommunicationId");

        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("ActivityDefinitionEntityId", EntityType.Communication.getValue());
        element.setChanges(changes);

        return element;
    }
    //</editor-fold>    

    //<editor-fold desc="Private Methods">
    private ActivityModificationRepository getActivityModificationRepository() throws Exception
    {
        // Built on first use with a null argument and cached, so all checks and operations on this
        // object share one repository.
        if (_activityModificationRepository == null)
        {
            _activityModificationRepository = new ActivityModificationRepository(null);
        }

        return _activityModificationRepository;
    }
    //</editor-fold>

    static
    {
        // Runs after the static message constants above, since static initializers run in the
        // order they appear.
        _entity = EntityType.ActivityModification.getEntity();
    }
}
