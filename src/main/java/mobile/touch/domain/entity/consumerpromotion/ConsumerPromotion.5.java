package mobile.touch.domain.entity.consumerpromotion;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.validation.Binding;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDynamicField;
import neon.core.entity.PhotoHistoryContext;

/**
 * Consumer promotion entity. It supplies budget facts from its own fields and attributes, derived
 * documents through its promotion type, and elements for command multiplication.
 */
public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
        DerivedDocumentSupport, CommandMultiplicationProvider
{
    /* Id atrybutu definiującego główne zdjęcie (miniaturkę) promocji. */
    private static final Integer ATTRIBUTE_ID;

    private PartyRole _partyRole;
    private List<ConsumerPromotionRole> _consumerPromotionRoles;
    private Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> _multipleConsumerPromotionRoles;
    private SparseArray<SparseArray<ConsumerPromotionObject>> _consumerPromotionObjects;

    private ConsumerPromotionDefinition _consumerPromotionDefinition;
    private ConsumerPromotionType _consumerPromotionType;
    private DerivedDocumentCollection _derivedDocumentCollection;
    private CommunicationStep _currentCommunicationStep;

    private boolean _isLocal;
    private boolean _isEditMode;
    private boolean _dateStartChanged;
    private boolean _dateEndChanged;
    private boolean _dateEndModified;

    private int _consumerPromotionId;
    private Integer _clientPartyRoleId;
    private Integer _creatorPartyRoleId;
    private Integer _consumerPromotionDefinitionId;
    private Integer _consumerPromotionTypeId;
    private Date _dateStart;
    private Date _dateEnd;
    private Date _initialDateStart;
    private Date _initialDateEnd;
    private String _name;
    private String _description;
    private BigDecimal _planedCost;
    private BigDecimal _cost;
    private Date _createDate;
    private Integer _initialStatusId;

    private Integer _selectedBudgetUseDefinitionId;
    private List<Budget> _lastSelectedBudgets;

    private Integer _parentCommunicationId;

    public void setConsumerPromotionDefinition(ConsumerPromotionDefinition promotionDefinition) throws Exception
    {
        _consumerPromotionDefinition = promotionDefinition;
        // A promotion without a definition is local.
        _isLocal = _consumerPromotionDefinition == null;

        // Ids are copied only from a non-null definition. Passing null keeps the previous
        // definition and type ids, so getIsFromDefinition can still return 1.
        if (_consumerPromotionDefinition != null)
        {
            _consumerPromotionDefinitionId = _consumerPromotionDefinition.getConsumerPromotionDefinitionId();
            _consumerPromotionTypeId = _consumerPromotionDefinition.getConsumerPromotionTypeId();
        }

        // Runs for a null definition too. It runs before the change is announced, so listeners see
        // the state after loading. This setter never calls modified().
        loadDetailsFromDefinition();

        onPropertyChange("ConsumerPromotionDefinition", _consumerPromotionDefinition);
    }

    public Integer getConsumerPromotionDefinitionId()
    {
        return _consumerPromotionDefinitionId;
    }

    public void setConsumerPromotionDefinitionId(Integer consumerPromotionDefinitionId) throws Exception
    {
        // Setting the same id again does nothing. Reloads, notifications and modified() happen
        // only on a real change.
        if (!Binding.objectsEqual(_consumerPromotionDefinitionId, consumerPromotionDefinitionId))
        {
            _consumerPromotionDefinitionId = consumerPromotionDefinitionId;

            // The definition is set up first, and the attributes and details are reloaded after
            // it. Status workflow setup and notifications come last.
            setupPromotionDefinition();

            // Only attribute sets that were already loaded are reloaded. Unloaded ones stay lazy.
            if (_didLoadedAttributes)
            {
                reloadAttributes();
            }

            if (_didLoadedBinaryAttributes)
            {
                reloadBinaryAttributes();
            }

            loadDetailsFromDefinition();

            setupStatusWorkflowDefinition();

            onPropertyChange("ConsumerPromotionDefinitionId", consumerPromotionDefinitionId);
            modified();
        }
    }

    public Integer getConsumerPromotionId()
    {
        return _consumerPromotionId;
    }

    public void setConsumerPromotionId(Integer consumerPromotionId)
    {
        _consumerPromotionId = consumerPromotionId;
    }

    public List<ConsumerPromotionRole> getConsumerPromotionRoles() throws Exception
    {
        // Roles are loaded through loadConsumerPromotionRoles() before they are returned. The same
        // applies to getMultipleConsumerPromotionRoles().
        loadConsumerPromotionRoles();
        return _consumerPromotionRoles;
    }

    public ConsumerPromotionType getConsumerPromotionType() throws Exception
    {
        // The type is looked up once and then cached.
        if (_consumerPromotionType == null)
        {
            _consumerPromotionType = ConsumerPromotionType.find(_consumerPromotionTypeId);
        }

        return _consumerPromotionType;
    }

    public Integer getConsumerPromotionTypeId()
    {
        return _consumerPromotionTypeId;
    }

    public void setConsumerPromotionTypeId(Integer consumerPromotionTypeId) throws Exception
    {
        // Attributes and status workflow are reloaded on every call, even for an unchanged id. No
        // property change is announced and modified() is not called.
        _consumerPromotionTypeId = consumerPromotionTypeId;

        reloadAttributes();
        reloadBinaryAttributes();
        setupStatusWorkflowDefinition();

        // Budgets are loaded only when a client is set and ifDateStart() holds.
        if (_clientPartyRoleId != null && ifDateStart())
        {
            /* Załaduj budżety */
            loadBudgets();
        }

        // Runs after attributes and budgets are reloaded, so it works on the state for the new
        // type.
        determineDefaultFieldValue();
    }

    public BigDecimal getCost()
    {
        return _cost;
    }

    public void setCost(BigDecimal cost) throws Exception
    {
        _cost = cost;
        onPropertyChange("Cost", cost);
        modified();
    }

    public Date getCreateDate()
    {
        return _createDate;
    }

    public void setCreateDate(Date createDate) throws Exception
    {
        _createDate = createDate;
        onPropertyChange("CreateDate", createDate);
        modified();
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
    {
        _creatorPartyRoleId = creatorPartyRoleId;
        onPropertyChange("CreatorPartyRoleId", creatorPartyRoleId);
        modified();
    }

    public CommunicationStep getCurrentCommunicationStep()
    {
        return _currentCommunicationStep;
    }

    public void setCurrentCommunicationStep(CommunicationStep currentCommunicationStep)
    {
        _currentCommunicationStep = currentCommunicationStep;
    }

    public Date getDateEnd()
    {
        return _dateEnd;
    }

    public void setDateEnd(Date dateEnd) throws Exception
    {
        // The change flag is computed before the assignment, so it reflects only the latest call.
        // Setting the same end date again clears it.
        _dateEndChanged = !Binding.objectsEqual(_dateEnd, dateEnd);
        _dateEnd = dateEnd;

        if (_consumerPromotionDefinition != null)
        {
            Date definitionDateEnd = _consumerPromotionDefinition.getEndDate();
            // True when the definition has an end date and the new end differs from it. Without a
            // definition the flag keeps its previous value.
            _dateEndModified = definitionDateEnd != null && !definitionDateEnd.equals(_dateEnd);
        }

        // An existing promotion whose budget the user must select only has that selected budget
        // reloaded, and only if canReloadPeriodSelectedBudget() allows it. Otherwise budgets are
        // loaded automatically once type and client are known. A new promotion with a
        // user-selected budget gets neither.
        if (userMustSelectBudget() && !isNew())
        {
            if (canReloadPeriodSelectedBudget())
            {
                reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);
            }
        }
        else if ((_consumerPromotionTypeId != null) && (_clientPartyRoleId != null) && !userMustSelectBudget())
        {
            /* Załaduj budżety */
            loadBudgets();
        }

        onPropertyChange("DateEnd", dateEnd);
        modified();
    }

    public Date getDateStart()
    {
        return _dateStart;
    }

    public void setDateStart(Date dateStart) throws Exception
    {
        // The change flag reflects only the latest call. Setting the same start date again clears
        // it.
        _dateStartChanged = !Binding.objectsEqual(_dateStart, dateStart);
        _dateStart = dateStart;

        // Same budget rule as setDateEnd: a selected-budget reload for existing promotions, an
        // automatic budget load otherwise.
        if (userMustSelectBudget() && !isNew())
        {
            if (canReloadPeriodSelectedBudget())
            {
                reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);
            }
        }
        else if ((_consumerPromotionTypeId != null) && (_clientPartyRoleId != null) && !userMustSelectBudget())
        {
            /* Załaduj budżety */
            loadBudgets();
        }

        onPropertyChange("DateStart", dateStart);
        modified();
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description) throws Exception
    {
        _description = description;
        onPropertyChange("Description", description);
        modified();
    }

    @Override
    @NonNull
    public List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection() throws Exception
    {
        ConsumerPromotionType consumerPromotionType = getConsumerPromotionType();

        return consumerPromotionType.getDocumentDerivationDefinitionCollection();
    }

    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        return getAttributeValue(attributeId);
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        AttributeValue value = getAttributeValue(attributeId);
        Object result = null;

        if (value != null)
        {
            result = value.getValue();
        }

        return result;
    }

    public Date getEarliestBeginDate() throws Exception
    {
        Date result = null;
        SparseArray<ConsumerPromotionActivity> activities = getActivities();

        // Returns the earliest activity start, or null when there are no activities.
        for (int i = 0; i < activities.size(); i++)
        {
            ConsumerPromotionActivity activity = activities.get(activities.keyAt(i));
            Date dateStart = activity.getDateStart();

            if ((result == null) || result.after(dateStart))
            {
                result = dateStart;
            }
        }

        return result;
    }

    @Override
    @NonNull
    public List<CommandMultiplicationSupport> getElementsToMultiplication()
    {
        // A new list is built on each call. It is empty when there is no derived document
        // collection.
        List<CommandMultiplicationSupport> elements = new ArrayList<>();

        if (_derivedDocumentCollection != null)
        {
            elements.addAll(_derivedDocumentCollection.getDocumentsToPreview());
        }

        return elements;
    }

    @Override
    public int getEntityElementId()
    {
        return getConsumerPromotionId();
    }

    @Override
    public int getEntityId()
    {
        return getEntity().getId();
    }

    @Override
    public Map<Integer, AttributeValue> getFactAttributes() throws Exception
    {
        return getAllAttributes();
    }

    @Override
    public Integer getFactConnectedEntityElementId()
    {
        return null;
    }

    @Override
    public Integer getFactConnectedEntityId()
    {
        return null;
    }

    @Override
    public Date getFactCreationDate()
    {
        return this.getCreateDate();
    }

    @Override
    public Integer getFactCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    @Override
    public Date getFactDate()
    {
        // The fact date of a promotion is its start date.
        return _dateStart;
    }

    @Override
    public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId) throws Exception
    {
        Map<Integer, AttributeValue> attributeValueMap = this.getSimpleAttributes();

        Date result = (Date)this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
                budgetTimeDimensionAttributeId, BudgetDimensionType.Time);

        return result;
    }

    @Override
    public Integer getFactDefinitionEntityElementId()
    {
        // The fact definition is the promotion type: the element id is the type id and the entity
        // is ConsumerPromotionType.
        return _consumerPromotionTypeId;
    }

    @Override
    public Integer getFactDefinitionEntityId()
    {
        return EntityType.ConsumerPromotionType.getValue();
    }

    @Override
    public Integer getFactEntityElementId()
    {
        return _consumerPromotionId;
    }

    @Override
    public Integer getFactEntityId()
    {
        return EntityType.ConsumerPromotion.getValue();
    }

    @Override
    public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId) throws Exception
    {
        Map<Integer, AttributeOneOfManyValue> attributeValueMap = this.getOneOfManyAttributes();

        Integer result = (Integer)this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
                budgetStructureDimensionAttributeId, BudgetDimensionType.Structure);

        return result;
    }

    @Override
    public Integer getFactPartyRoleId()
    {
        return _clientPartyRoleId;
    }

    @Override
    public Integer getFactProductTypeId()
    {
        return null;
    }

    /**
     * A missing initial date is reported as new Date(0), so callers never receive null.
     */
    public Date getInitialDateEnd()
    {
        return _initialDateEnd == null ? new Date(0) : _initialDateEnd;
    }

    public Date getInitialDateStart()
    {
        // Same fallback to new Date(0) as getInitialDateEnd.
        return _initialDateStart == null ? new Date(0) : _initialDateStart;
    }

    public Integer getInitialStatusId()
    {
        return _initialStatusId;
    }

    @Override
    public int getIsAnyDerivedDocumentToGenerateUponRequest() throws Exception
    {
        DerivedDocumentFactory derivedDocumentFactory = DerivedDocumentFactory.getDerivedDocumentFactory(this);

        // Returns the number of document types that can be generated on request. Zero means none.
        return derivedDocumentFactory.getAvailableDocumentTypesToGenerateUponRequestCollection(this, true).size();
    }

    public Integer getIsCentral()
    {
        return isLocalPromotion() ? 0 : 1;
    }

    public int getIsEditMode()
    {
        return _isEditMode ? 1 : 0;
    }

    public void setIsEditMode(Integer isEditMode)
    {
        // Null counts as edit mode. Only null or 1 switch it on; any other value switches it off.
        _isEditMode = ((isEditMode == null) || (isEditMode == 1));
    }

    public int getIsFromDefinition()
    {
        return (_consumerPromotionDefinitionId != null) ? 1 : 0;
    }

    public Integer getIsLocal()
    {
        return isLocalPromotion() ? 1 : 0;
    }

    public int getIsNew() throws Exception
    {
        return isInStatusWithNewMarker() ? 1 : 0;
    }

    public List<Budget> getLastSelectedBudgets()
    {
        return _lastSelectedBudgets;
    }

    public Date getLatestEndDate() throws Exception
    {
        Date result = null;
        SparseArray<ConsumerPromotionActivity> activities = getActivities();

        for (int i = 0; i < activities.size(); i++)
        {
            ConsumerPromotionActivity activity = activities.get(activities.keyAt(i));
            Date dateEnd = activity.getDateEnd();

            // The first activity's end is taken even when null. A later non-null end replaces a
            // null or earlier result, so ends [null, t2, t1] with t1 < t2 give t2. The result is
            // null when there are no activities or every end is null.
            if (result == null)
            {
                result = dateEnd;
            }

            if (dateEnd != null && (result == null || result.before(dateEnd)))
            {
                result = dateEnd;
            }
        }

        return result;
    }

    @Override
    public Integer getLimitPhotoHour() throws Exception
    {
        Integer hour = null;
        // The parameter is resolved for this promotion type and client.
        IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(
                Integer.valueOf(120),
                _consumerPromotionTypeId, this.getClientPartyRoleId());

        // The hour stays null when the parameter has no value.
        if (appParamValue.hasValue())
        {
            hour = Integer.valueOf(appParamValue.getValue());
        }

        return hour;
    }

    public Bitmap getMainThumbnail() throws Exception
    {
        Bitmap result = null;
        AttributePhotoCollectionValue photoCollection = (AttributePhotoCollectionValue)getPhotoCollectionAttributes()
                .get(ATTRIBUTE_ID);

        // The promotion's own main photo collection takes precedence. The definition's collection
        // is used only when the promotion has no items there. The result is null when neither has
        // items.
        if (photoCollection != null && photoCollection.getItemCount() > 0)
        {
            result = getFirstThumbnailFromCollection(photoCollection);
        }
        else if (_consumerPromotionDefinition != null)
        {
            Map<Integer, AttributePhotoCollectionValue> definitionPhotoCollectionAttributes =
                    _consumerPromotionDefinition.getPhotoCollectionAttributes();
            AttributePhotoCollectionValue photoCollection1 = definitionPhotoCollectionAttributes.get(ATTRIBUTE_ID);

            if (photoCollection1 != null && photoCollection1.getItemCount() > 0)
            {
                result = getFirstThumbnailFromCollection(photoCollection1);
            }
        }

        return result;
    }

    @Override
    public EntityType getMasterEntity()
    {
        return EntityType.ConsumerPromotionType;
    }

    public Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> getMultipleConsumerPromotionRoles()
            throws Exception
    {
        loadConsumerPromotionRoles();
        return _multipleConsumerPromotionRoles;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name) throws Exception
    {
        _name = name;
        onPropertyChange("Name", name);
        modified();
    }

    public SparseArray<SparseArray<ConsumerPromotionObject>> getObjects() throws Exception
    {
        if (_consumerPromotionObjects == null)
        {
            loadObjects();
        }

        return _consumerPromotionObjects;
    }

    public List<ConsumerPromotionObject> getObjectsByBudgetOperationValueType(
            BudgetType budgetType, BudgetOperationValueType operationValueType,
            BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId) throws Exception
    {
        List<ConsumerPromotionObject> result;

        // Only Quantity and Cost select objects. Any other operation value type yields an empty
        // list.
        switch (operationValueType)
        {
            case Quantity:

                result = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Quantity, true,
                        budgetType, budgetDimensionElementType, entityElementId);

                break;

            case Cost:

                result = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Cost, true,
                        budgetType, budgetDimensionElementType, entityElementId);

                break;

            default:

                result = new ArrayList<>();

                break;
        }

        return result;
    }

    public String getOneOfManyFeaturesConcatenation() throws Exception
    {
        StringBuilder result = new StringBuilder();

        Map<Integer, AttributeOneOfManyValue> attributeOneOfManyValueMap = this.getOneOfManyAttributes();

        // Builds "attributeId|entryId" pairs joined by "#", skipping attributes without a selected
        // entry. Attribute 5 with entry 12 and attribute 7 with entry 30 give "5|12#7|30". The
        // pair order follows the map's iteration order.
        for (AttributeOneOfManyValue attributeOneOfManyValue : attributeOneOfManyValueMap.values())
        {
            Integer value = attributeOneOfManyValue.getAttributeEntryId();

            if (value != null)
            {
                if (result.length() > 0)
                {
                    result.append("#");
                }

                result.append(attributeOneOfManyValue.getAttributeId());
                result.append("|");
                result.append(value);
            }
        }

        return result.toString();
    }

    public Integer getParentCommunicationId()
    {
        return _parentCommunicationId;
    }

    public void setParentCommunicationId(Integer parentCommunicationId) throws Exception
    {
        _parentCommunicationId = parentCommunicationId;
        onPropertyChange("ParentCommunicationId", parentCommunicationId);
        modified();
    }

    public PartyRole getPartyRole() throws Exception
    {
        // The party role is looked up once and cached. It stays null while no client id is set.
        if ((_partyRole == null) && (_clientPartyRoleId != null))
        {
            _partyRole = PartyRole.find_2(_clientPartyRoleId);
        }

        return _partyRole;
    }

    @Override
    public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue) throws Exception
    {
        return new PhotoHistoryContext(
                attributeValue.getEntityId(),
                null,
                attributeValue.getAttributeId(),
                PhotoHistoryContextType.ConsumerPromotion.getValue(),
                this.getConsumerPromotionDefinitionId(),
                this.getClientPartyRoleId(),
                true,
                this.getConsumerPromotionTypeId(),
                this.getClientPartyRoleShortName());
    }

    public PhotoHistoryContext getPhotoHistoryContext(Integer attributeId) throws Exception
    {
        // Unlike the overload taking an AttributeValue, the entity id here is fixed rather than
        // read from a value.
        return new PhotoHistoryContext(
                222,
                null,
                attributeId,
                PhotoHistoryContextType.ConsumerPromotion.getValue(),
                this.getConsumerPromotionDefinitionId(),
                this.getClientPartyRoleId(),
                true,
                this.getConsumerPromotionTypeId(),
                this.getClientPartyRoleShortName());
    }

    public BigDecimal getPlanedCost()
    {
        return _planedCost;
    }

    public void setPlanedCost(BigDecimal planedCost) throws Exception
    {
        _planedCost = planedCost;
        onPropertyChange("PlanedCost", planedCost);
        modified();
    }

    @Override
    public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType,
                                                 Integer featureEntityElementId,
                                                 Integer entityElementId) throws Exception
    {
        SparseArray<SparseArray<ConsumerPromotionObject>> objectsByCategory = this.getObjects();
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().
                getEntityRepository(EntityType.AttributeValue.getValue());

        boolean isProductTypeDimension = (budgetDimensionElementType == BudgetDimensionElementType.ProductType);

        int categoriesCount = objectsByCategory.size();

        SparseArray<ConsumerPromotionObject> objects;
        int objectsCount;

        ConsumerPromotionObject consumerPromotionObject;
        ConsumerPromotionObject object = null;

        // Stops at the first matching object, scanning categories and then objects in SparseArray
        // index order. A match in an earlier category wins even if a later one also matches.
        for (int categoryIndex = 0; object == null && categoryIndex < categoriesCount; categoryIndex++)
        {
            objects = objectsByCategory.valueAt(categoryIndex);
            objectsCount = objects.size();

            for (int objectIndex = 0; object == null && objectIndex < objectsCount; objectIndex++)
            {
                consumerPromotionObject = objects.valueAt(objectIndex);

                // For product type dimensions and attribute-entry objects, the object's own
                // element id is compared directly. For any other object, its one-of-many value for
                // featureEntityElementId is looked up and compared instead.
                if (isProductTypeDimension || consumerPromotionObject.getObjectEntityId() ==
                        EntityType.AttributeEntry.getValue())
                {
                    if (consumerPromotionObject.getObjectEntityElementId().compareTo(entityElementId) == 0)
                    {
                        object = consumerPromotionObject;
                    }
                }
                else
                {
                    Integer attributeEntryId = attributeValueRepository.findAttributeOneOfManyValue(
                            featureEntityElementId,
                            consumerPromotionObject.getObjectEntityId(),
                            consumerPromotionObject.getObjectEntityElementId());

                    if (attributeEntryId != null && attributeEntryId.compareTo(entityElementId) == 0)
                    {
                        object = consumerPromotionObject;
                    }
                }
            }
        }

        String name = null;

        if (object != null)
        {
            name = object.getProductDimensionElementName(budgetDimensionElementType, featureEntityElementId,
                    entityElementId);
        }

        // When no object matches, or the match yields no name, the literal text "NULL" is
        // returned. The result is therefore never null.
        if (name == null)
        {
            name = String.valueOf("NULL");
        }

        return name;
    }

}
