/*
 * Builds a message dialog telling the user that a document's value exceeds the balance of its
 * value inventory. createDialog fetches a translated title and back-button text and takes its body
 * from createValueInventoryStateErrorMessage. It then relabels the cancel button and styles it
 * blue. The body has four newline-ended lines: the exceeded inventory's name, the document value,
 * the inventory balance labeled with that name, and the difference. Each amount is formatted by
 * getFormattedDocumentValue.
 */
package mobile.touch.component.basicdocument;

import android.content.Context;

import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;

import java.math.BigDecimal;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.inventory.InventoryType;

import neon.core.R;

public class ValueInventoryStateErrorDialog
{
    private static final String TextValueSeparator = ": ";


    public static MessageDialog createDialog(Context context, Document document) throws Exception
    {
        String valueInventoryStateMismatchHeader = Dictionary.getInstance().translate("0cbf0a2f-be2a-4a18-9aab-7970afab376f", "Przekroczenie salda", ContextType.UserMessage);
        String backText = Dictionary.getInstance().translate("9ebf7f62-494f-42f4-92e1-e6f207a2afab", "Wróć", ContextType.UserMessage);

        MessageDialog dialog = new MessageDialog();

        String message = createValueInventoryStateErrorMessage(document);

        dialog.createDialog(context, valueInventoryStateMismatchHeader, message, R.drawable.error_white);
        dialog.setCancelButtonText(backText);
        dialog.setCancelButtonStyle(ButtonStyle.Blue);

        return dialog;
    }

    public static String createValueInventoryStateErrorMessage(Document document) throws Exception
    {
        String documentExceedText = Dictionary.getInstance().translate("db79470d-c156-4596-9645-797d30890a09", "Dokument przekracza", ContextType.UserMessage);
        String documentValueText = Dictionary.getInstance().translate("72420548-7ee9-4c80-9dc8-4ff09db833f5", "Wartość dokumentu", ContextType.UserMessage);
        String differenceText = Dictionary.getInstance().translate("72420548-7ee9-4c80-9dc8-4ff09db833f5", "Różnica", ContextType.UserMessage);

        InventoryType valueInventoryType = document.getValueInventoryType();
        // A document without a value inventory type gets an empty name, so the first and third
        // lines are still built, just without a name.
        String valueInventoryTypeName = valueInventoryType == null ? "" : valueInventoryType.getName();

        StringBuilder builder = new StringBuilder();
        builder.append(documentExceedText).append(TextValueSeparator).append(valueInventoryTypeName).append('\n');

        // wartość dokumentu
        BigDecimal value = document.getDocumentValue();
        builder.append(documentValueText).append(TextValueSeparator).append(getFormattedDocumentValue(value)).append('\n');

        // różnica
        BigDecimal valueInventoryState = document.getValueInventoryState();
        // A missing balance counts as zero, so the difference then equals the document value. For
        // example, value 120 with balance 100 gives 20, and value 120 with no balance gives 120.
        if (valueInventoryState == null)
        {
            valueInventoryState = BigDecimal.ZERO;
        }

        // The difference is document value minus balance, so it is positive when the document
        // exceeds the balance.
        BigDecimal difference = value.subtract(valueInventoryState);
        builder.append(valueInventoryTypeName).append(TextValueSeparator).append(getFormattedDocumentValue(valueInventoryState)).append('\n');
        builder.append(differenceText).append(TextValueSeparator).append(getFormattedDocumentValue(difference)).append('\n');

        return builder.toString();
    }

    private static String getFormattedDocumentValue(BigDecimal value) throws Exception
    {
        // Every amount in the message goes through this same ValueFormatter call with the "C"
        // format code, so all of them are shown in one format.
        return ValueFormatter.getStringValue(value, "C");
    }
}
