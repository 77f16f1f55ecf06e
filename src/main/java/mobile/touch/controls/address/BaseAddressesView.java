/*
 * Builds a panel that lists one kind of address for a party role. The panel has a title row with a
 * required marker, then a framed area holding a reorder header, one row per address and a footer
 * with an add button. Subclasses supply the address list, the row views, new addresses, footer
 * validity and primary-address rules. refreshContent sorts that list, rebuilds rows for addresses
 * not marked deleted, and resets dividers and reorder controls. Adding an address, a confirmed
 * delete and a saved reorder each update the rows, then call getValidationInfo; delete and reorder
 * also call setPrimaryAddress. setPartyRole must be called before refresh, because isPossible
 * reads the role.
 */
package mobile.touch.controls.address;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.ordercontrol.IOrderItem;
import zallatia.controls.ordercontrol.OrderControlView;
import zallatia.controls.ordercontrol.OrderItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mobile.touch.controls.ConfirmationDialog;
import mobile.touch.controls.address.usemode.UseModeCollection;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.party.AddressDefinitionElementCollection;
import mobile.touch.domain.entity.party.UseModeType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.party.UseModeLoadRepository;

import neon.core.R;

public abstract class BaseAddressesView extends Panel implements IControlExtensionSupport, IValidationInfoSupport
{
    /**
     * Pixel sizes are scaled once, when the class loads, through DisplayMeasure.
     */
    protected static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    protected final static int TITLE_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(3);

    /**
     * User-facing texts are resolved once through the Dictionary when the class loads, so a later
     * language change does not reach them.
     */
    private static final String CHANGE_ORDINAL_LABEL_TEXT = Dictionary.getInstance().translate("6b165ce2-3fbf-4905-aa2c-6ae8c2c60315", "Zmień kolejność", ContextType.UserMessage);
    private static final String ORDINAL_DIALOG_TITLE_TEXT = Dictionary.getInstance().translate("ae16014b-26ba-4559-ad5d-10364623e25f", "Dane teleadresowe", ContextType.UserMessage);
    private static final int ORDINAL_H_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final String ORDINAL_HEADER_TEXT = Dictionary.getInstance().translate("d032555d-11e3-4210-815e-d3ffefc1cf4d", "Przeciągnij elementy aby zmienić kolejność.", ContextType.UserMessage);
    private static final int ORDINAL_V_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
    /**
     * Message of the confirmation dialog shown by handleAddressDelete.
     */
    private static final String QUESTION = Dictionary.getInstance().translate("d7da10a0-3031-44f4-aa85-e58a7a909e83", "Czy chcesz usunąć adres?", ContextType.UserMessage);
    /**
     * Height of the one-pixel-wide spacer that separates the bottom grabber from the footer label.
     */
    private static final int SEPARATOR_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(30);

    /**
     * Holds the label, required flag and validation state; initialize creates it first because
     * createTitlePanel needs it for the required marker.
     */
    private ControlExtension _controlExtension;
    private TextView _reqLabel;

    private Label _footerLabel;
    private Label _titleLabel;
    private Panel _footer;
    private OrderControlView _ordinalButton;
    private OrderControlView _ordinalBottomButton;
    private Panel _ordinalPanel;
    private HorizontalSpacer _ordinalBottomSpacer;
    private VerticalSpacer _ordinalSeparator;

    /**
     * While non-null, setRequired no longer changes the required flag; see setHardRequired.
     */
    protected Boolean _hardRequired;
    protected PartyRole _partyRole;
    protected Panel _content;
    protected AddressDefinitionElementCollection _addressDefinitionElementCollection;
    protected OnControlValidation _onControlValidation;

    /**
     * Filled by findAllUseModes and available to subclasses.
     */
    protected final UseModeCollection _useModeCollection = new UseModeCollection();
    /**
     * Tapping anywhere on the footer row adds an address; exceptions go to ExceptionHandler
     * instead of escaping the click dispatch.
     */
    private final OnClickListener _addElementClicked = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(View arg0)
        {
            try
            {
                handleAddAddress();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Mirrors the rows in _content in display order. Both reorder buttons receive this same list
     * as their data source, so it is cleared and refilled in place and never replaced.
     */
    protected ArrayList<IOrderItem> _orderCollection = new ArrayList<IOrderItem>();

    /**
     * Subclasses can hand this to their rows; any value change re-checks footer visibility and
     * validation.
     */
    protected OnValueChanged _valueChanged = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            handleValueChanged();
        }
    };

    /**
     * Orders the address collection in refreshContent.
     */
    private OrderItemComparator _itemComparator = new OrderItemComparator();

    /**
     * Expects the clicked view's tag to hold its IAddressItemView, otherwise the cast in
     * handleAddressDelete fails.
     */
    protected View.OnClickListener _deleteClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                handleAddressDelete(v);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Registered as the save action of both reorder buttons, so the cast to OrderControlView holds
     * for each call that comes from them.
     */
    private OnClickListener _changeOrdinalClicked = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v)
        {
            try
            {
                handleOrdinalChanged((OrderControlView)v);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

    };

    /**
     * Makes the whole reorder header act like its grabber button.
     */
    private OnClickListener _ordinalPanelClicked = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(View v)
        {
            handleOrdinalPanelClicked();
        }
    };

    /**
     * The whole view tree is built here; the party role and address collection arrive later
     * through setters and refresh.
     */
    public BaseAddressesView(@NonNull Context context)
    {
        super(context);
        this.initialize(context);
    }

    public IControlExtension getControlExtension()
    {
        return _controlExtension;
    }

    /**
     * Reads the title label, while setLabelText passes its text to the control extension.
     */
    public String getLabelText()
    {
        return _titleLabel.getTextValue();
    }

    public void setLabelText(String text)
    {
        _controlExtension.setLabelText(text);
    }

    public String getNotificationInfo()
    {
        return _controlExtension.getNotificationInfo();
    }

    public void setNotificationInfo(String text)
    {
        _controlExtension.setNotificationInfo(text);
    }

    public PartyRole getPartyRole()
    {
        return _partyRole;
    }

    public void setPartyRole(PartyRole partyRole)
    {
        _partyRole = partyRole;
    }

    public IControl getValidationView()
    {
        return _controlExtension.getValidationView();
    }

    public void setValidationView(IControl view)
    {
        _controlExtension.setValidationView(view);
    }

    public boolean isDialogMode()
    {
        return _controlExtension.isDialogMode();
    }

    public void setDialogMode(boolean mode)
    {
        _controlExtension.setDialogMode(mode);
    }

    public boolean isHideValidation()
    {
        return _controlExtension.isHideValidation();
    }

    public void setHideValidation(boolean hide)
    {
        _controlExtension.setHideValidation(hide);
    }

    /**
     * True only when the subclass's address type equals one of the role type's possible types,
     * compared by value. Example: possible types [1, 3] and getAddresType() 3 gives true; [1, 2]
     * gives false. Needs _partyRole to be set.
     */
    public boolean isPossible() throws Exception
    {
        boolean result = false;
        List<Integer> possibleAddressTypes = _partyRole.getPartyRoleType().getPossibleAddressTypes();
        for(Integer addresType :  possibleAddressTypes)
        {
            if(addresType.equals(getAddresType()))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isRequired()
    {
        return _controlExtension.isRequired();
    }

    /**
     * The call is ignored while a hard requirement is set, but the required marker is still
     * refreshed.
     */
    public void setRequired(boolean isRequired)
    {
        if (_hardRequired == null)
        {
            _controlExtension.setRequired(isRequired);
        }
        setupReqLabel();
    }

    /**
     * Reacts to a validation error only by moving focus to this panel.
     */
    public void onError(Object additionalInfo) throws Exception
    {
        requestFocus();
    }

    /**
     * Visibility depends on the role's possible address types. The subclass's default check runs
     * next, and the definition collection is stored before the rows are rebuilt.
     */
    public void refresh(@NonNull AddressDefinitionElementCollection addressDefinitionElementCollection) throws Exception
    {
        this.setVisible(this.isPossible());
        this.checkIfDefaultAddressExists();
        this.setAddressDefinitionElementCollection(addressDefinitionElementCollection);
        this.refreshContent();
    }

    public void setAddressDefinitionElementCollection(AddressDefinitionElementCollection addressDefinitionElementCollection)
    {
        _addressDefinitionElementCollection = addressDefinitionElementCollection;
    }

    public void setEnableValidation(boolean enable)
    {
        _controlExtension.setValidationEnabled(enable);
    }

    /**
     * Every child of _content is cast to IAddressItemView, so only such rows may be added there.
     * The footer is re-evaluated because it is hidden while disabled.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        final int size = _content.getChildCount();
        for (int i = 0; i < size; i++)
        {
            IAddressItemView item = (IAddressItemView)_content.getChildAt(i);
            item.setEnabled(enabled);
        }
        this.setupFooter();
    }

    /**
     * _hardRequired is cleared first so setRequired passes the value through, then it is locked.
     * Example: setHardRequired(true) makes the panel required and a later setRequired(false) is
     * ignored; setHardRequired(null) unlocks without changing the flag.
     */
    public void setHardRequired(Boolean isRequired)
    {
        _hardRequired = null;
        if (isRequired != null)
        {
            this.setRequired(isRequired);
        }
        _hardRequired = isRequired;
    }

    public void setOnControlValidation(OnControlValidation onControlValidation)
    {
        _onControlValidation = onControlValidation;
    }

    /**
     * Server rule checks are accepted but not used by this panel.
     */
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {

    }

    /**
     * index is the position in the sorted collection, deleted entries included: for [A, deleted B,
     * C], C gets index 2. Dividers, reorder visibility and footer are refreshed after each row.
     */
    protected void addItem(@NonNull Context context, @NonNull Address address, int index) throws Exception
    {
        RowPanel itemView = this.createItemView(context, address, index);
        _content.addView(itemView);
        _orderCollection.add(address);
        this.updateRowPanel();
        this.setupFooter();
    }

    /**
     * Rows and _orderCollection are cleared together so the reorder data source matches the
     * displayed rows.
     */
    protected void clearContent()
    {
        _content.removeAllViews();
        _orderCollection.clear();
    }

    /**
     * Replaces, rather than extends, the known use modes for the given type with those loaded from
     * the repository.
     */
    protected void findAllUseModes(UseModeType useModeType) throws Exception
    {
        _useModeCollection.clear();
        UseModeLoadRepository repository = new UseModeLoadRepository();
        List<String> result = repository.findAllUseMode(useModeType);
        _useModeCollection.addAll(result);
    }

    /**
     * Clears the default flag on every address, deleted ones included, and returns the first one
     * not deleted in the current list order, or null when none remain.
     */
    protected Address findFirstAddress()
    {
        Address result = null;
        List<? extends Address> collection = this.getAddressCollection();
        for (Address address : collection)
        {
            address.setDefault(false);
            if (result == null && !address.isDeleted())
            {
                result = address;
            }
        }
        return result;
    }

    /**
     * Counts deleted entries too: three addresses, one of them deleted, give 4.
     */
    protected Integer getNextOrdinal()
    {
        List<? extends Address> collection = this.getAddressCollection();
        Integer result = Integer.valueOf(collection.size() + 1);
        return result;
    }

    /**
     * The subclass's addItem(Address) is responsible for storing the new address and showing its
     * row.
     */
    protected void handleAddAddress() throws Exception
    {
        Address address = this.createNewAddress();
        this.addItem(address);
    }

    /**
     * Nothing changes until the user confirms. On confirmation the address is marked Deleted with
     * ordinal -1 and the remaining order is renumbered. The rows are then rebuilt without it, the
     * primary address is reassigned and validation re-runs.
     */
    protected void handleAddressDelete(View v) throws Exception
    {
        final IAddressItemView addressItemView = (IAddressItemView)v.getTag();
        final ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.createDialog(this.getContext(), QUESTION);
        dialog.setActionListener(new zallatia.controls.dialog.OnClickListener()
        {

            @Override
            public boolean onClick(View v)
            {
                try
                {
                    Address address = addressItemView.getAddress();
                    address.setState(EntityState.Deleted);
                    address.setOrdinal(Integer.valueOf(-1));
                    // At this point _orderCollection still holds the deleted address;
                    // refreshContent clears and refills it next.
                    OrderItemComparator.enumerateCollection(_orderCollection);
                    refreshContent();
                    setPrimaryAddress();
                    getValidationInfo();
                    // Runs only if every step above succeeded; after an exception the dialog stays
                    // open.
                    dialog.closeDialog();
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
                return true;
            }
        });
        dialog.showDialog();
    }

    protected void handleValueChanged() throws Exception
    {
        this.setupFooter();
        this.getValidationInfo();
    }

    protected void setFooterLabel(String text)
    {
        _footerLabel.setText(text);
    }

    protected void setTitleText(String text)
    {
        _titleLabel.setText(text);
    }

    /**
     * The add footer shows only when the panel is enabled and the subclass reports the last
     * address as valid.
     */
    protected void setupFooter()
    {
        boolean isEnabled = this.isEnabled();
        boolean isValid = this.checkIfLastAddressIsValid();
        _footer.setVisible(isValid && isEnabled);
    }

    /** Passes the validation result to the control's extension so the message is displayed. */
    protected void updateAddressControlState(IControlExtensionSupport control, PropertyValidation result)
    {
        IControlExtension controlExtension = control.getControlExtension();
        // With no extension or no result, the control's displayed messages stay as they were.
        if (controlExtension != null && result != null)
        {
            List<ValidationInfo> validationInfoCollection = result.getValidationInfoCollection();
            controlExtension.setValidationInfo(validationInfoCollection);
        }
    }

    /**
     * Copies ordinals from reorder items to the addresses with matching ids; items with no
     * matching address are skipped. Item ids must be non-null because findAddress calls equals on
     * them.
     */
    protected void updateOrder(List<IOrderItem> collection) throws Exception
    {
        for (IOrderItem item : collection)
        {
            Integer id = item.getId();
            Address address = this.findAddress(id);
            if (address != null)
            {
                Integer ordinal = item.getOrdinal();
                address.setOrdinal(ordinal);
            }
        }
    }

    /**
     * Every row except the last shows a divider: three rows give dividers on rows 0 and 1. Reorder
     * controls show only with more than one row while enabled.
     */
    protected void updateRowPanel()
    {
        final int size = _content.getChildCount();
        final int lastIndex = size - 1;
        for (int i = 0; i < size; i++)
        {
            View view = _content.getChildAt(i);
            RowPanel lastPanel = (RowPanel)view;
            lastPanel.setShowDivider(i < lastIndex);
        }
        this.updateOrdinalViews(size > 1 && this.isEnabled());
    }

    private ImageView createAddButton(Context context)
    {
        ImageView result = new ImageView(context);
        result.setImageResource(R.drawable.add);
        result.setPadding(PADDING, 0, 0, 0);
        return result;
    }

    /**
     * Child order gives the layout: reorder header, separator, address rows, then the add footer.
     */
    private Panel createBackgroundPanel(Context context)
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(VERTICAL);

        Drawable drawable = BackgroundFactory.createBackgroundDrawable(context, BackgroundStyle.Address, 0);
        result.setBackground(drawable);

        _ordinalPanel = this.createOrderPanel(context);
        result.addView(_ordinalPanel);

        _ordinalSeparator = new VerticalSpacer(context);
        result.addView(_ordinalSeparator);

        _content = this.createContent(context);
        result.addView(_content);

        _footer = this.createFooter(context);
        result.addView(_footer);
        return result;
    }

    private Panel createContent(Context context)
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(VERTICAL);
        return result;
    }

    private Panel createFooter(Context context)
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(VERTICAL);

        VerticalSpacer spacer = new VerticalSpacer(context);
        result.addView(spacer);

        Panel footerPanel = this.createFooterPanel(context);
        result.addView(footerPanel);

        return result;
    }

    private Label createFooterAddLabel(Context context)
    {
        Label result = new Label(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        result.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        result.setTextSize(12f);
        result.setGravity(Gravity.END);
        return result;
    }

    private Panel createFooterPanel(Context context)
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(HORIZONTAL);
        result.setPadding(ORDINAL_H_PADDING, PADDING, ORDINAL_H_PADDING, 0);
        result.setGravity(Gravity.CENTER_VERTICAL);
        result.setClickable(true);
        result.setOnClickListener(_addElementClicked);

        _ordinalBottomButton = this.createOrdinalBottomButton(context);
        result.addView(_ordinalBottomButton);

        _ordinalBottomSpacer = new HorizontalSpacer(context);
        // A one-pixel-wide vertical line between the bottom grabber and the footer label.
        _ordinalBottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(1, SEPARATOR_HEIGHT));
        result.addView(_ordinalBottomSpacer);

        _footerLabel = this.createFooterAddLabel(context);
        result.addView(_footerLabel);

        ImageView addButton = this.createAddButton(context);
        result.addView(addButton);

        return result;
    }

    private Panel createOrderPanel(Context context)
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(HORIZONTAL);
        result.setClickable(true);
        result.setOnClickListener(_ordinalPanelClicked);
        result.setMargin(new OffsetValue(ORDINAL_H_PADDING, ORDINAL_V_PADDING, ORDINAL_H_PADDING, ORDINAL_V_PADDING));
        result.setGravity(Gravity.CENTER_VERTICAL);

        Label label = this.createOrdinalLabel(context);
        result.addView(label);

        _ordinalButton = this.createOrdinalButton(context);
        result.addView(_ordinalButton);
        return result;
    }

    /**
     * Both grabber buttons share the data source and save action, so reordering from the top or
     * the bottom has the same effect.
     */
    private OrderControlView createOrdinalBottomButton(Context context)
    {
        OrderControlView result = new OrderControlView(context);
        result.setImageResource(R.drawable.grabber_btn);
        result.setPadding(0, 0, ORDINAL_H_PADDING, 0);
        result.setSaveClicked(_changeOrdinalClicked);
        result.setHeaderText(ORDINAL_HEADER_TEXT);
        result.setDialogTitle(ORDINAL_DIALOG_TITLE_TEXT);
        result.setDataSource(_orderCollection);
        result.setBackgroundId(R.drawable.backgroundh);
        return result;
    }

    private OrderControlView createOrdinalButton(Context context)
    {
        OrderControlView result = new OrderControlView(context);
        result.setImageResource(R.drawable.grabber_pressed);
        result.setSaveClicked(_changeOrdinalClicked);
        result.setHeaderText(ORDINAL_HEADER_TEXT);
        result.setDialogTitle(ORDINAL_DIALOG_TITLE_TEXT);
        result.setDataSource(_orderCollection);
        result.setBackgroundId(R.drawable.backgroundh);
        return result;
    }

    private Label createOrdinalLabel(Context context)
    {
        Label result = new Label(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        result.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        result.setText(CHANGE_ORDINAL_LABEL_TEXT);
        result.setGravity(Gravity.CENTER_VERTICAL);
        return result;
    }

    private Label createTitleLabel(Context context)
    {
        Label result = new Label(context);
        result.setTextColor(Color.WHITE);
        result.setTextSize(14f);
        result.setTypeface(Typeface.BOLD);
        result.setPadding(PADDING, 0, PADDING, TITLE_BOTTOM_PADDING);
        return result;
    }

    private Panel createTitlePanel(Context context)
    {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        result.setOrientation(HORIZONTAL);

        _titleLabel = this.createTitleLabel(context);
        result.addView(_titleLabel);

        _reqLabel = ControlExtension.createReqLabelControl(context, _controlExtension, 0);
        result.addView(_reqLabel);
        this.setupReqLabel();
        return result;
    }

    /**
     * Linear search that stops at the first address whose id equals the given one; returns null
     * when none matches.
     */
    private Address findAddress(Integer id)
    {
        Address result = null;
        List<? extends Address> addresses = this.getAddressCollection();
        Iterator<? extends Address> iterator = addresses.iterator();
        while (iterator.hasNext() && result == null)
        {
            Address item = iterator.next();
            Integer itemId = item.getId();
            if (id.equals(itemId))
            {
                result = item;
            }
        }
        return result;
    }

    /**
     * Rebuilds rows in the newly saved order, then reassigns the primary address and re-runs
     * validation.
     */
    private void handleOrdinalChanged(OrderControlView view) throws Exception
    {
        this.refreshContent();
        this.setPrimaryAddress();
        this.getValidationInfo();
    }

    private void handleOrdinalPanelClicked()
    {
        _ordinalButton.performClick();
    }

    /**
     * The control extension must exist before createTitlePanel, which builds the required marker
     * from it.
     */
    private void initialize(Context context)
    {
        _controlExtension = new ControlExtension(context, this);
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.setOrientation(VERTICAL);

        Panel titlePanel = this.createTitlePanel(context);
        this.addView(titlePanel);

        Panel backgroundPanel = this.createBackgroundPanel(context);
        this.addView(backgroundPanel);
    }

    /**
     * Sorts the subclass's list in place, so the backing collection itself is reordered. Deleted
     * addresses get no row but still count toward the index passed to addItem.
     */
    private void refreshContent() throws Exception
    {
        Context context = this.getContext();

        List<? extends Address> addresses = this.getAddressCollection();
        Collections.sort(addresses, _itemComparator);
        this.clearContent();

        int size = addresses.size();
        for (int i = 0; i < size; i++)
        {
            Address item = addresses.get(i);
            EntityState state = item.getState();
            if (state != EntityState.Deleted)
            {
                this.addItem(context, item, i);
            }
        }
        this.updateRowPanel();
    }

    private void setupReqLabel()
    {
        int visibility = _controlExtension.isRequired() ? View.VISIBLE : View.GONE;
        _reqLabel.setVisibility(visibility);
    }

    /**
     * The top header, its separator, the bottom grabber and its spacer are shown or hidden
     * together.
     */
    private void updateOrdinalViews(boolean showOrdinalViews)
    {
        int visibility = showOrdinalViews ? View.VISIBLE : View.GONE;
        _ordinalBottomButton.setVisibility(visibility);
        _ordinalBottomSpacer.setVisibility(visibility);
        _ordinalPanel.setVisibility(visibility);
        _ordinalSeparator.setVisibility(visibility);
    }

    /**
     * Called by handleAddAddress with a freshly created address; it must store the address and
     * show its row.
     */
    protected abstract void addItem(@NonNull Address address) throws Exception;

    /**
     * Called by refresh before the rows are rebuilt.
     */
    protected abstract void checkIfDefaultAddressExists() throws Exception;

    /**
     * Decides whether the add footer is shown.
     */
    protected abstract boolean checkIfLastAddressIsValid();

    protected abstract RowPanel createItemView(@NonNull Context context, @NonNull Address address, int index) throws Exception;

    protected abstract Address createNewAddress() throws Exception;

    protected abstract String getFirstVisibleValue();

    /**
     * Must be a mutable list, since refreshContent sorts it in place.
     */
    protected abstract List<? extends Address> getAddressCollection();

    /**
     * Compared by value with the role's possible address types in isPossible.
     */
    protected abstract Integer getAddresType();

    /**
     * Called after a confirmed delete and after a saved reorder.
     */
    protected abstract void setPrimaryAddress() throws Exception;
}
