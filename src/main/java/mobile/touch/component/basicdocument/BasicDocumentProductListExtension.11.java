package mobile.touch.component.basicdocument;
import android.graphics.Color;
import android.util.Pair;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.AvailabilityDocumentProductListService;

public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$productscope$ProductScopeAction;

	final DocumentDetailLevel _detailLevel;

	private List<ProductScope> _tmpScopes;

	protected BasicDocument _document;

    boolean _oneListPresentation;

    boolean _isBasicDocumentView;

	AvailabilityDocumentProductListService _availabilityDocumentProductListService;

	private int _currentBenefitsCount;

	private boolean _isWhileModifyFreebies;

	private OnSelectedChanged _itemSelectedForPromotionSet;

	private PartyRoleRepository _partyRoleRepository;

	protected ProductScopeRepository _productScopeRepository;

	private String _scannedBarCode;

	private final List<Integer> _changedValueItemIds;

	private final int[] _indexTable;

	private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines;
    
    private void handleSupplierChanged() throws Exception
	{
		createIdxTable();
		
		boolean isSupplierScopeDefined = _document.hasSupplierScope();
		boolean isSupplierInventoryNarrowing = false;
		
		if (_document.isSupplierInventoryState())
		{
			DocumentDefinition docDef = _document.getDocumentDefinition();
			InventoryNarrowingMode inventoryNarrowingMode = docDef.getInventoryNarrowingMode();
			// Only these two narrowing modes restrict document lines to the supplier's inventory
			// state.
			isSupplierInventoryNarrowing = inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
							inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding;
		}
		
		if (isSupplierScopeDefined || isSupplierInventoryNarrowing)
		{
			// The scopes are reset so that scopes from a previous supplier do not remain when only
			// inventory narrowing applies.
			_tmpScopes = null;
			
			if (isSupplierScopeDefined)
			{
				if (_productScopeRepository == null)
				{
					_productScopeRepository = _document.getProductScopeRepository();
				}
				
				// Cache must be cleared because of change of supplier.
				if (_inventoryQuantityInPseudoUnitForProduct != null)
				{
					_inventoryQuantityInPseudoUnitForProduct.clear();
					_inventoryQuantityInPseudoUnitForProduct = null;
				}
			
				Map<EntityType, List<ProductScope>> dicScopes = _productScopeRepository.determineProductScope(
						_document, true, DocumentRoleType.Supplier);
				
				if (dicScopes != null)
				{
					_tmpScopes = dicScopes.get(EntityType.Product);
				}

				// An absent or empty product scope list switches the scope check off, so no line
				// is rejected by scope.
				isSupplierScopeDefined = _tmpScopes != null && !_tmpScopes.isEmpty();
			}
			
			Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct = null;

			if (isSupplierInventoryNarrowing)
			{
				Integer inventoryTypeId = _document.getInventoryTypeId();
				Integer inventoryEntityId = _document.getInventoryEntityId();
				Integer inventoryEntityElementId = _document.getInventoryEntityElementId();
				
				InventoryEntryRepository inventoryEntryRepository = _document.getInventoryEntryRepository();
				inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository.findQuantityForProductInPseudoUnit(
													_document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId);
			}
			
			boolean valid = true;
			boolean validInventory = true;
			
			List<BasicDocumentLine> lines = _document.getLines();
			Iterator<BasicDocumentLine> itLines = lines.iterator();
			boolean isProductInstance = _document.isProductInstance();
			
			// The loop stops early once every enabled check has failed, while a check that is
			// still passing keeps being evaluated over the remaining lines.
			while ((isSupplierScopeDefined && valid || isSupplierInventoryNarrowing && validInventory) && itLines.hasNext())
			{
				BasicDocumentLine line = itLines.next();
				
				// Lines count as deleted if either the flag or the entity state says so, and
				// deleted lines are skipped.
				if (line.isDeleted() == false && line.getState() != EntityState.Deleted)
				{
					Integer productId = line.getProductId();
					Integer productInstanceId = line.getProductInstanceId();
					
					if (isSupplierScopeDefined)
					{
						Iterator<ProductScope> itScope = _tmpScopes.iterator();
						
						// A line passes the scope check only if its product is found in every
						// scope, and once valid turns false it stays false for all remaining
						// lines.
						while (valid && itScope.hasNext())
						{
							ProductScope scope = itScope.next();
							valid = scope.getElementByProductId(productId) != null;
						}
					}
					
					if (isSupplierInventoryNarrowing)
					{
						BigDecimal inventoryItem = null;

						if (isProductInstance)
						{
							// Product instance documents key inventory by instance id; all others
							// key it by product id.
							inventoryItem = inventoryQuantityInPseudoUnitForProduct.get(productInstanceId);
						}
						else
						{
							inventoryItem = inventoryQuantityInPseudoUnitForProduct.get(productId);
						}
						
						// A missing inventory entry and a zero quantity both mark the line as not
						// available from the supplier's state.
						if (inventoryItem == null || inventoryItem.signum() == 0)
						{
							validInventory = false;
						}
					}
				}
			}
						
			// A scope failure takes precedence, and the inventory outcome is passed along so that
			// dialog can account for both.
			if (valid == false)
			{
				showSupplierScopeQuestionDialog(isSupplierInventoryNarrowing, validInventory);
			}
			else if (validInventory == false)
			{
				showSupplierInventoryStateQuestionDialog();
			}
			else
			{
				// Every active line passed both checks, so the new scope and inventory are applied
				// directly.
				changeSupplierScopeAndInventory(isSupplierInventoryNarrowing);
			}
		}
	}
	
	private void handlePositionSupplierChanged() throws Exception
	{
		boolean hasSelectedRow = (_control.getSelectedItems().isEmpty()) ? false : true;

		if (hasSelectedRow)
		{
			DataRow row = (DataRow)_control.getSelectedItems().get(0); // we are sure, that only one row is selected
			
			BasicDocumentLineEx documentLine = ((BasicDocument)_document).getSelectedLine();

			Integer supplierId = documentLine.getSupplierPartyRoleId();
			
			DocumentDefinition documentDefinition = _document.getDocumentDefinition();
			Integer inventoryTypeId = documentDefinition.getInventoryTypeId();

			if (inventoryTypeId != null)
			{
				// With no supplier, the supplier-related columns are cleared and the row colours
				// are reset to black text on a transparent background.
				if (supplierId == null)
				{
					row.setValue(_indexTable[38], null);
					row.setValue(_indexTable[17], null);

					row.setValue(_indexTable[32], Color.BLACK);
					row.setValue(_indexTable[22], Color.TRANSPARENT);

					row.setValue(_indexTable[40], null);
					row.setValue(_indexTable[41], null);
				}
				else
				{
					String supplierName = _document.getSupplierName(supplierId);

					InventoryType inventoryType = InventoryType.find(inventoryTypeId);

					if (inventoryType.isInventoryInstanceRequired() == false)
					{
						Integer fromDocumentTypeId = documentDefinition.getInventoryFromDocumentRoleTypeId();
												
						if (fromDocumentTypeId != null)
						{
							if (_partyRoleRepository == null)
							{
								// The repository is created on first use and then reused.
								_partyRoleRepository = new PartyRoleRepository(null);	
							}
							
							Integer partyRoleTypeId = _partyRoleRepository.getPartyRoleType(supplierId);
							InventoryRepository inventoryRepository = _document.getInventoryRepository();
							
							// if a state check is defined for the selected supplier...
							if (inventoryRepository.checkIfAssignmentExists(inventoryTypeId, partyRoleTypeId))
							{
								Integer partyId = _partyRoleRepository.getPartyId(supplierId);
								
								Integer productId = row.getValueAsInt(_indexTable[29]);
								Integer productInstanceId = row.getValueAsInt(_indexTable[43]);
								Integer unitId = row.getValueAsInt(_indexTable[35]);

								InventoryEntryRepository inventoryEntryRepository = _document.getInventoryEntryRepository();
								
								// Inventory is looked up for the supplier's party, with the party
								// entity type as the entity, narrowed to this row's product and
								// instance.
								Map<Integer, BigDecimal> inventory =
												inventoryEntryRepository.findQuantityForProductInPseudoUnit(
													_document, inventoryTypeId, Integer.valueOf(PARTY_ENTITY_ID),
													partyId, productId, productInstanceId);

								updateInventoryQuantities(productId, productInstanceId, row, inventory, unitId);
	
								// The supplier id and name are written to the row only when an
								// inventory assignment exists for the supplier's role type.
								row.setValue(_indexTable[40], supplierId);
								row.setValue(_indexTable[41], supplierName);
							}
						}
					}
				}
			}
		}
	}
	
	private final static int PARTY_ENTITY_ID = EntityType.Party.getValue();

	private void handleProductInAvailabilityCheck(int productCatalogEntryId, String serialNumber, Integer productInstanceId, Integer inventoryEntryId, DataRow selectedRow) throws Exception
	{
		_availabilityDocumentProductListService.handleProduct(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId);

		AvailabilityCheckDocumentLineEx availabilityLineEx = _document.getRelatedAvailabilityCheckDocument().getSelectedLine();

		// a zero in the "is not gratis" column marks a gratis line
		Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[7]);
		// A null value counts as not gratis.
		boolean isGratis = isNotGratis != null && isNotGratis.intValue() == 0;

		availabilityLineEx.setGratis(isGratis);

		AvailabilityCheckDocumentLine availabilityLine = availabilityLineEx.getBasicLine();

		// The basic line may be absent; the extended line gets the flag in any case.
		if (availabilityLine != null)
		{
			availabilityLine.setGratis(isGratis);
		}

		Integer inListing = selectedRow.getValueAsInt(_indexTable[23]);
		// Only an exact value of 1 means the product is in the listing; null means it is not.
		availabilityLineEx.setInListing(inListing != null && inListing.equals(Integer.valueOf(1)));
	}

	private void modifyQuantity() throws Exception
	{
		BasicDocumentLineEx documentLineEx = _document.getSelectedLine();

		// getIsSetPromotion must not return null here, because it is unboxed.
		boolean isSetPromotion = _document.getIsSetPromotion().intValue() == 1;

		int productId = documentLineEx.getProductId();
		Integer productInstanceId = documentLineEx.getProductInstanceId();
		// If the product has no row in the list, nothing is updated.
		DataRow row = findProductInDataSource(productId, productInstanceId, null);
		if (row != null)
		{
			// Row values are updated with entity rewriting switched off, and it is switched back
			// on before the adapter refresh.
			disableRewriteEntityValues();
			IDataSource dataSource = this._control.getDataSource();
			
			dataSource.clearSelectedItems();
			dataSource.addSelectedItem(row);
			
			if (_oneListPresentation)
			{
				Integer productCatalogEntryId = documentLineEx.getProductCatalogEntryId();
				String serialNumber = documentLineEx.getSerialNumber();
				Integer inventoryEntryId = documentLineEx.getInventoryEntryId();
				
				_availabilityDocumentProductListService.handleProduct(productCatalogEntryId.intValue(), serialNumber, productInstanceId, inventoryEntryId);
			}
			updateQuantityAndUnit(documentLineEx, row);
            // The row is highlighted (1) when the whole document is a set promotion or the line
            // itself is in a promotion.
            int isYellow = isSetPromotion || documentLineEx.getIsInPromotion() == 1 ? 1 : 0;
            row.setValue(_indexTable[21], Integer.valueOf(isYellow));
			calculateIsNotCompliantColumn(row);
			calculateIsNotCompliantCategoryColumn(row);
			refreshWasInspected(row);
	
			enableRewriteEntityValues();
			refreshListAdapter();
		}
	}

	private void refreshListAdapter() throws Exception
	{
		// The adapter is not refreshed while an asynchronous task is running.
		if(isRunAsyncTask() == false)
		{
			_control.refreshAdapter();
		}
	}
	
	private void notifyPromotionSetExtension() throws Exception
	{
		if(_itemSelectedForPromotionSet != null)
		{
			_itemSelectedForPromotionSet.selectedChanged();
		}
	}
	
	private void prepareSetPromotion() throws Exception
	{
		// Nothing is done while a suggested promotion realization is being processed.
		if (_document.isProcessingSuggestedPromotionRealization() == false)
		{
			IDataSource dataSource = this._control.getDataSource();
			
			if (dataSource != null)
			{
				DataRowCollection rowCollection = dataSource.getDataRowCollection();
				Iterator<DataRow> itRows = rowCollection.fullIterator();
				
				dataSource.clearSelectedItems();
				
				// Each row is selected on its own, handled and rewritten, so the selection is
				// empty when the loop ends.
				while (itRows.hasNext())
				{
					DataRow row = itRows.next();
					dataSource.addSelectedItem(row);
					handleSelectedProduct();
					rewriteEntityQuantityForSetPromotion();
					
					dataSource.clearSelectedItems();
				}
			}
		}
	}
	
	private void increaseAmount(Integer itemId) throws Exception
	{
		// Each item is increased at most once, because its id is recorded in _changedValueItemIds
		// even when the quantity was not changed.
		if (_isBasicDocumentView && _document.canModificationLineQuantityRuleSetValue() && _changedValueItemIds.contains(itemId) == false)
		{
			_control.getDataSource().setSelectedItemId(itemId);
			handleSelectedProduct();

			BasicDocumentLineEx lineEx = _document.getSelectedLine();
			
			if (lineEx != null)
			{
				boolean editedDocument = false;
				BigDecimal amount = lineEx.getQuantity() != null ? lineEx.getQuantity() : BigDecimal.ZERO;
				
				// At these detail levels the quantity never exceeds one: 0 becomes 1, and any
				// other value is left unchanged.
				if (_detailLevel == DocumentDetailLevel.ProductAndSerialNumber
						|| _detailLevel == DocumentDetailLevel.ProductInstance)
				{
					if (amount.compareTo(BigDecimal.ZERO) == 0)
					{
						amount = BigDecimal.ONE;
						editedDocument = true;
					}
				}
				else
				{
                    // The first scan of a line switches it to the unit matching the scanned bar
                    // code, if one is found, before the quantity goes from 0 to 1.
                    if (amount.compareTo(BigDecimal.ZERO) == 0)
					{
						ProductUnit barCodeUnit = findUnitByCode(lineEx, _scannedBarCode);
						
						if (barCodeUnit != null)
                        {
							lineEx.setUnitId(barCodeUnit.getUnitId());
                        }
					}
					
					// For other detail levels each scan adds one, so 2 becomes 3.
					amount = amount.add(BigDecimal.ONE);
					editedDocument = true;
				}
				
				if (editedDocument)
				{
					lineEx.setQuantity(amount);
					rewriteValues();	
				}
				
				_changedValueItemIds.add(itemId);
				_scannedValueItemIds.add(itemId);
			}
		}
	}

	private boolean isActionSatisfied(DataRow dataRow)
	{
		boolean result = true;
		
		ProductScopeAction action = _document.getProductScopeAction();
		
		if (action != null)
		{
			
			switch ($SWITCH_TABLE$mobile$touch$domain$entity$productscope$ProductScopeAction()[action.ordinal()])
			{
				case 2:
				{
					BigDecimal quantity = getQuantityFromRow(dataRow);
					// This action requires a strictly positive quantity.
					if (quantity != null && quantity.compareTo(BigDecimal.ZERO) == 1)
					{
						result = true;
					}
					else
					{
						result = false;
					}
					break;
				}
				case 3:
				{
					BigDecimal quantity = getQuantityFromRow(dataRow);
					Integer availabilityWithoutDocument = dataRow.getValueAsInt(_indexTable[8]);
					// This action passes with a positive quantity, or with a positive value in the
					// availabilityWithoutDocument column.
					if ((quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0) ||
							(availabilityWithoutDocument != null && availabilityWithoutDocument.compareTo(0) > 0))
					{
						result = true;
					}
					else
					{
						result = false;
					}
					break;
				}
				// Other actions, and a document without an action, always pass.
				default:
				{
					result = true;
				}
			}
		}
		
		return result;
	}

	private boolean isUnitDivisible(Integer divisibilityUnitMarkerDefinitionId, Integer productCatalogEntryId, Integer unitId, Integer productCatalogId) throws Exception
	{
		boolean result = false;

		// Without a marker definition, no unit is treated as divisible.
		if (divisibilityUnitMarkerDefinitionId != null)
		{
			// The cache is filled on the first call only, and later calls reuse it whatever marker
			// definition or catalog they pass.
			if (_divisibleUnits == null)
			{
				ProductUnitRepository unitRepository = new ProductUnitRepository();
				_divisibleUnits = unitRepository.getDivisibleUnitsByMarkerDefinition(divisibilityUnitMarkerDefinitionId, productCatalogId);
			}

			List<Integer> divisibleUnits = _divisibleUnits.get(productCatalogEntryId);
			if (divisibleUnits != null && divisibleUnits.contains(unitId))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}

		return result;
	}

	private void loadUnitsCache() throws Exception
	{
		// The unit cache is loaded only once per document.
		if (_document.getUnitCache() == null)
		{
			List<Integer> productCatalogEntryIdCollection = new ArrayList<Integer>();
			
			DataRowCollection rowCollection = getDataRowCollection();
			Iterator<DataRow> itRows = rowCollection.fullIterator();
			DataRow row;
			
			while(itRows.hasNext())
			{
				row = itRows.next();
				Integer prodCatalogEntryId = row.getValueAsInt(_indexTable[28]);
				
				// Catalog entry ids are collected as they come from every row, with no removal of
				// duplicates or nulls.
				productCatalogEntryIdCollection.add(prodCatalogEntryId);
			}
			
			_document.loadUnitCache(productCatalogEntryIdCollection);
		}
	}

	private void modifyDataSource(SalesPromotionGiftBenefit giftBenefit, int productId, Integer thresholdDefinitionId) throws Exception
	{
		// A row that already exists for this product and threshold is updated in place.
		DataRow row = findProductInDataSource(productId, null, thresholdDefinitionId);

		if (row != null)
		{
			updateRowInDataSource(giftBenefit, row);
		}
		else
		{
			// no row for this threshold yet, so base the new row on the product's row
			row = findProductInDataSource(productId, null, null);
			createRowInDataSourceForGiftBenefit(giftBenefit, row);
		}
	}
	
	/**
	 * Loops through the defined freebies and tries to find them in the data source. 
	 * If they are not in data source, they will be put there.
	 * @throws Exception
	 */
	private void modifyFreebies(boolean showMessage) throws Exception
	{
		int tmpCurrentBenefitsCount = calculateCurrentBenefitsCount();
		// When _showIfAny is set, the message appears if there are any benefits at all; otherwise
		// it appears only when the count changed, so 2 to 2 is silent and 2 to 3 is shown.
		boolean displayChangeMessage = _showIfAny ? tmpCurrentBenefitsCount > 0 : _currentBenefitsCount != tmpCurrentBenefitsCount;
		_currentBenefitsCount = tmpCurrentBenefitsCount;
		// _showIfAny is one-shot and is reset as soon as it has been read.
		_showIfAny = false;
		
		if (_document.isClearing() == false && displayChangeMessage && showMessage)
		{
			scheduleChangedBenefitsMessage();
		}
		
		Map<Pair<Integer, Integer>, BasicDocumentLine> gratises = _document.getGratises();
		
		// The flag is set only for the loop and cleared after the settlement values are
		// recalculated.
		_isWhileModifyFreebies = true;
		
		for (SalesPromotionGiftBenefit giftBenefit : _document.getGiftBenefits())
		{
			if (giftBenefit.getSalesPromotionGiftType() == SalesPromotionGiftType.Freebie)
			{
				int productId = giftBenefit.getEntityElementId();
				Integer thresholdDefinitionId = giftBenefit.getSalesPromotionConditionThresholdDefinitionId();
				// The key is (threshold definition, product), so the same product under two
				// thresholds yields two separate gratis lines.
				Pair<Integer, Integer> key = new Pair<Integer, Integer>(thresholdDefinitionId, productId); 
				
				BasicDocumentLine gratis = gratises.get(key);
				
				if (gratis == null)
				{
					modifyDataSource(giftBenefit, productId, thresholdDefinitionId);
				}
				else
				{
					BigDecimal userModifiedPseudoQuantity = giftBenefit.getUserModifiedPseudoQuantity();
					BigDecimal pseudoQuantity = giftBenefit.getPseudoQuantity();
					
					gratis.setUnitId(giftBenefit.getUnitId());
					
					// Lines still marked New keep that state so they are inserted; other lines are
					// reset to Unchanged.
					if (gratis.getState().equals(EntityState.New) == false)
					{
						gratis.setState(EntityState.Unchanged);
					}
					
					// A quantity the user modified takes precedence over the computed pseudo
					// quantity.
					gratis.setPseudoQuantity(userModifiedPseudoQuantity != null ? userModifiedPseudoQuantity : pseudoQuantity);

					// If the gratis row is in the list, it is selected and rewritten; otherwise a
					// row is updated or created from the benefit.
					if (selectProductInDataSource(gratis.getProductId(), gratis.getSalesPromotionConditionThresholdDefinitionId()))
					{
						_document.setSelectedLine(gratis);
						rewriteValues();
					}
					else
					{
						modifyDataSource(giftBenefit, productId, thresholdDefinitionId);
					}
					
					gratis.setSalesPromotionGiftBenefit(giftBenefit);
				}
			}
		}
		
		deleteUnusedDataSourceRows(gratises);

		_document.calculateSalesPromotionSettlementValues();
		_document.setShowModifiedMessage(true);
		
		_isWhileModifyFreebies = false;
	}
	
	private void initializeClearQuantity()
	{
		_document.setOnClearQuantityAllVisibleLines(_onClearQuantityAllVisibleLines);
	}
	
	private boolean _connectQuickComboAfterRefresh;

	private boolean _shouldConnectQuickCombo;

	private void reconnectQuickUnitChangeComboWithSelectedLine()
	{
		try
		{
			// The combo is reconnected only when the document has no sales promotion.
			if (_document.getSalesPromotion() == null)
			{
                // At product instance level the combo is always connected with no line.
                if(_detailLevel == DocumentDetailLevel.ProductInstance)
                {
                    this.connectQuickUnitChangeComboWithSelectedLine(null, true);
                }
                else if (_shouldConnectQuickCombo && _connectQuickComboAfterRefresh)
                {
                    this.restoreSelectedRow(true);
				
                    BasicDocumentLineEx documentLineEx = _document.getSelectedLine();

                    if (documentLineEx != null && documentLineEx.getBasicLine() != null)
                    {
                        documentLineEx.rewriteValues();

                        boolean isValueMeasureDocument = _document.isValueMeasure();

                        int isLineBenefit = documentLineEx.getSalesPromotionGiftBenefitId() != null ? 1 : 0;

                        // Value-measure documents and benefit lines pass true.
                        this.connectQuickUnitChangeComboWithSelectedLine(documentLineEx, isValueMeasureDocument || isLineBenefit != 0);

                    }
                }
			}
		}
		catch (Exception exception)
		{
			// Failures are handled here and are not propagated to the caller.
			ExceptionHandler.handleException(exception);
		}
		finally
		{
			// The one-shot flag is cleared even when the reconnection fails.
			_connectQuickComboAfterRefresh = false;
		}
	}

	final List<Integer> _scannedValueItemIds = new ArrayList<Integer>();

    private boolean _showIfAny;

    private Map<Integer, BigDecimal> _inventoryQuantityInPseudoUnitForProduct;

    private Map<Integer, List<Integer>> _divisibleUnits;
}
