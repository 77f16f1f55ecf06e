/*
 * Supports route-based visit suggestions. It builds SQL fragments that filter and annotate a
 * party-role list, and it classifies each party role by how close it lies to the communications on
 * a given day. A single lazily created instance holds a database connector, two repositories,
 * in-memory caches of party roles and per-day communications, and the temporary table
 * PartyDistanceFromRouteTmp of (date, party role, distance type) rows. reloadDBTempTable fills
 * that table, and createHookForPartyRoleList joins it when a date and a distance are filtered, so
 * the table must be loaded before such a query runs. A refresh listener registered at
 * initialization repeats the last reload when task activities or party roles are refreshed in
 * list, calendar or planner components.
 */
package mobile.touch.controls.rao;

import android.location.Location;

import zallatia.common.ApplicationContext;
import zallatia.common.BooleanTools;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.IRAORefreshManager;
import zallatia.common.RefreshManager;
import zallatia.common.SqlDateFormatter;
import zallatia.common.UnitLengthMeasure;
import zallatia.common.UnitLengthType;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.LibraryException;
import zallatia.controls.calendar.views.CalendarView;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.planner.PlannerView;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.rao.RAORouteOptimalization;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.rao.RAOIndicatorRepository;
import mobile.touch.repository.rao.RAOManagerCommunicationListRepository;
import mobile.touch.repository.rao.RAOManagerPartyRoleListRepository;

import neon.core.QueryHook;

public class RAOManager
{
    /**
     * Column expression that setupAccessoryIcon substitutes for the "null AS AccessoryIconId"
     * placeholder; it reads the distance type through the temporary-table alias pdfr, so it only
     * works when that join is in the query.
     */
    private static final String AccessoryIcon = "\n pdfr.DistanceTypeId as AccessoryIconId";
    /**
     * Prefix of a multi-row insert; reloadDBTempTable appends one "(date, partyRoleId,
     * distanceType)," tuple per classified day and then cuts off the last comma.
     */
    private static final String InsertPartyDistanceFromRouteTmp = "insert into PartyDistanceFromRouteTmp (Date, PartyRoleId, DistanceTypeId) values";
    /**
     * Empties the whole temporary table; each reload starts with it so rows built for an earlier
     * filter never mix with new ones.
     */
    private static final String TruncatePartyDistanceFromRouteTmp = "delete from PartyDistanceFromRouteTmp";
    /**
     * volatile so that the unlocked null check in getInstance sees a fully initialized object once
     * the reference is non-null.
     */
    private static volatile RAOManager _instance;
    private static final Entity RAORouteOptimalizationEntity = EntityType.RAORouteOptimalization.getEntity();
    /**
     * Definition id of a component whose MultiRowList is excluded from automatic temp-table
     * reloads in reloadDBTempTableOnEntityRefresh.
     */
    private static final Integer _portletComponentDefinitionId = 176;

    private IDbConnector _connector;
    /**
     * Cache keyed by party role id, filled without filters by initializeCacheData and read by the
     * two-argument getDistanceTypeMap.
     */
    private HashMap<Integer, RAOManagerPartyRoleListRepository.PartyRoleInfo> _partyRoleInfoList;
    /**
     * Communications grouped by midnight-truncated day, then keyed by party role id;
     * getDistanceTypeFromRoute looks up a day here and checks whether the party role itself has an
     * entry.
     */
    private HashMap<Date, HashMap<Integer, RAOManagerCommunicationListRepository.CommunicationInfo>> _communicationInfoList;
    private RAOManagerPartyRoleListRepository _partyRoleListRepository;
    private RAOManagerCommunicationListRepository _RAOManagerCommunicationListRepository;
    /**
     * Notified only after reloadDBTempTable has committed.
     */
    private OnValueChange _valueChanged;

    /**
     * Upper bound for distance type 3; while null, getDistanceTypeFromRoute can only return -1, 0
     * or 1.
     */
    private Integer _maxDistance;
    /**
     * When false, refresh events are ignored and the temporary table is not rebuilt.
     */
    private boolean _canRefreshData = true;
    /**
     * Threshold for distance type 1, and half the bound for type 2; with 10, type 1 covers up to
     * 10 and type 2 covers more than 10 up to 20.
     */
    private Integer _minDistance = 10;
    /**
     * Shared by getShortDate and the date-range calculations; every use sets its time first, so no
     * value carries from one call to the next.
     */
    private Calendar _calendar = new GregorianCalendar();

    /**
     * Arguments of the last reloadDBTempTable call, kept so a refresh can repeat it; -1 means no
     * minimum was given yet and _minDistance is used instead.
     */
    private float _tmpTableMinDistance = -1;
    private Integer _tmpTableMaxDistance;
    private Date _tmpTableDay;
    private Integer _tmpTablePartyRoleId;
    private String _tmpTablePartyRoleTypeIds;
    private List<Object> _tmpTableRAOIndicatorDefinitionIdCollection;
    private String _tmpTableTaskPriorityIds;
    private Integer _tmpTableImportance;

    /**
     * Private so instances come only from getInstance.
     */
    private RAOManager()
    {
    }

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    public static RAOManager getInstance() throws Exception
    {
        if (_instance == null)
        {
            synchronized (RAOManager.class)
            {
                if (_instance == null)
                {
                    RAOManager instance = new RAOManager();
                    // initialize runs before the reference is published, so no caller sees an
                    // instance without a connector or repositories; if it throws, _instance stays
                    // null and the next call tries again.
                    instance.initialize();
                    _instance = instance;
                }
            }
        }

        return _instance;
    }

    /**
     * Builds the join clause, the extra where conditions and the extra columns that narrow and
     * annotate a party-role list aliased pr. Its inputs come from the first RAORouteOptimalization
     * element in entityData. Without such an element every filter stays null, so only the RAO
     * indicator join is added, and only when RAO is enabled.
     */
    public QueryHook createHookForPartyRoleList(EntityData entityData) throws Exception
    {
        List<Object> indicatorDefinitionIdCollection = null;
        Date date = null;
        Integer actualPlan = null;
        List<Object> priority = null;
        Integer distance = null;
        Integer showWithSuggestionTypeId = null;

        LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
        RAORouteOptimalization routeOptimalizationFilter;
        routeOptimalizationFilter = (RAORouteOptimalization) entityData.getFirstElement(RAORouteOptimalizationEntity);

        if (routeOptimalizationFilter != null)
        {
            indicatorDefinitionIdCollection = routeOptimalizationFilter.getRAOIndicatorDefinitionId();
            date = routeOptimalizationFilter.getSuggestionDate();
            actualPlan = routeOptimalizationFilter.getActualPlan();
            priority = routeOptimalizationFilter.getTaskPriorityIds();
            distance = routeOptimalizationFilter.getDistance();
            showWithSuggestionTypeId = routeOptimalizationFilter.getShowWithSuggestionTypeId();
        }

        StringBuilder joinClauseBuilder = new StringBuilder();
        StringBuilder whereClauseBuilder = new StringBuilder();

        Integer userId = this.getUserId();

        if (this.isRAOEnabledForUser())
        {
            // Summary path, taken for no selection, for a selection containing -1 or for several
            // definitions; the summary subquery is aliased _raois and supplies the count columns
            // per party role.
            if (indicatorDefinitionIdCollection == null || indicatorDefinitionIdCollection.isEmpty() || indicatorDefinitionIdCollection.contains(-1) || indicatorDefinitionIdCollection.size() > 1)
            {
                //dla all i dla 1 < wielu

                RAOIndicatorRepository raoIndicatorRepository = (RAOIndicatorRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.RAOIndicator.getValue());

                // The selection is passed on as a definition filter only when it has more than one
                // element; otherwise null is passed.
                List list = indicatorDefinitionIdCollection != null && indicatorDefinitionIdCollection.size() > 1 ? indicatorDefinitionIdCollection : null;

                joinClauseBuilder.append("\n left join (");
                joinClauseBuilder.append(raoIndicatorRepository.getRAOSummarySelect(userId, list));
                joinClauseBuilder.append(") _raois on _raois.ConcernsPartyRoleId = pr.PartyRoleId ");
                joinClauseBuilder.append("\n and (_raois.ConcernsUserId is null  or _raois.ConcernsUserId = ").append(userId).append(")");
                joinClauseBuilder.append("\n and _raois.IsFulFilled = 0");
                joinClauseBuilder.append("\n left join dbo_TaskPriority tp on _raois.TaskPriorityId = tp.TaskPriorityId  ");

                columnList.put("RAOActiveCount", "_raois.RAOActiveCount");
                columnList.put("RAOCount", "_raois.RAOCount");
            }
            else
            {
                // Reached only for a single definition other than -1; it joins raw indicator rows
                // as _raoi, so each row counts as the constant 1.
                if (indicatorDefinitionIdCollection.size() == 1 && !indicatorDefinitionIdCollection.contains(-1))
                {
                    joinClauseBuilder.append("\n left join dbo_RAOIndicator _raoi on _raoi.ConcernsPartyRoleId = pr.PartyRoleId");
                    joinClauseBuilder.append("\n and (_raoi.ConcernsUserId is null or _raoi.ConcernsUserId = ").append(userId).append(")");
                    joinClauseBuilder.append("\n and _raoi.IsFulFilled = 0");

                    joinClauseBuilder.append("\n and _raoi.RAOIndicatorDefinitionId in ( ").append(CSVUtil.arrayListToString(indicatorDefinitionIdCollection)).append(")");
                    joinClauseBuilder.append("\n left join dbo_TaskPriority tp on _raoi.TaskPriorityId = tp.TaskPriorityId  ");

                    columnList.put("RAOActiveCount", "1");
                    columnList.put("RAOCount", "1");
                }
            }
        }

        // Date-only text is compared with SQL date(...) values, so the time of day plays no part.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // With a suggestion date, left-joins the user's communications with the party role whose
        // effective date (initiated, else planned start, else created) is that day and whose
        // status has no marker of definition 8.
        if (date != null)
        {
            joinClauseBuilder.append("\n         left join  dbo_Communication _com on _com.CustomerPartyRoleId = pr.PartyRoleId");
            joinClauseBuilder.append("\n\t\t\t\tand  date(CASE");
            joinClauseBuilder.append("\n         \t\t\t\tWHEN _com.DateInitiated IS NOT NULL THEN _com.DateInitiated");
            joinClauseBuilder.append("\n         \t\t\t\tWHEN _com.DatePlannedStart IS NOT NULL THEN _com.DatePlannedStart");
            joinClauseBuilder.append("\n         \t\t\t\tELSE _com.DateCreated END");
            joinClauseBuilder.append("\n       \t\t\t\t ) = date('");
            joinClauseBuilder.append(dateFormat.format(date));
            joinClauseBuilder.append("')");

            //Sprawdzanie, czy nie istnieje marker wykonanie
            joinClauseBuilder.append("\n \t\t\tand not exists (");
            joinClauseBuilder.append("\n\t\t\t\t\t\t\t\t\tselect 1");
            joinClauseBuilder.append("\n\t\t\t\t\t\t\t\t\tfrom dbo_StatusMarker sm ");
            joinClauseBuilder.append("\n \t\t\t\t\t\t\t\twhere sm.statusId = _com.CommunicationStatusId");
            joinClauseBuilder.append("\n\t\t\t\t\t\t\t\t\t\tand sm.StatusMarkerDefinitionId = 8");
            joinClauseBuilder.append("\n\t\t\t\t\t\t\t\t\tlimit 1");
            joinClauseBuilder.append("\n\t\t\t\t\t\t\t\t)");

            joinClauseBuilder.append("\n\t\t\t\tand _com.OwnerPartyRoleId=");
            joinClauseBuilder.append(userId);

            joinClauseBuilder.append("\n         left join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = _com.CommunicationDefinitionId");
            joinClauseBuilder.append("\n                 and cd.AddressTypeEntityId = 38 ");

            // actualPlan 1 keeps only party roles that have such a communication, 2 keeps only
            // those without one, and any other value adds nothing.
            if (actualPlan != null)
            {
                whereClauseBuilder.append(actualPlan.intValue() == 1 ? "\n and _com.CommunicationId is not null\n" : "");
                whereClauseBuilder.append(actualPlan.intValue() == 2 ? "\n and _com.CommunicationId is null\n" : "");
            }
        }

        // Turns the indicator join into filters; each condition must use the alias the first block
        // chose (_raois or _raoi).
        if (this.isRAOEnabledForUser())
        {
            boolean raois = false;

            // Same condition as the summary path minus null or empty selections; for those the
            // summary stays a plain left join and party roles without indicators remain in the
            // list.
            if (indicatorDefinitionIdCollection != null
                    && (indicatorDefinitionIdCollection.contains(-1) || indicatorDefinitionIdCollection.size() > 1))
            {
                whereClauseBuilder.append("\n and _raois.ConcernsPartyRoleId is not null ");

                // With a date, the indicator's period must include that day.
                if (date != null)
                {
                    whereClauseBuilder.append("\n and date('").append(dateFormat.format(date)).append("') between date(_raois.StartDate) and date(_raois.EndDate) ");
                }

                // Marks that the summary join is required here.
                raois = true;
            }
            else if (indicatorDefinitionIdCollection != null && !indicatorDefinitionIdCollection.isEmpty()
                    && !indicatorDefinitionIdCollection.contains(-1))
            {
                //warunki dla konkretnego raoIndicator

                whereClauseBuilder.append("\n and _raoi.RAOIndicatorId is not null ");

                if (date != null)
                {
                    whereClauseBuilder.append("\n and date('").append(dateFormat.format(date)).append("') between date(_raoi.StartDate) and date(_raoi.EndDate) ");
                }
            }


            // Relies on alias tp, which both indicator joins add, so this filter only appears
            // inside the RAO-enabled branch.
            if (priority != null && !priority.isEmpty())
            {
                whereClauseBuilder.append("\n and tp.TaskPriorityId in (").append(CSVUtil.arrayListToString(priority)).append(")");
            }

            // 0 keeps rows whose joined indicator has a task priority. 1 keeps party roles with an
            // unfulfilled indicator assigned to the user or to nobody. 2 inner-joins fulfilled
            // indicators that end after today and are assigned to the user or nobody. For case 2,
            // the user must not own a matching communication for that customer, dated inside the
            // indicator period, whose status lacks the definition-8 marker. Other values add
            // nothing.
            if (showWithSuggestionTypeId != null)
            {
                switch (showWithSuggestionTypeId)
                {
                    case 0:
                        whereClauseBuilder.append(" and tp.TaskPriorityId is not null ");
                        break;
                    case 1:
                        whereClauseBuilder.append("\n and pr.PartyRoleId in (select __ri.ConcernsPartyRoleId from dbo_RAOIndicator __ri ");
                        whereClauseBuilder.append("where ifnull(__ri.ConcernsUserId,").append(userId).append(") = ").append(userId).append(" and __ri.IsFulfilled = 0) ");
                        break;
                    case 2:
                        joinClauseBuilder.append("\n inner join dbo_RAOIndicator __ri on __ri.ConcernsPartyRoleId = pr.PartyRoleId and __ri.IsFulfilled = 1 and ").append(userId).append(" not in ( ");
                        joinClauseBuilder.append(" select com.OwnerPartyRoleId from dbo_Communication com ");
                        joinClauseBuilder.append(" inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId and comd.AddressTypeEntityId = 38 ");
                        joinClauseBuilder.append(" inner join dbo_RAOIndicatorDefinition raoid on raoid.RAOIndicatorDefinitionId = __ri.RAOIndicatorDefinitionId \n");
                        joinClauseBuilder.append(" inner join dbo_CommunicationDatesVV cdvv on cdvv.CommunicationId = com.CommunicationId ");
                        joinClauseBuilder.append(" left outer join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 8 ");
                        joinClauseBuilder.append(" left outer join dbo_ActionDefinitionCommunication adc on adc.EntityId = 568 and adc.EntityElementId = raoid.RAOIndicatorDefinitionId \n");
                        joinClauseBuilder.append(" left outer join dbo_ActionDefinitionGoal adg on adg.EntityId = 568 and adg.EntityElementId = raoid.RAOIndicatorDefinitionId \n");
                        joinClauseBuilder.append(" left outer join dbo_CommunicationActualGoal cag on cag.CommunicationId = com.CommunicationId and adg.CommunicationGoalId = cag.CommunicationGoalId ");
                        joinClauseBuilder.append(" where com.CustomerPartyRoleId = __ri.ConcernsPartyRoleId and sm.StatusMarkerId is null ");
                        joinClauseBuilder.append(" and date(cdvv.DateStart) between date(__ri.StartDate) and date(__ri.EndDate) ");
                        joinClauseBuilder.append(" and com.CommunicationDefinitionId = ifnull(adc.CommunicationDefinitionId, com.CommunicationDefinitionId)\n");
                        joinClauseBuilder.append(" and (adg.CommunicationGoalId is null or cag.CommunicationActualGoalId is not null) \n");
                        joinClauseBuilder.append(" ) ");
                        joinClauseBuilder.append(" and __ri.ConcernsPartyRoleId = pr.PartyRoleId and date('now') < date(__ri.EndDate) ");
                        joinClauseBuilder.append("and ifnull(__ri.ConcernsUserId, ").append(userId).append(") = ").append(userId).append("\n");
                        joinClauseBuilder.append("and ");
                        if (raois)
                        {
                            joinClauseBuilder.append("__ri");
                        }
                        else
                        {
                            joinClauseBuilder.append("__ri");
                        }
                        joinClauseBuilder.append(".IsFulfilled = 1\n");
                        break;
                }
            }
        }

        //join do tabeli tymczasowej, gdy podano date oraz distance
        if (date != null && distance != null)
        {
            // Inner join, so party roles without a row in PartyDistanceFromRouteTmp drop out;
            // reloadDBTempTable must have filled the table first, and setupAccessoryIcon detects
            // this exact join text.
            joinClauseBuilder.append("\n join PartyDistanceFromRouteTmp pdfr on pdfr.PartyRoleId = pr.PartyRoleId ");
        }

        QueryHook result = new QueryHook(joinClauseBuilder.toString(), whereClauseBuilder.toString(), columnList);
        return result;
    }

    /**
     * Works on the unfiltered caches and current thresholds, with minDistance2 twice _minDistance;
     * initializeCacheData must have run first or the caches are null.
     */
    public Map<Object, Integer> getDistanceTypeMap(Date date, Integer partyRoleId)
    {
        HashMap<Object, Integer> distancesForPartyRole = new HashMap<Object, Integer>();

        return getDistanceTypeMap(date, partyRoleId, this._partyRoleInfoList, this._communicationInfoList, this._minDistance, this._minDistance * 2, this._maxDistance, distancesForPartyRole);
    }

    /**
     * With a date, maps each party role id in partyRoleInfoList to its distance type for that day.
     * With a null date, maps each day in communicationInfoList to partyRoleId's type. Types of -1
     * are left out. The caller's result map is filled and returned as the same object.
     */
    public Map<Object, Integer> getDistanceTypeMap(Date date, Integer partyRoleId, HashMap<Integer, RAOManagerPartyRoleListRepository.PartyRoleInfo> partyRoleInfoList,
                                                   HashMap<Date, HashMap<Integer, RAOManagerCommunicationListRepository.CommunicationInfo>> communicationInfoList, float minDistance, float minDistance2,
                                                   Integer maxDistance, Map<Object, Integer> result)
    {
        Integer tmpPartyRoleId;
        RAOManagerPartyRoleListRepository.PartyRoleInfo partyRoleInfo;
        int distanceType;

        if (date != null)
        {
            for (Map.Entry<Integer, RAOManagerPartyRoleListRepository.PartyRoleInfo> entry : partyRoleInfoList.entrySet())
            {
                tmpPartyRoleId = entry.getKey();
                partyRoleInfo = entry.getValue();
                distanceType = this.getDistanceTypeFromRoute(tmpPartyRoleId, partyRoleInfo, date, communicationInfoList, minDistance, minDistance2,
                        maxDistance);

                if (distanceType > -1)
                {
                    result.put(tmpPartyRoleId, distanceType);
                }
            }
        }
        else
        {
            // A party role missing from the list yields the result map unchanged.
            partyRoleInfo = partyRoleInfoList.get(partyRoleId);

            if (partyRoleInfo != null)
            {
                for (Date communicationsDate : communicationInfoList.keySet())
                {
                    distanceType = this.getDistanceTypeFromRoute(partyRoleId, partyRoleInfo, communicationsDate, communicationInfoList, minDistance,
                            minDistance2, maxDistance);

                    if (distanceType > -1)
                    {
                        result.put(communicationsDate, distanceType);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads application parameter 96 as an integer.
     */
    public Integer getRAOImportanceThreshold() throws Exception
    {
        AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();

        IAppParameterValue appParameterValue = parameterManager.getAppParameterValue(96);
        Integer result = appParameterValue.getValueAsInt();

        return result;
    }

    /**
     * Reads application parameter 97 as an integer.
     */
    public Integer getRAORelativeDistance() throws Exception
    {
        AppParameterValueManager parameterManager = AppParameterValueManager.getInstance();

        IAppParameterValue appParameterValue = parameterManager.getAppParameterValue(97);
        Integer result = appParameterValue.getValueAsInt();

        return result;
    }

    /**
     * Returns 100 when parameter 98 is missing or empty; a non-numeric value makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getRAOSeekBarScale() throws Exception
    {
        int result = 100;

        IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(98);
        String strValue;
        Integer value;

        if (appParameterValue != null && appParameterValue.hasValue())
        {
            strValue = appParameterValue.getValue();

            if (strValue != null)
            {
                value = Integer.parseInt(strValue);

                result = value;
            }
        }

        return result;
    }

    /**
     * Days covered after today when no single day is chosen; parameter 99, default 30, with the
     * same parsing rules as getRAOSeekBarScale.
     */
    public int getRAOSuggestionDaysCount() throws Exception
    {
        int result = 30;

        IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(99);
        String strValue;
        Integer value;

        if (appParameterValue != null && appParameterValue.hasValue())
        {
            strValue = appParameterValue.getValue();

            if (strValue != null)
            {
                value = Integer.parseInt(strValue);

                result = value;
            }
        }

        return result;
    }

    /**
     * Refills both caches: every party role without filters, and communications for either one day
     * or, with a null day, today's midnight through that date plus the suggestion-day count. With
     * a count of 30, a call on any day covers it and the following 30 days.
     */
    public void initializeCacheData(Date day) throws Exception
    {
        if (_partyRoleInfoList != null)
        {
            _partyRoleInfoList.clear();
        }

        if (_communicationInfoList != null)
        {
            _communicationInfoList.clear();
        }

        // The previous maps were cleared above; the repository now supplies new ones.
        _partyRoleInfoList = _partyRoleListRepository.getData(null, null, null, null, null, null, null); // just fill cache, get full list

        Date startDate;
        Date endDate;

        if (day == null)
        {
            startDate = this.getShortDate(new Date());

            this._calendar.setTime(startDate);
            this._calendar.add(Calendar.DAY_OF_MONTH, this.getRAOSuggestionDaysCount());

            endDate = new Date(this._calendar.getTime());
        }
        else
        {
            startDate = this.getShortDate(day);
            endDate = this.getShortDate(day);
        }

        _communicationInfoList = _RAOManagerCommunicationListRepository.getData(startDate, endDate);
    }

    /**
     * False unless parameter 95 has a value, which is converted with BooleanTools.getBooleanValue.
     */
    public boolean isRAOEnabledForUser() throws Exception
    {
        boolean result = false;

        IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(95);
        String strValue;
        Boolean value;

        if (appParameterValue != null && appParameterValue.hasValue())
        {
            strValue = appParameterValue.getValue();

            if (strValue != null)
            {
                value = BooleanTools.getBooleanValue(strValue);

                result = value;
            }
        }

        return result;
    }

    /**
     * Rebuilds PartyDistanceFromRouteTmp for the given filters. In one transaction it empties the
     * table, loads filtered party roles and the communications in the date range, classifies each
     * party role per day, and inserts one row per classified day. The arguments are stored first
     * so a refresh can repeat the call.
     */
    public void reloadDBTempTable(Date day, Integer partyRoleId, String partyRoleTypeIds, float minDistance, Integer maxDistance,
                                  List<Object> RAOIndicatorDefinitionIds, String taskPriorityIds, Integer importance) throws Exception
    {
        Date tmpTableDay;

        // Also becomes the maximum used by the cache-based getDistanceTypeMap.
        this._maxDistance = maxDistance;

        if (day == null)
        {
            // For replay a null day is stored as the current moment, while the range below is
            // still computed from the null argument.
            tmpTableDay = new Date();
        }
        else
        {
            tmpTableDay = day;
        }

        this._tmpTableMinDistance = minDistance;
        this._tmpTableMaxDistance = maxDistance;
        this._tmpTableDay = tmpTableDay;
        this._tmpTablePartyRoleId = partyRoleId;
        this._tmpTablePartyRoleTypeIds = partyRoleTypeIds;
        this._tmpTableRAOIndicatorDefinitionIdCollection = RAOIndicatorDefinitionIds;
        this._tmpTableTaskPriorityIds = taskPriorityIds;
        this._tmpTableImportance = importance;

        try
        {
            // Truncate and inserts share one transaction, so a failure rolls the table back to its
            // earlier contents.
            _connector.beginTransaction();

            this.truncatePartyDistanceFromRouteTmp();

            Date startDate;
            Date endDate;

            // Same range rule as initializeCacheData: one day, or today plus the suggestion-day
            // count.
            if (day == null)
            {
                startDate = this.getShortDate(new Date());

                this._calendar.setTime(startDate);
                this._calendar.add(Calendar.DAY_OF_MONTH, this.getRAOSuggestionDaysCount());

                endDate = new Date(this._calendar.getTime());
            }
            else
            {
                startDate = this.getShortDate(day);
                endDate = this.getShortDate(day);
            }

            HashMap<Integer, RAOManagerPartyRoleListRepository.PartyRoleInfo> dbPartyRoleInfoList = _partyRoleListRepository.getData(partyRoleId,
                    partyRoleTypeIds, RAOIndicatorDefinitionIds, taskPriorityIds, importance, startDate, endDate);

            HashMap<Date, HashMap<Integer, RAOManagerCommunicationListRepository.CommunicationInfo>> dbCommunicationInfoList;
            dbCommunicationInfoList = _RAOManagerCommunicationListRepository.getData(startDate, endDate);

            StringBuilder insertBuilder = new StringBuilder();
            Integer tmpPartyRoleId;
            // The initial -1 falls back to _minDistance; for example 10 gives a minDistance2 of
            // 20.
            float tmpMinDistance = this._tmpTableMinDistance == -1 ? this._minDistance : this._tmpTableMinDistance;
            float minDistance2 = tmpMinDistance * 2;

            Date lastDate = null;
            String dateText = null;
            // One map is reused for every party role; it is cleared at the top of each iteration
            // before getDistanceTypeMap refills it.
            Map<Object, Integer> distancesForPartyRole = new HashMap<Object, Integer>();

            for (Map.Entry<Integer, RAOManagerPartyRoleListRepository.PartyRoleInfo> entry : dbPartyRoleInfoList.entrySet())
            {
                tmpPartyRoleId = entry.getKey();
                distancesForPartyRole.clear();

                //W distancesForPartyRole otrzymamy pary <data, typDystansu>
                distancesForPartyRole = getDistanceTypeMap(null, tmpPartyRoleId, dbPartyRoleInfoList, dbCommunicationInfoList, tmpMinDistance, minDistance2, this._tmpTableMaxDistance, distancesForPartyRole);

                insertBuilder.setLength(0);
                insertBuilder.append(InsertPartyDistanceFromRouteTmp);

                for (Map.Entry<Object, Integer> entryCommunication : distancesForPartyRole.entrySet())
                {
                    Date date = (Date) entryCommunication.getKey();

                    // Formats the SQL date only when it differs from the previous entry; equal
                    // consecutive dates reuse dateText.
                    if (lastDate == null || lastDate.compareTo(date) != 0)
                    {
                        dateText = SqlDateFormatter.format(date);

                        lastDate = date;
                    }

                    insertBuilder.append("('");
                    insertBuilder.append(dateText);
                    insertBuilder.append("',");
                    insertBuilder.append(tmpPartyRoleId);
                    insertBuilder.append(",");
                    insertBuilder.append(entryCommunication.getValue());
                    insertBuilder.append(")");
                    insertBuilder.append(",");
                }

                // Skipped when no day was classified, since the statement would be the bare
                // prefix.
                if (!distancesForPartyRole.isEmpty())
                {
                    // Cuts off the comma after the last tuple.
                    _connector.executeNonQuery(insertBuilder.substring(0, insertBuilder.length() - 1));
                }
            }

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Undoes the partial work and rethrows, so the listener below is not notified.
            _connector.rollbackTransaction();
            throw ex;
        }

        if (this._valueChanged != null)
        {
            this._valueChanged.changed();
        }
    }

    public void setCanRefreshData(boolean canRefresh)
    {
        this._canRefreshData = canRefresh;
    }

    public void setMaxDistance(Integer maxDistance)
    {
        this._maxDistance = maxDistance;
    }

    public void setMinDistance(Integer minDistance)
    {
        this._minDistance = minDistance;
    }

    public void setValueChanged(OnValueChange valueChanged)
    {
        this._valueChanged = valueChanged;
    }

    /**
     * Replaces the null accessory-icon column with the temp table's distance type, but only when
     * the query has the join added by createHookForPartyRoleList.
     */
    public String setupAccessoryIcon(String query)
    {
        if (query.contains("join PartyDistanceFromRouteTmp pdfr"))
        {
            query = query.replace("null AS AccessoryIconId", AccessoryIcon);
        }

        return query;
    }

    /**
     * When RAO is enabled, shows the task-priority icon instead of asa.WarningIconId. With
     * verifyJoinWithTaskPriority set, the swap happens only if the query joins dbo_TaskPriority as
     * tp, since tp.IconId needs that join.
     */
    public String setupWarningIcon(String query, boolean verifyJoinWithTaskPriority) throws Exception
    {
        if (this.isRAOEnabledForUser())
        {
            if (!verifyJoinWithTaskPriority)
            {
                query = query.replace("asa.WarningIconId", "tp.IconId");
            }
            else if (query.contains("dbo_TaskPriority tp"))
            {
                query = query.replace("asa.WarningIconId", "tp.IconId");
            }
        }

        return query;
    }

    /**
     * Deletes every row; reloadDBTempTable calls it inside its transaction.
     */
    public void truncatePartyDistanceFromRouteTmp() throws LibraryException
    {
        DbExecuteSingleQuery truncateQuery = new DbExecuteSingleQuery();
        truncateQuery.setQueryTemplate(TruncatePartyDistanceFromRouteTmp);

        _connector.executeNonQuery(truncateQuery);
    }

    /**
     * Geodesic distance in kilometres, or in miles when the app's length unit is miles, so
     * thresholds compared with it are in the same unit.
     */
    private float getDistance(double point1Latitude, double point1Longitude, double point2Latitude, double point2Longitude)
    {
        float[] locationResults = new float[1];

        // android result is in meters
        Location.distanceBetween(point1Latitude, point1Longitude, point2Latitude, point2Longitude, locationResults);

        // meters to km
        float result = locationResults[0] * 0.001f;

        // get unit length measure and convert result if necessary
        UnitLengthType unitLengthType = UnitLengthMeasure.getInstance().getUnitLengthMeasure();

        if (unitLengthType.equals(UnitLengthType.Mi))
        {
            result = UnitLengthMeasure.convertKmToMiles(result);
        }

        return result;
    }

    /**
     * Returns -1 if the day has no communications, and 0 if the party role has one itself.
     * Otherwise 1 beats 2, and 2 beats 3: 1 means some communication lies within minDistance, 2
     * within (minDistance, minDistance2], 3 within (minDistance2, maxDistance]. Farther
     * communications change nothing. Example with min 10, max 50: distances 35 then 15 give 3,
     * then 2, returning 2; adding a 4 in any position returns 1.
     */
    private int getDistanceTypeFromRoute(int partyRoleId, RAOManagerPartyRoleListRepository.PartyRoleInfo partyRoleInfo, Date date,
                                         HashMap<Date, HashMap<Integer, RAOManagerCommunicationListRepository.CommunicationInfo>> communicationInfoList, float minDistance, float minDistance2, Integer maxDistance)
    {
        int result = -1;
        HashMap<Integer, RAOManagerCommunicationListRepository.CommunicationInfo> communicationsForDay = communicationInfoList.get(date);

        if (communicationsForDay != null)
        {
            if (communicationsForDay.containsKey(partyRoleId))
            {
                //W danym dniu istnieje invoke dla danego partyRole
                result = 0;
            }
            else
            {
                double latitude = partyRoleInfo.getLatitude();
                double longitude = partyRoleInfo.getLongitude();

                for (Map.Entry<Integer, RAOManagerCommunicationListRepository.CommunicationInfo> entry : communicationsForDay.entrySet())
                {
                    final RAOManagerCommunicationListRepository.CommunicationInfo communicationCoordinatesInfo = entry.getValue();
                    float distance = this.getDistance(latitude, longitude, communicationCoordinatesInfo.getLatitude(), communicationCoordinatesInfo.getLongitude());

                    // Nothing beats type 1, so the loop stops.
                    if (distance <= minDistance)
                    {
                        result = 1;
                        break;
                    }

                    if (maxDistance != null)
                    {
                        if (distance > minDistance && distance <= minDistance2)
                        {
                            result = 2;
                            continue;
                        }
                        else if (result != 2)
                        {
                            if (distance > minDistance2 && distance <= maxDistance)
                            {
                                result = 3;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Midnight of the date's day in the default time zone, built on the shared calendar.
     */
    private Date getShortDate(Date date)
    {
        this._calendar.setTime(date);
        this._calendar.set(Calendar.HOUR_OF_DAY, 0);
        this._calendar.set(Calendar.MINUTE, 0);
        this._calendar.set(Calendar.SECOND, 0);
        this._calendar.set(Calendar.MILLISECOND, 0);

        return new Date(this._calendar.getTime());
    }

    private Integer getUserId()
    {
        return ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }

    /**
     * _raoRefreshManager is a field initializer, so it is already set when it is registered here.
     */
    private void initialize() throws Exception
    {
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        this._partyRoleListRepository = new RAOManagerPartyRoleListRepository();
        this._RAOManagerCommunicationListRepository = new RAOManagerCommunicationListRepository();

        RefreshManager.getInstance().setRaoRefreshManager(_raoRefreshManager);
    }

    /**
     * Runs only for a MultiRowList whose definition id is not 176, a CalendarView or a
     * PlannerView, and only when task activities or party roles are refreshed; other components
     * and entity types are ignored.
     */
    private void reloadDBTempTableOnEntityRefresh(Integer entityId, IComponent component) throws Exception
    {
        boolean properComponent = false;

        if (component != null)
        {
            ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
            Object object = componentObjectMediator.getObject();

            if (object instanceof MultiRowList && component.getDefinitionId().intValue() != _portletComponentDefinitionId.intValue())
            {
                properComponent = true;
            }
            else if (object instanceof CalendarView)
            {
                properComponent = true;
            }
            else if (object instanceof PlannerView)
            {
                properComponent = true;
            }
        }

        if (properComponent && entityId != null)
        {
            if (entityId == EntityType.TaskActivity.getValue() || entityId == EntityType.PartyRole.getValue())
            {
                // Reloads the cache for the full range, then repeats the last reloadDBTempTable
                // call. Before any earlier call these values are null and the minimum is -1, so
                // the default minimum and a null day are used.
                this.initializeCacheData(null);

                this.reloadDBTempTable(this._tmpTableDay, this._tmpTablePartyRoleId, this._tmpTablePartyRoleTypeIds,
                        this._tmpTableMinDistance, this._tmpTableMaxDistance, this._tmpTableRAOIndicatorDefinitionIdCollection,
                        this._tmpTableTaskPriorityIds, this._tmpTableImportance);
            }
        }
    }

    /**
     * Registered with RefreshManager in initialize; events pass through only while _canRefreshData
     * is true.
     */
    private IRAORefreshManager _raoRefreshManager = new IRAORefreshManager()
    {
        @Override
        public void onDataRefresh(Integer refreshEntityId, IComponent component) throws Exception
        {
            if (_canRefreshData)
            {
                reloadDBTempTableOnEntityRefresh(refreshEntityId, component);
            }
        }
    };
}
