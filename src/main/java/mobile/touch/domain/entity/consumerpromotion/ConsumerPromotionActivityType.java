/*
 * Read-only consumer promotion activity type: id, name, description, whether a quantity is
 * required, the single-day flag and a period type id. All of them are set once in the constructor
 * and exposed only through getters. find loads an instance through EntityElementFinder, using the
 * entity descriptor shared by every instance.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class ConsumerPromotionActivityType extends TouchEntityElement
{
    /**
     * Shared entity descriptor, passed to the base constructor and to EntityElementFinder in find.
     */
    private static final Entity _entity = EntityType.ConsumerPromotionActivityType.getEntity();

    private final Integer _consumerPromotionActivityTypeId;
    private final String _name;
    private final String _description;
    private final boolean _requiresQuantity;
    private final boolean _isSingleDay;
    private final Integer _periodTypeId;

    public ConsumerPromotionActivityType(
            Integer consumerPromotionActivityTypeId,
            String name,
            String description,
            boolean requiresQuantity,
            boolean isSingleDay,
            Integer periodTypeId)
    {
        super(_entity);

        _consumerPromotionActivityTypeId = consumerPromotionActivityTypeId;
        _name = name;
        _description = description;
        _requiresQuantity = requiresQuantity;
        _isSingleDay = isSingleDay;
        _periodTypeId = periodTypeId;
    }

    /**
     * Builds an identity on the "ConsumerPromotionActivityTypeId" column; the cast assumes the
     * finder returns this type for this entity.
     */
    public static ConsumerPromotionActivityType find(int consumerPromotionActivityTypeId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionActivityTypeId", Integer.valueOf(consumerPromotionActivityTypeId));

        return (ConsumerPromotionActivityType) EntityElementFinder.find(entityIdentity, _entity);
    }

    public Integer getConsumerPromotionActivityTypeId()
    {
        return _consumerPromotionActivityTypeId;
    }

    public String getDescription()
    {
        return _description;
    }

    /**
     * Boolean getter with a "get" prefix, unlike isRequiresQuantity below.
     */
    public boolean getIsSingleDay()
    {
        return _isSingleDay;
    }

    public String getName()
    {
        return _name;
    }

    public Integer getPeriodTypeId()
    {
        return _periodTypeId;
    }

    public boolean isRequiresQuantity()
    {
        return _requiresQuantity;
    }
}
