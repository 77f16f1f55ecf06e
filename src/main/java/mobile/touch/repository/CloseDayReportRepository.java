/*
 * Runs the SQL query configured for this repository's id and returns its rows as a data table for
 * the close-day report. Before running it, the "#joins#" placeholder in the query template is
 * replaced with joins built from a map of attribute id to selected entry ids, read from the
 * request parameters. createQuery loads the template and binds its parameters,
 * createAdditionalQueryPart builds the join text, and getData executes the result on the shared
 * database connector.
 */
package mobile.touch.repository;

import zallatia.common.CSVUtil;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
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
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class CloseDayReportRepository
	extends GenericDataDbRepository
{

	/*
	 * Deklaracje stałych
	 */
	private static final String AttributeStartQuery = "JOIN dbo_Document doc_a ON doc_a.DocumentId = bdl.DocumentId " +
														"JOIN dbo_PartySummary pars_a ON pars_a.PartySummaryId = doc_a.ClientPartySummaryId ";
	/**
	 * Field of the FilterAttributeListProperties entity that carries the selected attribute
	 * entries inside the request parameters.
	 */
	private static final String SelectedValueFieldMapping = "SelectedValue";
	private static final Entity FilterPropertiesEntity = EntityType.FilterAttributeListProperties.getEntity();
	private static final int PartyRoleEntityType = EntityType.PartyRole.getValue();
	
	/*
	 * Constructor
	 */
	public CloseDayReportRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);	
	}
	
	/*
	 * IData Members
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData parameters) throws Exception
	{
		return this.getData(clientInformation, parameters, null, null);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData parameters, SortManager sortManager,
			FilterManager filterManager) throws Exception
	{
		// The query is rebuilt on each call, because the joins depend on the parameters of that
		// request.
		DbExecuteSingleQuery query = this.createQuery(parameters);            	
    
    	DbManager dbManager = DataBaseManager.getInstance().getDbManager();            	
    	IDbConnector dbConnector = dbManager.getDbConnector(); 

    	// The whole result is loaded into memory as one table and then wrapped in Data.
    	DataTable dataTable = dbConnector.executeDataTable(query);                 	
    	Data data = new Data(dataTable);

    	return data;
	}

	/*
	 * Methods - private
	 */
	private String createAdditionalQueryPart(EntityData entityData) throws Exception
	{
		String resultQueryPart = "";
		// The stored value has to be a map from attribute id to a list of entry ids; a value of
		// any other kind fails at this cast.
		@SuppressWarnings("unchecked")
		Map<Integer, List<Integer>> selectedAttributeEntryMap =
				(Map<Integer, List<Integer>>)entityData.getValue(FilterPropertiesEntity, SelectedValueFieldMapping);
		// With no map, or an empty one, the method returns an empty string, so the placeholder is
		// simply removed and the report is not filtered by attributes.
		if (selectedAttributeEntryMap != null && selectedAttributeEntryMap.isEmpty() == false)
		{
			String entryIdsStr;
			StringBuilder filterSB = new StringBuilder();
			boolean initializedAdditionalJoins = false;
			for (Map.Entry<Integer, List<Integer>> e : selectedAttributeEntryMap.entrySet())
			{
				Integer attributeId = e.getKey();
				List<Integer> entryids = e.getValue();
				// Attributes with a null or empty entry list are skipped, so they add no join and
				// no filter.
				if (entryids != null && entryids.isEmpty() == false)
				{
					if (initializedAdditionalJoins == false)
					{
						// The document and party summary joins are added only once and only if at
						// least one attribute has entries; every later join refers to the pars_a
						// alias they create.
						filterSB.append(CloseDayReportRepository.AttributeStartQuery);
						initializedAdditionalJoins = true;
					}
					entryIdsStr = CSVUtil.arrayListToString(entryids);
					String attributeIdStr = String.valueOf(attributeId);
					// Each attribute gets an alias with its id as the suffix, so several joins can
					// sit side by side. For attribute 7 with entries 3 and 5 this adds a join on
					// atrvbiz_a_7 that matches the party role, AttributeId = 7 and
					// AttributeEntryId in the listed ids. Because these are inner joins, a row
					// must match every selected attribute, and any one of the entries listed for
					// each.
					filterSB.append("\n")
							.append(" JOIN dbo_AttributeValue atrvbiz_a_").append(attributeIdStr)
							.append(" ON atrvbiz_a_").append(attributeIdStr).append(".EntityId = ").append(CloseDayReportRepository.PartyRoleEntityType)
							.append(" \nAND atrvbiz_a_").append(attributeIdStr).append(".EntityElementId = pars_a.PartyRoleId")
							.append(" AND (atrvbiz_a_").append(attributeIdStr).append(".AttributeId = ").append(attributeIdStr)
							.append(" AND atrvbiz_a_").append(attributeIdStr).append(".AttributeEntryId in (").append(entryIdsStr).append("))\n");
				}
			}
			resultQueryPart = filterSB.toString();
		}
		return resultQueryPart;
	}
	
	/**
	 * Tworzenie zapytania. 
	 * @param entityData Dane parametrów.
	 * @return Zapytanie.
	 */
	private DbExecuteSingleQuery createQuery(EntityData entityData)
			throws Exception
	{
		RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
		// The query definition is looked up by this repository's identity id; if there is none, a
		// translated LibraryException is thrown.
		RepositoryQuery repositoryQuery = repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(this.getIdentity().getId());
    	if (repositoryQuery == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("5e1c4148-50fc-41a9-8e6f-ba480eadfea0", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
		}
		
		//utworzenie podstawowego zapytania na podstawie repozytorium
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery(entityData);
		
		String queryStr = dbQuery.getQueryTemplate();
		
		String additionalQueryPart = this.createAdditionalQueryPart(entityData);
		// String.replace substitutes every occurrence of the placeholder; a template without
		// "#joins#" is left as it is.
		queryStr = queryStr.replace("#joins#", additionalQueryPart);		
		
		dbQuery.setQueryTemplate(queryStr);
		
		return dbQuery;
	}
	
}
