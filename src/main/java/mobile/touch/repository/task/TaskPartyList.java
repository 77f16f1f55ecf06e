/*
 * Lists party roles that satisfy an action definition availability (addressation) definition, and
 * answers whether one party role or user is addressed. Every entry point sets per-call state in
 * fields (user, check date, flags), then funnels into the core findAvailabilityList. That method
 * reads the definition's groups, which are cached in AddressationCollectionCache, and lets the
 * base class build condition fragments. It then assembles one SQL text from SourceQuery, join and
 * where fragments and placeholder replacements, and runs it through the shared connector. getData
 * first fills three builders from query hooks, RAO, task restrictions and target profiles, and
 * turns the rows into a DataTable. Because state lives in fields and clearFields resets it
 * afterwards, calls on one instance must not overlap.
 */
package mobile.touch.repository.task;

import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mobile.touch.controls.rao.RAOManager;
import mobile.touch.domain.AddressationCollectionCache;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.actiondefinitionavailability.ActionDefinitionAvailability;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityGroupElement;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityResult;
import mobile.touch.domain.entity.target.TargetProfileRepository;
import mobile.touch.repository.AvailabilityBaseRepository;
import mobile.touch.repository.actionschema.ActionSchemaFilterListRepository;
import mobile.touch.repository.target.TargetRepository;
import mobile.touch.service.CheckAddressationManager;
import mobile.touch.service.LackActivityService;

import neon.core.QueryHook;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Klasa repozytorium listy PartyRole dla danego taska.
 */
public class TaskPartyList extends AvailabilityBaseRepository {

    /**
     * Positions in each row array built by createRowContent and in the ordinal table built by
     * createIndexTableDynamicQuery. Indexes 0 to 22 follow the column order of SourceQuery and of
     * createColumns, so these constants, the select list and the DataTable columns must change
     * together.
     */
    private static final int PartyIdIndex = 0;

    public static final int PartyRoleIdIndex = 1;

    public static final int NameIndex = 2;

    public static final int AddressIndex = 3;

    public static final int PartyRoleTypeIdIndex = 4;

    private static final int PartyRoleTypeNameIndex = 5;

    private static final int CityIndex = 6;

    private static final int StreetIndex = 7;

    private static final int HouseNumberIndex = 8;

    private static final int PostalCodeIndex = 9;

    private static final int WebPageIndex = 10;

    private static final int TelecomIndex = 11;

    private static final int EmailIndex = 12;

    private static final int WarningIconIdIndex = 13;

    private static final int ToVisit = 14;

    private static final int ShortName = 15;

    private static final int CountyIndex = 16;

    private static final int SubprovinceIndex = 17;

    private static final int ProvinceIndex = 18;

    private static final int CountryIndex = 19;

    private static final int AccessoryIconId = 20;

    private static final int StatusNameIndex = 21;

    private static final int RowStyleId = 22;

    /**
     * Hook alias columns start here. With k alias columns from the action schema and dynamic
     * column hooks, the index table is 23 + k wide; for example, 2 aliases give 25 entries, at
     * positions 23 and 24.
     */
    private static final int FirstDynamicColumnIndex = 23;

    /**
     * Value names read from the Task entity in narrowEntities; both must be present before the
     * owner restriction is considered.
     */
    private static final String OwnerIdMapping = "OwnerId";

    private static final String RestrictPartyRolesMapping = "RestrictPartyRoles";

    private static final String SelectUnconditionalQuery = "select \n" +
            "    acdag.ActionDefinitionAvailabilityGroupId\n" +
            "from \n" +
            "    dbo_ActionDefinitionAvailabilityGroup acdag\n" +
            "where \n" +
            "    acdag.ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId\n" +
            "    and (acdag.SatisfyConditions = 1 or @ConcernsUser = 1 or @IgnoreSatisfyConditions = 1)\n" +
            "    and exists(\n" +
            "                select \n" +
            "                    1 \n" +
            "                from \n" +
            "                    dbo_ActionDefinitionAvailabilityGroupElement acdage \n" +
            "                where \n" +
            "                    acdag.ActionDefinitionAvailabilityGroupId = acdage.ActionDefinitionAvailabilityGroupId \n" +
            "                    and (acdage.ConcernsUser = @ConcernsUser or @IgnoreSatisfyConditions = 1)\n" +
            "                )\n";

    /**
     * Reads the definition's Type; addWhereNarrowByType and setupDynamicQuery cache the answer per
     * id in AddressationCollectionCache and react only to Types 1 and 2.
     */
    private static final String ActionDefinitionAvailabilityTypeConditionsQuery = "SELECT Type FROM dbo_ActionDefinitionAvailability WHERE ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId";

    /**
     * Concatenates the FeatureValueId of every non-user element into one comma-separated string,
     * and only for definitions of Type 1. performWhenFixedPartyRoles pastes that string verbatim
     * into an IN list on pr.partyRoleId.
     */
    private static final String ActionDefinitionAvailabilityTypeFixedPartyRoleIdsQuery = "SELECT Group_Concat(adage.FeatureValueId) \n" +
            "FROM dbo_ActionDefinitionAvailability ada \n" +
            "JOIN dbo_ActionDefinitionAvailabilityGroup adag ON adag.ActionDefinitionAvailabilityId = ada.ActionDefinitionAvailabilityId \n" +
            "JOIN dbo_ActionDefinitionAvailabilityGroupElement adage ON adage.ActionDefinitionAvailabilityGroupId = adag.ActionDefinitionAvailabilityGroupId \n" +
            "WHERE \n" +
            "ada.ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId \n" +
            "AND adage.ConcernsUser = 0 AND ada.Type = 1";

    /**
     * Join fragment for Type 2 definitions. The id is inserted by textual replacement of
     * #ActionDefinitionAvailabilityId#, not bound as a parameter. The adage join has no ON clause;
     * its linking condition lives in ActionDefinitionAvailabilityTypeFixedAttributeWhereQuery, so
     * the two fragments must always be applied together.
     */
    private static final String ActionDefinitionAvailabilityTypeFixedAttributeJoinQuery = " inner join dbo_ActionDefinitionAvailability ada on ada.ActionDefinitionAvailabilityId = #ActionDefinitionAvailabilityId# \n" +
            " inner join dbo_ActionDefinitionAvailabilityGroup adag on adag.ActionDefinitionAvailabilityId = ada.ActionDefinitionAvailabilityId and ada.Type = 2 \n" +
            " inner join dbo_ActionDefinitionAvailabilityGroupElement adage INDEXED BY idx1_dbo_ActionDefinitionAvailabilityGroupElement \n";

    /**
     * Keeps a party role only when no attribute requirement for its role type is unmet. The inner
     * query counts the distinct required attributes (FeatureCount) and the distinct attributes of
     * this role with a matching value (ValueCount); the match test depends on
     * AttributeValueTypeId. For example, 3 required attributes with only 2 matched gives 3 > 2, so
     * the not exists fails and the row is dropped.
     */
    private static final String ActionDefinitionAvailabilityTypeFixedAttributeWhereQuery = "adage.ActionDefinitionAvailabilityGroupId = adag.ActionDefinitionAvailabilityGroupId and adage.ConcernsUser = 0 and adage.EntityId = 34 and adage.EntityElementId = pr.PartyRoleTypeId \n" +
            "and not exists \n" +
            "( \n" +
            "	select 1 \n" +
            "	from ( \n" +
            "		select \n" +
            "			count(distinct adage2.FeatureEntityElementId) as FeatureCount, \n" +
            "			count(distinct atrvbiz2.AttributeId) as ValueCount \n" +
            "		from \n" +
            "			dbo_ActionDefinitionAvailability ada2 \n" +
            "			inner join dbo_ActionDefinitionAvailabilityGroup adag2 on adag2.ActionDefinitionAvailabilityId = ada2.ActionDefinitionAvailabilityId \n" +
            "			inner join dbo_ActionDefinitionAvailabilityGroupElement adage2 INDEXED BY idx1_dbo_ActionDefinitionAvailabilityGroupElement on \n" +
            "				adage2.ActionDefinitionAvailabilityGroupId = adag2.ActionDefinitionAvailabilityGroupId and \n" +
            "				adage2.ConcernsUser = 0 and \n" +
            "				adage2.EntityId = 34 and \n" +
            "				adage2.EntityElementId = pr.PartyRoleTypeId \n" +
            "				and adage2.FeatureEntityId = 15 \n" +
            "			inner join dbo_Attribute atrb2 on atrb2.AttributeId = adage2.FeatureEntityElementId \n" +
            "			left join dbo_AttributeValue atrvbiz2 INDEXED BY idx0_dbo_AttributeValue on \n" +
            "				atrvbiz2.EntityId = 33 and \n" +
            "				atrvbiz2.EntityElementId = pr.partyRoleId and \n" +
            "				atrvbiz2.AttributeId = atrb2.AttributeId and \n" +
            "				(case \n" +
            "					when atrb2.AttributeValueTypeId = 5 then atrvbiz2.AttributeEntryId = adage2.FeatureValueId \n" +
            "					when atrb2.AttributeValueTypeId = 6 then atrvbiz2.value = 1 and atrvbiz2.attributeEntryId = adage2.FeatureValueId \n" +
            "					else atrvbiz2.value = adage2.FeatureValueId \n" +
            "				end) \n" +
            "		where \n" +
            "			ada2.ActionDefinitionAvailabilityId = #ActionDefinitionAvailabilityId# \n" +
            "			and ada2.Type = 2 \n" +
            "		) x \n" +
            "	where x.FeatureCount > x.ValueCount \n" +
            ") \n";

    private static final String SelectUserAddresationQuery = "select " +
            "	gr.ActionDefinitionAvailabilityGroupId as ActionDefinitionAvailabilityGroupId, " +
            "	(case when ile > 0 then (case when acdage.ActionDefinitionAvailabilityGroupId is not null then 1 else 0 end) else 1 end) as SatisfyConditions from ( " +
            "	select " +
            "		acdag.ActionDefinitionAvailabilityGroupId, " +
            "		count(acdage.ActionDefinitionAvailabilityGroupId) as ile " +
            "	from " +
            "		dbo_ActionDefinitionAvailabilityGroup acdag " +
            "		inner join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = acdag.ActionDefinitionAvailabilityGroupId and acdage.EntityId = 34 " +
            "			and acdage.ConcernsUser = 1 and acdage.EntityElementId = @UserRoleTypeId and acdage.FeatureEntityId is null and acdage.FeatureEntityElementId is null " +
            "	where " +
            "		acdag.ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId " +
            "	group by acdag.ActionDefinitionAvailabilityGroupId " +
            ") gr " +
            "	left join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = gr.ActionDefinitionAvailabilityGroupId " +
            "		and acdage.EntityId = 34 and acdage.ConcernsUser = 1 and acdage.EntityElementId = @UserRoleTypeId and acdage.FeatureEntityId is null " +
            "		and acdage.FeatureEntityElementId is null and (acdage.FeatureValueId is null or acdage.FeatureValueId = @UserId) " +
            "union " +
            "select " +
            "	gr.ActionDefinitionAvailabilityGroupId as ActionDefinitionAvailabilityGroupId, " +
            "	case when sum(case when ile > 0 then (case when aui.PartyRoleId is not null then 1 else 0 end) else 1 end) > 0 then 1 else 0 end as SatisfyConditions " +
            "from ( " +
            "	select " +
            "		acdag.ActionDefinitionAvailabilityGroupId, " +
            "		count(acdage.ActionDefinitionAvailabilityGroupId) as ile " +
            "	from " +
            "		dbo_ActionDefinitionAvailabilityGroup acdag " +
            "		inner join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = acdag.ActionDefinitionAvailabilityGroupId " +
            "			and acdage.EntityId = 34 and acdage.EntityElementId = @UserRoleTypeId and acdage.FeatureEntityId = 3 and acdage.ConcernsUser = 1 " +
            "	where " +
            "		acdag.ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId " +
            "	group by acdag.ActionDefinitionAvailabilityGroupId " +
            ") gr " +
            "	left outer join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = gr.ActionDefinitionAvailabilityGroupId " +
            "	and acdage.EntityId = 34 and acdage.EntityElementId = @UserRoleTypeId and acdage.FeatureEntityId = 3 and acdage.ConcernsUser = 1 " +
            "	left join dbo_AppUserInfo aui on aui.PartyRoleId = @UserId and " +
            "	( " +
            "		aui.OrgStructureEntryId1 = acdage.FeatureValueId or aui.OrgStructureEntryId2 = acdage.FeatureValueId or aui.OrgStructureEntryId3 = acdage.FeatureValueId " +
            "		or aui.OrgStructureEntryId4 = acdage.FeatureValueId or aui.OrgStructureEntryId5 = acdage.FeatureValueId " +
            "	) " +
            "	group by gr.ActionDefinitionAvailabilityGroupId " +
            "union " +
            "select " +
            "	gr.ActionDefinitionAvailabilityGroupId as ActionDefinitionAvailabilityGroupId, " +
            "	(case when ile > 0 then (case when acdage.ActionDefinitionAvailabilityGroupElementId is not null then 1 else 0 end) else 1 end) as SatisfyConditions from ( " +
            "	select " +
            "		acdag.ActionDefinitionAvailabilityGroupId,acdage.FeatureEntityElementId, " +
            "		count(acdage.ActionDefinitionAvailabilityGroupId) as ile " +
            "	from " +
            "		dbo_ActionDefinitionAvailabilityGroup acdag " +
            "		inner join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = acdag.ActionDefinitionAvailabilityGroupId " +
            "			and acdage.ConcernsUser = 1 and acdage.EntityId = 34 and acdage.EntityElementId = @UserRoleTypeId and acdage.FeatureEntityId = 15 " +
            "	where " +
            "		acdag.ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId " +
            "	group by acdag.ActionDefinitionAvailabilityGroupId,acdage.FeatureEntityElementId " +
            ") gr " +
            "	left outer join dbo_Attribute atrb on atrb.AttributeId=gr.FeatureEntityElementId " +
            "	left outer join dbo_AttributeValue atrvbiz on atrvbiz.EntityId = 33 and atrvbiz.EntityElementId = @UserId and atrvbiz.AttributeId=atrb.AttributeId " +
            "	left outer join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = gr.ActionDefinitionAvailabilityGroupId " +
            "		and gr.FeatureEntityElementId=acdage.FeatureEntityElementId " +
            "		and acdage.ConcernsUser = 1 and acdage.EntityId = 34 and acdage.EntityElementId = @UserRoleTypeId and acdage.FeatureEntityId = 15 " +
            "		and (case when atrb.AttributeValueTypeId=5 then atrvbiz.attributeEntryId = acdage.FeatureValueId else atrvbiz.value = acdage.FeatureValueId end) " +
            "order by gr.ActionDefinitionAvailabilityGroupId ";

    private static final String NarrowPartyRolesToRelationshipQuery =
            "select ClientRoleId from \n" +
                    "dbo_PartyRelationship \n" +
                    "where SupplierRoleId = @userId \n" +
                    "and PartyRelationShipTypeId = 1 \n";

    /**
     * Loads every element of every group of one definition, together with the group flag and the
     * definition Type. Ordering by group id first keeps the elements of a group contiguous, which
     * the group-change test against _lastGroupId in setupDynamicQuery relies on.
     */
    private static final String SelectQuery = "select " +
            "	acdage.EntityId as EntityId, " +
            "	acdage.EntityElementId as EntityElementId, " +
            "	acdage.FeatureEntityId as FeatureEntityId, " +
            "	acdage.FeatureEntityElementId as FeatureEntityElementId, " +
            "	acdage.FeatureValueId as FeatureValueId, " +
            "	acdag.ActionDefinitionAvailabilityGroupId as ActionDefinitionAvailabilityGroupId, " +
            "	acdag.SatisfyConditions as SatisfyConditions, " +
            "	acdage.ConcernsUser as ConcernsUser, " +
            "	acda.Type as Type from " +
            "	dbo_ActionDefinitionAvailabilityGroup acdag \n" +
            "	inner join dbo_ActionDefinitionAvailabilityGroupElement acdage on acdage.ActionDefinitionAvailabilityGroupId = acdag.ActionDefinitionAvailabilityGroupId \n" +
            "	inner join dbo_ActionDefinitionAvailability acda on acda.ActionDefinitionAvailabilityId = acdag.ActionDefinitionAvailabilityId \n" +
            "where " +
            "	acdag.ActionDefinitionAvailabilityId = @ActionDefinitionAvailabilityId order by " +
            "	ActionDefinitionAvailabilityGroupId, " +
            "	EntityId, " +
            "	EntityElementId, " +
            "	FeatureEntityId, " +
            "	FeatureEntityElementId, " +
            "	FeatureValueId";
    /**
     * Definition-level flag; satisfyConditions() treats only the value 1 as true, and a missing
     * row or null as false.
     */
    private static final String SatisfyConditionsQuery = "select " +
            "	acda.SatisfyConditions from " +
            "	dbo_ActionDefinitionAvailability acda where " +
            "	acda.ActionDefinitionAvailabilityId = @actionDefinitionAvailabilityId ";

    private static final String SourcePartyTypeJoinQuery = " inner join dbo_PartyType pt on pt.PartyTypeId = p.PartyTypeId \n";

    private static final String SourceQuery = "select distinct p.PartyId as PartyId, pr.PartyRoleId as PartyRoleId, pr.Name as Name, pr.Address as Address, prt.PartyRoleTypeId as PartyRoleTypeId, prt.Name as PartyRoleTypeName, " +
            "pr.PrimaryAddressGeoCity as City, " +
            "pr.PrimaryAddressGeoStreet as Street, " +
            "pr.PrimaryAddressGeoHouseNumber as HouseNumber, " +
            "pr.PrimaryAddressGeoPostalCode as PostalCode, " +
            "pr.PrimaryAddressWebPage as WebPage, " +
            "pr.PrimaryAddressTelecom as Telecom, " +
            "pr.PrimaryAddressEmail as Email, " +
            "asa.WarningIconId as WarningIconId, " +
            "(case when asa.PartyRoleId is null then 0 else 1 end) as ToVisit, " +
            "pr.ShortName as ShortName, " +
            "pr.PrimaryAddressGeoCounty as County, " +
            "pr.PrimaryAddressGeoSubprovince as Subprovince, " +
            "pr.PrimaryAddressGeoProvince as province, " +
            "pr.PrimaryAddressGeoCountry as Country, " +
            "null AS AccessoryIconId, " +
            "dsn.Name as StatusName, #RowStyleId# as RowStyleId /*#featureColumn#*/ #columns# from dbo_Party p \n";

    private static final String SourcePartyRoleJoinQuery = " inner join dbo_PartyRole pr on pr.PartyId = p.PartyId \n";

    private static final String SourcePartyRoleTypeJoinQuery = " inner join dbo_PartyRoleType prt on pr.PartyRoleTypeId = prt.PartyRoleTypeId \n";

    private static final String SourceStatusJoinQuery = " inner join dbo_Status dsn on pr.StatusId = dsn.StatusId \n";

    /**
     * Alert rows supply WarningIconId and the ToVisit flag, which is 1 whenever an alert row
     * exists for the party role. findUserAvailabilityList replaces both expressions with null
     * because its forUser query never adds this join.
     */
    private static final String SourceActionSchemaAlert = " left outer join dbo_ActionSchemaAlert asa on pr.PartyRoleId = asa.PartyRoleId ";

    private static final String SourcePartyRelationshipJoinQuery = " left outer join dbo_PartyRelationship prs_t1 on prs_t1.ClientRoleId = pr.PartyRoleId  and prs_t1.SupplierRoleId = @UserId and prs_t1.PartyRelationshipTypeId = 1 ";

    /**
     * Added only for unconditional addressation. Its ON clause has no user filter; the filter is
     * applied in the where clause built by getUserRelationshipQuery.
     */
    private static final String SourcePartyRelationshipJoinQueryForUnconditionalProfile = " left outer join dbo_PartyRelationship prsup on prsup.ClientRoleId = pr.PartyRoleId ";

    private boolean _onlyCheckIfExists;

    /**
     * Entity handles used only as keys when reading values out of EntityData in getData and
     * getActionDefinitionAvailabilityId.
     */
    private Entity _communicationDefinitionEntity = EntityType.CommunicationDefinition.getEntity();

    private Entity _manyActivityDefinition =  EntityType.ManyActivityDefinition.getEntity();

    private Entity _promotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();

    private Entity _taskDefinitionEntity = EntityType.TaskDefinition.getEntity();

    /**
     * Connector taken once at construction and used for the main queries. The Type, fixed id and
     * SatisfyConditions lookups fetch their own connector from the same manager.
     */
    private IDbConnector _connector = DataBaseManager.getInstance().getDbManager()
            .getDbConnector();

    /**
     * Set in getData from the action schema filter values. Its column aliases add DataTable
     * columns in createColumns and ordinal slots in createIndexTableDynamicQuery, in that order
     * and before the dynamic column hook.
     */
    private QueryHook _actionSchemaQueryHook;

    /**
     * Hook chosen by the request's component column layout definition id. Its aliases come after
     * those of the action schema hook in both the column list and the index table.
     */
    private QueryHook _dynamicColumnsQueryHook;

    /**
     * Party role that stays listable even when historical; getExcludeHistoricalQuery adds an
     * exception for it. getData fills it from Document, then Task, then Communication values.
     */
    private Integer _excludeHistoryExceptionPartyRoleId;

    /**
     * When set, the existence check collects a ValidFeatureEntityElementId from every row instead
     * of stopping at one row. setupDynamicQuery clears it when the definition has no RAO group,
     * and clearFields resets it after each query.
     */
    private EntityType _findValidElementsFromEntity;
    private String _featureColumns;

    /**
     * When true, findAvailabilityList turns the type filter "prt.PartyRoleTypeId <> 11" into "=
     * 11" in the final query text.
     */
    private boolean _selectUserTypeOnly;

    //region BuildQuery
    private StringBuilder _columnsBuilder;
    /**
     * The three builders, the first declared just above, collect fragments in getData that replace
     * #columns#, #joins# and #where#. Outside getData they may be null, and then the placeholders
     * become empty strings. Because #where# follows the other conditions, every fragment appended
     * to _whereBuilder starts with "and".
     */
    private StringBuilder _joinsBuilder;
    private StringBuilder _whereBuilder;
    //endregion

    /**
     * Konstruktor obiektu.
     *
     * @param identity Identyfikator repozytorium.
     * @throws Exception Wyjątek.
     */
    public TaskPartyList(RepositoryIdentity identity) throws Exception {
        super(identity);
    }

    /**
     * Does not set or reset the user, the check date or the user-conditions cache, so it runs with
     * whatever this instance currently holds.
     */
    public boolean checkAddressation(int actionDefinitionAvailabilityId, Integer partyRoleId)
            throws Exception {
        // checkIfExists is true, so the query gets LIMIT 1 and a non-empty list means the party
        // role is addressed.
        List<Object[]> adresation = findAvailabilityList(actionDefinitionAvailabilityId, partyRoleId, true, false, null);

        return adresation != null && !adresation.isEmpty();
    }

    /**
     * The null resolves to the Date overload, so this is a check with no date.
     */
    public boolean checkAddressation(int actionDefinitionAvailabilityId, Integer partyRoleId, Integer userId) throws Exception {
        return checkAddressation(actionDefinitionAvailabilityId, partyRoleId, userId, null);
    }

    public boolean checkAddressation(int actionDefinitionAvailabilityId, Integer partyRoleId, Integer userId, boolean checkOnlyLeftSide)
            throws Exception {
        return checkAddressation(actionDefinitionAvailabilityId, partyRoleId, userId, null, checkOnlyLeftSide);
    }

    /**
     * Sets user and date, then runs an existence check; checkOnlyLeftSide is passed on to the base
     * class through setupDynamicQuery and prepareQuery. The finally block clears the user, the
     * per-call fields and the user-conditions cache, so the next call on this instance starts
     * fresh even after an exception.
     */
    public boolean checkAddressation(int actionDefinitionAvailabilityId, Integer partyRoleId, Integer userId, Date checkDate, boolean checkOnlyLeftSide) throws Exception {
        setUserId(userId);
        setCheckdate(checkDate);

        try {
            List<Object[]> adresation = findAvailabilityList(actionDefinitionAvailabilityId, partyRoleId, true, checkOnlyLeftSide, null);
            return adresation != null && !adresation.isEmpty();
        } finally {
            setUserId(null);
            clearFields();
            if (_auditedUserConditionsCache != null) {
                _auditedUserConditionsCache.clear();
                _auditedUserConditionsCache = null;
            }
        }
    }

    public boolean checkAddressation(int actionDefinitionAvailabilityId, Integer partyRoleId, Integer userId, Date checkDate) throws Exception {
        setUserId(userId);
        setCheckdate(checkDate);

        try {
            List<Object[]> adresation = findAvailabilityList(actionDefinitionAvailabilityId, partyRoleId, true, false, null);
            return adresation != null && !adresation.isEmpty();
        } finally {
            setUserId(null);
            clearFields();
            if (_auditedUserConditionsCache != null) {
                _auditedUserConditionsCache.clear();
                _auditedUserConditionsCache = null;
            }
        }
    }

    /**
     * With findValidElementsFromEntity set, each row returned carries one
     * ValidFeatureEntityElementId. Non-null ids become valid feature elements of the result. A
     * lone placeholder row (Object[1] holding null) adds nothing, yet still produces a result made
     * by new AvailabilityResult() rather than createNonValidResult.
     */
    public AvailabilityResult checkAddressation(int actionDefinitionAvailabilityId, Integer partyRoleId, Integer userId,
                                                Date checkDate, EntityType findValidElementsFromEntity) throws Exception {
        setUserId(userId);
        setCheckdate(checkDate);

        try {
            List<Object[]> adresation = findAvailabilityList(actionDefinitionAvailabilityId, partyRoleId, true, false, findValidElementsFromEntity);
            if (adresation == null || adresation.isEmpty()) {
                return AvailabilityResult.createNonValidResult();
            } else {
                AvailabilityResult result = new AvailabilityResult();
                for (Object[] item : adresation) {
                    if (item[0] != null) {
                        result.addValidFeatureElement((Integer) item[0]);
                    }
                }
                return result;
            }
        } finally {
            setUserId(null);
            clearFields();
            if (_auditedUserConditionsCache != null) {
                _auditedUserConditionsCache.clear();
                _auditedUserConditionsCache = null;
            }
        }
    }

    /**
     * Pobiera listę PartyRole spełniających warunki adresacji.
     *
     * @param actionDefinitionAvailabilityId Id definicji adresacji.
     * @param partyRoleIdParameter           Id PartyRole, do którego zawężana jest lista (jeśli podany i różny od userId).
     * @param checkIfExists                  Czy sprawdzić jedynie istnienie elementów.
     * @param userId                         Id użytkownika.
     * @return Lista wierszy PartyRole.
     * @throws Exception Wyjątek.
     */
    public List<Object[]> findAvailabilityList(int actionDefinitionAvailabilityId, Integer partyRoleIdParameter, boolean checkIfExists,
                                               Integer userId) throws Exception {
        return findAvailabilityList(actionDefinitionAvailabilityId, partyRoleIdParameter, checkIfExists, userId, null);
    }

    /**
     * Sets user and date around the core call and drops the user-conditions cache afterwards. It
     * returns a fresh empty list rather than null.
     */
    public List<Object[]> findAvailabilityList(int actionDefinitionAvailabilityId, Integer partyRoleIdParameter, boolean checkIfExists,
                                               Integer userId, Date checkDate) throws Exception {
        List<Object[]> result = null;
        setUserId(userId);
        setCheckdate(checkDate);
        try {
            List<Object[]> adresation = findAvailabilityList(actionDefinitionAvailabilityId, partyRoleIdParameter, checkIfExists, false, null);
            if (adresation != null) {
                result = adresation;
            }
        } finally {
            setUserId(null);
            if (_auditedUserConditionsCache != null) {
                _auditedUserConditionsCache.clear();
                _auditedUserConditionsCache = null;
            }
        }
        return result != null ? result : new ArrayList<Object[]>(0);
    }

    /**
     * Core query path, and the order of its steps matters. The user cache is loaded before
     * setupDynamicQuery, which reads it. The party role filter is set before buildDynamicQuery
     * appends it. closeLastType runs after all group elements are processed and before the query
     * text is assembled.
     */
    public List<Object[]> findAvailabilityList(int actionDefinitionAvailabilityId, Integer partyRoleIdParameter, boolean checkIfExists,
                                               boolean checkOnyLeftSide, EntityType findValidElementsFromEntity) throws Exception {
        _findValidElementsFromEntity = findValidElementsFromEntity;
        _onlyCheckIfExists = checkIfExists;

        // _dynamicQuery is a reused field, so it is emptied first; otherwise a second call would
        // append to the previous query text.
        _dynamicQuery.setLength(0);

        // The user-conditions cache exists only when a user id was set; setupDynamicQuery falls
        // back to building per-element conditions when it is null.
        if (_userId != null) {
            loadUserConditionsCache(actionDefinitionAvailabilityId);
        }
        setupPartyRoleIdParameter(partyRoleIdParameter);

        // Ustawienie, czy możliwe jest jeszcze rozbudowanie tego zapytania o kolejne elementy z ActionDefinitionAvailability
        boolean isConditionalAddressation = !checkIfAddresationIsUnconditional(actionDefinitionAvailabilityId, false, _userId != null);
        // In the pair, first means a PartyRoleType element made the addressation conditional, and
        // second means the party role query should still run.
        Pair<Boolean, Boolean> isConditionalAddressationInfo = new Pair<Boolean, Boolean>(isConditionalAddressation, true);
        if (isConditionalAddressation) {
            isConditionalAddressationInfo = setupDynamicQuery(actionDefinitionAvailabilityId, isConditionalAddressationInfo, checkOnyLeftSide, false);
        }
        boolean processOtherElements = isConditionalAddressationInfo.second;

        closeLastType();

        String joins = "";
        StringBuilder where = new StringBuilder("");

        if (processOtherElements) {
            // For unconditional addressation, only party role types with
            // IsIncludedInActionAvailability = 1 are listed. The filter is placed in front of the
            // hook's where clause, if any.
            if (!isConditionalAddressationInfo.first) {
                where.append(" prt.IsIncludedInActionAvailability = 1");
            }
            // The hook's join clause replaces the empty joins string. Its where clause is joined
            // with "and" only when both sides are non-empty, so a hook with an empty where adds
            // nothing.
            if (_queryHook != null) {
                joins = _queryHook.getJoinClause();
                if (!(where.toString().isEmpty()) && !(_queryHook.getWhereClause().isEmpty())) {
                    where.append(" and ");
                }
                where.append(_queryHook.getWhereClause());
            }
            // Appends the Type 1 fixed id list or the Type 2 attribute condition. For Type 2 it
            // also adds a join to the base conditions, so it must run before buildDynamicQuery.
            addWhereNarrowByType(where, actionDefinitionAvailabilityId);
        }

        String correctWhere = where.toString();

        // forUser false selects the full variant with alert and relationship joins;
        // isConditionalAddressation decides whether the unconditional user relationship join and
        // filter are added.
        buildDynamicQuery(joins, correctWhere, false, isConditionalAddressation);
        List<Object[]> availibilityList = new ArrayList<Object[]>();

        boolean satisfyConditions = satisfyConditions(actionDefinitionAvailabilityId);

        // The query runs only when processing may continue and either a user is known or the
        // definition flag is 1. For example, with no user and SatisfyConditions 0, the list stays
        // empty without touching the party role tables.
        if (processOtherElements && (_userId != null || satisfyConditions)) {
            DbExecuteSingleQuery queryDynamic = new DbExecuteSingleQuery();
            String query = _dynamicQuery.toString();
            if (_selectUserTypeOnly) {
                query = query.replace("prt.PartyRoleTypeId <> 11", "prt.PartyRoleTypeId = 11");
            }

            // Placeholders are replaced by plain text substitution; a null builder leaves an empty
            // string in place of each.
            String columnsQuery = _columnsBuilder == null ? "" : _columnsBuilder.toString();
            query = query.replace("#columns#", columnsQuery);

            String joinsQuery = _joinsBuilder == null ? "" : _joinsBuilder.toString();
            query = query.replace("#joins#", joinsQuery);

            String whereQuery = _whereBuilder == null ? "" : _whereBuilder.toString();
            query = query.replace("#where#", whereQuery);
            List<DbParameter> parameterList = new ArrayList<DbParameter>();
            // An existence check needs no row style and omits the @UserId relationship join, so no
            // parameter is bound. A full list binds @UserId for that join and marks rows with
            // IsInAreaAssignment = 1 with style 1.
            if (checkIfExists) {
                query = query.replace("#RowStyleId#", "null");
            } else {
                DbParameterSingleValue userIdParameter = new DbParameterSingleValue("@UserId", DbType.Integer, getUserId());
                parameterList.add(userIdParameter);

                query = query.replace("#RowStyleId#", "case when pr.IsInAreaAssignment = 1 then 1 else null end");
            }

            // Warning and accessory icon rewriting by RAOManager applies only to list queries that
            // are not narrowed to one party role.
            if (_partyRoleIdParameter.length() == 0) {
                RAOManager raoManager = RAOManager.getInstance();
                query = raoManager.setupWarningIcon(query, true);
                query = raoManager.setupAccessoryIcon(query);
            }

            queryDynamic.setParameterList(parameterList);

            // One row suffices for an existence check or a single party role, unless valid feature
            // elements are collected, because then every row contributes an id. The contains test
            // keeps the limit from being added twice.
            if ((checkIfExists || _partyRoleIdParameter.length() > 0) && _findValidElementsFromEntity == null) {
                if (!query.contains(" LIMIT 1")) {
                    StringBuilder addLimit = new StringBuilder(query);
                    query = addLimit.append(" LIMIT 1").toString();
                }
            }

            queryDynamic.setQueryTemplate(query);

            // The reader is closed in finally, even when reading the rows throws.
            IDataReader readerDynamic = _connector.executeReader(queryDynamic);
            try {
            boolean hasRows = false;
            // Existence check: with feature collection, every non-null ValidFeatureEntityElementId
            // becomes a one-element row; otherwise only whether a first row exists matters.
            if (checkIfExists) {
                if (_findValidElementsFromEntity != null) {
                    int validFeatureEntityElementIdOrdinal = readerDynamic.getOrdinal("ValidFeatureEntityElementId");
                    while (readerDynamic.nextResult()) {
                        hasRows = true;
                        Integer validFeatureEntityElementId = readerDynamic.getNInt32(validFeatureEntityElementIdOrdinal);
                        if (validFeatureEntityElementId != null) {
                            availibilityList.add(new Object[]{validFeatureEntityElementId});
                        }
                    }
                } else {
                    hasRows = readerDynamic.nextResult();
                }
                // Marks "found" when rows exist but no feature id was collected, so callers see a
                // non-empty list.
                if (hasRows && availibilityList.isEmpty()) {
                    availibilityList.add(new Object[1]);
                }
            } else {
                // The ordinal table must be built before reading, since row width and hook columns
                // depend on the reader's fields.
                int[] indexTableDynamicQuery = createIndexTableDynamicQuery(readerDynamic);
                readPartyRoleCollection(availibilityList, readerDynamic, indexTableDynamicQuery);
            }
            } finally {
                readerDynamic.close();
            }
        } else {
            availibilityList.clear();
        }

        // An unconditional definition whose flag is 1 counts as addressed in an existence check
        // even when the query returned no party role, or was never run.
        if (checkIfExists && !isConditionalAddressation && availibilityList.isEmpty() && satisfyConditions) {
            availibilityList.add(new Object[1]);
        }

        // Resets the per-call fields on the normal path; the public wrappers also call it in their
        // finally blocks.
        clearFields();

        return availibilityList;
    }

    /**
     * Pobiera listę PartyRole spełniających warunki adresacji.
     *
     * @param actionDefinitionAvailabilityId Id definicji adresacji.
     * @param partyRoleIdParameter           Id PartyRole, do którego zawężana jest lista.
     * @return Lista wierszy PartyRole.
     * @throws Exception Wyjątek.
     */
    public List<Object[]> findAvailabilityList(Integer actionDefinitionAvailabilityId, Integer partyRoleIdParameter) throws Exception {
        return findAvailabilityList(actionDefinitionAvailabilityId, partyRoleIdParameter, false, false, null);
    }

    /**
     * Pobiera listę PartyRole spełniających warunki adresacji, z dodatkowym hookiem zapytania.
     *
     * @param actionDefinitionAvailabilityId Id definicji adresacji.
     * @param partyRoleIdParameter           Id PartyRole, do którego zawężana jest lista.
     * @param queryHook                      Hook rozszerzający zapytanie.
     * @return Lista wierszy PartyRole.
     * @throws Exception Wyjątek.
     */
    public List<Object[]> findAvailabilityList(Integer actionDefinitionAvailabilityId, Integer partyRoleIdParameter
            , QueryHook queryHook) throws Exception {
        // The hook is stored in a field, and the core overload reads it when building the where
        // clause.
        _queryHook = queryHook;
        return findAvailabilityList(actionDefinitionAvailabilityId, partyRoleIdParameter, false, false, null);
    }

    /**
     * With userTypeOnly false, the two-argument overload receives userId as the party role filter;
     * setupPartyRoleIdParameter drops that filter when it equals the current user id. The flag
     * stays set on the instance and also affects later findAvailabilityList calls.
     */
    public List<Object[]> findAvailabilityList(int actionDefinitionAvailabilityId, int userId, boolean userTypeOnly) throws Exception {
        List<Object[]> availibilityList;
        this.setSelectUserTypeOnly(userTypeOnly);
        if (userTypeOnly) {
            availibilityList = findUserAvailabilityList(actionDefinitionAvailabilityId);
        } else {
            availibilityList = findAvailabilityList(actionDefinitionAvailabilityId, userId);
        }

        return availibilityList;
    }

    /**
     * Lists party roles of type 11 through the forUser query variant. Here conditionality is
     * tested with concernsUser true, and no user cache, satisfyConditions check or LIMIT is used.
     */
    public List<Object[]> findUserAvailabilityList(int actionDefinitionAvailabilityId) throws Exception {
        _dynamicQuery.setLength(0);

        // Ustawienie, czy możliwe jest jeszcze rozbudowanie tego zapytania o kolejne elementy z ActionDefinitionAvailability
        boolean isConditionalAddressation = !checkIfAddresationIsUnconditional(actionDefinitionAvailabilityId, true, false);

        Pair<Boolean, Boolean> isConditionalAddressationInfo = new Pair<Boolean, Boolean>(isConditionalAddressation, true);

        if (isConditionalAddressation) {
            isConditionalAddressationInfo = setupDynamicQuery(actionDefinitionAvailabilityId, isConditionalAddressationInfo, false, true);
        }

        boolean conditional = isConditionalAddressationInfo.first;
        boolean processOtherElements = isConditionalAddressationInfo.second;

        closeLastType();

        String joins = "";
        String where = "";
        
        buildDynamicQuery(joins, where, true, conditional);
        List<Object[]> availibilityList = new ArrayList<Object[]>();

        if (processOtherElements) {
            DbExecuteSingleQuery queryDynamic = new DbExecuteSingleQuery();
            // The alert-based expressions and the row style become null because the forUser query
            // has no alert join. Any "<> 11" type filter from the fragments is turned into "= 11".
            String query = _dynamicQuery.toString()
                    .replace("prt.PartyRoleTypeId <> 11", "prt.PartyRoleTypeId = 11")
                    .replace("asa.WarningIconId", "null")
                    .replace("(case when asa.PartyRoleId is null then 0 else 1 end)", "null")
                    .replace("#RowStyleId#", "null");


            String columnsQuery = _columnsBuilder == null ? "" : _columnsBuilder.toString();
            query = query.replace("#columns#", columnsQuery);

            String joinsQuery = _joinsBuilder == null ? "" : _joinsBuilder.toString();
            query = query.replace("#joins#", joinsQuery);

            // The forUser variant of buildDynamicQuery appends neither #joins# nor #where#, so
            // only #columns# can actually be replaced here.
            query = query.replace("#where#", _whereBuilder == null ? "" : _whereBuilder.toString());

            queryDynamic.setQueryTemplate(query);
            IDataReader readerDynamic = _connector.executeReader(queryDynamic);

            try {
                int[] indexTableDynamicQuery = createIndexTableDynamicQuery(readerDynamic);
                readPartyRoleCollection(availibilityList, readerDynamic, indexTableDynamicQuery);
            } finally {
                readerDynamic.close();
            }
        } else {
            availibilityList.clear();
        }

        clearFields();

        return availibilityList;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception {
        return getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception {
        // New builders on every call, so fragments from an earlier getData do not leak into this
        // one.
        _columnsBuilder = new StringBuilder();
        _joinsBuilder = new StringBuilder();
        _whereBuilder = new StringBuilder();

        // The action schema hook contributes columns with aliases and joins but no where clause;
        // its aliases later decide extra DataTable columns.
        Integer[] filterValues = ActionSchemaFilterListRepository.getActionSchemaFilterValues(entityData);
        if (filterValues != null) {
            _actionSchemaQueryHook = ActionSchemaFilterListRepository.createHook(filterValues);
            if (_actionSchemaQueryHook != null) {
                _columnsBuilder.append(_actionSchemaQueryHook.getColumnsWithAliases());
                _joinsBuilder.append(_actionSchemaQueryHook.getJoinClause());
            }
        }

        QueryHook lackActivityQueryHook = null;
        // The lack activity hook also filters rows through _whereBuilder. When it is present, a
        // customer profile filter is applied to the result list as well.
        filterValues = ActionSchemaFilterListRepository.getLackActivityFilterValues(entityData);
        if (filterValues != null) {
            lackActivityQueryHook = LackActivityService.createQueryHook(filterValues, false);
            if (lackActivityQueryHook != null) {
                _columnsBuilder.append(lackActivityQueryHook.getColumnsWithAliases());
                _joinsBuilder.append(lackActivityQueryHook.getJoinClause());
                _whereBuilder.append(lackActivityQueryHook.getWhereClause());
            }
        }

        // The party role comes from the task definition, or from the communication's customer when
        // that is null; when both are null the list is unrestricted and the RAO hook applies.
        Integer partyRoleIdParameter = (Integer) entityData.getEntityValueFromDataCollection("PartyRoleId", _taskDefinitionEntity);
        if (partyRoleIdParameter == null) {
            partyRoleIdParameter = (Integer) entityData.getEntityValueFromDataCollection("CustomerPartyRoleId", EntityType.Communication.getEntity());
        }
        RAOManager raoManager = RAOManager.getInstance();
        if (partyRoleIdParameter == null) {
            QueryHook RAOHook = raoManager.createHookForPartyRoleList(entityData);
            _joinsBuilder.append(RAOHook.getJoinClause());
            _whereBuilder.append(RAOHook.getWhereClause());
        }

        // This hook adds its columns without aliases here; createColumns and
        // createIndexTableDynamicQuery still read its aliases to map them.
        Integer sourceId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();
        if (sourceId != null) {
            _dynamicColumnsQueryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
            if (_dynamicColumnsQueryHook != null) {
                _columnsBuilder.append(_dynamicColumnsQueryHook.getColumns());
                _joinsBuilder.append(_dynamicColumnsQueryHook.getJoinClause());
            }
        }

        // Fallback order for the historical exception: Document ClientPartySummaryId, then Task
        // CustomerPartyRoleId, then Communication CustomerPartyRoleId.
        Entity _documentEntity = EntityType.Document.getEntity();
        _excludeHistoryExceptionPartyRoleId = (Integer) entityData.getEntityValueFromDataCollection("ClientPartySummaryId", _documentEntity);
        if (_excludeHistoryExceptionPartyRoleId == null) {
            Entity _taskEntity = EntityType.Task.getEntity();
            _excludeHistoryExceptionPartyRoleId = (Integer) entityData.getEntityValueFromDataCollection("CustomerPartyRoleId", _taskEntity);
        }
        if (_excludeHistoryExceptionPartyRoleId == null) {
            Entity _communicationEntity = EntityType.Communication.getEntity();
            _excludeHistoryExceptionPartyRoleId = (Integer) entityData.getEntityValueFromDataCollection("CustomerPartyRoleId", _communicationEntity);
        }

        narrowEntities(entityData);
        // jesli target, to narrow profilem
        Entity targetEntity = EntityType.Target.getEntity();

        // For a target template, the target profile's party roles of the current user are cut down
        // to those linked to that user by relationship type 1, and the result narrows the list.
        Integer targetTemplateId = (Integer) entityData.getEntityValueFromDataCollection("TargetTemplateId", targetEntity);
        if (targetTemplateId != null) {
            TargetRepository repo = new TargetRepository(null);
            Integer targetGroupSetId = repo.getTargetGroupSetForTargetTemplate(targetTemplateId);
            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            TargetProfileRepository targetProfileRepository = new TargetProfileRepository();

            Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(mobile.touch.domain.EntityType.PartyRole, targetGroupSetId, true, userId, true);
            targetProfileElements = narrowPartyRolesToRelationship(targetProfileElements, userId);

            // The OR term '-1' LIKE '%-1%' is true, so this clause lets every row through.
            if (targetProfileElements.isEmpty()) {
                _whereBuilder.append(" AND (',-1,' LIKE '%,' || pr.PartyRoleId || ',%' OR '-1' LIKE '%-1%')");
            } else {
                // For ids 5 and 7, the text is ',5,7,' LIKE '%%,' || pr.PartyRoleId || ',%%'. Role
                // 7 gives the pattern '%%,7,%%', which matches, while role 6 does not. The second
                // term matches only when the list itself contains -1.
                String clientIds = CSVUtil.collectionToString(targetProfileElements, true);
                StringBuilder whereClause = new StringBuilder();
                whereClause.append(" AND (',");
                whereClause.append(clientIds);
                whereClause.append(",' LIKE '%%,' || pr.PartyRoleId || ',%%' OR '");
                whereClause.append(clientIds);
                whereClause.append("' LIKE '%%-1%%')");
                _whereBuilder.append(whereClause);
            }
        }

        // The addressation id is searched in TaskDefinition, CommunicationDefinition,
        // ConsumerPromotionDefinition and ManyActivityDefinition, in that order.
        Integer actionDefinitionAvailabilityId = getActionDefinitionAvailabilityId(entityData);
        List<Object[]> availabilityList = findAvailabilityList(actionDefinitionAvailabilityId, partyRoleIdParameter);

        if (availabilityList == null) {
            throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b", "Nie odnaleziono encji PartyRole w żądanych danych", ContextType.Error));
        }

        // Only the lack activity filter supplies an id; with null,
        // getDataFromAvailabilityCollection loads every row.
        Integer filterActionDefinitionAvailabilityIdValue = null;
        if (lackActivityQueryHook != null) {
            filterActionDefinitionAvailabilityIdValue = LackActivityService.getActivityTypeActionDefinitionAvailabilityIdValue();
        }

        return getDataFromAvailabilityCollection(availabilityList, filterActionDefinitionAvailabilityIdValue);
    }

    public IData getData(ClientRequestInfo clientInformation,
                         EntityData entityData,
                         SortManager orders,
                         FilterManager filterManager,
                         QueryHook queryHook) throws Exception {
        // Stores the hook before delegating, so the where built in findAvailabilityList includes
        // it.
        _queryHook = queryHook;

        return getData(clientInformation, entityData, orders, filterManager);
    }

    public void setCheckdate(Date checkDate) {
        _checkDate = checkDate;
    }

    public void setSelectUserTypeOnly(boolean isUserTypeOnly) {
        _selectUserTypeOnly = isUserTypeOnly;
    }

    /**
     * The super call runs first; for RAO indicator definitions the RAO indicator id becomes the
     * ValidFeatureEntityElementId column of this group.
     */
    @Override
    protected void appendAvailabiltyRAOIndicatorQuery(boolean typeChanged, Integer entityElementId, Integer featureEntityElementId) {
        super.appendAvailabiltyRAOIndicatorQuery(typeChanged, entityElementId, featureEntityElementId);
        if (_findValidElementsFromEntity != null && _findValidElementsFromEntity == EntityType.RAOIndicatorDefinition) {
            _featureColumns = ", raoi.RAOIndicatorId as ValidFeatureEntityElementId ";
        }
    }

    /**
     * Fragment order is fixed. The party role id filter and the base party role conditions follow
     * the PartyRole join directly and so extend its ON clause. Party type conditions likewise
     * follow the PartyType join. _conditions, including the Type 2 attribute join, comes before
     * the PartyRoleType join.
     */
    @Override
    protected void buildDynamicQuery(String joins, String where, boolean forUser, boolean conditional) throws LibraryException {
        String sourceQuery;
        // Only when feature elements are requested does the select list get a
        // ValidFeatureEntityElementId column, either the group's fragment or a null fallback, so
        // getOrdinal finds it.
        if (_findValidElementsFromEntity != null) {
            if (_featureColumns != null) {
                sourceQuery = SourceQuery.replace("/*#featureColumn#*/", _featureColumns);
            } else {
                sourceQuery = SourceQuery.replace("/*#featureColumn#*/", ", null as ValidFeatureEntityElementId");
            }
        } else {
            sourceQuery = SourceQuery;
        }
        _dynamicQuery.append(sourceQuery);
        _dynamicQuery.append(SourcePartyRoleJoinQuery);
        _dynamicQuery.append(_partyRoleIdParameter);
        _dynamicQuery.append(_partyRoleConditions);
        _dynamicQuery.append(SourceStatusJoinQuery);
        _dynamicQuery.append(SourcePartyTypeJoinQuery);
        _dynamicQuery.append(_partyTypeConditions);
        _dynamicQuery.append(_conditions);
        _dynamicQuery.append(SourcePartyRoleTypeJoinQuery);
        if (!forUser) {
            _dynamicQuery.append(SourceActionSchemaAlert);
            if (!_onlyCheckIfExists) {
                _dynamicQuery.append(SourcePartyRelationshipJoinQuery);
            }
            if (!conditional) { //nie wchodzi jesli user jest ograniczony warunkiem
                _dynamicQuery.append(SourcePartyRelationshipJoinQueryForUnconditionalProfile);
            }
            _dynamicQuery.append(joins);
            _dynamicQuery.append(" #joins# \n");
            _dynamicQuery.append(" where ");
            // The unconditional user relationship filter ends in " and ", and the historical
            // clause always follows it. For user 42 this gives " where  (prt.PartyRoleTypeId <> 11
            // or (prsup.SupplierRoleId  = 42)) and  (pr.IsHistorical = 0)".
            if (!conditional) {
                _dynamicQuery.append(getUserRelationshipQuery());
            }
            _dynamicQuery.append(getExcludeHistoricalQuery());
            if (!(where.isEmpty())) {
                _dynamicQuery.append(" and ");
                _dynamicQuery.append(where);
            }
            // #where# comes last, which is why _whereBuilder fragments begin with "and".
            _dynamicQuery.append(" #where# ");
        } else {
            // The user variant keeps only type 11 roles and has no alert join, relationship join
            // or historical filter.
            _dynamicQuery.append(" where prt.PartyRoleTypeId = 11 ");
        }
    }

    /**
     * Feature columns belong to one group, so they are cleared each time processing moves to
     * another group.
     */
    @Override
    protected void changeAddressationGroup(boolean forUser) throws LibraryException {
        super.changeAddressationGroup(forUser);

        _featureColumns = null;
    }

    /**
     * Besides the base fields, clears the feature request and column so the next call starts
     * without them.
     */
    @Override
    protected void clearFields(){
        super.clearFields();

        _findValidElementsFromEntity = null;
        _featureColumns = null;
    }
    
    /**
     * Builds a parameter in three steps instead of the three-argument constructor; the value is
     * added as a single value.
     */
    protected final DbParameterSingleValue createParameter(String name, DbType type,
                                                           Object value) {
        DbParameterSingleValue parameter = new DbParameterSingleValue();
        parameter.setName(name);
        parameter.setType(type);
        parameter.addValue(value);
        return parameter;
    }
    
    /**
     * The Type is cached per id; a null from the database is stored too, so it is queried again
     * next time. Type 1 appends a fixed id list, Type 2 an attribute condition plus a join, and
     * any other Type leaves the where unchanged.
     */
    private void addWhereNarrowByType(StringBuilder where, Integer actionDefinitionAvailabilityId) throws Exception {
        AddressationCollectionCache instance = AddressationCollectionCache.getInstance();
        Integer actionDefinitionAvailabilityType = instance.getType(actionDefinitionAvailabilityId);

        if (actionDefinitionAvailabilityType == null) {
            actionDefinitionAvailabilityType = getActionDefinitionAvailabilityType(actionDefinitionAvailabilityId);
            instance.setType(actionDefinitionAvailabilityId, actionDefinitionAvailabilityType);
        }
        if (actionDefinitionAvailabilityType != null) {
            switch (actionDefinitionAvailabilityType) {
                case 1:
                    performWhenFixedPartyRoles(where, actionDefinitionAvailabilityId);
                    break;
                case 2:
                    performWhenPartyRoleAttributesNarrowed(where, actionDefinitionAvailabilityId);
                default:
                    break;
            }
        }
    }

    /**
     * Unconditional means the scalar query found no qualifying group; any returned group id makes
     * the addressation conditional.
     */
    private boolean checkIfAddresationIsUnconditional(int actionDefinitionAvailabilityId, boolean concernsUser, boolean ignoreSatisfyConditions) throws LibraryException {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(SelectUnconditionalQuery);
        dbQuery.addSingleParameter("@ActionDefinitionAvailabilityId", DbType.Integer, actionDefinitionAvailabilityId);
        dbQuery.addSingleParameter("@ConcernsUser", DbType.Integer, concernsUser ? 1 : 0);
        dbQuery.addSingleParameter("@IgnoreSatisfyConditions", DbType.Integer, ignoreSatisfyConditions ? 1 : 0);
        Object scalar = _connector.executeScalar(dbQuery);
        return scalar == null;
    }

    /**
     * The 23 fixed columns follow the index constants. Hook aliases come next, action schema first
     * and dynamic columns second, which is the order createIndexTableDynamicQuery uses for their
     * ordinals.
     */
    private DataColumnCollection createColumns() {
        DataColumnCollection columns = new DataColumnCollection();
        DataColumn column = new DataColumn("PartyId");
        columns.add(column);
        DataColumn column1 = new DataColumn("PartyRoleId");
        columns.add(column1);
        DataColumn column2 = new DataColumn("Name");
        columns.add(column2);
        DataColumn column3 = new DataColumn("Address");
        columns.add(column3);
        DataColumn column4 = new DataColumn("PartyRoleTypeId");
        columns.add(column4);
        DataColumn column5 = new DataColumn("PartyRoleTypeName");
        columns.add(column5);
        DataColumn column6 = new DataColumn("City");
        columns.add(column6);
        DataColumn column7 = new DataColumn("Street");
        columns.add(column7);
        DataColumn column8 = new DataColumn("HouseNumber");
        columns.add(column8);
        DataColumn column9 = new DataColumn("PostalCode");
        columns.add(column9);
        DataColumn column10 = new DataColumn("WebPage");
        columns.add(column10);
        DataColumn column11 = new DataColumn("Telecom");
        columns.add(column11);
        DataColumn column12 = new DataColumn("Email");
        columns.add(column12);
        DataColumn column13 = new DataColumn("WarningIconId");
        columns.add(column13);
        DataColumn column14 = new DataColumn("ToVisit");
        columns.add(column14);
        DataColumn column15 = new DataColumn("ShortName");
        columns.add(column15);
        DataColumn column16 = new DataColumn("County");
        columns.add(column16);
        DataColumn column17 = new DataColumn("Subprovince");
        columns.add(column17);
        DataColumn column18 = new DataColumn("province");
        columns.add(column18);
        DataColumn column19 = new DataColumn("Country");
        columns.add(column19);
        DataColumn column20 = new DataColumn("AccessoryIconId");
        columns.add(column20);
        DataColumn column21 = new DataColumn("StatusName");
        columns.add(column21);
        DataColumn column22 = new DataColumn("RowStyleId");
        columns.add(column22);

        if (_actionSchemaQueryHook != null) {
            Set<String> aliasesCollection = _actionSchemaQueryHook.getColumnAliasesCollection();
            for (String columnMapping : aliasesCollection) {
                DataColumn column23 = new DataColumn(columnMapping);
                columns.add(column23);
            }
        }
        if (_dynamicColumnsQueryHook != null) {
            Set<String> aliasesCollection = _dynamicColumnsQueryHook.getColumnAliasesCollection();
            for (String columnMapping : aliasesCollection) {
                DataColumn column23 = new DataColumn(columnMapping);
                columns.add(column23);
            }
        }

        return columns;
    }

    /**
     * dynamicColumnCount is the size of the combined alias list after both hooks. For example, 2
     * action schema aliases and 3 dynamic aliases give 5 and an index table of 28 entries.
     */
    private int[] createIndexTableDynamicQuery(IDataReader reader) {
        int dynamicColumnCount = 0;
        List<String> aliasesCollection = new ArrayList<String>();

        if (_actionSchemaQueryHook != null) {
            Set<String> columnAliasesCollection = _actionSchemaQueryHook.getColumnAliasesCollection();
            aliasesCollection.addAll(columnAliasesCollection);
            dynamicColumnCount=aliasesCollection.size();
        }
        if (_dynamicColumnsQueryHook != null) {
            Set<String> columnAliasesCollection = _dynamicColumnsQueryHook.getColumnAliasesCollection();
            aliasesCollection.addAll(columnAliasesCollection);
            dynamicColumnCount = aliasesCollection.size();
        }

        int arraySize = FirstDynamicColumnIndex + dynamicColumnCount;
        int[] result = new int[arraySize];

        result[PartyIdIndex] = reader.getOrdinal("PartyId");
        result[PartyRoleIdIndex] = reader.getOrdinal("PartyRoleId");
        result[NameIndex] = reader.getOrdinal("Name");
        result[AddressIndex] = reader.getOrdinal("Address");
        result[PartyRoleTypeIdIndex] = reader.getOrdinal("PartyRoleTypeId");
        result[PartyRoleTypeNameIndex] = reader.getOrdinal("PartyRoleTypeName");
        result[CityIndex] = reader.getOrdinal("City");
        result[StreetIndex] = reader.getOrdinal("Street");
        result[HouseNumberIndex] = reader.getOrdinal("HouseNumber");
        result[PostalCodeIndex] = reader.getOrdinal("PostalCode");
        result[WebPageIndex] = reader.getOrdinal("WebPage");
        result[TelecomIndex] = reader.getOrdinal("Telecom");
        result[EmailIndex] = reader.getOrdinal("Email");
        result[WarningIconIdIndex] = reader.getOrdinal("WarningIconId");
        result[ToVisit] = reader.getOrdinal("ToVisit");
        result[ShortName] = reader.getOrdinal("ShortName");
        result[CountyIndex] = reader.getOrdinal("County");
        result[SubprovinceIndex] = reader.getOrdinal("Subprovince");
        result[ProvinceIndex] = reader.getOrdinal("province");
        result[CountryIndex] = reader.getOrdinal("Country");
        result[AccessoryIconId] = reader.getOrdinal("AccessoryIconId");
        result[StatusNameIndex] = reader.getOrdinal("StatusName");
        result[RowStyleId] = reader.getOrdinal("RowStyleId");

        if (!aliasesCollection.isEmpty()) {
            // Alias ordinals fill slots from 23 upward in list order, matching the columns
            // appended by createColumns.
            int i = FirstDynamicColumnIndex;
            for (String columnMapping : aliasesCollection) {
                result[i] = reader.getOrdinal(columnMapping);
                i++;
            }
        }

        return result;
    }

    /**
     * Builds one row in the order of the index constants. The width is the reader's field count,
     * bounded by the index table length, and every position from FirstDynamicColumnIndex up is
     * read through indexTable; selected columns without an alias entry there are not read.
     */
    private Object[] createRowContent(IDataReader reader, int[] indexTable, int columnCount) {
        Integer partyId = reader.getInt32(indexTable[PartyIdIndex]);
        Integer partyRoleId = reader.getInt32(indexTable[PartyRoleIdIndex]);
        String name = reader.getString(indexTable[NameIndex]);
        String address = reader.getString(indexTable[AddressIndex]);
        Integer partyRoleTypeId = reader.getInt32(indexTable[PartyRoleTypeIdIndex]);
        String partyRoleTypeName = reader.getString(indexTable[PartyRoleTypeNameIndex]);
        String city = reader.getNString(indexTable[CityIndex]);
        String street = reader.getNString(indexTable[StreetIndex]);
        String houseNumber = reader.getNString(indexTable[HouseNumberIndex]);
        String postalCode = reader.getNString(indexTable[PostalCodeIndex]);
        String webPage = reader.getNString(indexTable[WebPageIndex]);
        String telecom = reader.getNString(indexTable[TelecomIndex]);
        String email = reader.getNString(indexTable[EmailIndex]);
        Integer warningIconId = reader.getNInt32(indexTable[WarningIconIdIndex]);
        // ToVisit and ShortName are read with non-nullable getters; most address and icon fields
        // use the nullable variants.
        Integer toVisist = reader.getInt32(indexTable[ToVisit]);
        String shortName = reader.getString(indexTable[ShortName]);
        String county = reader.getNString(indexTable[CountyIndex]);
        String subprovince = reader.getNString(indexTable[SubprovinceIndex]);
        String province = reader.getNString(indexTable[ProvinceIndex]);
        String country = reader.getNString(indexTable[CountryIndex]);
        Integer accessoryIcon = reader.getNInt32(indexTable[AccessoryIconId]);
        String statusName = reader.getString(indexTable[StatusNameIndex]);
        Integer rowStyleId = reader.getNInt32(indexTable[RowStyleId]);

        // Columns from the lack activity hook have no slot in the index table. With 2 action
        // schema aliases and 1 lack activity column, fieldCount is 26 and the table has 25
        // entries, so the row is 25 wide and the extra column is ignored.
        int rowWidth = Math.min(columnCount, indexTable.length);
        Object[] partyList = new Object[rowWidth];

        partyList[PartyIdIndex] = partyId;
        partyList[PartyRoleIdIndex] = partyRoleId;
        partyList[NameIndex] = name;
        partyList[AddressIndex] = address;
        partyList[PartyRoleTypeIdIndex] = partyRoleTypeId;
        partyList[PartyRoleTypeNameIndex] = partyRoleTypeName;
        partyList[CityIndex] = city;
        partyList[StreetIndex] = street;
        partyList[HouseNumberIndex] = houseNumber;
        partyList[PostalCodeIndex] = postalCode;
        partyList[WebPageIndex] = webPage;
        partyList[TelecomIndex] = telecom;
        partyList[EmailIndex] = email;
        partyList[WarningIconIdIndex] = warningIconId;
        partyList[ToVisit] = toVisist;
        partyList[ShortName] = shortName;
        partyList[CountyIndex] = county;
        partyList[SubprovinceIndex] = subprovince;
        partyList[ProvinceIndex] = province;
        partyList[CountryIndex] = country;
        partyList[AccessoryIconId] = accessoryIcon;
        partyList[StatusNameIndex] = statusName;
        partyList[RowStyleId] = rowStyleId;

        for (int i = FirstDynamicColumnIndex; i < rowWidth; i++) {
            Object value = reader.getNValue(indexTable[i]);
            partyList[i] = value;
        }

        return partyList;
    }

    /**
     * Returns null when none of the four definitions carries an id.
     */
    private Integer getActionDefinitionAvailabilityId(EntityData entityData) {
        Integer actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("AvailabilityId", _taskDefinitionEntity);
        if (actionDefinitionAvailabilityId == null) {
            actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("ActionDefinitionAvailabilityId", _communicationDefinitionEntity);
        }
        if (actionDefinitionAvailabilityId == null) {
            actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("ActionDefinitionAvailabilityId", _promotionDefinitionEntity);
        }
        if (actionDefinitionAvailabilityId == null) {
            actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("ActionDefinitionAvailabilityId", _manyActivityDefinition);
        }

        return actionDefinitionAvailabilityId;
    }

    private Integer getActionDefinitionAvailabilityType(Integer actionDefinitionAvailabilityId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(ActionDefinitionAvailabilityTypeConditionsQuery);
        dbQuery.addSingleParameter("@ActionDefinitionAvailabilityId", DbType.Integer, actionDefinitionAvailabilityId);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        // Returns null when the definition does not exist or has no Type.
        return (Integer) dbConnector.executeScalar(dbQuery);
    }

    private Data getDataFromAvailabilityCollection(List<Object[]> availabilityList, Integer filterActionDefinitionAvailabilityId) throws Exception {
        DataTable dataTable = new DataTable();

        DataColumnCollection columns = createColumns();
        dataTable.loadColumns(columns);

        Iterator<Object[]> iterator = availabilityList.iterator();

        List<Integer> excludedPartyRoleIdCollection = null;
        // Rows whose PartyRoleId is not in the customer profile list of the filter definition are
        // skipped; with a null filter id every row is loaded.
        if (filterActionDefinitionAvailabilityId != null) {
            excludedPartyRoleIdCollection = CheckAddressationManager.getInstance().getPartyRoleIdInCustomerProfile(filterActionDefinitionAvailabilityId, getIdentity());
        }

        while (iterator.hasNext()) {
            Object[] item = iterator.next();

            Integer partyRoleId = (Integer) item[PartyRoleIdIndex];
            if (excludedPartyRoleIdCollection != null) {
                if (!excludedPartyRoleIdCollection.contains(partyRoleId)) {
                    continue;
                }
            }

            dataTable.loadDataRow(item);
        }

        Data data = new Data(dataTable);

        return data;
    }

    /**
     * For exception role 42 the clause is " (pr.IsHistorical = 0 or (pr.IsHistorical <> 0 and
     * pr.PartyRoleId = 42))"; without one it is " (pr.IsHistorical = 0)".
     */
    private String getExcludeHistoricalQuery() {
        StringBuilder historicalClientClause = new StringBuilder();
        historicalClientClause.append(" (pr.IsHistorical = 0");
        if (_excludeHistoryExceptionPartyRoleId != null) {
            historicalClientClause.append(" or (pr.IsHistorical <> 0 and pr.PartyRoleId = ");
            historicalClientClause.append(_excludeHistoryExceptionPartyRoleId);
            historicalClientClause.append(")");
        }
        historicalClientClause.append(")");
        return historicalClientClause.toString();
    }

    private String getFixedPartyRoleIds(int actionDefinitionAvailabilityId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(ActionDefinitionAvailabilityTypeFixedPartyRoleIdsQuery);
        dbQuery.addSingleParameter("@ActionDefinitionAvailabilityId", DbType.Integer, actionDefinitionAvailabilityId);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        return (String) dbConnector.executeScalar(dbQuery);
    }

    /**
     * Puts the user id into the text as a literal instead of a parameter; the trailing "and"
     * expects the historical clause to follow.
     */
    private String getUserRelationshipQuery() {
        int userId = getUserId();
        return " (prt.PartyRoleTypeId <> 11 or (prsup.SupplierRoleId  = " + userId + ")) and ";
    }

    /**
     * Results are stored per group by AND. For example, group 7 returning rows with 1 and 0 ends
     * as false, so one failed check rejects the group for the user.
     */
    private void loadUserConditionsCache(Integer actionDefinitionAvailabilityId) throws Exception {

        _auditedUserConditionsCache = new HashMap<Integer, Boolean>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue actionDefinitionAvailabilityIdParameter = new DbParameterSingleValue(
                "@ActionDefinitionAvailabilityId", DbType.Integer,
                actionDefinitionAvailabilityId);
        parameterList.add(actionDefinitionAvailabilityIdParameter);

        DbParameterSingleValue userIdParameter = new DbParameterSingleValue("@UserId",
                DbType.Integer, _userId);
        parameterList.add(userIdParameter);

        DbParameterSingleValue userRoleTypeIdParameter = new DbParameterSingleValue(
                "@UserRoleTypeId", DbType.Integer, LoggedUser.UserPartyRoleTypeId);
        parameterList.add(userRoleTypeIdParameter);

        query.setQueryTemplate(SelectUserAddresationQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int actionDefinitionAvailabilityGroupIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityGroupId");
        int satisfyConditionsOrdinal = reader.getOrdinal("SatisfyConditions");
        while (reader.nextResult()) {
            Integer actionDefinitionAvailabilityGroupId = reader.getInt32(actionDefinitionAvailabilityGroupIdOrdinal);
            Boolean satisfyConditions = reader.getBoolean(satisfyConditionsOrdinal);

            Boolean currentValue = _auditedUserConditionsCache.get(actionDefinitionAvailabilityGroupId);
            if (currentValue == null) {
                _auditedUserConditionsCache.put(actionDefinitionAvailabilityGroupId, satisfyConditions);
            } else {
                Boolean resultValue = currentValue && satisfyConditions;
                _auditedUserConditionsCache.put(actionDefinitionAvailabilityGroupId, resultValue);
            }
        }

        reader.close();
    }

    /**
     * Applies only when both values are present, the restriction equals 1 and an owner is set. A
     * party role then passes when it has no type 1 relationship or when one of its suppliers is
     * the owner.
     */
    private void narrowEntities(EntityData entityData) throws LibraryException {
        Entity taskEntity = EntityType.Task.getEntity();

        //region RestrictedEntities
        // czy tylko swoje klineci
        if (entityData.isEntityValueFromDataCollection(RestrictPartyRolesMapping, taskEntity) &&
            entityData.isEntityValueFromDataCollection(OwnerIdMapping, taskEntity)) {
            Integer restriction = (Integer) entityData.getValue(taskEntity, RestrictPartyRolesMapping);
            Integer ownerId = (Integer) entityData.getValue(taskEntity, OwnerIdMapping);
            if (restriction != null && restriction == 1 && ownerId != null) {
                // linki - czy user ma wgląd w dane partyRole
                _joinsBuilder.append(" left outer join dbo_PartyRelationship prs_USR on prs_USR.ClientRoleId = pr.PartyRoleId and prs_USR.PartyRelationshipTypeId = 1 \n");
                _whereBuilder.append(" and (prs_USR.SupplierRoleId is null or prs_USR.SupplierRoleId = ");
                _whereBuilder.append(ownerId);
                _whereBuilder.append(") ");
            }
        }
        //endregion
    }

    /**
     * Returns the client role ids of the user's type 1 relationships, limited to the given ids
     * unless the CSV text equals "-1", in which case every related client is returned.
     */
    private Set<Integer> narrowPartyRolesToRelationship(Set<Integer> targetProfileElements, Integer userId) throws Exception {
        Set<Integer> result = new HashSet<Integer>();

        String clientIds = CSVUtil.collectionToString(targetProfileElements, true);

        StringBuilder narrowPartyRolesToRelationshipQuery;

        if (clientIds.equals("-1")) {
            narrowPartyRolesToRelationshipQuery = new StringBuilder(NarrowPartyRolesToRelationshipQuery);
        } else {
            narrowPartyRolesToRelationshipQuery = new StringBuilder(NarrowPartyRolesToRelationshipQuery);
            narrowPartyRolesToRelationshipQuery.append("and ClientRoleId in (");
            narrowPartyRolesToRelationshipQuery.append(clientIds);
            narrowPartyRolesToRelationshipQuery.append(")");
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.addSingleParameter("@userId", DbType.Integer, userId);
        query.setQueryTemplate(narrowPartyRolesToRelationshipQuery.toString());
        IDataReader reader = _connector.executeReader(query);
        while (reader.nextResult()) {
            Integer clientRoleId = reader.getInt32(0);
            result.add(clientRoleId);
        }
        reader.close();
        return result;
    }

    /**
     * For ids "12,15", the where gains " pr.partyRoleId  in (12,15) ", preceded by "and" when the
     * where already has content; a null or empty result adds nothing.
     */
    private void performWhenFixedPartyRoles(StringBuilder where, Integer actionDefinitionAvailiablityId) throws Exception {
        String ids = getFixedPartyRoleIds(actionDefinitionAvailiablityId);
        if (ids != null && !ids.isEmpty()) {
            if (where.length() > 0) {
                where.append(" and ");
            }
            where.append(" pr.partyRoleId  in (");
            where.append(ids);
            where.append(") ");
        }
    }

    /**
     * The join part goes into the base _conditions, which buildDynamicQuery places before the
     * PartyRoleType join. The where part goes into the local where, because the two fragments
     * together form the attribute test.
     */
    private void performWhenPartyRoleAttributesNarrowed(StringBuilder where, Integer actionDefinitionAvailiablityId) {
        //joins
        String join = ActionDefinitionAvailabilityTypeFixedAttributeJoinQuery;
        join = join.replace("#ActionDefinitionAvailabilityId#",actionDefinitionAvailiablityId.toString());
        _conditions.append(join);

        //where
        if (where.length() > 0) {
            where.append(" and ");
        }
        String whereQuery = ActionDefinitionAvailabilityTypeFixedAttributeWhereQuery;
        whereQuery = whereQuery.replace("#ActionDefinitionAvailabilityId#", actionDefinitionAvailiablityId.toString());
        where.append(whereQuery);
    }

    /**
     * An element on the PartyRoleType entity makes the addressation conditional; whether
     * processing continues is the base createDynamicQuery result for this element.
     */
    private Pair<Boolean, Boolean> prepareQuery(AvailabilityGroupElement availibilityElement, boolean checkOnyLeftSide, boolean concersUser) throws Exception {
        boolean isConditionalAddressation = false;
        if (availibilityElement.getEntityId() == AvailabilityBaseRepository.PartyRoleTypeEntityId) {
            isConditionalAddressation = true;
        }
        boolean processOtherElements = createDynamicQuery(availibilityElement, checkOnyLeftSide, concersUser);
        return new Pair<Boolean, Boolean>(isConditionalAddressation, processOtherElements);
    }

    /**
     * The field count is taken once before the loop and bounds every row's width in
     * createRowContent.
     */
    private void readPartyRoleCollection(List<Object[]> availibilityList, IDataReader readerDynamic, int[] indexTableDynamicQuery) {
        int fieldCount = readerDynamic.fieldCount();
        while (readerDynamic.nextResult()) {
            Object[] partyList = createRowContent(readerDynamic, indexTableDynamicQuery, fieldCount);
            availibilityList.add(partyList);
        }
    }

    private boolean satisfyConditions(int actionDefinitionAvailabilityId) throws Exception {
        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        dbQuery.setQueryTemplate(SatisfyConditionsQuery);
        dbQuery.addSingleParameter("@actionDefinitionAvailabilityId", DbType.Integer, actionDefinitionAvailabilityId);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        Integer scalar = (Integer) dbConnector.executeScalar(dbQuery);

        if (scalar != null && scalar == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only Types 1 and 2 count as defined. A defined Type with no user returns the pair unchanged,
     * because addWhereNarrowByType handles those definitions. Otherwise the definition is loaded
     * or taken from the cache. Its elements either build base conditions through prepareQuery, or,
     * for a defined Type with a user and cache, are judged by the cached user results. The
     * returned second value is true when any group passed.
     */
    private Pair<Boolean, Boolean> setupDynamicQuery(int actionDefinitionAvailabilityId, Pair<Boolean, Boolean> isConditionalAddressationInfo, boolean checkOnyLeftSide, boolean forUser) throws Exception {
        AddressationCollectionCache instance = AddressationCollectionCache.getInstance();

        boolean anyGroupValid = false;
        Integer actionDefinitionAvailabilityType = instance.getType(actionDefinitionAvailabilityId);

        if (actionDefinitionAvailabilityType == null) {
            actionDefinitionAvailabilityType = getActionDefinitionAvailabilityType(actionDefinitionAvailabilityId);
            instance.setType(actionDefinitionAvailabilityId, actionDefinitionAvailabilityType);
        }

        boolean availabilityTypeDefined = (actionDefinitionAvailabilityType != null && (actionDefinitionAvailabilityType.equals(1) || actionDefinitionAvailabilityType.equals(2)));

        if (!availabilityTypeDefined || _userId != null) {
            ActionDefinitionAvailability actionDefinitionAvailability = instance.getValue(actionDefinitionAvailabilityId);

            if (actionDefinitionAvailability == null) {
                boolean raoEnabledForUser = RAOManager.getInstance().isRAOEnabledForUser();
                actionDefinitionAvailability = new ActionDefinitionAvailability(actionDefinitionAvailabilityId);
                // The definition is registered in the cache before its elements are read, and the
                // same object is filled in place by the loop below.
                instance.addElement(actionDefinitionAvailabilityId, actionDefinitionAvailability);
                DbExecuteSingleQuery query = new DbExecuteSingleQuery();
                List<DbParameter> parameterList = new ArrayList<DbParameter>();
                DbParameterSingleValue identifier = createParameter("@ActionDefinitionAvailabilityId", DbType.Integer, actionDefinitionAvailabilityId);
                parameterList.add(identifier);

                query.setQueryTemplate(SelectQuery);
                query.setParameterList(parameterList);

                IDataReader reader = _connector.executeReader(query);

                int[] indexTable = createIndexTable(reader);

                while (reader.nextResult()) {
                    Integer entityId = reader.getInt32(indexTable[0]);
                    Integer entityElementId = reader.getInt32(indexTable[1]);
                    Integer featureEntityId = reader.getNInt32(indexTable[2]);
                    Integer featureEntityElementId = reader.getNInt32(indexTable[3]);
                    Integer featureValueId = reader.getNInt32(indexTable[4]);
                    Integer actionDefinitionAvailabilityGroupId = reader.getInt32(indexTable[5]);
                    Integer satisfyConditions = reader.getInt32(indexTable[6]);
                    Integer concernsUser = reader.getInt32(indexTable[7]);
                    Integer type = reader.getNInt32(indexTable[8]);

                    AvailabilityGroupElement availibilityElement = new AvailabilityGroupElement(actionDefinitionAvailabilityGroupId, entityId, entityElementId,
                            featureEntityId, featureEntityElementId, featureValueId, satisfyConditions, concernsUser, type);

                    if (raoEnabledForUser && availibilityElement.getAvailabilityType() == AvailabilityType.AvailabilityPartyRoleRAO) {
                        actionDefinitionAvailability.setHasRAOGroup(true);
                    }

                    actionDefinitionAvailability.addGroupElement(availibilityElement);
                }
                reader.close();
            }

            // Without a RAO group there are no feature ids to collect, so the request is dropped
            // and the caller falls back to a plain LIMIT 1 existence check.
            if (_findValidElementsFromEntity != null && !actionDefinitionAvailability.isHasRAOGroup()) {
                _findValidElementsFromEntity = null;
            }

            // For a defined Type with a user, continuation no longer depends on earlier state;
            // only groups the cached user results accept can set it again.
            if (availabilityTypeDefined && _userId != null) {
                isConditionalAddressationInfo = new Pair<Boolean, Boolean>(isConditionalAddressationInfo.first, false);
            }

            for (AvailabilityGroupElement availibilityElement : actionDefinitionAvailability.getAvailabilityGroupElementCollection()) {
                if (!availabilityTypeDefined || _auditedUserConditionsCache == null || _userId == null) {

                    // _lastGroupId is maintained outside this method. When the group changes, the
                    // previous group's continuation result is ORed into anyGroupValid before this
                    // element starts the new group.
                    if (_lastGroupId != null && !_lastGroupId.equals(availibilityElement.getActionDefinitionAvailabilityGroupId())) {
                        anyGroupValid |= isConditionalAddressationInfo.second;
                    }

                    isConditionalAddressationInfo = prepareQuery(availibilityElement, checkOnyLeftSide, forUser);

                } else {
                    anyGroupValid |= satisfyUserCondition(availibilityElement.getActionDefinitionAvailabilityGroupId());
                }
            }

            // The last group's result is ORed in here. For example, groups A (false) and B (true)
            // give true, and A (true) with B (false) also gives true.
            isConditionalAddressationInfo = new Pair<Boolean, Boolean>(
                    isConditionalAddressationInfo.first, isConditionalAddressationInfo.second || anyGroupValid);
        }

        return isConditionalAddressationInfo;
    }

    private void setupPartyRoleIdParameter(Integer partyRoleIdParameter) {
        // ignorowanie parametru, jesli jest równy userId (czyli wybrane zostało samemu sobie)
        int userId = getUserId();
        // With user 42, a parameter of 42 or null leaves the filter empty, while a parameter of 7
        // gives " and (pr.PartyRoleId = 7 ) ", which buildDynamicQuery places right after the
        // PartyRole join.
        if (partyRoleIdParameter == null || partyRoleIdParameter == userId) {
            _partyRoleIdParameter.setLength(0);
        } else {
            _partyRoleIdParameter.setLength(0);
            _partyRoleIdParameter.append(" and (pr.PartyRoleId = ");
            _partyRoleIdParameter.append(partyRoleIdParameter);
            _partyRoleIdParameter.append(" ) ");
        }
    }
}
