/*
 * Stores and reads consumer promotion activities in dbo_ConsumerPromotionActivity through the
 * inherited _connector. It also generates activities for a promotion, either from the activity
 * definitions of its promotion definition or, for local promotions, from the activity types
 * available to its promotion type. Single-day types yield one row per calendar day, and types with
 * a period type yield one row per matching dbo_TimePeriod entry. Any other type yields one row
 * over the whole computed range. When a promotion's dates change, updateContractActivities deletes
 * rows that left the range, adds missing days or periods, and moves fixed-date rows to
 * recalculated dates.
 */
package mobile.touch.repository.consumerpromotion;

import android.support.annotation.NonNull;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRegistrationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeAvailableActivityType;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.service.BudgetManager;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Builds on the attribute-aware base repository, so the activity's attribute values are written
 * and deleted alongside its rows. createParameter, modifyAllAttributes, insert-side helpers such
 * as getAttributeValueRepository, and _connector are inherited rather than declared here.
 */
public class ConsumerPromotionActivityRepository
    extends AttributeSupportBaseRepository
{

    /**
     * Query templates are filled once in the static block below. Every value is bound by an
     * @-prefixed name, so the names used when building DbParameter lists must match these
     * placeholders character for character.
     */
    private static final String SELECT_EXISTS_ACTIVITY_QUERY;
    private static final String UPDATE_QUERY;
    private static final String INSERT_QUERY;

    /**
     * Removes one activity row by id. Object links to the activity are removed separately by
     * deleteLinkedActivities, after this statement has run.
     */
    private static final String DELETE_QUERY;

    /**
     * Counts a promotion's activities of one activity type. COUNT always returns a row, so the
     * scalar is 0 rather than null when nothing matches.
     */
    private static final String SELECT_ACTIVITY_TYPE_COUNT_QUERY;

    /**
     * Also used as the key for TablePoolRepository.getNextUniqueId, so new activity ids are drawn
     * from this table's pool.
     */
    private static final String TABLE_NAME = "dbo_ConsumerPromotionActivity";
    private static final String SELECT_QUERY;
    private static final String SELECT_LIST_FOR_PROMOTION_QUERY;
    private static final String DELETE_COLLECTION_QUERY;
    private static final String SELECT_ACTIVITIES_TO_DELETE_COLLECTION_QUERY;
    private static final String SELECT_CHOSE_COLLECTION_QUERY;
    private static final String SELECT_DATE_LIST_FOR_PROMOTION_DEF_QUERY;
    private static final String SELECT_PERIOD_LIST_FOR_PROMOTION_DEF_QUERY;
    static
    {
        // Reads one activity by id with all sixteen columns that find maps onto the entity; the
        // column names here are the ones find looks up through getOrdinal.
        SELECT_QUERY =
            "SELECT " +
                "ConsumerPromotionActivityId, " +
                "ConsumerPromotionId, " +
                "ConsumerPromotionActivityType, " +
                "ConsumerPromotionActivityDefinitionId, " +
                "DateStart, " +
                "DateEnd, " +
                "Description, " +
                "Comment, " +
                "PlannedQuantity, " +
                "Quantity, " +
                "PlannedCost, " +
                "Cost, " +
                "ConsumerPromotionTypeActivityAvailableTypeId, " +
                "ConsumerPromotionActivityCategoryId," +
                "PeriodId, " +
                "Name " +
            "FROM " +
                TABLE_NAME + " " +
            "WHERE " +
                "ConsumerPromotionActivityId = @ConsumerPromotionActivityId";

        // Rewrites every column except the key for one id. Its placeholders are filled by
        // createParams, the same parameter list the insert uses, so both statements must keep the
        // same placeholder names.
        UPDATE_QUERY =
                "UPDATE " + TABLE_NAME + " " +
                        "SET " +
                        "ConsumerPromotionId = @ConsumerPromotionId, " +
                        "ConsumerPromotionActivityType = @ConsumerPromotionActivityType, " +
                        "ConsumerPromotionActivityDefinitionId = @ConsumerPromotionActivityDefinitionId, " +
                        "DateStart = @DateStart, " +
                        "DateEnd = @DateEnd, " +
                        "Description = @Description, " +
                        "Comment = @Comment, " +
                        "PlannedQuantity = @PlannedQuantity, " +
                        "Quantity = @Quantity, " +
                        "PlannedCost = @PlannedCost, " +
                        "Cost = @Cost, " +
                        "ConsumerPromotionTypeActivityAvailableTypeId = @ConsumerPromotionTypeActivityAvailableTypeId, " +
                        "ConsumerPromotionActivityCategoryId = @ConsumerPromotionActivityCategoryId, " +
                        "PeriodId = @PeriodId, " +
                        "Name = @Name " +
                        "WHERE ConsumerPromotionActivityId = @ConsumerPromotionActivityId";

        // Inserts all sixteen columns, the id included. insertEntity allocates the id before
        // binding when the item has none.
        INSERT_QUERY =
                "INSERT INTO " + TABLE_NAME + " " +
                        "( " +
                        "ConsumerPromotionActivityId, " +
                        "ConsumerPromotionId, " +
                        "ConsumerPromotionActivityType, " +
                        "ConsumerPromotionActivityDefinitionId, " +
                        "DateStart, " +
                        "DateEnd, " +
                        "Description, " +
                        "Comment, " +
                        "PlannedQuantity, " +
                        "Quantity, " +
                        "PlannedCost, " +
                        "Cost, " +
                        "ConsumerPromotionTypeActivityAvailableTypeId, " +
                        "ConsumerPromotionActivityCategoryId," +
                        "PeriodId," +
                        "Name " +
                        ") " +
                        "VALUES " +
                        "( " +
                        "@ConsumerPromotionActivityId, " +
                        "@ConsumerPromotionId, " +
                        "@ConsumerPromotionActivityType, " +
                        "@ConsumerPromotionActivityDefinitionId, " +
                        "@DateStart, " +
                        "@DateEnd, " +
                        "@Description, " +
                        "@Comment, " +
                        "@PlannedQuantity, " +
                        "@Quantity, " +
                        "@PlannedCost, " +
                        "@Cost, " +
                        "@ConsumerPromotionTypeActivityAvailableTypeId, " +
                        "@ConsumerPromotionActivityCategoryId," +
                        "@PeriodId, " +
                        "@Name " +
                        ")";

        // Selects periodic rows of one promotion that lie wholly outside [@DateStart, @DateEnd]:
        // rows starting after the end or ending before the start. Partly overlapping rows are
        // kept, and rows without PeriodId are never returned. Example: for Mar 1 to Mar 31, a row
        // for Apr 1 to Apr 7 is selected, but a row for Mar 28 to Apr 3 is not. Each side of the
        // last OR matches only when its parameter is non-null, because equality with a NULL
        // parameter is never true.
        SELECT_ACTIVITIES_TO_DELETE_COLLECTION_QUERY =
            "SELECT " +
                "\tConsumerPromotionActivityId " +
            "FROM " +
                "\t" + TABLE_NAME + " " +
            "WHERE " +
                "\tConsumerPromotionId = @ConsumerPromotionId " +
                "\tand " +
                "\t(" +
                    "\t\t(DateStart > @DateEnd) " +
                    "\t\tor " +
                    "\t\t(DateEnd < @DateStart) " +
                "\t) " +
                "\tand " +
                "\tPeriodId IS NOT NULL " +
                "\tand " +
                "\t(" +
                    "\t\t(ConsumerPromotionActivityDefinitionId IS NOT NULL and ConsumerPromotionActivityDefinitionId = @ConsumerPromotionActivityDefinitionId) " +
                    "\t\tor " +
                    "\t\t(ConsumerPromotionTypeActivityAvailableTypeId IS NOT NULL and ConsumerPromotionTypeActivityAvailableTypeId = @ConsumerPromotionTypeActivityAvailableTypeId) " +
                "\t) ";

        // Selects rows of one promotion that are not wholly inside [@DateStart, @DateEnd]: any row
        // starting before the start or ending after the end, so partly overlapping rows match too,
        // and there is no PeriodId condition. Example: with an end of Mar 31 00:00, a day row
        // running Mar 31 10:00 to 23:59:59 would match. This is why deleteActivities first widens
        // @DateEnd to 23:59:59.
        SELECT_CHOSE_COLLECTION_QUERY =
            "SELECT " +
                "ConsumerPromotionActivityId " +
            "FROM " +
                TABLE_NAME + " " +
            "WHERE " +
                "ConsumerPromotionId = @ConsumerPromotionId " +
                "and " +
                "((DateStart < @DateStart) or (DateEnd > @DateEnd) ) " +
                "and " +
                "((ConsumerPromotionActivityDefinitionId IS NOT NULL and ConsumerPromotionActivityDefinitionId = @ConsumerPromotionActivityDefinitionId) or (ConsumerPromotionTypeActivityAvailableTypeId IS NOT NULL and ConsumerPromotionTypeActivityAvailableTypeId = @ConsumerPromotionTypeActivityAvailableTypeId) ) ";

        // Lists the distinct start dates already used by single-day activities of one definition
        // or one available type, tested by IsSingleDay=1 on the joined activity type row. The
        // day-generation loops use this list to skip days that already have a row.
        SELECT_DATE_LIST_FOR_PROMOTION_DEF_QUERY =
                "SELECT distinct cpa.DateStart " +
                "FROM " +
                "dbo_ConsumerPromotionActivity cpa " +
                "JOIN dbo_ConsumerPromotionActivityType cpat ON cpat.ConsumerPromotionActivityTypeId = cpa.ConsumerPromotionActivityType\n" +
                " WHERE cpa.ConsumerPromotionId = @ConsumerPromotionId\n" +
                " and ((cpa.ConsumerPromotionActivityDefinitionId IS NOT NULL and cpa.ConsumerPromotionActivityDefinitionId = @ConsumerPromotionActivityDefinitionId) or (cpa.ConsumerPromotionTypeActivityAvailableTypeId IS NOT NULL and cpa.ConsumerPromotionTypeActivityAvailableTypeId = @ConsumerPromotionTypeActivityAvailableTypeId) )\n" +
                " and cpat.IsSingleDay=1 ";

        // Lists the distinct PeriodId values already used by periodic activities of one definition
        // or available type. An activity is periodic when its joined type is not single-day and
        // has a PeriodTypeId. Generation then adds only the periods that are missing.
        SELECT_PERIOD_LIST_FOR_PROMOTION_DEF_QUERY =
                "SELECT distinct cpa.PeriodId " +
                "FROM " +
                "dbo_ConsumerPromotionActivity cpa " +
                "JOIN dbo_ConsumerPromotionActivityType cpat ON cpat.ConsumerPromotionActivityTypeId = cpa.ConsumerPromotionActivityType\n" +
                " WHERE cpa.ConsumerPromotionId = @ConsumerPromotionId\n" +
                " and ((cpa.ConsumerPromotionActivityDefinitionId IS NOT NULL and cpa.ConsumerPromotionActivityDefinitionId = @ConsumerPromotionActivityDefinitionId) or (cpa.ConsumerPromotionTypeActivityAvailableTypeId IS NOT NULL and cpa.ConsumerPromotionTypeActivityAvailableTypeId = @ConsumerPromotionTypeActivityAvailableTypeId) )\n" +
                " and cpat.IsSingleDay=0 and cpat.PeriodTypeId IS NOT NULL ";

        // Loads every activity of one promotion. findActivitiesForPromotionRealization may append
        // an extra AND condition on the category, so this text has to keep ending with its WHERE
        // clause.
        SELECT_LIST_FOR_PROMOTION_QUERY =
            "SELECT \n" +
            "ConsumerPromotionActivityId, " +
            "ConsumerPromotionId, " +
            "ConsumerPromotionActivityType, " +
            "ConsumerPromotionActivityDefinitionId, " +
            "DateStart, " +
            "DateEnd, " +
            "Description, " +
            "Comment, " +
            "PlannedQuantity, " +
            "Quantity, " +
            "PlannedCost, " +
            "Cost, " +
            "ConsumerPromotionTypeActivityAvailableTypeId, " +
            "ConsumerPromotionActivityCategoryId, " +
            "PeriodId, \n" +
            "Name \n" +
            "FROM \n" +
            "dbo_ConsumerPromotionActivity \n" +
            "WHERE \n" +
            "ConsumerPromotionId = @ConsumerPromotionId";

        // Returns the id itself when the row exists, so a non-null scalar means the activity was
        // found.
        SELECT_EXISTS_ACTIVITY_QUERY =
                "SELECT ConsumerPromotionActivityId " +
                "FROM " +
                TABLE_NAME + " " +
                "WHERE ConsumerPromotionActivityId = @ConsumerPromotionActivityId";

        DELETE_QUERY =
                "DELETE FROM " +
                TABLE_NAME + " " +
                "WHERE ConsumerPromotionActivityId = @ConsumerPromotionActivityId";

        SELECT_ACTIVITY_TYPE_COUNT_QUERY =
                "SELECT COUNT(1) FROM " +
                        TABLE_NAME + " " +
                        "WHERE ConsumerPromotionId = @ConsumerPromotionId " +
                        "AND ConsumerPromotionActivityType = @ConsumerPromotionActivityTypeId";
        // Deletes all rows of one promotion in a single statement. deletePromotionActivities runs
        // deleteAttributes before it, because that step reads the very ids this statement removes.
        DELETE_COLLECTION_QUERY =
            "DELETE FROM " +
            TABLE_NAME + " " +
            "WHERE ConsumerPromotionId = @ConsumerPromotionId";
    }

    /**
     * Removes object links whose element is this activity. EntityId is a fixed literal, so only
     * links of that one entity kind are touched, never links of other entities that happen to
     * share the numeric id.
     */
    private static final String DELETE_CONSUMER_PROMOTION_OBJECT_LINK_QUERY =
        "DELETE FROM dbo_ConsumerPromotionObjectLink " +
        "WHERE EntityId = 227 AND EntityElementId = @ConsumerPromotionActivityId";

    /**
     * Collects the ids of a promotion's activities. deleteAttributes reads them before
     * DELETE_COLLECTION_QUERY removes the rows.
     */
    static private final String SELECT_IDS_TO_DELETE_QUERY =
            "SELECT ConsumerPromotionActivityId " +
                    "FROM " +
                    TABLE_NAME + " " +
                    "WHERE ConsumerPromotionId = @ConsumerPromotionId";

    static private final String SELECT_TOTAL_ACTIVITIES_COST_QUERY =
            "SELECT SUM(cpa.Cost) " +
            "FROM dbo_ConsumerPromotionActivity cpa " +
            "left join dbo_ConsumerPromotionTypeAvailableActivityType cptaat on cptaat.ConsumerPromotionActivityTypeId = cpa.ConsumerPromotionActivityType and cptaat.ConsumerPromotionTypeId = @ConsumerPromotionTypeId and cpa.ConsumerPromotionActivityCategoryId = cptaat.ConsumerPromotionActivityCategoryId " +
            "WHERE cpa.ConsumerPromotionId = @ConsumerPromotionId and cptaat.IncludeInBudget = 1 and (@ConsumerPromotionActivityId is null or cpa.ConsumerPromotionActivityId <> @ConsumerPromotionActivityId)";

    static private final String SELECT_TOTAL_ACTIVITIES_PLANNED_COST_QUERY =
            "SELECT SUM(cpa.PlannedCost) " +
            "FROM dbo_ConsumerPromotionActivity cpa " +
            "left join dbo_ConsumerPromotionTypeAvailableActivityType cptaat on cptaat.ConsumerPromotionActivityTypeId = cpa.ConsumerPromotionActivityType and cptaat.ConsumerPromotionTypeId = @ConsumerPromotionTypeId and cpa.ConsumerPromotionActivityCategoryId = cptaat.ConsumerPromotionActivityCategoryId " +
            "WHERE cpa.ConsumerPromotionId = @ConsumerPromotionId and cptaat.IncludeInBudget = 1 and (@ConsumerPromotionActivityId is null or cpa.ConsumerPromotionActivityId <> @ConsumerPromotionActivityId)";

    static private final String SELECT_TOTAL_ACTIVITIES_QUANTITY_QUERY =
            "SELECT SUM(ifnull(cpa.Quantity, 1)) FROM\n" +
                    " dbo_ConsumerPromotionActivity cpa\n" +
                    " join dbo_ConsumerPromotionTypeAvailableActivityType cptaat on cptaat.ConsumerPromotionActivityTypeId = cpa.ConsumerPromotionActivityType and cptaat.ConsumerPromotionTypeId = @ConsumerPromotionTypeId and cpa.ConsumerPromotionActivityCategoryId = cptaat.ConsumerPromotionActivityCategoryId\n" +
                    " WHERE\n" +
                    " cpa.ConsumerPromotionId = @ConsumerPromotionId and cptaat.IncludeInBudget = 1 and cpa.ConsumerPromotionActivityId in (" + "@ConsumerPromotionIdIn" + ") ";

    static private final String SELECT_IS_ANY_CONSUMER_PROMOTION_ACTIVITY_ACTIVE_QUERY =
            "select ConsumerPromotionActivityId from dbo_ConsumerPromotionActivity where ConsumerPromotionActivityType = @ConsumerPromotionActivityTypeId and date(@Date) between date(DateStart) and date(ifnull(DateEnd, @Date)) and ConsumerPromotionId = @ConsumerPromotionId limit 1";

    static private final String SELECT_TIME_PERIOD_IDS_QUERY =
        "select tipe.TimePeriodId, tipe.StartDate, tipe.EndDate " +
        "from dbo_TimePeriod tipe " +
        "where tipe.TimePeriodTypeId = @periodTypeId " +
        "and " +
        "\t\t( " +
        "\t\t\t\t(@startDate is null and @endDate is null) " +
        "\t\t\tor " +
        "\t\t\t( " +
        "\t\t\t\t( date(tipe.StartDate) >= date(ifnull(@startDate, date('now','localtime'))) and date(tipe.StartDate) <= date(ifnull(@endDate, date('now','localtime'))) ) " +
        "\t\t\t\tor " +
        "\t\t\t\t( date(tipe.EndDate) >= date(ifnull(@startDate, date('now','localtime'))) and date(tipe.EndDate) <= date(ifnull(@endDate, date('now','localtime'))) ) " +
        "\t\t\t\tor " +
        "\t\t\t\t( date(tipe.StartDate) < date(ifnull(@startDate, date('now','localtime'))) and date(tipe.EndDate) > date(ifnull(@endDate, date('now','localtime'))) ) " +
        "\t\t\t) " +
        "\t\t) " +
        "order by tipe.StartDate ";

    /**
     * Caches, per activity type id, the pair (isSingleDay, periodTypeId), filled by
     * copyPromotionActivities. It lives as long as this repository instance and nothing in this
     * class clears it. A type that cannot be found is cached as (false, null).
     */
    private HashMap<Integer, Pair<Boolean, Integer>> _consumerPromotionActivityTypeMap = new HashMap<>();

    /**
     * Supplies the activity definitions of a promotion definition, as full, single-day or periodic
     * lists, to copyPromotionActivities and updateContractActivities.
     */
    private ConsumerPromotionActivityDefinitionRepository _activityDefinitionRepository;

    public ConsumerPromotionActivityRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
        this._activityDefinitionRepository = new ConsumerPromotionActivityDefinitionRepository(null);
    }

    /**
     * Removes every activity of a promotion, attribute values first. deleteAttributes reads the
     * activity ids from the table, so it must run before DELETE_COLLECTION_QUERY empties it. This
     * method opens no transaction of its own.
     */
    public void deletePromotionActivities(int promotionId) throws Exception
    {
        deleteAttributes(promotionId);

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionId", DbType.Integer, promotionId);

        parameterList.add(identifier);

        query.setParameterList(parameterList);

        query.setQueryTemplate(DELETE_COLLECTION_QUERY);

        _connector.executeNonQuery(query);
    }

    /**
     * Generates activities for a promotion from every activity definition of its promotion
     * definition. A single-day type yields one activity per day, a type with a period type yields
     * one per loaded time period, and anything else yields one activity over the whole range; an
     * unknown type also falls into this last case. Each activity is saved immediately through
     * saveAsActivity, with no available type, no quantity requirement and, outside the period
     * branch, a null period id.
     */
    public void copyPromotionActivities(ConsumerPromotion promotion) throws Exception
    {
        int consumerPromotionDefinitionId = promotion.getConsumerPromotionDefinitionId();
        List<ConsumerPromotionActivityDefinition> activitiesList = _activityDefinitionRepository.findList(consumerPromotionDefinitionId);
        for (ConsumerPromotionActivityDefinition activityDefinition : activitiesList)
        {
            // Uses non-initial mode: the definition's own dates when both are set, otherwise the
            // promotion's current dates, then shifted and sized by the definition's default shift
            // and duration.
            Date[] dates = calculateActivityDates(activityDefinition, null, promotion, false);
            Date startDate = dates[0];
            Date endDate = dates[1];
            Integer consumerPromotionActivityTypeId = activityDefinition.getConsumerPromotionActivityTypeId();
            boolean isSingleDay;
            Integer periodTypeId;
            // The type flags are cached so that many definitions sharing one type call
            // ConsumerPromotionActivityType.find only once per repository instance.
            if (_consumerPromotionActivityTypeMap.containsKey(consumerPromotionActivityTypeId))
            {
                Pair<Boolean, Integer> type = _consumerPromotionActivityTypeMap.get(consumerPromotionActivityTypeId);
                isSingleDay = type.first;
                periodTypeId = type.second;
            }
            else
            {
                ConsumerPromotionActivityType consumerPromotionActivityType = ConsumerPromotionActivityType.find(consumerPromotionActivityTypeId);
                // A missing type counts as not single-day with no period type, which sends the
                // definition to the single whole-range branch.
                isSingleDay = consumerPromotionActivityType != null
                        && (consumerPromotionActivityType.getIsSingleDay());

                // periodTypeId is read only for non-single-day types, so a single-day type never
                // goes through period generation even if it has a period type.
                periodTypeId = consumerPromotionActivityType != null && !isSingleDay
                        ? consumerPromotionActivityType.getPeriodTypeId()
                        : null;

                _consumerPromotionActivityTypeMap.put(consumerPromotionActivityTypeId, Pair.create(isSingleDay, periodTypeId));
            }
            if (isSingleDay)
            {
                // generate days list
                Date start = startDate.clone();
                // Walks the days inclusively. start keeps its time of day, so the last day is
                // produced only if that time is not after endDate. Example: Mar 1 10:00 to Mar 3
                // 23:59 gives Mar 1, 2 and 3, but Mar 1 10:00 to Mar 3 09:00 gives only Mar 1 and
                // 2.
                while (!start.after(endDate))
                {
                    // Each day activity runs from the day's start time to 23:59:59 of that same
                    // day.
                    Date end = generateEndDate(start);

                    saveAsActivity(promotion, activityDefinition, start, end, null, false, null);
                    // addDays changes start in place, after saveAsActivity has already persisted
                    // that day. The loop therefore walks a clone rather than startDate itself,
                    // which is still needed as the range start.
                    start.addDays(1);
                }
            }
            else
            {
                if (periodTypeId != null)
                {
                    // Creates one activity per period returned for the range, in StartDate order.
                    // Each carries its TimePeriodId and the period's own start and end rather than
                    // the computed range, so the first and last periods can reach past the range.
                    LinkedHashMap<Integer, Pair<Date, Date>> periodRange = loadPeriodRange(startDate, endDate, periodTypeId);
                    for(Map.Entry<Integer, Pair<Date, Date>> entry : periodRange.entrySet())
                    {
                        Pair<Date, Date> pairdates = entry.getValue();

                        saveAsActivity(promotion, activityDefinition, pairdates.first, pairdates.second, null, false, entry.getKey());
                    }
                }
                else
                {
                    // Neither single-day nor periodic: one activity covers the whole computed
                    // range, with no period id.
                    saveAsActivity(promotion, activityDefinition, startDate, endDate, null, false, null);
                }
            }
        }
    }

    /**
     * Copies every activity of the promotion's template into this promotion inside one
     * transaction. Each copy gets a new id and is inserted, with its attributes, by
     * createActivityFromTemplate, then added to the promotion. If the promotion's start or end
     * differs from the template's, updateContractActivities adapts the copies to the new range
     * with removeWithoutRange false. Any failure rolls back the whole copy and rethrows.
     */
    public void copyConsumerPromotionActivitiesFromTemplate(ConsumerPromotion consumerPromotion) throws Exception
    {
        try
        {
            _connector.beginTransaction();
            Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();

            ConsumerPromotion template = consumerPromotion.getTemplateConsumerPromotion();

            SparseArray<ConsumerPromotionActivity> templateConsumerPromotionActivities = template.getActivities();

            ConsumerPromotionActivity consumerPromotionActivity;

            int size = templateConsumerPromotionActivities.size();
            for (int index = 0; index < size; index++)
            {
                ConsumerPromotionActivity templateConsumerPromotionActivity = templateConsumerPromotionActivities.valueAt(index);
                ConsumerPromotionActivityType consumerPromotionActivityType = templateConsumerPromotionActivity.getConsumerPromotionActivityTypeEntity();
                ConsumerPromotionActivityDefinition activityDefinition = templateConsumerPromotionActivity.getConsumerPromotionActivityDefinition();
                Integer consumerPromotionActivityDefinitionId = null;
                if (activityDefinition != null)
                    consumerPromotionActivityDefinitionId = activityDefinition.getConsumerPromotionActivityDefinitionId();


                // The activity type id comes from the template's type entity, otherwise from its
                // definition, otherwise it stays null. The definition id is carried over only when
                // the template has a definition.
                consumerPromotionActivity = createActivityFromTemplate(consumerPromotion, consumerPromotionActivityType != null ? consumerPromotionActivityType.getConsumerPromotionActivityTypeId() : activityDefinition != null ? activityDefinition.getConsumerPromotionActivityTypeId() : null, consumerPromotionActivityDefinitionId, templateConsumerPromotionActivity);

                consumerPromotion.addConsumerPromotionActivity(consumerPromotionActivity);
            }

            // Binding.objectsEqual compares the two dates, so only a real change of either bound
            // triggers the range update. If both dates match the template's, the copies keep
            // exactly the template's dates.
            if (!Binding.objectsEqual(consumerPromotion.getDateStart(), consumerPromotion.getTemplateConsumerPromotion().getDateStart()) ||
                    !Binding.objectsEqual(consumerPromotion.getDateEnd(), consumerPromotion.getTemplateConsumerPromotion().getDateEnd()))
            {
                updateContractActivities(consumerPromotionId, consumerPromotion, false);
            }
            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();

            throw ex;
        }

    }

    /**
     * Checks whether an activity row with this id exists; a null scalar means no row.
     */
    public boolean existsConsumerPromotionActivity(Integer consumerPromotionActivityId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SELECT_EXISTS_ACTIVITY_QUERY);

        query.addSingleParameter("@ConsumerPromotionActivityId", DbType.Integer, consumerPromotionActivityId);

        Object value = _connector.executeScalar(query);

        return value != null;
    }


    /**
     * Loads one activity by the ConsumerPromotionActivityId key of the identity and returns it in
     * Unchanged state, or null when no row matches; only the first row is read. Nullable columns
     * are tested with isDBNull before they are read. The id, promotion id, type, DateStart and
     * category are read directly, so those columns are expected to hold values.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
            createParameter("@ConsumerPromotionActivityId", DbType.Integer, entityIdentity.getKeys().get("ConsumerPromotionActivityId"));

        parameterList.add(identifier);

        query.setQueryTemplate(SELECT_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        ConsumerPromotionActivity result = null;

        if (reader.nextResult())
        {
            int consumerPromotionActivityIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityId");
            int consumerPromotionIdOrdinal = reader.getOrdinal("ConsumerPromotionId");
            int consumerPromotionActivityTypeOrdinal = reader.getOrdinal("ConsumerPromotionActivityType");
            int consumerPromotionActivityDefinitionIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityDefinitionId");
            int dateStartOrdinal = reader.getOrdinal("DateStart");
            int dateEndOrdinal = reader.getOrdinal("DateEnd");
            int descriptionOrdinal = reader.getOrdinal("Description");
            int commentOrdinal = reader.getOrdinal("Comment");
            int plannedQuantityOrdinal = reader.getOrdinal("PlannedQuantity");
            int quantityOrdinal = reader.getOrdinal("Quantity");
            int plannedCostOrdinal = reader.getOrdinal("PlannedCost");
            int costOrdinal = reader.getOrdinal("Cost");
            int consumerPromotionTypeActivityAvailableTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionTypeActivityAvailableTypeId");
            int consumerPromotionActivityCategoryIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityCategoryId");
            int periodIdOrdinal = reader.getOrdinal("PeriodId");
            int nameOrdinal = reader.getOrdinal("Name");

            Integer consumerPromotionActivityId = reader.getInt32(consumerPromotionActivityIdOrdinal);
            Integer consumerPromotionId = reader.getInt32(consumerPromotionIdOrdinal);
            Integer consumerPromotionActivityTypeId = reader.getInt32(consumerPromotionActivityTypeOrdinal);

            Integer consumerPromotionActivityDefinitionId;
            if (reader.isDBNull(consumerPromotionActivityDefinitionIdOrdinal))
            {
                consumerPromotionActivityDefinitionId = null;
            }
            else
            {
                consumerPromotionActivityDefinitionId = reader.getInt32(consumerPromotionActivityDefinitionIdOrdinal);
            }
            Date dateStart = reader.getDateTime(dateStartOrdinal);

            Date dateEnd;
            if (reader.isDBNull(dateEndOrdinal))
            {
                dateEnd = null;
            }
            else
            {
                dateEnd = reader.getDateTime(dateEndOrdinal);
            }

            String description;
            if (reader.isDBNull(descriptionOrdinal))
            {
                description = null;
            }
            else
            {
                description = reader.getString(descriptionOrdinal);
            }
            String comment;
            if (reader.isDBNull(commentOrdinal))
            {
                comment = null;
            }
            else
            {
                comment = reader.getString(commentOrdinal);
            }
            Integer plannedQuantity;
            if (reader.isDBNull(plannedQuantityOrdinal))
            {
                plannedQuantity = null;
            }
            else
            {
                plannedQuantity = reader.getInt32(plannedQuantityOrdinal);
            }
            Integer quantity;
            if (reader.isDBNull(quantityOrdinal))
            {
                quantity = null;
            }
            else
            {
                quantity = reader.getInt32(quantityOrdinal);
            }
            BigDecimal plannedCost;
            if (reader.isDBNull(plannedCostOrdinal))
            {
                plannedCost = null;
            }
            else
            {
                plannedCost = reader.getReal(plannedCostOrdinal);
            }
            BigDecimal cost;
            if (reader.isDBNull(costOrdinal))
            {
                cost = null;
            }
            else
            {
                cost = reader.getReal(costOrdinal);
            }

            Integer consumerPromotionTypeActivityAvailableTypeId;
            if (reader.isDBNull(consumerPromotionTypeActivityAvailableTypeIdOrdinal))
            {
                consumerPromotionTypeActivityAvailableTypeId = null;
            }
            else
            {
                consumerPromotionTypeActivityAvailableTypeId = reader.getInt32(consumerPromotionTypeActivityAvailableTypeIdOrdinal);
            }

            Integer consumerPromotionActivityCategoryId = reader.getInt32(consumerPromotionActivityCategoryIdOrdinal);
            Integer periodId = reader.getNInt32(periodIdOrdinal);
            String name = reader.getNString(nameOrdinal);

            // The activity is built with the promotion id, whereas
            // findActivitiesForPromotionRealization passes the promotion object itself.
            result = new ConsumerPromotionActivity(
                consumerPromotionActivityId,
                consumerPromotionId,
                consumerPromotionActivityTypeId, consumerPromotionActivityDefinitionId,
                dateStart, dateEnd,
                description, comment,
                plannedQuantity, quantity, plannedCost, cost,
                consumerPromotionTypeActivityAvailableTypeId,
                consumerPromotionActivityCategoryId,
                periodId,
                name);

            // Marked Unchanged, so a later modify call writes no row for it until the state
            // changes.
            result.setState(EntityState.Unchanged);
        }

        reader.close();

        return result;
    }

    /**
     * Loads all activities of the promotion, whatever their category.
     */
    public SparseArray<ConsumerPromotionActivity> findActivitiesForPromotionRealization(ConsumerPromotion promotion) throws Exception
    {
        return findActivitiesForPromotionRealization(promotion, null);
    }

    /**
     * Loads a promotion's activities, optionally limited to one category, into a SparseArray keyed
     * by activity id. Each activity is built with the promotion object that was passed in.
     * Ordinals are taken once, before the row loop, and nullable columns follow the same isDBNull
     * pattern as find. A promotion with no activities gives an empty array, not null.
     */
    public SparseArray<ConsumerPromotionActivity> findActivitiesForPromotionRealization(ConsumerPromotion promotion,
        Integer consumerPromotionActivityCategoryId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer promotionId = promotion.getConsumerPromotionId();

        DbParameterSingleValue identifier =
            createParameter("@ConsumerPromotionId", DbType.Integer, promotionId);

        parameterList.add(identifier);

        if (consumerPromotionActivityCategoryId != null)
        {
            // The category filter is appended as an extra AND to the base query, which ends with
            // its WHERE clause, and its value is bound as a parameter.
            StringBuilder queryBuilder = new StringBuilder();

            queryBuilder.append(SELECT_LIST_FOR_PROMOTION_QUERY);
            queryBuilder.append("\nand ConsumerPromotionActivityCategoryId = ");
            queryBuilder.append("@ConsumerPromotionActivityCategoryId ");

            query.setQueryTemplate(queryBuilder.toString());

            DbParameterSingleValue consumerPromotionActivityCategoryIdParam =
                createParameter("@ConsumerPromotionActivityCategoryId", DbType.Integer, consumerPromotionActivityCategoryId);

            parameterList.add(consumerPromotionActivityCategoryIdParam);
        }
        else
        {
            query.setQueryTemplate(SELECT_LIST_FOR_PROMOTION_QUERY);
        }

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int consumerPromotionActivityIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityId");
        int consumerPromotionActivityTypeOrdinal = reader.getOrdinal("ConsumerPromotionActivityType");
        int consumerPromotionActivityDefinitionIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityDefinitionId");
        int dateStartOrdinal = reader.getOrdinal("DateStart");
        int dateEndOrdinal = reader.getOrdinal("DateEnd");
        int descriptionOrdinal = reader.getOrdinal("Description");
        int commentOrdinal = reader.getOrdinal("Comment");
        int plannedQuantityOrdinal = reader.getOrdinal("PlannedQuantity");
        int quantityOrdinal = reader.getOrdinal("Quantity");
        int plannedCostOrdinal = reader.getOrdinal("PlannedCost");
        int costOrdinal = reader.getOrdinal("Cost");
        int consumerPromotionTypeActivityAvailableTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionTypeActivityAvailableTypeId");
        int consumerPromotionActivityCategoryIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityCategoryId");
        int periodIdOrdinal = reader.getOrdinal("PeriodId");
        int nameOrdinal = reader.getOrdinal("Name");

        SparseArray<ConsumerPromotionActivity> result = new SparseArray<>();

        // Each row becomes one entry keyed by its activity id.
        while (reader.nextResult())
        {
            Integer consumerPromotionActivityId = reader.getInt32(consumerPromotionActivityIdOrdinal);
            Integer consumerPromotionActivityTypeId = reader.getInt32(consumerPromotionActivityTypeOrdinal);

            Integer consumerPromotionActivityDefinitionId;
            if (reader.isDBNull(consumerPromotionActivityDefinitionIdOrdinal))
            {
                consumerPromotionActivityDefinitionId = null;
            }
            else
            {
                consumerPromotionActivityDefinitionId = reader.getInt32(consumerPromotionActivityDefinitionIdOrdinal);
            }
            Date dateStart = reader.getDateTime(dateStartOrdinal);

            Date dateEnd;
            if (reader.isDBNull(dateEndOrdinal))
            {
                dateEnd = null;
            }
            else
            {
                dateEnd = reader.getDateTime(dateEndOrdinal);
            }

            String description;
            if (reader.isDBNull(descriptionOrdinal))
            {
                description = null;
            }
            else
            {
                description = reader.getString(descriptionOrdinal);
            }
            String comment;
            if (reader.isDBNull(commentOrdinal))
            {
                comment = null;
            }
            else
            {
                comment = reader.getString(commentOrdinal);
            }
            Integer plannedQuantity;
            if (reader.isDBNull(plannedQuantityOrdinal))
            {
                plannedQuantity = null;
            }
            else
            {
                plannedQuantity = reader.getInt32(plannedQuantityOrdinal);
            }
            Integer quantity;
            if (reader.isDBNull(quantityOrdinal))
            {
                quantity = null;
            }
            else
            {
                quantity = reader.getInt32(quantityOrdinal);
            }
            BigDecimal plannedCost;
            if (reader.isDBNull(plannedCostOrdinal))
            {
                plannedCost = null;
            }
            else
            {
                plannedCost = reader.getReal(plannedCostOrdinal);
            }
            BigDecimal cost;
            if (reader.isDBNull(costOrdinal))
            {
                cost = null;
            }
            else
            {
                cost = reader.getReal(costOrdinal);
            }

            Integer consumerPromotionTypeActivityAvailableTypeId;
            if (reader.isDBNull(consumerPromotionTypeActivityAvailableTypeIdOrdinal))
            {
                consumerPromotionTypeActivityAvailableTypeId = null;
            }
            else
            {
                consumerPromotionTypeActivityAvailableTypeId = reader.getInt32(consumerPromotionTypeActivityAvailableTypeIdOrdinal);
            }

            Integer readConsumerPromotionActivityCategoryId = reader.getInt32(consumerPromotionActivityCategoryIdOrdinal);
            Integer periodId = reader.getNInt32(periodIdOrdinal);
            String name = reader.getNString(nameOrdinal);

            ConsumerPromotionActivity activity = new ConsumerPromotionActivity(
                consumerPromotionActivityId,
                promotion,
                consumerPromotionActivityTypeId, consumerPromotionActivityDefinitionId,
                dateStart, dateEnd,
                description, comment,
                plannedQuantity, quantity, plannedCost, cost,
                consumerPromotionTypeActivityAvailableTypeId,
                readConsumerPromotionActivityCategoryId,
                periodId,
                name);

            result.append(consumerPromotionActivityId, activity);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the sum of Cost over the promotion's in-budget activities, optionally leaving one
     * activity out; pass null to include them all. A NULL sum, which happens when no row
     * qualifies, becomes BigDecimal.ZERO. The scalar is cast to BigDecimal, so the connector must
     * return that type for this column.
     */
    public BigDecimal getActivitiesCostForPromotion(Integer consumerPromotionId, Integer consumerPromotionActivityId, Integer consumerPromotionTypeId) throws LibraryException
    {
        BigDecimal result = BigDecimal.ZERO;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdParam =
                createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(consumerPromotionIdParam);

        DbParameterSingleValue consumerPromotionActivityIdParam =
                createParameter("@ConsumerPromotionActivityId", DbType.Integer, consumerPromotionActivityId);
        parameterList.add(consumerPromotionActivityIdParam);

        DbParameterSingleValue consumerPromotionTypeIdParam =
                createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(consumerPromotionTypeIdParam);

        query.setQueryTemplate(SELECT_TOTAL_ACTIVITIES_COST_QUERY);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        if (value != null)
        {
            result = (BigDecimal)value;
        }

        return result;
    }

    /**
     * Works like getActivitiesCostForPromotion but over PlannedCost. For example, passing an
     * edited activity's id gives the planned total of all the other in-budget activities.
     */
    public BigDecimal getActivitiesPlannedCostForPromotion(Integer consumerPromotionId, Integer consumerPromotionActivityId, Integer consumerPromotionTypeId) throws LibraryException
    {
        BigDecimal result = BigDecimal.ZERO;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdParam =
                createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(consumerPromotionIdParam);

        DbParameterSingleValue consumerPromotionActivityIdParam =
                createParameter("@ConsumerPromotionActivityId", DbType.Integer, consumerPromotionActivityId);
        parameterList.add(consumerPromotionActivityIdParam);

        DbParameterSingleValue consumerPromotionTypeIdParam =
                createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(consumerPromotionTypeIdParam);

        query.setQueryTemplate(SELECT_TOTAL_ACTIVITIES_PLANNED_COST_QUERY);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        if (value != null)
        {
            result = (BigDecimal)value;
        }

        return result;
    }

    public BigDecimal getActivitiesQuantityForPromotion(Integer consumerPromotionId, Integer consumerPromotionTypeId, List<Integer> andConditions) throws LibraryException
    {
        BigDecimal result = BigDecimal.ZERO;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdParam =
                createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(consumerPromotionIdParam);

        DbParameterSingleValue consumerPromotionTypeIdParam =
                createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(consumerPromotionTypeIdParam);

        String entryIdsText = CSVUtil.arrayListToString(andConditions);

        // The replacement works on the template text, so afterwards the query holds only
        // @ConsumerPromotionId and @ConsumerPromotionTypeId as parameters to bind.
        String queryStr = SELECT_TOTAL_ACTIVITIES_QUANTITY_QUERY.replace("@ConsumerPromotionIdIn", entryIdsText);
        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        if (value != null)
        {
            result = new BigDecimal((Integer)value);
        }

        return result;
    }

    /**
     * Returns how many activities of one type the promotion has. The Integer cast relies on the
     * connector returning COUNT as an Integer.
     */
    public int getActivityTypeCountForPromotion(Integer consumerPromotionId, Integer consumerPromotionActivityTypeId)
        throws LibraryException
    {
        int result = 0;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdParam =
            createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(consumerPromotionIdParam);

        DbParameterSingleValue consumerPromotionActivityTypeIdParam =
            createParameter("@ConsumerPromotionActivityTypeId", DbType.Integer, consumerPromotionActivityTypeId);
        parameterList.add(consumerPromotionActivityTypeIdParam);

        query.setQueryTemplate(SELECT_ACTIVITY_TYPE_COUNT_QUERY);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        if (value != null)
        {
            result = (Integer)value;
        }

        return result;
    }

    /**
     * Tells whether the promotion has an activity of the given type active on the given day. A
     * null date means the current date. Days are compared without their time, and an activity with
     * no end counts as still active.
     */
    public boolean isAnyActiveConsumerPromotionActivity(Integer consumerPromotionActivityTypeId, Date date, Integer consumerPromotionId)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionActivityTypeIdParam =
                createParameter("@ConsumerPromotionActivityTypeId", DbType.Integer, consumerPromotionActivityTypeId);
        parameters.add(consumerPromotionActivityTypeIdParam);

        DbParameterSingleValue dateParam =
                createParameter("@Date", DbType.DateTime, date == null ? new Date() : date);
        parameters.add(dateParam);

        DbParameterSingleValue consumerPromotionIdParam =
                createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameters.add(consumerPromotionIdParam);

        query.setQueryTemplate(SELECT_IS_ANY_CONSUMER_PROMOTION_ACTIVITY_ACTIVE_QUERY);
        query.setParameterList(parameters);

        Object consumerPromotionActivityId = _connector.executeScalar(query);

        return consumerPromotionActivityId != null;
    }

    /**
     * Loads the time periods of periodTypeId that overlap [startDate, endDate], as TimePeriodId
     * mapped to (StartDate, EndDate). A LinkedHashMap keeps the query's StartDate order, so
     * callers create activities in calendar order. Null bounds follow
     * SELECT_TIME_PERIOD_IDS_QUERY: when both are null, every period of the type is returned.
     */
    public LinkedHashMap<Integer, Pair<Date, Date>> loadPeriodRange(
        Date startDate,
        Date endDate,
        Integer periodTypeId)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue periodTypeIdIdentifier =
            createParameter("@periodTypeId", DbType.Integer, periodTypeId);
        parameterList.add(periodTypeIdIdentifier);

        DbParameterSingleValue startDateIdentifier =
            createParameter("@startDate", DbType.DateTime, startDate);
        parameterList.add(startDateIdentifier);

        DbParameterSingleValue endDateIdentifier =
            createParameter("@endDate", DbType.DateTime, endDate);
        parameterList.add(endDateIdentifier);

        query.setQueryTemplate(SELECT_TIME_PERIOD_IDS_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int periodIdOrdinal = reader.getOrdinal("TimePeriodId");
        int startDateOrdinal = reader.getOrdinal("StartDate");
        int endDateOrdinal = reader.getOrdinal("EndDate");

        LinkedHashMap<Integer, Pair<Date, Date>> result = new LinkedHashMap<>();

        while (reader.nextResult())
        {
            Integer periodId = reader.getInt32(periodIdOrdinal);
            Date start = reader.getDateTime(startDateOrdinal);
            Date end = reader.getDateTime(endDateOrdinal);
            result.put(periodId, Pair.create(start, end));
        }

        reader.close();

        return result;
    }

    /**
     * Brings the periodic activities of one definition, or of one available type when
     * activityDefinition is null, in line with the promotion's current range. Periods overlapping
     * the computed range are loaded, rows outside the range may be deleted through
     * deletePeriodActivities, and only when isDefault is a new activity saved for each period
     * still lacking one. The flags choose between four policies, and removeWithoutRange overrides
     * them all.
     */
    private void calculatePeriodicActivities(int consumerPromotionId, ConsumerPromotion promotion, boolean removeWithoutRange, ConsumerPromotionActivityDefinition activityDefinition, Integer consumerPromotionTypeAvailableActivityTypeId, ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType, boolean isDateEditBlocked, boolean canBeRemove, boolean requiresQuantity, boolean isDefault) throws Exception
    {
        Date[] dates = calculateActivityDates(activityDefinition, consumerPromotionTypeAvailableActivityType, promotion, false);

        Date startDate = dates[0];
        Date endDate = dates[1];
        ConsumerPromotionActivityType consumerPromotionActivityType;
        if (activityDefinition != null)
        {
            // The period type comes from the definition's activity type when there is a
            // definition, otherwise from the available type's activity type.
            consumerPromotionActivityType = ConsumerPromotionActivityType.find(activityDefinition.getConsumerPromotionActivityTypeId());
        }
        else
        {
            consumerPromotionActivityType = ConsumerPromotionActivityType.find(consumerPromotionTypeAvailableActivityType.getConsumerPromotionActivityTypeId());
        }
        Integer periodTypeId = consumerPromotionActivityType.getPeriodTypeId();

        LinkedHashMap<Integer, Pair<Date, Date>> periodRange = loadPeriodRange(startDate, endDate, periodTypeId);
        Integer consumerPromotionActivityDefinitionId = activityDefinition == null ? null : activityDefinition.getConsumerPromotionActivityDefinitionId();
        // With removeWithoutRange, and only for default activities: periods outside the range are
        // removed and every missing period is added, without regard to the initial range or the
        // edit flags.
        if (removeWithoutRange)
        {
            if (isDefault)
            {
                deletePeriodActivities(consumerPromotionId, startDate, endDate, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                // The periods in use are read after the deletion, so periods just removed no
                // longer count as present.
                List<Integer> includedPeriods = getActivitesPeriod(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                for(Map.Entry<Integer, Pair<Date, Date>> entry : periodRange.entrySet())
                {
                    if (!includedPeriods.contains(entry.getKey()))
                    {
                        Pair<Date, Date> pairdates = entry.getValue();
                        saveAsActivity(promotion, activityDefinition, pairdates.first, pairdates.second, consumerPromotionTypeAvailableActivityType, requiresQuantity, entry.getKey());
                    }
                }
            }
        }
        else
        {
            // The initial dates come from the promotion's initial start and end. The removable
            // branches below use them to tell which periods were already covered by the original
            // range.
            Date[] initialDates = calculateActivityDates(activityDefinition, consumerPromotionTypeAvailableActivityType, promotion, true);

            // Fixed dates, not removable: rows outside the range are deleted and, for default
            // activities, every missing period inside it is created again.
            if (isDateEditBlocked && !canBeRemove)
            {
                deletePeriodActivities(consumerPromotionId, startDate, endDate, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                if (isDefault)
                {
                    List<Integer> includedPeriods = getActivitesPeriod(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    for(Map.Entry<Integer, Pair<Date, Date>> entry : periodRange.entrySet())
                    {
                        if (!includedPeriods.contains(entry.getKey()))
                        {
                            Pair<Date, Date> pairdates = entry.getValue();
                            saveAsActivity(promotion, activityDefinition, pairdates.first, pairdates.second, consumerPromotionTypeAvailableActivityType, requiresQuantity, entry.getKey());
                        }
                    }
                }
            }
            else if (isDateEditBlocked)
            {
                // Fixed dates, removable: rows outside the range are deleted, but a missing period
                // that already lay inside the initial range is not recreated, so one removed there
                // stays removed. Only periods new to the range are added.
                deletePeriodActivities(consumerPromotionId, startDate, endDate, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                if (isDefault)
                {
                    // Example: the initial range covers periods 10 and 11, the new range covers
                    // 10, 11 and 12, and only period 10 still has a row. The exclusion list
                    // becomes {10, 11, 10}, so only period 12 is saved.
                    LinkedHashMap<Integer, Pair<Date, Date>> periodRanges = loadPeriodRange(initialDates[0], initialDates[1], periodTypeId);
                    List<Integer> excludedPeriodRange = new ArrayList<>();
                    for (Integer key : periodRanges.keySet())
                    {
                        excludedPeriodRange.add(key);
                    }
                    List<Integer> includedPeriods = getActivitesPeriod(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    excludedPeriodRange.addAll(includedPeriods);

                    for(Map.Entry<Integer, Pair<Date, Date>> entry : periodRange.entrySet())
                    {
                        if (!excludedPeriodRange.contains(entry.getKey()))
                        {
                            Pair<Date, Date> pairdates = entry.getValue();
                            saveAsActivity(promotion, activityDefinition, pairdates.first, pairdates.second, consumerPromotionTypeAvailableActivityType, requiresQuantity, entry.getKey());
                        }
                    }
                }
            }
            else if (!canBeRemove)
            {
                // Editable dates, not removable: nothing is deleted, and each period in the range
                // that lacks a row is added.
                if (isDefault)
                {
                    List<Integer> includedPeriods = getActivitesPeriod(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);

                    for(Map.Entry<Integer, Pair<Date, Date>> entry : periodRange.entrySet())
                    {
                        if (!includedPeriods.contains(entry.getKey()))
                        {
                            Pair<Date, Date> pairdates = entry.getValue();
                            saveAsActivity(promotion, activityDefinition, pairdates.first, pairdates.second, consumerPromotionTypeAvailableActivityType, requiresQuantity, entry.getKey());
                        }
                    }
                }
            }
            else
            {
                // Editable dates, removable: nothing is deleted, and only periods outside the
                // initial range that have no row yet are added.
                if (isDefault)
                {
                    LinkedHashMap<Integer, Pair<Date, Date>> periodRanges = loadPeriodRange(initialDates[0], initialDates[1], periodTypeId);
                    List<Integer> excludedPeriodRange = new ArrayList<>();
                    for (Integer key : periodRanges.keySet())
                    {
                        excludedPeriodRange.add(key);
                    }
                    List<Integer> includedPeriods = getActivitesPeriod(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    excludedPeriodRange.addAll(includedPeriods);
                    for(Map.Entry<Integer, Pair<Date, Date>> entry : periodRange.entrySet())
                    {
                        if (!excludedPeriodRange.contains(entry.getKey()))
                        {
                            Pair<Date, Date> pairdates = entry.getValue();
                            saveAsActivity(promotion, activityDefinition, pairdates.first, pairdates.second, consumerPromotionTypeAvailableActivityType, requiresQuantity, entry.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the same four-way policy as calculatePeriodicActivities to single-day activities.
     * Existing rows are matched by start date rather than period id, and removal goes through
     * deleteActivities, which also drops rows only partly inside the range. Each new day runs from
     * its start time to 23:59:59. Present days come from getActivitesDates and are compared
     * through List.contains, so a day counts as present only when a stored DateStart equals the
     * generated day start.
     */
    private void calculateOneDayActivities(int consumerPromotionId, ConsumerPromotion promotion, boolean removeWithoutRange, ConsumerPromotionActivityDefinition activityDefinition, Integer consumerPromotionTypeAvailableActivityTypeId, ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType, boolean isDateEditBlocked, boolean canBeRemove, boolean requiresQuantity, boolean isDefault) throws Exception
    {
        Date[] dates = calculateActivityDates(activityDefinition, consumerPromotionTypeAvailableActivityType, promotion, false);
        Date startDate = dates[0];
        Date endDate = dates[1];

        Integer consumerPromotionActivityDefinitionId = activityDefinition == null ? null : activityDefinition.getConsumerPromotionActivityDefinitionId();
        if (removeWithoutRange)
        {
            if (isDefault)
            {
                // Deleting before reading the present dates keeps removed days from blocking their
                // re-creation.
                deleteActivities(consumerPromotionId, startDate, endDate, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                List<Date> includedDates = getActivitesDates(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                // generate days list
                Date start = startDate.clone();
                while (!start.after(endDate))
                {
                    // contains tests the walking date's current value, which addDays moves forward
                    // one day on each pass.
                    if (!includedDates.contains(start))
                    {
                        Date end = generateEndDate(start);
                        saveAsActivity(promotion, activityDefinition, start, end, consumerPromotionTypeAvailableActivityType, requiresQuantity, null);
                    }
                    start.addDays(1);
                }
            }
        }
        else
        {
            // The initial dates are the promotion's initial start and end. The removable branches
            // turn them into a list of days to leave alone.
            Date[] initialDates = calculateActivityDates(activityDefinition, consumerPromotionTypeAvailableActivityType, promotion, true);

            if (isDateEditBlocked && !canBeRemove)
            {
                // Fixed dates, not removable: days outside the range are deleted and, for default
                // activities, every missing day inside it is recreated.
                deleteActivities(consumerPromotionId, startDate, endDate, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                if (isDefault)
                {
                    List<Date> includedDates = getActivitesDates(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    // generate days list
                    Date start = startDate.clone();
                    while (!start.after(endDate))
                    {
                        if (!includedDates.contains(start))
                        {
                            Date end = generateEndDate(start);
                            saveAsActivity(promotion, activityDefinition, start, end, consumerPromotionTypeAvailableActivityType, requiresQuantity, null);
                        }
                        start.addDays(1);
                    }
                }
            }
            else if (isDateEditBlocked)
            {
                // Fixed dates, removable: days outside the range are deleted, but missing days
                // within the initial range are not recreated, so only new days get activities.
                deleteActivities(consumerPromotionId, startDate, endDate, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                if (isDefault)
                {
                    // Example: initial range Mar 1 to 3, new range Mar 1 to 5, only Mar 1 stored,
                    // all at the same time of day. The excluded days are Mar 1, 2 and 3 plus Mar
                    // 1, so activities are added for Mar 4 and 5 only.
                    List<Date> excludeDatesRange = generateDates(initialDates[0], initialDates[1]);
                    List<Date> includedDates = getActivitesDates(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    excludeDatesRange.addAll(includedDates);
                    // generate days list
                    Date start = startDate.clone();
                    while (!start.after(endDate))
                    {
                        if (!excludeDatesRange.contains(start))
                        {
                            Date end = generateEndDate(start);
                            saveAsActivity(promotion, activityDefinition, start, end, consumerPromotionTypeAvailableActivityType, requiresQuantity, null);
                        }
                        start.addDays(1);
                    }
                }
            }
            else if (!canBeRemove)
            {
                // Editable dates, not removable: nothing is deleted, and each day of the range
                // without a row is added.
                if (isDefault)
                {
                    List<Date> includedDates = getActivitesDates(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    // generate days list
                    Date start = startDate.clone();
                    while (!start.after(endDate))
                    {
                        if (!includedDates.contains(start))
                        {
                            Date end = generateEndDate(start);
                            saveAsActivity(promotion, activityDefinition, start, end, consumerPromotionTypeAvailableActivityType, requiresQuantity, null);
                        }
                        start.addDays(1);
                    }
                }
            }
            else
            {
                // Editable dates, removable: nothing is deleted, and only days outside the initial
                // range that have no row are added.
                if (isDefault)
                {
                    List<Date> excludeDatesRange = generateDates(initialDates[0], initialDates[1]);
                    List<Date> includedDates = getActivitesDates(consumerPromotionId, consumerPromotionActivityDefinitionId, consumerPromotionTypeAvailableActivityTypeId);
                    excludeDatesRange.addAll(includedDates);
                    // generate days list
                    Date start = startDate.clone();
                    while (!start.after(endDate))
                    {
                        if (!excludeDatesRange.contains(start))
                        {
                            Date end = generateEndDate(start);
                            saveAsActivity(promotion, activityDefinition, start, end, consumerPromotionTypeAvailableActivityType, requiresQuantity, null);
                        }
                        start.addDays(1);
                    }
                }
            }

        }
    }

    /**
     * Returns a copy of start moved to 23:59:59 on the same day, leaving start unchanged. It
     * serves both as the end of a day activity and to widen delete bounds so they cover the whole
     * last day.
     */
    @NonNull
    private Date generateEndDate(Date start)
    {
        Date end = start.clone();
        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(59);
        return end;
    }

    /**
     * Re-fits a promotion's activities to its current dates. For a promotion with a definition,
     * single-day definitions go through calculateOneDayActivities and periodic ones through
     * calculatePeriodicActivities, all as default and without a quantity requirement. Remaining
     * definition-based activities from the snapshot then get recalculated dates when fixed. Local
     * promotions repeat this per available activity type. removeWithoutRange selects the path that
     * deletes out-of-range rows and re-adds missing ones regardless of the edit flags.
     */
    public void updateContractActivities(int consumerPromotionId, ConsumerPromotion promotion, boolean removeWithoutRange) throws Exception
    {
        // snapshot of activities taken before new ones are generated
        SparseArray<ConsumerPromotionActivity> consumerPromotionActivityList = promotion.getActivities().clone();

        // Only a promotion with a definition has definition-driven activities; without one, only
        // the local-promotion step below can run.
        if (promotion.getConsumerPromotionDefinitionId() != null)
        {
            List<ConsumerPromotionActivityDefinition> singleDayActivitiesDefList = _activityDefinitionRepository.findSingleDayList(promotion.getConsumerPromotionDefinitionId());
            // Definition ids handled here as single-day or periodic are kept out of the later date
            // realignment, which therefore touches only whole-range activities.
            List<Integer> excludedActivitieDefinitionIdList = new ArrayList<>();
            for (ConsumerPromotionActivityDefinition activityDefinition : singleDayActivitiesDefList)
            {
                Integer id = activityDefinition.getConsumerPromotionActivityDefinitionId();
                excludedActivitieDefinitionIdList.add(id);

                // The definition's fixed-date flag decides whether generated rows outside the
                // range are deleted.
                boolean isDateEditBlocked = activityDefinition.isFixedDate();
                boolean requiresQuantity = false;
                Integer consumerPromotionTypeAvailableActivityTypeId = null;
                boolean isDefault = true;
                ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType = null;
                // Removability is asked of the promotion for this definition. It decides whether
                // days removed inside the initial range stay removed or are recreated.
                boolean canBeRemove = promotion.activityDefinitionCanBeRemoved(activityDefinition);

                calculateOneDayActivities(consumerPromotionId, promotion, removeWithoutRange, activityDefinition,
                        consumerPromotionTypeAvailableActivityTypeId, consumerPromotionTypeAvailableActivityType,
                        isDateEditBlocked, canBeRemove, requiresQuantity, isDefault);
            }


            // Periodic definitions get the same flags but are regenerated per time period.
            List<ConsumerPromotionActivityDefinition> periodActivitiesDefList = _activityDefinitionRepository.findPeriodicActivityList(promotion.getConsumerPromotionDefinitionId());
            for (ConsumerPromotionActivityDefinition activityDefinition : periodActivitiesDefList)
            {
                Integer id = activityDefinition.getConsumerPromotionActivityDefinitionId();
                excludedActivitieDefinitionIdList.add(id);

                boolean isDateEditBlocked = activityDefinition.isFixedDate();
                boolean requiresQuantity = false;
                Integer consumerPromotionTypeAvailableActivityTypeId = null;
                boolean isDefault = true;
                ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType = null;
                boolean canBeRemove = promotion.activityDefinitionCanBeRemoved(activityDefinition);

                calculatePeriodicActivities(consumerPromotionId, promotion, removeWithoutRange, activityDefinition,
                        consumerPromotionTypeAvailableActivityTypeId, consumerPromotionTypeAvailableActivityType,
                        isDateEditBlocked, canBeRemove, requiresQuantity, isDefault);
            }

            // Works on the snapshot, so activities created by the loops above are not realigned a
            // second time.
            updateActivitiesWithDateRangeFromDefinition(promotion, consumerPromotionActivityList, excludedActivitieDefinitionIdList);
        }

        // Local promotions also get activities from the types available to their promotion type.
        // This runs after the definition step and uses the same snapshot.
        if (promotion.isLocalPromotion())
        {
            updateContractActivitiesWithType(consumerPromotionId, promotion, removeWithoutRange, consumerPromotionActivityList);
        }
    }

    /**
     * Handles local promotions by available type, the counterpart of the definition step. Each row
     * of findActivitiesData is read by position: index 1 is the available-type id, 3 the default
     * flag, 4 single-day, 5 the quantity requirement, and a non-null 6 marks a periodic type.
     * Single-day and periodic types are regenerated and their ids collected; other types are
     * skipped and left to updateActivitiesWithDateRangeFromTypeAvailableActivityType.
     */
    private void updateContractActivitiesWithType(int consumerPromotionId, ConsumerPromotion promotion, boolean removeWithoutRange, SparseArray<ConsumerPromotionActivity> consumerPromotionActivityList) throws Exception
    {
        ConsumerPromotionTypeAvailableActivityTypeRepository cptaatr = new ConsumerPromotionTypeAvailableActivityTypeRepository(null);
        List<Integer[]> typeAvailableTypeIdList = cptaatr.findActivitiesData(promotion.getConsumerPromotionTypeId());
        List<Integer> excludedActivitieDefinitionIdList = new ArrayList<>();
        for (Integer[] activityData : typeAvailableTypeIdList)
        {
            Integer consumerPromotionTypeAvailableActivityTypeId = activityData[1];
            // The flags arrive as integers, and any non-zero value means true.
            boolean isSingleDay = activityData[4] != 0;
            boolean requiresQuantity = activityData[5] != 0;
            boolean isDefault = activityData[3] != 0;

            boolean isPeriodic = !isSingleDay && activityData[6] != null;
            // A type that is neither single-day nor periodic produces one whole-range row, so it
            // is not regenerated here and stays eligible for date realignment.
            if (!isSingleDay && !isPeriodic)
                continue;

            // This list holds available-type ids, which the realignment step compares with each
            // activity's ConsumerPromotionTypeActivityAvailableTypeId.
            excludedActivitieDefinitionIdList.add(consumerPromotionTypeAvailableActivityTypeId);

            ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType = ConsumerPromotionTypeAvailableActivityType.find(consumerPromotionTypeAvailableActivityTypeId);

            boolean isDateEditBlocked = consumerPromotionTypeAvailableActivityType.isFixedDate();
            // Removability is asked of the promotion per available type, just as the definition
            // path asks activityDefinitionCanBeRemoved.
            boolean canBeRemove = promotion.activityTypeCanBeRemoved(consumerPromotionTypeAvailableActivityType);

            if (isSingleDay)
            {
                calculateOneDayActivities(consumerPromotionId, promotion, removeWithoutRange, null, consumerPromotionTypeAvailableActivityTypeId, consumerPromotionTypeAvailableActivityType, isDateEditBlocked, canBeRemove, requiresQuantity, isDefault);
            }
            else
            {
                calculatePeriodicActivities(consumerPromotionId, promotion, removeWithoutRange, null, consumerPromotionTypeAvailableActivityTypeId, consumerPromotionTypeAvailableActivityType, isDateEditBlocked, canBeRemove, requiresQuantity, isDefault);
            }
        }

        // Runs after the loop, so the available types regenerated above are excluded from
        // realignment.
        updateActivitiesWithDateRangeFromTypeAvailableActivityType(promotion, consumerPromotionActivityList, excludedActivitieDefinitionIdList);
    }

    /**
     * Lists each day from startDate to endDate inclusive as separate clones, each keeping
     * startDate's time of day. A null bound yields an empty list, so a promotion without initial
     * dates excludes no days. Example: Mar 1 to Mar 3 gives three dates.
     */
    private List<Date> generateDates(Date startDate, Date endDate)
    {
        List<Date> result = new ArrayList<>();
        if (startDate == null || endDate == null)
            return result;
        Date start = startDate.clone();
        while(!start.after(endDate))
        {
            result.add(start.clone());
            start.addDays(1);
        }
        return result;
    }

    /**
     * Recalculates the dates of snapshot activities whose definition was not handled by the
     * single-day or periodic loops. Only definitions with fixed dates are changed, through
     * updateDateActivitiesWithDateRange. Activities without a definition id are left alone.
     */
    private void updateActivitiesWithDateRangeFromDefinition(ConsumerPromotion promotion, SparseArray<ConsumerPromotionActivity> consumerPromotionActivityList, List<Integer> excludedActivitieDefinitionIdList) throws Exception
    {
        int activitiesSize = consumerPromotionActivityList.size();
        for (int i = 0; i < activitiesSize; i++)
        {
            ConsumerPromotionActivity activity = consumerPromotionActivityList.valueAt(i);
            Integer consumerPromotionActivityDefinitionId = activity.getConsumerPromotionActivityDefinitionId();
            if (consumerPromotionActivityDefinitionId != null && !excludedActivitieDefinitionIdList.contains(consumerPromotionActivityDefinitionId))
            {
                ConsumerPromotionActivityDefinition activityDefinition = activity.getConsumerPromotionActivityDefinition();
                boolean isDateEditBlocked = activityDefinition.isFixedDate();
                // The definition is taken from the activity itself, and its isFixedDate decides
                // whether the dates are recalculated.
                updateDateActivitiesWithDateRange(activity, promotion, activityDefinition, null, isDateEditBlocked);
            }
        }
    }

    /**
     * Applies the same realignment to activities tied to an available type, skipping the available
     * types already regenerated. The fixed-date flag is read from the type returned by
     * ConsumerPromotionTypeAvailableActivityType.find.
     */
    private void updateActivitiesWithDateRangeFromTypeAvailableActivityType(ConsumerPromotion promotion, SparseArray<ConsumerPromotionActivity> consumerPromotionActivityList, List<Integer> oneDayActivitiesTypeAvailableActivityTypeList) throws Exception
    {
        int activitiesSize = consumerPromotionActivityList.size();
        for (int i = 0; i < activitiesSize; i++)
        {
            ConsumerPromotionActivity activity = consumerPromotionActivityList.valueAt(i);

            Integer consumerPromotionTypeActivityAvailableTypeId = activity.getConsumerPromotionTypeActivityAvailableTypeId();
            if (consumerPromotionTypeActivityAvailableTypeId != null && !oneDayActivitiesTypeAvailableActivityTypeList.contains(consumerPromotionTypeActivityAvailableTypeId))
            {
                ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType = ConsumerPromotionTypeAvailableActivityType.find(consumerPromotionTypeActivityAvailableTypeId);
                boolean isDateEditBlocked = consumerPromotionTypeAvailableActivityType.isFixedDate();

                updateDateActivitiesWithDateRange(activity, promotion, null, consumerPromotionTypeAvailableActivityType, isDateEditBlocked);
            }
        }
    }

    /**
     * Moves an activity to dates freshly computed from its definition or available type and the
     * promotion's current dates, then persists it, but only when date editing is blocked. Editable
     * activities keep whatever dates they have.
     */
    private void updateDateActivitiesWithDateRange(ConsumerPromotionActivity consumerPromotionActivity, ConsumerPromotion promotion, ConsumerPromotionActivityDefinition activityDefinition, ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType, boolean isDateEditBlocked) throws Exception
    {
        if (isDateEditBlocked)
        {
            Date[] dates = calculateActivityDates(activityDefinition, consumerPromotionTypeAvailableActivityType, promotion, false);
            consumerPromotionActivity.setDateStart(dates[0]);
            consumerPromotionActivity.setDateEnd(dates[1]);
            consumerPromotionActivity.persist();
        }
    }

    /**
     * Computes an activity's [start, end] from a definition or an available type, plus the
     * promotion. isInitialDate selects the promotion's initial dates; otherwise a definition
     * supplies its own dates and an available type the promotion's current dates. Missing dates
     * fall back to the promotion's, an inverted range collapses to its start, and then the start
     * shift and duration, in days, are applied. Returns a two-element array in which either
     * element may be null.
     */
    private Date[] calculateActivityDates(ConsumerPromotionActivityDefinition activityDefinition, ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType, ConsumerPromotion promotion, boolean isInitialDate)
    {
        Date startDate = null;
        Date endDate = null;
        Integer startDateShift = null;
        // The shift and duration are whole days, and both stay null when neither a definition nor
        // an available type is given.
        Integer duration = null;

        if (activityDefinition != null)
        {
            startDateShift = activityDefinition.getDefaultStartDateShift();
            duration = activityDefinition.getDefaultDuration();
            // With isInitialDate, a definition still takes the promotion's initial dates, not
            // dates of its own.
            startDate = isInitialDate ? promotion.getInitialDateStart() : activityDefinition.getDateStart();
            endDate = isInitialDate ? promotion.getInitialDateEnd() : activityDefinition.getDateEnd();
        }
        else if (consumerPromotionTypeAvailableActivityType != null)
        {
            startDateShift = consumerPromotionTypeAvailableActivityType.getDefaultStartDateShift();
            duration = consumerPromotionTypeAvailableActivityType.getDefaultDuration();
            startDate = isInitialDate ? promotion.getInitialDateStart() : promotion.getDateStart();
            endDate = isInitialDate ? promotion.getInitialDateEnd() : promotion.getDateEnd();
        }
        ConsumerPromotionDefinition promotionDefinition = promotion.getConsumerPromotionDefinition();
        ConsumerPromotionRegistrationMode registrationMode = null;
        if (promotionDefinition != null)
            registrationMode = promotionDefinition.getPromotionTypeRegistrationMode();

        if (activityDefinition != null
                && registrationMode != null
                && registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication))
        {
            startDate = isInitialDate ? promotion.getInitialDateStart() : activityDefinition.getDateStart();
            endDate = isInitialDate ? promotion.getInitialDateEnd() : activityDefinition.getDateEnd();
        }

        // If either bound is missing, both are replaced by the promotion's pair, so a definition
        // with only a start date uses the promotion's whole range.
        if (startDate == null || endDate == null)
        {
            startDate = isInitialDate ? promotion.getInitialDateStart() : promotion.getDateStart();
            endDate = isInitialDate ? promotion.getInitialDateEnd() : promotion.getDateEnd();
        }

        // An end before the start is pulled up to the start, so the day loops still produce one
        // day. Example: start Mar 5 and end Mar 3 give Mar 5 to Mar 5.
        if (startDate != null && endDate != null && startDate.after(endDate))
            endDate = startDate;

        // The outer test ensures that when duration is null the shift is not, so the else branch
        // below never unboxes a null shift.
        if ((startDateShift != null || duration != null)
                && startDate != null && endDate != null)
        {
            // Calendar arithmetic in days crosses month and year boundaries: Jan 30 shifted by 3
            // becomes Feb 2.
            GregorianCalendar date = new GregorianCalendar();
            long start = startDate.getTime();
            date.setTimeInMillis(start);
            if (startDateShift != null)
                date.add(Calendar.DATE, startDateShift);
            startDate = new Date(date.getTime());
            // Only the seconds are cleared; the hours and minutes of the original start are kept.
            startDate.setSeconds(0);
            
            if (duration != null)
            {
                // The calendar still holds the shifted start, so the end is that start plus
                // duration minus one day. Start Mar 10, shift 2, duration 5 gives Mar 12 to Mar
                // 16, and a duration of 1 ends on the start day.
                date.add(Calendar.DATE, duration - 1);
            }
            else
            {
                // Without a duration, the original end moves by the same shift: Mar 10 to Mar 20
                // with shift 2 becomes Mar 12 to Mar 22.
                long end = endDate.getTime();
                date.setTimeInMillis(end);
                date.add(Calendar.DATE, startDateShift);
            }

            endDate = new Date(date.getTime());
            endDate.setSeconds(0);
        }

        return new Date[]{startDate, endDate};
    }

    /**
     * Creates and writes a copy of one template activity for consumerPromotion. The copy gets a
     * fresh table-pool id, all data fields from the template, and type and definition ids from the
     * caller. It is set New, takes the template's attributes and is flagged as having loaded
     * attributes and binary attributes. Then its row is inserted and its attributes written.
     * insertEntity resets the state to Unchanged, which is why New is passed explicitly to
     * modifyAllAttributes.
     */
    private ConsumerPromotionActivity createActivityFromTemplate(ConsumerPromotion consumerPromotion, Integer consumerPromotionActivityTypeId, Integer consumerPromotionActivityDefinitionId, ConsumerPromotionActivity templateConsumerPromotionActivity) throws Exception
    {
        TablePoolRepository repository = new TablePoolRepository(null);

        // The id is allocated here, so insertEntity sees a non-zero id and does not draw a second
        // one.
        Integer consumerPromotionActivityId = repository.getNextUniqueId(TABLE_NAME).getTableUniqueId();

        ConsumerPromotionActivity consumerPromotionActivity =
                new ConsumerPromotionActivity(
                        consumerPromotionActivityId,
                        consumerPromotion,
                        consumerPromotionActivityTypeId,
                        consumerPromotionActivityDefinitionId,
                        templateConsumerPromotionActivity.getDateStart(),
                        templateConsumerPromotionActivity.getDateEnd(),
                        templateConsumerPromotionActivity.getDescription(),
                        templateConsumerPromotionActivity.getComment(),
                        templateConsumerPromotionActivity.getPlannedQuantity(),
                        templateConsumerPromotionActivity.getQuantity(),
                        templateConsumerPromotionActivity.getPlannedCost(),
                        templateConsumerPromotionActivity.getCost(),
                        templateConsumerPromotionActivity.getConsumerPromotionTypeActivityAvailableTypeId(),
                        templateConsumerPromotionActivity.getConsumerPromotionActivityCategoryId(),
                        templateConsumerPromotionActivity.getPeriodId(),
                        templateConsumerPromotionActivity.getName());

        consumerPromotionActivity.setState(EntityState.New);

        consumerPromotionActivity.copyAttributes(templateConsumerPromotionActivity);

        consumerPromotionActivity.setDidLoadedAttributes(true);
        consumerPromotionActivity.setDidLoadedBinaryAttributes(true);
        insertEntity(consumerPromotionActivity);
        modifyAllAttributes(consumerPromotionActivity, EntityState.New);

        return consumerPromotionActivity;
    }

    /**
     * Writes one activity according to its state inside a transaction: New inserts, Changed
     * updates, Deleted deletes and yields null, and Unchanged writes no row. Any other state
     * throws a LibraryException with a translated message. Attributes are then written with the
     * state captured before the write, and the budget log is refreshed when the promotion allows
     * budget loading and is not deleted. Any exception rolls back and is rethrown.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity)item;
            // The state is captured first because insertEntity and updateEntity reset the item to
            // Unchanged, and modifyAllAttributes must still see the original state.
            EntityState entityState = item.getState();

            switch (entityState)
            {
                case Unchanged:
                    break;

                case New:
                    item = insertEntity(consumerPromotionActivity);
                    break;

                case Changed:
                    item = updateEntity(consumerPromotionActivity);
                    break;

                case Deleted:
                    item = deleteEntity(consumerPromotionActivity);
                    break;

                default:
                    throw new LibraryException(Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000", "Nieobsługiwany stan encji.", ContextType.Error));
            }

            // Runs for every handled state, Unchanged included, after the row write.
            modifyAllAttributes(consumerPromotionActivity, entityState);

            ConsumerPromotion consumerPromotion = consumerPromotionActivity.getConsumerPromotion();
            if (consumerPromotion != null
                    && consumerPromotion.canBeLoadBudget()
                    && !consumerPromotion.isDeleted())
            {
                // Runs after the row and attribute writes but inside the same transaction, so a
                // budget failure rolls those writes back too.
                modifyBudgetLog(consumerPromotion);
            }

            _connector.commitTransaction();

            return item;
        }
        catch(Exception e)
        {
            _connector.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Inserts the row inside its own begin/commit block. When the activity has no id (null or 0),
     * one is drawn from the table pool and stored back on the item before binding. On success the
     * item becomes Unchanged; on failure the transaction is rolled back, the exception rethrown,
     * and the state left as it was.
     */
    private EntityElement insertEntity(ConsumerPromotionActivity item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            Integer id = item.getConsumerPromotionActivityId();

            // Zero counts as unset just like null, so an activity built with id 0 also receives a
            // pool id.
            if (id == null || id == 0)
            {
                TablePool pool = (new TablePoolRepository(null)).getNextUniqueId(TABLE_NAME);

                id = pool.getTableUniqueId();
                item.setConsumerPromotionActivityId(id);
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(INSERT_QUERY);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Updates all columns of an existing row by id inside its own begin/commit block, then marks
     * the item Unchanged. The id is unboxed to int, so the item must already have one.
     */
    private EntityElement updateEntity(ConsumerPromotionActivity item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            int id = item.getConsumerPromotionActivityId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UPDATE_QUERY);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Builds the sixteen named parameters shared by the insert and update queries. The id is
     * passed separately so insertEntity can supply a freshly allocated one. Costs are bound as
     * DbType.Real2 and texts as DbType.Text, and null field values are handed to createParameter
     * unchanged.
     */
    private List<DbParameter> createParams(ConsumerPromotionActivity item, Integer id) throws Exception
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionActivityId =
                createParameter("@ConsumerPromotionActivityId", DbType.Integer, id);

        parameterList.add(consumerPromotionActivityId);

        DbParameterSingleValue consumerPromotionId =
                createParameter("@ConsumerPromotionId", DbType.Integer, item.getConsumerPromotionId());

        parameterList.add(consumerPromotionId);

        DbParameterSingleValue consumerPromotionActivityType =
                createParameter("@ConsumerPromotionActivityType", DbType.Integer, item.getConsumerPromotionActivityType());

        parameterList.add(consumerPromotionActivityType);

        DbParameterSingleValue consumerPromotionActivityDefinitionId =
                createParameter("@ConsumerPromotionActivityDefinitionId", DbType.Integer, item.getConsumerPromotionActivityDefinitionId());

        parameterList.add(consumerPromotionActivityDefinitionId);

        DbParameterSingleValue dateStart =
                createParameter("@DateStart", DbType.DateTime, item.getDateStart());

        parameterList.add(dateStart);

        DbParameterSingleValue dateEnd =
                createParameter("@DateEnd", DbType.DateTime, item.getDateEnd());

        parameterList.add(dateEnd);

        DbParameterSingleValue description =
                createParameter("@Description", DbType.Text, item.getDescription());

        parameterList.add(description);

        DbParameterSingleValue comment =
                createParameter("@Comment", DbType.Text, item.getComment());

        parameterList.add(comment);

        DbParameterSingleValue plannedQuantity =
                createParameter("@PlannedQuantity", DbType.Integer, item.getPlannedQuantity());

        parameterList.add(plannedQuantity);

        DbParameterSingleValue quantity =
                createParameter("@Quantity", DbType.Integer, item.getQuantity());

        parameterList.add(quantity);

        BigDecimal plannedCost = item.getPlannedCost();
        DbParameterSingleValue plannedCostParam =
            createParameter("@PlannedCost", DbType.Real2, plannedCost);

        parameterList.add(plannedCostParam);

        BigDecimal cost = item.getCost();
        DbParameterSingleValue costParam =
            createParameter("@Cost", DbType.Real2, cost);

        parameterList.add(costParam);

        DbParameterSingleValue consumerPromotionTypeActivityAvailableTypeId =
                createParameter("@ConsumerPromotionTypeActivityAvailableTypeId", DbType.Integer, item.getConsumerPromotionTypeActivityAvailableTypeId());

        parameterList.add(consumerPromotionTypeActivityAvailableTypeId);

        DbParameterSingleValue consumerPromotionActivityCategoryId =
                createParameter("@ConsumerPromotionActivityCategoryId", DbType.Integer, item.getConsumerPromotionActivityCategoryId());

        parameterList.add(consumerPromotionActivityCategoryId);

        DbParameterSingleValue periodId =
                createParameter("@PeriodId", DbType.Integer, item.getPeriodId());

        parameterList.add(periodId);

        DbParameterSingleValue name =
                createParameter("@Name", DbType.Text, item.getName());

        parameterList.add(name);

        return parameterList;
    }


    /**
     * Deletes the activity row and then its object links, opening no transaction of its own, so it
     * runs inside the one begun by modify. It returns null, which modify hands back for deleted
     * activities.
     */
    private EntityElement deleteEntity(ConsumerPromotionActivity item) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
                createParameter("@ConsumerPromotionActivityId", DbType.Integer, item.getConsumerPromotionActivityId());

        parameterList.add(identifier);

        query.setParameterList(parameterList);

        query.setQueryTemplate(DELETE_QUERY);

        _connector.executeNonQuery(query);

        deleteLinkedActivities(item.getConsumerPromotionActivityId());

        return null;
    }

    /**
     * Removes the dbo_ConsumerPromotionObjectLink rows whose element is this activity, under the
     * fixed EntityId written into DELETE_CONSUMER_PROMOTION_OBJECT_LINK_QUERY.
     */
    private void deleteLinkedActivities(Integer consumerPromotionActivityId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(DELETE_CONSUMER_PROMOTION_OBJECT_LINK_QUERY);

        query.addSingleParameter("@ConsumerPromotionActivityId", DbType.Integer, consumerPromotionActivityId);

        _connector.executeNonQuery(query);
    }

    /**
     * Collects the ids of all the promotion's activities and deletes their attribute values in one
     * deleteCollection call under the ConsumerPromotionActivity entity type. Nothing is called
     * when the promotion has no activities.
     */
    private void deleteAttributes(int promotionId) throws Exception
    {
        List<Integer> promotionActivityIdList = new ArrayList<>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
                createParameter("@ConsumerPromotionId", DbType.Integer, promotionId);

        parameterList.add(identifier);

        query.setParameterList(parameterList);

        query.setQueryTemplate(SELECT_IDS_TO_DELETE_QUERY);

        IDataReader reader = _connector.executeReader(query);

        int consumerPromotionActivityIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityId");

        while (reader.nextResult())
        {
            int consumerPromotionActivityId = reader.getInt32(consumerPromotionActivityIdOrdinal);

            promotionActivityIdList.add(consumerPromotionActivityId);
        }

        reader.close();

        if (!promotionActivityIdList.isEmpty())
        {
            AttributeValueRepository attributeValueRepository = getAttributeValueRepository();

            attributeValueRepository.deleteCollection(EntityType.ConsumerPromotionActivity.getValue(), promotionActivityIdList);
        }
    }

    /**
     * Deletes the activities of one definition or available type that are not wholly inside
     * [startDate, endDate]. The end bound is first widened to 23:59:59 of its day, so rows of the
     * last day, which end at that time, stay. Each match is loaded with find, marked Deleted and
     * persisted, so it goes through the entity's own delete path rather than a bulk SQL delete.
     */
    private void deleteActivities(int consumerPromotionId, Date startDate, Date endDate, Integer consumerPromotionActivityDefinitionId, Integer consumerPromotionTypeActivityAvailableTypeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdIdentifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

        parameterList.add(consumerPromotionIdIdentifier);

        DbParameterSingleValue dateStartIdentifier = createParameter("@DateStart", DbType.DateTime, startDate);

        parameterList.add(dateStartIdentifier);

        // Example: an endDate of Mar 31 00:00 becomes Mar 31 23:59:59, so a Mar 31 row ending at
        // 23:59:59 does not satisfy DateEnd > @DateEnd.
        DbParameterSingleValue endDateIdentifier = createParameter("@DateEnd", DbType.DateTime, generateEndDate(endDate));

        parameterList.add(endDateIdentifier);

        DbParameterSingleValue consumerPromotionActivityDefinitionIdIdentifier = createParameter("@ConsumerPromotionActivityDefinitionId", DbType.Integer, consumerPromotionActivityDefinitionId);

        parameterList.add(consumerPromotionActivityDefinitionIdIdentifier);

        DbParameterSingleValue consumerPromotionTypeActivityAvailableTypeIdIdentifier = createParameter("@ConsumerPromotionTypeActivityAvailableTypeId", DbType.Integer, consumerPromotionTypeActivityAvailableTypeId);

        parameterList.add(consumerPromotionTypeActivityAvailableTypeIdIdentifier);

        query.setParameterList(parameterList);

        query.setQueryTemplate(SELECT_CHOSE_COLLECTION_QUERY);

        IDataReader reader = _connector.executeReader(query);

        int consumerPromotionActivityIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityId");

        while (reader.nextResult())
        {
            Integer consumerPromotionActivityId = reader.getInt32(consumerPromotionActivityIdOrdinal);

            EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionActivityId", consumerPromotionActivityId);

            ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity)find(entityIdentity);
            consumerPromotionActivity.setState(EntityState.Deleted);
            consumerPromotionActivity.persist();
        }

        reader.close();
    }

    /**
     * Deletes the periodic activities of one definition or available type that lie wholly outside
     * the range, as selected by SELECT_ACTIVITIES_TO_DELETE_COLLECTION_QUERY. Partly overlapping
     * periods are kept, which matches loadPeriodRange also returning periods that only overlap the
     * range. Each row is loaded, marked Deleted and persisted one by one.
     */
    private void deletePeriodActivities(int consumerPromotionId, Date startDate, Date endDate, Integer consumerPromotionActivityDefinitionId, Integer consumerPromotionTypeActivityAvailableTypeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdIdentifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

        parameterList.add(consumerPromotionIdIdentifier);

        DbParameterSingleValue dateStartIdentifier = createParameter("@DateStart", DbType.DateTime, startDate);

        parameterList.add(dateStartIdentifier);

        DbParameterSingleValue endDateIdentifier = createParameter("@DateEnd", DbType.DateTime, generateEndDate(endDate));

        parameterList.add(endDateIdentifier);

        DbParameterSingleValue consumerPromotionActivityDefinitionIdIdentifier = createParameter("@ConsumerPromotionActivityDefinitionId", DbType.Integer, consumerPromotionActivityDefinitionId);

        parameterList.add(consumerPromotionActivityDefinitionIdIdentifier);

        DbParameterSingleValue consumerPromotionTypeActivityAvailableTypeIdIdentifier = createParameter("@ConsumerPromotionTypeActivityAvailableTypeId", DbType.Integer, consumerPromotionTypeActivityAvailableTypeId);

        parameterList.add(consumerPromotionTypeActivityAvailableTypeIdIdentifier);

        query.setParameterList(parameterList);

        query.setQueryTemplate(SELECT_ACTIVITIES_TO_DELETE_COLLECTION_QUERY);

        IDataReader reader = _connector.executeReader(query);

        int consumerPromotionActivityIdOrdinal = reader.getOrdinal("ConsumerPromotionActivityId");

        while (reader.nextResult())
        {
            Integer id = reader.getInt32(consumerPromotionActivityIdOrdinal);
            // The row is looked up through the entity's static find rather than this repository's
            // find.
            ConsumerPromotionActivity consumerPromotionActivity = ConsumerPromotionActivity.find(id);
            consumerPromotionActivity.setState(EntityState.Deleted);
            consumerPromotionActivity.persist();
        }

        reader.close();
    }

    /**
     * Returns the start dates already used by single-day activities of one definition or available
     * type in the promotion, with duplicates removed by the query. Callers use it so that no day
     * gets a second generated row.
     */
    private List<Date> getActivitesDates(Integer consumerPromotionId, Integer consumerPromotionActivityDefinitionId, Integer consumerPromotionTypeAvailableActivityTypeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdIdentifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

        parameterList.add(consumerPromotionIdIdentifier);

        DbParameterSingleValue consumerPromotionActivityDefinitionIdIdentifier = createParameter("@ConsumerPromotionActivityDefinitionId", DbType.Integer, consumerPromotionActivityDefinitionId);

        parameterList.add(consumerPromotionActivityDefinitionIdIdentifier);

        DbParameterSingleValue consumerPromotionTypeAvailableActivityTypeIdIdentifier = createParameter("@ConsumerPromotionTypeActivityAvailableTypeId", DbType.Integer, consumerPromotionTypeAvailableActivityTypeId);

        parameterList.add(consumerPromotionTypeAvailableActivityTypeIdIdentifier);

        query.setQueryTemplate(SELECT_DATE_LIST_FOR_PROMOTION_DEF_QUERY);

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int dateStartOrdinal = reader.getOrdinal("DateStart");

        List<Date> result = new ArrayList<>();
        while (reader.nextResult())
        {
            Date date = reader.getDateTime(dateStartOrdinal);
            result.add(date);
        }
        reader.close();

        return result;
    }

    /**
     * Returns the PeriodId values already used by periodic activities of one definition or
     * available type, so that each period gets at most one generated activity.
     */
    private List<Integer> getActivitesPeriod(Integer consumerPromotionId, Integer consumerPromotionActivityDefinitionId, Integer consumerPromotionTypeAvailableActivityTypeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdIdentifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

        parameterList.add(consumerPromotionIdIdentifier);

        DbParameterSingleValue consumerPromotionActivityDefinitionIdIdentifier = createParameter("@ConsumerPromotionActivityDefinitionId", DbType.Integer, consumerPromotionActivityDefinitionId);

        parameterList.add(consumerPromotionActivityDefinitionIdIdentifier);

        DbParameterSingleValue consumerPromotionTypeAvailableActivityTypeIdIdentifier = createParameter("@ConsumerPromotionTypeActivityAvailableTypeId", DbType.Integer, consumerPromotionTypeAvailableActivityTypeId);

        parameterList.add(consumerPromotionTypeAvailableActivityTypeIdIdentifier);

        query.setQueryTemplate(SELECT_PERIOD_LIST_FOR_PROMOTION_DEF_QUERY);

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int periodIdOrdinal = reader.getOrdinal("PeriodId");

        List<Integer> result = new ArrayList<>();
        while (reader.nextResult())
        {
            Integer periodId = reader.getInt32(periodIdOrdinal);
            result.add(periodId);
        }
        reader.close();

        return result;
    }

    /**
     * Recomputes the promotion's budget log through a BudgetManager built for that promotion.
     */
    private void modifyBudgetLog(ConsumerPromotion promotion)
        throws Exception
    {
        BudgetManager budgetManager = new BudgetManager(promotion);
        budgetManager.modifyBudgetLog();
    }

    /**
     * Builds and persists one New activity for a day, a period or a whole range. Type and category
     * come from the available type when one is given, else from the definition; the available-type
     * id is set only in the first case. Quantities come from the definition's planned quantity, or
     * are 1 for an available type requiring quantity. Planned cost, definition id and name come
     * only from a definition. The id is left null.
     */
    private void saveAsActivity(ConsumerPromotion consumerPromotion, ConsumerPromotionActivityDefinition activityDefinition, Date startDate, Date endDate, ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeActivityAvailableType, boolean requiresQuantity, Integer periodId) throws Exception
    {
        Integer consumerPromotionTypeActivityAvailableTypeId = null;
        Integer consumerPromotionActivityTypeId = null;
        Integer consumerPromotionActivityCategoryId = null;
        if (consumerPromotionTypeActivityAvailableType == null && activityDefinition != null)
        {
            consumerPromotionActivityTypeId = activityDefinition.getConsumerPromotionActivityTypeId();
            consumerPromotionActivityCategoryId = activityDefinition.getConsumerPromotionActivityCategoryId();
        }
        else if (consumerPromotionTypeActivityAvailableType != null)
        {
            consumerPromotionActivityTypeId = consumerPromotionTypeActivityAvailableType.getConsumerPromotionActivityTypeId();
            consumerPromotionTypeActivityAvailableTypeId = consumerPromotionTypeActivityAvailableType.getConsumerPromotionTypeAvailableActivityTypeId();
            consumerPromotionActivityCategoryId = consumerPromotionTypeActivityAvailableType.getConsumerPromotionActivityCategoryId();
        }

        Integer plannedQuantity = null;
        if (activityDefinition != null)
        {
            plannedQuantity = activityDefinition.getPlannedQuantity();
        }
        else if (consumerPromotionTypeActivityAvailableTypeId != null && requiresQuantity)
        {
            // Example: an available type that requires quantity, with no definition, gets planned
            // quantity 1 and quantity 1, no costs and no name.
            plannedQuantity = 1;
        }

        Integer quantity = null;
        if (activityDefinition != null)
        {
            // Quantity is seeded from the planned quantity, so a definition planning 4 starts both
            // values at 4.
            quantity = activityDefinition.getPlannedQuantity();
        }
        else if (consumerPromotionTypeActivityAvailableTypeId != null && requiresQuantity)
        {
            quantity = 1;
        }

        Integer consumerPromotionActivityDefinitionId = null;
        String name = null;
        BigDecimal plannedCost = null;
        if (activityDefinition != null)
        {
            plannedCost = activityDefinition.getPlannedCost();
            consumerPromotionActivityDefinitionId = activityDefinition.getConsumerPromotionActivityDefinitionId();
            name = activityDefinition.getName();
        }

        // Cost starts equal to planned cost: a definition planning 20 gives a cost of 20 unless
        // the registration mode below clears it.
        BigDecimal cost = plannedCost;

        ConsumerPromotionDefinition promotionDefinition = consumerPromotion.getConsumerPromotionDefinition();
        ConsumerPromotionRegistrationMode promotionTypeRegistrationMode = promotionDefinition != null ? promotionDefinition.getPromotionTypeRegistrationMode() : null;

        if (promotionTypeRegistrationMode != null && promotionTypeRegistrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication))
        {
            // With automatic registration when communication starts, the actual cost is left empty
            // while the planned cost is still copied.
            cost = null;
        }

        ConsumerPromotionActivity consumerPromotionActivity =
                new ConsumerPromotionActivity(
                        null,
                        consumerPromotion,
                        consumerPromotionActivityTypeId,
                        consumerPromotionActivityDefinitionId,
                        startDate, endDate,
                        null,
                        null,
                        plannedQuantity,
                        quantity,
                        plannedCost,
                        cost,
                        consumerPromotionTypeActivityAvailableTypeId,
                        consumerPromotionActivityCategoryId,
                        periodId,
                        name);

        consumerPromotionActivity.setState(EntityState.New);
        consumerPromotionActivity.getAllAttributes();

        if (activityDefinition != null)
            consumerPromotionActivity.mergeAttributes(activityDefinition);

        consumerPromotionActivity.persist();
    }
}
