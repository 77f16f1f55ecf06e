/*
 * Holds an operand's raw value with its attribute type and detail value type. The fields and the
 * constructor are package-private, so only code in this package can build or read it.
 */
package neon.core.expressions;

import neon.core.component.AttributeType;

public class OperandWithType
{
    Object value;
    AttributeType valueType;
    ExpressionOperandValueType detailValueType;


    OperandWithType(Object value, AttributeType valueType, ExpressionOperandValueType detailValueType)
    {
        this.value = value;
        this.valueType = valueType;
        this.detailValueType = detailValueType;
    }
}
