/*
 * Builds the offer presentation target list for one party role. It runs the configured repository
 * query, fills in any missing user and party role type parameters, then filters the rows by alert
 * profile membership. A row without a TargetGroupSetId is always kept. A row with one is kept only
 * when the alert profile elements of that set list the party role's id under its type. The kept
 * rows are copied into a new DataTable that is returned wrapped in Data.
 */
package mobile.touch.repository.offerpresentation;

import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.alert.AlertProfileRepository;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/***
 * Repository providing Offer Presentation repository query for mobile execution.
 *
 */
public class OfferPresentationTargetListRepository extends GenericDataDbRepository
{
	/**
	 * Taken from the DataBaseManager singleton in the constructor and used to run the list query.
	 */
	private IDbConnector _connector = null;

    /***
     * Initializes the repository and its database connector.
     *
     * @param repositoryIdentity being currently processed.
     */
	public OfferPresentationTargetListRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{
		super(repositoryIdentity);
		_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		// Delegates with no sort or filter managers.
		return getData(clientInformation, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.OfferPresentationTargetList.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();

		List<DbParameterSingleValue> parametersSingleValue = QueryParametersCreator.createParameterList(repositoryQuery, entityData);
        List<DbParameter> parameters = new ArrayList<DbParameter>(parametersSingleValue);

		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		// Both values are read from entityData under the PartyRole entity, and either may be null.
		Integer partyRoleId = (Integer)entityData.getValue(partyRoleEntity, "Id");
		Integer partyRoleTypeId = (Integer)entityData.getValue(partyRoleEntity, "PartyRoleTypeId");

		for(Iterator<DbParameter> parameterIterator = parameters.iterator(); parameterIterator.hasNext();)
		{
            DbParameter next = parameterIterator.next();

            // The current application user id is bound only when the parameter has no value yet.
            if(next.getName().equals("@userId"))
			{
			    DbParameterSingleValue dbParameterSingleValue = (DbParameterSingleValue)next;
			    if(dbParameterSingleValue.getValue() == null)
                {
                    dbParameterSingleValue.addValue(ApplicationContext.getInstance().getApplicationInfo().getUserId());
                }
            }
            else if (next.getName().equals("@partyRoleTypeId") && partyRoleTypeId == null)
            {
                PartyRole pr = PartyRole.find(partyRoleId);
                if(pr != null)
                {
                    DbParameterSingleValue dbParameterSingleValue = (DbParameterSingleValue) next;
                    partyRoleTypeId = pr.getPartyRoleTypeId();
                    dbParameterSingleValue.addValue(partyRoleTypeId);
                }
            }
        }

		dbQuery.setParameterList(parameters);
		
		DataTable dataTable = _connector.executeDataTable(dbQuery);

        // The query is expected to return a TargetGroupSetId column; its index is resolved once,
        // by name.
        DataColumn targetGroupSetColumn = dataTable.getColumns().get("TargetGroupSetId");
        Integer targetGroupSetColumnId = targetGroupSetColumn.getIndex();

        AlertProfileRepository alertProfileRepository = new AlertProfileRepository();
        alertProfileRepository.setCanHaveManyTypes(true);

        DataTable resultTable = new DataTable();
        // Only the column layout is copied here. Rows are added below as content copies, one per
        // kept row.
        resultTable.loadColumns(dataTable.getColumns());

		for (Iterator<DataRow> iterator = dataTable.getRows().iterator(); iterator.hasNext();)
        {
             DataRow next = iterator.next();
             Integer targetGroupSetId = next.getValueAsInt(targetGroupSetColumnId);

             if(targetGroupSetId != null)
             {
                 // The result is looked up by party role type id, and each set it holds is checked
                 // for the party role id.
                 SparseArray<Set<Integer>> alertProfileElements = alertProfileRepository.findAlertProfileElements(partyRoleEntity.getId(), targetGroupSetId, new HashMap<>(), false);

                 // For example, with type 3 and id 42, the row is kept only when the set under key
                 // 3 contains 42. A missing set, or a null type or id, drops the row.
                 if(partyRoleTypeId != null && partyRoleId != null)
                 {
                     Set<Integer> partyRoles = alertProfileElements.get(partyRoleTypeId);

                     if (partyRoles != null && partyRoles.contains(partyRoleId))
                     {
                         resultTable.loadDataRow(next.getContentCopy());
                     }
                 }
             }
             else
             {
                 // Rows that are not tied to a target group set are not filtered by alert profile.
                 resultTable.loadDataRow(next.getContentCopy());
             }
        }

		Data data = new Data(resultTable);
		
		return data;
	}
}
