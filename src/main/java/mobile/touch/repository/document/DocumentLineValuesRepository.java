/*
 * Builds display values for a document line as a one-row table over six columns. getData first
 * looks for a basic document line and otherwise falls back to a settlement document line; if
 * neither is present, it throws a LibraryException. An order line supplies texts for before and
 * after discount, plus separate net and gross texts after discount. A settlement line yields a row
 * only when it is value-measured: two nulls, formatted settled net and gross, and raw settled and
 * cancelled values chosen by its net or gross display setting.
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
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;

import neon.core.repository.GenericDataDbRepository;

public class DocumentLineValuesRepository
    extends GenericDataDbRepository 
{
    /* Constants */
    
    public static final String CurrencyFormat = "C";
    /**
     * Translated once when the class is initialized and shared by all instances; the prefixes mark
     * net and gross amounts in the combined labels.
     */
    private static final String GrossText = Dictionary.getInstance().translate("5c05315d-abc7-4be6-8621-75803dfb8d5c", "b. ", ContextType.UserMessage);
    private static final String NettoText = Dictionary.getInstance().translate("0fce2b23-0cc0-4ded-9520-b90c8c2f8a2a", "n. ", ContextType.UserMessage);
    
    /* Constructors */
    
    public DocumentLineValuesRepository(RepositoryIdentity identity)
    {
        super(identity);
    }
    
    /* Methods */
    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
        throws Exception
    {
        // A basic document line takes priority, so when entityData holds both kinds, the
        // settlement line is ignored.
        Entity entity = EntityType.BasicDocumentLine.getEntity();
        BasicDocumentLine document = (BasicDocumentLine)entityData.getFirstElement(entity);
        IData result = null;
        
        if (document != null)
        {
            result = this.createDataForOrder(document);
        }
        else
        {
            entity = EntityType.SettlementDocumentLine.getEntity();
            SettlementDocumentLine documentLine = (SettlementDocumentLine)entityData.getFirstElement(entity);
            
            if (documentLine == null)
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "da95eb0e-6bf0-425a-9c2c-617f0c0caafa", "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
            }
            
            result = this.createDataForSettlementDocumentLine(documentLine);
        }
    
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
        
        DataColumn column = new DataColumn("ValueBeforeDiscount");
        columns.add(column);
        
        DataColumn column1 = new DataColumn("ValueAfterDiscount");
        columns.add(column1);
        
        DataColumn column2 = new DataColumn("Netto");
        columns.add(column2);
        
        DataColumn column3 = new DataColumn("Brutto");
        columns.add(column3);
        
        DataColumn column4 = new DataColumn("SettledValue");
        columns.add(column4);
        
        DataColumn column5 = new DataColumn("CancelledValue");
        columns.add(column5);
        
        return columns;
    }
    
    /**
     * Passes four values in the order of the first four columns from createColumns; no values are
     * given for settled and cancelled value.
     */
    private IData createDataForOrder(BasicDocumentLine document)
        throws Exception 
    {
        DataTable dataTable = new DataTable();
        
        DataColumnCollection columns = this.createColumns();
        
        dataTable.loadColumns(columns);
        
        List<Object> entityValues = new ArrayList<Object>();
    
        // The first two values combine net and gross labels; the next two hold the after-discount
        // net and gross amounts alone, without prefixes.
        String value = this.createValue(document.getNetValue(), document.getGrossValue());
        entityValues.add(value);
        
        value = this.createValue(document.getNetValueAfterDiscount(), document.getGrossValueAfterDiscount());
        entityValues.add(value);
        
        value = this.createValue(document.getNetValueAfterDiscount());
        entityValues.add(value);
        
        value = this.createValue(document.getGrossValueAfterDiscount());
        entityValues.add(value);
        
        dataTable.loadDataRow(entityValues.toArray());
        
        Data data = new Data(dataTable);
        
        return data;
    }
    
    private IData createDataForSettlementDocumentLine(SettlementDocumentLine line)
        throws Exception
    {
        DataTable dataTable = new DataTable();
    
        // For a settlement line that is not value-measured, the table gets neither columns nor
        // rows.
        if (line.isValueMeasure() == true)
        {
            DataColumnCollection columns = this.createColumns();
            
            dataTable.loadColumns(columns);
            
            List<Object> entityValues = new ArrayList<Object>();
            
            // Settlement lines have no before- or after-discount value, so the first two columns
            // are null.
            entityValues.add(null);
            entityValues.add(null);
            
            String value = this.createValue(line.getSettledNetValue());
            entityValues.add(value);
            
            value = this.createValue(line.getSettledGrossValue());
            entityValues.add(value);
            
            // A UIShowNetValue of 1 selects net amounts; any other value selects gross. For
            // example, 0 gives the settled and cancelled gross values. These last two values are
            // raw BigDecimal amounts, not formatted strings.
            entityValues.add(line.getUIShowNetValue() == 1 ? line.getSettledNetValue() : line.getSettledGrossValue());
            entityValues.add(line.getUIShowNetValue() == 1 ? line.getCancelledNetValue() : line.getCancelledGrossValue());
            
            dataTable.loadDataRow(entityValues.toArray());
        }
        
        Data data = new Data(dataTable);
        
        return data;
    }
    
    /**
     * Returns null for a null amount, unlike the two-argument version, which returns an empty
     * string when both amounts are null.
     */
    private String createValue(BigDecimal value)
        throws Exception
    {
        String result = null;
    
        if (value != null)
        {
            result = ValueFormatter.getStringValue(RoundUtils.roundValue(value), CurrencyFormat);
        }
        
        return result;
    }
    
    /**
     * Same label format as the confirmed-values repository: "n. " net, then a newline only when
     * both are present, then "b. " gross. With only gross 5, the result is "b. " plus the
     * formatted 5.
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
