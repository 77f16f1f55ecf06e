/*
 * Holds the configuration of one party role owner type, loaded through find by its
 * PartyRoleOwnerTypeId. PartyRoleOwner.createOwner reads its stereotype, primary flag,
 * auto-update-assignment flag and action definition availability id to decide whether the current
 * user becomes the owner. setPartyRoleOwnerType copies getId into the owner's type id. Apart from
 * find, the class only stores and returns the values given to it, without checks.
 */
package mobile.touch.domain.entity.partyroleowner;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class PartyRoleOwnerType
    extends TouchEntityElement
{
    /**
     * Entity definition shared by every instance and passed to the base constructor and to find.
     */
    private static final Entity _entity = EntityType.PartyRoleOwnerType.getEntity();

    /**
     * createOwner uses this id both for the availability query and as the key in its addressation
     * cache, so types with the same id share one cached result.
     */
    private Integer _actionDefinitionAvailabilityId;
    private Boolean _allowRelationshipDelete;
    /**
     * With an ATTENDANT stereotype, true is enough for createOwner to assign the current user when
     * the availability list has rows, whatever the primary flag and supervisor are.
     */
    private Boolean _autoUpdateAssignment;
    private Boolean _autoUpdateOwner;
    private Integer _enabledRuleSetId;
    private Boolean _historyLogMode;
    /**
     * The owner type's own id; setPartyRoleOwnerType on an owner copies it into that owner's type
     * id.
     */
    private Integer _id;
    /**
     * createOwner uses this together with a party role that has no supervisor: with both, an
     * ATTENDANT type assigns the current user when the availability list has rows.
     */
    private Boolean _isPrimary;
    private String _name;
    /**
     * Stored as given; the factory and createOwner branch on it.
     * PartyRoleOwnerStereotype.getPartyRoleOwnerStereotype turns stored integers into these
     * constants.
     */
    private PartyRoleOwnerStereotype _partyRoleOwnerStereotype;
    private Integer _partyRoleTypeId;
    private Integer _partyRoleTypeRelationshipId;
    private Integer _payerClassifyingAttributeId;
    private Integer _requiredRuleSetId;
    private Integer _visibleRuleSetId;

    public PartyRoleOwnerType()
    {
        super(_entity);
    }

    /**
     * Looks the type up by its PartyRoleOwnerTypeId key and casts the generic result to this
     * class; PartyRoleOwner.getPartyRoleOwnerType calls it to load a type lazily.
     */
    public static PartyRoleOwnerType find(int partyRoleOwnerTypeId)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("PartyRoleOwnerTypeId", partyRoleOwnerTypeId);
        PartyRoleOwnerType partyRoleOwnerType = (PartyRoleOwnerType)EntityElementFinder.find(entityIdentity, PartyRoleOwnerType._entity);
        //TODO: Manage not exist entity.
        return partyRoleOwnerType;
    }

    public Integer getActionDefinitionAvailabilityId()
    {
        return _actionDefinitionAvailabilityId;
    }

    public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
    {
        _actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
    }

    public Boolean getAllowRelationshipDelete()
    {
        return _allowRelationshipDelete;
    }

    public void setAllowRelationshipDelete(Boolean allowRalationshipDelete)
    {
        _allowRelationshipDelete = allowRalationshipDelete;
    }

    /**
     * Returns the boxed value as stored, so it is null until a value has been set.
     */
    public Boolean getAutoUpdateAssignment()
    {
        return _autoUpdateAssignment;
    }

    public void setAutoUpdateAssignment(Boolean autoUpdateAssignment)
    {
        _autoUpdateAssignment = autoUpdateAssignment;
    }

    public Boolean getAutoUpdateOwner()
    {
        return _autoUpdateOwner;
    }

    public void setAutoUpdateOwner(Boolean autoUpdateOwner)
    {
        _autoUpdateOwner = autoUpdateOwner;
    }

    public Integer getEnabledRuleSetId()
    {
        return _enabledRuleSetId;
    }

    public void setEnabledRuleSetId(Integer enabledRuleSetId)
    {
        _enabledRuleSetId = enabledRuleSetId;
    }

    public Boolean getHistoryLogMode()
    {
        return _historyLogMode;
    }

    public void setHistoryLogMode(Boolean historyLogMode)
    {
        _historyLogMode = historyLogMode;
    }

    public Integer getId()
    {
        return _id;
    }

    public void setId(Integer id)
    {
        _id = id;
    }

    /**
     * Returns the boxed value as stored, so it is null until a value has been set.
     */
    public Boolean getIsPrimary()
    {
        return _isPrimary;
    }

    public void setIsPrimary(Boolean isPrimary)
    {
        _isPrimary = isPrimary;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public PartyRoleOwnerStereotype getPartyRoleOwnerStereotype()
    {
        return _partyRoleOwnerStereotype;
    }

    public void setPartyRoleOwnerStereotype(PartyRoleOwnerStereotype partyRoleOwnerStereotype)
    {
        _partyRoleOwnerStereotype = partyRoleOwnerStereotype;
    }

    public Integer getPartyRoleTypeId()
    {
        return _partyRoleTypeId;
    }

    public void setPartyRoleTypeId(Integer partyRoleTypeId)
    {
        _partyRoleTypeId = partyRoleTypeId;
    }

    public Integer getPartyRoleTypeRelationshipId()
    {
        return _partyRoleTypeRelationshipId;
    }

    public void setPartyRoleTypeRelationshipId(Integer partyRoleTypeRelationshipId)
    {
        _partyRoleTypeRelationshipId = partyRoleTypeRelationshipId;
    }

    public Integer getPayerClassifyingAttributeId()
    {
        return _payerClassifyingAttributeId;
    }

    public void setPayerClassifyingAttributeId(Integer payerClassifyingAttributeId)
    {
        _payerClassifyingAttributeId = payerClassifyingAttributeId;
    }

    public Integer getRequiredRuleSetId()
    {
        return _requiredRuleSetId;
    }

    public void setRequiredRuleSetId(Integer requiredRuleSetId)
    {
        _requiredRuleSetId = requiredRuleSetId;
    }

    public Integer getVisibleRuleSetId()
    {
        return _visibleRuleSetId;
    }

    public void setVisibleRuleSetId(Integer visibleRuleSetId)
    {
        _visibleRuleSetId = visibleRuleSetId;
    }
}
