/*
 * Extends a document list so that clicking a row opens the matching document subtype. Before click
 * actions run, beforeOnActionsDone reads DocumentStereotypeId from the first selected row and
 * rewrites the click action's data request so that it creates that subtype entity, linked to the
 * Document by Id. afterProcessComponentData adds the container's CommunicationExecution element,
 * when there is one, to the data of a click action. afterInitialization has to run before any
 * click, because it captures the MultiRowList whose selection is read.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.ComponentEntityCreationInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRelationship;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.DocumentStereotype;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

/**
 * Rozszerzenie listy.
 */
public class DocumentListExtension extends BaseComponentCustomExtension
{
	/**
	 * Set in afterInitialization; beforeOnActionsDone reads the selected rows from it.
	 */
	private MultiRowList _control;
	
	/**
	 * Konstruktor. 
	 * Tworzy nowy obiekt typu DocumentListExtension.
	 * @param component Komponent.
	 */
	public DocumentListExtension(IComponent component)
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
		ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
		_control = (MultiRowList) componentObjectMediator.getObject();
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
		// Only click actions are extended; componentData is changed in place and the method
		// returns null in every case.
		if (action.getActionTypeId() == ObservableActionType.Click.getValue())
		{
			EntityData staticComponentData = _component.getContainer().getContainerComponent().getStaticComponentData();
			EntityElement communicationExecution = (EntityElement)staticComponentData.getFirstElement(EntityType.CommunicationExecution.getEntity());
			
			// With no CommunicationExecution in the container data, componentData is passed on
			// unchanged.
			if (communicationExecution != null)
			{
				componentData.addEntityElement(EntityType.CommunicationExecution.getEntity(), communicationExecution);
			}
		}
		
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)  throws Exception
	{
		if(actionTypeIds.contains(ActionType.Click.getValue()) == true)
		{
			List<DataRow> selectedItems = _control.getSelectedItems();
			
			// With nothing selected, the click's data request keeps whatever configuration it
			// already had.
			if(selectedItems.isEmpty() == false)
			{
				// Only the first selected row decides the subtype; any further selected rows are
				// ignored.
				Integer documentStereotypeId = selectedItems.get(0).getValueAsInt("DocumentStereotypeId");
				
				DocumentStereotype type = DocumentStereotype.getType(documentStereotypeId);
				
    			// For example, the PriceReduction stereotype leads to the PriceReductionDocument
    			// entity; every stereotype not listed here falls back to BasicDocument.
    			switch(type)
    			{
    				case PriceReduction:
    					this.setupDocumentEntity(EntityType.PriceReductionDocument.getValue());
    					break;
    					
    				case AvailabilityCheckDocument:
    					this.setupDocumentEntity(EntityType.AvailabilityCheckDocument.getValue());
    					break;
    					
    				case AmountDocument:
    					this.setupDocumentEntity(EntityType.AmountDocument.getValue());
    					break;
    					
    				case SettlementDocument:
    					this.setupDocumentEntity(EntityType.SettlementDocument.getValue());
    					break;
					
    				default:
    					this.setupDocumentEntity(EntityType.BasicDocument.getValue());
    					break;
    			}
			}
		}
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
	
	private void setupDocumentEntity(int entityId)
	{
		// Data requests are keyed by action type id, so the click entry is fetched directly.
		Map<Integer, CollectingDataRelation> actionCollectingDataRelation = _component.getActionsDataRequest();
		CollectingDataRelation collectingDataRelation = actionCollectingDataRelation.get(ActionType.Click.getValue());
		
		// A component with no data request for click is left as it is.
		if(collectingDataRelation != null)
		{
			Map<Integer, ComponentEntityCreationInfo> dataCreation = collectingDataRelation.getDataCreation();
			// Both maps are cleared first so only the entity chosen now remains; otherwise a
			// subtype chosen on an earlier click would still be created.
			dataCreation.clear();
			
			collectingDataRelation.getDataRelation().clear();

			dataCreation.put(entityId, new ComponentEntityCreationInfo(false));
			Entity documentEntity = new Entity(entityId);
			// The new subtype entity's Id is filled from Document.Id, so the subtype loads the
			// same document the row points to.
			EntityField destEntityField = new EntityField(documentEntity, "Id");
			EntityField sourceEntityField = new EntityField(EntityType.Document.getEntity(), "Id");
			EntityDataRelationship dataRelationship = new EntityDataRelationship(destEntityField, false, sourceEntityField);
			collectingDataRelation.setDataRelation(entityId, dataRelationship);
		}
	}
}
