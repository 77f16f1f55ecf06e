/*
 * Fetches the list of incentive systems from the database and can add each row's ranking position
 * for the logged-in user. getData first has prepareQueryParameters build the SQL. That method
 * takes the query template registered for this repository's identity and fills its #columns#,
 * #joins# and #where# placeholders. The fill comes from the layout's query hook and from filters
 * read from the entity data: system kind, type ids, and the types allowed for a party role. The
 * query runs through the connector captured in the constructor. When the UIShowRanking flag is 1,
 * updateRankingValues then edits the fetched rows in place, asking the ranking repository once per
 * flagged row.
 */
package mobile.touch.repository.incentive;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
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
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytorium listy system motywacyjnych.
 */
public class IncentiveSystemListRepository
    extends GenericDataDbRepository
{
    /** Nazwa kolumny dla identyfikatora systemu motywacyjnego */
    private static final String ColumnNameIncentiveDefinitionId = "IncentiveDefinitionId";

    /** Nazwa kolumny dla wartości pozycji rankingu */
    private static final String ColumnNameIncentiveRankingValue = "IncentiveRankingValue";

    /** Nazwa kolumny dla identyfikatora rodzaju systemu motywacyjnego */
    private static final String ColumnNameIncentiveSystemKindId = "IncentiveSystemKindId";

    /** Nazwa kolumny dla parametru z identyfikatorami systemów typów motywacyjnych */
    private static final String ColumnNameIncentiveSystemTypeIds = "IncentiveSystemTypeIds";

    /** Nazwa kolumny dla identyfikatora wiersza */
    private static final String ColumnNameRowId = "RowId";

    /** Nazwa kolumny dla parametru informującego czy pozycja w rankingu ma być wyznaczona */
    private static final String ColumnNameShowRanking = "ShowRanking";

    /** Nazwa kolumny dla identyfikatora okresu czasowego */
    private static final String ColumnNameTimePeriodId = "TimePeriodId";

    /** Referencja do obiektu bazodanowego wykonującego operacje CRUD */
    private final IDbConnector _dbConnector;

    /**
     * Konstruktor z parametrami.
     *
     * @param repositoryIdentity Identyfikator repozytorium.
     * @throws Exception Wyjątek podczas tworzenia repozytorium.
     */
    public IncentiveSystemListRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);

        // The connector comes from the shared DataBaseManager singleton once, at construction, and
        // every later getData call on this instance reuses it.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        _dbConnector = dbManager.getDbConnector();
    }

    /**
     * Pobranie listy systemów motywacynych z bazy danych danych.
     *
     * @param clientRequestInfo Informacja o żądaniu z klienta.
     * @param entityData Wartości parametrów biznesowych.
     * @return Pobrane dane.
     * @throws Exception Wyjątek podczas pobierania danych.
     */
    @Override
    public IData getData(final ClientRequestInfo clientRequestInfo, final EntityData entityData)
        throws Exception
    {
        // Delegates with no sort or filter manager, so both calls share one query-building and
        // ranking path.
        return this.getData(clientRequestInfo, entityData, null, null);
    }

    /**
     * Pobranie listy systemów motywacynych z bazy danych danych.
     *
     * @param clientRequestInfo Informacja o żądaniu z klienta.
     * @param entityData Wartości parametrów biznesowych.
     * @param sortManager Manager sortowania.
     * @param filterManager Manager filtrowania.
     * @return Pobrane dane.
     * @throws Exception Wyjątek podczas pobierania danych.
     */
    @Override
    public IData getData(final ClientRequestInfo clientRequestInfo, final EntityData entityData,
        final SortManager sortManager, final FilterManager filterManager)
        throws Exception
    {
        // The query is built from this repository's own identity, so the registered template
        // decides the base columns and tables.
        DbExecuteSingleQuery preparedQuery =
            this.prepareQueryParameters(
                this.getIdentity(),
                clientRequestInfo,
                entityData,
                sortManager,
                filterManager);

        if (preparedQuery == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                "35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        // The whole result is loaded into a DataTable, and Data wraps it so rows can be edited
        // before they are returned.
        DataTable queryResultDataTable = _dbConnector.executeDataTable(preparedQuery);

        Data queryResultData = new Data(queryResultDataTable);

        // The flag is read from the IncentiveDefinition entity and cast to Integer. Only the value
        // 1 turns ranking on; null or any other value returns the rows as fetched.
        Integer recognizeRanking = (Integer) entityData.getValue(
            EntityType.IncentiveDefinition.getEntity(),
            "UIShowRanking");

        if (recognizeRanking != null && recognizeRanking == 1)
        {
            DataRowCollection rows = queryResultData.getData().getRows();
            // The rows belong to queryResultData, so filling them in place puts the ranking
            // positions into the returned object.
            updateRankingValues(rows);
        }

        return queryResultData;
    }

    /**
     * Pobranie zapytania oraz jego parametrów.
     *
     * @param identity Identyfikator repozytorium.
     * @param clientRequestInfo Informacja o żądaniu z klienta.
     * @param entityData Obiekt zawierający parametry biznesowe.
     * @param sortManager Manager sortowania.
     * @param filterManager Manager filtrowania.
     * @return Skontruowane zapytanie.
     * @throws Exception Wyjątek podczas konstruowania zapytania.
     */
    private DbExecuteSingleQuery prepareQueryParameters(final RepositoryIdentity identity,
        final ClientRequestInfo clientRequestInfo, final EntityData entityData,
        final SortManager sortManager, final FilterManager filterManager)
        throws Exception
    {
        // Without an identity there is no id to look up a query template with.
        if (identity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                "3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.",
                ContextType.Error));
        }

        // The query definition is looked up in the global registry by repository id; a missing
        // entry is reported just below.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance()
            .getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (repositoryQuery == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                "168b957c-80b7-4345-aefd-8030cfc2759b",
                "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
        // The template text still holds the #columns#, #joins# and #where# placeholders, which are
        // replaced further down.
        String queryStr = query.getQueryTemplate();

        StringBuilder columns = new StringBuilder("");
        StringBuilder joins = new StringBuilder("");
        StringBuilder where = new StringBuilder("");

        // Only dynamic queries get extra fragments, taken from the query hook of the request's
        // column layout. Without a layout id, or for static queries, all three builders stay empty
        // and the placeholders are simply removed.
        if (repositoryQuery.isDynamic())
        {
            Integer componentColumnLayoutDefinitionId =
                clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (componentColumnLayoutDefinitionId != null)
            {
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(componentColumnLayoutDefinitionId);

                // The hook's where fragment goes in first, and every filter appended below begins
                // with "and". The filters therefore depend on #where# standing after an existing
                // condition in the template.
                columns.append(queryHook.getColumns());
                joins.append(queryHook.getJoinClause());
                where.append(queryHook.getWhereClause());
            }
        }

        Integer incentiveSystemKindId =
            (Integer) entityData.getValue(EntityType.IncentiveSystemKind.getEntity(), ColumnNameIncentiveSystemKindId);
        // -1 means no kind filter. For example, kind 3 appends "and isk.IncentiveSystemKindId =
        // 3".
        if (incentiveSystemKindId != null && incentiveSystemKindId != -1)
        {
            where.append("\n and isk.IncentiveSystemKindId = ");
            where.append(incentiveSystemKindId);
        }

        // For example, "1, 2,5" passes the pattern and becomes "in (1, 2,5)". "-1", an empty value
        // or any text outside the pattern adds no type condition.
        String incentiveSystemTypeIds =
            (String) entityData.getValue(EntityType.IncentiveSystemType.getEntity(), ColumnNameIncentiveSystemTypeIds);
        // Lista identyfikatorów trafia wprost do zapytania, więc przyjmowane są tylko liczby rozdzielone przecinkami
        if (incentiveSystemTypeIds != null && !incentiveSystemTypeIds.isEmpty() && incentiveSystemTypeIds.compareTo("-1") != 0
            && incentiveSystemTypeIds.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*"))
        {
            where.append("\n and ist.IncentiveSystemTypeId in (");
            where.append(incentiveSystemTypeIds);
            where.append(")");
        }

        Entity partyRole = EntityType.PartyRole.getEntity();
        Integer partyRoleId = (Integer) entityData.getValue(partyRole, "Id");
        // A party role id limits the list to the system types that IncentiveSystemTypeRepository
        // reports as valid for that role. This condition is added on top of any type-id filter
        // above.
        if (partyRoleId != null)
        {
            // The cast assumes the factory returns this concrete repository for the
            // IncentiveSystemType entity.
            IncentiveSystemTypeRepository incentiveSystemTypeRepository =
                (IncentiveSystemTypeRepository) RepositoryFactory.getInstance().getEntityRepository(
                    EntityType.IncentiveSystemType.getValue());

            List<Integer> listOfSystemTypes =
                incentiveSystemTypeRepository.getListOfValidSystemTypeForParameter(partyRoleId);

            // With no valid types, "1 = 0" makes the query return no rows instead of producing an
            // empty "in ()".
            if (listOfSystemTypes == null || listOfSystemTypes.isEmpty())
            {
                where.append("\n and 1 = 0 ");
            }
            else
            {
                StringBuilder systemTypesForHierarchy = new StringBuilder("\n and ist.IncentiveSystemTypeId in (");
                // The id list becomes the text inside "in (...)", such as types 2 and 7 turning
                // into a two-value list.
                systemTypesForHierarchy.append((CSVUtil.arrayListToString(listOfSystemTypes)));
                systemTypesForHierarchy.append(") ");
                where.append(systemTypesForHierarchy);
            }
        }

        // Replacing with an empty builder removes the placeholder, so the template always ends up
        // free of these markers.
        queryStr = queryStr.replace("#columns#", columns.toString());
        queryStr = queryStr.replace("#joins#", joins.toString());
        queryStr = queryStr.replace("#where#", where.toString());

        // Collection parameters are expanded into the text only after the placeholders are filled.
        // The scalar business parameters are then attached as bound values, not pasted into the
        // text.
        queryStr = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, entityData, queryStr);

        // String.replace returns new strings, so the finished text has to be stored back on the
        // query object.
        query.setQueryTemplate(queryStr);

        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(repositoryQuery, entityData);
        query.addParameterListWithValue(businessParameters);

        return query;
    }

    /**
     * Uzupełnienie kolumny rankingu wartościami.
     *
     * @param rows Kolekcja wierszy do uzupełnienia.
     * @throws Exception Wyjątek podczas uzupełnienia.
     */
    private void updateRankingValues(final DataRowCollection rows)
        throws Exception
    {
        // One ranking repository serves every row of this call.
        IncentiveRankingListExtensionRepository repo =
            new IncentiveRankingListExtensionRepository(new RepositoryIdentity(Repository.IncentiveRankingListRepository.getValue()));

        // Rankings are always computed for the logged-in user, whatever party role filtered the
        // list.
        int userPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        // Column positions are resolved once before the loop and used for every row.
        int incentiveDefinitionIdIdx = rows.getColumnIndex(ColumnNameIncentiveDefinitionId);
        int timePeriodIdIdx = rows.getColumnIndex(ColumnNameTimePeriodId);
        int incentiveRankingValueIdx = rows.getColumnIndex(ColumnNameIncentiveRankingValue);
        int showRankingIdx = rows.getColumnIndex(ColumnNameShowRanking);

        for (DataRow row : rows)
        {
            Integer showRanking = row.getValueAsInt(showRankingIdx);
            // Only rows with a non-zero ShowRanking cause a ranking query; the others keep the
            // IncentiveRankingValue they were fetched with.
            if (showRanking != null && showRanking != 0)
            {
                Integer incentiveDefinitionId = row.getValueAsInt(incentiveDefinitionIdIdx);
                Integer timePeriodId = row.getValueAsInt(timePeriodIdIdx);

                EntityData rankingEntityData = IncentiveRankingListExtensionRepository.createEntityData(
                    incentiveDefinitionId, 0, userPartyRoleId, timePeriodId);

                // This runs one ranking query per flagged row, so the cost grows with the number
                // of such rows.
                IData rankingData = repo.getRepositoryData(rankingEntityData, true);

                DataRowCollection rankingRows = rankingData.getData().getRows();
                // When the ranking is empty the row is left unchanged. Otherwise the RowId of the
                // first ranking row becomes the value; for example, RowId 4 sets
                // IncentiveRankingValue to 4.
                if (!rankingRows.isEmpty())
                {
                    int rowIdIdx = rankingRows.getColumnIndex(ColumnNameRowId);
                    Integer rankingPos = rankingRows.get(0).getValueAsInt(rowIdIdx);
                    row.setValue(incentiveRankingValueIdx, rankingPos);
                }
            }
        }
    }
}
