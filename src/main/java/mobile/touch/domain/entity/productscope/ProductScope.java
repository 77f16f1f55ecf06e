package mobile.touch.domain.entity.productscope;

import android.util.SparseArray;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.survey.SurveyInfoCache;

import neon.core.entity.IProductCollectionSupport;
import neon.core.entity.NeonEntityElement;

public class ProductScope extends TouchPersistanceEntityElement implements IProductCollectionSupport
{
	/**
	 * Encja ProductScope.
	 */
	private static final Entity _entity;
	static
	{
		// The entity is resolved once when the class loads and is shared by every instance.
		_entity = EntityType.ProductScope.getEntity();
	}
	
	/**
	 * Id zakresu asortymentu.
	 */
	private int _productScopeId;
	
	/**
	 * Data utworzenia zakresu asortymentu.
	 */
	private Date _createDate;
	
	/**
	 * Id roli partnera tworzonego zakres asortymentu (KO - roli przedstawiciela).
	 */
	private Integer _creatorPartyRoleId;
	
	/**
	 * Id roli partnera z którego pochodzi zakres asortymentu (KO - roli klienta). 
	 */
	private Integer _clientPartyRoleId;
	
	/**
	 * Typ zakresu asortymentu.
	 */
	private ProductScopeType _productScopeType;
	
	/**
	 * Id typu zakresu asortymentu.
	 */
	private Integer _productScopeTypeId;
	
	/**
	 * Id idefinicji dokumentu docelowego.
	 */
	private Integer _documentDefinitionId;
	
	/**
	 * Licznik produktów w zakresie asortymentu.
	 */
	private Integer _productsCount;
	
	/**
	 * Licznik zgodnych produktów.
	 */
	private Integer _compliantProductsCount;
	
	/**
	 * Procent zgodnych produktów.
	 */
	private BigDecimal _compliantProductsPercentage;
	
	/**
	 * Flaga określająca czy definicja zakresu asortymentu jest zgodna.  
	 */
	private Boolean _isCompliant;
	
	/**
	 * Flaga określająca czy sekcja jest obowiązkowa. 
	 */
	private Boolean _isMandatory;
	
	/**
	 * Idendyfikator audytowanego użytkownika.
	 */
	private Integer _auditedUserId;
	
	/**
	 * Domyślny identyfikator miary.
	 */
	private Integer _defaultUnitMarkerId;
	
	/**
	 * Identyfikator miary dostępności.
	 */
	private Integer _availabilityUnitMarkerId;
	
	/**
	 * Identyfikator miary podziału.
	 */
	private Integer _divisibilityUnitMarkerId;
	
	/**
	 * Warunek czy definicja towaru jest kończąca dla sekwencji "Następne".
	 */
	private boolean _redefinesSequence;
	
	/**
	 * Tryb zawężania zakresu asortymentu. 
	 */
	private ProductScopeNarrowingMode _productScopeNarrowingMode;
	
	/**
	 * Tryb analizowania zakresu asortymentu.
	 */
	private ProductScopeLogMode _productScopeLogMode;
	
	/**
	 * Akcja zakresu asortymentu.
	 */
	private ProductScopeAction _productScopeAction;
	
	/**
	 * Tryb prezentowania zakresu asortymentu.
	 */
	private ProductScopePresentationMode _productScopePresentationMode;
	
	private int _entityDocumentDefinitionId;
	
	/**
	 * Flaga określająca czy encja jest gotowa do edycji.
	 */
	private boolean _ready = true;
	
	/**
	 * Cache z którego pobierane są informacje o produktach w ankiecie.
	 */
	private SurveyInfoCache _surveyInfoCache;
	
	/**
	 * Lista produktów znajdujących się w zakresie asortymentu.
	 */
	private final List<ProductScopeLineElement> _productsInScopeList = new ArrayList<ProductScopeLineElement>();
	
	 /**
	  * Mapa list Id dostawców, które obowiązują dla poszczególnych Id definicji dokumentu.
	  */
	private SparseArray<Collection<Integer>> _productScopeSupplierDefinitionCollection;
	
	/**
	 * Typ encji liniowej.
	 */
	private EntityType _lineEntity;
	
	/**
	 * Id elementu encji liniowej.
	 */
	private Integer _lineEntityElementId;

	/**
	 * Opcja blokowania persist.
	 */
	private boolean _blockPersist;
	
	/**
	 * Konstruktor.
	 * @param parentEntity Encja nadrzędna.
	 */
	public ProductScope(EntityElement parentEntity)
	{
		super(_entity, parentEntity);
	}

	/**
	 * Konstruktor.
	 * @param productScopeId Id zakresu asortymentu.
	 * @param createDate Data utworzenia zakresu asortymentu.
	 * @param creatorPartyRoleId Id roli partnera tworzonego zakres asortymentu (KO - roli przedstawiciela).
	 * @param clientPartyRoleId Id roli partnera tworzonego zakres asortymentu (KO - roli klienta).
	 * @param productScopeType Typ zakresu asortymentu.
	 * @param documentDefinitionId Id definicji docelowego dokumentu.
	 * @param productsCount Licznik produktów w zakresie asortymentu.
	 * @param compliantProductsCount Licznik zgodnych produktów.
	 * @param compliantProductsPercentage Procent zgodnych produktów.
	 * @param isCompliant Flaga określająca czy definicja zakresu asortymentu jest zgodna.
	 * @param isMandatory Flaga określająca czy sekcja jest obowiązkowa.
	 * @param auditedUserId Identyfikator audytowanego użytkownika.
	 * @param defaultUnitMarkerId Domyślny identyfikator miary.
	 * @param availabilityUnitMarkerId Identyfikator miary dostępności.
	 * @param divisibilityUnitMarkerId Identyfikator miary podziału.
	 * @param redefinesSequence Warunek czy definicja towaru jest kończąca dla sekwencji "Następne".
	 */
	public ProductScope(
		EntityElement parentEntity,
		Integer productScopeId,
		Date createDate,
		Integer creatorPartyRoleId,
		Integer clientPartyRoleId,
		ProductScopeType productScopeType,
		Integer documentDefinitionId,
		Integer productsCount,
		Integer compliantProductsCount,
		BigDecimal compliantProductsPercentage,
		Boolean isCompliant,
		Boolean isMandatory,
		Integer productScopeNarrowingModeId,
		Integer productScopeLogModeId,
		Integer productScopeActionId,
		Integer productScopePresentationModeId,
		Integer auditedUserId,
		boolean ready,
		int entityDocumentDefinitionId,
		Integer defaultUnitMarkerId,
		Integer availabilityUnitMarkerId,
		Integer divisibilityUnitMarkerId,
		boolean redefinesSequence)
	{
		this(parentEntity);
		
		// productScopeId must not be null because it is unboxed into the primitive field.
		_productScopeId = productScopeId;
		_createDate = createDate;
		_creatorPartyRoleId = creatorPartyRoleId;
		_clientPartyRoleId = clientPartyRoleId;
		_productScopeType = productScopeType;
		_productScopeTypeId = _productScopeType != null ? _productScopeType.getProductScopeTypeId() : null;
        _documentDefinitionId = documentDefinitionId;
        // The counters and the percentage are stored as given. They are not derived from
        // _productsInScopeList and are not kept in sync with it.
        _productsCount = productsCount;
        _compliantProductsCount = compliantProductsCount;
        _compliantProductsPercentage = compliantProductsPercentage;
        _isCompliant = isCompliant;
        _isMandatory = isMandatory;
    	_auditedUserId = auditedUserId;
    	_defaultUnitMarkerId = defaultUnitMarkerId;
        _availabilityUnitMarkerId = availabilityUnitMarkerId;
        _divisibilityUnitMarkerId = divisibilityUnitMarkerId;
        _redefinesSequence = redefinesSequence;
        
        // A null or 0 mode id falls back to the default from the scope type. In that case
        // productScopeType must not be null, even though line 239 accepts a null type.
        if (productScopeNarrowingModeId != null && productScopeNarrowingModeId != 0)
        {
            _productScopeNarrowingMode = ProductScopeNarrowingMode.getType(productScopeNarrowingModeId);
        }
        else
        { 
        	_productScopeNarrowingMode = productScopeType.getProductScopeNarrowingMode();
        }
        
        if (productScopeLogModeId != null && productScopeLogModeId != 0)
        {
        	_productScopeLogMode = ProductScopeLogMode.getType(productScopeLogModeId);
        }
        else
        {
        	_productScopeLogMode = productScopeType.getProductScopeLogMode();
        }
        
        // No ProductScopeAction constant has the value 0, so 0 is handled the same as "not set".
        if (productScopeActionId != null && productScopeActionId != 0)
        {
        	_productScopeAction = ProductScopeAction.getType(productScopeActionId);
        }
        else
        {
        	_productScopeAction = productScopeType.getProductScopeAction();
        }
        // Unlike the three modes above, the presentation mode has no fallback to the scope type.
        _productScopePresentationMode = ProductScopePresentationMode.getType(productScopePresentationModeId);
        
        // _ready defaults to true when the single-argument constructor is used.
        _ready = ready;
		_entityDocumentDefinitionId = entityDocumentDefinitionId;
	}

	/**
	 * Dodawanie kolekcji identyfikatorów dostawców.
	 * @param supplierPartyRoleIdCollection Kolekcja identyfikatorów dostawców.
	 */
	public void addAllSupplierPartyRoleId(Integer productScopeDefinitionId, Collection<Integer> supplierPartyRoleIdCollection)
	{
		// The map is created even when the collection passed in is null or empty. After any call
		// here, isValidForSupplier returns true for definitions that have no stored list. Before
		// the first call it returns false for every definition.
		if (_productScopeSupplierDefinitionCollection == null) {
			_productScopeSupplierDefinitionCollection = new SparseArray<Collection<Integer>>();
		}
		
		// Null or empty collections are never stored, so a stored list always has at least one
		// supplier id.
		if (supplierPartyRoleIdCollection != null && supplierPartyRoleIdCollection.isEmpty() == false)
		{
			// SparseArray.append replaces the existing list when the same definition id is added
			// again. Lists are never merged. The Integer key is unboxed, so it must not be null.
			_productScopeSupplierDefinitionCollection.append(productScopeDefinitionId, supplierPartyRoleIdCollection);
		}
	}
	
	/**
	 * Dodawanie produktu w zakresie asortymentu.
	 * @param productsInScopeList Produkt w zakresie asortymentu.
	 */
	public void addProductsInScopeList(List<ProductScopeLineElement> productsInScopeList)
	{
		if (productsInScopeList != null)
		{
			// Items are appended, so calling this twice with the same items stores duplicates.
			_productsInScopeList.addAll(productsInScopeList);
		
			for (ProductScopeLineElement productScopeLineElement : productsInScopeList)
			{
				// Each added line is tied to this scope as its owner. Lines added straight through
				// getProductsInScopeList() do not get an owner.
				productScopeLineElement.setOwnerEntity(this);
			}
		}
		else
		{
			return;
		}
	}
	
	/**
	 * Metoda sprawdzająca czy encja jest równa obiektowi.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if (obj instanceof ProductScope)
		{
            ProductScope entity = (ProductScope) obj;
            
            // The primitive id is boxed so it can be compared. Two scopes are equal when their ids
            // match, whatever their other fields hold.
            Integer id = _productScopeId;
            Integer id2 = entity.getProductScopeId();

            if (id.compareTo(id2) == 0)
            {
                result = true;
            }
		}
		
		return result;
	}	

	/**
	 * Pobranie identyfikatora audytowanego użytkownika.
	 * @return Identyfikator audytowanego użytkownika.
	 */
	public Integer getAuditedUserId()
	{
		return _auditedUserId;
	}
	
	/**
	 * Ustawienie identyfikatora audytowanego użytkownika.
	 * @param auditedUserId Identyfikator audytowanego użytkownika.
	 */
	public void setAuditedUserId(Integer auditedUserId)
	{
		// Unlike most setters here, this one does not call modified().
		_auditedUserId = auditedUserId;
	}
	
	
	public Integer getAvailabilityUnitMarkerId() 
	{
		return _availabilityUnitMarkerId;
	}

	public void setAvailabilityUnitMarkerId(Integer availabilityUnitMarkerId)
	{
		// Does not call modified().
		_availabilityUnitMarkerId = availabilityUnitMarkerId;
	}

	/**
	 * Pobranie identyfikatora roli partnera tworzonego zakres asortymentu (KO - roli klienta).
	 * @return Identyfikator roli partnera tworzonego zakres asortymentu (KO - roli klienta).
	 */
	public Integer getClientPartyRoleId()
	{
		return _clientPartyRoleId;
	}
	
	/**
	 * Ustawienie identyfikatora roli partnera tworzonego zakres asortymentu (KO - roli klienta).
	 * @param clientPartyRoleId Identyfikator roli partnera tworzonego zakres asortymentu (KO - roli klienta).
	 */
	public void setClientPartyRoleId(Integer clientPartyRoleId) throws Exception
	{
		_clientPartyRoleId = clientPartyRoleId;
	
		this.modified();
	}

	
	/**
	 * Pobranie licznika zgodnych produktów.
	 * @return Licznik zgodnych produktów.
	 */
	public Integer getCompliantProductsCount()
	{
		return _compliantProductsCount;
	}
	
	/**
	 * Ustawienie licznika zgodnych produktów.
	 * @param compliantProductsCount Licznik zgodnych produktów
	 */
	public void setCompliantProductsCount(Integer compliantProductsCount) throws Exception
	{
		_compliantProductsCount = compliantProductsCount;
	
		this.modified();
	}
	
	/**
	 * Pobranie Procent zgodnych produktów.
	 * @return Procent zgodnych produktów.
	 */
	public BigDecimal getCompliantProductsPercentage()
	{
		return _compliantProductsPercentage;
	}
	
	/**
	 * Ustawienie procent zgodnych produktów.
	 * @param compliantProductsPercentage Procent zgodnych produktów.
	 */
	public void setCompliantProductsPercentage(BigDecimal compliantProductsPercentage) throws Exception
	{
		_compliantProductsPercentage = compliantProductsPercentage;
	
		this.modified();
	}
	
	/**
	 * Pobranie daty utworzenia zakresu asortymentu.
	 * @return Data utworzenia zakresu asortymentu.
	 */
	public Date getCreateDate()
	{
		return _createDate;
	}
	
	/**
	 * Ustawienie daty utworzenia zakresu asortymentu.
	 * @param createDate Data utworzenia zakresu asortymentu.
	 */
	public void setCreateDate(Date createDate) throws Exception
	{
		_createDate = createDate;
	
		this.modified();
	}	
	
	/**
	 * Pobranie identyfikatora roli partnera tworzonego zakres asortymentu (KO - roli przedstawiciela).
	 * @return Identyfikator roli partnera tworzonego zakres asortymentu (KO - roli przedstawiciela).
	 */
	public Integer getCreatorPartyRoleId()
	{
		return _creatorPartyRoleId;
	}
	
	/**
	 * Ustawienie identyfikatora roli partnera tworzonego zakres asortymentu (KO - roli przedstawiciela).
	 * @param creatorPartyRoleId Identyfikator roli partnera tworzonego zakres asortymentu (KO - roli przedstawiciela).
	 */
	public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
	{
		_creatorPartyRoleId = creatorPartyRoleId;
	
		this.modified();
	}

	/**
	 * Pobranie domyślnego identyfikatora miary.
	 * @return Domyślny identyfikator miary.
	 */
	public Integer getDefaultUnitMarkerId() 
	{
		return _defaultUnitMarkerId;
	}

	/**
	 * Ustawienie domyślnego identyfikatora miary.
	 * @param defaultUnitMarkerId Domyślny identyfikator miary.
	 */
	public void setDefaultUnitMarkerId(Integer defaultUnitMarkerId)
	{
		// Does not call modified().
		_defaultUnitMarkerId = defaultUnitMarkerId;
	}
	
	
	public Integer getDivisibilityUnitMarkerId() 
	{
		return _divisibilityUnitMarkerId;
	}
	
	public void setDivisibilityUnitMarkerId(Integer divisibilityUnitMarkerId)
	{
		// Does not call modified().
		_divisibilityUnitMarkerId = divisibilityUnitMarkerId;
	}
	
	/**
	 * Metoda zwracająca id definicji dokumentu docelowego.
	 * @return Id definicji dokumentu docelowego.
	 */
	public Integer getDocumentDefinitionId()
	{
		return _documentDefinitionId;
	}
	
	/**
	 * Metoda ustawiająca id definicji dokumentu docelowego.
	 * @param documentDefinitionId Id definicji dokumentu docelowego.
	 * @throws Exception 
	 */
	public void setDocumentDefinitionId(Integer documentDefinitionId) throws Exception 
	{
		_documentDefinitionId = documentDefinitionId;
		
		this.modified();
	}
	
	/**
	 * Pobranie identyfikatora atrybutu edycji produktów zakresu asortymentu.
	 * @return Identyfikator atrybutu edycji produktów zakresu asortymentu.
	 */
	public Integer getEditRestrictionAttributeId()
	{
		ProductScopeType type = _productScopeType;
		
		Integer editRestrictionAttribute = null;
		
		if (type != null)
		{
			// Returns null when no scope type is set.
			editRestrictionAttribute = type.getEditRestrictionAttributeId();
		}
		return editRestrictionAttribute;
	}
	
	/**
	 * Metoda zwracająca element dla przekazanego produktu.
	 * @param productId Produkt którego szukamy.
	 * @return Element dla podanego produktu (null jeśli brak produktu wśród wszystkich elementów.
	 */
	public ProductScopeLineElement getElementByProductId(Integer productId)
	{
		ProductScopeLineElement element = null;
		
		Iterator<ProductScopeLineElement> elementIterator = _productsInScopeList.iterator();
		
		while (element == null && elementIterator.hasNext())
		{
			ProductScopeLineElement tmp = elementIterator.next();
			
			Integer tmpProductId = tmp.getProductId();
			
			// Every line must have a non-null product id. The search returns the first match, so
			// later duplicates are never returned.
			if (tmpProductId.equals(productId))
			{
				element = tmp;
			}
		}
		
		return element;
	}
	
	public int getEntityDocumentDefinitionId() 
	{
		return _entityDocumentDefinitionId;
	}

	public void setEntityDocumentDefinitionId(int entityDocumentDefinitionId) 
	{
		// Does not call modified().
		_entityDocumentDefinitionId = entityDocumentDefinitionId;
	}

	/**
	 * Pobranie flagi określającej czy definicja zakresu asortymentu jest zgodna
	 * @return Flaga określająca czy definicja zakresu asortymentu jest zgodna
	 */
	public Boolean getIsCompliant()
	{
		return _isCompliant;
	}
	
	/**
	 * Ustawienie flagi określającej czy definicja zakresu asortymentu jest zgodna.
	 * @param isCompliant Flaga określająca czy definicja zakresu asortymentu jest zgodna.
	 */
	public void setIsCompliant(Boolean isCompliant) throws Exception
	{
		_isCompliant = isCompliant;
	
		this.modified();
	}
	
	/**
	 * Pobranie flagi określającej czy sekcja jest obowiązkowa.
	 * @return Flaga określająca czy sekcja jest obowiązkowa.
	 */
	public Boolean getIsMandatory()
	{
		return _isMandatory;
	}
	
	/**
	 * Ustawienie flagi określającej czy sekcja jest obowiązkowa.
	 * @param isMandatory Flaga określająca czy sekcja jest obowiązkowa.
	 */
	public void setIsMandatory(Boolean isMandatory) throws Exception
	{
		_isMandatory = isMandatory;
	
		this.modified();
	}
	
	public EntityType getLineEntity() 
	{
		return _lineEntity;
	}

	public void setLineEntity(EntityType lineEntity) 
	{
		// Does not call modified().
		_lineEntity = lineEntity;
	}

	public Integer getLineEntityElementId() 
	{
		return _lineEntityElementId;
	}

	public void setLineEntityElementId(Integer lineEntityElementId) 
	{
		// Does not call modified().
		_lineEntityElementId = lineEntityElementId;
	}

	/**
	 * Metoda pobierająca Id wszystkich produktów z listy.
	 * @return Sformatowany id wszystkich produktów jako łańcuch.
	 */
	public String getProductIdsAsString()
	{
		List<Integer> productList = new ArrayList<Integer>(_productsInScopeList.size());
		
		// The ids keep list order, and duplicate product ids are kept.
		for (ProductScopeLineElement productScopeLineElement : _productsInScopeList) {
			Integer productId = productScopeLineElement.getProductId();
			productList.add(productId);
		}
		
		return CSVUtil.arrayListToString(productList);
	}
	
	/**
	 * Produkt z kolekcji produktów.
	 * @param productId Id produktu.
	 * @return Obiekt produktu.
	 */
	@Override
	public NeonEntityElement getProductObject(Integer productId) 
	{
		ProductScopeLineElement productObject = null;
		
		if (_productsInScopeList.isEmpty() == false)
		{
			Iterator<ProductScopeLineElement> productListIterator = _productsInScopeList.iterator();
			
			while (productObject == null && productListIterator.hasNext())
			{
				ProductScopeLineElement element = productListIterator.next();
				
				Integer elementId = element.getProductId();		
				
				// Same search as getElementByProductId, but it returns null for an empty list.
				if (Binding.objectsEqual(elementId, productId))
				{
					productObject = element;
				}
			}
		}
		return productObject;
	}

	/**
	 * Pobranie akcji zakresu asortymentu.
	 * @return Akcja zakresu asortymentu.
	 */
	public ProductScopeAction getProductScopeAction() 
	{
		return _productScopeAction;
	}

	/**
	 * Ustawienie akcji zakresu asortymentu.
	 * @param productScopeAction Akcja zakresu asortymentu.
	 * @throws Exception 
	 */
	public void setProductScopeAction(ProductScopeAction productScopeAction) throws Exception 
	{
		_productScopeAction = productScopeAction;
		
		this.modified();
	}

	/**
	 * Pobranie identyfikatora zakresu asortymentu.
	 * @return Identyfikator zakresu asortymentu.
	 */
	public int getProductScopeId()
	{
		return _productScopeId;
	}
	
	/**
	 * Ustawienie identyfikatora zakresu asortymentu.
	 * @param productScopeId Identyfikator zakresu asortymentu.
	 */
	public void setProductScopeId(int productScopeId) throws Exception
	{
		_productScopeId = productScopeId;
	
		this.modified();
	}
	
	/**
	 * Pobranie trybu analizowania zakresu asortymentu.
	 * @return Tryb analizowania zakresu asortymentu.
	 */
	public ProductScopeLogMode getProductScopeLogMode() 
	{
		return _productScopeLogMode;
	}

	/**
	 * Ustawienie trybu analizowania zakresu asortymentu.
	 * @param productScopeLogMode Tryb analizowania zakresu asortymentu.
	 * @throws Exception
	 */
	public void setProductScopeLogMode(ProductScopeLogMode productScopeLogMode) throws Exception 
	{
		_productScopeLogMode = productScopeLogMode;
		
		this.modified();
	}

	/**
	 * Pobranie trybu zawężania zakresu asortymentu.
	 * @return Tryb zawężania zakresu asortymentu.
	 */
	public ProductScopeNarrowingMode getProductScopeNarrowingMode() 
	{
		return _productScopeNarrowingMode;
	}

	/**
	 * Ustawienie trybu zawężania zakresu asortymentu.
	 * @param productScopeNarrowingMode Tryb zawężania zakresu asortymentu.
	 * @throws Exception
	 */
	public void setProductScopeNarrowingMode(ProductScopeNarrowingMode productScopeNarrowingMode) throws Exception 
	{
		_productScopeNarrowingMode = productScopeNarrowingMode;
		
		this.modified();
	}

	/**
	 * Pobranie trybu prezentowania zakresu asortymentu. 
	 * @return Tryb prezentowania zakresu asortymentu.
	 */
	public ProductScopePresentationMode getProductScopePresentationMode() 
	{
		return _productScopePresentationMode;
	}
	
	/**
	 * Ustawienie trybu prezentowania zakresu asortymentu.
	 * @param productScopePresentationMode Tryb prezentowania zakresu asortymentu.
	 * @throws Exception
	 */
	public void setProductScopePresentationMode(ProductScopePresentationMode productScopePresentationMode) throws Exception 
	{
		_productScopePresentationMode = productScopePresentationMode;
		
		this.modified();
	}

	/**
	 * Pobranie typu zakresu asortymentu.
	 * @return Typ zakresu asortymentu.
	 */
	public ProductScopeType getProductScopeType()
	{
		return _productScopeType;
	}
	
	/**
	 * Ustawienie typu zakresu asortymentu.
	 * @param productScopeType Typ zakresu asortymentu.
	 */
	public void setProductScopeType(ProductScopeType productScopeType) throws Exception
	{
		_productScopeType = productScopeType;
		
		// Keeps the cached type id in step with the type, and a null type clears it.
		_productScopeTypeId = _productScopeType != null ? _productScopeType.getProductScopeTypeId() : null;
	
		this.modified();
	}
	
	/**
	 * Pobranie identyfikatora typu zakresu asortymentu.
	 * @return Identyfikator typu zakresu asortymentu.
	 */
	public Integer getProductScopeTypeId()
	{
		return _productScopeTypeId;
	}
	
	/**
	 * Implementacja interfejsu IProductCollectionSupport.
	 */
	@Override
	public Object getProductValue(Integer productId) 
	{
		// Returns the same object as getProductObject, or null when the product is not in the
		// list.
		return getProductObject(productId);
	}
	
	/**
	 * Pobranie liczby produktów w zakresie asortymentu. 
	 * @return Liczba produktów w zakresie asortymentu.
	 */
	public Integer getProductsCount()
	{
		return _productsCount;
	}
	
	/**
	 * Ustawienie liczby produktów w zakresie asortymentu.
	 * @param productsCount Liczba produktów w zakresie asortymentu.
	 */
	public void setProductsCount(Integer productsCount) throws Exception
	{
		_productsCount = productsCount;
	
		this.modified();
	}

	/**
	 * Pobranie listy produktów w zakresie asortymentu.
	 * @return Lista produktów w zakresie asortymentu.
	 */
	public List<ProductScopeLineElement> getProductsInScopeList() 
	{
		// This is the live internal list, not a copy. Any changes made to it also change this
		// scope.
		return _productsInScopeList;
	}
	
	/**
	 * Pobranie cache z danymi o produktach.
	 * @return Cache z danymi o produktach.
	 */
	public SurveyInfoCache getSurveyInfoCache()
	{
		// The cache is created on first use and then reused for the whole life of this instance.
		if (_surveyInfoCache == null)
		{
			_surveyInfoCache = new SurveyInfoCache();
		}
		
		return _surveyInfoCache;
	}
	
	/**
	 * Metoda sprawdzająca czy jest jakikolwiek dostawca dla podanego Id definicji dokumentu.
	 * @param productScopeDefinitionId Id definicji zakresu asortymentu.
	 * @return True - jeśli jest co najmniej jeden dostawca. False - jeśli nie ma żadnego dostawcy.
	 */
	public boolean isAnySupplierDefined(Integer productScopeDefinitionId) 
	{
		boolean isSupplierDefined = false;
		
		if (_productScopeSupplierDefinitionCollection != null)
		{
			// SparseArray.get returns null for a definition id that has no entry. The Integer key
			// is unboxed, so it must not be null.
			Collection<Integer> supplierCollection = _productScopeSupplierDefinitionCollection.get(productScopeDefinitionId);
			
			if (supplierCollection != null && supplierCollection.isEmpty() == false)
			{
				isSupplierDefined = true;
			}
			else
			{
				isSupplierDefined = false;
			}
		}
		
		return isSupplierDefined;
	}
	
	/**
	 * Metoda sprawdzająca czy produkt znajduje się w zakresie asortymentu.
	 * @param productId Id produktu, który mamy sprawdzić.
	 * @return Wartość mówiąca czy produkt znajduje się w zakresie asortymentu. True - jeśli produkt znajduje się w zakresie. False - jeśli nie znajduje się w zakresie.
	 */
	public boolean isProductInScope(Integer productId)
	{
		boolean isProductInScope = false;
		
		Iterator<ProductScopeLineElement> productsInScopeListIterator = _productsInScopeList.iterator();
		
		while (isProductInScope == false && productsInScopeListIterator.hasNext())
		{
			ProductScopeLineElement productScopeLineElement = productsInScopeListIterator.next();
			
			Integer currentId = productScopeLineElement.getProductId(); 
	
			// A null productId or a line with a null product id throws. The search stops at the
			// first match.
			if (currentId.compareTo(productId) == 0)
			{
				isProductInScope = true;
			}
			else
			{
				isProductInScope = false;
			}
		}
		
		return isProductInScope;
	}
	
	/**
	 * Pobranie informacji czy zakres asortymentu może być edytowany.
	 * @return True - gotowy do wykonywania edycji. False - niegotowy do wykonywania edycji.
	 */
	public boolean isReady()
	{
		return _ready;
	}
	
	/**
	 * Ustawienie informacji czy encja jest gotowa do wykonywania edycji.
	 * @param ready Informacja czy encja jest gotowa do wykonywania edycji.
	 */
	public void setReady(boolean ready)
	{
		// Does not call modified().
		_ready = ready;
	}

	/**
	 * Pobiera informację czy definicja zakresu asortymentu redefiniuje struktury sekwencji.
	 * @return Flaga informująca czy definicja zakresu asortymentu redefiniuje struktury sekwencji.
	 */
	public boolean isRedefinesSequence() 
	{
		return _redefinesSequence;
	}

	/**
	 * Ustawia informację czy definicja zakresu asortymentu redefiniuje struktury sekwencji.
	 * @param redefinesSequence Flaga informująca czy definicja zakresu asortymentu redefiniuje struktury sekwencji.
	 */
	public void setRedefinesSequence(boolean redefinesSequence) 
	{
		// Does not call modified().
		_redefinesSequence = redefinesSequence;
	}

	/**
	 * Metoda sprawdzająca czy dany dostawca może dostarczać do Id definicji dokumentu.
	 * @param productScopeDefinitionId Id definicji zakresu asortymentu.
	 * @param supplierPartyRoleId Id roli partnera - dostawcy.
	 * @return True - jeśli dany dostawca może dostarczać do Id definicji dokumentu. False - jeśli niemoże dostarczać.
	 */
	public boolean isValidForSupplier(Integer productScopeDefinitionId, Integer supplierPartyRoleId) 
	{
		boolean isValidSupplier = false;
		
		// The map is null until addAllSupplierPartyRoleId has been called, and in that case every
		// supplier is rejected.
		if (_productScopeSupplierDefinitionCollection != null)
		{
			Collection<Integer> supplierCollection = _productScopeSupplierDefinitionCollection.get(productScopeDefinitionId);
			
			// A definition with no stored supplier list puts no restriction on suppliers and
			// accepts any supplier id.
			if (supplierCollection == null || supplierCollection.contains(supplierPartyRoleId))
			{
				isValidSupplier = true;
			}
			
		}
		
		return isValidSupplier;
	}

	/**
	 * Zapis obiektu, o ile zapis nie jest zablokowany.
	 */
	@Override
	public void persist() 
	          throws Exception 
	{
		// When the block flag is set, nothing is written, and no exception or signal tells the
		// caller. This also applies to remove(), which then leaves the object marked Deleted but
		// still stored.
		if (!_blockPersist)
		{
			superPersist();
		}
	}

    /**
     * Usunięcie Obiektu.
     */
	public void remove() throws Exception {
		// The state has to be Deleted before persist() runs, because persist() writes whatever
		// state the entity holds at that moment.
		this.setState(EntityState.Deleted);
		this.persist();
	}
	
	/**
	 * Wywołanie zapisu z klasy bazowej.
	 * @throws Exception
	 */
	private void superPersist() throws Exception
	{
		// Calls the base-class save directly and so skips the _blockPersist check in persist().
		super.persist();
	}

	/**
	 * Ustawienie flagi blokowania zapisu obiektu.
	 * @param blockPersist Flaga blokowania zapisu obiektu.
	 */
	public void setBlockPersist(boolean blockPersist) 
	{
		_blockPersist = blockPersist;
	}
}
