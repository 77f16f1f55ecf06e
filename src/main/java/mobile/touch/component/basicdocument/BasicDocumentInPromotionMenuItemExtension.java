/*
 * Adds a menu item that limits the document's product list to rows whose IsInPromotion column
 * equals "1", but only while the document has a sales promotion selected. afterInitialization
 * attaches the click and label callbacks to the menu item. It then finds the product list, reads
 * the document from the container's static data, applies the filter if a promotion is already
 * selected, and caches the sibling selected-positions extension. This extension and the sibling
 * keep their filters exclusive: before applying its own filter, each one switches the other's off.
 * Filtering only happens when isSalesPromotionChanged reports a change against the promotion
 * definition id remembered in _salesPromotionDefinitionId.
 */
package mobile.touch.component.basicdocument;

import android.view.View;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;

public class BasicDocumentInPromotionMenuItemExtension extends BaseComponentCustomExtension
{
	/**
	 * Filter map key for the list column; isFilterOn tests whether it is present, and both
	 * setFilterOff and filterSelectedPositions clear it.
	 */
	private static final String IS_IN_PROMOTION_COLUMN_MAPPING = "IsInPromotion";
	/**
	 * Label used while the in-promotion filter is not active, and set directly by setFilterOff.
	 */
	private static final String FILTER_OFF_TEXT =  Dictionary.getInstance().translate("3c956cc6-2bd1-42c7-a05b-b410d3247938", "W promocji", ContextType.UserMessage);
	/**
	 * Label used while the filter is active; it shares its dictionary key with FILTER_ON_TEXT in
	 * BasicDocumentMenuItemExtension.
	 */
	private static final String FILTER_ON_TEXT =  Dictionary.getInstance().translate("ca958ee7-db76-47fe-8bb3-462b22bb096d", "Wszystkie pozycje", ContextType.UserMessage);

	/**
	 * Sibling selected-positions extension, found in afterInitialization or later by
	 * getDependentComponentExtension; it stays null when neither menu id resolves to a component.
	 */
	private BasicDocumentMenuItemExtension _dependentComponentExtension;
	private MultiRowList _listControl;
	private MenuItem _control;
	private BasicDocument _document;
	/**
	 * Promotion definition id seen at the last check; null means none has been recorded yet, so
	 * the first check that finds a promotion counts as a change.
	 */
	private Integer _salesPromotionDefinitionId;

	/**
	 * Container component ids; each list id and each menu id is paired with a fallback id that is
	 * tried when the first one yields no component.
	 */
	private static final int DOCUMENT_PRODUCT_LIST = 2561;
	private static final int QUANTITY_DOCUMENT_PRODUCT_LIST = 27119;
	private static final int SELECTED_ITEMS_MENU_IDENTIFIER = 2760;
	private static final int QUANTITY_DOCUMENT_SELECTED_ITEMS_MENU_IDENTIFIER = 27165;
	
	public BasicDocumentInPromotionMenuItemExtension(IComponent component) throws LibraryException
	{
		super(component);		
	}

	@Override
	public void afterAction(EntityData parameters, int actionType)
	{
	}

	@Override
	public void afterInitialization() throws Exception
	{		
		// With no component nothing is wired, and every field stays null.
		if (_component != null)
		{			
			ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
			_control = (MenuItem)componentObjectMediator.getObject();
			this.attachSelectedPositionsMenuItem();
			
			// The menu item calls _onGetName whenever it needs its label, and handleGetName
			// derives that label from the current filter state.
			_control.setOnGetName(this._onGetName);
						
			// The code that follows assumes one of the two list ids resolves to a component.
			IComponent listComponent  = _component.getContainer().getOriginalComponent(DOCUMENT_PRODUCT_LIST);
			
			if (listComponent == null)
			{
				listComponent = _component.getContainer().getOriginalComponent(QUANTITY_DOCUMENT_PRODUCT_LIST);
			}
			
			ComponentObjectMediator listComponentObjectMediator = listComponent.getComponentObjectMediator();
			_listControl = (MultiRowList)listComponentObjectMediator.getObject();
			// The document is the first BasicDocument element in the container component's static
			// data; it may be null, and the checks here and in filterSelectedPositions allow for
			// that.
			EntityData document = _component.getContainer().getContainerComponent().getStaticComponentData();
			_document = (BasicDocument)document.getFirstElement((EntityType.BasicDocument).getEntity());
			
			// A selected promotion is signalled by the flag value 1; only then is the filter
			// applied at startup.
			if (_document != null && _document.getIsSalesPromotionSelected() == 1)
			{
				this.filterList();
			}
			
			// Same two-id lookup as getDependentComponentExtension, done eagerly so the sibling is
			// cached before the first click.
			IComponent selectedPositionsMenuItemComponent  = _component.getContainer().getOriginalComponent(SELECTED_ITEMS_MENU_IDENTIFIER);
			if (selectedPositionsMenuItemComponent == null)
			{
				selectedPositionsMenuItemComponent = _component.getContainer().getOriginalComponent(QUANTITY_DOCUMENT_SELECTED_ITEMS_MENU_IDENTIFIER);
			}
			
			if (selectedPositionsMenuItemComponent != null)
			{
				_dependentComponentExtension = (BasicDocumentMenuItemExtension)selectedPositionsMenuItemComponent.getComponentCustomExtension();
			}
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
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
	{
		// Returning null leaves the component data unchanged.
		return null;
	}

	@Override
	public void beforeAction(EntityData parameters, Action action)
	{		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{		
	}

	/**
	 * Public entry point that runs the same change-gated filtering as a click on the menu item.
	 */
	public void filterList() throws Exception
	{
		filterSelectedPositions();
	}
	
	
	public MenuItem getControl()
	{
		return _control;
	}

	/**
	 * True only when the IsInPromotion key is in the list's filter map and the menu item is
	 * visible, so a hidden item never reports an active filter to the sibling.
	 */
	public boolean isFilterOn()
	{
		boolean result = _listControl.getFilterMap().containsKey(IS_IN_PROMOTION_COLUMN_MAPPING);
		return result && _control.isVisible();
	}

	@Override
	public boolean isReplaceAction(int actionType)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData parameters, int actionType)
	{		
	}

	/**
	 * Called by the menu item when it needs its label text.
	 */
	private OnValueChanged _onGetName = new OnValueChanged()
	{
		@Override
		public void valueChanged() throws Exception
		{
			handleGetName();				
		}
	};	
	
	/**
	 * The sibling calls this before applying its own filter; the list is not refreshed here,
	 * because the sibling applies its filters right afterwards.
	 */
	public void setFilterOff() throws Exception
	{
		_listControl.clearFilter(IS_IN_PROMOTION_COLUMN_MAPPING);
		
		_control.setName(FILTER_OFF_TEXT);
	}
	
	/**
	 * onClick cannot throw checked exceptions, so any failure is passed to ExceptionHandler
	 * instead.
	 */
	private final View.OnClickListener _inPromotionMenuItemClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				filterSelectedPositions();
			}
			catch (Exception exception)
			{				
				ExceptionHandler.handleException(exception);
			}
		}
	};
	
	/**
	 * Value compared with IsEqualTo against the IsInPromotion column.
	 */
	private FilterValue _filterValue = new FilterValue("1");
	
	protected void filterSelectedPositions() throws Exception
	{				
		// Nothing happens unless the promotion differs from the last one recorded, or the document
		// reports it was cleared before returning to the first step.
		boolean isSalesPromotionChanged = this.isSalesPromotionChanged();
		
		if (isSalesPromotionChanged)
		{
			// After a change the old filter is always dropped, so a removed or unselected
			// promotion leaves the list showing every row.
			_listControl.clearFilter(IS_IN_PROMOTION_COLUMN_MAPPING);
							
			if (_document != null && _document.getIsSalesPromotionSelected() == 1)
			{			
				BasicDocumentMenuItemExtension dependentComponentExtension = this.getDependentComponentExtension();
				
				// Only one of the two filters is kept at a time, so the selected-positions filter
				// is switched off first.
				if (dependentComponentExtension != null && dependentComponentExtension.isFilterOn())
				{
					dependentComponentExtension.setFilterOff();
				}
			
				_listControl.setFilterValue(IS_IN_PROMOTION_COLUMN_MAPPING, FilterOperation.IsEqualTo, _filterValue);
			}
			
			// Refreshing the adapter redraws the list with the updated filter map.
			_listControl.requestFocus();
			_listControl.refreshAdapter();
		}
	}

	protected void handleGetName()
	{
		boolean isFilterOn = this.isFilterOn();
		
		String name;
		
		if (isFilterOn)
		{
			name = FILTER_ON_TEXT;
		}
		else
		{
			name = FILTER_OFF_TEXT;
		}
		
		_control.setName(name);
	}	
	
	private void attachSelectedPositionsMenuItem()
	{
		_control.setOnClickListener(_inPromotionMenuItemClicked);
	}

	/**
	 * Looks the sibling up only while the cache is empty; it returns null if neither menu id
	 * resolves.
	 */
	private BasicDocumentMenuItemExtension getDependentComponentExtension()
	{
		if (_dependentComponentExtension == null)
		{
			IComponent selectedPositionsMenuItemComponent  = _component.getContainer().getOriginalComponent(SELECTED_ITEMS_MENU_IDENTIFIER);
			if (selectedPositionsMenuItemComponent == null)
			{
				selectedPositionsMenuItemComponent = _component.getContainer().getOriginalComponent(QUANTITY_DOCUMENT_SELECTED_ITEMS_MENU_IDENTIFIER);
			}
			
			if (selectedPositionsMenuItemComponent != null)
			{
				_dependentComponentExtension = (BasicDocumentMenuItemExtension)selectedPositionsMenuItemComponent.getComponentCustomExtension();
			}
		}
		
		return _dependentComponentExtension;
	}
	
	/**
	 * Example: a first check with definition 5 stores 5 and returns true. A second check with 5
	 * returns false unless the document was cleared. A check with 7 stores 7 and returns true. A
	 * check with no promotion after that resets the field to null and returns true, and a further
	 * check with no promotion returns false.
	 */
	private boolean isSalesPromotionChanged() throws Exception
	{
		SalesPromotion salesPromotion = _document != null ? _document.getSalesPromotion() : null;
		if (salesPromotion != null)
		{
			if (_salesPromotionDefinitionId == null)
			{
				_salesPromotionDefinitionId = salesPromotion.getSalesPromotionDefinitionId();
				return true;
			}
			else if (_salesPromotionDefinitionId != salesPromotion.getSalesPromotionDefinitionId())
			{
				_salesPromotionDefinitionId = salesPromotion.getSalesPromotionDefinitionId();
				return true;
			}
			else if (_salesPromotionDefinitionId == salesPromotion.getSalesPromotionDefinitionId() && _document.isDocumentClearedBeforeBackToFirstStep())
			{
				return true;
			}
		}
		else if (_salesPromotionDefinitionId != null)
		{
			_salesPromotionDefinitionId = null;
			return true;
		}
		
		return false;
	}
}
