/*
 * Reuses EntityAttributeListRepository unchanged for consumer promotion role details, passing the
 * identity straight to its constructor.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.repository.RepositoryIdentity;

import mobile.touch.repository.attribute.EntityAttributeListRepository;

public class ConsumerPromotionRoleDetailsRepository extends EntityAttributeListRepository
{	
	public ConsumerPromotionRoleDetailsRepository(RepositoryIdentity identity)
	{		
		super(identity);	
	}
}
