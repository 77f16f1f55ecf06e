/*
 * Loads the commands of every component in one container. load runs the query that the provider
 * holds for this repository key, bound to the container id. createResult walks the rows and groups
 * commands first by component id and then by component action command id, keeping the order in
 * which rows arrive. For rows that carry a business definition id,
 * createContainerBusinessDefinitionParameters runs a fixed second query and turns each of its rows
 * into a condition paired with container parameters. getContainerBussinessDefinitionParameters
 * exposes that second lookup directly.
 */
package neon.core.repository.component;

import android.util.Pair;

import zallatia.common.ContainerBusinessDefinitionParameters;
import zallatia.common.component.ICommand;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.ComponentActionCommandConditionType;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.component.Command;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentCommandLoadRepository implements ILoadRepository<Map<Integer, Map<BigInteger, ICommand>>>
{
    private final static String SelectContainerBussinessDefinitionQuery = "select cbd.ConditionEntityId, cbd.ConditionEntityElementId, cbd.ConditionEntityFieldMapping, cb.ConditionEntityFieldValue," +
                                                                          "        cb.ContainerBaseId, cb.ContainerBaseViewId, cb.PermissionScopeId " +
                                                                          "  from frm_ContainerBussinessDefinition cbd " +
                                                                          " inner join frm_ContainerBussiness cb on cb.ContainerBussinessDefinitionId = cbd.ContainerBussinessDefinitionId " +
                                                                          " where cbd.ContainerBussinessDefinitionId = @ContainerBussinessDefinitionId";

    /**
     * Runs the business definition lookup for one id outside of load; a definition with no joined
     * rows gives an empty list.
     */
    public List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> getContainerBussinessDefinitionParameters(Integer containerBussinessDefinitionId) throws Exception
    {
        return this.createContainerBusinessDefinitionParameters(containerBussinessDefinitionId);
    }

    @Override
    public Map<Integer, Map<BigInteger, ICommand>> load(ILoadRepositoryParameter repositoryParameter) throws Exception
    {
        // A null parameter is rejected with a translated error before any query is looked up or
        // run.
        if (repositoryParameter == null)
            throw new LibraryException(Dictionary.getInstance().translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5", "Nie podano parametrów dla repozytorium.", ContextType.Error));

        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        // The query text is not built here but comes from the provider under this repository's
        // key, and it must return every column that createResult reads by name.
        RepositoryQuery repositoryQuery = repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentCommandLoad.getValue());

        // A parameter of any other type fails here with a ClassCastException.
        ComponentCommandLoadRepositoryParameter componentCommandRepoParam = (ComponentCommandLoadRepositoryParameter) repositoryParameter;

        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        // The provided query must use the @containerId placeholder, which is bound as an integer.
        dbQuery.addSingleParameter("@containerId", DbType.Integer, componentCommandRepoParam.getContainerId());

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbQuery);

        // createResult consumes every row before the reader is closed, and it may run further
        // queries for business definitions while this reader is still open.
        Map<Integer, Map<BigInteger, ICommand>> result = this.createResult(dataReader);
        dataReader.close();

        return result;
    }

    private List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> createContainerBusinessDefinitionParameters(Integer containerBussinessDefinitionId) throws Exception
    {
        List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> result = new ArrayList<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>>();
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        // Conditions are numbered in row order from zero on each call, so three rows get orders 0,
        // 1 and 2.
        int order = 0;

        dbQuery.setQueryTemplate(ComponentCommandLoadRepository.SelectContainerBussinessDefinitionQuery);
        dbQuery.addSingleParameter("@ContainerBussinessDefinitionId", DbType.Integer, containerBussinessDefinitionId);
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbQuery);
        // Column positions are looked up once, before the loop, and reused for each row.
        int conditionEntityElementIdIsx = dataReader.getOrdinal("ConditionEntityElementId");
        int conditionEntityFieldMappingIsx = dataReader.getOrdinal("ConditionEntityFieldMapping");
        int conditionEntityFieldValueIsx = dataReader.getOrdinal("ConditionEntityFieldValue");
        int containerBaseIdIsx = dataReader.getOrdinal("ContainerBaseId");
        int containerBaseViewIdIsx = dataReader.getOrdinal("ContainerBaseViewId");
        int permissionScopeIdIsx = dataReader.getOrdinal("PermissionScopeId");
        
        while(dataReader.read())
        {
            int conditionEntityElementId = dataReader.getInt32(conditionEntityElementIdIsx);
            String conditionEntityFieldMapping = dataReader.getString(conditionEntityFieldMappingIsx);
            String conditionEntityFieldValue = dataReader.getString(conditionEntityFieldValueIsx);
            int containerBaseId = dataReader.getInt32(containerBaseIdIsx);
            int containerBaseViewId = dataReader.getInt32(containerBaseViewIdIsx);
            // Only PermissionScopeId is read as nullable; the other columns are read as plain ints
            // or strings.
            Integer permissionScopeId = dataReader.getNInt32(permissionScopeIdIsx);

            Entity entity = new Entity(conditionEntityElementId);
            EntityField entityField = new EntityField(entity, conditionEntityFieldMapping);
            // Each row becomes an Equal condition on the field named by
            // ConditionEntityFieldMapping of the entity from ConditionEntityElementId, compared
            // with ConditionEntityFieldValue.
            EntityFieldCommandCondition entityFieldCondition = new EntityFieldCommandCondition(ComponentActionCommandConditionType.Equal, entityField, conditionEntityFieldValue, conditionEntityFieldMapping, order++);
            ContainerBusinessDefinitionParameters containerBusinessDefParams = new ContainerBusinessDefinitionParameters(containerBaseId, containerBaseViewId, permissionScopeId);
            Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters> pair = new Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>(entityFieldCondition, containerBusinessDefParams);

            result.add(pair);
        }

        dataReader.close();

        return result;
    }

    /**
     * Both map levels are LinkedHashMaps, so components and their commands keep the order in which
     * their first rows appear.
     */
    private Map<Integer, Map<BigInteger, ICommand>> createResult(IDataReader dataReader) throws Exception
    {
        Map<Integer, Map<BigInteger, ICommand>> result = new LinkedHashMap<Integer, Map<BigInteger, ICommand>>();
        Map<BigInteger, ICommand> commands;
        int componentIdIsx = dataReader.getOrdinal("ComponentId");
        int isOpenedContainerReadOnlyIsx = dataReader.getOrdinal("IsOpenedContainerReadOnly");
        int entityOperationTypeIdIsx = dataReader.getOrdinal("EntityOperationTypeId");
        int entityOperationMappingIsx = dataReader.getOrdinal("EntityOperationMapping");
        int entityIdIsx = dataReader.getOrdinal("EntityId");
        int containerBaseIdIsx = dataReader.getOrdinal("ContainerBaseId");
        int containerOpenTypeIdIsx = dataReader.getOrdinal("ContainerOpenTypeId");
        int commandTypeIdIsx = dataReader.getOrdinal("CommandTypeId");
        int commandResultTypeIdIsx = dataReader.getOrdinal("CommandResultTypeId");
        int commandIdIsx = dataReader.getOrdinal("CommandId");
        int ordinalIsx = dataReader.getOrdinal("Ordinal");
        int componentActionCommandIdIsx = dataReader.getOrdinal("ComponentActionCommandId");
        int containerBaseViewIdIsx = dataReader.getOrdinal("ContainerBaseViewId");
        int permissionScopeIdIsx = dataReader.getOrdinal("PermissionScopeId");
        int containerBussinessDefinitionIdIsx = dataReader.getOrdinal("ContainerBussinessDefinitionId");

        while(dataReader.read())
        {
            int componentId = dataReader.getInt32(componentIdIsx);
            // The first row of a component creates its inner map, and later rows for the same
            // component reuse that map.
            if(result.containsKey(componentId))
                commands = result.get(componentId);
            else
            {
                commands = new LinkedHashMap<BigInteger, ICommand>();
                result.put(componentId, commands);
            }
            boolean isOpenedContainerReadOnly = dataReader.getBoolean(isOpenedContainerReadOnlyIsx);
            Integer entityOperationTypeId = dataReader.getNInt32(entityOperationTypeIdIsx);
            String entityOperationMapping = dataReader.getNString(entityOperationMappingIsx);
            Integer entityId = dataReader.getNInt32(entityIdIsx);
            Integer containerId = dataReader.getNInt32(containerBaseIdIsx);
            Integer containerOpenTypeId = dataReader.getNInt32(containerOpenTypeIdIsx);
            int commandTypeId = dataReader.getInt32(commandTypeIdIsx);
            int commandResultTypeId = dataReader.getInt32(commandResultTypeIdIsx);
            // CommandId is read as text and parsed as a decimal BigInteger, so a non-numeric value
            // throws NumberFormatException.
            BigInteger commandId = new BigInteger(dataReader.getString(commandIdIsx));
            int ordinal = dataReader.getInt32(ordinalIsx);
            Integer componentActionCommandInt = dataReader.getInt32(componentActionCommandIdIsx);
            // The int id is widened to BigInteger so it can key the inner map; for example, 42
            // becomes BigInteger 42.
            BigInteger componentActionCommandId =  BigInteger.valueOf(componentActionCommandInt.longValue());
            int containerBaseViewId = dataReader.getInt32(containerBaseViewIdIsx);
            Integer permissionScopeId = dataReader.getNInt32(permissionScopeIdIsx);
            // A null ContainerBussinessDefinitionId means the command has no business conditions,
            // and its parameter list stays null rather than empty.
            Integer containerBussinessDefinitionId = dataReader.getNInt32(containerBussinessDefinitionIdIsx);
            List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> containerBusinessDefinitionParams = null;

            if (containerBussinessDefinitionId != null)
                containerBusinessDefinitionParams = this.createContainerBusinessDefinitionParameters(containerBussinessDefinitionId);

            ICommand command = new Command(commandId, commandResultTypeId, commandTypeId, containerId, containerOpenTypeId, entityId, entityOperationMapping, entityOperationTypeId, isOpenedContainerReadOnly, ordinal, componentActionCommandId, containerBaseViewId,
                    permissionScopeId, containerBussinessDefinitionId, containerBusinessDefinitionParams, null);
            // A repeated ComponentActionCommandId within one component replaces the earlier
            // command, but the entry keeps its original position in the map.
            commands.put(componentActionCommandId, command);
        }

        return result;
    }
}
