/*
 * Holds one line of a geographic address: a fixed id, a mutable sequence position and the line
 * text. Each setter stores its value, raises a property-change event under the property name and
 * then marks the entity modified.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class GeographicAddressLine extends TouchPersistanceEntityElement
{
    /** Encja klasy. */
    protected static final Entity _entity = EntityType.GeographicAddressLine.getEntity();
    /* Id. */
    private final int _id;
    /* Sequence. */
    private int _sequence;
    /* AddressLine. */
    private String _addressLine;

    /** Konstruktor. **/
    public GeographicAddressLine(int id, int sequence, String addressLine)
    {
        // The entity comes from the static _entity field; the second base argument is null, as in
        // Name.
        super(_entity, null);

        _id = id;
        _sequence = sequence;
        _addressLine = addressLine;
    }

    /** Pobiera fragment adresu. **/
    public String getAddressLine()
    {
        return _addressLine;
    }

    /** Ustawia fragment adresu. **/
    public void setAddressLine(String addressLine)
            throws Exception
    {
        _addressLine = addressLine;

        // The event carries the new value and is raised before modified(), the same order the
        // sequence setter uses.
        onPropertyChange("AddressLine", _addressLine);
        modified();
    }

    /** Pobiera unikalny identyfikator obiektu. **/
    public int getId()
    {
        return _id;
    }

    /** Pobiera sequence pozycji na liście. **/
    public int getSequence()
    {
        return _sequence;
    }

    /** Ustawia sequence pozycji na liście. **/
    public void setSequence(int sequence)
            throws Exception
    {
        _sequence = sequence;

        onPropertyChange("Sequence", _sequence);
        modified();
    }
}
