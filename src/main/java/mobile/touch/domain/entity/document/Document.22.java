package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.RefreshElement;
import zallatia.common.entity.EntityState;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.party.PartyAddressRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.entityoperation.EntityOperationManager;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport,
                                                                         IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport{

    //region Field

    private Integer _documentId;
    private GpsSupport _gpsSupport;
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;

    private UserActivityTimeLog _userDocumentTimeLog;

    protected DocumentDefinition _documentDefinition;

    private Integer _relatedInventoryDocumentId;
    private DocumentDefinition _relatedInventoryDocumentType;
    private Integer _relatedValueInventoryDocumentId;

    /**
     * Lista nazw pozycji atrybutu.
     */
    private SparseArray<String> _attributeEntryNames;

    /**
     * Enter to variable only Documents using BudgetAttributeSupport. Default null.
     */
    private Boolean _usesBudgets;

    /**
     * Enter to variable only Documents using BudgetAttributeSupport. Default null.
     */
    private Boolean _userMustSelectBudget;

    private Integer _derivedFromDocumentId;

    private Integer _productCatalogId;

    private Integer _clientPartySummaryId;

    private Integer _auditedDocumentId;

    protected Integer _documentDefinitionId;

    private Integer _communicationId;

    //endregion

    //region Public methods

    public void updateOriginalDocumentStatus() throws Exception
    {
        Integer relatedInventoryDocumentTypeId = _documentDefinition.getRelatedInventoryDocumentTypeId();
        Integer relatedOriginalDocumentId = getRelatedInventoryDocumentId();

        if(relatedInventoryDocumentTypeId != null)
        {
            //Pobieranie type'a dokumentu który bêdziemy modyfikowali.
            if(_relatedInventoryDocumentType == null)
            {
                _relatedInventoryDocumentType = DocumentDefinition.find(relatedInventoryDocumentTypeId);
            }

            // Only an increment document whose related type is a decrement document may push its
            // status back; any other pairing leaves the related document alone.
            if(isRelationWithOriginalDocumentCorrect(_documentDefinition, InventoryDocumentActionType.IncrementState,
                                                     _relatedInventoryDocumentType, InventoryDocumentActionType.DecrementState))
            {
                DocumentRepository documentRepository = getDocumentRepository();

                // The related status is taken from the dependency between the two workflow
                // definitions for this document's current status. A null result means no mapping
                // exists, and nothing is changed.
                Integer dependencyStatus = documentRepository.getStatusFromDependency(_documentDefinition.getStatusWorkflowDefinitionId(),
                                                                                      _relatedInventoryDocumentType.getStatusWorkflowDefinitionId(),
                                                                                      getStatusId());

                if(dependencyStatus != null)
                {
                    Document relatedInventoryDocument = Document.find(relatedOriginalDocumentId);

                    if(relatedInventoryDocument != null)
                    {
                        Integer relatedInventoryStatusId = relatedInventoryDocument.getStatusId();

                        // The related status is written only when it differs, so a repeated save
                        // with an unchanged status leaves the related document untouched. The flag
                        // is cleared before persist, so the related document is saved with it off.
                        if(!relatedInventoryStatusId.equals(dependencyStatus))
                        {
                            relatedInventoryDocument.setStatusId(dependencyStatus);
                            relatedInventoryDocument.setCanUpdateExistingRelatedInventoryDocument(false);
                            relatedInventoryDocument.persist();
                        }
                    }
                }
           }
        }
    }

    @Override
    public void updatePrintsCount() throws Exception
    {
        DocumentRepository documentRepository = getDocumentRepository();
        documentRepository.updatePrintsCount(_documentId);
    }

    /** Metoda tworz¹ca rekord w tabeli Message odzwierciedlaj¹cy czas w jaki zajê³o wykonanie danej komunikacji. */
    public void updateUserDocumentTimeLog() throws Exception
    {
        boolean isTimeLogValid = _userDocumentTimeLog != null
                                 && !_userDocumentTimeLog.getState().equals(EntityState.Deleted);

        //Wykonujê zapis logu tylko w przypadku dokumentów wygenerowanych na urz¹dzeniu
        if((_derivedFromDocumentId == null) && isTimeLogValid)
        {
            //Ustawiam datê koñcow¹ przy zapisie.
            _userDocumentTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());

            //Ustawianie czasu w jakim wykonano komunikacjê w polu activityTime logu.
            Integer documentTimeSpent = _userDocumentTimeLog.calculateActivityTime();

            _userDocumentTimeLog.setActivityTime(documentTimeSpent);

            Integer communicationStepId = _userDocumentTimeLog.getCommunicationStepId();
            // The step id is filled in from the current step only when the log has none and
            // belongs to a communication. If there is no current step, the id stays null.
            if(communicationStepId == null && _userDocumentTimeLog.getCommunicationId() != null)
            {
                CommunicationStep communicationStep = getCurrentStep();
                if (communicationStep != null) {
                    _userDocumentTimeLog.setCommunicationStepId(communicationStep.getCommunicationStepId());
                }
            }
            _userDocumentTimeLog.persist();
            // The same value that was stored on the log is added to the total, after the log
            // itself is persisted.
            updateTotalTimeSpent(documentTimeSpent);
        }
    }

    /** Metoda informuj¹ca czy dokument wymaga od u¿ytkownika wybrania bud¿etu */
    @Override
    public boolean userMustSelectBudget() throws Exception {
        boolean result = false;

        // The answer is cached after the first lookup. When the definition id is still null, false
        // is returned and nothing is cached, so a later call after the id is set looks it up
        // again.
        if(this._userMustSelectBudget == null) {
            if (this._documentDefinitionId != null) {
                IAppParameterValue iAppParameterValue =
                        AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(158),
                                                                                    this._documentDefinitionId,
                                                                                    this);

                if (iAppParameterValue != null) {
                    if (iAppParameterValue.hasValue()) {
                        Integer parameterValue = iAppParameterValue.getValueAsInt();

                        // Only this exact parameter value makes budget selection mandatory. A
                        // missing or empty parameter counts as false.
                        result = (parameterValue.intValue() == -3305);
                    }
                }

                this._userMustSelectBudget = result;
            }
        }
        else
        {
            result = this._userMustSelectBudget;
        }

        return result;
    }

    /** Metoda informuj¹ca czy dokument obs³uguje bud¿ety */
    public boolean usesBudgets() throws Exception {

        // Computed once per instance. A missing or empty parameter is cached as false, so later
        // changes to the parameter are not seen by this instance.
        if(_usesBudgets == null) {
            //sprawdzenie czy dokument obs³uguje bud¿ety
            IAppParameterValue iAppParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    Integer.valueOf(17), null, this._clientPartySummaryId);
            if ((iAppParameterValue != null) && (iAppParameterValue.hasValue())) {
                int parameterValue = iAppParameterValue.getValueAsInt().intValue();

                // Only the value 1 enables budgets; any other value, such as 0 or 2, disables
                // them.
                _usesBudgets = (parameterValue == 1);
            } else {
                _usesBudgets = false;
            }
        }

        return _usesBudgets;
    }

    /** Metoda zwracaj¹ca listê obiektów PropertyValidation na podstawie kolekcji w³aœciwoœci encji Document */
    public List<PropertyValidation> validateProperty() throws Exception{

        List<PropertyValidation> result = new ArrayList<>();

        // Results keep the order StatusId, ProductCatalogId, ClientPartySummaryId. Properties with
        // no validation info are skipped, so the list can be empty.
        PropertyValidation entityPropertyValidation = this.getValidateInfo("StatusId");

        if( entityPropertyValidation != null)
            result.add(entityPropertyValidation);

        entityPropertyValidation = this.getValidateInfo("ProductCatalogId");

        if( entityPropertyValidation != null)
            result.add(entityPropertyValidation);

        entityPropertyValidation = this.getValidateInfo("ClientPartySummaryId");

        if( entityPropertyValidation != null)
            result.add(entityPropertyValidation);

        return result;
    }

    //endregion Public methods

    //region Protected methods

    protected boolean canModifyDocument() throws Exception
    {
        // Only definitions that can be settled are restricted. Those cannot be modified while in a
        // status carrying the to-settle marker.
        boolean canModifyDocument = true;

        if(_documentDefinition.getCanBeSettled() == true)
        {
            canModifyDocument = !isInStatusWithToSettleMarker();
        }

        return canModifyDocument;
    }

    /**
     * Metoda sprawdzaj¹ca czy mo¿na dokonywaæ zmian na nag³ówku dokumentu.
     */
    protected boolean canModifyHeader() throws Exception {

        boolean canModify = true;

        // A document related to another one may change its header only if it has a related
        // inventory document id, its definition names a related type, and the related inventory
        // document allows header changes.
        if(this.isCurrentDocumentRelatedToOther() &&
           ((this._relatedInventoryDocumentId == null) || (this._documentDefinition.getRelatedInventoryDocumentTypeId() == null)
            || (!this.canModifyHeaderInRelatedInventoryDocument())))

        {
            canModify = false;
        }

        if(canModify)
        {
            // The modification rule set is checked only when the relation check has not already
            // refused.
            canModify = this.isDocumentModificationRuleSetMet();
        }

        return canModify;
    }

    protected void copyAttributeValues(Map<Integer, AttributeValue> fromDocumentAttributes, Map<Integer, AttributeValue> attributeValueCollection)
            throws Exception
    {
        Collection<AttributeValue> attributeValues = attributeValueCollection.values();

        for(AttributeValue attributeValue : attributeValues)
        {
            Integer attributeId = attributeValue.getAttributeId();
            // Attributes are matched by id. Target attributes with no source entry keep their
            // value, and source entries with no target are ignored.
            AttributeValue attributeFromGadget = fromDocumentAttributes.get(attributeId);

            if(attributeFromGadget != null)
            {
                // The target's type picks the cast, so a source value of a different class under
                // the same id fails with ClassCastException. Types not listed here are left
                // unchanged.
                final AttributeValueType attributeType = attributeValue.getAttributeType();

                if(attributeType == AttributeValueType.Text)
                {
                    AttributeTextValue from = (AttributeTextValue)attributeFromGadget;
                    AttributeTextValue to = (AttributeTextValue)attributeValue;
                    AttributeTextValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Integer)
                {
                    AttributeIntegerValue from = (AttributeIntegerValue)attributeFromGadget;
                    AttributeIntegerValue to = (AttributeIntegerValue)attributeValue;
                    AttributeIntegerValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Decimal)
                {
                    AttributeDecimalValue from = (AttributeDecimalValue)attributeFromGadget;
                    AttributeDecimalValue to = (AttributeDecimalValue)attributeValue;
                    AttributeDecimalValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Boolean)
                {
                    AttributeBooleanValue from = (AttributeBooleanValue)attributeFromGadget;
                    AttributeBooleanValue to = (AttributeBooleanValue)attributeValue;
                    AttributeBooleanValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.OneOfMany)
                {
                    AttributeOneOfManyValue from = (AttributeOneOfManyValue)attributeFromGadget;
                    AttributeOneOfManyValue to = (AttributeOneOfManyValue)attributeValue;
                    AttributeOneOfManyValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.ManyOfMany)
                {
                    AttributeManyOfManyValue from = (AttributeManyOfManyValue)attributeFromGadget;
                    AttributeManyOfManyValue to = (AttributeManyOfManyValue)attributeValue;
                    AttributeManyOfManyValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.DateTime)
                {
                    AttributeDateTimeValue from = (AttributeDateTimeValue)attributeFromGadget;
                    AttributeDateTimeValue to = (AttributeDateTimeValue)attributeValue;
                    AttributeDateTimeValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.ShortDate)
                {
                    AttributeShortDateValue from = (AttributeShortDateValue)attributeFromGadget;
                    AttributeShortDateValue to = (AttributeShortDateValue)attributeValue;
                    AttributeShortDateValue.copyValues(from, to, true);
                }
                else if(attributeType == AttributeValueType.Time)
                {
                    AttributeTimeValue from = (AttributeTimeValue)attributeFromGadget;
                    AttributeTimeValue to = (AttributeTimeValue)attributeValue;
                    AttributeTimeValue.copyValues(from, to, true);
                }

            }
        }
    }

    /**
     * Default for subclasses to override: positions are required.
     */
    protected boolean documentPositionsRequired() throws Exception {
        return true;
    }

    protected String entityOperationExtenstion(String objectName, String interfaceTypeName) throws Exception
    {
        StringBuilder resultBuilder = new StringBuilder("");

        String message = EntityOperationManager.getInstance().getBlockingOperationOnEntityElement(objectName, interfaceTypeName, this);
        if ((message != null) && (!message.isEmpty()))
        {
            resultBuilder.append(message);
        }

        // Never null; the result is empty when there is no blocking message.
        return resultBuilder.toString();
    }

    protected void executeGeolocalization() throws Exception
    {
        if (_communicationId != null)
        {

            //Pobieranie geolokalizacji z klienta.
            Communication communication = Communication.find(_communicationId);

            // Geolocation runs only for a communication that exists, has a target address whose
            // address has a geo id, and allows content definition. In every other case _gpsSupport
            // keeps its previous value.
            if ((communication != null) && (communication.getToAddressId() != null))
            {
                PartyAddressRepository partyAddressRepository = this.getPartyAddressRepository();
                Integer addressGeoId = partyAddressRepository.findAddressGeoId(communication.getToAddressId());

                if ((addressGeoId != null)  && (communication.isPossibleContentDefinition()))
                {
                    PartyRole clientPartyRole = PartyRole.find(_clientPartySummaryId);
                    GpsSupportManager gpsSupportManager = GpsSupportManager.getInstance(clientPartyRole);
                    Date date = new zallatia.common.Date();

                    // The support is requested for the document definition, then re-pointed at the
                    // Document entity and this document's id.
                    this._gpsSupport = gpsSupportManager.getGpsSupport(
                            date, _clientPartySummaryId, addressGeoId,
                            EntityType.DocumentDefinition.getValue(),
                            _documentDefinitionId, this, GeolocationExecutionPoint.CreateDocument);

                    _gpsSupport.setEntityId(EntityType.Document.getValue());
                    _gpsSupport.setEntityElementId(_documentId);
                }
            }
        }
    }

    protected String getAttributeEntryName(Integer positionId) throws Exception
    {
        if(_attributeEntryNames == null)
        {
            _attributeEntryNames = new SparseArray<String>();
        }

        // Names are cached per position id. A null name from the repository is stored as null, so
        // the next call for that id queries again.
        String attributeEntryName = _attributeEntryNames.get(positionId);

        if(attributeEntryName == null)
        {
            AttributeEntryRepository attributeEntryRepository = getAttributeEntryRepository();
            attributeEntryName = attributeEntryRepository.getAttributeEntryName(positionId);
            // The Integer key is unboxed here, so a null positionId fails with an exception.
            _attributeEntryNames.append(positionId, attributeEntryName);
        }

        return attributeEntryName;
    }

    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        return getDocumentRepository();
    }

    protected Behavior getNotRequiredSetBehavior()
    {
        // Marks a field as not required.
        Behavior behaviour = new Behavior();

        behaviour.setBehaviorType(BehaviorType.Required);
        behaviour.setValue(false);

        return behaviour;
    }

    /**
     * Default count of one for subclasses to override.
     */
    protected BigDecimal getNumberOfDocuments()
    {
        return BigDecimal.ONE;
    }

    /**
     * Zwraca property, który ma ustawiæ kontrolkê produktu na ReadOnly, do Override w dokumentach, w których ma byæ niemo¿liwa modyfikacja produktu.
     * @return poprawny property
     */
    protected Behavior getProductCatalogReadOnlyBehavior() throws Exception
    {
        return getReadOnlySetBehavior();
    }

    /**
     * Read-only set to the given value, regardless of entity state.
     */
    protected Behavior getReadOnlyBehavior(boolean value)
    {
        Behavior behavior = new Behavior();

        behavior.setBehaviorType(BehaviorType.ReadOnly);
        behavior.setValue(value);

        return behavior;
    }

    protected Behavior getReadOnlySetBehavior()
    {
        Behavior behavior = new Behavior();

        behavior.setBehaviorType(BehaviorType.ReadOnly);
        // Read-only for every state except New, so the field can be edited only before the
        // document is first saved.
        behavior.setValue(getState() != EntityState.New);

        return behavior;
    }

    @Override
    protected RefreshElement getRefreshElement() {

        RefreshElement refreshElement = new RefreshElement();

        refreshElement.setEntityId(EntityType.Document.getValue());
        refreshElement.setEntityKey(_documentId);
        // The key mapping name matches the "Id" entry in the changes map below.
        refreshElement.setEntityKeyMapping("Id");

        Map<String, Integer> changes = new HashMap<String, Integer>();

        changes.put("Id", _documentId);
        changes.put("DocumentDefinitionId", _documentDefinitionId);

        refreshElement.setChanges(changes);

        // Appends a second refresh element as a side effect before this one is returned.
        appendSecondRefreshElement();

        return refreshElement;
    }

    /**
     * Marks a field as required.
     */
    protected Behavior getRequiredSetBehavior()
    {
        Behavior behavior = new Behavior();

        behavior.setBehaviorType(BehaviorType.Required);
        behavior.setValue(true);

        return behavior;
    }

    protected boolean hasAnyNonStereotypeRoleAssigned() throws Exception
    {
        List<Integer> nonStereotypeRoleTypeCollection = _documentDefinition.getDocumentNonStereotypeRoleTypeCollection();

        // A null collection and an empty collection both count as no role assigned.
        return ((nonStereotypeRoleTypeCollection != null) && !nonStereotypeRoleTypeCollection.isEmpty());
    }

    /**
     * Default for subclasses to override: the document has a product catalog.
     */
    protected boolean hasProductCatalog()
    {
        return true;
    }

    /**
     * Default for subclasses to override: no sales promotion freebies.
     */
    protected boolean hasSalesPromotionFreebies()
    {
        return false;
    }

    protected boolean isCurrentDocumentRelatedToOther()
    {
        InventoryDocumentActionType documentDefinitionActionType =
                _documentDefinition.getInventoryDocumentActionType();

        boolean isDecrementState = ((documentDefinitionActionType != null) &&
                                    (documentDefinitionActionType.equals(InventoryDocumentActionType.DecrementState)));

        InventoryDocumentActionType valueInventoryDocumentActionType =
                _documentDefinition.getValueInventoryDocumentActionType();

        boolean isDecrementValueState =  ((valueInventoryDocumentActionType != null) &&
                                          (valueInventoryDocumentActionType.equals(InventoryDocumentActionType.DecrementState)));

        // A null action type counts as "not decrement". For example, a set related id with a null
        // action type makes this true.
        return (((this._relatedInventoryDocumentId != null) && (!isDecrementState)) ||
                ((this._relatedValueInventoryDocumentId != null) && (!isDecrementValueState)));
    }

    protected boolean canCreateAnyDocumentBasedOnActionMultiplicity(
            Integer documentDefinitionId, ActionMultiplicityMode actionMultiplicityMode, Integer documentId, Integer ownerPartyId,
            Integer clientPartyId, Integer concernsEntityId, Integer concernsEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId,
            boolean checkCurrentDocument) throws Exception {

        boolean canCreateDocument = false;
        DocumentRepository documentRepository = getDocumentRepository();

        // In Multiple mode without checking the current document, creation is always allowed and
        // the repository is not queried. Otherwise creation is allowed only when no matching
        // execution exists.
        if (actionMultiplicityMode == ActionMultiplicityMode.Multiple && checkCurrentDocument != true) {
            canCreateDocument = true;
        } else {
            canCreateDocument = !documentRepository.existsExecution(
                    actionMultiplicityMode, documentDefinitionId, ownerPartyId, documentId,
                    clientPartyId, null, null, concernsEntityId, concernsEntityElementId,
                    linkedEntityId, linkedEntityElementId);
        }

        return canCreateDocument;
    }

    protected boolean canCreateAvailabilityDocumentBasedOnActionMultiplicity() throws Exception{

        DocumentDefinition documentDefinition = getDocumentDefinition();

        Integer availabilityDocumentDefinitionId = documentDefinition.getAvailabilityDocumentDefinitionId();

        DocumentDefinition availabilityDocumentDefinition = DocumentDefinition.find(documentDefinition.getAvailabilityDocumentDefinitionId());

        ActionMultiplicityMode actionMultiplicityMode = ActionMultiplicityMode.getType(availabilityDocumentDefinition.getActionMultiplicityModeId());

        // No document id is passed and checkCurrentDocument is false, so a Multiple-mode
        // availability definition always allows creation.
        return canCreateAnyDocumentBasedOnActionMultiplicity(availabilityDocumentDefinitionId, actionMultiplicityMode,
                null, getOwnerPartySummaryId(), getClientPartyRoleId(), _concernsEntityId,
                _concernsEntityElementId, _linkedEntityId, _linkedEntityElementId, false);
    }

    protected boolean canCreateBasedOnActionMultiplicity(boolean checkCurrentDocument) throws Exception {

        DocumentDefinition documentDefinition = getDocumentDefinition();
        ActionMultiplicityMode actionMultiplicityMode = ActionMultiplicityMode.getType(documentDefinition.getActionMultiplicityModeId());

        // This document's id and the caller's flag are passed, unlike the availability check.
        return canCreateAnyDocumentBasedOnActionMultiplicity(_documentDefinitionId, actionMultiplicityMode,
                _documentId, getOwnerPartySummaryId(),
                getClientPartyRoleId(), _concernsEntityId, _concernsEntityElementId,
                _linkedEntityId, _linkedEntityElementId, checkCurrentDocument);

    }

    /**
     * Metoda sprawdza, czy dla danej komunikacji nie istnieje juz dokument tej definicji.
     */
    protected boolean canCreateBasedOnCommunicationMultplicity() throws Exception {

        DocumentRepository documentRepository = getDocumentRepository();

        // The last argument only tells whether an audited document id is set; its value is not
        // passed.
        final boolean isDocument = documentRepository.isDocument(
                _documentDefinitionId, _communicationId, _productCatalogId,
                _concernsEntityId, _concernsEntityElementId, _linkedEntityId,_linkedEntityElementId,
                (_auditedDocumentId != null));

        // Creation is allowed only when no document of this definition already matches the
        // communication and the other keys.
        return !isDocument;
    }

    //endregion Protected methods
}
