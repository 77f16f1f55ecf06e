package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityDocumentTwoStateCheckScope;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.document.DocumentPartySummaryRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.PartySummaryRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The edit restriction map keeps Integer-keyed HashMaps instead of the SparseArray that Android
 * lint would suggest.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements
    IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_17 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_18 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_19 = null;
    private static final Entity _entity;
    private Integer _documentId;
	protected Integer _documentDefinitionId;
    private Integer _statusId;
    private Integer _productCatalogId;
    private Integer _clientPartySummaryId;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;
    private boolean _isClientReadOnly;
    /**Zmienna informująca o tym czy w dokumencie rozpoczynane jest wspomaganie GPS.*/
    private boolean _gpsSupportStarted;
    private Integer _prevStatusId;
    protected Communication _communication;
    private Integer _communicationId;
    /**
     * This defaults to true and applies only to the related inventory document; the value
     * inventory variant always allows updating.
     */
    private boolean _canUpdateExistingRelatedInventoryDocument = true;
    private InventoryType _relatedInventoryType;
    private Integer _relatedInventoryEntityId;
    private Integer _relatedInventoryEntityElementId;
    private Integer _relatedInventoryDocumentId;
    private Integer _relatedInventoryDocumentCommunicationTaskId;
    private InventoryType _relatedValueInventoryType;
    private Integer _relatedValueInventoryEntityId;
    private Integer _relatedValueInventoryEntityElementId;
    private Integer _relatedValueInventoryDocumentId;
    private Integer _relatedValueInventoryDocumentCommunicationTaskId;
    private Integer _auditedDocumentId;
    private Integer _auditedUserId;
	private AddressCollectionService _addressService;
	private List<AddressCollection> _addressCollections;
    /**
     * The map runs from product id to restriction value and is filled lazily by
     * evaluateEditRestrictionAttribute.
     */
    private Map<Integer, Integer> _editRestrictionProductMap;
    private List<ProductScope> _productScopeList;
    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;
    private AvailabilityDocumentTwoStateCheckScope _availabilityDocumentTwoStateCheckScope;
    protected DocumentDefinition _documentDefinition;
    /**
     * Szkielet obsługi powiązań przez dokument podstawowy
     * */
    private boolean _isOpenInBasicDocument;
    private boolean _isRelatedToBasicDocument;
    private OnChooseBudgetType _onChooseBudgetType;

    /**
	 * Metoda zwraca informację czy w tym dokumencie rozpoczynane jest wspomaganie GPS. 
	 * */
	public boolean didGpsSupportStarted()
	{
	    return _gpsSupportStarted;
	}
	
	/**
	 * Metoda zwraca informację czy status dokumentu zmienił się
	 * */
	public boolean didStatusChanged()
	{
	    // This compares with equals on the previous id, so _prevStatusId must be set first. A null
	    // current status counts as a change.
	    return !_prevStatusId.equals(this._statusId);
	}

	private static final void doActionAfterChooseBudgetType_aroundBody34(Document document, JoinPoint point)
	{
	    try
	    {
	        // Nothing happens when no budget type callback is set.
	        if (document._onChooseBudgetType != null)
	        {
	            document._onChooseBudgetType.afterChoose();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        throw rethrow$(throwable);
	    }
	}

	// Wywołanie opakowane przez aspekt TouchEntityElementAspect
	public void doActionAfterChooseBudgetType()
	    throws Exception
	{
	    // The before advice runs first, then the body through the around advice. The after advice
	    // runs in finally, so it runs even when the body throws.
	    JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this);
	    try
	    {
	        TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_17);
	        doActionAfterChooseBudgetType_aroundBody35$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_17);
	    }
	    finally
	    {
	        TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_17);
	    }
	}

	/**
	 * Two documents of the same class are equal by _documentId when both ids are set. If either id
	 * is null, the superclass comparison decides. Instances of different subclasses are never
	 * equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
        Boolean result;
        Document document;

        if(this == obj)
        {
            result = true;
        }
        else if(obj == null || getClass() != obj.getClass())
        {
            result = false;
        }
        else
        {
            document = (Document) obj;

            if (this._documentId != null && document._documentId != null)
            {
                result = Binding.objectsEqual(this._documentId, document._documentId);
            }
            else
            {
                result = super.equals(obj);
            }
        }

        return result;
    }

    /**
     * Results are cached per product in _editRestrictionProductMap. The repository is asked only
     * when nothing is cached yet or the given product has no key, so a product cached with a null
     * value is not asked again. A null productId with a filled cache returns the cached map itself
     * rather than a copy.
     */
    public Map<Integer, Integer> evaluateEditRestrictionAttribute(Integer productId)
        throws Exception
    {
        Map<Integer, Integer> variable;

        if (_editRestrictionProductMap == null ||
            (productId != null && !_editRestrictionProductMap.containsKey(productId)))
        {
            DocumentRepository documentRepository = this.getDocumentRepository();

            variable = documentRepository.evaluateEditRestrictionAttribute(
                productId,
                this._productScopeList,
                this._documentDefinitionId,
                this._productCatalogId);

            // A null productId, or an empty cache, replaces the whole cache with the repository
            // result. Otherwise only that product's entry is merged in: with a cache of {5→1} and
            // a call for 7, the entry for 7 is added and the repository's map is returned as it
            // came.
            if(productId == null || _editRestrictionProductMap == null)
            {
                _editRestrictionProductMap = variable;
            }
            else if(variable != null)
            {
                _editRestrictionProductMap.put(productId, variable.get(productId));
            }
        }
        else
        {
            if(productId == null)
            {
                variable = _editRestrictionProductMap;
            }
            else
            {
                // A cached single product is answered with a fresh one-entry map, so callers
                // cannot change the cache through it.
                variable = new HashMap<Integer, Integer>();
                variable.put(productId, _editRestrictionProductMap.get(productId));
            }
        }

        return variable;
    }

    /**
     * Batch ids and serial numbers both go through the same exclusion, keyed by product catalog
     * entry.
     */
    public void excludeBatchIdForProduct(Integer productCatalogEntryId, Integer batchId)
    {
        this.excludeObjectForProduct(productCatalogEntryId, batchId);
    }

    public void excludeSerialNumberForProduct(Integer productCatalogEntryId, String serialNumber)
    {
        this.excludeObjectForProduct(productCatalogEntryId, serialNumber);
    }

    /**
     * This does nothing here, so documents of this base type add no lines to a derived document.
     */
    public void generateLinesForDerivedDocument(Document derivedDocument, Integer documentDerivationValueTypeId, Integer documentDerivationContentTypeId)
        throws Exception
    {
    }

	/**
	 * Order matters here. The communication and inventory context is set first, because
	 * loadInventory and loadValueInventory read it. The ids are cross-linked before persist, so
	 * the stored related document carries the back-link. A null result from
	 * generateRelatedInventoryDocument means no related document is handled at all.
	 */
	private static final void generateRelatedInventoryDocument_aroundBody36(Document document, JoinPoint point)
	{
	    try
	    {
	        DocumentDefinition definition = document.getDocumentDefinition();
	        
	        Integer relatedInventoryDocumentTypeId = definition.getRelatedInventoryDocumentTypeId();

	        Document relatedInventoryDocument = document.generateRelatedInventoryDocument(
	            definition,
	            relatedInventoryDocumentTypeId,
	            document._relatedInventoryDocumentId,
	            document._canUpdateExistingRelatedInventoryDocument);
	        
	        if(relatedInventoryDocument != null)
	        {
	            // The communication id and object are copied only when a task id for the related
	            // document is set.
	            if(document._relatedInventoryDocumentCommunicationTaskId != null)
	            {
	                relatedInventoryDocument.setCommunicationId(document._communicationId);
	                relatedInventoryDocument.setCommunicationTaskId(document._relatedInventoryDocumentCommunicationTaskId);
	                relatedInventoryDocument.setCommunication(document._communication);
	            }

	            // The inventory context is copied only when the type, entity and element are all
	            // present, never in part.
	            if(document._relatedInventoryType != null
	                && document._relatedInventoryEntityId != null
	                && document._relatedInventoryEntityElementId != null)
	            {
	                relatedInventoryDocument.setInventoryType(document._relatedInventoryType);
	                relatedInventoryDocument.setInventoryEntityId(document._relatedInventoryEntityId);
	                relatedInventoryDocument.setInventoryEntityElementId(document._relatedInventoryEntityElementId);
	                relatedInventoryDocument.setInventoryDetailLevel(document._relatedInventoryType == null ? null : document._relatedInventoryType.getDocumentDetailLevel());
	            }

	            relatedInventoryDocument.loadInventory();
	            relatedInventoryDocument.loadValueInventory();

	            relatedInventoryDocument.setRelatedInventoryDocumentId(document.getDocumentId()); //przypisujemy id obecnego dokumentu jako powiązanego dla tworzonego dokumentu
	            // This only sets the link on the current document in memory; persisting it is left
	            // to the caller.
	            document.setRelatedInventoryDocumentId(relatedInventoryDocument.getDocumentId()); //przypisujemy id tworzonego dokumentu jako powiązanego dla obecnego dokumentu

	            relatedInventoryDocument.persist();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        throw rethrow$(throwable);
	    }
	}

	// Wywołanie opakowane przez aspekt TouchEntityElementAspect
	public void generateRelatedInventoryDocument()
	    throws Exception
	{
	    // Same advice order as doActionAfterChooseBudgetType: before, body through around advice,
	    // and after in finally.
	    JoinPoint point = Factory.makeJP(ajc$tjp_18, this, this);
	    try
	    {
	        TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_18);
	        generateRelatedInventoryDocument_aroundBody37$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_18);
	    }
	    finally
	    {
	        TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_18);
	    }
	}
	
	/**
	 * This follows the related inventory generation but always passes true for updating an
	 * existing document. It copies the communication and task ids but not the Communication
	 * object. Its value inventory state is loaded only when the full value context is present.
	 */
	private static final void generateRelatedValueInventoryDocument_aroundBody38(Document document, JoinPoint point)
	{
	    try
	    {
	        DocumentDefinition definition = document.getDocumentDefinition();

	        Integer valueInventoryDocumentTypeId = definition.getRelatedValueInventoryDocumentTypeId();

	        Document valueInventoryDocument = document.generateRelatedInventoryDocument(
	            definition,
	            valueInventoryDocumentTypeId,
	            document._relatedValueInventoryDocumentId,
	            true);
	        
	        if(valueInventoryDocument != null)
	        {
	            if(document._relatedValueInventoryDocumentCommunicationTaskId != null)
	            {
	                valueInventoryDocument.setCommunicationId(document._communicationId);
	                valueInventoryDocument.setCommunicationTaskId(document._relatedValueInventoryDocumentCommunicationTaskId);
	            }

	            if(document._relatedValueInventoryType != null
	                && document._relatedValueInventoryEntityId != null
	                && document._relatedValueInventoryEntityElementId != null)
	            {
	                valueInventoryDocument.setValueInventoryType(document._relatedValueInventoryType);
	                valueInventoryDocument.setValueInventoryEntityId(document._relatedValueInventoryEntityId);
	                valueInventoryDocument.setValueInventoryEntityElementId(document._relatedValueInventoryEntityElementId);
	                valueInventoryDocument.loadValueInventoryState();
	            }

	            valueInventoryDocument.loadInventory();
	            valueInventoryDocument.loadValueInventory();

	            valueInventoryDocument.setRelatedValueInventoryDocumentId(document.getDocumentId()); //przypisujemy id obecnego dokumentu jako powiązanego dla tworzonego dokumentu
	            document.setRelatedValueInventoryDocumentId(valueInventoryDocument.getDocumentId()); //przypisujemy id tworzonego dokumentu jako powiązanego dla obecnego dokumentu

	            valueInventoryDocument.persist();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        throw rethrow$(throwable);
	    }
	}

	// Wywołanie opakowane przez aspekt TouchEntityElementAspect
	public void generateRelatedValueInventoryDocument()
	    throws Exception
	{
	    // Same advice order as doActionAfterChooseBudgetType: before, body through around advice,
	    // and after in finally.
	    JoinPoint point = Factory.makeJP(ajc$tjp_19, this, this);
	    try
	    {
	        TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_19);
	        generateRelatedValueInventoryDocument_aroundBody39$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_19);
	    }
	    finally
	    {
	        TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_19);
	    }
	}
	
	/**
	 * The collections load lazily on first use. The loop stops at the first collection with the
	 * given definition id and returns null when none matches.
	 */
	@Override
	public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId)
	    throws Exception
	{	   
	    this.getAddressCollections(true);
	    
	    AddressCollection result = null;

	    for (Iterator<AddressCollection> iterator = _addressCollections.iterator();
	            iterator.hasNext() && result == null; )
	    {
	        AddressCollection addressCollection = iterator.next();
	            
	        if (addressCollection.getAddressCollectionDefinitionId().equals(addressCollectionDefinitionId))
	        {
	            result = addressCollection;
	        }
	    }
	        
	    return result;
	}
	
	@Override
	public Integer getAddressCollectionClientPartyRoleId()
	{
	    return _clientPartySummaryId;
	}
	
	@Override
	public Integer getAddressCollectionConcernsPartyRoleId()
    {
        Integer concernsPartyRoleId = null;
        
        // A concerns party role exists only when the concerns entity is a PartyRole; in all other
        // cases this returns null.
        if ((_concernsEntityId != null) &&
           (_concernsEntityId.intValue() == EntityType.PartyRole.getValue()))
        {
            concernsPartyRoleId = _concernsEntityElementId;
        }
        
        return concernsPartyRoleId;
    }
	
	/**
	 * Address collections are defined per document definition and stored per document, through
	 * getAddressCollectionObjectEntityElementId.
	 */
	@Override
    public Integer getAddressCollectionEntityElementId()
    {
	    return _documentDefinitionId;
    }
	
	@Override
    public Integer getAddressCollectionEntityId()
    {
	    return EntityType.DocumentDefinition.getValue();
    }
	
	@Override
	public Integer getAddressCollectionObjectEntityElementId()
	{
	    return this._documentId;
	}

	@Override
	public Integer getAddressCollectionObjectEntityId()
    {
        return _entity.getId();
    }

	/**
	 * The service and the list are built once and kept. Nothing here reloads the list afterwards.
	 */
	@Override
    public List<AddressCollection> getAddressCollections()
        throws Exception
    {
        if (_addressService == null)
        {
            _addressService = new AddressCollectionService(this);
        }
        
        if (_addressCollections == null)
        {
            _addressCollections = _addressService.getAddressCollections();
        }
        
        return _addressCollections;
    }
	
	/**
	 * The flag is ignored, and both overloads return the same cached list.
	 */
	@Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject)
        throws Exception
    {
        return this.getAddressCollections();
    }

	/**
	 * Attributes are defined per document definition, while their values are stored per document.
	 */
	@Override
	public Integer getAttributeEntityElementId()
	    throws Exception
	{
		return this._documentDefinitionId;
	}

	@Override
	public Integer getAttributeEntityId()
	    throws Exception
	{
		return EntityType.DocumentDefinition.getValue();
	}

	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _documentId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return EntityType.Document.getValue();
	}

	/**
	 * Lines with a null quantity are skipped, and a document without lines gives BigDecimal.ZERO.
	 * Each value goes through its string form and a double before the add, so values "2.5" and
	 * "1.25" sum to 3.75, within double precision. The result is always a BigDecimal.
	 */
	public Object getAttributeValueSum(Integer attributeIdToSum)
	    throws Exception
    {
        BigDecimal attributeFinalValue = BigDecimal.ZERO;

        if(this.getDocumentLines() != null)
        {
            for(DocumentLine documentLine : this.getDocumentLines())
            {
                if (documentLine.getQuantity() == null)
                {
                    continue;
                }

                AttributeValue attributeValue = (AttributeValue) documentLine.getAllAttributes().get(attributeIdToSum);
                if(attributeValue.getValue() != null)
                {
                    BigDecimal attributeLineValue = BigDecimal.valueOf(Double.valueOf(attributeValue.getValue().toString()));
                    attributeFinalValue = attributeFinalValue.add(attributeLineValue);
                }

            }
        }

        return attributeFinalValue;
    }

    public Integer getAuditedDocumentId()
    {
        return _auditedDocumentId;
    }

    /**
     * The field is set before the lookups that read it. A non-null id copies the audited
     * document's product catalog and resolves the audited user from its creator's party summary to
     * a party role. A null id clears only the audited user and leaves the catalog unchanged.
     */
    public void setAuditedDocumentId(Integer auditedDocumentId)
        throws Exception
    {
        this._auditedDocumentId = auditedDocumentId;

        //dodatkowa logika:  ustawiamy jako katalog produktów dokumentu - ten sam, co katalog audytowanego dokumentu
        if(_auditedDocumentId != null)
        {
            DocumentRepository documentRepository = this.getDocumentRepository();
            Integer productCatalog = documentRepository.getProductCatalogIdForDocument(_auditedDocumentId);
            this.setProductCatalogId(productCatalog);

            DocumentPartySummaryRepository documentPartySummaryRepository = new DocumentPartySummaryRepository(null);

            Integer auditedUserPartySummaryId = documentPartySummaryRepository.getCreatorPartySummaryId(auditedDocumentId);

            PartySummaryRepository partySummaryRepository = new PartySummaryRepository();

            this._auditedUserId = partySummaryRepository.getPartyRoleId(auditedUserPartySummaryId);
        }
        else
        {
            this._auditedUserId = null;
        }
    }

    public Integer getAuditedUserId()
    {
        return _auditedUserId;
    }

    /**
     * The repository is fetched from RepositoryFactory once and then reused.
     */
    public AvailabilityCheckDocumentRepository getAvailabilityCheckDocumentRepository()
        throws Exception
    {
        if (_availabilityCheckDocumentRepository == null)
        {
            _availabilityCheckDocumentRepository = (AvailabilityCheckDocumentRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
        }

        return _availabilityCheckDocumentRepository;
    }

    /**
     * The scope is read once and then cached. A missing or empty parameter means AllProducts. An
     * unknown value throws LibraryException and leaves the cache empty, so the next call reads the
     * parameter again.
     */
    public AvailabilityDocumentTwoStateCheckScope getAvailabilityDocumentTwoStateCheckScope()
        throws Exception
    {
        if (_availabilityDocumentTwoStateCheckScope == null)
        {
            IAppParameterValue param = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(131), _documentDefinitionId, this);

            if (param != null && param.hasValue())
            {
                Integer paramValue = param.getValueAsInt();
                _availabilityDocumentTwoStateCheckScope = AvailabilityDocumentTwoStateCheckScope.getType(paramValue);

                if (_availabilityDocumentTwoStateCheckScope == null)
                {
                    Dictionary dictionary = Dictionary.getInstance();
                    String msg = dictionary.translate("6c51efb5-5c7f-4d14-a2a2-fe5af10c3709", "Niepoprawna wartość parametru Zakres dwustanowego badania obecności.", ContextType.Error);
                    throw new LibraryException(msg);
                }
            }
            else
            {
                _availabilityDocumentTwoStateCheckScope = AvailabilityDocumentTwoStateCheckScope.AllProducts;
            }
        }

        return _availabilityDocumentTwoStateCheckScope;
    }

	/**
	 * A behavior from the superclass always wins; the rules below apply only when it returns none.
	 * Unlisted property names return null.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName)
	    throws Exception
	{
		PropertyBehavior result = super.getBehaviors(propertyName);		
		PropertyBehavior resultRequired = null;
			
		if (result == null)
		{
			// The supplier becomes read-only only outside a BasicDocument, and only when the role
			// is taken over from the contract role.
			if (propertyName.equals("SupplierPartySummaryId") && !(this instanceof BasicDocument))
			{
				boolean isSupplierMovedFromPartyRole = this.isDocumentRoleMovedFromContractRole(DocumentRoleType.Supplier.getValue());

				if (isSupplierMovedFromPartyRole)
				{
					Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly, isSupplierMovedFromPartyRole);
					result = new PropertyBehavior("SupplierPartySummaryId", readOnlyBehavior);
				}
			}
			else if (propertyName.equals("StatusId"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				
				Behavior required = this.getRequiredSetBehavior();
				behaviors.add(required);
				
				resultRequired = new PropertyBehavior("StatusId", behaviors);
				result = resultRequired;
			}
			else if (propertyName.equals("ProductCatalogId"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(2);
				
				Behavior isRequired = this.getRequiredSetBehavior();
				Behavior isReadOnly = this.getProductCatalogReadOnlyBehavior();
				
				behaviors.add(isRequired);
				behaviors.add(isReadOnly);
				
				resultRequired = new PropertyBehavior("ProductCatalogId", behaviors);
				result = resultRequired;
			}
			else if(propertyName.equals("CreateDate"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				
				Behavior required = getReadOnlySetBehavior();
				behaviors.add(required);
				
				resultRequired = new PropertyBehavior("CreateDate", behaviors);
				result = resultRequired;
			}
			else if(propertyName.equals("ClientPartySummaryId"))
			{
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				
				Behavior behavior = new Behavior();
				behavior.setBehaviorType(BehaviorType.ReadOnly);
				
				// The ReadOnly value is false only for a new document with no client yet. In every
				// other case the client is read-only, and that is also recorded in
				// _isClientReadOnly as a side effect.
				EntityState entityState = this.getState();
				boolean readOnly = (entityState.equals(EntityState.New) && this.getClientPartySummaryId() == null);
				behavior.setValue(!readOnly);
				
				this._isClientReadOnly = !readOnly;
				
				if(this._isClientReadOnly == false)
				{
				    // The Required behavior is added only while the client is editable, and it
				    // goes before the ReadOnly one. A null isClientRequired counts as not
				    // required.
				    Boolean isRequired = this._documentDefinition.isClientRequired();
				    if(isRequired == null)
				    {
				        isRequired = false;
				    }
				    
				    Behavior clientBehavior = new Behavior(BehaviorType.Required, isRequired);
				    
				    behaviors.add(clientBehavior);
				}
				
				behaviors.add(behavior);				
				result = new PropertyBehavior(propertyName, behaviors);
			}
			else if(propertyName.equals("Remarks"))
			{
				// Remarks get a behavior only when the document is both related to and opened in a
				// basic document. In that case this instance must be an AvailabilityCheckDocument,
				// and Remarks turn read-only while no lines are selected.
				if(!(this._isRelatedToBasicDocument && this._isOpenInBasicDocument))
					return result;
				
				List<Behavior> behaviors = new ArrayList<Behavior>(1);
				AvailabilityCheckDocument document = (AvailabilityCheckDocument) this;
				Behavior remarksBehavior = this.getReadOnlyBehavior(!document.hasSelectedLines());
				behaviors.add(remarksBehavior);
				result = new PropertyBehavior(propertyName, behaviors);
			}
			else if (propertyName.equals("PlannedDispatchDate"))
            {
                List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
                
                List<Behavior> behaviors = new ArrayList<Behavior>();
                
                Behavior behavior = new Behavior();
                behavior.setBehaviorType(BehaviorType.ReadOnly);
                
                // The ReadOnly value is false only when the status markers include ToSend, so the
                // planned dispatch date can be edited only then.
                boolean readOnly = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.ToSend);
                behavior.setValue(!readOnly);
                
                behaviors.add(behavior);
                
                result = new PropertyBehavior(propertyName, behaviors);
            }
			else if (propertyName.equals("InventoryEntityElementId")
			         || propertyName.equals("ValueInventoryEntityElementId")
			         || propertyName.equals("RelatedInventoryEntityElementId")
			         || propertyName.equals("RelatedValueInventoryEntityElementId"))
			{
			    result = getInventoryReadOnlyBehavior(propertyName);
			}
		    else if (propertyName.equals("ConcernsEntityElementId"))
		    {
		        result = getConcernsEntityElementIdReadOnlyBehavior(propertyName);
		    }
            else if (propertyName.equals("LinkedDetailEntityElementId"))
            {
                result = getLinkedDetailEntityElementBehaviours(propertyName);
            }
		}
		
		return result;
	}
}
