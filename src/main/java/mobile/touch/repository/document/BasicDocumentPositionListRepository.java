/*
 * Turns the lines of a basic document into a table for a position list. createData builds the
 * column set, then walks the document's lines and passes each line that is neither a master line
 * nor deleted to createRow. createRow adds values to a list strictly in column order and loads
 * that list as one row, so createColumns and createRow must change together. The base class
 * supplies the dynamic columns, their values, the layout check and the product scope lookup. A row
 * is only added when the line has a save line and, for price-and-quantity definitions, also has a
 * price.
 */
package mobile.touch.repository.document;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.RoundUtils;
import zallatia.common.SqlDateFormatter;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.product.Batch;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;

public class BasicDocumentPositionListRepository
    extends DocumentPositionListRepository
{
    /**
     * Fixed icon identifiers copied unchanged into the icon columns of every row.
     */
    private static final Integer ConfirmedIconId = 1361;
    private static final Integer QuantityIconId = 1363;

    public BasicDocumentPositionListRepository(RepositoryIdentity identity)
        throws Exception
    {
        super(identity);
    }

    /**
     * Rows are filled by position, not by name, so this order is the contract with createRow: 33
     * fixed columns, then the dynamic ones. Adding, removing or moving a column here means adding,
     * removing or moving the matching value in createRow.
     */
    @Override
    protected DataColumnCollection createColumns(List<DynamicColumnProperties> dynamicColumnList)
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn column = new DataColumn("DocumentLineId");
        columns.add(column);

        column = new DataColumn("Name");
        columns.add(column);

        column = new DataColumn("UnitName");
        columns.add(column);

        column = new DataColumn("Quantity");
        columns.add(column);

        column = new DataColumn("ConfirmedQuantity");
        columns.add(column);

        column = new DataColumn("NetValueAfterDiscount");
        columns.add(column);

        column = new DataColumn("GrossValueAfterDiscount");
        columns.add(column);

        column = new DataColumn("ProductId");
        columns.add(column);

        column = new DataColumn("ProductCatalogEntryId");
        columns.add(column);

        column = new DataColumn("QuantityIconId");
        columns.add(column);

        column = new DataColumn("ConfirmedIconId");
        columns.add(column);

        column = new DataColumn("ConfirmedColor");
        columns.add(column);

        column = new DataColumn("BatchId");
        columns.add(column);

        column = new DataColumn("BatchNumber");
        columns.add(column);

        column = new DataColumn("SerialNumber");
        columns.add(column);

        column = new DataColumn("ProductInstanceId");
        columns.add(column);

        column = new DataColumn("DateProduced");
        columns.add(column);

        column = new DataColumn("UseBy");
        columns.add(column);

        column = new DataColumn("BatchComment");
        columns.add(column);

        column = new DataColumn("DiscountPercent");
        columns.add(column);

        column = new DataColumn("SettledQuantity");
        columns.add(column);

        column = new DataColumn("SettledNetValue");
        columns.add(column);

        column = new DataColumn("SettledGrossValue");
        columns.add(column);

        column = new DataColumn("Price");
        columns.add(column);

        column = new DataColumn("TaxationRate");
        columns.add(column);

        column = new DataColumn("NetPriceAfterDiscount");
        columns.add(column);

        column = new DataColumn("ExternalNumber");
        columns.add(column);

        column = new DataColumn("CatalogExternalNumber");
        columns.add(column);

        // Always created so positions stay stable, but createRow only fills it when the layout
        // contains this column.
        column = new DataColumn("__ProductScopeObjectExternalNumber");
        columns.add(column);

        column = new DataColumn("InstanceExternalNumber");
        columns.add(column);

        column = new DataColumn("SalesTaxPolicyName");
        columns.add(column);

        column = new DataColumn("EntityId");
        columns.add(column);

        column = new DataColumn("EntityElementId");
        columns.add(column);

        // Dynamic columns come after all fixed columns, matching the point where createRow calls
        // loadDynamicColumnListData.
        createDynamicColumns(dynamicColumnList, columns);

        return columns;
    }

    /**
     * Expects a BasicDocument; any other Document type fails the cast below with a
     * ClassCastException. The columns are rebuilt on each call, so dynamicColumnList must be the
     * same list later handed to createRow.
     */
    @Override
    protected Data createData(Document document, List<DynamicColumnProperties> dynamicColumnList)
        throws Exception
    {
        DataTable dataTable = new DataTable();

        DataColumnCollection columns = this.createColumns(dynamicColumnList);

        dataTable.loadColumns(columns);

        BasicDocument basicDocument = (BasicDocument)document;
        List<BasicDocumentLine> lineList = basicDocument.getLines();

        for (BasicDocumentLine line : lineList)
        {
            // Master lines and lines marked Deleted never reach createRow, and createRow may still
            // skip a line by its own rules.
            if (!line.isMasterLine() && !line.getState().equals(EntityState.Deleted))
            {
                this.createRow(dataTable, line, dynamicColumnList);
            }
        }

        Data data = new Data(dataTable);

        return data;
    }

    /**
     * Gathers one value per column in column order and loads them as a row. When the line has no
     * save line, or lacks a price where one is required, it returns without adding anything.
     */
    private void createRow(DataTable dataTable, BasicDocumentLine line, List<DynamicColumnProperties> dynamicColumnList)
        throws Exception
    {
        List<Object> entityValues = new ArrayList<Object>();

        Integer lineId = line.getBasicDocumentLineId();
        Map<Integer, AttributeValue> simpleAttributes = line.getSimpleAttributes();
        Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = line.getOneOfManyAttributes();
        Map<Integer, AttributeManyOfManyValue> manyOfMany = line.getManyOfManyAttributes();
        BasicDocument basicDocument = line.getBasicDocument();
        DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();

        boolean isPriceAndQuantityMeasure = documentDefinition.isPriceAndQuantityMeasure();
        BigDecimal price = line.getPrice();
        boolean isPrice;

        // A missing price only drops the line when the definition measures both price and
        // quantity; otherwise every line counts as priced.
        if (isPriceAndQuantityMeasure)
        {
            if(price != null)
            {
                isPrice = true;
            }
            else
            {
                isPrice = false;
            }
        }
        else
        {
            isPrice = true;
        }

        BigDecimal quantity = line.getQuantity();

        // Both conditions must hold; otherwise the method adds no row and no values.
        if (line.hasSaveLine() && isPrice)
        {
            entityValues.add(line.getDocumentLineId());

            String name = line.getProductName();
            entityValues.add(name);

            String unitName = line.getUnitName();
            entityValues.add(unitName);

            entityValues.add(quantity);

            BigDecimal confirmedQuantity = line.getUIConfirmedQuantity();

            // A missing confirmed quantity is shown as zero, and this default also lets the
            // comparison below run without a null.
            if (confirmedQuantity == null)
            {
                confirmedQuantity = BigDecimal.ZERO;
            }

            entityValues.add(confirmedQuantity);

            BigDecimal netValueAfterDiscount = line.getNetValueAfterDiscount();
            entityValues.add(netValueAfterDiscount);

            BigDecimal grossValueAfterDiscount = line.getGrossValueAfterDiscount();
            entityValues.add(grossValueAfterDiscount);

            Integer productId = line.getProductId();
            entityValues.add(productId);

            Integer productCatalogEntryId = line.getProductCatalogEntryId();
            entityValues.add(productCatalogEntryId);

            entityValues.add(QuantityIconId);
            entityValues.add(ConfirmedIconId);

            Integer color;

            // Quantity 5 with confirmed 5 or more gets EnoughtConfirmedColor; quantity 5 with
            // confirmed 3 gets LowConfirmedColor, as does any line without a confirmed quantity
            // but with a positive quantity.
            if (quantity.compareTo(confirmedQuantity) <= 0)
            {
                color = DocumentPositionListRepository.EnoughtConfirmedColor;
            }
            else
            {
                color = DocumentPositionListRepository.LowConfirmedColor;
            }

            entityValues.add(color);

            Integer batchId = line.getBatchId();
            entityValues.add(batchId);

            String batchNumber = line.getBatchNumber();
            entityValues.add(batchNumber);

            String serialNumber = line.getSerialNumber();
            entityValues.add(serialNumber);

            Integer productInstanceId = line.getProductInstanceId();
            entityValues.add(productInstanceId);

            // The three batch columns must always receive exactly three values. When there is no
            // batch id, or Batch.find returns null, three nulls are added instead.
            boolean wasValue = false;

            if (batchId != null)
            {
                Batch batch = Batch.find(batchId);

                if (batch != null)
                {
                    wasValue = true;

                    // Both batch dates are turned into strings with SqlDateFormatter before going
                    // into the row.
                    String dateProduced = SqlDateFormatter.format(batch.getDateProduced());
                    entityValues.add(dateProduced);

                    String useBy = SqlDateFormatter.format(batch.getUseBy());
                    entityValues.add(useBy);

                    String comment = batch.getComment();
                    entityValues.add(comment);
                }
            }

            if (!wasValue)
            {
                entityValues.add(null);
                entityValues.add(null);
                entityValues.add(null);
            }
            
            BigDecimal discountPercent = line.getDiscountPercent();
            BigDecimal discountPercentAsPercent;
                        
            if(discountPercent != null)
            {
                // The stored discount is divided by DocumentMath.Hundred and kept to four decimal
                // places using RoundUtils.Round rounding. A missing discount stays null rather
                // than becoming zero.
                discountPercentAsPercent = discountPercent.divide(DocumentMath.Hundred, 4, RoundUtils.Round);
            }
            else
            {
                discountPercentAsPercent = null;
            }
            
            entityValues.add(discountPercentAsPercent);
            
            entityValues.add(line.getSettledQuantity());
            entityValues.add(line.getSettledNetValue());
            entityValues.add(line.getSettledGrossValue());
            entityValues.add(price);

            BigDecimal taxationRate = line.getTaxationRate();
            // Unlike the discount, a missing taxation rate is written as zero. A present rate is
            // multiplied by DocumentMath.OneHundredth, with no rounding applied.
            entityValues.add(taxationRate != null ? taxationRate.multiply(DocumentMath.OneHundredth) : BigDecimal.ZERO);
            
            BigDecimal netPriceAfterDiscount = line.getNetPriceAfterDiscount();

            // A missing net price after discount is shown as zero.
            if (netPriceAfterDiscount == null)
            {
                netPriceAfterDiscount = BigDecimal.ZERO;
            }

            entityValues.add(netPriceAfterDiscount);

            String productExternalNumber = line.getProductExternalNumber();
            entityValues.add(productExternalNumber);

            String productCatalogExternalNumber = line.getProductCatalogExternalNumber();
            entityValues.add(productCatalogExternalNumber);

            // The lookup only runs when the layout shows this column; in every other case a null
            // keeps later values in their columns.
            if (this.ifColumnExistsInLayout("__ProductScopeObjectExternalNumber"))
            {
                ProductScopeLineElement productScopeLineElement = this.getProductScopeElement(productId);

                if (productScopeLineElement != null)
                {
                    List<Object> valueList = new ArrayList<Object>();

                    // Collects the external number field of the product scope line into valueList.
                    // Only the first collected value is put into the row.
                    this.findProductScopeLineDetail(productScopeLineElement.getProductScopeLineId(),
                        EntityType.EntityField.getValue(),
                        DocumentPositionListRepository.ExternalNumberEntityField,
                        valueList);

                    entityValues.add(valueList.get(0));
                }
                else
                {
                    entityValues.add(null);
                }
            }
            else
            {
                entityValues.add(null);
            }

            String instanceExternalNumber = line.getInstanceExternalNumber();
            entityValues.add(instanceExternalNumber);
            entityValues.add(line.getSalesTaxPolicyName());

            //entity type and element id of the product instance or catalog entry
            entityValues.add(documentDefinition.isUsingProductInstance()
                ? EntityType.ProductInstance.getValue()
                : EntityType.ProductCatalogEntry.getValue());
            // Uses the same condition as the EntityId value, so the type and the id always refer
            // to the same kind of entity.
            entityValues.add(documentDefinition.isUsingProductInstance()
                ? line.getProductInstanceId()
                : line.getProductCatalogEntryId());

            // Appends the dynamic column values after the 33 fixed ones, matching the column order
            // from createDynamicColumns.
            this.loadDynamicColumnListData(dynamicColumnList, entityValues, productId, productCatalogEntryId, lineId,
                null, simpleAttributes, oneOfManyAttributes, manyOfMany);

            // The array is matched to the columns by index, so its length and order must follow
            // createColumns.
            dataTable.loadDataRow(entityValues.toArray());
        }
    }
}
