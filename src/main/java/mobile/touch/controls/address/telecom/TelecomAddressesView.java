/*
 * Specializes BaseAddressesView for the telecom addresses of _partyRole, overriding its hooks to
 * build TelecomAddressItemView rows, create new TelecomAddress entries and validate every row. The
 * shared state, namely _content with the rows, _partyRole, _useModeCollection and the listeners,
 * comes from the base class. During initialize, findAllUseModes is called for the telecom use-mode
 * type, and createNewAddress and getFirstVisibleValue draw use names from _useModeCollection.
 * Throughout, an address counts as present only while its state is not Deleted.
 */
package mobile.touch.controls.address.telecom;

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
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.UseModeType;

public class TelecomAddressesView extends BaseAddressesView
{   

	/**
	 * Title, footer label, use-mode type and address type are fixed for the class; the two texts
	 * are translated once, at class load.
	 */
	private static final String ADD_ADDRESS_TEXT = Dictionary.getInstance().translate("751f29e4-dc30-45f7-89e1-6213ec011d85",
            "Dodatkowy telefon", ContextType.UserMessage);
	private static final UseModeType MODE_TYPE = UseModeType.Telecom;
	private static final String TITLE_TEXT = Dictionary.getInstance().translate("215b7bac-ba0b-4b72-9a17-b66693d0c5fc",
            "Telefony", ContextType.UserMessage);
	private static final AddressType TYPE_ADDRESS = AddressType.Tele;
    
    public TelecomAddressesView(Context context) throws Exception
    {
        super(context);
        initialize();
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#afterLostFocus()
     */
    @Override
    public void afterLostFocus()
    {
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#getValidationInfo()
     */
    @Override
    @NonNull
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        // Goes through every row in _content, sets the required flag on both the address entity
        // and its row, and then gathers that row's validation results.
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        boolean isRequired = isRequired();

        int size = _content.getChildCount();

        for (int i = 0; i < size; i++)
        {
            View itemView = _content.getChildAt(i);
            // Every child of _content is cast to TelecomAddressItemView, so a child of any other
            // type would throw ClassCastException.
            TelecomAddressItemView view = (TelecomAddressItemView)itemView;

            TelecomAddress address = (TelecomAddress)view.getAddress();

            // A row is required when the section is required or when there are at least two rows;
            // with two rows both become required, and a single row follows isRequired.
            boolean required = isRequired || (i < size && size > 1);
            address.setRequired(required);
            view.setRequired(required);

            List<PropertyValidation> list = view.validate();
            result.addAll(list);
        }

        return result;
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#setOnServerRuleCheck(zallatia.common.component.OnServerRuleCheck)
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#addItem(mobile.touch.domain.entity.party.Address)
     */
    @Override
    protected void addItem(@NonNull Address address) throws Exception
    {
        Context context = getContext();
        List<TelecomAddress> addresses = _partyRole.getTelecomAddresses();
        // The new row's position is the raw size of the party's telecom list, so Deleted addresses
        // are counted too.
        int size = addresses.size();
        
        TelecomAddress telecomAddress = (TelecomAddress)address;
        addItem(context, telecomAddress, size);
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#checkIfDefaultAddressExists()
     */
    @Override
    protected void checkIfDefaultAddressExists() throws Exception
    {
        TelecomAddress defaultAddress = _partyRole.getDefaultTelecomAddress();

        // With no default present, createNewAddress makes a new address and adds it to the party;
        // it is then flagged default and set as the primary.
        if (defaultAddress == null)
        {
            TelecomAddress newDefaultAddress = (TelecomAddress)createNewAddress();
            newDefaultAddress.setDefault(true);

            _partyRole.setPrimaryTelecomAddress(newDefaultAddress);
        }
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#checkIfLastAddressIsValid()
     */
    @Override
    protected boolean checkIfLastAddressIsValid()
    {
        // Starts true, so a null _partyRole or an empty list counts as valid; Deleted addresses
        // are skipped, and the loop stops at the first remaining address whose canBeSaved returns
        // false.
        boolean result = true;

        if (_partyRole != null)
        {
            List<TelecomAddress> addresses = _partyRole.getTelecomAddresses();
            Iterator<TelecomAddress> iterator = addresses.iterator();

            while (iterator.hasNext() && result)
            {
                TelecomAddress address = iterator.next();
                EntityState state = address.getState();
                if(state != EntityState.Deleted)
                {
                    result = address.canBeSaved();
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#createItemView(android.content.Context, mobile.touch.domain.entity.party.Address, int)
     */
    @Override
    protected RowPanel createItemView(@NonNull Context context, @NonNull Address address,
            int position) throws Exception
    {   
        TelecomAddressItemView result = new TelecomAddressItemView(context,
                (TelecomAddress)address, _valueChanged, _deleteClicked, _partyRole, _useModeCollection,
                position, _onControlValidation);
        
        boolean isEnabled = isEnabled();
        // A new row copies the section's enabled state, which also works out its delete
        // visibility.
        result.setEnabled(isEnabled);
        
        return result;
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#createNewAddress()
     */
    @Override
    protected Address createNewAddress() throws Exception
    {
        // The new address takes the first unused use name and the next ordinal, and it is already
        // in the party's list when it is returned.
        String nextUseName = getFirstVisibleValue();
        Integer ordinal = getNextOrdinal();

        TelecomAddress address = new TelecomAddress(0, new Date(),
                null, nextUseName, false);
        address.setOrdinal(ordinal);
        _partyRole.addTelecomAddress(address);

        return address;
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#getAddresType()
     */
    @Override
    protected Integer getAddresType()
    {
        return TYPE_ADDRESS.getValue();
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#getAddressCollection()
     */
    @Override
    protected List<? extends Address> getAddressCollection()
    {
        return _partyRole.getTelecomAddresses();
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#getFirstVisibleValue()
     */
    @Override
    protected String getFirstVisibleValue()
    {
        String result = null;

        List<String> usedUseName = extractUsedUseName();

        // Walks the modes in order and keeps the first one no non-deleted address uses, then
        // breaks; for modes A, B, C with A and C in use, the result is B.
        for (String useMode : _useModeCollection)
        {
            if (result == null)
            {
                if (!usedUseName.contains(useMode))
                {
                    result = useMode;
                }
            }
            else
            {
                break;
            }
        }

        // When every mode is in use, the first mode is reused, and an empty collection yields the
        // empty string, so the result is never null.
        if (result == null)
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

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.BaseAddressesView#setPrimaryAddress()
     */
    @Override
    protected void setPrimaryAddress() throws Exception
    {
        TelecomAddress primaryAddress = (TelecomAddress)findFirstAddress();

        // A null result from findFirstAddress leaves the primary address unchanged.
        if (primaryAddress != null)
        {
            _partyRole.setPrimaryTelecomAddress(primaryAddress);
        }
    }

    private List<String> extractUsedUseName()
    {
        List<String> usedUseName = new ArrayList<String>();

        List<TelecomAddress> addresses = _partyRole.getTelecomAddresses();

        for (TelecomAddress address : addresses)
        {
        	EntityState state = address.getState();

            // Deleted addresses are left out, so their use names become free again; duplicates and
            // nulls are kept as they come.
            if (state != EntityState.Deleted)
            {
                String useName = address.getUseName();
                usedUseName.add(useName);
            }
        }

        return usedUseName;
    }

    private void initialize() throws Exception
    {
        setTitleText(TITLE_TEXT);
        setFooterLabel(ADD_ADDRESS_TEXT);
        findAllUseModes(MODE_TYPE);
    }
}
