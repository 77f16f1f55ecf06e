/*
 * Produces a one-row table with a document's net value after discount, gross value after discount
 * and tax, for display as a summary. getData finds the document in the request's EntityData,
 * preferring a Document element over a BasicDocument one, and rejects anything that is not a
 * BasicDocument. createData then copies the three totals from the document into the row.
 */
package mobile.touch.repository.document;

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

import neon.core.repository.GenericDataDbRepository;

public class ValueSummaryDocumentListRepository extends GenericDataDbRepository
{
    private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    public ValueSummaryDocumentListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        Document document = this.findDocument(entityData);

        // A null document also lands here, because instanceof is false for null.
        if (document instanceof BasicDocument == false)
        {
            throw new LibraryException(Dictionary.getInstance().translate("9c27d6f2-c568-4cb9-b789-59436a717700", "Nie odnaleziono encji dokumentu w żądanych danych", ContextType.Error));
        }

        IData data = this.createData((BasicDocument)document);

        return data;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Delegates with null sort and filter arguments, which the summary does not use.
        return this.getData(clientInformation, entityData, null, null);
    }

    /**
     * Three columns whose order must match the values added in createData.
     */
    private DataColumnCollection createColumns()
    {
        DataColumnCollection dataColumns = new DataColumnCollection();

        DataColumn dataColumn = new DataColumn("NetValueAfterDiscount");
        dataColumns.add(dataColumn);

        dataColumn = new DataColumn("GrossValueAfterDiscount");
        dataColumns.add(dataColumn);

        dataColumn = new DataColumn("Tax");
        dataColumns.add(dataColumn);

        return dataColumns;
    }

    private IData createData(BasicDocument document)
    {
        DataTable dataTable = new DataTable();
        DataColumnCollection dataColumns = this.createColumns();

        dataTable.loadColumns(dataColumns);

        List<Object> entityValues = new ArrayList<Object>();

        BigDecimal netValue = document.getNetValueAfterDiscount();
        BigDecimal grossValue = document.getGrossValueAfterDiscount();
        // A null tax is shown as zero, while net and gross values are passed through exactly as
        // the document returns them.
        BigDecimal tax = document.getTax() != null ? document.getTax() : BigDecimal.ZERO;

        entityValues.add(netValue);
        entityValues.add(grossValue);
        entityValues.add(tax);

        // Exactly one row is produced, whatever the number of lines on the document.
        dataTable.loadDataRow(entityValues.toArray());

        Data data = new Data(dataTable);

        return data;
    }

    /**
     * Returns null when neither a Document nor a BasicDocument element is present; getData turns
     * that into an error.
     */
    private Document findDocument(EntityData entityData)
    {
        Document document = (Document)entityData.getFirstElement(DocumentEntity);

        if (document == null)
        {
            document = (Document)entityData.getFirstElement(BasicDocumentEntity);
        }

        return document;
    }
}
