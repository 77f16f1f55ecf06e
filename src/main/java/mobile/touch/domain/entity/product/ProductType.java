/*
 * Describes one product type with fields fixed at construction, loaded through the entity finder
 * by find with an identity keyed by "ProductTypeId". The only mutable state is a lazily filled
 * list of the attribute ids assigned to this type. On first need, getAttributeIds gets the
 * attribute repository from RepositoryFactory, asks for the attributes assigned to the ProductType
 * entity type with this type id, and caches the list.
 */
package mobile.touch.domain.entity.product;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeRepository;

public class ProductType extends TouchEntityElement
{
    private static final Entity _entity = EntityType.ProductType.getEntity();
    private final Integer _defaultKPIValueTypeId;
    private final String _description;
    private final Integer _iconId;
    private final String _name;
    private final Integer _productStereotypeId;
    private final Integer _productTypeId;
    private final Boolean _supportsMultipleCatalogs;
    private final Boolean _supportsPrices;
    private final Boolean _supportsUnits;
    /**
     * Cache for getAttributeIds; while it stays null, each call queries the repository again,
     * including when the repository returns null.
     */
    private List<Integer> _attributeIds;
    /**
     * Resolved from RepositoryFactory on first use and reused after that.
     */
    private AttributeRepository _attributeRepository;

    public static ProductType find(int productTypeId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ProductTypeId", productTypeId);
        return (ProductType)EntityElementFinder.find(entityIdentity, ProductType._entity);
    }

    public ProductType(Integer productTypeId, String name, String description, Integer iconId,
                       Integer productStereotypeId, Boolean supportsMultipleCatalogs, Boolean supportsPrices, Boolean supportsUnits, Integer defaultKPIValueTypeId)
    {
        super(ProductType._entity);

        this._defaultKPIValueTypeId = defaultKPIValueTypeId;
        this._description = description;
        this._iconId = iconId;
        this._name = name;
        this._productStereotypeId = productStereotypeId;
        this._productTypeId = productTypeId;
        this._supportsMultipleCatalogs = supportsMultipleCatalogs;
        this._supportsPrices = supportsPrices;
        this._supportsUnits = supportsUnits;
    }

    public List<Integer> getAttributeIds() throws Exception
    {
        if (this._attributeIds == null)
        {
            if (this._attributeRepository == null)
            {
                this._attributeRepository = ((AttributeRepository) RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.Attribute.getValue()));
            }

            this._attributeIds = this._attributeRepository
                    .getAssignedAttributes(EntityType.ProductType.getValue(), this._productTypeId);
        }

        return _attributeIds;
    }

    public Integer getDefaultKPIValueTypeId()
    {
        return this._defaultKPIValueTypeId;
    }

    public String getDescription()
    {
        return this._description;
    }

    public Integer getIconId()
    {
        return this._iconId;
    }

    public String getName()
    {
        return this._name;
    }

    public Integer getProductStereotypeId()
    {
        return this._productStereotypeId;
    }

    public Integer getProductTypeId()
    {
        return this._productTypeId;
    }

    public Boolean getSupportsMultipleCatalogs()
    {
        return this._supportsMultipleCatalogs;
    }

    /**
     * Maps the Boolean to 1 or 0; a null value throws NullPointerException when it is unboxed.
     * getSupportsUnits below behaves the same, while getSupportsMultipleCatalogs returns the
     * Boolean unchanged, so it may be null.
     */
    public int getSupportsPrices()
    {
        return this._supportsPrices ? 1 : 0;
    }

    public int getSupportsUnits()
    {
        return this._supportsUnits ? 1 : 0;
    }
}
