package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import zallatia.common.Date;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.OnValueChange;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityElementAspectAnnotation;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.inventory.InventoryRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Suppresses the lint hint to use SparseArray for Integer-keyed maps.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
    /* Properties */

	private Integer _relatedAvailabilityDocumentId;		
	private InventoryType _relatedInventoryType;
	protected OnCreateEmptyLine _onCreateEmptyLine;
	private OnSupplierDocumentEnd _onSupplierDocumentEnd;
	private Integer _statusId;
	private Integer _lastStatusId;

    private OnValueChange _onStatusChanged;
	private InventoryType _relatedValueInventoryType;

	private ConsumerPromotion _linkedConsumerPromotion;

	private boolean _hasDefaultValuesFromSurvey;

	private DerivedDocumentCollection _derivedDocumentCollection;

	boolean _didCalculatedScopeList;

    private boolean _isInCommunication;

	private boolean _gpsSupportStarted;

	/**
	 * Null until setForceEditableDocument is called.
	 */
	private Boolean _forceEditableDocument;

	private boolean _blockScopeLogAndStatistics;

	/**
	 * Defaults to true, so adding products outside the inventory is allowed unless disabled.
	 */
	private boolean _canAddProductOutsideOfInventory = true;

	private boolean _isInsideWizard;

	/**
	 * Defaults to true.
	 */
	private boolean _canRefreshAttributesBehaviors = true;
	
	private boolean _canShowSupllierChoiceDialog;

	private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines;

    /**
     * Defaults to true.
     */
    private boolean _canUpdateExistingRelatedInventoryDocument = true;
    
    /**
     * Copies the party roles listed by the derived document's definition from this document onto
     * the derived document. Each role is read from the master role given by the map, or from the
     * same role type when the map has no entry. User roles are never copied.
     */
    public void rewriteDocumentRole(DocumentDefinition derivedDocumentDefinition, Document derivedDocument, Map<DocumentRoleType, DocumentRoleType> documentDerivationRoleDefinitionCollection) throws Exception
	{
    	List<DocumentPartySummary> documentRoleCollection = null;
    	
    	List<Integer> documentRoleTypeCollection = derivedDocumentDefinition.getDocumentRoleTypeCollection();
		for (Integer documentRoleTypeId : documentRoleTypeCollection)
		{
			DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
			DocumentRoleType masterDocumentRoleType = null;
			
			if (documentDerivationRoleDefinitionCollection != null)
				masterDocumentRoleType = documentDerivationRoleDefinitionCollection.get(documentRoleType);

			// Only User may be left without a master role, so Client, Supplier and the default
			// branch below always get a non-null master. A User entry in the map is ignored by the
			// switch.
			if ((masterDocumentRoleType == null)
				&& (!documentRoleType.equals(DocumentRoleType.User)))
				masterDocumentRoleType = documentRoleType; 
			
			switch (documentRoleType)
			{
				case Owner:
					// Owner is the only fixed role checked for a missing master.
					if (masterDocumentRoleType != null)
						derivedDocument.setOwnerPartySummaryId(this.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue()));
					break;
				case Client:
					derivedDocument.setClientPartySummaryId(this.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue()));
					break;
				case Supplier:
					derivedDocument.setSupplierPartySummaryId(this.getPartyRoleIdByDocumentRoleType(masterDocumentRoleType.getValue()));
					break;
				case User:
					break;
				// Other role types are copied only when this document holds a party summary for
				// the master role. The copy is bound to the derived document by entity type and
				// id.
				default:
					DocumentPartySummary sourceDocumentPartySummary = this.findDocumentPartySummary(masterDocumentRoleType.getValue());
					
					if (sourceDocumentPartySummary != null)
					{
						DocumentPartySummary documentRole = new DocumentPartySummary(derivedDocument);
						
						documentRole.setDocumentRoleTypeId(documentRoleTypeId);
						documentRole.setEntityId(EntityType.Document.getValue());
						documentRole.setEntityElementId(derivedDocument.getId());
						documentRole.setPartySummaryId(sourceDocumentPartySummary.getPartySummaryId());
						documentRole.setPartyRoleId(sourceDocumentPartySummary.getPartyRoleId());
						
						// The list is created lazily, so it is null when nothing was copied.
						if (documentRoleCollection == null)
							documentRoleCollection = new ArrayList<DocumentPartySummary>();
						documentRoleCollection.add(documentRole);
					}
					
					break;
			}
		}

		// The derived document keeps its own party summary list unless at least one role was
		// copied.
		if (documentRoleCollection != null)
			derivedDocument.setDocumentPartySummaryList(documentRoleCollection);
	}
    
    /**
     * Applies the same read-only state to one-of-many, many-of-many and simple attributes alike.
     */
    public void setAttributesAvailability(Boolean isReadOnly) throws Exception {
    	for (AttributeOneOfManyValue item : this.getOneOfManyAttributes().values())
			item.setIsReadOnly(isReadOnly);
		for (AttributeManyOfManyValue item : this.getManyOfManyAttributes().values())
			item.setIsReadOnly(isReadOnly);
		for (AttributeValue item : getSimpleAttributes().values())
			item.setIsReadOnly(isReadOnly);		
	}
    
    public void setCanAddProductOutsideOfInventory(boolean canAddProductOutsideOfInventory) {
        _canAddProductOutsideOfInventory = canAddProductOutsideOfInventory;
    }
    
    public void setCanRefreshAttributesBehaviors(boolean value)
	{
		_canRefreshAttributesBehaviors = value;
	}

    public void setCanShowSupllierChoiceDialog(boolean canShow)
    {
        _canShowSupllierChoiceDialog = canShow;
    }
    
    @EntityElementAspectAnnotation
    public void setClientReadOnly() throws Exception
	{
		// A single ReadOnly behavior is applied only to ClientPartySummaryId.
		List<Behavior> behaviors = new ArrayList<Behavior>(1);
		Behavior readOnlyBehavior = new Behavior();
		readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
		readOnlyBehavior.setValue(true);
		behaviors.add(readOnlyBehavior);

		PropertyBehavior clientBehavior = new PropertyBehavior("ClientPartySummaryId", behaviors);
        this.onPropertyBehaviorChange(clientBehavior);	
	}
    
    public void setCanUpdateExistingRelatedInventoryDocument(boolean canUpdateExistingRelatedInventoryDocument) {
        _canUpdateExistingRelatedInventoryDocument = canUpdateExistingRelatedInventoryDocument;
    }
    
    /**
     * Ustawia domyœln¹ datê utworzenia dokumentu.
     */
    @EntityElementAspectAnnotation
    public void setDefaultCreateDate() throws Exception {
        // The system create date must be initialized before findCreateDate reads it.
        this.initializeSystemCreateDate();
        Date createDate = this.findCreateDate();
        this.setCreateDate(createDate);
    }
    
    @Override
    public void setDerivedDocumentCollection(@NonNull DerivedDocumentCollection derivedDocumentCollection) {
        _derivedDocumentCollection = derivedDocumentCollection;
    }
    
    public void setDidCalculatedScopeList(boolean didCalculatedScopeList) {
        _didCalculatedScopeList = didCalculatedScopeList;
    }
    
    public void setDidGpsSupportStarted(boolean value)
    {
        _gpsSupportStarted = value;
    }
    
    public void setForceEditableDocument(Boolean forceEditableDocument) throws Exception
    {
        _forceEditableDocument = forceEditableDocument;
        // forceEditableDocument is unboxed here, so it must not be null. The creator and modify
        // checks run only when it is true, and scope logging and statistics are blocked only when
        // all three hold.
        _blockScopeLogAndStatistics = forceEditableDocument && this.isCurrentUserCreator() && this.canModifyLinesAndHeader();
    }

	public void setHasDefaultValuesFromSurvey(boolean hasDefaultValuesFromSurvey)
    {
        _hasDefaultValuesFromSurvey = hasDefaultValuesFromSurvey;
    }

	@Override
	public void setInventoryEntityElementId(Object inventoryEntityElementId) throws Exception
	{
		// Any non-Integer value, including null, clears the id.
		if (inventoryEntityElementId instanceof Integer)
			this.setInventoryEntityElementId((Integer)inventoryEntityElementId);
		else
			this.setInventoryEntityElementId(null);
	}
	
    public void setIsInCommunication(boolean isInCommunication)
    {
        _isInCommunication = isInCommunication;
    }
    
    public void setIsInsideWizard(boolean isInsideWizard)
    {
        _isInsideWizard = isInsideWizard;
    }
    
	public void setLinkedConsumerPromotion(ConsumerPromotion linkedConsumerPromotion)
	{
		_linkedConsumerPromotion = linkedConsumerPromotion;
	}
	
	public void setOnClearQuantityAllVisibleLines(OnClearQuantityAllVisibleLines onClearQuantityAllVisibleLines)
	{
		_onClearQuantityAllVisibleLines = onClearQuantityAllVisibleLines;
	}
	
    public void setOnCreateEmptyLine(OnCreateEmptyLine onCreateEmptyLine)
	{
		_onCreateEmptyLine = onCreateEmptyLine;
	}
	
	public void setOnStatusChanged(OnValueChange onStatusChanged)
	{
	    _onStatusChanged = onStatusChanged;
	}
	
	public void setOnSupplierDocumentEnd(OnSupplierDocumentEnd onSupplierDocumentEnd)
	{
	    _onSupplierDocumentEnd = onSupplierDocumentEnd;
	}
	
	/**
	 * Metoda ustawia identyfikator party role o danym typie.
	 * @throws Exception 
	 */
	public void setPartyRoleIdForDocumentRoleType(Integer documentRoleTypeId, Integer partyRoleId) throws Exception
	{
		DocumentRoleType documentRoleType =  DocumentRoleType.getType(documentRoleTypeId);
		
		switch (documentRoleType) {
            case Client:
				this.setClientPartySummaryId(partyRoleId); 
				break;
			case Supplier:
				// After the supplier changes, its current behaviors are published again so bound
				// controls refresh.
				this.setSupplierPartySummaryId(partyRoleId);
				PropertyBehavior propertyBehavior = this.getBehaviors("SupplierPartySummaryId");
				this.onPropertyBehaviorChange(propertyBehavior);
				break;
			case Owner:
				this.setOwnerPartySummaryId(partyRoleId);
				break;
			case User:
				this.setCreatorPartySummaryId(partyRoleId);
				break;
			default:
				// For other role types, only an existing party summary is updated. No new summary
				// is created when none is found.
				DocumentPartySummary documentPartySummary = this.findDocumentPartySummary(documentRoleTypeId);
				
				if (documentPartySummary != null) {
					documentPartySummary.setPartyRoleId(partyRoleId);
					PropertyBehavior documentPartySummaryBehaviors = documentPartySummary.getBehaviors("PartyRoleId");
					documentPartySummary.onPropertyBehaviorChange(documentPartySummaryBehaviors);
				}
				
				break;
		}
	}
	
	@Override
	public void setProductCatalogId(Object productCatalogId) throws Exception
	{
		// A null value passes through as a null id. Any other non-Integer value throws
		// ClassCastException.
		this.setProductCatalogId((Integer)productCatalogId);
	}

	/* Methods */
    
    /**
     * Metoda ustawia identyfikator dokumentu obs³ugi.
     * @param relatedAvailabilityDocumentId
     * @param loadDetails
     * @throws Exception
     */
    public void setRelatedAvailabilityDocumentId(Integer relatedAvailabilityDocumentId, boolean loadDetails) throws Exception {
        _relatedAvailabilityDocumentId = relatedAvailabilityDocumentId;
    
        // Listeners are notified and the document is marked modified even when the id is
        // unchanged.
        this.onPropertyChange("RelatedAvailabilityDocumentId", _relatedAvailabilityDocumentId);
        this.modified();
    }
  
	@Override
	public void setRelatedInventoryEntityElementId(Object relatedInventoryEntityElementId) throws Exception
	{
		// Unlike setInventoryEntityElementId, a non-Integer value here leaves the current id
		// unchanged instead of clearing it.
		if (relatedInventoryEntityElementId instanceof Integer)
			this.setRelatedInventoryEntityElementId((Integer)relatedInventoryEntityElementId);
	}
	
    public void setRelatedInventoryTypeId(Integer relatedInventoryTypeId) throws Exception
    {
    	// A null type id clears the related inventory type.
    	_relatedInventoryType = (relatedInventoryTypeId == null)
    			? null
    			: InventoryType.find(relatedInventoryTypeId.intValue());
    }

	@Override
	public void setRelatedValueInventoryEntityElementId(Object relatedValueInventoryEntityElementId) throws Exception
	{
		// A non-Integer value leaves the current id unchanged.
		if (relatedValueInventoryEntityElementId instanceof Integer)
			this.setRelatedValueInventoryEntityElementId((Integer)relatedValueInventoryEntityElementId);
	}
    
    public void setRelatedValueInventoryTypeId(Integer relatedValueInventoryTypeId) throws Exception
    {
    	_relatedValueInventoryType = (relatedValueInventoryTypeId == null)
    			? null
    			: InventoryType.find(relatedValueInventoryTypeId.intValue());
    }
    
    @Override
    public void setSelectedBudgetUseDefinitionId(Object selectedBudgetUseDefinitionId) throws Exception
    {
        // A null value passes through. Any other non-Integer value throws ClassCastException.
        this.setSelectedBudgetUseDefinitionId((Integer)selectedBudgetUseDefinitionId);
    }
    
    @EntityElementAspectAnnotation
    public void setUIShowBudgetMenu() throws Exception
    {
        this.onPropertyChange("UIShowBudgetMenu", this.getUIShowBudgetMenu());
    }
	
	@Override
	public void setValueInventoryEntityElementId(Object valueInventoryEntityElementId) throws Exception
	{
		// Any non-Integer value, including null, clears the id.
		if (valueInventoryEntityElementId instanceof Integer)
			this.setValueInventoryEntityElementId((Integer)valueInventoryEntityElementId);
		else
			this.setValueInventoryEntityElementId(null);		
	}
	
    /**
     * Accepts either a CommunicationExecution or EntityData that contains one. Any other context,
     * or an execution with no current step, leaves the document unchanged.
     */
    public void setupCommunicationContext(Object communicationContext) throws Exception
    {
        CommunicationExecution communicationExecution = null;
        
        if (communicationContext instanceof CommunicationExecution)
            communicationExecution = (CommunicationExecution)communicationContext;
        else if (communicationContext instanceof EntityData)
            communicationExecution = (CommunicationExecution)((EntityData)communicationContext).getFirstElement(EntityType.CommunicationExecution.getEntity());

        if(communicationExecution != null)
        {
            CommunicationStep step = communicationExecution.getCurrentStep();
            if (step != null)
            {
                // Communication values already on the document are kept. Only missing ones are
                // filled from the execution.
                if (this.getCommunicationId() == null)
                    this.setCommunicationId(communicationExecution.getCommunicationId());

                if (this.getCommunication() == null)
                    this.setCommunication(communicationExecution.getCommunication());
                
                // A task is looked up only when the document has neither a task nor a linked
                // entity.
                if (this.getCommunicationTaskId() == null && this.getLinkedEntityId() == null)
                {
                    Integer communicationTaskId = step.getCommunicationTaskIdForDocumentType(this.getDocumentDefinitionId(), false);
                    this.setCommunicationTaskId(communicationTaskId);
                }
                
                // Checked again because the execution may have supplied no communication id.
                if (this.getCommunicationId() != null)
                {
                    this.setCurrentStep(step);
                    
                    DocumentDefinition documentDefinition = this.getDocumentDefinition();
                    
                    Integer availabilityDocumentDefinitionId = documentDefinition.getAvailabilityDocumentDefinitionId();
                    
                    // With an availability document definition, only a BasicDocument receives the
                    // related task. Otherwise the tasks for the related inventory and value
                    // inventory document types are set instead.
                    if (availabilityDocumentDefinitionId != null)
                    {
                        if (this instanceof BasicDocument)
                        {
                            Integer relatedCommunicationTaskId = step.getCommunicationTaskIdForDocumentType(availabilityDocumentDefinitionId, false);
                            ((BasicDocument)this).setRelatedCommunicationTaskId(relatedCommunicationTaskId);
                        }
                    }
                    else
                    {
                        Integer relatedInventoryDocumentTypeId = documentDefinition.getRelatedInventoryDocumentTypeId();
                        // The lookup for inventory document types passes true, unlike the
                        // document's own type above.
                        Integer relatedInventoryDocumentCommunicationTaskId = step.getCommunicationTaskIdForDocumentType(relatedInventoryDocumentTypeId, true);
                        this.setRelatedInventoryDocumentCommunicationTaskId(relatedInventoryDocumentCommunicationTaskId);
                        
                        Integer relatedValueInventoryDocumentTypeId = documentDefinition.getRelatedValueInventoryDocumentTypeId();
                        Integer relatedValueInventoryDocumentCommunicationTaskId = step.getCommunicationTaskIdForDocumentType(relatedValueInventoryDocumentTypeId, true);
                        this.setRelatedValueInventoryDocumentCommunicationTaskId(relatedValueInventoryDocumentCommunicationTaskId);    
                    } 
                }
            }
        }
    }
    
    public void setupInventoryDetailLevel(Integer inventoryTypeId) throws Exception
    {
        InventoryRepository inventoryRepository = this.getInventoryRepository();
        
        DocumentDetailLevel inventoryDetailLevel = inventoryRepository.getInventoryTypeDetailLevel(inventoryTypeId);
        
        this.setInventoryDetailLevel(inventoryDetailLevel);
    }
    
    @EntityElementAspectAnnotation
    public void setupLocked() throws Exception {
        // Stores the current status as the last status, so a later status can be compared with the
        // one held when the document was locked.
        _lastStatusId = _statusId;
    }
    
    /**
     * Method which check if inventory state in header should be verified by
     * system.
     * 
     * @return True if verification should be performed. EG we can override this
     *         method in childs where there no sense to check inventory state.
     */
    public boolean shouldControlQuantityInInventory() {
        boolean hasInventoryStateVerification = this.hasInventoryStateVerification();
        InventoryDocumentActionType actionType = this.getDocumentDefinition().getInventoryDocumentActionType();
        // A missing action type counts as not decrementing.
        boolean hasDecrementingAction = (actionType != null)
                && actionType.equals(InventoryDocumentActionType.DecrementState);
        boolean isSupplierInventoryState = this.isSupplierInventoryState();
        // Requires inventory state verification, plus either a decrementing action or supplier
        // inventory state.
        return hasInventoryStateVerification && (hasDecrementingAction || isSupplierInventoryState);
    }
    
    public boolean shouldShowPreHeader() throws Exception {
        return !this.isForcedEditable();
    }
    
    /**
     * Method which indicates that choice supplier dialog should be shown.
     * Method check if you can choose supplier on position then
     * check if on positions is more than one supplier then you can choose supplier.
     *  
     * @param changeDocumentSupplier
     * @return True if the supplier choice dialog should be shown.
     * @throws Exception
     */
    public boolean shouldShowSupplierChoice(boolean changeDocumentSupplier) throws Exception
    {
        boolean result = false;
        
        // The dialog is never offered unless enabled through setCanShowSupllierChoiceDialog. The
        // flag defaults to false.
        if(_canShowSupllierChoiceDialog == false)
        {
            return result;
        }
        
        if(this.canChooseSupplierOnPosition())
        {
            List<Integer> supplierList = this.getPositionsSupplierList(changeDocumentSupplier);
            
            // Zero or one supplier on the positions leaves nothing to choose, so the result is
            // false.
            if((supplierList.size() > 1))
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
}
