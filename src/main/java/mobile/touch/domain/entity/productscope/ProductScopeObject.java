/*
 * Models one element of a product scope definition. It holds activity dates, a target entity id
 * and element id, an external number and a sequence, and most of its setters call modified() after
 * storing the value. The definition id and type id are read lazily from the attached
 * ProductScopeDefinition when they have not been set directly. Product identifiers and unit
 * markers are fetched from their repositories on demand; unit markers are looked up only when the
 * target entity is a product, and otherwise an empty list is kept. For attribute support it
 * reports the product scope type id as the attribute element id and its own id as the attribute
 * value element id, and it hands its own repository to the base class.
 */
package mobile.touch.domain.entity.productscope;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.product.ProductIdentifier;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.ProductScopeObjectRepository;
import mobile.touch.repository.ProductScopeObjectUnitMarkerRepository;
import mobile.touch.repository.product.ProductIdentifierRepository;

public class ProductScopeObject
    extends AttributeSupportBaseEntityElement
{
  /**
   * One entity descriptor shared by all instances; it goes to the base constructor and is the
   * entity that find searches.
   */
  private static final Entity _entity = EntityType.ProductScopeObject.getEntity();

  private Date _activityEnd;
  private Date _activityStart;
  /**
   * Read by getProductIdentifierList: while this is false, that method queries the repository.
   */
  private boolean _didLoadedProductIdentifiers;
  private Integer _entityElementId;
  private Integer _entityId;
  private String _externalNumber;
  private ProductIdentifierRepository _productIdentifierRepository;
  private List<ProductIdentifier> _productIdentifierList = new ArrayList<ProductIdentifier>();
  private ProductScopeDefinition _productScopeDefinition;
  private Integer _productScopeDefinitionId;
  private Integer _productScopeObjectId;
  private ProductScopeObjectRepository _productScopeObjectRepository;
  private Integer _productScopeTypeId;
  private Integer _sequence;
  /**
   * Null means the markers have not been loaded yet, so an empty list and null mean different
   * things to didLoadedUnitMarkers and getUnitMarkers.
   */
  private List<ProductScopeObjectUnitMarker> _unitMarkers = null;

  public ProductScopeObject(ProductScopeDefinition productScope)
  {
    super(_entity, productScope);
  }

  public static ProductScopeObject find(Integer productScopeObjectId)
      throws Exception
  {
    EntityIdentity entityIdentity = new EntityIdentity("ProductScopeObjectId",
        productScopeObjectId);

    // Looks the element up under the ProductScopeObjectId key; the cast expects the finder to
    // return this type for this entity.
    return (ProductScopeObject) EntityElementFinder.find(entityIdentity, _entity);
  }

  public boolean didLoadedUnitMarkers()
  {
    return (_unitMarkers != null);
  }

  public Date getActivityEnd()
  {
    return _activityEnd;
  }

  public void setActivityEnd(Date activityEnd)
      throws Exception
  {
    _activityEnd = activityEnd;

    modified();
  }

  public Date getActivityStart()
  {
    return _activityStart;
  }

  public void setActivityStart(Date activityStart)
      throws Exception
  {
    _activityStart = activityStart;

    modified();
  }

  @Override
  public Integer getAttributeEntityElementId()
      throws Exception
  {
    // Attributes are keyed by the product scope type id, which may come from the definition (see
    // getProductScopeTypeId), so that id must resolve before attributes are read.
    return getProductScopeTypeId();
  }

  @Override
  public Integer getAttributeEntityId()
      throws Exception
  {
    return EntityType.ProductScopeObjectAttributes.getValue();
  }

  @Override
  public Integer getAttributeValueEntityElementId()
  {
    // Attribute values are stored against this object's own id, so they cannot be tied to it until
    // the id is set.
    return _productScopeObjectId;
  }

  @Override
  public Integer getAttributeValueEntityId()
  {
    return this.getEntity().getId();
  }

  public Integer getEntityElementId()
  {
    return _entityElementId;
  }

  public void setEntityElementId(Integer entityElementId)
      throws Exception
  {
    _entityElementId = entityElementId;

    modified();
  }

  public Integer getEntityId()
  {
    return _entityId;
  }

  public void setEntityId(Integer entityId)
      throws Exception
  {
    _entityId = entityId;

    modified();
  }

  public String getExternalNumber()
  {
    return _externalNumber;
  }

  public void setExternalNumber(String externalNumber)
      throws Exception
  {
    _externalNumber = externalNumber;

    modified();
  }

  public List<ProductIdentifier> getProductIdentifierList()
      throws Exception
  {
    // Whenever the flag is false, the list is read again from the repository and replaces the
    // field's current contents.
    if (!_didLoadedProductIdentifiers)
    {
      if (_productIdentifierRepository == null)
      {
        // The repository is created on first need and kept for later calls.
        _productIdentifierRepository = new ProductIdentifierRepository(null);
      }

      _productIdentifierList = _productIdentifierRepository.getProductIdentifierList(this,
          EntityType.ProductScopeObject.getValue(), _productScopeObjectId);
    }

    return _productIdentifierList;
  }

  public Integer getProductScopeDefinitionId()
  {
    // A value set directly takes priority. Otherwise the id is copied from the definition on first
    // read and kept; for example, a definition returning 12 makes this and later calls return 12.
    if ((_productScopeDefinitionId == null) && (_productScopeDefinition != null))
    {
      _productScopeDefinitionId = _productScopeDefinition.getProductScopeDefinitionId();
    }

    return _productScopeDefinitionId;
  }

  public void setProductScopeDefinitionId(Integer productScopeDefinitionId)
      throws Exception
  {
    _productScopeDefinitionId = productScopeDefinitionId;

    modified();
  }

  public Integer getProductScopeObjectId()
  {
    return _productScopeObjectId;
  }

  public void setProductScopeObjectId(Integer productScopeObjectId)
      throws Exception
  {
    _productScopeObjectId = productScopeObjectId;

    modified();
  }

  public ProductScopeObjectRepository getProductScopeObjectRepository()
      throws Exception
  {
    if (_productScopeObjectRepository == null)
    {
      _productScopeObjectRepository = new ProductScopeObjectRepository(null);
    }

    return _productScopeObjectRepository;
  }

  public Integer getProductScopeTypeId()
  {
    // Same lazy rule as the definition id: once copied from the definition, the value stays even
    // if a different definition is attached later.
    if ((_productScopeTypeId == null) && (_productScopeDefinition != null))
    {
      _productScopeTypeId = _productScopeDefinition.getProductScopeTypeId();
    }

    return _productScopeTypeId;
  }

  /**
   * Stores the value without calling modified().
   */
  public void setProductScopeTypeId(Integer productScopeTypeId)
  {
    _productScopeTypeId = productScopeTypeId;
  }

  public Integer getSequence()
  {
    return _sequence;
  }

  public void setSequence(Integer sequence)
      throws Exception
  {
    _sequence = sequence;

    modified();
  }

  public List<ProductScopeObjectUnitMarker> getUnitMarkers()
      throws Exception
  {
    if (_unitMarkers == null)
    {
      // Markers exist only for product targets, and a definition must be attached to supply the
      // type id.
      if ((_entityId != null) && Binding.objectsEqual(_entityId, EntityType.Product.getValue())
          && (_productScopeDefinition != null))
      {
        ProductScopeObjectUnitMarkerRepository repository = new ProductScopeObjectUnitMarkerRepository(null);

        // Uses the definition's type id directly, not the value cached by getProductScopeTypeId.
        _unitMarkers = repository.find(this, _entityElementId, _productScopeDefinition.getProductScopeTypeId());
      }
      else
      {
        // An empty list is cached, so later calls skip the check and didLoadedUnitMarkers returns
        // true.
        _unitMarkers = new ArrayList<ProductScopeObjectUnitMarker>(0);
      }
    }

    return _unitMarkers;
  }

  public void setUnitMarkers(List<ProductScopeObjectUnitMarker> unitMarkers)
      throws Exception
  {
    _unitMarkers = unitMarkers;

    modified();
  }

  public void setProductScopeDefinition(ProductScopeDefinition productScopeDefinition) throws Exception
  {
    this._productScopeDefinition = productScopeDefinition;
    // A null definition leaves the previous definition id in place; the cached type id is not
    // refreshed in either case.
    if (this._productScopeDefinition != null)
    {
      this._productScopeDefinitionId = this._productScopeDefinition.getProductScopeDefinitionId();
    }
    this.modified();
  }

  @Override
  protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
  {
    // The base class reaches its repository through this, so it shares the lazily created
    // ProductScopeObjectRepository.
    return getProductScopeObjectRepository();
  }

}
