/*
 * Process-wide singleton that translates a phrase for a UUID. The phrase is trimmed of leading and
 * trailing text, and the core is looked up first in an optional caller dictionary and then in the
 * installed one. The translation chosen for that UUID is wrapped back in the trimmed text. Results
 * from the installed dictionary are cached by phrase and UUID, and initialize and clear drop that
 * cache. translate, initialize and clear synchronize on the instance; the initializing flag and
 * the default id are plain fields.
 */
package zallatia.common.dictionary;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Dictionary {

    /**
     * Reused by every translate call; it depends on translate being synchronized so that calls
     * cannot interleave their appends.
     */
    private final StringBuilder _builder;
    private final Character _questionMark;
    /**
     * The key is the interned phrase plus the UUID, and the value is the full wrapped result.
     */
    private final Map<Pair<String, UUID>, String> _translationForPhraseMap;

    private static volatile Dictionary _instance;
    private static final String EMPTY_TEXT = "";

    private DictionaryTranslation _dictionary;
    private boolean _isInitializing;

    private int _defaultDictionaryId = 1;

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static Dictionary getInstance() {
        if (_instance == null) {
            synchronized (Dictionary.class) {
                if (_instance == null) {
                    _instance = new Dictionary();
                }
            }
        }
        return _instance;
    }

    private Dictionary() {
        _builder = new StringBuilder();
        _questionMark = '?';
        _translationForPhraseMap = new HashMap<>();
    }

    public synchronized void clear() {
        this._dictionary = null;
        this._translationForPhraseMap.clear();
    }

    public int getDefaultDictionaryId() {
        return _defaultDictionaryId;
    }

    public void setDefaultDictionaryId(int defaultDictionaryId) {
        this._defaultDictionaryId = defaultDictionaryId;
    }

    public DictionaryTranslation getDictionaryTranslation() {
        return _dictionary;
    }

    public synchronized void initialize(final DictionaryTranslation dictionary) {
        _dictionary = dictionary;
        _translationForPhraseMap.clear();
    }

    public boolean isInitializing() {
        return _isInitializing;
    }

    public void setIsInitializing(final boolean isInitializing) {
        _isInitializing = isInitializing;
    }

    public String translate(final String id, final String phrase, final ContextType contextType)
    {
        return translate(id, phrase, contextType, null);
    }

    public synchronized String translate(final String id, final String phrase, final ContextType contextType, final DictionaryTranslation dictionary) {
        String result = EMPTY_TEXT;

        if (phrase == null) {
            return result;
        }

        // A null phrase returns the empty string before this point, but a malformed id makes
        // UUID.fromString throw IllegalArgumentException.
        final UUID uuid = UUID.fromString(id);
        Pair<String, UUID> key = new Pair<>(phrase.intern(), uuid);

        // When an override dictionary is passed, the cache is not read, so cached results from the
        // installed dictionary cannot hide its entries.
        if (dictionary == null) {
            result = _translationForPhraseMap.get(key);
        } else {
            result = null;
        }

        if (result == null) {
            // For the phrase "  Hello!", this loop stops at 'H' with begin 2. The next loop trims
            // '!' to give end 7, so the core is "Hello", the prefix is "  " and the suffix is "!".
            int begin = 0;
            int end = phrase.length();

            char[] phraseChars = new char[end];
            phrase.getChars(begin, end, phraseChars, 0);

            // Leading and trailing characters other than letters and '?' are kept untranslated
            for (char ch : phraseChars) {
                if (Character.isLetter(ch) || ch == _questionMark) {
                    break;
                }
                begin++;
            }

            // Stopping above begin keeps end at least begin, so substring(begin, end) stays valid
            // even for a phrase with no letters.
            for (int i = (end - 1); i > begin; i--) {
                final char ch = phraseChars[i];
                if (Character.isLetter(ch) || ch == _questionMark) {
                    break;
                }
                end--;
            }

            final String originalPhrase = phrase.substring(begin, end);

            Translation translation = null;
            if (dictionary != null) {
                translation = dictionary.getTranslation(originalPhrase);
            }
            // The installed dictionary is used as a fallback when the override has no entry for
            // the core.
            if ((translation == null) && (_dictionary != null)) {
                translation = _dictionary.getTranslation(originalPhrase);
            }

            if (translation != null) {
                _builder.setLength(0);
                _builder.append(phrase.substring(0, begin));
                // Translation falls back to its default; if that is also null, the core is kept as
                // it is, still inside its original surrounding text.
                String translationText = translation.getTranslation(uuid);
                if (translationText == null)
                {
                    translationText = originalPhrase;
                }
                _builder.append(translationText);
                _builder.append(phrase.substring(end, phrase.length()));
                result = _builder.toString();
            }
            else {
                // A phrase found in neither dictionary is returned unchanged, and it is still
                // cached when no override was given.
                result = phrase;
            }

            // The result is stored only when the current dictionary produced it.
            if (dictionary == null) {
                _translationForPhraseMap.put(key, result);
            }
        }

        return result;
    }
}
