/*
 * Multi-value combo control that lets the user pick party addresses for one address-collection
 * item definition and shows the chosen ones in a removable list. Its working list _items is shared
 * with the owning address collection and drives the visible list, validation, the clear button
 * and, for single selection, whether the picker is enabled. New picks arrive through
 * fillListWithValues or addAddressCollectionItem and get temporary negative ids. Removing an item
 * drops it from _items if it was never saved, or marks it Deleted otherwise, so every count and
 * display skips Deleted entries. After any change to _items, updateSelectedItemsList must run to
 * refresh the adapter and controls.
 */
package mobile.touch.controls.addresscollectionbag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import zallatia.common.IControlProperties;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxMulti;
import zallatia.controls.dialog.Dialog;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItemDefinition;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.repository.addresscollection.PartyAddressListRepository;

@SuppressLint("ViewConstructor")
public class AddressCollectionComboBox extends ComboBoxMulti {

    private static final String ControlValidationName = Dictionary.getInstance().translate("a6a76008-6dd7-4a2f-8152-4856508ae164", "Wartość", ContextType.UserMessage);

    private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("4227a6de-8810-42a8-be60-93093e591f24", "Pole jest wymagane.", ContextType.UserMessage);

    final AddressCollectionItemDefinition _addressCollectionItemDefinition;
    final AddressCollectionDefinition _addressCollectionDefinition;

    /**
     * Shows only the non-Deleted part of _items; it keeps its own copy, refreshed by
     * updateSelectedItemsList.
     */
    final AddressCollectionSelectedValuesAdapter _selectedItemsAdapter;

    /**
     * Flaga określająca czy element może przyjąć wiele wartości.
     */
    final boolean _isMultipleSelection;

    /**
     * Holds New, unchanged and Deleted items; Deleted entries stay here so their state remains
     * with the item, while counts and the visible list ignore them.
     */
    List<AddressCollectionItem> _items = new ArrayList<>();

    /**
     * Shown by handleComboClick for the Independent address origin, so it must be set through
     * setIndependentAddressEntryDialog before such a click.
     */
    private Dialog _independentAddressDialog;

    private final IAddressCollectionSupport _addressCollectionSupportObject;

    /**
     * Wired to each row's remove button; i is the row's position in the adapter's filtered list,
     * not in _items.
     */
    protected final AdapterView.OnItemClickListener _itemDeleteClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            try
            {
                AddressCollectionItem removedItem = (AddressCollectionItem) _selectedItemsAdapter.getItem(i);

                // An item that was never saved is simply dropped; a stored one keeps its place in
                // _items marked Deleted.
                if (removedItem.getState() == EntityState.New)
                {
                    _items.remove(removedItem);
                }
                else
                {
                    removedItem.setState(EntityState.Deleted);
                }

                updateSelectedItemsList();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * Temporary ids for added items count down from -1, so the first added item gets -1 and the
     * next -2.
     */
    private int nextId = -1;

    public AddressCollectionComboBox(Context context, AddressCollectionItemDefinition addressCollectionItemDefinition,
                                     AddressCollectionDefinition addressCollectionDefinition,
                                     IAddressCollectionSupport addressCollectionSupportObject)
            throws Exception
    {
        super(context);

        // Runs while _items is still empty, so the bottom panel and clear button start hidden.
        updateClearButton();

        // The adapter copies _items at this point, which is still empty; items loaded below reach
        // it through updateSelectedItemsList.
        this._selectedItemsAdapter = new AddressCollectionSelectedValuesAdapter(this.getContext(), _items);
        this._selectedItemsAdapter.setOnItemClickListener(_itemDeleteClickListener);
        this._selectedItemsList.setAdapter(this._selectedItemsAdapter);

        _addressCollectionItemDefinition = addressCollectionItemDefinition;
        _addressCollectionDefinition = addressCollectionDefinition;
        _isMultipleSelection = addressCollectionItemDefinition.getIsMultipleSelection();
        _addressCollectionSupportObject = addressCollectionSupportObject;

        //Wczytaj wartości istniejące podczas konstrukcji
        AddressCollection addressCollection = addressCollectionSupportObject.getAddressCollection(addressCollectionDefinition.getAddressCollectionDefinitionId());

        if(addressCollection != null)
        {
            List<AddressCollectionItem> items = addressCollection.getAddressItems(addressCollectionItemDefinition.getAddressCollectionItemDefinitionId());
            if(items != null)
            {
                _items.addAll(items);
                updateSelectedItemsList();
            }
        }
    }

    /**
     * Makes sure the owner has an address collection for this definition, creating and registering
     * one with the owner's entity ids if needed, and then appends the item to _items. It does not
     * refresh the view; callers run updateSelectedItemsList afterwards.
     */
    public void addAddressCollectionItem(AddressCollectionItem addressCollectionItem) throws Exception {

        AddressCollection addressCollection = _addressCollectionSupportObject.getAddressCollection(this._addressCollectionDefinition.getAddressCollectionDefinitionId());

        if(addressCollection==null)
        {
            addressCollection = new AddressCollection();
            addressCollection.setEntityId(_addressCollectionSupportObject.getAddressCollectionObjectEntityId());
            addressCollection.setEntityElementId(_addressCollectionSupportObject.getAddressCollectionObjectEntityElementId());
            addressCollection.setAddressCollectionDefinitionId(_addressCollectionDefinition.getAddressCollectionDefinitionId());
            addressCollection.setAddressCollectionDefinition(_addressCollectionDefinition);

            _addressCollectionSupportObject.addAddressCollection(addressCollection);
        }

        // Hands the control's item list to the collection under the item definition id.
        addressCollection.addAllAddressItems(_addressCollectionItemDefinition.getAddressCollectionItemDefinitionId(), _items);
        // The id is assigned even when the item is already in _items, but nextId moves on only
        // when the item is actually added, so ids stay consecutive among added items.
        addressCollectionItem.setAddressCollectionItemId(this.nextId);

        if (!_items.contains(addressCollectionItem)) {
            nextId --;
            _items.add(addressCollectionItem);
        }
    }

    /**
     * Returns an empty list when valid, or a single Error entry under the translated name when the
     * control is required and every item is Deleted or the list is empty.
     */
    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        // Sprawdza czy zostaly jakies elementy ktore nie sa oznaczone jako usuniete.
        int undeletedAddressesCount = 0;

        int itemsSize = _items.size();

        for (int i = 0; i < itemsSize; i++) {
            if(_items.get(i).getState() != EntityState.Deleted){
                undeletedAddressesCount++;
            }
        }

        if(undeletedAddressesCount == 0 && this.isRequired())
        {
            PropertyValidation propertyValidation = new PropertyValidation();

            propertyValidation.setPropertyName(ControlValidationName);

            ValidationInfo validationInfo = new ValidationInfo();

            validationInfo.setValidationType(ValidationType.Error);
            validationInfo.setMessage(ControlRequirementErrorMessage);

            propertyValidation.addValidationInfo(validationInfo);

            result.add(propertyValidation);
        }

        return result;
    }

    /**
     * Clears the selection in the model only: New items leave _items and saved ones are marked
     * Deleted. It does not refresh the view.
     */
    public void removeAllItems()
    {
        // New items are collected and removed after the loop so the list is not shrunk while it is
        // walked by index.
        List<AddressCollectionItem> toDelete = new ArrayList<>();

        int itemsSize = _items.size();

        for (int i = 0; i < itemsSize; i++) {

            AddressCollectionItem item = _items.get(i);

            if(item.getState() != EntityState.New){
                item.setState(EntityState.Deleted);
            } else {
                toDelete.add(item);
            }

        }

        _items.removeAll(toDelete);
    }

    public void setIndependentAddressEntryDialog(Dialog dialog)
    {
        _independentAddressDialog = dialog;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        // Ta metoda jest celowo pusta.
    }

    /**
     * Rebuilds the adapter data from the non-Deleted items and refreshes the clear button and, for
     * single selection, the picker state.
     */
    public void updateSelectedItemsList()
    {
        List<AddressCollectionItem> list = new ArrayList<>();
        int itemsSize = _items.size();

        for (int i = 0; i < itemsSize; i++) {
            AddressCollectionItem item = _items.get(i);

            if (item.getState() == EntityState.Deleted) {
                continue;
            }

            list.add(item);
        }

        _selectedItemsAdapter.setDataSource(list);
        _selectedItemsAdapter.notifyDataSetChanged();

        this.updateClearButton();

        // With single selection the picker is disabled while one address is shown and re-enabled
        // once it is removed.
        if(!this._isMultipleSelection){
            if(getUndeletedItemsCount() > 0){
                this._selectCombo.enable(false);
            }else{
                this._selectCombo.enable(true);
            }

        }

    }

    /**
     * Builds the inner single-choice picker; multi-value behaviour comes from this control
     * collecting its picks in _items.
     */
    @Override
    protected void createSelectCombo(Context context) throws Exception
    {
        this._selectCombo = new ComboBox(context);
        this._selectCombo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        this._selectCombo.addOnSelectedChanged(_selectedChanged);
        this._selectCombo.setOnClickListener(_comboClick);
        this._selectCombo.setOnAfterDataSourceLoaded(_afterDataSourceLoaded);

        ComboBoxManager manager = this._selectCombo.getManager();

        IControlProperties controlProperties = new ControlPropertiesProvider();

        // Quick search appears only once the list reaches the configured minimum item count.
        manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());
        manager.setSupportValidation(true);
        manager.setMultiChoice(false);

        manager.setHardLabelText(ComboBoxMulti.SelectText);
    }

    /**
     * Converts each picked row into an item, flagged 1 when the control is required and 0
     * otherwise, adds it, and refreshes the display once at the end. A null list changes nothing.
     */
    @Override
    protected void fillListWithValues(List<DataRow> list) throws Exception {
        if (list != null)
        {
            for (DataRow item : list)
            {
                Integer isRequired = 0;

                if (this.isRequired())
                {
                    isRequired = 1;
                }

                AddressCollectionItem addressCollectionItem =  PartyAddressListRepository.convertRowToItem(item, this._addressCollectionItemDefinition, isRequired);

                addAddressCollectionItem(addressCollectionItem);
            }

            updateSelectedItemsList();
        }
    }

    @Override
    protected void handleClearClicked() throws Exception {
        ComboBoxManager manager = this._selectCombo.getManager();

        // Permanentne czyszczenie wszystkiego.
        manager.clearSelection();

        removeAllItems();
        updateSelectedItems();
    }

    /**
     * For Executor, Customer and FeatureParty origins with a non-empty data source, the click runs
     * the first action-button item instead of opening the list.
     */
    @Override
    protected void handleComboClick() throws Exception
    {
        AddressOrigin addressOrigin = AddressOrigin.getType(_addressCollectionItemDefinition.getAddressOriginId());

        switch (addressOrigin)
        {
            case Executor:
            case Customer:
            case FeatureParty:
                if(getManager().getDataSource().hasElements())
                {
                    // Przejscie do akcji box komponentu.
                    getManager().getActionButtonItemClicked().itemClicked(0);
                    break;
                }
                else
                {
                    super.handleComboClick();
                    break;
                }
            case Independent:
                _independentAddressDialog.show();
                break;
            default:
                super.handleComboClick();
                break;
        }
    }

    /**
     * The bottom panel shows whenever at least one non-Deleted item exists; the clear button needs
     * more than two. For example, with 2 items the panel is visible and the clear button hidden,
     * and with 3 both are visible.
     */
    @Override
    protected void updateClearButton() {
        int undeletedItems = getUndeletedItemsCount();

        int visibility = View.VISIBLE;

        if(undeletedItems > 0){
            visibility = View.VISIBLE;
        }else{
            visibility = View.GONE;
        }

        this._bottomPanel.setVisibility(visibility);

        visibility = undeletedItems > 2 ? View.VISIBLE : View.GONE ;

        _clearButton.setVisibility(visibility);
    }

    /**
     * Counts non-Deleted items, the same rule getValidationInfo uses.
     */
    private int getUndeletedItemsCount()
    {
        int undeletedAddressesCount = 0;

        int itemsSize = _items.size();

        for (int i = 0; i < itemsSize; i++) {
            if(_items.get(i).getState() != EntityState.Deleted){
                undeletedAddressesCount++;
            }
        }
        return undeletedAddressesCount;
    }
}
