/*
 * Checks whether the document's consumer promotion settlement exceeds the allowed object
 * quantities, either across the whole settlement or for the product catalog entry read from the
 * given data row. validate() asks the settlement for the operation type implied by the document
 * status and reads the verification moment from the settlement's link definition. Only when the
 * status and moment allow it does it run the exceeding check. It then writes the resulting message
 * to the document's object quantity validator definition, or clears that message. Validators of
 * this type compare equal by product id.
 */
package mobile.touch.component.basicdocument;

import zallatia.data.DataRow;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.consumerpromotion.DocumentOperationType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;

public class ConsumerPromotionObjectsQuantitySettlementValidator
        implements IValidator
{
    private boolean _globalValidation;
    private Document _document;
    private DataRow _dataRow;
    private Integer _productId;
    private Integer _productCatalogEntryId;

    /**
     * The product and catalog entry ids are read from the row once, here; with a null row both
     * stay null, so a non-global check later passes a null catalog entry id.
     */
    public ConsumerPromotionObjectsQuantitySettlementValidator(Document document, DataRow dataRow)
    {
        _document = document;
        _dataRow = dataRow;
        if (_dataRow != null)
        {
            _productId = dataRow.getValueAsInt("ProductId");
            _productCatalogEntryId = dataRow.getValueAsInt("ProductCatalogEntryId");
        }
    }

    @Override
    public Object getValidateObject()
    {
        return null;
    }

    @Override
    public DataRow getDataRow()
    {
        return _dataRow;
    }

    @Override
    public boolean validate()
            throws Exception
    {
        // Validation passes by default: with no settlement, no link definition, a moment that does
        // not allow checking, or no validator definition, true is returned and no message is
        // touched.
        boolean result = true;

        ConsumerPromotionSettlement consumerPromotionSettlement = _document.getConsumerPromotionSettlement();
        if (consumerPromotionSettlement != null)
        {
            // Reads the quantity statuses; the cost validator passes true as the second argument.
            Integer operationType = consumerPromotionSettlement.checkDocumentStatus(_document.getStatusId(), false, true);

            ConsumerPromotionDocumentLinkDefinition consumerPromotionDocumentLinkDefinition = consumerPromotionSettlement.getLinkDefinition();
            if (consumerPromotionDocumentLinkDefinition != null)
            {
                Integer verificationMomentId = consumerPromotionDocumentLinkDefinition.getDocumentVerificationMomentId();
                // A stored moment of 0 is handled exactly like 2; the Integer is unboxed for these
                // comparisons, so the moment id must not be null.
                if (verificationMomentId == 0)
                {
                    verificationMomentId = 2;
                }

                // Java groups this as (operation is ExecuteAction and moment is 2) or moment is 1.
                // Moment 1 checks whatever the status is, and moment 2 checks only when the status
                // maps to ExecuteAction. Example: a stored 0 with ExecuteAction becomes 2 and runs
                // the check; the same 0 with any other operation skips it.
                if (operationType != null
                    && operationType.equals(DocumentOperationType.ExecuteAction)
                    && verificationMomentId == 2 || verificationMomentId == 1)
                {
                    ValidatorDefinition validatorDefinition = _document.getObjectQuantitySettlementValidatorDefinition();

                    if (validatorDefinition != null)
                    {
                        String retult;

                        // The definition's global flag picks between checking the whole
                        // settlement, passed a null entry id, and checking only this row's catalog
                        // entry.
                        if (validatorDefinition.isGlobal())
                        {
                            retult = consumerPromotionSettlement.checkConsumerPromotionObjectsQuantityExceeding(false, null);
                        }
                        else
                        {
                            retult = consumerPromotionSettlement.checkConsumerPromotionObjectsQuantityExceeding(false, _productCatalogEntryId);
                        }

                        // A non-null result is the message to show; storing it on failure and
                        // clearing it on success keeps a message from an earlier run from
                        // surviving a later pass.
                        if (retult != null)
                        {
                            validatorDefinition.setMessage(retult);
                            result = false;
                        }
                        else
                        {
                            validatorDefinition.setMessage(null);
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal when it is the same instance, or to the same type whose product id is non-null and
        // matches this one.
        boolean result = obj == this;

        if (obj instanceof ConsumerPromotionObjectsQuantitySettlementValidator)
        {
            ConsumerPromotionObjectsQuantitySettlementValidator validator = (ConsumerPromotionObjectsQuantitySettlementValidator) obj;

            Integer productId = validator.getProductId();
            // A null id on either side matches only by identity, since the other id must be
            // non-null and Integer.equals(null) is false.
            if (productId != null && productId.equals(_productId))
            {
                result = true;
            }
        }

        return result;
    }

    public Integer getProductId()
    {
        return _productId;
    }

    public boolean isGlobalValidation()
    {
        return _globalValidation;
    }

    public void setGlobalValidation(boolean globalValidation)
    {
        _globalValidation = globalValidation;
    }
}
