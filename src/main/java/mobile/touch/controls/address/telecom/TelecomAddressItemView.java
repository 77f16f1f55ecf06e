/*
 * A horizontal list row for editing one telecom address: a use-mode button linked to the address's
 * UseName, a spacer, a phone-keyboard text box linked to its Number, and a delete image. The
 * constructor stores the callbacks, party and use-mode collection, then initialize builds the
 * children and adds them in that order. The delete image is shown only while the row is enabled
 * and the party holds more than one address that is not Deleted, and this is checked again on
 * every setEnabled. Validation and the required flag go only to the text box.
 */
package mobile.touch.controls.address.telecom;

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
import mobile.touch.domain.entity.party.Party;
import mobile.touch.domain.entity.party.TelecomAddress;

import neon.core.R;

public class TelecomAddressItemView extends RowPanel implements IAddressItemView
{
    /**
     * Upper bound handed to the text box through setMaxLength.
     */
    private static final int MaxTelecomNumberLength = 100;
    /**
     * Scaled once, when the class loads; Padding surrounds the row and sits left of the delete
     * image, and SmallPadding is the spacer width.
     */
    protected static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
    protected static final int SmallPadding = DisplayMeasure.getInstance().scalePixelLength(5);
    
    /**
     * Translated once per class load and used as both the hint and the label of the number box.
     */
    private static final String AddressHint = Dictionary.getInstance().translate("84f48829-5d5e-44e2-adfc-023f0a08d8d8",
            "Numer", ContextType.UserMessage);   
    
    private final View.OnClickListener _deleteClicked;
    private final OnValueChanged _valueChanged;
    /**
     * The party whose telecom addresses are counted to decide delete visibility; it is not the
     * address this row edits.
     */
    private final Party _entity;
    private final UseModeCollection _useModeCollection;
    private final Address _address;

    /**
     * Row position, changeable later through setIndex.
     */
    private Integer _index;
    
    private UseModeButton _choiceButton;
    private TextBox _textBox;
    private ImageView _delete;
    
    public TelecomAddressItemView(Context context, TelecomAddress telecomAddress, OnValueChanged valueChanged, 
            View.OnClickListener deleteClicked, Party entity, UseModeCollection useModeCollection, Integer index,
            OnControlValidation onControlValidation)
            throws Exception
    {
        super(context);

        _valueChanged = valueChanged;
        _deleteClicked = deleteClicked;
        _entity = entity;
        _useModeCollection = useModeCollection;

        _address = telecomAddress;
        _index = index;

        // Must run after the fields above are set, because the child builders read
        // _useModeCollection, _valueChanged and _deleteClicked.
        initialize(context, telecomAddress, onControlValidation);
    }

    /* (non-Javadoc)
     * @see mobile.touch.controls.address.IAddressItemView#getAddress()
     */
    @Override
    public Address getAddress()
    {
        return _address;
    }
    
    /* (non-Javadoc)
     * @see mobile.touch.controls.address.IAddressItemView#getIndex()
     */
    @Override
    public Integer getIndex()
    {
        return _index;
    }
    
    /* (non-Javadoc)
     * @see mobile.touch.controls.address.IAddressItemView#setIndex(java.lang.Integer)
     */
    @Override
    public void setIndex(Integer index)
    {
        _index = index;
    }

    public TextBox getTelecomAddressControl()
    {
        return _textBox;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Setting enabled on an Android ViewGroup does not pass down to its children, so the
        // button and text box are set one by one, and delete visibility is worked out again
        // because it depends on isEnabled.
        _choiceButton.setEnabled(enabled);
        _textBox.setEnabled(enabled);
        setupDeleteVisibility();
    }

    public void setRequired(boolean itemRequired)
    {
        // Only the number box takes the required flag; the use-mode button takes part in no
        // validation.
        _textBox.setRequired(itemRequired);
    }

    public List<PropertyValidation> validate() throws Exception
    {
        // The row's validation is only the text box's, so a missing use name produces no entry
        // here.
        return _textBox.getValidationInfo();
    }

    private UseModeButton createChoiceButton(TelecomAddress TelecomAddress, Context context)
            throws Exception
    {
        UseModeButton choiceButton = new UseModeButton(context, _useModeCollection);
        choiceButton.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Links the address's UseName property to the button's TextValue through a Binding.
        Binding useModeBinding = new Binding(TelecomAddress, choiceButton, "UseName", "TextValue");
        choiceButton.addBinding(useModeBinding);

        return choiceButton;
    }

    private ImageView createDeleteButton(Context context)
    {
        ImageView delete = new ImageView(context);
        delete.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        delete.setImageResource(R.drawable.remove);
        delete.setClickable(true);
        delete.setPadding(Padding, 0, 0, 0);
        delete.setOnClickListener(_deleteClicked);
        // The row sets itself as the tag, so the shared _deleteClicked listener can reach the row
        // from the clicked view.
        delete.setTag(this);

        return delete;
    }

    private View createSpacer(Context context)
    {
        View spacer = new View(context);
        // Fixed width of SmallPadding and zero height; it only separates the button from the text
        // box.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(SmallPadding, 0));

        return spacer;
    }

    private TextBox createTextBox(TelecomAddress TelecomAddress, Context context, OnControlValidation onControlValidation)
            throws Exception
    {
        TextBox textBox = new TextBox(context);

        // Weight 1.0 gives the text box the width left after the button, spacer and delete image.
        textBox.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f));
        textBox.setHint(AddressHint);
        textBox.setKeyboardType(KeyboardType.Phone);
        textBox.setLabelText(AddressHint);
        textBox.setOnValueChanged(_valueChanged);
        textBox.setMaxLength(MaxTelecomNumberLength);
        textBox.setEnableValidation(true);
        textBox.setOnControlValidation(onControlValidation);

        // Links the address's Number property to the box's TextValue, the same way the button is
        // linked to UseName.
        Binding valueBinding = new Binding(TelecomAddress, textBox, "Number", "TextValue");
        textBox.addBinding(valueBinding);

        return textBox;
    }

    private void initialize(Context context, TelecomAddress telecomAddress, OnControlValidation onControlValidation)
            throws Exception
    {
        // Uses AbsListView layout params, as for a row placed inside a list view.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        setOrientation(HORIZONTAL);
        setPadding(Padding, Padding, Padding, Padding);
        setGravity(Gravity.CENTER_VERTICAL);

        _choiceButton = createChoiceButton(telecomAddress, context);
        addView(_choiceButton);

        View spacer = createSpacer(context);
        addView(spacer);

        _textBox = createTextBox(telecomAddress, context, onControlValidation);
        addView(_textBox);

        _delete = createDeleteButton(context);
        addView(_delete);

        // First visibility pass; it has to come after _delete is assigned, or the null guard below
        // would skip it.
        setupDeleteVisibility();
    }

    private void setupDeleteVisibility()
    {
        // Skips all work while _delete is still null, before initialize has created it.
        if(_delete != null)
        {
            List<TelecomAddress> addresses = _entity.getTelecomAddresses();
            boolean enabled = isEnabled();
            boolean visible = false;
            
    		// Counts only addresses that are not Deleted; for example three addresses with one
    		// Deleted give size 2, so the image shows if the row is enabled, while a single
    		// remaining address hides it and the last number cannot be removed from its row.
    		int size = 0;
    		
    		for (Address address : addresses)
    		{
    			EntityState state = address.getState();
    			if(state != EntityState.Deleted)
    				size++;
    		}
            
    		
    		visible = size > 1 && enabled;
            _delete.setVisible(visible);
        }
    }
}
