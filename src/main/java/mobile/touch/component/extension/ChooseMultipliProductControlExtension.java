/*
 * Empties the container document's list of selected outside products when the component
 * initializes, so the selection starts empty. The other hooks do nothing, and processed data
 * passes through unchanged.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

public class ChooseMultipliProductControlExtension extends
		BaseComponentCustomExtension
{

	public ChooseMultipliProductControlExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData actionData, int action) throws Exception
	{
	}

	@Override
	public void afterInitialization() throws Exception
	{
        // The clearing is skipped when the container has no static data or no Document element.
        EntityData containerData = this._component.getContainer().getContainerComponent().getStaticComponentData();
        
        if (containerData != null)
        {
        	Document document = (Document)containerData.getFirstElement(EntityType.Document.getEntity());
        	
        	if (document != null)
        	{
	        	document.getSelectedOutsideProducts().clear();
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
	public EntityData afterProcessComponentData(Action action, EntityData processData) throws Exception
	{  
		// Returns the incoming data unchanged.
		return processData;
	}

	@Override
	public void beforeAction(EntityData contextData, Action clickedAction) throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actions) throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData actionData, int actionId)
	{
	}

}
