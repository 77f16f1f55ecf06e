/*
 * Copies the status of the document found in the component data into the data's Document StatusId
 * field on every Refresh, and returns the same data object. The document is looked up through a
 * fixed sequence of document entity types. Data without any document is returned unchanged.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;

public class DocumentStatusListDefinitionExtension extends BaseComponentCustomExtension
{
	/**
	 * Document entities searched by findDocumentEntity; the same set is searched whichever one the
	 * component actually shows.
	 */
	private static final Entity AmountDocumentEntity = EntityType.AmountDocument.getEntity();
	private static final Entity AvailabilityCheckDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
	private static final Entity SettlementDocumentEntity = EntityType.SettlementDocument.getEntity();
		
	public DocumentStatusListDefinitionExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{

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
		// Other action types pass the data through untouched.
		boolean isRefreshAction = action.getActionTypeId() == ActionType.Refresh.getValue();
	    
		if (isRefreshAction)
	    {	    	
	    	Document document = findDocumentEntity(componentData);
		    
	    	this.addStatusAndCreator(componentData, document);
	    }
		
		// The same instance is returned, changed in place when a Refresh found a document.
		return componentData;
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
	 * Tries BasicDocument, AvailabilityCheckDocument, AmountDocument, PriceReductionDocument,
	 * SettlementDocument and then the generic Document, returning the first element of the first
	 * one present, or null. For example, data holding only a SettlementDocument misses four
	 * lookups and returns that document on the fifth.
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
	 * Writes the status under the generic Document entity's StatusId field, whatever specific
	 * entity type the document was found under; a null document changes nothing.
	 */
	private void addStatusAndCreator(EntityData entityData, Document document)
    {
		if(document != null)
		{
			Entity documentEntity = EntityType.Document.getEntity();
			EntityField documentStatusField = new EntityField(documentEntity, "StatusId");
					
			entityData.setValue(documentStatusField, document.getStatusId());
		}
    }
}
