/*
 * Library exception for an invalid operand value. The private constructor forces creation through
 * create, which joins the description and the string form of each extra value with no separator; a
 * null entry adds "null".
 */
package neon.core.expressions.exception;

import zallatia.common.exception.LibraryException;

public class OperandValueException extends LibraryException
{
    private static final long serialVersionUID = -6227977519159487770L;

    private OperandValueException(String description)
    {
        super(description);
    }

    public static OperandValueException create(String description, Object... values)
    {
        StringBuilder builder = new StringBuilder(description);

        if (values != null)
        {
            for (Object value : values)
            {
                builder.append(value);
            }
        }

        return new OperandValueException(builder.toString());
    }
}
