/*
 * Models a price-reduction document as an in-memory list of lines with net and gross totals, plus
 * one reusable selected-line editor. Lines enter through the createNewDocumentLine overloads,
 * addAllLines, addNewLine (hand-added lines from getEmptyLine) or copyLines. Each added line gets
 * this document as owner, and most become the selected line. The editor wrapper is created lazily;
 * its value-change callback runs calculateValues, which re-sums every line and notifies listeners.
 * Budget, derivation and validity queries filter lines by master flag, deletion and quantity. Line
 * creation dereferences the document definition, so a definition must be set first.
 */
package mobile.touch.domain.entity.document.pricereduction;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementOperation;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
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

public class PriceReductionDocument extends Document
{
  /**
   * Shared entity descriptor resolved once from EntityType; every instance passes it to the base
   * constructor and find uses it for lookups.
   */
  private static final Entity _entity;

  /**
   * Backing list for every line of this document, including deleted and master lines; getLines and
   * getDocumentLines hand out this same list, not a copy.
   */
  private final List<PriceReductionDocumentLine> _lines = new ArrayList<PriceReductionDocumentLine>();

  /**
   * Single editor wrapper reused for whichever line is selected; it stays null until
   * getSelectedLine first builds it.
   */
  private PriceReductionDocumentLineEx _selectedLine;

  /**
   * Optional listener fired after addNewLine has stored and selected a hand-added line.
   */
  private OnValueChanged _onAddLine;

  /**
   * Attached to the selected-line wrapper so any edit made through it re-sums the document totals.
   */
  private final OnValueChanged _onValueChanged = new OnValueChanged()
  {
    @Override
    public void changed() throws Exception
    {
      calculateValues();
    }
  };

  /**
   * Handed to lines from getEmptyLine, so persisting a hand-added line routes it back into
   * addNewLine.
   */
  private final OnPersistHandAddedLine _onPersistHandAddedLine = new OnPersistHandAddedLine()
  {
    @Override
    public void persistHandAddedLine(DocumentLine documentLine) throws Exception
    {
      addNewLine(documentLine);
    }
  };

  static
  {
    _entity = EntityType.PriceReductionDocument.getEntity();
  }

  /**
   * Registers the generic Document entity as a parent of this entity type.
   */
  public PriceReductionDocument()
  {
    super(_entity);

    _parentEntities.add(EntityType.Document.getEntity());
  }

  /**
   * Looks the document up by its "Id" identity; the cast throws ClassCastException if the finder
   * returns a different entity type.
   */
  public static PriceReductionDocument find(int id)
    throws Exception
  {
    EntityIdentity entityIdentity = new EntityIdentity("Id", id);
    return (PriceReductionDocument) EntityElementFinder.find(entityIdentity, _entity);
  }

  /**
   * Appends the given lines as they are, claims ownership of each, then recomputes totals once for
   * the whole batch.
   */
  public void addAllLines(List<PriceReductionDocumentLine> lines)
    throws Exception
  {
    _lines.addAll(lines);

    for (PriceReductionDocumentLine line : lines)
    {
      line.setOwnerEntity(this);
    }

    calculateValues();
  }

  /**
   * The argument must be a PriceReductionDocumentLineEx or the cast throws. A fresh basic line is
   * bound to the wrapper without overwriting the wrapper's entered values. The serial number or
   * batch is excluded for the product depending on the document mode. The basic line is then
   * stored and selected.
   */
  @Override
  public void addNewLine(DocumentLine documentLine) throws Exception
  {
    PriceReductionDocumentLineEx priceReductionDocumentLineEx = (PriceReductionDocumentLineEx) documentLine;

    PriceReductionDocumentLine priceReductionDocumentLine = new PriceReductionDocumentLine(this);

    // Binds the new empty basic line beneath the wrapper while keeping the values the user typed
    // into the wrapper.
    priceReductionDocumentLineEx.setBasicLineWithoutRewritingValues(priceReductionDocumentLine);

    Integer productCatalogEntryId = priceReductionDocumentLineEx.getProductCatalogEntryId();

    // Serial-number mode takes precedence; batch exclusion runs only when serial-number mode is
    // off.
    if (isProductAndSerialNumber())
    {
      String serialNumber = priceReductionDocumentLineEx.getSerialNumber();

      excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
    }
    else if (isProductAndBatch())
    {
      Integer batchId = priceReductionDocumentLineEx.getBatchId();

      excludeBatchIdForProduct(productCatalogEntryId, batchId);
    }

    // Writes the wrapper's values into the bound basic line before that line joins _lines.
    priceReductionDocumentLineEx.persistBaseEntityValues();

    _lines.add(priceReductionDocumentLine);

    // Ownership is set on the wrapper passed in, while the basic line got its owner through its
    // constructor.
    documentLine.setOwnerEntity(this);
    setSelectedLine(priceReductionDocumentLine);

    if (_onAddLine != null)
    {
      _onAddLine.changed();
    }
  }

  /**
   * Sums net and gross over every line in _lines with no state or deletion filter; for example,
   * lines with net 10.00 and 5.50 give a document net of 15.50. An empty document gets zero
   * totals.
   */
  @Override
  @TouchEntityElementOperation(parameters = "", mapping = "")
  public void calculateValues() throws Exception
  {
    BigDecimal netValue = BigDecimal.ZERO;
    BigDecimal grossValue = BigDecimal.ZERO;

    for (PriceReductionDocumentLine line : getLines())
    {
      netValue = netValue.add(line.getNetValue());
      grossValue = grossValue.add(line.getGrossValue());
    }

    setNetValue(netValue);
    setGrossValue(grossValue);

    notifyDocumentValueChanged();
  }

  /**
   * Builds a line for the product, priced net or gross according to the definition, then adds it,
   * owns it and makes it the selected line.
   */
  public PriceReductionDocumentLine createNewDocumentLine(Integer productId, String productScopeIds) throws Exception
  {
    PriceReductionDocumentLine documentLine = new PriceReductionDocumentLine(this);

    DocumentDefinition documentDefinition = this.getDocumentDefinition();

    documentLine.initialize(productId, documentDefinition.isNetPrice(), productScopeIds);

    boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();

    documentLine.setAllowProductMultiplication(allowProductMultiplication);

    _lines.add(documentLine);
    documentLine.setOwnerEntity(this);
    setSelectedLine(documentLine);

    return documentLine;
  }

  /**
   * Creates a document line and optionally adds it to the document's lines.
   * @return priceReductionDocumentLine
   * @throws Exception
   */
  public PriceReductionDocumentLine createNewDocumentLine(Integer productId, Integer priceReductionDocumentLineId,
      boolean isDeclared, String productScopeIds, boolean addToDocument) throws Exception
  {
    // The declared flag becomes the line's master flag, and master lines are skipped by the
    // quantity and value sums further down.
    PriceReductionDocumentLine priceReductionDocumentLine = new PriceReductionDocumentLine(this);

    priceReductionDocumentLine.setMasterLine(isDeclared);

    DocumentDefinition documentDefinition = this.getDocumentDefinition();

    priceReductionDocumentLine.initialize(productId, documentDefinition.isNetPrice(), productScopeIds);

    boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();

    priceReductionDocumentLine.setAllowProductMultiplication(allowProductMultiplication);

    // With addToDocument false the line is still owned by this document but is neither stored in
    // _lines nor selected, so the caller holds the only reference.
    if (addToDocument)
    {
      _lines.add(priceReductionDocumentLine);
    }

    priceReductionDocumentLine.setOwnerEntity(this);

    if (addToDocument)
    {
      setSelectedLine(priceReductionDocumentLine);
    }

    return priceReductionDocumentLine;
  }

  @Override
  public void generateLinesForDerivedDocument(Document derivedDocument, Integer documentDerivationValueTypeId, Integer documentDerivationContentTypeId) throws Exception
  {
    // Only undeleted lines are passed on, and the derived document builds its own line from each
    // one together with this document's stereotype.
    DocumentStereotype sourceDocumentStereotype = this.getDocumentDefinition().getDocumentStereotype();

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      if (priceReductionDocumentLine.isLineUndeleted())
      {
        derivedDocument.generateNewDocumentLine(priceReductionDocumentLine, documentDerivationValueTypeId,
            sourceDocumentStereotype, documentDerivationContentTypeId, derivedDocument.getDocumentDefinitionId());

      }
    }

    // Totals on the derived document are recomputed only when it is a BasicDocument.
    if (derivedDocument instanceof BasicDocument)
    {
      derivedDocument.calculateValues();
    }
  }

  /**
   * Does nothing, so this document type adds no line when it is the target of a derivation.
   */
  @Override
  public void generateNewDocumentLine(DocumentLine sourceLine, Integer documentDerivationValueTypeId,
      DocumentStereotype sourceDocumentStereotype, Integer documentDerivationContentTypeId,
      Integer derivedDocumentDefinitionId) throws Exception
  {
  }

  /**
   * Returns the first line whose product catalog entry id equals productId, or null. The check at
   * the top of the loop stops iteration one pass after a match.
   */
  public PriceReductionDocumentLine getDocumentLine(Integer productId)
  {
    PriceReductionDocumentLine result = null;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      if (result != null)
      {
        break;
      }

      Integer priceReductionDocumentLineProductId = priceReductionDocumentLine.getProductCatalogEntryId();

      if (priceReductionDocumentLineProductId.equals(productId))
      {
        result = priceReductionDocumentLine;
      }
    }

    return result;
  }

  /**
   * Returns line based on productCatalogEntryId and PriceReductionDocumentLineId
   */
  public PriceReductionDocumentLine getDocumentLine(Integer productCatalogEntryId,
    Integer priceReductionDocumentLineId)
  {
    PriceReductionDocumentLine result = null;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      if (result != null)
      {
        break;
      }

      boolean isLineValid = isLineMatched(productCatalogEntryId, priceReductionDocumentLineId,
        priceReductionDocumentLine);

      if (isLineValid)
      {
        result = priceReductionDocumentLine;
      }
    }

    return result;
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

  /**
   * Prepares a blank hand-entry line carrying the definition id and multiplication setting. When
   * it is persisted, _onPersistHandAddedLine sends it to addNewLine.
   */
  @Override
  public PriceReductionDocumentLineEx getEmptyLine() throws Exception
  {
    PriceReductionDocumentLineEx result = new PriceReductionDocumentLineEx(this, true);

    DocumentDefinition documentDefinition = this.getDocumentDefinition();

    result.setDocumentDefinitionId(documentDefinition.getDocumentDefinitionId());

    boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
    result.setAllowProductMultiplication(allowProductMultiplication);
    result.setOnPersistHandAddedLine(_onPersistHandAddedLine);

    // The quantity is preset only while a barcode scan is in progress.
    if (_currentlyScannedBarCode != null)
    {
      AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

      // Reads app parameter 19 scoped to this document definition and client.
      IAppParameterValue iAppParameterValue = appParameterValueManager.getAppParameterValue(19,
          this.getDocumentDefinitionId(), this.getClientPartyRoleId());

      if (iAppParameterValue != null && iAppParameterValue.hasValue())
      {
        String strValue = iAppParameterValue.getValue();

        if (strValue != null)
        {
          // A non-numeric parameter value makes Integer.valueOf throw NumberFormatException.
          Integer intParamValue = Integer.valueOf(strValue);

          // Only this exact parameter value presets the quantity to one; any other value leaves
          // the line's default quantity.
          if (intParamValue.intValue() == -2912)
          {
            result.setQuantity(BigDecimal.ONE);
          }
        }
      }
    }

    // Gives the registered listener a chance to adjust the blank line before it is returned.
    if (_onCreateEmptyLine != null)
    {
      _onCreateEmptyLine.onCreate(result);
    }

    return result;
  }

  public int getIsSalesPromotionSelected()
  {
    return 0;
  }

  public List<PriceReductionDocumentLine> getLines()
  {
    return _lines;
  }

  @Override
  public String getNetValueAfterDiscountLinesConcatenation()
  {
    return getNetValuesLinesConcatenation();
  }

  @Override
  public String getNetValuesLinesConcatenation()
  {
    StringBuilder stringBuilder = new StringBuilder();

    List<PriceReductionDocumentLine> allLines = getLines();

    Map<Integer, BigDecimal> existingValues = new HashMap<Integer, BigDecimal>();

    for (PriceReductionDocumentLine priceReductionDocumentLine : allLines)
    {
      if (priceReductionDocumentLine.isLineUndeleted())
      {
        Integer productId = priceReductionDocumentLine.getProductId();

        BigDecimal oldValueForProductId = existingValues.get(productId);

        // The first line for a product seeds its entry, and later lines for the same product are
        // added to it.
        existingValues.put(productId,
            oldValueForProductId != null ? oldValueForProductId.add(priceReductionDocumentLine.getNetValue()) : priceReductionDocumentLine.getNetValue());
      }
    }

    for (Map.Entry<Integer, BigDecimal> productEntry : existingValues.entrySet())
    {
      // Entries whose stored sum is null are left out of the output.
      if (productEntry.getValue() != null)
      {
        // The separator is written only between pairs, so the result has no leading or trailing
        // "#", and an empty string means no undeleted lines.
        if (stringBuilder.length() > 0)
        {
          stringBuilder.append("#");
        }

        stringBuilder.append(productEntry.getKey());
        stringBuilder.append("|");
        stringBuilder.append(productEntry.getValue());
      }
    }

    return stringBuilder.toString();
  }
  
  @Override
  public DocumentLine getSelectedDocumentLine() throws Exception
  {
    return getSelectedLine();
  }

  /**
   * Lazily builds the editor wrapper. The available price lists are loaded before the wrapper is
   * constructed, and the recalculation callback is attached, so edits made through it update the
   * totals.
   */
  public PriceReductionDocumentLineEx getSelectedLine() throws Exception
  {
    if (_selectedLine == null)
    {
      loadAvailablePriceListCollection(this);
      _selectedLine = new PriceReductionDocumentLineEx(this);
      _selectedLine.setOnValueChanged(_onValueChanged);
    }

    return _selectedLine;
  }

  /**
   * Does not create a new wrapper: it repoints the one shared wrapper at the given line, building
   * it first if needed.
   */
  public void setSelectedLine(PriceReductionDocumentLine priceReductionDocumentLine) throws Exception
  {
    PriceReductionDocumentLineEx priceRedDocLineEx = getSelectedLine();
    priceRedDocLineEx.setLine(priceReductionDocumentLine);
  }

  @Override
  public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinition,
      boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
      Integer salesPromotionEntityElementId)
    throws Exception
  {
    // Returns null rather than an empty list.
    return null;
  }

  @Override
  public Integer getUIDocumentType()
  {
    return 1;
  }

  @Override
  public boolean getUIShowDocumentPositions() throws Exception
  {
    return true;
  }

  @Override
  public boolean getUIShowRelatedDocumentPositions() throws Exception
  {
    return false;
  }

  @Override
  public int getUISwitchButtonVisibility()
  {
    return 0;
  }

  /**
   * Returns true as soon as any line has a quantity above zero; lines with null or non-positive
   * quantity never set the flag. An empty list gives false.
   */
  @Override
  public boolean hasSelectedLines() throws Exception
  {
    boolean found = false;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      if (found)
      {
        break;
      }

      BigDecimal qualOfProd = priceReductionDocumentLine.getQuantity();

      if (qualOfProd != null && qualOfProd.compareTo(BigDecimal.ZERO) > 0)
      {
        found = true;
      }
      else
      {
        found = false;
      }
    }

    return found;
  }

  /**
   * Content type 1 with value type 5 checks the document totals; content type 2 asks each line in
   * turn; every other combination yields false.
   */
  @Override
  public boolean isAnyValidLine(Integer documentDerivationContentTypeId, Integer documentDerivationValueTypeId,
      DocumentDefinition derivedDocumentDefinition)
  {
    boolean isValid = false;

    switch (documentDerivationContentTypeId)
    {
      case 1:
      {
        switch (documentDerivationValueTypeId)
        {
          case 5:
          {
            BigDecimal grossValue = this.getGrossValue();
            BigDecimal netValue = this.getNetValue();

            // Either total alone being positive is enough; for example, net 0 with gross 1.23
            // counts as valid.
            if ((netValue != null && netValue.compareTo(BigDecimal.ZERO) > 0) ||
                (grossValue != null && grossValue.compareTo(BigDecimal.ZERO) > 0))
            {
              isValid = true;
            }
            else
            {
              isValid = false;
            }

            break;
          }

          default:
          {
            isValid = false;
          }
        }

        break;
      }

      case 2:
      {
        // Stops at the first line that reports itself valid for the derived definition.
        for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
        {
          if (isValid)
          {
            break;
          }

          isValid = priceReductionDocumentLine.isLineValid(documentDerivationValueTypeId, documentDerivationContentTypeId, derivedDocumentDefinition.getDocumentDefinitionId());
        }
        break;
      }

      default:
        break;
    }

    return isValid;
  }

  /**
   * Master lines are ignored. Every other line must be in Deleted state or have a null, zero or
   * negative quantity, and the flags are combined with AND. A document with no non-master lines
   * yields true.
   */
  @Override
  public boolean isEveryLineDeleted() throws Exception
  {
    boolean isEveryLineDeleted = true;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      if (!priceReductionDocumentLine.isMasterLine())
      {
        EntityState lineState = priceReductionDocumentLine.getState();

        BigDecimal qualOfProd = priceReductionDocumentLine.getQuantity();

        isEveryLineDeleted &= lineState == EntityState.Deleted || qualOfProd == null
            || qualOfProd.compareTo(BigDecimal.ZERO) <= 0;
      }
    }

    return isEveryLineDeleted;
  }

  /**
   * Only the first line carrying the product id decides the answer; if no line matches, the result
   * is false.
   */
  @Override
  public boolean isProductLineUndeleted(Integer productId)
  {
    boolean result = false;

    if (_lines != null)
    {
      for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
      {
        Integer lineProductId = priceReductionDocumentLine.getProductId();

        if (productId.compareTo(lineProductId) == 0)
        {
          result = priceReductionDocumentLine.isLineUndeleted();
          break;
        }
      }
    }

    return result;
  }

  @Override
  @TouchEntityElementOperation(parameters = "", mapping = "")
  public void loadBudgetsForProducts() throws Exception
  {
  }

  @Override
  @TouchEntityElementOperation(parameters = "", mapping = "")
  public void persist() throws Exception
  {
    super.persist();
  }

  /**
   * The base setter runs first so getDocumentDefinition reflects the new id. The price lists are
   * reloaded and the selected-line wrapper, created here if absent, is rewired and given the
   * definition's settings.
   */
  @Override
  public void setDocumentDefinitionId(Integer documentDefinitionId) throws Exception
  {
    super.setDocumentDefinitionId(documentDefinitionId);

    DocumentDefinition documentDefinition = getDocumentDefinition();

    loadAvailablePriceListCollection();
    PriceReductionDocumentLineEx selectedLineEx = getSelectedLine();

    selectedLineEx.setOnValueChanged(_onValueChanged);

    // Without a resolved definition, the wrapper keeps its earlier multiplication, definition and
    // unit marker settings.
    if (documentDefinition != null)
    {
      Boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
      selectedLineEx.setAllowProductMultiplication(allowProductMultiplication);

      selectedLineEx.setDocumentDefinitionId(documentDefinition.getDocumentDefinitionId());
      selectedLineEx.setDefaultUnitMarkerDefinitionId(documentDefinition.getDefaultUnitMarkerDefinitionId());
    }
  }

  public void setOnAddLine(OnValueChanged onAddLine)
  {
    _onAddLine = onAddLine;
  }

  /**
   * The target must be a PriceReductionDocument or the cast throws. Each undeleted line is cloned
   * into it, and the target's selection ends on the last copy.
   */
  @Override
  protected void copyLines(Document relatedDocument) throws Exception
  {
    PriceReductionDocument relatedPriceReductionDoc = (PriceReductionDocument) relatedDocument;

    for (PriceReductionDocumentLine sourceLine : _lines)
    {
      if (sourceLine.isLineUndeleted())
      {
        relatedPriceReductionDoc.createNewDocumentLine(sourceLine);
      }
    }
  }

  @Override
  protected String entityOperationExtenstion(String actionMapping) throws Exception
  {
    // Qualifies the action mapping with this class's simple name, "PriceReductionDocument".
    return super.entityOperationExtenstion(this.getClass().getSimpleName(), actionMapping);
  }

  /**
   * Counts only non-master lines that are neither flagged deleted nor in Deleted state and whose
   * pseudo-quantity is strictly positive. For example, pseudo-quantities 3, 0 and a master line of
   * 5 sum to 3.
   */
  @Override
  protected BigDecimal getAllLinesPseudoquantity()
  {
    BigDecimal pseudoquantity = BigDecimal.ZERO;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      BigDecimal linePseudoQuantity = priceReductionDocumentLine.getPseudoQuantity();

      // Despite the variable name, zero is excluded: the comparison requires a value strictly
      // above zero.
      boolean isPseudoQuantityGreaterOrEqualToZero = linePseudoQuantity.compareTo(BigDecimal.ZERO) > 0;

      Boolean isMasterLine = priceReductionDocumentLine.isMasterLine();
      Boolean isDeleted = priceReductionDocumentLine.isDeleted();

      Boolean isValidLine = !isMasterLine && !isDeleted && isPseudoQuantityGreaterOrEqualToZero
          && priceReductionDocumentLine.getState() != EntityState.Deleted;

      if (isValidLine)
      {
        pseudoquantity = pseudoquantity.add(linePseudoQuantity);
      }
    }

    return pseudoquantity;
  }

  @Override
  protected BigDecimal getLinesGrossDiscountValue(BudgetType budgetType,
      BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
      boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
      Integer salesPromotionEntityElementId)
  {
    return BigDecimal.ZERO;
  }

  /**
   * Same line filter as getAllLinesPseudoquantity. It also requires the line's product to belong
   * to the requested budget dimension element, then sums gross values.
   */
  @Override
  protected BigDecimal getLinesGrossValue(BudgetType budgetType,
      BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
      boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
      Integer salesPromotionEntityElementId)
  {
    BigDecimal result = BigDecimal.ZERO;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      boolean isPseudoQuantityGreaterOrEqualToZero = priceReductionDocumentLine.getPseudoQuantity()
          .compareTo(BigDecimal.ZERO) > 0;

      Boolean isMasterLine = priceReductionDocumentLine.isMasterLine();
      Boolean isDeleted = priceReductionDocumentLine.isDeleted();

      Boolean isValidLine = !isMasterLine && !isDeleted && isPseudoQuantityGreaterOrEqualToZero
          && priceReductionDocumentLine.getState() != EntityState.Deleted;

      if (isValidLine)
      {
        Integer productId = priceReductionDocumentLine.getProductId();

        boolean isFromTheDimension = isProductDimensionMatched(budgetType, budgetDimensionElementType,
            entityElementId, productId);

        if (isFromTheDimension)
        {
          BigDecimal grossValue = priceReductionDocumentLine.getGrossValue();

          result = result.add(grossValue);
        }
      }
    }

    return result;
  }

  @Override
  protected BigDecimal getLinesNetDiscountValue(BudgetType budgetType,
      BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId,
      boolean isSalesPromotionDimension, BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
      Integer salesPromotionEntityElementId)
  {
    return BigDecimal.ZERO;
  }

  /**
   * Mirror of getLinesGrossValue, summing net values of lines that pass the same filter and
   * dimension check.
   */
  @Override
  protected BigDecimal getLinesNetValue(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType,
      Integer entityElementId, boolean isSalesPromotionDimension,
      BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
  {
    BigDecimal result = BigDecimal.ZERO;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      boolean isPseudoQuantityGreaterOrEqualToZero = priceReductionDocumentLine.getPseudoQuantity()
          .compareTo(BigDecimal.ZERO) > 0;

      Boolean isMasterLine = priceReductionDocumentLine.isMasterLine();
      Boolean isDeleted = priceReductionDocumentLine.isDeleted();

      Boolean isValidLine = !isMasterLine && !isDeleted && isPseudoQuantityGreaterOrEqualToZero
          && priceReductionDocumentLine.getState() != EntityState.Deleted;

      if (isValidLine)
      {
        Integer productId = priceReductionDocumentLine.getProductId();

        boolean isFromTheDimension = isProductDimensionMatched(budgetType, budgetDimensionElementType,
            entityElementId, productId);

        if (isFromTheDimension)
        {
          BigDecimal netValue = priceReductionDocumentLine.getNetValue();

          result = result.add(netValue);
        }
      }
    }

    return result;
  }

  /**
   * Budget-scoped pseudo-quantity: the getAllLinesPseudoquantity filter plus the product dimension
   * match.
   */
  @Override
  protected BigDecimal getLinesPseudoquantity(BudgetType budgetType,
      BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId)
  {
    BigDecimal result = BigDecimal.ZERO;

    for (PriceReductionDocumentLine priceReductionDocumentLine : _lines)
    {
      BigDecimal linePseudoQuantity = priceReductionDocumentLine.getPseudoQuantity();

      boolean isPseudoQuantityGreaterOrEqualToZero = linePseudoQuantity.compareTo(BigDecimal.ZERO) > 0;

      Boolean isMasterLine = priceReductionDocumentLine.isMasterLine();
      Boolean isDeleted = priceReductionDocumentLine.isDeleted();

      Boolean isValidLine = !isMasterLine && !isDeleted && isPseudoQuantityGreaterOrEqualToZero
          && priceReductionDocumentLine.getState() != EntityState.Deleted;

      if (isValidLine)
      {
        Integer productId = priceReductionDocumentLine.getProductId();

        boolean isFromTheDimension = isProductDimensionMatched(budgetType, budgetDimensionElementType,
            entityElementId, productId);

        if (isFromTheDimension)
        {
          result = result.add(linePseudoQuantity);
        }
      }
    }

    return result;
  }

  /**
   * Scans lines until a matching product yields a non-null name; a match with a null name lets the
   * scan continue to later lines.
   */
  @Override
  protected String getProductName(Integer productId)
  {
    String result = null;

    for (Iterator<PriceReductionDocumentLine> iterator = _lines.iterator(); result == null && iterator.hasNext();)
    {
      PriceReductionDocumentLine priceReductionDocumentLine = iterator.next();
      Integer lineProductId = priceReductionDocumentLine.getProductId();

      if (productId.equals(lineProductId))
      {
        result = priceReductionDocumentLine.getProductName();
      }
    }

    return result;
  }

  /**
   * Clones a line from another document into this one, copying its values and attribute values.
   * The copy is stored, selected and owned here.
   */
  private PriceReductionDocumentLine createNewDocumentLine(PriceReductionDocumentLine sourceLine) throws Exception
  {
    PriceReductionDocumentLine newDocumentLine = new PriceReductionDocumentLine(this);

    newDocumentLine.rewriteValues(sourceLine, true);

    Map<Integer, AttributeValue> sourceLineAttributes = sourceLine.getAllAttributes();
    Map<Integer, AttributeValue> newLineAttributes = newDocumentLine.getAllAttributes();

    copyAttributeValues(sourceLineAttributes, newLineAttributes);

    _lines.add(newDocumentLine);

    setSelectedLine(newDocumentLine);

    newDocumentLine.setOwnerEntity(this);

    // The copy is marked New whatever state rewriteValues left it in.
    newDocumentLine.setState(EntityState.New);

    return newDocumentLine;
  }

  /**
   * Checks if line matched given conditional values
   */
  private boolean isLineMatched(Integer productCatalogEntryId, Integer priceReductionDocumentLineId,
    PriceReductionDocumentLine priceReductionDocumentLine)
  {
    boolean isDetailIdValid = true;
    Integer priceReductionDocumentLineProductCatalogEntryId = priceReductionDocumentLine.getProductCatalogEntryId();
    DocumentDetailLevel documentDetailLevel = this.getDocumentDefinition().getDocumentDetailLevel();

    switch (documentDetailLevel)
    {
      case Product:
      {
        Integer lineDetailId = priceReductionDocumentLine.getPriceReductionDocumentLineId();

        if ((lineDetailId != null && lineDetailId.equals(priceReductionDocumentLineId))
            || (lineDetailId == null && priceReductionDocumentLineId == null))
        {
          isDetailIdValid = true;
        }
        else
        {
          isDetailIdValid = false;
        }

        break;
      }
    }

    boolean isProductCatalogEntryIdValid = priceReductionDocumentLineProductCatalogEntryId.equals(productCatalogEntryId);

    return isProductCatalogEntryIdValid && isDetailIdValid;
  }

}
