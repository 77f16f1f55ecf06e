/*
 * Ties two combo boxes on a container together so that a selection in either one refreshes the
 * other. afterInitializeChildren looks both controls up by component id, turns off background
 * refresh and registers a selected-changed listener on each. Those listeners are built in the
 * constructor and call handleClientSelected or handleSalesPromotionSelected. Each handler first
 * reports Selected and ValueChanged to the component whose value changed, then runs Refresh on the
 * opposite component, while the shared _isRefreshing flag keeps that refresh from bouncing back.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ObservableActionType;

public class BasicDocumentPreHeaderMainPanelExtension extends BaseComponentCustomExtension
{
	/**
	 * Container component id used to find the client combo box;
	 * SalesPromotionListQuantityDocumentIdentifier plays the same role for the sales promotion
	 * combo box.
	 */
	private static final int ClientQuantityDocumentIdentifier = 26734;
	
	private static final int SalesPromotionListQuantityDocumentIdentifier = 59937;
	
	private ComboBox _client;
	
	private ComboBox _salesPromotion;
	
	private ComponentObjectMediator _clientMediator;
	
	private ComponentObjectMediator _salesPromotionMediator;
	
	private OnSelectedChanged _clientSelectedChanged;
	
	private OnSelectedChanged _salesPromotionSelectedChanged;
	
	/**
	 * True only while a handler is running Refresh on the other combo box. A selection change
	 * raised by that refresh sees the flag set and skips its own refresh, so the two controls do
	 * not keep refreshing each other.
	 */
	private boolean _isRefreshing;
	
	public BasicDocumentPreHeaderMainPanelExtension(IComponent component)
	{
		super(component);
		
		// The listeners are created here but attached only in afterInitializeChildren, so no
		// selection event reaches a handler before both controls have been looked up.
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
			
			this._clientMediator = container.getOriginalComponent(BasicDocumentPreHeaderMainPanelExtension.ClientQuantityDocumentIdentifier).getComponentObjectMediator();
			if (this._clientMediator != null)
			{
				this._client = (ComboBox)this._clientMediator.getObject();
			
				if (this._client != null)
				{
					// The client is made refreshable because handleSalesPromotionSelected runs
					// Refresh on its component.
					this._client.getManager().setRefreshInBackground(false);
					this._client.getManager().setCanBeRefreshed(true);
				}
			}
			
			this._salesPromotionMediator = container.getOriginalComponent(BasicDocumentPreHeaderMainPanelExtension.SalesPromotionListQuantityDocumentIdentifier).getComponentObjectMediator();
			if (this._salesPromotionMediator != null)
			{
				this._salesPromotion = (ComboBox)this._salesPromotionMediator.getObject();
			}
			
			if (this._salesPromotion != null)
			{
				this._salesPromotion.getManager().setRefreshInBackground(false);
				
				// The selected-changed collection is cleared before the handler is added, so this
				// handler replaces whatever was registered there instead of joining it.
				this._salesPromotion.clearSelectedChangedCollection();
				this._salesPromotion.addOnSelectedChanged(this._salesPromotionSelectedChanged);
			}
			
			// The client listener is attached only when the client combo box was found, which also
			// means _clientMediator is set whenever handleClientSelected runs.
			if (this._client != null)
			{
				this._client.clearSelectedChangedCollection();
				this._client.addOnSelectedChanged(this._clientSelectedChanged);
			}
		}
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	
	}
	
	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
		throws Exception
	{
		return null;
	}
	
	@Override
	public void beforeAction(EntityData entityData, Action action)
		throws Exception
	{
	
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
		throws Exception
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
				
		// The change is reported to the client component first, so its own observers react before
		// the sales promotion list is refreshed.
		this._clientMediator.getComponent().onActionsDone(actionTypeIds);
				
		// Skipped when this call was itself raised by the Refresh that
		// handleSalesPromotionSelected runs on the client.
		if (!this._isRefreshing)
		{
			this._isRefreshing = true;
			
			if (this._salesPromotionMediator != null)
			{
				this._salesPromotionMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
			}
		
			this._isRefreshing = false;
		}
	}
	
	protected void handleSalesPromotionSelected()
		throws Exception
	{
		ArrayList<Integer> actionTypeIds = new ArrayList<Integer>();
		
		actionTypeIds.add(ObservableActionType.Selected.getValue());
		actionTypeIds.add(ObservableActionType.ValueChanged.getValue());
			
		this._salesPromotionMediator.getComponent().onActionsDone(actionTypeIds);
		
		if (!this._isRefreshing)
		{
			this._isRefreshing = true;
			
			if (this._clientMediator != null)
			{
				this._clientMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
			}
		
			this._isRefreshing = false;
		}
	}
}
