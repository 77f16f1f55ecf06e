/*
 * Loads a single promotional campaign by identity for read-only use. find binds the identity into
 * a fixed select of description, dates, name and id, maps the first row through a name-to-position
 * table and marks the entity Unchanged. modify accepts only Unchanged entities and throws for
 * every other state.
 */
package mobile.touch.repository.promotion;

import zallatia.common.Date;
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

import mobile.touch.domain.entity.promotion.PromotionalCampaign;

import neon.core.repository.GenericBaseDbEntityRepository;

public class PromotionalCampaignRepository extends GenericBaseDbEntityRepository<EntityElement> {

	private final static String SelectQuery = "select Description, EndDate, "
			+ "Name, PromotionalCampaignId, StartDate from dbo_PromotionalCampaign";
 
	public PromotionalCampaignRepository(
            RepositoryIdentity repositoryIdentity)
            throws Exception 
    {
		super(repositoryIdentity);
	}

	@Override
	public EntityElement find(EntityIdentity identity) throws Exception 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// bindParameters receives the base select and the identity and fills parameterList, which
		// the query then uses as its parameters.
		String unboundQuery = bindParameters(SelectQuery, identity, parameterList);

        query.setQueryTemplate(unboundQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        PromotionalCampaign promotionalCampaign = null;
        
		// Only the first row is read; when there is none, null is returned.
		if (reader.nextResult()) 
		{
			int[] indexTable = createIndexTable(reader);
			promotionalCampaign = createEntity(reader, indexTable);
			// Marked Unchanged so that modify later returns it as is instead of throwing.
			promotionalCampaign.setState(EntityState.Unchanged);
		}

		reader.close();
		return promotionalCampaign;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception 
	{
		// Changes are never saved: Unchanged items are returned as is, and every other state
		// raises an exception.
		switch (item.getState()) 
		{
			case Unchanged:
			{
				return item;
			}
			case New:
			case Changed:			
			case Deleted:
			{
				throw new LibraryException(Dictionary.getInstance().translate(
								"860F03B8-A0CF-40DB-AAD4-2FEDB6428C1A",
								"Encja nie może zostać zmodyfikowana.",
								ContextType.Error));
			}
			default:
			{
				throw new LibraryException(Dictionary.getInstance().translate(
						"EAD9CD31-BA71-41CA-A615-C33769783288",
						"Nieobsługiwany stan encji.", ContextType.Error));
			}
		}
	}

	/**
	 * Reads each column through the position stored at the same index by createIndexTable, so the
	 * index order in the two methods must stay in step.
	 */
	private PromotionalCampaign createEntity(IDataReader reader,
			int[] indexTable) throws Exception 
	{
		String description = reader.getNString(indexTable[0]);
		Date endDate = reader.getNDateTime(indexTable[1]);
		String name = reader.getString(indexTable[2]);
		Integer promotionalCampaignId = reader.getInt32(indexTable[3]);
		Date startDate = reader.getNDateTime(indexTable[4]);
		
		PromotionalCampaign entity = new PromotionalCampaign();		

		entity.setDescription(description);
		entity.setEndDate(endDate);
		entity.setName(name);
		entity.setPromotionalCampaignId(promotionalCampaignId);
		entity.setStartDate(startDate);
		
		return entity;
	}

	/**
	 * Resolves column positions by name, so the order of columns in the select text does not
	 * affect the mapping.
	 */
	private int[] createIndexTable(IDataReader reader) 
	{
		int[] indexTable = new int[] 
			{ 
				reader.getOrdinal("Description"),
				reader.getOrdinal("EndDate"),
				reader.getOrdinal("Name"),
				reader.getOrdinal("PromotionalCampaignId"),
				reader.getOrdinal("StartDate")	
			};

		return indexTable;
	}

}
