package mobile.touch.repository.document;
import android.support.annotation.Nullable;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Read-only queries for documents and related settings, all run through _connector. Each method
 * builds one query and returns either a single value or a list of ids.
 */
public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{

    /**
     * Takes the definition id of one document linked to the availability document. With several
     * links, "limit 1" picks one row without a defined order. With none, the cast of a null scalar
     * returns null.
     */
    @SuppressWarnings("unused")
    public Integer getBasicDocumentDefinitionId(Integer availabilityDocumentId)
            throws LibraryException
    {
        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue availabiltiyDocumentIdParam = this.createParameter("@AvailabilityDocumentId", DbType.Integer, availabilityDocumentId);
        parameterList.add(availabiltiyDocumentIdParam);

        String queryStr = "SELECT DocumentDefinitionId " +
                "FROM dbo_Document " +
                "WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId " +
                "limit 1";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);
        result = (Integer)scalar;

        return result;
    }

    @SuppressWarnings("unused")
    public List<Integer> getBasicDocumentIds(Integer availabilityDocumentId, String documentIds)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue availabiltiyDocumentIdParam = this.createParameter("@AvailabilityDocumentId", DbType.Integer, availabilityDocumentId);
        parameterList.add(availabiltiyDocumentIdParam);

        StringBuilder queryTextBuilder = new StringBuilder();
        final String queryStr = "SELECT DocumentId " +
                "FROM dbo_Document " +
                "WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId ";

        queryTextBuilder.append(queryStr);

        // "-1" means no restriction to particular documents
        if(documentIds != null && !documentIds.isEmpty()&& !documentIds.equals("-1"))
        {
            queryTextBuilder.append(" and DocumentId in (");
            queryTextBuilder.append(documentIds);
            queryTextBuilder.append(")");
        }

        query.setQueryTemplate(queryTextBuilder.toString());
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        List<Integer> result = new ArrayList<Integer>();

        int documentIdOrdinal = reader.getOrdinal("DocumentId");

        // Reads every row in turn. No matching documents gives an empty list, not null.
        while (reader.nextResult())
        {
            Integer documentId = reader.getInt32(documentIdOrdinal);
            result.add(documentId);
        }

        reader.close();

        return result;
    }

    /**
     * CreateDate comes back as text and is parsed with DateFormatter, so the cast to String
     * depends on how the column is stored.
     */
    @SuppressWarnings("unused")
    public Date getDocumentCreateDate(Integer documentId)
            throws Exception
    {
        String documentIdText = String.valueOf(documentId);
        String queryResult = (String)this._connector.executeScalar("SELECT CreateDate FROM dbo_Document WHERE DocumentId = " + documentIdText);
        Date createDate = DateFormatter.getInstance().parseDateTime(queryResult);
        return createDate;
    }

    public Integer getDocumentDefinitionId(Integer documentId) throws LibraryException
    {
        DbExecuteSingleQuery queryDocumentDefinitionId = new DbExecuteSingleQuery();
        queryDocumentDefinitionId.setQueryTemplate("SELECT DocumentDefinitionId FROM dbo_Document " +
                "WHERE DocumentId = @DocumentId ");
        queryDocumentDefinitionId.addSingleParameter("@DocumentId", DbType.Integer, documentId);

        Integer result = (Integer)this._connector.executeScalar(queryDocumentDefinitionId);

        return result;
    }

    public String getDocumentNumber(Integer documentId) throws Exception
    {
        String result = null;

        // A null id returns null without querying.
        if(documentId != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery("select DocumentNumber from dbo_Document where DocumentId = @DocumentId");
            query.addSingleParameter("@DocumentId", DbType.Integer, documentId);
            Object scalar = this._connector.executeScalar(query);

            if(scalar != null)
            {
                result = (String)scalar;
            }
        }

        return result;
    }

    public Integer getDocumentStatus(Integer documentId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);
        query.setQueryTemplate("select StatusId from dbo_Document where DocumentId = @DocumentId");
        query.setParameterList(parameterList);

        Integer result = null;

        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Sums the value of today's documents for the same client role, inventory type and stereotype,
     * leaving out documentId itself so the caller can add the current document's own value.
     * Stereotype 1 sums the after-discount columns; any other stereotype sums the plain ones. A
     * missing value counts as 0, and the total is rounded to 2 places (10.10 + 5.25 gives 15.35).
     * Only documents whose status carries marker definition 1, 2 or 4 count, and only those whose
     * definition has the flagged application parameter value set to 1. SQLite's date('now')
     * without 'localtime' is the UTC day.
     */
    public BigDecimal getDocumentsValue(Integer documentId, Integer documentStereotypeId, Integer inventoryTypeId, boolean isCalculateNetto, Integer clientPartyPartRoleId)
            throws LibraryException {

        BigDecimal result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = this
                .createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        DbParameterSingleValue documentStereotypeIdParam = this
                .createParameter("@DocumentStereotypeId", DbType.Integer, documentStereotypeId);
        parameterList.add(documentStereotypeIdParam);

        DbParameterSingleValue inventoryTypeIdParam = this
                .createParameter("@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);

        // The query compares @IsNetValue = 1, so the flag is passed as the integer 1 or 0, not as
        // a boolean.
        DbParameterSingleValue isNetValueParam = this
                .createParameter("@IsNetValue", DbType.Integer, (isCalculateNetto ? 1 : 0));
        parameterList.add(isNetValueParam);

        DbParameterSingleValue clientPartyPartRoleIdParam = this
                .createParameter("@ClientPartyPartRoleId", DbType.Integer, clientPartyPartRoleId);
        parameterList.add(clientPartyPartRoleIdParam);

        String queryStr = "select \n" +
                "	case when (@DocumentStereotypeId = 1) \n" +
                "	then \n" +
                "	round(sum(ifnull(case when @IsNetValue=1 then doc.NetValueAfterDiscount else doc.GrossValueAfterDiscount end, 0)),2) \n" +
                "	else \n" +
                "	round(sum(ifnull(case when @IsNetValue=1 then doc.NetValue else doc.GrossValue end, 0)),2 ) \n" +
                "	end as Value \n" +
                "from  \n" +
                "	dbo_Document doc \n" +
                "	join dbo_Documentdefinition dd on dd.DocumentdefinitionId = doc.DocumentdefinitionId \n" +
                "	join dbo_PartySummary ps on ps.PartySummaryId = doc.ClientPartySummaryId and ps.PartyRoleId = @ClientPartyPartRoleId \n" +
                "	join dbo_AppParameterValue pv on pv.ContextEntityElementId = dd.DocumentdefinitionId and pv.AppParameterId = 167 \n" +
                "	join dbo_AttributeValue av on av.EntityElementId = pv.AppParameterValueId and av.EntityId = 285 and av.AttributeId = -358 \n" +
                "where \n" +
                "	dd.InventoryTypeId = @InventoryTypeId " +
                "	and dd.DocumentStereotypeId = @DocumentStereotypeId " +
                "	and doc.StatusId IN (SELECT sm.StatusId FROM dbo_StatusMarker sm WHERE sm.StatusMarkerDefinitionId IN (1,2,4)) " +
                "	and doc.DocumentId <> @DocumentId " +
                "	and av.Value = 1" +
                "	and date(doc.CreateDate) = date('now')";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        // SQL sum over no rows gives NULL, so with no matching documents this returns null rather
        // than zero.
        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (BigDecimal)scalar;
        }

        return result;
    }

    /**
     * Returns the newest document by CreateDate for the customer role and definition whose status
     * carries marker definition 5 or 6. The creator and time-period filters are optional and
     * applied only when their ids are non-null.
     */
    public Integer getLastDocumentId(Integer customerPartyRoleId, Integer creatorPartyRoleId, Integer timePeriodTypeId, Integer documentDefinitionId, Integer productCatalogId, Integer concernsEntityId,
                                     Integer concernsEntityElementId) throws LibraryException
    {
        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue productCatalogIdParam = this
                .createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        DbParameterSingleValue documentDefinitionIdParam = this
                .createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue customerPartyRoleIdParam = this
                .createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
        parameterList.add(customerPartyRoleIdParam);

        DbParameterSingleValue concernsEntityIdParam = this
                .createParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
        parameterList.add(concernsEntityIdParam);

        DbParameterSingleValue concernsEntityElementIdParam = this
                .createParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
        parameterList.add(concernsEntityElementIdParam);

        // Both #UserJoin# and #TimePeriodJoin# are always replaced below, either by a join or by
        // an empty string. A new placeholder needs the same treatment in both branches. A null
        // @ProductCatalogId switches off the catalog filter. The ifnull(..., 0) pairs let a null
        // argument match a null column, and also a stored 0.
        String queryStr =
                "SELECT DocumentId " +
                        "FROM dbo_Document doc " +
                        "join dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId in (5, 6) " +
                        "join dbo_PartySummary pars on doc.ClientPartySummaryId = pars.PartySummaryId and pars.PartyRoleId = @CustomerPartyRoleId " +
                        "#UserJoin#" +
                        "#TimePeriodJoin#" +
                        "WHERE doc.DocumentDefinitionId = @DocumentDefinitionId " +
                        "AND (doc.ProductCatalogId = @ProductCatalogId  OR @ProductCatalogId is null)" +
                        "and ifnull(doc.ConcernsEntityId, 0) = ifnull(@ConcernsEntityId, 0) " +
                        "and ifnull(doc.ConcernsEntityElementId, 0) = ifnull(@ConcernsEntityElementId, 0) " +
                        "ORDER BY CreateDate DESC LIMIT 1";

        // @CreatorPartyRoleId is added only together with the join that uses it, so the parameter
        // list never carries an unreferenced name.
        if (creatorPartyRoleId != null)
        {
            queryStr = queryStr.replace("#UserJoin#", "join dbo_PartySummary upars on doc.CreatorPartySummaryId = upars.PartySummaryId and upars.PartyRoleId = @CreatorPartyRoleId ");

            DbParameterSingleValue creatorPartyRoleIdParam = this
                    .createParameter("@CreatorPartyRoleId", DbType.Integer, creatorPartyRoleId);
            parameterList.add(creatorPartyRoleIdParam);
        }
        else
        {
            queryStr = queryStr.replace("#UserJoin#", "");
        }

        if (timePeriodTypeId != null)
        {
            // A document matches only if its create date lies in a period of the given type that
            // also contains today's local date, that is, the current period of that type.
            queryStr = queryStr.replace("#TimePeriodJoin#", "join dbo_TimePeriod tp on date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) and tp.TimePeriodTypeId = @TimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) ");

            DbParameterSingleValue timePeriodTypeIdParam = this
                    .createParameter("@TimePeriodTypeId", DbType.Integer, timePeriodTypeId);
            parameterList.add(timePeriodTypeIdParam);
        }
        else
        {
            queryStr = queryStr.replace("#TimePeriodJoin#", "");
        }

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * The new id comes from the table pool under the name "dbo_Document", so that key must match
     * the pool's entry for the document table.
     */
    public int getNextDocumentId()
            throws Exception
    {
        TablePoolRepository tablePoolRepository;
        tablePoolRepository = new TablePoolRepository(null);

        TablePool pool = tablePoolRepository.getNextUniqueId("dbo_Document");

        int result = pool.getTableUniqueId();

        return result;
    }

    public Integer getProductCatalogEntryId(Integer productCatalogId, Integer productId) throws LibraryException
    {

        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue productCatalogIdParam = this.createParameter(
                "@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        DbParameterSingleValue productIdParam = this.createParameter(
                "@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParam);

        String queryStr =
                "Select " +
                        "	ProductCatalogEntryId from " +
                        "	dbo_ProductCatalogEntry " +
                        "where " +
                        "ProductCatalogId = @ProductCatalogId and ProductId = @ProductId";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);
        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Picks the smallest available catalog id, for example 3 from [7, 3, 9]. Returns null when the
     * list is null or empty.
     */
    public Integer getProductCatalogId(Integer documentDefinitionId)
            throws Exception
    {
        Integer result = null;

        List<Integer> list = this.getAvailableProductCatalogForDocumentDefinition(documentDefinitionId);

        if (list != null && !list.isEmpty())
        {
            result = Collections.min(list);
        }

        return (result);
    }

    public Integer getProductCatalogIdForDocument(Integer documentId) throws Exception
    {

        Integer result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = this.createParameter(
                "@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        String queryStr =
                "Select " +
                        "	ProductCatalogId from " +
                        "	dbo_Document " +
                        "where " +
                        "DocumentId = @DocumentId";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);
        if (scalar != null)
        {
            result = (Integer)scalar;
        }

        return result;
    }

    /**
     * Returns the distinct product ids covered by a sales promotion definition. Each promotion
     * object resolves to products in one of three ways, depending on its EntityId: through a
     * product set entry, through a product scope entry, or directly by its element id. Any other
     * case yields null in the join condition, so that row drops out of the inner join.
     */
    public List<Integer> getProductWithPromotion(Integer salesPromotionDefinitionId, Document document) throws Exception{

        List<Integer> result = new ArrayList<Integer>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue salesPromotionDefinitionIdParam = this.createParameter(
                "@SalesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);
        parameterList.add(salesPromotionDefinitionIdParam);

        // #ProductSetEntry# and #ProductScopeEntry# are replaced with query text built by other
        // repositories before execution. Only @SalesPromotionDefinitionId is bound here.
        String queryStr =
                "	select distinct\n" +
                        "	prdce.ProductId as ProductId\n" +
                        "			from\n" +
                        "	dbo_SalesPromotionObjectDefinition spod\n" +
                        "	left outer join #ProductSetEntry# prdse on spod.EntityId = 187 and spod.EntityElementId = prdse.ProductSetId\n" +
                        "	left outer join #ProductScopeEntry# pse on spod.EntityId = 255 and spod.EntityElementId = pse.ProductScopeTypeId\n" +
                        "	join dbo_ProductCatalogEntry prdce on\n" +
                        "	case\n" +
                        "	when spod.EntityId = 187 and prdse.EntityId = 82 then prdse.EntityElementId\n" +
                        "	when spod.EntityId = 255 and pse.EntityId = 82 then pse.EntityElementId\n" +
                        "	when spod.EntityId = 82 then spod.EntityElementId\n" +
                        "	else null\n" +
                        "	end = prdce.ProductId\n" +
                        "			where\n" +
                        "	spod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId";

        SalesPromotionRepository salesPromotionRepository = (SalesPromotionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotion.getValue());
        String productSetEntryQuery = salesPromotionRepository.prepareProductSetQuery(salesPromotionDefinitionId);

        queryStr = queryStr.replace("#ProductSetEntry#", productSetEntryQuery);

        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        String productScopeEntryReplace = productScopeRepository.preapreProductScopeEntryQuery(document, Collections.singletonList(salesPromotionDefinitionId));

        queryStr = queryStr.replace("#ProductScopeEntry#", productScopeEntryReplace);


        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);
        final int productIdIdx = reader.getOrdinal("ProductId");
        while (reader.nextResult())
        {
            final Integer prodId = reader.getInt32(productIdIdx);
            result.add(prodId);
        }

        reader.close();

        return result;
    }

    /**
     * Looks up the status a related document should take when the source document is in
     * sourceDocumentStatusId. Only rules of dependence definition 2 and dependence type 1 are
     * considered. Returns null when no rule matches. If several match, "limit 1" picks one.
     */
    @SuppressWarnings("unused")
    @Nullable
    public Integer getStatusFromDependency(Integer sourceDocumentStatusWorkflowDefinitionId, Integer relatedDocumentStatusWorkflowDefinitionId, Integer sourceDocumentStatusId)
            throws LibraryException
    {
        Object value = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue sourceStatusWorkflowDefinitionId = this.createParameter("@SourceStatusWorkflowDefinitionId", DbType.Integer, sourceDocumentStatusWorkflowDefinitionId);
        parameterList.add(sourceStatusWorkflowDefinitionId);

        DbParameterSingleValue sourceStatusId = this.createParameter("@SourceStatusId", DbType.Integer, sourceDocumentStatusId);
        parameterList.add(sourceStatusId);

        DbParameterSingleValue targetStatusWorkflowDefinitionId = this.createParameter("@TargetStatusWorkflowDefinitionId", DbType.Integer, relatedDocumentStatusWorkflowDefinitionId);
        parameterList.add(targetStatusWorkflowDefinitionId);

        String queryText = "select " +
                "	TargetStatusId from dbo_StatusWorkflowDependenceElement where " +
                "	StatusWorkflowDependenceDefinitionId = 2" +
                "	and StatusWorkflowDependenceTypeId = 1 " +
                "	and SourceStatusWorkflowDefinitionId = @SourceStatusWorkflowDefinitionId " +
                "	and SourceStatusId = @SourceStatusId " +
                "	and TargetStatusWorkflowDefinitionId = @TargetStatusWorkflowDefinitionId limit 1";

        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        value = this._connector.executeScalar(query);

        if (value != null)
        {
            value = (Integer)value;
        }
        else
        {
            value = null;
        }

        return (Integer)value;
    }


    /**
     * The definition id is a primitive int, so callers cannot pass null. The result is null when
     * the definition has no row or no workflow.
     */
    public Integer getStatusWorkflowDefinition(int documentDefinitionId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = this.createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(identifier);

        final String queryText = "select docd.StatusWorkflowDefinitionId from dbo_DocumentDefinition docd " +
                "where docd.DocumentDefinitionId = @DocumentDefinitionId";

        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        Object scalar = this._connector.executeScalar(query);

        Integer result = (Integer)scalar;

        return (result);
    }

    /**
     * True as soon as any inventory log entry has this document as its locking document. LIMIT 1
     * stops at the first hit.
     */
    public boolean hasInventoryLogs(Integer documentId) throws Exception
    {
        String documentIdText = String.valueOf(documentId);
        Integer queryResult = (Integer)this._connector.executeScalar("SELECT 1 FROM dbo_InventoryEntryLog WHERE LockingDocumentId = " + documentIdText + " LIMIT 1");
        return (queryResult != null && queryResult == 1);
    }

    /**
     * Returns true when at least one document matches every key and its status is not marked
     * deleted.
     */
    public boolean isDocument(Integer documentDefinitionId,
                              Integer communicationId,
                              Integer productCatalogId,
                              Integer concernsEntityId,
                              Integer concernsEntityElementId,
                              Integer linkedEntityId,
                              Integer linkedEntityElementId,
                              boolean audit) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParam = this
                .createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue communicationIdParam = this
                .createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        DbParameterSingleValue productCatalogIdParam = this
                .createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        DbParameterSingleValue concernsEntityIdParam = this
                .createParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
        parameterList.add(concernsEntityIdParam);

        DbParameterSingleValue concernsEntityElementIdParam = this
                .createParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
        parameterList.add(concernsEntityElementIdParam);

        DbParameterSingleValue linkedEntityIdParam = this
                .createParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
        parameterList.add(linkedEntityIdParam);

        DbParameterSingleValue linkedEntityElementIdParam = this
                .createParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
        parameterList.add(linkedEntityElementIdParam);

        DbParameterSingleValue auditParam = this
                .createParameter("@IsAudit", DbType.Boolean, audit);
        parameterList.add(auditParam);

        DbParameterSingleValue deletedStatusMarkerParam = this
                .createParameter("@DeletedStatusMarker", DbType.Integer, StatusMarkerDefinition.Deleted.getValue());
        parameterList.add(deletedStatusMarkerParam);

        // The left join picks up a Deleted marker row only when one exists for the document's
        // status. Requiring sm.StatusMarkerId to be null therefore keeps only non-deleted
        // documents. CommunicationId and ProductCatalogId use plain equality, so a null argument
        // for either matches nothing and the method returns false. The other four keys use ifnull,
        // so null matches null. With @IsAudit set, only audit documents (AuditedDocumentId
        // present) are counted; otherwise only non-audit ones are. The two kinds never count
        // together.
        String queryStr =
                "SELECT COUNT(1) " +
                        "FROM dbo_Document doc " +
                        "left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker " +
                        "WHERE doc.DocumentDefinitionId = @DocumentDefinitionId " +
                        "AND doc.CommunicationId = @CommunicationId " +
                        "AND doc.ProductCatalogId = @ProductCatalogId " +
                        "AND ifnull(doc.ConcernsEntityId, 0) = ifnull(@ConcernsEntityId, 0) " +
                        "AND ifnull(doc.ConcernsEntityElementId, 0) = ifnull(@ConcernsEntityElementId, 0)" +
                        "AND ifnull(doc.LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) " +
                        "AND ifnull(doc.LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0)" +
                        "AND ((@IsAudit = 1 and doc.AuditedDocumentId is not null) or (@IsAudit = 0 and doc.AuditedDocumentId is null) )" +
                        "AND sm.StatusMarkerId is null ";

        query.setQueryTemplate(queryStr);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        // A null count is treated as 0, which gives false.
        int result = 0;
        if (value != null)
        {
            result = (Integer)value;
        }

        return result > 0;

    }
}
