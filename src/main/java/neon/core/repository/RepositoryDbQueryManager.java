/*
 * Builds a ready-to-run database query for a repository identity by taking the repository's stored
 * query, filling its text placeholders and attaching its parameters. Both public entry points look
 * up the RepositoryQuery through RepositoryQueryInfo, copy its external data source onto the
 * DbExecuteSingleQuery and finally hand the text to QueryParametersCreator for collection
 * expansion and parameter creation. The entityData-based path also assembles columns, joins and
 * where fragments for dynamic queries from a layout hook, repository-specific filters and caller
 * hooks. The entity-element path only blanks those placeholders. The two join templates below are
 * shared SQL fragments for the document repositories.
 */
package neon.core.repository;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.List;

import neon.core.QueryHook;
import neon.core.entity.EntityType;

public class RepositoryDbQueryManager {

    public static final String SelectWarehouseDocumentJoin =
            "inner join (\n"
                    + "select distinct bdl.DocumentId from dbo_BasicDocumentLine bdl\n"
                    + "inner join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId\n"
                    + "inner join dbo_Product p on p.ProductId = pce.ProductId\n"
                    + "inner join dbo_InventoryEntry ie on ie.EntryEntityId = 82 and ie.EntryEntityElementId = p.ProductId\n"
                    + "where\n  case when ie.BatchId is not null then ie.BatchId = bdl.BatchId else case when ie.SerialNumber is not null then ie.SerialNumber = bdl.SerialNumber else 1=1 end end\n  and ie.InventoryEntryId = @InventoryEntryId\n"
            +
            ") prde on prde.DocumentId = doc.DocumentId ";

    public static final String SelectWarehouseDocumentFromLogJoin =
            "inner join (\n"
                    + "select distinct iel.LockingDocumentId as DocumentId from dbo_InventoryEntryLog ielSrc \n"
                    + "inner join dbo_InventoryEntryLog iel on \n"
                    + " ielSrc.EntryEntityId = iel.EntryEntityId \n"
                    + " and ielSrc.EntryEntityElementId = iel.EntryEntityElementId \n"
                    + " and ielSrc.InventoryTypeId = iel.InventoryTypeId \n"
                    + " and ielSrc.InventoryEntityId = iel.InventoryEntityId \n"
                    + " and ielSrc.InventoryEntityElementId = iel.InventoryEntityElementId \n"
                    + "where \n"
                    + "   ielSrc.InventoryEntryLogId = @InventoryEntryLogId \n"
            +
            ") prdl on prdl.DocumentId = doc.DocumentId ";

    public static DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity,
                                                       ClientRequestInfo clientRequestInfo, EntityData entityData,
                                                       SortManager repositoryQueryDefinitionSort, FilterManager filterManager) throws Exception {
        // The explicit cast passes a null hook array rather than an array holding one null, and
        // the hook loop below skips a null array.
        return prepareQueryParameters(identity, clientRequestInfo, entityData,
                repositoryQueryDefinitionSort, filterManager, (QueryHook[]) null);
    }

    /**
     * Dodaje filtry zespołu dokumentów do wartości templatki
     */
    public static DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity,
                                                       ClientRequestInfo clientRequestInfo, EntityData entityData,
                                                       SortManager repositoryQueryDefinitionSort,
                                                       FilterManager filterManager,
                                                       QueryHook... queryHooks) throws Exception {
        // A null identity and an unknown repository both fail with a LibraryException whose
        // message comes from Dictionary.translate with a key and a fallback text.
        if (identity == null) {
            throw new LibraryException(
                    Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
                            "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }
        RepositoryQuery query = RepositoryQueryInfo.getInstance()
                .getRepositoryQueryProvider()
                .getQueryInfo(identity.getId());
        if (query == null) {
            throw new LibraryException(
                    Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                            "Nie odnaleziono zapytania dla podanego repozytorium.",
                            ContextType.Error));
        }
        // The template is read before any edits, and the edited string is written back only at the
        // end, so every step works on the local queryStr.
        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();
        dbQuery.setExternalDataSourceId(query.getExternalDataSourceId());
        // Only dynamic queries get their #columns#, #joins# and #where# placeholders filled; other
        // templates go straight to parameter handling. clientRequestInfo is dereferenced here, so
        // it must be non-null for dynamic queries.
        if (query.isDynamic()) {
            Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
            StringBuilder columnsBuilder = new StringBuilder();
            StringBuilder joinsBuilder = new StringBuilder();
            StringBuilder whereBuilder = new StringBuilder();
            // When the request names a column layout definition, its hook's fragments go first,
            // and the hook returned by the provider is dereferenced without a check. This uses
            // getColumns, while the caller hooks below use getColumnsWithAliases.
            if (sourceId != null) {
                QueryHook queryHook = RepositoryQueryInfo.getInstance()
                        .getQueryHookProvider()
                        .getQueryHook(sourceId);
                columnsBuilder.append(queryHook.getColumns());
                joinsBuilder.append(queryHook.getJoinClause());
                whereBuilder.append(queryHook.getWhereClause());
            }
            // The repository id selects at most one branch of filters. Any other repository gets
            // only the layout and caller hook fragments.
            if (identity
                    .getId() == Repository.ConsumerPromotionRealizationListRepository
                    .getValue()) {
                Integer alertDefinitionId = (Integer) entityData.getValue(
                        EntityType.AlertDefinition.getEntity(), "AlertDefinitionId");
                Integer uiShowAlertFilter = (Integer) entityData.getValue(
                        EntityType.AlertManager.getEntity(),
                        "UIShowAlertFilter");
                // The alert filter is on only when UIShowAlertFilter is non-null and non-zero. For
                // example, a flag of 1 with AlertDefinitionId 5 adds an inner join ending in
                // "alr.AlertDefinitionId = 5", which keeps only rows that have that alert result.
                boolean showAlertInfo = (uiShowAlertFilter != null) && (uiShowAlertFilter.compareTo(0) != 0);
                if (showAlertInfo && alertDefinitionId != null) {
                    // Newlines around each appended fragment keep it from running into the text of
                    // neighbouring fragments.
                    joinsBuilder.append("\n");
                    joinsBuilder.append(
                            "inner join dbo_AlertResult alr on alr.EntityId = 222 and alr.EntityElementId = cp.ConsumerPromotionId and alr.AlertDefinitionId = ");
                    joinsBuilder.append(alertDefinitionId);
                    joinsBuilder.append("\n");
                }
            } else if (identity
                    .getId() == Repository.DocumentList.getValue()
                    || identity
                    .getId() == Repository.LoadAvailabilityCheckDocumentRepository
                    .getValue()) {
                // Same alert filter as above, but here the join is keyed on doc.DocumentId, so the
                // template must alias its document table as doc.
                Integer alertDefinitionId = (Integer) entityData.getValue(
                        EntityType.AlertDefinition.getEntity(), "AlertDefinitionId");
                Integer uiShowAlertFilter = (Integer) entityData.getValue(
                        EntityType.AlertManager.getEntity(),
                        "UIShowAlertFilter");
                boolean showAlertInfo = (uiShowAlertFilter != null) && (uiShowAlertFilter.compareTo(0) != 0);
                if (showAlertInfo && alertDefinitionId != null) {
                    joinsBuilder.append("\n");
                    joinsBuilder.append(
                            "inner join dbo_AlertResult alr on alr.EntityId = 114 and alr.EntityElementId = doc.DocumentId and alr.AlertDefinitionId = ");
                    joinsBuilder.append(alertDefinitionId);
                    joinsBuilder.append("\n");
                }
                // Three optional filters, any of which may be set together; each adds its own
                // clause, so a document must satisfy all of them.
                Integer productInstance = (Integer) entityData.getValue(
                        EntityType.ProductInstance.getEntity(),
                        "ProductInstanceId");
                Integer inventoryEntry = (Integer) entityData.getValue(
                        EntityType.InventoryEntry.getEntity(),
                        "InventoryEntryId");
                Integer inventoryEntryLog = (Integer) entityData.getValue(
                        EntityType.InventoryEntryLog.getEntity(),
                        "InventoryEntryLogId");
                if (productInstance != null || inventoryEntry != null || inventoryEntryLog != null) {
                    Integer documentStereotypeId = (Integer) entityData.getValue(EntityType.DocumentDefinition.getEntity(), "DocumentStereotypeId");
                    // With any of those filters set, a DocumentStereotypeId of -1 is removed from
                    // the caller's entityData. This happens before prepareCollectionParameters and
                    // createParameterList read entityData, so the later steps never see that
                    // value.
                    if (documentStereotypeId != null && documentStereotypeId.compareTo(-1) == 0) {
                        entityData.removeFromDataCollection(EntityType.DocumentDefinition.getEntity(), "DocumentStereotypeId");
                    }
                    if (productInstance != null) {
                        Boolean useConcernsFilter = (Boolean) entityData.getValue(EntityType.Document.getEntity(), "UIUseConcernsEntityIdToFilter");
                        // A true UIUseConcernsEntityIdToFilter narrows the where text directly.
                        // The fragment starts with " and", so the template's #where# must follow
                        // an existing condition.
                        if (useConcernsFilter != null && useConcernsFilter) {
                            whereBuilder.append(" and (doc.ConcernsEntityId = 794 and doc.ConcernsEntityElementId = ");
                            whereBuilder.append(productInstance);
                            whereBuilder.append(")\n");
                        } else {
                            joinsBuilder.append("\n");
                            // Otherwise a union of both line tables is joined in. Every
                            // @ProductInstanceId occurrence is replaced, so an id of 7 makes both
                            // subqueries filter on ProductInstanceId = 7.
                            String clause = "inner join (select DocumentId from dbo_BasicDocumentLine where ProductInstanceId = @ProductInstanceId UNION select DocumentId from dbo_AvailabilityCheckDocumentLine where ProductInstanceId = @ProductInstanceId) prdi on prdi.DocumentId = doc.DocumentId ";
                            clause = clause.replace("@ProductInstanceId", productInstance.toString());
                            joinsBuilder.append(clause);
                            joinsBuilder.append("\n");
                        }
                    }
                    // The join aliases prdi, prde and prdl are distinct, which lets the product,
                    // inventory entry and log joins appear together in one query.
                    if (inventoryEntry != null) {
                        String clause = SelectWarehouseDocumentJoin;
                        clause = clause.replace("@InventoryEntryId", inventoryEntry.toString());
                        joinsBuilder.append(clause);
                        joinsBuilder.append("\n");
                    }
                    if (inventoryEntryLog != null) {
                        String clause = SelectWarehouseDocumentFromLogJoin;
                        clause = clause.replace("@InventoryEntryLogId", inventoryEntryLog.toString());
                        joinsBuilder.append(clause);
                        joinsBuilder.append("\n");
                    }
                }
            } else if (identity
                    .getId() == Repository.MessageRepository.getValue()) {
                // Message repository variant of the alert filter, keyed on msg.MessageId.
                Integer alertDefinitionId = (Integer) entityData.getValue(
                        EntityType.AlertDefinition.getEntity(), "AlertDefinitionId");
                Integer uiShowAlertFilter = (Integer) entityData.getValue(
                        EntityType.AlertManager.getEntity(),
                        "UIShowAlertFilter");
                boolean showAlertInfo = (uiShowAlertFilter != null) && (uiShowAlertFilter.compareTo(0) != 0);
                if (showAlertInfo && alertDefinitionId != null) {
                    joinsBuilder.append("\n");
                    joinsBuilder.append(
                            "inner join dbo_AlertResult alr on alr.EntityId = 418 and alr.EntityElementId = msg.MessageId and alr.AlertDefinitionId = ");
                    joinsBuilder.append(alertDefinitionId);
                    joinsBuilder.append("\n");
                }
            }
            // Caller hooks are appended after the repository-specific fragments, in argument
            // order, and null entries are skipped.
            if (queryHooks != null && queryHooks.length > 0) {
                for (QueryHook hook : queryHooks) {
                    if (hook != null) {
                        String columnsWithAliases = hook.getColumnsWithAliases();
                        columnsBuilder.append(columnsWithAliases);
                        String joinClause = hook.getJoinClause();
                        joinsBuilder.append(joinClause);
                        String whereClause = hook.getWhereClause();
                        whereBuilder.append(whereClause);
                    }
                }
            }
            // String.replace substitutes every occurrence of each placeholder; a template without
            // a placeholder is left unchanged for that part.
            queryStr = queryStr.replace("#columns#", columnsBuilder.toString());
            queryStr = queryStr.replace("#joins#", joinsBuilder.toString());
            queryStr = queryStr.replace("#where#", whereBuilder.toString());
        }
        // Collection parameters are expanded into the text first, the final text is then stored on
        // dbQuery, and only after that are the single-value business parameters built from
        // entityData and attached.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query,
                entityData, queryStr);
        dbQuery.setQueryTemplate(queryStr);
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator
                .createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);
        return dbQuery;
    }

    /**
     * Uwzględnia w komendzie dodanie parametrów z encji
     */
    public static DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity,
                                                       IEntityElement... entityElements)
            throws Exception {
        // Same identity and lookup checks as the entityData overload.
        if (identity == null) {
            throw new LibraryException(
                    Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
                            "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }
        RepositoryQuery query = RepositoryQueryInfo.getInstance()
                .getRepositoryQueryProvider()
                .getQueryInfo(identity.getId());
        if (query == null) {
            throw new LibraryException(
                    Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                            "Nie odnaleziono zapytania dla podanego repozytorium.",
                            ContextType.Error));
        }
        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();
        dbQuery.setExternalDataSourceId(query.getExternalDataSourceId());
        // No hooks or filters take part on this path, so the dynamic placeholders are blanked to
        // keep the template valid SQL.
        if (query.isDynamic()) {
            queryStr = queryStr.replace("#columns#", "");
            queryStr = queryStr.replace("#joins#", "");
            queryStr = queryStr.replace("#where#", "");
        }
        // The entity elements replace entityData as the source of both collection expansion and
        // business parameter values.
        queryStr = QueryParametersCreator.prepareCollectionParameters(query,
                queryStr, entityElements);
        dbQuery.setQueryTemplate(queryStr);
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator
                .createParameterList(query, entityElements);
        dbQuery.addParameterListWithValue(businessParameters);
        return dbQuery;
    }
}
