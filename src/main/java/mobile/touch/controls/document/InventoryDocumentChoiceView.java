/*
 * Builds a panel of required inventory choice combo boxes for a Document, grouped into titled
 * sections by inventory action type. refresh clears the collected slots, then collectRequiredData
 * reads the document's definition and checks up to four inventory slots: main, value, related and
 * related value. A slot is added only when its inventory type exists and requires an inventory
 * instance, and adding it also writes that type's details onto the document. refresh throws when
 * the data holds no Document; otherwise buildList creates one section per action type, ordered by
 * descending action type value. Each combo box lists inventories of its type and is bound to the
 * document field named for its slot.
 */
package mobile.touch.controls.document;

import android.content.Context;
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
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxContentFactory;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.repository.document.inventory.InventoryRepository;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryKeyLoadParameter;
import neon.core.repository.RepositoryKeyLoadRepository;
import neon.core.service.NeonBinaryService;

public class InventoryDocumentChoiceView extends Panel
{
	/**
	 * These three indexes give the layout of each slot array stored by addType: inventory type,
	 * selected inventory id and the document field mapping.
	 */
	private static final int InventoryTypeIndex = 0;
	private static final int SelectedInventoryIdIndex = 1;
	private static final int DocumentFieldMappingIndex = 2;
	
	private static final int InventoryEntityId = EntityType.Inventory.getValue();
	/**
	 * Translated user message used by refresh when no Document element is found.
	 */
	private static final String NoDocumentEntityFoundErrorMessage = Dictionary.getInstance().translate
	(
		"544fd2a5-a223-4884-a57b-89cd8438e600", 
		"Nie znaleziono encji dokumentu.",
		ContextType.UserMessage
	);
	private static final Integer RepositoryId = Repository.InventoryInstanceChoiceListRepository.getValue();
	
	private Context _context;
	private boolean _defaultSortEnabled;
	private Document _document;
	/**
	 * Slots grouped by action type. The TreeMap uses the descending comparator, so iteration
	 * starts at the highest action type value. The static comparator is initialised before any
	 * instance, so it is ready when this field is built.
	 */
	private Map<InventoryDocumentActionType, List<Object[]>> _inventoryTypes = new TreeMap<InventoryDocumentActionType, List<Object[]>>
	(
		_decInventoryActionTypeComparator
	);
	
	public InventoryDocumentChoiceView(Context context)
	{
		super(context);
		this.initialize(context);
	}
	
	public boolean isDefaultSortEnabled() 
	{
    	return _defaultSortEnabled;
    }
	
	public void setDefaultSortEnabled(boolean defaultSortEnabled) 
	{
    	this._defaultSortEnabled = defaultSortEnabled;
    }
	
	public void refresh(EntityData entityData) throws Exception
	{	    
		// Clearing first keeps slots from an earlier refresh out of the rebuilt list.
		_inventoryTypes.clear();
		this.collectRequiredData(entityData); 
		
		if (_document == null)
		{
			throw new LibraryException(NoDocumentEntityFoundErrorMessage);
		}
		
		this.buildList();
	}
	
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
		// server rules checks are not implemented for this type of control.
	} 
	
	/**
	 * Orders action types by their integer value in reverse. For example, values 1 and 2 give
	 * 2.compareTo(1) = 1, so type 1 sorts after type 2.
	 */
	private static final Comparator<InventoryDocumentActionType> _decInventoryActionTypeComparator =
		new Comparator<InventoryDocumentActionType>()
		{
			@Override
			public int compare(InventoryDocumentActionType first, InventoryDocumentActionType second)
			{
				Integer firstTypeId = first.getValue();
				Integer secondTypeId = second.getValue();
				
				Integer result = secondTypeId.compareTo(firstTypeId);
				
				return result;
			}
		};
    
	/**
	 * Appends a slot to its action type's list, creating the list on first use. Slots that share
	 * an action type stay in call order, which is main, value, related and then related value.
	 */
	private void addType(
		InventoryDocumentActionType inventoryActionType,
		InventoryType inventoryType,
		Integer selectedInventory,
		String documentFieldMapping)
	{
		List<Object[]> elementsList = _inventoryTypes.get(inventoryActionType);
		
		if (elementsList == null)
		{
			elementsList = new ArrayList<Object[]>();
			_inventoryTypes.put(inventoryActionType, elementsList);
		}
		
		Object[] element = new Object[] { inventoryType, selectedInventory, documentFieldMapping };
		
		elementsList.add(element);
	}
	
	private void buildList() throws Exception
	{
		if (_inventoryTypes.isEmpty())
		{
			this.clear();
			ViewGroup parent = (ViewGroup)this.getParent();
			int visibility = View.VISIBLE;
			
	    	// The parent is hidden only when this panel is its sole child; otherwise it stays
	    	// visible.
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
			// The parent may have been hidden by an earlier refresh with no slots, so it is made
			// visible again here.
			ViewGroup parent = (ViewGroup)this.getParent();
			
			if (parent != null)
			{
				parent.setVisibility(View.VISIBLE);
			}
			
			this.clear();		
			
			Iterator<Map.Entry<InventoryDocumentActionType, List<Object[]>>> sectionIterator = 
				_inventoryTypes.entrySet().iterator();
			
			while (sectionIterator.hasNext())
			{
				Map.Entry<InventoryDocumentActionType, List<Object[]>> section = sectionIterator.next();
				
				InventoryDocumentActionType action = section.getKey();
				List<Object[]> sectionElements = section.getValue();
				
				this.buildSection(action, sectionElements);
			}
		}
	}
	
	/**
	 * Builds every combo box into a new section panel, then adds the title and then the panel, so
	 * the title sits above its controls. The control index restarts at 0 for each section.
	 */
	private void buildSection(InventoryDocumentActionType action, List<Object[]> sectionElements) throws Exception
	{
		String sectionName = InventoryRepository.inventoryActionToSectionName(action);			
		Label sectionTitle = this.createSectionTitle(sectionName);
		Panel sectionPanel = this.createSectionPanel();
		
		int controlsCount = 0;
		
		for (Object[] sectionElement : sectionElements)
		{			
			this.buildSectionElement(controlsCount++, sectionPanel, sectionElement);
		}
		
		this.addView(sectionTitle);
		this.addView(sectionPanel);
	}
	
	private void buildSectionElement(int index, Panel sectionPanel, Object[] sectionElement) throws Exception
	{
		// Only the type and the field mapping are read here; the combo box takes its current value
		// through the binding.
		InventoryType inventoryType = (InventoryType)sectionElement[InventoryTypeIndex];	
		String documentFieldMapping = (String)sectionElement[DocumentFieldMappingIndex];
		
		IControl choiceControl = this.createChoiceControl(inventoryType, documentFieldMapping);
		
		ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(index, null);

		sectionPanel.addControl(choiceControl, controlLayoutInfo);
	}
	
	/**
	 * Reads the first Document element; if there is none, the method returns without adding any
	 * slot and refresh then throws. Each slot whose type exists and requires an instance gets its
	 * type and the Inventory entity id stored on the document, along with a detail level, a value
	 * state load or a related action type depending on the slot.
	 */
	private void collectRequiredData(EntityData entityData) throws Exception
	{
		Entity documentEntity = EntityType.Document.getEntity();
		_document = (Document)entityData.getFirstElement(documentEntity);
		
		if (_document != null)
		{
			// The definition is dereferenced without a null check, so any document reaching this
			// point is expected to have one.
			DocumentDefinition definition = _document.getDocumentDefinition();
			
			// The related definition ids are read here but resolved later, after the main and
			// value slots have been added.
			Integer relatedDocumentDefinitionId = definition.getRelatedInventoryDocumentTypeId();
			Integer relatedValueDocumentDefinitionId = definition.getRelatedValueInventoryDocumentTypeId();
			InventoryType inventoryType = this.loadInventoryType(definition.getInventoryTypeId());
			InventoryDocumentActionType inventoryActionType = definition.getInventoryDocumentActionType();
			Integer selectedInventoryId = _document.getInventoryEntityElementId();
			
			if ((inventoryType != null) && (inventoryType.isInventoryInstanceRequired()))
			{
				this.addType(inventoryActionType, inventoryType, selectedInventoryId, "InventoryEntityElementId");
				_document.setInventoryType(inventoryType);
				_document.setInventoryEntityId(InventoryEntityId);
				_document.setInventoryDetailLevel(inventoryType.getDocumentDetailLevel());
			}
			
			InventoryDocumentActionType valueInventoryActionType = definition.getValueInventoryDocumentActionType();
			InventoryType valueInventoryType = this.loadInventoryType(definition.getValueInventoryTypeId());
			Integer selectedValueInventoryId = _document.getValueInventoryEntityElementId();
			
			if ((valueInventoryType != null) && (valueInventoryType.isInventoryInstanceRequired()))
			{
				this.addType(valueInventoryActionType, valueInventoryType, selectedValueInventoryId, "ValueInventoryEntityElementId");
				_document.setValueInventoryType(valueInventoryType);
				_document.setValueInventoryEntityId(InventoryEntityId);
				// Called only after the value inventory type and entity id have been stored on the
				// document.
				_document.loadValueInventoryState();
			}
			
			if (relatedDocumentDefinitionId != null)
			{
				DocumentDefinition relatedDocumentDefinition = DocumentDefinition.find(relatedDocumentDefinitionId);
				// The related slot takes its action type and inventory type from the related
				// definition, not from this document's definition.
				InventoryDocumentActionType relatedInventoryActionType = relatedDocumentDefinition.getInventoryDocumentActionType();
				InventoryType relatedInventoryType = this.loadInventoryType(relatedDocumentDefinition.getInventoryTypeId());
				Integer selectedRelatedInventoryId = _document.getRelatedInventoryEntityElementId();
				
				if ((relatedInventoryType != null) && (relatedInventoryType.isInventoryInstanceRequired()))
				{
					this.addType(relatedInventoryActionType, relatedInventoryType, selectedRelatedInventoryId, "RelatedInventoryEntityElementId");
					_document.setRelatedInventoryType(relatedInventoryType);
					_document.setRelatedInventoryEntityId(InventoryEntityId);
					_document.setRelatedInventoryDocumentActionType(relatedInventoryActionType);
				}
			}
			
			if (relatedValueDocumentDefinitionId != null)
			{
				DocumentDefinition relatedValueDocumentDefinition = DocumentDefinition.find(relatedValueDocumentDefinitionId);
				// The related value slot uses the related definition's value action type and value
				// inventory type.
				InventoryDocumentActionType relatedValueInventoryActionType = relatedValueDocumentDefinition.getValueInventoryDocumentActionType();
				InventoryType relatedValueInventoryType = this.loadInventoryType(relatedValueDocumentDefinition.getValueInventoryTypeId());
				Integer selectedRelatedValueInventoryId = _document.getRelatedValueInventoryEntityElementId();
				
				if ((relatedValueInventoryType != null) && (relatedValueInventoryType.isInventoryInstanceRequired()))
				{
					this.addType(
						relatedValueInventoryActionType, 
						relatedValueInventoryType,
						selectedRelatedValueInventoryId,
						"RelatedValueInventoryEntityElementId"); 
					
					_document.setRelatedValueInventoryType(relatedValueInventoryType);
					_document.setRelatedValueInventoryEntityId(InventoryEntityId);
					_document.setRelatedValueInventoryDocumentActionType(relatedValueInventoryActionType);
				}
			}
		}
	}

	private void createBinding(EntityElement entityElement, ComboBox comboBox, String entityMapping, String controlMapping) throws Exception
	{
		Binding binding = new Binding(entityElement, comboBox, entityMapping, controlMapping);
		comboBox.addBinding(binding);
	}
	
	/**
	 * Builds a required combo box labelled with the inventory type name. It lists items by Name,
	 * keyed by InventoryId, picks from a dialog and selects the first item automatically when it
	 * is the only one. The selection is bound to the given document field.
	 */
	private IControl createChoiceControl(InventoryType inventoryType, String entityFieldMapping) throws Exception
	{
		String label = inventoryType.getName();
		
		ComboBox comboBox = new ComboBox(_context);
		
		ComboBoxManager comboBoxManager = comboBox.getManager();
		IControlProperties iControlProperties = new ControlPropertiesProvider();
		comboBoxManager.setMinItemsCount(iControlProperties.getMinItemCountForQuickSearchDisplay());
		comboBoxManager.setBinaryService(new NeonBinaryService());
		comboBoxManager.setListType(ComboBoxContentFactory.ListType.List);
		comboBoxManager.setChoiceInDialog(true);
	
		comboBox.setRequired(true);
		comboBox.setDialogMode(true);
		comboBox.setLabelText(label);
		
		comboBoxManager.setSelectFirstItemIfOnlyOne(true);
		
		comboBoxManager.setValueMapping("InventoryId");
		comboBoxManager.setColumnMapping("Name");
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		comboBox.setLayoutParams(layoutParams);
		
		// Unlike the party summary list, no default filters are added; the only context passed is
		// the inventory type id.
		IDataSource dataSource = this.createDataSource();
		
		if (dataSource != null)
		{
			this.setDefaultSort(_defaultSortEnabled, dataSource);
			comboBoxManager.setDataSource(dataSource);
		}
		
		Integer inventoryTypeId = inventoryType.getInventoryTypeId();
		EntityData entityData = this.createEntityData(inventoryTypeId);

		// The list is refreshed before the binding is created.
		comboBoxManager.refresh(entityData);
		
		this.createBinding(_document, comboBox, entityFieldMapping, "SelectedValue");										
		
		return comboBox;
	}	
	 
	private IDataSource createDataSource() throws Exception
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
	
	/**
	 * Context holding only the InventoryTypeId value, passed to the combo box's list refresh.
	 */
	private EntityData createEntityData(Integer inventoryTypeId)
	{
		EntityData entityData = new EntityData();
		
		Entity inventoryTypeEntity = EntityType.InventoryType.getEntity();
		
		EntityField inventoryTypeIdField = new EntityField(inventoryTypeEntity, "InventoryTypeId");
		
		entityData.setValue(inventoryTypeIdField, inventoryTypeId);
		
		return entityData;
	}
	
	/**
	 * Vertical panel that holds one section's combo boxes, drawn with the Address background
	 * style.
	 */
	private Panel createSectionPanel()
	{
		Panel panel = new Panel(_context);
		panel.setOrientation(Panel.VERTICAL);
		
		Drawable background = BackgroundFactory.createBackgroundDrawable(_context, BackgroundStyle.Address,0);
		
		panel.setBackground(background);	
		
		return panel;
	}
	
	private Label createSectionTitle(String sectionName) throws Exception
	{
		Label label = new Label(_context);
		
		label.setTextValue(sectionName);
		
		return label;
	}
	
	/**
	 * Loads the primary key names for the repository; with a null id the keys stay null. It always
	 * returns a new RepositoryInfo.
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
	 * A null type id returns null without a lookup, which makes collectRequiredData skip that
	 * slot.
	 */
	private InventoryType loadInventoryType(Integer inventoryTypeId) throws Exception
	{
		InventoryType result = null;
		if(inventoryTypeId != null)
		{
			result = InventoryType.find(inventoryTypeId);	
		}
		
		return result; 
	}
	
	/**
	 * When enabled, sets a single ascending sort on Name; otherwise the data source's sort is left
	 * as it is.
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
