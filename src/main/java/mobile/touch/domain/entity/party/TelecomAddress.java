/*
 * Models a telecom address entity that extends Address with a number and a telecom type, both of
 * which may be null at construction. Each setter stores the new value, raises a property-change
 * notification and then calls modified(). canBeSaved and validate add number checks on top of the
 * Address rules. equals and hashCode extend the parent's comparison with the type and the number.
 * find loads an instance by id through EntityElementFinder, using the entity metadata held in
 * _entity.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;

public class TelecomAddress
    extends Address
{
    //region Constants

    private static final int MaxTelecomNumberLength = 100;

    //endregion

    //region Fields

    protected static final Entity _entity = EntityType.TelecomAddress.getEntity();

    /**
     * Resolved once at class load from the dictionary by key, with the given default text; the
     * validator receives it together with MaxTelecomNumberLength.
     */
    private static final String NumberLengthErrorMessage = Dictionary.getInstance().translate("e23d146e-1980-4bc4-8e5e-28907ad47115", "Numer nie może być dłuższy niż", ContextType.UserMessage);

    private static final String NumberReqErrorMessage = Dictionary.getInstance().translate("34c46d54-f3c1-458a-839b-db0328f2c269", "Numer telekomunikacyjny jest wymagany.", ContextType.UserMessage);

    private String _number;

    private AddressTelecomType _addressTelecomType;

    //endregion

    //region Constructors

    public TelecomAddress(int id, Date validFrom, Date validTo, String useName, boolean isRequired)
    {
        // Short form for a new address with no number and no type; canBeSaved stays false until
        // setNumber supplies a non-empty value.
        this(id, validFrom, validTo, null, null, useName, isRequired);
    }

    public TelecomAddress(int id, Date validFrom, Date validTo, String number, AddressTelecomType addressTelecomType, String useName, boolean isRequired)
    {
        super(_entity, id, validFrom, validTo, useName, isRequired);

        _number = number;
        _addressTelecomType = addressTelecomType;
    }

    //endregion

    //region Public Methods

    public static TelecomAddress find(int id)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("AddressTelecomId", id);
        // The cast expects the finder to return a TelecomAddress for this entity; a non-null
        // result of another type raises ClassCastException.
        return (TelecomAddress)EntityElementFinder.find(entityIdentity, _entity);
    }

    @Override
    public boolean canBeSaved()
    {
        boolean result = true;
        boolean parentSave = super.canBeSaved();
        // Null and the empty string both count as no number, so a number of "" makes the address
        // unsaveable even when the parent allows saving.
        boolean hasNumber = _number!= null && !_number.isEmpty();

        if (!parentSave || !hasNumber)
        {
            result = false;
        }

        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (this == o)
        {
            result = true;
        }
        else if (o != null && getClass() == o.getClass() && super.equals(o))
        {

            TelecomAddress entity = (TelecomAddress) o;
            // The telecom type is compared by reference with ==; only if it matches are the
            // numbers compared null-safely, where two null numbers count as equal and a single
            // null does not.
            result = _addressTelecomType == entity._addressTelecomType;

            if (result)
            {
                if (_number != null)
                {
                    result = _number.equals(entity._number);
                }
                else if (entity._number != null)
                {
                    result = false;
                }
            }

        }
        return result;
    }

    @Override
    public String getDisplayAddress()
    {
        return _number;
    }

    public String getNumber()
    {
        return _number;
    }

    public void setNumber(String number)
        throws Exception
    {
        _number = number;
        // Notifies before calling modified(), under the name "Number", which getValidateInfo also
        // checks.
        onPropertyChange("Number", _number);
        modified();
    }

    public AddressTelecomType getTelecomType()
    {
        return _addressTelecomType;
    }

    public void setTelecomType(AddressTelecomType addressTelecomType)
        throws Exception
    {
        _addressTelecomType = addressTelecomType;
        // The notification uses "AddressTelecomTypeId", not the "TelecomType" name that validate
        // asks about.
        onPropertyChange("AddressTelecomTypeId", _addressTelecomType);
        modified();
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName)
        throws Exception
    {
        PropertyValidation result;

        // Only "Number" is checked here; every other name, including "TelecomType" from validate,
        // goes to Address. A null propertyName throws NullPointerException on this call.
        if (propertyName.equals("Number"))
        {
            // Passes both messages, the 100-character limit and the isRequired() flag from
            // Address; EntityValidationHelper.validateText decides which failure, if any, to
            // report.
            result = EntityValidationHelper.validateText(this, propertyName, _number, NumberReqErrorMessage, NumberLengthErrorMessage, TelecomAddress.MaxTelecomNumberLength, isRequired());
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    @Override
    public String getValue()
    {
        return _number;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Mixes in the type and then the number with the 31 multiplier, with null contributing 0,
        // so the hash covers the same fields that equals compares.
        result = 31 * result + (_addressTelecomType != null ? _addressTelecomType.hashCode() : 0);
        result = 31 * result + (_number != null ? _number.hashCode() : 0);

        return result;
    }

    @Override
    public List<PropertyValidation> validate()
        throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        // Parent results come first in the returned list, followed by the number check and then
        // the type check; null results are dropped.
        List<PropertyValidation> parentList = super.validate();
        PropertyValidation propertyValidation;

        result.addAll(parentList);

        propertyValidation = getValidateInfo("Number");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = getValidateInfo("TelecomType");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }

    //endregion
}
