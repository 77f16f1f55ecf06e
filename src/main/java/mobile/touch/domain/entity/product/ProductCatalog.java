/*
 * Represents a product catalog as an entity element. It has plain accessors for name, description,
 * availability and UI settings, plus three values that are fetched lazily and cached on the
 * instance. Assigned attribute ids come from a cached attribute repository, keyed by the product
 * catalog entity type and _productCatalogId. The HTML presentation comes from the attribute value
 * repository, and the product type is found from _containsProductTypeId. A cached value is reused
 * for the life of the object, so changing the catalog id or the contained type id afterwards does
 * not refresh it.
 */
package mobile.touch.domain.entity.product;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class ProductCatalog extends TouchEntityElement
{
    private static final Entity _entity = EntityType.ProductCatalog.getEntity();

    private List<Integer> _attributeIds;
    /**
     * Resolved on the first getAttributeIds call that needs it and kept after that.
     */
    private AttributeRepository _attributeRepository;
    private Integer _containsProductTypeId;
    private String _description;
    private AttributeHTMLValue _htmlPresentation;
    /**
     * Boxed, so it is null until availability is set.
     */
    private Boolean _isAvailable;
    private String _name;
    private Integer _productCatalogId;
    private ProductType _productType;
    private Integer _showReorderRows;
    private Integer _showUnitMarkerEdit;
    private Integer _singleScopeTypeId;
    private Integer _uiDisableGrouping;

    public ProductCatalog()
    {
        super(ProductCatalog._entity);
    }

    public static ProductCatalog find(int productCatalogId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ProductCatalogId", productCatalogId);
        // A null from the finder passes through the cast as null.
        return (ProductCatalog)EntityElementFinder.find(entityIdentity, ProductCatalog._entity);
    }

    public List<Integer> getAttributeIds()
            throws Exception
    {
        // An empty list is cached like any other result; only a null answer from the repository
        // makes the next call ask again.
        if (this._attributeIds == null)
        {
            if (this._attributeRepository == null)
            {
                this._attributeRepository = (AttributeRepository)RepositoryFactory
                        .getInstance().getEntityRepository(EntityType.Attribute.getValue());
            }

            // _productCatalogId must be set before the first call, because the cached list does
            // not follow later id changes.
            this._attributeIds = this._attributeRepository.getAssignedAttributes(
                    EntityType.ProductCatalog.getValue(), this._productCatalogId);
        }

        return _attributeIds;
    }

    public Integer getContainsProductTypeId()
    {
        return this._containsProductTypeId;
    }

    public void setContainsProductTypeId(Integer containsProductTypeId)
    {
        this._containsProductTypeId = containsProductTypeId;
    }

    public String getDescription()
    {
        return this._description;
    }

    public void setDescription(String description)
    {
        this._description = description;
    }

    @Nullable
    public AttributeHTMLValue getHTMLPresentation()
            throws Exception
    {
        // Not cached when the lookup finds nothing, so later calls query again; the repository is
        // resolved on each lookup rather than kept.
        if (_htmlPresentation == null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository)
                    RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

            // Uses the same fixed attribute id as the product HTML presentation, with the catalog
            // entity type and catalog id as owner.
            this._htmlPresentation = (AttributeHTMLValue) attributeValueRepository
                    .findAttributeValueEntity(100279, EntityType.ProductCatalog.getValue(),
                            this._productCatalogId, this);
        }
        return this._htmlPresentation;
    }

    public Boolean getIsAvailable()
    {
        return this._isAvailable;
    }

    public void setIsAvailable(Boolean isAvailable)
    {
        this._isAvailable = isAvailable;
    }

    public String getName()
    {
        return this._name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public Integer getProductCatalogId()
    {
        return this._productCatalogId;
    }

    public void setProductCatalogId(Integer productCatalogId)
    {
        this._productCatalogId = productCatalogId;
    }

    public ProductType getProductType()
            throws Exception
    {
        // Cached after the first non-null find; a null result is looked up again on the next call.
        if (this._productType == null)
        {
            this._productType = ProductType.find(this._containsProductTypeId);
        }
        return this._productType;
    }

    public Integer getSingleScopeTypeId()
    {
        return this._singleScopeTypeId;
    }

    public void setSingleScopeTypeId(Integer singleScopeTypeId)
    {
        this._singleScopeTypeId = singleScopeTypeId;
    }

    public Integer getUIDisableGrouping()
    {
        return this._uiDisableGrouping;
    }

    public void setUIDisableGrouping(Integer uiDisableGrouping)
    {
        this._uiDisableGrouping = uiDisableGrouping;
    }

    /**
     * Reduces the HTML presentation to a number: 0 when there is none, otherwise the intValue of
     * its getUIHasAnyValidValue, so it does not return null. Calling it may trigger the repository
     * lookup in getHTMLPresentation.
     */
    @NonNull
    public Integer getUIHasAnyHTMLPresentation()
            throws Exception
    {
        AttributeHTMLValue htmlPresentation = this.getHTMLPresentation();

        Integer hasAnyHtmlPresentation = (htmlPresentation == null)
                ? 0 : htmlPresentation.getUIHasAnyValidValue().intValue();

        return hasAnyHtmlPresentation;
    }

    public Integer getUIShowReorderRows()
    {
        return this._showReorderRows;
    }

    public void setUIShowReorderRows(Integer showReorderRows)
    {
        this._showReorderRows = showReorderRows;
    }

    public Integer getUIShowUnitMarkerEdit()
    {
        return this._showUnitMarkerEdit;
    }

    public void setUIShowUnitMarkerEdit(Integer showUnitMarkerEdit)
    {
        this._showUnitMarkerEdit = showUnitMarkerEdit;
    }
}
