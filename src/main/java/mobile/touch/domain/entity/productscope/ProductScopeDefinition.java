/*
 * Models a product scope definition: a named, prioritized record with type, status, availability
 * and creator ids, plus the scope objects attached to it. Scope objects are kept in a map keyed by
 * each object's entity element id. The map is filled one object at a time by addProductScopeObject
 * or in bulk by loadProductScopeObjectList, and is read back by that key or as a whole collection.
 * Loading and saving go through one repository, created lazily on first use and kept for the life
 * of the instance. The three display labels append translated suffixes to the name, so the name
 * must be set before any of them is asked for.
 */
package mobile.touch.domain.entity.productscope;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.repository.ProductScopeObjectRepository;

public class ProductScopeDefinition extends TouchPersistanceEntityElement
{
    /* Const. */
    private static final String AttributeListNameSuffix = Dictionary.getInstance().translate("bc3886c2-410e-421d-bde9-819d4daf6ce0", " - właściwości", ContextType.UserMessage);
    /**
     * Like the attribute suffix above, this suffix and the price suffix are resolved once, when
     * the class is initialized. Each is looked up by its key in the dictionary singleton, with the
     * literal text passed alongside the key, and each label getter appends one of them to the
     * name.
     */
    private static final String IdentifierListNameSuffix = Dictionary.getInstance().translate("5f4ec4bf-87fc-44e8-a489-442260be1e51", " - identyfikatory", ContextType.UserMessage);
    private static final String PriceListNameSuffix = Dictionary.getInstance().translate("b97b1d1d-9cb8-492b-9c1d-a43c2a1cd4d1", " - ceny", ContextType.UserMessage);
    private static final int ProductEntity = EntityType.Product.getValue();

    /**
     * Entity descriptor shared by every instance and passed to the base class by both
     * constructors; the static block assigns it before any instance can be built.
     */
    private static final Entity _entity;

    /* Fields. */
    private Integer _productScopeTypeId;
    private Integer _statusId;
    private String _name;
    private String _description;
    private Integer _availabilityRuleSetId;
    private Integer _availabilityEntityId;
    private Integer _availabilityEntityElementId;
    private Integer _creatorPartyRoleId;
    private Integer _priority;
    /**
     * Neither constructor sets _isApproved or _isAllProducts, so both stay null until their
     * setters run, and code that unboxes them must allow for that.
     */
    private Boolean _isApproved;
    private Boolean _isAllProducts;

    /**
     * Primitive id, so a definition built with the no-argument constructor reports 0 until
     * setProductScopeDefinitionId is called.
     */
    private int _productScopeDefinitionId;
    /**
     * Only the no-argument constructor sets this to true; the full constructor leaves it false.
     */
    private boolean _isNew = false;

    /**
     * Stays null until the first load or save, when getObjectRepository creates it.
     */
    private ProductScopeObjectRepository _objectRepository = null;
    /**
     * Keyed by getEntityElementId() of each object, so adding or loading a second object with the
     * same id replaces the first one.
     */
    private Map<Integer, ProductScopeObject> _objects = new HashMap<Integer, ProductScopeObject>();

      /* Static constructor. */
    static
    {
        _entity = EntityType.ProductScopeDefinition.getEntity();
    }
    
    /* Ctor */
    public ProductScopeDefinition()
    {
        // No entity element is passed to the base class; apart from the flag, every field stays
        // null or zero until it is set.
        super(_entity, null);

        _isNew = true;
    }
    
    public ProductScopeDefinition(Integer productScopeDefinitionId, Integer productScopeTypeId, Integer statusId, String name, String description, Integer availabilityRuleSetId, Integer availabilityEntityId, Integer availabilityEntityElementId, Integer creatorPartyRoleId, Integer priority)
    {
        super(_entity, null);

        // The Integer argument is unboxed into an int field, so passing null throws
        // NullPointerException here.
        _productScopeDefinitionId = productScopeDefinitionId;
        _productScopeTypeId = productScopeTypeId;
        _statusId = statusId;
        _name = name;
        _description = description;
        _availabilityRuleSetId = availabilityRuleSetId;
        _availabilityEntityId = availabilityEntityId;
        _availabilityEntityElementId = availabilityEntityElementId;
        _creatorPartyRoleId = creatorPartyRoleId;
        _priority = priority;
    }
    
    /* Methods. */
    /**
     * Dodaje obiekt do definicji zakresu.
     * @param productScopeObject - obiekt zakresu produktu
     * @throws Exception
     */
    public void addProductScopeObject(ProductScopeObject productScopeObject) throws Exception
    {
        // A null argument is ignored without error.
        if (productScopeObject != null)
        {
            _objects.put(productScopeObject.getEntityElementId(), productScopeObject);
            // Links the object back to this definition after it has been stored, so both sides of
            // the relation point at each other.
            productScopeObject.setProductScopeDefinition(this);
        }
    }

    /**
     * Id obiektu wskazywanego przez definicje zakresu.
     * @return
     */
    public Integer getAvailabilityEntityElementId()
    {
        return _availabilityEntityElementId;
    }

    /**
     * Id obiektu wskazywanego przez definicje zakresu.
     * @param availabilityEntityElementId
     */
    public void setAvailabilityEntityElementId(Integer availabilityEntityElementId)
    {
        this._availabilityEntityElementId = availabilityEntityElementId;
    }

    /**
     * Id typu obiektu wskazywanego przez definicje zakresu.
     * @return
     */
    public Integer getAvailabilityEntityId()
    {
        return _availabilityEntityId;
    }

    /**
     * Id typu obiektu wskazywanego przez definicje zakresu.
     * @param availabilityEntityId
     */
    public void setAvailabilityEntityId(Integer availabilityEntityId)
    {
        this._availabilityEntityId = availabilityEntityId;
    }

    /** 
     * Id zbioru warunków zakresu.
     * @return
     */
    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }

    /** 
     * Id zbioru warunków zakresu.
     * @param availabilityRuleSetId
     */
    public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
    {
        this._availabilityRuleSetId = availabilityRuleSetId;
    }

    /**
     * Id roli podmiotu, który utworzył zakres.
     * @return
     */
    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    /**
     * Id roli podmiotu, który utworzył zakres.
     * @param partyRoleId
     */
    public void setCreatorPartyRoleId(Integer partyRoleId)
    {
        this._creatorPartyRoleId = partyRoleId;
    }

    /**
     * Opis zakresu produktów.
     * @return
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * Opis zakresu produktów.
     * @param description
     */
    public void setDescription(String description)
    {
        this._description = description;
    }

    /**
     * Flaga czy zakres dotyczy wszystkich produktów.
     * @return
     */
    public Boolean getIsAllProducts()
    {
        return _isAllProducts;
    }

    /**
     * Flaga czy zakres jest zatwierdzony.
     * @return
     */
    public Boolean getIsApproved()
    {
        return _isApproved;
    }

    public void setIsApproved(Boolean isApprovedCentrally)
    {
        this._isApproved = isApprovedCentrally;
    }

    /**
     * Flaga czy zakres dotyczy wszystkich produktów.
     * @param isAllProducts
     */
    public void setIsAllProducts(Boolean isAllProducts)
    {
        this._isAllProducts = isAllProducts;
    }

    public boolean getIsNew()
    {
        return _isNew;
    }

    public void setIsNew(boolean isNew)
    {
        this._isNew = isNew;
    }

    /**
     * Nazwa zakresu produktów.
     * @return
     */
    public String getName()
    {
        return _name;
    }

    /**
     * Nazwa zakresu produktów.
     * @param name
     */
    public void setName(String name)
    {
        this._name = name;
    }
    
    public Integer getPriority()
    {
        return _priority;
    }
    
    public void setPriority(Integer priority)
    {
        this._priority = priority;
    }
    
    public int getProductScopeDefinitionId()
    {
        return _productScopeDefinitionId;
    }
    
    public void setProductScopeDefinitionId(int productScopeDefinitionId)
    {
        this._productScopeDefinitionId = productScopeDefinitionId;
    }

    public ProductScopeObject getProductScopeObject(Integer productId)
    {
        // Uses the same entity element id key as add and load, and returns null when nothing
        // matches; for example, after adding an object whose getEntityElementId() is 42,
        // getProductScopeObject(42) returns that object.
        return _objects.get(productId);
    }

    /**
     * Kolekcja obiektów przypisanych do definicji zakresu.
     * @return
     */
    public Collection<ProductScopeObject> getProductScopeObjects()
    {
        // Returns the HashMap's live values view, which reflects later adds and loads, has no
        // defined order, and removes entries from the definition itself if items are removed
        // through it.
        return _objects.values();
    }

    /**
     * Id typu zakresu produktów.
     * @return
     */
    public Integer getProductScopeTypeId()
    {
        return _productScopeTypeId;
    }

    /**
     * Id typu zakresu produktów.
     * @param dictionaryAttributeId
     */
    public void setProductScopeTypeId(Integer dictionaryAttributeId)
    {
        this._productScopeTypeId = dictionaryAttributeId;
    }

    /**
     * Id statusu rekordu.
     * @return
     */
    public Integer getStatusId()
    {
        return _statusId;
    }

    /**
     * Id statusu rekordu.
     * @param dictionaryAttributeId
     */
    public void setStatusId(Integer dictionaryAttributeId)
    {
        this._statusId = dictionaryAttributeId;
    }
    
    /** 
     * Etykieta listy właściwości związanej z definicją zakresu.
     * @return
     */
    public String getUIAttributesListLabel()
    {
       // StringBuilder does not accept a null string, so this throws NullPointerException when the
       // name is unset; a name of "Promo" gives "Promo" followed by the translated attribute
       // suffix.
       StringBuilder label = new StringBuilder(_name);

       label.append(AttributeListNameSuffix);

       return label.toString();
    }
    
    /** 
     * Etykieta listy identyfikatorów związanej z definicją zakresu.
     * @return
     */
    public String getUIIdentifiersListLabel()
    {
       // Built the same way as the attributes label but with the identifiers suffix, so a null
       // name throws here as well.
       StringBuilder label = new StringBuilder(_name);

       label.append(IdentifierListNameSuffix);

       return label.toString();
    }
    
    /** 
     * Etykieta listy cen związanej z definicją zakresu.
     * @return
     */
    public String getUIPricesListLabel()
    {
       // Built the same way, with the prices suffix, so it has the same null-name precondition.
       StringBuilder label = new StringBuilder(_name);

       label.append(PriceListNameSuffix);

       return label.toString();
    }

    public void loadProductScopeObjectList() throws Exception
    {
        // Loaded objects are merged into the map without clearing it first, so earlier entries
        // survive and only those with matching element ids are overwritten; unlike
        // addProductScopeObject, this code does not set the back-reference itself.
        List<ProductScopeObject> ojbects = this.getObjectRepository().loadObjects(this);

        // A null result from the repository leaves the map unchanged.
        if (ojbects != null)
        {
            for (ProductScopeObject productScopeObject : ojbects)
            {
                 _objects.put(productScopeObject.getEntityElementId(), productScopeObject);
            }
        }
    }

    public void saveProductScopeObjectList(List<Integer> ojbects) throws Exception
    {
        ProductScopeObjectRepository repository = this.getObjectRepository();
        // Passes this definition and the given ids straight to the repository; the in-memory map
        // is not changed to match.
        repository.saveProductScopeObjectList(this, ojbects);
    }


    /** 
     * Zwraca repozytorium obiektów zakresu produktów.
     * @return
     * @throws Exception
     */
    private ProductScopeObjectRepository getObjectRepository() throws Exception
    {
        // The first load or save builds the repository, and every later call on this instance
        // reuses it.
        if (_objectRepository == null)
        {
          _objectRepository = new ProductScopeObjectRepository(null);
        }

        return _objectRepository;
    }
}
