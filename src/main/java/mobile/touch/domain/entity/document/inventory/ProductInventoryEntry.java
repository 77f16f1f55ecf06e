/*
 * Immutable holder for one inventory entry: its id, product, product instance and two quantities,
 * a plain one and a locked one.
 */
package mobile.touch.domain.entity.document.inventory;

import java.math.BigDecimal;

public class ProductInventoryEntry
{
	private final Integer _inventoryEntryId;
	private final Integer _productId;
	private final Integer _productInstanceId;
	
	private final BigDecimal _inventoryPseudoQuantity;	
	private final BigDecimal _lockedInventoryPseudoQuantity;
	
	public ProductInventoryEntry(Integer inventoryEntryId, Integer productId, Integer productInstanceId,
		BigDecimal inventoryPseudoQuantity, BigDecimal lockedPseudoQuantity)
	{
		_inventoryEntryId = inventoryEntryId;
		_productId = productId;
		_productInstanceId = productInstanceId;
		_inventoryPseudoQuantity = inventoryPseudoQuantity;
		_lockedInventoryPseudoQuantity = lockedPseudoQuantity;
	}

	public Integer getInventoryEntryId()
	{
		return _inventoryEntryId;
	}

	/**
	 * Picks the quantity by the flag: an entry built with 10 and 3 returns 10 when
	 * documentDecreaseState is true and 3 when it is false.
	 */
	public BigDecimal getInventoryPseudoQuantity(boolean documentDecreaseState)
	{
		return (documentDecreaseState) ? _inventoryPseudoQuantity : _lockedInventoryPseudoQuantity;
	}

	public Integer getProductId()
	{
		return _productId;
	}

	public Integer getProductInstanceId()
	{
		return _productInstanceId;
	}
}
