/*
 * Drives saving, locking and closing of a survey screen for an ISurveyView. Standard and Unknown
 * surveys offer a save-and-lock or save-only choice list, while Transitory ones go straight to the
 * view's save-and-lock. Saving can pass through a CRM task-list window and a signatures/addresses
 * dialog before a background persist task closes the activity on success. Closing clears the
 * wizard-in-progress state; a close without success also removes the survey's geolocation log and
 * either deletes or records its time log. The _persistTask field stops a second persist from
 * starting while one runs.
 */
package mobile.touch.core.staticcontainers.survey;

import android.os.AsyncTask;
import android.widget.AbsListView;
import android.widget.Toast;

import zallatia.common.IActivity;
import zallatia.common.IControlProperties;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.OnWindowClosed;
import zallatia.controls.choicelist.ChoiceListDialog;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.core.staticcontainers.ContainerViewHelper;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyModel;
import mobile.touch.domain.entity.task.CRMTaskManager;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.gps.GeolocationLogRepository;
import mobile.touch.repository.survey.SurveyRepository;

import neon.core.component.ContainerWindowManager;
import neon.core.component.DataSourceProvider;
import neon.core.service.NeonBinaryService;

public class SurveyViewPresenter
{
	private static final int AddressesViewContainerId = 1033;
	private static final int CollectSignaturesDialogContainerId = 1016;
	/**
	 * TypeId values of the rows in the save choice list, matched in handleSaveChoiceSelected.
	 */
	private static final int SaveAndLockId = 0;
	private static final int SaveWithoutLockId = 1;
	private static final int SignaturesViewContainerId = 1025;
	private static final int TaskListContainerId = 1018;
	/**
	 * Repository whose rows fill the save choice list; each row supplies a Name to display and a
	 * TypeId to act on.
	 */
	private static final int SaveChoiceRepositoryId = 228;

	private static final String SaveChoiceDisplayMapping = "Name";
	private static final String SaveChoiceIdMapping = "TypeId";

	/**
	 * Shown as a short toast when save-and-lock is requested but the caller reports the survey
	 * cannot be saved.
	 */
	private static final String CantSaveTextMessage =
		Dictionary.getInstance().translate("b29591c4-8509-43b3-a9f6-aacc83273151", "Wykonanie ankiety zawiera błędy i nie może być zablokowane.", ContextType.UserMessage);
	private static final String SaveChoiceTitle =
		Dictionary.getInstance().translate("73f7b95d-d1ea-4e41-9863-0aedcc56e81a", "Zakończ ankietę", ContextType.UserMessage);

	private final Survey _survey;
	private final ISurveyView _contextView;
	/**
	 * Created on the first showChoiceList call and reused afterwards.
	 */
	private ChoiceListDialog _choiceView;

	IControlProperties _controlProperties = new ControlPropertiesProvider();

	/**
	 * Runs when the signatures/addresses dialog closes and clears the done flag that saveSurvey
	 * set. On success the activity closes with a successful result, and surveyPersist is not run
	 * from here.
	 */
	private OnWindowClosed _collectSignaturesDialogWindowClosed = new OnWindowClosed()
	{
		@Override
		public void onWindowClosed(IActivity activity, boolean success) throws Exception
		{
			_survey.setShouldSetStatusDone(false);
			if(success)
			{
				close(true);
			}
		}
	};

	/**
	 * Non-null while a persist runs; surveyPersist ignores calls while it is set, and
	 * onPostExecute or onCancelled reset it to null.
	 */
	private AsyncTask<Boolean, Void, Boolean> _persistTask = null;

	private final OnSelectedChanged _saveChoiceSelectedValue = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{
			handleSaveChoiceSelected();
		}
	};

	/**
	 * Runs when the CRM task-list window closes; saving continues to saveSurvey only if that
	 * window closed with success.
	 */
	private OnWindowClosed _onWindowClosed = new OnWindowClosed()
	{
		@Override
		public void onWindowClosed(IActivity activity, boolean success) throws Exception
		{
			if (success)
			{
				saveSurvey();
			}
		}
	};

	public SurveyViewPresenter(ISurveyView contextView, Survey survey)
	{
		_contextView = contextView;
		_survey = survey;
	}

	/**
	 * Deletes the geolocation log rows keyed by the Survey entity type and this survey's id, then
	 * aborts any running GPS processing. Failures are passed to ExceptionHandler rather than
	 * thrown.
	 */
	public void clearGeolocationLogForSurvey()
	{
		try
		{
			GeolocationLogRepository geolocationLogRepository = (GeolocationLogRepository)RepositoryFactory.getInstance().getEntityRepository(
			                                                                                                                                     EntityType.GeolocationLog.getValue());
			geolocationLogRepository.deleteCollection(EntityType.Survey.getValue(), _survey.getId());

			//Abort current gps location task if needs to be
			GpsSupport gpsSupport = _survey.getGpsSupport();
			if(gpsSupport != null)
			{
				gpsSupport.abortProcessing();
			}
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Finishes the activity with the given result and clears the wizard-in-progress state for the
	 * survey. With result false, the geolocation log is cleared. A survey still in New state then
	 * has its user time log deleted; any other survey only gets its total time spent written.
	 */
	public void close(boolean result) throws Exception
	{
		TouchActivity activity = (TouchActivity)_contextView.getContext();
		activity.setSuccess(result);
		activity.finish();

		WizardInProgressInfoProvider.getInstance().stopEditingFact(_survey);
		WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
		WizardInProgressInfoProvider.getInstance().removeEntityInWizard(EntityType.Survey.getEntity());

		if(!result)
		{
			clearGeolocationLogForSurvey();

			if(_survey.getState().equals(EntityState.New))
			{
				_survey.deleteUserSurveyTimeLog();
			}
			else
			{
				persistTotalTimeSpentOnly();
			}
		}
	}

	/**
	 * Persists in the background without marking the survey done.
	 */
	public void handleSave() throws Exception
	{
		surveyPersist(false);
	}

	/**
	 * canBeSaved comes from the caller. If CRM tasks exist for the survey, the task-list window
	 * opens first and saving resumes from _onWindowClosed; otherwise it saves at once. When false,
	 * only a toast is shown.
	 */
	public void handleSaveAndLock(boolean canBeSaved) throws Exception
	{
		if (canBeSaved)
		{
			boolean callWizard = CRMTaskManager.getInstance().existsCRMTask(_survey);

			if (callWizard)
			{
				showCRMTask();
			}
			else
			{
				saveSurvey();
			}
		}
		else
		{
			Toast.makeText(_contextView.getContext().getApplicationContext(), CantSaveTextMessage,
						   Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Standard and Unknown models let the user pick save-and-lock or save-only from a choice list.
	 * Transitory hands straight to the view's save-and-lock, and any other model value does
	 * nothing.
	 */
	public void showLockDialog() throws Exception
	{
		SurveyDefinition surveyDefinition = _survey.getSurveyDefinition();
		SurveyModel surveyModel = surveyDefinition.getSurveyModel();

		switch (surveyModel)
		{
			case Unknown:
			case Standard:
				showChoiceList();
				break;
			case Transitory:
				_contextView.handleSaveAndLock();
				break;
		}
	}

	public void showPartyRoleCard() throws Exception
	{
		Integer partRoleId = _survey.getClientPartyRoleId();
		ContainerViewHelper.showPartyRoleCard(_contextView.getContext(), partRoleId);
	}

	/**
	 * Acts on the TypeId of the picked row. Id 0 hands off to the view's save-and-lock and id 1
	 * saves without lock; a null selection or any other id is ignored.
	 */
	protected void handleSaveChoiceSelected() throws Exception
	{
		DataRow selectedItem = _choiceView.getSelectedItem();

		if (selectedItem != null)
		{
			Integer identifier = selectedItem.getValueAsInt(SaveChoiceIdMapping);

			switch (identifier)
			{
				case SaveAndLockId:
					_contextView.handleSaveAndLock();
					break;
				case SaveWithoutLockId:
					handleSave();
					break;
			}
		}
	}

	/**
	 * Opens the addresses window with the survey as its entity data and no close callback.
	 */
	protected void showAddresses()
	{
		IActivity activity = (IActivity)_contextView.getContext();
		int commandContainerId = activity.getContainerId();
		int uniqueContainerId = activity.getUniqueContainerId();

		EntityData entityData = new EntityData();
		entityData.addEntityElement(_survey.getEntity(), _survey);

		ContainerWindowManager.getInstance().loadContainerWindow(AddressesViewContainerId, commandContainerId, entityData, null, uniqueContainerId, -1, null);
	}

	/**
	 * Same as showAddresses, but opens the signatures window.
	 */
	protected void showSignatures()
	{
		IActivity activity = (IActivity)_contextView.getContext();
		int commandContainerId = activity.getContainerId();
		int uniqueContainerId = activity.getUniqueContainerId();

		EntityData entityData = new EntityData();
		entityData.addEntityElement(_survey.getEntity(), _survey);

		ContainerWindowManager.getInstance().loadContainerWindow(SignaturesViewContainerId, commandContainerId, entityData, null, uniqueContainerId, -1, null);
	}

	/**
	 * Builds a single-choice dialog with clearing disabled, fed from the save-choice repository,
	 * whose selection calls handleSaveChoiceSelected.
	 */
	private void createChoiceView() throws Exception
	{
		IBinaryService service = new NeonBinaryService();
		_choiceView = new ChoiceListDialog(_contextView.getContext(), service);

		_choiceView.setChoiceDialogTitle(SaveChoiceTitle);
		_choiceView.setIdMapping(SaveChoiceIdMapping);
		_choiceView.setDisplayMapping(SaveChoiceDisplayMapping);
		_choiceView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		_choiceView.setOnSelectedValues(_saveChoiceSelectedValue);
		_choiceView.setEnableClear(false);

		IControlProperties controlProperties = new ControlPropertiesProvider();

		_choiceView.setMinItemCountForQuickSearchDisplay(controlProperties.getMinItemCountForQuickSearchDisplay());

		// If reading the threshold from the field's provider fails, the error is reported and the
		// value set just above stays.
		try
		{
			_choiceView.setMinItemCountForQuickSearchDisplay(_controlProperties.getMinItemCountForQuickSearchDisplay());
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		IDataSource dataSource = createDataSource(SaveChoiceRepositoryId);
		_choiceView.setDataSource(dataSource);
	}

	/**
	 * Wraps the repository id in a DataSource served by the shared DataSourceProvider.
	 */
	private IDataSource createDataSource(int repositoryId)
	{
		RepositoryIdentity identity = new RepositoryIdentity(repositoryId);

		IDataSource result = new DataSource(identity, 0, DataSourceProvider.getInstance());

		return result;
	}

	/**
	 * Used when a survey that is not New closes without success. It refreshes the user time log
	 * and writes only the total time spent, with no full persist.
	 */
	private void persistTotalTimeSpentOnly() throws Exception
	{
		_survey.updateUserSurveyTimeLog();
		SurveyRepository surveyRepository = (SurveyRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Survey.getValue());
		surveyRepository.updateTotalTimeSpent(_survey);
	}

	/**
	 * Attaches the current CRM task lists first. If either the signature or the address control
	 * flag equals 1, the survey is marked to be set done and the collection dialog opens. For
	 * example, a null signature flag and an address flag of 1 opens the dialog; otherwise the
	 * survey persists with the done status.
	 */
	private void saveSurvey()
	{
		setConnectedTaskList();

		Integer showSignaturesControl = _survey.getUIShowSignatureControl();
		Integer showAddressesControl = _survey.getUIShowAddressCollectionControl();
		if ((showSignaturesControl != null && showSignaturesControl.equals(1)) || (showAddressesControl != null && showAddressesControl.equals(1)))
		{
			_survey.setShouldSetStatusDone(true);
			showCollectSignaturesAndAddressesDialog();
		}
		else
		{
			surveyPersist(true);
		}
	}

	/**
	 * Copies the CRM task manager's current and historical-to-update task lists onto the survey.
	 */
	private void setConnectedTaskList()
	{
		List<Task> taskList = CRMTaskManager.getInstance().getTaskList();
		List<Task> historicalTasksToUpdate = CRMTaskManager.getInstance().getHistoricalTasksToUpdate();
		_survey.setConnectedTaskList(taskList, historicalTasksToUpdate);
	}

	/**
	 * Passes _onWindowClosed, so a successful close of the task-list window continues to
	 * saveSurvey.
	 */
	private void showCRMTask()
	{
		setConnectedTaskList();

		IActivity activity = (IActivity)_contextView.getContext();
		int commandContainerId = activity.getContainerId();
		int uniqueContainerId = activity.getUniqueContainerId();

		EntityData entityData = new EntityData();
		entityData.addEntityElement(_survey.getEntity(), _survey);

		ContainerWindowManager.getInstance().loadContainerWindow(TaskListContainerId, commandContainerId, entityData, _onWindowClosed, uniqueContainerId, -1, null);
	}

	private void showChoiceList() throws Exception
	{
		if (_choiceView == null)
		{
			createChoiceView();
		}

		_choiceView.showList();
	}

	private void showCollectSignaturesAndAddressesDialog()
	{
		IActivity activity = (IActivity)_contextView.getContext();
		int commandContainerId = activity.getContainerId();
		int uniqueContainerId = activity.getUniqueContainerId();

		EntityData entityData = new EntityData();
		entityData.addEntityElement(_survey.getEntity(), _survey);

		ContainerWindowManager.getInstance().loadContainerWindow(CollectSignaturesDialogContainerId, commandContainerId, entityData, _collectSignaturesDialogWindowClosed, uniqueContainerId, -1, null);
	}

	/**
	 * Runs the save on an AsyncTask and shows progress from onPreExecute until the task completes.
	 * A call made while a task is active is dropped.
	 */
	private void surveyPersist(final Boolean shouldSetStatusDone)
	{
		if (_persistTask == null)
		{
			final TouchActivity activity = ((TouchActivity)_contextView.getContext());

			_persistTask = new AsyncTask<Boolean, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Boolean... params)
				{
					// closeWindow stays false if anything throws, so the activity stays open after
					// a failed save.
					boolean closeWindow = false;
					boolean shouldSetStatusDone = params[0];

					try
					{
						SurveyDefinition surveyDefinition = _survey.getSurveyDefinition();
						SurveyModel surveyModel = surveyDefinition.getSurveyModel();

						// Standard and Unknown surveys are optionally marked done, get their
						// effectiveness and time logs updated (the communication's too, if
						// present), then persist. Transitory surveys are only marked done.
						switch (surveyModel)
						{
							case Unknown:
							case Standard:
								if (shouldSetStatusDone)
								{
									_survey.setStatusDone();
								}
								_survey.updateIsEffective();
								_survey.updateUserSurveyTimeLog();

								Communication communication = _survey.getCommunication();

								if (communication != null)
								{
									communication.updateUserCommunicationTimeLog();
								}

								_survey.persist();
								break;
							case Transitory:
								_survey.setStatusDone();
								break;
						}

						closeWindow = true;
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}

					return closeWindow;
				}

				// Resets the task field so a later save can start again.
				@Override
				protected void onCancelled(Boolean closeWindow)
				{
					activity.dismissProgress();
					_persistTask = null;
				}

				@Override
				protected void onPostExecute(Boolean closeWindow)
				{
					try
					{
						super.onPostExecute(closeWindow);
						activity.dismissProgress();

						// close(true) runs on the UI thread after the progress is dismissed; the
						// finally block resets _persistTask even if close throws.
						if (closeWindow)
						{
							close(true);
						}
					}
					catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
					finally
					{
						_persistTask = null;
					}
				}

				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					activity.showProgress();
				}
			};
			_persistTask.execute(shouldSetStatusDone);
		}
	}
}
