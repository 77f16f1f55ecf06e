/*
 * Single callback for applying a shopping cart, which may throw any exception.
 */
package mobile.touch.domain.entity.document;

public interface OnApplyShoppingCart
{
	void applyShoppingCart() throws Exception;
}
