/*
 * Loads rows for a party-document-role repository by turning a stored query template into an SQL
 * command and running it on the database connector. getData obtains the command from
 * prepareQueryParameters, which fills the template's placeholders. Extra columns, joins and a
 * where clause come from a query hook tied to the request's column layout. The party-role source
 * becomes either a filtered subquery built from activity-context configuration or the plain
 * dbo_PartyRole table. The document that drives the filtering is taken from the entity data, with
 * document entity types checked in a fixed order; collection and business parameters are applied
 * only after every placeholder is replaced.
 */
package mobile.touch.repository.document;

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
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.ActivityContextFilterContentDefinition;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.ActivityContextFilterContentDefinitionRepository;
import mobile.touch.repository.ActivityContextFilterPartyRoleRepository;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class PartyDocumentRoleRepository extends GenericDataDbRepository
{
  /* Members */
  private final IDbConnector _dbConnector;

  public PartyDocumentRoleRepository(RepositoryIdentity identity)
      throws Exception
  {
    super(identity);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();

    _dbConnector = dbManager.getDbConnector();
  }

  /**
   * Builds the command, runs it and wraps the returned table in a Data result; a null command
   * becomes a translated LibraryException instead of being executed.
   */
  @Override
  public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager)
      throws Exception
  {
    DbExecuteSingleQuery dbQuery = this.prepareQueryParameters(this.getIdentity(), clientRequestInfo, entityData, sortManager, filterManager);

    if (dbQuery == null)
    {
      throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
    }

    DataTable dataTable = _dbConnector.executeDataTable(dbQuery);

    IData result = new Data(dataTable);

    return result;
  }

  /**
   * Delegates to the full overload with null sort and filter managers.
   */
  @Override
  public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
      throws Exception
  {
    return this.getData(clientRequestInfo, entityData, null, null);
  }

  /**
   * Returns the first element found for Document, then BasicDocument, AvailabilityCheckDocument,
   * PriceReductionDocument and finally SettlementDocument, or null when none is present; each
   * element is cast to Document.
   */
  private Document findDocument(EntityData entityData)
  {
    final Document document = (Document)entityData.getFirstElement(EntityType.Document.getEntity());
    if (document == null)
    {
      final Document basicDocument = (Document)entityData.getFirstElement(EntityType.BasicDocument.getEntity());
      if(basicDocument == null)
      {
        final Document availabilityCheckDocument = (Document)entityData.getFirstElement(EntityType.AvailabilityCheckDocument.getEntity());
        if(availabilityCheckDocument == null)
        {
          final Document priceReductionDocument = (Document)entityData.getFirstElement(EntityType.PriceReductionDocument.getEntity());
          if(priceReductionDocument == null)
          {
            final Document settlementDocument = (Document)entityData.getFirstElement(EntityType.SettlementDocument.getEntity());
            return settlementDocument;
          }
          return priceReductionDocument;
        }
        return availabilityCheckDocument;
      }
      return  basicDocument;
    }
    return document;
  }

  /**
   * Throws a translated LibraryException when the identity is null or no query is registered under
   * its id; otherwise returns the repository's single query with its template rewritten and
   * parameters attached.
   */
  private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity repositoryIdentity, ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager)
      throws Exception
  {
    if (repositoryIdentity == null)
    {
      throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
    }

    RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());

    if (repositoryQuery == null)
    {
      throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
    }

    DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
    String queryStr = dbQuery.getQueryTemplate();

    StringBuilder columns = new StringBuilder("");
    StringBuilder joins = new StringBuilder("");
    StringBuilder where = new StringBuilder("");

    // Hook fragments are added only for dynamic queries whose request carries a column layout
    // definition id; in every other case the #columns#, #joins# and #where# placeholders are
    // replaced by empty strings.
    if (repositoryQuery.isDynamic())
    {
      Integer mainId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
      {
        if (mainId != null)
        {
          QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(mainId);

          columns.append(queryHook.getColumns());
          joins.append(queryHook.getJoinClause());
          where.append(queryHook.getWhereClause());
        }
      }
    }

    Integer clientPartyRoleId = null;
    List<ActivityContextFilterContentDefinition> configurationList = null;
    Document document = null;
    if (entityData != null)
    {
      document = this.findDocument(entityData);
    }

    if (document != null)
    {
      // The customer's party role id is one of the three values that must all be present before
      // context filtering is attempted, and it is later passed to the generated subquery.
      clientPartyRoleId = document.getDocumentRolePartyRoleId(DocumentRoleType.Customer.getValue());
      Integer documentRoleTypeId = (Integer)entityData.getValue(EntityType.DocumentRoleType.getEntity(),
          "DocumentRoleTypeId");
      Integer documentDefinitionId = (Integer)entityData.getValue(EntityType.Document.getEntity(),
          "DocumentDefinitionId");
      // A definition id in the entity data takes precedence; the document's own id is used only
      // when the entity data has none.
      if (documentDefinitionId == null)
      {
        documentDefinitionId = document.getDocumentDefinitionId();
      }
      // If any of the three ids is null, configurationList stays null and the template falls back
      // to the plain table.
      if (documentRoleTypeId != null && documentDefinitionId != null && clientPartyRoleId != null)
      {
        Integer activityContextFilterDefinitionId = new DocumentRoleTypeRepository()
            .getActivityContextFilterDefinitionId(documentRoleTypeId, documentDefinitionId);

        if (activityContextFilterDefinitionId != null)
        {
          ActivityContextFilterContentDefinitionRepository filterContentDefRepository = new ActivityContextFilterContentDefinitionRepository();
          Map<Integer, PartyRole> documentSterotypeRoleTypes = document.getDocumentSterotypeRoleTypes();
          // The customer entry of the stereotype map supplies the party role type for the
          // configuration lookup; without it no configuration is loaded.
          PartyRole partyRole = documentSterotypeRoleTypes.get(DocumentRoleType.Customer.getValue());
          if (partyRole != null)
          {
            configurationList = filterContentDefRepository.findList(activityContextFilterDefinitionId, partyRole.getPartyRoleTypeId());
          }
        }
      }
    }

    // A non-empty list, for example one loaded for a customer with party role id 5, replaces
    // #partyRole# with a subquery generated for that id; a null or empty list puts dbo_PartyRole
    // there instead.
    if (configurationList != null && !configurationList.isEmpty())
    {
      String queryForContextConfiguration = new ActivityContextFilterPartyRoleRepository(null).createQueryForContextConfiguration(configurationList, clientPartyRoleId);
      queryStr = queryStr.replace("#partyRole#", queryForContextConfiguration);
    }
    else
    {
      queryStr = queryStr.replace("#partyRole#", "dbo_PartyRole");
    }
    queryStr = queryStr.replace("#columns#", columns.toString());
    queryStr = queryStr.replace("#joins#", joins.toString());
    queryStr = queryStr.replace("#where#", where.toString());

    // Collection parameters are written into the query text before the template is stored back on
    // the command; single-value business parameters are attached afterwards.
    queryStr = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, entityData, queryStr);

    dbQuery.setQueryTemplate(queryStr);

    List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(repositoryQuery, entityData);
    dbQuery.addParameterListWithValue(businessParameters);

    return dbQuery;
  }
}
