/*
 * Disables a validation panel's action button when the document line in the container's static
 * data does not allow its quantity to be set. Only afterInitialization does any work; the other
 * hooks are empty, isReplaceAction returns false and afterProcessComponentData returns null.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.ValidationPanel;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;

public class BasicDocumentPositionDetailsValidationPanelExtension extends BaseComponentCustomExtension 
{
	private static final Entity BasicDocumentLineEntity = (EntityType.BasicDocumentLine).getEntity();

	public BasicDocumentPositionDetailsValidationPanelExtension(IComponent component) 
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData parameters, int actionType) throws Exception 
	{

	}

	@Override
	public void afterInitialization() throws Exception 
	{
		// With no component there is nothing to check.
		if (_component != null)
		{
			// The line is read from the container component's static data, not from this
			// component's own data.
			BasicDocumentLineEx documentLine = this.findDocumentLineEntity(); 
			if (!documentLine.canSetQuantity())
			{
				ComponentObjectMediator mediator = _component.getComponentObjectMediator();
				Object objectMediator = mediator.getObject();
				// Only ValidationPanel objects are changed; any other control is left as it is,
				// and nothing in this class enables the button again.
				if (objectMediator instanceof ValidationPanel)
				{
					((ValidationPanel)objectMediator).setActionButtonEnabled(false);
				}
			}
		}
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
		// Returning null leaves the component data unchanged.
		return null;
	}

	@Override
	public void beforeAction(EntityData parameters, Action action) throws Exception 
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception 
	{

	}

	@Override
	public boolean isReplaceAction(int actionType) 
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData parameters, int actionType) 
	{

	}
	
	/**
	 * Returns the first BasicDocumentLine element in the container component's static data.
	 */
	private BasicDocumentLineEx findDocumentLineEntity() throws LibraryException
	{
		EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
		BasicDocumentLineEx documentLine = (BasicDocumentLineEx) staticData.getFirstElement(BasicDocumentLineEntity);
		return documentLine;
	}

}
