/*
 * Lists the ways a consumer promotion can be registered, each tied to an integer code, with a
 * lookup from a code back to its constant.
 */
package mobile.touch.domain.entity.consumerpromotion;

public enum ConsumerPromotionRegistrationMode
{
    Manual(1),
    AutomaticWhenStartCommunication(2),
    AutomaticForAllPartyRoleInProfile(3);

    private int _value;

    ConsumerPromotionRegistrationMode(int value)
    {
        _value = value;
    }

    /**
     * Linear search that stops at the first constant with a matching code. getMode(2) gives
     * AutomaticWhenStartCommunication, and an unmatched code such as 0 gives null.
     */
    public static ConsumerPromotionRegistrationMode getMode(int value)
    {
        ConsumerPromotionRegistrationMode result = null;

        ConsumerPromotionRegistrationMode[] values = ConsumerPromotionRegistrationMode.values();

        int size = values.length;

        for (int i = 0; i < size && result == null; i++)
        {
            ConsumerPromotionRegistrationMode tmp = values[i];
            if (
                    tmp.getValue() == value)
            {
                result = tmp;
            }
        }

        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
