/*
 * Loads catalog products that may still be added to the current document, then narrows the rows by
 * the client's addressation. getData runs only when the data collection carries a ListProperties
 * DataSource, and otherwise returns null. prepareQueryParameters locates the document through
 * getDocument and fills column, join and where builders, seeded from an optional column-layout
 * hook. It adds the exclusion of entries already on the document, an inventory quantity condition,
 * product scope joins and document definition parts. Only then does it substitute the #columns#,
 * #joins# and #where# placeholders and bind the parameters.
 */
package mobile.touch.repository.product;

import zallatia.common.CSVUtil;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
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
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.service.CheckAddressationManager;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repozytorium listy produktow aktualnih dla realizowanego dokumentu.
 */
public class ProductOutsideInventoryStateRepository extends GenericDataDbRepository
{
    //region Field

    private final static String ProductScopeLineTableAlias = "psl";
    //endregion

    //region Constructor

    /**
     * Konstruktor.
     * @param repositoryIdentity Identyfikator repozytorium.
     */
    public ProductOutsideInventoryStateRepository(RepositoryIdentity repositoryIdentity)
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
    @Override
    public IData getData(
            ClientRequestInfo clientRequestInfo, EntityData dataCollection, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        Data data = null;
        // The DataSource under ListProperties holds the document's current rows; a null collection
        // or a missing source makes getData return null without querying.
        Entity listPropertiesEntity = EntityType.ListProperties.getEntity();
        EntityField dataSourceField = new EntityField(listPropertiesEntity, "DataSource");
        DataSource dataSource = dataCollection == null ? null : (DataSource)dataCollection.getValue(dataSourceField);

        if (dataSource != null)
        {
            // The identity is passed in explicitly and checked for null inside
            // prepareQueryParameters.
            DbExecuteSingleQuery dbExecuteQuery = prepareQueryParameters(this.getIdentity(), clientRequestInfo, dataCollection, sortManager, filterManager);

            if (dbExecuteQuery == null)
                throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));

            DbManager dbManager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = dbManager.getDbConnector();

            // Runs the built query on the connector from the shared DbManager; database errors
            // propagate to the caller.
            DataTable dataTable = dbConnector.executeDataTable(dbExecuteQuery);

            data = new Data(dataTable);

            Document document = getDocument(dataCollection);
            // The client party role id stays null when none of the document entities is found in
            // the collection.
            Integer clientPartyRoleId = document == null ? null : document.getClientPartyRoleId();

            DataTable table = data.getData();

            // Receives the queried table together with the client role and repository identity;
            // its return value is not used, and data is returned as it stands after the call.
            CheckAddressationManager.narrowDataTableToProductInAddressation(clientPartyRoleId, table, this.getIdentity());
        }

        return data;
    }

    //endregion

    //region Private Methods

    private String createTableAlias(int position)
    {
        // Prefix plus scope index; for example, position 2 gives psl2, so each scope join in one
        // query gets its own alias.
        return ProductScopeLineTableAlias + position;
    }

    // Zwraca pierwszy znaleziony dokument: BasicDocument, Document, AvailabilityCheckDocument lub PriceReductionDocument,
    // a gdy żadnego nie ma - null.
    private Document getDocument(EntityData dataCollection)
    {
        Entity basicDocumentEntity = EntityType.BasicDocument.getEntity();
        // Each later lookup runs only when the previous one found nothing, and every result is
        // cast to Document, so a matched element must be a Document.
        Document document = (Document)dataCollection.getFirstElement(basicDocumentEntity);

        if (document == null)
        {
            Entity documentEntity = EntityType.Document.getEntity();
            document = (Document)dataCollection.getFirstElement(documentEntity);

            if (document == null)
            {
                Entity availabilityDocumentCheckEntity = EntityType.AvailabilityCheckDocument.getEntity();
                document = (Document)dataCollection.getFirstElement(availabilityDocumentCheckEntity);

                if (document == null)
                {
                    Entity priceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
                    document = (Document)dataCollection.getFirstElement(priceReductionDocumentEntity);
                }
            }
        }
        return document;
    }

    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity repositoryIdentity, ClientRequestInfo clientRequestInfo, EntityData dataCollection,
                                                        SortManager sortManager, FilterManager filterManager) throws Exception
    {
        DbExecuteSingleQuery singleQuery;
        String parameterizedStringTemplate;

        // The query definition is keyed by this identity's id, so without an identity no query can
        // be found.
        if (repositoryIdentity == null)
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));

        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());

        if (repositoryQuery == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));

        singleQuery = repositoryQuery.asSingleQuery();
        parameterizedStringTemplate = singleQuery.getQueryTemplate();

        QueryHook queryHook = null;

        // Only dynamic queries get a layout hook, and only when the request context names a column
        // layout definition.
        if (repositoryQuery.isDynamic())
        {
            Integer componentColumnLayoutDefinitionId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

            if (componentColumnLayoutDefinitionId != null)
                queryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(componentColumnLayoutDefinitionId);
        }

        StringBuilder columns;
        StringBuilder joins;
        StringBuilder where;

        // Builders start from the hook text, or from empty text, and later steps append to them,
        // so hook parts always come first within each placeholder.
        columns = queryHook == null ? new StringBuilder() : new StringBuilder(queryHook.getColumns());
        joins = queryHook == null ? new StringBuilder() : new StringBuilder(queryHook.getJoinClause());
        where = queryHook == null ? new StringBuilder() : new StringBuilder(queryHook.getWhereClause());

        Document document = getDocument(dataCollection);
        // The document is used here and below without a null check, so the collection must hold
        // one. When the definition allows the same product more than once, no existing rows are
        // excluded and no inventory condition is added.
        boolean isAddingMoreThanOnceProductPositionAllowed = document.getDocumentDefinition().allowProductMultiplication();

        Entity listPropertiesEntity = EntityType.ListProperties.getEntity();
        EntityField dataSourceField = new EntityField(listPropertiesEntity, "DataSource");
        // Read again from the collection, which must therefore be non-null on this path.
        DataSource dataSource = (DataSource)dataCollection.getValue(dataSourceField);

        if (dataSource != null)
        {
            DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

            if (dataRowCollection != null)
            {
                // The column index is resolved once by name and reused for every row.
                int productCatalogEntryIdIndex = dataRowCollection.getColumnIndex("ProductCatalogEntryId");
                List<Integer> productCatalogEntryIdCollecetionFromDocument = new ArrayList<Integer>();

                for (DataRow row : dataRowCollection)
                {
                    // The flag does not change inside the loop, so either every row's
                    // ProductCatalogEntryId is collected or none is.
                    if(!isAddingMoreThanOnceProductPositionAllowed)
                    {
                        Integer productCatalogEntryId = row.getValueAsInt(productCatalogEntryIdIndex);
                        productCatalogEntryIdCollecetionFromDocument.add(productCatalogEntryId);
                    }
                }

                // For example, rows with entries 10 and 12 add "and prdce.ProductCatalogEntryId
                // not in ( ", then CSVUtil's text of the list, then ") ", hiding products already
                // on the document. An empty list adds nothing, so no empty IN list is produced.
                if (!productCatalogEntryIdCollecetionFromDocument.isEmpty())
                {
                    String productCatalogEntryIdCollectionText = CSVUtil.arrayListToString(productCatalogEntryIdCollecetionFromDocument);
                    where.append("and prdce.ProductCatalogEntryId not in ( ");
                    where.append(productCatalogEntryIdCollectionText);
                    where.append(") ");
                }
            }
        }

        boolean anyInventoryPart = false;
        Integer inventoryTypeId = document.getInventoryTypeId();

        // Inventory checks apply only when products cannot repeat and the document has an
        // inventory type.
        boolean ProductHasInventory = !isAddingMoreThanOnceProductPositionAllowed && inventoryTypeId != null;

        if (ProductHasInventory)
        {
            // Inventory type, entity and element ids are written into the SQL text rather than
            // bound as parameters; the join matches each product to the document's inventory.
            joins.append(" left outer join dbo_InventoryQuantityVV _vv on _vv.ProductId = prdce.ProductId and _vv.InventoryTypeId = ");
            joins.append(inventoryTypeId);
            joins.append(" and _vv.InventoryEntityId = " );
            joins.append(document.getInventoryEntityId());
            joins.append(" and _vv.InventoryEntityElementId = ");
            joins.append(document.getInventoryEntityElementId());
            joins.append("\n");
            where.append(" and (_vv.Quantity = 0 or _vv.Quantity is null ");
            // The parenthesis opened above stays open: scope OR branches go inside it and it is
            // closed after the loop, giving for example " and (_vv.Quantity = 0 or _vv.Quantity is
            // null  or psl1.ProductScopeId is null ) ".
            anyInventoryPart = true;
        }

        //region Scope
        List<ProductScope> productScopeList = document.getProductScopeList();

        if (productScopeList != null)
        {
            for (int i = 0; i < productScopeList.size(); i++)
            {
                ProductScope productScope = productScopeList.get(i);

                // OnlyProductsFromTheScope becomes an inner join, so only products listed in that
                // scope remain. AllPositions reads dbo_ProductScopeLine, and any other log mode
                // reads dbo_ProductScopeLineTmp.
                if (productScope.getProductScopeNarrowingMode() == ProductScopeNarrowingMode.OnlyProductsFromTheScope)
                {
                    //inner
                    ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();

                    if (productScopeLogMode == ProductScopeLogMode.AllPositions)
                        joins.append(" inner join dbo_ProductScopeLine ");
                    else
                        joins.append(" inner join dbo_ProductScopeLineTmp ");
                    
                    String tableAlias = createTableAlias(i);
                    joins.append(tableAlias);
                    joins.append(" on ");
                    joins.append(tableAlias);
                    joins.append(".ProductId = prdce.ProductId and ");
                    joins.append(tableAlias);
                    joins.append(".ProductScopeId = ");
                    joins.append(productScope.getProductScopeId());
                    joins.append("\n");
                }
                else if (ProductHasInventory && document.isAddingOutsideScopeAvailable() &&
                        productScope.getProductScopeNarrowingMode() == ProductScopeNarrowingMode.FilterProductsFromTheScope)
                {
                    // Reached only when the inventory parenthesis is open, which keeps the OR
                    // below inside it. The left join plus "or pslN.ProductScopeId is null" lets a
                    // product with a nonzero quantity through when it is not listed in this scope.
                    ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();

                    if (productScopeLogMode == ProductScopeLogMode.AllPositions)
                        joins.append(" left outer join dbo_ProductScopeLine ");
                    else
                        joins.append(" left outer join dbo_ProductScopeLineTmp ");
                    
                    //left outer
                    String tableAlias = createTableAlias(i);
                    joins.append(tableAlias);
                    joins.append(" on ");
                    joins.append(tableAlias);
                    joins.append(".ProductId = prdce.ProductId and ");
                    joins.append(tableAlias);
                    joins.append(".ProductScopeId = ");
                    joins.append(productScope.getProductScopeId());
                    joins.append("\n");
                    where.append(" or ");
                    where.append(tableAlias);
                    //or pslN.ProductScopeId is null
                    where.append(".ProductScopeId is null ");
                }
            }
        }

        // Closes the inventory parenthesis; the flag ensures a closing bracket is added only when
        // one was opened.
        if (anyInventoryPart)
            where.append(") ");
        //endregion

        //region Document Definition
        QueryHook documentAvailableProductDefinitionQueryHook = document.createHookForDocumentAvailableProductDefinition();

        // The definition hook's where text replaces a comment marker in the template, so without a
        // hook the marker stays a plain SQL comment. Its join is appended to the builder, which
        // must happen before #joins# is substituted below.
        if (documentAvailableProductDefinitionQueryHook != null)
        {
            parameterizedStringTemplate = parameterizedStringTemplate.replace("/*#whereDocAvailableDefinition#*/",
            		documentAvailableProductDefinitionQueryHook.getWhereClause());

            joins.append(documentAvailableProductDefinitionQueryHook.getJoinClause());
        }
        //endregion

        // Wstrzykiwanie kolumn, tabel i warunków
        parameterizedStringTemplate = parameterizedStringTemplate.replace("#columns#", columns.toString());
        // String.replace substitutes every occurrence, so a placeholder repeated in the template
        // receives the same text each time.
        parameterizedStringTemplate = parameterizedStringTemplate.replace("#joins#", joins.toString());
        parameterizedStringTemplate = parameterizedStringTemplate.replace("#where#", where.toString());

        // Brak obsługi filtra i sortowania.

        // Obsługa kolekcji w parametrach
        parameterizedStringTemplate = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, dataCollection, parameterizedStringTemplate);

        // Zmiana szablonu zapytania na sparametryzowany
        singleQuery.setQueryTemplate(parameterizedStringTemplate);

        // Dodanie wszystkich parametrów biznesowych
        List<DbParameterSingleValue> dbParametersList = QueryParametersCreator.createParameterList(repositoryQuery, dataCollection);
        // Bound values come from the data collection; the ids written into the joins and where
        // text above are not among them.
        singleQuery.addParameterListWithValue(dbParametersList);

        return singleQuery;
    }

    //endregion

    //endregion
}
