/*
 * Exception for division by zero, whose description is looked up once through the Dictionary when
 * the class loads, with a fallback text.
 */
package zallatia.common.exception;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

public class DivideByZeroException extends LibraryException{
    private static final String DivideByZero =
              Dictionary.getInstance().translate("57e47922-4b12-4d7e-9104-137de2903fe3","Dzielenie przez 0", ContextType.Error);

    public DivideByZeroException () {
        super(DivideByZero);
    }
}
