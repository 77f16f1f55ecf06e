package mobile.touch.core.staticcontainers.survey.tools;

import android.content.Context;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.dialog.MessageDialog;

/**
 * <pre>
 * Okno prezentujące komunikat informacyjny.
 * </pre>
 */
public class InfoDialog
{
    /**
     * Metoda statyczna wyświetlająca okno.
     *
     * @param context
     * @param message
     */
    public static void showDialog(Context context, String message) throws Exception
    {
        showDialog(context, message, null);
    }

    /**
     * Metoda statyczna wyświetlająca okno.
     *
     * @param context
     * @param message
     * @param actionButtonText
     */
    public static void showDialog(Context context, String message, String actionButtonText) throws Exception
    {
        String descriptionTitle = Dictionary.getInstance().translate("9e745233-88c0-4b0b-b799-5cd0606301c3", "Informacja", ContextType.UserMessage);
        MessageDialog dialog = new MessageDialog();

        dialog.createDialog(context, descriptionTitle, message);

        // Giving action text also sets the cancel button text to null. Without action text, both
        // buttons keep the dialog's defaults.
        if (actionButtonText != null)
        {
            dialog.setActionButtonText(actionButtonText);
            dialog.setCancelButtonText(null);
        }

        dialog.showDialog();
    }
}
