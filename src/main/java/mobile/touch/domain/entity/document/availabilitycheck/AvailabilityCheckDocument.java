/*
 * Models an availability-check document: it owns a list of check lines, builds new lines from
 * catalog data or from hand-filled empty lines, and matches existing lines by product plus batch,
 * serial number, instance or stock entry depending on the definition's detail level. One wrapper
 * line created in the constructor serves as the selected line and is rebound to whichever line
 * gets selected, and edits on it mark the document modified. Hand-added lines flow from
 * getEmptyLine through the persist callback into addNewLine, which stores them and selects them.
 * Pricing, budget and value overrides return zero, null or do nothing, because these lines carry
 * only availability and quantity.
 */
package mobile.touch.domain.entity.document.availabilitycheck;

import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.controls.multirowlist.OnChangeAllItemsAvailability;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.OnPersistHandAddedLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;

public class AvailabilityCheckDocument extends Document
{
	/**
	 * Compared with the integer value of app parameter 19 in getEmptyLine; only this value presets
	 * availability for scanned lines.
	 */
	private static final int CheckAvailabilityParamValue = -2913;
	/**
	 * Returned by getUIDocumentType as this document's UI type code.
	 */
	private static final Integer IsAvailabilityDocument = 0;
	private static final Entity _entity;
	/**
	 * Owned line list; getLines and getDocumentLines hand out this same instance, so callers that
	 * change the returned list change the document.
	 */
	private final List<AvailabilityCheckDocumentLine> _lines = new ArrayList<AvailabilityCheckDocumentLine>();
	private IAppParameterValue _availabilityAndQuantityCorrelationParameterValue;
	/**
	 * Set before the parameter lookup runs, so the correlation parameter is fetched at most once
	 * per document, even when the lookup returns null or throws.
	 */
	private boolean _availabilityAndQuantityCorrelationParameterValueReaded;
	/**
	 * Attached to the selected-line wrapper in the constructor so that any edit made through it
	 * marks this document modified.
	 */
	private final OnValueChanged _onValueChanged = new OnValueChanged()
	{
		@Override
		public void changed()
				throws Exception
		{
			modified();
		}
	};
	/**
	 * Given to every empty line built by getEmptyLine, so persisting a hand-added line comes back
	 * into addNewLine.
	 */
	private final OnPersistHandAddedLine _onPersistHandAddedLine = new OnPersistHandAddedLine()
	{
		@Override
		public void persistHandAddedLine(DocumentLine newLine)
				throws Exception
		{
			addNewLine(newLine);
		}
	};
	/**
	 * Both editability flags start true and are only changed together through setEditable.
	 */
	private boolean _presenceEditable = true;
	private boolean _stateEditable = true;
	private OnValueChanged _onAddLine;
	public OnChangeAllItemsAvailability _onChangeAllItemsAvailability;
	/**
	 * Single wrapper reused for the whole life of the document; setSelectedLine rebinds it to a
	 * line rather than replacing it.
	 */
	private final AvailabilityCheckDocumentLineEx _selectedLine = new AvailabilityCheckDocumentLineEx(
			this);

	static
	{
		_entity = EntityType.AvailabilityCheckDocument.getEntity();
	}

	public static Document find(int documentId)
			throws Exception
	{
		return find_2(documentId);
	}

	public AvailabilityCheckDocument()
	{
		super(_entity);

		// Registers the generic document entity as parent, so this entity is handled as a kind of
		// document.
		_parentEntities.add(EntityType.Document.getEntity());
		_selectedLine.setOnValueChanged(_onValueChanged);
		_selectedLine.setOwnerEntity(this);
	}

	/**
	 * Pobiera dokument o podanym id.
	 * 
	 * @param availabilityCheckDocumentId
	 *            Id pobieranego dokumentu
	 * @return Dokument
	 */
	public static AvailabilityCheckDocument find_2(int availabilityCheckDocumentId)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("Id", availabilityCheckDocumentId);
		// The cast assumes the finder returns this document type for the given entity; any other
		// type ends in a ClassCastException.
		AvailabilityCheckDocument newDocument = (AvailabilityCheckDocument) EntityElementFinder
				.find(entityIdentity, _entity);
		return newDocument;
	}

	/**
	 * Adds the given lines in order and makes this document their owner; duplicates are not
	 * filtered.
	 */
	public void addAllLines(List<AvailabilityCheckDocumentLine> documentLines)
	{
		_lines.addAll(documentLines);

		for (AvailabilityCheckDocumentLine documentLine : documentLines)
		{
			documentLine.setOwnerEntity(this);
		}
	}

	@Override
	public void addNewLine(DocumentLine documentLine)
			throws Exception
	{
		// Only wrapper lines can be added; any other DocumentLine subtype fails this cast.
		AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = (AvailabilityCheckDocumentLineEx) documentLine;
		AvailabilityCheckDocumentLine availabilityCheckDocumentLine = new AvailabilityCheckDocumentLine(
				this);
		// The wrapper is bound to a fresh line before anything is persisted, so the later persist
		// call acts on that new line.
		availabilityCheckDocumentLineEx
				.setBasicLineWithoutRewritingValues(availabilityCheckDocumentLine);
		Integer productId = availabilityCheckDocumentLineEx.getProductCatalogEntryId();

		// At serial or batch detail level the chosen serial or batch is excluded for the product,
		// so it is not offered again for the same product.
		if (isProductAndSerialNumber())
		{
			String serial = availabilityCheckDocumentLineEx.getSerialNumber();
			excludeSerialNumberForProduct(productId, serial);
		}
		else if (isProductAndBatch())
		{
			Integer batchId = availabilityCheckDocumentLineEx.getBatchId();
			excludeBatchIdForProduct(productId, batchId);
		}

		availabilityCheckDocumentLineEx.persistBaseEntityValues();
		_lines.add(availabilityCheckDocumentLine);
		// Allows availability to be set on the selected line once at least one line has been
		// added.
		_selectedLine.setCanSetAvailable(true);

		documentLine.setOwnerEntity(this);
		// The new line becomes the selected one, which also applies the batch condition when it is
		// a master line.
		setSelectedLine(availabilityCheckDocumentLine);

		// Optional listener, told after the line is stored and selected.
		if (_onAddLine != null)
		{
			_onAddLine.changed();
		}
	}

	/**
	 * Sprawdza czy poziom szczegółowości definiowany na dokumencie zachowuje zasady z poziomem szczegółowości definiowany w magazynie
	 * 
	 * @return jeśli szczegółowości są zgodne flaga true, w przeciwnym wypadku false
	 */
	public boolean areDocumentAndInventoryDetailLevelsCorrect()
	{
		DocumentDetailLevel inventoryDetailLevel = getInventoryDetailLevel();
		DocumentDetailLevel documentDetailLevel = getDocumentDefinition().getDocumentDetailLevel();

		// True only when both levels are ProductAndSerialNumber or both are ProductInstance; for
		// example both at Product, or a serial document against an instance inventory, give false,
		// as does a null on either side.
		return inventoryDetailLevel != null
				&& documentDetailLevel != null
				&& (inventoryDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)
						&& documentDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber) || (inventoryDetailLevel
						.equals(DocumentDetailLevel.ProductInstance) && documentDetailLevel
						.equals(DocumentDetailLevel.ProductInstance)));
	}

	@Override
	public void persist()
			throws Exception
	{
		super.persist();
	}

	@Override
	public void calculateValues()
			throws Exception
	{
	}

	@Override
	public boolean canModifyLinesAndHeader()
			throws Exception
	{
		boolean result = false;

		// Any variance status workflow on the definition forbids modification outright; only
		// without one does the base rule decide.
		if (_documentDefinition.getVarianceStatusWorkflowDefinitionId() == null)
		{
			result = super.canModifyLinesAndHeader();
		}

		return result;
	}

	/**
	 * Shortcut that always marks the created line as selected.
	 */
	public AvailabilityCheckDocumentLine createNewDocumentLine(Integer productId, Integer batchId,
			String serialNumber, Integer productInstanceId, boolean isInventoryLine,
			boolean onlyNarrowing, Integer inventoryEntryId, String productScopeIds)
			throws Exception
	{
		return this.createNewDocumentLine(productId, batchId, serialNumber, productInstanceId,
				isInventoryLine, onlyNarrowing, inventoryEntryId, true, productScopeIds);
	}

	/**
	 * Metoda tworzy nową pozycję dokumentu.
	 * 
	 * @param productId
	 *            product ID
	 * @param batchId
	 *            batch ID
	 * @param serialNumber
	 *            serial number
	 * @param productInstanceId
	 *            product instance ID
	 * @param isInventoryLine
	 *            czy pozycja jest pozycją nadrzędną
	 * @param onlyNarrowing
	 *            czy ustawić jednostkę z przelicznikiem 1
	 * @param inventoryEntryId
	 *            Id pozycji magazynowej
	 * @param markAsSelected
	 *            Czy oznaczyć nową linię jako zaznaczoną
	 * @param productScopeIds
	 *            Ids
	 */
	public AvailabilityCheckDocumentLine createNewDocumentLine(Integer productId, Integer batchId,
			String serialNumber, Integer productInstanceId, boolean isInventoryLine,
			boolean onlyNarrowing, Integer inventoryEntryId, boolean markAsSelected,
			String productScopeIds)
			throws Exception
	{
		AvailabilityCheckDocumentLine newDocumentLine = new AvailabilityCheckDocumentLine(this);
		DocumentDetailLevel documentDetailLevel = this.getDocumentDefinition()
				.getDocumentDetailLevel();
		// Units from distribution are added for every detail level except plain Product.
		boolean addUnitFromDistribution = (documentDetailLevel != DocumentDetailLevel.Product);

		// Master lines later get a UI batch condition when they are selected.
		newDocumentLine.setMasterLine(isInventoryLine);
		newDocumentLine.initialize(getDocumentDefinitionId(), productId, getDocumentId(),
				addUnitFromDistribution, this, productScopeIds);

		boolean allowMultiplication = this.getDocumentDefinition().allowProductMultiplication();
		newDocumentLine.setAllowMultiplication(allowMultiplication);

		newDocumentLine.setBatchId(batchId);
		newDocumentLine.setSerialNumber(serialNumber);
		newDocumentLine.setProductInstanceId(productInstanceId);
		newDocumentLine.setInventoryEntryId(inventoryEntryId);

		// With onlyNarrowing the line gets the unit whose multiplier is one.
		if (onlyNarrowing == true)
		{
			newDocumentLine.setUnitWithMultiplyOne();
		}

		// Quantity and unit show only at Product or ProductAndBatch levels; at
		// ProductAndSerialNumber or ProductInstance each line stands for one item, so they stay
		// hidden.
		boolean isQuantityVisibleOnForm = (documentDetailLevel != DocumentDetailLevel.ProductAndSerialNumber && documentDetailLevel != DocumentDetailLevel.ProductInstance);

		newDocumentLine.setUiIsQuantityAndUnitVisible(isQuantityVisibleOnForm);

		// The line is stored even when it is not selected, so callers that pass markAsSelected
		// false must select it themselves if needed.
		_lines.add(newDocumentLine);

		newDocumentLine.setOwnerEntity(this);

		if (markAsSelected == true)
		{
			setSelectedLine(newDocumentLine);
		}

		return newDocumentLine;
	}

	@Override
	public void generateLinesForDerivedDocument(Document derivedDocument,
			Integer contentDocumentId, Integer validityDocumentId)
			throws Exception
	{
		// The stereotype comes from this document's own definition and is passed to the derived
		// document for every generated line.
		DocumentStereotype derivedDocumentStereotype = getDocumentDefinition()
				.getDocumentStereotype();

		for (AvailabilityCheckDocumentLine documentLine : getLines())
		{
			// Only lines that pass isLineValid for the given content, validity and target
			// definition ids are copied into the derived document.
			if (documentLine.isLineValid(contentDocumentId, validityDocumentId,
					derivedDocument.getDocumentDefinitionId()))
			{
				derivedDocument.generateNewDocumentLine(documentLine, contentDocumentId,
						derivedDocumentStereotype, validityDocumentId,
						derivedDocument.getDocumentDefinitionId());
			}
		}

		// Only BasicDocument targets have their values recalculated after generation.
		if (derivedDocument instanceof BasicDocument)
		{
			derivedDocument.calculateValues();
		}
	}

	@Override
	public void generateNewDocumentLine(DocumentLine documentLine, Integer requestValueType,
			DocumentStereotype relatedDocumentStereotype, Integer requestContentType,
			Integer derivedDocumentDefinitionId)
			throws Exception
	{
	}

	public IAppParameterValue getAvailabilityAndQuantityCorrelationParameterValue()
			throws Exception
	{
		// Lazily fetches app parameter 36 on first use and then returns the cached value, which
		// may be null.
		readAvailabilityAndQuantityCorrelationParameterValue();

		return _availabilityAndQuantityCorrelationParameterValue;
	}

	/**
	 * Returns the first line with the product id; a null productInstanceId matches any instance,
	 * otherwise instances must be equal. Each line's product id must not be null. Returns null
	 * when nothing matches.
	 */
	public AvailabilityCheckDocumentLine getDocumentLine(int productId, Integer productInstanceId)
	{
		AvailabilityCheckDocumentLine searchedLine = null;
		Iterator<AvailabilityCheckDocumentLine> documentLineIterator = _lines.iterator();

		while (documentLineIterator.hasNext() && searchedLine == null)
		{
			AvailabilityCheckDocumentLine line = documentLineIterator.next();
			Integer lineProductId = line.getProductCatalogEntryId();
			Integer lineProductInstanceId = line.getProductInstanceId();

			if (lineProductId.equals(productId)
					&& (productInstanceId == null || productInstanceId.equals(lineProductInstanceId)))
			{
				searchedLine = line;
			}
		}

		return searchedLine;
	}

	/**
	 * Returns the first line accepted by isLineMatched, or null. productId is unboxed when passed
	 * on, so it must not be null.
	 */
	public AvailabilityCheckDocumentLine getDocumentLine(Integer productId, Integer batchId,
			String serialNumber, Integer productInstanceId, Integer availabilityDocumentLineId,
			Integer inventoryEntryId)
	{
		AvailabilityCheckDocumentLine searchedLine = null;
		Iterator<AvailabilityCheckDocumentLine> documentLineIterator = _lines.iterator();

		while (documentLineIterator.hasNext() && searchedLine == null)
		{
			AvailabilityCheckDocumentLine line = documentLineIterator.next();
			boolean found = isLineMatched(productId, batchId, serialNumber, productInstanceId,
					availabilityDocumentLineId, inventoryEntryId, line);

			if (found == true)
			{
				searchedLine = line;
			}
		}

		return searchedLine;
	}

	@Override
	public List<? extends DocumentLine> getDocumentLines()
	{
		return _lines;
	}

	@Override
	public BigDecimal getDocumentValueDifference()
	{
		return BigDecimal.ZERO;
	}

	@Override
	public AvailabilityCheckDocumentLineEx getEmptyLine()
			throws Exception
	{
		// Each call builds a new wrapper, so empty lines are not shared with the selected-line
		// wrapper.
		AvailabilityCheckDocumentLineEx emptyLine = new AvailabilityCheckDocumentLineEx(this, true);
		DocumentDefinition documentDefinition = getDocumentDefinition();

		emptyLine.setDocumentDefinitionId(documentDefinition.getDocumentDefinitionId());

		boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
		emptyLine.setAllowMultiplication(allowProductMultiplication);
		emptyLine.setAllowProductMultiplication(allowProductMultiplication);
		emptyLine.setOnPersistHandAddedLine(_onPersistHandAddedLine);
		// Hand-added lines are marked as lying outside inventory.
		emptyLine.setIsOutsideInventory(true);

		DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
		emptyLine.setDocumentDetailLevel(documentDetailLevel);

		boolean isDetailLevelSerialNumber = documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber;

		// A scanned barcode presets availability only when app parameter 19 for this definition
		// and client holds a number equal to CheckAvailabilityParamValue; a non-numeric value
		// throws NumberFormatException from Integer.valueOf.
		if (_currentlyScannedBarCode != null)
		{
			AppParameterValueManager appParameterValueManager = AppParameterValueManager
					.getInstance();
			IAppParameterValue parameter = appParameterValueManager.getAppParameterValue(
					19, getDocumentDefinitionId(),
					getClientPartyRoleId());

			if (parameter != null && parameter.hasValue())
			{
				String parameterValue = parameter.getValue();

				if (parameterValue != null)
				{
					Integer checkAvailabilityParam = Integer.valueOf(parameterValue);

					if (checkAvailabilityParam == CheckAvailabilityParamValue)
					{
						emptyLine.setAvailability(true);
					}
				}
			}

		}

		// Availability is also preset when the definition is at serial level or disallows
		// multiplication, but only on an editable document not tied to a basic document.
		if (isDetailLevelSerialNumber || !allowProductMultiplication)
			if (isEditableDocument() && !isRelatedToBasicDocument())
			{
				emptyLine.setAvailability(true);
			}

		// At serial level the scanned serial is copied and the barcode is then cleared, so a later
		// empty line does not reuse it; at other levels the barcode is left as is.
		if (isDetailLevelSerialNumber)
		{
			emptyLine
					.setSerialNumber(_currentlyScannedBarCode != null ? _currentlyScannedBarCode
							.getSerialNumber() : null);
			emptyLine.setUiIsQuantityAndUnitVisible(false);
			_currentlyScannedBarCode = null;
		}

		// Optional hook that may adjust the empty line before it is handed out.
		if (_onCreateEmptyLine != null)
		{
			_onCreateEmptyLine.onCreate(emptyLine);
		}

		emptyLine.setOwnerEntity(this);

		return emptyLine;
	}

	/**
	 * Zwraca flagę czy dokument ma dostępny widok promocji sprzedażowych
	 * 
	 * @return Flagę czy dokument ma dostępny widok promocji sprzedażowych
	 */
	public int getIsSalesPromotionSelected()
	{
		return 0;
	}

	public List<AvailabilityCheckDocumentLine> getLines()
	{
		return _lines;
	}

	/**
	 * Counts every stored line, including deleted and master lines.
	 */
	public Integer getQuantity()
	{
		return _lines.size();
	}

	/**
	 * Zwraca zaznaczoną pozycję.
	 * 
	 * @return Zaznaczona pozycja
	 */
	@Override
	public DocumentLine getSelectedDocumentLine()
	{
		return this.getSelectedLine();
	}

	public AvailabilityCheckDocumentLineEx getSelectedLine()
	{
		return _selectedLine;
	}

	/**
	 * For master lines the product's excluded objects become the UI batch condition before the
	 * shared wrapper is rebound to the line.
	 */
	public void setSelectedLine(AvailabilityCheckDocumentLine mappedLine)
			throws Exception
	{
		if (mappedLine.isMasterLine())
		{
			Integer productCatalogEntryId = mappedLine.getProductCatalogEntryId();
			String uiBatchCondition = getExcludedObjectsForProduct(productCatalogEntryId);
			mappedLine.setUIBatchCondition(uiBatchCondition);
		}

		_selectedLine.setBasicLine(mappedLine);
	}

	@Override
	public List<Integer> getSelectedProductEntityElementIds(
			BudgetDimensionElementDefinition budgetDimensionElementDefinition,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionEntityElementId)
			throws Exception
	{
		return null;
	}

	/**
	 * Typ dokumentu
	 * 
	 * @return 0
	 */
	@Override
	public Integer getUIDocumentType()
	{
		return IsAvailabilityDocument;
	}

	public boolean getUIMarkAvailabilityAvailable()
	{
		// Marking all items available needs getIsEditable to return 1; when a bulk-availability
		// handler is set it decides as well.
		boolean isAvailabilityDocumentAndCanSetAvailability = getIsEditable() == 1;
		boolean uiMarkAvailabilityAvailable = isAvailabilityDocumentAndCanSetAvailability;

		if (isAvailabilityDocumentAndCanSetAvailability && _onChangeAllItemsAvailability != null)
		{
			uiMarkAvailabilityAvailable = _onChangeAllItemsAvailability.isAllItemsAvailabilityEnabled();
		}

		return uiMarkAvailabilityAvailable;
	}

	public Integer getUIShowAuditSummary()
			throws Exception
	{
		// Returns 1 only for a document that audits another and is not blocked, otherwise 0.
		boolean abilityDocument = getAuditedDocumentId() != null && !this.isDocumentBlock();

		return abilityDocument ? 1 : 0;
	}

	@Override
	public boolean getUIShowDocumentPositions()
			throws Exception
	{
		return true;
	}

	@Override
	public boolean getUIShowRelatedDocumentPositions()
			throws Exception
	{
		return false;
	}

	@Override
	public int getUISwitchButtonVisibility()
	{
		return 0;
	}

	/**
	 * Returns null when no unit cache exists or the product has no entry.
	 */
	public Map<Integer, ProductUnit> getUnitFromCache(Integer productId)
	{
		Map<Integer, ProductUnit> units = null;

		if (_unitCache != null)
		{
			units = _unitCache.get(productId);
		}

		return units;
	}

	/**
	 * True when any non-master, non-deleted line has availability or quantity set; after the first
	 * hit the remaining lines are skipped. An empty list gives false.
	 */
	@Override
	public boolean hasSelectedLines()
			throws Exception
	{
		boolean result = false;

		for (AvailabilityCheckDocumentLine line : _lines)
		{
			if (result == false)
			{
				if (line.isMasterLine() == false)
				{
					Boolean availability = line.getAvailability();
					BigDecimal quantity = line.getQuantity();

					if (availability != null || quantity != null)
					{
						if (!line.isDeleted())
						{
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	@Override
	public boolean isAnyValidLine(Integer requestContentTypeId, Integer requestValueTypeId,
			DocumentDefinition derivedDocumentDefinition)
			throws Exception
	{
		boolean result = false;

		// The content type is unboxed here, so it must not be null. Type 1 is accepted without
		// looking at lines; types 2, 5 and 6 need at least one valid line; any other type gives
		// false.
		switch (requestContentTypeId)
		{
			case 1:
				result = true;
				break;

			case 2:
			case 5:
			case 6:
				Iterator<AvailabilityCheckDocumentLine> lineIterator = getLines().iterator();

				while (lineIterator.hasNext() && result == false)
				{
					AvailabilityCheckDocumentLine line = lineIterator.next();

					// The loop stops at the first line that reports valid.
					result = line
							.isLineValid(requestValueTypeId, requestContentTypeId,
									derivedDocumentDefinition.getDocumentDefinitionId());
				}

				break;

			default:
				break;
		}

		return result;
	}

	/**
	 * Starts true and ANDs each line in, so an empty document counts as fully deleted; a line
	 * counts when deleted or when both availability and quantity are null. For example, one
	 * deleted line plus one line with quantity 3 gives false.
	 */
	@Override
	public boolean isEveryLineDeleted()
			throws Exception
	{
		boolean result = true;

		for (AvailabilityCheckDocumentLine line : _lines)
		{
			Boolean availability = line.getAvailability();
			BigDecimal quantity = line.getQuantity();
			EntityState entityState = line.getState();

			result &= ((entityState == EntityState.Deleted) || (availability == null && quantity == null));
		}

		return result;
	}

	public boolean isPresenceEditable()
	{
		return _presenceEditable;
	}

	@Override
	public boolean isProductLineUndeleted(Integer productEntityElementId)
	{
		return true;
	}

	public boolean isRelatedToBasicDocument()
	{
		Integer basicDocumentId = getRelatedBasicDocumentId();

		return basicDocumentId != null;
	}

	public boolean isStateEditable()
	{
		return _stateEditable;
	}

	@Override
	public void loadBudgetsForProducts()
			throws Exception
	{
	}

	/**
	 * Delegates to the bulk-availability handler; without one nothing happens.
	 */
	public void selectAllVisibleLines()
			throws Exception
	{
		if (_onChangeAllItemsAvailability != null)
		{
			_onChangeAllItemsAvailability.changeAvailability(true);
		}
	}

	public void setEditable(boolean presence, boolean state)
	{
		_presenceEditable = presence;
		_stateEditable = state;
	}

	public void setOnAddLine(OnValueChanged onAddLine)
	{
		_onAddLine = onAddLine;
	}

	public void setOnChangeAllItemsAvailability(
			OnChangeAllItemsAvailability onChangeAllItemsAvailability)
	{
		_onChangeAllItemsAvailability = onChangeAllItemsAvailability;
	}

	/**
	 * Selects by position in the line list; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public void setSelectedLineId(int number)
			throws Exception
	{
		AvailabilityCheckDocumentLine selectedLine = _lines.get(number);
		setSelectedLine(selectedLine);
	}

	public void unselectAllVisibleLines()
			throws Exception
	{
		if (_onChangeAllItemsAvailability != null)
		{
			_onChangeAllItemsAvailability.changeAvailability(false);
		}
	}

	/**
	 * After the base class sets the definition, its multiplication and detail-level settings are
	 * copied to the selected-line wrapper; nothing is copied when the definition cannot be
	 * resolved.
	 */
	@Override
	public void setDocumentDefinitionId(Integer documentDefinitionId)
			throws Exception
	{
		super.setDocumentDefinitionId(documentDefinitionId);

		DocumentDefinition documentDefinition = getDocumentDefinition();

		if (documentDefinition != null)
		{
			Boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
			_selectedLine.setAllowProductMultiplication(allowProductMultiplication);

			DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
			_selectedLine.setDocumentDetailLevel(documentDetailLevel);
		}
	}

	@Override
	protected void copyLines(Document relatedDocument)
			throws Exception
	{
	}

	@Override
	protected String entityOperationExtenstion(String procedureName)
			throws Exception
	{
		// Passes this class's simple name to the base extension lookup along with the procedure
		// name.
		return super.entityOperationExtenstion(this.getClass().getSimpleName(), procedureName);
	}

	@Override
	protected BigDecimal getAllLinesPseudoquantity()
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer budgetDimensionElementId,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionBudgetDimensionElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesGrossValue(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer budgetDimensionElementId,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionBudgetDimensionElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer budgetDimensionElementId,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionBudgetDimensionElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesNetValue(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer budgetDimensionElementId,
			boolean onlyPromotionalProducts,
			BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
			Integer salesPromotionBudgetDimensionElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesPseudoquantity(BudgetType budgetType,
			BudgetDimensionElementType budgetDimensionElementType, Integer budgetDimensionElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected Behavior getProductCatalogReadOnlyBehavior()
			throws Exception
	{
		Behavior currentReadOnly = null;

		// A document that audits another uses the base read-only behaviour with true; others use
		// the base product-catalog rule.
		if (getAuditedDocumentId() != null)
		{
			currentReadOnly = super.getReadOnlyBehavior(true);
		}
		else
		{
			currentReadOnly = super.getProductCatalogReadOnlyBehavior();
		}

		return currentReadOnly;
	}

	@Override
	protected String getProductName(Integer productId)
	{
		return null;
	}

	/**
	 * Describes this document by Id and definition id for the returned element, and also registers
	 * a second element with the refresh manager as a side effect of every call.
	 */
	@Override
	protected RefreshElement getRefreshElement()
	{
		RefreshElement documentAvailabilityRefreshElement = new RefreshElement();

		documentAvailabilityRefreshElement.setEntityId(EntityType.AvailabilityCheckDocument
				.getValue());
		documentAvailabilityRefreshElement.setEntityKey(getDocumentId());
		documentAvailabilityRefreshElement.setEntityKeyMapping("Id");

		Map<String, Integer> documentAvailabilityRefreshChanges = new HashMap<String, Integer>();
		documentAvailabilityRefreshChanges.put("Id", getDocumentId());
		documentAvailabilityRefreshChanges.put("DocumentDefinitionId", getDocumentDefinitionId());
		documentAvailabilityRefreshElement.setChanges(documentAvailabilityRefreshChanges);

		appendSecondRefreshElement();

		return documentAvailabilityRefreshElement;
	}

	/**
	 * The second element is keyed by EntityId with the document id and carries a change type
	 * derived from the entity's current state.
	 */
	private void appendSecondRefreshElement()
	{
		RefreshElement documentAvailabilityRefreshElement2 = new RefreshElement();
		Map<String, Integer> documentAvailabilityRefreshChanges2 = new HashMap<String, Integer>();

		documentAvailabilityRefreshElement2.setEntityId(neon.core.entity.EntityType.Entity
				.getValue());
		documentAvailabilityRefreshElement2.setEntityKey(getDocumentId());
		documentAvailabilityRefreshElement2.setEntityKeyMapping("EntityId");

		documentAvailabilityRefreshChanges2.put("EntityId", getDocumentId());
		documentAvailabilityRefreshElement2.setChanges(documentAvailabilityRefreshChanges2);

		// Derived from the current entity state, so this element reflects whether the document was
		// added, changed or removed.
		RefreshElement.ChangeType type = entityStateToChangeType();

		documentAvailabilityRefreshElement2.setChangeType(type);
		RefreshManager.getInstance().addRefreshElement(documentAvailabilityRefreshElement2);
	}

	/**
	 * Sprawdza czy linia dokumentu odpowiada podanym parametrom
	 * 
	 * @param productId
	 *            Id towaru
	 * @param batchId
	 *            Id partii
	 * @param serialNumber
	 *            Numer seryjny
	 * @param productInstanceId
	 *            Id instancji produktu
	 * @param availabilityDocumentLineId
	 *            Id linii dokumentu
	 * @param inventoryEntryId
	 *            Id pozycji magazynowej
	 * @param line
	 *            Linia dokumentu
	 * @return Przyjmuje flagę TRUE, jeśli linia znaleziona, FALSE jeśli nie
	 */
	private boolean isLineMatched(int productId, Integer batchId, String serialNumber,
			Integer productInstanceId, Integer availabilityDocumentLineId,
			Integer inventoryEntryId, AvailabilityCheckDocumentLine line)
	{
		Integer lineProductId = line.getProductCatalogEntryId();
		boolean found = true;
		DocumentDefinition documentDefinition = this.getDocumentDefinition();

		DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
		DocumentDetailLevel inventoryDetailLevel = this.getInventoryDetailLevel();

		// Each detail level compares its own key: Product uses the check-line id, ProductAndBatch
		// the batch, ProductAndSerialNumber the serial, ProductInstance the instance; any other
		// level compares the product only. A null key on the line never matches.
		switch (documentDetailLevel)
		{
			case Product:
				Integer lineAvailabilityDocumentLineId = line.getAvailabilityCheckDocumentLineId();

				if (lineAvailabilityDocumentLineId == null
						|| !lineAvailabilityDocumentLineId.equals(availabilityDocumentLineId))
				{
					found = false;
				}

				break;

			case ProductAndBatch:
				Integer lineBatchId = line.getBatchId();

				if (lineBatchId == null || !lineBatchId.equals(batchId))
				{
					found = false;
				}

				break;

			case ProductAndSerialNumber:
				String lineSerialNumber = line.getSerialNumber();

				if (lineSerialNumber == null || !lineSerialNumber.equals(serialNumber))
				{
					found = false;
				}

				// With a serial-level inventory the stock entry must also agree: both null is
				// accepted only under NarrowToStateWithAdding, otherwise the ids must be equal.
				// For example, serial A with no entry on both sides matches in that mode and fails
				// in any other.
				if (found == true
						&& inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
				{
					Integer lineInventoryEntryId = line.getInventoryEntryId();
					InventoryNarrowingMode inventoryNarrowingMode = documentDefinition
							.getInventoryNarrowingMode();

					if ((lineInventoryEntryId == null && inventoryEntryId == null && inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
							|| (lineInventoryEntryId != null && lineInventoryEntryId
									.equals(inventoryEntryId)))
					{
					}
					else
					{
						found = false;
					}
				}

				break;

			case ProductInstance:
				Integer lineProductInstanceId = line.getProductInstanceId();

				if (lineProductInstanceId == null || !lineProductInstanceId.equals(productInstanceId))
				{
					found = false;
				}

				// For instances the stock entry is compared when the inventory level is unknown or
				// instance level; here both null always counts as a match.
				if (found == true
						&& (inventoryDetailLevel == null || inventoryDetailLevel == DocumentDetailLevel.ProductInstance))
				{
					Integer lineInventoryEntryId = line.getInventoryEntryId();

					if ((lineInventoryEntryId == null && inventoryEntryId == null)
							|| (lineInventoryEntryId != null && lineInventoryEntryId
									.equals(inventoryEntryId)))
					{
					}
					else
					{
						found = false;
					}
				}

				break;

			default:
				break;
		}

		// The product id is checked last and must match in every case; the line's product id must
		// not be null.
		boolean isProductIdTheSame = lineProductId.equals(productId);

		return isProductIdTheSame && found;
	}

	private void readAvailabilityAndQuantityCorrelationParameterValue()
			throws Exception
	{
		if (_availabilityAndQuantityCorrelationParameterValueReaded == false)
		{
			_availabilityAndQuantityCorrelationParameterValueReaded = true;

			Integer documentDefinitionId = null;

			// A document opened in or related to a basic document reads the parameter for the
			// basic document's definition, otherwise for its own definition.
			if (isOpenInBasicDocument() || isRelatedToBasicDocument())
			{
				documentDefinitionId = getRelatedBasicDocumentDefinitionId();
			}
			else
			{
				documentDefinitionId = getDocumentDefinitionId();
			}

			AppParameterValueManager appParameterValueManager = AppParameterValueManager
					.getInstance();
			IAppParameterValue correlationAvailabilityAndQuantityParameter = appParameterValueManager
					.getAppParameterValue(36,
							documentDefinitionId, this.getClientPartyRoleId());
			_availabilityAndQuantityCorrelationParameterValue = correlationAvailabilityAndQuantityParameter;
		}
	}
}
