/*
 * Posts self-cancelling status-bar notifications, using a NotificationManager and an application
 * title stored statically by initialize, which must run before showNotification. When the caller
 * supplies an id it is used, so repeating that id replaces the earlier notification. Otherwise the
 * id is the next value of a static counter shared by all instances.
 */
package zallatia.controls.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationMessage {
	
	public static void initialize(NotificationManager notificationManager, String applicationTitle) {
		NotificationManager = notificationManager;
		ApplicationTitle = applicationTitle;
	}
	
	public int showNotification(Context context, String title, String content, 
		final NotificationType notificationType, Integer id) {
		
	    int notificationIcon = NotificationType.getNotificationIcon(notificationType);
	    
	    long when = System.currentTimeMillis();
	    
	    Context appContext = context.getApplicationContext();
	    
	    Intent notificationIntent = new Intent(context, NotificationMessage.class);
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

	    @SuppressWarnings("deprecation")
		Notification notification = new Notification(notificationIcon, title, when);

	    notification.setLatestEventInfo(appContext, ApplicationTitle, content, contentIntent);
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    // Returning the id lets a caller pass it back later to update this same notification.
	    Integer currentId = getNextId(id);

	    NotificationManager.notify(currentId, notification);
	    
	    return currentId;
	}
	
	private int getNextId(Integer id) {
		if (id == null){
			// Pre-increment makes the first generated id 1; ids supplied by callers never advance
			// the counter.
			return ++_lastMaxId;
		
		}
		
		return id;
	}
	
	private static NotificationManager NotificationManager;
	private static String ApplicationTitle;
	
	private static int _lastMaxId = 0;
}
