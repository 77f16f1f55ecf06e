/*
 * Holds one promotional campaign record: a name, description, start and end dates and its numeric
 * key, bound to the PromotionalCampaign entity type. An instance is either created empty and
 * filled through setters, or loaded by key through the static find, which passes the lookup to
 * EntityElementFinder.
 */
package mobile.touch.domain.entity.promotion;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class PromotionalCampaign extends TouchEntityElement
{
	/**
	 * Shared by every instance, so the base class and the finder both work with the same Entity
	 * for this type.
	 */
	private static final Entity _entity = EntityType.PromotionalCampaign.getEntity();
	private String _description;
	private Date _endDate;
	private String _name;
	private Integer _promotionalCampaignId;
	private Date _startDate;
	
	public PromotionalCampaign()
	{
		super(_entity);
	}
	/**
	 * Wraps the id in an identity on the PromotionalCampaignId column and casts whatever the
	 * finder returns; a null result passes the cast unchanged.
	 */
	public static PromotionalCampaign find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("PromotionalCampaignId", id);
		return (PromotionalCampaign) EntityElementFinder.find(entityIdentity, _entity);
	}
	public String getDescription()
	{
		return _description;
	}
	public void setDescription(String description)
	{
		_description = description;
	}
	public Date getEndDate()
	{
		return _endDate;
	}
	public void setEndDate(Date endDate)
	{
		_endDate = endDate;
	}
	public String getName()
	{
		return _name;
	}
	public void setName(String name)
	{
		_name = name;
	}
	public Integer getPromotionalCampaignId()
	{
		return _promotionalCampaignId;
	}
	public void setPromotionalCampaignId(Integer promotionalCampaignId)
	{
		_promotionalCampaignId = promotionalCampaignId;
	}
	public Date getStartDate()
	{
		return _startDate;
	}
	public void setStartDate(Date startDate)
	{
		_startDate = startDate;
	}
}
