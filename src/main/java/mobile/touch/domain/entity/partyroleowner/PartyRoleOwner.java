/*
 * Models one owner assignment of a party role: which app user holds it, under which owner type,
 * and for which party role. createOwner builds a new owner with id 0 and links it to its party
 * role. For attendant types, it assigns the current user only when an availability query for the
 * type's action definition availability returns rows, and an optional cache can share that result
 * across calls. setAppUserId keeps the entity state in step for saved owners. canBeSave and
 * getValidateInfo decide whether the owner can be stored. The owner type and the role name are
 * loaded lazily from their ids.
 */
package mobile.touch.domain.entity.partyroleowner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.PropertyValidation;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.task.TaskPartyList;

public class PartyRoleOwner
    extends TouchPersistanceEntityElement
{
    /**
     * Entity definition shared by every instance; it is passed to the base constructor and used by
     * find.
     */
    private static final Entity _entity = EntityType.PartyRoleOwner.getEntity();

    private Integer _appUserId;
    private Date _changeDate;
    private Integer _partyRoleId;
    private Integer _partyRoleOwnerId;
    private Integer _partyRoleOwnerTypeId;
    /**
     * Set by the constructor or by createOwner, and not touched by setAppUserId, so it keeps the
     * first assigned user while _appUserId changes.
     */
    private Integer _initialAppUserId;

    /**
     * Cache for getOwnerRoleName, cleared whenever the user changes.
     */
    private String _ownerRoleName;

    /**
     * Passed to the AppUserId validation in getValidateInfo; false until setRequired is called.
     */
    private boolean _isRequired;

    /**
     * Lazily loaded from _partyRoleOwnerTypeId by getPartyRoleOwnerType, or set directly by
     * setPartyRoleOwnerType.
     */
    private PartyRoleOwnerType _partyRoleOwnerType;

    private static final String PartyRoleIdRequiredErrorMessage
        = Dictionary.getInstance().translate("8fc03142-d880-4327-8e58-c7ae1e743d29", "Pole jest wymagane.",
        ContextType.UserMessage);

    /**
     * Used only by createOwner, which fills the fields through setters afterwards.
     */
    private PartyRoleOwner()
    {
        super(_entity, null);
    }

    /**
     * Assigns the fields directly, so no property-change notification or modified() call happens.
     */
    public PartyRoleOwner(Integer appUserId, Date changeDate, Integer partyRoleId, Integer partyRoleOwnerId, Integer partyRoleOwnerTypeId, Integer initialAppUserId)
    {
        super(_entity, null);

        _appUserId = appUserId;
        _changeDate = changeDate;
        _partyRoleId = partyRoleId;
        _partyRoleOwnerId = partyRoleOwnerId;
        _partyRoleOwnerTypeId = partyRoleOwnerTypeId;
        _initialAppUserId = initialAppUserId;
    }

    /**
     * addressationCache maps an action definition availability id to whether its availability list
     * had rows. Passing the same map for several types with a shared availability id runs the
     * query only once. For example, two types with availability 5 query once and store 5 -> true
     * or false.
     */
    public static PartyRoleOwner createOwner(@NonNull PartyRoleOwnerType partyRoleOwnerType,
        @NonNull PartyRole partyRole, @Nullable Map<Integer, Boolean> addressationCache)
        throws Exception
    {
        PartyRoleOwner owner = new PartyRoleOwner();

        // Used only for the availability query below; the user id identifies the current
        // application user to test and possibly assign.
        TaskPartyList taskPartyList = new TaskPartyList(null);
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        //Determine addressation for new party role owner.
        Integer actionDefinitionAvailabilityId = partyRoleOwnerType.getActionDefinitionAvailabilityId();
        Boolean hasElements = null;
        if(addressationCache != null)
        {
            hasElements = addressationCache.get(actionDefinitionAvailabilityId);
        }

        // A miss can mean the cache is null or has no entry for this id; in either case the list
        // is queried.
        if(hasElements == null)
        {
            List<Object[]> availabilityList =
                    taskPartyList.findAvailabilityList(
                            partyRoleOwnerType.getActionDefinitionAvailabilityId(),
                            userId, false, true, null);

            hasElements = !availabilityList.isEmpty();

            if(addressationCache != null)
            {
                //Add addressation status for specific availability.
                addressationCache.put(actionDefinitionAvailabilityId, hasElements);
            }
        }

        // Java's && binds tighter than ||, so this reads as: ATTENDANT, and either (primary type
        // with no supervisor on the party role) or auto-update assignment, and the availability
        // list had rows. A PAYER type never gets a user here.
        if(partyRoleOwnerType.getPartyRoleOwnerStereotype() == PartyRoleOwnerStereotype.ATTENDANT
            && (partyRoleOwnerType.getIsPrimary() && partyRole.getSupervisorPartyRoleId() == null
            || partyRoleOwnerType.getAutoUpdateAssignment()) && hasElements)
        {
            //Attendant is owner of party role.
            //The user will be assigned to owner.
            owner.setAppUserId(userId);
            // There is no setter for the initial user, so the field is written directly to match
            // the assigned user.
            owner._initialAppUserId = userId;
        }

        owner.setPartyRoleOwnerType(partyRoleOwnerType);
        owner.setPartyRoleId(partyRole.getId());
        // An id of 0 marks the owner as not yet saved: setAppUserId skips its state toggling for
        // 0, and canBeSave only requires this id to be non-null.
        owner.setPartyRoleOwnerId(0);
        owner.setChangeDate(new Date());
        // Links the new owner to its party role; it is called last, after all ids are set.
        owner.setOwnerEntity(partyRole);

        return owner;
    }

    public static PartyRoleOwner find(int partyRoleOwnerId)
        throws Exception
    {
        // Looks the owner up by its PartyRoleOwnerId key and casts the generic result to this
        // class.
        EntityIdentity entityIdentity = new EntityIdentity("PartyRoleOwnerId", partyRoleOwnerId);
        PartyRoleOwner partyRoleOwner = (PartyRoleOwner)EntityElementFinder.find(entityIdentity, PartyRoleOwner._entity);
        //TODO: Manage not exist entity.
        return partyRoleOwner;
    }

    //Checks if the instance of the entity is valid.
    public boolean canBeSave()
    {
        // The user, party role and owner type ids must be set and non-zero. The owner id only
        // needs to be non-null, so a new owner with id 0 passes once a user is assigned. For
        // example, an attendant owner left without a user by createOwner returns false.
        return
            _appUserId != null &&
                _changeDate != null &&
                _partyRoleId != null &&
                _partyRoleOwnerId != null &&
                _partyRoleOwnerTypeId != null &&
                _appUserId != 0 &&
                _partyRoleId != 0 &&
                _partyRoleOwnerTypeId != 0;
    }

    //Gets the id of application user who is owner of the party role.
    public Integer getAppUserId()
    {
        return _appUserId;
    }

    //Sets the id of application user who is owner of the party role.
    public void setAppUserId(Integer appUserId)
        throws Exception
    {
        _appUserId = appUserId;
        _ownerRoleName = null;
        // Listeners and modified() run before the state check below, so that check sees the state
        // after modified().
        onPropertyChange("AppUserId", _appUserId);
        modified();

        // State toggling applies only to saved owners (non-null, non-zero id). Clearing the user
        // of a Changed owner turns it into Deleted; setting a user on a Deleted owner turns it
        // back into Changed.
        if (_partyRoleOwnerId != null && _partyRoleOwnerId != 0)
        {
            if (appUserId == null && getState() == EntityState.Changed)
            {
                setState(EntityState.Deleted);
            }
            else if (appUserId != null && getState() == EntityState.Deleted)
            {
                setState(EntityState.Changed);
            }
        }
    }

    //Gets the date of change.
    public Date getChangeDate()
    {
        return _changeDate;
    }

    //Sets the date of change.
    public void setChangeDate(Date changeDate)
    {
        _changeDate = changeDate;
    }

    public Integer getInitialAppUserId()
    {
        return _initialAppUserId;
    }

    public String getOwnerRoleName()
        throws Exception
    {
        // Loaded once and cached. setAppUserId clears it. A null name from the repository
        // is looked up again on the next call.
        if (_ownerRoleName == null && _appUserId != null)
        {
            PartyRoleRepository partyRoleRepository = (PartyRoleRepository)RepositoryFactory.getInstance().
                getEntityRepository(EntityType.PartyRole.getValue());

            _ownerRoleName = partyRoleRepository.getPartyRoleName(_appUserId);
        }

        return _ownerRoleName;
    }

    //Gets the id of the party role.
    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    //Sets the id of the party role.
    public void setPartyRoleId(Integer partyRoleId)
    {
        _partyRoleId = partyRoleId;
    }

    //Gets the party role owner id.
    public Integer getPartyRoleOwnerId()
    {
        return _partyRoleOwnerId;
    }

    //Sets the party role owner id.
    public void setPartyRoleOwnerId(Integer partyRoleOwnerId)
    {
        _partyRoleOwnerId = partyRoleOwnerId;
    }

    //Gets the party role owner type.
    public PartyRoleOwnerType getPartyRoleOwnerType()
        throws Exception
    {
        // Loads the type once by id. A later setPartyRoleOwnerTypeId does not drop an already
        // loaded type; only setPartyRoleOwnerType replaces it.
        if(_partyRoleOwnerType == null && _partyRoleOwnerTypeId != null)
        {
            _partyRoleOwnerType = PartyRoleOwnerType.find(_partyRoleOwnerTypeId);
        }

        return _partyRoleOwnerType;
    }

    //Sets the party role owner type.
    public void setPartyRoleOwnerType(PartyRoleOwnerType partyRoleOwnerType)
    {
        _partyRoleOwnerType = partyRoleOwnerType;

        // A null type clears the cached object but leaves the previous type id in place.
        if (partyRoleOwnerType != null)
        {
            _partyRoleOwnerTypeId = partyRoleOwnerType.getId();
        }
    }

    //Gets the id of the assigned party role owner type.
    public Integer getPartyRoleOwnerTypeId()
    {
        return _partyRoleOwnerTypeId;
    }

    //Sets the id of the assigned party role owner type.
    public void setPartyRoleOwnerTypeId(Integer partyRoleOwnerTypeId)
    {
        _partyRoleOwnerTypeId = partyRoleOwnerTypeId;
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName)
        throws Exception
    {
        PropertyValidation result;
        // Only AppUserId has its own rule, using the required flag from setRequired; every other
        // property is validated by the base class.
        if (propertyName.equals("AppUserId"))
        {
            result = EntityValidationHelper.validateId(this, propertyName, _appUserId, PartyRoleIdRequiredErrorMessage, _isRequired);
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    public void setRequired(boolean prmIsRequired)
    {
        _isRequired = prmIsRequired;
    }
}
