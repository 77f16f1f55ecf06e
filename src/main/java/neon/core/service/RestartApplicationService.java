/*
 * Restarts the app after a language change. doRestart schedules the package's launch activity
 * through AlarmManager about 100 ms ahead and then ends the process with System.exit(0). restart
 * either does this at once or first shows a dialog whose OK button triggers it, and shouldRestart
 * decides whether a language choice needs a restart at all. The stored login and password go with
 * the launch intent so the new process can log in automatically.
 */
package neon.core.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.IActivity;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import java.util.Locale;

/**
 * Serwis odpowiedzialny za restart aplikacji
 */
public class RestartApplicationService
{
    /**
     * A null context, package manager or launch intent ends the method without a restart.
     * Exceptions go to ExceptionHandler and are not thrown on.
     */
    public static void doRestart(Context context)
    {
        try
        {
            if (context != null)
            {
                PackageManager pm = context.getPackageManager();
                if (pm != null)
                {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null)
                    {
                        // FLAG_ACTIVITY_CLEAR_TOP makes the launch activity replace any activities
                        // left above it in its task.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        //przekazanie danych do logowania automatycznego po restarcie
                        ApplicationInfo info = ApplicationContext.getInstance().getApplicationInfo();
                        String[] data = {info.getLogin(), info.getPassword()};
                        // The extra is a two-element String array, login first and password
                        // second, under the key in DataOnRestartExtrasName.
                        mStartActivity.putExtra(DataOnRestartExtrasName, data);
                        int mPendingIntentId = 0;
                        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same
                        // request code 0, so only the latest intent, with the current credentials,
                        // is scheduled.
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm must be set before System.exit, because exiting ends this
                        // process and only the alarm can start the app again.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    private static final String DataOnRestartExtrasName = "RR##RR";

    /**
     * Language ids that shouldRestart compares with selectedLanguageId.
     */
    private static final int PolishDictionary = 1;
    private static final int EnglishDictionary = 2;
    /**
     * These texts are translated once, when the class is first loaded, so they stay in the
     * language active at that moment.
     */
    private static final String MessageText = Dictionary.getInstance().translate("776f1552-a257-42c2-88ae-0da0e2a94668", "Z powodu zmiany języka konieczne jest ponowne uruchomienie aplikacji. Wciśnij OK", ContextType.UserMessage);
    private static final String OkText = Dictionary.getInstance().translate("f8a4ab14-ec97-4abd-abe1-ab213a8867bd", "OK", ContextType.UserMessage);
    private static final String Title = Dictionary.getInstance().translate("4005624d-8b0a-49ef-8df5-dd81dbfdfe93", "Informacja", ContextType.UserMessage);

    /**
     * The IActivity is cast to Context, so the object passed in must also be an Android Context.
     */
    public static void restart(IActivity activity, boolean showMessage) throws Exception
    {
        Context context = (Context) activity;
        if (showMessage)
        {
            showMessage(context);
        }
        else
        {
            restart(context);
        }
    }

    private static void restart(Context context)
    {
        doRestart(context);
    }

    /**
     * Returns false when the chosen language already matches the device locale: id 1 with country
     * "PL", or id 2 with any other country. With locale de_DE, id 1 gives true and id 2 gives
     * false. A null id returns true.
     */
    public static boolean shouldRestart(IActivity context, Integer selectedLanguageId)
    {
        boolean result = true;

        if (selectedLanguageId != null)
        {
            Locale current = context.getResources().getConfiguration().locale;
            boolean isPoland = current.getCountry().equals("PL");

            // The Integer is unboxed here, so the comparison is by value.
            if (isPoland && selectedLanguageId == PolishDictionary)
            {
                result = false;
            }
            else if (!isPoland && selectedLanguageId == EnglishDictionary)
            {
                result = false;
            }

        }

        return result;
    }

    private static void showMessage(Context context) throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(context, Title, MessageText);
        dialog.setActionButtonText(OkText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(new OnClickListener()
        {
            @Override
            public boolean onClick(View view) throws Exception
            {
                // Restarts with the clicked view's context rather than the one passed when the
                // dialog was built.
                Context viewContext = view.getContext();
                restart(viewContext);
                return false;
            }
        });
        // With the cancel button hidden, OK is the only button shown, and it always leads to the
        // restart.
        dialog.setCancelButtonVisible(false);
        dialog.showDialog();
    }
}
