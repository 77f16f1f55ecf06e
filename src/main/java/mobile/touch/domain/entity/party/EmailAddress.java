/*
 * Holds an e-mail address as one kind of Address and loads stored instances by id through
 * EntityElementFinder. setEmail turns an empty string into null, raises a property-change event
 * and marks the entity modified. Validation checks the Email property for being required, for
 * length (200 characters at most) and for format through EntityValidationHelper, and adds that
 * result to the base class results. canBeSaved also needs a non-empty e-mail, and equals and
 * hashCode extend the base comparison with the e-mail string.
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

public class EmailAddress extends Address
{
    /** Maksymalna liczba znaków. **/
    private static final int MaxEmailLength = 200;

    /** Encja klasy. */
    protected static final Entity _entity = EntityType.EmailAddress.getEntity();

    /* Komunikaty walidacyjne. */
    private static final String EmailLengthErrorMessage =
            Dictionary.getInstance()
                    .translate("65ed9cc3-9c08-458e-bfc7-9225c9fd1279", "Adres E-mail nie może być dłuższy niż",
                            ContextType.UserMessage);
    private static final String EmailProperlyErrorMessage =
            Dictionary.getInstance()
                    .translate("524e0a3c-2192-4200-b192-4737ed310975", "Adres E-mail musi być prawidłowy.",
                            ContextType.UserMessage);
    private static final String EmailRequirementErrorMessage =
            Dictionary.getInstance()
                    .translate("e1d611e7-53e9-4d16-84ef-3bd12f16193b", "Adres E-mail jest wymagany.",
                            ContextType.UserMessage);

    /** Adres e-mail. */
    private String _email;

    /** Konstruktor. **/
    public EmailAddress(int id, Date validFrom, Date validTo, String useName, boolean isRequired)
    {
        // Passes a null e-mail, so the new instance fails canBeSaved until setEmail stores a
        // non-empty value.
        this(id, validFrom, validTo, null, useName, isRequired);
    }

    /** Konstruktor. **/
    public EmailAddress(int id, Date validFrom, Date validTo, String email, String useName, boolean isRequired)
    {
        super(_entity, id, validFrom, validTo, useName, isRequired);

        _email = email;
    }

    /** Odnajduje i zwraca obiekt klasy na podstawie przekazanych parametrów. **/
    public static EmailAddress find(int id)
        throws Exception
    {
        // Builds the lookup key from the "AddressEmailId" column and the given id; the cast
        // assumes the finder returns an EmailAddress for this entity.
        EntityIdentity entityIdentity = new EntityIdentity("AddressEmailId", id);

        return (EmailAddress) EntityElementFinder.find(entityIdentity, _entity);
    }

    @Override
    public boolean canBeSaved()
    {
        // The base checks must pass as well; the steps below set hasEmail to false for both a null
        // and an empty e-mail.
        boolean result = super.canBeSaved();
        boolean hasEmail;

        if (_email == null)
        {
            hasEmail = false;
        }
        else
        {
            if (_email.isEmpty())
            {
               hasEmail = false;
            }
            else
            {
                hasEmail = true;
            }
        }

        // Both conditions are needed, so a base result of true with an e-mail of "" still gives
        // false.
        return result && hasEmail;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Classes are compared exactly, so an instance of a subclass is never equal to an
        // EmailAddress.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        // Base fields are compared before the e-mail, so two addresses with the same e-mail but
        // different base data are not equal.
        if (!super.equals(o))
        {
            return false;
        }

        EmailAddress that = (EmailAddress) o;

        // A null-safe comparison: two null e-mails count as equal, and a null never equals a
        // non-null one.
        if (_email != null)
        {
            return _email.equals(that._email);
        }
        else
        {
            return that._email == null;
        }
    }

    @Override
    public String getDisplayAddress()
    {
        // The display text is the raw e-mail and is null when none has been set.
        return _email;
    }

    /** Pobiera adres e-mail. */
    public String getEmail()
    {
        return _email;
    }

    /** Ustawia adres e-mail. */
    public void setEmail(String email)
            throws Exception
    {
        // Needs a non-null argument, since isEmpty on null throws NullPointerException; "" is
        // stored as null, so the getters never return an empty string.
        if (email.isEmpty())
        {
            _email = null;
        }
        else
        {
            _email = email;
        }

        // The event carries the normalized value (null for ""), and only then is the entity marked
        // modified.
        this.onPropertyChange("Email", _email);
        this.modified();
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName)
        throws Exception
    {
        PropertyValidation result;

        if (propertyName.equals("Email"))
        {
            // Passes the three messages, the 200-character limit and the base isRequired flag; a
            // null result means the value passed.
            result = EntityValidationHelper.validateEMail(this, propertyName, _email, EmailRequirementErrorMessage,
                    EmailLengthErrorMessage, EmailProperlyErrorMessage, MaxEmailLength, isRequired());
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
        return _email;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();

        // Uses the usual 31 multiplier on the base hash, and a null e-mail adds 0, which matches
        // equals treating two nulls as equal.
        result = 31 * result + (_email != null ? _email.hashCode() : 0);

        return result;
    }

    @Override
    public void setId(Integer id)
    {
        // Only delegates to the base setter.
        super.setId(id);
    }

    @Override
    public List<PropertyValidation> validate()
        throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        // Base validation results come first in the list, followed by the Email result.
        List<PropertyValidation> parentList = super.validate();
        result.addAll(parentList);

        PropertyValidation propertyValidation;

        propertyValidation = this.getValidateInfo("Email");

        // Only non-null results are added, so a valid e-mail adds nothing.
        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }
}
