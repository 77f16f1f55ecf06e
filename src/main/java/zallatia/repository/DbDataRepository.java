/*
 * Abstract base for data repositories that stores a settable identity. It also gives subclasses a
 * helper that turns a semicolon-delimited exclusion string into a list.
 */
package zallatia.repository;

import zallatia.common.repository.RepositoryIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * korzysta z bazy danych, w celu pobierania danych
 */
public abstract class DbDataRepository implements IDataRepository {
    private RepositoryIdentity _identity;

    @Override
    public RepositoryIdentity getIdentity() {
        return _identity;
    }

    public void setIdentity(RepositoryIdentity identity) {
        _identity = identity;
    }

    /**
     * A null input yields an empty list, and otherwise the string is split on semicolons. For
     * example, "a;b;" gives [a, b], since split drops trailing empty strings. The result is a new
     * ArrayList, so callers may modify it.
     */
    protected List<String> getExcludedMappingCollection(String excludedMappings) {
        List<String> result;

        if (excludedMappings != null) {
            String[] stringCollection = excludedMappings.split(";");
            result = new ArrayList<>(Arrays.asList(stringCollection));
        } else
            result = new ArrayList<>();

        return result;
    }
}
