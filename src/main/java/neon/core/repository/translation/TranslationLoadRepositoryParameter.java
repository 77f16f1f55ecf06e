/*
 * Carries the dictionary id that TranslationLoadRepository binds as its @dictionaryId query
 * parameter.
 */
package neon.core.repository.translation;

import zallatia.repository.ILoadRepositoryParameter;

public class TranslationLoadRepositoryParameter implements ILoadRepositoryParameter
{
    private final int _dictionaryId;

    public TranslationLoadRepositoryParameter(int dictionaryId)
    {
        _dictionaryId = dictionaryId;
    }

    public int getDictionaryId()
    {
        return _dictionaryId;
    }
}
