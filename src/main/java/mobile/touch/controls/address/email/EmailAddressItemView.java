/*
 * Builds one horizontal row for editing a party's e-mail address: a use-mode button bound to the
 * address's UseName, a small spacer, a text box bound to its Email, and a delete icon. The
 * constructor stores its collaborators before initialize creates and adds the children, so every
 * child field is set once construction returns. Enabling or disabling the row also recomputes
 * whether the delete icon shows, based on how many of the party's e-mail addresses are not marked
 * deleted. Validation and the required flag are passed through to the text box.
 */
package mobile.touch.controls.address.email;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import zallatia.common.OnControlValidation;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.KeyboardType;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.textbox.TextBox;

import java.util.List;

import mobile.touch.controls.address.IAddressItemView;
import mobile.touch.controls.address.usemode.UseModeButton;
import mobile.touch.controls.address.usemode.UseModeCollection;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.Party;

import neon.core.R;

public class EmailAddressItemView
	extends RowPanel
	implements IAddressItemView
{
	/**
	 * Passed to the text box as its maximum length, so input is capped at 200 characters.
	 */
	private static final int MaxEmailLength = 200;

	/**
	 * Display-scaled paddings: the 10 unit pads the whole row and the left side of the delete
	 * icon, and the 5 unit below sets the spacer width between the use-mode button and the text
	 * box.
	 */
	protected static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
	protected static final int SmallPadding = DisplayMeasure.getInstance().scalePixelLength(5);

	/**
	 * Translated once when the class loads and used as both the text box hint and its label.
	 */
	private static final String AddressHint = Dictionary.getInstance().translate("07cdf4d7-57ed-4ba0-811b-cfefe0f6ebce", "E-mail", ContextType.UserMessage);

	/**
	 * Handed to the text box, so each edit of the e-mail text reaches the owner through this
	 * listener.
	 */
	private final OnValueChanged _valueChanged;
	private final View.OnClickListener _deleteClicked;
	/**
	 * Party whose e-mail address list is counted in setupDeleteVisibility.
	 */
	private final Party _entity;
	private final UseModeCollection _useModeCollection;
	private UseModeButton _choiceButton;
	private TextBox _textBox;
	private ImageView _delete;
	private final Address _address;

	/**
	 * Row position, kept mutable so the owner can renumber rows through setIndex.
	 */
	private Integer _index;

	public EmailAddressItemView(Context context, EmailAddress address, OnValueChanged valueChanged,
								View.OnClickListener deleteClicked, Party entity, UseModeCollection useModeCollection,
								Integer index, OnControlValidation onControlValidation)
			throws Exception
	{
		super(context);

		_valueChanged = valueChanged;
		_deleteClicked = deleteClicked;
		_entity = entity;
		_useModeCollection = useModeCollection;
		_address = address;
		_index = index;

		initialize(context, address, onControlValidation);
	}


	@Override
	public Address getAddress()
	{
		return _address;
	}


	/**
	 * Gets email address control.
	 */
	public TextBox getEmailAddressControl()
	{
		return _textBox;
	}

	/*** Address position in the collection.*/
	@Override
	public Integer getIndex()
	{
		return _index;
	}

	@Override
	public void setIndex(Integer index)
	{
		_index = index;
	}

	/**
	 * Passes the state on to the use-mode button and text box, then recomputes delete visibility,
	 * which depends on the new enabled state.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_choiceButton.setEnabled(enabled);
		_textBox.setEnabled(enabled);

		setupDeleteVisibility();
	}

	/**
	 * Sets a value indicating if the address item is required.
	 * @param itemRequired - Indicates if the address item is required.
	 */
	public void setRequired(boolean itemRequired)
	{
		_textBox.setRequired(itemRequired);
	}

	/**
	 * Returns only the text box's validation results; the use-mode button takes no part in
	 * validation.
	 */
	public List<PropertyValidation> validate()
			throws Exception
	{
		return _textBox.getValidationInfo();
	}


	private UseModeButton createChoiceButton(EmailAddress address, Context context)
			throws Exception
	{
		UseModeButton choiceButton = new UseModeButton(context, _useModeCollection);
		choiceButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Links the address's UseName property to the button's TextValue.
		Binding useModeBinding = new Binding(address, choiceButton, "UseName", "TextValue");
		choiceButton.addBinding(useModeBinding);
		return choiceButton;
	}

	private ImageView createDeleteButton(Context context)
	{
		ImageView delete = new ImageView(context);
		delete.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		delete.setImageResource(R.drawable.remove);
		delete.setClickable(true);
		delete.setPadding(Padding, 0, 0, 0);
		delete.setOnClickListener(_deleteClicked);
		// Tags the icon with this row, so a click listener shared by all rows can reach the row
		// through getTag.
		delete.setTag(this);
		return delete;
	}

	private View createSpacer(Context context)
	{
		View spacer = new View(context);
		// Fixed-width, zero-height view that serves only as a horizontal gap.
		spacer.setLayoutParams(new LinearLayout.LayoutParams(SmallPadding, 0));
		return spacer;
	}

	private TextBox createTextBox(EmailAddress address, Context context, OnControlValidation onControlValidation)
			throws Exception
	{
		TextBox textBox = new TextBox(context);
		// Weight 1 lets the text box take whatever width the button, spacer and icon leave.
		textBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		textBox.setHint(AddressHint);
		textBox.setKeyboardType(KeyboardType.Email);
		textBox.setLabelText(AddressHint);
		textBox.setOnValueChanged(_valueChanged);
		textBox.setMaxLength(MaxEmailLength);
		textBox.setEnableValidation(true);
		textBox.setOnControlValidation(onControlValidation);

		// Links the address's Email property to the text box's TextValue.
		Binding valueBinding = new Binding(address, textBox, "Email", "TextValue");
		textBox.addBinding(valueBinding);

		return textBox;
	}

	private void initialize(Context context, EmailAddress address, OnControlValidation onControlValidation)
			throws Exception
	{
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		setOrientation(HORIZONTAL);
		setPadding(Padding, Padding, Padding, Padding);
		setGravity(Gravity.CENTER_VERTICAL);

		// Children are added left to right in this order: use-mode button, spacer, text box,
		// delete icon.
		_choiceButton = createChoiceButton(address, context);
		addView(_choiceButton);

		View spacer = createSpacer(context);
		addView(spacer);

		_textBox = createTextBox(address, context, onControlValidation);
		addView(_textBox);

		_delete = createDeleteButton(context);
		addView(_delete);

		// Runs after _delete exists, so the first visibility reflects the party's current
		// addresses.
		setupDeleteVisibility();
	}

	/**
	 * Counts the party's e-mail addresses not marked deleted and shows the icon only when more
	 * than one remains and the row is enabled; for example three addresses with one deleted give
	 * 2, so the icon shows on an enabled row, while a single address never shows it.
	 */
	private void setupDeleteVisibility()
	{
		// Skips the work until initialize has created the delete icon.
		if (_delete != null)
		{
			List<EmailAddress> addresses = _entity.getEmailAddresses();
			boolean enabled = isEnabled();
			int size = 0;

			for (Address item : addresses)
			{
				EntityState state = item.getState();

				if (state != EntityState.Deleted)
				{
					size++;
				}
			}

			boolean visible = (size > 1) && enabled;
			_delete.setVisible(visible);
		}
	}
}
