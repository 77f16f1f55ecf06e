/*
 * Binds a MultiRowList of promotion gift benefits to the SalesPromotionGiftBenefit objects of the
 * component's BasicDocument, so that quantity or checkbox edits in a row are clamped and written
 * back to the matching benefit. The constructor indexes the document's benefits by definition id
 * in a map that the row-change listener, the selection listener and both menu handlers read.
 * afterInitialization builds the control, the info labels and the listeners, and
 * afterInitializeChildren attaches the two menu handlers, which use the control and so must run
 * after it exists. Whether the document reports an invalid restriction definition decides decimal
 * versus integer quantities and whether rows are edited by quantity or by checkbox.
 */
package mobile.touch.component.extension;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import zallatia.common.FieldType;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;

import neon.core.R;
import neon.core.component.ObservableActionType;

/**
 * Granted gift benefits list extension class.
 */
public class GrantedGiftBenefitsListExtension extends PromotedProductListExtension
{
	/**
	 * Entity descriptors used by the constructor to find the document in the static component
	 * data, trying BasicDocument first and Document second.
	 */
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	/**
	 * Default two-line hint that setupMessage puts in the info labels when the document supplies
	 * no message; the first line is rendered bold.
	 */
	private static final String BottomInfoText1 = Dictionary.getInstance().translate("bfce44e4-8983-4d47-94d7-d83d10b7e138", "Możesz dowolnie modyfikować benefity", ContextType.UserMessage);
	private static final String BottomInfoText2 = Dictionary.getInstance().translate("999c6786-4439-47c9-a052-c0e3eba1023b", "do maksymalnego poziomu wyliczonego przez system", ContextType.UserMessage);
	/**
	 * Toast texts for the over-maximum and below-minimum clamps in updateGrantedBenefitValue.
	 */
	private static final String CalculatedBenefitsChangeText = Dictionary.getInstance().translate("d0239e1a-567e-491f-b83e-347c349f9e45", "Podano ilość większą niż maksymalna", ContextType.UserMessage);
	private static final String CalculatedBenefitsMinChangeText = Dictionary.getInstance().translate("5bbcae37-19b8-4045-910b-dd351838dbd3", "Podano ilość mniejszą niż minimalna", ContextType.UserMessage);
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	/**
	 * Scaled padding put above the first info label and below the second, so the two labels frame
	 * a single block.
	 */
	private static final int LabelPadding = DisplayMeasure.getInstance().scalePixelLength(7);
	/**
	 * Component ids looked up in the container by afterInitializeChildren to reach the two menu
	 * items.
	 */
	private static final int RevertMaxValuesMenuItemId = 53652;
	private static final int DeleteBenefitsMenuItemId = 114271;
	/**
	 * Delay in milliseconds before the below-minimum toast is shown; another clamp within this
	 * window restarts it.
	 */
	private static final long TimerValue = 500;
	/**
	 * Column holding the benefit definition id, which is the key into _benefits.
	 */
	private static final String DefinitionId = "SalesPromotionGiftBenefitDefinitionId";
	
	/**
	 * Passed to the control as its default numeric value, so the value is null.
	 */
	private final BigDecimal DefaultNumericValue = null;
	/**
	 * Posts the delayed below-minimum toast on the looper of the thread that created this
	 * extension.
	 */
	private final Handler _handler = new Handler();
	protected MultiRowList _control;
	
	/**
	 * True while updateGrantedBenefitValue writes into the row, so _dataRowChanged ignores the
	 * changes it causes itself instead of re-entering.
	 */
	private boolean _blockCalculateBenefits;
	private BasicDocument _document;
	/**
	 * Benefits keyed by definition id, filled once in the constructor; a later benefit with the
	 * same id replaces the earlier one, and the map stays empty when no document is found.
	 */
	private Map<Integer, SalesPromotionGiftBenefit> _benefits;
	private Label _infoLabelFirstLine;
	private Label _infoLabelSecondLine;
	/**
	 * Toasts are created lazily on the first clamp and reused afterwards.
	 */
	private Toast _valueLessThanMinToast;
	private Toast _valueOverMaxToast;
	
	/**
	 * Zeroes every editable row: the grid's SelectedValue and the benefit's user quantity are both
	 * set to zero, and the benefit is flagged as changed by the user.
	 */
	private View.OnClickListener _deleteBenefitsMenuItemPressed = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DataRowCollection dataRows = _control.getDataSource().getDataRowCollection();
			
			try
			{
				// Column indexes are resolved once before the loop and reused for every row.
				Integer isEditableIdx = dataRows.getColumnIndex("IsEditable");
				Integer definitionIdIdx = dataRows.getColumnIndex(DefinitionId);
				Integer selectedValueIdx = dataRows.getColumnIndex("SelectedValue");
				
				for (DataRow row : dataRows)
				{
					Boolean isRowEditable = row.getValueAsBoolean(isEditableIdx);
					
					if (isRowEditable)
					{
						Integer salesPromotionGiftBenefitDefinitionId = row.getValueAsInt(definitionIdIdx);
						SalesPromotionGiftBenefit selectedBenefit = _benefits.get(salesPromotionGiftBenefitDefinitionId);
						
						// Row and benefit are updated together so that the grid and the benefit
						// object show the same quantity.
						row.setValue(selectedValueIdx, BigDecimal.ZERO);
						selectedBenefit.setUserModifiedQuantity(BigDecimal.ZERO);
						selectedBenefit.setWasChangedByUser(true);
					}					
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			
			// Kept in a separate try so the document's user-defined quantities are still cleared,
			// and the adapter still refreshed, when the row loop fails partway.
			try
			{
				GrantedGiftBenefitsListExtension.this._document.clearUserDefinedGiftBenefitsQuantities();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			
			DataTableAdapter adapter = _control.getCustomAdapter();
			
			// Clearing the selection and notifying the adapter redraws the grid with the new
			// values and no row selected.
			adapter.clearSelection();
			adapter.clearSelectedItemIds();
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Restores each editable row to its computed amount, copying the Value column into
	 * SelectedValue and setting the benefit's user quantity to null; unlike delete, it does not
	 * flag the benefit as changed by the user. Example: Value 3, SelectedValue 1 becomes
	 * SelectedValue 3.
	 */
	private View.OnClickListener _revertMaxMenuItemPressed = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			DataRowCollection dataRows = _control.getDataSource().getDataRowCollection();
			
			try
			{
				Integer isEditableIdx = dataRows.getColumnIndex("IsEditable");
				Integer definitionIdIdx = dataRows.getColumnIndex(DefinitionId);
				Integer valueIdx = dataRows.getColumnIndex("Value");
				Integer selectedValueIdx = dataRows.getColumnIndex("SelectedValue");
					
				for (DataRow row : dataRows)
				{
					Boolean isRowEditable = row.getValueAsBoolean(isEditableIdx);
					
					if (isRowEditable)
					{
						Integer salesPromotionGiftBenefitDefinitionId = row.getValueAsInt(definitionIdIdx);
						SalesPromotionGiftBenefit selectedBenefit = _benefits.get(salesPromotionGiftBenefitDefinitionId);
						BigDecimal quantity = row.getValueAsReal(valueIdx);
						
						row.setValue(selectedValueIdx, quantity);
						selectedBenefit.setUserModifiedQuantity(null);
					}
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			
			try
			{
				GrantedGiftBenefitsListExtension.this._document.clearUserDefinedGiftBenefitsQuantities();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			
			DataTableAdapter adapter = _control.getCustomAdapter();
			
			adapter.clearSelection();
			adapter.clearSelectedItemIds();
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Posted by showLessThanMinValueMessage; if showing the toast throws, any pending repeat is
	 * removed before the exception is reported.
	 */
	private final Runnable _runnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if (_valueLessThanMinToast != null)
				{
					_valueLessThanMinToast.show();
				}
			}
			catch (Exception ex)
			{
				_handler.removeCallbacks(_runnable);
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	/**
	 * Constructor.
	 * @param component Component.
	 */
	public GrantedGiftBenefitsListExtension(IComponent component)
	{
		super(component);
		
		// Created before the try so the map exists, possibly empty, even when the document lookup
		// fails.
		this._benefits = new HashMap<Integer, SalesPromotionGiftBenefit>();
		
		try
		{
			EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();
			this._document = (BasicDocument) entityData.getFirstElement(BasicDocumentEntity);
			
			// Fallback: a Document element is used only if it is a BasicDocument subtype;
			// otherwise _document stays null and no benefits are loaded.
			if (this._document == null)
			{
				Document document = (Document) entityData.getFirstElement(DocumentEntity);
				
				if (document instanceof BasicDocument)
				{
					this._document = (BasicDocument) document;
				}				
			}
			
			if (this._document != null)
			{
				List<SalesPromotionGiftBenefit> benefits = null;
				SalesPromotionBenefitRestrictionDefinition invalidRestrictionDefinition = this._document.getInvalidRestrictionDefinition();
				
				// Without an invalid restriction, the document's own benefits list is used; with
				// one, the list from getGiftBenefitsCopy is used instead.
				if (invalidRestrictionDefinition == null)
				{
					benefits = this._document.getGiftBenefits();
				}
				else
				{
					benefits = this._document.getGiftBenefitsCopy();
				}
				
				for (SalesPromotionGiftBenefit benefit : benefits)
				{
					this._benefits.put(benefit.getSalesPromotionGiftBenefitDefinitionId(), benefit);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	/**
	 * Executed after initialization.
	 * @throws Exception Exception.
	 */
	@Override
	public void afterInitialization() throws Exception
	{
		super.afterInitialization();
		
		if (this._component != null)
		{
			// Must come first: setupControl assigns _control, which every following line uses, and
			// creates the info labels.
			this.setupControl();
			
			this._control.setOnSelectedChanged(this._selectedChanged);
			this._control.setDataRowChanged(this._dataRowChanged);
			
			this._control.setDefaultNumericValue(this.DefaultNumericValue);
			this._control.setDisableFastClicking(false);
			this._control.setKeyboardAlwaysVisible(true);
			
			// The control's context is cast to IActivity so that its home menu item can be hidden.
			IActivity activity = (IActivity) this._control.getContext();			
	        activity.setHideHomeMenuItem(true);
			
			if (this._document != null)
			{
				// Column layout and input type depend on the document's restriction state, so they
				// are set only when a document was found.
				this.setupColumns();
				
				SalesPromotionBenefitRestrictionDefinition invalidRestrictionDefinition = this._document.getInvalidRestrictionDefinition();
	        	// Decimal keyboard input only without an invalid restriction, matching the
	        	// Decimal/Int type that setupColumns gives SelectedValue.
	        	this._control.getFakeTextBox().setIsDecimal(invalidRestrictionDefinition == null);
			}
		}
	}
	
	/**
	 * Executed after children are initialized.
	 */
	@Override
	public void afterInitializeChildren()
	{
		// Each menu item is found by its component id and its mediator object is cast to MenuItem
		// before the handler is attached.
		IComponent component = this._component.getContainer().getOriginalComponent(RevertMaxValuesMenuItemId);
		ComponentObjectMediator mediator = component.getComponentObjectMediator();
		
		MenuItem revertMaxMenuItem = (MenuItem) mediator.getObject();
		revertMaxMenuItem.setOnClickListener(this._revertMaxMenuItemPressed);
		
		component = this._component.getContainer().getOriginalComponent(DeleteBenefitsMenuItemId);
		mediator = component.getComponentObjectMediator();
		
		MenuItem deleteBenefitsMenuItem = (MenuItem) mediator.getObject();
		deleteBenefitsMenuItem.setOnClickListener(this._deleteBenefitsMenuItemPressed);
	}
	
	/**
	 * Method called before registered actions are executed.
	 * @param actionTypeIds Registered action type ids.
	 * @throws Exception Exception.
	 */
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception 
	{
		// A Click action is replaced by prepareData on a new Click Action and the base class is
		// not called; any other action set goes to the base implementation.
		if (actionTypeIds.contains(ObservableActionType.Click.getValue()))
		{
			Action action = new Action(ObservableActionType.Click.getValue());
			this.prepareData(action);
		}
		else
		{
			super.beforeOnActionsDone(actionTypeIds);
		}
	}
	
	/**
	 * Chooses the text of the two info labels. An argument of 2 takes the document's restriction
	 * unit error, and any other value (setupControl passes 0) takes the benefits amount warning
	 * summary. A null message shows the default bold hint across both labels; otherwise the first
	 * label is hidden and the message goes into the second.
	 */
	public void setupMessage(int benefitRestriction) throws Exception
	{
		CharSequence message;
		
		// 2 selects the restriction unit error message
		if (benefitRestriction == 2)
		{
			message = this._document.getRestrictionUnitError();
		}
		else
		{
			message = this._document.getBenefitsAmountWarningSummaryStatement();
		}
		
		if (message == null)
		{
			this._infoLabelFirstLine.setVisible(true);
			SpannableString spanString = new SpannableString(BottomInfoText1);
			spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
			this._infoLabelFirstLine.setText(spanString);
			this._infoLabelSecondLine.setText(BottomInfoText2);
		}
		else
		{
			this._infoLabelFirstLine.setVisible(false);
			this._infoLabelSecondLine.setText(message);
		}
	}
	
	/**
	 * Works on the first selected row only and does nothing with no selection. Check mode is
	 * chosen only when the document has an invalid restriction of type DifferentBenefitsCount.
	 */
	protected void handleSelectedProduct() throws Exception
	{
		boolean isCheckMode = false;
		
		List<DataRow> selectedRows = this._control.getSelectedItems();
		
		if (selectedRows != null && selectedRows.isEmpty() == false)
		{
			DataRow selectedRow = selectedRows.get(0);
			
			SalesPromotionBenefitRestrictionDefinition invalidRestrictionDefinition = this._document.getInvalidRestrictionDefinition();
			
			if (invalidRestrictionDefinition != null)
			{
				SalesPromotionBenefitRestrictionType benefitRestrictionType = invalidRestrictionDefinition.getSalesPromotionBenefitRestrictionType();
				
				if (benefitRestrictionType.equals(SalesPromotionBenefitRestrictionType.DifferentBenefitsCount))
				{
					isCheckMode = true;
				}
			}
			
			this.updateGrantedBenefitValue(selectedRow, isCheckMode);
		}
	}
	
	/**
	 * Sets column visibility, editability and SelectedValue type from the document's invalid
	 * restriction. With none, or with BenefitsCount, the checkbox is hidden and the quantity is
	 * editable; with DifferentBenefitsCount, the checkbox is shown and the quantity becomes
	 * read-only, so the user picks benefits by checkbox.
	 */
	protected void setupColumns() throws Exception
	{
		IColumnInfo checkBoxColumn = this._control.findColumn("CheckValue");
    	IColumnInfo quantityUnitColumn = this._control.findColumn("QuantityUnit");
    	IColumnInfo SelectedQuantityColumn = this._control.findColumn("SelectedValue");
    	
    	boolean checkBoxColumnVisible = false;
    	boolean quantityUnitColumnVisible = true;
    	boolean selectedQuantityColumnVisible = true;
    	boolean isQuantityEditable = true;
    	
		SalesPromotionBenefitRestrictionDefinition restrictionDefinition = this._document.getInvalidRestrictionDefinition();
		
		if (restrictionDefinition != null)
		{
			SalesPromotionBenefitRestrictionType benefitRestrictionType = restrictionDefinition.getSalesPromotionBenefitRestrictionType();
			
			// Restriction types not listed here keep the defaults set above.
			switch (benefitRestrictionType)
			{
				case BenefitsCount:
					checkBoxColumnVisible = false;
					quantityUnitColumnVisible = true;
					selectedQuantityColumnVisible = true;				
		    		isQuantityEditable = true;
					break;
					
				case DifferentBenefitsCount:
					checkBoxColumnVisible = true;
					quantityUnitColumnVisible = true;
					selectedQuantityColumnVisible = true;				
		    		isQuantityEditable = false;
					break;
			}
		}
    	
		checkBoxColumn.setIsHidden(checkBoxColumnVisible == false);
		quantityUnitColumn.setIsHidden(quantityUnitColumnVisible == false);
		
		SalesPromotionBenefitRestrictionDefinition invalidRestrictionDefinition = this._document.getInvalidRestrictionDefinition();
		// Int when an invalid restriction exists, matching the integer values that
		// updateGrantedBenefitValue writes back after clamping.
		SelectedQuantityColumn.setFieldType(invalidRestrictionDefinition == null ? FieldType.Decimal : FieldType.Int);
		
    	SelectedQuantityColumn.setIsHidden(selectedQuantityColumnVisible == false);
    	SelectedQuantityColumn.setIsEditable(isQuantityEditable);
    	
    	// Columns and adapter are refreshed so the new hidden, editable and type settings take
    	// effect.
    	this._control.refreshColumns();
    	this._control.refreshAdapter();
	}

	/**
	 * Setups and prepares control.
	 * @throws Exception Exception.
	 */
	protected void setupControl() throws Exception
	{
		// Views are built only on the first call; later calls only refresh the message.
		if (this._control == null)
		{
			ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
			this._control = (MultiRowList) mediator.getObject();
			
			VerticalSpacer stripe = new VerticalSpacer(this._control.getContext(), DividerStyle.TurquoiseBlue, 80);
			stripe.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));
			
			this._infoLabelFirstLine = new Label(this._control.getContext());
			this._infoLabelFirstLine.setTextColor(Color.BLACK);
			this._infoLabelFirstLine.setBackgroundColor(0xfffff7de);
			this._infoLabelFirstLine.setGravity(Gravity.CENTER);
			
			this._infoLabelFirstLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			this._infoLabelFirstLine.setPadding(0, LabelPadding, 0, 0);
			// Inserted at child indexes 0, 1 and 2 so the two labels and the stripe come before
			// the control's existing children.
			this._control.addView(this._infoLabelFirstLine, 0);
			
			this._infoLabelSecondLine = new Label(this._control.getContext());
			this._infoLabelSecondLine.setTextColor(Color.BLACK);
			this._infoLabelSecondLine.setBackgroundColor(0xfffff7de);
			this._infoLabelSecondLine.setGravity(Gravity.CENTER);
			
			this._infoLabelSecondLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			this._infoLabelSecondLine.setPadding(0, 0, 0, LabelPadding);
			this._control.addView(this._infoLabelSecondLine, 1);
			
			this._control.addView(stripe, 2);
		}
		
		// 0 selects the warning-summary path of setupMessage; this reads _document.
		this.setupMessage(0);
	}
	
	/**
	 * Clamps the row's entered quantity, or derives it from the checkbox, stores it on the
	 * matching benefit and copies the benefit's settlement prices and values back into the row.
	 * Only editable rows are handled, and _blockCalculateBenefits is held true while the row is
	 * written.
	 */
	protected void updateGrantedBenefitValue(DataRow selectedRow, boolean isCheckMode) throws Exception
	{
		this._blockCalculateBenefits = true;
		
		Boolean isRowEditable = selectedRow.getValueAsBoolean("IsEditable");
		
		if (isRowEditable)
		{
			Integer salesPromotionGiftBenefitDefinitionId = selectedRow.getValueAsInt(DefinitionId);
			SalesPromotionGiftBenefit selectedBenefit = this._benefits.get(salesPromotionGiftBenefitDefinitionId);
			Integer quantityValue = selectedRow.getValueAsInt("Value");
			// Value is read as an int and wrapped as BigDecimal; it is used only in check mode.
			BigDecimal quantity = (quantityValue == null ? null : new BigDecimal(quantityValue));
			BigDecimal modifiedQuantity = selectedRow.getValueAsReal("SelectedValue");
			Boolean isChecked = selectedRow.getValueAsBoolean("CheckValue");
			BigDecimal maxQuantity = selectedBenefit.getMaxQuantity();
			BigDecimal minQuantity = selectedBenefit.getMinQuantity();
			
			if (isCheckMode == false)
			{
				// An emptied quantity cell becomes zero and is not checked against the minimum.
				if (modifiedQuantity == null)
				{
					modifiedQuantity = BigDecimal.ZERO;
				}
				else
				{
					// Example: max 5, entered 8 gives 5, written back to the cell as 5, or as int
					// 5 when an invalid restriction exists; the over-maximum toast is shown at
					// once.
					if (modifiedQuantity.compareTo(maxQuantity) > 0)
					{
						modifiedQuantity = maxQuantity;
						SalesPromotionBenefitRestrictionDefinition invalidRestrictionDefinition = this._document.getInvalidRestrictionDefinition();
						selectedRow.setValue("SelectedValue", modifiedQuantity == null ? null : (invalidRestrictionDefinition == null ? modifiedQuantity : modifiedQuantity.intValue()));
						
						this.showOverMaxValueMessage();
					}
					else
					{
						// Example: min 2, entered 1 gives 2; the below-minimum toast appears after
						// the delay.
						if (modifiedQuantity.compareTo(minQuantity) < 0)
						{
							modifiedQuantity = minQuantity;
							SalesPromotionBenefitRestrictionDefinition invalidRestrictionDefinition = this._document.getInvalidRestrictionDefinition();
							selectedRow.setValue("SelectedValue", modifiedQuantity == null ? null : (invalidRestrictionDefinition == null ? modifiedQuantity : modifiedQuantity.intValue()));
							
							this.showLessThanMinValueMessage();
						}
					}
				}
			}
			else
			{
				// In check mode a checked row takes its full Value and an unchecked row takes
				// zero, and the benefit is marked canceled. Example: Value 4 checked gives 4,
				// unchecked gives 0.
				modifiedQuantity = isChecked ? quantity : BigDecimal.ZERO;
				selectedBenefit.setIsCanceled(isChecked == false);
			}
			
			// The settlement prices and values are read from the benefit only after its user
			// quantity is set, then copied into the row.
			selectedBenefit.setUserModifiedQuantity(modifiedQuantity);
			
			selectedRow.setValue("SettlementNetPrice", selectedBenefit.getSettlementNetPrice());
			selectedRow.setValue("SettlementGrossPrice", selectedBenefit.getSettlementGrossPrice());
			selectedRow.setValue("SettlementNetValue", selectedBenefit.getSettlementNetValue());
			selectedRow.setValue("SettlementGrossValue", selectedBenefit.getSettlementGrossValue());
			selectedBenefit.setWasChangedByUser(true);
			
			this._control.refreshAdapter();
		}
		
		// Reset so later user edits reach the row-change listener again.
		this._blockCalculateBenefits = false;
	}
	
	/**
	 * Shows message that entered value is less than benefit's minimal quantity.
	 */
    @SuppressLint("ShowToast")
	private void showLessThanMinValueMessage()
    {
    	// Toast and its label view are built once and reused.
    	if (_valueLessThanMinToast == null)
    	{
    		_valueLessThanMinToast = Toast.makeText(_control.getContext(), "", Toast.LENGTH_SHORT);
    		_valueLessThanMinToast.setGravity(Gravity.CENTER, 0, 0);
    		
    		Label label = new Label(this._control.getContext());
        	
        	label.setText(CalculatedBenefitsMinChangeText);
        	label.setTextColor(Color.WHITE);
        	label.setBackgroundResource(R.drawable.toast_information);
        	label.setGravity(Gravity.CENTER);	

        	label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	
        	_valueLessThanMinToast.setView(label);
    	}
    	
    	// Removing the pending callback before posting restarts the delay, so quick successive
    	// below-minimum clamps produce a single toast.
    	_handler.removeCallbacks(_runnable);
    	_handler.postDelayed(_runnable, TimerValue);
    }
    
    /**
     * Builds the toast the same way as the below-minimum one, but shows it right away instead of
     * through the handler delay.
     */
    private void showOverMaxValueMessage()
    {
    	if (_valueOverMaxToast == null)
    	{
    		_valueOverMaxToast = Toast.makeText(_control.getContext(), "", Toast.LENGTH_SHORT);
    		_valueOverMaxToast.setGravity(Gravity.CENTER, 0, 0);
    		
    		Label label = new Label(this._control.getContext());
        	
        	label.setText(CalculatedBenefitsChangeText);
        	label.setTextColor(Color.WHITE);
        	label.setBackgroundResource(R.drawable.toast_information);
        	label.setGravity(Gravity.CENTER);	

        	label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        	
        	_valueOverMaxToast.setView(label);
    	}
    	
    	_valueOverMaxToast.show();
    }
    
	/**
	 * Handles selected changed event.
	 */
	private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{
			// Selecting a row runs the same update as an edit, with check mode taken from the
			// document's restriction type.
			handleSelectedProduct();
		}
	};
	
	/**
	 * Reacts only to SelectedValue and CheckValue changes made while no update is in progress. It
	 * updates the first selected row rather than the row argument; a CheckValue change runs check
	 * mode and a SelectedValue change runs the quantity path.
	 */
	private final IDataRowChanged _dataRowChanged = new IDataRowChanged()
	{   
		@Override
		public void changed(DataRow row, String columnName) throws Exception
		{
			if (_blockCalculateBenefits == false)
			{
				if (columnName.equals("SelectedValue") == true
					|| columnName.equals("CheckValue") == true)
				{
					List<DataRow> selectedRows = _control.getSelectedItems();
					
					if (selectedRows != null && selectedRows.isEmpty() == false)
					{
						DataRow selectedRow = selectedRows.get(0);
						boolean checkMode = columnName.equals("CheckValue");
						updateGrantedBenefitValue(selectedRow, checkMode);
					}
				}
			}
		}
	};
}
