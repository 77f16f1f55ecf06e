/*
 * Represents a company name as a Name, loaded by id through EntityElementFinder. setName truncates
 * the text to 100 characters, raises a property-change event and calls modified, which first
 * notifies an optional OnValueChange callback and then the base class. After that it tells the
 * owning Party, if one was set, that a child entity changed. Validation adds a required text check
 * on Name, with a length limit of 100, after the date and party checks inherited from Name.
 */
package mobile.touch.domain.entity.party;

import android.support.annotation.NonNull;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.OnValueChange;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;

/**
 * Klasa reprezentująca nazwę firmy.
 */
public class OrganizationName extends Name
{
    /** Maksymalna długość nazwy **/
    private static final int MAX_ORGANIZATION_NAME_LENGTH = 100;
    /**
     * Used when validateText finds the name too long.
     */
    private static final String OrgNameLengthErrorMessage =
            Dictionary.getInstance()
                    .translate("b46e9204-0580-4597-82fd-eaec57d0f0ed", "Nazwa nie może przekroczyć",
                            ContextType.Error);
    /**
     * Used when validateText finds the required name missing.
     */
    private static final String OrgNameRequirementErrorMessage =
            Dictionary.getInstance()
                    .translate("b46e9204-0580-4597-82fd-eaec57d0f0ed", "Pole jest wymagane.",
                            ContextType.Error);
    /** Encja klasy. */
    private static final Entity _entity = EntityType.OrganizationName.getEntity();
    /** Nazwa firmy. **/
    private String _name;
    /** Podmiot będący właścicielem nazwy. */
    private Party _party;
    /** Callback do poinformowania o tym, że zaszły jakieś zmiany w encji. */
    private OnValueChange _onValueChange;

    /**
     * Creates the name with a null text, which the required check in validation reports until
     * setName supplies a value.
     */
    public OrganizationName(int id, Date validFrom, Date validTo, int partyId)
    {
        this(id, validFrom, validTo, partyId, null);
    }

    public OrganizationName(int id, Date validFrom, Date validTo, int partyId, String name)
    {
        // The constructor stores the name without truncation, so a longer value given here can
        // fail the length check.
        super(_entity, id, validFrom, validTo, partyId);

        _name = name;
    }

    /** Odnajduje i zwraca obiekt klasy na podstawie przekazanych parametrów. **/
    public static OrganizationName find(int id)
            throws Exception
    {
        // Builds the lookup key from the "OrganizationNameId" column; the cast assumes the finder
        // returns this type for this entity.
        EntityIdentity entityIdentity = new EntityIdentity("OrganizationNameId", id);
        return (OrganizationName) EntityElementFinder.find(entityIdentity, _entity);
    }

    /** Sprawdza długość nazwy i ewentualnie ucina do wymaganej długości **/
    @NonNull
    public static String truncateOrganizationName(@NonNull String name)
    {
        // Example: a 150-character name becomes its first 100 characters, and a name of 100
        // characters or fewer is returned unchanged; the length is counted in UTF-16 units.
        return name.length() > OrganizationName.MAX_ORGANIZATION_NAME_LENGTH ? name
                .substring(0, OrganizationName.MAX_ORGANIZATION_NAME_LENGTH) : name;

    }

    @Override
    public String getName()
    {
        return _name;
    }

    public void setName(String name)
            throws Exception
    {
        // Null skips truncation, because truncateOrganizationName requires a non-null string.
        if (name != null)
        {
            _name = OrganizationName.truncateOrganizationName(name);
        }
        else
        {
            _name = null;
        }

        // Order matters: the event first, then modified(), which fires the callback and the base
        // modified, and only then the party notice.
        onPropertyChange("Name", _name);
        modified();

        // The party exists only after setParty; without one, only the callback and the base class
        // learn of the change.
        if (_party != null)
        {
            //Poinformowanie encji partnera o tym, że jego potomek uległ zmianie.
            _party.changeEntityState();
        }
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName)
            throws Exception
    {
        PropertyValidation result;

        if (propertyName.equals("Name"))
        {
            // The name is required (true) and at most 100 characters; names set through setName
            // never exceed that limit.
            result = EntityValidationHelper.validateText(this, propertyName, _name, OrgNameRequirementErrorMessage,
                    OrgNameLengthErrorMessage, MAX_ORGANIZATION_NAME_LENGTH, true);
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    @Override
    public void setId(Integer id)
    {
        // Only delegates to Name.setId.
        super.setId(id);
    }

    /** Ustawia obiekt, który ma otrzymać callback, o wprowadzonych zmianach w encji. **/
    public void setOnValueChange(OnValueChange onValueChange)
    {
        // One listener is kept; each call replaces the previous one, and null turns the notice
        // off.
        _onValueChange = onValueChange;
    }

    public void setParty(Party party)
    {
        _party = party;
    }

    @Override
    public List<PropertyValidation> validate()
            throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        // Name's ValidTo, ValidFrom and PartyId results come first, followed by the Name result.
        List<PropertyValidation> parentList = super.validate();
        result.addAll(parentList);

        PropertyValidation propertyValidation;

        propertyValidation = this.getValidateInfo("Name");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }

    /**
     * Wywoływane w momencie wykrycia zmiany właściwości. Informuje o zmianie oraz o tym, że nastąpiły
     * zmiany w encji.
     */
    @Override
    protected void modified()
            throws Exception
    {
        // Every setter that calls modified(), including those inherited from Name, fires this
        // callback before the base handling.
        if (_onValueChange != null)
        {
            _onValueChange.changed();
        }

        super.modified();
    }
}
