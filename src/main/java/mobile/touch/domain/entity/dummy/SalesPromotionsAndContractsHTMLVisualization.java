/*
 * An entity element with fixed identifiers and no per-instance state. Its four attribute and
 * attribute-value ids are all hard-coded to 0. Its three HTML presentation ids all return the id
 * of its own entity. Its attribute repository is looked up from RepositoryFactory by its entity
 * type value.
 */
package mobile.touch.domain.entity.dummy;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;

public class SalesPromotionsAndContractsHTMLVisualization extends AttributeSupportBaseEntityElement
{
	public SalesPromotionsAndContractsHTMLVisualization()
	{
		super(EntityType.SalesPromotionsAndContractsHTMLVisualization.getEntity(), null);
	}

	
	@Override
	public Integer getAttributeEntityElementId()
			throws Exception
	{
		return 0;
	}

	@Override
	public Integer getAttributeEntityId()
			throws Exception
	{
		return 0;
	}

	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return 0;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return 0;
	}

	/**
	 * Each of the three HTML presentation getters returns the same value, the id of the entity
	 * passed to the constructor.
	 */
	@Override
	public Integer getHTMLPresentationAttributeEntityElementId()
			throws Exception
	{
		return this.getEntity().getId();
	}

	@Override
	public Integer getHTMLPresentationAttributeEntityId()
			throws Exception
	{
		return this.getEntity().getId();
	}

	@Override
	public int getHTMLPresentationEntityId() throws Exception 
	{
		return this.getEntity().getId();
	}

	public void setHTMLPresentationEntityId(Integer value) 
	{

	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
		throws Exception 
	{
		// The cast relies on the factory returning an AttributeSupportBaseRepository for this
		// entity type; any other repository type throws ClassCastException.
		return (AttributeSupportBaseRepository)RepositoryFactory.getInstance().getEntityRepository(
				EntityType.SalesPromotionsAndContractsHTMLVisualization.getValue());
	}
}
