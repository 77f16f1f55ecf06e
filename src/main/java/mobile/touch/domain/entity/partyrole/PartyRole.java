/*
 * Holds one party in a role type with its status, names, address, sales channels, owners grouped
 * by stereotype, and role attributes split by value kind. A historical role is read-only, and its
 * UI can-add, can-delete and can-edit flags are false. Owners and two attribute groups (simple,
 * one-of-many and list; binary, HTML and photo) load lazily from repositories behind their own
 * flags, and nothing loads while the role type is null. The attribute flags change only through
 * setDidLoadedAttributes and setDidLoadedPhotoAttributes, not in the load methods. The type,
 * supervisor and status setters fire a property change and mark the entity modified.
 */
package mobile.touch.domain.entity.partyrole;

import zallatia.common.RefreshElement;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.controls.imagereview.PhotoHistoryContextType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.Party;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollectionsByStereotypeCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.status.StatusRepository;

import neon.core.entity.IDynamicField;
import neon.core.entity.IDynamicFieldSupport;
import neon.core.entity.PhotoHistoryContext;

/**
 * Rola kontrahenta (klient, użytkownik, pracownik) wraz z atrybutami roli i jej opiekunami.
 */
public class PartyRole extends Party implements IDynamicFieldSupport
{
    /**
     * Entity metadata of party roles, used by the default constructor, find and the refresh
     * element.
     */
    private static final Entity _entity = EntityType.PartyRole.getEntity();

    private int _partyRoleId;
    private PartyRoleType _partyRoleType;
    private Integer _supervisorPartyRoleId;
    /**
     * Current status; the constructors copy it into _initialStatusId, so both start equal.
     */
    private Integer _statusId;
    private Integer _initialStatusId;
    /**
     * Cached display name of _statusId; setStatusId resets it and getStatusName looks it up again.
     */
    private String _statusName;
    private String _name;
    private String _shortName;
    private String _address;
    private boolean _isHistorical;
    /**
     * The setters replace these lists rather than copy them, so the caller's list becomes this
     * role's list.
     */
    private List<Integer> _salesChannelIds = new ArrayList<Integer>();
    private List<String> _salesChannelNames = new ArrayList<String>();

    /**
     * Gate the two lazy attribute loads; see setDidLoadedAttributes and
     * setDidLoadedPhotoAttributes.
     */
    private boolean _didLoadedPartyRoleAttributes;
    private boolean _didLoadedPartyRolePhotoAttributes;
    /**
     * Attribute values by attribute id, one map per value kind. The first three belong to the
     * basic load and the other five to the photo load.
     */
    private final Map<Integer, AttributeValue> _partyRoleSimpleAttributes = new HashMap<Integer, AttributeValue>();
    private final Map<Integer, AttributeOneOfManyValue> _partyRoleOneOfManyAttributes = new HashMap<Integer, AttributeOneOfManyValue>();
    private final Map<Integer, AttributeManyOfManyValue> _partyRoleListAttributes = new HashMap<Integer, AttributeManyOfManyValue>();
    private final Map<Integer, AttributeBinaryValue> _partyRoleBinaryAttributes = new HashMap<Integer, AttributeBinaryValue>();
    private final Map<Integer, AttributeBinaryCollectionValue> _partyRoleBinaryCollectionAttributes = new HashMap<Integer, AttributeBinaryCollectionValue>();
    private final Map<Integer, AttributeHTMLValue> _partyRoleHTMLAttributes = new HashMap<Integer, AttributeHTMLValue>();
    private final Map<Integer, AttributePhotoValue> _partyRolePhotoAttributes = new HashMap<Integer, AttributePhotoValue>();
    private final Map<Integer, AttributePhotoCollectionValue> _partyRolePhotoCollectionAttributes = new HashMap<Integer, AttributePhotoCollectionValue>();

    /**
     * Set once owners are loaded, even if none are found, so the repository is not queried again.
     */
    private boolean _didLoadedPartyRoleOwners;
    private final PartyRoleOwnerCollectionsByStereotypeCollection _partyRoleOwners = new PartyRoleOwnerCollectionsByStereotypeCollection();
    /**
     * Distinct payer-classifying attribute ids of the loaded owners, in the order first met.
     */
    private final List<Integer> _payerClassifyingAttributeIds = new ArrayList<Integer>();

    /**
     * Created from the repository factory on the first getAttributeAttributeValue call.
     */
    private AttributeValueRepository _attributeValueRepository;

    public PartyRole()
    {
        // Uses the party-role entity; the one-argument constructor lets callers supply another
        // entity.
        this(_entity);
    }

    public PartyRole(Entity entity)
    {
        super(entity);
    }

    /**
     * Role fields are assigned directly, so unlike the setters no property change is fired for
     * them.
     */
    public PartyRole(Entity entity, int partyRoleId, PartyRoleType partyRoleType, int partyId, Integer supervisorPartyRoleId,
                     int partyRoleStatusId, String name, String shortName, String address) throws Exception
    {
        this(entity);

        this._partyRoleId = partyRoleId;
        this._partyRoleType = partyRoleType;
        this._supervisorPartyRoleId = supervisorPartyRoleId;
        this._statusId = partyRoleStatusId;
        // The initial status starts equal to the current one.
        this._initialStatusId = partyRoleStatusId;
        this._name = name;
        this._shortName = shortName;
        this._address = address;

        // The superclass keeps the party id through setPartyId.
        this.setPartyId(partyId);
    }

    public PartyRole(int partyRoleId, PartyRoleType partyRoleType, int partyId, Integer supervisorPartyRoleId, int partyRoleStatusId,
                     String name, String shortName, String address, boolean isHistorical, String externalNumber) throws Exception
    {
        this(_entity, partyRoleId, partyRoleType, partyId, supervisorPartyRoleId, partyRoleStatusId, name, shortName, address);

        // A historical role makes isReadOnly true and the UI can-flags false.
        this._isHistorical = isHistorical;
        this.setExternalNumber(externalNumber);
    }

    public static PartyRole find(int partyRoleId) throws Exception
    {
        // Looks the role up by its Id key; the cast requires the finder to return a PartyRole.
        EntityIdentity entityIdentity = new EntityIdentity("Id", partyRoleId);
        return (PartyRole) EntityElementFinder.find(entityIdentity, _entity);
    }

    public int getId()
    {
        return this._partyRoleId;
    }

    public void setId(Integer partyRoleId)
    {
        this._partyRoleId = partyRoleId;
    }

    public PartyRoleType getPartyRoleType()
    {
        return this._partyRoleType;
    }

    public Integer getPartyRoleTypeId()
    {
        // Null when no role type is set.
        return this._partyRoleType != null ? this._partyRoleType.getId() : null;
    }

    /**
     * Typ roli nowej roli, ustawiany przy jej tworzeniu (np. z danych statycznych okna).
     */
    public void setPartyRoleTypeId(Integer partyRoleTypeId) throws Exception
    {
        // The type is set before notifying, so listeners that read the role see the new type; the
        // notification carries the id as passed.
        this._partyRoleType = PartyRoleType.find(partyRoleTypeId);

        this.onPropertyChange("PartyRoleTypeId", partyRoleTypeId);
        this.modified();
    }

    public Integer getSupervisorPartyRoleId()
    {
        return this._supervisorPartyRoleId;
    }

    public void setSupervisorPartyRoleId(Integer supervisorPartyRoleId) throws Exception
    {
        // Same order as the other notifying setters: field first, then property change, then
        // modified.
        this._supervisorPartyRoleId = supervisorPartyRoleId;

        this.onPropertyChange("SupervisorPartyRoleId", supervisorPartyRoleId);
        this.modified();
    }

    public Integer getStatusId()
    {
        return this._statusId;
    }

    public void setStatusId(Integer statusId) throws Exception
    {
        this._statusId = statusId;
        // Dropping the cached name makes the next getStatusName look up the new status.
        this._statusName = null;

        this.onPropertyChange("StatusId", statusId);
        this.modified();
    }

    /**
     * Status, z którym rola została wczytana lub ostatnio zapisana; służy do rejestrowania zmiany statusu przy zapisie.
     */
    public Integer getInitialStatusId()
    {
        return this._initialStatusId;
    }

    public void setInitialStatusId(Integer initialStatusId)
    {
        // Raises no property change and no modified mark.
        this._initialStatusId = initialStatusId;
    }

    public String getStatusName() throws Exception
    {
        // Looked up on demand. With no status the result is null, and a null name from the
        // repository is looked up again on the next call.
        if (this._statusName == null && this._statusId != null)
        {
            StatusRepository statusRepository = new StatusRepository();
            this._statusName = statusRepository.getStatusName(this._statusId);
        }

        return this._statusName;
    }

    public String getName()
    {
        return this._name;
    }

    public String getShortName()
    {
        return this._shortName;
    }

    public String getDisplayName()
    {
        // Same as getName; getDisplayNameText uses the inherited name text instead.
        return this._name;
    }

    public String getDisplayNameText()
    {
        return this.getNameText();
    }

    public String getAddress()
    {
        return this._address;
    }

    /**
     * A label bound to the address of a customer without one hands its empty text back (Binding).
     */
    public void setAddress(String address)
    {
        this._address = address;
    }

    public String getEMail()
    {
        // Null when the role has no default e-mail address; the telecom and web getters below
        // behave the same way.
        EmailAddress address = this.getDefaultEmailAddress();

        return address != null ? address.getEmail() : null;
    }

    public String getTelecomAddress()
    {
        TelecomAddress address = this.getDefaultTelecomAddress();

        return address != null ? address.getNumber() : null;
    }

    public String getWebAddress()
    {
        WebAddress address = this.getDefaultWebAddress();

        return address != null ? address.getUrl() : null;
    }

    /**
     * Współrzędne domyślnego adresu geograficznego roli, null gdy ich brak.
     */
    public Coordinate getRequestedCoordinates()
    {
        GeographicAddress address = this.getDefaultGeographicAddress();

        return address != null ? address.getCoordinates() : null;
    }

    /**
     * Rola historyczna jest tylko do odczytu.
     */
    public boolean isReadOnly()
    {
        return this._isHistorical;
    }

    public Boolean getUICanAdd()
    {
        // Each of the three UI flags is the inverse of the historical flag.
        return !this._isHistorical;
    }

    public Boolean getUICanDelete()
    {
        return !this._isHistorical;
    }

    public Boolean getUICanEdit()
    {
        return !this._isHistorical;
    }

    public List<Integer> getSalesChannelIds()
    {
        return this._salesChannelIds;
    }

    public void setSalesChannelIds(List<Integer> salesChannelIds)
    {
        this._salesChannelIds = salesChannelIds;
    }

    public List<String> getSalesChannelNames()
    {
        return this._salesChannelNames;
    }

    public void setSalesChannelNames(List<String> salesChannelNames)
    {
        this._salesChannelNames = salesChannelNames;
    }

    public PhotoHistoryContext getPhotoHistoryContext(Integer attributeId)
    {
        // Context keyed by this entity's id, the role id and the given attribute, typed as a
        // party-role context with the party type id.
        return new PhotoHistoryContext(this.getEntity().getId(), this._partyRoleId, attributeId,
                PhotoHistoryContextType.PartyRole.getValue(), this.getPartyTypeId(), null, true, null, null);
    }

    //<editor-fold desc="Party role owners">

    /**
     * Opiekunowie roli pogrupowani według stereotypu; wczytywani przy pierwszym odwołaniu.
     * Identyfikatory atrybutów klasyfikujących płatnika zbierane są przy wczytywaniu.
     */
    public PartyRoleOwnerCollectionsByStereotypeCollection getPartyRoleOwners() throws Exception
    {
        // With no role type nothing loads and the flag stays false, so a later call retries once a
        // type is set.
        if (!this._didLoadedPartyRoleOwners && this._partyRoleType != null)
        {
            PartyRoleOwnerRepository repository = new PartyRoleOwnerRepository(null);
            // The role itself is passed to the repository along with its id and type id.
            List<PartyRoleOwner> owners = repository.findList(this._partyRoleId, this.getPartyRoleTypeId(), this);

            for (PartyRoleOwner owner : owners)
            {
                PartyRoleOwnerType ownerType = owner.getPartyRoleOwnerType();

                // Owners without a type are skipped, and only the first owner of each owner type
                // is kept; e.g. two owners of type 5 leave only the first.
                if (ownerType != null && this._partyRoleOwners.getPartyRoleOwnerByType(owner.getPartyRoleOwnerTypeId()) == null)
                {
                    this._partyRoleOwners.putPartyRoleOwner(ownerType.getPartyRoleOwnerStereotype(), owner.getPartyRoleOwnerTypeId(), owner);

                    Integer payerClassifyingAttributeId = ownerType.getPayerClassifyingAttributeId();

                    // Each payer-classifying id is added once, even if several owner types share
                    // it.
                    if (payerClassifyingAttributeId != null && !this._payerClassifyingAttributeIds.contains(payerClassifyingAttributeId))
                        this._payerClassifyingAttributeIds.add(payerClassifyingAttributeId);
                }
            }

            this._didLoadedPartyRoleOwners = true;
        }

        return this._partyRoleOwners;
    }

    /**
     * Zwraca opiekuna danego typu spośród opiekunów już przypisanych do roli, bez ich wczytywania.
     */
    public PartyRoleOwner getPartyRoleOwner(Integer partyRoleOwnerTypeId)
    {
        return this._partyRoleOwners.getPartyRoleOwnerByType(partyRoleOwnerTypeId);
    }

    public void putPartyRoleOwners(PartyRoleOwnerStereotype stereotype, PartyRoleOwnerCollection partyRoleOwners)
    {
        // Replaces the collection for that stereotype without touching the loaded flag or the
        // payer ids.
        this._partyRoleOwners.put(stereotype, partyRoleOwners);
    }

    public List<Integer> getPayerClassifyingAttributeIds()
    {
        return this._payerClassifyingAttributeIds;
    }

    //</editor-fold>

    //<editor-fold desc="Party role attributes">

    @Override
    public boolean didLoadedAttributes()
    {
        // Reports the basic attribute group; the photo group has its own flag below.
        return this._didLoadedPartyRoleAttributes;
    }

    public void setDidLoadedAttributes(boolean didLoadedAttributes)
    {
        // Until this is true, every getter of the basic group clears and reloads its maps.
        this._didLoadedPartyRoleAttributes = didLoadedAttributes;
    }

    @Override
    public boolean didLoadedPhotoAttributes()
    {
        return this._didLoadedPartyRolePhotoAttributes;
    }

    public void setDidLoadedPhotoAttributes(boolean didLoadedPhotoAttributes)
    {
        // Same for the photo group.
        this._didLoadedPartyRolePhotoAttributes = didLoadedPhotoAttributes;
    }

    public Map<Integer, AttributeValue> getPartyRoleSimpleAttributes() throws Exception
    {
        // Each getter first runs the lazy load of its group, so it may hit the repository and can
        // throw.
        this.loadPartyRoleAttributes();
        return this._partyRoleSimpleAttributes;
    }

    public Map<Integer, AttributeOneOfManyValue> getPartyRoleOneOfManyAttributes() throws Exception
    {
        this.loadPartyRoleAttributes();
        return this._partyRoleOneOfManyAttributes;
    }

    public Map<Integer, AttributeManyOfManyValue> getPartyRoleListAttributes() throws Exception
    {
        this.loadPartyRoleAttributes();
        return this._partyRoleListAttributes;
    }

    public Map<Integer, AttributeBinaryValue> getPartyRoleBinaryAttributes() throws Exception
    {
        // The binary, HTML and photo getters trigger the photo load instead.
        this.loadPartyRolePhotoAttributes();
        return this._partyRoleBinaryAttributes;
    }

    public Map<Integer, AttributeBinaryCollectionValue> getPartyRoleBinaryCollectionAttributes() throws Exception
    {
        this.loadPartyRolePhotoAttributes();
        return this._partyRoleBinaryCollectionAttributes;
    }

    public Map<Integer, AttributeHTMLValue> getPartyRoleHTMLAttributes() throws Exception
    {
        this.loadPartyRolePhotoAttributes();
        return this._partyRoleHTMLAttributes;
    }

    public Map<Integer, AttributePhotoValue> getPartyRolePhotoAttributes() throws Exception
    {
        this.loadPartyRolePhotoAttributes();
        return this._partyRolePhotoAttributes;
    }

    public Map<Integer, AttributePhotoCollectionValue> getPartyRolePhotoCollectionAttributes() throws Exception
    {
        this.loadPartyRolePhotoAttributes();
        return this._partyRolePhotoCollectionAttributes;
    }

    public void putAllPartyRoleSimpleAttributes(Map<Integer, AttributeValue> attributes)
    {
        // Merges: an entry with an existing attribute id replaces the old value, and other entries
        // stay.
        this._partyRoleSimpleAttributes.putAll(attributes);
    }

    public void putAllPartyRoleOneOfManyAttributes(Map<Integer, AttributeOneOfManyValue> attributes)
    {
        this._partyRoleOneOfManyAttributes.putAll(attributes);
    }

    public void putAllPartyRoleListAttributes(Map<Integer, AttributeManyOfManyValue> attributes)
    {
        this._partyRoleListAttributes.putAll(attributes);
    }

    public void putAllPartyRoleBinaryAttributes(Map<Integer, AttributeBinaryValue> attributes)
    {
        this._partyRoleBinaryAttributes.putAll(attributes);
    }

    public void putAllPartyRoleBinaryCollectionAttributes(Map<Integer, AttributeBinaryCollectionValue> attributes)
    {
        this._partyRoleBinaryCollectionAttributes.putAll(attributes);
    }

    public void putAllPartyRoleHTMLAttributes(Map<Integer, AttributeHTMLValue> attributes)
    {
        this._partyRoleHTMLAttributes.putAll(attributes);
    }

    public void putAllPartyRolePhotoAttributes(Map<Integer, AttributePhotoValue> attributes)
    {
        this._partyRolePhotoAttributes.putAll(attributes);
    }

    public void putAllPartyRolePhotoCollectionAttributes(Map<Integer, AttributePhotoCollectionValue> attributes)
    {
        this._partyRolePhotoCollectionAttributes.putAll(attributes);
    }

    public Map<Integer, AttributeValue> getAllAttributes() throws Exception
    {
        // Triggers both loads, then merges in this order. A later group wins on a shared id, e.g.
        // an id present as both simple and HTML keeps the HTML value.
        Map<Integer, AttributeValue> result = new HashMap<Integer, AttributeValue>();

        result.putAll(this.getPartyRoleSimpleAttributes());
        result.putAll(this.getPartyRoleOneOfManyAttributes());
        result.putAll(this.getPartyRoleListAttributes());
        result.putAll(this.getPartyRoleBinaryAttributes());
        result.putAll(this.getPartyRoleBinaryCollectionAttributes());
        result.putAll(this.getPartyRolePhotoAttributes());
        result.putAll(this.getPartyRolePhotoCollectionAttributes());
        result.putAll(this.getPartyRoleHTMLAttributes());

        return result;
    }

    @Override
    public Object getAttributeAttributeValue(Integer attributeId, Integer featureAttributeId) throws Exception
    {
        // Created once from the repository factory and cast to the attribute value repository.
        if (this._attributeValueRepository == null)
        {
            this._attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AttributeValue.getValue());
        }

        // Reads from the repository on every call rather than from the loaded maps.
        return this._attributeValueRepository.getAttributeAttributeValue(this.getEntity().getId(), this._partyRoleId, attributeId, featureAttributeId);
    }

    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        // Searches simple, then one-of-many, then list attributes. The first hit wins, and binary,
        // HTML and photo attributes are not searched.
        IDynamicField value = this.getPartyRoleSimpleAttributes().get(attributeId);

        if (value == null)
        {
            value = this.getPartyRoleOneOfManyAttributes().get(attributeId);

            if (value == null)
                value = this.getPartyRoleListAttributes().get(attributeId);
        }

        return value;
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        // The cast holds because all three searched maps hold AttributeValue subtypes; a missing
        // attribute and a null value both give null.
        AttributeValue value = (AttributeValue) this.getDynamicField(attributeId);

        return value == null ? null : value.getValue();
    }

    /**
     * Zapis roli odświeża komponenty śledzące zmiany ról (RefreshEntityId), np. listę klientów i kartę.
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        // Keyed by this role's id under the PartyRoleId mapping.
        element.setEntityId(_entity.getId());
        element.setEntityKey(this._partyRoleId);
        element.setEntityKeyMapping("PartyRoleId");

        return element;
    }

    @Override
    protected void reloadIdentifiers() throws Exception
    {
        PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);

        // Both identifier collections are emptied first, so identifiers that no longer exist do
        // not remain after the reload.
        this._registeredIdentifiers.clear();
        this._registeredIdentifiersList.clear();

        partyRoleRepository.loadIdentifiers(this);
    }

    private void loadPartyRoleAttributes() throws Exception
    {
        if (!this._didLoadedPartyRoleAttributes && this._partyRoleType != null)
        {
            // Only the three basic maps are cleared, so values added with putAll before loading
            // are dropped; the flag is not set here.
            this._partyRoleSimpleAttributes.clear();
            this._partyRoleOneOfManyAttributes.clear();
            this._partyRoleListAttributes.clear();

            new PartyRoleRepository(null).loadAttributes(this._partyRoleId, this._partyRoleType.getId(), this);
        }
    }

    private void loadPartyRolePhotoAttributes() throws Exception
    {
        if (!this._didLoadedPartyRolePhotoAttributes && this._partyRoleType != null)
        {
            // Clears the five photo-group maps before reloading them; as above, the flag is not
            // set here.
            this._partyRoleBinaryAttributes.clear();
            this._partyRoleBinaryCollectionAttributes.clear();
            this._partyRoleHTMLAttributes.clear();
            this._partyRolePhotoAttributes.clear();
            this._partyRolePhotoCollectionAttributes.clear();

            new PartyRoleRepository(null).loadPhotoAttributes(this._partyRoleId, this._partyRoleType.getId(), this);
        }
    }

    //</editor-fold>
}
