package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Binding;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentRoleLinkDefinition;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.task.StatusMarkerRepository;
import mobile.touch.service.BudgetManager;

import neon.core.DynamicColumnsManager;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Encja dokumentu.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport
    implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
    IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider,
    CommandMultiplicationSupport
{
  
  /**
   * The entity id compared with a feature's entity id and used for dynamic column mapping of
   * attributes.
   */
  private static final int AttributeEntityId;
  
  //region Fields
  /**
   * Identyfikator dokumentu.
   */
  private Integer _documentId;
  /**
   * Identyfikator definicje dokumentu.
   */
  protected Integer _documentDefinitionId;
  /**
   * Identyfikator statusu dokumentu.
   */
  private Integer _statusId;
  /**
   * Identyfikator ostatniego statusu dokumentu.
   */
  private Integer _lastStatusId;
  /**
   * Lista dostępnych cenników.
   */
  private final Map<Integer, PriceListCollection> _priceListCollectionMap = new HashMap<Integer, PriceListCollection>();
  /**
   * Czy dokument powstał właśnie został utworzony.
   */
  private boolean _isNew;
  /**
   * Definicja dokumentu.
   */
  protected DocumentDefinition _documentDefinition;
  /**
   * Lista budżetów dokumentu.
   */
  protected List<Budget> _budgets;
  /**
   * Lista budżetów dla produktów dokumentu.
   */
  protected List<Budget> _productBudgets;
  /**
   * Bieżący budżet produktu.
   */
  private Budget _currentProductBudget;
  /** Flaga definiująca edycję niezależną od zmian statusu. */
  private Boolean _forceEditableDocument;
  /** Id encji powiązanej z dokumentem */
  private Integer _linkedEntityId;
  /** Id o typie mapowanym na _linkedEntityId */
  private Integer _linkedEntityElementId;
  /** Promocja która jest powiązana z dokumentem */
  private ConsumerPromotion _linkedConsumerPromotion;
  /** Definicja powiązania promocji konsumenckiej z dokumentem */
  private ConsumerPromotionDocumentLinkDefinition _consumerPromotionDocumentLinkDefinition;
  /** Rabat nagłówkowy wyliczony na podstawie promocji indywidualnej */
  BigDecimal _headerDiscountFromConsumerPromotion;
  /** Czy odziedziczono wartości atrybutów na dokument z powiązanej promocji */
  private boolean _caryoverConsumerPromotionAttributesToDocumentHandled;
  /** Typ elementu wymiaru produktu dla budżetu wybranego w ustawieniu budżetowym. */
  private BudgetDimensionElementType _selectedBudgetStateDimensionElementType;
  /**
   * Mapowanie identyfikatora atrybutu na identyfikator nazwy dynamicznej kolumny w repozytorium atrybutów.
   */
  private String _selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping;
  /**
   * Procentowy stan budżetu dla pozycji dokumentu, wybranego w definicji atrybutu budżetu.
   */
  private Map<Integer, BigDecimal> _selectedBudgetStateInPseudoValues;
  /**
   * Stan budżetu dla wartości atrybutu, wybranego w ustawieniu budżetowym.
   */
  private Map<Integer, BigDecimal> _attributeEntryWithBudget;
  /**
   * Kategoryzacja produktów względem typu budżety i typu produktu.
   */
  protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
  /** Definicja dokumentu do którego dokument jest realizowany */
  private DocumentDefinition _relatedInventoryDocumentType;
  //endregion
  
  protected void refreshAttributesBehavior()
  {
    
  }

  
  /**
   * Sprawdza czy dokument ma zostać zablokowany do edycji na podstawie statusu i realizacji dokumentu
   * 
   * @return dokument zablokowany
   * @throws Exception
   */
  protected boolean isDocumentBlock()
      throws Exception
  {
    // jeżeli poprzedni status jest równy obecnemu statusowi i dokument jest zrealizowany to blokujemy
    return (_lastStatusId != null && _lastStatusId.equals(_statusId) && getIsRealized());
  }
  
  /**
   * Sprawdza czy modyfikacja pozycji dokumentu spełnia rule-set.
   * 
   * @return Czy rule-set zatwierdzony.
   * @throws LibraryException
   *         Wyjątek techniczny.
   */
  protected boolean isDocumentLineModificationRuleSetMet()
      throws LibraryException
  {
    // This is false when there is no definition, no rule-set id or no loaded rule set. A missing
    // rule set means not met, unlike for price lists.
    boolean ruleSetMet = false;

    if (_documentDefinition != null)
    {
      Integer ruleSetId;

      //  Pobranie identyfikatora rule-setu.
      ruleSetId = _documentDefinition.getDocumentLineModificationRuleSetId();
      
      if (ruleSetId != null)
      {
        //  Określenie zachowania dla rule-setu.
        RuleSet ruleSet;

        ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);

        if (ruleSet != null)
        {
          ruleSetMet = ruleSet.evaluate(this);
        }
      }
    }
    
    return ruleSetMet;
  }

  /**
   * Sprawdza czy edycja dokumentu spełnia rule-set.
   * 
   * @return Czy rule-set zatwierdzony.
   * @throws LibraryException
   *         Wyjątek techniczny.
   */
  protected boolean isDocumentModificationRuleSetMet()
      throws LibraryException
  {
    // This is false when there is no definition, no rule-set id or no loaded rule set.
    boolean ruleSetMet = false;

    if (_documentDefinition != null)
    {
      Integer ruleSetId;

      // Pobranie identyfikatora rule-setu.
      ruleSetId = _documentDefinition.getDocumentModificationRuleSetId();
      
      if (ruleSetId != null)
      {
        RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
       
        if (ruleSet != null)
        {
          ruleSetMet = ruleSet.evaluate(this);
        }
      }
    }
    
    return ruleSetMet;
  }

  /**
   * Metoda sprawdza, czy rola dokumentu została przeniesiona z roli umowy na ten dokument.
   * 
   * @param documentRoleTypeId
   *          Id typu roli dokumentu.
   * @return Czy rola umowy została przeniesiona na dokument.
   * @throws Exception
   */
  protected boolean isDocumentRoleMovedFromContractRole(Integer documentRoleTypeId)
      throws Exception
  {
    boolean isMovedFromContractRole = false;

    if ((_consumerPromotionDocumentLinkDefinition != null) &&
        (_consumerPromotionDocumentLinkDefinition.getDocumentRoleLinkDefinition() != null))
    {
      Iterator<ConsumerPromotionDocumentRoleLinkDefinition> iterator =
          _consumerPromotionDocumentLinkDefinition.getDocumentRoleLinkDefinition().iterator();

      // The loop stops at the first matching role. Each link definition's role type id must be
      // non-null, since equals is called on it. A null argument never matches.
      while (isMovedFromContractRole == false && iterator.hasNext())
      {
        ConsumerPromotionDocumentRoleLinkDefinition consumerPromotionDocumentRoleLinkDefinition =
            iterator.next();

        isMovedFromContractRole = consumerPromotionDocumentRoleLinkDefinition
            .getDocumentRoleTypeId().equals(documentRoleTypeId);
      }
    }

    return isMovedFromContractRole;
  }

  /**
   * Metoda sprawdza, czy istnieje powód do tego aby wymusić edycję dokumentu.
   * @return Czy wymusić edycję dokumentu.
   */
  protected boolean isForcedEditable()
  {
    // A null flag counts as not forced.
    return (_forceEditableDocument != null && _forceEditableDocument == true);
  }

  /**
   * Czy dokument korzysta z zarządzania stanem magazynowym.
   * @return {@code true} jeśli dokument korzysta z zarządzania stanem magazynowym instancji magazynu
   * @throws Exception wyjątek techniczny
   */
  protected boolean isWorkingOnAnyInstanceInventory() throws Exception{
    Integer inventoryTypeId;
    boolean isInventoryInstanceRequired = false;

    // _documentDefinition must be non-null. The value inventory type is checked only when the
    // inventory type does not already require an instance. For example, inventory type 1 requiring
    // an instance returns true without looking at the value type.
    if ((inventoryTypeId = _documentDefinition.getInventoryTypeId()) != null)
    {
      InventoryType inventoryType = InventoryType.find(inventoryTypeId);
      isInventoryInstanceRequired = inventoryType != null && inventoryType.isInventoryInstanceRequired();
    }

    if (!(isInventoryInstanceRequired) && (inventoryTypeId = _documentDefinition.getValueInventoryTypeId()) != null)
    {
      InventoryType valueInventory = InventoryType.find(inventoryTypeId);
      isInventoryInstanceRequired = valueInventory != null && valueInventory.isInventoryInstanceRequired();
    }

    return isInventoryInstanceRequired;
  }
  
  /**
   * Ładuje dostępne cenniki na podstawie rule-setów.
   * 
   * @param document
   *        Dokument, z którego pobierana jest definicja dokumentu.
   * @throws Exception
   *         Wyjątek techniczny.
   */
  protected void loadAvailablePriceListCollection(Document document)
      throws Exception
  {
    Integer documentDefinitionId;

    documentDefinitionId = document.getDocumentDefinitionId();

    // Rule sets are evaluated against this document. The argument only supplies the definition id.
    loadAvailablePriceListCollection(this, documentDefinitionId);
  }

  /**
   * Ładuje dostępne cenniki na podstawie rule-setów.
   * 
   * @param documentDefinitionId
   *        Identyfikator definicji dokumentu.
   * @throws Exception
   *         Wyjątek techniczny.
   */
  protected void loadAvailablePriceListCollection(Document document, Integer documentDefinitionId)
      throws Exception
  {
    
    //  Sprawdzenie w cache czy pobrane dane dla danej definicji dokumentu.
    if (_priceListCollectionMap.containsKey(documentDefinitionId) == false)
    {
      Map<Integer, PriceListCollection> priceListRuleSetCollection;
      PriceListCollection documentPriceList;
      PriceListRepository priceListRepository;

      priceListRepository = getPriceListRepository();

      //  Pobranie rule setów.
      priceListRuleSetCollection = priceListRepository.
          loadPriceListRuleSetCollection(documentDefinitionId);

      //  Utworzenie nowej kolekcji przechowującej dostępne listy cenowe.
      documentPriceList = new PriceListCollection();

      //  Pobranie rule-setów do zweryfikowania i pobrania dostępnych dla tej definicji dokumentu definicji cenników.
      for (Entry<Integer, PriceListCollection> priceListRuleSetEntry : priceListRuleSetCollection.entrySet())
      {
        boolean isValid;

        int ruleSetId = priceListRuleSetEntry.getKey();
        RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
        // A rule set id with no loaded rule set is treated as passing, so its price lists are
        // offered.
        isValid = true;

        if (ruleSet != null)
        {
          // This is evaluated against the passed document, while the result is cached in this
          // document's map.
          isValid = ruleSet.evaluate(document);
        }

        if (isValid)
        {
          for (PriceList priceList : priceListRuleSetEntry.getValue())
          {
            // A price list allowed by several rule sets is added once, judged by PriceList
            // equality.
            if (documentPriceList.contains(priceList) == false)
            {
              documentPriceList.add(priceList);
            }
          }
        }
      }

      //  Dodanie kolekcji do puli.
      _priceListCollectionMap.put(documentDefinitionId, documentPriceList);
    }
  }
  
  /**
   * Ładuje dostępne cenniki na podstawie rule-setów.
   * @throws Exception
   *         Wyjątek techniczny.
   */
  protected void loadAvailablePriceListCollection()
      throws Exception
  {
    // Czyszczenie dostępnych cenników.
    _priceListCollectionMap.clear();
    
    // Clearing first forces every definition id to be reloaded, bypassing the cache.
    loadAvailablePriceListCollection(this);
  }
  
  /**
   * Ładuje budżety dla produktów.
   * @throws Exception Wyjątek techniczny.
   */
  protected void loadBudgetsForProduct(Integer productId, SalesPromotionGiftType giftType)
      throws Exception{
    List<Budget> budgetsForProduct;
    BudgetRepository budgetRepository;

    budgetRepository = getBudgetRepository();
    // Cleared first so that a product with no budgets leaves no budget from a previously loaded
    // product as current.
    _currentProductBudget = null;
    budgetsForProduct = budgetRepository.loadBudgets(this, productId, giftType,true);
    if (budgetsForProduct != null && !budgetsForProduct.isEmpty())
    {
      //W przypadku gdyby więcej niż jeden budżet zwróciło to aplikacja jako bieżący bierze pod uwagę tylko jeden.
      _currentProductBudget = budgetsForProduct.get(0);
      if(_productBudgets == null)
      {
        // The list is copied so that later additions do not change the list returned by the
        // repository.
        _productBudgets = new ArrayList<Budget>(budgetsForProduct);
        for (Budget item : budgetsForProduct)
        {
          // Categorisation is added in both branches for every returned budget, even one already
          // in _productBudgets. Loading the same product twice records its id twice.
          addProductCategorisation(productId, item);
        }
      }
      else
      {
        for (Budget item : budgetsForProduct)
        {
          addProductCategorisation(productId, item);
          // Duplicate budgets are skipped by Budget equality, while their categorisation is still
          // recorded above.
          if(!_productBudgets.contains(item))
            _productBudgets.add(item);
        }
      }
    }
  }
  
  /**
   * Ustawia informację o zawartości per stan magazynu oraz handluje stan dokumentu.
   * @param valueInventoryType Typ stanu magazynu
   * @return czy istnieje przypisanie stanu magazynowego do roli partnera
   * @throws Exception Wyjątek techniczny.
   */
  protected boolean loadValueInventoryTypeData(InventoryType valueInventoryType)
      throws Exception{
    
    final Integer valueInventoryEntityId;
    Integer valueInventoryEntityElementId;
    Integer valueInventoryFromDocumentRoleTypeId;
    PartyRole partyRole;
    Integer partyRoleTypeId;
    Integer valueInventoryTypeId;
    // This is true when no role type is configured or no party role is found. It is false only
    // when the assignment check fails.
    boolean retValue = true;
    
    //pobieramy id typu roli dokumentu, w której się zatrzymuje dokument z definicji dokumentu, z którego stan jest wyliczany
    valueInventoryFromDocumentRoleTypeId = _documentDefinition.getValueInventoryFromDocumentRoleTypeId();
    
    if(valueInventoryFromDocumentRoleTypeId != null){
    
      partyRole = findPartyRole(valueInventoryFromDocumentRoleTypeId);
      
      if(partyRole != null){
        
        //pobieramy id typu roli partnera, w którym zatrzymał się dokument 
        partyRoleTypeId = partyRole.getPartyRoleTypeId();
        
        //pbieramy id typu stanu magazynowego, od którego liczony będzie stan aktualny magazynu
        valueInventoryTypeId = valueInventoryType.getInventoryTypeId();
        
        //sprawdzamy, czy przypisanie stanu magazynowego do tej roli - w tym, czy jest aktywne
        retValue = checkIfAssignmentExists(partyRoleTypeId, valueInventoryTypeId);
        
        if(retValue == true){
          // id partnera, dla którego liczony jest stan
          valueInventoryEntityElementId = partyRole.getPartyId();
          valueInventoryEntityId = EntityType.Party.getValue();
  
          // The type, entity and element ids are all set before the state is loaded, and only when
          // an assignment exists.
          setValueInventoryTypeId(valueInventoryTypeId);
          setValueInventoryEntityId(valueInventoryEntityId);
          setValueInventoryEntityElementId(valueInventoryEntityElementId);
  
          loadValueInventoryState();
        }
      }
      else{
        // Only the element id is cleared here. The type id and entity id keep their previous
        // values.
        setValueInventoryEntityElementId(null);
      }
    }
    
    return retValue;
    
  }
  
  
  /**
   * Uruchamia zdarzenie onPropertyChanged dla właściwości ze sformatowaną wartością i kolorem dokumentu.
   * @throws Exception wyjątek techniczny.
   */
  protected void notifyDocumentValueChanged() throws Exception
  {
    String formattedDocumentValue = getUIDisplayValue();
    int documentColor = getUIDisplayValueColor();
    // The property names passed here are the names observers receive. Both notifications are sent
    // after both values are computed.
    onPropertyChange("UIDisplayValue", formattedDocumentValue);
    onPropertyChange("UIDisplayValueColor", documentColor);
  }
  
  /**
   * Sprawdza czy kontrola stanu magazynowego dla dokumentu może być wykonywana
   *
   * @return {@code true} jeśli kontrola stanu magazynowego może być wykonywana, {@code false} w przeciwnym wypadku
   */
  protected boolean shouldControlValueInInventory()
  {
    boolean hasValueInventoryStateVerification = hasValueInventoryStateVerification();
    InventoryDocumentActionType actionType = getDocumentDefinition().getValueInventoryDocumentActionType();
    boolean hasDecrementingAction = actionType != null &&
                                    actionType.equals(InventoryDocumentActionType.DecrementState);

    boolean isSupplierInventoryState = isSupplierInventoryState();
    // For example, with verification on, an IncrementState action and a non-supplier state, this
    // returns false. With DecrementState, it returns true.
    return hasValueInventoryStateVerification && (hasDecrementingAction || isSupplierInventoryState);
  }
  
  @Override
  protected void reloadBudgetTypeWithAttributeForDimension(Integer attributeId) throws Exception
  {
    // Czy definicja dokumentu generuje budżety dla atrybutu, którego zmieniono wartość ?
    // Dokument musi być zainteresowany wybraną wartościa oraz posiadać budżety stworzone dla zdefiniowanych wymiarów
    if (usesBudgets())
    {
      //  Jeżeli dokument posiada budżety to jest to dokument wczytany z bazy więc znajdziemy i zaktualizujemy
    if (_budgets != null && !_budgets.isEmpty())
    {
      // pobranie wymiaru dla którego atrybut został przypisany
      BudgetDimensionType budgetDimensionType = _attributesForDimensions.get(attributeId);

    //  Jeżeli dokument nie posiada budżetów, tworzona jest pusta lista.
    if (_budgets == null)
    {
        _budgets = new ArrayList<Budget>();
    }
      // zaktualizowanie atrybutów dla wymiarów
      BudgetManager.reloadBudgetsWithAttributeForDimension(this, _budgets, attributeId, budgetDimensionType);

      // A change on the Structure dimension also reloads product budgets.
      if(budgetDimensionType == BudgetDimensionType.Structure)
        loadBudgetsForProducts();
    }
      // dokument jest dopiero tworzony więc należy wygenerować na podstawie definicji budżetu dla różnych wartości atrybutu
      else if (_isNew)
      {
        // A new document without budgets builds them from the budget definitions. A loaded
        // document with an empty budget list gets nothing here.
        loadBudgetData();
      }
    }
  }
  
  /**
   * Obsługa przypisania roli partnera do roli dokumentu, która nie jest rolą stereotypową.<br>
   * Ładuje stan magazynowy dla dokumentu, jeśli rola dokumentu jest rolą, z której wyliczany jest stan magazynowy.
   * @param documentRoleTypeId Typ roli dokumentu.
   * @throws Exception Wyjątek techniczny.
   */
  void handlePartyRoleInNonStereotypeDocumentRole(Integer documentRoleTypeId) throws Exception{
    
    Integer valueInventoryFromDocumentRoleTypeId = _documentDefinition.getValueInventoryFromDocumentRoleTypeId();
    
    // Inventory is loaded only when the assigned role is the one the value inventory is computed
    // from.
    if (Binding.objectsEqual(documentRoleTypeId, valueInventoryFromDocumentRoleTypeId))
      loadValueInventory();
  }
  
  /**
   * Ładuje definicję powiązania promocji konsumenckiej z dokumentem.
   * @throws Exception Wyjątek techniczny.
   */
  void loadConsumerPromotionDocumentLinkDefinition()
      throws Exception{
    //  Pobranie warunków rozliczania promocji.
    if (_consumerPromotionDocumentLinkDefinition == null)
    {
      // If the repository returns null, the field stays null and the next call queries again.
      ConsumerPromotionRepository consumerPromotionRepository;
      ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition;
      
      consumerPromotionRepository  = (ConsumerPromotionRepository) 
          RepositoryFactory
              .getInstance().getEntityRepository(EntityType.ConsumerPromotion.getValue());
      
      consumerPromotionDocumentLinkDefinition  = 
          consumerPromotionRepository.getDocumentLinkDetails(_linkedEntityElementId, _documentDefinitionId);
      
      _consumerPromotionDocumentLinkDefinition = consumerPromotionDocumentLinkDefinition;
    }

  }
  
  /**
   * Sprawdza, czy obie akcje są ustawione (różne od braku akcji) i sobie równe.
   */
  private boolean actionsSetEqual(InventoryDocumentActionType actionType, InventoryDocumentActionType valueInventoryActionType){
    
    // Null and NoAction both count as unset. For example, DecrementState with DecrementState gives
    // true, and NoAction with NoAction gives false.
    boolean actionTypeChoosen = actionType != null &&
        actionType.equals(InventoryDocumentActionType.NoAction) == false;
    boolean valueInventoryActionTypeChoosen = valueInventoryActionType != null &&
        valueInventoryActionType.equals(InventoryDocumentActionType.NoAction) == false;
    
    return actionTypeChoosen && valueInventoryActionTypeChoosen && actionType.equals(valueInventoryActionType);
    
  }
  
  /**
   * Dodaje komunikat walidacyjny do listy komunikatów.
   * 
   * @param messages
   *        Lista komunikatów.
   * @param validationMessage
   *        Tekst komunikatu.
   */
  private void addErrorValidation(List<ValidationInfo> messages,
      String validationMessage)
  {
    ValidationInfo validationInfo;

    validationInfo = new ValidationInfo();
    // Messages added through this method always have the Error type.
    validationInfo.setValidationType(ValidationType.Error);
    validationInfo.setMessage(validationMessage);

    messages.add(validationInfo);
  }
  
  /**
   * Dodaje informację o kategoryzacji produktów względem budżetu
   * @param productId identyfikator produktu dla którego został zwrócony budżet
   * @param budget budżet produktu
   */
  private void addProductCategorisation(Integer productId, Budget budget)
  {
    BudgetType budgetType = budget.getBudgetType();
    BudgetDimensionElementType dimensionElementTypeForProductDimension = budgetType
        .getDimensionElementTypeFor(BudgetDimensionType.Product);
    // Only budgets whose product dimension is ProductTypeCategory are recorded. For example,
    // product 7 with a budget whose product element id is 3 gives map[budgetType][3] = [7].
    if (dimensionElementTypeForProductDimension != null &&
        dimensionElementTypeForProductDimension == BudgetDimensionElementType.ProductTypeCategory)
    {
      Map<Integer, List<Integer>> budgetCategorisation = _productCategorisationByBudgetType.get(budgetType);
      if (budgetCategorisation == null)
      {
        budgetCategorisation = new HashMap<Integer, List<Integer>>();
        _productCategorisationByBudgetType.put(budgetType, budgetCategorisation);
      }
      Integer productEntityElementId = budget.getProductEntityElementId();
      List<Integer> productsForCategory = budgetCategorisation.get(productEntityElementId);
      if (productsForCategory == null)
      {
        productsForCategory = new ArrayList<Integer>();
        budgetCategorisation.put(productEntityElementId, productsForCategory);
      }
      // There is no duplicate check, so the list can hold the same product id more than once.
      productsForCategory.add(productId);
    }
  }
  
  private void appendSecondRefreshElement() {
    RefreshElement fakeRefreshElement = new RefreshElement();
    HashMap<String, Integer> changes = new HashMap<>();
    // This is the neon.core EntityType, fully qualified because the mobile.touch EntityType is
    // imported under the same simple name.
    fakeRefreshElement.setEntityId(neon.core.entity.EntityType.Entity.getValue());
    fakeRefreshElement.setEntityKey(_documentId);
    // The key mapping name must match the key put into the changes map below.
    fakeRefreshElement.setEntityKeyMapping("EntityId");
    changes.put("EntityId",  _documentId);
    fakeRefreshElement.setChanges(changes);
    
    // The change type follows the current entity state, so the element reports the same kind of
    // change as the document.
    RefreshElement.ChangeType changeType = entityStateToChangeType();
    fakeRefreshElement.setChangeType(changeType);
    RefreshManager.getInstance().addRefreshElement(fakeRefreshElement);
  }
  
  /**
   * Dla definicji budżetu wybranej na podstawie ustawienia budżetowego oblicza stan z budżetu (w procentach i w jednostkach)
   * dla wszystkich produktów (które mają budżet) i ich atrybutów (które mają budżet)
   * @throws Exception Wyjątek techniczny.
   */
  private void calculateSelectedBudgetStateInPseudoValues() throws Exception
  {
    // This is computed once. The map is assigned before any lookup, so if the setting path or the
    // budget type is missing, the empty map stays and later calls return at once without querying
    // again.
    if (_selectedBudgetStateInPseudoValues == null)
    {
      _selectedBudgetStateInPseudoValues = new HashMap<Integer, BigDecimal>();

      BudgetRepository repository = getBudgetRepository();

      Integer settingPath = getSelectedBudgetValueEditionVisibilityParamValue();
      if (settingPath != null)
      {
        Integer selectedBudgetTypeId = getSelectedBudgetTypeId(settingPath);
        BudgetType selectedBudgetType = getProductBudgetMinUseDefinitionForBudgetType(selectedBudgetTypeId);
        if (selectedBudgetType != null)
        {
          BudgetDimensionElementDefinition productDimensionElementDefinition = selectedBudgetType
              .getDimensionElementDefinitionForProductDimension();
          _selectedBudgetStateDimensionElementType = productDimensionElementDefinition.getBudgetDimensionElementType();

          // A null element type here throws a NullPointerException, since a switch on an enum
          // dereferences it. productDimensionElementDefinition must also be non-null, or the line
          // above it fails first.
          switch (_selectedBudgetStateDimensionElementType)
          {
            case PropertyValue:
              Integer featureEntityId = productDimensionElementDefinition.getFeatureEntityId();
              // featureEntityId is an Integer compared with an int, so it is unboxed. It must not
              // be null at this point. A PropertyValue feature of any other entity leaves both
              // result maps untouched.
              if (featureEntityId == AttributeEntityId)
              {
                //  Gdy cecha w słowniku dotyczy atrybutu musimy obliczyć notowania budżetów ze wszystkich tych wartość atrybutów dla 
                //  produktów dokumentu zarówno z budżetem jak i bez
                Integer attributeId = productDimensionElementDefinition.getFeatureEntityElementId();
                // Kept so rows can be matched to the attribute's dynamic column.
                _selectedBudgetStateDimensionElementTypeAttributeDynamicColumnMapping = 
                    DynamicColumnsManager.getDynamicColumnIdMapping(AttributeEntityId, attributeId);

                Map<Integer, Map<Integer, BigDecimal>> productWithBudgetsIds = new HashMap<Integer, Map<Integer, BigDecimal>>();
                Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithBudgetCollection = new HashMap<Integer, Map<Integer, Map<Integer, BigDecimal>>>();
                Map<Integer, Map<Integer, BigDecimal>> productWithoutBudgetsIds = new HashMap<Integer, Map<Integer, BigDecimal>>();
                Map<Integer, Map<Integer, Map<Integer, BigDecimal>>> attributeValueWithoutBudgetCollection = new HashMap<Integer, Map<Integer, Map<Integer, BigDecimal>>>();

                List<BudgetType> budgetList = new ArrayList<BudgetType>();
                budgetList.add(selectedBudgetType);

                // The four maps are filled by the repository call. Only the with-budget attribute
                // values of the selected budget type are read afterwards, and the rest are
                // discarded.
                if (repository.getProductAndAttributeValuesWithBudget(budgetList, productWithBudgetsIds,
                    attributeValueWithBudgetCollection,
                    productWithoutBudgetsIds, attributeValueWithoutBudgetCollection, this))
                {
                  Map<Integer, Map<Integer, BigDecimal>> attributeValueBudget = attributeValueWithBudgetCollection
                      .get(selectedBudgetType.getBudgetTypeId());
                  if (attributeValueBudget != null)
                  {
                    // For this element type the result goes into _attributeEntryWithBudget, not
                    // into _selectedBudgetStateInPseudoValues, which stays empty.
                    _attributeEntryWithBudget = attributeValueBudget.get(attributeId);
                  }
                }
              }
              break;

            default:
              // A null or empty result leaves the cached map empty, and it is not retried.
              Map<Integer, BigDecimal> result = repository.getProductsBudget(selectedBudgetType, this);

              if (result != null && !result.isEmpty())
              {
                _selectedBudgetStateInPseudoValues.putAll(result);
              }
              break;
          }
        }
      }
    }
  }
  
  
  /**
   * Sprawdza czy możliwa jest modyfikacja danych nagłówka dla dokumentu realizowanego
   * @return możliwa edycja
   * @throws Exception
   */
  private boolean canModifyHeaderInRelatedInventoryDocument() throws Exception
  {
    // This is true only when a related definition is configured, this document increments while
    // the related one decrements, the source status is found, and that status has the Realized
    // marker.
    boolean retValue = false;

    // pobranie Id dokumentu realizowanego i Id definicji dokumentu realizowanego
    Integer relatedInventoryDocumentTypeId = _documentDefinition.getRelatedInventoryDocumentTypeId();
    Integer relatedOriginalDocumentId = getRelatedInventoryDocumentId();

    if (relatedInventoryDocumentTypeId != null)
    {
      // The related definition is loaded once and kept. Later changes to the configured type id
      // are not picked up.
      if (_relatedInventoryDocumentType == null)
      {
        // Załadowanie definicji dokumentu z listy realizowanych dokumentów
        _relatedInventoryDocumentType = DocumentDefinition.find(relatedInventoryDocumentTypeId);
      }

      // sprawdzenie czy zachodzi relacja pomiędzy dokumentami
      if (isRelationWithOriginalDocumentCorrect(_documentDefinition,
          InventoryDocumentActionType.IncrementState,
          _relatedInventoryDocumentType, InventoryDocumentActionType.DecrementState))
      {
        // Pobranie Id statusu dokumentu realizowanego
        DocumentRepository documentRepository = getDocumentRepository();

        // A null status ends the check with false.
        Integer sourceDocumentStatusId = documentRepository.getDocumentStatus(relatedOriginalDocumentId);

        if (sourceDocumentStatusId != null)
        {
          // Pobranie Id definicji workflow statusu dla dokumentu realizowanego
          Integer statusWorkflowDefinitionId = documentRepository.
              getStatusWorkflowDefinition(_relatedInventoryDocumentType.getDocumentDefinitionId());

          // Pobranie definicji flagi status dla statusu dokumentu realizowanego
          StatusMarkerRepository statusMarkerRepository = getStatusMarkerRepository();
          List<StatusMarkerDefinition> statusMarkers = statusMarkerRepository.getStatusMarkerList(sourceDocumentStatusId, statusWorkflowDefinitionId);

          // sprawdzenie czy status dokumentu realizowanego ma oznaczenie realizacji
          retValue = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Realized);
        }
      }
    }
    
    return retValue;
  }
  
  /**
   * Sprawdza i rozpina wartość atrybutów (również promocji imiennej) z promocji konsumenta.
   * @throws Exception Wyjątek techniczny.
   */
  private void caryoverConsumerPromotionAttributesToDocument()
      throws Exception
  {
    // This runs once per document. The handled flag is also set when the linked entity is not a
    // consumer promotion.
    if (_linkedEntityId != null && _linkedEntityElementId != null &&
        _caryoverConsumerPromotionAttributesToDocumentHandled == false)
    {
      if (_linkedEntityId.equals(EntityType.ConsumerPromotion.getValue()))
      {
        Map<Integer, AttributeValue> valuesFromDocument;
        Map<Integer, AttributeValue> valuesFromPromotion;
        AttributeSupportBaseRepository attributeSupportBaseRepository;
        ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition;

        // This must run before the promotion's attributes are read below.
        loadLinkedConsumerPromotion();

        valuesFromDocument = getAllAttributes();
        valuesFromPromotion = _linkedConsumerPromotion.getAllAttributes();

        attributeSupportBaseRepository = getAttributeSupportBaseRepository();
        attributeSupportBaseRepository.mergeAttributes(valuesFromDocument, valuesFromPromotion);

        consumerPromotionDocumentLinkDefinition = getConsumerPromotionSettlement().getLinkDefinition();
        if (consumerPromotionDocumentLinkDefinition != null)
        {
          Integer headerDiscountAttributeId;
          headerDiscountAttributeId = consumerPromotionDocumentLinkDefinition.getHeaderDiscountAttributeId();

          if (headerDiscountAttributeId != null)
          {
            AttributeValue attributeValue;
            BigDecimal headerDiscount;

            // The header discount is read from the promotion's attributes, not from the
            // document's.
            attributeValue = valuesFromPromotion.get(headerDiscountAttributeId);
            if (attributeValue != null && attributeValue.getValueAsString() != null)
            {
              // The text must parse as a BigDecimal, or a NumberFormatException is thrown. The
              // handled flag is then not set, so the carry-over runs again on the next call.
              headerDiscount = new BigDecimal(attributeValue.getValueAsString());
              _headerDiscountFromConsumerPromotion = headerDiscount;
            }
          }
        }

        //  Przygotowanie rabatów pozycyjnych nagłówka na podstawie promocji indywidualnej.

        prepareToCarryOverItemDiscount(_linkedConsumerPromotion);

        // Set last, so that a failure in any step above leaves the carry-over to be retried.
        _caryoverConsumerPromotionAttributesToDocumentHandled = true;
      }
      else
      {
        _caryoverConsumerPromotionAttributesToDocumentHandled = true;
      }
    }
  }
}
