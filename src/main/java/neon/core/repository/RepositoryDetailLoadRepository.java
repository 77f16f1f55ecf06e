/*
 * Loads all detail rows of one repository. It takes the stored RepositoryDetailLoad query, binds
 * the repository id, runs it through the shared database connector and turns each returned row
 * into a RepositoryDetail collected in a set.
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

import java.util.Collection;
import java.util.HashSet;

public class RepositoryDetailLoadRepository implements ILoadRepository<Collection<RepositoryDetail>> {

   @Override
   public Collection<RepositoryDetail> load(ILoadRepositoryParameter parameter) throws Exception {
      // A missing parameter fails with a translated LibraryException before any database work.
      if(parameter == null) {
         throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));
      }
      // The parameter must be a RepositoryDetailLoadRepositoryParameter; any other
      // ILoadRepositoryParameter makes this cast throw ClassCastException.
      int repositoryId = ((RepositoryDetailLoadRepositoryParameter) parameter).getRepositoryId();
      RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryDetailLoad.getValue());
      DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
      // The stored query must use the @repositoryId name for the value bound here.
      dbQuery.addSingleParameter("@repositoryId", DbType.Integer, repositoryId);
      DbManager manager = DataBaseManager.getInstance().getDbManager();
      IDbConnector dbConnector = manager.getDbConnector();
      IDataReader reader = dbConnector.executeReader(dbQuery);
      Collection<RepositoryDetail> result;
      // The finally block closes the reader even when building the result throws.
      try {
         result = createResult(reader);
      } finally {
         reader.close();
      }
      return result;
   }

   private Collection<RepositoryDetail> createResult(IDataReader reader) {
      Collection<RepositoryDetail> result = new HashSet<RepositoryDetail>();
      // Column ordinals are resolved once, before the row loop, instead of once per row.
      int repositoryDetailIdOrdinal = reader.getOrdinal("RepositoryDetailId");
      int repositoryIdOrdinal = reader.getOrdinal("RepositoryId");
      int mappingOrdinal = reader.getOrdinal("Mapping");
      int subRepositoryIdOrdinal = reader.getOrdinal("SubRepositoryId");
      while(reader.read()) {
         // The getN readers return nullable values, so any column here may be null.
         Integer repositoryDetailId = reader.getNInt32(repositoryDetailIdOrdinal);
         Integer repositoryId = reader.getNInt32(repositoryIdOrdinal);
         String mapping = reader.getNString(mappingOrdinal);
         Integer subRepositoryId = reader.getNInt32(subRepositoryIdOrdinal);
         RepositoryDetail repositoryDetail = new RepositoryDetail(repositoryDetailId, repositoryId, mapping, subRepositoryId);
         // Rows whose details are equal by equals, meaning the same base element and detail id,
         // collapse into one entry of the set.
         result.add(repositoryDetail);
      }
      reader.close();
      return result;
   }
}
