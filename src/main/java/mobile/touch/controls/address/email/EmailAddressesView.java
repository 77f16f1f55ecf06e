/*
 * Lists a party role's e-mail addresses as EmailAddressItemView rows and supplies the
 * e-mail-specific hooks of BaseAddressesView. Construction sets the title and footer texts and
 * loads the e-mail use modes into _useModeCollection, which later provides the use name of each
 * new address. A new address gets the first use mode not yet taken by a non-deleted address and is
 * appended to the party role. Validation walks the displayed rows, marks each address and row
 * required as needed, and gathers the text boxes' results.
 */
package mobile.touch.controls.address.email;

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
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.UseModeType;

public class EmailAddressesView
	extends BaseAddressesView
{
	private static final String ADD_ADDRESS_TEXT = Dictionary.getInstance().translate("694e5691-c5d8-465b-b5bd-397f21f2ae37", "Dodatkowy adres E-mail", ContextType.UserMessage);
	private static final UseModeType MODE_TYPE = UseModeType.Email;
	private static final String TITLE_TEXT = Dictionary.getInstance().translate("95fceb4c-045c-4094-9e3f-1af12c2c4990", "Adresy E-mail", ContextType.UserMessage);
	private static final AddressType TYPE_ADDRESS = AddressType.Email;


	public EmailAddressesView(Context context)
			throws Exception
	{
		super(context);

		initialize();
	}


	/**
	 * Get first visible value.
	 * @return - string containing the first visible value to set in the added address.
	 */
	@Override
	protected String getFirstVisibleValue()
	{
		// Picks the first use mode not held by any non-deleted address; with modes A, B, C and A
		// in use the result is B. When all are taken it falls back to the first mode, and to an
		// empty string when the collection has none.
		String result = null;
		List<String> usedUseName = extractUsedUseName();

		for (String item : _useModeCollection)
		{
			if (result == null)
			{
				if (!usedUseName.contains(item))
				{
					result = item;
				}
			}
			else
			{
				break;
			}
		}

		if (result == null)
		{
			if(!_useModeCollection.isEmpty())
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

	/**
	 * Check if the default address exist.
	 */
	@Override
	protected void checkIfDefaultAddressExists()
			throws Exception
	{
		EmailAddress defaultAddress = _partyRole.getDefaultEmailAddress();

		// When the party role has no default e-mail, creates one, flags it default and makes it
		// the primary address.
		if (defaultAddress == null)
		{
			EmailAddress newDefaultAddress = (EmailAddress) createNewAddress();
			newDefaultAddress.setDefault(true);
			_partyRole.setPrimaryEmailAddress(newDefaultAddress);
		}
	}

	@NonNull
	@Override
	public List<PropertyValidation> getValidationInfo()
			throws Exception
	{
		List<PropertyValidation> result = new ArrayList<>();
		boolean isRequired = isRequired();
		int size = _content.getChildCount();

		for (int i = 0; i < size; i++)
		{
			View itemView = _content.getChildAt(i);
			EmailAddressItemView view = (EmailAddressItemView) itemView;

			EmailAddress address = (EmailAddress) view.getAddress();
			// Each row is required when the whole view is required or when more than one row is
			// shown; with two rows in an optional view both are required, while a single row in an
			// optional view may stay empty.
			boolean required = isRequired || i < size && size > 1;
			// The flag is set on both the entity and the row, so the text box validates against
			// the same rule.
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

	}

	@Override
	public void afterLostFocus()
	{
	}

	@Override
	protected List<? extends Address> getAddressCollection()
	{
		return _partyRole.getEmailAddresses();
	}

	@Override
	protected void addItem(@NonNull Address address)
			throws Exception
	{
		Context context = getContext();
		List<EmailAddress> addresses = _partyRole.getEmailAddresses();
		// The index handed to the new row is the size of the full list, which also counts
		// addresses marked deleted.
		int size = addresses.size();
		EmailAddress emailAddress = (EmailAddress) address;
		this.addItem(context, emailAddress, size);
		this.updateRowPanel();
		this.setupFooter();
	}

	@Override
	protected Address createNewAddress()
			throws Exception
	{
		String nextUseName = this.getFirstVisibleValue();
		Integer ordinal = this.getNextOrdinal();
		// Adding the address to the party role makes it count in extractUsedUseName and in each
		// row's delete visibility.
		EmailAddress address = new EmailAddress(0, new Date(), null, nextUseName, false);
		address.setOrdinal(ordinal);
		_partyRole.addEmailAddress(address);
		return address;
	}

	@Override
	protected Integer getAddresType()
	{
		return TYPE_ADDRESS.getValue();
	}

	@Override
	protected RowPanel createItemView(@NonNull Context context, @NonNull Address address, int index)
			throws Exception
	{
		EmailAddressItemView result = new EmailAddressItemView(context, (EmailAddress) address, _valueChanged, this._deleteClicked,
				_partyRole, _useModeCollection, index, _onControlValidation);
		// New rows take the container's current enabled state, which also sets their delete icon
		// visibility.
		boolean isEnabled = this.isEnabled();
		result.setEnabled(isEnabled);
		return result;
	}


	@Override
	protected boolean checkIfLastAddressIsValid()
	{
		// Stays true with no party role or only deleted addresses; the loop stops at the first
		// non-deleted address that cannot be saved.
		boolean result = true;

		if (_partyRole != null)
		{
			List<EmailAddress> addresses = _partyRole.getEmailAddresses();

			for (Iterator<EmailAddress> iterator = addresses.iterator(); iterator.hasNext() && result;)
			{
				EmailAddress item = iterator.next();
				EntityState state = item.getState();

				if (state != EntityState.Deleted)
				{
					result = item.canBeSaved();
				}
			}
		}

		return result;
	}

	@Override
	protected void setPrimaryAddress()
			throws Exception
	{
		EmailAddress primaryAddress = (EmailAddress) findFirstAddress();
		// Leaves the current primary address unchanged when findFirstAddress returns null.
		if (primaryAddress != null)
		{
			_partyRole.setPrimaryEmailAddress(primaryAddress);
		}
	}


	/**
	 * Collects use names of non-deleted addresses, duplicates included, so deleted addresses free
	 * their use name for reuse.
	 */
	private List<String> extractUsedUseName()
	{
		List<String> usedUseName = new ArrayList<String>();
		List<EmailAddress> addresses = _partyRole.getEmailAddresses();

		for (EmailAddress item : addresses)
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

	private void initialize()
			throws Exception
	{
		setTitleText(TITLE_TEXT);
		setFooterLabel(ADD_ADDRESS_TEXT);
		// Fills _useModeCollection, which getFirstVisibleValue and each row's use-mode button
		// read.
		findAllUseModes(MODE_TYPE);
	}

}
