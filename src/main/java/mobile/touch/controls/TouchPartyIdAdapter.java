/*
 * Builds one row view for each registered identifier shown by a parent TouchPartyId control, and
 * gathers validation results from the text boxes it creates. The constructor loads the use modes
 * for registered identifiers once, and every row's type button shares that one collection. getView
 * binds the identifier text and the type name to the entity. It picks one of two layouts,
 * depending on whether the entity has a registered identifier type id, and hides Deleted rows.
 * validate reads only the text boxes gathered since row 0 was last built.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.controls.textbox.TextBox;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.controls.address.usemode.UseModeButton;
import mobile.touch.controls.address.usemode.UseModeCollection;
import mobile.touch.domain.entity.party.RegisteredIdentifier;
import mobile.touch.domain.entity.party.UseModeType;
import mobile.touch.repository.party.UseModeLoadRepository;

import neon.core.R;

public class TouchPartyIdAdapter extends StaticListAdapter
{
	/*
	 	Fields.
	 */
	
	private static final int MaxIdentifierLength = 100;
	
	/**
	 * Width in ems given to each type button through setEms.
	 */
	private static final int Ems = 6;
	
	/**
	 * Hints are translated once, when the class loads, through the shared dictionary with a
	 * fallback text.
	 */
	private static final String IdentifierHint =
			Dictionary.getInstance().translate("aeeadb22-ec0e-4c09-a1e0-953f297dde09", "Identyfikator", ContextType.UserMessage);
	
	private static final String NameHint =
			Dictionary.getInstance().translate("dbc05d73-e547-4ad9-9b76-d2a94e6fd8a0", "Nazwa typu", ContextType.UserMessage);
	
	/*
 		Default divider color.
	 */
	private final int DefaultDividerColor = Color.parseColor("#FFA0A0A0");

	/*
	 	List of controls in parent.
	 */
	private final List<TextBox> _controlCollection = new ArrayList<TextBox>();
	
	/*
	 	Collection of registered identifiers.
	 */
	private final List<RegisteredIdentifier> _list;

	/**
	 * Padding around rows that already have a type id: 5 pixels scaled for the display.
	 */
	private final int _padding;
	
	/**
	 * Padding around rows that show a type button: 10 pixels scaled for the display.
	 */
	private final int _paddingButtonAdd;
	
	/**
	 * Use modes shared by every row's UseModeButton; findAllUseModes fills it in the constructor.
	 */
	private final UseModeCollection _useModeCollection = new UseModeCollection();
	
	/*
	 	Parent control.
	 */
	private final TouchPartyId _parent;
	
	/*
		Context of application.
	 */
	private final Context _context;
	
	
	/*
	 	Constructors.
	 */
	
	public TouchPartyIdAdapter(final Context context, final List<RegisteredIdentifier> registeredIdentifierCollection,
			final TouchPartyId parent) throws Exception
	{
		this._padding = DisplayMeasure.getInstance().scalePixelLength(5);
		this._paddingButtonAdd = DisplayMeasure.getInstance().scalePixelLength(10);

		this._parent = parent;
		this._list = registeredIdentifierCollection;
		this._context = context;
		
		// Loading here means repository failures surface as the constructor's exception, and the
		// collection is filled before the first getView.
		this.findAllUseModes(UseModeType.RegisteredIdentifier);
	}
	
	/*
	 	Overridden methods.
	 */
	
	@Override
	public int getCount()
	{
		// Deleted entities are counted too, so positions stay equal to list indexes; those rows
		// are built but hidden.
		return this._list.size();
	}

	@Override
	public RegisteredIdentifier getItem(int position)
	{
		return this._list.get(position);
	}

	@Override
	public View getView(int position) throws Exception
	{
		final RegisteredIdentifier entity = this.getItem(position);
		
		final LinearLayout verticalLayout = new LinearLayout(this._context);
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		
		final LinearLayout linearLayout = new LinearLayout(this._context);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);

		/*
		 	Control for identifier.
		 */
		final TextBox textBox = new TextBox(this._context);
		textBox.setHint(IdentifierHint);
		textBox.setMaxLength(MaxIdentifierLength);
		textBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
		
		// Every visible text box built here is kept so validate() can gather its results. The list
		// is cleared when the first row is built, so a rebuild replaces the previous entries.
		if (position == 0)
			this._controlCollection.clear();
		// Deleted rows still get a text box, but it is left out of validation.
		if (!entity.getState().equals(EntityState.Deleted))
			this._controlCollection.add(textBox);
		
		final boolean isRequired = entity.isRequired();
		textBox.setRequired(isRequired);
		
		// The box is editable only when the entity is not read-only and the parent control is
		// enabled.
		final boolean isEnabled = !entity.isReadOnly() && this._parent.isEnabled();
		textBox.setEnabled(isEnabled);
		
		textBox.setTextLines(1);
		
		// Any text change makes the parent recompute whether its footer is shown.
		textBox.setOnTextChanged(new OnTextChanged()
		{
			
			@Override
			public void changed(String text)
			{
				TouchPartyIdAdapter.this._parent.setFooterViewVisibility();
			}
			
		});
		
		// Two-way link between the entity's Identifier property and the box's TextValue.
		final Binding binding = new Binding(entity, textBox, "Identifier", "TextValue");
		textBox.addBinding(binding);
		
		/*
		 	Control for selecting identifier type.
		 */
		final UseModeButton identifierType = new UseModeButton(this._context, this._useModeCollection);
		identifierType.setHint(NameHint);
		identifierType.setLabelText(NameHint);
		identifierType.setEms(Ems);
		
		// The button shows and sets the entity's Name.
		final Binding buttonTypeBinding = new Binding(entity, identifierType, "Name", "TextValue");
		identifierType.addBinding(buttonTypeBinding);

		ImageView buttonDel = null;
		// Delete buttons exist only while the parent is enabled. The row position is stored as the
		// view id so the click handler knows which item to remove.
		if (this._parent.isEnabled())
		{
			buttonDel = new ImageView(this._context);
			buttonDel.setImageResource(R.drawable.remove);
			buttonDel.setId(position);
			buttonDel.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
			buttonDel.setLayoutParams(new LinearLayout.LayoutParams(ControlsConstant.MinimumNormalControlHeight,
					ControlsConstant.MinimumNormalControlHeight));

			buttonDel.setOnClickListener(new OnSingleClickListener()
			{
				@Override
				public void onSingleClick(View view)
				{
					try
					{
						// The view id is the row position set when the button was created.
						TouchPartyIdAdapter.this._parent.removeConfirmation(view.getId());
					}
					catch (Exception exception)
					{
						ExceptionHandler.handleException(exception);
					}
				}
			});
		}
		
		// With no type id, the row is horizontal: type button, identifier box, then the delete
		// button if any. Otherwise the row is vertical, labelled with the entity name, and holds
		// only the identifier box.
		if (entity.getRegisteredIdentifierTypeId() == null)
		{
			final LinearLayout.LayoutParams buttonTypeLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, ControlsConstant.MinimumNormalControlHeight);
			final int TopButtonPadding = DisplayMeasure.getInstance().scalePixelLength(1);
			buttonTypeLayoutParams.setMargins(0, TopButtonPadding, 0, TopButtonPadding);
			identifierType.setLayoutParams(buttonTypeLayoutParams);

			linearLayout.addView(identifierType);

			textBox.setDialogMode(false);

			final View controlExtension = ControlExtension
					.createExtendedView(this._context, textBox, linearLayout.getOrientation());
			controlExtension.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ControlsConstant.MinimumNormalControlHeight, 1F));
			linearLayout.addView(controlExtension);

			if (buttonDel != null)
			{
				final LinearLayout.LayoutParams delButtonLayoutParams =
						new LinearLayout.LayoutParams(ControlsConstant.MinimumNormalControlHeight, ControlsConstant.MinimumNormalControlHeight);
				final int DelButtonPadding = DisplayMeasure.getInstance().scalePixelLength(3);
				delButtonLayoutParams.setMargins(DelButtonPadding, DelButtonPadding, 0, DelButtonPadding);
				buttonDel.setLayoutParams(delButtonLayoutParams);
				linearLayout.addView(buttonDel);
			}

			// Rows with a type button use the larger 10-pixel padding on all sides.
			linearLayout.setPadding(this._paddingButtonAdd, this._paddingButtonAdd, this._paddingButtonAdd, this._paddingButtonAdd);
			
			textBox.getControlExtension().setLabelText(IdentifierHint);
		}
		else
		{
			linearLayout.setOrientation(LinearLayout.VERTICAL);

			textBox.setDialogMode(true);
			
			textBox.getControlExtension().setLabelText(entity.getName());
			
			final View controlExtension = ControlExtension
					.createExtendedView(this._context, textBox, linearLayout.getOrientation());
			linearLayout.addView(controlExtension);
			
			linearLayout.setPadding(this._padding, this._padding, this._padding, this._padding);
		}
		
		verticalLayout.addView(linearLayout);
				 
		// A divider goes under every row but the last, and under the last one too when the parent
		// shows its footer. For example, with 3 items, rows 0 and 1 always get one, and row 2 gets
		// one only if showFooterView returns true.
		if (position < this.getCount() - 1 || this._parent.showFooterView())
		{
			final LinearLayout divider = new LinearLayout(this._context);
			divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
			divider.setBackgroundColor(this.DefaultDividerColor);
			verticalLayout.addView(divider);
		}
		
		// GONE rather than INVISIBLE, so a deleted row takes no space.
		if (entity.getState().equals(EntityState.Deleted))
			verticalLayout.setVisibility(View.GONE);

		return verticalLayout;
	}
	
	/*
	 	Public methods.
	 */
	
	public List<PropertyValidation> validate() throws Exception
	{
		// Empty when no row has been built yet.
		final List<PropertyValidation> result = new ArrayList<PropertyValidation>();
	
		for (TextBox item : this._controlCollection)
		{
			final List<PropertyValidation> itemResult = item.getValidationInfo();
			result.addAll(itemResult);
		}
		
		return result;
	}
	
	/*
	 	Private methods.
	 */
	
	private void findAllUseModes(final UseModeType useModeType) throws Exception
	{
		// Cleared first so that a repeated load does not duplicate entries.
		this._useModeCollection.clear();
		
		final UseModeLoadRepository repository = new UseModeLoadRepository();
		
		final List<String> result = repository.findAllUseMode(useModeType);
		this._useModeCollection.addAll(result);
	}
}
