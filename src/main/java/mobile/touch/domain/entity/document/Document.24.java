package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.Date;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.UnitDivisibilityChecker;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmDefinition;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.algorithm.DefaultSupplierAlgorithm;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import mobile.touch.repository.document.pricereduction.PriceReductionDocumentRepository;
import mobile.touch.service.BudgetManager;
import mobile.touch.service.DocumentCreditLimitService;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
	IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
	private AttributeEntryRepository _attributeEntryRepository;
	protected BudgetManager _budgetManager;
	
	private boolean _concernsEntityElementOutsideSet;
	private boolean _defaultFieldValueForDocumentDetermined;
	
	private Integer _communicationId;
	private CommunicationRepository _communicationRepository;
	
	protected DocumentDefinition 
		_documentDefinition;
	
	private List<DocumentPartySummary> _documentPartySummaryList;
	
	/**
	 * Wykluczone serie lub numery seryjne dla pozycji katalogu produktów.
	 */
	private Map<Integer, List<Object>> _excludedBatchIdOrSerialNumberCollection;
	
	/**
	 * Kolekcja relacji typ roli dokumentu - rola strony.
	 */
	private PartyRoleInDocumentRoleTypeLazyLoadingMap _partyRoleInDocumentRoleCollection;

	/**
	 * Flaga informująca czy sprawdzać więzy.
	 */
	private boolean _checkBinding = true;
	
	private Integer _documentId;
	protected Integer _documentDefinitionId;
	private Integer _creatorPartySummaryId;
	private Integer _clientPartySummaryId;
	private Integer _supplierPartySummaryId;
	private Date _createDate;
	private Date _systemCreateDate;
	

	/**
	 * Sprawdza czy parametr aplikacji nakazuje blokowanie dokumentu z niepełną ilością.
	 */
	private boolean getBlockDocumentWithNonFullAmount()
			throws Exception {
		AppParameterValueManager appParameterValueManager = AppParameterValueManager
				.getInstance();
		IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(184), _documentDefinitionId);
		Integer valueDocument = appParameterValue.getValueAsInt();
		
		// True only for value 1. A null value gives false.
		boolean blockDocument = valueDocument != null && valueDocument.equals(1) ? true : false;
		
		return blockDocument;
	}

	/**
	 * Sprawdza poprawność budżetów dokumentu (na pozycjach lub w nagłówku).
	 */
	private boolean checkBudget(boolean onPosition) throws Exception
	{
		boolean validationOk = true;
		
		if(this.usesBudgets())
		{
			_budgetManager = this.getBudgetManager();
			
			BudgetOperationValueType validatedBudgetOperationValue = null;
			boolean isFactBudgetDivisionAvailable = false;
			
			if(onPosition)
			{
				validatedBudgetOperationValue = null;
				isFactBudgetDivisionAvailable = false;
			}
			else
			{
				boolean hasNumberOfDocumentBudgets = false;
				if (_budgetManager.isProccessingVerification())
				{
					hasNumberOfDocumentBudgets = _budgetManager
							.existsBudgetThanCanBeVerifiedOnDocumentHeader();
				}
				// When header verification is in progress and a budget verifiable on the header
				// exists, no operation value type is passed. Otherwise validation is limited to
				// NumberOfDocuments.
				validatedBudgetOperationValue = hasNumberOfDocumentBudgets ? null
						: BudgetOperationValueType.NumberOfDocuments;
				isFactBudgetDivisionAvailable = false;
			}
			
			// Budget data is loaded and validation initialized only when no verification is
			// already underway. The next check then decides whether budgets are validated.
			if (! _budgetManager.isProccessingVerification())
			{
				this.loadAllBudgetData();
				_budgetManager.initializeValidation();
			}

			if(_budgetManager.isProccessingVerification())
			{
				_budgetManager.setSkipInformationBudget(true);
				_budgetManager.validateBudgets(validatedBudgetOperationValue, isFactBudgetDivisionAvailable, true, false);
			}
				
			validationOk = _budgetManager.isValidationOk();
		}
		// Documents that do not use budgets always pass.
		return validationOk;
	}
	
	/**
	 * Sprawdza czy istnieje przypisanie rodzaju dokumentu magazynowego do typu roli.
	 */
	private boolean checkIfAssignmentExists(Integer partyRoleId, Integer inventoryDocumentTypeId) throws Exception
	{
		InventoryRepository inventoryRepository = this.getInventoryRepository();
		boolean assigmentExists = inventoryRepository.checkIfAssignmentExists(inventoryDocumentTypeId, partyRoleId);
		
		return assigmentExists;
	}
	
	/**
	 * Tworzy i wypełnia kolekcję relacji typ roli dokumentu - rola strony.
	 */
	private void createPartyRoleInDocumentRoleCollection()
	{
		// The collection is filled only when first created. Later changes to the party summary
		// list are not reflected unless the field is cleared.
		if(_partyRoleInDocumentRoleCollection == null)
		{
			_partyRoleInDocumentRoleCollection = new PartyRoleInDocumentRoleTypeLazyLoadingMap();
			this.fillPartyRoleInDocumentRoleCollection();
		}
	}
	
	/**
	 * Ustalamy wartości domyślne dla atrybutów dokumentu bazując na algorytmach domyślnej wartości atrybutu.
	 * 
	 * @param reloadDatesAlgorithms
	 *            prawda wtedy wykonywane są algorytmy domyślnej wartości atrybutu dokumentu także dla atrybutów
	 *            innych niż tekstowe.
	 */
	private void determineDefaultFieldValueForDocument(boolean reloadDatesAlgorithms) throws Exception
	{
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		
		// The flag is set before the loop, so defaults are computed at most once per instance. A
		// later call with reloadDatesAlgorithms true does nothing. Nothing runs until the client,
		// definition and creator ids are known and the document is new.
		if(_defaultFieldValueForDocumentDetermined == false 
			&& _clientPartySummaryId != null
			&& _documentDefinitionId != null
			&& _creatorPartySummaryId != null
			&& this.isNew())
		{
			Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();

			_defaultFieldValueForDocumentDetermined = true;

			for (AttributeValue attributeValue : allAttributes.values())
			{
				AttributeValueType attributeType = attributeValue.getAttributeType();

				// Non-text attributes are considered only when reloadDatesAlgorithms is true.
				if(!(attributeType == AttributeValueType.Text || reloadDatesAlgorithms))
				{
					continue;
				}
				
				Integer id = attributeValue.getId();
				Integer algorithmId = attributeValue.getDefaultValueAlgorithmId();

				// Only attribute values not yet stored (id null or 0) that have a default
				// algorithm are filled. An existing value is overwritten only on a reload.
				if ((algorithmId != null)
						&& ((attributeValue.getValue() == null) || reloadDatesAlgorithms)
						&& (id == null || id.equals(0)))
				{
					Algorithm alg = algorithmManager.getAlgorithm(algorithmId);

					if(alg != null)
					{
						boolean evaluation = false;
						AlgorithmDefinition algDefinition = alg.getAlgorithmDefinition();
						// Date algorithms run only on a reload, AttributeOfOrderAlgorithm always
						// runs, and any other algorithm kind is never evaluated here.
						switch(algDefinition)
						{
							case DateTimeAlgorithm:
							case ShortDateAlgorithm:
								evaluation = reloadDatesAlgorithms;
								break;
							case AttributeOfOrderAlgorithm:
								evaluation = true;
								break;
							default:
								break;
						}
						
						if(evaluation)
						{
							Object value = alg.evaluate(this);

							// The result is cast by attribute type, so the algorithm must return a
							// String for Text and a Date for DateTime, ShortDate and Time. Other
							// attribute types are left unchanged.
							switch (attributeType)
							{
								case Text:
									((AttributeTextValue)attributeValue).setValue((String)value);
									break;
								case DateTime:
									((AttributeDateTimeValue)attributeValue).setValue((Date)value);
									break;
								case ShortDate:
									((AttributeShortDateValue)attributeValue).setValue((Date)value);
									break;
								case Time:
									((AttributeTimeValue)attributeValue).setValue((Date)value);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
	}
	
	private void determineDefaultSupplier() throws Exception
	{
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		
		if(_clientPartySummaryId != null
				&& _documentDefinitionId != null
				&& _creatorPartySummaryId != null)
		{
			Integer algorithmId = _documentDefinition.getDefaultSupplierAlgorithmId();
			
			if(algorithmId != null)
			{
				Algorithm alg = algorithmManager.getAlgorithm(algorithmId);

				if(alg != null)
				{
					// The configured algorithm must be a DefaultSupplierAlgorithm or the cast
					// throws ClassCastException. The context is set before evaluate so the
					// algorithm can read this document.
					DefaultSupplierAlgorithm suplierAlg = (DefaultSupplierAlgorithm)alg;
					suplierAlg.setContextEntity(this);
					
					Object value = alg.evaluate(_clientPartySummaryId);
					
					// A null result keeps the current supplier.
					if(value != null)
					{
						this.setSupplierPartySummaryId((Integer)value);
					}
				}
			}
		}
	}
	
	/**
	 * Sprawdza poprawność dokumentu: pozycje, promocje, limit kredytowy,
	 * stany magazynowe, budżety oraz właściwości.
	 */
	private boolean documentIsValid() throws Exception
	{
		DocumentValidationManager validationManager;
		Integer uiShowPositionStep = this.getUIShowPositionsStep();
		boolean validationResult = true;
		
		// Only step value 1 enables the position-level checks: position validation, divisibility,
		// credit limit, inventory and position budgets. Promotion, header budget and property
		// checks run for any step.
		boolean canEditPosition = uiShowPositionStep.intValue() == 1;
		// Walidacja pozycji - przerobywamy tylko jak jest pokazana cala pozycja
		if (canEditPosition)
		{
			validationManager = this.getDocumentValidationManager();
			validationResult = validationManager.positionsAreValid(this);
		}

		//Sprawdzamy czy osiągnięte są progi obowiązkowe promocji handlowej
		if(validationResult)
		{
			SalesPromotion salesPromotion = this.getSalesPromotion();
			if(salesPromotion != null)
			{
				CharSequence infoString = salesPromotion.getAllMandatoryThresholdsReachedInfo();
				
				// Any non-null info text means at least one mandatory threshold is not reached.
				validationResult = infoString == null ? true : false;
			}

			//Sprawdzamy przekroczenie kosztów promocji konsumenckiej w trybie blokady
			if(validationResult)
			{
				ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
				if(consumerPromotionSettlement != null)
				{
					ConsumerPromotionDocumentLinkDefinition documentLinkDefinition = consumerPromotionSettlement.getLinkDefinition();
					
					if(documentLinkDefinition != null)
					{
						ConsumerPromotionDocumentVerificationMode settDocVerificationMode = documentLinkDefinition.getConsumerPromotionDocumentVerificationMode();
						
						String threshInfo = consumerPromotionSettlement.checkConsumerPromotionCostExceeding();
						
						// Exceeded cost fails validation only in Lock mode. Other modes let the
						// document pass.
						if(threshInfo != null && settDocVerificationMode.equals(ConsumerPromotionDocumentVerificationMode.Lock))
						{
							validationResult = false;
						}
					}
				}
			}
		}
		
		//Sprawdzamy podzielnosc ilosci towarow na pozycjach dokumentu.
		if(validationResult && canEditPosition)
		{
			UnitDivisibilityChecker unitDivisibilityChecker = new UnitDivisibilityChecker(null, this);
			validationResult = unitDivisibilityChecker.checkDocumentPositions(this.getDocumentLines());
		}

		//Jeżeli dokument jest zgodny oraz wymagana jest walidacja limitu kredytowego
		if (validationResult && canEditPosition && this.ifCheckCreditLimit())
		{
			// Wykonywana jest procedura walidacji ograniczenia kredytowego
			// dokumentu
			DocumentCreditLimitService documentCreditLimitService = new DocumentCreditLimitService();

			documentCreditLimitService.checkCreditLimit(this, null);

			// Jeśli przekroczony został limit kredytowy oraz należy go
			// uwzględnić podczas tworzenia
			// dokumentu to operacja tworzenia dokumentu jest przerywana
			validationResult = !documentCreditLimitService.isBlockDocumentDone();
		}
		
		//Sprawdzamy dostępność towarów w magazynie
		if(validationResult && canEditPosition)
		{
			validationResult = !(this.hasInventoryErrors() || this.hasValueInventoryError());
		}
		
		//Sprawdzamy wartośc budzetów
		if(validationResult && canEditPosition)
		{
			validationResult = this.checkBudget(true);
		}
		// The header budget is checked even when positions are not shown.
		if(validationResult)
		{
			validationResult = this.checkBudget(false);
		}
		
		//Sprawdzamy poprawność właściwości dokumentu
		if(validationResult)
		{
			// Binding checks are switched off only for validateProperty and switched back on right
			// after it.
			_checkBinding = false;
			List<PropertyValidation> propertyValidations = this.validateProperty();
			_checkBinding = true;
			
			for(PropertyValidation propertyValidation : propertyValidations)
			{
				// Stops at the first incorrect property. An empty list leaves the result true.
				validationResult = propertyValidation.isCorrect();
				if(validationResult == false) break;
			}
		}
		
		if(validationResult)
		{
			// Sprawdzamy przekroczenie kosztów obiektów promocji konsumenckiej
			ConsumerPromotionSettlement consumerPromotionSettlement = this.getConsumerPromotionSettlement();
			if(consumerPromotionSettlement != null)
			{
				// This objects-cost check runs after property validation and fails on any returned
				// info, regardless of verification mode.
				String info = consumerPromotionSettlement.checkConsumerPromotionObjectsCostExceeding(true, null);
				validationResult = validationResult && info == null;
		
			}
		}
		
		return validationResult;
	}

	/**
	 * Sprawdza czy dokument został rozdzielony.
	 * 
	 * @return true - dokument został rozdzielony, false - w przeciwnym razie.
	 */
	private boolean documentWasSplit() throws Exception
	{
		boolean documentWasSplit = false;
		// Instancja repozytorium z punktu dostepu
		DocumentRepository repository = this.getDocumentRepository();
		// Sprawdzenie czy dokument został rozdzielony
		documentWasSplit = repository.documentWasSplit(_documentId);

		return documentWasSplit;
	}
	
	/**
	 * Wyklucza obiekt (serię lub numer seryjny) dla towaru.
	 * @param objectId - identyfikator pozycji katalogu produktów.
	 * @param excludedObject - wykluczany obiekt.
	 */
	private void excludeObjectForProduct(Integer objectId, Object excludedObject)
	{
		// One exclusion list is kept per product catalog item id, created on first use.
		if(_excludedBatchIdOrSerialNumberCollection == null)
		{
			_excludedBatchIdOrSerialNumberCollection = new HashMap<Integer, java.util.List<Object>>();
		}
		
		//Wyszukuj kolekcję wyłączeń dla towaru.
		List<Object> objectCollection = _excludedBatchIdOrSerialNumberCollection.get(objectId);
		if(objectCollection == null)
		{
			objectCollection = new ArrayList<Object>();
			_excludedBatchIdOrSerialNumberCollection.put(objectId, objectCollection);
		}
		
		//Dodaj obiekt do kolekcji wyłączeń.
		if(objectCollection.contains(excludedObject) == false)
		{
			objectCollection.add(excludedObject);
		}
	}
	
	/**
	 * Wypełnienie kolekcji relacji typ roli dokumentu - rola strony.
	 */
	private void fillPartyRoleInDocumentRoleCollection()
	{
		if(_documentPartySummaryList != null)
		{
			for (DocumentPartySummary documentPartySummary : _documentPartySummaryList)
			{
				_partyRoleInDocumentRoleCollection.put(documentPartySummary.getDocumentRoleTypeId(), documentPartySummary.getPartyRoleId());
			}
		}
	}

	/**
	 * Wyliczamy datę utworzenia dokumentu.
	 */
	private Date findCreateDate() throws Exception
	{
		AppParameterValueManager appParamValueManager = AppParameterValueManager.getInstance();
		IAppParameterValue appParameterValue = appParamValueManager.getAppParameterValue(Integer.valueOf(21), null,_clientPartySummaryId);

		Date date = null;

		String pValue = appParameterValue.getValue();

		// The communication start date is used only when parameter 21 parses to -2910 and a
		// communication id is set. A non-numeric value makes parseInt throw NumberFormatException.
		boolean getCommunicationDate = pValue != null 
				&& Integer.parseInt(pValue) == -2910
				&& _communicationId != null;

		//Gdy data z komunikacji nie jest wymagana albo nie ma identyfikatora komunikacji
		//przypisz systemową datę utworzenia do daty utworzenia dokumentu.
		if (!getCommunicationDate)
		{
			// This may be null if no system create date was assigned.
			date = _systemCreateDate;
		}
		else
		{
			//Pobieramy datę rozpoczęcia komunikacji.
			CommunicationRepository communicationRepository = this.getCommunicationRepository();
			date = communicationRepository.getCommunicationInitiateDate(_communicationId);
		}
		return date;
	}
	
	/**
	 * Wyszukujemy {@link DocumentPartySummary} dla roli.
	 * @param documentRoleTypeId - typ roli dokumentu.
	 * @return {@link DocumentPartySummary} dla roli dokumentu.
	 */
	private DocumentPartySummary findDocumentPartySummary(Integer documentRoleTypeId)
	{
		DocumentPartySummary sourceDocumentPartySummary = null;
		
		if(_documentPartySummaryList != null)
		{
			Iterator<DocumentPartySummary> iterator = _documentPartySummaryList.iterator();
			
			// Returns the first summary matching the role type, or null. documentRoleTypeId must
			// not be null or equals throws.
			while(iterator.hasNext() && sourceDocumentPartySummary == null)
			{
				DocumentPartySummary summaryElement = iterator.next();
				
				if(documentRoleTypeId.equals(summaryElement.getDocumentRoleTypeId()))
				{
					sourceDocumentPartySummary = summaryElement;
				}
			}
		}
		
		return sourceDocumentPartySummary;
	}

	/**
	 * Ustalamy PartyRole dla danego klienta.
	 */
	private PartyRole findPartyRole()
	{
		PartyRole partyRole = null;
		
		if(_clientPartySummaryId != null)
		{
			// Lookup failures are reported through ExceptionHandler and yield null instead of
			// propagating.
			try
			{
				partyRole = PartyRole.find(_clientPartySummaryId);
			}
			catch (Exception exception)
			{
				ExceptionHandler.handleException(exception);
			}
		}
		return partyRole;
	}

	
	/**
	 * Ustalamy PartyRole przypisaną do podanego typu roli dokumentu.
	 */
	private PartyRole findPartyRole(Integer inventoryFromDocumentRoleTypeId) throws Exception
	{
		PartyRole partyRole = null;
		Integer partyRoleId = this.getPartyRoleIdByDocumentRoleType(inventoryFromDocumentRoleTypeId);

		// No party role is assigned to this document role type, so null is returned without a
		// lookup.
		if(partyRoleId != null)
		{
			partyRole = PartyRole.find(partyRoleId);
		}
		return partyRole;
	}
	
	/**
	 * Generuje lub uaktualnia dokument powiązany na podstawie bieżącego dokumentu.
	 * @param documentDefinition - definicja dokumentu generującego.
	 * @param relatedInventoryDocumentTypeId - rodzaj generowanego dokumentu.
	 * @param relatedDocumentId - identyfikator dokumentu powiązanego (opcjonalny).
	 * @param canUpdateExistingRelatedDocument - zezwolenie na uaktualnianie istniejącego dokumentu powiązanego.
	 * @return dokument powiązany lub null, jeśli nie został wygenerowany.
	 */
	private Document generateRelatedInventoryDocument(DocumentDefinition documentDefinition, Integer relatedInventoryDocumentTypeId, Integer relatedDocumentId, boolean canUpdateExistingRelatedDocument) throws Exception
	{
		Document document = null;
		boolean isPositionsAvalaible = false;
	
		DocumentDefinition relatedDocumentDefinition = DocumentDefinition.find(relatedInventoryDocumentTypeId);
		DocumentRepository documentRepository = this.getDocumentRepository();
		Integer statusId = documentRepository.getStatusFromDependency(documentDefinition.getStatusWorkflowDefinitionId(), 
			relatedDocumentDefinition.getStatusWorkflowDefinitionId(), this.getStatusId());
		
		// generuj dokument powiązany, jeśli nie istnieje lub jest możliwość, zeby uaktualnić istniejący dokument oraz jest zdefiniowana dla dokumentu generującego zależność statusów
		if((relatedDocumentId == null || canUpdateExistingRelatedDocument) && statusId != null)
		{
			DocumentStereotype stereotype = documentDefinition.getDocumentStereotype();
			DocumentStereotype relatedDocumentStereotype = relatedDocumentDefinition.getDocumentStereotype();

			switch(relatedDocumentStereotype)
			{
				case BasicDocument:
					if(relatedDocumentId == null)
					{
						document = new BasicDocument();
					}
					else
					{
						BasicDocumentRepository basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocument.getValue());
						// The existing related document's content is cleared before it is
						// reloaded, so the copy replaces it rather than adding to it.
						basicDocumentRepository.clearDocumentContent(relatedDocumentId);
						document = BasicDocument.find(relatedDocumentId);
					}
					// skopiuj tylko jeśli pozycje dokumentu są udostępnione i posiadają ten sam stereotyp
					isPositionsAvalaible = this.isPositionsAvailable() && stereotype == DocumentStereotype.BasicDocument;
					break;
				case AvailabilityCheckDocument:
					if(relatedDocumentId == null)
					{
						document = new AmountDocument();
					}
					else
					{
						AvailabilityCheckDocumentRepository availabilityDocumentRepository = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
						availabilityDocumentRepository.clearDocumentContent(relatedDocumentId);
						document = AmountDocument.find(relatedDocumentId);
					}

					// Availability check documents never receive copied lines.
					break;
				case PriceReduction:
					if(relatedDocumentId == null)
					{
						document = new PriceReductionDocument();
					}
					else
					{
						PriceReductionDocumentRepository priceReductionDocumentRepository = (PriceReductionDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.PriceReductionDocument.getValue());
						priceReductionDocumentRepository.clearDocumentContent(relatedDocumentId);
						document = PriceReductionDocument.find(relatedDocumentId);
					}
					// skopiuj pozycje tylko przy zgodnym stereotypie dokumentu generującego
					isPositionsAvalaible = stereotype == DocumentStereotype.PriceReduction;
					break;
				default:
					// Other stereotypes produce no document, and null is returned.
					break;
			}
			if(document != null)
			{
				// The definition is set before initialization so a new document initializes
				// against the related definition.
				document.setDocumentDefinition(relatedDocumentDefinition);
				document.setBlockTargetCalculation(isBlockTargetCalculation());
				// Only a new document is initialized. Fields set after this point take precedence
				// over anything initialization assigns.
				if(relatedDocumentId == null)
				{
					document.initializeNewDocument();
				}
				document.setDocumentDefinitionId(relatedInventoryDocumentTypeId);
				document.setCreateDate(_createDate);
				document.setClientPartySummaryId(_clientPartySummaryId);
				document.setSupplierPartySummaryId(_supplierPartySummaryId);
				
				this.copyAttributeValues(document);
				
				if(isPositionsAvalaible == true)
				{
					this.copyLines(document);
				}
				
				document.setProductCatalogId(this.getProductCatalogId());
				document.setRemarks(this.getRemarks());
				document.setNetValue(this.getNetValue());
				document.setGrossValue(this.getGrossValue());
				
				document.setNetValueAfterDiscount(this.getNetValueAfterDiscount());
				document.setGrossValueAfterDiscount(this.getGrossValueAfterDiscount());
				document.setNetDiscountValue(this.getNetDiscountValue());
				document.setGrossDiscountValue(this.getGrossDiscountValue());
				document.setCurrencyId(this.getCurrencyId());
				document.setHeaderDiscountPercent(this.getHeaderDiscountPercent());
				document.setPlannedDispatchDate(this.getPlannedDispatchDate());
				
				document.setConfirmedNetValue(this.getConfirmedNetValue());
				document.setConfirmedGrossValue(this.getConfirmedGrossValue());
				
				document.setConfirmedNetValueAfterDiscount(this.getConfirmedNetValueAfterDiscount());
				document.setConfirmedGrossValueAfterDiscount(this.getConfirmedGrossValueAfterDiscount());
				document.setConfirmationStatusId(this.getConfirmationStatusId());
				
				document.setSettledNetValue(this.getSettledNetValue());
				document.setSettledGrossValue(this.getSettledGrossValue());
				// The status comes from the status dependency between the two workflow
				// definitions, not from this document's status.
				document.setStatusId(statusId);
				this.rewriteNonStereotypeRoles(document);
			}
		}
		return document;
	}
	
	/**
	 * Dostęp do repozytorium atrybutów.
	 */
	private AttributeEntryRepository getAttributeEntryRepository() throws Exception
	{
		// Created once per document and reused.
		if(_attributeEntryRepository == null)
		{
			_attributeEntryRepository = new AttributeEntryRepository(null);
		}
		return _attributeEntryRepository;
	}

	/**
	 * Pobiera repozytorium typów budżetów.
	 */
	private BudgetTypeRepository getBudgetTypeRepository() throws Exception
	{
		BudgetTypeRepository budgetTypeRepository = (BudgetTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BudgetType.getValue());
		return budgetTypeRepository;
	}
	
	/**
	 * Pobiera repozytorium komunikacji. Jeśli istnieje to pobieramy z niego instancję, jeśli nie to generujemy nową.
	 */
	private CommunicationRepository getCommunicationRepository() throws Exception
	{
		// Created once per document and reused.
		if(_communicationRepository == null)
		{
			_communicationRepository = new CommunicationRepository(null);	
		}
		
		return _communicationRepository;
	}

	private PropertyBehavior getConcernsEntityElementIdReadOnlyBehavior(String propertyName)
	{
		Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly);
		// Read-only when the element was set from outside or the document is already saved.
		readOnlyBehavior.setValue(_concernsEntityElementOutsideSet || !this.isNew());
		PropertyBehavior result = new PropertyBehavior(propertyName, readOnlyBehavior);

		return result;
	}
}
