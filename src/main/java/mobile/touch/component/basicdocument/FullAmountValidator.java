/*
 * Flags a document line whose quantity is not a whole number in the unit named by the document's
 * verification parameter. validate converts the line's pseudo quantity into that unit and passes
 * when the result has no fractional part. Equality uses the product id read from the DataRow at
 * construction.
 */
package mobile.touch.component.basicdocument;

import zallatia.data.DataRow;

import java.math.BigDecimal;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;

public class FullAmountValidator implements IValidator
{
	//region Constants
	public static final String ProductIdMapping = "ProductId";
	 //endregion

	//region Fields
	private Document _document;
	private DataRow _dataRow;
	private DocumentLine _line;
	private Integer _productId;

	//endregion

	//region Constructors
	public FullAmountValidator(DocumentLine line, DataRow selectedRow, Document document)
	
	{
		_line = line;
		_document = document;
		_dataRow = selectedRow;
		
		if(_dataRow != null)
		{
			// Read only when a row is given, so validators built without a row keep a null product
			// id.
			_productId = _dataRow.getValueAsInt(ProductIdMapping);
		}
	}

	//endregion	
	
	//region Public Methods	
	@Override
	public boolean validate() throws Exception 
	{
		BigDecimal amount = _line.getPseudoQuantity();
		Integer verificationOfFullAmounts = _document.getMeasureUnitForVerificationFullAmountAppParameterValue();
		boolean result = true;
		
		BigDecimal fullAmount = _line.calculateQuantityFromPsuedo(amount, verificationOfFullAmounts, null);
		// When the conversion returns null, the result stays true.
		if(fullAmount != null)
		{
			// Example: 2.5 leaves remainder 0.5 and fails; 3.00 leaves 0.00, which compareTo
			// treats as zero, so it passes.
			BigDecimal decimal = fullAmount.remainder(BigDecimal.ONE);
			 int compareTo = decimal.compareTo(BigDecimal.ZERO);
			
			if (compareTo == 0) 
			{
				result =  true;
			}
			else 
			{
				result = false;
			}
		}
		
		return result;
	}

	@Override
	public boolean equals(Object o) 
	{
		boolean result = false;
		if (o instanceof FullAmountValidator) 
		{
			FullAmountValidator validator = (FullAmountValidator) o;
			Integer productId = validator.getProductId();
			// The other validator's id must be non-null, so two validators with null ids, such as
			// ones built without a row, are never equal.
			if (productId != null && productId.equals(_productId))
			{
				result = true;
			}
		}

		return result;
	}

	@Override
	public DataRow getDataRow() 
	{
		return _dataRow;
	}

	public Integer getProductId()
	{
		return _productId;
	}

	@Override
	public Object getValidateObject()
	{
		return _line;
	}
	//endregion

}
