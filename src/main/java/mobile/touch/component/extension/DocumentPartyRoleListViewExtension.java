/*
 * On each Refresh of a party combo box, finds the document in the action data and, for roles other
 * than User and Customer, looks up the role's context filter settings for the document definition.
 * Mode 1 turns off sorting and filtering on the suggested-party column. Mode 2 makes that column
 * sortable and filterable, adding it hidden if it is missing, and installs a default filter of
 * SuggestedParty equal to "1". Once the user's filter no longer contains that column, the default
 * filters are cleared and _loadDefaultFilter turns false, so later refreshes skip this setup.
 * Every Refresh ends by reloading the list's filter data, or by marking it for reload when the
 * list does not exist yet.
 */
package mobile.touch.component.extension;

import android.view.ViewGroup;

import zallatia.common.ElementDescription;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.datasource.DataSource;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.DocumentRoleTypeRepository;

import neon.core.component.ActionType;

public class DocumentPartyRoleListViewExtension extends BaseComponentCustomExtension
{
	/**
	 * Narrowing mode ids as returned by getContextFilterNarrowingModeId; 1 hides the column's
	 * filter, 2 applies the suggested-party filter.
	 */
	public static final int ContextFilterNarrowingModeNarrowed = 1;
	private static final int ContextFilterNarrowingModeFiltered = 2;

	private static final Entity AmountDocumentEntity = EntityType.AmountDocument.getEntity();
	private static final Entity AvailabilityCheckDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
	private static final Entity SettlementDocumentEntity = EntityType.SettlementDocument.getEntity();
	
	/**
	 * Header text of the added column, looked up in Dictionary by key with a Polish fallback.
	 */
	private static final String SuggestedParty = Dictionary.getInstance().translate("5313b8b6-5ae5-4d90-9f09-9b5982fab94f",
			"Podmioty sugerowane", ContextType.Bussiness);
	/**
	 * Field mapping that finds the column and also keys the default filter and the filter map
	 * entries.
	 */
	private static String SuggestedPartyMapping = "SuggestedParty";

	ComboBox _control;
	/**
	 * True until the user's filter drops the suggested-party entry; while false, Refresh no longer
	 * sets up the column or filter.
	 */
	private boolean _loadDefaultFilter;
	
	/**
	 * Konstruktor. 
	 * Tworzy nowy obiekt typu DocumentPartyRoleListViewExtension.
	 * @param component Komponent.
	 */
	public DocumentPartyRoleListViewExtension(IComponent component)
	{
		super(component);
		
		_loadDefaultFilter = true;
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{
		if (actionId == ActionType.Refresh.getValue())
		{
			// The control is read again on each Refresh, and the helper methods below work on this
			// field.
			_control = (ComboBox) _component.getComponentObjectMediator().getObject();

			Document document = findDocumentEntity(data); 
			
			if (document != null)
			{
				if (_loadDefaultFilter)
				{
					// The role comes from the DocumentRoleType entity in the action data; a null
					// role skips the setup.
					Integer documentRoleTypeId = (Integer) data.getValue(EntityType.DocumentRoleType.getEntity(), "DocumentRoleTypeId");
					Integer documentDefinitionId = document.getDocumentDefinitionId();
					
					if (documentRoleTypeId != null &&
							documentRoleTypeId != DocumentRoleType.User.getValue() &&
							documentRoleTypeId != DocumentRoleType.Customer.getValue())
					{
						DocumentRoleTypeRepository documentRoleTypeRepository = new DocumentRoleTypeRepository();
						
						Integer activityContextFilterDefinitionId =
								documentRoleTypeRepository.getActivityContextFilterDefinitionId(documentRoleTypeId, documentDefinitionId);
						
						// Without an activity context filter definition the column and filters
						// stay as they are.
						if (activityContextFilterDefinitionId != null)
						{
							Integer contextFilterNarrowingModeId =
									documentRoleTypeRepository.getContextFilterNarrowingModeId(documentRoleTypeId, documentDefinitionId);							
							
							// A mode id other than 1 or 2 matches no case, so nothing changes.
							switch (contextFilterNarrowingModeId)
							{
								case ContextFilterNarrowingModeNarrowed:
									this.hideSugestedPartyColumn();
									break;
									
								case ContextFilterNarrowingModeFiltered:
									this.applySuggestedPartyFilter();
									break;
							}
						}
					}					
				}
			}
			
			// Before the list exists, the content view is flagged to reload filter data later;
			// otherwise the list reloads it now.
			if (_control.getManager().getContentView().getList() == null)
			{
				_control.getManager().getContentView().setReloadFilterData(true);
			}
			else
			{
				_control.getManager().getContentView().getList().reloadFilterData();
			}
		}
	}
	
	@Override
	public void afterInitialization() throws Exception
	{
		
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
	}
	
	/**
	 * Wyszukuje obiekt dokumentu na podstawie danych komponentu.
	 * @param entityData Dane komponentu.
	 * @return Obiekt dokumentu.
	 */
	protected Document findDocumentEntity(EntityData entityData)
	{
		// Subtype entities are tried in a fixed order and the first one found wins, with plain
		// Document last; for example, data holding both a BasicDocument and a Document gives the
		// BasicDocument. Null data gives null.
		Document document = null;
		
		if (entityData != null)
		{
			document = (Document) entityData.getFirstElement(BasicDocumentEntity);
			
			if (document == null)
			{
				document = (Document) entityData.getFirstElement(AvailabilityCheckDocumentEntity);
				
				if (document == null)
				{
					document = (Document) entityData.getFirstElement(AmountDocumentEntity);
					
					if (document == null)
					{
						document = (Document) entityData.getFirstElement(PriceReductionDocumentEntity);
						
						if (document == null)
						{
							document = (Document) entityData.getFirstElement(SettlementDocumentEntity);
							
							if (document == null)
							{
								document = (Document) entityData.getFirstElement(DocumentEntity);
							}
						}
					}
				}				
			}
		}
		
		return document;
	}
	
	private void applySuggestedPartyFilter() throws Exception
	{
		IColumnInfo suggestedPartyColumn = _control.getManager().getColumnsData().getFirstColumnByMapping(SuggestedPartyMapping);
		
		if (suggestedPartyColumn == null)
		{
			// A missing column is created hidden but sortable and filterable, so the default
			// filter can apply without the column being shown.
			suggestedPartyColumn = new CheckColumn();
	        suggestedPartyColumn.setColumnId(8);
	        suggestedPartyColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
	        suggestedPartyColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	        suggestedPartyColumn.setFieldMapping(SuggestedPartyMapping);
	        suggestedPartyColumn.setHeader(SuggestedParty);
	        suggestedPartyColumn.setCanUserSort(true);
	        suggestedPartyColumn.setCanUserFilter(true);
	        suggestedPartyColumn.setIsHidden(true);
			
			_control.getManager().getColumnsData().addDataGridColumnInfo(suggestedPartyColumn);
		}
		else
		{
			// An existing column keeps its visibility and only gets sorting and filtering turned
			// on.
			suggestedPartyColumn.setCanUserSort(true);
	        suggestedPartyColumn.setCanUserFilter(true);			
		}
		
		// The check on the data source's default filter map keeps repeated refreshes from adding
		// the filter and listener again.
		if (!((DataSource) _control.getManager().getDataSource()).getDefaultFilterMap().containsKey(SuggestedPartyMapping))
		{
			FilterSpecification filterSpecification = new FilterSpecification(
					new ElementDescription(SuggestedPartyMapping),
					FilterOperation.IsEqualTo,
					new FilterValue("1"));
			
	    	_control.getManager().addDefaultFilter(filterSpecification);
	    	
	    	_control.getManager().getContentView().setOnFilterChanged(new OnFilterChanged()
			{
	    		@Override
				public void changed() throws Exception
				{
					if (_loadDefaultFilter)
					{
						MultiRowList list = (MultiRowList)_control.getManager().getContentView().getList(); 
						
						// When the user's filter no longer holds the suggested-party key, the
						// whole default filter map is cleared, not only that entry, and default
						// loading stops.
						if (!list.getFilterView().getFilterMap().containsKey(SuggestedPartyMapping))
						{
							((DataSource)_control.getManager().getDataSource()).getDefaultFilterMap().clear();
							
							_loadDefaultFilter = false;
						}
					}
				}
	    	});
		}
	}

	private void hideSugestedPartyColumn()
	{
		// Nothing happens if the list has no suggested-party column.
		IColumnInfo suggestedPartyColumn = _control.getManager().getColumnsData().getFirstColumnByMapping(SuggestedPartyMapping);
		
		if (suggestedPartyColumn != null)
		{
			suggestedPartyColumn.setCanUserFilter(false);
			suggestedPartyColumn.setCanUserSort(false);
		}
	}
}
