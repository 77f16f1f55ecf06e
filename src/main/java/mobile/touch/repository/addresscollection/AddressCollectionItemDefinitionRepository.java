/*
 * Loads address collection item definitions from the dbo_AddressCollectionItemDefinition table and
 * maps each row into an AddressCollectionItemDefinition entity. Both lookups run the shared select
 * text, resolve column ordinals with createIndexTable, build each entity with createEntity and
 * mark it Unchanged. find narrows the query by an entity identity, while
 * getAddressCollectionItemDefinitions filters by a parent definition id and returns every matching
 * row. modify accepts only Unchanged entities and has no write path.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.addresscollection.AddressCollectionItemDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AddressCollectionItemDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Shared base query for both lookups; callers append or bind their own filter, so it must end
     * without a where clause.
     */
    private static final String SelectQuery =
        "select ActivityContextFilterDefinitionId, AddressCollectionDefinitionId, AddressCollectionItemDefinitionId, AddressOriginId, AvailabilityRuleSetId, IsMultipleSelection, ManualEntryRuleSetId, Name, RequiredRuleSetId from dbo_AddressCollectionItemDefinition";

    public AddressCollectionItemDefinitionRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        // The inherited bindParameters derives the final template and fills parameterList from the
        // identity, so the two must be passed to the query together.
        String queryTemplate = bindParameters(AddressCollectionItemDefinitionRepository.SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        AddressCollectionItemDefinition entity = null;

        try
        {
            // Only the first row is mapped; when nothing matches, entity stays null and find
            // returns null.
            if (reader.nextResult())
            {
                int[] indexTable = createIndexTable(reader);
                entity = createEntity(reader, indexTable);

                entity.setState(EntityState.Unchanged);
            }
        }
        finally
        {
            // Closing in finally releases the reader even when mapping a row throws.
            reader.close();
        }

        return entity;
    }

    public List<AddressCollectionItemDefinition> getAddressCollectionItemDefinitions(Integer addressCollectionDefinitionId) throws Exception
    {
        List<AddressCollectionItemDefinition> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The id is written into the SQL text as its decimal string, for example 12 gives "where
        // AddressCollectionDefinitionId = 12"; a null id throws at toString before any query runs.
        query.setQueryTemplate(AddressCollectionItemDefinitionRepository.SelectQuery + " where AddressCollectionDefinitionId = " +
                               addressCollectionDefinitionId.toString());

        IDataReader reader = _connector.executeReader(query);
        try
        {
            // Ordinals are resolved once and reused for every row in the loop below.
            int[] indexTable = createIndexTable(reader);

            AddressCollectionItemDefinition entity;
            // With no matching rows the loop never runs and an empty list is returned.
            while (reader.nextResult())
            {
                entity = createEntity(reader, indexTable);
                entity.setState(EntityState.Unchanged);

                result.add(entity);
            }
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // Only the Unchanged state is accepted: the item is handed back as is, without touching
        // the database.
        switch (item.getState())
        {
            case Unchanged:
            {
                return item;
            }
            default:
            {
                // Any other state, such as a new or edited entity, ends in a LibraryException with
                // a translated error text.
                throw new LibraryException(Dictionary.getInstance().translate("3F94CB86-BA95-4FC4-B1C6-C5B65B787234", "Nieobsługiwany stan encji.",
                                                                              ContextType.Error));
            }
        }
    }

    /**
     * Each indexTable slot must hold the ordinal of the column named at the same position in
     * createIndexTable; nullable columns are checked with isDBNull and mapped to null instead of
     * being read.
     */
    private AddressCollectionItemDefinition createEntity(IDataReader reader, int[] indexTable)
    {
        Integer activityContextFilterDefinitionId;

        if (reader.isDBNull(indexTable[0]))
        {
            activityContextFilterDefinitionId = null;
        }
        else
        {
            activityContextFilterDefinitionId = reader.getInt32(indexTable[0]);
        }

        Integer addressCollectionDefinitionId;

        if (reader.isDBNull(indexTable[1]))
        {
            addressCollectionDefinitionId = null;
        }
        else
        {
            addressCollectionDefinitionId = reader.getInt32(indexTable[1]);
        }

        Integer addressCollectionItemDefinitionId;

        if (reader.isDBNull(indexTable[2]))
        {
            addressCollectionItemDefinitionId = null;
        }
        else
        {
            addressCollectionItemDefinitionId = reader.getInt32(indexTable[2]);
        }

        Integer addressOriginId;

        if (reader.isDBNull(indexTable[3]))
        {
            addressOriginId = null;
        }
        else
        {
            addressOriginId = reader.getInt32(indexTable[3]);
        }

        Integer availabilityRuleSetId;

        if (reader.isDBNull(indexTable[4]))
        {
            availabilityRuleSetId = null;
        }
        else
        {
            availabilityRuleSetId = reader.getInt32(indexTable[4]);
        }

        // IsMultipleSelection is read directly without an isDBNull check, unlike the other
        // columns.
        Integer isMultipleSelection = reader.getInt32(indexTable[5]);

        Integer manualEntryRuleSetId;

        if (reader.isDBNull(indexTable[6]))
        {
            manualEntryRuleSetId = null;
        }
        else
        {
            manualEntryRuleSetId = reader.getInt32(indexTable[6]);
        }

        String name;

        if (reader.isDBNull(indexTable[7]))
        {
            name = null;
        }
        else
        {
            name = reader.getString(indexTable[7]);
        }

        Integer requiredRuleSetId;

        if (reader.isDBNull(indexTable[8]))
        {
            requiredRuleSetId = null;
        }
        else
        {
            requiredRuleSetId = reader.getInt32(indexTable[8]);
        }

        AddressCollectionItemDefinition result = new AddressCollectionItemDefinition();
        result.setActivityContextFilterDefinitionId(activityContextFilterDefinitionId);
        result.setAddressCollectionDefinitionId(addressCollectionDefinitionId);
        result.setAddressCollectionItemDefinitionId(addressCollectionItemDefinitionId);
        result.setAddressOriginId(addressOriginId);
        result.setAvailabilityRuleSetId(availabilityRuleSetId);
        // Only the exact value 1 becomes true; 0, 2 or any other number becomes false.
        result.setIsMultipleSelection(isMultipleSelection == 1);
        result.setManualEntryRuleSetId(manualEntryRuleSetId);
        result.setName(name);
        result.setRequiredRuleSetId(requiredRuleSetId);

        return result;
    }

    /**
     * The order of names here defines slots 0 to 8 used by createEntity, so adding or reordering a
     * column means changing both methods together.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result;

        result = new int[]
            {
                reader.getOrdinal("ActivityContextFilterDefinitionId"),
                reader.getOrdinal("AddressCollectionDefinitionId"),
                reader.getOrdinal("AddressCollectionItemDefinitionId"),
                reader.getOrdinal("AddressOriginId"),
                reader.getOrdinal("AvailabilityRuleSetId"),
                reader.getOrdinal("IsMultipleSelection"),
                reader.getOrdinal("ManualEntryRuleSetId"),
                reader.getOrdinal("Name"),
                reader.getOrdinal("RequiredRuleSetId")
            };

        return result;
    }

}
