package mobile.touch.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import zallatia.common.Date;
import zallatia.common.ISpecification;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.systemreminder.SystemReminderManager;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.events.CommunicationEvent;
import mobile.touch.domain.events.TaskEvent;
import mobile.touch.domain.specification.DateSpecification;
import mobile.touch.domain.specification.OwnerSpecification;
import mobile.touch.domain.specification.ReminderSpecification;
import mobile.touch.domain.specification.StatusSpecification;
import mobile.touch.repository.reminder.SystemReminderRepository;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class EventBusService extends Service
{
    
    /**
     * Rebuilt from the four specifications on every handler call, so it holds only the latest
     * combination.
     */
    private ISpecification _abstractSpecification;
    
    /**
     * Created on first use with a null argument and shared by both handlers.
     */
    private SystemReminderRepository _systemReminderRepository;
    
    
    private DateSpecification _dateSpecification = new DateSpecification();

    private OwnerSpecification _ownerSpecification = new OwnerSpecification();

    private ReminderSpecification _reminderSpecification = new ReminderSpecification();

    private StatusSpecification _statusSpecification = new StatusSpecification();
    
    /**
     * When the communication has no party role, address stays null. When the role has no default
     * address, prepareUriAddress makes it an empty string.
     */
    public void handleCommunication(Communication communication) throws Exception
    {
        String title = communication.getSubject();
        
        // Treść powiadomienia
        String partyRoleName = communication.getPartyRoleName() != null ? communication.getPartyRoleName() : "";

        String type = "Communication";
        int id = communication.getCommunicationId();
        
        String address = null;

        if (communication.getPartyRole() != null)
        {
            GeographicAddress geographicAddress = communication.getPartyRole().getDefaultGeographicAddress();

            address = prepareUriAddress(geographicAddress);
        }
                

        Integer systemReminderTimeId = communication.getSystemReminderTimeId();
        if (_systemReminderRepository == null)
        {
            _systemReminderRepository = new SystemReminderRepository(null);
        }
        
        // All four specifications must be satisfied. If any one fails, the entity goes to the
        // delete branch.
        _abstractSpecification = _statusSpecification.and(_reminderSpecification).and(_ownerSpecification).and(_dateSpecification);
        
        boolean modifyAlarm = _abstractSpecification.isSatisfiedBy(communication);

        if (modifyAlarm)
        {
            // Pobranie minuty na ilę wcześniej ma być uruchomione przypomnienie.
            Integer systemReminderTime = _systemReminderRepository.loadMinutesForId(systemReminderTimeId);
            
            // The planned start, when present, replaces the creation date as the activity time.
            Date activityDate = communication.getDateCreated();

            if (communication.getDatePlannedStart() != null)
            {
                activityDate = communication.getDatePlannedStart();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(activityDate);

            // e.g. an activity at 10:00 with 15 reminder minutes gives a notification at 9:45.
            calendar.add(Calendar.MINUTE, -systemReminderTime);
            Date notificationDate = new Date(calendar.getTime());

            StringBuilder messageBuilder = new StringBuilder();

            if (partyRoleName !=null && !partyRoleName.isEmpty())
            {
                messageBuilder.append(partyRoleName);
                messageBuilder.append(", ");
            }

            // Adds the minutes back, so calendar again holds the activity time that the message
            // shows, while notificationDate keeps the earlier instant.
            calendar.add(Calendar.MINUTE, systemReminderTime);

            // The format depends on how the activity date compares with the notification date. A
            // different year adds the year. The same day and month give the translated prefix and
            // the time only. Anything else gives day, month name and time.
            if (activityDate.getYear() != notificationDate.getYear())
            {
                // d MMMM - 14 lipca
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy H:mm");
                messageBuilder.append(sdf.format(calendar.getTime()));
            }
            else
            {
                if (activityDate.getDate() == notificationDate.getDate() &&
                        activityDate.getMonth() == notificationDate.getMonth())
                {
                    String time = Dictionary.getInstance().translate
                                    ("dc8c8d6d-9aac-45db-8b50-45092245bed6",
                                            "godz. ", ContextType.UserMessage);

                    messageBuilder.append(time);

                    SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
                    messageBuilder.append(sdf.format(calendar.getTime()));
                }
                else
                {
                    // Dzień MMMM - 18 lipca,
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, H:mm");
                    messageBuilder.append(sdf.format(calendar.getTime()));
                }
            }

            String message = messageBuilder.toString();

            SystemReminderManager.getInstance().addNotification(
                    title,
                    message,
                    type,
                    id,
                    notificationDate,
                    address);
        }
        else
        {
            String idMessage = type + "alarms"+ "://" +id ;
            SystemReminderManager.getInstance().deleteNotification(idMessage);
        }
            
    }
    
    /**
     * Follows the same steps as handleCommunication, with the title, customer party role and dates
     * taken from the task.
     */
    public void handleTask(Task task) throws Exception
    {
        String title = task.getTitle();
        
        // Treść powiadomienia
        String partyRoleName = task.getCustomerPartyRole() != null ?
                task.getCustomerPartyRole().getName() : "";

        String type = "Task";
        int id = task.getId();
        Integer systemReminderTimeId = task.getSystemReminderTimeId();
        
        String address = null;
        if (task.getCustomerPartyRole() != null)
        {
            GeographicAddress geographicAddress = task.getCustomerPartyRole().getDefaultGeographicAddress();

            address = prepareUriAddress(geographicAddress);
        }
        
        if (_systemReminderRepository == null)
        {
            _systemReminderRepository = new SystemReminderRepository(null);
        }
        
        _abstractSpecification = _statusSpecification.and(_reminderSpecification).and
                (_ownerSpecification).and(_dateSpecification);
        
        boolean modifyAlarm = _abstractSpecification.isSatisfiedBy(task);

        if (modifyAlarm)
        {
            // Pobranie minuty na ilę wcześniej ma być uruchomione przypomnienie.
            Integer systemReminderTime = _systemReminderRepository.loadMinutesForId(systemReminderTimeId);

            // The activity time prefers the planned start, then the actual activity start, and
            // finally the creation date.
            Date activityDate = task.getDateCreated();

            if (task.getDatePlannedStart() != null)
            {
                activityDate = task.getDatePlannedStart();
            }
            else if (task.getDateActivityStart() != null)
            {
                activityDate = task.getDateActivityStart();
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(activityDate);

            // Same arithmetic as for communications: the notification fires systemReminderTime
            // minutes before the activity time.
            calendar.add(Calendar.MINUTE, -systemReminderTime);
            Date notificationDate = new Date(calendar.getTime());

            StringBuilder messageBuilder = new StringBuilder();

            if (partyRoleName != null && !partyRoleName.isEmpty())
            {
                messageBuilder.append(partyRoleName);
                messageBuilder.append(", ");
            }

            // Restores the activity time for the message text, leaving notificationDate unchanged.
            calendar.add(Calendar.MINUTE, systemReminderTime);

            if (activityDate.getYear() != notificationDate.getYear())
            {
                // d MMMM - 14 lipca
                SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, yyyy H:mm");
                messageBuilder.append(sdf.format(calendar.getTime()));
            }
            else
            {
                if (activityDate.getDate() == notificationDate.getDate() &&
                        activityDate.getMonth() == notificationDate.getMonth())
                {
                    String time = Dictionary.getInstance().translate
                        ("acce8866-078f-47ad-8731-02fa2e7e6319",
                        "godz. ", ContextType.UserMessage);

                    messageBuilder.append(time);

                    SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
                    messageBuilder.append(sdf.format(calendar.getTime()));
                }
                else
                {
                    // Dzień MMMM - 18 lipca,
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMMM, H:mm");
                    messageBuilder.append(sdf.format(calendar.getTime()));
                }
            }

            String message = messageBuilder.toString();

            SystemReminderManager.getInstance().addNotification(
                    title,
                    message,
                    type,
                    id,
                    notificationDate,
                    address);
        }
        else
        {
            // Usunięcie powiadomienia o alarmie
            String idMessage = type + "alarms" + "://" + id ;
            SystemReminderManager.getInstance().deleteNotification(idMessage);
        }
    }
    
    //region onBind

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, and the service only reacts to bus events.
        return null;
    }

    //endregion
    
     //region onDestroy

    @Override
    public void onDestroy()
    {
        // Unregistering before super.onDestroy stops the bus from delivering events to a destroyed
        // service.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    //endregion
    
    @Subscribe
    public void onEvent(CommunicationEvent communicationEvent) throws Exception
    {
        Communication communication = communicationEvent._communication;
        // When this is false, no notification is added or removed for the entity.
        boolean allowSystemReminders = communication.getAllowSystemReminders();
        if(allowSystemReminders)
        {
            handleCommunication(communication);
        }
    }
    
    /**
     * No thread mode is given, so EventBus delivers this on the posting thread.
     */
    @Subscribe
    public void onEvent(TaskEvent taskEvent) throws Exception
    {
        Task task = taskEvent._task;
        boolean allowSystemReminders = task.getAllowSystemReminders();
        if(allowSystemReminders)
        {
            handleTask(task);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on every start command. initialize skips registration when the service is already
        // registered, which EventBus would otherwise reject with an exception.
        initialize();
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void initialize()
    {
        if (!EventBus.getDefault().isRegistered(this))
        {
            EventBus.getDefault().register(this);
        }
    }
    
    /**
     * Returns "lat, lon" when both coordinates exist. Otherwise it joins street and house number
     * with a space, and city and postal code with ", ", skipping nulls. For example, street
     * "Main", number "5", no city and postal code "12345" give "Main 5, 12345". A null address
     * gives an empty string.
     */
    private String prepareUriAddress(GeographicAddress geographicAddress)
    {
        StringBuilder addressText = new StringBuilder();

        if (geographicAddress != null)
        {
            String latitude = geographicAddress.getLatitude();
            String longitude = geographicAddress.getLongitude();

            if (latitude != null &&
                    longitude != null)
            {
                addressText.append(latitude);
                addressText.append(", ");
                addressText.append(longitude);
            }
            else
            {
                String street = geographicAddress.getStreet();
                String houseNumber = geographicAddress.getHouseNumber();
                String city = geographicAddress.getCity();
                String postalCode = geographicAddress.getPostalCode();

                boolean addComa = false;

                if (street != null)
                {
                    addComa = true;
                    addressText.append(street);
                }

                if (houseNumber != null)
                {
                    if (addComa)
                    {
                        addressText.append(" ");
                    }
                    addComa = true;
                    addressText.append(houseNumber);
                }

                if (city != null)
                {
                    if (addComa)
                    {
                        addressText.append(", ");
                    }
                    addComa = true;
                    addressText.append(city);
                }

                if (postalCode != null)
                {
                    if (addComa)
                    {
                        addressText.append(", ");
                    }
                    addressText.append(postalCode);
                }
            }
        }

        return addressText.toString();
    }
}
