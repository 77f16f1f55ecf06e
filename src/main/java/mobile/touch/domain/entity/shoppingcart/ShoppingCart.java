package mobile.touch.domain.entity.shoppingcart;

import android.support.annotation.NonNull;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.TouchEntityOperation;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.shoppingcart.ShoppingCartDefinitionRepository;
import mobile.touch.repository.shoppingcart.ShoppingCartElementRepository;

/**
 * Entity class used to store a shopping-cart.
 */
public class ShoppingCart
		extends TouchEntityElement {

	private static final Entity ENTITY = new Entity(EntityType.ShoppingCart.getValue());

	String _name;
	/**
	 * Map from product id to element. The getter returns this live map, not a copy.
	 */
	Map<Integer, ShoppingCartElement> _shoppingCartElements = new HashMap<>();
	private int _shoppingCartDefinitionId;
	private int _productTypeId;
	private Collection<Integer> _availableDocumentDefintionIdCollection;

	/**
	 * New ShoppingCart.
	 */
	public ShoppingCart() {
		super(ENTITY);
	}

	/**
	 * Method builds new <see cref="ShoppingCart" /> instance.
	 *
	 * @param shoppingCartDefinitionId Shopping-cart definition id.
	 * @param productTypeId            Product type id.
	 * @param name                     Name.
	 * @return New <see cref="ShoppingCart" /> instance.
	 */
	public static ShoppingCart build(int shoppingCartDefinitionId, int productTypeId, String name) {
		ShoppingCart shoppingCart = new ShoppingCart();

		shoppingCart._shoppingCartDefinitionId = shoppingCartDefinitionId;
		shoppingCart._productTypeId = productTypeId;
		shoppingCart._name = name;

		return shoppingCart;
	}

	/**
	 * Adds shopping-cart elements to shopping-cart.
	 *
	 * @param shoppingCartElements Shopping cart elements.
	 */
	public void addShoppingCartElements(Map<Integer, ShoppingCartElement> shoppingCartElements) {
		// Entries with an existing product id are replaced. Nothing is persisted and no
		// property-change event is fired here.
		_shoppingCartElements.putAll(shoppingCartElements);
	}

	/**
	 * Gets shopping-cart elements.
	 *
	 * @return Shopping cart elements.
	 */
	public Map<Integer, ShoppingCartElement> getShoppingCartElements() {
		return _shoppingCartElements;
	}

	/**
	 * Clears shopping-cart.
	 */
	@TouchEntityOperation
	public void clear()
			throws Exception {
		// When the cart is already empty this does nothing: no repository calls, no
		// property-change events and no manager callback.
		if (!this._shoppingCartElements.isEmpty()) {
			ShoppingCartElementRepository shoppingCartElementRepository = (ShoppingCartElementRepository) RepositoryFactory
					.getInstance()
					.getEntityRepository(EntityType.ShoppingCartElement.getValue());

			// Each element is marked Deleted and passed to the repository before the map is
			// emptied. Clearing the map first would leave the stored elements undeleted.
			for (ShoppingCartElement shoppingCartElement : this._shoppingCartElements.values()) {
				shoppingCartElement.setState(EntityState.Deleted);
				shoppingCartElementRepository.modify(shoppingCartElement);
			}

			this._shoppingCartElements.clear();

			this.onPropertyChange("Quantity", getQuantity());
			this.onPropertyChange("QuantityText", getQuantityText());

			ShoppingCartManager.getInstance().afterClearShoppingCart();
		}
	}

	/**
	 * Gets the collection of ids of the available documents types.
	 *
	 * @return Collection of document types ids.
	 */
	public Collection<Integer> getAvailableDocumentDefintionIdCollection()
			throws Exception {
		// The result is loaded on the first call and cached. If the repository returns null, it is
		// queried again on the next call.
		if (this._availableDocumentDefintionIdCollection == null) {
			ShoppingCartDefinitionRepository shoppingCartDefinitionRepository = new ShoppingCartDefinitionRepository();
			this._availableDocumentDefintionIdCollection = shoppingCartDefinitionRepository
					.getAvailableDocumentDefintionIdCollection(this._shoppingCartDefinitionId);
		}

		return this._availableDocumentDefintionIdCollection;
	}

	/**
	 * Method gets the product type id.
	 *
	 * @return Product type id.
	 */
	public Integer getProductTypeId() {
		return this._productTypeId;
	}

	/**
	 * Gets quantity.
	 *
	 * @return Quantity.
	 */
	public int getQuantity() {
		// This counts distinct products, not units. Two products with quantity 5 each give 2.
		return this._shoppingCartElements.size();
	}

	/**
	 * Sets quantity.
	 *
	 * @param quantity Quantity.
	 */
	public void setQuantity(int quantity) {
		// There is no implementation for this method because property "Quantity" is read only.
	}

	/**
	 * Gets quantity text.
	 *
	 * @return Quantity text.
	 */
	public String getQuantityText() {
		return String.valueOf(this.getQuantity());
	}

	/**
	 * Sets quantity text.
	 *
	 * @param quantityText Quantity text.
	 */
	public void setQuantityText(String quantityText) {
		// There is no implementation for this method because property "QuantityText" is read only.
	}

	/**
	 * Gets shopping-cart definition id.
	 *
	 * @return Shopping-cart definition id.
	 */
	public int getShoppingCartDefinitionId() {
		return this._shoppingCartDefinitionId;
	}

	/**
	 * Gets the <see cref="ShoppingCartElement" /> that reference the product with given id.
	 *
	 * @param productId Product Id.
	 * @return If exists, returns entity the <see cref="ShoppingCartElement" /> that reference the product with given id;
	 * otherwise returns null.
	 */
	public ShoppingCartElement getShoppingCartElement(int productId) {
		return this._shoppingCartElements.get(productId);
	}

	/**
	 * Checks if exists <see cref="ShoppingCartElement" /> that reference the product with given id.
	 *
	 * @param productId Product id.
	 * @return If exists, returns true; otherwise returns false.
	 */
	public boolean existsShoppingCartElement(Integer productId) {
		return this._shoppingCartElements.containsKey(productId);
	}

	/**
	 * Modifies <see cref="ShoppingCartElement" />.
	 *
	 * @param shoppingCartElement Modified ShoppingCartElement.
	 * @throws Exception Throws Exception.
	 */
	public void modifyShoppingCartElement(@NonNull final ShoppingCartElement shoppingCartElement)
			throws Exception {
		ShoppingCartElement shoppingCartElementToUpdate;
		int productId = shoppingCartElement.getProductId();

		// Elements are keyed by product id, so a cart holds at most one element per product.
		shoppingCartElementToUpdate = this._shoppingCartElements.get(productId);

		// A new product stores the passed instance itself. An existing product keeps its stored
		// instance and copies the new values into it, so references already held to that element
		// stay current.
		if (shoppingCartElementToUpdate == null) {
			this._shoppingCartElements.put(productId, shoppingCartElement);
		}
		else {
			shoppingCartElementToUpdate.updateValues(shoppingCartElement);
		}

		// These property names must match the getQuantity and getQuantityText accessors.
		this.onPropertyChange("Quantity", this.getQuantity());
		this.onPropertyChange("QuantityText", this.getQuantityText());
	}

	/**
	 * Refreshes shopping-cart. Remove all shopping-cart elements which have Quantity equal 0 (or lower).
	 */
	@TouchEntityOperation
	public void refresh()
			throws Exception {
		ShoppingCartElementRepository shoppingCartElementRepository = (ShoppingCartElementRepository) RepositoryFactory
				.getInstance()
				.getEntityRepository(EntityType.ShoppingCartElement.getValue());

		// The explicit iterator is needed because entryIterator.remove() is the only way to drop
		// entries while looping without a ConcurrentModificationException.
		Iterator<Map.Entry<Integer, ShoppingCartElement>> entryIterator = this._shoppingCartElements.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<Integer, ShoppingCartElement> entry = entryIterator.next();
			ShoppingCartElement shoppingCartElement = entry.getValue();
			BigDecimal quantity = shoppingCartElement.getQuantity();

			// A null quantity is treated like zero, so such elements are deleted too.
			if ((quantity == null) || (quantity.signum() <= 0)) {
				shoppingCartElement.setState(EntityState.Deleted);
				shoppingCartElementRepository.modify(shoppingCartElement);

				entryIterator.remove();
			}
		}

		this.onPropertyChange("Quantity", this.getQuantity());
		this.onPropertyChange("QuantityText", this.getQuantityText());
	}

	/**
	 * Removes <see cref="ShoppingCartElement" />.
	 *
	 * @param shoppingCartElement Removed ShoppingCartElement.
	 * @throws Exception Throws Exception.
	 */
	public void removeShoppingCartElement(@NonNull final ShoppingCartElement shoppingCartElement)
			throws Exception {
		ShoppingCartElement shoppingCartElementToRemove;
		int productId = shoppingCartElement.getProductId();

		// The element found by product id is the one removed and notified, which may be a
		// different instance from the argument.
		shoppingCartElementToRemove = this._shoppingCartElements.get(productId);

		if (shoppingCartElementToRemove != null) {
			this._shoppingCartElements.remove(productId);
			shoppingCartElementToRemove.remove();
		}

		// These events are fired even when no element matched the product id.
		this.onPropertyChange("Quantity", this.getQuantity());
		this.onPropertyChange("QuantityText", this.getQuantityText());
	}

}
