/*
 * Loads the period choices for one time period type from dbo_TimePeriod, labelling periods in
 * state 1 with CurrentText and those in state 2 with NextText. fillDataSource gets the type id
 * from the dependency entity data through getTimePeriodTypeId. It binds that id and both labels as
 * parameters, runs the query and sets the resulting table as the data source's items.
 */
package mobile.touch.repository.actionschema;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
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

public class PeriodListRepository
        implements ISchemaRepository
{
    /**
     * Translated at class load and bound as query parameters, so the database returns the label in
     * DisplayValueMapping.
     */
    public static final String CurrentText = Dictionary.getInstance().translate("12131d12-e61e-4297-83e7-686436ba3b7c", "Bieżący", ContextType.UserMessage);
    public static final String NextText = Dictionary.getInstance().translate("8341dd56-bf80-4f78-86d3-84ddf568902e", "Przyszły", ContextType.UserMessage);

    /**
     * Any number of periods per state may come back, each with its state's label; union also drops
     * duplicate rows.
     */
    private static final String SelectQuery =
        "select " +
        "\ttp.TimePeriodId as ValueMapping, " +
        "\t@Current as DisplayValueMapping " +
        "from " +
        "\tdbo_TimePeriod tp " +
        "where " +
        "\ttp.TimePeriodTypeId = @TimePeriodTypeId " +
        "\tand tp.State = 1 " +
        "union " +
        "select " +
        "\ttp.TimePeriodId as ValueMapping, " +
        "\t@Next as DisplayValueMapping " +
        "from " +
        "\tdbo_TimePeriod tp " +
        "where " +
        "\ttp.TimePeriodTypeId = @TimePeriodTypeId " +
        "\tand tp.State = 2";

    private static final Entity TimePeriodTypeEntity = EntityType.TimePeriodType.getEntity();
    /**
     * Field read from the dependency entity data to pick the period type.
     */
    private static final EntityField TimePeriodTypeField = new EntityField(TimePeriodTypeEntity, "TimePeriodTypeId");

    @Override
    public void fillDataSource(IDataSource dataSource, EntityData dependencyEntityData)
            throws Exception
    {
        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectQuery);

        /* Parameters */
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Read before the query is bound, so a missing type stops with an exception and makes no
        // database call.
        Integer timePeriodTypeId = getTimePeriodTypeId(dependencyEntityData);

        DbParameterSingleValue timePeriodTypeParam = new DbParameterSingleValue("@TimePeriodTypeId", DbType.Integer, timePeriodTypeId);
        parameterList.add(timePeriodTypeParam);

        DbParameterSingleValue currentParam = new DbParameterSingleValue("@Current", DbType.Text, CurrentText);
        parameterList.add(currentParam);

        DbParameterSingleValue nextParam = new DbParameterSingleValue("@Next", DbType.Text, NextText);
        parameterList.add(nextParam);

        query.setParameterList(parameterList);

        DataTable dataTable = dbConnector.executeDataTable(query);
        Data data = new Data(dataTable);
        dataSource.setItems(data);
    }

    /**
     * Throws LibraryException when the value is null, with a translated user message and a detail
     * naming the field.
     */
    private Integer getTimePeriodTypeId(EntityData dependencyEntityData)
            throws LibraryException
    {
        Integer result = (Integer) dependencyEntityData.getValue(PeriodListRepository.TimePeriodTypeField);

        if (result == null)
        {
            String message = Dictionary.getInstance().translate("0e198c88-6ae6-4a26-9302-3b09adf6d6dd", "Brak oczekiwanej wartości.", ContextType.UserMessage);
            throw new LibraryException(message, "Brak wartości dla pola encji: " + PeriodListRepository.TimePeriodTypeField);
        }

        return result;
    }
}
