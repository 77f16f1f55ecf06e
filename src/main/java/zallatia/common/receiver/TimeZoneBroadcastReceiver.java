/*
 * Keeps the app's shared date formatters in step with the device time zone. When a
 * time-zone-changed broadcast arrives, it reads the new default TimeZone, passes it to the three
 * formatters, and writes a file-only log entry naming the new zone id.
 */
package zallatia.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zallatia.common.DateFormatter;
import zallatia.common.SqlDateFormatter;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.util.TimeZone;

public class TimeZoneBroadcastReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // The zone applied is the JVM default rather than one parsed from the extra; the
                // extra only feeds the log text.
                TimeZone currentTimeZone = TimeZone.getDefault();
                DateFormatter.getInstance().setTimeZone(currentTimeZone);
                SqlDateFormatter.setTimeZone(currentTimeZone);
                ValueFormatter.setTimeZone(currentTimeZone);
                String tzId = intent.getStringExtra("time-zone");
                ExceptionHandler.logExceptionInFileOnly(new LibraryException("Timezone changed", "TIMEZONE_CHANGED received, changed default timezone to \"" + tzId + "\""));
            }
        } catch (Exception e) {
            // Any failure is caught here, including the NullPointerException from an intent with
            // no action, so onReceive never throws back to the system.
            ExceptionHandler.logExceptionInFileOnly(e);
        }
    }
}
