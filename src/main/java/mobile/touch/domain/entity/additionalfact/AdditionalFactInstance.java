/*
 * Represents one recorded additional fact: a named, typed record linked to an additional fact
 * definition and to the entity element it concerns, with its own creation date and creator. A new
 * instance is stamped with the current date and the current user as creator. Its attributes are
 * defined per definition but valued per instance. Choosing a definition loads that definition and
 * reloads both attribute sets. Storage, including deletion, goes through a lazily created
 * repository that is also handed to the base class for attribute handling.
 */
package mobile.touch.domain.entity.additionalfact;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityFunction;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;

import neon.core.entity.IDynamicField;

public class AdditionalFactInstance extends AttributeSupportBaseEntityElement
{
    // <editor-fold defaultstate="collapsed" desc=" Class Fields ">
    private static final Entity _entity;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Fields ">
    private Integer _id;

    private String _typeName;

    private Date _createDate;

    private Integer _creatorPartyRoleId;

    private AdditionalFactInstanceRepository _additionalFactInstanceRepository;

    private Integer _additionalFactDefinitionId;

    /**
     * Loaded only by setAdditionalFactDefinitionId and kept in step with
     * _additionalFactDefinitionId there; assigning the id any other way leaves it unchanged.
     */
    private AdditionalFactDefinition _additionalFactDefinition;

    private String _name;

    private Integer _concernsEntityId;

    private Integer _concernsEntityElementId;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Class constructor ">
    static
    {
        _entity = EntityType.AdditionalFactInstance.getEntity();
    }

    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Constructors ">
    public AdditionalFactInstance()
    {
        super(_entity, null);

        // Only this public constructor stamps creation data, so instances built by other paths do
        // not get a default date or creator here.
        this.initializeNew();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Public Static Methods ">
    public static AdditionalFactInstance find(int additionalFactInstanceId)
            throws Exception
    {
        // The key name given here is the identity column used to look the element up, paired with
        // the requested id.
        EntityIdentity entityIdentity = new EntityIdentity("AdditionalFactInstanceId",
                additionalFactInstanceId);

        return (AdditionalFactInstance) EntityElementFinder.find(entityIdentity, _entity);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Auto generated Accessors ">
    public AdditionalFactDefinition getAdditionalFactDefinition()
    {
        return _additionalFactDefinition;
    }

    public Integer getAdditionalFactDefinitionId()
    {
        return _additionalFactDefinitionId;
    }

    public void setAdditionalFactDefinitionId(Integer additionalFactDefinitionId)
            throws Exception
    {
        // The id is stored before the reloads, so getAttributeEntityElementId already returns the
        // new definition when attributes are fetched again.
        _additionalFactDefinitionId = additionalFactDefinitionId;
        _additionalFactDefinition = AdditionalFactDefinition.find(_additionalFactDefinitionId);
        // Both simple and binary attributes are refreshed, so values tied to the previous
        // definition are not kept.
        this.reloadAttributes();
        this.reloadBinaryAttributes();
    }

    public Integer getAdditionalFactInstanceId()
    {
        return _id;
    }

    public void setAdditionalFactInstanceId(Integer additionalFactInstanceId)
    {
        _id = additionalFactInstanceId;
    }

    public AdditionalFactInstanceRepository getAdditionalFactInstanceRepository()
            throws Exception
    {
        if (_additionalFactInstanceRepository == null)
        {
            // Created on first request and then reused; the constructor argument is passed as
            // null.
            _additionalFactInstanceRepository = new AdditionalFactInstanceRepository(null);
        }

        return _additionalFactInstanceRepository;
    }

    @Override
    public Integer getAttributeEntityElementId() throws Exception
    {
        // Attribute definitions belong to the fact definition, not to the instance. For definition
        // id 7, attributes are described by the AdditionalFactDefinition entity with element 7.
        return _additionalFactDefinitionId;
    }

    @Override
    public Integer getAttributeEntityId() throws Exception
    {
        return EntityType.AdditionalFactDefinition.getValue();
    }

    @Override
    public Integer getAttributeValueEntityElementId()
    {
        // Attribute values are stored against this instance. For instance id 12, values go to this
        // entity's id with element 12, while definitions come from its fact definition.
        return _id;
    }

    @Override
    public Integer getAttributeValueEntityId()
    {
        return this.getEntity().getId();
    }

    public Integer getConcernsEntityElementId()
    {
        return _concernsEntityElementId;
    }

    public void setConcernsEntityElementId(Integer concernsEntityElementId)
    {
        _concernsEntityElementId = concernsEntityElementId;
    }

    public Integer getConcernsEntityId()
    {
        return _concernsEntityId;
    }

    public void setConcernsEntityId(Integer concernsEntityId)
    {
        _concernsEntityId = concernsEntityId;
    }

    public Date getCreateDate()
    {
        return _createDate;
    }

    public void setCreateDate(Date createDate)
    {
        _createDate = createDate;
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(Integer creatorPartyRoleId)
    {
        _creatorPartyRoleId = creatorPartyRoleId;
    }

    @Override
    public IDynamicField getDynamicField(Integer attributeId)
            throws Exception
    {
        IDynamicField value = null;

        // The three attribute maps are searched in a fixed order: simple, then many-of-many, then
        // one-of-many. The first map holding the id wins, and null is returned when none does.
        if (this.getSimpleAttributes().containsKey(attributeId))
        {
            // The getter is used for the key test and the backing field for the read, so both
            // refer to the same map.
            value = _simpleAttributes.get(attributeId);
        }
        else if (this.getManyOfManyAttributes().containsKey(attributeId))
        {
            value = _manyOfManyAttributes.get(attributeId);
        }
        else if (this.getOneOfManyAttributes().containsKey(attributeId))
        {
            value = _oneOfManyAttributes.get(attributeId);
        }

        return value;
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId)
            throws Exception
    {
        // Every dynamic field found here is treated as an AttributeValue; an unknown attribute id
        // gives a null result instead of a value.
        AttributeValue value = (AttributeValue) this.getDynamicField(attributeId);

        Object result = null;
        if (value != null)
        {
            result = value.getValue();
        }

        return result;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getTypeName()
    {
        return _typeName;
    }

    public void setTypeName(String typeName)
    {
        _typeName = typeName;
    }

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Public Methods ">
    /**
     * Removes the additional fact instance.
     *
     * @throws Exception
     */
    @EntityFunction
    public void remove()
            throws Exception
    {
        // The state must be Deleted before persisting so that the save removes the record rather
        // than updating it.
        this.setState(EntityState.Deleted);
        this.persist();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Protected Methods ">
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
            throws Exception
    {
        // The base class performs its attribute loading and saving through this same lazily
        // created repository.
        return this.getAdditionalFactInstanceRepository();
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Private Methods ">
    private void initializeNew()
    {
        _createDate = new Date();

        // The creator is the id of the user currently logged into the application at construction
        // time.
        int currentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        _creatorPartyRoleId = currentUserId;
    }

    // </editor-fold>
}
