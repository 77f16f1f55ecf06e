/*
 * Reads and writes availability-check documents, extending the generic document repository with
 * line handling through a line repository that the constructor takes from RepositoryFactory.
 * modify opens a transaction and, by the entity state, sends the document to insertEntity,
 * updateEntity or deleteEntity. When the definition's inventory action is InventoryUpdate, saving
 * first works out inventory corrections and the inventory log state. Otherwise, unless the detail
 * level is ProductInstance, saving first sets a variance type and status on each line and a
 * variance status on the document. Two query methods return the IDs of availability documents tied
 * to basic documents of one communication.
 */
package mobile.touch.repository.document.availabilitycheck;

import android.annotation.SuppressLint;

import zallatia.common.Logger;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryLogCreationMoment;
import mobile.touch.domain.entity.document.inventory.InventoryLogState;
import mobile.touch.domain.entity.document.inventory.InventoryOperationType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentDefinitionInventoryUseStatusRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;

/*
 *	Klasa służy do wykonywania operacji na bazie danych powiązanych z encją AvailabilityCheckDocument (CRUD).
 */
public class AvailabilityCheckDocumentRepository extends DocumentRepository
{
    /**
     * Selects availability documents of one communication that basic documents point to through
     * RelatedAvailabilityDocumentId. A linked basic document must carry a status marker of
     * definition 5 or 6, and the availability document must carry neither. There is no DISTINCT,
     * so an availability document is returned once for each basic document that matches.
     */
    private static final String SelectDocumentsToBlockQuery =
            "SELECT adoc.DocumentId as DocumentId " +
            "FROM dbo_Document adoc join dbo_Document bdoc on adoc.DocumentId = bdoc.RelatedAvailabilityDocumentId " +
            "LEFT OUTER JOIN dbo_StatusMarker sm ON bdoc.StatusId = sm.StatusId AND sm.StatusMarkerDefinitionId = 5 " +
            "LEFT OUTER JOIN dbo_StatusMarker sms ON bdoc.StatusId = sms.StatusId AND sms.StatusMarkerDefinitionId = 6 " +
            "LEFT OUTER JOIN dbo_StatusMarker asm ON adoc.StatusId = asm.StatusId AND asm.StatusMarkerDefinitionId = 5 " +
            "LEFT OUTER JOIN dbo_StatusMarker asms ON adoc.StatusId = asms.StatusId AND asms.StatusMarkerDefinitionId = 6 " +
            "where (sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) AND " +
            "(asm.StatusMarkerId is null AND asms.StatusMarkerId is null)" +
            "and adoc.CommunicationId = @CommunicationId " +
            "and adoc.IsRelatedToBasicDocument = 1";

    /**
     * Returns each availability document of the communication once, if at least one basic document
     * points to it, whatever the statuses are.
     */
    private static final String SelectRelatedAvailabilityCheckDocumentQuery =
            "SELECT distinct adoc.DocumentId as DocumentId " +
            "FROM dbo_Document adoc join dbo_Document bdoc on adoc.DocumentId = bdoc.RelatedAvailabilityDocumentId " +
            "where adoc.CommunicationId = @CommunicationId " +
            "and adoc.IsRelatedToBasicDocument = 1 ";

    /*
     *  Obiekt repozytorium służący do komunikacji z tabelami przechowującymi pozycje dokumentów zbadania dostępności
     */
    private final AvailabilityCheckDocumentLineRepository _availabilityCheckDocumentLineRepository;

    /*
     *  Konstruktor klasy. Ukryty konstruktor
     *  Repository - Builder.
     */
    private AvailabilityCheckDocumentRepository(RepositoryIdentity identity)
            throws Exception
    {
        // The base constructor runs first, so the inherited connector and helper repositories are
        // set before the line repository is fetched.
        super(identity);

        // The factory result is cast to the line repository type, so any other type registered
        // under AvailabilityCheckDocumentLine fails here with a ClassCastException.
        this._availabilityCheckDocumentLineRepository = (AvailabilityCheckDocumentLineRepository) RepositoryFactory
                .getInstance().getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
    }

    /**
     * The base class clears the document content first, and then the availability-check lines of
     * the same communication are removed. A null communicationId skips only the line step.
     */
    @Override
    public void clearDocumentContent(Integer communicationId)
            throws Exception
    {
        super.clearDocumentContent(communicationId);

        if (communicationId != null)
        {
            // The id goes to deleteLineCollection as text, because that method takes its
            // identifiers as one string.
            String identifiers = communicationId.toString();

            this._availabilityCheckDocumentLineRepository.deleteLineCollection(identifiers);
        }
    }

    /**
     * Returns null when the reader has no row. Otherwise it builds the document from the first
     * row, optionally loads its lines and marks it Unchanged.
     */
    @Override
    public EntityElement find(EntityIdentity identity)
            throws Exception
    {
        IDataReader dataReader = this.prepareDataReader(identity);

        AvailabilityCheckDocument document = null;

        if (dataReader.nextResult())
        {
            document = new AvailabilityCheckDocument();
            // Set before the fill, so the fill runs with attribute behaviour refresh turned off on
            // the new entity.
            document.setCanRefreshAttributesBehaviors(false);

            Map<String, Object> parameters = identity.getKeys();

            Object loadDetailsParameter = parameters.get("LoadDetails");
            // A missing LoadDetails key means details are loaded. A value that is present must be
            // a Boolean, or the cast throws.
            boolean loadDetails = (loadDetailsParameter == null || (boolean) loadDetailsParameter);

            this.fillEntityWithData(document, dataReader, loadDetails);

            Object onlyHeaderParameter = parameters.get("OnlyHeader");
            // OnlyHeader works the other way round: with keys {OnlyHeader: true} and no
            // LoadDetails, details are loaded but lines are not.
            boolean loadLines = (onlyHeaderParameter == null || !(boolean) onlyHeaderParameter);

            if (loadLines)
            {
                this.loadDocumentLine(document);
            }

            // Unchanged is set after lines are added, so whatever the fill and addAllLines left
            // behind, a later modify of an untouched document takes the Unchanged branch.
            document.setState(EntityState.Unchanged);
        }

        dataReader.close();

        return document;
    }

    public List<Integer> getDocumentsToBlock(final int id) throws LibraryException
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();

        DbParameterSingleValue surveyDefintionIdParam = this.<Integer>createParameter("@CommunicationId", DbType.Integer, id);
        parameters.add(surveyDefintionIdParam);

        dbExecuteSingleQuery.setQueryTemplate(AvailabilityCheckDocumentRepository.SelectDocumentsToBlockQuery);
        dbExecuteSingleQuery.setParameterList(parameters);

        IDataReader dataReader = this._connector.executeReader(dbExecuteSingleQuery);

        List<Integer> result = new ArrayList<Integer>();

        // The column ordinal is looked up once before the loop and reused for every row.
        int documentIdIndex = dataReader.getOrdinal("DocumentId");

        while (dataReader.nextResult())
        {
            int docId = dataReader.getInt32(documentIdIndex);
            result.add(docId);
        }


        dataReader.close();
        return result;
    }

    /**
     * Same read loop as getDocumentsToBlock, but over the DISTINCT query, so each linked
     * availability document appears once.
     */
    public List<Integer> getRelatedAvailabilityCheckDocument(final int id) throws LibraryException
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();

        DbParameterSingleValue surveyDefintionIdParam = this.<Integer>createParameter("@CommunicationId", DbType.Integer, id);
        parameters.add(surveyDefintionIdParam);

        dbExecuteSingleQuery.setQueryTemplate(AvailabilityCheckDocumentRepository.SelectRelatedAvailabilityCheckDocumentQuery);
        dbExecuteSingleQuery.setParameterList(parameters);

        IDataReader dataReader = this._connector.executeReader(dbExecuteSingleQuery);

        List<Integer> result = new ArrayList<Integer>();

        int documentIdIndex = dataReader.getOrdinal("DocumentId");

        while (dataReader.nextResult())
        {
            int docId = dataReader.getInt32(documentIdIndex);
            result.add(docId);
        }


        dataReader.close();
        return result;
    }

    /**
     * Loads the lines through the line repository and appends them to the document with
     * addAllLines. The document must be an AvailabilityCheckDocument, or the cast throws.
     */
    @Override
    public void loadDocumentLine(Document document)
            throws Exception
    {
        AvailabilityCheckDocument availabilityCheckDocument = (AvailabilityCheckDocument)document;

        List<AvailabilityCheckDocumentLine> productCatalogCardDocumentLineCollection =
                this._availabilityCheckDocumentLineRepository.loadAvailabilityCheckDocumentLineCollection(availabilityCheckDocument);

        availabilityCheckDocument.addAllLines(productCatalogCardDocumentLineCollection);
    }

    /**
     * Runs the whole save in one transaction. On any exception it rolls back and rethrows the same
     * exception.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();
            EntityState entityItemState = item.getState();
            // Captures whether the document was New or Changed before the calls below run. Only
            // this first state decides whether scope statistics are updated.
            boolean itemIsModified = (entityItemState.equals(EntityState.New));

            if (!itemIsModified)
            {
                itemIsModified = (entityItemState.equals(EntityState.Changed));
            }

            AvailabilityCheckDocument availabilityCheckDocument = (AvailabilityCheckDocument)item;

            DocumentDefinition documentDefinition = availabilityCheckDocument.getDocumentDefinition();
            InventoryDocumentActionType inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();

            int documentId = availabilityCheckDocument.getDocumentId();

            // Address collections, party summaries and the user time log are processed before the
            // state-specific step for every state, Unchanged included.
            this.modifyAddressCollections(availabilityCheckDocument);

            this.storeDocumentPartySummaryList(availabilityCheckDocument, documentId);

            availabilityCheckDocument.updateUserDocumentTimeLog();

            // The state is read again, so the switch, modifyAllAttributes and
            // updateTargetsIfNeeded use the state left by the calls above, not the one captured in
            // itemIsModified.
            entityItemState = item.getState();

            switch (entityItemState)
            {
                case New:
                {
                    // insertEntity sets the item to Unchanged itself, but the local
                    // entityItemState stays New, so attributes and targets below are still handled
                    // as a new document.
                    item = this.insertEntity(availabilityCheckDocument, documentId, inventoryDocumentActionType);
                    break;
                }
                case Changed:
                {
                    item = this.updateEntity(availabilityCheckDocument, documentId, inventoryDocumentActionType);
                    break;
                }
                case Deleted:
                {
                    item = this.deleteEntity(availabilityCheckDocument, documentId, inventoryDocumentActionType);
                    break;
                }
                case Unchanged:
                    break;
                default:
                    // Any state other than the four handled ones aborts the save, and the catch
                    // block rolls the transaction back.
                    throw new LibraryException(Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000", "Nieobsługiwany stan encji.", ContextType.Error));
            }

            this.modifyAllAttributes(availabilityCheckDocument, entityItemState);

            this.updateTargetsIfNeeded(availabilityCheckDocument, entityItemState);

            if (itemIsModified)
            {
                // Runs only if the document was New or Changed on entry. Deletions and untouched
                // documents do not update scope statistics.
                this.updateStatistictsForScopes(documentId, availabilityCheckDocument);
            }

            this._connector.commitTransaction();
        }
        catch (Exception e)
        {
            this._connector.rollbackTransaction();
            throw e;
        }

        return item;
    }

    /**
     * Deletes the geolocation log entries stored for the entity type Document with this document
     * id, using a repository created with a null identity.
     */
    @Override
    protected void deleteGeolocationLog(int documentId)
            throws Exception
    {
        GeolocationLogRepository geolocationLogRepository = new GeolocationLogRepository(null);
        geolocationLogRepository.deleteCollection(EntityType.Document.getValue(), documentId);
    }
    
    /*
     *  Funkcja odpowiedzialna za usuwanie dokumentu z bazy danych.
     *  Usunięcie obejmuje również wszystkie pozycje dokumentu zbadania dostępności.
     *
     *  item                - Obiekt encji zawierający dane dokumentu zbadania dostępności.
     *  documentId          - Identyfikator dokumentu zbadania dostępności.
     *  inventoryActionType - Akcja inwentaryzacji.
     *
     *  Metoda zwraca obiekt encji AvailabilityCheckDocument.
     *  W razie niepowodzenia funkcja zwraca wyjątek.
     */
    private AvailabilityCheckDocument deleteEntity(AvailabilityCheckDocument item, int documentId,
            InventoryDocumentActionType inventoryActionType)
            throws Exception
    {
        // The base document is deleted first, then its geolocation log, its inventory entries and
        // finally its lines and their binary attribute values.
        super.deleteEntity(item, documentId);

        this.deleteGeolocationLog(documentId);

        // Pozbywamy się ewentualnie istniejących wpisów korekt inwentaryzacyjnych
        if (inventoryActionType == InventoryDocumentActionType.InventoryUpdate)
        {
            // At the ProductAndSerialNumber or ProductInstance detail level, existing inventory
            // logs are cancelled. At any other level the document's inventory correction rows are
            // deleted. Neither runs unless the action is InventoryUpdate.
            if(item.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber ||
               item.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
                this.cancelInventoryLogs(item);
            else
                this.deleteInventoryCorrectionsForDocument(documentId);
        }

        List<AvailabilityCheckDocumentLine> lines = item.getLines();
        this._availabilityCheckDocumentLineRepository.deleteCollection(lines);

        // Line ids are collected from the same list that was passed to deleteCollection, so the
        // binary attribute values removed belong to exactly those lines.
        List<Integer> idsOfLines = new ArrayList<Integer>();

        for (AvailabilityCheckDocumentLine pair : lines)
        {
            Integer id = pair.getAvailabilityCheckDocumentLineId();
            idsOfLines.add(id);
        }

        this._attributeBinaryValueRepository.deleteCollection(EntityType.AvailabilityCheckDocumentLine.getValue(), idsOfLines);

        return item;
    }

    /**
     * Delegates to the inventory entry log repository. updateEntity calls it as its last step
     * before commit.
     */
    private void deleteEntryLog()
            throws Exception
    {
        this._inventoryEntryLogRepository.deleteEntryLog();
    }

    private void deleteInventoryCorrectionsForDocument(int documentId)
            throws Exception
    {
        this._inventoryEntryLogRepository.deleteInventoryCorrectionsForDocument(documentId);
    }

    /**
     * Looks for a line of the same product with a different serial number (both non-null) whose
     * availability and inventory mirror the checked line. For example, the checked line has state
     * 0 and inventory 1, and the other line is available with inventory 0. The match counts only
     * if it is unique: once a match is held, the next same-product line with another serial number
     * clears it and ends the search. Lines with a null serial number are never candidates.
     */
    private AvailabilityCheckDocumentLine findAnotherProduct(List<AvailabilityCheckDocumentLine> lines, int productId, String serialNumber, BigDecimal state, BigDecimal inventoryState)
    {
        AvailabilityCheckDocumentLine result = null;
        boolean finded = false;

        Iterator<AvailabilityCheckDocumentLine> iteratorLine = lines.iterator();
        AvailabilityCheckDocumentLine item;

        while (iteratorLine.hasNext() && !finded)
        {
            item = iteratorLine.next();

            int productIdLine = item.getProductCatalogEntryId();

            if(productId == productIdLine)
            {
                String accessoryNumber = item.getSerialNumber();

                if (serialNumber != null && accessoryNumber != null && !serialNumber.equals(accessoryNumber))
                {
                    if (result != null)
                    {
                        result = null;
                        finded = true;
                    }
                    else
                    {
                        Boolean availability = item.getAvailability();
                        // Availability is mapped to 1 or 0 so it can be compared with the numeric
                        // state. A null availability stays null and keeps the line from matching.
                        BigDecimal availabilityState = (availability == null) ? null : ((availability) ? BigDecimal.ONE : BigDecimal.ZERO);
                        BigDecimal inventory = item.getInventoryState();

                        if (state != null && inventoryState != null && availabilityState != null && inventory != null &&
                                (
                                        (state.compareTo(BigDecimal.ZERO) == 0 && inventoryState.compareTo(BigDecimal.ONE) == 0 && availabilityState.compareTo(BigDecimal.ONE) == 0 && inventory.compareTo(BigDecimal.ZERO) == 0) ||
                                                (
                                                        (state.compareTo(BigDecimal.ONE) == 0 && inventoryState.compareTo(BigDecimal.ZERO) == 0 && availabilityState.compareTo(BigDecimal.ZERO) == 0 && inventory.compareTo(BigDecimal.ONE) == 0))))

                            result = item;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Looks for a non-master line other than scanLine with the same serial number but a different
     * product, whose availability is the opposite of the checked line's and whose inventory state
     * is also the opposite. A null availability on the checked line returns null at once. As in
     * findAnotherProduct, a second candidate after a match clears the result and stops the loop.
     */
    private AvailabilityCheckDocumentLine findAnotherProductWithTheSameNumber(AvailabilityCheckDocumentLine scanLine, List<AvailabilityCheckDocumentLine> lines,
                                                              int productId, Boolean availability, String serialNumber, BigDecimal state, BigDecimal inventoryState)
    {
        AvailabilityCheckDocumentLine result = null;
        boolean finded = false;

        Iterator<AvailabilityCheckDocumentLine> iteratorLine = lines.iterator();

        if (availability != null)
        {
            AvailabilityCheckDocumentLine item;

            while (iteratorLine.hasNext() && !finded)
            {
                item = iteratorLine.next();
                String accessoryNumberCollection = item.getSerialNumber();
                Boolean availabilityCollection = item.getAvailability();

                // The identity check scanLine != item skips the checked line itself even if
                // another line is equal to it.
                if (!(item.isMasterLine()) && (scanLine != item) && serialNumber != null && accessoryNumberCollection != null &&
                        serialNumber.equals(accessoryNumberCollection) && availabilityCollection != null)
                {
                    int idOfProductCollection = item.getProductCatalogEntryId();

                    if (productId != idOfProductCollection)
                    {
                        if (result != null)
                        {
                            result = null;
                            finded = true;
                        }
                        else
                        {
                            BigDecimal availabilityStateCollection = (availabilityCollection == null) ? null : ((availabilityCollection) ? BigDecimal.ONE : BigDecimal.ZERO);
                            BigDecimal inventoryCollection = item.getInventoryState();

                            // Example: checked line state 0, inventory 1, availability false;
                            // candidate available (1) with inventory 0. This matches the first
                            // branch, so the candidate becomes the result.
                            if (state != null && inventoryState != null && availabilityStateCollection != null && inventoryCollection != null &&
                                    (
                                            (state.compareTo(BigDecimal.ZERO) == 0 && inventoryState.compareTo(BigDecimal.ONE) == 0 && availability == false && availabilityStateCollection.compareTo(BigDecimal.ONE) == 0 &&
                                                    inventoryCollection.compareTo(BigDecimal.ZERO) == 0 && availabilityCollection == true) ||
                                                    (
                                                            (state.compareTo(BigDecimal.ONE) == 0 && inventoryState.compareTo(BigDecimal.ZERO) == 0 && availability == true && availabilityStateCollection.compareTo(BigDecimal.ZERO) == 0 &&
                                                                    inventoryCollection.compareTo(BigDecimal.ONE) == 0 && availabilityCollection == false))))

                                result = item;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * In serial-number mode the state is the line's availability as 1, 0 or null. Otherwise it is
     * the counted quantity, which may be null.
     */
    private BigDecimal getState(boolean productAndSerialNumberVariance, AvailabilityCheckDocumentLine l) throws Exception
    {
        BigDecimal state = null;

        if (productAndSerialNumberVariance)
        {
            Boolean availability = l.getAvailability();
            state = (availability == null) ? null : ((availability) ? BigDecimal.ONE : BigDecimal.ZERO);
        }
        else
        {
            state = (l.getQuantity() != null) ? l.getQuantity() : null;
        }

        return state;
    }

    /**
     * A null state gives 5. Otherwise inventory is compared with state: inventory 5 against
     * quantity 3 gives 2, inventory 3 against 5 gives 3, and equal values give 1. inventoryState
     * must be non-null here; modifyInventoryVariance ensures this.
     */
    private Integer getVarianceTypeId(List<AvailabilityCheckDocumentLine> documentLines, boolean productAndSerialNumberVariance, AvailabilityCheckDocumentLine l, BigDecimal inventoryState, BigDecimal state)
    {
        Integer varianceTypeId = null;

        if (state == null)
        {
            varianceTypeId = 5;
        }
        else
        {
            int stateCompare = inventoryState.compareTo(state);

            if (stateCompare > 0)
                varianceTypeId = 2;
            else if (stateCompare < 0)
                varianceTypeId = 3;
            else
                varianceTypeId = 1;
        }

        // Dla produktu z numerem seryjnym szukamy pozycji innego produktu o tym samym numerze lub tego samego produktu o innym numerze
        if (productAndSerialNumberVariance)
        {
            int productId = l.getProductCatalogEntryId();
            String serialNumber = l.getSerialNumber();
            Boolean availability = l.getAvailability();

            // The serial-number checks run only when state and inventory are opposite 0/1 values,
            // that is, for types 2 or 3. Any other combination keeps the plain comparison result.
            if(state != null && inventoryState != null &&
                    ((state.compareTo(BigDecimal.ZERO) == 0 && inventoryState.compareTo(BigDecimal.ONE) == 0) ||
                            (state.compareTo(BigDecimal.ONE) == 0 && inventoryState.compareTo(BigDecimal.ZERO) == 0)))
            {

                // A mirrored line of another product with the same serial number takes precedence
                // and gives 6. Only without one is a mirrored same-product line with another
                // serial number looked for, which gives 4. If neither is found, 2 or 3 stays.
                AvailabilityCheckDocumentLine foundProductWithTheSameNumber = findAnotherProductWithTheSameNumber(l, documentLines, productId,
                        availability, serialNumber, state, inventoryState);

                if (foundProductWithTheSameNumber != null)
                    varianceTypeId = 6;
                else
                {
                    AvailabilityCheckDocumentLine foundAnotherProduct = findAnotherProduct(documentLines, productId, serialNumber, state, inventoryState);

                    if (foundAnotherProduct != null)
                        varianceTypeId = 4;
                }
            }
        }

        return varianceTypeId;
    }

    /*
     *  Funkcja odpowiedzialna za wstawianie dokumentu do bazy danych.
     *  Wstawienie obejmuje również wszystkie pozycje dokumentu zbadania dostępności.
     *
     *  item                - Obiekt encji zawierający dane dokumentu zbadania dostępności.
     *  documentId          - Identyfikator dokumentu zbadania dostępności.
     *  inventoryActionType - Akcja inwentaryzacji.
     *
     *  Metoda zwraca obiekt encji AvailabilityCheckDocument.
     *  W razie niepowodzenia funkcja zwraca wyjątek.
     */
    @SuppressLint("DefaultLocale")
    private AvailabilityCheckDocument insertEntity(AvailabilityCheckDocument item, int documentId,
            InventoryDocumentActionType inventoryActionType)
            throws Exception
    {
        // Runs inside the transaction already opened by modify and opens and commits its own as
        // well. On failure it rolls back and rethrows.
        try
        {
            this._connector.beginTransaction();

            // Zapisujemy inventory correction
            if (inventoryActionType == InventoryDocumentActionType.InventoryUpdate)
            {
                // Corrections or variance data are set on the document and its lines before the
                // base insert and modifyLines, so those values are part of what gets written.
                this.storeInventoryCorrectionsForInventoryUpdate(item);
            }
            else if (item.getInventoryDetailLevel() != DocumentDetailLevel.ProductInstance)
            {
                this.updateVarianceInfo(item);
            }

            super.insertEntity(item, documentId);
            this.modifyLines(item, documentId);

            Logger.logMessage(Logger.LogType.Debug, String.format("AvailabilityCheckDocument zapisany: id=%d", item.getId()));

            // Marked Unchanged before commit, and the marked item is the one modify returns.
            item.setState(EntityState.Unchanged);
            this._connector.commitTransaction();
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    /**
     * For each non-master line it sets the variance type and, if a line workflow is given, the
     * first status carrying the marker for that type. Master lines are left untouched. anyVariance
     * becomes true only inside that line-workflow branch, for types other than 1, so with a null
     * lineStatusWorkflowDefinitionId the method returns false.
     */
    private boolean modifyInventoryVariance(StatusWorkflowRepository statusWorkflowRepository, AvailabilityCheckDocument item,
            List<AvailabilityCheckDocumentLine> documentLines, Integer varianceStatusWorkflowDefinitionId, Integer lineStatusWorkflowDefinitionId) throws Exception
    {
        Integer varianceStatusId;
        boolean anyVariance = false;
        BigDecimal inventoryState, state; // We choose the state (line.Availability <=> 0 or 1) or (Quantity)
        Integer varianceTypeId;
        varianceTypeId = null;
        
        boolean productAndSerialNumberVariance = item.isProductAndSerialNumber();

        for (AvailabilityCheckDocumentLine l : documentLines)
        {
            if (!l.isMasterLine())
            {
                // STEP 1 - Calculate variance type id
                inventoryState = l.getInventoryState();
                if (inventoryState == null)
                {
                    // just for sure
                    inventoryState = BigDecimal.ZERO;
                    // A missing inventory state is treated as zero and written back to the line,
                    // so getVarianceTypeId can compare it and the stored line shows the value
                    // used.
                    l.setInventoryState(inventoryState);
                }

                state = this.getState(productAndSerialNumberVariance, l);

                varianceTypeId = getVarianceTypeId(documentLines, productAndSerialNumberVariance, l, inventoryState, state);

                l.setVarianceTypeId(varianceTypeId);

                // STEP 2  - set line status id
                if (lineStatusWorkflowDefinitionId != null)
                {
                    switch (varianceTypeId)
                    {
                        // Type 1 maps to the NoVariance marker. Types 2, 3, 4 and 6 map to the
                        // first status with the New or Default marker. Type 5, a missing count,
                        // maps to NotRelized.
                        case 1: varianceStatusId = statusWorkflowRepository.getFirstStatusId(item, lineStatusWorkflowDefinitionId, StatusMarkerDefinition.NoVariance.getValue()); break;
                        case 2: case 3: case 4: case 6:
                            varianceStatusId = statusWorkflowRepository.getFirstStatusId(item, lineStatusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());
                            anyVariance = true;
                            break;
                        case 5: varianceStatusId = statusWorkflowRepository.getFirstStatusId(item, lineStatusWorkflowDefinitionId, StatusMarkerDefinition.NotRelized.getValue()); anyVariance = true; break;
                        default: throw new LibraryException(Dictionary.getInstance().translate("e8d3db4d-16e7-47f9-91df-e77febcd1863", "Nieobsługiwany typ rozbieżności", ContextType.UserMessage));
                    }

                    l.setVarianceStatusId(varianceStatusId);
                }
            }
        }

        return anyVariance;
    }

    /*
     *  Funkcja służy do modyfikacji pozycji dokumentu zbadania dostępności.
     *
     *  item                - Obiekt encji zawierający dane dokumentu zbadania dostępności.
     *  documentId          - Identyfikator dokumentu zbadania dostępności.
     */
    private void modifyLines(AvailabilityCheckDocument item, int documentId)
            throws Exception
    {
        // Passes the document's whole line list with the document id to the line repository in one
        // call.
        List<AvailabilityCheckDocumentLine> lines = item.getLines();

        this._availabilityCheckDocumentLineRepository.modifyCollection(lines, documentId);
    }

    /**
     * Decides, from the document's current status, the status-to-operation mapping of its
     * definition and the configured log creation moment, whether saving changes inventory state,
     * creates inventory logs or cancels them. It then records the result in the document's
     * inventory log state. Nothing happens unless shouldStoreInventoryCorrections allows it and
     * the action is InventoryUpdate.
     */
    private void storeInventoryCorrectionsForInventoryUpdate(AvailabilityCheckDocument document)
            throws Exception
    {
        boolean storeInventoryCorrections = this.shouldStoreInventoryCorrections(document);

        if (storeInventoryCorrections)
        {
            DocumentDefinition documentDefinition = document.getDocumentDefinition();
            InventoryDocumentActionType inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();

            if (inventoryDocumentActionType == InventoryDocumentActionType.InventoryUpdate)
            {
                DocumentDefinitionInventoryUseStatusRepository documentDefinitionInventoryUseStatusRepository
                        = new DocumentDefinitionInventoryUseStatusRepository();

                Map<Integer, List<Integer>> statusIdInventoryOperationIdMapping
                        = documentDefinitionInventoryUseStatusRepository.getInventoryStatusListForDocument(document);

                Integer inventoryLogCreationMomentId = documentDefinition.getInventoryLogCreationMomentId();
                InventoryLogCreationMoment logCreationMoment;

                // A definition without a log creation moment is handled as Never.
                if (inventoryLogCreationMomentId != null)
                    logCreationMoment = InventoryLogCreationMoment.getType(inventoryLogCreationMomentId);
                else
                    logCreationMoment = InventoryLogCreationMoment.Never;

                boolean whileSave = logCreationMoment == InventoryLogCreationMoment.Always;
                boolean whileStatusChange = logCreationMoment == InventoryLogCreationMoment.WhileChangingStatus ? true : false;
                boolean never = logCreationMoment == InventoryLogCreationMoment.Never ? true : false;
                Integer documentStatusId = document.getStatusId();
                
                Integer changeInventoryInventoryOperationTypeId = InventoryOperationType.ChangeInventoryState.getValue();

                List<Integer> inventoryOperationList = null;

                // The operation list of the current status. It stays null when there is no mapping
                // or no entry for the status.
                if (statusIdInventoryOperationIdMapping != null)
                    inventoryOperationList = statusIdInventoryOperationIdMapping.get(documentStatusId);

                boolean documentStatusToChangeInventory = false;

                if (inventoryOperationList != null)
                    if (inventoryOperationList.contains(changeInventoryInventoryOperationTypeId))
                        documentStatusToChangeInventory = true;

                boolean noDocumentStatusToChangeInventory;

                // True when the current status has no operations configured at all, whether its
                // list is null or empty.
                if (inventoryOperationList != null && !inventoryOperationList.isEmpty())
                    noDocumentStatusToChangeInventory = false;
                else
                    noDocumentStatusToChangeInventory = true;

                boolean anotherDocumentStatusToChangeInventory = false;

                // Checks whether any other status in the mapping changes inventory state. The loop
                // stops at the first such status.
                if (statusIdInventoryOperationIdMapping != null)
                {
                    Set<Map.Entry<Integer, List<Integer>>> entrySet = statusIdInventoryOperationIdMapping.entrySet();
                    Iterator<Map.Entry<Integer, List<Integer>>> iterator = entrySet.iterator();

                    while (!anotherDocumentStatusToChangeInventory && iterator.hasNext())
                    {
                        Map.Entry<Integer, List<Integer>> entry = iterator.next();

                        if (entry.getKey().compareTo(documentStatusId) != 0)
                        {
                            List<Integer> operList = entry.getValue();
                            anotherDocumentStatusToChangeInventory = operList.contains(changeInventoryInventoryOperationTypeId);
                        }
                    }
                }

                boolean isDone = document.isDone();
                Integer inventoryLogState = document.getInventoryLogState();

                boolean cancelLogs = (inventoryOperationList != null && inventoryOperationList.contains(InventoryOperationType.CancelLog.getValue()));
                // CreateLog counts only while the document has no inventory log state yet, so logs
                // are not created twice.
                boolean createLog = (inventoryOperationList != null && inventoryOperationList.contains(InventoryOperationType.CreateLog.getValue()) && inventoryLogState == null);

                boolean shouldChangeInventoryState;

                // Example: the current status has no operations, no other status changes
                // inventory, and the document is done; then inventory changes. If another status
                // does change inventory, this document waits for that status.
                if (documentStatusToChangeInventory ||
                        (noDocumentStatusToChangeInventory && !anotherDocumentStatusToChangeInventory && isDone))
                {
                    shouldChangeInventoryState = true;
                }
                else
                {
                    shouldChangeInventoryState = false;
                }

                boolean createInventoryLogs;

                // Example: the moment is Never and the current status lists ChangeInventoryState,
                // so logs are created. With WhileChangingStatus, a status that lists only
                // CreateLog creates logs while the log state is still null. Always creates logs on
                // every save.
                if (whileSave || (whileStatusChange && (documentStatusToChangeInventory || createLog)) || (never && documentStatusToChangeInventory) ||
                        (noDocumentStatusToChangeInventory && !anotherDocumentStatusToChangeInventory && isDone))
                {
                    createInventoryLogs = true;
                }
                else
                {
                    createInventoryLogs = false;
                }


                // Cancelling wins over everything else: entries are not updated in that case, and
                // the log state becomes LogsCanceled.
                if (cancelLogs)
                {
                    this.cancelInventoryLogs(document);
                    document.setInventoryLogState(InventoryLogState.LogsCanceled);
                }
                else
                {
                    // update entry log and inventory correction tables
                    this.updateInventoryEntriesForInventoryUpdate(document, shouldChangeInventoryState, createInventoryLogs);

                    // LogsIncluded is set only when inventory state actually changes. Otherwise
                    // the log state stays as it was.
                    if (shouldChangeInventoryState)
                    {
                        document.setInventoryLogState(InventoryLogState.LogsIncluded);
                    }
                }
            }
        }
    }

    /*
     *  Funkcja odpowiedzialna za aktualizację dokumentu w bazie danych.
     *  Aktualizacja obejmuje również wszystkie pozycje dokumentu zbadania dostępności.
     *
     *  item                - Obiekt encji zawierający dane dokumentu zbadania dostępności.
     *  documentId          - Identyfikator dokumentu zbadania dostępności.
     *  inventoryActionType - Akcja inwentaryzacji.
     *
     *  Metoda zwraca obiekt encji AvailabilityCheckDocument.
     *  W razie niepowodzenia funkcja zwraca wyjątek.
     */
    private AvailabilityCheckDocument updateEntity(AvailabilityCheckDocument item, int documentId,
            InventoryDocumentActionType inventoryActionType)
            throws Exception
    {
        // Works like insertEntity, and also stores value inventory corrections for every action
        // type and clears the entry log after the lines are written, all inside its own
        // transaction.
        try
        {
            this._connector.beginTransaction();

            // Zapisujemy inventory correction
            if (inventoryActionType == InventoryDocumentActionType.InventoryUpdate)
            {
                this.storeInventoryCorrectionsForInventoryUpdate(item);
            }
            else if (item.getInventoryDetailLevel() != DocumentDetailLevel.ProductInstance)
            {
                this.updateVarianceInfo(item);
            }

            super.storeValueInventoryCorrections(item);
            super.updateEntity(item, documentId);
            this.modifyLines(item, documentId);

            this.deleteEntryLog();

            this._connector.commitTransaction();
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    /**
     * Runs only when the definition has a variance workflow and the document is done. Otherwise
     * line variance fields and the document variance status are left as they are.
     */
    private void updateVarianceInfo(AvailabilityCheckDocument item) throws Exception
    {
        DocumentDefinition documentDefinition = item.getDocumentDefinition();
        
        Integer varianceStatusWorkflowDefinitionId = documentDefinition.getVarianceStatusWorkflowDefinitionId();
        Integer lineStatusWorkflowDefinitionId = documentDefinition.getVarianceLineStatusWorkflowDefinitionId();
        
        Integer varianceStatusId;
        
        List<AvailabilityCheckDocumentLine> documentLines = item.getLines();

        // If document workflow status ending workflow then get first (default) status of document
        if (varianceStatusWorkflowDefinitionId != null && item.isDone())
        {
            StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();

            boolean anyVariance = this.modifyInventoryVariance(statusWorkflowRepository, item, documentLines, varianceStatusWorkflowDefinitionId, lineStatusWorkflowDefinitionId);
            
            // The document gets the first New or Default status if any line showed a variance, or
            // the first NoVariance status if none did.
            if (anyVariance)
                varianceStatusId = statusWorkflowRepository.getFirstStatusId(item, varianceStatusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());
            else
                varianceStatusId = statusWorkflowRepository.getFirstStatusId(item, varianceStatusWorkflowDefinitionId, StatusMarkerDefinition.NoVariance.getValue());

            item.setVarianceStatusId(varianceStatusId);
        }
    }

    /*
     *  Klasa Builder dla AvailabilityCheckDocumentRepository.
     */
    public static class Builder
    {
        /**
         * The constructor is private, so this is the way to create the repository. Any exception
         * from the constructor, such as a failed cast, is passed on to the caller.
         */
        public static AvailabilityCheckDocumentRepository build(RepositoryIdentity identity) throws Exception
        {
            return new AvailabilityCheckDocumentRepository(identity);
        }
    }
}
