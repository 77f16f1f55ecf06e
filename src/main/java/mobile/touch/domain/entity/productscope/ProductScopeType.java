/*
 * Holds the settings of a product scope type as a persistent entity and manages a private product
 * scope definition for the logged-in user. Most members are plain property pairs. The
 * presentation-set getters load the related set by id on first use, and the setters for those ids
 * clear the cached set. Several flags are read lazily from application parameters keyed by the
 * type id and cached per instance. The private definition is found or created by
 * prepareProductScopeDefinition and cached in _definition. savePrivateOrderDefinition fills it
 * from the rows of the attached data source, getProductScopeObjectUnitMarker reads one product's
 * markers from it, and persist writes it.
 */
package mobile.touch.domain.entity.productscope;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.productscope.ProductScopeDefinitionRepository;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;

/**
 * Definicja typu skorowidza asortymentowego.
 */
public class ProductScopeType extends TouchPersistanceEntityElement
{
  /**
   * Column that savePrivateOrderDefinition reads product ids from; if the data source table lacks
   * it, nothing is saved.
   */
  private static final String ProductIdColumn = "ProductId";
  
  /**
   * Name given to a newly created private definition, translated once when the class is loaded.
   */
  private final static String PrivateDefintionName = Dictionary.getInstance().translate("80029f96-01b4-45e9-b965-c168764febf9", "Prywatna definicja", ContextType.UserMessage);
  
  /** Encja ProductScopeType. */
	private static final Entity _entity;
	
	/**
	 * Resolves the entity descriptor once; the constructor passes it to the base class, so every
	 * instance shares it.
	 */
	static
  {
    _entity = EntityType.ProductScopeType.getEntity();
  }
	
	public Integer getActionMandatoryRuleSetId()
  {
    return _actionMandatoryRuleSetId;
  }
	
	public void setActionMandatoryRuleSetId(Integer actionMandatoryRuleSetId)
  {
    _actionMandatoryRuleSetId = actionMandatoryRuleSetId;
  }
	
	public Integer getAvailabilityUnitMarkerId()
  {
    return _availabilityUnitMarkerId;
  }
	
	public void setAvailabilityUnitMarkerId(Integer availabilityUnitMarkerId)
  {
    _availabilityUnitMarkerId = availabilityUnitMarkerId;
  }
	
	/**
	 * Data source whose items table supplies the ordered product rows for
	 * savePrivateOrderDefinition; while it is null, that method does nothing.
	 */
	public DataSource getDataSource() 
	{
		return this._dataSource;
	}
	
	public void setDataSource(DataSource dataSource)
	{
		this._dataSource = dataSource;
	}
	
	public Integer getDefaultUnitMarkerId()
  {
    return _defaultUnitMarkerId;
  }
	
	public void setDefaultUnitMarkerId(Integer defaultUnitMarkerId)
  {
    _defaultUnitMarkerId = defaultUnitMarkerId;
  }
	
	public Boolean getDefinesPricing()
  {
    return this._definesPricing;
  }
	
	public void setDefinesPricing(Boolean definesPricing)
  {
	  this._definesPricing = definesPricing;
  }
	
	public Integer getDefinitionLevelEntityElementId()
  {
    return _definitionLevelEntityElementId;
  }
	
	public void setDefinitionLevelEntityElementId(Integer definitionLevelEntityElementId)
  {
    _definitionLevelEntityElementId = definitionLevelEntityElementId;
  }
	
	public String getDescription()
  {
    return _description;
  }
	
	public void setDescription(String description)
  {
    _description = description;
  }
	
	public Integer getDiscountAttributeId()
  {
    return _discountAttributeId;
  }
	
	public void setDiscountAttributeId(Integer discountAttributeId)
  {
    _discountAttributeId = discountAttributeId;
  }
	
	public Integer getDivisibilityUnitMarkerId()
  {
    return _divisibilityUnitMarkerId;
  }
	
	public void setDivisibilityUnitMarkerId(Integer divisibilityUnitMarkerId)
  {
    _divisibilityUnitMarkerId = divisibilityUnitMarkerId;
  }
	
	public Integer getDocumentRoleTypeId()
  {
    return _documentRoleTypeId;
  }
	
	public void setDocumentRoleTypeId(Integer documentRoleTypeId)
  {
    _documentRoleTypeId = documentRoleTypeId;
  }
	
	public Integer getHighlightNewItemsDays()
	{
	  return _highlightNewItemsDays;
	}

	 public void setHighlightNewItemsDays(Integer highlightNewItemsDays)
	 {
	   _highlightNewItemsDays = highlightNewItemsDays;
	 }
	 
	 public Integer getHighlightPendingInclusionDays()
   {
     return _highlightPendingInclusionDays;
   }
   
   public void setHighlightPendingInclusionDays(Integer highlightPendingInclusionDays)
   {
     _highlightPendingInclusionDays = highlightPendingInclusionDays;
   }
   
   public Integer getHighlightPendingRemovalDays()
   {
     return _highlightPendingRemovalDays;
   }
   
   public void setHighlightPendingRemovalDays(Integer highlightPendingRemovalDays)
   {
     _highlightPendingRemovalDays = highlightPendingRemovalDays;
   }

	public Boolean getIsApproved()
  {
    return _isApproved;
  }
	
	public void setIsApproved(Boolean isApproved)
  {
    _isApproved = isApproved;
  }
	
	public Boolean getIsScheduled()
  {
    return _isScheduled;
  }
	
	public void setIsScheduled(Boolean isScheduled)
  {
    _isScheduled = isScheduled;
  }

  /**
   * A null value is reported as false, so callers never get null here even though the setter
   * accepts it.
   */
  public Boolean getLoadPricing()
  {
    return _loadPricing != null ? _loadPricing : false;
  }
  
  public void setLoadPricing(Boolean loadPricing)
  {
    this._loadPricing = loadPricing;
  }
	
	public Integer getMaxDiscountAttributeId()
  {
    return _maxDiscountAttributeId;
  }
	
	public void setMaxDiscountAttributeId(Integer maxDiscountAttributeId)
  {
    _maxDiscountAttributeId = maxDiscountAttributeId;
  }
	
	public String getName()
  {
    return _name;
  }
	
	public void setName(String name)
  {
    _name = name;
  }
	
	 /**
   * Prezentacja skorowidza dla kategorii nowe pozycje.
   */
  public ProductScopePresentationMode getNewItemsPresentationMode() 
  {
    return _newItemsPresentationMode;
  }

  public void setNewItemsPresentationMode(ProductScopePresentationMode newItemsPresentationMode) 
  {
    _newItemsPresentationMode = newItemsPresentationMode;
  }

  /**
   * Zestaw prezentacji skorowidza dla kategorii nowe pozycje.
   */
  public ProductScopePresentationSet getNewItemsPresentationSet() throws Exception 
  {
    // Loaded only once, and only when an id is set; later calls return the cached set until
    // setNewItemsPresentationSetId clears it.
    if (_newItemsPresentationSet == null && _newItemsPresentationSetId != null) 
    {
      _newItemsPresentationSet = _productScopePresentationSetRepository.findById(_newItemsPresentationSetId);
    }
    return _newItemsPresentationSet;
  }

  public Integer getNewItemsPresentationSetId() 
  {
    return _newItemsPresentationSetId;
  }

  public void setNewItemsPresentationSetId(final Integer newItemsPresentationSetId) 
  {
    _newItemsPresentationSetId = newItemsPresentationSetId;
    // Drops the cached set so the next getter call reloads it for the new id, and a stale set
    // never outlives an id change.
    _newItemsPresentationSet = null;
  }
  
  /**
   * Prezentacja skorowidza dla kategorii oczekiwane w dopisaniu.
   */
  public ProductScopePresentationMode getPendingInclusionPresentationMode() 
  {
    return _pendingInclusionPresentationMode;
  }

  public void setPendingInclusionPresentationMode(ProductScopePresentationMode pendingInclusionPresentationMode) 
  {
    _pendingInclusionPresentationMode = pendingInclusionPresentationMode;
  }
  
  /**
   * Zestaw prezentacji skorowidza dla kategorii oczekiwane w dopisaniu.
   */
  public ProductScopePresentationSet getPendingInclusionPresentationSet() throws Exception 
  {
    // Same lazy load as the new-items set, through the shared repository field.
    if (_pendingInclusionPresentationSet == null && _pendingInclusionPresentationSetId != null) 
    {
      _pendingInclusionPresentationSet = _productScopePresentationSetRepository.findById(_pendingInclusionPresentationSetId);
    }
    return _pendingInclusionPresentationSet;
  }
  
  public Integer getPendingInclusionPresentationSetId() 
  {
    return _pendingInclusionPresentationSetId;
  }

  public void setPendingInclusionPresentationSetId(final Integer pendingInclusionPresentationSetId) 
  {
    _pendingInclusionPresentationSetId = pendingInclusionPresentationSetId;
    // Clearing the cache keeps the loaded set in step with the id.
    _pendingInclusionPresentationSet = null;
  }

  /**
   * Prezentacja skorowidza dla kategorii oczekiwane w wycofaniu.
   */
  public ProductScopePresentationMode getPendingRemovalPresentationMode() 
  {
    return _pendingRemovalPresentationMode;
  }

  public void setPendingRemovalPresentationMode(ProductScopePresentationMode pendingRemovalPresentationMode) 
  {
    _pendingRemovalPresentationMode = pendingRemovalPresentationMode;
  }
  
  /**
   * Zestaw prezentacji skorowidza dla kategorii oczekiwane w wycofaniu.
   */
  public ProductScopePresentationSet getPendingRemovalPresentationSet() throws Exception 
  {
    // Same lazy load as the other category sets, cleared by setPendingRemovalPresentationSetId.
    if (_pendingRemovalPresentationSet == null && _pendingRemovalPresentationSetId != null) 
    {
      _pendingRemovalPresentationSet = _productScopePresentationSetRepository.findById(_pendingRemovalPresentationSetId);
    }
    return _pendingRemovalPresentationSet;
  }

  public Integer getPendingRemovalPresentationSetId() 
  {
    return _pendingRemovalPresentationSetId;
  }

  public void setPendingRemovalPresentationSetId(final Integer pendingRemovalPresentationSetId) 
  {
    _pendingRemovalPresentationSetId = pendingRemovalPresentationSetId;
    _pendingRemovalPresentationSet = null;
  }

	public Integer getPricingPriority()
  {
    return _pricingPriority;
  }
	
	 public void setPricingPriority(Integer pricingPriority)
  {
    _pricingPriority = pricingPriority;
  }
	
	public Integer getPriority()
  {
    return _priority;
  }
	
	public void setPriority(Integer priority)
  {
    _priority = priority;
  }
	
	public Integer getProductGroupAttributeId()
  {
    return _productGroupAttributeId;
  }
	
	public void setProductGroupAttributeId(Integer productGroupAttributeId)
  {
    _productGroupAttributeId = productGroupAttributeId;
  }
	
	public ProductScopeAction getProductScopeAction()
  {
    return _productScopeAction;
  }
	
	public void setProductScopeAction(ProductScopeAction productScopeAction)
  {
    _productScopeAction = productScopeAction;
  }
	
	public Integer getProductScopeKPIModeId()
  {
    return _productScopeKPIModeId;
  }
	
	public void setProductScopeKPIModeId(Integer productScopeKPIModeId)
  {
    _productScopeKPIModeId = productScopeKPIModeId;
  }
	
	public ProductScopeLogMode getProductScopeLogMode()
  {
    return _productScopeLogMode;
  }
	
	public void setProductScopeLogMode(ProductScopeLogMode productScopeLogMode)
  {
    _productScopeLogMode = productScopeLogMode;
  }
	
	public ProductScopeNarrowingMode getProductScopeNarrowingMode()
  {
    return _productScopeNarrowingMode;
  }
	
	public void setProductScopeNarrowingMode(ProductScopeNarrowingMode productScopeNarrowingMode)
  {
    _productScopeNarrowingMode = productScopeNarrowingMode;
  }
	
	/**
	 * Returns the unit markers of one product in the user's private definition and remembers that
	 * product's object in _currentObject, which persist later writes. If the product has no object
	 * yet, one is created with today's activity start and added to the definition, so later calls
	 * for the same product find it.
	 */
	public List<ProductScopeObjectUnitMarker> getProductScopeObjectUnitMarker(Integer productId) throws Exception
  {
        // May create and, if the definition is new, fill and persist the private definition before
        // the lookup below runs.
        ProductScopeDefinition definition = this.getProductScopeDefinition(productId);
        List<ProductScopeObjectUnitMarker> result = null;

        if (definition != null)
        {
            // _currentObject is replaced on every call, so persist only writes the object of the
            // most recent product asked for.
            _currentObject = definition.getProductScopeObject(productId);
            if (_currentObject == null)
            {
              _currentObject = new ProductScopeObject(null);
              _currentObject.setActivityStart(DateCalculator.getCurrentDate());
              _currentObject.setEntityId(EntityType.Product.getValue());
              _currentObject.setEntityElementId(productId);
              definition.addProductScopeObject(_currentObject);
            }
            
            // Stays null only when no definition was obtained.
            result = _currentObject.getUnitMarkers();
        }
        return result;
    }

  public ProductScopePresentationMode getProductScopePresentationMode()
	{
		return _productScopePresentationMode;
	}
	
	public void setProductScopePresentationMode(ProductScopePresentationMode productScopePresentationMode)
	{
		_productScopePresentationMode = productScopePresentationMode;
	}

  public ProductScopePresentationSet getProductScopePresentationSet() throws Exception 
  {
    // Loaded only when an id is set and nothing is cached; a set given directly through
    // setProductScopePresentationSet is returned as is.
    if (_productScopePresentationSetId != null && _productScopePresentationSet == null) 
    {
      ProductScopePresentationSetRepository productScopePresentationSetRepository;
      EntityIdentity entityIdentity;
      
      // Uses its own repository and a lookup by the ProductScopePresentationSetId key, unlike the
      // category getters, which use the shared repository's findById.
      productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);
      entityIdentity = new EntityIdentity("ProductScopePresentationSetId", _productScopePresentationSetId);        
      
      _productScopePresentationSet = (ProductScopePresentationSet)productScopePresentationSetRepository.find(entityIdentity);
    }
    return _productScopePresentationSet;
  }
	
  /**
   * Replaces the cached set without touching the id; passing null makes the next getter call
   * reload it by the stored id.
   */
  public void setProductScopePresentationSet(ProductScopePresentationSet productScopePresentationSet)
  {
    _productScopePresentationSet = productScopePresentationSet;
  }
  
  public Integer getProductScopePresentationSetId() 
  {
    return _productScopePresentationSetId;
  }

  public void setProductScopePresentationSetId(final Integer productScopePresentationSetId) 
  {
    _productScopePresentationSetId = productScopePresentationSetId;
    // Clearing the cache forces a reload for the new id on the next getter call.
    _productScopePresentationSet = null;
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
  
  public void setProductTypeId(final Integer productTypeId)
  {
	  this._productTypeId = productTypeId;
  }
  
  /**
   * Decides result visibility from application parameter 278 for this type id and caches the
   * answer for the life of the instance. A value of 1 gives true and any other value gives false,
   * for example 0 gives false. A missing parameter or one without a value gives true.
   */
  public boolean getResultVisibility() throws Exception
  {
		// The Boolean is null only before the first call, so the parameter is read at most once
		// per instance.
		if (_showResultVisibility == null)
		{
		 AppParameterValueManager instance = AppParameterValueManager.getInstance();
		 IAppParameterValue parameterValue = instance.getAppParameterValue(278, this._productScopeTypeId);
		 
		 if (parameterValue != null && parameterValue.hasValue())
		 {
			 _showResultVisibility = parameterValue.getValueAsInt() == 1;
		 }
		 else
		 {
			_showResultVisibility = true;
		 }
		}
		
		return _showResultVisibility;
  }
  
  public Integer getStatusWorkflowDefinitionId()
  {
    return _statusWorkflowDefinitionId;
  }
  
  public void setStatusWorkflowDefinitionId(final Integer statusWorkflowDefinitionId)
  {
    _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
  }
  
  public Integer getVerificationRuleSetId()
  {
    return _verificationRuleSetId;
  }
  
  public void setVerificationRuleSetId(final Integer verificationRuleSetId)
  {
    _verificationRuleSetId = verificationRuleSetId;
  }
  
  public boolean isPricesIncludeSuppliers()
  {
    return _pricesIncludeSuppliers;
  }

  public void setPricesIncludeSuppliers(final boolean pricesIncludeSuppliers)
  {
    _pricesIncludeSuppliers = pricesIncludeSuppliers;
  }
  
  public boolean isRedefinesSequence()
  {
    return _redefinesSequence;
  }
  
  public void setRedefinesSequence(boolean redefinesSequence)
  {
    _redefinesSequence = redefinesSequence;
  }
  
	/**
	 * Reads application parameter 157 for this type and reports whether its integer list contains
	 * -3301. The result is cached in a Boolean field.
	 */
	public boolean logProductScopeObjectAttributeValue() throws Exception
	{
		if (_logProductScopeObjectAttributeValue == null)
		{
			// The false default is stored before the lookup, so if the lookup throws, later calls
			// return false without querying again.
			_logProductScopeObjectAttributeValue = false;
			
			AppParameterValueManager instance = AppParameterValueManager.getInstance();
			// Unlike parameter 278, this lookup also passes the entity itself.
			IAppParameterValue parameterValue = instance.getAppParameterValue(157, this._productScopeTypeId, this);
			
			if (parameterValue != null && parameterValue.hasValue())
			{
				List<Integer> values = parameterValue.getIntValues();
				
				if (values.contains(-3301))
				{
					_logProductScopeObjectAttributeValue = true;
				}
			}
		}
		
		return _logProductScopeObjectAttributeValue;
	}
	
	/**
	 * Same pattern as logProductScopeObjectAttributeValue, but tests for -3303 and has its own
	 * cache. Each of the three log methods reads parameter 157 separately.
	 */
	public boolean logProductScopeObjectExternalNumber() throws Exception
  {
	    if (_logProductScopeObjectExternalNumber == null)
	    {
	      _logProductScopeObjectExternalNumber = false;
	      
	      AppParameterValueManager instance = AppParameterValueManager.getInstance();
	      IAppParameterValue parameterValue = instance.getAppParameterValue(157, this._productScopeTypeId, this);
	      
	      if (parameterValue != null && parameterValue.hasValue())
	      {
	        List<Integer> values = parameterValue.getIntValues();
	        
	        if (values.contains(-3303))
	        {
	          _logProductScopeObjectExternalNumber = true;
	        }
	      }
	    }
	    
	    return _logProductScopeObjectExternalNumber;
  }
	
	/**
	 * Same pattern again, testing for -3302 with its own cached flag.
	 */
	public boolean logProductScopeObjectIdentifier() throws Exception
	{
	    if (_logProductScopeObjectIdentifier == null)
	    {
	      _logProductScopeObjectIdentifier = false;
	      
	      AppParameterValueManager instance = AppParameterValueManager.getInstance();
	      IAppParameterValue parameterValue = instance.getAppParameterValue(157, this._productScopeTypeId, this);
	      
	      if (parameterValue != null && parameterValue.hasValue())
	      {
	        List<Integer> values = parameterValue.getIntValues();
	        
	        if (values.contains(-3302))
	        {
	          _logProductScopeObjectIdentifier = true;
	        }
	      }
	    }
	    
	    return _logProductScopeObjectIdentifier;
	}
	
	private Integer _actionMandatoryRuleSetId;
	private Integer _availabilityUnitMarkerId;
	private Integer _defaultUnitMarkerId;
	private DataSource _dataSource;
	private Boolean _definesPricing;
	private Integer _definitionLevelEntityElementId;
	private String _description;
	private Integer _discountAttributeId;
	private Integer _divisibilityUnitMarkerId;
	private Integer _documentRoleTypeId;
	private Integer _highlightNewItemsDays;
	private Integer _highlightPendingInclusionDays;
  private Integer _highlightPendingRemovalDays;
	private Boolean _isScheduled;
	private Boolean _isApproved;
	private Boolean _loadPricing;
	private Integer _maxDiscountAttributeId;
	private String _name;
	private ProductScopePresentationMode _newItemsPresentationMode;
	private ProductScopePresentationSet _newItemsPresentationSet;
	private Integer _newItemsPresentationSetId;
	private ProductScopePresentationMode _pendingInclusionPresentationMode;
	private ProductScopePresentationSet _pendingInclusionPresentationSet;
	private Integer _pendingInclusionPresentationSetId;
  private ProductScopePresentationMode _pendingRemovalPresentationMode;
  private ProductScopePresentationSet _pendingRemovalPresentationSet;
  private Integer _pendingRemovalPresentationSetId;
	private Integer _pricingPriority;
	private Integer _priority;
	private Integer _productGroupAttributeId;
	private ProductScopeAction _productScopeAction;
	private Integer _productScopeKPIModeId;
	private ProductScopeLogMode _productScopeLogMode;
	private ProductScopeNarrowingMode _productScopeNarrowingMode;
	private ProductScopePresentationMode _productScopePresentationMode;
	private ProductScopePresentationSet _productScopePresentationSet;
	private Integer _productScopePresentationSetId;
	private Integer _productScopeTypeId;
	private Integer _productTypeId;
	/**
	 * Null until getResultVisibility computes it once.
	 */
	private Boolean _showResultVisibility;
	private Integer _statusWorkflowDefinitionId;
	private Integer _verificationRuleSetId;
	private boolean _pricesIncludeSuppliers;
	private boolean _redefinesSequence;
	/**
	 * These three flags are null until their log methods first run; after that they hold the
	 * cached parameter check.
	 */
	private Boolean _logProductScopeObjectAttributeValue;
	private Boolean _logProductScopeObjectExternalNumber;
	private Boolean _logProductScopeObjectIdentifier;
	private Integer _editRestrictionAttributeId;
	
	/**
	 * Shared by the three category presentation-set getters for their lazy loads.
	 */
	private ProductScopePresentationSetRepository _productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);

  /**
   * Starts with no data source and no private definition; both are set up later through
   * setDataSource and the definition methods.
   */
  public ProductScopeType() throws Exception
	{
		super(ProductScopeType._entity, null);
	}
  
  /**
   * The current user's private definition for this type, created or found on first need and reused
   * afterwards.
   */
  private ProductScopeDefinition _definition;
  /**
   * Product scope object last returned by getProductScopeObjectUnitMarker; persist writes it after
   * the definition.
   */
  private ProductScopeObject _currentObject;

  /**
   * Utrwala definicję skorowidza wraz z bieżącym obiektem skorowidza.
   */
  @Override
  public void persist() throws Exception
  {
    // Writes only the cached private definition and its current object; before any definition has
    // been prepared, the call does nothing.
    if (this._definition != null)
    {
      this._definition.persist();
      
      if (this._currentObject != null)
      {
        this._currentObject.persist();
      }
      else
      {
        // With no current object, the definition's object list is saved through
        // saveProductScopeObjectList with a null argument instead.
        this._definition.saveProductScopeObjectList(null);
      }
    }
  }

  /**
   * Aktulizuje definicj prywatnego zamwienia o akutalne definicje skordownika.
   * 
   * @throws Exception Wyjtek.
   */
  public void savePrivateOrderDefinition() throws Exception
  {
    // Passing null saves every row of the data source instead of a single product.
    savePrivateOrderDefinition(null);
  }
  
  /**
   * Aktualizuje definicj prywatnego zamwienia o akutalne definicje skordownika.
   * 
   * @param productId Id asortymentu do utrwalenia.
   * 
   * @throws Exception Wyjtek.
   */
  public void savePrivateOrderDefinition(Integer productId) throws Exception
  {
    // Synchronizes the private definition with the data source rows. With a null productId, every
    // row gets an object whose sequence is its row position plus one. With a productId, only the
    // first row holding that id is handled. Without a data source or the ProductId column, nothing
    // happens.
    if (this._dataSource != null)
    {
      DataTable table = this._dataSource.getItems().getData();
      DataColumnCollection columns = table.getColumns();
      DataRowCollection rows = table.getRows();

      if (columns.containsColumn(ProductIdColumn))
      {
        ProductScopeObject productScopeObject;
        Date currentDate;

        currentDate = DateCalculator.getCurrentDate();

        // Gets the cached private definition or creates it, so _definition is set from here on.
        ProductScopeDefinition definition = this.prepareProductScopeDefinition();
        // Collects the ids of objects that already existed in the definition; newly added objects
        // are not listed.
        List<Integer> ids = new ArrayList<Integer>();
        
        int rowCount = rows.fullSize();
        boolean saved = false;
        
        // The column index is resolved once, outside the loop.
        int idColumnIndex = rows.getColumnIndex(ProductIdColumn);
        
        // With a productId, saved turns true at the first match and stops the loop. For example,
        // rows holding ids 7, 9 and 4 with productId 9 stop after the second row, giving that
        // product sequence 2.
        for (int i = 0; saved == false && i < rowCount; ++i)
        {
          DataRow row = rows.get(i);
          Integer id = row.getValueAsInt(idColumnIndex);
          Integer sequence = i + 1;
          
          // A null productId makes every row current; otherwise only rows whose id equals it.
          boolean current = (productId == null || productId.equals(id));
          
          if (current)
          {
            if (productId != null)
            {
              saved = true;
            }
            
            // Reuses an object already in the definition for this product, so the same product is
            // not added twice.
            productScopeObject = definition.getProductScopeObject(id);

            if (productScopeObject != null)
            {
              ids.add(productScopeObject.getEntityElementId());
            }
            else
            {
              // Missing products get a new object starting today, tied to the Product entity and
              // the row's id.
              productScopeObject = new ProductScopeObject(null);
              productScopeObject.setActivityStart(currentDate);
              productScopeObject.setEntityId(EntityType.Product.getValue());
              productScopeObject.setEntityElementId(id);
              definition.addProductScopeObject(productScopeObject);
            }

            // The sequence is written only when it differs. For example, the third row gives
            // sequence 3, and an object already at 3 is left unchanged.
            if (Binding.objectsEqual(sequence, productScopeObject.getSequence()) == false)
            {
              productScopeObject.setSequence(sequence);
            }
          }
        }

        // _definition is the same object as the local definition, since
        // prepareProductScopeDefinition stored it there.
        this._definition.persist();
        
        // A single-product save passes null to saveProductScopeObjectList; a full save passes the
        // collected ids of previously existing objects.
        if (productId != null)
        {
          this._definition.saveProductScopeObjectList(null);
        }
        else
        {
          this._definition.saveProductScopeObjectList(ids);
        }
      }
    }
  }
  
  Integer getEditRestrictionAttributeId()
  {
    return this._editRestrictionAttributeId;
  }
  
  public void setEditRestrictionAttributeId(final Integer editRestrictionAttributeId)
  {
    this._editRestrictionAttributeId = editRestrictionAttributeId;
  }
  
  /**
   * Pobiera definicj skorowidza.
   * 
   * @param productId Parametr wyznaczajcy czy definicja aktualizowana jest tylko o jeden produkt.
   * @return Definicja skorowidza.
   * @throws Exception Wyjtek.
   */
  private ProductScopeDefinition getProductScopeDefinition(Integer productId) throws Exception
  {
    // Used by getProductScopeObjectUnitMarker. It prepares the private definition and, when that
    // definition is new, fills and persists it from the data source, limited to productId when one
    // is given.
    if (this._definition == null)
    {
      this.prepareProductScopeDefinition();
      
      // Only a definition created just now is saved here; one found in the repository is returned
      // as loaded.
      if (this._definition != null && this._definition.getIsNew())
      {
        this.savePrivateOrderDefinition(productId);
      }
    }

    return this._definition;
  }
  
  /**
   * Przygotowuje obiekt z definicj skorowidza.
   * 
   * @return Definicja skorowidza.
   * @throws Exception Wyjtek.
   */
  private ProductScopeDefinition prepareProductScopeDefinition() throws Exception
  {
    // Finds the current user's definition for this type or builds a new unsaved one, stores it in
    // _definition, and returns it; later calls return the cached object.
    if (this._definition == null)
    {
      ProductScopeDefinitionRepository repository;
      ProductScopeDefinition definition;
      Integer creatorPartyRoleId;

      repository = new ProductScopeDefinitionRepository(null);
      // The current user id serves both as the creator party role id for the lookup and as the
      // availability element of a new definition.
      creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
      definition = repository.findUserScopeDefinition(creatorPartyRoleId, _productScopeTypeId);
      
      // A new definition gets availability rule set 1 on the PartyRole entity, bound to the
      // current user, with priority 1, the private name and the repository's accepted status.
      if (definition == null)
      {
        definition = new ProductScopeDefinition();
        definition.setProductScopeTypeId(_productScopeTypeId);
        definition.setAvailabilityRuleSetId(1);
        definition.setAvailabilityEntityId(EntityType.PartyRole.getValue());
        definition.setAvailabilityEntityElementId(creatorPartyRoleId);
        definition.setCreatorPartyRoleId(creatorPartyRoleId);
        definition.setPriority(1);
        definition.setName(PrivateDefintionName);
        definition.setStatusId(repository.getAcceptedStatus());
      }
      else
      {
        // An existing definition gets its object list loaded, so getProductScopeObject can find
        // products it already holds.
        definition.loadProductScopeObjectList();
      }
  
      // Cached only here, so getProductScopeDefinition and savePrivateOrderDefinition both work on
      // this one object.
      _definition = definition;
    }

    return this._definition;
  }
}
