package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.entity.EntityState;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import mobile.touch.service.SignatureService;
import neon.core.QueryHook;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport,
                                                              IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport,
                                                              DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{  
  private UserActivityTimeLog _userDocumentTimeLog;
  
  protected List<Budget> _budgets;
  protected List<Budget> _productBudgets;
  
  private Integer _productCatalogId;
  private Integer _clientPartySummaryId;
  
  protected DocumentDefinition _documentDefinition;
  
  public boolean _canShowBudgetTypeDialog = true;
  protected Integer _selectedBudgetUseDefinitionId;
  protected Integer _selectedBudgetId;
  
  protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
  
  private List<ProductScope> _productScopeList;
  
  protected Communication _communication;
    
  public boolean didCalculatedScopeList()
  {
    return _didCalculatedScopeList;
  }
  
  boolean _didCalculatedScopeList;

  boolean _didCalculateDefaultHeaderDiscount;
  
  public boolean didCalculateDefaultHeaderDiscount()
  {
    return _didCalculateDefaultHeaderDiscount;
  }
  
  private Map<Pair<Integer, Integer>, Boolean> _scopeTypeForPromotionTypeList = new HashMap<Pair<Integer, Integer>, Boolean>();
  
  private List<ProductScope> _productScopeWithCategoryList;
  private List<SignatureCollection> _signatureCollections;
  private SignatureService _signatureService;
  private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines;
  
  private Document _sourceDocumentForSupplierDocument;
  
  private List<Document> _splittedDocuments = new ArrayList<Document>();
  
  private Integer _documentId;
  protected Integer _documentDefinitionId;
  private String _remarks;
  private boolean _isNew;
  private Integer _linkedEntityId;
  private Integer _linkedEntityElementId;
  private Integer _currencyId;
  private Integer _communicationId;
  private Integer _communicationTaskId;
  private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;
  private Integer _concernsEntityId;
  private Integer _concernsEntityElementId;
  protected CommunicationStep _currentStep;
  private boolean _hasProductScopeDetermineError;

  /**
   * Sprawdza czy w recepturach dokumentow pojawia sie na powiazanym rejestrze wskazany rodzaj roli (documentRoleTypeId)
   */
  public boolean concernsInDocumentConfiguration(Integer sourceRoleTypeId) throws Exception
  { 
    // The checks run in order (inventory role, value inventory role, product scopes, consumer
    // promotion link) and stop at the first match. A null role id can only match through the last
    // check.
    boolean result = false;
    
    if (sourceRoleTypeId != null)
    {
      if (_documentDefinition.getInventoryFromDocumentRoleTypeId() != null)
      {
        result = _documentDefinition.getInventoryFromDocumentRoleTypeId().equals(sourceRoleTypeId);
      }
    }
    
    if (!result && sourceRoleTypeId != null)
    {
      if (_documentDefinition.getValueInventoryFromDocumentRoleTypeId() != null)
      {
        result = _documentDefinition.getValueInventoryFromDocumentRoleTypeId().equals(sourceRoleTypeId);
      }
    }
    
    if (!result)
    {
      if (_productScopeList != null)
      {
        if (sourceRoleTypeId != null)
        {
          // sprawdzam czy jakikolwiek rekord (rejestr) ma rejestr segmentacji o zadanym DocumentRoleTypeId
          for (ProductScope ps : _productScopeList)
          {
            // Only reached once scopes have been determined, because _productScopeList stays null
            // until then. Any single scope whose type carries the requested role is enough.
            if (ps.getProductScopeType().getDocumentRoleTypeId().equals(sourceRoleTypeId))
            {
              result = true;
              break;
            }
          }
        }
      }
    }

    // Only documents with a consumer promotion link can match through a role moved from a
    // contract.
    if (!result && _consumerPromotionDocumentLinkDefinition != null)
    {
      result = isDocumentRoleMovedFromContractRole(sourceRoleTypeId);
    }
    
    return result;
  }
  
  public void copyAttributeValues(Document relatedDocument) throws Exception
  {
    final Map<Integer, AttributeValue> allAttributes = getAllAttributes();
    final Map<Integer, AttributeValue> relatedDocumentAttributes = relatedDocument.getAllAttributes();
    
    copyAttributeValues(allAttributes, relatedDocumentAttributes);
  }
  
  public Document createDocumentForSupplier(Integer supplierPartyRoleId) throws Exception
  {    
    Document document = null;
    
    // Only the Basic stereotype yields a supplier document. For any other stereotype, null is
    // returned and nothing is copied.
    switch (_documentDefinition.getDocumentStereotype())
    {
      case Basic:
        document = new BasicDocument();
        break;
    }
    
    if (document != null)
    {
      // The id is set to 0 before initializeNewDocument so the copy is treated as new rather than
      // as this document.
      document._documentId = 0;
      document.initializeNewDocument();
      // Keeps a reference to the document this supplier copy was created from.
      document._sourceDocumentForSupplierDocument = this;
      document.setDocumentDefinitionId(_documentDefinitionId);
      document.setProductCatalogId(_productCatalogId);
      document.setClientPartySummaryId(_clientPartySummaryId);
      document.setCurrentStep(_currentStep);
      document.setLinkedEntityId(_linkedEntityId); 
      document.setLinkedEntityElementId(_linkedEntityElementId);
      document.setSupplierPartySummaryId(supplierPartyRoleId);
      document.setRemarks(_remarks);
      document.setCurrencyId(_currencyId); 
      document.setCommunicationId(_communicationId);
      document.setCommunication(_communication);
      document.setCommunicationTaskId(_communicationTaskId);
      document.setConcernsEntityId(_concernsEntityId);
      document.setConcernsEntityElementId(_concernsEntityElementId);

      // Budget selection is carried over only when a budget use is chosen. In that case the copy
      // must not ask for a budget type again.
      if (_selectedBudgetUseDefinitionId != null)
      {
        // Ustawiamy rodzaj budzetu i budzet na dokumencie dostawcy
        document.setSelectedBudgetUseDefinitionId(_selectedBudgetUseDefinitionId);
        document.setSelectedBudgetId(_selectedBudgetId);
        
        // Wylaczamy pytanie o budzety na dokumencie dostawcy
        document._canShowBudgetTypeDialog = false;
      }
      
      // Przenoszenie wartosci cech
      copyAttributeValues(document);
    }
    
    return document;
  }
  
  public QueryHook createHookForDocumentAvailableProductDefinition() throws Exception
  {
    final Map<String, String> stringsMap =
        DocumentAvailableProductDefinitionManager.getInstance().prepareDocumentAvailableProductDefinition(_documentDefinitionId,
                                                                                                          _productCatalogId, 1);
            
    // Both keys come from the manager's map. A missing key passes null into the hook.
    String whereDocAvailabilityDefinitionString = stringsMap.get("wheres");
    String joinString = stringsMap.get("joins");
    
    QueryHook queryHook = new QueryHook(joinString, whereDocAvailabilityDefinitionString);
    
    return queryHook;
  }

  /**
   * Clears budget data and refreshes the budget menu.
   */
  public void clearBudgetData() throws Exception
  {
    if (_budgets != null)
    {
      // Lists are emptied before being dropped, so any other holder of the same list also sees it
      // empty.
      _budgets.clear();
      _budgets = null;
    }
    
    if (_productBudgets != null)
    {
      _productBudgets.clear();
      _productBudgets = null;
    }
    // This map is created with the object and only cleared, never set to null.
    _productCategorisationByBudgetType.clear();
    // Refreshed after clearing so the menu reflects that no budgets are loaded.
    setUIShowBudgetMenu();
  }
  
  /**
   * Clears product budgets.
   */
  public void clearProductBudgets() throws Exception
  {
    // Unlike clearBudgetData, this keeps document-level budgets and does not refresh the menu.
    if (_productBudgets != null)
    {
      _productBudgets.clear();
      _productBudgets = null;
    }
    _productCategorisationByBudgetType.clear();
  }
  
  /***
   * Wyzerowanie ilosci na liniach
   */
  public void clearQuantityAllVisibleLines() throws Exception
  {
    if (_onClearQuantityAllVisibleLines != null)
    {
      _onClearQuantityAllVisibleLines.clearQuantity();      
    }
  }
    
  public void deleteUserDocumentTimeLog() throws Exception
  {
    if (_userDocumentTimeLog != null)
    {
      _userDocumentTimeLog.delete();
    }
  }
  
  /**
   * Clears the selected budget data of a new document.
   */
  public void clearSelectedBudgetData() throws Exception
  {
    // Przy nowym dokumencie zerujemy rodzaj budzetu i budzet
    if (isNew())
    {
      // A saved document keeps its budget selection.
      _selectedBudgetUseDefinitionId = null;
      _selectedBudgetId = null;
    }
  }
  
  /**
   * Kasowanie tymczasowych linii segmentacji
   */
  public void clearTempScopeLines() throws Exception
  {
    getDocumentRepository().clearTempScopeLines(null);
  }

  /**
   * Wyznaczenie segmentacji
   */
  public void determineProductScope() throws Exception
  {
    // Temporary scope lines are cleared on every call, even when scopes are already determined.
    clearTempScopeLines();

    // Jesli recepta dokumentu nie wymaga klienta, nie ma potrzeby
    // wyznaczac segmentacji
    if ((_documentDefinition == null) || (_documentDefinition.isClientRequired()))
    {
      // Jezeli lista segmentacji nie zostala jeszcze wyznaczona oraz jest
      // ustawiony klient to wyznaczamy segmentacje
      if ((_didCalculatedScopeList == false) && (_clientPartySummaryId != null))
      {
        ProductScopeRepository productScopeRepository = getProductScopeRepository();

        // Wyznaczenie wszystkich segmentacji
        Map<EntityType, List<ProductScope>> scopesMap = productScopeRepository.determineProductScope(this, _isNew, null);

        // Czy wystapil blad podczas wyznaczania produktow do segmentacji?
        _hasProductScopeDetermineError = productScopeRepository.hasCategoryError();

        // Zapamietanie wyznaczonych segmentacji typu produkt
        _productScopeList = scopesMap.get(EntityType.Product);

        // Czyszczenie pomocniczej kolekcji
        _scopeTypeForPromotionTypeList.clear();

        // Zapamietanie wyznaczonych segmentacji w kontekscie cechy
        _productScopeWithCategoryList = scopesMap.get(EntityType.Attribute);

        // Blokowanie mozliwosci zmiany klienta
        setClientReadOnly();

        _didCalculatedScopeList = true;
      }
    }
    else
    {
      // Marked as done without computing anything. _productScopeList keeps its previous value,
      // which may be null.
      _didCalculatedScopeList = true;
    }
  }
  
  /**
   * Zmienia status dokumentu na zrealizowany
   */
  public void changeStatusToRealized() throws Exception
  {
    final int statusWorkflowDefinitionId = _documentDefinition.getStatusWorkflowDefinitionId();
    final StatusWorkflowRepository statusWorkflowRepository = getStatusWorkflowRepository();

    // Prefers a transition from the current status to one marked Realized. If none exists, it
    // falls back to the first such status in the workflow.
    Integer statusId = statusWorkflowRepository.getNextStatusId(this, getStatusId(), StatusMarkerDefinition.Realized.getValue());

    if (statusId == null)
    {
      statusId = statusWorkflowRepository.getFirstStatusId(this, statusWorkflowDefinitionId, StatusMarkerDefinition.Realized.getValue());
    }

    // When no Realized status is found, the status is left unchanged.
    if (statusId != null)
    {
      setStatusId(statusId);
    }
  }
  
  /**
   *  Czyszcze podpisy wyzacznikow
   */
  @Override
  public void clearSignatures() throws Exception
  {
    if (_signatureCollections != null)
    {
      if (_signatureService == null)
      {
        // Created lazily on first use and reused afterwards.
        _signatureService = new SignatureService(this);
      }
      
      _signatureService.clearSignatures(_signatureCollections);
      
      // Dropped after clearing, so a second call does nothing.
      _signatureCollections = null;
    }
  }
  
  /**
   * Czyszcze wyznaczone segmentacje
   */
  public void clearScopes() throws Exception
  {
    // Scopes are deleted only if they were determined. The flag itself is not reset here.
    if (_didCalculatedScopeList)
    {
      DocumentRepository documentRepository = getDocumentRepository();
      documentRepository.deleteScopes(this);
    }
  }
  
  
  public void clearSplittedDocuments() throws Exception
  {
    _splittedDocuments.clear();
  }
    
  /**
   * Usuwa dokument wraz z powiazanymi wykonaniami zadan i logiem czasu
   */
  public void deleteDocument() throws Exception
  {
    // Task executions and the time log are removed before the document is marked Deleted and
    // persisted.
    CommunicationTaskExecutionRepository cter = new CommunicationTaskExecutionRepository(null);
    cter.deleteTaskExecutionForDocument(_documentId);
    deleteUserDocumentTimeLog();
    setState(EntityState.Deleted);
    persist();
  }
  
}
