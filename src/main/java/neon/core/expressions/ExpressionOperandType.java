/*
 * Integer tags telling a literal value operand from a variable reference.
 */
package neon.core.expressions;

public class ExpressionOperandType {
    public static final int Value = 1;
    public static final int Variable = 2;
}
