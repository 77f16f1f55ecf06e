package mobile.touch.domain.entity.carevent;

import android.content.Context;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.DateFormatter;
import zallatia.common.GpsJobComplete;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.gps.GeolocationDefinition;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GeolocationType;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.reminder.ReminderMethod;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.carevent.CarEventRepository;

import neon.core.entity.IDynamicField;

/**
 * Car event entity with attribute support. Changing the type reloads dependent data (last event
 * date, previous odometer, GPS support), and validation limits the comment length and the
 * odometer's lower bound.
 */
public class CarEvent
        extends AttributeSupportBaseEntityElement
{

    /**
     * User message displayed when length of comment is too long.
     */
    private static final String CommentLengthErrorMessage = Dictionary
            .getInstance().translate(
                    "50203e4e-aa33-46da-9b09-4ceb1e4ccdfc", "Tekst jest za długi.",
                    ContextType.UserMessage);

    /**
     * User message displayed when a required field is empty.
     */
    private static final String FieldRequiredErrorMessage = Dictionary
            .getInstance().translate(
                    "50e984fc-ab02-44ff-b564-2bf36b8e2baf", "Pole jest wymagane.",
                    ContextType.UserMessage);

    /**
     * User message displayed when odometer value is less than minimum
     * odometer.
     */
    private static final String OdometerMinValueErrorMessage = Dictionary
            .getInstance().translate(
                    "bc6a41d1-d446-4469-a8cb-88fc72d45318", "Wartość nie może być mniejsza niż",
                    ContextType.UserMessage);

    /**
     * Entity definition.
     */
    private static final Entity _entity = EntityType.CarEvent
            .getEntity();

    /**
     * Maximum comment length passed to the comment validation.
     */
    public static final int LENGTH = 500;

    /**
     * Identifier of a car event.
     */
    private int _carEventId;

    /**
     * Car event type.
     */
    private CarEventType _carEventType;

    /**
     * Car event comment.
     */
    private String _comment;

    /**
     * Date and time when car event was created.
     */
    private Date _createDate;

    /**
     * New events start with the current date. While the previous event is being closed, the last
     * event date from the repository replaces it.
     */
    private Date _eventDate;

    /**
     * Value of user odometer.
     */
    private Integer _odometer;

    /**
     * Identifier of user party role.
     */
    private Integer _userPartyRoleId;

    /**
     * Stays null until executeGeolocalization runs with a user party role id and a type set.
     */
    private GpsSupport _gpsSupport;

    /**
     * Lower bound for odometer validation on events that are not car changes. Car change events
     * never reload it.
     */
    private Integer _previousOdometer;

    /**
     * When true, event date is taken from the last event and
     * setEventDate does not change it.
     */
    private Boolean _isClosingPreviousEvent;

    private CarEventRepository _carEventRepository;

    /**
     * Initializes a new instance of the <classname>CarEvent</classname> class.
     * @throws Exception
     */
    public CarEvent()
            throws Exception
    {
        super(_entity, null);

        this.initializeNew();
    }

    /**
     * Initializes a new instance of the <classname>CarEvent</classname> class.
     * @param carEventId Identifier of objects type <classname>CarEvent</classname>.
     * @param carEventTypeId Identifier of objects type <classname>CarEventType</classname>.
     * @param comment The comment.
     * @param createDate Creation date.
     * @param eventDate The event date.
     * @param odometer Odometer value.
     * @param userPartyRoleId Identifier of objects type <classname>PartyRole</classname>.
     * @throws Exception
     */
    public CarEvent(Integer carEventId, Integer carEventTypeId, String comment, Date createDate, Date eventDate,
                    Integer odometer, Integer userPartyRoleId)
            throws Exception
    {
        super(_entity, null);
        // The identifier is stored in an int, so a null carEventId throws NullPointerException.
        this._carEventId = carEventId;
        this._carEventType = CarEventType.find(carEventTypeId);
        this._comment = comment;
        this._createDate = createDate;
        this._eventDate = eventDate;
        this._odometer = odometer;
        this._userPartyRoleId = userPartyRoleId;
        // Only the previous odometer is loaded here. The last event date is not, because the
        // closing flag is still null at this point.
        this.loadPreviousOdometer();
    }

    /**
     * Finds object type of <classname>CarEvent</classname> using specified identifier.
     * @param  id Identifier of object type <classname>CarEvent<classname> to find.
     * @return Object type of <classname>CarEvent</classname>.
     * @throws Exception
     */
    public static CarEvent find(int id)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("CarEventId", id);
        return (CarEvent)EntityElementFinder.find(entityIdentity, _entity);
    }

    @Override
    public Integer getAttributeEntityElementId()
            throws Exception
    {
        return this.getCarEventTypeId();
    }

    @Override
    public Integer getAttributeEntityId()
            throws Exception
    {
        return EntityType.CarEventType.getValue();
    }

    @Override
    public Integer getAttributeValueEntityElementId()
    {
        return this._carEventId;
    }

    @Override
    public Integer getAttributeValueEntityId()
    {
        return this.getEntity().getId();
    }

    @Override
    public PropertyBehavior getBehaviors(String propertyIdentifier)
            throws Exception
    {
        PropertyBehavior result = super.getBehaviors(propertyIdentifier);

        if (result == null)
        {
            if (propertyIdentifier.equals("Odometer"))
            {
                // Odometer gets a Required behaviour whose flag follows the event type. This
                // branch and the ones below apply only when the base class has no behaviour for
                // the property.
                Behavior readOnlyBehavior = new Behavior(BehaviorType.Required, this.isOdometerRequired());
                result = new PropertyBehavior(propertyIdentifier, readOnlyBehavior);
            }
            else if (propertyIdentifier.equals("PreviousOdometer"))
            {
                Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly, true);
                result = new PropertyBehavior(propertyIdentifier, readOnlyBehavior);
            }
            else if (propertyIdentifier.equals("EventDate"))
            {
                Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly, true);
                result = new PropertyBehavior(propertyIdentifier, readOnlyBehavior);
            }
            else if (propertyIdentifier.equals("CreateDate"))
            {
                Behavior readOnlyBehavior = new Behavior(BehaviorType.ReadOnly, true);
                result = new PropertyBehavior(propertyIdentifier, readOnlyBehavior);
            }
        }

        return result;
    }

    /**
     * Gets identifier of <classname>CarEvent</classname> object.
     * @return Identifier of <classname>CarEvent</classname> object.
     */
    public Integer getCarEventId()
    {
        return this._carEventId;
    }

    /**
     * Unboxing a null id throws. No property change is raised and the entity is not marked
     * modified.
     */
    public void setCarEventId(Integer carEventId)
    {
        _carEventId = carEventId;
    }

    public CarEventRepository getCarEventRepository()
            throws Exception
    {
        // Created lazily, so all later calls share one repository.
        if (this._carEventRepository == null)
        {
            this._carEventRepository = new CarEventRepository(null);
        }

        return _carEventRepository;
    }

    /**
     * Gets car event type of <classname>CarEvent</classname> object.
     * @return Car event type.
     */
    public CarEventType getCarEventType()
    {
        return this._carEventType;
    }

    /**
     * Sets car event type for <classname>CarEvent</classname> object.
     * @param carEventType Car event type to set.
     * @throws Exception
     */
    public void setCarEventType(CarEventType carEventType)
            throws Exception
    {
        this._carEventType = carEventType;

        // The type is stored first because the loads and geolocation below read it. A null type
        // skips geolocation.
        Integer value = (this._carEventType == null) ? null : this._carEventType.getCarEventTypeId();
        this.loadLastEventDate();
        this.loadPreviousOdometer();
        this.executeGeolocalization();
        this.onPropertyChange("CarEventTypeId", value);
        this.modified();
    }

    /**
     * Gets car event type identifier of <classname>CarEvent</classname> object.
     * @return Identifier of car event type.
     */
    public Integer getCarEventTypeId()
    {
        return (this._carEventType == null) ? null : this._carEventType.getCarEventTypeId();
    }

    /**
     * Sets car event type identifier of <classname>CarEvent</classname> object.
     * @param carEventTypeId Car event type identifier.
     * @throws Exception
     */
    public void setCarEventTypeId(Integer carEventTypeId)
            throws Exception
    {
        // A null id clears the type without a lookup. The dependent reloads then follow in the
        // same order as setCarEventType.
        this._carEventType = carEventTypeId != null ? CarEventType.find(carEventTypeId) : null;
        this.loadLastEventDate();
        this.loadPreviousOdometer();
        this.executeGeolocalization();
        this.onPropertyChange("CarEventTypeId", carEventTypeId);
        this.modified();
    }

    /**
     * Gets comment of <classname>CarEvent</classname> object.
     * @return Comment of <classname>CarEvent</classname> object.
     */
    public String getComment()
    {
        return this._comment;
    }

    /**
     * Sets comment of <classname>CarEvent</classname> object.
     * @param comment Comment to set.
     * @throws Exception
     */
    public void setComment(String comment)
            throws Exception
    {
        this._comment = comment;
        this.onPropertyChange("Comment", this._comment);
        this.modified();
    }

    /**
     * Gets date and time of creating object.
     * @return Date and time of creating object.
     */
    public Date getCreateDate()
    {
        return this._createDate;
    }

    /**
     * Creation date cannot be changed; the value is ignored.
     * @param createDate Ignored value.
     */
    public void setCreateDate(Date createDate)
    {
    }

    @Override
    public IDynamicField getDynamicField(Integer attributeTypeId)
            throws Exception
    {
        return this.getAttributeValue(attributeTypeId);
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeTypeId)
            throws Exception
    {
        AttributeValue attributeValue = this.getAttributeValue(attributeTypeId);
        Object result = null;

        if (attributeValue != null)
        {
            result = attributeValue.getValue();
        }

        return result;
    }

    /**
     * Gets event date.
     * @return Event date.
     */
    public Date getEventDate()
    {
        return this._eventDate;
    }

    /**
     * Sets event date.
     * @param eventDate Event date to set.
     * @throws Exception error setting value of event date.
     */
    public void setEventDate(String eventDate)
            throws Exception
    {
        // A null or empty string clears the date; anything else is parsed as date and time. It
        // goes through setEventDate(Date), so the closing-previous lock still applies.
        this.setEventDate(eventDate != null && !eventDate.isEmpty() ? DateFormatter.getInstance().parseDateTime(eventDate) : null);
    }

    /**
     * Gets event date as a string of formatted value.
     * @return Event date as a string of formatted value.
     */
    public String getEventDateText()
    {
        String result = null;

        if (this._eventDate != null)
        {
            result = ValueFormatter.formatDateValue(this._eventDate, "DSD");
        }

        return result;
    }

    /**
     * Gets object of <classname>GpsSupport</classname> class.
     * @return Object of <classname>GpsSupport</classname> class.
     */
    public GpsSupport getGpsSupport()
    {
        return this._gpsSupport;
    }

    /**
     * Gets value of odometer.
     * @return Odometer value.
     */
    public Integer getOdometer()
    {
        return this._odometer;
    }

    /**
     * Sets value of odometer.
     * @param odometer Odometer value to set.
     * @throws Exception
     */
    public void setOdometer(Integer odometer)
            throws Exception
    {
        this._odometer = odometer;
        this.onPropertyChange("Odometer", this._odometer);
        this.modified();
    }

    public final Map<Integer, AttributePhotoCollectionValue> getPhotoListAttributes()
            throws Exception
    {
        return this.getPhotoCollectionAttributes();
    }

    /**
     * Gets previous value of odometer.
     * @return Previous value of odometer.
     */
    public Integer getPreviousOdometer()
    {
        return this._previousOdometer;
    }

    /**
     * Sets previous value of odometer.
     * @param previousOdometer Previous odometer value to set.
     */
    public void setPreviousOdometer(Integer previousOdometer)
    {
        _previousOdometer = previousOdometer;
    }

    public int getUICanEditEvent()
            throws Exception
    {
        // Editing is allowed only if the event was created today and is today's last event (or has
        // id 0).
        return this.isCreateDateCorrect() && this.isLastEvent() ? 1 : 0;
    }

    public String getUIReplicationReminderHeaderText()
    {
        String result = null;

        ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(this);

        if (reminderMethod != null)
        {
            switch (reminderMethod)
            {
                case Reminder:
                    result = ReminderManager.ReplicationIsSuggested;
                    break;
                case Lock:
                    result = ReminderManager.ReplicationIsRequired;
                    break;
            }
        }

        return result;
    }

    public int getUISaveButtonActive()
    {
        ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(this);
        // Saving is disabled only for the Lock method; no reminder and Reminder both leave it
        // active.
        boolean isSaveActive = (reminderMethod == null || reminderMethod != ReminderMethod.Lock);

        return !isSaveActive ? 0 : 1;
    }

    public int getUIShowComment()
    {
        boolean result = (this._comment != null && !this._comment.isEmpty()) ? true : false;

        return result ? 1 : 0;
    }

    public Integer getUIShowDatesWarning()
    {
        boolean result;
        Date currentDate = new Date();
        // The day difference must exceed 1. For example, a difference of 2 warns, while 1 does
        // not. The warning also needs a new entity and an end-of-day type.
        boolean isAfterEventDate = DateCalculator.getDiffBetweenDates(this._eventDate, currentDate, DateCalculator.DiffType.Days) > 1 ? true : false;
        boolean isNew = this.getState().equals(EntityState.New);
        boolean isEndEvent = (this._carEventType != null && this._carEventType.isEndDayEventType()) ? true : false;

        result = isNew && isAfterEventDate && isEndEvent;

        return result ? 1 : 0;
    }

    public int getUIShowReplicationReminder()
    {
        ReminderMethod reminderMethod = ReminderManager.getInstance().shouldShowReminder(this);
        boolean showReminder = (reminderMethod != null);

        return showReminder ? 1 : 0;
    }

    /**
     * Gets identifier of user party role.
     * @return Identifier of user <classname>PartyRole</classname>.
     */
    public Integer getUserPartyRoleId()
    {
        return this._userPartyRoleId;
    }

    public void setUserPartyRoleId(Integer userPartyRoleId)
            throws Exception
    {
        this._userPartyRoleId = userPartyRoleId;
        this.onPropertyChange("UserPartyRoleId", this._userPartyRoleId);
        this.modified();
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyIdentifier)
            throws Exception
    {
        PropertyValidation result;

        if (propertyIdentifier.equals("Odometer"))
        {
            result = this.validateOdometer(propertyIdentifier);
        }
        else if (propertyIdentifier.equals("Comment"))
        {
            // Comment is checked against LENGTH (500 characters) with the shared required and
            // length messages.
            result = EntityValidationHelper.validateText(this, propertyIdentifier, this._comment, FieldRequiredErrorMessage, CommentLengthErrorMessage,
                    LENGTH, false);
        }
        else
        {
            result = super.getValidateInfo(propertyIdentifier);
        }

        return result;
    }

    @Override
    public boolean processGpsSupport(Context context, GpsJobComplete gpsJobComplete)
            throws Exception
    {
        boolean result = false;
        GpsSupport gpsSupport = this.getGpsSupport();

        if (gpsSupport != null)
        {
            gpsSupport.setContext(context);
            // The returned flag reports a blocking task. Only in that case does the processor get
            // the completion callback, but processing always runs.
            result = gpsSupport.existsBlockingTask();

            GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);

            if (result)
            {
                gpsProcessor.setGpsJobComplete(gpsJobComplete);
            }

            gpsProcessor.process();

            // The processor is registered with the activity only when the context is a
            // TouchActivity.
            if (context instanceof TouchActivity)
            {
                TouchActivity activity = (TouchActivity)context;
                activity.addGpsSupport(gpsProcessor);
            }
        }

        return result;
    }

    public void setEventDate(Date eventDate)
            throws Exception
    {
        // While the previous event is being closed, the date is fixed and calls are ignored. A
        // null flag counts as false.
        if (_isClosingPreviousEvent == null || !_isClosingPreviousEvent)
        {
            this._eventDate = eventDate;
            this.onPropertyChange("EventDate", this._eventDate);
            this.modified();
        }
    }

    public void setIsClosingPrevEvent(Boolean isClosingPrevEvent)
            throws Exception
    {
        // The flag is stored before reloading because loadLastEventDate reads it. The reload does
        // nothing while the type is null.
        _isClosingPreviousEvent = isClosingPrevEvent;
        loadLastEventDate();
    }

    /**
     * Prepares GPS support with geolocation definitions for this car event.
     */
    protected void executeGeolocalization()
            throws Exception
    {
        // Without a user party role id or a type, GPS support is not prepared and keeps its
        // previous value.
        if (this._userPartyRoleId != null && this._carEventType != null)
        {
            PartyRole clientContext = PartyRole.find(this._userPartyRoleId);
            GpsSupportManager gpsSupportManager = GpsSupportManager.getInstance(clientContext);
            Date currentDate = new Date();

            this._gpsSupport = gpsSupportManager.getGpsSupport(currentDate, this._userPartyRoleId, null,
                    EntityType.CarEventType.getValue(), this._carEventType.getCarEventTypeId(), this, GeolocationExecutionPoint.CarEvent);

            // Matches are collected first and removed after the loop, because removing inside the
            // for-each would throw ConcurrentModificationException.
            List<GeolocationDefinition> removeElements = new ArrayList<GeolocationDefinition>();
            List<GeolocationDefinition> geolocationDefinitionList = this._gpsSupport.getGeolocationDefinitionList();

            // in case of GeolocationRequest remove element from list for events other then day begin, day end 
            for (GeolocationDefinition geolocationDefinition : geolocationDefinitionList)
            {
                GeolocationType type = geolocationDefinition.getGeolocationType();
                if ((type.equals(GeolocationType.GeolocationRequest) && !this.isDayBeginOrDayEndEvent()))
                    removeElements.add(geolocationDefinition);
            }
            geolocationDefinitionList.removeAll(removeElements);

            this._gpsSupport.setEntityId(EntityType.CarEvent.getValue());
            this._gpsSupport.setEntityElementId(this._carEventId);
            // Coordinates are verified only for day-begin and day-end events, the same events that
            // keep GeolocationRequest definitions.
            this._gpsSupport.setVerifyCoordinates(this.isDayBeginOrDayEndEvent());
        }
    }

    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
            throws Exception
    {
        return this.getCarEventRepository();
    }

    @Override
    protected RefreshElement getRefreshElement()
    {
        // The returned element refreshes this car event by Id. Its change type is not set here.
        RefreshElement element = new RefreshElement();

        element.setEntityId(EntityType.CarEvent.getValue());
        element.setEntityKey(this._carEventId);
        element.setEntityKeyMapping("Id");

        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("Id", this._carEventId);

        element.setChanges(changes);

        // Additional refresh element for the related task activity
        RefreshElement taskElement = new RefreshElement();
        Map<String, Integer> tcChanges = new HashMap<String, Integer>();

        taskElement.setEntityId(EntityType.TaskActivity.getValue());
        taskElement.setEntityKey(this._carEventId);
        taskElement.setEntityKeyMapping("ActivityId");
        tcChanges.put("ActivityId", this._carEventId);

        taskElement.setChanges(tcChanges);

        RefreshElement.ChangeType changeType = this.entityStateToChangeType();
        taskElement.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(taskElement);

        return element;
    }

    /**
     * Initializes new instance of <classname>CarEvent</classname>.
     */
    private void initializeNew()
            throws Exception
    {
        // Create date is the current timestamp; event date comes from
        // DateCalculator.getCurrentDate.
        this._createDate = new Date();
        this._eventDate = DateCalculator.getCurrentDate();

        CarEventRepository carEventRepository = this.getCarEventRepository();
        // The id is taken before loading the previous odometer, which queries by this id.
        this._carEventId = carEventRepository.getNextCarEventId();

        try
        {
            // The type and closing flag are still null here, so both loads return without
            // querying. The catch keeps any failure from aborting construction.
            this.loadLastEventDate();
            this.loadPreviousOdometer();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        // The user id is set after the loads, so executeGeolocalization cannot run from this
        // constructor path.
        this._userPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }

    /**
     * Check if event type of <classname>CarEvent</classname> has car change stereotype.
     * @return Checking result.
     */
    private boolean isCarChangeEvent()
    {
        boolean result = false;

        if (this._carEventType != null)
        {
            CarEventStereotype stereotype = this._carEventType.getCarEventStereotype();

            if (stereotype != null)
            {
                result = stereotype.equals(CarEventStereotype.CarChange);
            }
        }

        return result;
    }

    /**
     * Checks if create date is correct (difference between create date
     * and current date in days equals 0).
     * @return True if create date is correct.
     */
    private boolean isCreateDateCorrect()
    {
        Date currentDate = new Date();

        // A difference of 0 days means the event was created today.
        int difference = DateCalculator.getDiffBetweenDates(
                currentDate, this._createDate,
                DateCalculator.DiffType.Days);

        return (difference == 0);
    }

    /**
     * Check if event type of <classname>CarEvent</classname> has Day Begin or Day End stereotype.
     * @return Checking result.
     */
    private boolean isDayBeginOrDayEndEvent()
    {
        boolean result = false;

        if (this._carEventType != null)
        {
            CarEventStereotype stereotype = this._carEventType.getCarEventStereotype();

            if (stereotype != null)
            {
                result = stereotype.equals(CarEventStereotype.DayBegin) || stereotype.equals(CarEventStereotype.DayEnd) ? true : false;
            }
        }

        return result;
    }

    /**
     * Check if event is last for work day.
     * @return Boolean result.
     * @throws Exception
     */
    private boolean isLastEvent()
            throws Exception
    {
        Date currentDate = new Date();
        CarEventRepository carEventRepository = this.getCarEventRepository();

        Integer lastEventId = carEventRepository.getLastEventForDay(currentDate);

        // An id of 0 always counts as last. Otherwise the id must equal the repository's last
        // event for today, and a null last id gives false.
        return (this._carEventId == 0) || ((lastEventId != null) && (lastEventId.compareTo(this._carEventId) == 0));
    }

    /**
     * Check if odometer value should be required for this car event.
     * @return True if odometer value should be required.
     */
    private boolean isOdometerRequired()
    {
        if (this._carEventType == null)
        {
            return false;
        }

        // A null RequiresOdometer counts as not required.
        return this._carEventType.getRequiresOdometer() == null ? false : this.
                        _carEventType.getRequiresOdometer().booleanValue();
    }

    /**
     * Loads date of last event when the previous event is being closed
     * and a car event type is set.
     * @throws Exception
     */
    private void loadLastEventDate()
            throws Exception
    {
        // Requires a type and a closing flag that is true. A null last event date leaves the
        // current date unchanged.
        if (this._carEventType != null && this._isClosingPreviousEvent != null && this._isClosingPreviousEvent)
        {
            CarEventRepository carEventRepository = this.getCarEventRepository();
            Date lastEventDate = carEventRepository.getLastEventDate();

            if (lastEventDate != null)
            {
                // Assigned directly, so no property change is raised and the entity is not marked
                // modified.
                this._eventDate = lastEventDate;
            }
        }
    }

    /**
     * Load previous odometer set for current car event type ignoring car change event.
     * @throws Exception
     */
    private void loadPreviousOdometer()
            throws Exception
    {
        // Car change events and events with a null type keep the previous odometer unchanged.
        if (this._carEventType != null && !this.isCarChangeEvent())
        {
            CarEventRepository carEventRepository = this.getCarEventRepository();
            this._previousOdometer = carEventRepository.getPreviousOdometer(this._carEventId);
        }
    }

    private PropertyValidation validateOdometer(String propertyIdentifier)
            throws Exception
    {
        boolean isOdometerRequired = this.isOdometerRequired();
        PropertyValidation result;

        // Other events must be at least the previous odometer. Car change events use 0 as the
        // lower bound instead.
        if (!this.isCarChangeEvent())
        {
            result = EntityValidationHelper.validateInteger(
                    this, propertyIdentifier, this._odometer, FieldRequiredErrorMessage,
                    isOdometerRequired,
                    this._previousOdometer, OdometerMinValueErrorMessage, null, null, null);
        }
        else
        {
            result = EntityValidationHelper.validateInteger(
                    this, propertyIdentifier, this._odometer, FieldRequiredErrorMessage,
                    isOdometerRequired,
                    0, OdometerMinValueErrorMessage, null, null, null);
        }

        return result;
    }
}
