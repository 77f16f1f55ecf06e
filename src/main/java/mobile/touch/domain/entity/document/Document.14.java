package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.ValidationType;
import zallatia.controls.imagereview.PhotoHistoryContextType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.component.basicdocument.ValidatorValidationPlace;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.PriceListRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.entity.PhotoHistoryContext;

/**
 * Base class for documents. The lint suppression allows plain HashMaps with Integer keys, such as
 * the price list cache, instead of the Android sparse array types.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport 
  implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, 
             IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport,
             DerivedDocumentSupport, CommandMultiplicationProvider,
             CommandMultiplicationSupport
{
  private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetDimensionElementType;
  private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$consumerpromotion$ConsumerPromotionDocumentVerificationMode;
  private static int[] $SWITCH_TABLE$mobile$touch$repository$document$DocumentRoleType;

  private static final String ObjectSettlementFilterText;
  
  protected Integer _documentDefinitionId;
 
  private Date _plannedDispatchDate;
  private Integer _prevStatusId;
  private Integer _previousSupplierPartySummaryId;
  /** Zbiory definicji cennika według identyfikatora definicji dokumentu. */
  private final Map<Integer, PriceListCollection> _priceListCollectionMap = new HashMap<Integer, PriceListCollection>();
  private ValidatorDefinition _productInstanceInInventoryValidatorDefinition;
  private ValidatorDefinition _settledObjectsQuantityValidatorDefinition;
  private ValidatorDefinition _settledObjectsValidatorDefinition;
  private List<Integer> _positionsSupplierList;
  protected Map<BudgetType, Map<Integer, List<Integer>>> _productCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
  protected ProductScopeCategoryManager _productScopeCategoryManager;
  /**
   * Lista zakresów produktowych podpinanych do dokumentu.
   */
  private List<ProductScope> _productScopeList;
  private ProductScopeAction _productScopeAction;
  private List<ProductScope> _productScopeWithCategoryList;
  private boolean _productScopeSummaryHasBusinessCommand;
  
  private PriceListRepository _priceListRepository;
  private Map<Pair<Integer, Integer>, Boolean> _scopeTypeForPromotionTypeList = new HashMap<Pair<Integer, Integer>, Boolean>();
  private ProductRepository _productRepository;
  private PartyRoleRepository _partyRoleRepository;
  private Integer _creatorPartySummaryId;
  private Integer _clientPartySummaryId;
  private Integer _supplierPartySummaryId;
  private Integer _ownerPartySummaryId;
  private OnChooseBudgetType _onChooseBudgetType;
  
  private Integer _documentId;
  private Integer _productCatalogId;

  public ValidatorDefinition getProductInstanceInInventoryValidatorDefinition()
  {
    // Built once and then reused, so the message from getProductInstanceValidationMessage is read
    // only on first access.
    if (this._productInstanceInInventoryValidatorDefinition == null)
    {
      this._productInstanceInInventoryValidatorDefinition = new ValidatorDefinition(
        ValidationType.Error,
        true,
        DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME,
        this.getProductInstanceValidationMessage(), 0);
    }
    
    return this._productInstanceInInventoryValidatorDefinition;
  }

  /**
   * Walidator ilości rozliczanych obiektów promocji konsumenckiej
   * @return walidator
   * @throws Exception
   */
  public ValidatorDefinition getObjectQuantitySettlementValidatorDefinition() throws Exception
  {
    ValidatorValidationPlace validatorValidationPlace;
    
    // Built only on the first call that finds a settlement, a link definition and a verification
    // mode. Until then every call queries getConsumerPromotionSettlement again and returns null.
    // Once built, later changes to the link definition are not reflected.
    if (this._settledObjectsQuantityValidatorDefinition == null)
    {
      
      ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
      
      if (consumerPromotionSettlement != null)
      {
        ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition = 
          consumerPromotionSettlement.getLinkDefinition();
      
        if (consumerPromotionDocumentLinkDefinition != null)
        {
          if (consumerPromotionSettlement != null)
          { 
            ConsumerPromotionDocumentVerificationMode objectQuantitySettlementDocumentVerificationMode = 
              consumerPromotionDocumentLinkDefinition.getObjectQuantitySettlementDocumentVerificationMode();
      
            if (objectQuantitySettlementDocumentVerificationMode != null)
            {
              // Case 2 yields a warning validator, case 3 an error validator and any other mode
              // one of type Ok. All carry a placeholder message that is replaced during
              // validation.
              switch ($SWITCH_TABLE$mobile$touch$domain$entity$consumerpromotion$ConsumerPromotionDocumentVerificationMode()[objectQuantitySettlementDocumentVerificationMode.ordinal()])
              {
                case 2:
                  
                  this._settledObjectsQuantityValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Warning,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
                  
                  break;
                case 3:
                  
                  this._settledObjectsQuantityValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Error,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
                  
                  break;
                default:
                  
                  this._settledObjectsQuantityValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Ok,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
              }
            }
            
          }
          
          // Switching off the filter list and turning on the place check makes the validator run
          // only at the step chosen below.
          if (consumerPromotionDocumentLinkDefinition != null && 
              this._settledObjectsQuantityValidatorDefinition != null)
          {
            this._settledObjectsQuantityValidatorDefinition.setFilterList(false);
            this._settledObjectsQuantityValidatorDefinition.setCheckValidationPlace(true);
            
            Integer verificationMomentId = consumerPromotionDocumentLinkDefinition.getDocumentVerificationMomentId();
            
            // Verification moments 0 and 2 run on the header step, and every other moment id runs
            // on the lines step.
            switch (verificationMomentId)
            {
              case 0 :
              case 2 :
                
                validatorValidationPlace = ValidatorValidationPlace.DocumentHeaderStep;
                
                break;
              default:
                
                validatorValidationPlace = ValidatorValidationPlace.LinesStep;
            }
            
            this._settledObjectsQuantityValidatorDefinition.setValidationPlace(validatorValidationPlace);
          }
        }
      }
    }
    
    // This is applied on every call, also to a cached instance, so a validator set to global
    // elsewhere is reset to non-global each time it is fetched.
    if (this._settledObjectsQuantityValidatorDefinition != null)
    {
      this._settledObjectsQuantityValidatorDefinition.setGlobal(false);
    }
    
    return this._settledObjectsQuantityValidatorDefinition;
  }

  /**
   * Walidator rozliczanych obiektów promocji konsumenckiej
   * @return walidator
   * @throws Exception
   */
  public ValidatorDefinition getObjectSettlementValidatorDefinition() throws Exception
  {
  ValidatorValidationPlace validatorValidationPlace;

    // The same lazy construction and caching rules as the quantity validator apply here, but the
    // type comes from the object verification mode of the link definition.
    if (this._settledObjectsValidatorDefinition == null)
    {
      
      ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
      
      if (consumerPromotionSettlement != null)
      {
        ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition = 
          consumerPromotionSettlement.getLinkDefinition();
      
        if (consumerPromotionDocumentLinkDefinition != null)
        {
          if (consumerPromotionSettlement != null)
          {
            ConsumerPromotionDocumentVerificationMode objectDocumentVerificationMode = 
              consumerPromotionDocumentLinkDefinition.getObjectDocumentVerificationMode();
      
            if (objectDocumentVerificationMode != null)
            {
              switch ($SWITCH_TABLE$mobile$touch$domain$entity$consumerpromotion$ConsumerPromotionDocumentVerificationMode()[objectDocumentVerificationMode.ordinal()])
              {
                case 2:
                  
                  this._settledObjectsValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Warning,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
                  
                  break;
                case 3:
                  
                  this._settledObjectsValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Error,
                        true,
                        Document.ObjectSettlementFilterText,
                        "Ustawiane przy walidacji", 0);
                  
                  break;
                default:
                  
                  this._settledObjectsValidatorDefinition = 
                    new ValidatorDefinition(ValidationType.Ok,
                      true,
                      Document.ObjectSettlementFilterText,
                      "Ustawiane przy walidacji", 0);
              }
            }
          }
          
          if (consumerPromotionDocumentLinkDefinition != null && 
              this._settledObjectsValidatorDefinition != null)
          {
            this._settledObjectsValidatorDefinition.setFilterList(false);
            this._settledObjectsValidatorDefinition.setCheckValidationPlace(true);
      
            Integer verificationMomentId = consumerPromotionDocumentLinkDefinition.getDocumentVerificationMomentId();
            
            switch (verificationMomentId)
            {
              case 0 :
              case 2 :
                
                validatorValidationPlace = ValidatorValidationPlace.DocumentHeaderStep;
                
                break;
              default:
                
                validatorValidationPlace = ValidatorValidationPlace.LinesStep;
            }

            this._settledObjectsValidatorDefinition.setValidationPlace(validatorValidationPlace);
          }
        }
      }
    }
    
    // Reset to non-global on every call, including for a cached instance.
    if (this._settledObjectsValidatorDefinition != null)
    {
      this._settledObjectsValidatorDefinition.setGlobal(false);
    }
    
    return this._settledObjectsValidatorDefinition;
  }
  
  public OnChooseBudgetType getOnChooseBudgetType()
  {
    return this._onChooseBudgetType;
  }
  
  public void setOnChooseBudgetType(OnChooseBudgetType onChooseBudgetType)
  {
    this._onChooseBudgetType = onChooseBudgetType;
  }
  
  /**
   *  Metoda zwraca łaczną wartość listy cech one of many w formacie
   *  <Identyfikator cechy one of many>|<Identyfikator wartości cechy one of many>,
   *  kolejne pary rozdzielone znakiem #
   */
  public String getOneOfManyFeaturesConcatenation() throws Exception
  {
    StringBuilder strBuild = new StringBuilder();
    
    Map<Integer, AttributeOneOfManyValue> attributeOneOfManyValueMap = this.getOneOfManyAttributes();
    
    Integer attributeEntryId;
    
    // Pairs follow the map's value iteration order, and attributes without a selected entry are
    // skipped. Example: attribute 5 with entry 17 and attribute 8 with entry 2 give "5|17#8|2".
    // With no selected entries the result is an empty string.
    for (AttributeOneOfManyValue attributeOneOfManyValue : attributeOneOfManyValueMap.values())
    {
      attributeEntryId = attributeOneOfManyValue.getAttributeEntryId();
      
      if (attributeEntryId != null)
      {
        // The separator goes before every pair except the first, so the result never starts or
        // ends with "#".
        if (strBuild.length() > 0)
        {
          strBuild.append("#");
        }
        
        strBuild.append(attributeOneOfManyValue.getAttributeId());  
        strBuild.append("|");
        strBuild.append(attributeEntryId);    
      }
    }
    
    
    return strBuild.toString();
  }
  
  /**
   * Metoda zwraca identyfikator strony właściciela dokumentu
   * @return Identyfikator strony właściciela dokumentu
   */
  public Integer getOwnerPartySummaryId()
  {
    return this._ownerPartySummaryId;
  }
  
  /**
   * Metoda ustawia identyfikator strony właściciela dokumentu
   * @param partySummaryId Identyfikator strony właściciela dokumentu
   * @throws Exception
   */
  public void setOwnerPartySummaryId(Integer partySummaryId) throws Exception
  {
    // The field is set first because both the change notification and the role collection update
    // receive the new value. The document is marked modified between them.
    this._ownerPartySummaryId = partySummaryId;
    this.onPropertyChange("OwnerPartySummaryId", this._ownerPartySummaryId);
    this.modified();
    this.putPartyRoleInDocumentRoleCollection(DocumentRoleType.User, this._ownerPartySummaryId);
  }

  /**
   * Metoda zwraca identyfikator roli strony dokumentu o wybranym  typie roli
   * @param documentRoleType typ roli strony dokumentu
   * @return Identyfikator roli strony dokumentu
   */
  public Integer getPartyRoleId(DocumentRoleType documentRoleType)
  {
    Integer partyRoleId = null;

    // Other role types yield null here. Unlike getPartyRoleIdByDocumentRoleType, this reads
    // through the getters and has no fallback to the document's party summaries.
    switch ($SWITCH_TABLE$mobile$touch$repository$document$DocumentRoleType()[documentRoleType.ordinal()])
    {
      case 2:
        
        partyRoleId = this.getOwnerPartySummaryId();
        
      break;
      case 3:
        
        partyRoleId = this.getClientPartySummaryId();
        
        break;
      case 4:
        partyRoleId = this.getSupplierPartySummaryId();
        
        break;
      case 5:
        partyRoleId = this.getCreatorPartySummaryId();
        
        break;
      default:
      break;
    }

    return partyRoleId;
  }
  
  /**
   * Metoda zwraca id roli strony dokumentu dla przekazanego typu roli DocumentRoleType.
   * @param documentRoleTypeId Id typu roli
   * @return Identyfikator roli strony dokumentu
   */
  public Integer getPartyRoleIdByDocumentRoleType(Integer documentRoleTypeId)
  {
    Integer partyRoleId = null;
    DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);

    switch ($SWITCH_TABLE$mobile$touch$repository$document$DocumentRoleType()[documentRoleType.ordinal()])
    {
      case 2:
        partyRoleId = this._ownerPartySummaryId;
        
        break;
      case 3:
        partyRoleId = this._clientPartySummaryId;
        
        break;
      case 4:
        partyRoleId = this._supplierPartySummaryId;
        
        break;   
      case 5:
        partyRoleId = this._creatorPartySummaryId;

        break;
        
      // Any role type other than the four header roles is looked up among the document's party
      // summaries, giving null when no summary exists for it.
      default:
        
        DocumentPartySummary sourceDocumentPartySummary = this.findDocumentPartySummary(documentRoleTypeId); 
        partyRoleId = (sourceDocumentPartySummary == null ? null : sourceDocumentPartySummary.getPartyRoleId());
      
        break;
    }

    return partyRoleId;
  }

  public PartyRoleRepository getPartyRoleRepository() throws Exception
  {
    // Created lazily with a null argument and then kept for the life of the document.
    if (this._partyRoleRepository == null)
    {
      this._partyRoleRepository = new PartyRoleRepository(null);
    }

    return this._partyRoleRepository;
  }

  @Override
  public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue) throws Exception
  {
    // Uses the attribute value's own entity and element ids, whereas the Integer overload uses
    // this document's entity id and document id.
    PhotoHistoryContext result = new PhotoHistoryContext(
      Integer.valueOf(attributeValue.getEntityId()),
      Integer.valueOf(attributeValue.getEntityElementId()),
      attributeValue.getAttributeId(),
      Integer.valueOf(PhotoHistoryContextType.Document.getValue()), _documentDefinitionId,
      this._clientPartySummaryId, true, this._clientPartySummaryId, this.getClientSummaryShortName());

    return result;
  }

  public PhotoHistoryContext getPhotoHistoryContext(Integer attributeId)
    throws Exception
  {
    PhotoHistoryContext result = new PhotoHistoryContext(
      this.getEntity().getId(),
      this._documentId,
      attributeId,
      PhotoHistoryContextType.Document.getValue(), _documentDefinitionId,
      this._clientPartySummaryId, true, this._clientPartySummaryId, this.getClientSummaryShortName());

    return result;
  }
  
  /**
   * Metoda zwraca datę planowanej wysyłki
   * @return data planowanej wysyłki
   */
  public Date getPlannedDispatchDate()
  {
    return this._plannedDispatchDate;
  }
  
  /**
   * Metoda ustawia datę planowanej wysyłki
   * @param plannedDispatchDate Data planowanej wysyłki
   * @throws Exception
   */
  public void setPlannedDispatchDate(Date plannedDispatchDate) throws Exception
  {
    this._plannedDispatchDate = plannedDispatchDate;
    this.onPropertyChange("PlannedDispatchDate", this._plannedDispatchDate);
    this.modified();
  }
  
  /**
   * Metoda zwraca sposób wyliczania podsumowań pozycji w dokumencie.
   */
  public int getPositionsSummaryMode()
  {
    // Always 0 in this class.
    return 0;
  }

  public List<Integer> getPositionsSupplierList(boolean changeDocumentSupplier) throws Exception
  {
    boolean nullSupplierPartySummary = false;
    Integer supplierPartyRoleId;

    // The same list instance is cleared and refilled on each call, so a list returned earlier
    // changes with every later call.
    if (this._positionsSupplierList == null)
    {
      this._positionsSupplierList = new ArrayList<Integer>();
    }
    else
    {
      this._positionsSupplierList.clear();
    }

    List<DocumentLine> documentLines = this.getDocumentLines();

    for (DocumentLine documentLine : documentLines)
    {
      if (documentLine.isLineUndeleted(true) == true)
      {
        supplierPartyRoleId = documentLine.getSupplierPartyRoleId();

        // Lines without a supplier are recorded once as -1, and this also blocks the header
        // supplier change below.
        if (supplierPartyRoleId == null)
        {
          nullSupplierPartySummary = true;
          supplierPartyRoleId = -1;
        }

        // Distinct suppliers in order of first appearance among undeleted lines. Example: lines
        // with suppliers 12, null, 12 give [12, -1].
        if (this._positionsSupplierList.contains(supplierPartyRoleId) == false)
        {
          this._positionsSupplierList.add(supplierPartyRoleId);
        }
      }
    }

    // Zmiana nagłówka jest na żądanie, ma tylko wtedy zachodzić, kiedy są ustawione pozycję z jednym Dostawca, który jest rożny od głownego.
    if (changeDocumentSupplier == true)
    {
      // The header supplier changes only when every undeleted line has the same non-null supplier
      // and it differs from the current one. Example: [12] with header 7 or null sets 12, while
      // [12, -1] or [12, 15] leaves the header as it is. With no undeleted lines the list is empty
      // and nothing changes.
      if ((nullSupplierPartySummary == false) &&
        (this._positionsSupplierList.size() == 1))
      {
        supplierPartyRoleId = (Integer)this._positionsSupplierList.get(0);

        if ((this._supplierPartySummaryId == null) || 
            (supplierPartyRoleId.compareTo(this._supplierPartySummaryId) != 0))
        {
          this.setSupplierPartySummaryId(supplierPartyRoleId);
        }
      }
    }

    return this._positionsSupplierList;
  }

  /**
   * Metoda zwraca id poprzedniego statusu dokumentu
   * @return id poprzedniego statusu dokumentu
   */
  public Integer getPreviousStatusId()
  {
    return this._prevStatusId;
  }
  
  /**
   * Zwraca wcześniejszą wartość parametru _supplierPartySummaryId
   * @return Wcześniejsza wartość pola _supplierPartySummaryId
   */
  public Integer getPreviousSupplierPartySummaryId()
  {
    return this._previousSupplierPartySummaryId;
  }
  
  /**
   * Metoda zwraca zbiór definicji cennika.
   * @return Metoda zwraca zbiór definicji cennika.
   * @throws Exception 
   */
  public PriceListCollection getPriceListCollection(Document document)
    throws Exception
  {
    // The load runs for the passed document, but the result is read from this document's map keyed
    // by definition id. It is null if nothing is stored for that id.
    this.loadAvailablePriceListCollection(document);

    Integer documentDefinitionId = document.getDocumentDefinitionId();

    return _priceListCollectionMap.get(documentDefinitionId);
  }

  /**
   * Metoda zwraca zbiór definicji cennika klasy reprezentowanej przez obiekt dokumentu
   * @param documentDefinitionId Definicja klasy
   * @return Zbiór definicji cennika
   * @throws Exception
   */
  public PriceListCollection getPriceListCollection(Integer documentDefinitionId) throws Exception
  {
    // Loads for this document under the given definition id, which may differ from this document's
    // own definition.
    this.loadAvailablePriceListCollection(this, documentDefinitionId);

    return _priceListCollectionMap.get(documentDefinitionId);
  }

  /**
   * Metoda zwraca zbiór definicji cennika klasy reprezentowanej przez obiekt dokumentu
   * @return Zbiór definicji cennika
   * @throws Exception
   */
  public PriceListCollection getPriceListCollection() throws Exception
  {
    return this.getPriceListCollection(this);
  }

  /**
   * Metoda zwraca obiekt PriceListRepository
   * @return obiekt PriceListRepository
   * @throws Exception 
   */
  public PriceListRepository getPriceListRepository() throws Exception
  {
    if (this._priceListRepository == null)
    {
      this._priceListRepository = new PriceListRepository();
    }

    return this._priceListRepository;
  }

  /**
   * Zwraca parametry budzetu dla produktów, dla budżetu z podanym Id.
   * @param budgetTypeId Id budżetu
   * @return Parametry budzetu dla produktów, dla budżetu z podanym id, lub null.
   * @throws Exception
   */
  public BudgetType getProductBudgetMinUseDefinitionForBudgetType(Integer budgetTypeId)
    throws Exception
  {
    BudgetType bestBudgetType = null;
    
    // Null when the document does not use budgets or has no budget types.
    if (this.usesBudgets() == false)
    {
      return bestBudgetType;
    }
    
    
    if (_budgetTypes == null || _budgetTypes.isEmpty())
    {
      return bestBudgetType;
    }
    
    Integer budgetUseDefinitionId;

    for (BudgetType b : _budgetTypes)
    {
      if (b.getBudgetTypeId().equals(budgetTypeId) && b.isAnyProductDimension() == true)
      {
        budgetUseDefinitionId = b.getBudgetUseDefinitionId();

        // Among types with the requested id and a product dimension, the one with the smallest
        // budget use definition id wins, and on ties the first one stays. Example: use definitions
        // 7, 3 and 5 select the type with 3.
        if ((bestBudgetType == null) || (bestBudgetType.getBudgetUseDefinitionId().compareTo(budgetUseDefinitionId) == 1))
        {
          bestBudgetType = b;
        }
      }
    }

    return bestBudgetType;
  }

  public Integer getProductCatalogId()
  {
    return this._productCatalogId;
  }

  public void setProductCatalogId(Integer productCatalogId) throws Exception
  {
    // Attribute behaviour is refreshed only after the value is stored and the change recorded.
    this._productCatalogId = productCatalogId;
    this.onPropertyChange("ProductCatalogId", this._productCatalogId);
    this.modified();
    this.refreshAttributesBehavior();
  }

  public Map<BudgetType, Map<Integer, List<Integer>>> getProductCategoristaionByBudgetType()
  {
    return this._productCategorisationByBudgetType;
  }

  @Override
  public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType, Integer productEntityElementId, Integer entityElementId)
    throws Exception
  {
    String productDimensionElementName;
    
    switch ($SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetDimensionElementType()[budgetDimensionElementType.ordinal()])
    {
      // These four element types resolve to a product name from entityElementId, and the next one
      // to an attribute entry name. Every other type gives null.
      case 10:
      case 16:
      case 17:
      case 18:
        productDimensionElementName = this.getProductName(entityElementId);
  
        break;
      case 11:
        productDimensionElementName = this.getAttributeEntryName(entityElementId);
  
        break;
      default:
        productDimensionElementName = null;
    }
    
    return productDimensionElementName;
  }

  /**
   * Repozytorium produktu.
   * @return Repozytorium produktu.
   */
  public ProductRepository getProductRepository()
  {
    if (this._productRepository == null)
    {
      // A failed lookup is printed and swallowed, leaving null, and the next call tries again.
      try
      {
        this._productRepository = (ProductRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
    return this._productRepository;
  }

  /**
   * Zwraca informację co zrobić z produktem - czy produkt należy ująć w transakcji czy nie.
   * @return Akcja do wykonania.
   */
  public ProductScopeAction getProductScopeAction()
  {
    // Computed once while a scope list is set, and null while the list is null.
    // setProductScopeList does not clear the cached action, so setProductScopeAction(null) is
    // needed to have it computed again.
    if (this._productScopeAction == null && this._productScopeList != null)
    {
      this._productScopeAction = ProductScopeAction.NoAction;

      for (ProductScope productScope : this._productScopeList)
      {
        // Once ProductShouldBeAdded has been chosen, the remaining scopes are not examined.
        if (this._productScopeAction.equals(ProductScopeAction.ProductShouldBeAdded) == true)
        {
          break;
        }

        ProductScopeAction nextLevelProductScopeAction = productScope.getProductScopeAction();

        if (nextLevelProductScopeAction.equals(ProductScopeAction.NoAction) == false)
        {
          // NoAction results are ignored, and among the others the one with the lowest numeric
          // value is kept. Example: scope actions valued 3 and then 2 leave the action valued 2.
          if (this._productScopeAction.equals(ProductScopeAction.NoAction) ||
            nextLevelProductScopeAction.getValue() < this._productScopeAction.getValue())
          {
            this._productScopeAction = nextLevelProductScopeAction;
          }
        }
      }
    }
    return this._productScopeAction;
  }

  public void setProductScopeAction(ProductScopeAction productScopeAction)
  {
    this._productScopeAction = productScopeAction;
  }

  public Integer getProductScopeActionId()
  {
    ProductScopeAction productScopeAction = this.getProductScopeAction();
    
    // Null when no action is set and none can be computed because the scope list is null.
    return productScopeAction == null ? null : productScopeAction.getValue();
  }
  
  public void setProductScopeActionId(Integer productScopeActionId)
  {
    this._productScopeAction = ProductScopeAction.getType(productScopeActionId);
  }
  
  public ProductScopeCategoryManager getProductScopeCategoryManager()
  {
    return _productScopeCategoryManager;
  }
  
  public void setProductScopeCategoryManager(ProductScopeCategoryManager productScopeCategoryManager)
  {
    this._productScopeCategoryManager = productScopeCategoryManager;
  }
  
  /**
   * Metoda zwraca mapę obszarów dla wszystkich produktów wyznaczone przez zakresy produktowe w dokumencie
   * @return Mapa: identyfikator produktu - lista identyfikatorów zakresów produktowych, w których występuje
   * @throws Exception 
   */
  public HashMap<Integer, List<Integer>> getProductScopeIdsMap() throws Exception
  {
    HashMap<Integer, List<Integer>> retValue = new HashMap<Integer, List<Integer>>();

    // Scopes are determined first, so the map is built from a freshly determined scope list.
    this.determineProductScope();

    List<ProductScope> productScopes = this.getProductScopeList();
    
    // With no scopes the result is an empty map, never null.
    if (productScopes == null)
    {
      return retValue;
    }
    
    List<ProductScopeLineElement> linesElements;
    
    Integer productId;
    List<Integer> productScopeIdsList;

    for (ProductScope productScope : productScopes)
    {
      linesElements = productScope.getProductsInScopeList();

      // A product in several scopes gets one id per scope, in scope list order, and a scope
      // listing the same product twice adds its id twice. Example: product 40 in scopes 1 and 3
      // maps to [1, 3].
      for (ProductScopeLineElement lineElement : linesElements)
      {
        productId = lineElement.getProductId();

        productScopeIdsList = retValue.get(productId);

        if (productScopeIdsList == null)
        {
          productScopeIdsList = new ArrayList<Integer>();

          retValue.put(productId, productScopeIdsList);
        }

        productScopeIdsList.add(productScope.getProductScopeId());
      }
    }

    return retValue;
  }

  /**
   * Zwraca zakresy produktowe używane w dokumencie.
   * @return Zakresy produktowe używane w dokumencie.
   */
  public List<ProductScope> getProductScopeList()
  {
    return _productScopeList;
  }

  /**
   * Ustawia zakresy produktowe używane w dokumencie.
   * @param productScopes Zakresy produktowe
   */
  public void setProductScopeList(List<ProductScope> productScopes)
  {
    this._productScopeList = productScopes;

    // The map keyed by id pairs is emptied on every replacement of the scope list, even when the
    // same list is passed again.
    this._scopeTypeForPromotionTypeList.clear();
  }

  public ProductScopeRepository getProductScopeRepository() throws Exception
  {
    return (ProductScopeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScope.getEntity());
  }

  /**
   * Zwraca flagę _productScopeSummaryHasBusinessCommand
   * @return Wartość flagi _productScopeSummaryHasBusinessCommand
   */
  public boolean getProductScopeSummaryHasBusinessCommand()
  {
    return this._productScopeSummaryHasBusinessCommand;
  }
  
  /**
   * Ustawia flagę _productScopeSummaryHasBusinessCommand
   */
  public void setProductScopeSummaryHasBusinessCommand(boolean hasBusinessCommand)
  {
    this._productScopeSummaryHasBusinessCommand = hasBusinessCommand;
  }
  
  public ProductScopeTypeRepository getProductScopeTypeRepository() throws Exception
  {
    return (ProductScopeTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScopeType.getEntity());    
  }

  /**
   * Metoda zwraca obiekt ProductScope z drzewa kategorii produktowych, dla którego podane jest ProductScopeTypeId
   * @param productScopeTypeId Id typu zakresu produktowego, który reprezentuje daną kategorię
   * @return Obiekt ProductScope z drzewa kategorii produktowych
   */
  public ProductScope getProductScopeWithCategory(Integer productScopeTypeId)
  {
    ProductScope retValue = null;
    
    boolean canFind = false;
    
    // Returns null when no scopes with categories are set.
    if (this._productScopeWithCategoryList == null)
    {
      return retValue;
    }
    
    Integer tmpProductScopeTypeId;
    
    // The first scope whose type id equals the argument is returned. A null argument never
    // matches, so the result is then null.
    for (ProductScope productScope : this._productScopeWithCategoryList)
    {
      if (canFind == true)
      {
        break;
      }
          
      tmpProductScopeTypeId = productScope.getProductScopeTypeId(); 
                 
      if (tmpProductScopeTypeId.equals(productScopeTypeId))
      {
        retValue = productScope;
        canFind = true;
      }
    }
    
    return retValue;
  }

  /**
   * Zwraca zakresy produktowe używane w dokumencie, które zawierają drzewo kategorii produktowych
   * @return Zakresy produktowe używane w dokumencie, które zawierają drzewo kategorii produktowych
   */
  public List<ProductScope> getProductScopeWithCategoryList()
  {
    return this._productScopeWithCategoryList;
  }

  /**
   * Ustawia zakresy produktowe używane w dokumencie, które zawierają drzewo kategorii produktowych
   * @param productScopeWithCategoryList Zakresy produktowe z drzewem kategorii
   */
  public void setProductScopeWithCategoryList(List<ProductScope> productScopeWithCategoryList)
  {
    this._productScopeWithCategoryList = productScopeWithCategoryList;
  }

}
