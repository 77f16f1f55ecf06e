package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.UnitLengthMeasure;
import zallatia.common.UnitLengthType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Search settings for clients near a location: the result count, the search radius and a set of UI
 * flags. It is built on the Location entity rather than an entity of its own.
 */
public class NearbyClients extends TouchEntityElement
{
    /** Encja klasy. */
    private static final Entity _entity = EntityType.Location.getEntity();
    /** Domyślna długość promienia wyrażona w stopach. */
    private final static int DefaultLengthInFeet = 26400;
    /** Domyślna długość promienia wyrażona w metrach. */
    private final static int DefaultLengthInMeter = 5000;
    /** Ograniczenie rodzaju klienta. */
    private Integer _clientType;
    private Integer _IsFromList;

    private Integer _presentationType;
    /** Liczba wyników. */
    private Integer _amount;
    /** Promień obszaru wyszukiwania. */
    private Integer _area;
    /**
     * Always 1, because it is set only in the constructor.
     */
    private final int _selectedPartyRoleCount;
    private String _partyRoleContextList;
    /** Identyfikatory typów ról. **/
    private String _partyRoleTypeIds;
    private Integer _hasCommunication;
    private Date _communicationMinDate;
    /** Informacja, czy ma być wyświetlana trasa do punktów wskazanych na mapie (wpp tylko punkt docelowy). */
    private boolean _isRouteVisible;
    private UnitLengthType _unitLengthType;
    private Integer _UIIsVisitButtonEnabled;
    private boolean _routeIsVisibleAndChecked;
    /** Informacja, czy włączony jest tryb tygodniowy. */
    private boolean _weekModeOn;
    private Integer _UIShowNoAddressWarring;
    private Integer _UIHideSuggestedClientsLayer;
    private Integer _UIHideNearbyClientsLayer;
    private static final String NearbyClientsText =
            Dictionary.getInstance()
                    .translate("99fa9a5c-1ebb-4d36-86e4-30905070e882", "Klienci w promieniu",
                            ContextType.UserMessage);
    /** Określa, czy przechodzimy z pozycji Cell w planerze */
    private int _UIIsFromPlanerCell;

    /** Konstruktor **/
    public NearbyClients()
            throws Exception
    {
        super(_entity);

        _selectedPartyRoleCount = 1;
        _amount = 0;
        // This default in meters is replaced below once the unit system is known.
        _area = DefaultLengthInMeter;
        _clientType = 0;

        _isRouteVisible = true;

        // The radius is stored in the unit the app is set to. That is 5000 meters under
        // kilometers, otherwise 26400 feet, which is five miles. Reading the unit can throw, so
        // construction can throw too.
        boolean isKilometer = getUnitLengthType().equals(UnitLengthType.Km);
        _area = isKilometer ? DefaultLengthInMeter : DefaultLengthInFeet;
    }

    /** Pobiera liczbę wyników, które ograniczają wyszukiwanie klientów/potencjalnych klientów w NearbyClients. */
    public Integer getAmount()
    {
        return _amount;
    }

    /** Ustawia liczbę wyników, które ograniczają wyszukiwanie klientów/potencjalnych klientów w NearbyClients. */
    public void setAmount(Integer amount)
            throws Exception
    {
        _amount = amount;
        onPropertyChange("Amount", amount);
        // The header shows both the count and the radius, so setting either one also re-announces
        // "Header".
        onPropertyChange("Header", getHeader());
    }

    /** Pobiera obszar zasięgu wyszukiwania klientów/potencjalnych klientów w NearbyClients **/
    public Integer getArea()
    {
        return _area;
    }

    /** Ustawia obszar zasięgu wyszukiwania klientów/potencjalnych klientów w NearbyClients **/
    public void setArea(Integer area)
            throws Exception
    {
        _area = area;
        onPropertyChange("Area", area);
        onPropertyChange("Header", getHeader());
    }

    /** Pobiera rodzaj klienta, do którego ograniczone jest wyszukiwanie w NearbyClients. */
    public Integer getClientType()
    {
        return _clientType;
    }

    /** Ustawia rodzaj klienta, do którego ograniczone jest wyszukiwanie w NearbyClients. */
    public void setClientType(Integer clientType)
    {
        // Unlike amount and area, these plain setters fire no property change.
        _clientType = clientType;
    }

    /** Pobiera minimalną datę komunikacji. **/
    public Date getCommunicationMinDate()
    {
        return _communicationMinDate;
    }

    /** Ustawia minimalną datę komunikacji. **/
    public void setCommunicationMinDate(Date communicationMinDate)
    {
        _communicationMinDate = communicationMinDate;
    }

    /** Pobiera listę identyfikatorów typów ról. **/
    public String getPartyRoleTypeIds()
    {
        return _partyRoleTypeIds;
    }

    /** Ustawia identyfikatory typów ról. **/
    public void setPartyRoleTypeIds(String partyRoleTypeIds)
    {
        _partyRoleTypeIds = partyRoleTypeIds;
    }

    /** Propertis dla NearbyClients Header **/
    public String getHeader()
            throws Exception
    {
        // The unit suffix starts as kilometers and switches to miles only in the non-kilometer
        // branch.
        String sUnit = "km ";
        BigDecimal area;
        StringBuilder builder = new StringBuilder(NearbyClientsText);

        char spacja = ' ';
        builder.append(spacja);
        // With no radius set, the header shows 0 with the "km" suffix, whatever unit is
        // configured.
        if (_area != null)
        {
            boolean isKilometer = getUnitLengthType().equals(UnitLengthType.Km);

            if (isKilometer)
            {
                // Integer division drops the fraction, so 5000 gives 5 and 5500 also gives 5.
                area = BigDecimal.valueOf(_area / 1000);
            }
            else
            {
                // Here the stored value is in feet and is converted with
                // UnitLengthMeasure.OneMile.
                area = BigDecimal.valueOf(_area / UnitLengthMeasure.OneMile.intValue());
                sUnit = "mi ";
            }
        }
        else
        {
            area = BigDecimal.ZERO;
        }
        // The text is the translated prefix, a space, the radius, the unit and the count in
        // brackets, for example "... 5 km (0)".
        builder.append(area);
        builder.append(sUnit);
        builder.append('(');
        builder.append(_amount);
        builder.append(')');

        return builder.toString();
    }

    public Integer getIsFromList()
    {
        return _IsFromList;
    }

    public void setIsFromList(Integer isFromList)
    {
        _IsFromList = isFromList;
    }

    /**
     * Wskazuje czy ma być wyświetlana trasa do punktów wskazanych na mapie (wpp tylko punkt docelowy).
     * Ma wartość domyślną true.
     */
    public boolean getIsRouteVisible()
    {
        return _isRouteVisible;
    }

    /**
     * Ustawia czy ma być wyświetlana trasa do punktów wskazanych na mapie (wpp tylko punkt docelowy).
     */
    public void setIsRouteVisible(boolean routeVisible)
    {
        _isRouteVisible = routeVisible;
    }

    public String getPartyRoleContextList()
    {
        return _partyRoleContextList;
    }

    public void setPartyRoleContextList(String partyRoleContextList)
    {
        _partyRoleContextList = partyRoleContextList;
    }

    public Integer getPresentationType()
    {
        return _presentationType;
    }

    public void setPresentationType(Integer presentationType)
    {
        _presentationType = presentationType;
    }

    public boolean getRouteIsVisibleAndChecked()
    {
        return _routeIsVisibleAndChecked;
    }

    public void setRouteIsVisibleAndChecked(boolean routeIsVisibleAndChecked)
    {
        _routeIsVisibleAndChecked = routeIsVisibleAndChecked;
    }

    /**
     * Pobiera informację o liczbie wybranych ról partnera biznesowego (dla których dzieje się
     * wyszukiwanie).
     */
    public int getSelectedPartyRoleCount()
    {
        return _selectedPartyRoleCount;
    }

    public Integer getUIHasCommunication()
    {
        return _hasCommunication;
    }

    public void setUIHasCommunication(Integer hasCommunication)
    {
        _hasCommunication = hasCommunication;
    }

    public Integer getUIHideNearbyClientsLayer()
    {
        return _UIHideNearbyClientsLayer;
    }

    public void setUIHideNearbyClientsLayer(Integer UIHideNearbyClientsLayer)
    {
        _UIHideNearbyClientsLayer = UIHideNearbyClientsLayer;
    }

    public Integer getUIHideSuggestedClientsLayer()
    {
        return _UIHideSuggestedClientsLayer;
    }

    public void setUIHideSuggestedClientsLayer(Integer UIHideSuggestedClientsLayer)
    {
        _UIHideSuggestedClientsLayer = UIHideSuggestedClientsLayer;
    }

    public int getUIIsFromPlanerCell()
    {
        return _UIIsFromPlanerCell;
    }

    public void setUIIsFromPlanerCell(int UIIsFromPlanerCell)
    {
        _UIIsFromPlanerCell = UIIsFromPlanerCell;
    }

    public void getUIIsVisitButtonEnabled(Integer UIIsVisitButtonEnabled)
    {
        _UIIsVisitButtonEnabled = UIIsVisitButtonEnabled;
    }

    public Integer getUIIsVisitButtonEnabled()
    {
        return _UIIsVisitButtonEnabled;
    }

    public Integer getUIShowNoAddressWarring()
    {
        return _UIShowNoAddressWarring;
    }

    public void setUIShowNoAddressWarring(Integer UIShowNoAddressWarring)
    {
        _UIShowNoAddressWarring = UIShowNoAddressWarring;
    }

    /** Pobiera informację, czy włączony jest tryb tygodniowy. */
    public boolean getWeekModeOn()
    {
        return _weekModeOn;
    }

    /** Ustawia informację, czy włączony jest tryb tygodniowy. */
    public void setWeekModeOn(boolean weekModeOn)
    {
        this._weekModeOn = weekModeOn;
    }

    /** Pobiera wybraną w aplikacji system miar odległości */
    private UnitLengthType getUnitLengthType()
            throws Exception
    {
        // Reads the app-wide unit setting on every call, so the header follows changes made after
        // construction.
        return (UnitLengthMeasure.getInstance().getUnitLengthMeasure());
    }
}
