/*
 * Records one change of an attribute value: which attribute, on which entity and optional entity
 * element, within which transaction and at what operation date, with the value and attribute entry
 * id before and after the change. Values are held as strings, so callers convert typed values
 * before building a record. The constructor fills every field except the user party role id, and
 * each field can be replaced later through its setter. The element is registered with the
 * superclass under the entity of EntityType.Attribute.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.Date;
import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class AttributeValueLog
        extends TouchEntityElement
{
    //region Private Fields
    private static final Entity _entity = EntityType.Attribute.getEntity();

    /**
     * Not set by the constructor, so it stays 0 until setUserPartyRoleId is called.
     */
    private int _userPartyRoleId;
    private String _attributeValueLogId;
    private String _transactionId;
    /**
     * Kept as passed; no copy of the Date is taken here, unlike the start value in
     * AttributeTimeValue.
     */
    private Date _operationDate;
    private int _attributeId;
    private int _entityId;
    /**
     * Nullable, unlike the int attribute and entity ids, so a record can name an entity without an
     * element.
     */
    private Integer _entityElementId;
    /**
     * Start and end values pair with their attribute entry ids; either id may be null.
     */
    private String _startValue;
    private Integer _startAttributeEntryId;
    private String _endValue;
    private Integer _endAttributeEntryId;
    //endregion

    //region Constructor
    public AttributeValueLog(
            String atributteValueLogId,
            String transactionId,
            Date operationDate,
            int attributeId,
            int entityId,
            Integer entityElementId,
            String startValue,
            Integer startAttributteEntryId,
            String endValue,
            Integer endAttributteEntryId)
    {
        super(_entity);

        _attributeValueLogId = atributteValueLogId;
        _transactionId = transactionId;
        _operationDate = operationDate;
        _attributeId = attributeId;
        _entityId = entityId;
        _entityElementId = entityElementId;
        _startValue = startValue;
        _startAttributeEntryId = startAttributteEntryId;
        _endValue = endValue;
        _endAttributeEntryId = endAttributteEntryId;
    }
    //endregion

    //region Public Properties
    public int getAttributeId()
    {
        return _attributeId;
    }

    public void setAttributeId(int value)
    {
        _attributeId = value;
    }

    public String getAttributeValueLogId()
    {
        return _attributeValueLogId;
    }

    public void setAttributeValueLogId(String value)
    {
        _attributeValueLogId = value;
    }

    public Integer getEndAttributeEntryId()
    {
        return _endAttributeEntryId;
    }


    public void setEndAttributeEntryId(Integer value)
    {
        _endAttributeEntryId = value;
    }

    public String getEndValue()
    {
        return _endValue;
    }

    public void setEndValue(String value)
    {
        _endValue = value;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer value)
    {
        _entityElementId = value;
    }

    public int getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(int value)
    {
        _entityId = value;
    }

    public Date getOperationDate()
    {
        return _operationDate;
    }

    public void setOperationDate(Date value)
    {
        _operationDate = value;
    }

    public Integer getStartAttributeEntryId()
    {
        return _startAttributeEntryId;
    }

    public void setStartAttributeEntryId(Integer value)
    {
        _startAttributeEntryId = value;
    }

    public String getStartValue()
    {
        return _startValue;
    }

    public void setStartValue(String value)
    {
        _startValue = value;
    }

    public String getTransactionId()
    {
        return _transactionId;
    }

    public int getUserPartyRoleId()
    {
        return _userPartyRoleId;
    }

    public void setUserPartyRoleId(int value)
    {
        _userPartyRoleId = value;
    }

    /**
     * Sets the value returned by getTransactionId; it is the only setter for that field.
     */
    public void setTansactionId(String value)
    {
        _transactionId = value;
    }
    //endregion
}
