/*
 * Answers yes/no questions about containers and the commands that open them by running fixed SQL
 * against the frm_ tables. Each method builds a DbExecuteSingleQuery from one of the static
 * templates and binds its @ parameters by name. It then takes a connector from the DataBaseManager
 * singleton and reads a single row or a scalar. The two command queries join frm_Command to a
 * business definition and its business rows, and filter on the same condition entity, element,
 * field mapping and value. The methods keep no state between calls.
 */
package neon.core.repository;

import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

public class ContainerRepository extends GenericDbRepository
{
    /**
     * Returns one boolean column that is true when either the command's own ContainerBaseId or the
     * business row's ContainerBaseId is not null. Because of the inner joins, no row comes back
     * when the command has no matching business definition or business row.
     */
    private final static String HasPrintContainerQuery  = "select ifnull( cmd.ContainerBaseId, cntb.ContainerBaseId ) is not null as HasContainer from " +
                                                         "frm_Command cmd " +
                                                         "inner join frm_ContainerBussinessDefinition cntbd on cntbd.ContainerBussinessDefinitionId = cmd.ContainerBussinessDefinitionId " +
                                                         "inner join frm_ContainerBussiness cntb on cntb.ContainerBussinessDefinitionId = cntbd.ContainerBussinessDefinitionId " +
                                                         "where " + 
                                                         "cmd.CommandId = @commandId and " + 
                                                         "cmd.ContainerBussinessDefinitionId = @containerBussinessDefinitionId and " + 
                                                         "cntbd.ConditionEntityId = @filterEntityId and " +
                                                         "cntbd.ConditionEntityElementId = @filterEntityElementId and " +
                                                         "cntbd.ConditionEntityFieldMapping = @filterMapping and " + 
                                                         "cntb.ConditionEntityFieldValue = @filterValue ";

    /**
     * Selects the HasComponentWithColumns flag of one container, and yields no row when the
     * container id is unknown.
     */
    private final static String Query = "select cnt.HasComponentWithColumns from frm_Container cnt where cnt.ContainerBaseId = @containerId";

    /**
     * Lists commands attached to a container through frm_ComponentActionCommand, preferring the
     * business row's container, view and permission scope over the command's own through ifnull.
     * Business rows match when their ConditionEntityFieldValue equals the filter value or is '-1',
     * and results are ordered by that value.
     */
    private static final String SelectQuery   = "select cmd.CommandId, cmd.CommandTypeId, cmd.CommandResultTypeId, ifnull( cntb.ContainerBaseId, cmd.ContainerBaseId ) as ContainerBaseId, " +
                                                "cmd.ContainerOpenTypeId, cmd.EntityId, cmd.EntityOperationTypeId, cmd.EntityOperationMapping, cmd.IsOPenedContainerReadOnly, ifnull( cntb.ContainerBaseViewId, cmd.ContainerBaseViewId ) as ContainerBaseViewId, ifnull( cntb.PermissionScopeId, cmd.PermissionScopeId ) as PermissionScopeId " +
                                                "from frm_Command cmd " +
                                                "inner join frm_ComponentActionCommand cac on cac.CommandId = cmd.CommandId " +
                                                "inner join frm_ContainerBussinessDefinition cntbd on cntbd.ContainerBussinessDefinitionId = cmd.ContainerBussinessDefinitionId " +
                                                "inner join frm_ContainerBussiness cntb on cntb.ContainerBussinessDefinitionId = cntbd.ContainerBussinessDefinitionId " +
                                                "where cac.containerId = @containerId and " +
                                                "cmd.ContainerBussinessDefinitionId = @containerBussinessDefinitionId and " +
                                                "cntbd.ConditionEntityId = @filtrEntityId and " +
                                                "cntbd.ConditionEntityElementId = @filterEntityElementId and " +
                                                "cntbd.ConditionEntityFieldMapping = @filterMapping and " +
                                                "( cntb.ConditionEntityFieldValue = @filterValue or cntb.ConditionEntityFieldValue = '-1' ) " + 
                                                "order by cntb.ConditionEntityFieldValue ";

    /**
     * Translated once, when the class is loaded, because it is a static field initialised through
     * the Dictionary singleton.
     */
    private static final String ContainerNotFoundErrorMessage = Dictionary.getInstance().translate("0d6557f6-6220-461c-8ab0-ef499eccbdfc", "Nie znaleziono kontenera o bazowym id",
                                                                                                   ContextType.UserMessage);

    public ContainerRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    public boolean findCommandForContainerBussinessDefinition(Integer containerBussinessDefinitionId, 
                                                              Integer filterEntityId, 
                                                              Integer filterEntityElementId, 
                                                              String entityMapping,
                                                              Integer filterValue,
                                                              Integer containerId)
                                                                       throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectQuery);
        query.addSingleParameter("@containerBussinessDefinitionId", DbType.Integer, containerBussinessDefinitionId);
        query.addSingleParameter("@filtrEntityId", DbType.Integer, filterEntityId);
        query.addSingleParameter("@filterEntityElementId", DbType.Integer, filterEntityElementId);
        query.addSingleParameter("@filterMapping", DbType.Text, entityMapping);
        query.addSingleParameter("@filterValue", DbType.Integer, filterValue);
        query.addSingleParameter("@containerId", DbType.Integer, containerId);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(query);
        boolean result = false;
        if (reader.nextResult())
        {
            result = true;
        }

        reader.close();
        return result;
    }
    
    public boolean hasComponentWithColumns(int containerId) throws Exception
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(Query);
        dbQuery.addSingleParameter("@containerId", DbType.Integer, containerId);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        // The scalar is cast to Integer; null, which comes back when no frm_Container row has this
        // ContainerBaseId, is reported as an error rather than as false.
        Integer hasComponentWithColumns = (Integer) dbConnector.executeScalar(dbQuery);
        if (hasComponentWithColumns == null)
        {
            // The message is the translated text, a space, then the id, so container 42 gives the
            // text followed by " 42".
            String message = SpannableTextUtils.joinAsText(ContainerNotFoundErrorMessage, ' ', containerId);
            throw new LibraryException(message);
        }

        // Only a stored value of exactly 1 counts as true; 0 or any other number gives false.
        return hasComponentWithColumns == 1;
    }
    
    /**
     * Returns the HasContainer flag from the first row of HasPrintContainerQuery, or false when
     * the command, business definition and condition match no row.
     */
    public boolean hasPrintContainer(Integer commandId, 
                                     Integer containerBussinessDefinitionId,
                                     Integer filterEntityId, 
                                     Integer filterEntityElementId, 
                                     String entityMapping,
                                     Integer filterValue) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(HasPrintContainerQuery);
        query.addSingleParameter("@commandId", DbType.Integer, commandId);
        query.addSingleParameter("@containerBussinessDefinitionId", DbType.Integer, containerBussinessDefinitionId);
        query.addSingleParameter("@filterEntityId", DbType.Integer, filterEntityId);
        query.addSingleParameter("@filterEntityElementId", DbType.Integer, filterEntityElementId);
        query.addSingleParameter("@filterMapping", DbType.Text, entityMapping);
        query.addSingleParameter("@filterValue", DbType.Integer, filterValue);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(query);
        boolean result = false;
        if (reader.nextResult())
        {
            // Column 0 is the only selected column, HasContainer.
            result = reader.getBoolean(0);
        }

        reader.close();
        return result;
    }


}
