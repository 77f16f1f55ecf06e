/*
 * Ties one applied price benefit to a SalesPromotionPriceBenefitDefinition. Discount, prices,
 * price list and threshold definition id are read through to the definition on every call, while
 * the document, threshold, promotion and own ids are stored here. The definition id is copied at
 * construction into a final field that equals and hashCode use. getCopyForDocumentSplit returns a
 * new benefit over the same definition, with all stored ids back at zero.
 */
package mobile.touch.domain.entity.salespromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

@SuppressWarnings("UnusedDeclaration")
public class SalesPromotionPriceBenefit extends TouchPersistanceEntityElement
{
    private static final Entity _entity = EntityType.SalesPromotionPriceBenefit.getEntity();

    private final SalesPromotionPriceBenefitDefinition _definition;

    private int _documentId;
    private int _salesPromotionConditionThresholdId;
    private int _salesPromotionId;
    private int _salesPromotionPriceBenefitId;
    private final int _salesPromotionPriceBenefitDefinitionId;

    public SalesPromotionPriceBenefit(SalesPromotionPriceBenefitDefinition salesPromotionPriceBenefitDefinition)
    {
        super(_entity, null);

        _definition = salesPromotionPriceBenefitDefinition;
        // Dereferences the definition, so constructing with null throws NullPointerException.
        _salesPromotionPriceBenefitDefinitionId = salesPromotionPriceBenefitDefinition.getPriceBenefitDefinitionId();
    }

    public static SalesPromotionPriceBenefit find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionPriceBenefitId", id);

        SalesPromotionPriceBenefit result = (SalesPromotionPriceBenefit)
                EntityElementFinder.find(entityIdentity, _entity);

        return result;
    }

    /**
     * Two benefits are equal when both are the same class and carry the same definition id; the
     * document, threshold, promotion and own ids are ignored, so a benefit and its split copy
     * compare equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = true;

        if(this != obj)
            if(obj == null || this.getClass() != obj.getClass())
                result = false;
            else
            {
                SalesPromotionPriceBenefit other = (SalesPromotionPriceBenefit)obj;

                if(this._salesPromotionPriceBenefitDefinitionId != other._salesPromotionPriceBenefitDefinitionId)
                    result = false;
            }

        return result;
    }

    /**
     * Shares the definition reference instead of copying it, so later changes to the definition
     * show through both instances.
     */
    public SalesPromotionPriceBenefit getCopyForDocumentSplit()
    {
        return new SalesPromotionPriceBenefit(_definition);
    }

    public BigDecimal getDiscount()
    {
        return _definition.getDiscount();
    }

    public int getDocumentId()
    {
        return _documentId;
    }

    /**
     * Stored only here and not carried over by getCopyForDocumentSplit, whose result starts at 0.
     */
    public void setDocumentId(int documentId)
    {
        this._documentId = documentId;
    }

    public BigDecimal getGrossPrice()
    {
        return _definition.getGrossPrice();
    }

    public BigDecimal getNetPrice()
    {
        return _definition.getNetPrice();
    }

    public Integer getPriceListId()
    {
        return _definition.getPriceListId();
    }

    public int getSalesPromotionConditionThresholdDefinitionId()
    {
        return _definition.getSalesPromotionConditionThresholdDefinitionId();
    }

    /**
     * Instance-level threshold id, stored here and separate from the threshold definition id read
     * from the definition above.
     */
    public int getSalesPromotionConditionThresholdId()
    {
        return _salesPromotionConditionThresholdId;
    }

    public void setSalesPromotionConditionThresholdId(int salesPromotionConditionThresholdId)
    {
        this._salesPromotionConditionThresholdId = salesPromotionConditionThresholdId;
    }

    public int getSalesPromotionId()
    {
        return _salesPromotionId;
    }

    public void setSalesPromotionId(int salesPromotionId)
    {
        this._salesPromotionId = salesPromotionId;
    }

    public SalesPromotionPriceBenefitDefinition getSalesPromotionPriceBenefitDefinition()
    {
        return _definition;
    }

    /**
     * Reads the definition's current id instead of the value cached at construction.
     */
    public int getSalesPromotionPriceBenefitDefinitionId()
    {
        return _definition.getPriceBenefitDefinitionId();
    }

    public int getSalesPromotionPriceBenefitId()
    {
        return _salesPromotionPriceBenefitId;
    }

    public void setSalesPromotionPriceBenefitId(int salesPromotionPriceBenefitId)
    {
        this._salesPromotionPriceBenefitId = salesPromotionPriceBenefitId;
    }

    @Override
    public int hashCode()
    {
        // Mixes the superclass hash with the definition id using multiplier 31; for example, a
        // super hash of 10 and a definition id of 4 give 314.
        int result = super.hashCode();
        result = result * 31 + _salesPromotionPriceBenefitDefinitionId;

        return result;
    }
}
