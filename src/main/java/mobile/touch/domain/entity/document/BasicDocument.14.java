package mobile.touch.domain.entity.document;
import android.util.Pair;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RequestContext;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.PartyDocumentRoleRepository;

import neon.core.entity.IDynamicEntitySupport;
import neon.core.repository.Repository;

/**
 * A document with lines and gift benefits. Gift lines are kept in _gratises, keyed by threshold
 * definition id and product id.
 */
public class BasicDocument extends Document
                           implements Cloneable, IDynamicEntitySupport
{
    private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();
    private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<SalesPromotionGiftBenefit>();

    private List<Integer> loadAvailableSupplier(int salesPromotionDefinitionId) throws Exception
    {
        List<Integer> result = new ArrayList<Integer>();

        PartyDocumentRoleRepository partyDocumentRoleRepository =
                (PartyDocumentRoleRepository) RepositoryFactory.getInstance().getDataRepository(Repository.PartyDocumentRole.getValue());

        RequestContext requestContext = new RequestContext(0, null);
        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.BasicDocument.getEntity(), "SalesPromotionDefinitionId", salesPromotionDefinitionId);
        // The document itself is passed as an entity element, along with the filter values for the
        // party document role query.
        entityData.addEntityElement(this);
        entityData.setValue(EntityType.DocumentRoleType.getEntity(), "DocumentRoleTypeId", Integer.valueOf(3));
        entityData.setValue(EntityType.Document.getEntity(), "DocumentDefinitionId", this.getDocumentDefinitionId());

        Data data = (Data) partyDocumentRoleRepository.getData(new ClientRequestInfo(Repository.PartyDocumentRole.getValue(), requestContext), entityData);
        DataTable dataTable = data.getData();
        DataRowCollection dataRows = dataTable.getRows();

        // The column index is looked up once and reused for every row. With no rows, the result is
        // an empty list.
        int partyRoleIdIdx = dataRows.getColumnIndex("PartyRoleId");
                
        List<DataRow> dataRowCollection = dataRows.getRealCollection();

        for (DataRow row : dataRowCollection)
        {
            Integer partyRoleId = row.getValueAsInt(partyRoleIdIdx);
            result.add(partyRoleId);
        }

        return result;
    }

    private OnValueChanged _onGiftBenefitsChanged;
    private boolean _reportChangeIfSetOnGiftBenefitsChanged;
    private BasicDocument _sourceDocument;

    private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<Pair<Integer, Integer>, BasicDocumentLine>(); //map of <conditionThresholdDefinitionId, productId>, to retrieve BasicDocumentLine for SalesPromotionGiftBenefit
    
    private boolean _synchronizeAttributes;

    private BigDecimal _descriptiveConditionMultiplicity;

    private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;

    /* Loads the max header discount of the sales promotion for a document that is not new. */
    private void loadMaxHeaderDiscount() throws Exception
    {
        // This loads once, and only for stored documents. A null result from getMaxHeaderDiscount
        // leaves the field null, so later calls try again.
        if (!isNew() && _headerDiscountBenefit == null)
        {
            SalesPromotion salesPromotion = getSalesPromotion();

            if (salesPromotion !=null)
            {
                _headerDiscountBenefit = salesPromotion.getMaxHeaderDiscount();
            }
        }
    }

    private void loadSalesPromotionDefinitionDocumentDefaultValues() throws Exception
    {
        // Loading runs only once a client party role is set, and only once until
        // reloadSalesPromotionDefinitionDocumentDefaultValues clears the flag. If
        // _synchronizeAttributes is false, the flag stays unset.
        if (getClientPartyRoleId() != null && !_didLoadSalesPromotionDefinitionAttributes)
        {
            SalesPromotionDefinition salesPromotionDefinition = getSalesPromotionDefinition();

            if (_synchronizeAttributes && salesPromotionDefinition != null)
            {
                Map<Integer, AttributeValue> documentAttributes = getAllAttributes();
                Map<Integer, AttributeValue> salesPromotionDefinitionAttributes = salesPromotionDefinition.getAllAttributes();

                try
                {
                    // The flag is set before the call and reset if it throws, so a failed load is
                    // retried on the next call instead of being treated as done.
                    _didLoadSalesPromotionDefinitionAttributes = true;

                    AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

                    attributeSupportBaseRepository.useAsDefaultValues(documentAttributes, salesPromotionDefinitionAttributes, true, isNew());
                }
                catch (Exception e)
                {
                    _didLoadSalesPromotionDefinitionAttributes = false;

                    throw e;
                }
            }
        }
    }

    private void realizeSalesPromotion(SalesPromotion salesPromotion, boolean onlyForOrderedProducts) throws Exception
    {
        List<SalesPromotionGiftBenefit> calculatedGiftBenefitCollection =
                salesPromotion.calculateBenefits(getProductCatalogId(), onlyForOrderedProducts);

        boolean isChanged = updateGiftBenefitCollections(calculatedGiftBenefitCollection);

        if (isChanged)
        {
            // Without a listener, the change is kept in _reportChangeIfSetOnGiftBenefitsChanged
            // instead of being lost.
            if (_onGiftBenefitsChanged != null)
            {
                _onGiftBenefitsChanged.changed();
            }
            else
            {
                _reportChangeIfSetOnGiftBenefitsChanged = true;
            }
        }

        // Settlement values use the same calculated collection that was just merged, and the
        // document totals are recalculated only after that.
        calculateSalesPromotionSettlementValues(salesPromotion, calculatedGiftBenefitCollection);

        calculateValues();
    }

    private boolean updateGiftBenefitCollections(List<SalesPromotionGiftBenefit> calculatedGiftBenefitCollection) throws Exception
    {
        // retainAll returns true when anything was dropped, so a benefit that vanished from the
        // recalculation alone marks the collection as changed. Matching relies on
        // SalesPromotionGiftBenefit.equals.
        boolean isChanged = _giftBenefits.retainAll(calculatedGiftBenefitCollection); //keep in _giftBenefits only the items that are also in calculatedGiftBenefitCollection
        
        for (SalesPromotionGiftBenefit item : calculatedGiftBenefitCollection)
        {
            if (!_giftBenefits.contains(item)) //item is a new gift benefit
            {
                isChanged |= _giftBenefits.add(item);

                loadBudgetsForProduct(item.getEntityElementId(), item.getSalesPromotionGiftType());
            }
            else //get the SalesPromotionGiftBenefit item that's already in the collection
            {
                int index = _giftBenefits.indexOf(item); //item gets from SalesPromotionGiftBenefit.equals() method

                SalesPromotionGiftBenefit oldItem = _giftBenefits.get(index);

                // The old item is removed and its gift line re-pointed only when it is not Deleted
                // or has no stored id (0). In either case the recalculated item is then inserted
                // at the same index.
                if (!oldItem.getState().equals(EntityState.Deleted) || oldItem.getSalesPromotionGiftBenefitId() == 0)
                {
                    _giftBenefits.remove(index); //remove old item and add the recalculated one

                    //store new SalesPromotionGiftBenefit in relation to gift BasicDocumentLine
                    Pair<Integer, Integer> key = new Pair<Integer, Integer>(oldItem.getSalesPromotionConditionThresholdDefinitionId(),
                            oldItem.getEntityElementId());

                    BasicDocumentLine line = _gratises.get(key);

                    if (line != null)
                    {
                        line.setSalesPromotionGiftBenefit(item);
                    }
                }

                // When updating the list we want to retain the same position of the collection

                _giftBenefits.add(index, item);

                loadBudgetsForProduct(item.getEntityElementId(), item.getSalesPromotionGiftType());

                BigDecimal newQuantity = item.getPseudoQuantity();

                // compareTo ignores scale, so 2.0 against 2.00 is no change. Both the old and the
                // new pseudo quantity must be non-null here.
                isChanged |= (newQuantity.compareTo(oldItem.getPseudoQuantity()) != 0) || item.getState().equals(EntityState.Changed);
            }
        }

        if (isChanged)
        {
            //remove BasicDocumentLine with missing or deleted SalesPromotionGiftBenefit or with user modified quantity equal to zero
            List<Pair<Integer, Integer>> toDelete = new ArrayList<Pair<Integer, Integer>>();

            for (Map.Entry<Pair<Integer, Integer>, BasicDocumentLine> item : _gratises.entrySet())
            {
                BasicDocumentLine gratis = item.getValue();
                SalesPromotionGiftBenefit giftBenefit = gratis.getSalesPromotionGiftBenefit();

                // This is checked against _giftBenefits after the update. A line whose benefit was
                // dropped by retainAll fails the contains test, and so does a line whose benefit
                // was never re-pointed.
                if (giftBenefit == null ||
                        giftBenefit.getState().equals(EntityState.Deleted) ||
                        !_giftBenefits.contains(giftBenefit) ||
                        (giftBenefit.getUserModifiedQuantity() != null && giftBenefit.getUserModifiedQuantity().compareTo(BigDecimal.ZERO) == 0))
                {
                    if (gratis.getState().equals(EntityState.New))
                    {
                        toDelete.add(item.getKey()); //only new lines are removed from the map
                    }
                    gratis.setState(EntityState.Deleted); //BasicDocumentLine state must be deleted
                    gratis.setSalesPromotionGiftBenefit(null);
                }
            }

            // Keys are removed after the loop, because removing from _gratises while iterating its
            // entry set would throw ConcurrentModificationException.
            for (Pair<Integer, Integer> key : toDelete)
            {
                _gratises.remove(key);
            }
        }

        // Restore user modifications in Gifts
        if (isChanged && _userModifiedGrantedBenefitsQuantities != null)
        {
            for (SalesPromotionGiftBenefit item : _giftBenefits)
            {
                Integer salesPromotionGiftBenefitDefinitionId = item.getSalesPromotionGiftBenefitDefinitionId();

                if (_userModifiedGrantedBenefitsQuantities.containsKey(salesPromotionGiftBenefitDefinitionId))
                {
                    BigDecimal userModifiedQuantity = _userModifiedGrantedBenefitsQuantities.get(salesPromotionGiftBenefitDefinitionId);
                    item.setUserModifiedQuantity(userModifiedQuantity);
                }
            }
        }

        return isChanged;
    }

    private boolean _didLoadSalesPromotionDefinitionAttributes;
    // Quantities of granted benefits modified by the user, keyed by gift benefit definition id
    private Map<Integer, BigDecimal> _userModifiedGrantedBenefitsQuantities = new HashMap<Integer, BigDecimal>();

    SalesPromotionPriceBenefit _headerDiscountBenefit;

    private void setAvailableUnitMarkerDefinitionIdInRelatedDoc()
    {
        Integer availableUnitMarkerDefinitionId = getDocumentDefinition().getAvailableUnitMarkerDefinitionId();

        // A related availability check document must be set before this is called.
        DocumentDefinition relatedDocumentDefinition = _relatedAvailabilityCheckDocument.getDocumentDefinition();
        relatedDocumentDefinition.setAvailableUnitMarkerDefinitionId(availableUnitMarkerDefinitionId);
    }

    private void setRelatedAvailabilityDocumentId() throws Exception
    {
        // Without a related availability document, the stored id is left unchanged.
        if (_relatedAvailabilityCheckDocument != null)
        {
            Integer relatedAvailabilityDocumentId = _relatedAvailabilityCheckDocument.getDocumentId();

            super.setRelatedAvailabilityDocumentId(relatedAvailabilityDocumentId);
        }
    }

    private int modifyDataSourceForLine(List<BasicDocumentLine> lines, int i, BasicDocumentLine item) throws Exception
    {
        BigDecimal pseudoQuantityUsedInPromotion = item.getPseudoQuantityUsedInPromotion();

        if (pseudoQuantityUsedInPromotion != null)
        {
            // The source document wraps the item as its selected line, so getSelectedLine returns
            // the line that the following changes apply to.
            _sourceDocument.setSelectedLine(item);

            BasicDocumentLineEx selectedLine = _sourceDocument.getSelectedLine();

            BigDecimal pseudoQuantity = item.getPseudoQuantity();

            // The remainder stays on the source line: pseudo quantity 10 with 4 used in the
            // promotion leaves 6. A null pseudo quantity counts as 0, which hides the line.
            BigDecimal remainingAmount = (pseudoQuantity != null) ? pseudoQuantity.subtract(pseudoQuantityUsedInPromotion) : BigDecimal.ZERO;

            if (remainingAmount.compareTo(BigDecimal.ZERO) == 0)
            {
                lines.remove(i); //hide current BasicDocumentLine from this collection

                i--; //without this counter the next BasicDocumentLine will 'skip' one loop evaluation

                //clear usages
                OnClearLine onClearLine = _sourceDocument.getOnClearLine();

                if (onClearLine != null)
                {
                    onClearLine.cleareBasicDocumentLine(item);
                }
            }
            else //still something to order - change values of the source DocumentLine
            {
                selectedLine.setPseudoQuantity(remainingAmount);

                Integer unitId = selectedLine.getUnitId();
                BigDecimal quantity = selectedLine.getQuantity(unitId);

                double doubleValue = (quantity != null) ? quantity.doubleValue() : 0.0;

                // A fractional quantity, e.g. 2.5 against ceil 3.0, switches the unit to one with
                // multiplier one. A whole quantity such as 3.0 keeps its unit.
                if (doubleValue != Math.ceil(doubleValue)) //not consolidated
                {
                    selectedLine.setUnitWithMultiplyOne(); //set unit

                    selectedLine.setPseudoQuantity(remainingAmount); //setter must be invoked after setUnitWithMultiplyOne() method
                }

                OnValueChanged onModifyQuantity = selectedLine.getOnModifyQuantity();

                if (onModifyQuantity != null)
                {
                    onModifyQuantity.changed();
                }

                // reapply the current quantity
                selectedLine.setQuantity(selectedLine.getQuantity());

                // Persist runs last, after the quantity, the unit and the listener have all been
                // updated.
                selectedLine.persist();
            }
        }

        // The caller must continue its loop from the returned index, which is one lower when a
        // line was removed.
        return i;
    }

    private void setPositionDiscountFromConsumerPromotion(BasicDocumentLine newDocumentLine) throws Exception
    {
        if (_defaultDiscountForProductInObjectCategory != null)
        {
            // The product id is unboxed, so it must be non-null. Products without a default
            // discount keep their current discount.
            BigDecimal discount = _defaultDiscountForProductInObjectCategory.get(newDocumentLine.getProductId().intValue());

            if (discount != null)
            {
                newDocumentLine.setDiscountPercent(discount);
            }
        }
    }

    private void updateDescriptiveConditionMultiplicity() throws Exception
    {
        Integer descriptiveConditionMultiplicityAttributeIdAppParameterValue =
                getDescriptiveConditionMultiplicityAttributeIdAppParameterValue();

        Integer descriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue =
                getDescriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue();

        if (descriptiveConditionMultiplicityAttributeIdAppParameterValue != null &&
                descriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue != null)
        {
            AttributeSupportBaseRepository attributeSupportBaseRepository = getAttributeSupportBaseRepository();

            Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = getOneOfManyAttributes();

            // The configured attribute must be present among the one-of-many attributes, otherwise
            // getValue is called on null.
            AttributeOneOfManyValue attributeOneOfManyValue = oneOfManyAttributes.get(descriptiveConditionMultiplicityAttributeIdAppParameterValue);
            Integer value = attributeOneOfManyValue.getValue();

            String descriptiveConditionMultiplicity = (String)
                    attributeSupportBaseRepository.findAttributeValue(descriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue,
                            EntityType.AttributeEntry.getValue(), value);

            // The attribute value is text parsed as a decimal, e.g. "2.5" gives 2.5. Non-numeric
            // text throws NumberFormatException.
            _descriptiveConditionMultiplicity = (descriptiveConditionMultiplicity != null) ? new BigDecimal(descriptiveConditionMultiplicity) : null;
        }
    }

    private void loadBudgetsForGiftBenefits() throws Exception
    {
        // Benefits are grouped by gift type with distinct product ids, so each type and product
        // budget is loaded once. Deleted benefits are skipped.
        Map<SalesPromotionGiftType, List<Integer>> benefits = new HashMap<SalesPromotionGiftType, List<Integer>>(2);

        for (SalesPromotionGiftBenefit giftBenefit : _giftBenefits)
        {
            if (giftBenefit.getState() != EntityState.Deleted)
            {
                Integer productId = giftBenefit.getEntityElementId();

                SalesPromotionGiftType salesPromotionGiftType = giftBenefit.getSalesPromotionGiftType();

                List<Integer> list = benefits.get(salesPromotionGiftType);

                if (list == null)
                {
                    list = new ArrayList<Integer>();
                    benefits.put(salesPromotionGiftType, list);
                }

                if (!list.contains(productId))
                {
                    list.add(productId);
                }
            }
        }

        Set<Map.Entry<SalesPromotionGiftType, List<Integer>>> entrySet = benefits.entrySet();

        for (Map.Entry<SalesPromotionGiftType, List<Integer>> item : entrySet)
        {
            SalesPromotionGiftType giftType = item.getKey();
            List<Integer> productIdsCollection = item.getValue();

            for (Integer productId : productIdsCollection)
            {
                loadBudgetsForProduct(productId, giftType);
            }
        }
    }

    private void reloadBudgetsForProducts() throws Exception
    {
        // Budgets are cleared first, so products no longer on the document keep no stale budget.
        clearProductBudgets();
        loadBudgetsForProducts();
    }

    private void reloadSalesPromotionDefinitionDocumentDefaultValues() throws Exception
    {
        // Forcing synchronization and clearing the flag makes the load below run again even if it
        // already ran.
        setSynchronizeAttributes(true);
        _didLoadSalesPromotionDefinitionAttributes = false;

        loadSalesPromotionDefinitionDocumentDefaultValues();
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    private void super$afterCreation() throws Exception
    {
        super.afterCreation();
    }

    private void super$setNetValue(BigDecimal p0) throws Exception
    {
        super.setNetValue(p0);
    }

    private void super$setGrossValue(BigDecimal p0) throws Exception
    {
        super.setGrossValue(p0);
    }

    private void super$setNetValueAfterDiscount(BigDecimal p0) throws Exception
    {
        super.setNetValueAfterDiscount(p0);
    }

    private void super$setGrossValueAfterDiscount(BigDecimal p0) throws Exception
    {
        super.setGrossValueAfterDiscount(p0);
    }

    private void super$setNetDiscountValue(BigDecimal p0) throws Exception
    {
        super.setNetDiscountValue(p0);
    }

    private void super$setGrossDiscountValue(BigDecimal p0) throws Exception
    {
        super.setGrossDiscountValue(p0);
    }

    private void super$setNetPromotionDiscountValue(BigDecimal p0) throws Exception
    {
        super.setNetPromotionDiscountValue(p0);
    }

    private void super$setGrossPromotionDiscountValue(BigDecimal p0) throws Exception
    {
        super.setGrossPromotionDiscountValue(p0);
    }

    private void super$setTax(BigDecimal p0) throws Exception
    {
        super.setTax(p0);
    }

    private void super$deleteDocument() throws Exception
    {
        super.deleteDocument();
    }

    private void super$determineProductScope() throws Exception
    {
        super.determineProductScope();
    }

    private void super$setRelatedAvailabilityDocumentId(Integer p0) throws Exception
    {
        super.setRelatedAvailabilityDocumentId(p0);
    }

    private void super$loadOtherBudgetData() throws Exception
    {
        super.loadOtherBudgetData();
    }

    private void super$persist() throws Exception
    {
        super.persist();
    }
}
