/*
 * Builds a per-attribute-value summary of a document's lines. For a requested attribute, each
 * undeleted line is mapped to the attribute entry that its product catalog entry or product
 * carries, and the line's quantities and money values are summed into one row per entry. getData
 * takes the Document and AttributeId out of the request, and createData groups the lines into maps
 * keyed by the index constants. addBigDecimalValue keeps each running sum, and createRow flattens
 * each map into a DataTable row in the column order set by createColumns. Quantities are filled
 * only when the document names a summary unit, and they are expressed in that unit.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeEntryValues;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.repository.GenericDataDbRepository;

public class DocumentPositionsAttributeSummaryRepository extends GenericDataDbRepository
{
    /**
     * Keys of the per-row value maps built in createData. createRow reads them back in the same
     * sequence as the columns from createColumns, so adding a column means adding a constant, a
     * column and a createRow entry at matching positions.
     */
    private static final int AttributeEntryIdIdx = 0;
    private static final int AttributeEntryValueIdx = 1;
    private static final int UnitIdIdx = 2;
    private static final int UnitNameIdx = 3;
    private static final int QuantityIdx = 4;
    private static final int ConfirmedQuantityIdx = 5;
    private static final int NetValueIdx = 6;
    private static final int GrossValueIdx = 7;
    private static final int NetValueAfterDiscountIdx = 8;
    private static final int GrossValueAfterDiscountIdx = 9;
    private static final int NetValueBeforePromotionIdx = 10;
    private static final int GrossValueBeforePromotionIdx = 11;
    private static final int ConfirmedNetValueIdx = 12;
    private static final int ConfirmedGrossValueIdx = 13;
    private static final int ConfirmedNetValueAfterDiscountIdx = 14;
    private static final int ConfirmedGrossValueAfterDiscountIdx = 15;
    private static final int ColorRGBIdx = 16;

    /**
     * Passes the identity straight to the generic repository base; the class keeps no state of its
     * own between calls.
     */
    public DocumentPositionsAttributeSummaryRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    /**
     * Same as the four-argument form with no sort or filter.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData) throws Exception
    {
        return this.getData(clientRequestInfo, entityData, null, null);
    }

    /**
     * The sort and filter managers are accepted but not used, and rows come out in HashMap
     * iteration order. A null entityData returns null rather than throwing. A request that lacks
     * the Document element or the AttributeId value throws a LibraryException with a translated
     * message.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        IData data = null;
        if ( entityData != null )
        {
            Entity entityDocument = EntityType.Document.getEntity();
            Document document = (Document) entityData.getFirstElement(entityDocument);

            Entity entityAttribute = EntityType.Attribute.getEntity();
            Integer attributeId = (Integer) entityData.getValue(entityAttribute, "AttributeId");

            // Both are needed, since rows are grouped by the entries of that attribute for that
            // document's lines.
            if ( document != null && attributeId != null )
            {
                data = this.createData(document, attributeId);
            }
            else
            {
                throw new LibraryException(Dictionary.getInstance().
                        translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa", "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
            }
        }

        return data;
    }

    /**
     * Running sum for one cell. A null value leaves the cell unchanged, the first non-null value
     * is stored as is, and later ones are added under RoundUtils.RoundMathContext. For example, a
     * stored 10.50 plus an incoming 4.25 becomes 14.75, subject to that context's rounding. A cell
     * that never gets a value stays absent from the map and shows up as null in the row.
     */
    private void addBigDecimalValue(Map<Integer, Object> values, int index, BigDecimal value)
    {
        if ( value != null )
        {
            BigDecimal rowValue = (BigDecimal) values.get(index);
            if ( rowValue != null )
            {
                rowValue = rowValue.add(value, RoundUtils.RoundMathContext);
            }
            else
            {
                rowValue = value;
            }

            values.put(index, rowValue);
        }
    }

    /**
     * The order of these columns is the order in which createRow emits values, so both must stay
     * aligned.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn idColumn = new DataColumn("Id"); //Attribute entry Id
        columns.add(idColumn);

        DataColumn valueColumn = new DataColumn("Value"); //Attribute entry name
        columns.add(valueColumn);

        DataColumn unitIdColumn = new DataColumn("UnitId"); //Document positions attributes summary unit Id
        columns.add(unitIdColumn);

        DataColumn unitNameColumn = new DataColumn("UnitName"); //Document positions attributes summary unit name
        columns.add(unitNameColumn);

        DataColumn quantityColumn = new DataColumn("Quantity"); //Quantity
        columns.add(quantityColumn);

        DataColumn confirmedQuantityColumn = new DataColumn("ConfirmedQuantity"); //Confirmed quantity
        columns.add(confirmedQuantityColumn);

        DataColumn netValueColumn = new DataColumn("NetValue"); //NetValue
        columns.add(netValueColumn);

        DataColumn grossValueColumn = new DataColumn("GrossValue"); //GrossValue
        columns.add(grossValueColumn);

        DataColumn netValueAfterDiscountColumn = new DataColumn("NetValueAfterDiscount"); //NetValueAfterDiscount
        columns.add(netValueAfterDiscountColumn);

        DataColumn grossValueAfterDiscountColumn = new DataColumn("GrossValueAfterDiscount"); //GrossValueAfterDiscount
        columns.add(grossValueAfterDiscountColumn);

        DataColumn netValueBeforePromotionColumn = new DataColumn("NetValueBeforePromotion"); //NetValueBeforePromotion
        columns.add(netValueBeforePromotionColumn);

        DataColumn grossValueBeforePromotionColumn = new DataColumn("GrossValueBeforePromotion"); //GrossValueBeforePromotion
        columns.add(grossValueBeforePromotionColumn);

        DataColumn confirmedNetValueColumn = new DataColumn("ConfirmedNetValue"); //ConfirmedNetValue
        columns.add(confirmedNetValueColumn);

        DataColumn confirmedGrossValueColumn = new DataColumn("ConfirmedGrossValue"); //ConfirmedGrossValue
        columns.add(confirmedGrossValueColumn);

        DataColumn confirmedNetValueAfterDiscountColumn = new DataColumn("ConfirmedNetValueAfterDiscount"); //ConfirmedNetValueAfterDiscount
        columns.add(confirmedNetValueAfterDiscountColumn);

        DataColumn confirmedGrossValueAfterDiscountColumn = new DataColumn("ConfirmedGrossValueAfterDiscount"); //ConfirmedGrossValueAfterDiscount
        columns.add(confirmedGrossValueAfterDiscountColumn);

        DataColumn valueColorColumn = new DataColumn("Value_Color"); //Value color
        columns.add(valueColorColumn);

        return columns;
    }

    /**
     * Returns a Data wrapping a table that always has the columns, with one row per attribute
     * entry that at least one undeleted line maps to. With no lines or no matches, the table has
     * no rows.
     */
    private IData createData(Document document, Integer attributeId) throws Exception
    {
        DataTable dataTable = new DataTable();

        DataColumnCollection columns = this.createColumns();
        dataTable.loadColumns(columns);

        // Both -1 and null mean no summary unit. -1 is turned into null so that the later null
        // check alone decides whether quantities are summed.
        Integer defaultUnitId = document.getDocumentPositionsAttributesSummaryUnitId();
        String defaultUnitName = null;
        if ( defaultUnitId != null && defaultUnitId != -1 )
        {
            // The unit name is looked up once here and copied into every row.
            ProductUnitRepository productUnitRepository = new ProductUnitRepository();
            defaultUnitName = productUnitRepository.getUnitName(defaultUnitId);
        }
        else
        {
            defaultUnitId = null;
        }

        AttributeValueRepository attributeValueRepository =
                (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

        AttributeEntryRepository attributeEntryRepository = new AttributeEntryRepository(null);

        List<? extends DocumentLine> lines = document.getDocumentLines();

        if ( !lines.isEmpty() )
        {
            // Maps an attribute entry id to that row's cell values, keyed by the index constants.
            Map<Integer, Map<Integer, Object>> rows = new HashMap<Integer, Map<Integer, Object>>();

            for ( DocumentLine line : lines )
            {
                // Deleted lines are left out of every total.
                if ( line.isLineUndeleted(true) == true )
                {
                    // The product catalog entry's attribute value wins, and the product's value is
                    // consulted only when the catalog entry has none. Lines with neither are
                    // skipped entirely.
                    Integer attributeEntryId = attributeValueRepository.findAttributeOneOfManyValue(attributeId,
                            EntityType.ProductCatalogEntry.getValue(), line.getProductCatalogEntryId());

                    if ( attributeEntryId == null )
                    {
                        attributeEntryId = attributeValueRepository.findAttributeOneOfManyValue(attributeId,
                                EntityType.Product.getValue(), line.getProductId());
                    }

                    if ( attributeEntryId != null )
                    {
                        Map<Integer, Object> rowValues = rows.get(attributeEntryId);

                        // For the first line with this entry, the row is created and its fixed
                        // cells (entry id, name, color and the summary unit) are filled once;
                        // later lines only add to the sums.
                        if ( rowValues == null )
                        {
                            rowValues = new HashMap<Integer, Object>();
                            rows.put(attributeEntryId, rowValues);

                            AttributeEntryValues attributeEntryValues = attributeEntryRepository.getOneOfManyEntryValues(attributeId, attributeEntryId);

                            rowValues.put(AttributeEntryIdIdx, attributeEntryId);
                            rowValues.put(AttributeEntryValueIdx, attributeEntryValues._name);
                            rowValues.put(ColorRGBIdx, attributeEntryValues._colorRGB);
                            rowValues.put(UnitIdIdx, defaultUnitId);
                            rowValues.put(UnitNameIdx, defaultUnitName);
                        }

                        // Quantities are summed only in the document's summary unit, so lines sold
                        // in different units can be added together. Without a summary unit, the
                        // Quantity and ConfirmedQuantity cells stay null.
                        if ( defaultUnitId != null )
                        {
                            Collection<ProductUnit> productUnits = line.getAvailableUnits();
                            Iterator<ProductUnit> it = productUnits.iterator();
                            ProductUnit productUnit = null;

                            // Takes the first available unit of the line whose id equals the
                            // summary unit id, compared as an int value.
                            while ( productUnit == null && it.hasNext() )
                            {
                                ProductUnit tmp = it.next();
                                if ( tmp.getUnitId() == defaultUnitId.intValue() )
                                {
                                    productUnit = tmp;
                                }
                            }

                            // If the line does not offer the summary unit, its quantities are left
                            // out of the row, though its money values below are still added.
                            if ( productUnit != null )
                            {
                                BigDecimal multiplier = productUnit.getMultiplier();

                                // A missing or zero multiplier skips the conversion, so such a
                                // line adds no quantity.
                                if ( multiplier != null && multiplier.compareTo(BigDecimal.ZERO) != 0 )
                                {
                                    // The line's pseudo quantity is turned into a quantity in the
                                    // summary unit by UnitCalculator, and the confirmed quantity
                                    // is converted the same way.
                                    BigDecimal pseudoQuantity = line.getPseudoQuantity();

                                    if ( pseudoQuantity != null )
                                    {
                                        BigDecimal quantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);
                                        addBigDecimalValue(rowValues, QuantityIdx, quantity);
                                    }

                                    BigDecimal confirmedPseudoQuantity = line.getConfirmedQuantity();

                                    if ( confirmedPseudoQuantity != null )
                                    {
                                        BigDecimal confirmedQuantity = UnitCalculator.quanityFromPseudoQuantity(confirmedPseudoQuantity, productUnit);
                                        addBigDecimalValue(rowValues, ConfirmedQuantityIdx, confirmedQuantity);
                                    }
                                }
                            }
                        }

                        // Money values are summed for every matched line, whether or not its
                        // quantity could be converted into the summary unit.
                        addBigDecimalValue(rowValues, NetValueIdx, line.getNetValue());
                        addBigDecimalValue(rowValues, GrossValueIdx, line.getGrossValue());
                        addBigDecimalValue(rowValues, NetValueAfterDiscountIdx, line.getNetValueAfterDiscount());
                        addBigDecimalValue(rowValues, GrossValueAfterDiscountIdx, line.getGrossValueAfterDiscount());
                        addBigDecimalValue(rowValues, NetValueBeforePromotionIdx, line.getNetValueBeforePromotion());
                        addBigDecimalValue(rowValues, GrossValueBeforePromotionIdx, line.getGrossValueBeforePromotion());
                        addBigDecimalValue(rowValues, ConfirmedNetValueIdx, line.getConfirmedNetValue());
                        addBigDecimalValue(rowValues, ConfirmedGrossValueIdx, line.getConfirmedGrossValue());
                        addBigDecimalValue(rowValues, ConfirmedNetValueAfterDiscountIdx, line.getConfirmedNetValueAfterDiscount());
                        addBigDecimalValue(rowValues, ConfirmedGrossValueAfterDiscountIdx, line.getConfirmedGrossValueAfterDiscount());
                    }
                }
            }

            // Each grouped map becomes one table row, with no sorting applied.
            if ( !rows.isEmpty() )
            {
                Iterator<Map<Integer, Object>> iterator = rows.values().iterator();
                while ( iterator.hasNext() )
                {
                    Map<Integer, Object> rowValues = iterator.next();
                    this.createRow(dataTable, rowValues);
                }
            }
        }

        Data data = new Data(dataTable);
        return data;
    }

    /**
     * Flattens one row map into an array in column order; missing keys become null cells.
     */
    private void createRow(DataTable dataTable, Map<Integer, Object> rowValues)
    {
        List<Object> entityValues = new ArrayList<Object>();
        entityValues.add( rowValues.get(AttributeEntryIdIdx) );
        entityValues.add( rowValues.get(AttributeEntryValueIdx) );
        entityValues.add( rowValues.get(UnitIdIdx) );
        entityValues.add( rowValues.get(UnitNameIdx) );
        entityValues.add( rowValues.get(QuantityIdx) );
        entityValues.add( rowValues.get(ConfirmedQuantityIdx) );
        entityValues.add( rowValues.get(NetValueIdx) );
        entityValues.add( rowValues.get(GrossValueIdx) );
        entityValues.add( rowValues.get(NetValueAfterDiscountIdx) );
        entityValues.add( rowValues.get(GrossValueAfterDiscountIdx) );
        entityValues.add( rowValues.get(NetValueBeforePromotionIdx) );
        entityValues.add( rowValues.get(GrossValueBeforePromotionIdx) );
        entityValues.add( rowValues.get(ConfirmedNetValueIdx) );
        entityValues.add( rowValues.get(ConfirmedGrossValueIdx) );
        entityValues.add( rowValues.get(ConfirmedNetValueAfterDiscountIdx) );
        entityValues.add( rowValues.get(ConfirmedGrossValueAfterDiscountIdx) );
        entityValues.add( rowValues.get(ColorRGBIdx) );

        dataTable.loadDataRow(entityValues.toArray());
    }
}
