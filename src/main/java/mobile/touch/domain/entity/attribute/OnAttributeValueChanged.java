package mobile.touch.domain.entity.attribute;

/**
 * Callback receiving the attribute value whose value changed; it may throw.
 */
public interface OnAttributeValueChanged
{
    //region Public Methods
    void valueChanged(AttributeValue attributeValue)
        throws Exception;
    //endregion
}
