package mobile.touch.domain.entity.task;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Setters for the core int and String fields notify listeners. Setters for the boxed settings only
 * assign, with no notice.
 */
public class TaskDefinition extends TouchEntityElement
{
  /** Encja. */
  private static final Entity _entity = EntityType.TaskDefinition.getEntity();
  
  /**
   * Read through getAndroidBigIconId. There is no setter, so only the full constructor fills it.
   */
  private Integer _bigIconId = null;
  
  //#region Fields;
  
  /** Identyfikator definicji tematu. */
  private int _id;
  /** Nazwa tematu. */
  private String _name;
  /** Krótka nazwa tematu. */
  private String _shortName;
  /** Opis tematu. */
  private String _description;
  /** Identyfikator statusu. */
  private int _statusId;
  /** Identyfikator definicji Workflow statusu. */
  private int _statusWorkflowDefinitionId;
  /** Identyfikator widoczności tematu. */
  private int _availabilityId;
  /** Identyfikator twórcy danych. */
  private int _creatorId;
  /**
   * Boxed settings stay null after the default constructor, and their getters return them as
   * stored, except getDefaultSystemReminderTimeId.
   */
  private Integer _activityContextFilterDefinitionId;
  private Integer _activityStereotypeId;
  private Integer _actionBusinessHoursModeId;
  private Integer _actionCalendarVisibilityModeId;
  /**
   * These two rule-set identifiers have no setters, so the full constructor is the only place they
   * are assigned.
   */
  private Integer _modificationRuleSetId;
  private Integer _multipleRegistrationRuleSetId;
  /**
   * Has three states: true, false or null. Callers that unbox it must handle null.
   */
  private Boolean _allowSystemReminders;
  private Integer _defaultSystemReminderTimeId;
  
  //#endregion
  
  //#region Constructors;
  
  /**
   * Domyślny konstruktor.
   */
  public TaskDefinition()
  {
    super(_entity);
  }
  
  /**
   * Konstruktor inicjacyjny.
   * @param id Identyfikator tematu.
   * @param name Nazwa.
   * @param shortName Krótka nazwa.
   * @param description Opis.
   * @param statusId Identyfikator statusu.
   * @param statusWorkflowDefinitionId Identyfikator definicji Workflow statusu.
   * @param availabilityId Identyfikator widoczności.
   * @param creatorId Identyfikator twórcy.
   */
  public TaskDefinition(int id, String name, String shortName, String description, 
                        int statusId, int statusWorkflowDefinitionId, int availabilityId, int creatorId,
                        Integer bigIconId,
                        Integer activityContextFilterDefinitionId,
                        Integer activityStereotypeId,
                        Integer actionBusinessHoursModeId,
                        Integer actionCalendarVisibilityModeId,
                        Integer modificationRuleSetId,
                        Integer multipleRegistrationRuleSetId,
                        Boolean allowSystemReminders,
                        Integer defaultSystemReminderTimeId)
  {
    // Fields are assigned directly below, so construction raises no property-change notice.
    this();
    
    _id = id;
    _name = name;
    _shortName = shortName;
    _description = description;
    _statusId = statusId;
    _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    _availabilityId = availabilityId;
    _creatorId = creatorId;
    _bigIconId = bigIconId;
    _activityContextFilterDefinitionId = activityContextFilterDefinitionId;
    _activityStereotypeId = activityStereotypeId;
    _actionBusinessHoursModeId = actionBusinessHoursModeId;
    _actionCalendarVisibilityModeId = actionCalendarVisibilityModeId;
    _modificationRuleSetId = modificationRuleSetId;
    _multipleRegistrationRuleSetId = multipleRegistrationRuleSetId;
    _allowSystemReminders = allowSystemReminders;
    _defaultSystemReminderTimeId = defaultSystemReminderTimeId;
  }
  
  //#endregion
  
  //#region Find;
  
  /**
   * Zwraca definicję tematu.
   * @param id Identyfikator definicji tematu.
   * @return Definicja tematu.
   * @throws Exception Wyjątek zwracany podczas operacji wyszukiwania.
   */
  public static TaskDefinition find(int id) throws Exception
  {
    // The key name must match the identity column used for the TaskDefinition entity, and the cast
    // below expects a TaskDefinition back.
    EntityIdentity entityIdentity = new EntityIdentity("TaskDefinitionId", id);
    
    /*zwraca wyszukaną definicję*/
    return (TaskDefinition)EntityElementFinder.find(entityIdentity, _entity);
  }
  
  //#endregion
  
  //#region Properties;

  public Integer getActionBusinessHoursModeId()
  {
    return _actionBusinessHoursModeId;
  }

  public void setActionBusinessHoursModeId(Integer actionBusinessHoursModeId)
  {
    _actionBusinessHoursModeId = actionBusinessHoursModeId;
  }

  public Integer getActionCalendarVisibilityModeId()
  {
    return _actionCalendarVisibilityModeId;
  }

  public void setActionCalendarVisibilityModeId(Integer actionCalendarVisibilityModeId)
  {
    _actionCalendarVisibilityModeId = actionCalendarVisibilityModeId;
  }

  public Integer getActivityContextFilterDefinitionId()
  {
    return _activityContextFilterDefinitionId;
  }
  
  public void setActivityContextFilterDefinitionId(Integer activityContextFilterDefinitionId)
  {
    _activityContextFilterDefinitionId = activityContextFilterDefinitionId;
  }
  
  public Integer getActivityStereotypeId()
  {
    return _activityStereotypeId;
  }
  
  public void setActivityStereotypeId(Integer activityStereotypeId)
  {
    _activityStereotypeId = activityStereotypeId;
  }

  public Boolean getAllowSystemReminders()
  {
    return _allowSystemReminders;
  }

  public void setAllowSystemReminders(Boolean allowSystemReminders)
  {
    _allowSystemReminders = allowSystemReminders;
  }

  public Integer getAndroidBigIconId()
  {
    return _bigIconId;
  }

  /**
   * Zwraca identyfikator dostępności.
   * @return Identyfikator dostępności.
   */
  public int getAvailabilityId()
  {
    return _availabilityId;
  }

  /**
   * Ustawia identyfikator dostępności.
   * @param availabilityId Identyfikator dostępności.
   * @throws Exception The exception.
   */
  public void setAvailabilityId(int availabilityId) throws Exception
  {
    this._availabilityId = availabilityId;
    // Notifies after the assignment and passes the new value, as the other core setters below do.
    onPropertyChange("AvailabilityId", this._availabilityId);
  }
  
  /**
   * Zwraca identyfikator twórcy.
   * @return Identyfikator twórcy.
   */
  public int getCreatorId()
  {
    return _creatorId;
  }

  /**
   * Ustawia identyfikator twórcy.
   * @param creatorId Identyfikator twórcy.
   * @throws Exception The exception.
   */
  public void setCreatorId(int creatorId) throws Exception
  {
    this._creatorId = creatorId;
    onPropertyChange("CreatorId", this._creatorId);
  }
  
  public Integer getDefaultSystemReminderTimeId()
  {
    // A null field reads as 1, so this getter never returns null. For example, after
    // setDefaultSystemReminderTimeId(null) it returns 1, not null.
    return _defaultSystemReminderTimeId != null ? _defaultSystemReminderTimeId : 1;
  }

  public void setDefaultSystemReminderTimeId(Integer defaultSystemReminderTimeId)
  {
    _defaultSystemReminderTimeId = defaultSystemReminderTimeId;
  }
  
  /**
   * Zwraca opis tematu.
   * @return Opis tematu.
   */
  public String getDescription()
  {
    return _description;
  }

  /**
   * Ustawia opis tematu.
   * @param description Opis tematu.
   * @throws Exception The exception.
   */
  public void setDescription(String description) throws Exception
  {
    this._description = description;
    onPropertyChange("Description", this._description);
  }
      
  /**
   * Zwraca identyfikator definicji tematu.
   * @return Identyfikator definicji tematu.
   */
  public int getId()
  {
    return _id;
  }

  /**
   * Ustawia identyfikator definicji tematu.
   * @param id Identyfikator definicji tematu.
   * @throws Exception The exception.
   */
  public void setId(int id) throws Exception
  {
    this._id = id;
    onPropertyChange("Id", this._id);
  }
  
  public Integer getModificationRuleSetId()
  {
    return _modificationRuleSetId;
  }

  public Integer getMultipleRegistrationRuleSetId()
  {
    return _multipleRegistrationRuleSetId;
  }

  /**
   * Zwraca nazwę tematu.
   * @return Nazwa tematu.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Ustawia nazwę tematu.
   * @param name Nazwa tematu.
   * @throws Exception The exception.
   */
  public void setName(String name) throws Exception
  {
    this._name = name;
    onPropertyChange("Name", this._name);
  }
      
  /**
   * Zwraca krótką nazwę tematu.
   * @return krótka nazwa tematu.
   */
  public String getShortName()
  {
    return _shortName;
  }

  /**
   * Ustawia krótką nazwę tematu.
   * @param shortName Krótka nazwa tematu.
   * @throws Exception The exception.
   */
  public void setShortName(String shortName) throws Exception
  {
    this._shortName = shortName;
    onPropertyChange("ShortName", this._shortName);
  }
      
  /**
   * Zwraca identyfikator statusu tematu.
   * @return Identyfikator statusu tematu.
   */
  public int getStatusId()
  {
    return _statusId;
  }

  /**
   * Ustawia identyfikator statusu tematu.
   * @param statusId Identyfikator statusu tematu.
   * @throws Exception The exception.
   */
  public void setStatusId(int statusId) throws Exception
  {
    this._statusId = statusId;
    onPropertyChange("StatusId", this._statusId);
  }
      
  /**
   * Zwraca identyfikator definicji Workflow statusu tematu.
   * @return Identyfikator definicji Workflow statusu tematu.
   */
  public int getStatusWorkflowDefinitionId()
  {
    return _statusWorkflowDefinitionId;
  }

  /**
   * Ustawia identyfikator definicji Workflow statusu tematu.
   * @param statusWorkflowDefinitionId Identyfikator definicji Workflow statusu tematu.
   * @throws Exception The exception.
   */
  public void setStatusWorkflowDefinitionId(int statusWorkflowDefinitionId) throws Exception
  {
    this._statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    onPropertyChange("StatusWorkflowDefinitionId", this._statusWorkflowDefinitionId);
  }
  
  //#endregion
}
