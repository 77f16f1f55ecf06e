/*
 * Builds and runs the editor row for one geographic address: a top panel with a use-mode button
 * and a delete icon, then one element view per definition element, made by a factory. Edits reach
 * handleAddresssElementViewChanged. It clears the lower admin levels, reloads the lists of
 * neighbouring elements, or, for a postal code, fetches an address hierarchy from the repository
 * and applies it from country down. Any text that hierarchy overwrote is then listed in a dialog.
 * The _refreshing, _clearing and _applyHierarchy flags keep programmatic updates from re-entering
 * that handler. Changes made on the address itself go through refreshRequired, which recalculates
 * which fields are mandatory.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import zallatia.common.IControlExtension;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.list.SimpleListView;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.address.IAddressItemView;
import mobile.touch.controls.address.usemode.UseModeButton;
import mobile.touch.controls.address.usemode.UseModeCollection;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.SystemAttribute;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.party.AddressDefinitionElementCollection;
import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;
import mobile.touch.domain.entity.party.AddressGeoElement;
import mobile.touch.domain.entity.party.AddressGeoElementEditMode;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.Party;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.party.GeographicAddressRepository;

import neon.core.R;
import neon.core.rules.RulesManager;
import neon.core.service.ExternalDataSourceManager;

public class GeoAddressItemView extends RowPanel implements IAddressItemView
{

    //region Fields

    protected static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(10);

    /**
     * Dialog texts are looked up once per class load through Dictionary, in the UserMessage
     * context, with the given default text as fallback.
     */
    private static final String OK_TRANSLATION = Dictionary
            .getInstance().translate("cac55011-3be6-407f-9ade-5b3481ff0c8a", "Ok", ContextType.UserMessage);

    private static final String VALUE_CHANGED_TRANSLATION = Dictionary
            .getInstance().translate("41d8521a-ce77-4610-9273-10d4ee332d87", "Zmiana wartości", ContextType.UserMessage);

    private static final CharSequence VALUE_CHANGED_INFORMATION_TRANSLATION = Dictionary
            .getInstance().translate("a3f074b3-4e4e-4570-9784-bd0db8e89b7d", "Wybrana wartość\u00a0spowoduje zmianę\u00a0w następujących polach:", ContextType.UserMessage);

    /**
     * Filled in initialize in the order of the definition elements. Every lookup by geo element
     * scans this list and takes the first match.
     */
    private final List<GeoAddressElementView> _geoAddressElementViews = new ArrayList<>();

    /**
     * Supplies the definition elements that initialize walks to create the element views.
     */
    @NonNull
    private final AddressDefinitionElementCollection _addressDefinitionElementCollection;

    /**
     * Outside callback, may be null. It is fired after a user edit on an element view and after a
     * change on the address.
     */
    private final OnValueChanged _valueChanged;

    /**
     * Click listener for the delete icon. The icon carries this row as its tag, so the listener
     * can tell which row was clicked.
     */
    private final View.OnClickListener _deleteClicked;

    private final Party _party;

    private final UseModeCollection _useModeCollection;

    private final GeographicAddress _address;

    private UseModeButton _choiceButton;

    private ImageView _delete;

    /**
     * Position of this row among its siblings, kept only so the container can read it back and
     * reassign it.
     */
    private Integer _index;

    /**
     * Taken from the constructor argument, with null treated as false, and passed to the element
     * view factory.
     */
    private final boolean _defaultSortEnabled;

    /**
     * Whether any address field was filled the last time refreshRequired ran. It stays null until
     * the first run, which forces that first run to recalculate.
     */
    private Boolean _isAnyFieldIn;

    /**
     * True only while initialize performs the first data source refresh, so changes set off by
     * loading are not handled as user edits.
     */
    private boolean _refreshing;

    /**
     * True while clearElement clears and reloads an element, so that clearing does not start a
     * second round of cascades.
     */
    private boolean _clearing;

    /**
     * Re-entry guard for postal code hierarchy lookups. It is false while
     * findAndApplyAddressHierarchy runs, because that method itself changes element values.
     */
    private boolean _applyHierarchy = true;

    private Object _ruleContext;

    private boolean _required;

    /**
     * Built lazily on the first showChangesDialog call and reused for later changes, together with
     * _changedValueListAdapter.
     */
    private Dialog _dialog;

    private ChangedValueListAdapter _changedValueListAdapter;

    /**
     * Posted to the view queue by showChangesDialog, so the dialog opens after the current event
     * finishes. It also closes every visible combo box dropdown, so no list stays open over the
     * dialog.
     */
    private final Runnable _showChangesDialogAction = new Runnable()
    {
        @Override
        public void run()
        {
            _dialog.show();

            for(GeoAddressElementView geoAddressElementView : _geoAddressElementViews)
            {
                if(geoAddressElementView instanceof GeoAddressComboBox && geoAddressElementView.isVisible())
                {
                    ((GeoAddressComboBox)geoAddressElementView).getManager().closeContentView();
                }
            }
        }
    };

    /**
     * Registered on the address in initialize. Each change on the address first recalculates
     * required flags while hiding stale errors, then notifies the outside callback.
     */
    private final OnValueChange _itemValueChanged = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            refreshRequired(true);

            if (_valueChanged != null)
            {
                _valueChanged.valueChanged();
            }
        }
    };

    //endregion

    //region Constructor

    public GeoAddressItemView(Context context,
            @NonNull AddressDefinitionElementCollection addressDefinitionElementCollection,
            GeographicAddress address, OnValueChanged valueChanged, View.OnClickListener deleteClicked,
            Party party, UseModeCollection useModeCollection, Integer index, Boolean defaultSortEnabled,
            Object ruleContext, boolean required) throws Exception
    {
        // Every field must be assigned before initialize runs, because initialize reads _required,
        // _ruleContext, _useModeCollection, _deleteClicked and _party.
        super(context);

        _addressDefinitionElementCollection = addressDefinitionElementCollection;
        _valueChanged = valueChanged;
        _deleteClicked = deleteClicked;
        _party = party;
        _useModeCollection = useModeCollection;
        _address = address;
        _index = index;

        // A null defaultSortEnabled falls back to false.
        if (defaultSortEnabled != null)
        {
            _defaultSortEnabled = defaultSortEnabled;
        }
        else
        {
            _defaultSortEnabled = false;
        }

        _ruleContext = ruleContext;
        _required = required;

        initialize(context, address);
    }

    //endregion

    //region GeoAddressItemView Members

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

    public boolean isDefaultSortEnabled()
    {
        return _defaultSortEnabled;
    }

    /**
     * Only the default address takes its required flag from the container's control extension.
     * Other addresses, or a null container, are left as they are.
     */
    public void setAddressView(GeoAddressesView geoAddressesView)
    {
        if(geoAddressesView != null && _address != null && _address.isDefault())
        {
            IControlExtension controlExtension = geoAddressesView.getControlExtension();

            _address.setRequired(controlExtension.isRequired());
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Spreads the enabled state to the choice button and every element view. The delete icon's
        // visibility is then recalculated, since it depends on isEnabled.
        super.setEnabled(enabled);

        _choiceButton.setEnabled(enabled);

        for (GeoAddressElementView geoAddressElementView : _geoAddressElementViews)
        {
            geoAddressElementView.setEnabled(enabled);
        }

        setupDeleteVisibility();
    }

    /**
     * Required flags are refreshed first, without hiding errors, so each element's validation sees
     * whether it is currently mandatory. The result joins the validation info of every element
     * view.
     */
    public List<PropertyValidation> validate() throws Exception
    {
        refreshRequired(false);

        List<PropertyValidation> result = new ArrayList<>();

        for (GeoAddressElementView geoAddressElementView : _geoAddressElementViews)
        {
            result.addAll(geoAddressElementView.getValidationInfo());
        }

        return result;
    }

    /**
     * Collects validation only from element views that currently hold focus, which limits
     * validation to the field being edited. Each element view is cast to View.
     */
    public List<PropertyValidation> validateControl() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<>();

        for (GeoAddressElementView geoAddressElementView : _geoAddressElementViews)
        {
            if(((View)geoAddressElementView).hasFocus())
            {
                result.addAll(geoAddressElementView.getValidationInfo());
            }
        }

        return result;
    }

    //endregion

    //region Private Members

    private void addGeoAddresElementView(@NonNull GeoAddressElementView geoAddressElementView)
    {
        View controlExtension = ControlExtension.createExtendedView(getContext(), (View)geoAddressElementView, 1);

        addView(controlExtension);
    }

    /**
     * Handles one level of the top-down hierarchy cascade. A level is rewritten when the hierarchy
     * holds it, or when the level above changed, in which case a missing entry clears its id. When
     * the level was not rewritten but its parent changed, or when there is no hierarchy at all,
     * only its list is reloaded. The returned flag becomes prevElementChanged for the next level.
     */
    private boolean applyHierarchy(AddressGeoElement element, @Nullable Map<AddressGeoElement, Pair<Integer, String>> hierarchy,
                                   boolean prevElementChanged, @NonNull Map<AddressGeoElement, Pair<String, String>> changesMap,
                                   Map<AddressGeoElement, Pair<Integer, String>> oldValues) throws Exception
    {
        boolean changed = false;

        boolean inHierarchy = hierarchy != null && hierarchy.containsKey(element);

        if(inHierarchy || prevElementChanged)
        {
            changed = setElementIfNeeded(element, hierarchy == null ? null : hierarchy.get(element), oldValues.get(element), changesMap, hierarchy);
        }

        if((!changed && prevElementChanged) || hierarchy == null)
        {
            refreshDataSource(element, hierarchy);
        }

        return changed;
    }

    /**
     * Creates a non-fullscreen dialog with one button, labelled with the OK text. Its content is a
     * bold heading above a list bound to _changedValueListAdapter, so the adapter must exist
     * before this runs.
     */
    private void buildChangedValuesDialog() throws Exception
    {
        Dialog.Builder builder = new Dialog.Builder(getContext());

        builder.setCancelButtonText(OK_TRANSLATION);
        builder.setCancelButtonStyle(ButtonStyle.Blue);
        builder.setDialogFullscreen(false);
        builder.setCancelButtonListener(new zallatia.controls.dialog.OnClickListener()
        {
            @Override
            public boolean onClick(View view) throws Exception
            {
                // Drops a show action that may still be queued, so a pending post cannot reopen
                // the dialog after the user has closed it.
                GeoAddressItemView.this.removeCallbacks(_showChangesDialogAction);

                return true;
            }
        });
        builder.setTitle(VALUE_CHANGED_TRANSLATION);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        Label label = new Label(getContext());
        label.setText(VALUE_CHANGED_INFORMATION_TRANSLATION);
        label.setTextColor(Color.BLACK);
        label.setTypeface(Typeface.BOLD);
        label.setPadding(PADDING, PADDING, PADDING, PADDING);

        contentLayout.addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SimpleListView listView = new SimpleListView(getContext());
        listView.setPreventDrawingDividers(true);
        listView.setAdapter(_changedValueListAdapter);

        contentLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        builder.setContentView(contentLayout);

        _dialog = builder.create();
    }

    /**
     * Only combo boxes and autocomplete boxes can be cleared. The value is wiped only when clear
     * is true and an id is selected. The list is then reloaded from the address alone (no
     * hierarchy) while _clearing is set. Returns true when the selected id differs afterwards. For
     * example, id 4 before and null after gives true.
     */
    private boolean clearElement(AddressGeoElement addressGeoElement, boolean clear) throws Exception
    {
        boolean changed = false;

        GeoAddressElementView viewForAddressElement = getViewForAddressElement(addressGeoElement);

        if(viewForAddressElement instanceof GeoAddressAutoCompleteTextBox ||
                viewForAddressElement instanceof GeoAddressComboBox)
        {
            _clearing = true;

            Pair<Integer, String> oldValue = viewForAddressElement.getSelectedIdAndText();

            if(clear && oldValue.first != null)
            {
                viewForAddressElement.clearValue();
            }

            refreshDataSource(viewForAddressElement, null);

            // Reset before the ids are compared. A refresh that throws leaves this flag set.
            _clearing = false;

            Pair<Integer, String> newValue = viewForAddressElement.getSelectedIdAndText();

            if(!Binding.objectsEqual(oldValue.first, newValue.first))
            {
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Clears only elements edited through ChoiceFromTheList or AutocompleteText. Any other edit
     * mode, a null mode or a missing view returns false, with the value left unchanged.
     */
    private boolean clearElementIfNeeded(AddressGeoElement addressGeoElement, boolean clear) throws Exception
    {
        GeoAddressElementView viewForAddressElement = getViewForAddressElement(addressGeoElement);

        if(viewForAddressElement != null)
        {
            AddressGeoElementEditMode editMode = viewForAddressElement.getAddressGeoDefinitionElement().getEditMode();

            boolean shouldClear = false;

            if(editMode != null)
            {
                switch (editMode)
                {
                    case ChoiceFromTheList:
                    case AutocompleteText:
                        shouldClear = true;
                        break;
                }
            }

            if(shouldClear)
            {
                return clearElement(addressGeoElement, clear);
            }
        }

        return false;
    }

    /**
     * Decides whether a data source needs reloading. A null old context always counts as a change,
     * and the loop then never dereferences it. Otherwise each field of the new context is compared
     * with the old one, stopping at the first difference. Fields that exist only in the old
     * context are not checked.
     */
    private boolean contextDataChanged(EntityData contextData, EntityData oldContextData)
    {
        boolean result;

        if(oldContextData == null)
        {
            result = true;
        }
        else
        {
            result = false;
        }

        Iterator<Map.Entry<EntityField, Object>> dataCollectionIterator = contextData.getDataCollectionIterator();

        while(!result && dataCollectionIterator.hasNext())
        {
            Map.Entry<EntityField, Object> entityFieldObjectEntry = dataCollectionIterator.next();

            Object oldValue = oldContextData.getEntityValueFromDataCollection(entityFieldObjectEntry.getKey());

            if(Binding.objectsEqual(entityFieldObjectEntry.getValue(), oldValue))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }

        return result;
    }

    private void createAdapter()
    {
        if (_changedValueListAdapter == null)
        {
            _changedValueListAdapter = new ChangedValueListAdapter(getContext());
        }
    }

    /**
     * Binds the address UseName property to the button's TextValue. Layout weight 1 lets the
     * button take the width that the delete icon leaves.
     */
    private UseModeButton createChoiceButton(GeographicAddress address, Context context) throws Exception
    {
        UseModeButton choiceButton = new UseModeButton(context, _useModeCollection);
        choiceButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                1));

        Binding useModeBinding = new Binding(address, choiceButton, "UseName", "TextValue");
        choiceButton.addBinding(useModeBinding);

        return choiceButton;
    }

    /**
     * Sets _choiceButton and _delete as side effects, so the constructor path must call this
     * before setEnabled or setupDeleteVisibility can use them.
     */
    private Panel createChoicePanel(GeographicAddress address, Context context) throws Exception
    {
        Panel result = new Panel(context);

        result.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        result.setOrientation(LinearLayout.HORIZONTAL);

        _choiceButton = createChoiceButton(address, context);

        result.addView(_choiceButton);

        _delete = createDeleteButton(context);
        result.addView(_delete);

        return result;
    }

    /**
     * Fills the filter context for an element's list and returns whether the list should be
     * loaded. For administrative levels, AttributeId comes from the element's system attribute.
     * When that attribute has a parent and the parent element is visible, the parent id from the
     * address becomes the filter. A missing parent id means no load: for PROVINCE with country id
     * 5, Value is 5 and the list loads, while a null country id clears it. Elements not listed in
     * the switch never load.
     */
    private boolean createContextDataForElement(EntityData contextData, AddressGeoElement element, Map<AddressGeoElement,
                                                 Pair<Integer, String>> hierarchy)
    {
        boolean result = false;

        switch (element)
        {
            case SUBPROVINCE:
            case COUNTRY:
            case PROVINCE:
            case COUNTY:
                SystemAttribute systemAttribute = element.getSystemAttribute();

                if (systemAttribute != null)
                {
                    EntityField entityField = EntityField.create(EntityType.Attribute.getEntity(), "AttributeId");

                    contextData.setValue(entityField, systemAttribute.getValue());

                    Integer parentAttributeId = systemAttribute.getParentAttributeId();

                    // A hidden parent cannot supply a filter, so the list loads unfiltered. A
                    // level without a parent attribute loads only when its own view is visible.
                    if (parentAttributeId != null)
                    {
                        if (isElementVisible(AddressGeoElement.getParentForElement(element)))
                        {
                            EntityField attributeValueEntityField = EntityField.create(EntityType.AttributeValue.getEntity(), "Value");

                            Integer id = null;

                            switch (element)
                            {
                                case PROVINCE:
                                    id = _address.getCountryId();
                                    break;
                                case SUBPROVINCE:
                                    id = _address.getProvinceId();
                                    break;
                                case COUNTY:
                                    id = _address.getSubprovinceId();
                                    break;
                            }

                            contextData.setValue(attributeValueEntityField, id);

                            if(id != null)
                            {
                                result = true;
                            }
                            else
                            {
                                result = false;
                            }
                        }
                        else
                        {
                            result = true;
                        }
                    }
                    else
                    {
                        result = isElementVisible(element);
                    }
                }
                break;

            // A postal id from a hierarchy being applied takes precedence over the one stored on
            // the address, because the address has not been updated yet.
            case STREET:
                Integer postId = null;

                if(hierarchy != null)
                {
                    Pair<Integer, String> postFromHierarchy = hierarchy.get(AddressGeoElement.POSTAL_CODE);

                    if(postFromHierarchy != null)
                    {
                        postId = postFromHierarchy.first;
                    }
                }

                if(postId == null)
                {
                    postId = _address.getPostId();
                }

                contextData.setValue(EntityType.County.getEntity(), "CountyId", _address.getCountyId());
                contextData.setValue(EntityType.Post.getEntity(), "PostId", postId);
                contextData.setValue(EntityType.City.getEntity(), "CityId", _address.getCityId());

                // The list loads if any one of county, post or street id is known. It stays empty
                // when none is.
                if(_address.getCountyId() != null || postId != null || _address.getStreetId() != null)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            // Postal codes load only when a county is chosen. Street and city ids only narrow that
            // list.
            case POSTAL_CODE:
                contextData.setValue(EntityType.County.getEntity(), "CountyId", _address.getCountyId());
                contextData.setValue(EntityType.Street.getEntity(), "StreetId", _address.getStreetId());
                contextData.setValue(EntityType.City.getEntity(), "CityId", _address.getCityId());

                if(_address.getCountyId() != null)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;

            // Street and postal ids from the hierarchy take precedence over the address values.
            // The city list loads if any of county, post or street is known.
            case CITY:
                Integer streetId = null;
                postId = null;

                if(hierarchy != null)
                {
                    Pair<Integer, String> streetFromHierarchy = hierarchy.get(AddressGeoElement.STREET);

                    if(streetFromHierarchy != null)
                    {
                        streetId = streetFromHierarchy.first;
                    }


                    Pair<Integer, String> postFromHierarchy = hierarchy.get(AddressGeoElement.POSTAL_CODE);

                    if(postFromHierarchy != null)
                    {
                        postId = postFromHierarchy.first;
                    }
                }

                if(streetId == null)
                {
                    streetId = _address.getStreetId();
                }

                if(postId == null)
                {
                    postId = _address.getPostId();
                }

                contextData.setValue(EntityType.County.getEntity(), "CountyId", _address.getCountyId());
                contextData.setValue(EntityType.Post.getEntity(), "PostId", postId);
                contextData.setValue(EntityType.Street.getEntity(), "StreetId", streetId);

                if(_address.getCountyId() != null || postId != null || streetId != null)
                {
                    result = true;
                }
                else
                {
                    result = false;
                }
                break;
        }

        return result;
    }

    /**
     * The row is stored as the icon's tag so the shared delete listener can find which item to
     * remove.
     */
    private ImageView createDeleteButton(Context context)
    {
        ImageView delete = new ImageView(context);

        delete.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        delete.setImageResource(R.drawable.remove);
        delete.setClickable(true);
        delete.setPadding(PADDING, 0, 0, 0);
        delete.setOnClickListener(_deleteClicked);
        delete.setTag(this);

        return delete;
    }

    /**
     * Asks the repository for the full address hierarchy that matches the postal code selection,
     * given as id and text together with the address. It writes that hierarchy into the elements
     * from country down and then shows the user any names it replaced.
     */
    private void findAndApplyAddressHierarchy(AddressGeoElement addressGeoElement) throws Exception
    {
        GeoAddressElementView addressElementView = getViewForAddressElement(addressGeoElement);

        if (addressElementView != null)
        {
            Pair<Integer, String> selectedValue = addressElementView.getSelectedIdAndText();

            GeographicAddressRepository geographicAddressRepository = (GeographicAddressRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.GeographicAddress.getEntity());
            Map<AddressGeoElement, Pair<Integer, String>> hierarchy = geographicAddressRepository.getHierarchyForAddressElement(addressGeoElement,
                    selectedValue.first, selectedValue.second, _address);

            Pair<Integer, String> fromHierarchy =
                    hierarchy == null ? null : hierarchy.get(addressGeoElement);

            boolean setHierarchy = true;

            // With no id selected and a hierarchy holding only this element's own entry, there is
            // nothing above it to apply. In that case the cascade is skipped.
            if(selectedValue.first == null && fromHierarchy != null && fromHierarchy.first != null)
            {
                if(hierarchy.size() > 1)
                {
                    setHierarchy = true;
                }
                else
                {
                    setHierarchy = false;
                }
            }

            // When the id resolved by the hierarchy differs from the selected one, the city and
            // street levels are re-evaluated even if no higher level changed.
            boolean idChanged = !Binding.objectsEqual(selectedValue.first, (fromHierarchy == null ? null : fromHierarchy.first));

            Map<AddressGeoElement, Pair<String, String>> changesMap = new LinkedHashMap<>(AddressGeoElement.values().length);

            if(setHierarchy)
            {
                Map<AddressGeoElement, Pair<Integer, String>> oldValues = storeOldValues();

                boolean changed = applyHierarchy(AddressGeoElement.COUNTRY, hierarchy, false, changesMap, oldValues);
                changed = applyHierarchy(AddressGeoElement.PROVINCE, hierarchy, changed, changesMap, oldValues);
                changed = applyHierarchy(AddressGeoElement.SUBPROVINCE, hierarchy, changed, changesMap, oldValues);
                changed = applyHierarchy(AddressGeoElement.COUNTY, hierarchy, changed, changesMap, oldValues);
                changed = applyHierarchy(AddressGeoElement.CITY, hierarchy, changed || idChanged, changesMap, oldValues);
                changed = applyHierarchy(AddressGeoElement.STREET, hierarchy, changed || idChanged, changesMap, oldValues);

                // The postal code itself is rewritten only when it was typed without an id and the
                // hierarchy has at least one entry.
                if(hierarchy != null && !hierarchy.isEmpty() && selectedValue.first == null)
                {
                    applyHierarchy(AddressGeoElement.POSTAL_CODE, hierarchy, changed, changesMap, oldValues);
                }
            }

            // The element that set off the lookup is left out, so the dialog never lists the field
            // the user just edited.
            changesMap.remove(addressGeoElement);

            // After the cascade, postal, city and street autocomplete boxes resolve their ids from
            // the text they now show.
            GeoAddressElementView viewForAddressElement = getViewForAddressElement(AddressGeoElement.POSTAL_CODE);

            if(viewForAddressElement instanceof GeoAddressAutoCompleteTextBox)
            {
                ((GeoAddressAutoCompleteTextBox) viewForAddressElement).setIdByTextValue();
            }

            GeoAddressElementView cityElementView = getViewForAddressElement(AddressGeoElement.CITY);

            if(cityElementView instanceof GeoAddressAutoCompleteTextBox)
            {
                ((GeoAddressAutoCompleteTextBox) cityElementView).setIdByTextValue();
            }

            GeoAddressElementView streetElementView = getViewForAddressElement(AddressGeoElement.STREET);

            if(streetElementView instanceof GeoAddressAutoCompleteTextBox)
            {
                ((GeoAddressAutoCompleteTextBox) streetElementView).setIdByTextValue();
            }

            if(!changesMap.isEmpty())
            {
                showChangesDialog(changesMap);
            }
        }
    }

    /**
     * Reads the current id and name of one element from the address. An element outside the switch
     * yields a pair of two nulls, never null itself.
     */
    private Pair<Integer, String> getValueForElement(AddressGeoElement element) throws Exception
    {
        Integer id = null;
        String name = null;

        switch (element)
        {
            case COUNTY:
                id = _address.getCountyId();
                name = _address.getCountyName();
                break;
            case CITY:
                id = _address.getCityId();
                name = _address.getCity();
                break;
            case STREET:
                id = _address.getStreetId();
                name = _address.getStreet();
                break;
            case COUNTRY:
                id = _address.getCountryId();
                name = _address.getCountryName();
                break;
            case PROVINCE:
                id = _address.getProvinceId();
                name = _address.getProvinceName();
                break;
            case SUBPROVINCE:
                id = _address.getSubprovinceId();
                name = _address.getSubprovinceName();
                break;
            case POSTAL_CODE:
                id = _address.getPostId();
                name = _address.getPostalCode();
                break;
        }

        return Pair.create(id, name);
    }

    /**
     * Linear scan through the element views. Returns null when the definition has no view for the
     * element.
     */
    @Nullable
    private GeoAddressElementView getViewForAddressElement(@NonNull AddressGeoElement element)
    {
        Iterator<GeoAddressElementView> iterator = _geoAddressElementViews.iterator();

        while(iterator.hasNext())
        {
            GeoAddressElementView geoAddressElementView = iterator.next();

            if(geoAddressElementView.getAddressGeoDefinitionElement().getAddressGeoElement() == element)
            {
                return geoAddressElementView;
            }
        }

        return null;
    }

    /**
     * Runs after a user edit on an element view. Changes caused by initialization or clearing are
     * ignored. Editing a level either reloads the lists of the elements that filter on it or
     * clears everything below it, and then notifies the outside callback.
     */
    private void handleAddresssElementViewChanged(@NonNull GeoAddressElementView geoAddressElementView) throws Exception
    {
        if(!_refreshing && !_clearing)
        {
            AddressGeoElement addressGeoElement = geoAddressElementView.getAddressGeoDefinitionElement().getAddressGeoElement();

            switch (addressGeoElement)
            {
                case CITY:
                    refreshDataSource(AddressGeoElement.STREET, null);
                    refreshDataSource(AddressGeoElement.POSTAL_CODE, null);
                    break;

                case STREET:
                    refreshDataSource(AddressGeoElement.CITY, null);
                    refreshDataSource(AddressGeoElement.POSTAL_CODE, null);
                    break;

                case POSTAL_CODE:
                    // The hierarchy lookup runs only when ExternalDataSourceManager reports data
                    // source 1. The flag is lowered for the duration, so value changes made by the
                    // lookup do not start another lookup. If an exception is thrown it is not
                    // restored.
                    if (_applyHierarchy && ExternalDataSourceManager.getInstance().externalDataSourceExists(1))
                    {
                        _applyHierarchy = false;

                        findAndApplyAddressHierarchy(addressGeoElement);

                        _applyHierarchy = true;
                    }
                    break;

                // Administrative levels below a new country are always cleared. City, street and
                // postal code are cleared only in list or autocomplete edit modes.
                case COUNTRY:
                    clearElement(AddressGeoElement.PROVINCE, true);
                    clearElement(AddressGeoElement.SUBPROVINCE, true);
                    clearElement(AddressGeoElement.COUNTY, true);
                    clearElementIfNeeded(AddressGeoElement.CITY, true);
                    clearElementIfNeeded(AddressGeoElement.STREET, true);
                    clearElementIfNeeded(AddressGeoElement.POSTAL_CODE, true);
                    break;

                // The postal code is cleared again when the city really changed, because its list
                // is filtered by city as well as county.
                case COUNTY:
                    clearElementIfNeeded(AddressGeoElement.POSTAL_CODE, true);
                    boolean changed = clearElementIfNeeded(AddressGeoElement.CITY, true);
                    clearElementIfNeeded(AddressGeoElement.STREET, true);

                    if(changed)
                    {
                        clearElementIfNeeded(AddressGeoElement.POSTAL_CODE, true);
                    }
                    break;

                // Which values were filled is read before COUNTY is cleared, and that clear may
                // change the address. City, street and postal code are then wiped only if they
                // held an id, though each is still reloaded.
                case SUBPROVINCE:
                    boolean hasCity = _address.getCityId() != null;
                    boolean hasStreet = _address.getStreetId() != null;
                    boolean hasPostId = _address.getPostId() != null;

                    clearElement(AddressGeoElement.COUNTY, true);
                    clearElementIfNeeded(AddressGeoElement.CITY, hasCity);
                    clearElementIfNeeded(AddressGeoElement.STREET, hasStreet);
                    clearElementIfNeeded(AddressGeoElement.POSTAL_CODE, hasPostId);
                    break;

                case PROVINCE:
                    clearElement(AddressGeoElement.SUBPROVINCE, true);
                    clearElement(AddressGeoElement.COUNTY, true);
                    clearElementIfNeeded(AddressGeoElement.CITY, true);
                    clearElementIfNeeded(AddressGeoElement.STREET, true);
                    clearElementIfNeeded(AddressGeoElement.POSTAL_CODE, true);
                    break;
            }

            if (_valueChanged != null)
            {
                _valueChanged.valueChanged();
            }
        }
    }

    /**
     * Order matters here. The choice panel goes first so it sits at the top, then the address
     * listener is registered and the element views are created. The factory may return null for a
     * definition element, and that element then has no view. Data sources are loaded last.
     */
    private void initialize(Context context, GeographicAddress address) throws Exception
    {
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        setPadding(PADDING, PADDING, PADDING, PADDING);
        setGravity(Gravity.CENTER_VERTICAL);

        Panel choicePanel = createChoicePanel(address, context);
        addView(choicePanel);

        GeoAddresssElementViewChanged geoAddresssElementViewChanged = new GeoAddresssElementViewChanged()
        {
            @Override
            public void changed(@NonNull GeoAddressElementView geoAddressElementView) throws Exception
            {
                handleAddresssElementViewChanged(geoAddressElementView);
            }
        };
        GeoAddressElementViewFactory geoAddressElementViewFactory = new GeoAddressElementViewFactory(_required, _defaultSortEnabled, _ruleContext, geoAddresssElementViewChanged);

        address.setOnValueChange(_itemValueChanged);

        for (AddressGeoDefinitionElement addressGeoDefinitionElement : _addressDefinitionElementCollection.getAddressGeoDefinitionElements())
        {
            GeoAddressElementView geoAddressElementView = geoAddressElementViewFactory
                    .createGeoAddressElementView(context, addressGeoDefinitionElement, address);

            if(geoAddressElementView != null)
            {
                _geoAddressElementViews.add(geoAddressElementView);

                addGeoAddresElementView(geoAddressElementView);
            }
        }

        // The first load of each list runs with _refreshing set, so selections made while loading
        // are not handled as user edits.
        _refreshing = true;

        for (GeoAddressElementView geoAddressElementView : _geoAddressElementViews)
        {
            refreshDataSource(geoAddressElementView, null);
        }

        _refreshing = false;

        setupDeleteVisibility();
    }

    /**
     * An element without a view counts as not visible.
     */
    private boolean isElementVisible(AddressGeoElement element)
    {
        GeoAddressElementView viewForAddressElement = getViewForAddressElement(element);

        return viewForAddressElement != null && viewForAddressElement.isVisible();
    }

    /**
     * Does nothing when the definition has no view for the element.
     */
    private void refreshDataSource(AddressGeoElement element, Map<AddressGeoElement, Pair<Integer, String>> hierarchy) throws Exception
    {
        GeoAddressElementView viewForAddressElement = getViewForAddressElement(element);

        if(viewForAddressElement != null)
        {
            refreshDataSource(viewForAddressElement, hierarchy);
        }
    }

    /**
     * Only combo and autocomplete views have a manager. For other views the context is built but
     * nothing is loaded. With load true, the list is refreshed only when the filter context
     * changed, and the initial selection is then dropped. An autocomplete box picks the sole row
     * when exactly one remains. With load false, existing rows are removed so no stale choices
     * stay.
     */
    private void refreshDataSource(GeoAddressElementView viewForAddressElement, Map<AddressGeoElement, Pair<Integer, String>> hierarchy) throws Exception
    {
        EntityData entityData = new EntityData();
        boolean load;

        ComboBoxManager manager = null;

        if(viewForAddressElement instanceof GeoAddressComboBox)
        {
            manager = ((GeoAddressComboBox)viewForAddressElement).getManager();
        }
        else if(viewForAddressElement instanceof GeoAddressAutoCompleteTextBox)
        {
            manager = ((GeoAddressAutoCompleteTextBox)viewForAddressElement).getManager();
        }

        AddressGeoElement addressGeoElement = viewForAddressElement.getAddressGeoDefinitionElement().getAddressGeoElement();

        load = createContextDataForElement(entityData, addressGeoElement, hierarchy);

        if(manager != null)
        {
            IDataSource dataSource = manager.getDataSource();

            if(load)
            {
                if(contextDataChanged(entityData, dataSource.getContextData()))
                {
                    manager.refresh(entityData);
                    manager.getInitialSelectedValue().clear();

                    if(viewForAddressElement instanceof GeoAddressAutoCompleteTextBox)
                    {
                        ((GeoAddressAutoCompleteTextBox)viewForAddressElement).selectFirstRowIfOnlyOne();
                    }
                }
                else
                {
                    if(viewForAddressElement instanceof GeoAddressAutoCompleteTextBox)
                    {
                        ((GeoAddressAutoCompleteTextBox)viewForAddressElement).selectFirstRowIfOnlyOne();
                    }
                }
            }
            else
            {
                if(dataSource.hasElements())
                {
                    dataSource.getDataRowCollection().clear();
                }
            }
        }
    }

    /**
     * Recalculates required flags only on the first call or when the filled-in state of the
     * address flips, so repeated edits stay cheap.
     */
    private void refreshRequired(boolean hideValidationErrors) throws Exception
    {
        GeographicAddress address = _address;

        boolean isAnyField = address.isAnyFieldFilledIn();

        if(_isAnyFieldIn == null || _isAnyFieldIn != isAnyField)
        {
            _isAnyFieldIn = isAnyField;

            // Java binds && before ||, so every field is a candidate once any field is filled,
            // even on an optional or non-default address.
            boolean parentRequired = _required && _address.isDefault() || isAnyField;

            for (GeoAddressElementView geoAddressElementView : _geoAddressElementViews)
            {
                int requiredRuleSetId = geoAddressElementView.getAddressGeoDefinitionElement().getRequiredRuleSetId();

                // A field is required only if it is a candidate, is visible and enabled, and its
                // required rule set (evaluated with the default false) says so.
                boolean required = parentRequired && geoAddressElementView.isVisible() &&
                        geoAddressElementView.isEnabled() && RulesManager.getInstance().calculateFromRule(requiredRuleSetId, false, _ruleContext);

                geoAddressElementView.setRequired(required);

                address.setFieldRequired(geoAddressElementView.getAddressGeoDefinitionElement().getAddressGeoElement().getField(), required);

                // A field that is no longer required has its validation recalculated and its shown
                // error hidden. The result of getValidationInfo is discarded here.
                if(hideValidationErrors && !required)
                {
                    geoAddressElementView.getValidationInfo();

                    geoAddressElementView.getControlExtension().hideError();
                }
            }
        }

        // Validation is then rerun for the focused field, and its result is not used here.
        if(hideValidationErrors)
        {
            validateControl();
        }
    }

    /**
     * Writes one hierarchy entry into the address when ids differ, or when no old id exists but
     * the view shows text. Typed text without an old id is kept when it differs from the hierarchy
     * text. For example, view text Main with a new entry of 12 and Oak is skipped. Returns whether
     * the id was written.
     */
    private boolean setElementIfNeeded(AddressGeoElement element, Pair<Integer, String> newValue, Pair<Integer, String> oldValue,
            Map<AddressGeoElement, Pair<String, String>> changesMap, Map<AddressGeoElement, Pair<Integer, String>> hierarchy) throws Exception
    {
        boolean changed = false;

        GeoAddressElementView viewForAddressElement = getViewForAddressElement(element);

        if(viewForAddressElement instanceof GeoAddressComboBox ||
                viewForAddressElement instanceof GeoAddressAutoCompleteTextBox)
        {
            Pair<Integer, String> selectedIdAndText = viewForAddressElement.getSelectedIdAndText();

            Integer oldId = oldValue == null ? null : oldValue.first;
            Integer newId = newValue == null ? null : newValue.first;

            String oldStrValue = selectedIdAndText.second;
            String newStrValue = newValue == null ? null : newValue.second;

            if((!Binding.objectsEqual(oldId, newId) || (oldId == null && !TextUtils.isEmpty(selectedIdAndText.second)))
                    && (oldId != null || TextUtils.isEmpty(oldStrValue) || newStrValue == null || oldStrValue.compareToIgnoreCase(newStrValue) == 0))
            {
                boolean shouldChange = true;

                // A view that shows text without a selected id keeps its name. Only the id can
                // change, and only when the two texts match.
                if(selectedIdAndText.first == null && !TextUtils.isEmpty(oldStrValue))
                {
                    shouldChange = false;
                }

                boolean shouldChangeId = Binding.objectsEqual(oldStrValue, newStrValue);

                // Example: old id 3, new entry 7 and B, view selected id 3 showing A. shouldChange
                // is true and shouldChangeId is false, so the id becomes 7 and the name becomes B.
                changed = shouldChange || shouldChangeId;

                // Administrative levels store only an id. Street, postal code and city also store
                // a name, when shouldChange allows it.
                switch (element)
                {
                    case STREET:
                        if(changed)
                        {
                            _address.setStreetId(newId);
                        }
                        if(shouldChange)
                        {
                            _address.setStreet(newStrValue);
                        }
                        break;
                    case POSTAL_CODE:
                        if(changed)
                        {
                            _address.setPostId(newId);
                        }
                        if(shouldChange)
                        {
                            _address.setPostalCode(newStrValue);
                        }
                        break;
                    case CITY:
                        if(changed)
                        {
                            _address.setCityId(newId);
                        }
                        if(shouldChange)
                        {
                            _address.setCity(newStrValue);
                        }
                        break;
                    case COUNTRY:
                        if(changed)
                        {
                            _address.setCountryId(newId);
                        }
                        break;
                    case PROVINCE:
                        if(changed)
                        {
                            _address.setProvinceId(newId);
                        }
                        break;
                    case SUBPROVINCE:
                        if(changed)
                        {
                            _address.setSubprovinceId(newId);
                        }
                        break;
                    case COUNTY:
                        if(changed)
                        {
                            _address.setCountyId(newId);
                        }
                        break;
                }

                // Reloaded after the id is written, because createContextDataForElement reads
                // parent ids from the address.
                refreshDataSource(element, hierarchy);

                if(shouldChange)
                {
                    // When the hierarchy gave an id without text, the text the view now shows is
                    // written back into the hierarchy, so later levels can use it.
                    if(newValue != null && newValue.second == null)
                    {
                        hierarchy.put(element, Pair.create(newValue.first, viewForAddressElement.getSelectedIdAndText().second));
                    }

                    Pair<Integer, String> newSelectedValue = viewForAddressElement.getSelectedIdAndText();

                    if(newStrValue == null)
                    {
                        newStrValue = newSelectedValue.second;
                    }

                    // A change is reported only when the address had a name before and the new one
                    // differs ignoring case. Newly filled fields are not listed.
                    if(oldValue != null && newValue != null && oldValue.second != null && !oldValue.second.equalsIgnoreCase(newStrValue))
                    {
                        changesMap.put(element, Pair.create(oldValue.second, newStrValue));
                    }
                }
            }
        }

        return changed;
    }

    /**
     * The delete icon shows only when the row is enabled and the party has more than one address
     * that is not Deleted. For example, two addresses with one Deleted give a size of 1, and the
     * icon is hidden.
     */
    private void setupDeleteVisibility()
    {
        if (_delete != null)
        {
            List<GeographicAddress> addresses = _party.getGeographicAddresses();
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

            boolean deleteVisible = !(size <= 1) && enabled;

            _delete.setVisible(deleteVisible);
        }
    }

    /**
     * The adapter and dialog are built once and then reused. Each call only replaces the listed
     * changes and posts the show action.
     */
    private void showChangesDialog(Map<AddressGeoElement, Pair<String, String>> changesMap) throws Exception
    {
        if (_dialog == null)
        {
            createAdapter();

            buildChangedValuesDialog();
        }

        _changedValueListAdapter.refreshItems(changesMap);

        post(_showChangesDialogAction);
    }

    /**
     * Takes a snapshot of the address before a hierarchy is applied. An element is stored only
     * when it has text or an id, so empty levels are absent and later read as null.
     */
    @NonNull
    private Map<AddressGeoElement, Pair<Integer, String>> storeOldValues() throws Exception
    {
        Map<AddressGeoElement, Pair<Integer, String>> oldValues = new HashMap<>();

        Pair<Integer, String> valueForElement = getValueForElement(AddressGeoElement.COUNTRY);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.COUNTRY, valueForElement);
        }

        valueForElement = getValueForElement(AddressGeoElement.PROVINCE);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.PROVINCE, valueForElement);
        }

        valueForElement = getValueForElement(AddressGeoElement.SUBPROVINCE);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.SUBPROVINCE, valueForElement);
        }

        valueForElement = getValueForElement(AddressGeoElement.COUNTY);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.COUNTY, valueForElement);
        }

        valueForElement = getValueForElement(AddressGeoElement.CITY);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.CITY, valueForElement);
        }

        valueForElement = getValueForElement(AddressGeoElement.STREET);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.STREET, valueForElement);
        }

        valueForElement = getValueForElement(AddressGeoElement.POSTAL_CODE);

        if(valueForElement != null && (!TextUtils.isEmpty(valueForElement.second) || valueForElement.first != null))
        {
            oldValues.put(AddressGeoElement.POSTAL_CODE, valueForElement);
        }

        return oldValues;
    }

    /**
     * Fills in a missing new text for a listed change with the text the view currently shows. The
     * entry is left unchanged when the view also has no text.
     */
    private void updateChanges(Map<AddressGeoElement, Pair<String, String>> changesMap,
            GeoAddressElementView viewForAddressElement, AddressGeoElement element)
    {
        if(changesMap.containsKey(element))
        {
            Pair<String, String> changes = changesMap.get(element);

            if(changes.second == null)
            {
                Pair<Integer, String> selectedIdAndText = viewForAddressElement.getSelectedIdAndText();

                if(selectedIdAndText.second != null)
                {
                    changesMap.put(element, Pair.create(changes.first, selectedIdAndText.second));
                }
            }
        }
    }

    //endregion
}
