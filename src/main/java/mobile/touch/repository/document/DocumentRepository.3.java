package mobile.touch.repository.document;
import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;

public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{

    /**
     * Returns product id -> edit restriction value (0 or 1). It returns null, not an empty map,
     * when no row has both a product id and a value. Scopes that carry an edit restriction
     * attribute decide the result; otherwise the document's available-product definition for the
     * catalog does.
     */
    public Map<Integer, Integer> evaluateEditRestrictionAttribute(Integer productId, List<ProductScope> scopeList, Integer documentDefinitionId, Integer productCatalogId) throws Exception
    {
        Map<Integer, Integer> result = null;
        String additionalWhere = "";
        StringBuilder sb = new StringBuilder();

        StringBuilder psIdList = new StringBuilder();
        boolean restrictionOnScope = false;

        if (scopeList != null)
        {
            boolean separate = false;
            for (int i = 0; i < scopeList.size(); i++)
            {
                ProductScope sc = scopeList.get(i);

                // Only scopes with an edit restriction attribute add their id. If none have one,
                // the catalog query is used even for a non-empty list.
                if (sc.getEditRestrictionAttributeId() != null)
                {
                    if (!restrictionOnScope)
                        restrictionOnScope = true;

                    // A comma goes before every id but the first, e.g. scopes 7 and 9 give "7,9".
                    if (separate)
                        psIdList.append(",");
                    else separate = true;

                    psIdList.append(sc.getProductScopeId());
                }
            }
        }

        if (restrictionOnScope)
        {

            // Without productId there is no product filter, and every product of the listed scopes
            // is returned.
            if (productId != null)
            {
                StringBuilder sbTemp = new StringBuilder();
                // ifnull(..., 0) turns a line with no product id in either table into 0, so such a
                // line matches only when productId is 0.
                sbTemp.append("and ifnull(psl.ProductId, ifnull(pslt.ProductId, 0)) = ");
                sbTemp.append(productId);
                sbTemp.append(" \n");

                additionalWhere = sbTemp.toString();
            }

            // Each product line comes from the permanent table when present and from the temporary
            // one otherwise. The WHERE test on pstdd.EditRestrictionAttributeId drops rows where
            // that left join found nothing, so it acts as an inner join.
            sb.append(("select \n" +
                    "ifnull(psl.ProductId, pslt.ProductId) as ProductId, \n" +
                    "max(min(sum(ifnull( \n" +
                    "            (atrb.AttributeValueTypeId = 4 and (ifnull(pstddav.AttributeEntryId, 1) = atrvbiz.Value) ) \n" +
                    "            or (atrvbiz.AttributeEntryId = pstddav.AttributeEntryId and atrb.AttributeValueTypeId = 5) \n" +
                    "   ,0)), 1), 0) as Value \n" +
                    "from dbo_ProductScope ps \n" +
                    "        left outer join dbo_ProductScopeLine psl on psl.ProductScopeId = ps.ProductScopeId \n" +
                    "        left outer join dbo_ProductScopeLineTmp pslt on pslt.ProductScopeId = ps.ProductScopeId \n" +
                    "        left outer join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = ps.ProductScopeTypeId and pstdd.DocumentDefinitionId = #documentDefinitionId# \n" +
                    "        left outer join dbo_ProductScopeTypeDocumentDefinitionAttributeValue pstddav on pstddav.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId \n" +
                    "        left outer join dbo_Attribute atrb on pstdd.EditRestrictionAttributeId = atrb.AttributeId \n" +
                    "        left outer join dbo_AttributeValue atrvbiz on atrvbiz.AttributeId = atrb.AttributeId and atrvbiz.EntityId = 264 and atrvbiz.EntityElementId = ifnull(psl.ProductScopeObjectId, pslt.ProductScopeObjectId) \n" +
                    "where  \n" +
                    "        pstdd.EditRestrictionAttributeId is not null and \n" +
                    "        ps.ProductScopeId in (#psIdList#) \n" +
                    "        #whereCondition# group by ifnull(psl.ProductId, pslt.ProductId) ").

                            replace("#documentDefinitionId#", String.valueOf(documentDefinitionId)).
                            replace("#psIdList#", psIdList.toString()).
                            replace("#whereCondition#", additionalWhere)
            );
        }
        else
        {
            // This branch is taken when scopeList is null or no scope carries an edit restriction
            // attribute.
            if (productId != null)
            {
                StringBuilder sbTemp = new StringBuilder();
                sbTemp.append("and prd.ProductId = ");
                sbTemp.append(productId);
                sbTemp.append(" \n");

                additionalWhere = sbTemp.toString();
            }

            final DocumentAvailableProductDefinitionManager helper = DocumentAvailableProductDefinitionManager.getInstance();
            // The returned map supplies the "wheres" and "joins" SQL fragments spliced into the
            // query below.
            Map<String, String> stringsMap = helper.prepareDocumentAvailableProductDefinition(
                    documentDefinitionId, productCatalogId, 2);

            String whereStr = stringsMap.get("wheres");
            // The "wheres" fragment is checked for a leading " and ". Only then is the first "and"
            // dropped, so the fragment can stand alone as the ifnull expression. For example, "
            // and a = 1 and b = 2" becomes "  a = 1 and b = 2".
            int index = whereStr.indexOf(" and ");
            if (index == 0)
                whereStr = whereStr.replaceFirst("and", "");                                        //usunięcie początkowego "and"
            String joinString = stringsMap.get("joins");

            sb.append("select \n");
            sb.append("prd.ProductId, \n");
            sb.append("max(min(sum(ifnull( \n");
            // With no condition the expression is the constant 1, so every catalog product gets
            // Value 1 after the cap.
            if (whereStr.isEmpty())
                whereStr = "1";
            sb.append(whereStr);
            sb.append("   ,0)), 1), 0) as Value \n");
            sb.append("from \n");
            sb.append("   dbo_ProductCatalogEntry prdce \n");
            sb.append("   inner join dbo_Product prd on prd.ProductId = prdce.ProductId \n");
            sb.append(joinString);
            sb.append(" where \n");
            sb.append("   prdce.ProductCatalogId =  ");
            sb.append(productCatalogId);
            sb.append(" \n ");
            sb.append(additionalWhere);
            sb.append(" group by prd.ProductId \n");
        }

        IDataReader reader = this._connector.executeReader(sb.toString());

        final int productIdIdx = reader.getOrdinal("ProductId");
        final int valueIdx = reader.getOrdinal("Value");

        while (reader.nextResult())
        {
            Integer prodId = reader.getInt32(productIdIdx);
            Integer editRestriction = reader.getInt32(valueIdx);

            // Rows with a null product id or value are skipped. GROUP BY yields at most one row
            // per product id, so put never replaces an earlier entry.
            if (prodId != null && editRestriction != null)
            {
                // The map is created lazily; callers must handle a null result.
                if (result == null)
                    result = new HashMap<Integer, Integer>();

                result.put(prodId, editRestriction);
            }
        }

        reader.close();

        return result;
    }


    @Override
    public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode, Integer documentDefintionId, Integer userId, Integer documentId, Integer clientPartyRoleId, Date startDate, Date endDate, Integer isEffective) throws LibraryException
    {
        // isEffective is not passed on. The concerns and linked pairs are null, so only documents
        // with no concerns entity and no linked entity are counted.
        return this.existsExecution(actionMultiplicityMode, documentDefintionId, userId, documentId, clientPartyRoleId, startDate, endDate, null, null, null, null);
    }

    /**
     * True when a document of the definition already exists for the user and client in the window
     * the mode selects. Documents with the Deleted status marker do not count. Multiple mode never
     * queries and always answers false.
     */
    public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode, Integer documentDefintionId, Integer userId,
                                   Integer documentId, Integer clientPartyRoleId, Date startDate, Date endDate, Integer concernsEntityId,
                                   Integer concernsEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId) throws LibraryException
    {
        boolean result = false;

        if (actionMultiplicityMode != ActionMultiplicityMode.Multiple)
        {
            DbExecuteSingleQuery existsDocument = new DbExecuteSingleQuery();

            StringBuilder sb = new StringBuilder();

            // A non-null documentId excludes that document from the count, so a document being
            // edited does not count against itself.
            existsDocument.addSingleParameter("@DocumentId", DbType.Integer, documentId);
            existsDocument.addSingleParameter("@DocumentDefinitionId", DbType.Integer, documentDefintionId);
            existsDocument.addSingleParameter("@UserId", DbType.Integer, userId);
            existsDocument.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
            // Used with the left join on dbo_StatusMarker and the "sm.StatusMarkerId is null"
            // test, so documents whose status carries the Deleted marker are never counted.
            existsDocument.addSingleParameter("@DeletedStatusMarker", DbType.Integer, StatusMarkerDefinition.Deleted.getValue());

            switch (actionMultiplicityMode)
            {
                // Single and SingleForClient build the same query, and both restrict to the given
                // client.
                case Single:
                case SingleForClient:
                {
                    // With both dates the window comes from the arguments. Otherwise it comes from
                    // the action definition schedule in force now, and the date arguments are not
                    // bound.
                    if (startDate != null && endDate != null)
                    {
                        sb.append("select \n");
                        sb.append("  count(1) \n");
                        sb.append("from \n");
                        sb.append("  dbo_Document doc \n");
                        sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                        sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                        sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                        sb.append("where \n");
                        sb.append("  doc.DocumentDefinitionId = @DocumentDefinitionId \n");
                        sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                        sb.append("  and datetime(doc.CreateDate) between datetime(IFNULL(@DateStart, doc.CreateDate)) and datetime(IFNULL(@DateEnd, doc.CreateDate)) \n");
                        sb.append("  and sm.StatusMarkerId is null \n");

                        existsDocument.addSingleParameter("@DateStart", DbType.DateTime, startDate);
                        existsDocument.addSingleParameter("@DateEnd", DbType.DateTime, endDate);
                    }
                    else
                    {
                        sb.append("select \n");
                        sb.append("  count(1) \n");
                        sb.append("from \n");
                        sb.append("  dbo_Document doc \n");
                        sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                        sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                        sb.append("  inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = 109 and ads.ActionDefinitionId = doc.DocumentDefinitionId \n");
                        // This fragment ends in a space rather than a newline. That space is the
                        // only thing keeping the next join from running into "doc.CreateDate))". A
                        // schedule without DateEnd takes the document's CreateDate as its end.
                        sb.append("     and datetime('now', 'localtime') between datetime(ads.DateStart) and datetime(ifnull(ads.DateEnd, doc.CreateDate)) ");
                        sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                        sb.append("where \n");
                        sb.append("  doc.DocumentDefinitionId = @DocumentDefinitionId \n");
                        sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                        sb.append("  and datetime(doc.CreateDate) between datetime(ads.DateStart) and datetime(IFNULL(ads.DateEnd, doc.CreateDate)) \n");
                        sb.append("  and sm.StatusMarkerId is null \n");
                    }
                    break;
                }
                // The window is the time period of the definition's configured period type that
                // contains today. Comparison uses date(), so the time of day is ignored. No date
                // parameters are bound here.
                case MonthlySingle:
                case MonthlySingleForClient:
                {
                    sb.append("select \n");
                    sb.append("  count(1) \n");
                    sb.append("from \n");
                    sb.append("  dbo_Document doc \n");
                    sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                    sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                    sb.append("  inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId \n");
                    sb.append("  inner join dbo_TimePeriod tp on tp.TimePeriodTypeId = docd.ActionMultiplicityTimePeriodTypeId and date('now', 'localtime') between date(tp.StartDate) and date(tp.EndDate) \n");
                    sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                    sb.append("where \n");
                    sb.append("  docd.DocumentDefinitionId = @DocumentDefinitionId \n");
                    sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                    sb.append("  and date(doc.CreateDate) between date(tp.StartDate) and date(tp.EndDate) \n");
                    sb.append("  and sm.StatusMarkerId is null \n");

                    break;
                }
                // A null startDate or endDate leaves that side open through IFNULL. For example,
                // startDate null and endDate X counts every document created up to X.
                default:
                {
                    sb.append("select \n");
                    sb.append("  count(1) \n");
                    sb.append("from \n");
                    sb.append("  dbo_Document doc \n");
                    sb.append("  inner join dbo_PartySummary psow on psow.PartySummaryId = doc.OwnerPartySummaryId and psow.PartyRoleId = @UserId \n");
                    sb.append("  inner join dbo_PartySummary pscl on pscl.PartySummaryId = doc.ClientPartySummaryId and pscl.PartyRoleId = @ClientPartyRoleId \n");
                    sb.append("  left outer join dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId = @DeletedStatusMarker \n");
                    sb.append("where \n");
                    sb.append("  doc.DocumentDefinitionId = @DocumentDefinitionId \n");
                    sb.append("  and (@DocumentId is null or doc.DocumentId != @DocumentId ) \n");
                    sb.append("  and datetime(doc.CreateDate) between datetime(IFNULL(@DateStart, doc.CreateDate)) and datetime(IFNULL(@DateEnd, doc.CreateDate)) \n");
                    sb.append("  and sm.StatusMarkerId is null \n");

                    existsDocument.addSingleParameter("@DateStart", DbType.DateTime, startDate);
                    existsDocument.addSingleParameter("@DateEnd", DbType.DateTime, endDate);
                    break;
                }
            }

            // Whether the concerns pair is matched or required to be null depends only on
            // concernsEntityElementId. concernsEntityId is bound only in the non-null case.
            if (concernsEntityElementId == null)
            {
                sb.append("  and doc.ConcernsEntityId is null \n");
                sb.append("  and doc.ConcernsEntityElementId is null \n");
            }
            else
            {
                sb.append("  and doc.ConcernsEntityId = @ConcernsEntityId \n");
                sb.append("  and doc.ConcernsEntityElementId = @ConcernsEntityElementId \n");

                existsDocument.addSingleParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);
                existsDocument.addSingleParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);
            }

            // Whether the linked pair is matched or required to be null depends only on
            // linkedEntityElementId, the same way as the concerns pair.
            if (linkedEntityElementId == null)
            {
                sb.append("  and doc.LinkedEntityId is null \n");
                sb.append("  and doc.LinkedEntityElementId is null \n");
            }
            else
            {
                sb.append("  and doc.LinkedEntityId = @LinkedEntityId \n");
                sb.append("  and doc.LinkedEntityElementId = @LinkedEntityElementId \n");

                existsDocument.addSingleParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
                existsDocument.addSingleParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
            }

            existsDocument.setQueryTemplate(sb.toString());

            // count(1) always yields exactly one row, so the query returns a single value.
            Integer value = (Integer)this._connector.executeScalar(existsDocument);

            result = value.intValue() > 0;
        }

        return result;
    }

    /**
     * Odczytuje obiekt o wskazanym identyfikatorze.
     *
     * @param entityIdentity Odwołanie do obiektu.
     * @throws Exception
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        IDataReader dataReader = this.prepareDataReader(entityIdentity);

        Document entity = null;

        if (dataReader.nextResult())
        {
            entity = createDocumentEntity(dataReader);

            entity.setCanRefreshAttributesBehaviors(false);

            entity.setState(EntityState.Unchanged);

            Map<String, Object> keys = entityIdentity.getKeys();

            // LoadDetails, when present, must be a Boolean. When it is absent or true,
            // fillEntityWithData gets true.
            Object loadDetail = keys.get("LoadDetails");

            boolean lineItems;

            if (loadDetail == null || ((Boolean)loadDetail).booleanValue())
            {
                lineItems = true;
            }
            else
            {
                lineItems = false;
            }

            this.fillEntityWithData(entity, dataReader, lineItems);

            // Whether lines are loaded depends only on OnlyHeader. LoadDetails = false does not by
            // itself stop loadLines.
            Object onlyHeader = keys.get("OnlyHeader");

            if (onlyHeader != null && ((Boolean)onlyHeader).booleanValue())
            {
                lineItems = false;
            }
            else
            {
                lineItems = true;
            }

            if (lineItems)
            {
                entity.loadLines();
            }

            entity.afterLoadFromDatabase();

            // The state is set again because afterLoadFromDatabase and loadLines run after the
            // first Unchanged.
            entity.setState(EntityState.Unchanged);
        }
        else
        {
            dataReader.close();
        }

        dataReader.close();

        return entity;
    }

    /**
     * Odczytuje Document na podstawie identyfikatora
     *
     * @param documentId               Identyfikator Document.
     */
    @Override
    public Document find(Integer documentId, Integer additionalElementId) throws Exception
    {
        // additionalElementId is not used; lookup is by the "Id" key only.
        EntityIdentity entityIdentity = new EntityIdentity("Id", documentId);

        Document result = (Document)this.find(entityIdentity);

        return result;
    }

    /**
     * Returns the RelatedAvailabilityDocumentId stored on the given document.
     */
    public Integer getAvailabilityCheckDocumentId(Integer documentId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(identifier);

        query.setQueryTemplate("SELECT RelatedAvailabilityDocumentId FROM dbo_Document WHERE DocumentId = @DocumentId ");
        query.setParameterList(parameterList);

        Integer result = (Integer)_connector.executeScalar(query);

        return result;
    }

    /**
     * Finds the availability-check document of the communication for the definition and catalog.
     * Only documents with no linked entity are considered.
     */
    public Integer getAvailabiltityCheckDocumentIdInCurrentCommunication(Integer documentDefinitionId, Integer communicationId, Integer productCatalogId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParam = createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        DbParameterSingleValue productCatalogIdParam = createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);
        parameterList.add(productCatalogIdParam);

        query.setQueryTemplate("SELECT DocumentId FROM dbo_Document WHERE DocumentDefinitionId = @DocumentDefinitionId AND CommunicationId = @CommunicationId AND ProductCatalogId = @ProductCatalogId AND LinkedEntityId is null AND LinkedEntityElementId is null");
        query.setParameterList(parameterList);

        Object value = (Object)_connector.executeScalar(query);

        return (Integer) value;
    }

    /**
     * Maps document definition id -> catalog ids, only for definitions with
     * AllowMultipleExecutionInCommunication = 0. Explicitly assigned available catalogs are used
     * first. Catalogs matching the definition's product type count only when the definition has no
     * available assigned catalog.
     */
    public SparseArray<List<Integer>> getAvailableProductCatalogByDocumentDefinition() throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The fragments are joined without separators of their own, so each must keep its leading
        // or trailing space. UNION also removes pairs returned by both parts.
        query.setQueryTemplate("select " +
                " distinct " +
                "   docacd.DocumentDefinitionId as DocumentDefinitionId, " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "   dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId" +
                "   inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = docacd.DocumentDefinitionId" +
                " where " +
                "   docd.AllowMultipleExecutionInCommunication = 0 " +
                "   and prdc.IsAvailable = 1 " +
                "union " +
                "   select distinct " +
                "   docd.DocumentDefinitionId as DocumentDefinitionId, " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "    dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentDefinition docd on  docd.ProductTypeId = prdc.ContainsProductTypeId" +
                " where " +
                "    prdc.IsAvailable = 1" +
                " and docd.AllowMultipleExecutionInCommunication = 0 " +
                "   and not exists " +
                "        ( " +
                "                   select " +
                "            1 " +
                "        from dbo_ProductCatalog prdc " +
                "            inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId" +
                "        where " +
                "             docacd.DocumentDefinitionId = docd.DocumentDefinitionId" +
                "            and prdc.IsAvailable = 1" +
                "        )");

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        final SparseArray<List<Integer>> result = new SparseArray<List<Integer>>();

        final int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");
        final int productCatalogIdOrdinal = reader.getOrdinal("ProductCatalogId");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
            Integer productCatalogId = reader.getInt32(productCatalogIdOrdinal);

            // Definitions arrive in no set order, so each key's list is created the first time it
            // appears.
            List<Integer> list = result.get(documentDefinitionId);

            if (list == null)
            {
                list = new ArrayList<Integer>();
                result.append(documentDefinitionId, list);
            }

            list.add(productCatalogId);
        }
        reader.close();

        return result;
    }

    /**
     * Same rule as above for one definition. Returns an empty list, not null, when nothing
     * matches.
     */
    public List<Integer> getAvailableProductCatalogForDocumentDefinition(Integer documentDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        query.setQueryTemplate("select " +
                " distinct " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "   dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
                " where " +
                "   docacd.DocumentDefinitionId = @DocumentDefinitionId " +
                "   and prdc.IsAvailable = 1 " +
                "union " +
                "   select distinct " +
                "   prdc.ProductCatalogId as ProductCatalogId " +
                "from " +
                "    dbo_ProductCatalog prdc " +
                "   inner join dbo_DocumentDefinition docd on  docd.ProductTypeId = prdc.ContainsProductTypeId " +
                " where " +
                "   docd.DocumentDefinitionId = @DocumentDefinitionId " +
                "   and prdc.IsAvailable = 1" +
                "   and not exists " +
                "        ( " +
                "                   select " +
                "            1 " +
                "        from dbo_ProductCatalog prdc " +
                "            inner join dbo_DocumentAvailableCatalogDefinition docacd on docacd.ProductCatalogId = prdc.ProductCatalogId " +
                "        where " +
                "             docacd.DocumentDefinitionId = @DocumentDefinitionId " +
                "            and prdc.IsAvailable = 1 " +
                "        )");

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        final List<Integer> result = new ArrayList<Integer>();

        final int productCatalogIdOrdinal = reader.getOrdinal("ProductCatalogId");

        while (reader.nextResult())
        {
            Integer productCatalogId = reader.getInt32(productCatalogIdOrdinal);

            result.add(productCatalogId);
        }
        reader.close();

        return result;
    }

    /**
     * Reverse lookup of a document pointing at the given availability document. If several do,
     * only one is returned, with no ordering.
     */
    public Integer getBasicDocument(Integer availabilityDocumentId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@AvailabilityDocumentId", DbType.Integer, availabilityDocumentId);
        parameterList.add(identifier);

        query.setQueryTemplate("SELECT DocumentId FROM dbo_Document WHERE RelatedAvailabilityDocumentId = @AvailabilityDocumentId limit 1");
        query.setParameterList(parameterList);

        Integer result = (Integer)_connector.executeScalar(query);

        return result;
    }
}
