/*
 * Returns the confirmed values of the first basic document line in the entity data as a one-row
 * table with two text columns: before discount and after discount. getData throws a
 * LibraryException when no such line is present; otherwise createData loads the columns from
 * createColumns and fills the single row with texts from createValue. createValue rounds each
 * amount, formats it with the currency format and prefixes it with a translated net or gross
 * label.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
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
import mobile.touch.domain.entity.document.BasicDocumentLine;

import neon.core.repository.GenericDataDbRepository;

public class DocumentLineConfirmedValuesRepository
    extends GenericDataDbRepository 
{
    /* Constants */
    
    public static final String CurrencyFormat = "C";
    /**
     * Both labels are translated once, when the class is initialized, and shared by every
     * instance; the texts shown are the fallback labels.
     */
    private static final String GrossText = Dictionary.getInstance().translate("5c05315d-abc7-4be6-8621-75803dfb8d5c", "b. ", ContextType.UserMessage);
    private static final String NettoText = Dictionary.getInstance().translate("0fce2b23-0cc0-4ded-9520-b90c8c2f8a2a", "n. ", ContextType.UserMessage);
    
    /* Constructors */
    
    public DocumentLineConfirmedValuesRepository(RepositoryIdentity identity)
    {
        super(identity);
    }
    
    /* Methods */
    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
        throws Exception
    {
        Entity entity = EntityType.BasicDocumentLine.getEntity();
        // Despite the variable name, this is the first basic document line element, not a
        // document.
        BasicDocumentLine document = (BasicDocumentLine)entityData.getFirstElement(entity);
        
        if (document == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "da95eb0e-6bf0-425a-9c2c-617f0c0caafa", "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
        }
        
        // The sort and filter arguments are not used; the result is always a single row built from
        // the line.
        IData result = createData(document);
    
        return result;
    }
    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
        throws Exception
    {
        return this.getData(clientInformation, entityData, null, null);
    }
    
    private DataColumnCollection createColumns()
    {
        DataColumnCollection columns = new DataColumnCollection();
        
        // Column order must match the order in which createData adds values to the row.
        DataColumn column = new DataColumn("ValueConfirmedBeforeDiscount");
        columns.add(column);
        
        DataColumn column1 = new DataColumn("ValueConfirmedAfterDiscount");
        columns.add(column1);
        
        return columns;
    }
    
    private IData createData(BasicDocumentLine document)
        throws Exception 
    {
        DataTable dataTable = new DataTable();
        
        DataColumnCollection columns = createColumns();
        
        dataTable.loadColumns(columns);
        
        List<Object> entityValues = new ArrayList<Object>();
    
        // The first value is built from the confirmed net and gross values, the second from the
        // same values after discount.
        String value = createValue(document.getConfirmedNetValue(), document.getConfirmedGrossValue());
        entityValues.add(value);
        
        value = createValue(document.getConfirmedNetValueAfterDiscount(), document.getConfirmedGrossValueAfterDiscount());
        entityValues.add(value);
        
        dataTable.loadDataRow(entityValues.toArray());
        
        Data data = new Data(dataTable);
        
        return data;
    }
    
    /**
     * Builds a one- or two-line label. For example, net 10 and gross 12.3 give "n. " plus
     * formatted net, a newline, then "b. " plus formatted gross. If both are null, an empty string
     * is returned, not null.
     */
    private String createValue(BigDecimal netValue, BigDecimal grossValue)
        throws Exception
    {
        StringBuilder valueBuilder = new StringBuilder();

        if (netValue != null)
        {
            String value = ValueFormatter.getStringValue(RoundUtils.roundValue(netValue), CurrencyFormat);
            valueBuilder.append(NettoText);
            valueBuilder.append(value);
        }
        
        // The separator is added only when both parts are present, so a single value has no
        // trailing or leading newline.
        if (netValue != null && grossValue != null)
        {
            valueBuilder.append("\n");
        }

        if (grossValue != null)
        {
            String value = ValueFormatter.getStringValue(RoundUtils.roundValue(grossValue), CurrencyFormat);
            valueBuilder.append(GrossText);
            valueBuilder.append(value);
        }
        
        return valueBuilder.toString();
    }
}
