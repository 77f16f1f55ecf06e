/*
 * Abstract menu item that toggles a filter on a list's WasInspected column and labels itself with
 * the current state. afterInitialization takes the MenuItem from the component's mediator,
 * attaches the click listener and name callback, then resolves the list through getListComponent,
 * which each subclass implements. A click runs filterSelectedPositions, and the name callback asks
 * isFilterOn to choose between the two labels.
 */
package mobile.touch.component.pricereductiondocument;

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

public abstract class SelectedLinesMenuItemsExtension extends BaseComponentCustomExtension
{
	private static final String WasInspectedColumnMapping = "WasInspected";
	
	/**
	 * FilterOffText labels the item while the filter is off and FilterOnText while it is on; both
	 * are translated by key with a default text.
	 */
	private static final String FilterOffText = Dictionary.getInstance().translate("1810b481-719f-4dd0-84d3-e71c92c7cf52", "Wybrane pozycje", ContextType.UserMessage);
	private static final String FilterOnText = Dictionary.getInstance().translate("dec4dac7-9081-4e53-857b-6fed26a6e171", "Wszystkie pozycje", ContextType.UserMessage);

	private MenuItem _control;
	private MultiRowList _listControl;

	private final View.OnClickListener _selectedPositionsMenuItemClicked =  new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				filterSelectedPositions();
			}
			catch (Exception ex)
			{
				// Errors from filtering go to the shared exception handler instead of leaving the
				// click listener.
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	private final OnValueChanged _onGetName = new OnValueChanged()
	{
		@Override
		public void valueChanged() throws Exception
		{
			handleGetName();
		}
	};

	private final FilterValue _filterValue;
	
	// ======== PUBLIC SECTION ========

	public SelectedLinesMenuItemsExtension(IComponent component) throws LibraryException
	{
		super(component);
		
		// The filter keeps rows whose WasInspected equals "1" and is not restricted to master
		// rows.
		_filterValue = new FilterValue("1");
		_filterValue.setOnlyOnMasterRows(false);
	}
	
	@Override
	public void afterAction(EntityData data, int actionId) {}

	@Override
	public void afterInitialization()
	{
		if (_component != null)
		{
			ComponentObjectMediator mediator = _component.getComponentObjectMediator();
			
			_control = (MenuItem)mediator.getObject();
			
			attachSelectedPositionsMenuItem();
			
			_control.setOnGetName(_onGetName);
			
			// Subclasses return the list by a fixed original ID looked up in the container.
			IComponent listComponent = getListComponent();
			mediator = listComponent.getComponentObjectMediator();
			_listControl = (MultiRowList)mediator.getObject();
		}
	}

	@Override
	public void afterInitializeChildren() {}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) {
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) {}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) { }

	public boolean isFilterOn()
	{
		// The filter counts as on whenever the list's filter map has a WasInspected key, whatever
		// its value.
		boolean result = _listControl.getFilterMap().containsKey(WasInspectedColumnMapping);
		return result;
	}
	
	@Override
	public boolean isReplaceAction(int actionId) {
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId) {}

	/**
	 * Only resets the label to FilterOffText; the list's filters are left unchanged.
	 */
	public void setFilterOff()
	{
		_control.setName(FilterOffText);
	}

	// ======== PROTECTED SECTION ========

	protected void filterSelectedPositions() throws Exception
	{
		// The state is read before clearFilters, which removes every filter on the list, not only
		// this one; the WasInspected filter is then set again only if it was off, so each click
		// toggles it.
		boolean isFilterOn = isFilterOn();
		
		_listControl.clearFilters();

		if (!isFilterOn)
		{
            _listControl.setFilterValue(WasInspectedColumnMapping, FilterOperation.IsEqualTo, _filterValue);
		}

		_listControl.applyFilters();	
	}

	protected void handleGetName()
	{
		boolean isFilterOn = isFilterOn();

		String name;
		if (isFilterOn)
		{
			name = FilterOnText;
		}
		else
		{
			name = FilterOffText;
		}

		_control.setName(name);
	}

	protected abstract IComponent getListComponent();

	// ======== PRIVATE SECTION ========

	private void attachSelectedPositionsMenuItem()
	{
		_control.setOnClickListener(_selectedPositionsMenuItemClicked);
	}
}
