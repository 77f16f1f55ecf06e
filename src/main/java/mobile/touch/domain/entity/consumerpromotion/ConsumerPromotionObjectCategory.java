/*
 * Entity element for one object category within a consumer promotion, holding its ids, name,
 * product type and file entity. It answers whether objects in the category may be added, edited or
 * removed and whether a price may be set. Those answers depend on the owning ConsumerPromotion
 * (edit mode, local and new flags, type) and on a ConsumerPromotionTypeObjectCategory. That type
 * category is loaded from its repository whenever both the category id and the type id are set;
 * the id setters, the four-argument constructor and some getters trigger the load. The owning
 * promotion must be set before the add, edit and remove checks are called, because they
 * dereference it.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.EntityIdentity;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;

import neon.core.rules.RulesManager;

public class ConsumerPromotionObjectCategory
        extends TouchEntityElement
{

    /**
     * Owning promotion, supplied through setConsumerPromotion; the permission getters read its
     * edit mode, status and type.
     */
    private ConsumerPromotion _consumerPromotion;
    private Integer _consumerPromotionId;
    private Integer _consumerPromotionObjectCategoryId;
    /**
     * Primitive, so it defaults to 0. getCanAddObject overwrites it from the type category
     * whenever its edit-mode checks pass.
     */
    private int _consumerPromotionObjectMultiplicityId;
    private Integer _consumerPromotionTypeId;
    private Integer _fileEntityId;
    private Integer _isPromotionLocal;
    private Integer _isPromotionNew;
    private String _name;
    private Integer _productTypeId;

    /**
     * Loaded on first request by getProductCatalogIdList and reused afterwards.
     */
    private List<Integer> _productCatalogIdList;

    /**
     * Type-specific settings for this category. They stay null until both ids are known, and keep
     * their previous value whenever a reload is skipped.
     */
    private ConsumerPromotionTypeObjectCategory _consumerPromotionTypeObjectCategory;

    public ConsumerPromotionObjectCategory()
    {
        super(EntityType.ConsumerPromotionObjectCategory.getEntity());
    }

    /**
     * The type id is not a parameter here and is still null, so the load at the end finds nothing
     * until setConsumerPromotionTypeId is called.
     */
    public ConsumerPromotionObjectCategory(Integer consumerPromotionObjectCategoryId, String name,
                                           Integer productTypeId, Integer fileEntityId)
            throws Exception
    {
        super(EntityType.ConsumerPromotionObjectCategory.getEntity());

        _consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;
        _name = name;
        _productTypeId = productTypeId;
        _fileEntityId = fileEntityId;

        loadTypeObjectCategory();
    }

    public static ConsumerPromotionObjectCategory find(int id)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionObjectCategoryId", id);
        return (ConsumerPromotionObjectCategory) EntityElementFinder.find(entityIdentity, EntityType.ConsumerPromotionObjectCategory.getEntity());
    }

    /**
     * False when no type category is loaded; otherwise the rule set named by the type category is
     * evaluated against this object.
     */
    public boolean canAllowObjectChangeInCentralPromotion()
            throws Exception
    {
        boolean result = false;

        if (_consumerPromotionTypeObjectCategory != null)
        {
            Integer ruleId = _consumerPromotionTypeObjectCategory.getAllowObjectChangeInCentralPromotionRuleSetId();
            result = RulesManager.getInstance().calculateFromRule(ruleId, true, this);
        }

        return result;
    }

    /**
     * Boxes a primitive result, so it never returns null; without a loaded type category the
     * answer is false.
     */
    public Boolean canSetPrice()
    {
        boolean result = false;

        if (_consumerPromotionTypeObjectCategory != null)
        {
            result = _consumerPromotionTypeObjectCategory.getAllowPriceInDefinition();
        }

        return result;
    }

    /**
     * Returns 1 or 0 rather than a boolean. It reloads the type category first and then requires
     * edit mode, a status without the deleted marker, an initialization method other than 4 and a
     * loaded type category.
     */
    public Integer getCanAddObject()
            throws Exception
    {
        Integer result = 0;

        loadTypeObjectCategory();

        ConsumerPromotionType consumerPromotionType = _consumerPromotion.getConsumerPromotionType();
        boolean isCentralContractsDetailed = false;
        if (consumerPromotionType != null)
        {
            Integer initializationMethod = consumerPromotionType.getInitializationMethod();
            isCentralContractsDetailed = initializationMethod != null
                    && initializationMethod == 4;
        }

        // Nie można dodawać obiektów w edycji promocji, w której metoda inicjalizacji
        // jest ustawiona na Szczegóły kontraktów centralnych
        if (_consumerPromotion.getIsEditMode() == 1
                && !_consumerPromotion.isInStatusWithDeletedMarker()
                && !isCentralContractsDetailed
                && _consumerPromotionTypeObjectCategory != null)
        {
            boolean isNew = (getIsPromotionNew() == 1) ? true : false;
            boolean isLocal = (getIsPromotionLocal() == 1) ? true : false;

            _consumerPromotionObjectMultiplicityId = _consumerPromotionTypeObjectCategory.getConsumerPromotionObjectMultiplicityId();

            int objectsCount = getObjectsCount();

            boolean canAdd;

            // Multiplicity 1 allows adding only while the category has no objects, and 2 allows
            // any number; any other value blocks adding. For example, multiplicity 1 with one
            // object already present gives false.
            if ((_consumerPromotionObjectMultiplicityId == 1 && objectsCount < 1)
                    || (_consumerPromotionObjectMultiplicityId == 2))
            {
                canAdd = true;
            }
            else
            {
                canAdd = false;
            }

            // Every promotion must be new; a non-local one must also pass the object-change rule
            // set.
            if (!isLocal)
            {
                result = (isNew && this.canAllowObjectChangeInCentralPromotion() && canAdd) ? 1 : 0;
            }
            else
            {
                result = (isNew && canAdd) ? 1 : 0;
            }
        }

        return result;
    }

    /**
     * Same new and local logic as getCanAddObject, but without the multiplicity, deleted-status or
     * initialization-method checks and without reloading the type category.
     */
    public Integer getCanEditObject()
            throws Exception
    {
        Integer result = 0;

        if (_consumerPromotion.getIsEditMode() == 1)
        {
            boolean isNew = (getIsPromotionNew() == 1) ? true : false;
            boolean isLocal = (getIsPromotionLocal() == 1) ? true : false;

            if (!isLocal)
            {
                result = (isNew && this.canAllowObjectChangeInCentralPromotion()) ? 1 : 0;
            }
            else
            {
                result = (isNew) ? 1 : 0;
            }
        }

        return result;
    }

    /**
     * Applies exactly the same rule as getCanEditObject.
     */
    public Integer getCanRemoveObject()
            throws Exception
    {
        Integer result = 0;

        if (_consumerPromotion.getIsEditMode() == 1)
        {
            boolean isNew = (getIsPromotionNew() == 1) ? true : false;
            boolean isLocal = (getIsPromotionLocal() == 1) ? true : false;

            if (!isLocal)
            {
                result = (isNew && this.canAllowObjectChangeInCentralPromotion()) ? 1 : 0;
            }
            else
            {
                result = (isNew) ? 1 : 0;
            }
        }

        return result;
    }

    public Integer getCanSetPrice()
    {
        return this.canSetPrice() ? 1 : 0;
    }

    public ConsumerPromotion getConsumerPromotion()
    {
        return _consumerPromotion;
    }

    public void setConsumerPromotion(ConsumerPromotion consumerPromotion)
    {
        _consumerPromotion = consumerPromotion;
    }

    public Integer getConsumerPromotionId()
    {
        return _consumerPromotionId;
    }

    public void setConsumerPromotionId(Integer consumerPromotionId)
    {
        _consumerPromotionId = consumerPromotionId;
    }

    public Integer getConsumerPromotionObjectCategoryId()
    {
        return _consumerPromotionObjectCategoryId;
    }

    /**
     * Narrows the Long to int by cast, so values outside the int range wrap; null stays null. The
     * Integer overload then stores the value and reloads.
     */
    public void setConsumerPromotionObjectCategoryId(Long consumerPromotionObjectCategoryId)
            throws Exception
    {
        Integer value = null;
        if (consumerPromotionObjectCategoryId != null)
        {
            value = (int)(long)consumerPromotionObjectCategoryId;
        }
        setConsumerPromotionObjectCategoryId(value);
    }

    /**
     * Changing the category id reloads the type category for the new pair of ids.
     */
    public void setConsumerPromotionObjectCategoryId(Integer consumerPromotionObjectCategoryId)
            throws Exception
    {
        _consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;

        loadTypeObjectCategory();
    }

    public int getConsumerPromotionObjectMultiplicityId()
    {
        return _consumerPromotionObjectMultiplicityId;
    }

    public void setConsumerPromotionObjectMultiplicityId(int consumerPromotionObjectMultiplicityId)
    {
        _consumerPromotionObjectMultiplicityId = consumerPromotionObjectMultiplicityId;
    }

    public Integer getConsumerPromotionTypeId()
    {
        return _consumerPromotionTypeId;
    }

    /**
     * Setting the type id also reloads, so the two ids can be set in either order.
     */
    public void setConsumerPromotionTypeId(Integer consumerPromotionTypeId)
            throws Exception
    {
        _consumerPromotionTypeId = consumerPromotionTypeId;

        loadTypeObjectCategory();
    }

    /**
     * Reloads on every call, so each call queries the repository once both ids are set.
     */
    public ConsumerPromotionTypeObjectCategory getConsumerPromotionTypeObjectCategory()
            throws Exception
    {
        loadTypeObjectCategory();
        return _consumerPromotionTypeObjectCategory;
    }

    public Integer getFileEntityId()
    {
        return _fileEntityId;
    }

    public void setFileEntityId(Integer fileEntityId)
    {
        _fileEntityId = fileEntityId;
    }

    /**
     * A null flag reads as 0, so the comparisons with 1 elsewhere always have a value to compare.
     */
    public Integer getIsPromotionLocal()
    {
        return (_isPromotionLocal == null) ? 0 : _isPromotionLocal;
    }

    public void setIsPromotionLocal(Integer isPromotionLocal)
    {
        _isPromotionLocal = isPromotionLocal;
    }

    public Integer getIsPromotionNew()
    {
        return (_isPromotionNew == null) ? 0 : _isPromotionNew;
    }

    public void setIsPromotionNew(Integer isPromotionNew)
    {
        _isPromotionNew = isPromotionNew;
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
     * Counts the objects stored for this promotion id and category id; getCanAddObject uses the
     * count for the multiplicity check.
     */
    public int getObjectsCount()
            throws Exception
    {
        ConsumerPromotionObjectRepository repository = (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());

        return repository.findObjectsCount(_consumerPromotionId, _consumerPromotionObjectCategoryId);
    }

    /**
     * Cached after the first load; a later change of the category id does not refresh the list.
     */
    public List<Integer> getProductCatalogIdList()
            throws Exception
    {
        if (_productCatalogIdList == null)
        {
            ConsumerPromotionObjectCategoryRepository consumerPromotionObjectCategoryRepository = (ConsumerPromotionObjectCategoryRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ConsumerPromotionObjectCategory.getValue());

            _productCatalogIdList = consumerPromotionObjectCategoryRepository.getProductCatalogList(_consumerPromotionObjectCategoryId);
        }

        return _productCatalogIdList;
    }

    public Integer getProductTypeId()
    {
        return _productTypeId;
    }

    public void setProductTypeId(Integer productTypeId)
    {
        _productTypeId = productTypeId;
    }

    /**
     * Null when no type category is loaded; otherwise the owning promotion resolves the entry id
     * of the type's restriction attribute.
     */
    public String getRestrictionAttributeEntryId()
            throws Exception
    {
        String result = null;

        if (_consumerPromotionTypeObjectCategory != null)
        {
            Integer restrictionAttributeId = _consumerPromotionTypeObjectCategory.getRestrictionAttributeId();
            result = _consumerPromotion.getRestrictionAttributeEntryId(restrictionAttributeId);
        }

        return result;
    }

    /**
     * Also returns null when no owning promotion is set.
     */
    public String getRestrictionAttributeValue()
            throws Exception
    {
        String result = null;

        if (_consumerPromotionTypeObjectCategory != null && _consumerPromotion != null)
        {
            Integer restrictionAttributeId = _consumerPromotionTypeObjectCategory.getRestrictionAttributeId();
            result = _consumerPromotion.getRestrictionAttributeValue(restrictionAttributeId);
        }

        return result;
    }

    /**
     * Does nothing unless both ids are set; in that case it replaces the cached type category with
     * the repository's match for the pair.
     */
    private void loadTypeObjectCategory()
            throws Exception
    {
        if (_consumerPromotionObjectCategoryId != null && _consumerPromotionTypeId != null)
        {
            ConsumerPromotionTypeObjectCategoryRepository typeRepository =
                    (ConsumerPromotionTypeObjectCategoryRepository) RepositoryFactory.getInstance()
                            .getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());

            _consumerPromotionTypeObjectCategory = typeRepository.getType(_consumerPromotionObjectCategoryId,
                    _consumerPromotionTypeId);
        }
    }
}
