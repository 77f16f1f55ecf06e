package mobile.touch.domain.entity.survey;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

/**
* This is SurveySectionEntrySelectedValue entity class.
*/
public class SurveySectionEntrySelectedValue extends TouchPersistanceEntityElement
{    
    /**
     * Entity.
     */
    private static final Entity Entity = EntityType.SurveySectionEntrySelectedValue.getEntity();
    
    /**
     * Entity element id attribute.
     */
    private int _entityElementId;

    /**
     * Entity id attribute.
     */
    private int _entityId;

    /**
     * Id attribute.
     */
    private int _id;

    /**
     * Survey section entry id attribute.
     */
    private int _surveySectionEntryId;

    
    
    /*************************************************************************************************
     * Constructors
     ************************************************************************************************/

    /**
     * Constructor.
     */
    public SurveySectionEntrySelectedValue()
    {
        // Created with no parent element. The ids are ints, so they read 0 until set and can never
        // be null.
        super(Entity, null);
    }
    
    
    
    /*************************************************************************************************
     * Methods.
     ************************************************************************************************/
    
    /**
     * Gets value of entity element id attribute.
     * 
     * @return Value of entity element id attribute.
     */
    public int getEntityElementId()
    {
        return _entityElementId;
    }
    
    /**
     * Sets value of entity element id attribute.
     * 
     * @param entityElementId
     *          Value of entity element id attribute.
     * @throws Exception
     *          Modify exception.
     */
    public void setEntityElementId(int entityElementId)
        throws Exception
    {
        _entityElementId = entityElementId;
        // The field is assigned before the change is announced, so the new value is the one
        // reported. The property name is the getter's name without its get prefix.
        onPropertyChange("EntityElementId", _entityElementId);
        // modified() runs after the notification on every call, even when the value did not
        // change.
        this.modified();
    }
    
    /**
     * Gets value of entity id attribute.
     * 
     * @return Value of entity id attribute.
     */
    public int getEntityId()
    {
        return _entityId;
    }
    
    /**
     * Sets value of entity id attribute.
     * 
     * @param entityId
     *          Value of entity id attribute.
     * @throws Exception
     *          Modify exception.
     */
    public void setEntityId(int entityId)
        throws Exception
    {
        _entityId = entityId;
        // Same order as the other setters: assign, announce under "EntityId", then mark modified.
        onPropertyChange("EntityId", _entityId);
        this.modified();
    }
    
    /**
     * Gets value of id attribute.
     * 
     * @return Value of id attribute.
     */
    public int getId()
    {
        return _id;
    }
    
    /**
     * Sets value of id attribute.
     * 
     * @param id
     *          Value of id attribute.
     * @throws Exception
     *          Modify exception.
     */
    public void setId(int id)
        throws Exception
    {
        _id = id;
        // The id follows the same assign, notify, modify order as the other properties.
        onPropertyChange("Id", _id);
        this.modified();
    }
    
    /**
     * Gets value of survey section entry id attribute.
     * 
     * @return Value of survey section entry id attribute.
     */
    public int getSurveySectionEntryId()
    {
        return _surveySectionEntryId;
    }
    
    /**
     * Sets value of survey section entry id attribute.
     * 
     * @param surveySectionEntryId
     *          Value of survey section entry id attribute.
     * @throws Exception
     *          Modify exception.
     */
    public void setSurveySectionEntryId(int surveySectionEntryId)
        throws Exception
    {
        _surveySectionEntryId = surveySectionEntryId;
        // Same order again: assign, announce, then mark modified.
        onPropertyChange("SurveySectionEntryId", _surveySectionEntryId);
        this.modified();
    }

}
