package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import zallatia.common.ApplicationContext;
import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryOperationType;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.document.DocumentDefinitionInventoryUseStatusRepository;
import mobile.touch.repository.document.DocumentRoleType;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

@SuppressLint("UseSparseArrays")
public abstract class Document
        extends BudgetAttributeSupport
        implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
        IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider,
        CommandMultiplicationSupport
{
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_20 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_21 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_22 = null;

    /// Definicja dokumentu
    protected DocumentDefinition _documentDefinition;
    /// Identyfikator definicji dokumentu
    protected Integer _documentDefinitionId;
    /// Identyfikator statusu dokumentu
    private Integer _statusId;
    /// Identyfikator dokumentu
    private Integer _documentId;
    /// Identyfikator podsumowania Podmiotu Tworzącego
    private Integer _creatorPartySummaryId;
    /// Identyfikator podsumowania Podmiotu Docelowego
    private Integer _clientPartySummaryId;
    private Integer _communicationId;
    /// Informacja o tym, czy dokument jest edytowany z przeglądu.
    private boolean _isEditFromReview;
    /// Informacja o tym czy dokument jest "nowy"
    private boolean _isNew;
    private Integer _ownerPartySummaryId;
    /// Informacja o tym czy ukryć szczegóły pozycji dla tego dokumentu
    private Boolean _hideDocumentLineDetails;
    private Boolean _availabilityDocumentTwoStateCheck;
    private boolean _isInCommunication;
    /// Określa, czy do dokumentu dowiązany został dokument rozchodu
    private Integer _relatedInventoryDocumentId;
    /// Określa, czy do dokumentu dowiązany został dokument rozchodu wartości
    private Integer _relatedValueInventoryDocumentId;
    private boolean _didSavedDocumentProductScope;
    /// Wymusza edytowalność dokumentu
    private Boolean _forceEditableDocument;
    private boolean _hasNoProductScopeWithActionOrConditionsAreSatisfied;
    private boolean _hasDefaultValuesFromSurvey;
    /// Identyfikatory partii lub numerów seryjnych wykluczonych dla poszczególnych produktów
    private Map<Integer, List<Object>> _excludedBatchIdOrSerialNumberCollection;
    private List<ProductScope> _productScopeList;
    /// Blokuje zapis logów i statystyk zakresów
    private boolean _blockScopeLogAndStatistics;
    /// Definiuje czy trzeba zablokować przeliczanie celów
    private boolean _blockTargetCalculation;
    /// Wartość parametru określającego tryb dodawania produktów spoza zakresu
    private IAppParameterValue _productsOutOfScopeAddingModeParameterValue;
    /// Stan magazynu wartościowego
    private BigDecimal _valueInventoryState;
    /// Indykator informujący o tym, czy jakiś wymiar produktu ma powiązanie z budżetem
    private boolean _anyProductDimensionForSelectedBudget;
    /// Log czasu pracy użytkownika nad dokumentem
    private UserActivityTimeLog _userDocumentTimeLog;
    /// Określa czy robimy kontrolę limitu kredytowego
    private Boolean _isCheckingCreditLimit;
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;

    private static final Entity _entity;

    public boolean ifHideDocumentLineDetails()
       throws Exception
    {
       // Computed once and cached, so later parameter changes are not seen by this document.
       if (_hideDocumentLineDetails == null)
       {
          AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
          IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(214), _documentDefinitionId, _clientPartySummaryId);

          if(appParameterValue != null && appParameterValue.hasValue())
          {
             String documentLineDetailsVisible = appParameterValue.getValue();

             // The parameter says whether line details are visible, so its value is stored
             // inverted.
             _hideDocumentLineDetails = !BooleanTools.getBooleanValue(documentLineDetailsVisible);
          }
          else
          {
             // A missing parameter value means details are shown.
             _hideDocumentLineDetails = false;
          }
       }
       return _hideDocumentLineDetails;
    }
    @SuppressLint("UseSparseArrays")
     public void includeObjectForProduct(Integer productId, Object objectOfProduct)
     {
         if (this._excludedBatchIdOrSerialNumberCollection == null)
         {
             this._excludedBatchIdOrSerialNumberCollection = new HashMap<>();
         }
         List<Object> batchIdOrSerialNumberList = this._excludedBatchIdOrSerialNumberCollection.get(productId);
         if (batchIdOrSerialNumberList == null)
         {
             batchIdOrSerialNumberList = new ArrayList<>();
             this._excludedBatchIdOrSerialNumberCollection.put(productId, batchIdOrSerialNumberList);
         }
         int batchIdOrSerialNumberPosition = batchIdOrSerialNumberList.indexOf(objectOfProduct);
         if (batchIdOrSerialNumberPosition != -1) batchIdOrSerialNumberList.remove(batchIdOrSerialNumberPosition);
     }

    /// Inicjalizacja dokumentu tymczasowego
    public void initializeInterimDocument()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_20, this, this);
        try
        {
            // Before advice runs first, then the initialization body through the around advice.
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_20);
            initializeInterimDocument_aroundBody41$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_20);
        }
        finally
        {
            // The after advice sits in finally, so it runs even when initialization throws.
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_20);
        }
    }

    /// Inicjalizacja dokumentu nowego
    public void initializeNewDocument()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_21);
            initializeNewDocument_aroundBody43$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_21);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_21);
        }
    }

    public void initializeUserDocumentTimeLog()
        throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_22, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_22);
            initializeUserDocumentTimeLog_aroundBody45$advice(this, point, TouchEntityElementAspect.aspectOf(), null,
                    point, ajc$tjp_22);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_22);
        }
    }

    public boolean isAddingOutsideScopeAvailable()
            throws Exception
    { boolean isAnyScopeWithFiltering = false;
      boolean isAnyScopeWithNarrowing = false;
      boolean canAddOutsideScope = false;

        if (this._productScopeList != null)
        {
            // The loop stops as soon as a filtering scope has been seen while no narrowing scope
            // has been seen yet. Once a narrowing scope is found, it runs to the end of the list.
            for (Iterator<ProductScope> iterator = this._productScopeList.iterator(); iterator.hasNext() && (!isAnyScopeWithFiltering || isAnyScopeWithNarrowing); )
            {
                ProductScope productScope = iterator.next();
                ProductScopeNarrowingMode productScopeNarrowingMode = productScope.getProductScopeNarrowingMode();

                isAnyScopeWithNarrowing |= productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope);
                isAnyScopeWithFiltering |= productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope);
            }
            // Only a non-null parameter stays cached. If the lookup returns null, it is repeated
            // on every call.
            if ( _productsOutOfScopeAddingModeParameterValue == null ) { _productsOutOfScopeAddingModeParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(78), this.getDocumentDefinitionId(), this.getClientPartyRoleId()); }
            // Adding outside the scope needs at least one filtering scope, no narrowing scope, and
            // parameter 78 equal to -2988. A null scope list, or a missing parameter value, gives
            // false.
            canAddOutsideScope = isAnyScopeWithFiltering && !isAnyScopeWithNarrowing &&
                    _productsOutOfScopeAddingModeParameterValue != null && _productsOutOfScopeAddingModeParameterValue.hasValue()
                    && _productsOutOfScopeAddingModeParameterValue.getValueAsInt().intValue() == -2988;
        }
        return canAddOutsideScope;
    }

    public boolean isAnyProductDimensionForSelectedBudget()
    { return _anyProductDimensionForSelectedBudget; }

    public boolean isAnyProductScopeWithScheduling()
    {
        boolean isAnyScopeFromScheduling = false;
        if (this._productScopeList != null)
        {
            for (Iterator<ProductScope> iterator = this._productScopeList.iterator(); iterator.hasNext() && !isAnyScopeFromScheduling; )
            {
                ProductScope productScope = iterator.next();
                ProductScopeType productScopeType = productScope.getProductScopeType();
                isAnyScopeFromScheduling = productScopeType.getIsScheduled() && !productScopeType.getProductScopeNarrowingMode().equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope);
            }
        }
        return isAnyScopeFromScheduling;
    }

    public boolean isAnyValidLine(Integer documentDerivationContentTypeId, Integer documentDerivationValueTypeId, DocumentDefinition derivedDocumentDefinition)
            throws Exception
    {
        return false;
    }

    public boolean isAvailabilityDocumentTwoStateCheck()
            throws Exception
    {
        // Cached after the first call. Only the value 1 enables the check, and a missing value
        // caches false.
        if (this._availabilityDocumentTwoStateCheck == null)
        {
            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    Integer.valueOf(130), _documentDefinitionId,
                    this);

            this._availabilityDocumentTwoStateCheck = (appParameterValue != null &&
                    appParameterValue.hasValue() && appParameterValue.getValueAsInt().intValue() == 1);
        }

        return this._availabilityDocumentTwoStateCheck;
    }
   public boolean isBlockScopeLogAndStatistics() { return this._blockScopeLogAndStatistics; }

   public void setBlockScopeLogAndStatistics(boolean blockScopeLogAndStatistics) { this._blockScopeLogAndStatistics = blockScopeLogAndStatistics; }

   public boolean isBlockTargetCalculation() { return this._blockTargetCalculation; }

   public void setBlockTargetCalculation(boolean blockTargetCalculation) { this._blockTargetCalculation = blockTargetCalculation;}
    /// Sprawdza, czy bieżący status dokumentu zmienia stan magazynowy
    public boolean isChangeInventoryStateStatus()
            throws Exception
    {
        DocumentDefinitionInventoryUseStatusRepository statusRepository = this.getDocumentDefinitionInventoryUseStatusRepository();
        Map<Integer, List<Integer>> map = statusRepository.getInventoryStatusListForDocument(this);

        List<Integer> inventoryOperationList = !(map == null) ? map.get(this._statusId) : null;

        boolean isStatusUseInventory = false,
                hasListWrongStatus = true,
                isStatusNotSelectedInOtherStatus = false;

        if (map != null)
        {
            Integer value = InventoryOperationType.ChangeInventoryState.getValue();

            isStatusUseInventory = (inventoryOperationList != null && inventoryOperationList.contains(value));

            // True when the current status has no entry in the map or an empty operation list.
            hasListWrongStatus = !(inventoryOperationList != null && !inventoryOperationList.isEmpty());

            // The loop stops at the first other status whose operations include
            // ChangeInventoryState.
            for(Iterator<Map.Entry<Integer, List<Integer>>> iterator = map.entrySet().iterator(); !isStatusNotSelectedInOtherStatus && iterator.hasNext(); )
            {
                Map.Entry<Integer, List<Integer>> entry = iterator.next();

                // Skips the entry for the current status, so only the other statuses are checked.
                if(!(entry.getKey().compareTo(this._statusId) != 0))
                {   continue;        }

                List<Integer> list = entry.getValue();
                isStatusNotSelectedInOtherStatus = list.contains(value);
            }
        }
        // Worked cases: if the current status lists ChangeInventoryState, the result is true. If
        // the map is null, the result is just isDone(). Otherwise, when the current status has no
        // operations, the result is true only if no other status lists ChangeInventoryState and
        // the document is realized.
        return (isStatusUseInventory) || ((hasListWrongStatus) && !isStatusNotSelectedInOtherStatus && isDone());
    }

    public boolean isCheckingCreditLimit()
            throws Exception
    {
        boolean isCheckingCreditLimit = false;

      // Cached after the first call. Only the value 1 enables the credit limit check, and anything
      // else or a missing value gives false.
      if(this._isCheckingCreditLimit == null)
        {
      IAppParameterValue appParameterValueManager = AppParameterValueManager.getInstance().getAppParameterValue( Integer.valueOf(167),this._documentDefinitionId, this);
      if (appParameterValueManager != null && appParameterValueManager.hasValue())
           {
             Integer checkCreditLimit = appParameterValueManager.getValueAsInt();

           if(checkCreditLimit.intValue() == 1) { isCheckingCreditLimit = true; }
              else{isCheckingCreditLimit = false;}      }
           this._isCheckingCreditLimit = isCheckingCreditLimit;}
       else {isCheckingCreditLimit = this._isCheckingCreditLimit;}

       return isCheckingCreditLimit;
    }

    public boolean isConsumerPromotionLinked()
    {  return ((this._linkedEntityId != null && this._linkedEntityElementId != null) &&
           this._linkedEntityId.equals(EntityType.ConsumerPromotion.getValue()));
    }

    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit;

    public boolean isControlEmployerVisibilityAnswerInAuditVisit()
            throws Exception
    {
         // Computed once per document and then cached, including a false result.
         if (_controlEmployerVisibilityAnswerInControlVisit == null)
         {
           Integer communicationDefinitionId = null;

            // The communication definition is looked up only when the document has a communication
            // id. Otherwise the parameter is read with a null definition id.
            if(this._communicationId != null)
            {
                CommunicationRepository repository = new CommunicationRepository(null);
                EntityIdentity identity = new EntityIdentity("CommunicationId", this._communicationId);
                Communication communication = (Communication) repository.find(identity);
                if(communication != null) {communicationDefinitionId = communication.getCommunicationDefinitionId(); }
            }
            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance()
                    .getAppParameterValue(Integer.valueOf(217), communicationDefinitionId, this);

            if (appParameterValue.getValue() != null)
            {
                String controlEmployerVisibilityAtAuditVisit = appParameterValue.getValue();
                // A "1" anywhere in the value wins over a "0", so "10" gives true. Values with
                // neither digit go through Boolean.parseBoolean, where only "true" in any letter
                // case gives true.
                if (controlEmployerVisibilityAtAuditVisit.contains("1"))
                {  _controlEmployerVisibilityAnswerInControlVisit = true; }
                else if (controlEmployerVisibilityAtAuditVisit.contains("0"))
                {  _controlEmployerVisibilityAnswerInControlVisit = false; }
                else _controlEmployerVisibilityAnswerInControlVisit = Boolean.parseBoolean(controlEmployerVisibilityAtAuditVisit);
            }
            else _controlEmployerVisibilityAnswerInControlVisit = true;
        }
        return _controlEmployerVisibilityAnswerInControlVisit;
    }

    public boolean isDefaultValuesFromSurvey()
    { return this._hasDefaultValuesFromSurvey; }

    public boolean isDidSavedDocumentProductScope()
    { return this._didSavedDocumentProductScope; }

    public void setDidSavedDocumentProductScope(boolean didSavedDocumentProductScope)
    { this._didSavedDocumentProductScope = didSavedDocumentProductScope; }

    public boolean isDocumentExecutionLevelEnabled()
    {
        boolean documentExecutionLavelDefined = false;

        if (_documentDefinition != null)
        {   DocumentExecutionLevel documentExecutionLavel = this._documentDefinition.getDocumentExecutionLevel();
            Integer lavelId = this._documentDefinition.getDocumentExecutionLevelElementId();
            // Enabled only when the definition has both an execution level and a level element id.
            // A missing definition gives false.
            documentExecutionLavelDefined = (documentExecutionLavel != null && lavelId != null);
        }

        return documentExecutionLavelDefined;
    }

    public boolean isDocumentRoleTypeDefined(DocumentRoleType documentRoleType)
            throws Exception
    { return this._documentDefinition.getDocumentRoleTypeCollection().contains(documentRoleType.getValue()); }

    public boolean isDone()
    {
        boolean isDone = false;
        try
        {   List<StatusMarkerDefinition> statusMarkerDefinition = this.getStatusMarker();
            isDone = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinition, StatusMarkerDefinition.Realized); }
        catch (Exception e)
        { ExceptionHandler.logException(e, "B\u0142\u0105d podczas wczytywania informacji o tym, czy dokument jest w statusie nowy"); }

        return isDone;
    }
    /// Pobiera informację o tym, czy dokument jest edytowany z przeglądu.
    public boolean isEditFromReview()
    { return this._isEditFromReview; }

    public void setEditFromReview(boolean editFromReview)
    { this._isEditFromReview = editFromReview; }

    public boolean isEditableDocument()
    {
        boolean result = false;
        // A forced-editable flag overrides every other rule.
        if ((this._forceEditableDocument != null) && this._forceEditableDocument)
        {
            return true;
        }
        else if ((this._relatedInventoryDocumentId != null) || ( this._relatedValueInventoryDocumentId != null))
        {  InventoryDocumentActionType inventoryDocumentActionType;

            // When both related inventory ids are set, the quantity inventory action type is used.
            if(this._relatedInventoryDocumentId != null)
            { inventoryDocumentActionType = _documentDefinition.getInventoryDocumentActionType(); }
            else
            { inventoryDocumentActionType = _documentDefinition.getValueInventoryDocumentActionType(); }

            boolean useInventoryToIncrement = (inventoryDocumentActionType != null && inventoryDocumentActionType.equals(InventoryDocumentActionType.IncrementState));

             // With a related inventory document, the document is read-only only when that
             // inventory is incremented and the entity is unchanged.
             result = !((useInventoryToIncrement) && this.getState().equals(EntityState.Unchanged));
        }
        else
        {  try
            {  boolean isNew = this.isNew();
              List<StatusMarkerDefinition> markers = getStatusMarker();

               boolean isDone = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Realized);
               boolean isSynchronized = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Replicated);

               boolean userIsCreator = (isCurrentUserCreator());

                // Otherwise only the creator may edit, and only while the document is new or
                // neither realized nor replicated. An exception is logged and gives false.
                return (userIsCreator) && ((isNew) || ((!isDone) && (!isSynchronized)));
            }
            catch (Exception e)
            { ExceptionHandler.logException(e, "B\u0142\u0105d podczas wczytywania informacji o tym, czy dokument jest w statusie nowy");  }
        }
         return result;
    }

    public boolean isEveryLineDeleted()
        throws Exception
    { return false; }

    public boolean isHasNoProductScopeWithActionOrConditionsAreSatisfied()
    { return this._hasNoProductScopeWithActionOrConditionsAreSatisfied; }

    public void setHasNoProductScopeWithActionOrConditionsAreSatisfied(boolean hasNoProductScopeWithActionOrConditionsAreSatisfied) { this._hasNoProductScopeWithActionOrConditionsAreSatisfied = hasNoProductScopeWithActionOrConditionsAreSatisfied;  }

    public boolean isInCommunication()
    { return _isInCommunication; }

    public boolean isInProgressDocument() throws Exception
    {
        // A new document skips the previous-status check and is always in progress.
        boolean isDone = !this._isNew && this.isDone();

        // a realized document is still in progress if its previous status was neither realized nor replicated
        if ( isDone )
        {
            List<StatusMarkerDefinition> markers = getPreviousStatusMarker();
            isDone = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Realized);

            boolean isSynchronized = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Replicated);

            isDone = ((isDone) || (isSynchronized));

        }
        return !isDone;
    }

    @Override
    public boolean isInStatus(@Nullable Integer statusId) throws Exception
    { return statusId == null ? this.getIsRealized() : (this._statusId != null && this._statusId.equals(statusId)); }

    public boolean isInventoryDefinitionConsistentWithDocument()
    {
        DocumentDetailLevel inventoryDocumentLavelDetailLevel = this.getDocumentDefinition().getDocumentDetailLevel();
        DocumentDetailLevel inventoryDetailLevel = getInventoryDetailLevel();
        return inventoryDocumentLavelDetailLevel == inventoryDetailLevel;
    }

    public boolean isInventoryValueCorrect()
    {
        BigDecimal documentValue = getDocumentValue();

        // The inventory state must be known. A zero document value passes whatever the stock, e.g.
        // value 0 with stock 0. A value of 50 against a stock of 40 fails.
        boolean inventoryValueCorrect = (this._valueInventoryState != null) &&
                        (documentValue.compareTo(BigDecimal.ZERO) == 0 || this._valueInventoryState.compareTo(documentValue) >= 0);

        // When the document does not work on value inventory, the value is always treated as
        // correct.
        return !this.isWorkingOnValueInventory() || inventoryValueCorrect;
    }

    /// Właściwa inicjalizacja dokumentu tymczasowego
    private static final void initializeInterimDocument_aroundBody40(Document document, JoinPoint jp)
    {
        try
        {
            // The current user becomes creator and owner only where those ids are still null, so
            // ids already assigned are kept.
            document._isNew = true;

            int userId = (ApplicationContext.getInstance()).getApplicationInfo().getUserId();

             if(document._creatorPartySummaryId == null)
                 {  document.setCreatorPartySummaryId(userId);}

              if(document._ownerPartySummaryId == null)
              {   document.setOwnerPartySummaryId(userId);}

              document.initializeSystemCreateDate();
              Date createDate = document.findCreateDate();

              document.setCreateDate(createDate);

              document.initializeDocumentNumber();
              // Must come after the creator id is set above. The time log is built only when a
              // creator id exists, and a document marked new is always in progress.
              document.initializeUserDocumentTimeLog();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }


    /// Właściwa inicjalizacja dokumentu nowego
    private static final void initializeNewDocument_aroundBody42(Document document, JoinPoint joinPoint) {
        try
        {
            // Unlike the interim path, this one does not create the user time log.
            document._isNew = true;
            document.initializeCreatorIdentifier();
            document.initializeSystemCreateDate();

            Date createDate = document.findCreateDate();
             document.setCreateDate(createDate);

            document.initializeDocumentNumber();
            document.caryoverConsumerPromotionAttributesToDocument();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
       }


    /// Tworzy log czasu pracy dla dokumentu w toku
    private static final void initializeUserDocumentTimeLog_aroundBody44( Document document, JoinPoint jp)
    {
        try
        {
            // The time log is created only for in-progress documents with a creator id. Otherwise
            // the field keeps its earlier value.
            boolean shouldBeRandomId = (document.isInProgressDocument() && document._creatorPartySummaryId != null);

            if ( shouldBeRandomId )
            {
                document._userDocumentTimeLog = new UserActivityTimeLog(Integer.valueOf(_entity.getId()), document._documentId, document._creatorPartySummaryId, document._communicationId);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

}
