/*
 * Builds and runs the product catalogue query for a price reduction document. getData asks
 * prepareQueryParameters for a query, and that method fills the repository template's #columns#,
 * #joins# and #orders# markers. The fragments come from the product scope hook, the document's
 * available-product hook, the dynamic column hook, an optional consumer promotion join and the
 * budget hook. createHookForProductScope walks the product scopes found in the entity data and
 * gives each one a numbered alias. Through those aliases it emits scope line joins, unit marker
 * subqueries and CASE expressions, using updateColumnValue and finishColumnQueries. After the
 * query runs, getData narrows the rows by addressation and, when a document exists, by listing,
 * default unit and budget.
 */
package mobile.touch.repository.document.pricereduction;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.BaseDocumentProductListRepository;
import mobile.touch.service.CheckAddressationManager;

import neon.core.DynamicColumnsManager;
import neon.core.QueryHook;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Klasa Repozytorium dla dokumentu przeceny prezentująca kartotekę produktów.
 */
public class PriceReductionDocumentProductListRepository
        extends BaseDocumentProductListRepository
{
    /**
     * Fallback entity for getDocument, and the entity under which the ProductScopeList value is
     * read from the entity data.
     */
    private final static Entity DocumentEntity = EntityType.Document.getEntity();

    /**
     * Entity that getDocument checks first, so a price reduction document takes precedence over a
     * generic document.
     */
    private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();

    /**
     * Join template whose #joinKind#, #tableName# and #tableAlias# markers are replaced textually,
     * and which ends in "= " so that callers append the numeric scope id. The fragment refers to
     * the alias prd, so the repository query template must define it. Example: alias psl0, id 15
     * and inner join give "JOIN <table> psl0 ON prd.ProductId = psl0.ProductId AND
     * psl0.ProductScopeId = 15".
     */
    private static final String JoinLineQueryPattern =
            "#joinKind# #tableName# #tableAlias# ON prd.ProductId = #tableAlias#.ProductId " +
            "AND #tableAlias#.ProductScopeId = ";

    /**
     * The three mapping names below are emitted by createColumnList as constant NULL columns, so
     * the result always carries them.
     */
    private static final String BackgroundColorColumnMapping = "BackgroundColor";

    private static final String FontColorColumnMapping = "FontColor";

    private static final String MentionIconIdColumnMapping = "MentionIconId";

    /**
     * Key under which the document's list of ProductScope objects is stored in the entity data.
     */
    private static final String ProductScopeListEntityFieldMapping = "ProductScopeList";

    /**
     * Prefix for the main scope line join; createTableAlias appends the scope's list index, giving
     * psl0, psl1 and so on.
     */
    private static final String ProductScopeLineTableAlias = "psl";

    /**
     * Prefix for the extra join added for scheduled scopes; the list index is appended, giving
     * pslt0, pslt1 and so on.
     */
    private static final String ProductScopeLineTmpTableAlias = "pslt";

    /**
     * Indexed directly by the log mode value, so that value must be 0, 1 or 2; any other value
     * throws ArrayIndexOutOfBoundsException in appendJoinClause. Index 1 is also used
     * unconditionally by appendTmpTableJoinClause.
     */
    private static final String[] ProductScopeLineTableByLogMode = { "", "dbo_ProductScopeLineTmp", "dbo_ProductScopeLine" };

    /**
     * The identity passed here is what prepareQueryParameters later uses to look up the query
     * template.
     */
    public PriceReductionDocumentProductListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    /**
     * Convenience overload that runs the full query with no sort manager and no filter manager.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
            throws Exception
    {
        return this.getData(clientRequestInfo, entityData, null, null);
    }

    /**
     * Builds the query, executes it on the shared database connector and wraps the table in Data.
     * It then applies the post-query narrowing steps to that table before returning it.
     */
    @Override
    @SuppressLint("DefaultLocale")
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager,
            FilterManager filterManager)
            throws Exception
    {
        // Start of the debug timing that is logged once the table has been read, before any
        // narrowing runs.
        long beginTime = SystemClock.elapsedRealtime();

        DbExecuteSingleQuery query = prepareQueryParameters(this.getIdentity(), clientRequestInfo, entityData,
                sortManager, filterManager);

        // A missing query is turned into a translated LibraryException, so callers never receive a
        // null result.
        if (query == null)
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7",
                    "Nie powiodło się tworzenie zapytania.", ContextType.Error));

        DbManager manager = DataBaseManager.getInstance().getDbManager();

        // The same connector is passed later to findDefaultUnitWhereUnavailable, so the follow-up
        // lookups use the connection that loaded the list.
        IDbConnector dbConnector = manager.getDbConnector();
        DataTable dataTable = dbConnector.executeDataTable(query);

        Data result = new Data(dataTable);

        // Elapsed milliseconds covering query preparation and execution only; the narrowing steps
        // below are not included.
        Long executionTime = SystemClock.elapsedRealtime() - beginTime;

        Logger.logMessage(Logger.LogType.Debug,
                String.format("Wczytanie listy produktów dla dokumentu przeceny: %dms", executionTime.intValue()));

        // Looks up the price reduction document first and then a generic document; either may be
        // absent.
        Document document = this.getDocument(entityData);
        Integer clientPartyRoleId = document == null ? null : document.getClientPartyRoleId();
        // Addressation narrowing runs even without a document, and in that case it receives a null
        // client party role id.
        CheckAddressationManager.narrowDataTableToProductInAddressation(clientPartyRoleId, result.getData(), this.getIdentity());

        // The listing, default unit and budget steps need the document, so they run only when one
        // is found, in this order, on the table held by result.
        if (document != null)
        {
            this.narrowDataTableToProductInListing(document, result.getData());
            this.findDefaultUnitWhereUnavailable(document, result.getData(), dbConnector);
            this.narrowDataTableToProductWithBudget(document, result.getData());
        }

        return result;
    }

    /**
     * Appends one scope line join. Scopes in OnlyProductsFromTheScope mode get an inner JOIN,
     * which drops products missing from the scope. Every other mode gets a LEFT OUTER JOIN, which
     * keeps all products and leaves the alias's columns null where the product is not in the
     * scope.
     */
    private void appendJoinClause(StringBuilder builder,
            ProductScopeNarrowingMode productScopeNarrowingMode,
            Integer productScopeLogModeId,
            int productScopeId, String tableAlias)
    {
        String joinKind =
                productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope) ? "JOIN" : "LEFT OUTER JOIN";
        // The scope's log mode value selects which line table is joined.
        String tableName = PriceReductionDocumentProductListRepository.ProductScopeLineTableByLogMode[productScopeLogModeId];

        String joinClause = PriceReductionDocumentProductListRepository.JoinLineQueryPattern
                .replace("#joinKind#", joinKind)
                .replace("#tableName#", tableName).replace("#tableAlias#", tableAlias);

        // The leading newline keeps consecutive joins on separate lines, and the scope id
        // completes the pattern's trailing "ProductScopeId = ".
        builder.append("\n ");
        builder.append(joinClause);
        builder.append(productScopeId);
    }

    /**
     * Joins dbo_ProductScopeObject as pso on the first non-null ProductScopeObjectId across every
     * scope alias, taken in list order. With no aliases the condition is null, StringBuilder
     * writes the text null, and the comparison matches no row, so pso stays empty.
     */
    private void appendProductScopeObjectJoin(List<String> productScopesAliases, StringBuilder joinClauseBuilder)
    {
        String condition = this.createProductScopeObjectIdCondition(productScopesAliases);

        joinClauseBuilder.append("\n left outer join dbo_ProductScopeObject pso on ");
        joinClauseBuilder.append("pso.ProductScopeObjectId = ");
        joinClauseBuilder.append(condition);
        joinClauseBuilder.append(" \n");
    }

    /**
     * Adds the extra join for scheduled scopes. It is always a LEFT OUTER JOIN on the table at
     * index 1 of the log mode table, so that products stay in the list whether or not they have a
     * row there.
     */
    private void appendTmpTableJoinClause(StringBuilder builder, int productScopeId, String tableAlias)
    {
        String joinClause =
                PriceReductionDocumentProductListRepository.JoinLineQueryPattern.replace("#joinKind#", "LEFT OUTER JOIN")
                        .replace("#tableName#", PriceReductionDocumentProductListRepository.ProductScopeLineTableByLogMode[1])
                        .replace("#tableAlias#", tableAlias);

        builder.append("\n ");
        builder.append(joinClause);
        builder.append(productScopeId);
    }

    /**
     * Insertion order matters because the hook lists columns in map order: IsListing,
     * ProductScopeIds and the three NULL placeholders come first. Per-scope-type dynamic columns
     * and PsoSequence are added after them. productScopeIdsColumns is null when no scope alias
     * exists.
     */
    private LinkedHashMap<String, String> createColumnList(String isListingColumnValue, String productScopeIdsColumns)
    {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        result.put("IsListing", isListingColumnValue);
        result.put("ProductScopeIds", productScopeIdsColumns);
        result.put(FontColorColumnMapping, "NULL");
        result.put(BackgroundColorColumnMapping, "NULL");
        result.put(MentionIconIdColumnMapping, "NULL");

        return result;
    }

    /**
     * Walks the scopes, recording joins, the IsListing expression, per-scope-type columns and
     * which scope type drives default unit, unit availability and sequence. It then adds the pso
     * join, the ua6 and ua6_a unit marker subqueries and the optional sequence join. All of this
     * is returned as one QueryHook, even when checkScopes is false and the loop is skipped.
     */
    private QueryHook createHookForProductScope(List<ProductScope> productScopeCollection,
                                                boolean checkScopes,
                                                List<Integer> productScopeTypeIdInColumnLayout)
    {
        StringBuilder joinClauseBuilder = new StringBuilder();
        // No where clause is produced; scope filtering happens only through inner joins.
        String whereClause = null;

        // Collects the OR-ed conditions of FilterProductsFromTheScope scopes, which
        // finishColumnQueries turns into the IsListing value.
        StringBuilder isListingColumnBuilder = new StringBuilder("");
        boolean isListingColumnBuilderInitiated = false;

        // Builders and started flags keyed by scope type id. A type shown in the column layout
        // gets one CASE expression, even when several scopes share that type.
        int productScopyDynamicColumnCount = productScopeTypeIdInColumnLayout.size();
        SparseArray<StringBuilder> scopeTypeColumnBuilderCollection = new SparseArray<StringBuilder>(
                productScopyDynamicColumnCount);
        SparseBooleanArray scopeTypeColumnBuilderInitiatedCollection = new SparseBooleanArray(productScopyDynamicColumnCount);

        SparseArray<StringBuilder> scopeTypeTmpColumnBuilderCollection = new SparseArray<StringBuilder>(
                productScopyDynamicColumnCount);
        SparseBooleanArray scopeTypeTmpColumnBuilderInitiatedCollection = new SparseBooleanArray(
                productScopyDynamicColumnCount);

        // Scope types that actually received a column; only these are finished and added as
        // dynamic columns after the loop.
        Set<Integer> validScopeType = new HashSet<Integer>();

        // Every joined alias in join order, main and extra. This order fixes the precedence in the
        // pso coalesce and the order of ids in ProductScopeIds.
        List<String> productScopeAliasesList = new ArrayList<String>();

        StringBuilder isListingTmpColumnBuilder = new StringBuilder("");
        boolean isListingTmpColumnBuilderInitiated = false;

        // For default unit, unit availability and sequence, the loop keeps the scope with the
        // lowest scope type id, together with that scope's tmp alias.
        Integer unitDefaultProductScopeTypeId = null;
        String unitDefaultTmpLineAlias = null;

        Integer unitAvailabilityProductScopeTypeId = null;
        String unitAvailabilityTmpLineAlias = null;

        Integer sequenceProductScopeTypeId = null;
        String sequenceTmpLineAlias = null;

        // Callers pass false when the entity data holds no scope list, which also keeps the loop
        // from touching a null collection.
        if (checkScopes)
        {
            for (int i = 0; i < productScopeCollection.size(); i++)
            {
                ProductScope scope = productScopeCollection.get(i);

                ProductScopeNarrowingMode productScopeNarrowingMode = scope.getProductScopeNarrowingMode();
                ProductScopeLogMode productScopeLogMode = scope.getProductScopeLogMode();

                ProductScopeType scopeType = scope.getProductScopeType();

                int productScopeId = scope.getProductScopeId();
                // The alias index is the scope's position in the list, so each scope's aliases are
                // unique within the query.
                String tableAlias = this.createTableAlias(i);
                String tmpTableAlias = null;
                boolean isTmpLine;

                // Only AllPositions scopes are treated as having no planned flag; every other log
                // mode adds an IsPlanned check to this scope's conditions.
                if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
                    isTmpLine = false;
                else
                    isTmpLine = true;

                appendJoinClause(joinClauseBuilder, productScopeNarrowingMode, productScopeLogMode.getValue(),
                                 productScopeId, tableAlias);

                productScopeAliasesList.add(tableAlias);

                // A scheduled scope saved with AllPositions, and not restricted to scope products,
                // gets a second join under a pslt alias. That alias then serves as the source for
                // planned-line checks and unit markers.
                if (scopeType.getIsScheduled() && productScopeLogMode.equals(ProductScopeLogMode.AllPositions) &&
                        !productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
                {
                    tmpTableAlias = this.createTmpTableAlias(i);

                    this.appendTmpTableJoinClause(joinClauseBuilder, productScopeId, tmpTableAlias);
                    productScopeAliasesList.add(tmpTableAlias);
                }
                else if (productScopeLogMode.equals(ProductScopeLogMode.NoSave))
                    tmpTableAlias = tableAlias;

                // Only filtering scopes feed IsListing. The main alias counts rows with IsPlanned
                // = 0 when the scope has a planned flag, and the tmp alias counts rows with
                // IsPlanned = 1.
                if (productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope))
                {
                    isListingColumnBuilderInitiated = updateColumnValue(isListingColumnBuilder, isListingColumnBuilderInitiated,
                            tableAlias, isTmpLine, false);

                    if (tmpTableAlias != null)
                        isListingTmpColumnBuilderInitiated = updateColumnValue(isListingTmpColumnBuilder,
                                isListingTmpColumnBuilderInitiated, tmpTableAlias, true, true);
                }

                Integer productScopeTypeId = scope.getProductScopeTypeId();

                // Scopes whose type is not in the column layout contribute no dynamic column.
                if (productScopeTypeIdInColumnLayout.contains(productScopeTypeId))
                {
                    validScopeType.add(productScopeTypeId);

                    StringBuilder stringBuilder = scopeTypeColumnBuilderCollection.get(productScopeTypeId);

                    if (stringBuilder == null)
                    {
                        stringBuilder = new StringBuilder("");
                        scopeTypeColumnBuilderCollection.append(productScopeTypeId, stringBuilder);
                    }

                    // SparseBooleanArray.get returns false for a missing key, so the first scope
                    // of a type opens the CASE. Later scopes of that type are OR-ed in, and append
                    // on an existing key replaces the stored flag.
                    scopeTypeColumnBuilderInitiatedCollection.append(productScopeTypeId, updateColumnValue(stringBuilder,
                            scopeTypeColumnBuilderInitiatedCollection.get(productScopeTypeId), tableAlias, isTmpLine, false));

                    // Inner-join scopes get no planned branch, because their main join already
                    // removes products outside the scope.
                    if (tmpTableAlias != null && !productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
                    {
                        StringBuilder tmpStringBuilder = scopeTypeTmpColumnBuilderCollection.get(productScopeTypeId);

                        if (tmpStringBuilder == null)
                        {
                            tmpStringBuilder = new StringBuilder("");
                            scopeTypeTmpColumnBuilderCollection.append(productScopeTypeId, tmpStringBuilder);
                        }

                        scopeTypeTmpColumnBuilderInitiatedCollection.append(productScopeTypeId, updateColumnValue(tmpStringBuilder,
                                scopeTypeTmpColumnBuilderInitiatedCollection.get(productScopeTypeId), tmpTableAlias, true, true));
                    }
                }

                Integer scopeUnitMarkerId = scope.getDefaultUnitMarkerId();

                // compareTo > 0 means the stored type id is larger, so a smaller id replaces it
                // and ties keep the earlier scope. Example: default unit markers on types 7 and
                // then 3 leave type 3 and that scope's tmp alias.
                if (scopeUnitMarkerId != null && (unitDefaultProductScopeTypeId == null ||
                        unitDefaultProductScopeTypeId.compareTo(productScopeTypeId) > 0))
                {
                    unitDefaultProductScopeTypeId = productScopeTypeId;
                    unitDefaultTmpLineAlias = tmpTableAlias;
                }

                Integer availabilityUnitMarkerId = scope.getAvailabilityUnitMarkerId();

                if (availabilityUnitMarkerId != null && (unitAvailabilityProductScopeTypeId == null ||
                        unitAvailabilityProductScopeTypeId.compareTo(productScopeTypeId) > 0))
                {
                    unitAvailabilityProductScopeTypeId = productScopeTypeId;
                    unitAvailabilityTmpLineAlias = tmpTableAlias;
                }

                // Same lowest-type rule, applied to scopes that redefine product order; the chosen
                // alias feeds the psoSeq join below.
                if (scope.isRedefinesSequence() && (sequenceProductScopeTypeId == null ||
                                                    sequenceProductScopeTypeId.compareTo(productScopeTypeId) > 0))
                {
                    sequenceProductScopeTypeId = productScopeTypeId;
                    sequenceTmpLineAlias = tmpTableAlias;
                }
            }
        }

        // The pso join must follow all scope line joins, because its condition refers to their
        // aliases.
        this.appendProductScopeObjectJoin(productScopeAliasesList, joinClauseBuilder);

        // Joins the chosen scope type's unit marker definitions for the document definition given
        // by the @documentDefinitionId parameter. It then joins a derived table ua6 that maps that
        // type's scope object unit markers to product and unit. The match goes through the chosen
        // tmp alias's ProductScopeObjectId and the marker definition.
        if (unitDefaultProductScopeTypeId != null)
        {
            joinClauseBuilder.append(" left outer join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = ");
            joinClauseBuilder.append(unitDefaultProductScopeTypeId);
            joinClauseBuilder.append(" and pstdd.DocumentDefinitionId = @documentDefinitionId \n");
            joinClauseBuilder.append("left outer join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddum on pstddum.ProductScopeTypeDocumentDefinitionId = ");
            joinClauseBuilder.append("pstdd.ProductScopeTypeDocumentDefinitionId \n");
            joinClauseBuilder.append("left outer join (\n");
            joinClauseBuilder.append("   select \n");
            joinClauseBuilder.append("     psouma.ProductScopeObjectUnitMarkerAssignmentId as ProductScopeObjectUnitMarkerAssignmentId, \n");
            joinClauseBuilder.append("     psoum.ProductScopeObjectUnitMarkerId as ProductScopeObjectUnitMarkerId, \n");
            joinClauseBuilder.append("     psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId, \n");
            joinClauseBuilder.append("     psoum.ProductScopeObjectId as ProductScopeObjectId, \n");
            joinClauseBuilder.append("     ua2.ProductId as ProductId, \n");
            joinClauseBuilder.append("     ua2.UnitId as UnitId \n");
            joinClauseBuilder.append("   from \n");
            joinClauseBuilder.append("     dbo_ProductScopeObjectUnitMarker psoum \n");
            joinClauseBuilder.append("     left outer join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId \n");
            joinClauseBuilder.append("     left outer join dbo_UnitAssignment ua2 on psouma.UnitAssignmentId = ua2.UnitAssignmentId \n");
            joinClauseBuilder.append("     left outer join dbo_ProductScopeObject pso2 on pso2.ProductScopeObjectId = psoum.ProductScopeObjectId and pso2.EntityElementId = ua2.ProductId and pso2.EntityId = 82 \n");
            joinClauseBuilder.append(") ua6 on ua6.ProductScopeObjectId = ");
            joinClauseBuilder.append(unitDefaultTmpLineAlias);
            joinClauseBuilder.append(".ProductScopeObjectId and ua6.UnitMarkerDefinitionId = pstddum.UnitMarkerDefinitionId \n");
        }
        else
        {
            // With no default-unit scope, ua6 is a single all-null row, so ua6 columns can still
            // be named without matching any unit.
            joinClauseBuilder.append(" left outer join (\n");
            joinClauseBuilder.append(" select \n");
            joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
            joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerId, \n");
            joinClauseBuilder.append(" null as UnitMarkerDefinitionId, \n");
            joinClauseBuilder.append(" null as ProductScopeObjectId, \n");
            joinClauseBuilder.append(" null as ProductId, \n");
            joinClauseBuilder.append(" null as UnitId \n");
            joinClauseBuilder.append(" ) ua6 \n");
        }

        // Same unit marker chain as ua6, but for the availability scope type, under the separate
        // aliases pstdd_a, pstddum_a and ua6_a, so both chains can coexist in one query.
        if (unitAvailabilityProductScopeTypeId != null)
        {
            joinClauseBuilder.append("left outer join dbo_ProductScopeTypeDocumentDefinition pstdd_a on pstdd_a.ProductScopeTypeId = ");
            joinClauseBuilder.append(unitAvailabilityProductScopeTypeId);
            joinClauseBuilder.append(" and pstdd_a.DocumentDefinitionId = @documentDefinitionId \n");
            joinClauseBuilder.append("left outer join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddum_a on pstddum_a.ProductScopeTypeDocumentDefinitionId = ");
            joinClauseBuilder.append("pstdd_a.ProductScopeTypeDocumentDefinitionId \n");
            joinClauseBuilder.append("left outer join (\n");
            joinClauseBuilder.append("   select \n");
            joinClauseBuilder.append("     psouma.ProductScopeObjectUnitMarkerAssignmentId as ProductScopeObjectUnitMarkerAssignmentId, \n");
            joinClauseBuilder.append("     psoum.ProductScopeObjectUnitMarkerId as ProductScopeObjectUnitMarkerId, \n");
            joinClauseBuilder.append("     psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId, \n");
            joinClauseBuilder.append("     psoum.ProductScopeObjectId as ProductScopeObjectId, \n");
            joinClauseBuilder.append("     ua2.ProductId as ProductId, \n");
            joinClauseBuilder.append("     ua2.UnitId as UnitId \n");
            joinClauseBuilder.append("   from \n");
            joinClauseBuilder.append("     dbo_ProductScopeObjectUnitMarker psoum \n");
            joinClauseBuilder.append("     left outer join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId \n");
            joinClauseBuilder.append("     left outer join dbo_UnitAssignment ua2 on psouma.UnitAssignmentId = ua2.UnitAssignmentId \n");
            joinClauseBuilder.append("     left outer join dbo_ProductScopeObject pso2 on pso2.ProductScopeObjectId = psoum.ProductScopeObjectId and pso2.EntityElementId = ua2.ProductId and pso2.EntityId = 82 \n");
            joinClauseBuilder.append(") ua6_a on ua6_a.ProductScopeObjectId = ");
            joinClauseBuilder.append(unitAvailabilityTmpLineAlias);
            joinClauseBuilder.append(".ProductScopeObjectId and ua6_a.UnitMarkerDefinitionId = pstddum_a.UnitMarkerDefinitionId \n");
        }
        else
        {
            // All-null placeholder for ua6_a, used when no scope defines an availability unit
            // marker.
            joinClauseBuilder.append(" left outer join (\n");
            joinClauseBuilder.append(" select \n");
            joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
            joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerId, \n");
            joinClauseBuilder.append(" null as UnitMarkerDefinitionId, \n");
            joinClauseBuilder.append(" null as ProductScopeObjectId, \n");
            joinClauseBuilder.append(" null as ProductId, \n");
            joinClauseBuilder.append(" null as UnitId \n");
            joinClauseBuilder.append(" ) ua6_a \n");
        }

        // Built from every alias, including the extra pslt ones, so a product in a scheduled scope
        // can list that scope id twice.
        String productScopeIdsColumns = this.createProductScopeIdsColumn(productScopeAliasesList);

        // Closes the IsListing CASE; without any filtering scope the column becomes the literal 0.
        this.finishColumnQueries(isListingColumnBuilder, isListingColumnBuilderInitiated,
                isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated);

        LinkedHashMap<String, String> columnList = this.createColumnList(isListingColumnBuilder.toString(), productScopeIdsColumns);

        // Each displayed scope type is finished the same way as IsListing and stored under the
        // dynamic column mapping that DynamicColumnsManager derives from ProductScopeTypeEntityId
        // and the type id.
        for (Integer productScopeTypeId : validScopeType)
        {
            StringBuilder columnBuilder = scopeTypeColumnBuilderCollection.get(productScopeTypeId);

            this.finishColumnQueries(columnBuilder, scopeTypeColumnBuilderInitiatedCollection.get(productScopeTypeId),
                    scopeTypeTmpColumnBuilderCollection.get(productScopeTypeId),
                    scopeTypeTmpColumnBuilderInitiatedCollection.get(productScopeTypeId));

            String dynamicColumnMapping =
                    DynamicColumnsManager.getDynamicColumnMapping(ProductScopeTypeEntityId, productScopeTypeId);

            columnList.put(dynamicColumnMapping, columnBuilder.toString());
        }

        String orderByClause = null;

        // When a scope redefines the sequence, that scope's object row is joined as psoSeq and its
        // Sequence is exposed as PsoSequence. Products without such a row get null there.
        if (sequenceProductScopeTypeId != null)
        {
            joinClauseBuilder.append("left outer join dbo_ProductScopeObject psoSeq on psoSeq.ProductScopeObjectId = ");
            joinClauseBuilder.append(sequenceTmpLineAlias);
            joinClauseBuilder.append(".ProductScopeObjectId");

            joinClauseBuilder.append("\n");

            columnList.put("PsoSequence", "case when psoSeq.ProductScopeObjectId is not null then psoSeq.Sequence else null end");

            // The trailing comma lets the template's #orders# marker sit in front of the
            // template's own order terms, so the scope sequence sorts first.
            orderByClause = "PsoSequence,";
        }

        return new QueryHook(joinClauseBuilder.toString(), whereClause, orderByClause, columnList);
    }

	/**
	 * Returns an inner join that keeps only products from the consumer promotion the document is
	 * linked to, or returns null. Null comes back when the link is not a consumer promotion, the
	 * promotion is not found or no object category is configured for its type and the document
	 * definition.
	 */
	private String createJoinForObjectCategoryForConsumerPromotionType(Document document) throws Exception
	{
		String result = null;
		StringBuilder joinClauseBuilder = new StringBuilder();
		Integer documentLinkedEntityId = document.getLinkedEntityId();
		Integer documentLinkedEntityElementId = document.getLinkedEntityElementId();
		Integer consumerPromotionEntityId = EntityType.ConsumerPromotion.getValue();

		if (documentLinkedEntityId != null
				&& documentLinkedEntityElementId != null
				&& documentLinkedEntityId.intValue() == consumerPromotionEntityId.intValue())
		{
			// The linked element id is the consumer promotion id.
			ConsumerPromotion consumerPromotion = ConsumerPromotion.find(documentLinkedEntityElementId);

			if (consumerPromotion != null)
			{
				Integer consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
				Integer documentDefinitionId = document.getDocumentDefinitionId();
				ConsumerPromotionTypeRepository consumerPromotionTypeRepository = new ConsumerPromotionTypeRepository();
				// Only the first category in this list is used in the join condition below.
				List<Integer> objectCategoryList = consumerPromotionTypeRepository.getObjectCategoryForDocumentDefinition(consumerPromotionTypeId, documentDefinitionId, consumerPromotion);
				int documentId = document.getId();
				Integer linkedDetailEntityElementId = document.getLinkedDetailEntityElementId();
				Integer linkedDetailEntityId = document.getLinkedDetailEntityId();

				// An empty category list yields null, so the product list is not narrowed by the
				// promotion.
				if (!objectCategoryList.isEmpty())
				{
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" join (");
					joinClauseBuilder.append("select cpo.ObjectEntityElementId \n");
					joinClauseBuilder.append(" \t   from  dbo_ConsumerPromotionObject cpo ");

					// When the document also has a detail link, promotion objects are limited to
					// those linked to that detail entity element.
					if (linkedDetailEntityElementId != null
							&& linkedDetailEntityId != null)
					{
						joinClauseBuilder.append("\n");
						joinClauseBuilder.append(" \t\t\tjoin dbo_ConsumerPromotionObjectLink cpol on cpol.ConsumerPromotionObjectId = cpo.ConsumerPromotionObjectId");
						joinClauseBuilder.append("\n");
						joinClauseBuilder.append(" \t\t\t\tand cpol.EntityId =");
						joinClauseBuilder.append(linkedDetailEntityId);
						joinClauseBuilder.append("\n");
						joinClauseBuilder.append(" \t\t\t\tand cpol.EntityElementId = ");
						joinClauseBuilder.append(linkedDetailEntityElementId);
					}

					// Ties the promotion objects to the document link definition of this promotion
					// type, this document definition and the first category.
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t   \t\tjoin dbo_ConsumerPromotionDocumentLinkDefinition cpdld on cpdld.EntityId = ");
					joinClauseBuilder.append(EntityType.ConsumerPromotionType.getValue());
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" \t\t\t\tand cpdld.EntityElementId = ");
					joinClauseBuilder.append(consumerPromotionTypeId);
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\t\t\tand cpdld.DocumentDefinitionId = ");
					joinClauseBuilder.append(documentDefinitionId);
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\t\t\tand cpdld.ConsumerPromotionObjectCategoryId = ");
					joinClauseBuilder.append(objectCategoryList.get(0).intValue());
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" \t\t\t\tand cpo.ConsumerPromotionObjectCategoryId = cpdld.ConsumerPromotionObjectCategoryId");
					joinClauseBuilder.append("\n");
					// Keeps product-type objects that belong to this consumer promotion; the union
					// that follows adds the document's existing products.
					joinClauseBuilder.append("\t\twhere cpo.ObjectEntityId = ");
					joinClauseBuilder.append(EntityType.Product.getValue());
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" \t\t\tand cpo.EntityId = ");
					joinClauseBuilder.append(consumerPromotionEntityId);
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" \t\t\tand cpo.EntityElementId = ");
					joinClauseBuilder.append(documentLinkedEntityElementId);
					//W przypadku danych oczekiwanych bez wybranego produktu uwzględniony zostanie w budżecie każdy produkt, który zostanie dodany do dokumentu
					joinClauseBuilder.append("\n");
					// The three union branches add products already on this document's basic,
					// availability check and price reduction lines, so those products stay
					// visible.
					joinClauseBuilder.append(" \t\tunion ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\tselect pce.ProductId ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\tfrom dbo_BasicDocumentLine bdl ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\twhere bdl.DocumentId = ");
					joinClauseBuilder.append(documentId);
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" \t\tunion ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\tselect pce.ProductId ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\tfrom dbo_AvailabilityCheckDocumentLine acdl ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = acdl.ProductCatalogEntryId");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\twhere acdl.DocumentId = ");
					joinClauseBuilder.append(documentId);
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append(" \t\tunion ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\tselect pce.ProductId ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\tfrom dbo_PriceReductionDocumentLine prdl ");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = prdl.ProductCatalogEntryId");
					joinClauseBuilder.append("\n");
					joinClauseBuilder.append("\t\twhere prdl.DocumentId = ");
					joinClauseBuilder.append(documentId);
					joinClauseBuilder.append("\n");
					// The union's column takes the name ObjectEntityElementId from its first
					// select, and the inner join drops every product outside the set.
					joinClauseBuilder.append(" \t) cpPCat on cpPcat.ObjectEntityElementId = prd.ProductId");
					result = joinClauseBuilder.toString();
				}
			}
		}

		return result;
	}

    /**
     * Builds an SQL expression listing the ids of the scopes matching the row, comma separated.
     * The first alias falls back to '0', and later aliases vanish when null because ',' || NULL is
     * NULL. Example: psl0 = 5, pslt0 missing, psl1 = 9 gives "5,9"; psl0 missing and psl1 = 9
     * gives "0,9". Returns null for no aliases.
     */
    private String createProductScopeIdsColumn(List<String> productScopesAliases)
    {
        String result = null;

        if (productScopesAliases != null && !productScopesAliases.isEmpty())
        {
            StringBuilder builder = new StringBuilder();

            String alias = productScopesAliases.get(0);

            builder.append("ifnull(");
            builder.append(alias);
            builder.append(".ProductScopeId, '0')");

            int size = productScopesAliases.size();

            for (int i = 1; i < size; i++)
            {
                alias = productScopesAliases.get(i);

                builder.append("|| ifnull(',' || ");
                builder.append(alias);
                builder.append(".ProductScopeId, '')");
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Builds nested ifnull calls that pick the first non-null ProductScopeObjectId in alias order.
     * Example for a, b, c:
     * "ifnull(a.ProductScopeObjectId,ifnull(b.ProductScopeObjectId,c.ProductScopeObjectId ) ) ". A
     * single alias gives the bare column, and no alias gives null.
     */
    private String createProductScopeObjectIdCondition(List<String> productScopesAliases)
    {
        String result = null;

        if (productScopesAliases != null && !productScopesAliases.isEmpty())
        {
            StringBuilder builder = new StringBuilder();

            int size = productScopesAliases.size();

            String alias = productScopesAliases.get(0);

            if (size >= 2)
                builder.append("ifnull(");

            builder.append(alias);
            builder.append(".ProductScopeObjectId");

            int i;

            // Each alias except the last opens an ifnull, so exactly size - 1 calls are opened and
            // the next loop closes the same number.
            for (i = 1; i < size; i++)
            {
                alias = productScopesAliases.get(i);

                builder.append(",");

                if (i + 1 < size)
                    builder.append("ifnull(");

                builder.append(alias);
                builder.append(".ProductScopeObjectId");
            }

            for (i = 1; i < size; i++)
                builder.append(" ) ");

            result = builder.toString();
        }

        return result;
    }

    /**
     * The index is the scope's position in the list, which keeps aliases distinct between scopes.
     */
    private String createTableAlias(int i)
    {
        return PriceReductionDocumentProductListRepository.ProductScopeLineTableAlias + i;
    }

    private String createTmpTableAlias(int i)
    {
        return PriceReductionDocumentProductListRepository.ProductScopeLineTmpTableAlias + i;
    }

    /**
     * Reads the scope list stored under ProductScopeList for the Document entity. The cast is
     * unchecked, so a value of another type fails only when its elements are read. A missing value
     * returns null, which makes createHookForProductScope skip its loop.
     */
    private List<ProductScope> findProductScopeList(EntityData entityData)
    {
        List<ProductScope> result = null;

        Object value = entityData.getEntityValueFromDataCollection(ProductScopeListEntityFieldMapping, DocumentEntity);

        if (value != null)
            result = (List<ProductScope>) value;

        return result;
    }

    /**
     * Closes a CASE opened by updateColumnValue. Without a planned part it yields "CASE WHEN (...)
     * THEN 1 ELSE  0 END ". With one it yields "CASE WHEN (main) THEN 1 ELSE CASE WHEN (tmp) THEN
     * 2 ELSE  0 END  END ", so 1 wins over 2. The result is written into the first builder, and a
     * builder never started becomes 0.
     */
    private void finishColumnQueries(StringBuilder isListingColumnBuilder, boolean isListingColumnBuilderInitiated,
            StringBuilder isListingTmpColumnBuilder, boolean isListingTmpColumnBuilderInitiated)
    {
        if (isListingColumnBuilderInitiated)
        {
            isListingColumnBuilder.append(" THEN 1 ELSE ");

            // The tmp builder's text is copied in as the ELSE branch; this needs an extra END,
            // appended below.
            if (isListingTmpColumnBuilderInitiated)
            {
                isListingColumnBuilder.append(isListingTmpColumnBuilder);
                isListingColumnBuilder.append(" THEN 2 ELSE ");
            }

            isListingColumnBuilder.append(" 0 END ");

            if (isListingTmpColumnBuilderInitiated)
                isListingColumnBuilder.append(" END ");
        }
        else
            isListingColumnBuilder.append(0);
    }

    /**
     * Prefers the price reduction document element and otherwise falls back to a generic document.
     * Returns null when the entity data holds neither.
     */
    private Document getDocument(EntityData entityData)
    {
        Document result = (Document) entityData.getFirstElement(PriceReductionDocumentEntity);

        if (result == null)
            result = (Document) entityData.getFirstElement(DocumentEntity);

        return result;
    }

    /**
     * Loads the repository's query, collects column, join and order fragments from several hooks
     * into three builders, and substitutes them into the template. It then expands collection
     * parameters and attaches the scalar business parameters. Throws a translated LibraryException
     * when the identity or its query is missing.
     */
    private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo,
            EntityData entityData, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        if (identity == null)
            throw new LibraryException(
                    Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.",
                            ContextType.Error));

        // The query definition is looked up by the repository identity id.
        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        if (query == null)
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                    "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();

        // The template carries #columns#, #joins# and #orders# markers, plus an optional comment
        // marker for the available-product where clause.
        String queryStr = dbQuery.getQueryTemplate();

        StringBuilder columnsBuider = new StringBuilder("");
        StringBuilder joinsBuider = new StringBuilder("");
        StringBuilder orderBuilder = new StringBuilder("");

        // <editor-fold desc="ProductScope">

        List<ProductScope> productScopeCollection = this.findProductScopeList(entityData);

        // Scope type ids shown as columns in the client's layout; only these become dynamic scope
        // columns.
        List<Integer> productScopeTypeIdInColumnLayout = this.getProductScopeTypeIdInColumnLayout(clientRequestInfo, query);

        QueryHook productScopeQueryHook = this.createHookForProductScope(productScopeCollection, productScopeCollection != null,
                productScopeTypeIdInColumnLayout);

        // Columns are taken with aliases, because the hook's map keys are the output column names.
        if (productScopeQueryHook != null)
        {
            columnsBuider.append(productScopeQueryHook.getColumnsWithAliases());
            joinsBuider.append(productScopeQueryHook.getJoinClause());
            orderBuilder.append(productScopeQueryHook.getOrderByClause());
        }
        else
        {
            // Same all-null ua6 row that the hook emits when no default-unit scope is chosen.
            joinsBuider.append(" left outer join (\n");
            joinsBuider.append(" select \n");
            joinsBuider.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
            joinsBuider.append(" null as ProductScopeObjectUnitMarkerId, \n");
            joinsBuider.append(" null as UnitMarkerDefinitionId, \n");
            joinsBuider.append(" null as ProductScopeObjectId, \n");
            joinsBuider.append(" null as ProductId, \n");
            joinsBuider.append(" null as UnitId \n");
            joinsBuider.append(" ) ua6 \n");
        }

        // </editor-fold>

        // <editor-fold desc="DocumentAvailableProductDefinition">

        Document document = getDocument(entityData);

        // When the document defines available products, its where clause replaces the marker
        // comment in the template. Without a hook the marker stays a comment and has no effect.
        QueryHook documentAvailableProductDefinitionQueryHook =
                document == null ? null : document.createHookForDocumentAvailableProductDefinition();

        if (documentAvailableProductDefinitionQueryHook != null)
        {
            queryStr = queryStr.replace("/*#whereDocAvailableDefinition#*/", documentAvailableProductDefinitionQueryHook.getWhereClause());

            String join = documentAvailableProductDefinitionQueryHook.getJoinClause();

            joinsBuider.append(join);
        }

        // </editor-fold>

        // <editor-fold desc="DynamicColumns">

        QueryHook queryHook = this.createDynamicQueryHook(clientRequestInfo, query, document);

        // Dynamic column text is taken from getColumns rather than getColumnsWithAliases, unlike
        // the scope and budget hooks.
        if (queryHook != null)
        {
            columnsBuider.append(queryHook.getColumns());
            joinsBuider.append(queryHook.getJoinClause());
        }

        // </editor-fold>

		//<editor-fold desc=" Join for consumer promotion">
		//Zawężenie kartoteki produktów do produktów objętych promocją konsumencką, z której powstał dokument
		if (document != null && document.getLinkedEntityId() != null
				&& document.getLinkedEntityId() == EntityType.ConsumerPromotion.getValue())
		{
			// Null means no narrowing applies, so nothing is appended.
			String objectCategoryForConsumerPromotionTypeJoin = this.createJoinForObjectCategoryForConsumerPromotionType(document);
			if (objectCategoryForConsumerPromotionTypeJoin != null)
			{
				joinsBuider.append(objectCategoryForConsumerPromotionTypeJoin);
			}
		}
		//</editor-fold>

        // <editor-fold desc="Budget value">
        QueryHook budgetValueQueryHook = this.createHookForBudgetValue(document);

        // The budget hook is built from the document, which may be null; its columns and join are
        // added only when a hook is returned.
        if (budgetValueQueryHook != null)
        {
            columnsBuider.append(budgetValueQueryHook.getColumnsWithAliases());
            joinsBuider.append(budgetValueQueryHook.getJoinClause());
        }
        // </editor-fold>

        queryStr = queryStr.replace("#columns#", columnsBuider.toString());
        // All hooks are collected before any marker is replaced, so the fragments appear in the
        // order in which they were appended.
        queryStr = queryStr.replace("#joins#", joinsBuider.toString());
        queryStr = queryStr.replace("#orders#", orderBuilder.toString());

        // Collection parameters are expanded into the SQL text before the template is stored;
        // scalar parameters are attached afterwards as values.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);

        dbQuery.setQueryTemplate(queryStr);

        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);

        return dbQuery;
    }

    /**
     * Adds one condition to a CASE expression under construction. The first call opens "CASE WHEN
     * " and later calls prefix " OR ". Because Java passes the flag by value, callers must store
     * the returned flag. Example: psl0 without a planned flag, then psl1 with one and showPlanned
     * false, gives "CASE WHEN (psl0.ProductScopeId IS NOT NULL ) OR (psl1.ProductScopeId IS NOT
     * NULL AND psl1.IsPlanned = 0 ) ".
     */
    private boolean updateColumnValue(StringBuilder builder, boolean builderInitiated, String tableAlias, boolean isTmpLine,
            boolean showPlanned)
    {
        if (!builderInitiated)
        {
            builderInitiated = true;
            builder.append("CASE WHEN ");
        }
        else
            builder.append(" OR ");

        builder.append("(");
        builder.append(tableAlias);
        builder.append(".ProductScopeId IS NOT NULL");

        // With a planned flag, showPlanned chooses between matching planned rows (1) and
        // non-planned rows (0).
        if (isTmpLine)
        {
            builder.append(" AND ");
            builder.append(tableAlias);
            builder.append(".IsPlanned = ");
            builder.append(showPlanned ? "1" : "0");
        }

        builder.append(" ) ");

        return builderInitiated;
    }
}
