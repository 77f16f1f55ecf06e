/*
 * Loads the action schema types that have at least one recorded execution into a data source,
 * optionally narrowed to one party role type. fillDataSource gets the party role type id from the
 * context through getPartyRoleTypeId, binds it as the only query parameter, runs SelectQuery
 * through the shared connector and hands the resulting table to the data source.
 */
package mobile.touch.repository.actionschema;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;

public class SchemaListRepository implements ISchemaRepository
{
	/** Zapytanie zwracające listę schematów zdarzeń */
	private static final String SelectQuery = "select " +
			"\tast.ActionSchemaTypeId as ValueMapping, " +
			"\tast.Name as DisplayValueMapping, " +
			"\tast.TimePeriodTypeId as TimePeriodTypeId " +
			"from " +
			"\tdbo_ActionSchemaType ast " +
			"where " +
			"\tast.PartyRoletypeId = ifnull(@PartyRoletypeId, ast.PartyRoletypeId)" +
			"\tand ActionSchemaTypeId in (select distinct ActionSchemaTypeId from dbo_ActionSchemaExecution)";

	/** Definicja encji PartyRole */
	private static final Entity PartyRoleEntity = EntityType.PartyRole.getEntity();

	/** Definicja pola PartyRoleTypeId */
	public static final EntityField PartyRoleTypeField = new EntityField(PartyRoleEntity, "PartyRoletypeId");

	/**
	 * Wypełnia źródło danych.
	 * @param dataSource Źródło danych
	 * @param entityData Informacje o kontekście
	 */
	@Override
	public void fillDataSource(IDataSource dataSource, EntityData entityData) throws Exception
	{
		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SchemaListRepository.SelectQuery);

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// A null here turns the filter off. For example, value 3 keeps only schema types with
		// PartyRoletypeId 3, and null keeps all executed types that have a non-null role type.
		Integer value = this.getPartyRoleTypeId(entityData);
		DbParameterSingleValue partyRoletypeParam = new DbParameterSingleValue("@PartyRoletypeId", DbType.Integer, value);
		parameterList.add(partyRoletypeParam);

		query.setParameterList(parameterList);

		DataTable dataTable = dbConnector.executeDataTable(query);

		Data result = new Data(dataTable);

		dataSource.setItems(result);
	}

	/**
	 * Pobiera identyfikator typu roli kontrahenta
	 * @param entityData Informacje kontekstowe
	 * @return Identyfikator typu roli kontrahenta
	 */
	private Integer getPartyRoleTypeId(EntityData entityData) throws LibraryException
	{
		Integer result;

		// A missing context gives a null id, which the query treats as no filter. The cast throws
		// ClassCastException if the stored value is not an Integer.
		if (entityData == null)
		{
			result = null;
		}
		else
		{
			result = (Integer)entityData.getValue(SchemaListRepository.PartyRoleTypeField);
		}

		return result;
	}

}
