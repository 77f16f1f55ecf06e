/*
 * Builds a vertical panel with one combo box for each party-role owner type that applies to a
 * party role and stereotype, and binds each box to an owner entity's AppUserId. refresh takes the
 * PartyRole from the entity data, loads the matching owner types and hands them to
 * createInnerControls, which rebuilds the panel. For each type, rules set visibility, enabled
 * state and required state, an optional classifying-attribute row is placed above the combo box,
 * and the box gets its own data source and binding. Owners are taken from the role, then from the
 * repository, or created, and are stored in a collection that is put back on the role under the
 * stereotype. addColumnCollection and setDefaultSortEnabled must be called before refresh, because
 * building each combo box reads them.
 */
package mobile.touch.controls.partyroleownerbag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ColumnsData;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.ElementDescription;
import zallatia.common.IControl;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.controls.Panel;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.controls.SortMode;
import mobile.touch.controls.attributebag.RowBuilder;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;
import mobile.touch.domain.entity.attribute.SystemAttribute;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerTypeRepository;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.rules.RulesManager;
import neon.core.service.NeonBinaryService;

public class PartyRoleOwnerBagListView extends Panel
{

    /**
     * Identifies the repository whose primary keys and rows feed every combo box; it is resolved
     * once, when the class loads.
     */
    private final static Integer REPOSITORY_ID = Repository.PartyRoleOwnerTypeListRepository.getValue();


    /**
     * Wymagane przy tworzeniu PartyRoleOwner.
     */
    private PartyRole _partyRole;
    /**
     * Created on first use by getRowBuilder and then shared by every attribute row in later
     * rebuilds.
     */
    private RowBuilder _rowBuilder;
    /**
     * Column layout handed to each combo box manager; it stays null until addColumnCollection is
     * called.
     */
    private ColumnsData _columnsData;
    /**
     * When true, setDefaultSort gives each new combo box data source an ascending sort on Name.
     */
    private boolean _defaultSortEnabled;

    /**
     * Determinuje jakie typy innerów (stereotypy)
     * będą wyświetlone.
     */
    private final PartyRoleOwnerStereotype _partyRoleOwnerStereotype;
    /**
     * Kolekcja przechowywana na PartyRole zawierajaca
     * stworzone podczas wyboru PartyRoleOwnerów.
     */
    private final PartyRoleOwnerCollection _partyRoleOwnerCollection;

    /**
     * IdentityHashMap compares keys by reference, so two combo boxes that are equal by equals
     * still get separate entries; it is emptied at the start of every rebuild.
     */
    private final Map<ComboBox, AttributeValue> _receiverControls = new IdentityHashMap<ComboBox, AttributeValue>();
    /**
     * Holds the rule-based enabled result for each gated combo box, so the listener can later
     * combine it with the current receiver state.
     */
    private final Map<ComboBox, Boolean> _receiverControlsEnabled = new IdentityHashMap<ComboBox, Boolean>();
    /**
     * Identity set of attribute values that already have a listener; rebuilds never clear it, so
     * one attribute value instance gets at most one listener across refreshes.
     */
    private final Set<AttributeValue> _observedAttributeValues = Collections.newSetFromMap(new IdentityHashMap<AttributeValue, Boolean>());

    public PartyRoleOwnerBagListView(Context context,
                                     PartyRoleOwnerStereotype partyRoleOwnerStereotype)
    {
        super(context);

        _partyRoleOwnerStereotype = partyRoleOwnerStereotype;
        // Created once for the life of the panel; nothing in this class clears it between
        // refreshes, and entries are keyed by owner type id.
        _partyRoleOwnerCollection = new PartyRoleOwnerCollection();

        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void addColumnCollection(ColumnsData columnsData)
    {
        _columnsData = columnsData;
    }

    /**
     * Builds the context passed to a combo box manager's refresh: the owner type's availability id
     * and id, the role id and the stereotype value. _partyRole must already be set by refresh.
     */
    public EntityData createEntityData(PartyRoleOwnerType partyRoleOwnerType)
    {
        EntityData viewEntityData = new EntityData();

        viewEntityData.setValue(EntityType.PartyRoleOwnerType.getEntity(),
                "ActionDefinitionAvailabilityId",
                partyRoleOwnerType.getActionDefinitionAvailabilityId());
        viewEntityData.setValue(EntityType.PartyRoleOwnerType.getEntity(),
                "Id",
                partyRoleOwnerType.getId());
        viewEntityData.setValue(EntityType.PartyRole.getEntity(),
                "Id",
                _partyRole.getId());
        viewEntityData.setValue(EntityType.PartyRoleOwnerDefinition.getEntity(),
                "PartyRoleOwnerStereotypeId",
                _partyRoleOwnerStereotype.getValue());

        return viewEntityData;
    }

    public boolean isDefaultSortEnabled()
    {
        return _defaultSortEnabled;
    }

    public void setDefaultSortEnabled(boolean defaultSortEnabled)
    {
        _defaultSortEnabled = defaultSortEnabled;
    }

    public void refresh(EntityData entityData) throws Exception
    {
        // Every later step reads _partyRole, so it is replaced first, before any controls are
        // rebuilt.
        this._partyRole = (PartyRole) entityData.getFirstElement(EntityType.PartyRole.getEntity());
        PartyRoleOwnerTypeRepository partyRoleOwnereTypeRepository = (PartyRoleOwnerTypeRepository) (RepositoryFactory.getInstance().getEntityRepository(EntityType.PartyRoleOwnerType.getValue()));

        int partyRoleTypeId = _partyRole.getPartyRoleTypeId();
        // Owner types are chosen by two keys, the panel's stereotype value and the role's party
        // role type id.
        List<PartyRoleOwnerType> partyRoleOwnerTypeList = partyRoleOwnereTypeRepository.findList(_partyRoleOwnerStereotype.getValue(), partyRoleTypeId);

        createInnerControls(partyRoleOwnerTypeList);
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {
        // Nic nie zrobi z serwerem
    }

    /**
     * Each call makes a new DataSource, so every combo box gets its own instance, keyed by the
     * primary keys that getRepositoryInfo loads.
     */
    protected IDataSource createDataSource() throws Exception
    {
        DataSource dataSource = null;

        RepositoryInfo repositoryDataModule = this.getRepositoryInfo(REPOSITORY_ID);

        if (repositoryDataModule != null)
        {
            List<String> dataKeys = repositoryDataModule.getPrimaryKeys();
            RepositoryIdentity repositoryResourceId = new RepositoryIdentity(REPOSITORY_ID);
            dataSource = new DataSource(repositoryResourceId, 0, DataSourceProvider.getInstance(), dataKeys);
        }

        return dataSource;
    }

    /**
     * Create data binding and assign it to the parent control.
     *
     * @param entity          Entity with the data.
     * @param parent          Control for witch the data will be bind.
     * @param entityMapping   Name of the entity property that will mapped to the control.
     * @param controlMapping  Name of the control property that will mapped to the entity.
     */
    private void createBinding(PartyRoleOwner entity, ComboBox parent, String entityMapping, String controlMapping) throws Exception
    {
        Binding binding = new Binding(entity, parent, entityMapping, controlMapping);
        parent.addBinding(binding);
    }

    /**
     * The order matters: the data source and sort are set before the manager refresh, and the
     * selected value comes from the owner's AppUserId before the binding is made, so the box opens
     * on the current owner. Values map to PartyRoleId and the Name column is shown.
     */
    private ComboBox createChoiceControl(PartyRoleOwnerType partyRoleOwnerType,
                                         boolean visible,
                                         boolean enabled,
                                         boolean required) throws Exception
    {
        String controlName = partyRoleOwnerType.getName();

        ComboBox control = new ComboBox(this.getContext());
        ComboBoxManager controlManager = control.getManager();

        controlManager.addColumnCollection(_columnsData);
        controlManager.setBinaryService(new NeonBinaryService());
        controlManager.setListType(ComboBoxContentFactory.ListType.MultiRowList);
        controlManager.setChoiceInDialog(false);

        ControlPropertiesProvider controlPropertiesProvider
                = new ControlPropertiesProvider();

        // The threshold for quick search comes from a new ControlPropertiesProvider on each call.
        controlManager.setMinItemsCount(
                controlPropertiesProvider.getMinItemCountForQuickSearchDisplay());

        control.setVisible(visible);
        control.setEnabled(enabled);
        control.setRequired(required);
        control.setDialogMode(true);
        control.setLabelText(controlName);
        controlManager.setValueMapping("PartyRoleId");
        controlManager.setColumnMapping("Name");
        control.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        IDataSource comboBoxBindingDataSource = createDataSource();

        if (comboBoxBindingDataSource != null)
        {
            // The sort is set on the data source before the manager receives it and runs its
            // refresh.
            this.setDefaultSort(_defaultSortEnabled, comboBoxBindingDataSource);

            controlManager.setDataSource(comboBoxBindingDataSource);
        }

        EntityData comboBoxEntityData = createEntityData(partyRoleOwnerType);
        // Resolving the owner here also stores it in _partyRoleOwnerCollection, so every type in
        // the list, hidden ones included, gets an owner.
        PartyRoleOwner comboBoxEntity = createPartyRoleOwnerByType(partyRoleOwnerType);

        control.setSelectedValue(comboBoxEntity.getAppUserId());
        // The entity's required flag is copied from the control after setRequired, so both agree.
        comboBoxEntity.setRequired(control.isRequired());

        controlManager.refresh(comboBoxEntityData);

        this.createBinding(comboBoxEntity, control, "AppUserId", "SelectedValue");

        return control;
    }

    /**
     * Tworzy kontrolki odpowiednie dla odpowiednich PartyRoleOwnerTypów.
     */
    private void createInnerControls(List<PartyRoleOwnerType> partyRoleOwnerTypeList) throws Exception
    {
        // Bindings, child controls and both receiver maps are reset so a refresh never stacks new
        // controls on old ones; _observedAttributeValues is kept on purpose so listeners are not
        // added twice.
        this.clearBindings();
        this.clear();
        _receiverControls.clear();
        _receiverControlsEnabled.clear();

        boolean anyControlVisible = false;
        int placementIndex = 0;

        for (PartyRoleOwnerType partyRoleOwnerType : partyRoleOwnerTypeList)
        {
            AttributeValue attributeValue = null;

            // Enabled and required are only computed for visible types; a hidden type keeps both
            // false.
            boolean visible = RulesManager.getInstance().calculateFromRule(partyRoleOwnerType.getVisibleRuleSetId(), true, null);

            boolean enabled = false;
            if (visible == true)
            {
                enabled = RulesManager.getInstance().calculateFromRule(partyRoleOwnerType.getEnabledRuleSetId(), true, null);
            }

            boolean required = false;
            if (visible == true)
            {
                required = RulesManager.getInstance().calculateFromRule(partyRoleOwnerType.getRequiredRuleSetId(), true, null);
            }

            if (visible == true)
            {
                // Once any type is visible this stays true for the rest of the loop.
                anyControlVisible = visible;

                Integer payerClassifyingAttributeId = partyRoleOwnerType.getPayerClassifyingAttributeId();

                if (payerClassifyingAttributeId != null)
                {
                    // The classifying attribute is taken from the role's attributes by id, and the
                    // type's three rule set ids are copied onto it so its row follows the same
                    // rules as the combo box.
                    attributeValue = _partyRole.getAllAttributes().get(payerClassifyingAttributeId);
                    if (attributeValue != null)
                    {
                        attributeValue.setVisibileRuleSetId(partyRoleOwnerType.getVisibleRuleSetId());
                        attributeValue.setEnabledRuleId(partyRoleOwnerType.getEnabledRuleSetId());
                        attributeValue.setRequiredRuleId(partyRoleOwnerType.getRequiredRuleSetId());

                        RowBuilder rowBuilder = getRowBuilder();
                        IControl attributeValueControl = rowBuilder.build(attributeValue, SortMode.SortByName.getValue(), true, null, null, null);


                        ControlLayoutInfo layoutInfo = new ControlLayoutInfo(placementIndex, null);
                        this.addControl(attributeValueControl, layoutInfo);
                        // placementIndex runs through every control added. For example, type A
                        // with an attribute row puts the row at 0 and its box at 1, and type B
                        // without one puts its box at 2.
                        placementIndex += 1;
                    }
                }
            }

            // A combo box is built for every type, even when visible is false, so each hidden type
            // still has a bound owner.
            ComboBox innerControl = this.createChoiceControl(partyRoleOwnerType, visible, enabled, required);
            ControlLayoutInfo layoutInfo = new ControlLayoutInfo(placementIndex, null);
            this.addControl(innerControl, layoutInfo);
            placementIndex += 1;

            if (attributeValue != null)
            {
                // attributeValue is non-null only for a visible type whose classifying attribute
                // was found, so only those boxes are gated by the receiver check.
                boolean receiver = this.isReceiver(attributeValue);
                // The rule result is kept with the combo box so the listener can combine it with the
                // current receiver state. The combo box is enabled only when both are true, and
                // its selection is cleared when the attribute is not a receiver.
                final boolean enabledForFinaliCheck = enabled;
                final PartyRoleOwnerBagListView currentView = this;
                innerControl.setEnabled(enabledForFinaliCheck && receiver);
                if (receiver == false)
                {
                    innerControl.clearSelection();
                }

                final AttributeValue observedAttributeValue = attributeValue;
                // Registering the box here is what lets the listener, which reads the current
                // maps, reach the boxes of the latest rebuild.
                _receiverControls.put(innerControl, attributeValue);
                _receiverControlsEnabled.put(innerControl, enabledForFinaliCheck);
                // Keeps the combo box in step with later changes to the classifying attribute.
                // The listener is added once per attribute value and uses the latest combo boxes.
                if (_observedAttributeValues.add(attributeValue))
                {
                    attributeValue.addOnAttributeValueChanged(new OnAttributeValueChanged()
                    {
                        @Override
                        public void valueChanged(AttributeValue value) throws Exception
                        {
                            // The loop walks a copy of the key set so the map may change while it
                            // runs, and it acts only on boxes mapped to this exact attribute
                            // instance.
                            for (ComboBox partyRoleOwnerControl : new ArrayList<ComboBox>(currentView._receiverControls.keySet()))
                            {
                                if (currentView._receiverControls.get(partyRoleOwnerControl) != observedAttributeValue)
                                    continue;
                                // The receiver state is recomputed from the changed value, while
                                // the stored rule result stays fixed until the next rebuild.
                                boolean receiver = currentView.isReceiver(value);
                                partyRoleOwnerControl.setEnabled(currentView._receiverControlsEnabled.get(partyRoleOwnerControl) && receiver);
                                if (receiver == false)
                                {
                                    partyRoleOwnerControl.clearSelection();
                                }
                            }
                        }
                    });
                }
            }
        }

        // With nothing visible, the parent is hidden only when this panel is its only child;
        // otherwise, or with any control visible, the parent is made visible again.
        if (anyControlVisible == false)
        {
            // getParent is null before the panel is attached, and then no visibility change is
            // made.
            ViewGroup viewGroup = (ViewGroup) this.getParent();
            if (viewGroup != null)
            {
                int visibility;
                if (viewGroup.getChildCount() == 1)
                {
                    visibility = View.GONE;
                }
                else
                {
                    visibility = View.VISIBLE;
                }
                viewGroup.setVisibility(visibility);
            }

            for (PartyRoleOwnerType partyRoleOwnerType : partyRoleOwnerTypeList)
            {
                // With nothing visible, each type's owner is resolved again through the same
                // lookup chain and stored under its type id.
                this.createPartyRoleOwnerByType(partyRoleOwnerType);
            }
        }
        else if (this.getParent() != null)
        {
            ((ViewGroup) this.getParent()).setVisibility(View.VISIBLE);
        }

        // The collection is attached to the role under the stereotype after every rebuild,
        // whatever the visibility outcome.
        this._partyRole.putPartyRoleOwners(_partyRoleOwnerStereotype, _partyRoleOwnerCollection);
    }

    /**
     * Tworzenie odpowiedniego PartyRoleOwnera w zależności od PartyRoleOwnerType.
     */
    private PartyRoleOwner createPartyRoleOwnerByType(PartyRoleOwnerType partyRoleOwnerType) throws Exception
    {
        PartyRoleOwnerRepository _partyRoleOwnerRepository = (PartyRoleOwnerRepository) (RepositoryFactory.getInstance().getEntityRepository(EntityType.PartyRoleOwner.getValue()));

        int partyRoleId = _partyRole.getId();
        Integer partyRoleOwnerTypeId = partyRoleOwnerType.getId();
        PartyRoleOwner partyRoleOwner;

        partyRoleOwner = _partyRole.getPartyRoleOwner(partyRoleOwnerTypeId);

        if (partyRoleOwner == null)
        {
            partyRoleOwner = _partyRoleOwnerRepository.findOwner(partyRoleId, partyRoleOwnerTypeId, _partyRole);
        }

        // nie znaleziono - tworzymy nowego
        if (partyRoleOwner == null)
        {
            partyRoleOwner = PartyRoleOwner.createOwner(partyRoleOwnerType, _partyRole, null);
        }

        _partyRoleOwnerCollection.put(partyRoleOwnerTypeId, partyRoleOwner);

        return partyRoleOwner;
    }

    private AttributeValueRepository getAttributeValueRepository() throws Exception
    {
        // The repository is fetched from the factory on every call, and isReceiver calls this each
        // time it runs.
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

        return attributeValueRepository;
    }

    /**
     * Tworzy obiekt zawierajacy informacje niezbedne dla repozytorium.
     * Mozna pobrać zapisane wczesniej klucze glowne.
     *
     * @param repositoryId id repozytorium
     * @return RepositoryInfo
     */
    private RepositoryInfo getRepositoryInfo(Integer repositoryId) throws Exception
    {
        // With a null id no keys are loaded, and the RepositoryInfo is built with null primary
        // keys.
        List<String> primaryKeys = null;

        if (repositoryId != null)
        {
            RepositoryKeyLoadRepository repositoryKeyLoadRepository = new RepositoryKeyLoadRepository();
            RepositoryKeyLoadParameter repositoryKeyLoadParameter = new RepositoryKeyLoadParameter(repositoryId);

            // Primary keys saved earlier for this repository are read back through the key-load
            // repository.
            primaryKeys = repositoryKeyLoadRepository.load(repositoryKeyLoadParameter);
        }

        // The boolean passed here is always false in this class.
        RepositoryInfo repositoryInfo = new RepositoryInfo(repositoryId, false, primaryKeys);

        return repositoryInfo;

    }

    /**
     * Lazy creation means no RowBuilder is built until an attribute row is needed.
     */
    private RowBuilder getRowBuilder()
    {
        if (this._rowBuilder == null)
        {
            this._rowBuilder = new RowBuilder(this.getContext(), false, null);
        }

        return this._rowBuilder;
    }

    /**
     * Both system attributes are read for the attribute's entry id. Receiver true with payer null
     * or false gives true. Receiver true with payer true gives false, and receiver null or false
     * gives false.
     */
    private boolean isReceiver(AttributeValue attributeValue) throws Exception
    {
        AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();

        Boolean receiver = (Boolean) attributeValueRepository.getAttributeEntryAttributeValue(
                attributeValue.getAttributeEntryId(),
                SystemAttribute.Receiver.getValue());
        Boolean payer = (Boolean) attributeValueRepository.getAttributeEntryAttributeValue(
                attributeValue.getAttributeEntryId(),
                SystemAttribute.Payer.getValue());

        // Comparing the Boolean objects against true and false unboxes them only after the null
        // checks, so a missing value counts as false for receiver and as not-payer for payer.
        return receiver != null && receiver == true && (payer == null || payer == false);
    }

    /**
     * Does nothing when defaultSort is null or false. Otherwise it replaces the sort with a single
     * ascending key on Name, which assumes the data source is the DataSource built by
     * createDataSource.
     */
    private void setDefaultSort(Boolean defaultSort, IDataSource controlManagerDataSource)
            throws LibraryException
    {
        if (defaultSort != null && defaultSort == true)
        {
            List<SortSpecification> sortSpecifications = new ArrayList<SortSpecification>();

            ElementDescription elementDescription = new ElementDescription("Name");
            SortSpecification sort = new SortSpecification(elementDescription, SortDirection.Ascending);
            sortSpecifications.add(sort);

            DataSource dataSource = (DataSource)controlManagerDataSource;
            dataSource.setSortSpecification(sortSpecifications);
        }
    }
}
