/*
 * Loads and saves basic documents together with their lines, interim copies and a linked
 * availability-check document. find reads one row through the inherited reader and fills it from
 * either the regular or the interim column set; it loads lines only for non-interim documents.
 * modify runs in a transaction: it decides whether the document and its availability-check
 * document must be deleted, persists sales promotions, party summaries and attributes, and then
 * dispatches to insertEntity, updateEntity or deleteEntity by entity state. Line storage and
 * interim-line cleanup go through the line repository fetched at construction, and instances are
 * created through the nested Builder because the constructor is private.
 */
package mobile.touch.repository.document;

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

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;

public class BasicDocumentRepository
        extends DocumentRepository
{
    /**
     * Both interim delete statements bind their integer key as a named parameter; callers delete
     * the matching interim lines through the line repository before running them.
     */
    private static final String DeleteInterimDocumentQuery = "delete from dbo_DocumentInterim where DocumentInterimId = @DocumentId";
    private static final String DeleteInterimDocumentForCommunicationQuery = "delete from dbo_DocumentInterim where CommunicationId = @CommunicationId";


    /**
     * Obtained from the factory by the BasicDocumentLine entity type value and cast, so
     * construction fails with ClassCastException if the factory returns another repository type.
     */
    private final BasicDocumentLineRepository _basicDocumentLineRepository;


    private BasicDocumentRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);

        this._basicDocumentLineRepository = (BasicDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocumentLine.getValue());
    }


    /**
     * Base content is cleared first; the line rows are then deleted by the id in string form, and
     * a null id skips the line deletion.
     */
    @Override
    public void clearDocumentContent(Integer documentId)
            throws Exception
    {
        super.clearDocumentContent(documentId);

        if (documentId != null)
        {
            String documentIdString = documentId.toString();
            this._basicDocumentLineRepository.deleteLineCollection(documentIdString);
        }
    }

    /**
     * The document argument is not used, so this overload behaves exactly like
     * clearDocumentContent(objectId).
     */
    @Override
    public void clearDocumentContent(Document document, Integer objectId)
            throws Exception
    {
        this.clearDocumentContent(objectId);
    }

    /**
     * Interim lines are removed before the interim header row, so no lines are left behind for a
     * deleted header; the query runs on the shared connector, inside whatever transaction is open
     * there, as when insertEntity promotes an interim document.
     */
    public void deleteInterimDocument(Integer documentId)
            throws LibraryException
    {
        this._basicDocumentLineRepository.deleteInterimDocumentLines(documentId);

        DbExecuteSingleQuery singleQuery = new DbExecuteSingleQuery();
        List<DbParameter> listParameters = new ArrayList<DbParameter>();

        DbParameterSingleValue parameterDocumentId = this.createParameter("@DocumentId", DbType.Integer, documentId);
        listParameters.add(parameterDocumentId);

        singleQuery.setQueryTemplate(BasicDocumentRepository.DeleteInterimDocumentQuery);
        singleQuery.setParameterList(listParameters);

        this._connector.executeNonQuery(singleQuery);
    }

    /**
     * Same two-step deletion as deleteInterimDocument, but it matches every interim document and
     * line of one communication id.
     */
    public void deleteInterimDocumentForCommunication(Integer communicationId)
            throws LibraryException
    {
        this._basicDocumentLineRepository.deleteInterimDocumentLinesForCommunication(communicationId);

        DbExecuteSingleQuery singleQuery = new DbExecuteSingleQuery();
        List<DbParameter> listParameters = new ArrayList<DbParameter>();

        DbParameterSingleValue parameterDocumentId = this.createParameter("@CommunicationId", DbType.Integer, communicationId);
        listParameters.add(parameterDocumentId);

        singleQuery.setQueryTemplate(BasicDocumentRepository.DeleteInterimDocumentForCommunicationQuery);
        singleQuery.setParameterList(listParameters);

        this._connector.executeNonQuery(singleQuery);
    }


    /**
     * Returns null when the reader yields no row; the reader is closed in finally even if filling
     * throws.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        IDataReader dataReader = this.prepareDataReader(entityIdentity);
        BasicDocument basicDocument = null;

        try
        {

        if (dataReader.nextResult())
        {
            basicDocument = new BasicDocument();
            basicDocument.setCanRefreshAttributesBehaviors(false);
            // The interim flag must be set before filling, because fillEntityWithData picks the
            // interim or the regular column set from it.
            basicDocument.setInterim(this.isInterimDocument(entityIdentity.getKeys()));
            basicDocument.setState(EntityState.Unchanged);

            this.fillEntityWithData(basicDocument, dataReader);

            // Interim documents get no lines here and keep the New state set during interim
            // filling; regular documents are reset to Unchanged after their lines are added, so a
            // freshly loaded document is not treated as edited.
            if (!basicDocument.isInterim())
            {
                this.loadDocumentLine(basicDocument);
            }

            if (!basicDocument.isInterim())
            {
                basicDocument.setState(EntityState.Unchanged);
            }
        }
        }
        finally
        {
            dataReader.close();
        }

        return basicDocument;
    }


    /**
     * The cast means any Document that is not a BasicDocument throws ClassCastException.
     */
    @Override
    public void loadDocumentLine(Document document)
            throws Exception
    {
        BasicDocument basicDocument = (BasicDocument)document;

        List<BasicDocumentLine> basicDocumentLineList = this._basicDocumentLineRepository.loadBasicDocumentLineCollection(basicDocument);

        basicDocument.addAllLines(basicDocumentLineList);
    }

    @Override
    public EntityElement modify(EntityElement entityElement)
            throws Exception
    {
        boolean updateStatistic;

        try
        {
            this._connector.beginTransaction();

            EntityState entityState = entityElement.getState();

            // Statistics are refreshed after commit only for New or Changed documents; the flag is
            // cleared again further down when every line was deleted.
            updateStatistic = (entityState.equals(EntityState.New) || entityState.equals(EntityState.Changed));

            BasicDocument basicDocument = (BasicDocument)entityElement;
            int basicDocumentId = basicDocument.getDocumentId();

            AvailabilityCheckDocument availabilityCheckDocument = basicDocument.getRelatedAvailabilityCheckDocument();

            Boolean basicDocumentToDelete;
            Boolean availabilityCheckDocumentToDelete;
            // A document whose positions are required and whose lines are all deleted is treated
            // as deleted; for example a Changed document with all lines removed is switched to
            // Deleted below and gets no statistics update.
            boolean everyBasicLineDeleted = basicDocument.isPositionsRequired() && basicDocument.isEveryLineDeleted();

            // Stays true when there is no availability-check document, but every later use is
            // guarded by a non-null check.
            boolean everyAvailabilityCheckLineDeleted = true;
            if (availabilityCheckDocument != null)
                everyAvailabilityCheckLineDeleted = availabilityCheckDocument.isEveryLineDeleted();

            // A New document is not considered for deletion just because it has no lines; it
            // counts only when its state is explicitly Deleted.
            if(entityState == EntityState.Deleted || ((entityState != EntityState.New) && everyBasicLineDeleted))
                basicDocumentToDelete = true;
            else
                basicDocumentToDelete = false;

            availabilityCheckDocumentToDelete = false;
            if (availabilityCheckDocument != null)
            {
                EntityState availabilityCheckDocumentState = availabilityCheckDocument.getState();

                if((availabilityCheckDocumentState == EntityState.Deleted)
                        || ((availabilityCheckDocumentState != EntityState.New) && everyAvailabilityCheckLineDeleted))
                    availabilityCheckDocumentToDelete = true;
                else
                    availabilityCheckDocumentToDelete = false;
            }

            // The basic document itself is saved only if positions are not required, some line is
            // selected, or every line was deleted; otherwise only the availability-check handling
            // below runs.
            if (!basicDocument.isPositionsRequired() || basicDocument.hasSelectedLines() || everyBasicLineDeleted)
            {
                if (everyBasicLineDeleted)
                {
                    basicDocument.setState(EntityState.Deleted);
                    updateStatistic = false;
                }
                else if (availabilityCheckDocumentToDelete)
                    basicDocument.setRelatedAvailabilityDocumentId(null);

                this.modifyAddressCollections(basicDocument);

                SalesPromotion salesPromotion = basicDocument.getSalesPromotion();

                if (salesPromotion != null)
                {
                    // Consistency is checked and the promotion is marked as calculated before it
                    // is persisted.
                    basicDocument.checkSalesPromotionConsistency();

                    salesPromotion.setIsCalculated(1);
                    salesPromotion.persist();
                }
                else
                {
                    // With no current promotion, a promotion queued for deletion is persisted
                    // instead so its removal is stored.
                    salesPromotion = basicDocument.getSalesPromotionToDelete();

                    if (salesPromotion != null)
                    {
                        salesPromotion.persist();
                    }
                }

                this.storeDocumentPartySummaryList(basicDocument, basicDocumentId);
                basicDocument.updateUserDocumentTimeLog();

                // The state is read again because it may have been switched to Deleted above; the
                // switch, attributes and targets all use this value.
                entityState = entityElement.getState();

                switch (entityState)
                {
                    case Unchanged:
                        break;
                    case New:
                        entityElement = this.insertEntity(basicDocument, basicDocumentId);
                        break;
                    case Changed:
                        entityElement = this.updateEntity(basicDocument, basicDocumentId);
                        break;
                    case Deleted:
                        entityElement = this.deleteEntity(basicDocument, basicDocumentId);
                        break;
                    default:
                        // Any state outside the four handled ones aborts with a translated error,
                        // which rolls back the transaction.
                        throw new LibraryException(Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000", "Nieobsługiwany stan encji.", ContextType.Error));
                }

                this.modifyAllAttributes(basicDocument, entityState);
                this.updateTargetsIfNeeded(basicDocument, entityState);
            }

            // The availability-check document is handled in one of three ways: a new one with
            // selected lines is initialized; one whose lines are all deleted is marked Deleted and
            // unlinked; otherwise, if the basic document is being deleted, it is kept but flagged
            // as no longer related.
            boolean documentToInitialize = availabilityCheckDocument != null && availabilityCheckDocument.hasSelectedLines();

            if (availabilityCheckDocument != null && (documentToInitialize || everyAvailabilityCheckLineDeleted))
            {
                boolean unlinkFromBasicDocument = false;

                if (availabilityCheckDocument.getDocumentId() == null && documentToInitialize)
                {
                    basicDocument.initializeNewAvailabilityCheckDocument();
                }
                else if (everyAvailabilityCheckLineDeleted)
                {
                    availabilityCheckDocument.setState(EntityState.Deleted);
                    basicDocument.setRelatedAvailabilityDocumentId(null);
                }
                else if (basicDocumentToDelete)
                {
                    availabilityCheckDocument.setIsRelatedToBasicDocument(false);
                    unlinkFromBasicDocument = true;
                }

                // Unless it was just unlinked, a missing or false relation flag is set to true.
                if (!unlinkFromBasicDocument && (availabilityCheckDocument.getIsRelatedToBasicDocument() == null|| availabilityCheckDocument.getIsRelatedToBasicDocument().equals(Boolean.FALSE)))
                    availabilityCheckDocument.setIsRelatedToBasicDocument(true);

                // Persisted only when it has a document id.
                if (availabilityCheckDocument.getDocumentId() != null)
                    availabilityCheckDocument.persist();

            }

            // Statistics update and scope cleanup run after the commit, outside the transaction.
            this._connector.commitTransaction();

            if (updateStatistic)
            {
                this.updateStatistictsForScopes(basicDocumentId, basicDocument);
            }

            this.deleteUnneededScopes(basicDocument);

            return entityElement;
        }
        catch (Exception exception)
        {
            this._connector.rollbackTransaction();

            throw exception;
        }
    }


    /**
     * Temporary scope lines may be cleared unless the document is processing a suggested promotion
     * realization.
     */
    @Override
    protected boolean canClearTempScopeLines(Document document)
    {
        return !((BasicDocument)document).isProcessingSuggestedPromotionRealization();
    }

    /**
     * In both branches, a set sales promotion id makes the getter load the promotion into the
     * document after the columns are read.
     */
    @Override
    protected void fillEntityWithData(Document document, IDataReader dataReader)
            throws Exception
    {
        if (((BasicDocument)document).isInterim())
        {
            this.fillInterimEntityWithData((BasicDocument)document, dataReader);
        }
        else
        {
            super.fillEntityWithData(document, dataReader);
        }

        BasicDocument basicDocument = (BasicDocument)document;
        if (basicDocument.getSalesPromotionId() != null)
        {
            // Loads the sales promotion into the document.
            basicDocument.getSalesPromotion();
        }
    }

    /**
     * DocumentId and DocumentDefinitionId are read as non-null ints, while every other column maps
     * a database null to null.
     */
    protected void fillInterimEntityWithData(BasicDocument document, IDataReader dataReader)
            throws Exception
    {
        int documentIdIndex = dataReader.getOrdinal("DocumentId");
        int documentDefinitionIdIndex = dataReader.getOrdinal("DocumentDefinitionId");
        int communicationIdIndex = dataReader.getOrdinal("CommunicationId");
        int productCatalogIdIndex = dataReader.getOrdinal("ProductCatalogId");
        int statusIdIndex = dataReader.getOrdinal("StatusId");
        int salesPromotionIdIndex = dataReader.getOrdinal("SalesPromotionId");
        int creatorPartyRoleIdIndex = dataReader.getOrdinal("CreatorPartyRoleId");
        int ownerPartyRoleIdIndex = dataReader.getOrdinal("OwnerPartyRoleId");
        int clientPartyRoleIdIndex = dataReader.getOrdinal("ClientPartyRoleId");
        int supplierPartyRoleIdIndex = dataReader.getOrdinal("SupplierPartyRoleId");

        int documentId = dataReader.getInt32(documentIdIndex);
        int documentDefinitionId = dataReader.getInt32(documentDefinitionIdIndex);
        Integer communicationId = dataReader.isDBNull(communicationIdIndex) ? null : dataReader.getInt32(communicationIdIndex);
        Integer statusId = dataReader.isDBNull(statusIdIndex) ? null : dataReader.getInt32(statusIdIndex);
        Integer productCatalogId = dataReader.isDBNull(productCatalogIdIndex) ? null : dataReader.getInt32(productCatalogIdIndex);
        Integer salesPromotionDefinitionId = dataReader.isDBNull(salesPromotionIdIndex) ? null : dataReader.getInt32(salesPromotionIdIndex);
        Integer creatorPartyRoleId = dataReader.isDBNull(creatorPartyRoleIdIndex) ? null : dataReader.getInt32(creatorPartyRoleIdIndex);
        Integer ownerPartyRoleId = dataReader.isDBNull(ownerPartyRoleIdIndex) ? null : dataReader.getInt32(ownerPartyRoleIdIndex);
        Integer clientPartyRoleId = dataReader.isDBNull(clientPartyRoleIdIndex) ? null : dataReader.getInt32(clientPartyRoleIdIndex);
        Integer supplierPartyRoleId = dataReader.isDBNull(supplierPartyRoleIdIndex) ? null : dataReader.getInt32(supplierPartyRoleIdIndex);

        // The row's id is stored as the interim id, not as the document id, and the party ids are
        // set before initializeInterimDocument runs.
        document.setDocumentInterimId(documentId);
        document.setProductCatalogId(productCatalogId);
        document.setCreatorPartySummaryId(creatorPartyRoleId);
        document.setClientPartySummaryId(clientPartyRoleId);
        document.setSupplierPartySummaryId(supplierPartyRoleId);
        document.setOwnerPartySummaryId(ownerPartyRoleId);

        document.setCommunicationId(communicationId);

        document.initializeInterimDocument();

        document.setDocumentDefinitionId(documentDefinitionId);
        document.setSalesPromotionDefinitionId(salesPromotionDefinitionId);

        // A null status is skipped so it does not overwrite the status already held by the
        // document.
        if (statusId != null)
            document.setStatusId(statusId);

        document.setupLocked();

        // New makes a later modify route the document to insertEntity, which then deletes the
        // interim copy.
        document.setState(EntityState.New);
    }


    /**
     * After the base delete and the line delete, inventory is undone by detail level: the
     * serial-number and product-instance levels cancel inventory logs, while other levels delete
     * the corrections for the document; the geolocation log and the binary attribute values of the
     * deleted lines follow.
     */
    private BasicDocument deleteEntity(BasicDocument basicDocument, int documentId)
            throws Exception
    {
        super.deleteEntity(basicDocument, documentId);

        List<BasicDocumentLine> basicDocumentLineList = basicDocument.getLines();

        this._basicDocumentLineRepository.deleteCollection(basicDocumentLineList);

        if (basicDocument.isPositionsAvailable())
        {
            if (basicDocument.getInventoryDetailLevel() == DocumentDetailLevel.ProductAndSerialNumber
                    || basicDocument.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance)
            {
                this.cancelInventoryLogs(basicDocument);
            }
            else
            {
                this.deleteInventoryCorrectionsForDocument(documentId);
            }
        }

        this.deleteGeolocationLog(documentId);

        // Ids are collected from the same line list passed to deleteCollection, so binary values
        // are removed for exactly those lines.
        List<Integer> idList = new ArrayList<Integer>();
        for (BasicDocumentLine basicDocumentLine : basicDocumentLineList)
        {
            idList.add(basicDocumentLine.getBasicDocumentLineId());
        }
        this._attributeBinaryValueRepository.deleteCollection(EntityType.BasicDocumentLine.getValue(), idList);

        return basicDocument;
    }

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
     * Inventory corrections are stored before the base insert, then the promotion execution and
     * all lines, which are tagged with the document's sales promotion id; any exception rolls back
     * this transaction and is rethrown.
     */
    @SuppressLint("DefaultLocale")
    private BasicDocument insertEntity(BasicDocument document, int documentId)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            if (document.isPositionsAvailable())
            {
                this.storeInventoryCorrections(document);
            }

            this.storeValueInventoryCorrections(document);
            super.insertEntity(document, documentId);
            this.insertSalesPromotionExecution(document);

            List<BasicDocumentLine> basicDocumentLineList = document.getAllLines();
            this._basicDocumentLineRepository.modifyCollection(basicDocumentLineList, document.getSalesPromotionId());

            Logger.logMessage(
                    Logger.LogType.Debug,
                    String.format("BasicDocument zapisany: id=%d", document.getId()));

            document.setState(EntityState.Unchanged);

            // An interim document is promoted here: its interim rows are deleted inside the same
            // transaction and the flag is cleared so later saves treat it as regular.
            if (document.isInterim())
            {
                this.deleteInterimDocument(document.getDocumentInterimId());
                document.setInterim(false);
            }

            this._connector.commitTransaction();

            return document;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Records an execution only when a promotion is present, using a repository created with a
     * null identity on each call.
     */
    private void insertSalesPromotionExecution(BasicDocument document)
            throws Exception
    {
        SalesPromotion salesPromotion = document.getSalesPromotion();

        if (salesPromotion != null)
        {
            SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
            salesPromotionRepository.insertSalesPromotionExecution(salesPromotion);
        }
    }

    /**
     * Mirrors insertEntity without promotion execution or interim handling, and clears the
     * inventory entry log after the lines are saved.
     */
    private BasicDocument updateEntity(BasicDocument basicDocument, int documentId)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            if (basicDocument.isPositionsAvailable())
            {
                this.storeInventoryCorrections(basicDocument);
            }

            super.storeValueInventoryCorrections(basicDocument);
            super.updateEntity(basicDocument, documentId);

            List<BasicDocumentLine> basicDocumentLineList = basicDocument.getAllLines();
            this._basicDocumentLineRepository.modifyCollection(basicDocumentLineList, basicDocument.getSalesPromotionId());
            this.deleteEntryLog();

            this._connector.commitTransaction();

            return basicDocument;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();

            throw ex;
        }
    }


    /**
     * Only way to obtain an instance, because the constructor is private.
     */
    public static class Builder
    {
        public static BasicDocumentRepository build(RepositoryIdentity identity)
                throws Exception
        {
            return new BasicDocumentRepository(identity);
        }
    }
}
