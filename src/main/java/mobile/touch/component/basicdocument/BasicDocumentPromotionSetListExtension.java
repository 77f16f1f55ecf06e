/*
 * Drives a set-promotion list whose row quantity is a number of packages, and spreads that number
 * over the document's product list. After a Refresh on a set-promotion document, afterAction
 * either replays each row's quantity through rewriteEntityValues or, during a suggested promotion
 * realization, writes the stored package count into the first row. rewriteEntityValues stores the
 * quantity as the document's number of packages. modifyProductListDataSource then sets each
 * eligible product row to quantity in package times packages, finding or creating the document
 * line through handleSelectedProduct. A listener attached to the product list extension clears
 * this list's selection when a product is picked for the set.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.OnComponentExtensionCreated;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;

import neon.core.component.ActionType;

public class BasicDocumentPromotionSetListExtension extends BaseComponentCustomExtension
{
	/**
	 * Product list component ids, tried in this order; the second is used only when the container
	 * has no component with the first.
	 */
	private static final int BasicDocumentProductListIdentifier = 2561;
	private static final int BasicDocumentProductWithoutMultiplicityListIdentifier = 27119;
	private static final String ProductIdDataSourceName = "ProductId";
	private static final String QuantityDataSourceName = "Quantity";
	private static final String SalesPromotionConditionThresholdDefinitionIdDataSourceName = "SalesPromotionConditionThresholdDefinitionId";
	
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	
	private MultiRowList _control;
	private MultiRowList _productListControl;
	private BasicDocument _document;
	/**
	 * Set on the list control in afterInitialization; a change to a row value calls
	 * rewriteEntityValues with the changed data source name.
	 */
	private IDataRowChanged _dataRowChanged;
	/**
	 * Handed to the product list extension; a product chosen there for the promotion set clears
	 * this list's selection.
	 */
	private OnSelectedChanged _productSelected;

	public BasicDocumentPromotionSetListExtension(IComponent component)
		throws LibraryException
	{
		super(component);
		
		this._dataRowChanged = new IDataRowChanged()
		{
			@Override
			public void changed(DataRow dataRow, String dataSourceName) throws Exception
			{
				rewriteEntityValues(dataSourceName);
			}
		};
		
		this._productSelected = new OnSelectedChanged()
		{
			@Override
			public void selectedChanged()
				throws Exception
			{
				_control.clearSelection();
			}
		};
		
		this.findDocumentEntity();		
	}
	
	@Override
	public void afterAction(EntityData entityData, int actionTypeId) throws Exception
	{
		// Only a Refresh on a document whose set-promotion flag is 1 is handled; any other action
		// leaves the list untouched.
		if (actionTypeId == ActionType.Refresh.getValue()
				&& this._document.getIsSetPromotion() == 1)
		{
			Integer packagesNumber = this._document.getNumberOfPackages();
			IDataSource dataSource = this._control.getDataSource();
			
			if (dataSource != null)
			{
				DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
				
				// With no package count stored (null or 0) and no suggested realization in
				// progress, the count is rebuilt from the rows themselves.
				if ((packagesNumber == null || packagesNumber.compareTo(0) == 0)
						&& !this._document.isProcessingSuggestedPromotionRealization())
				{
					// A pending product refresh request is served once and then cleared on the
					// document.
					if (this._document.hasProductsRefreshForSetPromotion())
					{
						MultiRowList productListControl = this.getProductListControl();
						if (productListControl != null)
						{
							productListControl.refresh(entityData);
						}
						
						this._document.setRefreshProductsForSetPromotion(false);
					}
					
					// Each row in turn becomes the only selected item before rewriteEntityValues
					// runs, and the selection is cleared again after each row. Each call writes
					// the number of packages, so a later row's quantity overwrites an earlier one.
					Iterator<DataRow> iterator = dataRowCollection.iterator();
					
					dataSource.clearSelectedItems();
					
					while (iterator.hasNext())
					{
						DataRow dataRow = iterator.next();
						dataSource.addSelectedItem(dataRow);
						
						this.rewriteEntityValues(QuantityDataSourceName);						
						
						dataSource.clearSelectedItems();
					}
				}
				else if (this._document.isProcessingSuggestedPromotionRealization() && packagesNumber != null 
						&& packagesNumber.compareTo(0) != 0 && !dataRowCollection.isEmpty())
				{
					DataRow dataRow = dataRowCollection.get(0);
					List<DataRow> selectedItems = this._control.getSelectedItems();
					
					if (selectedItems.isEmpty())
					{
						dataSource.addSelectedItem(dataRow);
					}
					dataRow.setValue(QuantityDataSourceName, packagesNumber);
				}
				
				// The first row gets a simulated click in both branches, and also when neither
				// branch applied.
				this._control.performFakeItemClick(0);
			}
		}
	}
	
	@Override
	public void afterInitialization()
	{
		if (this._component != null)
		{
			ComponentObjectMediator componentObjectMediator = this._component.getComponentObjectMediator();
			
			// The list control is stored here; afterAction and rewriteEntityValues use it, so they
			// need afterInitialization to have run first.
			this._control = (MultiRowList)componentObjectMediator.getObject();
			this._control.setDataRowChanged(this._dataRowChanged);
			
			this.initializeProductListSelectedListener();
		}
	}
	
	@Override
	public void afterInitializeChildren()
	{
	
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action,
		EntityData componentData)
	{
		return null;
	}
	
	@Override
	public void beforeAction(EntityData entityData, Action action)
	{
	
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{
	
	}
	
	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}
	
	@Override
	public void replacedDoAction(EntityData entityData, int actionTypeId)
	{
	
	}
	
	/* Protected methods */
	
	protected void handleSelectedProduct()
		throws Exception
	{
		List<DataRow> selectedItems = this._productListControl.getSelectedItems();
		
		if (selectedItems != null && !selectedItems.isEmpty())
		{
			DataRow selectedItem = selectedItems.get(0);
			// Rows without a ProductCatalogEntryId are skipped; a missing ProductId is looked up
			// as 0.
			Integer productCatalogEntryId = selectedItem.getValueAsInt("ProductCatalogEntryId");
			
			if (productCatalogEntryId != null)
			{
				Integer productId = selectedItem.getValueAsInt(BasicDocumentPromotionSetListExtension.ProductIdDataSourceName);
				if (productId == null)
				{
					productId = 0;
				}
	
				Integer salesPromotionConditionThresholdDefinitionId = selectedItem.getValueAsInt(
						BasicDocumentPromotionSetListExtension.SalesPromotionConditionThresholdDefinitionIdDataSourceName);
				
				// An existing line for the catalog entry, product and threshold definition becomes
				// the selected line. Otherwise a new line is created from the row's unit and scope
				// ids, with IsInPromotion defaulting to 0.
				BasicDocumentLine line = this._document.getDocumentLine(productCatalogEntryId, productId, null, salesPromotionConditionThresholdDefinitionId);
				
				if (line == null)
				{
					Integer isInPromotion = selectedItem.getValueAsInt("IsInPromotion");
					
					if (isInPromotion == null)
					{
						isInPromotion = 0;
					}
					Integer productUnitId = selectedItem.getValueAsInt("UnitId");
					
					String productScopeIds = selectedItem.getValueAsString("ProductScopeIds");
					
					this._document.createNewDocumentLine(productCatalogEntryId, productId, 
							salesPromotionConditionThresholdDefinitionId, isInPromotion, 
							productUnitId, 0, productScopeIds, null, null, null);
				}
				else
				{
					this._document.setSelectedLine(line);
				}
			}
		}
	}
	
	protected void rewriteEntityValues(String dataSourceName) throws Exception
	{
		int quantity;
		
		List<DataRow> selectedItems = this._control.getSelectedItems();
		
		// Nothing happens when no row is selected or for any column other than Quantity. A missing
		// quantity counts as 0 and is written as the number of packages.
		if (!selectedItems.isEmpty())
		{
			DataRow selectedItem = selectedItems.get(0);

			if (dataSourceName.equals(BasicDocumentPromotionSetListExtension.QuantityDataSourceName))
			{
				Integer selectedItemQuantity = selectedItem.getValueAsInt(BasicDocumentPromotionSetListExtension.QuantityDataSourceName);
				quantity = selectedItemQuantity != null? selectedItemQuantity : 0;
				
				this._document.setNumberOfPackages(quantity);
				
				// The product list is recalculated before this list's adapter is refreshed, so
				// both show the new count.
				this.modifyProductListDataSource(quantity);
				this._control.refreshAdapter();
			}
		}
	}
	
	/* Private methods */
	
	private void attachListenerToProductListExtension(IComponentCustomExtension componentCustomExtension)
	{
		// Any extension other than BasicDocumentProductListExtension is ignored and gets no
		// listener.
		if (componentCustomExtension instanceof BasicDocumentProductListExtension)
		{
			BasicDocumentProductListExtension productListExtension = 
				(BasicDocumentProductListExtension)componentCustomExtension;
			
			productListExtension.setOnItemSelectedForPromotionSet(this._productSelected);
		}
	}

	private void findDocumentEntity() throws LibraryException
	{
		EntityData baseSteps = this._component.getContainer().getContainerComponent().getStaticComponentData();

		this._document = (BasicDocument)baseSteps.getFirstElement(BasicDocumentEntity);

		if (this._document == null)
		{
			this._document = (BasicDocument)baseSteps.getFirstElement(DocumentEntity);
		}
	}
	
	private MultiRowList getProductListControl()
	{
		// Cached after the first successful lookup. While neither product list component exists,
		// the lookup repeats on each call and null is returned.
		if (this._productListControl == null)
		{
			IComponent productListComponent = 
					this._component.getContainer().getOriginalComponent(
							BasicDocumentPromotionSetListExtension.BasicDocumentProductListIdentifier);
			
			if (productListComponent == null)
			{
				productListComponent = 
						this._component.getContainer().getOriginalComponent(
								BasicDocumentPromotionSetListExtension.BasicDocumentProductWithoutMultiplicityListIdentifier);				
			}
			
			if (productListComponent != null)
			{
				ComponentObjectMediator productListMediator = 
						productListComponent.getComponentObjectMediator();
				
				this._productListControl = 
						(MultiRowList) productListMediator.getObject();
			}
		}
		
		return this._productListControl;
	}
	
	private IDataSource getProductListDataSource()
	{
		MultiRowList productListControl = this.getProductListControl();
		
		return productListControl == null ? null : 
			productListControl.getDataSource();
	} 
	
	private void initializeProductListSelectedListener()
	{
		try
		{
			IComponent productListComponent = 
				this._component.getContainer().getOriginalComponent(
						BasicDocumentPromotionSetListExtension.BasicDocumentProductListIdentifier);
			
			if (productListComponent == null)
			{
				productListComponent = 
					this._component.getContainer().getOriginalComponent(
							BasicDocumentPromotionSetListExtension.BasicDocumentProductWithoutMultiplicityListIdentifier);				
			}
			
			if (productListComponent != null)
			{
				IComponentCustomExtension productListExtension = 
					productListComponent.getComponentCustomExtension();
				
				// When the product list extension already exists the listener is attached now;
				// otherwise attaching waits for the extension-created callback.
				if (productListExtension != null)
				{
					this.attachListenerToProductListExtension(productListExtension);
				}
				else
				{
					productListComponent.setOnComponentCustomExtensionCreated(
						new OnComponentExtensionCreated()
						{
							@Override
							public void extensionCreated(IComponentCustomExtension componentExtension)
							{
								BasicDocumentPromotionSetListExtension.this.attachListenerToProductListExtension(componentExtension);
							}
						});
				}
			}
		}
		catch (Exception ex)
		{
			// Failures go to ExceptionHandler instead of being thrown, since afterInitialization
			// declares no exceptions.
			ExceptionHandler.handleException(ex);
		}
	}
	
	private void modifyProductListDataSource(Integer packagesNumber) throws Exception
	{
		MultiRowList productListControl = this.getProductListControl();
		
		if (productListControl != null)
		{
			IDataSource productListDataSource = this.getProductListDataSource();

			if (productListDataSource != null)
			{
				if (packagesNumber != null)
				{
					IData data = productListDataSource.getItems();
					
					if (data != null)
					{
						DataTable dataTable = data.getData();
						
						if (dataTable != null)
						{
							// Worked example: with 3 packages and a line whose quantity in package
							// is 6, the row's Quantity becomes 6 × 3 = 18.
							BigDecimal packagesNumberAsDecimal = new BigDecimal(packagesNumber);
							DataRowCollection dataRowCollection = dataTable.getRows();
							
							int promotionIdColumnIndex = dataRowCollection.getColumnIndex(
									BasicDocumentPromotionSetListExtension.SalesPromotionConditionThresholdDefinitionIdDataSourceName);
							int quantityColumnIndex = dataRowCollection.getColumnIndex(BasicDocumentPromotionSetListExtension.QuantityDataSourceName);
							
							// Each eligible row is selected on its own before
							// handleSelectedProduct runs, and the selection is cleared again
							// afterwards. handleSelectedProduct looks up or creates that row's
							// document line from the first selected item.
							productListDataSource.clearSelectedItems();
							Iterator<DataRow> iterator = dataRowCollection.iterator();
							
							while (iterator.hasNext())
							{
								DataRow dataRow = iterator.next();
								
								Integer promotionId = dataRow.getValueAsInt(promotionIdColumnIndex);
								Integer productCatalogEntryId = dataRow.getValueAsInt("ProductCatalogEntryId");
								// Only rows without a threshold definition id and with a catalog
								// entry id are recalculated.
								// Rows tied to a promotion threshold keep their quantity.
								if (promotionId == null && productCatalogEntryId != null)
								{
									productListDataSource.addSelectedItem(dataRow);
									this.handleSelectedProduct();
									
									BasicDocumentLineEx line = this._document.getSelectedLine();
									
									if (line != null)
									{
										BigDecimal quantityInPackage = line.getQuantityInPackage();
										BigDecimal quantity = quantityInPackage.multiply(packagesNumberAsDecimal);
										
										dataRow.setValue(quantityColumnIndex, quantity);
									}
									
									productListDataSource.clearSelectedItems();
								}
							}
						}
					}
				}
			}
			// The adapter is refreshed even when the data source, its data or the package count is
			// missing.
			productListControl.refreshAdapter();
		}
	}
}
