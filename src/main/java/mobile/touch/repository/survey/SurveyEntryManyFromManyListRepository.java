/*
 * Builds and runs the option list for a survey entry whose choices come from another entity's
 * records. A lookup reads which source entity and element the entry's attribute points at. A
 * switch then picks a join and the SQL expressions for entry id and name. These are substituted
 * into placeholders in the query template registered for this repository. Collection and business
 * parameters are added, the query runs, and for the AvailableOrgStructureLevel source the rows are
 * filtered on a computed IsValid column. Both getData overloads return that result after narrowing
 * it by addressation.
 */
package mobile.touch.repository.survey;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.service.CheckAddressationManager;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Keeps no state of its own beyond the identity passed to the base class, so each call rebuilds
 * the SQL from the registered template.
 */
public class SurveyEntryManyFromManyListRepository extends GenericDataDbRepository
{
    /**
     * Reads only the first row. Because of the LEFT JOIN, a definition whose EntityElementId
     * matches no attribute still returns a row with null source columns.
     */
    private static final String GetEntityIdAndElementIdQuery =
            "SELECT \n" +
            "atrb.ValuesFromEntityId AS ValuesFromEntityId, \n" +
            "atrb.ValuesFromEntityElementId AS ValuesFromEntityElementId \n" +
            "FROM dbo_SurveySectionEntryDefinition sursed \n" +
            "LEFT JOIN dbo_Attribute atrb on atrb.AttributeId = sursed.EntityElementId \n" +
            "WHERE \n" +
            "sursed.SurveySectionEntryDefinitionId = @SurveySectionEntryDefinitionId";

    /**
     * Used in the per-level AvailableOrgStructureLevel branch, where ose is the left-joined
     * OrgStructureEntryVV view. An entry with no match there has a null condition and gets 0.
     */
    private static final String IsValid = ", case when ose.OrgStructureEntryId then 1 else 0 end as IsValid";
    /**
     * In the element id -1 branch, validity is computed inside the __pr subquery, so only the
     * column is passed through.
     */
    private static final String IsValidAllOsl = ", __pr.IsValid as IsValid";
    /**
     * Placeholder tokens that the SalesPromotionDefinition branch writes into the template. They
     * are replaced at the end by availabilityMapping and actionDefinitionMapping, which default to
     * NULL. So ifnull(NULL, atreb.AvailableRuleId) falls back to the template's own rule id.
     */
    private static final String AvailableRuleIdMapping = "#availableRuleIdMapping#";
    private static final String ActionDefinitionAvailabilityIdMapping = "#actionDefinitionAvailabilityId#";

    public SurveyEntryManyFromManyListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Delegates with no sort or filter managers.
        return this.getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
            SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        // Narrowing by addressation runs after prepareQueryParameters, so it sees rows already
        // reduced by the IsValid filter.
        Data data = this.prepareQueryParameters(this.getIdentity(), entityData);
        CheckAddressationManager.narrowDataTableToAddressation(null, data.getData(), this.getIdentity(), true);
        return data;
    }

    @Nullable
    private Pair<Integer, Integer> getEntityIdAndElementId(Integer surveySectionEntryDefinitionId) throws Exception
    {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

        dbQuery.setQueryTemplate(GetEntityIdAndElementIdQuery);
        dbQuery.addSingleParameter("@SurveySectionEntryDefinitionId", DbType.Integer, surveySectionEntryDefinitionId);

        DbManager dbManager =  DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();

        IDataReader dataReader = dbConnector.executeReader(dbQuery);
        Pair<Integer, Integer> data = null;

        try
        {
            // The reader is closed in the finally block even if reading a column throws.
            if (dataReader.nextResult())
            {
                Integer entityId = dataReader.getInt32(0);
                Integer entityElementId = dataReader.getInt32(1);

                data = new Pair<Integer, Integer>(entityId, entityElementId);
            }
        }
        finally
        {
            dataReader.close();
        }

        return data;
    }

    /**
     * Preconditions are a non-null identity and a query registered under its id. The entity data
     * must also hold an Integer under "Id" for the SurveySectionEntryDefinition entity, because
     * the cast fails on any other type.
     */
    private Data prepareQueryParameters(RepositoryIdentity repositoryIdentity, EntityData entityData) throws Exception
    {
        if (repositoryIdentity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(repositoryIdentity.getId());

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        Entity entity = EntityType.SurveySectionEntryDefinition.getEntity();
        Integer surveySectionEntryDefinitionId = (Integer)entityData.getValue(entity, "Id");

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();

        // The literal NULL defaults mean that, with no lookup row or an unlisted source type, the
        // template becomes e.g. "select NULL as ..." with an empty #joins#, and it still parses.
        String entryIdMapping = "NULL";
        String nameMapping = "NULL";
        String availabilityMapping = "NULL";
        String actionDefinitionMapping = "NULL";
        String isValidName = null;

        StringBuilder joinsBuilder = new StringBuilder();

        Pair<Integer, Integer> info = this.getEntityIdAndElementId(surveySectionEntryDefinitionId);

        if (info != null)
        {
            Integer entityId = info.first;
            Integer entityElementId = info.second;

            EntityType type = EntityType.getType(entityId);

            // Source types without a case keep the NULL defaults and add no join.
            switch (type)
            {
                case OrgStructureLevel:
                {
                    // Each join tests atrb.ValuesFromEntityId, so the registered template must
                    // expose the attribute row under the alias atrb.
                    joinsBuilder.append("\n")
                            .append(" left outer join dbo_OrgStructureEntry ose on atrb.ValuesFromEntityId = 4 and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId ");

                    entryIdMapping = "ose.OrgStructureEntryId";
                    nameMapping = "ose.Name";

                    break;
                }
                case PartyRoleType:
                {
                    joinsBuilder.append("\n")
                            .append(" left join dbo_PartyRole pr on atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId ");

                    entryIdMapping = "pr.PartyRoleId";
                    nameMapping = "pr.Name";

                    break;
                }
                case StatusWorkflowDefinition:
                {
                    joinsBuilder.append("\n")
                            .append(" left join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId ");

                    entryIdMapping = "s.StatusId";
                    nameMapping = "s.Name";

                    break;
                }
                case Product:
                {
                    joinsBuilder.append("\n")
                            .append(" left join dbo_Product p on atrb.ValuesFromEntityId = 82 and p.ProductTypeId = atrb.ValuesFromEntityElementId ");

                    entryIdMapping = "p.ProductId";
                    nameMapping = "p.Name";

                    break;
                }
                case Unit:
                {
                    // Unlike most cases, the Unit join has no element condition, so every unit row
                    // becomes an option.
                    joinsBuilder.append("\n")
                            .append(" left join dbo_Unit u on atrb.ValuesFromEntityId = 85 ");

                    entryIdMapping = "u.UnitId";
                    nameMapping = "u.Name";

                    break;
                }
                case TimePeriodType:
                {
                    // Like Unit, every time period type is joined regardless of the element id.
                    joinsBuilder.append("\n")
                            .append(" left join dbo_TimePeriodType tpt on atrb.ValuesFromEntityId = 159 ");

                    entryIdMapping = "tpt.TimePeriodTypeId";
                    nameMapping = "tpt.Name";

                    break;
                }
                case TimePeriod:
                {
                    joinsBuilder.append("\n")
                            .append(" left join dbo_TimePeriod tp on atrb.ValuesFromEntityId = 161 and tp.TimePeriodTypeId = atrb.ValuesFromEntityElementId ");

                    entryIdMapping = "tp.TimePeriodId";
                    // The name is built with SQL string concatenation, giving for example "2024 -
                    // Q1".
                    nameMapping = "tp.Year || ' - ' || tp.name";

                    break;
                }
                case SalesPromotionDefinition:
                {
                    // The schedule join is inner, so only promotions with a schedule covering
                    // today in local time remain. A null DateEnd is replaced by today, which makes
                    // it open-ended.
                    joinsBuilder.append("\n")
                            .append(" left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId ")
                            .append("\n")
                            .append(" join dbo_ActionDefinitionSchedule ads on ads.EntityId = 192 and ads.ActionDefinitionId = spd.SalesPromotionDefinitionId and (date('now','localtime') >= date(ads.DateStart) and date('now','localtime') <= date(ifnull(ads.DateEnd, date('now','localtime'))))");

                    entryIdMapping = "spd.SalesPromotionDefinitionId";
                    nameMapping = "spd.Name";
                    availabilityMapping = "spd.AvailabilityRuleSetId";
                    actionDefinitionMapping = "spd.ActionDefinitionAvailabilityId";

                    // Takes effect only if the template contains this exact text. The two tokens
                    // it inserts are resolved later by the shared replace calls.
                    queryStr = queryStr.replace("atreb.AvailableRuleId as AvailabilityRuleSetId", ActionDefinitionAvailabilityIdMapping + " as ActionDefinitionAvailabilityId, "
                            + "   ifnull(" + AvailableRuleIdMapping + ", atreb.AvailableRuleId) as AvailabilityRuleSetId");

                    break;
                }
                case TerritorialDivision:
                {
                    joinsBuilder.append("\n")
                        .append(" left join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId ");

                    entryIdMapping = "terr.TerritoryId";
                    nameMapping = "terr.Name";

                    break;
                }
                case AvailableOrgStructureLevel:
                {
                    // An element id of -1 switches from entries of one level to a subquery over
                    // party roles linked to application users.
                    if (entityElementId.equals(-1)) {

                        joinsBuilder.append("\n left outer join (select distinct pr.PartyRoleId as PartyRoleId, pr.Name as Name, ");
                        joinsBuilder.append("case when (osev.OrgStructureEntryId or osp.OrgStructurePermissionId is not null) and ((_anyOrgStructure.HasPermission is not null) or (_anyOrgStructure.HasPermission is null and pr.PartyRoleId =");

                        // The current user id is appended as an integer literal. A role row is
                        // valid when an org entry or permission matches, and either some
                        // permission row exists or the role is the current user's.
                        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

                        joinsBuilder.append(userId);
                        joinsBuilder.append("))  then 1 else 0 end as IsValid ");
                        joinsBuilder.append(" from dbo_PartyRole pr inner join dbo_PartyRoleType prt on prt.PartyRoleStereotypeId = 1 and pr.PartyRoleTypeId = prt.PartyRoleTypeId ");
                        joinsBuilder.append(" inner join dbo_AppUserInfo aui on aui.PartyRoleId = pr.PartyRoleId ");
                        joinsBuilder.append(" left outer join dbo_OrgStructureEntryVV osev on osev.OrgStructureEntryId = aui.OrgStructureEntryId1 or osev.OrgStructureEntryId = aui.OrgStructureEntryId2 or osev.OrgStructureEntryId = aui.OrgStructureEntryId3 or osev.OrgStructureEntryId = aui.OrgStructureEntryId4 or osev.OrgStructureEntryId = aui.OrgStructureEntryId5 ");
                        joinsBuilder.append(" left outer join dbo_OrgStructurePermission osp on osp.EntityId = 2 and osp.EntityElementId = pr.PartyRoleId ");
                        // Produces one row with HasPermission = 1 when the permission table is
                        // non-empty. Otherwise the left join leaves it null, and only the current
                        // user's role qualifies.
                        joinsBuilder.append(" left outer join (select 1 as HasPermission from dbo_OrgStructurePermission limit 1) as _anyOrgStructure ");
                        joinsBuilder.append(") as __pr ");
                        entryIdMapping = "__pr.PartyRoleId";
                        nameMapping = "__pr.Name";
                        isValidName = IsValidAllOsl;
                    }
                    else {

                        // oseAll supplies names for every entry of the level, while ose matches
                        // only entries present in the view. Entries missing from it therefore get
                        // a null entry id and IsValid 0.
                        joinsBuilder.append("\n left join dbo_OrgStructureEntry oseAll on atrb.ValuesFromEntityId = 811 and oseAll.OrgStructureLevelId = atrb.ValuesFromEntityElementId \n");
                        joinsBuilder.append(" left join dbo_OrgStructureEntryVV ose on atrb.ValuesFromEntityId = 811 and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = oseAll.OrgStructureEntryId ");

                        entryIdMapping = "ose.OrgStructureEntryId";
                        nameMapping = "oseAll.Name";
                        isValidName = IsValid;
                    }

                    break;
                }
            }
        }
        // String.replace substitutes every occurrence. The token replacements must follow the
        // SalesPromotionDefinition rewrite, which inserts those tokens.
        queryStr = queryStr.replace("#entryIdMapping#", entryIdMapping);
        queryStr = queryStr.replace("#nameMapping#", nameMapping);
        queryStr = queryStr.replace("#joins#", joinsBuilder.toString());
        queryStr = queryStr.replace(AvailableRuleIdMapping, availabilityMapping);
        queryStr = queryStr.replace(ActionDefinitionAvailabilityIdMapping, actionDefinitionMapping);

        if (null != isValidName) {
            // Only the AvailableOrgStructureLevel branches reach this, adding the IsValid column
            // that the later row filter depends on.
            queryStr = queryStr.replace("/*isValid*/", isValidName);
        }

        // Collection parameters are expanded in the SQL text before the final template is set on
        // the query.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);

        dbQuery.setQueryTemplate(queryStr);

        // Scalar parameter values are attached after the text is fixed, so placeholders in the
        // template must match the names the creator produces.
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);

        DbManager dbManager =  DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();

        DataTable dataTable = dbConnector.executeDataTable(dbQuery);
        // The IsValid filter below runs on the same dataTable after it has been wrapped in Data,
        // so the returned object is built before filtering.
        Data data = new Data(dataTable);
        // Keep only the rows the user is allowed to choose
        if (null != isValidName){
            dataTable.getRows().filter("IsValid", FilterOperation.IsEqualTo, new FilterValue("1"), null);
        }

        return data;
    }
}
