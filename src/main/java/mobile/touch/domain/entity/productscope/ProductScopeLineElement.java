package mobile.touch.domain.entity.productscope;

import zallatia.common.RoundUtils;
import zallatia.common.entity.Entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.product.ProductIdentifier;

import neon.core.entity.EntityFieldFormula;
import neon.core.entity.IProductCollectionElement;

/**
 * Line of a product scope for one product and one linked object. Equality rests only on the line
 * id, which is assigned after construction.
 */
public class ProductScopeLineElement extends TouchEntityElement implements IProductCollectionElement
{
  /**
   * Kod encji pola zewnętrzego numeru.
   */
  private static final int ExternalNumberEntityField = 4996;
  
	//#region Entity Identification
  
  private static final Entity _objectEntity = EntityType.ProductScopeObject.getEntity();
  
  //#endregion  
  	
	//#region Constructor

    public ProductScopeLineElement(Integer productId, Integer productScopeObjectId,
  		  Boolean isNew, Boolean isPendingRemoval, Boolean isPlanned,
  		  ProductScopeType productScopeType, boolean activeOnDocument, boolean saved, Integer attributeEntryId)
    {
        // Every line is bound to the ProductScopeObject entity, whatever its product or scope
        // type.
        super(ProductScopeLineElement._objectEntity);

        _productId = productId;    
        _productScopeObjectId = productScopeObjectId;
      
  	  	_productScopeType = productScopeType;
  	  	_isNew = isNew;
  	  	_isPendingRemoval = isPendingRemoval;
        _isPlanned = isPlanned;
        _activeOnDocument = activeOnDocument;
        _saved = saved;
        _attributeEntryId = attributeEntryId;
    }
    
    /**
     * Konstruktor elementu zamówienia.
     * @param productId Identyfikator produktu.
     * @param productScopeObjectId Identyfikator powizania.
     * @param isNew Nowy.
     * @param isPendingRemoval Oczekuje na usunicie.
     * @param isPlanned Zaplanowany.
     * @param productScopeType Typ zamówienia.
     * @param activeOnDocument Czy aktywny na dokumencie.
     * @param saved Czy dokument jest zapisany.
     */
    public ProductScopeLineElement(Integer productId, Integer productScopeObjectId,
      Boolean isNew, Boolean isPendingRemoval, Boolean isPlanned,
      ProductScopeType productScopeType, boolean activeOnDocument, boolean saved)
    {
      // Leaves the attribute entry id null, so getAttributeEntryId returns null for lines built
      // this way.
      this(productId, productScopeObjectId, isNew, isPendingRemoval, isPlanned, productScopeType, activeOnDocument, saved, null);
    }
    //#endregion
    
	//#region Fields
  
  /**
	 * Czy aktywny na dokumencie.
	 */
  private boolean _activeOnDocument = true;
  
  /**
   * Identyfikator atrybutu (null, jeli jest inny typ).
   */
  private final Integer _attributeEntryId;
	
  /**
   * Wartolc podstawowa KPI.
   */
	private BigDecimal _basicKPIValue;
  
  /**
   * Aktualna wartolc KPI.
   */
  private BigDecimal _currentKPIValue;
	
  /**
   * Identyfikator powizania.
   */
  private final Integer _productScopeObjectId;
  
  private final Integer _productId;
  
  /**
   * Rodzaj zamówienia.
   */
  private final ProductScopeType _productScopeType;
  
  /**
   * Not final and set through the setter. equals and hashCode read it, so changing it while the
   * element sits in a hash-based collection makes it unfindable.
   */
  private Integer _productScopeLineId;
  
  /**
   * Lista detali.
   */
  private List<ProductScopeLineDetail> _productScopeLineDetailList;

  private final Boolean _isNew;
  
  private final Boolean _isPendingRemoval;
  
  private final Boolean _isPlanned;
  
  /**
   * Wartolc KPI.
   */
	private BigDecimal _kPIValue;
	
	/**
   * KPIValueRemarks
   */
	private String _kPIValueRemarks;

	private Integer _KPIValueTypeId;
	
  /**
   * Czy musi istnie.
   */
  private final boolean _saved;
  
  /**
   * Wartolc standardowa KPI.
   */
	private BigDecimal _standardValue;
	
  //#endregion
	
	//#region CalculatedFields
	
	/**
	 * Zwraca wartolc podstawow atrybutu.
	 * @return Wartolc podstawow atrybutu.
	 */
	public BigDecimal getBasicKPIValue()
	{
		return _basicKPIValue;
	}
	
	/**
	 * Ustawia wartolc podstaow atrybutu.
	 * @param kpiValue Wartolc atrybutu.
	 */
	public void setBasicKPIValue(BigDecimal kpiValue)
	{
		_basicKPIValue = kpiValue;
	}
  
  
  /**
   * Zwraca aktualn wartolc.
   * @return Aktualna wartolc.
   */
  public BigDecimal getCurrentValue()
  {
    return _currentKPIValue;
  }
  
	//#endregion
  
  //#region IProductCollectionElement

  @Override
  public Integer getElementAssignmentId()
  {
    return _productScopeObjectId;
  }
  
  public Integer getAttributeEntryId()
  {
    return _attributeEntryId;
  }

  public Boolean getIsNew()
  {
    return _isNew;
  }
  
  public Boolean getIsPendingRemoval()
  {
    return _isPendingRemoval;
  }

  public Boolean getIsPlanned()
  {
    return _isPlanned;
  }
  
  @Override
  public Integer getProductId()
  {
    return _productId;
  }
  
  public Integer getProductScopeLineId()
  {
    return _productScopeLineId;
  }
  
  public List<ProductScopeLineDetail> getProductScopeLineDetailList()
  {
    return _productScopeLineDetailList;
  }
  
  public void setProductScopeLineId(Integer productScopeLineId)
  {
    _productScopeLineId = productScopeLineId;
  }

  public Integer getProductScopeObjectId()
  {
    return _productScopeObjectId;
  }

  public ProductScopeType getProductScopeType()
  {
    return _productScopeType;
  }
  
  //#endregion
	
	//#region Properties

  /**
   * Zwraca flage czy element jest aktywny na dokumencie.
   * @return Informacja o tym czy element jest aktywny.
   */
  public boolean isActiveOnDocument() 
  {
    return _activeOnDocument;
  }

  /**
   * Ustawia flage czy element jest aktywny na dokumencie.
   * @param value Wartolc wskazujaca czy element jest aktywny na dokumencie.
   */
  public void setActiveOnDocument(boolean value) 
  {
    _activeOnDocument = value;
  }
	
  /**
   * Zwraca wartolc KPI.
   * @return Wartolc KPI.
   */
	public BigDecimal getKPIValue()
	{
		return _kPIValue;
	}
	
	/**
	 * Ustawia wartolc KPI.
	 * @param value Wartolc KPI.
	 */
	public void setKPIValue(BigDecimal value) throws Exception
	{
		_kPIValue = value;
    // Only this setter raises a property change. Setting remarks, value type or standard value
    // notifies no one.
    onPropertyChange("KPIValue", _kPIValue);
	}
	
	public String getKPIValueRemarks()
	{
		return _kPIValueRemarks;
	}
	
	public void setKPIValueRemarks(String value)
	{
		_kPIValueRemarks = value;
	}

	public Integer getKPIValueTypeId()
	{
		return _KPIValueTypeId;
	}
	
	public void setKPIValueTypeId(Integer value)
	{
		_KPIValueTypeId = value;
	}
	
	/**
	 * Zwraca wartolc standardow.
	 * @return Wartolc standardowa.
	 */
	public BigDecimal getStandard()
	{
		// Returns the same field as getStandardValue.
		return _standardValue;
	}
	
	/**
	 * Zwraca wartolc standardow.
	 * @return Wartolc standardowa.
	 */
	public BigDecimal getStandardValue()
	{
		return _standardValue;
	}
	
	/**
	 * Ustawia wartolc standardow.
	 * @param value Wartolc standardowa.
	 */
	public void setStandardValue(BigDecimal value)
	{
		_standardValue = value;
	}
  
	/**
	 * Zwraca czy istniej uwagi do atrybutu w postaci zdefiniowanej formuy.
	 * @return 1 : istniej uwagi do atrybutu w postaci zdefiniowanej formuy, 0 : nie istniej uwagi do atrybutu.
	 */
  public Integer getUICanHaveComments()
  {
    // Returns 1 only when a formula exists for KPIValueRemarks and its transformed form is
    // non-null. Otherwise it returns 0, never null.
    EntityFieldFormula formula = this.getFormulaForField("KPIValueRemarks");
    
    boolean result = false;
    
    if(formula != null && formula.getValueTransformedFormula() != null)
    {
      result = true;
    }
    
    return !result ? 0 : 1; 
  }
  
  /**
   * Czy musi istnie.
   * @return Czy musi istnie.
   */
  public boolean isSaved()
  {
    return _saved;
  }
	//#endregion
  
  //#region overriden methods
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
      
    if (o == null || getClass() != o.getClass())
      return false;
    
    ProductScopeLineElement element = (ProductScopeLineElement) o;
    
    // Only the line id counts. Two elements whose line ids are both null are equal even if product
    // and scope type differ.
    if (_productScopeLineId != null)
    {
        return _productScopeLineId.equals(element._productScopeLineId);
    }
    else if (element._productScopeLineId != null)
    {
        return false;
    }
    
    
    return true;
  }

	@Override
  public int hashCode() 
  {
    int result = super.hashCode();
    
    // A null line id contributes 0.
    result = 31 * result + ((_productScopeLineId != null) ? _productScopeLineId.hashCode() : 0);

    return result;
  }
  
  //#endregion
  
    /**
   * Tworzy listÄ referencyjnÄ… dla pozycji zamówienia na produkt zawierajÄ…ca jego cechy.
   */
  public void createProductScopeLineDetailList(ProductScope productScope, ProductScopeObject productScopeObject) throws Exception
  {
    // Details are built only for product lines. A line id is required because every detail copies
    // it. With no linked object, nothing is added.
    if(productScope.getLineEntity() != EntityType.Product || _productScopeLineId == null || productScopeObject == null)
    {
      return;
    }
        
    // Existing entries are kept and each call appends, so calling twice with the same input adds
    // the same details again.
    if(_productScopeLineDetailList == null)
    {
      _productScopeLineDetailList = new ArrayList<ProductScopeLineDetail>();
    }
    
    // The external number is stored against the ExternalNumberEntityField entity field. It is only
    // added when the number is non-null.
    if(productScope.getProductScopeType().logProductScopeObjectExternalNumber())
    {
      ProductScopeLineDetail productScopeLineDetail = new ProductScopeLineDetail(this);
      productScopeLineDetail.setProductScopeLineId(_productScopeLineId);
      productScopeLineDetail.setEntityId(EntityType.EntityField.getValue());
      productScopeLineDetail.setEntityElementId(ProductScopeLineElement.ExternalNumberEntityField);
      
      String externalNumber = productScopeObject.getExternalNumber();
      productScopeLineDetail.setValue(externalNumber);
      
      if(externalNumber != null)
      {
        _productScopeLineDetailList.add(productScopeLineDetail);
      }
    }
    
    if(productScope.getProductScopeType().logProductScopeObjectIdentifier())
    {
      // One detail per identifier, keyed by the identifier type id. Identifiers with a null value
      // are skipped.
      for(ProductIdentifier productIdentifier : productScopeObject.getProductIdentifierList())
      {
        ProductScopeLineDetail productScopeLineDetail = new ProductScopeLineDetail(this);
        productScopeLineDetail.setProductScopeLineId(_productScopeLineId);
        productScopeLineDetail.setEntityId(EntityType.ProductIdentifierType.getValue());
        productScopeLineDetail.setEntityElementId(productIdentifier.getProductIdentifierTypeId());
        
        String identifier = productIdentifier.getIdentifier();
        productScopeLineDetail.setValue(identifier);
        
        if(identifier != null)
        {
          _productScopeLineDetailList.add(productScopeLineDetail);
        }
      }
    }
    
    if(productScope.getProductScopeType().logProductScopeObjectAttributeValue())
    {
      // The scope type id is set on the object before its attributes are read.
      productScopeObject.setProductScopeTypeId(productScope.getProductScopeTypeId());
      for(AttributeValue attributeValue : productScopeObject.getAllAttributes().values())
      {
        ProductScopeLineDetail productScopeLineDetail = new ProductScopeLineDetail(this);
        productScopeLineDetail.setProductScopeLineId(_productScopeLineId);
        productScopeLineDetail.setEntityId(EntityType.Attribute.getValue());
        productScopeLineDetail.setEntityElementId(attributeValue.getAttributeId());
        
        boolean wasValue = false;
        AttributeValueType type = attributeValue.getAttributeType();
        
        // Switching on a null attribute type throws NullPointerException. Choice types store the
        // entry id rather than text. Binary and photo types never produce a detail.
        switch(type)
        {
          case OneOfMany:
          case ManyOfMany:
            Integer attributeEntryId = attributeValue.getAttributeEntryId();
            wasValue = attributeEntryId != null ? true : false;
          
            if(wasValue)
            {
              productScopeLineDetail.setEntityElementValueId(attributeEntryId);
            }
              
            break;
              
          case Binary:
          case BinaryCollection:
          case Photo:
          case PhotoCollection:
            break;
          default:
            String value = attributeValue.getValueAsString();
            wasValue = value != null ? true : false;
            if(wasValue)
            {
              productScopeLineDetail.setValue(value);
            }
            break;
        }

        // A detail is added only when a value was found. With no entry id or a null string, the
        // attribute is left out.
        if(wasValue)
        {
          _productScopeLineDetailList.add(productScopeLineDetail);
        }
      }
    }
  }
  
  /**
   * Zapisuje szczegÃłry pozycji obiektu zamÃłwienia.
   */
  public void saveDetails(ProductScope productScope) throws Exception
  {
    // Saves only for product lines. If createProductScopeLineDetailList never built the list,
    // nothing is persisted. Details are persisted in list order.
    if(productScope.getLineEntity() != EntityType.Product || _productScopeLineDetailList == null)
    {
      return;
    }
    
    Iterator<ProductScopeLineDetail> productScopeObjectIterator = _productScopeLineDetailList.iterator();
    
    while(productScopeObjectIterator.hasNext())
    {
      ProductScopeLineDetail productScopeLineDetail = productScopeObjectIterator.next();
      productScopeLineDetail.persist();
    }
  }
  
  /**
   * Zaokrągla wartość KPI.
   */
  public void roundKPIValue() throws Exception
  {
    // Rounds only when the value type id equals the Integer attribute type. Going through
    // setKPIValue also raises the KPIValue property change.
    if(_kPIValue == null || _KPIValueTypeId == null || _KPIValueTypeId.compareTo(AttributeValueType.Integer.getValue()) != 0)
    {
      return;
    }
    
    setKPIValue(RoundUtils.roundIntQuantity(_kPIValue));
  }

    /**
     * Ustawia aktualną wartość KPI.
     * @param currentKPIValue Aktualna wartości KPI.
     */
    public void setCurrentKPIValue(BigDecimal currentKPIValue)
    {
        _currentKPIValue = currentKPIValue;
    }
}
