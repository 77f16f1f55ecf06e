/*
 * Entity element that can be saved and that shares its entity purpose with child elements. A child
 * whose parent is also of this type registers itself with the parent in its constructor, and any
 * parent passes on its purpose id. Later purpose changes flow down the tree. persist records a
 * refresh change and applies the change through EntityElementModifier. For new entities it also
 * calls ReminderManager, and then it fires the onPersist callback. modified() marks an unchanged
 * entity as changed and fires onModified.
 */
package mobile.touch.domain;

import android.support.annotation.NonNull;

import zallatia.common.Logger;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.SpannableTextUtils;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IPersistance;
import zallatia.common.entity.PersistException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.reminder.ReminderManager;

public abstract class TouchPersistanceEntityElement extends TouchEntityElement implements IPersistance
{
	/**
	 * Weak references keep children from being held alive by their parent. References whose
	 * children have been collected are pruned in setEntityPurposeId.
	 */
	private final List<WeakReference<EntityElement>> _childEntityReferences;
	private OnEntityElementModified _onModified;
	private OnPersist _onPersist;

	/**
	 *Konstruktor.
	 */
	public TouchPersistanceEntityElement(Entity entity, EntityElement parentEntity)
	{
		super(entity);

		this._childEntityReferences = new ArrayList<WeakReference<EntityElement>>();

		// A child registers only with a parent of this type, but it copies the purpose id from any
		// non-null parent.
		if (parentEntity != null)
		{
			if (parentEntity instanceof TouchPersistanceEntityElement )
			{
				((TouchPersistanceEntityElement)parentEntity).addChildEntityReference(this);
			}

			this.setEntityPurposeId(parentEntity.getEntityPurposeId());
		}
	}

	/**
	 *Metoda zapisuje encje.
	 */
	@Override
	public void persist() throws Exception
	{
		// A purpose id other than 1 is only logged, and the save still goes ahead.
		if (!getEntityPurposeId().equals(1))
		{
			Logger.logMessage(Logger.LogType.Error,
					SpannableTextUtils.joinAsText("Nie można zapisywać encji, która nie jest w trybie do edycji. Encja: ", getClass().getName()));
		}
			
		try
		{
			// The refresh change type and isNew are both read before EntityElementModifier.modify
			// runs. Both therefore reflect the state the entity had before this save.
			updateRefreshState();
			boolean isNew = getState().equals(EntityState.New);
			EntityElementModifier.modify(this, getEntity());
			
			if(isNew)
				ReminderManager.getInstance().handleEntityPersist(this);
			
			if (_onPersist != null)
			{
				_onPersist.persist(this);
			}
		}
		catch (Exception e)
		{
			// Any failure is wrapped in a PersistException, including one thrown by the reminder
			// manager or the onPersist callback.
			throw new PersistException("Nie udało się zapisać encji.", e);
		}
	}

	/**
	 *Metoda ustawia aktualny tryb encji.
	 */
	@Override
	public void setEntityPurposeId(@NonNull Integer entityPurposeId)
	{
		// The comparison must run before the super call, because the super call overwrites
		// _entityPurposeId.
		boolean stateChanged = !this._entityPurposeId.equals(entityPurposeId);

		super.setEntityPurposeId(entityPurposeId);

		// If the id is unchanged or there are no children, nothing is passed on.
		if (!stateChanged || this._childEntityReferences.isEmpty())
		{
			return;
		}

		Iterator<WeakReference<EntityElement>> entityReferenceIterator = this._childEntityReferences.iterator();

		while (entityReferenceIterator.hasNext())
		{
			WeakReference<EntityElement> entityReference = entityReferenceIterator.next();
			EntityElement entityElement = entityReference.get();

			if (entityElement == null)
			{
				// The child was garbage collected, so its reference is removed from the list while
				// iterating.
				entityReferenceIterator.remove();

				continue;
			}

			// Children of this same type propagate the id in turn, so a change reaches the whole
			// subtree.
			entityElement.setEntityPurposeId(entityPurposeId);
		}
	}

	/**
	 *Metoda ustawia delegata zdarzenia wywoływanego, gdy encja uległa modyfikacji.
	 */
	public void setOnModified(OnEntityElementModified onModified)
	{
		this._onModified = onModified;
	}

	/**
	 *Metoda ustawia delegat zdarzenia wywoływanego, gdy element encji ma zostać zapisany.
	 */
	public void setOnPersist(OnPersist onPersist)
	{
		this._onPersist = onPersist;
	}

	/**
	 *Metoda zwraca element śledzenia refreshu.
	 */
	protected RefreshElement getRefreshElement()
	{
		// The default of null makes updateRefreshState a no-op unless a subclass supplies an
		// element.
		return null;
	}

	/**
	 *Metoda zmienia stan encji na zmodyfikowanej i rozsyła powiadomienie o modyfikacji.
	 */
	protected void modified() throws Exception
	{
		// Only Unchanged moves to Changed, and New or Deleted entities keep their state. The
		// notification is sent on every call, even when the entity is already Changed.
		if (this.getState() == EntityState.Unchanged)
		{
			this.setState(EntityState.Changed);
		}

		notifyModified();
	}

	/**
	 *Metoda zmienia status elementu dla śledzenia refreshu.
	 */
	protected void updateRefreshState()
	{
		RefreshElement element = getRefreshElement();

		if (element != null)
		{
			RefreshElement.ChangeType changeType = entityStateToChangeType();

			if (changeType != null)
			{
				element.setChangeType(changeType);

				RefreshManager.getInstance().addRefreshElement(element);
			}
		}
	}

	/**
	 *Metoda zamienia stan encji na typ zmiany.
	 */
	protected RefreshElement.ChangeType entityStateToChangeType()
	{
		RefreshElement.ChangeType changeType = null;

		// For example, New becomes Insert, and both Unchanged and Changed become Update. Any other
		// state leaves null, and updateRefreshState then queues nothing.
		switch (getState())
		{
			case Unchanged:
			case Changed:
				changeType = RefreshElement.ChangeType.Update;
				break;
			case New: changeType = RefreshElement.ChangeType.Insert;
				break;
			case Deleted:
				changeType = RefreshElement.ChangeType.Delete;
				break;
		}

		return changeType;
	}

	/**
	 * No duplicate check is made, so each call adds another reference.
	 */
	private void addChildEntityReference(@NonNull EntityElement element)
	{
		WeakReference<EntityElement> entityElementWeakReference = new WeakReference<EntityElement>(element);
		this._childEntityReferences.add(entityElementWeakReference);
	}

	private void notifyModified()
	{
		if (_onModified != null)
		{
			_onModified.onModified(this);
		}
	}
}
