/*
 * Coordinates the client, sales promotion and supplier combo boxes of a document wizard step, plus
 * an optional second supplier combo box. The constructor reads the document from the container's
 * static data, and afterInitializeChildren then looks the controls up by component id, configures
 * refreshing and attaches listeners to client and sales promotion. A client selection is reported
 * to its component, and the supplier list is refreshed only if that changes the selected sales
 * promotion; a sales promotion selection refreshes both client and supplier. After each supplier
 * refresh its items are copied into the second supplier list, and two flags keep the handlers from
 * retriggering each other.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.IComboBox;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ObservableActionType;

public class BasicDocumentPreHeaderWizardStepExtension extends BaseComponentCustomExtension
{
	private static final int ClientIdentifier = 6733;
	
	private static final int SalesPromotionListIdentifier = 6643;
	
	private static final int SupplierIdentifier = 17741;
	
	/**
	 * Optional component: when the container has none with this id, _supplierFromListPosition
	 * stays null and copying the supplier items is skipped.
	 */
	private static final int SupplierFromListPositionIdentifier = 17749;
	
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	
	private IComboBox _salesPromotion;
	
	private ComboBox _supplier;
	
	private ComboBox _supplierFromListPosition;
	
	private ComponentObjectMediator _clientMediator;
	
	/**
	 * Read once in the constructor; afterInitializeChildren uses it to decide whether the second
	 * supplier list allows clearing.
	 */
	private Document _document;
	
	private ComponentObjectMediator _salesPromotionMediator;
	
	private ComponentObjectMediator _supplierMediator;
	
	private OnSelectedChanged _clientSelectedChanged;
	
	private OnSelectedChanged _salesPromotionSelectedChanged;
	
	private boolean _isRefreshing;
	
	/**
	 * Set while the client component processes its Selected and ValueChanged actions. A sales
	 * promotion change fired during that time is ignored, because handleClientSelected compares
	 * the promotion before and after and decides on the supplier refresh itself.
	 */
	private boolean _disableHandlingSelectionChanged;

	public BasicDocumentPreHeaderWizardStepExtension(IComponent component) throws LibraryException
	{
		super(component);
	    	    
		// Runs before afterInitializeChildren, which reads _document.
		this.findDocumentEntity();
		
		this._clientSelectedChanged = new OnSelectedChanged()
		{
			@Override
			public void selectedChanged()
				throws Exception
			{
				handleClientSelected();
			}
		};
		
		this._salesPromotionSelectedChanged = new OnSelectedChanged()
		{
			@Override
			public void selectedChanged()
				throws Exception
			{
				handleSalesPromotionSelected();
			}
		};
	}
	
	@Override
	public void afterAction(EntityData entityData, int actionTypeId) throws Exception
	{
		
	}
	
	@Override
	public void afterInitialization() throws Exception
	{
	}
	
	@Override
	public void afterInitializeChildren() throws Exception
	{
		if (this._component != null)
		{
			IContainer container = this._component.getContainer();
			
			this._clientMediator = container.getOriginalComponent(BasicDocumentPreHeaderWizardStepExtension.ClientIdentifier).getComponentObjectMediator();
			
			ComboBox client = (ComboBox)this._clientMediator.getObject();
			client.getManager().setRefreshInBackground(false);
			client.getManager().setCanBeRefreshed(true);
			
			this._salesPromotionMediator = container.getOriginalComponent(BasicDocumentPreHeaderWizardStepExtension.SalesPromotionListIdentifier).getComponentObjectMediator();
			this._salesPromotion = (IComboBox)this._salesPromotionMediator.getObject();
			
			this._supplierMediator = container.getOriginalComponent(BasicDocumentPreHeaderWizardStepExtension.SupplierIdentifier).getComponentObjectMediator();
			this._supplier = (ComboBox) this._supplierMediator.getObject();
			this._supplier.getManager().setRefreshInBackground(false);
			this._supplier.getManager().setCanBeRefreshed(true);
			
			IComponent supplierComponentFromListPosition = container.getOriginalComponent(BasicDocumentPreHeaderWizardStepExtension.SupplierFromListPositionIdentifier);
			if (supplierComponentFromListPosition != null)
			{
				ComponentObjectMediator supplierMediatorFromListPosition = 
					supplierComponentFromListPosition.getComponentObjectMediator();
				
				this._supplierFromListPosition = (ComboBox)supplierMediatorFromListPosition.getObject();
				if (this._supplierFromListPosition != null)
				{
					this._supplierFromListPosition.getManager().setCanBeRefreshed(true);
					
					// Clearing is turned off when the document reports supplier inventory state
					// and narrowing or state verification.
					boolean enabled = !this._document.isSupplierInventoryStateAndNarrowingOrStateVerification();
					
					this._supplierFromListPosition.setEnableClear(enabled);
				}
			}
			
			if (this._salesPromotion != null)
			{
				this._salesPromotion.getManager().setRefreshInBackground(false);
				
				// The selected-changed collection is cleared before the handler is added, so this
				// handler replaces whatever was registered there instead of joining it.
				this._salesPromotion.clearSelectedChangedCollection();
				this._salesPromotion.addOnSelectedChanged(this._salesPromotionSelectedChanged);
			}	
					
			client.clearSelectedChangedCollection();
			client.addOnSelectedChanged(this._clientSelectedChanged);
		}
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData entityData, Action action) throws Exception
	{
		
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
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
	protected void handleClientSelected()
			throws Exception
	{
		ArrayList<Integer> actionTypeIds = new ArrayList<Integer>();
		
		actionTypeIds.add(ObservableActionType.Selected.getValue());
		actionTypeIds.add(ObservableActionType.ValueChanged.getValue());
				
		// The promotion value is captured before the client actions run, because processing them
		// can change the promotion selection.
		Object previousValue = null;
				
		if (this._salesPromotion != null)
		{
			previousValue = this._salesPromotion.getSelectedValue();
		}
		
		this._disableHandlingSelectionChanged = true;
		
		this._clientMediator.getComponent().onActionsDone(actionTypeIds);
		
		this._disableHandlingSelectionChanged = false;
		
		if (this._salesPromotion != null)
		{
			Object currentValue = this._salesPromotion.getSelectedValue();
			
			// Refresh only when the promotion selection changed. For example, null before and a
			// value after refreshes; null on both sides, or equal values on both sides, does not.
			if (currentValue != null || previousValue != null)
			{
				if (previousValue == null || !previousValue.equals(currentValue))
				{
					if (!this._isRefreshing)
					{
						this._isRefreshing = true;
						
						this._supplierMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
						
						if (this._supplierFromListPosition != null)
						{
							// Copies the refreshed supplier items into the list-position supplier
							// so both offer the same choices.
							this._supplierFromListPosition.getManager().getDataSource().setItems(this._supplier.getManager().getDataSource().getItems());
						}	
					
						this._isRefreshing = false;
					}
				}
			}
		}
	}
	
	protected void handleSalesPromotionSelected()
			throws Exception
	{
		// Ignored while handleClientSelected is processing the client actions.
		if (!this._disableHandlingSelectionChanged)
		{
			ArrayList<Integer> actionTypeIds = new ArrayList<Integer>();
			
			actionTypeIds.add(ObservableActionType.Selected.getValue());
			actionTypeIds.add(ObservableActionType.ValueChanged.getValue());
				
			this._salesPromotionMediator.getComponent().onActionsDone(actionTypeIds);
			
			if (!this._isRefreshing)
			{
				this._isRefreshing = true;
				
				// A client selection change raised by this refresh finds _isRefreshing set and
				// skips its own supplier refresh.
				this._clientMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
				this._supplierMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
				
				if (this._supplierFromListPosition != null)
				{
					this._supplierFromListPosition.getManager().getDataSource().setItems(this._supplier.getManager().getDataSource().getItems());
				}	
				
				this._isRefreshing = false;
			}
		}
		
		
	}
	
	/**
	 * Looks for a BasicDocument in the container's static component data first and falls back to a
	 * Document.
	 */
	private void findDocumentEntity() throws LibraryException
	{
		EntityData baseSteps = this._component.getContainer().getContainerComponent().getStaticComponentData();

		this._document = (BasicDocument)baseSteps.getFirstElement(BasicDocumentEntity);

		if (this._document == null)
		{
			this._document = (Document)baseSteps.getFirstElement(DocumentEntity);
		}
	}
}
