/*
 * Checks whether a document would push a client over its credit limit and, depending on the
 * document's control method, warns the user or blocks the document. checkCreditLimit resets the
 * block flag and calls verifyCreditLimit, which fills the limit and excess fields. It then shows a
 * dialog, and the caller reads the outcome through isBlockDocumentDone afterwards, so the two
 * calls must run in that order on the same instance. The excess is the receivables inventory state
 * plus the other documents' value plus the current document's value, minus a limit read from a
 * party-role attribute. Repositories are created on first use and kept for later calls.
 */
package mobile.touch.service;

import android.content.Context;

import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.modalDialogs.ModalDialog;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.inventory.InventoryRepository;

public class DocumentCreditLimitService {

    /**
     * Both message templates take two %s arguments, limit first and excess second, which is the
     * order used when they are formatted below.
     */
    private static final String BlockTextMessage = Dictionary.getInstance().translate("e7e5bc5f-3844-4b03-9c37-27662e3a40a1", "Limit kredytowy klienta wynosi %s. Wprowadzenie dokumentu spowoduje przekroczenie dostępnego limitu kredytowego o %s. Kontynuacja nie jest możliwa.", ContextType.UserMessage);
    private static final String InfoDialogTitle = Dictionary.getInstance().translate("5dd6b234-4e44-4ccb-b7e2-9f8cab93f79d", "Informacja", ContextType.UserMessage);
    private static final String OK_BUTTON = Dictionary.getInstance().translate("c827557a-66fc-4dc6-96a1-00feecb2742c", "OK", ContextType.UserMessage);
    private static final String WarningTextMessage = Dictionary.getInstance().translate("0b28f2d9-cc62-4f75-a634-983a335da270", "Limit kredytowy klienta wynosi %s. Wprowadzenie dokumentu spowoduje przekroczenie dostępnego limitu kredytowego o %s. Czy chcesz kontynuować mimo to?", ContextType.UserMessage);

    private InventoryRepository _inventoryRepository;
    private DocumentRepository _documentRepository;
    /**
     * Written by verifyCreditLimit and read by checkCreditLimit, so these hold the figures of the
     * most recent check only.
     */
    private BigDecimal _limitValue;
    private BigDecimal _exceededValue;
    /**
     * The outcome callers read after checkCreditLimit; true means the document must not proceed.
     */
    private boolean _blockDocumentDone;

    public void checkCreditLimit(Document currentDocument, Context activity) throws Exception
    {
        // Reset first so a block from an earlier document does not carry over when this one is
        // within its limit.
        _blockDocumentDone = false;

        if(verifyCreditLimit(currentDocument))
        {
            String limitValue = RoundUtils.roundValueToText(_limitValue);
            String exceededValue = RoundUtils.roundValueToText(_exceededValue);

            int methodControl = currentDocument.getCheckingCreditLimitControlMethod();

            // -3322: warn and let the user decide, -3323: block the document
            if (methodControl == -3322)
            {
                ModalDialog m = new ModalDialog();
                String message = String.format(WarningTextMessage, limitValue, exceededValue);
                // Declining the confirmation blocks the document; with a null activity no dialog
                // is shown and the document is not blocked.
                if (activity != null && !m.showConfirmDialog(activity, message))
                    _blockDocumentDone = true;
            }
            else if (methodControl == -3323)
            {
                MessageDialog m = new MessageDialog();
                if (activity != null)
                {
                    String message = String.format(BlockTextMessage, limitValue, exceededValue);
                    m.createDialog(activity, InfoDialogTitle, message);
                    m.setCancelButtonText(OK_BUTTON);
                    m.setCancelButtonStyle(ButtonStyle.Blue);
                    m.showModalDialog();
                }
                // Set outside the activity check, so this method blocks even when no dialog could
                // be shown; any other method value neither warns nor blocks.
                _blockDocumentDone = true;
            }
        }
    }

    public boolean isBlockDocumentDone()
    {
        return _blockDocumentDone;
    }

    private BigDecimal calculateOtherDocumentSumValue(Document currentDocument, boolean isCalculateNetto, Integer partyRoleId) throws Exception
    {
        BigDecimal result = BigDecimal.valueOf(0);

        DocumentDefinition documentDefinition = currentDocument.getDocumentDefinition();

        if(_documentRepository == null)
        {
            // Created lazily on the first check and reused by later checks on this instance.
            _documentRepository = (DocumentRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
        }

        // Passes the current document's id together with its definition's stereotype and inventory
        // type, and the same net/gross choice used for the other two parts of the total.
        BigDecimal value = _documentRepository.getDocumentsValue(currentDocument.getDocumentId(), documentDefinition.getDocumentStereotypeId(),
                                                                 documentDefinition.getInventoryTypeId(), isCalculateNetto, partyRoleId);

        // A null from the repository counts as zero so the addition in verifyCreditLimit never
        // sees null.
        if(value != null)
            result = value;

        return result;
    }

    private BigDecimal getCurrentDocumentValue(Document currentDocument, boolean isCalculateNetto)
    {
        BigDecimal result = BigDecimal.valueOf(0);

        DocumentDefinition documentDefinition = currentDocument.getDocumentDefinition();
        DocumentStereotype stereotype = documentDefinition.getDocumentStereotype();

        // Stereotypes not listed here contribute zero to the total.
        switch (stereotype)
        {
            case BasicDocument:
                // Basic documents count their value after discount, while the other listed
                // stereotypes use the plain net or gross value.
                if(isCalculateNetto) result = currentDocument.getNetValueAfterDiscount(); else result = currentDocument.getGrossValueAfterDiscount();
                break;
            case PriceReduction:
            case AmountDocument:
            case SettlementDocument:
                if(isCalculateNetto) result = currentDocument.getNetValue(); else result = currentDocument.getGrossValue();
                break;
            default:
                break;
        }

        return result;
    }

    private BigDecimal getValueFromMagazine(Integer inventoryTypeId, Document document) throws Exception
    {
        BigDecimal result = BigDecimal.valueOf(0);
        if(_inventoryRepository == null)
        {
            _inventoryRepository = new InventoryRepository();
        }
        BigDecimal value = _inventoryRepository.getValueInventoryState(inventoryTypeId, EntityType.Party.getValue(), document.getClientPartySummaryId(), true, document.getDocumentId());
        if(value != null)
            result = value;

        return result;
    }

    private boolean verifyCreditLimit(Document currentDocument) throws Exception
    {
        boolean result = false;

        Integer attributeStoresLimit = currentDocument.getCheckingCreditLimitAttributeStoresLimit();
        Integer partyRoleId = currentDocument.getClientPartySummaryId();

        // Both figures are reset on every call; if the attribute or its value is missing, the
        // limit stays zero and any positive total counts as an excess.
        _limitValue =  BigDecimal.valueOf(0);
        _exceededValue =  BigDecimal.valueOf(0);

        if(attributeStoresLimit != null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
            Object val = attributeValueRepository.findAttributeValue(attributeStoresLimit, EntityType.PartyRole.getValue(), partyRoleId);

            if (val != null)
                _limitValue = ValueFormatter.getBigDecimal(val);
        }

        Integer inventoryTypeId = currentDocument.getCheckingCreditLimitMagazineReceivables();

        // Net values are used unless the inventory type is found and is not priced net, in which
        // case gross values are used throughout.
        boolean isCalculateNetto = true;
        InventoryType inventoryType = InventoryType.find(inventoryTypeId);

        if ((inventoryType != null) && (!inventoryType.getIsNetPrice()))
            isCalculateNetto = false;

        BigDecimal magazineValue = getValueFromMagazine(inventoryTypeId, currentDocument);
        BigDecimal currentDocumentValue = getCurrentDocumentValue(currentDocument, isCalculateNetto);
        BigDecimal otherDocumentValue = calculateOtherDocumentSumValue(currentDocument, isCalculateNetto, partyRoleId);

        // Example: limit 1000, inventory state 600, other documents 300, current document 200 give
        // a sum of 1100 and an excess of 100.
        BigDecimal sum = magazineValue.add(otherDocumentValue).add(currentDocumentValue);
        _exceededValue = sum.subtract(_limitValue);

        // Only a strictly positive excess triggers the check, so a total exactly equal to the
        // limit passes.
        if(_exceededValue.signum() > 0)
            result = true;

        return result;
    }

}
