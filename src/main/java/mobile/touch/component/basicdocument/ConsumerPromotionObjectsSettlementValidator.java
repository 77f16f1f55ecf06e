/*
 * Checks whether the document's consumer promotion settlement exceeds the allowed object costs,
 * either across the whole settlement or for the product catalog entry taken from the given data
 * row. validate() gets the operation type for the document status from the settlement and the
 * verification moment from the settlement's link definition. Only when these allow it does it run
 * the cost check, then records the resulting message, or clears it, on the document's object
 * settlement validator definition. Equality is decided by product id.
 */
package mobile.touch.component.basicdocument;

import zallatia.data.DataRow;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.consumerpromotion.DocumentOperationType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionDocumentLinkDefinition;

public class ConsumerPromotionObjectsSettlementValidator
        implements IValidator
{
    private boolean _globalValidation;
    private Document _document;
    private DataRow _dataRow;
    private Integer _productId;
    private Integer _productCatalogEntryId;

    /**
     * Ids are taken from the row at construction; a null row leaves both ids null, so a non-global
     * check then passes a null catalog entry id.
     */
    public ConsumerPromotionObjectsSettlementValidator(Document document, DataRow dataRow)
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
        // Returns true untouched when there is no settlement, no link definition, no definition to
        // report to, or a moment and status that do not call for the check.
        boolean result = true;

        ConsumerPromotionSettlement consumerPromotionSettlement = _document.getConsumerPromotionSettlement();
        if (consumerPromotionSettlement != null)
        {
            Integer operationType = consumerPromotionSettlement.checkDocumentStatus(_document.getStatusId(), true);

            ConsumerPromotionDocumentLinkDefinition linkDefinition = consumerPromotionSettlement.getLinkDefinition();

            if (linkDefinition != null)
            {
                Integer verificationMomentId = linkDefinition.getDocumentVerificationMomentId();

                // A moment of 0 falls back to 2; the comparison unboxes the Integer, so a null
                // moment id is not allowed.
                if (verificationMomentId == 0)
                {
                    verificationMomentId = 2;
                }

                // Evaluated as (ExecuteAction and moment 2) or moment 1. Example: moment 1 always
                // checks; moment 0, treated as 2, checks only when the status maps to
                // ExecuteAction.
                if (operationType != null
                    && operationType.equals(DocumentOperationType.ExecuteAction)
                    && verificationMomentId == 2 || verificationMomentId == 1)
                {
                    ValidatorDefinition validatorDefinition = _document.getObjectSettlementValidatorDefinition();
                    if (validatorDefinition != null)
                    {
                        String retult;

                        // A global definition checks the whole settlement with a null entry id;
                        // otherwise only this row's catalog entry is checked.
                        if (validatorDefinition.isGlobal())
                        {
                            retult = consumerPromotionSettlement.checkConsumerPromotionObjectsCostExceeding(false, null);
                        }
                        else
                        {
                            retult = consumerPromotionSettlement.checkConsumerPromotionObjectsCostExceeding(false, _productCatalogEntryId);
                        }

                        // The returned text is the failure message; clearing it on success drops a
                        // message left over from an earlier failed run.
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
        // Equal when it is the same instance, or when the other validator's product id is non-null
        // and matches this one's.
        boolean result = obj == this;

        if (obj instanceof ConsumerPromotionObjectsSettlementValidator)
        {
            ConsumerPromotionObjectsSettlementValidator validator = (ConsumerPromotionObjectsSettlementValidator) obj;

            Integer productId = validator.getProductId();
            // Ids match only when the other validator's id is non-null and equal, so a null id
            // matches only the same instance.
            if (productId != null && productId.equals(_productId))
            {
                result = true;
            }
        }

        return result;
    }

    public boolean isGlobalValidation()
    {
        return _globalValidation;
    }

    public void setGlobalValidation(boolean globalValidation)
    {
        _globalValidation = globalValidation;
    }

    public Integer getProductId()
    {
        return _productId;
    }
}
