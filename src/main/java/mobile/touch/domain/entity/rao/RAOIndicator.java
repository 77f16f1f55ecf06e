/*
 * Represents one indicator that is tied to a definition and, optionally, to an action element of
 * some entity type. Besides plain getters and setters, the getUIShow methods read the two
 * concernsAction fields and return 1 or 0, so the UI can decide which card button to show. Each of
 * these methods compares against a different entity type.
 */
package mobile.touch.domain.entity.rao;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class RAOIndicator extends TouchEntityElement
{
	private static final Entity _entity = new Entity(EntityType.RAOIndicator.getValue());
	/**
	 * Together with the next field this forms a reference: the element id within the action's
	 * entity, and the entity type of that action. Either may be null.
	 */
	private Integer _concernsActionElementId;
	private Integer _concernsActionEntityId;
	private Integer _rAOIndicatorDefinitionId;
	private Integer _rAOIndicatorId;
	
	public RAOIndicator()
	{
		super(_entity);
	}
	public static RAOIndicator find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("RAOIndicatorId", id);
		return (RAOIndicator) EntityElementFinder.find(entityIdentity, _entity);
	}
	public Integer getConcernsActionElementId()
	{
		return _concernsActionElementId;
	}
	public void setConcernsActionElementId(Integer concernsActionElementId)
	{
		_concernsActionElementId = concernsActionElementId;
	}
	public Integer getConcernsActionEntityId()
	{
		return _concernsActionEntityId;
	}
	public void setConcernsActionEntityId(Integer concernsActionEntityId)
	{
		_concernsActionEntityId = concernsActionEntityId;
	}
	public Integer getRAOIndicatorDefinitionId()
	{
		return _rAOIndicatorDefinitionId;
	}
	public void setRAOIndicatorDefinitionId(Integer rAOIndicatorDefinitionId)
	{
		_rAOIndicatorDefinitionId = rAOIndicatorDefinitionId;
	}
	public Integer getRAOIndicatorId()
	{
		return _rAOIndicatorId;
	}
	public void setRAOIndicatorId(Integer rAOIndicatorId)
	{
		_rAOIndicatorId = rAOIndicatorId;
	}
	/**
	 * Returns 1 only when the action entity type equals ConsumerPromotionDefinition and an element
	 * id is present, and 0 otherwise. The null check comes first so the comparison never sees a
	 * null. For example, an entity id set with a null element id gives 0.
	 */
	public int getUIShowContractCardButton()
	{
		return ((_concernsActionEntityId != null) && 
				(_concernsActionEntityId == EntityType.ConsumerPromotionDefinition.getValue()) &&
				(_concernsActionElementId != null)) ? 1 : 0;
	}
	public int getUIShowContractRealizationCardButton()
	{
		return ((_concernsActionEntityId != null) && 
				(_concernsActionEntityId == EntityType.ConsumerPromotion.getValue()) &&
				(_concernsActionElementId != null)) ? 1 : 0;
	}
	public int getUIShowDocumentCardButton()
	{
		return ((_concernsActionEntityId != null) && 
				(_concernsActionEntityId == EntityType.Document.getValue()) &&
				(_concernsActionElementId != null)) ? 1 : 0;
	}
	/**
	 * Same pattern as the other button methods, keyed to Survey; the five methods differ only in
	 * the entity type they compare against.
	 */
	public int getUIShowSurveyRealizationButton()
	{
		return ((_concernsActionEntityId != null) && 
				(_concernsActionEntityId == EntityType.Survey.getValue()) &&
				(_concernsActionElementId != null)) ? 1 : 0;
	}
	public int getUIShowTaskCardButton()
	{
		return ((_concernsActionEntityId != null) && 
				(_concernsActionEntityId == EntityType.Task.getValue()) &&
				(_concernsActionElementId != null)) ? 1 : 0;
	}
}
