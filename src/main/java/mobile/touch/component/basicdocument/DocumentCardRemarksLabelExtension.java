/*
 * Fills the remarks label of a document card and hides the label and its enclosing views, up to
 * the nearest Section, when there are no remarks to show. afterInitialization caches the Label
 * from the component mediator. beforeAction reacts only to assign-value actions that target the
 * text value and hands the context data to prepareData. prepareData uses the cached label, so
 * afterInitialization must run before the first such action. prepareData reads the document
 * definition id once from the container and uses it to choose whether remarks come from the
 * document or from its related availability-check document.
 */
package mobile.touch.component.basicdocument;

import android.view.View;
import android.view.ViewParent;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Label;
import zallatia.controls.Section;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.action.ActionAssignValue;

public class DocumentCardRemarksLabelExtension
	extends BaseComponentCustomExtension
{
	//region Fields

	private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	/**
	 * The chosen remarks are written back into the context data under this field.
	 */
	private static final EntityField DocumentRemarksEntityField = new EntityField(DocumentEntity, "Remarks");
	
	private Label _control;
	/**
	 * Null means not read yet. If the container data has no value, it stays null and the lookup is
	 * repeated on every later action.
	 */
	private Integer _documentDefinitionId = null;
    
	//endregion
	
	//region Constructors
	
	/**
	 * Creates Instance of DocumentCardRemarksLabelExtension.
	 * @param component Component object.
	 */
	public DocumentCardRemarksLabelExtension(IComponent component)
	{
		super(component);
	}
	
	//endregion

	//region BaseComponentCustomExtension.

	@Override
	public void afterAction(EntityData contextData, int actionTypeId) throws Exception
	{
	}

	@Override
	public void afterInitialization() throws Exception
	{
		ComponentObjectMediator componentObjectMediator = this._component.getComponentObjectMediator();
		// The cast assumes the mediated object is a Label. prepareData later changes its
		// visibility.
		this._control = (Label)componentObjectMediator.getObject();
	}

	@Override
	public void afterInitializeChildren()
	{
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData contextData, Action action) throws Exception
	{
		// Any other action type passes through untouched.
		if (action.getActionTypeId() != ActionType.AssignValueTo.getValue())
		{
			return;
		}
		
		ActionAssignValue assignValue = (ActionAssignValue)action;
		
		// Only assignments to the text value attribute load remarks. Assignments to other
		// attributes are ignored.
		if (assignValue.getElementId() != Attribute.TextValue.getValue())
		{
			return;
		}

		prepareData(contextData);
	}

	@Override
	public void beforeOnActionsDone(List<Integer> observation) throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData contextData, int actionTypeId)
	{
	}

	//endregion

    //region Other methods

    /**
     * Sets the remarks value of the document and hides the label up to its section when there are no remarks.
     * @param contextData - context data object of component.
     * @throws {@link LibraryException}.
     */
	private void prepareData(EntityData contextData) throws LibraryException
	{
		// The value is cached lazily on the first qualifying action, not during initialization.
		if (this._documentDefinitionId == null)
		{
			IContainer container = _component.getContainer();
			IComponent containerComponent = container.getContainerComponent();
			EntityData containerComponentStaticData = containerComponent.getStaticComponentData();
			this._documentDefinitionId = (Integer)containerComponentStaticData
					.getEntityValueFromDataCollection("DocumentDefinitionId", DocumentDefinitionEntity);
		}
		
		Document document = (Document)contextData.getFirstElement(DocumentEntity);
		
		boolean readFromRelatedDocument = false;
		// Only a BasicDocument with a known definition id can switch to the related document. Any
		// other case keeps readFromRelatedDocument false.
		if (_documentDefinitionId != null && document instanceof BasicDocument)
		{
			Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();
			// Example: if the container's definition id is 5 and the document's is 5, the
			// document's own remarks are used. If the document's is 7, the remarks are read from
			// the related availability-check document.
			if (documentDefinitionIdFromEntity.equals(this._documentDefinitionId))
			{
				readFromRelatedDocument = false;
			}
			else
			{
				readFromRelatedDocument = true;
			}
		}

		String remarks = null;
		Iterator<Map.Entry<EntityField, Object>> iterator = contextData.getDataCollectionIterator();
		// Remarks are read and stored only when the context data has at least one entry. With
		// empty data, remarks stays null and the label is hidden.
		if (iterator.hasNext())
		{
			if (readFromRelatedDocument)
			{
				remarks = ((BasicDocument)document).getRelatedAvailabilityCheckDocument().getRemarks();
			}
			else
			{
				remarks = document.getRemarks();
			}
			
			contextData.setValue(DocumentRemarksEntityField, remarks);
		}

		// Null and empty remarks are treated alike.
		if (remarks == null || remarks.isEmpty())
		{
			this._control.setVisibility(View.GONE);
			
			ViewParent parent = this._control.getParent();
			// The walk hides every View ancestor. It stops after hiding the first Section, or at
			// the first parent that is not a View. Nothing here makes these views visible again.
			while (parent instanceof View)
			{
				((View) parent).setVisibility(View.GONE);
				if (parent instanceof Section)
				{
					parent = null;
				}
				else
				{
					parent = parent.getParent();
				}
			}
		}
	}

	//endregion
}
