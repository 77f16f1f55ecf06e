/*
 * Describes one geo element slot of an address definition: which AddressGeoElement it is, its
 * sequence, the ids of its enabled, required and visible rule sets, optional validation rule set
 * and algorithm ids, and its edit mode. All values are set once in the constructor and then only
 * read through getters; there are no setters. toString lists every value on its own line.
 */
package mobile.touch.domain.entity.party;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Klasa definiująca element adres geo
 */
public class AddressGeoDefinitionElement extends TouchEntityElement
{
    private int _addressGeoDefinitionElementId;
    private int _addressGeoDefinitionId;
    private AddressGeoElement _addressGeoElement;
    private int _sequence;
    private int _enabledRuleSetId;
    private int _requiredRuleSetId;
    private int _visibleRuleSetId;
    /**
     * This id and the algorithm id are nullable Integers, so absence is null, whereas the three
     * other rule set ids are plain ints that cannot be null.
     */
    private Integer _validationRuleSetId;
    private Integer _validationAlgorithmId;

    /**
     * The constructor does not check this for null, but toString calls toString on it and name()
     * on the geo element, so both must be non-null for that call to succeed.
     */
    private final AddressGeoElementEditMode _editMode;

    @SuppressWarnings("ConstructorWithTooManyParameters")
    public AddressGeoDefinitionElement(int addressGeoDefinitionElementId, int addressGeoDefinitionId,
                                       @NonNull AddressGeoElement addressGeoElement, int sequence, int enabledRuleSetId, int requiredRuleSetId,
                                       int visibleRuleSetId, @Nullable Integer validationRuleSetId, @Nullable Integer validationAlgorithmId,
                                       AddressGeoElementEditMode editMode)
    {
        // The entity comes from the fixed EntityType constant rather than from a parameter, so
        // every instance shares that entity type.
        super(EntityType.AddressGeoDefinitionElement.getEntity());
        this._addressGeoDefinitionElementId = addressGeoDefinitionElementId;
        this._addressGeoDefinitionId = addressGeoDefinitionId;
        this._addressGeoElement = addressGeoElement;
        this._sequence = sequence;
        this._enabledRuleSetId = enabledRuleSetId;
        this._requiredRuleSetId = requiredRuleSetId;
        this._visibleRuleSetId = visibleRuleSetId;
        this._validationRuleSetId = validationRuleSetId;
        this._validationAlgorithmId = validationAlgorithmId;
        this._editMode = editMode;
    }

    public int getAddressGeoDefinitionElementId()
    {
        return this._addressGeoDefinitionElementId;
    }

    public int getAddressGeoDefinitionId()
    {
        return this._addressGeoDefinitionId;
    }

    @NonNull
    public AddressGeoElement getAddressGeoElement()
    {
        return _addressGeoElement;
    }

    public AddressGeoElementEditMode getEditMode()
    {
        return this._editMode;
    }

    public int getEnabledRuleSetId()
    {
        return this._enabledRuleSetId;
    }

    public int getRequiredRuleSetId()
    {
        return this._requiredRuleSetId;
    }

    public int getSequence()
    {
        return this._sequence;
    }

    @Nullable
    public Integer getValidationAlgorithmId()
    {
        return this._validationAlgorithmId;
    }

    @Nullable
    public Integer getValidationRuleSetId()
    {
        return this._validationRuleSetId;
    }

    public int getVisibleRuleSetId()
    {
        return this._visibleRuleSetId;
    }

    @Override
    public String toString()
    {
        // 1024 characters are reserved up front; ten name=value lines follow the class name, each
        // ending in a newline, and null validation ids print as the text null.
        StringBuilder stringBuilder = new StringBuilder(1024);

        stringBuilder.append(this.getClass().getName()).append('\n');
        // name() gives the constant's name, such as CITY, not its numeric value.
        stringBuilder.append("addressGeoElement=").append(this._addressGeoElement.name()).append('\n');
        stringBuilder.append("addressGeoDefinitionId=").append(this._addressGeoDefinitionId).append('\n');
        stringBuilder.append("addressGeoDefinitionElementId=").append(this._addressGeoDefinitionElementId).append('\n');
        stringBuilder.append("sequence=").append(this._sequence).append('\n');
        stringBuilder.append("visibleRuleSetId=").append(this._visibleRuleSetId).append('\n');
        stringBuilder.append("enabledRuleSetId=").append(this._enabledRuleSetId).append('\n');
        stringBuilder.append("requiredRuleSetId=").append(this._requiredRuleSetId).append('\n');
        stringBuilder.append("validationRuleSetId=").append(this._validationRuleSetId).append('\n');
        stringBuilder.append("addressGeoElementEditMode=").append(this._editMode.toString()).append('\n');
        stringBuilder.append("validationAlgorithmId=").append(this._validationAlgorithmId).append('\n');

        return stringBuilder.toString();
    }
}
