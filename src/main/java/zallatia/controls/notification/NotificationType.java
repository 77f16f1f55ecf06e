/*
 * Lists notification kinds and maps each one to its icon drawable, returning 0 for a kind that has
 * no case; a null type throws NullPointerException from the switch.
 */
package zallatia.controls.notification;

import zallatia.controls.R;

public enum NotificationType { Warning;
	
	public static int getNotificationIcon(final NotificationType notificationType) {
		switch (notificationType) {
			case Warning : return R.drawable.toast_warning_ico;
		}
		
		return 0;
	}
	
}
