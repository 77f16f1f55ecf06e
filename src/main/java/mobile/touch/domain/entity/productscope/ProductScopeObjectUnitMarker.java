/*
 * Models one unit marker of a product scope object. It holds the marker definition id and name, an
 * on/off flag, an assignment list and a separately set loaded assignment list. Most setters raise
 * a property change under the property's name and then call modified(). Switching the flag also
 * raises a new read-only behavior for the assignment list and moves the entity into the Deleted,
 * Changed or New state.
 */
package mobile.touch.domain.entity.productscope;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class ProductScopeObjectUnitMarker
    extends TouchPersistanceEntityElement
{
  private static final Entity _entity = EntityType.ProductScopeObjectUnitMarker.getEntity();

  private Boolean _isMarkerOn;
  private List<Object> _loadedUnitMarkerAssignmentList;
  private Integer _productScopeObjectId;
  private Integer _productScopeObjectUnitMarkerId;
  private Integer _relationshipMultiplicityId;
  private List<Object> _unitMarkerAssignmentList;
  private Integer _unitMarkerDefinitionId;
  private String _unitMarkerDefinitionName;

  public ProductScopeObjectUnitMarker(ProductScopeObject productScopeObject)
  {
    super(_entity, productScopeObject);
  }

  public static ProductScopeObjectUnitMarker find(int id)
      throws Exception
  {
    // Looks the marker up under the ProductScopeObjectUnitMarkerId key.
    EntityIdentity entityIdentity = new EntityIdentity("ProductScopeObjectUnitMarkerId", id);

    ProductScopeObjectUnitMarker result = (ProductScopeObjectUnitMarker) EntityElementFinder.find(entityIdentity,
        _entity);

    return result;
  }

  @Override
  public PropertyBehavior getBehaviors(String propertyName)
      throws Exception
  {
    PropertyBehavior result;

    boolean isEnabled = true;

    if (propertyName.equals("UnitMarkerAssignmentList"))
    {
      // The ReadOnly value is false only when the flag is TRUE. When the flag is null or FALSE it
      // is true, so the assignment list can be edited only while the marker is on.
      result = new PropertyBehavior(propertyName, new Behavior(BehaviorType.ReadOnly, (_isMarkerOn != null && _isMarkerOn == true ? false : isEnabled)));
    }
    else
    {
      result = super.getBehaviors(propertyName);
    }

    return result;
  }

  public Boolean getIsMarkerOn()
  {
    return _isMarkerOn;
  }

  public void setIsMarkerOn(Boolean isMarkerOn)
      throws Exception
  {
    this._isMarkerOn = isMarkerOn;

    onPropertyChange("IsMarkerOn", _isMarkerOn);

    // Raised after the field is stored, so getBehaviors computes the read-only value from the new
    // flag.
    onPropertyBehaviorChange(this.getBehaviors("UnitMarkerAssignmentList"));

    modified();

    // FALSE gives Deleted; TRUE gives Changed when a stored id exists, else New; null sets no
    // state. These setState calls come after modified(), so they are the last state applied in
    // this call.
    if (_isMarkerOn != null && _isMarkerOn == false)
    {
      this.setState(EntityState.Deleted);
    }
    else if (_isMarkerOn != null && _isMarkerOn == true)
    {
      if (this._productScopeObjectUnitMarkerId != null)
      {
        this.setState(EntityState.Changed);
      }
      else
      {
        this.setState(EntityState.New);
      }
    }
  }

  public List<Object> getLoadedUnitMarkerAssignmentList()
  {
    return _loadedUnitMarkerAssignmentList;
  }

  public void setLoadedUnitMarkerAssignmentList(List<Object> loadedUnitMarkerAssignmentList)
  {
    // Stored without a property change or a modified() call, unlike the assignment list setter.
    this._loadedUnitMarkerAssignmentList = loadedUnitMarkerAssignmentList;
  }

  public Integer getProductScopeObjectId()
  {
    return _productScopeObjectId;
  }

  public void setProductScopeObjectId(Integer productScopeObjectId)
      throws Exception
  {
    _productScopeObjectId = productScopeObjectId;

    onPropertyChange("ProductScopeObjectId", _productScopeObjectId);

    modified();
  }

  public Integer getProductScopeObjectUnitMarkerId()
  {
    return _productScopeObjectUnitMarkerId;
  }

  public void setProductScopeObjectUnitMarkerId(Integer productScopeObjectUnitMarkerId)
      throws Exception
  {
    _productScopeObjectUnitMarkerId = productScopeObjectUnitMarkerId;

    onPropertyChange("ProductScopeObjectUnitMarkerId", _productScopeObjectUnitMarkerId);

    modified();
  }

  public Integer getRelationshipMultiplicityId()
  {
    return _relationshipMultiplicityId;
  }

  public void setRelationshipMultiplicityId(Integer relationshipMultiplicityId)
  {
    _relationshipMultiplicityId = relationshipMultiplicityId;
  }

  public List<Object> getUnitMarkerAssignmentList()
  {
    return _unitMarkerAssignmentList;
  }

  public void setUnitMarkerAssignmentList(ArrayList<Object> unitMarkerAssignmentList)
      throws Exception
  {
    // The cast selects the List overload. Without it, this call would resolve to this more
    // specific ArrayList method and call itself without end.
    setUnitMarkerAssignmentList((List<Object>) unitMarkerAssignmentList);
  }

  public Integer getUnitMarkerDefinitionId()
  {
    return _unitMarkerDefinitionId;
  }

  public void setUnitMarkerDefinitionId(Integer unitMarkerDefinitionId)
      throws Exception
  {
    _unitMarkerDefinitionId = unitMarkerDefinitionId;

    onPropertyChange("UnitMarkerDefinitionId", _unitMarkerDefinitionId);

    modified();
  }

  public String getUnitMarkerDefinitionName()
  {
    return _unitMarkerDefinitionName;
  }

  public void setUnitMarkerDefinitionName(String unitMarkerDefinitionName)
  {
    this._unitMarkerDefinitionName = unitMarkerDefinitionName;
  }

  public void setUnitMarkerAssignmentList(List<Object> unitMarkerAssignmentList)
      throws Exception
  {
    _unitMarkerAssignmentList = unitMarkerAssignmentList;

    onPropertyChange("UnitMarkerAssignmentList", _unitMarkerAssignmentList);

    modified();
  }

}
