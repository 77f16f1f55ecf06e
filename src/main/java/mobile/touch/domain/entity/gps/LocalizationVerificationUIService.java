/*
 * Drives the user interface of a location check: a progress indicator while it runs and,
 * afterwards, a warning or blocking dialog. showProgress stores the activity and clears the
 * termination flag. showDialog dismisses the progress and, for any status other than
 * LocationCompatible, picks a dialog by GeolocationMode. A declined confirmation or any stop
 * dialog sets the flag that callers read through isGeolocalizeTerminate. Message texts come from
 * the Dictionary and are assembled into styled text with a bold closing line.
 */
package mobile.touch.domain.entity.gps;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import zallatia.common.IActivity;
import zallatia.common.SpannableTextUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.modalDialogs.ModalDialog;

import java.math.BigDecimal;

public class LocalizationVerificationUIService
{
    /**
     * Translated once, when the class loads, through Dictionary by key, with the literal as the
     * default text.
     */
    private static final String QuestionMessage1a = Dictionary.getInstance()
            .translate("33bd3c09-d1a4-4f01-b49e-986015419dee",
                    "Rozpoczynasz zadanie w lokalizacji innej ni\u017c lokalizacja klienta. Jeste\u015b o ", ContextType.Error);

    private static final String QuestionMessage1b = Dictionary.getInstance()
            .translate("8604e33a-595c-4182-bc2c-d0e1e97003bb", " od prawid\u0142owej lokalizacji.", ContextType.Error);

    private static final String QuestionMessage2 = Dictionary.getInstance()
            .translate("cd97bc3e-4abb-4485-81e5-ecbd5c83dc1a",
                    "Weryfikacja lokalizacji nie powiod\u0142a si\u0119. Przyczyna braku lokalizacji: ", ContextType.Error);

    private static final String QuestionMessage3 = Dictionary.getInstance()
            .translate("079cadfb-10c7-4201-9878-d5de4b13ac5d", "Czy kontynuowa\u0107 mimo to?", ContextType.Error);

    private static final String QuestionMessage4 = Dictionary.getInstance()
            .translate("be05b374-d892-44a8-bd96-6bf920d771ef", "Realizacja zadania nie jest mo\u017cliwa.", ContextType.Error);


    private static final String LocalizeVerification = Dictionary.getInstance()
            .translate("400dd7ff-87f8-468f-bd82-46d572383395", "Trwa weryfikacja lokalizacji", ContextType.UserMessage);



    /**
     * Activity from the latest showProgress call; killProcess clears it, so later dialogs and
     * progress calls are skipped until showProgress is called again.
     */
    private IActivity _iActivity;

    //region Singleton
    private volatile static LocalizationVerificationUIService _instance;

    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully constructed
     * instance.
     */
    public static LocalizationVerificationUIService getInstance()
    {
        if (_instance == null)
        {
            synchronized (LocalizationVerificationUIService.class)
            {
                if (_instance == null)
                {
                    _instance = new LocalizationVerificationUIService();
                }
            }
        }

        return _instance;

    }
    //endregion

    private static boolean _terminate = false;

    /**
     * True after the user declined the confirmation dialog or after a stop dialog was shown;
     * showProgress resets it to false.
     */
    public boolean isGeolocalizeTerminate()
    {
        return _terminate;
    }

    /**
     * A compatible status, or any mode other than the two handled below, shows no dialog and
     * leaves the termination flag unchanged.
     */
    public void showDialog(final GeolocationMode geolocationMode, GeolocationStatus verificationStatus, final Integer distance)
            throws Exception
    {
        if (_iActivity != null)
        {
            _iActivity.dismissProgress();
        }

        if (!verificationStatus.equals(GeolocationStatus.LocationCompatible))
        {
            switch (geolocationMode)
            {
                case BeforePerformingWarningInTheEventOfNonCompliance:
                    showConfirmationDialog(verificationStatus, distance);
                    break;
                case BeforePerformingTheLockInCaseOfNonCompliance:
                    showStopDialog(verificationStatus, distance);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Has to run before showDialog: without a stored activity, both dialog methods do nothing.
     */
    public void showProgress(IActivity iActivity)
    {
        _iActivity = iActivity;

        if (_iActivity != null)
        {
            _iActivity.showProgress(null, LocalizeVerification);
        }

        _terminate = false;
    }

    public void stopProgress()
    {
        if (_iActivity != null)
        {
            _iActivity.dismissProgress();
        }
    }

    /**
     * The incompatible case reports a formatted distance between two texts, and any other status
     * reports its name after the failure text. Both cases end with a blank line and a bold
     * statement that the task cannot be carried out.
     */
    private CharSequence createErrorDialogMessage(GeolocationStatus verificationStatus, Integer distance) throws Exception
    {

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (verificationStatus.equals(GeolocationStatus.LocationIncompatible))
        {
            stringBuilder.append(QuestionMessage1a);

            Double dist = Math.pow(distance, 2);

            stringBuilder.append(ValueFormatter.formatBigDecimalValue(BigDecimal.valueOf(dist), "GD"));

            stringBuilder.append(QuestionMessage1b);

            stringBuilder.append("\n");

        }
        else
        {
            stringBuilder.append(QuestionMessage2);

            stringBuilder.append(verificationStatus.getName());

            stringBuilder.append("\n");
        }

        stringBuilder.append("\n");

        SpannableString comment = SpannableTextUtils.createFormatedText(QuestionMessage4, null, null, Typeface.BOLD);
        stringBuilder.append(comment);

        return stringBuilder;
    }

    /**
     * Same layout as the error message, except that the status name ends with a period and the
     * bold closing line is the continue-anyway question.
     */
    private CharSequence createQuestionDialogMessage(GeolocationStatus verificationStatus, Integer distance) throws Exception {

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        if (verificationStatus.equals(GeolocationStatus.LocationIncompatible))
        {
            stringBuilder.append(QuestionMessage1a);

            Double dist = Math.pow(distance, 2);

            stringBuilder.append(ValueFormatter.formatBigDecimalValue(BigDecimal.valueOf(dist), "GD"));

            stringBuilder.append(QuestionMessage1b);

            stringBuilder.append("\n");

        }
        else
        {
            stringBuilder.append(QuestionMessage2);

            stringBuilder.append(verificationStatus.getName());

            stringBuilder.append(".\n");
        }

        stringBuilder.append("\n");

        SpannableString guestion = SpannableTextUtils.createFormatedText(QuestionMessage3, null, null, Typeface.BOLD);
        stringBuilder.append(guestion);

        return stringBuilder;

    }

    /**
     * Dropping the activity means stopProgress and later dialogs no longer touch the screen that
     * was closed out.
     */
    private void killProcess()
    {
        _terminate = true;
        _iActivity = null;
    }

    private void showConfirmationDialog(GeolocationStatus verificationStatus, Integer distance) throws Exception
    {

        if (_iActivity != null)
        {
            ModalDialog m = new ModalDialog();

            CharSequence message = createQuestionDialogMessage(verificationStatus, distance);

            // The stored IActivity must also be an Activity for this cast to work. A false result,
            // meaning the user did not confirm, marks the process terminated.
            if (!m.showConfirmDialog((Activity)_iActivity, message))
            {
                killProcess();
            }
        }
    }

    private void showStopDialog(GeolocationStatus verificationStatus, Integer distance) throws Exception
    {

        if (_iActivity != null)
        {
            ModalDialog m = new ModalDialog();

            CharSequence message = createErrorDialogMessage(verificationStatus, distance);

            // Purely informational, so the process is terminated whatever the user does in the
            // dialog.
            m.showInformationDialog((Activity)_iActivity, message);

            killProcess();
        }
    }
}
