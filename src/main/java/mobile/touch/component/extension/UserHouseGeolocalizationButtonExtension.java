/*
 * Asks the user, when the component's button is clicked, whether the current GPS position should
 * be saved as a party role's home location. beforeOnActionsDone shows a yes/no dialog and collects
 * the component data for the click action into _componentData. Pressing Yes reads the PartyRole
 * from that data, gets its GpsSupport for the current date and registers a location listener on
 * the shared UserLocationManager before requesting a position. A received location is saved
 * through GpsSupport and confirmed with a toast, while a missing location shows an error toast;
 * both toasts are posted to the UI thread.
 */
package mobile.touch.component.extension;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.View;
import android.widget.Toast;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.util.List;
import java.util.Map;

import mobile.touch.core.OnLocationChanged;
import mobile.touch.core.UserLocationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.partyrole.PartyRole;

import neon.core.component.ObservableActionType;

public class UserHouseGeolocalizationButtonExtension extends BaseComponentCustomExtension
{

    /**
     * Dialog button and message texts, resolved once from the dictionary when the class loads.
     */
    private static final String NoText = Dictionary.getInstance().translate("64580eb2-eebd-4172-ac1a-025141844a77", "Nie", ContextType.UserMessage);
    
    private static final String YesText = Dictionary.getInstance().translate("f7432b93-f01e-4d55-80fb-e23bbeb02078", "Tak", ContextType.UserMessage);
    
    private static final String _questionDialogMessage = Dictionary.getInstance().translate("e69b086c-d7d6-464c-ae6d-7e6ecfd42f48", 
            "Czy pobrać aktualną lokalizację jako położenie domu?", ContextType.UserMessage);
    
    private static final String _questionDialogTitle = Dictionary.getInstance().translate("ace39dfe-69b0-460e-90ce-82dd7479a8e8", 
            "Pobieranie lokalizacji", ContextType.UserMessage);
    
    /**
     * Data collected for the latest click; assigned in beforeOnActionsDone and read when Yes is
     * pressed.
     */
    private EntityData _componentData;
    
    /**
     * Toast texts for failure and success, translated for each instance.
     */
    private String _locationObtainError = Dictionary.getInstance().translate("d2d0be5d-6234-4dfd-8722-7f55930caeeb", 
            "Brak możliwości odczytu aktualnej lokalizacji.", ContextType.Error);
    
    private String _locationSuccessfully = Dictionary.getInstance().translate("079b7131-b19c-48e0-a720-be1977084f27", 
            "Zapisano nową lokalizację domu", ContextType.UserMessage);
    
    public UserHouseGeolocalizationButtonExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData data,
                            int actionId)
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
        throws Exception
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
        throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData data,
                             Action action)
        throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
        throws Exception
    {
        
        // The action is built for Click in every call; prepareData uses it only to choose the
        // component's data request.
        Action action = new Action(ObservableActionType.Click.getValue());
        
        if (actionTypeIds.contains(ObservableActionType.Click.getValue()))
        {

            // The Yes listener reads _componentData, which is assigned on the next line.
            showConfirmationDialog();

            _componentData = prepareData(action);
            
        }
        
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data,
                                 int actionId)
    {
    }
    
    /**
     * Looks up the data request the component defines for the action type and asks the container
     * to collect it; returns null when no request exists for that type.
     */
    protected EntityData prepareData(Action action)
            throws Exception
    {
        
        EntityData data = null;
        
        Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component.getActionsDataRequest();
        CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(action.getActionTypeId());
        
        if (collectingDataRelation != null)
        {
            data = _component.getContainer().getData(collectingDataRelation, action);
        }
        
        return data;
        
    }
    
    private void initializeGPSSupportEntity() throws Exception
    {
        
        // Without a PartyRole in the collected data a translated LibraryException is thrown; it
        // reaches the Yes handler, which passes it to ExceptionHandler.
        Entity partyRoleEntity = EntityType.PartyRole.getEntity();
        PartyRole partyRole = (PartyRole)_componentData.getFirstElement(partyRoleEntity);
        
        if (partyRole == null)
        {
            String exMessage = Dictionary.getInstance().translate("13e21aba-0036-4958-8d04-bc6d85bbb5f1", "Nie znaleziono encji PartyRole i w żądanych danych.", ContextType.Error);
            throw new LibraryException(exMessage);
        }
        
        Date currentDate = new Date();
                
        // GpsSupport settings for this party role as of today; only the role id is given, and the
        // remaining filters are null.
        GpsSupportManager gpsSupportManager = GpsSupportManager.getInstance(partyRole);
        GpsSupport gpsSupport = gpsSupportManager.getGpsSupport(currentDate,
                        partyRole.getId(), null, null, null, null, null);
        
        listenForGPSEvents(partyRole, gpsSupport);

    }
    
    /**
     * Pobranie informacji o lokalizacji gpsowej
     * @param partyRole
     * @param gpsSupport
     */
    private void listenForGPSEvents(PartyRole partyRole, GpsSupport gpsSupport)
    {
        
        UserLocationManager locationManager = UserLocationManager.getInstance();
        
        // A configured accuracy is passed to the location manager as its minimal accuracy value;
        // when it is null the manager keeps its current setting.
        Integer maxGeolocalizationAccuracy = gpsSupport.getGeolocalizationAccuracy();
        
        if (maxGeolocalizationAccuracy != null)
        {
            locationManager.setMinimalAccuracyValue(maxGeolocalizationAccuracy);
        }
        
        // Each confirmation registers another listener on the shared manager.
        locationManager.addOnLocationChanged(new OnLocationChanged()
        {
            @Override
            public void noLocationAvailable()
                throws Exception
            {

                showErrorMessage();
                
            }
            
            @Override
            public void locationChanged(Location location) 
                throws Exception
            {
                
                // Coordinates are saved to the party role's GpsSupport before the success toast.
                gpsSupport.saveCoordinatesLocalization(location);
                
                showMessage();

            }
            
        });
        
        // The party role's parameters are loaded before the position is requested.
        locationManager.loadParameters(partyRole);
        locationManager.getLocation();
        
    }
    
    private void showConfirmationDialog() 
        throws Exception
    {
                
        // Yes runs _confirmClick; No has no listener of its own.
        Context context = _component.getContext();

        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(context, _questionDialogTitle, _questionDialogMessage);
        dialog.setActionButtonText(YesText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(_confirmClick);
        dialog.setCancelButtonText(NoText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);

        dialog.showDialog();
        
    }
    
    private OnClickListener _confirmClick = new OnClickListener()
    {
        
        @Override
        public boolean onClick(View v)
        {
            
            // Errors from reading data or GpsSupport go to ExceptionHandler instead of propagating
            // into the dialog, and the method returns true either way.
            try
            {
                
                initializeGPSSupportEntity();
                                
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
                        
            return true;
            
        }
        
    };
    
    private void showErrorMessage()
    {

        // The toast is posted through runOnUiThread so it shows on the UI thread whichever thread
        // delivers the callback; the cast needs an Activity context, and nothing is shown without
        // a context.
        Context context = _component.getContext();

        if (context != null)
        {
                        
            Runnable runOnUiThread = new Runnable()
            {
                @Override
                public void run()
                {
                    
                    Toast toast =
                            Toast.makeText(context.getApplicationContext(), _locationObtainError, Toast.LENGTH_SHORT);
                    toast.show();
                    
                }
            };

            ((Activity)context).runOnUiThread(runOnUiThread);
            
        }
        
    }

    private void showMessage()
    {

        // Same pattern as showErrorMessage, with the success text.
        Context context = _component.getContext();
        
        if (context != null)
        {
            
            Runnable runOnUiThread = new Runnable()
            {
                @Override
                public void run()
                {
                    
                    Toast toast =
                            Toast.makeText(context.getApplicationContext(), _locationSuccessfully, Toast.LENGTH_SHORT);
                    toast.show();
                    
                }
            };

            ((Activity)context).runOnUiThread(runOnUiThread);

        }
        
    }
    
}
