/*
 * Creates a column separator of the requested kind: a dot image, or a text label carrying the
 * given text. The text argument is used only for the Text kind. The result is typed as the marker
 * interface, so callers need not know which concrete view they got.
 */
package zallatia.controls.multirowlist.separator;

import android.content.Context;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class SeparatorFactory {
    //region SeparatorType Enum

    public enum SeparatorType{
        Dot,
        Text
    }

    //endregion

    //region Methods

    public final ISeparator getSeparator(
            Context context,
            SeparatorType separatorType,
            String text) throws LibraryException{
        ISeparator separator;
        switch (separatorType){
            case Dot:
                separator = new DotSeparator(context);
                break;
            case Text:
                separator = new TextSeparator(context, text);
                break;
            // Reached for any type not handled above. The message is looked up through the
            // dictionary, with a built-in fallback text, and raised as a LibraryException.
            default:
                String msg = Dictionary.getInstance().translate("cc939641-7081-4bea-8c9c-53fe46a9dd5b", "Nieznany typ separatora kolumn.", ContextType.Error);
                throw new LibraryException(msg);
        }
        return separator;
    }

    //endregion
}
