/*
 * Moves basic document lines between BasicDocumentLine objects and the dbo_BasicDocumentLine
 * table, and also reads interim lines, product lists and inventory stock figures for a document.
 * Loading runs one select per document, resolves column ordinals once through createIndexTable,
 * and lets fillEntityWithData turn each row into an initialized line, with one stock query per
 * line. Saving goes through modify, which assigns a pooled id when needed, may set the
 * outside-inventory flag, then dispatches on the entity state to insert, update or delete before
 * the inherited attribute handling runs. Insert and update share createParams, whose
 * value-measured and amount-document branches decide whether each money column gets zero, null or
 * the line's own figure. Instances are created only through the nested Builder, since the
 * constructor is private.
 */
package mobile.touch.repository.document;

import android.annotation.SuppressLint;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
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
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineInterim;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Relies on members inherited from DocumentLineRepository: the _connector that runs every query
 * here, createParameter, bindParameters and modifyAllAttributes. Transactions are begun only by
 * insertEntity and updateEntity; every other statement in this class runs on the connector as it
 * stands.
 */
public class BasicDocumentLineRepository
        extends DocumentLineRepository
{
    /**
     * Key passed to TablePoolRepository.getNextUniqueId in modify, so new line ids are taken from
     * the pool entry for this table name.
     */
    private static final String TableName = "dbo_BasicDocumentLine";

    private static final String DeleteQuery = "delete from dbo_BasicDocumentLine" +
                                              " where BasicDocumentLineId = @BasicDocumentLineId";

    private static final String DeleteInterimLineQuery = "delete from dbo_BasicDocumentLineInterim" +
                                                         " where DocumentInterimId = @DocumentId";

    /**
     * Removes interim lines for every interim document tied to the given communication, resolved
     * through a subquery on dbo_DocumentInterim, so one call can clear lines of many interim
     * documents.
     */
    private static final String DeleteInterimLineForCommunicationQuery = "delete from dbo_BasicDocumentLineInterim" +
                                                         " where DocumentInterimId in (select DocumentInterimId from dbo_DocumentInterim where CommunicationId = @CommunicationId )";

    /**
     * The interim key is aliased to BasicDocumentLineId; findBasicDocumentLineInterimCollection
     * reads only ProductCatalogEntryId, Quantity and UnitId from the result.
     */
    private static final String SelectInterimDocumentLineCollectionQuery =
            "select bdl.BasicDocumentLineInterimId as BasicDocumentLineId," +
            " bdl.DocumentInterimId," +
            " bdl.ProductCatalogEntryId," +
            " bdl.Quantity," +
            " bdl.UnitId" +
            " from dbo_BasicDocumentLineInterim bdl" +
            " where bdl.DocumentInterimId = @DocumentInterimId ";

    /**
     * Single-line select used by prepareDataReader through bindParameters. The inner joins return
     * a line only when its document and document definition rows exist; the left join to
     * dbo_PriceType yields a null IsNetPrice when the definition has no price type, which
     * fillEntityWithData reads as net. This select has no EditDate column.
     */
    private static final String SelectQuery =
                "select bdl.BasicDocumentLineId," +
                " bdl.DocumentId," +
                " bdl.ProductCatalogEntryId," +
                " bdl.Comment," +
                " bdl.Quantity," +
                " bdl.UnitId," +
                " bdl.NetPrice," +
                " bdl.GrossPrice," +
                " bdl.SalesTaxPolicyId," +
                " bdl.TaxationRate," +
                " bdl.DiscountPercent," +
                " bdl.NetValue," +
                " bdl.GrossValue," +
                " bdl.NetPriceAfterDiscount," +
                " bdl.GrossPriceAfterDiscount," +
                " bdl.NetValueAfterDiscount," +
                " bdl.GrossValueAfterDiscount," +
                " bdl.NetDiscountValue," +
                " bdl.GrossDiscountValue," +
                " bdl.Tax," +
                " bdl.DiscountType," +
                " prit.IsNetPrice," +
                " bdl.PriceElementId," +
                " bdl.SalesPromotionId," +
                " bdl.SalesPromotionGiftBenefitId," +
                " bdl.SalesPromotionPriceBenefitId," +
                " bdl.ConfirmedQuantity," +
                " bdl.ConfirmedNetValue," +
                " bdl.ConfirmedGrossValue," +
                " bdl.ConfirmedNetValueAfterDiscount," +
                " bdl.ConfirmedGrossValueAfterDiscount," +
                " bdl.ConfirmedNetDiscountValue," +
                " bdl.ConfirmedGrossDiscountValue," +
                " bdl.ConfirmedTax," +
                " bdl.ConfirmationStatusId," +
                " s.Name as ConfirmationStatus," +
                " bdl.BatchId," +
                " bdl.SerialNumber," +
                " ba.BatchNumber," +
                "bdl.InventoryEntryId," +
                "bdl.IsOutsideInventory," +
                " bdl.SettledQuantity," +
                " bdl.SettledNetValue," +
                " bdl.SettledGrossValue," +
                " bdl.DefaultDiscountPercent," +
                " bdl.SystemNetPrice," +
                " bdl.SystemGrossPrice," +
                " bdl.SelectedBudgetUseDefinitionId," +
                " bdl.SelectedBudgetId," +
                " bdl.ProductInstanceId," +
                " bdl.DefaultNetPrice," +
                " bdl.DefaultGrossPrice," +
                "bdl.MaxDiscountPercent" +
                " from dbo_BasicDocumentLine bdl" +
                " inner join dbo_Document doc" +
                    " on doc.DocumentId = bdl.DocumentId" +
                " inner join dbo_DocumentDefinition docd" +
                    " on docd.DocumentDefinitionId = doc.DocumentDefinitionId" +
                " left join dbo_PriceType prit" +
                    " on prit.PriceTypeId = docd.PriceTypeId" +
                " left join dbo_Status s" +
                    " on s.StatusId = bdl.ConfirmationStatusId" +
                " left join dbo_Batch ba" +
                    " on ba.BatchId = bdl.BatchId" +
                " where BasicDocumentLineId = @BasicDocumentLineId ";

    /**
     * Select for all lines of one document. Every column name that createIndexTable asks for must
     * appear here, because ordinals are looked up by name; EditDate, read at slot 53, is part of
     * this list. Joins match SelectQuery, so lines whose document or definition row is absent are
     * not returned.
     */
    private static final String SelectCollectionQuery =
            "select bdl.BasicDocumentLineId," +
            " bdl.DocumentId," +
            " bdl.ProductCatalogEntryId," +
            " bdl.Comment," +
            " bdl.Quantity," +
            " bdl.UnitId," +
            " bdl.NetPrice," +
            " bdl.GrossPrice," +
            " bdl.SalesTaxPolicyId," +
            " bdl.TaxationRate," +
            " bdl.DiscountPercent," +
            " bdl.NetValue," +
            " bdl.GrossValue," +
            " bdl.NetPriceAfterDiscount," +
            " bdl.GrossPriceAfterDiscount," +
            " bdl.NetValueAfterDiscount," +
            " bdl.GrossValueAfterDiscount," +
            " bdl.NetDiscountValue," +
            " bdl.GrossDiscountValue," +
            " bdl.Tax," +
            " bdl.DiscountType," +
            " prit.IsNetPrice," +
            " bdl.PriceElementId," +
            " bdl.SalesPromotionId," +
            " bdl.SalesPromotionGiftBenefitId," +
            " bdl.SalesPromotionPriceBenefitId," +
            " bdl.ConfirmedQuantity," +
            " bdl.ConfirmedNetValue," +
            " bdl.ConfirmedGrossValue," +
            " bdl.ConfirmedNetValueAfterDiscount," +
            " bdl.ConfirmedGrossValueAfterDiscount," +
            " bdl.ConfirmedNetDiscountValue," +
            " bdl.ConfirmedGrossDiscountValue," +
            " bdl.ConfirmedTax," +
            " bdl.ConfirmationStatusId," +
            " s.Name as ConfirmationStatus," +
            " bdl.BatchId," +
            " bdl.SerialNumber," +
            " ba.BatchNumber," +
            "bdl.InventoryEntryId," +
            "bdl.IsOutsideInventory," +
            " bdl.SettledQuantity," +
            " bdl.SettledNetValue," +
            " bdl.SettledGrossValue," +
            " bdl.DefaultDiscountPercent," +
            " bdl.SystemNetPrice," +
            " bdl.SystemGrossPrice," +
            " bdl.SelectedBudgetUseDefinitionId," +
            " bdl.SelectedBudgetId," +
            " bdl.ProductInstanceId," +
            " bdl.DefaultNetPrice," +
            " bdl.DefaultGrossPrice," +
            "bdl.MaxDiscountPercent," +
            "bdl.EditDate" +
            " from dbo_BasicDocumentLine bdl" +
            " inner join dbo_Document doc" +
                " on doc.DocumentId = bdl.DocumentId" +
            " inner join dbo_DocumentDefinition docd" +
                " on docd.DocumentDefinitionId = doc.DocumentDefinitionId" +
            " left outer join dbo_PriceType prit" +
                " on prit.PriceTypeId = docd.PriceTypeId" +
            " left join dbo_Status s" +
                " on s.StatusId = bdl.ConfirmationStatusId" +
            " left join dbo_Batch ba" +
                " on ba.BatchId = bdl.BatchId" +
            " where doc.DocumentId = @DocumentId ";

    /**
     * Column list and @-parameter names must stay in step with createParams and UpdateQuery; a new
     * column needs an entry in all three, or the insert fails on an unbound or unknown parameter.
     */
    private static final String InsertQuery =
                "insert into dbo_BasicDocumentLine" +
                " \t(BasicDocumentLineId, DocumentId, ProductCatalogEntryId, Comment, Quantity, UnitId, NetPrice, GrossPrice, SalesTaxPolicyId," +
                " TaxationRate, DiscountPercent, NetValue, GrossValue, NetPriceAfterDiscount, GrossPriceAfterDiscount, NetValueAfterDiscount," +
                " GrossValueAfterDiscount, NetDiscountValue, GrossDiscountValue, Tax, DiscountType, PriceElementId, SalesPromotionId," +
                " SalesPromotionGiftBenefitId, SalesPromotionPriceBenefitId, ConfirmedQuantity, ConfirmedNetValue," +
                " ConfirmedGrossValue, ConfirmedNetValueAfterDiscount, ConfirmedGrossValueAfterDiscount, ConfirmedNetDiscountValue," +
                " ConfirmedGrossDiscountValue, ConfirmedTax, ConfirmationStatusId, BatchId, SerialNumber, InventoryEntryId, IsOutsideInventory," +
                " DefaultDiscountPercent, SystemNetPrice, SystemGrossPrice, SelectedBudgetUseDefinitionId, SelectedBudgetId, ProductInstanceId," +
                " DefaultNetPrice, DefaultGrossPrice, MaxDiscountPercent, EditDate )" +
                " values" +
                " \t(@BasicDocumentLineId, @DocumentId, @ProductCatalogEntryId, @Comment, @Quantity, @UnitId, @NetPrice, @GrossPrice, @SalesTaxPolicyId," +
                " @TaxationRate, @DiscountPercent, @NetValue, @GrossValue, @NetPriceAfterDiscount, @GrossPriceAfterDiscount, @NetValueAfterDiscount," +
                " @GrossValueAfterDiscount, @NetDiscountValue, @GrossDiscountValue, @Tax, @DiscountType, @PriceElementId, @SalesPromotionId," +
                " @SalesPromotionGiftBenefitId, @SalesPromotionPriceBenefitId, @ConfirmedQuantity, @ConfirmedNetValue, @ConfirmedGrossValue," +
                " @ConfirmedNetValueAfterDiscount, @ConfirmedGrossValueAfterDiscount, @ConfirmedNetDiscountValue, @ConfirmedGrossDiscountValue," +
                " @ConfirmedTax, @ConfirmationStatusId, @BatchId, @SerialNumber, @InventoryEntryId, @IsOutsideInventory, @DefaultDiscountPercent," +
                " @SystemNetPrice, @SystemGrossPrice, @SelectedBudgetUseDefinitionId, @SelectedBudgetId, @ProductInstanceId, @DefaultNetPrice ," +
                " @DefaultGrossPrice, @MaxDiscountPercent, @EditDate )";

    private static final String UpdateQuery =
                "update " +
                "\tdbo_BasicDocumentLine" +
                " set " +
                "\tDocumentId = @DocumentId, " +
                "\tProductCatalogEntryId = @ProductCatalogEntryId, " +
                "\tComment = @Comment, " +
                "\tQuantity = @Quantity, " +
                "\tUnitId = @UnitId, " +
                "\tNetPrice = @NetPrice, " +
                "\tGrossPrice = @GrossPrice, " +
                "\tSalesTaxPolicyId = @SalesTaxPolicyId, " +
                "\tTaxationRate = @TaxationRate, " +
                "\tDiscountPercent = @DiscountPercent, " +
                "\tNetValue = @NetValue, " +
                "\tGrossValue = @GrossValue, " +
                "\tNetPriceAfterDiscount = @NetPriceAfterDiscount, " +
                "\tGrossPriceAfterDiscount = @GrossPriceAfterDiscount, " +
                "\tNetValueAfterDiscount = @NetValueAfterDiscount, " +
                "\tGrossValueAfterDiscount = @GrossValueAfterDiscount, " +
                "\tNetDiscountValue = @NetDiscountValue, " +
                "\tGrossDiscountValue = @GrossDiscountValue, " +
                "\tTax = @Tax, " +
                "\tDiscountType = @DiscountType, " +
                "\tPriceElementId = @PriceElementId, " +
                "\tSalesPromotionId = @SalesPromotionId, " +
                "\tSalesPromotionGiftBenefitId = @SalesPromotionGiftBenefitId, " +
                "\tSalesPromotionPriceBenefitId = @SalesPromotionPriceBenefitId, " +
                "\tConfirmedQuantity = @ConfirmedQuantity, " +
                "\tConfirmedNetValue = @ConfirmedNetValue, " +
                "\tConfirmedGrossValue = @ConfirmedGrossValue, " +
                "\tConfirmedNetValueAfterDiscount = @ConfirmedNetValueAfterDiscount, " +
                "\tConfirmedGrossValueAfterDiscount = @ConfirmedGrossValueAfterDiscount, " +
                "\tConfirmedNetDiscountValue = @ConfirmedNetDiscountValue, " +
                "\tConfirmedGrossDiscountValue = @ConfirmedGrossDiscountValue, " +
                "\tConfirmedTax = @ConfirmedTax, " +
                "\tConfirmationStatusId = @ConfirmationStatusId, " +
                "\tBatchId = @BatchId, " +
                "\tSerialNumber = @SerialNumber," +
                "\tInventoryEntryId = @InventoryEntryId," +
                "\tIsOutsideInventory = @IsOutsideInventory, " +
                "   DefaultDiscountPercent = @DefaultDiscountPercent, " +
                "\tSystemNetPrice = @SystemNetPrice, " +
                "\tSystemGrossPrice = @SystemGrossPrice, " +
                "\tSelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, " +
                "\tSelectedBudgetId = @SelectedBudgetId, " +
                "   ProductInstanceId = @ProductInstanceId, " +
                "   DefaultNetPrice = @DefaultNetPrice, " +
                "   DefaultGrossPrice = @DefaultGrossPrice," +
                "\tMaxDiscountPercent = @MaxDiscountPercent," +
                "\tEditDate = @EditDate" +
                " where " +
                "\tBasicDocumentLineId = @BasicDocumentLineId";

    private static final String DeleteCollectionQuery = "delete from dbo_BasicDocumentLine where DocumentId in (@DocumentIdCollection)";

    /**
     * Distinct product ids reached through the catalog entries of the document's lines; lines
     * sharing a product produce one row.
     */
    private static final String ProductsForBasicDocumentQuery = "select distinct prdce.ProductId from dbo_BasicDocumentLine bdl " +
                                           "inner join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = bdl.ProductCatalogEntryId " +
                                           "where bdl.DocumentId = @DocumentId";

    /**
     * Distinct AttributeEntryId values of attribute rows whose EntityId is 82 and whose
     * EntityElementId is the product of a line in the document.
     */
    private static final String ProductsCategoriesForBasicDocumentQuery = "select distinct " +
                                            "\tav.AttributeEntryId from " +
                                            "\tdbo_BasicDocumentLine bdl " +
                                            "\tinner join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = bdl.ProductCatalogEntryId " +
                                            "\tinner join dbo_AttributeValue av on av.EntityId = 82 and av.EntityElementId = prdce.ProductId " +
                                            "where bdl.DocumentId = @DocumentId";
    /**
     * Template with two text placeholders filled by loadInventoryPseudoQuantity: #Quantity#
     * becomes a column name and #DboInventoryQuantityVV# becomes the derived stock table. The
     * final where on vv.ProductId discards rows where the left join found no stock, so absent
     * stock yields no row and a null scalar instead of the 0 that ifnull would give.
     */
    private static final String InventoryPseudoQuantityQuery =
                                            "select CAST( ifnull(vv.#Quantity#,0) AS FLOAT) from dbo_ProductCatalogEntry prdce\n" +
                                            "inner join dbo_Product prd on prd.ProductId = prdce.ProductId\n" +
                                            "left outer join dbo_ProductInstance pi on pi.ProductId = prd.ProductId\n" +
                                            "left outer join (#DboInventoryQuantityVV#) vv on vv.ProductId = prd.ProductId " +
                                                "AND vv.InventoryTypeId = @InventoryTypeId AND vv.InventoryEntityId = @InventoryEntityId " +
                                                "AND vv.InventoryEntityElementId = @InventoryEntityElementId " +
                                                "AND (vv.ProductInstanceId is null OR (vv.ProductInstanceId = pi.ProductInstanceId " +
                                                    "AND vv.InventoryEntryId = pi.InventoryEntryId)) " +
                                            "where vv.ProductId = @ProductId ";
    /**
     * Returns a row only for stock rows of the product at the document's inventory location with
     * Quantity above zero; determineOutsideOfInventory appends one detail-level filter after the
     * trailing space.
     */
    private static final String IsOnInventoryStockQuery =
                                            "select 1 from dbo_InventoryQuantityVV _vv " +
                                            "where ProductId = @ProductId " +
                                                "and _vv.InventoryTypeId = @InventoryTypeId and _vv.InventoryEntityId = @InventoryEntityId " +
                                                "and _vv.InventoryEntityElementId = @InventoryEntityElementId and Quantity > 0 ";

    /**
     * LITERAL keeps the @ placeholder from being read as regex syntax; deleteLineCollection pairs
     * it with Matcher.quoteReplacement so $ or \ in the ids are inserted as typed.
     */
    private static final Pattern DocumentIdCollectionPattern = Pattern.compile("@DocumentIdCollection", Pattern.LITERAL);
    /**
     * Column substituted for #Quantity# when the document's inventory action is DecrementState.
     */
    private static final String InventoryQuantityInPseudoUnitColumnQueryPattern = "Quantity";
    /**
     * Column substituted for #Quantity# for every other inventory action type.
     */
    private static final String LockedInventoryQuantityInPseudoUnitColumnQueryPattern = "LockedQuantity";

    //#region Constructor

    private BasicDocumentLineRepository(RepositoryIdentity identity)
            throws Exception
    {
        // Reachable only through Builder.build.
        super(identity );
    }

    //#endregion

    List<BasicDocumentLine> loadBasicDocumentLineCollection(BasicDocument document)
            throws Exception
    {
        // Returns every line of the document in reader order, each marked Unchanged; a document
        // with no lines gives an empty list, never null.
        List<BasicDocumentLine> result;

        result = new ArrayList<BasicDocumentLine>();
        int documentId = document.getDocumentId();
        int documentDefinitionId = document.getDocumentDefinitionId();
        IDataReader reader = this.prepareCollectionDataReader(documentId);
        // Ordinals are resolved once for the reader and reused for every row passed to
        // fillEntityWithData.
        int[] idx = createIndexTable(reader);
        // These document-level values are read once here and handed unchanged to every row.
        HashMap<Integer, List<Integer>> productScopeIdsMap = document.getProductScopeIdsMap();
        // Only the value 1 means a set promotion; 0 or any other value gives false.
        boolean isSetPromotion = document.getIsSetPromotion() == 1 ? true : false;
        boolean recalculatePrice = document.isNeedRecalculatePrice();

        while (reader.nextResult())
        {
            BasicDocumentLine entity = new BasicDocumentLine(document.getPriceListCollection(), document);
            // _modifyEditDate is false for the whole fill and set back to true only after the
            // state has been reset, so the order of these three steps matters when changing them.
            entity._modifyEditDate = false;

            fillEntityWithData(entity, reader, idx, documentDefinitionId, document, productScopeIdsMap, isSetPromotion, recalculatePrice);

            // Whatever state the setters leave behind, a freshly loaded line is marked Unchanged,
            // so a later modify takes the Unchanged branch and writes nothing for it.
            entity.setState(EntityState.Unchanged);
            entity._modifyEditDate = true;

            result.add(entity);
        }

        // Closed only after the last row has been read; fillEntityWithData runs its own stock
        // query per row while this reader is still open.
        reader.close();

        return result;
    }

    public List<BasicDocumentLineInterim> findBasicDocumentLineInterimCollection(Integer documentInterimId)
            throws LibraryException
    {
        // Stays null when the query returns no rows; the list is created on the first row, so
        // callers must test for null rather than for an empty list.
        List<BasicDocumentLineInterim> result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentInterimId", DbType.Integer, documentInterimId);
        parameterList.add(documentIdParam);

        query.setQueryTemplate(SelectInterimDocumentLineCollectionQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        // Ordinals are looked up by the column names of SelectInterimDocumentLineCollectionQuery,
        // not by position.
        int productCatalogEntryIdOrdinal = reader.getOrdinal("ProductCatalogEntryId");
        int quantityOrdinal = reader.getOrdinal("Quantity");
        int unitIdOrdinal = reader.getOrdinal("UnitId");

        while (reader.nextResult())
        {
            if (result == null)
            {
                result = new ArrayList<BasicDocumentLineInterim>();
            }

            // These three columns are read without an isDBNull check, so each row is expected to
            // carry all of them.
            Integer productCatalogEntryId = reader.getInt32(productCatalogEntryIdOrdinal);
            BigDecimal quantity = reader.getReal(quantityOrdinal);
            Integer unitId = reader.getInt32(unitIdOrdinal);

            BasicDocumentLineInterim item = new BasicDocumentLineInterim(productCatalogEntryId, quantity, unitId);

            result.add(item);
        }

        reader.close();
        return result;
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        // Saves one line according to its EntityState and returns the line, or null when it was
        // deleted, since deleteEntity returns null.
        BasicDocumentLine basicDocumentLine = (BasicDocumentLine)item;
        EntityState entityState;
        boolean canSaveLine = false;
        Integer id = basicDocumentLine.getBasicDocumentLineId();

        // A changed line without its own id receives the value of getSourceBasicDocumentLineId on
        // the item.
        if (item.getState() == EntityState.Changed && id == null)
        {
            ((BasicDocumentLine)item).setBasicDocumentLineId(((BasicDocumentLine)item).getSourceBasicDocumentLineId());
        }

        // A null or non-positive id is replaced by the next pooled id for dbo_BasicDocumentLine;
        // for example an id of -3 becomes the pool's next value. Only the New branch passes this
        // id on, while update and delete read the id from the item itself.
        if (id == null || id.compareTo(0) <= 0)
        {
            TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
            id = pool.getTableUniqueId();
        }

        BasicDocument basicDocument = basicDocumentLine.getBasicDocument();
        DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        // The stock check runs before the switch, so the IsOutsideInventory value written by
        // insert or update is the one just computed; it is skipped for deleted lines and for every
        // narrowing mode other than NarrowToStateWithAdding.
        if (item.getState() != EntityState.Deleted &&
                inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
        {
            this.determineOutsideOfInventory(basicDocumentLine);
        }

        // Captured before the switch because insertEntity and updateEntity reset the item to
        // Unchanged; modifyAllAttributes must still receive the state the line had on entry.
        entityState = item.getState();

        switch (entityState)
        {
            case Unchanged:

                // Nothing is written for an unchanged line, yet it counts as savable for the
                // inventory attribute step below.
                canSaveLine = true;
                break;

            case New:

                // For a new line the decision comes from canSaveLine; when it is false,
                // insertEntity writes nothing and returns the item unchanged.
                canSaveLine = this.canSaveLine(basicDocumentLine);

                item = insertEntity(basicDocumentLine, id, canSaveLine);

                break;

            case Changed:
                // A changed line is always updated; there is no canSaveLine check on this path.
                canSaveLine = true;
                item = updateEntity(basicDocumentLine);

                break;

            case Deleted:

                // After deletion item becomes null, which is what modify returns;
                // basicDocumentLine still refers to the line for the attribute step.
                canSaveLine = false;
                item = deleteEntity(basicDocumentLine);

                break;

            default:

                // Any other state stops the save with a LibraryException carrying a translated
                // message; no statement has run at this point.
                throw new LibraryException(Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        // Modyfikowanie atrybutów
        this.modifyAllAttributes(basicDocumentLine, entityState);

        // Inventory entry attributes are refreshed only when the line was savable, the document
        // and inventory detail levels are reported correct, and the document status was switched
        // to ready; an inventory type id is then also required.
        if (canSaveLine && basicDocument.areDocumentAndInventoryDetailLevelsCorrect() && basicDocument.getStatusWasSwitchedToReady())
        {
            Integer inventoryTypeId = basicDocument.getInventoryTypeId();

            if (inventoryTypeId != null)
            {
                basicDocumentLine.updateInventoryEntryAttributes(basicDocument.getInventoryTypeId());
            }
        }

        return item;
    }

    void deleteInterimDocumentLines(Integer documentId)
            throws LibraryException
    {
        // Deletes all interim lines whose DocumentInterimId equals the given id; no transaction is
        // begun here.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteInterimLineQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    void deleteInterimDocumentLinesForCommunication(Integer communicationId) throws LibraryException
    {
        // Deletes interim lines for every interim document of the given communication in one
        // statement, without beginning a transaction.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteInterimLineForCommunicationQuery);
        query.setParameterList(parameterList);

        this._connector.executeNonQuery(query);
    }

    protected void fillEntityWithData(BasicDocumentLine entity, IDataReader reader,
                                      int[] idx, int documentDefinitionId,
                                      BasicDocument document, HashMap<Integer, List<Integer>> productScopeIdsMap,
                                      boolean isSetPromotion, boolean recalculatePrice) throws Exception
    {
        // Reads one row by the positions in idx, so idx[n] must be the ordinal of the nth name in
        // createIndexTable. Nullable columns are read through an isDBNull guard into boxed values;
        // the line id, document id, catalog entry id, quantity, unit id and price element id are
        // read directly and must be present.
        int basicDocumentLineId = reader.getInt32(idx[0]);
        int documentId = reader.getInt32(idx[1]);
        int productCatalogEntryId = reader.getInt32(idx[2]);
        String comment = reader.isDBNull(idx[3]) ? null : reader.getString(idx[3]);
        //ilosć
        BigDecimal quantity = reader.getReal(idx[4]);
        int unitId = reader.getInt32(idx[5]);
        BigDecimal netPrice = reader.isDBNull(idx[6]) ? null : reader.getReal(idx[6]);
        BigDecimal grossPrice = reader.isDBNull(idx[7]) ? null: reader.getReal(idx[7]);
        Integer salesTaxPolicyId = reader.isDBNull(idx[8]) ? null : reader.getInt32(idx[8]);
        BigDecimal taxationRate = reader.isDBNull(idx[9]) ? null : reader.getReal(idx[9]);
        BigDecimal discountPercent = reader.isDBNull(idx[10]) ? null : reader.getReal(idx[10]);
        BigDecimal netValue = reader.isDBNull(idx[11]) ? null : reader.getReal(idx[11]);
        BigDecimal grossValue = reader.isDBNull(idx[12]) ? null : reader.getReal(idx[12]);
        BigDecimal netPriceAfterDiscount = reader.isDBNull(idx[13]) ? null : reader.getReal(idx[13]);
        BigDecimal grossPriceAfterDiscount = reader.isDBNull(idx[14]) ? null : reader.getReal(idx[14]);
        BigDecimal netValueAfterDiscount = reader.isDBNull(idx[15]) ? null : reader.getReal(idx[15]);
        BigDecimal grossValueAfterDiscount = reader.isDBNull(idx[16]) ? null : reader.getReal(idx[16]);
        BigDecimal netDiscountValue = reader.isDBNull(idx[17]) ? null : reader.getReal(idx[17]);
        BigDecimal grossDiscountValue = reader.isDBNull(idx[18]) ? null : reader.getReal(idx[18]);
        BigDecimal tax = reader.isDBNull(idx[19]) ? null : reader.getReal(idx[19]);
        Integer discountType = reader.isDBNull(idx[20]) ? null : reader.getInt32(idx[20]);
        // Treats a null IsNetPrice as net: the result is false only when the column is non-null
        // and false, so null gives true, true gives true, false gives false.
        boolean isNetPrice = !reader.isDBNull(idx[21]) && !reader.getBoolean(idx[21]) ? false : true;
        int priceElementId = reader.getInt32(idx[22]);
        Integer salesPromotionId = reader.isDBNull(idx[23]) ? null : reader.getInt32(idx[23]);
        Integer salesPromotionGiftBenefitId = reader.isDBNull(idx[24]) ? null : reader.getInt32(idx[24]);
        Integer salesPromotionPriceBenefitId = reader.isDBNull(idx[25]) ? null : reader.getInt32(idx[25]);
        BigDecimal confirmedQuantity = reader.isDBNull(idx[26]) ? null : reader.getReal(idx[26]);
        BigDecimal confirmedNetValue = reader.isDBNull(idx[27]) ? null : reader.getReal(idx[27]);
        BigDecimal confirmedGrossValue = reader.isDBNull(idx[28]) ? null : reader.getReal(idx[28]);
        BigDecimal confirmedNetValueAfterDiscount = reader.isDBNull(idx[29]) ? null : reader.getReal(idx[29]);
        BigDecimal confirmedGrossValueAfterDiscount = reader.isDBNull(idx[30]) ? null : reader.getReal(idx[30]);
        BigDecimal confirmedNetDiscountValue = reader.isDBNull(idx[31]) ? null : reader.getReal(idx[31]);
        BigDecimal confirmedGrossDiscountValue = reader.isDBNull(idx[32]) ? null : reader.getReal(idx[32]);
        BigDecimal confirmedTax = reader.isDBNull(idx[33]) ? null : reader.getReal(idx[33]);
        Integer confirmationStatusId = reader.isDBNull(idx[34]) ? null : reader.getInt32(idx[34]);
        String confirmationStatus = reader.isDBNull(idx[35]) ? null : reader.getString(idx[35]);
        Integer batchId = reader.isDBNull(idx[36]) ? null : reader.getInt32(idx[36]);
        String serialNumber = reader.isDBNull(idx[37]) ? null : reader.getString(idx[37]);
        String batchNumber = reader.isDBNull(idx[38]) ? null : reader.getString(idx[38]);
        Integer inventoryEntryId = reader.isDBNull(idx[39]) ? null : reader.getInt32(idx[39]);
        Boolean isOutsideInventory = reader.isDBNull(idx[40]) ? null : reader.getBoolean(idx[40]);
        BigDecimal settledQuantity = reader.isDBNull(idx[41]) ? null : reader.getReal(idx[41]);
        BigDecimal settledNetValue = reader.isDBNull(idx[42]) ? null : reader.getReal(idx[42]);
        BigDecimal settledGrossValue = reader.isDBNull(idx[43]) ? null : reader.getReal(idx[43]);
        BigDecimal defaultDiscountPercent = reader.isDBNull(idx[44]) ? null : reader.getReal(idx[44]);
        BigDecimal systemNetPriceValue = reader.isDBNull(idx[45]) ? null : reader.getReal(idx[45]);
        BigDecimal systemGrossPriceValue = reader.isDBNull(idx[46]) ? null : reader.getReal(idx[46]);
        // getNInt32 returns a nullable value, so these three columns need no separate isDBNull
        // check.
        final Integer selectedBudgetUseDefinitionId = reader.getNInt32(idx[47]);
        final Integer selectedBudgetId = reader.getNInt32(idx[48]);
        final Integer productInstanceId = reader.getNInt32(idx[49]);

        entity.setBasicDocumentLineId(basicDocumentLineId);

        SalesPromotionGiftBenefitDefinition salesPromotionGiftBenefitDefinition = null;

        DocumentDefinition documentDefinition = document.getDocumentDefinition();
        // Any detail level other than Product, such as ProductAndBatch, marks the line as
        // multi-part for initialize.
        boolean isMultiPart = documentDefinition.getDocumentDetailLevel() != DocumentDetailLevel.Product;

        // The gift benefit definition is taken from the document's own benefits; it stays null
        // when the line has no gift benefit id or the document does not return a benefit for it.
        if (salesPromotionGiftBenefitId != null)
        {
            SalesPromotionGiftBenefit giftBenefit = document.getGiftBenefit(salesPromotionGiftBenefitId);

            if (giftBenefit != null)
            {
                salesPromotionGiftBenefitDefinition =  giftBenefit.getDefinition();
            }
        }

        String productScopeIds = null;

        // Builds a comma-separated list of scope ids for the line's product: a list [3, 7, 9]
        // becomes "3,7,9". The value stays null when the map is null or empty, or when the product
        // has no entry or an empty list.
        if (productScopeIdsMap != null && !productScopeIdsMap.isEmpty())
        {
            // The map key is the value entity.getFuckingProductId returns for the row's catalog
            // entry id.
            Integer productId = entity.getFuckingProductId(productCatalogEntryId);
            List<Integer> list = productScopeIdsMap.get(productId);

            if (list != null && !list.isEmpty())
            {
                StringBuilder builder = new StringBuilder();

                builder.append(list.get(0));

                for (int i = 1; i < list.size(); ++i)
                {
                    builder.append(",");
                    builder.append(list.get(i));
                }

                productScopeIds = builder.toString();
            }
        }

        // Only one base price column is read, chosen by isNetPrice, and the other is derived with
        // DocumentMath from the taxation rate; if the stored price or the rate is null, the
        // derived one stays null too. For a net price type, DefaultNetPrice 100 is read and gross
        // comes from calculateGross(100, rate).
        BigDecimal baseNetPrice = null, baseGrossPrice = null;

        if (isNetPrice)
        {
            baseNetPrice = reader.getNReal(idx[50]);
            if (baseNetPrice != null && taxationRate != null)
            {
                baseGrossPrice = DocumentMath.calculateGross(baseNetPrice, taxationRate);
            }
        }
        else
        {
            baseGrossPrice = reader.getNReal(idx[51]);
            if (baseGrossPrice != null && taxationRate != null)
            {
                baseNetPrice = DocumentMath.calculateNetto(baseGrossPrice, taxationRate);
            }
        }

        //Default netto i gross
        entity.setBaseNetPrice(baseNetPrice);
        entity.setBaseGrossPrice(baseGrossPrice);

        // MaxDiscountPercent and EditDate sit at slots 52 and 53; EditDate comes only from
        // SelectCollectionQuery.
        BigDecimal maxDiscountPercent = reader.getNReal(idx[52]);
        entity.setMaxDiscountPercent(maxDiscountPercent);

        Date editDate = reader.getNDateTime(idx[53]);
        entity.setEditDate(editDate);

        // IsInPromotion is 1 whenever a promotion id is stored and 0 otherwise; modifyCollection
        // and createParams later test this flag.
        entity.setIsInPromotion(salesPromotionId != null ? 1 : 0);
        // initialize receives the identifying and document-level values before the stored figures
        // are applied by the setters that follow.
        entity.initialize(documentDefinitionId, productCatalogEntryId, documentId, salesPromotionGiftBenefitDefinition,
                isMultiPart, productScopeIds, recalculatePrice);

        entity.setComment(comment);

        entity.setUnitId(unitId);

        // A new PriceListRepository is created for each row; its getPriceType result for the
        // definition's price type decides isNet.
        PriceListRepository priceListRepository = new PriceListRepository();

        Integer priceTypeId = documentDefinition.getPriceTypeId();

        // brak typu ceny traktowany jak cena netto
        boolean isNet = priceTypeId == null ||  priceListRepository.getPriceType(priceTypeId);

        // For a value-measured definition the stored net or gross value becomes the quantity,
        // picked by isNet; a net value of 250 gives a quantity of 250. Otherwise the stored
        // quantity becomes both the pseudo quantity and the initial pseudo quantity.
        if (documentDefinition.isValueMeasure())
        {
            if (isNet)
            {
                entity.setQuantity(netValue);
            }
            else
            {
                entity.setQuantity(grossValue);
            }
        }
        else
        {
            entity.setPseudoQuantity(quantity);
            entity.setInitialPseudoQuantity(quantity);
        }

        entity.setNetPrice(netPrice);
        entity.setGrossPrice(grossPrice);
        entity.setSalesTaxPolicyId(salesTaxPolicyId);
        entity.setTaxationRate(taxationRate);
        entity.setDefaultDiscountPercent(defaultDiscountPercent);
        //Rabat
        entity.setDiscountPercent(discountPercent);


        //wartosc netto i brutto
        entity.setNetValue(netValue);
        entity.setGrossValue(grossValue);
        entity.setNetPriceAfterDiscount(netPriceAfterDiscount);
        entity.setGrossPriceAfterDiscount(grossPriceAfterDiscount);
        entity.setNetValueAfterDiscount(netValueAfterDiscount);
        entity.setGrossValueAfterDiscount(grossValueAfterDiscount);
        // The initial after-discount values are kept next to the current ones so later edits can
        // be compared against what was loaded.
        entity.setInitialNetValueAfterDiscount(netValueAfterDiscount);
        entity.setInitialGrossValueAfterDiscount(grossValueAfterDiscount);


        entity.setNetDiscountValue(netDiscountValue);
        entity.setGrossDiscountValue(grossDiscountValue);

        entity.setTax(tax);
        entity.setDiscountType(discountType);
        //Typ ceny cenniku
        entity.setIsNetto(isNetPrice);
        entity.setPriceElementId(priceElementId);
        entity.setSalesPromotionId(salesPromotionId);
        entity.setSalesPromotionGiftBenefitId(salesPromotionGiftBenefitId);
        entity.setSalesPromotionPriceBenefitId(salesPromotionPriceBenefitId);
        //Confirmation manager
        entity.setConfirmedQuantity(confirmedQuantity);
        entity.setConfirmedNetValue(confirmedNetValue);
        entity.setConfirmedGrossValue(confirmedGrossValue);
        entity.setConfirmedNetValueAfterDiscount(confirmedNetValueAfterDiscount);
        entity.setConfirmedGrossValueAfterDiscount(confirmedGrossValueAfterDiscount);
        entity.setConfirmedNetDiscountValue(confirmedNetDiscountValue);
        entity.setConfirmedGrossDiscountValue(confirmedGrossDiscountValue);
        entity.setConfirmedTax(confirmedTax);
        entity.setConfirmationStatusId(confirmationStatusId);
        entity.setConfirmationStatus(confirmationStatus);
        entity.setBatchId(batchId);
        entity.setSerialNumber(serialNumber);
        entity.setBatchNumber(batchNumber);
        entity.setProductInstanceId(productInstanceId);

        // Multiplication permission comes from the document definition, not from the row.
        boolean allowMultiplication = documentDefinition.allowProductMultiplication();
        entity.setAllowMultiplication(allowMultiplication);
        entity.setInventoryEntryId(inventoryEntryId);
        entity.setIsOutsideInventory(isOutsideInventory);
        entity.setSystemNetPrice(systemNetPriceValue);
        entity.setSystemGrossPrice(systemGrossPriceValue);
        entity.setSettledQuantity(settledQuantity);
        entity.setSettledNetValue(settledNetValue);
        entity.setSettledGrossValue(settledGrossValue);
        entity.setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
        entity.setSelectedBudgetId(selectedBudgetId);

        // Runs after setNetPrice and setGrossPrice, so getNetPrice or getGrossPrice return the
        // loaded values; the choice between them follows isNet.
        if(documentDefinition.isPriceAndQuantityMeasure())
        {
            if (isNet)
            {
                entity.setPrice(entity.getNetPrice());
            }
            else
            {
                entity.setPrice(entity.getGrossPrice());
            }
        }


        // The price benefit object is looked up by id only when the row references one.
        if (salesPromotionPriceBenefitId != null)
        {
            SalesPromotionPriceBenefit priceBenefit = SalesPromotionPriceBenefit.find(salesPromotionPriceBenefitId);
            entity.setSalesPromotionPriceBenefit(priceBenefit);
        }

        // A batch id takes precedence: when both batch and serial number are set, only the batch
        // is registered as excluded for this catalog entry on the document.
        if (document != null)
        {
            if (batchId != null)
            {
                document.excludeBatchIdForProduct(productCatalogEntryId, batchId);
            }

            else if (serialNumber != null)
            {
                document.excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
            }

            // For a set promotion with a package count, the quantity per package is the line
            // quantity divided by the count, rounded to zero decimals with RoundUtils.Round; 12
            // with 4 packages gives 3, and a null quantity is treated as 0.
            if (isSetPromotion)
            {
                Integer numberOfPackages = document.getNumberOfPackages();

                if (numberOfPackages != null)
                {
                    BigDecimal numberOfPackagesValue = new BigDecimal(numberOfPackages);
                    BigDecimal quantityInPackage = (entity.getQuantity() != null ? entity.getQuantity() : BigDecimal.ZERO)
                            .divide(numberOfPackagesValue, 0, RoundUtils.Round);

                    entity.setQuantityInPackage(quantityInPackage);
                }
            }
        }

        // One stock query per loaded line; a null result, meaning no stock row matched, leaves the
        // inventory pseudo quantity as initialize left it.
        BigDecimal inventoryPseudoQuantity = this.loadInventoryPseudoQuantity(entity);

        if (inventoryPseudoQuantity != null)
        {
            entity.setInventoryPseudoQuantity(inventoryPseudoQuantity);
        }

        // Runs last, after every stored price and discount has been set, so the clearing is not
        // undone by a later setter.
        if (recalculatePrice)
        {
            entity.clearPriceAndDiscount();
        }
    }

    protected IDataReader prepareDataReader(EntityIdentity entityIdentity)
            throws LibraryException
    {
        // bindParameters fills SelectQuery from the entity identity and adds the bound parameters
        // to parameterList.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    void deleteLineCollection(String documentIds)
            throws LibraryException
    {
        // documentIds is inserted as text into the in list; an empty string gives "in ()".
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        String queryTemplate = DocumentIdCollectionPattern.matcher(DeleteCollectionQuery).
                replaceAll(Matcher.quoteReplacement(documentIds));

        query.setQueryTemplate(queryTemplate);

        this._connector.executeNonQuery(query);
    }

    public void deleteCollection(List<BasicDocumentLine> collection)
            throws Exception
    {
        // Each line goes through modify as Deleted, so each runs its own delete statement and
        // modifyAllAttributes, and the outside-inventory check is skipped.
        for (BasicDocumentLine item: collection)
        {
            item.setState(EntityState.Deleted);

            this.modify(item);
        }
    }

    public void modifyCollection(List<BasicDocumentLine> collection, Integer salesPromotionId)
            throws Exception
    {
        for (BasicDocumentLine item: collection)
        {
            // Lines whose IsInPromotion is 0 get a null promotion id; the others take the given
            // one, for example 0 gives null and 1 gives salesPromotionId.
            item.setSalesPromotionId(item.getIsInPromotion() == 0 ? null : salesPromotionId);
            // The repository is attached to the line between invokeEmptyPersist and persist, in
            // this order.
            item.invokeEmptyPersist();
            item.setBasicDocumentLineRepository(this);
            item.persist();
        }
    }

    public List<Integer> getProductsForDocument(int documentId) throws LibraryException
    {
        // Returns product ids from ProductsForBasicDocumentQuery; a document with no lines gives
        // an empty list.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        query.setQueryTemplate(ProductsForBasicDocumentQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        List<Integer> productsList = new ArrayList<>();

        while (reader.nextResult())
        {
            // The single selected column is read by position 0.
            Integer productId = reader.getInt32(0);

            productsList.add(productId);
        }

        reader.close();

        return productsList;
    }

    public List<Integer> getProductsInCategoriesForDocument(int documentId) throws LibraryException
    {
        // Returns the AttributeEntryId values selected by ProductsCategoriesForBasicDocumentQuery;
        // an empty list when nothing matches.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        query.setQueryTemplate(ProductsCategoriesForBasicDocumentQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        List<Integer> productsList = new ArrayList<>();

        while (reader.nextResult())
        {
            Integer productCategoryId = reader.getInt32(0);

            productsList.add(productCategoryId);
        }

        reader.close();

        return productsList;
    }

    private boolean canSaveLine(BasicDocumentLine basicDocumentLine) throws Exception
    {
        BasicDocument basicDocument = basicDocumentLine.getBasicDocument();
        DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();
        boolean isPriceAndQuantityMeasure = documentDefinition.isPriceAndQuantityMeasure();
        BigDecimal price = basicDocumentLine.getPrice();
        boolean isPrice = !(isPriceAndQuantityMeasure && price == null);

        return ((basicDocumentLine.hasSaveLine() && isPrice)
                || (!basicDocumentLine.hasSaveLine() && basicDocumentLine.getSalesPromotionGiftBenefit() != null))
                && !basicDocumentLine.isMasterLine();
    }

    private int[] createIndexTable(IDataReader reader)
    {
       // The array position of each name is the index used by fillEntityWithData, so inserting a
       // name in the middle shifts every later index there; names must equal the select's column
       // names or aliases.
       int[] result = new int[] {
               reader.getOrdinal("BasicDocumentLineId"),  //0
               reader.getOrdinal("DocumentId"), 
               reader.getOrdinal("ProductCatalogEntryId"), 
               reader.getOrdinal("Comment"), 
               reader.getOrdinal("Quantity"), 
               reader.getOrdinal("UnitId"), 
               reader.getOrdinal("NetPrice"), //6
               reader.getOrdinal("GrossPrice"),
               reader.getOrdinal("SalesTaxPolicyId"), //8
               reader.getOrdinal("TaxationRate"), //9
               reader.getOrdinal("DiscountPercent"), //10
               reader.getOrdinal("NetValue"), //11
               reader.getOrdinal("GrossValue"), //12
               reader.getOrdinal("NetPriceAfterDiscount"), //13
               reader.getOrdinal("GrossPriceAfterDiscount"), //14
               reader.getOrdinal("NetValueAfterDiscount"), //15
               reader.getOrdinal("GrossValueAfterDiscount"), //16
               reader.getOrdinal("NetDiscountValue"), //17
               reader.getOrdinal("GrossDiscountValue"), //18
               reader.getOrdinal("Tax"), //19
               reader.getOrdinal("DiscountType"), //20
               reader.getOrdinal("IsNetPrice"), //21
               reader.getOrdinal("PriceElementId"), //22
               reader.getOrdinal("SalesPromotionId"),//23
               reader.getOrdinal("SalesPromotionGiftBenefitId"),//24
               reader.getOrdinal("SalesPromotionPriceBenefitId"),//25
               reader.getOrdinal("ConfirmedQuantity"), //26
               reader.getOrdinal("ConfirmedNetValue"), //27
               reader.getOrdinal("ConfirmedGrossValue"),//28
               reader.getOrdinal("ConfirmedNetValueAfterDiscount"), //29
               reader.getOrdinal("ConfirmedGrossValueAfterDiscount"), //30
               reader.getOrdinal("ConfirmedNetDiscountValue"), //31
               reader.getOrdinal("ConfirmedGrossDiscountValue"), //32
               reader.getOrdinal("ConfirmedTax"), //33
               reader.getOrdinal("ConfirmationStatusId"), //34
               reader.getOrdinal("ConfirmationStatus"), //35
               reader.getOrdinal("BatchId"), //36
               reader.getOrdinal("SerialNumber"), //37
               reader.getOrdinal("BatchNumber"), //38
               reader.getOrdinal("InventoryEntryId"), //39
               reader.getOrdinal("IsOutsideInventory"), //40
               reader.getOrdinal("SettledQuantity"), //41
               reader.getOrdinal("SettledNetValue"),//42
               reader.getOrdinal("SettledGrossValue"),//43
               reader.getOrdinal("DefaultDiscountPercent"), //44
               reader.getOrdinal("SystemNetPrice"), //45
               reader.getOrdinal("SystemGrossPrice"), //46
               reader.getOrdinal("SelectedBudgetUseDefinitionId"), //47
               reader.getOrdinal("SelectedBudgetId"), //48
               reader.getOrdinal("ProductInstanceId"),  //49
               reader.getOrdinal("DefaultNetPrice"), //50
               reader.getOrdinal("DefaultGrossPrice"), //51
               reader.getOrdinal("MaxDiscountPercent"), // 52
               reader.getOrdinal("EditDate")

        };

        return result;
    }

    //#region Create

    @SuppressLint("DefaultLocale")
    private BasicDocumentLine insertEntity(BasicDocumentLine item, Integer id, boolean canSaveItem) throws Exception
    {
        // When canSaveItem is false nothing is written and the item is returned with its state
        // untouched. Otherwise the insert, the optional attribute load, the state reset and the
        // log call run inside one transaction that is rolled back and rethrown on any exception.
        try
        {
        	// Printed in the debug message when the line has no price benefit id.
        	int defaultBenefitId = -1;
            if (canSaveItem)
            {
                _connector.beginTransaction();
                DbExecuteSingleQuery query = new DbExecuteSingleQuery();

                // The id argument comes from modify and may be a freshly pooled one; createParams
                // binds it as @BasicDocumentLineId.
                query.setQueryTemplate(InsertQuery);
                List<DbParameter> parameterList = createParams(item, id);

                query.setParameterList(parameterList);

                _connector.executeNonQuery(query);

                // zapisujemy id
                item.setBasicDocumentLineId(id);

                // Attributes are loaded only if not yet loaded, the detail levels are correct, and
                // both the document's inventory type and the line's inventory entry id are set.
                if (!item.getDidLoadedAttributes())
                {
                    BasicDocument basicDocument = item.getBasicDocument();

                    if (basicDocument.areDocumentAndInventoryDetailLevelsCorrect())
                    {
                        Integer inventoryTypeId = basicDocument.getInventoryTypeId();

                        if (inventoryTypeId != null && item.getInventoryEntryId() != null)
                        {
                            item.loadAttributes();
                        }
                    }
                }

                // Set before commit, so a failure in logging or commit still rolls back the row
                // while the item already reads Unchanged.
                item.setState(EntityState.Unchanged);

                // Null benefit ids are printed as -1 so the %d placeholders never receive null.
                Logger.logMessage(Logger.LogType.Debug,
                                  String.format("BasicDocumentLine zapisany: id=%d, " +
                                          "SalesPromotionGiftBenefitId = %d, SalesPromotionPriceBenefitId = %d",
                                                item.getBasicDocumentLineId(),
                                                item.getSalesPromotionGiftBenefitId() == null ? -1: item.getSalesPromotionGiftBenefitId(),
                                                item.getSalesPromotionPriceBenefitId() != null ? item.getSalesPromotionPriceBenefitId() : defaultBenefitId));



                _connector.commitTransaction();
            }
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    private List<DbParameter> createParams(BasicDocumentLine item, Integer id)
    {
        // Builds the same named parameters for InsertQuery and UpdateQuery. A value-measured
        // document writes quantity 1, zero prices and zero discount values, with no discounts; an
        // amount document writes null prices, tax and values; other documents write the line's own
        // figures. Where both flags hold, the value-measured branch wins for prices and discount
        // values, while tax fields follow the amount branch.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        boolean documentIsValueMeasured = item.isValueMeasure();
        boolean isAmountDocument = item.isAmountDocument();

        DbParameterSingleValue identifier =
                createParameter("@BasicDocumentLineId", DbType.Integer, id);

        parameterList.add(identifier);

        DbParameterSingleValue documentId =
                createParameter("@DocumentId", DbType.Integer, item.getDocumentId());

        parameterList.add(documentId);

        DbParameterSingleValue productCatalogEntryId =
                createParameter("@ProductCatalogEntryId", DbType.Integer, item.getProductCatalogEntryId());

        parameterList.add(productCatalogEntryId);

        DbParameterSingleValue comment =
                createParameter("@Comment", DbType.Text, item.getComment());

        parameterList.add(comment);

        // Value-measured documents store a quantity of 1; the amount itself lives in the value
        // columns.
        if (documentIsValueMeasured)
        {
        	// dla dokumentu wartościowego ilość zawsze 1
	        DbParameterSingleValue quantity =
                    createParameter("@Quantity", DbType.Text, 1);

            parameterList.add(quantity);
        }
        else
        {
        	// A gift benefit line stores the benefit's user-modified pseudo quantity instead of
        	// the line's pseudo quantity.
        	if (item.getSalesPromotionGiftBenefit() != null)
        	{
        		SalesPromotionGiftBenefit salesPromotionGiftBenefit = item.getSalesPromotionGiftBenefit();

                DbParameterSingleValue quantity =
                        createParameter("@Quantity", DbType.Real, salesPromotionGiftBenefit.getUserModifiedPseudoQuantity());

                parameterList.add(quantity);
        	}
        	else
        	{
	            DbParameterSingleValue quantity =
                        createParameter("@Quantity", DbType.Real, item.getPseudoQuantity());

	            parameterList.add(quantity);
        	}
        }

        // Value-measured documents store the unit returned by getUnitWithOneMultiplier; others
        // store the line's chosen unit.
        if (documentIsValueMeasured)
        {
            DbParameterSingleValue unitId =
                    createParameter("@UnitId", DbType.Integer, item.getUnitWithOneMultiplier());

            parameterList.add(unitId);
        }
        else
        {
            DbParameterSingleValue unitId =
                    createParameter("@UnitId", DbType.Integer, item.getUnitId());

            parameterList.add(unitId);
        }
        
        // Unit prices: zero for value-measured, null for amount documents, otherwise the line's
        // net and gross prices.
        if (documentIsValueMeasured)
        {
        	DbParameterSingleValue netPrice =  createParameter("@NetPrice", DbType.Text, 0);         
            parameterList.add(netPrice);

            DbParameterSingleValue grossPrice =  createParameter("@GrossPrice", DbType.Text, 0);                           
            parameterList.add(grossPrice);
        }
        else if (isAmountDocument)
        {
            DbParameterSingleValue netPrice =  createParameter("@NetPrice", DbType.Text, null);
            parameterList.add(netPrice);

            DbParameterSingleValue grossPrice =  createParameter("@GrossPrice", DbType.Text, null);
            parameterList.add(grossPrice);
        }
        else
        {
            DbParameterSingleValue netPrice =  createParameter("@NetPrice", DbType.Real2, item.getNetPrice());

            parameterList.add(netPrice);

            DbParameterSingleValue grossPrice =  createParameter("@GrossPrice", DbType.Real2, item.getGrossPrice());

            parameterList.add(grossPrice);
        }

        // Amount documents store no tax policy and no taxation rate.
        if (isAmountDocument)
        {
            DbParameterSingleValue salesTaxPolicyId =
                    createParameter("@SalesTaxPolicyId", DbType.Integer, null);

            parameterList.add(salesTaxPolicyId);
        }
        else
        {
            DbParameterSingleValue salesTaxPolicyId =
                    createParameter("@SalesTaxPolicyId", DbType.Integer, item.getSalesTaxPolicyId());

            parameterList.add(salesTaxPolicyId);
        }

        if (isAmountDocument)
        {
            DbParameterSingleValue taxationRate =
                    createParameter("@TaxationRate", DbType.Text, null);

            parameterList.add(taxationRate);
        }
        else
        {
            DbParameterSingleValue taxationRate =
                    createParameter("@TaxationRate", DbType.Real2, item.getTaxationRate());

            parameterList.add(taxationRate);
        }

        // Discount percent, default discount and maximum discount are all null for value-measured
        // and amount documents.
        if (documentIsValueMeasured || isAmountDocument)
        {
            DbParameterSingleValue discountPercent =
                    createParameter("@DiscountPercent", DbType.Text, null);

            parameterList.add(discountPercent);

            DbParameterSingleValue defaultDiscountPercentParam =
                    createParameter("@DefaultDiscountPercent", DbType.Text, null);

            parameterList.add(defaultDiscountPercentParam);

            DbParameterSingleValue maxDiscountPercentParam =
                    createParameter("@MaxDiscountPercent", DbType.Text, null);

            parameterList.add(maxDiscountPercentParam);
        }
        else
        {
            DbParameterSingleValue discountPercent =
                    createParameter("@DiscountPercent", DbType.Real2, item.getDiscountPercent());

            parameterList.add(discountPercent);

            BigDecimal defaultDiscountPercent = item.getDefaultDiscountPercent();
            DbParameterSingleValue defaultDiscountPercentParam =
                    createParameter("@DefaultDiscountPercent", DbType.Real2, defaultDiscountPercent);

            parameterList.add(defaultDiscountPercentParam);

            // The maximum discount is stored only for lines not in a promotion; promotion lines
            // write null.
            BigDecimal maxDiscountPercent =
                    (item.getIsInPromotion() == 0)? item.getMaxDiscountPercent() : null;

            DbParameterSingleValue maxDiscountPercentParam =
                    createParameter("@MaxDiscountPercent", DbType.Real2, maxDiscountPercent);

            parameterList.add(maxDiscountPercentParam);
        }

        // Plain net and gross values are null only for amount documents; value-measured documents
        // keep them because they carry the amount.
        if (isAmountDocument)
        {
            DbParameterSingleValue netValue =
                    createParameter("@NetValue", DbType.Text, null);

            parameterList.add(netValue);

            DbParameterSingleValue grossValue =
                    createParameter("@GrossValue", DbType.Text, null);

            parameterList.add(grossValue);
        }
        else
        {
            DbParameterSingleValue netValue =
                    createParameter("@NetValue", DbType.Real2, item.getNetValue());

            parameterList.add(netValue);

            DbParameterSingleValue grossValue =
                    createParameter("@GrossValue", DbType.Real2, item.getGrossValue());

            parameterList.add(grossValue);
        }

        // Prices after discount follow the same three cases as the plain prices.
        if (documentIsValueMeasured)
        {
        	DbParameterSingleValue netPrice =  createParameter("@NetPriceAfterDiscount", DbType.Text, 0);         
            parameterList.add(netPrice);

            DbParameterSingleValue grossPrice =  createParameter("@GrossPriceAfterDiscount", DbType.Text, 0);                           
            parameterList.add(grossPrice);
        }
        else if (isAmountDocument)
        {
            DbParameterSingleValue netPrice =  createParameter("@NetPriceAfterDiscount", DbType.Text, null);
            parameterList.add(netPrice);

            DbParameterSingleValue grossPrice =  createParameter("@GrossPriceAfterDiscount", DbType.Text, null);
            parameterList.add(grossPrice);
        }
        else
        {
            DbParameterSingleValue netPriceAfterDiscount =
                    createParameter("@NetPriceAfterDiscount", DbType.Real2, item.getNetPriceAfterDiscount());

            parameterList.add(netPriceAfterDiscount);

            DbParameterSingleValue grossPriceAfterDiscount =
                    createParameter("@GrossPriceAfterDiscount", DbType.Real2, item.getGrossPriceAfterDiscount());

            parameterList.add(grossPriceAfterDiscount);
        }

        BigDecimal netValueAfterDiscount;
        BigDecimal grossValueAfterDiscount;

        // A value-measured line has no discount, so its after-discount values are its plain
        // values; a net value of 250 is written to both NetValue and NetValueAfterDiscount.
        if (documentIsValueMeasured)
        {
            grossValueAfterDiscount = item.getGrossValue();
            netValueAfterDiscount = item.getNetValue();
        }
        else if(isAmountDocument)
        {
            grossValueAfterDiscount = null;
            netValueAfterDiscount = null;
        }
        else
        {
            grossValueAfterDiscount = item.getGrossValueAfterDiscount();
            netValueAfterDiscount = item.getNetValueAfterDiscount();
        }

        DbParameterSingleValue netValueAfterDiscountParam =
                createParameter("@NetValueAfterDiscount", DbType.Real2, netValueAfterDiscount);

        parameterList.add(netValueAfterDiscountParam);

        DbParameterSingleValue grossValueAfterDiscountParam =
                createParameter("@GrossValueAfterDiscount", DbType.Real2, grossValueAfterDiscount);

        parameterList.add(grossValueAfterDiscountParam);
       
        // Discount amounts: zero for value-measured, null for amount documents, otherwise the
        // line's own.
        if (documentIsValueMeasured)
        {
        	DbParameterSingleValue netDiscountValue =  createParameter("@NetDiscountValue", DbType.Text, 0);         
            parameterList.add(netDiscountValue);

            DbParameterSingleValue grossDiscountValue =  createParameter("@GrossDiscountValue", DbType.Text, 0);                          
            parameterList.add(grossDiscountValue);	
        }
        else if (isAmountDocument)
        {
            DbParameterSingleValue netDiscountValue =  createParameter("@NetDiscountValue", DbType.Text, null);
            parameterList.add(netDiscountValue);

            DbParameterSingleValue grossDiscountValue =  createParameter("@GrossDiscountValue", DbType.Text, null);
            parameterList.add(grossDiscountValue);
        }
        else
        {	
	        DbParameterSingleValue netDiscountValue =
	                createParameter("@NetDiscountValue", DbType.Real2, item.getNetDiscountValue());
	
	        parameterList.add(netDiscountValue);
	
	        DbParameterSingleValue grossDiscountValue =
	                createParameter("@GrossDiscountValue", DbType.Real2, item.getGrossDiscountValue());
	
	        parameterList.add(grossDiscountValue);
        }
        
        if (isAmountDocument)
        {
            DbParameterSingleValue tax =
                    createParameter("@Tax", DbType.Text, null);

            parameterList.add(tax);
        }
        else
        {
            DbParameterSingleValue tax =
                    createParameter("@Tax", DbType.Real2, item.getTax());

            parameterList.add(tax);
        }

        // Discount type is null whenever discounts are not stored.
        if (documentIsValueMeasured || isAmountDocument)
        {
            DbParameterSingleValue discountType =
                    createParameter("@DiscountType", DbType.Integer, null);

            parameterList.add(discountType);
        }
        else
        {
            DbParameterSingleValue discountType =
                    createParameter("@DiscountType", DbType.Integer, item.getDiscountType());

            parameterList.add(discountType);
        }

        // From here on the parameters take the line's values in every document mode.
        DbParameterSingleValue priceElement =
                createParameter("@PriceElementId", DbType.Integer, item.getPriceElementId());

        parameterList.add(priceElement);

        DbParameterSingleValue salesPromotionId =
                createParameter("@SalesPromotionId", DbType.Integer, item.getSalesPromotionId());

        parameterList.add(salesPromotionId);

        DbParameterSingleValue salesPromotionGiftBenefitId =
                createParameter("@SalesPromotionGiftBenefitId", DbType.Integer, item.getSalesPromotionGiftBenefitId());

        parameterList.add(salesPromotionGiftBenefitId);

        DbParameterSingleValue salesPromotionPriceBenefitId =
                createParameter("@SalesPromotionPriceBenefitId", DbType.Integer, item.getSalesPromotionPriceBenefitId());

        parameterList.add(salesPromotionPriceBenefitId);

        // Confirmation figures are written as the line holds them, with no value-measured or
        // amount-document handling.
        DbParameterSingleValue confirmedQuantityId =
                createParameter("@ConfirmedQuantity", DbType.Real, item.getConfirmedQuantity());

        parameterList.add(confirmedQuantityId);

        DbParameterSingleValue confirmedNetValueId =
                createParameter("@ConfirmedNetValue", DbType.Real2, item.getConfirmedNetValue());

        parameterList.add(confirmedNetValueId);

        DbParameterSingleValue confirmedGrossValueId =
                createParameter("@ConfirmedGrossValue", DbType.Real2, item.getConfirmedGrossValue());

        parameterList.add(confirmedGrossValueId);

        DbParameterSingleValue confirmedNetValueAfterDiscountId =
                createParameter("@ConfirmedNetValueAfterDiscount", DbType.Real2, item.getConfirmedNetValueAfterDiscount());

        parameterList.add(confirmedNetValueAfterDiscountId);

        DbParameterSingleValue confirmedGrossValueAfterDiscountId =
                createParameter("@ConfirmedGrossValueAfterDiscount", DbType.Real2, item.getConfirmedGrossValueAfterDiscount());

        parameterList.add(confirmedGrossValueAfterDiscountId);

        DbParameterSingleValue confirmedNetDiscountValueId =
                createParameter("@ConfirmedNetDiscountValue", DbType.Real2, item.getConfirmedNetDiscountValue());

        parameterList.add(confirmedNetDiscountValueId);

        DbParameterSingleValue confirmedGrossDiscountValueId =
                createParameter("@ConfirmedGrossDiscountValue", DbType.Real2, item.getConfirmedGrossDiscountValue());

        parameterList.add(confirmedGrossDiscountValueId);

        DbParameterSingleValue confirmedTaxId =
                createParameter("@ConfirmedTax", DbType.Real2, item.getConfirmedTax());

        parameterList.add(confirmedTaxId);

        DbParameterSingleValue confirmationStatusIdId =
                createParameter("@ConfirmationStatusId", DbType.Integer, item.getConfirmationStatusId());

        parameterList.add(confirmationStatusIdId);

        DbParameterSingleValue batchId =
                createParameter("@BatchId", DbType.Integer, item.getBatchId());

        parameterList.add(batchId);

        DbParameterSingleValue serialNumber =
                createParameter("@SerialNumber", DbType.Text, item.getSerialNumber());
        
        parameterList.add(serialNumber);

        DbParameterSingleValue inventoryEntryId =
                createParameter("@InventoryEntryId", DbType.Integer, item.getInventoryEntryId());

        parameterList.add(inventoryEntryId);

        // This flag is the one determineOutsideOfInventory may have just set in modify.
        DbParameterSingleValue isOutsideInventory =
                createParameter("@IsOutsideInventory", DbType.Boolean, item.isOutsideInventory());

        parameterList.add(isOutsideInventory);

        DbParameterSingleValue systemNetPrice =
                createParameter("@SystemNetPrice", DbType.Text, item.getSystemNetPrice());

        parameterList.add(systemNetPrice);

        DbParameterSingleValue systemGrossPrice =
                createParameter("@SystemGrossPrice", DbType.Text, item.getSystemGrossPrice());

        parameterList.add(systemGrossPrice);

        DbParameterSingleValue selectedBudgetUseDefinitionId =
                createParameter("@SelectedBudgetUseDefinitionId", DbType.Integer, item.getSelectedBudgetUseDefinitionId());

        parameterList.add(selectedBudgetUseDefinitionId);

        DbParameterSingleValue selectedBudgetId =
                createParameter("@SelectedBudgetId", DbType.Integer, item.getSelectedBudgetId());

        parameterList.add(selectedBudgetId);

        DbParameterSingleValue productInstanceIdParam =
                createParameter("@ProductInstanceId", DbType.Integer, item.getProductInstanceId());

        parameterList.add(productInstanceIdParam);

        // The base prices are stored as DefaultNetPrice and DefaultGrossPrice, except null for
        // amount documents; on reload only one of them is read, picked by the price type.
        DbParameterSingleValue defaultNetPriceParam =
                createParameter("@DefaultNetPrice", DbType.Real2, isAmountDocument ? null : item.getBaseNetPrice());

        parameterList.add(defaultNetPriceParam);

        DbParameterSingleValue defaultGrossPriceParam =
                createParameter("@DefaultGrossPrice", DbType.Real2, isAmountDocument ? null : item.getBaseGrossPrice());

        parameterList.add(defaultGrossPriceParam);

        // Written as the line holds it; during loading the edit date is set from the row while
        // _modifyEditDate is false.
        DbParameterSingleValue editDateParam =
                createParameter("@EditDate", DbType.DateTime, item.getEditDate());

        parameterList.add(editDateParam);

        return parameterList;
    }

    //#endregion

    //#region Update

    private BasicDocumentLine updateEntity(BasicDocumentLine item)
            throws Exception
    {
        // Updates by the id already on the item within one transaction; on failure the transaction
        // is rolled back and the exception rethrown, and the state stays as it was.
        try
        {
            _connector.beginTransaction();

            //update ma być po id
            int id = item.getBasicDocumentLineId();
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);
            // Reuses the insert parameters; @BasicDocumentLineId becomes the where key and every
            // other column is overwritten.
            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // Set before commit, like in insertEntity.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    //#endregion

    //#region Delete

    private BasicDocumentLine deleteEntity(BasicDocumentLine item) throws LibraryException
    {
        // Deletes the single row with the line's id, without a transaction, and returns null to
        // modify.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier =
                createParameter("@BasicDocumentLineId", DbType.Integer, item.getBasicDocumentLineId());

        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        return null;
    }

    //#endregion

    private void determineOutsideOfInventory(BasicDocumentLine line)
            throws Exception
    {
        // Sets the line's outside-inventory flag by asking whether the document's inventory
        // location holds a positive quantity of the product at the document's detail level.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        BasicDocument basicDocument = line.getBasicDocument();

        Integer productId = line.getProductId();
        Integer inventoryTypeId = basicDocument.getInventoryTypeId();
        Integer inventoryEntityId = basicDocument.getInventoryEntityId();
        Integer inventoryEntityElementId = basicDocument.getInventoryEntityElementId();

        DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, inventoryEntityId);
        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, inventoryEntityElementId);
        parameterList.add(inventoryEntityElementIdParam);

        DocumentDetailLevel documentDetailLevel = basicDocument.getDocumentDefinition().getDocumentDetailLevel();
        StringBuilder queryBuilder = new StringBuilder(IsOnInventoryStockQuery);

        // The appended filter narrows the stock check to the line's serial number, batch or
        // product instance; any other level accepts only stock rows without batch, serial number
        // and product instance.
        switch (documentDetailLevel)
        {
            case ProductAndSerialNumber:

                queryBuilder.append(" and _vv.SerialNumber = @SerialNumber");

                String serialNumber = line.getSerialNumber();

                DbParameterSingleValue serialNumberParam = new DbParameterSingleValue("@SerialNumber", DbType.Text, serialNumber);

                parameterList.add(serialNumberParam);
                break;


            case ProductAndBatch:

                queryBuilder.append(" and _vv.BatchId = @BatchId");

                Integer batchId = line.getBatchId();

                DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer, batchId);

                parameterList.add(batchIdParam);
                break;

            case ProductInstance:

                queryBuilder.append(" and _vv.ProductInstanceId = @ProductInstanceId");

                Integer productInstanceId = line.getProductInstanceId();

                DbParameterSingleValue productInstanceIdParam =
                        new DbParameterSingleValue("@ProductInstanceId", DbType.Integer, productInstanceId);

                parameterList.add(productInstanceIdParam);
                break;

            default:

                queryBuilder.append("and _vv.BatchId is null and _vv.SerialNumber is null and _vv.ProductInstanceId is null ");
                break;
        }

        query.setQueryTemplate(queryBuilder.toString());
        query.setParameterList(parameterList);

        // Any returned row means stock exists and the flag becomes false; no row gives null and
        // the flag true. A product with quantity 5 in stock is therefore not outside inventory.
        Boolean isOutsideInventory = this._connector.executeScalar(query) == null;

        line.setIsOutsideInventory(isOutsideInventory);
    }

    private String formatQuantityInPseudoUnitQueryFromDocumentActionType(InventoryDocumentActionType inventoryDocumentActionType)
    {
        // Picks the column name that replaces #Quantity#: Quantity for DecrementState,
        // LockedQuantity for every other action type.
        return inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ?
                    InventoryQuantityInPseudoUnitColumnQueryPattern :
                    LockedInventoryQuantityInPseudoUnitColumnQueryPattern;
    }

    /**
     *  Dla produktu i dokumentu pobiera pseudoQuantity w UnitPseudo czyli np. paczki. Jezeli produktu nie będzie na stanie zwraca null
     */
    private BigDecimal loadInventoryPseudoQuantity(BasicDocumentLine line)
            throws LibraryException
    {
        // Assembles the stock query in steps: detail-level filter, #Quantity# column, derived
        // stock table, then the LockingDocumentId placeholders.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        BasicDocument basicDocument = line.getBasicDocument();

        Integer productId = line.getProductId();
        Integer inventoryTypeId = basicDocument.getInventoryTypeId();
        Integer inventoryEntityId = basicDocument.getInventoryEntityId();
        Integer inventoryEntityElementId = basicDocument.getInventoryEntityElementId();

        DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParam);

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, inventoryEntityId);
        parameterList.add(inventoryEntityIdParam);

        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, inventoryEntityElementId);
        parameterList.add(inventoryEntityElementIdParam);

        DocumentDefinition documentDefinition = basicDocument.getDocumentDefinition();
        DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
        StringBuilder queryBuilder = new StringBuilder(InventoryPseudoQuantityQuery);
        InventoryDocumentActionType inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();

        // Same detail-level narrowing as determineOutsideOfInventory, except that the
        // product-instance case also requires the stock row's inventory entry to match the
        // instance's entry.
        switch (documentDetailLevel)
        {
            case ProductAndSerialNumber:

                queryBuilder.append(" and vv.SerialNumber = @SerialNumber");

                String serialNumber = line.getSerialNumber();

                DbParameterSingleValue serialNumberParam = new DbParameterSingleValue("@SerialNumber", DbType.Text, serialNumber);

                parameterList.add(serialNumberParam);
                break;


            case ProductAndBatch:

                queryBuilder.append(" and vv.BatchId = @BatchId");

                Integer batchId = line.getBatchId();

                DbParameterSingleValue batchIdParam = new DbParameterSingleValue("@BatchId", DbType.Integer, batchId);

                parameterList.add(batchIdParam);
                break;

            case ProductInstance:

                queryBuilder.append(" and vv.ProductInstanceId = @ProductInstanceId AND vv.InventoryEntryId = pi.InventoryEntryId");

                Integer productInstanceId = line.getProductInstanceId();

                DbParameterSingleValue productInstanceIdParam =
                        new DbParameterSingleValue("@ProductInstanceId", DbType.Integer, productInstanceId);

                parameterList.add(productInstanceIdParam);
                break;

            default:

                queryBuilder.append("and vv.BatchId is null and vv.SerialNumber is null and vv.ProductInstanceId is null ");
                break;
        }

        // The column swap must happen before the derived table is inserted, since the inserted SQL
        // contains its own Quantity columns and no #Quantity# marker.
        String sql = queryBuilder.toString().replace("#Quantity#",
                formatQuantityInPseudoUnitQueryFromDocumentActionType(inventoryDocumentActionType));

        String inventoryQuantityQuery = "select \nie.EntryEntityElementId as ProductId, \nie.InventoryTypeId, \nie.InventoryEntityId, \nie.InventoryEntityElementId, \nie.SerialNumber, \nie.BatchId, \nie.InventoryEntryId, \nie.EntryDate, \nifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as Quantity, \nifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \nie.ExitIsReserved as ExitIsReserved, \nie.ProductInstanceId as ProductInstanceId \nfrom \ndbo_InventoryEntry ie \njoin dbo_InventoryEntryLog iel on \n\tiel.EntryEntityId = ie.EntryEntityId \n\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n\tand iel.InventoryTypeId = ie.InventoryTypeId \n\tand iel.InventoryEntityId = ie.InventoryEntityId \n\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n/*LockingDocumentId*/ \n\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0)  \n\tand ie.SerialNumber is null \nwhere ifnull(iel.IsIncluded, 0) = 0 \nand ie.ExitDate is null \ngroup by ie.EntryEntityElementId, \nie.InventoryTypeId, \nie.InventoryEntityId, \nie.InventoryEntityElementId, \nie.SerialNumber, \nie.BatchId, \nie.InventoryEntryId, \nie.EntryDate, \nie.ProductInstanceId \nunion \nselect \nie.EntryEntityElementId as ProductId, \nie.InventoryTypeId, \nie.InventoryEntityId, \nie.InventoryEntityElementId, \nie.SerialNumber, \nie.BatchId, \nie.InventoryEntryId, \nie.EntryDate, \nifnull(ie.Quantity, 0) as Quantity, \nifnull(ie.Quantity, 0) as LockedQuantity, \nie.ExitIsReserved as ExitIsReserved, \nie.ProductInstanceId as ProductInstanceId \nfrom \ndbo_InventoryEntry ie \nwhere \nnot exists \n( \n\tselect \n\t\tiel.InventoryEntryLogId \n\tfrom \n\t\tdbo_InventoryEntryLog iel \n\twhere \n\t\tiel.EntryEntityId = ie.EntryEntityId \n\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n/*LockingDocumentId*/ \n\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n) \nand ifnull(ie.ExitIsReserved,0) = 0 \nunion \nselect \niel.EntryEntityElementId as ProductId, \niel.InventoryTypeId, \niel.InventoryEntityId, \niel.InventoryEntityElementId, \nnull AS SerialNumber, \niel.BatchId, \nnull as InventoryEntryId, \nnull as EntryDate, \nsum(ifnull(iel.Quantity, 0)) as Quantity, \nsum(ifnull(iel.Quantity, 0)) as LockedQuantity, \nnull as ExitIsReserved, \nnull as ProductInstanceId \nfrom \ndbo_InventoryEntryLog iel \nwhere  \nnot exists \n( \n\tselect \n\t\tie.InventoryEntryId \n\tfrom \n\t\tdbo_InventoryEntry ie \n\twhere  \n\t\tiel.EntryEntityId = ie.EntryEntityId \n\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n/*LockingDocumentId*/ \n\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n) \nand ifnull(iel.IsIncluded, 0) = 0 \n/*LockingDocumentId*/ \ngroup by iel.EntryEntityElementId, \niel.InventoryTypeId, \niel.InventoryEntityId, \niel.InventoryEntityElementId, \niel.BatchId \n";

        // przy wydaniu instancji produktu uwzględniamy również zarezerwowane wpisy
        sql = sql.replace("#DboInventoryQuantityVV#",
                documentDetailLevel == DocumentDetailLevel.ProductInstance
                        && inventoryDocumentActionType == InventoryDocumentActionType.DecrementState
                        ? inventoryQuantityQuery.replace("and ifnull(ie.ExitIsReserved,0) = 0", "")
                        : inventoryQuantityQuery);

        // With a document id, every marker becomes a filter that ignores log rows locked by this
        // document; for id 40 each marker turns into "and iel.LockingDocumentId != 40". Without an
        // id the markers stay comments and no log row is excluded.
        Integer documentId = basicDocument.getDocumentId();

        if (documentId != null)
        {
            sql = sql.replace("/*LockingDocumentId*/", "\tand iel.LockingDocumentId != " + documentId);
        }

        query.setQueryTemplate(sql);
        query.setParameterList(parameterList);

        // The scalar is cast to BigDecimal; null when no stock row matched the product and
        // filters.
        return (BigDecimal)this._connector.executeScalar(query);
    }

    private IDataReader prepareCollectionDataReader(int documentId)
            throws LibraryException
    {
        // Binds the document id and returns an open reader over SelectCollectionQuery; the caller
        // closes it.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@DocumentId", DbType.Integer, documentId);
        parameterList.add(identifier);

        query.setQueryTemplate(SelectCollectionQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

    //#region Static classes

    public static class Builder
    {
        /**
         * The only way to create the repository, since the constructor is private; the identity is
         * passed to the base class.
         */
        public static BasicDocumentLineRepository build(RepositoryIdentity identity)
                throws Exception
        {
            return new BasicDocumentLineRepository(identity);
        }
    }

    //#endregion
}
