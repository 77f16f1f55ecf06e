package mobile.touch.repository.document;

import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.entity.EntityData;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.appparameter.AppParameterValue;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.repository.survey.SurveySectionEntryRepository;

/**
 * Repository for product lines of availability-check documents. It fills in default availability
 * and quantity, taking them from surveys, from the last availability-check document or from row
 * data, and records them on the document.
 */
public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
	private int _auditedAvailabilityCheckDocumentLineIdIndex;
	private int _auditedAvailabilityColumnIndex;
	private int _auditedQuantityColumnIndex;
	private int _auditedQuantityInPseudounitsColumnIndex;
	private int _auditedUnitIdColumnIndex;
	private int _availabilityCheckDocumentLineIdColumnIndex;
	private int _availabilityColumnIndex;
	private int _batchIdColumnIndex;
	private int _productCatalogEntryIdColumnIndex;
	private int _productIdColumnIndex;
	private int _quantityColumnIndex;
	private int _serialNumberColumnIndex;
	private int _wasInspectedFilterColumnIndex;

	/**
	 * Caches column positions by name so rows can be read by index. A column missing from the
	 * table yields -1. This must run before any row is read through these indexes, including the
	 * listing index used by the quantity default.
	 */
	private void setupColumnIndexes(DataTable table)
	{
		DataColumnCollection columns = table.getColumns();
		DataColumn col = columns.get("WasInspected");
		this._wasInspectedColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("WasInspectedFilter");
		this._wasInspectedFilterColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("Quantity");
		this._quantityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("ProductCatalogEntryId");
		this._productCatalogEntryIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("ProductId");
		this._productIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("Availability");
		this._availabilityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("BatchId");
		this._batchIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("IsListing");
		this._isListingColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("SerialNumber");
		this._serialNumberColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AvailabilityCheckDocumentLineId");
		this._availabilityCheckDocumentLineIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedAvailability");
		this._auditedAvailabilityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedQuantity");
		this._auditedQuantityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedAvailabilityCheckDocumentLineId");
		this._auditedAvailabilityCheckDocumentLineIdIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedQuantityInPseudounits");
		this._auditedQuantityInPseudounitsColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedUnitId");
		this._auditedUnitIdColumnIndex = col == null ? -1 : col.getIndex();
	}

	/**
	 * Returns the default quantity for one row, or null when the row gets no quantity default.
	 */
	private BigDecimal setupAvaialbilityQuantityDefaultValueForRow
	(
			DocumentDefinition currentDocumentDefinition,
			Integer availabilityCheckDocumentDefinitionId, 
			AppParameterValueManager manager,
			Integer availabilityQuantityDefaultValueParamValue, 
			Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument,
			Integer availabilityDefaultValueScopeParamValue, 
			DataRow row, 
			boolean isRepositoryForBasicDocument,
			boolean onlyProductsFromTheScope
	) throws Exception
	{
		BigDecimal availabilityQuantity = null;
		// Starts as true, so any scope value not listed below accepts every row. The switch
		// unboxes the scope value, so a null scope value throws NullPointerException.
		boolean isValidRow = true;
		Integer isListing = row.getValueAsInt(this._isListingColumnIndex);
		Boolean isObligatory = row.getValueAsBoolean("IsObligatory");

		switch(availabilityDefaultValueScopeParamValue)
		{
			// With -3360, listed rows (IsListing == 1) are valid, and unlisted rows are valid only
			// when IsObligatory is true. A null flag counts as false.
			case -3360:
				if(isListing != null && isListing == 1)
				{
					if(isListing != null && isListing == 1)
					{
						isValidRow = true;
					}
					else
					{
						isValidRow = false;
					}
				}
				else if (isObligatory == null || !isObligatory)
				{
					isValidRow = false;
				}
				else
				{
					isValidRow = true;
				}
				break;
			// With -3359, only rows with IsObligatory true are valid.
			case -3359:
				if (isObligatory == null || !isObligatory)
				{
					isValidRow = false;
				}
				else
				{
					isValidRow = true;
				}
				break;
			// With -2936, only listed rows are valid unless the document is limited to scope
			// products. In that case every row stays valid.
			case -2936:
				if(!onlyProductsFromTheScope)
				{
					if(isListing != null && isListing == 1)
					{
						isValidRow = true;
					}
					else
					{
						isValidRow = false;
					}
				}
				break;
		}

		if (isValidRow)
		{
			BigDecimal availabilityPseudoQuantity = null;
			switch (availabilityQuantityDefaultValueParamValue)
			{
				// -2934 takes the pseudo-unit quantity straight from the row. -2933 and -2932 look
				// it up in the last document's defaults.
				case -2934:
					availabilityPseudoQuantity = row.getValueAsReal("InventoryQuantityInPseudoUnit");
					break;
				case -2933:
				case -2932:
					if (defaultsFromLastDocument != null)
					{
						Integer productCatalogEntryId = row.getValueAsInt("ProductCatalogEntryId");
						Object secondPrimaryKeyFiled = null;
						if (currentDocumentDefinition.allowProductMultiplication() != null
								&& currentDocumentDefinition.allowProductMultiplication())
						{
							// the second key column depends on the position of the detail level in its enum
							switch (currentDocumentDefinition.getDocumentDetailLevel().ordinal())
							{
								case 1:
									secondPrimaryKeyFiled = row.getValueAsObject(this._availabilityCheckDocumentLineIdColumnIndex);
									break;
								case 2:
									secondPrimaryKeyFiled = row.getValueAsObject(this._batchIdColumnIndex);
									break;
								case 3:
									secondPrimaryKeyFiled = row.getValueAsObject(this._serialNumberColumnIndex);
									break;
							}
						}

						// Rows with no second key, including every row when multiplication is off,
						// are looked up under (productCatalogEntryId, 0). The 0 is boxed as
						// Integer, and Pair compares with equals, so a map entry keyed with
						// another numeric type would not match.
						if (secondPrimaryKeyFiled == null)
						{
							secondPrimaryKeyFiled = 0;
						}

						Pair<Integer, Object> key = Pair.create(productCatalogEntryId, secondPrimaryKeyFiled);
						Pair<Boolean, Pair<BigDecimal, Integer>> value = defaultsFromLastDocument.get(key);
						if (value != null)
						{
							// An entry may carry no quantity pair. The row then gets no default.
							Pair<BigDecimal, Integer> tmpValue = value.second;
							if (tmpValue != null)
							{
								availabilityPseudoQuantity = tmpValue.first;
							}
						}
					}
					break;
				default:
					break;
			}

			// The pseudo-unit value is converted to the row's quantity. The result depends on
			// whether this repository serves the basic document.
			if (availabilityPseudoQuantity != null)
			{
				availabilityQuantity = this.calculateQuantity(row, isRepositoryForBasicDocument, availabilityPseudoQuantity);
			}
		}

		return availabilityQuantity;
	}

	/**
	 * Applies availability and quantity defaults to the rows of an availability-check document and
	 * registers each defaulted product on the document.
	 */
	private void setupDefaultValuesForAvailabilityCheckDocument
	(
			EntityData referenceData, 
			Document defaultedDocument, 
			DataTable table,
			List<DataRow> productsOutsideScope
	) throws Exception
	{
		boolean isRepositoryForBasicDocument = this.isDocument();
		boolean isNew;

		// For the basic document, newness comes from the related availability-check document. A
		// missing related document counts as new.
		if (isRepositoryForBasicDocument)
		{
			Document realtedDocument = defaultedDocument.getReleatedDocument();

			isNew = (realtedDocument == null) || realtedDocument.isNew();
		}
		else
		{
			isNew = defaultedDocument.isNew();
		}

		DocumentDefinition currentDocumentDefinition = this.getDocumentDefinition(referenceData);
		Integer availabilityCheckDocumentDefinitionId = isRepositoryForBasicDocument
				? currentDocumentDefinition.getAvailabilityDocumentDefinitionId()
				: defaultedDocument.getDocumentDefinitionId();

		// Without an availability-check definition nothing is defaulted, not even the survey flag.
		if (availabilityCheckDocumentDefinitionId != null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();
			Integer clientPartyRoleId = defaultedDocument.getClientPartyRoleId();
			IAppParameterValue appParameterValue = manager.getAppParameterValue(Integer.valueOf(122),
					availabilityCheckDocumentDefinitionId, clientPartyRoleId);
			IAppParameterValue quantityAppParameterValue = manager.getAppParameterValue(Integer.valueOf(123),
					availabilityCheckDocumentDefinitionId, clientPartyRoleId);
			Integer attributeIdForPresence = appParameterValue.hasValue() ? appParameterValue.getValueAsInt() : null;
			boolean readPresenceDefaultsFromSurvey = attributeIdForPresence != null;
			Integer attributeIdForState = quantityAppParameterValue.hasValue() ? quantityAppParameterValue.getValueAsInt() : null;
			boolean readStateDefaultsFromSurvey = attributeIdForState != null;
			// Parameters 122 and 123 hold survey attribute ids. Either one being set switches to
			// survey mode. In that mode all defaults below that are based on the last document or
			// on parameters are disabled.
			boolean readDefaultsFromSurvey = readPresenceDefaultsFromSurvey || readStateDefaultsFromSurvey;

			defaultedDocument.setHasDefaultValuesFromSurvey(readDefaultsFromSurvey);

			Iterator<DataRow> iterator = null;

			// An existing document outside survey mode only gets defaults for products outside the
			// scope. When that list is empty the iterator stays null and nothing is done. New
			// documents and survey mode walk every row.
			if (!isNew && !readDefaultsFromSurvey)
			{
				if (!productsOutsideScope.isEmpty())
				{
					iterator = productsOutsideScope.iterator();
				}
			}
			else
			{
				DataRowCollection rows = table.getRows();
				iterator = rows.fullIterator();
			}

			if (iterator != null)
			{
				IAppParameterValue availabilityCorelationValue =
						AppParameterValueManager.getInstance().
								getAppParameterValue(Integer.valueOf(36),
										availabilityCheckDocumentDefinitionId, clientPartyRoleId);
				// Without parameter 36 the list is null, and presence and quantity from surveys no
				// longer drive each other.
				List<Integer> availabilityCorelation = availabilityCorelationValue.hasValue() ?
						availabilityCorelationValue.getIntValues() : null;
				IAppParameterValue appParameterAvailabilityDefaultValue = manager.getAppParameterValue(
						Integer.valueOf(28),
						availabilityCheckDocumentDefinitionId, clientPartyRoleId
				);
				Integer availabilityDefaultValueParamValue = this.getParamValueAsInt((AppParameterValue)
						appParameterAvailabilityDefaultValue);
				IAppParameterValue appParameterAvailabilityQuantityDefualtValue = manager.getAppParameterValue
						(Integer.valueOf(29),
						availabilityCheckDocumentDefinitionId, referenceData);
				Integer availabilityQuantityDefaultValueParamValue = this.getParamValueAsInt
						((AppParameterValue) appParameterAvailabilityQuantityDefualtValue);
				// All of these flags require a new document outside survey mode. Only the survey
				// flags enable defaults in survey mode.
				boolean readPresenceDefaultsFromLastAvailableCheckDocument = isNew && !readDefaultsFromSurvey &&
						availabilityDefaultValueParamValue != null &&
								(availabilityDefaultValueParamValue.equals(-2928) ||
										availabilityDefaultValueParamValue.equals(-2929));
				boolean readStateDefaultsFromLastAvailableCheckDocument = isNew && !readDefaultsFromSurvey &&
						availabilityQuantityDefaultValueParamValue != null &&
								(availabilityQuantityDefaultValueParamValue.equals(-2932) ||
										availabilityQuantityDefaultValueParamValue.equals(-2933));
				boolean readDefaultsFromLastAvailableCheckDocument = readPresenceDefaultsFromLastAvailableCheckDocument
						|| readStateDefaultsFromLastAvailableCheckDocument;
				boolean setAvailabilityDefualtValue = isNew && !readDefaultsFromSurvey &&
						availabilityDefaultValueParamValue != null &&
								!availabilityDefaultValueParamValue.equals(-2925);
				boolean setAvailabilityQuantityDefualtValue = isNew && !readDefaultsFromSurvey &&
						availabilityQuantityDefaultValueParamValue != null &&
								!availabilityQuantityDefaultValueParamValue.equals(-2931);
				boolean setDefaults = setAvailabilityDefualtValue || setAvailabilityQuantityDefualtValue ||
						readStateDefaultsFromSurvey || readPresenceDefaultsFromSurvey;
				// Remains null unless a last-document default was requested. The row helpers
				// accept a null map.
				Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument = null;

				if (readDefaultsFromLastAvailableCheckDocument)
				{
					defaultsFromLastDocument = this.readDefaultsFromLastAvailableCheckDocument(defaultedDocument,
							currentDocumentDefinition, availabilityCheckDocumentDefinitionId,
							availabilityDefaultValueParamValue, availabilityQuantityDefaultValueParamValue,
							readPresenceDefaultsFromLastAvailableCheckDocument,
							readStateDefaultsFromLastAvailableCheckDocument, defaultsFromLastDocument);
				}

				IAppParameterValue appParameterQuantityAvailabilityDefaultValueScope = manager.getAppParameterValue(Integer.valueOf(30), availabilityCheckDocumentDefinitionId, referenceData);
				Integer availabilityDefaultValueScopeParamValue = this.getParamValueAsInt((AppParameterValue) appParameterQuantityAvailabilityDefaultValueScope);
				if (setDefaults)
				{
					IAppParameterValue appParameterReserveAvailabilityDefaultValue = manager.getAppParameterValue(Integer.valueOf(33), availabilityCheckDocumentDefinitionId, defaultedDocument);
					Integer reserveAvailabilityDefaultValueParamValue = this.getParamValueAsInt((AppParameterValue) appParameterReserveAvailabilityDefaultValue);
					boolean onlyProductsFromTheScope = this.onlyProductsFromTheScope(defaultedDocument);
					SparseArray<BigDecimal> presenceFromSurveys = null;
					SparseArray<BigDecimal> stateFromSurveys = null;
					if (readDefaultsFromSurvey)
					{
						SurveySectionEntryRepository surveySectionEntryRepository = new SurveySectionEntryRepository(null);
						if (attributeIdForPresence != null)
						{
							presenceFromSurveys = surveySectionEntryRepository.getAnswersFromSurveys(attributeIdForPresence, defaultedDocument, true);
						}

						if (attributeIdForState != null)
						{
							stateFromSurveys = surveySectionEntryRepository.getAnswersFromSurveys(attributeIdForState, defaultedDocument, false);
						}
					}

					this.setupColumnIndexes(table);

					while (iterator.hasNext())
					{
						DataRow row = iterator.next();
						Integer productCatalogEntryId = row.getValueAsInt(this._productCatalogEntryIdColumnIndex);
						Integer productId = row.getValueAsInt(this._productIdColumnIndex);
						BigDecimal productQuantity = null;
						Boolean productAvailability = null;

						if (presenceFromSurveys != null)
						{
							BigDecimal valueFromSurvey = presenceFromSurveys.get(productId);
							if (valueFromSurvey != null)
							{
								// A survey answer above zero means available. Zero or negative
								// means not available.
								productAvailability = valueFromSurvey.compareTo(BigDecimal.ZERO) > 0;
								row.setValue(this._availabilityColumnIndex, productAvailability ? 1 : 0);

								if (availabilityCorelation != null)
								{
									if (productAvailability)
									{
										if (availabilityCorelation.contains(-2948))
										{
											// The quantity column is AvailabilityQuantity on the
											// basic document and Quantity otherwise.
											row.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", BigDecimal.ONE);
											productQuantity = BigDecimal.ONE;
										}
									}
									else
									{
										if (availabilityCorelation.contains(-2947))
										{
											row.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", BigDecimal.ZERO);
											productQuantity = BigDecimal.ZERO;
										}
									}
								}
							}
						}
						else if (setAvailabilityDefualtValue)
						{
							productAvailability = this.setupAvaialbilityDefaultValueForRow(currentDocumentDefinition,
									availabilityCheckDocumentDefinitionId, manager, availabilityDefaultValueParamValue,
									defaultsFromLastDocument, availabilityDefaultValueScopeParamValue,
									row, reserveAvailabilityDefaultValueParamValue, onlyProductsFromTheScope);
						}

						// The survey quantity is applied after the survey presence. Through the
						// correlation it can overwrite the availability set just above.
						if (stateFromSurveys != null)
						{
							BigDecimal valueFromSurvey = stateFromSurveys.get(productId);

							if (valueFromSurvey != null)
							{
								productQuantity = valueFromSurvey;
								row.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", productQuantity);

								if (availabilityCorelation != null)
								{
									// Only quantities strictly above this threshold mark the
									// product available. Zero and anything at or below it can mark
									// it unavailable.
									BigDecimal conditionAvailability = BigDecimal.valueOf(9.99999993922529e-09);
									if (productQuantity.compareTo(conditionAvailability) > 0)
									{
										if (availabilityCorelation.contains(-2946))
										{
											row.setValue(this._availabilityColumnIndex, 1);
											productAvailability = true;
										}
									}
									else
									{
										if (availabilityCorelation.contains(-2947))
										{
											row.setValue(this._availabilityColumnIndex, 0);
											productAvailability = false;
										}
									}
								}
							}
						}
						else if (setAvailabilityQuantityDefualtValue)
						{
							productQuantity = this.setupAvaialbilityQuantityDefaultValueForRow(currentDocumentDefinition,
									availabilityCheckDocumentDefinitionId, manager, availabilityQuantityDefaultValueParamValue,
									defaultsFromLastDocument, availabilityDefaultValueScopeParamValue,
									row, isRepositoryForBasicDocument, onlyProductsFromTheScope);
						}

						// The inspected indicator is set on every visited row, including rows that
						// received no default.
						this.setupInspectedRowIndicator(isRepositoryForBasicDocument, row, productAvailability != null, productQuantity != null);
						// Rows with neither availability nor quantity are not registered on the
						// document.
						if (productAvailability == null && productQuantity == null) {
							continue;
						}

						defaultedDocument.addProductWithDefaultValue(productCatalogEntryId, productAvailability, productQuantity);
					}
				}
			}
		}
	}
}
