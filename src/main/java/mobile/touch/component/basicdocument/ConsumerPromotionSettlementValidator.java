/*
 * Validates a document's whole consumer promotion settlement against cost limits. It asks the
 * settlement for a cost-exceeding message and records it on the document's settlement validator
 * definition. Unlike the per-object validators, it takes no data row and does no status or
 * verification moment check.
 */
package mobile.touch.component.basicdocument;

import zallatia.data.DataRow;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;

public class ConsumerPromotionSettlementValidator
        implements IValidator
{
    private DocumentLine _line;
    private Integer _productCatalogEntryId;

    private Integer _productId;
    private Document _document;

    public ConsumerPromotionSettlementValidator(Document document)
    {
        _document = document;
    }

    @Override
    public Object getValidateObject()
    {
        return _line;
    }

    @Override
    public DataRow getDataRow()
    {
        return null;
    }

    @Override
    public boolean validate()
            throws Exception
    {
        // Passes when there is no settlement; with a settlement but no definition, the cost check
        // still runs, its message is discarded and true is returned.
        boolean result = true;

        ConsumerPromotionSettlement consumerPromotionSettlement = _document.getConsumerPromotionSettlement();
        if (consumerPromotionSettlement != null)
        {
            String retult = consumerPromotionSettlement.checkConsumerPromotionCostExceeding();
            ValidatorDefinition validatorDefinition = _document.getSettlementValidatorDefinition();

            if (validatorDefinition != null)
            {
                // A null message means nothing was exceeded; otherwise the message is stored on
                // the definition and validation fails, and a success clears any earlier message.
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

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equal when it is the same instance, or when the other validator's product id is non-null and matches this one's.
        boolean result = obj == this;

        if (obj instanceof ConsumerPromotionSettlementValidator)
        {
            ConsumerPromotionSettlementValidator validator = (ConsumerPromotionSettlementValidator) obj;

            Integer productId = validator.getProductId();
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
}
