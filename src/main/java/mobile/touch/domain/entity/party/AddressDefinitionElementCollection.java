/*
 * Holds a growing list of geo definition elements: add appends without removing duplicates, clear
 * empties it, and the getter returns the live list itself, so changes made by a caller show up
 * here.
 */
package mobile.touch.domain.entity.party;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa reprezentująca kolekcję elementów opisu adresu
 */
public class AddressDefinitionElementCollection
{
    private List<AddressGeoDefinitionElement> _addressGeoDefinitionElementList = new ArrayList<>();

    public void clearAddressGeoDefinitionElements()
    {
        this._addressGeoDefinitionElementList.clear();
    }

    @NonNull
    public List<AddressGeoDefinitionElement> getAddressGeoDefinitionElements()
    {
        return this._addressGeoDefinitionElementList;
    }

    public void addAddressGeoDefinitionElements(@NonNull List<AddressGeoDefinitionElement> addressGeoDefinitionElementList)
    {
        this._addressGeoDefinitionElementList.addAll(addressGeoDefinitionElementList);
    }
}
