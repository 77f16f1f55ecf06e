/*
 * Records one threshold reached by a promotion, together with the gift and price benefits granted
 * for it. It is built from a threshold definition whose value it copies. The multiplicity,
 * effective and mandatory setters move the state from Unchanged to Changed through markChanged,
 * and only when the value really differs. setGiftBenefit and setPriceBenefit reuse an existing
 * benefit of the same definition or create and append a new one, and both overwrite this
 * threshold's multiplicity. The markAll methods set benefits to Deleted instead of dropping them
 * (unless unsaved removal is asked for), which is why getUndeletedGiftBenefitCollection filters by
 * state.
 */
package mobile.touch.domain.entity.salespromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

/**
 * Próg warunku osiągnięty w promocji dokumentu wraz z przyznanymi benefitami rzeczowymi i cenowymi.
 */
public class SalesPromotionConditionThreshold extends TouchPersistanceEntityElement
{
    private static final Entity _entity = EntityType.SalesPromotionConditionThreshold.getEntity();

    private final SalesPromotionConditionThresholdDefinition _definition;

    private int _salesPromotionConditionThresholdId;
    private int _salesPromotionId;
    private int _multiplicity;
    private boolean _isMandatory;
    /**
     * A new threshold counts as effective until setEffective(false) is called.
     */
    private boolean _isEffective = true;
    private BigDecimal _thresholdValue;

    private final List<SalesPromotionGiftBenefit> _giftBenefitList = new ArrayList<SalesPromotionGiftBenefit>();
    private final List<SalesPromotionPriceBenefit> _priceBenefitList = new ArrayList<SalesPromotionPriceBenefit>();

    public SalesPromotionConditionThreshold(SalesPromotionConditionThresholdDefinition definition)
    {
        super(_entity, null);

        _definition = definition;
        // definition must be non-null. The value is copied once: a later recalculation in the
        // definition replaces the definition's field but not this one.
        _thresholdValue = definition.getThresholdValue();
    }

    public void addAllGiftBenefit(List<SalesPromotionGiftBenefit> giftBenefits)
    {
        _giftBenefitList.addAll(giftBenefits);
    }

    public void addAllPriceBenefit(List<SalesPromotionPriceBenefit> priceBenefits)
    {
        _priceBenefitList.addAll(priceBenefits);
    }

    public SalesPromotionConditionThresholdDefinition getDefinition()
    {
        return _definition;
    }

    public List<SalesPromotionGiftBenefit> getGiftBenefitList()
    {
        return _giftBenefitList;
    }

    public List<SalesPromotionPriceBenefit> getPriceBenefitList()
    {
        return _priceBenefitList;
    }

    /**
     * Builds a new list each call, so adding to or removing from the result does not touch the
     * benefits held here.
     */
    public List<SalesPromotionGiftBenefit> getUndeletedGiftBenefitCollection()
    {
        List<SalesPromotionGiftBenefit> result = new ArrayList<SalesPromotionGiftBenefit>();

        for (SalesPromotionGiftBenefit giftBenefit : _giftBenefitList)
        {
            if (giftBenefit.getState() != EntityState.Deleted)
            {
                result.add(giftBenefit);
            }
        }

        return result;
    }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getMultiplicity()
    {
        return _multiplicity;
    }

    public void setMultiplicity(int multiplicity)
    {
        // The equality guard keeps an Unchanged threshold Unchanged when the same multiplicity is
        // set again, for example by repeated setGiftBenefit calls.
        if (_multiplicity != multiplicity)
        {
            _multiplicity = multiplicity;
            markChanged();
        }
    }

    public boolean isEffective()
    {
        return _isEffective;
    }

    public void setEffective(boolean isEffective)
    {
        if (_isEffective != isEffective)
        {
            _isEffective = isEffective;
            markChanged();
        }
    }

    public boolean isMandatory()
    {
        return _isMandatory;
    }

    public void setMandatory(boolean isMandatory)
    {
        if (_isMandatory != isMandatory)
        {
            _isMandatory = isMandatory;
            markChanged();
        }
    }

    public int getSalesPromotionConditionThresholdDefinitionId()
    {
        return _definition.getSalesPromotionConditionThresholdDefinitionId();
    }

    public int getSalesPromotionConditionThresholdId()
    {
        return _salesPromotionConditionThresholdId;
    }

    public void setSalesPromotionConditionThresholdId(int salesPromotionConditionThresholdId)
    {
        _salesPromotionConditionThresholdId = salesPromotionConditionThresholdId;
    }

    public int getSalesPromotionId()
    {
        return _salesPromotionId;
    }

    public void setSalesPromotionId(int salesPromotionId)
    {
        _salesPromotionId = salesPromotionId;
    }

    public BigDecimal getThresholdValue()
    {
        return _thresholdValue;
    }

    /**
     * Unlike the multiplicity, effective and mandatory setters, this leaves the entity state
     * untouched.
     */
    public void setThresholdValue(BigDecimal thresholdValue)
    {
        _thresholdValue = thresholdValue;
    }

    /**
     * Oznacza benefity rzeczowe jako usunięte. Gdy removeUnsaved jest ustawione, benefity jeszcze
     * niezapisane (bez identyfikatora) są usuwane z listy.
     */
    public void markAllGiftBenefitsAsDeleted(boolean removeUnsaved)
    {
        for (Iterator<SalesPromotionGiftBenefit> iterator = _giftBenefitList.iterator(); iterator.hasNext(); )
        {
            SalesPromotionGiftBenefit giftBenefit = iterator.next();

            // A benefit id of 0 marks an unsaved benefit. Removing through the iterator avoids a
            // ConcurrentModificationException. When removeUnsaved is false, unsaved benefits are
            // marked Deleted like the rest.
            if (removeUnsaved && giftBenefit.getSalesPromotionGiftBenefitId() == 0)
            {
                iterator.remove();
            }
            else
            {
                giftBenefit.setState(EntityState.Deleted);
            }
        }
    }

    public void markAllPriceBenefitsAsDeleted()
    {
        // Every price benefit stays in the list, saved or not; only its state changes.
        for (SalesPromotionPriceBenefit priceBenefit : _priceBenefitList)
        {
            priceBenefit.setState(EntityState.Deleted);
        }
    }

    /**
     * Deleted benefits get the document id as well.
     */
    public void setDocumentIdForAllBenefits(int documentId)
    {
        for (SalesPromotionGiftBenefit giftBenefit : _giftBenefitList)
        {
            giftBenefit.setDocumentId(documentId);
        }

        for (SalesPromotionPriceBenefit priceBenefit : _priceBenefitList)
        {
            priceBenefit.setDocumentId(documentId);
        }
    }

    /**
     * Przyznaje benefit rzeczowy z definicji. Benefit o tej samej definicji jest przywracany i
     * przeliczany, w przeciwnym razie tworzony jest nowy.
     *
     * @param thresholdMultiplicity Krotność progu.
     * @param benefitMultiplicity Krotność benefitu, według której liczona jest jego ilość.
     * @param thresholdValueToMultiply Wartość progu, której wielokrotność zwiększa benefit.
     * @param salesPromotion Promocja, do której dokumentu należy benefit.
     */
    public SalesPromotionGiftBenefit setGiftBenefit(SalesPromotionGiftBenefitDefinition definition, int thresholdMultiplicity,
            int benefitMultiplicity, BigDecimal thresholdValueToMultiply, SalesPromotion salesPromotion) throws Exception
    {
        SalesPromotionGiftBenefit result = null;

        // There is no break, so if several benefits share the definition id, the last one in the
        // list is reused.
        for (SalesPromotionGiftBenefit giftBenefit : _giftBenefitList)
        {
            if (giftBenefit.getSalesPromotionGiftBenefitDefinitionId() == definition.getSalesPromotionGiftBenefitDefinitionId())
            {
                result = giftBenefit;
            }
        }

        // salesPromotion and its document must be non-null. The descriptive multiplicity is read
        // before branching because both branches need it.
        BigDecimal descriptiveConditionMultiplicity = salesPromotion.getDocument().getDescriptiveConditionMultiplicity();

        if (result == null)
        {
            result = new SalesPromotionGiftBenefit(definition, benefitMultiplicity, descriptiveConditionMultiplicity);
            _giftBenefitList.add(result);
        }
        else
        {
            // The state is reset whatever it was before, which revives a Deleted benefit: one with
            // id 0 becomes New, a saved one becomes Changed. Its quantity is then recalculated for
            // the new benefit multiplicity.
            result.setState(result.getSalesPromotionGiftBenefitId() == 0 ? EntityState.New : EntityState.Changed);
            result.setDescriptiveConditionMultiplicity(descriptiveConditionMultiplicity);
            result.recalculateQuantity(benefitMultiplicity);
        }

        // These three assignments apply to both new and reused benefits, tying the benefit to the
        // current promotion and its document.
        result.setThresholdValueToMultiply(thresholdValueToMultiply);
        result.setSalesPromotionId(salesPromotion.getSalesPromotionId());
        result.setDocumentId(salesPromotion.getDocumentId());

        // Each call overwrites the threshold's multiplicity, so the last granted benefit decides
        // it; markChanged runs only if the value differs.
        setMultiplicity(thresholdMultiplicity);

        return result;
    }

    /**
     * Przyznaje benefit cenowy z definicji i ustawia krotność progu. Benefit o tej samej definicji
     * jest przywracany, w przeciwnym razie tworzony jest nowy.
     */
    public SalesPromotionPriceBenefit setPriceBenefit(SalesPromotionPriceBenefitDefinition definition, int multiplicity)
    {
        SalesPromotionPriceBenefit result = null;

        for (SalesPromotionPriceBenefit priceBenefit : _priceBenefitList)
        {
            // Compares the benefit's definition id with the definition's
            // getPriceBenefitDefinitionId.
            if (priceBenefit.getSalesPromotionPriceBenefitDefinitionId() == definition.getPriceBenefitDefinitionId())
            {
                result = priceBenefit;
            }
        }

        if (result == null)
        {
            result = new SalesPromotionPriceBenefit(definition);
            _priceBenefitList.add(result);
        }
        else if (result.getState() == EntityState.Deleted)
        {
            // Only a Deleted benefit is revived (id 0 becomes New, otherwise Changed); a benefit
            // in any other state keeps it, and nothing is recalculated, unlike the gift path.
            result.setState(result.getSalesPromotionPriceBenefitId() == 0 ? EntityState.New : EntityState.Changed);
        }

        setMultiplicity(multiplicity);

        return result;
    }

    /**
     * Zmiana zapisywanego pola oznacza niezmieniony próg jako zmieniony.
     */
    private void markChanged()
    {
        // New and Deleted states are left alone, so a new threshold is not turned into Changed and
        // a deleted one is not brought back.
        if (getState() == EntityState.Unchanged)
        {
            setState(EntityState.Changed);
        }
    }
}
