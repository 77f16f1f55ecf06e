/*
 * Keeps one line of an availability check document: a tri-state availability flag, a quantity in
 * the selected unit with a pseudo-quantity derived from them, copies of values from an audited
 * line, and inventory state and attributes. Setting availability or quantity can adjust the other
 * through a correlation parameter taken from the document, and both setters keep the entity state
 * in step with whether any value is entered. Units come from the document's cache or from a
 * repository; the available, base and default units are then worked out from them, and the default
 * unit sets the unit id. Four public operations each build an AspectJ join point, run the aspect's
 * before advice, let EntityOperationManager either replace the body or fall through to it, and run
 * the after advice in a finally block. The UI getters turn document, definition and line state
 * into icon ids and 0/1 flags.
 */
package mobile.touch.domain.entity.document.availabilitycheck;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Application;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Builds on the protected state of DocumentLine (_quantity, _pseudoQuantity, _unitId, _units,
 * _document and others); the line's own id also serves as its document line id.
 */
public class AvailabilityCheckDocumentLine extends DocumentLine
{

    public static final int AUDITED_AVAILABLE_ICON_ID = 1713;
    public static final int AUDITED_NOT_AVAILABLE_ICON_ID = 1714;
    
    /**
     * Icon ids that getUIAvailabilityIconId returns for availability true, false and null.
     */
    private static final int AVAILABLE_ICON_ID = 1362;
    private static final int NOT_AVAILABLE_ICON_ID = 1360;
    private static final int UNKNOWN_AVAILABLE_ICON_ID = 1364;

    // Join point descriptions used by the entity operation aspect
    private static JoinPoint.EnclosingStaticPart _loadAttributesStaticPart = null;
    private static JoinPoint.EnclosingStaticPart _markAsUsedInSuggestedPromotionStaticPart = null;
    private static JoinPoint.EnclosingStaticPart _removeStaticPart = null;
    private static JoinPoint.EnclosingStaticPart _setUnitWithMultiplyOneStaticPart = null;

    /**
     * Primary key of the line, returned by both getAvailabilityCheckDocumentLineId and
     * getDocumentLineId.
     */
    private Integer _availabilityCheckDocumentLineId;
    /**
     * Tri-state flag: null means nothing has been entered. When both this and _quantity are null,
     * the setters mark a line that is not New as Deleted.
     */
    private Boolean _availability;
    
    /**
     * The audited fields hold values from the line being audited. This class only stores them and
     * copies them in rewriteValues, and it never recalculates them.
     */
    private Integer _auditedUnitId;
    private BigDecimal _quantityFromAuditedDocument;
    private BigDecimal _pseudoQuantityFromAuditedDocument;
    private Integer _auditedAvailabilityIconId;
    /**
     * A non-null value is the only thing getUIInAudition checks.
     */
    private Integer _auditedAvailabilityCheckDocumentLineId;
    private Integer _auditedBigAvailabilityIconId;
    /**
     * Inventory stock level for the line. getUICanDeleteLine treats null or a value of zero or
     * less as outside inventory.
     */
    private BigDecimal _inventoryState;
    private Integer _varianceStatusId;
    private Integer _varianceTypeId;
    
    /**
     * Boxed, so null means unknown; getUICanDeleteLine counts the line as outside inventory
     * through this flag only when it is TRUE.
     */
    private Boolean _isOutsideInventory;
    private boolean _isGratis;
    /**
     * One of the conditions under which getUICanDeleteLine lets the user delete a line that is not
     * a master line.
     */
    private boolean _allowMultiplication;
    
    private boolean _uiIsQuantityAndUnitVisible = true;
    /**
     * Integer flag that defaults to 1; it is only stored, copied and published as a property
     * change.
     */
    private int _isEditFromRestriction = 1;
    /**
     * Fetched lazily from the document by the first correlation update and then reused for the
     * lifetime of the line.
     */
    private IAppParameterValue _availabilityAndQuantityCorrelationParameterValue;
    /**
     * While true, updateAvailabilityByCorrelation does nothing and updateQuantityByCorrelation
     * takes its else branch; setCorelationActive lets callers set it from outside.
     */
    private boolean _corelationActive;
    private Boolean _availabilityFromAuditedDocument;
    /**
     * Set by initialize. When true, reloadUnits picks a default unit only if the line is a master
     * line.
     */
    private boolean _isMultiPart;
    /**
     * Gates the not-available branch of updateQuantityByCorrelation, which zeroes the quantity. It
     * goes back to true after each full correlation pass and to false when availability is null.
     */
    private boolean _canChangeQuantity = true;
    /**
     * Set only by markAsUsedInSuggestedPromotion; nothing in this class clears it.
     */
    private boolean _usedInSuggestedPromotion;

    /**
     * Builds the static join point descriptions before any instance method can create a JoinPoint
     * from them.
     */
    static
    {
        initStaticParts();
    }

    private static void initStaticParts()
    {
        // The Factory is bound to this class, so every signature made here reports
        // AvailabilityCheckDocumentLine as its declaring type; the advice methods use that simple
        // name as the entity mapping.
        Factory factory = new Factory("AvailabilityCheckDocumentLine.java", AvailabilityCheckDocumentLine.class);
        // Each description is for a public method with no parameters that declares Exception and
        // returns void, matching the four wrapped methods below.
        _loadAttributesStaticPart = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadAttributes",
                "mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine", "", "",
                "java.lang.Exception", "void"), 895);
        _markAsUsedInSuggestedPromotionStaticPart = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "markAsUsedInSuggestedPromotion",
                "mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine", "", "",
                "java.lang.Exception", "void"), 907);
        _removeStaticPart = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "remove",
                "mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine", "", "",
                "java.lang.Exception", "void"), 942);
        _setUnitWithMultiplyOneStaticPart = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setUnitWithMultiplyOne",
                "mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine", "", "",
                "java.lang.Exception", "void"), 1136);
    }

    /**
     * Takes the place of the loadAttributes body. It asks EntityOperationManager whether a
     * configured operation handles this entity and method name, and runs loadAttributesBody only
     * when the manager answers false.
     */
    private static final void loadAttributesAdvice(
        AvailabilityCheckDocumentLine line,
        JoinPoint point,
        TouchEntityElementAspect aspectInstance,
        AroundClosure aroundClosure,
        JoinPoint joinPoint,
        JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager manager = EntityOperationManager.getInstance();
            // The application is set on the singleton on every call, so the manager always works
            // against the current Application instance.
            manager.setApplication(Application.getInstance().getApplication());
            // The method name comes from the enclosing static part and the mapping name from the
            // signature's declaring type; with the signatures built in initStaticParts, the names
            // are "loadAttributes" and "AvailabilityCheckDocumentLine".
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            
            // The entity operation manager may run its own operation instead of the method body
            if (manager.around(entity, entityMapping, methodName) == false)
            {
                loadAttributesBody(line, point);
            }
        }
        catch (Throwable exception)
        {
            // Every throwable, checked or not, is rethrown unchanged through sneakyThrow, so this
            // static method needs no throws clause.
            throw sneakyThrow(exception);
        }
    }

    /**
     * Same dispatch as loadAttributesAdvice, applied to markAsUsedInSuggestedPromotion: the body
     * runs only when the manager's around call returns false.
     */
    private static final void markAsUsedInSuggestedPromotionAdvice(
        AvailabilityCheckDocumentLine line,
        JoinPoint point,
        TouchEntityElementAspect aspectInstance,
        AroundClosure aroundClosure,
        JoinPoint joinPoint,
        JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager manager = EntityOperationManager.getInstance();
            manager.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            
            if (manager.around(entity, entityMapping, methodName) == false)
            {
                markAsUsedInSuggestedPromotionBody(line, point);
            }
        }
        catch (Throwable exception)
        {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Same dispatch as loadAttributesAdvice, applied to remove: when the manager handles the call,
     * the line is neither flagged deleted nor persisted here.
     */
    private static final void removeAdvice(
        AvailabilityCheckDocumentLine line,
        JoinPoint point,
        TouchEntityElementAspect aspectInstance,
        AroundClosure aroundClosure,
        JoinPoint joinPoint,
        JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager manager = EntityOperationManager.getInstance();
            manager.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            
            if (manager.around(entity, entityMapping, methodName) == false)
            {
                removeBody(line, point);
            }
        }
        catch (Throwable exception)
        {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Same dispatch as loadAttributesAdvice, applied to setUnitWithMultiplyOne.
     */
    private static final void setUnitWithMultiplyOneAdvice(
        AvailabilityCheckDocumentLine line,
        JoinPoint point,
        TouchEntityElementAspect aspectInstance,
        AroundClosure aroundClosure,
        JoinPoint joinPoint,
        JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager manager = EntityOperationManager.getInstance();
            manager.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            
            if (manager.around(entity, entityMapping, methodName) == false)
            {
                setUnitWithMultiplyOneBody(line, point);
            }
        }
        catch (Throwable exception)
        {
            throw sneakyThrow(exception);
        }
    }
    
    /**
     * Creates an empty line for a document. The quantity is cleared to null, so the line has no
     * entered value until a setter runs.
     */
    public AvailabilityCheckDocumentLine(
        AvailabilityCheckDocument availabilityCheckDocument)
    {
        super(EntityType.AvailabilityCheckDocumentLine.getEntity(), availabilityCheckDocument);
        
        _quantity = null;
    }
    
    /**
     * Builds a line from stored values. Fields are assigned directly, so no setter runs: no
     * property change, no modified() call, no correlation and no pseudo-quantity calculation.
     */
    public AvailabilityCheckDocumentLine(
        Integer AvailabilityCheckDocumentLineId,
        Document document,
        Integer productCatalogEntryId,
        String comment,
        BigDecimal quantity,
        Integer unitId,
        Boolean availability)
    {
        super(EntityType.AvailabilityCheckDocumentLine.getEntity(), document);
        
        _availabilityCheckDocumentLineId = AvailabilityCheckDocumentLineId;
        _productCatalogEntryId = productCatalogEntryId;
        _comment = comment;
        _quantity = quantity;
        _unitId = unitId;
        _availability = availability;
    }
    
    /**
     * Copies sourceLine, including its unit cache, into a line of another document. The document
     * id and definition id are then taken from the target document, overwriting the copied ones.
     * The quantity is cleared after rewriteValues has set it.
     */
    public AvailabilityCheckDocumentLine(
        AvailabilityCheckDocumentLine sourceLine,
        AvailabilityCheckDocument availabilityCheckDocument) throws Exception
    {
        super(EntityType.AvailabilityCheckDocumentLine.getEntity(), availabilityCheckDocument);
        
        this.rewriteValues(sourceLine, true);
        _documentId = availabilityCheckDocument.getDocumentId();
        _documentDefinitionId = availabilityCheckDocument.getDocumentDefinitionId();
        _quantity = null;
    }
    
    /**
     * Looks up a line by its primary key through EntityElementFinder and casts the result to this
     * type.
     */
    public static AvailabilityCheckDocumentLine find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("AvailabilityCheckDocumentLineId", id);
        AvailabilityCheckDocumentLine result =
            (AvailabilityCheckDocumentLine)EntityElementFinder.find(
                entityIdentity, EntityType.AvailabilityCheckDocumentLine.getEntity());
        return result;
    }

    public boolean getAllowMultiplication()
    {
        return _allowMultiplication;
    }

    public void setAllowMultiplication(boolean allowMultiplication)
    {
        _allowMultiplication = allowMultiplication;
    }

    /**
     * Searches the simple attributes first, then the one-of-many attributes, then the many-of-many
     * attributes. It returns the first match, or null when the id is in none of the three maps.
     */
    public AttributeValue getAttributeValue(int attributeId) throws Exception
    {
        AttributeValue result = this.getSimpleAttributes().get(attributeId);
        if (result == null)
        {
            result = (AttributeValue)this.getOneOfManyAttributes().get(attributeId);
            if (result == null)
            {
                result = (AttributeValue)this.getManyOfManyAttributes().get(attributeId);
            }
        }
        return result;
    }

    public Integer getAuditedAvailabilityCheckDocumentLineId()
    {
        return _auditedAvailabilityCheckDocumentLineId;
    }

    public void setAuditedAvailabilityCheckDocumentLineId(Integer auditedAvailabilityCheckDocumentLineId)
    {
        _auditedAvailabilityCheckDocumentLineId = auditedAvailabilityCheckDocumentLineId;
    }

    public Integer getAuditedAvailabilityIconId()
    {
        return _auditedAvailabilityIconId;
    }

    public void setAuditedAvailabilityIconId(Integer auditedAvailability)
    {
        _auditedAvailabilityIconId = auditedAvailability;
    }

    public Integer getAuditedBigAvailabilityIconId()
    {
        return _auditedBigAvailabilityIconId;
    }

    public void setAuditedBigAvailabilityIconId(Integer auditedAvailability)
    {
        _auditedBigAvailabilityIconId = auditedAvailability;
    }

    public BigDecimal getAuditedQuantity()
    {
        return _quantityFromAuditedDocument;
    }

    /**
     * Unlike setQuantityFromAuditedDocument, this also raises the AuditedQuantity property change;
     * it does not call modified().
     */
    public void setAuditedQuantity(BigDecimal quantityFromAuditedDocument) throws Exception
    {
        this.setQuantityFromAuditedDocument(quantityFromAuditedDocument);        
        
        onPropertyChange("AuditedQuantity", quantityFromAuditedDocument);
    }

    public Integer getAuditedUnitId()
    {
        return _auditedUnitId;
    }
    
    public void setAuditedUnitId(Integer auditedUnitId)
    {
        _auditedUnitId = auditedUnitId;
    }

    public Boolean getAvailability()
    {
        return _availability;
    }
    
    /**
     * The public setter always correlates, so a change of availability made through it can also
     * change the quantity.
     */
    public void setAvailability(Boolean availability) throws Exception
    {
        this.setAvailability(availability, true);
    }

    public AvailabilityCheckDocument getAvailabilityCheckDocument()
    {
        return (AvailabilityCheckDocument)_document;
    }
    
    public Integer getAvailabilityCheckDocumentLineId()
    {
        return _availabilityCheckDocumentLineId;
    }

    /**
     * Publishes the change and then marks the entity modified; the other persisted setters here
     * follow the same order.
     */
    public void setAvailabilityCheckDocumentLineId(Integer availabilityCheckDocumentLineId) throws Exception
    {
       _availabilityCheckDocumentLineId = availabilityCheckDocumentLineId;
       
       onPropertyChange("AvailabilityCheckDocumentLineId", _availabilityCheckDocumentLineId);
       modified();
    }

    public Boolean getAvailabilityFromAuditedDocument()
    {
        return _availabilityFromAuditedDocument;
    }

    public void setAvailabilityFromAuditedDocument(Boolean availabilityFromAuditedDocument)
    {
        _availabilityFromAuditedDocument = availabilityFromAuditedDocument;
    }

    /**
     * Finds the first unit flagged as base and caches it; the loop breaks on the iteration after
     * the match. If no unit is flagged, the result stays null and the search runs again on the
     * next call.
     */
    @Override
    public ProductUnit getBaseUnit()
    {
        if (_baseUnit == null)
        {
            for (ProductUnit item : _units.values())
            {
                if (_baseUnit == null)
                {
                    if (item.isBaseUnit() == true)
                    {
                        _baseUnit = item;
                    }
                }
                else
                {
                    break;
                }
            }
        }
        
        return _baseUnit;
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(String comment) throws Exception
    {
        _comment = comment;
        
        onPropertyChange("Comment", _comment);
        modified();
    }

    public ProductUnit getDefaultUnit()
    {
        return _defaultUnit;
    }
    
    public Integer getDocumentId()
    {
        return _documentId;
    }

    public void setDocumentId(Integer documentId) throws Exception
    {
        _documentId = documentId;
        
        onPropertyChange("DocumentId", _documentId);
        modified();
    }

    @Override
    public Integer getDocumentLineId()
    {
        return this.getAvailabilityCheckDocumentLineId();
    }

    public BigDecimal getInventoryState()
    {
        return _inventoryState;
    }
    
    /**
     * Example: with a document that works on any inventory, a null state is stored as 0; otherwise
     * null is kept as null.
     */
    public void setInventoryState(BigDecimal inventoryState)
    {
        if (inventoryState == null && _document.isWorkingOnAnyInventory() == true)
        {
            _inventoryState = BigDecimal.ZERO;
        }
        else
        {
            _inventoryState = inventoryState;
        }
    }
    
    public int getIsEditFromRestriction()
    {
        return _isEditFromRestriction;
    }

    public void setIsEditFromRestriction(int isEditFromRestriction) throws Exception
    {
        _isEditFromRestriction = isEditFromRestriction;
        
        this.onPropertyChange("IsEditFromRestriction", _isEditFromRestriction);
    }
    
    @Override
    public Integer getPositionEntityElementId()
    {
        return super.getPositionEntityElementId();
    }

    /**
     * Inventory actions work with the pseudo-quantity rather than with the quantity in the
     * selected unit.
     */
    @Override
    public BigDecimal getPseudoQuantityForInventoryAction()
    {
        return this.getPseudoQuantity();
    }

    public BigDecimal getPseudoQuantityFromAuditedDocument()
    {
        return _pseudoQuantityFromAuditedDocument;
    }

    public void setPseudoQuantityFromAuditedDocument(BigDecimal pseudoQuantityFromAuditedDocument)
    {
        _pseudoQuantityFromAuditedDocument = pseudoQuantityFromAuditedDocument;
    }

    /**
     * Converts the stored pseudo-quantity into the requested unit. An id that is not in _units
     * falls back to the _baseUnit field as it stands, and that field is only filled by
     * getBaseUnit.
     */
    public BigDecimal getQuantity(Integer unitId)
    {
        ProductUnit productUnit = _units.get(unitId);
        
        if (productUnit == null)
        {
            productUnit = _baseUnit;
        }
        
        return UnitCalculator.quanityFromPseudoQuantity(_pseudoQuantity, productUnit);
    }

    public BigDecimal getQuantityFromAuditedDocument()
    {
        return _quantityFromAuditedDocument;
    }

    public void setQuantityFromAuditedDocument(BigDecimal quantityFromAuditedDocument)
    {
        _quantityFromAuditedDocument = quantityFromAuditedDocument;
    }

    public Integer getUIAuditedBigAvailabilityIconId()
    {
        return this.getAuditedBigAvailabilityIconId();
    }

    /**
     * Example: availability TRUE gives AVAILABLE_ICON_ID, FALSE gives NOT_AVAILABLE_ICON_ID, and
     * null keeps UNKNOWN_AVAILABLE_ICON_ID.
     */
    public Integer getUIAvailabilityIconId()
    {
        Integer iconId = UNKNOWN_AVAILABLE_ICON_ID;
        
        if (_availability != null && _availability == true)
        {
            iconId = AVAILABLE_ICON_ID;
        }
        else if (_availability != null)
        {
            iconId = NOT_AVAILABLE_ICON_ID;
        }
        
        return iconId;
    }
    
    /**
     * Returns 0 when the definition's detail level is ProductInstance. Otherwise it returns 1 when
     * the line is not a master line, allows multiplication and is not narrowed to state for serial
     * numbers or batches, or when the mode is NarrowToStateWithAdding and the line is outside
     * inventory. Example: a master line with inventory state 0 under NarrowToStateWithAdding
     * returns 1.
     */
    public int getUICanDeleteLine()
    {
        int result = 0;
        
        // The detail level tested against serial numbers and batches comes from the document's
        // inventory, while the ProductInstance check reads the definition's own detail level.
        DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
        if (_document.getDocumentDefinition().getDocumentDetailLevel() != DocumentDetailLevel.ProductInstance)
        {
            DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
            InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
            
            boolean isNarrowToStateForSerialNumber = 
                (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber &&
                (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState || 
                    inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)) ? true : false;
            
            boolean isNarrowToStateForBatch =
                (inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch &&
                (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
                inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)) ? true : false;
            
            // The line counts as outside inventory when its stock is missing, zero or negative, or
            // when it is explicitly flagged as outside inventory.
            boolean outsideInventory = ((getInventoryState() == null ||
                getInventoryState().compareTo(BigDecimal.ZERO) <= 0) ||
                (isOutsideInventory() != null && isOutsideInventory() == true)) ?
                    true : false;
            
            boolean isAddedandOutsideInventory =
                    inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding && outsideInventory ?
                            true : false;
            
            return (!_isMasterLine && _allowMultiplication && !isNarrowToStateForSerialNumber &&
                !isNarrowToStateForBatch) || isAddedandOutsideInventory ? 1 : 0;
        }
        
        return result;
    }

    /**
     * Only checks whether an audited line id is present; none of the other audited fields are
     * looked at.
     */
    public boolean getUIInAudition()
    {
        return (this.getAuditedAvailabilityCheckDocumentLineId() != null);
    }

    /**
     * A line with no document is never editable.
     */
    public boolean getUIIsEditable()
    {
        boolean result = false;
        
        if (_document != null)
        {
            result = _document.isEditableDocument();
        }

        return result;
    }
    
    public int getUIShowBatchCombo()
    {
        int result = 0;
        
        if (_document != null)
        {
            result = _document.getUIShowBatchCombo();
        }
        
        return result;
    }
    
    /**
     * Returns 0 only when the definition allows product multiplication (value 1) and its detail
     * level is ProductAndSerialNumber or ProductInstance. Example: multiplication allowed with
     * ProductAndBatch returns 1.
     */
    public int getUIShowConvertersSection()
    {
        boolean withMultiplication = true;

        if (_document.getDocumentDefinition().getAllowProductMultiplication() != 1)
        {
            withMultiplication = false;
        }

        DocumentDetailLevel documentDetailLevel = _document.getDocumentDefinition().getDocumentDetailLevel();

        return (withMultiplication && (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || documentDetailLevel == DocumentDetailLevel.ProductInstance)) ? 0 : 1;
    }

    public int getUIShowQuantityAndUnit()
    {
        return (_uiIsQuantityAndUnitVisible == true) ? 1 : 0;
    }

    public int getUIShowSerialNumberEdit()
    {
        int result = 0;
        
        if (_document != null)
        {
            result = _document.getUIShowSerialNumberEdit();
        }

        return result;
    }

    /**
     * Returns null when the current unit id is null or is not in _units.
     */
    public BigDecimal getUnitMultiplier()
    {
        BigDecimal result = null;

        ProductUnit unit = _units.get(_unitId);

        if (unit != null)
        {
            result = unit.getMultiplier();
        }

        return result;
    }

    public String getUnitName()
    {
        String result = null;
                
        ProductUnit unit = _units.get(_unitId);
        
        if (unit != null)
        {
            result = unit.getName();
        }
        
        return result;
    }

    public void setUnitName(String value)
    {
    }

    public Integer getVarianceStatusId()
    {
        return _varianceStatusId;
    }

    public void setVarianceStatusId(Integer varianceStatusId)
    {
        _varianceStatusId = varianceStatusId;
    }

    public Integer getVarianceTypeId()
    {
        return _varianceTypeId;
    }

    public void setVarianceTypeId(Integer varianceTypeId)
    {
        _varianceTypeId = varianceTypeId;
    }

    /**
     * A null quantity is never saved. A zero quantity is saved only when the document allows items
     * with amount zero. Example: quantity 0 with that option off returns false; with it on, it
     * returns true.
     */
    @Override
    public boolean hasSaveLine() throws Exception
    {
        boolean result = true;
        
        BigDecimal quantity = getQuantity();
                
        if (_document.isSaveItemWithAmountZero() == true)
        {
            if (quantity == null)
            {
                result = false;
            }
        }
        else if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0)
        {
            result = false;
        }

        return result;
    }

    /**
     * The multi-part flag and the product scope ids are set first; reloadUnits reads both, one to
     * decide on the default unit and the other to query the repository. The document id and
     * definition id are set last.
     */
    public void initialize(int documentDefinitionId, int productCatalogEntryId, Integer documentId, boolean isMultiPart, 
            Document document, String productScopeIds) throws Exception
    {     
        _isMultiPart = isMultiPart;     
        this.setProductScopeIds(productScopeIds);        
        this.setProductCatalogEntryId(productCatalogEntryId);
        this.loadProductCatalogEntryData();
        this.setDocumentId(documentId);
        
        this.setDocumentDefinitionId(documentDefinitionId);
    }

    public boolean isGratis()
    {
        return _isGratis;
    }

    public void setGratis(boolean isGratis)
    {
        this._isGratis = isGratis;
    }

    public boolean isInListing()
    {
        return _inListing;
    }

    public void setInListing(boolean inListing)
    {
        _inListing = inListing;
    }

    /**
     * Starts from whether the line is undeleted. Only derivation value type 1 is then checked
     * further; for any other type the undeleted result stands. Content types 6 and 5 need
     * availability exactly TRUE or FALSE; type 2 checks the pseudo-quantity; any other content
     * type gives false.
     */
    @Override
    public boolean isLineValid(
        Integer documentDerivationValueTypeId,
        Integer documentDerivationContentTypeId,
        Integer derivedDocumentDefinitionId) throws Exception
    {
        boolean result = this.isLineUndeleted(true);

        if (result == true)
        {
            switch (documentDerivationValueTypeId)
            {
                case 1:

                    switch (documentDerivationContentTypeId)
                    {
                        // Available
                        case 6:

                            if (_availability != null && _availability == true)
                            {
                                result = true;
                            }
                            else
                            {
                                result = false;
                            }

                            break;

                        // Not available
                        case 5:

                            if (_availability != null && _availability == false)
                            {
                                result = true;
                            }
                            else
                            {
                                result = false;
                            }

                            break;

                        // Quantity
                        case 2:

                            // When app parameter 80 for the derived definition equals -2993, a
                            // zero pseudo-quantity also passes. Example: pseudo-quantity 0 passes
                            // only with that value; 0.5 always passes; null never passes.
                            IAppParameterValue param = AppParameterValueManager.getInstance().getAppParameterValue(80, derivedDocumentDefinitionId, this);
                            boolean derivedDocumentItemsSaveWithAmountZero = false;
                            
                            if (param != null && param.hasValue() == true)
                            {
                                derivedDocumentItemsSaveWithAmountZero = (param.getValueAsInt().intValue() == -2993);
                            }
                            
                            result = (_pseudoQuantity != null && (derivedDocumentItemsSaveWithAmountZero || _pseudoQuantity.compareTo(BigDecimal.ZERO) > 0)) ? true : false;

                            break;

                        default:
                            result = false;
                            break;
                    }

                    break;
            }
        }

        return result;
    }

    @Override
    public Boolean isOutsideInventory()
    {
        return _isOutsideInventory;
    }

    /**
     * Every product entity element id counts as undeleted for this line type.
     */
    @Override
    public boolean isProductLineUndeleted(Integer productEntityElementId)
    {
        return true;
    }
    
    public boolean isQuantityAndUnitVisible()
    {
        return _uiIsQuantityAndUnitVisible;
    }
    
    public boolean isUsedInSuggestedPromotion()
    {
        return _usedInSuggestedPromotion;
    }
    
    /**
     * The repository is looked up by this entity type on every call; inventory attributes are read
     * and merged through it.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        return (AttributeSupportBaseRepository)RepositoryFactory.getInstance().getEntityRepository(
            EntityType.AvailabilityCheckDocumentLine.getValue());
    }

    /**
     * Looks up the audited unit among the line's current units, so it returns null when the
     * audited unit id is null or is not loaded.
     */
    protected String getAuditedUnitName()
    {
        String result = null;

        ProductUnit unit = _units.get(_auditedUnitId);

        if (unit != null)
        {
            result = unit.getName();
        }

        return result;
    }
    
    @Override
    protected Document getDocumentFromLine()
    {
        return _document;
    }
    
    @Override
    protected void recalculatePriceAndDiscount(boolean recalculate) throws Exception
    {
    }

    /**
     * Units are reloaded before product data, both for the current catalog entry.
     */
    @Override
    protected void reloadProductCatalogEntryData() throws Exception
    {
        this.reloadUnits(_productCatalogEntryId);
        this.reloadProductData(_productCatalogEntryId);
    }
    
    /**
     * Copies a line field by field with copy mode on, turning it off again at the end. Quantity
     * and availability are set with correlate false, so the copy does not trigger correlation.
     * Attributes are copied last.
     */
    protected void rewriteValues(
        AvailabilityCheckDocumentLine documentLine,
        boolean copyCache) throws Exception
    {
        this.setCopyMode(true);
        _didLoadInventoryAttributes = documentLine._didLoadInventoryAttributes;
        this.setAvailabilityCheckDocumentLineId(documentLine.getAvailabilityCheckDocumentLineId());
        this.setComment(documentLine.getComment());
        this.setDocumentId(documentLine.getDocumentId());
        this.setProductCatalogEntryId(documentLine.getProductCatalogEntryId());
        this.setInListing(documentLine.isInListing());

        //Cache jednostek i innych rzeczy
        if (copyCache == true)
        {
            // The unit cache is replaced first, because setQuantity and setSelectedUnitId below
            // read _units. The available units are rebuilt from this line's document definition,
            // the base unit is checked and a default unit is chosen, and that choice also sets the
            // unit id.
            _units.clear();
            _units.putAll(documentLine._units);

            _availableUnits.clear();
            _defaultUnit = null;
            
            this.setAvailableUnits();
            this.setBaseUnit();
            this.setDefaultUnit();
            
            // The product info is shared with the source line rather than rebuilt, and the product
            // id is taken from it.
            _productInfo = documentLine._productInfo;
            this.setProductId(_productInfo.getProductId());
        }
        
        this.setMasterLine(documentLine.isMasterLine());
        
        BigDecimal quantity = null;
        Boolean availability = null; 
        
        // A master line gets neither quantity nor availability from its source; both stay null.
        if (this.isMasterLine() == false)
        {
            quantity = documentLine.getQuantity();
            availability = documentLine.getAvailability(); 
        }
        
        // The quantity is set before the unit, because setUnitId recalculates the pseudo-quantity
        // from the quantity with the unit that is finally selected.
        this.setQuantity(quantity, false);
        this.setSelectedUnitId(documentLine);
        this.setAvailability(availability, false);
        this.setBatchId(documentLine.getBatchId());
        this.setBatchNumber(documentLine.getBatchNumber());
        this.setBatch(documentLine.getBatch());
        this.setSerialNumber(documentLine.getSerialNumber());
        this.setProductInstanceId(documentLine.getProductInstanceId());
        this.setUIBatchCondition(documentLine.getUIBatchCondition());
        this.setInstanceExternalNumber(documentLine.getInstanceExternalNumber());
        this.setIsDeleted(documentLine.isDeleted());
        this.setUiIsQuantityAndUnitVisible(documentLine.isQuantityAndUnitVisible());
        this.setGratis(documentLine.isGratis());
        this.setAllowMultiplication(documentLine.getAllowMultiplication());
        this.setInventoryEntryId(documentLine.getInventoryEntryId());
        this.setIsOutsideInventory(documentLine.isOutsideInventory());
        this.setInventoryState(documentLine.getInventoryState());
        // The source's state is copied after the quantity and availability setters run, so it
        // overrides any New, Deleted or Changed state those setters chose.
        this.setState(documentLine.getState());
        _documentDefinitionId = documentLine.getDocumentDefinitionId();        
        this.setPseudoQuantityFromAuditedDocument(documentLine.getPseudoQuantityFromAuditedDocument());
        this.setQuantityFromAuditedDocument(documentLine.getQuantityFromAuditedDocument());
        this.setAuditedUnitId(documentLine.getAuditedUnitId());
        this.setAuditedAvailabilityCheckDocumentLineId(documentLine.getAuditedAvailabilityCheckDocumentLineId());
        this.setAuditedAvailabilityIconId(documentLine.getAuditedAvailabilityIconId());
        this.setAuditedBigAvailabilityIconId(documentLine.getAuditedBigAvailabilityIconId());
        this.setIsEditFromRestriction(documentLine.getIsEditFromRestriction());
        
        this.copyAttributes(documentLine);

        this.setCopyMode(false);
    }

    /**
     * The pseudo-quantity is null unless both the unit id and the quantity are set. It is
     * recalculated whenever either changes, through setQuantity and setUnitId.
     */
    private void calculatePseudoQuantity()
    {
        BigDecimal result = null;
        
        if (_unitId != null && _quantity != null)
        {
            ProductUnit productUnit = _units.get(_unitId);
            result = UnitCalculator.pseudoQuantityFromQuantity(_quantity, productUnit);
        }

        _pseudoQuantity = result;
    }
    
    /**
     * Loads the base attributes first and then applies inventory defaults once, because
     * loadInventoryDefaultValues needs the line's attribute maps.
     */
    private static final void loadAttributesBody(AvailabilityCheckDocumentLine line, JoinPoint point)
    {
        try
        {
            line.superLoadAttributes();
            
            if (line._didLoadInventoryAttributes == false)
            {
                line.loadInventoryDefaultValues();
            }
        }
        catch (Throwable exception)
        {
            throw sneakyThrow(exception);
        }
    }

    @Override
    public void loadAttributes() throws Exception
    {
        // The before advice runs first and the after advice runs in finally, so it runs even when
        // the around dispatch throws. markAsUsedInSuggestedPromotion, remove and
        // setUnitWithMultiplyOne follow the same pattern.
        JoinPoint point = Factory.makeJP(_loadAttributesStaticPart, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, _loadAttributesStaticPart);
            loadAttributesAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, _loadAttributesStaticPart);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, _loadAttributesStaticPart);
        }
    }

    private static final void markAsUsedInSuggestedPromotionBody(AvailabilityCheckDocumentLine line, JoinPoint point)
    {
        line._usedInSuggestedPromotion = true;
    }

    public void markAsUsedInSuggestedPromotion() throws Exception
    {
        JoinPoint point = Factory.makeJP(_markAsUsedInSuggestedPromotionStaticPart, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, _markAsUsedInSuggestedPromotionStaticPart);
            markAsUsedInSuggestedPromotionAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                _markAsUsedInSuggestedPromotionStaticPart);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, _markAsUsedInSuggestedPromotionStaticPart);
        }
    }

    private void loadInventoryDefaultValues() throws Exception
    {
        // Only a New line on a document whose detail levels check as correct gets inventory
        // defaults. Any other line is marked done without loading anything.
        if (_didLoadInventoryAttributes == false)
        {
            EntityState state = this.getState();
            boolean isNew = state.equals(EntityState.New);
            
            if (isNew == true && ((AvailabilityCheckDocument)_document).areDocumentAndInventoryDetailLevelsCorrect())
            {
                Integer inventoryTypeId = _document.getInventoryTypeId();
                
                // If the inventory type or the inventory entry is missing, the flag stays false,
                // so a later call tries again.
                if (inventoryTypeId != null && _inventoryEntryId != null)
                {
                    // The flag is set before the query, so if the load fails it is not retried.
                    _didLoadInventoryAttributes = true;
                    
                    AttributeSupportBaseRepository attributeSupportBaseRepository = this.getAttributeSupportBaseRepository();
                    AttributeValueRepository attributeValueRepository = attributeSupportBaseRepository.getAttributeValueRepository();
                    Map<Integer, AttributeValue> attributes = attributeValueRepository.findList(
                        null, EntityType.AttributesForInventoryState.getValue(), inventoryTypeId, 
                        EntityType.InventoryEntry.getValue(), _inventoryEntryId, false);
                    
                    Map<Integer, AttributeValue> lineAttributes = this.getAllAttributes();
                    // Attributes read for the inventory entry are used as defaults for the line's
                    // attributes.
                    attributeSupportBaseRepository.useAsDefaultValues(lineAttributes, attributes, false, true);
                }
            }
            else
            {
                _didLoadInventoryAttributes = true;
            }
        }
    }
    
    private static final void removeBody(AvailabilityCheckDocumentLine line, JoinPoint point)
    {
        try
        {
            // _isDeleted is set before the setters run. They move a Deleted state back to Changed
            // only when isDeleted() is false.
            line._isDeleted = true;
            
            // setPseudoQuantity throws LibraryException when no unit id is set, so remove needs a
            // unit on the line. Clearing availability through the public setter also runs quantity
            // correlation, which with null availability only sets _canChangeQuantity to false.
            line.setPseudoQuantity(null);
            line.setAvailability(null);
            
            // The Deleted state is set explicitly and persisted, whatever state the setters left.
            line.setState(EntityState.Deleted);
            line.persist();
        }
        catch (Throwable exception)
        {
            throw sneakyThrow(exception);
        }
    }

    public void remove() throws Exception
    {
        JoinPoint point = Factory.makeJP(_removeStaticPart, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, _removeStaticPart);
            removeAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point, _removeStaticPart);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, _removeStaticPart);
        }
    }

    /**
     * Stores the value and optionally lets it drive the quantity. It then updates the state.
     * Example: a line that is not New, with quantity null and availability null, becomes Deleted;
     * a Deleted line whose isDeleted() is false becomes Changed once either value is set.
     */
    public void setAvailability(Boolean availability, Boolean correlate) throws Exception
    {
        _availability = availability;
        
        if (correlate == true)
        {
            this.updateQuantityByCorrelation();
        }
        
        if (_quantity == null && _availability == null)
        {        
            if (getState().equals(EntityState.New) == false)
            {
                setState(EntityState.Deleted);
            }
        }
        else 
        {
            if (getState().equals(EntityState.Deleted) && isDeleted() == false)
            {
                setState(EntityState.Changed);
            }
        }
        // _hasEnterdValue is recalculated after correlation, because correlation may have changed
        // _quantity.
        _hasEnterdValue = _quantity != null || _availability != null;
        
        onPropertyChange("Availability", _availability);
        modified();
    }
    
    @Override
    public void setBatchId(Integer batchId) throws Exception
    {
        super.setBatchId(batchId);
        
        // The cached _batch object is dropped when the new id is null or differs from the stored
        // one, so it cannot describe another batch.
        if (batchId == null || batchId.equals(_batchId) == false)
        {
            _batch = null;
        }
        
        _batchId = batchId;

        onPropertyChange("BatchId", this.getBatchId());
        modified();
    }
    
    /**
     * Values that are not Integer, null among them, are ignored and leave the batch unchanged.
     */
    @Override
    public void setBatchId(Object batchId) throws Exception
    {
        if (batchId instanceof Integer)
        {
            this.setBatchId((Integer)batchId);
        }
    }
    
    public void setCorelationActive(boolean corelationActive)
    {
        _corelationActive = corelationActive;
    }

    public void setIsOutsideInventory(Boolean isOutsideInventory) throws Exception
    {
        _isOutsideInventory = isOutsideInventory;
        
        this.onPropertyChange("IsOutsideInventory", _isOutsideInventory);
        this.modified();
    }

    @Override
    public void setProductName(String value)
    {
    }

    /**
     * Sets the quantity from a pseudo-quantity using the current unit. Unlike setQuantity, it
     * neither correlates nor touches the entity state, and it fails with LibraryException when no
     * unit is selected.
     */
    public void setPseudoQuantity(BigDecimal quantity) throws Exception
    {
        if (_unitId == null)
        {
            String message = Dictionary.getInstance().translate(
                "8f7d1271-2fa6-4db1-b6cf-d8e030ad6d0c",
                "Przed podaniem ilo\u015bci w pseoudosztukach musi by\u0107 ustawiona jednostka!", 
                ContextType.Error);
            throw new LibraryException(message);
        }
        
        BigDecimal newQuantity = null;

        if (quantity != null)
        {
            ProductUnit productUnit = _units.get(_unitId);
            newQuantity = UnitCalculator.quanityFromPseudoQuantity(quantity, productUnit);
        }
        
        _pseudoQuantity = quantity;
        _quantity = newQuantity;
        _hasEnterdValue = _quantity != null || _availability != null;
        
        onPropertyChange("Quantity", _quantity);
        modified();
    }

    public void setQuantity(BigDecimal quantity) throws Exception
    {
        this.setQuantity(quantity, true);
    }

    /**
     * Correlation runs before the pseudo-quantity is recalculated, and the state rules match
     * setAvailability. Example: with correlation enabled, setting 3 on a line can also set
     * availability to true before the state check runs.
     */
    public void setQuantity(BigDecimal quantity, Boolean correlate) throws Exception
    {
        _quantity = quantity;
        
        if (correlate == true)
        {
            this.updateAvailabilityByCorrelation();
        }
        
        this.calculatePseudoQuantity();
        
        if (_quantity == null && _availability == null)
        {
            if (getState().equals(EntityState.New) == false)
            {
                setState(EntityState.Deleted);
            }
        }
        else 
        {
            if (getState().equals(EntityState.Deleted) && isDeleted() == false)
            {
                setState(EntityState.Changed);
            }
        }
        _hasEnterdValue = _quantity != null || _availability != null;

        onPropertyChange("Quantity", _quantity);
        modified();
    }

    public void setUiIsQuantityAndUnitVisible(boolean uiIsQuantityAndUnitVisible)
    {
        _uiIsQuantityAndUnitVisible = uiIsQuantityAndUnitVisible;
    }

    @Override
    public void setUnitId(Integer unitId) throws Exception
    {
        // The quantity is kept and only the pseudo-quantity is recalculated for the new unit.
        // After that, both the unit id and the unit name are published.
        super.setUnitId(unitId);
        this.calculatePseudoQuantity();

        onPropertyChange("UnitId", _unitId);
        onPropertyChange("UnitName", this.getUnitName());
        modified();
    }
    
    /**
     * Picks the first unit whose multiplier compares equal to 1, so 1.00 also matches; the loop
     * breaks on the iteration after the match. It assigns _unitId directly, with no
     * pseudo-quantity recalculation and no property change. When no unit matches, the unit is left
     * as it was.
     */
    private static final void setUnitWithMultiplyOneBody(AvailabilityCheckDocumentLine line, JoinPoint point)
    {
        ProductUnit unit = null;

        for (ProductUnit item : line._units.values())
        {
            if (unit == null)
            {
                BigDecimal multiplier = item.getMultiplier();

                if (multiplier.compareTo(BigDecimal.ONE) == 0)
                {
                    unit = item;
                }
            }
            else
            {
                break;
            }
        }

        if (unit != null)
        {
            line._unitId = unit.getUnitId();
        }
    }

    public void setUnitWithMultiplyOne() throws Exception
    {
        JoinPoint point = Factory.makeJP(_setUnitWithMultiplyOneStaticPart, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, _setUnitWithMultiplyOneStaticPart);
            setUnitWithMultiplyOneAdvice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                _setUnitWithMultiplyOneStaticPart);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, _setUnitWithMultiplyOneStaticPart);
        }
    }

    @Override
    public void updateInventoryEntryAttributes(int inventoryTypeId) throws Exception
    {
        // A null or zero inventory entry id leaves the attributes as they are.
        if (_inventoryEntryId != null && _inventoryEntryId.equals(0) == false)
        {
            AttributeSupportBaseRepository attributeSupportBaseRepository = this.getAttributeSupportBaseRepository();
            AttributeValueRepository attributeValueRepository = attributeSupportBaseRepository.getAttributeValueRepository();
            Map<Integer, AttributeValue> attributes = attributeValueRepository.findList(
                null, EntityType.AttributesForInventoryState.getValue(), inventoryTypeId, 
                EntityType.InventoryEntry.getValue(), _inventoryEntryId, false);
            
            Map<Integer, AttributeValue> lineAttributes = getAllAttributes();
            // Line attributes are merged into the map read for the inventory entry, and each value
            // from that map is then persisted.
            attributeSupportBaseRepository.mergeAttributes(attributes, lineAttributes);
            
            for (AttributeValue element : attributes.values())
            {
                element.persist();
            }
        }

    }
    
    @Override
    public boolean userMustSelectBudget() throws Exception
    {
        // Returns true only when app parameter 158 for the line's definition has a value equal to
        // -3305; a missing or empty parameter gives false.
        boolean result = false; 

        // Sprawdzamy czy wymagane jest  na pozycji (wartość -3305)
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
            158, _documentDefinitionId, this);
        
        if (parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if (value.intValue() == -3305)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        
        return result;
    }

    /**
     * Replaces the units with the document's cached set for the catalog entry, falling back to the
     * repository when the cache has none. It then rebuilds the available units and checks that a
     * base unit exists. A default unit is chosen only for a line that is not multi-part, or for a
     * master line.
     */
    public void reloadUnits(Integer productCatalogEntryId) throws Exception
    {
        _units.clear();
        
        Map<Integer, ProductUnit> collection =
            ((AvailabilityCheckDocument) _document).getUnitFromCache(productCatalogEntryId);
               
        if (collection == null)
        {
            ProductUnitRepository productUnitRepository = _document.getProductUnitRepository();
            collection = productUnitRepository.getProductUnitCollection(productCatalogEntryId, _productScopeIds);
        }
        _units.putAll(collection);
        
        this.setAvailableUnits();
        this.setBaseUnit();
        
        if (_isMultiPart == false || _isMasterLine == true)
        {
            this.setDefaultUnit();
        }
    }

    private void setAvailableUnits()
    {
        // With an available-unit marker on the definition, only units carrying that marker are
        // available; without one, every loaded unit is available.
        Iterator<ProductUnit> iterator = _units.values().iterator();
        Integer availableUnitMarkerDefinitionId = _document.getDocumentDefinition().getAvailableUnitMarkerDefinitionId();
     
        _availableUnits.clear();
        
        if (availableUnitMarkerDefinitionId != null)
        {
            while (iterator.hasNext())
            {
                ProductUnit item = iterator.next();
                List<Integer> unitMarkerDefinitions = item.getUnitMarkers();

                if (unitMarkerDefinitions.contains(availableUnitMarkerDefinitionId) == true)
                {
                    _availableUnits.add(item);
                }
            }
        }
        else 
        {
            _availableUnits.addAll(_units.values());
        }
    }
    
    /**
     * Only checks that some loaded unit is flagged as base; it does not store that unit. When
     * there is none, it throws LibraryException with a translated message.
     */
    private void setBaseUnit() throws Exception
    {
        ProductUnit baseUnit = null;
        
        for (ProductUnit item : _units.values())
        {
            if (baseUnit == null)
            {
                if (item.isBaseUnit() == true)
                {
                    baseUnit = item;
                }
            }
            else
            {
                break;
            }
        }

        if (baseUnit == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                "c39bfe85-f99f-4166-998c-16238e96d660",
                "B\u0142\u0105d w danych: brak jednostki podstawowej dla produktu.", 
                ContextType.Error));
        }
    }

    /**
     * The copy mode flag is held in a field of the base class and is switched on and off around
     * rewriteValues.
     */
    private void setCopyMode(boolean value)
    {
        _copyMode = value;
    }
    
    private void setDefaultUnit() throws Exception
    {
        _defaultUnit = null;
        ProductUnit defaultUnitFromDocument = null;
        Integer defaultUnitMarkerDefinitionId = null;
        
        // The marker is read from the related basic definition when the document has one, and from
        // the document's own definition otherwise.
        if (_document != null)
        {
            Integer realtedBasicDocumentDefinitionId = _document.getRelatedBasicDocumentDefinitionId();
            
            if (realtedBasicDocumentDefinitionId == null)
            {
                DocumentDefinition documentDefinition = _document.getDocumentDefinition();
                defaultUnitMarkerDefinitionId = documentDefinition.getDefaultUnitMarkerDefinitionId();
            }
            else
            {
                DocumentDefinition documentDefinition = _document.getRelatedBasicDocumentDefinition();
                defaultUnitMarkerDefinitionId = documentDefinition.getDefaultUnitMarkerDefinitionId();
            }
        }
        
        // Scans the available units until the first unit carrying the marker, breaking on the
        // iteration after it. Along the way, the last unit flagged default becomes _defaultUnit. A
        // unit that carries the marker then wins over that flag.
        for (ProductUnit item : _availableUnits)
        {
            if (defaultUnitFromDocument == null)
            {
                List<Integer> unitMarkerDefinitions = item.getUnitMarkers();
                
                if (defaultUnitMarkerDefinitionId != null)
                {
                    if (unitMarkerDefinitions.contains(defaultUnitMarkerDefinitionId) == true)
                    {
                        defaultUnitFromDocument = item;
                    }
                }
                
                if (item.isDefaultUnit() == true)
                {
                    _defaultUnit = item;
                }
            }
            else
            {
                break;
            }
        }

        if (defaultUnitFromDocument != null)
        {
            _defaultUnit = defaultUnitFromDocument; 
        }
        
        // Otherwise the available unit with the smallest multiplier is chosen, and the earlier
        // unit is kept on ties. Example: multipliers 6, 1 and 12 give the unit with 1. No
        // available units at all leads to LibraryException.
        if (_defaultUnit == null)
        {
            Iterator<ProductUnit> iteratorMinMulti = _availableUnits.iterator();
            
            if (iteratorMinMulti.hasNext())
            {
                _defaultUnit = iteratorMinMulti.next();
            }
            
            while (iteratorMinMulti.hasNext())
            {
                ProductUnit unit = iteratorMinMulti.next();

                if (unit.getMultiplier().compareTo(_defaultUnit.getMultiplier()) == -1)
                {
                    _defaultUnit = unit;
                }
            }
            
            if (_defaultUnit == null)
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "d171328a-a330-43f8-bb30-99cbdf5441aa",
                    "B\u0142\u0105d w danych: brak jednostki domy\u015blnej dla produktu.", 
                    ContextType.Error));
            }
        }

        // Applying the choice through setUnitId also recalculates the pseudo-quantity and
        // publishes the unit.
        int unitId = _defaultUnit.getUnitId();
        this.setUnitId(unitId);
    }
    
    private void setSelectedUnitId(AvailabilityCheckDocumentLine documentLine) throws Exception
    {
        // Takes the source line's unit, or this line's default unit when the source has none.
        Integer unitId = documentLine.getUnitId();
        
        if (unitId == null)
        {
            this.setUnitId(this.getDefaultUnit().getUnitId());
        }
        else
        {
            this.setUnitId(unitId);
        }
    }

    private void updateAvailabilityByCorrelation() throws Exception
    {
        AvailabilityCheckDocument document = this.getAvailabilityCheckDocument();

        // Correlation runs only while the document is not realized or is new.
        if (document.getIsRealized() == false || document.isNew() == true)
        {
            if (_availabilityAndQuantityCorrelationParameterValue == null)
            {
                _availabilityAndQuantityCorrelationParameterValue = document.getAvailabilityAndQuantityCorrelationParameterValue();
            }

            // _corelationActive is reset only after the parameter has been found to have a value.
            if (_corelationActive == false)
            {
                _corelationActive = true;
                
                if (_availabilityAndQuantityCorrelationParameterValue != null && _availabilityAndQuantityCorrelationParameterValue.hasValue() == true)
                {
                    List<Integer> values = _availabilityAndQuantityCorrelationParameterValue.getIntValues();

                    if (_quantity != null && _quantity.compareTo(BigDecimal.ZERO) > 0)
                    {
                        // Set available when the quantity is greater than zero
                        if (values.contains(-2946) == true)
                        {
                            this.setAvailability(true, false);
                        }
                    }
                    // Set not available when the quantity is zero or empty
                    else if (((_quantity != null && _quantity.compareTo(BigDecimal.ZERO) == 0) || _quantity == null) &&
                            values.contains(-2947) == true)
                    {
                        this.setAvailability(false, false);
                    }

                    _corelationActive = false;
                }
            }
        }
    }

    private void updateQuantityByCorrelation() throws Exception
    {
        AvailabilityCheckDocument document = this.getAvailabilityCheckDocument();

        if (document.getIsRealized() == false || document.isNew() == true)
        {
            if (_availabilityAndQuantityCorrelationParameterValue == null)
            {
                _availabilityAndQuantityCorrelationParameterValue =
                    document.getAvailabilityAndQuantityCorrelationParameterValue();
            }

            // When availability is null or a correlation is already running, the quantity is not
            // changed and the zeroing branch is disabled for the next pass.
            if (_availability != null && _corelationActive == false)
            {
                _corelationActive = true;

                if (_availabilityAndQuantityCorrelationParameterValue != null &&
                    _availabilityAndQuantityCorrelationParameterValue.hasValue() == true)
                {
                    List<Integer> values = _availabilityAndQuantityCorrelationParameterValue.getIntValues();

                    _canChangeQuantity |= _availability != null;

                    if (_availability == true)
                    {
                        // Example: with the matching parameter value, availability true and a
                        // quantity of null or 0 give 1; a quantity of 5 is left as it is.
                        boolean quantityIsZeroOrNull = (_quantity != null) ? 
                            (_quantity.compareTo(BigDecimal.ZERO) == 0) : true;

                        // Set quantity to one when it is empty and the line becomes available
                        if (values.contains(-2948) == true &&
                                quantityIsZeroOrNull == true)
                        {
                            this.setQuantity(BigDecimal.ONE, false);
                        }
                    }
                    else if (_canChangeQuantity == true)
                    {
                        // Set quantity to zero when the line becomes not available
                        if (values.contains(-2949) == true)
                        {
                            this.setQuantity(BigDecimal.ZERO, false);
                        }
                    }

                    _corelationActive = false;
                    _canChangeQuantity = true;
                }
            }
            else
            {
                _canChangeQuantity = false;
            }
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased at runtime, so the original throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e), and no value is ever returned.
        throw (T)thrown;
    }

    /**
     * Gives the static loadAttributesBody access to the superclass implementation, which a static
     * method cannot reach through super.
     */
    private void superLoadAttributes() throws Exception
    {
        super.loadAttributes();
    }
}
