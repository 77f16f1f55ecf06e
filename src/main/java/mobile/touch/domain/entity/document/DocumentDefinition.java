/*
 * Holds the settings of one document definition: ids for rule sets, workflows, inventory and
 * pricing, plus flags, each set by a setter and read back by a getter. Several id setters also
 * resolve the id into a typed value kept in a parallel field, so an id and its typed form can be
 * read separately. Setting the definition id at once queries a repository for the default supplier
 * algorithm. The role type, split status and derivation lists are fetched lazily on first request,
 * keyed by that id, and then cached; the measure and detail-level predicates compute their answers
 * from the stored ids.
 */
package mobile.touch.domain.entity.document;

import android.support.annotation.NonNull;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentDerivationDefinitionRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.DocumentSplitStatusDefinitionRepository;
import mobile.touch.repository.document.PartySummaryRepository;

/**
 * Extends TouchEntityElement and passes an Entity descriptor to the base class; the no-arg
 * constructor supplies the shared document definition entity.
 */
public class DocumentDefinition  extends TouchEntityElement
{
    //region Fields
    public static final int OriginalInventoryQuantityTypeId = 1;
    public static final int ConfirmedInventoryQuantityTypeId = 2;
    
    /**
     * Entity descriptor shared by all instances and resolved once when the class initializes; the
     * default constructor and find both use it, so they refer to the same entity type.
     */
    private static final Entity _entity = EntityType.DocumentDefinition.getEntity();

    /**
     * Repository for the role type lookup; getDocumentRoleTypeCollection creates it on first use
     * if it is still null, and because it is protected a subclass can assign one beforehand.
     */
    protected DocumentDefinitionRepository _documentDefinitionRepository;
    
    /**
     * Lazily loaded caches; each stays null until its getter runs and, once non-null, is not
     * reloaded even if the definition id changes later.
     */
    private List<Integer> _documentRoleTypeCollection;
    /**
     * Derived from _documentRoleTypeCollection by dropping the User, Customer, Supplier and
     * Creator roles; only setupDocumentNonStereotypeRoleTypeCollection fills it.
     */
    private List<Integer> _documentNonStereotypeRoleTypeCollection;
    private List<Integer> _documentSplitStatusList;
    private List<DocumentDerivationDefinition> _documentDerivationDefinitionCollection;
    
    /**
     * A primitive int with a starting value, so unlike most ids here it is never null.
     */
    private int _inventoryQuantityTypeId = OriginalInventoryQuantityTypeId;

    private Integer _actionDefinitionAvailabilityId;
    private Integer _availabilityDocumentDefinitionId;
    private Integer _availabilityPresentationModeId;
    private Integer _availabilityRuleSetId;
    private Integer _availableUnitMarkerDefinitionId;
    private Integer _creatorPartyRoleId;
    private Integer _defaultSupplierAlgorithmId;
    private Integer _defaultUnitMarkerDefinitionId;
    private Integer _divisibilityUnitMarkerDefinitionId;
    /**
     * Key for every lazy lookup and for the supplier algorithm load; if it is not set through
     * setDocumentDefinitionId before the collection getters run, those repositories are passed
     * null.
     */
    private Integer _documentDefinitionId;
    private Integer _documentExecutionLevelElementId;
    private Integer _documentLineMeasureId;
    private Integer _documentLineModificationRuleSetId;
    private Integer _documentLineQuantityModificationRuleSetId;
    private Integer _documentModificationRuleSetId;
    private Integer _documentStereotypeId;
    private Integer _iconId;
    private Integer _inventoryDocumentActionTypeId;
    private Integer _inventoryFromDocumentRoleTypeId;
    private Integer _inventoryLogCreationMomentId;
    private Integer _inventoryNarrowingModeId;
    private Integer _inventoryStateVerificationModeId;
    private Integer _inventoryTypeId;
    private Integer _priceTypeId;
    private Integer _splitKeyId;
    private Integer _statusId;
    private Integer _statusWorkflowDefinitionId;
    private Integer _actionMultiplicityTimePeriodTypeId;
    private Integer _productTypeId;
    private Integer _relatedInventoryDocumentTypeId;
    private Integer _relatedValueInventoryDocumentTypeId;
    private Integer _splitTargetDocumentDefinitionId;
    private Integer _valueInventoryDocumentActionTypeId;
    private Integer _valueInventoryFromDocumentRoleTypeId;
    private Integer _valueInventoryLogCreationMomentId;
    private Integer _valueInventoryStateVerificationModeId;
    private Integer _valueInventoryTypeId;
    private Integer _varianceLineStatusWorkflowDefinitionId;
    private Integer _varianceStatusWorkflowDefinitionId;
    private Integer _priceStrategy;
    /**
     * Primitive int, so it reads 0 until set.
     */
    private int _actionMultiplicityModeId;

    /**
     * Primitive flag exposed both as a boolean by isNetPrice and as 1 or 0 by getIsNetPrice.
     */
    private boolean _isNetPrice;

    private Boolean _allowMultipleExecutionInCommunication;
    private Boolean _allowProductMultiplication;
    private Boolean _allowSalesPromotion;
    private Boolean _canBeSettled;
    private Boolean _isLogTotalInventory;
    private Boolean _showAllStereotypes;
    /**
     * The only Boolean flag given a starting value; the other Boolean flags read null until their
     * setters run.
     */
    private Boolean _isClientRequired = false;

    /**
     * Resolved from an id by setDocumentDetailLevelId; the execution level, by contrast, is
     * assigned directly as a typed value.
     */
    private DocumentDetailLevel _documentDetailLevel;
    private DocumentExecutionLevel _documentExecutionLevel;

    /**
     * The stereotype and both value-inventory typed fields reset to null when their id is set to
     * null, while the inventory action type, narrowing mode and inventory verification mode keep
     * their earlier value.
     */
    private DocumentStereotype _documentStereotype;
    private InventoryDocumentActionType _inventoryDocumentActionType;
    private InventoryDocumentActionType _valueInventoryDocumentActionType;
    private InventoryNarrowingMode _inventoryNarrowingMode;
    private InventoryStateVerificationMode _inventoryStateVerificationMode;
    private InventoryStateVerificationMode _valueInventoryStateVerificationMode;

    private String _description;
    private String _name;
    private String _shortName;

    //endregion

    //region Constructors

    public DocumentDefinition()
    {
        // Uses the shared document definition entity descriptor.
        super(_entity);
    }

    /**
     * Passes the given descriptor to the base class instead of the shared one, so the instance
     * describes whatever entity the caller supplies.
     */
    public DocumentDefinition(Entity entity)
    {
        super(entity);
    }

    //endregion

    //region Find

    public static DocumentDefinition find(int id)
            throws Exception
    {
        // Looks the definition up by its "Id" key within the document definition entity; the
        // result is cast, so a finder returning another element type raises ClassCastException,
        // and a null result comes back as null.
        EntityIdentity entityIdentity = new EntityIdentity("Id", id);
        return (DocumentDefinition) EntityElementFinder.find(entityIdentity, _entity);
    }

    //endregion

    public Boolean allowProductMultiplication()
    {
        // Returns the stored Boolean as is.
        return _allowProductMultiplication;
    }

    public Integer getActionDefinitionAvailabilityId()
    {
        return _actionDefinitionAvailabilityId;
    }

    public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
    {
        _actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
    }

    public int getActionMultiplicityModeId()
    {
        return _actionMultiplicityModeId;
    }

    public void setActionMultiplicityModeId(int actionMultiplicityModeId)
    {
        _actionMultiplicityModeId = actionMultiplicityModeId;
    }

    public Integer getActionMultiplicityTimePeriodTypeId()
    {
        return _actionMultiplicityTimePeriodTypeId;
    }

    public void setActionMultiplicityTimePeriodTypeId(Integer actionMultiplicityTimePeriodTypeId)
    {
        _actionMultiplicityTimePeriodTypeId = actionMultiplicityTimePeriodTypeId;
    }

    public Integer getAllowProductMultiplication()
    {
        // Integer form of the product multiplication flag, built on allowProductMultiplication():
        // true gives 1 and false gives 0.
        return allowProductMultiplication() ? 1 : 0;
    }

    public void setAllowProductMultiplication(Boolean allowProductMultiplication)
    {
        _allowProductMultiplication = allowProductMultiplication;
    }

    public Boolean getAllowSalesPromotion()
    {
        return _allowSalesPromotion;
    }

    public void setAllowSalesPromotion(Boolean allowSalesPromotion)
    {
        _allowSalesPromotion = allowSalesPromotion;
    }

    public Integer getAvailabilityDocumentDefinitionId()
    {
        return _availabilityDocumentDefinitionId;
    }

    public void setAvailabilityDocumentDefinitionId(Integer availabilityDocumentDefinitionId)
    {
        _availabilityDocumentDefinitionId = availabilityDocumentDefinitionId;
    }

    public Integer getAvailabilityPresentationModeId()
    {
        return _availabilityPresentationModeId;
    }

    public void setAvailabilityPresentationModeId(Integer availabilityPresentationModeId)
    {
        _availabilityPresentationModeId = availabilityPresentationModeId;
    }

    public Integer getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }

    public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
    {
        _availabilityRuleSetId = availabilityRuleSetId;
    }

    public Integer getAvailableUnitMarkerDefinitionId()
    {
        return _availableUnitMarkerDefinitionId;
    }

    public void setAvailableUnitMarkerDefinitionId(Integer availableUnitMarkerDefinitionId)
    {
        _availableUnitMarkerDefinitionId = availableUnitMarkerDefinitionId;
    }

    public Boolean getCanBeSettled()
    {
        return _canBeSettled;
    }

    public void setCanBeSettled(Boolean canBeSettled)
    {
        _canBeSettled = canBeSettled;
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(Integer creatorPartyRoleId)
    {
        _creatorPartyRoleId = creatorPartyRoleId;
    }

    public Integer getDefaultSupplierAlgorithmId()
    {
        // Has no setter; only loadDefaultSupplierAlgorithm fills it, when the definition id is
        // set.
        return _defaultSupplierAlgorithmId;
    }

    public Integer getDefaultUnitMarkerDefinitionId()
    {
        return _defaultUnitMarkerDefinitionId;
    }

    public void setDefaultUnitMarkerDefinitionId(Integer defaultUnitMarkerDefinitionId)
    {
        _defaultUnitMarkerDefinitionId = defaultUnitMarkerDefinitionId;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public Integer getDivisibilityUnitMarkerDefinitionId()
    {
        return _divisibilityUnitMarkerDefinitionId;
    }

    public void setDivisibilityUnitMarkerDefinitionId(Integer divisibilityUnitMarkerDefinitionId)
    {
        _divisibilityUnitMarkerDefinitionId = divisibilityUnitMarkerDefinitionId;
    }

    @NonNull
    public Integer getDocumentDefinitionId()
    {
        return _documentDefinitionId;
    }

    /**
     * Declares Exception because setting the id triggers a repository query.
     */
    public void setDocumentDefinitionId(Integer documentDefinitionId) throws Exception
    {
        // The id is stored before the lookup, so the field holds the new id even if the repository
        // call then throws.
        _documentDefinitionId = documentDefinitionId;
        // Each call queries the repository again, so setting the id repeatedly repeats the lookup,
        // and every result replaces _defaultSupplierAlgorithmId.
        loadDefaultSupplierAlgorithm(documentDefinitionId);
    }

    @NonNull
    public List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection()
            throws Exception
    {
        // Loads the list only on the first call; later calls return the same list object, so a
        // caller who changes it changes the cached list.
        if (_documentDerivationDefinitionCollection == null)
        {
            // A fresh repository, built with a null argument, serves this single lookup; the query
            // is keyed by the document definition entity type value together with this
            // definition's id.
            DocumentDerivationDefinitionRepository repository = new DocumentDerivationDefinitionRepository(null);
            _documentDerivationDefinitionCollection = repository.findAll(
                    EntityType.DocumentDefinition.getValue(), _documentDefinitionId);
        }

        return _documentDerivationDefinitionCollection;
    }

    public DocumentDetailLevel getDocumentDetailLevel()
    {
        return _documentDetailLevel;
    }

    public Integer getDocumentDetailLevelId()
    {
        // Null when no detail level has been resolved, otherwise the numeric value of the typed
        // level.
        return _documentDetailLevel != null ? _documentDetailLevel.getValue() : null;
    }

    public void setDocumentDetailLevelId(Integer documentDetailLevelId)
    {
        // A null id is ignored, leaving any earlier detail level in place.
        if (documentDetailLevelId != null)
        {
            _documentDetailLevel = DocumentDetailLevel.getType(documentDetailLevelId);
        }
    }

    public DocumentExecutionLevel getDocumentExecutionLevel()
    {
        return _documentExecutionLevel;
    }

    public void setDocumentExecutionLevel(DocumentExecutionLevel documentExecutionLevel)
    {
        _documentExecutionLevel = documentExecutionLevel;
    }

    public Integer getDocumentExecutionLevelElementId()
    {
        return _documentExecutionLevelElementId;
    }

    public void setDocumentExecutionLevelElementId(Integer documentExecutionLevelElementId)
    {
        _documentExecutionLevelElementId = documentExecutionLevelElementId;
    }

    public Integer getDocumentLineMeasureId()
    {
        return _documentLineMeasureId;
    }

    public void setDocumentLineMeasureId(Integer documentLineMeasureId)
    {
        _documentLineMeasureId = documentLineMeasureId;
    }

    public Integer getDocumentLineModificationRuleSetId()
    {
        return _documentLineModificationRuleSetId;
    }

    public void setDocumentLineModificationRuleSetId(Integer documentLineModificationRuleSetId)
    {
        _documentLineModificationRuleSetId = documentLineModificationRuleSetId;
    }

    public Integer getDocumentLineQuantityModificationRuleSetId()
    {
        return _documentLineQuantityModificationRuleSetId;
    }

    public void setDocumentLineQuantityModificationRuleSetId(Integer documentLineQuantityModificationRuleSetId)
    {
        _documentLineQuantityModificationRuleSetId = documentLineQuantityModificationRuleSetId;
    }

    public Integer getDocumentModificationRuleSetId()
    {
        return _documentModificationRuleSetId;
    }

    public void setDocumentModificationRuleSetId(Integer documentModificationRuleSetId)
    {
        _documentModificationRuleSetId = documentModificationRuleSetId;
    }

    /**
     * Return document non stereotype role type collection.
     * @return Value
     */
    public List<Integer> getDocumentNonStereotypeRoleTypeCollection()
            throws Exception
    {
        // Tests the full role list rather than the filtered one because loading the full list also
        // builds the filtered list. When the loaded role list is null or empty, the filtered list
        // is never built and this returns null.
        if (_documentRoleTypeCollection == null)
        {
            getDocumentRoleTypeCollection();
        }

        return _documentNonStereotypeRoleTypeCollection;
    }

    public int getDocumentPositionEntityId()
    {
        // Chooses the entity type that document lines point at. ProductInstance is chosen only
        // when a detail level is resolved and equals ProductInstance; in every other case,
        // including an unset level, ProductCatalogEntry is chosen.
        return _documentDetailLevel != null && _documentDetailLevel.getValue()
                    == DocumentDetailLevel.ProductInstance.getValue()
                ? EntityType.ProductInstance.getValue()
                : EntityType.ProductCatalogEntry.getValue();
    }

    /**
     * Return document role type collection.
     * @return Value
     */
    public List<Integer> getDocumentRoleTypeCollection()
            throws Exception
    {
        // Fetches role types once per instance for the current definition id; if the repository
        // returns null, the next call tries again.
        if (_documentRoleTypeCollection == null)
        {
            if (_documentDefinitionRepository == null)
            {
                // Created with a null argument and kept in the field, so later lookups reuse it.
                _documentDefinitionRepository = new DocumentDefinitionRepository(null);
            }

            _documentRoleTypeCollection =
                    _documentDefinitionRepository.getDocumentRoleTypeCollection(_documentDefinitionId);

            // Runs right after the load so that the non-stereotype list is derived from the role
            // list just stored.
            setupDocumentNonStereotypeRoleTypeCollection();
        }

        return _documentRoleTypeCollection;
    }

    public List<Integer> getDocumentSplitStatusList()
            throws Exception
    {
        // Loads on the first call and caches the result; if the repository returns null, the next
        // call loads again.
        if (_documentSplitStatusList == null)
        {
            loadDocumentSplitStatusList();
        }

        return _documentSplitStatusList;
    }

    public DocumentStereotype getDocumentStereotype()
    {
        return _documentStereotype;
    }

    public Integer getDocumentStereotypeId()
    {
        return _documentStereotypeId;
    }

    public void setDocumentStereotypeId(Integer documentStereotypeId)
    {
        _documentStereotypeId = documentStereotypeId;
        // Unlike the inventory setters below, a null id clears the typed stereotype as well.
        _documentStereotype = _documentStereotypeId == null
                                ? null
                                : DocumentStereotype.getType(documentStereotypeId);
    }

    public Integer getIconId()
    {
        return _iconId;
    }

    public void setIconId(Integer iconId)
    {
        _iconId = iconId;
    }

    public InventoryDocumentActionType getInventoryDocumentActionType()
    {
        return _inventoryDocumentActionType;
    }

    public Integer getInventoryDocumentActionTypeId()
    {
        return _inventoryDocumentActionTypeId;
    }

    public void setInventoryDocumentActionTypeId(Integer inventoryDocumentActionTypeId)
    {
        _inventoryDocumentActionTypeId = inventoryDocumentActionTypeId;
        // A null id leaves any previously resolved action type in place.
        if (_inventoryDocumentActionTypeId != null)
        {
            _inventoryDocumentActionType = InventoryDocumentActionType.getType(_inventoryDocumentActionTypeId);
        }
    }

    public Integer getInventoryFromDocumentRoleTypeId()
    {
        return _inventoryFromDocumentRoleTypeId;
    }

    public void setInventoryFromDocumentRoleTypeId(Integer inventoryFromDocumentRoleTypeId)
    {
        _inventoryFromDocumentRoleTypeId = inventoryFromDocumentRoleTypeId;
    }

    public Integer getInventoryLogCreationMomentId()
    {
        return _inventoryLogCreationMomentId;
    }

    public void setInventoryLogCreationMomentId(Integer inventoryLogCreationMomentId)
    {
        _inventoryLogCreationMomentId = inventoryLogCreationMomentId;
    }

    public InventoryNarrowingMode getInventoryNarrowingMode()
    {
        return _inventoryNarrowingMode;
    }

    public Integer getInventoryNarrowingModeId()
    {
        return _inventoryNarrowingModeId;
    }

    public void setInventoryNarrowingModeId(Integer inventoryNarrowingModeId)
    {
        _inventoryNarrowingModeId = inventoryNarrowingModeId;
        // As above, a null id keeps the narrowing mode resolved earlier.
        if (_inventoryNarrowingModeId != null)
        {
            _inventoryNarrowingMode = InventoryNarrowingMode.getType(_inventoryNarrowingModeId);
        }
    }

    public int getInventoryQuantityTypeId()
    {
        return _inventoryQuantityTypeId;
    }

    public void setInventoryQuantityTypeId(int inventoryQuantityTypeId)
    {
        _inventoryQuantityTypeId = inventoryQuantityTypeId;
    }

    public InventoryStateVerificationMode getInventoryStateVerificationMode()
    {
        return _inventoryStateVerificationMode;
    }

    public Integer getInventoryStateVerificationModeId()
    {
        return _inventoryStateVerificationModeId;
    }

    public void setInventoryStateVerificationModeId(Integer inventoryStateVerificationModeId)
    {
        _inventoryStateVerificationModeId = inventoryStateVerificationModeId;
        // As above, a null id keeps the verification mode resolved earlier.
        if (_inventoryStateVerificationModeId != null)
        {
            _inventoryStateVerificationMode = InventoryStateVerificationMode.getType(_inventoryStateVerificationModeId);
        }
    }

    public Integer getInventoryTypeId()
    {
        return _inventoryTypeId;
    }

    public void setInventoryTypeId(Integer inventoryTypeId)
    {
        _inventoryTypeId = inventoryTypeId;
    }

    public Boolean getIsLogTotalInventory()
    {
        return _isLogTotalInventory;
    }

    public void setIsLogTotalInventory(Boolean isLogTotalInventory)
    {
        _isLogTotalInventory = isLogTotalInventory;
    }

    /**
     * Integer form of the net price flag: 1 when net, 0 otherwise.
     */
    public int getIsNetPrice()
    {
        return _isNetPrice ? 1 : 0;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Integer getPriceStrategy()
    {
        return _priceStrategy;
    }

    public void setPriceStrategy(Integer priceStrategy)
    {
        _priceStrategy = priceStrategy;
    }

    public Integer getPriceTypeId()
    {
        return _priceTypeId;
    }

    public void setPriceTypeId(Integer priceTypeId)
    {
        _priceTypeId = priceTypeId;
    }

    public Integer getProductTypeId()
    {
        return _productTypeId;
    }

    public void setProductTypeId(Integer productTypeId)
    {
        _productTypeId = productTypeId;
    }

    public Integer getRelatedInventoryDocumentTypeId()
    {
        return _relatedInventoryDocumentTypeId;
    }

    public void setRelatedInventoryDocumentTypeId(Integer relatedInventoryDocumentTypeId)
    {
        _relatedInventoryDocumentTypeId = relatedInventoryDocumentTypeId;
    }

    public Integer getRelatedValueInventoryDocumentTypeId()
    {
        return _relatedValueInventoryDocumentTypeId;
    }

    public void setRelatedValueInventoryDocumentTypeId(Integer relatedValueInventoryDocumentTypeId)
    {
        _relatedValueInventoryDocumentTypeId = relatedValueInventoryDocumentTypeId;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public void setShortName(String shortName)
    {
        _shortName = shortName;
    }

    public Boolean getShowAllStereotypes()
    {
        return _showAllStereotypes;
    }

    public void setShowAllStereotypes(Boolean showAllStereotypes)
    {
        _showAllStereotypes = showAllStereotypes;
    }

    public Integer getSplitKeyId()
    {
        return _splitKeyId;
    }

    public void setSplitKeyId(Integer splitKeyId)
    {
        _splitKeyId = splitKeyId;
    }

    public Integer getSplitTargetDocumentDefinitionId()
    {
        return _splitTargetDocumentDefinitionId;
    }

    public void setSplitTargetDocumentDefinitionId(Integer splitTargetDocumentDefinitionId)
    {
        _splitTargetDocumentDefinitionId = splitTargetDocumentDefinitionId;
    }

    public Integer getStatusId()
    {
        return _statusId;
    }

    public void setStatusId(Integer statusId)
    {
        _statusId = statusId;
    }

    public Integer getStatusWorkflowDefinitionId()
    {
        return _statusWorkflowDefinitionId;
    }

    public void setStatusWorkflowDefinitionId(Integer statusWorkflowDefinitionId)
    {
        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    }

    public InventoryDocumentActionType getValueInventoryDocumentActionType()
    {
        return _valueInventoryDocumentActionType;
    }

    public Integer getValueInventoryDocumentActionTypeId()
    {
        return _valueInventoryDocumentActionTypeId;
    }

    public void setValueInventoryDocumentActionTypeId(Integer valueInventoryDocumentActionTypeId)
    {
        _valueInventoryDocumentActionTypeId = valueInventoryDocumentActionTypeId;
        // A null id resets the typed value too, so the id and the type stay in step.
        _valueInventoryDocumentActionType = _valueInventoryDocumentActionTypeId == null
                ? null
                : InventoryDocumentActionType.getType(_valueInventoryDocumentActionTypeId);
    }

    public Integer getValueInventoryFromDocumentRoleTypeId()
    {
        return _valueInventoryFromDocumentRoleTypeId;
    }

    public void setValueInventoryFromDocumentRoleTypeId(Integer valueInventoryFromDocumentRoleTypeId)
    {
        _valueInventoryFromDocumentRoleTypeId = valueInventoryFromDocumentRoleTypeId;
    }

    public Integer getValueInventoryLogCreationMomentId()
    {
        return _valueInventoryLogCreationMomentId;
    }

    public void setValueInventoryLogCreationMomentId(Integer valueInventoryLogCreationMomentId)
    {
        _valueInventoryLogCreationMomentId = valueInventoryLogCreationMomentId;
    }

    public InventoryStateVerificationMode getValueInventoryStateVerificationMode()
    {
        return _valueInventoryStateVerificationMode;
    }

    public Integer getValueInventoryStateVerificationModeId()
    {
        return _valueInventoryStateVerificationModeId;
    }

    public void setValueInventoryStateVerificationModeId(Integer valueInventoryStateVerificationModeId)
    {
        _valueInventoryStateVerificationModeId = valueInventoryStateVerificationModeId;
        // A null id resets the typed value too, matching the value action type setter above.
        _valueInventoryStateVerificationMode = _valueInventoryStateVerificationModeId == null
                ? null
                : InventoryStateVerificationMode.getType(_valueInventoryStateVerificationModeId);
    }

    public Integer getValueInventoryTypeId()
    {
        return _valueInventoryTypeId;
    }

    public void setValueInventoryTypeId(Integer valueInventoryTypeId)
    {
        _valueInventoryTypeId = valueInventoryTypeId;
    }

    public Integer getVarianceLineStatusWorkflowDefinitionId()
    {
        return _varianceLineStatusWorkflowDefinitionId;
    }

    public void setVarianceLineStatusWorkflowDefinitionId(Integer varianceLineStatusWorkflowDefinitionId)
    {
        _varianceLineStatusWorkflowDefinitionId = varianceLineStatusWorkflowDefinitionId;
    }

    public Integer getVarianceStatusWorkflowDefinitionId()
    {
        return _varianceStatusWorkflowDefinitionId;
    }

    public void setVarianceStatusWorkflowDefinitionId(Integer varianceStatusWorkflowDefinitionId)
    {
        _varianceStatusWorkflowDefinitionId = varianceStatusWorkflowDefinitionId;
    }

    public Boolean isAllowMultipleExecutionInCommunication()
    {
        return _allowMultipleExecutionInCommunication;
    }

    public Boolean isClientRequired()
    {
        // Starts at false rather than null.
        return _isClientRequired;
    }

    public boolean isNetPrice()
    {
        return _isNetPrice;
    }

    public void setNetPrice(boolean isNetPrice)
    {
        _isNetPrice = isNetPrice;
    }

    public boolean isPriceAndQuantityMeasure()
    {
        // True only when a measure id is set and equals the PriceAndQuantity value.
        return _documentLineMeasureId != null
                && _documentLineMeasureId == DocumentLineMeasure.PriceAndQuantity.getValue();
    }

    public boolean isQuantityMeasure()
    {
        // The Quantity measure splits on price type. With no price type set this predicate is
        // true; with a price type set, isQuantityValueMeasure is true instead, so at most one of
        // the two holds. For example, measure Quantity with priceTypeId null gives true here and
        // false there.
        return _documentLineMeasureId != null
                && _documentLineMeasureId == DocumentLineMeasure.Quantity.getValue()
                && _priceTypeId == null;
    }

    /**
     * Makes the same measure test as isQuantityMeasure, comparing with equals, and is true only
     * when a price type is also set.
     */
    public boolean isQuantityValueMeasure()
    {
        return _documentLineMeasureId != null
                && _documentLineMeasureId.equals(DocumentLineMeasure.Quantity.getValue())
                && _priceTypeId != null;
    }

    public boolean isUsingProductInstance()
    {
        // Needs both the product multiplication flag and a ProductInstance detail level. With the
        // level set to ProductInstance but multiplication false, the result is false even though
        // getDocumentPositionEntityId still picks ProductInstance.
        return _allowProductMultiplication
                && _documentDetailLevel != null
                && _documentDetailLevel.getValue() == DocumentDetailLevel.ProductInstance.getValue();
    }

    public boolean isValueMeasure()
    {
        // True only when a measure id is set and equals the Value measure.
        return _documentLineMeasureId != null
                && _documentLineMeasureId == DocumentLineMeasure.Value.getValue();
    }

    public void setAllowMultipleExecutionInCommunication(Boolean allowMultipleExecutionInCommunication)
    {
        _allowMultipleExecutionInCommunication = allowMultipleExecutionInCommunication;
    }

    public void setIsClientRequired(Boolean value)
    {
        _isClientRequired = value;
    }

    //region Private Methods

    private void loadDefaultSupplierAlgorithm(Integer documentDefinitionId) throws Exception
    {
        PartySummaryRepository repository = new PartySummaryRepository();
        // Looks up the default value algorithm for the Supplier role of the given definition and
        // overwrites the stored id with the result.
        _defaultSupplierAlgorithmId = repository.getDefaultValueAlgorithm(documentDefinitionId,
                DocumentRoleType.Supplier.getValue());
    }

    private void loadDocumentSplitStatusList()
            throws Exception
    {
        // Gets the repository from the shared RepositoryFactory by the split status entity type
        // and casts it; the factory must return a DocumentSplitStatusDefinitionRepository for that
        // type or the cast throws.
        DocumentSplitStatusDefinitionRepository documentSplitStatusDefinitionRepository =
                (DocumentSplitStatusDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(
                        EntityType.DocumentSplitStatusDefinition.getValue());

        // Keyed by the current definition id, so the id has to be set before the first call.
        _documentSplitStatusList = documentSplitStatusDefinitionRepository.findAll(_documentDefinitionId);
    }

    private void setupDocumentNonStereotypeRoleTypeCollection()
    {
        // When there are no role types, the filtered list is left as it was, which on the first
        // load means null.
        if (_documentRoleTypeCollection == null || _documentRoleTypeCollection.isEmpty())
        {
            return;
        }

        // Sized to the full list, the most the filtered list can hold.
        _documentNonStereotypeRoleTypeCollection = new ArrayList<Integer>(_documentRoleTypeCollection.size());

        // Roles kept out of the non-stereotype list; every role type not among these four is
        // copied.
        List<Integer> excludedCollection = new ArrayList<Integer>();
        excludedCollection.add(DocumentRoleType.User.getValue());
        excludedCollection.add(DocumentRoleType.Customer.getValue());
        excludedCollection.add(DocumentRoleType.Supplier.getValue());
        excludedCollection.add(DocumentRoleType.Creator.getValue());
        Integer roleType;

        // Keeps the original order and any duplicates. For example, roles Customer, Supplier and
        // two other role types give a list of just those two other roles, in their original order.
        for (int i = 0; i < _documentRoleTypeCollection.size(); i++)
        {
            roleType = _documentRoleTypeCollection.get(i);
            if (!excludedCollection.contains(roleType))
            {
                _documentNonStereotypeRoleTypeCollection.add(roleType);
            }
        }
    }

    //endregion
}
