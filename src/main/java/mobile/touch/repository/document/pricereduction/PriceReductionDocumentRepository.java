/*
 * Loads, saves and deletes price-reduction documents, handing line storage to a line repository
 * that the repository factory supplies at construction. find reads one header row, fills a new
 * document from it and attaches its lines. modify runs inside a connector transaction: it writes
 * address collections, party summaries and the time log, dispatches on entity state to the insert,
 * update or delete helper, then writes attributes and targets. The insert and update helpers call
 * beginTransaction and commitTransaction again on the same connector while modify's transaction is
 * open, and every level rolls back and rethrows on an exception. The constructor is private, so
 * instances come only from the nested Builder.
 */
package mobile.touch.repository.document.pricereduction;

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
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRepository;

public class PriceReductionDocumentRepository extends DocumentRepository
{
    /* Fields */

    private final PriceReductionDocumentLineRepository _priceReductionDocumentLineRepository;

    /* Constructors */

    private PriceReductionDocumentRepository(RepositoryIdentity identity)
        throws Exception
    {
        super(identity);

        // The line repository is looked up once per document repository; the cast requires the
        // factory to return a PriceReductionDocumentLineRepository for this entity type, otherwise
        // construction fails with a ClassCastException.
        _priceReductionDocumentLineRepository = (PriceReductionDocumentLineRepository) RepositoryFactory
                .getInstance().getEntityRepository(EntityType.PriceReductionDocumentLine.getValue());
    }

    /* Methods */

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        IDataReader dataReader = prepareDataReader(entityIdentity);

        PriceReductionDocument priceReductionDocument = null;

        try
        {
        // Only the first result is read, and when there is none, find returns null instead of
        // throwing.
        if (dataReader.nextResult())
        {
            priceReductionDocument = new PriceReductionDocument();

            // Attribute behaviour refreshing is switched off before filling and is not switched
            // back on anywhere in this class.
            priceReductionDocument.setCanRefreshAttributesBehaviors(false);
            priceReductionDocument.setState(EntityState.Unchanged);

            fillEntityWithData(priceReductionDocument, dataReader);
            loadDocumentLine(priceReductionDocument);

            // State is set again after filling and line loading, so the returned document reports
            // Unchanged whatever those steps did to it.
            priceReductionDocument.setState(EntityState.Unchanged);
        }
        }
        finally
        {
            // The reader is closed in finally, so it is released even when filling or line loading
            // throws.
            dataReader.close();
        }

        return priceReductionDocument;
    }

    @Override
    public void loadDocumentLine(Document entity) throws Exception {
        // The cast requires callers to pass a PriceReductionDocument; any other Document subtype
        // throws ClassCastException.
        PriceReductionDocument priceReductionDocument = (PriceReductionDocument)entity;
        List<PriceReductionDocumentLine> priceReductionDocumentLineCollection = this._priceReductionDocumentLineRepository.loadLineCollection(priceReductionDocument);
        priceReductionDocument.addAllLines(priceReductionDocumentLineCollection);
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            EntityState entityState = item.getState();
            PriceReductionDocument priceReductionDocument = (PriceReductionDocument) item;
            int priceReductionDocumentId = priceReductionDocument.getDocumentId();

            boolean areAllLinesDeleted = priceReductionDocument.isEveryLineDeleted();

            // When no line is selected and not every line is deleted, nothing is written, but the
            // transaction still commits and the item is returned unchanged.
            if (priceReductionDocument.hasSelectedLines() || areAllLinesDeleted)
            {
                if (areAllLinesDeleted)
                {
                    // entityState follows this change, so the switch and the attribute and
                    // target steps below treat the document as deleted.
                    priceReductionDocument.setState(EntityState.Deleted);
                    entityState = EntityState.Deleted;
                }

                // Address collections, party summaries and the time log are written before the
                // state switch, so they are stored for Unchanged and Deleted documents too.
                this.modifyAddressCollections(priceReductionDocument);
                this.storeDocumentPartySummaryList(priceReductionDocument, priceReductionDocumentId);

                priceReductionDocument.updateUserDocumentTimeLog();

                // Unchanged performs no header write but still falls through to the attribute and
                // target steps below.
                switch (entityState)
                {
                    case Unchanged:
                        break;
                    case New:
                        item = insertEntity(priceReductionDocument, priceReductionDocumentId);
                        break;
                    case Changed:
                        item = updateEntity(priceReductionDocument, priceReductionDocumentId);
                        break;
                    case Deleted:
                        item = deleteEntity(priceReductionDocument, priceReductionDocumentId);
                        break;
                    default:
                        throw new LibraryException(
                                Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000",
                                        "Nieobsługiwany stan encji.", ContextType.Error));
                }

                // Both steps receive the possibly overridden entityState, so a document whose
                // lines are all deleted is handled as Deleted here.
                this.modifyAllAttributes(priceReductionDocument, entityState);
                this.updateTargetsIfNeeded(priceReductionDocument, entityState);
            }

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            // Any exception from the steps above, including those already rolled back inside the
            // helpers, rolls back this transaction and is rethrown unchanged.
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    @Override
    protected void createParamsForValues(Document item, List<DbParameter> parameterList)
    {
        // Only the net and gross values carry data; every discount and tax parameter is bound as
        // null, typed Text except SalesTaxPolicyId, which is typed Integer.
        DbParameterSingleValue netValueName = createParameter("@NetValue", DbType.Real2, item.getNetValue());
        parameterList.add(netValueName);

        DbParameterSingleValue grossValueName = createParameter("@GrossValue", DbType.Real2,item.getGrossValue());
        parameterList.add(grossValueName);

        DbParameterSingleValue netValueAfterDiscountName = createParameter("@NetValueAfterDiscount", DbType.Text,null);
        parameterList.add(netValueAfterDiscountName);

        DbParameterSingleValue grossValueAfterDiscountName = createParameter("@GrossValueAfterDiscount", DbType.Text,null);
        parameterList.add(grossValueAfterDiscountName);

        DbParameterSingleValue netDiscountValueName = createParameter("@NetDiscountValue", DbType.Text,null);
        parameterList.add(netDiscountValueName);

        DbParameterSingleValue grossDiscountValueName =  createParameter("@GrossDiscountValue", DbType.Text,null);
        parameterList.add(grossDiscountValueName);

        DbParameterSingleValue headerDiscountPercentName = createParameter("@HeaderDiscountPercent", DbType.Text,null);
        parameterList.add(headerDiscountPercentName);

        DbParameterSingleValue salesTaxPolicyIdParam = createParameter("@SalesTaxPolicyId", DbType.Integer, null);
        parameterList.add(salesTaxPolicyIdParam);

        DbParameterSingleValue taxationRateParam = createParameter("@TaxationRate", DbType.Text, null);
        parameterList.add(taxationRateParam);

        DbParameterSingleValue taxParam = createParameter("@Tax", DbType.Text, null);
        parameterList.add(taxParam);
    }

    private PriceReductionDocument deleteEntity(PriceReductionDocument item, int documentId)
            throws Exception
    {
        // The header is deleted first, then the lines, the geolocation log and the binary
        // attribute values of the lines, all inside modify's transaction.
        super.deleteEntity(item, documentId);

        List<PriceReductionDocumentLine> priceReductionDocumentLineList = item.getLines();
        this._priceReductionDocumentLineRepository.deleteCollection(priceReductionDocumentLineList);

        this.deleteGeolocationLog(documentId);

        // Line ids are gathered from the same list after deleteCollection, so they still identify
        // the removed lines; an empty line list yields an empty id list.
        List<Integer> priceReductionLineIds = new ArrayList<>();

        for (PriceReductionDocumentLine priceReductionDocumentLine : priceReductionDocumentLineList)
        {
            priceReductionLineIds.add(priceReductionDocumentLine.getPriceReductionDocumentLineId());
        }

        this._attributeBinaryValueRepository
                .deleteCollection(
                        EntityType.PriceReductionDocumentLine.getValue(),
                        priceReductionLineIds);

        return item;
    }

    @SuppressLint("DefaultLocale")
    private PriceReductionDocument insertEntity(PriceReductionDocument item, int documentId )
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();
            // Inventory corrections are stored before the header insert, so a failure there stops
            // the insert before any header row is written.
            this.storeValueInventoryCorrections(item);

            super.insertEntity(item, documentId);

            List<PriceReductionDocumentLine> priceReductionDocumentLineList = item.getLines();
            this._priceReductionDocumentLineRepository.modifyCollection(priceReductionDocumentLineList);

            // The id is logged after the base insert has run.
            Logger.logMessage(Logger.LogType.Debug, String.format("PriceReductionDocument zapisany: id=%d", item.getId()));
            // Only the insert path resets the state to Unchanged; updateEntity leaves the state as
            // it was.
            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    private PriceReductionDocument updateEntity(PriceReductionDocument item, int priceReductionDocumentId)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();
            // Same order as insertEntity: inventory corrections first, then the header, then the
            // lines through modifyCollection.
            this.storeValueInventoryCorrections(item);

            super.updateEntity(item, priceReductionDocumentId);

            List<PriceReductionDocumentLine> priceReductionLineList = item.getLines();
            this._priceReductionDocumentLineRepository.modifyCollection(priceReductionLineList);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

    /* Inner types */

    public static class Builder
    {
        /**
         * The only way to create this repository, because the constructor is private.
         */
        public static PriceReductionDocumentRepository build(RepositoryIdentity identity)
                throws Exception
        {
            return new PriceReductionDocumentRepository(identity);
        }
    }
}
