/*
 * Adds a menu item that toggles the product list between all positions and only those whose
 * WasInspectedFilter column equals "1". When an AssignValueTo action is processed, it reads the
 * document's auto-sort setting and installs a filter-change listener. For changes made from the
 * list's filter view, that listener sorts by EditDate descending and locks sorting while the
 * filter is on, and restores the remembered sort once the filter is off. A click flips the filter,
 * switching off the sibling in-promotion filter first, and sets _isFiltering so the listener
 * ignores the change the click itself causes. The remembered sort lives in a static field shared
 * by every instance.
 */
package mobile.touch.component.basicdocument;

import android.view.View;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.filter.OnFilterChanged;

import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.productscope.ProductScopeAction;

import neon.core.component.ActionType;

public class BasicDocumentMenuItemExtension extends BaseComponentCustomExtension
{
	/**
	 * Entity keys that getDocument tries in this order.
	 */
	private static final Entity BASIC_DOCUMENT_ENTITY = (EntityType.BasicDocument).getEntity();
	private static final Entity DOCUMENT_ENTITY = (EntityType.Document).getEntity();
	
	/**
	 * List component ids that getListComponent tries in this order.
	 */
	private static final int DOCUMENT_PRODUCT_LIST = 2561;
	private static final int DOCUMENT_WITHOUT_MULTIPLICATION_PRODUCT_LIST = 27119;
	private static final int DOCUMENT_WITH_MULTIPLICATION_PRODUCT_LIST = 26713;
	
	private static final String FILTER_OFF_TEXT =  Dictionary.getInstance().translate("0358534c-f67e-43b2-97f9-a546f3858228", "Wybrane pozycje", ContextType.UserMessage);
	private static final String FILTER_ON_TEXT =  Dictionary.getInstance().translate("ca958ee7-db76-47fe-8bb3-462b22bb096d", "Wszystkie pozycje", ContextType.UserMessage);
	private static final String WAS_INSPECTED_COLUMN_MAPPING = "WasInspectedFilter";
	private static final String EDIT_DATE_COLUMN_MAPPING = "EditDate";
	
	/**
	 * Static, so a sort remembered by one instance can be restored by any other; it is written
	 * only by rememberLastSortCriteria.
	 */
	private static SortCriteria _lastSortCriteria;
	
	private MenuItem _control;
	private MultiRowList _listControl;
	/**
	 * Boxed so that null means "not read yet"; filterSelectedPositions reads the setting itself if
	 * no AssignValueTo action has run.
	 */
	private Boolean _autoSortAddedPosition;
	/**
	 * True only while filterSelectedPositions runs applyFilters, so the filter-change listener
	 * skips changes the click itself makes.
	 */
	private boolean _isFiltering;
	private BasicDocumentInPromotionMenuItemExtension _dependentComponentExtension;
	/**
	 * Public ids of the sibling in-promotion menu item: the primary id and its fallback.
	 */
	public static final int IN_PROMOTION_MENU_ITEM_IDENTIFIER = 6743;
	public static final int QUANTITY_DOCUMENT_IN_PROMOTION_MENU_IDENTIFIER = 60105;
	
	
	public BasicDocumentMenuItemExtension(IComponent component) throws LibraryException
	{
		super(component);
		// Field initializers run right after super, so _filterValue already exists here; its
		// only-on-master-rows flag is cleared.
		_filterValue.setOnlyOnMasterRows(false);
	}

	@Override
	public void afterAction(EntityData parameters, int actionType)
	{
	}

	@Override
	public void afterInitialization()
	{
		if (_component != null)
		{			
			ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
			_control = (MenuItem)componentObjectMediator.getObject();
			this.attachSelectedPositionsMenuItem();
			
			_control.setOnGetName(this._onGetName);
						
			// The code that follows assumes one of the three list ids resolves to a component.
			IComponent listComponent  = this.getListComponent();
			ComponentObjectMediator listComponentObjectMediator = listComponent.getComponentObjectMediator();
			_listControl = (MultiRowList)listComponentObjectMediator.getObject();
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
		// Only AssignValueTo actions are handled, and the method returns null for every action, so
		// the component data is never replaced.
		if (action.getActionTypeId() == ActionType.AssignValueTo.getValue())
		{
			BasicDocument document = this.getDocument(componentData);
			
			try {
				 
				_autoSortAddedPosition = document.autoSortAddedPosition();		
				// Each AssignValueTo action installs a new listener on the list's filter view.
				_listControl.getFilterView().setOnFilterChanged(new OnFilterChanged()
				{

					@Override
					public void changed() throws Exception {
						if (!_isFiltering)
						{
							if (_autoSortAddedPosition)
							{
								// Filter entries for the column keyed by operation, or null when
								// the column has no filter.
								Map<FilterOperation, FilterValue> result = _listControl.getFilterMap().get(WAS_INSPECTED_COLUMN_MAPPING);
									
								// The selected positions filter counts as on when it keeps only inspected positions
								boolean isFilterOn = ((result != null) && ((result.get(FilterOperation.IsNotEqualTo) != null &&  result.get(FilterOperation.IsNotEqualTo).getValue().equals("0")) || 
										   (result.get(FilterOperation.IsEqualTo) != null && result.get(FilterOperation.IsEqualTo).getValue().equals("1"))));									
								
								// Example: the filter view sets IsEqualTo "1". The current sort is
								// remembered, the list is sorted by EditDate descending if that
								// column is in the layout, and user sorting is disabled. Removing
								// the filter restores the remembered sort and re-enables sorting.
								if (isFilterOn) 
								{
									rememberLastSortCriteria();
									if (_listControl.existsColumnInLayout(EDIT_DATE_COLUMN_MAPPING, true))
									{
										_listControl.setSortCriteria(new SortCriteria(EDIT_DATE_COLUMN_MAPPING, SortDirection.Descending, _listControl.isGrouping()));
									}
									_listControl.enableSort(false);
								}
								else 
								{
									if (_lastSortCriteria != null)
									{
										_listControl.setSortCriteria(_lastSortCriteria);
									}

									_listControl.enableSort(true);
								}
							}
						}
					}
				});
				
				
				// Positions are checked against the product scope only when an action other than
				// NoAction is configured.
				if (document.getProductScopeActionId() != null && document.getProductScopeActionId() != ProductScopeAction.NoAction.getValue())
				{
					ProductScopeCompliant productScopeCompliant = new ProductScopeCompliant(_listControl, document);
					productScopeCompliant.checkDocumentPositions();
				}
				
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
			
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
	 * Any entry for the column counts, whatever its operation, and unlike the sibling's check the
	 * menu item's visibility is ignored.
	 */
	public boolean isFilterOn()
	{
		boolean result = _listControl.getFilterMap().containsKey(WAS_INSPECTED_COLUMN_MAPPING);
		return result;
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
	
	private OnValueChanged _onGetName = new OnValueChanged()
	{
		@Override
		public void valueChanged() throws Exception
		{
			handleGetName();				
		}
	};	
	
	/**
	 * The sibling calls this before applying its own filter; it clears the filter and resets the
	 * label without refreshing the list.
	 */
	public void setFilterOff() throws Exception
	{
		_listControl.clearFilter(WAS_INSPECTED_COLUMN_MAPPING);
		
		_control.setName(FILTER_OFF_TEXT);
	}
	
	private final View.OnClickListener _selectedPositionsMenuItemClicked = new View.OnClickListener()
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
	
	private FilterValue _filterValue = new FilterValue("1");
	
	protected void filterSelectedPositions() throws Exception
	{				
		// The state is read before the filter is cleared, so it reflects the list as it was before
		// the click.
		boolean isFilterOn = isFilterOn();
		_listControl.clearFilter(WAS_INSPECTED_COLUMN_MAPPING);
		
		// Used when a click comes before any AssignValueTo action; the document is then taken from
		// the list's context data.
		if (_autoSortAddedPosition == null)
		{
			EntityData entityData = _listControl.getDataSource().getContextData();
			BasicDocument document = this.getDocument(entityData);
			_autoSortAddedPosition = document.autoSortAddedPosition();
		}
		
		// Turning the filter on: the sibling's filter goes first, and the current sort is
		// remembered so it can be restored later.
		if (!isFilterOn)
		{		
			BasicDocumentInPromotionMenuItemExtension dependentComponentExtension = this.getDependentComponentExtension();
			
			if (dependentComponentExtension != null && dependentComponentExtension.isFilterOn())
			{
				dependentComponentExtension.setFilterOff();
			}
			
			if (_autoSortAddedPosition)
			{
				rememberLastSortCriteria();
			}
			
			_listControl.setFilterValue(WAS_INSPECTED_COLUMN_MAPPING, FilterOperation.IsEqualTo, _filterValue);				
		}
		else
		{		
			// Turning the filter off: it was already cleared above, so only the remembered sort
			// and user sorting are restored.
			if (_autoSortAddedPosition)
			{
				if (_lastSortCriteria != null)
				{
					_listControl.setSortCriteria(_lastSortCriteria);
				}
				_listControl.enableSort(true);
			}
		}			

		// The flag is set around applyFilters so the filter-change listener ignores this change.
		_isFiltering = true;
		_listControl.applyFilters();
		_isFiltering = false;
	}
	
	/**
	 * Looks the sibling up only while the cache is empty; it returns null if neither menu id
	 * resolves.
	 */
	protected BasicDocumentInPromotionMenuItemExtension getDependentComponentExtension()
	{
		if (_dependentComponentExtension == null)
		{
			IComponent menuItemComponent = _component.getContainer().getOriginalComponent(IN_PROMOTION_MENU_ITEM_IDENTIFIER);
			if (menuItemComponent == null)
			{
				menuItemComponent = _component.getContainer().getOriginalComponent(QUANTITY_DOCUMENT_IN_PROMOTION_MENU_IDENTIFIER);
			}
			
			if (menuItemComponent != null)
			{
				_dependentComponentExtension = (BasicDocumentInPromotionMenuItemExtension)menuItemComponent.getComponentCustomExtension();
			}
		}
		
		return _dependentComponentExtension;
	}
	
	/**
	 * Returns null when none of the three ids resolves to a component.
	 */
	protected IComponent getListComponent()
	{
		IComponent listComponent = null;
		IContainer container = _component.getContainer();
		
		listComponent = container.getOriginalComponent(DOCUMENT_PRODUCT_LIST);
		
		if (listComponent == null)
		{
			listComponent = container.getOriginalComponent(DOCUMENT_WITHOUT_MULTIPLICATION_PRODUCT_LIST);
		}	
		
		if (listComponent == null)
		{
			listComponent = container.getOriginalComponent(DOCUMENT_WITH_MULTIPLICATION_PRODUCT_LIST);
		}	
		
		return listComponent;
	}

	/**
	 * Shows FILTER_ON_TEXT while the filter is active and FILTER_OFF_TEXT otherwise.
	 */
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
		_control.setOnClickListener(_selectedPositionsMenuItemClicked);
	}
	
	/**
	 * Tries the BasicDocument entity first, then the Document entity; it returns null if neither
	 * is present.
	 */
	private BasicDocument getDocument(EntityData componentData)
	{
		BasicDocument document = (BasicDocument)componentData.getFirstElement(BASIC_DOCUMENT_ENTITY);
		if (document == null)
		{
			document = (BasicDocument)componentData.getFirstElement(DOCUMENT_ENTITY);
		}	
		return document;
	}
	
	/**
	 * Records the list's current sort mapping, direction and grouping in the shared static field.
	 */
	private void rememberLastSortCriteria()
	{
		String sortMapping = _listControl.getSortMapping();
		SortDirection sortDirection = _listControl.getSortDirection();
		boolean isGrouping = _listControl.isGrouping();
		_lastSortCriteria = new SortCriteria(sortMapping, sortDirection, isGrouping);
	}
}
