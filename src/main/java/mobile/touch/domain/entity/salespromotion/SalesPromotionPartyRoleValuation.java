/*
 * Holds one party role valuation: a value and a separate corrected value, plus references to a
 * party role, a promotion definition and a valuation definition. It is built with no arguments, so
 * every field starts null, and each field is set independently through its setter. The static find
 * builds an identity on the SalesPromotionPartyRoleValuationId key and casts the
 * EntityElementFinder result to this class.
 */
package mobile.touch.domain.entity.salespromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SalesPromotionPartyRoleValuation extends TouchEntityElement
{
    /**
     * Descriptor shared by all instances, passed to the superclass and used by find.
     */
    private static final Entity _entity = EntityType.SalesPromotionPartyRoleValuation.getEntity();

    /**
     * Kept beside _value rather than overwriting it; nothing in this class derives one from the
     * other.
     */
    private BigDecimal _correctedValue;
    private Integer _partyRoleId;
    private Integer _salesPromotionDefinitionId;
    private Integer _salesPromotionPartyRoleValuationDefinitionId;
    /**
     * Boxed, so it is null until set, although find takes a primitive int id.
     */
    private Integer _salesPromotionPartyRoleValuationId;
    private BigDecimal _value;

    public SalesPromotionPartyRoleValuation()
    {
        super(_entity);
    }
    
    /**
     * Propagates any exception from the finder; a null result is returned as null, and a result of
     * another class fails with ClassCastException.
     */
    public static SalesPromotionPartyRoleValuation find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionPartyRoleValuationId", id);

        SalesPromotionPartyRoleValuation result = (SalesPromotionPartyRoleValuation)
                EntityElementFinder.find(entityIdentity, _entity);

        return result;
    }

    public BigDecimal getCorrectedValue()
    {
        return _correctedValue;
    }

    public void setCorrectedValue(BigDecimal correctedValue)
    {
        this._correctedValue = correctedValue;
    }

    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    public void setPartyRoleId(Integer partyRoleId)
    {
        this._partyRoleId = partyRoleId;
    }

    public Integer getSalesPromotionDefinitionId()
    {
        return _salesPromotionDefinitionId;
    }

    public void setSalesPromotionDefinitionId(Integer salesPromotionDefinitionId)
    {
        this._salesPromotionDefinitionId = salesPromotionDefinitionId;
    }

    public Integer getSalesPromotionPartyRoleValuationDefinitionId()
    {
        return _salesPromotionPartyRoleValuationDefinitionId;
    }

    public void setSalesPromotionPartyRoleValuationDefinitionId(Integer salesPromotionPartyRoleValuationDefinitionId)
    {
        this._salesPromotionPartyRoleValuationDefinitionId = salesPromotionPartyRoleValuationDefinitionId;
    }

    public Integer getSalesPromotionPartyRoleValuationId()
    {
        return _salesPromotionPartyRoleValuationId;
    }

    public void setSalesPromotionPartyRoleValuationId(Integer salesPromotionPartyRoleValuationId)
    {
        this._salesPromotionPartyRoleValuationId = salesPromotionPartyRoleValuationId;
    }

    public BigDecimal getValue()
    {
        return _value;
    }

    public void setValue(BigDecimal value)
    {
        this._value = value;
    }
}
