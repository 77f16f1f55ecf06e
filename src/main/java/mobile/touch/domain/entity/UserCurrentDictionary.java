/*
 * Entity element for UserCurrentDictionary carrying one integer id, fixed at construction and
 * returned unchanged by getId.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class UserCurrentDictionary extends TouchEntityElement
{
	private static final Entity _entity = EntityType.UserCurrentDictionary.getEntity();
	private final int _id;

	public UserCurrentDictionary(int id)
	{
		super(_entity);
		_id = id;
	}

	public int getId()
	{
		return _id;
	}
}
