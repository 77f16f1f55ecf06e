/*
 * Maps the numeric origin codes 1 to 5 to named constants; Signature.getSignatureOrigin converts a
 * definition's stored code through getType.
 */
package mobile.touch.domain.entity.signature;

public enum SignatureOrigin
{
    SignatureOriginExecutor(1),

    SignatureOriginClient(2),

    SignatureOriginExecutorRelated(3),

    SignatureOriginClientRelated(4),

    SignatureOriginExecutionLevel(5);


    private int _value;


    SignatureOrigin(int value)
    {
        _value = value;
    }

    /**
     * Scans the constants in declaration order and stops at the first whose value matches. For
     * example, getType(4) yields SignatureOriginClientRelated, and an unmatched code such as 0
     * yields null.
     */
    public static SignatureOrigin getType(final int value)
    {
        SignatureOrigin result = null;

        for (final SignatureOrigin tmp : SignatureOrigin.values())
        {
            if (tmp.getValue() == value)
            {
                result = tmp;
            }

            if (result != null)
            {
                break;
            }
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
