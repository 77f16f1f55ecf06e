/*
 * Entity element whose id is always 4; getId returns the literal 4 and does not read _id.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class UserCurrentApplication extends TouchEntityElement
{
	private static final Entity _entity = EntityType.UserCurrentApplication.getEntity();
	private final int _id;

	public UserCurrentApplication()
	{
		super(_entity);
		_id = 4;
	}

	public int getId()
	{
		return 4;
	}
}
