package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.OnErrorDetected;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.ValidationType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.ValidatorDefinition;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentDefinitionInventoryUseStatusRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentRepository;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.entity.IDynamicField;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport
									implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport,
  												DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
	//######################################### ATTRIBUTES #########################################
	
	//Switch tables
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$document$DocumentStereotype;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$document$inventory$InventoryDocumentActionType;
	
	//General
	protected DocumentDefinition _documentDefinition;
	/**
	 * This is a cache for the discount combine mode, where null means "not yet read".
	 */
	private Integer _documentDiscountCombineModeAppParameterValue;
	private ValidatorDefinition _fullAmountValidatorDefinition;
	private ValidatorDefinition _errorValidatorDefinition;
	private DocumentValidationManager _documentValidationManager;
	private OnErrorDetected _errorDetected;
	private GpsSupport _gpsSupport;
	/**
	 * The keys are product catalog entry ids. Each value lists excluded batch ids or serial
	 * numbers for that product.
	 */
	private Map<Integer, List<Object>> _excludedBatchIdOrSerialNumberCollection;
	private boolean _hasNoProductScopeWithActionOrConditionsAreSatisfied;
	private DocumentDefinitionInventoryUseStatusRepository _documentDefinitionInventoryUseStatusRepository;
	private DocumentDefinitionRepository _documentDefinitionRepository;
	
	
	//Amount
	private final String FullAmountValidatorErrorMessageEnd = Dictionary.getInstance().translate("2f6eab68-4ff8-448e-afba-802b241e5dd2",
			"]. Zmodyfikuj ilości przed kontynuacją.", ContextType.UserMessage);
	private static final String FullAmountValidatorMessageBegin;
	
	private static final String FullAmountValidatorWarringMessageEnd;
	
	private static final String FullAmountValidatorFilterName;
	
	
	
	//Party roles
	private PartyRoleInDocumentRoleTypeLazyLoadingMap _partyRoleInDocumentRoleCollection;
	static private final String ErrorValidatorMessage;
	
	
	//Derived documents & standard print
	private DerivedDocumentCollection _derivedDocumentCollection;
	
	//Positions, attributes and units summary
	private List<Integer> _documentPositionsAttributesSummaryAttributeIds;
	/**
	 * This is a cache for the summary unit, where null means "not yet read" and -1 means "no
	 * parameter value".
	 */
	private Integer _documentPositionsAttributesSummaryUnitId;
	/**
	 * This is a cache for the units-summary flag, where null means "not yet read".
	 */
	private Boolean _documentPositionsUnitsSummaryEnabled;
	
	//Party role summary
	private List<DocumentPartySummary> _documentPartySummaryList;
	
	//Gross value
	private BigDecimal _grossDiscountValue = BigDecimal.ZERO;
	private BigDecimal _grossPromotionDiscountValue = BigDecimal.ZERO;
	private BigDecimal _grossValue = BigDecimal.ZERO;
	private BigDecimal _grossValueAfterDiscount = BigDecimal.ZERO;
	
	//Value inventory
	private InventoryType _valueInventoryType;
  
  
  //###################################### IDENTIFICATION, ENTITY & DOCUMENT DEFINITION #######################################
 
  protected Integer _documentDefinitionId;
  private Integer _documentId;
  private String _documentNumber;
  private Date _createDate;
  
	private Integer _creatorPartySummaryId;
	private Integer _clientPartySummaryId;
  
	//####################################### IDENTIFICATION, ENTITY & DOCUMENT DEFINITION LOGIC ###########################################
  
	/// <summary>
	/// Metoda zwraca definicję dokumentu.
	/// </summary>
  	public DocumentDefinition getDocumentDefinition() 
  	{
  		// The definition is loaded lazily from its id. If the lookup throws, the error goes to the
  		// handler and null is returned, so the next call tries again.
  		if(_documentDefinition == null && _documentDefinitionId != null) 
  		{
  			try 
  			{
				_documentDefinition = DocumentDefinition.find(_documentDefinitionId);
			} 
  			catch (Exception ex) 
			{
				ExceptionHandler.handleException(ex);
			}
  		}

  		return _documentDefinition;
  	}
  	
  	/// <summary>
  	/// Metoda ustawia definicję dokumentu.
  	/// </summary>
  	/// <param name="documentDefinition">Obiekt definicji dokumentu.</param>
  	public void setDocumentDefinition(DocumentDefinition documentDefinition)
  	{
  		// Only the cached object changes. The definition id and the change notifications are left
  		// as they are.
  		_documentDefinition = documentDefinition;
  	}
  	
	/// <summary>
	/// Metoda zwraca identyfikator RD dokumentu.
	/// </summary>
	public Integer getDocumentDefinitionId()
	{
		return _documentDefinitionId;
	}

	/// <summary>
	/// Metoda ustawia identyfikator RD dokumentu.
	/// </summary>
  	public void setDocumentDefinitionId(Integer documentDefinitionId) throws Exception 
  	{
		// The steps run in a fixed order. The definition is loaded before the workflow and
		// defaults that depend on it, and new-document markers and party summaries are set up
		// before attributes and defaults are computed.
		_documentDefinitionId = documentDefinitionId;
		
		onPropertyChange("DocumentDefinitionId", _documentDefinitionId);
		
        this.modified();
        
        loadDocumentDefinition(documentDefinitionId);
        
        DocumentRepository documentRepository = this.getDocumentRepository();
        Integer statusWorkflowDefinitionId = documentRepository.getStatusWorkflowDefinition(_documentDefinitionId);
        
        setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
        
        if (this.isNew())
        {
        	//Inicjalizuj marker, że dokument jest nowy
        	this.initializeNewStatusMarker();
        	
        	//Inicjalizuj listę stron dokumentu
        	this.initializeDocumentPartySummaryList();
        }
        
        //Jeśli atrybuty zostały już wczytane, przeładuj je.
        if(this.getDidLoadedAttributes())
        {
        	this.reloadAttributes();
        }
        
        //Domyslny dostawca ustawiany jest przed automatycznym wyliczeniem wartości
        determineDefaultSupplier();
        
        determineDefaultFieldValueForDocument(false);
  	}
  	
  	/// <summary>
  	/// Metoda DocumentDefinitionInventoryUseStatusRepository zwraca repozytorium statusów stosowanych na dokumence.
  	/// </summary>
  	/// <returns>Repozytorium statusów stosowanych na dokumence.</returns>
  	public DocumentDefinitionInventoryUseStatusRepository getDocumentDefinitionInventoryUseStatusRepository()
  			throws Exception
  	{
  		// The repository is created once per document and reused.
  		if(_documentDefinitionInventoryUseStatusRepository == null)
  		{
  			_documentDefinitionInventoryUseStatusRepository = new DocumentDefinitionInventoryUseStatusRepository();
  		}
  		
  		return _documentDefinitionInventoryUseStatusRepository;
  	}
  	
	/// <summary>
	/// Metoda DocumentDefinitionRepository zwraca repozytorium definicji dokumentów.
	/// </summary>
	/// <returns>Repozytorium definicji dokumentów.</returns>
	public DocumentDefinitionRepository getDocumentDefinitionRepository()
			throws Exception
	{
		if (_documentDefinitionRepository == null)
		{
			_documentDefinitionRepository = (DocumentDefinitionRepository)

					(RepositoryFactory.getInstance()
									  .getEntityRepository(EntityType.DocumentDefinition.getValue()));
		}

		return _documentDefinitionRepository;

	}
  	
  	/// <summary>
  	/// Metoda GetDocumentDerivationDefinitionCollection() pobiera z encji DocumentDefinition powiązane z nią encje pochodne definicji dokumentu pochodnego oraz celu powstałego dokumentu pochodnego.
  	/// </summary>
  	@Override
  	@NonNull
  	public List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection()
  			throws Exception
  	{
  		// This relies on getDocumentDefinition returning a definition, so a definition or its id
  		// must be set first.
  		return getDocumentDefinition().getDocumentDerivationDefinitionCollection();
  	}
    
	/// <summary>Współczynnik określający, w jaki sposób składane są rabaty.</summary> 
	public int getDocumentDiscountCombineModeAppParameterValue() throws Exception
	{
		// The value is resolved once per document and cached. Changing the definition id or client
		// party role later does not re-read the parameter.
		if (_documentDiscountCombineModeAppParameterValue == null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = manager.getAppParameterValue(
					Integer.valueOf(287), _documentDefinitionId, this.getClientPartyRoleId());
			
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				_documentDiscountCombineModeAppParameterValue = appParameterValue.getValueAsInt();
			}
			else
			{
				//Reguła domyślna
				_documentDiscountCombineModeAppParameterValue = -3424;
			}
		}
		
		return _documentDiscountCombineModeAppParameterValue;
	}
    
	/// <summary>
	/// Metoda zwraca identyfikator dokumentu.
	/// </summary>
	public Integer getDocumentId()
	{
		return _documentId;
	}
	
	/// <summary>
	/// Metoda ustawia identyfikator dokumentu.
	/// </summary>
	public void setDocumentId(Integer documentId) throws Exception
	{
		_documentId = documentId;
		
		onPropertyChange("DocumentId", _documentId);
		
		this.modified();
	}
	
	/// <summary>
	/// Metoda zwraca pozycję dokumentu na podstawie produktu i poziomu szczegółowości dokumentu.
	/// </summary>
	public DocumentLine getDocumentLine(Integer productId, Integer batchId, String serialNumber, Integer productInstanceId,
			DocumentDetailLevel documentDetailLevel)
	{
		DocumentLine documentLine = null;
		String lineSerialNumber;
		Integer lineBatchId;

		List<DocumentLine> lines = (List<DocumentLine>)this.getDocumentLines();

		if (lines != null)
		{
			Iterator<DocumentLine> iterator = lines.iterator();

			// The first matching line wins, so later lines for the same product and detail key are
			// never returned. The result is null when no line matches or the line list is null.
			while (documentLine == null && iterator.hasNext())
			{
				DocumentLine line = iterator.next();

				// Integer.compareTo throws on a null argument, so productId must not be null, and
				// each line must carry a product id.
				if (line.getProductId().compareTo(productId) == 0)
				{
					if (documentDetailLevel == DocumentDetailLevel.ProductAndBatch)
					{
						lineBatchId = line.getBatchId();

						// Two nulls count as a match here, so a line without a batch matches a
						// search without a batch. A null on only one side never matches.
						if ((batchId == null
								&& lineBatchId == null)
								|| (batchId != null
										&& lineBatchId != null
										&& batchId.compareTo(lineBatchId) == 0))
						{
							documentLine = line;
						}	
					}
					else if (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
					{
						lineSerialNumber = line.getSerialNumber();

						if (serialNumber == null
								&& lineSerialNumber == null
								|| (serialNumber != null
										&& lineSerialNumber != null
										&& serialNumber.compareTo(lineSerialNumber) == 0))
						{
							documentLine = line;
						}	
					}
					else if (documentDetailLevel == DocumentDetailLevel.ProductInstance)
					{
						Integer lineProductInstanceId = line.getProductInstanceId();

						if (productInstanceId == null
								&& lineProductInstanceId == null
								|| (productInstanceId != null
										&& lineProductInstanceId != null
										&& productInstanceId.compareTo(lineProductInstanceId) == 0))
						{
							documentLine = line;								
						}	
					}
					else
					{
						documentLine = line;
					}
				}
			}
		}

		return documentLine;
	}
	
	/// <summary>
	/// Metoda zwraca numer dokumentu.
	/// </summary>
	public String getDocumentNumber()
	{
		return _documentNumber;
	}
	
	/// <summary>
	/// Metoda ustawia numer dokumentu.
	/// </summary>
	public void setDocumentNumber(String documentNumber) throws Exception
	{
		_documentNumber = documentNumber;
		
		onPropertyChange("DocumentNumber", _documentNumber);
		
		this.modified();
	}
	
	public List<DocumentPartySummary> getDocumentPartySummaryList()
	{
		return _documentPartySummaryList;
	}
	
	/**
	 * Each summary's role type is handled first. The role collection is refilled only if it was
	 * already built, and otherwise it is filled when it is first created.
	 */
	public void setDocumentPartySummaryList(List<DocumentPartySummary> list) throws Exception
	{
		_documentPartySummaryList = list;
		
		if (_documentPartySummaryList != null)
		{
			for (DocumentPartySummary documentPartySummary : _documentPartySummaryList)
			{
				handlePartyRoleInNonStereotypeDocumentRole(documentPartySummary.getDocumentRoleTypeId());
			}
		}
		
		if (_partyRoleInDocumentRoleCollection != null)
		{
			fillPartyRoleInDocumentRoleCollection();
		}
	}
	
	public List<Integer> getDocumentPositionsAttributesSummaryAttributeIds()
			throws Exception
	{
		// The value is cached after the first read. A missing parameter gives an empty list, never
		// null.
		if (_documentPositionsAttributesSummaryAttributeIds == null)
		{
			AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
			IAppParameterValue param = parameterManager.getAppParameterValue(Integer.valueOf(177), 
							_documentDefinitionId, this);

			if (param != null && param.hasValue() == true)
			{
				_documentPositionsAttributesSummaryAttributeIds = param.getIntValues();
			}
			else
			{
				_documentPositionsAttributesSummaryAttributeIds = new ArrayList<Integer>();
			}
		}
		
		return _documentPositionsAttributesSummaryAttributeIds;
	}
	
	public Integer getDocumentPositionsAttributesSummaryUnitId() throws Exception
	{
		if (_documentPositionsAttributesSummaryUnitId == null)
		{
			AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
			IAppParameterValue param = parameterManager.getAppParameterValue(Integer.valueOf(178),
					_documentDefinitionId, this);
			
			if (param != null && param.hasValue() == true)
			{
				_documentPositionsAttributesSummaryUnitId = param.getValueAsInt();
			}
			else
			{
				// -1 stands for "no parameter value". It is not null, so the parameter is not
				// queried again.
				_documentPositionsAttributesSummaryUnitId = -1;
			}
		}
		
		return _documentPositionsAttributesSummaryUnitId;
	}
	
	public boolean getDocumentPositionsUnitsSummaryEnabled() throws Exception
	{
		if (_documentPositionsUnitsSummaryEnabled == null)
		{
			AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();
			IAppParameterValue param = parameterManager.getAppParameterValue(Integer.valueOf(179),
					_documentDefinitionId, this);
			
			if (param != null && param.hasValue() == true)
			{
				//Wartość parametru jest flagą. Zatem jeśli wartość jest zerem, oznacza to false, w innym przypadku
				//istnieje podsumowanie.
				Integer paramValue = param.getValueAsInt();
				// Any non-zero value turns the summary on. A missing parameter turns it off.
				_documentPositionsUnitsSummaryEnabled = paramValue.intValue() != 0;
			}
			else
			{
				_documentPositionsUnitsSummaryEnabled = false;
			}
		}
		
		return _documentPositionsUnitsSummaryEnabled;
	}
	
	
	//########################################## GENERAL LOGIC #############################################
	
  	/// <summary>
  	/// Metoda pobiera repozytorium do obsługi encji dokument.
  	/// </summary>
  	/// <returns>Repozytorium encji dokument.</returns>
  	public DocumentRepository getDocumentRepository() throws Exception
  	{
	// Unlike the definition repository, this repository is looked up from the factory on every
	// call.
	return (DocumentRepository)RepositoryFactory.
		  getInstance().
			  getEntityRepository(EntityType.Document.getValue());
  	}
	
	/* (non-Javadoc)
	 * @see neon.core.entity.IDocumentRoleSupport#getDocumentRolePartyRoleId(java.lang.Integer)
	 */
	@Override
	public Integer getDocumentRolePartyRoleId(Integer documentRoleTypeId) 
	{
		// A null role type gives null without a lookup.
		return (documentRoleTypeId == null) ? null : getPartyRoleIdByDocumentRoleType(documentRoleTypeId);
	}
	
	/// <summary>
	/// Metoda zwraca kolekcję typów ról, który może posiadać dokument danego stereotypu.
	/// </summary>
	public Map<Integer, PartyRole> getDocumentSterotypeRoleTypes()
	{
		// The returned map is the document's own collection, not a copy.
		this.createPartyRoleInDocumentRoleCollection();
		
		return _partyRoleInDocumentRoleCollection;
	}
	
	public DocumentValidationManager getDocumentValidationManager() throws Exception
	{
		if(_documentValidationManager == null)
		{
			// The zero-amount setting is read once, when the manager is created. Later changes to
			// it do not reach an existing manager.
			_documentValidationManager = new DocumentValidationManager();
			_documentValidationManager.setIsSaveItemWithAmountZero(isSaveItemWithAmountZero());
		}
		
		return _documentValidationManager;
	}
	
	/**
	 * Metoda określa wartość dokumenty.
	 * Jeśli definicja dokumentu nie zawiera informacji o pracy na inventory_value, zwrócona zostanie
	 * wartość 0.
	 */
	public BigDecimal getDocumentValue()
	{
		BigDecimal result = null;
		
		if (this.isWorkingOnValueInventory())
		{
			DocumentStereotype stereotype = _documentDefinition.getDocumentStereotype();
			
			// The case labels are values read from the lookup table at the stereotype's ordinal,
			// not the ordinals themselves. Reordering the stereotype enum must keep the table and
			// these labels in step.
			switch ($SWITCH_TABLE$mobile$touch$domain$entity$document$DocumentStereotype()[stereotype.ordinal()])
			{
				// The first case uses values after discount. Cases 2, 4 and 5 use values before
				// discount. The inventory type's net-price flag picks net or gross in both groups.
				case 1:
					if (_valueInventoryType.getIsNetPrice())
					{
						result = this.getNetValueAfterDiscount();
					}
					else
					{
						result = this.getGrossValueAfterDiscount();
					}
					break;
				case 2:
				case 4:
				case 5:
					if (_valueInventoryType.getIsNetPrice())
					{
						result = this.getNetValue();
					}
					else
					{
						result = this.getGrossValue();
					}
					break;
				default:
					break;
			}
		}
		
		// A document that does not work on value inventory, or whose stereotype has no case, is
		// worth zero rather than null.
		if (result == null)
		{
			 result = BigDecimal.ZERO;
		}
		
		return result;
	}
	
	public BigDecimal getDocumentValueToSave()
	{
	   	BigDecimal value = null;
	 
		InventoryDocumentActionType valueActionType = _documentDefinition.getValueInventoryDocumentActionType();
	    
		// As above, the cases are lookup-table values indexed by the action type's ordinal. Any
		// action type without a case leaves the result null, so callers must accept a null value
		// to save.
		switch ($SWITCH_TABLE$mobile$touch$domain$entity$document$inventory$InventoryDocumentActionType()[valueActionType.ordinal()])
	    {
	    	case 2:
	    		value = getDocumentValue();
	    		
	    	    break;
	    	// The document value is stored with its sign flipped, so 120.50 is saved as -120.50.
	    	// getDocumentValue never returns null, and a zero value stays zero.
	    	case 3:
	    		value = getDocumentValue();
	    	    	
	    	    if (value != null) 
	    	    { 
	    	        value = value.negate();
	    	    }
	    	    
	    	    break;
	    	case 4:
	    		// This case saves a difference rather than the document value, and it is the only
	    		// case where the value does not come from getDocumentValue.
	    		value = this.getDocumentValueDifference();
	    	break;
	    	default:
	    		break;
	    }
	 
	     return value; 
	}
	
	//########################################## DINAMIC FIELD LOGIC ###########################################

	@Override
	public IDynamicField getDynamicField(Integer attributeId) throws Exception
	{
		// Lookup order is simple, then one-of-many, then many-of-many attributes. If the same id
		// exists in more than one map, the first one found wins.
		IDynamicField value = (IDynamicField) this.getSimpleAttributes().get(attributeId);
		
		if (value == null)
		{
			value = (IDynamicField) this.getOneOfManyAttributes().get(attributeId);
			
			if (value == null)
			{
				value = (IDynamicField) this.getManyOfManyAttributes().get(attributeId);
			}
		}
		
		return value;
	}

	@Override
	public Object getDynamicFieldValue(Integer attributeId) throws Exception
	{
		// The field found must be an AttributeValue, or the cast fails. An unknown attribute id
		// gives null.
		AttributeValue value = (AttributeValue)this.getDynamicField(attributeId);
		
		return value == null ? null : value.getValue();
	}
	
	
	//########################################## COMMAND MULTIPLICATION PROVIDER LOGIC ###########################################

	@NonNull
	@Override
	public List<CommandMultiplicationSupport> getElementsToMultiplication()
	{
		// A new list is built on each call. It is empty when no derived documents exist.
		List<CommandMultiplicationSupport> elements = new ArrayList<CommandMultiplicationSupport>();
		
		//Dokumenty pochodne
		if (_derivedDocumentCollection != null)
		{
			elements.addAll(_derivedDocumentCollection.getDocumentsToPreview());
		}
		
		return elements;
	}

	//########################################## EXECUTE ACTIVITY LOGIC ###########################################

	/// <summary> Metoda zwraca identyfikator encji Document oznaczający konkretny, unikalny dokument. </summary>   
	@Override
	public int getEntityElementId()
	{
		return this.getId();
	}

	/// <summary> Metoda zwraca identyfikator encji Document. </summary>
	@Override
	public int getEntityId()
	{
		return EntityType.Document.getValue();
	}
	
	//######################################### VALIDATION ###########################################

	public OnErrorDetected getErrorDetected()
	{
		return _errorDetected;
	}

	public void setErrorDetected(OnErrorDetected errorDetected)
	{
			_errorDetected = errorDetected;
	}
	
	public ValidatorDefinition getErrorValidatorDefinition()
	{
		if (_errorValidatorDefinition == null)
		{
			// The error validator is created once and reused. Its message comes from the shared
			// static text.
			_errorValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true, 
					DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME, ErrorValidatorMessage, Integer.valueOf(0));
		}
		return _errorValidatorDefinition;
	}
	
	public String getErrorValidatorFilterName()
	{
		return DocumentValidationManager.ERROR_VALIDATOR_FILTER_NAME;
	}
	
	public String getExcludedObjectsForProduct(Integer productCatalogEntryId)
	{
		String result = null;
		
		// Returns null when there is no exclusion map or no entry for the product. Otherwise the
		// batch ids or serial numbers are joined as a CSV string.
		List<Object> list = _excludedBatchIdOrSerialNumberCollection == null
							? null
							: _excludedBatchIdOrSerialNumberCollection.get(productCatalogEntryId);
		
		if(list != null) 
		{
			result = CSVUtil.arrayListToString(list);
		}
		
		return result;
	}

	
	//######################################### BUDGET ATTRIBUTE SUPPORT ###########################################
	
	@Override
	public Map<Integer, AttributeValue> getFactAttributes() throws Exception
	{
		return this.getAllAttributes();
	}

	@Override
	public Integer getFactConnectedEntityElementId()
	{
		// A document fact is always reported without a connected element id, though the connected
		// entity type is set.
		return null;
	}

	@Override
	public Integer getFactConnectedEntityId()
	{
		return EntityType.SalesPromotion.getValue();
	}

	@Override
	public Date getFactCreationDate()
	{
		return this.getCreateDate();
	}

	@Override
	public Integer getFactCreatorPartyRoleId()
	{
		return _creatorPartySummaryId;
	}

	@Override
	public Date getFactDate()
	{
		return _createDate;
	}

	@Override
	public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId) throws Exception
	{
		Map<Integer, AttributeValue> attributeValueMap = this.getSimpleAttributes();
		
		Date result = (Date) this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
				budgetTimeDimensionAttributeId, BudgetDimensionType.Time);
		
		return result;
	}

	@Override
	public Integer getFactDefinitionEntityElementId()
	{
		return _documentDefinitionId;
	}

	@Override
	public Integer getFactDefinitionEntityId()
	{
		return EntityType.DocumentDefinition.getValue();
	}

	@Override
	public Integer getFactEntityElementId()
	{
		return _documentId;
	}

	@Override
	public Integer getFactEntityId()
	{
		return EntityType.Document.getValue();
	}

	@Override
	public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId)
			throws Exception
	{
		Map<Integer, AttributeOneOfManyValue> attributeValueMap = this.getOneOfManyAttributes();
		
		Integer result = (Integer) this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
				budgetStructureDimensionAttributeId, BudgetDimensionType.Structure);
		
		return result;
	}

	@Override
	public Integer getFactPartyRoleId()
	{
		return _clientPartySummaryId;
	}

	@Override
	public Integer getFactProductTypeId()
	{
		Integer result = null;
		
		// Returns null until a definition object is set or loaded. No lazy load is triggered here.
		if(_documentDefinition != null)
		{
			result = _documentDefinition.getProductTypeId();
		}
		
		return result;
	}
	
	/// <summary>Metoda getFullAmountValidatorDefinition pobiera definicję walidatora, dla którego nie podano pełnych ilości</summary>
  	/// <param name="units">Mapa jednostek miary</param>
  	/// <returns>Definicja walidatora</returns>
  	public ValidatorDefinition getFullAmountValidatorDefinition(Map<Integer, ProductUnit> units) 
  			throws Exception
  	{
  		// The definition is cached only once it has been built. While the unit parameter is
  		// missing or the unit is not in the given map, the method returns null and tries again on
  		// the next call. Once built, later unit maps are ignored.
  		if(_fullAmountValidatorDefinition == null)
  		{
		  	Integer unitId = getMeasureUnitForVerificationFullAmountAppParameterValue();
		  	
		  	if(unitId !=null)
		  	{
				ProductUnit productUnit = units.get(unitId);
				
				if(productUnit != null)
				{
					String unitName = productUnit.getName();
				    StringBuilder filterNameBuilder = new StringBuilder();
				    // The filter name is the prefix, then the unit name, then a closing bracket.
				    // With a unit named "kg", the name ends in "kg]".
				    filterNameBuilder.append(FullAmountValidatorFilterName).append(unitName).append("]");
				    
				    StringBuilder messageBuilder = new StringBuilder();
				    messageBuilder.append(FullAmountValidatorMessageBegin).append(unitName);
				    
			    	// A blocking setting makes this an Error validator with the error ending.
			    	// Otherwise it is a Warning validator with the warning ending. Both use the
			    	// same filter name.
			    	if(getBlockDocumentWithNonFullAmount()) 
			    	{
			    		messageBuilder.append(FullAmountValidatorErrorMessageEnd);
			    		_fullAmountValidatorDefinition = new ValidatorDefinition(ValidationType.Error, true, filterNameBuilder.toString(), messageBuilder.toString(), Integer.valueOf(0));
			    	}
			    	else 
			    	{
			    		messageBuilder.append(FullAmountValidatorWarringMessageEnd);
			    		_fullAmountValidatorDefinition = new ValidatorDefinition(ValidationType.Warning, true, filterNameBuilder.toString(), messageBuilder.toString(), Integer.valueOf(0));
			    	}
				}
		  	}
  		}

  		return _fullAmountValidatorDefinition;
  	}

	public String getFullAmountValidatorFilterName()
	{
		return FullAmountValidatorFilterName;
	}
	
	public GpsSupport getGpsSupport()
	{
		return _gpsSupport;
	}

	public BigDecimal getGrossDiscountValue()
	{
		return _grossDiscountValue;
	}

	public void setGrossDiscountValue(BigDecimal grossDiscountValue) throws Exception
	{
		// A null discount is stored as zero, so the getter never returns null after this setter.
		_grossDiscountValue = grossDiscountValue == null ? BigDecimal.ZERO : grossDiscountValue;
		
		onPropertyChange("GrossDiscountValue", _grossDiscountValue);
		
		modified();
	}
	
	public BigDecimal getGrossPromotionDiscountValue()
	{
		return _grossPromotionDiscountValue;
	}

	public void setGrossPromotionDiscountValue(BigDecimal grossPromotionDiscountValue) throws Exception
	{
		// A null value is stored as zero.
		_grossPromotionDiscountValue = grossPromotionDiscountValue == null ? BigDecimal.ZERO : grossPromotionDiscountValue;
		
		onPropertyChange("GrossPromotionDiscountValue", _grossPromotionDiscountValue);
		
		modified();
	}

	public BigDecimal getGrossValue()
	{
		return _grossValue;
	}

	public void setGrossValue(BigDecimal grossValue) throws Exception
	{
		// A null argument is stored as given, so getGrossValue can return null after this call.
		_grossValue = grossValue;
		
		onPropertyChange("GrossValue", _grossValue);
		
		modified();
	}

	public BigDecimal getGrossValueAfterDiscount()
	{
		return _grossValueAfterDiscount;
	}

	public void setGrossValueAfterDiscount(BigDecimal grossValueAfterDiscount) throws Exception
	{
		// A null value is stored as zero.
		_grossValueAfterDiscount = grossValueAfterDiscount == null ? BigDecimal.ZERO : grossValueAfterDiscount;
		
		onPropertyChange("GrossValueAfterDiscount", _grossValueAfterDiscount);
		
		modified();
	}
	
	//######################################### PRODUCT SCOPE ###########################################
	
	
	public Integer getHasProductScopeWithAction()
	{
		// Inverted on purpose: the field is true when no product scope has an action or when
		// conditions are satisfied, and that state is reported as 0. Any other state is reported
		// as 1.
		return _hasNoProductScopeWithActionOrConditionsAreSatisfied ? 0 : 1;
	}
}
