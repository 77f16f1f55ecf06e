/*
 * Loads the RAO indicator definition list as a table. It takes the query registered for the
 * repository identity, fills its #columns#, #joins# and #where# placeholders, and then runs it.
 * prepareQueryParameters limits the result to the definitions picked in the element-selection
 * data. For a dynamic query with a column layout source, it also adds columns, joins and
 * conditions from a query hook. It then binds collection and business parameters from entityData.
 * getData runs the prepared query on the shared database connector and wraps the resulting table
 * in Data.
 */
package mobile.touch.repository.rao;

import zallatia.common.CSVUtil;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytorium RAOIndicatorDefinition do listy definicji wskaźników RAO
 */
public class RAOIndicatorDefinitionListRepository
  extends GenericDataDbRepository
{
  /**
   * LITERAL makes the # markers match as plain text rather than as regex syntax.
   */
  private static final Pattern ColumnsPattern = Pattern.compile("#columns#", Pattern.LITERAL);
  private static final Pattern JoinsPattern = Pattern.compile("#joins#", Pattern.LITERAL);
  private static final Pattern WherePattern = Pattern.compile("#where#", Pattern.LITERAL);

  /**
   * Konstruktor
   *
   * @param identity Obiekt identyfikujący repozytorium.
   */
  public RAOIndicatorDefinitionListRepository(RepositoryIdentity identity)
  {
    super(identity);
  }

  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
    throws Exception
  {
    // Delegates with no sort manager and no filter manager.
    return this.getData(clientInformation, entityData, null, null);
  }

  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager)
    throws Exception
  {
    // Preparation throws when the identity or the registered query is missing; this check covers a
    // null prepared query.
    DbExecuteSingleQuery query = this.prepareQueryParameters(this.getIdentity(), clientInformation, entityData);

    if (query == null)
    {
      throw new LibraryException(Dictionary.getInstance().
          translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
    }
    DbManager manager = DataBaseManager.getInstance().getDbManager();
    IDbConnector dbConnector = manager.getDbConnector();

    DataTable dataTable = dbConnector.executeDataTable(query);
    Data data = new Data(dataTable);

    return data;
  }

  /**
   * Tworzenie Query z parametrami dla Repozytorium
   * @param identity Obiekt identyfikujący repozytorium.
   * @param clientRequestInfo Informacje o żądaniu klienta.
   * @param entityData Dane przekazane w żądaniu.
   */
  private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo, EntityData entityData)
    throws Exception
  {
    if (identity == null)
    {
      throw new LibraryException(Dictionary.getInstance().
          translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
    }

    RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
        .getQueryInfo(identity.getId());

    if (query == null)
    {
      throw new LibraryException(Dictionary.getInstance().
          translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
    }

    DbExecuteSingleQuery dbQuery = query.asSingleQuery();
    String queryStr = dbQuery.getQueryTemplate();

    StringBuilder columnsBuilder = new StringBuilder("");
    StringBuilder joinsBuilder = new StringBuilder("");
    StringBuilder whereBuilder = new StringBuilder("");

    // The selection is read from element-selection entity data under SelectedList. A null list, an
    // empty list or a list containing -1 adds no id filter. For example, ids 3 and 7 add an
    // in-clause on raoi.RAOIndicatorDefinitionId that lists both.
    List<Object> indicatorDefinitionIds = (List<Object>) entityData.getValue(EntityType.ElementSelection.getEntity(),  "SelectedList");
    if (indicatorDefinitionIds != null && !indicatorDefinitionIds.isEmpty() && !indicatorDefinitionIds.contains(-1))
    {
      // The fragment starts with and, so the #where# marker must sit where an extra and-condition
      // is valid SQL.
      whereBuilder.append("\nand raoi.RAOIndicatorDefinitionId in (");
      whereBuilder.append(CSVUtil.arrayListToString(indicatorDefinitionIds));
      whereBuilder.append(") ");
    }

    if (query.isDynamic())
    {
      Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

      if (sourceId != null)
      {
        // Hook text is appended after any selection filter, so both restrictions apply together.
        QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
        columnsBuilder.append(queryHook.getColumns());
        joinsBuilder.append(queryHook.getJoinClause());
        whereBuilder.append(queryHook.getWhereClause());
      }
      else
      {
        // Without a layout source, the placeholders are filled here: columns and joins become
        // empty and where gets only the selection filter. The replacements below then find no
        // markers left.
        queryStr = ColumnsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(""));
        queryStr = JoinsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(""));
        queryStr = WherePattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(whereBuilder.toString()));
      }
    }

    // quoteReplacement stops $ and backslashes in the inserted SQL from being read as group
    // references. For a non-dynamic query this is the only substitution, with empty columns and
    // joins.
    queryStr = ColumnsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(columnsBuilder.toString()));
    queryStr = JoinsPattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(joinsBuilder.toString()));
    queryStr = WherePattern.matcher(queryStr).replaceAll(Matcher.quoteReplacement(whereBuilder.toString()));

    // Collection parameters are expanded into the text before it is set on the query; single-value
    // business parameters are then attached with their values.
    queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);
    dbQuery.setQueryTemplate(queryStr);

    List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
    dbQuery.addParameterListWithValue(businessParameters);
    return dbQuery;
  }
}
