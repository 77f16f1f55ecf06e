/*
 * Shows one required combo box per party summary of a document, so the user can pick the party
 * role for each document role. refresh takes the document from the entity data and calls
 * buildList, which clears the panel and rebuilds it. When there are no summaries, the parent is
 * hidden only if this panel is its only child. Each combo box loads its choices from the party
 * document role repository, filtered by the column data's filter specifications and optionally
 * sorted by Name. Its selected value is bound back to the summary's PartyRoleId, and an optional
 * callback can adjust each combo box after its list is refreshed.
 */
package mobile.touch.controls.document;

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
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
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
import java.util.List;

import mobile.touch.component.extension.ICreatePartySummaryListItem;
import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentPartySummary;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.service.NeonBinaryService;

public class DocumentPartySummaryListView extends Panel
{
	/**
	 * Repository that every combo box created here reads its choices from.
	 */
	private static final Integer RepositoryId = Repository.PartyDocumentRole.getValue();
	
	private Context _context;
	/**
	 * Column layout and default filters shared by every combo box; addColumnCollection must be
	 * called before refresh, because createChoiceControl reads its filter specifications.
	 */
	private ColumnsData _columnsData;
	private boolean _defaultSortEnabled;
	private Document _document;
	/**
	 * Optional hook, called once per created combo box with its manager and context data.
	 */
	private ICreatePartySummaryListItem _onCreateItem;

	public DocumentPartySummaryListView(Context context)
	{
		super(context);
		this.initialize(context);
	}
	
	public void addColumnCollection(ColumnsData columnsData)
	{
		_columnsData = columnsData;
	}
	
	public ColumnsData getColumnsData()
	{
		return _columnsData;
	}
	
	public boolean isDefaultSortEnabled() 
	{
    	return _defaultSortEnabled;
    }
	
	public void setDefaultSortEnabled(boolean defaultSortEnabled) 
	{
    	this._defaultSortEnabled = defaultSortEnabled;
    }
	
	/**
	 * Looks for the document under four entity types in a fixed order, BasicDocument,
	 * AvailabilityCheckDocument, SettlementDocument and then Document, and takes the first element
	 * of the first type present. For example, data holding both a SettlementDocument and a
	 * Document uses the SettlementDocument.
	 */
	public void refresh(EntityData entityData) throws Exception
	{	    
		Entity entity = EntityType.BasicDocument.getEntity();
		
		if (entityData.entityCollectionContainKey(entity))
		{
			_document = (Document)entityData.getFirstElement(entity);
		}
		else
		{
			entity = EntityType.AvailabilityCheckDocument.getEntity();
			
			if (entityData.entityCollectionContainKey(entity))
			{
				_document = (Document)entityData.getFirstElement(entity);
			}
			else
			{
				entity = EntityType.SettlementDocument.getEntity();
				
				if (entityData.entityCollectionContainKey(entity))
				{
					_document = (Document)entityData.getFirstElement(entity);
				}
				else
				{
					entity = EntityType.Document.getEntity();
					
					if (entityData.entityCollectionContainKey(entity))
					{
						_document = (Document)entityData.getFirstElement(entity);
					}
				}
			}
		}
		
		this.buildList();
	}
	
	public void setOnCreateItem(ICreatePartySummaryListItem onCreateItem)
	{
		_onCreateItem = onCreateItem;
	}
	
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
		// server rules checks are not implemented for this type of control.
	} 
	
	protected IDataSource createDataSource() throws Exception
	{
		DataSource result = null;
		
		RepositoryInfo repositoryInfo = this.getRepositoryInfo(RepositoryId);

		if (repositoryInfo != null)
		{
			int repositoryId = repositoryInfo.getRepositoryId();
			List<String> primaryKeys = repositoryInfo.getPrimaryKeys();

			RepositoryIdentity repositoryIdentity = new RepositoryIdentity(repositoryId);
			
			result = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance(), primaryKeys);	
		}
		
		return result;
	}
	
	private void buildList() throws Exception
	{		
		// A missing document and an empty summary list are both handled by the empty branch below.
		List<DocumentPartySummary> documentPartySummaries = _document == null ? null : _document.getDocumentPartySummaryList();
		
		if ((documentPartySummaries == null) || (documentPartySummaries.isEmpty()))
		{
			this.clear();
			ViewGroup parent = (ViewGroup)this.getParent();
			int visibility = View.VISIBLE;
			
	    	// The parent is hidden only when this panel is its sole child: a parent that also
	    	// holds a header has a child count of 2 and stays visible, because visibility keeps
	    	// its VISIBLE default.
	    	if (parent != null)
	    	{
	    		if(parent.getChildCount() == 1)
	    		{
	    			visibility = View.GONE;    			
	    		}
	    		    	
	    		parent.setVisibility(visibility);
	    	}
		}
		else
		{
			// The parent may have been hidden by an earlier empty refresh, so it is made visible
			// again before rows are added.
			ViewGroup parent = (ViewGroup)this.getParent();
			
			if (parent != null)
			{
				parent.setVisibility(View.VISIBLE);
			}
			
			this.clear();		
			int controlsCount = 0;
			
			Integer documentDefinitionId = _document.getDocumentDefinitionId();
	
			for (DocumentPartySummary documentPartySummary : documentPartySummaries)
			{
				IControl choiceControl = this.createChoiceControl(documentDefinitionId, documentPartySummary);
				
				// Rows are placed by position: the first summary gets index 0, the next 1, and so
				// on, in list order.
				ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(controlsCount, null);
	
				this.addControl(choiceControl, controlLayoutInfo);
				
				controlsCount++;
			}
		}
	}

	private void createBinding(DocumentPartySummary documentPartySummary, ComboBox comboBox, String entityMapping, String controlMapping) throws Exception
	{
		Binding binding = new Binding(documentPartySummary, comboBox, entityMapping, controlMapping);
		comboBox.addBinding(binding);
	}
	
	/**
	 * Builds one combo box for a summary, labelled with the summary's role type name. It refreshes
	 * the list, runs the optional callback, selects the summary's current PartyRoleId and then
	 * binds that field to SelectedValue. The selection is set after the callback, so any changes
	 * the callback makes to the manager are in place before the value is chosen.
	 */
	private IControl createChoiceControl(Integer documentDefinitionId, DocumentPartySummary documentPartySummary) throws Exception
	{
		String label = documentPartySummary.getDocumentRoleTypeName();
		Integer partyRoleTypeId = documentPartySummary.getPartyRoleId();
		
		ComboBox comboBox = new ComboBox(_context);
		
		ComboBoxManager comboBoxManager = comboBox.getManager();
		IControlProperties iControlProperties = new ControlPropertiesProvider();
		// Quick search appears only when the list holds at least the configured minimum number of
		// items.
		comboBoxManager.setMinItemsCount(iControlProperties.getMinItemCountForQuickSearchDisplay());
		comboBoxManager.addColumnCollection(_columnsData);
		comboBoxManager.setBinaryService(new NeonBinaryService());
		comboBoxManager.setListType(ComboBoxContentFactory.ListType.MultiRowList);
		comboBoxManager.setChoiceInDialog(false);
		
		comboBox.setRequired(true);
		comboBox.setDialogMode(true);
		comboBox.setLabelText(label);
		
		// Items are identified by their PartyRoleId and shown by their Name.
		comboBoxManager.setValueMapping("PartyRoleId");
		comboBoxManager.setColumnMapping("Name");
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		comboBox.setLayoutParams(layoutParams);
		
		IDataSource dataSource = this.createDataSource();
		
		if (dataSource != null)
		{
			// The sort is applied before the default filters and before the data source is given
			// to the manager.
			this.setDefaultSort(_defaultSortEnabled, dataSource);
			
			int filterCount = _columnsData.getFilterSpecification().size();		
			
			// Each filter specification from the column data becomes a default filter on this
			// combo box's data source, using its element mapping, operation and value.
			for(int i = 0; i < filterCount; i++)
			{
				FilterSpecification filterSpecification = _columnsData.getFilterSpecification().get(i);
				
			    ((DataSource)dataSource).addDefaultFilter
				( 
					filterSpecification.getElementDescription().getMapping(), 
					filterSpecification.getFilterOperation(), 
					filterSpecification.getFilterValue()
				);
			}
			
			comboBoxManager.setDataSource(dataSource);
		}
		
		// Context for this row: the document definition id, the summary's role type id and the
		// document itself. It is passed both to the list refresh and to the callback.
		EntityData entityData = createEntityData(documentDefinitionId, documentPartySummary);

		comboBoxManager.refresh(entityData);
		
		if (_onCreateItem != null)
		{
			_onCreateItem.onItemCreate(comboBoxManager, entityData);
		}
		
		comboBox.setSelectedValue(partyRoleTypeId);
		
		this.createBinding(documentPartySummary, comboBox, "PartyRoleId", "SelectedValue");	
		
		return comboBox;
	}	
	
	/**
	 * Builds a fresh EntityData for each row, so values set for one summary do not leak into
	 * another.
	 */
	private EntityData createEntityData(Integer documentDefinitionId, DocumentPartySummary value)
	{
		EntityData entityData = new EntityData();
		
		Entity documentEntity = EntityType.Document.getEntity();
		
		EntityField documentDefinitionIdField = new EntityField(documentEntity, "DocumentDefinitionId");
		Entity documentRoleTypeEntity = EntityType.DocumentRoleType.getEntity();
		EntityField documentRoleTypeField = new EntityField(documentRoleTypeEntity, "DocumentRoleTypeId");
		
		Integer documentRoleTypeId = value.getDocumentRoleTypeId();
		
		entityData.setValue(documentDefinitionIdField, documentDefinitionId);
		
		entityData.setValue(documentRoleTypeField, documentRoleTypeId);
		
		entityData.addEntityElement(documentEntity, _document);
				
		return entityData;
	}
	
	/**
	 * Loads the primary key names for the repository; with a null id the keys stay null. It always
	 * returns a new RepositoryInfo, never null.
	 */
	private RepositoryInfo getRepositoryInfo(Integer repositoryId) throws Exception
	{
		List<String> primaryKeys = null;

		if (repositoryId != null)
		{
			RepositoryKeyLoadRepository repository = new RepositoryKeyLoadRepository();
			RepositoryKeyLoadParameter repositoryKeyLoadParameter = new RepositoryKeyLoadParameter(repositoryId);
			primaryKeys = repository.load(repositoryKeyLoadParameter);
		}

		RepositoryInfo repositoryInfo = new RepositoryInfo(repositoryId, false, primaryKeys);

		return repositoryInfo;
	}
	
	private void initialize(Context context)
	{
		this._context = context;
		this.setOrientation(VERTICAL);
	}
	
	/**
	 * When enabled, replaces the data source's sort with a single ascending sort on Name; when
	 * disabled, the data source's own sort is left untouched. The boxed Boolean parameter accepts
	 * the primitive field and treats null as disabled.
	 */
	private void setDefaultSort(Boolean defaultSortEnabled, IDataSource dataSource) throws LibraryException
	{
		if(defaultSortEnabled != null && defaultSortEnabled)
		{
			List<SortSpecification> sortSpecification = new ArrayList<SortSpecification>();
			ElementDescription elementDescription = new ElementDescription("Name");
			SortSpecification defaultSortSpecification = new SortSpecification(elementDescription, SortDirection.Ascending);
			sortSpecification.add(defaultSortSpecification);
		
			((DataSource)dataSource).setSortSpecification(sortSpecification);
		}
	}
}
