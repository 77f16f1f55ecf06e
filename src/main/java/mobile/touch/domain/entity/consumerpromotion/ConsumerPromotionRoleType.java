/*
 * Entity element for a promotion role type, holding an integer id and a name, with a static lookup
 * that loads one row by id through the shared entity finder.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class ConsumerPromotionRoleType extends TouchEntityElement
{
    /**
     * One Entity descriptor for the class, shared by every instance through the constructor and by
     * find.
     */
    private static final Entity _entity = EntityType.ConsumerPromotionRoleType.getEntity();

    private Integer _consumerPromotionRoleTypeId;
    private String _name;


    public ConsumerPromotionRoleType()
    {
        super(_entity);
    }


    public static ConsumerPromotionRoleType find(int id)
            throws Exception
    {
        // The key column name must match the entity's identity field exactly; the finder's result
        // is cast, and a null passes through the cast unchanged.
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionRoleTypeId", id);
        return (ConsumerPromotionRoleType) EntityElementFinder.find(entityIdentity, _entity);
    }


    public Integer getConsumerPromotionRoleTypeId()
    {
        return _consumerPromotionRoleTypeId;
    }

    public void setConsumerPromotionRoleTypeId(Integer consumerPromotionRoleTypeId)
    {
        _consumerPromotionRoleTypeId = consumerPromotionRoleTypeId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }   
}
