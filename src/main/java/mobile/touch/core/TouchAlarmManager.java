/*
 * Schedules and cancels one-shot notification alarms through the system alarm service, using one
 * lazily created shared instance tied to the application context. Each alarm is a broadcast to the
 * notification receiver that carries title, message, id and address extras. The id is also set as
 * the intent's data URI, which is what tells alarms apart, so cancelling needs only that same id.
 */
package mobile.touch.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import zallatia.common.ApplicationContext;

import java.util.Calendar;
import java.util.Date;

import mobile.touch.core.broadcastreceiver.IntentNotificationReceiver;

/**
 * Menager alarmow
 */
public class TouchAlarmManager
{
    private static volatile TouchAlarmManager _instance;

    private Context _context;
    private AlarmManager _alarmManager = null;
    private PendingIntent pendingIntent;

    /**
     * Konstruktor *
     */
    private TouchAlarmManager()
    {
        // Holds the application context rather than an activity, so the shared instance can
        // outlive any screen.
        this._context = ApplicationContext.getInstance().getApplicationContext();
    }

    /**
     * Pobieranie instacji *
     */
    public static TouchAlarmManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (TouchAlarmManager.class)
            {
                if (_instance == null)
                {
                    // Double-checked creation; the volatile field makes the finished instance
                    // visible to other threads.
                    _instance = new TouchAlarmManager();
                }
            }
        }

        return _instance;
    }

    /**
     * Dodawanie alarmu, który w zadanym czasie wysyla powiadomienie
     *
     * @param title
     * @param message
     * @param id
     * @param notificationDate
     * @param address
     */
    public void addAlarmNotification(String title, String message, String id, Date notificationDate, String address)
    {
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.setTime(notificationDate);

        Intent myIntent = new Intent(_context, IntentNotificationReceiver.class);

        // Intents that differ only in extras match as the same PendingIntent, so the data URI
        // keeps one alarm per id; adding again with the same id replaces the earlier time and
        // extras.
        myIntent.setData(Uri.parse(id));
        myIntent.putExtra("title", title);
        myIntent.putExtra("message", message);
        myIntent.putExtra("id", id);
        myIntent.putExtra("address", address);

        // FLAG_UPDATE_CURRENT writes the new extras into an existing matching PendingIntent
        // instead of keeping the old ones.
        pendingIntent = PendingIntent.getBroadcast(this._context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (_alarmManager == null)
        {
            _alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        }

        // RTC counts wall-clock time and does not wake a sleeping device, so the broadcast arrives
        // when the device is next awake.
        _alarmManager.set(AlarmManager.RTC, alarmTime.getTimeInMillis(), pendingIntent);
    }

    /**
     * Usuwanie alarmu
     *
     * @param alarmName
     */
    public void deleteAlarmNotificationIfExists(String alarmName)
    {
        Intent myIntent = new Intent(_context, IntentNotificationReceiver.class);

        // Must equal the id used when adding, because component and data decide which alarm is
        // cancelled and extras are ignored in the match.
        myIntent.setData(Uri.parse(alarmName));

        pendingIntent = PendingIntent.getBroadcast(_context, 0, myIntent, 0);

        if (_alarmManager == null)
        {
            _alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
        }

        _alarmManager.cancel(pendingIntent);
    }
}
