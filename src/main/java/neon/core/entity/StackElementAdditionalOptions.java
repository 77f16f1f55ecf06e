package neon.core.entity;

import java.util.List;

/**
 * Plain holder of client list filter options for a stack element. All flags start as false, and
 * both lists start as null until they are set.
 */
public class StackElementAdditionalOptions
{
    private boolean _isClientContextFilter;
    private boolean _isEntityCreateInMapActivity;
    private boolean _isOnlyClientContexFilter;
    private boolean _isOnlyNearbyClientsFilter;
    private boolean _isOnlySuggestedCustomerFilter;
    private boolean _isSuggestedCustomerFilter;
    /**
     * Raw lists, so element types are not checked when the lists are set.
     */
    private List _clientListFromContext;
    private List _suggestedClientList;

    public StackElementAdditionalOptions() {}

    /**
     * The stored raw list is returned as List<Integer> without any check. A non-Integer element
     * fails only when a caller reads it as Integer.
     */
    public List<Integer> getClientListFromContext()
    {
        return _clientListFromContext;
    }

    /**
     * Stores the caller's list reference; no copy is made.
     */
    public void setClientListFromContext(List clientListFromContext)
    {
        this._clientListFromContext = clientListFromContext;
    }

    public List getSuggestedClientList()
    {
        return _suggestedClientList;
    }

    public void setSuggestedClientList(List suggestedClientList)
    {
        this._suggestedClientList = suggestedClientList;
    }

    /**
     * Metoda pobiera informację czy filtrować klientów według kontekstu
     * @return czy filtrować
     */
    public boolean isClientContextFilter()
    {
        return _isClientContextFilter;
    }

    /**
     * Metoda ustawia informację czy filtrować klientów według kontekstu
     * @param clientContextFilter czy filtrować
     */
    public void setClientContextFilter(boolean clientContextFilter)
    {
        _isClientContextFilter = clientContextFilter;
    }

    /**
     * Metoda pobiera informację czy encja jest tworzona w kontekście MapActivity
     * @return informacja
     */
    public boolean isEntityCreateInMapActivity()
    {
        return _isEntityCreateInMapActivity;
    }

    /**
     * Metoda ustawia informację czy encja jest tworzona w kontekście MapActivity czy nie
     * @param entityCreateInMapActivity czy encja jest tworzona w kontekście MapActivity
     */
    public void setEntityCreateInMapActivity(boolean entityCreateInMapActivity)
    {
        _isEntityCreateInMapActivity = entityCreateInMapActivity;
    }

    /**
     * Metoda pobiera opcję filtra czy wyświetlać tylko klientów w kontekście
     * @return czy wyświetlać
     */
    public boolean isOnlyClientContexFilter()
    {
        return _isOnlyClientContexFilter;
    }

    /**
     * Metoda ustawia opcję filtra czy wyświetlać tylko klientów w kontekście
     * @param onlyClientContexFilter flaga
     */
    public void setOnlyClientContexFilter(boolean onlyClientContexFilter)
    {
        _isOnlyClientContexFilter = onlyClientContexFilter;
    }

    /**
     * Metoda pobiera infomrację czy w filtrze lista wyboru klientów ma zawierać
     * tylko klientów w pobliżu
     * @return infomrację czy w filtrze lista wyboru klientów ma zawierać tylko klientów w pobliżu
     */
    public boolean isOnlyNearbyClientsFilter()
    {
        return _isOnlyNearbyClientsFilter;
    }

    /**
     * Metoda ustawia infomrację czy w filtrze lista wyboru klientów ma zawierać
     * tylko klientów w pobliżu
     * @param onlyNearbyClientsFilter czy w filtrze lista wyboru klientów ma zawierać tylko klientów w pobliżu
     */
    public void setOnlyNearbyClientsFilter(boolean onlyNearbyClientsFilter)
    {
        _isOnlyNearbyClientsFilter = onlyNearbyClientsFilter;
    }

    /**
     * Metoda pobiera informacje czy w filtrze lista wyboru klientów ma zawierać
     * tylko klientów sugerowanych
     * @return infomracja czy tylko klientów sugerowanych
     */
    public boolean isOnlySuggestedCustomerFilter()
    {
        return _isOnlySuggestedCustomerFilter;
    }

    /**
     * Metoda ustawia informacje czy w filtrze lista wyboru klientów ma zawierać
     * tylko klientów sugerowanych
     * @param onlySuggestedCustomerFilter infomracja czy tylko klientów sugerowanych
     */
    public void setOnlySuggestedCustomerFilter(boolean onlySuggestedCustomerFilter)
    {
        _isOnlySuggestedCustomerFilter = onlySuggestedCustomerFilter;
    }

    /**
     * Metoda pobiera informację czy lista klientów ma być filtrowana do klientów sugerowanych
     * @return czy filtrować do klientów sugerowanych
     */
    public boolean isSuggestedCustomerFilter()
    {
        return _isSuggestedCustomerFilter;
    }

    /**
     * Mtoda ustawia informację czy lisa klientów ma być filtrowana tylko do klientów sugerowanych
     * @param suggestedCustomerFilter czy filtrować do klientów sugerowanych
     */
    public void setSuggestedCustomerFilter(boolean suggestedCustomerFilter)
    {
        _isSuggestedCustomerFilter = suggestedCustomerFilter;
    }

    /**
     * Writes the same field as setClientContextFilter. The two setters are interchangeable.
     */
    public void setIsClientContextFilter(boolean clientContextFilter)
    {
        this._isClientContextFilter = clientContextFilter;
    }

    /**
     * Writes the same field as setEntityCreateInMapActivity.
     */
    public void setIsEntityCreateInMapActivity(boolean entityCreateInMapActivity)
    {
        this._isEntityCreateInMapActivity = entityCreateInMapActivity;
    }

    /**
     * Writes the same field as setOnlyClientContexFilter.
     */
    public void setIsOnlyClientContexFilter(boolean onlyClientContexFilter)
    {
        this._isOnlyClientContexFilter = onlyClientContexFilter;
    }

    /**
     * Writes the same field as setOnlyNearbyClientsFilter.
     */
    public void setIsOnlyNearbyClientsFilter(boolean onlyNearbyClientsFilter)
    {
        this._isOnlyNearbyClientsFilter = onlyNearbyClientsFilter;
    }

    /**
     * Writes the same field as setOnlySuggestedCustomerFilter.
     */
    public void setIsOnlySuggestedCustomerFilter(boolean onlySuggestedCustomerFilter)
    {
        this._isOnlySuggestedCustomerFilter = onlySuggestedCustomerFilter;
    }

    /**
     * Writes the same field as setSuggestedCustomerFilter.
     */
    public void setIsSuggestedCustomerFilter(boolean suggestedCustomerFilter)
    {
        this._isSuggestedCustomerFilter = suggestedCustomerFilter;
    }
}
