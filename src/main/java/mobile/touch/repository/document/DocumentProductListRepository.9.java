package mobile.touch.repository.document;

import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataRow;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.service.UnitCalculator;

public class DocumentProductListRepository
        extends BaseDocumentProductListRepository
{

    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$document$DocumentDetailLevel;

    /**
     * This is translated once, when the class is loaded, so the dictionary must be usable by then.
     */
    private final static String InvalidAuditedDocumentConfigurationTitle = Dictionary
            .getInstance().translate("82eb5e41-8bc0-49fd-a67d-1481a5379a96", "Błędna konfiguracja badania w trybie kontroli!",
                    ContextType.Error);

    private int _productCatalogEntryIdColumnIndex;

    private int _availabilityCheckDocumentLineIdColumnIndex;

    private int _batchIdColumnIndex;

    private int _serialNumberColumnIndex;

    private int _availabilityColumnIndex;

    private int _auditedAvailabilityColumnIndex;

    private int _auditedQuantityInPseudounitsColumnIndex;

    private int _auditedQuantityColumnIndex;

    private int _auditedAvailabilityCheckDocumentLineIdIndex;

    private int _auditedUnitIdColumnIndex;

    private Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> readDefaultsFromLastAvailableCheckDocument(
            Document document, 
            DocumentDefinition documentDefinition, 
            Integer availabilityCheckDocumentDefinitionId, 
            Integer availabilityDefaultValueParamValue,
            Integer availabilityQuantityDefaultValueParamValue,
            boolean readPresenceDefaultsFromLastAvailableCheckDocument,
            boolean readStateDefaultsFromLastAvailableCheckDocument,
            Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument) throws Exception
    {
        Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> result = defaultsFromLastDocument;

        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

        // Parameter 32: time period type used when looking up the last document
        IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
                Integer.valueOf(32),
                availabilityCheckDocumentDefinitionId, document.getClientPartyRoleId());

        Integer timePeriodTypeId = null;

        if (appParameterValue != null && appParameterValue.hasValue())
        {
            // A non-numeric parameter value throws NumberFormatException here.
            timePeriodTypeId = Integer.valueOf(appParameterValue.getValue());
        }

        DocumentRepository documentRepository = (DocumentRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.Document.getValue());

        Integer customerPartyRoleId = document.getClientPartySummaryId();
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        Integer productCatalogId = document.getProductCatalogId();
        Integer concernsEntityId =  document.getConcernsEntityId();
        Integer concernsEntityElementId =  document.getConcernsEntityElementId();

        // -2929: restrict the lookup to documents of the current user
        Integer lastOtherDocumentId = (readPresenceDefaultsFromLastAvailableCheckDocument == true) ?
                documentRepository.getLastDocumentId(customerPartyRoleId, 
                        (availabilityDefaultValueParamValue != null && availabilityDefaultValueParamValue.equals(Integer.valueOf(-2929)) ? userId : null),
                        timePeriodTypeId, availabilityCheckDocumentDefinitionId, productCatalogId, concernsEntityId, concernsEntityElementId) : null;

        Integer lastOtherDocumentId2 = (readStateDefaultsFromLastAvailableCheckDocument == true) ?
                documentRepository.getLastDocumentId(customerPartyRoleId, 
                        (availabilityQuantityDefaultValueParamValue != null && availabilityDefaultValueParamValue.equals(Integer.valueOf(-2929)) ? userId : null),
                        timePeriodTypeId, availabilityCheckDocumentDefinitionId, productCatalogId, concernsEntityId, concernsEntityElementId) : null;

        // One found document is enough; both ids are passed and either may be null.
        if (lastOtherDocumentId != null || lastOtherDocumentId2 != null)
        {
            result = documentRepository.loadAvailabilityCheckResult(lastOtherDocumentId, lastOtherDocumentId2,
                    documentDefinition.allowProductMultiplication(), documentDefinition.getDocumentDetailLevel(), null);
        }
        else {
            // When no earlier document was found, the caller's map is returned unchanged.
            result = defaultsFromLastDocument;
        }

        return result;
    }

    private BigDecimal roundTargetAvailabilityIfNeeded(Integer displayScaleType, BigDecimal v)
    {
        BigDecimal result = v;

        if (displayScaleType != null && v != null)
        {
            // Precision 0 means whole numbers
            if (displayScaleType.equals(0))
            {
                // DOWN truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2. Other scale
                // types, and null inputs, return the value unchanged.
                result = v.setScale(0, RoundingMode.DOWN);
            }
        }

        return result;
    }

    //region Audit Mode

    private void setupAuditedAvailabilityCheckDoucmentColumns(DataRow dataRow,
                                                              Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromAuditedDocument, 
                                                              Map<Integer, Integer> auditedLinesIds) throws Exception
    {
        Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
        // The key's second part is the Integer 0. Pair compares with equals, so this matches only
        // keys whose second part is also the Integer 0, the same placeholder used for
        // product-level rows in setupAvaialbilityDefaultValueForRow. Audit mode accepts only the
        // Product detail level, so no other second part is expected here.
        Pair<Integer, Integer> primaryKey = Pair.create(productCatalogEntryId, 0);

        Pair<Boolean, Pair<BigDecimal, Integer>> dataFromAuditedDocument = defaultsFromAuditedDocument.get(primaryKey);

        if (dataFromAuditedDocument != null)
        {
            Pair<BigDecimal, Integer> unitQuantityAndId = dataFromAuditedDocument.second;
            
            Boolean availabilityFromAuditedDoc = dataFromAuditedDocument.first;

            // A null availability gets its own code, separate from the true and false codes.
            if (availabilityFromAuditedDoc != null)
            {

                if (availabilityFromAuditedDoc == true)
                {
                    dataRow.setValue(_auditedAvailabilityColumnIndex, Integer.valueOf(1704));
                }
                else {
                    dataRow.setValue(_auditedAvailabilityColumnIndex, Integer.valueOf(1705));
                }
            }
            else {
                dataRow.setValue(_auditedAvailabilityColumnIndex, Integer.valueOf(1724));
            }

            // The pseudo-unit quantity is copied as-is and may be null. The real quantity below is
            // written only when both the quantity and a multiplier exist, so the real-quantity
            // column can stay unset.
            dataRow.setValue(_auditedQuantityInPseudounitsColumnIndex, unitQuantityAndId.first);

            BigDecimal quantityFromAuditedDoc = unitQuantityAndId.first;

            if (quantityFromAuditedDoc != null)
            {
                String multiplierValue = dataRow.getValueAsString("Multiplier");

                if (multiplierValue != null)
                {
                    // A non-numeric Multiplier string throws NumberFormatException here.
                    BigDecimal multiplier = new BigDecimal(multiplierValue);

                    Integer unitMultiplicationModeId = dataRow.getValueAsInt("UnitMultiplicationModeId");
                    UnitMultiplicationMode unitMultiplicationMode = UnitMultiplicationMode.getType(unitMultiplicationModeId);

                    BigDecimal realQuantity = UnitCalculator.quanityFromPseudoQuantity(quantityFromAuditedDoc, multiplier,
                            unitMultiplicationMode);

                    dataRow.setValue(_auditedQuantityColumnIndex, realQuantity);
                }
            }

            dataRow.setValue(_auditedUnitIdColumnIndex, unitQuantityAndId.second);
        }

        // This runs for every row, even when the audited map has no entry for the product, so the
        // column may be set to null.
        dataRow.setValue(_auditedAvailabilityCheckDocumentLineIdIndex, auditedLinesIds.get(productCatalogEntryId));
    }

    private void setupAuditedValuesForAvailabilityCheckDocument(EntityData entityData, Document document, DataTable dataTable)
            throws Exception
    {
        boolean isRepositoryForBasicDocument = this.isDocument();

        DocumentDefinition documentDefinition = document.getDocumentDefinition();
        Integer availabilityCheckDocumentDefinitionId = document.getDocumentDefinitionId();

        // Parameter 52: availability check under control (audit mode)
        IAppParameterValue isUnderControlParam = AppParameterValueManager.getInstance().getAppParameterValue(
                Integer.valueOf(52), availabilityCheckDocumentDefinitionId, document);

        // Audit mode is on only when the parameter's value is exactly 1.
        boolean isUnderControl = isUnderControlParam.hasValue() && isUnderControlParam.getValueAsInt() == 1 ? true : false;

        // Only non-basic-document repositories load audited values, and only when an audited
        // document is linked.
        boolean readDefaultsFromAuditedAvailableCheckDocument = (isUnderControl && !isRepositoryForBasicDocument && document
                .getAuditedDocumentId() != null);

        Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromAuditedDocument = null;

        if (readDefaultsFromAuditedAvailableCheckDocument)
        {
            DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();

            Integer inventoryEntityId = document.getInventoryEntityId();
            Integer inventoryEntityElementId = document.getInventoryEntityElementId();

            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
            Integer userPartyId = partyRoleRepository.getPartyId(userId);

            boolean operatesAtUserState = (inventoryEntityId != null
                    && inventoryEntityId.intValue() == EntityType.Party.getValue() && inventoryEntityElementId != null && inventoryEntityElementId
                    .equals(userPartyId));

            // Audit mode needs product-level detail and must not count the user's own stock,
            // meaning the inventory entity is the user's Party. Any other setup stops loading with
            // a configuration error.
            if (documentDetailLevel != DocumentDetailLevel.Product || operatesAtUserState)
            {
                throw new LibraryException(InvalidAuditedDocumentConfigurationTitle, InvalidAuditedDocumentConfigurationMessage);
            }

            // This map must exist before the read call that receives it. It is read per product
            // when the audited columns are filled.
            Map<Integer, Integer> auditedLinesIds = new HashMap<Integer, Integer>();

            defaultsFromAuditedDocument = this.readDefaultsFromAuditedAvailableCheckDocument(document, documentDefinition, auditedLinesIds);

            boolean onlyProductsFromTheScope = this.onlyProductsFromTheScope(document);
            
            // Column indexes must be set before the row loop, because both the suggestion and the
            // audited-column helpers read them.
            this.setupColumnIndexes(dataTable);

            boolean controlEmployerVisibilityAnswerInAuditVisit = document.isControlEmployerVisibilityAnswerInAuditVisit();

            boolean isNewDocument = document.isNew();

            // Suggestion stays on unless parameter 288 has a value other than 1. With no
            // communication it stays on.
            boolean suggestAuditedValue = true;

            Integer communicationId = document.getCommunicationId();

            if (communicationId != null)
            {
                CommunicationRepository repo = new CommunicationRepository(null);
                Integer communicationDefinitionId = repo.getCommunicationDefinitionId(communicationId);
                Integer partyRoleId = document.getClientPartyRoleId();

                // Parameter 288: whether audited values are suggested within the communication
                IAppParameterValue param = AppParameterValueManager.getInstance().getAppParameterValue(
                        Integer.valueOf(288),
                        communicationDefinitionId, partyRoleId);

                if (param != null && param.hasValue())
                {
                    if (param.getValueAsInt() == 1)
                    {
                        suggestAuditedValue = true;
                    }
                    else {
                        suggestAuditedValue = false;
                    }
                }
            }

            Iterator<DataRow> iterator = dataTable.getRows().fullIterator();

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                
                // Suggestions are made only for new documents with the control flag set. The
                // audited columns below are filled for every row either way.
                if ((isNewDocument == true) && (controlEmployerVisibilityAnswerInAuditVisit == true))
                {
                    Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);

                    if (suggestAuditedValue)
                    {
                        // The scope value -2935 matches none of the scope cases, so every row
                        // counts as in scope. No reserve value is passed, so a row without an
                        // audited entry stays unfilled.
                        Boolean autoFilledAvailability = this.setupAvaialbilityDefaultValueForRow(documentDefinition,
                                availabilityCheckDocumentDefinitionId, null, -2929, defaultsFromAuditedDocument,
                                -2935, dataRow, null, onlyProductsFromTheScope);
                        
                        BigDecimal autoFilledAvailabilityQuantity = this.setupAvaialbilityQuantityDefaultValueForRow(documentDefinition, 
                                availabilityCheckDocumentDefinitionId, null, -2933,
                                defaultsFromAuditedDocument, -2935, dataRow, isRepositoryForBasicDocument, 
                                onlyProductsFromTheScope);
                        
                        // This gets two flags saying whether availability and quantity were each
                        // auto-filled.
                        this.setupInspectedRowIndicator(isRepositoryForBasicDocument, dataRow, autoFilledAvailability != null, 
                                autoFilledAvailabilityQuantity != null);

                        // A product is recorded only when at least one of the two values was
                        // filled.
                        if (autoFilledAvailability != null || autoFilledAvailabilityQuantity != null)
                        {
                            document.addProductWithDefaultValue(productCatalogEntryId, autoFilledAvailability, autoFilledAvailabilityQuantity);
                        }
                    }
                }

                this.setupAuditedAvailabilityCheckDoucmentColumns(dataRow, defaultsFromAuditedDocument, auditedLinesIds);
            }
        }
    }

    //endregion

    private Boolean setupAvaialbilityDefaultValueForRow(DocumentDefinition documentDefinition,
                                                     Integer availabilityCheckDocumentDefinitionId, 
                                                     AppParameterValueManager appParameterValueManager,
                                                     Integer availabilityDefaultValueParamValue, 
                                                     Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument,
                                                     Integer availabilityDefaultValueScopeParamValue,
                                                     DataRow dataRow,
                                                     Integer reserveAvailabilityDefaultValueParamValue,
                                                     boolean onlyProductsFromTheScope) throws Exception
    {
        Boolean defaultValueSetupped = null;
        Boolean autoFilledAvailability = null;
        boolean isValidRow = true;

        Integer isListing = dataRow.getValueAsInt(_isListingColumnIndex);
        Boolean isObligatory = dataRow.getValueAsBoolean("IsObligatory");

        // Scope of products the default value applies to
        switch (availabilityDefaultValueScopeParamValue)
        {
            case -3360:
                // A listed row is always in scope; an unlisted row needs the obligatory flag.
                if (isListing != null && isListing == 1)
                {
                    isValidRow = isListing != null && isListing == 1;
                }
                else {
                    isValidRow = (isObligatory != null && isObligatory == true);
                }
                
                break;

            case -3359:
                isValidRow = (isObligatory != null && isObligatory == true);

                break;

            case -2936:

                // When only scope products are shown, every row stays in scope; otherwise only
                // listed rows do.
                if (onlyProductsFromTheScope == false)
                {
                    isValidRow = isListing != null && isListing == 1;
                }

                break;
        }
        if (isValidRow == true)
        {
            // Unboxed as well, so this value must not be null either.
            switch (availabilityDefaultValueParamValue)
            {
                case -2926:

                    autoFilledAvailability = Boolean.FALSE;

                    break;

                case -2927:

                    autoFilledAvailability = Boolean.TRUE;

                    break;

                // Both values read the same map; they differ only in how the last document was
                // picked.
                case -2929:
                case -2928:

                    // Take the availability from the last document
                    if (defaultsFromLastDocument != null)
                    {
                        Integer productCatalogEntryId = dataRow.getValueAsInt(_productCatalogEntryIdColumnIndex);

                        Object secondPrimaryKeyFiled = null;

                        // A null multiplication flag counts as false, so the second key part ends
                        // up as 0.
                        if (documentDefinition.allowProductMultiplication() != null
                                && documentDefinition.allowProductMultiplication() == true)
                        {
                            // The table maps the detail level's ordinal to a case number; the
                            // detail level must not be null.
                            switch ($SWITCH_TABLE$mobile$touch$domain$entity$document$DocumentDetailLevel()[documentDefinition
                                    .getDocumentDetailLevel().ordinal()])
                            {
                                case 2:

                                    secondPrimaryKeyFiled = dataRow
                                            .getValueAsObject(_availabilityCheckDocumentLineIdColumnIndex);

                                    break;

                                case 3:

                                    secondPrimaryKeyFiled = dataRow.getValueAsObject(_batchIdColumnIndex);

                                    break;

                                case 4:

                                    secondPrimaryKeyFiled = dataRow.getValueAsObject(_serialNumberColumnIndex);

                                    break;

                                default:

                                    break;
                            }
                        }

                        // With no second key part, the Integer 0 is used so that product-level
                        // lookups build the same key as the audit lookup. Another zero type, such
                        // as 0L, would not be equal and would miss.
                        if (secondPrimaryKeyFiled == null)
                        {
                            secondPrimaryKeyFiled = 0;
                        }

                        Pair<Integer, Object> key = Pair.create(productCatalogEntryId, secondPrimaryKeyFiled);

                        Pair<Boolean, Pair<BigDecimal, Integer>> existingValue = defaultsFromLastDocument.get(key);

                        if (existingValue != null)
                        {
                            autoFilledAvailability = existingValue.first;
                        }
                    }

                    break;

                case -2930:

                    // Available when the inventory quantity is greater than zero
                    BigDecimal productInventoryNum = dataRow.getValueAsReal("InventoryQuantityInPseudoUnit");

                    // Null, zero or negative inventory gives FALSE rather than null, so the
                    // reserve default never applies in this case.
                    boolean productOnInventory = productInventoryNum != null
                            && productInventoryNum.compareTo(BigDecimal.ZERO) > 0;

                    autoFilledAvailability = productOnInventory;

                    break;

                default:

                    break;
            }

            // The reserve default applies only when the main rule produced nothing. Reserve values
            // not listed leave the row unfilled.
            if (autoFilledAvailability == null && reserveAvailabilityDefaultValueParamValue != null)
            {
                switch (reserveAvailabilityDefaultValueParamValue)
                {
                    case -2938:

                        autoFilledAvailability = Boolean.FALSE;

                        break;

                    case -2939:

                        autoFilledAvailability = Boolean.TRUE;

                        break;

                }
            }

            if (autoFilledAvailability != null)
            {
                defaultValueSetupped = autoFilledAvailability;
                // The column stores 1 or 0, not a Boolean.
                dataRow.setValue(_availabilityColumnIndex, autoFilledAvailability == true ? 1 : 0);
            }
        }

        // Null means the row was out of scope or nothing was filled. Callers treat a non-null
        // result as auto-filled.
        return defaultValueSetupped;

    }

}
