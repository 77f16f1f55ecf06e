/*
 * Library exception for a null operand, built only through create. create appends each extra
 * value's string form to the description with no separator, so create("x=", 1, 2) gives the
 * message "x=12"; a null array adds nothing.
 */
package neon.core.expressions.exception;

import zallatia.common.exception.LibraryException;

public class NullOperandException extends LibraryException
{
    private static final long serialVersionUID = -7398667127303754369L;

    private NullOperandException(String description)
    {
        super(description);
    }

    public static NullOperandException create(String description, Object... values)
    {
        StringBuilder builder = new StringBuilder(description);

        if (values != null)
        {
            for (Object value : values)
            {
                builder.append(value);
            }
        }

        return new NullOperandException(builder.toString());
    }
}
