/*
 * Contract for objects that own address collections: implementations add and look up
 * AddressCollection entries and decide whether an AddressOrigin applies. They also report the
 * entity, object and party-role identifiers the collections are tied to.
 */
package mobile.touch.domain.entity.addresscollection;

import java.util.List;

public interface IAddressCollectionSupport
{
	void addAddressCollection(AddressCollection addressCollection) throws Exception;	
	AddressCollection getAddressCollection(Integer definitionId) throws Exception;
	List<AddressCollection> getAddressCollections()  throws Exception;
	List<AddressCollection> getAddressCollections(boolean withDeleted)  throws Exception;
	
	boolean availableForAddressOrigin(AddressOrigin addressOrigin);
	
	Integer getAddressCollectionClientPartyRoleId();
	Integer getAddressCollectionConcernsPartyRoleId();
	
	Integer getAddressCollectionEntityElementId();
	Integer getAddressCollectionEntityId();
	
	Integer getAddressCollectionObjectEntityElementId();
	Integer getAddressCollectionObjectEntityId();
	
	Integer getDefinitionId();
	
	/**
	 * The return type is a boxed Integer, so implementations may return null.
	 */
	Integer getUIShowAddressCollectionControl();
}
