/*
 * Reads signature collection assignment rows from dbo_SignatureCollectionAssignment into
 * SignatureCollectionAssignment entities and refuses any write. find and findCollection both pass
 * SelectQuery and the given identity through bindParameters and run the result on the connector.
 * They then resolve column positions by name with createIndexTable, build entities with
 * createEntity and mark each one Unchanged. modify passes back only items that are already
 * Unchanged and throws for every other state.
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

import mobile.touch.domain.entity.signature.SignatureCollectionAssignment;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SignatureCollectionAssignmentRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Every column that createIndexTable asks for by name must stay in this select list.
     */
    private static final String SelectQuery =
        "select EntityElementId, EntityId, SignatureCollectionAssignmentId, SignatureCollectionDefinitionId from dbo_SignatureCollectionAssignment";

	public SignatureCollectionAssignmentRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
    }
	
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters gets the identity and the empty list, and its returned text becomes the
        // template sent with that same list, so both must come from this one call.
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        SignatureCollectionAssignment entity = null;

        // Only the first row is read; with no rows the index table is never built and null is
        // returned.
        if (reader.nextResult())
        {
            int[] indexTable = this.createIndexTable(reader);

            entity = this.createEntity(reader, indexTable);
            // Rows fresh from the database are marked Unchanged so that handing them to modify
            // returns them instead of throwing.
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }
	
    /**
     * Returns every matching row, or an empty list when there are none; the index table is built
     * once and reused for each row.
     */
    public List<SignatureCollectionAssignment> findCollection(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);


        IDataReader reader = _connector.executeReader(query);

        List<SignatureCollectionAssignment> collection = new ArrayList<SignatureCollectionAssignment>();

        int[] indexTable = this.createIndexTable(reader);

		while (reader.nextResult())
		{
			SignatureCollectionAssignment item = this.createEntity(reader, indexTable);
            item.setState(EntityState.Unchanged);
			collection.add(item);
		}
        
        reader.close();

        return collection;
    }
	
	@Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        EntityElement entity = null;

        // Read-only: an Unchanged item comes back as the same instance, New, Changed and Deleted
        // raise a translated LibraryException, and any other state raises one with a different
        // message.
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
     * Reads by the positions from createIndexTable: slot 0 is EntityElementId, 1 EntityId, 2
     * SignatureCollectionAssignmentId and 3 SignatureCollectionDefinitionId, so both methods must
     * keep the same order.
     */
    private SignatureCollectionAssignment createEntity(IDataReader reader, int[] indexTable)
    {
    	Integer entityElementId = reader.getInt32(indexTable[0]);
    	Integer entityId = reader.getInt32(indexTable[1]);
    	Integer signatureCollectionAssignmentId = reader.getInt32(indexTable[2]);
    	Integer signatureCollectionDefinitionId = reader.getInt32(indexTable[3]);

        SignatureCollectionAssignment result = new SignatureCollectionAssignment();

        result.setEntityElementId(entityElementId);
        result.setEntityId(entityId);
        result.setSignatureCollectionAssignmentId(signatureCollectionAssignmentId);
        result.setSignatureCollectionDefinitionId(signatureCollectionDefinitionId);

        return result;
    }

    /**
     * Positions are resolved by column name, so the column order in SelectQuery does not matter;
     * if the reader puts EntityId third, slot 1 simply holds the ordinal the reader reports for it
     * and createEntity still reads the right value.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[]
        { 
            reader.getOrdinal("EntityElementId"),
            reader.getOrdinal("EntityId"),
            reader.getOrdinal("SignatureCollectionAssignmentId"),
            reader.getOrdinal("SignatureCollectionDefinitionId") 
        };

        return result;
    }

	
}
