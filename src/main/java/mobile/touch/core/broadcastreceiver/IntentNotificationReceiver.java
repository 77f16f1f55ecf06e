/*
 * Forwards a broadcast to AlarmService by copying its title, message, id and address string extras
 * onto a new service intent and starting that service.
 */
package mobile.touch.core.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobile.touch.core.service.AlarmService;

public class IntentNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(context, AlarmService.class);
        // Missing extras come back as null and are passed on as null; AlarmService splits id, so
        // the sender must set it.
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String id = intent.getStringExtra("id");
        String address = intent.getStringExtra("address");

        service.putExtra("title", title);
        service.putExtra("message", message);
        service.putExtra("id", id);
        service.putExtra("address", address);

        context.startService(service);
    }
}
