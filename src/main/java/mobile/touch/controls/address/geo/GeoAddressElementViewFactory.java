/*
 * Builds the input control for one element of a geographic address and wires it to a
 * GeographicAddress object. createGeoAddressElementView picks one of three builders from the
 * element kind, its edit mode, and whether external data source 1 exists: a combo box, an
 * auto-complete text box, or a plain text box. Each builder sets up its data source (repository
 * and sort), its bindings to address properties, and its validation callbacks. As its last wiring
 * step, each builder then evaluates the visible, enabled and required rules against the rule
 * context given to the constructor. The constructor's settings are shared by every view the
 * factory creates.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.CustomColor;
import zallatia.common.ElementDescription;
import zallatia.common.FilterOperation;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlProperties;
import zallatia.common.OnControlValidation;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.KeyboardType;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;
import mobile.touch.domain.entity.party.AddressGeoElement;
import mobile.touch.domain.entity.party.AddressGeoElementEditMode;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.validationrule.ValidationRule;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;

import neon.core.component.DataSourceProvider;
import neon.core.rules.RuleApplier;
import neon.core.rules.RulesManager;
import neon.core.service.ExternalDataSourceManager;

class GeoAddressElementViewFactory
{
    /**
     * When true, every data source built here gets one ascending sort on "Name"; when false, its
     * sort list is empty.
     */
    private final boolean _defaultSortEnabled;
    /**
     * Optional listener passed on to the created views. When it is null, no view gets a change
     * listener, and the postal-code text box never sends a change notification when it loses
     * focus.
     */
    private final GeoAddresssElementViewChanged _geoAddresssElementViewChanged;
    /**
     * Context object passed to RulesManager when computing visibility, enabled state and
     * requirement. It is also passed to RuleApplier each time a combo or auto-complete data source
     * finishes loading.
     */
    private final Object _ruleContext;
    /**
     * Part of the condition for making a field required. A default address counts as needing its
     * fields only when this is true.
     */
    private boolean _parentRequired;

    /**
     * Id of the external data source whose presence decides between list-backed controls and plain
     * text boxes for street, city and postal code.
     */
    private static final int GEO_EXTERNAL_DATA_SOURCE_ID = 1;


    /**
     * Both the rule context and the change listener may be null. The values are only stored here,
     * and later builders read them.
     */
    GeoAddressElementViewFactory(boolean parentRequired, boolean sortEnabled, @Nullable Object ruleContext, @Nullable GeoAddresssElementViewChanged geoAddresssElementViewChanged)
    {
        this._defaultSortEnabled = sortEnabled;
        this._ruleContext = ruleContext;
        this._geoAddresssElementViewChanged = geoAddresssElementViewChanged;
        this._parentRequired = parentRequired;

    }

    public boolean isDefaultSortEnabled() {
        return _defaultSortEnabled;
    }

    /**
     * Returns the configured view, or null when the element matches none of the cases below.
     * Bindings, validation and visual rules are already applied when it returns, so the caller
     * only needs to place it in a layout.
     */
    @Nullable
    GeoAddressElementView createGeoAddressElementView(@NonNull Context context, @NonNull AddressGeoDefinitionElement addressGeoDefinitionElement, @NonNull GeographicAddress geographicAddress)
            throws Exception {
        GeoAddressElementView geoAddressElementView = null;
        AddressGeoElement addressGeoElement = addressGeoDefinitionElement.getAddressGeoElement();
        AddressGeoElementEditMode editMode = addressGeoDefinitionElement.getEditMode();

        // Street and city fall back to a plain text box whenever the external source is missing or
        // the edit mode is neither list choice nor auto-complete. For example, CITY with
        // AutocompleteText but no source 1 gives a text box.
        switch (addressGeoElement) {
            case STREET:
            case CITY:
                if (ExternalDataSourceManager.getInstance().externalDataSourceExists(GEO_EXTERNAL_DATA_SOURCE_ID)) {
                    switch (editMode) {
                        case ChoiceFromTheList:
                            geoAddressElementView = createComboBox(context, addressGeoDefinitionElement, geographicAddress);
                            break;
                        case AutocompleteText:
                            geoAddressElementView = createAutoCompleteTextBox(context, addressGeoDefinitionElement, geographicAddress, KeyboardType.Standard, editMode);
                            break;
                        default:
                            geoAddressElementView = createTextBox(context, addressGeoDefinitionElement, geographicAddress, KeyboardType.Standard);
                    }
                }
                else {
                    geoAddressElementView = createTextBox(context, addressGeoDefinitionElement, geographicAddress, KeyboardType.Standard);
                }
                break;
            // A house number is always free text, whatever its edit mode.
            case HOUSE_NUMBER:
                geoAddressElementView = createTextBox(context, addressGeoDefinitionElement, geographicAddress, KeyboardType.Standard);
                break;
            case POSTAL_CODE:
                // For postal codes the existence check is repeated in each branch, so any mode
                // other than the two list-backed ones, or a missing source, ends in the numeric
                // text box below.
                if ((ExternalDataSourceManager.getInstance().externalDataSourceExists(GEO_EXTERNAL_DATA_SOURCE_ID)) && (editMode == AddressGeoElementEditMode.ChoiceFromTheList)) {
                    geoAddressElementView = createComboBox(context, addressGeoDefinitionElement, geographicAddress);
                }
                else if ((ExternalDataSourceManager.getInstance().externalDataSourceExists(GEO_EXTERNAL_DATA_SOURCE_ID)) && (editMode == AddressGeoElementEditMode.AutocompleteText)) {
                    // Both postal-code paths use the numeric keyboard and then install
                    // PostalCodeFilter and PostalCodeKeyListener. TextView.setFilters replaces the
                    // whole filter array with this single filter. The casts rely on both view
                    // classes being TextView subclasses.
                    geoAddressElementView = createAutoCompleteTextBox(context, addressGeoDefinitionElement, geographicAddress, KeyboardType.Numeric, editMode);
                    ((TextView) geoAddressElementView).setFilters(new InputFilter[]{new PostalCodeFilter()});
                    ((TextView) geoAddressElementView).setKeyListener(new PostalCodeKeyListener());
                }
                else {
                    geoAddressElementView = createTextBox(context, addressGeoDefinitionElement, geographicAddress, KeyboardType.Numeric);
                    ((TextView) geoAddressElementView).setFilters(new InputFilter[]{new PostalCodeFilter()});
                    ((TextView) geoAddressElementView).setKeyListener(new PostalCodeKeyListener());
                }
                break;
            // These four elements always get a combo box. Unlike street, city and postal code,
            // they do not check the external data source or the edit mode.
            case COUNTRY:
            case PROVINCE:
            case SUBPROVINCE:
            case COUNTY:
                geoAddressElementView = createComboBox(context, addressGeoDefinitionElement, geographicAddress);
                break;
        }

        return geoAddressElementView;
    }

    /**
     * Installs one OnControlValidation callback on the view. The rule-set and algorithm ids are
     * read once, when it is installed, so later changes to the definition element do not reach an
     * existing view. Every caller in this class passes true for addValidationRuleSet.
     */
    private void applyValidationRules(@NonNull final GeoAddressElementView geoAddressElementView, @NonNull final AddressGeoDefinitionElement addressGeoDefinitionElement,
                                      final boolean addValidationRuleSet) {
        final Integer validationRuleSetId = addressGeoDefinitionElement.getValidationRuleSetId();
        final Integer validationAlgorithmId = addressGeoDefinitionElement.getValidationAlgorithmId();

        geoAddressElementView.setOnControlValidation(new OnControlValidation() {
            @Override
            public String evaluateRule(String propertyValue) throws Exception {
                // Each rule transforms the result of the one before it. With rules A then B the
                // result is B(A(value)). With no rule set, a null list or an empty list, the input
                // comes back unchanged.
                String evaluatedValue = propertyValue;

                if (addValidationRuleSet && validationRuleSetId != null)
                {
                    final List<ValidationRule> validationRules = ValidationRuleManager.getInstance().getValidationRules(validationRuleSetId);

                    if (validationRules != null && !validationRules.isEmpty())
                    {
                        for (ValidationRule validationRule : validationRules)
                        {
                            evaluatedValue = validationRule.evaluate(evaluatedValue);
                        }

                        return evaluatedValue;
                    }
                }

                return evaluatedValue;
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
                // The no-id form validates against the element's validation algorithm id.
                return this.validateControlProperty(control, validationAlgorithmId, propertyName, propertyValue);
            }

            @Override
            public PropertyValidation validateControlProperty(IControl control, Integer validationRuleId, String propertyName, Object propertyValue)
                    throws Exception {
                // A null result means no validation algorithm is configured. This differs from a
                // correct validation, which is returned when the algorithm passes.
                PropertyValidation propertyValidation = null;

                if (validationRuleId != null) {
                    Algorithm validationAlgorithm = AlgorithmManager.getInstance().getValidationAlgorithm(validationRuleId);

                    // If the id is set but no algorithm is found, the value counts as valid. That
                    // also ensures the else branch below only reads a message from an algorithm
                    // that exists.
                    Boolean isValid = true;
                    if (validationAlgorithm != null) {
                        isValid = (Boolean) validationAlgorithm.evaluate(propertyValue);
                    }

                    if (isValid) {
                        propertyValidation = EntityValidationHelper.getCorrectValidation(propertyName);
                    }
                    else {
                        String errorMsg = validationAlgorithm.getMessage();
                        propertyValidation = EntityValidationHelper.getErrorValidation(propertyName, errorMsg);
                    }
                }

                return propertyValidation;
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, String propertyName, Object propertyValue) throws Exception {
                // The no-id form validates against the element's rule-set id.
                return this.validateRuleControlProperty(control, validationRuleSetId, propertyName, propertyValue);
            }

            @Override
            public PropertyValidation validateRuleControlProperty(IControl control, Integer validationRuleId, String propertyName, Object propertyValue)
                    throws Exception {
                // As above, null is returned when rule sets are switched off or no set id is
                // configured.
                PropertyValidation propertyValidation = null;
                final List<ValidationRule> validationRules;

                if (addValidationRuleSet && validationRuleSetId != null){
                    validationRules = ValidationRuleManager.getInstance().getValidationRules(validationRuleSetId);

                    // Rules are checked in list order, and the loop stops at the first regular
                    // expression that fails. isValid can only become false inside the loop, and
                    // that is where invalidRule is also set. So whenever the else branch runs,
                    // invalidRule is the first failing rule. A null or empty list gives a correct
                    // validation.
                    boolean isValid = true;
                    ValidationRule invalidRule = null;

                    if (validationRules != null && !validationRules.isEmpty()) {
                        for (ValidationRule validationRule : validationRules) {
                            isValid = validationRule.checkRegularExpression(propertyValue);
                            if (!isValid)
                            {
                                invalidRule = validationRule;
                                break;
                            }
                        }
                    }

                    if (isValid) {
                        propertyValidation = EntityValidationHelper.getCorrectValidation(propertyName);
                    }
                    else {
                        String errorMsg = invalidRule.getMessage();
                        propertyValidation = EntityValidationHelper.getErrorValidation(propertyName, errorMsg);
                    }
                }

                return propertyValidation;
            }
        });
    }

    /**
     * Computes visibility, enabled state and requirement from three rule sets. It then pushes them
     * both to the view and to the address, so the view's required flag and the address's required
     * field stay in step.
     */
    private void applyVisualBehaviorRules(@NonNull GeoAddressElementView geoAddressElementView, @NonNull AddressGeoDefinitionElement addressGeoDefinitionElement,
                                          @NonNull GeographicAddress geographicAddress) throws Exception
    {
        boolean visible = false;
        boolean enabled = false;
        boolean required = false;

        int visibleRuleSetId = addressGeoDefinitionElement.getVisibleRuleSetId();
        int enabledRuleSetId = addressGeoDefinitionElement.getEnabledRuleSetId();
        int requiredRuleSetId = addressGeoDefinitionElement.getRequiredRuleSetId();

        // Visibility and enabled state pass true as the second argument to calculateFromRule,
        // while the required calculation below passes false.
        visible = RulesManager.getInstance().calculateFromRule(visibleRuleSetId, true, _ruleContext);
        enabled = RulesManager.getInstance().calculateFromRule(enabledRuleSetId, true, _ruleContext);

        // A field can only be required if either the parent is required and the address is the
        // default one, or some field of the address is already filled in. It must also be both
        // visible and enabled. For example, a non-default address with nothing filled in gets
        // required false, whatever its required rule says.
        if ((this._parentRequired && geographicAddress.isDefault()) || geographicAddress.isAnyFieldFilledIn()){
            if (visible && enabled){
                required= RulesManager.getInstance().calculateFromRule(requiredRuleSetId, false, _ruleContext);
            }
        }

        geoAddressElementView.setVisible(visible);
        geoAddressElementView.setHardEnabled(enabled);
        geoAddressElementView.setEnabled(enabled);
        geoAddressElementView.setRequired(required);
        // The address records the requirement under the element's field, so its own validation
        // matches what the view shows.
        geographicAddress.setFieldRequired(addressGeoDefinitionElement.getAddressGeoElement().getField(), required);

    }

    /**
     * Builds an auto-complete text box backed by the element's repository. Typed text binds to the
     * field's text property and the chosen row's id binds to the id property. Column layout and
     * adapter setup come last, after bindings and visual rules.
     */
    private GeoAddressElementView createAutoCompleteTextBox(@NonNull final Context context, @NonNull final AddressGeoDefinitionElement addressGeoDefinitionElement,
                                                            @NonNull final GeographicAddress geographicAddress, @NonNull final KeyboardType keyboardType, @NonNull final AddressGeoElementEditMode editMode)
            throws Exception {
        final AddressGeoElement addressGeoElement = addressGeoDefinitionElement.getAddressGeoElement();
        final GeoAddressAutoCompleteTextBox addressComboBox = new GeoAddressAutoCompleteTextBox(context);

        addressComboBox.setAddressGeoDefinitionElement(addressGeoDefinitionElement);
        addressComboBox.setLabelText(GeographicAddress.getFieldHint(addressGeoElement.getField()));
        addressComboBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        final ComboBoxManager manager = addressComboBox.getManager();

        String columnMapping;

        // Kod pocztowy wyszukiwany jest od początku tekstu
        if (addressGeoElement == AddressGeoElement.POSTAL_CODE) {
            columnMapping = "PostalCode";
            addressComboBox.setAutoCompleteFilterOperation(FilterOperation.StartsWith);
        }
        else {
            columnMapping = "Name";
        }

        manager.setColumnMapping(columnMapping);
        // The selected value is the element's id column, which binding2 below writes back to the
        // address.
        manager.setValueMapping(addressGeoElement.getFieldIdMapping());

        IControlProperties controlProperties = new ControlPropertiesProvider();
        // Passes the minimum item count for quick search display, read from
        // ControlPropertiesProvider, to the manager.
        manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());
        String fieldMapping;

        if (addressGeoElement == AddressGeoElement.POSTAL_CODE)
        {
            fieldMapping = "PostalCode";
        }
        else
        {
            fieldMapping = "Name";
        }

        // The sort built here ignores fieldMapping and depends only on the default-sort setting.
        final ArrayList<SortSpecification> sortSpecification = this.initializeSortSpecification(fieldMapping);

        final IDataSource dataSource = this.createDataSource(sortSpecification, addressGeoElement.getRepositoryId());

        manager.setDataSource(dataSource);

        // Rules are applied to the data source after each load, not once at build time, so they
        // see the current rule context on every refresh.
        addressComboBox.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
            @Override
            public void afterDataSourceLoaded() throws Exception {
                RuleApplier.ApplyRulesOnDataSource(dataSource, _ruleContext);
            }
        });

        //Walidacja właściwości
        addressComboBox.setEnableValidation(true);

        // Only ChoiceFromTheList limits input to data-source values. createGeoAddressElementView
        // only calls this method with AutocompleteText, so free text is accepted there.
        addressComboBox.setOnlyValuesFromDataSource(editMode == AddressGeoElementEditMode.ChoiceFromTheList);

        addressComboBox.setMaxLength(100);

        addressComboBox.setHint(GeographicAddress.getFieldHint(addressGeoElement.getField()));

        // On every focus change, gained or lost, the address recomputes validation info for this
        // field. Exceptions are passed to ExceptionHandler so the listener itself never throws.
        addressComboBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    geographicAddress.getValidateInfo(geographicAddress.getFieldMapping(addressGeoDefinitionElement.getAddressGeoElement().getField()));
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }

            }
        });

        addressComboBox.setKeyboardType(keyboardType);
        this.applyValidationRules(addressComboBox, addressGeoDefinitionElement, true);

        //dwie binding
        Binding binding1;
        Binding binding2;
        // Two bindings keep both halves of the address in step: the typed text goes to the field's
        // text property ("ContextText"), and the picked row's id goes to the element's id property
        // ("SelectedValue").
        binding1 = new Binding(geographicAddress, addressComboBox, geographicAddress.getFieldMapping(addressGeoElement.getField()), "ContextText");
        addressComboBox.addBinding(binding1);

        binding2 = new Binding(geographicAddress, addressComboBox, addressGeoElement.getFieldIdMapping(), "SelectedValue");
        addressComboBox.addBinding(binding2);


        if (this._geoAddresssElementViewChanged != null) {
            addressComboBox.setGeoAddresssElementViewChanged(this._geoAddresssElementViewChanged);
        }

        this.applyVisualBehaviorRules(addressComboBox, addressGeoDefinitionElement, geographicAddress);

        // Columns and setSelectRowAfterRefresh(false) are configured before setupAdapter, so the
        // adapter is built with the final column set.
        final ColumnsData columnsData = createColumnLayout(addressGeoElement, fieldMapping);
        addressComboBox.getManager().addColumnCollection(columnsData);
        addressComboBox.getManager().setSelectRowAfterRefresh(false);
        addressComboBox.setupAdapter();

        return addressComboBox;
    }

    @NonNull
    private ColumnsData createColumnLayout(AddressGeoElement addressGeoElement, String fieldMapping) {
        final ColumnsData columnsData = new ColumnsData();

        // Dla pola "kod pocztowy" wyswietlony zostanie dodatkowo opis,
        // we wszystkich pozostalych polach wyswietlana bedzie tylko kolumna z opisem
        if (addressGeoElement == AddressGeoElement.POSTAL_CODE) {
            final IColumnInfo pcolumnInfo1 = new TextColumn();
            pcolumnInfo1.setColumnId(1);
            pcolumnInfo1.setHeader("Nazwa");
            pcolumnInfo1.setFieldMapping(fieldMapping);
            pcolumnInfo1.setLevel(1);
            pcolumnInfo1.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            pcolumnInfo1.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            columnsData.addDataGridColumnInfo(pcolumnInfo1);

            final IColumnInfo columnInfo = new TextColumn();
            columnInfo.setColumnId(2);
            columnInfo.setHeader("Opis");
            columnInfo.setFieldMapping("Name");
            columnInfo.setLevel(1);
            columnInfo.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            columnInfo.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

            final ColumnAttributes columnAttributes = new ColumnAttributes();
            // The description column under a postal code uses text size 8 and the default text
            // colour, both passed to ColumnAttribute as strings.
            final ColumnAttribute colAtrTextSize = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8));
            columnAttributes.add(colAtrTextSize);

            final ColumnAttribute colAtrTextColor = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(CustomColor.DEFAULT_TEXT_COLOR));
            columnAttributes.add(colAtrTextColor);

            columnInfo.setColumnAttributes(columnAttributes);

            columnsData.addDataGridColumnInfo(columnInfo);
        }
        else {
            final IColumnInfo columnInfo = new TextColumn();
            columnInfo.setColumnId(1);
            columnInfo.setHeader("Opis");
            columnInfo.setFieldMapping("Name");
            columnInfo.setLevel(1);
            columnInfo.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
            columnInfo.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

            columnsData.addDataGridColumnInfo(columnInfo);
        }
        return columnsData;
    }

    /**
     * Builds a list-choice combo box. Unlike the auto-complete builder, it adds no column layout
     * and does not call setupAdapter. It uses "PostalCode" for display when the element is a
     * postal code and "Name" otherwise.
     */
    private GeoAddressElementView createComboBox(@NonNull final Context context, @NonNull final AddressGeoDefinitionElement addressGeoDefinitionElement,
                                                 @NonNull final GeographicAddress geographicAddress) throws Exception {
        final AddressGeoElement addressGeoElement = addressGeoDefinitionElement.getAddressGeoElement();
        final GeoAddressComboBox addressComboBox = new GeoAddressComboBox(context);

        addressComboBox.setAddressGeoDefinitionElement(addressGeoDefinitionElement);
        addressComboBox.getControlExtension().setLabelText(GeographicAddress.getFieldHint(addressGeoElement.getField()));
        addressComboBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        final ComboBoxManager manager = addressComboBox.getManager();

        if (addressGeoElement == AddressGeoElement.POSTAL_CODE) {
            manager.setColumnMapping("PostalCode");
        }
        else {
            manager.setColumnMapping("Name");
        }

        manager.setValueMapping(addressGeoElement.getFieldIdMapping());

        IControlProperties controlProperties = new ControlPropertiesProvider();
        manager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());

        String fieldMapping;
        if (addressGeoElement == AddressGeoElement.POSTAL_CODE)
        {
            fieldMapping = "PostalCode";
        }
        else
        {
            fieldMapping = "Name";
        }

        final ArrayList<SortSpecification> sortSpecification = this.initializeSortSpecification(fieldMapping);

        final IDataSource dataSource = this.createDataSource(sortSpecification, addressGeoElement.getRepositoryId());

        manager.setDataSource(dataSource);

        addressComboBox.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
            @Override
            public void afterDataSourceLoaded() throws Exception {
                RuleApplier.ApplyRulesOnDataSource(dataSource, _ruleContext);
            }
        });

        //Walidacja właściwości
        addressComboBox.setEnableValidation(true);
        this.applyValidationRules(addressComboBox, addressGeoDefinitionElement, true);

        Binding binding;

        String fieldMappingForBinding;
        // Street, city and postal code store the picked id in the id property and the picked text
        // in the text property, so two bindings are needed. Country, province, subprovince and
        // county bind the selected value straight to the field's own property and have no text
        // binding.
        if (addressGeoElement == AddressGeoElement.POSTAL_CODE || addressGeoElement == AddressGeoElement.STREET || addressGeoElement == AddressGeoElement.CITY) {
            fieldMappingForBinding = addressGeoElement.getFieldIdMapping();
        }
        else
        {
            fieldMappingForBinding = geographicAddress.getFieldMapping(addressGeoElement.getField());
        }

        binding = new Binding(geographicAddress, addressComboBox, fieldMappingForBinding, "SelectedValue");
        addressComboBox.addBinding(binding);

        //dla pol kodu pocztowego, ulicy i miasta ustawiamy drugi binding do pola SelectedText
        if (addressGeoElement == AddressGeoElement.POSTAL_CODE || addressGeoElement == AddressGeoElement.STREET || addressGeoElement == AddressGeoElement.CITY) {
            binding = new Binding(geographicAddress, addressComboBox, geographicAddress.getFieldMapping(addressGeoElement.getField()), "SelectedText");
            addressComboBox.addBinding(binding);
        }

        // The change listener is attached only when one was given to the constructor.
        if (this._geoAddresssElementViewChanged != null) {
            addressComboBox.setGeoAddresssElementViewChanged(this._geoAddresssElementViewChanged);
        }
        
        // Visual rules run after the bindings are added, and this is the last step before the view
        // is returned.
        this.applyVisualBehaviorRules(addressComboBox, addressGeoDefinitionElement, geographicAddress);

        return addressComboBox;
    }

    /**
     * Creates a data source for the given repository id, using DataSourceProvider and the given
     * sort list. The cast is to the concrete DataSource created on the line above, so it cannot
     * fail.
     */
    private IDataSource createDataSource(ArrayList<SortSpecification> sortSpecification, Integer repositoryId) {
        final RepositoryIdentity repositoryIdentity = new RepositoryIdentity(repositoryId);
        final IDataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());
        ((DataSource) dataSource).setSortSpecification(sortSpecification);

        return dataSource;
    }

    /**
     * Builds a free-text box bound to the field's text property through "TextValue". Callers
     * decide the keyboard type, and postal-code callers add their own filter and key listener
     * after this returns.
     */
    private GeoAddressElementView createTextBox(@NonNull final Context context, @NonNull final AddressGeoDefinitionElement addressGeoDefinitionElement,
                                                @NonNull final GeographicAddress geographicAddress, @NonNull KeyboardType keyboardType) throws Exception {
        final AddressGeoElement addressGeoElement = addressGeoDefinitionElement.getAddressGeoElement();
        final GeoAddressTextBox addressTextBox = new GeoAddressTextBox(context);

        addressTextBox.setAddressGeoDefinitionElement(addressGeoDefinitionElement);
        addressTextBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addressTextBox.setHint(GeographicAddress.getFieldHint(addressGeoElement.getField()));
        addressTextBox.getControlExtension().setLabelText(GeographicAddress.getFieldHint(addressGeoElement.getField()));
        addressTextBox.setMaxLength(100);
        // On every focus change the field's validation info is recomputed. When a postal-code box
        // loses focus and a listener exists, the listener is also told about the change. Errors go
        // to ExceptionHandler.
        addressTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    geographicAddress.getValidateInfo(geographicAddress.getFieldMapping(addressGeoDefinitionElement.getAddressGeoElement().getField()));
                    if (!hasFocus && GeoAddressElementViewFactory.this._geoAddresssElementViewChanged != null && addressGeoDefinitionElement.getAddressGeoElement() == AddressGeoElement.POSTAL_CODE) {
                        GeoAddressElementViewFactory.this._geoAddresssElementViewChanged.changed(addressTextBox);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }

        });

        addressTextBox.setKeyboardType(keyboardType);

        // Only a postal-code box gets the change listener, and only when external source 1 exists.
        // Street, city and house-number text boxes never receive it.
        if ((this._geoAddresssElementViewChanged != null) && (addressGeoElement == AddressGeoElement.POSTAL_CODE) && (ExternalDataSourceManager.getInstance().externalDataSourceExists(GEO_EXTERNAL_DATA_SOURCE_ID))) {
            addressTextBox.setGeoAddresssElementViewChanged(this._geoAddresssElementViewChanged);
        }
        
        addressTextBox.setEnableValidation(true);
        applyValidationRules(addressTextBox, addressGeoDefinitionElement, true);

        final Binding valueBinding = new Binding(geographicAddress, addressTextBox,
                geographicAddress.getFieldMapping(addressGeoElement.getField()), "TextValue");
        addressTextBox.addBinding(valueBinding);

        // Visual rules run after the binding is added, as in the other builders.
        applyVisualBehaviorRules(addressTextBox, addressGeoDefinitionElement, geographicAddress);

        return addressTextBox;
    }

    /**
     * Returns a new list on each call, so data sources never share one sort list. It holds a
     * single ascending "Name" sort when default sort is enabled, and is empty otherwise.
     */
    private ArrayList<SortSpecification> initializeSortSpecification(String fieldMapping) throws LibraryException {
        final ArrayList<SortSpecification> sortSpecification = new ArrayList<SortSpecification>();
        if (this.isDefaultSortEnabled()) {
            final ElementDescription elementDescription = new ElementDescription("Name");
            final SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
            sortSpecification.add(defaultSortSpecification);
        }
        return sortSpecification;
    }

}
