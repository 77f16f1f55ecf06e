/*
 * Loads, binds and saves amount documents. find reads one row set into an AmountDocument.
 * createParamsForValues binds the value columns. modify runs every write inside a transaction on
 * the shared connector: it stores address collections, party summaries and the time log, then
 * picks insert, update or delete by the entity state, then stores attributes and targets. It
 * commits at the end, or rolls back and rethrows on any exception. The insert and update helpers
 * call beginTransaction again inside that outer transaction.
 */
package mobile.touch.repository.document.amounts;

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

import java.util.List;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.amounts.AmountDocument;
import mobile.touch.repository.document.DocumentRepository;

public class AmountDocumentRepository
	extends DocumentRepository
{
	/**
	 * Private, so instances are created only through Builder.build.
	 */
	private AmountDocumentRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
	}

	@Override
	public EntityElement find(EntityIdentity id)
		throws Exception
	{
		IDataReader reader = this.prepareDataReader(id);
		AmountDocument entity = null;

		// With no result the method returns null rather than throwing.
		if (reader.nextResult())
		{
			entity = new AmountDocument();
			entity.setCanRefreshAttributesBehaviors(false);

			entity.setState(EntityState.Unchanged);
			this.fillEntityWithData(entity, reader);
			entity.afterLoadFromDatabase();
			// Setting Unchanged again after afterLoadFromDatabase resets any state change made
			// while filling, so a freshly found document is not treated as Changed by modify.
			entity.setState(EntityState.Unchanged);
		}

		reader.close();
		return entity;
	}

	@Override
	protected void createParamsForValues(Document item, List<DbParameter> parameterList)
	{
		DbParameterSingleValue param;

		// Only net and gross values go in as Real2; the five discount parameters below are always
		// bound as null text.
		param = super.createParameter("@NetValue", DbType.Real2, item.getNetValue());
		parameterList.add(param);

		param = super.createParameter("@GrossValue", DbType.Real2, item.getGrossValue());
		parameterList.add(param);

		param = super.createParameter("@NetValueAfterDiscount", DbType.Text, null);
		parameterList.add(param);

		param = super.createParameter("@GrossValueAfterDiscount", DbType.Text, null);
		parameterList.add(param);

		param = super.createParameter("@NetDiscountValue", DbType.Text, null);
		parameterList.add(param);

		param = super.createParameter("@GrossDiscountValue", DbType.Text, null);
		parameterList.add(param);

		param = super.createParameter("@HeaderDiscountPercent", DbType.Text, null);
		parameterList.add(param);

		// Tax policy id is bound as Integer, while taxation rate and tax are bound as text.
		param = super.createParameter("@SalesTaxPolicyId", DbType.Integer, item.getSalesTaxPolicyId());
		parameterList.add(param);

		param = super.createParameter("@TaxationRate", DbType.Text, item.getTaxationRate());
		parameterList.add(param);

		param = super.createParameter("@Tax", DbType.Text, item.getTax());
		parameterList.add(param);
	}

	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();

			// The state is captured before any write because insertEntity sets the document to
			// Unchanged; for example, a New document still passes New to modifyAllAttributes and
			// updateTargetsIfNeeded.
			EntityState entityState = item.getState();
			AmountDocument document = (AmountDocument) item;

			// Address collections and party summaries are stored under this id before the insert,
			// update or delete runs.
			int id = document.getDocumentId();

			modifyAddressCollections(document);

			this.storeDocumentPartySummaryList(document, id);

			document.updateUserDocumentTimeLog();

			switch (entityState)
			{
				case Unchanged:
					break;

				case New:
					item = insertEntity(document, id);
					break;

				case Changed:
					item = updateEntity(document, id);
					break;

				case Deleted:
					item = deleteEntity(document, id);
					break;

				// Any other state aborts with a translated error, which the catch below rolls
				// back.
				default:
					throw new LibraryException(Dictionary.getInstance().translate(
						"7aaed5a0-e91c-4545-ace2-4d0707516000", "Nieobsługiwany stan encji.", ContextType.Error));
			}

			modifyAllAttributes(document, entityState);

			updateTargetsIfNeeded(document, entityState);

			_connector.commitTransaction();

			return item;
		}
		catch (Exception ex)
		{
			// The original exception is rethrown after rollback, so callers see the failure
			// unchanged.
			_connector.rollbackTransaction();
			throw ex;
		}
	}

	private AmountDocument deleteEntity(AmountDocument item, int id)
		throws Exception
	{
		// The base delete runs first, then the geolocation log and inventory corrections tied to
		// the same document id.
		super.deleteEntity(item, id);

		this.deleteGeolocationLog(id);

		this.deleteInventoryCorrectionsForDocument(id);

		return item;
	}

	private void deleteInventoryCorrectionsForDocument(int documentId)
		throws Exception
	{
		_inventoryEntryLogRepository.deleteInventoryCorrectionsForDocument(documentId);
	}

	@SuppressLint("DefaultLocale")
	private AmountDocument insertEntity(AmountDocument item, int id)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();

			// Value inventory corrections are stored before the base insert writes the document
			// itself.
			super.storeValueInventoryCorrections(item);

			super.insertEntity(item, id);

			Logger.logMessage(Logger.LogType.Debug, String.format("AmountDocument zapisany: id=%d", item.getId()));

			// Marks the inserted document as persisted so a later modify with no edits takes the
			// Unchanged branch.
			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();
			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}

	private AmountDocument updateEntity(AmountDocument item, int id)
		throws Exception
	{
		try
		{
			_connector.beginTransaction();

			this.storeValueInventoryCorrections(item);

			super.updateEntity(item, id);

			_connector.commitTransaction();
			return item;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}

	public static class Builder
	{
		public static AmountDocumentRepository build(RepositoryIdentity identity)
			throws Exception
		{
			return new AmountDocumentRepository(identity);
		}
	}
}
