/*
 * Represents a product as it appears in one product catalog, adding catalog-specific fields and
 * eight attribute maps on top of the inherited Product data. The attribute maps are filled lazily.
 * Each map getter first calls loadAttributes or loadPhotoAttributes, and those call the
 * catalog-entry repository once, with the catalog id, the entry id and this instance. After the
 * call, a flag stops any further loads. Callers can also fill the maps through the putAll methods
 * and set the flags themselves. Lookups combine the entry's maps with Product's maps, and the
 * order of lookup decides which value wins when ids collide.
 */
package mobile.touch.domain.entity.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.validation.Binding;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.Price;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.product.ProductCatalogEntryRepository;
import mobile.touch.repository.product.ProductRepository;

public class ProductCatalogEntry extends Product
{
    /**
     * Entity descriptor shared by every instance; it goes to the base constructor and to the
     * finder in find_2.
     */
    private static final Entity _entity = EntityType.ProductCatalogEntry.getEntity();
    private int _id;
    private int _productCatalogId;
    private String _name;
    private String _shortName;
    private String _description;
    private int _productId;
    private Integer _sequence;
    private String _externalNumber;
    private String _productExternalNumber;
    private int _salesTaxPolicyId;
    private Integer _productTypeIconId;
    private SalesTaxPolicy _salesTaxPolicy;
    /**
     * Guards the simple, one-of-many and list maps; while false, the next getter of those maps
     * asks the repository to load them.
     */
    private boolean _didLoadedAttributes;
    /**
     * Guards the binary, binary collection, HTML, photo and photo collection maps, separately from
     * _didLoadedAttributes, so loading one group never loads the other.
     */
    private boolean _didLoadedPhotoAttributes;
    private boolean _isFromOfferPresentation;
    /**
     * Cache for getHTMLPresentation. A null here means nothing was found yet, so a miss is looked
     * up again on every call.
     */
    private AttributeHTMLValue _htmlPresentation;

    /**
     * getTurnOffHorizontalSlide returns 1 only when the combined photo count is strictly greater
     * than this. With 3 photos it returns 0; with 4 it returns 1.
     */
    private static final int TurnOffHorizontalSlidePhotoLimit = 3;

    /**
     * All attribute maps are keyed by attribute id, created in the constructor and final, so they
     * are never null. This class only adds to them and never clears them.
     */
    private final Map<Integer, AttributeBinaryValue> _productCatalogEntryBinaryAttributes;
    private final Map<Integer, AttributeBinaryCollectionValue> _productCatalogEntryBinaryCollectionAttributes;
    private final Map<Integer, AttributeHTMLValue> _productCatalogEntryHTMLAttributes;
    private final Map<Integer, AttributeManyOfManyValue> _productCatalogEntryListAttributes;
    private final Map<Integer, AttributeOneOfManyValue> _productCatalogEntryOneOfManyAttributes;
    private final Map<Integer, AttributePhotoValue> _productCatalogEntryPhotoAttributes;
    private final Map<Integer, AttributePhotoCollectionValue> _productCatalogEntryPhotoListAttributes;
    private final Map<Integer, AttributeValue> _productCatalogEntrySimpleAttributes;

    /**
     * Same lookup as find_2, but typed as Product for callers that work with the base type.
     */
    public static Product find(int productCatalogEntryId) throws Exception
    {
        return ProductCatalogEntry.find_2(productCatalogEntryId);
    }

    public static ProductCatalogEntry find_2(int productCatalogEntryId) throws Exception
    {
        // The identity is keyed by the column name "ProductCatalogEntryId"; the cast throws
        // ClassCastException if the finder yields another element type.
        EntityIdentity entityIdentity = new EntityIdentity("ProductCatalogEntryId", productCatalogEntryId);
        return (ProductCatalogEntry)EntityElementFinder.find(entityIdentity, ProductCatalogEntry._entity);
    }

    public ProductCatalogEntry()
    {
        super(ProductCatalogEntry._entity);

        // Both flags start false, so the first access to any attribute map goes to the repository.
        _didLoadedAttributes = false;
        _didLoadedPhotoAttributes = false;

        _productCatalogEntryBinaryAttributes = new HashMap<Integer, AttributeBinaryValue>();
        _productCatalogEntryBinaryCollectionAttributes = new HashMap<Integer, AttributeBinaryCollectionValue>();
        _productCatalogEntryHTMLAttributes = new HashMap<Integer, AttributeHTMLValue>();
        _productCatalogEntryListAttributes = new HashMap<Integer, AttributeManyOfManyValue>();
        _productCatalogEntryOneOfManyAttributes = new HashMap<Integer, AttributeOneOfManyValue>();
        _productCatalogEntryPhotoAttributes = new HashMap<Integer, AttributePhotoValue>();
        _productCatalogEntryPhotoListAttributes = new HashMap<Integer, AttributePhotoCollectionValue>();
        _productCatalogEntrySimpleAttributes = new HashMap<Integer, AttributeValue>();

        // Registers Product as a parent entity of this element.
        this._parentEntities.add(EntityType.Product.getEntity());
    }

    public ProductCatalogEntry(int productCatalogEntryId, int productCatalogId, int productId, int salesTaxPolicyId,
            String name, String shortName, String description, Integer sequence, String externalNumber,
            String productExternalNumber, Integer multimediaVisibilityPartyRoleId)
    {
        // this() runs first so the maps and the parent entity exist before the fields are
        // assigned.
        this();

        this._id = productCatalogEntryId;
        this._productCatalogId = productCatalogId;
        this._productId = productId;
        this._salesTaxPolicyId = salesTaxPolicyId;
        this._name = name;
        this._shortName = shortName;
        this._description = description;
        this._sequence = sequence;
        this._externalNumber = externalNumber;
        this._productExternalNumber = productExternalNumber;
        this.setMultimediaVisibilityPartyRoleId(multimediaVisibilityPartyRoleId);
    }

    /**
     * Two entries are equal when both the entry id and the catalog id match; names, product id and
     * attribute values are ignored. For example, entry 5 in catalog 2 equals any other entry 5 in
     * catalog 2, even one with a different name. Any subclass instance also passes the instanceof
     * check.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean isEqual = false;
        if (o instanceof ProductCatalogEntry)
        {
            ProductCatalogEntry other = (ProductCatalogEntry)o;

            // The int ids are autoboxed to pass them to Binding.objectsEqual.
            if (Binding.objectsEqual(this._id, other._id)
                    && Binding.objectsEqual(this._productCatalogId, other._productCatalogId))
            {
                isEqual = true;
            }
        }

        return isEqual;
    }

    /**
     * Starts from Product's attributes and adds the entry's maps in a fixed order. putAll replaces
     * values with the same id, so entry values override Product values, and the later maps
     * override earlier ones, with HTML applied last. Calling the getters triggers both lazy loads,
     * so this may hit the repository twice and throw.
     */
    @Override
    public final Map<Integer, AttributeValue> getAllAttributes() throws Exception
    {
        Map<Integer, AttributeValue> result = super.getAllAttributes();

        result.putAll(this.getProductCatalogEntrySimpleAttributes());
        result.putAll(this.getProductCatalogEntryOneOfManyAttributes());
        result.putAll(this.getProductCatalogEntryListAttributes());
        result.putAll(this.getProductCatalogEntryBinaryAttributes());
        result.putAll(this.getProductCatalogEntryBinaryCollectionAttributes());
        result.putAll(this.getProductCatalogEntryPhotoAttributes());
        result.putAll(this.getProductCatalogEntryPhotoCollectionAttributes());
        result.putAll(this.getProductCatalogEntryHTMLAttributes());

        return result;
    }

    /**
     * Priority lookup: the entry's simple, one-of-many and list maps, in that order, and only then
     * Product. The binary, photo and HTML entry maps are not searched, and only loadAttributes is
     * triggered. If an id exists in both the entry and Product, the entry's value is returned.
     */
    @Override
    public AttributeValue getAttributeValue(int attributeId) throws Exception
    {
        AttributeValue result;

        result = this.getProductCatalogEntrySimpleAttributes().get(attributeId);
        if (result == null)
        {
            result = this.getProductCatalogEntryOneOfManyAttributes().get(attributeId);
            if (result == null)
            {
                result = this.getProductCatalogEntryListAttributes().get(attributeId);
                if (result == null)
                {
                    /* Ani w karcie, ani w PCE, nie znaleziono Attrybutu o podanym ID. Szukamy w Product. */
                    result = super.getAttributeValue(attributeId);
                }
            }
        }

        return result;
    }

    /**
     * Reverse priority to getAttributeValue: Product's value wins, and the entry's simple,
     * one-of-many and list maps are searched only when Product has nothing. It returns null when
     * no source has the id.
     */
    public AttributeValue getAttributeValueFromProductFirst(int attributeId) throws Exception
    {
        AttributeValue result;

        result = super.getAttributeValue(attributeId);
        if (result == null)
        {
            /* Nie znaleziono wartości atrybutu w Product. Szukamy w PCE.*/
            result = this.getProductCatalogEntrySimpleAttributes().get(attributeId);
            if (result == null)
            {
                result = this.getProductCatalogEntryOneOfManyAttributes().get(attributeId);
                if (result == null)
                {
                    result = this.getProductCatalogEntryListAttributes().get(attributeId);
                }
            }
        }

        return result;
    }

    @Override
    public String getExternalNumber()
    {
        return this._externalNumber;
    }

    /**
     * Two-stage lookup of HTML attribute 100279. It first searches under the catalog-visualization
     * entity type with this entry's catalog id. Only if that finds nothing, or a value whose
     * valid-value list is null or empty, does it search under ProductType with this entry's
     * product type id. Whatever the second search returns replaces the first result, even null,
     * and a non-null result is cached for later calls.
     */
    @Nullable
    public AttributeHTMLValue getHTMLPresentation() throws Exception
    {
        if (this._htmlPresentation == null)
        {
            List<AttributeBinaryValue> attributeValue = null;
            AttributeValueRepository attributeValueRepository = ((AttributeValueRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AttributeValue.getValue()));

            this._htmlPresentation = (AttributeHTMLValue) attributeValueRepository
                    .findAttributeValueEntity(100279,
                            EntityType.DummyEntityForProductCatalogHTMLVisualization.getValue(),
                            this.getProductCatalogId(), this);

            if (this._htmlPresentation != null)
            {
                attributeValue = this._htmlPresentation.getAllValidValues();
            }

            // A value found for the catalog with no valid values is treated the same as not found,
            // so the product type's value is used instead.
            if (attributeValue == null || attributeValue.isEmpty())
            {
                this._htmlPresentation = (AttributeHTMLValue) attributeValueRepository
                        .findAttributeValueEntity(100279,
                                EntityType.ProductType.getValue(), this.getProductTypeId(), this);

                // The product type's value is kept even when it has no valid values; there is no
                // third source.
                if (this._htmlPresentation != null)
                {
                    this._htmlPresentation.getAllValidValues();
                }
            }
        }

        return this._htmlPresentation;
    }

    public boolean getIsFromOfferPresentation()
    {
        return this._isFromOfferPresentation;
    }

    public String getProductCatalogDescription()
    {
        return this._description;
    }

    /**
     * Like the other binary, HTML and photo getters, this loads photo attributes on first use, so
     * the first call can reach the repository and throw.
     */
    public Map<Integer, AttributeBinaryValue> getProductCatalogEntryBinaryAttributes() throws Exception
    {
        this.loadPhotoAttributes();

        return this._productCatalogEntryBinaryAttributes;
    }

    public Map<Integer, AttributeBinaryCollectionValue> getProductCatalogEntryBinaryCollectionAttributes()
            throws Exception
    {
        this.loadPhotoAttributes();

        return this._productCatalogEntryBinaryCollectionAttributes;
    }

    public Map<Integer, AttributeHTMLValue> getProductCatalogEntryHTMLAttributes() throws Exception
    {
        this.loadPhotoAttributes();

        return this._productCatalogEntryHTMLAttributes;
    }

    public int getProductCatalogEntryId()
    {
        return this._id;
    }

    /**
     * The Integer argument is unboxed into an int, so passing null throws NullPointerException.
     */
    public void setProductCatalogEntryId(Integer productCatalogEntryId)
    {
        this._id = productCatalogEntryId;
    }

    /**
     * Like the one-of-many and simple getters, this goes through loadAttributes, which also runs
     * the inherited Product load on every call.
     */
    public Map<Integer, AttributeManyOfManyValue> getProductCatalogEntryListAttributes() throws Exception
    {
        this.loadAttributes();

        return this._productCatalogEntryListAttributes;
    }

    public Map<Integer, AttributeOneOfManyValue> getProductCatalogEntryOneOfManyAttributes() throws Exception
    {
        this.loadAttributes();

        return this._productCatalogEntryOneOfManyAttributes;
    }

    public Map<Integer, AttributePhotoValue> getProductCatalogEntryPhotoAttributes() throws Exception
    {
        this.loadPhotoAttributes();

        return this._productCatalogEntryPhotoAttributes;
    }

    public Map<Integer, AttributePhotoCollectionValue> getProductCatalogEntryPhotoCollectionAttributes() throws Exception
    {
        this.loadPhotoAttributes();

        return this._productCatalogEntryPhotoListAttributes;
    }

    public Map<Integer, AttributeValue> getProductCatalogEntrySimpleAttributes() throws Exception
    {
        this.loadAttributes();

        return this._productCatalogEntrySimpleAttributes;
    }

    public int getProductCatalogId()
    {
        return this._productCatalogId;
    }

    public void setProductCatalogId(Integer productCatalogId)
    {
        this._productCatalogId = productCatalogId;
    }

    public String getProductCatalogName()
    {
        return this._name;
    }

    public String getProductCatalogShortName()
    {
        return this._shortName;
    }

    public String getProductExternalNumber()
    {
        return this._productExternalNumber;
    }

    @Override
    public int getProductId()
    {
        return this._productId;
    }

    public void setProductId(Integer productId)
    {
        this._productId = productId;
    }

    /**
     * A new repository is created on every call and the result is not cached, so each call queries
     * again by entry id.
     */
    public List<ProductIdentifier> getProductIdentifiers() throws Exception
    {
        ProductCatalogEntryRepository repo = new ProductCatalogEntryRepository(null);

        return repo.getProductIdentifiers(this.getProductCatalogEntryId());
    }

    public List<Price> getProductPrice(int selectedPriceListId) throws Exception
    {
        ProductCatalogEntryRepository repo = new ProductCatalogEntryRepository(null);

        return repo.getProductPrice(this.getProductCatalogEntryId(), selectedPriceListId);
    }

    public List<Pair<Integer, String>> getProductPriceList() throws Exception
    {
        ProductCatalogEntryRepository repo = new ProductCatalogEntryRepository(null);

        return repo.getProductPriceList(this.getProductCatalogEntryId());
    }

    /**
     * Related entries are looked up by this entry's product id and catalog id, not by the entry
     * id.
     */
    public List<ProductCatalogEntry> getProductRelationship(int productRelationshipTypeId) throws Exception
    {
        ProductRepository repo = new ProductRepository(null);

        return repo.getProductRelationship(this._productId, this._productCatalogId, productRelationshipTypeId, null);
    }

    public Integer getProductTypeIconId()
    {
        return this._productTypeIconId;
    }

    public void setProductTypeIconId(Integer productTypeIconId)
    {
        this._productTypeIconId = productTypeIconId;
    }

    public SalesTaxPolicy getSalesTaxPolicy()
    {
        return this._salesTaxPolicy;
    }

    public int getSalesTaxPolicyId()
    {
        return this._salesTaxPolicyId;
    }

    public Integer getSequence()
    {
        return this._sequence;
    }
    public void setSequence(Integer sequence) { this._sequence = sequence; }

    /**
     * Collects thumbnails under Product.AttributeId: the entry's photos first, then the Product's,
     * keeping both when both exist. A missing collection on either side is skipped, so with
     * neither the result is an empty collection.
     */
    @Override
    public BinaryFileCollection getThumbnailCollection() throws Exception
    {
        BinaryFileCollection result = new BinaryFileCollection();

        AttributePhotoCollectionValue photoCollectionProductCatalog = this.getProductCatalogEntryPhotoCollectionAttributes()
                .get(Product.AttributeId);
        if(photoCollectionProductCatalog != null)
        {
            for (AttributePhotoValue item : photoCollectionProductCatalog.getValue())
                result.add(item);
        }

        AttributePhotoCollectionValue photoCollectionProduct = this.getProductPhotoCollectionAttributes()
                .get(Product.AttributeId);
        if(photoCollectionProduct != null)
        {
            for (AttributePhotoValue item : photoCollectionProduct.getValue())
                result.add(item);
        }

        return result;
    }

    /**
     * Wyłączenie poziomego przesuwania się w bok ekranu jak jest mało zdjęć do wyświetlenia.
     * @return Wraca 1 gdy jest więcej niż 3 zdjęcia.
     * @throws Exception
     */
    public Integer getTurnOffHorizontalSlide() throws Exception
    {
        // Example: 2 entry photos plus 2 product photos give 4, which is above the limit of 3, so
        // the result is 1; 2 plus 1 gives 3, so the result stays 0.
        Integer photoCount = 0;
        Integer result = 0;

        AttributePhotoCollectionValue photoCollectionValueProductCatalog = this.getProductCatalogEntryPhotoCollectionAttributes()
                .get(Product.AttributeId);
        if (photoCollectionValueProductCatalog != null)
        {
            photoCount += photoCollectionValueProductCatalog.getItemCount();
        }

        AttributePhotoCollectionValue photoCollectionValueProduct = this.getProductPhotoCollectionAttributes()
                .get(Product.AttributeId);
        if (photoCollectionValueProduct != null)
        {
            photoCount += photoCollectionValueProduct.getItemCount();
        }

        if(photoCount > TurnOffHorizontalSlidePhotoLimit)
            result = 1;

        return result;
    }

    /**
     * Returns 0 when neither the catalog nor the product type yields an HTML presentation;
     * otherwise it delegates to the presentation.
     */
    @NonNull
    public Integer getUIPCEHasManyHTMLAttributes() throws Exception
    {
        AttributeHTMLValue htmlAttributes = this.getHTMLPresentation();
        return htmlAttributes == null ? 0 : htmlAttributes.getUIHasAnyValidValue();
    }

    /**
     * The putAll methods merge into the existing maps, replacing values with the same id. They do
     * not touch the load flags, so call the matching setDidLoaded method if the getters should not
     * load from the repository afterwards.
     */
    public void putAllProductCatalogEntryBinaryAttributes(Map<Integer, AttributeBinaryValue> m)
    {
        this._productCatalogEntryBinaryAttributes.putAll(m);
    }

    public void putAllProductCatalogEntryBinaryCollectionAttributes(Map<Integer, AttributeBinaryCollectionValue> m)
    {
        this._productCatalogEntryBinaryCollectionAttributes.putAll(m);
    }

    public void putAllProductCatalogEntryHTMLAttributes(Map<Integer, AttributeHTMLValue> m)
    {
        this._productCatalogEntryHTMLAttributes.putAll(m);
    }

    public void putAllProductCatalogEntryListAttributes(Map<Integer, AttributeManyOfManyValue> listValueMap)
    {
        this._productCatalogEntryListAttributes.putAll(listValueMap);
    }

    public void putAllProductCatalogEntryOneOfManyAttributes(Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap)
    {
        this._productCatalogEntryOneOfManyAttributes.putAll(oneOfManyValueMap);
    }

    public void putAllProductCatalogEntryPhotoAttributes(Map<Integer, AttributePhotoValue> m)
    {
        this._productCatalogEntryPhotoAttributes.putAll(m);
    }

    public void putAllProductCatalogEntryPhotoCollectionAttributes(Map<Integer, AttributePhotoCollectionValue> m)
    {
        this._productCatalogEntryPhotoListAttributes.putAll(m);
    }

    public void putAllProductCatalogEntrySimpleAttributes(Map<Integer, AttributeValue> simpleValueMap)
    {
        this._productCatalogEntrySimpleAttributes.putAll(simpleValueMap);
    }

    public void setDidLoadedAttributes(boolean didLoadedAttributes)
    {
        this._didLoadedAttributes = didLoadedAttributes;
    }

    public void setDidLoadedPhotoAttributes(boolean didLoadedPhotoAttributes)
    {
        this._didLoadedPhotoAttributes = didLoadedPhotoAttributes;
    }

    public void setFromOfferPresentation(boolean isFromOfferPresentation)
    {
        this._isFromOfferPresentation = isFromOfferPresentation;
    }

    /**
     * A non-null value here makes getHTMLPresentation skip both repository lookups; null makes it
     * search again.
     */
    public void setHtmlPresentation(AttributeHTMLValue attributeHTMLValue)
    {
        this._htmlPresentation = attributeHTMLValue;
    }

    /**
     * The repository load runs once, but the flag is set only after it succeeds, so a thrown
     * exception leaves the flag false and the next call retries. super.loadAttributes runs on
     * every call so Product's own attributes are loaded too.
     */
    @Override
    protected void loadAttributes() throws Exception
    {
        if (!this._didLoadedAttributes)
        {
            ProductCatalogEntryRepository repository = new ProductCatalogEntryRepository(null);
            repository.loadAttributes(this._productCatalogId, this._id, this);

            this._didLoadedAttributes = true;
        }

        super.loadAttributes();
    }

    /**
     * Same once-only pattern as loadAttributes, but with no call to the base class, since
     * Product's photo maps are not loaded here.
     */
    private void loadPhotoAttributes() throws Exception
    {
        if (!this._didLoadedPhotoAttributes)
        {
            ProductCatalogEntryRepository repository = new ProductCatalogEntryRepository(null);
            repository.loadPhotoAttributes(this._productCatalogId, this._id, this);

            this._didLoadedPhotoAttributes = true;
        }
    }
}
