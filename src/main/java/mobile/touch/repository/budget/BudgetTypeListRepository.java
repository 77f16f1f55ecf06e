/*
 * Lists budget types by running the stored query registered for the budget type repository and
 * copying its rows into a fixed eight-column table. getData stores the request in a field, fetches
 * the raw rows through getDataFromDbRepository, and can drop rows whose availability id is not
 * addressed to the requesting party role. The survey catalog id in the request decides how its
 * placeholder is rewritten in the query text and whether it is bound as a parameter. Collection
 * and business parameters are then filled in from the same request before the query runs.
 */
package mobile.touch.repository.budget;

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
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class BudgetTypeListRepository extends GenericDataDbRepository
{
  /**
   * Placeholder text searched for in the query template; as a regex it has no special characters,
   * so it matches literally.
   */
  private final static String Parameter = "@SurveyCatalogId";
  private final static String ParameterMapping = "SurveyCatalogId";
  /**
   * The catalog id is read from the SurveyDefinition entity in the request data under the mapping
   * name SurveyCatalogId.
   */
  private final static Entity ParameterEntity = EntityType.SurveyDefinition.getEntity();

  /**
   * Holds the current request between getData and getDataFromDbRepository; it is overwritten on
   * every getData call.
   */
  private EntityData _entityData;

  public BudgetTypeListRepository(RepositoryIdentity repositoryIdentity)
  {
    super(repositoryIdentity);
  }

  /**
   * Zwraca <b>IData</b> na podstawie zadanych kryteriów.
   *
   * @param clientInformation - informacje o kliencie mobilnym wysyłającym żądanie,
   * @param entityData        - żądanie nałożone na dane,
   * @param sortManager       - obiekt sortujący,
   * @param filterManager     - obiekt filtrujący,
   * @return <b>IData</b> uzyskany ze źródła danych.
   * @throws Exception
   */
  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
  {
    // Must be set before getDataFromDbRepository runs, because that method reads the catalog id
    // and query parameters from this field.
    _entityData = entityData;

    Entity entity = EntityType.PartyRole.getEntity();
    // Without a party role id in the request no addressation filter is applied and every fetched
    // row is kept.
    Integer partyRoleId = (Integer) entityData.getEntityValueFromDataCollection("Id",
        entity);

    DataTable dataTable = new DataTable();

    //Tworzenie kolumn
    DataColumnCollection columns = new DataColumnCollection();

    // The result's rows are read by column name in createValue, so the stored query must return
    // all eight of those columns.
    IData data = getDataFromDbRepository();

    // BudgetTypeId
    DataColumn budgetTypeIdColumn = new DataColumn("BudgetTypeId");
    columns.add(budgetTypeIdColumn);

    // Name
    DataColumn nameColumn = new DataColumn("Name");
    columns.add(nameColumn);

    // ActionDefinitionAvailabilityId
    DataColumn actionDefinitionAvailabilityIdColumn = new DataColumn("ActionDefinitionAvailabilityId");
    columns.add(actionDefinitionAvailabilityIdColumn);

    // __ParamEntityId
    DataColumn paramEntityIdColumn = new DataColumn("__ParamEntityId");
    columns.add(paramEntityIdColumn);

    // __ParamEntityElementId
    DataColumn paramEntityElementIdColumn = new DataColumn("__ParamEntityElementId");
    columns.add(paramEntityElementIdColumn);

    // RowStyle
    DataColumn rowStyleColumn = new DataColumn("RowStyle");
    columns.add(rowStyleColumn);

    // BudgetClassificationName
    DataColumn budgetClassificationNameColumn = new DataColumn("BudgetClassificationName");
    columns.add(budgetClassificationNameColumn);

    // Ordinal
    DataColumn ordinalColumn = new DataColumn("Ordinal");
    columns.add(ordinalColumn);

    dataTable.loadColumns(columns);

    Data result;

    // A single instance is reused for the addressation check on every row.
    TaskPartyList taskPartyList = new TaskPartyList(null);

    for (DataRow item : data.getData().getRows())
    {
      List<Object> listValues = this.createValue(item);

      boolean valid = true;

      if (partyRoleId != null)
      {
        // Index 2 is ActionDefinitionAvailabilityId, according to the order in which createValue
        // builds the list.
        Integer actionDefinitionAvailabilityId = (Integer) listValues.get(2);
        // A row is kept only when this check passes for the requesting party role.
        valid = taskPartyList.checkAddressation(actionDefinitionAvailabilityId, partyRoleId);
      }

      if (valid == true)
      {
        dataTable.loadDataRow(listValues.toArray());
      }

    }

    result = new Data(dataTable);

    return result;
  }

  /**
   * Zwraca <b>IData</b> na podstawie zadanych kryteriów.
   *
   * @param clientInformation - informacje o kliencie żądającym informacji,
   * @param entityData        - żądana informacja nałożona na dane,
   * @return obiekt <b>IData</b>.
   * @throws Exception
   */
  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
      throws Exception
  {
    return this.getData(clientInformation, entityData, null, null);
  }

  /**
   * Metoda uzyskujaca obiekt parametra wykorzystywany do
   * uzupelnienia <b>DbExecuteSingleQuery</b> o parametry.<br/>
   * Tworzy obiekt typu <b>DbParameterSingleValue</b> o wskazanej nazwie, typie oraz
   * wartosci. Wartosc przekazywana jako parametr musi byc pojedyncza.
   *
   * @param name  - nazwa parametru,
   * @param type  - typ parametru,
   * @param value - wartosc parametru.
   */
  protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
  {
    // Wraps exactly one value, so it is used for scalar parameters only.
    DbParameterSingleValue parameter = new DbParameterSingleValue();
    parameter.setName(name);
    parameter.setType(type);
    parameter.addValue(value);
    return parameter;
  }

  private List<Object> createValue(DataRow item) throws NumberFormatException
  {
    // Builds the values in the same order as the output columns, because getData loads them
    // positionally and reads index 2 as the availability id.
    List<Object> values = new ArrayList<Object>();

    Integer budgetTypeId = item.getValueAsInt("BudgetTypeId");
    String name = item.getValueAsString("Name");
    Integer actionDefinitionAvailabilityId = item.getValueAsInt("ActionDefinitionAvailabilityId");
    Integer paramEntityId = item.getValueAsInt("__ParamEntityId");
    Integer paramEntityElementId = item.getValueAsInt("__ParamEntityElementId");
    String rowStyle = item.getValueAsString("RowStyle");
    String budgetClassificationName = item.getValueAsString("BudgetClassificationName");
    Integer ordinal = item.getValueAsInt("Ordinal");

    // BudgetTypeId
    values.add(budgetTypeId);

    // Name
    values.add(name);

    // ActionDefinitionAvailabilityId
    values.add(actionDefinitionAvailabilityId);

    // __ParamEntityId
    values.add(paramEntityId);

    // __ParamEntityElementId
    values.add(paramEntityElementId);

    // RowStyle
    values.add(rowStyle);

    // BudgetClassificationName
    values.add(budgetClassificationName);

    // Ordinal
    values.add(ordinal);

    return values;
  }

  private IData getDataFromDbRepository() throws Exception
  {
    IData result;

    // Pobieram zapytanie na podstawie repozytorium
    RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(
        Repository.BudgetTypeReposiotry.getValue());

    // A missing query definition is treated as an error instead of returning an empty result.
    if (query != null)
    {
      // Tworze obiekt zapytania reprezentujacy zapytanie
      DbExecuteSingleQuery dbQuery = query.asSingleQuery();
      String queryStr = dbQuery.getQueryTemplate();

      // Pobieram parametry
      String value = (String) _entityData.getEntityValueFromDataCollection(ParameterMapping, ParameterEntity);

      if (value == null)
      {
        // With no catalog id, every occurrence of the placeholder becomes the SQL literal null.
        queryStr = queryStr.replaceAll(Parameter, "null");
      }
      else
      {
        // With a catalog id, only the first occurrence becomes the literal 1; any later occurrence
        // stays as the placeholder and is bound to the value below. A template with the
        // placeholder twice therefore keeps one bound parameter.
        queryStr = queryStr.replaceFirst(Parameter, "1");
      }

      // Uzupelniam query o kolekcje
      queryStr = QueryParametersCreator.prepareCollectionParameters(query, _entityData, queryStr);
      dbQuery.setQueryTemplate(queryStr);

      // Uzupelniam query o parametry biznesowe
      List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterListWithoutCollection(
          query, _entityData);
      // Request-derived scalar parameters are bound after the text is final.
      dbQuery.addParameterListWithValue(businessParameters);

      // Binds the remaining placeholder occurrences only when the catalog id was present; in the
      // null case none are left.
      if (value != null)
      {
        List<DbParameterSingleValue> valueParameters = new ArrayList<DbParameterSingleValue>();
        valueParameters.add(createParameter(Parameter, DbType.Text, value));
        dbQuery.addParameterListWithValue(valueParameters);
      }

      // Pobieram dane z bazy
      DataBaseManager dataBaseManager = DataBaseManager.getInstance();
      DbManager dbManager = dataBaseManager.getDbManager();
      IDbConnector dbConnector = dbManager.getDbConnector();
      // Runs the prepared query through the shared database connector.
      DataTable dataTable = dbConnector.executeDataTable(dbQuery);

      result = new Data(dataTable);

    }
    else
    {
      // Raised with a translated message when no query is registered for the repository.
      throw new LibraryException(Dictionary.getInstance().translate("2208f2b5-fb5a-4ad4-a76a-3256750c2146",
          "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
    }

    return result;
  }
}
