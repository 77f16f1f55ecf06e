/*
 * An immutable pair of strings that links a mapping name on the data source side to one on the
 * entity side. The constructor rejects a null on either side with a LibraryException whose message
 * is translated through the Dictionary singleton.
 */
package zallatia.common.entity;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class DataSourceEntityMapping {
    private final String _dataSourceMapping;
    private final String _entityMapping;

    /**
     * Empty strings are accepted and only null is rejected. The source side is checked first, so
     * when both are null the source-side error is the one reported.
     */
    public DataSourceEntityMapping(String sourceMapping, String entityMapping) throws LibraryException{
        if (sourceMapping == null) {
            throw new LibraryException(Dictionary.getInstance().translate("081f0b9e-42d6-4da3-a68a-794fdaf1fd17",
                    "Odwzorowanie w źródle danych nie może być nullem.", ContextType.Error));
        }
        if (entityMapping == null) {
            throw new LibraryException(Dictionary.getInstance().translate("ae212b0c-f9a9-4066-a597-2ad4515bad55",
                    "Odwzorowanie w encji nie może być nullem.",
                    ContextType.Error));
        }

        _dataSourceMapping = sourceMapping;
        _entityMapping = entityMapping;
    }

    public final String getDataSourceMapping() {
        return _dataSourceMapping;
    }

    public final String getEntityMapping()
    {
        return _entityMapping;
    }

}
