/*
 * Builds a flat table of the party roles a survey can be run for. Each row has fixed columns for
 * identity, role type, address parts, contact data and display hints. getData reads survey,
 * party-role and survey-definition values from the request's EntityData. With a known client it
 * asks the repository returned for the PartyRoleForSurveySelectRepository identity; otherwise it
 * builds join and where fragments and lets TaskPartyList run the party list query with them. The
 * request arguments are kept in instance fields so both helpers can reach them, and each source
 * row is copied into the output through column positions cached on the first call.
 */
package mobile.touch.repository.survey;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.repository.IDataRepository;
import zallatia.repository.IRepositoryFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyExecutionLevel;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.Repository;

public class PartyRoleForSurveySelectRepository
        extends GenericDataDbRepository
{
    /**
     * Each constant names both an output column and the source column it is read from, so the
     * source query must expose a column with exactly this name.
     */
    private static final String AccessoryIconId = "AccessoryIconId";
    private static final String CountryText = "Country";
    private static final String CountyText = "County";
    private static final String ProvinceText = "province";
    private static final String RowStyleIdMapping = "RowStyleId";
    private static final String SubprovinceText = "Subprovince";
    private static final String WarningIconId = "WarningIconId";


    /**
     * Positions of each source column in the rows returned by the party query. createIndexes fills
     * them once and createValue reads them for every row.
     */
    private int _partyRoleIdColumnIndex;
    private int _nameColumnIndex;
    private int _addressColumnIndex;
    private int _partyRoleTypeIdColumnIndex;
    private int _partyRoleTypeNameColumnIndex;
    private int _cityColumnIndex;
    private int _streetColumnIndex;
    private int _houseNumberColumnIndex;
    private int _postalCodeColumnIndex;
    private int _webPageColumnIndex;
    private int _telecomColumnIndex;
    private int _emailColumnIndex;
    private int _shortNameColumnIndex;
    private int _countyTextColumnIndex;
    private int _subprovinceTextColumnIndex;
    private int _provinceTextColumnIndex;
    private int _countryTextColumnIndex;
    private int _rowStyleIdMappingColumnIndex;
    private int _warningIconIdColumnIndex;
    private int _accessoryIconIdColumnIndex;

    /**
     * Set after the first lookup. From then on the cached positions are reused for every later
     * call on the same instance, so every source result is expected to keep the same column
     * layout.
     */
    private boolean _isIndexesCreated;

    /**
     * Request state copied in by each getData call and read by getPartyRole and getPartyRoleList
     * instead of being passed as parameters. Those helpers therefore depend on getData having run
     * first, and each new call overwrites the previous values.
     */
    private ClientRequestInfo _clientInformation;
    private EntityData _entityData;
    private SortManager _sortManager;
    private FilterManager _filterManager;

    public PartyRoleForSurveySelectRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Passes null for both the sort and the filter manager; these nulls travel unchanged to
        // whichever inner repository serves the rows.
        return this.getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager,
                         FilterManager filterManager)
            throws Exception
    {
        // Stored before anything else because both data helpers read these fields rather than
        // taking them as arguments.
        this._sortManager = sortManager;
        this._filterManager = filterManager;
        this._clientInformation = clientInformation;
        this._entityData = entityData;

        Entity surveyEntity = EntityType.Survey.getEntity();
        Integer clientPartyRoleId = (Integer)entityData.getEntityValueFromDataCollection("ClientPartyRoleId", surveyEntity);
        // A null isReview is treated the same as false when the schedule join is built.
        Boolean isReview = (Boolean)entityData.getEntityValueFromDataCollection("IsReview", surveyEntity);

        // When the survey carries no client, the Id of the selected party role is used instead. If
        // both are absent, the full candidate list is built.
        if (clientPartyRoleId == null)
        {
            Entity partyRoleEntity = EntityType.PartyRole.getEntity();
            clientPartyRoleId = (Integer)entityData.getEntityValueFromDataCollection("Id", partyRoleEntity);
        }

        Entity surveyDefinitionEntity = EntityType.SurveyDefinition.getEntity();
        Integer actionDefinitionAvailabilityId = (Integer) entityData.getEntityValueFromDataCollection("ActionDefinitionAvailabilityId", surveyDefinitionEntity);
        // Defaults to 1 when the definition gives none. getPartyRoleList later writes this value
        // into TaskDefinition AvailabilityId for the list query.
        if(actionDefinitionAvailabilityId == null)
            actionDefinitionAvailabilityId = 1;

        Integer surveyDefinitionId = (Integer)entityData.getEntityValueFromDataCollection("Id", surveyDefinitionEntity);
        Integer actionMultiplicityModeId = (Integer)entityData.getEntityValueFromDataCollection(
                "ActionMultiplicityModeId", surveyDefinitionEntity);

        // Multiplicity is read from the stored definition only when the request lacks it, and only
        // for definitions executed at Author or PartyRole level. In every other case it stays null
        // and getPartyRoleList adds no repeat check.
        if((actionMultiplicityModeId == null) && (surveyDefinitionId != null))
        {
            SurveyDefinition surveyDefinition = SurveyDefinition.find(surveyDefinitionId);
            if((surveyDefinition != null) && ((surveyDefinition.getSurveyExecutionLevel() == SurveyExecutionLevel.Author) ||
                    (surveyDefinition.getSurveyExecutionLevel() == SurveyExecutionLevel.PartyRole)))
            {
                actionMultiplicityModeId = surveyDefinition.getActionMultiplicityModeId();
            }
        }

        DataTable dataTable = new DataTable();
        DataColumnCollection columns = new DataColumnCollection();
        IData partyList;
        // With a known client only that party role is fetched; otherwise the candidates come from
        // the filtered party list.
        if(clientPartyRoleId != null)
        {
            partyList = this.getPartyRole(clientPartyRoleId);
        }
        else
        {
            partyList = this.getPartyRoleList(surveyDefinitionId, actionDefinitionAvailabilityId, actionMultiplicityModeId, isReview);
        }

        //struktura
        DataColumn partyRoleIdColumn = new DataColumn("PartyRoleId");
        // Columns are added here in the order createValue fills its list, because loadDataRow
        // takes values by position. Adding, removing or moving a column means changing both places
        // the same way.
        columns.add(partyRoleIdColumn);
        DataColumn nameColumn = new DataColumn("Name");
        columns.add(nameColumn);
        DataColumn addressColumn = new DataColumn("Address");
        columns.add(addressColumn);
        DataColumn partyRoleTypeIdColumn = new DataColumn("PartyRoleTypeId");
        columns.add(partyRoleTypeIdColumn);
        DataColumn partyRoleTypeNameColumn = new DataColumn("PartyRoleTypeName");
        columns.add(partyRoleTypeNameColumn);
        DataColumn cityColumn = new DataColumn("City");
        columns.add(cityColumn);
        DataColumn streetColumn = new DataColumn("Street");
        columns.add(streetColumn);
        DataColumn houseNumberColumn = new DataColumn("HouseNumber");
        columns.add(houseNumberColumn);
        DataColumn postalCodeColumn = new DataColumn("PostalCode");
        columns.add(postalCodeColumn);
        DataColumn webPageColumn = new DataColumn("WebPage");
        columns.add(webPageColumn);
        DataColumn telecomColumn = new DataColumn("Telecom");
        columns.add(telecomColumn);
        DataColumn emailColumn = new DataColumn("Email");
        columns.add(emailColumn);
        DataColumn shortNameColumn = new DataColumn("ShortName");
        columns.add(shortNameColumn);
        DataColumn countyColumn = new DataColumn(CountyText);
        columns.add(countyColumn);
        DataColumn subprovinceColumn = new DataColumn(SubprovinceText);
        columns.add(subprovinceColumn);
        DataColumn provinceColumn = new DataColumn(ProvinceText);
        columns.add(provinceColumn);
        DataColumn countryColumn = new DataColumn(CountryText);
        columns.add(countryColumn);
        DataColumn rowStyleIdColumn = new DataColumn(RowStyleIdMapping);
        columns.add(rowStyleIdColumn);
        DataColumn warningIconIdColumn = new DataColumn(WarningIconId);
        columns.add(warningIconIdColumn);
        DataColumn accessoryIconIdColumn = new DataColumn(AccessoryIconId);
        columns.add(accessoryIconIdColumn);

        dataTable.loadColumns(columns);

        // Whichever branch ran, only the row collection of the returned data is used. Columns in
        // it that have no matching constant here are ignored.
        DataRowCollection dataRowCollection = partyList.getData().getRows();
        DataRow item;

        Iterator<DataRow> iterator = dataRowCollection.iterator();

        // Positions are resolved by name against the source rows, so the source may order its
        // columns differently from the output table.
        this.createIndexes(dataRowCollection);

        while (iterator.hasNext())
        {
            item = iterator.next();

            List<Object> listValues = this.createValue(item);

            // One source row becomes one output row. An empty source gives a table that has all
            // twenty columns but no rows.
            dataTable.loadDataRow(listValues.toArray());
        }

        Data data = new Data(dataTable);

        return data;
    }

    protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
    {
        DbParameterSingleValue parameter = new DbParameterSingleValue();

        parameter.setName(name);
        parameter.setType(type);
        parameter.addValue(value);

        return parameter;
    }

    private void createIndexes(DataRowCollection dataRowCollection)
    {
        // Only the first call resolves positions; later calls skip the whole block.
        if(!this._isIndexesCreated)
        {
            this._partyRoleIdColumnIndex = dataRowCollection.getColumnIndex("PartyRoleId");
            this._nameColumnIndex = dataRowCollection.getColumnIndex("Name");
            this._addressColumnIndex = dataRowCollection.getColumnIndex("Address");
            this._partyRoleTypeIdColumnIndex = dataRowCollection.getColumnIndex("PartyRoleTypeId");
            this._partyRoleTypeNameColumnIndex = dataRowCollection.getColumnIndex("PartyRoleTypeName");
            this._cityColumnIndex = dataRowCollection.getColumnIndex("City");
            this._streetColumnIndex = dataRowCollection.getColumnIndex("Street");
            this._houseNumberColumnIndex = dataRowCollection.getColumnIndex("HouseNumber");
            this._postalCodeColumnIndex = dataRowCollection.getColumnIndex("PostalCode");
            this._webPageColumnIndex = dataRowCollection.getColumnIndex("WebPage");
            this._telecomColumnIndex = dataRowCollection.getColumnIndex("Telecom");
            this._emailColumnIndex = dataRowCollection.getColumnIndex("Email");
            this._shortNameColumnIndex = dataRowCollection.getColumnIndex("ShortName");
            this._countyTextColumnIndex = dataRowCollection.getColumnIndex(CountyText);
            this._subprovinceTextColumnIndex = dataRowCollection.getColumnIndex(SubprovinceText);
            this._provinceTextColumnIndex = dataRowCollection.getColumnIndex(ProvinceText);
            this._countryTextColumnIndex = dataRowCollection.getColumnIndex(CountryText);
            this._rowStyleIdMappingColumnIndex = dataRowCollection.getColumnIndex(RowStyleIdMapping);
            this._warningIconIdColumnIndex = dataRowCollection.getColumnIndex(WarningIconId);
            this._accessoryIconIdColumnIndex = dataRowCollection.getColumnIndex(AccessoryIconId);

            this._isIndexesCreated = true;
        }
    }

    /**
     * Reads the twenty values of one source row and returns them in output column order. The id,
     * style and icon values are read as Integer and all others as String.
     */
    private List<Object> createValue(DataRow item)
    {
        List<Object> values = new ArrayList<>();
        Integer partyRoleId = item.getValueAsInt(this._partyRoleIdColumnIndex);
        String name = item.getValueAsString(this._nameColumnIndex);
        String address = item.getValueAsString(this._addressColumnIndex);
        Integer roleTypeId = item.getValueAsInt(this._partyRoleTypeIdColumnIndex);
        String roleTypeName = item.getValueAsString(this._partyRoleTypeNameColumnIndex);
        String city = item.getValueAsString(this._cityColumnIndex);
        String street = item.getValueAsString(this._streetColumnIndex);
        String houseNumber = item.getValueAsString(this._houseNumberColumnIndex);
        String postalCode = item.getValueAsString(this._postalCodeColumnIndex);
        String webPage = item.getValueAsString(this._webPageColumnIndex);
        String telecom = item.getValueAsString(this._telecomColumnIndex);
        String email = item.getValueAsString(this._emailColumnIndex);
        String shortName = item.getValueAsString(this._shortNameColumnIndex);
        String county = item.getValueAsString(this._countyTextColumnIndex);
        String subprovince = item.getValueAsString(this._subprovinceTextColumnIndex);
        String province = item.getValueAsString(this._provinceTextColumnIndex);
        String country = item.getValueAsString(this._countryTextColumnIndex);
        Integer rowStyleId = item.getValueAsInt(this._rowStyleIdMappingColumnIndex);
        Integer warningIcon = item.getValueAsInt(this._warningIconIdColumnIndex);
        Integer accessoryIcon = item.getValueAsInt(this._accessoryIconIdColumnIndex);

        // Appended in exactly the column order built in getData; a mismatch would shift values
        // into the wrong columns.
        values.add(partyRoleId);
        values.add(name);
        values.add(address);
        values.add(roleTypeId);
        values.add(roleTypeName);
        values.add(city);
        values.add(street);
        values.add(houseNumber);
        values.add(postalCode);
        values.add(webPage);
        values.add(telecom);
        values.add(email);
        values.add(shortName);
        values.add(county);
        values.add(subprovince);
        values.add(province);
        values.add(country);
        values.add(rowStyleId);
        values.add(warningIcon);
        values.add(accessoryIcon);

        return values;
    }

    /**
     * Delegates to the repository that the neon factory returns for the
     * PartyRoleForSurveySelectRepository identity. It passes along the stored request, entity
     * data, sort and filter, so the lookup works entirely from the stored request state.
     */
    private IData getPartyRole(int partyRoleId)
            throws Exception
    {
        IRepositoryFactory neonRepositoryFactory = RepositoryFactory.getInstance().getNeonRepositoryFactory();

        IDataRepository repository =
                neonRepositoryFactory.getDataRepository(
                        new RepositoryIdentity(Repository.PartyRoleForSurveySelectRepository.getValue()));

        IData result = repository.getData(this._clientInformation, this._entityData, this._sortManager, this._filterManager);

        return result;
    }

    private IData getPartyRoleList(Integer surveyDefinitionId, Integer actionDefinitionAvailabilityId,
                                   Integer actionMultiplicityModeId, Boolean isReview)
            throws Exception
    {
        StringBuilder joins = new StringBuilder();
        // The schedule join ties the party list to this definition's schedule lines. Outside
        // review mode it keeps only lines whose window contains the current local time, with a
        // missing start or end treated as now. Example: DateStart null and DateEnd tomorrow gives
        // now between now and tomorrow, which is true; with DateEnd yesterday it is false, so the
        // row drops out.
        if(surveyDefinitionId != null)
        {
            joins.append("\n  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 166 and ads.ActionDefinitionId = ");
            joins.append(surveyDefinitionId);
            //w trybie przeglądu nie filtrujemy po dacie
            if(isReview == null || !isReview)
                joins.append("\n    and (datetime('now','localtime') between ifnull(datetime(ads.DateStart), datetime('now','localtime')) and ifnull(datetime(ads.DateEnd), datetime('now','localtime'))) ");
        }

        StringBuilder wheres = new StringBuilder();
        // Multiple mode, or no mode at all, adds no restriction. Every other mode left-joins the
        // current user's surveys (@UserId) of this definition for each party role pr. The where
        // clause then keeps only rows where nothing matched. Example: in mode Once, if the user
        // already has a survey for party role 7 under this definition, the join finds it, SurveyId
        // is not null, and role 7 is excluded.
        if ((actionMultiplicityModeId != null) && (actionMultiplicityModeId.intValue() != ActionMultiplicityMode.Multiple.getValue()))
        {
            switch(ActionMultiplicityMode.getType(actionMultiplicityModeId))
            {
                case Once:
                {
                    joins.append("\n  left outer join dbo_Survey sur on sur.SurveyDefinitionId = ");
                    joins.append(surveyDefinitionId);
                    joins.append("\n    and sur.CreatorPartyRoleId = @UserId ");
                    joins.append("\n    and sur.ClientPartyRoleId = pr.PartyRoleId ");
                    break;
                }
                // Like Once, but only surveys created inside the window of the matched schedule
                // line count against the party role.
                case OnceWithinTheScheduleLine:
                {
                    joins.append("\n  left outer join dbo_Survey sur on sur.SurveyDefinitionId = ");
                    joins.append(surveyDefinitionId);
                    joins.append("\n    and sur.CreatorPartyRoleId = @UserId ");
                    joins.append("\n    and sur.ClientPartyRoleId = pr.PartyRoleId ");
                    joins.append("\n    and datetime(sur.CreateDate) between datetime(ads.DateStart) and datetime(ads.DateEnd) ");
                    break;
                }
                // Only surveys flagged IsEffective = 1 block the party role; other surveys by the
                // same user leave it selectable.
                case OnceEffective:
                {
                    joins.append("\n  left outer join dbo_Survey sur on sur.SurveyDefinitionId = ");
                    joins.append(surveyDefinitionId);
                    joins.append("\n    and sur.CreatorPartyRoleId = @UserId ");
                    joins.append("\n    and sur.ClientPartyRoleId = pr.PartyRoleId ");
                    joins.append("\n    and sur.IsEffective = 1 ");
                    break;
                }
                case OnceEffectiveWithinTheScheduleLine:
                {
                    joins.append("\n  left outer join dbo_Survey sur on sur.SurveyDefinitionId = ");
                    joins.append(surveyDefinitionId);
                    joins.append("\n    and sur.CreatorPartyRoleId = @UserId ");
                    joins.append("\n    and sur.ClientPartyRoleId = pr.PartyRoleId ");
                    joins.append("\n    and datetime(sur.CreateDate) between datetime(ads.DateStart) and datetime(ads.DateEnd) ");
                    joins.append("\n    and sur.IsEffective = 1 ");
                    break;
                }
                // Resolves the definition's time-period type to the period containing today and
                // counts only surveys created within it. If no period contains today, the tp dates
                // are null, the date comparison never holds, no survey matches, and the party role
                // stays in the list.
                case OnceWithinPeriod:
                {
                    joins.append("\n  left outer join dbo_SurveyDefinition surd on surd.SurveyDefinitionId = ");
                    joins.append(surveyDefinitionId);
                    joins.append("\n  left outer join dbo_TimePeriod tp on tp.TimePeriodTypeId = surd.ActionMultiplicityTimePeriodTypeId");
                    joins.append("\n    and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate)");
                    joins.append("\n  left outer join dbo_Survey sur on sur.SurveyDefinitionId = surd.SurveyDefinitionId");
                    joins.append("\n    and sur.CreatorPartyRoleId = @UserId ");
                    joins.append("\n    and sur.ClientPartyRoleId = pr.PartyRoleId ");
                    joins.append("\n    and date(sur.CreateDate) between date(tp.StartDate) and date(tp.EndDate) ");
                    break;
                }
                case OnceEffectiveWithinPeriod:
                {
                    joins.append("\n  left outer join dbo_SurveyDefinition surd on surd.SurveyDefinitionId = ");
                    joins.append(surveyDefinitionId);
                    joins.append("\n  left outer join dbo_TimePeriod tp on tp.TimePeriodTypeId = surd.ActionMultiplicityTimePeriodTypeId");
                    joins.append("\n    and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate)");
                    joins.append("\n  left outer join dbo_Survey sur on sur.SurveyDefinitionId = surd.SurveyDefinitionId");
                    joins.append("\n    and sur.CreatorPartyRoleId = @UserId ");
                    joins.append("\n    and sur.ClientPartyRoleId = pr.PartyRoleId ");
                    joins.append("\n    and date(sur.CreateDate) between date(tp.StartDate) and date(tp.EndDate) ");
                    joins.append("\n    and sur.IsEffective = 1 ");
                    break;
                }
            }

            // Anti-join test: a party role with a matching survey gets a non-null SurveyId and is
            // filtered out.
            wheres.append(" sur.SurveyId is null ");
        }

        String joinClause = joins.toString();
        String whereClause = wheres.toString();

        // The fragments are handed to TaskPartyList as a query hook. The where text stays empty
        // when no multiplicity check applies, and the alias pr used above has to come from that
        // query.
        QueryHook queryHook = new QueryHook(joinClause, whereClause);

        Entity taskDefinitionEntity = EntityType.TaskDefinition.getEntity();
        EntityField entityField = new EntityField(taskDefinitionEntity,"AvailabilityId");

        // Writes the availability into the caller's EntityData, so the caller's object is changed
        // and the value reaches TaskPartyList with the rest of the request.
        this._entityData.setValue(entityField, actionDefinitionAvailabilityId);

        TaskPartyList partyListRepository = new TaskPartyList(null);
        IData result = partyListRepository.getData(this._clientInformation, this._entityData, this._sortManager, this._filterManager, queryHook);

        return result;
    }
}
