/*
 * Reads the first operand as a BigDecimal id and looks it up, as an Integer, in that operand's
 * associated values map. It returns the second part of the matching Pair, or null when the id, the
 * map or the entry is missing.
 */
package mobile.touch.domain.entity.survey.operators;

import android.util.Pair;

import java.math.BigDecimal;
import java.util.Map;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

@Deprecated
public class ComboAttributeValueOperator extends BaseExpressionOperator
{
    /**
     * Konstruktor.
     */
    public ComboAttributeValueOperator()
    {
        super(ExpressionOperatorType.ComboAttributeValue);
    }

    /**
     * Lets a subclass reuse this lookup logic under its own ExpressionOperatorType.
     */
    public ComboAttributeValueOperator(ExpressionOperatorType operatorType)
    {
        super(operatorType);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception
    {
        ExpressionOperand result = new ExpressionOperand();
        Object operationResult = getResult();
        result.setValue(operationResult);
        return result;
    }

    private Object getResult() throws Exception
    {
        Object result = null;

        IExpressionElement element = this.getOperandValue(0);

        ExpressionOperand operand = element.getElementValue();

        // If the operand's value is not a BigDecimal, this cast throws ClassCastException.
        BigDecimal surveyCustomFieldEntryId = (BigDecimal) operand.getValue();

        if (surveyCustomFieldEntryId != null)
        {
            // intValue drops any fraction, so an id of 5.7 looks up key 5.
            Integer id = surveyCustomFieldEntryId.intValue();

            Map<Integer, Pair<String, Object>> associatedValues = (Map) operand.getAssociatedValues();
            if (associatedValues != null)
            {
                Pair<String, Object> item = associatedValues.get(id);
                if (item != null)
                {
                    result = item.second;
                }
            }
        }

        return result;
    }
}
