package neon.core.entity;

import zallatia.common.ApplicationContext;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa przechowująca dane elementu stosu
 */
public class StackElement extends EntityElement implements Cloneable
{
	/**
	 * Built from the numeric entity type value rather than taken from EntityType.getEntity.
	 */
	private static final Entity _entity = new Entity(EntityType.StackElement.getValue());
	private Integer _entityId;
	private StackElementAdditionalOptions _additionalOptions;
	private Integer _partyRoleId;
	private Integer _entityElementId;
	private List _partyRoleIdList;

    /**
     * Defaults to 0 until setUniqueContainerId is called. It is part of the key used by addToStack
     * and remove.
     */
    private int _uniqueContainerId;
	
	/**
	 * Konstruktor klasy StackElement
	 */
	public StackElement()
	{
        super(EntityState.New, _entity);
	}	
	
	/**
	 * Without an entity id there is no key, so the element is not stored. The pair of container id
	 * and entity id identifies the slot.
	 */
	public void addToStack() throws Exception
	{
        if (_entityId != null)
            ApplicationContext.getInstance().getApplicationDataStack().put(_uniqueContainerId, _entityId, this);
	}

    /**
     * Shallow copy: the clone shares the additional options object and the party role list with
     * the original.
     */
    @Override
    public StackElement clone() throws CloneNotSupportedException
    {
        return (StackElement)super.clone();
    }

    /**
     * Metoda pobiera dodatkowe opcje elementu encji
     * @return Dodatkowe opcje elementu encji
     */
    public StackElementAdditionalOptions getAdditionalOptions()
    {
        return _additionalOptions;
    }

    /**
     * Metoda ustawia dodatkowe opcje elementu encji
     * @param additionalOptions dodatkowe opcje do ustawienia
     */
    public void setAdditionalOptions(StackElementAdditionalOptions additionalOptions)
    {
        _additionalOptions = additionalOptions;
    }

    /**
     * Metoda zwraca Id elementu encji
     * @return  EntityElementId
     */
    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    /**
     * Metoda ustawia Id elementu encji
     * @param entityElementId EntityElementId
     */
    public void setEntityElementId(Integer entityElementId)
    {
        _entityElementId = entityElementId;
    }

    /**
     * Metoda zwraca Id encji
     * @return  EntityId
     */
    public Integer getEntityId()
    {
        return _entityId;
    }

    /**
     * Metoda ustawia Id encji
     * @param entityId EntityId
     */
    public void setEntityId(Integer entityId)
    {
        _entityId = entityId;
    }

    /**
     * Metoda zwraca Id roli partnera
     * @return  PartyRoleId
     */
    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    /**
     * Metoda ustawia Id roli partnera
     * @param partyRoleId PartyRoleId
     */
    public void setPartyRoleId(Integer partyRoleId)
    {
        _partyRoleId = partyRoleId;
    }

    public List getPartyRoleIdList()
    {
        return _partyRoleIdList;
    }

    /**
     * This overload is chosen for ArrayList arguments. It has the same effect as the List
     * overload.
     */
    public void setPartyRoleIdList(ArrayList partyRoleIdList)
    {
        this._partyRoleIdList = partyRoleIdList;
    }

    public int getUniqueContainerId() { return _uniqueContainerId; }

    /**
     * Overrides the base class method and only stores the value. Call it before addToStack so the
     * element is stored under the right container.
     */
    @Override
    public void setUniqueContainerId(int uniqueContainerId)
    {
        _uniqueContainerId = uniqueContainerId;
    }

    /**
     * Uses the current container id and entity id. If either was changed after addToStack, a
     * different slot is targeted.
     */
    public void remove() throws Exception
    {
        ApplicationContext.getInstance().getApplicationDataStack().removeElementFor(_uniqueContainerId, _entityId);
    }

    /**
     * Metoda ustawia id wybranego kontekstu; przy wielu kontekstach lub -1 ustawia -1
     *
     * @param entityElementIdCollection kolekcja id kontekstów
     */
    public void setEntityElementId(ArrayList<Object> entityElementIdCollection)
    {
        // Null or empty input clears the id. A -1 entry, or more than one entry, gives -1. A
        // single entry is taken as it is. For example, [5] gives 5, [5, 7] gives -1, and [-1]
        // gives -1. contains(-1) matches only Integer elements, and a single entry that is not an
        // Integer throws ClassCastException.
        if (entityElementIdCollection == null || entityElementIdCollection.isEmpty())
            _entityElementId = null;
        else if (entityElementIdCollection.contains(-1) || entityElementIdCollection.size() > 1)
            _entityElementId = -1;
        else
            _entityElementId = (Integer)entityElementIdCollection.get(0);
    }

    /**
     * Stores the list reference itself, so later changes by the caller are visible here.
     */
    public void setPartyRoleIdList(List partyRoleIdList)
    {
        _partyRoleIdList = partyRoleIdList;
    }
}
