/*
 * Loads the strings in the Mapping column for one repository id. load checks its parameter and
 * fetches the RepositoryKeyLoad query from the RepositoryQueryInfo singleton. It binds the id,
 * runs the query through the shared database connector, and createResult copies the rows.
 * RepositoryQueryInfo must be initialized before load is called, or its provider is null.
 */
package neon.core.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.List;

public class RepositoryKeyLoadRepository  implements ILoadRepository<List<String>> {
    /**
     * Metoda realizująca pobranie kluczy trwałości zgodne z przekazanymi
     * parametrami.
     *
     * @param parameter kolekcja parametrów
     * @return lista kluczy trwałości
     * @throws Exception wyjątek biblioteczny
     */
    @Override
    public List<String> load(ILoadRepositoryParameter parameter) throws Exception {
        // A parameter of any other class fails here with ClassCastException. A null passes the
        // cast and is rejected by the check below with a translated LibraryException.
        RepositoryKeyLoadParameter repositoryParameter = (RepositoryKeyLoadParameter)parameter;

        if(repositoryParameter == null) {
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5","Nie podano parametrów dla repozytorium.", ContextType.Error));
        }

        // asSingleQuery() without entity data keeps the stored template and adds no business
        // parameters, so @repositoryId is the only bound value.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryKeyLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();

        dbQuery.addSingleParameter(
                "@repositoryId",
                DbType.Integer,
                repositoryParameter.getRepositoryId()
        );

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        IDataReader reader = dbConnector.executeReader(dbQuery);

        List<String> result = createResult(reader);

        // The reader is closed only after every row has been copied into the list.
        reader.close();

        return result;
    }

    private List<String> createResult(IDataReader reader){

        List<String> result = new ArrayList<>();

        // The ordinal is looked up once and reused for each row. An empty result gives an empty
        // list, not null.
        int mappingIdx = reader.getOrdinal("Mapping");

        while (reader.read()){
            String mapping = reader.getNString(mappingIdx);
            result.add(mapping);
        }

        return result;
    }
}
