/*
 * Returns list data for party role owner types by taking the query prepared from the repository
 * identity, request, sort and filter, and narrowing it to the party roles available for the
 * entity's availability definition and the current user. The availability policy picked by the
 * owner definition's stereotype decides whether only user-type roles qualify. That flag feeds both
 * the availability lookup and an extra condition spliced into the query. The template's
 * #PartyRoleList# marker is replaced with a parenthesized id list before the database connector
 * runs the query, and when no query is prepared or no availability id is set the result is null.
 */
package mobile.touch.repository.partyroleowner;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyroleowner.PartyRoleAvailabilityPolicy;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerAvailabilityPolicyFactory;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryDbQueryManager;

public class PartyRoleOwnerTypeListRepository extends GenericDataDbRepository
{
    /**
     * Value compared with pr.PartyRoleTypeId in the appended condition when the policy allows
     * user-type roles only.
     */
    private final static int PARTY_ROLE_TYPE_USER = 11;
    /**
     * Reused buffer for the replacement fragment, emptied with setLength(0) at the start of each
     * build.
     */
    private StringBuilder _stringBuilder = new StringBuilder(16384);
    
    public PartyRoleOwnerTypeListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        // This overload yields no data; rows come only from the overload that takes sort and
        // filter managers.
        return null;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
    {
        DbExecuteSingleQuery preparedQuery = RepositoryDbQueryManager.prepareQueryParameters(this.getIdentity(), clientInformation, entityData, orders, filterManager);
        DataTable dataTable;

        if (preparedQuery != null)
        {
            Entity entity = EntityType.PartyRoleOwnerType.getEntity();
            // Without an availability id on the PartyRoleOwnerType entity, nothing is queried and
            // the method returns null.
            Integer actionDefinitionAvailabilityId = (Integer)entityData.getValue(entity, "ActionDefinitionAvailabilityId");
            
            if (actionDefinitionAvailabilityId != null)
            {
                Integer ownerTypeId = (Integer)entityData.getValue(entity, "Id");
                Integer partyRoleOwnerStereotypeId = (Integer)entityData.getValue(EntityType.PartyRoleOwnerDefinition.getEntity(), "PartyRoleOwnerStereotypeId");
                PartyRoleOwnerStereotype partyRoleOwnerStereotype = PartyRoleOwnerStereotype.getPartyRoleOwnerStereotype(partyRoleOwnerStereotypeId);
                String query = preparedQuery.getQueryTemplate();
                List<Integer> partyRoleIdCollection = new ArrayList<Integer>();
                PartyRoleAvailabilityPolicy partyRoleAvailabilityPolicy = PartyRoleOwnerAvailabilityPolicyFactory.getPartyRoleOwnerAvailabilityPolicy(partyRoleOwnerStereotype);
                TaskPartyList taskPartyList = new TaskPartyList(null);
                
                boolean isUserTypeOnly = partyRoleAvailabilityPolicy.isUserTypeOnly();
                int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
                
                // Each availability row carries the party role id at position 1, and only that
                // column is kept.
                for (Object[] os : taskPartyList.findAvailabilityList(actionDefinitionAvailabilityId, userId, isUserTypeOnly))
                {
                    partyRoleIdCollection.add((Integer)os[1]);
                }
                String array = CSVUtil.arrayListToString(partyRoleIdCollection);
            
                this._stringBuilder.setLength(0);
                // With isUserTypeOnly true the fragment becomes " (<ids>) and pr.PartyRoleTypeId =
                // 11", otherwise just " (<ids>)".
                this._stringBuilder.append(" (").append(array).append(")");
            
                if (isUserTypeOnly == true)
                {
                    this._stringBuilder.append(" and pr.PartyRoleTypeId = ").append(PARTY_ROLE_TYPE_USER);
                }
            
                // replace leaves the text unchanged if the template lacks #PartyRoleList#, and
                // then no party role narrowing is applied.
                query = query.replace("#PartyRoleList#", this._stringBuilder.toString());
                preparedQuery.setParameterValue("@partyOwnerTypeId", ownerTypeId);
                // The template is stored back after the replacement so the executed query contains
                // the id list.
                preparedQuery.setQueryTemplate(query);

                IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

                dataTable = dbConnector.executeDataTable(preparedQuery);
                return new Data(dataTable);
            }
        }

        return null;

    }
    
}
