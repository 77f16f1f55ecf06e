package mobile.touch.domain.entity.consumerpromotion;

import android.content.Context;
import android.util.SparseArray;

import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.dialog.MessageDialog;

import java.math.BigDecimal;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;

/**
 * An instance is tied to the document passed to its constructor and keeps per-document caches and
 * the last cost-check figures in its fields.
 */
public class ConsumerPromotionSettlement
{
    /**
     * Each text below is resolved once, when the class initializes, by passing a key, a Polish
     * text and ContextType.UserMessage to the Dictionary singleton; all instances share the
     * results.
     */
    private static final String NoText = Dictionary.getInstance().translate("45161114-8511-4e88-be11-8055b89cf80c", "Nie", ContextType.UserMessage);

    private static final String YesText = Dictionary.getInstance().translate("16b69d28-c106-4ccf-ae0c-1de78f20ce60",
            "Tak", ContextType.UserMessage);

    private static final String DocumentCostText = Dictionary.getInstance().translate("6cd9e734-4b8f-40c1-8571-37a67c2e58d8",
            "Wartość dokumentu", ContextType.UserMessage);

    private static final String AvailableCostText = Dictionary.getInstance().translate("3fed4d7d-1a96-402d-aa21-f9f7fd653ab3",
            "Dostępny koszt", ContextType.UserMessage);

    private static final String DialogHeaderText = Dictionary.getInstance().translate("beaf0c8c-5e52-49b1-b5f4-b0fb393d63eb",
            "Rozliczenie kontraktu", ContextType.UserMessage);

    private static final String ErrorText = Dictionary.getInstance().translate("c61497ea-5af0-4879-b8bc-cb62cadb461d",
            "Proszę skorygować wprowadzony dokument.", ContextType.UserMessage);

    /**
     * ToMuchCostText opens every message built by generatePromotionSettlementDialogText, ahead of
     * the available cost and document value lines.
     */
    private static final String ToMuchCostText = Dictionary.getInstance().translate("b55f3cd9-c431-4554-bf65-150f473afee8",
            "Przekroczono maksymalny dostępny koszt.", ContextType.UserMessage);

    /**
     * SaveQuestionText closes a message when the verification mode is Warning, in all three
     * checks.
     */
    private static final String SaveQuestionText = Dictionary.getInstance().translate("189cb885-1141-4157-12ca-1205f02a4f95",
            "Czy zapisać dokument mimo to?", ContextType.UserMessage);

    /**
     * SaveBlockText closes a message when the verification mode is Lock, in all three checks.
     */
    private static final String SaveBlockText = Dictionary.getInstance().translate("282cb825-2191-2157-221a-2205f02a2f92",
            "Zapisanie dokumentu nie jest możliwe.", ContextType.UserMessage);

    /**
     * Used only as the closing text of createInformationDialog, whose buttons are YesText and
     * NoText.
     */
    private static final String InformationText = Dictionary.getInstance().translate("989cb885-0141-4157-a2ca-3205f02a4f95",
            "Czy chcesz kontynuować?", ContextType.UserMessage);

    private static final String BackText = Dictionary.getInstance().translate("2263e320-950f-460a-8dea-fa130dd11e39",
            "Wróć", ContextType.UserMessage);

    private static final String ValueText =
            Dictionary.getInstance().translate("21b69d28-1106-1ccf-ae0c-3de78f20ce70", "Wartość", ContextType.UserMessage);

    private static final String SettledValueText = Dictionary.getInstance().translate("12349d28-1106-1ccf-ae0c-1de78f20ce70",
            "Wartość rozliczona", ContextType.UserMessage);

    private static final String SettledQuantityText = Dictionary.getInstance().translate("22349d22-2106-22cf-ae0c-2de78f20ce10",
            "Ilość rozliczona", ContextType.UserMessage);

    private static final String ExceedanceText = Dictionary.getInstance().translate("77749d28-1206-11cf-1e0c-6de18f20ae10",
            "Przekroczenie", ContextType.UserMessage);

    /**
     * Header for the object cost message; the category name follows in square brackets, then one
     * line per exceeding product.
     */
    private static final String ObjectsSettlementInformationText = Dictionary.getInstance().translate(
            "11b69d28-c431-4554-bf65-150f473a1ee8", "Zapisanie dokumentu spowoduje przekroczenie wartości planowanej obiektów w ramach",
            ContextType.UserMessage);

    /**
     * Quantity counterpart of the header above, used by
     * checkConsumerPromotionObjectsQuantityExceeding.
     */
    private static final String ObjectsSettlementQuantityInformationText = Dictionary.getInstance().translate(
            "22b69d28-c431-4254-1f65-350f473a1ee8", "Zapisanie dokumentu spowoduje przekroczenie ilości planowanej obiektów w ramach",
            ContextType.UserMessage);

    private static final String QuantityText = Dictionary.getInstance().translate("12b69d28-8106-1ccf-8e0c-8de78f20ce30",
            "Ilość", ContextType.UserMessage);

    /**
     * Filled lazily by getLinkDefinition. It stays null while the document is unlinked or no
     * definition is found, so each later call looks it up again.
     */
    private ConsumerPromotionDocumentLinkDefinition _linkDefinition;
    private Document _document;
    /**
     * Filled lazily by getPromotion from the document's linked element id; a null result is not
     * kept, so the lookup repeats.
     */
    private ConsumerPromotion _consumerPromotion;
    /**
     * Document value shown in the dialogs. checkConsumerPromotionCostExceeding sets it only when
     * it finds an exceedance and clears it otherwise.
     */
    private BigDecimal _documentCost;
    /**
     * Cost still available to the document, shown in the dialogs. For SettlePromotion it is the
     * promotion cost minus the settled cost; for GenerateCost it is the planned cost minus the
     * cost. It is null unless the last cost check found an exceedance.
     */
    private BigDecimal _promotionCost;

    /**
     * Konstruktor.
     * @param document Dokument.
     */
    public ConsumerPromotionSettlement(Document document)
    {
        // Only the document is stored here. Methods that reach getLinkDefinition or getPromotion
        // dereference the document without a null check, so it must be non-null for them.
        _document = document;
    }

    /**
     * Sprawdza czy przekroczony zostaje max koszt dostępny do rozliczenia.
     * @return Komunikat informujący o przekroczeniu, wartość null oznacza brak przekroczenia.
     */
    public String checkConsumerPromotionCostExceeding()
            throws Exception
    {
        // Null is the answer for no exceedance. It is kept on every early exit: unlinked document,
        // no link definition, action None, no promotion or no document value.
        String result = null;
        boolean tooMuch = false;

        // Clearing the dialog figures first keeps numbers from a previous call out of dialogs
        // built after this one.
        _documentCost = null;
        _promotionCost = null;

        if (_document != null)
        {
            if (_document.isConsumerPromotionLinked())
            {
                ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

                if (linkDefinition != null)
                {
                    // With None the document has no whole-promotion action, so nothing is checked
                    // and null is returned.
                    ConsumerPromotionDocumentActionType actionType = linkDefinition.getConsumerPromotionDocumentActionType();

                    if (!actionType.equals(ConsumerPromotionDocumentActionType.None))
                    {
                        ConsumerPromotion promotion = this.getPromotion();

                        if (promotion != null)
                        {
                            // BasicDocument instances are measured after discounts; other
                            // documents use their plain net or gross value.
                            boolean isBasicDocument = (_document instanceof BasicDocument);

                            BigDecimal documentValue;
                            BigDecimal initialValue;

                            // Only the NettoActionValueType id selects net values; a null id or
                            // any other id falls through to gross.
                            if (linkDefinition.getActionValueTypeId() != null
                                    && linkDefinition.getActionValueTypeId().equals(
                                            ConsumerPromotionDocumentLinkDefinition.NettoActionValueType))
                            {
                                if (isBasicDocument)
                                {
                                    documentValue = _document.getNetValueAfterDiscount();
                                }
                                else
                                {
                                    documentValue = _document.getNetValue();
                                }
                                if (isBasicDocument)
                                {
                                    initialValue = _document.getInitialNetValueAfterDiscount();
                                }
                                else
                                {
                                    initialValue = _document.getInitialNetValue();
                                }
                            }
                            else
                            {
                                if (isBasicDocument)
                                {
                                    documentValue = _document.getGrossValueAfterDiscount();
                                }
                                else
                                {
                                    documentValue = _document.getGrossValue();
                                }
                                if (isBasicDocument)
                                {
                                    initialValue = _document.getInitialGrossValueAfterDiscount();
                                }
                                else
                                {
                                    initialValue = _document.getInitialGrossValue();
                                }
                            }

                            // A document without a value is not checked and leaves the result
                            // null.
                            if (documentValue != null)
                            {
                                BigDecimal changeValue = documentValue;

                                // Reads the whole-promotion status sets (forObjects false). A null
                                // operation type means the loaded status triggered no action, so
                                // the whole current value counts as the change; otherwise only the
                                // difference from the initial value does. Example: initial 100,
                                // current 130 and an executed loaded status give a change of 30; a
                                // loaded status in no set gives 130.
                                Integer lastStatusId = _document.getLoadedStatusId();
                                Integer lastDocumentOperationType = this.checkDocumentStatus(lastStatusId, false);

                                if (lastDocumentOperationType == null)
                                {
                                    initialValue = null;
                                }

                                if (initialValue != null)
                                {
                                    changeValue = changeValue.subtract(initialValue);
                                }

                                BigDecimal promotionCost;

                                // A missing promotion cost counts as zero, so for SettlePromotion
                                // any positive total of change plus settled cost exceeds it.
                                if (promotion.getCost() == null)
                                {
                                    promotionCost = BigDecimal.ZERO;
                                }
                                else
                                {
                                    promotionCost = promotion.getCost();
                                }

                                // An action type matching neither case keeps tooMuch false, and
                                // the figures are then cleared below.
                                switch (actionType)
                                {
                                    // Compares the already settled cost plus this document's
                                    // change against the promotion cost. Example: cost 1000,
                                    // settled 900 and change 150 give 1050, which is above 1000,
                                    // so tooMuch is set and the dialog later shows 100 available.
                                    case SettlePromotion:
                                        if (promotion.getSettledCost() != null)
                                        {
                                            changeValue = changeValue.add(promotion.getSettledCost());
                                        }

                                        // BigDecimal.compareTo returns 1 only when strictly
                                        // greater and ignores scale, so a total exactly equal to
                                        // the limit passes, including 1000.00 against 1000.
                                        if (changeValue.compareTo(promotionCost) == 1)
                                        {
                                            tooMuch = true;
                                        }
                                        else
                                        {
                                            tooMuch = false;
                                        }

                                        // The figures are stored here for both outcomes; the else
                                        // branch further down clears them again when tooMuch is
                                        // false.
                                        _documentCost = documentValue;
                                        _promotionCost = promotionCost;

                                        if (promotion.getSettledCost() != null)
                                        {
                                            _promotionCost = _promotionCost.subtract(promotion.getSettledCost());
                                        }
                                        break;
                                    // In this case the promotion cost is the running total and the
                                    // planned cost is the limit. Example: planned 500, cost 450
                                    // and change 80 give 530, which is above 500, so tooMuch is
                                    // set and 50 is shown as available.
                                    case GenerateCost:
                                        BigDecimal planedCost;

                                        // A missing planned cost counts as zero, so any positive
                                        // running total plus change exceeds it.
                                        if (promotion.getPlanedCost() == null)
                                        {
                                            planedCost = BigDecimal.ZERO;
                                        }
                                        else
                                        {
                                            planedCost = promotion.getPlanedCost();
                                        }

                                        if (changeValue.add(promotionCost).compareTo(planedCost) == 1)
                                        {
                                            tooMuch = true;
                                        }
                                        else
                                        {
                                            tooMuch = false;
                                        }

                                        _documentCost = documentValue;
                                        _promotionCost = planedCost.subtract(promotionCost);
                                        break;
                                }

                                // The message wording depends on the whole-promotion verification
                                // mode of the link definition, which is fetched again from the
                                // cache.
                                if (tooMuch)
                                {
                                    StringBuilder builder = new StringBuilder();

                                    ConsumerPromotionDocumentVerificationMode verificationMode = this.getLinkDefinition()
                                            .getConsumerPromotionDocumentVerificationMode();

                                    // A null mode, or one matching neither case, leaves the
                                    // builder empty. The method then returns an empty string
                                    // rather than null, which callers testing for null still see
                                    // as an exceedance.
                                    if (verificationMode != null)
                                    {
                                        switch (verificationMode)
                                        {
                                            case Warning:
                                                String text = this.generatePromotionSettlementDialogText(SaveQuestionText);
                                                builder.append(text);
                                                break;

                                            case Lock:
                                                text = this.generatePromotionSettlementDialogText(SaveBlockText);
                                                builder.append(text);
                                                break;
                                        }
                                    }

                                    result = builder.toString();
                                }
                                else
                                {
                                    // Cleared so the dialogs never show figures from a check that
                                    // passed.
                                    _documentCost = null;
                                    _promotionCost = null;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sprawdza czy przekroczony zostaje max koszt obiektów dostępny do rozliczenia.
     * @param checkDocumentStatus Czy status dokumentu ma znaczenie.
     * @param productCatalogEntryId Id egzemplarza asortymentu.
     * @return Komunikat informujący o przekroczeniu, wartość null oznacza brak przekroczenia.
     */
    public String checkConsumerPromotionObjectsCostExceeding(boolean checkDocumentStatus, Integer productCatalogEntryId)
            throws Exception
    {
        String result = null;

        // Collects one text line per exceeding product; it is used only when at least one product
        // exceeds.
        StringBuilder resultBuilder = new StringBuilder();

        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        // The object category comes from the link definition. Without a definition or category the
        // method returns null once past the status gate.
        Integer objectCategoryId = null;

        if (linkDefinition != null)
        {
            objectCategoryId = linkDefinition.getObjectActionConsumerPromotionObjectCategoryId();
        }

        ConsumerPromotion promotion = this.getPromotion();

        // With checkDocumentStatus false the gate is skipped and the lines are checked whatever
        // the status.
        if (checkDocumentStatus)
        {
            // The current status is mapped through the object status sets (forObjects true).
            Integer documentStatusId = _document.getStatusId();
            Integer documentOperationType = this.checkDocumentStatus(documentStatusId, true);

            // Returns null when the object action is None, when the current status triggers no
            // object action, or when the lines log state is 2, which
            // settlePromotionObjectsWithDocument writes after a cancel.
            if ((linkDefinition != null && linkDefinition.getObjectConsumerPromotionDocumentActionTypeId().intValue() == ConsumerPromotionDocumentActionType.None.getValue())
                    || documentOperationType == null || documentOperationType.equals(DocumentOperationType.None)
                    || _document.getLinkedEntityElementLinesLogState() != null
                    && _document.getLinkedEntityElementLinesLogState().equals(2))
            {
                return null;
            }
        }

        if (promotion != null && objectCategoryId != null)
        {
            // The outer SparseArray groups promotion objects by category id. For a missing
            // category get returns null, and then no line finds an object.
            SparseArray<SparseArray<ConsumerPromotionObject>> allObjects = promotion.getObjects();
            SparseArray<ConsumerPromotionObject> objects = allObjects.get(objectCategoryId.intValue());

            int numOfBadProducts = 0;

            // Master lines are skipped and every other line is cast to BasicDocumentLine, so
            // non-master lines must be of that type.
            for (DocumentLine documentLine : _document.getDocumentLines())
            {
                if (!documentLine.isMasterLine())
                {
                    BasicDocumentLine line = (BasicDocumentLine) documentLine;

                    BigDecimal objectCost = BigDecimal.ZERO;
                    BigDecimal settledCost = BigDecimal.ZERO;

                    // A non-null productCatalogEntryId limits the check to lines of that catalog
                    // entry. Lines carrying a gift or price benefit id are never checked.
                    if ((productCatalogEntryId == null || productCatalogEntryId.equals(documentLine.getProductCatalogEntryId()))
                            && line.getSalesPromotionGiftBenefitId() == null && line.getSalesPromotionPriceBenefitId() == null)
                    {
                        ConsumerPromotionObject object = null;

                        if (objects != null)
                        {
                            object = this.findPromotionObject(documentLine, objects);
                        }

                        // Without a matching object the limit and the settled cost both stay zero,
                        // so any positive change on the line is reported as an exceedance of its
                        // full amount.
                        if (object != null)
                        {
                            objectCost = object.getCost();
                            settledCost = object.getSettledCost();

                            // Null cost fields on the object count as zero.
                            if (settledCost == null)
                            {
                                settledCost = BigDecimal.ZERO;
                            }

                            if (objectCost == null)
                            {
                                objectCost = BigDecimal.ZERO;
                            }
                        }

                        BigDecimal productValue;
                        BigDecimal initialValue;

                        // The same net or gross choice as the whole-promotion check, but per line,
                        // always after discount, and driven by the object action value type.
                        if (linkDefinition != null && linkDefinition.getObjectActionValueTypeId() != null
                                && linkDefinition.getObjectActionValueTypeId().equals(
                                        ConsumerPromotionDocumentLinkDefinition.NettoActionValueType))
                        {
                            productValue = line.getNetValueAfterDiscount();
                            initialValue = line.getInitialNetValueAfterDiscount();
                        }
                        else
                        {
                            productValue = line.getGrossValueAfterDiscount();
                            initialValue = line.getInitialGrossValueAfterDiscount();
                        }

                        BigDecimal changeValue = productValue;

                        // The initial value is subtracted only when the loaded status is in an
                        // object execute or cancel set, as in the whole-promotion check.
                        Integer lastStatusId = _document.getLoadedStatusId();
                        Integer lastDocumentOperationType = this.checkDocumentStatus(lastStatusId, true);

                        if (lastDocumentOperationType == null)
                        {
                            initialValue = null;
                        }

                        if (initialValue != null)
                        {
                            changeValue = changeValue.subtract(initialValue);
                        }

                        // A null change adds nothing for this line.
                        if (changeValue != null)
                        {
                            // Example: object cost 200, settled 150 and change 80 give a new
                            // settled value of 230 and an exceedance of 30, so the line is listed;
                            // a change of 40 gives -10 and nothing is listed.
                            BigDecimal newSettledCost = settledCost.add(changeValue);
                            BigDecimal exceedance = newSettledCost.subtract(objectCost);

                            // All three strings are formatted with the "C" pattern for every
                            // examined line, including lines that do not exceed.
                            String objectCostString = ValueFormatter.getStringValue(objectCost, "C");
                            String newSettledCostString = ValueFormatter.getStringValue(newSettledCost, "C");
                            String exceedanceString = ValueFormatter.getStringValue(exceedance, "C");

                            // Only a strictly positive exceedance is reported; hitting the limit
                            // exactly passes.
                            if (exceedance.compareTo(BigDecimal.ZERO) == 1)
                            {
                                // Each entry holds the product name, the limit, the new settled
                                // value and the exceedance in parentheses, and ends with a
                                // newline.
                                resultBuilder.append("- ").append(line.getProductName());

                                resultBuilder.append(" - ");
                                resultBuilder.append(ValueText).append(": ");
                                resultBuilder.append(objectCostString);

                                resultBuilder.append(" / ").append(SettledValueText).append(": ");
                                resultBuilder.append(newSettledCostString);

                                resultBuilder.append(" (").append(ExceedanceText).append(": ");
                                resultBuilder.append(exceedanceString).append(")");

                                resultBuilder.append("\n");
                                numOfBadProducts++;
                            }
                        }
                    }
                }
            }

            // The category name is read from the repository only when there is something to
            // report.
            if (numOfBadProducts > 0)
            {
                ConsumerPromotionObjectCategoryRepository repo = new ConsumerPromotionObjectCategoryRepository(null);
                String categoryName = repo.getConsumerPromotionObjectCategoryName(objectCategoryId);

                StringBuilder builder = new StringBuilder();

                builder.append(ObjectsSettlementInformationText);
                builder.append(" [").append(categoryName).append("]:").append("\n");

                // The product list already ends with a newline, so the extra one leaves a blank
                // line before the closing sentence.
                builder.append(resultBuilder.toString()).append("\n");

                // The object cost track has its own verification mode. A null mode leaves the
                // message without a closing sentence, but the message is still returned.
                ConsumerPromotionDocumentVerificationMode verificationMode = this.getLinkDefinition()
                        .getObjectDocumentVerificationMode();

                if (verificationMode != null)
                {
                    switch (verificationMode)
                    {
                        case Warning:
                            builder.append(SaveQuestionText);
                            break;

                        case Lock:
                            builder.append(SaveBlockText);
                            break;
                    }
                }

                result = builder.toString();
            }
        }

        return result;
    }

    /**
     * Sprawdza czy przekroczona zostaje max ilość obiektów dostępna do rozliczenia.
     * @param checkDocumentStatus Czy status dokumentu ma znaczenie.
     * @param productCatalogEntryId Id egzemplarza asortymentu.
     * @return Komunikat informujący o przekroczeniu, wartość null oznacza brak przekroczenia.
     */
    public String checkConsumerPromotionObjectsQuantityExceeding(boolean checkDocumentStatus, Integer productCatalogEntryId)
            throws Exception
    {
        String result = null;

        StringBuilder resultBuilder = new StringBuilder();

        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        Integer objectCategoryId = null;

        if (linkDefinition != null)
        {
            // Quantity settlement reads its own object category from the link definition, separate
            // from the cost category.
            objectCategoryId = linkDefinition.getObjectQuantitySettlementObjectCategoryId();
        }

        ConsumerPromotion promotion = this.getPromotion();

        if (checkDocumentStatus)
        {
            Integer documentStatusId = _document.getStatusId();
            // The quantity gate reads the status with forQuantity true. It returns null when
            // quantity settlement is None, when the status triggers no action, or when the
            // quantity log state is 2.
            Integer documentOperationType = this.checkDocumentStatus(documentStatusId, false, true);

            // Same gate as the cost check, but it reads the quantity action type and the quantity
            // log state.
            if ((linkDefinition != null && linkDefinition.getObjectQuantitySettlementDocumentActionTypeId().intValue() == ConsumerPromotionDocumentActionType.None.getValue())
                    || documentOperationType == null || documentOperationType.equals(DocumentOperationType.None)
                    || _document.getLinkedEntityElementLinesQuantityLogState() != null
                    && _document.getLinkedEntityElementLinesQuantityLogState().equals(2))
            {
                return null;
            }
        }

        if (promotion != null && objectCategoryId != null)
        {
            SparseArray<SparseArray<ConsumerPromotionObject>> allObjects = promotion.getObjects();
            SparseArray<ConsumerPromotionObject> objects = allObjects.get(objectCategoryId.intValue());

            int numOfBadProducts = 0;

            for (DocumentLine documentLine : _document.getDocumentLines())
            {
                if (!documentLine.isMasterLine())
                {
                    BasicDocumentLine line = (BasicDocumentLine) documentLine;

                    // Object limits and settled amounts are kept as pseudo quantities and are
                    // converted to the object's current unit only for the comparison and the
                    // display.
                    BigDecimal objectPseudoQuantity = BigDecimal.ZERO;
                    BigDecimal settledQuantity = BigDecimal.ZERO;

                    if ((productCatalogEntryId == null || productCatalogEntryId.equals(documentLine.getProductCatalogEntryId()))
                            && line.getSalesPromotionGiftBenefitId() == null && line.getSalesPromotionPriceBenefitId() == null)
                    {
                        ConsumerPromotionObject object = null;

                        if (objects != null)
                        {
                            object = this.findPromotionObject(documentLine, objects);
                        }

                        // Without a matching object the limit and the settled quantity stay zero,
                        // so any positive change is reported in full.
                        if (object != null)
                        {
                            objectPseudoQuantity = object.getPseudoQuantity();
                            settledQuantity = object.getSettledQuantity();

                            if (settledQuantity == null)
                            {
                                settledQuantity = BigDecimal.ZERO;
                            }

                            if (objectPseudoQuantity == null)
                            {
                                objectPseudoQuantity = BigDecimal.ZERO;
                            }
                        }

                        BigDecimal productQuantity = line.getPseudoQuantity();
                        BigDecimal initialQuantity = line.getInitialPseudoQuantity();

                        BigDecimal quantityToChange = productQuantity;

                        Integer lastStatusId = _document.getLoadedStatusId();
                        // Under the log-state rule in checkDocumentStatus, once the quantity log
                        // state is 1 every loaded status maps to a non-null result, so the initial
                        // quantity is then always subtracted.
                        Integer lastDocumentOperationType = this.checkDocumentStatus(lastStatusId, false, true);

                        if (lastDocumentOperationType == null)
                        {
                            initialQuantity = null;
                        }

                        if (initialQuantity != null)
                        {
                            quantityToChange = quantityToChange.subtract(initialQuantity);
                        }

                        if (quantityToChange != null)
                        {
                            // Example: settled 10 and change 4 give 14 pseudo units. 14 and a
                            // limit of 12 are each converted with getQuantityInCurrentUnit, and
                            // the converted limit is subtracted from the converted total.
                            BigDecimal newSettledPseudoQuantity = settledQuantity.add(quantityToChange);
                            // When no object matches, the raw pseudo values are compared without
                            // conversion.
                            BigDecimal newSettledQuantity = object != null ? object.getQuantityInCurrentUnit(newSettledPseudoQuantity)
                                    : newSettledPseudoQuantity;
                            BigDecimal objectQuantity = object != null ? object.getQuantityInCurrentUnit(objectPseudoQuantity)
                                    : objectPseudoQuantity;
                            BigDecimal exceedance = newSettledQuantity.subtract(objectQuantity);

                            // The quantities are shown with the "#.####" pattern.
                            String objectQuantityString = ValueFormatter.getStringValue(objectQuantity, "#.####");
                            String newSettledQuantityString = ValueFormatter.getStringValue(newSettledQuantity, "#.####");
                            String exceedanceString = ValueFormatter.getStringValue(exceedance, "#.####");

                            // Only a strictly positive exceedance is listed.
                            if (exceedance.compareTo(BigDecimal.ZERO) == 1)
                            {
                                resultBuilder.append("- ").append(line.getProductName());

                                resultBuilder.append(" - ");
                                resultBuilder.append(QuantityText).append(": ");
                                resultBuilder.append(objectQuantityString);

                                resultBuilder.append(" / ").append(SettledQuantityText).append(": ");
                                resultBuilder.append(newSettledQuantityString);

                                resultBuilder.append(" (").append(ExceedanceText).append(": ");
                                resultBuilder.append(exceedanceString).append(")");

                                resultBuilder.append("\n");
                                numOfBadProducts++;
                            }
                        }
                    }
                }
            }

            if (numOfBadProducts > 0)
            {
                // The category name is fetched only when at least one line is reported.
                ConsumerPromotionObjectCategoryRepository repo = new ConsumerPromotionObjectCategoryRepository(null);
                String categoryName = repo.getConsumerPromotionObjectCategoryName(objectCategoryId);

                StringBuilder builder = new StringBuilder();

                builder.append(ObjectsSettlementQuantityInformationText);
                builder.append(" [").append(categoryName).append("]:").append("\n");

                builder.append(resultBuilder.toString()).append("\n");

                // The quantity track uses its own verification mode; a null mode leaves out the
                // closing sentence.
                ConsumerPromotionDocumentVerificationMode verificationMode = this.getLinkDefinition()
                        .getObjectQuantitySettlementDocumentVerificationMode();

                if (verificationMode != null)
                {
                    switch (verificationMode)
                    {
                        case Warning:
                            builder.append(SaveQuestionText);
                            break;

                        case Lock:
                            builder.append(SaveBlockText);
                            break;
                    }
                }

                result = builder.toString();
            }
        }

        return result;
    }

    /**
     * Na podstawie wskazanego statusu dokumentu sprawdza czy wwymaga akcji dot. rozliczenia.
     * @param documentStatusId Id statusu dokumentu.
     * @param forObjects Czy chodzi o sprawdzenie obiektów.
     * @return Rodzaj akcji dot. rozliczenia.
     */
    public Integer checkDocumentStatus(Integer documentStatusId, boolean forObjects)
            throws Exception
    {
        // Delegates with forQuantity false, so only the object or the whole-promotion status sets
        // are read.
        return this.checkDocumentStatus(documentStatusId, forObjects, false);
    }

    /**
     * Na podstawie wskazanego statusu dokumentu sprawdza czy wymaga akcji dot. rozliczenia.
     * @param documentStatusId Id statusu dokumentu.
     * @param forObjects Czy chodzi o sprawdzenie obiektów.
     * @param forQuantity Czy chodzi o sprawdzenie ilości obiektów.
     * @return Rodzaj akcji dot. rozliczenia.
     */
    public Integer checkDocumentStatus(Integer documentStatusId, boolean forObjects, boolean forQuantity)
            throws Exception
    {
        // The result is DocumentOperationType.ExecuteAction, DocumentOperationType.CancelAction or
        // null; this method never returns DocumentOperationType.None.
        Integer result;

        // Without a link definition every branch yields null, though the quantity log-state rule
        // below can still turn that into ExecuteAction.
        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        // The quantity sets are read only when forQuantity is true and quantity settlement is not
        // None. Otherwise a forQuantity call falls through to the object or whole-promotion sets,
        // depending on forObjects.
        if (forQuantity && linkDefinition != null && linkDefinition.getObjectQuantitySettlementDocumentActionTypeId().intValue() != ConsumerPromotionDocumentActionType.None.getValue())
        {
            // In each branch the execute set is tested first, so a status listed in both sets
            // counts as ExecuteAction.
            if (linkDefinition != null && linkDefinition.containsObjectsDoActionQuantityStatus(documentStatusId))
            {
                result = DocumentOperationType.ExecuteAction;
            }
            else if (linkDefinition != null && linkDefinition.containsObjectsQuantityCancelActionStatus(documentStatusId))
            {
                result = DocumentOperationType.CancelAction;
            }
            else
            {
                result = null;
            }
        }
        else if (forObjects)
        {
            // Object cost status sets, used by the object cost check and settlement.
            if (linkDefinition != null && linkDefinition.containsObjectsDoActionStatus(documentStatusId))
            {
                result = DocumentOperationType.ExecuteAction;
            }
            else if (linkDefinition != null && linkDefinition.containsObjectsCancelActionStatus(documentStatusId))
            {
                result = DocumentOperationType.CancelAction;
            }
            else
            {
                result = null;
            }
        }
        else
        {
            // Whole-promotion status sets, used when neither flag selects another branch.
            if (linkDefinition != null && linkDefinition.containsWholePromotionDoActionStatus(documentStatusId))
            {
                result = DocumentOperationType.ExecuteAction;
            }
            else if (linkDefinition != null && linkDefinition.containsWholePromotionCancelActionStatus(documentStatusId))
            {
                result = DocumentOperationType.CancelAction;
            }
            else
            {
                result = null;
            }
        }

        // For the quantity check, once the quantity log state is 1, the value written after an
        // executed quantity action, any status other than a cancel counts as executed. Initial
        // values are then subtracted, so only later changes are counted again.
        if (forQuantity && _document.getLinkedEntityElementLinesQuantityLogState() != null
                && _document.getLinkedEntityElementLinesQuantityLogState().equals(1))
        {
            // Example: with quantity log state 1, a status in no set yields ExecuteAction, while a
            // quantity cancel status stays CancelAction.
            if (result == null || !result.equals(DocumentOperationType.CancelAction))
            {
                result = DocumentOperationType.ExecuteAction;
            }
        }

        return result;
    }

    /**
     * Tworzy dialog błędu dot. przekreoczenia max kosztu kontraktu.
     * @param context Kontekst.
     * @return Okno dialogowe.
     */
    public MessageDialog createErrorDialog(Context context)
            throws Exception
    {
        // The text reads _promotionCost and _documentCost, so the figures appear only after
        // checkConsumerPromotionCostExceeding found an exceedance on this instance; otherwise the
        // value lines are left blank.
        String text = this.generatePromotionSettlementDialogText(ErrorText);

        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(context, DialogHeaderText, text);

        // The dialog offers only the action button labelled BackText.
        dialog.setActionButtonText(BackText);
        dialog.setCancelButtonVisible(false);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Tworzy dialog informacji dot. przekreoczenia max kosztu kontraktu.
     * @param context Kontekst.
     * @return Okno dialogowe.
     */
    public MessageDialog createInformationDialog(Context context)
            throws Exception
    {
        // Shows the same figures as the error dialog, closed with InformationText.
        String text = this.generatePromotionSettlementDialogText(InformationText);

        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(context, DialogHeaderText, text);

        // No listener is attached here; the caller handles the Yes and No buttons on the returned
        // dialog.
        dialog.setActionButtonText(YesText);
        dialog.setCancelButtonText(NoText);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Informacje dot. konfiguracji danej akcji kontraktu z danym dokumentem.
     * @return Konfiguracja.
     */
    public ConsumerPromotionDocumentLinkDefinition getLinkDefinition()
            throws Exception
    {
        // The lookup uses the linked element id and the document definition id. A non-null result
        // is cached for the life of the instance, while a null one is looked up again on the next
        // call.
        if (_linkDefinition == null)
        {
            // An unlinked document gets null without any repository call.
            if (_document.isConsumerPromotionLinked())
            {
                ConsumerPromotionRepository repository = new ConsumerPromotionRepository(null);
                _linkDefinition = repository.getDocumentLinkDetails(_document.getLinkedEntityElementId(),
                        _document.getDocumentDefinitionId());
            }
        }

        return _linkDefinition;
    }

    /**
     * Rozlicza kontrakt z dokumentem,
     */
    public void settlePromotionWithDocument()
            throws Exception
    {
        // The three tracks run independently in this order, whole promotion, object cost and
        // object quantity, each only when its action type is not None. Each private method repeats
        // its own status and log-state gates, and without a link definition none of them runs.
        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        if (linkDefinition != null && linkDefinition.getConsumerPromotionDocumentActionType() != ConsumerPromotionDocumentActionType.None)
        {
            this.settleWholePromotionWithDocument();
        }
        if (linkDefinition != null && linkDefinition.getObjectConsumerPromotionDocumentActionTypeId().intValue() != ConsumerPromotionDocumentActionType.None.getValue())
        {
            this.settlePromotionObjectsWithDocument();
        }
        if (linkDefinition != null && linkDefinition.getObjectQuantitySettlementDocumentActionTypeId().intValue() != ConsumerPromotionDocumentActionType.None.getValue())
        {
            this.settlePromotionObjectsQuantityWithDocument();
        }
    }

    /**
     * Wyszukuje obiekt akcji powiązany z daną pozycją dokumentu.
     * @param documentLine Pozycja dokumentu.
     * @param objects Obiekty kontraktu.
     * @return Obiekt kontraktu.
     */
    private ConsumerPromotionObject findPromotionObject(DocumentLine documentLine, SparseArray<ConsumerPromotionObject> objects)
    {
        // Every object is scanned and the last match is kept, so when several objects match a
        // line, the one latest in SparseArray order (ascending key) wins.
        ConsumerPromotionObject result = null;

        for (int i = 0; i < objects.size(); i++)
        {
            // An object matches through the line's product id or its catalog entry id, depending
            // on its entity id. && binds tighter than ||, so each id comparison pairs with its own
            // entity id test.
            ConsumerPromotionObject object = objects.valueAt(i);

            // 82 - produkt, 84 - egzemplarz asortymentu
            if (object.getObjectEntityId().intValue() == 82
                    && object.getObjectEntityElementId().equals(documentLine.getProductId())
                    || object.getObjectEntityId().intValue() == 84
                            && object.getObjectEntityElementId().equals(documentLine.getProductCatalogEntryId()))
            {
                result = object;
            }
        }

        return result;
    }

    /**
     * Generuje treść komunikatu kontraktowego.
     * @param messageText Tekst z częścią komunikatu.
     * @return Komunikat.
     */
    private String generatePromotionSettlementDialogText(String messageText)
    {
        // The text has four parts: the exceedance sentence, the available cost line, the document
        // value line, then a blank line and messageText.
        StringBuilder builder = new StringBuilder();

        builder.append(ToMuchCostText);
        builder.append("\n");
        builder.append(AvailableCostText);
        builder.append(": ");

        // A null figure leaves an empty value after the colon instead of failing.
        if (_promotionCost != null)
        {
            builder.append(RoundUtils.roundValueToText(_promotionCost));
        }

        builder.append("\n");
        builder.append(DocumentCostText);
        builder.append(": ");

        if (_documentCost != null)
        {
            builder.append(RoundUtils.roundValueToText(_documentCost));
        }

        builder.append("\n");
        builder.append("\n");
        builder.append(messageText);

        return builder.toString();
    }

    /**
     * Zwraca kontrakt (wspiera cache).
     * @return Kontrakt.
     */
    private ConsumerPromotion getPromotion()
            throws Exception
    {
        // A null result is not cached, so every call repeats ConsumerPromotion.find until a
        // promotion is found.
        if (_consumerPromotion == null)
        {
            _consumerPromotion = ConsumerPromotion.find(_document.getLinkedEntityElementId());
        }

        return _consumerPromotion;
    }

    /**
     * Oblicza zmianę w rozliczeniu obiektu przez daną pozycję dokumentu (zmiana wartości [+ / -]).
     * @param object Obiekt akcji.
     * @param documentLine Pozycja dokumentu.
     * @return Obliczona zmiana (wartość dodatnia lub ujemna).
     */
    private BigDecimal settleObjectWithLine(ConsumerPromotionObject object, DocumentLine documentLine)
            throws Exception
    {
        // Returns the signed change this line makes to the object's settled cost, or null when
        // there is none.
        BigDecimal result = null;

        Integer documentStatusId = _document.getStatusId();
        // The only caller, settlePromotionObjectsWithDocument, has already rejected a null
        // operation type, so the equals calls below never run on null.
        Integer documentOperationType = this.checkDocumentStatus(documentStatusId, true);

        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        BasicDocumentLine line = (BasicDocumentLine) documentLine;

        // When the object does not match the line, the result stays null.
        if (object.getObjectEntityId().intValue() == 82
                && object.getObjectEntityElementId().equals(line.getProductId())
                || object.getObjectEntityId().intValue() == 84
                        && object.getObjectEntityElementId().equals(line.getProductCatalogEntryId()))
        {
            BigDecimal value;
            BigDecimal initialValue;

            // Same net or gross choice as the object cost check, driven by the object action value
            // type.
            if (linkDefinition != null && linkDefinition.getObjectActionValueTypeId() != null
                    && linkDefinition.getObjectActionValueTypeId().equals(
                            ConsumerPromotionDocumentLinkDefinition.NettoActionValueType))
            {
                value = line.getNetValueAfterDiscount();
                initialValue = line.getInitialNetValueAfterDiscount();
            }
            else
            {
                value = line.getGrossValueAfterDiscount();
                initialValue = line.getInitialGrossValueAfterDiscount();
            }

            BigDecimal valueToChange = null;

            // Example: an executed loaded status with initial 50 and current 70 gives +20; a
            // loaded status in no set gives +70, the whole value.
            if (documentOperationType.equals(DocumentOperationType.ExecuteAction))
            {
                valueToChange = value;

                Integer lastStatusId = _document.getLoadedStatusId();
                Integer lastDocumentOperationType = this.checkDocumentStatus(lastStatusId, true);

                if (lastDocumentOperationType == null)
                {
                    initialValue = null;
                }

                if (initialValue != null)
                {
                    valueToChange = valueToChange.subtract(initialValue);
                }

            }
            else if (documentOperationType.equals(DocumentOperationType.CancelAction))
            {
                // Only a line whose amount was counted before (lines log state 1) is reversed, by
                // its negated initial value, so initial 50 gives -50; otherwise null is returned.
                if (_document.getLinkedEntityElementLinesLogState() != null
                        && _document.getLinkedEntityElementLinesLogState().equals(1))
                {
                    valueToChange = initialValue;

                    if (valueToChange != null)
                    {
                        valueToChange = valueToChange.negate();
                    }
                }
            }

            result = valueToChange;
        }

        return result;
    }

    /**
     * Oblicza zmianę w rozliczeniu ilości obiektu przez daną pozycję dokumentu (zmiana ilości [+ / -]).
     * @param object Obiekt akcji.
     * @param documentLine Pozycja dokumentu.
     * @return Obliczona zmiana (wartość dodatnia lub ujemna) pseudo ilości.
     */
    private BigDecimal settleObjectQuantityWithLine(ConsumerPromotionObject object, DocumentLine documentLine)
            throws Exception
    {
        // Returns the signed change to the object's settled pseudo quantity, or null.
        BigDecimal result = null;

        Integer documentStatusId = _document.getStatusId();
        // Uses the quantity status sets; with quantity log state 1 any status other than a cancel
        // counts as execute.
        Integer documentOperationType = this.checkDocumentStatus(documentStatusId, false, true);

        this.getLinkDefinition();

        BasicDocumentLine line = (BasicDocumentLine) documentLine;

        if (object.getObjectEntityId().intValue() == 82
                && object.getObjectEntityElementId().equals(line.getProductId())
                || object.getObjectEntityId().intValue() == 84
                        && object.getObjectEntityElementId().equals(line.getProductCatalogEntryId()))
        {
            BigDecimal quantity = line.getPseudoQuantity();
            BigDecimal initialQuantity = line.getInitialPseudoQuantity();

            BigDecimal quantityToChange = null;

            // Example: initial 6 and current 9 give +3 when the loaded status maps to an action,
            // and +9 when it maps to nothing.
            if (documentOperationType.equals(DocumentOperationType.ExecuteAction))
            {
                quantityToChange = quantity;

                Integer lastStatusId = _document.getLoadedStatusId();
                Integer lastDocumentOperationType = this.checkDocumentStatus(lastStatusId, false, true);

                if (lastDocumentOperationType == null)
                {
                    initialQuantity = null;
                }

                if (initialQuantity != null)
                {
                    quantityToChange = quantityToChange.subtract(initialQuantity);
                }

            }
            else if (documentOperationType.equals(DocumentOperationType.CancelAction))
            {
                // Reversal happens only after quantity log state 1: initial 6 gives -6. Otherwise
                // the result is null.
                if (_document.getLinkedEntityElementLinesQuantityLogState() != null
                        && _document.getLinkedEntityElementLinesQuantityLogState().equals(1))
                {
                    quantityToChange = initialQuantity;

                    if (quantityToChange != null)
                    {
                        quantityToChange = quantityToChange.negate();
                    }
                }
            }

            result = quantityToChange;
        }

        return result;
    }

    /**
     * Odpowiednio modyfikuje rozliczenie wartości obiektów kontraktu.
     */
    private void settlePromotionObjectsWithDocument()
            throws Exception
    {
        // The current status is mapped through the object cost status sets.
        Integer documentStatusId = _document.getStatusId();
        Integer documentOperationType = this.checkDocumentStatus(documentStatusId, true);

        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        // Proceeds only when the object action is not None, the status triggers an action, and the
        // lines log state is not 2; state 2 blocks any further change.
        if ((linkDefinition == null || !linkDefinition.getObjectConsumerPromotionDocumentActionTypeId().equals(
                ConsumerPromotionDocumentActionType.None.getValue()))
                && (documentOperationType != null && !documentOperationType.equals(DocumentOperationType.None))
                && (_document.getLinkedEntityElementLinesLogState() == null || !_document.getLinkedEntityElementLinesLogState()
                        .equals(2)))
        {
            if (linkDefinition != null && documentOperationType != null)
            {
                ConsumerPromotionObjectRepository promotionObjectRepository = new ConsumerPromotionObjectRepository(null);
                ConsumerPromotion promotion = this.getPromotion();
                Integer objectCategoryId = linkDefinition.getObjectActionConsumerPromotionObjectCategoryId();

                if (promotion != null && objectCategoryId != null)
                {
                    SparseArray<SparseArray<ConsumerPromotionObject>> allObjects = promotion.getObjects();
                    SparseArray<ConsumerPromotionObject> objects = allObjects.get(objectCategoryId.intValue());

                    // Unlike the check, lines are not filtered here by isMasterLine or
                    // productCatalogEntryId. Only benefit lines are excluded, and every line is
                    // cast to BasicDocumentLine.
                    for (DocumentLine documentLine : _document.getDocumentLines())
                    {
                        BasicDocumentLine line = (BasicDocumentLine) documentLine;

                        if (line.getSalesPromotionGiftBenefitId() == null && line.getSalesPromotionPriceBenefitId() == null)
                        {
                            ConsumerPromotionObject object = null;

                            if (objects != null)
                            {
                                object = this.findPromotionObject(documentLine, objects);
                            }

                            if (object != null)
                            {
                                BigDecimal valueToChange = this.settleObjectWithLine(object, documentLine);

                                // Null or zero changes skip the repository call.
                                if (valueToChange != null && valueToChange.compareTo(BigDecimal.ZERO) != 0)
                                {
                                    promotionObjectRepository.modifyConsumerPromotionObjectSettledCost(
                                            object.getConsumerPromotionObjectId(), valueToChange);
                                }
                            }
                        }
                    }

                    // The log state is written after all lines, and only when the promotion and
                    // category exist; later checks and settlements subtract or reverse against it.
                    if (documentOperationType.equals(DocumentOperationType.ExecuteAction))
                    {
                        _document.setLinkedEntityElementLinesLogState(1);
                    }

                    if (documentOperationType.equals(DocumentOperationType.CancelAction))
                    {
                        _document.setLinkedEntityElementLinesLogState(2);
                    }
                }
            }
        }
    }

    /**
     * Odpowiednio modyfikuje rozliczenie ilości obiektów kontraktu.
     */
    private void settlePromotionObjectsQuantityWithDocument()
            throws Exception
    {
        Integer documentStatusId = _document.getStatusId();
        // The current status is mapped through the quantity status sets.
        Integer documentOperationType = this.checkDocumentStatus(documentStatusId, false, true);

        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        // Proceeds only when quantity settlement is not None, the status triggers an action, and
        // the quantity log state is not 2.
        if ((linkDefinition == null || !linkDefinition.getObjectQuantitySettlementDocumentActionTypeId().equals(
                ConsumerPromotionDocumentActionType.None.getValue()))
                && (documentOperationType != null && !documentOperationType.equals(DocumentOperationType.None))
                && (_document.getLinkedEntityElementLinesQuantityLogState() == null || !_document
                        .getLinkedEntityElementLinesQuantityLogState().equals(2)))
        {
            if (linkDefinition != null && documentOperationType != null)
            {
                ConsumerPromotionObjectRepository promotionObjectRepository = new ConsumerPromotionObjectRepository(null);
                ConsumerPromotion promotion = this.getPromotion();
                Integer objectCategoryId = linkDefinition.getObjectQuantitySettlementObjectCategoryId();

                if (promotion != null && objectCategoryId != null)
                {
                    SparseArray<SparseArray<ConsumerPromotionObject>> allObjects = promotion.getObjects();
                    SparseArray<ConsumerPromotionObject> objects = allObjects.get(objectCategoryId.intValue());

                    // Line filtering matches the cost settlement: only benefit lines are excluded.
                    for (DocumentLine documentLine : _document.getDocumentLines())
                    {
                        BasicDocumentLine line = (BasicDocumentLine) documentLine;

                        if (line.getSalesPromotionGiftBenefitId() == null && line.getSalesPromotionPriceBenefitId() == null)
                        {
                            ConsumerPromotionObject object = null;

                            if (objects != null)
                            {
                                object = this.findPromotionObject(documentLine, objects);
                            }

                            if (object != null)
                            {
                                BigDecimal quantityToChange = this.settleObjectQuantityWithLine(object, documentLine);

                                // Null or zero quantity changes skip the repository call.
                                if (quantityToChange != null && quantityToChange.compareTo(BigDecimal.ZERO) != 0)
                                {
                                    promotionObjectRepository.modifyConsumerPromotionObjectSettledQuantity(
                                            object.getConsumerPromotionObjectId(), quantityToChange);
                                }
                            }
                        }
                    }

                    // Quantity log state 1 makes every later non-cancel status count as execute in
                    // checkDocumentStatus.
                    if (documentOperationType.equals(DocumentOperationType.ExecuteAction))
                    {
                        _document.setLinkedEntityElementLinesQuantityLogState(1);
                    }

                    if (documentOperationType.equals(DocumentOperationType.CancelAction))
                    {
                        _document.setLinkedEntityElementLinesQuantityLogState(2);
                    }
                }
            }
        }
    }

    /**
     * Odpowiednio modyfikuje operację na całym kontrakcie.
     */
    private void settleWholePromotionWithDocument()
            throws Exception
    {
        Integer documentStatusId = _document.getStatusId();
        // The current status is mapped through the whole-promotion status sets.
        Integer documentOperationType = this.checkDocumentStatus(documentStatusId, false);

        ConsumerPromotionDocumentLinkDefinition linkDefinition = this.getLinkDefinition();

        // Proceeds unless the action is None, the status triggers nothing, or the document log
        // state is already 2.
        if ((linkDefinition == null || !linkDefinition.getConsumerPromotionDocumentActionType().equals(
                ConsumerPromotionDocumentActionType.None))
                && (documentOperationType != null && !documentOperationType.equals(DocumentOperationType.None))
                && (_document.getLinkedEntityElementLogState() == null || !_document.getLinkedEntityElementLogState().equals(2))
                && documentOperationType != null)
        {
            BigDecimal valueToChange = null;

            // Same value choice as checkConsumerPromotionCostExceeding: after discount for
            // BasicDocument, and net only for the NettoActionValueType id.
            boolean isBasicDocument = (_document instanceof BasicDocument);

            BigDecimal value;
            BigDecimal initialValue;

            if (linkDefinition != null && linkDefinition.getActionValueTypeId() != null
                    && linkDefinition.getActionValueTypeId().equals(
                            ConsumerPromotionDocumentLinkDefinition.NettoActionValueType))
            {
                if (isBasicDocument)
                {
                    value = _document.getNetValueAfterDiscount();
                }
                else
                {
                    value = _document.getNetValue();
                }
                if (isBasicDocument)
                {
                    initialValue = _document.getInitialNetValueAfterDiscount();
                }
                else
                {
                    initialValue = _document.getInitialNetValue();
                }
            }
            else
            {
                if (isBasicDocument)
                {
                    value = _document.getGrossValueAfterDiscount();
                }
                else
                {
                    value = _document.getGrossValue();
                }
                if (isBasicDocument)
                {
                    initialValue = _document.getInitialGrossValueAfterDiscount();
                }
                else
                {
                    initialValue = _document.getInitialGrossValue();
                }
            }

            // Execute works out the change as in the check, for example initial 200 and current
            // 260 with an executed loaded status give +60. Log state 1 is set even when the change
            // is zero.
            if (documentOperationType.equals(DocumentOperationType.ExecuteAction))
            {
                valueToChange = value;

                Integer lastStatusId = _document.getLoadedStatusId();
                Integer lastDocumentOperationType = this.checkDocumentStatus(lastStatusId, false);

                if (lastDocumentOperationType == null)
                {
                    initialValue = null;
                }

                if (initialValue != null)
                {
                    valueToChange = valueToChange.subtract(initialValue);
                }

                _document.setLinkedEntityElementLogState(1);
            }
            else if (documentOperationType.equals(DocumentOperationType.CancelAction))
            {
                // A cancel before anything was counted (log state null) only records state 2 and
                // leaves the cost unchanged.
                if (_document.getLinkedEntityElementLogState() == null)
                {
                    _document.setLinkedEntityElementLogState(2);
                }
                else if (_document.getLinkedEntityElementLogState().equals(1))
                {
                    // A cancel after an execute reverses the initial value, so initial 200 gives
                    // -200, and then records state 2.
                    valueToChange = initialValue;

                    if (valueToChange != null)
                    {
                        valueToChange = valueToChange.negate();
                    }

                    _document.setLinkedEntityElementLogState(2);
                }
            }

            // The repository receives the action type, the linked promotion id and the signed
            // change. Unlike the object tracks, a zero change is still passed on.
            if (linkDefinition != null && valueToChange != null)
            {
                ConsumerPromotionRepository promotionRepository = new ConsumerPromotionRepository(null);

                promotionRepository.modifyConsumerPromotionCost(linkDefinition.getConsumerPromotionDocumentActionType(),
                        _document.getLinkedEntityElementId(), valueToChange);
            }
        }
    }
}
