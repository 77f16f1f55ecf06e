/*
 * Checks whether a document line may keep a chosen product instance, depending on whether the
 * document's definition decrements or increments inventory state. The constructor reads the action
 * type from the line's document definition and, when a row is given, the instance id from its
 * ProductInstanceId column. validate() then tests the line's undeleted flag and inventory pseudo
 * quantity. Instances with the same non-null instance id compare equal.
 */
package mobile.touch.component.basicdocument;

import zallatia.data.DataRow;

import java.math.BigDecimal;

import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;

public class ProductInstanceInInventoryValidator
		implements IValidator
{
	private static final String PRODUCT_INSTANCE_ID = "ProductInstanceId";

	private DocumentLine _documentLine;
	private DataRow _dataRow;
	private InventoryDocumentActionType _inventoryDocumentActionType;
	private Integer _productInstanceId;

	public ProductInstanceInInventoryValidator(DocumentLine documentLine, DataRow selectedRow)
	{
		_documentLine = documentLine;
		_dataRow = selectedRow;
		_inventoryDocumentActionType = _documentLine.getDocument().getDocumentDefinition()
				.getInventoryDocumentActionType();
		if (_dataRow != null)
		{
			// When the row is null the id stays null. Such a validator equals no other validator,
			// itself included.
			_productInstanceId = _dataRow.getValueAsInt(PRODUCT_INSTANCE_ID);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = false;
		if (o instanceof ProductInstanceInInventoryValidator)
		{
			ProductInstanceInInventoryValidator validator = (ProductInstanceInInventoryValidator)o;
			Integer productInstanceId = validator.getProductInstanceId();
			if (productInstanceId != null && productInstanceId.equals(this._productInstanceId))
				result = true;
		}
		return result;
	}

	@Override
	public DataRow getDataRow()
	{
		return _dataRow;
	}

	public Integer getProductInstanceId()
	{
		return _productInstanceId;
	}

	@Override
	public Object getValidateObject()
	{
		return _documentLine;
	}

	@Override
	public boolean validate()
		throws Exception
	{
		boolean result = false;
		switch (_inventoryDocumentActionType)
		{
		case DecrementState:
			// Decrement passes when isLineUndeleted(true) is false or the pseudo quantity is above
			// zero. For example, a quantity of 0 fails here but passes the increment branch.
			if (!_documentLine.isLineUndeleted(true) ||
				(_documentLine.getInventoryPseudoQuantity() != null && _documentLine.getInventoryPseudoQuantity()
						.compareTo(BigDecimal.ZERO) > 0))
			{
				result = true;
			}
			break;
		case IncrementState:
			// Increment accepts a null pseudo quantity or one equal to zero. compareTo ignores
			// scale, so 0.00 counts as zero.
			if (!_documentLine.isLineUndeleted(true) ||
				_documentLine.getInventoryPseudoQuantity() == null || _documentLine.getInventoryPseudoQuantity()
						.compareTo(BigDecimal.ZERO) == 0)
			{
				result = true;
			}
			break;
		// Action types other than these two always pass.
		default:
			result = true;
			break;
		}
		return result;
	}
}
