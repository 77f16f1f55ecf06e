/*
 * Maps a document role id to the id of its party role.
 */
package neon.core.entity;

public interface IDocumentRoleSupport
{
	Integer getDocumentRolePartyRoleId(Integer documentRoleId);
}
