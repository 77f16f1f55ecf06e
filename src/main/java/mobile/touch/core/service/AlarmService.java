package mobile.touch.core.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import mobile.touch.core.R;
import mobile.touch.core.activity.SplashScreenActivity;
import mobile.touch.domain.entity.systemreminder.SystemReminderManager;

public class AlarmService extends Service
{
    private static final String NavigateButtonText;
    private static final String ShownOnMapButtonText;

    /**
     * Button labels are translated once when the class loads, so they keep the language in effect
     * at that moment.
     */
    static
    {
        NavigateButtonText = Dictionary.getInstance().translate("1cb525f8-6c84-4965-8b01-9ebd8318fb64", "Nawiguj", ContextType.UserMessage);
        ShownOnMapButtonText = Dictionary.getInstance().translate("0e8159fd-6187-4834-a716-e7efe91a6bde", "Pokaż na mapie", ContextType.UserMessage);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        initialize(intent);
        // Returns the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    @NonNull
    PendingIntent mapPendingIntent(String mapAddress)
    {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW);
        Uri geolocation = Uri.parse(mapAddress);
        mapIntent.setData(geolocation);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both buttons use request code 0 and no flags; their data URIs differ, and data is part
        // of intent matching, so the two PendingIntents stay separate.
        return PendingIntent.getActivity(this, 0, mapIntent, 0);
    }

    @NonNull
    private String createMapUri(String address)
    {
        // Asks a map app to search for the address; "Main St 1" gives geo:0,0?q=Main%20St%201.
        return "geo:" + "0,0" + "?q=" + Uri.encode(address);
    }

    @NonNull
    private String createNavigateUri(String address)
    {
        // Starts turn-by-turn navigation to the encoded address; mode=d selects driving.
        return "google.navigation:q=" + Uri.encode(address) + "&mode=d";
    }

    private void initialize(Intent intent)
    {
        if (intent != null)
        {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            String id = intent.getStringExtra("id");
            String address = intent.getStringExtra("address");

            String[] alarmID = id.split("alarms://");

            int pendingID;

            if(alarmID[0].startsWith("Comm"))
            {
                pendingID = Integer.parseInt(alarmID[1]) * 10;
            }
            else
            {
                pendingID = Integer.parseInt(alarmID[1]) * 10 + 1;
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(getApplicationContext(), SplashScreenActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // pendingID as request code keeps each notification's PendingIntent distinct;
            // FLAG_UPDATE_CURRENT updates an existing one with the same code instead of creating
            // another.
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(), pendingID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingNotificationIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setWhen(System.currentTimeMillis());

            // Null or empty address: the notification gets no map or navigate buttons.
            if(address != null && address.isEmpty() == false)
            {
                builder.addAction(R.drawable.mapa, ShownOnMapButtonText, mapPendingIntent(createMapUri(address)));
                builder.addAction(R.drawable.nawiguj, NavigateButtonText, mapPendingIntent(createNavigateUri(address)));
            }

            Notification notification;

            notification = builder.build();


            // Auto-cancel removes the notification when it is tapped; the default sound is added
            // on top of any other defaults.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;

            // Posting with an ID already shown replaces that notification instead of adding a
            // second one.
            notificationManager.notify(pendingID, notification);

            try
            {
                SystemReminderManager systemReminderManager = SystemReminderManager.getInstance();
                // Deletion failures are only printed; the notification has already been posted
                // either way.
                systemReminderManager.deleteNotification(id);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
