/*
 * Loads the consumer promotion list for a screen. It takes the query stored for this repository
 * and fills its #columns#, #joins# and #where# placeholders from the promotion types of the
 * current offer presentation and from an optional query hook. It then binds the parameters and
 * runs the query through the shared database connector. The resulting table is post-processed in
 * two passes over the same rows: setConsumerPromotionAward recolours rows whose end date is near,
 * and the main loop removes rows not addressed to the current party role and historical rows
 * outside their type's visibility window. Only the five-argument getData does the work; the other
 * overloads pass nulls to it.
 */
package mobile.touch.domain.entity.consumerpromotion;

import android.support.annotation.Nullable;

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
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ConsumerPromotionListRepository
     extends GenericDataDbRepository
{

    /**
     * Key of the entity data collection that supplies the promotion type ids when no offer
     * presentation definition can be found.
     */
    private static final String CONSUMER_PROMOTION_TYPES_COLLECTION = "ConsumerPromotionTypesCollection";

    public ConsumerPromotionListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        return getData(clientInformation, entityData, null, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
                         FilterManager filterManager)
            throws Exception
    {
        return getData(clientInformation, entityData, orders, filterManager, null);
    }

    /**
     * Builds and runs the query, then filters its rows in place. The queryHook argument is used
     * only when the request context carries no column layout definition id. Throws
     * LibraryException with a translated message when no query is registered for this repository's
     * identity id.
     */
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
            FilterManager filterManager, @Nullable QueryHook queryHook)
            throws Exception
    {
        // Queries are looked up by the id of this repository's identity, so each repository
        // instance has one query template.
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(getIdentity().getId());
        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("abfcedeb-1eec-4a70-b08b-293af9fd7b3a",
                    "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();

        String queryStr = dbQuery.getQueryTemplate();

        // The integer value of an application parameter scoped to the ConsumerPromotionType entity
        // is bound as @DayCountToColor, so the query template can refer to it.
        IAppParameterValue appParameterValue = AppParameterValueManager.getInstance()
                .getAppParameterValue(666,
                        EntityType.ConsumerPromotionType.getValue(), 1);

        Integer valueAsInt = appParameterValue.getValueAsInt();
        List<DbParameterSingleValue> timeToColorParameterValue = new ArrayList<DbParameterSingleValue>();
        timeToColorParameterValue.add(new DbParameterSingleValue("@DayCountToColor", DbType.Integer, valueAsInt));
        dbQuery.addParameterListWithValue(timeToColorParameterValue);

        // Party role id from the request data; when it is null the addressation check below is
        // skipped and every row passes it.
        Integer clientContext = (Integer) entityData.getValue(EntityType.PartyRole.getEntity(), "Id");
        // The type filter comes from an OfferPresentationDefinition in the entity data, else from
        // the definition of an OfferPresentation, else from the ConsumerPromotionTypesCollection
        // data collection.
        OfferPresentationDefinition offerPresentationDefinition =
                (OfferPresentationDefinition) entityData.getFirstElement(new Entity(EntityType.OfferPresentationDefinition.getValue()));
        if (offerPresentationDefinition == null)
        {
            OfferPresentation offerPresentation =
                    (OfferPresentation) entityData.getFirstElement(EntityType.OfferPresentation.getEntity());

            if (offerPresentation != null)
            {
                offerPresentationDefinition = offerPresentation.getOfferPresentationDefinition();
            }

        }

        String consumerPromotionTypeIds;
        if (offerPresentationDefinition != null)
        {
            consumerPromotionTypeIds = offerPresentationDefinition.getConsumerPromotionTypeIds();
        }
        else
        {
            consumerPromotionTypeIds =
                    (String)entityData.getEntityValueFromDataCollection(CONSUMER_PROMOTION_TYPES_COLLECTION,
                            EntityType.ConsumerPromotionDefinition.getEntity());
        }

        StringBuilder whereClause = new StringBuilder();

        // The ids string is inserted verbatim inside in (...), so "3,7" yields "and
        // cpd.ConsumerPromotionTypeId in (3,7) "; a null value adds no type condition at all.
        if (consumerPromotionTypeIds != null)
        {
            whereClause.append("\n");
            whereClause.append("and cpd.ConsumerPromotionTypeId in (");
            whereClause.append(consumerPromotionTypeIds);
            whereClause.append(") ");
        }

        // Only dynamic queries have #columns# and #joins# filled. A hook found by layout
        // definition id takes precedence over the queryHook argument, and with no hook both
        // placeholders are blanked.
        if (query.isDynamic())
        {
            Integer sourceId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();

            QueryHook queryHookInternal = null;
            if (sourceId != null)
            {
                queryHookInternal = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId);
            }
            else if (queryHook != null)
            {
                queryHookInternal = queryHook;
            }


            if (queryHookInternal != null)
            {
                queryStr = queryStr.replace("#columns#", queryHookInternal.getColumns());
    
                queryStr = queryStr.replace("#joins#", queryHookInternal.getJoinClause());
    
                // The hook's where clause is appended directly after any type condition, with no
                // separator added between them.
                whereClause.append(queryHookInternal.getWhereClause());
            }
            else
            {
                queryStr = queryStr.replace("#columns#", "");
                queryStr = queryStr.replace("#joins#", "");
            }
        }

        if (whereClause != null)
        {
            // The builder holds the type condition and the hook's where clause; it is empty when
            // neither was added.
            queryStr = queryStr.replace("#where#", whereClause);
        }
        else
        {
            queryStr = queryStr.replace("#where#", "");
        }

        // Collection parameters are expanded into the text before the template is stored back. The
        // business parameters from the entity data are then bound alongside @DayCountToColor.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);

        dbQuery.setQueryTemplate(queryStr);

        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);

        dbQuery.addParameterListWithValue(businessParameters);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        DataTable dataTable = dbConnector.executeDataTable(dbQuery);

        Data data = new Data(dataTable);

        // Colouring runs over every fetched row before the filter loop below removes any.
        setConsumerPromotionAward(data.getData());

        if (data.getData().getRows() != null)
        {
            // Caches each promotion type's visible-days setting, so ConsumerPromotionType.find
            // runs once per type it finds. Types it does not find are not cached and are looked up
            // again for each row.
            Map<Integer, Integer> historicalDayAgoMap = new HashMap<Integer, Integer>();
            TaskPartyList taskPartyList = new TaskPartyList(null);

            Iterator<DataRow> rowsIterator = data.getData().getRows().iterator();

            // Column indexes are resolved once by name, so the query's result must contain these
            // four columns.
            int actionDefinitionAvailabilityIdColumnIndex = data.getData().getColumns().getColumnIndex("ActionDefinitionAvailabilityId");
            int isHistoricalColumnIndex = data.getData().getColumns().getColumnIndex("IsHistorical");
            int consumerPromotionTypeIdColumnIndex = data.getData().getColumns().getColumnIndex("ConsumerPromotionTypeId");
            int dateEndColumnIndex = data.getData().getColumns().getColumnIndex("DateEnd");

            // Today with hours, minutes and seconds zeroed is the reference point for counting
            // days since a promotion ended.
            Date nowDate = new Date();
            nowDate.setHours(0);
            nowDate.setMinutes(0);
            nowDate.setSeconds(0);

            while (rowsIterator.hasNext())
            {
                DataRow row = rowsIterator.next();

                boolean isCorrect = true;

                if (clientContext != null)
                {
                    isCorrect = taskPartyList.checkAddressation(
                            row.getValueAsInt(actionDefinitionAvailabilityIdColumnIndex), clientContext);
                }

                if (isCorrect)
                {
                    Integer isHistorical = row.getValueAsInt(isHistoricalColumnIndex);

                    // Only rows with IsHistorical equal to 1 are tested further; any other
                    // addressed row is kept.
                    if (isHistorical.equals(1))
                    {
                        Date dateEnd = row.getValueAsDate(dateEndColumnIndex);
                        // Whole days since the end, truncated by integer division: a DateEnd four
                        // days before the reference gives 4, and three and a half days gives 3.
                        long dayCount = ((nowDate.getTime() - dateEnd.getTime()) / 86400000L);

                        int historicalDayAgo = 0;

                        Integer consumerPromotionTypeId = row.getValueAsInt(consumerPromotionTypeIdColumnIndex);

                        if (historicalDayAgoMap.containsKey(consumerPromotionTypeId))
                        {
                            historicalDayAgo = historicalDayAgoMap.get(consumerPromotionTypeId);
                        }
                        else
                        {
                            ConsumerPromotionType consumerPromotionType =
                                    ConsumerPromotionType.find(consumerPromotionTypeId);

                            if (consumerPromotionType != null)
                            {
                                historicalDayAgo = consumerPromotionType.getNumberDaysVisibilityEndedPromotion();
                                historicalDayAgoMap.put(consumerPromotionTypeId, historicalDayAgo);
                            }
                        }

                        // A historical row stays only if its type has a positive window that
                        // covers the days since it ended. With a window of 5, an end 4 days ago is
                        // kept and one 6 days ago is removed; a window of 0 or an unknown type
                        // removes it.
                        if (historicalDayAgo > 0 && dayCount <= historicalDayAgo)
                        {
                            isCorrect = true;
                        }
                        else
                        {
                            isCorrect = false;
                        }
                    }
                }

                if (!isCorrect)
                {
                    // Removal goes through the iterator, so the table's row collection shrinks
                    // while it is being walked.
                    rowsIterator.remove();
                }
            }

            return data;
        }

        return data;
    }

    // Sets the text colour of promotions whose end date falls within the configured number of days
    private void setConsumerPromotionAward(DataTable dataTable)
            throws Exception
    {
        // Caches the days-before-award setting per promotion type, so the application parameter is
        // read once per type within one call.
        Map<Integer, Integer> dayToColorMap = new HashMap<Integer, Integer>();

        DataRowCollection rows = dataTable.getRows();

        int ConsumerPromotionTypeIdIndex = rows.getColumnIndex("ConsumerPromotionTypeId");
        int TextColorIndex = rows.getColumnIndex("TextColor");
        int DateEndIndex = rows.getColumnIndex("DateEnd");

        Iterator<DataRow> rowsIterator = rows.iterator();

        Date today = new Date();
        today.setHours(0);
        today.setMinutes(0);
        today.setSeconds(0);
        while (rowsIterator.hasNext())
        {
            DataRow row = rowsIterator.next();
            Integer consumerPromotionTypeId = row.getValueAsInt(ConsumerPromotionTypeIdIndex);
            Date dateEnd = row.getValueAsDate(DateEndIndex);
            if (dateEnd != null)
            {
                // The row's end date is truncated the same way as today, so their difference
                // counts whole days.
                dateEnd.setHours(0);
                dateEnd.setMinutes(0);
                dateEnd.setSeconds(0);

                // Adding 1000 ms keeps a difference that falls just short of a whole day from
                // truncating to one day less. An end two days after today gives (172800000 + 1000)
                // / 86400000 = 2.
                Integer dayCountToEnd = (int) ((dateEnd.getTime() - today.getTime() + 1000) / 86400000L);

                Integer daysBeforeAward = dayToColorMap.get(consumerPromotionTypeId);
                if (daysBeforeAward == null)
                {
                    IAppParameterValue appParameterValue = AppParameterValueManager.getInstance()
                            .getAppParameterValue(175,
                                    consumerPromotionTypeId);
                    Integer days = appParameterValue.getValueAsInt();
                    // A missing setting becomes -1, and no row with an end after today can then
                    // qualify, because its day count is at least 0.
                    daysBeforeAward = (days == null) ? -1 : days;
                    dayToColorMap.put(consumerPromotionTypeId, daysBeforeAward);
                }

                // Colours only rows whose end lies after today and within the window. With a
                // setting of 3, ends 1 to 3 days ahead are coloured, while an end 4 days ahead or
                // one not after today is left unchanged.
                if (dayCountToEnd <= daysBeforeAward && dateEnd.after(today))
                {
                    row.setValue(TextColorIndex, -1896664);
                }
            }
        }
    }
}
