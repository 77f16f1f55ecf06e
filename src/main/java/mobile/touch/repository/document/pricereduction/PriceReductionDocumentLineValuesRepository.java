/*
 * Builds a one-row table with ReductionValue, StartValue and EndValue text cells for the first
 * price reduction document line in the request data. getData finds the line, createData lays out
 * the columns from createColumns and fills the single row, and createValue turns each net and
 * gross amount pair into display text. Each cell shows the rounded net amount and gross amount as
 * currency with translated labels, one per line. Sorting and filtering arguments are accepted but
 * not used.
 */
package mobile.touch.repository.document.pricereduction;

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
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;

import neon.core.repository.GenericDataDbRepository;

public class PriceReductionDocumentLineValuesRepository
	extends GenericDataDbRepository
{
	/**
	 * Format code passed to ValueFormatter for every amount shown.
	 */
	public static final String CurrencyFormat = "C";
	
	/**
	 * Gross and net labels are translated once, at class load, and shared by all cells.
	 */
	private static final String GrossText = Dictionary.getInstance().translate( "5c05315d-abc7-4be6-8621-75803dfb8d5c", "b. ", ContextType.UserMessage );
	private static final String NettoText = Dictionary.getInstance().translate( "0fce2b23-0cc0-4ded-9520-b90c8c2f8a2a", "n. ", ContextType.UserMessage );
		
	public PriceReductionDocumentLineValuesRepository( RepositoryIdentity identity )
	{
		super( identity );
	}
	
	@Override
	public IData getData( ClientRequestInfo clientInformation, EntityData entityData ) throws Exception
	{
		// Delegates with no sort or filter; the longer overload ignores both.
		return this.getData( clientInformation, entityData, null, null );
	}
			
	@Override
	public IData getData( ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager ) throws Exception
	{
		Entity entity = EntityType.PriceReductionDocumentLine.getEntity();
		PriceReductionDocumentLine document = (PriceReductionDocumentLine)entityData.getFirstElement( entity );
		
		// If the request holds no line of the expected entity type, a LibraryException is thrown
		// instead of returning an empty table.
		if( document == null )
		{
			throw new LibraryException( Dictionary.getInstance().translate( "da95eb0e-6bf0-425a-9c2c-617f0c0caafa", "Nie odnaleziono encji Document w żądanych danych", ContextType.Error ) );
		}
		
		IData result = this.createData( document );	
		
		return result;
	}

	private DataColumnCollection createColumns()
	{
		DataColumnCollection columns = new DataColumnCollection();
				
		// Column order must match the order of values in createData: reduction value, then start
		// value, then end value.
		DataColumn reductionValueColumn = new DataColumn( "ReductionValue" );
		columns.add( reductionValueColumn );
		
		DataColumn startValueColumn = new DataColumn( "StartValue" );
		columns.add( startValueColumn );
		
		DataColumn endValueColumn = new DataColumn( "EndValue" );
		columns.add( endValueColumn );
		
		return columns;
	}
	
	private IData createData( PriceReductionDocumentLine document ) throws Exception
	{
		DataTable dataTable = new DataTable();
		DataColumnCollection columns = this.createColumns();
		
		dataTable.loadColumns( columns );

		List<Object> entityValues = new ArrayList<Object>();

		// The reduction cell uses the line's NetValue and GrossValue, while the start and end
		// cells use their own net and gross pairs.
		String value = this.createValue( document.getNetValue(), document.getGrossValue() );
		entityValues.add( value );
		
		value = this.createValue( document.getStartNetValue(), document.getStartGrossValue() );
		entityValues.add( value );
		
		value = this.createValue( document.getEndNetValue(), document.getEndGrossValue() );
		entityValues.add( value );
		
		// The table always gets exactly one row, for the single line.
		dataTable.loadDataRow( entityValues.toArray() );

		Data data = new Data( dataTable );

		return data;
	}

	/**
	 * A null amount is left out, and the newline between the two parts is written only when both
	 * amounts are present. With only a gross amount the result is just the gross label and amount;
	 * with both null it is an empty string.
	 */
	private String createValue( BigDecimal netValue, BigDecimal grossValue ) throws Exception
	{
		StringBuilder valueBuilder = new StringBuilder();

		if( netValue != null )
		{
			// Rounding by RoundUtils happens before currency formatting, so the cell shows the
			// rounded amount.
			final String value = ValueFormatter.getStringValue( RoundUtils.roundValue( netValue ), CurrencyFormat );
			valueBuilder.append( NettoText );
			valueBuilder.append( value );
		}

		if( netValue != null && grossValue != null )
		{
			valueBuilder.append( "\n" );
		}

		if( grossValue != null )
		{
			final String value = ValueFormatter.getStringValue( RoundUtils.roundValue( grossValue ), CurrencyFormat );
			valueBuilder.append( GrossText );
			valueBuilder.append( value );
		}

		return valueBuilder.toString();
	}
}
