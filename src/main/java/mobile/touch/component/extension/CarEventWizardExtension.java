/*
 * Makes a car event wizard's end button first abort the GPS processing of the car event found in
 * the container data, then hand over to the panel's previous end handler. The constructor looks up
 * the car event, and afterInitialization swaps the validation panel's end handler. The other hooks
 * do nothing, and afterProcessComponentData returns null.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.controls.ValidationPanel;
import zallatia.controls.wizard.OnEndClicked;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.carevent.CarEvent;
import mobile.touch.domain.entity.gps.GpsSupport;

public class CarEventWizardExtension extends BaseComponentCustomExtension
{
	/**
	 * Resolved once in the static initializer and used to find the car event in the container
	 * data.
	 */
	private static final Entity CarEventEntity;
	
	/**
	 * Set in the constructor; the end handler reads it at click time and calls getGpsSupport on
	 * it.
	 */
	private CarEvent _carEvent;

	/**
	 * The panel's handler from before the replacement; when it is null, only the GPS abort
	 * happens.
	 */
	private OnEndClicked _originalOnEndClicked;
	
	private final OnEndClicked _switchToCancelClicked;
	
	static
	{
		CarEventEntity = EntityType.CarEvent.getEntity();
	}
	
	public CarEventWizardExtension(IComponent component) throws LibraryException
	{
		super(component);
		
		// Passes true to the previous handler whatever isFinished was, after aborting GPS
		// processing when the car event has GPS support.
		this._switchToCancelClicked = new OnEndClicked()
		{
			@Override
			public void endClicked(boolean isFinished) throws Exception
			{
				GpsSupport gpsSupport = _carEvent.getGpsSupport();

				if (gpsSupport != null)
				{
					gpsSupport.abortProcessing();
				}
				
				if (_originalOnEndClicked != null)
				{
					_originalOnEndClicked.endClicked(true);
				}
			}			
		};
		
		this.findCarEventEntity();
	}

	@Override
	public void afterAction(EntityData actionData, int action) throws Exception
	{
		
	}

	/**
	 * Both branches install the same replacement handler; the DisplayBeginEndOnly flag only
	 * decides whether a null panel is checked first.
	 */
	@Override
	public void afterInitialization() throws Exception
	{
		if (this._component != null)
		{
			ComponentObjectMediator componentObjectMediator = this._component.getComponentObjectMediator();
			
			ValidationPanel object = (ValidationPanel) componentObjectMediator.getObject();
			
			EntityData staticComponentData = this._component.getStaticComponentData();
			
			Boolean displayBeginEndOnly = (Boolean)staticComponentData.getValue(
					new EntityField(EntityType.CarEventType.getEntity(), "DisplayBeginEndOnly"));
			
			if (displayBeginEndOnly != null && displayBeginEndOnly == true)
			{
				if (object != null)
				{
					this._originalOnEndClicked = object.getOnEndClicked();					
					object.setOnEndClicked(this._switchToCancelClicked);
				}
			}
			else
			{
				this._originalOnEndClicked = object.getOnEndClicked();					
				object.setOnEndClicked(this._switchToCancelClicked);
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
		return (EntityData)null;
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
	
	/**
	 * Znajdź encję dziennika jazdy.
	 */	
	private void findCarEventEntity() throws LibraryException
	{
		EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();
		
		this._carEvent = (CarEvent)componentData.getFirstElement(CarEventEntity);
	}
}
