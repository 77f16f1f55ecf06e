/*
 * Turns a price reduction document's lines into the rows of a position list table: a fixed set of
 * columns followed by the dynamic columns handled by the base repository. createData casts the
 * document, builds the columns once and calls createRow for each line that is not a master line.
 * createRow drops lines whose quantity is null, zero or negative. It adds values in exactly the
 * order createColumns declares them, then lets the base class append values for the dynamic
 * columns. Adding, removing or reordering a fixed column therefore needs the same change in both
 * methods.
 */
package mobile.touch.repository.document.pricereduction;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.RoundUtils;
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
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.repository.document.DocumentPositionListRepository;

public class PriceReductionDocumentPositionListRepository
	extends DocumentPositionListRepository
{
	/**
	 * Icon id written into the QuantityIconId column of every row; the same value is used for all
	 * lines.
	 */
	private static final Integer QuantityIconId = 1363;
	
	public PriceReductionDocumentPositionListRepository( RepositoryIdentity identity ) throws Exception
	{
		super( identity );
	}
	
	@Override
	protected DataColumnCollection createColumns( List<DynamicColumnProperties> dynamicColumnList )
	{
		// The position of each fixed column here must match the order of the entityValues.add
		// calls in createRow, because rows are loaded by position.
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn priceReductionDocumentLineIdColumn = new DataColumn( "PriceReductionDocumentLineId" );
		columns.add( priceReductionDocumentLineIdColumn );
		
		DataColumn productCatalogEntryIdColumn = new DataColumn( "ProductCatalogEntryId" );
		columns.add( productCatalogEntryIdColumn );

		DataColumn commentColumn = new DataColumn( "Comment" );
		columns.add( commentColumn );
		
		DataColumn quantityColumn = new DataColumn( "Quantity" );
		columns.add( quantityColumn );
		
		DataColumn unitIdColumn = new DataColumn( "UnitId" );
		columns.add( unitIdColumn );
		
		DataColumn startNetPriceColumn = new DataColumn( "StartNetPrice" );
		columns.add( startNetPriceColumn );
		
		DataColumn endNetPriceColumn = new DataColumn( "EndNetPrice" );
		columns.add( endNetPriceColumn );
		
		DataColumn startGrossPriceColumn = new DataColumn( "StartGrossPrice" );
		columns.add( startGrossPriceColumn );
		
		DataColumn endGrossPriceColumn = new DataColumn( "EndGrossPrice" );
		columns.add( endGrossPriceColumn );
		
		DataColumn startNetValueColumn = new DataColumn( "StartNetValue" );
		columns.add( startNetValueColumn );
		
		DataColumn endNetValueColumn = new DataColumn( "EndNetValue" );
		columns.add( endNetValueColumn );
		
		DataColumn startGrossValueColumn = new DataColumn( "StartGrossValue" );
		columns.add( startGrossValueColumn );
		
		DataColumn endGrossValueColumn = new DataColumn( "EndGrossValue" );
		columns.add( endGrossValueColumn );
		
		DataColumn netValueColumn = new DataColumn( "NetValue" );
		columns.add( netValueColumn );
		
		DataColumn grossValueColumn = new DataColumn( "GrossValue" );
		columns.add( grossValueColumn );
		
		DataColumn productNameColumn = new DataColumn( "ProductName" );
		columns.add( productNameColumn );
		
		DataColumn reductionPercentColumn = new DataColumn( "ReductionPercent" );
		columns.add( reductionPercentColumn );
		
		DataColumn startPriceColumn = new DataColumn( "StartPrice" );
		columns.add( startPriceColumn );
		
		DataColumn endPriceColumn = new DataColumn( "EndPrice" );
		columns.add( endPriceColumn );
		
		DataColumn startValueColumn = new DataColumn( "StartValue" );
		columns.add( startValueColumn );
		
		DataColumn endValueColumn = new DataColumn( "EndValue" );
		columns.add( endValueColumn );
		
		DataColumn reductionValueColumn = new DataColumn( "ReductionValue" );
		columns.add( reductionValueColumn );
				
		DataColumn unitColumn = new DataColumn( "Unit" );
		columns.add( unitColumn );
		
		DataColumn quantityIconIdColumn = new DataColumn( "QuantityIconId" );
		columns.add( quantityIconIdColumn );
		
		DataColumn externalNumberColumn = new DataColumn( "ExternalNumber" );
		columns.add( externalNumberColumn );

		DataColumn catalogExternalNumberColumn = new DataColumn( "CatalogExternalNumber" );
		columns.add( catalogExternalNumberColumn );

		// Dynamic columns come after every fixed column, matching loadDynamicColumnListData, which
		// appends its values after the fixed values in createRow.
		this.createDynamicColumns( dynamicColumnList, columns );
		
		return columns;
	}

	@Override
	protected Data createData( Document document, List<DynamicColumnProperties> dynamicColumnList ) throws Exception
	{		
		DataTable dataTable = new DataTable();
		DataColumnCollection columns = this.createColumns( dynamicColumnList );
		
		dataTable.loadColumns( columns );
		
		// The caller must pass a PriceReductionDocument; any other Document subtype makes this
		// cast throw ClassCastException.
		PriceReductionDocument priceReductionDocument = (PriceReductionDocument)document;
				
		List<PriceReductionDocumentLine> lineList = priceReductionDocument.getLines();
				
		for( PriceReductionDocumentLine line : lineList )
		{
			// Master lines never become rows; only the remaining lines are passed on to createRow.
			if( !line.isMasterLine() )
			{
				this.createRow( dataTable, line, dynamicColumnList );
			}
		}
		
		Data data = new Data( dataTable );	
		
		return data;
	}
	
	private void createRow( DataTable dataTable, PriceReductionDocumentLine line, List<DynamicColumnProperties> dynamicColumnList ) throws Exception
	{
		List<Object> entityValues = new ArrayList<Object>();
		
		Integer lineId = line.getPriceReductionDocumentLineId();

		Map<Integer, AttributeValue> simpleAttributes = line.getSimpleAttributes();
		Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = line.getOneOfManyAttributes();
		Map<Integer, AttributeManyOfManyValue> manyOfMany = line.getManyOfManyAttributes();
		BigDecimal quantity = line.getQuantity();
		
		// A line becomes a row only if its quantity is set and above zero; a line with quantity 0
		// or a null quantity is skipped without any error.
		if( quantity != null && quantity.compareTo( BigDecimal.ZERO ) > 0 )
		{
			// The first value goes into PriceReductionDocumentLineId, the first declared column,
			// and each later add fills the next column in turn.
			entityValues.add( lineId );
		
			Integer productCatalogEntryId = line.getProductCatalogEntryId();
			entityValues.add( productCatalogEntryId );
	
			String comment = line.getComment();
			entityValues.add( comment );
			
			// The quantity already checked above fills the Quantity column.
			entityValues.add( quantity );
			
			Integer unitId = line.getUnitId();
			entityValues.add( unitId );
			
			BigDecimal startNetPrice = line.getStartNetPrice();
			entityValues.add( startNetPrice );
			
			BigDecimal endNetPrice = line.getEndNetPrice();
			entityValues.add( endNetPrice );
			
			BigDecimal startGrossPrice = line.getStartGrossPrice();
			entityValues.add( startGrossPrice );
			
			BigDecimal endGrossPrice = line.getEndGrossPrice();
			entityValues.add( endGrossPrice );
			
			BigDecimal startNetValue = line.getStartNetValue();
			entityValues.add( startNetValue );
			
			BigDecimal endNetValue = line.getEndNetValue();
			entityValues.add( endNetValue );
			
			BigDecimal startGrossValue = line.getStartGrossValue();
			entityValues.add( startGrossValue );
			
			BigDecimal endGrossValue = line.getEndGrossValue();
			entityValues.add( endGrossValue );
			
			BigDecimal netValue = line.getNetValue();
			entityValues.add( netValue );
			
			BigDecimal grossValue = line.getGrossValue();
			entityValues.add( grossValue );
			
			String productName = line.getProductName();
			entityValues.add( productName );
			
			BigDecimal reductionPercent = line.getReductionPercent();
			BigDecimal reductionPercentAsFloat;
			
			if( reductionPercent != null )
			{
				// The percentage is divided by DocumentMath.Hundred with four decimal places,
				// rounded with RoundUtils.Round, so the column holds a fraction rather than a
				// percent; a null percentage stays null.
				reductionPercentAsFloat = reductionPercent.divide( DocumentMath.Hundred, 4, RoundUtils.Round );  
			}
			else
			{
				reductionPercentAsFloat = null;
			}
			
			entityValues.add( reductionPercentAsFloat );
			
			BigDecimal startPrice = line.getStartPrice();
			entityValues.add( startPrice );
			
			BigDecimal endPrice = line.getEndPrice();
			entityValues.add( endPrice );
			
			// StartValue, EndValue and ReductionValue are strings taken from the line as they are,
			// unlike the BigDecimal amount columns filled earlier.
			String startValue = line.getStartValue();
			entityValues.add( startValue );
			
			String endValue = line.getEndValue();
			entityValues.add( endValue );
		
			String reductionValue = line.getReductionValue();
			entityValues.add( reductionValue );
			
			String unitName = line.getUnitName();
			entityValues.add( unitName );
			
			// The constant icon id fills the QuantityIconId column, between Unit and
			// ExternalNumber.
			entityValues.add( QuantityIconId );
			
			String productExternalNumber = line.getProductExternalNumber();
			entityValues.add( productExternalNumber );

			String productCatalogExternalNumber = line.getProductCatalogExternalNumber();
			entityValues.add( productCatalogExternalNumber );

			// The product id does not get a fixed column; it is used only when filling the dynamic
			// columns.
			Integer productId = line.getProductId();
			
			// The dynamic column values are worked out from the product, catalog entry and line
			// ids together with the line's three attribute maps read at the start of the method.
			this.loadDynamicColumnListData( dynamicColumnList, entityValues, productId, productCatalogEntryId, lineId, null, simpleAttributes, 
					oneOfManyAttributes, manyOfMany );

			// The row is loaded only after the fixed and dynamic values are complete, so the value
			// count matches the column count.
			dataTable.loadDataRow( entityValues.toArray() );
		}
	}
}
