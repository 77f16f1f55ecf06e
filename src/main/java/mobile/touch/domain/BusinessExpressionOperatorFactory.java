/*
 * Maps each expression operator type to a newly created business operator for the expression
 * engine. Every call builds a fresh object, so no operator state is shared between callers. Types
 * without a case here yield null.
 */
package mobile.touch.domain;

import mobile.touch.domain.entity.productscope.ProductScopeStatisticsOperator;
import mobile.touch.domain.entity.survey.operators.AdditionalFactValueOperator;
import mobile.touch.domain.entity.survey.operators.ComboAttributeValue2Operator;
import mobile.touch.domain.entity.survey.operators.ComboAttributeValueOperator;
import mobile.touch.domain.entity.survey.operators.IsVisibleValueOperator;
import mobile.touch.domain.entity.survey.operators.SalesAggregateValueOperator;
import mobile.touch.domain.entity.survey.operators.SurveyValue2Operator;
import mobile.touch.domain.service.document.DocumentAvailability2Operator;
import mobile.touch.domain.service.document.DocumentAvailabilityOperator;
import mobile.touch.domain.service.document.DocumentAvailabilityProductListOperator;
import mobile.touch.domain.service.document.DocumentQuantityOperator;
import mobile.touch.domain.service.document.DocumentValueOperator;
import mobile.touch.domain.service.inventory.InventoryQuantityOperator;
import mobile.touch.domain.service.inventory.InventoryValueOperator;
import mobile.touch.domain.service.promotion.PromotionThresholdCountOperator;
import mobile.touch.domain.service.survey.SurveyValueOperator;

import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionOperator;
import neon.core.expressions.IExpressionOperatorFactory;

public class BusinessExpressionOperatorFactory implements IExpressionOperatorFactory
{
    @Override
    public IExpressionOperator getOperator(ExpressionOperatorType operatorType)
    {
        // Stays null for any operator type not handled below, so callers receive null rather than
        // an exception.
        IExpressionOperator result = null;

        // Switching on a null operatorType throws NullPointerException before any case is tested.
        switch (operatorType)
        {
            case ComboAttributeValue:
                result = new ComboAttributeValueOperator();
                break;

            // The numbered variants, such as ComboAttributeValue2, map to their own operator
            // classes, not to the unnumbered ones.
            case ComboAttributeValue2:
                result = new ComboAttributeValue2Operator();
                break;

            // Document-related types are served by operators from the document service package,
            // while the survey and attribute types use the survey operators package.
            case DocAvailability:
                result = new DocumentAvailabilityOperator();
                break;

            case DocAvailability2:
                result = new DocumentAvailability2Operator();
                break;

            case DocAvailabilityProductList:
                result = new DocumentAvailabilityProductListOperator();
                break;

            case DocQuantity:
                result = new DocumentQuantityOperator();
                break;

            case DocValue:
                result = new DocumentValueOperator();
                break;

            // InventoryQuantity and InventoryValue sit far apart in this switch, but both come
            // from the inventory service package.
            case InventoryQuantity:
                result = new InventoryQuantityOperator();
                break;

            case IsVisible:
                result = new IsVisibleValueOperator();
                break;

            case ProductScopeStatistics:
                result = new ProductScopeStatisticsOperator();
                break;

            // The enum constant is spelled PromotionTresholdCount while the operator class is
            // PromotionThresholdCountOperator, so renaming either one must keep this case
            // matching.
            case PromotionTresholdCount:
                result = new PromotionThresholdCountOperator();
                break;

            case SurveyValue2:
                result = new SurveyValue2Operator();
                break;

            case SurveyValue:
                result = new SurveyValueOperator();
                break;

            case SalesAggregateValue:
                result = new SalesAggregateValueOperator();
                break;

            case AdditionalFactValue:
                result = new AdditionalFactValueOperator();
                break;

            case InventoryValue:
                result = new InventoryValueOperator();
                break;

            // Unlisted types fall through to here and leave the result null.
            default:
                break;
        }

        return result;
    }
}
