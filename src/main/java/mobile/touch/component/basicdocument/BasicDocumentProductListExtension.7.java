package mobile.touch.component.basicdocument;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import zallatia.common.IColumnInfo;
import zallatia.common.NumberEquals;
import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.OnChangeAllItemsAvailability;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.service.AvailabilityDocumentProductListService;

public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
	private static final String SELECT_ACTION_TRANSLATE = Dictionary.getInstance().translate(
			"f3f30a7f-5deb-4831-ab06-a8974a1562b0", "Wybierz akcj\u0119", ContextType.UserMessage);

	private static final String DELETE_TRANSLATE = Dictionary.getInstance().translate(
			"a9485c7d-96d3-4c4f-b1b8-1c9202bf0f17", "Usu\u0144", ContextType.UserMessage);

	protected BasicDocument _document;
	
	private final int[] _indexTable;
	
	private final OnChangeAllItemsAvailability _changeAllItemsAvailability;
	
	private String _scannedBarCode;
	
	private boolean _isWhileModifyFreebies;
	
	private boolean _calculatingSalesPromotion;
	
	private final List<Integer> _changedValueItemIds;
	
	private List<DataRow> _rowsToRefreshWasInscpectedFilter;
	
	private DataRow _selectedRow;
	
	private int _rewriteEntityValuesDisableCount;
	
	private int _savedRewriteEntityValuesDisableCount;
	
	private boolean _shouldConnectQuickCombo;
	
	private boolean _isClearingAllItemsQuantities;
	
	/**
	 * OnValueChnaged dla przedstawienia jednej listy.
	 */
	private OnValueChanged _onLineChanged;
	
	AvailabilityDocumentProductListService _availabilityDocumentProductListService;
	
	/**
	 * Flaga oznaczająca czy kontrol jest w przedstawieniu jednej listy.
	 */
	boolean _oneListPresentation;
	
	/**
	 * Flaga oznaczająca, że widok jest w trybie Pozycja Fakturowa.
	 */
	boolean _isBasicDocumentView;
	
	private boolean _isInCheckAllItemsAvailabilityAsynch;
	
	ContextMenu _contextMenu;
	
	final DocumentDetailLevel _detailLevel;
	
	private boolean _existsDiscountPercentColumnInLayout;
	
	@Override
	protected void handleQuickUnitChangeComboChanged() throws Exception
	{
		BasicDocumentLineEx line = _document.getSelectedLine();

		if (line != null)
		{
			try
			{
				// Rewriting is disabled for the whole handler; the finally block re-enables it, so
				// the disable count stays balanced even when a step throws.
				this.disableRewriteEntityValues();
				line.persistBaseEntityValues();

				boolean isAnyItemSelected = !_control.getSelectedItems().isEmpty();

				if (isAnyItemSelected)
				{
					//pobranie wierszy selectowanych
					DataRow selectedRow = _control.getSelectedItems().get(0);
					
					// A null flag counts the same as 1, i.e. a non-gratis line; availability and
					// promotion steps below run only for such lines.
					Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[7]);

					if (_oneListPresentation)
					{
						// The basic document values are not rewritten while the asynchronous
						// availability check is running.
						if (!_isInCheckAllItemsAvailabilityAsynch)
						{
							rewriteBasicDocumentValues();
						}
						
						// Pomijamy przepisywanie wartości dostępności podczas czyszczenia dokumentu lub ilości wszystkich pozycji
						if ((isNotGratis == null || isNotGratis == 1) && !_document.isClearing() 
								&& !_isClearingAllItemsQuantities)
						{
							AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();

							if (availabilityCheckDocument.isEditableDocument())
							{
								AvailabilityCheckDocumentLineEx availabilityCheckDocumentLine =
										availabilityCheckDocument.getSelectedLine();

								// The service's own rewrite is switched off only around
								// rewriteValues, so copying values into the availability line does
								// not write them back into entities.
								_availabilityDocumentProductListService.setRewriteEntityValuesEnabled(false);
								_availabilityDocumentProductListService.rewriteValues();
								_availabilityDocumentProductListService.setRewriteEntityValuesEnabled(true);
								
								if (availabilityCheckDocumentLine != null)
								{
									availabilityCheckDocumentLine.persistBaseEntityValues();
								}
							}
						}
					}
					else if (!_isBasicDocumentView && !_document.isClearing() || _isInCheckAllItemsAvailabilityAsynch)
					{
						if ((isNotGratis == null || isNotGratis == 1) && !_document.isClearing())
						{
							_availabilityDocumentProductListService.rewriteValues();
							changeQuantity(selectedRow);
						}
					}
					else
					{
						rewriteBasicDocumentValues();
					}
					
					FullAmountValidator fullAmountValidator = new FullAmountValidator(line, selectedRow, _document);
					DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();

					//czyszczenie błędów dla tej lini
					documentValidationManager.clearErrorValidators(selectedRow);

					//dodanie błędu FullAmountValidator
					documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(line.getUnits()), 
							fullAmountValidator, selectedRow, _control.getDataSource());
					
					// The promotion is recalculated only for a non-set promotion line that is in
					// promotion and non-gratis, and never while freebies are being modified or a
					// promotion calculation is already in progress.
					if (_document.getIsSalesPromotionSelected() == 1 
							&& _document.getIsSetPromotion() == 0 && line.getIsInPromotion() == 1
							&& (isNotGratis == null || isNotGratis == 1) && !_isWhileModifyFreebies 
							&& !_calculatingSalesPromotion)
					{
						// The simple list presentation is the one without a discount percent
						// column in the layout.
						boolean isSimpleListPresentation = !_existsDiscountPercentColumnInLayout;

						_document.realizeSalesPromotion(isSimpleListPresentation);

						updatePromotionRows();
					}
				}

				// Document totals and the list refresh run even when nothing is selected.
				_document.calculateValues();

				this.refreshListAdapter();
			}
			finally
			{
				this.enableRewriteEntityValues();
			}
		}
	}
	
	protected void handleScannedCode(ScannedCode scannedCode)
	{
		// Each scan resets the list of item ids whose values changed.
		_scannedBarCode = scannedCode.getSerialNumber();
		this._changedValueItemIds.clear();
	}

	protected boolean handleScannedCodeNotFound(ScannedCodeSearchResult result) throws Exception
	{
		// A code that is not found is always reported as handled.
		return true;
	}
	
	protected void handleSelectedProduct() throws Exception
	{
		handleSelectedProduct(false);
	}

	protected void handleSelectedProduct(boolean connectQuickCombo) throws Exception
	{
		List<DataRow> rows = _control.getSelectedItems();

		if (rows != null && !rows.isEmpty())
		{
			DataRow selectedRow = rows.get(0);
			
			this.createDocumentLine(selectedRow, connectQuickCombo);
		}
		
		// This is set whether or not a row was selected; at the product instance detail level the
		// quick combo is never connected.
		_shouldConnectQuickCombo = _detailLevel != DocumentDetailLevel.ProductInstance;
	}
	
	/**
	 * Obsluga wyboru produktu dla nowego przedstawienia listy.
	 * @throws Exception
	 */
	protected void handleSelectedProductInBasicDocumentView(DataRow selectedRow, Integer catalogId, Integer productId, Integer productInstanceId,
			Integer salesPromotionConditionThresholdDefinitionId, boolean connectQuickCombo)
			throws Exception
	{
		if(connectQuickCombo)
		{
			this.disconnectQuickUnitChangeComboWithSelectedLine();
		}
		
		//Pobieram pozycje dokumentu dla wybranego produktu
		BasicDocumentLine documentLineToCreate = 
				this._document.getDocumentLine(catalogId, productId, productInstanceId, salesPromotionConditionThresholdDefinitionId);
		
		// A missing promotion flag becomes 0, so the comparison with 1 further down never unboxes
		// null.
		Integer isInPromotion = selectedRow.getValueAsInt(this._indexTable[21]);
		
		if (isInPromotion == null)
		{
			isInPromotion = 0;
		}
		
		Integer unitId = selectedRow.getValueAsInt(this._indexTable[35]);
		
		Integer inventoryEntryId = selectedRow.getValueAsInt(_indexTable[44]);
		
		Integer isInListing = selectedRow.getValueAsInt(this._indexTable[23]);
		
		// The availability button is shown only in the one-list presentation.
		int isShowAvailabilityButton = 0;
		
		if(_oneListPresentation)
		{
			isShowAvailabilityButton = 1;
		}
		
		String scope = selectedRow.getValueAsString(this._indexTable[30]);
		
		String serialNumber = selectedRow.getValueAsString(this._indexTable[42]);
		
		//Jezeli nie znalazlismy takiej linii, to ja tworzymy. Jezeli jednak linia istnieje to bedzie ona wybrana.
		if (documentLineToCreate == null)
		{
			documentLineToCreate = _document.createNewDocumentLine(catalogId, productId, 
					salesPromotionConditionThresholdDefinitionId, isInPromotion, unitId, 
					isShowAvailabilityButton, scope,
					productInstanceId, serialNumber, inventoryEntryId);
		}
		else
		{
			// An existing line is only selected and gets the new promotion flag; unit, scope,
			// serial number and inventory entry are used only when a new line is created.
			_document.setSelectedLine(documentLineToCreate);
			documentLineToCreate.setIsInPromotion(isInPromotion);
		}
		
		documentLineToCreate.setUIShowAvailabilityButton(isShowAvailabilityButton);
		documentLineToCreate.setInListing(isInListing != null && isInListing.equals(1));
		
		// Quantity is editable only for a row without a threshold definition id on a document that
		// is not a set promotion.
		boolean isEditable = false;
		
		if (salesPromotionConditionThresholdDefinitionId == null
				&& _document.getIsSetPromotion() == 0)
		{
			isEditable = true;
		}
		
		documentLineToCreate.setIsQuantityEditable(isEditable ? 1 : 0);
		
		Integer editFromRestriction = selectedRow.getValueAsInt(_indexTable[20]);
		documentLineToCreate.setIsEditFromRestriction(editFromRestriction == null ? 0 : editFromRestriction);
		
		if (connectQuickCombo)
		{
			BasicDocumentLineEx line = this._document.getSelectedLine();

			if (line != null && line.getBasicLine() != null)
			{
				// Only the base unit is offered for value-measure documents and for lines that
				// carry a gift benefit id.
				boolean isOnlyBaseUnit = this._document.isValueMeasure() || line.getSalesPromotionGiftBenefitId() != null;
				
				this.connectQuickUnitChangeComboWithSelectedLine(line, isOnlyBaseUnit);
			}
		}

		boolean isOrdered = documentLineToCreate.hasSaveLine();

		//Wykonuje kalkulacje wartości
		if (isInPromotion == 1 && salesPromotionConditionThresholdDefinitionId == null
				&& !isOrdered && !_existsDiscountPercentColumnInLayout)
		{
			SalesPromotion salesPromotion = this._document.getSalesPromotion();

			if (salesPromotion != null)
			{	
				// The selection is saved and put back around the calculation so the same row stays
				// selected; false means handleSelectedProduct is not run again.
				this.rememberSelectedRow();
					
				salesPromotion.calculatePriceAndDiscountsForSelectedProduct();

				this.restoreSelectedRow(false);
			}
		}
	}

	/**
	 * Sprawdza czy istnieje podana kolumna.
	 */
	protected boolean ifExistsColumn(String columnIndex)
	{
		boolean ifExists = false;
		
		Iterator<IColumnInfo> columnInfo = this._control.getColumnIterator();
		
		while (columnInfo.hasNext() && ifExists == false)
		{
			IColumnInfo column = columnInfo.next(); 
			
			if (column.getFieldMapping().equals(columnIndex))
				ifExists = true;
		}
		
		return ifExists;
	}
	
	protected void initializeAvailabilityChceckDocument()
	{
		AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
		AvailabilityCheckDocumentLineEx availabilityCheckDocumentLine = 
				availabilityCheckDocument.getSelectedLine();

		// The related availability document and its selected line must both exist here.
		availabilityCheckDocumentLine.setOnLineChanged(this._onLineChanged);

		// The service is created once and reused on later calls.
		if (_availabilityDocumentProductListService == null)
		{
			this._availabilityDocumentProductListService = createService();
		}
		
		availabilityCheckDocument.setOnChangeAllItemsAvailability(this._changeAllItemsAvailability);
	}
	
	protected void initilaizeContextMenu() throws Exception
	{	
		Context context = this._control.getContext();
		
		this._contextMenu = new ContextMenu(context);
		
		this._contextMenu.setTitle(SELECT_ACTION_TRANSLATE);
		
		//Utworzenie przycisku usuń
		final ContextMenuItem deleteMenuItem = new ContextMenuItem(context);
		
		deleteMenuItem.setText(DELETE_TRANSLATE);
		
		Drawable deleteImage = this.getDrawable(1514);
		
		deleteMenuItem.setImage(deleteImage);
		deleteMenuItem.setOnItemClicked(new OnItemClicked()
		{
			@Override
			public void itemClicked(int position) throws Exception
			{
				deleteSelectedLine();
			}
		});
		
		this._contextMenu.addControl(deleteMenuItem, null);
	}

	protected boolean isRunAsyncTask()
	{
		// True whenever the current thread is not the main looper's thread.
		return !Looper.getMainLooper().getThread().equals(Thread.currentThread());
	}

	protected void loadDefaultAndSuggestedBasicValuesLines() throws Exception
	{
		//Nazwy kolumn przypisane do parametrow aplikacji
		String __391_DefaultBasicUnitId = null;
		String __391_SuggestedInPseudoUnit = null;
		
		//PobierammManager'a parametrow aplikacji
		AppParameterValueManager manager = AppParameterValueManager.getInstance();

		//Sprawdzam czy dokument jest nowy
		if(_document.getIsNew())
		{
			IAppParameterValue defaultBaseUnitParamValue = manager.getAppParameterValue(102, 
					this._document.getDocumentDefinitionId(), this._document.getClientPartyRoleId());

			//Jezeli parametr istnieje i ma wartosc to przekazuję nazwe kolumny do zapytań
			if (defaultBaseUnitParamValue != null && defaultBaseUnitParamValue.hasValue())
			{
				Integer value = defaultBaseUnitParamValue.getValueAsInt();

				StringBuilder textBuilder = new StringBuilder();

				textBuilder.append("__391_");
				textBuilder.append(value);

				//Jezeli istnieje przekazuje
				if(this.ifExistsColumn(textBuilder.toString()))
				{
					__391_DefaultBasicUnitId = textBuilder.toString();
				}
			}
		}

		IAppParameterValue suggestedInPseudoUnit = manager.getAppParameterValue(121, 
				this._document.getDocumentDefinitionId(), this._document.getClientPartyRoleId());

		//Jezeli parametr istnieje i ma wartosc to przekazuję nazwe kolumny
		if (suggestedInPseudoUnit != null && suggestedInPseudoUnit.hasValue())
		{
			Integer value = suggestedInPseudoUnit.getValueAsInt();

			StringBuilder textBuilder = new StringBuilder();

			textBuilder.append("__391_");
			textBuilder.append(value);
			textBuilder.append("InPseudoUnit");

			if(this.existsColumnInDataSource(textBuilder.toString()))
			{
				__391_SuggestedInPseudoUnit = textBuilder.toString();
			}
		}

		//Jezeli jeden z parametrow istnieje to uruchumiamy task ladujacy
		if (__391_DefaultBasicUnitId != null || __391_SuggestedInPseudoUnit != null)
		{
			this.fillDefaultAndSuggestedQuantityTask(__391_DefaultBasicUnitId, __391_SuggestedInPseudoUnit);
		}
	}
	
	protected void refreshQuantityTextColor(BasicDocumentLineEx line, DataRow selectedRow) throws Exception
	{
		int color = this.getQuantityTextColor(line);
		
		selectedRow.setValue(this._indexTable[32], color);
	}
	
	/**
	 * Odświeżenie filtrów na podstawie których przefiltrowana zostanie lista do prezentacji.
	 * @throws Exception 
	 */
	protected void refreshSeletedPositionFilterColumnValue(DataRow selectedRow) throws Exception
	{
		Integer availabilityCheck = selectedRow.getValueAsInt(_indexTable[8]);
		Number galQuantity = (Number) selectedRow.getValueAsObject(_indexTable[31]);
		Object documentlineQuantityEx = selectedRow.getValueAsObject(_indexTable[10]);
		Number price = (Number) selectedRow.getValueAsObject(_indexTable[16]);
		
		//Ma przypisanie dokumentu dostępności
		boolean hasAvalabilityDocument = _document.getRelatedAvailabilityCheckDocument() != null;
		
		//czy ma przypisanie dokumetu dostepnosci i czy mosc dostepnosci nie jest nullem
		boolean hasDokAvailabilit = hasAvalabilityDocument && availabilityCheck != null;
		
		boolean hasBasicQuantity;
		
		// When lines with zero quantity may be saved, any non-null quantity counts; otherwise zero
		// counts as no quantity.
		if (_document.isSaveItemWithAmountZero())
		{
			hasBasicQuantity = galQuantity != null;
		}
		else
		{
			hasBasicQuantity = galQuantity != null && !NumberEquals.isEqual(galQuantity, 0);
		}
		
		//czy ma przypisanie dokumentu dostepnosci i czy ilosc dostepnosci nie jest nullem
		boolean hasQuantity = hasAvalabilityDocument && documentlineQuantityEx != null;
		
		//Czy dokument wymaga ceny
		boolean needPrice = _document.getDocumentDefinition().isPriceAndQuantityMeasure();
		
		//Czy jest cena
		boolean hasPrice = true;
		
		// Price is required only for price-and-quantity documents; otherwise it always counts as
		// present.
		if (needPrice)
		{
			hasPrice = price != null;
		}

		// Wartosci filtrow: 3/1 - dostepnosc z iloscia i cena, 2/0 - dostepnosc bez ilosci lub ceny,
		// 1/1 - ilosc i cena bez dostepnosci, 0/0 - pozostale
		if ((hasDokAvailabilit || hasQuantity) && hasBasicQuantity  && hasPrice)
		{
			availabilityCheck = 3;
			
			// The quantity variable is reused here to hold the second filter value, 1 or 0.
			galQuantity = 1;
		}
		else if((hasDokAvailabilit || hasQuantity) && (!hasBasicQuantity || !hasPrice))
		{
			availabilityCheck = 2;
			
			galQuantity = 0;
		}
		else if(!hasQuantity && !hasDokAvailabilit && hasBasicQuantity && hasPrice)
		{
			availabilityCheck = 1;
			
			galQuantity = 1;
		}
		else
		{
			availabilityCheck = 0;
			
			galQuantity = 0;
		}
		
		//dane rekordu
		selectedRow.setValue(_indexTable[36], availabilityCheck);
		selectedRow.setValue(_indexTable[37], galQuantity);
	}
	
	/**
	 * Odświeżenie wartości flagi WasInspected
	 * @throws Exception 
	 */
	protected void refreshWasInspected(DataRow selectedRow) throws Exception
	{
		// While the WasInspectedFilter filter is active, the row is queued once for a later
		// refresh instead of being recomputed now.
		if (_control.hasFilterValueForColumn("WasInspectedFilter"))
		{
			if (!this._rowsToRefreshWasInscpectedFilter.contains(selectedRow))
			{
				this._rowsToRefreshWasInscpectedFilter.add(selectedRow);
			}
		}
		else
		{
			refreshSeletedPositionFilterColumnValue(selectedRow);
		}
	}
	
	protected void rememberSelectedRow()
	{
		List<DataRow> selectedRows = _control.getSelectedItems();


		// With no selection this stores null, and restoreSelectedRow then does nothing.
		_selectedRow = !selectedRows.isEmpty() ? selectedRows.get(0) : null;
	}
	
	protected void restoreSavedRewriteEntityValues()
	{
		// The count is restored only if one was saved; clearing the saved value makes a second
		// call a no-op.
		if (_savedRewriteEntityValuesDisableCount > 0)
		{
			_rewriteEntityValuesDisableCount = _savedRewriteEntityValuesDisableCount;
			_savedRewriteEntityValuesDisableCount = 0;
		}
	}
	
	protected void restoreSelectedRow(boolean handleSelectedProduct) throws Exception
	{
		if (_selectedRow != null)
		{			
			IDataSource dataSource = this._control.getDataSource();

			// Without a data source the remembered row is kept for a later attempt.
			if (dataSource != null)
			{
				dataSource.clearSelectedItems();
				dataSource.addSelectedItem(_selectedRow);
				
				_selectedRow = null;

				if (handleSelectedProduct)
				{
					this.handleSelectedProduct();
				}
			}
		}
	}
	
	/**
	 * Przepisuje wartosc upustu na selectowany wiersz.
	 */
	protected void rewriteDiscountPercent(BasicDocumentLine line, DataRow selectedRow) 
			throws Exception
	{
		// A null discount on the line writes null to the row.
		BigDecimal discountPercentInFraction = null;
		
		//Pobieram procent upustu z pozycji dokumentu
		BigDecimal discountPercent = line.getDiscountPercent();
		
		if (discountPercent != null)
		{
			//Przeliczam procent upustu na postać ułamkową
			discountPercentInFraction = discountPercent.divide(DocumentMath.Hundred,
					4, RoundUtils.Round);
		}
		
		//Odświeżam wartość upustu +/-
		selectedRow.setValue(_indexTable[14], 
				discountPercentInFraction);
	}
	
	/**
	 * Copies one edited column of the first selected row into the document's selected line; an
	 * empty selection or an unknown mapping does nothing.
	 */
	protected void rewriteEntityValues(String changedColumnMapping) throws Exception
	{
		BasicDocumentLineEx line = this._document.getSelectedLine();
		
		List<DataRow> rows = _control.getSelectedItems();
		
		if (!rows.isEmpty())
		{
			DataRow selectedRow = rows.get(0);
			
			//Odswiezam Wartosc Ilosc
			if (changedColumnMapping.equals("Quantity"))
			{
				rewriteQuantity(line, selectedRow);	
			}
			//Odswiezam Cene
			else if(changedColumnMapping.equals("Price"))
			{		
				BigDecimal price = selectedRow.getValueAsReal(_indexTable[16]);
				
				line.setPrice(price);
				
				line.persistBaseEntityValues();
				
				line.calculateDocumentValues();
				
				this.refreshListAdapter();
			}
			
			//Odswiezam Wartosc promocji
			else if (changedColumnMapping.equals("IsInPromotion"))
			{
				Integer isInPromotion = selectedRow.getValueAsInt(_indexTable[21]);
				
				isInPromotion = isInPromotion == null ? 0 : isInPromotion;
				
				line.setIsInPromotion(isInPromotion);
				
				this.refreshListAdapter();
			}
			//Flaga mówiąca czy mogę edytować
			else if(changedColumnMapping.equals("IsEditable"))
			{
				Integer value = selectedRow.getValueAsInt(_indexTable[19]);

				value = value == null ? 0 : value;

				line.setIsQuantityEditable(value);

				this.refreshListAdapter();
			}
			else if(changedColumnMapping.equals("EditFromRestriction"))
			{
				Integer value = selectedRow.getValueAsInt(_indexTable[20]);

				value = value == null ? 0 : value;

				line.setIsEditFromRestriction(value);

				this.refreshListAdapter();
			}
			//Odswiezam Indeks
			else if(changedColumnMapping.equals("ProductId"))
			{
				Integer productId = selectedRow.getValueAsInt(_indexTable[29]);
				
				productId = productId == null ? 0 : productId;
				
				line.setProductId(productId);
				
				this.refreshListAdapter();
			}
			//Odswiezam definicje progu warunku promocji
			else if(changedColumnMapping.equals("SalesPromotionConditionThresholdDefinitionId"))
			{
				Integer salesPromotionConditionThresholdDefinitonId = selectedRow.getValueAsInt(_indexTable[33]);
						
				line.setSalesPromotionConditionThresholdDefinitionId(salesPromotionConditionThresholdDefinitonId);
				
				this.refreshListAdapter();
			} //Odswiezam Jednostke
			else if(changedColumnMapping.equals("UnitId"))
			{
				Integer value = selectedRow.getValueAsInt(_indexTable[35]);
				
				// A null unit id is ignored, so the line keeps its unit; other id columns fall
				// back to 0 instead.
				if(value != null)
				{
					line.setUnitId(value);
					
					this.refreshListAdapter(); 
				}
			} //Odswiezam wartosc w magazynie
			else if(changedColumnMapping.equals("Unit"))
			{
				BigDecimal value = selectedRow.getValueAsReal(_indexTable[38]);
				
				// A missing inventory quantity is stored as zero.
				if (value == null) value = BigDecimal.ZERO;
				
				line.setQuantityInInventory(value);
				line.persistBaseEntityValues();
				
				this.refreshListAdapter(); 
			}
		}
	}
}
