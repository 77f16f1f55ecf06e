package mobile.touch.domain.entity.additionalfact;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.Binding;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * A mutable definition carrying an id, name, description and manual-mode flag. Equality and hash
 * code depend on the id alone. Changing the id after the object has been put in a HashSet, or used
 * as a HashMap key, leaves it in the wrong bucket.
 */
public class AdditionalFactDefinition extends TouchEntityElement
{
    /** Entity. */
    private static final Entity Entity = EntityType.AdditionalFactDefinition.getEntity();

    private Integer _id;

    private String _description;

    private Boolean _manualMode;

    private String _name;

    /**
     * Entity constructor.
     */
    public AdditionalFactDefinition()
    {
        super(Entity);
    }

    /**
     * Find AdditionalFactDefinition for specified id.
     * @param id Id.
     * @return Element.
     * @throws Exception Exception.
     */
    public static AdditionalFactDefinition find(int id) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("AdditionalFactDefinitionId", id);
        return (AdditionalFactDefinition)(EntityElementFinder.find(entityIdentity, Entity));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain definition, even when both have the same id.
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        AdditionalFactDefinition that = (AdditionalFactDefinition)(o);

        // Only the id is compared. Two definitions with different names or descriptions but the
        // same id are equal.
        return Binding.objectsEqual(_id, that._id);
    }

    /**
     * Get additional fact definition id.
     */
    public Integer getAdditionalFactDefinitionId()
    {
        return _id;
    }

    /**
     * Set additional fact definition id.
     */
    public void setAdditionalFactDefinitionId(Integer id) { _id = id; }

    /**
     * Get description.
     * @return Description.
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * Set description.
     * @param description Description.
     */
    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Get manualMode.
     * @return manualMode.
     */
    public Boolean getManualMode() { return _manualMode; }

    /**
     * Set manualMode.
     * @param manualMode manualMode.
     */
    public void setManualMode(Boolean manualMode) { _manualMode = manualMode; }

    /**
     * Get name.
     * @return name.
     */
    public String getName(){ return _name; }

    /**
     * Set name.
     * @param name name.
     */
    public void setName(String name){ _name = name; }

    @Override
    public int hashCode()
    {
        // This agrees with equals, since it uses only the id. A null id hashes to 0, so all
        // definitions without an id share one bucket.
        return _id != null ? _id.hashCode() : 0;
    }
}
