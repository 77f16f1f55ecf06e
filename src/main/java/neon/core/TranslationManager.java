/*
 * Reloads the shared Dictionary singleton with the translation stored for the given dictionary id,
 * and throws a LibraryException when the repository returns no translation.
 */
package neon.core;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.dictionary.DictionaryTranslation;
import zallatia.common.exception.LibraryException;

import neon.core.repository.translation.TranslationLoadRepository;
import neon.core.repository.translation.TranslationLoadRepositoryParameter;

public class TranslationManager {

    public static void initialize(int dictionaryId) throws Exception {
        Dictionary dict = Dictionary.getInstance();
        // The dictionary is cleared before loading, so if load throws or returns null, it stays
        // empty rather than keeping its earlier translations.
        dict.clear();

        TranslationLoadRepositoryParameter par = new TranslationLoadRepositoryParameter(dictionaryId);
        TranslationLoadRepository repository = new TranslationLoadRepository();
        DictionaryTranslation translation = repository.load(par);

        // On a null result, the error text is looked up through the same dictionary, which has
        // just been cleared.
        if (translation == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("a22a36d6-8eb2-4b63-8838-2209d7d56e20",
                            "Nie odnaleziono t\u0142umacze\u0144.", ContextType.Error));
        else
            dict.initialize(translation);
    }
}
