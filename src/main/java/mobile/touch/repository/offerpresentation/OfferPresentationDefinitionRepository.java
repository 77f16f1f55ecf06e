/*
 * Reads offer presentation definitions from dbo_OfferPresentationDefinition and turns them into
 * OfferPresentationDefinition entities. find binds the entity identity into SelectQuery, maps only
 * the first row through createIndexTable and createEntity, and marks the result Unchanged.
 * createEntity then calls loadContentDefinitionInfo, which runs a second query on the same
 * connector to collect the definition's content entity and element ids grouped by entity. The
 * static getOfferPresentationContentType resolves a definition's content type through its
 * presentation type, using a connector taken from DataBaseManager. modify accepts only Unchanged
 * entities, so the repository offers no way to write changes.
 */
package mobile.touch.repository.offerpresentation;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repozytorium definicji prezentacji oferty
 *
 */
public class OfferPresentationDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement> {

	/**
	 * The query has no where clause of its own; find passes it to bindParameters together with the
	 * entity identity. createEntity reads the nine columns through createIndexTable's ordinals, so
	 * their order here does not matter.
	 */
	private static final String SelectQuery =
        "select " +
            "ActionDefinitionAvailabilityId, " +
            "AvailabilityRuleSetId, " +
            "CreatorPatyRoleId, " +
            "Description, " +
            "Name, " +
            "OfferPresentationDefinitionId, " +
            "OfferPresentationTypeId, " +
            "ShortName, " +
            "StatusId " +
        "from " +
            "dbo_OfferPresentationDefinition";

    /**
     * distinct keeps each EntityId and EntityElementId pair once, so loadContentDefinitionInfo
     * never records the same element id twice for an entity.
     */
    private static final String SelectOfferPresentationContentDefinition =
        "select distinct\n" +
            "\tEntityId,\n" +
            "\tEntityElementId\n" +
        "from " +
            "\tdbo_OfferPresentationContentDefinition \n" +
        "where " +
            "\tOfferPresentationDefinitionId = @OfferPresentationDefinitionId\n";

    /**
     * Joins the definition to its presentation type to reach OfferPresentationContentTypeId, which
     * is executed as a scalar query.
     */
    private static final String SelectOfferPresentationContentType =
        "select " +
         "\tOfferPresentationContentTypeId" +
        " from " +
        "\tdbo_OfferPresentationDefinition opd "+
        "\tinner join dbo_OfferPresentationType opt on opt.OfferPresentationTypeId = opd.OfferPresentationTypeId"+
        " where " +
        "\topd.OfferPresentationDefinitionId = @OfferPresentationDefinitionId";

	public OfferPresentationDefinitionRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}

	/**
	 * Pobiera typ zawartości dla definicji prezentacji oferty
	 * @param offerPresentationDefinitionId Identyfikator definicji prezentacji oferty
	 * @return Typ zawartości
     * @throws Exception
     */
	public static Integer getOfferPresentationContentType(Integer offerPresentationDefinitionId) throws Exception{
        // Being static, this method cannot use the inherited _connector and obtains a connector
        // from DataBaseManager instead.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue parameterOfferPresentationDefinitionId =
                new DbParameterSingleValue("@OfferPresentationDefinitionId", DbType.Integer, offerPresentationDefinitionId);
        parameterList.add(parameterOfferPresentationDefinitionId);

        query.setQueryTemplate(SelectOfferPresentationContentType);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        // The cast assumes the scalar value comes back as an Integer.
        Integer result = (Integer) connector.executeScalar(query);

        return result;
    }

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception {
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// bindParameters receives the template and the identity, and fills parameterList; the
		// string it returns is the template that actually runs.
		String queryString = this.bindParameters(OfferPresentationDefinitionRepository.SelectQuery,
				entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        
        OfferPresentationDefinition entity = null;
        try {

        // Only the first row is read. When there are no rows, entity stays null and find returns
        // null.
        if (reader.nextResult())
        {
        	int[] indexTable = this.createIndexTable(reader);
        	entity = this.createEntity(reader, indexTable);

            // Marking the entity Unchanged is what lets modify hand it back without throwing.
            entity.setState(EntityState.Unchanged);
        }
        } finally {
        // The reader is closed in finally, even when createEntity fails part way through its own
        // nested query.
        reader.close();
        }
        
		return entity;
	}

    public Map<Integer, List<Integer>> loadContentDefinitionInfo(Integer offerPresentationDefinitionId) throws Exception {

        // Stays null when the definition has no content rows, so callers get null rather than an
        // empty map.
        Map<Integer, List<Integer>> result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue parameterIdentifier = new DbParameterSingleValue("@OfferPresentationDefinitionId", DbType.Integer,
                offerPresentationDefinitionId);
        parameterList.add(parameterIdentifier);

        query.setQueryTemplate(SelectOfferPresentationContentDefinition);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        try {
        // Rows are grouped by EntityId. Example: rows (3,10), (3,11) and (7,20) give {3: [10, 11],
        // 7: [20]}.
        while (reader.nextResult()) {

            Integer entityId = reader.getInt32(0);
            Integer entityElementId = reader.getInt32(1);

            // The map is created lazily on the first row, which is why an empty result remains
            // null.
            if (result == null) {
                result = new HashMap<Integer, List<Integer>>();
            }

            List<Integer> entityElementIds = result.get(entityId);
            if (entityElementIds == null) {
                entityElementIds =  new ArrayList<Integer>();
                result.put(entityId, entityElementIds);
            }
            entityElementIds.add(entityElementId);
        }
        } finally {
        reader.close();
        }

        return result;
    }

	@Override
	public EntityElement modify(EntityElement item) throws Exception {
		
		// Unchanged items are returned as they are; any other state throws a LibraryException with
		// a translated message.
		switch (item.getState())
        {
            case Unchanged:
            	
                return item;

            default:
            	
                throw new LibraryException(Dictionary.getInstance().translate("ECCA14D1-C048-4F95-AAFF-11B6610E078A", "Nieobsługiwany stan encji.",
                        ContextType.Error));
        }

	}

    /**
     * Tworzy obiekt definicji prezentacji oferty w oparciu o dane z readera.
     * @param reader Reader z bazy danych.
     * @param indexTable Tablica indeksów kolumn reader'a
     * @return Obiekt definicji prezentacji oferty
     * @throws Exception Wystąpił błąd tworzenia definicji prezentacji oferty
     */
    private OfferPresentationDefinition createEntity(IDataReader reader, int[] indexTable) throws Exception {

    	// Values are read through the ordinals from createIndexTable, in the same order as its
    	// array. Description is read with getNString, while Name and ShortName use getString.
    	Integer actionDefinitionAvailabilityId = reader.getInt32(indexTable[0]);
    	Integer availabilityRuleSetId = reader.getInt32(indexTable[1]);
    	Integer creatorPatyRoleId = reader.getInt32(indexTable[2]);
    	String description = reader.getNString(indexTable[3]);
    	String name = reader.getString(indexTable[4]);
    	Integer offerPresentationDefinitionId = reader.getInt32(indexTable[5]);
    	Integer offerPresentationTypeId = reader.getInt32(indexTable[6]);
    	String shortName = reader.getString(indexTable[7]);
    	Integer statusId = reader.getInt32(indexTable[8]);

    	OfferPresentationDefinition result = new OfferPresentationDefinition();
    	
	    result.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
	    result.setAvailabilityRuleSetId(availabilityRuleSetId);
	    result.setCreatorPatyRoleId(creatorPatyRoleId);
	    result.setDescription(description);
	    result.setName(name);
	    result.setOfferPresentationDefinitionId(offerPresentationDefinitionId);
	    result.setOfferPresentationTypeId(offerPresentationTypeId);
    	// The type object is looked up from its id and stored next to the raw
    	// OfferPresentationTypeId.
    	OfferPresentationType offerPresentationType = OfferPresentationType.find(offerPresentationTypeId);
   	    result.setOfferPresentationType(offerPresentationType);

        // Runs another query on _connector while find's reader is still open. A definition without
        // content rows receives null here.
        Map<Integer, List<Integer>> contentDefinitionInfo = loadContentDefinitionInfo(offerPresentationDefinitionId);
        result.putOfferPresentationContentDefinitionInfo(contentDefinitionInfo);

	    result.setShortName(shortName);
	    result.setStatusId(statusId);
	    
        return result;
    }


    /**
     * Tworzy tablicę indeksów kolumn zwracanych przez reader
     * @param reader Reader z odpowiedziami z BD.
     * @return Tablica indeksów kolumn w czytniku.
     */
    private int[] createIndexTable(IDataReader reader) {

        // Each position in this array matches the index that createEntity reads, so adding a
        // column means extending both in the same order.
        int[] result = new int[] {
        		reader.getOrdinal("ActionDefinitionAvailabilityId"),
        		reader.getOrdinal("AvailabilityRuleSetId"),
        		reader.getOrdinal("CreatorPatyRoleId"),
        		reader.getOrdinal("Description"),
        		reader.getOrdinal("Name"),
        		reader.getOrdinal("OfferPresentationDefinitionId"),
        		reader.getOrdinal("OfferPresentationTypeId"),
        		reader.getOrdinal("ShortName"),
        		reader.getOrdinal("StatusId")
		};

        return result;
    }
    
}
