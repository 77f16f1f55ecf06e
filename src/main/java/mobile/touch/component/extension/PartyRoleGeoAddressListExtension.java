/*
 * Reacts to an action-button click on a party role's geographic address list by reading the
 * current device location and storing it against one address. beforeOnActionsDone collects the
 * click's data through the container. initializeGPSSupportEntity then takes the address id and
 * PartyRole from that data and builds a GpsSupport. listenForGPSEvents registers a listener with
 * the shared UserLocationManager and asks it for a location. On a fix the location is saved and
 * refreshList reloads the role's addresses and fires a Refresh action; when no location is
 * available, a toast and a log entry are produced and the list is still refreshed.
 */
package mobile.touch.component.extension;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.util.List;
import java.util.Map;

import mobile.touch.core.OnLocationChanged;
import mobile.touch.core.UserLocationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

public class PartyRoleGeoAddressListExtension extends BaseComponentCustomExtension
{
	/**
	 * Message shown by showErrorMessage, translated once per instance when the extension is
	 * created; the second argument is the default text handed to the dictionary.
	 */
	private String LocationObtainError  = Dictionary.getInstance().translate("d2d0be5d-6234-4dfd-8722-7f55930caeeb", "Brak możliwości odczytu aktualnej lokalizacji." , ContextType.Error);

	public PartyRoleGeoAddressListExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData contextEntityData, int actionType)
			throws Exception
	{

	}

	@Override
	public void afterInitialization()
			throws Exception
	{

	}

	@Override
	public void afterInitializeChildren()
	{

	}

	@Override
	public void afterObjectPropertiesSet()
			throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData contextEntityData, Action action)
			throws Exception
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
		// The Action is built before the check because prepareData looks up its collecting-data
		// relation by this action's type id.
		Action action = new Action(ObservableActionType.ActionButtonClick.getValue());

		// A location read starts only when the batch contains an ActionButtonClick; every other
		// batch is ignored.
		if (actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
		{

			EntityData componentData = prepareData(action);
			initializeGPSSupportEntity(componentData);
	
		}
		
	}

	@Override
	public boolean isReplaceAction(int actionType)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData contextEntityData, int actionType)
	{

	}

	/**
	 * Returns the data the container gathers for the action, using the relation the component
	 * registered under that action type id, or null when none is registered.
	 */
	protected EntityData prepareData(Action action) throws Exception
	{
		EntityData result = null;

		Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component.getActionsDataRequest();
		CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(action.getActionTypeId());
				
		if (collectingDataRelation != null)
		{			
			IContainer container = _component.getContainer();
			result = container.getData(collectingDataRelation, action);
		}
		
		return result;
	}	

	private void initializeGPSSupportEntity(EntityData componentData) throws Exception
	{
		// Both the AddressGeoId value and the PartyRole element are taken from the collected data;
		// together they tie the saved location to one address of one role.
		Entity addressGeoEntity = EntityType.GeographicAddress.getEntity();
		EntityField addressGeoIdEntityField = new EntityField(addressGeoEntity, "AddressGeoId");
		Integer addressGeoId = (Integer)componentData.getValue(addressGeoIdEntityField);
		Entity partyRoleEntity = EntityType.PartyRole.getEntity(); 
		final PartyRole partyRole = (PartyRole)componentData.getFirstElement(partyRoleEntity);
				
		// A missing id or role aborts the click with a translated LibraryException before any
		// listener is registered.
		if (addressGeoId == null || partyRole == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate(
					"ad5a3577-306f-4033-8f8c-6f3929c83572",
					"Nie znaleziono encji PartyRole i/lub adresu geograficznego " + " w żądanych danych.",
					ContextType.Error));
		}
		
		// GpsSupport is set up with the address id and role before listenForGPSEvents hands it to
		// the listener, which uses it for every save and log call.
		final GpsSupport gpsSupport = new GpsSupport(partyRole);
		gpsSupport.setAddressId(addressGeoId);
		gpsSupport.setPartyRole(partyRole);
		// The list is refreshed right after the location request is issued, without waiting for a
		// result, and again when the listener fires.
		listenForGPSEvents(partyRole, gpsSupport);
		refreshList(partyRole);
	}

	private void listenForGPSEvents(final PartyRole partyRole, final GpsSupport gpsSupport) {
		final UserLocationManager locationManager = UserLocationManager.getInstance();
		
		// A configured accuracy limit overrides the manager's minimal accuracy; with null the
		// manager keeps its current value. The manager is a shared instance, so the setting stays
		// in effect for its other users.
		Integer maxGeolocalizationAccuracy = gpsSupport.getGeolocalizationAccuracy();
		
		if(maxGeolocalizationAccuracy != null)
		{
			locationManager.setMinimalAccuracyValue(maxGeolocalizationAccuracy);	
		}
		
		final OnLocationChanged locationChangedListener = new OnLocationChanged()
		{
			@Override
			public void locationChanged(Location location) throws Exception
			{
				// The fix is stored for the role's id, then addresses are reloaded and the list
				// refreshed so the new coordinates appear.
				gpsSupport.saveAddressLocation(location, partyRole.getId());
				refreshList(partyRole);
			}

			@Override
			public void noLocationAvailable() throws Exception
			{
				// The toast and the no-read log come first; run cannot throw checked exceptions,
				// so any failure of the posted refresh goes to ExceptionHandler.
				showErrorMessage();
				gpsSupport.saveNoReadLocationLog();
				// The rows were built while the read ran (action button off); rebuilt on the UI thread they enable it again.
				((Activity)_component.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						try {
							refreshList(partyRole);
						} catch (Exception e) {
							ExceptionHandler.handleException(e);
						}
					}
				});
			}
		};
		
		// The listener is added and the role's parameters loaded before getLocation starts the
		// read, so a result delivered during that call already reaches the listener.
		locationManager.addOnLocationChanged(locationChangedListener);
		locationManager.loadParameters(partyRole);
		locationManager.getLocation();
	}

	private void refreshList(PartyRole partyRole)
			throws Exception {
		// Addresses are reloaded first so the Refresh action sees stored changes; the role travels
		// in a fresh EntityData as its only PartyRole element.
		partyRole.reloadGeoAddresses();
		
		EntityData data = new EntityData();
		Entity partyRoleEntity = EntityType.PartyRole.getEntity(); 
		data.addEntityElement(partyRoleEntity, partyRole);
		
		final Action refreshAction = new Action(ActionType.Refresh.getValue());
		_component.doAction(refreshAction, data);
	}
	
	private void showErrorMessage() {
		// Without a context nothing is shown; the context is cast to Activity to post the toast on
		// its UI thread, and the toast itself uses the application context.
		final Context context = _component.getContext();

		if (context != null) {
			Runnable runOnUiThread = new Runnable() {
				public void run() {
					Toast.makeText(context.getApplicationContext(),
								   PartyRoleGeoAddressListExtension.this.LocationObtainError, Toast.LENGTH_SHORT).show();
				}
			};
			
			((Activity)context).runOnUiThread(runOnUiThread);
		}
	}
}
