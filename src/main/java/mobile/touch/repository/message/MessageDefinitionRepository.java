/*
 * Loads message definitions read-only. find runs one select, narrowed by the identity, and maps
 * the first row into a MessageDefinition marked Unchanged. createIndexTable resolves column
 * positions by name, and createEntity reads values by those positions, so the two must keep the
 * same order. modify writes nothing and hands the element back.
 */
package mobile.touch.repository.message;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.message.MessageDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
* Repozytorium wiadomosci - Definicja wiadomosci .
*/

public class MessageDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * The left outer join keeps definitions that have no icon row; for them IconId comes back NULL
     * and the entity's android icon id stays null. Only icon rows of entity 419 and type IconId
     * are joined.
     */
    private static final String SelectQuery =
    		"select " +
    		"	isd.BinaryDataId as IconId, " +
    		"	msg.Description as Description, " +
    		"	msg.MessageDefinitionId as MessageDefinitionId, " +
    		"	msg.Name as Name," +
    		"msg.MessageStereotypeId as MessageStereotypeId " +
    		"from " +
    		"	dbo_MessageDefinition msg " +
    		"left outer join dbo_IconSetDetail isd on isd.EntityId=419 and isd.EntityElementId=msg.MessageDefinitionId and isd.Type='IconId' ";
    
    /**
     * Konstruktor.
     * @param repositoryIdentity Identyfikator repozytorium.
     */
    public MessageDefinitionRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Returns null when no row matches; if several rows match, only the first becomes the entity.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        // bindParameters receives the identity and the empty list, returns the query text to run
        // and fills the list that is then set on the query.
        String queryString = this.bindParameters(MessageDefinitionRepository.SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        MessageDefinition entity = null;

        if (reader.nextResult())
        {
           int[] indexTable = createIndexTable(reader);

            entity = createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    /**
     * @see zallatia.common.repository.IBaseEntityRepository#modify
     * (zallatia.common.entity.EntityElement)
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // No insert, update or delete is issued; the element comes back with its state untouched.
        return item;
    }

    /**
     * Metoda tworzaca encje z danych.
     * 
     * @param reader
     *            Czytnik danych.
     * @param indexTable
     *            Tablica indeksow kolumn.
     * @return Zwraca utworzona encje.
     */
    private MessageDefinition createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        Integer androidIconId;

        // Each nullable column is checked with isDBNull first, so a NULL maps to a null field
        // instead of being read as a number or string.
        if (reader.isDBNull(indexTable[0]))
        {
        	androidIconId = null;
        }

        else
        {
        	androidIconId = reader.getInt32(indexTable[0]);
        }

        String description;

        if (reader.isDBNull(indexTable[1]))
        {
          description = null;
        }

        else
        {
           description = reader.getString(indexTable[1]);
        }

        Integer messageDefinitionId;

        if (reader.isDBNull(indexTable[2]))
        {
            messageDefinitionId = null;
        }

        else
        {
            messageDefinitionId = reader.getInt32(indexTable[2]);
        }

        String name;

        if (reader.isDBNull(indexTable[3]))
        {
            name = null;
        }

        else
        {
            name = reader.getString(indexTable[3]);
        }

        // Index 4 is the stereotype id; it is read through getNInt32 without a separate isDBNull
        // check.
        Integer messageStereotypeId=reader.getNInt32(indexTable[4]);
        MessageDefinition result = new MessageDefinition();

        result.setAndroidIconId(androidIconId);
        result.setDescription(description);
        result.setMessageDefinitionId(messageDefinitionId);
        result.setName(name);
        result.setMessageStereotypeId(messageStereotypeId);
        return result;
    }

    /**
     * Metoda tworzaca tablice indeksow kolumn.
     * 
     * @param reader
     *            Czytnik danych.
     * @return Zwraca tablice indeksow kolumn.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        // The order here fixes the meaning of indexTable in createEntity: 0 icon, 1 description, 2
        // definition id, 3 name, 4 stereotype id.
        int[] result = new int[] 
        {
            reader.getOrdinal("IconId"), 
            reader.getOrdinal("Description"), 
            reader.getOrdinal("MessageDefinitionId"), 
            reader.getOrdinal("Name"),
            reader.getOrdinal("MessageStereotypeId")
        };

        return result;
    }
}
