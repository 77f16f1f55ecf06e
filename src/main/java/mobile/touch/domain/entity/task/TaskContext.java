package mobile.touch.domain.entity.task;

import zallatia.common.entity.Entity;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.PropertyBehavior;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityElementsByEntity;

import neon.core.entity.EntityElementSelection;

/**
 * Task context keyed by entity id, with the PartyRole entry exposed as PartyRoleContext.
 */
public class TaskContext extends EntityElementsByEntity
{
  private static final Entity _entity = EntityType.TaskContext.getEntity();
  
  //#region Fields;

  private List<Object> _list;
  
  private List<Behavior> _partyRoleContextBehavior;
  /**
   * Starts empty and is never replaced here, so callers can add to it without a null check.
   */
  private List<Integer> _loadedIdList = new ArrayList<Integer>();
  
  //#endregion
  
  //#region Constructors;

  /**
   * Inicjalizuje nową instancję klasy TaskContext.
   */
  public TaskContext()
  {
    super(_entity);
    
    // An empty map rather than null keeps getPartyRoleContext on its Map branch, where a missing
    // PartyRole entry yields null.
    Map<Integer, List<Object>> items = new HashMap<Integer, List<Object>>();
    this.setItems(items);
  }
  
  /**
   * Konstruktor obiektu.
   * @param entity Encja obiektu.
   */
  public TaskContext(Entity entity)
  {
    // Leaves items as the superclass set them. setPartyRoleContext creates a map if they are still
    // null.
    super(entity);
  }
  
  /**
   * Konstruktor obiektu.
   * @param entityId Identyfikator bieżącej encji.
   * @param entityElementId Identyfikator bieżącej definicji encji.
   * @param concernsEntityId Identyfikator encji dla której pobrano/pobierane będa dane.
   * @throws Exception The exception.
   */
  public TaskContext(int entityId, int entityElementId, int concernsEntityId) throws Exception
  {
    this();
    
    EntityElementSelection entityElementSelection = new EntityElementSelection();
    entityElementSelection.setEntityElementId(entityElementId);
    entityElementSelection.setTargetEntityId(entityId);
    this.setEntityElementSelection(entityElementSelection);
    
    // Replaces the map from this(). If concernsEntityId equals EntityType.PartyRole.getValue(),
    // getPartyRoleContext returns this empty list; for any other value it returns null.
    Map<Integer, List<Object>> items = new HashMap<Integer, List<Object>>();
    items.put(concernsEntityId, new ArrayList<Object>());
    this.setItems(items);
  }
  
  //#endregion
  
  @Override
  public PropertyBehavior getBehaviors(String propertyName) throws Exception
  {
    // Only PartyRoleContext has a locally held behavior list. propertyName must not be null,
    // because equals is called on it.
    List<Behavior> list = null;
    if (propertyName.equals("PartyRoleContext"))
    {
      list = this.getPartyRoleContextBehavior();
    }

    PropertyBehavior result;

    // Falls back to inherited behaviors until setPartyRoleContextBehavior(List) stores a non-null
    // list.
    if (list == null)
    {
      result = super.getBehaviors(propertyName);
    }
    else
    {
      result = new PropertyBehavior(propertyName, list);
    }

    return result;
  }
  
  //#region Properties;

  /**
   * Lista zawierająca idenfykatory obiektów zawartych w związanych kontekście zadania (PartyRole,Party)
   * @return Lista zawierająca idenfykatory obiektów zawartych w związanych kontekście zadania (PartyRole,Party)
   */
  public List<Integer> getLoadedIdList()
  {
    return _loadedIdList;
  }

  /**
   * Zwraca listę obiektów kontekstu PartyRole.
   * @return Lista obiektów kontekstu PartyRole.
   */
  @SuppressWarnings("unchecked")
  public List<Object> getPartyRoleContext()
  {
    Object items = this.getItems();
    
    if (items instanceof Map<?,?>)
    {
      Map<Integer, List<Object>> map = (Map<Integer, List<Object>>)items;
      // Each call overwrites the cached _list, which setPartyRoleContext later refills.
      _list = map.get((EntityType.PartyRole.getValue()));
    }
    else
    {
      _list = null;
    }

    return _list;
  }
  
  /**
   * Ustawia listę obiektów kontekstu PartyRole.
   * @param list Lista obiektów kontekstu PartyRole.
   * @throws Exception The exception.
   */
  public void setPartyRoleContext(ArrayList<Object> list) throws Exception
  {
    // The cast selects the List overload. Without it, the call would resolve to this method again.
    this.setPartyRoleContext((List<Object>)list);
  }
  
  public List<Behavior> getPartyRoleContextBehavior()
  {
    return _partyRoleContextBehavior;
  }

  public void setPartyRoleContextBehavior(List<Behavior> partyRoleContextBehavior)
  {
    this._partyRoleContextBehavior = partyRoleContextBehavior;

    PropertyBehavior propertyBehavior = new PropertyBehavior("PartyRoleContext", this._partyRoleContextBehavior);

    onPropertyBehaviorChange(propertyBehavior);
  }
  
  /**
   * Ustawia listę obiektów kontekstu PartyRole.
   * @param list Dostępne powiązania.
   * @throws Exception The exception.
   */
  public void setPartyRoleContext(List<Object> list) throws Exception
  {
    Object items = this.getItems();

    if (items == null)
    {
      items = new HashMap<Integer, List<Object>>();
      this.setItems(items);
    }

    @SuppressWarnings("unchecked")
    Map<Integer, List<Object>> map = (Map<Integer, List<Object>>)items;
    // The map entry becomes the passed list object itself.
    map.put(EntityType.PartyRole.getValue(), list);

    // Refills the list cached by the last getPartyRoleContext call in place (or a new one if none is
    // cached), and that list object is what listeners receive.
    if (_list == null)
    {
      _list = new ArrayList<Object>();
    }
    if (_list != list)
    {
      _list.clear();
      _list.addAll(list);
    }
    onPropertyChange("PartyRoleContext", _list);

    modified();
  }
  
  /**
   * Only raises the notice. The stored list that getBehaviors reads stays unchanged.
   */
  public void setPartyRoleContextBehavior(PropertyBehavior behavior)
  {
    this.onPropertyBehaviorChange(behavior);
  }
  
  //#endregion
}
