package mobile.touch.domain.entity.task;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Setters for ActivityEntityId, ElementId, PartyRoleId and TypeId raise onPropertyChange under
 * those names. The flag setters only assign, so listeners see no change to the flags.
 */
public class TaskActivity extends TouchEntityElement
{
  private static final Entity _entity = EntityType.TaskActivity.getEntity();
  
  //#region Fields;
  
  private Integer _activityEntityId = null;
  /**
   * Flags are kept as Integer with defaults of 0 for notes and 1 for both filters. A setter given
   * null stores null, and unboxing that value throws.
   */
  private Integer _canAddNotes = 0;
  /**
   * These identifiers stay null until their setter is called.
   */
  private Integer _elementId = null;
  private Integer _filterByStatus = 1;
  private Integer _partyRoleId = null;
  private Integer _typeId = null;
  private Integer _uiIsTypeFilterEnabled = 1;
  
  //#endregion
  
  //#region Constructors;
  
  /**
   * Domyślny konstruktor klasy <see cref="TaskActivity"/>.
   */
  public TaskActivity()
  {
    super(_entity);
  }
  
  //#endregion
  
  //#region Find;
  
  /**
   * Zwraca wybraną aktywność tematu.
   * @param id Identyfikator aktywności tematu.
   * @return Zwraca wybraną aktywność tematu.
   * @throws Exception The exception.
   */
  public static TaskActivity find(int id) throws Exception
  {
    // The key name must match the identity column used for the TaskActivity entity, and the cast
    // below expects a TaskActivity back.
    EntityIdentity entityIdentity = new EntityIdentity("TaskActivityId", id);
    
    /*zwraca wyszukany element*/
    return (TaskActivity)EntityElementFinder.find(entityIdentity, _entity);
  }
  
  //#endregion
  
  //#region Properties;
  
  /**
   * Gets the activity entity identifier.
   * @return The activity entity identifier.
   */
  public Integer getActivityEntityId()
  {
    return _activityEntityId;
  }
  
  /**
   * Sets the activity entity identifier.
   * @param activityEntityId The activity entity identifier.
   * @throws Exception The exception.
   */
  public void setActivityEntityId(Integer activityEntityId) throws Exception
  {
    this._activityEntityId = activityEntityId;
    // Notifies after the assignment, so a listener that reads the getter sees the new value.
    onPropertyChange("ActivityEntityId", this._activityEntityId);
  }
  
  /**
   * Gets the can add notes.
   * @return The can add notes.
   */
  public Integer getCanAddNotes()
  {
    return _canAddNotes;
  }
  
  /**
   * Sets the can add notes.
   * @param canAddNotes The can add notes.
   */
  public void setCanAddNotes(Integer canAddNotes)
  {
    this._canAddNotes = canAddNotes;
  }
  
  /**
   * Gets the element identifier.
   * @return The element identifier.
   */
  public Integer getElementId()
  {
    return _elementId;
  }
  
  /**
   * Sets the element identifier.
   * @param elementId The element identifier.
   * @throws Exception The exception.
   */
  public void setElementId(Integer elementId) throws Exception
  {
    this._elementId = elementId;
    onPropertyChange("ElementId", this._elementId);
  }
  
  /**
   * Gets the filter by status.
   * @return The filter by status.
   */
  public Integer getFilterByStatus()
  {
    return _filterByStatus;
  }
  
  /**
   * Sets the filter by status.
   * @param filterByStatus The filter by status.
   */
  public void setFilterByStatus(Integer filterByStatus)
  {
    this._filterByStatus = filterByStatus;
  }
  
  /**
   * Gets the party role identifier.
   * @return The party role identifier.
   */
  public Integer getPartyRoleId()
  {
    return _partyRoleId;
  }
  
  /**
   * Sets the party role identifier.
   * @param partyRoleId The party role identifier.
   * @throws Exception The exception.
   */
  public void setPartyRoleId(Integer partyRoleId) throws Exception
  {
    this._partyRoleId = partyRoleId;
    onPropertyChange("PartyRoleId", this._partyRoleId);
  }
  
  /**
   * Gets the type identifier.
   * @return The type identifier.
   */
  public Integer getTypeId()
  {
    return _typeId;
  }
  
  /**
   * Sets the type identifier.
   * @param typeId The type identifier.
   * @throws Exception The exception.
   */
  public void setTypeId(Integer typeId) throws Exception
  {
    this._typeId = typeId;
    onPropertyChange("TypeId", this._typeId);
  }
  
  /**
   * Gets the UI is type filter enabled.
   * @return The UI is type filter enabled.
   */
  public Integer getUIIsTypeFilterEnabled()
  {
    return _uiIsTypeFilterEnabled;
  }
  
  /**
   * Sets the UI is type filter enabled.
   * @param uiIsTypeFilterEnabled The UI is type filter enabled.
   */
  public void setUIIsTypeFilterEnabled(Integer uiIsTypeFilterEnabled)
  {
    this._uiIsTypeFilterEnabled = uiIsTypeFilterEnabled;
  }
  
  //#endregion
}
