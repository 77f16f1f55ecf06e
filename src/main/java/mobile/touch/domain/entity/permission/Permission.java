/*
 * Holds one permission definition (numeric id, name and description) as an immutable entity
 * element tied to the shared permission entity type. The static find method loads a stored
 * permission by its identity string through the common element finder.
 */
package mobile.touch.domain.entity.permission;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class Permission 
	extends TouchEntityElement
{	
	//#region Variables
	
	private static final Entity _entity = EntityType.Permission.getEntity();
	
	private final int _id;
	
	private final String _name;
	
	private final String _description;
	
	//#endregion
	
	//#region Constructor

	public Permission(int permissionId, String name, String description)
	{
		// Every instance passes the same class-wide entity, which is read once when the class
		// loads.
		super(Permission._entity);
		
		this._id = permissionId;
		this._name = name;
		this._description = description;
	}
	
	//#endregion
	
	//#region Find
	
	public static Permission find(String id)
		throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("id", id);
		
		// The string id is wrapped under the key "id", and the finder's result is cast, so a
		// result of any other element type raises ClassCastException.
		return (Permission)EntityElementFinder.find(entityIdentity, Permission._entity);
	}
	
	//#endregion

	//#region Getters
	
	public String getDescription()
	{
		return this._description;
	}
	
	public String getName()
	{
		return this._name;
	}
	
	public int getPermissionId()
	{
		return this._id;
	}
	
	//#endregion
}
