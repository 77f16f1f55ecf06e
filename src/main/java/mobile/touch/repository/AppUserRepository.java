/*
 * Specializes the party role repository for application users. createEntity, the overridden
 * factory hook, runs its own query for the login, org structure entry and dictionary and closes
 * that reader. It then loads the user's role ids and builds the AppUser. The class also supplies
 * the sales channel query for app users and reads a dictionary id from dbo_AppUser. All its
 * queries use the inherited _connector and bind the party role id as @PartyRoleId.
 */
package mobile.touch.repository;

import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.repository.partyrole.PartyRoleRepository;

public class AppUserRepository extends PartyRoleRepository
{
    private static final String SelectAppUserQuery;
    private static final String SelectDictionaryQuery;
    private static final String SelectUserRoleIdsQuery;
    private static final String SelectUserSalesChannelsQuery;


	static
	{
	    StringBuilder sb = new StringBuilder();
	    // Because of the inner join on frm_Dictionary, a user whose DictionaryId has no dictionary
	    // row yields no row, and createEntity then falls back to its defaults.
	    sb.append("select au.Login, au.OrgStructureEntryId, au.DictionaryId, dict.Name as DictionaryName ");
	    sb.append("from dbo_AppUser au ");
	    sb.append("inner join frm_Dictionary dict on dict.DictionaryId = au.DictionaryId ");
	    sb.append("where PartyRoleId = @PartyRoleId");
	    SelectAppUserQuery = sb.toString();

	    // setLength(0) clears the shared builder so each query string starts fresh.
	    sb.setLength(0);
        // Selects DictionaryId from dbo_AppUser with no filter.
        sb.append("select DictionaryId ");
        sb.append("from dbo_AppUser");
        SelectDictionaryQuery = sb.toString();

        sb.setLength(0);
        sb.append("select ura.UserRoleId \n");
        sb.append("from dbo_UserRoleAssignment ura \n");
        sb.append("where ura.PartyRoleId = @PartyRoleId");
        SelectUserRoleIdsQuery = sb.toString();

        sb.setLength(0);
        sb.append("select sca.SalesChannelId, sc.Name ");
        sb.append("from dbo_SalesChannelAvailability sca ");
        sb.append("inner join dbo_SalesChannel sc on sc.SalesChannelId = sca.SalesChannelId ");
        sb.append("where sca.EntityId = 2 and sca.EntityElementId = @PartyRoleId");
        SelectUserSalesChannelsQuery = sb.toString();
	}
	
	
	public AppUserRepository(RepositoryIdentity identity) throws Exception
	{
	    super(identity);
	}
	
	
	/**
	 * Returns null when the scalar is null; otherwise the value must already be an Integer, or the
	 * cast throws.
	 */
	public Integer getDictioaryId() throws Exception
	{
	    Integer dictionaryId = null;
	    Object scalar = _connector.executeScalar(SelectDictionaryQuery);
	    if (scalar != null)
	    {
	        dictionaryId = (Integer)scalar;
	    }

	    return dictionaryId;
	}
	
	
	@Override
    protected AppUser createEntity(
        int partyRoleId,
        int partyId,
        int statusId,
        Integer supervisorPartyRoleId,
        String name,
        String shortName,
        String address,
        PartyRoleType partyRoleType,
        boolean isHistorical,
        String externalNumber
        ) throws Exception
    {
        IDataReader reader = prepareReader(partyRoleId);
        String login;
        int orgStructureEntryId;
        int dictionaryId;
        String dictionaryName;
        // When no app-user row exists, login and dictionary name become null and both ids become
        // 0, so the AppUser is still built.
        if (reader.nextResult())
        {
            int loginOrdinal = reader.getOrdinal("Login");
            int orgStructureEntryIdOrdinal = reader.getOrdinal("OrgStructureEntryId");
            int dictionaryIdOrdinal = reader.getOrdinal("DictionaryId");
            int dictionaryNameOrdinal = reader.getOrdinal("DictionaryName");

            login = reader.getString(loginOrdinal);
            orgStructureEntryId = reader.getInt32(orgStructureEntryIdOrdinal);
            dictionaryId = reader.getInt32(dictionaryIdOrdinal);
            dictionaryName = reader.getString(dictionaryNameOrdinal);
        }
        else
        {
            login = null;
            orgStructureEntryId = 0;
            dictionaryId = 0;
            dictionaryName = null;
        }

        // Closed before loadUserRoleIds opens its own reader on the same connector.
        reader.close();

        // Role ids are loaded even when the app-user row was missing; an empty list means the role
        // has no assignments.
        List<Integer> userRoleIds = loadUserRoleIds(partyRoleId);

        AppUser entity = new AppUser(partyRoleId, partyRoleType, partyId, supervisorPartyRoleId,
                statusId, name, shortName, address, login, orgStructureEntryId, dictionaryId,
                dictionaryName, userRoleIds);
        
        return entity;
    }

    @Override
    protected String getSalesChannelCollectionQuery()
    {
        return SelectUserSalesChannelsQuery;
    }

    /**
     * Collects every UserRoleId assigned to the party role in the order the query returns them,
     * since it has no order by.
     */
    private List<Integer> loadUserRoleIds(Integer partyRoleId) throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectUserRoleIdsQuery);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);

        IDataReader reader = _connector.executeReader(query);

        int userRoleIdOrdinal = reader.getOrdinal("UserRoleId");

        while (reader.nextResult())
        {
            Integer userRoleId = reader.getInt32(userRoleIdOrdinal);
            result.add(userRoleId);
        }

        reader.close();

        return result;
    }

    /**
     * The caller must close the returned reader.
     */
    private IDataReader prepareReader(Integer partyRoleId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectAppUserQuery);
        query.addSingleParameter("@PartyRoleId", DbType.Integer, partyRoleId);

        IDataReader reader = _connector.executeReader(query);
        
        return reader;
    }
}
