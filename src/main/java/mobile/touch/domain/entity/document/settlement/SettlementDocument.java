/*
 * Holds the lines of a settlement document together with one scratch line
 * (SettlementDocumentLineEx) that edits one line at a time, and sums the lines into the base
 * Document's totals. calculateValues adds the settled net and gross values of undeleted lines that
 * have a value, then writes the sums into the inherited value fields. The budget value queries
 * answer by scanning the same lines, filtered by promotion membership and product categorisation.
 * Three cancellation flags and an autocomplete mode are read from application parameters and
 * cached in fields. Budgets are loaded per line, at product or document level, and setSelectedLine
 * loads them on first use. initializeSelectedLineEx, called from afterCreation, must run before
 * setSelectedLine or getLineEx are used.
 */
package mobile.touch.domain.entity.document.settlement;

import zallatia.common.RoundUtils;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.settlement.businessaction.ManualSettlementValueWithAlgorithm;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.document.settlement.SettlementDocumentRepository;

public class SettlementDocument extends Document
{
	/********************************************** Variables **********************************************/
	
	private static final Entity ENTITY = EntityType.SettlementDocument.getEntity();
	
	/**
	 * The document owns these lines: addNewLine and addAllLines set this document as their owner.
	 * The list may hold deleted lines, so the aggregating methods filter on line state.
	 */
	private final List<SettlementDocumentLine> _lines;
	/**
	 * Fetched from RepositoryFactory the first time checkRestriction meets a matching line, then
	 * reused.
	 */
	private SettlementDocumentRepository _settlementDocumentRepository;
	/**
	 * Read together with _valueForSettlement by manualSettlementValueWithAlgorithm, which clears
	 * both after a normal run.
	 */
	private Integer _manualSettlementAlgorithmId;		
	private BigDecimal _valueForSettlement;
	private ManualSettlementValueWithAlgorithm _manualSettlementValueWithAlgorithm;
	private boolean _isClearing;
	/**
	 * Cached parameter value. Null means it has not been read yet or the parameter had no usable
	 * value; in the second case it is read again on the next call.
	 */
	private Integer _canCancelSettlementDocument;
	/**
	 * Called by invokeInventoryEntryChanged after either inventory element id setter runs; may be
	 * null.
	 */
	private OnValueChanged _onInventoryEntryChanged;
	/**
	 * First budget returned by the last loadBudgetsForProduct call, or null when that call found
	 * none.
	 */
	private Budget _currentProductBudget;
	private Integer _canCancelSettlementDocumentChangePriceWarehouseState;
	private Integer _canCancelSettlementDocumentChangeProductWarehouseState;
	/**
	 * Scratch line created by initializeSelectedLineEx; stays null until then, and setSelectedLine
	 * depends on it.
	 */
	private SettlementDocumentLineEx _selectedLine;
	/**
	 * Autocomplete mode cached on first read. Unlike the cancellation flags, the fallback value is
	 * cached too, so the parameter is read only once.
	 */
	private AutocompleteSettlementDocumentParameterValue _autoCompleteSettlementAttributeParameterValue;
		
	/********************************************** Properties *********************************************/
	
	public List<SettlementDocumentLine> getLines()
	{
		return _lines;
	}
	
	/**
	 * Pozycja używana do tymczasowego przechowywania wszystkich 
	 * wprowadzanych danych.
	 */
	public SettlementDocumentLineEx getLineEx()
	{
		return _selectedLine;
	}
	
	public boolean isClearing()
	{
		return _isClearing;
	}
	
	public BigDecimal getValueForSettlement()
	{
		return _valueForSettlement;
	}
	
	public void setValueForSettlement(BigDecimal valueForSettlement)
	{
		_valueForSettlement = valueForSettlement;
	}
	
	public Integer getManualSettlementAlgorithmId()
	{
		return _manualSettlementAlgorithmId;
	}
	
	public void setManualSettlementAlgorithmId(Integer manualSettlementAlgorithmId)
	{
		_manualSettlementAlgorithmId = manualSettlementAlgorithmId;
	}
	
	@Override
	public Budget getCurrentProductBudget()
	{
		return _currentProductBudget;
	}
	
	/********************************************* Constructor  *********************************************/
	
	public SettlementDocument()
	{
		super(ENTITY);		
		
		_lines = new ArrayList<SettlementDocumentLine>();		
		
		// Adds the base Document entity to this entity's parent entities. The constructor does
		// this after super(ENTITY) has run.
		_parentEntities.add(EntityType.Document.getEntity());				
	}
	
	/********************************************* Auxiliaries  **********************************************/
	
	public static Document find(int id)
		throws Exception
	{
		// Narrows nothing: it delegates to the typed finder and returns the result under the base
		// Document type.
		SettlementDocument settlementDocument = findSettlementDocument(id);
		
		return (Document)settlementDocument;
	}
	
	public static SettlementDocument findSettlementDocument(int id)
		throws Exception
	{
		// Builds the identity from the "Id" key and the given id, and casts whatever
		// EntityElementFinder returns for this entity.
		EntityIdentity entityIdentity = new EntityIdentity("Id", id);
		SettlementDocument settlementDocument = (SettlementDocument)EntityElementFinder
				.find(entityIdentity, ENTITY);
		
		return settlementDocument;
	}	
	
	public boolean hasLine(SettlementDocumentLine line)
	{
		return _lines.contains(line);
	}	
	
	public SettlementDocumentLine getLine(Integer settledEntityId, Integer settledEntityElementId)
	{
		// Returns the first line whose settled entity id and settled entity element id both equal
		// the arguments. Lines with a null id are skipped. A null argument never matches, because
		// equals(null) is false. Example: if lines carry (5,10) and (5,11), then getLine(5,11)
		// returns the second line and getLine(5,12) returns null.
		SettlementDocumentLine settlementDocumentLine = null;
		
		for (Iterator<SettlementDocumentLine> iterator = _lines.iterator();
				iterator.hasNext() && (settlementDocumentLine == null);)
		{
			SettlementDocumentLine line = iterator.next();
			
			Integer lineSettledEntityId = line.getSettledEntityId();
			Integer lineSettledEntityElementId = line.getSettledEntityElementId();
			
			if ((lineSettledEntityId != null) && (lineSettledEntityElementId != null))
			{
				if (lineSettledEntityId.equals(settledEntityId))
				{
					if (lineSettledEntityElementId.equals(settledEntityElementId))
					{
						settlementDocumentLine = line;
					}
				}
			}
		}

		return settlementDocumentLine;
	}
	
	/**
	 * Ustawia tymczasową pozycję dokumentu.
	 * 
	 * @param selectedLine Pozycja na podstawie której należy zmienić pole
	 * @throws Exception inny wyjątek
	 */	
	public void setSelectedLine(SettlementDocumentLine selectedLine)
			throws Exception
	{
		// Budgets are loaded only once per line. The loaders set the line's flag, and
		// clearBudgetData or clearProductBudgets reset it. The chosen line is then copied into the
		// scratch line, which must already exist.
		if (!selectedLine.getDidBudgetsLoaded())
		{
			this.loadBudgetsForLine(selectedLine);
		}

		_selectedLine.setDocumentLine(selectedLine);
	}

	public SettlementDocumentLine getSelectedLine()
	{
		return _selectedLine;
	}
	
	@Override
	public boolean hasSelectedLines() throws Exception
	{
		// The loop stops at the first line that is not Deleted and has a value. With an empty
		// list, or only deleted lines, the method returns false.
		boolean hasSelected = false;
		
		for (Iterator<SettlementDocumentLine> i = _lines.iterator();
			(i.hasNext() && (!hasSelected));)
		{
			SettlementDocumentLine line = i.next();
			EntityState state = line.getState();
			
			if (!state.equals(EntityState.Deleted))
			{
				hasSelected = line.hasValue();
			}
		}
		
		return hasSelected;
	}
	
	/**
	 * Dodaje nową pozycję dokumentu.
	 */
	public void addNewLine(SettlementDocumentLine documentLine)
	{
		// The list may hold the same line twice; no duplicate check is made before the owner is
		// set.
		_lines.add(documentLine);
		
		documentLine.setOwnerEntity(this);
	}
	
	public void addAllLines(List<SettlementDocumentLine> lines)
	{
		// A null list is ignored. Otherwise every given line is appended and gets this document as
		// owner.
		if (lines != null)
		{
			_lines.addAll(lines);		
			
			for (SettlementDocumentLine documentLine : lines)
			{
				documentLine.setOwnerEntity(this);
			}
		}
	}
	
	@Override
	public void afterCreation()
	throws Exception
	{
		// The scratch line is created before the base afterCreation runs.
		initializeSelectedLineEx();
		
		super.afterCreation();
	}

	public boolean checkRestriction(Integer settledDocumentId) throws Exception
	{
		// Only lines settling the given document are checked. The result is false at the first
		// matching line that has a cancelled position in the repository, has a positive cancelled
		// quantity, or is not fully settled. Example: a matching line with a cancelled quantity of
		// 2 returns false, whatever the later lines hold. If no line matches, the result is true.
		boolean isValid = true;

		for (Iterator<SettlementDocumentLine> i = _lines.iterator();
			 i.hasNext();)
		{
			SettlementDocumentLine line = i.next();
			Integer docID = line.getSettledDocumentId();

			if (docID.equals(settledDocumentId))
			{
				// The repository lookup is deferred until a line really needs it and is then kept
				// in the field.
				if (_settlementDocumentRepository == null)
				{
					RepositoryFactory factory = RepositoryFactory.getInstance();
					_settlementDocumentRepository = (SettlementDocumentRepository)factory
							.getEntityRepository(EntityType.SettlementDocument.getValue());
				}

				Integer id = line.getSettledEntityElementId();

				// The query is keyed by this document's id and the line's settled entity element
				// id.
				if (_settlementDocumentRepository.existsAnyCancelledPostion(getDocumentId(),id))
				{
					isValid = false;
					break;
				}

				BigDecimal cancelledQuantity = line.getCancelledQuantity();

				if (cancelledQuantity != null)
				{
					// A null, zero or negative cancelled quantity passes this check.
					if (cancelledQuantity.doubleValue() > 0)
					{
						isValid = false;
						break;
					}
				}

				if (!line.isPositionSettled())
				{
					isValid = false;
					break;
				}
			}
		}

		return isValid;
	}

	public int canCancelSettlementDocument()
			throws Exception
	{
		// Returns the cached value, or reads parameter 82 keyed by the document definition and the
		// client party role. The method returns 0 when there is no definition, no parameter, no
		// value or a null string, and those outcomes are not cached. A non-numeric string makes
		// Integer.valueOf throw a NumberFormatException. calculateValues treats 1 as enabling the
		// cancelled totals.
		int canCancelSettlementDocument = 0;
		if (_canCancelSettlementDocument == null)
		{
			if (this.getDocumentDefinition() != null)
			{
				AppParameterValueManager paramManager = AppParameterValueManager.getInstance();
				IAppParameterValue parameterValue = paramManager.getAppParameterValue(
						Integer.valueOf(82),
						getDocumentDefinitionId(),
						getClientPartyRoleId());

				boolean paramHasValue = (parameterValue != null);
				if (paramHasValue)
				{
					paramHasValue = parameterValue.hasValue();
					if (paramHasValue)
					{
						String paramValue = parameterValue.getValue();
						if (paramValue != null)
						{
							_canCancelSettlementDocument = Integer.valueOf(paramValue);
							canCancelSettlementDocument = _canCancelSettlementDocument;
						}
					}
				}
			}
		}
		else
		{
			canCancelSettlementDocument = _canCancelSettlementDocument;
		}
		return canCancelSettlementDocument;
	}

	public int canCancelSettlementDocumentChangePriceWarehouseState()
			throws Exception
	{
		// Same caching and fallback as canCancelSettlementDocument, but reads parameter 84 keyed
		// only by the document definition. getDocumentValue adds cancelled values to the document
		// value only when this returns 1.
		int canCancelSettlementDocument = 0;
		if (_canCancelSettlementDocumentChangePriceWarehouseState == null)
		{
			if (this.getDocumentDefinition() != null)
			{
				AppParameterValueManager paramManager = AppParameterValueManager.getInstance();
				IAppParameterValue parameterValue = paramManager.getAppParameterValue(
						Integer.valueOf(84),
						getDocumentDefinitionId());

				boolean paramHasValue = (parameterValue != null);
				if (paramHasValue)
				{
					paramHasValue = parameterValue.hasValue();
					if (paramHasValue)
					{
						String paramValue = parameterValue.getValue();
						if (paramValue != null)
						{
							_canCancelSettlementDocumentChangePriceWarehouseState = Integer.valueOf(paramValue);
							canCancelSettlementDocument = _canCancelSettlementDocumentChangePriceWarehouseState;
						}
					}
				}
			}
		}
		else
		{
			canCancelSettlementDocument = _canCancelSettlementDocumentChangePriceWarehouseState;
		}
		return canCancelSettlementDocument;
	}

	public int canCancelSettlementDocumentChangeProductWarehouseState()
			throws Exception
	{
		// Same caching and fallback pattern, reading parameter 83 keyed only by the document
		// definition.
		int canCancelSettlementDocument = 0;
		if (_canCancelSettlementDocumentChangeProductWarehouseState == null)
		{
			if (this.getDocumentDefinition() != null)
			{
				AppParameterValueManager paramManager = AppParameterValueManager.getInstance();
				IAppParameterValue parameterValue = paramManager.getAppParameterValue(
						Integer.valueOf(83),
						getDocumentDefinitionId());

				boolean paramHasValue = (parameterValue != null);
				if (paramHasValue)
				{
					paramHasValue = parameterValue.hasValue();
					if (paramHasValue)
					{
						String paramValue = parameterValue.getValue();
						if (paramValue != null)
						{
							_canCancelSettlementDocumentChangeProductWarehouseState = Integer.valueOf(paramValue);
							canCancelSettlementDocument = _canCancelSettlementDocumentChangeProductWarehouseState;
						}
					}
				}
			}
		}
		else
		{
			canCancelSettlementDocument = _canCancelSettlementDocumentChangeProductWarehouseState;
		}
		return canCancelSettlementDocument;
	}

	/**
	 * Rozliczenie dokumentu z wartością ręczną wzg. algorytmu.
	 */
	public void manualSettlementValueWithAlgorithm()
	throws Exception
	{
		// settle runs only when an algorithm id is set, the manual value is strictly positive and
		// an algorithm handler has been injected. Example: a value of 0 or -3 skips settling.
		// Afterwards both inputs are cleared whether or not settle ran. If settle throws, the
		// exception propagates and the clearing is not reached.
		if (_manualSettlementAlgorithmId != null)
		{
			if (_valueForSettlement != null)
			{
				if (_valueForSettlement.signum() > 0)
				{
					if (_manualSettlementValueWithAlgorithm != null)
					{
						_manualSettlementValueWithAlgorithm.settle(_manualSettlementAlgorithmId, _valueForSettlement);
					}
				}
			}
		}
		
		clearAlgorithmIdAndManualValue();
	}
	
	/**
	 * Czyszczenie stanu dwybranego algorytmu oraz wartośći rozliczenia.
	 */
	public void clearAlgorithmIdAndManualValue()
		throws Exception
	{
		_manualSettlementAlgorithmId = null;
		_valueForSettlement = null;
	}
	
	/**
	 * Metoda wyliczająca aktualną totalnych rozliczenia dokumentu.
	 * Wartości wyliczone zostają przypisane do zmiennych dokumentu.
	 */
	@Override
	public void calculateValues() 
		throws Exception
	{		
		// For documents that measure neither value nor quantity-value, nothing is recalculated and
		// no change notification is sent.
		if (isValueMeasure() || isQuantityValueMeasure())
		{
			BigDecimal totalNetValue = BigDecimal.ZERO;
			BigDecimal totalGrossValue = BigDecimal.ZERO;
	
			BigDecimal totalNetCancelledValue = BigDecimal.ZERO;
			BigDecimal totalGrossCancelledValue = BigDecimal.ZERO;
	
			List<SettlementDocumentLine> lines = getLines();
			
			for(SettlementDocumentLine line : lines)
 			{
				// Deleted lines and lines without a value add nothing to either total. A null net
				// or gross value on a counted line is skipped on its own.
				if (line.hasValue() && !line.isLineDeleted())
				{
					BigDecimal lineNetValue = line.getSettledNetValue();
					BigDecimal lineGrossValue = line.getSettledGrossValue();
	
					if (lineNetValue != null)
					{
						totalNetValue = totalNetValue.add(lineNetValue);
					}
	
					if (lineGrossValue != null)
					{
						totalGrossValue = totalGrossValue.add(lineGrossValue);
					}
					// This check runs once per counted line. After the parameter has been read
					// successfully it comes from the cache, so the cost is one parameter lookup at
					// most.
					if (this.canCancelSettlementDocument() == 1)
					{
						BigDecimal lineCancelledNetValue = line.getCancelledNetValue();
						BigDecimal lineCancelledGrossValue = line.getCancelledGrossValue();

						if (lineCancelledNetValue != null)
						{
							totalNetCancelledValue = totalNetCancelledValue.add(lineCancelledNetValue);
						}

						if (lineCancelledGrossValue != null)
						{
							totalGrossCancelledValue = totalGrossCancelledValue.add(lineCancelledGrossValue);
						}
					}
				}
 			}
	
			// The same net and gross sums go into the plain, settled, after-discount and discount
			// fields. Example: lines with net 10.00 and 2.50 set all four net fields to 12.50.
			super.setNetValue(totalNetValue);
			super.setGrossValue(totalGrossValue);
	
			super.setSettledNetValue(totalNetValue);
			super.setSettledGrossValue(totalGrossValue);
	
			super.setNetValueAfterDiscount(totalNetValue);
			super.setGrossValueAfterDiscount(totalGrossValue);
	
			super.setNetDiscountValue(totalNetValue);
			super.setGrossDiscountValue(totalGrossValue);
	
			// A zero cancelled sum is stored as null rather than zero. compareTo ignores scale, so
			// a sum like 0.00, or 5.00 plus -5.00, also becomes null.
			if (totalNetCancelledValue.compareTo(BigDecimal.ZERO) == 0)
	 		{
				totalNetCancelledValue = null;
			}
			super.setCancelledNetValue(totalNetCancelledValue);
			if (totalGrossCancelledValue.compareTo(BigDecimal.ZERO) == 0)
	 		{
				totalGrossCancelledValue = null;
			}
			super.setCancelledGrossValue(totalGrossCancelledValue);
	
			// informacja o zmianie wartosci
			notifyDocumentValueChanged();
		}
	}	
		
	/**
	 * Ustawienie algorytmu rozliczania obsługującego wprowadzanie wartości ręcznych.
	 * 
	 * @param manualSettlementValueWithAlgorithm - algorytm rozliczania
	 */
	public void setManualSettlementValueWithAlgorithm(ManualSettlementValueWithAlgorithm manualSettlementValueWithAlgorithm) 
	{
		this._manualSettlementValueWithAlgorithm = manualSettlementValueWithAlgorithm;		
	}
	
	/**
	 * Ustawienie uchwytu obsługującego zmianę towar/magazyn wartości.
	 * 
	 * @param onInventoryEntryChanged - uchwyt do listenera obsługującego zmianę.
	 */
	public void setOnInventoryEntryChanged(OnValueChanged onInventoryEntryChanged) 
	{
		this._onInventoryEntryChanged = onInventoryEntryChanged;		
	}
	
	/**
	 * Ustawienie identyfikatora towar/magazyn wartości.
	 * 
	 * @param valueInventoryEntityElementId - identyfikatora towar/magazyn wartości.
	 */
	@Override
	public void setValueInventoryEntityElementId(Integer valueInventoryEntityElementId) 
		throws Exception
	{
		super.setValueInventoryEntityElementId(valueInventoryEntityElementId);
		
		// The listener is notified only after the base setter has stored the new id.
		invokeInventoryEntryChanged();
	}
	
	/**
	 * Ustawienie identyfikatora towar/magazyn.
	 * 
	 * @param inventoryEntityElementId - identyfikatora towar/magazyn.
	 */
	@Override
	public void setInventoryEntityElementId(Integer inventoryEntityElementId) 
		throws Exception
	{
		super.setInventoryEntityElementId(inventoryEntityElementId);
		
		invokeInventoryEntryChanged();
	}
	
	/**
	 * Metoda używana do usuwania pozycji z listy
	 * 
	 * @param documentLine Pozycja ktorą należy usunąć
	 */
	public void removeLine(SettlementDocumentLine documentLine)
	{
		// Removes the first equal element, if any. The line's owner is left as it is, and an
		// absent line is a no-op.
		_lines.remove(documentLine);
	}
	
	/**
	 * Pobranie wartości.	
	 * @param operationValueType typ wartości operacji
	 * @param isSalesPromotionDimension czy operacja dotyczy promocji handlowej
	 * @param salesPromotionBudgetDimensionElementType typ budżetu z promocji
	 * @param salesPromotionEntityElementId identyfikator promocji handlowej
	 * @param budget budżet operacji
	 * @param timeEntityElementId element czasu operacji
	 * @return wartość
	 */
	@Override
	public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType operationValueType, 
			boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType, 
			Integer salesPromotionEntityElementId, Budget budget, Integer timeEntityElementId)
	{
		BigDecimal value;
		
		// For a promotion dimension the value comes from this document's promotional lines. Net
		// and discount-net share one sum, and so do gross and discount-gross, because settlement
		// lines carry no line discount. Gifts, freebies and other types give zero. Any other
		// dimension defers to the base implementation.
		if (isSalesPromotionDimension)
		{
			switch (operationValueType)
			{
				case NetValue:
				case DiscountNetValue:
				{
					value = getPromotionNetValue(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
					break;
				}
					
				case GrossValue:
				case DiscountGrossValue:
				{
					value = getPromotionGrossValue(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
					break;
				}
				case NumberOfProducts:
				{
					value = getAllPromotionalLinesPseudoquantity(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
					break;
				}
				case NumberOfGifts:
				case NumberOfFreebies:
				{
					value = BigDecimal.ZERO;
					break;
				}
				default:
				{
					value = BigDecimal.ZERO;
					break;
				}
			}			
		}
		else
		{
			value = super.getValueByBudgetOperationValueType(	operationValueType,
																isSalesPromotionDimension, 
																salesPromotionBudgetDimensionElementType, 
																salesPromotionEntityElementId,
																budget,
																timeEntityElementId);
		}		
		
		return value;
	}
	
	/**
	 * Pobranie wartości.	
	 * @param budgetType typ budżetu
	 * @param operationValueType typ wartości operacji
	 * @param budgetDimensionElementType typ budżetu
	 * @param entityElementId identyfikator elementu budżetu
	 * @param isSalesPromotionDimension czy operacja dotyczy promocji handlowej
	 * @param salesPromotionBudgetDimensionElementType typ budżetu z promocji
	 * @param salesPromotionEntityElementId identyfikator promocji handlowej
	 * @return wartość
	 */
	@Override
	public BigDecimal getValueByBudgetOperationValueType(
			BudgetType budgetType,
			BudgetOperationValueType operationValueType,
			BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId,
			boolean isSalesPromotionDimension,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		BigDecimal value;
		
		// Promotion branch of the categorised overload. Value sums pass onlyPromotionalProducts =
		// true, so a line must be undeleted, in the promotion and match the budget's product
		// categorisation. Products, gifts and freebies are all answered by the same
		// pseudo-quantity sum, and NumberOfDocuments by getNumberOfDocuments.
		if (isSalesPromotionDimension)
		{
			switch (operationValueType)
			{
				case NetValue:
				case DiscountNetValue:
				{
					value = getLinesNetValue(budgetType,
										budgetDimensionElementType,
										entityElementId,
										true,
										salesPromotionBudgetDimensionElementType,
										salesPromotionEntityElementId);

					break;
				}				
				case GrossValue:
				case DiscountGrossValue:
				{
					value = getLinesGrossValue(	budgetType,
											budgetDimensionElementType,
											entityElementId,
											true,
											salesPromotionBudgetDimensionElementType,
											salesPromotionEntityElementId);
					break;
				}
				case NumberOfProducts:
				case NumberOfGifts:
				case NumberOfFreebies:
				{
					value = getGiftBenefitsPseudoquantity(budgetType,
									budgetDimensionElementType,
									entityElementId,
									salesPromotionBudgetDimensionElementType,
									salesPromotionEntityElementId);
					break;
				}
				case NumberOfDocuments:
				{
					value = getNumberOfDocuments();
					break;
				}				
				default:
				{
					value = BigDecimal.ZERO;
					break;
				}
			}
		}
		else
		{
			value = super.getValueByBudgetOperationValueType(   budgetType,
																operationValueType,
																budgetDimensionElementType,
																entityElementId,
																isSalesPromotionDimension, 
																salesPromotionBudgetDimensionElementType, 
																salesPromotionEntityElementId);
		}
		
		return value;
	}	
	
	/**
	 * Pobranie info walidacji.
	 * 
	 * @param propertyName nazwa pola z walidacją
	 * @return zwalidowany obiekt
	 * @throws Exception wyjatek
	 */
	@Override
	public PropertyValidation getValidateInfo(String propertyName)
		throws Exception
	{
		PropertyValidation propertyValidation;
		
		// Only ValueForSettlement is validated here, as a BigDecimal with
		// DocumentMath.OneHundredth passed to the helper. Every other property name goes to the
		// base validation.
		if (propertyName.equals("ValueForSettlement"))
		{
			propertyValidation = EntityValidationHelper.validateBigDecimal(this, propertyName,
					_valueForSettlement, null, true, DocumentMath.OneHundredth, null, null,
					null, null);
		}
		else
		{
			propertyValidation = super.getValidateInfo(propertyName);
		}
		
		return propertyValidation;
	}
	
	/**
	 * Czy wiersz sprzedażowy pozycji jest nieusunięty.
	 * 
	 * @param productEntityElementId Identyfikator elementu produktu, o którego wartość
	 * działania chodzi.
	 * @return Czy pozycja jest nieusunięta.
	 */
	@Override
	public boolean isProductLineUndeleted(Integer productEntityElementId)
	{
		// The first line whose product id equals the argument decides the result. If no line
		// matches, or the list is null, the result is false.
		boolean undeleted = false;

		if (_lines != null)
		{
			for (SettlementDocumentLine line : _lines)
			{
				Integer productId = line.getProductId();

				if (productEntityElementId.compareTo(productId) == 0)
				{
					undeleted = line.isLineUndeleted();
					break;
				}
			}
		}

		return undeleted;
	}
	
	@Override
	public boolean isEveryLineDeleted() throws Exception
	{
		// Starts from true, so an empty list gives true. A line counts as deleted when its state
		// is Deleted, or when it has neither a saved line nor a cancelled value. Example: one
		// Deleted line plus one unsaved line with no cancelled value gives true; adding any saved,
		// non-deleted line gives false.
		boolean everyLineDeleted = true;

		for (Iterator<SettlementDocumentLine> i = _lines.iterator(); i.hasNext();)
		{
			SettlementDocumentLine line = i.next();

			EntityState state = line.getState();
			everyLineDeleted &=
					(state == EntityState.Deleted || (!line.hasSaveLine() && !line.hasCancelledValue()));
		}

		return everyLineDeleted;
	}

	@Override
	public boolean isValueMeasure()
	{
		// Delegates to the document definition, so _documentDefinition must be set before the
		// first call.
		return _documentDefinition.isValueMeasure();
	}

	@Override
	protected String entityOperationExtenstion(String actionMapping)
			throws Exception
	{
		// poniewaz nazwa klasy zawiera sie w mapowaniu akcji (EntityOperationFactory.EntityOperationExtenstionMapping),
		// tez musimy przedzedlowac wywolanie metody 'superclass'-y

		String entityMapping = this.getClass().getSimpleName();
		// The simple class name is passed as the entity mapping to the two-argument base method,
		// in place of whatever the one-argument base call would use.
		return super.entityOperationExtenstion(entityMapping, actionMapping);
	}

	@Override
	public BasicDocumentLine getEmptyLine()
			throws Exception
	{
		// No empty line template is offered for this document type; callers receive null.
		return null;
	}

	@Override
	protected void copyLines(Document relatedDocument)
		throws Exception
	{
		// dokumenty rozliczenia nie posiadaja kopiowanych pozycji
	}

	@Override
	public DocumentLine getSelectedDocumentLine() throws Exception
	{
		return this.getSelectedLine();
	}

	/**
	 * The DocumentLine overload does nothing. Lines join through
	 * addNewLine(SettlementDocumentLine), and Java picks that overload only when the argument's
	 * static type is SettlementDocumentLine.
	 */
	@Override
	public void addNewLine(DocumentLine line) throws Exception
	{
		// metoda pominieta (Document.addNewLine())
	}

	@Override
	public int getUISwitchButtonVisibility()
	{
		return 0;
	}

	@Override
	public List<? extends DocumentLine> getDocumentLines()
	{
		return _lines;
	}

	@Override
	public BigDecimal getDocumentValue()
	{
		// When parameter 84 is 1, the cancelled value is added to the base document value. The net
		// or gross choice follows the value inventory type first, then the definition's price type
		// if no value was chosen yet. Example: base 100 and cancelled 20 gives 120; a null base
		// gives 20. On an exception the handler is called and the base value is returned.
		BigDecimal value = super.getDocumentValue();

		try
		{
			if ( this.canCancelSettlementDocumentChangePriceWarehouseState() == 1 )
			{
				BigDecimal cancelledValue = null;

				if (isWorkingOnValueInventory())
				{
					if (this.getValueInventoryType().getIsNetPrice())
					{
						cancelledValue = this.getCancelledNetValue();
					}
					else
					{
						cancelledValue = this.getCancelledGrossValue();
					}
				}

				if (_documentDefinition.getPriceTypeId() != null && cancelledValue == null)
				{
					if( _documentDefinition.isNetPrice() )
					{
						cancelledValue = this.getCancelledNetValue();
					}
					else
					{
						cancelledValue = this.getCancelledGrossValue();
					}
				}

				if (value != null)
				{
					if (cancelledValue != null)
					{
						value = value.add(cancelledValue, RoundUtils.RoundMathContext);
					}
				}
				else
				{
					value = cancelledValue;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		return value;
	}

	@Override
	protected boolean hasProductCatalog()
	{
		// A product catalog exists only at the DocumentAndProduct detail level.
		return this.isDocumentAndProductDetailLevel();
	}

	@Override
	public boolean canModifyLinesAndHeader() throws LibraryException
	{
		return false;
	}

	public boolean isDocumentAndProductDetailLevel()
	{
		DocumentDetailLevel documentDetailLevel = this._documentDefinition.getDocumentDetailLevel();
		return documentDetailLevel != null && documentDetailLevel.equals(DocumentDetailLevel.DocumentAndProduct);
	}

	@Override
	public boolean getUIShowDocumentPositions()
			throws Exception
	{
		// dla dokumentow rozliczenia zawsze chcemy widziec pozycje
		return true;
	}

	@Override
	public boolean getUIShowRelatedDocumentPositions()
			throws Exception
	{
		return false;
	}

	@Override
	public boolean shouldShowPreHeader()
			throws Exception
	{
		// Podglad klienta jest potrzebny jedynie w przypadku gdy dokument wymaga klienta,
		// ma przypisana role lub wyspecyfikowany towar/magazyn
		boolean canShow = super.shouldShowPreHeader();

		if (canShow)
		{
			// The pre-header needs the base to allow it and at least one of three conditions: a
			// required client, a non-stereotype role, or a worked-on inventory instance.
			canShow = this.getIsClientRequired() ||
					  this.hasAnyNonStereotypeRoleAssigned() ||
					  this.isWorkingOnAnyInstanceInventory();
		}

		return canShow;
	}

	@Override
	public Integer getUIDocumentType()
	{
		// A fixed UI document type code for settlement documents.
		return 1;
	}

	@Override
	protected BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
													BudgetDimensionElementType budgetDimensionElementType,
													Integer entityElementId,
													boolean onlyPromotionalProducts,
													BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
													Integer salesPromotionEntityElementId)
	{
		//W dokumentach rozliczenia brak rabatu na poziomie pozycji.
		return getLinesGrossValue(budgetType,
								budgetDimensionElementType,
								entityElementId,
								onlyPromotionalProducts,
								salesPromotionBudgetDimensionElementType,
								salesPromotionEntityElementId);
	}

	@Override
	protected BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
												  BudgetDimensionElementType budgetDimensionElementType,
												  Integer entityElementId,
												  boolean onlyPromotionalProducts,
												  BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
												  Integer salesPromotionEntityElementId)
	{
		//W dokumentach rozliczenia brak rabatu na poziomie pozycji.
		return getLinesNetValue(budgetType,
								budgetDimensionElementType,
								entityElementId,
								onlyPromotionalProducts,
								salesPromotionBudgetDimensionElementType,
								salesPromotionEntityElementId);
	}

	@Override
	protected String getProductName(Integer productId)
	{
		String productName = null;
		// Returns the name from the first line with the given product id, or null if none matches.
		for (Iterator<SettlementDocumentLine> iterator = _lines.iterator();
				productName == null && iterator.hasNext();)
		{
			SettlementDocumentLine line = iterator.next();
			Integer productEntityElementId = line.getProductId();
			if (productId.equals(productEntityElementId))
			{
				productName = line.getProductName();
			}
		}

		return productName;
	}

	@Override
	public BigDecimal getDocumentValueDifference()
	{
		// Settlement documents report no value difference.
		return BigDecimal.ZERO;
	}

	/**
	 * Does nothing when no listener has been set.
	 */
	public void invokeInventoryEntryChanged()
		throws Exception
	{
		if (_onInventoryEntryChanged != null)
		{
			_onInventoryEntryChanged.changed();
		}
	}

	/**
	 * Metoda czyszczaca rozliczone ilosci pozycji dokumentu i przeliczajaca wartosci.
	 */
	public void clearSelectedLines()
			throws Exception
	{
		// The flag is raised while lines are being cleared, so code reacting to those changes can
		// check isClearing(). The finally block lowers it even when persisting or recalculating
		// throws.
		_isClearing = true;

		try
		{
			for (Iterator<SettlementDocumentLine> i = getLines().iterator(); i.hasNext();)
			{
				SettlementDocumentLine line = i.next();
				BigDecimal quantity = line.getQuantity();

				// Lines whose quantity is null or greater than zero are processed; zero or
				// negative quantities are skipped. Each processed line is loaded into the scratch
				// line, its settled quantity is set to null and it is persisted. Totals are
				// recalculated once after the loop.
				if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 1)
				{
					this.setSelectedLine(line);

					SettlementDocumentLineEx selectedLine = this.getLineEx();
					selectedLine.setSettledQuantity(null);
					selectedLine.persist();
				}
			}

			this.calculateValues();
		}
		finally
		{
			_isClearing = false;
		}
	}

	/**
	 * No lines are derived from source documents for this type.
	 */
	@Override
	public void generateNewDocumentLine(DocumentLine sourceLine, Integer documentDerivationValueTypeId, DocumentStereotype sourceDocumentStereotype, Integer documentDerivationContentTypeId, Integer derivedDocumentDefinitionId)
		throws Exception
	{
	}

	@Override
	protected BigDecimal getAllLinesPseudoquantity()
	{
		// Adds the pseudo-quantities of undeleted lines and skips nulls; an empty list gives zero.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			if (undeleted)
			{
				BigDecimal pseudoquantity = line.getPseudoQuantity();
				if (pseudoquantity != null)
				{
					value = value.add(pseudoquantity);
				}
			}
		}

		return value;
	}

	@Override
	protected BigDecimal getLinesNetValue(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		// When onlyPromotionalProducts is false the promotion test is ignored, and only deletion
		// and categorisation filter lines. Example: two undeleted lines with settled net 4 and 6,
		// only the first matching the budget dimension, give 4.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId); 
			if (undeleted && (inPromotion || !onlyPromotionalProducts))
			{
				Integer productId = line.getProductId();
				boolean productHasCorrectCategorisation =
						this.isProductDimensionMatched(budgetType, budgetDimensionElementType, entityElementId, productId);
				if (productHasCorrectCategorisation)
				{
					BigDecimal lineValue = line.getSettledNetValue();
					if (lineValue != null)
					{
						value = value.add(lineValue);
					}
				}
			}
		}

		return value;
	}

	@Override
	protected BigDecimal getLinesGrossValue(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		// Gross counterpart of getLinesNetValue with the same filters; it sums settled gross
		// values.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId); 
			if (undeleted && (inPromotion || !onlyPromotionalProducts))
			{
				Integer productId = line.getProductId();
				boolean productHasCorrectCategorisation =
						this.isProductDimensionMatched(budgetType, budgetDimensionElementType, entityElementId, productId);
				if (productHasCorrectCategorisation)
				{
					BigDecimal lineValue = line.getSettledGrossValue();
					if (lineValue != null)
					{
						value = value.add(lineValue);
					}
				}
			}
		}

		return value;
	}

	@Override
	protected BigDecimal getLinesPseudoquantity(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId)
	{
		// Filters only by deletion and product categorisation; promotion membership plays no part.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			if (undeleted)
			{
				Integer productId = line.getProductId();
				boolean productHasCorrectCategorisation =
						this.isProductDimensionMatched(budgetType, budgetDimensionElementType, entityElementId, productId);
				if (productHasCorrectCategorisation)
				{
					BigDecimal pseudoquantity = line.getPseudoQuantity();
					if (pseudoquantity != null)
					{
						value = value.add(pseudoquantity);
					}
				}
			}
		}

		return value;
	}

	private BigDecimal getAllPromotionalLinesPseudoquantity(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		// Counts only undeleted lines in the given promotion, without any categorisation test.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId); 
			if (undeleted && inPromotion)
			{
				BigDecimal pseudoquantity = line.getPseudoQuantity();
				if (pseudoquantity != null)
				{
					value = value.add(pseudoquantity);
				}
			}
		}

		return value;
	}

	private BigDecimal getGiftBenefitsPseudoquantity(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		// Requires a line to be undeleted, in the promotion and matching the budget's product
		// dimension before its pseudo-quantity is added.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId); 
			if (undeleted && inPromotion)
			{
				Integer productId = line.getProductId();
				boolean productHasCorrectCategorisation =
						this.isProductDimensionMatched(budgetType, budgetDimensionElementType, entityElementId, productId);
				if (productHasCorrectCategorisation)
				{
					BigDecimal pseudoquantity = line.getPseudoQuantity();
					if (pseudoquantity != null)
					{
						value = value.add(pseudoquantity);
					}
				}
			}
		}

		return value;
	}

	@Override
	public String getSalesPromotionDimensionElementName(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId) throws Exception
	{
		// The loop stops at the first line that returns a non-null name; with no such line the
		// result is null.
		String salesPromotionDimensionElementName = null;

		for (Iterator<SettlementDocumentLine> iterator = _lines.iterator();
				salesPromotionDimensionElementName == null && iterator.hasNext();)
		{
			SettlementDocumentLine line = iterator.next();
			salesPromotionDimensionElementName = line.getSalesPromotionDimensionElementName(salesPromotionBudgetDimensionElementType,
					salesPromotionEntityElementId);
		}

		return salesPromotionDimensionElementName;
	}

	protected BigDecimal getPromotionGrossValue(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		// Sums settled gross values of undeleted lines in the promotion, without categorisation.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
			if (undeleted && inPromotion)
			{
				BigDecimal lineValue = line.getSettledGrossValue();
				if (lineValue != null)
				{
					value = value.add(lineValue);
				}

			}
		}

		return value;
	}

	protected BigDecimal getPromotionNetValue(BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
	{
		// Net counterpart of getPromotionGrossValue.
		BigDecimal value = BigDecimal.ZERO;

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
			if (undeleted && inPromotion)
			{
				BigDecimal lineValue = line.getSettledNetValue();
				if (lineValue != null)
				{
					value = value.add(lineValue);
				}

			}
		}

		return value;
	}

	/**
	 * Metoda inicjalizująca tymczasową pozycję dokumentu.
	 * Pozycja jest używana do tymczasowego przechowywania wszystkich wprowadzanych danych.
	 * 
	 * @throws Exception Inny wyjątek
	 */
	public void initializeSelectedLineEx()
			throws Exception
	{
		// A new scratch line bound to this document replaces any earlier one, so data entered in
		// it before is discarded.
		_selectedLine = new SettlementDocumentLineEx(this);
	}

	@Override
	public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition budgetDimensionElementDefinition,
			boolean isSalesPromotionDimension,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
			throws Exception
	{
		// Collects distinct ids in order of first appearance, from undeleted lines that are in the
		// promotion when a promotion dimension applies. Product-type dimensions add the line's
		// product id. ProductTypeCategory adds the entry id of the definition's attribute, only
		// when its feature entity is Attribute and the line has that attribute. Other element
		// types add nothing.
		List<Integer> selectedProducts = new ArrayList<Integer>();
		BudgetDimensionElementType budgetDimensionElementType = budgetDimensionElementDefinition.getBudgetDimensionElementType();

		for (SettlementDocumentLine line : _lines)
		{
			boolean undeleted = line.isLineUndeleted();
			boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId); 
			
			if (undeleted && (!isSalesPromotionDimension || inPromotion))
			{
				switch (budgetDimensionElementType)
				{
	            	case ProductType:
	            	case SalesPromotionGifts:
	            	case SalesPromotionFreebies:
	            	case SalesPromotionProducts:
	            	{
	            		Integer productId = line.getProductId();
	            		if (!selectedProducts.contains(productId))
	            		{
	            			selectedProducts.add(productId);
	            		}
	            		break;
	            	}
	            	case ProductTypeCategory:
	            	{
	            		Integer featureEntityId = budgetDimensionElementDefinition.getFeatureEntityId();
	            		if (featureEntityId == EntityType.Attribute.getValue())
	            		{
	            			Integer attributeId = budgetDimensionElementDefinition.getFeatureEntityElementId();
	            			AttributeValue attributeValue = line.getAttributeValue(attributeId);
	
	            			if (attributeValue != null)
	            			{
		            			Integer attributeEntryId = attributeValue.getAttributeEntryId();
		
		            			if (!selectedProducts.contains(attributeEntryId))
		            			{
		            				selectedProducts.add(attributeEntryId);
		            			}
	            			}
	            		}
	            		break;
	            	}
				}
			}
		}

		return selectedProducts;
	}

	/**
	 * Returns 1 only when the document measures value and total settlement is not required by the
	 * autocomplete mode; otherwise 0.
	 */
	@Override
	public Integer getUIShowSettleAllValues()
			throws Exception
	{
		//Dla produktów wartościowych można wybrać 'Rozlicz wartości wszystkie'.
		//Opcja niedostepna, gdy rozliczenie calkowite jest wymagane.
		return isValueMeasure() && (!isAutoCompleteRequired()) ? 1 : 0;
	}

	private AutocompleteSettlementDocumentParameterValue getAutoCompleteSettlementAttributeParameterValue() throws Exception
	{
		// Reads parameter 289 for the definition and this document once. A missing or empty
		// parameter falls back to NoCompleteSettlement, and that fallback is cached as well.
		if (_autoCompleteSettlementAttributeParameterValue == null)
		{
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(289),
					_documentDefinitionId,
					this);
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				_autoCompleteSettlementAttributeParameterValue = AutocompleteSettlementDocumentParameterValue.getAutocompleteSettlementDocumentParameterValue(appParameterValue.getValueAsInt());
			}
			else
			{
				_autoCompleteSettlementAttributeParameterValue = AutocompleteSettlementDocumentParameterValue.NoCompleteSettlement;
			}
		}
		return _autoCompleteSettlementAttributeParameterValue;
	}

	public boolean isAutoCompleteProposal()
			throws Exception
	{
		return getAutoCompleteSettlementAttributeParameterValue() == AutocompleteSettlementDocumentParameterValue.ProposalTotalSettlement;
	}

	public boolean isAutoCompleteRequired()
			throws Exception
	{
		return getAutoCompleteSettlementAttributeParameterValue() == AutocompleteSettlementDocumentParameterValue.RequiredTotalSettlement;
	}

	@Override
	public void loadOtherBudgetData()
		throws Exception
	{
		// After the base load, budgets come per product at DocumentAndProduct detail level and per
		// document otherwise. Budget menu visibility is updated last.
		super.loadOtherBudgetData();

		if (this.isDocumentAndProductDetailLevel())
		{
			this.loadBudgetsForProducts();
		}
		else
		{
			this.loadBudgetsForDocuments();
		}

		this.setUIShowBudgetMenu();
	}

	@Override
	public void clearBudgetData()
		throws Exception
	{
		// Resetting each line's flag makes setSelectedLine reload that line's budgets on its next
		// selection.
		super.clearBudgetData();

		for (Iterator<SettlementDocumentLine> iterator = _lines.iterator(); iterator.hasNext();)
		{
			iterator.next().setDidBudgetsLoaded(false);
		}
	}

	@Override
	public void clearProductBudgets()
		throws Exception
	{
		// Same per-line reset as clearBudgetData, done after clearing product budgets.
		super.clearProductBudgets();

		for (Iterator<SettlementDocumentLine> iterator = _lines.iterator(); iterator.hasNext();)
		{
			iterator.next().setDidBudgetsLoaded(false);
		}
	}

	public void loadBudgetsForDocuments() throws Exception
	{
		// Deleted lines are skipped.
		if (_lines != null)
		{
			for (Iterator<SettlementDocumentLine> iterator = _lines.iterator(); iterator.hasNext();)
			{
				SettlementDocumentLine settlementDocumentLine = iterator.next();
				boolean undeleted = settlementDocumentLine.isLineUndeleted();
				if (undeleted)
				{
					this.loadBudgetsForDocument(settlementDocumentLine);
				}
			}
		}
	}

	@Override
	public void loadBudgetsForProducts()
			throws Exception
	{
		// Deleted lines are skipped.
		if (_lines != null)
		{
			for (Iterator<SettlementDocumentLine> iterator = _lines.iterator(); iterator.hasNext();)
			{
				SettlementDocumentLine settlementDocumentLine = iterator.next();
				boolean undeleted = settlementDocumentLine.isLineUndeleted();
				if (undeleted)
				{
					this.loadBudgetsForProduct(settlementDocumentLine);
				}
			}
		}
	}

	@Override
	public boolean loadInventory()
			throws Exception
	{
		// At other detail levels the base inventory load is skipped and true is returned.
		boolean loadValueControl = true;
		if (this.isDocumentAndProductDetailLevel())
		{
			loadValueControl = super.loadInventory();
		}

		return loadValueControl;
	}

	protected void loadBudgetsForProduct(SettlementDocumentLine settlementDocumentLine)
			throws Exception
	{
		BudgetRepository budgetRepository = this.getBudgetRepository();

		Integer productId = settlementDocumentLine.getProductId();

		// The current product budget is reset, then set to the first budget the repository
		// returns. When the list is empty the line's flag stays false, so a later setSelectedLine
		// tries again.
		_currentProductBudget = null;
		List<Budget> productBudgets =
			budgetRepository.loadBudgets(settlementDocumentLine, productId, null, true);

		_currentProductBudget = !productBudgets.isEmpty()
                                    ? productBudgets.get(0)
                                    : null;

		if (!productBudgets.isEmpty())
		{
			// The first batch is copied whole. Later batches add only budgets not already present,
			// by equals. Categorisation is recorded for every returned budget, including ones
			// already in the list.
			if (_productBudgets == null)
			{
				_productBudgets = new ArrayList<Budget>(productBudgets);

				for(Budget item : productBudgets)
				{
					this.addProductCategorisation(productId, item);
				}
			}
			else
			{
				for(Budget item : productBudgets)
				{
					this.addProductCategorisation(productId, item);

					if (!_productBudgets.contains(item))
					{
						_productBudgets.add(item);
					}
				}
			}

			settlementDocumentLine.setDidBudgetsLoaded(true);
		}
	}

	public void loadBudgetsForLine(SettlementDocumentLine settlementDocumentLine)
		throws Exception
	{
		if (this.isDocumentAndProductDetailLevel())
		{
			// The line receives the selected budget use definition before loading. When a
			// definition is selected, the line also gets the id of the current product budget, and
			// document-level budgets are loaded when no product budget was found.
			settlementDocumentLine.setSelectedBudgetUseDefinitionId(_selectedBudgetUseDefinitionId);
			this.loadBudgetsForProduct(settlementDocumentLine);

			if (_selectedBudgetUseDefinitionId != null)
			{
				Budget budget = this.getCurrentProductBudget();
				settlementDocumentLine.setSelectedBudgetId
						(budget == null ? null : budget.getBudgetId());

				if (budget == null)
				{
					this.loadBudgetsForDocument(settlementDocumentLine);
				}
			}
		}
		else
		{
			this.loadBudgetsForDocument(settlementDocumentLine);
		}
	}

	public void loadBudgetsForDocument(SettlementDocumentLine settlementDocumentLine)
		throws Exception
	{
		BudgetRepository budgetRepository = this.getBudgetRepository();
		// Adds document-level budgets that are not already in the product or document budget
		// lists. Unlike the product path, the line's flag is set even when nothing was returned.
		List<Budget> productBudgets = budgetRepository.loadBudgets(settlementDocumentLine, true);
		if (!productBudgets.isEmpty())
		{
			if (_productBudgets == null)
			{
				_productBudgets = new ArrayList<Budget>();
			}

		   	for(Budget item : productBudgets)
		   	{
		   		if (!_productBudgets.contains(item) && !_budgets.contains(item))
		   		{
		   			_productBudgets.add(item);
		   		}
		   	}
		}

		settlementDocumentLine.setDidBudgetsLoaded(true);
	}

	private void addProductCategorisation(Integer productId, Budget budget)
	{
		// Only budget types whose product dimension is ProductTypeCategory are recorded, as budget
		// type to budget product element id to product ids. Example: type T, category element 7
		// and product 42 yield T → {7: [42]}. Calling again with the same budget appends 42 a
		// second time.
		BudgetType budgetType = budget.getBudgetType();
		BudgetDimensionElementType budgetDimensionElementType =
				budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);

		if (budgetDimensionElementType  != null &&
				budgetDimensionElementType == BudgetDimensionElementType.ProductTypeCategory)
		{
			Map<Integer, List<Integer>> productCategorisations =
					_productCategorisationByBudgetType.get (budgetType);

			if (productCategorisations == null)
			{
				productCategorisations = new HashMap<Integer, List<Integer>>();
				_productCategorisationByBudgetType.put(budgetType, productCategorisations);
			}

			Integer budgetProductEntityElementId = budget.getProductEntityElementId();
			List<Integer> products = productCategorisations.get(budgetProductEntityElementId);

			if (products == null)
			{
				products = new ArrayList<Integer>();
				productCategorisations.put(budgetProductEntityElementId, products);
			}

			products.add(productId);
		}
	}
}
