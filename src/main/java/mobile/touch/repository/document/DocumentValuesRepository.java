/*
 * Builds a one-row table of formatted money values for the Document found in the request's entity
 * data, for showing a document's totals. getData checks that the request's document definition, if
 * given, matches the document's own. It then calls createData, which fills values in the exact
 * positional order of the columns from createColumns. Settled and cancelled totals combine the
 * document's own figures with those from other documents, fetched through the settlement document
 * line repository. Amounts are rounded and formatted as currency. Pair columns show a translated
 * net prefix and a translated gross prefix on two lines.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.settlement.SettlementDocumentLineRepository;

import neon.core.repository.GenericDataDbRepository;

public class DocumentValuesRepository
	extends GenericDataDbRepository
{
	/**
	 * This is the format code passed to ValueFormatter for every amount.
	 */
	public static final String CurrencyFormat = "C";

	private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();

	private static final Entity DocumentEntity = EntityType.Document.getEntity();

	/**
	 * These are translated prefixes placed before gross and net amounts. The defaults are "b. "
	 * and "n. ".
	 */
	private static final String GrossValue = Dictionary.getInstance().translate(
		"51108829-bf13-4d0d-bd8c-e7444386cd7b", "b. ", ContextType.UserMessage);

	private static final String NetValue = Dictionary.getInstance().translate(
		"93c18b63-bd2f-42c5-9918-f7671a2d0283", "n. ", ContextType.UserMessage);

	public DocumentValuesRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
		throws Exception
	{
		// The call delegates with no sorting or filtering. The four-argument overload does not use
		// either of these in any case.
		return this.getData(clientInformation, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
		FilterManager filterManager)
		throws Exception
	{
		Document document = (Document)entityData.getFirstElement(DocumentEntity);

		if (document == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
				"da95eb0e-6bf0-425a-9c2c-617f0c0caafa",
				"Nie odnaleziono encji Document w \u017c\u0105danych danych", ContextType.Error));
		}

		// Values are added when the request carries no DocumentDefinitionId. When it carries one,
		// values are added only if it equals the document's own. A mismatch yields a table with
		// columns but no row.
		boolean addValues = true;
		Object value = entityData.getEntityValueFromDataCollection("DocumentDefinitionId",
			DocumentDefinitionEntity);
		if (value != null)
		{
			Integer documentDefinitionId = (Integer)value;
			Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();
			addValues = documentDefinitionIdFromEntity.equals(documentDefinitionId);
		}

		IData result = this.createData(document, addValues);

		return result;
	}

	/**
	 * The columns are defined here. loadDataRow takes a positional array, so these 17 columns must
	 * stay in the same order as the 17 values appended in createData. Adding, removing or
	 * reordering one on either side shifts every later value into the wrong column.
	 */
	private DataColumnCollection createColumns()
	{
		DataColumnCollection collection = new DataColumnCollection();

		DataColumn valueBeforeDiscount = new DataColumn("ValueBeforeDiscount");
		collection.add(valueBeforeDiscount);

		DataColumn valueAfterDiscount = new DataColumn("ValueAfterDiscount");
		collection.add(valueAfterDiscount);

		DataColumn valueConfirmedBeforeDiscount = new DataColumn("ValueConfirmedBeforeDiscount");
		collection.add(valueConfirmedBeforeDiscount);

		DataColumn valueConfirmedAfterDiscount = new DataColumn("ValueConfirmedAfterDiscount");
		collection.add(valueConfirmedAfterDiscount);

		DataColumn netto = new DataColumn("Netto");
		collection.add(netto);

		DataColumn brutto = new DataColumn("Brutto");
		collection.add(brutto);

		DataColumn priceReductionValue = new DataColumn("PriceReductionValue");
		collection.add(priceReductionValue);

		DataColumn settledNetValue = new DataColumn("SettledNetValue");
		collection.add(settledNetValue);

		DataColumn settledGrossValue = new DataColumn("SettledGrossValue");
		collection.add(settledGrossValue);

		DataColumn settledValue = new DataColumn("SettledValue");
		collection.add(settledValue);

		DataColumn tax = new DataColumn("Tax");
		collection.add(tax);

		DataColumn taxationRate = new DataColumn("TaxationRate");
		collection.add(taxationRate);

		DataColumn cancelledNetValue = new DataColumn("CancelledNetValue");
		collection.add(cancelledNetValue);

		DataColumn cancelledGrossValue = new DataColumn("CancelledGrossValue");
		collection.add(cancelledGrossValue);

		DataColumn cancelledValue = new DataColumn("CancelledValue");
		collection.add(cancelledValue);

		DataColumn cancelledSettlementNetValue = new DataColumn("CancelledSettlementNetValue");
		collection.add(cancelledSettlementNetValue);

		DataColumn cancelledSettlementGrossValue = new DataColumn("CancelledSettlementGrossValue");
		collection.add(cancelledSettlementGrossValue);

		return collection;
	}

	private IData createData(Document document, boolean addValues)
		throws Exception
	{
		DataTable table = new DataTable();
		DataColumnCollection collection = this.createColumns();
		table.loadColumns(collection);

		if (addValues == true)
		{
			List<Object> entityValues = new ArrayList<>();

			BigDecimal netValue;
			// Null net and gross totals default to zero. As a result, ValueBeforeDiscount, Netto,
			// Brutto and PriceReductionValue always show an amount, while the after-discount and
			// confirmed columns may be partial or empty.
			if (document.getNetValue() == null)
			{
				netValue = BigDecimal.ZERO;
			}
			else
			{
				netValue = document.getNetValue();
			}

			BigDecimal grossValue;
			if (document.getGrossValue() == null)
			{
				grossValue = BigDecimal.ZERO;
			}
			else
			{
				grossValue = document.getGrossValue();
			}

			String value = this.createValue(netValue, grossValue);
			entityValues.add(value);

			value = this.createValue(document.getNetValueAfterDiscount(),
				document.getGrossValueAfterDiscount());
			entityValues.add(value);

			value = this.createValue(document.getConfirmedNetValue(), document.getConfirmedGrossValue());
			entityValues.add(value);

			value = this.createValue(document.getConfirmedNetValueAfterDiscount(),
				document.getConfirmedGrossValueAfterDiscount());
			entityValues.add(value);

			value = this.createValue(netValue);
			entityValues.add(value);

			value = this.createValue(grossValue);
			entityValues.add(value);

			// PriceReductionValue receives the same net/gross text as ValueBeforeDiscount.
			value = this.createValue(netValue, grossValue);
			entityValues.add(value);

			// getSettledValues returns amounts in the order settled net, settled gross, cancelled
			// net, cancelled gross.
			Object[] settledValues = this.getSettledValues(document);
			BigDecimal settledNetValue = (BigDecimal)settledValues[0];
			BigDecimal settledGrossValue = (BigDecimal)settledValues[1];
			BigDecimal cancelledNetValue = (BigDecimal)settledValues[2];
			BigDecimal cancelledGrossValue = (BigDecimal)settledValues[3];

			value = this.createValue(settledNetValue);
			entityValues.add(value);

			value = this.createValue(settledGrossValue);
			entityValues.add(value);

			InventoryType valueInventoryType = document.getValueInventoryType();
			// SettledValue shows the net settled amount only when the document's value inventory
			// type is marked as net price. It falls back to gross when there is no inventory type,
			// and a null amount becomes a null cell.
			if ((valueInventoryType != null) && (valueInventoryType.getIsNetPrice() == true))
			{
				value = this.createValue(netValue);
			}
			else
			{
				value = this.createValue(grossValue);
			}
			entityValues.add(value);

			value = this.createValue(document.getTax());
			entityValues.add(value);

			// The taxation rate goes through the same currency formatting as the amounts.
			value = this.createValue(document.getTaxationRate());
			entityValues.add(value);

			value = this.createValue(cancelledNetValue);
			entityValues.add(value);

			value = this.createValue(cancelledGrossValue);
			entityValues.add(value);

			// CancelledValue uses the same net-or-gross choice as SettledValue.
			if ((valueInventoryType != null) && (valueInventoryType.getIsNetPrice() == true))
			{
				value = this.createValue(cancelledNetValue);
			}
			else
			{
				value = this.createValue(cancelledGrossValue);
			}
			entityValues.add(value);

			value = this.createValue(document.getCancelledSettlementNetValue());
			entityValues.add(value);

			value = this.createValue(document.getCancelledSettlementGrossValue());
			entityValues.add(value);

			// Exactly one row is loaded, and only when values are to be added.
			table.loadDataRow(entityValues.toArray());
		}

		Data data = new Data(table);

		return (data);
	}

	/**
	 * A null amount gives a null cell, not an empty string. Otherwise the amount is rounded by
	 * RoundUtils and then formatted with CurrencyFormat.
	 */
	private String createValue(BigDecimal value)
		throws Exception
	{
		String result = null;

		if (value != null)
		{
			result = ValueFormatter.getStringValue(RoundUtils.roundValue(value),
				CurrencyFormat);
		}

		return result;
	}

	/**
	 * Builds "net prefix + net amount", a newline, then "gross prefix + gross amount". The newline
	 * is added only when both amounts are present. With the default prefixes, net 10 and gross
	 * 12.30 give "n. " plus formatted 10, a new line, then "b. " plus formatted 12.30. Only one
	 * amount gives just its part, and two nulls give an empty string.
	 */
	private String createValue(BigDecimal netValue, BigDecimal grossValue)
		throws Exception
	{
		StringBuilder valueBuilder = new StringBuilder();

		if (netValue != null)
		{
			valueBuilder.append(NetValue);
			valueBuilder.append(ValueFormatter.getStringValue(RoundUtils.roundValue(netValue),
				CurrencyFormat));
		}

		if ((netValue != null) && (grossValue != null))
		{
			valueBuilder.append("\n");
		}

		if (grossValue != null)
		{
			valueBuilder.append(GrossValue);
			valueBuilder.append(ValueFormatter.getStringValue(RoundUtils.roundValue(grossValue),
				CurrencyFormat));
		}

		return valueBuilder.toString();
	}

	private Object[] getSettledValues(Document document)
		throws Exception
	{
		BigDecimal documentSettledNetValue = document.getSettledNetValue();
		BigDecimal documentSettledGrossValue = document.getSettledGrossValue();
		BigDecimal documentCancelledNetValue = document.getCancelledNetValue();
		BigDecimal documentCancelledGrossValue = document.getCancelledGrossValue();

		Integer documentId = document.getDocumentId();

		// The repository is looked up by the SettlementDocumentLine entity value and cast, so that
		// registration must map to SettlementDocumentLineRepository.
		SettlementDocumentLineRepository settlementLineRepository = (SettlementDocumentLineRepository)RepositoryFactory
			.getInstance().getEntityRepository(EntityType.SettlementDocumentLine.getValue());

		// The returned array holds settled net, settled gross, cancelled gross and cancelled net,
		// in that order. Index 2 is gross and index 3 is net, which differs from the order this
		// method returns.
		Object[] values = settlementLineRepository.getSettledValuesFromOtherDocuments(documentId);
		BigDecimal settledNetValue = (BigDecimal)values[0];
		BigDecimal settledGrossValue = (BigDecimal)values[1];
		BigDecimal cancelledGrossValue = (BigDecimal)values[2];
		BigDecimal cancelledNetValue = (BigDecimal)values[3];

		// Each total is summed in a null-aware way: null plus null stays null, null plus x gives
		// x, and otherwise the two are added. For example, a document settled net of 100 plus 50
		// from other documents gives 150, and a null document value with 50 gives 50.
		BigDecimal netValue = documentSettledNetValue;
		if (settledNetValue != null)
		{
			if (netValue == null)
			{
				netValue = settledNetValue;
			}
			else
			{
				netValue = netValue.add(settledNetValue);
			}
		}

		BigDecimal grossValue = documentSettledGrossValue;
		if (settledGrossValue != null)
		{
			if (grossValue == null)
			{
				grossValue = settledGrossValue;
			}
			else
			{
				grossValue = grossValue.add(settledGrossValue);
			}
		}

		if (cancelledNetValue != null)
		{
			if (documentCancelledNetValue == null)
			{
				documentCancelledNetValue = cancelledNetValue;
			}
			else
			{
				documentCancelledNetValue = documentCancelledNetValue.add(cancelledNetValue);
			}
		}

		if (cancelledGrossValue != null)
		{
			if (documentCancelledGrossValue == null)
			{
				documentCancelledGrossValue = cancelledGrossValue;
			}
			else
			{
				documentCancelledGrossValue = documentCancelledGrossValue.add(cancelledGrossValue);
			}
		}

		return new Object[] { netValue, grossValue, documentCancelledNetValue, documentCancelledGrossValue };
	}
}
