/*
 * Repository for an entity that has no stored data. Both find overloads return a new empty entity
 * whatever arguments they get. modify persists nothing and returns null.
 */
package mobile.touch.repository.dummy;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;

import mobile.touch.domain.entity.dummy.SalesPromotionsAndContractsHTMLVisualization;
import mobile.touch.repository.AttributeSupportBaseRepository;

public class SalesPromotionsAndContractsHTMLVisualizationRepository
	extends AttributeSupportBaseRepository
{
	public SalesPromotionsAndContractsHTMLVisualizationRepository(RepositoryIdentity entityIdentity)
		throws Exception
	{
		super(entityIdentity);
	}


	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		return new SalesPromotionsAndContractsHTMLVisualization();
	}


	@Override
	public EntityElement modify(EntityElement item)
			throws Exception
	{
		return null;
	}
	
	@Override
	public SalesPromotionsAndContractsHTMLVisualization find(Integer tag, Integer htmlVisualizationId)
		throws Exception
	{
		return new SalesPromotionsAndContractsHTMLVisualization();
	}
}
