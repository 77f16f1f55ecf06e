/*
 * Turns the component's three-state control into a two-state one when the document line shown in
 * the detail form belongs to a document set up for two-state availability checks. The constructor
 * takes the control from the component's object mediator. afterInitialization then reads the
 * container component's static data and picks the first BasicDocumentLine or
 * AvailabilityCheckDocumentLine it finds. It then checks that line's document and its two-state
 * scope. Every other lifecycle hook is empty, and isReplaceAction always returns false.
 */
package mobile.touch.component.extension;

import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.textbox.CheckableTextBox;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityDocumentTwoStateCheckScope;

/**
 * Component extension for availability check control.
 */
public class AvailabilityCheckControlExtension
extends BaseComponentCustomExtension
{
	/**
	 * Control.
	 */
	private IControl _control;
	
	/**
	 * Constructor.
	 * @param component Component.
	 */
	public AvailabilityCheckControlExtension(IComponent component)
	{
		super(component);
		
		ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

		if (componentObjectMediator != null)
		{
			// The control stays null when the component has no mediator, and afterInitialization
			// then returns at once without touching anything.
			_control = (IControl)componentObjectMediator.getObject();
		}
	}

	@Override
	public void afterInitialization()
		throws Exception
	{
		// Check only if control exists.
		if (_control == null) return;
		
		// Check entity displayed in detail form.
		EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
		
		// Without static data there is no line to inspect, so the control keeps its three-state
		// mode.
		if (staticData == null) return;
		
		Collection<IEntityElement> collection = staticData.getEntityElementEntryIterator();		

		Iterator<IEntityElement> iterator = collection.iterator();
		IEntityElement entityElement;
		
		boolean entitySet = false; 
		Document document = null;
		boolean isInListing = false;
		
		// The loop stops at the first element of either line type, and later matching elements are
		// ignored. Example: the elements [product, BasicDocumentLine,
		// AvailabilityCheckDocumentLine] give the BasicDocumentLine's document and listing flag.
		while (!entitySet && iterator.hasNext())
		{
			entityElement = iterator.next();
			
			if (entityElement instanceof BasicDocumentLine)
			{
				entitySet = true;
				
				BasicDocumentLine line = (BasicDocumentLine)entityElement;
				
				document = line.getDocument();
				
				isInListing = line.isInListing();
			}
			else if (entityElement instanceof AvailabilityCheckDocumentLine)
			{
				entitySet = true;
				
				AvailabilityCheckDocumentLine line = (AvailabilityCheckDocumentLine)entityElement;
				
				document = line.getAvailabilityCheckDocument();
				
				isInListing = line.isInListing();
			}
		}
		
		// Entity not found.
		if (!entitySet || document == null) return;
		
		// If document is not two state check exit function.
		if (!document.isAvailabilityDocumentTwoStateCheck()) return;
		
		AvailabilityDocumentTwoStateCheckScope twoStateScope = document.getAvailabilityDocumentTwoStateCheckScope();
		
		// Processing goes on only for the AllProducts scope, or for ProductScope when the line is
		// in the listing. Any other scope, and ProductScope with a line outside the listing, keep
		// the three-state control.
		if (!(twoStateScope == AvailabilityDocumentTwoStateCheckScope.AllProducts ||
			 (twoStateScope == AvailabilityDocumentTwoStateCheckScope.ProductScope && isInListing)))
		{
			return;
		}

		// Change tristate button to regular button.
		if (_control instanceof TriStateButton)
		{
			TriStateButton triStateButton = (TriStateButton)_control;

			// Only TriStateButton and CheckableTextBox are switched; a control of any other type
			// is left unchanged.
			triStateButton.setIsThreeState(false);
		}
		else if (_control instanceof CheckableTextBox)
		{
			CheckableTextBox checkableTextBox = (CheckableTextBox)_control;
			
			checkableTextBox.setIsThreeState(false);
		}
	}
	
	@Override
	public void afterAction(EntityData actionData, int typeId)
		throws Exception
	{
		
	}

	@Override
	public void afterObjectPropertiesSet()
		throws Exception
	{
		
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
			throws Exception
	{
		return null;
	}

	@Override
	public void afterInitializeChildren()
		throws Exception
	{
		
	}

	@Override
	public void beforeAction(EntityData actionData, Action action)
		throws Exception
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
		throws Exception
	{
		
	}

	@Override
	public void replacedDoAction(EntityData data, int actionTypeId)
	{
		
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}
}
