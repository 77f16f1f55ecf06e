/*
 * Builds a grid of the gift benefits granted on a sales document. getData finds the BasicDocument
 * in the filter and picks the benefits to show from the document's invalid restriction definition.
 * It then writes one row per shown benefit into a DataTable whose seventeen columns come from
 * createColumns. Rows are loaded by position, so the order in which each row's values are added
 * must match the column order exactly. The two-argument getData delegates with no sort or filter
 * manager, and neither overload reads them.
 */
package mobile.touch.repository.salespromotion;

import android.util.Pair;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;

import neon.core.repository.GenericDataDbRepository;

public class GrantedBenefitListRepository
        extends GenericDataDbRepository
{
    /**
     * Constant image id written into the QuantityImageId column of every row.
     */
    private static final Integer BenefitQuantityImageId = 1366;

    private static final Entity BasicDocumentEntity = mobile.touch.domain.EntityType.BasicDocument.getEntity();
    private static final Entity DocumentEntity = mobile.touch.domain.EntityType.Document.getEntity();

    /**
     * Localized labels for the TypeName column, resolved once when the class loads: Freebies
     * labels Freebie benefits and FreeGifts labels FreeGift benefits.
     */
    private static final String Freebies = Dictionary.getInstance().translate("223586ba-0987-437d-a9b7-98de3fc01675", "Gratis", ContextType.UserMessage);
    private static final String FreeGifts = Dictionary.getInstance().translate("73a41d9d-3957-48d5-8f0d-875b05e50af8", "Prezent", ContextType.UserMessage);

    public GrantedBenefitListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData filter,
                         SortManager orders, FilterManager filterManager)
            throws Exception
    {
        // A BasicDocument entry in the filter wins; the generic Document entry is only a fallback,
        // and it is accepted only when it really is a BasicDocument.
        BasicDocument basicDocument = (BasicDocument) filter.getFirstElement(BasicDocumentEntity);
        if (basicDocument == null)
        {
            Document baseDocument = (Document) filter.getFirstElement(DocumentEntity);
            if (baseDocument instanceof BasicDocument)
            {
                basicDocument = (BasicDocument) baseDocument;
            }
        }

        if (basicDocument == null)
        {
            // Neither lookup produced a BasicDocument, so no grid can be built and the request
            // fails with a localized error.
            throw new LibraryException(
                    Dictionary.getInstance().translate(
                            "a1b0bf92-d0b0-4b71-aa51-c38952905b29",
                            "Nie odnaleziono encji BasicDocument lub Document w żądanych danych",
                            ContextType.Error));
        }

        DataTable dataTable = new DataTable();
        DataColumnCollection column = this.createColumns();
        dataTable.loadColumns(column);

        List<Object> values = new ArrayList<>();

        // A non-null restriction definition switches the method into restricted mode. That mode
        // narrows which benefits are shown and turns SelectedValue into a whole number.
        SalesPromotionBenefitRestrictionDefinition restrictionDefinition
                = basicDocument.getInvalidRestrictionDefinition();

        List<SalesPromotionGiftBenefit> filteredBenefits;
        if (restrictionDefinition == null)
        {
            filteredBenefits = basicDocument.getGiftBenefits();
        }
        else
        {
            filteredBenefits = basicDocument.getGiftBenefitsCopy();
        }

        boolean checkMode = false;
        // checkMode is on only for the DifferentBenefitsCount restriction. It hides benefits
        // without a positive quantity and lets cancelled benefits report CheckValue 0.
        if (restrictionDefinition != null
                && restrictionDefinition.getSalesPromotionBenefitRestrictionType()
                        .equals(SalesPromotionBenefitRestrictionType.DifferentBenefitsCount))
        {
            checkMode = true;
        }

        for (SalesPromotionGiftBenefit benefit : filteredBenefits)
        {
            // The same list is reused for every row, so it must be emptied before each benefit's
            // values are collected.
            values.clear();

            boolean showOnGrid = true;

            //validate showing records depends on the SalesPromotionBenefitRestrictionDefinition restriction type
            if (restrictionDefinition != null)
            {
                // In restricted mode a benefit is hidden unless some element of the definition
                // matches both its gift type and its entity element id.
                showOnGrid = false;

                List<Pair<Integer, Integer>> restrictionDefinitionElements
                        = restrictionDefinition.getElementDefinition();
                for (Pair<Integer, Integer> element : restrictionDefinitionElements)
                {
                    // Each element pairs an entity type with an element id: an entity type equal
                    // to the Gratis value maps to Freebie and any other value to FreeGift. For
                    // example, element (Gratis value, 42) matches only a Freebie benefit whose
                    // entity element id is 42.
                    SalesPromotionGiftType giftType = element.first == EntityType.Gratis.getValue()
                            ? SalesPromotionGiftType.Freebie : SalesPromotionGiftType.FreeGift;
                    int entityElementId = element.second;

                    if (benefit.getSalesPromotionGiftType().equals(giftType)
                            && benefit.getEntityElementId() == entityElementId)
                    {
                        showOnGrid = true;
                    }
                }
            }

            BigDecimal quantity;
            // The effective quantity prefers the user's modified value and falls back to the
            // benefit's own quantity; it can still be null.
            if (benefit.getUserModifiedQuantity() == null)
            {
                quantity = benefit.getQuantity();
            }
            else
            {
                quantity = benefit.getUserModifiedQuantity();
            }

            // In checkMode the benefit must also have a positive effective quantity, so a quantity
            // of 0 or null hides it while 3 keeps it. Outside checkMode the earlier decision
            // stands.
            if (showOnGrid && ((!checkMode) || (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0)))
            {
                showOnGrid = true;
            }
            else
            {
                showOnGrid = false;
            }

            if (showOnGrid)
            {
                // The values below are appended in exactly the order of createColumns, because
                // loadDataRow takes them positionally.
                SalesPromotionGiftBenefitDefinition benefitDefinition = benefit.getDefinition();

                //Name
                values.add(benefitDefinition.getBenefitName());

                String typeName = null;

                Integer productCatalogId = null;

                SalesPromotionGiftType giftType = benefitDefinition.getGiftType();
                // FreeGift rows get catalog id 0 and Freebie rows get the definition's catalog id.
                // Any other gift type leaves both the type name and the catalog id null.
                switch (giftType)
                {
                    case FreeGift:
                        typeName = FreeGifts;
                        productCatalogId = 0;
                        break;
                    case Freebie:
                        typeName = Freebies;
                        productCatalogId = benefitDefinition.getProductCatalogId();
                        break;
                }
                values.add(typeName);

                //Context
                String context = benefit.getUnitName();
                // The Context column receives a fixed label, and the unit name read above goes
                // into QuantityUnit further down. Value then carries the benefit's own quantity,
                // not the user-modified one.
                values.add("Ilość:");

                //Value
                values.add(benefit.getQuantity());

                //ProductId
                values.add(benefitDefinition.getBenefitId());

                // ProductCatalogId
                values.add(productCatalogId);

                //ImageId
                values.add(benefitDefinition.getProductIconId());

                //IsEditable
                Integer isEditable;
                // The benefit-level modification flag overrides the definition-level one only when
                // it is set.
                if (benefit.getAllowModification() != null)
                {
                    isEditable = benefit.getAllowModification();
                }
                else
                {
                    isEditable = benefit.getDefinition().getAllowModification();
                }
                values.add(isEditable);

                //QuantityImageId
                values.add(BenefitQuantityImageId);

                //QuantityUnit
                values.add(context);

                //SelectedValue
                Object selectedValue = null;
                // SelectedValue keeps the effective quantity as a BigDecimal when there is no
                // restriction. In restricted mode it is truncated to an int, so 2.7 becomes 2. A
                // null quantity leaves the cell null.
                if (quantity != null)
                {
                    if (restrictionDefinition == null)
                    {
                        selectedValue = quantity;
                    }
                    else
                    {
                        selectedValue = quantity.intValue();
                    }
                }
                values.add(selectedValue);

                //SalesPromotionGiftBenefitDefinitionId
                values.add(benefit.getSalesPromotionGiftBenefitDefinitionId());

                //CheckValue
                int checkValue = (checkMode && benefit.getIsCanceled()) ? 0 : 1;
                // CheckValue is 0 only for a cancelled benefit in checkMode and 1 in every other
                // case.
                values.add(checkValue);

                // The four settlement amounts fill the last four columns: net price, gross price,
                // net value, gross value.
                values.add(benefit.getSettlementNetPrice());
                values.add(benefit.getSettlementGrossPrice());
                values.add(benefit.getSettlementNetValue());
                values.add(benefit.getSettlementGrossValue());

                // Only shown benefits reach the table, so an empty or fully filtered benefit list
                // yields a table with columns but no rows.
                dataTable.loadDataRow(values.toArray());
            }
        }

        IData gridData = new Data(dataTable);
        return gridData;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData filter)
            throws Exception
    {
        // Delegates with null sort and filter managers, which the four-argument overload does not
        // read.
        return this.getData(clientInformation, filter, null, null);
    }

    /**
     * Defines the seventeen grid columns. Their order is the contract every row built in getData
     * follows, so adding or moving a column here needs the same change there.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn column = new DataColumn("Name");
        columns.add(column);

        column = new DataColumn("TypeName");
        columns.add(column);

        column = new DataColumn("Context");
        columns.add(column);

        column = new DataColumn("Value");
        columns.add(column);

        column = new DataColumn("ProductId");
        columns.add(column);

        column = new DataColumn("ProductCatalogId");
        columns.add(column);

        column = new DataColumn("ImageId");
        columns.add(column);

        column = new DataColumn("IsEditable");
        columns.add(column);

        column = new DataColumn("QuantityImageId");
        columns.add(column);

        column = new DataColumn("QuantityUnit");
        columns.add(column);

        column = new DataColumn("SelectedValue");
        columns.add(column);

        column = new DataColumn("SalesPromotionGiftBenefitDefinitionId");
        columns.add(column);

        column = new DataColumn("CheckValue");
        columns.add(column);

        column = new DataColumn("SettlementNetPrice");
        columns.add(column);

        column = new DataColumn("SettlementGrossPrice");
        columns.add(column);

        column = new DataColumn("SettlementNetValue");
        columns.add(column);

        column = new DataColumn("SettlementGrossValue");
        columns.add(column);

        return columns;
    }
}
