/*
 * Builds summary tables for one availability-check document in two layouts. createData appends
 * name/value rows into a table the caller supplies, one row per field and visible attribute, each
 * tagged with a group id and group name. getData returns a new table with a single wide row, with
 * one column per field and per attribute. Both resolve the client name, status name and document
 * type name through the repositories created in the constructor and through Status.find. The row
 * value order always follows the order in which columns were added.
 */
package mobile.touch.repository.document.availabilitycheck;

import zallatia.common.Date;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueComparator;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.task.Status;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.PartySummaryRepository;

import neon.core.repository.GenericDataDbRepository;

public class AvailabilityDocumentSummaryRepository extends GenericDataDbRepository
{
    /**
     * Translated labels, resolved once when the class is loaded. They are used as row names and as
     * the group name in createData.
     */
    private static final String AvaiabilityCheckDocumentGroup = Dictionary.getInstance().translate("cf6300e0-ab68-40f2-8c9e-ed9e4b51fd0d", "Badanie", ContextType.UserMessage);
    private static final String Client = Dictionary.getInstance().translate("f5f22d20-0e9e-41bb-994b-eb0240f922a1", "Klient", ContextType.UserMessage);
    private static final String Date  = Dictionary.getInstance().translate("386836c5-f436-429f-8ada-21d02056e9fa", "Data", ContextType.UserMessage);
    private static final String DocumentNumber = Dictionary.getInstance().translate("024aa600-e0dd-422c-a906-5736d1a6c9d3", "Numer dokumentu", ContextType.UserMessage);
    private static final String DocumentType = Dictionary.getInstance().translate("97976aec-ef71-4db0-9fd4-010faa9a5a3d", "Typ dokumentu", ContextType.UserMessage);
    private static final String Remarks = Dictionary.getInstance().translate("bcad05d4-024b-44a8-9275-46981f5623e9", "Uwagi", ContextType.UserMessage);
    private static final String StatusText = Dictionary.getInstance().translate("10651f42-8585-4d66-83f6-1fce91c4612a", "Status", ContextType.UserMessage);

    private DocumentDefinitionRepository _documentDefinitionRepository;
    private PartySummaryRepository _partySummaryRepository;

    /**
     * Both helper repositories are created once here and reused by every call.
     */
    public AvailabilityDocumentSummaryRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
        _documentDefinitionRepository = new DocumentDefinitionRepository(null);
        _partySummaryRepository = new PartySummaryRepository();
    }

    /**
     * Adds the document's summary rows to dataTable under groupId. Columns are added only if the
     * table has none yet, so a caller can call this for several documents and collect all their
     * rows in one table, told apart by group id.
     */
    public void createData(DataTable dataTable, AvailabilityCheckDocument document, int groupId)
            throws Exception
    {
        DataColumnCollection columnCollection = dataTable.getColumns();

        if (columnCollection.isEmpty())
        {
            DataColumnCollection columns = this.createColumns();
            dataTable.loadColumns(columns);
        }

        // Unlike getData, this passes the client id to getPartyName even when it is null.
        Integer clientId = document.getClientPartySummaryId();
        String clientName = _partySummaryRepository.getPartyName(clientId);

        Date date = document.getCreateDate();
        Integer statusId = document.getStatusId();
        String statusName = null;

        // The status name stays null when there is no status id or when no Status is found for it.
        if (statusId != null)
        {
            Status status = Status.find(statusId);
            if (status != null)
            {
                statusName = status.getName();
            }
        }

        int documentDefinitionId = document.getDocumentDefinitionId();

        String documentTypeName = _documentDefinitionRepository.getDocumentDefinitionName(documentDefinitionId);

        // The fixed rows come first, in this order: number, type, client, date and status. The
        // attributes follow and Remarks is always the last row.
        this.createRow(dataTable, DocumentNumber, document.getDocumentNumber(), groupId, AvaiabilityCheckDocumentGroup, null);

        this.createRow(dataTable, DocumentType, documentTypeName, groupId, AvaiabilityCheckDocumentGroup, null);

        this.createRow(dataTable, Client, clientName, groupId, AvaiabilityCheckDocumentGroup, null);

        this.createRow(dataTable, Date, date, groupId, AvaiabilityCheckDocumentGroup, null);

        this.createRow(dataTable, StatusText, statusName, groupId, AvaiabilityCheckDocumentGroup, null);

        // All three attribute kinds are merged into one list so they can be sorted together,
        // instead of appearing grouped by kind.
        List<AttributeValue> values = new ArrayList<AttributeValue>();

        for(Map.Entry<Integer, AttributeOneOfManyValue> item : document.getOneOfManyAttributes().entrySet())
        {
            values.add(item.getValue());
        }
        for(Map.Entry<Integer, AttributeValue> item : document.getSimpleAttributes().entrySet())
        {
            values.add(item.getValue());
        }
        for(Map.Entry<Integer, AttributeManyOfManyValue> item : document.getManyOfManyAttributes().entrySet())
        {
            values.add(item.getValue());
        }

        Collections.sort(values, new AttributeValueComparator());

        for (AttributeValue value : values)
        {
            // Attributes marked not visible get no row. getData does not filter them this way.
            if (!value.isVisible())
            {
                continue;
            }

            this.createRow(dataTable, value.getAttributeName(), value.getDisplayValue(), groupId, AvaiabilityCheckDocumentGroup, value.getColorRGB());
        }

        this.createRow(dataTable, Remarks, document.getRemarks(), groupId, AvaiabilityCheckDocumentGroup, null);
    }

    /**
     * Requires an AvailabilityCheckDocument in entityData, and throws LibraryException if there is
     * none. Columns and values are built side by side, so each column added is matched by exactly
     * one value at the same position.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        Entity entity = EntityType.AvailabilityCheckDocument.getEntity();
        AvailabilityCheckDocument document = (AvailabilityCheckDocument)entityData.getFirstElement(entity);

        if (document == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("672b8538-4355-4cc6-9af7-6945eae070d9", "Nie odnaleziono encji AvailabilityCheckDocument w żądanych danych", ContextType.Error));
        }

        DataTable dataTable = new DataTable();
        DataColumnCollection columns = new DataColumnCollection();
        List<Object> entityValues = new ArrayList<Object>();

        // The Client column and its value are both added only when the document requires a client.
        // Removing one of the two would shift every later value into the wrong column.
        boolean isClientRequired = document.getIsClientRequired();

        if (isClientRequired)
        {
            DataColumn clientColumn = new DataColumn("Client");
            columns.add(clientColumn);
        }

        DataColumn dateColumn = new DataColumn("Date");
        columns.add(dateColumn);

        DataColumn statusColumn = new DataColumn("Status");
        columns.add(statusColumn);

        DataColumn documentTypeColumn = new DataColumn("DocumentType");
        columns.add(documentTypeColumn);

        DataColumn documentNumberColumn = new DataColumn("DocumentNumber");
        columns.add(documentNumberColumn);

        DataColumn remarksColumn = new DataColumn("Remarks");
        columns.add(remarksColumn);

        // A missing client becomes an empty string rather than a party name lookup.
        Integer clientId = document.getClientPartySummaryId();
        String clientName;
        if (clientId == null)
        {
            clientName = "";
        }
        else
        {
            clientName = _partySummaryRepository.getPartyName(clientId);
        }

        Date date = document.getCreateDate();
        Integer statusId = document.getStatusId();
        // Status.find is skipped for a null id, and a null status gives a null Status cell.
        Status status = statusId != null ? Status.find(statusId) : null;

        int documentDefinitionId = document.getDocumentDefinitionId();

        String documentTypeName = _documentDefinitionRepository.getDocumentDefinitionName(documentDefinitionId);

        //Dodawanie wartości wiersza
        if (isClientRequired)
        {
            entityValues.add(clientName);
        }

        entityValues.add(date);

        entityValues.add(status != null ? status.getName() : null);

        entityValues.add(documentTypeName);

        entityValues.add(document.getDocumentNumber());

        entityValues.add(document.getRemarks());

        // Attribute column names are "__15_" followed by the attribute key. For example, key 42
        // gives "__15_42" and, for one-of-many and simple attributes, "__15_42_Color". One builder
        // is reused, and setLength(0) clears it for each attribute.
        StringBuilder builder = new StringBuilder();

        for(Map.Entry<Integer, AttributeOneOfManyValue> item : document.getOneOfManyAttributes().entrySet())
        {
            builder.setLength(0);
            builder.append("__15_");
            builder.append(item.getKey());
            DataColumn valueColumn = new DataColumn(builder.toString());
            columns.add(valueColumn);

            entityValues.add(item.getValue().getDisplayValue());

            // The suffix is appended to the name already in the builder, which turns "__15_42"
            // into "__15_42_Color".
            builder.append("_Color");
            DataColumn colorColumn = new DataColumn(builder.toString());
            columns.add(colorColumn);

            entityValues.add(item.getValue().getColorRGB());
        }
        for(Map.Entry<Integer, AttributeValue> item : document.getSimpleAttributes().entrySet())
        {
            builder.setLength(0);
            builder.append("__15_");
            builder.append(item.getKey());
            DataColumn valueColumn = new DataColumn(builder.toString());
            columns.add(valueColumn);

            // A Date value is stored as is, and every other simple value as its display text.
            if (item.getValue().getValue() instanceof Date)
            {
                entityValues.add(item.getValue().getValue());
            }
            else
            {
                entityValues.add(item.getValue().getDisplayValue());
            }

            builder.append("_Color");
            DataColumn colorColumn = new DataColumn(builder.toString());
            columns.add(colorColumn);

            entityValues.add(item.getValue().getColorRGB());
        }
        // Many-of-many attributes get a value column only, with no colour column.
        for(Map.Entry<Integer, AttributeManyOfManyValue> item : document.getManyOfManyAttributes().entrySet())
        {
            builder.setLength(0);
            builder.append("__15_");
            builder.append(item.getKey());
            DataColumn valueColumn = new DataColumn(builder.toString());
            columns.add(valueColumn);

            entityValues.add(item.getValue().getDisplayValue());
        }

        // Columns are loaded only after all attribute columns have been added, because the column
        // set depends on the document's attributes.
        dataTable.loadColumns(columns);
        Object[] values = entityValues.toArray();
        dataTable.loadDataRow(values);

        Data data = new Data(dataTable);
        return data;
    }

    /**
     * Same as the four-argument version, with null sort and filter managers.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        return this.getData(clientInformation, entityData, null, null);
    }

    /**
     * The columns for createData's name/value layout. The order here must match the order of
     * values in createRow.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn temporaryColumn;

        temporaryColumn = new DataColumn("Name");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("Value");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("GroupId");
        columns.add(temporaryColumn);

        temporaryColumn = new DataColumn("GroupName");
        columns.add(temporaryColumn);

        // Holds the attribute colour passed to createRow, or null for the fixed rows.
        temporaryColumn = new DataColumn("Value_Color");
        columns.add(temporaryColumn);

        return columns;
    }

    /**
     * Adds one row in column order: name, value, group id, group name and colour.
     */
    private void createRow(DataTable dataTable, String name, Object value, int groupId, String groupName, Integer valueColor)
    {
        List<Object> entityValues = new ArrayList<Object>();

        entityValues.add(name);
        entityValues.add(value);
        entityValues.add(groupId);
        entityValues.add(groupName);
        entityValues.add(valueColor);

        dataTable.loadDataRow(entityValues.toArray());
    }
}
