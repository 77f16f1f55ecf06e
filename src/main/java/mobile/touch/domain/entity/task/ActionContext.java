package mobile.touch.domain.entity.task;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

/**
 * Persistent action context. Its id setters raise a property-change notification and then mark the
 * element modified.
 */
public class ActionContext extends TouchPersistanceEntityElement
{
	private static final Entity _entity = EntityType.ActionContext.getEntity();
	private ArrayList<Behavior> _concernsElementIdBehavior;
	private int _actionContextId;
	private int _entityId;
	private int _concernsEntityId;
	private int _entityElementId;
	private Integer _concernsElementId;
	
	public ActionContext()
	{
		super(_entity, null);
	}
	
	/**
	 * Tworzy nowy obiekt ze wszystkimi parametrami.
	 */
	public ActionContext(int actionContextId, int entityId, int entityElementId, int concernsEntityId, int concernsElementId)
	{
		// Chains through the basic constructor, which calls the no-argument one, so the entity is
		// registered before the extra ids are stored.
		this(actionContextId, entityId, concernsEntityId);
		_entityElementId = entityElementId;
		_concernsElementId = concernsElementId;
	}
	
	/**
	 * Tworzy nowy obiekt z podstawowymi parametrami.
	 */
	public ActionContext(int actionContextId, int entityId, int concernsEntityId)
	{
		// Fields are assigned directly here, so construction raises no property-change
		// notification and does not mark the element modified.
		this();
		_actionContextId = actionContextId;
		_entityId = entityId;
		_concernsEntityId = concernsEntityId;
	}
	
	/**
	 * Znajdź element.
	 * 
	 * @param id
	 *            the action context id
	 * @return the action context
	 * @throws Exception
	 *             the exception
	 */
	public static ActionContext find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("ActionContextId", id);
		return (ActionContext)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	/**
	 * Pobieraj tablice poszczególnych zachowań propercji.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		// Only ConcernsElementId has a locally held behavior list. Any other name, or
		// ConcernsElementId while its list is still null, falls back to the base class behaviors.
		List<Behavior> list = null;
		if (propertyName.equals("ConcernsElementId"))
		{
			list = this.getConcernsElementIdBehavior();
		}
		PropertyBehavior result;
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
	
	/**
	 * Gets the concerns element id.
	 * 
	 * @return the concerns element id
	 */
	public Integer getConcernsElementId()
	{
		return _concernsElementId;
	}
	
	/**
	 * Ustaw ID.
	 * 
	 * @param concernsElementId
	 *            the new concerns element id
	 * @throws Exception
	 *             the exception
	 */
	public void setConcernsElementId(Integer concernsElementId) throws Exception
	{
		_concernsElementId = concernsElementId;
		this.onPropertyChange("ConcernsElementId", _concernsElementId);
		this.modified();
	}
	
	/**
	 * Zwraca tablice propercji.
	 * 
	 * @return the concerns element id behavior
	 */
	public ArrayList<Behavior> getConcernsElementIdBehavior()
	{
		return _concernsElementIdBehavior;
	}
	
	/**
	 * Ustawia tablice propercji.
	 */
	public void setConcernsElementIdBehavior(PropertyBehavior behavior)
	{
		// This overload passes the behavior straight to the notification without storing it, so
		// getConcernsElementIdBehavior and getBehaviors do not return it.
		this.onPropertyBehaviorChange(behavior);
	}
	
	/**
	 * Gets the concerns entity id.
	 */
	public int getConcernsEntityId()
	{
		return _concernsEntityId;
	}

	/**
	 * Sets the concerns entity id.
	 */
	public void setConcernsEntityId(Integer concernsEntityId) throws Exception
	{
		// The Integer argument is unboxed into an int field, as in the entity element, entity and
		// id setters below. So null throws NullPointerException before any notification or
		// modified mark.
		_concernsEntityId = concernsEntityId;
		this.onPropertyChange("ConcernsEntityId", _concernsEntityId);
		this.modified();
	}
	
	public int getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId) throws Exception
	{
		_entityElementId = entityElementId;
		this.onPropertyChange("EntityElementId", _entityElementId);
		this.modified();
	}

	public int getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(Integer entityId) throws Exception
	{
		_entityId = entityId;
		this.onPropertyChange("EntityId", _entityId);
		this.modified();
	}

	public int getId()
	{
		return _actionContextId;
	}

	public void setId(Integer actionContextId) throws Exception
	{
		_actionContextId = actionContextId;
		this.onPropertyChange("ActionContextId", _actionContextId);
		this.modified();
	}
	
	/**
	 * Sets the concerns element id behavior.
	 * 
	 * @param concernsElementIdBehavior
	 *            the new concerns element id behavior
	 */
	public void setConcernsElementIdBehavior(ArrayList<Behavior> concernsElementIdBehavior)
	{
		// Stores the list first so getBehaviors returns it for ConcernsElementId, then publishes
		// it under that same property name.
		_concernsElementIdBehavior = concernsElementIdBehavior;
		PropertyBehavior propertyBehavior = new PropertyBehavior("ConcernsElementId",
		_concernsElementIdBehavior);
		this.onPropertyBehaviorChange(propertyBehavior);
	}
	
	/**
	 * Walidacja encji.
	 */
	@Override
	public List<PropertyValidation> validate() throws Exception
	{
		return null;
	}
}
