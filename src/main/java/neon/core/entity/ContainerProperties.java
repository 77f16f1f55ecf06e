/*
 * Entity element for a container that carries a header text, an edit-mode flag, and a party role
 * id and name. Each instance starts in the New state under the ContainerProperties entity.
 */
package neon.core.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

public class ContainerProperties extends EntityElement 
{
	private static final Entity _entity = EntityType.ContainerProperties.getEntity();
	
	private String _header;
	private boolean _isEditMode;
	private String _partyRoleName;	
	private Integer _partyRoleId;
	
	public ContainerProperties() 
	{
		super(EntityState.New, ContainerProperties._entity);
	}
	
	public String getHeader()
	{
		return _header;
	}
	
	public void setHeader(String header)
	{
		_header = header;
	}
	
	/**
	 * The primitive field is boxed on return, so this getter never returns null.
	 */
	public Boolean getIsEditMode()
	{
		return _isEditMode;
	}
	
	public void setIsEditMode(Boolean isEditMode)
	{
		// The argument is unboxed into a primitive, so passing null throws a NullPointerException.
		_isEditMode = isEditMode;
	}
	
	public Integer getIsWithContext()
	{
		return null;
	}
	
	public Integer getPartyRoleId()
	{
		return _partyRoleId;
	}

	public void setPartyRoleId(Integer partyRoleId)
	{
		_partyRoleId = partyRoleId;
	}

	public String getPartyRoleName()
	{
		return _partyRoleName;
	}

	public void setPartyRoleName(String partyRoleName)
	{
		_partyRoleName = partyRoleName;
	}
}
