/*
 * Loads signature collection definitions (display name, name and id) from
 * dbo_SignatureCollectionDefinition for read-only use. find binds the identity to SelectQuery,
 * runs it, maps the first row through createIndexTable and createEntity, and marks the result
 * Unchanged. modify accepts only Unchanged items and throws for the rest.
 */
package mobile.touch.repository.signature;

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

import mobile.touch.domain.entity.signature.SignatureCollectionDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SignatureCollectionDefinitionRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Holds exactly the three columns that createIndexTable looks up by name.
     */
    private static final String SelectQuery =
        "select DisplayName, Name, SignatureCollectionDefinitionId from dbo_SignatureCollectionDefinition";

	public SignatureCollectionDefinitionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
    }
	
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The text returned by bindParameters and the list it fills go together into the query, so
        // both must come from this call.
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        SignatureCollectionDefinition entity = null;

        // Only the first row becomes an entity; an empty result returns null without reading any
        // ordinals.
        if (reader.nextResult())
        {
            int[] indexTable = this.createIndexTable(reader);

            entity = this.createEntity(reader, indexTable);
            // Marked Unchanged so that modify hands it back rather than throwing.
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }
	
	@Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        EntityElement entity = null;

        // No writes happen here: Unchanged returns the same item, New, Changed and Deleted throw a
        // translated LibraryException, and unknown states throw another one.
        switch (item.getState())
        {
            case Unchanged:
                entity = item;
                break;

            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("ece1c6a2-2095-4c09-9905-15bfae3525c2", "Encja nie może zostać zmodyfikowana.", ContextType.Error));

            default:
                throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return entity;
    }

    /**
     * Slot 0 is DisplayName, 1 Name and 2 SignatureCollectionDefinitionId, matching the order
     * built in createIndexTable; the two text columns are read as strings and the id as an
     * Integer.
     */
    private SignatureCollectionDefinition createEntity(IDataReader reader, int[] indexTable)
    {
    	String displayName = reader.getString(indexTable[0]);
    	String name = reader.getString(indexTable[1]);
    	Integer signatureCollectionDefinitionId = reader.getInt32(indexTable[2]);

        SignatureCollectionDefinition result = new SignatureCollectionDefinition();

        result.setDisplayName(displayName);
        result.setName(name);
        result.setSignatureCollectionDefinitionId(signatureCollectionDefinitionId);

        return result;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        // Ordinals come from column names, so SelectQuery may list its columns in any order as
        // long as all three are present.
        int[] result = new int[]
        { 
            reader.getOrdinal("DisplayName"),
            reader.getOrdinal("Name"),
            reader.getOrdinal("SignatureCollectionDefinitionId") 
        };

        return result;
    }

	
}
