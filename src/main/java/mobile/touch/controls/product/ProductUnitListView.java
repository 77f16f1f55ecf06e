/*
 * Builds a vertical stack of sections for one product within a product scope type, one section per
 * unit marker the scope type returns for that product. refresh reads the scope type and product id
 * from the given entity data and throws when no scope type is known, then rebuilds every section
 * from scratch. Each section is a title plus a panel holding a check box bound to the marker's
 * IsMarkerOn and a single- or multi-choice combo box bound to its UnitMarkerAssignmentList. The
 * combo box loads its items from a fresh data source over one fixed repository, refreshed with the
 * marker definition id and the current product id. When default sorting is switched on before
 * refresh, the items are sorted by Name.
 */
package mobile.touch.controls.product;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.ElementDescription;
import zallatia.common.IControl;
import zallatia.common.IControlProperties;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.ComboBoxMulti;
import zallatia.controls.combobox.IComboBox;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScopeObjectUnitMarker;
import mobile.touch.domain.entity.productscope.ProductScopeType;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.service.NeonBinaryService;

public class ProductUnitListView extends Panel
{

    private static final String EnableRedefinitionMessage = Dictionary.getInstance().translate(
	    "3b4c60e6-5504-43ea-bd76-9341342f17f1", "Włącz redefinicję", ContextType.UserMessage);

    private static final String NoProductScopeTypeEntityFoundErrorMessage = Dictionary.getInstance().translate(
	    "caf7420f-e761-403c-a069-c8aaa73ae801", "Nie znaleziono encji typ zakresu.", ContextType.UserMessage);

    private static final Entity ProductEntity = EntityType.Product.getEntity();
    private static final Entity ProductScopeTypeEntity = EntityType.ProductScopeType.getEntity();
    /**
     * Repository that feeds every section's unit combo box; its primary keys are loaded again for
     * each combo box in getRepositoryInfo.
     */
    private static final int RepositoryId = Repository.ProductUnitInMarkerListRepository.getValue();
    private static final String UnitsMessage = Dictionary.getInstance().translate(
	    "b5793685-1421-472a-a273-0731c086e59d", "Jednostki", ContextType.UserMessage);

    private Context _context;
    /**
     * Read while the combo boxes are built, so a change takes effect only on the next refresh.
     */
    private boolean _defaultSortEnabled = false;
    /**
     * Holds the markers the current sections were built from; collectRequiredData clears and
     * refills it on every refresh.
     */
    private List<ProductScopeObjectUnitMarker> _objectstUnitsList = new ArrayList<ProductScopeObjectUnitMarker>();
    /**
     * Both fields are overwritten by any refresh with non-null data; with null data they keep the
     * values from the previous refresh.
     */
    private Integer _productId = null;
    private ProductScopeType _scopeType = null;
    
    public ProductUnitListView(Context context)
    {
	super(context);

	initialize(context);
    }

    /**
     * Builds the filter passed to each combo box manager's refresh: the definition id under
     * UnitMarkerDefinitionId and the current _productId under ProductId, so collectRequiredData
     * must have run first.
     */
    public EntityData createEntityData(Integer unitMarkerDefinitionId)
    {
	EntityData entityData = new EntityData();
	Entity unitMarkerDefinitionEntity = EntityType.UnitMarkerDefinition.getEntity();
	EntityField unitMarkerDefinitionIdField = new EntityField(unitMarkerDefinitionEntity,
		"UnitMarkerDefinitionId");
	entityData.setValue(unitMarkerDefinitionIdField, unitMarkerDefinitionId);

	Entity productEntity = EntityType.Product.getEntity();
	EntityField productIdField = new EntityField(productEntity, "ProductId");
	entityData.setValue(productIdField, _productId);

	return entityData;
    }

    public boolean isDefaultSortEnabled()
    {
	return _defaultSortEnabled;
    }

    public void setDefaultSortEnabled(boolean defaultSortEnabled)
    {
	_defaultSortEnabled = defaultSortEnabled;
    }

    public void refresh(EntityData data) throws Exception
    {
	collectRequiredData(data);
	// With null data the scope type from an earlier refresh still counts, so the exception comes
	// only when no scope type was ever read; the marker list is empty then and buildList clears
	// the sections.
	if (_scopeType == null)
	    throw new LibraryException(NoProductScopeTypeEntityFoundErrorMessage);

	buildList();
    }

    /**
     * The callback is ignored; nothing in this view stores or calls it.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
    {
    }

    /**
     * Every call creates a new data source, so each combo box gets its own instance built from the
     * repository id and primary keys returned by getRepositoryInfo.
     */
    protected IDataSource createDataSource() throws Exception
    {
	DataSource result = null;
	RepositoryInfo repositoryInfo = getRepositoryInfo(RepositoryId);
	if (repositoryInfo != null)
	{
	    int repositoryId = repositoryInfo.getRepositoryId();
	    List<String> primaryKeys = repositoryInfo.getPrimaryKeys();
	    RepositoryIdentity identity = new RepositoryIdentity(repositoryId);
	    result = new DataSource(identity, 0, DataSourceProvider.getInstance(), primaryKeys);
	}

	return result;
    }

    private void buildList() throws Exception
    {
	// With no markers, sections from an earlier refresh are removed and the parent's visibility
	// changes. It is hidden when this view is its only child, otherwise shown. With markers the
	// parent is shown again.
	if (_objectstUnitsList.isEmpty())
	{
	    this.clear();
	    int visibility = View.VISIBLE;
	    ViewGroup parent = (ViewGroup) getParent();
	    if (parent != null)
	    {
		// Example: a parent holding only this view gets GONE; a parent with a header and this
		// view, two children, is set VISIBLE.
		if (parent.getChildCount() == 1)
		    visibility = View.GONE;

		parent.setVisibility(visibility);
	    }
	}
	else
	{
	    ViewGroup parent = (ViewGroup) getParent();
	    if (parent != null)
		parent.setVisibility(View.VISIBLE);

	    this.clear();

	    // Sections are appended in list order, each adding a title label and then its panel as
	    // direct children of this view.
	    Iterator<ProductScopeObjectUnitMarker> objectstUnitsIterator = _objectstUnitsList.iterator();
	    while (objectstUnitsIterator.hasNext())
	    {
		ProductScopeObjectUnitMarker objectUnit = objectstUnitsIterator.next();
		buildSection(objectUnit);
	    }
	}
    }

    /**
     * Adds two children per marker: a white title with the definition name, and a vertical panel
     * with the check box first and the combo box second.
     */
    private void buildSection(ProductScopeObjectUnitMarker objectUnit) throws Exception
    {
	String unitMarkerDefinitionName = objectUnit.getUnitMarkerDefinitionName();

	Label sectionTitle = createSectionTitle(unitMarkerDefinitionName);

	Panel sectionPanel = createSectionPanel();
	IControl view = createCheckBoxControl(EnableRedefinitionMessage, objectUnit);

	ControlLayoutInfo chechBoxControlLayoutInfo = new ControlLayoutInfo(0, null);
	sectionPanel.addControl(view, chechBoxControlLayoutInfo);
	view = createChoiceControl(UnitsMessage, objectUnit);

	ControlLayoutInfo choiceControlLayoutInfo = new ControlLayoutInfo(1, null);

	sectionPanel.addControl(view, choiceControlLayoutInfo);

	addView(sectionTitle);
	addView(sectionPanel);
    }

    private void collectRequiredData(EntityData data) throws Exception
    {
	// Cleared before anything else, so no marker from an earlier refresh survives, even when data
	// is null or lacks a scope type or product id.
	_objectstUnitsList.clear();
	if (data != null)
	{
	    _scopeType = (ProductScopeType) data.getFirstElement(ProductScopeTypeEntity);
	    _productId = (Integer) data.getValue(ProductEntity, "ProductId");
	    if (_scopeType != null && _productId != null)
	    {
		// A null result leaves the list empty, which makes buildList clear the sections and adjust
		// the parent's visibility.
		List<ProductScopeObjectUnitMarker> objects = _scopeType.getProductScopeObjectUnitMarker(_productId);
		if (objects != null)
		    _objectstUnitsList.addAll(objects);
	    }
	}
    }

    private IControl createCheckBoxControl(String name, ProductScopeObjectUnitMarker entity) throws Exception
    {
	CheckBox result = new CheckBox(_context);
	result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	result.setLabelText(name);
	result.setStyle(CheckBoxStyle.Light);

	// Links the marker's IsMarkerOn property to the check box's IsChecked property, so the check
	// state reflects the marker.
	Binding binding = new Binding(entity, result, "IsMarkerOn", "IsChecked");
	result.addBinding(binding);
	return result;
    }

    private IControl createChoiceControl(String name, ProductScopeObjectUnitMarker entity) throws Exception
    {
	// The multiplicity id must not be null, or the equals call below throws NullPointerException.
	Integer relationshipMultiplicityId = entity.getRelationshipMultiplicityId();
	// multiplicity 4 means a single choice
	boolean isMultiChoice = !relationshipMultiplicityId.equals(4);

	// Example: id 4 builds a ComboBox; any other id, such as 2, builds a ComboBoxMulti.
	IComboBox result = null;
	if (isMultiChoice)
	    result = new ComboBoxMulti(_context);
	else
	    result = new ComboBox(_context);

	ComboBoxManager manager = result.getManager();
	manager.setBinaryService(new NeonBinaryService());
	manager.setListType(ComboBoxContentFactory.ListType.List);
	manager.setChoiceInDialog(true);

	IControlProperties properties = new ControlPropertiesProvider();
	// The minimum item count for quick search display comes from the shared control properties
	// provider.
	int minItemCount = properties.getMinItemCountForQuickSearchDisplay();
	manager.setMinItemsCount(minItemCount);

	result.setDialogMode(true);
	result.setLabelText(name);
	// Items are identified by UnitAssignmentId and shown by Name, the same column setDefaultSort
	// orders on.
	manager.setValueMapping("UnitAssignmentId");
	manager.setColumnMapping("Name");
	
	((View) result).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

	// The sort is attached to the data source before the manager receives it, and both happen
	// before the manager is refreshed with the filter below.
	IDataSource dataSource = createDataSource();
	if (dataSource != null)
	{
	    setDefaultSort(this._defaultSortEnabled, dataSource);
	    manager.setDataSource(dataSource);
	}
	
	Integer unitMarkerDefinitionId = entity.getUnitMarkerDefinitionId();
	EntityData entityData = createEntityData(unitMarkerDefinitionId);
	// Loads this marker's items through the filter built from its definition id and the current
	// product id.
	manager.refresh(entityData);

	String projectAssignmentList = "UnitMarkerAssignmentList";
	// Links the marker's UnitMarkerAssignmentList to the box's SelectedObjectList; the cast below
	// requires both box types to implement IBindingSupport.
	Binding binding =
		new Binding(entity, result, projectAssignmentList, "SelectedObjectList");
	((IBindingSupport) result).addBinding(binding);

	return result;
    }

    private Panel createSectionPanel()
    {
	Panel result = new Panel(_context);
	result.setOrientation(LinearLayout.VERTICAL);
	Drawable drawable = BackgroundFactory.createBackgroundDrawable(_context, BackgroundStyle.Address, 0);
	result.setBackground(drawable);
	return result;
    }

    private Label createSectionTitle(String sectionName) throws Exception
    {
	Label result = new Label(_context);
	result.setTextValue(sectionName);
	result.setTextColor(Color.WHITE);
	return result;
    }

    /**
     * Loads the repository's primary key names; with a null id nothing is loaded and the keys stay
     * null. A new RepositoryInfo is returned on every call, never null.
     */
    private RepositoryInfo getRepositoryInfo(Integer repositoryId) throws Exception
    {
	List<String> primaryKeys = null;
	if (repositoryId != null)
	{
	    RepositoryKeyLoadRepository repositoryKeyLoadRepository = new RepositoryKeyLoadRepository();
	    RepositoryKeyLoadParameter repositoryKeyLoadParameter = new RepositoryKeyLoadParameter(repositoryId);
	    primaryKeys = repositoryKeyLoadRepository.load(repositoryKeyLoadParameter);
	}
	RepositoryInfo repositoryInfo = new RepositoryInfo(repositoryId, false, primaryKeys);
	return repositoryInfo;
    }
    
    private void initialize(Context context)
    {
	// Kept to build the child controls on every rebuild.
	this._context = context;
	this.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Null counts as disabled. When enabled, the data source's sort is set to one ascending sort
     * on Name; otherwise it is left untouched. The cast relies on createDataSource building a
     * DataSource.
     */
    private void setDefaultSort(Boolean defaultSortEnabled, IDataSource dataSource) throws LibraryException
    {
	if (defaultSortEnabled != null && defaultSortEnabled)
	{
	    List<SortSpecification> sortSpecification = new ArrayList<SortSpecification>();
	    ElementDescription elementDescription = new ElementDescription("Name");
	    SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
	    sortSpecification.add(defaultSortSpecification);
	    ((DataSource) dataSource).setSortSpecification(sortSpecification);
	}
    }

}
