/*
 * Turns the document's line table into a split grid and builds new documents from it. On
 * SetDataSource the table is rebuilt with three technical quantity columns and one editable
 * quantity column per eligible client party role. Extra rows are added for the document's gift
 * benefits, and quantities are pre-filled from stored split suggestions. An edit in a party column
 * reaches changed(), which recomputes that row's settled and remaining amounts. splitDocument then
 * reads the grid column by column and builds one new document per party column that holds positive
 * quantities, handing them to the source document. Resolved column indexes, the first split column
 * index and the per-row fields are shared state, so setupTableDataSource must run before
 * splitDocument.
 */
package mobile.touch.component.extension;

import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.ViewGroup;

import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.FieldType;
import zallatia.common.IColumnInfo;
import zallatia.common.RoundUtils;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.table.FilteredTableView;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.basicdocument.DocumentValidationManager;
import mobile.touch.component.basicdocument.FullProductSplitValidator;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.DocumentSplitSuggestion;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.repository.DocumentSplitSuggestionRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.QueryHook;
import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentTableViewMediator;

/**
 * Also acts as the table's row-change listener: setupTableDataSource registers it on the new data
 * so that cell edits reach changed().
 */
public class DocumentSplitTableExtension extends BaseComponentCustomExtension implements IDataRowChanged
{
    private static final String DATA_SOURCE_FIELD_MAPPING = "DataSource";
    private static final String BATCH_ID_COLUMN = "BatchId";
    private static final String PRODUCT_CATALOG_ENTRY_ID_COLUMN = "ProductCatalogEntryId";
    private static final String PRODUCT_ID_COLUMN = "ProductId";
    private static final String SERIAL_NUMBER_COLUMN = "SerialNumber";
    private static final String PRODUCT_QUANTITY_COLUMN = "Quantity";
    private static final String PRODUCT_SETTLED_COLUMN = "ProductSettled";
    private static final String PRODUCT_TO_SETTLE_COLUMN = "ProductToSettle";
    private static final String PRODUCT_REMAINING_COLUMN = "ProductRemaining";
    private static final String PRODUCT_NAME_COLUMN = "Name";
    private static final String BASIC_DOCUMENT_LINE_COLUMN = "BasicDocumentLineId";
    private static final String PRODUCT_INSTANCE_ID_COLUMN = "ProductInstanceId";
    private static final String INVENTORY_ENTRY_ID_COLUMN = "InventoryEntryId";
    private static final int NUMERIC_CELL_WIDTH = 60;
    private static final Entity BASIC_DOCUMENT_ENTITY = EntityType.BasicDocument.getEntity();
    private static final Entity DOCUMENT_ENTITY = EntityType.Document.getEntity();
    private static final Entity LIST_PROPERTIES_ENTITY = EntityType.ListProperties.getEntity();
    /**
     * Prefix of each split column's name and field mapping, followed by the party role id.
     * splitDocument parses the id back, so a column named with the prefix followed by 57 yields
     * party role 57.
     */
    private static final String SPLIT_PARTY_ROLE_COLUMN_PREFIX = "__SplitPartyRoleId__";
    /**
     * Must match the three columns that setupTechnicalColumns appends, because setupDataRowsValues
     * widens every copied row by this many cells plus one per client.
     */
    private static final int TECHNICAL_COLUMNS_COUNT = 3; //PRODUCT_REMAINING_COLUMN, PRODUCT_SETTLED_COLUMN, PRODUCT_TO_SETTLE_COLUMN
    /**
     * createDocument joins both parts with a blank line when a split document gets no product
     * line.
     */
    private static final String ONLY_BENEFITS_ERROR_MESSAGE_1 = Dictionary.getInstance().translate(
            "225209bd-12c0-4091-b897-32dca05744c2", "Dokumenty nie mogą zawierać wyłącznie prezentów.", ContextType.UserMessage);
    private static final String ONLY_BENEFITS_ERROR_MESSAGE_2 = Dictionary.getInstance().translate(
            "e879d35d-a14f-4f27-a637-898fb1ca3be6", "Do każdego dokumentu należy dodać co najmniej jedną pozycję nie będącą prezentem.",
            ContextType.UserMessage);

    /**
     * Resolved in the constructor. Split documents copy header fields, attributes, gifts and lines
     * from it and are handed back to it.
     */
    private BasicDocument _document;

    /**
     * Cached by getControl on first use.
     */
    private FilteredTableView _control;
    private AttributeValueRepository _attributeValueRepository;
    /**
     * Cached by getSplitTargetDocumentDefinition. It stays null, and is looked up again on each
     * call, while the lookup returns null.
     */
    private DocumentDefinition _splitTargetDocumentDefinition;

    /**
     * Wiersze prezentów dodane do tabeli wraz z odpowiadającymi im benefitami
     */
    private Map<DataRow, SalesPromotionGiftBenefit> _fakeBenefitRows;

    /**
     * Indeks pierwszej kolumny podziału
     */
    private int _firstSplitColumn;

    /* Pola pomocnicze do walidacji konkretnego wiersza */
    private Integer _rowProductId;
    /**
     * createRowLineFields fills these from the row being processed, and createLine and
     * productsAreEqual read them, so they always describe the most recently loaded row.
     */
    private Integer _rowBasicDocumentLineId;
    private Integer _rowProductInstanceId;
    private Integer _rowInventoryEntryId;
    private Integer _rowBatchId;
    private String _rowSerialNumber;

    /* Indeksy kolumn dla wartości */
    private int BasicDocumentLineIdColumnIndex;
    /**
     * A value of -1 means not yet resolved. setupColumnIndexes fills each index only once, so
     * later data-source loads keep the first layout.
     */
    private int BatchIdColumnIndex;
    private int InventoryEntryIdColumnIndex;
    private int ProductCatalogEntryIdColumnIndex;
    private int ProductIdColumnIndex;
    private int ProductInstanceIdColumnIndex;
    private int ProductNameColumnIndex;
    private int ProductQuantityColumnIndex;
    private int ProductSettledColumnIndex;
    private int ProductToSettleColumnIndex;
    private int ProductRemainingColumnIndex;
    private int SerialNumberColumnIndex;

    /**
     * Sugestie podziału dokumentu
     */
    private List<DocumentSplitSuggestion> _splitSuggestionEntities;

    /**
     * Column indexes start at -1 so setupColumnIndexes will resolve them. The document is looked
     * up immediately, so the container's static data must already hold it.
     */
    public DocumentSplitTableExtension(IComponent component) throws Exception
    {
        super(component);

        this.BasicDocumentLineIdColumnIndex = -1;
        this.BatchIdColumnIndex = -1;
        this.InventoryEntryIdColumnIndex = -1;
        this.ProductCatalogEntryIdColumnIndex = -1;
        this.ProductIdColumnIndex = -1;
        this.ProductInstanceIdColumnIndex = -1;
        this.ProductNameColumnIndex = -1;
        this.ProductQuantityColumnIndex = -1;
        this.ProductRemainingColumnIndex = -1;
        this.ProductSettledColumnIndex = -1;
        this.ProductToSettleColumnIndex = -1;
        this.SerialNumberColumnIndex = -1;
        this._attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.AttributeValue.getValue());

        this._fakeBenefitRows = new HashMap<>();
        this._firstSplitColumn = -1;

        findDocumentEntity();
    }

    @Override
    public void afterAction(EntityData entityData, int replacedActionTypeId) throws Exception
    {
        // After the grid data has been replaced, the split validation manager reapplies its filter
        // to the control.
        if (replacedActionTypeId == ActionType.SetDataSource.getValue())
        {
            FilteredTableView control = this.getControl();
            DocumentValidationManager splitDocumentValidationManager = _document.getSplitDocumentValidationManager();
            splitDocumentValidationManager.refreshFilter(control);
        }
        else if (replacedActionTypeId == ActionType.Save.getValue())
        {
            // On save, a full product split validator is registered for every row in the control's
            // data source, gift-benefit rows included.
            FilteredTableView control = this.getControl();
            DataRowCollection rowCollection = control.getDataSource().getDataRowCollection();
            for (DataRow row : rowCollection)
            {
                this.setupValidationInfoForRow(row);
            }
        }
    }

    @Override
    public void afterInitialization() throws Exception
    {

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
        // Only a SetDataSource that carries entity data is intercepted. The list's data source is
        // replaced by the control's own refilled data source.
        if (action.getActionTypeId() == ActionType.SetDataSource.getValue() && entityData != null)
        {
            DataSource currentDataSource = (DataSource)entityData.getValue(
                    DocumentSplitTableExtension.LIST_PROPERTIES_ENTITY, DocumentSplitTableExtension.DATA_SOURCE_FIELD_MAPPING);

            if (currentDataSource != null)
            {
                DataSource newDataSource = setupTableDataSource(currentDataSource, entityData);
                entityData.setValue(DocumentSplitTableExtension.LIST_PROPERTIES_ENTITY,
                        DocumentSplitTableExtension.DATA_SOURCE_FIELD_MAPPING, newDataSource);
            }

            // Set even when no data source was provided, so the table view keeps its current
            // contents instead of reloading them.
            this.getControl().getTableView().setDontReloadDataSource(true);
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> list) throws Exception
    {

    }

    @Override
    public void changed(DataRow dataRow, String columnMapping) throws Exception
    {
        // Only party split columns feed the settled and remaining totals. Edits in other columns
        // just refresh the view.
        if (columnMapping.startsWith(SPLIT_PARTY_ROLE_COLUMN_PREFIX))
        {
            this.recalculateValues(dataRow);
        }

        this.getControl().refreshAdapter();
    }

    public FilteredTableView getControl()
    {
        if (_control == null)
        {
            ComponentTableViewMediator componentTableViewMediator =
                    (ComponentTableViewMediator)getComponent().getComponentObjectMediator();

            _control = componentTableViewMediator.getControl();
            // The rows' BackgroundColor cell drives the row colour; setupDataRowsValues clears it
            // on every copied row.
            _control.setRowBackgroundColorMapping("BackgroundColor");
        }

        return _control;
    }

    public int getProductSettledColumnIndex()
    {
        return this.ProductSettledColumnIndex;
    }

    public int getProductToSettleColumnIndex()
    {
        return this.ProductToSettleColumnIndex;
    }

    @Override
    public boolean isReplaceAction(int i)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int i)
    {

    }

    /**
     * Walks the split columns from _firstSplitColumn and builds a document through createDocument
     * for each column that has at least one row with a positive quantity. A document that comes
     * back with an error message is left out, and only the last such message is returned. All
     * other documents are still passed to the source document. With no split columns
     * (_firstSplitColumn still -1), an empty list is handed over and null is returned.
     */
    public String splitDocument() throws Exception
    {
        String resultErrorMessage = null;
        Data items = (Data)this._control.getDataSource().getItems();
        DataTable table = items.getData();
        DataRowCollection rows = table.getRows();
        DataColumnCollection columns = table.getColumns();

        List<Document> documents = new ArrayList<>();

        int substringLength = SPLIT_PARTY_ROLE_COLUMN_PREFIX.length();
        int columnsSize = columns.size();

        Map<Integer, AttributeValue> fromMap = this._document.getAllAttributes();
        DocumentDetailLevel documentDetailLevel = _document.getDocumentDefinition().getDocumentDetailLevel();

        if (_firstSplitColumn > -1)
        {
            for (int c = _firstSplitColumn; c < columnsSize; c++)
            {
                DataColumn column = columns.get(c);
                String columnName = column.getName();

                if (columnName.startsWith(SPLIT_PARTY_ROLE_COLUMN_PREFIX))
                {
                    List<DataRow> rowsList = new ArrayList<>();

                    for (DataRow row : rows)
                    {
                        // Null and non-positive cells are skipped, so a zero typed in a column
                        // does not put the product into that party's document.
                        BigDecimal quantity = row.getValueAsReal(c);

                        if (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0)
                        {
                            rowsList.add(row);
                        }
                    }

                    if (!rowsList.isEmpty())
                    {
                        // Recovers the party role id from the column name; for example, the prefix
                        // followed by 57 gives 57.
                        String clientPartyRole = columnName.substring(substringLength);
                        Integer clientPartyRoleId = Integer.valueOf(clientPartyRole);

                        Pair<Document, String> result = this.createDocument(c, clientPartyRoleId, rowsList, documentDetailLevel, fromMap);

                        if (result.second != null)
                        {
                            resultErrorMessage = result.second;
                        }
                        else if (result.first != null)
                        {
                            documents.add(result.first);
                        }
                    }
                }
            }
        }

        this._document.addAllSplittedDocuments(documents);

        return resultErrorMessage;
    }

    /**
     * Builds the editable numeric display column for the i-th client. Ids run -3, -4, -5 and so
     * on, so they never clash with each other or with the technical column ids 2 and 3. The width
     * falls back to NUMERIC_CELL_WIDTH when the control has no default width.
     */
    private IColumnInfo createColumnInfoForPartyRole(int i, String fieldMapping, String columnName)
    {
        TextColumn column = new TextColumn();
        column.setIsEditable(true);
        column.setFieldType(FieldType.Int);
        column.setColumnType(ColumnType.Number);
        column.setFieldMapping(fieldMapping);
        column.setIsFrozen(false);
        column.setHeader(columnName);
        column.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        Integer columnsWidth = this._control.getDefaultColumnWidth();
        column.setWidth(columnsWidth == null ? NUMERIC_CELL_WIDTH : columnsWidth);
        column.setColumnId(-3 - i);
        column.setMaxLines(2);
        column.setCanUserFilter(false);
        return column;
    }

    /**
     * Only a target of the BasicDocument stereotype is built; for any other stereotype both halves
     * of the pair are null and splitDocument ignores the result. A document without any product
     * line is still returned, but it is paired with an error message, which makes splitDocument
     * drop it.
     */
    private Pair<Document, String> createDocument(Integer columnIndex, Integer clientPartyRoleId,
                                                  List<DataRow> rowsToProcess, DocumentDetailLevel documentDetailLevel,
                                                  Map<Integer, AttributeValue> fromMap) throws Exception
    {
        Document resultDocument = null;
        String errorMessage = null;

        DocumentDefinition targetDocumentDefinition = this.getSplitTargetDocumentDefinition();
        DocumentStereotype documentStereotype = targetDocumentDefinition.getDocumentStereotype();

        if (documentStereotype.equals(DocumentStereotype.BasicDocument))
        {
            BasicDocument newDocument = new BasicDocument();
            newDocument.setDocumentDefinition(targetDocumentDefinition);
            newDocument.setDocumentDefinitionId(targetDocumentDefinition.getDocumentDefinitionId());
            newDocument.initializeNewDocument();
            // Links the new document to its source and assigns it to the column's party role as
            // client.
            newDocument.setSplitFromDocumentId(this._document.getId());
            newDocument.setClientPartySummaryId(clientPartyRoleId);
            newDocument.setStatusId(this._document.getStatusId());
            newDocument.setProductCatalogId(this._document.getProductCatalogId());
            // The communication id is not carried over to split documents.
            newDocument.setCommunicationId(null);
            newDocument.setRemarks(this._document.getRemarks());

            if (this._document.getPlannedDispatchDate() != null)
            {
                // A clone is stored so the new document does not share the date instance with the
                // source.
                newDocument.setPlannedDispatchDate(this._document.getPlannedDispatchDate().clone());
            }

            newDocument.setBlockTargetCalculation(true);

            Map<Integer, AttributeValue> toMap = newDocument.getAllAttributes();
            // The source attribute map is passed as default values for the new document's
            // attribute map.
            this._attributeValueRepository.useAsDefaultValues(toMap, fromMap, true, true);

            //Kopia prezentów dokumentu źródłowego z wyzerowaną ilością
            List<SalesPromotionGiftBenefit> sourceGiftBenefits = this._document.getGiftBenefits();
            // Each source gift benefit starts in the new document with quantity zero. The row loop
            // below overwrites the quantities of benefits given in this column.
            List<SalesPromotionGiftBenefit> targetGiftBenefits = newDocument.getGiftBenefits();

            for (SalesPromotionGiftBenefit sourceGiftBenefit : sourceGiftBenefits)
            {
                SalesPromotionGiftBenefit copy = sourceGiftBenefit.getCopyForDocumentSplit();
                copy.setUserModifiedPseudoQuantity(BigDecimal.ZERO);

                targetGiftBenefits.add(copy);
            }

            boolean hasAnyLine = false;

            for (DataRow rowToProcess : rowsToProcess)
            {
                BigDecimal quantity = rowToProcess.getValueAsReal(columnIndex.intValue());
                Integer productCatalogEntryId = rowToProcess.getValueAsInt(this.ProductCatalogEntryIdColumnIndex);
                Integer productId = rowToProcess.getValueAsInt(this.ProductIdColumnIndex);
                Integer batchId = rowToProcess.getValueAsInt(this.BatchIdColumnIndex);
                String serialNumber = rowToProcess.getValueAsString(this.SerialNumberColumnIndex);
                // The line, product instance and inventory entry ids stay null here, so the new
                // line is not tied to those source identifiers.
                Integer basicDocumentLineId = null;
                Integer productInstanceId = null;
                Integer inventoryEntryId = null;
                // Non-null only for the rows added by setupFakeBenefitRows.
                SalesPromotionGiftBenefit sourceGiftBenefit = this._fakeBenefitRows.get(rowToProcess);

                BasicDocumentLine sourceLine = null;

                // Gift-benefit rows have no catalog entry or product id, so they never match a
                // source line and only take the benefit branch below.
                if (productCatalogEntryId != null && productId != null)
                {
                    // Matches the source line by product, batch and serial number at the
                    // document's detail level.
                    sourceLine = (BasicDocumentLine)this._document.getDocumentLine(productId, batchId, serialNumber, null, documentDetailLevel);
                }

                if (sourceLine != null)
                {
                    if (!hasAnyLine)
                    {
                        hasAnyLine = true;
                    }

                    BasicDocumentLine newLine = newDocument.createNewDocumentLine(productCatalogEntryId, productId, batchId,
                            serialNumber, null, basicDocumentLineId, productInstanceId, false, false, true, inventoryEntryId);

                    // When the source line carries a gift benefit, the new line gets a copy
                    // holding this column's quantity. If an equal benefit is already in the target
                    // list, that entry is replaced by the line's copy.
                    SalesPromotionGiftBenefit sourceLineSalesPromotionGiftBenefit = sourceLine.getSalesPromotionGiftBenefit();

                    if (sourceLineSalesPromotionGiftBenefit != null)
                    {
                        SalesPromotionGiftBenefit copy = sourceLineSalesPromotionGiftBenefit.getCopyForDocumentSplit();
                        copy.setUserModifiedPseudoQuantity(quantity);
                        newLine.setSalesPromotionGiftBenefit(copy);

                        int benefitIndex = targetGiftBenefits.indexOf(copy);

                        if (benefitIndex > -1)
                        {
                            targetGiftBenefits.set(benefitIndex, copy);
                        }
                    }

                    // Prices and discounts come from the source line; only the quantity is the one
                    // typed in the column.
                    newLine.fillPricesFromLine(sourceLine);
                    newLine.fillDiscountValuesFromLine(sourceLine);
                    newLine.setPseudoQuantity(quantity);
                }

                if (sourceGiftBenefit != null)
                {
                    // Finds the zero-quantity copy made above that equals the source benefit and
                    // sets it to the column's quantity, or to zero when the cell is null.
                    int benefitIndex = targetGiftBenefits.indexOf(sourceGiftBenefit);

                    if (benefitIndex > -1)
                    {
                        SalesPromotionGiftBenefit benefit = targetGiftBenefits.get(benefitIndex);

                        if (quantity == null)
                        {
                            benefit.setUserModifiedPseudoQuantity(BigDecimal.ZERO);
                        }
                        else
                        {
                            benefit.setUserModifiedPseudoQuantity(quantity);
                        }
                    }
                }
            }

            SalesPromotion sourceSalesPromotion = this._document.getSalesPromotion();

            // When the source has a sales promotion, the new document gets its own split copy
            // bound to the new document.
            if (sourceSalesPromotion != null)
            {
                SalesPromotion targetSalesPromotion =  sourceSalesPromotion.getCopyForDocumentSplit(newDocument);

                newDocument.setSalesPromotion(targetSalesPromotion);
            }

            // The header discount and totals are computed only after all lines, benefits and the
            // promotion are in place.
            newDocument.calculateDefaultHeaderDiscount();
            newDocument.calculateValues();

            resultDocument = newDocument;

            // A document built only from gift-benefit rows gets the two-part message joined by a
            // blank line.
            if (!hasAnyLine)
            {
                StringBuilder messageBuilder = new StringBuilder(ONLY_BENEFITS_ERROR_MESSAGE_1);
                messageBuilder.append("\n\n");
                messageBuilder.append(ONLY_BENEFITS_ERROR_MESSAGE_2);

                errorMessage = messageBuilder.toString();
            }
        }

        return new Pair<>(resultDocument, errorMessage);
    }

    /**
     * Looks up the source document line matching the product, batch and serial number last stored
     * by createRowLineFields. Returns null when no line matches.
     */
    private DocumentLine createLine()
    {
        DocumentLine line = null;
        DocumentDetailLevel documentDetailLevel = this._document.getDocumentDefinition().getDocumentDetailLevel();

        line = this._document.getDocumentLine(this._rowProductId, this._rowBatchId, this._rowSerialNumber,
                null, documentDetailLevel);

        return line;
    }

    /**
     * Produces the split column name for a suggestion's party role, in the same form
     * setupTableDataSource gives party columns, so setSuggestedQuantity can match them by name.
     */
    @NonNull
    private String createName(DocumentSplitSuggestion splitSuggestion)
    {
        StringBuilder nameBuilder = new StringBuilder(SPLIT_PARTY_ROLE_COLUMN_PREFIX);
        nameBuilder.append(splitSuggestion.getPartyRoleId());
        return nameBuilder.toString();
    }

    /**
     * Loads the row's identifying cells into the shared row fields. This must run before
     * createLine, isValid or productsAreEqual for that row.
     */
    private void createRowLineFields(DataRow row)
    {
        this._rowProductId = row.getValueAsInt(this.ProductIdColumnIndex);
        this._rowBatchId = row.getValueAsInt(this.BatchIdColumnIndex);
        this._rowSerialNumber = row.getValueAsString(this.SerialNumberColumnIndex);
        this._rowBasicDocumentLineId = row.getValueAsInt(this.BasicDocumentLineIdColumnIndex);
        this._rowProductInstanceId = row.getValueAsInt(this.ProductInstanceIdColumnIndex);
        this._rowInventoryEntryId = row.getValueAsInt(this.InventoryEntryIdColumnIndex);
    }

    /**
     * Prefers a BasicDocument element in the container's static data and falls back to a Document
     * element. Either way, the result is cast to BasicDocument.
     */
    private void findDocumentEntity() throws LibraryException
    {
        EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();

        this._document = (BasicDocument)staticComponentData.getFirstElement(BASIC_DOCUMENT_ENTITY);

        if (this._document == null)
        {
            this._document = (BasicDocument)staticComponentData.getFirstElement(DOCUMENT_ENTITY);
        }
    }

    /**
     * Returns the candidate client party roles for split columns, or null when the definition has
     * no split target or the target definition is not found. In each entry, index 1 holds the
     * party role id and indexes 2 and 3 hold the two header lines.
     */
    private List<Object[]> getClientList(Document document) throws Exception
    {
        List<Object[]> clientList = null;
        DocumentDefinition documentDefinition = document.getDocumentDefinition();
        Integer splitTargetDocumentDefinitionId = documentDefinition.getSplitTargetDocumentDefinitionId();

        if (splitTargetDocumentDefinitionId != null)
        {
            DocumentDefinition targetDocumentDefinition = DocumentDefinition.find(splitTargetDocumentDefinitionId);
            String splitKeyId = String.valueOf(documentDefinition.getSplitKeyId());
            String clientPartyRoleId = String.valueOf(document.getClientPartyRoleId());
            TaskPartyList taskPartyList = new TaskPartyList(null);

            // The hook joins attribute values twice for the split-key attribute: once for each
            // listed party role and once for the document's client party role. Only party roles
            // whose attribute entry equals the client's are kept.
            QueryHook queryHook = new QueryHook(" inner join dbo_AttributeValue savp on savp.EntityId = 33 and savp.EntityElementId = pr.PartyRoleId and savp.AttributeId = " + splitKeyId +
                    "\n inner join dbo_AttributeValue savu on savu.EntityId = 33 and savu.EntityElementId = " + clientPartyRoleId + " and savu.AttributeId = savp.AttributeId ",
                    " savp.AttributeEntryId = savu.AttributeEntryId ");

            if (targetDocumentDefinition != null)
            {
                clientList = taskPartyList.findAvailabilityList(targetDocumentDefinition.getActionDefinitionAvailabilityId(), null, queryHook);
            }
        }

        return clientList;
    }

    /**
     * Checks Document before BasicDocument, the reverse order of findDocumentEntity, and returns
     * null for null component data.
     */
    private Document getDocument(EntityData componentData)
    {
        Document document = null;

        if (componentData != null)
        {
            document = (Document)componentData.getFirstElement(DOCUMENT_ENTITY);

            if (document == null)
            {
                document = (Document)componentData.getFirstElement(BASIC_DOCUMENT_ENTITY);
            }
        }

        return document;
    }

    private DocumentDefinition getSplitTargetDocumentDefinition() throws Exception
    {
        if (this._splitTargetDocumentDefinition == null)
        {
            // Lazily loads the target definition named by the source document's definition.
            this._splitTargetDocumentDefinition = DocumentDefinition
                    .find(this._document.getDocumentDefinition().getSplitTargetDocumentDefinitionId());
        }

        return this._splitTargetDocumentDefinition;
    }

    /**
     * A suggestion applies to the current row only when its catalog entry matches the row's source
     * line and all suggestions for that entry together do not exceed the line's quantity.
     */
    private boolean isValid(DocumentSplitSuggestion splitSuggestion)
    {
        Integer productCatalogEntryId = splitSuggestion.getProductCatalogEntryId();

        return productsAreEqual(productCatalogEntryId) && quantityIsNotExceeded(productCatalogEntryId);
    }

    /**
     * Passes the current row's ids and its matched source line to the document's line-matching
     * rule.
     */
    private boolean productsAreEqual(Integer productCatalogEntryId)
    {
        DocumentLine documentLine = this.createLine();
        boolean isValid = this._document.isLineMatched(productCatalogEntryId, this._rowBatchId, this._rowSerialNumber,
                this._rowProductInstanceId, this._rowBasicDocumentLineId, this._rowInventoryEntryId, (BasicDocumentLine)documentLine);

        return isValid;
    }

    /**
     * Sums the quantities of all suggestions for the entry, across every party, and compares the
     * sum with the line's quantity truncated to an int. With a line of 10.7 the limit is 10:
     * suggestions of 4 and 5 (sum 9) pass, while 4 and 7 (sum 11) fail, and then none of that
     * entry's suggestions is applied.
     */
    private boolean quantityIsNotExceeded(Integer productCatalogEntryId)
    {
        DocumentLine documentLine = this.createLine();

        int maxQuantity = documentLine.getPseudoQuantity().intValue();
        int sumQuantity = 0;

        for (DocumentSplitSuggestion splitSuggestion : this._splitSuggestionEntities)
        {
            if (splitSuggestion.getProductCatalogEntryId() == productCatalogEntryId.intValue())
            {
                int quantity = splitSuggestion.getQuantity();

                sumQuantity += quantity;
            }
        }

        return maxQuantity >= sumQuantity ? true : false;
    }

    /**
     * Sums every split column of the row into Settled and stores ToSettle minus that sum as
     * Remaining; empty cells count as zero. Example: ToSettle 10 with 3 and 4 in two party columns
     * gives Settled 7 and Remaining 3. A null ToSettle sets Remaining to zero.
     */
    private void recalculateValues(DataRow row) throws Exception
    {
        int columnsSize = row.getColumnCount();
        BigDecimal toSettledSum = BigDecimal.ZERO;
        BigDecimal settledSum = BigDecimal.ZERO;

        for (int c = 0; c < columnsSize; c++)
        {
            String columnName = row.getColumnName(c);

            if (columnName != null && columnName.startsWith(SPLIT_PARTY_ROLE_COLUMN_PREFIX))
            {
                BigDecimal value = row.getValueAsReal(c);

                if (value != null)
                {
                    settledSum = settledSum.add(value);
                }
            }
        }

        BigDecimal productToSettle = row.getValueAsReal(this.ProductToSettleColumnIndex);

        if (productToSettle != null)
        {
            toSettledSum = productToSettle.subtract(settledSum);
        }

        row.setValue(this.ProductRemainingColumnIndex, toSettledSum);
        row.setValue(this.ProductSettledColumnIndex, settledSum);
    }

    /**
     * For every row, counted with fullSize, and every stored suggestion that passes isValid for
     * it, writes the suggested quantity into the matching party column.
     */
    private void setSplitSuggestion(DataColumnCollection newColumns, DataTable newDataTable) throws Exception
    {
        DataRowCollection newDataRows = newDataTable.getRows();
        int newDataRowsFullSize = newDataRows.fullSize();

        for (int rowIndex = 0; rowIndex < newDataRowsFullSize; rowIndex++)
        {
            DataRow newDataRow = newDataRows.get(rowIndex);
            createRowLineFields(newDataRow);

            if (this._splitSuggestionEntities != null)
            {
                for (DocumentSplitSuggestion splitSuggestion : this._splitSuggestionEntities)
                {
                    if (isValid(splitSuggestion))
                    {
                        setSuggestedQuantity(newColumns, newDataRow, splitSuggestion);
                    }
                }
            }
        }
    }

    /**
     * Suggestions whose party role has no column are ignored. A match sets the cell and recomputes
     * the row's totals.
     */
    private void setSuggestedQuantity(DataColumnCollection newColumns, DataRow newDataRow,
                                      DocumentSplitSuggestion splitSuggestion) throws Exception
    {
        String name = createName(splitSuggestion);

        for (DataColumn dataColumn : newColumns)
        {
            String columnName = dataColumn.getName();

            if (columnName.equals(name))
            {
                newDataRow.setValue(dataColumn, splitSuggestion.getQuantity());

                recalculateValues(newDataRow);
            }
        }
    }

    private void setupColumnIndexes(DataColumnCollection newColumns)
    {
        // Indexes come from the new column collection. A name that is absent leaves whatever
        // getColumnIndex returns for it.
        if (this.ProductRemainingColumnIndex == -1)
        {
            this.ProductRemainingColumnIndex = newColumns.getColumnIndex(PRODUCT_REMAINING_COLUMN);
        }
        if (this.ProductToSettleColumnIndex == -1)
        {
            this.ProductToSettleColumnIndex = newColumns.getColumnIndex(PRODUCT_TO_SETTLE_COLUMN);
        }
        if (this.ProductSettledColumnIndex  == -1)
        {
            this.ProductSettledColumnIndex = newColumns.getColumnIndex(PRODUCT_SETTLED_COLUMN);
        }
        if (this.ProductIdColumnIndex == -1)
        {
            this.ProductIdColumnIndex = newColumns.getColumnIndex(PRODUCT_ID_COLUMN);
        }
        if (this.BatchIdColumnIndex == -1)
        {
            this.BatchIdColumnIndex = newColumns.getColumnIndex(BATCH_ID_COLUMN);
        }
        if (this.SerialNumberColumnIndex == -1)
        {
            this.SerialNumberColumnIndex = newColumns.getColumnIndex(SERIAL_NUMBER_COLUMN);
        }
        if (this.ProductCatalogEntryIdColumnIndex == -1)
        {
            this.ProductCatalogEntryIdColumnIndex = newColumns.getColumnIndex(PRODUCT_CATALOG_ENTRY_ID_COLUMN);
        }
        if (this.ProductNameColumnIndex == -1)
        {
            this.ProductNameColumnIndex = newColumns.getColumnIndex(PRODUCT_NAME_COLUMN);
        }
        if (this.ProductQuantityColumnIndex == -1)
        {
            this.ProductQuantityColumnIndex = newColumns.getColumnIndex(PRODUCT_QUANTITY_COLUMN);
        }
        if (this.BasicDocumentLineIdColumnIndex == -1)
        {
            this.BasicDocumentLineIdColumnIndex = newColumns.getColumnIndex(BASIC_DOCUMENT_LINE_COLUMN);
        }
        if (this.ProductInstanceIdColumnIndex == -1)
        {
            this.ProductInstanceIdColumnIndex = newColumns.getColumnIndex(PRODUCT_INSTANCE_ID_COLUMN);
        }
        if (this.InventoryEntryIdColumnIndex == -1)
        {
            this.InventoryEntryIdColumnIndex = newColumns.getColumnIndex(INVENTORY_ENTRY_ID_COLUMN);
        }
    }

    /**
     * Copies into the new table only rows whose matching source line has a positive quantity; rows
     * without a line or with zero quantity are dropped. Each copy is widened by
     * additionalColumnsCount cells for the technical and party columns. Remaining and ToSettle
     * both start at the line's quantity.
     */
    private void setupDataRowsValues(DataTable newDataTable, DataRowCollection rows, int additionalColumnsCount) throws Exception
    {
        int rowsCount = rows.fullSize();

        for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++)
        {
            DataRow row = rows.get(rowIndex);
            createRowLineFields(row);

            DocumentLine line = createLine();

            if (line != null)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();

                if (pseudoQuantity != null && pseudoQuantity.compareTo(BigDecimal.ZERO) == 1)
                {
                    DataRow newRow = newDataTable.loadDataRow(row.getContentCopy());
                    newRow.addNewColumn(additionalColumnsCount);
                    // The row's change listener is detached while values are seeded and restored
                    // afterwards, so these writes do not fire it.
                    IDataRowChanged dataRowChanged = newRow.getDataRowChanged();
                    newRow.setDataRowChanged(null);
                    newRow.setValue(this.ProductRemainingColumnIndex, pseudoQuantity);
                    newRow.setValue(this.ProductToSettleColumnIndex, pseudoQuantity);
                    // Clears the row colour the copied content may carry.
                    newRow.setValue("BackgroundColor", null);
                    newRow.setDataRowChanged(dataRowChanged);
                }
            }
        }
    }

    /**
     * Appends one row per source gift benefit holding the name, the benefit's pseudo quantity as
     * remaining and to-settle, settled zero and the rounded benefit quantity; all other cells stay
     * null. Each row is remembered with its benefit so createDocument can set the benefit's
     * quantity per party.
     */
    private void setupFakeBenefitRows(DataTable newDataTable)
    {
        List<SalesPromotionGiftBenefit> giftBenefits = this._document.getGiftBenefits();
        int newDataTableColumnCount = newDataTable.getColumns().size();

        for (SalesPromotionGiftBenefit giftBenefit : giftBenefits)
        {
            Object[] cells = new Object[newDataTableColumnCount];
            BigDecimal pseudoQuantity = giftBenefit.getPseudoQuantity();
            BigDecimal quantity =  giftBenefit.getQuantity();
            // Cells are written by resolved index, so setupColumnIndexes must run first. The array
            // spans all columns, party columns included.
            cells[this.ProductNameColumnIndex] = giftBenefit.getDefinition().getBenefitName();
            cells[this.ProductRemainingColumnIndex] = pseudoQuantity;
            cells[this.ProductToSettleColumnIndex] = pseudoQuantity;
            cells[this.ProductSettledColumnIndex] = BigDecimal.ZERO;
            cells[this.ProductQuantityColumnIndex] = RoundUtils.roundValue(quantity);
            DataRow newRow = newDataTable.loadDataRow(cells);

            this._fakeBenefitRows.put(newRow, giftBenefit);
        }
    }

    /**
     * Adds the Remaining data column plus a frozen level-2 display column, with id 2, nested under
     * the product name column.
     */
    private void setupRemainingColumn(ColumnsData newColumnsData, DataColumnCollection newColumns)
    {
        TextColumn textColumnInfo = new TextColumn();
        textColumnInfo.setColumnId(2);
        textColumnInfo.setLevel(2);
        textColumnInfo.setIsFrozen(true);
        textColumnInfo.setFieldMapping(PRODUCT_REMAINING_COLUMN);
        textColumnInfo.setParentMapping(PRODUCT_NAME_COLUMN);
        textColumnInfo.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        textColumnInfo.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumnsData.addDataGridColumnInfo(textColumnInfo);

        DataColumn dataColumn = new DataColumn(PRODUCT_REMAINING_COLUMN);
        newColumns.add(dataColumn);
    }

    /**
     * Only the data column is added; Settled gets no display column here.
     */
    private void setupSettledColumn(ColumnsData newColumnsData, DataColumnCollection newColumns)
    {
        DataColumn dataColumn = new DataColumn(PRODUCT_SETTLED_COLUMN);
        newColumns.add(dataColumn);
    }

    /**
     * Builds a new table from the incoming one and installs it as the items of the control's own
     * data source, which is returned in place of the incoming source. When no document is found in
     * the component data, the control's data source is returned without its items being replaced.
     */
    private DataSource setupTableDataSource(DataSource dataSource, EntityData componentData) throws Exception
    {
        FilteredTableView control = this.getControl();
        control.setIsEditMode(true);
        DataSource controlDataSource = (DataSource)control.getDataSource();
        Document document = this.getDocument(componentData);

        if (document != null)
        {
            Data items = (Data)dataSource.getItems();
            DataTable table = items.getData();
            DataColumnCollection columns = table.getColumns();
            DataRowCollection rows = table.getRows();

            DataTable newDataTable = new DataTable();
            newDataTable.loadColumns(columns);
            DataColumnCollection newColumns = newDataTable.getColumns();
            Data newData = new Data(newDataTable);
            newData.setDataRowChanged(this);
            List<Object[]> clients = this.getClientList(document);
            ColumnsData newColumnsData = new ColumnsData();
            // Display columns start from the view's current columns; technical and party columns
            // are appended after them.
            newColumnsData.getColumnColumnInfoList().addAll(getControl().getTableView().getColumns());
            int clientsMaxIndex = 0;

            if (clients != null)
            {
                clientsMaxIndex = clients.size();
            }

            // Technical columns are added right after the copied source columns, so split columns
            // always follow them.
            this.setupTechnicalColumns(newColumnsData, newColumns);

            // Example: with 2 clients, each copied row gets 5 extra cells: Remaining, Settled,
            // ToSettle, then the two party columns.
            int additionalColumnsCount = clientsMaxIndex + TECHNICAL_COLUMNS_COUNT;
            Integer documentId = document.getDocumentId();
            DocumentSplitSuggestionRepository documentSplitSuggestionRepository =
                    (DocumentSplitSuggestionRepository)RepositoryFactory.getInstance()
                            .getEntityRepository(EntityType.DocumentSplitSuggestion.getValue());
            // Stored split suggestions for the document, read later by setSplitSuggestion and
            // quantityIsNotExceeded.
            this._splitSuggestionEntities = documentSplitSuggestionRepository.findAll(documentId);

            if (clients != null && !clients.isEmpty())
            {
                // Party columns start at the current column count; for example, 10 source columns
                // plus 3 technical ones put the first split column at index 13.
                this._firstSplitColumn = newColumns.size();
                StringBuilder split = new StringBuilder();

                for (int i = 0; i < clientsMaxIndex; i++)
                {
                    Object[] objects = clients.get(i);
                    // The builder is reused, so it is emptied before each client's name is built.
                    split.setLength(0);

                    Integer partyRoleId = (Integer)objects[1];
                    StringBuilder columnName = new StringBuilder((String)objects[2]);
                    columnName.append("\n");
                    columnName.append((String)objects[3]);
                    split.append(SPLIT_PARTY_ROLE_COLUMN_PREFIX);
                    split.append(partyRoleId);

                    String fieldMapping = split.toString();
                    DataColumn dataColumn = new DataColumn(fieldMapping);
                    newColumns.add(dataColumn);

                    IColumnInfo column = createColumnInfoForPartyRole(i, fieldMapping, columnName.toString());
                    newColumnsData.addDataGridColumnInfo(column);
                }

                // The display columns are replaced only when there are clients; otherwise the
                // control keeps its existing columns.
                control.setColumnCollection(newColumnsData);
            }

            // Indexes must be resolved before rows are seeded, because setupDataRowsValues and
            // setupFakeBenefitRows write by index.
            this.setupColumnIndexes(newColumns);
            this.setupDataRowsValues(newDataTable, rows, additionalColumnsCount);
            this.setupFakeBenefitRows(newDataTable);

            controlDataSource.setItems(newData);

            // Suggestions are applied after the new data has been installed on the control.
            this.setSplitSuggestion(newColumns, newDataTable);
        }

        return controlDataSource;
    }

    /**
     * Appends Remaining, Settled and ToSettle in that order; their count must stay equal to
     * TECHNICAL_COLUMNS_COUNT.
     */
    private void setupTechnicalColumns(ColumnsData newColumnsData, DataColumnCollection newColumns)
    {
        setupRemainingColumn(newColumnsData, newColumns);
        setupSettledColumn(newColumnsData, newColumns);
        setupToSettleColumn(newColumnsData, newColumns);
    }

    /**
     * Adds the ToSettle data column and a frozen level-2 display column, with id 3, under the
     * product name column, shown with a "/" separator.
     */
    private void setupToSettleColumn(ColumnsData newColumnsData, DataColumnCollection newColumns)
    {
        TextColumn textColumn = new TextColumn();
        textColumn.setColumnId(3);
        textColumn.setLevel(2);
        textColumn.setIsFrozen(true);
        textColumn.setFieldMapping(PRODUCT_TO_SETTLE_COLUMN);
        textColumn.setShowSeparator(true);
        textColumn.setSeparatorText("/");
        textColumn.setParentMapping(PRODUCT_NAME_COLUMN);
        textColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        textColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        newColumnsData.addDataGridColumnInfo(textColumn);

        DataColumn dataColumn = new DataColumn(PRODUCT_TO_SETTLE_COLUMN);
        newColumns.add(dataColumn);
    }

    /**
     * The row's change listener is detached while the validator is registered and restored
     * afterwards, so the registration does not fire it.
     */
    private void setupValidationInfoForRow(DataRow row) throws Exception
    {
        IDataRowChanged changed = row.getDataRowChanged();
        row.setDataRowChanged(null);

        this._document.getSplitDocumentValidationManager().addToValidate(this._document.getSplitDocumentErrorValidatorDefinition(),
                new FullProductSplitValidator(row, this), row, getControl().getDataSource());

        row.setDataRowChanged(changed);
    }
}
