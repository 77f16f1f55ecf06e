package mobile.touch.domain.entity.task;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Holds one status row. Its setters only assign the field and raise no property-change notice, so
 * bound views are not told of changes.
 */
public class Status extends TouchEntityElement
{
  private static final Entity _entity = EntityType.Status.getEntity();
  
  //#region Fields;
  
  private int _statusId;
  /**
   * Boxed, so a status may have no workflow, and getStatusWorkflowId can return null.
   */
  private Integer _statusWorkflowId;
  private String _name;
  
  //#endregion
  
  //#region Constructors;
  
  /**
   * Domyślny konstruktor.
   */
  public Status()
  {
    super(_entity);
  }
  
  /**
   * Konstruktor inicjacyjny.
   * @param statusId Identyfikator statusu.
   * @param statusWorkflowId Identyfikator Workflow statusu.
   * @param name Nazwa.
   */
  public Status(int statusId, Integer statusWorkflowId, String name)
  {
    super(_entity);
    
    _statusId = statusId;
    _statusWorkflowId = statusWorkflowId;
    _name = name;
  }
  
  //#endregion
  
  //#region Find;
  
  /**
   * Zwraca status.
   * @param id Identyfikator statusu.
   * @return Status.
   * @throws Exception Wyjątek zwracany podczas operacji wyszukiwania.
   */
  public static Status find(int id) throws Exception
  {
    // The key name must match the identity column used for the Status entity, and the cast below
    // expects the finder to return a Status for it.
    EntityIdentity entityIdentity = new EntityIdentity("StatusId", id);
    
    /*zwraca wyszukany status*/
    return (Status)EntityElementFinder.find(entityIdentity, _entity);
  }
  
  //#endregion
  
  //#region Properties;
  
  /**
   * Pobiera nazwę statusu.
   * @return Zwraca nazwę statusu.
   */
  public String getName()
  {
    return _name;
  }

  /**
   * Ustawia nazwę statusu.
   * @param name Nazwa statusu.
   */
  public void setName(String name)
  {
    _name = name;
  }
  
  /**
   * Zwraca identyfikator statusu.
   * @return Zwraca identyfikator statusu.
   */
  public int getStatusId()
  {
    return _statusId;
  }

  /**
   * Ustawia identyfikator statusu.
   * @param statusId Identyfikator statusu.
   */
  public void setStatusId(int statusId)
  {
    _statusId = statusId;
  }

  /**
   * Zwraca identyfikator statusu Workflow.
   * @return Zwraca identyfikator statusu Workflow.
   */
  public Integer getStatusWorkflowId()
  {
    return _statusWorkflowId;
  }

  /**
   * Ustawia identyfikator statusu Workflow.
   * @param statusWorkflowId Identyfikator statusu Workflow.
   */
  public void setStatusWorkflowId(Integer statusWorkflowId)
  {
    _statusWorkflowId = statusWorkflowId;
  }
  
  //#endregion
}
