/*
 * Builds a per-unit summary of a document's lines: each undeleted line is grouped by its unit id,
 * and its quantity, confirmed quantity and money values are summed into one row per unit. getData
 * takes the Document out of the request, and createData groups the lines into maps keyed by the
 * index constants. addBigDecimalValue keeps each running sum, and createRow flattens each map into
 * a DataTable row in the column order set by createColumns. Quantity is not converted between
 * units; it is the line's own quantity in its selected unit.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.service.UnitCalculator;

import neon.core.repository.GenericDataDbRepository;

public class DocumentPositionsUnitsSummaryRepository extends GenericDataDbRepository
{
    /**
     * Keys of the per-row value maps. createRow emits them in the same order as createColumns, so
     * these constants, the columns and createRow must change together.
     */
    private static final int UnitIdIdx = 0;
    private static final int NameIdx = 1;
    private static final int QuantityIdx = 2;
    private static final int ConfirmedQuantityIdx = 3;
    private static final int NetValueIdx = 4;
    private static final int GrossValueIdx = 5;
    private static final int NetValueAfterDiscountIdx = 6;
    private static final int GrossValueAfterDiscountIdx = 7;
    private static final int NetValueBeforePromotionIdx = 8;
    private static final int GrossValueBeforePromotionIdx = 9;
    private static final int ConfirmedNetValueIdx = 10;
    private static final int ConfirmedGrossValueIdx = 11;
    private static final int ConfirmedNetValueAfterDiscountIdx = 12;
    private static final int ConfirmedGrossValueAfterDiscountIdx = 13;

    public DocumentPositionsUnitsSummaryRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    /**
     * Same as the four-argument form without sort or filter.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData) throws Exception
    {
        return this.getData(clientRequestInfo, entityData, null, null);
    }

    /**
     * The sort and filter managers are ignored. A null entityData yields null, while a request
     * without a Document element throws a LibraryException with a translated message.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
    {
        IData data = null;
        if ( entityData != null )
        {
            Entity entityDocument = EntityType.Document.getEntity();
            Document document = (Document) entityData.getFirstElement(entityDocument);

            if ( document != null )
            {
                data = this.createData(document);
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
     * Running sum for one cell. Null values are skipped, the first value is stored as is, and
     * later ones are added under RoundUtils.RoundMathContext; for example, quantities 2 and 3 in
     * the same unit give 5. A cell that never receives a value is null in the output row.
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
     * Column order must match the order in which createRow adds values. The first column, "UniId",
     * carries the line's unit id.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn uniIdColumn = new DataColumn("UniId"); //Unit Id
        columns.add(uniIdColumn);

        DataColumn nameColumn = new DataColumn("Name"); //Unit name
        columns.add(nameColumn);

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

        return columns;
    }

    /**
     * Returns a Data wrapping a table that always has the columns, with one row per distinct unit
     * id among undeleted lines. With no lines, the table has no rows.
     */
    private IData createData(Document document) throws Exception
    {
        DataTable dataTable = new DataTable();

        DataColumnCollection columns = this.createColumns();
        dataTable.loadColumns(columns);

        List<? extends DocumentLine> lines = document.getDocumentLines();

        if ( !lines.isEmpty() )
        {
            Map<Integer, Map<Integer, Object>> rows = new HashMap<Integer, Map<Integer, Object>>();

            for ( DocumentLine line : lines )
            {
                // Deleted lines do not contribute to any row.
                if ( line.isLineUndeleted(true) == true )
                {
                    // Lines are grouped by unit id. Because rows is a HashMap, lines with a null
                    // unit id would share one row under the null key.
                    Integer unitId = line.getUnitId();
                    Map<Integer, Object> rowValues = rows.get(unitId);

                    ProductUnit productUnit = line.getSelectedUnit();

                    // The unit name is taken from the selected unit of the first line seen with
                    // this unit id.
                    if ( rowValues == null )
                    {
                        rowValues = new HashMap<Integer, Object>();
                        rows.put(unitId, rowValues);

                        rowValues.put(UnitIdIdx, unitId);
                        rowValues.put(NameIdx, productUnit.getName());
                    }

                    // Quantity is summed as the line reports it, with no conversion; every line
                    // added to this row carries the same unit id.
                    addBigDecimalValue(rowValues, QuantityIdx, line.getQuantity());

                    // Confirmed quantity is held as a pseudo quantity and is converted through the
                    // selected unit by UnitCalculator. A missing or zero multiplier, or no
                    // confirmed quantity, adds nothing.
                    BigDecimal multiplier = productUnit.getMultiplier();
                    BigDecimal confirmedPseudoQuantity = line.getConfirmedQuantity();

                    if ( confirmedPseudoQuantity != null
                            && multiplier != null && multiplier.compareTo(BigDecimal.ZERO) != 0 )
                    {
                        BigDecimal confirmedQuantity = UnitCalculator.quanityFromPseudoQuantity(confirmedPseudoQuantity, productUnit);
                        addBigDecimalValue(rowValues, ConfirmedQuantityIdx, confirmedQuantity);
                    }

                    // All money columns are summed for every undeleted line, whether or not its
                    // confirmed quantity was converted.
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

            // Produces one table row per unit, in HashMap iteration order, with no sorting.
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
     * Flattens one row map into an array in column order; absent keys give null cells.
     */
    private void createRow(DataTable dataTable, Map<Integer, Object> rowValues)
    {
        List<Object> entityValues = new ArrayList<Object>();
        entityValues.add( rowValues.get(UnitIdIdx) );
        entityValues.add( rowValues.get(NameIdx) );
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

        dataTable.loadDataRow(entityValues.toArray());
    }
}
