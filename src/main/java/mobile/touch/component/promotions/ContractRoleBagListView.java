/*
 * Vertical panel that shows one combo box for each single role of a consumer promotion. Each combo
 * box lists party roles from the party contract role repository and is bound to that role's
 * PartyRoleId. addColumnCollection must be called before refresh, because building each combo box
 * reads the stored columns data for its columns and default filters. refresh takes the promotion
 * from the given data and rebuilds the list. The built controls are kept in _viewCollection so
 * that clear can drop their bindings. After the list is built, the parent view is hidden or shown
 * depending on whether any role was added.
 */
package mobile.touch.component.promotions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ColumnsData;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.ElementDescription;
import zallatia.common.FilterSpecification;
import zallatia.common.IControl;
import zallatia.common.IControlProperties;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.Panel;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.service.NeonBinaryService;

/**
 * Lista ról dla promocji.
 */
public class ContractRoleBagListView
        extends Panel
{
    /**
     * Resolved once, when the class loads, and used both to read primary keys and to identify the
     * data source of every combo box.
     */
    private static final Integer RepositoryId = Repository.PartyContractRoleRepository.getValue();

    private final Context _context;

    private ConsumerPromotion _promotion;
    private ColumnsData _columnsData;

    /**
     * Controls added by buildList; clear casts each one to IBindingSupport.
     */
    private List<IControl> _viewCollection = new ArrayList<IControl>();



    /**
     * Konstruktor.
     * @param context Kontekst.
     */
    public ContractRoleBagListView(Context context)
    {
        super(context);

        this._context = context;

        this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Dodanie kolekcji kolumn.
     * @param columsData Kolekcja kolumn.
     */
    public void addColumnCollection(ColumnsData columsData)
    {
        this._columnsData = columsData;
    }

    @Override
    public void clear()
    {
        // Every tracked control has its bindings cleared before the tracked list and the panel's
        // own children are emptied, so roles stay linked only to combo boxes that are still shown.
        int controlCount = this._viewCollection.size();

        for(int i = 0; i < controlCount; i++)
        {
            IControl iControl = this._viewCollection.get(i);
            IBindingSupport control = (IBindingSupport)iControl;
            control.clearBindings();
        }

        this._viewCollection.clear();

        super.clear();
    }

    /**
     * Builds the refresh parameters for one combo box: the promotion definition id and the role
     * definition id as field values, plus the current _promotion and the role's definition as
     * entity elements. It reads _promotion, which refresh sets, and needs a non-null role.
     */
    public EntityData createEntityData(Integer consumerPromotionId, ConsumerPromotionRole consumerPromotionRole)
            throws Exception
    {
        EntityData entityData = new EntityData();

        EntityField consumerPromotionEntityField = new EntityField(EntityType.ConsumerPromotion.getEntity(), "ConsumerPromotionDefinitionId");
        EntityField consumerPromotionRoleDefinitionEntityField = new EntityField(EntityType.ConsumerPromotionRoleDefinition.getEntity(), "ConsumerPromotionRoleDefinitionId");

        entityData.setValue(consumerPromotionEntityField, consumerPromotionId);
        entityData.setValue(consumerPromotionRoleDefinitionEntityField, consumerPromotionRole.getConsumerPromotionRoleDefinitionId());

        entityData.addEntityElement(EntityType.ConsumerPromotion.getEntity(), this._promotion);
        entityData.addEntityElement(EntityType.ConsumerPromotionRoleDefinition.getEntity(), consumerPromotionRole.getConsumerPromotionRoleDefinition());

        return entityData;
    }

    /**
     * Odświeżenie widoku.
     * @param entityData Parametry odświeżenia.
     */
    public void refresh(EntityData entityData)
            throws Exception
    {
        // The cast assumes the first entity is a ConsumerPromotion. A null promotion leads to an
        // empty list.
        this._promotion = (ConsumerPromotion)entityData.getFirstEntity();
        this.buildList();
    }

    protected IDataSource createDataSource()
            throws Exception
    {
        DataSource dataSource = null;

        // As shown, getRepositoryInfo returns a new object, and its primary keys are null when the
        // repository id is null.
        RepositoryInfo repositoryInfo = getRepositoryInfo(RepositoryId);

        if (repositoryInfo != null)
        {
            List<String> primaryKeys = repositoryInfo.getPrimaryKeys();
            RepositoryIdentity repositoryIdentity = new RepositoryIdentity(RepositoryId);

            dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance(), primaryKeys);
        }

        return dataSource;
    }

    private void buildList()
            throws Exception
    {
        // A null promotion gives a null map, so no combo box is created and the parent's
        // visibility is then decided by the no-role branch.
        Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> singleConsumerPromotionRoles =
                this._promotion == null ? null : this._promotion.getSingleConsumerPromotionRoles();

        int elementIndex = 0;

        boolean isAnyRole = false;

        // Clearing first removes and unbinds the controls from any previous refresh, so repeated
        // refreshes do not stack duplicate combo boxes.
        this.clear();
        Integer consumerPromotionId = this._promotion == null ? null : this._promotion.getConsumerPromotionDefinitionId();

        if(singleConsumerPromotionRoles != null)
            for (ConsumerPromotionRole singleConsumerPromotionRole : singleConsumerPromotionRoles.values())
            {
                // Null map values are skipped, and a skipped value does not take up a layout
                // index.
                if(singleConsumerPromotionRole != null)
                {
                    IControl control = this.createChoiceControl(consumerPromotionId, singleConsumerPromotionRole);

                    // elementIndex places each combo box in the order the map's values are
                    // iterated.
                    ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(elementIndex, null);

                    this.addControl(control, controlLayoutInfo);
                    this._viewCollection.add(control);

                    ++elementIndex;

                    if (!isAnyRole)
                    {
                        isAnyRole = true;
                    }
                }
            }

        // The parent is hidden when no role was added and this list is its only child. When roles
        // exist, it is shown again.
        if(!isAnyRole)
        {
            // Assumes the parent is a ViewGroup. Example: a parent with only this list as child
            // becomes GONE, and a parent with three children stays VISIBLE.
            ViewGroup rootView = ((ViewGroup)(this.getParent()));

            if(rootView != null)
            {
                // Hide the parent when this list is its only child.
                int visibility = rootView.getChildCount() == 1 ? View.GONE : View.VISIBLE;
                rootView.setVisibility(visibility);
            }
        }
        else if(this.getParent() != null)
        {
            ((ViewGroup)(this.getParent())).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Links the named role field to the named combo box property and registers the binding on the
     * control, which lets clear remove it later.
     */
    private void createBinding(ConsumerPromotionRole consumerPromotionRole, ComboBox control, String entityFieldMapping, String controlMapping)
            throws Exception
    {
        Binding binding;
        binding = new Binding(consumerPromotionRole, control, entityFieldMapping , controlMapping);

        control.addBinding(binding);
    }

    /**
     * Configures one combo box for a role. Its label is the role type name, values come from
     * PartyRoleId with Name shown, and it is enabled only when getCanEdit is 1. Rows come from the
     * repository data source, and the stored PartyRoleId is preselected when rows exist.
     */
    private IControl createChoiceControl(Integer consumerPromotionId, ConsumerPromotionRole consumerPromotionRole)
            throws Exception
    {
        String labelText = consumerPromotionRole.getConsumerPromotionRoleDefinition().getConsumerPromotionRoleType().getName();
        Integer selectedValue = consumerPromotionRole.getPartyRoleId();

        ComboBox comboBox = new ComboBox(this._context);

        ComboBoxManager comboBoxManager = comboBox.getManager();

        IControlProperties controlProperties = new ControlPropertiesProvider();
        comboBoxManager.setMinItemsCount(controlProperties.getMinItemCountForQuickSearchDisplay());

        comboBoxManager.addColumnCollection(this._columnsData);

        comboBoxManager.setBinaryService(new NeonBinaryService());
        comboBoxManager.setListType(ComboBoxContentFactory.ListType.MultiRowList);
        comboBoxManager.setChoiceInDialog(false);
        comboBox.setDialogMode(true);

        comboBox.setEnabled(consumerPromotionRole.getCanEdit() == 1);
        comboBox.setLabelText(labelText);

        comboBoxManager.setValueMapping("PartyRoleId");
        comboBoxManager.setColumnMapping("Name");

        comboBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        IDataSource dataSource = this.createDataSource();

        if (dataSource != null)
        {
            // _columnsData must already be set through addColumnCollection. Each of its filter
            // specifications becomes a default filter on the data source, built from its mapping,
            // operation and value.
            int filterCount = this._columnsData.getFilterSpecification().size();
            for (int i = 0; i < filterCount; i++)
            {
                FilterSpecification filterSpecification = this._columnsData.getFilterSpecification().get(i);
                DataSource s = (DataSource) dataSource;
                s.addDefaultFilter
                        (
                                filterSpecification.getElementDescription().getMapping(),
                                filterSpecification.getFilterOperation(),
                                filterSpecification.getFilterValue()
                        );
            }
            comboBoxManager.setDataSource(dataSource);
        }

        EntityData entityData = this.createEntityData(consumerPromotionId, consumerPromotionRole);
        // The manager is refreshed with this role's parameters before the row count is read below.
        comboBoxManager.refresh(entityData);

        // Example: with zero rows, the role's PartyRoleId is set to null and the combo box is
        // disabled even when getCanEdit was 1. With at least one row, the stored id is selected.
        boolean canSelectAnything = dataSource != null && (dataSource.getCount() > 0);

        if(canSelectAnything)
        {
            comboBox.setSelectedValue(selectedValue);
        }
        else
        {
            consumerPromotionRole.setPartyRoleId(null);
            comboBox.setEnabled(false);
        }

        // The binding is added last, after the initial selection has been set or the role's id
        // cleared.
        createBinding(consumerPromotionRole, comboBox, "PartyRoleId", "SelectedValue");

        return comboBox;
    }

    /**
     * Pobranie informacji o repozytorium.
     */
    private RepositoryInfo getRepositoryInfo(Integer repositoryId)
            throws Exception
    {
        List<String> primaryKeys = null;

        // A null id skips the key lookup, and the returned info then carries null primary keys.
        if (repositoryId != null)
        {
            RepositoryKeyLoadRepository repository = new RepositoryKeyLoadRepository();
            RepositoryKeyLoadParameter parameter = new RepositoryKeyLoadParameter(repositoryId);

            primaryKeys = repository.load(parameter);
        }

        return new RepositoryInfo(repositoryId, false, primaryKeys);
    }

    /**
     * Ustawia sortowanie wg nazwy.
     */
    private void setDefaultSort(Boolean setDefaultSort, IDataSource dataSource)
            throws LibraryException
    {
        // Sorting ascending by Name happens only when the flag is true; null counts as false.
        if (setDefaultSort != null && setDefaultSort)
        {
            List<SortSpecification> sortSpecifications = new ArrayList<SortSpecification>();

            ElementDescription description = new ElementDescription("Name");
            SortSpecification sortSpecification = new SortSpecification(description, SortDirection.Ascending);

            sortSpecifications.add(sortSpecification);

            ((DataSource)dataSource).setSortSpecification(sortSpecifications);
        }
    }
}
