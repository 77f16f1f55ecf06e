/*
 * Dispatches a stored address to a matching address template, chosen by entity type. Callers set
 * the entity id and address id through the setters, then call use(). use() maps the entity id to
 * an EntityType and loads the address of that type by id. For a found address, its fields are
 * copied into a new EmailAddressSys, WebAddressSys, TelecomAddressSys or GeographicAddressSys, and
 * that object's use() is called. A missing address, or a type outside those four, does nothing.
 */
package mobile.touch.domain.entity.address;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.repository.party.WebAddressRepository;

public class AddressSelection extends TouchEntityElement
{
    //region Constructor

    private static final Entity _entity = EntityType.EmailAddressSys.getEntity();

    /**
     * Constructor.
     */
    public AddressSelection()
    {
        super(_entity);
    }

    //endregion

    //region Fields

    private int _entityId;
    /**
     * Both ids stay zero until their setters run, so the setters must be called before use().
     */
    private int _addressId;

    //endregion

    //region Properties

    public void setEntityId(Integer entityId)
    {
        // The Integer argument is unboxed here, so passing null throws NullPointerException.
        _entityId = entityId;
    }

    public void setAddressId(Integer addressId)
    {
        _addressId = addressId;
    }

    //endregion

    //region TouchEntity Members

    /**
     * Use address depending on address type.
     * @throws Exception
     */
    public void use()
        throws Exception
    {
        // The entity id alone picks the branch; for example, an id that maps to WebAddress sends
        // control to useWebAddress, which then uses _addressId.
        EntityType entityType = EntityType.getType(_entityId);

        switch (entityType)
        {
            case EmailAddress:
                useEmailAddress();
                break;
            case WebAddress:
                useWebAddress();
                break;
            case TelecomAddress:
                useTelecomAddress();
                break;
            case GeographicAddress:
                useGeographicAddress();
                break;
            default:
                break;
        }
    }

    //endregion

    //region Members

    /**
     * Use EmailAddress.
     * @throws Exception
     */
    private void useEmailAddress()
            throws Exception
    {
        EmailAddress emailAddress = EmailAddress.find(_addressId);

        if (emailAddress != null)
        {
            // Only the email string is carried over to the template.
            EmailAddressSys emailAddressTemplate = new EmailAddressSys(emailAddress.getEmail());
            emailAddressTemplate.use();
        }
    }

    /**
     * Use GeographicAddress.
     * @throws Exception
     */
    private void useGeographicAddress()
            throws Exception
    {
        GeographicAddress geographicAddress = GeographicAddress.find(_addressId);

        if (geographicAddress != null)
        {
            // The arguments go in this order: street, postal code, city, house number, latitude,
            // longitude.
            GeographicAddressSys geographicAddressTemplate = new GeographicAddressSys(geographicAddress.getStreet(),
                    geographicAddress.getPostalCode(), geographicAddress.getCity(), geographicAddress.getHouseNumber(),
                    geographicAddress.getLatitude(), geographicAddress.getLongitude());
            geographicAddressTemplate.use();
        }
    }

    /**
     * Use TelecomAddress.
     * @throws Exception
     */
    private void useTelecomAddress()
            throws Exception
    {
        TelecomAddress telecomAddress = TelecomAddress.find(_addressId);

        if (telecomAddress != null)
        {
            TelecomAddressSys telecomAddressTemplate = new TelecomAddressSys(telecomAddress.getNumber());
            telecomAddressTemplate.use();
        }
    }

    /**
     * Use WebAddress.
     * @throws Exception
     */
    private void useWebAddress()
            throws Exception
    {
        // Web addresses are loaded through a repository rather than a static find.
        WebAddressRepository webAddressRepository = new WebAddressRepository(null);
        // The lookup key is an identity named "AddressWebPageId" that holds _addressId.
        EntityIdentity webAddressIdentity = new EntityIdentity("AddressWebPageId", _addressId);
        WebAddress webAddress = (WebAddress) webAddressRepository.find(webAddressIdentity);

        if (webAddress != null)
        {
            WebAddressSys webAddressTemplate = new WebAddressSys(webAddress.getUrl());
            webAddressTemplate.use();
        }
    }

    //endregion
}
