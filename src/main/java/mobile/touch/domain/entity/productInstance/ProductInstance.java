/*
 * Holds one product instance (serial, external number, address, inventory and product details) as
 * an attribute-capable entity element bound to the ProductInstance entity. Attribute support is
 * wired through the overridden hooks. Attribute definitions are keyed by the product type id,
 * while attribute values are keyed by this instance's id and entity. Repository access is lazy and
 * cached per object and serves both callers and the base class. Thumbnails are collected from one
 * fixed photo-collection attribute, and after creation the product type id is copied into the
 * entity data.
 */
package mobile.touch.domain.entity.productInstance;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.service.binary.BinaryFileCollection;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.productInstance.ProductInstanceRepository;

public class ProductInstance extends AttributeSupportBaseEntityElement
{
	public ProductInstance()
	{
		// The static _entity is already resolved at class initialisation, so the base is bound to
		// the ProductInstance entity.
		super(_entity, null);
	}

	/**
	 * Find ProductInstance by id.
	 * @param productInstanceId
	 * @return
	 * @throws Exception
	 */
	public static ProductInstance find(int productInstanceId)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("ProductInstanceId", productInstanceId);

		return (ProductInstance)EntityElementFinder.find(entityIdentity, _entity);
	}

	// <editor-fold desc="public methods">

	public String getAddress()
	{
		return _address;
	}
	
	/**
	 * Sets the address.
	 */
	public void setAddress(String address)
	{
		_address = address;
	}
	
	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
		// Returns the product type id, not the instance id, so attributes are resolved against the
		// instance's type; it is null until setProductTypeId is called.
		return _productTypeId;
	}
	
	@Override
	public Integer getAttributeEntityId() throws Exception
	{
		// Fixed entity id of the attribute definitions, the same for every instance.
		return EntityType.ProductInstanceAttribute.getValue();
	}
	
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		// Values are stored against this instance's id, unlike the definitions above, which use
		// the type id.
		return _productInstanceId;
	}
	
	@Override
	public Integer getAttributeValueEntityId()
	{
		// The id of the entity this element was constructed with, which is ProductInstance.
		return this.getEntity().getId();
	}

	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * Sets the description.
	 */
	public void setDescription(String description)
	{
		_description = description;
	}

	public String getExternalNumber()
	{
		return _externalNumber;
	}
	
	/**
	 * Sets the externalNumber.
	 */
	public void setExternalNumber(String externalNumber)
	{
		_externalNumber = externalNumber;
	}

	public Integer getInventoryEntryId()
	{
		return _inventoryEntryId;
	}
	
	/**
	 * Sets the inventoryEntryId.
	 */
	public void setInventoryEntryId(Integer inventoryEntryId)
	{
		_inventoryEntryId = inventoryEntryId;
	}
	
	public String getInventoryName()
	{
		return _inventoryName;
	}
	
	/**
	 * Sets the inventoryName.
	 */
	public void setInventoryName(String inventoryName)
	{
		_inventoryName = inventoryName;
	}
	
	public String getInventoryTypeName()
	{
		return _inventoryTypeName;
	}
	
	/**
	 * Sets the inventoryTypeName.
	 */
	public void setInventoryTypeName(String inventoryTypeName)
	{
		_inventoryTypeName = inventoryTypeName;
	}
	
	public Integer getProductId()
	{
		return _productId;
	}
	
	/**
	 * Sets the productId.
	 */
	public void setProductId(Integer productId)
	{
		_productId = productId;
	}
	
	public Integer getProductInstanceId()
	{
		return _productInstanceId;
	}
	
	/**
	 * Sets the productInstanceId.
	 */
	public void setProductInstanceId(Integer productInstanceId)
	{
		_productInstanceId = productInstanceId;
	}
	
	public ProductInstanceRepository getProductInstanceRepository()
		throws Exception
	{
		// The repository is fetched from the factory on the first call and then reused, so later
		// calls and getAttributeSupportBaseRepository share one object.
		if (_productInstanceRepository == null)
		{
			_productInstanceRepository =
					(ProductInstanceRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductInstance.getValue());
		}
		
		return _productInstanceRepository;
	}

	public String getProductName()
	{
		return _productName;
	}
	
	/**
	 * Sets the productName.
	 */
	public void setProductName(String productName)
	{
		_productName = productName;
	}

	public Integer getProductTypeIconId()
	{
		return _productTypeIconId;
	}
	
	/**
	 * Sets the productTypeIconId.
	 */
	public void setProductTypeIconId(Integer productTypeIconId)
	{
		_productTypeIconId = productTypeIconId;
	}
	
	public Integer getProductTypeId()
	{
		return _productTypeId;
	}
	
	/**
	 * Sets the productTypeId.
	 */
	public void setProductTypeId(Integer productTypeId)
	{
		_productTypeId = productTypeId;
	}
	
	public String getSerialNumber()
	{
		return _serialNumber;
	}
	
	/**
	 * Sets the serialNumber.
	 */
	public void setSerialNumber(String serialNumber)
	{
		_serialNumber = serialNumber;
	}
	
	public BinaryFileCollection getThumbnailCollection()
		throws Exception
	{
		BinaryFileCollection result = new BinaryFileCollection();
		
		// The key is the class's fixed thumbnail attribute id, and the lookup yields null when the
		// instance has no such attribute.
		AttributePhotoCollectionValue photoCollection = this.getPhotoCollectionAttributes().get(AttributeId);
		
		// Without the attribute an empty collection is returned, never null.
		if (photoCollection != null)
		{
			// Each photo value is added in the order the attribute's collection returns it.
			for (AttributePhotoValue item : photoCollection.getValue())
			{
				result.add(item);
			}
		}
		else
		{
			return result;
		}
		
		return result;
	}

	@Override
	public void setDataAfterCreation(EntityData entityData) 
		throws Exception
	{
		// The base data is set first, then the product type id is written into the ProductType
		// entity's ProductTypeId value.
		super.setDataAfterCreation(entityData);
		
		entityData.setValue(EntityType.ProductType.getEntity(), "ProductTypeId", _productTypeId);
	}

	// </editor-fold>

	// <editor-fold desc="protected methods">
	
	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
		throws Exception
	{
		// Gives the base class the same lazily cached repository that public callers get.
		return this.getProductInstanceRepository();
	}
	
	// </editor-fold>
	
	// <editor-fold desc="private fields">

	private String _address;
	private static final Integer AttributeId = 89; //Miniatura produktu
	private String _description;
	private String _externalNumber;
	private Integer _inventoryEntryId;
	private String _inventoryName;
	private String _inventoryTypeName;
	private Integer _productId;
	private Integer _productInstanceId;
	/**
	 * Stays null until getProductInstanceRepository first runs.
	 */
	private ProductInstanceRepository _productInstanceRepository;
	private String _productName;
	private Integer _productTypeIconId;
	private Integer _productTypeId;
	private String _serialNumber;
	
	/**
	 * Resolved once at class initialisation and shared by the constructor and find.
	 */
	private static final Entity _entity = EntityType.ProductInstance.getEntity();
	
	// </editor-fold>
}
