package mobile.touch.domain.entity.shoppingcart;

/**
 * Interface responsible for calling the methods after removing the {@link ShoppingCartElement} from a shopping-cart.
 */
public interface AfterRemoveShoppingCartElement
{
	/**
	 * Method is called after removing the {@link ShoppingCartElement} from a shopping-cart.
	 * @throws Exception Throws Exceptions.
	 */
	void afterRemove() throws Exception;
}
