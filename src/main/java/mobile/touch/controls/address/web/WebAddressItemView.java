/*
 * Builds one horizontal row for a single web address: a use-mode choice button bound to the
 * address's UseName, a small spacer, a URL text box bound to Url, and a delete icon. The
 * constructor stores its collaborators first and then calls initialize, which creates the children
 * in that order. The delete icon's visibility depends on both the enabled flag and how many
 * non-deleted web addresses the party holds, and setEnabled recomputes it. Validation and the
 * required flag are passed straight to the text box.
 */
package mobile.touch.controls.address.web;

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
import mobile.touch.domain.entity.party.WebAddress;

import neon.core.R;

public class WebAddressItemView
  extends RowPanel
  implements IAddressItemView
{
    /**
     * Character limit passed to the text box through setMaxLength.
     */
    private static final int MaxWebAddressLength = 200;

    /**
     * Scaled from 10 units and used on all four sides of the row and to the left of the delete
     * icon.
     */
    protected static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);

    /**
     * Width of the spacer between the choice button and the text box.
     */
    protected static final int SmallPadding = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Translated text used as both the text box hint and its label.
     */
    private static final String AddressHint =
            Dictionary.getInstance().translate("17ca19ef-f533-400c-bd81-18838e0d5fa4", "WWW", ContextType.UserMessage);

    private final View.OnClickListener _deleteClicked;

    /**
     * Party whose web address list is counted to decide whether the delete icon shows; the row
     * reads it but does not own it.
     */
    private final Party _entity;

    private final Address _address;

    /**
     * Not final, so the owning list can renumber rows through setIndex after a removal.
     */
    private Integer _index;

    private final OnValueChanged _valueChanged;

    private final UseModeCollection _useModeCollection;

    private UseModeButton _choiceButton;

    private ImageView _delete;

    private TextBox _textBox;


    public WebAddressItemView(Context context, WebAddress webAddress, OnValueChanged valueChanged,
                              android.view.View.OnClickListener deleteClicked, Party entity,
                              UseModeCollection useModeCollection, Integer index,
                              OnControlValidation onControlValidation)
            throws Exception
    {
        super(context);

        this._valueChanged = valueChanged;
        this._deleteClicked = deleteClicked;
        this._entity = entity;
        this._useModeCollection = useModeCollection;
        this._address = webAddress;
        this._index = index;

        // Runs only after every field is assigned, because the child factories read
        // _useModeCollection, _valueChanged and _deleteClicked, and setupDeleteVisibility reads
        // _entity.
        initialize(context, webAddress, onControlValidation);
    }

    @Override
    public Address getAddress()
    {
        return _address;
    }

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


    public TextBox getWebAddressControl()
    {
        return _textBox;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Both children are dereferenced without checks, so this works only after initialize has
        // created them.
        _choiceButton.setEnabled(enabled);
        _textBox.setEnabled(enabled);

        // Delete visibility depends on the enabled flag, so it is recomputed on every change.
        setupDeleteVisibility();
    }


    public void setRequired(boolean itemRequired)
    {
        _textBox.setRequired(itemRequired);
    }


    public List<PropertyValidation> validate() throws Exception
    {
        // The result reflects the required flag last set through setRequired.
        return _textBox.getValidationInfo();
    }

    private UseModeButton createChoiceButton(WebAddress address, Context context)
            throws Exception
    {
        UseModeButton choiceButton = new UseModeButton(context, _useModeCollection);

        LinearLayout.LayoutParams choiceButtonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        choiceButton.setLayoutParams(choiceButtonLayout);

        // Keeps the address's UseName property and the button's TextValue in step.
        Binding useModeBinding = new Binding(address, choiceButton, "UseName", "TextValue");

        choiceButton.addBinding(useModeBinding);

        return choiceButton;
    }


    private ImageView createDeleteButton(Context context)
    {
        ImageView delete = new ImageView(context);

        LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        delete.setLayoutParams(deleteLayout);
        delete.setImageResource(R.drawable.remove);
        delete.setClickable(true);

        delete.setPadding(Padding, 0, 0, 0);
        delete.setOnClickListener(_deleteClicked);
        // The shared click listener receives this row as the view's tag, so it can tell which row
        // to remove.
        delete.setTag(this);

        return delete;
    }

    private View createSpacer(Context context)
    {
        View spacer = new View(context);

        // Fixed width of SmallPadding and zero height, so the spacer only adds horizontal gap.
        LinearLayout.LayoutParams spacerLayout = new LinearLayout.LayoutParams(
                SmallPadding, 0);

        spacer.setLayoutParams(spacerLayout);

        return spacer;
    }


    private TextBox createTextBox(WebAddress address, Context context, OnControlValidation onControlValidation)
            throws Exception
    {
        TextBox textBox = new TextBox(context);
        // A weight of 1 lets the text box take whatever width the button, spacer and icon leave.
        LinearLayout.LayoutParams addressLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        textBox.setLayoutParams(addressLayout);
        textBox.setHint(AddressHint);
        textBox.setKeyboardType(KeyboardType.Url);
        textBox.setLabelText(AddressHint);

        textBox.setOnValueChanged(_valueChanged);
        textBox.setMaxLength(MaxWebAddressLength);
        textBox.setEnableValidation(true);
        textBox.setOnControlValidation(onControlValidation);

        // Keeps the address's Url property and the text box's TextValue in step.
        Binding valueBinding = new Binding(address, textBox, "Url", "TextValue");
        textBox.addBinding(valueBinding);

        return textBox;
    }


    private void initialize(Context context, WebAddress address, OnControlValidation onControlValidation)
            throws Exception
    {
        // The row fills the parent's width and wraps its content vertically.
        setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(Padding, Padding, Padding, Padding);
        setGravity(Gravity.CENTER_VERTICAL);

        _choiceButton = createChoiceButton(address, context);
        addView(_choiceButton);

        View spacer = createSpacer(context);
        addView(spacer);

        _textBox = createTextBox(address, context, onControlValidation);
        addView(_textBox);

        _delete = createDeleteButton(context);
        addView(_delete);
        // The icon is already added, so this sets its first visibility from the enabled state at
        // construction time.
        setupDeleteVisibility();
    }


    /**
     * Shows the delete button only when enabled and more than one non-deleted address exists.
     */
    private void setupDeleteVisibility()
    {
        // The null check lets this method run safely before the delete icon has been created.
        if (null != _delete)
        {
            List<WebAddress> addresses = _entity.getWebAddresses();

            boolean enabled = isEnabled();
            int size = 0;
            for (Address item: addresses)
            {
                EntityState state = item.getState();
                if (EntityState.Deleted != state)
                {
                    size++;
                }
            }

            // For example, three addresses with one deleted give size 2, so an enabled row shows
            // delete; with only one live address it is hidden, so the last address cannot be
            // removed.
            boolean deleteVisible = (1 < size) && enabled;
            _delete.setVisible(deleteVisible);
        }
    }
}
