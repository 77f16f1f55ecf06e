package mobile.touch.repository.document;

import zallatia.common.entity.EntityData;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityDocumentTwoStateCheckScope;

public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
    //#region Private members

    private int _availabilityQuantityPrecisionColumnIndex2;
    private int _availabilityUnitIdColumnIndex2;
    private int _pricePrecisionColumnIndex2;
    private int _productCatalogEntryIdColumnIndex2;
    private int _quantityColumnIndex;
    private int _quantityPrecisionColumnIndex2;
    private int _unitIdColumnIndex2;
    private int _wasInspectedFilterColumnIndex;

    //#endregion

    //#region Private methods

    /**
     * Ustawiamy wskazanie pozycji jako wprowadzonej lub jako wprowadzonej i pominiętej (dla dokumentu podstawowego).
     * Na tym etapie uznajemy pozycję za sprawdzoną, tzn. wprowadzoną, jeżeli wypełniłem ilość lub jeżeli wypełniłem stan lub pominąłem.
     */
    private void setupInspectedRowIndicator(boolean isRepositoryForBasicDocument, DataRow dataRow, boolean isAvailabilitySetted, boolean isAvailabilityQuantitySetted)
            throws Exception
    {
        /*
            DOKUMENT PODSTAWOWY:
            TB - WYPEŁNIONY LUB POMINIĘTY, ILOSC - PUSTA
                WASINSPECTED = 2, WASINSPECTEDFILTER = 0
            TB - WYPEŁNIONY LUB POMINIĘTY, ILOSC - WYPEŁNIONA
                WASINSPECTED = 3, WASINSPECTEDFILTER = 1
            TB - PUSTY, ILOSC - WYPEŁNIONA
                WASINSPECTED = 1, WASINSPECTEDFILTER = 1
            TB - PUSTY, ILOSC - PUSTA
                WASINSPECTED = 0, WASINSPECTEDFILTER = 0

        DOKUMENT TB:
            TB - WYPEŁNIONY LUB POMINIĘTY
                WASINSPECTED = 1
            TB - PUSTY
                WASINSPECTED = 0
        */

        Integer wasInspectedValue = null;
        Integer wasInspectedFilterValue = null;

        if (isRepositoryForBasicDocument)
        {
            Object quantityValueObject = dataRow.getValueAsObject(this._quantityColumnIndex);
            // Any non-null value counts as entered, including zero.
            boolean isQuantitySetted = (quantityValueObject != null);

            // Availability counts as set when its quantity is entered or it was skipped.
            // WasInspected works as bit flags, 1 for quantity and 2 for availability, so both
            // together give 3.
            if ((isAvailabilityQuantitySetted || isAvailabilitySetted) && isQuantitySetted)
            {
                wasInspectedValue = 3;
                // The filter value follows only the quantity, so rows with only availability
                // filled stay at 0 here.
                wasInspectedFilterValue = 1;
            }
            else if ((isAvailabilityQuantitySetted || isAvailabilitySetted) && !isQuantitySetted)
            {
                wasInspectedValue = 2;
                wasInspectedFilterValue = 0;
            }
            else if (!isAvailabilityQuantitySetted && !isAvailabilitySetted  && isQuantitySetted)
            {
                wasInspectedValue = 1;
                wasInspectedFilterValue = 1;
            }
            else
            {
                wasInspectedValue = 0;
                wasInspectedFilterValue = 0;
            }

            // The filter column is written only for a basic document. For other documents it is
            // left as it was.
            dataRow.setValue(this._wasInspectedFilterColumnIndex, wasInspectedFilterValue);
        }
        else
        {
            /* W dokumencie TB jeżeli wypełniono lub pominięto TB to oznaczamy pozycję jako wprowadzoną */
            wasInspectedValue = (isAvailabilityQuantitySetted || isAvailabilitySetted ? 1 : 0);
        }

        dataRow.setValue(this._wasInspectedColumnIndex, wasInspectedValue);
    }

    /**
     * Metoda w celu przypisania precyzji ilości (0, 2, 3).
     *
     * @param document Dokument.
     * @param dataTable Dane dla listy produktów w dokumencie.
     */
    private void setupQuantityPrecision(Document document, DataTable dataTable)
            throws Exception
    {
        DocumentDefinition documentDefinition = document.getDocumentDefinition();
        DataRowCollection dataRowCollection = dataTable.getRows();
        createIndexesForDataTable(dataRowCollection);

        if (documentDefinition.isValueMeasure())
        {
            /* W przypadku definicji typu wartościowego, precyzja ilości jest zawsze równa 2. */
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();

                dataRow.setValue(this._quantityPrecisionColumnIndex2, 2);
            }

            // A value-measure definition ends here. Divisible units are never looked up, so the
            // precision stays 2 for every row.
            return;
        }
        else if (documentDefinition.isPriceAndQuantityMeasure())
        {
            /* W przypadku definicji typu wartościowo-ilościowego, precyzja ceny jest zawsze równa 2. */
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();

                // The price-and-quantity branch does not return. Quantity precision is still
                // derived from divisible units below.
                dataRow.setValue(this._pricePrecisionColumnIndex2, 2);
            }
        }

        Integer productCatalogId = document.getProductCatalogId();

        Integer divisibilityMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
        Integer availabilityDivisibilityMarkerDefinitionId = null;

        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument) document;
            AvailabilityCheckDocument relatedAvailabilityDocument = basicDocument.getRelatedAvailabilityCheckDocument();

            if (relatedAvailabilityDocument != null)
            {
                DocumentDefinition availabilityDocumentDefinition = relatedAvailabilityDocument.getDocumentDefinition();
                // The availability marker only comes from a basic document that has a related
                // availability check document. In every other case it stays null.
                availabilityDivisibilityMarkerDefinitionId = availabilityDocumentDefinition.getDivisibilityUnitMarkerDefinitionId();
            }
        }

        if ((divisibilityMarkerDefinitionId != null) || (availabilityDivisibilityMarkerDefinitionId != null))
        {
            ProductUnitRepository productUnitRepository = new ProductUnitRepository();

            // Each map is fetched only when its marker definition is set. A null or empty map
            // turns its part of the loop off.
            Map<Integer, List<Integer>> divisibleUnits = (divisibilityMarkerDefinitionId == null ? null : productUnitRepository.getDivisibleUnitsByMarkerDefinition(divisibilityMarkerDefinitionId, productCatalogId));
            Map<Integer, List<Integer>> availabilityDivisibleUnits =
                    (availabilityDivisibilityMarkerDefinitionId == null
                        ? null
                        : productUnitRepository.getDivisibleUnitsByMarkerDefinition(availabilityDivisibilityMarkerDefinitionId, productCatalogId));

            boolean isDivisibleUnitsAvailable = ((divisibleUnits != null) && (!divisibleUnits.isEmpty()));
            boolean isAvailabilityDivisableUnitsAvailable = ((availabilityDivisibleUnits != null) && (!availabilityDivisibleUnits.isEmpty()));

            if (isDivisibleUnitsAvailable || isAvailabilityDivisableUnitsAvailable)
            {
                Iterator<DataRow> iterator = dataRowCollection.fullIterator();

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();
                    Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex2);

                    if (isDivisibleUnitsAvailable)
                    {
                        Integer unitId = dataRow.getValueAsInt(this._unitIdColumnIndex2);

                        // Rows without a unit keep their current quantity precision.
                        if (unitId != null)
                        {
                            List<Integer> productDivisibleUnits = divisibleUnits.get(productCatalogEntryId);
                            // Precision is 3 when the row's unit is listed as divisible for its
                            // catalog entry, and 0 otherwise. For example, unit 5 with the entry's
                            // list [5, 7] gives 3, and unit 6 gives 0.
                            Integer quantityPrecision = ((productDivisibleUnits != null) && productDivisibleUnits.contains(unitId)) ? 3 : 0;

                            dataRow.setValue(this._quantityPrecisionColumnIndex2, quantityPrecision);
                        }
                    }

                    // Rows without an AvailabilityUnitId column are skipped, so their availability
                    // precision is not changed.
                    if (isAvailabilityDivisableUnitsAvailable && dataRow.containsColumn("AvailabilityUnitId"))
                    {
                        Integer availabilityUnitId = dataRow.getValueAsInt(this._availabilityUnitIdColumnIndex2);

                        if (availabilityUnitId != null)
                        {
                            List<Integer> productDivisibleUnits = availabilityDivisibleUnits.get(productCatalogEntryId);
                            Integer quantityPrecision = ((productDivisibleUnits != null) && productDivisibleUnits.contains(availabilityUnitId)) ? 3 : 0;

                            dataRow.setValue(this._availabilityQuantityPrecisionColumnIndex2, quantityPrecision);
                        }
                    }
                }
            }
        }
    }

    /**
     * Metoda ustawia wartość dla szybkiego sprwdzenia dostępności.
     *
     * @param entityData Obiekt encji.
     * @param document Dokument.
     * @param dataTable Dane listy pozycji.
     */
    private void setupTwoStateCheck(EntityData entityData, Document document, DataTable dataTable)
            throws Exception
    {
        boolean hasContext = this.isDocument();
        DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);

        Integer availabilityCheckDocumentDefinitionId = null;

        // In a document context the availability definition is taken from the definition's link.
        // Otherwise the document is itself the availability check, so its own definition id is
        // used.
        if (hasContext)
        {
            availabilityCheckDocumentDefinitionId = documentDefinition.getAvailabilityDocumentDefinitionId();
        }
        else
        {
            availabilityCheckDocumentDefinitionId = document.getDocumentDefinitionId();
        }

        if (availabilityCheckDocumentDefinitionId != null)
        {
            boolean isTwoStateCheck = document.isAvailabilityDocumentTwoStateCheck();

            if (isTwoStateCheck)
            {
                DataColumnCollection dataColumnCollection = dataTable.getColumns();
                DataColumn dataColumn = dataColumnCollection.get("IsListing");
                int isListingColumnIndex = ((dataColumn == null) ? -1 : dataColumn.getIndex());
                dataColumn = dataColumnCollection.get("TwoStateAvailabilityCheck");
                int twoStateAvailabilityCheckColumnIndex = ((dataColumn == null) ? -1 : dataColumn.getIndex());

                // With the AllProducts scope every row gets 1. Any other scope limits the
                // two-state check to listed products.
                boolean isAllowedForAll = ((document.getAvailabilityDocumentTwoStateCheckScope()) == AvailabilityDocumentTwoStateCheckScope.AllProducts);

                DataRowCollection dataRowCollection = dataTable.getRows();
                Iterator<DataRow> iterator = dataRowCollection.fullIterator();

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();
                    int value = 1;

                    if (!isAllowedForAll)
                    {
                        Boolean isListing = dataRow.getValueAsBoolean(isListingColumnIndex);

                        // A null IsListing is treated like false and gives 0.
                        if ((isListing != null) && isListing)
                        {
                            value = 1;
                        }
                        else
                        {
                            value = 0;
                        }
                    }

                    dataRow.setValue(twoStateAvailabilityCheckColumnIndex, value);
                }
            }
        }
    }

    /**
     * Metoda w celu aktualizacji wartości wyrażenia sql.
     */
    private boolean updateColumnValue(StringBuilder columnUpdateValueSql, boolean caseBegin, String entryAcyncAlias, boolean isTmpTableCreated, boolean addedInBackOffice)
    {
        // The first call opens the CASE WHEN, and later calls join their condition with OR. The
        // caller must pass back the returned flag and close the expression itself.
        if (!caseBegin)
        {
            caseBegin = true;

            columnUpdateValueSql.append("CASE WHEN ");
        }
        else
        {
            columnUpdateValueSql.append(" OR ");
        }

        columnUpdateValueSql.append(" ( ");
        columnUpdateValueSql.append(entryAcyncAlias);
        columnUpdateValueSql.append(".ProductScopeId IS NOT NULL");
        // IsPlanned is compared only when the temporary table exists. For example, alias "e" with
        // addedInBackOffice set appends " ( e.ProductScopeId IS NOT NULL AND e.IsPlanned = 1 ) ".
        if (isTmpTableCreated)
        {
            columnUpdateValueSql.append(" AND ");
            columnUpdateValueSql.append(entryAcyncAlias);
            columnUpdateValueSql.append(".IsPlanned = ");
            columnUpdateValueSql.append(addedInBackOffice ? "1" : "0");
        }
        columnUpdateValueSql.append(" ) ");

        // This is always true after a call, so it tells the caller that the CASE has been opened.
        return caseBegin;
    }

    /**
     * Metoda w celu aktualizacji wartości wyrażenia sql.
     */
    private boolean updateIsCompliantBaseColumnValue(StringBuilder columnUpdateValueSql, boolean caseBegin, String entryAcyncAlias)
    {
        // This works the same way as updateColumnValue: the first condition opens the CASE WHEN
        // and the rest are joined with OR.
        if (!caseBegin)
        {
            caseBegin = true;

            columnUpdateValueSql.append("CASE WHEN ");
        }
        else
        {
            columnUpdateValueSql.append(" OR ");
        }

        // IFNULL makes an entry with no IsCompliant value count as not compliant.
        columnUpdateValueSql.append("IFNULL(");
        columnUpdateValueSql.append(entryAcyncAlias);
        columnUpdateValueSql.append(".IsCompliant, 0) = 1");

        return caseBegin;
    }

    //#endregion
}
