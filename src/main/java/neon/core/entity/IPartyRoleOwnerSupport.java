/*
 * Resolves the owner of a party role type, either as an entity element or as its id.
 */
package neon.core.entity;

import zallatia.common.entity.EntityElement;

public interface IPartyRoleOwnerSupport
{
	EntityElement getPartyRoleOwner(Integer partyRoleType) throws Exception;
	
	Integer getPartyRoleOwnerId(Integer partyRoleType) throws Exception;
}
