/*
 * Keeps the correction rows that a document holds against an inventory in dbo_InventoryEntryLog
 * while it is being edited. There are two kinds: quantity rows keyed by product and optional
 * batch, and one value row per document whose EntryEntityId and EntryEntityElementId are both -1.
 * The public store methods first copy the document's inventory identifiers and detail level into
 * instance fields, and the private parameter builders read those fields, so a store call must come
 * before any method that relies on them. For each line the code looks up an existing row with the
 * same keys, then inserts one with an id from the table pool, updates it, or deletes it, depending
 * on the signed quantity. Inventory-update documents compare each line with stock that already has
 * this document's own correction taken off, and write only the difference, and only when a status
 * for that direction is assigned.
 */
package mobile.touch.repository.document.inventory;

import zallatia.common.CSVUtil;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.InventoryStateUpdateOperationRange;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.domain.entity.inventory.InventoryEntryLog;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class InventoryEntryLogRepository extends AttributeSupportBaseRepository
{
    /**
     * Separator spliced between query fragments. SQL reads it as whitespace, so it does not change
     * any result.
     */
    private static final String NewLine = "\n";

    /**
     * The same name feeds every query and the table-pool id lookup in getNextEntryLogId, so both
     * must keep pointing at one table.
     */
    private static final String TableName = "dbo_InventoryEntryLog";

    /**
     * Removes this document's rows whose IsIncluded is 0. clearLogsForLines puts the id in as text
     * instead of binding a parameter.
     */
    private static final String DeleteInventorytEntryLogsForProductOrProductAndBatch =
        "delete from " + TableName + " where LockingDocumentId = @LockingDocumentId and IsIncluded = 0";

    private static final String GetActualInventoryValueQuery =
        "select ie.value - ifnull(iel.value,0) as Value " +
        " from dbo_InventoryValueVV ie " +
        " left outer  join dbo_InventoryEntryLog iel on iel.EntryEntityId = -1 " + 
        "     and iel.EntryEntityElementId = -1 " + 
        "     and iel.InventoryTypeId = ie.InventoryTypeId " + 
        "     and iel.InventoryEntityId = ie.InventoryEntityId " + 
        "     and iel.InventoryEntityElementId = ie.InventoryEntityElementId " + 
        "     and ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) " + 
        "     and ie.SerialNumber is null " + 
        "     and ifnull(iel.IsIncluded, 0) = 0 " + 
        "     and iel.LockingDocumentId = @LockingDocumentId " + 
        " WHERE " + 
        "      ie.InventoryTypeId = @InventoryTypeId " + 
        "     and ie.InventoryEntityId = @InventoryEntityId " + 
        "     and ie.InventoryEntityElementId = @InventoryEntityElementId " + 
        "     and ie.ProductId = @EntryEntityElementId ";
 
    private static final String GetExistingInventoryEntryLogQuery =
        "select InventoryEntryLogId from " + TableName +
        " where LockingDocumentId = @LockingDocumentId" +
        " and InventoryTypeId = @InventoryTypeId and InventoryEntityId = @InventoryEntityId" +
        " and InventoryEntityElementId = @InventoryEntityElementId and EntryEntityId = @EntryEntityId" + 
        " and EntryEntityElementId = @EntryEntityElementId and (@BatchId is null OR (BatchId = @BatchId)) ";

    /**
     * Every @ name here must have a parameter in the list. createParamsForSave and
     * createParamsForValue each supply all eleven, so both quantity rows and value rows go through
     * this one statement.
     */
    private static final String InsertInventoryEntryLogQuery =
        "insert into " + TableName + " ( InventoryEntryLogId" +       
            ", InventoryTypeId" +
            ", EntryEntityId" +      
            ", EntryEntityElementId" +
            ", InventoryEntityId" +  
            ", InventoryEntityElementId" +
            ", LockingDocumentId" + 
            ", Quantity" +
            ", IsIncluded," +
            "BatchId, Value )" +
        " values ( " +
        "@InventoryEntryLogId" + 
            ", @InventoryTypeId" + 
            ", @EntryEntityId" +
            ", @EntryEntityElementId" +
            ", @InventoryEntityId" +
            ", @InventoryEntityElementId" +
            ", @LockingDocumentId" +
            ", @Quantity" +
            ", @IsIncluded," +
            "@BatchId, @Value )";

    /**
     * Rewrites all columns of the row picked by InventoryEntryLogId. It takes the same
     * eleven-parameter lists as the insert, so a row can change its keys as well as its quantity
     * or value.
     */
    private static final String UpdateInventoryEntryLogQuery =
        "update " + 
            "\t" + TableName + " set " +
            "\tInventoryTypeId = @InventoryTypeId, " +
            "\tEntryEntityId = @EntryEntityId, " +
            "\tEntryEntityElementId = @EntryEntityElementId, " +
            "\tInventoryEntityId = @InventoryEntityId, " +
            "\tInventoryEntityElementId = @InventoryEntityElementId, " +
            "\tLockingDocumentId = @LockingDocumentId, " +
            "\tQuantity = @Quantity, " +
            "\tBatchId = @BatchId, " +
            "\tIsIncluded = @IsIncluded, " +
            "\tValue = @Value " +
        "where " +
            "\tInventoryEntryLogId = @InventoryEntryLogId";

    /**
     * find completes this base select through bindParameters from the base class, using the
     * identity's key. Only the three columns read by createEntity are selected.
     */
    private static final String SelectQuery =
        "select " + NewLine +
            "InventoryEntryLogId, EntryEntityId, EntryEntityElementId from " + NewLine +
            TableName + NewLine;

    /**
     * Gives one row per listed product and matching listed batch, or a null batch when none match.
     * Quantity is current stock minus this document's own logged quantity, with ifnull turning a
     * missing log into 0. Quantity is null when the product has no stock row.
     * nullif(invel.BatchId, vv.BatchId) is null holds when the batches are equal or the log has no
     * batch. The #...# placeholders are replaced as text in prepareReaderForInventoryUpdate.
     */
    private static final String SelectProductsFromDocumentQuery =
            "select " + NewLine +
            "prod.ProductId as ProductId, pba.BatchId as BatchId, (vv.Quantity - ifnull(invel.Quantity,0) ) as Quantity, invel.InventoryEntryLogId as InventoryEntryLogId " + NewLine +
            "from " + NewLine +
            "dbo_Product prod " + NewLine +
            "left outer join dbo_ProductBatch pba on pba.ProductId = prod.ProductId and pba.BatchId in (#BatchIds#) " + NewLine +
            "left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId #ConnectBatch# and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId " + NewLine +
            "left outer join dbo_InventoryEntryLog invel on " + NewLine +
           "  invel.LockingDocumentId = @DocumentId " + NewLine +
           "  and invel.InventoryTypeId = vv.InventoryTypeId " + NewLine +
           "  and invel.InventoryEntityId = vv.InventoryEntityId " + NewLine +
           "  and invel.InventoryEntityElementId = vv.InventoryEntityElementId " + NewLine +
           "  and invel.EntryEntityElementId = vv.ProductId " + NewLine +
           "  and vv.SerialNumber is null " + NewLine +
           "  and vv.ProductInstanceId is null " + NewLine +
           "  and nullif(invel.BatchId, vv.BatchId) is null " + NewLine +
            "where " + NewLine +
            "prod.ProductId in (#ProductIds#) " + NewLine;

    /**
     * The first part matches the document query. The union adds every stock row of the inventory,
     * so products held in stock but absent from the document also come back. union, unlike union
     * all, drops rows that appear in both halves, so a product present in both is returned once
     * for the same batch and quantity.
     */
    private static final String SelectProductsFromStockQuery =
            "select " + NewLine +
            "prod.ProductId as ProductId, pba.BatchId as BatchId, (vv.Quantity - ifnull(invel.Quantity,0) ) as Quantity, invel.InventoryEntryLogId as InventoryEntryLogId " + NewLine +
            "from " + NewLine +
            "dbo_Product prod " + NewLine +
            "left outer join dbo_ProductBatch pba on pba.ProductId = prod.ProductId and pba.BatchId in (#BatchIds#) " + NewLine +
            "left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId #ConnectBatch# and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId " + NewLine +
            "left outer join dbo_InventoryEntryLog invel on " + NewLine +
           "  invel.LockingDocumentId = @DocumentId " + NewLine +
           "  and invel.InventoryTypeId = vv.InventoryTypeId " + NewLine +
           "  and invel.InventoryEntityId = vv.InventoryEntityId " + NewLine +
           "  and invel.InventoryEntityElementId = vv.InventoryEntityElementId " + NewLine +
           "  and invel.EntryEntityElementId = vv.ProductId " + NewLine +
           "  and vv.SerialNumber is null " + NewLine +
           "  and vv.ProductInstanceId is null " + NewLine +
           "  and nullif(invel.BatchId, vv.BatchId) is null " + NewLine +
            "where " + NewLine +
            "prod.ProductId in (#ProductIds#) " + NewLine +
            "union " + NewLine +
            "select " + NewLine +
            "vv.ProductId as ProductId, vv.BatchId as BatchId, (vv.Quantity - ifnull(invel.Quantity,0) ) as Quantity, invel.InventoryEntryLogId as InventoryEntryLogId " + NewLine +
            "from " + NewLine +
            "dbo_InventoryQuantityVV vv " + NewLine +
            "left outer join dbo_Product prod on prod.ProductId = vv.ProductId " + NewLine +
            "left outer join dbo_ProductBatch pba on pba.ProductId = prod.ProductId #ConnectBatch# and pba.BatchId in (#BatchIds#) " + NewLine +
            "left outer join dbo_InventoryEntryLog invel on " + NewLine +
           "  invel.LockingDocumentId = @DocumentId " + NewLine +
           "  and invel.InventoryTypeId = vv.InventoryTypeId " + NewLine +
           "  and invel.InventoryEntityId = vv.InventoryEntityId " + NewLine +
           "  and invel.InventoryEntityElementId = vv.InventoryEntityElementId " + NewLine +
           "  and invel.EntryEntityElementId = vv.ProductId " + NewLine +
           "  and vv.SerialNumber is null " + NewLine +
           "  and vv.ProductInstanceId is null " + NewLine +
           "  and nullif(invel.BatchId, vv.BatchId) is null " + NewLine +
            "where " + NewLine +
            "vv.InventoryTypeId = @InventoryTypeId and " + NewLine +
            "vv.InventoryEntityId = @InventoryEntityId and " + NewLine +
            "vv.InventoryEntityElementId = @InventoryEntityElementId " + NewLine;
       
    /**
     * The id is spliced in as text, so the replacement may be one id or a comma-separated list, or
     * bound as a single id parameter.
     */
    private static final String DeleteEntryLogForDocumentsQuery = 
        "delete from " + TableName + " where LockingDocumentId in (@LockingDocumentId)"; 

    /**
     * Deletes a single row by its pooled id. deleteEntry uses it for both quantity and value rows.
     */
    private static final String DeleteEntryLogQuery =
        "delete from " + TableName + " where InventoryEntryLogId = @InventoryEntryLogId";

    /**
     * Deletes this document's rows for any inventory entity element other than the one bound. Rows
     * for the current element are kept, and so are value rows, whose entry ids are -1.
     */
    private static final String DeleteInventorytEntryLogQuery =
        "delete from \t" + TableName + " where \tLockingDocumentId = @LockingDocumentId" +
        " \tand InventoryEntityElementId <> @InventoryEntityElementId" +
        " \tand EntryEntityId <> -1" +
        " \tand EntryEntityElementId <> -1";

    /**
     * getQuantity switches on this to choose the sign. A store method must set it first, because a
     * switch on a null enum throws NullPointerException.
     */
    private InventoryDocumentActionType _inventoryActionType;

    private Integer _documentId;

    /**
     * This field and the two below identify the inventory that quantity rows belong to. Value rows
     * use the document's separate value inventory getters instead.
     */
    private Integer _inventoryTypeId;

    private Integer _inventoryEntityId;

    private Integer _inventoryEntityElementId;

    /**
     * Only at ProductAndBatch is a batch id written or used in lookups. At ProductAndSerialNumber
     * and ProductInstance, quantity rows are left untouched.
     */
    private DocumentDetailLevel _inventoryDetailLevel;

    public InventoryEntryLogRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * String.valueOf turns a null id into the text "null", and "= null" matches no row in SQL, so
     * a null id deletes nothing.
     */
    public void clearLogsForLines(Integer documentId) throws Exception
    {
        String query =
            DeleteInventorytEntryLogsForProductOrProductAndBatch.replace(
                    "@LockingDocumentId", String.valueOf(documentId));

        this._connector.executeNonQuery(query);
    }

    /**
     * Uses _documentId and _inventoryEntityElementId from the last store call. It clears this
     * document's product rows that were written for a different inventory element, keeping the
     * current element's rows.
     */
    public void deleteEntryLog() throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = createParamsForDelete();

        query.setQueryTemplate(DeleteInventorytEntryLogQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    /**
     * A null id skips the delete. Otherwise the id is written into the in (...) list as text, and
     * the parameter list stays empty.
     */
    public void deleteInventoryCorrectionsForDocument(Integer documentId) throws Exception
    {
        if (documentId != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            String queryTemplate = DeleteEntryLogForDocumentsQuery.replace(
                    "@LockingDocumentId", documentId.toString());

            query.setQueryTemplate(queryTemplate);
            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);
        }
    }

    /**
     * documentIds goes into the in (...) list unchanged, so it must already be SQL list text, such
     * as a comma-separated run of ids.
     */
    public void deleteInventoryCorrectionsForDocuments(String documentIds) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        String queryTemplate = DeleteEntryLogForDocumentsQuery.replace(
                "@LockingDocumentId", documentIds);

        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    /**
     * Builds a single keyed select, reads only the first row, and marks the entity Unchanged. It
     * returns null when nothing matches. The reader is closed before returning.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        String queryString = bindParameters(
                SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        InventoryEntryLog entity = null;
        if (reader.nextResult() == true)
        {
            // Column ordinals are looked up once and passed by position to createEntity.
            int[] indexTable = this.createIndexTable(reader);
            entity = this.createEntity(reader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        reader.close();

        return entity;
    }

    /**
     * Wraps the id in an identity keyed on InventoryEntryLogId. additionalElementId plays no part
     * in the lookup.
     */
    @Override
    public EntityElement find(Integer id, Integer additionalElementId)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("InventoryEntryLogId", id);

        return this.find(entityIdentity);
    }


	/**
	 * Returns the signed quantity to log for a line. A settlement line adds its cancelled quantity
	 * first. For example, a pseudo quantity of 5 and a cancelled quantity of 2 give 7, which
	 * DecrementState turns into -7. The result is null when the pseudo quantity is null or the
	 * action type is none of the three cases.
	 */
	public BigDecimal getQuantity(DocumentLine documentLine)
	{
		BigDecimal result = null;

		BigDecimal quantity = documentLine.getPseudoQuantityForInventoryAction();

		if (quantity != null)
		{
		    // Only settlement lines carry a cancelled quantity. Other line types use the pseudo
		    // quantity alone.
		    if (documentLine instanceof SettlementDocumentLine)
            {
                BigDecimal pseudoCancelledQuantity = ((SettlementDocumentLine)documentLine).getPseudoCancelledQuantityWithCase();
                
                if (pseudoCancelledQuantity != null)
                {
                    quantity = quantity.add(pseudoCancelledQuantity);
                }
            }
		    
			switch (_inventoryActionType)
			{
				case IncrementState:
					result = quantity;
					break;

				case DecrementState:
					result = quantity.negate();
					break;

                case InventoryUpdate:
                    result = quantity;
                    break;	
                    	
                default:
                    break;    
			}
		}

		return result;
	}
	
	/**
	 * Copies the document's keys into the fields, then stores the lines that pass the filter. At
	 * Product inventory level master lines pass, and so does every line when the definition's
	 * level is Product or DocumentAndProduct. At other levels only non-master lines pass. For
	 * example, at ProductAndBatch a master line is skipped. When the document has no lines, the
	 * fields keep their earlier values.
	 */
	public void storeLogsForLines(Document document) throws Exception
    {
        List<? extends DocumentLine> lines = document.getDocumentLines();

        if (lines != null)
        {
            // Set before the loop because storeLogForLine and the parameter builders read these
            // fields and not the document.
            this._inventoryActionType = document.getDocumentDefinition().getInventoryDocumentActionType();

            this._documentId = document.getDocumentId();
            this._inventoryTypeId = document.getInventoryTypeId();
            this._inventoryEntityId = document.getInventoryEntityId();
            this._inventoryEntityElementId = document.getInventoryEntityElementId();

            this._inventoryDetailLevel = document.getInventoryDetailLevel();
            DocumentDetailLevel documentDetailLevel = document.getDocumentDefinition().getDocumentDetailLevel();

            for (DocumentLine documentLine : lines)
            {
                if (
                    (documentLine.isMasterLine() && (_inventoryDetailLevel == DocumentDetailLevel.Product)) ||
                    (!documentLine.isMasterLine() && (_inventoryDetailLevel != DocumentDetailLevel.Product)) ||
                    (
                        (
                            (documentDetailLevel == DocumentDetailLevel.Product) || (documentDetailLevel == DocumentDetailLevel.DocumentAndProduct)
                         ) && (_inventoryDetailLevel == DocumentDetailLevel.Product) 
                     ))
                {
                    this.storeLogForLine(documentLine);
                }
            }
        }
    }
	
	/**
	 * Reads stock rows for the document's products, or for the whole inventory, and decides row by
	 * row whether to write a correction. The difference is worked out in
	 * storeLogForLineForInventoryUpdate. The fields are set unconditionally here, because
	 * prepareReaderForInventoryUpdate binds them.
	 */
	public void storeLogsForLinesForInventoryUpdate(Document document, boolean hasStatusAssignedForIncrease,
            boolean hasStatusAssignedForDecrease) throws Exception
    {
        this._inventoryActionType = document.getDocumentDefinition().getInventoryDocumentActionType();

        this._documentId = document.getDocumentId();
        this._inventoryTypeId = document.getInventoryTypeId();
        this._inventoryEntityId = document.getInventoryEntityId();
        this._inventoryEntityElementId = document.getInventoryEntityElementId();
        this._inventoryDetailLevel = document.getInventoryDetailLevel();

        boolean isChangeInventoryStateStatus = document.isChangeInventoryStateStatus();
        
        InventoryStateUpdateOperationRange operationRange = document.getInventoryStateUpdateOperatingRange();

        boolean allPossibleDocumentLines;
        // Only the ProductsIntroduceInDocument range limits the work to lines with an entered
        // value. Every other range, including a null range, takes all lines.
        if (operationRange == InventoryStateUpdateOperationRange.ProductsIntroduceInDocument)
        {
            allPossibleDocumentLines = false;
        }
        else
        {
            allPossibleDocumentLines = true;
        }
        
        // Trzeba zapisywac wiersze z nullem
        boolean allowNulls;
        // The same test as above. Outside ProductsIntroduceInDocument, lines with no quantity and
        // stock rows with no line are still logged, so they can be corrected to zero stock.
        if (document.getInventoryStateUpdateOperatingRange() == InventoryStateUpdateOperationRange.ProductsIntroduceInDocument)
        {
            allowNulls = false;
        }
        else
        {
            allowNulls = true;
        }

        // This flag only matters for lines whose quantity is exactly zero.
        boolean allowZeros = document.isSaveItemWithAmountZero();

        // The reader is opened with the fields just set. Its ordinals are fetched once, before the
        // loop.
        IDataReader reader = prepareReaderForInventoryUpdate(document);

        int productIdIdx = reader.getOrdinal("ProductId");
        int batchIdIdx = reader.getOrdinal("BatchId");
        int quantityIdx = reader.getOrdinal("Quantity");
        int inventoryEntryLogIdIdx = reader.getOrdinal("InventoryEntryLogId");

        while (reader.nextResult())
        {
            // ProductId is always present, because both query halves produce it. Batch, quantity
            // and log id can each be null from the outer joins.
            Integer productId = reader.getInt32(productIdIdx);
            Integer batchId = reader.getNInt32(batchIdIdx);
            BigDecimal inventoryPseudoQuantity = reader.getNReal(quantityIdx);

            Integer inventoryEntryLogId = reader.getNInt32(inventoryEntryLogIdIdx);

            // Matches the stock row to a document line by product and batch at the inventory
            // detail level. A null result means the product is in stock but not in the document.
            DocumentLine documentLine = document.getDocumentLine(productId, batchId,
                    null, null, _inventoryDetailLevel);

            BigDecimal linePseudoQuantity = null;
            boolean hasEnteredValue = false;

            boolean storeLog = false;
            // For example, with ProductsIntroduceInDocument and no save-zero setting, a line
            // entered as 0 is skipped and a stock-only product is skipped. Under another range
            // both are logged.
            if (documentLine != null)
            {
                hasEnteredValue = documentLine.getHasEnteredValue();
                // A line that exists but has no entered value is still logged only when all lines
                // are in scope.
                if (hasEnteredValue || allPossibleDocumentLines)
                {
                    linePseudoQuantity = documentLine.getPseudoQuantityForInventoryAction();

                    if (linePseudoQuantity == null) //JezeliWiersz nie ma wartosci
                    {
                        storeLog = allowNulls;
                    }
                    else if (linePseudoQuantity.compareTo(BigDecimal.ZERO) == 0) //Jezeli jej wartosci sa na 0
                    {
                        // A zero line is written when either zeros are allowed or nulls are
                        // allowed.
                        if ((allowZeros == false) && (allowNulls == false))// nie ustawiono zapisu do 0
                        {
                            storeLog = false;
                        }
                        else
                        {
                            storeLog = true;
                        }
                    }
                    else
                    {
                        storeLog = true;
                    }
                }
            }
            else
            {
                // A stock row with no matching line is written only when nulls are allowed. It
                // then goes on with a null line quantity and hasEnteredValue false.
                storeLog = allowNulls;
            }
            
            if (storeLog == true)
            {
                // A fresh query object is used for each row. The helpers overwrite its template
                // and parameters.
                DbExecuteSingleQuery query = new DbExecuteSingleQuery();

                this.storeLogForLineForInventoryUpdate(inventoryEntryLogId, productId, batchId,
                        linePseudoQuantity, inventoryPseudoQuantity,
                        hasEnteredValue, isChangeInventoryStateStatus,
                        hasStatusAssignedForIncrease, hasStatusAssignedForDecrease, query);

            }
        }

        // The reader is closed after all rows are handled.
        reader.close();
    }
		
	/**
	 * Like storeLogsForLines, but the settlement lines are first merged per product when the
	 * definition's level is Product or DocumentAndProduct, so each product gets one row.
	 */
	public void storeLogsForLinesInSettlementDocument(SettlementDocument document) throws Exception
	{
	    // Returns a new list. At the product levels it holds merged copies, not the document's own
	    // line objects.
	    List<SettlementDocumentLine> lines = this.groupLinesForSave(document);
	
        if (lines != null)
        {
            this._inventoryActionType = document.getDocumentDefinition().getInventoryDocumentActionType();

            this._documentId = document.getDocumentId();
            this._inventoryTypeId = document.getInventoryTypeId();
            this._inventoryEntityId = document.getInventoryEntityId();
            this._inventoryEntityElementId = document.getInventoryEntityElementId();

            this._inventoryDetailLevel = document.getInventoryDetailLevel();
            DocumentDetailLevel documentDetailLevel = document.getDocumentDefinition().getDocumentDetailLevel();

            for (DocumentLine documentLine : lines)
            {
                if (
                    (documentLine.isMasterLine() && (_inventoryDetailLevel == DocumentDetailLevel.Product)) ||
                    (!documentLine.isMasterLine() && (_inventoryDetailLevel != DocumentDetailLevel.Product)) ||
                    (
                        (
                            (documentDetailLevel == DocumentDetailLevel.Product) || (documentDetailLevel == DocumentDetailLevel.DocumentAndProduct)
                         ) && (_inventoryDetailLevel == DocumentDetailLevel.Product) 
                     ))
                {
                    this.storeLogForLine(documentLine);
                }
            }
        }
	}
	
    /**
     * Upserts the document's value row with the value to save, passed as given. The row is found
     * by value inventory keys, entry ids of -1 and this document id.
     */
    public void storeValueInventoryCorrections(Document document)
            throws Exception
    {
        Integer existingEntryLogId = this.getExistingValueInventoryEntryLog(document);
        BigDecimal value = document.getDocumentValueToSave();

        if (existingEntryLogId != null)
        {
            this.updateValueInventoryEntryLog(existingEntryLogId, document, value);
        }
        else
        {
            this.insertValueInventoryEntryLog(document, value);
        }
    }	
	
    /**
     * Writes the value correction as the document value minus the actual stored value, which
     * already excludes this document's own correction. The row is written only when the sign's
     * status is assigned.
     */
    public void storeValueInventoryCorrectionsForInventoryUpdate(Document document,
            boolean hasStatusAssignedForIncrease, boolean hasStatusAssignedForDecrease) throws Exception
    {
        // jesli w dukumnecie edytowanym z review mamy linie dokumentu
        // a w dokuemncie mamy wymique ze pozwalamy tylko na modyfikacje standardowych linii
        // to modyfikuje sie ylko pole InventoryPseudoQuantity, pozostale pola sa nietykalne.
        if (document.isEditFromReview() && !document.canModifyLinesAndHeader())
        {
            // When editing from review with lines and header locked, each line's inventory pseudo
            // quantity is refreshed from current stock. Nothing else on the line changes.
            List<DocumentLine> lines = (List<DocumentLine>) document.getDocumentLines();
            if (lines != null)
            {
                //mam linie wiec teraz pobraq aktualne ilosci inwentaryzacyjne
                InventoryEntryRepository entryRepository = (InventoryEntryRepository) RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.InventoryEntry.getValue());
                Map<Integer, BigDecimal> inventoryQuantityList = entryRepository
                        .findQuantityForProductInPseudoUnit(document, this._inventoryTypeId,
                                this._inventoryEntityId, this._inventoryEntityElementId);

                //mam wszystko wiec zmodyfikuj ilosc z obecnego stanu.
                for (DocumentLine line : lines)
                {
                    Integer productId = line.getProductId();
                    // A product missing from the map gets a null inventory pseudo quantity.
                    BigDecimal inventoryPseudoQuantity = inventoryQuantityList.get(productId);
                    //edytuje linie
                    line.setInventoryPseudoQuantity(inventoryPseudoQuantity);

                }
            }
        }

        // Looked up before the value is computed, so the branches below can choose between update,
        // insert and delete.
        Integer existingEntryLogId = this.getExistingValueInventoryEntryLog(document);

        BigDecimal documentValue = document.getDocumentValueToSave();

        // A null document value counts as zero. For example, an actual value of 100 then gives
        // -100, which is written only with a decrease status.
        if (documentValue == null)
        {
            documentValue = BigDecimal.ZERO;
        }

        BigDecimal actualInventoryValue = getActualInventoryValue(document);

        // Example: a document value of 150 against an actual 100 gives +50, stored only with an
        // increase status. A result of -50 needs a decrease status. Zero deletes an existing row;
        // a sign without its status writes nothing and leaves an existing row as it is.
        BigDecimal value = documentValue.subtract(actualInventoryValue);

        if (((value.signum() > 0) && (hasStatusAssignedForIncrease)) ||
                ((value.signum() < 0) && (hasStatusAssignedForDecrease)))
        {
            if (existingEntryLogId != null)
            {
                this.updateValueInventoryEntryLog(existingEntryLogId, document, value);
            }
            else
            {
                this.insertValueInventoryEntryLog(document, value);
            }
        }
        else if ((value.signum() == 0) && (existingEntryLogId != null))
        {
            // A difference of zero removes the value row, so no zero-valued correction row is
            // kept.
            this.deleteEntry(existingEntryLogId, new DbExecuteSingleQuery());
        }
    }	
	
    /**
     * Needs _documentId from an earlier store call.
     */
    public void updateInventoryEntryLogForDocument() throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // Binds @LockingDocumentId as a parameter instead of replacing it as text. This deletes
        // every row of the document, included or not.
        parameterList.add(new DbParameterSingleValue("@LockingDocumentId", DbType.Integer, _documentId));

        query.setQueryTemplate(DeleteEntryLogForDocumentsQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    /**
     * Reads the three columns by position from createIndexTable. Only the id and the two entry
     * keys are loaded into the entity.
     */
    private InventoryEntryLog createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        Integer inventoryEntryLogId = reader.getInt32(indexTable[0]);
        
        Integer entryEntityId = reader.getInt32(indexTable[1]);
        Integer entryEntityElementId = reader.getInt32(indexTable[2]);
        
        InventoryEntryLog result = new InventoryEntryLog();
        
        result.setInventoryEntryLogId(inventoryEntryLogId);
        result.setEntryEntityId(entryEntityId);
        result.setEntryEntityElementId(entryEntityElementId);

        return result;
    }

    /**
     * The order here fixes the indices 0, 1 and 2 that createEntity reads, so the two must change
     * together.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = new int[]
                          {
                            reader.getOrdinal("InventoryEntryLogId"), 
                            reader.getOrdinal("EntryEntityId"),
                            reader.getOrdinal("EntryEntityElementId"),
                          };

        return result;
    }

    /**
     * Keys the actual-value query on the document's value inventory and its id. The product filter
     * is bound to -1.
     */
    private List<DbParameter> createParamsForActualInventoryValue(Document document) {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer,
                document.getValueInventoryTypeId());

        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer,
                document.getValueInventoryEntityId());

        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer,
                document.getValueInventoryEntityElementId());

        parameterList.add(inventoryEntityElementIdParam);

        DbParameterSingleValue entryEntityElementIdParam = new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer,
                -1);

        parameterList.add(entryEntityElementIdParam);

        DbParameterSingleValue inventoryLockingDocumentIdParam = new DbParameterSingleValue("@LockingDocumentId", DbType.Integer,
                document.getDocumentId());

        parameterList.add(inventoryLockingDocumentIdParam);

        return parameterList;
    }

    /**
     * Binds the two names used by DeleteInventorytEntryLogQuery from the fields.
     */
    private List<DbParameter> createParamsForDelete()
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue documentIdParam =
            new DbParameterSingleValue("@LockingDocumentId", DbType.Integer, _documentId); 
        parameterList.add(documentIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam =
            new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, _inventoryEntityElementId); 
        parameterList.add(inventoryEntityElementIdParam);
        
        return parameterList;
    }
    
    /**
     * Lookup keys for one line's quantity row, using the product entity type and the line's
     * product. The batch is bound only at ProductAndBatch. Otherwise it is null, so a row for any
     * batch of the product matches.
     */
    private List<DbParameter> createParamsForExisting(DocumentLine documentLine)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer,
                _inventoryTypeId);

        parameterList.add(inventoryTypeIdParam);

        int entryEntityId = EntityType.Product.getValue();

        DbParameterSingleValue entryEntityIdParam = new DbParameterSingleValue("@EntryEntityId", DbType.Integer,
                entryEntityId);

        parameterList.add(entryEntityIdParam);

        int productId = documentLine.getProductId();

        DbParameterSingleValue entryEntityElementIdParam = new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer,
                productId);

        parameterList.add(entryEntityElementIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer,
                _inventoryEntityId);

        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer,
                _inventoryEntityElementId);

        parameterList.add(inventoryEntityElementIdParam);

        DbParameterSingleValue inventoryLockingDocumentIdParam = new DbParameterSingleValue("@LockingDocumentId", DbType.Integer,
                _documentId);

        parameterList.add(inventoryLockingDocumentIdParam);

        // For example, at Product level a line with batch 9 binds null, so it finds the product's
        // row whatever batch that row holds.
        Integer batchIdValue = (_inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch) ? documentLine.getBatchId() : null;

        DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer,
                batchIdValue);

        parameterList.add(batchIdParam);

        DbParameterSingleValue valueParam = new DbParameterSingleValue("@Value", DbType.Text,
                null);
        
        parameterList.add(valueParam);
        
        return parameterList;
    }

    /**
     * Keys for the document's value row: value inventory ids, entry ids of -1, and a null batch,
     * so the batch condition is dropped.
     */
    private List<DbParameter> createParamsForExistingValueEntry(Document document) {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer,
                document.getValueInventoryTypeId());

        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue entryEntityIdParam = new DbParameterSingleValue("@EntryEntityId", DbType.Integer,
                -1);

        parameterList.add(entryEntityIdParam);

        DbParameterSingleValue entryEntityElementIdParam = new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer,
                -1);

        parameterList.add(entryEntityElementIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer,
                document.getValueInventoryEntityId());

        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer,
                document.getValueInventoryEntityElementId());

        parameterList.add(inventoryEntityElementIdParam);

        DbParameterSingleValue inventoryLockingDocumentIdParam = new DbParameterSingleValue("@LockingDocumentId", DbType.Integer,
                document.getDocumentId());

        parameterList.add(inventoryLockingDocumentIdParam);

        DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer,
                null);

        parameterList.add(batchIdParam);

        return parameterList;
    }

    /**
     * Full column set for a quantity row. Quantity is the signed value, IsIncluded is 0 and Value
     * is null. Every insert and update of a product row goes through here.
     */
    private List<DbParameter> createParamsForSave(int entryLogId, Integer productId, Integer batchId, BigDecimal quantity)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryEntryLogIdParam = new DbParameterSingleValue("@InventoryEntryLogId", DbType.Integer,
                entryLogId);

        parameterList.add(inventoryEntryLogIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer,
                _inventoryTypeId);

        parameterList.add(inventoryTypeIdParam);

        int entryEntityId = EntityType.Product.getValue();

        DbParameterSingleValue entryEntityIdParam = new DbParameterSingleValue("@EntryEntityId", DbType.Integer,
                entryEntityId);

        parameterList.add(entryEntityIdParam);

        DbParameterSingleValue entryEntityElementIdParam = new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer,
                productId);

        parameterList.add(entryEntityElementIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer,
                _inventoryEntityId);

        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer,
                _inventoryEntityElementId);

        parameterList.add(inventoryEntityElementIdParam);

        DbParameterSingleValue inventoryLockingDocumentIdParam = new DbParameterSingleValue("@LockingDocumentId", DbType.Integer,
                _documentId);

        parameterList.add(inventoryLockingDocumentIdParam);

        DbParameterSingleValue quantityParam = new DbParameterSingleValue("@Quantity", DbType.Real,
                quantity);
        
        parameterList.add(quantityParam);

        DbParameterSingleValue isIncludedParam = new DbParameterSingleValue("@IsIncluded", DbType.Integer,
                0);
        
        parameterList.add(isIncludedParam);

        // A batch is written only at ProductAndBatch. At other levels the row holds a null batch,
        // so there is one row per product.
        Integer batchIdValue = (_inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch) ? batchId : null;
        
        DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer,
                batchIdValue);

        parameterList.add(batchIdParam);

        DbParameterSingleValue valueParam = new DbParameterSingleValue("@Value", DbType.Text,
                null);
        
        parameterList.add(valueParam);
        
        return parameterList;
    }

    /**
     * Full column set for a value row. Quantity and batch are null, the entry ids are -1, and the
     * amount is bound as Real2.
     */
    private List<DbParameter> createParamsForValue(int entryLogId, Document document, BigDecimal value)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryEntryLogIdParam = new DbParameterSingleValue("@InventoryEntryLogId", DbType.Integer,
                entryLogId);

        parameterList.add(inventoryEntryLogIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer,
                document.getValueInventoryTypeId());

        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue entryEntityIdParam = new DbParameterSingleValue("@EntryEntityId", DbType.Integer,
                -1);

        parameterList.add(entryEntityIdParam);

        DbParameterSingleValue entryEntityElementIdParam = new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer,
                -1);

        parameterList.add(entryEntityElementIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer,
                document.getValueInventoryEntityId());

        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer,
                document.getValueInventoryEntityElementId());

        parameterList.add(inventoryEntityElementIdParam);

        DbParameterSingleValue inventoryLockingDocumentIdParam = new DbParameterSingleValue("@LockingDocumentId", DbType.Integer,
                document.getDocumentId());

        parameterList.add(inventoryLockingDocumentIdParam);

        DbParameterSingleValue quantityParam = new DbParameterSingleValue("@Quantity", DbType.Real,
                null);

        parameterList.add(quantityParam);

        DbParameterSingleValue isIncludedParam = new DbParameterSingleValue("@IsIncluded", DbType.Integer,
                0);

        parameterList.add(isIncludedParam);

        DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer,
                null);

        parameterList.add(batchIdParam);

        DbParameterSingleValue valueParam = new DbParameterSingleValue("@Value", DbType.Real2,
                value);

        parameterList.add(valueParam);

        return parameterList;
    }

    /**
     * Reuses the caller's query object, replacing its template and parameters before it runs.
     */
    private void deleteEntry(Integer entryLogId, DbExecuteSingleQuery query)
            throws LibraryException {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entryLogIdParam = new DbParameterSingleValue(
                "@InventoryEntryLogId", DbType.Integer, entryLogId);

        parameterList.add(entryLogIdParam);

        query.setQueryTemplate(DeleteEntryLogQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
    }
    
    /**
     * Reads the first row's Value. When no row comes back, or the value is null, it returns 0, so
     * a document with no stored value has a difference equal to its own value.
     */
    private BigDecimal getActualInventoryValue(Document document) throws LibraryException {
         DbExecuteSingleQuery query = new DbExecuteSingleQuery();

         List<DbParameter> parameterList = this
                 .createParamsForActualInventoryValue(document);

         query.setQueryTemplate(GetActualInventoryValueQuery);
         query.setParameterList(parameterList);
         IDataReader reader = _connector.executeReader(query);

         int valueIdx = reader.getOrdinal("Value");

         BigDecimal result = null;
         if (reader.nextResult() == true) {
             result = reader.getReal(valueIdx);
         }

         reader.close();

         if (result == null) {
             result = BigDecimal.ZERO;
         }

         return result;
    }

    /**
     * Delegates to the existing-row lookup, so a line with no stored row gives null.
     */
    private Integer getEntryLogId(DocumentLine documentLine) throws Exception
    {
        Integer result = this.getExistingEntryLogId(documentLine);

        return result;
    }

    /**
     * The scalar is cast to Integer. No row gives null, which makes the caller insert.
     */
    private Integer getExistingEntryLogId(DocumentLine documentLine) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = this.createParamsForExisting(documentLine);

        query.setQueryTemplate(GetExistingInventoryEntryLogQuery);
        query.setParameterList(parameterList);

        Integer result = null;

        Object scalar = this._connector.executeScalar(query);

        if (scalar != null)
        {
            result = (Integer) scalar;
        }

        return result;
    }

    private Integer getExistingValueInventoryEntryLog(Document document) throws LibraryException {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = this.createParamsForExistingValueEntry(document);

        query.setQueryTemplate(GetExistingInventoryEntryLogQuery);
        query.setParameterList(parameterList);

        Integer result = null;

        Object scalar = this._connector.executeScalar(query);

        if (scalar != null) {
            result = (Integer) scalar;
        }

        return result;
    }

    /**
     * Takes the next unique id from the table pool for this table. A new pool repository is
     * created on each call.
     */
    private int getNextEntryLogId() throws Exception
    {
        TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);

        int id = pool.getTableUniqueId();

        return id;
    }	
    
    /**
     * Merges settlement lines per product at the Product and DocumentAndProduct levels. For
     * example, two lines for product 7 with pseudo quantities 3 and 4 and cancelled quantities 1
     * and null become one line with 7 and 1. The merged lines come out in HashMap order, not
     * document order. At other levels a copy of the list is returned unchanged. getLines must not
     * return null, since its size is read first.
     */
    private List<SettlementDocumentLine> groupLinesForSave(SettlementDocument document) throws Exception
    {
        List<SettlementDocumentLine> documentLines = document.getLines();
        DocumentDetailLevel documentDetailLevel = document.getDocumentDefinition().getDocumentDetailLevel();

        List<SettlementDocumentLine> result = new ArrayList<SettlementDocumentLine>(documentLines.size());
        Map<Integer, SettlementDocumentLine> tmpLines = new HashMap<Integer, SettlementDocumentLine>();
        if (documentDetailLevel.equals(DocumentDetailLevel.Product) ||
            documentDetailLevel.equals(DocumentDetailLevel.DocumentAndProduct))
        {
            Iterator<SettlementDocumentLine> documentLineIterator = documentLines.iterator();
            
            while (documentLineIterator.hasNext())
            {
                SettlementDocumentLine line = documentLineIterator.next();
                
                Integer productId = line.getProductId();
                
                SettlementDocumentLine tmpLine = tmpLines.get(productId);
                
                if (tmpLine == null)
                {
                    // The first line of each product is copied into a new line, so the document's
                    // own line is never changed by the additions below.
                    tmpLine = new SettlementDocumentLine(document);
                    
                    tmpLine.rewriteValues(line);
                    
                    tmpLines.put(productId, tmpLine);
                    
                    // The first line's quantities are already in the copy, so they are skipped
                    // here to avoid counting them twice.
                    continue;
                }
                
                BigDecimal pseudoQuantity = line.getPseudoQuantity();
                // A null quantity adds nothing. A null running total is replaced by the first
                // non-null value.
                if (pseudoQuantity != null)
                {
                    BigDecimal currentPseudoQuantity = tmpLine.getPseudoQuantity(); 
                    if (currentPseudoQuantity != null)
                    {
                        currentPseudoQuantity = currentPseudoQuantity.add(pseudoQuantity);
                    }
                    else
                    {
                        currentPseudoQuantity = pseudoQuantity;
                    }
                    
                    tmpLine.setPseudoQuantity(currentPseudoQuantity);
                }
                
                BigDecimal pseudoCancelledQuantity = line.getPseudoCancelledQuantityWithCase();
                if (pseudoCancelledQuantity != null)
                {
                    BigDecimal currentPseudoCancelledQuantity = tmpLine.getPseudoCancelledQuantityWithCase(); 
                    if (currentPseudoCancelledQuantity != null)
                    {
                        currentPseudoCancelledQuantity = currentPseudoCancelledQuantity.add(pseudoCancelledQuantity);
                    }
                    else
                    {
                        currentPseudoCancelledQuantity = pseudoCancelledQuantity;
                    }
                    
                    tmpLine.setPseudoCancelledQuantity(currentPseudoCancelledQuantity);
                }
            }
            
            Collection<SettlementDocumentLine> values = tmpLines.values();
            
            result.addAll(values);
            
            return result;
        }
        
        result.addAll(documentLines);
        
        return result;
    } 

    /**
     * Takes a pooled id, builds the product row from the fields, and inserts it with the given
     * signed quantity.
     */
    private void insertNewEntry(Integer productId, Integer batchId, DbExecuteSingleQuery query, BigDecimal quantity) throws Exception
    {
        Integer nextId = this.getNextEntryLogId();

        List<DbParameter> parameterList = this.createParamsForSave(nextId, productId, batchId, quantity);

        query.setQueryTemplate(InsertInventoryEntryLogQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);                    
    }
    
    /**
     * Recomputes the signed quantity from the line and the action type, and takes the batch from
     * the line. createParamsForSave drops the batch below ProductAndBatch.
     */
    private void insertNewEntry(DocumentLine documentLine, DbExecuteSingleQuery query) throws Exception
    {
        Integer productId = documentLine.getProductId();
        Integer batchId = documentLine.getBatchId();
        BigDecimal quantity = this.getQuantity(documentLine);
        
        this.insertNewEntry(productId, batchId, query, quantity);
    }

    /**
     * Each insert takes a fresh pooled id, and the value row is written under the document's value
     * inventory keys.
     */
    private void insertValueInventoryEntryLog(Document document, BigDecimal value)
            throws Exception {
        Integer nextEtryLogId = this.getNextEntryLogId();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = this.createParamsForValue(
                nextEtryLogId, document, value);

        query.setQueryTemplate(InsertInventoryEntryLogQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    /**
     * Builds and runs the stock query. It collects product ids and non-null batch ids from the
     * lines in scope, joins them with CSVUtil and replaces the placeholders. The caller must close
     * the returned reader.
     */
    private IDataReader prepareReaderForInventoryUpdate(Document document) throws Exception
    {
        InventoryStateUpdateOperationRange operationRange = document.getInventoryStateUpdateOperatingRange();

        boolean allPossibleDocumentLines;
        if (operationRange == InventoryStateUpdateOperationRange.ProductsIntroduceInDocument)
        {
            allPossibleDocumentLines = false;
        }
        else
        {
            allPossibleDocumentLines = true;
        }

        List<Integer> productIdCollection = new ArrayList<Integer>();
        List<Integer> batchIdCollection = new ArrayList<Integer>();
        
        // The document must have a non-null line list here, because the loop reads it directly.
        List<DocumentLine> documentLines = (List<DocumentLine>)document.getDocumentLines();

        for (DocumentLine documentLine : documentLines)
        {
            if ((documentLine.getHasEnteredValue() == true) || (allPossibleDocumentLines == true))
            {
                productIdCollection.add(documentLine.getProductId());

                Integer batchId = documentLine.getBatchId();
                if (batchId != null)
                {
                    batchIdCollection.add(batchId);
                }            
            }
        }
       
        String productIds;
        
        // With no ids the placeholder becomes 0, so the in (...) clause still holds a value and
        // the query stays valid.
        if (!productIdCollection.isEmpty())
        {
            productIds = CSVUtil.arrayListToString(productIdCollection);
        }
        else
        {
            productIds = null;
        } 
        
        String batchIds;
        
        if(!batchIdCollection.isEmpty())
        {
            batchIds = CSVUtil.arrayListToString(batchIdCollection);
        }
        else
        {
            batchIds = null;
        }

        String queryText;
        // AllProductsInStock uses the union query, which adds stock-only products. Every other
        // range reads only the listed products.
        if (operationRange == InventoryStateUpdateOperationRange.AllProductsInStock)
        {
            queryText = SelectProductsFromStockQuery;
        }
        else
        {
            queryText = SelectProductsFromDocumentQuery;
        }
        
        // The batch join is added only when the lines carry batches. Without it, stock rows join
        // on product and inventory alone.
        queryText = queryText.replace("#ConnectBatch#", (batchIds != null) ? " and vv.BatchId = pba.BatchId " : "");
        queryText = queryText.replace("#BatchIds#", (batchIds != null) ? batchIds : "0");
        queryText = queryText.replace("#ProductIds#", (productIds != null) ? productIds : "0");
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // @DocumentId drives the join to the log, so this document's own logged quantity is taken
        // off stock.
        DbParameterSingleValue inventoryLockingDocumentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer,
                _documentId);

        parameterList.add(inventoryLockingDocumentIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer,
                this._inventoryTypeId);

        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer,
                this._inventoryEntityId);

        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer,
                this._inventoryEntityElementId);

        parameterList.add(inventoryEntityElementIdParam);

        query.setQueryTemplate(queryText);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    /**
     * Writes one line's quantity row. A null or zero quantity deletes an existing row and does
     * nothing when there is none. A non-zero quantity inserts or updates. For example, a quantity
     * going from 5 to 0 removes the row. Serial-number and product-instance levels leave rows
     * alone.
     */
    private void storeLogForLine(DocumentLine documentLine) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        //Sprawdz czy trzeba zakladac wpis
        BigDecimal quantity = getQuantity(documentLine);
        // The lookup matches by batch only at ProductAndBatch, as createParamsForExisting does.
        Integer entryLogId = this.getEntryLogId(documentLine);

        boolean quantityNotSet = (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0);

        //Jezeli dokument jest z seriami, to nie modyfikuj zapisu korekt ilosci
        if (_inventoryDetailLevel != DocumentDetailLevel.ProductAndSerialNumber && _inventoryDetailLevel != DocumentDetailLevel.ProductInstance)
        {
            if (quantityNotSet && entryLogId != null)
            {
                this.deleteEntry(entryLogId, query);
            }
            else if (!quantityNotSet)
            {
                if (entryLogId == null)
                {
                    this.insertNewEntry(documentLine, query);
                }
                else
                {
                    this.updateEntry(documentLine, query, entryLogId);
                }
            }
        }
    }

    /**
     * Writes the difference between the line quantity and net stock. For example, 8 counted
     * against 10 in stock gives -2, which is written only with a decrease status. A sign whose
     * status is not assigned writes nothing and keeps any existing row. A zero difference, or a
     * line with no entered value while the state status is not changing, deletes the existing row.
     */
    private void storeLogForLineForInventoryUpdate(Integer entryLogId, Integer productId, Integer batchId,
            BigDecimal linePseudoQuantity, BigDecimal inventoryPseudoQuantity,
            boolean hasEnteredValue, boolean isChangeInventoryStateStatus,
            boolean hasStatusAssignedForIncrease, boolean hasStatusAssignedForDecrease, DbExecuteSingleQuery query) throws Exception
    {
//Jezeli dokument jest z seriami, to nie modyfikuj zapisu korekt ilosci
        if (_inventoryDetailLevel != DocumentDetailLevel.ProductAndSerialNumber && _inventoryDetailLevel != DocumentDetailLevel.ProductInstance)
        {
            BigDecimal inventoryQuantity;
            // A null stock quantity, meaning the product has no stock row, counts as 0.
            if (inventoryPseudoQuantity == null)
            {
                inventoryQuantity = BigDecimal.ZERO;
            }
            else
            {
                inventoryQuantity = inventoryPseudoQuantity;
            }

            if (hasEnteredValue == true || isChangeInventoryStateStatus == true) //wprowadzono wartosc pola - trzeba ustawic korekte
            {
                BigDecimal lineQuantity;
                // A null line quantity, from a stock-only product or an empty line, counts as 0,
                // so the whole stock amount is corrected away.
                if (linePseudoQuantity == null)
                {
                    lineQuantity = BigDecimal.ZERO;
                }
                else
                {
                    lineQuantity = linePseudoQuantity;
                }

                // inventoryQuantity comes from the query, which already subtracts this document's
                // own logged quantity.
                BigDecimal quantityDifference = lineQuantity.subtract(inventoryQuantity);

                switch (quantityDifference.signum())
                {
                    case -1:
                        if (hasStatusAssignedForDecrease == true)
                        {
                            if (entryLogId == null)
                            {
                                insertNewEntry(productId, batchId, query, quantityDifference);
                            }
                            else
                            {
                                updateEntry(productId, batchId, query, entryLogId, quantityDifference);
                            }
                        }
                        break;

                    case 1:
                        if (hasStatusAssignedForIncrease == true)
                        {
                            if (entryLogId == null)
                            {
                                insertNewEntry(productId, batchId, query, quantityDifference);
                            }
                            else
                            {
                                updateEntry(productId, batchId, query, entryLogId, quantityDifference);
                            }
                        }
                        break;

                    default:
                        if (entryLogId != null) //Jezeli wartosci sa na 0 to usun wpisy
                        {
                            this.deleteEntry(entryLogId, query);
                        }
                        break;
                }          
            }
            else
            {
                if (entryLogId != null) //Jezeli nie ma wpisanej wartosci to trzeba skasowac wpis jesli istnial
                {
                    this.deleteEntry(entryLogId, query);
                }
            }
        }
    }

    /**
     * Overwrites every column of the row with the given id, taking the keys from the fields and
     * the quantity as passed.
     */
    private void updateEntry(Integer productId, Integer batchId, DbExecuteSingleQuery query, Integer entryLogId, BigDecimal quantity)
        throws LibraryException
    {
        List<DbParameter> parameterList = this
                .createParamsForSave(entryLogId, productId, batchId, quantity);

        query.setQueryTemplate(UpdateInventoryEntryLogQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    /**
     * Recomputes the signed quantity through getQuantity, as insertNewEntry does for new rows.
     */
    private void updateEntry(DocumentLine documentLine, DbExecuteSingleQuery query, Integer entryLogId)
        throws LibraryException
    {
        Integer productId = documentLine.getProductId();
        Integer batchId = documentLine.getBatchId();
        BigDecimal quantity = this.getQuantity(documentLine);
        
        this.updateEntry(productId, batchId, query, entryLogId, quantity);
    }

    /**
     * Overwrites the value row with the given id, using the document's value keys and the new
     * amount.
     */
    private void updateValueInventoryEntryLog(Integer entryLogId,
            Document document, BigDecimal value) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = this.createParamsForValue(entryLogId,
                document, value);

        query.setQueryTemplate(UpdateInventoryEntryLogQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }    
}
