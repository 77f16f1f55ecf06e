/*
 * Attaches an item-creation hook to a party summary list. For a document role whose definition
 * uses the filtered narrowing mode, the hook limits that item's combo box of candidate parties to
 * suggested parties. The hook is registered again on the current control at every Refresh action.
 * When an item is created, it finds the document in the item's data and reads the role's context
 * filter settings through DocumentRoleTypeRepository. If those settings call for filtering, it
 * adds a hidden check column to the combo box and a filter on that column.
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
import zallatia.controls.combobox.ComboBoxManager;

import java.util.List;

import mobile.touch.controls.document.DocumentPartySummaryListView;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.DocumentRoleTypeRepository;

import neon.core.component.ActionType;

public class DocumentPartyRoleSummaryListViewExtension extends BaseComponentCustomExtension
{	
	/**
	 * Narrowing-mode ids compared with the value read from DocumentRoleTypeRepository; only the
	 * filtered mode leads to the suggested-party filter, and the narrowed mode has no branch of
	 * its own below.
	 */
	private static final int ContextFilterNarrowingModeFiltered = 2;
	private static final int ContextFilterNarrowingModeNarrowed = 1;
	
	/**
	 * Document entities searched by findDocumentEntity, in the order fixed there rather than this
	 * declaration order.
	 */
	private static final Entity AmountDocumentEntity = EntityType.AmountDocument.getEntity();
	private static final Entity AvailabilityCheckDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
	private static final Entity SettlementDocumentEntity = EntityType.SettlementDocument.getEntity();	

	/**
	 * Header text of the suggested-party column, resolved once through the dictionary when the
	 * class loads.
	 */
	private static final String SuggestedParty = Dictionary.getInstance().translate("5313b8b6-5ae5-4d90-9f09-9b5982fab94f", "Podmioty sugerowane", ContextType.Bussiness);
		
	/**
	 * Current list control, reassigned on every Refresh just before its item-creation hook is
	 * replaced.
	 */
	DocumentPartySummaryListView _control;
				
	public DocumentPartyRoleSummaryListViewExtension(IComponent component)
    {
        super(component);
    }
	
	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{
	    if (actionId == ActionType.Refresh.getValue())
	    {
		    // The control is fetched again on each Refresh, so the hook is set on whatever object
		    // the mediator holds at that moment.
		    this._control = (DocumentPartySummaryListView)this._component.getComponentObjectMediator().getObject();
		    
		    this._control.setOnCreateItem(new ICreatePartySummaryListItem()
		    {				
				@Override
				public void onItemCreate(ComboBoxManager comboBoxManager, EntityData entityData) throws Exception
				{
					// Items whose data carries none of the known document entities are left
					// without a filter.
					Document document = findDocumentEntity(entityData);
				    if (document == null)
				    	return;
			
					Integer documentRoleTypeId = (Integer)entityData.getValue(EntityType.DocumentRoleType.getEntity(), "DocumentRoleTypeId");
				    Integer documentDefinitionId = document.getDocumentDefinitionId();
					
				    // User and Customer roles are skipped outright. For example, a role id equal
				    // to neither, with a context filter definition and narrowing mode 2, reaches
				    // applySuggestedPartyFilter, while mode 1 falls through the switch and leaves
				    // the combo box unfiltered.
				    if (documentRoleTypeId != null && documentRoleTypeId != DocumentRoleType.User.getValue() && documentRoleTypeId != DocumentRoleType.Customer.getValue())
				    {
				    	DocumentRoleTypeRepository documentRoleTypeRepository = new DocumentRoleTypeRepository();
					    Integer activityContextFilterDefinitionId = documentRoleTypeRepository.getActivityContextFilterDefinitionId(documentRoleTypeId, documentDefinitionId);
					  
					    // With no activity context filter definition for this role and document
					    // definition there is no narrowing at all, so the mode is not even read.
					    if (activityContextFilterDefinitionId != null)
					    {
					    	Integer contextFilterNarrowingModeId = documentRoleTypeRepository.getContextFilterNarrowingModeId(documentRoleTypeId, documentDefinitionId);
					    	switch (contextFilterNarrowingModeId)
					    	{
					    		case ContextFilterNarrowingModeFiltered:

					    			applySuggestedPartyFilter(comboBoxManager);
					    			
					    			break;
					    	}
					    }
				    }
				}
			});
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
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}
	
	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{	
			
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
		
	}
	
	/**
	 * Returns the first element of the first document entity present, checking BasicDocument,
	 * AvailabilityCheckDocument, AmountDocument, PriceReductionDocument, SettlementDocument and
	 * then the generic Document, or null when none is present. For data holding both an
	 * AmountDocument and a Document, the AmountDocument wins.
	 */
	protected Document findDocumentEntity(EntityData entityData)
	{	
	    Document document = (Document)entityData.getFirstElement(BasicDocumentEntity);
	    
	    if (document == null)
	    {
	    	document = (Document)entityData.getFirstElement(AvailabilityCheckDocumentEntity);
	    }
	    
	    if (document == null)
	    {
	    	document = (Document)entityData.getFirstElement(AmountDocumentEntity);
	    }
	    
	    if (document == null)
	    {
	    	document = (Document)entityData.getFirstElement(PriceReductionDocumentEntity);
	    }
	    
	    if (document == null)
	    {
	    	document = (Document)entityData.getFirstElement(SettlementDocumentEntity);
	    }
	    
	    if (document == null)
	    {
	    	document = (Document)entityData.getFirstElement(DocumentEntity);
	    }
		
	    return document;
	}
	
	/**
	 * Makes sure the combo box has a column mapped to SuggestedParty, then filters the combo box
	 * rows on that column.
	 */
	private void applySuggestedPartyFilter(ComboBoxManager comboBoxManager) throws Exception
	{
		final String SuggestedPartyMapping = "SuggestedParty";
		final int DataGridColumnId = 8;
		
		// An existing column with this mapping is reused, so creating items repeatedly does not
		// add the column twice.
		IColumnInfo suggestedPartyColumn = comboBoxManager.getColumnsData().getFirstColumnByMapping(SuggestedPartyMapping);
		
		if (suggestedPartyColumn == null)
		{
			// The new column is hidden; it gives the filter below a mapped field without showing
			// anything to the user.
			suggestedPartyColumn = new CheckColumn();
			
			suggestedPartyColumn.setColumnId(DataGridColumnId);
			suggestedPartyColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			suggestedPartyColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			suggestedPartyColumn.setFieldMapping(SuggestedPartyMapping);
			suggestedPartyColumn.setHeader(SuggestedParty);
			suggestedPartyColumn.setCanUserSort(true);
			suggestedPartyColumn.setCanUserFilter(true);
			suggestedPartyColumn.setIsHidden(true);
			
			comboBoxManager.getColumnsData().addDataGridColumnInfo(suggestedPartyColumn);
		}
		
		// Keeps only rows whose SuggestedParty value is contained in the value 1.
		FilterSpecification filterSpecification = new FilterSpecification(new ElementDescription(SuggestedPartyMapping), FilterOperation.IsContainedIn, new FilterValue("1"));
		
		comboBoxManager.getColumnsData().addFilterSpecification(filterSpecification);
	}
}
