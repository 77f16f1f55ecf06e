package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytorium danych do pobierania listy kontrahentów do słownika uprawnionych rol.
 */
public class ConsumerPromotionMultiplicityRoleList extends GenericDataDbRepository
{
	/**
	 * Obtained once in the constructor and reused for every query of this instance.
	 */
	private IDbConnector _connector = null;
	
	/**
	 * Konstruktor repozytorium danych do pobierania listy kontrahentów do słownika uprawnionych ról.
	 * @param identity Identyfikator repozytorium.
	 * @throws Exception
	 */
	public ConsumerPromotionMultiplicityRoleList(RepositoryIdentity identity) throws Exception
	{
		super(identity);
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	/**
	 * Metoda pobiera dane repozytorium na podstawie przekazanych danych encji i konstruktora parametrów.
	 * @param clientInformation Informacje o żądaniu klienta.
	 * @param entityData Dane encji, na podstawie których stworzone zostaną zapytania.
	 * @return Dane repozytorium.
	 * @throws Exception
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		// Runs without sorting or filtering.
		return getData(clientInformation, entityData, null, null);
	}

	/**
	 * Metoda pobiera dane repozytorium na podstawie przekazanych danych encji, parametrów sortowania i filtrowania.
	 * @param clientInformation Informacje o żądaniu klienta.
	 * @param entityData Dane encji, na podstawie których stworzone są zapytania.
	 * @param orders Parametry sortowania.
	 * @param filterManager Parametry filtrowania.
	 * @return Dane repozytorium.
	 * @throws Exception
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.ConsumerPromotionMultiplicityRoleList.getValue());
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery(entityData);
		String newQuery = dbQuery.getQueryTemplate();
		
		// Only dynamic queries carry the #columns#, #joins# and #where# placeholders. All three
		// are replaced on both branches.
		if(repositoryQuery.isDynamic() == true)
		{
			Integer sourceId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();
		
			if(sourceId != null)
			{
				// The hook belongs to the requesting component's column layout definition and must
				// exist for that id.
				QueryHook _queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
				
				newQuery = newQuery.replace("#columns#", _queryHook.getColumns());
				newQuery = newQuery.replace("#joins#", _queryHook.getJoinClause());
				newQuery = newQuery.replace("#where#", _queryHook.getWhereClause());
			}
			else //jesli nie ma komponentu wpisz pusty string
			{
				// With no component layout, the placeholders are removed so that no placeholder
				// text reaches the database.
				newQuery = newQuery.replace("#columns#", "");
				newQuery = newQuery.replace("#joins#", "");
				newQuery = newQuery.replace("#where#", "");
			}
		}
		
		dbQuery.setQueryTemplate(newQuery);
		
		Data data = null;
		
		// A null or empty template returns null instead of running a query.
		if(dbQuery.getQueryTemplate() != null && !dbQuery.getQueryTemplate().isEmpty())
		{
			DataTable dataTable = _connector.executeDataTable(dbQuery);
			data = new Data(dataTable);
		}
		
		return data;
	}
}
