/*
 * Runs a configured list of geolocation and location-verification steps for one entity element and
 * records each outcome as a geolocation log. process() walks the definitions one at a time through
 * processConfiguration and processCurrentDefinition. When a step needs a location fix or a user
 * answer, it clears _isProcesing and returns; the location listener or a dialog button then
 * resumes the walk. Readings, the reference coordinate and the flags are shared fields that are
 * cleared when the run completes. Completion also flushes the logs and notifies the GpsJobComplete
 * callback. The address, entity, execution point, context and definitions are read during
 * process(), so they are set before it.
 */
package mobile.touch.domain.entity.gps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Toast;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.GpsJobComplete;
import zallatia.common.IActivity;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.OnLocationChanged;
import mobile.touch.core.UserLocationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.gps.CoordinatesRepository;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

public class GpsSupport extends TouchEntityElement
{ 
	/**
	 * Entity descriptor assigned in the static block and passed to the base class by every
	 * constructor.
	 */
	private final static Entity _entity;
	
    /**
     * Public; used as the dialog question when the entity is a car event.
     */
    public static final String QuestionHomeDialogMessage = Dictionary.getInstance().translate("a020701d-1882-4bfa-ad08-62d9c291e6c1", "Czy pobrać aktualną lokalizację jako położenie domu", ContextType.UserMessage);
    private static final String GeolocalizationLogError = Dictionary.getInstance().translate("7e8410d6-0c75-413e-bf63-e3d63eb75b80", "Błąd podczas przetwarzania zleceń geolokalizacji", ContextType.Error);
    private static final String GeolocalizationProcessError = Dictionary.getInstance().translate("b2ce7f29-2ee6-4fdb-b33a-4d7163a07f64", "Błąd podczas przetwarzania zleceń geolokalizacji", ContextType.Error);
    private static final String LocationUnavailableMessage = Dictionary.getInstance().translate("b8fd82ac-e919-45ea-a15c-1c8a33d48228", "Brak możliwości odczytu aktualnej lokalizacji", ContextType.UserMessage);
    private static final String NoText = Dictionary.getInstance().translate("64580eb2-eebd-4172-ac1a-025141844a77", "Nie", ContextType.UserMessage);
    private static final String QuestionDialogMessage = Dictionary.getInstance().translate("b8fd82ac-e919-45ea-a15c-1c8a33d48228", "Czy jesteś w lokalizacji:", ContextType.UserMessage);
    private static final String QuestionDialogTitle = Dictionary.getInstance().translate("bc443d8f-ddd4-4465-884d-b17a95859b2c", "Geolokacja podmiotu", ContextType.UserMessage);
    private static final String QuestionHomeDialogTitle = Dictionary.getInstance().translate("276d2766-2e1f-4137-8b53-a53cfb445a32", "Pobieranie lokalizacji", ContextType.UserMessage);
    private static final String YesText = Dictionary.getInstance().translate("f7432b93-f01e-4d55-80fb-e23bbeb02078", "Tak", ContextType.UserMessage);
    
    /**
     * Entity ids compared with _entityId to pick the repository existence check and the car-event
     * handling.
     */
    private static final int CarEventEntityId = 326;
    private static final int DocumentEntityId = 114;
    private static final int SurveyEntityId = 162;
    private static final int CommunicationEntityId = 142;
    
    /**
     * Set through its setter, which also decides _isWriteBack.
     */
    private Integer _geolocationExecutionPointId;
    
    private Integer _addressId;
    private Integer _clientId;
    private GpsJobComplete _gpsJobComplete;
    
	/**
	 * Thresholds added to or compared with the meter values that Location reports for accuracy and
	 * distance.
	 */
	private final Integer _maxCorrectDistance;
    private final Integer _maxGeolocalizationAccuracy;
    private final Integer _maxVerificationAccuracy;
    
    /**
     * Cursor over the definitions of the current run; null when no run is active, and recreated
     * only by process().
     */
    private Iterator<GeolocationDefinition> _definitionIterator;
    /**
     * True: logs are queued in _geolocationLogCollection and written by flush or stopProcessing;
     * false: each log is persisted as soon as it is saved.
     */
    private boolean _isWriteBack;
    /**
     * Gate for processConfiguration: false while waiting for a fix or a dialog answer, so the walk
     * pauses until the listener or a button sets it back to true.
     */
    private boolean _isProcesing;
    /**
     * False makes verifyLocation report LocationRegistered for any reading instead of comparing
     * distances.
     */
    private boolean _verifyCoordinates;
    private GeolocationDefinition _currentDefinition;
    
    /**
     * Last reading from the listener, shared by every definition of a run; latitude and longitude
     * are cleared when the run completes.
     */
    private Integer _readedRatio;
    private Double _readedLatitude;
    private Double _readedLongitude;
    /**
     * Distance in meters from the last comparison; shown in the verification dialog and stored on
     * logs that carry coordinates.
     */
    private Integer _distance;
    
    /**
     * Limits executeVerification to one pass per run; reset on completion.
     */
    private boolean _didVerificated;
    /**
     * Set from the verification dialog; it stops the walk and makes onComplete call terminate
     * instead of complete.
     */
    private boolean _geolocalizeTerminate;
    /**
     * Reference position that readings are verified against, loaded for the address or, for car
     * events, for the user. When it is null, geolocation requests run and verification records
     * NoLocation.
     */
    private Coordinate _coordinate;
    private GeographicAddress _address;
    private PartyRole _partyRole;
    private Context _context;
    private Object _contextEntity;
    private Integer  _entityId;
    private Integer  _entityElementId;
    /**
     * Three states: null before any callback, true when the listener reported no location, false
     * after a fix. Any non-null value counts as a reading in didReadLocation.
     */
    private Boolean _noLocationAvailable;
    
    /**
     * One log per definition, created on first use and kept until the queued logs are written or
     * the run is aborted.
     */
    private Map<GeolocationDefinition, GeolocationLog> _geolocationLogCache;
    /**
     * Logs waiting in write-back mode, written together by persistGeolocationLogCollection.
     */
    private List<GeolocationLog> _geolocationLogCollection;
    
    private List<GeolocationDefinition> _geolocationDefinitionCollection;

    /**
     * Listener registered by listenForLocation. Both callbacks set _isProcesing and rerun the same
     * current definition, which now sees a reading, records its status and continues the walk.
     */
    private OnLocationChanged _locationChangedListener = new OnLocationChanged()
    {
        @Override
        public void locationChanged(Location location) throws Exception
        {
        	_noLocationAvailable = false;
        	_isProcesing = true;
            readPosition(location);
            processCurrentDefinition();
        }

        @Override
		public void noLocationAvailable() throws Exception 
        {
        	_noLocationAvailable = true;
        	_isProcesing = true;
        	
        	// The toast is skipped for verification requests, whose outcome goes through
        	// verifyLocation instead.
        	if(!_currentDefinition.getGeolocationType().equals(GeolocationType.VerificationRequest)) 
        	{
        		showNoLocationMessage();
        	}
        		
            processCurrentDefinition();
		}
    };
    
    /**
     * Yes button: starts a reading for the current definition with the geolocation accuracy. Its
     * temporary log is saved first, and _isProcesing stays false until the listener answers.
     */
    private OnClickListener _confirmClick = new OnClickListener()
    {
        @Override
        public boolean onClick(View view)
        {
            try
            {
            	continueInBackground();
            	
            	UserLocationManager.getInstance().setMinimalAccuracyValue(_maxGeolocalizationAccuracy);
                persistTempLogForCurrentDefinition();
                listenForLocation();
            }
            catch (Exception ex)
            {
            	ExceptionHandler.handleException(ex);
            }
            
            return true;
        }
    };
    
    /**
     * No button: no reading is taken, and setting _isProcesing lets processConfiguration move to
     * the next definition or complete the run.
     */
    private OnClickListener _cancelClick = new OnClickListener()
    {
        @Override
        public boolean onClick(View v)
        {
        	_isProcesing = true;
        	
            try {
            	continueInBackground();
                processConfiguration();
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
            
            return true;
        }
    };
    
    static
    {
        _entity = EntityType.GPSSupport.getEntity();
    }
	
    
	/**
	 * Thresholds come from the shared manager with no client context.
	 */
	public GpsSupport()
	{
		super(_entity);

		_geolocationLogCache = new HashMap<GeolocationDefinition, GeolocationLog>();
		_geolocationLogCollection = new ArrayList<GeolocationLog>();
		_geolocationDefinitionCollection = new ArrayList<GeolocationDefinition>();
		_isProcesing = true;
		_verifyCoordinates = true;
		
		GpsSupportManager gpsManager = GpsSupportManager.getInstance(null);
		
		_maxCorrectDistance = gpsManager.getMaxCorrectDistance();
		_maxGeolocalizationAccuracy = gpsManager.getMaxGeolocalizationAccuracy();
		_maxVerificationAccuracy = gpsManager.getMaxVerificationAccuracy();
	}
	
	/**
	 * Takes the thresholds directly, without a manager lookup.
	 */
	public GpsSupport(Integer maxCorrectDistance, Integer maxGeolocalizationAccuracy, Integer maxVerificationAccuracy)
	{
		super(_entity);

		_geolocationLogCache = new HashMap<GeolocationDefinition, GeolocationLog>();
		_geolocationLogCollection = new ArrayList<GeolocationLog>();
		_geolocationDefinitionCollection = new ArrayList<GeolocationDefinition>();
		_isProcesing = true;
		_verifyCoordinates = true;
		
		_maxCorrectDistance = maxCorrectDistance;
		_maxGeolocalizationAccuracy = maxGeolocalizationAccuracy;
		_maxVerificationAccuracy = maxVerificationAccuracy;
	}

	/**
	 * Thresholds come from the manager for the given client context.
	 */
	public GpsSupport(Object clientContext) 
	{
		super(_entity);
		
		_geolocationLogCache = new HashMap<GeolocationDefinition, GeolocationLog>();
		_geolocationLogCollection = new ArrayList<GeolocationLog>();
		_geolocationDefinitionCollection = new ArrayList<GeolocationDefinition>();
		_isProcesing = true;
		_verifyCoordinates = true;
		
		GpsSupportManager gpsManager = GpsSupportManager.getInstance(clientContext);
		
		_maxCorrectDistance = gpsManager.getMaxCorrectDistance();
		_maxGeolocalizationAccuracy = gpsManager.getMaxGeolocalizationAccuracy();
		_maxVerificationAccuracy = gpsManager.getMaxVerificationAccuracy();		
	}

	/**
	 * Acts only in write-back mode: it stops listening, marks each cached log Deleted and persists
	 * that, and drops the queued logs. It then finishes through onComplete, whose flush finds
	 * nothing left to write. In immediate mode the call does nothing.
	 */
	@ProcessMethod
    public void abortProcessing() throws Exception
    {
		if (_isWriteBack)
		{
			UserLocationManager.getInstance().abortListenLocationChanged(_locationChangedListener);

			for (GeolocationLog log : _geolocationLogCache.values())
			{
				log.setState(EntityState.Deleted);
				
				log.persist();
			}
			
			_geolocationLogCollection.clear();
			
			onComplete();
		}
    }
	
	@ProcessMethod
    public void clear() throws Exception
    {
		_context = null;
    }
	
	/**
	 * True when any definition uses the blocking or warning mode. The loop stops at the first
	 * match, and definitions without a mode are skipped.
	 */
	public boolean existsBlockingTask()
	{
		boolean result = false;
		
		for (Iterator<GeolocationDefinition> iterator = getGeolocationDefinitionIterator();
			iterator.hasNext() && !result;)
		{
			GeolocationDefinition entityElement = iterator.next();
			
			Integer geolocationModeId = entityElement.getGeolocationModeId();
			
			if (geolocationModeId != null) 
			{
				result = geolocationModeId.equals(GeolocationMode.BeforePerformingTheLockInCaseOfNonCompliance.getValue())
						|| geolocationModeId.equals(GeolocationMode.BeforePerformingWarningInTheEventOfNonCompliance.getValue());
			}
		}
		
		return result;
	}	
	
	/**
	 * Writes queued logs only when the context entity already exists in the database (forceSave
	 * false); otherwise they stay queued for a later flush or stopProcessing.
	 */
	@ProcessMethod
    public void flush() throws Exception
    {
		if (_isWriteBack && !_geolocationLogCollection.isEmpty())
		{
			persistGeolocationLogCollection(false);
		}
    }

	public GeographicAddress getAddress()
	{
		return _address;
	}
	
	public Integer getAddressId()
	{
		return _addressId;
	}

	/**
	 * A null id leaves the previous coordinate and address in place; otherwise both are reloaded
	 * for the new id.
	 */
	public void setAddressId(Integer addressGeoId) throws Exception 
	{
		_addressId = addressGeoId;
		
		if (_addressId != null)
		{
			loadCoordinate();
			
			_address = GeographicAddress.find(_addressId);
		}
	}
	
	public Integer getClientId() 
	{
		return _clientId;
	}

	public void setClientId(Integer clientId) 
	{
		_clientId = clientId;
	}
	
	public Context getContext()
	{
		return _context;
	}
	
	/**
	 * Non-Activity contexts are ignored and the previous value is kept. The context is later cast
	 * to Activity for the toast and to IActivity for the progress view.
	 */
	public void setContext(Context context)
	{
		if (context instanceof Activity)
		{
			_context = context;
		}
	}

	public Object getContextEntity() 
	{
		return _contextEntity;
	}

	public void setContextEntity(Object contextEntity) 
	{
		_contextEntity = contextEntity;
	}
	
	public Coordinate getCoordinate()
	{
		return _coordinate;
	}
	
	public Integer getEntityElementId() 
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId)
	{
		_entityElementId = entityElementId;
	}
	
	public Integer getEntityId() 
	{
		return _entityId;
	}

	public void setEntityId(Integer entityId) 
	{
		_entityId = entityId;
	}
	
	public Integer getGeolocalizationAccuracy()
	{
		return _maxGeolocalizationAccuracy;
	}
	
	/**
	 * Iterates the live list, independent of the run's cursor.
	 */
	public Iterator<GeolocationDefinition> getGeolocationDefinitionIterator()
	{
		return _geolocationDefinitionCollection.iterator();
	}

	/**
	 * Returns the internal list itself, so changes made by the caller affect later runs.
	 */
	public List<GeolocationDefinition> getGeolocationDefinitionList()
	{
		return _geolocationDefinitionCollection;
	}
	
	public Integer getGeolocationExecutionPointId()
	{
		return _geolocationExecutionPointId;
	}

	/**
	 * The comparisons unbox the Integer; a null id leaves _isWriteBack unchanged.
	 */
	public void setGeolocationExecutionPointId(Integer geolocationExecutionPointId)
	{
		_geolocationExecutionPointId = geolocationExecutionPointId;

		if (_geolocationExecutionPointId != null)
		{
			// Logs are persisted immediately for communication start and car events, otherwise collected and written later
			if ((_geolocationExecutionPointId == GeolocationExecutionPoint.StartOfCommunication.getValue()) || 
					(_geolocationExecutionPointId == GeolocationExecutionPoint.CarEvent.getValue()))
			{
				_isWriteBack = false;
			}
			else
			{
				_isWriteBack = true;
			}
		}
	}
	
	public PartyRole getPartyRole()
	{
		return _partyRole;
	}
	
	public void setPartyRole(PartyRole partyRole)
	{
		_partyRole = partyRole;
	}
	
	/**
	 * Starts a new run from the first definition. It may return before the run ends when a step
	 * waits for a fix or a dialog, and the end is signalled through GpsJobComplete.
	 */
	@ProcessMethod
    public void process() throws Exception
    {
        initializeConfiguration(_geolocationDefinitionCollection);
        processConfiguration();
    }
	
	/**
	 * Persists at once a log with status Ok for the given party role and the current address.
	 * Accuracy is truncated, e.g. 12.7 becomes 12.
	 */
	public void saveAddressLocation(Location location, int partyRoleId) throws Exception
	{				
		Integer userPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		Double latitude = location.getLatitude();
		Double longitude = location.getLongitude();
		Float accuracy = location.getAccuracy();
		Date date = new Date(location.getTime());
		
		GeolocationLog log = new GeolocationLog();

		log.setUserPartyRoleId(userPartyRoleId);
    	log.setDate(date);
    	log.setLatitude(latitude);
    	log.setLongitude(longitude);
    	log.setRatio(accuracy.intValue());
    	log.setGeolocationStatus(GeolocationStatus.Ok);
    	log.setAddressId(_addressId);	
    	log.setPartyRoleId(partyRoleId);
    	
    	log.persist();
	}
	
	/**
	 * The log is not persisted as a log; it only feeds the coordinate upsert for the current
	 * address.
	 */
	public void saveCoordinatesLocalization(Location location) throws Exception 
	{	
		Integer userPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		Double latitude = location.getLatitude();
		Double longitude = location.getLongitude();
		Float accuracy = location.getAccuracy();
		Date date = new Date(location.getTime());
		
		GeolocationLog log = new GeolocationLog();

		log.setUserPartyRoleId(userPartyRoleId);
    	log.setDate(date);
    	log.setLatitude(latitude);
    	log.setLongitude(longitude);
    	log.setRatio(accuracy.intValue());
    	log.setGeolocationStatus(GeolocationStatus.Ok);
    	log.setAddressId(_addressId);

    	insertOrReplaceCooridinates(log);		
	}
	
	/**
	 * Records a standalone geolocation-request log with status FewAccurateReadingLocation and no
	 * position; failures are logged, not thrown.
	 */
	@ProcessMethod
	public void saveNoReadLocationLog() throws Exception
	{
		try
		{
			GeolocationLog geolocationLog = new GeolocationLog();
			geolocationLog.setAddressId(getAddressId());
			geolocationLog.setDate(new Date());
			geolocationLog.setEntityId(getEntityId());
			geolocationLog.setEntityElementId(getEntityElementId());
			geolocationLog.setGeolocationExecutionPointId(getGeolocationExecutionPointId());
			geolocationLog.setGeolocationTypeId(GeolocationType.GeolocationRequest.getValue());
			geolocationLog.setGeolocationStatus(GeolocationStatus.FewAccurateReadingLocation);
			geolocationLog.setUserPartyRoleId(getUserPartyRoleId());
			
			geolocationLog.persist();	
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex, GeolocalizationLogError);
		}
	}
	
	/**
	 * Appends to the existing list, so repeated calls accumulate definitions, duplicates included.
	 */
	public void setGeolocationDefinitionCollection(List<GeolocationDefinition> geolocationDefinitionCollection)
	{
		_geolocationDefinitionCollection.addAll(geolocationDefinitionCollection);
	}
	
	public void setGpsJobComplete(GpsJobComplete gpsJobComplete)
	{
		_gpsJobComplete = gpsJobComplete;
	}
	
	public void setVerifyCoordinates(boolean verify) 
	{
		_verifyCoordinates = verify;
	}
	
	/**
	 * Unlike flush, this writes queued logs even if the context entity is not found, and it stops
	 * listening without calling the completion callback.
	 */
	@ProcessMethod
    public void stopProcessing() throws Exception
    {		
    	UserLocationManager.getInstance().abortListenLocationChanged(_locationChangedListener);
    	
		if (!_geolocationLogCollection.isEmpty())
		{
			persistGeolocationLogCollection(true);
		}
    }

	/**
	 * Overridable coordinate upsert, called for car-event fixes and by
	 * saveCoordinatesLocalization.
	 */
	protected void insertOrReplaceCooridinates(GeolocationLog geolocationLog) throws Exception 
	{
		new CoordinatesRepository().insertOrReplaceCooridinates(geolocationLog, true);
	}

	/**
	 * A null entity id maps to 0 and falls through to default, as does any id not listed; both
	 * give false.
	 */
	private boolean checkIfContextEntityExists() throws Exception
	{
    	GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
    	boolean contextEntityExists = false;
    	
    	switch (getEntityId() == null ? 0 : getEntityId())
    	{
			case CarEventEntityId:
			contextEntityExists = geolocationLogRepository.checkIfCarEventExists(getEntityElementId());
			break;
			
			case DocumentEntityId:
			contextEntityExists = geolocationLogRepository.checkIfDocumentExists(getEntityElementId());
			break;
				
			case SurveyEntityId:
			contextEntityExists = geolocationLogRepository.checkIfSurveyExists(getEntityElementId());
			break;
				
			case CommunicationEntityId:
			contextEntityExists = geolocationLogRepository.checkIfCommunicationExists(getEntityElementId());
			break;
				
			default:
			break;
    	}
    	
    	return contextEntityExists;
    }
	
	/**
	 * Lets the job owner continue while the reading runs; it does nothing without a callback.
	 */
	private void continueInBackground() throws Exception
	{
		if(_gpsJobComplete != null)
		{
			_gpsJobComplete.continueInBackground(); 
		}
	}

	/**
	 * Car events get the home question; other entities get the general question, followed by the
	 * formatted address when one is loaded, and then "?". getEntityId must be non-null here.
	 */
	private String createQuestionDialogMessage()
	{
        StringBuilder builder = new StringBuilder();
        
        if(getEntityId().equals(CarEventEntityId))
        {
        	builder.append(QuestionHomeDialogMessage);
        }
        else
        {
            builder.append(QuestionDialogMessage);
            
            GeographicAddress address = getAddress();
            
            if (address != null)
            {
                builder.append(" ");
                builder.append(address.getFormatedAddressGpsConfirmation());
                builder.append(" ");
            }	
        }
                   
        builder.append("?");
        
        return builder.toString();
    }
	
	/**
	 * New logs start as temporary with status NoLocationOtherProblems and no position, so a log
	 * persisted before any reading keeps that status until saveGeolocationLog overwrites it.
	 */
	private GeolocationLog createTempLogForDefinition(GeolocationDefinition definition) throws Exception 
	{
		GeolocationType type = definition.getGeolocationType();
    	GeolocationLog geolocationLog = new GeolocationLog();
    	
    	geolocationLog.setDate(new Date());
		geolocationLog.setEntityId(getEntityId());
		geolocationLog.setEntityElementId(getEntityElementId());
		geolocationLog.setGeolocationExecutionPointId(getGeolocationExecutionPointId());
		geolocationLog.setGeolocationTypeId(type.getValue());
		geolocationLog.setGeolocationStatus(GeolocationStatus.NoLocationOtherProblems);
		geolocationLog.setUserPartyRoleId(getUserPartyRoleId());
		geolocationLog.setAddressId(getAddressId());
		geolocationLog.setIsTmpLog(true);
		
		return geolocationLog;
	}
    
	/**
	 * A no-location callback also counts as a reading, so the next pass records a status instead
	 * of listening again.
	 */
	private boolean didReadLocation() 
	{
    	return (_readedLatitude != null && _readedLongitude != null && _readedRatio != null) || _noLocationAvailable != null;
    }
    
    /**
     * Geolocation requests act only when no reference coordinate is loaded; with a coordinate the
     * definition is passed over. The first pass starts listening, and the pass rerun by the
     * listener records the status.
     */
    private void executeGeolocation() throws Exception 
    {
    	Integer geolocationModeId = _currentDefinition.getGeolocationModeId();
    	
		if (_coordinate == null)
    	{    				
			// Modes other than AutomaticWithConfirmation start reading without asking the user.
			if(!geolocationModeId.equals(GeolocationMode.AutomaticWithConfirmation.getValue()))
	    	{
				if (!didReadLocation()) 
				{
					// Clearing the flag pauses processConfiguration until the listener answers.
					_isProcesing = false;
					
					continueInBackground();
					
					UserLocationManager.getInstance().setMinimalAccuracyValue(_maxGeolocalizationAccuracy);
					persistTempLogForCurrentDefinition();
					listenForLocation();
				}
	        	else
	        	{
	        		_isProcesing = true;
		    		GeolocationStatus status;
		    		
		    		// A no-location callback gives NoReadLocation; a real fix gives Ok.
		    		if (_noLocationAvailable != null && _noLocationAvailable)
		    		{
		    			status = GeolocationStatus.NoReadLocation;
		    		}
		    		else if (didReadLocation())
		    		{
		    			status = GeolocationStatus.Ok;
		    		}
		    		else
		    		{
		    			status = GeolocationStatus.NoReadLocation;
		    		}
		    		
		    		saveGeolocationLog(status);
	        	}
	    	}
	    	else
	    	{
	        	// With confirmation, pending verification logs are persisted and the user is asked
	        	// first; the dialog buttons resume the walk.
	        	if(!didReadLocation())
	        	{
	        		_isProcesing = false;
	        		
	        		persistTempVerificationLogs();
	        		showConfirmationDialog();
	        	}
	        	else
	        	{
	        		_isProcesing = true;
	        		GeolocationStatus status;
	        		
	        		if (_noLocationAvailable != null && _noLocationAvailable)
	        		{
	        			status = GeolocationStatus.NoReadLocation;
	        		}
	        		else if (didReadLocation())
	        		{
	        			status = GeolocationStatus.Ok;
	        		}
	        		else
	        		{
	        			status = GeolocationStatus.NoReadLocation;
	        		}
	        		
	        		saveGeolocationLog(status);
	        	}
	    	}
    	}
    }
    
    /**
     * Runs once per run. As in executeGeolocation, the first pass without a reading starts
     * listening, and the rerun from the listener records the result.
     */
    private void executeVerification() throws Exception
    {
    	if (!_didVerificated) 
    	{
    		// Without a reference coordinate the result is recorded as NoLocation and no reading
    		// is taken.
    		if (_coordinate == null)
    		{
    			GeolocationStatus verificationStatus = GeolocationStatus.NoLocation;
    			
    			saveGeolocationLog(verificationStatus);
    			
    			_didVerificated = true;
    			_isProcesing = true;
    		}
    		else
    		{
    			Integer geolocationModeId = _currentDefinition.getGeolocationModeId();
    			
    			// Blocking and warning modes show progress while reading and then a verification
    			// dialog whose answer may terminate the run.
    			if (geolocationModeId != null && 
    					(geolocationModeId.equals(GeolocationMode.BeforePerformingTheLockInCaseOfNonCompliance.getValue()) ||
    					geolocationModeId.equals(GeolocationMode.BeforePerformingWarningInTheEventOfNonCompliance.getValue()))) 
        		{
    				if (!didReadLocation()) 
        			{
        				_isProcesing = false;
        				
        				UserLocationManager.getInstance().setMinimalAccuracyValue(_maxVerificationAccuracy);
        		
        				// Progress needs an activity context; without one the reading still goes
        				// ahead.
        				if (_context != null)
        				{
        					LocalizationVerificationUIService.getInstance().showProgress((IActivity) _context);
        				}
        		
        		    	listenForLocation();
        			} 
        			else 
        			{
        				GeolocationStatus verificationStatus = verifyLocation();
        		
        				LocalizationVerificationUIService.getInstance().showDialog(GeolocationMode.getType(geolocationModeId), verificationStatus, _distance);
        				
        				// When the user terminates, no log is saved here, and processConfiguration
        				// then completes the run with terminate.
        				_geolocalizeTerminate = LocalizationVerificationUIService.getInstance().isGeolocalizeTerminate();
        				 
        				if (!_geolocalizeTerminate) 
        				{
        					saveGeolocationLog(verificationStatus);
        					
        					_didVerificated = true;
        					
        					continueInBackground();
        				} 
        				else 
        				{
        					_didVerificated = true;
        				}
        		
        				_isProcesing = true;
        			}
        		}
        		else
        		{
        			// Other modes read with the verification accuracy and save the status without
        			// a dialog.
        			if (!didReadLocation()) 
        			{
        				_isProcesing = false;
        				
        				UserLocationManager.getInstance().setMinimalAccuracyValue(_maxVerificationAccuracy);
        				persistTempLogForCurrentDefinition();
        		    	listenForLocation();
        			}
        			else 
        			{
        				GeolocationStatus verificationStatus = verifyLocation();
        				
        				saveGeolocationLog(verificationStatus);
        				
        				_didVerificated = true;
        				_isProcesing = true;
        			}
        		}	
    		}
        }
    }
    
    /**
     * Lazily creates and caches one temporary log per definition, so the log persisted before
     * reading and the final log are the same object.
     */
    private GeolocationLog getGeolocationLog(GeolocationDefinition definition) throws Exception 
    {
    	GeolocationLog result = _geolocationLogCache.get(definition);
		
		if (result == null)
		{
			result = createTempLogForDefinition(definition);
			
			_geolocationLogCache.put(definition, result);
		}
		
		return result;
    }
    
    private Integer getUserPartyRoleId() 
    {
    	return ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }
    
    /**
     * Fresh cursor for each run; processConfiguration sets it back to null at completion.
     */
    private void initializeConfiguration(List<GeolocationDefinition> definitionList)
    {
       _definitionIterator = definitionList.iterator();
    }
    
    /**
     * The listener is added before the request, so an answer delivered during getLocation reaches
     * it. The location manager is obtained for the party role, or for a role looked up by
     * _clientId when none is set.
     */
    private void listenForLocation() throws Exception
    {
    	UserLocationManager.getInstance().addOnLocationChanged(_locationChangedListener);
    	
    	PartyRole clientContext = _partyRole;
    	
    	if (clientContext == null && _clientId != null)
    	{
    		clientContext = PartyRole.find(_clientId);
    	}
    	
    	UserLocationManager.getInstance(clientContext).getLocation();
    }
    
    /**
     * Reference coordinate for the current address; it stays unchanged when no address id is set.
     */
    private void loadCoordinate() throws Exception 
    {
    	if (_addressId != null)
    	{
    		CoordinatesRepository coordinateRepo = new CoordinatesRepository();
    	
			_coordinate = coordinateRepo.getCoordinate(_addressId);	
    	}	
    }
    
    /**
     * Used for car events: the user's own stored coordinate, found through the party id of the
     * user's party role.
     */
    private void loadUserCoordinate() throws Exception 
    {
    	Integer partyRoleId = getUserPartyRoleId();
    	PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
    	Integer partyId = partyRoleRepository.findPartyId(partyRoleId);
    	CoordinatesRepository repository = new CoordinatesRepository();
    	
    	_coordinate = repository.loadUserCoordinate(partyId);
    }
    
    /**
     * Ends a completed or aborted run: flush, detach the listener, stop progress, then call
     * terminate or complete. The terminate flag is reset so the next run starts without it.
     */
    private void onComplete() throws Exception
    {
		flush();
    	
    	UserLocationManager.getInstance().removeOnLocationChangedListener(_locationChangedListener);          
        LocalizationVerificationUIService.getInstance().stopProgress();
	
    	if (_geolocalizeTerminate)
    	{
    		if (_gpsJobComplete != null) 
    		{ 
    			_gpsJobComplete.terminate(); 
    		}
    		
    		_geolocalizeTerminate = false;
    	} 
    	else 
    	{
        	if (_gpsJobComplete != null) 
        	{ 
        		_gpsJobComplete.complete(); 
        	}
    	}
    }

	/**
	 * Without forceSave, logs are written only when the context entity exists. After writing, both
	 * the queue and the per-definition cache are emptied, so the next run creates new logs.
	 */
	private void persistGeolocationLogCollection(boolean forceSave) throws Exception 
	{
		if(_geolocationLogCollection != null)
		{	
			boolean contextEntityExists = checkIfContextEntityExists();
			
			if(contextEntityExists || forceSave)
			{
		    	Iterator<GeolocationLog> iterator = _geolocationLogCollection.iterator();

		        while (iterator.hasNext())
		        {
		        	GeolocationLog geolocationLog = iterator.next();
		        	geolocationLog.persist();
		        }
		        
		        _geolocationLogCollection.clear();
		        _geolocationLogCache.clear();
			}
		}
	}
    
    /**
     * Saves the current definition's temporary log before listening, so a record exists even if no
     * reading arrives.
     */
    private void persistTempLogForCurrentDefinition() throws Exception 
    {
    	GeolocationLog log = getGeolocationLog(_currentDefinition);
		
		log.persist();
    }
    
    /**
     * For every verification definition whose log is still new, persists its temporary log,
     * setting NoLocation first when there is no coordinate. Cache entries are created here for all
     * definitions, not only verification ones.
     */
    private void persistTempVerificationLogs() throws Exception
    {
    	Iterator<GeolocationDefinition> iterator = _geolocationDefinitionCollection.iterator();

        while (iterator.hasNext())
        {
        	GeolocationDefinition logDefinition = iterator.next();
        	GeolocationLog log = getGeolocationLog(logDefinition);

        	if(log.getGeolocationTypeId().equals(GeolocationType.VerificationRequest.getValue()) && 
        			log.getState().equals(EntityState.New))
        	{
        		if (_coordinate == null)
        		{
        			GeolocationStatus verificationStatus = GeolocationStatus.NoLocation;
        			log.setGeolocationStatus(verificationStatus);
        		}
        		
        		log.persist();
        	}
        }
    }
    
    /**
     * One step of the walk. It takes the next definition unless paused or terminated, and it is
     * re-entered from processCurrentDefinition after each step. A run with no waits therefore
     * walks the whole list by recursion.
     */
    private void processConfiguration() throws Exception
    {    	
    	Iterator<GeolocationDefinition> startIterator = _definitionIterator;
    	
    	try
    	{
    		if (_definitionIterator != null && _definitionIterator.hasNext() && _isProcesing && !_geolocalizeTerminate)
    		{
                _currentDefinition = _definitionIterator.next();
                processCurrentDefinition();
            }
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandler.logException(ex, GeolocalizationProcessError);
    	}
    	
        // Completion runs when there is no iterator, when the iterator is exhausted while not
        // waiting for a fix or a dialog answer, or when the user chose to terminate. It is checked
        // even after a failure above, but only while the iterator is the one this call started
        // with, so an outer call does not complete again a run that a nested call completed.
        if (_definitionIterator == startIterator && ((_definitionIterator == null || !_definitionIterator.hasNext() && _isProcesing) || _geolocalizeTerminate))
        {
        	refreshPartyRole();

	        // Clears the run state so the next process() call starts without readings or a
	        // finished verification.
	        _currentDefinition = null;
	        _definitionIterator = null;
	        
	        _readedLatitude = null;
	        _readedLongitude = null;
	        _noLocationAvailable = null;

	        _didVerificated = false;
	        
	        onComplete();
	    }
    }
    
    /**
     * Dispatches the current definition by type, then calls processConfiguration to continue or
     * pause. Errors are logged, so a failing definition does not reach the listener or the caller.
     */
    private void processCurrentDefinition()
    {        
    	try
    	{
    		GeolocationType geolocationType = _currentDefinition.getGeolocationType();

    		switch (geolocationType)
    		{
    			case VerificationRequest: 
    				
    				// A car event without a coordinate is verified against the user's stored
    				// coordinate.
    				if (_coordinate == null && _entityId != null && _entityId.equals(CarEventEntityId))
    				{
    					loadUserCoordinate();
    				}
    				
    				executeVerification();
	        	break;
	        	
    			case GeolocationRequest:
	        		executeGeolocation();
	        	break;

    			// Other types are passed over without a log.
    			default:	
    		}
    		
    		processConfiguration();
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandler.logException(ex, GeolocalizationProcessError);
    	}
    }
    
    private void readPosition(Location location)
    {
    	_readedLatitude = location.getLatitude();
        _readedLongitude = location.getLongitude();
        // Accuracy is truncated to whole meters, e.g. 8.9 becomes 8.
        _readedRatio = Float.valueOf(location.getAccuracy()).intValue(); 
    }
    
    /**
     * Queues an Update refresh for entity id 33 with the refresh manager at the end of each run.
     */
    private void refreshPartyRole() 
    {
    	RefreshElement element = new RefreshElement();

        element.setEntityId(33);
        element.setChangeType(RefreshElement.ChangeType.Update);

        RefreshManager.getInstance().addRefreshElement(element);
    }
    
    /**
     * Sets status, type and date on the definition's cached log, then queues or persists it
     * depending on _isWriteBack; errors are logged, not thrown.
     */
    private void saveGeolocationLog(GeolocationStatus status)
    {
    	try
    	{
    		GeolocationType type = _currentDefinition.getGeolocationType();
    		GeolocationLog geolocationLog = getGeolocationLog(_currentDefinition);
    		
    		geolocationLog.setGeolocationStatus(status);
        	geolocationLog.setGeolocationTypeId(type.getValue());
        	geolocationLog.setDate(new Date());
        	
        	// Position, accuracy and distance are stored only for a successful geolocation or for
        	// a verification that compared or registered a reading; other statuses leave them
        	// unset.
        	if ((status.equals(GeolocationStatus.Ok) && type.equals(GeolocationType.GeolocationRequest)) ||
        			((status.equals(GeolocationStatus.LocationCompatible) || status.equals(GeolocationStatus.LocationIncompatible) ||
        					status.equals(GeolocationStatus.LocationRegistered)) && type.equals(GeolocationType.VerificationRequest)))
        	{
        		geolocationLog.setLatitude(_readedLatitude);
                geolocationLog.setLongitude(_readedLongitude);
                geolocationLog.setRatio(_readedRatio);
                geolocationLog.setDistance(_distance);
        	}
        	
        	if (_isWriteBack)
        	{
        		_geolocationLogCollection.add(geolocationLog);
        	}
        	else
        	{
        		geolocationLog.persist();
        	}
        	
        	// Successful car-event geolocations also update the stored coordinates.
        	if (geolocationLog.getEntityId().equals(CarEventEntityId) && status.equals(GeolocationStatus.Ok) && type.equals(GeolocationType.GeolocationRequest)) {
        		insertOrReplaceCooridinates(geolocationLog);
        	}
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandler.logException(ex, GeolocalizationLogError);
    	}
    }
    
    /**
     * Shows the Yes/No question with the car-event or general title. Without an activity context
     * no dialog can be shown, so processing continues and processConfiguration moves on.
     */
    private void showConfirmationDialog() throws Exception
    {
    	if(_context != null)
    	{
    		_isProcesing = false;
    		MessageDialog dialog = new MessageDialog();
    		String s = getEntityId().equals(CarEventEntityId) ? QuestionHomeDialogTitle : QuestionDialogTitle;
    		
	        dialog.createDialog(_context, s, createQuestionDialogMessage());
	        dialog.setCancelable(false);
	        dialog.setActionButtonText(YesText);
	        dialog.setActionButtonStyle(ButtonStyle.Blue);
	        dialog.setActionButtonListener(_confirmClick);
	        dialog.setCancelButtonText(NoText);
	        dialog.setCancelButtonStyle(ButtonStyle.Grey);
	        dialog.setCancelButtonListener(_cancelClick);
	        dialog.showDialog();
    	}
    	else
    	{
    		_isProcesing = true;
    	}
    }
    
    private void showNoLocationMessage()
    {    	
    	if(_context != null)
    	{    		
    		// Posted to the UI thread because the Toast is shown there.
    		Runnable runOnUiThread = new Runnable() 
    		{
				
				@Override
				public void run() 
				{
					Toast.makeText(_context.getApplicationContext(), LocationUnavailableMessage, Toast.LENGTH_SHORT).show();
				}
			};
			
			((Activity)_context).runOnUiThread(runOnUiThread);
    	}	
    }
    
    /**
     * Chooses a status from provider state and the reading: both providers off with no fix gives
     * DeactivatedLocation, and GPS off with no fix gives OffGPSModule. With a fix, the distance to
     * the coordinate decides the result. GPS on without a fix gives FewAccurateReadingLocation,
     * e.g. after a no-location callback.
     */
    private GeolocationStatus verifyLocation()
    {
    	boolean didReadLocation = didReadLocation();
    	boolean hasLocation = _readedLatitude != null && _readedLongitude != null && _readedRatio != null;
    	LocationManager locationManager = UserLocationManager.getInstance().getLocationManager();
    	GeolocationStatus status;
    	
    	if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
    			&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    			&& !hasLocation)
    	{
    		status = GeolocationStatus.NoLocationDeactivatedLocation;
    	}
    	else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
    			&& !hasLocation)
    	{
    		status = GeolocationStatus.NoLocationOffGPSModule;
    	}
    	else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
    			&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) 
    			|| hasLocation)
    	{
    		if (_coordinate == null && _verifyCoordinates && !hasLocation) 
    		{
    			status = GeolocationStatus.NoLocationOtherProblems;
    		} 
    		else if (didReadLocation && !_verifyCoordinates) 
    		{
    			// With verification off, any reading is registered without a distance check.
    			status = GeolocationStatus.LocationRegistered;
    		} 
    		else 
    		{
    			// Allowed radius is the reading accuracy, plus the coordinate ratio when present,
    			// plus _maxCorrectDistance. For example 20 + 10 + 50 = 80, so 79 m is compatible
    			// and 80 m is incompatible because the test is strict. distanceBetween writes
    			// meters into element 0, and the value is truncated.
    			float distanceBetweenArray[] = new float[3];

    			Integer partyRoleRatio = _coordinate.getRatio();
    			Integer ratio = _readedRatio;

    			if (partyRoleRatio != null)
    			{
    				ratio = ratio + partyRoleRatio;
    			}

    			Double endLatitude = _coordinate.getLatitude();
    			Double endLongitude = _coordinate.getLongitude();

    			Location.distanceBetween(_readedLatitude, _readedLongitude, endLatitude, endLongitude, distanceBetweenArray);

    			Integer pointDistance = Float.valueOf(distanceBetweenArray[0]).intValue();

    			_distance = pointDistance;

    			boolean isDistanceCorrect = (ratio + _maxCorrectDistance) > pointDistance;

    			status = isDistanceCorrect ? GeolocationStatus.LocationCompatible : GeolocationStatus.LocationIncompatible;
    		}
    	}
    	else
    	{
    		status = GeolocationStatus.FewAccurateReadingLocation;
    	}
    	
    	return status;
    }
}
