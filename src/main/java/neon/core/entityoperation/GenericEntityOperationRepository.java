/*
 * Runs entity operations as SQL on the shared database connector. Each method builds a query from
 * the repository identity and the entity through RepositoryDbQueryManager, splits its template on
 * semicolons and runs each non-blank statement in one transaction. executeOperation reads a
 * numeric scalar from each statement, where 1 means success and any other number stops the run
 * with false. executeOperationWithResult reads Status and Message columns, keeping the last row it
 * finds, and returns OK with an empty message when none is found. A query that cannot be built
 * raises a LibraryException, and execution failures are rolled back and rethrown through
 * doException.
 */
package neon.core.entityoperation;

import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityOperationValidationStatus;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.DbEntityOperationRepository;

import neon.core.repository.RepositoryDbQueryManager;

public class GenericEntityOperationRepository extends DbEntityOperationRepository
{
    /**
     * Column names that a validation statement's result must contain.
     */
    private static final String ValidationColumnStatus = "Status";

    private static final String ValidationColumnMessage = "Message";

    /**
     * Same flow as the element overload below, with the query parameters built from EntityData;
     * all other arguments are passed as null.
     */
    public boolean executeOperation(RepositoryIdentity repositoryIdentity, EntityData entityData) throws Exception
    {
        boolean result = true;

        DbExecuteSingleQuery dbExecuteSingleQuery = RepositoryDbQueryManager.prepareQueryParameters(repositoryIdentity, null, entityData, null, null);

        if(dbExecuteSingleQuery != null)
        {

            // The connector is taken from the shared DbManager, so this transaction runs on the
            // same connector that EntityOperationManager opens its manual transaction on.
            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            DbManager dbManager = dataBaseManager.getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            try
            {
                dbConnector.beginTransaction();

                dbExecuteSingleQuery.setCanBeCached(Boolean.FALSE);

                // The template may hold several statements; each must return 1 for the operation to continue
                String[] queryList = dbExecuteSingleQuery.getQueryTemplate().split(";");
                String queryTmp;
                // Splitting "SELECT 1;SELECT 0;SELECT 1" runs the first statement (true), then the
                // second (0, so false and break), and never reaches the third; blank pieces such
                // as " " after a trailing ";" are skipped.
                for(int i = 0; i < queryList.length; i++)
                {
                    queryTmp = queryList[i];
                    if(!queryTmp.trim().isEmpty())
                    {
                        // The prepared query is reused for each piece, so afterwards it holds only
                        // the last statement run.
                        dbExecuteSingleQuery.setQueryTemplate(queryTmp);
                        Object o = dbConnector.executeScalar(dbExecuteSingleQuery);
                        // A null or non-numeric scalar leaves the result as the previous statement
                        // set it, which is true at the start.
                        if (o instanceof Number)
                        {
                            Number num = (Number)o;

                            result = (num.intValue() == 1)? true : false;
                        }
                        if (!result)
                            break;
                    }
                }

                // Commits whether the result is true or false, so statements that ran before a
                // stop keep their effect.
                dbConnector.commitTransaction();
            }
            catch (Exception e)
            {
                // doException always throws, so the return below is reached only on success.
                dbConnector.rollbackTransaction();

                doException(repositoryIdentity, e);
            }
        }
        else
        {
            // Thrown before any transaction begins, so nothing needs rolling back.
            throw new LibraryException(
                    Dictionary.getInstance().translate(
                            "395003eb-87cb-46d0-bbd2-cefd65dd5615",
                            "Nie powiod\u0142o si\u0119 tworzenie zapytania.",
                            ContextType.Error));
        }
        return result;
    }

    /**
     * Used by EntityOperationManager for Before, Instead and After operations; a false return
     * makes it skip the remaining operations in the list.
     */
    @Override
    public boolean executeOperation(RepositoryIdentity repositoryIdentity, IEntityElement... entities) throws Exception
    {
        boolean result = true;

        DbExecuteSingleQuery dbExecuteSingleQuery = RepositoryDbQueryManager.prepareQueryParameters(repositoryIdentity, entities);

        if(dbExecuteSingleQuery != null)
        {

            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            DbManager dbManager = dataBaseManager.getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            try
            {
                dbConnector.beginTransaction();

                dbExecuteSingleQuery.setCanBeCached(Boolean.FALSE);

                {
					String[] queryList = dbExecuteSingleQuery.getQueryTemplate().split(";");
					String queryTmp;
					for(int i = 0; i < queryList.length; i++)
					{
						queryTmp = queryList[i];
						if(!queryTmp.trim().isEmpty())
						{
							dbExecuteSingleQuery.setQueryTemplate(queryTmp);
							Object o = dbConnector.executeScalar(dbExecuteSingleQuery);
							if (o instanceof Number)
							{
								Number num = (Number)o;

								result = (num.intValue() == 1)? true : false;
							}
							if (!result)
							   break;
						}
					}

					dbConnector.commitTransaction();
				}
            }
            catch (Exception e)
            {
                dbConnector.rollbackTransaction();

                doException(repositoryIdentity, e);
            }
        }
        else
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate(
                            "395003eb-87cb-46d0-bbd2-cefd65dd5615",
                            "Nie powiod\u0142o si\u0119 tworzenie zapytania.",
                            ContextType.Error));
        }
        return result;
    }

    /**
     * Used for OperationValidate operations: the returned Integer is an
     * EntityOperationValidationStatus value grouped by EntityOperationManager, and a null status
     * is ignored there.
     */
    @Override
    public Pair<Integer, String> executeOperationWithResult(RepositoryIdentity repositoryIdentity, IEntityElement... entities) throws Exception
    {
        Pair<Integer, String> result = null;

        DbExecuteSingleQuery dbExecuteSingleQuery = RepositoryDbQueryManager.prepareQueryParameters(repositoryIdentity, entities);

        if(dbExecuteSingleQuery != null)
        {
            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            DbManager dbManager = dataBaseManager.getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            try
            {
                dbConnector.beginTransaction();

                String queryTemplate = dbExecuteSingleQuery.getQueryTemplate();
                String queryTmp;
                final String[] queryList = queryTemplate.split(";");

                for(int i = 0; i < queryList.length; i++)
                {
                    queryTmp = queryList[i];
                    if(!queryTmp.trim().isEmpty())
                    {
                        dbExecuteSingleQuery.setQueryTemplate(queryTmp);
                        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);
                        try
                        {
                            // Only the first row of each statement is read; a statement with no
                            // rows leaves the result from earlier statements unchanged.
                            if (dataReader.nextResult())
                            {
                                int statusColumnOrdinal = dataReader.getOrdinal(ValidationColumnStatus);
                                int messageColumnOrdinal = dataReader.getOrdinal(ValidationColumnMessage);
                                Integer status = dataReader.getNInt32(statusColumnOrdinal);
                                String message = dataReader.getNString(messageColumnOrdinal);
                                // A later statement that returns a row replaces the pair from an
                                // earlier one, so with Warning then Stop rows the Stop pair is
                                // returned.
                                result = new Pair<Integer, String>(status, message);
                            }
                        }
                        finally
                        {
                            // Closed in finally so the reader is released even when a column
                            // lookup throws.
                            dataReader.close();
                        }
                    }
                }

                // No statement produced a row, so the operation counts as passing.
                if (result == null)
                    result = new Pair<Integer, String>(EntityOperationValidationStatus.OK.getValue(), "");

                dbConnector.commitTransaction();
            }
            catch (Exception e)
            {
                dbConnector.rollbackTransaction();

                doException(repositoryIdentity, e);
            }
        }
        else
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate(
                            "395003eb-87cb-46d0-bbd2-cefd65dd5615",
                            "Nie powiod\u0142o si\u0119 tworzenie zapytania.",
                            ContextType.Error));
        }
        return result;
    }

    /**
     * Always throws: the user-facing text comes from Dictionary, the technical text carries the
     * repository id, and the original exception is kept as the cause.
     */
    private void doException(RepositoryIdentity repositoryIdentity, Exception e) throws LibraryException
    {
        int repositoryId = repositoryIdentity.getId();

        throw new LibraryException(Dictionary.getInstance().translate(
                "5bdcdf81-5e63-46eb-8d1b-3291f8d11fc4",
                "Operacja nieudana. Skontaktuj si\u0119 z Administratorem.",
                ContextType.Error), "Nie powiod\u0142o si\u0119 wywo\u0142anie repozytorium RepositoryId="+ repositoryId +" dla operacji na encji", e);
    }
}
