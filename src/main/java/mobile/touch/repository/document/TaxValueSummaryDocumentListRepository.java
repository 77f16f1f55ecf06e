/*
 * Builds a per-tax-policy summary table from a document's lines for display as a list. getData
 * finds the document in the request's EntityData and requires it to be a BasicDocument. createData
 * then groups the non-deleted lines by sales tax policy, sums their net, gross and tax values, and
 * sorts the groups by taxation rate from highest to lowest. It emits one row per group, and lines
 * without a policy are grouped under key 0 and get a null rate in the output.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;

import neon.core.repository.GenericDataDbRepository;

public class TaxValueSummaryDocumentListRepository extends GenericDataDbRepository
{
    /**
     * Multiplier that turns a percentage rate into a fraction, e.g. 23 becomes 0.23.
     */
    public static final BigDecimal OneHundredth = new BigDecimal("0.01");
    
    /**
     * Slots in the per-group BigDecimal arrays; the first four match the column order from
     * createColumns, while TaxPolicyIndex exists only in the sorted copies so the policy id
     * survives sorting.
     */
    private static final int NetValueIndex = 0;
    private static final int GrossValueIndex = 1;
    private static final int TaxValueIndex = 2;
    private static final int TaxationRateIndex = 3;
    private static final int TaxPolicyIndex = 4;

    private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    public TaxValueSummaryDocumentListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        Document document = findDocument(entityData);

        // Also true when findDocument returned null, since instanceof is false for null, so a
        // missing document and a non-basic document raise the same error.
        if (document instanceof BasicDocument == false)
        {
            throw new LibraryException(Dictionary.getInstance().translate("9c27d6f2-c568-4cb9-b789-59436a717700", "Nie odnaleziono encji dokumentu w żądanych danych", ContextType.Error));
        }

        IData data = createData((BasicDocument)document);

        return data;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Sort and filter arguments are passed as null; the four-argument overload does not use
        // them.
        return this.getData(clientInformation, entityData, null, null);
    }

    /**
     * Column order must match the order in which createData adds values to each row.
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

        dataColumn = new DataColumn("TaxationRate");
        dataColumns.add(dataColumn);
        
        return dataColumns;
    }

    private IData createData(BasicDocument document)
    {
        DataTable dataTable = new DataTable();
        DataColumnCollection dataColumns = this.createColumns();

        dataTable.loadColumns(dataColumns);

        List<BasicDocumentLine> acceptedLines = document.getLines();
        // Keyed by sales tax policy id; each value holds running net, gross and tax totals plus
        // the rate of the last line added to that group.
        Map<Integer, BigDecimal[]> tempData = new HashMap<Integer, BigDecimal[]>();

        for (BasicDocumentLine line : acceptedLines)
        {
            if (line.isDeleted() == false)
            {
                Integer taxationRateId = line.getSalesTaxPolicyId();

                // Lines without a policy share the key 0, which later marks their row as having no
                // rate.
                taxationRateId = taxationRateId == null ? 0 : taxationRateId;

                BigDecimal[] values = tempData.get(taxationRateId);

                if (values == null)
                {
                    // Only the three sums start at zero; the rate slot is filled from the current
                    // line further down.
                    values = new BigDecimal[4];

                    values[NetValueIndex] = BigDecimal.ZERO;        //netValue
                    values[GrossValueIndex] = BigDecimal.ZERO;      //grossValue
                    values[TaxValueIndex] = BigDecimal.ZERO;        //tax

                    tempData.put(taxationRateId, values);
                }

                values[NetValueIndex] = values[NetValueIndex].add(line.getNetValueAfterDiscount());
                values[GrossValueIndex] = values[GrossValueIndex].add(line.getGrossValueAfterDiscount());
                values[TaxValueIndex] = values[TaxValueIndex].add(line.getTax());
                // Overwritten on every line, so if lines of one policy carry different rates, the
                // group shows the rate of the last such line in list order.
                values[TaxationRateIndex] = line.getTaxationRate();
            }
        }

        ArrayList<BigDecimal[]> sortedTaxList = new ArrayList<BigDecimal[]>();

        for (Map.Entry<Integer, BigDecimal[]> entry : tempData.entrySet())
        {
            Integer salesTaxPolicyId = entry.getKey();

            BigDecimal[] oldValues = entry.getValue();
            // The map key is copied into slot 4 because the list being sorted no longer carries
            // the keys.
            BigDecimal[] values = new BigDecimal[5];

            values[NetValueIndex] = oldValues[NetValueIndex];        //netValue
            values[GrossValueIndex] = oldValues[GrossValueIndex];      //grossValue
            values[TaxValueIndex] = oldValues[TaxValueIndex];        //tax
            values[TaxationRateIndex] = oldValues[TaxationRateIndex];
            values[TaxPolicyIndex] = new BigDecimal(salesTaxPolicyId);

            sortedTaxList.add(values);
        }

        // Sorts descending by rate; Collections.sort is stable, so groups with equal rates keep
        // the HashMap's iteration order, which is not defined. Example: two policy-5 lines at rate
        // 23 (net 100, gross 123, tax 23 and net 50, gross 61.5, tax 11.5) plus a line without
        // policy at rate 0 (net 10, gross 10, tax 0) give rows 150, 184.5, 34.5, 0.23 then 10, 10,
        // 0, null.
        Collections.sort(sortedTaxList, new Comparator<BigDecimal[]>()
        {
            @Override
            public int compare(final BigDecimal[] o1, final BigDecimal[] o2)
            {
                BigDecimal tax1 = o1[TaxationRateIndex];
                BigDecimal tax2 = o2[TaxationRateIndex];
                int i = tax2.compareTo(tax1);
                return i;
            }
        });

        for (BigDecimal[] entry : sortedTaxList)
        {
            List<Object> entityValues = new ArrayList<Object>();

            Integer salesTaxPolicyId = entry[TaxPolicyIndex].intValue();

            BigDecimal netValue = entry[NetValueIndex];
            BigDecimal grossValue = entry[GrossValueIndex];
            BigDecimal tax = entry[TaxValueIndex];
            BigDecimal taxationRate = entry[TaxationRateIndex];

            entityValues.add(netValue);
            entityValues.add(grossValue);
            entityValues.add(tax);
            // Policy 0 gets a null rate so lines without a policy show no percentage; other rates
            // are scaled from percent to a fraction.
            entityValues.add(salesTaxPolicyId.equals(0) ? null : taxationRate.multiply(OneHundredth));

            dataTable.loadDataRow(entityValues.toArray());
        }

        return new Data(dataTable);
    }

    /**
     * Looks up a Document element first and falls back to a BasicDocument element; returns null
     * when neither is present.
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
