package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.repository.document.DocumentRoleType;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.component.ContainerBussinessDefinition;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Base document class.
 * Contains basic document features.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
        ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport,
        CommandMultiplicationProvider, CommandMultiplicationSupport
{
    //region Fields

    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$addresscollection$AddressOrigin;
    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$signature$SignatureOrigin;
    private static int[] $SWITCH_TABLE$neon$core$component$ContainerBussinessDefinition;

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;

    private static final Entity _entity;

    private List<AddressCollection> _addressCollections;
    private List<ProductScope> _productScopeList;

    protected DocumentDefinition _documentDefinition;

    private Integer _statusId;
    private Integer _prevStatusId;
    private Integer _inventoryLogState;
    private Integer _valueInventoryLogState;
    private Integer _creatorPartySummaryId;
    private Integer _documentId;
    protected Integer _documentDefinitionId;
    private Integer _productCatalogId;
    private Integer _ownerPartySummaryId;
    private String _documentNumber;
    private Integer _clientPartySummaryId;
    private Integer _supplierPartySummaryId;
    private Map<Integer, Pair<Boolean, BigDecimal>> _productWithDefaultValueCollection;
    private String _remarks;

    private BigDecimal _netValue = BigDecimal.ZERO;
    private BigDecimal _grossValue = BigDecimal.ZERO;
    private BigDecimal _netValueAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _grossValueAfterDiscount = BigDecimal.ZERO;
    private BigDecimal _netDiscountValue = BigDecimal.ZERO;
    private BigDecimal _grossDiscountValue = BigDecimal.ZERO;

    private BigDecimal _initialNetValue;
    private BigDecimal _initialGrossValue;
    private BigDecimal _initialNetValueAfterDiscount;
    private BigDecimal _initialGrossValueAfterDiscount;

    private Integer _currencyId;
    private BigDecimal _headerDiscountPercent = BigDecimal.ZERO;
    private BigDecimal _defaultHeaderDiscountPercent;
    private Date _createDate;
    private Integer _statusWorkflowDefinitionId;
    private Date _systemCreateDate;
    private Integer _concernsEntityElementId;

    /*
     * Field determines whether concerns entity element is outside of linetype
     */
    private boolean _concernsEntityElementOutsideSet;
    private Integer _concernsEntityId;

    private boolean _didStatusChanged;
    private boolean _canUpdateExistingRelatedInventoryDocument = true;
    private List<Object> _selectedOutsideProducts = new ArrayList<Object>();
    private List<Document> _splittedDocuments = new ArrayList<Document>();
    private Boolean _canChooseSupplierOnPosition;
    private Boolean _documentLineQuantityModificationRuleSetValue;
    private OnChooseBudgetType _onChooseBudgetType;
    private OnSupplierDocumentEnd _onSupplierDocumentEnd;

    /**
     * True if any product with a default value has been added to the document.
     */
    private boolean _hasDefaultValues;
    //endregion

    /**
     * Lazily builds the ordinal map used by switches over ContainerBussinessDefinition.
     */
    static int[] $SWITCH_TABLE$neon$core$component$ContainerBussinessDefinition()
    {
        int[] table = $SWITCH_TABLE$neon$core$component$ContainerBussinessDefinition;
        // Built on first use and cached in the static field. Concurrent first calls each build
        // identical contents, so whichever write lands last gives the same result.
        if (table == null)
        {
            // Sized by the current constant count. Ordinals not mapped below stay 0, which matches
            // no case label and falls to a switch's default branch.
            table = new int[ContainerBussinessDefinition.values().length];
            // NoSuchFieldError is swallowed so one constant missing at run time does not stop the
            // rest of the table being filled.
            try
            {
                table[ContainerBussinessDefinition.DocumentWizards.ordinal()] = 2;
            }
            catch (NoSuchFieldError e)
            {
            }
            try
            {
                table[ContainerBussinessDefinition.Unknown.ordinal()] = 1;
            }
            catch (NoSuchFieldError e)
            {
            }
            $SWITCH_TABLE$neon$core$component$ContainerBussinessDefinition = table;
        }
        return table;
    }

    /**
     * Default constructor.
     */
    public Document()
    {
        // The other constructors leave the six monetary totals at zero and the header discount
        // percent at zero.
        super(_entity, null);
    }

    /**
     * Constructor that accepts entity value as argument.
     *
     * @param entity Entity value.
     */
    public Document(Entity entity)
    {
        super(entity, null);
    }

    /**
     * Constructor that accepts property values as arguments.
     */
    public Document(Integer documentId, Integer documentDefinitionId, Integer statusId, Integer productCatalogId,
            String documentNumber, Integer creatorPartySummaryId, Integer clientPartySummaryId,
            Integer supplierPartySummaryId, String remarks, BigDecimal netValue, BigDecimal grossValue,
            BigDecimal netValueAfterDiscount, BigDecimal grossValueAfterDiscount, BigDecimal netDiscountValue,
            BigDecimal grossDiscountValue, Integer currencyId, BigDecimal headerDiscountPercent, Date createDate,
            Integer priceElementId, Integer statusWorkflowDefinitionId, Integer ownerPartySummaryId,
            Date plannedDispatchDate, Date systemCreateDate, BigDecimal defaultHeaderDiscountPercent)
    {
        super(_entity, null);

        this._documentId = documentId;
        this._documentDefinitionId = documentDefinitionId;
        this._statusId = statusId;
        this._productCatalogId = productCatalogId;
        this._documentNumber = documentNumber;
        this._creatorPartySummaryId = creatorPartySummaryId;
        this._clientPartySummaryId = clientPartySummaryId;
        this._supplierPartySummaryId = supplierPartySummaryId;
        this._remarks = remarks;

        this._netValue = netValue;
        // Each initial value keeps the amount given at construction. Later changes to the current
        // amount leave it untouched. The other constructors leave all four initial values null.
        this._initialNetValue = this._netValue;
        this._grossValue = grossValue;
        this._initialGrossValue = this._grossValue;

        this._netValueAfterDiscount = netValueAfterDiscount;
        this._initialNetValueAfterDiscount = this._netValueAfterDiscount;
        this._grossValueAfterDiscount = grossValueAfterDiscount;
        this._initialGrossValueAfterDiscount = this._grossValueAfterDiscount;

        this._netDiscountValue = netDiscountValue;
        this._grossDiscountValue = grossDiscountValue;

        this._currencyId = currencyId;
        this._headerDiscountPercent = headerDiscountPercent;
        this._defaultHeaderDiscountPercent = defaultHeaderDiscountPercent;
        this._createDate = createDate;
        this._statusWorkflowDefinitionId = statusWorkflowDefinitionId;
        this._ownerPartySummaryId = ownerPartySummaryId;
        this._systemCreateDate = systemCreateDate;
    }

    // @formatter:off
	public static Document find(int id) throws Exception
	{
    	EntityIdentity documentIdentity = new EntityIdentity("Id", id);
    	// Looks the document up by its "Id" property. The result is cast, so anything other than a
    	// Document throws ClassCastException.
    	Document document = (Document)EntityElementFinder.find(documentIdentity, Document._entity);
    	return document;
	}
    // @formatter:on

    @Override
    public void addAddressCollection(AddressCollection addressCollection) throws Exception
    {
        // The getter's result is ignored; the add below relies on _addressCollections having been
        // set by it.
        this.getAddressCollections();

        this._addressCollections.add(addressCollection);
    }

    /**
     * Add collection of products with default quantity to the document.
     *
     * @param productWithDefaultValueCollection Collection of selected productsIDs and default quantity.
     */
    public void addAllProductWithDefaultValueCollection(Map<Integer, Pair<Boolean, BigDecimal>> productWithDefaultValueCollection)
    {
        if (this._productWithDefaultValueCollection == null)
        {
            // Created on first use. putAll replaces any earlier pair stored for the same product
            // ID. Unlike addProductWithDefaultValue, this method does not set _hasDefaultValues.
            this._productWithDefaultValueCollection = new HashMap<Integer, Pair<Boolean, BigDecimal>>();
        }
        this._productWithDefaultValueCollection.putAll(productWithDefaultValueCollection);
    }

    public void addAllSplittedDocuments(List<Document> splittedDocuments)
    {
        // Replaces rather than appends; a null argument leaves the list empty.
        this._splittedDocuments.clear();

        if (splittedDocuments != null)
        {
            this._splittedDocuments.addAll(splittedDocuments);
        }
    }

    private static final void addMultipleOutsideProducts_aroundBody0(Document document, JoinPoint point)
    {
        try
        {
            // For each selected product, a line goes first into the related availability check
            // document (only for a BasicDocument that has one), then into this document. Every
            // selected entry must be an Integer, or the cast throws.
            if (!document._selectedOutsideProducts.isEmpty())
            {
                AvailabilityCheckDocument avDoc = null;
                if (document instanceof BasicDocument)
                    avDoc = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();

                for (Object productId : document._selectedOutsideProducts)
                {
                    if (avDoc != null)
                    {
                        DocumentLine avDocumentLine = avDoc.getEmptyLine();
                        // A null empty line skips that document for this product only; the other
                        // document still gets its line.
                        if (avDocumentLine != null)
                        {
                            avDocumentLine.setProductCatalogEntryId((Integer)productId);
                            avDoc.addNewLine(avDocumentLine);
                        }
                    }

                    DocumentLine documentLine = document.getEmptyLine();
                    if (documentLine != null)
                    {
                        documentLine.setProductCatalogEntryId((Integer)productId);
                        document.addNewLine(documentLine);
                    }
                }
            }

            // The selection is cleared after use, so a second call adds nothing. If adding a line
            // throws, this is not reached and the selection is kept.
            document._selectedOutsideProducts.clear();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Adds the selected outside products as new lines of the document (and of the related availability check document).
     *
     * @throws Exception
     */
    public void addMultipleOutsideProducts() throws Exception
    {
        // Body runs inside the TouchEntityElementAspect advice.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
            addMultipleOutsideProducts_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_0);
        }
        finally
        {
            // The after advice runs in finally, so it fires even when the body or the before
            // advice throws.
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
        }
    }

    public void addProductScopes(List<ProductScope> scopes)
    {
        // A null list is ignored.
        if (scopes != null)
            this._productScopeList.addAll(scopes);
    }

    /**
     * Add product with default quantity to the document.
     *
     * @param productCatalogEntryId Selected product ID.
     * @param quantity
     */
    public void addProductWithDefaultValue(Integer productCatalogEntryId, Boolean availability, BigDecimal quantity)
    {
        if (this._productWithDefaultValueCollection == null)
        {
            this._productWithDefaultValueCollection = new HashMap<Integer, Pair<Boolean, BigDecimal>>();
        }
        // A second call for the same product replaces its earlier pair. The first element is the
        // availability, the second the quantity.
        this._productWithDefaultValueCollection.put(productCatalogEntryId, Pair.create(availability, quantity));
        this._hasDefaultValues = true;
    }

    private static final void afterCreation_aroundBody2(Document document, JoinPoint point)
    {
        try
        {
            // Base creation runs first. Then the create date, geolocation and time log are set up
            // in that order before the concerns element is handled.
            document.super$afterCreation();

            document._createDate = document.findCreateDate();

            document.executeGeolocalization();

            document.initializeUserDocumentTimeLog();

            // This flag is computed before setupConcernsEntityElementId runs. It therefore
            // reflects only an element ID that was already set at creation, not one the setup
            // assigns.
            document._concernsEntityElementOutsideSet = document.isDocumentExecutionLevelEnabled()
                    && document._concernsEntityElementId != null;
            document.setupConcernsEntityElementId();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterCreation() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            afterCreation_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    /**
     * The body is empty; anything this call does comes from the aspect advice around it.
     */
    private static final void afterLoadFromDatabase_aroundBody4(Document document, JoinPoint point)
    {
    }

    public void afterLoadFromDatabase() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            afterLoadFromDatabase_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    /**
     * Set completed supplier document.
     *
     * @return TRUE if list of document line contains item marked to delete.
     * @throws Exception
     */
    public boolean afterPersistSupplierDocument() throws Exception
    {
        boolean containsMarked = false;
        List<? extends DocumentLine> documentLines = this.getDocumentLines();
        // Iterates from the last index down, so removing a line never shifts lines that have not
        // been visited yet.
        int size = documentLines.size();

        // Clear all products that are flagged to deletion.
        for (int i = size - 1; i >= 0; --i)
        {
            DocumentLine documentLine = documentLines.get(i);

            if (documentLine.isMarkedToDelete())
            {
                documentLines.remove(i);
                containsMarked = true;
            }
        }

        // Budget data is reloaded only after the deletions above, and only for budget-using
        // documents: cleared, reloaded, then loaded per product.
        if (this.usesBudgets())
        {
            this.clearBudgetData();
            this.loadBudgetData();
            this.loadBudgetsForProducts();
        }

        // The callback is optional; without one, persisting the supplier document ends here.
        if (this._onSupplierDocumentEnd != null)
            this._onSupplierDocumentEnd.afterPersist();

        return containsMarked;
    }

    @Override
    public boolean availableForAddressOrigin(AddressOrigin addressOrigin)
    {
        boolean availableForCreation = false;

        // Case labels are values from the ordinal map, not the enum ordinals themselves.
        switch ($SWITCH_TABLE$mobile$touch$domain$entity$addresscollection$AddressOrigin()[addressOrigin.ordinal()])
        {
            case 1:
            case 3:
            case 4:
            case 6:
                availableForCreation = true;
                break;

            case 2:
                availableForCreation = this.getIsClientRequired();
                break;

            case 5:
                availableForCreation = isDocumentExecutionLevelEnabled();
                // &= does not short-circuit, so _concernsEntityId is unboxed even when the
                // execution-level check is false. It must be non-null whenever this case is
                // reached.
                availableForCreation &= this._concernsEntityId.intValue() == EntityType.PartyRole.getValue();
                break;

            default:
                break;
        }

        return availableForCreation;
    }

    @Override
    public boolean availableForSignatureOrigin(SignatureOrigin signatureOrigin)
    {
        boolean availableForCreation = false;

        // The same rules as availableForAddressOrigin, except case 5 depends only on the execution
        // level and has no party role check.
        switch ($SWITCH_TABLE$mobile$touch$domain$entity$signature$SignatureOrigin()[signatureOrigin.ordinal()])
        {
            case 1:
            case 3:
            case 4:
                availableForCreation = true;
                break;

            case 2:
                availableForCreation = this.getIsClientRequired();
                break;

            case 5:
                availableForCreation = isDocumentExecutionLevelEnabled();
                break;

            default:
                break;
        }

        return availableForCreation;
    }

    /**
     * The body is empty; anything this call does comes from the aspect advice around it.
     */
    private static final void beforeValidatePositions_aroundBody6(Document document, JoinPoint point)
    {
    }

    public void beforeValidatePositions() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            beforeValidatePositions_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    @Override
    public boolean budgetFactStatusIsReady() throws Exception
    {
        // A budget fact counts as ready once the document is realized.
        return this.getIsRealized();
    }

    /**
     * Can next document be added to communication (manages document multiplicity).
     *
     * @return TRUE if next document can be added to communication.
     * @throws Exception
     */
    public boolean canAddOtherDocument() throws Exception
    {
        boolean result = true;

        // Multiplicity is validated only when the check is enabled; otherwise another document can
        // always be added.
        if (this.shouldChceckMultiplicityInCommunication())
        {
            PropertyValidation validationResult = this.validateMultiplicity();

            result = validationResult.isCorrect();
        }

        return result;
    }

    public boolean canChooseSupplierOnPosition() throws Exception
    {
        // Computed once and cached. Later changes to product scopes, parameters or the definition
        // do not affect the cached answer.
        if (this._canChooseSupplierOnPosition == null)
        {
            // A supplier inventory state or narrowing/state verification forces false without
            // consulting the parameter.
            if (this.isSupplierInventoryStateAndNarrowingOrStateVerification())
            {
                this._canChooseSupplierOnPosition = false;
            }
            else
            {
                // @formatter:off
                IAppParameterValue param = AppParameterValueManager.getInstance()
                .getAppParameterValue(Integer.valueOf(150),
                        this._documentDefinitionId, this);
                // @formatter:on

                // Determine by parameter.
                if (param != null && param.hasValue())
                {
                    // Any non-zero parameter value enables the choice. A missing parameter, or one
                    // without a value, disables it.
                    Integer paramValue = param.getValueAsInt();
                    this._canChooseSupplierOnPosition = paramValue.intValue() != 0 ? true : false;
                }
                else
                {
                    this._canChooseSupplierOnPosition = false;
                }

                // If parameter is true, determine by document's type.
                if (this._canChooseSupplierOnPosition)
                {
                    // The parameter only permits the choice. The definition must also carry the
                    // supplier role, and no product scope may already bind that role.
                    List<Integer> documentRoleTypeList = this._documentDefinition.getDocumentRoleTypeCollection();

                    // Check if supplier role is on definition.
                    if (documentRoleTypeList != null && documentRoleTypeList.contains(DocumentRoleType.Supplier.getValue()))
                    {
                        // Check if supplier is determied by product scope.
                        if (this._productScopeList != null)
                        {
                            for (ProductScope productScope : this._productScopeList)
                            {
                                // Any scope whose type carries the supplier role disables
                                // per-position choice.
                                if (productScope.getProductScopeType().getDocumentRoleTypeId().intValue() == DocumentRoleType.Supplier.getValue())
                                {
                                    this._canChooseSupplierOnPosition = false;
                                    break;
                                }
                            }
                        }
                    }
                    else
                        this._canChooseSupplierOnPosition = false;
                }
            }
        }

        return this._canChooseSupplierOnPosition;
    }

    public boolean canModificationLineQuantityRuleSetValue() throws LibraryException
    {
        // Cached after the first evaluation. Without a rule set ID, or when none of the three
        // measure checks holds, quantity modification is allowed.
        if (this._documentLineQuantityModificationRuleSetValue == null)
        {
            Integer documentLineQuantityModificationRuleSetId = this._documentDefinition.getDocumentLineQuantityModificationRuleSetId();

            if (documentLineQuantityModificationRuleSetId != null && (this._documentDefinition.isPriceAndQuantityMeasure()
                    || this.isQuantityMeasure() || this.isQuantityValueMeasure()))
            {
                RuleSet ruleSet = RulesManager.getInstance().getRuleSet(
                                                                        documentLineQuantityModificationRuleSetId);
                if (ruleSet != null)
                    this._documentLineQuantityModificationRuleSetValue = ruleSet.evaluate(this);
            }
            else
                this._documentLineQuantityModificationRuleSetValue = true;
        }

        return this._documentLineQuantityModificationRuleSetValue;
    }

    /**
     * @return TRUE if current document can be modified.
     * @throws Exception
     * 
     */
    public boolean canModifyLinesAndHeader() throws Exception
    {
        boolean canModify = false;
        
        // Any quantity or value inventory log state makes the document read-only. Each later check
        // runs only if every earlier one allowed modification.
        canModify = (this._inventoryLogState == null && this._valueInventoryLogState == null);
        
        if (canModify)
        {
            if (this._documentDefinition.getCanBeSettled())
            {
                // If current document is marked with to-settle-status.
                if (this.isInStatusWithToSettleMarker())
                    canModify = false;
                else
                    canModify = true;
            }
        
            if (canModify)
            {
                // If current document is related with other one.
                if (this.isCurrentDocumentRelatedToOther())
                    canModify = false;
                else
                    canModify = true;
        
                if (canModify)
                {
                    // If current document was not created by current user.
                    if (!this.isCurrentUserCreator())
                    {
                        //	set readonly only when determined by ProductScope.
                        if (this.hasDeterminedProductScopes())
                            canModify = false;
                        else
                            canModify = true;
                    }
        
                    // The rule-set check is reached only after all structural checks passed.
                    if (canModify)
                        canModify = this.isDocumentLineModificationRuleSetMet();
                }
            }
    
        }
        
        return canModify;
    }

    /**
     * @return TRUE if current document can update existing related inventory document (e.g. realization modifies reservation).
     */
    public boolean canUpdateRelatedInventoryDocument()
    {
        // Defaults to true.
        return this._canUpdateExistingRelatedInventoryDocument;
    }

    private static final void cancelCreatorAfterCancelBudgetTypeChoice_aroundBody8(Document document, JoinPoint point)
    {
        try
        {
            // The callback is optional; with none set, cancelling does nothing here.
            if (document._onChooseBudgetType != null)
                document._onChooseBudgetType.afterCloseDialog();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Cancel cretor after canceling choise of budget type.
     * 
     * @throws Exception
     */
    public void cancelCreatorAfterCancelBudgetTypeChoice() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            cancelCreatorAfterCancelBudgetTypeChoice_aroundBody9$advice(this, point,
                    TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    public void changeStatusId(Object params) throws Exception
    {
        EntityData entityData = (EntityData)params;
        // params must be EntityData. The new status is read from its Status entity under
        // "StatusId".
        Integer newStatusId = (Integer)entityData.getValue(EntityType.Status.getEntity(), "StatusId");

        // Nothing happens when the new ID is null or equals _prevStatusId. The comparison is
        // against _prevStatusId, not the current _statusId.
        if (newStatusId != null && !newStatusId.equals(this._prevStatusId))
        {
            this.setStatusId(newStatusId);

            if (this.documentIsValid())
            {
                String onEnd = this.entityOperationExtenstion(null);

                if (onEnd != null && !onEnd.isEmpty())
                {
                    // A plain substring match on "Persist " including the trailing space, so the
                    // word anywhere in the returned text selects this branch.
                    if (onEnd.contains("Persist "))
                    {
                        // Persist the status change on a freshly loaded copy of the document.
                        // @formatter:off
                        this._didStatusChanged = false;
                        
                        // The status is persisted on a freshly loaded copy, not on this instance.
                        // This instance keeps the new status only in memory, and _didStatusChanged
                        // stays false. _documentId must be non-null, because find takes an int.
                        Document freshDocument = Document.find(this._documentId);
                        freshDocument.setStatusId(newStatusId);
                        freshDocument.persist();
                        
                        // @formatter:on
                    }
                    else
                    {
                        this._didStatusChanged = false;
                    }
                }
                else
                {
                    // With no end-of-operation extension, this instance is persisted directly. The
                    // flag is set only after persist returns, so a failing persist leaves it
                    // unchanged.
                    this.persist();
                    this._didStatusChanged = true;
                }
            }
            else
            {
                this._didStatusChanged = false;
            }
        }
    }
}
