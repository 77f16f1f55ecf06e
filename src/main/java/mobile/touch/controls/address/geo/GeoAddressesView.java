/*
 * Lists a party role's geographic addresses as editable rows and supplies the geo-specific steps
 * the base addresses view calls: building rows, creating addresses, picking use names, ensuring a
 * default and choosing the primary address. A new address takes the first use mode not held by a
 * non-deleted address and is added straight to the party role. Each value change rebuilds the
 * footer and revalidates every row. Validation info is gathered from the rows only while the view
 * is marked visible, and hiding the view also drops its hard-required flag.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import zallatia.common.Date;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.multirowlist.RowPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.controls.address.BaseAddressesView;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.UseModeType;

public class GeoAddressesView extends BaseAddressesView
{
    /**
     * Read when each row view is created and passed to it.
     */
    private boolean _defaultSortEnabled;

    /**
     * Kept here so that isVisible reports the last state passed to setVisible.
     */
    private boolean _isVisible;

    /* Address use mode. */
    private final static UseModeType MODE_TYPE = UseModeType.Geo;
    private static final String TITLE_TEXT = Dictionary.getInstance().translate("9f3237f2-05d6-42eb-910a-3e5d987fd684", "Adresy", ContextType.UserMessage);
    private static final String ADD_ADDRESS_TEXT = Dictionary.getInstance().translate("694e5691-c5d8-465b-b5bd-397f21f2ae37", "Dodatkowy adres", ContextType.UserMessage);

    /* Address type. */
    private final static AddressType ADDRESS_TYPE = AddressType.Geo;

    public GeoAddressesView(Context context) throws Exception
    {
        super(context);

        initialize();
    }

    public boolean isDefaultSortEnabled()
    {
        return _defaultSortEnabled;
    }

    public void setDefaultSortEnabled(boolean defaultSortEnabled)
    {
        this._defaultSortEnabled = defaultSortEnabled;
    }

    @Override
    public boolean isVisible()
    {
        return _isVisible;
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        _isVisible = isVisible;

        super.setVisible(isVisible());

        // A hidden address list must not stay hard-required, so hiding clears that flag. Showing
        // the list again does not restore it.
        if (!isVisible)
        {
            setHardRequired(false);
        }
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {

    }

    @Override
    protected void addItem(@NonNull Address address) throws Exception
    {
        Context context = getContext();
        List<GeographicAddress> addresses = _partyRole.getGeographicAddresses();
        // Counts all of the role's geographic addresses, deleted ones included, and passes the
        // count with the address to the base overload.
        int size = addresses.size();
        GeographicAddress geoAddress = (GeographicAddress) address;

        addItem(context, geoAddress, size);
    }

    @Override
    protected void checkIfDefaultAddressExists() throws Exception
    {
        GeographicAddress defaultAddress = _partyRole.getDefaultGeographicAddress();

        // When the role has no default geographic address, one is created, which also adds it to
        // the role. It is then flagged as default and made primary.
        if (defaultAddress == null){

            GeographicAddress defaultAddress1 = (GeographicAddress) createNewAddress();

            defaultAddress1.setDefault(true);
            _partyRole.setPrimaryGeoAddress(defaultAddress1);
        }
    }

    @Override
    protected boolean checkIfLastAddressIsValid()
    {
        boolean result = true;

        if(_partyRole != null)
        {
            List<GeographicAddress> addresses = _partyRole.getGeographicAddresses();

            // Stops at the first non-deleted address that has no field filled in, and skips
            // deleted ones. A null role or an empty list gives true.
            for (Iterator<GeographicAddress> iterator = addresses.iterator(); iterator.hasNext() && result;)
            {
                GeographicAddress geographicAddress = iterator.next();
                EntityState state = geographicAddress.getState();

                if (state != EntityState.Deleted)
                {
                    result = geographicAddress.isAnyFieldFilledIn();

                    // The changed flag of each checked address is reset as a side effect, up to
                    // and including the first empty one.
                    geographicAddress.setisValueChanged(false);
                }
            }
        }

        return result;
    }

    @Override
    protected RowPanel createItemView(@NonNull Context context, @NonNull Address address, int index) throws Exception
    {
        GeoAddressItemView result = new GeoAddressItemView(context, _addressDefinitionElementCollection, (GeographicAddress) address,
                this._valueChanged, this._deleteClicked, _partyRole, _useModeCollection, index, _defaultSortEnabled, getPartyRole(),
                isRequired());

        // The row gets a back reference to this view and takes on its current enabled state.
        result.setAddressView(this);

        boolean isEnabled = isEnabled();

        result.setEnabled(isEnabled);

        return result;
    }

    @Override
    protected Address createNewAddress() throws Exception
    {
        // The use name and ordinal are computed before the address is added, so the new address is
        // not counted as already using its name.
        String nextUseName = getFirstVisibleValue();
        Integer ordinal = getNextOrdinal();

        GeographicAddress address = new GeographicAddress(0, new Date(), null, nextUseName, false);
        address.setOrdinal(ordinal);

        // The address joins the role at once, before any row view exists for it.
        _partyRole.addGeographicAddress(address);

        return address;
    }

    @Override
    protected Integer getAddresType()
    {
        return ADDRESS_TYPE.getValue();
    }

    @Override
    protected List<? extends Address> getAddressCollection()
    {
        return _partyRole.getGeographicAddresses();
    }

    @Override
    protected String getFirstVisibleValue()
    {
        String result = null;

        List<String> usedUseName = extractUsedUseName();

        // Takes the first mode in collection order not held by a non-deleted address. For example,
        // modes [A, B, C] with A and C in use give B.
        for (Iterator<String> iterator = _useModeCollection.iterator(); iterator.hasNext() && result == null;)
        {
            String item = iterator.next();

            if (!usedUseName.contains(item))
            {
                result = item;
            }
        }

        //Wybierz pierwszy z listy
        if (result == null)
        {
            // When every mode is in use, the first one is reused. With no modes, the empty string
            // is returned.
            if (!_useModeCollection.isEmpty())
            {
                result = _useModeCollection.get(0);
            }
            else
            {
                result = "";
            }
        }

        return result;
    }

    @Override
    protected void handleValueChanged() throws Exception
    {
        setupFooter();

        // Each child of the content is cast to a row view, so the content must hold only row
        // views.
        int size = _content.getChildCount();

        for (int i = 0; i < size; i++)
        {
            View itemView = _content.getChildAt(i);
            GeoAddressItemView view = (GeoAddressItemView)itemView;

            view.validateControl();
        }
    }

    @Override
    protected void setPrimaryAddress() throws Exception
    {
        GeographicAddress primaryAddress = (GeographicAddress)findFirstAddress();

        // The primary address is left unchanged when no first address is found.
        if (primaryAddress != null)
        {
            _partyRole.setPrimaryGeoAddress(primaryAddress);
        }
    }

    @Override
    public void afterLostFocus()
    {

    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<>();

        // A hidden view returns an empty list whatever its rows contain.
        if (isVisible())
        {
            int size = _content.getChildCount();

            for (int i = 0; i < size; i++)
            {
                View itemView = _content.getChildAt(i);
                GeoAddressItemView view = (GeoAddressItemView) itemView;

                result.addAll(view.validate());
            }

            return result;
        }

        return result;
    }

    private List<String> extractUsedUseName()
    {
        // Deleted addresses are left out, so their use names count as free again; duplicate names
        // are kept.
        List<String> usedUseName = new ArrayList<>();

        List<GeographicAddress> addresses = _partyRole.getGeographicAddresses();

        for (GeographicAddress item : addresses)
        {
            EntityState state = item.getState();

            if (state != EntityState.Deleted)
            {
                String useName = item.getUseName();

                usedUseName.add(useName);
            }
        }

        return usedUseName;
    }

    private void initialize() throws Exception
    {
        // The list starts required and is titled, then the Geo use modes are loaded for later
        // use-name choices.
        this.setRequired(true);
        this.setTitleText(TITLE_TEXT);
        this.setFooterLabel(ADD_ADDRESS_TEXT);

        findAllUseModes(MODE_TYPE);
    }
}
