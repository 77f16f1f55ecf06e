/*
 * Builds cosmic class definitions from the entity metadata tables in two steps. First each
 * frm_Entity row whose AncestorEntityId is -385 becomes a definition, then each definition
 * receives its fields from frm_EntityField. One connector serves all queries, and the class reader
 * is closed before any field query starts, so only one reader is open at a time.
 */
package neon.core.repository;

import zallatia.common.FieldType;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.entity.cosmic.tools.CosmicClassDefinition;

public class CosmicClassDefinitionRepository
{
    /**
     * When Mapping is null it falls back to the text VirtualEntityElement joined with the entity
     * id, so entity 12 with no mapping gets VirtualEntityElement12.
     */
    private static final String SELECT_COSMIC_ENTITIES      = "select EntityId, ifnull(Mapping, 'VirtualEntityElement' || EntityId) as Mapping from frm_Entity where AncestorEntityId = -385";
    private static final String SELECT_COSMIC_ENTITY_FIELDS = "select EntityFieldId, Mapping, FieldTypeId from frm_EntityField where EntityId = @EntityId";

    public List<CosmicClassDefinition> getCosmicClassDefinitons() throws Exception
    {
        List<CosmicClassDefinition> cosmicClassDefinitions = new ArrayList<CosmicClassDefinition>();

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        DbExecuteSingleQuery classesQuery = new DbExecuteSingleQuery(SELECT_COSMIC_ENTITIES);
        IDataReader classesReader = dbConnector.executeReader(classesQuery);
        while (classesReader.nextResult())
        {
            int entityId = classesReader.getInt32(0);
            String classMapping = classesReader.getString(1);
            CosmicClassDefinition cosmicClassDefinition = new CosmicClassDefinition(entityId, classMapping);
            cosmicClassDefinitions.add(cosmicClassDefinition);
        }
        classesReader.close();

        // One field query runs per definition, so n classes cost n + 1 queries in all.
        for (CosmicClassDefinition cosmicClassDefinition : cosmicClassDefinitions)
        {
            DbExecuteSingleQuery fieldsQuery = new DbExecuteSingleQuery(SELECT_COSMIC_ENTITY_FIELDS);
            fieldsQuery.addSingleParameter("@EntityId", DbType.Integer, cosmicClassDefinition.getEntityTypeId());
            IDataReader fieldsReader = dbConnector.executeReader(fieldsQuery);
            while (fieldsReader.nextResult())
            {
                int entityFieldId = fieldsReader.getInt32(0);
                String mapping = fieldsReader.getString(1);
                // The stored FieldTypeId is converted to a FieldType before it is added together
                // with the field id and mapping.
                FieldType type = FieldType.getType(fieldsReader.getInt32(2));
                cosmicClassDefinition.addField(entityFieldId, mapping, type);
            }
            fieldsReader.close();
        }

        return cosmicClassDefinitions;
    }

}
