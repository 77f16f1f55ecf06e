/*
 * Models a product as an entity element that also answers dynamic-field lookups by attribute id.
 * Identification values come from the constructors or setters. Attribute values live in eight maps
 * split into two lazily loaded groups. Getters of the simple, one-of-many and list maps first run
 * loadAttributes, and getters of the binary, binary-collection, photo, photo-collection and HTML
 * maps first run loadPhotoAttributes; each asks the product repository to load with this product
 * passed in. Each group has its own loaded flag, and the put-all methods merge into the same maps
 * those getters return. Components, units, identifiers and relationships are requested from the
 * repository on every call, while the product type, HTML presentation and attribute value
 * repository are cached once found.
 */
package mobile.touch.domain.entity.product;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.validation.Binding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.product.ProductRepository;

import neon.core.entity.IDynamicField;
import neon.core.entity.IDynamicFieldSupport;

public class Product extends TouchEntityElement implements IDynamicFieldSupport 
{
    /**
     * Key into the photo collection map that getThumbnailCollection reads; protected, so
     * subclasses share it.
     */
    protected final static Integer AttributeId = 89;
    private static final Entity _entity = EntityType.Product.getEntity();

    /**
     * Filled by getAttributeValueRepository on first use and null until then.
     */
    private AttributeValueRepository _attributeValueRepository;
    private String _barCodeList;
    /**
     * Set true after loadAttributes completes or through setDidLoadedProductAttributes; while it
     * is true, the simple, one-of-many and list getters skip the repository.
     */
    private boolean _didLoadedAttributes;
    /**
     * Same role as _didLoadedAttributes, but for the binary, binary-collection, photo,
     * photo-collection and HTML getters.
     */
    private boolean _didLoadedPhotoAttributes;
    private int _direction;
    private String _externalNumber;
    private Integer _multimediaVisibilityPartyRoleId;
    /**
     * Cached by getProductHTMLPresentation; it stays null when no value is found, so the lookup
     * repeats on later calls.
     */
    private AttributeHTMLValue _productHTMLPresentation;
    private ProductType _productType;
    private String _productTypeName;
    private Integer _thresholdSetId;

    //<editor-fold desc="Containers for product attributes">
    private final Map<Integer, AttributeBinaryValue> _productBinaryAttributes = new HashMap<Integer, AttributeBinaryValue>();
    private final Map<Integer, AttributeBinaryCollectionValue> _productBinaryCollectionAttributes = new HashMap<Integer, AttributeBinaryCollectionValue>();
    private final Map<Integer, AttributeHTMLValue> _productHTMLAttributes = new HashMap<Integer, AttributeHTMLValue>();
    private final Map<Integer, AttributeManyOfManyValue> _productListAttributes = new HashMap<Integer, AttributeManyOfManyValue>();
    private final Map<Integer, AttributeOneOfManyValue> _productOneOfManyAttributes = new HashMap<Integer, AttributeOneOfManyValue>();
    private final Map<Integer, AttributePhotoValue> _productPhotoAttributes = new HashMap<Integer, AttributePhotoValue>();
    private final Map<Integer, AttributePhotoCollectionValue> _productPhotoListAttributes = new HashMap<Integer, AttributePhotoCollectionValue>();
    private final Map<Integer, AttributeValue> _productSimpleAttributes = new HashMap<Integer, AttributeValue>();
    //</editor-fold>

    //<editor-fold desc="Identification properties">
    private int _id;
    /**
     * Zero makes getProductType skip the lookup.
     */
    private int _productTypeId;
    private String _name;
    private String _shortName;
    private String _description;
    private Integer _isBOM;
    //</editor-fold>

    public Product()
    {
        super(Product._entity);
    }

    public Product(Entity entity)
    {
        super(entity);
    }

    public Product(int id,
                   int productTypeId,
                   String name,
                   String shortName,
                   String description,
                   Integer isBOM)
    {
        // Runs the no-argument constructor first so the base class is bound to the product entity
        // before the identification fields are assigned.
        this();

        this._id = id;
        this._productTypeId = productTypeId;
        this._name = name;
        this._shortName = shortName;
        this._description = description;
        this._isBOM = isBOM;
    }

    public static Product find(int productId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ProductId", productId);
        // A null from the finder passes through the cast as null.
        return (Product)EntityElementFinder.find(entityIdentity, Product._entity);
    }

    /**
     * Products are equal when their ids match, whatever their other fields hold, so two products
     * that both still have id 0 compare equal. Only a Product or subclass instance can match, and
     * null gives false through instanceof.
     */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof Product && Binding.objectsEqual(this._id, ((Product)other)._id);
    }

    /**
     * Returns additional fact instances grouped by additional fact definitions
     */
    public Map<AdditionalFactDefinition, List<AdditionalFactInstance>> getAdditionalFactInstances(int assignmentEntityId,
                                                                                                  int assignmentEntityElementId,
                                                                                                  int concernsEntityId,
                                                                                                  int concernsEntityElementId) throws Exception
    {
        // The repository is resolved on each call, and this product's own id is not used: all four
        // ids come from the caller.
        AdditionalFactInstanceRepository repository = (AdditionalFactInstanceRepository) RepositoryFactory
                .getInstance().getEntityRepository(EntityType.AdditionalFactInstance.getValue());

        Map<AdditionalFactDefinition, List<AdditionalFactInstance>> result =
                repository.getAdditionalFactInstanceMap(assignmentEntityId, assignmentEntityElementId,
                        concernsEntityId, concernsEntityElementId);

        return result;
    }

    /**
     * Merges every attribute map into one new map, which triggers both lazy loads. Later putAll
     * calls overwrite earlier ones, so an id present in both the simple map and the HTML map keeps
     * the HTML value. Adding or removing entries in the returned map does not touch the product's
     * own maps.
     */
    public Map<Integer, AttributeValue> getAllAttributes() throws Exception
    {
        Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

        //put SimpleAttributes to result
        result.putAll(getProductSimpleAttributes());

        //put OneOfManyAttributes to result
        result.putAll(getProductOneOfManyAttributes());

        //put ManyOfManyAttributes to result
        result.putAll(getProductListAttributes());

        //put BinaryAttributes to result
        result.putAll(getProductBinaryAttributes());

        //put BinaryCollectionAttributes to result
        result.putAll(getProductBinaryCollectionAttributes());

        //put PhotoAttributes to result
        result.putAll(getProductPhotoAttributes());

        //put PhotoCollectionAttributes to result
        result.putAll(getProductPhotoCollectionAttributes());

        //put PhotoCollectionAttributes to result
        result.putAll(getProductPhotoCollectionAttributes());

        //put HTMLAttributes to result
        result.putAll(getProductHTMLAttributes());

        return result;
    }

    /**
     * Delegates to the cached attribute value repository, passing the product entity id and this
     * product's id; nothing is cached on the product.
     */
    @Override
    public Object getAttributeAttributeValue(Integer attributeId, Integer featureAttributeId)
            throws Exception
    {
        AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
        return attributeValueRepository.getAttributeAttributeValue(Product._entity.getId(), this._id, attributeId, featureAttributeId);
    }

    /**
     * Searches the simple map, then one-of-many, then many-of-many, and returns the first hit, or
     * null if none holds the id. Only loadAttributes is triggered, and binary, photo and HTML
     * values are never returned from here.
     */
    public AttributeValue getAttributeValue(int attributeId)
            throws Exception
    {
        // get value of simple attribute
        AttributeValue result = this.getProductSimpleAttributes().get(attributeId);

        // if result has no value, check value in 'OneOfMany' and 'ManyOfMany' list
        if (result == null)
        {
            // get value of 'OneOfMany' attribute
            result = this.getProductOneOfManyAttributes().get(attributeId);

            // if value is not found in 'OneOfMany' list
            if (result == null)
            {
                // get value of 'ManyOfMany' attribute
                result = this.getProductListAttributes().get(attributeId);
            }
        }

        return result;
    }

    public AttributeValueRepository getAttributeValueRepository()
            throws Exception
    {
        // Resolved lazily and then kept for the life of this product.
        if (this._attributeValueRepository == null)
        {
            this._attributeValueRepository = (AttributeValueRepository)RepositoryFactory
                    .getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
        }

        return this._attributeValueRepository;
    }

    public String getBarCodeList()
    {
        return this._barCodeList;
    }
    
    public void setBarCodeList(String barCodeList)
    {
        _barCodeList = barCodeList;
    }

    /**
     * Returns base product's attributes.
     * @return Map with all product attributes.
     */
    public final Map<Integer, AttributeValue> getBaseProductAllAttributes()
            throws Exception
    {
        //create output map
        Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

        //put SimpleAttributes to result
        result.putAll(this.getProductSimpleAttributes());

        //put OneOfManyAttributes to result
        result.putAll(this.getProductOneOfManyAttributes());

        //put ManyOfManyAttributes to result
        result.putAll(this.getProductListAttributes());

        //put BinaryAttributes to result
        result.putAll(this.getProductBinaryAttributes());

        //put BinaryCollectionAttributes to result
        result.putAll(this.getProductBinaryCollectionAttributes());

        //put PhotoAttributes to result
        result.putAll(this.getProductPhotoAttributes());

        //put PhotoCollectionAttributes to result
        result.putAll(this.getProductPhotoCollectionAttributes());

        //put PhotoCollectionAttributes to result
        result.putAll(this.getProductPhotoCollectionAttributes());

        //put HTMLAttributes to result
        result.putAll(this.getProductHTMLAttributes());

        // Uses the same merge order as getAllAttributes, so the last map holding an id, which is
        // HTML, supplies its value. The method is final, but it still reads through the
        // overridable map getters.
        return result;
    }

    public List<ProductIdentifier> getBaseProductIdentifiers()
            throws Exception
    {
        // Requested from the repository by product id on every call.
        ProductRepository repo = this.getProductRepository();
        return repo.getProductIdentifiers(this.getProductId());
    }

    public String getDescription()
    {
        return this._description;
    }

    public int getDirection()
    {
        return this._direction;
    }

    public void setDirection(int direction)
    {
        _direction = direction;
    }

    @Override
    public IDynamicField getDynamicField(Integer attributeId)
            throws Exception
    {
        // Same order as getAttributeValue: simple, then one-of-many, then many-of-many; the first
        // non-null value wins.
        IDynamicField value = this.getProductSimpleAttributes().get(attributeId);

        if (value == null)
        {
            value = this.getProductOneOfManyAttributes().get(attributeId);

            if (value == null)
            {
                value = this.getProductListAttributes().get(attributeId);
            }
        }

        return value;
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId)
            throws Exception
    {
        // The cast holds for any hit, because all three searched maps hold AttributeValue
        // subtypes. A missing id yields null rather than an exception.
        AttributeValue value = (AttributeValue)this.getDynamicField(attributeId);
        return value == null ? null : value.getValue();
    }

    //<editor-fold desc="[GET]">
    public String getExternalNumber()
    {
        return this._externalNumber;
    }
    
    public void setExternalNumber(String externalNumber)
    {
        this._externalNumber = externalNumber;
    }

    public Integer getIsBOM()
    {
        return this._isBOM;
    }

    public void setIsBOM(Integer isBOM)
    {
        this._isBOM = isBOM;
    }

    public Integer getMultimediaVisibilityPartyRoleId()
    {
        return this._multimediaVisibilityPartyRoleId;
    }

    public void setMultimediaVisibilityPartyRoleId(Integer multimediaVisibilityPartyRoleId)
    {
        this._multimediaVisibilityPartyRoleId = multimediaVisibilityPartyRoleId;
    }

    public String getName()
    {
        return this._name;
    }

    public Map<Integer, AttributeBinaryValue> getProductBinaryAttributes()
            throws Exception
    {
        // Every getter in the binary, photo and HTML group runs the lazy load first, so its first
        // call may reach the repository and can throw.
        this.loadPhotoAttributes();
        return this._productBinaryAttributes;
    }

    public Map<Integer, AttributeBinaryCollectionValue> getProductBinaryCollectionAttributes()
            throws Exception
    {
        this.loadPhotoAttributes();
        return this._productBinaryCollectionAttributes;
    }

    public List<ProductComponent> getProductComponents()
            throws Exception
    {
        // Requested from the repository on every call; nothing is cached here.
        ProductRepository repo = this.getProductRepository();
        return repo.getProductComponents(this.getProductId());
    }

    public Map<Integer, AttributeHTMLValue> getProductHTMLAttributes()
            throws Exception
    {
        this.loadPhotoAttributes();
        return this._productHTMLAttributes;
    }

    @Nullable
    public AttributeHTMLValue getProductHTMLPresentation()
            throws Exception
    {
        // A null result is not cached, so while the lookup finds nothing, each call queries the
        // repository again.
        if (_productHTMLPresentation == null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository)
                    RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

            // The attribute id is fixed. The product entity type and this product's id select the
            // owner, and a null from the repository passes through the cast.
            _productHTMLPresentation = (AttributeHTMLValue)attributeValueRepository
                    .findAttributeValueEntity(100279, EntityType.Product.getValue(), this.getProductId(), this);
        }
        return _productHTMLPresentation;
    }

    public int getProductId()
    {
        return this._id;
    }

    public void setProductId(int id)
    {
        this._id = id;
    }

    public Map<Integer, AttributeManyOfManyValue> getProductListAttributes()
            throws Exception
    {
        // Runs loadAttributes first and returns the live field, so changes the caller makes to the
        // map change the product.
        this.loadAttributes();
        return this._productListAttributes;
    }

    public Map<Integer, AttributeOneOfManyValue> getProductOneOfManyAttributes()
            throws Exception
    {
        this.loadAttributes();
        return this._productOneOfManyAttributes;
    }

    public Map<Integer, AttributePhotoValue> getProductPhotoAttributes()
            throws Exception
    {
        this.loadPhotoAttributes();
        return this._productPhotoAttributes;
    }

    public Map<Integer, AttributePhotoCollectionValue> getProductPhotoCollectionAttributes()
            throws Exception
    {
        this.loadPhotoAttributes();
        return this._productPhotoListAttributes;
    }

    public List<ProductCatalogEntry> getProductRelationship(int productRelationshipTypeId,
                                                            int productId,
                                                            int productCatalogId,
                                                            Integer multimediaVisibilityPartyRoleId) throws Exception
    {
        // Builds its own repository rather than taking the one from the factory, and looks up
        // relationships for the productId argument, not for this product's id. The argument order
        // passed to the repository differs from this method's own.
        ProductRepository repo = new ProductRepository(null);
        return repo.getProductRelationship(productId, productCatalogId, productRelationshipTypeId,
                multimediaVisibilityPartyRoleId);
    }

    public List<ProductRelationship> getProductRelationshipList()
            throws Exception
    {
        ProductRepository repo = this.getProductRepository();
        return repo.getProductRelationshipList(this.getProductId());
    }

    public Map<Integer, AttributeValue> getProductSimpleAttributes()
            throws Exception
    {
        this.loadAttributes();
        return this._productSimpleAttributes;
    }

    public ProductType getProductType()
            throws Exception
    {
        // Looks up only when nothing is cached and the type id is nonzero; with id 0 and no cache
        // it returns null, and a null from find is retried on the next call.
        if ((this._productType == null) && (this._productTypeId != 0))
        {
            this._productType = ProductType.find(this._productTypeId);
        }

        return this._productType;
    }
    
    public int getProductTypeId()
    {
        return this._productTypeId;
    }
    
    public void setProductTypeId(int productTypeId)
    {
        _productTypeId = productTypeId;
    }
    
    public String getProductTypeName()
    {
        return this._productTypeName;
    }

    public void setProductTypeName(String productTypeName)
    {
        this._productTypeName = productTypeName;
    }

    public List<ProductUnit> getProductUnits()
            throws Exception
    {
        ProductRepository repo = this.getProductRepository();
        return repo.getProductUnits(this.getProductId());
    }

    public String getShortName()
    {
        return this._shortName;
    }

    public Integer getThresholdSetId()
    {
        return this._thresholdSetId;
    }

    public void setThresholdSetId(Integer thresholdSetId)
    {
        this._thresholdSetId = thresholdSetId;
    }

    /**
     * Returns collectionAttribute photo attributes for thumbnails.
     */
    public BinaryFileCollection getThumbnailCollection()
            throws Exception
    {
        //creates collection base result
        BinaryFileCollection result = new BinaryFileCollection();

        //gets collectionAttribute of photoAttributeId
        AttributePhotoCollectionValue photoCollection = this.getProductPhotoCollectionAttributes().get(AttributeId);

        // With no collection under AttributeId, the empty collection is returned, so callers never
        // get null. Otherwise, each photo is added in the collection's iteration order.
        if (photoCollection != null)
        {
            //creates photo collection result
            for (AttributePhotoValue item : photoCollection.getValue())
            {
                //add photo to result
                result.add(item);
            }

            return result;
        }

        return result;
    }
    //</editor-fold>

    //<editor-fold desc="[Setters]">
    public void putAllProductBinaryAttributes(Map<Integer, AttributeBinaryValue> map)
    {
        // Merges into the live map, replacing entries that share an attribute id. These put-all
        // methods do not set a loaded flag, so a later getter may still run the repository load.
        this._productBinaryAttributes.putAll(map);
    }

    public void putAllProductBinaryCollectionAttributes(Map<Integer, AttributeBinaryCollectionValue> map)
    {
        this._productBinaryCollectionAttributes.putAll(map);
    }

    public void putAllProductHTMLAttributes(Map<Integer, AttributeHTMLValue> map)
    {
        this._productHTMLAttributes.putAll(map);
    }

    public void putAllProductListAttributes(Map<Integer, AttributeManyOfManyValue> listValueMap)
    {
        this._productListAttributes.putAll(listValueMap);
    }

    public void putAllProductOneOfManyAttributes(Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap)
    {
        this._productOneOfManyAttributes.putAll(oneOfManyValueMap);
    }

    public void putAllProductPhotoAttributes(Map<Integer, AttributePhotoValue> map)
    {
        this._productPhotoAttributes.putAll(map);
    }

    public void putAllProductPhotoCollectionAttributes(Map<Integer, AttributePhotoCollectionValue> map)
    {
        this._productPhotoListAttributes.putAll(map);
    }

    public void putAllProductSimpleAttributes(Map<Integer, AttributeValue> simpleValueMap)
    {
        this._productSimpleAttributes.putAll(simpleValueMap);
    }

    /**
     * Setting true before the first getter makes the simple, one-of-many and list getters skip the
     * repository and use whatever was put in. Setting false forces a load on the next getter, and
     * this class does not clear the maps before it.
     */
    public void setDidLoadedProductAttributes(boolean didLoadedAttributes)
    {
        this._didLoadedAttributes = didLoadedAttributes;
    }

    /**
     * Same as setDidLoadedProductAttributes, for the binary, photo and HTML group.
     */
    public void setDidLoadedProductPhotoAttributes(boolean didLoadedPhotoAttributes)
    {
        this._didLoadedPhotoAttributes = didLoadedPhotoAttributes;
    }

    public void setProductDescription(String description)
    {
        this._description = description;
    }

    public void setProductName(String name)
    {
        this._name = name;
    }

    public void setProductShortName(String shortName)
    {
        this._shortName = shortName;
    }
    //</editor-fold>

    protected void loadAttributes()
            throws Exception
    {
        // The flag is set only after the repository call returns, so if loading throws, the next
        // getter tries again.
        if (!this._didLoadedAttributes)
        {
            //get repository
            final ProductRepository repository = this.getProductRepository();
            // Passes the type id, product id and this product. Both ids must be set before the
            // first attribute getter, because later getters will not load again.
            repository.loadAttributes(this._productTypeId, this._id, this);

            this._didLoadedAttributes = true;
        }
    }

    private ProductRepository getProductRepository()
            throws Exception
    {
        // Fetched from the factory on every call, unlike the cached attribute value repository.
        return (ProductRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
    }

    private void loadPhotoAttributes()
            throws Exception
    {
        // Mirrors loadAttributes with its own flag, so loading one group never loads the other.
        if (!this._didLoadedPhotoAttributes)
        {
            //get repository
            final ProductRepository repository = this.getProductRepository();
            repository.loadPhotoAttributes(this._productTypeId, this._id, this);

            this._didLoadedPhotoAttributes = true;
        }
    }
}
