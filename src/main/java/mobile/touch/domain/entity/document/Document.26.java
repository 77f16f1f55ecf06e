package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentMultiplicity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentRoleLinkDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.BudgetManager;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport,
        IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
    protected DocumentDefinition _documentDefinition;
    private Integer _valueInventoryEntityElementId;
    private Integer _relatedValueInventoryEntityElementId;
    private InventoryType _valueInventoryType;
    private InventoryType _relatedValueInventoryType;
    private InventoryDocumentActionType _relatedValueInventoryDocumentActionType;
    /**
     * Status markers keyed as returned by the repository, reloaded from
     * _statusWorkflowDefinitionId.
     */
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<>();
    private Integer _statusWorkflowDefinitionId;
    protected List<Budget> _budgets;
    private boolean _anyProductDimensionForSelectedBudget;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;
    private Integer _linkedDetailEntityElementId;
    private Integer _linkedEntityElementId;
    private Integer _linkedEntityId;
    private Integer _communicationId;
    private boolean _isNew;
    private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;
    private ConsumerPromotion _linkedConsumerPromotion;
    /**
     * Default item discount per product entity element id, taken from the linked contract. Null
     * until at least one discount is found.
     */
    SparseArray<BigDecimal> _defaultDiscountForProductInObjectCategory;
    private Integer _totalTimeSpent;
    /**
     * Mapa <i>key: Id typu roli dokumentu, value: Id roli podmiotu, reprezentująca typ roli dokumentu wskazanej jako <i>key</i>
     */
    private PartyRoleInDocumentRoleTypeLazyLoadingMap _partyRoleInDocumentRoleCollection;
    /**	Nazwa komunikatu błędu przy braku możliwości wprowadzenia dokumentu w ramach czynności */
    private static final String ActionMultiplicityCheckError;
    /**	Nazwa komunikatu błędu przy braku możliwości wprowadzenia dokumentu w umowie wskazanej poprzez <b>ConsumerPromotion</b> */
    private static final String MultiplicityInConsumerPromotionCheckError;
    /**	Nazwa komunikatu błędu przy braku możliwości wprowadzenia dokumentu w ramach komunikacji */
    private static final String MultiplicityCheckError;

    private static final String LINKED_DETAIL_ERROR_MESSAGE;

    private void loadStatusMarkerMap() throws Exception
    {
        // Clearing first means a null workflow id leaves the map empty rather than holding markers
        // from an earlier load. The map is final, so it is refilled in place instead of being
        // replaced.
        _statusMarkerMap.clear();

        if (_statusWorkflowDefinitionId != null)
        {
            StatusMarkerRepository statusMarkerRepository = this.getStatusMarkerRepository();

            Map<Integer, List<StatusMarkerDefinition>> statusMarkerMap = statusMarkerRepository.load(_statusWorkflowDefinitionId);

            _statusMarkerMap.putAll(statusMarkerMap);
        }
    }

    private void moveContractRoleToDocumentRole() throws Exception
    {
        // Runs only for a new document linked to a ConsumerPromotion element. In every other case
        // the document roles are left as they are.
        if (!this.isNew() || (_linkedEntityId == null) || (_linkedEntityId != EntityType.ConsumerPromotion.getValue()) ||
                (_linkedEntityElementId == null))
        {
            return;
        }

        this.loadConsumerPromotionDocumentLinkDefinition();

        // No link definition means no role mapping is configured, so nothing is copied.
        if ((_consumerPromotionDocumentLinkDefinition == null))
        {
            return;
        }

        Collection<ConsumerPromotionDocumentRoleLinkDefinition> documentRoleLinkDefinitions =
                _consumerPromotionDocumentLinkDefinition.getDocumentRoleLinkDefinition();

        if ((documentRoleLinkDefinitions == null) || (documentRoleLinkDefinitions.isEmpty()))
        {
            return;
        }

        this.loadLinkedConsumerPromotion();

        // Only single-valued contract roles are considered. They are looked up by their role
        // definition.
        Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> consumerPromotionRoles =
                _linkedConsumerPromotion.getSingleConsumerPromotionRoles();

        for (ConsumerPromotionDocumentRoleLinkDefinition documentRoleLinkDefinition : documentRoleLinkDefinitions)
        {
            ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = documentRoleLinkDefinition.getConsumerPromotionRoleDefinition();

            ConsumerPromotionRole consumerPromotionRole = consumerPromotionRoles.get(consumerPromotionRoleDefinition);

            Integer documentRoleTypeId = documentRoleLinkDefinition.getDocumentRoleTypeId();

            // A link is skipped when the contract has no role for its definition, or when its
            // document role type is not part of this document's definition.
            if (consumerPromotionRole == null || !_documentDefinition.getDocumentRoleTypeCollection().contains(documentRoleTypeId))
            {
                continue;
            }

            Integer partyRoleId = consumerPromotionRole.getPartyRoleId();

            // A contract role without a party role leaves any existing assignment for that
            // document role type untouched.
            if (partyRoleId != null)
            {
                setPartyRoleIdForDocumentRoleType(documentRoleTypeId, partyRoleId);
            }
        }
    }

    private void prepareToCarryOverItemDiscount(ConsumerPromotion consumerPromotion) throws Exception
    {
        ConsumerPromotionDocumentLinkDefinition linkDefinition = getConsumerPromotionSettlement().getLinkDefinition();

        if (linkDefinition != null)
        {
            final Integer discountAttributeId = linkDefinition.getItemDiscountAttributeId();
            final Integer itemDiscountObjectCategoryId = linkDefinition.getItemDiscountObjectCategoryId();

            // Discounts are carried over only when both the item discount attribute and its object
            // category are configured on the link definition.
            if ((discountAttributeId != null) && (itemDiscountObjectCategoryId != null))
            {
                SparseArray<SparseArray<ConsumerPromotionObject>> consumerPromotionObjects = consumerPromotion.getObjects();

                SparseArray<ConsumerPromotionObject> consumerPromotionObjectsOfCategory = consumerPromotionObjects.get(itemDiscountObjectCategoryId);

                // A contract with no objects in the configured category adds no discounts.
                if (consumerPromotionObjectsOfCategory != null)
                {
                    for (int i = 0; i < consumerPromotionObjectsOfCategory.size(); i++)
                    {
                        ConsumerPromotionObject consumerPromotionObject = consumerPromotionObjectsOfCategory.valueAt(i);

                        AttributeValue discountAttribute = (AttributeValue) consumerPromotionObject.getSimpleAttributes().get(discountAttributeId);

                        // Objects without a discount value are skipped, so they get no default
                        // discount.
                        if ((discountAttribute == null) || (discountAttribute.getValue() == null))
                        {
                            continue;
                        }

                        // Created lazily, so the field stays null when no object supplies a
                        // discount.
                        if (_defaultDiscountForProductInObjectCategory == null)
                        {
                            _defaultDiscountForProductInObjectCategory = new SparseArray<BigDecimal>();
                        }

                        // Keyed by the object's entity element id. SparseArray.append falls back
                        // to put for a key that is not larger than the last one, so a repeated id
                        // keeps the later value. The value is parsed from its string form, e.g.
                        // "12.5" becomes 12.5, and a non-numeric string throws
                        // NumberFormatException.
                        _defaultDiscountForProductInObjectCategory.append(
                                consumerPromotionObject.getObjectEntityElementId(),
                                new BigDecimal(discountAttribute.getValueAsString()));
                    }
                }
            }
        }
    }

    /**
     * Ustawia roli podmiotu przypisanej do wskazanego typu roli dokumentu
     * @param documentRoleType Typ roli dokumentu
     * @param partyRoleId Id roli podmiotu
     */
    private void putPartyRoleInDocumentRoleCollection(DocumentRoleType documentRoleType, Integer partyRoleId)
    {
        this.createPartyRoleInDocumentRoleCollection();

        _partyRoleInDocumentRoleCollection.put(documentRoleType.getValue(), partyRoleId);
    }

    /**
     * Przeładowuje budżet na podstawie przekazanego Id definicji użycia budżetu:
     * <ul>
     * <li>Na podstawie Id pobierany jest typ budżetu i przypisywany jako jedyny element <i>_budgetTypes</i>.</li>
     * <li>Ładowane są dane budżetu</li>
     * </ul>
     */
    private void reloadSelectedBudget(Integer selectedBudgetUseDefinitionId) throws Exception
    {
        if (selectedBudgetUseDefinitionId == null || _budgetTypes == null)
        {
            return;
        }

        // The lookup must happen before the clear below, because it searches the current
        // _budgetTypes list.
        BudgetType budgetType = BudgetManager.getBudgetType(selectedBudgetUseDefinitionId, _budgetTypes);

        // After this, the list holds only the selected budget type. It is left empty when the id
        // matched none.
        _budgetTypes.clear();

        if (budgetType != null)
        {
            _budgetTypes.add(budgetType);
        }

        this.loadBudgetTypeDataRelation();

        // Header and position budgets are loaded only for a new document whose user must pick a
        // budget.
        boolean loadHeaderAndPositionBudget = this.isNew() && this.userMustSelectBudget();

        this.loadBudgetData(true, loadHeaderAndPositionBudget);

        // The first loaded budget becomes the selected one. With no budgets, the selection is
        // cleared and the product-dimension flag reset.
        if (_budgets != null && !_budgets.isEmpty())
        {
            Budget budget = _budgets.get(0);

            _anyProductDimensionForSelectedBudget = budget.getBudgetType().isAnyProductDimension();

            this.setSelectedBudgetId(budget.getBudgetId());
        }
        else
        {
            _anyProductDimensionForSelectedBudget = false;

            this.setSelectedBudgetId(null);
        }
    }

    /**
     * Przepisuje role podmiotów z bieżącego dokumentu do ról dokumentu docelowego o tym samym typie roli dokumentu.
     * @param targetDocument Dokument, w którym ustawiane są role podmiotów
     */
    private void rewriteNonStereotypeRoles(Document targetDocument) throws Exception
    {
        // Walks the target document's roles, not the source's. Source roles with no matching type
        // in the target are ignored.
        List<DocumentPartySummary> partySummaryList = targetDocument.getDocumentPartySummaryList();

        if (partySummaryList == null)
        {
            return;
        }

        DocumentPartySummary documentRoleInNewDocument;
        DocumentPartySummary documentRoleInSourceDocument;
        Integer partyRoleId;
        Integer documentRoleId;

        for (Iterator<DocumentPartySummary> iterator = partySummaryList.iterator(); iterator.hasNext();)
        {
            documentRoleInNewDocument = iterator.next();
            documentRoleId = documentRoleInNewDocument.getDocumentRoleTypeId();

            documentRoleInSourceDocument = this.findDocumentPartySummary(documentRoleId);

            // A target role whose type the source lacks keeps its own party role. A matching
            // source role with a null party role copies that null.
            if (documentRoleInSourceDocument != null)
            {
                partyRoleId = documentRoleInSourceDocument.getPartyRoleId();

                documentRoleInNewDocument.setPartyRoleId(partyRoleId);
            }
        }
    }

    /**
     * Ustawia Id encji, której dotyczy dokument, na podstawie poziomu wykonania dokumentu.
     */
    private void setupConcernsEntityElementId() throws Exception
    {
        DocumentExecutionLevel documentExecutionLevel = _documentDefinition.getDocumentExecutionLevel();

        if (documentExecutionLevel == null)
        {
            return;
        }

        EntityType documentExecutionLevelType = documentExecutionLevel.getEntityType();

        // Only the entity type id is set here, and _concernsEntityElementId is not touched. Levels
        // not listed leave _concernsEntityId unchanged.
        switch (documentExecutionLevelType)
        {
            case PartyRole:
                _concernsEntityId = EntityType.PartyRole.getValue();
                break;

            case InventoryDocument:
                InventoryType inventoryType =
                        InventoryType.find(_documentDefinition.getDocumentExecutionLevelElementId());

                // An unknown inventory type, or any detail level other than ProductInstance, falls
                // back to InventoryEntry.
                if (inventoryType != null &&
                        inventoryType.getDocumentDetailLevel().equals(DocumentDetailLevel.ProductInstance))
                {
                    _concernsEntityId = EntityType.ProductInstance.getValue();
                }
                else
                {
                    _concernsEntityId = EntityType.InventoryEntry.getValue();
                }
                break;

            case AdditionalFactInstance:
                _concernsEntityId = EntityType.AdditionalFactInstance.getValue();
                break;

            default:
                break;
        }
    }

    /**
     * Zwraca informację, czy należy sprawdzić możliwość wprowadzenia dokumentu w ramach komunikacji.
     * @return <i>true</i> - dla nowego dokumentu w komunikacji, gdy definicja nie pozwala na wielokrotne wykonanie w komunikacji.
     */
    private boolean shouldChceckMultiplicityInCommunication()
    {
        // Reads the _isNew field directly, not isNew().
        return
                _isNew
                        && _communicationId != null
                        && !_documentDefinition.isAllowMultipleExecutionInCommunication();
    }

    /**
     * Aktualizowany jest czas spędzony nad dokumentem
     * @param documentReadingTime Czas spędzony nad dokumentem
     */
    private void updateTotalTimeSpent(Integer documentReadingTime) throws Exception
    {
        // A null total is treated as zero, e.g. null plus 45 gives 45. A null argument throws
        // NullPointerException when unboxed.
        if (_totalTimeSpent == null)
        {
            _totalTimeSpent = 0;
        }

        _totalTimeSpent += documentReadingTime;

        // Marks the document as changed so the new total is kept.
        this.modified();
    }

    /**
     * Wykonywana jest waliodacja Id encji, z którą skojarzony jest szczegół dokumentu<br />
     * <u>Id powinien być ustawiony, w przeciwnym razie przekazywany jest komunikat błędu</u>
     * @param propertyName Nazwa właściwości do której jest przypisywana walidacja
     * @return Obiekt walidacji
     */
    private PropertyValidation validateLinkedDetailEntityElement(String propertyName)
    {
        return _linkedDetailEntityElementId != null
                ? PropertyValidation.getCorrectValidation(propertyName)
                : PropertyValidation.getErrorValidation(propertyName, LINKED_DETAIL_ERROR_MESSAGE);
    }

    /**
     * Waliduje możliwość wprowadzenia dokumentu w ramach czynności, umowy (<b>ConsumerPromotion</b>) oraz komunikacji.
     * @return Wykonana walidacja
     */
    private PropertyValidation validateMultiplicity() throws Exception
    {
        PropertyValidation propertyValidation = new PropertyValidation();

        // All multiplicity errors are reported under this property name.
        propertyValidation.setPropertyName("ProductCatalogId");

        List<ValidationInfo> validationInfoCollection = propertyValidation.getValidationInfoCollection();

        // The link definition is loaded only for a ConsumerPromotion link with all linked and
        // concerned ids set, and only if not loaded yet. Otherwise any definition loaded earlier
        // is reused.
        if (_linkedEntityId != null && _linkedEntityId.compareTo(EntityType.ConsumerPromotion.getValue()) == 0 &&
                _linkedEntityElementId != null && _concernsEntityId != null && _concernsEntityElementId != null)
        {
            if (_consumerPromotionDocumentLinkDefinition == null)
            {
                this.loadConsumerPromotionDocumentLinkDefinition();
            }
        }

        // A contract link with Once multiplicity forces the action multiplicity check. A failure
        // then reports the contract message instead of the action one.
        boolean forceCheckActionMultiplicity = _consumerPromotionDocumentLinkDefinition != null &&
                (_consumerPromotionDocumentLinkDefinition.getConsumerPromotionDocumentMultiplicity() == ConsumerPromotionDocumentMultiplicity.Once);

        // The action check runs first. The communication check runs only when the action check
        // passes, so at most one error is reported.
        if (!this.canCreateBasedOnActionMultiplicity(forceCheckActionMultiplicity))
        {
            String errorMessage = forceCheckActionMultiplicity
                    ? MultiplicityInConsumerPromotionCheckError : ActionMultiplicityCheckError;

            this.addErrorValidation(validationInfoCollection, errorMessage);
        }
        else if ((this.shouldChceckMultiplicityInCommunication()) && (!this.canCreateBasedOnCommunicationMultplicity()))
        {
            this.addErrorValidation(validationInfoCollection, MultiplicityCheckError);
        }
        else
        {
            // On success an empty ValidationInfo is still added, so the collection is never empty.
            ValidationInfo validationInfo = new ValidationInfo();

            validationInfoCollection.add(validationInfo);
        }

        return propertyValidation;
    }

    /**
     * Zwraca <i>true</i>, gdy:
     * <ul>
     * <li>Magazyn wartości wymaga instancji (<i>_valueInventoryType.IsInventoryInstanceRequired</i>)</li>
     * <li>Magazyn powiązany wartości wymaga instancji (<i>_relatedValueInventoryType.IsInventoryInstanceRequired</i>)</li>
     * <li>Oba magazyny wskazują tę samą instancję</li>
     * <li>Akcje magazynowe obu magazynów się różnią</li>
     * </ul>
     */
    private boolean valueInventoryInstanceInCorrect()
    {
        boolean isCorrect;

        boolean isValueInventoryInstanceRequired = _valueInventoryType != null && _valueInventoryType
                .isInventoryInstanceRequired();
        boolean isRelatedValueInventoryInstanceRequired = _relatedValueInventoryType != null && _relatedValueInventoryType
                .isInventoryInstanceRequired();

        // When either inventory type is null or does not require an instance, the result is false.
        if (isValueInventoryInstanceRequired && isRelatedValueInventoryInstanceRequired)
        {
            boolean isSameValueInventory = _valueInventoryEntityElementId != null
                    && _relatedValueInventoryEntityElementId != null
                    && _valueInventoryEntityElementId.equals(_relatedValueInventoryEntityElementId);

            InventoryDocumentActionType valueInventoryAction = _documentDefinition.getValueInventoryDocumentActionType();
            // Compares the definition's value-inventory action with the related inventory's
            // action. A mismatch is part of the true case.
            boolean isSameValueInventoryAction = actionsSetEqual(valueInventoryAction, _relatedValueInventoryDocumentActionType);

            isCorrect = isSameValueInventory && !isSameValueInventoryAction;
        }
        else
        {
            isCorrect = false;
        }

        return isCorrect;
    }

    public abstract int getUISwitchButtonVisibility();

    public abstract boolean getUIShowDocumentPositions() throws Exception;

    public abstract boolean getUIShowRelatedDocumentPositions() throws Exception;

    protected abstract String getProductName(Integer productCatalogEntryId);

    protected abstract BigDecimal getLinesNetValue(BudgetType budgetType,
                                                   BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                   BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract BigDecimal getLinesGrossValue(BudgetType budgetType,
                                                     BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                     BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
                                                           BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                           BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
                                                             BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean includeInactiveDimensions,
                                                             BudgetDimensionElementType virBudgetDimensionElementType, Integer virEntityElementId);

    protected abstract String entityOperationExtenstion(String menuItemKey) throws Exception;

    public abstract void calculateValues() throws Exception;

    public abstract void addNewLine(DocumentLine documentLine) throws Exception;

    public abstract DocumentLine getEmptyLine() throws Exception;

    public abstract BigDecimal getDocumentValueDifference();

    protected abstract BigDecimal getAllLinesPseudoquantity();

    protected abstract BigDecimal getLinesPseudoquantity(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId);

    public abstract void generateNewDocumentLine(
            DocumentLine sourceDocumentLine, Integer parentLineId, DocumentStereotype documentStereotype,
            Integer discountAttributeId, Integer priceListPriceAttributeId) throws Exception;

    public abstract void loadBudgetsForProducts() throws Exception;

    @Override
    public abstract List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition budgetDimensionElementDefinition, boolean anyProductBudgetDimension, BudgetDimensionElementType budgetDimensionElementType, Integer secondBudgetDimensionElementType) throws Exception;

    protected abstract void copyLines(Document sourceDocument) throws Exception;

    public abstract List<? extends DocumentLine> getDocumentLines();

    public abstract DocumentLine getSelectedDocumentLine() throws Exception;
}
