/*
 * Loads the selectable values of one attribute into a DataTable and keeps only the rows whose
 * IsValid is 1. getData asks prepareQueryParameters for a query. That method reads the attribute
 * id, the current value, the selected entry and the selected list from EntityData. It calls
 * buildQuery to pick an SQL template by the attribute's ValuesFromEntityId, wrap it in the
 * ordering shell and splice in the parent joins, and then binds the parameters. Every template
 * returns the same ten columns, so the outer select and the IsValid filter work for any of them;
 * the SQL uses SQLite date functions and the Android LOCALIZED collation.
 */
package mobile.touch.repository.attribute;

import android.support.annotation.NonNull;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.FilterManager;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.core.AttributeData;
import mobile.touch.core.AttributeDataManager;
import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;

/**
 * Holds only immutable SQL templates and no per-call state, so one instance can serve repeated
 * getData calls.
 */
public class AttributesPositionsLoadRepository extends GenericDataDbRepository
{
	/**
	 * Opens a derived table around the chosen template so that FinalQueryEnd can sort by the Name
	 * and Sequence aliases that every template exposes.
	 */
	private static final String FinalQueryBegin = "select * from (\n";
	private static final String FinalQueryEnd = ") as o\n" +
			"ORDER BY \n" +
			"	case \n" +
			"		when @sortModeId = 1 then Name\n" +
			"		when @sortModeId = 2 then Sequence\n" +
			"		else Sequence\n" +
			"	end collate LOCALIZED,\n" +
			"	case \n" +
			"		when @sortModeId is null then Name \n" +
			"	end";
	
	private static final String AttributesQueryNormal = 
			"select \n" +
			"	atreb.AttributeEntryId as AttributeEntryId,\n" +
			"	atreb.Name as Name,\n" +
			"	atreb.Sequence as Sequence,\n" +
			"	case \n" +
			"		when @AttributeEntryId <> -1 and atreb.AttributeEntryId = @AttributeEntryId then 1 \n" +
			"		when atreb.AttributeEntryId in (@AttributeEntryIds) then 1 \n" +
			"		else atreb.AvailableRuleId \n" +
			"	end as AvailabilityRuleSetId,\n" +
			"	atreb.ColorRGB as ColorRGB,\n" + 
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \tatrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	atreb.ParentEntryId as ParentEntryId from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_AttributeEntry atreb on  atreb.AttributeId = atrb.AttributeId\n #parentJoins# \n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId is null\n" +
			"	and \n" +
			"	(\n" +
			"		(@attributeValue = '-1' and atreb2.AttributeId is null) \n" +
			"		or (atreb2.AttributeEntryId = @attributeValue)\n" +
			"		or (@attributeValue = '-1' and @AttributeEntryId = -1)\n" +
			"	) ";
	
	/**
	 * Same shape as the plain query, but it reads the entries of the attribute named by
	 * ValuesFromEntityElementId. Here '-1' alone keeps all of them, with no root-only case. It
	 * also needs #parentJoins# replaced for atreb2.
	 */
	private static final String AttributesQueryAttribute = 
			"select \n" +
			"	atreb.AttributeEntryId as AttributeEntryId,\n" +
			"	atreb.Name as Name,\n" +
			"	atreb.Sequence as Sequence,\n" +
			"	case \n" +
			"		when @AttributeEntryId <> -1 and atreb.AttributeEntryId = @AttributeEntryId then 1\n" +
			"		when atreb.AttributeEntryId in (@AttributeEntryIds) then 1 " +
			" \n" +
			"		else atreb.AvailableRuleId \n" +
			"	end as AvailabilityRuleSetId,\n" +
			"	atreb.ColorRGB as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	atreb.ParentEntryId as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_AttributeEntry atreb on atreb.AttributeId = atrb.ValuesFromEntityElementId\n #parentJoins# \n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 15\n" +
			"	and \n" +
			"	(\n" +
			"		(@attributeValue = '-1') \n" +
			"		or (atreb2.AttributeEntryId = @attributeValue)\n" +
			"	)";
	
	/**
	 * Lists the territories of the division stored in ValuesFromEntityElementId, all with Sequence
	 * 0, so sorting falls back to Name when sort mode 1 is chosen.
	 */
	private static final String AttributesQueryTerritorialDivision = 
			"select \n" +
			"	terr.TerritoryId as AttributeEntryId,\n" +
			"	terr.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" + 
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n " +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 279";
	
	/**
	 * Lists the org-structure entries of the level held in ValuesFromEntityElementId.
	 */
	private static final String AttributesQueryOrgStructureLevel = 
			"select\n" +
			"	ose.OrgStructureEntryId as AttributeEntryId,\n" +
			"	ose.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" + 
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_OrgStructureEntry ose on ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 4 "; 
	
	/**
	 * Lists party roles whose type matches ValuesFromEntityElementId, using ShortName as the
	 * displayed Name.
	 */
	private static final String AttributesQueryPartyRole = 
			"select \n" +
			"	pr.PartyRoleId as AttributeEntryId,\n" +
			"	pr.ShortName as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" + 
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_PartyRole pr on atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" + 
			"	and atrb.ValuesFromEntityId = 34";

	/**
	 * Lists every entry of the level and derives IsValid from whether a row with the same id
	 * exists in dbo_OrgStructureEntryVV. getData then drops the rows whose IsValid is 0.
	 */
	private static final String AttributesQueryAvailableOrgStructureLevel =
			"select\n" +
			"	oseAll.OrgStructureEntryId as AttributeEntryId,\n" +
			"	oseAll.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId, \n" +
			"	case when ose.OrgStructureEntryId then 1 else 0 end as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_OrgStructureEntry oseAll on oseAll.OrgStructureLevelId = atrb.ValuesFromEntityElementId\n" +
			"	left join dbo_OrgStructureEntryVV ose on ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId = oseAll.OrgStructureEntryId \n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 811 ";

	private static final String AttributesQueryAvailableOrgStructureLevelEmployee =
			"select\n" +
			"	__pr.PartyRoleId as AttributeEntryId,\n" +
			"	__pr.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId, \n" +
			"	__pr.IsValid as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	cross join (select distinct pr.PartyRoleId as PartyRoleId, pr.Name as Name," +
			"		case when (osev.OrgStructureEntryId or osp.OrgStructurePermissionId is not null) and ((_anyOrgStructure.HasPermission is not null) or (_anyOrgStructure.HasPermission is null and pr.PartyRoleId = @UserId)) then 1 else 0 end as IsValid " +
			"		from dbo_PartyRole pr\n" +
			"		inner join dbo_PartyRoleType prt on prt.PartyRoleStereotypeId = 1 and pr.PartyRoleTypeId = prt.PartyRoleTypeId\n" +
			"		inner join dbo_AppUserInfo aui on aui.PartyRoleId = pr.PartyRoleId \n" +
			"		left outer join dbo_OrgStructureEntryVV osev on osev.OrgStructureEntryId = aui.OrgStructureEntryId1 or osev.OrgStructureEntryId = aui.OrgStructureEntryId2 or osev.OrgStructureEntryId = aui.OrgStructureEntryId3 or osev.OrgStructureEntryId = aui.OrgStructureEntryId4 or osev.OrgStructureEntryId = aui.OrgStructureEntryId5 \n" +
			"		left outer join dbo_OrgStructurePermission osp on osp.EntityId = 2 and osp.EntityElementId = pr.PartyRoleId \n" +
			"		left outer join (select 1 as HasPermission from dbo_OrgStructurePermission limit 1) as _anyOrgStructure \n" +
			"	) __pr " +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1";

	/**
	 * Lists the statuses of the workflow definition held in ValuesFromEntityElementId.
	 */
	private static final String AttributesQueryStatus = "select \n" +
			"	s.StatusId as AttributeEntryId,\n" +
			"	s.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n " +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId= atrb.ValuesFromEntityElementId\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 63";

	/**
	 * The join checks only the entity id, so every time-period type is listed, whatever the
	 * element id is.
	 */
	private static final String AttributesQueryTimePeriodType = "select \n" +
			"	pt.TimePeriodTypeId as AttributeEntryId,\n" +
			"	pt.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n " +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_TimePeriodType pt on atrb.ValuesFromEntityId = 159\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 159";

	/**
	 * Lists the periods of one period type, naming each as Year, then ' - ', then Name. Its own
	 * order by StartDate works only because buildQuery leaves the outer ORDER BY off for this
	 * case.
	 */
	private static final String AttributesQueryTimePeriod = "select \n" +
			"	tp.TimePeriodId as AttributeEntryId,\n" +
			"	tp.Year ||  ' - ' || tp.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n " +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_TimePeriod tp on atrb.ValuesFromEntityId = 161 and tp.TimePeriodTypeId = atrb.ValuesFromEntityElementId\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 161\n" +
			"order by \ttp.StartDate ";

	/**
	 * The join checks only the entity id, so every unit is listed.
	 */
	private static final String AttributesQueryUnit = "select \n" +
			"	u.UnitId as AttributeEntryId,\n" +
			"	u.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n " +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 85";

	/**
	 * The join condition checks only the entity id, so every price list is listed.
	 */
	private static final String AttributesQueryPriceList = "select\n" +
			"	pril.PriceListId as AttributeEntryId,\n" +
			"	pril.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	1 as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_PriceList pril on atrb.ValuesFromEntityId = 91 /*and pril.PriceListId = atrb.ValuesFromEntityElementId*/\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 91";

    /**
     * Lists the products whose ProductTypeId equals ValuesFromEntityElementId.
     */
    private static final String AttributesQueryProductType =
            "select\n" +
            "    p.ProductId as AttributeEntryId,\n" +
            "    p.Name as Name,\n" +
            "    0 as Sequence,\n" +
            "    1 as AvailabilityRuleSetId,\n" +
            "    null as ColorRGB,\n" +
            "    atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
            "    1 as IsValid,\n" +
            "    atrb.ValuesFromEntityId as ValuesFromEntityId,\n" +
            "    atrb.ValuesFromEntityElementId as ValuesFromEntityElementId,\n" +
            "    null as ParentEntryId\n" +
            "from\n" +
            "    dbo_Attribute atrb\n" +
            "    left outer join dbo_Product p on atrb.ValuesFromEntityId = 82\n" +
            "    and atrb.ValuesFromEntityElementId = p.ProductTypeId\n" +
            "where \n" +
            "    atrb.AttributeId = @attributeId\n" +
            "    and atrb.ValuesFromEntityId = 82";

	/**
	 * Lists sales promotion definitions of the type in ValuesFromEntityElementId, and it alone
	 * passes each definition's own AvailabilityRuleSetId through. A definition is kept only if its
	 * status has marker definition 2, its availability satisfies conditions, and a schedule row
	 * covers today in local time. A null DateEnd is replaced by today, so open-ended schedules
	 * stay active.
	 */
	private static final String AttributesQuerySalesPromotionDefinitions = "select \n" +
			"	spd.SalesPromotionDefinitionId as AttributeEntryId,\n" +
			"	spd.Name as Name,\n" +
			"	0 as Sequence,\n" +
			"	spd.AvailabilityRuleSetId as AvailabilityRuleSetId,\n" +
			"	null as ColorRGB,\n" +
			"	atrb.DefaultValueEntryId as DefaultValueEntryId,\n" +
			"	1 as IsValid, \n" +
			"	atrb.ValuesFromEntityId as ValuesFromEntityId, \n" +
			"	atrb.ValuesFromEntityElementId as ValuesFromEntityElementId, \n" +
			"	null as ParentEntryId \n" +
			"from\n" +
			"	dbo_Attribute atrb\n" +
			"	left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and spd.SalesPromotionTypeId = atrb.ValuesFromEntityElementId\n" +
			"	left outer join dbo_StatusMarker sm on sm.StatusId = spd.StatusId\n" +
			"	left outer join dbo_ActionDefinitionAvailability acda ON spd.ActionDefinitionAvailabilityId = acda.ActionDefinitionAvailabilityId\n" +
			"where \n" +
			"	atrb.AttributeId = @attributeId\n" +
			"	and atrb.ValuesFromEntityId = 192\n" +
			"	and sm.StatusMarkerDefinitionId = 2\n" +
			"	and acda.SatisfyConditions = 1\n" +
			"	and exists( select \n" +
			"		1	-- zgodne z harmonogramem \n" +
			"		from\n" +
			"		dbo_ActionDefinitionSchedule ads\n" +
			"		where\n" +
			"		ads.EntityId = 192 \n" +
			"		and ads.ActionDefinitionId = spd.SalesPromotionDefinitionId\n" +
			"		and date('now','localtime') >= date(ads.DateStart)\n" +
			"		and date('now','localtime') <= date(ifnull(ads.DateEnd, date('now','localtime')))   )";


	public AttributesPositionsLoadRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}
	
	/**
	 * The sort and filter managers are not consulted, so ordering comes only from the SQL. Rows
	 * with IsValid other than 1 are hidden through a static filter on the row collection rather
	 * than removed from the table.
	 */
	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filerManager) throws Exception
	{
		DbExecuteSingleQuery query = prepareQueryParameters(entityData);

		if (query != null)
		{
			// The connector comes from the shared DataBaseManager singleton for each call; nothing
			// is cached on this repository.
			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector connector = dbManager.getDbConnector();
			DataTable dataTable = connector.executeDataTable(query);

			if (dataTable != null)
			{
				DataRowCollection rows = dataTable.getRows();

				if (rows != null)
				{
					// Adds the IsValid filter on the returned rows instead of a WHERE clause, so
					// the templates that compute IsValid can still return invalid rows to the
					// table.
					rows.addStaticFilter("IsValid", FilterOperation.IsEqualTo, new FilterValue("1"));
				}
			}
			
			Data data = new Data(dataTable);

			return data;
		}
		else
		{
			throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
		}
	}
	
	public DbExecuteSingleQuery prepareQueryParameters(EntityData entityData) throws Exception
	{
		//pobranie cech do zapytania
		Integer attributeId = (Integer)entityData.getValue(EntityType.Attribute.getEntity(), "AttributeId");
		
		// The value may arrive as a String or an Integer and is bound as text; any other type
		// leaves it null.
		Object attributeValueObj = entityData.getValue(EntityType.AttributeValue.getEntity(), "Value");
		String attributeValue = null;
		
		if(attributeValueObj instanceof String)
			attributeValue = (String)attributeValueObj;
		else if(attributeValueObj instanceof Integer)
			attributeValue = Integer.toString((Integer)attributeValueObj);
		
		String defaultAttributeValue = null;
		
		// When Value is not taken from the data collection, "-1" is passed as the parameter's
		// second value, and the templates read '-1' as no parent filter.
		if ( !entityData.isEntityValueFromDataCollection("Value", EntityType.AttributeValue.getEntity()) )
		{
			defaultAttributeValue = "-1";
		}

		Integer attributeEntryId = (Integer)entityData.getValue(EntityType.AttributeValue.getEntity(), "AttributeEntryId");
		Integer defaultAttributeEntryId = null;
		
		// In the same way, -1 is supplied for the selected entry when AttributeEntryId is not from
		// the data collection, matching the @AttributeEntryId <> -1 tests in the SQL.
		if ( !entityData.isEntityValueFromDataCollection("AttributeEntryId", EntityType.AttributeValue.getEntity()) )
		{
			defaultAttributeEntryId = -1;
		}
		
		Object selectedListObj = entityData.getValue(EntityType.ElementSelection.getEntity(), "SelectedList");
		// Defaults to the literal text null, so the template reads "in (null)". That test is never
		// true in SQL, so with no selection the availability falls through to the entry's own
		// rule.
		String selectedList = "null";
		
		if(selectedListObj != null)
		{
			@SuppressWarnings("unchecked")
			List<Object> selectedListTmp = (List<Object>)selectedListObj;
			
			if(!selectedListTmp.isEmpty())
				selectedList = CSVUtil.arrayListToString(selectedListTmp);
		}
		
		// The attribute's stored definition decides the template through buildQuery and also
		// supplies the fallback sort mode.
		AttributeData sqlDefinition = AttributeDataManager.getInstance().getAttributeData(attributeId);
		
		String finalQuery = buildQuery(sqlDefinition);
		// This text replacement must happen after buildQuery, because the marker is in the
		// template and not in the ordering shell.
		finalQuery = finalQuery.replace("@AttributeEntryIds", selectedList);

		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery(finalQuery);
		dbQuery.addSingleParameter("@attributeId", DbType.Integer, attributeId);
		dbQuery.addSingleParameter("@attributeValue", DbType.Text, attributeValue, defaultAttributeValue);
		dbQuery.addSingleParameter("@AttributeEntryId", DbType.Integer, attributeEntryId, defaultAttributeEntryId);

		// A sort mode set on the entity wins over the attribute definition's own; only a null
		// value falls back.
		Integer sortModeId = (Integer)entityData.getValue(EntityType.Attribute.getEntity(), "SortModeId");

		if (sortModeId == null)
		{
			sortModeId = sqlDefinition.getSortModeId();
		}

		dbQuery.addSingleParameter("@sortModeId", DbType.Integer, sortModeId);
		
		return dbQuery;
	}
	
	/**
	 * Chooses a template from ValuesFromEntityId. A null id, the Attribute case and any type
	 * without its own case all use a template that has the #parentJoins# marker, so those set
	 * replaceParentJoin. Every other choice returns text without that marker.
	 */
	private String buildQuery(@NonNull AttributeData attributeData) throws Exception
	{
		String query = "";

		Integer valuesFromEntityId = attributeData.getValuesFromEntityId();
		Integer valuesFromEntityElementId = attributeData.getValuesFromEntityElementId();
		
		boolean replaceParentJoin = false;
		// Stays true except for the time-period case, which keeps its own inner ordering.
		boolean addSortQuery = true;
		
		if(valuesFromEntityId == null)
		{
			query = AttributesQueryNormal;

			replaceParentJoin = true;
		}
		else
		{
			EntityType entityType = EntityType.getType(valuesFromEntityId);
			
			switch(entityType)
			{
			case OrgStructureLevel:
				query = AttributesQueryOrgStructureLevel;
				break;
			case AvailableOrgStructureLevel:
                // An element id of -1 selects the employee variant, with the current user's id
                // written into the SQL as text in place of @UserId.
                if (valuesFromEntityElementId.equals(-1))//pracownik
                    query = AttributesQueryAvailableOrgStructureLevelEmployee.replace("@UserId", Integer.valueOf(ApplicationContext.getInstance().getApplicationInfo().getUserId()).toString());
                else
                    query = AttributesQueryAvailableOrgStructureLevel;
				break;
			case PartyRoleType:
				query = AttributesQueryPartyRole;
				break;
            case Product:
                query = AttributesQueryProductType;
                break;
            case StatusWorkflowDefinition:
				query = AttributesQueryStatus;
				break;
			case TerritorialDivision:
				query = AttributesQueryTerritorialDivision;
				break;
			case TimePeriodType:
				query = AttributesQueryTimePeriodType;
				break;
			case TimePeriod:
				query = AttributesQueryTimePeriod;
				// keeps its own ordering by start date
				addSortQuery = false;
				break;
			case Unit:
				query = AttributesQueryUnit;
				break;
			case PriceList:
				query = AttributesQueryPriceList;
				break;
			case SalesPromotionDefinition:
				query = AttributesQuerySalesPromotionDefinitions;
				break;
			case Attribute:
				query = AttributesQueryAttribute;
				replaceParentJoin = true;
				break;
            default:
                query = AttributesQueryNormal;
                replaceParentJoin = true;
			}
		}
		
		// Without sorting, only the closing of the derived table is appended, so the inner order
		// by StartDate is the only ordering.
		if (addSortQuery)
			query = FinalQueryBegin + query + FinalQueryEnd;
		else
			query = FinalQueryBegin + query + ") as o";
		
		if(replaceParentJoin)
		{
			// The default join links each entry to its single ParentEntryId, which the WHERE
			// clauses use as atreb2.
			String parentJoins = " left outer join dbo_AttributeEntry atreb2 on atreb2.AttributeEntryId = atreb.ParentEntryId ";
			
			// Multiplicity 2 takes parents from dbo_AttributeEntryHierarchy instead. An entry with
			// two parent links then appears once for each link, and the parent filter can match
			// any of them.
			if (attributeData.getHierarchyMultiplicity() != null &&
					attributeData.getHierarchyMultiplicity().intValue() == 2)
			{
				parentJoins = " left outer join dbo_AttributeEntryHierarchy aeh on aeh.AttributeEntryChildId = atreb.AttributeEntryId \n " +
						" left outer join dbo_AttributeEntry atreb2 on atreb2.AttributeEntryId = aeh.AttributeEntryParentId ";
			}
				
			// Done after the wrapping step, which keeps the marker inside the inner template text.
			query = query.replace("#parentJoins#", parentJoins);
		}
		
		return query;
	}
}
