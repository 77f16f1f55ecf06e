/*
 * Shows messages to the user as a dialog, as a toast, or as a system notification together with a
 * toast. initialize stores the application context that the toast and notification paths use, so
 * it should be called before them; the dialog uses the context the caller passes in. Toasts are
 * posted to the main looper, so these methods can be called from any thread. They return before
 * the toast is shown.
 */
package neon.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.notification.NotificationMessage;
import zallatia.controls.notification.NotificationType;
import zallatia.controls.notification.ToastMessage;

/**
 * Klasa do informowania użytkownika (dialogowo, toastrem etc.).
 */
public class NotificationManager {
    /**
     * Static and shared by every call; until initialize runs, the toast and notification paths
     * receive null here.
     */
    private static Context _applicationContext;


    /**
     * Zapamiętuje kontekst aplikacji.
     */
    public static void initialize(Context applicationContext) {
        _applicationContext = applicationContext;
    }


    /**
     * Odpala dialog informujący na podanym kontentem klasy.
     */
    public static void notifyUserByDialog(Context context, String title, String message) throws Exception {
        // Unlike the toast, the dialog is created and shown on the calling thread without being
        // posted to the main looper.
        MessageDialog messageDialog = new MessageDialog();
        messageDialog.createDialog(context, title, message);
        messageDialog.showDialog();
    }


    /**
     * Wykorzystuje komponent ToastMessage do wyświetlenia informacji systemowej
     */
    public static void notifyUserByToast(final String title, final String message, final NotificationType type,
                                         final Integer notificationId, final int bottomPadding) {
        showToastInUIThread(title, message, type, notificationId, bottomPadding);
    }


    /**
     * Wyświetla powiadomienie systemowe oraz toast z tą samą informacją.
     */
    public static int notifyUserByToastAndNotification(final String title, final String message, final NotificationType type,
                                                    final Integer notificationId) {
        int result;

        NotificationMessage notificationMessage = new NotificationMessage();
        // The value returned by showNotification is passed straight back to the caller. The toast
        // that follows always uses a bottom padding of 0.
        result = notificationMessage.showNotification(_applicationContext, title, message, type, notificationId);

        showToastInUIThread(title, message, type, notificationId, 0);

        return result;
    }


    /**
     * Wyświetla toasta w wątku głównym, przekazując wywołanie przez handler.
     */
    private static void showToastInUIThread(final String title, final String message, final NotificationType type,
                                         final Integer notificationId, final int bottomPadding){

        // A Handler bound to the main looper queues the runnable there, so the toast is built on
        // the UI thread at some later point.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastMessage toastMessage = new ToastMessage();
                toastMessage.showNotification(_applicationContext, title, message, type, notificationId, bottomPadding);
            }
        });
    }
}
