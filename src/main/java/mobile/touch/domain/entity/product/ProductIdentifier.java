/*
 * Persistable entity element holding one identifier of a product: its own id, its type id, the ids
 * of the entity and entity element it belongs to, the identifier text and a name. Both
 * constructors pass the shared ProductIdentifier entity and a parent element to the base class.
 * The longer one also fills every field except the name, which only setName assigns.
 */
package mobile.touch.domain.entity.product;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class ProductIdentifier extends TouchPersistanceEntityElement
{
    /**
     * Shared descriptor, read through get_entity so the constructors can hand it to super before
     * any instance field is set.
     */
    private static final Entity _entity = EntityType.ProductIdentifier.getEntity();
    private Integer _productIdentifierId;
    private Integer _productIdentifierTypeId;
    private Integer _entityElementId;
    private Integer _entityId;
    private String _identifier;
    private String _name;

    /**
     * No argument is checked, so any of the Integer ids or the identifier may be null.
     */
    public ProductIdentifier(EntityElement parentEntity, Integer productIdentifierId, Integer productIdentifierTypeId,
            Integer entityId, Integer entityElementId, String identifier)
    {
        super(ProductIdentifier.get_entity(), parentEntity);

        this._productIdentifierId = productIdentifierId;
        this._productIdentifierTypeId = productIdentifierTypeId;
        this._entityId = entityId;
        this._entityElementId = entityElementId;
        this._identifier = identifier;
    }

    /**
     * Leaves every field null for the setters to fill in afterwards.
     */
    public ProductIdentifier(EntityElement parentEntity)
    {
        super(ProductIdentifier.get_entity(), parentEntity);
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public static Entity get_entity()
    {
        return _entity;
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
    {
        this._entityElementId = entityElementId;
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
    {
        this._entityId = entityId;
    }

    public String getIdentifier()
    {
        return _identifier;
    }

    public void setIdentifier(String identifier)
    {
        this._identifier = identifier;
    }

    public Integer getProductIdentifierId()
    {
        return _productIdentifierId;
    }

    public void setProductIdentifierId(Integer productIdentifierId)
    {
        this._productIdentifierId = productIdentifierId;
    }

    public Integer getProductIdentifierTypeId()
    {
        return _productIdentifierTypeId;
    }

    public void setProductIdentifierTypeId(Integer productIdentifierTypeId)
    {
        this._productIdentifierTypeId = productIdentifierTypeId;
    }
}
