package zallatia.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;

/**
 * Holds no state. Each call builds and shows a new MessageDialog.
 */
public class QuestionDialog
{

  /**
   * Translated once, when the class is first loaded. Later dictionary changes do not update these
   * labels.
   */
  private final static String YesText = Dictionary.getInstance().translate("4d50c7f5-58e5-4679-8f9e-bfd6a75445bf", "Tak", ContextType.UserMessage);
  private final static String NoText = Dictionary.getInstance().translate("ddeefdf5-3451-46c7-bb56-527cfcf401e1", "Nie", ContextType.UserMessage);

  /**
   * Pokazanie okna dialogowego ze stałą wartoscia pytania
   *
   * @param context  kontekst
   * @param title    tytuł
   * @param text     treść wiadomości
   * @param onYesBtn interfejs zwrotny dla przycisku Tak
   * @param onNoBtn  interfejs zwrotny dla przycisku Nie
   */
  public void showDialog(final Context context, final String title, final String text, final OnClickListener onYesBtn, final OnClickListener onNoBtn) throws Exception
  {
    // Shows the dialog with no icon.
    showDialog(context, title, text, onYesBtn, onNoBtn, null);
  }

  /**
   * Pokazanie okna dialogowego ze stałą wartoscia pytania
   *
   * @param context  kontekst
   * @param title    tytuł
   * @param text     treść wiadomości
   * @param onYesBtn interfejs zwrotny dla przycisku Tak
   * @param onNoBtn  interfejs zwrotny dla przycisku Nie
   * @param icon     ikona
   */
  public void showDialog(final Context context, final String title, final String text, final OnClickListener onYesBtn, final OnClickListener onNoBtn, final Drawable icon) throws Exception
  {
    // Uses the translated yes/no labels for the two buttons.
    showDialog(context, title, text, onYesBtn, YesText, onNoBtn, NoText, icon);
  }

  /**
   * Pokazanie okna dialogowego
   *
   * @param context          kontekst
   * @param title            tytuł
   * @param text             treść wiadomości
   * @param onPositiveAction interfejs zwrotny dla pozytywnego przycisku
   * @param positiveText     etykieta pozytywnego przycisku
   * @param onNegativeAction interfejs zwrotny dla negatywnego dla przycisku
   * @param negativeText     etykieta negatywnego dla przycisku
   * @param icon             ikona
   */
  public void showDialog(final Context context, final String title, final CharSequence text, final OnClickListener onPositiveAction, final String positiveText, final OnClickListener onNegativeAction, final String negativeText, final Drawable icon) throws Exception
  {
    // The positive choice maps to the blue action button and the negative choice to the grey
    // cancel button. Exceptions from MessageDialog propagate to the caller.
    final MessageDialog messageDialog = new MessageDialog();

    messageDialog.createDialog(context, title, text, icon);
    messageDialog.setActionButtonText(positiveText);
    messageDialog.setActionButtonStyle(ButtonStyle.Blue);
    messageDialog.setActionButtonListener(onPositiveAction);
    messageDialog.setCancelButtonText(negativeText);
    messageDialog.setCancelButtonStyle(ButtonStyle.Grey);
    messageDialog.setCancelButtonListener(onNegativeAction);
    messageDialog.showDialog();
  }
}
