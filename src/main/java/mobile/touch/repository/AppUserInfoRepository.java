/*
 * Reads the AppUserInfo record, which holds a party role with up to five org structure entry ids
 * and a superior app user, and answers org-structure permission checks. find delegates query
 * building to preapareReader, where the inherited bindParameters produces the final query text and
 * parameters from the entity identity; find then maps only the first returned row.
 * hasPermissionToOrgStructureElement instead takes a prepared query from the repository query
 * provider and runs it as a scalar on the inherited connector.
 */
package mobile.touch.repository;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUserInfo;

import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class AppUserInfoRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * The query has no where clause of its own; any filtering comes from bindParameters in
	 * preapareReader.
	 */
	private static final String SelectQuery;
    
	
	static
	{
		StringBuilder selectQuery = new StringBuilder();
		selectQuery.append("select PartyRoleId,OrgStructureEntryId1, OrgStructureEntryId2, OrgStructureEntryId3, ");
		selectQuery.append("OrgStructureEntryId4, OrgStructureEntryId5, SuperiorAppUserId from \tdbo_AppUserInfo ");
		
		SelectQuery = selectQuery.toString();
	}
    
	
	public AppUserInfoRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}
	
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		IDataReader reader = preapareReader(entityIdentity);
		
		AppUserInfo result = null;
		
		// Returns null when no row comes back, and any rows after the first are ignored. Ordinals
		// are looked up only once a row exists.
		if (reader.nextResult())
		{
			int partyRoleIdOrdinal = reader.getOrdinal("PartyRoleId");
			int orgStructureEntryId1Ordinal = reader.getOrdinal("OrgStructureEntryId1");
			int orgStructureEntryId2Ordinal = reader.getOrdinal("OrgStructureEntryId2");
			int orgStructureEntryId3Ordinal = reader.getOrdinal("OrgStructureEntryId3");
			int orgStructureEntryId4Ordinal = reader.getOrdinal("OrgStructureEntryId4");
			int orgStructureEntryId5Ordinal = reader.getOrdinal("OrgStructureEntryId5");
			int superiorAppUserIdOrdinal = reader.getOrdinal("SuperiorAppUserId");
			
			Integer partyRoleId = reader.getInt32(partyRoleIdOrdinal);
			// The five org structure entries and the superior are read with getNInt32, while
			// PartyRoleId alone uses getInt32.
			Integer orgStructureEntryId1 = reader.getNInt32(orgStructureEntryId1Ordinal);
			Integer orgStructureEntryId2 = reader.getNInt32(orgStructureEntryId2Ordinal);
			Integer orgStructureEntryId3 = reader.getNInt32(orgStructureEntryId3Ordinal);
			Integer orgStructureEntryId4 = reader.getNInt32(orgStructureEntryId4Ordinal);
			Integer orgStructureEntryId5 = reader.getNInt32(orgStructureEntryId5Ordinal);
			Integer superiorAppUserId = reader.getNInt32(superiorAppUserIdOrdinal);
			
			result = new AppUserInfo(partyRoleId, orgStructureEntryId1, orgStructureEntryId2,
				orgStructureEntryId3, orgStructureEntryId4, orgStructureEntryId5, superiorAppUserId);
		}
		
		reader.close();
		
		return result;
	}
    
    /**
     * Checks whether the given party role has a matching permission row for the element. A
     * positive orgStructureLevelId targets an org structure entry, and zero or below targets an
     * app user. For example, level 2 with entry 40 binds OrgStructureEntry and 40, while level 0
     * with entry 40 binds AppUser and 40.
     */
    public boolean hasPermissionToOrgStructureElement(int orgStructureLevelId,
            int orgStructureEntryId, int factCreatorPartyRoleId) throws Exception
    {
        RepositoryQuery repositoryQuery =
                RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(
                        Repository.CheckPermissionToOrgStructureElement.getValue());
        DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
        
        int entityId;
        
        if (orgStructureLevelId > 0)
        {
            entityId = EntityType.OrgStructureEntry.getValue();
        }
        else
        {
            entityId = EntityType.AppUser.getValue();
        }
        
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, orgStructureEntryId);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, factCreatorPartyRoleId);
        
        Object scalar = _connector.executeScalar(query);
        
        // Any non-null scalar, even zero, counts as permitted.
        return !(scalar == null);
    }

	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		// not implemented
		return null;
	}
	
	/**
	 * bindParameters returns the query text to run and fills parameterList as it goes; the caller
	 * must close the returned reader.
	 */
	private IDataReader preapareReader(EntityIdentity entityIdentity) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
		
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		return reader;
	}
}
