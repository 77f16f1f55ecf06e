package neon.core.expressions;

/**
 * Constant operands whose value depends on the moment of evaluation.
 */
public enum ConstOperandType
{
    /// <summary>
    /// Stała - bieżąca data (bez godziny).
    /// </summary>
    CurrentDate
    ,
    /// <summary>
    /// Stała - bieżąca data i godzina.
    /// </summary>
    CurrentDateTime
}
