/*
 * Keeps a single shared set of shopping carts, one per cart definition, and decides which cart and
 * product the current screen is working on. `initialize` loads the carts and their stored elements
 * and builds two lookup tables: product type to cart definition, and document definition to cart
 * definition. Each `EntityData` entry point calls `prepareData` first, which resets part of the
 * state and then resolves the current cart and product. The cart and element methods then act on
 * that state. `initialize` must run before any method that reads `_shoppingCarts` or the lookup
 * tables, because they stay null until then.
 */
package mobile.touch.domain.entity.shoppingcart;

import android.support.annotation.NonNull;
import android.util.SparseIntArray;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.shoppingcart.ShoppingCartDefinitionRepository;
import mobile.touch.repository.shoppingcart.ShoppingCartElementRepository;

public class ShoppingCartManager extends TouchEntityElement
{
	/**
	 * Kept `volatile` so the double-checked locking in `getInstance` never hands out a half-built
	 * instance.
	 */
	private static volatile ShoppingCartManager _INSTANCE;

	private static final String APPLY_BUTTON_TEXT =
			Dictionary.getInstance().translate("a245afe6-b749-4779-9f43-e1843c5c23d6", "Zastosuj", ContextType.UserMessage);
	private static final String FINALIZE_BUTTON_TEXT =
			Dictionary.getInstance().translate("3aa18096-8559-4b75-a2ac-4454ffb8e8be", "Finalizuj", ContextType.UserMessage);
	private static final Entity ENTITY = EntityType.ShoppingCartManager.getEntity();

	/**
	 * The cart the last `prepareData` call resolved; null when no cart matched.
	 */
	private ShoppingCart _currentShoppingCart;
	private ProductCatalogEntry _productCatalogEntry;
	private Integer _productId;
	/**
	 * Carts keyed by cart definition id, replaced as a whole on each `initialize`.
	 */
	private Map<Integer, ShoppingCart> _shoppingCarts;
	/**
	 * Product type id to cart definition id; if two carts share a product type, the one iterated
	 * last wins.
	 */
	private Map<Integer, Integer> _productTypeCrossShoppingCartDefinition;
	/**
	 * Document definition id to cart definition id. As a `SparseIntArray`, it returns 0 for an
	 * unknown key rather than null.
	 */
	private SparseIntArray _documentDefinitionCrossShoppingCartDefinition;
	/**
	 * Set only by the `ShoppingCartManager` context of `prepareData`, and kept through later cart
	 * or element contexts.
	 */
	private boolean _inDocumentContext;
	private boolean _isInDocumentWithSetPromotion;

	private AfterRemoveShoppingCartElement _afterRemoveShoppingCartElement;

	//region Constructors

	private ShoppingCartManager()
	{
		super(ENTITY);
	}

	//endregion

	//region Methods

	public static ShoppingCartManager getInstance()
	{
		// Unsynchronized first check keeps the common path lock-free; the second check inside the
		// lock stops two threads from both creating an instance.
		if (_INSTANCE == null)
		{
			synchronized (ShoppingCartManager.class)
			{
				if (_INSTANCE == null)
				{
					_INSTANCE = new ShoppingCartManager();
				}
			}
		}

		return _INSTANCE;
	}

	//region Internal

	private enum PrepareDataContext
	{
		ShoppingCartManager,
		ShoppingCart,
		ShoppingCartElement
	}

	//endregion

	//region Interface

	public void clearCart(Integer shoppingCartDefinitionId) throws Exception
	{
		// Unknown ids are ignored; the cart itself decides what clearing means.
		ShoppingCart shoppingCart = _shoppingCarts.get(shoppingCartDefinitionId);
		if (shoppingCart != null)
		{
			shoppingCart.clear();
		}
	}

	public boolean existsShoppingCartElement(Integer cartId, Integer productId) throws Exception
	{
		boolean result = false;

		ShoppingCart cart = getShoppingCart(cartId);

		if (cart != null)
		{
			result = cart.existsShoppingCartElement(productId);
		}

		return result;
	}

	public String getActionButtonText()
	{
		return _inDocumentContext ?
				APPLY_BUTTON_TEXT
				:
				FINALIZE_BUTTON_TEXT;
	}

	/**
	 * Returned as 1 or 0 instead of a boolean, like the other `getCan...` methods.
	 */
	public int getCanAddToShoppingCart()
	{
		return _currentShoppingCart == null ? 0 : 1;
	}

	public int getCanShowShoppingCart() throws Exception
	{
		if (_inDocumentContext)
		{
			// Inside a document, the cart is shown only once it holds something, and never for a
			// set-promotion document.
			if (_currentShoppingCart != null && _currentShoppingCart.getQuantity() > 0 && !_isInDocumentWithSetPromotion)
			{
				return 1;
			}

			return 0;
		}
		else
		{
			return _currentShoppingCart != null ? 1 : 0;
		}
	}

	public int getInDocumentContext()
	{
		return isInDocumentContext() ? 1 : 0;
	}

	public ShoppingCart getShoppingCart(EntityData entityData) throws Exception
	{
		this.prepareData(entityData, PrepareDataContext.ShoppingCart);

		return this.getShoppingCart();
	}

	public ShoppingCart getShoppingCart() throws Exception
	{
		return _currentShoppingCart;
	}

	public ShoppingCart getShoppingCart(int shoppingCartDefinitionId) throws Exception
	{
		return _shoppingCarts.get(shoppingCartDefinitionId);
	}

	public ShoppingCartElement getShoppingCartElement(EntityData entityData) throws Exception
	{
		this.prepareData(entityData, PrepareDataContext.ShoppingCartElement);

		return this.getShoppingCartElement();
	}

	public ShoppingCartElement getShoppingCartElement(Integer cartId, Integer productId) throws Exception
	{
		ShoppingCartElement shoppingCartElement;

		shoppingCartElement = getElement(cartId, productId);

		return shoppingCartElement;
	}

	public ShoppingCartElement getShoppingCartElement() throws Exception
	{
		ShoppingCartElement shoppingCartElement = null;

		if (_currentShoppingCart != null && _productId != null)
		{
			shoppingCartElement = getElement(_productId);
		}

		return shoppingCartElement;
	}

	public Integer getShoppingCartIdByProductTypeId(Integer productTypeId) throws Exception
	{
		// Returns 0 when no cart has the product type. If several match, the first in map
		// iteration order wins.
		Integer result = 0;

		for (Map.Entry<Integer, ShoppingCart> entry : _shoppingCarts.entrySet())
		{
			ShoppingCart shoppingCart = entry.getValue();

			if (shoppingCart.getProductTypeId().equals(productTypeId))
			{
				result = shoppingCart.getShoppingCartDefinitionId();
				break;
			}
		}

		return result;
	}

	public ShoppingCartManager getShoppingCartManager(EntityData entityData) throws Exception
	{
		// Wipes all cached state, including the document flags, before resolving from
		// `entityData`.
		prepareData(entityData, PrepareDataContext.ShoppingCartManager);

		return getInstance();
	}

	public void initialize() throws Exception
	{
		ShoppingCartDefinitionRepository shoppingCartDefinitionRepository = new ShoppingCartDefinitionRepository();
		ShoppingCartElementRepository shoppingCartElementRepository = (ShoppingCartElementRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ShoppingCartElement.getValue());

		Map<Integer, ShoppingCart> shoppingCarts = shoppingCartDefinitionRepository.createShoppingCarts();

		_productTypeCrossShoppingCartDefinition = new HashMap<>();

		for (ShoppingCart shoppingCart : shoppingCarts.values())
		{
			Integer shoppingCartDefinitionId = shoppingCart.getShoppingCartDefinitionId();

			// An old cart whose definition id reappears is dropped from the old map so the
			// clearing loop below skips it. For example, old ids {1,2} and new ids {2,3}: 2 is
			// removed, only cart 1 is cleared, and the map becomes {2,3}.
			if (_shoppingCarts != null && _shoppingCarts.containsKey(shoppingCartDefinitionId))
			{
				_shoppingCarts.remove(shoppingCartDefinitionId);
			}

			_productTypeCrossShoppingCartDefinition.put(shoppingCart.getProductTypeId(), shoppingCartDefinitionId);

			Map<Integer, ShoppingCartElement> shoppingCartElements = shoppingCartElementRepository.getShoppingCartElements(shoppingCart.getShoppingCartDefinitionId());

			// Each new cart is filled with the elements stored in the repository for its
			// definition.
			shoppingCart.addShoppingCartElements(shoppingCartElements);
		}

		_documentDefinitionCrossShoppingCartDefinition = shoppingCartDefinitionRepository.findShoppingCartDefinitionAvailableDocumentType();

		if (_shoppingCarts != null)
		{
			for (ShoppingCart shoppingCart : _shoppingCarts.values())
			{
				shoppingCart.clear();
			}
		}

		// Swapped in only after the old carts are handled, so the loops above still see the
		// previous map.
		_shoppingCarts = shoppingCarts;
		_currentShoppingCart = null;
		_productCatalogEntry = null;
		_productId = null;
		_inDocumentContext = false;
		_afterRemoveShoppingCartElement = null;
		_isInDocumentWithSetPromotion = false;
	}

	public void clear() throws Exception
	{
		// Empties the maps in place rather than nulling them. Later lookups find nothing until
		// `initialize` runs again. `_productId` and `_inDocumentContext` keep their values.
		_currentShoppingCart = null;
		_productCatalogEntry = null;
		_shoppingCarts.clear();
		_productTypeCrossShoppingCartDefinition.clear();
		_documentDefinitionCrossShoppingCartDefinition.clear();
		_afterRemoveShoppingCartElement = null;
		_isInDocumentWithSetPromotion = false;
	}

	public boolean isInDocumentContext()
	{
		return _inDocumentContext;
	}

	public void modifyShoppingCart(Integer shoppingCartDefinitionId, Integer productId, BigDecimal quantity, Integer unitId, boolean addQuantity) throws Exception
	{
		// Never null: `getElement` builds an empty element when the product is not in the cart.
		ShoppingCartElement element = getShoppingCartElement(shoppingCartDefinitionId, productId);

		if(unitId == null)
		{
			// A null unit means keep the element's current unit.
			unitId = element.getUnitId();
		}

		boolean existsElement = existsShoppingCartElement(shoppingCartDefinitionId, productId);

		// When the product is already in the cart under another unit, the quantity goes through
		// `calculateQuantityForUnit` and the stored unit stays as it was. A null result leaves the
		// element untouched.
		if(existsElement && !element.getUnitId().equals(unitId))
		{
			BigDecimal calculatedQuantity = element.calculateQuantityForUnit(quantity, unitId);

			if(calculatedQuantity != null)
			{
				BigDecimal newQuantity = addQuantity ? element.getQuantity().add(calculatedQuantity) : calculatedQuantity;
				element.setQuantity(newQuantity);
				element.persist();
			}
		}
		else
		{
			// A new element, or one in the same unit, takes the given unit only if the product
			// offers it; otherwise nothing is saved.
			Map<Integer, ProductUnit> units = element.getProductUnits();

			if(units.containsKey(unitId))
			{
				// For example, a stored quantity of 3 plus 2 gives 5 when `addQuantity` is true,
				// and 2 when it is false.
				BigDecimal newQuantity = addQuantity ? element.getQuantity().add(quantity) : quantity;
				element.setQuantity(newQuantity);
				element.setUnitId(unitId);
				element.persist();
			}
		}
	}

	public void modifyShoppingCartElement(@NonNull ShoppingCartElement shoppingCartElement) throws Exception
	{
		int shoppingCartDefinitionId = shoppingCartElement.getShoppingCartDefinitionId();

		ShoppingCart shoppingCart = _shoppingCarts.get(shoppingCartDefinitionId);

		if (shoppingCart != null)
		{
			shoppingCart.modifyShoppingCartElement(shoppingCartElement);
		}
	}

	// Resets the state for the given context, then resolves the current cart and product from the entity data.
	public void prepareData(EntityData entityData, PrepareDataContext context) throws Exception
	{
		switch (context)
		{
			case ShoppingCartManager:
				_currentShoppingCart = null;
				_productCatalogEntry = null;
				_productId = null;
				_inDocumentContext = false;
				_isInDocumentWithSetPromotion = false;
				break;

			case ShoppingCart:
				_currentShoppingCart = null;
				_productCatalogEntry = null;
				_productId = null;
				break;

			case ShoppingCartElement:
				_productCatalogEntry = null;
				_productId = null;
				break;

			default:
				break;
		}

		if (entityData != null)
		{
			// Runs in every context when data is given, so it overwrites any cart kept by the
			// reset above, possibly with null.
			_currentShoppingCart = (ShoppingCart)entityData.getFirstElement(EntityType.ShoppingCart.getEntity());
			_productCatalogEntry = (ProductCatalogEntry)entityData.getFirstElement(EntityType.ProductCatalogEntry.getEntity());

			Integer documentDefinitionId = (Integer)entityData.getValue(EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId");

			if (context == PrepareDataContext.ShoppingCartManager)
			{
				_inDocumentContext = documentDefinitionId != null;
			}

			// The document branch runs only in the manager context. Later cart or element calls
			// inside a document take the product branch below.
			if (_inDocumentContext && context == PrepareDataContext.ShoppingCartManager)
			{
				// The key is non-null here because `_inDocumentContext` was just set from it. An
				// unmapped document definition yields 0, which is then looked up as a cart id.
				int shoppingCartDefinitionId = _documentDefinitionCrossShoppingCartDefinition.get(documentDefinitionId);

				if (_currentShoppingCart == null)
				{
					_currentShoppingCart = _shoppingCarts.get(shoppingCartDefinitionId);
				}

				BasicDocument basicDocument = (BasicDocument)entityData.getFirstElement(EntityType.BasicDocument.getEntity());

				// Falls back to the generic document entity when no `BasicDocument` is present.
				if (basicDocument == null)
				{
					basicDocument = (BasicDocument)entityData.getFirstElement(EntityType.Document.getEntity());
				}

				_isInDocumentWithSetPromotion = basicDocument != null && basicDocument.getIsSetPromotion() == 1;
			}
			else
			{
				Integer productTypeId;

				// A catalog entry supplies both the type and the product; otherwise both come as
				// raw values from the entity data and may be null.
				if (_productCatalogEntry != null)
				{
					productTypeId = _productCatalogEntry.getProductTypeId();
					_productId = _productCatalogEntry.getProductId();
				}
				else
				{
					productTypeId = (Integer)entityData.getValue(EntityType.ProductCatalog.getEntity(), "ContainsProductTypeId");
					_productId = (Integer)entityData.getValue(EntityType.Product.getEntity(), "ProductId");
				}

				// A cart found directly in the entity data takes precedence over the product-type
				// lookup.
				if (_currentShoppingCart == null && productTypeId != null)
				{
					Integer shoppingCartDefinitionId = _productTypeCrossShoppingCartDefinition.get(productTypeId);

					if (shoppingCartDefinitionId != null)
					{
						_currentShoppingCart = _shoppingCarts.get(shoppingCartDefinitionId);
					}
				}
			}
		}
	}

	public void removeShoppingCartElement(@NonNull ShoppingCartElement shoppingCartElement) throws Exception
	{
		int shoppingCartDefinitionId = shoppingCartElement.getShoppingCartDefinitionId();

		ShoppingCart shoppingCart = _shoppingCarts.get(shoppingCartDefinitionId);

		if (shoppingCart != null)
		{
			shoppingCart.removeShoppingCartElement(shoppingCartElement);

			// The callback fires only when the owning cart was found.
			if (_afterRemoveShoppingCartElement != null)
			{
				_afterRemoveShoppingCartElement.afterRemove();
			}
		}
	}

	public void removeShoppingCartElement(Integer shoppingCartDefinitionId, Integer productId) throws Exception
	{
		ShoppingCartElement element = getShoppingCartElement(shoppingCartDefinitionId, productId);

		// `getElement` always returns an element, building one if needed, so the removal is always
		// passed on.
		if (element != null)
		{
			removeShoppingCartElement(element);
		}
	}

	public void afterClearShoppingCart() throws Exception
	{
		// Only fires the registered callback; the caller must clear the cart itself before calling
		// this.
		if (this._afterRemoveShoppingCartElement != null)
		{
			this._afterRemoveShoppingCartElement.afterRemove();
		}
	}

	public void setAfterRemoveShoppingCartElement(AfterRemoveShoppingCartElement afterRemoveShoppingCartElement)
	{
		_afterRemoveShoppingCartElement = afterRemoveShoppingCartElement;
	}

	//endregion

	//region Private methods

	private ShoppingCartElement getElement(Integer productId) throws Exception
	{
		// Needs `_currentShoppingCart` to be non-null; `getShoppingCartElement()` checks this
		// before calling.
		ShoppingCartElement shoppingCartElement = _currentShoppingCart.getShoppingCartElement(productId);

		if (shoppingCartElement == null)
		{
			// Built with null third and fourth arguments when the product is not in the cart yet.
			shoppingCartElement = ShoppingCartElement.build(productId, _currentShoppingCart.getShoppingCartDefinitionId(), null, null);
		}
		else
		{
			// Hands out a clone rather than the element stored in the cart.
			shoppingCartElement = (ShoppingCartElement)shoppingCartElement.clone();
		}

		return shoppingCartElement;
	}

	private ShoppingCartElement getElement(Integer cartId, Integer productId) throws Exception
	{
		ShoppingCartElement shoppingCartElement = null;

		ShoppingCart cart = getShoppingCart(cartId);
		if (cart != null)
		{
			shoppingCartElement = cart.getShoppingCartElement(productId);
		}

		if (shoppingCartElement == null)
		{
			// Also used when `cartId` matches no cart, so the built element carries that id
			// anyway.
			shoppingCartElement = ShoppingCartElement.build(productId, cartId, null, null);
		}
		else
		{
			shoppingCartElement = (ShoppingCartElement)shoppingCartElement.clone();
		}

		return shoppingCartElement;
	}

	//endregion

	//endregion
}
