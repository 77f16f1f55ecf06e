/*
 * Maps the kinds of file entity an object category can refer to onto integer codes, with a lookup
 * from a code back to its constant.
 */
package mobile.touch.domain.entity.consumerpromotion;

public enum ConsumerPromotionObjectCategoryFileEntity
{
    Product(75),
    AttributeEntry(15);

    private int _value;

    ConsumerPromotionObjectCategoryFileEntity(int value)
    {
        _value = value;
    }

    /**
     * Linear search over the constants that stops at the first match. getVal(75) gives Product,
     * and a code with no constant, such as 1, gives null.
     */
    public static ConsumerPromotionObjectCategoryFileEntity getVal(int value)
    {
        ConsumerPromotionObjectCategoryFileEntity result = null;

        ConsumerPromotionObjectCategoryFileEntity[] values = ConsumerPromotionObjectCategoryFileEntity.values();

        int size = values.length;

        for (int i = 0; i < size && result == null; i++)
        {
            ConsumerPromotionObjectCategoryFileEntity tmp = values[i];

            if (tmp.getValue() == value)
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
