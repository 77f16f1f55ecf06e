package neon.core.expressions;

import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.DivideByZeroException;
import zallatia.common.exception.LibraryException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import neon.core.component.AttributeType;
import neon.core.expressions.exception.NullOperandException;

/**
 * Base for operators. It collects exactly getOperandCount() operands and evaluates only when all
 * are present.
 */
public abstract class BaseExpressionOperator implements IExpressionOperator
{
    /**
     * Maksymalna liczba znaków dla wartości typu Text.
     */
    protected static final int MaxTextValueLength = 500;

    /**
     * Tekst dla wartości YES "Tak".
     */
    protected static final String YesText = Dictionary.getInstance().translate("fb127df1-17c2-44c3-94a1-7429e9d28188", "Tak", ContextType.UserMessage);

    /**
     * Tekst dla wartości NO "Nie".
     */
    protected static final String NoText = Dictionary.getInstance().translate("e51504a2-39a3-4f85-8639-7313f5cd8962", "Nie", ContextType.UserMessage);

    /**
     * Both error texts end with the operator value, joined by a space (char 32).
     */
    private static final String InvalidOperandCountForOperator = Dictionary.getInstance().translate("a40acb0b-7d1a-4358-9398-761188767308", "Niezgodna z definicj\u0105 liczba operand\u00f3w dla operatora:", ContextType.Error);

    private static final String InvalidOperandTypeForOperator = Dictionary.getInstance().translate("8e97218d-ee7b-4651-a4fc-7e7594c58201", "Niew\u0142a\u015bciwy typ warto\u015bci operanda dla operatora", ContextType.Error);

    /**
     * Typ operatora.
     */
    private final ExpressionOperatorType _operatorType;

    private final List<IExpressionElement> _operands = new ArrayList<IExpressionElement>();

  
    public BaseExpressionOperator(ExpressionOperatorType operatorType)
    {
        _operatorType = operatorType;
    }

  
    @Override
    public final void addOperand(IExpressionElement operand) throws LibraryException
    {
        // Operands are accepted only while fewer than the required count are held; one more
        // throws. With a variable count of -1, every add throws unless a subclass overrides
        // getOperandCount.
        if (getOperandCount() > _operands.size())
        {
            _operands.add(operand);
            return;
        }

        throwInvalidOperandsCountException();
    }

  
    @Override
    public final ExpressionOperand getElementValue() throws Exception
    {
        // Evaluating with missing operands throws. The return below is never reached because the
        // helper always throws.
        if (getOperandCount() == _operands.size())
        {    
            return evaluate();
        }

        throwInvalidOperandsCountException();
        return null;
    }

  
    @Override
    public final IExpressionElement getOperand(int index) throws Exception
    {
        // An index outside the added operands throws IndexOutOfBoundsException from the list.
        return _operands.get(index);
    }

  
    @Override
    public final ExpressionOperand getOperandValue(int index) throws Exception
    {
        return getOperand(index).getElementValue();
    }


    @Override
    public final ExpressionOperatorType getOperatorType()
    {
        return _operatorType;
    }

  
    @Override
    public final boolean isOperator()
    {
        return true;
    }

  
    @Override
    public final boolean isVariable()
    {
        return false;
    }

    /**
     * No-op default; operators that use a context override it.
     */
    @Override
    public void setCurrentContext(Object context, Integer entityId, Integer entityElementId)
    {
    }

    /**
     * Zwraca liczbę operandów wymaganych przez operator.
     * @return Liczba operandów.
     */
    protected int getOperandCount()
    {
        // Fixed count taken from the operator type; -1 marks a variable count.
        return _operatorType.getOperandCount();
    }

    /**
     * No-op default, so the fixed type count stays in force unless a subclass stores this value.
     */
    @Override
    public void setOperandCount(int operandCount)
    {
    }

    /**
     * Zwraca wartość operanda jako liczbę całkowitą.
     * @param operandId Identyfikator operanda, którego wartość należy zwrócić.
     * @param operandName Nazwa operanda (parametru). Wykorzystywana w komunikatach błędu.
     * @return Wartość operanda jako liczba całkowita.
     * @throws Exception Wystąpił błąd.
     */
    protected final int getOperandIntValue(int operandId, String operandName) throws Exception
    {
        // The operand value must be a BigDecimal or the cast fails. intValue truncates, e.g. 2.9
        // gives 2. A null value throws because no default is given.
        BigDecimal result = (BigDecimal)getOperandObjectValue(operandId, operandName, null);
        return result.intValue();
    }

    protected final int getOperandIntValue(int operandId, String operandName, Integer defaultValue) throws Exception
    {
        BigDecimal result = (BigDecimal)getOperandObjectValue(operandId, operandName, defaultValue);
        // A null value yields the default, e.g. default 5 gives 5. When the default is null too,
        // getOperandObjectValue has already thrown.
        return result == null ? defaultValue : result.intValue();
    }
  
    /**
     * Zwraca obiekt reprezentujący wartość parametru (operatora).
     * @param operandId Identyfikator operanda, którego wartość należy zwrócić.
     * @param operandName Nazwa operanda (parametru). Wykorzystywana w komunikatach błędu.
     * @param defaultValue Wartość domyślna. Jeśli jest różna od null, brak wartości operanda nie powoduje wyjątku.
     * @return Obiekt reprezentujący wartość parametru.
     * @throws Exception Wystąpił błąd.
     */
    protected final Object getOperandObjectValue(int operandId, String operandName, Object defaultValue) throws Exception
    {
        Object result = null;

        // A missing operand always throws, whatever the default. A null value throws only when no
        // default is given.
        IExpressionElement operand = getOperandValue(operandId);
        if (operand != null)
        {
            result = operand.getElementValue().getValue();

            if (result == null && defaultValue == null)
            {
                throw NullOperandException.create("Brak warto\u015bci dla ", operandName, ".");
            }
        }
        else
        {
            throw NullOperandException.create("Brak parametru ", operandName, ".");
        }

        return result;
    }

    /**
     * Sprawdza czy wszystkie operandy są liczbami.
     * @param operands Lista operandów do sprawdzenia.
     * @return True, jeśli wszystkie operandy reprezentują wartość numeryczną. W przeciwnym razie false.
     * @throws Exception Wystąpił błąd.
     */
    protected final boolean isOperandsNumeric(ExpressionOperand... operands) throws Exception
    {
        boolean result = true;

        for (ExpressionOperand operand : operands)
        {
            AttributeType valueType = operand.getValueType();
            // YesNo counts as numeric. With no operands passed, the result is true.
            if (valueType != AttributeType.Value && valueType != AttributeType.Quanity && valueType != AttributeType.YesNo)
            {
                result = false;
                break;
            }
        }

        return result;
    }

    protected final void throwDivideByZero() throws LibraryException
    {
        throw new DivideByZeroException();
    }

    protected final void throwInvalidOperandTypeForOperator() throws LibraryException
    {
        throw new LibraryException(SpannableTextUtils.joinAsText(InvalidOperandTypeForOperator, (char) 32, _operatorType.getValue()));
    }

    private void throwInvalidOperandsCountException() throws LibraryException
    {
        throw new LibraryException(SpannableTextUtils.joinAsText(InvalidOperandCountForOperator, (char) 32, _operatorType.getValue()));
    }
}
