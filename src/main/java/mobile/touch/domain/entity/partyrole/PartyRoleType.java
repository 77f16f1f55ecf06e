/*
 * Holds the configuration of one party role type as a TouchEntityElement: name, description, rule
 * sets, workflow, icon, address types and identifier settings. Most fields are fixed at
 * construction. Only the in-relation flag, the small icon id and the workflow definition id can
 * change afterwards, and only the workflow setter raises a property-change notification. find
 * loads a type by id through EntityElementFinder. The UI getters turn the comparison with
 * USER_PARTY_ROLE_TYPE_ID into 0 or 1 integers.
 */
package mobile.touch.domain.entity.partyrole;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class PartyRoleType
    extends TouchEntityElement
{
    /**
     * The id that isUserTypeId compares against; both UI flag getters depend on it.
     */
    public static final int USER_PARTY_ROLE_TYPE_ID = 11;

    private final static Entity ENTITY = EntityType.PartyRoleType.getEntity();

    /**
     * Not set by the constructor, so it stays null until setInRelation is called.
     */
    private Boolean _inRelation;

    private int _id;

    private final String _name;

    private final String _description;

    private final int _requirementsRuleSetId;

    private final Integer _partyRoleStereotypeId;

    /**
     * Declared as int while the constructor takes an Integer, so a null argument throws
     * NullPointerException on unboxing.
     */
    private int _statusWorkflowDefinitionId;

    private final boolean _hasFactDefinitionsAssignment;

    private final boolean _hasInventoryTypesAssignment;

    private final Boolean _hasActionSchema;

    private Integer _smallIconId;

    /**
     * This list and the map below are stored as the references passed in, so later changes made
     * through those references or through the getters show up here.
     */
    private List<Integer> _possibleAddressTypes;

    private Integer _mobileDeduplicationRuleSetId;

    private Map<Integer, String> _registeredIdentifierTypeUseMap;

    private Integer _addressGeoDefinitionId;

    //region Constructors

    public PartyRoleType(int id, String name, String description, int requirementsRuleSetId, Integer partyRoleStereotypeId, Integer statusWorkflowDefinitionId, boolean hasFactDefinitions,
                         boolean hasInventoryTypesAssignment, Boolean hasActionSchema, Integer smallIconId, List<Integer> possibleAddressTypes, Integer mobileDeduplicationRuleSetId,
                         Map<Integer, String> registeredIdentifierTypeUseMap, Integer addressGeoDefinitionId)
    {
        // Ties the base element to the shared party-role-type entity metadata.
        super(ENTITY);

        _id = id;
        _name = name;
        _description = description;
        _requirementsRuleSetId = requirementsRuleSetId;
        _partyRoleStereotypeId = partyRoleStereotypeId;
        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
        _hasFactDefinitionsAssignment = hasFactDefinitions;
        _hasInventoryTypesAssignment = hasInventoryTypesAssignment;
        _hasActionSchema = hasActionSchema;
        _smallIconId = smallIconId;
        _possibleAddressTypes = possibleAddressTypes;
        _mobileDeduplicationRuleSetId = mobileDeduplicationRuleSetId;
        _registeredIdentifierTypeUseMap = registeredIdentifierTypeUseMap;
        _addressGeoDefinitionId = addressGeoDefinitionId;
    }

    //endregion

    //region Static Methods

    public static PartyRoleType find(int partyRoleTypeId)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("PartyRoleTypeId", partyRoleTypeId);
        // The cast expects the finder to return a PartyRoleType for this entity.
        return (PartyRoleType)EntityElementFinder.find(entityIdentity, ENTITY);
    }

    //endregion

    //region Properties

    public Integer getAddressGeoDefinitionId()
    {
        return _addressGeoDefinitionId;
    }

    public String getDescription()
    {
        return _description;
    }

    public Boolean getHasActionSchema()
    {
        return _hasActionSchema;
    }

    public boolean getHasFactDefinitionsAssigned()
    {
        return _hasFactDefinitionsAssignment;
    }

    public boolean getHasInventoryTypesAssignment()
    {
        return _hasInventoryTypesAssignment;
    }

    public int getId()
    {
        return _id;
    }

    public Boolean getInRelation()
    {
        return _inRelation;
    }

    public void setInRelation(Boolean inRelation)
    {
        this._inRelation = inRelation;
    }

    public Integer getMobileDeduplicationRuleSetId()
    {
        return _mobileDeduplicationRuleSetId;
    }

    public String getName()
    {
        return _name;
    }

    public Integer getPartyRoleStereotypeId()
    {
        return _partyRoleStereotypeId;
    }

    public List<Integer> getPossibleAddressTypes()
    {
        return _possibleAddressTypes;
    }

    public Map<Integer, String> getRegisteredIdentifierTypeUseMap()
    {
        return _registeredIdentifierTypeUseMap;
    }

    public int getRequirementsRuleSetId()
    {
        return _requirementsRuleSetId;
    }

    public Integer getSmallIconId()
    {
        return _smallIconId;
    }

    public void setSmallIconId(Integer id)
    {
        _smallIconId = id;
    }

    public int getStatusWorkflowDefinitionId()
    {
        return _statusWorkflowDefinitionId;
    }

    public void setStatusWorkflowDefinitionId(int statusWorkflowDefinitionId)
        throws Exception
    {
        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
        // Unlike setInRelation and setSmallIconId, this setter notifies listeners, under
        // "StatusWorkflowDefinitionId"; it makes no modified() call.
        onPropertyChange("StatusWorkflowDefinitionId", _statusWorkflowDefinitionId);
    }

    //endregion

    //region UI Properties

    public int getUIIsNotUserTypeId()
    {
        // Mirror of getUIIsUserTypeId: an id of 11 gives 0, and any other id gives 1.
        return this.isUserTypeId() ? 0 : 1;
    }

    public int getUIIsUserTypeId()
    {
        // Returns 1 when _id equals USER_PARTY_ROLE_TYPE_ID (for example, id 11) and 0 otherwise.
        return this.isUserTypeId() ? 1 : 0;
    }

    //endregion

    //region Private Methods

    private boolean isUserTypeId()
    {
        return this._id == USER_PARTY_ROLE_TYPE_ID;
    }

    //endregion
}
