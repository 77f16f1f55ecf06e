/*
 * Immutable translated text with its ContextType, stored per UUID in a Translation; null text
 * makes Translation use its default.
 */
package zallatia.common.dictionary;

public class TranslationInfo
{
    private final String _translation;
    private final ContextType _contextType;

    public TranslationInfo(final String translation, final ContextType contextType)
    {
        _translation = translation;
        _contextType = contextType;
    }

    public ContextType getContextType()
    {
        return _contextType;
    }

    public String getTranslation()
    {
        return _translation;
    }
}
