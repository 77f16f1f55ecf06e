/*
 * Loads a single party relationship type from dbo_PartyRelationShipType and maps part of its row
 * into a PartyRelationshipType. find hands the unfiltered select and the requested identity to the
 * inherited bindParameters, which returns the query text to run and fills the parameter list. It
 * then executes the query through the inherited _connector and builds an entity from the first row
 * only.
 */
package mobile.touch.repository.party;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.party.PartyRelationshipType;

import neon.core.repository.GenericBaseDbEntityRepository;

public class PartyRelationshipTypeRepository
        extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Has no WHERE clause of its own; any filtering by identity comes from bindParameters. Of the
     * thirteen columns selected, find maps seven: the id, the three names and the addition,
     * edition and removal rule set ids.
     */
    private static final String SelectQuery =
            "SELECT " +
                    "PartyRelationshipTypeId, " +
                    "Name, " +
                    "ClientSideName, " +
                    "SupplierSideName, " +
                    "Description, " +
                    "RequirementsRuleSetId, " +
                    "PartyRelationshipStereotypeId, " +
                    "ClientSideMultiplicityId, " +
                    "SupplierSideMultiplicityId, " +
                    "PartyRelationshipTypeKindId, " +
                    "AdditionRuleSetId, " +
                    "EditionRuleSetId, " +
                    "RemovalRuleSetId " +
                    "FROM dbo_PartyRelationShipType";

    public PartyRelationshipTypeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> dbParameterList = new ArrayList<>();
        // bindParameters both returns the text to execute and appends the matching parameters to
        // dbParameterList, so the list must exist before this call and be handed to the query
        // below.
        String query = bindParameters(PartyRelationshipTypeRepository.SelectQuery, entityIdentity, dbParameterList);

        dbExecuteSingleQuery.setQueryTemplate(query);
        dbExecuteSingleQuery.setParameterList(dbParameterList);

        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
        PartyRelationshipType entity = null;

        // Only the first row is read; when there is none, entity stays null and find returns null.
        if (reader.nextResult())
        {
            // Ordinals are resolved by column name, so the order of columns in SelectQuery does
            // not affect the mapping.
            int partyRelationshipTypeIdOrdinal = reader.getOrdinal("PartyRelationshipTypeId");
            int nameOrdinal = reader.getOrdinal("Name");
            int clientSideNameOrdinal = reader.getOrdinal("ClientSideName");
            int supplierSideNameOrdinal = reader.getOrdinal("SupplierSideName");
            int additionRuleSetIdOrdinal = reader.getOrdinal("AdditionRuleSetId");
            int editionRuleSetIdOrdinal = reader.getOrdinal("EditionRuleSetId");
            int removalRuleSetIdOrdinal = reader.getOrdinal("RemovalRuleSetId");

            Integer partyRelationshipTypeId = reader.getInt32(partyRelationshipTypeIdOrdinal);
            String name = reader.getString(nameOrdinal);
            String clientSideName = reader.getString(clientSideNameOrdinal);
            String supplierSideName = reader.getString(supplierSideNameOrdinal);
            Integer additionRuleSetId = reader.getInt32(additionRuleSetIdOrdinal);
            Integer editionRuleSetId = reader.getInt32(editionRuleSetIdOrdinal);
            Integer removalRuleSetId = reader.getInt32(removalRuleSetIdOrdinal);

            // The constructor takes the three rule set ids before the three names, which is not
            // the order in which they were read.
            entity = new PartyRelationshipType(partyRelationshipTypeId, additionRuleSetId, editionRuleSetId,
                    removalRuleSetId, name, clientSideName, supplierSideName);
        }

        reader.close();
        return entity;
    }

    @Override
    public EntityElement modify(EntityElement entity)
            throws Exception
    {
        return null;
    }
}
