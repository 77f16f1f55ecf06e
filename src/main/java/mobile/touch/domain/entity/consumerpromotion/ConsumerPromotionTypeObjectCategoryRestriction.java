/*
 * Plain value holder, not an entity element, tying one promotion type object category id to an
 * entity, entity element and element value id triple. All four values are set once in the
 * constructor and exposed only through getters.
 */
package mobile.touch.domain.entity.consumerpromotion;

public class ConsumerPromotionTypeObjectCategoryRestriction
{
    private Integer _consumerPromotionTypeObjectCategoryId;
	private Integer _entityId;
	private Integer _entityElementId;
    private Integer _entityElementValueId;

    /**
     * Parameter order is category id, entity id, element id, value id; all are Integers, so a swap
     * compiles silently.
     */
    public ConsumerPromotionTypeObjectCategoryRestriction(Integer consumerPromotionTypeObjectCategoryId, Integer entityId, Integer entityElementId, Integer entityElementValueId)
    {
        _consumerPromotionTypeObjectCategoryId = consumerPromotionTypeObjectCategoryId;
    	_entityId = entityId;
		_entityElementId = entityElementId;
        _entityElementValueId = entityElementValueId;
    }

    
    public Integer getConsumerPromotionTypeObjectCategoryId()
    {
        return _consumerPromotionTypeObjectCategoryId;
    }

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public Integer getEntityElementValueId()
	{
		return _entityElementValueId;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}
}
