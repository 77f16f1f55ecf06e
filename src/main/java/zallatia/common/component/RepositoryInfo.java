/*
 * Immutable descriptor of a repository: an id, whether its columns are dynamic, and its primary
 * key column names.
 */
package zallatia.common.component;

import java.util.List;

public class RepositoryInfo
{
    private final Integer _repositoryId;
    private final boolean _isColumnDynamic;
    private final List<String> _primaryKeys;

    public RepositoryInfo(Integer repositoryId, boolean isColumnDynamic, List<String> primaryKeys)
    {
        this._repositoryId =  repositoryId;
        this._isColumnDynamic = isColumnDynamic;
        // The list is stored as given, so later changes by the caller show through
        // `getPrimaryKeys`.
        this._primaryKeys = primaryKeys;
    }

    public List<String> getPrimaryKeys()
    {
        return _primaryKeys;
    }

    public Integer getRepositoryId()
    {
        return _repositoryId;
    }

    public boolean isColumnDynamic()
    {
        return _isColumnDynamic;
    }
}
