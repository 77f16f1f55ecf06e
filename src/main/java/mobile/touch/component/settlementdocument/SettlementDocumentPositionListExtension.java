/*
 * Keeps a multi-row list of positions from settled documents in step with the lines of a
 * settlement document, and fills settled quantities or values automatically. Each data row is
 * paired with a SettlementDocumentLine in _documentLines, and selecting a row makes its line the
 * document's selected line, edited through the document's line wrapper. User edits to a row flow
 * into the line through _dataRowChanged, and a persisted line flows back into its row through
 * _documentLinePersisted; _revriteMode makes the row listener ignore writes the code makes itself.
 * A Refresh action rebuilds the row-to-line map, inventory totals and row groups, then runs
 * automatic settlement. The settle routines walk rows in a sorted order and cap each row by its
 * remaining amount, inventory, value state and budgets.
 */
package mobile.touch.component.settlementdocument;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;

import zallatia.common.Date;
import zallatia.common.IColumnInfo;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.RoundUtils;
import zallatia.common.SortDirection;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentLineMeasure;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLineEx;
import mobile.touch.domain.entity.document.settlement.SettlementLimitationType;
import mobile.touch.domain.entity.document.settlement.businessaction.ManualSettlementValueWithAlgorithm;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.service.UnitCalculator;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

/**
 * List extension bound to the settlement document found in the container's component data; it
 * needs that document from construction onward and the list control from afterInitialization
 * onward.
 */
public class SettlementDocumentPositionListExtension extends DocumentProductListExtension
{
	/**
	 * Column names in the list's data rows; rows are read and written through these names, or
	 * through indexes that createIndexes resolves from some of them.
	 */
	private static final String UNIT_COLUMN_MAPPING = "Unit";
	private static final String UNIT_ID_COLUMN_MAPPING = "UnitId";
	private static final String SETTLED_DOCUMENT_ID_MAPPING = "SettledDocumentId";
	private static final String SETTLED_ENTITY_ID_COLUMN_MAPPING = "SettledEntityId";
	private static final String SETTLED_ENTITY_ELEMENT_ID_COLUMN_MAPPING = "SettledEntityElementId";
	private static final String POSITION_VALUE_COLUMN_MAPPING = "PositionValue";
	private static final String POSITION_GROSS_VALUE_COLUMN_MAPPING = "PositionGrossValue";
	private static final String POSITION_NET_VALUE_COLUMN_MAPPING = "PositionNetValue";
	private static final String POSITION_SETTLED_VALUE_COLUMN_MAPPING = "PositionSettledValue";
	private static final String POSITION_SETTLED_GROSS_VALUE_COLUMN_MAPPING = "PositionSettledGrossValue";
	private static final String POSITION_SETTLED_NET_VALUE_COLUMN_MAPPING = "PositionSettledNetValue";
	private static final String POSITION_QUANTITY_COLUMN_MAPPING = "PositionQuantity";
	private static final String POSITION_PSEUDO_QUANTITY_COLUMN_MAPPING = "PositionPseudoQuantity";
	private static final String POSITION_SETTLED_QUANTITY_COLUMN_MAPPING = "PositionSettledQuantity";
	private static final String POSITION_SETTLED_PSEUDO_QUANTITY_COLUMN_MAPPING = "PositionSettledPseudoQuantity";
	private static final String POSITION_REMAINING_QUANTITY_COLUMN_MAPPING = "PositionRemainingQuantity";
	private static final String POSITION_REMAINING_PSEUDO_QUANTITY_COLUMN_MAPPING = "PositionRemainingPseudoQuantity";
	private static final String PRODUCT_NAME_COLUMN_MAPPING = "ProductName";
	private static final String PRODUCT_ID_COLUMN_MAPPING = "ProductId";
	private static final String SETTLED_DOCUMENT_STEREOTYPE_ID_COLUMN_MAPPING = "SettledDocumentStereotypeId";
	private static final String SETTLED_DOCUMENT_DEFINITION_ID_MAPPING = "SettledDocumentDefinitionId";
	private static final String REMAINING_VALUE_COLUMN_MAPPING = "RemainingValue";
	private static final String REMAINING_NET_VALUE_COLUMN_MAPPING = "RemainingNetValue";
	private static final String REMAINING_GROSS_VALUE_COLUMN_MAPPING = "RemainingGrossValue";
	private static final String REMAINING_REVERTED_VALUE_COLUMN_MAPPING = "RemainingRevertedValue";
	private static final String SETTLED_QUANTITY_COLUMN_MAPPING = "SettledQuantity";
	private static final String DOCUMENT_CREATE_DATE_MAPPING = "DocumentCreateDate";
	private static final String DOCUMENT_NUMBER_MAPPING = "DocumentNumber";
	private static final String DOCUMENT_REMARKS_MAPPING = "DocumentRemarks";
	private static final String CLIENT_NAME_MAPPING = "ClientName";
	private static final String EMPLOYEE_NAME_MAPPING = "EmployeeName";
	private static final String BUDGET_STATE_COLUMN_MAPPING = "BudgetState";
	private static final String INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING = "InventoryQuantityInPseudoUnit";
	private static final String INVENTORY_QUANTITY_COLUMN_MAPPING = "InventoryQuantity";
	private static final String DOCUMENT_TYPE_NAME_MAPPING = "DocumentTypeName";
	private static final String PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING = "ProductCatalogEntryId";
	private static final String EDIT_FROM_RESTRICTION_MAPPING = "EditFromRestriction";
	private static final String SETTLEMENT_LIMITATION_TYPE_ID_COLUMN_MAPPING = "SettlementLimitationTypeId";
	private static final String SETTLED_QUANTITY_TEXT_COLOR_COLUMN_MAPPING = "SettledQuantityTextColor";
	private static final String TAXATION_RATE_COLUMN_MAPPING = "TaxationRate";
	private static final String SALES_TAX_POLICY_COLUMN_MAPPING = "SalesTaxPolicy";
	private static final String TAX_COLUMN_MAPPING = "Tax";
	private static final String TEXT_BOX_PRECISION_COLUMN_MAPPING = "TextBoxPrecision";
	
	/**
	 * Entity keys for finding the document in the container's static data; the settlement-document
	 * key is tried first and the generic document key second.
	 */
	private static final Entity DOCUMENT_ENTITY = EntityType.Document.getEntity();
	private static final Entity SETTLEMENT_DOCUMENT_ENTITY = EntityType.SettlementDocument.getEntity();
	/**
	 * ARGB colours written into the SettledQuantityTextColor column; getQuantityTextColor picks
	 * the second when a line reports an incorrect quantity or its settled document is locked for
	 * full settlement.
	 */
	private static final int CORRECT_QUANTITY_TEXT_COLOR = 0xff000000;
	private static final int INCORRECT_QUANTITY_TEXT_COLOR = 0xffd51309;
	
	private static final boolean SET_ORIGINAL_SETTLED_VALUE = true;
	private static final boolean CALCULATE_MAX_SETTLED_VALUE = false;
	
	/**
	 * Width given to the first column that has an action type, set by setupListActionColumn.
	 */
	private static final int ACTION_TEXT_COLUMN_WIDTH = 90;
	
	/**
	 * Returned to the base class through getQuickProductUnitChangeComponentId to locate the quick
	 * unit change combo.
	 */
	private static final int QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID = 83073;
	
	/**
	 * Identifier of the settle-all menu component, looked up in the container on every refresh so
	 * its click listener is attached again.
	 */
	private static final int SETTLE_ALL_MENU_ITEM_IDENTIFIER = 53709;
	
	/**
	 * Settlement document whose lines the rows feed; set once in the constructor, and its line
	 * wrapper carries the selected line being edited.
	 */
	private SettlementDocument _document;
	
	/**
	 * Per-product inventory in pseudo units, rebuilt on each refresh only when the document works
	 * on inventory: the first line's inventory plus the pseudo quantities of all lines of that
	 * product.
	 */
	private final Map<Integer, BigDecimal> _inventoryStateInPseudo = new HashMap<Integer, BigDecimal>();
	
	/**
	 * Pairs each data row with the document line created for it; a row missing here has no line
	 * registered on the document yet. Cleared and refilled on every refresh, and extended as lines
	 * are persisted or settled.
	 */
	private Map<DataRow, SettlementDocumentLine> _documentLines = new HashMap<DataRow, SettlementDocumentLine>();
	
	/**
	 * True while this class writes row values itself, so _dataRowChanged does not treat those
	 * writes as user edits and feed them back into the line.
	 */
	private boolean _revriteMode;
	
	/**
	 * Selecting a row makes the line of the first selected row the document's selected line.
	 */
	private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged()
				throws Exception
		{			
			handleSelectedLine();
		}
	};
	
	/**
	 * Runs when the document's line wrapper persists: the line is first registered with the
	 * selected row and the document, then its values are copied back into the row, then document
	 * totals are recalculated and the list redrawn.
	 */
	private OnValueChange _documentLinePersisted = new OnValueChange()
	{			
		@Override
		public void changed()
				throws Exception
		{		
			handleLinePersisted();
			synchronizeRowValuesWithLine();
			updateDocumentValues();
		}
	};
	
	/**
	 * Handles a user edit to a row: skipped in rewrite mode and while the document is clearing,
	 * otherwise it copies the edited row into the selected line and recalculates totals.
	 */
	private final IDataRowChanged _dataRowChanged = new IDataRowChanged()
	{	
		@Override
		public void changed(DataRow row, String propertyName)
				throws Exception
		{
			if (!_revriteMode)
			{
				if (!_document.isClearing())
				{
					// Only the first selected row is used, and the change goes to the document's
					// current line wrapper, which selection has pointed at that row's line.
					List<DataRow> selectedRows = _control.getSelectedItems();

					if (selectedRows != null && !selectedRows.isEmpty())
					{
						DataRow selectedRow = selectedRows.get(0);
						
						// A row edited before it has a line gets the wrapper's current line
						// registered under it and added to the document.
						if (!_documentLines.containsKey(selectedRow))
						{
							handleLinePersisted();
						}
						
						SettlementDocumentLineEx line = _document.getLineEx();
						// Copies the row's settled quantity and inventory into the line and
						// recolors the affected rows.
						synchronizeLineValuesWithRow(line, selectedRow);
						
						if (_documentLines.containsKey(selectedRow))
						{
							SettlementDocumentLine existingLine = _documentLines.get(selectedRow);
							
							// A deleted line that has never been saved (id null or zero) is
							// dropped from the document and unpaired from its row; a deleted line
							// with a saved id stays in the document.
							if (line.getState().equals(EntityState.Deleted) && (line.getSettlementDocumentLineId() == null || line.getSettlementDocumentLineId().equals(0)))
							{
								_document.removeLine(existingLine);
								_documentLines.remove(selectedRow);
							}
						}
						
						updateDocumentValues();
					}
				}
			}
		}
	};
	
	/**
	 * Column positions resolved once by createIndexes from the first collection it gets and reused
	 * for every later collection, so all collections must share that column layout.
	 */
	private int _productIdColumnIndex;
	private int _settledEntityIdColumnIndex;
	private int _settledEntityElementIdColumnIndex;
	private int _inventoryQuantityInPseudoUnitColumnIndex;
	private int _inventoryQuantityColumnIndex;
	private int _remainingValueColumnIndex;
	private int _settledQuantityColumnIndex;
	private int _editFromRestrictionIndex;

	private boolean _isIndexesCreated;
	
	/**
	 * Rows grouped by product id and by settled document id, so a change to one row can recolor
	 * every row sharing its product or its settled document; both stay null until a first row is
	 * collected.
	 */
	private SparseArray<List<DataRow>> _rowsForProduct;
	private SparseArray<List<DataRow>> _rowsForDocument;
	
	/**
	 * Settle-all menu handler: clears the list control and its selection, then settles every row
	 * without keeping existing quantities; exceptions go to ExceptionHandler instead of out of the
	 * click.
	 */
	private View.OnClickListener _settleAllClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				_control.clear();
				_control.clearSelection();
				settleAllPositions(false);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	/**
	 * Set when the activity pauses so that the next resume reconnects the quick unit change combo
	 * to the selected line; cleared after that attempt whether or not it succeeds.
	 */
	private boolean _connectQuickComboAfterRefresh;
	
	/**
	 * Divisible units per product catalog entry id, loaded lazily by isUnitDivisible with the
	 * first marker definition and catalog it is given and not reloaded afterwards.
	 */
	private Map<Integer, List<Integer>> _divisibleUnits;
	
	/**
	 * Finds the document first, since the persisted callback is hooked onto its line wrapper
	 * there; then ties the quick unit change combo to the activity lifecycle, disconnecting on
	 * pause and reconnecting on resume.
	 */
	public SettlementDocumentPositionListExtension(IComponent component)
			throws Exception
	{
		super(component);
		
		findDocumentEntity();
		
		ContainerActivity activity = (ContainerActivity) _component.getActivity();
		activity.addOnActivityStateChanged(new OnActivityStateChanged()
		{
			@Override
			public void onResume()
			{
				reconnectQuickUnitChangeComboWithSelectedLine();
			}
			
			@Override
			public void onPause()
			{
				try
				{
					// Lifecycle callbacks cannot throw, so exceptions are handled here; the
					// reconnect flag is still set afterwards.
					disconnectQuickUnitChangeComboWithSelectedLine();
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
				
				_connectQuickComboAfterRefresh = true;
			}
			
			@Override
			public void onStop()
			{
				
			}
			
			@Override
			public void onStart()
			{
				
			}
			
			@Override
			public void onLowMemory()
			{
				
			}
			
			@Override
			public void onDestroy()
			{
				
			}
			
			@Override
			public void onCreate(Bundle savedInstanceState)
			{
				
			}
		});
	}
	
	/**
	 * Only the Refresh action triggers work here: it rebuilds the row-to-line state after the list
	 * has reloaded its data.
	 */
	@Override
	public void afterAction(EntityData data, int actionId)
			throws Exception
	{
		if (actionId == ActionType.Refresh.getValue())
		{
			afterRefresh();
		}
	}

	/**
	 * Binds the list control, decides whether the settle-all option shows, and gives the document
	 * a callback that settles a given value in the order of a chosen sort algorithm.
	 */
	@Override
	public void afterInitialization()
			throws Exception
	{
		setupListControl();
		
		// Settle-all is offered only when some column has an action type and the document does not
		// require auto-completion.
		boolean canSettleAll = canSettleAll();
		_document.setShowSettleAll(canSettleAll);

		// The manual settlement callback clears the list and its selection, then distributes the
		// value over rows sorted by algorithmId, adding to the values the rows already hold.
		ManualSettlementValueWithAlgorithm manualSettlementValueWithAlgorithm = new ManualSettlementValueWithAlgorithm()
		{		
			@Override
			public void settle(int algorithmId, BigDecimal value)
					throws Exception
			{
				_control.clear();
				_control.clearSelection();				
				settleValueWithValueInventory(algorithmId, value, false);
			}
		};
		
		_document.setManualSettlementValueWithAlgorithm(manualSettlementValueWithAlgorithm);
		
		// When the document hides line details, the list's action buttons are hidden too.
		if(_document.ifHideDocumentLineDetails() == true)
			_control.hideActionButtonLayout(true);
	}
	
	@Override
	public void afterInitializeChildren()
			throws Exception
	{
		super.afterInitializeChildren();
		
		// Starts with the quick unit change combo disconnected; selectLineForRow connects it for a
		// chosen row.
		disconnectQuickUnitChangeComboWithSelectedLine(true);
	}
	
	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{
		
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
			throws Exception
	{
		return null;
	}
	
	@Override
	public void beforeAction(EntityData data, Action action)
			throws Exception
	{
		
	}
	
	/**
	 * On a click or action-button click, the line wrapper rewrites its values before the actions
	 * run.
	 */
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
			throws Exception
	{
		if (actionTypeIds.contains(ObservableActionType.Click.getValue()) || actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
		{
			SettlementDocumentLineEx lineEx = _document.getLineEx();
			lineEx.rewriteValues();
		}
	}
	
	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}
	
	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
	
	}
	
	/**
	 * Turns rewrite mode on so row writes are not handled as user edits.
	 */
	@Override
	protected void disableRewriteEntityValues()
	{
		_revriteMode = true;
	}
	
	/**
	 * Turns rewrite mode off again; handleQuickUnitChangeComboChanged pairs it with
	 * disableRewriteEntityValues in a finally block.
	 */
	@Override
	protected void enableRewriteEntityValues()
	{
		_revriteMode = false;
	}
	
	@Override
	@Nullable
	protected Document getDocument()
	{
		return _document;
	}
	
	@Override
	protected int getQuickProductUnitChangeComponentId()
	{
		return QUICK_PRODUCT_UNIT_CHANGE_COMPONENT_ID;
	}
	
	/**
	 * After a unit change in the combo, the new unit's values are persisted into the line, copied
	 * into the selected row and totals recalculated, all in rewrite mode; the finally block turns
	 * rewrite mode off even if a step throws.
	 */
	@Override
	protected void handleQuickUnitChangeComboChanged()
			throws Exception
	{
		SettlementDocumentLineEx selectedLine = _document.getLineEx();
		
		if (selectedLine != null)
		{
			try
			{
				disableRewriteEntityValues();
				
				selectedLine.persistBaseEntityValues();
				synchronizeRowValuesWithLine();
				
				_document.calculateValues();
				
				_control.refreshAdapter();
			}
			finally
			{
				enableRewriteEntityValues();
			}
		}
	}
	
	/**
	 * Reselects the given row in the data source and reselects its line; used after the selected
	 * row's values are rewritten. Does nothing for a null row or a missing data source.
	 */
	protected void restoreSelectedRow(DataRow selectedRow)
			throws Exception
	{
		if (selectedRow != null)
		{
			IDataSource dataSource = _control.getDataSource();
			
			if (dataSource != null)
			{
				dataSource.clearSelectedItems();
				dataSource.addSelectedItem(selectedRow);
				
				handleSelectedLine();
			}
		}
	}
	
	/**
	 * Rebuilds per-refresh state in order: settle-all listener, row-to-line map, inventory totals
	 * and row groups, row values from lines, budget states and last automatic settlement, which
	 * reads the map and indexes built before it.
	 */
	private void afterRefresh() throws Exception
	{
		findSettleAllMenuItem();
		_documentLines.clear();
		_inventoryStateInPseudo.clear();
		IDataSource dataSource = _control.getDataSource();
		
		if (dataSource != null)
		{
			IData data = dataSource.getItems();
			
			if (data != null)
			{
				DataTable dataTable = data.getData();
				
				if (dataTable != null)
				{
					// With inventory, colors and precision wait for the second pass, because the
					// line's inventory is only set there; without it they are set row by row here.
					boolean workingOnInventory = _document.isWorkingOnInventory();
					
					DataRowCollection collection = dataTable.getRows();
					Iterator<DataRow> iterator = collection.fullIterator();
					createIndexes(collection);
					boolean autoCompleteRequired = _document.isAutoCompleteRequired();
					
					while (iterator.hasNext())
					{
						DataRow dataRow = iterator.next();
						
						// A row's line is found on the document by settled entity and element id,
						// so a reload pairs rows again with lines the document already holds.
						Integer entityId = dataRow.getValueAsInt(_settledEntityIdColumnIndex);
						Integer entityElementId = dataRow.getValueAsInt(_settledEntityElementIdColumnIndex);						
						Integer productId = dataRow.getValueAsInt(_productIdColumnIndex);						
						SettlementDocumentLine line = _document.getLine(entityId, entityElementId);
						
						if (line != null)
						{
							_documentLines.put(dataRow, line);
						}
						
						if (!workingOnInventory)
						{
							updateQuantityTextColor(dataRow, line);
							updateQuantityPrecisionForLine(dataRow, line);
						}
						else
						{
							if (productId != null)
							{
								if (line != null)
								{
									// Totals per product: the first line seen supplies its own
									// inventory and every line adds its pseudo quantity. For
									// example, lines of 3 and 2 with a first-line inventory of 10
									// give 13, then 15; a null inventory starts from the line
									// quantity alone.
									BigDecimal lineQuantityInPseudo = line.getPseudoQuantity();
									BigDecimal inventoryQuantityInPseudo;
									
									if(_inventoryStateInPseudo.containsKey(productId))
									{
										inventoryQuantityInPseudo = _inventoryStateInPseudo.get(productId);
									}
									else
									{
										inventoryQuantityInPseudo = line.getInventoryQuantityInPseudoUnit();
									}
									
									if (inventoryQuantityInPseudo == null)
									{
										inventoryQuantityInPseudo = lineQuantityInPseudo;
									}
									else
									{
										inventoryQuantityInPseudo = inventoryQuantityInPseudo.add(lineQuantityInPseudo);
									}
									
									_inventoryStateInPseudo.put(productId, inventoryQuantityInPseudo);
								}
								
								// Rows are grouped by product whether or not they have a line yet.
								collectRowsForProduct(dataRow);
							}
						}
						
						collectRowsForDocument(dataRow);
						
						if (autoCompleteRequired)
						{
							// When auto-completion is required, EditFromRestriction is zeroed on
							// every row.
							dataRow.setValue(_editFromRestrictionIndex, 0);
						}
					}
					
					// Second pass: every row of a product gets the product total, and a row with a
					// line also gets the line's inventory quantity after the total is set on the
					// line.
					if (workingOnInventory)
					{
						Iterator<DataRow> rowIterator = collection.fullIterator();
						
						while (rowIterator.hasNext())
						{
							DataRow dataRow = rowIterator.next();
							Integer productId = dataRow.getValueAsInt(_productIdColumnIndex);							
							SettlementDocumentLine line = _documentLines.get(dataRow);
							
							BigDecimal inventoryQuantityInPseudoUnit = _inventoryStateInPseudo.get(productId);
							
							if (inventoryQuantityInPseudoUnit != null)
							{
								dataRow.setValue(_inventoryQuantityInPseudoUnitColumnIndex, inventoryQuantityInPseudoUnit);
								
								if (line != null)
								{
									line.setInventoryQuantityInPseudoUnit(inventoryQuantityInPseudoUnit);
									BigDecimal inventoryQuantity = line.getInventoryQuantity();
									dataRow.setValue(_inventoryQuantityColumnIndex, inventoryQuantity);
								}
							}
							
							updateQuantityTextColor(dataRow, line);
							updateQuantityPrecisionForLine(dataRow, line);
						}
					}
					
					// A reload (the step shown again) reads the rows from the database, where the
					// document's lines are not saved yet: the rows take their lines' values.
					for (Map.Entry<DataRow, SettlementDocumentLine> entry : _documentLines.entrySet())
					{
						synchronizeRowValuesWithLine(entry.getKey(), entry.getValue(), null);
					}
				}
			}
		}
		
		// Budget states are filled before automatic settlement runs on the prepared rows.
		setupBudgetStateColumn();
		calculateAutomaticSettlement();
	}

	/**
	 * Passes true, so quantities already on lines are kept where the settle routines allow it.
	 */
	private void calculateAutomaticSettlement()
			throws Exception
	{
		if (_document.isAutoCompleteProposal() || _document.isAutoCompleteRequired())
			settleAllPositions(true);
	}
	
	/**
	 * Target pseudo quantity for a row: the row's remaining pseudo quantity, capped under locking
	 * verification by the product's free inventory plus what this line already holds, since that
	 * amount was already taken off the free inventory. For example, remaining 10, free 4 and line
	 * quantity 3 give min(10, 7) = 7. Without locking, or with no remaining value, the remaining
	 * value is returned as is, possibly null.
	 */
	private BigDecimal calculateTargetLineQuantity(SettlementDocumentLine line, 
			 									   DataRow dataRow, 
			 									   boolean isLockingStateVerification,
			 									   Map<Integer, BigDecimal> inventoryQuantityPerProduct)
	{		
		Integer productId = dataRow.getValueAsInt(PRODUCT_ID_COLUMN_MAPPING);
		BigDecimal remainingQuantityInPseudo = dataRow.getValueAsReal(POSITION_REMAINING_PSEUDO_QUANTITY_COLUMN_MAPPING);
		BigDecimal existingPseudoQuantity = line.getPseudoQuantity();
		BigDecimal targetValue = remainingQuantityInPseudo;
		BigDecimal inventoryQuantityInPseudo = inventoryQuantityPerProduct.get(productId);
		
		// A product not yet in the map takes the row's inventory column and caches it for later
		// rows of the same product; with no value there, zero is used for this call only and
		// nothing is cached.
		if(inventoryQuantityInPseudo == null)
		{
			inventoryQuantityInPseudo = dataRow.getValueAsReal(INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING);
			
			if(inventoryQuantityInPseudo != null)
			{
				inventoryQuantityPerProduct.put(productId, inventoryQuantityInPseudo);
			}
			else
			{
				inventoryQuantityInPseudo = BigDecimal.ZERO;
			}
		}
		
		if (isLockingStateVerification && remainingQuantityInPseudo != null)
		{
			BigDecimal tmpValue = inventoryQuantityInPseudo;
			
			if (existingPseudoQuantity != null)
			{
				tmpValue = inventoryQuantityInPseudo.add(existingPseudoQuantity);				
			}
			
			targetValue = remainingQuantityInPseudo.min(tmpValue);
		}
		
		return targetValue;
	}
	
	/**
	 * The loop stops at the first column with an action type, so the result is true if any column
	 * has one; no columns give false.
	 */
	private boolean canSettleAll()
			throws Exception
	{
		boolean result = false;
		
		Iterator<IColumnInfo> columnInterator = _control.getColumnIterator();
		
		while (!result && columnInterator.hasNext())
		{
			IColumnInfo columnInfo = columnInterator.next();
			
			if (columnInfo.getColumnActionType() != null)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		if (result)
		{
			if (_document.isAutoCompleteRequired())
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Groups rows by settled document for document-and-product detail level with quantity measure.
	 * A document's list is created by its first row whose limitation type is set and is not
	 * NoRestrictions; rows seen before that are left out, and once the list exists later rows join
	 * it without that check.
	 */
	private void collectRowsForDocument(DataRow dataRow)
	{
		if (_document.isDocumentAndProductDetailLevel() && !_document.isValueMeasure())
		{
			Integer settledDocumentId = dataRow.getValueAsInt(SETTLED_DOCUMENT_ID_MAPPING);
			
			if (settledDocumentId != null)
			{
				if (_rowsForDocument == null)
				{
					_rowsForDocument = new SparseArray<List<DataRow>>();
				}
				
				List<DataRow> dataRowList = _rowsForDocument.get(settledDocumentId);
				
				if (dataRowList == null)
				{
					Integer settlementLimitationTypeId = dataRow.getValueAsInt(SETTLEMENT_LIMITATION_TYPE_ID_COLUMN_MAPPING);
					
					if(settlementLimitationTypeId != null)
					{
						SettlementLimitationType settlementLimitationType = SettlementLimitationType.getSettlementLimitationType(settlementLimitationTypeId);
												
						if (settlementLimitationType.equals(SettlementLimitationType.NoRestrictions))
						{
							return;
						}
						
						dataRowList = new ArrayList<DataRow>();
						_rowsForDocument.put(settledDocumentId, dataRowList);
					}
					else
					{
						return;
					}
				}
								
				dataRowList.add(dataRow);
			}
		}
	}
	
	/**
	 * Appends the row to its product's list, creating the array and the list on first use; rows
	 * without a product id are ignored.
	 */
	private void collectRowsForProduct(DataRow dataRow)
	{
		Integer productId = dataRow.getValueAsInt(PRODUCT_ID_COLUMN_MAPPING);
		
		if (productId != null)
		{
			if (_rowsForProduct == null)
			{
				_rowsForProduct = new SparseArray<List<DataRow>>();
			}
			
			List<DataRow> dataRowList = _rowsForProduct.get(productId);
			
			if (dataRowList == null)
			{
				dataRowList = new ArrayList<DataRow>();
				_rowsForProduct.put(productId, dataRowList);								
			}
			
			dataRowList.add(dataRow);
		}
	}
	
	/**
	 * Resolves the index fields once; the guard flag keeps later collections from resolving them
	 * again.
	 */
	private void createIndexes(DataRowCollection dataRowCollection)
	{
		if (!_isIndexesCreated && dataRowCollection != null)
		{
			_settledEntityIdColumnIndex = dataRowCollection.getColumnIndex(SETTLED_ENTITY_ID_COLUMN_MAPPING);
			_settledEntityElementIdColumnIndex = dataRowCollection.getColumnIndex(SETTLED_ENTITY_ELEMENT_ID_COLUMN_MAPPING);
			_productIdColumnIndex = dataRowCollection.getColumnIndex(PRODUCT_ID_COLUMN_MAPPING);			
			_inventoryQuantityInPseudoUnitColumnIndex = dataRowCollection.getColumnIndex(INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING);
			_inventoryQuantityColumnIndex = dataRowCollection.getColumnIndex(INVENTORY_QUANTITY_COLUMN_MAPPING);			
			_remainingValueColumnIndex = dataRowCollection.getColumnIndex(REMAINING_VALUE_COLUMN_MAPPING);
			_settledQuantityColumnIndex = dataRowCollection.getColumnIndex(SETTLED_QUANTITY_COLUMN_MAPPING);
			_editFromRestrictionIndex = dataRowCollection.getColumnIndex(EDIT_FROM_RESTRICTION_MAPPING);
			
			_isIndexesCreated = true;
		}
	}
	
	/**
	 * Builds an unsaved line (state New) from the row's columns, computes its base price and
	 * price, and sets the document as its owner. The line is neither added to the document nor
	 * paired with the row here; handleLinePersisted, updateLineForRow or the settle loop does
	 * that.
	 */
	private SettlementDocumentLine createNewDocumentLineForRow(DataRow row)
			throws Exception
	{
		SettlementDocumentLine result = new SettlementDocumentLine(_document);
		
		String productName = row.getValueAsString(PRODUCT_NAME_COLUMN_MAPPING);
		Integer productCatalogEntryId = row.getValueAsInt(PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING);
		String documentNumber = row.getValueAsString(DOCUMENT_NUMBER_MAPPING);
		String documentTypeName = row.getValueAsString(DOCUMENT_TYPE_NAME_MAPPING);
		String documentRemarks = row.getValueAsString(DOCUMENT_REMARKS_MAPPING);
		Date documentCreateDate = row.getValueAsDate(DOCUMENT_CREATE_DATE_MAPPING);
		String clientName = row.getValueAsString(CLIENT_NAME_MAPPING);
		String employeeName = row.getValueAsString(EMPLOYEE_NAME_MAPPING);
		Integer unitId = row.getValueAsInt(UNIT_ID_COLUMN_MAPPING);
		Integer settledDocumentId = row.getValueAsInt(SETTLED_DOCUMENT_ID_MAPPING);
		Integer settledDocumentDefinitionId = row.getValueAsInt(SETTLED_DOCUMENT_DEFINITION_ID_MAPPING);
		Integer settledDocumentStereotypeId = row.getValueAsInt(SETTLED_DOCUMENT_STEREOTYPE_ID_COLUMN_MAPPING);
		Integer settledEntityId = row.getValueAsInt(SETTLED_ENTITY_ID_COLUMN_MAPPING);
		Integer settledEntityElementId = row.getValueAsInt(SETTLED_ENTITY_ELEMENT_ID_COLUMN_MAPPING);		
		BigDecimal positionValue = row.getValueAsReal(POSITION_VALUE_COLUMN_MAPPING);
		BigDecimal positionNetValue = row.getValueAsReal(POSITION_NET_VALUE_COLUMN_MAPPING);
		BigDecimal positionGrossValue = row.getValueAsReal(POSITION_GROSS_VALUE_COLUMN_MAPPING);
		BigDecimal positionSettledValue = row.getValueAsReal(POSITION_SETTLED_VALUE_COLUMN_MAPPING);
		BigDecimal positionSettledNetValue = row.getValueAsReal(POSITION_SETTLED_NET_VALUE_COLUMN_MAPPING);
		BigDecimal positionSettledGrossValue = row.getValueAsReal(POSITION_SETTLED_GROSS_VALUE_COLUMN_MAPPING);
		BigDecimal remainingValue = row.getValueAsReal(REMAINING_VALUE_COLUMN_MAPPING);
		BigDecimal remainingNetValue = row.getValueAsReal(REMAINING_NET_VALUE_COLUMN_MAPPING);
		BigDecimal remainingGrossValue = row.getValueAsReal(REMAINING_GROSS_VALUE_COLUMN_MAPPING);
		BigDecimal remainingRevertedValue = row.getValueAsReal(REMAINING_REVERTED_VALUE_COLUMN_MAPPING);
		BigDecimal settledQuantity = row.getValueAsReal(SETTLED_QUANTITY_COLUMN_MAPPING);
		BigDecimal positionQuantity = row.getValueAsReal(POSITION_QUANTITY_COLUMN_MAPPING);
		BigDecimal positionPseudoQuantity = row.getValueAsReal(POSITION_PSEUDO_QUANTITY_COLUMN_MAPPING);
		BigDecimal positionSettledQuantity = row.getValueAsReal(POSITION_SETTLED_QUANTITY_COLUMN_MAPPING);
		BigDecimal positionSettledPseudoQuantity = row.getValueAsReal(POSITION_SETTLED_PSEUDO_QUANTITY_COLUMN_MAPPING);
		BigDecimal positionRemainingQuantity = row.getValueAsReal(POSITION_REMAINING_QUANTITY_COLUMN_MAPPING);
		BigDecimal positionRemainingPseudoQuantity = row.getValueAsReal(POSITION_REMAINING_PSEUDO_QUANTITY_COLUMN_MAPPING);
		Integer salesTaxPolicy = row.getValueAsInt(SALES_TAX_POLICY_COLUMN_MAPPING);
		BigDecimal taxationRate = row.getValueAsReal(TAXATION_RATE_COLUMN_MAPPING);
		BigDecimal tax = row.getValueAsReal(TAX_COLUMN_MAPPING);
		BigDecimal inventoryQuantityInPseudoUnit = row.getValueAsReal(INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING);
		
		// Copy mode is on while the row's values are set and stays on through price calculation,
		// then is switched off.
		result.setCopyMode(true);
		
		result.setProductCatalogEntryId(productCatalogEntryId);
		result.setUnitId(unitId);
		result.setSalesTaxPolicy(salesTaxPolicy);
		result.setTaxationRate(taxationRate);
		result.setTax(tax);
		result.setSettledDocumentId(settledDocumentId);
		result.setSettledEntityId(settledEntityId);
		result.setSettledEntityElementId(settledEntityElementId);
		result.setSettledQuantity(settledQuantity);
		result.setDocumentCreateDate(documentCreateDate);
		result.setSettledDocumentTypeName(documentTypeName);
		result.setDocumentNumber(documentNumber);
		result.setClientName(clientName);
		result.setEmployeeName(employeeName);
		result.setDocumentRemarks(documentRemarks);
		
		result.setPositionValue(positionValue);
		result.setProductName(productName);
		result.setPositionNetValue(positionNetValue);
		result.setPositionGrossValue(positionGrossValue);
		result.setPositionSettledValue(positionSettledValue);
		result.setPositionSettledNetValue(positionSettledNetValue);
		result.setPositionSettledGrossValue(positionSettledGrossValue);
		result.setRemainingValue(remainingValue);
		result.setRemainingNetValue(remainingNetValue);
		result.setRemainingGrossValue(remainingGrossValue);
		result.setRemainingRevertedValue(remainingRevertedValue);		
		result.setPositionQuantity(positionQuantity);
		result.setPositionPseudoQuantity(positionPseudoQuantity);
		result.setPositionSettledQuantity(positionSettledQuantity);
		result.setPositionSettledPseudoQuantity(positionSettledPseudoQuantity);
		result.setPositionRemainingQuantity(positionRemainingQuantity);
		result.setPositionRemainingPseudoQuantity(positionRemainingPseudoQuantity);
		result.setSettledDocumentStereotypeId(settledDocumentStereotypeId);
		result.setSettledDocumentDefinitionId(settledDocumentDefinitionId);
		result.setInventoryQuantityInPseudoUnit(inventoryQuantityInPseudoUnit);
		
		result.setState(EntityState.New);
		result.initializeBasePrice();
		result.calculatePrice();
		result.setCopyMode(false);
		
		result.setOwnerEntity(_document);
		
		return result;
	}

	/**
	 * Value shown in the row's settled column: net or gross settled value, per the net-price flag,
	 * when the definition measures lines by value; otherwise the settled quantity.
	 */
	private BigDecimal determineSettledValue(SettlementDocumentLine line)
	{
		DocumentDefinition documentDefinition = _document.getDocumentDefinition();
		Integer documentLineMeasureId = documentDefinition.getDocumentLineMeasureId();
		BigDecimal settledValue;
		boolean netPrice = documentDefinition.isNetPrice();
		
		if (documentLineMeasureId != null && documentLineMeasureId == DocumentLineMeasure.Value.getValue())
		{
			if (netPrice)
			{
				settledValue = line.getSettledNetValue();
			}
			else
			{
				settledValue = line.getSettledGrossValue();
			}
		}
		else
		{
			settledValue = line.getSettledQuantity();
		}
		
		return settledValue;
	}

	/**
	 * Looks the document up under the settlement-document entity first, then the generic document
	 * entity, casts it to SettlementDocument, and hooks _documentLinePersisted on its line
	 * wrapper.
	 */
	private void findDocumentEntity()
			throws Exception
	{	
		EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
		
		_document = (SettlementDocument) componentData.getFirstElement(SETTLEMENT_DOCUMENT_ENTITY);
		
		if (_document == null)
		{
			_document = (SettlementDocument) componentData.getFirstElement(DOCUMENT_ENTITY);
		}
		
		SettlementDocumentLineEx lineEx = _document.getLineEx();
		lineEx.setOnPersisted(_documentLinePersisted);
	}
	
	/**
	 * Reattaches the settle-all listener to the menu item; any missing link in the chain leaves it
	 * unattached.
	 */
	private void findSettleAllMenuItem()
	{
		IComponent settleAllMenu = _component.getContainer().getOriginalComponent(SETTLE_ALL_MENU_ITEM_IDENTIFIER);
		
		if(settleAllMenu != null)
		{
			ComponentObjectMediator mediator = settleAllMenu.getComponentObjectMediator();
			
			if(mediator != null)
			{
				MenuItem settleAllMenuItem = (MenuItem) mediator.getObject();
				
				if(settleAllMenuItem != null)
				{
					settleAllMenuItem.setOnClickListener(_settleAllClickListener);					
				}
			}
		}
	}
	
	/**
	 * Falls back to an empty collection when the data source, its items or its table is missing,
	 * so callers can iterate without null checks.
	 */
	private DataRowCollection getDataRowCollection()
	{
		IDataSource dataSource = _control.getDataSource();
		
		if (dataSource != null)
		{
			IData data = dataSource.getItems();
			
			if (data != null)
			{
				DataTable dataTable = data.getData();
				
				if (dataTable != null)
				{
					return dataTable.getRows();
				}
			}
		}
		
		return new DataRowCollection();
	}
	
	/**
	 * Free inventory per product after the document's lines: the first line of a product seeds the
	 * total from its own inventory and every line subtracts its pseudo quantity. For example,
	 * inventory 15 with lines of 3 and 2 gives 12, then 10. A product is left out until some line
	 * supplies an inventory.
	 */
	private Map<Integer, BigDecimal> getExitingQuantitiesInPseudoUnit()
	{
		Map<Integer, BigDecimal> result = new HashMap<Integer, BigDecimal>();
		List<SettlementDocumentLine> lines = _document.getLines();
		
		if (lines != null && !lines.isEmpty())
		{
			Iterator<SettlementDocumentLine> iterator = lines.iterator();
			
			while (iterator.hasNext())
			{
				SettlementDocumentLine line = iterator.next();
				BigDecimal lineInventoryQuantityInPseudoUnit = line.getInventoryQuantityInPseudoUnit();
				BigDecimal pseudoQuantity = line.getPseudoQuantity();
				Integer productId = line.getProductId();
				BigDecimal inventoryQuantityInPseudoUnit = result.get(productId);
				
				if (inventoryQuantityInPseudoUnit == null)
				{
					inventoryQuantityInPseudoUnit = lineInventoryQuantityInPseudoUnit;
				}
			
				if (pseudoQuantity != null && inventoryQuantityInPseudoUnit != null)
				{
					inventoryQuantityInPseudoUnit = inventoryQuantityInPseudoUnit.subtract(pseudoQuantity);
				}
				
				if (inventoryQuantityInPseudoUnit != null)
				{
					result.put(productId, inventoryQuantityInPseudoUnit);
				}
			}
		
			return result;
		}
		
		return result;
	}
	
	/**
	 * Returns the line wrapper for a row, creating an unregistered line if the row has none; it
	 * changes the document's selected line as a side effect, which callers rely on to edit that
	 * row's line.
	 */
	private SettlementDocumentLineEx getLineForRow(DataRow row)
			throws Exception
	{
		SettlementDocumentLine documentLine = _documentLines.get(row);
		
		if (documentLine == null)
		{
			documentLine = createNewDocumentLineForRow(row);
		}		
		
		_document.setSelectedLine(documentLine);
		return _document.getLineEx();
	}
	
	/**
	 * Incorrect color when the settled document is locked for full settlement or the line says its
	 * quantity is incorrect; a null line without the lock gets the correct color.
	 */
	private int getQuantityTextColor(SettlementDocumentLine line, boolean hasLockFullSettlement)
			throws Exception
	{
		int resultColor;
		
		if (hasLockFullSettlement || (line != null && !line.isSettledQuantityCorrect()))
		{
			resultColor = INCORRECT_QUANTITY_TEXT_COLOR;
		}
		else
		{
			resultColor = CORRECT_QUANTITY_TEXT_COLOR;
		}
		
		return resultColor;
	}
	
	/**
	 * Sort order by algorithm: 1 and any unknown id sort by document create date ascending, 2 by
	 * position value descending, 3 by position value ascending. The rows are copied into a new
	 * collection and that collection is sorted.
	 */
	private DataRowCollection getSortedCollection(DataRowCollection collection, int algorithmId)
	{
		String sortColumnName;
		SortDirection sortDirection;		
		DataRowCollection newCollection = new DataRowCollection();		
		sortDirection = SortDirection.Ascending;
		
		switch(algorithmId)
		{
			case 1:
			default:
				sortColumnName = DOCUMENT_CREATE_DATE_MAPPING;
				break;
			case 2:
				sortColumnName = POSITION_VALUE_COLUMN_MAPPING;
				sortDirection = SortDirection.Descending;
				break;
			case 3:
				sortColumnName = POSITION_VALUE_COLUMN_MAPPING;
				break;				
		}
		
		newCollection.addAll(collection);
		newCollection.beginSort();
		newCollection.sort(sortColumnName, sortDirection, null);
		newCollection.endSort();
		
		return newCollection;
	}
	
	/**
	 * Value inventory state left after the document's lines: each line's settled net or gross
	 * value, per the line's netto flag, is subtracted. For example, 100 with lines of 30 and 20
	 * gives 50. A null, zero or negative state is returned without subtraction.
	 */
	private BigDecimal getSubstractValueStateWithLinesValues()
			throws Exception
	{
		BigDecimal result = _document.getValueInventoryState();
		
		if (result != null && result.signum() > 0)
		{
			List<SettlementDocumentLine> lines = _document.getLines();
			Iterator<SettlementDocumentLine> lineIterator = lines.iterator();
			
			while(lineIterator.hasNext())
			{
				BigDecimal settledNetValue;
				SettlementDocumentLine line = lineIterator.next();
				
				if (line.isNetto())
				{
					settledNetValue = line.getSettledNetValue();
				}
				else
				{
					settledNetValue = line.getSettledGrossValue();
				}
				
				if (settledNetValue != null)
				{
					result = result.subtract(settledNetValue, MathContext.DECIMAL128);
				}
			}
			
			return result;
		}
		
		return result;
	}
	
	/**
	 * Registers the wrapper's current line: pairs it with the first selected row if that row has
	 * none, or unpairs the row if the line is deleted; adds it to the document if missing, or
	 * removes it when deleted and without an id.
	 */
	private void handleLinePersisted()
	{
		SettlementDocumentLineEx lineEx = _document.getLineEx();
		SettlementDocumentLine line = lineEx.getDocumentLine();
		boolean isDeleted = line.getState().equals(EntityState.Deleted);

		boolean isExistingLine;
		
		if (line.getSettlementDocumentLineId() != null)
		{
			isExistingLine = true;
		}
		else
		{
			isExistingLine = false;
		}
		
		List<DataRow> selectedRows = _control.getSelectedItems();
		
		if (selectedRows != null && !selectedRows.isEmpty())
		{
			DataRow selectedRow = selectedRows.get(0);
			
			if (!_documentLines.containsKey(selectedRow))
			{
				_documentLines.put(selectedRow, line);
			}
			else
			if (isDeleted)
			{
				_documentLines.remove(selectedRow);	
			}
		}
		
		if (!_document.hasLine(line))
		{
			_document.addNewLine(line);
		}
		else
		if (isDeleted && !isExistingLine)
		{
			_document.removeLine(line);
		}
	}
	
	/**
	 * Selects the line for the first selected row; an empty selection changes nothing.
	 */
	private void handleSelectedLine()
			throws Exception
	{
		List<DataRow> selectedRows = _control.getSelectedItems();
		
		if(selectedRows != null && !selectedRows.isEmpty())
		{
			DataRow selectedRow = selectedRows.get(0);			
			selectLineForRow(selectedRow);
		}
	}
	
	/**
	 * The combo is hidden unless the detail level includes document and product and
	 * auto-completion is not required.
	 */
	private boolean hideQuickUnitChangeCombo()
			throws Exception
	{
		return !_document.isDocumentAndProductDetailLevel() || _document.isAutoCompleteRequired();
	}
	
	/**
	 * True only when the marker, catalog and unit ids are given and the cached divisible units of
	 * the catalog entry contain the unit; the cache is filled on the first such call from the
	 * repository.
	 */
	private boolean isUnitDivisible(Integer divisibilityUnitMarkerDefinitionId,
									Integer unitId, 
									Integer productCatalogEntryId, 
									Integer productCatalogId)
			throws Exception
	{
		boolean result = false;
	
		if (divisibilityUnitMarkerDefinitionId != null && productCatalogId != null && unitId != null)
		{
			if (_divisibleUnits == null)
			{
				ProductUnitRepository productUnitRepository = _document.getProductUnitRepository();
				_divisibleUnits = productUnitRepository.getDivisibleUnitsByMarkerDefinition(divisibilityUnitMarkerDefinitionId, productCatalogId);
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
	
	/**
	 * Walks every row, creating lines for rows without one, and hands the undeleted lines to the
	 * budget manager for locking. Since getLineForRow selects each line in turn, the document's
	 * selected line afterwards is the last row's.
	 */
	private void loadBugdetsForLines()
			throws Exception
	{
		IDataSource dataSource = _control.getDataSource();
		IData data = dataSource.getItems();
		List<SettlementDocumentLine> lines = new ArrayList<SettlementDocumentLine>();
		
		if (data != null)
		{
			DataTable dataTable = data.getData();
			
			if (dataTable != null)
			{
				DataRowCollection collection = dataTable.getRows();
				
				if (collection != null)
				{
					Iterator<DataRow> iterator = collection.fullIterator();
					
					while (iterator.hasNext())
					{
						DataRow dataRow = iterator.next();
						
						SettlementDocumentLineEx lineEx = getLineForRow(dataRow);
						SettlementDocumentLine line = lineEx.getDocumentLine();
						
						// Lines whose budgets are already loaded are skipped.
						if(!line.getDidBudgetsLoaded())
						{
							_document.loadBudgetsForLine(line);
						}
						
						if (line.isLineUndeleted())
						{
							lines.add(line);
						}
					}
				}
			}
		}
		
		_document.getBudgetManager().prepareLockingBudgetsForSettledDocument(lines);
	}
	
	/**
	 * Loads the document's unit cache once, for the product catalog entry ids of all rows, null
	 * ones included.
	 */
	private void loadUnitsCache()
			throws Exception
	{	
		if (_document.getUnitCache() == null)
		{
			List<Integer> productCatalogEntryIdCollection = new ArrayList<Integer>();
			DataRowCollection dataRowCollection = getDataRowCollection();

			Iterator<DataRow> iterator = dataRowCollection.fullIterator();
			
			while (iterator.hasNext())
			{
				Integer prodCatalogEntryId = iterator.next().getValueAsInt(PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING);
				productCatalogEntryIdCollection.add(prodCatalogEntryId);
			}
			
			_document.loadUnitCache(productCatalogEntryIdCollection);
		}
	}
	
	/**
	 * Reconnects only when a pause set the flag; the finally block clears the flag, so a failed
	 * reconnect is not retried on the next resume.
	 */
	private void reconnectQuickUnitChangeComboWithSelectedLine()
	{
		try
		{
			if (_connectQuickComboAfterRefresh)
			{
				SettlementDocumentLineEx selectedLine = _document.getLineEx();				
				
				if (selectedLine != null && selectedLine.getDocumentLine() != null)
				{
					selectedLine.rewriteValues();
					boolean hideCombo = hideQuickUnitChangeCombo();
					connectQuickUnitChangeComboWithSelectedLine(selectedLine, hideCombo);
				}
			}
		}
		catch (Exception ex) 
		{
			ExceptionHandler.handleException(ex);
		}
		finally
		{
			_connectQuickComboAfterRefresh = false;
		}
	}
	
	/**
	 * Disconnects the combo from the previous line, selects the row's line (created unregistered
	 * if missing), updates precision and the edit box, then connects the combo to the new line.
	 */
	private void selectLineForRow(DataRow selectedRow)
			throws Exception
	{
		disconnectQuickUnitChangeComboWithSelectedLine();
					
		SettlementDocumentLine documentLine = _documentLines.get(selectedRow);
		
		if (documentLine == null)
		{
			documentLine = createNewDocumentLineForRow(selectedRow);
		}
		
		_document.setSelectedLine(documentLine);
		updateQuantityPrecisionForLine(selectedRow, documentLine);
		
		_control.updateFakeTextBox();
		
		SettlementDocumentLineEx selectedLine = _document.getLineEx();				
		
		if (selectedLine != null && selectedLine.getDocumentLine() != null)
		{
			boolean hideCombo = hideQuickUnitChangeCombo();
			connectQuickUnitChangeComboWithSelectedLine(selectedLine, hideCombo);
		}
	}
	
	/**
	 * Value-measure documents settle by value, others by quantity; both walk rows sorted by
	 * document create date ascending.
	 */
	private void settleAllPositions(boolean setOriginalValueIfPossible)
			throws Exception
	{
		if (_document.isValueMeasure())
		{
			settleAllWithValueInventory(setOriginalValueIfPossible);
		}
		else
		{
			settleAllWithAmountInventory(setOriginalValueIfPossible);
		}
	}

	/**
	 * Sort algorithm 1 settles rows with the earliest document create date first.
	 */
	private void settleAllWithAmountInventory(boolean setOriginalValueIfPossible)
			throws Exception
	{
		DataRowCollection collection = getSortedCollection(getDataRowCollection(), 1);
		
		if (!collection.isEmpty())
		{
			settleWithAmountInventory(collection, setOriginalValueIfPossible);
		}
	}

	private void settleAllWithValueInventory(boolean setOriginalValueIfPossible)
			throws Exception
	{
		DataRowCollection collection = getSortedCollection(getDataRowCollection(), 1);
		
		if (!collection.isEmpty())
		{		
			settleWithValueInventory(collection, null, setOriginalValueIfPossible);
		}
	}
	
	/**
	 * Settles a given value over rows in the order of algorithmId; the value caps the total amount
	 * added.
	 */
	private void settleValueWithValueInventory(int algorithmId, BigDecimal value, boolean setOriginalValueIfPossible)
			throws Exception
	{
		DataRowCollection collection = getSortedCollection(getDataRowCollection(), algorithmId);
		
		if (!collection.isEmpty())
		{		
			settleWithValueInventory(collection, value, setOriginalValueIfPossible);
		}
	}
	
	/**
	 * Fills each row's line up to a target quantity in pseudo units. The target starts from the
	 * row's remaining quantity, is capped by free product inventory under locking verification and
	 * by the remaining value state for quantity-with-price documents, then rounded to whole units.
	 * Lines are persisted with the persisted callback detached and capped by budgets, and the free
	 * inventory shrinks by what each row takes.
	 */
	private void settleWithAmountInventory(DataRowCollection collection, boolean setOriginalValueIfPossible)
			throws Exception
	{
		final Map<Integer, List<Integer>> divisibleUnits;
		boolean isLockingStateVerification = _document.isLockingStateVerification();
		DocumentDefinition definition = _document.getDocumentDefinition();
		Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();
		Integer productCatalogId = _document.getProductCatalogId();
		
		loadBugdetsForLines();
		
		// Value state is tracked only for quantity-with-price documents under value locking; null
		// means no value cap.
		BigDecimal valueInventoryState = null;
		final boolean isQuantityMeasureWithPrice = _document.isQuantityValueMeasure();

		if (isQuantityMeasureWithPrice && _document.isLockingValueInventoryStateVerification())
		{
			valueInventoryState = getSubstractValueStateWithLinesValues();
		}
		
		// Free inventory per product after existing lines, reduced as rows take from it.
		Map<Integer, BigDecimal> inventoryQuantityPerProduct = getExitingQuantitiesInPseudoUnit();
		
		// Divisible units are fetched from the repository here rather than from the lazy cache,
		// and cleared at the end.
		if (divisibilityUnitMarkerDefinitionId == null)
		{
			divisibleUnits = null;
		}
		else
		{
			ProductUnitRepository productUnitRepository = _document.getProductUnitRepository();
			
			divisibleUnits = productUnitRepository.getDivisibleUnitsByMarkerDefinition(
				divisibilityUnitMarkerDefinitionId,
				productCatalogId);
		}
		
		createIndexes(collection);		
		
		Iterator<DataRow> iterator = collection.fullIterator();
		
		while (iterator.hasNext())
		{
			BigDecimal targetValue;
			BigDecimal resultSetPseudoQuantity;
			BigDecimal currentPseudoQuantity;
			DataRow dataRow = iterator.next();
			
			Integer productId = dataRow.getValueAsInt(_productIdColumnIndex);
			SettlementDocumentLineEx lineEx = getLineForRow(dataRow);
			SettlementDocumentLine line = lineEx.getDocumentLine();
			
			currentPseudoQuantity = line.getPseudoQuantity();
			
			BigDecimal inventoryQuantityInPseudo = inventoryQuantityPerProduct.get(productId);
			
			targetValue = calculateTargetLineQuantity(line,									          
											          dataRow, 
											          isLockingStateVerification,
											          inventoryQuantityPerProduct);
			
			// Read again because calculateTargetLineQuantity may have just cached the row's
			// inventory for this product.
			inventoryQuantityInPseudo = inventoryQuantityPerProduct.get(productId);
			
			// Caps the target by the quantity the remaining value state can pay for.
			if (isQuantityMeasureWithPrice && valueInventoryState != null)
			{
				BigDecimal targetValueFromQuantity = line.getQuantityForValue(valueInventoryState);				
				
				if (targetValueFromQuantity != null && targetValue != null && targetValue.compareTo(targetValueFromQuantity) > 0)
				{
					targetValue = targetValueFromQuantity;
				}
			}
			
			// Rows with no positive target are left untouched.
			if (targetValue == null || targetValue.signum() <= 0)
			{
				continue;
			}
			
			//round the target quantity to whole selected units unless the unit is divisible
			resultSetPseudoQuantity = setupTargetValueInLine(lineEx, targetValue, divisibleUnits);			

			// A zero result still goes on to the checks below; only null or negative is skipped.
			if (resultSetPseudoQuantity == null || resultSetPseudoQuantity.compareTo(BigDecimal.ZERO) < 0)
			{
				continue;
			}
			
			// With setOriginalValueIfPossible, a positive quantity already on the line that is
			// below the computed one is kept. For example, an existing 2 against a computed 5
			// stays 2, while an existing 6 becomes 5.
			if (setOriginalValueIfPossible && 
				lineEx.getPseudoQuantity() != null && 
				lineEx.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0 &&
				lineEx.getPseudoQuantity().compareTo(resultSetPseudoQuantity) < 0)
			{
				resultSetPseudoQuantity = lineEx.getPseudoQuantity();
			}
			else
			{
				lineEx.setPseudoQuantity(resultSetPseudoQuantity);
			}
			
			BigDecimal quantity = lineEx.getQuantity();
			
			if (quantity == null)
			{
				quantity = BigDecimal.ZERO;
			}

			BigDecimal remaingingQuantity = lineEx.getRemainingValue();
			
			// Only a positive quantity not above the line's remaining value is registered and
			// persisted; compareTo != 1 means less than or equal.
			if (quantity.compareTo(remaingingQuantity) != 1 && quantity.compareTo(BigDecimal.ZERO) == 1)
			{
				if (!_documentLines.containsKey(dataRow))
				{
					_documentLines.put(dataRow, line);
				}
				
				if (!_document.hasLine(line))
				{
					_document.addNewLine(line);
				}
				
				// The persisted callback is detached so it does not rewrite the selected row in
				// the middle of the loop; it is restored after the second persist.
				OnValueChange valueChanged = lineEx.getOnPersisted();
				lineEx.setOnPersisted(null);
				lineEx.persist();
			
				// The budget manager may lower the quantity; the same keep-the-smaller-original
				// rule then applies again.
				resultSetPseudoQuantity = _document.getBudgetManager().getMaxQuantityForLine(line, resultSetPseudoQuantity);
				
				if (setOriginalValueIfPossible && 
					lineEx.getPseudoQuantity() != null && 
					lineEx.getPseudoQuantity().compareTo(BigDecimal.ZERO) > 0 &&
					lineEx.getPseudoQuantity().compareTo(resultSetPseudoQuantity) < 0)
				{
					resultSetPseudoQuantity = lineEx.getPseudoQuantity();
				}
				else
				{
					lineEx.setPseudoQuantity(resultSetPseudoQuantity);			
				}
				
				// For quantity-with-price documents the settled value is capped by budgets and
				// turned back into a quantity, and the result is read from the line.
				if (isQuantityMeasureWithPrice)
				{
					BigDecimal decimal = line.isNetto() ? line.getSettledNetValue() : line.getSettledGrossValue();					
					BigDecimal tmpValue = _document.getBudgetManager().getMaxValueForLine(line, decimal);
					
					BigDecimal quantityForValue = line.getQuantityForValue(tmpValue);					
					lineEx.setSettledQuantity(quantityForValue);
					
					resultSetPseudoQuantity = line.getPseudoQuantity();
				}
				
				lineEx.persist();
				
				lineEx.setOnPersisted(valueChanged);
				// Copies line values into the row, rounding the settled column with precision 4.
				synchronizeRowValuesWithLine(dataRow, line, 4);
				
				// Only the increase over the line's earlier quantity is taken from the product's
				// free inventory. For example, free 7, earlier 3 and new 5 leave 7 − 2 = 5.
				if (isLockingStateVerification && inventoryQuantityInPseudo != null && resultSetPseudoQuantity.signum() > 0)
				{
					BigDecimal tmpValue = resultSetPseudoQuantity;
					
					if (currentPseudoQuantity != null)
					{
						tmpValue = tmpValue.subtract(currentPseudoQuantity);				
					}
						
					inventoryQuantityInPseudo = inventoryQuantityInPseudo.subtract(tmpValue);
					inventoryQuantityPerProduct.put(productId, inventoryQuantityInPseudo);
				}
				
				if (valueInventoryState != null && isQuantityMeasureWithPrice)
				{
					BigDecimal settledNetValue;
					
					if (line.isNetto())
					{
						settledNetValue = line.getSettledNetValue();
					}
					else
					{
						settledNetValue = line.getSettledGrossValue();
					}
					
					if (settledNetValue != null)
					{
						valueInventoryState = valueInventoryState.subtract(settledNetValue);
					}
				}
			}
		}
		
		// The edit box and totals are refreshed once, after all rows.
		_control.updateFakeTextBox();
		updateDocumentValues();
		
		inventoryQuantityPerProduct.clear();
		
		if (divisibleUnits != null)
		{
			divisibleUnits.clear();		
		}
	}
	
	/**
	 * Spreads value over rows in order until the value state or the requested value runs out; null
	 * for either means no cap from it. Each row takes at most its remaining value minus what its
	 * settled column already holds.
	 */
	private void settleWithValueInventory(DataRowCollection collection, BigDecimal valueToSettle, boolean setOriginalValueIfPossible)
			throws Exception
	{
		BigDecimal targetValue;
		BigDecimal valueInventoryState = null;
		
		loadBugdetsForLines();
		
		if (_document.isLockingValueInventoryStateVerification())
		{
			valueInventoryState = getSubstractValueStateWithLinesValues();
		}
		
		Iterator<DataRow> iterator = collection.fullIterator();
		
		createIndexes(collection);
		
		while ((valueInventoryState == null || valueInventoryState.signum() > 0) && (valueToSettle == null || valueToSettle.signum() > 0)) 
		{
			if (!iterator.hasNext())
			{
				break;
			}
			
			DataRow dataRow = iterator.next();
			// The settled column is read as the amount already settled on the row.
			BigDecimal remainingValue = dataRow.getValueAsReal(_remainingValueColumnIndex);
			
			if (remainingValue != null)
			{
				BigDecimal settledValue = dataRow.getValueAsReal(_settledQuantityColumnIndex);
				if (settledValue != null && settledValue.signum() > 0)
				{
					// For example, remaining 100 and settled 30 leave 70 to settle.
					remainingValue = remainingValue.subtract(settledValue, MathContext.DECIMAL128);
				}
				if (remainingValue.signum() > 0)
				{
					if (valueInventoryState != null)
					{
						targetValue = remainingValue.min(valueInventoryState);
					}
					else
					{
						targetValue = remainingValue;
					}
					
					if (valueToSettle != null)
					{
						targetValue = targetValue.min(valueToSettle);
					}
					
					// With setOriginalValueIfPossible and an amount already settled, the row is
					// left as is and that amount is counted against the caps.
					if (setOriginalValueIfPossible && settledValue != null)
					{
						targetValue = settledValue;
					}
					else
					{
						// The row's settled column becomes old plus new, which updateLineForRow
						// applies to the line. Example: settled 30 and target 50 write 80; if
						// budgets cap it to 70, the row added 40.
						BigDecimal rowSettledValue = targetValue;
						if(settledValue != null)
						{
							rowSettledValue = rowSettledValue.add(settledValue, MathContext.DECIMAL128);							
						}
						dataRow.setValue(_settledQuantityColumnIndex, rowSettledValue);
						
						// updateLineForRow returns the row's whole settled value after the budget
						// cap; only the amount added in this step is subtracted below.
						targetValue = updateLineForRow(dataRow);						
						if(settledValue != null)
						{
							targetValue = targetValue.subtract(settledValue, MathContext.DECIMAL128);
						}
					}
					
					// Both caps shrink by the amount the row took, e.g. a state of 50 drops to 10
					// after a row added 40.
					if (valueToSettle != null)
					{
						valueToSettle = valueToSettle.subtract(targetValue, MathContext.DECIMAL128);
					}
					
					if (valueInventoryState != null)
					{
						valueInventoryState = valueInventoryState.subtract(targetValue, MathContext.DECIMAL128);	
					}
				}
			}
		}
		
		_control.updateFakeTextBox();
		updateDocumentValues();
	}
	
	/**
	 * Fills the budget state column only when the document uses budgets, a budget type is chosen
	 * and the detail level includes document and product.
	 */
	private void setupBudgetStateColumn()
			throws Exception
	{	
		Integer budgetTypeId = _document.getSelectedBudgetValueEditionVisibilityParamValue();		
		
		if (_document.usesBudgets() && budgetTypeId != null)
		{
			if (_document.isDocumentAndProductDetailLevel())
			{
				IDataSource dataSource = _control.getDataSource();
				
				if (dataSource != null)
				{					
					DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
					
					if (dataRowCollection != null)
					{
						int budgetStateIdx = dataRowCollection.getColumnIndex(BUDGET_STATE_COLUMN_MAPPING);
						Iterator<DataRow> iterator = dataRowCollection.iterator();
						
						while (iterator.hasNext())
						{							
							DataRow row = iterator.next();
							setupBudgetStateColumnForRow(row, budgetStateIdx);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the product's budget state converted from pseudo units into the row's unit, or null
	 * when the state, ids or cached unit is missing. A null index is resolved from the row's
	 * table, and -1 means the column is absent, so nothing is written.
	 */
	private void setupBudgetStateColumnForRow(DataRow row, Integer budgetStateIdx)
			throws Exception
	{
		Integer productId = row.getValueAsInt(PRODUCT_ID_COLUMN_MAPPING);
		Integer productCatalogEntryId = row.getValueAsInt(PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING);
		Integer unitId = row.getValueAsInt(UNIT_ID_COLUMN_MAPPING);
		
		if (budgetStateIdx == null)
		{
			budgetStateIdx = row.getTable().getColumns().getColumnIndex(BUDGET_STATE_COLUMN_MAPPING);
		}
		
		if (budgetStateIdx > -1)
		{
			BigDecimal budgetStatePseudo = _document.getSelectedBudgetStateInPseudoValuesForProduct(productId, row);
			BigDecimal budgetState = null;
			
			if (budgetStatePseudo != null)
			{
				if (productCatalogEntryId != null && unitId != null)
				{
					loadUnitsCache();
					
					ProductUnit unit = _document.getUnitFromCache(productCatalogEntryId, unitId);
					
					if (unit != null)
					{
						budgetState = UnitCalculator.quanityFromPseudoQuantity(budgetStatePseudo, unit);
					}
				}
			}
			
			// The row's change listener is detached during the write so the budget value is not
			// handled as a user edit.
			IDataRowChanged dataRowChanged = row.getDataRowChanged();
			row.setDataRowChanged(null);
			
			row.setValue(budgetStateIdx.intValue(), budgetState);
			row.setDataRowChanged(dataRowChanged);
		}
	}
	
	/**
	 * Finds the first column with an action type, gives it the fixed width and refreshes the
	 * columns.
	 */
	private void setupListActionColumn()
			throws Exception
	{
		Iterator<IColumnInfo> columnIterator = _control.getColumnIterator();
		IColumnInfo resultColumn = null;
		
		while (resultColumn == null && columnIterator.hasNext())
		{
			IColumnInfo column = columnIterator.next();
			
			if (column.getColumnActionType() != null)
			{
				resultColumn = column;
			}
		}
		
		if (resultColumn != null)
		{
			resultColumn.setWidth(ACTION_TEXT_COLUMN_WIDTH);
			resultColumn.setMinWidth(-2);
			_control.refreshColumns();
		}
	}
	
	/**
	 * Binds the list control only while _control is still null, taking it from the component
	 * mediator, and attaches the selection and row-change listeners.
	 */
	private void setupListControl()
			throws Exception
	{
		if (_control == null)
		{
			ComponentObjectMediator mediator = _component.getComponentObjectMediator();						
			_control = (MultiRowList) mediator.getObject();
			
			//Bindujemy listę pozycji dokumentu oraz lister.
			_control.setOnSelectedChanged(_selectedChanged);
			_control.setDataRowChanged(_dataRowChanged);
			_control.setDisableFastClicking(false);
			
			setupListActionColumn();
		}
	}	
	
	/**
	 * Converts the target to the line's selected unit, truncates it to whole units unless the unit
	 * is listed as divisible for the product, and converts back to pseudo units. For example, 2.7
	 * units become 2 for a non-divisible unit. Divisibility is false when the map or either id is
	 * missing.
	 */
	private BigDecimal setupTargetValueInLine(SettlementDocumentLineEx line, 
								              BigDecimal targetQuantityInPseudo,
								              Map<Integer, List<Integer>> divisibleUnits)
	{
		Integer unitId = line.getUnitId();
		Integer productCatalogEntryId = line.getProductCatalogEntryId();		
		boolean isUnitDivisible = false;
		
		if(divisibleUnits != null && productCatalogEntryId != null && unitId != null)
		{
			List<Integer> divisibleUnitsForProduct = divisibleUnits.get(productCatalogEntryId);
			
			if (divisibleUnitsForProduct != null && divisibleUnitsForProduct.contains(unitId))
			{
				isUnitDivisible = true;
			}
			else
			{
				isUnitDivisible = false;
			}
		}
		
		ProductUnit selectedUnit = line.getSelectedUnit();
		BigDecimal targetQuantity = UnitCalculator.quanityFromPseudoQuantity(targetQuantityInPseudo, selectedUnit);		
		
		if(!isUnitDivisible && targetQuantity != null)
		{
			targetQuantity = targetQuantity.setScale(0, RoundingMode.DOWN);
		}
		
		return UnitCalculator.pseudoQuantityFromQuantity(targetQuantity, selectedUnit);
	}
	
	/**
	 * Copies the row's settled quantity and inventory into the line in rewrite mode, then
	 * recolors: only this row when no groups exist, otherwise every row sharing its product and
	 * every row of its settled document.
	 */
	private void synchronizeLineValuesWithRow(SettlementDocumentLineEx line, DataRow row)
			throws Exception
	{
		_revriteMode = true;
		
		BigDecimal quantity = row.getValueAsReal(SETTLED_QUANTITY_COLUMN_MAPPING);
		BigDecimal inventoryPseudoQuantity = row.getValueAsReal(INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING);
		
		line.setSettledQuantity(quantity);
		line.setInventoryQuantityInPseudoUnit(inventoryPseudoQuantity);
		line.persistBaseEntityValues();
		
		if (_rowsForProduct == null && _rowsForDocument == null)
		{
			updateQuantityTextColor(row, line);
		}
		else
		{
			if (_rowsForProduct != null)
			{
				Integer productId = row.getValueAsInt(PRODUCT_ID_COLUMN_MAPPING);
				
				if (productId != null)
				{
					List<DataRow> list = _rowsForProduct.get(productId);
					
					if (list != null)
					{
						for (DataRow productRow : list)
						{
							SettlementDocumentLine settlementDocumentLine = _documentLines.get(productRow);
							
							if (settlementDocumentLine != null)
							{
								updateQuantityTextColor(productRow, settlementDocumentLine);
							}
						}
					}	
				}
			}
			
			if (_rowsForDocument != null)
			{
				Integer settledDocumentId = row.getValueAsInt(SETTLED_DOCUMENT_ID_MAPPING);
				
				if (settledDocumentId != null)
				{
					List<DataRow> list = _rowsForDocument.get(settledDocumentId);
					
					if (list != null)
					{
						// The lock flag is computed once per settled document and set on the line
						// of every row in its group.
						boolean hasLockFullSettlement = _document.checkRestriction(settledDocumentId);
					
						for (DataRow productRow : list)
						{
							SettlementDocumentLine settlementDocumentLine = _documentLines.get(productRow);
							
							if (settlementDocumentLine != null)
							{
								settlementDocumentLine.setLockFullSettlement(hasLockFullSettlement);
								updateQuantityTextColor(productRow, settlementDocumentLine, hasLockFullSettlement);
							}
						}
					}
				}
			}
		}
		
		updateQuantityPrecisionForLine(row, line);
		_revriteMode = false;
	}
	
	/**
	 * Copies the wrapper's line into the first selected row and reselects that row.
	 */
	private void synchronizeRowValuesWithLine()
			throws Exception
	{
		List<DataRow> selectedRows = _control.getSelectedItems();
		
		if (selectedRows != null && !selectedRows.isEmpty())
		{
			DataRow selectedRow = selectedRows.get(0);
			SettlementDocumentLineEx lineEx = _document.getLineEx();
			SettlementDocumentLine line = lineEx.getDocumentLine();
			
			synchronizeRowValuesWithLine(selectedRow, line, null);
			restoreSelectedRow(selectedRow);
		}
	}
	
	/**
	 * Writes the line's unit, values, quantities and tax into the row in rewrite mode, rounding
	 * the settled column to the given precision or, if null, to 2 for value measure and the
	 * selected unit's precision otherwise; then recolors rows as synchronizeLineValuesWithRow does
	 * and refreshes precision and budget state.
	 */
	private void synchronizeRowValuesWithLine(DataRow row, SettlementDocumentLine line, Integer precision)
			throws Exception
	{
		_revriteMode = true;
		
		row.setValue(UNIT_ID_COLUMN_MAPPING, line.getUnitId());
		row.setValue(UNIT_COLUMN_MAPPING, line.getUnitName());
		row.setValue(POSITION_SETTLED_VALUE_COLUMN_MAPPING, RoundUtils.roundValue(line.getPositionSettledValue()));
		row.setValue(POSITION_SETTLED_NET_VALUE_COLUMN_MAPPING, RoundUtils.roundValue(line.getPositionSettledNetValue()));
		row.setValue(POSITION_SETTLED_GROSS_VALUE_COLUMN_MAPPING, RoundUtils.roundValue(line.getPositionSettledGrossValue()));
		
		BigDecimal quantityValue = determineSettledValue(line);				
		row.setValue(SETTLED_QUANTITY_COLUMN_MAPPING, RoundUtils.round(quantityValue, (precision == null ? (line.isValueMeasure() ? 2 : line.getSelectedUnitPrecision()) : precision)));							
		row.setValue(POSITION_QUANTITY_COLUMN_MAPPING, RoundUtils.roundValue(line.getPositionQuantity()));
		row.setValue(POSITION_SETTLED_QUANTITY_COLUMN_MAPPING, RoundUtils.roundValue(line.getPositionSettledQuantity()));
		row.setValue(POSITION_REMAINING_QUANTITY_COLUMN_MAPPING, line.getPositionRemainingQuantity());
		row.setValue(TAXATION_RATE_COLUMN_MAPPING, RoundUtils.roundValue(line.getTaxationRate()));
		row.setValue(TAX_COLUMN_MAPPING, RoundUtils.roundValue(line.getTax()));
		row.setValue(REMAINING_VALUE_COLUMN_MAPPING, line.getRemainingValue());
		row.setValue(INVENTORY_QUANTITY_COLUMN_MAPPING, RoundUtils.roundValue(line.getInventoryQuantity()));
		
		if (_rowsForProduct == null && _rowsForDocument == null)
		{
			updateQuantityTextColor(row, line);
		}
		else
		{
			if (_rowsForProduct != null)
			{
				Integer productId = row.getValueAsInt(PRODUCT_ID_COLUMN_MAPPING);
				
				if (productId != null)
				{
					List<DataRow> list = _rowsForProduct.get(productId);
					
					if (list != null)
					{
						for (DataRow productRow : list)
						{
							SettlementDocumentLine settlementDocumentLine = _documentLines.get(productRow);
							
							if (settlementDocumentLine != null)
							{
								updateQuantityTextColor(productRow, settlementDocumentLine);
							}
						}
					}	
				}
			}
			
			if (_rowsForDocument != null)
			{
				Integer settledDocumentId = row.getValueAsInt(SETTLED_DOCUMENT_ID_MAPPING);
				
				if (settledDocumentId != null)
				{
					List<DataRow> list = _rowsForDocument.get(settledDocumentId);
					
					if (list != null)
					{
						boolean hasLockFullSettlement = _document.checkRestriction(settledDocumentId);
					
						for (DataRow productRow : list)
						{
							SettlementDocumentLine settlementDocumentLine = _documentLines.get(productRow);
							
							if (settlementDocumentLine != null)
							{
								settlementDocumentLine.setLockFullSettlement(hasLockFullSettlement);
								updateQuantityTextColor(productRow, settlementDocumentLine, hasLockFullSettlement);
							}
						}
					}
				}
			}
		}
		
		updateQuantityPrecisionForLine(row, line);
		setupBudgetStateColumnForRow(row, null);
		
		_revriteMode = false;
	}
	
	/**
	 * Recalculates document totals and redraws the list.
	 */
	private void updateDocumentValues()
			throws Exception
	{
		_document.calculateValues();
		_control.refreshAdapter();
	}
	
	/**
	 * Applies a row's settled column to its line and returns the budget-capped result: the line is
	 * synchronized, registered with row and document, persisted with the callback detached,
	 * document values recalculated, the amount capped by the budget manager, written to row and
	 * line, and persisted again.
	 */
	private BigDecimal updateLineForRow(DataRow row)
			throws Exception
	{
		SettlementDocumentLineEx lineEx = getLineForRow(row);
		synchronizeLineValuesWithRow(lineEx, row);
		
		SettlementDocumentLine line = lineEx.getDocumentLine();
		
		if(!_documentLines.containsKey(row))
		{
			_documentLines.put(row, line);
		}
		
		if(!_document.hasLine(line))
		{
			_document.addNewLine(line);
		}
		
		OnValueChange valueChanged = lineEx.getOnPersisted();
		lineEx.setOnPersisted(null);
		lineEx.persist();		
		
		BigDecimal valueToSettle = row.getValueAsReal(_settledQuantityColumnIndex);
		_document.calculateValues();
		
		valueToSettle = _document.getBudgetManager().getMaxQuantityForLine(line, valueToSettle);
		row.setValue(_settledQuantityColumnIndex, valueToSettle);
		
		lineEx.setSettledQuantity(valueToSettle);
		lineEx.persist();
		lineEx.setOnPersisted(valueChanged);
		
		return valueToSettle;
	}
	
	/**
	 * Edit-box precision for the row: 2 for value measure; otherwise 4 for a divisible unit and 0
	 * for others, using the line's unit and catalog entry when a line exists and the row's
	 * otherwise. Nothing is written without a divisibility marker definition.
	 */
	private void updateQuantityPrecisionForLine(DataRow dataRow, SettlementDocumentLine line)
			throws Exception
	{	
		DocumentDefinition definition = _document.getDocumentDefinition();
		
		if (definition.isValueMeasure())
		{
			dataRow.setValue(TEXT_BOX_PRECISION_COLUMN_MAPPING, 2);
		}
		else
		{
			Integer unitId;
			
			if (line == null)
			{
				unitId = dataRow.getValueAsInt(UNIT_ID_COLUMN_MAPPING);
			}
			else
			{
				unitId = line.getUnitId();
			}
			
			Integer productCatalogEntryId;
			
			if (line == null)
			{
				productCatalogEntryId = dataRow.getValueAsInt(PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING);
			}
			else
			{
				productCatalogEntryId = line.getProductCatalogEntryId();
			}
			
			Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();
			
			if (divisibilityUnitMarkerDefinitionId != null)
			{
				boolean isUnitDivisible = isUnitDivisible(
						divisibilityUnitMarkerDefinitionId, 
						unitId,
						productCatalogEntryId,
						_document.getProductCatalogId());							
								
				Integer precision = isUnitDivisible ? 4 : 0;
				dataRow.setValue(TEXT_BOX_PRECISION_COLUMN_MAPPING, precision);
			}			
		}
	}
	
	/**
	 * Recolors the row without a full-settlement lock.
	 */
	private void updateQuantityTextColor(DataRow row, SettlementDocumentLine line)
			throws Exception
	{
		updateQuantityTextColor(row, line, false);
	}
	
	private void updateQuantityTextColor(DataRow row, SettlementDocumentLine line, boolean hasLockFullSettlement)
			throws Exception
	{
		row.setValue(SETTLED_QUANTITY_TEXT_COLOR_COLUMN_MAPPING, getQuantityTextColor(line, hasLockFullSettlement));
	}
}
