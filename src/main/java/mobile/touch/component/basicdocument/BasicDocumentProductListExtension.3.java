package mobile.touch.component.basicdocument;
import android.os.Bundle;
import android.os.Handler;
import zallatia.common.Date;
import zallatia.common.IColumnInfo;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.OnChangeAllItemsAvailability;
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;
import zallatia.controls.multirowlist.OnEditableColumnValueChanged;
import zallatia.controls.multirowlist.OnFoundedItem;
import zallatia.controls.multirowlist.OnScannedCode;
import zallatia.controls.multirowlist.OnScannedCodeNotFound;
import zallatia.data.DataRow;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.OnAfterClear;
import mobile.touch.domain.entity.document.OnApplyShoppingCart;
import mobile.touch.domain.entity.document.OnApplySuggestedPromotion;
import mobile.touch.domain.entity.document.OnCalculatePromotion;
import mobile.touch.domain.entity.document.OnClearLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.service.AvailabilityDocumentProductListService;

public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
   private final OnFoundedItem _foundedItem = new OnFoundedItem()
   {
      @Override
      public void founded(int itemId)
      {
         // founded declares no checked exceptions, so failures are handled here instead of being
         // propagated.
         try
         {
            BasicDocumentProductListExtension.this.handleFoundedItem(itemId);
         }
         catch (Exception e)
         {
            ExceptionHandler.handleException(e);
         }
      }
   };

   private final OnScannedCode _scannedCode = new OnScannedCode()
   {
      @Override
      public void scannedCode(ScannedCode code)
      {
         handleScannedCode(code);
      }
   };

   private final OnEditableColumnValueChanged _onCheckBoxValueChanged = new OnEditableColumnValueChanged()
   {
      @Override
      public void valueChanged(String keyPropertyName, Object newValue, DataRow dataRow) throws Exception
      {
         // The new value is cast to Integer. A value of another type throws ClassCastException,
         // and null is passed on as null.
         BasicDocumentProductListExtension.this.handleCheckBoxValueChanged(dataRow, (Integer)newValue);
      }
   };

   /**
    * Translated once when the class loads, with the given default text used when no translation is
    * found.
    */
   private static final String CALCULATED_BENEFITS_CHANGE_TEXT = Dictionary.getInstance()
         .translate("d0239e1a-567e-491f-b83e-347c349f9e45", "Nastąpiła zmiana w naliczeniu benefitów akcji", ContextType.UserMessage);
   
   Set<DataRow> _editingRowCollection = new HashSet<>();
   protected BasicDocument _document;
   boolean _oneListPresentation;
   boolean _isBasicDocumentView = true;
   
   private final IDataRowChanged _dataRowChanged = new IDataRowChanged()
   {
      @Override
      public void changed(DataRow row, String columnName) throws Exception
      {
         // Reacts only while no caller has disabled rewriting. The counter allows nested disables,
         // so every increment must be matched by a decrement before edits are handled again.
         if(_rewriteEntityValuesDisableCount == 0)
         {  
            // One-list presentation writes the edit to both the document line and the availability
            // check. The basic view writes only to the document, and the other view writes only to
            // the availability check.
            if(_oneListPresentation)
            {
               rewriteEntityValues(columnName);
               
               // The availability check document is created on first use. A null id means it has
               // not been initialized yet, and it must exist before the service rewrites values
               // into it.
               if(_document.getRelatedAvailabilityCheckDocument().getDocumentId() == null)
               {
                  _document.initializeNewAvailabilityCheckDocument();
               }
               // Compliance columns and the inspected flag are recalculated only when the service
               // reports that it changed something.
               if (_availabilityDocumentProductListService.rewriteEntityValues(columnName, false, true))
               {
                  DataRow selectedRow = _control.getSelectedItems().get(0);

                  if (selectedRow != null)
                  {
                     calculateIsNotCompliantColumn(selectedRow);
                     calculateIsNotCompliantCategoryColumn(selectedRow);

                     // Only an availability quantity edit is carried over into the line quantity.
                     if (columnName.equals("AvailabilityQuantity"))
                     {
                        changeQuantity(selectedRow);
                     }
                  }
                  refreshWasInspected();
               }
            }
            else if (_isBasicDocumentView)
            {
               rewriteEntityValues(columnName);
               // In the basic view, only a price edit affects the inspected state.
               if (columnName.equals("Price"))
               {
                  refreshWasInspected();
               }
            }
            else
            {
               if(_document.getRelatedAvailabilityCheckDocument().getDocumentId() == null)
               {
                  _document.initializeNewAvailabilityCheckDocument();
               }
               if (_availabilityDocumentProductListService.rewriteEntityValues(columnName, false, true))
               {
                  DataRow selectedRow = _control.getSelectedItems().get(0);

                  if (selectedRow != null)
                  {
                     calculateIsNotCompliantColumn(selectedRow);
                     calculateIsNotCompliantCategoryColumn(selectedRow);
                     if (columnName.equals("AvailabilityQuantity"))
                     {
                        changeQuantity(selectedRow);
                     }
                  }
                  refreshWasInspected();
               }
            }
            
            // a quantity change refreshes the edit date and re-registers the line validators
            if(columnName.equals("Quantity"))
            {
               List<DataRow> selectedRows = _control.getSelectedItems();

               if (!selectedRows.isEmpty())
               {
                  DataRow selectedRow = selectedRows.get(0);
                  BasicDocumentLineEx selectedLine = _document.getSelectedLine();

                  if ((selectedRow != null) && (selectedLine != null))
                  {
                     Date editDate = selectedLine.getEditDate();

                     // Index 45 is the last slot of the 46-entry column index table. The column
                     // gets the line's edit date as text, or null when the line has none.
                     selectedRow.setValue(_indexTable[45],
                           (editDate != null) ? editDate.toString() : null);

                     IDataSource dataSource = _control.getDataSource();

                     AttributeValueValidator validationItem = new AttributeValueValidator(selectedLine.getBasicLine(), selectedRow);
                     FullAmountValidator fullAmountValidator = new FullAmountValidator(selectedLine.getBasicLine(), selectedRow, _document);

                     DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                     // Existing error validators for this row are cleared first, so the set
                     // registered below replaces them instead of adding to them.
                     documentValidationManager.clearErrorValidators(selectedRow);
                     documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine.getUnits()), fullAmountValidator, selectedRow, dataSource);
                     documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(), validationItem, selectedRow, dataSource);
                     
                     // The product-instance-in-inventory check applies only at product-instance
                     // detail level, and never to documents whose inventory action is
                     // InventoryUpdate.
                     if(_detailLevel == DocumentDetailLevel.ProductInstance &&
                           _document.getDocumentDefinition().getInventoryDocumentActionType() != InventoryDocumentActionType.InventoryUpdate)
                     {
                        ProductInstanceInInventoryValidator productInstanceInInventoryValidator = new ProductInstanceInInventoryValidator(selectedLine.getBasicLine(), row);
                        documentValidationManager.addToValidate(_document.getProductInstanceInInventoryValidatorDefinition(),
                              productInstanceInInventoryValidator, row, dataSource);
                     }
                     
                     MaxDiscountExceededValidator maxDiscountExceededValidator = new MaxDiscountExceededValidator(selectedLine.getBasicLine(), row);
                     documentValidationManager.addToValidate(_document.getMaxDiscountExceededValidatorDefinition(), maxDiscountExceededValidator, row, dataSource);

                     ConsumerPromotionObjectsSettlementValidator objectsValidator = new ConsumerPromotionObjectsSettlementValidator(_document, row);
                     documentValidationManager.addToValidate(_document.getObjectSettlementValidatorDefinition(), objectsValidator, row, dataSource);
                     
                     ConsumerPromotionObjectsQuantitySettlementValidator objectsQuantityValidator = new ConsumerPromotionObjectsQuantitySettlementValidator(
                           _document,
                           row);
                     documentValidationManager.addToValidate(_document.getObjectQuantitySettlementValidatorDefinition(), objectsQuantityValidator, row, dataSource);
   
                     // While an async task runs, the filter is not refreshed here.
                     if (!isRunAsyncTask())
                     {
                        documentValidationManager.refreshFilter(_control);
                     }
                  }
               }
            }

            // _isChanging blocks re-entry. If the forwarded listener changes a row again, the
            // nested call does not forward a second time.
            if ((_afterDataRowChanged != null) && (_isChanging == false))
            {
               _isChanging = true;
               _afterDataRowChanged.changed(row, columnName);
               _isChanging = false;
            }
         }
      }
   };
   
   public BasicDocumentProductListExtension(IComponent component) throws Exception
   {
      super(component);
      
      // The document entity must be found first, because the definition, detail level and
      // presentation mode are all read from it.
      findDocumentEntity();
      DocumentDefinition documentDefinition = _document.getDocumentDefinition();
      
      // _detailLevel is final, so it can only be assigned here in the constructor.
      _detailLevel = documentDefinition.getDocumentDetailLevel();
      checkOneListPresentation();
      
      // The activity is cast without a check, so this extension requires a ContainerActivity host.
      ContainerActivity activity = (ContainerActivity)_component.getActivity();

      activity.addOnActivityStateChanged(new OnActivityStateChanged()
      {
         @Override
         public void onCreate(Bundle savedInstanceState) { }

         @Override
         public void onDestroy() { }

         @Override
         public void onLowMemory() { }

         @Override
         public void onPause()
         {
            try
            {
               disconnectQuickUnitChangeComboWithSelectedLine();

               // The selected row is remembered on pause only when the document has no sales
               // promotion.
               if (_document.getSalesPromotion() == null)
               {
                  BasicDocumentProductListExtension.this.rememberSelectedRow();
               }

               // Makes the quick unit combo reconnect after the next refresh, since it was
               // disconnected above.
               _connectQuickComboAfterRefresh = true;
            }
            catch (Exception exception)
            {
               ExceptionHandler.handleException(exception);
            }
         }

         @Override
         public void onResume() 
         {
            // On resume, the mandatory filter is applied again before the combo is reconnected to
            // the selected line.
            BasicDocumentProductListExtension.this.setMandatoryFilter();
            reconnectQuickUnitChangeComboWithSelectedLine();
         }

         @Override
         public void onStart() { }

         @Override
         public void onStop() { }
      });
   }
   
   /**
    * Size of _indexTable, so valid column indexes are 0 to 45. Field initializers placed below the
    * constructor still run before its body, just after super() returns.
    */
   private final int ConstColumnCount = 46;
   /**
    * Null is the default for numeric values, meaning no value rather than zero.
    */
   private final BigDecimal DefaultNumericValue = null;
   
   private boolean _isChanging;
   private Integer _lastSelectedItemId;
   private final List<Integer> _changedValueItemIds = new ArrayList<Integer>();
   /**
    * The no-argument Handler binds to the Looper of the thread that constructs this object. That
    * thread must have a Looper.
    */
   private final Handler _handler = new Handler();
   private final Runnable _runnable = new Runnable()
   {
      @Override
      public void run()
      {
         try
         {
            showChangedBenefitsMessage(CALCULATED_BENEFITS_CHANGE_TEXT);
         }
         catch (Exception exception)
         {
            // On failure, any pending posts of this runnable are dropped so the message is not
            // retried.
            _handler.removeCallbacks(_runnable);
            ExceptionHandler.handleException(exception);
         }
      }
   };

   private boolean _connectQuickComboAfterRefresh;

   private List<DataRow> _rowsToRefreshWasInscpectedFilter = new ArrayList<>();
   final DocumentDetailLevel _detailLevel;
   private int _rewriteEntityValuesDisableCount;
   private IDataRowChanged _afterDataRowChanged;
   AvailabilityDocumentProductListService _availabilityDocumentProductListService;
   private boolean _calculatingSalesPromotion;
   private final int[] _indexTable = new int[ConstColumnCount];
   private boolean _isListingFilterCreated;

   private final OnCalculatePromotion _onCalculatePromotion = new OnCalculatePromotion()
   {
      @Override
      public void beforeCalculating() throws Exception
      {
         // Before recalculation, the combo is detached and the selection remembered so both can be
         // restored afterwards. The flag marks that a promotion calculation is in progress.
         disconnectQuickUnitChangeComboWithSelectedLine();
         rememberSelectedRow();

         _calculatingSalesPromotion = true;
      }

      @Override
      public void afterCalculating() throws Exception
      {
         // The selection is restored first, so getSelectedLine below refers to the line that was
         // selected before calculating.
         BasicDocumentProductListExtension.this.restoreSelectedRow(true);

         BasicDocumentLineEx documentLineEx = _document.getSelectedLine();

         if ((documentLineEx != null) && (documentLineEx.getBasicLine() != null))
         {
            documentLineEx.rewriteValues();

            boolean isValueMeasureDocument = _document.isValueMeasure();
            boolean isGiftLine = documentLineEx.getSalesPromotionGiftBenefitId() != null;

            // Passes true for value-measure documents and for gift lines (those with a gift
            // benefit id).
            connectQuickUnitChangeComboWithSelectedLine(documentLineEx, ((isValueMeasureDocument) || (isGiftLine)));
         }

         _calculatingSalesPromotion = false;
      }
   };

   private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
   {
      @Override
      public void selectedChanged() throws Exception
      {
         // Passes false at product-instance detail level and true at every other level.
         handleSelectedProduct(!(_detailLevel == DocumentDetailLevel.ProductInstance));
      }
   };

   private final OnAfterClear _afterClear = new OnAfterClear()
   {
      @Override
      public void cleared()
      {
         try
         {
            IDataSource dataSource = _control.getDataSource();

            // After the document is cleared, selection and filters are reset in this order. Data
            // source selection comes first, then filters are cleared and rebuilt from product
            // scopes and the listing filter, and finally the control's selection is cleared.
            dataSource.clearSelectedItems();

            _control.clearFilters();
            setupFiltersFromProductScopes();
            // The flag is reset because the listing filter was just removed by clearFilters and
            // has to be set up again.
            _isListingFilterCreated = false;
            setupInListingFilter();

            _control.clearSelection();
         }
         catch (Exception exception)
         {
            ExceptionHandler.handleException(exception);
         }
      }
   };

   private final OnChangeAllItemsAvailability _changeAllItemsAvailability = new OnChangeAllItemsAvailability()
   {
      @Override
      public void changeAvailability(Boolean isAvailable)
      {
         BasicDocumentProductListExtension.this.changeAllItemsAvailabilityAsync(isAvailable);
      }

      @Override
      public boolean isAllItemsAvailabilityEnabled()
      {
         // Enabled by default, including when the control or its adapter is missing. It is
         // disabled only when an Availability column exists and is hidden.
         boolean isAllItemsAvailabilityEnabled = true;

         if ((_control != null) && (_control.getCustomAdapter() != null))
         {
            IColumnInfo columnAvailability = _control.getCustomAdapter().getColumnInfo("Availability", null);

            if ((columnAvailability != null) && (columnAvailability.isHidden()))
            {
               isAllItemsAvailabilityEnabled = false;
            }
         }

         return isAllItemsAvailabilityEnabled;
      }
   };

   private OnValueChanged _onLineChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.rewriteValues();
      }
   };

   private final OnClearLine _onClearLine = new OnClearLine()
   {
      @Override
      public void cleareBasicDocumentLine(BasicDocumentLine line)
            throws Exception
      {
         BasicDocumentProductListExtension.this.clearLine(line);
      }

      @Override
      public void cleareAvailabilityCheckDocumentLine(
            AvailabilityCheckDocumentLine line) throws Exception
      {
         BasicDocumentProductListExtension.this.clearLine(line);
      }
   };

   private final OnValueChanged _onBackToStandardDocument = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.afterBackToStandardDocument();
      }
   };

   private final OnScannedCodeNotFound _scannedCodeNotFound = new OnScannedCodeNotFound()
   {
      @Override
      public boolean scannedCodeNotFound(ScannedCodeSearchResult scannedCode) throws Exception
      {
         return handleScannedCodeNotFound(scannedCode);
      }
   };

   private final OnValueChanged _onPositionSupplierChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         handlePositionSupplierChanged();
      }
   };

   private OnValueChanged _onAddLine = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.addNewLine();
      }
   };

   private final OnValueChanged _onAccruedPriceBenefitChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         // Benefit changes are ignored while the document is clearing, so no message is scheduled
         // and no discount column update is made.
         if(!_document.isClearing())
         {
            BasicDocumentProductListExtension.this.scheduleChangedBenefitsMessage();

            updateDiscountColumn();
         }
      }
   };

   private final OnValueChanged _onInventoryEntryChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         boolean isDocumentWorkingOnInventory = _document.isWorkingOnInventory();

         // Inventory entry changes matter only for documents working on inventory.
         if (isDocumentWorkingOnInventory)
         {
            BasicDocumentProductListExtension.this.handleInventoryEntryChange();
         }
      }
   };
   
   private final OnApplyShoppingCart _onApplyShoppingCart = new OnApplyShoppingCart()
   {
      @Override
      public void applyShoppingCart() throws Exception
      {
         handleApplyShoppingCart();
      }
   };

   private final OnApplySuggestedPromotion _onApplySuggestedPromotion = new OnApplySuggestedPromotion()
   {
      @Override
      public void applyPromotion(List<Integer> compliantProducts) throws Exception
      {
         // A null or empty product list leaves compliance unchanged.
         if (compliantProducts != null && !compliantProducts.isEmpty())
         {
            BasicDocumentProductListExtension.this.updateIsCompliant(compliantProducts);
         }
      }
   };

   private final OnValueChanged _onModifyQuantity = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         BasicDocumentProductListExtension.this.modifyQuantity();
      }
   };

   private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines = new OnClearQuantityAllVisibleLines()
   {
      @Override
      public void clearQuantity()
      {
         clearAllItemsQuantityAsync();
      }
   };

   private final OnValueChanged _onAccruedGiftBenefitCollectionChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         modifyFreebies(BasicDocumentProductListExtension.this._document.showModifiedMessage());
      }
   };

   private final OnValueChanged _onSupplierChanged = new OnValueChanged()
   {
      @Override
      public void changed() throws Exception
      {
         List<DataRow> selectedItems = _control.getDataSource().getSelectedItems();

         if (selectedItems != null && !selectedItems.isEmpty())
         {
            // The first selected item id is saved before the selection is cleared, because it can
            // no longer be read afterwards.
            _lastSelectedItemId = selectedItems.get(0).getItemId();
         }

         clearSelectionInStandardDocument();
         handleSupplierChanged();
      }
   };
}
