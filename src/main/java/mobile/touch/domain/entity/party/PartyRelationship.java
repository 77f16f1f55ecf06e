/*
 * Models one relationship between a first and a second party role of a given relationship type,
 * with a direction and a record source, and exposes it as an editable entity element with custom
 * attributes. Setters store a value, raise a property change and mark the element modified.
 * Getters load the related PartyRole and PartyRelationshipType entities on first use and cache
 * them in fields. The add, edit and delete permissions are returned as 1 or 0 and combine three
 * things: the wizard state, the UI flags of both roles, and rule sets evaluated by RulesManager.
 * Validation of SecondPartyRoleId depends on the _isFinalValidation flag, which validate() sets
 * before it runs that check.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.RefreshElement;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeEntry;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.attribute.AttributeRepository;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerTypeRepository;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.rules.RulesManager;

/**
 * Builds on the attribute-support base so that attribute definitions of the relationship type can
 * carry values for this relationship. Instances come from find() through EntityElementFinder, or
 * from the typed constructor for a new relationship.
 */
public class PartyRelationship extends AttributeSupportBaseEntityElement 
{
    /**
     * Cache of the edition rule set result. It stays null for an element in the New state, because
     * getCanEdit does not evaluate the rule set then. Once filled, it is not recomputed for this
     * instance.
     */
    private Boolean _canEdit = null;
    /**
     * Cache of the removal rule set result, filled on the first getCanDelete call made outside a
     * wizard.
     */
    private Boolean _canDelete;
    
    /**
     * Shared entity descriptor, used by the constructors, by find() and by the wizard check.
     */
    private static final Entity _entity = EntityType.PartyRelationship.getEntity();
    
    /**
     * Loaded by findFirstPartyRoleEntity only while it is null. setFirstPartyRoleId leaves it
     * untouched, so a role loaded earlier stays cached after the id changes.
     */
    private PartyRole _firstPartyRole = null;
    private Integer _firstPartyRoleId;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean _isAutoUpdateOwnerDisabled = false;
    /**
     * Null until a direction is set; getDirection then reports -1, and getDirectionName and
     * getUICanAddNewPartyRole need it non-null.
     */
    private RelationshipDirectionType _direction;
    /**
     * Loaded from _typeId by findPartyRelationshipTypeEntity on first use. setTypeId does not
     * clear it.
     */
    private PartyRelationshipType _partyRelationshipType = null;
    /**
     * Loaded by findSecondPartyRoleEntity while null and the id is present. setSecondPartyRoleId
     * leaves it untouched.
     */
    private PartyRole _secondPartyRole;
    private Integer _secondPartyRoleId;
    
    
    /**
     * Created on demand by getPartyRelationshipRepository and reused by validation and by the
     * attribute-support base.
     */
    private PartyRelationshipRepository _partyRelationshipRepository;    
    
    /**
     * Key of this relationship: it is used as the attribute value element id and as the key of the
     * refresh element.
     */
    private int _id;
    /**
     * Relationship type id. It selects the attribute definitions (see getAttributeEntityElementId)
     * and the PartyRelationshipType loaded for rule sets and names.
     */
    private int _typeId;
    /**
     * With record source 3, this is read as the attribute id looked up by
     * getRecordSourceValueName.
     */
    private Integer _entityElementId;
    /**
     * With record source 3, this is read as the attribute entry id paired with _entityElementId.
     */
    private Integer _entityElementValueId;
    /**
     * Derived by setFirstPartyRoleId from the repository. It becomes the PartyRoleType context
     * value in getUICanAddNewPartyRole.
     */
    private Integer _firstPartyRoleTypeId;
    
    /**
     * If this or _recordSourceEntityId is non-null, getUIIsDeleteActive returns 0 without checking
     * owners.
     */
    private Integer _recordSourceEntityElementId;
    private Integer _recordSourceEntityId;
    /**
     * Defaults to 1, which getRecordSourceValueName shows as the ManualAssignment label.
     */
    private int _recordSourceId = 1;
    /**
     * The record source labels are resolved through Dictionary once, when the class is
     * initialised, and are shared by every instance.
     */
    private static final String RecordSourceName = Dictionary.getInstance().translate("46fbab03-4f0b-44ed-9b7c-05e6fca474af","Źródło przypisania", ContextType.UserMessage);
    private static final String ManualAssignment = Dictionary.getInstance().translate("ad943b47-1872-417d-a59f-e0f531e1e763", "Przypisanie ręczne", ContextType.UserMessage);
    private static final String IntegrationAssignment = Dictionary.getInstance().translate("c0021bfe-9f46-46aa-a26a-b2e788bccd09", "Integracja", ContextType.UserMessage);
    
    /**
     * One-element list holding the ReadOnly behavior for SecondPartyRoleId.
     * getOtherThanNewBehavior creates it once and then updates its value on each call.
     */
    private ArrayList<Behavior> _otherThanNew;
    
    
    /**
     * Set to true by validate(), and nothing in this class sets it back. After the first
     * validate(), every later check of SecondPartyRoleId takes the final-validation branch of
     * getValidateInfo.
     */
    private boolean _isFinalValidation;
    
    /** Komunikat o błędzie nieuzupełnionej relacji */
    private static final String RequiredErrorMessage = Dictionary.getInstance().translate("c3d04a39-def3-44dd-ac19-f84c130e1ce0", "Wybór podmiotu jest wymagany", ContextType.UserMessage);
    
    /** Komunikat o błędzie ponownego przypisania podmiotu */
    private static final String AddErrorMessage = Dictionary.getInstance().translate("138c43e3-3cd9-44bc-8339-7df0d239edb9", "Wybrany podmiot nie może być ponownie przypisany", ContextType.UserMessage);
    
    /** Komunikat o błędzie dodania relacji - reguła*/
    private static final String AdditionRuleSetValueErrorMessage = Dictionary.getInstance().translate("a8e1110d-61e6-49ea-a726-5b7d45d0508d", "Obowiązująca konfiguracja systemu nie zezwala na dodanie wprowadzonej relacji.", ContextType.UserMessage);
    
    
    /** Identyfikator dodanej roli podmiotu */
    private Integer _addedPartyRoleId;
    
    
    
    
    
    /**
     * Creates an empty element bound to the shared PartyRelationship entity descriptor.
     */
    public PartyRelationship()
    {
        this(_entity);  // Calling this constructor
    }
    
    /**
     * Hands the shared PartyRelationship entity descriptor to the base class together with a null
     * second argument.
     */
    public PartyRelationship(Entity entity)
    {
        super(_entity, null);
    }
    
    
    /**
     * Builds a new relationship from a type, a first role, a direction and a record source. The
     * second role starts unselected.
     */
    public PartyRelationship(Entity entity,int typeId, int firstPartyRole, 
            RelationshipDirectionType direction, Integer recordSourceId)
        throws Exception
    {
        this(entity);
        
        this._typeId = typeId;
        // Uses the int overload, which asks the repository for the role type id before raising the
        // change, so a valid role id is needed here.
        this.setFirstPartyRoleId(firstPartyRole);
        // Zero marks "no second role yet". getValidateInfo treats 0 like null and reports
        // RequiredErrorMessage.
        this._secondPartyRoleId = 0;

        // Assigned directly, so no Direction change is raised here, unlike with the setDirection
        // overloads.
        this._direction = direction;
        // The Integer is unboxed for setRecordSourceId(int), so a null recordSourceId throws
        // NullPointerException.
        this.setRecordSourceId(recordSourceId);
    }
    
    /**
     * Looks the relationship up in the ClientSupplier direction.
     */
    public static PartyRelationship find(int id)
        throws Exception
    {
        return PartyRelationship.find(id, RelationshipDirectionType.ClientSupplier.getValue());
    }
    
    /**
     * The lookup key is composite: the same Id with a different Direction identifies a different
     * element. The finder result is cast to PartyRelationship.
     */
    public static PartyRelationship find(int id, int directionType)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("Id", id);
        entityIdentity.addValue("Direction", directionType);
        return (PartyRelationship) EntityElementFinder.find(entityIdentity, PartyRelationship._entity);
    }
    
    public Integer getAddedPartyRoleId()
    {
        return this._addedPartyRoleId;
    }
    public void setAddedPartyRoleId(Integer value)
    {
        this._addedPartyRoleId = value;
    }
    
    /**
     * Attribute definitions are keyed by the relationship type: entity PartyRelationshipType,
     * element _typeId. Two relationships of the same type therefore share attribute definitions.
     */
    @Override
    public Integer getAttributeEntityElementId()
        throws Exception  
    {
        return this._typeId;
    }

    @Override
    public Integer getAttributeEntityId()
        throws Exception
    {
        return EntityType.PartyRelationshipType.getValue();
    }

    /**
     * Attribute values are stored per relationship, keyed by this element's entity id and _id.
     */
    @Override
    public Integer getAttributeValueEntityElementId()
    {
        return this._id;
    }

    @Override
    public Integer getAttributeValueEntityId()
    {
        return this.getEntity().getId();
    }
    
    /**
     * The base class is asked first. Only when it has no behavior for SecondPartyRoleId does this
     * supply the ReadOnly behavior list whose value depends on state and edit permission.
     */
    @Override
    public PropertyBehavior getBehaviors(String property)
        throws Exception 
    {
        PropertyBehavior result = super.getBehaviors(property);
        
        if (result == null)
        {
            if (property.equals("SecondPartyRoleId"))
            {
                List<Behavior> otherThanNewList = this.getOtherThanNewBehavior();
                result = new PropertyBehavior("SecondPartyRoleId", otherThanNewList);
            }
        }
        
        return result;
    }
    
    /**
     * Returns 0 while a wizard is in progress. Otherwise the addition rule set is evaluated on
     * every call (it is not cached like the delete and edit results), and then both roles'
     * UICanAdd flags are checked. For example, first role UICanAdd null (counted as true), second
     * role true and rule set false gives 0.
     */
    public int getCanAdd()
        throws Exception
    {        
        int result = 0;
        
        boolean isWizardInProgress = this.isWizardInProgress();
        if (isWizardInProgress == false)
        {
            this.findPartyRelationshipTypeEntity();
            
            Integer ruleSetId = this._partyRelationshipType.getAdditionRuleSetId();
            
            // The rule set is evaluated before the role flags are read, so it runs even when a
            // role later turns out to deny adding.
            boolean ruleSetValue =  this.calculateRuleSet(ruleSetId);
            
            findFirstPartyRoleEntity();
            findSecondPartyRoleEntity();
            boolean uiValue = true;
            
            if (this._firstPartyRole != null)
            {
                // A null UI flag on a role counts as permission granted.
                uiValue = this._firstPartyRole.getUICanAdd() != null ? this._firstPartyRole.getUICanAdd() : true;
            }
            // The second role is consulted only while the first has not already denied.
            if (uiValue && this._secondPartyRole != null)
            {
                uiValue = this._secondPartyRole.getUICanAdd() != null ? this._secondPartyRole.getUICanAdd() : true;
            }
            
            // The rule set result decides only when both role flags allow; any single denial gives
            // 0.
            if(uiValue)
            {
                uiValue = ruleSetValue;
            }
            
            result = uiValue == false ? 0 : 1;
        }
        
        return result; 
    }
    
    /**
     * Same scheme as getCanAdd, but the removal rule set result is cached in _canDelete after its
     * first evaluation. The role UICanDelete flags are re-read on every call from the cached
     * roles.
     */
    public int getCanDelete()
            throws Exception
    {
        int result = 0;
        
        boolean isWizardInProgress = this.isWizardInProgress();
        if (isWizardInProgress == false)
        {
            if (this._canDelete == null)
            {
                this.findPartyRelationshipTypeEntity();
                
                Integer ruleSetId = this._partyRelationshipType.getRemovalRuleSetId();
                this._canDelete = this.calculateRuleSet(ruleSetId);
            }
            
            findFirstPartyRoleEntity();
            findSecondPartyRoleEntity();
            boolean uiValue = true;
            
            if (this._firstPartyRole != null)
            {
                uiValue = this._firstPartyRole.getUICanDelete() != null ? this._firstPartyRole.getUICanDelete() : true;
            }
            if (uiValue && this._secondPartyRole != null)
            {
                uiValue = this._secondPartyRole.getUICanDelete() != null ? this._secondPartyRole.getUICanDelete() : true;
            }
            if(uiValue)
            {
                uiValue = this._canDelete;
            }
            
            result = uiValue == false ? 0 : 1;
        }
        
        return result;
    }
    
    /**
     * For a New element the edition rule set is skipped and counts as allowed, so only the roles'
     * UICanEdit flags can deny. Other states use the cached edition rule set result. The result is
     * 1 or 0, and 0 whenever a wizard is in progress.
     */
    public int getCanEdit()
            throws Exception
    {
        int result = 0;
        
        boolean isWizardInProgress = this.isWizardInProgress();
        if (isWizardInProgress == false)
        {
            boolean isNewPartyRole = this.getState().equals(EntityState.New);
            
            if (isNewPartyRole == false)
            {
                if (this._canEdit == null)
                {
                    this.findPartyRelationshipTypeEntity();

                    Integer ruleSetId = this._partyRelationshipType.getEditionRuleSetId();
                    this._canEdit = this.calculateRuleSet(ruleSetId);
                }
            }
            
            findFirstPartyRoleEntity();
            findSecondPartyRoleEntity();
            boolean uiValue = true;
            
            if (this._firstPartyRole != null)
            {
                uiValue = _firstPartyRole.getUICanEdit() != null ? _firstPartyRole.getUICanEdit() : true;
            }
            if (uiValue && this._secondPartyRole != null)
            {
                uiValue = _secondPartyRole.getUICanEdit() != null ? _secondPartyRole.getUICanEdit() : true;
            }
            if (uiValue)
            {
                // The short-circuit matters: for a New element _canEdit is still null and is not
                // unboxed.
                boolean ruleSetValue = isNewPartyRole || this._canEdit;
                uiValue = ruleSetValue;
            }
            
            result = uiValue == false ? 0 : 1;
        }
        
        return result;
    }    
    
    /**
     * Reports -1 when no direction has been set, otherwise the numeric value of the direction.
     */
    public int getDirection()
    {
        int result = -1;
        if (this._direction != null)
        {
            result = this._direction.getValue();
        }
        return result;
    }
    
    /**
     * Converts the numeric value through RelationshipDirectionType.getType, then raises the
     * Direction change and marks the element modified.
     */
    public void setDirection(Integer value)
        throws Exception
    {
        this._direction = RelationshipDirectionType.getType(value);
        this.notifyDirectionChanged();
    }
    
    /**
     * ClientSupplier yields the type's supplier-side name and SupplierClient its client-side name;
     * any other direction yields null. Switching on a null _direction throws NullPointerException.
     */
    public String getDirectionName()
        throws Exception
    {
        String result = null;
        switch (this._direction)
        {
            case ClientSupplier:
                this.findPartyRelationshipTypeEntity();
                result = this._partyRelationshipType.getSupplierSideName();
                break;
            case SupplierClient:
                this.findPartyRelationshipTypeEntity();
                result = this._partyRelationshipType.getClientSideName();
                break;
        }
        
        return result;
    }
    /**
     * Discards the value; the name is always derived from the direction and the relationship type.
     */
    public void setDirectionName(String value)
    {
    }
    
    public RelationshipDirectionType getDirectionType()
    {
        return this._direction;
    }
    
    public Integer getEntityElementId()
    {
        return this._entityElementId;
    }
    public void setEntityElementId(Integer value)
    {
        this._entityElementId = value;
    }
    
    public Integer getEntityElementValueId()
    {
        return this._entityElementValueId;
    }
    public void setEntityElementValueId(Integer value)
    {
        this._entityElementValueId = value;
    }
    
    /**
     * Loads the first role on first use, then returns the cached instance.
     */
    public PartyRole getFirstPartyRole()
        throws Exception
    {
        this.findFirstPartyRoleEntity();
        return this._firstPartyRole;
    }
    
    /**
     * Dereferences the loaded role, so the first role must exist.
     */
    public String getFirstPartyRoleAddress()
        throws Exception
    {
        this.findFirstPartyRoleEntity();
        return this._firstPartyRole.getAddress();
    }
    
    public int getFirstPartyRoleId()
    {
        return this._firstPartyRoleId;
    }
    /**
     * Stores the id and resolves its role type id from the repository before raising
     * FirstPartyRoleId. A listener that reads getFirstPartyRoleTypeId therefore sees the type of
     * the new role.
     */
    public void setFirstPartyRoleId(int value)
        throws Exception
    {
        this._firstPartyRoleId = value;
        this._firstPartyRoleTypeId = this.getPartyRelationshipRepository().getPartyRoleTypeId(this._firstPartyRoleId);
        this.onPropertyChange("FirstPartyRoleId", this._firstPartyRoleId);
        this.modified();
    }
    
    public String getFirstPartyRoleName()
        throws Exception
    {
        this.findFirstPartyRoleEntity();
        return this._firstPartyRole.getName();
    }
    
    public Integer getFirstPartyRoleTypeId()
    {
        return this._firstPartyRoleTypeId;
    }
    
    /**
     * Requires both the first role and its PartyRoleType to be present; unlike
     * getSecondPartyRoleTypeName, there is no null check on the type.
     */
    public String getFirstPartyRoleTypeName()
        throws Exception
    {
        this.findFirstPartyRoleEntity();
        return this._firstPartyRole.getPartyRoleType().getName();
    }
    
    public int getId()
    {
        return this._id;
    }
    public void setId(int value)
    {
        this._id = value;
    }
    
    public boolean getIsAutoUpdateOwnerDisabled()
    {
        return this._isAutoUpdateOwnerDisabled;
    }

    public void setIsAutoUpdateOwnerDisabled(boolean value)
    {
        this._isAutoUpdateOwnerDisabled = value;
    }
    
    /**
     * Returns 0 (editable) when the element is not Unchanged or edit is allowed, and 1 only for an
     * Unchanged element whose getCanEdit is 0. getCanEdit is evaluated even when the state alone
     * already decides. For example, a New element returns 0.
     */
    public int getIsReadOnly()
            throws Exception
    {
        int result = 1;
        
        boolean isUnchanged = this.getState().equals(EntityState.Unchanged);
        boolean canEdit = this.getCanEdit() == 1 ? true : false;
        
        
        if (isUnchanged == false || canEdit == true)
        {
            result = 0;
        }
        return result;
    }    
    
    /**
     * These accessors expose the base class attribute maps under PartyRelationship-specific
     * property names, one per attribute value kind.
     */
    public Map<Integer, AttributeBinaryValue> getPartyRelationshipBinaryAttributes()
            throws Exception
    {
        return this.getBinaryAttributes();
    }
    
    public Map<Integer, AttributeBinaryCollectionValue> getPartyRelationshipBinaryCollectionAttributes()
            throws Exception
    {
        return this.getBinaryCollectionAttributes();
    }
    
    public final Map<Integer, AttributeHTMLValue> getPartyRelationshipHTMLAttributes()
            throws Exception
    {
        return this.getHTMLAttributes();
    }
    
    public Map<Integer, AttributeManyOfManyValue> getPartyRelationshipListAttributes()
            throws Exception
    {
        return this.getManyOfManyAttributes();
    }
    
    public Map<Integer, AttributeOneOfManyValue> getPartyRelationshipOneOfManyAttributes()
            throws Exception
    {
        return this.getOneOfManyAttributes();
    }

    /**
     * Created lazily with a null argument; every caller in this class goes through here instead of
     * reading the field.
     */
    public PartyRelationshipRepository getPartyRelationshipRepository()
        throws Exception
    {
        if (this._partyRelationshipRepository == null)
        {
            this._partyRelationshipRepository = new PartyRelationshipRepository(null);
        }
        
        return this._partyRelationshipRepository;
    }
    
    public Map<Integer, AttributeValue> getPartyRelationshipSimpleAttributes()
            throws Exception
    {
        return this.getSimpleAttributes();
    }
    
    public Integer getRecordSourceEntityElementId()
    {
        return this._recordSourceEntityElementId;
    }
    public void setRecordSourceEntityElementId(Integer value)
    {
        this._recordSourceEntityElementId = value;
    }
    
    public Integer getRecordSourceEntityId()
    {
        return this._recordSourceEntityId;
    }
    public void setRecordSourceEntityId(Integer value)
    {
        this._recordSourceEntityId = value;
    }
    
    public int getRecordSourceId()
    {
        return this._recordSourceId;
    }
    /**
     * Raises RecordSourceId and marks the element modified. The associated entity and element ids
     * are not touched.
     */
    public void setRecordSourceId(int value)
            throws Exception
    {
        this._recordSourceId = value;
        this.onPropertyChange("RecordSourceId", this._recordSourceId);
        this.modified();
        
    }
    
    /**
     * Returns the same translated label for every instance.
     */
    public String getRecordSourceName()
    {
        return PartyRelationship.RecordSourceName;
    }
    
    /**
     * Turns the record source into display text. 1 gives the ManualAssignment label and 2 the
     * IntegrationAssignment label. 3 gives "attribute name - entry name", for example an attribute
     * named Channel with entry Web gives "Channel - Web". Any other value yields an empty string.
     */
    public String getRecordSourceValueName() throws Exception
    {
        StringBuilder result = new StringBuilder("");

        AttributeRepository _attributeRepository;
        EntityIdentity _attributeIdentity;
        Attribute _attribute;
        AttributeEntryRepository _attributeEntryRepository;
        EntityIdentity _attributeEntryIdentity;
        AttributeEntry _attributeEntry;
        
        
        switch(_recordSourceId)
        {
            case 1:
                result.append(ManualAssignment);
                break;
                
            case 2:
                result.append(IntegrationAssignment);
                break;
                
            case 3:
                // Both ids must be set; otherwise case 3 leaves the text empty.
                if(_entityElementId != null && _entityElementValueId != null)
                {
                    _attributeRepository     =    new AttributeRepository(null);
                    _attributeIdentity       =    new EntityIdentity("AttributeId", _entityElementId);
                    _attribute               =    (Attribute)_attributeRepository.find(_attributeIdentity);

                    _attributeEntryRepository   =    new AttributeEntryRepository(null);
                    _attributeEntryIdentity     =    new EntityIdentity("AttributeEntryId", _entityElementValueId);
                    _attributeEntry             =    (AttributeEntry)_attributeEntryRepository.find(_attributeEntryIdentity);

                    // If either lookup finds nothing, the text stays empty rather than showing
                    // half a pair.
                    if(_attribute != null && _attributeEntry != null)
                    {
                        result.append(_attribute.getName());
                        result.append(" - ");
                        result.append(_attributeEntry.getName());
                    }
                }
                break;
                
        }

        return result.toString();
    }
    
    /**
     * Loads the second role on first use, then returns the cached instance.
     */
    public PartyRole getSecondPartyRole()
        throws Exception
    {
        this.findSecondPartyRoleEntity();
        return this._secondPartyRole;
    }
    
    public String getSecondPartyRoleAddress()
        throws Exception
    {
        this.findSecondPartyRoleEntity();
        // Dereferences the loaded role, so a null or unknown second role id fails here.
        return this._secondPartyRole.getAddress();
    }
    /**
     * Discards the value; the address comes from the loaded second role.
     */
    public void setSecondPartyRoleAddress(String value)
    {
    }
    
    public Integer getSecondPartyRoleId()
    {
        return this._secondPartyRoleId;
    }
    /**
     * Raises SecondPartyRoleId and marks the element modified. Validation of the new value happens
     * in getValidateInfo.
     */
    public void setSecondPartyRoleId(Integer value)
        throws Exception
    {
        this._secondPartyRoleId = value;
        this.onPropertyChange("SecondPartyRoleId", this._secondPartyRoleId);
        this.modified();
    }
    
    public String getSecondPartyRoleName() throws Exception
    {
        this.findSecondPartyRoleEntity();
        return this._secondPartyRole.getName();
    }
    public void setSecondPartyRoleName(String value)
    {
    }
    
    /**
     * Tolerates a second role without a PartyRoleType by returning null, but the role itself must
     * be found.
     */
    public String getSecondPartyRoleTypeName()
        throws Exception
    {
        this.findSecondPartyRoleEntity();
        
        String result = null;
        
        PartyRoleType partyRoleType = this._secondPartyRole.getPartyRoleType();
        
        if (partyRoleType != null)
        {
            result = partyRoleType.getName();
        }
        
        return result;
    }
    public void setSecondPartyRoleTypeName(String value)
    {
    }
    
    public int getTypeId()
    {
        return this._typeId;
    }
    /**
     * The type id is stored before the reload because the attribute definitions are keyed by it
     * through getAttributeEntityElementId. Reloading before the assignment would load the old
     * type's attributes.
     */
    public void setTypeId(Integer value)
            throws Exception
    {
        this._typeId = value;
        this.reloadAttributes();
        this.reloadBinaryAttributes();
        this.onPropertyChange("TypeId", this._typeId);
        this.modified();
    }
    
    public String getTypeName()
            throws Exception
    {
        this.findPartyRelationshipTypeEntity();
        return this._partyRelationshipType.getName();
    }
    public void setTypeName(String value)
    {
    }
    
    /**
     * Loads the repository of party role types available for a new relationship, in the context of
     * the first role's type, the relationship type and the direction. Returns 1 if it yields any
     * element. _direction must be set.
     */
    public int getUICanAddNewPartyRole()
        throws Exception
    {
        int result = 0;
        
        RepositoryIdentity repositoryId = new RepositoryIdentity(Repository.AvailablePartyRoleTypesForNewRelationshipRepository.getValue());
        EntityData contextData = new EntityData();
        contextData.setValue(EntityType.PartyRoleType.getEntity(), "Id", this._firstPartyRoleTypeId);
        contextData.setValue(EntityType.PartyRelationshipType.getEntity(), "Id", this._typeId);
        contextData.setValue(EntityType.PartyRelationship.getEntity(), "Direction", this._direction.getValue());

        DataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
        dataSource.setContextData(contextData);

        dataSource.load();

        if (dataSource.hasElements() == true)
        {
            result = 1;
        }
        
        return result;
    }
    
    /**
     * Starts from 0 if the relationship has a record source entity or element, so such records
     * cannot be deleted here. Otherwise it checks both directions: owners of the first role whose
     * AppUserId equals the second role id, then owners of the second role matching the first role
     * id. The first owner type with AllowRelationshipDelete false gives 0.
     */
    public int getUIIsDeleteActive()
            throws Exception
    {
        int result = 1;
        
        if (this._recordSourceEntityElementId == null && this._recordSourceEntityId == null)
        {
            result = 1;
        }
        else
        {
            result = 0;
        }
        
        if (result == 1)
        {
            PartyRoleOwnerRepository partyRoleOwnerRepository = new PartyRoleOwnerRepository(null);
            PartyRoleOwnerTypeRepository partyRoleOwnerTypeRepository = new PartyRoleOwnerTypeRepository(null);
            PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
            
            boolean allowDelete;
            
            // The owner list of the first role is looked up with that role's type id from the
            // repository.
            Integer partyRoleType = partyRoleRepository.getPartyRoleType(this._firstPartyRoleId);
            List<PartyRoleOwner> partyRoleOwnerList = partyRoleOwnerRepository.findList(this._firstPartyRoleId, partyRoleType, null);
            
            for (PartyRoleOwner por : partyRoleOwnerList)
            {
                if (por.getAppUserId().intValue() == this._secondPartyRoleId.intValue())
                {
                    EntityIdentity partyRoleOwnerTypeIdentity = new EntityIdentity("PartyRoleOwnerTypeId", por.getPartyRoleOwnerTypeId());
                    PartyRoleOwnerType portt = (PartyRoleOwnerType)partyRoleOwnerTypeRepository.find(partyRoleOwnerTypeIdentity);
                    
                    // Once one matching owner type denies, the loop stops; the remaining owners
                    // cannot turn the result back to 1.
                    allowDelete = portt.getAllowRelationshipDelete();
                    
                    if (allowDelete == false)
                    {
                        result = 0;
                        break;
                    }
                }
            }
            
            // The reverse direction is checked only if the first pass still allows deletion.
            if (result == 1)
            {
                partyRoleType = partyRoleRepository.getPartyRoleType(this._secondPartyRoleId);
                partyRoleOwnerList = partyRoleOwnerRepository.findList(this._secondPartyRoleId, partyRoleType, null);
                
                for (PartyRoleOwner por : partyRoleOwnerList)
                {
                    if (por.getAppUserId().intValue() == this._firstPartyRoleId.intValue())
                    {
                        EntityIdentity partyRoleOwnerTypeIdentity = new EntityIdentity("PartyRoleOwnerTypeId", por.getPartyRoleOwnerTypeId());
                        PartyRoleOwnerType portt = (PartyRoleOwnerType)partyRoleOwnerTypeRepository.find(partyRoleOwnerTypeIdentity);
                        
                        allowDelete = portt.getAllowRelationshipDelete();
                        
                        if (allowDelete == false)
                        {
                            result = 0;
                            break;
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Returns null, meaning no validation, when the connection for the property is unavailable.
     * For SecondPartyRoleId, a null or 0 id gives RequiredErrorMessage. Otherwise the repository
     * decides whether the relationship can be saved, and for a New element the addition rule also
     * applies. Other properties go to the base class.
     */
    @Override
    public PropertyValidation getValidateInfo(String property)
        throws Exception 
    {
        PropertyValidation result = null;
        
        if (this.isConnectionAvailable(property) == true)
        {
            if (property.equals("SecondPartyRoleId") == true)
            {
                if (this._secondPartyRoleId != null && this._secondPartyRoleId != 0)
                {
                    boolean canBeSaved = this.getPartyRelationshipRepository().canSaveRelationship(this);
                    
                    String message = null;
                    
                    // On final validation of a savable New element, the add permission decides.
                    // For example, canSaveRelationship true and getCanAdd 0 gives an error with
                    // AdditionRuleSetValueErrorMessage.
                    if(this._isFinalValidation && canBeSaved && this.getState().equals(EntityState.New))
                    {
                        canBeSaved = this.getCanAdd() == 1;
                        if(canBeSaved)
                        {
                            message = null;
                        }
                        else
                        {
                            message = PartyRelationship.AdditionRuleSetValueErrorMessage;
                            canBeSaved = false;
                        }
                    }
                    else if (canBeSaved == false)
                    {
                        message = PartyRelationship.AddErrorMessage;
                    }
                    else if(this.getCanAdd() != 1 && this.getState().equals(EntityState.New))
                    {
                        message = PartyRelationship.AdditionRuleSetValueErrorMessage;
                        canBeSaved = false;
                    }
                    
                    if(canBeSaved == false)
                    {
                        result = EntityValidationHelper.getErrorValidation(property, message);
                    }
                    else
                    {
                        result = EntityValidationHelper.getCorrectValidation(property);
                    }
                }
                else
                {
                    result = EntityValidationHelper.getErrorValidation(property, PartyRelationship.RequiredErrorMessage);
                }
            }
            else
            {
                result = super.getValidateInfo(property);
            }
        }
        
        return result;
    }
    
    /**
     * The state is set to Deleted before persist so that persisting removes the element instead of
     * saving it.
     */
    public void remove()
        throws Exception
    {
        this.setState(EntityState.Deleted);
        this.persist();
    }
    
    /**
     * Accepts null; notifyDirectionChanged then raises Direction with a null value.
     */
    public void setDirection(RelationshipDirectionType value)
        throws Exception
    {
        this._direction = value;
        this.notifyDirectionChanged();
    }
    
    /**
     * Unboxes into the int overload, so a null value throws NullPointerException before anything
     * is stored.
     */
    public void setFirstPartyRoleId(Integer value)
        throws Exception
    {
        this.setFirstPartyRoleId((int)value);
    }
    
    /**
     * Collects the base class validations, then adds the final check of SecondPartyRoleId. That
     * check is left out when getValidateInfo returns null because the connection is unavailable.
     */
    @Override
    public List<PropertyValidation> validate()
        throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        List<PropertyValidation> resultList = super.validate();
        
        result.addAll(resultList);
        
        // Must be set before getValidateInfo so the check takes the final-validation branch with
        // the addition rule.
        this._isFinalValidation = true;
        
        PropertyValidation second = this.getValidateInfo("SecondPartyRoleId");
        if (second != null)
        {
            result.add(second);
        }
        
        return result;
    }
    
    /**
     * Attribute loading and saving in the base class use the relationship repository.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
        throws Exception
    {
        return this.getPartyRelationshipRepository();
    }
    
    /**
     * Describes this element for refresh by entity PartyRelationship, keyed on Id, and reports its
     * Id and TypeId as the changed values.
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        RefreshElement result = new RefreshElement();
        result.setEntityId(EntityType.PartyRelationship.getValue());
        result.setEntityKey(this._id);
        result.setEntityKeyMapping("Id");
        
        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("Id", this._id);
        changes.put("TypeId", this._typeId);
        result.setChanges(changes);
        
        return result;
    }
    
    /**
     * Delegates to RulesManager with true as the default value and this relationship as the
     * context the rule is evaluated against.
     */
    private boolean calculateRuleSet(Integer ruleSetIntegerValue)
        throws Exception
    {
        boolean result;

        boolean defaultValue = true;
        result = RulesManager.getInstance().calculateFromRule(ruleSetIntegerValue, defaultValue, this);

        return result;
    }
    
    /**
     * Szuka encji pierwszej roli podmiotu relacji.
     * @throws Exception
     */
    private void findFirstPartyRoleEntity()
            throws Exception
    {
        // Queries only while nothing is cached and an id is present; a lookup that returns null is
        // retried on the next call.
        if (this._firstPartyRole == null && this._firstPartyRoleId != null)
        {
            this._firstPartyRole = PartyRole.find(this._firstPartyRoleId);
        }
    }
    
    /**
     * Szuka encji określającej typ relacji.
     * @throws Exception
     */
    private void findPartyRelationshipTypeEntity()
        throws Exception
    {
        // _typeId is a primitive, so there is no id check; the first call always queries, even for
        // type 0.
        if (this._partyRelationshipType == null)
        {
            this._partyRelationshipType = PartyRelationshipType.find(this._typeId);
        }
    }
    
    /**
     * Szuka encji drugiej roli podmiotu relacji.
     * @throws Exception
     */
    private void findSecondPartyRoleEntity()
            throws Exception
    {
        // Same lazy loading as for the first role, keyed on _secondPartyRoleId.
        if (this._secondPartyRole == null && this._secondPartyRoleId != null)
        {
            this._secondPartyRole = PartyRole.find(this._secondPartyRoleId);
        }
    }
    
    /**
     * The behavior object is created once and its value is recomputed on each call. Because &&
     * binds tighter than ?:, the value is false (editable) only when the state is New and
     * getCanEdit is 1. For example, a Modified element gets true, meaning read-only. getCanEdit is
     * called only for New elements.
     */
    private List<Behavior> getOtherThanNewBehavior()
        throws Exception
    {
        Behavior behavior;
        EntityState state = this.getState();
        
        if (this._otherThanNew == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);
            this._otherThanNew = new ArrayList<Behavior>();
            this._otherThanNew.add(behavior);
        }
        else
        {
            behavior = this._otherThanNew.get(0);
        }
        
        boolean isNewState = state == EntityState.New && this.getCanEdit() == 1 ? false : true;
        behavior.setValue(isNewState);
        
        
        return this._otherThanNew;
    }
    
    /**
     * When a PartyRelationship is being processed in a wizard, the global wizard flag is cleared
     * while the state is read and then set to true again. The wizard step of this entity therefore
     * does not block its own permission checks.
     */
    private boolean isWizardInProgress()
    {
        // Sprawdzam, czy komunikacja jest w trakcie
        boolean communicationInProgress = CommunicationStateInfoProvider.getInstance().isCommunicationInProgress();
        
        // Sprawdzam, czy właśnie jest procesowana encja PartyRelationship. 
        // Jeśli tak, to na czas sprawdzenia wyłączam flagę kreatora.
        boolean isEntityInProccess = WizardInProgressInfoProvider.getInstance().isEntityInWizard(PartyRelationship._entity);
        if(isEntityInProccess)
        {
                WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
        }

        // The initial value is overwritten in both branches below.
        boolean result = true;

        // Pobieramy stan kreatora w zależności, czy komunikacja jest w trakcie.
        if (communicationInProgress == true)
        {
            // While communication runs, the variant that ignores wizard state caused by
            // communication execution is used.
            result = WizardInProgressInfoProvider.getInstance().isWizardInProgressExcludingCommmunicationExecution();
        }
        else
        {
            result = WizardInProgressInfoProvider.getInstance().isWizardInProgress();
        }
        
        if(isEntityInProccess)
        {
                WizardInProgressInfoProvider.getInstance().setWizardInProgress(true);
        }

        return result;
    }
    
    /**
     * Raises Direction with the numeric value, or null when no direction is set, and marks the
     * element modified.
     */
    private void notifyDirectionChanged()
        throws Exception
    {
        Integer value = this._direction == null ? null : this._direction.getValue();
        this.onPropertyChange("Direction", value);
        this.modified();
    }

}
