/*
 * Describes an offer presentation type as an entity element: its name, content kind, result mode,
 * execution place, and the product catalog, scope and type it works with.
 * OfferPresentationDefinition reads getOfferPresentationContentTypeId to decide whether an HTML
 * presentation applies, comparing it against OfferPresentationContentType constants. The product
 * catalog is kept as an id plus a lazily loaded ProductCatalog. Setting the id drops the cached
 * catalog, so the next getProductCatalog call loads the one for the new id.
 */
package mobile.touch.domain.entity.offerpresentation;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.product.ProductCatalog;

/**
 * Typ prezentacji oferty.
 */
public class OfferPresentationType
    extends TouchEntityElement
{
    /**
     * Entity metadata shared by all instances; passed to the base constructor and used by find.
     */
    private static final Entity _entity = EntityType.OfferPresentationType.getEntity();

    private String _description;
    private Integer _executionPlaceId;
    private String _name;
    /**
     * Holds one of the OfferPresentationContentType constants, e.g. 2 for ProductsInScope.
     */
    private Integer _offerPresentationContentTypeId;
    private Integer _offerPresentationTypeId;
    /**
     * Result mode as an enum; OfferPresentationResultMode.getType maps a stored code such as 3 to
     * Automatic.
     */
    private OfferPresentationResultMode _offerPresentationResultMode;
    private Integer _productCatalogId;
    /**
     * Cache of the catalog for _productCatalogId; null until getProductCatalog loads it.
     */
    private ProductCatalog _productCatalog;
    private Integer _productScopeTypeId;
    private Integer _productTypeId;
    private Integer _statusWorkflowDefinitionId;
    
    /**
     * Looks up a type by id through EntityElementFinder under the OfferPresentationTypeId
     * identity; OfferPresentationDefinition.setOfferPresentationTypeId relies on it.
     */
    public static OfferPresentationType find(int offerPresentationTypeId) throws Exception
    {
    	EntityIdentity entityIdentity = new EntityIdentity("OfferPresentationTypeId", offerPresentationTypeId);
    	
    	return (OfferPresentationType)EntityElementFinder.find(entityIdentity, _entity);
    }
    
    public OfferPresentationType()
    {
        super(_entity);
    }
    
    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }
    
    public Integer getExecutionPlaceId()
    {
        return _executionPlaceId;
    }

    public void setExecutionPlaceId(Integer executionPlaceId)
    {
        _executionPlaceId = executionPlaceId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }
    
    public Integer getOfferPresentationContentTypeId()
    {
        return _offerPresentationContentTypeId;
    }

    public void setOfferPresentationContentTypeId(Integer offerPresentationContentTypeId)
    {
        _offerPresentationContentTypeId = offerPresentationContentTypeId;
    }

    public OfferPresentationResultMode getOfferPresentationResultMode()
    {
        return _offerPresentationResultMode;
    }

    public void setOfferPresentationResultMode(OfferPresentationResultMode offerPresentationResultMode)
    {
        _offerPresentationResultMode = offerPresentationResultMode;
    }

    public Integer getOfferPresentationTypeId()
    {
        return _offerPresentationTypeId;
    }

    public void setOfferPresentationTypeId(Integer offerPresentationTypeId)
    {
        _offerPresentationTypeId = offerPresentationTypeId;
    }

    public ProductCatalog getProductCatalog() throws Exception
    {
        // Loads only when no catalog is cached and an id is set. A null id gives null without a
        // lookup, and a null find result is looked up again on the next call.
        if (_productCatalog == null && _productCatalogId != null)
        {
            _productCatalog = ProductCatalog.find(_productCatalogId);
        }

        return _productCatalog;
    }

    public Integer getProductCatalogId()
    {
        return _productCatalogId;
    }

    /**
     * Ustawia id katalogu produktów.
     * Metoda ustawia również referencję do katalogu produktów na null.
     */
    public void setProductCatalogId(Integer productCatalogId)
    {
        _productCatalogId = productCatalogId;
        _productCatalog = null;
    }

    public Integer getProductScopeTypeId()
    {
        return _productScopeTypeId;
    }

    public void setProductScopeTypeId(Integer productScopeTypeId)
    {
        _productScopeTypeId = productScopeTypeId;
    }

    public Integer getProductTypeId()
    {
        return _productTypeId;
    }

    public void setProductTypeId(Integer productTypeId)
    {
        _productTypeId = productTypeId;
    }

    public Integer getStatusWorkflowDefinitionId()
    {
        return _statusWorkflowDefinitionId;
    }

    public void setStatusWorkflowDefinitionId(Integer statusWorkflowDefinitionId)
    {
        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    }
    
}
