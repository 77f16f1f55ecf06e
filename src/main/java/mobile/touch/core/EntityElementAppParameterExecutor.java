/*
 * Filters entity elements by rules stored in dbo_EntityElementAppParameter. On the first check for
 * an entity, all its rules are loaded into a cache keyed by the (entity id, element id) pair. Each
 * cached entry maps an app parameter id to its allowed values. _loadedEntities records which
 * entities were already read, so each is queried once until clearCache. isValidParameterPermission
 * compares every rule with the current value from AppParameterValueManager, and validateDataSource
 * applies that check row by row, removing failing rows and raising a change event.
 */
package mobile.touch.core;

import android.annotation.SuppressLint;
import android.util.Pair;

import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

import neon.core.entity.IEntityElementPermission;

/**
 * Generyczna klasa obslugujaca sprawdzanie ustawien typu dbo_EntityElementAppParameter.
 */
@SuppressLint("UseSparseArrays")
public class EntityElementAppParameterExecutor implements IEntityElementPermission
{
    /**
     * A data source table takes part in filtering only when it carries both of these columns; if
     * either is missing, validateDataSource leaves the rows unchanged.
     */
    private static final String EntityIdColumnMapping = "__ParamEntityId";
    private static final String EntityElementIdColumnMapping = "__ParamEntityElementId";
    /**
     * Reads every rule row of one entity in a single query.
     */
    private static final String SelectEntityElementAppParamsQuery =
        "select eeap.EntityElementId, eeap.AppParameterId, eeap.Value from dbo_EntityElementAppParameter eeap where eeap.EntityId = @EntityId";

    /**
     * Maps the (entityId, entityElementId) pair to app parameter id, then to the list of allowed
     * values. An element with no rules has no key and passes every check.
     */
    private Map<Pair<Integer, Integer>, Map<Integer, List<String>>> _loadedEntityElementAppParams;
    /**
     * Holds the entity ids already read, including entities that returned no rows, so an entity
     * without rules is not queried again.
     */
    private List<Integer> _loadedEntities;

    public EntityElementAppParameterExecutor()
    {
        _loadedEntities = new ArrayList<Integer>();
        _loadedEntityElementAppParams = new HashMap<Pair<Integer, Integer>, Map<Integer, List<String>>>();
    }

    /**
     * Czysci cache.
     */
    @Override
    public void clearCache()
    {
        // Both collections are cleared together: clearing only _loadedEntities would reload an
        // entity and append its values again to the existing lists.
        _loadedEntities.clear();
        _loadedEntityElementAppParams.clear();
    }

    /**
     * Sprawdza czy jest mozliwosc utworzenia danego elementu encji na podstawie ustawien
     * zdefiniowanych w tabeli dbo_EntityElementAppParameter.
     *
     * @param entityId Id encji.
     * @param entityElementId Id elementu encji.
     * @return Jesli true, wtedy element encji moze zostac utworzony.
     * @throws Exception Rzuca wyjatek.
     */
    @Override
    public boolean isValidParameterPermission(Integer entityId, Integer entityElementId)
        throws Exception
    {
        // Starts as true, so a null id, an element without rules and an empty rule map all allow
        // the element.
        boolean result = true;
        if (entityId != null && entityElementId != null)
        {
            boolean entityParamsLoaded = _loadedEntities.contains(entityId);

            if (!entityParamsLoaded)
            {
                loadEntityParams(entityId);
            }

            Pair<Integer, Integer> appParameterKey = new Pair<Integer, Integer>(entityId, entityElementId);
            // Android Pair compares both members with equals, so a freshly built key finds the
            // cached entry.
            Map<Integer, List<String>> appParamsValues = _loadedEntityElementAppParams.get(appParameterKey);

            // Every parameter must match, and the loop stops at the first failure. Example: rules
            // {5: ["A","B"], 7: ["X"]} with current values 5="B" and 7="Y" give true for 5, then
            // false for 7, so the element is rejected.
            if (appParamsValues != null)
            {
                // Weryfikacja wartosci informacji z podstawowymi ustawieniami aplikacji.
                for (Iterator<Map.Entry<Integer, List<String>>> i = appParamsValues.entrySet().iterator();
                        i.hasNext() && result;)
                {
                    Map.Entry<Integer, List<String>> paramValues = i.next();
                    int paramId = paramValues.getKey();
                    List<String> listOfPossibleValues = paramValues.getValue();
                    IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(paramId);
                    String value = appParameterValue.getValue();

                    // The match uses String equality through contains, so case and whitespace must
                    // be identical; a null current value matches only a null entry in the list.
                    result = listOfPossibleValues.contains(value);
                }
            }
        }

        return result;
    }

    /**
     * Usuwa z DataSource-a informacje do ktorych uzytkownik nie powinien miec dostepu.
     *
     * @param dataSource DataSource.
     * @throws Exception Moze rzucac wyjatek.
     */
    @Override
    public void validateDataSource(IDataSource dataSource) throws Exception
    {
        IData items = dataSource.getItems();

        if (items != null)
        {
            DataTable table = items.getData();
            if (table != null)
            {
                DataColumnCollection columns = table.getColumns();
                DataColumn entityColumn = columns.get(EntityIdColumnMapping);
                DataColumn entityElementColumn = columns.get(EntityElementIdColumnMapping);

                if (entityColumn != null && entityElementColumn != null)
                {
                    int entityColumnIdx = entityColumn.getIndex();
                    int entityElementColumnIdx = entityElementColumn.getIndex();
                    DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
                    // Rows to drop are collected first and removed after the loop, so the
                    // collection is not changed while it is being iterated.
                    Collection<DataRow> toRemove = new ArrayList<DataRow>();

                    for (Iterator<DataRow> i = dataRowCollection.iterator(); i.hasNext();)
                    {
                        DataRow row = i.next();
                        Integer paramEntityId = row.getValueAsInt(entityColumnIdx);
                        Integer paramEntityElementId = row.getValueAsInt(entityElementColumnIdx);
                        // A row whose entity is not yet cached triggers a database load; later
                        // rows for the same entity use the cache. If either id is null, the row is
                        // kept.
                        boolean isValid = isValidParameterPermission(paramEntityId, paramEntityElementId);

                        if (!isValid)
                        {
                            toRemove.add(row);
                        }
                    }

                    dataRowCollection.removeAll(toRemove);

                    // The change event fires only when at least one row was removed and the source
                    // is an instance of DataSource.
                    if (!toRemove.isEmpty() && dataSource instanceof DataSource)
                    {
                        // Wypuszczenie zdarzenia Changed na DataSource.
                        dataSource.contentChanged();
                    }
                }
            }
        }
    }

    /**
     * Wczytuje do cache ustawienia elementow danej encji.
     */
    private void loadEntityParams(int entityId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> paramaters = new ArrayList<DbParameter>();
        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);

        paramaters.add(entityIdParam);

        query.setQueryTemplate(SelectEntityElementAppParamsQuery);
        query.setParameterList(paramaters);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);
        // Column ordinals are looked up once, before the loop, and reused for every record.
        int entityElementIdIdx = reader.getOrdinal("EntityElementId");
        int appParameterIdIdx = reader.getOrdinal("AppParameterId");
        int valueIdx = reader.getOrdinal("Value");

        while (reader.nextResult())
        {
            int entityElementId = reader.getInt32(entityElementIdIdx);
            int appParameterId = reader.getInt32(appParameterIdIdx);
            String value = reader.getString(valueIdx);
            Pair<Integer, Integer> appParameterKey = new Pair<Integer, Integer>(entityId, entityElementId);

            // Builds the nested map on demand: a new key gets a fresh inner map and list, and an
            // existing key with a known parameter appends to its list. Example: records (element
            // 3, param 5, "A") and (3, 5, "B") produce (entityId, 3) -> {5: ["A","B"]}.
            if (_loadedEntityElementAppParams.containsKey(appParameterKey))
            {
                Map<Integer, List<String>> entityElementParams = _loadedEntityElementAppParams.get(appParameterKey);

                if (entityElementParams.containsKey(appParameterId))
                {
                    List<String> paramValues = entityElementParams.get(appParameterId);

                    paramValues.add(value);
                }
                else
                {
                    List<String> paramValues = new ArrayList<String>();

                    paramValues.add(value);

                    entityElementParams.put(appParameterId, paramValues);
                }
            }
            else
            {
                Map<Integer, List<String>> entityElementParams = new HashMap<Integer, List<String>>();
                List<String> paramValues = new ArrayList<String>();

                paramValues.add(value);

                entityElementParams.put(appParameterId, paramValues);

                _loadedEntityElementAppParams.put(appParameterKey, entityElementParams);
            }
        }

        reader.close();

        // The entity is marked as loaded only after the reader finishes. If the query throws, the
        // entity stays unmarked and the next check queries again.
        _loadedEntities.add(entityId);
    }
}
