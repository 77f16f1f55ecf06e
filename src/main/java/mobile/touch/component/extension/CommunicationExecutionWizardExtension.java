/*
 * Drives a communication execution wizard. afterInitialization wires the Wizard's next/back switch
 * callbacks, finds the CommunicationExecution and sets review or new mode. It also routes the
 * execution's persist through an AsyncTask that shows a progress indicator. Each step switch
 * rebuilds the task-filter segmented control, offering the consumer promotion button only when the
 * step has a consumer promotion. A pending Save disables the current step's action button and
 * registers an activity listener, which re-enables the button on resume and clears the
 * communication's GPS support on destroy.
 */
package mobile.touch.component.extension;

import android.os.AsyncTask;
import android.os.Bundle;

import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.controls.wizard.OnSwitchClicked;
import zallatia.controls.wizard.Step;
import zallatia.controls.wizard.Wizard;
import zallatia.controls.wizard.WizardButtons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.gps.GpsSupport;

import neon.core.component.ActionType;

public class CommunicationExecutionWizardExtension extends BaseComponentCustomExtension
{

	/**
	 * Button ids handed to the segmented control's rearrangeItems; 0 and 1 are always offered, and
	 * 2 only for steps with a consumer promotion.
	 */
	private static final int AddtitionalTasksButtonId = 0;
	private static final int ConsumerPromotionTasksButtonId = 2;
	/**
	 * Original component id used to look up the segmented control in the container.
	 */
	private static final int ElementListFilteringButtonIdentifier = 4932;
	private static final int ObligatoryItemIndex = 1;
	private static final int ObligatoryTasksButtonId = 1;
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	private CommunicationExecution _communicationExecution;
	private Wizard _control;
	/**
	 * Non-null while a background persist runs; handleCommunicationExecutionPersist starts a new
	 * one only when this is null.
	 */
	private AsyncTask<Void, Void, Void> _persistTask;
	private SegmentedControl _segmentedControl;
	private OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
	{

		public void onCreate(Bundle savedInstanceState)
		{
		}

		// Clears and detaches the communication's GPS support when the activity is destroyed; if
		// clear fails, the error is reported and the support is still set to null.
		public void onDestroy()
		{
			if (_communicationExecution != null)
			{
				Communication communication = _communicationExecution.getCommunication();
				if (communication != null)
				{
					GpsSupport gpsSupport = communication.getGpsSupport();
					if (gpsSupport != null)
						try
						{
							gpsSupport.clear();
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
					communication.setGpsSupport(null);
				}
			}
		}

		public void onLowMemory()
		{
		}

		public void onPause()
		{
		}

		// Undoes the action button disabling done in beforeOnActionsDone for a Save.
		public void onResume()
		{
			activateActionButtonState();
		}

		public void onStart()
		{
		}

		public void onStop()
		{
		}
	};
	private final OnRefresh _onCommunicationExecutionPersist = new OnRefresh()
	{
		public void refresh() throws Exception
		{
			handleCommunicationExecutionPersist();
		}
	};
	/**
	 * Both switch callbacks rebuild the segmented control and return true.
	 */
	private final OnSwitchClicked _switchToBackClicked = new OnSwitchClicked()
	{
		public boolean clicked() throws Exception
		{
			refreshSegmentedControl();
			return true;
		}
	};
	private OnSwitchClicked _switchToNextClicked = new OnSwitchClicked()
	{
		public boolean clicked() throws Exception
		{
			refreshSegmentedControl();
			return true;
		}
	};

	public CommunicationExecutionWizardExtension(IComponent component)
	{
		super(component);
	}

	public void afterAction(EntityData componentData, int actionId)
	{
	}

	public void afterInitialization() throws Exception
	{
		if (_component != null)
		{
			ComponentObjectMediator mediator = _component.getComponentObjectMediator();
			_control = (Wizard) mediator.getObject();
			_control.setOnSwitchToNextClicked(_switchToNextClicked);
			_control.setOnSwitchToBackClicked(_switchToBackClicked);
			findCommunicationExecutionEntity();
			if (_communicationExecution != null)
			{
				Communication communication = _communicationExecution.getCommunication();
				// A communication in review opens the wizard in Review state with cancel left
				// enabled; any other opens it as New.
				boolean isEditable = !communication.isReview();
				Wizard.DialogState dialogState;
				if (!isEditable)
				{
					dialogState = Wizard.DialogState.Review;
					_control.setDisableCancel(false);
				}
				else
				{
					dialogState = Wizard.DialogState.New;
				}
				_control.setDialogState(dialogState);
				refreshSegmentedControl();
				// Registers _onCommunicationExecutionPersist as the execution's persist callback;
				// its refresh runs handleCommunicationExecutionPersist.
				_communicationExecution.setPersist(_onCommunicationExecutionPersist);
			}
		}
	}

	public void afterInitializeChildren()
	{
	}

	public void afterObjectPropertiesSet() throws Exception
	{
	}

	public EntityData afterProcessComponentData(Action action, EntityData componentData)
	{
		return null;
	}

	public void beforeAction(EntityData componentData, Action action)
	{
	}

	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{
		// Only a pending Save disables the button; the listener registered here turns it back on
		// in onResume.
		if (actionTypeIds.contains(Integer.valueOf(ActionType.Save.getValue())))
		{
			Step currentStep = _control.getCurrentStep();
			if (currentStep != null)
			{
				WizardButtons wizardButtons = currentStep.getWizardButtons();
				if (wizardButtons != null)
				{
					wizardButtons.setActionButtonEnabled(false);
					TouchActivity activity = (TouchActivity) _control.getContext();
					activity.addOnActivityStateChanged(_activityStateChanged);
				}
			}
		}
	}

	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	public void replacedDoAction(EntityData componentData, int actionId)
	{
	}

	/**
	 * Re-enables the current step's action button whatever resultCode is; when there is no step or
	 * no buttons, nothing changes.
	 */
	protected void handleActivityResult(int resultCode)
	{
		Step currentStep = _control.getCurrentStep();
		if (currentStep != null)
		{
			WizardButtons wizardButtons = currentStep.getWizardButtons();
			if (wizardButtons != null)
				wizardButtons.setActionButtonEnabled(true);
		}
	}

	protected void handleCommunicationExecutionPersist()
	{
		// A persist requested while another is still running is dropped, not queued.
		if (_persistTask == null)
		{
			final TouchActivity activity = (TouchActivity) _control.getContext();
			activity.showProgress();
			_persistTask = new AsyncTask<Void, Void, Void>()
			{

				protected Void doInBackground(Void params[])
				{
					try
					{
						// Runs on the background thread. An exception is handled here, so
						// onPostExecute still runs and dismisses the progress indicator.
						_communicationExecution.superPersist();
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
					return null;
				}

				protected void onPostExecute(Void result)
				{
					try
					{
						super.onPostExecute(result);
						activity.dismissProgress();
						// Clearing the task in onPostExecute, which runs on the main thread, lets
						// the next persist request start.
						_persistTask = null;
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
				}

			};
			_persistTask.execute(new Void[0]);
		}
	}

	private void activateActionButtonState()
	{
		Step currentStep = _control.getCurrentStep();
		if (currentStep != null)
		{
			WizardButtons wizardButtons = currentStep.getWizardButtons();
			if (wizardButtons != null)
				wizardButtons.setActionButtonEnabled(true);
		}
	}

	private void findCommunicationExecutionEntity() throws LibraryException
	{
		// The lookup runs only until an execution is found, and the cached one is reused after
		// that. It first tries the first CommunicationExecution in the wizard's
		// entities-to-persist collection and falls back to the container's static data.
		if (_communicationExecution == null)
		{
			Map<Entity, List<IEntityElement>> entityCollection = _control.getEntitiesToPersistColletion();
			List<IEntityElement> entityList = entityCollection.get(CommunicationExecutionEntity);
			if (entityList != null && !entityList.isEmpty())
				_communicationExecution = (CommunicationExecution) entityList.get(0);
			if (_communicationExecution == null)
			{
				EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
				_communicationExecution = (CommunicationExecution) componentData.getFirstElement(CommunicationExecutionEntity);
			}
		}
	}

	private void findSegmentedControl()
	{
		// Looked up again on each refresh; if the component is absent, any control found earlier
		// stays in the field.
		IComponent segmentedControlComponent = _component.getContainer().getOriginalComponent(ElementListFilteringButtonIdentifier);
		if (segmentedControlComponent != null)
		{
			ComponentObjectMediator segmentedControlMediator = segmentedControlComponent.getComponentObjectMediator();
			_segmentedControl = (SegmentedControl) segmentedControlMediator.getObject();
		}
	}

	private void refreshSegmentedControl() throws LibraryException
	{
		findSegmentedControl();
		findCommunicationExecutionEntity();
		if (_communicationExecution != null)
		{
			Integer communicationCurrentTypeId = _communicationExecution.getUICommunicationCurrentTypeId();
			CommunicationExecution auditedCommunicationExecution = _communicationExecution.getAuditedCommunicationExecution();
			CommunicationStep step;
			// When the current type id is 1 and an audited execution exists, the buttons follow
			// the audited execution's current step; otherwise they follow this execution's own
			// step.
			if (communicationCurrentTypeId != null && communicationCurrentTypeId.intValue() == 1
					&& auditedCommunicationExecution != null)
				step = auditedCommunicationExecution.getCurrentStep();
			else
				step = _communicationExecution.getCurrentStep();
			if (step != null)
			{
				boolean isAnyConsumerPromotion = step.isAnyConsumerPromotion();
				// Example: a step with a consumer promotion yields ids [0, 1, 2] and one without
				// yields [0, 1]; in both cases item 1 is then checked.
				List<Integer> availableSegmentedButtonsId = new ArrayList<Integer>();
				availableSegmentedButtonsId.add(Integer.valueOf(AddtitionalTasksButtonId));
				availableSegmentedButtonsId.add(Integer.valueOf(ObligatoryTasksButtonId));
				if (isAnyConsumerPromotion)
					availableSegmentedButtonsId.add(Integer.valueOf(ConsumerPromotionTasksButtonId));
				if (_segmentedControl != null)
				{
					_segmentedControl.rearrangeItems(availableSegmentedButtonsId);
					_segmentedControl.check(1);
				}
			}
		}
	}
}
