/*
 * Drives the replication screen: it decides when a database replication may start, runs it on a
 * ReplicationTask, and turns each progress report into a screen state, a follow-up action or a
 * dialog. User actions arrive through listeners wired into the ReplicationView. Dialog choices
 * come back as EventBus events handled by the onEvent methods, which move the first-setup chain on
 * from database to service user to language. The _replicationStep field records how far the flow
 * has got and steers the back button, the synchronize button and how later progress reports are
 * handled. An application update reuses this flow: it replicates first, then downloads and
 * installs the update package, and the download reports its progress through the same handler.
 * Every change of screen state goes through setupUI, which also pauses or resumes device services.
 */
package neon.core.staticcontainers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.Connectivity;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.Debug;
import zallatia.common.IActivity;
import zallatia.common.IControlContainer;
import zallatia.common.Logger;
import zallatia.common.OnActivityResult;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.SizeCalculator;
import zallatia.common.SqlDateFormatter;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.ValueFormatter;
import zallatia.common.Version;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFile;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.files.SupportedFileTypes;
import zallatia.controls.IApplication;
import zallatia.controls.QuestionDialog;
import zallatia.controls.binarydatadownload.BinaryFileDownloadHolder;
import zallatia.controls.binarydatadownload.OnDownloadFileProgress;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.data.DataRow;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;
import zallatia.replication.OnReplicationProgress;
import zallatia.replication.ReplicationConfig;
import zallatia.replication.ReplicationProgressData;
import zallatia.replication.ReplicationState;
import zallatia.replication.ReplicationStep;
import zallatia.replication.ReplicationTask;

import java.util.List;
import java.util.Locale;

import neon.core.Configuration;
import neon.core.IAddressationCollectionCache;
import neon.core.ITouchWindow;
import neon.core.StaticContainer;
import neon.core.StaticDictionary;
import neon.core.component.ContainerWindowManager;
import neon.core.entity.DatabaseInfo;
import neon.core.entity.EntityType;
import neon.core.exception.CrashReportSender;
import neon.core.repository.ISystemReminderManager;
import neon.core.repository.SynchInfoRepository;
import neon.core.repository.TablePoolRepository;
import neon.core.repository.UpdateRepository;
import neon.core.service.ExternalDataSourceManager;
import neon.core.service.UserPreferences;
import neon.core.service.binarydatadownload.DownloaderService;
import neon.core.synchronize.DBTableManager;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.PublicationService;
import neon.core.synchronize.ReplicationViewSettings;
import neon.core.synchronize.SynchronizationServerHost;
import neon.core.synchronize.SynchronizationServerInfo;
import neon.core.synchronize.database.DatabaseChoiceDialog;
import neon.core.synchronize.database.DatabaseChosenEvent;
import neon.core.synchronize.database.ShowDatabaseChoiceDialogEvent;
import neon.core.synchronize.language.LanguageChoiceDialog;
import neon.core.synchronize.language.LanguageChosenEvent;
import neon.core.synchronize.language.ShowLanguageChoiceDialogEvent;
import neon.core.synchronize.password.PasswordChangeDialog;
import neon.core.synchronize.password.ShowPasswordChangeDialogEvent;
import neon.core.synchronize.serviceuser.ServiceUserChoiceDialog;
import neon.core.synchronize.serviceuser.ServiceUserChosenEvent;
import neon.core.synchronize.serviceuser.ShowServiceUserChoiceDialogEvent;
import neon.core.synchronize.shared.CloseDialog;
import neon.core.synchronize.shared.CloseDialogItemClickEvent;
import neon.core.synchronize.shared.ErrorDialog;
import neon.core.synchronize.shared.InformationDialog;
import neon.core.synchronize.shared.ShowCloseDialogEvent;
import neon.core.synchronize.shared.ShowErrorDialogEvent;
import neon.core.synchronize.shared.ShowInformationDialogEvent;
import neon.core.synchronize.translations.ReplicationErrorsTranslations;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ReplicationWindow implements ITouchWindow {
	/**
	 * SETTINGS_ACTIVITY_ID is the request code used when the permission dialog opens the system
	 * application settings. SYSTEM_CLOCK_GUARD_ID is the only request code that
	 * handleSystemClockGuardActivityResult reacts to.
	 */
	protected static final int SETTINGS_ACTIVITY_ID = 0;
	protected static final int SYSTEM_CLOCK_GUARD_ID = 1;
	/**
	 * Results of checkNewerVersion. prepareUpdatePanel shows the update panel for any value other
	 * than APP_UP_TO_DATE, and shows the recreate label only for EXISTS_NEW_APP_AND_DB.
	 */
	private static final int APP_UP_TO_DATE = 0;
	private static final int EXISTS_NEW_APP = 1;
	private static final int EXISTS_NEW_APP_AND_DB = 2;

	/**
	 * These texts are static final, so each is translated only once, when the class is
	 * initialised. A dictionary change made later does not reach them.
	 */
	private static final String CANCEL_BUTTON_TEXT = Dictionary
			.getInstance()
			.translate(
					"48836360-6fed-11e4-9803-0800200c9a66",
					"Anuluj",
					ContextType.UserMessage);
	private static final String CLEAR_BUTTON_TEXT = Dictionary
			.getInstance()
			.translate(
					"34b8283e-4a6d-47da-acb6-ed3a777c70e4",
					"Wyczyść",
					ContextType.UserMessage);
	private static final String CLEAR_DATABASE_QUESTION_TEXT = Dictionary
			.getInstance()
			.translate(
					"34f669f4-d709-4f50-af06-2d044289f164",
					"Czy na pewno chcesz wyczyścić bazę danych?",
					ContextType.UserMessage);
	private static final String EXTERNAL_STORAGE_MISSING_TEXT = Dictionary
			.getInstance()
			.translate(
					"1b95a701-c08f-4ab2-babf-2fc9e1d06378",
					"Karta pamięci jest niezbędna do przeprowadzenia aktualizacji.\nWłóż kartę i spróbój ponownie.",
					ContextType.UserMessage);
	private static final String EXTERNAL_STORAGE_MISSING_TITLE_TEXT = Dictionary
			.getInstance()
			.translate(
					"cd8dd684-02eb-4364-b51f-44b0f2a5dfa9",
					"Brak karty pamięci",
					ContextType.UserMessage);
	private static final String MENU_CLEAR_DATABASE_TEXT = Dictionary
			.getInstance()
			.translate(
					"abe9f898-c668-4cf3-88ca-60bd939fcc9d",
					"Wyczyść bazę",
					ContextType.UserMessage);
	private static final String NO_REPLICATION_TEXT = Dictionary
			.getInstance()
			.translate(
					"39f8e23f-e910-4b23-b24e-176364209571",
					"Brak replikacji",
					ContextType.UserMessage);
	private static final String OK_TEXT = Dictionary
			.getInstance()
			.translate(
					"988b6d0c-830b-448a-a3f6-bd34d5d4935d",
					"OK",
					ContextType.UserMessage);
	private static final String PERMISSION_TEXT = Dictionary
			.getInstance()
			.translate(
					"a9c00ff4-7dde-43d0-acd1-eec2da323641",
					"Aktualizacja wymaga włączonej opcji: nieznane źródła.\nUstaw odpowiednie uprawnienia i spróbuj ponownie.",
					ContextType.UserMessage);
	private static final String PERMISSION_TITLE_TEXT = Dictionary
			.getInstance()
			.translate(
					"e19f6a94-d54f-4242-9eef-0115083b770a",
					"Brak uprawnień do aktualizacji",
					ContextType.UserMessage);
	private static final String REPLICATION_TITLE_TEXT = Dictionary
			.getInstance()
			.translate(
					"bd3345fc-864f-40b4-b715-c8e8a545b986",
					"Replikacja",
					ContextType.UserMessage);
	private static final String TIME_SERVER_CONNECTION_ERROR_DIALOG_TITLE = Dictionary
			.getInstance()
			.translate(
					"6259104d-8dc3-4949-9d0f-e0ded8d03bd3",
					"Serwer czasu", ContextType.UserMessage);
	private static final String TIME_SERVER_CONNECTION_ERROR_MESSAGE_TEXT = Dictionary
			.getInstance()
			.translate(
					"2156d493-257e-4cb9-b766-7fd7ce935913",
					"Nie udało się połączyć z serwerem czasu.\nNie można wykonać replikacji.",
					ContextType.UserMessage);
	private static final String UPDATE_CONFIRMATION_MESSAGE = Dictionary
			.getInstance()
			.translate(
					"3ad45991-f93d-45ea-ae65-ae89c5eab7ed",
					"Pobieranie aktualizacji wymaga przerwania aktualnie pobieranych danych binarnych. Czy chcesz kontynuować?",
					ContextType.UserMessage);
	private static final String UPDATE_CONFIRMATION_TITLE = Dictionary
			.getInstance()
			.translate(
					"32cd8a6a-3df0-4fc6-9dab-5312992ef5fb",
					"Ostrzeżenie",
					ContextType.UserMessage);
	private static final String UPDATE_WINDOW_TITLE = Dictionary
			.getInstance()
			.translate(
					"d71a0cfd-7ec8-4840-b775-92b3c7ec7d05",
					"Aktualizacja",
					ContextType.UserMessage);

	/**
	 * Name and size of the newest release. checkNewerVersion sets them only when that release is
	 * newer than the running code; otherwise they keep whatever value they had before.
	 */
	private String _appSizeText;
	private String _appVersionText;
	/**
	 * _isUpdateMode is set once an update has been requested. A successful replication then goes
	 * on to download the package, and the back button logs out. _isUpdateDownloadMode is set once
	 * the download has been queued. From then on the synchronize button starts the download again,
	 * the cancel button cancels the download, and the update panel stays hidden.
	 */
	private boolean _isUpdateDownloadMode;
	private boolean _isUpdateMode;
	private PublicationService _publicationService;
	private ReplicationTask _replicationTask;
	private StringBuilder _stringBuilder;
	/**
	 * OK button of the missing-permission dialog; it opens the system application settings so the
	 * user can change the install option.
	 */
	private final OnClickListener _permissionOkClick = new OnClickListener() {
		public boolean onClick(View v) {
			handlePermissionOkClick();
			return true;
		}
	};
	/**
	 * Declining the pending-download question closes the whole activity instead of returning to
	 * the replication screen.
	 */
	private OnClickListener _cancelQuestionDialogListener = new OnClickListener() {
		public boolean onClick(View view) throws Exception {
			_activity.finish();
			return true;
		}
	};
	private OnActivityResult _systemClockGuardActivityResult = new OnActivityResult() {
		public void closed(int requestCode, int resultCode, Intent data) {
			handleSystemClockGuardActivityResult(requestCode, resultCode);
		}
	};
	/**
	 * Confirming goes on with replication before the update. The pending downloads themselves are
	 * cleared later, in beginUpdateDownload, once that replication has succeeded.
	 */
	private OnClickListener _confirmQuestionDialogListener = new OnClickListener() {
		public boolean onClick(View view) throws Exception {
			beginReplicationBeforeUpdate();
			return true;
		}
	};
	
	/**
	 * Callbacks for the update package download. onStart prepares the shared progress data and
	 * marks the step DownloadingApplication, so every progress report published afterwards carries
	 * that step.
	 */
	private OnDownloadFileProgress _updateDownloadProgress = new OnDownloadFileProgress(){

		public boolean onFinish(BinaryFileDownloadHolder binaryFileDownloadHolder) throws Exception {
			IBinaryFile file = binaryFileDownloadHolder.getFile();
			boolean wasCorrect = binaryFileDownloadHolder.isCorrect();
			
			// Only a download marked correct is handed to installation. The shared progress data
			// is freed after both outcomes, pairing the initialize call in onStart.
			if (wasCorrect){
				_replicationStep = ReplicationStep.FinishedSuccessful;
				installApplication(file);
				setupUI(ReplicationView.RepViewState.AfterValidReplication);
			}
			else{
				_replicationStep = ReplicationStep.InterruptedDueToAnError;
				setupUI(ReplicationView.RepViewState.OnError);
			}
			
			ReplicationProgressData.free();
			
			return true;
		}

		public void onStart(BinaryFileDownloadHolder binaryFileDownloadHolder) throws Exception {
			ReplicationProgressData.initialize();
			_replicationStep = ReplicationStep.DownloadingApplication;
		}
		
		public void progress(BinaryFileDownloadHolder binaryFileDownloadHolder) {
			publishUpdateProgress(binaryFileDownloadHolder);			
		}
		
	};
	/**
	 * Receives progress from the replication task and from the update download. Any exception
	 * stops here and goes to the ExceptionHandler, so it never travels back into the code that
	 * reported the progress.
	 */
	private final OnReplicationProgress _onReplicationProgress = new OnReplicationProgress() {
		public void onProgress(ReplicationProgressData replicationProgressData) {
			try {
				handleReplicationProgress(replicationProgressData);
			}
			catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	};
	protected final IActivity _activity;
	private final Context _context;
	/**
	 * _selectedServer starts as the manager's current selection, is replaced by each
	 * DatabaseChosenEvent and is cleared by clearDatabase. isSuperUser and isTrainingUser return
	 * false while it is null.
	 */
	private ISynchronizationManager _synchronizationManager;
	private SynchronizationServerInfo _selectedServer;
	protected ApplicationInfo _applicationInfo;
	/**
	 * Current position in the replication flow; it starts at BeforeReplication.
	 */
	private ReplicationStep _replicationStep;
	/**
	 * Holds a value only when the component data carried a PublicationId. That alone decides
	 * _isPublication.
	 */
	protected Integer _synchPublicationId;
	protected Integer _selectedLanguageId;
	protected boolean _isPublication;
	protected String _serviceLogin;
	/**
	 * 1 when the multimedia checkbox is on or a Wi-Fi connection was detected, otherwise 0. It is
	 * sent to the server as the connection quality.
	 */
	private int _connectionQuality;
	/**
	 * True while the local database is empty. It selects the first-setup chain, the close dialog
	 * on back, and what happens after a successful run.
	 */
	private boolean _firstReplication;
	private final ErrorDialog _errorDialog;
	private final InformationDialog _informationDialog;
	private final CloseDialog _closeDialog;
	private final DatabaseChoiceDialog _databaseChoiceDialog;
	private final ServiceUserChoiceDialog _serviceUserChoiceDialog;
	private final LanguageChoiceDialog _languageChoiceDialog;
	private final PasswordChangeDialog _passwordChangeDialog;
	private final ReplicationView _replicationView;

	public ReplicationWindow(IActivity activity,
			ISynchronizationManager synchronizationManager,
			EntityData componentData) throws Exception {

		_activity = activity;
		_context = (Context) activity;
		_synchronizationManager = synchronizationManager;
		_selectedServer = _synchronizationManager.getSelectedServer();
		_applicationInfo = ApplicationContext.getInstance()
				.getApplicationInfo();
		_replicationStep = ReplicationStep.BeforeReplication;

		// A null componentData leaves both ids null, so the window runs as an ordinary
		// replication.
		if (componentData != null) {
			_synchPublicationId = (Integer) componentData
					.getValue(EntityType.Replication.getEntity(),
							"PublicationId");

			_selectedLanguageId = (Integer) componentData
					.getValue(EntityType.Replication.getEntity(),
							"LanguageId");
		}
		_isPublication = _synchPublicationId != null;

		// For a publication, the service login and the multimedia flag come from the last stored
		// synchronisation info. Otherwise the quality is 1 on Wi-Fi and 0 on any other connection,
		// and in debug builds it stays at its default of 0.
		if (_isPublication) {
			SynchInfoRepository synchInfoRepository = new SynchInfoRepository(
					null);
			_serviceLogin = synchInfoRepository.getServiceLogin();
			_connectionQuality = synchInfoRepository
					.getLastPublicationContainsMultimedia();
		} else {
			if (!Debug.isDebug()) {
				_connectionQuality = determineConnectionQuality();
			}
		}

		_firstReplication = isFirstReplication();
		_activity.setWindowTitle(REPLICATION_TITLE_TEXT);
		_activity.setHideHomeMenuItem(true);

		addOnActivityStateChanged();
		addOnBackButtonPressed();
		// The window subscribes to the EventBus before its dialogs are created. free() unregisters
		// it and frees each dialog when the activity is destroyed.
		EventBus.getDefault().register(this);

		_errorDialog = new ErrorDialog(_context);
		_informationDialog = new InformationDialog(_context);
		_closeDialog = new CloseDialog(_context);
		_databaseChoiceDialog = new DatabaseChoiceDialog(_context,
				_synchronizationManager);
		_serviceUserChoiceDialog = new ServiceUserChoiceDialog(_context);
		_languageChoiceDialog = new LanguageChoiceDialog(_context);
		_passwordChangeDialog = new PasswordChangeDialog(_context);
		// The view is built after _connectionQuality is known, because its multimedia checkbox
		// starts checked only when the quality is 1.
		_replicationView = createReplicationView();

		setupUI(ReplicationView.RepViewState.Before);

		// An empty database starts the setup chain with the database choice. A publication starts
		// replicating at once. In every other case the window waits for the synchronize button.
		if (_firstReplication) {
			chooseDatabase();
		} else if (_isPublication) {
			checkAndStartReplication();
		}
	}

	@Override
	public IControlContainer createView() {
		return _replicationView;
	}

	/**
	 * Called from the activity's onDestroy hook. It unregisters from the EventBus and then frees
	 * each of the seven dialogs.
	 */
	public void free() {
		EventBus.getDefault().unregister(this);

		_databaseChoiceDialog.free();
		_serviceUserChoiceDialog.free();
		_languageChoiceDialog.free();
		_informationDialog.free();
		_errorDialog.free();
		_passwordChangeDialog.free();
		_closeDialog.free();
	}

	/**
	 * The chosen language is always kept for the replication config. Only outside the first
	 * replication does it also show that language's publication, through a PublicationService that
	 * is created on first use and then reused.
	 */
	@Subscribe
	public void onEvent(LanguageChosenEvent languageChosenEvent) {
		_selectedLanguageId = languageChosenEvent.getLanguageId();

		if (!_firstReplication) {
			if (_publicationService == null)
				_publicationService = new PublicationService(_context);

			_publicationService.showLanguagePublication(_selectedLanguageId);
		}
	}

	@Subscribe
	public void onEvent(CloseDialogItemClickEvent closeDialogItemClickEvent) {
		try {
			// Position 0 of the close dialog retries the replication and position 1 reloads the
			// application. Any other position does nothing.
			switch (closeDialogItemClickEvent.getPosition()) {
			case 0:
				checkAndStartReplication();
				break;
			case 1:
				IApplication app = (IApplication) _context
						.getApplicationContext();
				app.reloadApplication();
				break;
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	@Subscribe
	public void onEvent(ServiceUserChosenEvent serviceUserChosenEvent) {
		_serviceLogin = serviceUserChosenEvent.getSelectedLogin();

		// A null login keeps the previous service login. On a first replication, a super user who
		// has no language yet is led on to the language choice, which is the last step of the
		// setup chain.
		if (_serviceLogin != null) {
			_applicationInfo.setServiceLogin(_serviceLogin);

			if (_firstReplication && isSuperUser() && _selectedLanguageId == null) {
				try {
					showLanguageChangeDialog();
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		}
	}

	@Subscribe
	public void onEvent(DatabaseChosenEvent databaseChosenEvent) {
		_selectedServer = databaseChosenEvent.getSelectedServer();

		try {
			// On a first replication the database choice leads on to the service-user choice, but
			// only for non-training super users outside external deployments. On later runs, a
			// training account forces the connection quality to 0.
			if (_firstReplication) {
				if (isSuperUser() && !isTrainingUser() && !Configuration.isExternalDeployment())
					chooseServiceUser();
			} else {
				if (isTrainingUser())
					_connectionQuality = 0;
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}
	
	//App update mode
	public void setupBeforeUpdateSynchronization() throws Exception{
		Activity activity = (Activity) _replicationView.getContext();
		IApplication application = (IApplication) activity.getApplication();
		
		DownloaderService ds = (DownloaderService) application.getDownloaderService();
		boolean hasPendingTasks = ds.hasAnyPendingTask();
		
		if (hasPendingTasks)
			showPendingDownloadTaskNotification(activity);
		else
			beginReplicationBeforeUpdate();
	}

	/**
	 * The returned value goes back to the activity's back-button handler. It stays true unless the
	 * step is BeforeReplication, or a failed non-update run is not a first replication; in those
	 * cases it takes the result of hasToShowCloseDialog.
	 */
	protected boolean handleBackButtonPressed() throws Exception {
		boolean result = true;

		switch (_replicationStep) {
		// Before replication, only a first replication posts the close dialog. This case breaks,
		// so it never reaches the cancel handling.
		case BeforeReplication:
			result = hasToShowCloseDialog();
			break;

		// These cases have no break. After their own work, the error and cancel steps run the
		// finished block and then the default block, so each also calls handleCancelButtonClicked.
		case InterruptedDueToAnError:
		case CanceledByUser: {
			if (!_isUpdateMode)
				ExternalDataSourceManager.getInstance()
						.reloadExternalDataSources(_context);
		}

		case FinishedSuccessful: {
			// In update mode, session logging is switched back on before the logout, whatever the
			// outcome of the run.
			if (_isUpdateMode) {
				_activity.setLogSession(true);

				IApplication app = (IApplication) _activity
						.getApplicationContext();
				app.logout();
			} else {
				// This branch is shared with the fall-through from the failure cases, so it checks
				// the step again. Only a real success leaves the screen; a failed run may show the
				// close dialog instead.
				if (_replicationStep
						.equals(ReplicationStep.FinishedSuccessful)) {
					afterValidReplication();
				} else
					result = hasToShowCloseDialog();
			}
		}

		// Every step other than BeforeReplication ends here. During a run this aborts the task; in
		// download mode it cancels the download.
		default:
			handleCancelButtonClicked();
			break;
		}

		return result;
	}

	protected void handleConfigClicked() throws Exception {
		chooseDatabase();
	}

	protected void handlePermissionOkClick() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
		_activity.startActivityForResult(intent, SETTINGS_ACTIVITY_ID);
	}

	/**
	 * The update goes ahead only when the repository holds a release id. Without one, the click
	 * does nothing.
	 */
	protected void handleUpdateClick() throws Exception {
		UpdateRepository updateRepository = new UpdateRepository(null);
		Integer lastReleaseId = updateRepository.getReleaseId();

		if (lastReleaseId != null)
			setupBeforeUpdateSynchronization();
	}

	/**
	 * Only onDestroy does any work here: it releases the EventBus subscription and the dialogs
	 * through free().
	 */
	private void addOnActivityStateChanged() {
		OnActivityStateChanged onActivityStateChanged = new OnActivityStateChanged() {
			public void onCreate(Bundle savedInstanceState) {
			}

			public void onDestroy() {
				free();
			}

			public void onLowMemory() {
			}

			public void onPause() {
			}

			public void onResume() {
			}

			public void onStart() {
			}

			public void onStop() {
			}
		};
		_activity.addOnActivityStateChanged(onActivityStateChanged);
	}

	private void addOnBackButtonPressed() {
		OnBackButtonPressed backButtonPressed = new OnBackButtonPressed() {
			public boolean pressed() throws Exception {
				return handleBackButtonPressed();
			}
		};

		_activity.setOnBackButtonPressed(backButtonPressed);
	}

	/**
	 * The chosen language is stored as the dictionary id in the shared ApplicationInfo before the
	 * application restarts.
	 */
	private void afterPublication() throws Exception {
		ApplicationContext applicationContext = ApplicationContext
				.getInstance();
		ApplicationInfo applicationInfo = applicationContext
				.getApplicationInfo();
		applicationInfo.setDictionaryId(_selectedLanguageId);
		
		IApplication application = (IApplication) _activity
				.getApplicationContext();
		
		application.restartApplication();
		
	}

	/**
	 * Additional tables are generated after every normal replication. A first run then saves the
	 * login and lets the application restart if it needs to. Later runs reload the external data
	 * sources and let the reminder manager react to the replication.
	 */
	private void afterReplicationFinished() throws Exception {
		DBTableManager dBTableManager = new DBTableManager();
		dBTableManager.generateAdditionalTables(_context);

		IApplication application = (IApplication) _context
				.getApplicationContext();

		if (_firstReplication) {
			saveLogin();
			application.restartApplicationIfNeed(null);
		} else {
			ExternalDataSourceManager.getInstance()
					.reloadExternalDataSources(_context);
			ContainerWindowManager containerWindowManager = ContainerWindowManager
					.getInstance();
			ISystemReminderManager iSystemReminderManager = containerWindowManager
					.getISystemReminderManager();
			iSystemReminderManager.afterReplication();
		}
	}

	/**
	 * A publication restarts the application. Otherwise the addressation cache and the last
	 * warning date are cleared before leaving the screen, which leads to the empty-database path
	 * on a first run and to the dashboard on later runs. Failures are only logged, so the window
	 * stays open.
	 */
	private void afterValidReplication() {
		try {
			IApplication application = (IApplication) _activity
					.getApplicationContext();

			if (_isPublication) {
				application.restartApplication();
			} else {
				_activity.showProgress();

				ContainerWindowManager containerWindowManager = ContainerWindowManager
						.getInstance();
				IAddressationCollectionCache addressationCollectionCache = containerWindowManager
						.getAddressationCollectionCache();
				addressationCollectionCache.clearCache();
				TablePoolRepository.clearLastWarningDate();

				if (_firstReplication) {
					UserPreferences userPreferences = UserPreferences
							.getInstance();
					userPreferences.updatePreviousDetails();

					application.afterEmptyDatabaseSynchronization();
				} else {
					application.showDashboard();
					application.afterNotEmptyBaseSynchronization();
				}
			}
		} catch (Exception e) {
			ExceptionHandler.logException(e,
					"Błąd podczas próby przejścia na okno logowania");
		}
	}
	
	/**
	 * The permission check runs first. Because of the && short-circuit, the storage check and its
	 * dialog happen only when installing is allowed. If either check fails, _isUpdateMode stays
	 * set, and the next successful replication will still go on to the download.
	 */
	private void beginReplicationBeforeUpdate() throws Exception{	
		setupUI(ReplicationView.RepViewState.Before);

		UpdateRepository updateRepository = new UpdateRepository(null);
		updateRepository.setFakeDate();

		_isUpdateMode = true;

		if (checkPermissions() && checkExternalStorage()) {
			checkAndStartReplication();
		}
	}
	
	/**
	 * Clears every other pending download, then queues the update package named by the release id.
	 * The package is queued as a .zip in the Replication file type's directory, with a declared
	 * size of 0. The step goes back to BeforeReplication until the download's onStart marks it
	 * DownloadingApplication.
	 */
	private void beginUpdateDownload() throws Exception{		
		_replicationStep = ReplicationStep.BeforeReplication;
		
		if (_stringBuilder == null)
			_stringBuilder = new StringBuilder(1024);
		
		Activity activity = (Activity)_activity;
		IApplication application = (IApplication) activity.getApplication();
		DownloaderService downloaderService = (DownloaderService) application.getDownloaderService();	
		downloaderService.clearAnyPendingTasks();
		
		Integer typeId = SupportedFileTypes.Replication.getTypeId();
		String remotePath = SupportedFileTypes.Replication.getDirectoryName();
		Integer fileSize = 0;		
		UpdateRepository updateRepository = new UpdateRepository(null);
		Integer updateId = updateRepository.getReleaseId();		
		
		IBinaryFile file = new BinaryFile(updateId, typeId, "update", BinaryFileType.File, 
				remotePath, fileSize, ".zip", null, null, true, null, null);
		
		downloaderService.downloadFile(file, _updateDownloadProgress);			
		
		// The flag is set only after the download has been queued. If downloadFile throws, the
		// window keeps its previous mode and title.
		_isUpdateDownloadMode = true;
		_activity.setWindowTitle(UPDATE_WINDOW_TITLE);
		
		setupUI(ReplicationView.RepViewState.InProgress);
	}

	private boolean canPerformSynchronization() throws Exception {
		return _synchronizationManager
				.canPerformSynchronization(_replicationView);
	}
	
	/**
	 * Clears the download queue and resets the screen. _isUpdateDownloadMode is left set, so the
	 * synchronize button will start the download again.
	 */
	private void cancelUpdateDownload() throws Exception{
		IApplication application = (IApplication) _activity.getApplicationContext();
		DownloaderService ds = (DownloaderService) application.getDownloaderService();
		ds.clearAnyPendingTasks();
		
		_replicationStep =  ReplicationStep.BeforeReplication;
		setupUI(ReplicationView.RepViewState.Before);
	}

	/**
	 * The checks run in this order: a database must be chosen, and a non-training super user must
	 * have a service login. Then a publication starts at once, while an ordinary run also needs a
	 * correct system clock and the manager's approval. The && short-circuit means
	 * canPerformSynchronization is skipped when the clock check fails.
	 */
	private void checkAndStartReplication() throws Exception {
		if (_selectedServer == null) {
			chooseDatabase();
		} else if (isSuperUser() && !isTrainingUser()
				&& _serviceLogin == null) {
			chooseServiceUser();
		} else if (_isPublication
				|| (isSystemClockCorrect() && canPerformSynchronization())) {
			startReplication();
		}
	}

	/**
	 * Posts an error dialog when no external storage is mounted and returns false. The update
	 * package needs that storage.
	 */
	private boolean checkExternalStorage() throws Exception {
		boolean result = checkIfExternalStorageExists();

		if (!result) {
			EventBus.getDefault().post(
					new ShowErrorDialogEvent(EXTERNAL_STORAGE_MISSING_TITLE_TEXT,
							EXTERNAL_STORAGE_MISSING_TEXT, OK_TEXT, null));
		}

		return result;
	}

	private boolean checkIfExternalStorageExists() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Compares the newest release version with the running code's version. An empty release
	 * version gives APP_UP_TO_DATE. A newer release gives EXISTS_NEW_APP_AND_DB when the
	 * repository asks for the database to be recreated, and EXISTS_NEW_APP otherwise. It also
	 * refreshes the version and size texts.
	 */
	private int checkNewerVersion() throws Exception {
		int result = APP_UP_TO_DATE;
		UpdateRepository updateRepository = new UpdateRepository(null);
		Version newVersion = updateRepository.getLastReleaseVersion();

		if (!newVersion.isEmpty()) {
			String appVersionText = Configuration.getCodeVersionName();
			Version appVersion = new Version(appVersionText);

			if (newVersion.compareTo(appVersion) > 0) {
				_appVersionText = updateRepository.getLastReleaseVersionName();
				_appSizeText = formatUpdateSizeText(updateRepository.getLastReleaseSize());				
				
				boolean dbReplaceFlag = updateRepository.recreateDatabase();
				
				if (dbReplaceFlag)
					result = EXISTS_NEW_APP_AND_DB;
				else
					result = EXISTS_NEW_APP;
			}
		}

		return result;
	}

	/**
	 * result is true when INSTALL_NON_MARKET_APPS reads 0, which is also the default when the
	 * setting is absent. In that case a dialog whose OK button opens the application settings is
	 * shown, and false is returned. It returns true only when the setting is nonzero.
	 */
	private boolean checkPermissions() throws Exception {
		boolean result = Settings.Secure.getInt(
				_activity.getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 0;

		if (result) {
			MessageDialog dialog = new MessageDialog();
			dialog.createDialog((Context) _activity, PERMISSION_TITLE_TEXT,
					PERMISSION_TEXT);
			dialog.setCancelButtonText(OK_TEXT);
			dialog.setCancelButtonListener(_permissionOkClick);
			dialog.showDialog();
		}

		return !result;
	}

	private void chooseDatabase() {		
		ShowDatabaseChoiceDialogEvent showDatabaseChoiceDialogEvent = new ShowDatabaseChoiceDialogEvent(_firstReplication);
		EventBus.getDefault().post(showDatabaseChoiceDialogEvent);
	}

	private void chooseServiceUser() {
		ShowServiceUserChoiceDialogEvent showServiceUserChoiceDialogEvent = new ShowServiceUserChoiceDialogEvent();
		EventBus.getDefault().post(showServiceUserChoiceDialogEvent);
	}

	/**
	 * After the database is wiped, the window resets itself to first-replication state and forgets
	 * both the chosen server and the stored database config before the application reloads.
	 */
	private void clearDatabase() throws Exception {
		IApplication application = (IApplication) _context
				.getApplicationContext();
		application.clearDatabase();

		_firstReplication = true;

		_selectedServer = null;
		clearSelectedDatabase();

		application.reloadApplication();
	}

	private void clearSelectedDatabase() {
		_databaseChoiceDialog.clearConfig();
	}

	/**
	 * The synchronize button has three roles. After a success it leaves the screen, in download
	 * mode it starts the download, and otherwise it runs the start checks. Every click listener
	 * catches its own exceptions so that none escapes into the view.
	 */
	private ReplicationView createReplicationView() throws Exception {
		View.OnClickListener synchButtonOnClickListener = new OnSingleClickListener() {
			public void onSingleClick(View arg0) {
				try {
					if (_replicationStep == ReplicationStep.FinishedSuccessful)
						afterValidReplication();
					else if (_isUpdateDownloadMode)
						beginUpdateDownload();
					else
						checkAndStartReplication();
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			}
		};

		View.OnClickListener cancelButtonListener = new OnSingleClickListener() {
			public void onSingleClick(View arg0) {
				handleCancelButtonClicked();
			}
		};
		
		View.OnClickListener buttonUpdateAppOnClickListener = new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				try {
					handleUpdateClick();
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}				
			}
		};

		View.OnClickListener changePasswordButtonOnClickListener = new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				handleChangePasswordClicked();
			}
		};

		CompoundButton.OnCheckedChangeListener multimediaCheckOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking sets the quality to 0 and checking sets it to 1. The value is read
				// when the next replication config is filled.
				_connectionQuality = isChecked ? 1 : 0;
			}
		};

		View.OnClickListener menuClearDatabaseOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearDatabaseConfirmationDialog();
			}
		};

		View.OnClickListener menuDatabaseChoiceOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					handleConfigClicked();
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		};

		View.OnClickListener menuUserChoiceOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					chooseServiceUser();
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		};

		View.OnClickListener menuLanguageChangeOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showLanguageChangeDialog();
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}
		};

		return new ReplicationView.Builder((Context) _activity)
				.setButtonSynchronizeOnClickListener(
						synchButtonOnClickListener)
				.setButtonCancelOnClickListener(cancelButtonListener)
				.setButtonUpdateAppOnClickListener(buttonUpdateAppOnClickListener)				
				.setButtonChangePasswordOnClickListener(
						changePasswordButtonOnClickListener)
				.setCheckBoxMultimediaOnCheckedChangeListener(
						multimediaCheckOnCheckedChangeListener)
				.setMenuClearDatabaseOnClickListener(
						menuClearDatabaseOnClickListener)
				.setMenuDatabaseChoiceOnClickListener(
						menuDatabaseChoiceOnClickListener)
				.setMenuUserChoiceOnClickListener(menuUserChoiceOnClickListener)
				.setMenuChangeLanguageOnClickListener(
						menuLanguageChangeOnClickListener)
				.setMultimediaChecked(_connectionQuality == 1).build();
	}

	/**
	 * Returns 1 on a Wi-Fi connection and 0 otherwise; the constructor skips this in debug builds.
	 */
	private int determineConnectionQuality() {
		Context context = _activity.getApplicationContext();
		return Connectivity.isWifiConnection(context) ? 1 : 0;
	}

	/**
	 * Copies the application, device, user and server settings into the config for the task. The
	 * host comes from the manager's current selection, not from _selectedServer. A service login
	 * chosen in this window takes precedence over the stored one. The break close code is a fixed
	 * value.
	 */
	private void fillSettingsFromConfiguration(
			ReplicationConfig replicationSettings) {
		ApplicationInfo appInfo = ApplicationContext.getInstance()
				.getApplicationInfo();

		replicationSettings.setCurrentSessionLogId(ContainerWindowManager
				.getInstance().getCurrentSessionLogId());
		replicationSettings.setLastProperSessionLogId(ContainerWindowManager
				.getInstance().getLastProperSessionLogId());
		replicationSettings.setAppName(Configuration.getApplicationName());
		replicationSettings.setAppId(Configuration.getApplicationId());
		replicationSettings.setAppVersionName(Configuration
				.getApplicationVersionName());
		replicationSettings.setAppVersionId(Configuration
				.getApplicationVersionId());
		replicationSettings.setDeviceNumber(Configuration.getDeviceId());
		replicationSettings.setPassword(appInfo.getPassword());
		replicationSettings.setDataTransferProtocolVersion(Configuration
				.getDataTransferProtocolVersion());
		replicationSettings.setCommunicationProtocolVersion(Configuration
				.getCommunicationProtocolVersion());
		replicationSettings.setReceiveTimeout(Configuration
				.getConnectionTimeout());
		replicationSettings.setSendTimeout(Configuration.getConnectionTimeout());
		replicationSettings.setType(Configuration
				.getReplicationCommunicationType());
		replicationSettings.setLogin(appInfo.getLogin());
		replicationSettings.setScriptVersionName(Configuration
				.getScriptVersionName());

		String serviceLogin = _serviceLogin != null ? _serviceLogin : appInfo
				.getServiceLogin();
		replicationSettings.setServiceLogin(serviceLogin);

		String versionName = Configuration.getCodeVersionName();
		replicationSettings.setCodeVersionName(versionName);
		replicationSettings.setConnectionQuality(_connectionQuality);

		SynchronizationServerInfo selectedServerInfo = _synchronizationManager
				.getSelectedServer();
		SynchronizationServerHost host = getSynchronizationHost(selectedServerInfo);
		String systemName = selectedServerInfo.getName();
		String address = host.getHost();
		int port = host.getPort();

		replicationSettings.setAddress(address);
		replicationSettings.setPort(port);

		boolean isUserContextChanged = isUserContextChanged(
				appInfo.getLogin(), appInfo.getServiceLogin(), systemName);
		// Sent as 1 when the login or the system differs from the ones saved after the previous
		// replication, and as 0 otherwise.
		replicationSettings
				.setIsUserContextChanged(isUserContextChanged ? 1 : 0);

		replicationSettings.setOsNumber(Configuration.getOsNumber());
		Integer useHighResImage = isHighDensity() ? 1 : 0;
		replicationSettings.setUseHighResImage(useHighResImage);
		replicationSettings.setSynchPublicationId(_synchPublicationId);
		replicationSettings.setLanguageId(_selectedLanguageId);
		Integer lastLogId = getLastSynchronizationLogId();
		replicationSettings.setLastSynchronizationLogId(lastLogId);
		replicationSettings.setSuperUser(isSuperUser());

		replicationSettings
				.setBreakCloseCode(1000);
	}

	/**
	 * Wraps the SizeCalculator display text in parentheses for the update panel.
	 */
	private String formatUpdateSizeText(Integer byteSize) throws Exception{
		String floatByte = SizeCalculator.byteToDisplayFloatByte(byteSize.intValue());
		String result = "(" + floatByte + ")";
		return result;
	}
	
	private Integer getLastSynchronizationLogId() {
		UserPreferences userPreferences = UserPreferences.getInstance();
		Integer result = userPreferences.getLastSynchronizationLogId();

		return result;
	}

	/**
	 * Only publications get a dictionary. The condition comes down to "not a Polish locale with an
	 * empty database". For example, a PL locale with an empty database gives null, while any
	 * locale with a non-empty database gives an initialised dictionary. A failure while looking
	 * this up is logged and leaves null.
	 */
	private StaticDictionary getStaticDictionary() {
		StaticDictionary staticDictionary = null;

		if (_isPublication) {
			Locale locale = _activity.getResources().getConfiguration().locale;
			boolean isPolish = locale.getCountry().equals("PL");

			try {
				DatabaseInfo databaseInfo = DatabaseInfo.find();
				boolean isEmptyDatabase = databaseInfo.isEmpty();

				if ((!isPolish && isEmptyDatabase) || !isEmptyDatabase) {
					staticDictionary = new StaticDictionary();
					staticDictionary.initialize();
				}

			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}

		return staticDictionary;
	}

	/**
	 * Only the first host of the server's list is used. A null or empty list gives null.
	 */
	private SynchronizationServerHost getSynchronizationHost(
			SynchronizationServerInfo selectedServerInfo) {
		SynchronizationServerHost host = null;
		List<SynchronizationServerHost> hosts = selectedServerInfo
				.getHostsList();

		if (hosts != null && !hosts.isEmpty())
			host = hosts.get(0);

		return host;
	}

	/**
	 * Download mode takes precedence over a running replication. Without a download and without a
	 * task, the click does nothing.
	 */
	private void handleCancelButtonClicked() {
		if (_isUpdateDownloadMode){
			try {
				cancelUpdateDownload();
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
		else if (_replicationTask != null) {
			_replicationTask.abort();
		}
	}

	/**
	 * Opens the password container, passing its entity id for both id arguments.
	 */
	private void handleChangePasswordClicked() {
		ContainerWindowManager containerWindowManager = ContainerWindowManager
				.getInstance();
		int entityId = StaticContainer.Password.getValue();
		containerWindowManager.loadContainerWindow(entityId, entityId, null,
				null, 0, -1, null);
	}

	/**
	 * Applies a progress report from the task or the download to the window.
	 */
	private void handleReplicationProgress(
			ReplicationProgressData replicationProgressData) throws Exception {
		ReplicationStep replicationStep = replicationProgressData
				.getReplicationStep();

		// A failure report that arrives while the step is already a failure is dropped entirely,
		// view update included. For example, once CanceledByUser has been handled, a following
		// InterruptedDueToAnError report is ignored, so the error handling runs only once.
		if ((_replicationStep.equals(ReplicationStep.CanceledByUser) || _replicationStep
				.equals(ReplicationStep.InterruptedDueToAnError))
				&& (replicationStep.equals(ReplicationStep.CanceledByUser) || replicationStep
						.equals(ReplicationStep.InterruptedDueToAnError)))
			return;

		_replicationStep = replicationStep;

		// On cancel or error, the translated message is attached to the report, the device log
		// entry for this replication is revoked, the error screen is shown and stored crash
		// reports are sent.
		if (_replicationStep.equals(ReplicationStep.CanceledByUser)
				|| _replicationStep
						.equals(ReplicationStep.InterruptedDueToAnError)) {
			String errorMessage = ReplicationErrorsTranslations
					.getTranslation(replicationProgressData.getState(),
							getStaticDictionary());
			replicationProgressData.setErrorMessage(errorMessage);

			revokeReplicationDeviceLog();
			setupUI(ReplicationView.RepViewState.OnError);

			CrashReportSender crashReportSender = new CrashReportSender(null);
			crashReportSender.sendAllErrors(_context);
		} else if (_replicationStep
				.equals(ReplicationStep.FinishedSuccessful)) {
			setupUI(ReplicationView.RepViewState.AfterValidReplication);

			ReplicationState replicationState = replicationProgressData
					.getState();

			// Only an Ok state counts as success. An update run goes on to the download, an
			// ordinary run to the follow-up work, and a publication to the restart. An
			// authentication error asks for a new password; any other state shows its translated
			// message on the error screen.
			if (replicationState.equals(ReplicationState.Ok)) {
				if (_isUpdateMode)
					beginUpdateDownload();
				else if (_synchPublicationId == null)
					afterReplicationFinished();
				else
					afterPublication();

				_activity.setSuccess(true);
			} else if (replicationState
					.equals(ReplicationState.AuthenticationError)) {
				showPasswordUpdateDialog();
				setupUI(ReplicationView.RepViewState.OnError);
			} else {
				String errorMessage = ReplicationErrorsTranslations
						.getTranslation(replicationProgressData.getState(),
								getStaticDictionary());
				replicationProgressData.setErrorMessage(errorMessage);
				setupUI(ReplicationView.RepViewState.OnError);
			}
			CrashReportSender crashReportSender = new CrashReportSender(null);
			crashReportSender.sendAllErrors(_context);
		}

		// Every report that passes the first guard reaches the view, including the download's
		// DownloadingApplication reports.
		_replicationView.updateProgress(replicationProgressData);
	}

	/**
	 * Handles the result of the clock guard. On RESULT_OK it calls startReplication directly,
	 * skipping the other start checks. Any other result closes the activity.
	 */
	private void handleSystemClockGuardActivityResult(int requestCode,
			int resultCode) {
		if (requestCode == SYSTEM_CLOCK_GUARD_ID) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					startReplication();
				} catch (Exception e) {
					ExceptionHandler.handleException(e);
				}
			} else {
				_activity.finish();
			}
		}
	}

	/**
	 * Returns true, and posts the close dialog, only on a first replication.
	 */
	private boolean hasToShowCloseDialog() {
		boolean result = _firstReplication;

		if (result) {
			EventBus.getDefault().post(new ShowCloseDialogEvent());
		}

		return result;
	}

	private void installApplication(IBinaryFile binaryFile) throws Exception {
		IApplication application = (IApplication)_activity.getApplicationContext();
		application.updateApplication(binaryFile);
	}
	
	private boolean isFirstReplication() throws Exception {
		DatabaseInfo databaseInfo = DatabaseInfo.find();
		boolean result = databaseInfo.isEmpty();
		return result;
	}

	/**
	 * True on any tablet, or when the density is above DENSITY_XHIGH (320 dpi). For example, 480
	 * dpi gives true and 320 dpi gives false.
	 */
	private boolean isHighDensity() {
		DisplayMetrics dm = _context.getResources().getDisplayMetrics();

		return TabletScaleInfoProvider.getInstance().isTablet()
				|| dm.densityDpi > DisplayMetrics.DENSITY_XHIGH;
	}

	private boolean isSuperUser() {
		return _selectedServer != null && _selectedServer.isSuperUser();
	}

	/**
	 * An empty database passes without any check. If DatabaseInfo.find fails, the database is
	 * treated as non-empty. Otherwise the application's clock check runs only when the application
	 * asks for the clock activity and the time check code is not marked proper; in every other
	 * case the clock is accepted.
	 */
	private boolean isSystemClockCorrect() {
		Activity activity = (Activity) _activity;
		IApplication application = (IApplication) activity.getApplication();
		Boolean result = null;
		DatabaseInfo databaseInfo = null;

		try {
			databaseInfo = DatabaseInfo.find();
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}

		// An empty database needs no clock check
		if (databaseInfo != null && databaseInfo.isEmpty())
			result = true;

		if (result == null) {
			boolean showClockChangeActivity = application.isShowClockChangeActivity();
			boolean properCurrentSystemTimeCheckCode = application.isProperCurrentSystemTimeCheckCode();

			if (showClockChangeActivity && !properCurrentSystemTimeCheckCode)
				result = application.checkSystemClockRight(activity, true, true);
			else
				result = true;
		}

		// A null result from the clock check leads to the time server dialog, and false is
		// returned. A false result opens the clock guard activity and installs the result
		// listener, so replication continues from handleSystemClockGuardActivityResult.
		if (result == null) {
			// The time server could not be reached
			try {
				ShowInformationDialogEvent showInformationDialogEvent = new ShowInformationDialogEvent(
						TIME_SERVER_CONNECTION_ERROR_DIALOG_TITLE,
						TIME_SERVER_CONNECTION_ERROR_MESSAGE_TEXT, OK_TEXT, null);
				EventBus.getDefault().post(showInformationDialogEvent);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		} else if (!result) {
			application.showSystemClockGuardActivityForResult(activity, SYSTEM_CLOCK_GUARD_ID);
			_activity.setOnActivityResult(_systemClockGuardActivityResult);
		}

		return result != null && result;
	}

	private boolean isTrainingUser() {
		return _selectedServer != null && _selectedServer.isTrainingUser();
	}

	/**
	 * The effective login is the service login when it is non-empty, and the plain login
	 * otherwise. For example, a previous login "a" on system "S", with now an empty service login,
	 * login "a" and system "S", gives false. A different login or system gives true.
	 */
	private boolean isUserContextChanged(String login, String serviceLogin,
			String systemName) {
		UserPreferences userPreferences = UserPreferences.getInstance();
		String previousLogin = userPreferences.getPreviousLogin();
		String previousSystem = userPreferences.getPreviousSystemAddress();

		String currentLogin = serviceLogin != null
				&& !serviceLogin.isEmpty() ? serviceLogin : login;
		boolean isEqualPreviousNameAndLogin = previousLogin
				.compareTo(currentLogin) == 0;
		boolean isEqualPreviousSystem = previousSystem.compareTo(systemName) == 0;

		return !(isEqualPreviousNameAndLogin && isEqualPreviousSystem);
	}

	/**
	 * Fills the last-replication fields from the stored info. With no stored row, the settings are
	 * left unchanged.
	 */
	private void loadReplicationInfo(
			ReplicationView.ReplicationUISettings replicationUISettings)
			throws Exception {
		SynchInfoRepository synchInfoRepository = new SynchInfoRepository(null);
		DataRow lastReplicationInfoRow = synchInfoRepository
				.getLastReplicationInfo();
		if (lastReplicationInfoRow != null) {
			String dateBeginText = lastReplicationInfoRow
					.getValueAsString("LastSynchDateBegin");
			String dateEndText = lastReplicationInfoRow
					.getValueAsString("LastSynchDateEnd");
			Integer uploadBytes = lastReplicationInfoRow
					.getValueAsInt("LastUploadBytes");
			Integer downloadBytes = lastReplicationInfoRow
					.getValueAsInt("LastDownloadBytes");

			Date dateEnd = SqlDateFormatter.parse(dateEndText);
			Date dateBegin = SqlDateFormatter.parse(dateBeginText);

			// The duration in milliseconds. For example, a start at 10:00:00 and an end at
			// 10:02:30 give 150000.
			long time = dateEnd.getTime() - dateBegin.getTime();

			// An end date that is not after the epoch means no replication has finished yet, so
			// the no-replication text is shown instead of a date.
			if (dateEnd.after(new Date(0L))) {
				replicationUISettings._lastReplicationDate = ValueFormatter
						.formatDateValue(dateEnd, "DT");
			} else {
				replicationUISettings._lastReplicationDate = NO_REPLICATION_TEXT;
			}

			replicationUISettings._lastReplicationUploadBytes = SizeCalculator
					.byteToDisplayByte(uploadBytes.intValue());
			replicationUISettings._lastReplicationDownloadBytes = SizeCalculator
					.byteToDisplayByte(downloadBytes.intValue());
			replicationUISettings._lastReplicationDuration = DateCalculator
					.milisecondsToDisplayHour(time, true);
		}
	}

	private void logDeviceInfo() {
		try {
			IApplication application = (IApplication) _activity
					.getApplicationContext();
			application.persistDeviceInfo(EntityType.Replication.getValue(),
					null);
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Pausing stops both the device info service and GPS support. resumeServices restarts only the
	 * device info service.
	 */
	private void pauseServices() throws Exception {
		Context applicationContext = _activity.getApplicationContext();
		IApplication application = (IApplication) applicationContext;
		application.pauseDeviceInfoService();
		application.stopGpsSupport();
	}

	/**
	 * The synchronize button is enabled for a first replication, for a publication, and for users
	 * who are neither super users nor training users.
	 */
	private ReplicationView.ReplicationUISettings prepareButtonSynchronize(
			ReplicationView.ReplicationUISettings replicationUISettings) {
		if (_firstReplication || _isPublication
				|| (!isSuperUser() && !isTrainingUser())) {
			replicationUISettings
					.setViewOption(ReplicationViewSettings.BUTTON_SYNCHRONIZE_ENABLE);
		}

		return replicationUISettings;
	}

	/**
	 * Publications get no menu options at all. Clear database is always offered. Outside external
	 * deployments, the database and user menus are shown but enabled only on a first replication,
	 * and only non-training super users get the language menu and the user choice.
	 */
	private ReplicationView.ReplicationUISettings prepareMenus(
			ReplicationView.ReplicationUISettings replicationUISettings) {
		if (!_isPublication) {
			replicationUISettings
					.setMenuOption(ReplicationViewSettings.MENU_CLEAR_DATABASE_VISIBLE);
			replicationUISettings
					.setMenuOption(ReplicationViewSettings.MENU_CLEAR_DATABASE_ENABLE);

			if (!Configuration.isExternalDeployment()) {
				replicationUISettings
						.setMenuOption(ReplicationViewSettings.MENU_DATABASE_CHOICE_VISIBLE);
				replicationUISettings
						.setMenuOption(ReplicationViewSettings.MENU_USER_CHOICE_VISIBLE);

				if (_firstReplication) {
					replicationUISettings
							.setMenuOption(ReplicationViewSettings.MENU_DATABASE_CHOICE_ENABLE);

					if (isSuperUser() && !isTrainingUser()) {
						replicationUISettings
								.setMenuOption(ReplicationViewSettings.MENU_USER_CHOICE_ENABLE);
					}
				}

				if (isSuperUser() && !isTrainingUser()) {
					replicationUISettings
							.setMenuOption(ReplicationViewSettings.MENU_CHANGE_LANGUAGE_VISIBLE);
					replicationUISettings
							.setMenuOption(ReplicationViewSettings.MENU_CHANGE_LANGUAGE_ENABLE);
				}
			}
		}

		return replicationUISettings;
	}

	/**
	 * After a success the synchronize button is always enabled, because its click then leaves the
	 * screen. Apart from the update panel, only the clear database menu is offered, and only
	 * outside external deployments.
	 */
	private ReplicationView.ReplicationUISettings prepareUIAfterReplication(
			ReplicationView.ReplicationUISettings replicationUISettings)
			throws Exception {
		replicationUISettings
				.setViewOption(ReplicationViewSettings.BUTTON_SYNCHRONIZE_ENABLE);
		
		ReplicationView.ReplicationUISettings result = prepareUpdatePanel(replicationUISettings);		
		
		if (!Configuration.isExternalDeployment()) {
			result.setMenuOption(ReplicationViewSettings.MENU_CLEAR_DATABASE_VISIBLE);
			result.setMenuOption(ReplicationViewSettings.MENU_CLEAR_DATABASE_ENABLE);
		}
		
		loadReplicationInfo(result);		

		return result;
	}

	/**
	 * The same options as on error, plus the details of the last stored replication.
	 */
	private ReplicationView.ReplicationUISettings prepareUIBeforeReplication(
			ReplicationView.ReplicationUISettings replicationUISettings)
			throws Exception {
		ReplicationView.ReplicationUISettings result;
		
		result = prepareButtonSynchronize(replicationUISettings);
		result = prepareUpdatePanel(result);
		result = prepareMenus(result);

		loadReplicationInfo(result);

		return result;
	}

	private ReplicationView.ReplicationUISettings prepareUIOnError(
			ReplicationView.ReplicationUISettings replicationUISettings)
			throws Exception {
		ReplicationView.ReplicationUISettings result;
		
		result = prepareButtonSynchronize(replicationUISettings);
		result = prepareUpdatePanel(result);
		result = prepareMenus(result);

		return result;
	}

	/**
	 * The update panel and menus stay as visible as before, but their buttons and menu entries are
	 * disabled while the task runs. The update texts are copied here even when checkNewerVersion
	 * found no newer release.
	 */
	private ReplicationView.ReplicationUISettings prepareUIWhileReplication(
			ReplicationView.ReplicationUISettings replicationUISettings)
			throws Exception {
		ReplicationView.ReplicationUISettings result;
		
		result = prepareUpdatePanel(replicationUISettings);
		result.unsetViewOption(ReplicationViewSettings.BUTTON_SYNCHRONIZE_ENABLE);
		result.unsetViewOption(ReplicationViewSettings.UPDATE_BUTTON_ENABLE);
		
		result = prepareMenus(result);
		result.unsetMenuOption(ReplicationViewSettings.MENU_CLEAR_DATABASE_ENABLE);
		result.unsetMenuOption(ReplicationViewSettings.MENU_DATABASE_CHOICE_ENABLE);
		result.unsetMenuOption(ReplicationViewSettings.MENU_USER_CHOICE_ENABLE);
		result.unsetMenuOption(ReplicationViewSettings.MENU_CHANGE_LANGUAGE_ENABLE);
		
		result._updateAppVersionText = _appVersionText;
		result._updateAppSizeText = _appSizeText;

		return result;
	}
	
	/**
	 * checkNewerVersion runs on every screen change, which also refreshes the version and size
	 * texts. The panel is shown only to ordinary users outside publications and download mode when
	 * a newer release exists.
	 */
	private ReplicationView.ReplicationUISettings prepareUpdatePanel(
			ReplicationView.ReplicationUISettings replicationUISettings)
			throws Exception {
		
		int appVersionCheck = checkNewerVersion();
		
		if (!_isPublication && !_isUpdateDownloadMode && !isTrainingUser() && 
				!isSuperUser() && appVersionCheck != APP_UP_TO_DATE){
			
			replicationUISettings.setViewOption(ReplicationViewSettings.UPDATE_PANEL_VISIBLE);
			replicationUISettings.setViewOption(ReplicationViewSettings.UPDATE_BUTTON_ENABLE);
			
			if (appVersionCheck == EXISTS_NEW_APP_AND_DB)
				replicationUISettings.setViewOption(ReplicationViewSettings.RECREATE_LABEL_VISIBLE);
			
			replicationUISettings._updateAppVersionText = _appVersionText;
			replicationUISettings._updateAppSizeText = _appSizeText;
		}
		
		return replicationUISettings;		
	}
	
	/**
	 * Turns a download progress report into a ReplicationProgressData with a maximum of 100 and
	 * the current step. It routes it through the same listener as the replication task, so the
	 * view shows both kinds of progress. A missing byte position counts as 0.
	 */
	private void publishUpdateProgress(BinaryFileDownloadHolder binaryFileDownloadHolder){		
		int progress = binaryFileDownloadHolder.getPercentProgress();
		long transfer = binaryFileDownloadHolder.getTransfer();
		Integer fileSize = binaryFileDownloadHolder.getFileSize();
		Integer bytesReceived = binaryFileDownloadHolder.getCurrentPosition();
		
		if (bytesReceived == null)
			bytesReceived = 0;	
		
		ReplicationProgressData replicationProgressData = ReplicationProgressData.getNextNewReplicationInfo();		
		replicationProgressData.setAppUpdate(true);
		replicationProgressData.setReplicationStep(_replicationStep);
		replicationProgressData.setReplicationState(ReplicationState.Ok);
		replicationProgressData.setProgressMax(100);
		replicationProgressData.setProgress(progress);
		replicationProgressData.setTotalBytesToReceive(fileSize.intValue());
		replicationProgressData.setBytesReceived(bytesReceived.intValue());
		replicationProgressData.setBytesSent(0L);
		replicationProgressData.setTransfer(transfer);
		replicationProgressData.setMessage(null);
		replicationProgressData.setErrorMessage(null);
		
		_onReplicationProgress.onProgress(replicationProgressData);
	}

	/**
	 * Prepares the application for synchronisation, detaches the external databases, then replaces
	 * and reopens the database connection before the task uses it.
	 */
	private void reconnectToDb() throws Exception {
		IApplication app = (IApplication) _activity.getApplicationContext();
		app.beforeSynchronization();
		ExternalDataSourceManager.getInstance().detachExternalDataBases();
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		dbManager.destroyDbConnector();
		dbManager.getDbConnector().open();
	}

	private void resumeServices() throws Exception {
		Context applicationContext = _activity.getApplicationContext();
		IApplication application = (IApplication) applicationContext;
		application.resumeDeviceInfoService();
	}

	/**
	 * Removes this replication's device log entry after a failure. Errors are only logged.
	 */
	private void revokeReplicationDeviceLog() {
		try {
			IApplication application = (IApplication) _activity
					.getApplicationContext();
			application.revokeDeviceInfo(EntityType.Replication.getValue());
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	/**
	 * Saves the current login to the preferences and writes a debug line only when saving
	 * succeeds.
	 */
	private void saveLogin() {
		ApplicationContext applicationContext = ApplicationContext
				.getInstance();
		ApplicationInfo applicationInfo = applicationContext
				.getApplicationInfo();
		String login = applicationInfo.getLogin();

		UserPreferences userPreferences = UserPreferences.getInstance();
		boolean result = userPreferences.saveLogin(login, false);

		if (result)
			Logger.logMessage(Logger.LogType.Debug, "Zapisany login: ", login);
	}

	/**
	 * While a replication runs, the back key is ignored, session logging is off and services are
	 * paused. Every other screen state reverses all three.
	 */
	private void setupServices(boolean replicationStarted) throws Exception {
		_activity.setIgnoreBackKey(replicationStarted);

		if (replicationStarted) {
			_activity.setLogSession(false);
			pauseServices();
		} else {
			_activity.setLogSession(true);
			resumeServices();
		}
	}

	/**
	 * Every screen state starts from fresh settings that carry the two mode flags. Any state
	 * without its own case is passed on without preparation, and services are resumed for every
	 * state except InProgress.
	 */
	private void setupUI(ReplicationView.RepViewState repViewState) throws Exception {
		ReplicationView.ReplicationUISettings replicationUISettings = new ReplicationView.ReplicationUISettings(
				repViewState);
		replicationUISettings._isUpdateDownloadMode = _isUpdateDownloadMode;
		replicationUISettings._isPublication = _isPublication;
		
		boolean replicationStarted = false;

		switch (repViewState) {
		case Before:
			replicationUISettings = prepareUIBeforeReplication(replicationUISettings);
			break;
		case InProgress:
			replicationStarted = true;
			replicationUISettings = prepareUIWhileReplication(replicationUISettings);			
			break;
		case AfterValidReplication:
			replicationUISettings = prepareUIAfterReplication(replicationUISettings);
			break;
		case OnError:
			replicationUISettings = prepareUIOnError(replicationUISettings);
			break;
		default:
			break;
		}

		setupServices(replicationStarted);
		_replicationView.setupUI(replicationUISettings);
	}

	/**
	 * Posts a confirmation dialog. Only its clear button wipes the database; the cancel button has
	 * no listener.
	 */
	private void showClearDatabaseConfirmationDialog() {
		OnClickListener clearDatabaseConfirmationClick = new OnClickListener() {
			@Override
			public boolean onClick(View v) {
				try {
					clearDatabase();
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}

				return true;
			}
		};

		EventBus.getDefault().post(
				new ShowInformationDialogEvent(MENU_CLEAR_DATABASE_TEXT,
						CLEAR_DATABASE_QUESTION_TEXT, CLEAR_BUTTON_TEXT,
						clearDatabaseConfirmationClick, CANCEL_BUTTON_TEXT,
						null));
	}

	private void showLanguageChangeDialog() throws Exception {
		// The first and third flags are true only outside the first replication; the second is
		// always false.
		ShowLanguageChoiceDialogEvent showLanguageChoiceDialogEvent = new ShowLanguageChoiceDialogEvent(!_firstReplication, false, !_firstReplication);
		EventBus.getDefault().post(showLanguageChoiceDialogEvent);
	}

	private void showPasswordUpdateDialog() {
		ShowPasswordChangeDialogEvent showPasswordChangeDialogEvent = new ShowPasswordChangeDialogEvent();
		EventBus.getDefault().post(showPasswordChangeDialogEvent);
	}
	
	private void showPendingDownloadTaskNotification(Context context) throws Exception{
		QuestionDialog questionDialog = new QuestionDialog();
		questionDialog.showDialog(context, UPDATE_CONFIRMATION_TITLE, UPDATE_CONFIRMATION_MESSAGE,
				_confirmQuestionDialogListener, _cancelQuestionDialogListener);		
	}

	/**
	 * logDeviceInfo and reconnectToDb run even when the method then returns because an earlier
	 * task is still running.
	 */
	private void startReplication() throws Exception {
		_replicationStep = ReplicationStep.BeforeReplication;
		logDeviceInfo();
		reconnectToDb();

		if (_replicationTask != null) {
			if (!_replicationTask.isCancelled())
				_replicationTask.cancel(true);

			// While the previous task is still running it has only been asked to cancel, and no
			// new task is built now. Replication can be started again once that task has
			// finished, so two replication tasks never run from this window at once.
			if (_replicationTask.getStatus() == AsyncTask.Status.RUNNING)
				return;

			_replicationTask = null;
		}

		// The screen switches to InProgress before the config is built, so services are already
		// paused when the task starts.
		setupUI(ReplicationView.RepViewState.InProgress);

		ReplicationConfig replicationConfig = new ReplicationConfig();
		fillSettingsFromConfiguration(replicationConfig);

		// The progress listener is attached before execute, so the task's first report already
		// reaches handleReplicationProgress.
		_replicationTask = new ReplicationTask((Context) _activity, replicationConfig);
		_replicationTask.setUserPreferences(UserPreferences.getInstance());
		_replicationTask.setOnReplicationProgress(_onReplicationProgress);

		_replicationTask.execute();
	}
}
