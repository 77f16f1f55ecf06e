package mobile.touch.domain.entity.inventory;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.product.Product;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.product.ProductCatalogEntryRepository;

/**
 * Inventory entry whose attribute values are stored per entry, while the set of attributes
 * available to it is chosen by its inventory type.
 */
public class InventoryEntry extends AttributeSupportBaseEntityElement
{
	//#region Class Members
	
	private static final Entity _entity;
	
	//#endregion
	
	//#region Members
	
	private Date _entryDate;
	
	private Integer _entryEntityElementId;
	
	private Integer _entryEntityId;
	
	private Boolean _exitIsReserved;
	
	private Integer _inventoryEntityElementId;
	
	private Integer _inventoryEntityId;
	
	private Integer _inventoryEntryId;
	
	private InventoryEntryRepository _inventoryEntryRepository;
	
	private Integer _inventoryTypeId;
	
	private Product _product;
	
	private Integer _productInstanceId;
	
	/**
	 * Has no setter; it is filled only by loadProductProperties, so it stays null until that
	 * method has found the product.
	 */
	private Integer _productTypeIconId;
	
	private BigDecimal _quantity;
	
	private String _serialNumber;
	
	//#endregion
	
	//#region Constructor
	
	static
	{
		_entity = new Entity(EntityType.InventoryEntry.getValue());
	}
	
	/**
	 * Inventory entry constructor without parameters.
	 */
	public InventoryEntry()
	{
		super(_entity, null);
	}
	
	//#endregion
	
	//#region Getters & setters
	
	public Date getEntryDate()
	{
		return _entryDate;
	}
	
	public void setEntryDate(Date entryDate)
	{
		this._entryDate = entryDate;
	}
	
	public Integer getEntryEntityElementId()
	{
		return _entryEntityElementId;
	}
	
	public void setEntryEntityElementId(Integer entryEntityElementId)
	{
		this._entryEntityElementId = entryEntityElementId;
	}
	
	public Integer getEntryEntityId()
	{
		return _entryEntityId;
	}
	
	public void setEntryEntityId(Integer entryEntityId)
	{
		this._entryEntityId = entryEntityId;
	}
	
	public Boolean getExitIsReserved()
	{
		return _exitIsReserved;
	}

	public void setExitIsReserved(Boolean exitIsReserved)
	{
		this._exitIsReserved = exitIsReserved;
	}

	public Integer getInventoryEntityElementId()
	{
		return _inventoryEntityElementId;
	}
	
	public void setInventoryEntityElementId(Integer inventoryEntityElementId)
	{
		this._inventoryEntityElementId = inventoryEntityElementId;
	}
	
	public Integer getInventoryEntityId()
	{
		return _inventoryEntityId;
	}
	
	public void setInventoryEntityId(Integer inventoryEntityId)
	{
		this._inventoryEntityId = inventoryEntityId;
	}
	
	/**
	 * Get inventory entry id.
	 * 
	 * @return the inventory entry id
	 */
	public Integer getInventoryEntryId()
	{
		return _inventoryEntryId;
	}
	
	public void setInventoryEntryId(Integer inventoryEntryId)
	{
		this._inventoryEntryId = inventoryEntryId;
	}
	
	/**
	 * Get inventory entry repository.
	 * 
	 * @return inventory entry repository
	 * @throws Exception in case if find fails.
	 */
	public InventoryEntryRepository getInventoryEntryRepository()
		throws Exception
	{
		// Created on first use and then cached for the life of this entry.
		if (_inventoryEntryRepository == null)
		{
			//Instance of the repository.
			_inventoryEntryRepository =
				(InventoryEntryRepository)RepositoryFactory.getInstance()
					.getEntityRepository(EntityType.InventoryEntry.getValue());
		}
		
		return _inventoryEntryRepository;
	}
	
	/**
	 * Get inventory type id.
	 * 
	 * @return inventory type id
	 */
	public Integer getInventoryTypeId()
	{
		return _inventoryTypeId;
	}
	
	public void setInventoryTypeId(Integer inventoryTypeId)
	{
		this._inventoryTypeId = inventoryTypeId;
	}

	public Integer getProductInstanceId()
	{
		return _productInstanceId;
	}
	
	public void setProductInstanceId(Integer productInstanceId)
	{
		this._productInstanceId = productInstanceId;
	}
	
	public Integer getProductTypeIconId()
	{
		return _productTypeIconId;
	}

	public BigDecimal getQuantity()
	{
		return _quantity;
	}
	
	public void setQuantity(BigDecimal quantity)
	{
		this._quantity = quantity;
	}
	
	public String getSerialNumber()
	{
		return _serialNumber;
	}
	
	public void setSerialNumber(String serialNumber)
	{
		this._serialNumber = serialNumber;
	}
	
	//#endregion
	
	//#region Finder
	
	/**
	 * Find inventory entry.
	 * 
	 * @param inventoryEntryId inventory entry id
	 * @return inventory entry
	 * @throws Exception
	 */
	public static InventoryEntry find(int inventoryEntryId)
		throws Exception
	{
		EntityIdentity entityIdentity =
			new EntityIdentity("InventoryEntryId", inventoryEntryId);
		
		InventoryEntry result =
			(InventoryEntry)EntityElementFinder.find(entityIdentity, _entity);
		
		return result;
	}
	
	//#endregion
	
	//#region Overrides

	/**
	 * Get attribute type for inventory entry.
	 * 
	 * @return the id of the attribute type
	 * @throws Exception
	 */
	@Override
	public Integer getAttributeEntityElementId()
			throws Exception
	{
		// Attribute definitions are selected by inventory type, so entries of different types can
		// carry different attributes.
		return _inventoryTypeId;
	}

	/**
	 * Get attribute entity id.
	 * 
	 * @return the inventory entity id
	 * @throws Exception
	 */
	@Override
	public Integer getAttributeEntityId()
			throws Exception
	{
		// Definitions are looked up under the inventory-state attribute entity, not under this
		// entry's own entity.
		return EntityType.AttributesForInventoryState.getValue();
	}

	/**
	 * Get attribute value id for inventory entry.
	 * 
	 * @return the inventory entry id
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		// Values belong to this particular entry and are keyed by its id under the inventory entry
		// entity.
		return _inventoryEntryId;
	}

	/**
	 * Get attribute value entity id.
	 * 
	 * @return the inventory entry entity id
	 */
	@Override
	public Integer getAttributeValueEntityId()
	{
		return _entity.getId();
	}

	/**
	 * Loads the product of the entry and its product type icon.
	 * Execution is advised by TouchEntityElementAspect.
	 * 
	 * @throws Exception
	 */
	public void loadProductProperties()
		throws Exception
	{
		// Runs only for entries that point at a product and only while no product is cached. Once
		// a product is found, later calls do nothing.
		if ((_product == null) &&
			(_entryEntityId == EntityType.Product.getValue()) &&
			(_entryEntityElementId != null))
		{
			//Find product.
			_product = Product.find(_entryEntityElementId);

			// If the product is not found, _product stays null and the icon id is left as it was,
			// so a later call tries the lookup again.
			if (_product != null)
			{
				//Load product catalog entry data.
				ProductCatalogEntryRepository productCatalogEntryRepository =
					(ProductCatalogEntryRepository)RepositoryFactory.getInstance()
						.getEntityRepository(EntityType.ProductCatalogEntry.getValue());
				// The icon comes from the product's type, not from the product itself.
				_productTypeIconId =
					productCatalogEntryRepository.getProductTypeIconId(_product.getProductTypeId());
			}
		}
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
			throws Exception
	{
		//Get inventory entry repository.
		return this.getInventoryEntryRepository();
	}
	
	//#endregion
}
