/*
 * Builds an in-memory table of a settlement document's lines for the position list. createColumns
 * defines 25 fixed columns in a fixed order, then lets the base class append dynamic columns.
 * createData loads those columns and calls createRow once per line, and createRow appends values
 * in exactly the same order before the base class appends the dynamic values. Deleted lines and
 * lines without a value get no row. The first value column holds a measure-dependent figure chosen
 * by determineSettledValue.
 */
package mobile.touch.repository.document.settlement;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentLineMeasure;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.repository.document.DocumentPositionListRepository;

public class SettlementDocumentPositionListRepository extends DocumentPositionListRepository
{
    /**
     * Written into the IconId column of every row.
     */
    private static final int SettlementIconId = 1635;

    public SettlementDocumentPositionListRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    protected DataColumnCollection createColumns(List<DynamicColumnProperties> dynamicColumnList)
    {
        DataColumnCollection dataColumnCollection = new DataColumnCollection();

        // The order of these additions is the contract with createRow, which fills values by
        // position; inserting, moving or removing a column here requires the same change there.
        DataColumn documentNumber = new DataColumn("DocumentNumber");
        dataColumnCollection.add(documentNumber);

        DataColumn creationDate = new DataColumn("CreationDate");
        dataColumnCollection.add(creationDate);

        DataColumn documentType = new DataColumn("DocumentType");
        dataColumnCollection.add(documentType);

        DataColumn positionNetValue = new DataColumn("SettledValue");
        dataColumnCollection.add(positionNetValue);

        DataColumn name = new DataColumn("Name");
        dataColumnCollection.add(name);

        DataColumn positionGrossValue = new DataColumn("SettledGrossValue");
        dataColumnCollection.add(positionGrossValue);

        DataColumn actionIcon = new DataColumn("ActionIcon");
        dataColumnCollection.add(actionIcon);

        DataColumn documentDefinitionId = new DataColumn("DocumentDefinitionId");
        dataColumnCollection.add(documentDefinitionId);

        DataColumn unit = new DataColumn("Unit");
        dataColumnCollection.add(unit);

        DataColumn customerName = new DataColumn("CustomerName");
        dataColumnCollection.add(customerName);

        DataColumn employeeName = new DataColumn("EmployeeName");
        dataColumnCollection.add(employeeName);

        DataColumn positionNetQuantity = new DataColumn("SettledNetValue");
        dataColumnCollection.add(positionNetQuantity);

        DataColumn positionQuantity = new DataColumn("SettledQuantity");
        dataColumnCollection.add(positionQuantity);

        DataColumn grossValue = new DataColumn("GrossValue");
        dataColumnCollection.add(grossValue);

        DataColumn netValue = new DataColumn("NetValue");
        dataColumnCollection.add(netValue);

        DataColumn positionGrossQuantity = new DataColumn("Quantity");
        dataColumnCollection.add(positionGrossQuantity);

        DataColumn entityId = new DataColumn("EntityId");
        dataColumnCollection.add(entityId);

        DataColumn productCatalogId = new DataColumn("ProductCatalogId");
        dataColumnCollection.add(productCatalogId);

        DataColumn entityElementId = new DataColumn("EntityElementId");
        dataColumnCollection.add(entityElementId);

        DataColumn iconId = new DataColumn("IconId");
        dataColumnCollection.add(iconId);

        DataColumn cancelledQuantity = new DataColumn("CancelledQuantity");
        dataColumnCollection.add(cancelledQuantity);

        DataColumn cancelledGrossValue = new DataColumn("CancelledGrossValue");
        dataColumnCollection.add(cancelledGrossValue);

        DataColumn cancelledNetValue = new DataColumn("CancelledNetValue");
        dataColumnCollection.add(cancelledNetValue);

        DataColumn externalNumber = new DataColumn("ExternalNumber");
        dataColumnCollection.add(externalNumber);

        DataColumn catalogExternalNumber = new DataColumn("CatalogExternalNumber");
        dataColumnCollection.add(catalogExternalNumber);

        // Dynamic columns come after the 25 fixed ones, matching loadDynamicColumnListData, which
        // createRow calls after appending its 25 fixed values.
        createDynamicColumns(dynamicColumnList, dataColumnCollection);

        return dataColumnCollection;
    }

    @Override
    protected Data createData(Document document, List<DynamicColumnProperties> dynamicColumnList)
            throws Exception
    {
        DataTable dataTable = new DataTable();

        // Columns are rebuilt on every call, so the dynamic column list given here decides the
        // table shape.
        DataColumnCollection dataColumnCollection = createColumns(dynamicColumnList);
        dataTable.loadColumns(dataColumnCollection);

        SettlementDocument settlementDocument = (SettlementDocument) document;

        List<SettlementDocumentLine> lineList = settlementDocument.getLines();

        // One row per line at most, because createRow returns early for lines it skips.
        for (SettlementDocumentLine line : lineList)
        {
            this.createRow(dataTable, line, dynamicColumnList, settlementDocument);
        }

        Data data = new Data(dataTable);

        return data;
    }

    private void createRow(DataTable dataTable, SettlementDocumentLine line,
                           List<DynamicColumnProperties> dynamicColumnList, SettlementDocument settlementDocument)
            throws Exception
    {
        List<Object> entityValues = new ArrayList<>();

        Integer documentLineId = line.getSettlementDocumentLineId();
        Map<Integer, AttributeValue> simpleAttributes = line.getSimpleAttributes();
        Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = line.getOneOfManyAttributes();
        Map<Integer, AttributeManyOfManyValue> manyOfMany = line.getManyOfManyAttributes();

        // A line that is deleted or has no value produces no row, leaving the table without it
        // rather than holding an empty row.
        if(line.isLineDeleted() || !line.hasValue()) return;

        entityValues.add(line.getDocumentNumber());
        entityValues.add(line.getDocumentCreateDate());
        entityValues.add(line.getSettledDocumentTypeName());
        // Fills the SettledValue column, the fourth column: value, net or gross, or quantity
        // depending on the document definition.
        BigDecimal value = determineSettledValue(line, settlementDocument);
        entityValues.add(value);
        entityValues.add(line.getProductName());
        entityValues.add(line.getSettledGrossValue());
        // ActionIcon is left null for every row.
        entityValues.add(null);// ActionIcon
        entityValues.add(line.getDocumentDefinitionId());
        ProductUnit selectedUnit = line.getSelectedUnit();
        // A line with no selected unit gets a null Unit cell instead of throwing.
        entityValues.add(selectedUnit == null ? null : selectedUnit.getName());
        entityValues.add(line.getClientName());
        entityValues.add(line.getEmployeeName());
        entityValues.add(line.getSettledNetValue());
        entityValues.add(line.getSettledQuantity());
        entityValues.add(line.getPositionGrossValue());
        entityValues.add(line.getPositionNetValue());
        entityValues.add(line.getPositionQuantity());
        entityValues.add(line.getSettledEntityId());
        // The catalog id comes from the document, so it is the same in every row.
        entityValues.add(settlementDocument.getProductCatalogId());
        entityValues.add(line.getSettledEntityElementId());
        entityValues.add(SettlementIconId);
        entityValues.add(line.getCancelledQuantity());
        entityValues.add(line.getCancelledGrossValue());
        entityValues.add(line.getCancelledNetValue());

        String productExternalNumber = line.getProductExternalNumber();
        entityValues.add(productExternalNumber);

        String productCatalogExternalNumber = line.getProductCatalogExternalNumber();
        entityValues.add(productCatalogExternalNumber);

        Integer productCatalogEntryId = line.getProductCatalogEntryId();
        Integer productId = line.getProductId();
        Integer heldDocumentIdId = line.getSettledDocumentId();
        // Dynamic values are appended after the 25 fixed values, so their positions line up with
        // the dynamic columns that createColumns added last.
        loadDynamicColumnListData(dynamicColumnList, entityValues, productId, productCatalogEntryId, documentLineId,
                heldDocumentIdId, simpleAttributes, oneOfManyAttributes, manyOfMany);

        // The array length must equal the column count, so fixed and dynamic values must stay in
        // step with createColumns.
        dataTable.loadDataRow(entityValues.toArray());
    }

    private BigDecimal determineSettledValue(SettlementDocumentLine line, SettlementDocument settlementDocument)
    {
        // The document must have a definition, as it is dereferenced here without a null check.
        DocumentDefinition documentDefinition = settlementDocument.getDocumentDefinition();
        Integer documentLineMeasureId = documentDefinition.getDocumentLineMeasureId();
        boolean netPrice = documentDefinition.isNetPrice();

        BigDecimal value;
        // The null check comes first, so a missing measure selects quantity. For example, measure
        // equal to DocumentLineMeasure.Value with isNetPrice true gives getSettledNetValue, with
        // false gives getSettledGrossValue, and any other measure gives getSettledQuantity.
        if(documentLineMeasureId != null &&  documentLineMeasureId == DocumentLineMeasure.Value.getValue()){
            if(netPrice)
            {
                value = line.getSettledNetValue();
            }
            else
            {
                value = line.getSettledGrossValue();
            }
        }
        else
        {
            value = line.getSettledQuantity();
        }

        return value;
    }
}
