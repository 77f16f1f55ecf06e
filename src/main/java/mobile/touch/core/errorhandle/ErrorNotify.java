/*
 * Shows errors to the user in two ways: showErrorNotification starts ErrorActivity in a new task
 * with the title, message and footer flag as extras, and showFatalErrorDialog shows a dialog over
 * the current activity whose close button finishes that activity. The shorter overloads fill in
 * defaults and chain down to the three-argument one. If building or showing the dialog throws, the
 * fatal path logs the exception and falls back to the activity notification.
 */
package mobile.touch.core.errorhandle;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import zallatia.common.IActivity;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.IErrorNotify;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.Application;
import zallatia.controls.IApplication;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

import mobile.touch.core.R;
import mobile.touch.core.activity.ErrorActivity;

/**
 * Implementacja obslugi komunikatow bledow.
 */
public class ErrorNotify implements IErrorNotify
{
    /**
     * Intent extra keys under which showErrorNotification passes its values; whatever reads the
     * intent must use these same names.
     */
    public static final String ErrorTitle = "ErrorTitle";
    public static final String ErrorMessage = "ErrorMessage";
    public static final String ErrorShowFooter = "ErrorShowFooter";

    /**
     * Wyświetla komunikat błędu.
     *
     * @param errorTitle   Tytuł błędu.
     * @param errorMessage Treść błędu.
     * @param showFooter   <c>True</c> - jeśli stopka ma być widoczna, w przeciwnym razie <c>False</c>.
     */
    @Override
    public void showErrorNotification(String errorTitle, String errorMessage, boolean showFooter)
    {
        /* If there is a touch lock, release it. */
        IApplication application = Application.getInstance().getApplication();
        application.setBlockTouchEvent(false);

        // The application object serves as the Context here, so the cast needs the IApplication
        // instance to be an android.app.Application.
        Intent intent = new Intent((android.app.Application) application, ErrorActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP brings
        // an existing ErrorActivity in that task to the front, removing activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(ErrorTitle, errorTitle);
        intent.putExtra(ErrorMessage, errorMessage);
        intent.putExtra(ErrorShowFooter, showFooter);

        application.startActivity(intent);
    }

    /**
     * Wyświetla komunikat błędu i domyślnie pokazuje stopkę.
     *
     * @param errorTitle   Tytuł błędu.
     * @param errorMessage Treść błędu.
     */
    @Override
    public void showErrorNotification(String errorTitle, String errorMessage)
    {
        // Without an explicit flag the footer is shown.
        showErrorNotification(errorTitle, errorMessage, true);
    }

    /**
     * Wyświetla komunikat błędu bez podanego tytułu.
     *
     * @param errorMessage Treść błędu.
     */
    @Override
    public void showErrorNotification(String errorMessage)
    {
        // The title is passed on as null, so the extra is present but holds no value.
        showErrorNotification(null, errorMessage);
    }

    /**
     * Wyświetla okno modalne z komunikatem błędu.
     *
     * @param errorTitle   Tytuł błędu.
     * @param errorMessage Treść błędu.
     */
    @Override
    public void showFatalErrorDialog(String errorTitle, String errorMessage)
    {
        final IApplication application = Application.getInstance().getApplication();

        // The dialog is attached to this activity and its close button finishes it; the cast below
        // needs the activity to be a Context.
        final IActivity currentActivity = application.getCurrentNotFinishingActivity();

        try
        {
            MessageDialog messageDialog = new MessageDialog();

            // The message gets a translated line appended telling the user to contact the
            // administrator and that data will not be saved.
            messageDialog.createDialog(
                    (Context) currentActivity,
                    errorTitle,
                    errorMessage + "\n" + Dictionary.getInstance().translate("a9d250ef-fce5-4cd8-9fc8-c710b5eaebb4", "Skontaktuj się z administratorem.\nDane nie zostaną zapisane!", ContextType.Error),
                    R.drawable.error_icon);

            // Non-cancelable, so back or a touch outside does not close it; the close button is
            // the only way out.
            messageDialog.setCancelable(false);
            messageDialog.setCancelButtonStyle(ButtonStyle.Blue);
            messageDialog.setCancelButtonText(Dictionary.getInstance().translate("766bc470-d2a4-4ad0-bf30-9b4af6729af5", "Zamknij", ContextType.Error));
            messageDialog.setCancelButtonListener(new OnClickListener(){
                @Override
                public boolean onClick(View view) throws Exception
                {
                    // Finishes the activity the dialog was shown over, captured before the dialog
                    // was built.
                    currentActivity.finish();

                    return false;
                }
            });

            messageDialog.showDialog();
        }
        catch (Exception e)
        {
            // Any failure here, for example a ClassCastException when the current activity is not
            // a Context, is logged and shown through ErrorActivity instead, with the footer.
            ExceptionHandler.logException(e);

            showErrorNotification(errorTitle, errorMessage);
        }
    }
}
