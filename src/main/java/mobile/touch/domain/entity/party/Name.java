/*
 * Serves as the abstract base for a party's names, holding an id, a validity range and the owning
 * party id. The setters for party and dates store the value, raise a property-change event and
 * mark the entity modified. getValidateInfo checks ValidTo and ValidFrom against each other and
 * PartyId as a required id, and hands any other property to the base class. validate collects
 * those three results in a fixed order, while subclasses add their own properties and supply
 * getName.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;

/**
 * Klasa bazowa dla nazw partnera biznesowego.
 */
public abstract class Name extends TouchPersistanceEntityElement
{
    /* Komunikaty walidacyjne. */
    private static final String DateFormatErrorMessage =
            Dictionary.getInstance()
                    .translate("685d2522-a14d-4208-b583-d2ddadbcb6de", "Wprowadzona data jest błędna.",
                            ContextType.UserMessage);
    private static final String DateReqErrorMessage =
            Dictionary.getInstance()
                    .translate("1285e17d-561e-45fe-af6c-aff61b0a8511", "Data jest wymagana.", ContextType.Error);
    /** Identyfikator dla obiektu typu nazwa. **/
    private int _id;
    /** Daty obowiązywania nazwy. **/
    private Date _validFrom, _validTo;
    /**
     * The id of the owning party; validation treats it as required through validateId.
     */
    private int _partyId;
    private static final String PartyIdReqErrorMessage = Dictionary.getInstance()
            .translate("60eff976-2d8b-4db4-a212-6db2728b6b8e", "Podmiot jest wymagany.", ContextType.Error);

    /**
     * No values are checked here; the dates may be null and are only checked by validate.
     */
    public Name(Entity entity, int id, Date validFrom, Date validTo, int partyId)
    {
        super(entity, null);

        _id = id;

        _validFrom = validFrom;
        _validTo = validTo;

        _partyId = partyId;
    }

    /** Identyfikator obiektu. **/
    public int getId()
    {
        return _id;
    }

    /**
     * The Integer is unboxed into int, so null throws NullPointerException; unlike the other
     * setters it raises no event and does not call modified.
     */
    public void setId(Integer id)
    {
        _id = id;
    }

    /** Pobiera identyfikator strony której dotyczy, nazwa. **/
    public int getPartyId()
    {
        return _partyId;
    }

    /** Ustawia identyfikator strony której dotyczy, nazwa. **/
    public void setPartyId(int partyId)
            throws Exception
    {
        _partyId = partyId;

        onPropertyChange("PartyId", _partyId);
        this.modified();
    }

    /** Data początkowa obowiązywania nazwy. **/
    public Date getValidFrom()
    {
        return _validFrom;
    }

    /** Ustawia początkową datę obowiązywania nazwy. **/
    public void setValidFrom(Date validFrom)
            throws Exception
    {
        _validFrom = validFrom;
        onPropertyChange("ValidFrom", _validFrom);
        this.modified();
    }

    /** Data końcowa obowiązywania nazwy. **/
    public Date getValidTo()
    {
        return _validTo;
    }

    /** Ustawia końcową datę obowiązywania nazwy. **/
    public void setValidTo(Date validTo)
            throws Exception
    {
        _validTo = validTo;
        onPropertyChange("ValidTo", _validTo);
        this.modified();

    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName)
            throws Exception
    {
        PropertyValidation result;

        if (propertyName.equals("ValidTo"))
        {
            // ValidTo is checked against ValidFrom; the two boolean flags are swapped compared
            // with the ValidFrom call below, so each date is checked from its own side of the
            // range.
            result = EntityValidationHelper.validateDate(this, propertyName, _validTo, _validFrom, true, DateReqErrorMessage,
                    DateFormatErrorMessage, false);
        }
        else if (propertyName.equals("ValidFrom"))
        {
            result = EntityValidationHelper.validateDate(this, propertyName, _validFrom, _validTo, false, DateReqErrorMessage,
                    DateFormatErrorMessage, true);
        }
        else if (propertyName.equals("PartyId"))
        {
            // The final true is passed for the party id, whose message says a party is required.
            result = EntityValidationHelper.validateId(this, propertyName, _partyId, PartyIdReqErrorMessage, true);
        }
        else
        {
            // Any other property name falls through to the base class.
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    @Override
    public List<PropertyValidation> validate()
            throws Exception
    {
        // Collects only ValidTo, ValidFrom and PartyId, in that order; base-class validate results
        // are not included here.
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        PropertyValidation propertyValidation;

        propertyValidation = this.getValidateInfo("ValidTo");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = this.getValidateInfo("ValidFrom");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        propertyValidation = this.getValidateInfo("PartyId");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }

    /**
     * Subclasses return the name text; OrganizationName returns its stored string.
     */
    public abstract String getName();

}
