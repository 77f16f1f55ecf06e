/*
 * Turns the lines of an availability-check document into a table for a position list, with one row
 * per line that has an availability or a quantity. The base class calls createData, which records
 * whether the document is an audit, builds the column set and then adds a row per remaining line.
 * createColumns and createRow must stay in step: each value createRow appends fills the column at
 * the same position. Both methods read the audit flag, so it has to be set before either runs.
 * Batch details and a unit repository are looked up as rows are built.
 */
package mobile.touch.repository.document.availabilitycheck;

import zallatia.common.DynamicColumnProperties;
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
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.product.Batch;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentPositionListRepository;

public class AvailabilityDocumentPositionListRepository extends DocumentPositionListRepository
{
    /**
     * Icon id written into the SeparatorIcon cell of each audit row.
     */
    private static final int SeparatorIconId = 1337;

    /**
     * Icon ids for the Availability cell (the plain set) and the AuditedAvailability cell (the
     * grey set), picked by a Boolean that may be true, false or null.
     */
    private static final Integer AvailableGreyIconId = 1713;
    private static final Integer AvailableIconId = 1717;
    private static final Integer NotAvailableGreyIconId = 1714;
    private static final Integer NotAvailableIconId = 1718;
    private static final Integer UnknownAvailableGreyIconId = 1723;
    private static final Integer UnknownAvailableIconId = 1719;

    /**
     * Fetched from RepositoryFactory on first use in createRow and kept for later rows and calls.
     */
    private AvailabilityCheckDocumentLineRepository _availabilityCheckDocumentLineRepository;

    /**
     * Set by createData before the columns are built, and read by both createColumns and
     * createRow.
     */
    private boolean _isAudit;

    public AvailabilityDocumentPositionListRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * The order of columns here is the order in which createRow adds values. Inserting, removing
     * or moving a column means making the same change in createRow.
     */
    @Override
    protected DataColumnCollection createColumns(List<DynamicColumnProperties> dynamicColumnList)
            throws Exception
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn temporaryColumn;

        temporaryColumn = new DataColumn("Name");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("UnitName");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("Quantity");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("Availability");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("ProductId");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("ProductCatalogEntryId");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("BatchId");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("BatchNumber");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("SerialNumber");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("ProductInstanceId");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("DateProduced");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("UseBy");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("BatchComment");
        columns.add(temporaryColumn);

        // The three audit columns exist only when the document audits another one and the
        // inherited _document enables the audit answer display. createRow tests the same
        // condition, so the column count and the row width match.
        if (_isAudit && _document.isControlEmployerVisibilityAnswerInAuditVisit())
        {
            temporaryColumn = new DataColumn("SeparatorIcon");
            columns.add(temporaryColumn);

            temporaryColumn = new DataColumn("AuditedQuantity");
            columns.add(temporaryColumn);

            temporaryColumn = new DataColumn("AuditedAvailability");
            columns.add(temporaryColumn);
        }

        temporaryColumn = new DataColumn("ExternalNumber");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("CatalogExternalNumber");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("InstanceExternalNumber");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("EntityId");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("EntityElementId");
        columns.add(temporaryColumn);

        // Dynamic columns always come last, after EntityElementId, which is where
        // loadDynamicColumnListData appends their values.
        this.createDynamicColumns(dynamicColumnList, columns);

        return columns;
    }

    /**
     * Builds the table from the document passed in, which must be an AvailabilityCheckDocument or
     * the cast throws ClassCastException.
     */
    @Override
    protected Data createData(Document document, List<DynamicColumnProperties> dynamicColumnList)
            throws Exception
    {
        DataTable dataTable = new DataTable();

        AvailabilityCheckDocument availabilityDocument = (AvailabilityCheckDocument)document;
        // Has to run before createColumns, because the set of audit columns depends on this flag.
        _isAudit = document.getAuditedDocumentId() != null;
        DataColumnCollection columns = this.createColumns(dynamicColumnList);
        dataTable.loadColumns(columns);

        List<AvailabilityCheckDocumentLine> lineList = availabilityDocument.getLines();

        for (AvailabilityCheckDocumentLine line : lineList)
        {
            // Master lines and lines that are deleted (by flag or by entity state) get no row.
            if (line.isMasterLine() || line.isDeleted()
                == true || line.getState() == EntityState.Deleted)
            {
                continue;
            }
            this.createRow(dataTable, line, dynamicColumnList);
        }

        Data data = new Data(dataTable);
        return data;
    }

    /**
     * Adds one row for the line, or none when both availability and quantity are null. Values go
     * into a list in the same order as the columns from createColumns, then the list is loaded as
     * a single row.
     */
    private void createRow(DataTable dataTable, AvailabilityCheckDocumentLine line, List<DynamicColumnProperties> dynamicColumnList)
            throws Exception
    {
        List<Object> entityValues = new ArrayList<Object>();

        Integer lineId = line.getAvailabilityCheckDocumentLineId();
        Map<Integer, AttributeValue> simpleAttributes = line.getSimpleAttributes();
        Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = line.getOneOfManyAttributes();
        Map<Integer, AttributeManyOfManyValue> manyOfMany = line.getManyOfManyAttributes();

        Boolean availability = line.getAvailability();
        BigDecimal quantity = line.getQuantity();
        // A line with no availability answer and no quantity adds no row.
        if (!(availability == null && quantity == null))
        {

            String name = line.getProductName();
            entityValues.add(name);

            String unitName;
            // With a quantity, the unit name is the line's own. Without one, a unit is shown only
            // when the audited document has a positive pseudo quantity. For example, a pseudo
            // quantity of 3 gives the unit of the audited line, read from the repository and
            // resolved through this line's unit map. A pseudo quantity of 0 or null gives no unit.
            if (quantity != null)
            {
                unitName = line.getUnitName();
            }
            else
            {
                if (line.getPseudoQuantityFromAuditedDocument() != null && line.getPseudoQuantityFromAuditedDocument().signum() > 0)
                {
                    // Fetched lazily so the repository is only looked up once a row needs it.
                    if (_availabilityCheckDocumentLineRepository == null)
                    {
                        _availabilityCheckDocumentLineRepository = (AvailabilityCheckDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
                    }
                    Integer unitId = _availabilityCheckDocumentLineRepository.getUnitId(line.getAuditedAvailabilityCheckDocumentLineId());
                    Map<Integer, ProductUnit> units = line.getUnits();
                    ProductUnit auditedUnit = units.get(unitId);
                    unitName = auditedUnit.getName();
                }
                else
                {
                    unitName = null;
                }
            }
            entityValues.add(unitName);

            // The quantity is shown only when there is a unit. A quantity of 5 whose unit name is
            // null therefore gives a null Quantity cell. In the audited branch the quantity itself
            // is null, so the cell stays null even though a unit is shown.
            if (unitName != null)
            {
                entityValues.add(quantity);
            }
            else
            {
                entityValues.add(null);
            }

            // null gives the unknown icon, true the available icon and false the not-available
            // icon.
            int iconId;
            if (availability == null)
            {
                iconId = UnknownAvailableIconId;
            }
            else
            {
                if (availability)
                {
                    iconId = AvailableIconId;
                }
                else
                {
                    iconId = NotAvailableIconId;
                }
            }
            entityValues.add(iconId);

            Integer productId = line.getProductId();
            entityValues.add(productId);

            Integer productCatalogEntryId = line.getProductCatalogEntryId();
            entityValues.add(productCatalogEntryId);

            Integer batchId = line.getBatchId();
            entityValues.add(batchId);

            String batchNumber = line.getBatchNumber();
            entityValues.add(batchNumber);

            String serialNumber = line.getSerialNumber();
            entityValues.add(serialNumber);

            Integer productInstanceId = line.getProductInstanceId();
            entityValues.add(productInstanceId);

            // DateProduced, UseBy and BatchComment are filled from the batch only when the batch
            // id resolves to a Batch.
            boolean wasValue = false;
            if (batchId != null)
            {
                Batch batch = Batch.find(batchId);
                if (batch != null)
                {
                    wasValue = true;

                    String dateProduced = SqlDateFormatter.format(batch.getDateProduced());
                    entityValues.add(dateProduced);

                    String useBy = SqlDateFormatter.format(batch.getUseBy());
                    entityValues.add(useBy);

                    String comment = batch.getComment();
                    entityValues.add(comment);
                }
            }

            // Three nulls take the place of the batch values so that the columns after them stay
            // aligned.
            if (!wasValue)
            {
                entityValues.add(null);
                entityValues.add(null);
                entityValues.add(null);
            }

            // Must use the same condition as createColumns. The separator icon, the audited
            // quantity and the grey availability icon fill the three audit columns.
            if (_isAudit && _document.isControlEmployerVisibilityAnswerInAuditVisit())
            {
                entityValues.add(SeparatorIconId);
                entityValues.add(line.getQuantityFromAuditedDocument());
                Boolean auditingAvailability = line.getAvailabilityFromAuditedDocument();
                Integer auditIconId;
                if (auditingAvailability == null)
                {
                    auditIconId = UnknownAvailableGreyIconId;
                }
                else
                {
                    if (auditingAvailability)
                    {
                        auditIconId = AvailableGreyIconId;
                    }
                    else
                    {
                        auditIconId = NotAvailableGreyIconId;
                    }
                }
                entityValues.add(auditIconId);
            }

            String productExternalNumber = line.getProductExternalNumber();
            entityValues.add(productExternalNumber);

            String productCatalogExternalNumber = line.getProductCatalogExternalNumber();
            entityValues.add(productCatalogExternalNumber);

            String instanceExternalNumber = line.getInstanceExternalNumber();
            entityValues.add(instanceExternalNumber);

            // EntityId and EntityElementId refer to the product instance when the definition uses
            // product instances. Otherwise, including when the definition is null, they refer to
            // the catalog entry.
            DocumentDefinition documentDefinition = line.getDocument().getDocumentDefinition();

            entityValues.add(documentDefinition != null && documentDefinition.isUsingProductInstance() ? EntityType.ProductInstance.getValue() : EntityType.ProductCatalogEntry.getValue());
            entityValues.add(documentDefinition != null && documentDefinition.isUsingProductInstance() ? line.getProductInstanceId() : line.getProductCatalogEntryId());

            // Appends the dynamic column values after EntityElementId, matching the columns added
            // by createDynamicColumns.
            this.loadDynamicColumnListData(dynamicColumnList, entityValues, productId, productCatalogEntryId, lineId, null, simpleAttributes, oneOfManyAttributes, manyOfMany);

            dataTable.loadDataRow(entityValues.toArray());
        }
    }
}
