/*
 * Loads every translation row for one dictionary from the database and folds the rows into a
 * DictionaryTranslation keyed by source phrase. load binds the dictionary id to the
 * dictionary-load query, opens a reader and passes it to CreateDictionaryTranslation, which walks
 * the rows once. Rows with the same phrase merge into one Translation that holds a default text
 * plus context texts keyed by UUID.
 */
package neon.core.repository.translation;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.dictionary.DictionaryTranslation;
import zallatia.common.dictionary.Translation;
import zallatia.common.dictionary.TranslationInfo;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.UUID;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class TranslationLoadRepository implements ILoadRepository<DictionaryTranslation>
{
    @Override
    public DictionaryTranslation load(ILoadRepositoryParameter parameter) throws Exception
    {
        // A parameter of another type fails here with ClassCastException; only a null parameter
        // reaches the check below, because casting null succeeds.
        TranslationLoadRepositoryParameter repositoryParameter = (TranslationLoadRepositoryParameter) parameter;

        if (repositoryParameter == null) {
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
        }

        // The query text comes from the shared query provider under the dictionary-load repository
        // id, and it must declare the @dictionaryId parameter bound next.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryDictionaryLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@dictionaryId", DbType.Integer, repositoryParameter.getDictionaryId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        // The reader is closed after the result has been built from it, or when building fails.
        IDataReader reader = dbConnector.executeReader(dbQuery);

        try {
            DictionaryTranslation result = CreateDictionaryTranslation(reader);
            return result;
        }
        finally {
            reader.close();
        }
    }

    private DictionaryTranslation CreateDictionaryTranslation(IDataReader reader)
    {
        DictionaryTranslation result = new DictionaryTranslation();

        int phraseIdx = reader.getOrdinal("Phrase");
        int translationWordIdx = reader.getOrdinal("Translation");
        int uniqueIdIdx = reader.getOrdinal("PhraseContextUniqueId");

        while (reader.read())
        {
            String phrase = reader.getString(phraseIdx);
            String translationWord = reader.getNString(translationWordIdx);
            // A missing translation becomes an empty text, so the replacement below and the stored
            // entry never work on null.
            if (translationWord == null) {
                translationWord = "";
            }
            String uniqueId = reader.getNString(uniqueIdIdx);

            // Turns the two-character sequence backslash-n stored in the database into a real line
            // break, so "A\nB" as stored text becomes A and B on separate lines; keys use the
            // converted phrase.
            String nonQuotedPhrase = phrase.replace("\\n", "\n");
            String nonQuotedTranslationWord = translationWord.replace("\\n", "\n");

            Translation translation = result.get(nonQuotedPhrase);

            if (translation == null)
            {
                translation = new Translation();
                result.put(nonQuotedPhrase, translation);
            }

            // A row with a context id becomes a context entry tagged as a user message;
            // UUID.fromString throws IllegalArgumentException for a malformed id, which aborts the
            // whole load. Rows without an id give the phrase's default text.
            if (uniqueId != null)
            {
                TranslationInfo info = new TranslationInfo(nonQuotedTranslationWord, ContextType.UserMessage);
                translation.put(UUID.fromString(uniqueId), info);

            }
            else {
                translation.setDefault(nonQuotedTranslationWord);
            }
        }
        return result;
    }
}
