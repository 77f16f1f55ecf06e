/*
 * Turns a menu click into a map request for the parties shown in a nearby list or planner. After
 * initialization, findControls picks the first container component whose original ID is one of
 * seven known IDs and keeps its list or planner control. Before each click runs, createEntityData
 * collects the IDs of filtered rows that have coordinates into a comma-separated string. It then
 * either writes that string, a warning flag and a today-only period into the click's data, or
 * shows a dialog and marks the action to be replaced. afterProcessComponentData then swaps the
 * processed data for that stored data.
 */
package mobile.touch.component.extension.nearbyclients;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.planner.PlannerView;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.staticcontainers.survey.tools.InfoDialog;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.component.componentmediator.ComponentPlannerViewMediator;

public class PartyRoleListShowOnMapMenuItemExtension
	extends BaseComponentCustomExtension
{
	/**
	 * Data built by the last createEntityData run for the click action; afterProcessComponentData
	 * copies it into the data the container processes.
	 */
	private EntityData _componentData;
	/**
	 * True when the last click found no party to map, so the click is replaced by
	 * replacedDoAction, which does nothing.
	 */
	private boolean _isReplaceAction;
	private MultiRowList _listControl = null;
	private PlannerView _plannerControl = null;
	/**
	 * 0 or 1: set to 1 by findSelectedPartyRoleList when any scanned row lacks coordinates,
	 * written to the UIShowNoAddressWarring field, then reset to 0 at the end of createEntityData.
	 */
	private int _uiShowNoAddressWarring;
	
	/**
	 * Original IDs of the components that findControls accepts as the source of parties; the first
	 * match found in the container wins.
	 */
	private static final int ListWithOrganizationsOrginalId = 1782;
	private static final int ListWithPersonsOriginalId = 1780;
	private static final int ListWithPersonsInRelationOriginalId = 1784;
	private static final int ListWithOrganizationsInRelationOrginalId = 1786;
	private static final int PlannerViewOriginalId = 67746;
	private static final int ListWithClientTargetsOriginalId = 91689;
	private static final int HistoricalPhotoListOriginalId = 91638;
	
	/**
	 * Both messages are translated by key with a default text; NoAddressWarring is shown when the
	 * source has rows but none has coordinates, NoClientWarring when it has no rows or no data.
	 */
	public static final String NoAddressWarring = Dictionary.getInstance().translate("3801b06a-2a52-4cf0-a3d6-80c5027e3739","Nie można wyświetlić mapy - żaden z wybranych podmiotów nie posiada koordynat", ContextType.UserMessage);
	public static final String NoClientWarring = Dictionary.getInstance().translate("6d235c72-9dfa-443a-abb3-fa204b4951d5","Nie można wyświetlić mapy - lista podmiotów jest pusta", ContextType.UserMessage);
	
	public PartyRoleListShowOnMapMenuItemExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception 
	{
		
	}

	@Override
	public void afterInitialization() throws Exception 
	{
		findControls();
	}

	@Override
	public void afterInitializeChildren() throws Exception 
	{

	}

	@Override
	public void afterObjectPropertiesSet() throws Exception 
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData) throws Exception 
	{			
		// A stack element from the incoming data is carried over into the stored data so it
		// survives the clear and merge below.
		Entity stack = EntityType.StackElement.getEntity();
		EntityElement stackElement = (EntityElement) componentData.getFirstElement(stack);
		if(stackElement != null)
		{
			_componentData.addEntityElement(stack, stackElement);
		}
		// The incoming data is emptied and refilled from the stored data, so the result reaches
		// the caller in place rather than through the return value.
		componentData.clear();
		componentData.merge(_componentData);
		
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception 
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception 
	{
		createEntityData();
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		// This flag is set on every call, whatever the action ID, before the decision made by the
		// last createEntityData is returned.
		this._component.getContainer().getComponentDataProcessor().setNotExistsEntityForCompontnt(true);
		return _isReplaceAction;
	}
	
	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{

	}
	
	private void createEntityData() throws Exception
	{
		int clickActionId = ActionType.Click.getValue();
		Map<Integer, CollectingDataRelation> actions = _component.getActionsDataRequest();
		CollectingDataRelation dataRequest = actions.get(clickActionId);
		// Without a data request for the click, nothing is built and the stored data and replace
		// flag keep their earlier values; only the warning flag is reset.
		if(dataRequest != null)
		{
			Action action = new Action(clickActionId);			
			EntityData componentData = _component.getContainer().getData(dataRequest, action);

			String partyRoleContextListString = findSelectedPartyRoleList(); 
			// A null result (no control, or no rows to read) and an empty one (no row has
			// coordinates) both go to the warning branch.
			if(partyRoleContextListString != null && !partyRoleContextListString.isEmpty())
			{
				Entity nearbyClients = EntityType.NearbyClients.getEntity();
				EntityField contextField = new EntityField(nearbyClients, "PartyRoleContextList");
				EntityField showNoAddressField = new EntityField(nearbyClients, "UIShowNoAddressWarring");
				componentData.setValue(contextField, partyRoleContextListString);
				componentData.setValue(showNoAddressField, _uiShowNoAddressWarring);
				
				Entity period = EntityType.Period.getEntity();
				EntityField startDateField = new EntityField(period, "StartDate");
				EntityField endDateField = new EntityField(period, "EndDate");
				EntityData periodData = new EntityData();
				GregorianCalendar calendar = new GregorianCalendar();
				Date date = new Date();
				
				// Truncates the current time to midnight, e.g. 14:35:20.123 becomes 00:00:00.000
				// of the same day, and uses it as both start and end, so the period covers today
				// only.
				calendar.setTime(date);
				calendar.set(GregorianCalendar.SECOND, 0);
				calendar.set(GregorianCalendar.MILLISECOND, 0);
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
				date.setTime(calendar.getTimeInMillis());
			
				periodData.setValue(startDateField, date);
				periodData.setValue(endDateField, date);
				
				dataRequest.addStaticData(periodData);
				_isReplaceAction = false;
			}
			else
			{
				IDataSource dataSource = null; 
				
				if(_listControl != null)
				{
					dataSource = _listControl.getDataSource();
				}
				else if(_plannerControl != null)
				{
					dataSource = _plannerControl.getDataSource();
				}
				
				// A missing data source counts as no data, so the empty-list message is shown.
				IData data = dataSource != null ? dataSource.getItems() : null;
				
				if(data == null || data.getData().getRows().isEmpty())
				{
					InfoDialog.showDialog(_component.getContext(), NoClientWarring);
				}
				else
				{
					InfoDialog.showDialog(_component.getContext(), NoAddressWarring);
				}
				
				_isReplaceAction = true;
			}
			
			this._componentData = componentData;
		}
		// Reset after every run so the next click starts without the warning unless its own scan
		// sets it again.
		this._uiShowNoAddressWarring = 0;
	}
	
	private void findControls()
	{
		IContainer container = _component.getContainer();
		Map<Integer, IComponent> components = container.getComponents();
		Collection<IComponent> comps = components.values();
		IComponent listComponent = null;
		
		// The loop stops at the first match, so with several matching components the map's
		// iteration order decides which one is used.
		for(IComponent component : comps)
		{
			int originalId = component.getOriginalId();
			
			if(originalId == ListWithOrganizationsOrginalId ||
					originalId == ListWithPersonsOriginalId ||
					originalId == ListWithPersonsInRelationOriginalId ||
					originalId == ListWithOrganizationsInRelationOrginalId ||
					originalId == PlannerViewOriginalId ||
					originalId == ListWithClientTargetsOriginalId ||
					originalId == HistoricalPhotoListOriginalId)
			{
				listComponent = component;
				break;
			}
		}
		
		if(listComponent != null)
		{
			ComponentObjectMediator mediator = listComponent.getComponentObjectMediator();
			
			if(mediator != null)
			{
				// Any other mediator type leaves both controls null, and findSelectedPartyRoleList
				// then returns null.
				if(mediator instanceof ComponentMultiRowListMediator)
				{
					_listControl = (MultiRowList)mediator.getObject();				
				}
				else if(mediator instanceof ComponentPlannerViewMediator)
				{
					_plannerControl = (PlannerView)mediator.getObject();
				}
			}	
		}
	}
	
	/**
	 * Builds the PartyRoleId list from the control's filtered rows, each ID followed by a comma,
	 * e.g. qualifying rows 5 and 9 give "5,9,"; returns an empty string when no row qualifies.
	 */
	private String findSelectedPartyRoleList()
	{
		if(_listControl != null)
		{
			IDataSource dataSource = _listControl.getDataSource();
			IData data = dataSource.getItems();
			if(data != null)
			{
				DataTable dataTable = data.getData();
				if(dataTable != null)
				{
					DataRowCollection rowCollection = dataTable.getRows();
					Iterable<DataRow> rows = rowCollection.filteredIterator();
					if(rows != null)
					{
						Iterator<DataRow> rowIterator = rows.iterator();
						StringBuilder builder = new StringBuilder();
						int primaryGeoAddressIconIdField  = rowCollection.getColumnIndex("PrimaryGeoAddressIconId");
						int hasCoordinatesField = rowCollection.getColumnIndex("HasCoordinates");
						int partyRoleIdField = rowCollection.getColumnIndex("PartyRoleId");
						
						while(rowIterator.hasNext())
						{
							DataRow row = rowIterator.next();
							// Read once as an Integer and checked for null before unboxing, so a
							// row without a value is not included by this test.
							Integer hasCoordinates = row.getValueAsInt(hasCoordinatesField);
							// In the list, a row qualifies if it has a primary geo address icon ID
							// or HasCoordinates is 1; any other row raises the warning flag.
							if(row.getValueAsInt(primaryGeoAddressIconIdField) != null)
							{
								builder.append(row.getValueAsInt(partyRoleIdField)).append(",");
							}
							else if(hasCoordinates != null && hasCoordinates == 1)
							{
								builder.append(row.getValueAsInt(partyRoleIdField)).append(",");
							}
							else
							{
								this._uiShowNoAddressWarring = 1;
							}
						}
						
						return builder.toString();
					}
				}
			}
		}
		else if(_plannerControl != null)
		{
			IDataSource dataSource = _plannerControl.getDataSource();
			IData data = dataSource.getItems();
			if(data != null)
			{
				DataTable dataTable = data.getData();
				if(dataTable != null)
				{
					DataRowCollection rowCollection = dataTable.getRows();
					Iterable<DataRow> rows = rowCollection.filteredIterator();
					if(rows != null)
					{
						Iterator<DataRow> rowIterator = rows.iterator();
						StringBuilder builder = new StringBuilder();
						int partyRoleIdField = rowCollection.getColumnIndex("PartyRoleId");
						int hasCoordinatesField = rowCollection.getColumnIndex("HasCoordinates"); 
						
						while(rowIterator.hasNext())
						{
							DataRow row = rowIterator.next();
							// The planner only has the HasCoordinates test; comparing from
							// Integer.valueOf(1) makes a null value count as no coordinates.
							if(Integer.valueOf(1).equals(row.getValueAsInt(hasCoordinatesField)))
							{
								builder.append(row.getValueAsInt(partyRoleIdField)).append(",");
							}
							else
							{
								this._uiShowNoAddressWarring = 1;
							}
						}
						
						return builder.toString();
					}
				}
			}
		}
		
		return null;
	}
}
