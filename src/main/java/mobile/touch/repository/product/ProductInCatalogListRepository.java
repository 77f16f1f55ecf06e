/*
 * Loads the product-in-catalog list. It fetches the repository's configured SQL query, rewrites
 * its template, binds parameters from the data collection and runs it on the shared database
 * connector. getData times the load and wraps the resulting DataTable in Data, while
 * prepareQueryParameters builds the query. When the data collection holds a consumer promotion
 * type id, the #joins# and #where# placeholders are first expanded with promotion-category joins
 * and an attribute restriction, and each fragment ends with its placeholder again so the
 * column-layout hook step can still fill it. The sort and filter arguments are passed along but
 * not applied.
 */
package mobile.touch.repository.product;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import zallatia.common.FilterManager;
import zallatia.common.Logger;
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
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytorium listy produktów w katalogu.
 */
public class ProductInCatalogListRepository extends GenericDataDbRepository
{
    //region Fields

    private final static Entity ConsumerPromotionObjectCategoryEntity;
    /**
     * Field name under which getConsumerPromotionTypeId reads the promotion type id from the
     * ConsumerPromotionObjectCategory entity in the data collection.
     */
    private final static String ConsumerPromotionTypeIdMapping = "ConsumerPromotionTypeId";
    private final static String SelectAddJoins =
            "left outer join dbo_ConsumerPromotionObjectCategoryProductCatalog cpocpc " +
                        "on cpocpc.ProductCatalogId = prdc.ProductCatalogId " +
                            "and @consumerPromotionTypeId is not null " +

            "left outer join dbo_ConsumerPromotionObjectCategory cpoc " +
                        "on cpoc.ConsumerPromotionObjectCategoryId = cpocpc.ConsumerPromotionObjectCategoryId " +
                            "and cpoc.ProductTypeId = prd.ProductTypeId " +
                            "and @consumerPromotionTypeId is not null " +

            "left outer join dbo_ConsumerPromotionTypeObjectCategory cptoc " +
                        "on cptoc.ConsumerPromotionObjectCategoryId  = cpoc.ConsumerPromotionObjectCategoryId " +
                            "and @consumerPromotionTypeId is not null " +
                            "    and cptoc.ConsumerPromotionTypeId = @consumerPromotionTypeId " +

            "left outer join dbo_Attribute atrb " +
                        "on cptoc.RestrictionAttributeId = atrb.AttributeId " +

            "left outer join dbo_AttributeValuesVV av " +
                        "on av.AttributeId = cptoc.RestrictionAttributeId " +
                            "    and av.EntityId = 82 " +
                            "    and av.EntityElementId = prdce.ProductId " +

            "left outer join dbo_AttributeValuesVVOneFromMany avofm " +
                        "on avofm.AttributeId = cptoc.RestrictionAttributeId " +
                            "    and avofm.EntityId = 82 " +
                            "    and avofm.EntityElementId = prdce.ProductId " +

            "left outer join dbo_AttributeValuesVVManyFromMany avmfm " +
                        "on avmfm.AttributeId = cptoc.RestrictionAttributeId " +
                            "    and avmfm.EntityId = 82 " +
                            "    and avmfm.EntityElementId = prdce.ProductId #joins#";

    private final static String SelectAddWhears =
            "and ( " +
                    "\t@attributeValue is null " +
                    "\tor " +
                    "\t( " +
                    "\t    cptoc.RestrictionAttributeId is null " +
                    "\t    or " +
                    "\t    ( " +
                            "\t\t\t\tcase " +
                                    "\t\t\t\t\t\twhen atrb.AttributeValueTypeId not in (5,6,8,9) then av.Value = @attributeValue " +
                                    "\t\t\t\t\t\twhen atrb.AttributeValueTypeId = 5 then  avofm.Value = @attributeValue " +
                                    "\t\t\t\t\t\twhen atrb.AttributeValueTypeId = 6 then  avmfm.Value = @attributeValue " +
                            "\t\t\t\tend " +
                    "\t    ) " +
                    "\t) " +
                ") #where#";

    //endregion

    //region Static Constructor

    static
    {
        // Resolved once when the class loads, then used as the entity key each time the promotion
        // type id is read.
        ConsumerPromotionObjectCategoryEntity = EntityType.ConsumerPromotionObjectCategory.getEntity();
    }

    //endregion

    //region Constructor

    /**
     * Konstruktor.
     * @param repositoryIdentity Identyfikator repozytorium.
     */
    public ProductInCatalogListRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }

    //endregion

    //region Methods

    //region Public Methods

    /**
     * Pobranie danych.
     * @param clientRequestInfo Informacja o żądaniu klienta.
     * @param dataCollection Lista encji.
     * @param sortManager Informacja o sortowaniu.
     * @param filterManager Informacja o filtrowaniu.
     * @return Encja danych.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public IData getData(
            ClientRequestInfo clientRequestInfo, EntityData dataCollection, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        Data data;
        Long executionTime;
        long beginTime;

        // Start of the timed span, so the logged duration covers query preparation and execution
        // but not the wrapping into Data.
        beginTime = SystemClock.elapsedRealtime();
        DbExecuteSingleQuery dbExecuteQuery = prepareQueryParameters(clientRequestInfo, dataCollection, sortManager, filterManager);

        if (dbExecuteQuery == null)
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();

        // Runs the prepared query on the connector of the shared DbManager; any database error
        // propagates out of getData.
        DataTable dataTable = dbConnector.executeDataTable(dbExecuteQuery);

        executionTime = SystemClock.elapsedRealtime() - beginTime;
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the figure; for
        // example, a start at 1000 ms and an end at 1250 ms logs 250ms.
        Logger.logMessage(Logger.LogType.Debug, String.format("Wczytanie listy produktów w katalogu: %dms", executionTime.intValue()));

        data = new Data(dataTable);
        return data;
    }

    /**
     * Returns null when the collection has no promotion type id. A non-null value must be an
     * Integer, or the cast throws ClassCastException. A null result makes prepareQueryParameters
     * leave the promotion joins and condition out.
     */
    private Integer getConsumerPromotionTypeId(EntityData dataCollection)
    {
        Integer consumerPromotionTypeIdValue;

        consumerPromotionTypeIdValue = null;

        Object consumerPromotionTypeId = dataCollection.getEntityValueFromDataCollection(ConsumerPromotionTypeIdMapping,
                ConsumerPromotionObjectCategoryEntity);

        if (consumerPromotionTypeId != null)
            consumerPromotionTypeIdValue = (Integer)consumerPromotionTypeId;

        return consumerPromotionTypeIdValue;

    }

    //endregion

    //region Private Methods

    private DbExecuteSingleQuery prepareQueryParameters(ClientRequestInfo clientRequestInfo, EntityData dataCollection,
                                                        SortManager sortManager, FilterManager filterManager) throws Exception
    {
        DbExecuteSingleQuery singleQuery;
        String parameterizedStringTemplate;

        RepositoryIdentity repositoryIdentity = this.getIdentity();

        if (repositoryIdentity == null)
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));

        // Looks up the stored query definition by repository id; without one there is nothing to
        // run, so a translated LibraryException is thrown.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());

        if (repositoryQuery == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));

        // The template is edited as a string and written back by setQueryTemplate below, so every
        // placeholder replacement has to happen before that call.
        singleQuery = repositoryQuery.asSingleQuery();
        parameterizedStringTemplate = singleQuery.getQueryTemplate();

        Integer consumerPromotionTypeId = getConsumerPromotionTypeId(dataCollection);

        // The promotion fragments go in before the hook step. Because each fragment re-emits its
        // placeholder, a template with one #joins# ends up with the promotion joins followed by
        // the hook joins.
        if (consumerPromotionTypeId != null)
        {
            parameterizedStringTemplate = parameterizedStringTemplate.replace("#joins#", SelectAddJoins);
            parameterizedStringTemplate = parameterizedStringTemplate.replace("#where#", SelectAddWhears);
        }

        if (repositoryQuery.isDynamic())
        {
            // Only dynamic queries look at the column layout; the layout id from the request
            // context selects the hook that supplies extra columns, joins and where text.
            Integer componentColumnLayoutDefinitionId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (componentColumnLayoutDefinitionId != null)
            {
                QueryHook queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(componentColumnLayoutDefinitionId);

                parameterizedStringTemplate = parameterizedStringTemplate.replace("#columns#", queryHook.getColumns());
                parameterizedStringTemplate = parameterizedStringTemplate.replace("#joins#", queryHook.getJoinClause());
                parameterizedStringTemplate = parameterizedStringTemplate.replace("#where#", queryHook.getWhereClause());
            }
            else
            {
                // Without a layout id, all three placeholders become empty text, so the query runs
                // with no extra columns, joins or conditions.
                parameterizedStringTemplate = parameterizedStringTemplate.replace("#columns#", "").replace("#joins#", "").replace("#where#", "");
            }
        }

        // Brak obsługi filtra i sortowania.

        // Obsługa kolekcji w parametrach
        parameterizedStringTemplate = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, dataCollection, parameterizedStringTemplate);

        // Zmiana szablonu zapytania na sparametryzowany
        singleQuery.setQueryTemplate(parameterizedStringTemplate);

        // Dodanie wszystkich parametrów biznesowych
        List<DbParameterSingleValue> dbParametersList = QueryParametersCreator.createParameterList(repositoryQuery, dataCollection);
        // Values are read from the data collection as the query definition describes; the
        // promotion fragments refer to @consumerPromotionTypeId and @attributeValue, so these have
        // to be among the bound parameters.
        singleQuery.addParameterListWithValue(dbParametersList);

        return singleQuery;
    }

    //endregion

    //endregion
}
