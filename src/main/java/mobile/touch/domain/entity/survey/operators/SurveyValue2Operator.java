/*
 * Evaluates a survey field value from four operands: a survey definition id, a field address
 * string, a multiple-data-usage code and a historical-data-usage code. getResult normalizes these
 * operands. findValue then parses the address into ids, asks the inherited survey info cache for
 * matching entries filtered by the inherited context fields, and reduces them to one value. The
 * result is null when a required operand, the context or the cache is missing.
 */
package mobile.touch.domain.entity.survey.operators;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.TouchRuleOperatorSurveyValueHistoricalDataUsage;
import mobile.touch.domain.service.survey.FunctionParameterMultipleDataUsage;
import mobile.touch.domain.service.survey.SurveyValueOperator;

import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class SurveyValue2Operator extends SurveyValueOperator
{
    public SurveyValue2Operator()
    {
        super(ExpressionOperatorType.SurveyValue2);
    }

    @Override
    public Object getResult() throws Exception
    {
        IExpressionElement operand1 = getOperandValue(0);
        IExpressionElement operand2 = getOperandValue(1);
        IExpressionElement operand3 = getOperandValue(2);
        IExpressionElement operand4 = getOperandValue(3);

        BigDecimal surveyDefinitionId = (BigDecimal) operand1.getElementValue().getValue();
        String fieldAddress = (String) operand2.getElementValue().getValue();
        // Only one leading "@" is stripped, so "@abc" and "abc" are parsed alike.
        if (fieldAddress != null && fieldAddress.startsWith("@"))
        {
            fieldAddress = fieldAddress.substring("@".length());
        }
        BigDecimal multipleDataUsageId = (BigDecimal) operand3.getElementValue().getValue();
        Object operand4Value = operand4.getElementValue().getValue();
        Integer historicalDataUsageId;
        // The fourth operand may arrive as a BigDecimal, which is truncated with intValue, or as
        // an Integer. Any other non-null type makes the cast throw ClassCastException.
        if (operand4Value instanceof BigDecimal)
        {
            historicalDataUsageId = operand4Value == null ? null : ((BigDecimal) operand4Value).intValue();
        }
        else
        {
            historicalDataUsageId = (Integer) operand4Value;
        }

        // A missing code becomes -1 and maps to Unknown, while a code such as 7 yields null.
        TouchRuleOperatorSurveyValueHistoricalDataUsage historicalDataUsage = TouchRuleOperatorSurveyValueHistoricalDataUsage
            .getType(historicalDataUsageId == null ? -1 : historicalDataUsageId);

        Object result = null;

        // _hasContext and _surveyInfoCache come from SurveyValueOperator, and without both no
        // lookup is made.
        if (surveyDefinitionId != null && fieldAddress != null && multipleDataUsageId != null && _hasContext
            && _surveyInfoCache != null)
        {
            Object[] fieldAdress = ExpressionOperand.findIds(fieldAddress);
            FunctionParameterMultipleDataUsage multipleDataUsage = FunctionParameterMultipleDataUsage
                .getType(multipleDataUsageId.intValue());

            result = findValue(surveyDefinitionId.intValue(), fieldAdress, multipleDataUsage, historicalDataUsage);
        }

        return result;
    }

    private Object findValue(Integer surveyDefinitionId, Object[] fieldAddress,
        FunctionParameterMultipleDataUsage multipleDataUsage, TouchRuleOperatorSurveyValueHistoricalDataUsage historicalDataUsage)
        throws Exception
    {
        Object result = null;

        if (fieldAddress != null)
        {
            // Element 1 of the parsed address is the section entry definition id and element 2 is
            // the line entity element id. Both must be Integer or the casts fail, and element 0 is
            // not used here.
            Integer surveySectionEntryDefinitionId = (Integer) fieldAddress[1];
            Integer lineEntityElementId = (Integer) fieldAddress[2];

            List<SurveySectionEntry> entries = _surveyInfoCache
                .getSurveyValue(surveyDefinitionId, surveySectionEntryDefinitionId, _createDate, _clientPartyRoleId,
                    _linkedEntityId, _linkedEntityElementId, _concernsEntityId, _concernsEntityElementId, _surveyId,
                    _contextEntityId, _contextEntityElementId, historicalDataUsage, lineEntityElementId, _creatorPartyRoleId);

            // The inherited getValueFromEntries uses multipleDataUsage to reduce the entry list to
            // a single value.
            result = getValueFromEntries(entries, multipleDataUsage);
        }

        return result;
    }
}
