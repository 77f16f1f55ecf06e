/*
 * Manages the web-address section of the party role held by the base class. It gives the base
 * class the party's web address collection, creates a WebAddressItemView for each address, and
 * creates new addresses with the next ordinal and a use name not yet taken. Validation walks the
 * rows in _content, marks each address and its row as required or not, and collects each row's
 * text box results. Default and primary addresses are set through the party's web address setters.
 * initialize sets the title and footer text and loads the web page use modes that the use-name
 * choice draws from.
 */
package mobile.touch.controls.address.web;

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
import java.util.List;

import mobile.touch.controls.address.BaseAddressesView;
import mobile.touch.domain.entity.addresscollection.AddressType;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.party.UseModeType;
import mobile.touch.domain.entity.party.WebAddress;

public class WebAddressesView
    extends BaseAddressesView
{
    private static final String ADD_ADDRESS_TEXT =
            Dictionary
                    .getInstance()
                    .translate(
                            "6c44b161-69f6-4f7c-91c4-1c98e507436a", "Dodatkowy adres WWW", ContextType.UserMessage);

    /**
     * Use-mode type that initialize loads through findAllUseModes.
     */
    private static final UseModeType MODE_TYPE = UseModeType.WebPage;

    private static final String TITLE_TEXT =
            Dictionary.getInstance().translate("cff6a73a-3f7a-4cd7-a2c1-c694f99ca9d6", "Adresy WWW",
                    ContextType.UserMessage);

    /**
     * Its numeric value is returned by getAddresType.
     */
    private static final AddressType TYPE_ADDRESS = AddressType.Web;



    public WebAddressesView(Context context) throws Exception
    {
        super(context);

        initialize();
    }


    @Override
    public void afterLostFocus()
    {
        // no use
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<>();

        boolean isRequired = isRequired();

        // Every child of _content is cast to WebAddressItemView, so the container must hold only
        // such rows.
        int size = _content.getChildCount();
        for (int i = 0; i < size; i++)
        {
            View itemView = _content.getChildAt(i);

            WebAddressItemView view = (WebAddressItemView)itemView;
            WebAddress address = (WebAddress)view.getAddress();

            // Inside the loop i < size always holds. A row is therefore required when the whole
            // view is required or when at least two rows exist, so a single row in an optional
            // view stays optional.
            boolean required = isRequired || ((i < size) && (1 < size));
            // Setting the flag on both the entity and the row keeps model and text box validation
            // in agreement.
            address.setRequired(required);
            view.setRequired(required);

            List<PropertyValidation> list = view.validate();
            result.addAll(list);
        }

        return result;
    }


    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
        // no use
    }


    @Override
    protected void addItem(@NonNull Address address) throws Exception
    {
        Context context = getContext();
        List<WebAddress> addresses = _partyRole.getWebAddresses();
        // The row index is the party's current web address count, with deleted entries included.
        int size = addresses.size();
        WebAddress emailAddress = (WebAddress)address;

        addItem(context, emailAddress, size);
    }


    @Override
    protected void checkIfDefaultAddressExists() throws Exception
    {
        // When no default exists, a new address is created (createNewAddress already adds it to
        // the party), flagged as default and made primary.
        WebAddress defaultAddress = _partyRole.getDefaultWebAddress();
        if (null == defaultAddress)
        {
            WebAddress newDefaultAddress = (WebAddress)createNewAddress();
            newDefaultAddress.setDefault(true);
            _partyRole.setPrimaryWebAddress(newDefaultAddress);
        }
    }


    @Override
    protected boolean checkIfLastAddressIsValid()
    {
        // Starts true, so a null party or an empty list counts as valid; deleted addresses are
        // skipped, and the loop stops at the first live address that cannot be saved.
        boolean result = true;

        if (null != _partyRole)
        {
            List<WebAddress> addresses = _partyRole.getWebAddresses();
            for (WebAddress item: addresses)
            {
                if (!result)
                {
                    break;
                }

                EntityState state = item.getState();
                if (EntityState.Deleted != state)
                {
                    result = item.canBeSaved();
                }
            }
        }

        return result;
    }


    @Override
    protected RowPanel createItemView(@NonNull Context context, @NonNull Address address, int index) throws Exception
    {
        WebAddressItemView result =
                new WebAddressItemView(context, (WebAddress)address, _valueChanged, _deleteClicked, _partyRole,
                        _useModeCollection, index, _onControlValidation);

        boolean isEnabled = isEnabled();
        // Copying the view's enabled state into the new row also sets its delete icon visibility.
        result.setEnabled(isEnabled);

        return result;
    }

    @Override
    protected Address createNewAddress() throws Exception
    {
        String nextUseName = getFirstVisibleValue();
        Integer ordinal = getNextOrdinal();
        // The new address receives the use name chosen by getFirstVisibleValue and is added to the
        // party right away, so later counts and used-name checks include it.
        WebAddress address = new WebAddress(0, new Date(), null, nextUseName, false);
        address.setOrdinal(ordinal);
        _partyRole.addWebAddress(address);

        return address;
    }


    @Override
    protected Integer getAddresType()
    {
        return TYPE_ADDRESS.getValue();
    }


    @Override
    protected List<? extends Address> getAddressCollection()
    {
        return _partyRole.getWebAddresses();
    }


    /**
     * Returns the first use mode not yet taken by a non-deleted address, falling back to the first mode or "".
     */
    @Override
    protected String getFirstVisibleValue()
    {
        // For example, with modes [A, B] and A in use the result is B; with both in use it falls
        // back to A; with no modes it is the empty string.
        String result = null;

        List<String> usedUseName = extractUsedUseName();

        for (String item: _useModeCollection)
        {
            if (null != result)
            {
                break;
            }

            if (!usedUseName.contains(item))
            {
                result = item;
            }
        }

        if (null == result)
        {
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
    protected void setPrimaryAddress() throws Exception
    {
        // findFirstAddress comes from the base class; if it returns null, the current primary is
        // left unchanged.
        WebAddress primaryAddress = (WebAddress)findFirstAddress();
        if (null != primaryAddress)
        {
            _partyRole.setPrimaryWebAddress(primaryAddress);
        }
    }


    private List<String> extractUsedUseName()
    {
        // Duplicates are kept, but callers only test membership with contains.
        List<String> usedUseName = new ArrayList<>();

        List<WebAddress> addresses = _partyRole.getWebAddresses();
        for (WebAddress item: addresses)
        {
            EntityState state = item.getState();
            if (EntityState.Deleted != state)
            {
                String useName = item.getUseName();
                usedUseName.add(useName);
            }
        }

        return usedUseName;
    }


    private void initialize() throws Exception
    {
        setTitleText(TITLE_TEXT);
        setFooterLabel(ADD_ADDRESS_TEXT);
        // Loads the mode list that getFirstVisibleValue and the rows' choice buttons read.
        findAllUseModes(MODE_TYPE);
    }
}
