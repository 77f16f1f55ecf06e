/*
 * Android application object that starts the shared libraries when the process starts and keeps a
 * registry of the container windows that are open. Each window is stored in an insertion-ordered
 * map under an ID taken from one shared counter, so the last entry counts as the current window.
 * Close callbacks are kept in a second map and run from removeActivity. The same class rebuilds
 * caches around database synchronization, decides whether the system clock can be trusted, and
 * builds the intents for each screen type. It also forwards broadcasts from an external barcode
 * scanner to whichever consumer is registered at the moment. onCreate must run before any method
 * that uses the device-info or downloader services, because those services are created there.
 */
package mobile.touch.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.BenchmarkManager;
import zallatia.common.Date;
import zallatia.common.Debug;
import zallatia.common.FontManager;
import zallatia.common.IActivity;
import zallatia.common.Logger;
import zallatia.common.OnActivityResult;
import zallatia.common.OnScanData;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.Tag;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataProcessor;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.IBinaryFile;
import zallatia.common.service.file.FileService;
import zallatia.common.theme.ThemeManager;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.OnWindowClosed;
import zallatia.controls.barcodescanner.outsidescanner.BarcodeScannerOutsideManager;
import zallatia.controls.binarydatadownload.DataDownloadState;
import zallatia.controls.binarydatadownload.OnDownloadFileProgress;
import zallatia.controls.notification.NotificationType;
import zallatia.data.sqlclient.DataBaseManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mobile.touch.core.activity.ActivityType;
import mobile.touch.core.activity.BarcodeScannerActivity;
import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.core.activity.ContainerDialogActivity;
import mobile.touch.core.activity.EmergencyDispatchWindowActivity;
import mobile.touch.core.activity.ErrorActivity;
import mobile.touch.core.activity.EzPairActivity;
import mobile.touch.core.activity.HTMLActivity;
import mobile.touch.core.activity.ImageActivity;
import mobile.touch.core.activity.LoginActivity;
import mobile.touch.core.activity.MapActivity;
import mobile.touch.core.activity.MediaActivity;
import mobile.touch.core.activity.PrintWindowActivity;
import mobile.touch.core.activity.PrinterDiscovererActivity;
import mobile.touch.core.activity.PrinterSettingsActivity;
import mobile.touch.core.activity.SplashScreenActivity;
import mobile.touch.core.activity.SystemClockGuardActivity;
import mobile.touch.core.activity.TransparentMessageActivity;
import mobile.touch.core.errorhandle.ErrorNotify;
import mobile.touch.core.service.DeviceInfoService;
import mobile.touch.core.service.EventBusService;
import mobile.touch.domain.CommunicationLackTypeCollection;
import mobile.touch.domain.UserCredential;
import mobile.touch.domain.entity.ClockChangeType;
import mobile.touch.domain.entity.EntityElementBusinessIconCache;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.SessionLog;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.incentive.IncentiveManager;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PossibleAddressTypesCache;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;
import mobile.touch.domain.user.ApplicationUserInitializer;
import mobile.touch.domain.user.ApplicationUserInitializerResult;
import mobile.touch.domain.user.OnApplicationUserInitialize;
import mobile.touch.repository.AppUserRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.service.CheckAddressationManager;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import mobile.touch.service.ThresholdService;
import mobile.touch.service.systemclockguard.CheckServerTimeTask;
import mobile.touch.service.systemclockguard.SystemClockGuardService;

import neon.core.InitializeLevel;
import neon.core.NotificationManager;
import neon.core.OnActivityStarted;
import neon.core.StaticContainer;
import neon.core.StaticDictionary;
import neon.core.component.ContainerWindowManager;
import neon.core.component.DataSourceProvider;
import neon.core.entity.DatabaseInfo;
import neon.core.entityoperation.EntityOperationManager;
import neon.core.exception.CrashReportSender;
import neon.core.repository.cache.NeoNCacheRepository;
import neon.core.service.ExternalDataSourceManager;
import neon.core.service.RestartApplicationService;
import neon.core.service.UserPreferences;
import neon.core.service.binarydatadownload.DownloaderService;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * The annotations turn off two lint warnings and set up ACRA to send reports silently with the
 * listed fields. Logcat is captured as the last 200 lines in time format, verbose for the
 * Mobile.Touch.Core tag and silent for every other tag. The "preferences" file attached to reports
 * is the same file that onCreate opens through PreferencesName, so crash reports include the user
 * settings.
 */
@SuppressWarnings
(
    {
        "ResourceType", "UnnecessaryLocalVariable"
    }
)

@ReportsCrashes
(
        mode = ReportingInteractionMode.SILENT,
        formKey = "ACRA_FORM_KEY_PLACEHOLDER",
        customReportContent =
        {
                ReportField.STACK_TRACE,
                ReportField.REPORT_ID,
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.PHONE_MODEL,
                ReportField.DEVICE_ID,
                ReportField.ENVIRONMENT,
                ReportField.SHARED_PREFERENCES,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,
                ReportField.CUSTOM_DATA
        },
        logcatArguments = {"-v", "time", "-t", "200", "Mobile.Touch.Core:V", "*:S"},
        additionalSharedPreferences = "preferences"
)

public class TouchApplication
    extends MultiDexApplication
    implements IApplication
{

    /**
     * Zmienna pomocnicza, określająca graniczny rozmiar ekranu tabletu. Powyżej tej wartości
     * aplikacja nie przejdzie w tryb mobilny.
     */
    public static final double BoundarySmartphoneScreenSize = 7d;

    /**
     * Wartość domyślna ograniczenia warunku na zmianę daty systemowej.
     */
    private static final long MaxDiffTime = 600 * 1000;

    /**
     * Nazwa preferencji użytkownika.
     */
    protected static final String PreferencesName = "preferences";

    //Stałe do restartowania
    public static String DataOnRestartExtrasName = "RR##RR";

    /**
     * Komunikat do wyświetlenia na ekranie przy podłączeniu skanera
     */
    private static final String ScanerConnected = Dictionary.getInstance().translate("f4d8e482-a1f6-4454-aebc-a59d5a248de0", "Połączono z : %s", ContextType.UserMessage);

    // This message and ScanerConnected are translated once, when the class is loaded. A later
    // dictionary rebuild in initializeStaticDictionary does not change them. ScanerConnected has
    // one %s, which the scanner receiver fills with the device name.
    private static final String ScanerRemove = Dictionary.getInstance().translate("fc27d0a0-118f-4f95-8dc6-1cd65a89f281", "Odłączenie skanera...", ContextType.UserMessage);

    /**
     * Plik z raportem z awarii.
     */
    private static File CrashReportFile;

    /**
     * Dodatkowe modele  tabletów, dla których trzeba poprawić DPI.
     */
    private static final List<String> TabletNamesForFix =
            Arrays.asList(new String[] {"SM-T325", "SM-T700", "SM-T705", "SM-T211"});

    /**
     * Dane przekazywane do kontenerów.
     */
    public final Map<Integer, EntityData> _componentData = new HashMap<Integer, EntityData>();

    /**
     * Mapa containerów.
     */
    private final LinkedHashMap<Integer, IActivity> _activityMap = new LinkedHashMap<Integer, IActivity>();

    /**
     * Mapa zdarzeń zamknięcia formatki.
     */
    private final Map<Integer, OnWindowClosed> _windowClosedMap = new HashMap<Integer, OnWindowClosed>();

    /**
     * Moduł obsługujący udostępnianie informacji o urządzeniu.
     */
    private DeviceInfoService _deviceInfoService;

    /**
     * Protokół callback dla klas obsługujących zdarzenia menadżera aktywności.
     */
    private OnActivityStarted _onActivityStarted;

    /**
     * Moduł kolejki plików do pobrania.
     */
    private DownloaderService _downloaderService;

    /**
     * Ostatnie dane aktywności ImageActivity.
     */
    private Pair<IBinaryFile, ArrayList<IBinaryFile>> _imageActivityData;

    /**
     * Bitmapa tła aplikacji obecnie wyświetlonej.
     */
    private Bitmap _lastBitmapBackground;

    /**
     * Zdarzenie wywoływane po inicjalizacji aplikacji w stosunku do określonego użytkownika.
     */
    private OnApplicationUserInitialize _afterInitialize = new OnApplicationUserInitialize()
    {
        // Passed to ApplicationUserInitializer in reloadCache. Any exception thrown while handling
        // the result goes to ExceptionHandler and does not propagate back into the initializer.
        @Override
        public void afterInitialize(ApplicationUserInitializerResult result)
        {
            try
            {
                handleAfterInitialize(result);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Początek sesji.
     */
    private Date _sessionStartDate;
    /**
     * Wskaźnik unikatowego identyfikatora kontenera.
     */
    private int _uniqueContainerId;
    /**
     * Wskaźnik kodu sprawdzenia daty systemowej.
     */
    private String _currentSystemTimeCheckCode;
    /**
     * Wskazuje czy aplikacja jest uruchomiona na tablecie.
     */
    private boolean _isTablet;
    /**
     * Wskazuje czy trzeba wykonać sprawdzenie daty systemowej.
     */
    private boolean _checkSystemClock;
    /**
     * Wskazuje z jaką tolerancją czasu jest sprawdzana data systemowa.
     */
    private long _maxDiffTime;
    /**
     * Informacja o zdarzeniu zmiany zegara systemowego.
     */
    private int _clockChangedInfo;

    /**
     *  Wskazuje czy trwa czyszczenie stosu.
     */
    private boolean _clearingStack;
    /**
     * Wskazuje czy można uruchamiać kolejne kontenery.
     */
    private boolean _blockTouchEvent;
    /**
     * Idetyfikatory kontenerów do usunięcia.
     */
    private List<Integer> _containerIdStack = new ArrayList<Integer>();
    /**
     * Obsługa skanera ScanPi
     */

    private BarcodeScannerOutsideManager _outsideScannerManager;

    // Set to true once the scanner receiver is registered. Both initializeBarcodeScannerOutside
    // and registerOutsideBarCodeScannerReciver check it, so calling them many times (onCreate,
    // reload, sync, setOnScanData) registers the receiver only once.
    private boolean _isOutsideBarCodeScannerReciverRegister;

    // Set to true only when the external scanner is configured, and read through
    // isShowScannerPairMenu.
    private boolean _showScannerPairMenu;

    // Starts as true. setOnScanData sets it to whether a consumer is present, and the receiver
    // forwards decoded data only while it is true.
    private boolean _listenningForScaner = true;

    // The current consumer of scanned codes. removeActivity clears it when the closing window
    // reports, through clearOnScanData, that the consumer was its own.
    private OnScanData _scanData;
    /**
     * Współczynnik skalowania ekranu.
     */
    private float _dpiCorrector;
    /**
     * Flaga informująca czy aplikacja została zainicjalizowana.
     */
    private boolean _initialized;
    /**
     * Zamknięta.
     */
    private boolean _closed;

    /**
     * Błędy aplikacji z inicjalizacji biblioteki.
     */
    private List<Exception> _errorsOnStartup;

    /**
     * Konstruktor.
     */
    public TouchApplication()
    {
        // The clock tolerance starts at the default of 600 * 1000 ms, which is 10 minutes.
        // updateClockChangedConfiguration can replace it later from application parameter 47.
        _maxDiffTime = MaxDiffTime;
    }

    // Adds a new window under a new unique ID and returns that ID. A login container first asks
    // every tracked window to finish. A dashboard or replication container finishes only windows
    // whose container ID equals the login type value. Finishing does not remove map entries; they
    // leave only through removeActivity or clearStack. Example: with the counter at 3 and IDs 1 to
    // 3 in the map, the new window gets ID 4 and is placed last, so getCurrentActivity returns it.
    public int addActivity(int containerTypeId, IActivity activityObject)
    {
        // These are plain int values from the enums. containerTypeId is compared with them
        // directly.
        int dashboard = StaticContainer.Dashboard.getValue();
        int replication = StaticContainer.Replication.getValue();
        int loginContainer = ActivityType.Login.getValue();

        if (containerTypeId == loginContainer)
        {
            for (IActivity activity : _activityMap.values())
            {
                activity.finish();
            }
        }
        else if (containerTypeId == dashboard || containerTypeId == replication)
        {
            for (IActivity activity : _activityMap.values())
            {
                int containerId = activity.getContainerId();

                if (containerId == loginContainer)
                {
                    activity.finish();
                }
            }
        }

        // The counter is incremented before use and starts at 0, so the first ID is 1.
        // getNextUniqueContainerId shares this counter, so IDs from the two methods never collide.
        _uniqueContainerId++;
        _activityMap.put(_uniqueContainerId, activityObject);
        // The listener is optional and is told only the new unique ID.
        if (_onActivityStarted != null)
        {
            _onActivityStarted.activityAdded(_uniqueContainerId);
        }
        return _uniqueContainerId;
    }

    @Override
    public void addContainerData(int uniqueCommandContainerId, EntityData entityData)
    {
        // The data is stored once so the opened container can read it through getContainerData,
        // which removes it. Putting a second value under the same ID replaces the first.
        _componentData.put(uniqueCommandContainerId, entityData);
    }

    @Override
    public void afterEmptyDatabaseSynchronization()
        throws Exception
    {
        // The entity provider is reset before reloadCache, so the full reload reads the newly
        // synchronized database and not stale state.
        EntityDataProcessor.getInstance().resetCosmicEntityProvider();

        // When synchronizing into an empty database, a full cache reload is done: the user is
        // re-initialized and the cache repository is wiped. Only after that are the benchmark
        // definitions and reminder data refreshed.
        this.reloadCache();

        BenchmarkManager.getInstance().getBenchmarkCollector().reloadDefinitions();

        ReminderManager.getInstance().loadLastReplicationDate();
        ReminderManager.getInstance().clearStatistics();

        WizardInProgressInfoProvider.getInstance().reset();
    }

    @Override
    public void afterNotEmptyBaseSynchronization()
            throws Exception
    {
        // This is the lighter path for a database that already had data. The provider and
        // repository caches are reset, then business caches are cleared before anything reads them
        // again.
        EntityDataProcessor.getInstance().resetCosmicEntityProvider();

        RepositoryFactory.getInstance().clearCache();
        this.clearBusinessCaches();

        // Permissions and user-level parameters are loaded after clearBusinessCaches, because that
        // method also clears the parameter caches. The scanner setup and clock setup that follow
        // read application parameters 106, 47 and 46, so they must come after this load.
        ColumnPermissionsManager.getInstance().initialize();
        AppParameterValueManager.getInstance().loadAllParametersValueForUserLevel();
        initializeBarcodeScannerOutside();
        updateClockChangedConfiguration();
        ContainerWindowManager.getInstance().getGlobalDataProvider().forceRecalculateAlerts();

        // The cache repository decides between two paths: a full reloadCache, or a partial rebuild
        // of the cart, the formula manager and incentives.
        boolean shouldUpdateCache = new NeoNCacheRepository(null).shouldRefreshCache();
        if(shouldUpdateCache)
            reloadCache();
        else
        {
            validateShoppingCart();
            Initializer.getInstance().reloadEntityFieldFormulaManager();
            IncentiveManager.getInstance().reinitialize();
        }

        // Business caches are rebuilt whichever branch was taken above.
        initializeBusinessCaches();
        BenchmarkManager.getInstance().getBenchmarkCollector().reloadDefinitions();

        ReminderManager.getInstance().loadLastReplicationDate();
        ReminderManager.getInstance().clearStatistics();

        WizardInProgressInfoProvider.getInstance().reset();
    }

    @Override
    public void beforeSynchronization()
        throws Exception
    {
        // Before a synchronization only the repository cache is cleared. Everything else is
        // rebuilt by the matching after-synchronization method.
        RepositoryFactory.getInstance().clearCache();
    }

    public Boolean checkSystemClockRight()
    {
        // Runs a background check with no activity and without querying all servers. This path
        // always returns true; the outcome is handled by CheckServerTimeTask itself.
        return this.checkSystemClockRight(null, false, false);
    }

    // Returns true at once in debug mode or when the device uses network-provided time. Otherwise,
    // a blocking call waits on the calling thread for the task's Boolean result. A non-blocking
    // call starts the task on the thread pool and returns true straight away.
    @Override
    public Boolean checkSystemClockRight(Activity activity,
            boolean blockActivity, boolean checkAllServers)
    {
        /* W trybie debug kontrola czasu systemowego jest wyłączona. */
        if (Debug.isDebug())
            return true;
        /* Ustawienie na "Użyj czasu dostarczonego przez sieć".  */
        if (Settings.System.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0)
            return true;

        // The default is true. If the blocking wait throws, or the call is non-blocking, the clock
        // is reported as correct.
        Boolean result = true;
        CheckServerTimeTask task = new CheckServerTimeTask(this, activity);

        task.setBlockActivity(blockActivity);

        if (blockActivity)
        {
            try
            {
                // get() blocks until the task finishes. Its result becomes the return value, and
                // this is the only place where false can come back.
                result = task.execute(checkAllServers).get();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
        else
        {
            try
            {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkAllServers);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        return result;
    }

    @Override
    public void clearDatabase()
        throws Exception
    {
        // Location tasks are aborted and external databases detached before the connector is
        // destroyed, so nothing is still using the database file when it is deleted and created
        // again.
        UserLocationManager.getInstance().abortAll();
        ExternalDataSourceManager.getInstance().detachExternalDataBases();

        DatabaseInitializer dbInitializer = new DatabaseInitializer(this);
        DataBaseManager.getInstance().getDbManager().destroyDbConnector();

        dbInitializer.deleteDatabase();
        dbInitializer.createDatabase();
    }

    /**
     * Zakończenie usługi udostępniania informacji o urządzeniu.
     */
    public void closeDeviceInfoService()
    {
        // Uses the service created in onCreate, so it needs onCreate to have run. The same holds
        // for every method that delegates to _deviceInfoService or _downloaderService.
        _deviceInfoService.closeService();
    }

    /**
     * Zakończenie usługi pobierania plików.
     */
    public void closeDownloadService()
    {
        _downloaderService.closeService();
    }

    /**
     * Metoda ustawia pole, które informuje, że należy wykonać sprawdzenie daty systemowej.
     */
    public void doCheckSystemClock()
    {
        // The flag is read and reset in one step by hasCheckSystemClock, so each request is
        // consumed only once.
        _checkSystemClock = true;
    }

    @Override
    public void downloadFile(IBinaryFile file, OnDownloadFileProgress callBack)
    {
        _downloaderService.downloadFile(file, callBack);
    }

    @Override
    public void finishActivity(int containerId)
    {
        // An unknown ID is ignored. A known window is asked to finish, but its entry stays in the
        // map until removeActivity is called.
        IActivity activity = _activityMap.get(containerId);

        if (activity != null)
        {
            activity.finish();
        }
    }

    public void finishAll()
    {
        // Every tracked window is asked to finish. clearStack then removes only the IDs queued in
        // _containerIdStack and empties the application data stack.
        for (IActivity activity : _activityMap.values())
        {
            activity.finish();
        }

        clearStack();
    }

    @Override
    public IActivity getActivity(int containerId)
    {
        IActivity activity = _activityMap.get(containerId);

        return activity;
    }

    public int getClockChangedInfo()
    {
        return _clockChangedInfo;
    }

    @Override
    public EntityData getContainerData(int uniqueCommandContainerId)
    {
        // The data is removed as it is read, so it can be retrieved only once. A second call with
        // the same ID returns null.
        EntityData entityData = _componentData.remove(uniqueCommandContainerId);

        return entityData;
    }

    @Override
    public File getCrashReportFile() {
        return CrashReportFile;
    }

    /**
     * Metoda zwraca bieżącą aktywność aplikacji.
     *
     * @return Bieżąca aktywność aplikacji.
     */
    public IActivity getCurrentActivity()
    {
        // The map keeps insertion order, so the last value is the most recently added window. The
        // result can be a window that is already finishing. It is null when nothing is tracked.
        Collection<IActivity> activityCollection = _activityMap.values();
        IActivity result = null;
        Iterator<IActivity> activityIterator = activityCollection.iterator();

        while (activityIterator.hasNext())
        {
            result = activityIterator.next();
        }

        return result;
    }

    @Override
    public IActivity getCurrentNotFinishingActivity()
    {
        // Returns the last window that is not finishing. Only ContainerActivity and
        // ContainerDialogActivity are checked for finishing; every other type always counts as not
        // finishing. Example: with [A container, B dialog that is finishing], A is returned. An
        // empty map gives null.
        Collection<IActivity> activityCollection = _activityMap.values();
        Iterator<IActivity> activityIterator = activityCollection.iterator();
        IActivity result = null;

        while (activityIterator.hasNext())
        {
            IActivity next = activityIterator.next();
            boolean finishing = false;

            if (next instanceof ContainerDialogActivity)
            {
                finishing = ((ContainerDialogActivity)next).isFinishing();
            }

            if (next instanceof ContainerActivity)
            {
                finishing = ((ContainerActivity)next).isFinishing();
            }

            if (finishing == false)
            {
                result = next;
            }
        }

        return result;
    }

    @NonNull
    @Override
    public DataDownloadState getDownloadState(
            @NonNull IBinaryFile file, @NonNull OnDownloadFileProgress listener)
    {
        // Delegates to the downloader created in onCreate.
        DataDownloadState result = _downloaderService.getDownloadState(file, listener);
        return result;
    }

    @Override
    public DownloaderService getDownloaderService()
    {
        DownloaderService result = _downloaderService;
        return result;
    }

    // The ratio computed in onCreate: 1 on phones, or the screen diagonal divided by the tablet
    // threshold on tablets.
    public float getDpiCorrector()
    {
        return _dpiCorrector;
    }

    /**
     * @return Informacje o danych ImageActivity.
     */
    public Pair<IBinaryFile, ArrayList<IBinaryFile>> getImageActivityData()
    {
        // Passes on the pair stored by showImage, holding the active file and the full list, then
        // clears it. A second read returns null until showImage runs again.
        Pair<IBinaryFile, ArrayList<IBinaryFile>> result = _imageActivityData;
        _imageActivityData = null;
        return result;
    }

    public Intent getIntent(ActivityType activityType, int containerId)
    {
        // Uses the private overload with back blocking off. Activity types that have no case there
        // give null.
        Intent intent = getIntent(activityType, containerId,false);
        return intent;
    }

    /**
     * Metoda zwraca tło aplikacji z aktywności Container.
     *
     * @return Bitmapa z tłem okna aplikacji.
     */
    public Drawable getLastBackgroundDrawable()
    {
        // Each call wraps the same stored bitmap in a new drawable. It returns null when no
        // background has been captured.
        return _lastBitmapBackground == null ? null : new BitmapDrawable(getResources(), _lastBitmapBackground);
    }

    /**
     * Metoda ustawia tło aplikacji z aktywności Container.
     */
    public void setLastBackgroundDrawable(Activity activity)
    {
        // Captures the window's root view through its drawing cache and keeps the result as a
        // background image for later screens.
        View view = activity.findViewById(android.R.id.content).getRootView();

        if (view != null)
        {
            view.setDrawingCacheEnabled(true);
            Bitmap srcBitmap = view.getDrawingCache();

            if (srcBitmap != null)
            {
                // The cache bitmap is copied into a mutable ARGB_8888 bitmap. Disabling the cache
                // below releases the original. Being mutable also lets a later dialog draw onto
                // this stored bitmap through a Canvas.
                final Bitmap bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);

                // When a background already exists and a dialog is being captured, the dialog's
                // snapshot is drawn on top of the stored background at the dialog's screen
                // position. Layered dialogs therefore build up in one image, and any other capture
                // replaces the image.
                if (_lastBitmapBackground != null && activity instanceof ContainerDialogActivity)
                {
                    int[] location = new int[2];
                    view.getLocationOnScreen( location );

                    // Example: a dialog at screen position (100, 200) whose right is 600 and
                    // bottom is 400 is drawn into the bounds (100, 200) to (700, 600) of the
                    // stored background.
                    int x1 = location[0];
                    int y1 = location[1];
                    int x2 = x1 + view.getRight();
                    int y2 = y1 + view.getBottom();

                    Canvas c = new Canvas(_lastBitmapBackground);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(this.getResources(), bitmap);

                    bitmapDrawable.setBounds(x1, y1, x2, y2);
                    bitmapDrawable.draw(c);
                }
                else
                {
                    _lastBitmapBackground = bitmap;
                }
            }
            else
            {
                // If the view gives no cache bitmap, the stored background is dropped, so
                // getLastBackgroundDrawable returns null.
                _lastBitmapBackground = null;
            }

            // The drawing cache is turned off again only after the copy has been made.
            view.setDrawingCacheEnabled(false);
        }
    }

    public long getMaxDiffTime()
    {
        return _maxDiffTime;
    }

    @Override
    public int getNextUniqueContainerId()
    {
        // Shares the counter with addActivity. Example: after addActivity returned 4, this returns
        // 5, and the next addActivity returns 6.
        _uniqueContainerId++;

        return _uniqueContainerId;
    }

    public BarcodeScannerOutsideManager getOutsideScannerManager()
    {
        return _outsideScannerManager;
    }

    /**
     * Metoda zwraca poprzednią aktywność aplikacji.
     *
     * @return Poprzednia aktywność aplikacji.
     */
    public IActivity getPrevActivity()
    {
        // Returns the second-to-last entry, skipping entries that are Android activities in the
        // middle of finishing. Example: with [A, B, C finishing], C is skipped and A is returned.
        // With only one usable entry, the result is null.
        IActivity result = null;
        IActivity resultPrev = null;
        Collection<IActivity> activityCollection = _activityMap.values();
        Iterator<IActivity> activityIterator = activityCollection.iterator();

        while (activityIterator.hasNext())
        {
            IActivity next = activityIterator.next();

            // Aktywność, która się zamyka (np. podgląd pliku, który przekazał go dalej), nie jest już poprzednią.
            if (!(next instanceof Activity) || !((Activity)next).isFinishing())
            {
                resultPrev = result;
                result = next;
            }
        }

        return resultPrev;
    }

    public IActivity getPreviousActivity()
    {
        // Returns the second-to-last entry whatever its state, because a value is kept only when
        // another entry follows it. Example: with [A, B, C] the result is B. With one entry, or
        // none, it is null.
        IActivity result = null;
        Collection<IActivity> activityCollection = _activityMap.values();
        Iterator<IActivity> activityIterator = activityCollection.iterator();

        while (activityIterator.hasNext())
        {
            IActivity activity = activityIterator.next();

            if (activityIterator.hasNext())
            {
                result = activity;
            }
        }

        return result;
    }

    public boolean hasCheckSystemClock()
    {
        // Reads the flag and resets it in one step, so a request from doCheckSystemClock is
        // reported only once.
        boolean result = _checkSystemClock;

        _checkSystemClock = false;

        return result;
    }

    @Override
    public boolean hasPermanentMenuKey()
    {
        final boolean result;

        // The menu key is queried only below KitKat. Newer releases always report false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            result = ViewConfiguration.get(this).hasPermanentMenuKey();
        else
            result = false;

        return result;
    }

    // Sets up the external scanner only while no receiver is registered. Application parameter 106
    // with the value -3271 creates the manager, registers the receiver and turns on the pair menu.
    // Any other value, a missing value, or a failed read leaves the scanner off.
    public void initializeBarcodeScannerOutside()
    {
        if (!_isOutsideBarCodeScannerReciverRegister)
        {
            boolean isOutsideScannerApp = false;
            IAppParameterValue parameter;
            try
            {
                parameter =
                        AppParameterValueManager.getInstance().getAppParameterValue(106); //Skaner
            }
            catch (Exception e)
            {
                parameter = null;
                e.printStackTrace();
            }
            if (parameter != null && parameter.hasValue())
            {
                switch (parameter.getValueAsInt())
                {
                    case -3271: //SkanerZewnetrzny
                        isOutsideScannerApp = true;
                        break;
                    default:
                        break;
                }
            }
            if (isOutsideScannerApp)
            {
                _outsideScannerManager = new BarcodeScannerOutsideManager(this);
                registerOutsideBarCodeScannerReciver();
                _showScannerPairMenu = true;
            }
        }
    }

    @Override
    public boolean isBlockTouchEvent()
    {
        // Touch blocking is always ignored in test mode, whatever the stored flag says.
        return _blockTouchEvent && !Application.TestMode;
    }

    @Override
    public void setBlockTouchEvent(boolean value)
    {
        _blockTouchEvent = value;
    }

    /**
     * Metoda zwraca flagę wskazująca czy obecna aplikacja została zamknięta.
     *
     * @return Flaga wskazująca czy obecna aplikacja została zamknięta.
     */
    public boolean isClosed()
    {
        return _closed;
    }

    /**
     * Metoda zwraca flagę wskazującą czy aplikacja jest w tle.
     *
     * @return Flaga wskazująca czy aplikacja jest w tle.
     */
    public boolean isInBackground()
    {
        // The loop stops at the first window that reports itself active. The application counts as
        // in the background when no window is active, which includes the case where nothing is
        // tracked.
        boolean active = false;
        Collection<IActivity> activityCollection = _activityMap.values();
        Iterator<IActivity> activityIterator = activityCollection.iterator();

        while (activityIterator.hasNext() && !active)
        {
            active = activityIterator.next().isActive();
        }

        return !active;
    }

    public boolean isInitialized()
    {
        return _initialized;
    }

    public void setInitialized(boolean initialized)
    {
        _initialized = initialized;
    }

    @Override
    public boolean isProperCurrentSystemTimeCheckCode()
    {
        // A null code is never valid. The code is set through setCurrentSystemTimeCheckCode,
        // cleared by logout, and checked by a new SystemClockGuardService on each call.
        boolean result = false;

        if (_currentSystemTimeCheckCode != null)
        {
            SystemClockGuardService service = new SystemClockGuardService();

            result = service.isValidCode(_currentSystemTimeCheckCode);
        }

        return result;
    }

    @Override
    public boolean isShowClockChangeActivity()
    {
        // The field starts at 0, so this returns true until updateClockChangedConfiguration loads
        // parameter 46 or falls back to -2954.
        return _clockChangedInfo != -2954; //Pytaj System
    }

    public boolean isShowScannerPairMenu()
    {
        return _showScannerPairMenu;
    }

    public boolean logBeginSession(boolean newSession)
    {
        // Same as the two-argument form, with the clock guard window allowed to appear.
        return this.logBeginSession(newSession, true);
    }

    // Returns whether the session's date is accepted. Without a current session log nothing is
    // recorded and the result is true. Any exception gives false.
    public boolean logBeginSession(boolean newSession, boolean showSystemClockGuard)
    {
        boolean isProperDate = true;

        try
        {
            SessionLog sessionLog = SessionLog.getCurrentSessionLog();

            if (sessionLog != null)
            {
                if (newSession)
                {
                    // A new session works on a clone of the current log. Its ID and proper-session
                    // ID are handed to ContainerWindowManager before beginSession starts it.
                    sessionLog = sessionLog.clone();

                    ContainerWindowManager.getInstance().setCurrentSessionLogId(sessionLog.getId());
                    ContainerWindowManager.getInstance().setLastProperSessionLogId(sessionLog.getProperSessionLogId());

                    sessionLog.beginSession();
                }

                if (sessionLog.isProperDate() == false)
                {
                    /*
                     * Jeżeli data logowania jest nieprawidłowa, sprawdzana jest prawidłowość kodu,
                     * za pomocą którego można wyłączyć pytanie o czas systemowy. W przypadku gdy kod
                     * jest prawidłowy, pytanie nie pojawia się, a zmiana czasu systemowego
                     * zaznaczana jest jako prawidłowa.
                     */
                    final boolean isProperCurrentSystemTimeCheckCode =
                            isProperCurrentSystemTimeCheckCode();

                    // A valid check code marks the clock change as made by the user and accepts
                    // the date, so the guard question is skipped.
                    if (isProperCurrentSystemTimeCheckCode)
                    {
                        isProperDate = true;

                        sessionLog.setUserChangedSystemClock(true);
                        sessionLog.persist();
                    }
                    else
                    {
                        isProperDate = false;

                        sessionLog.setUserChangedSystemClock(false);
                        sessionLog.persist();

                        // The guard window opens only when the caller allows it and parameter 46
                        // is not set to -2954. The date stays rejected either way.
                        if (showSystemClockGuard
                                && isShowClockChangeActivity())
                        {
                            this.showSystemClockGuardActivity();
                        }
                    }
                }
                else
                {
                    sessionLog.persist();
                }
            }
        }
        catch (Exception ex)
        {
            isProperDate = false;
            ExceptionHandler.handleException(ex);
        }

        return isProperDate;
    }

    public void logEndSession()
    {
        try
        {
            // With a log, the session end is recorded and saved. Without one, only the first start
            // date is remembered, because the field is set only while it is null.
            SessionLog sessionLog = SessionLog.getCurrentSessionLog();

            if (sessionLog != null)
            {
                sessionLog.endSession();
                sessionLog.persist();
            }
            else
            {
                if (_sessionStartDate == null)
                {
                    _sessionStartDate = new Date();
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void logout()
        throws Exception
    {
        // The user is looked up by the stored ID before the check code is cleared. Resetting
        // _initialized means checkIfTerminate will not end the process once the last window
        // closes.
        LoggedUser user = LoggedUser.find(ApplicationContext.getInstance().getApplicationInfo().getUserId());

        _currentSystemTimeCheckCode = null;
        if (user != null)
        {
            user.logout();
        }

        _initialized = false;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onCreate()
    {
        // ACRA and Joda Time are set up first, so later startup steps can report crashes and use
        // dates. The crash report file lives under the app's files directory and is shared with
        // the report sender.
        ACRA.init(this);
        JodaTimeAndroid.init(this);

        String filesDirPath = this.getFilesDir().getAbsolutePath();

        CrashReportFile = CrashReportSender.getCrashReportFile(filesDirPath);
        CrashReportSender crashReportSender = new CrashReportSender(CrashReportFile);

        ACRA.getErrorReporter().setReportSender(crashReportSender);

        // The exception handler and theme are set up before anything else in startup might report
        // errors or style views.
        ExceptionHandler.initialize(new ErrorNotify());
        ThemeManager.getInstance().initialize(this);

        Debug.initialize(false);
        Tag.setName(this.getPackageName());

        super.onCreate();

        Resources resources = this.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Określanie przekątnej ekranu.
        double diagonalInInches =
                Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2) +
                        Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2));
        Logger.logMessage(Logger.LogType.Debug, String.format("Przekątna ekranu w calach: %f", diagonalInInches));
        _isTablet = diagonalInInches >= BoundarySmartphoneScreenSize;
        int densityDpi = this.getResources().getDisplayMetrics().densityDpi;

        if (_isTablet)
        {
            // The listed models use 0.75, which lowers the divisor to 5.25. Example: a 9.43 inch
            // diagonal gives a corrector of 9.43 / 7, about 1.347, or 9.43 / 5.25, about 1.796,
            // for a listed model.
            final float multiplier = TabletNamesForFix.contains(Build.MODEL) ? 0.75f : 1;
            _dpiCorrector = (float) diagonalInInches
                    / (float) (BoundarySmartphoneScreenSize * multiplier);
            DisplayMetrics correctedDisplayMetrics = new DisplayMetrics();

            correctedDisplayMetrics.scaledDensity = displayMetrics.scaledDensity * _dpiCorrector;
            correctedDisplayMetrics.density = displayMetrics.density * _dpiCorrector;
            // Every metric is scaled by the same corrector, and densityDpi is truncated. Example:
            // 160 × 1.347 = 215.5 becomes 215.
            correctedDisplayMetrics.densityDpi = (int) (displayMetrics.densityDpi * _dpiCorrector);
            correctedDisplayMetrics.xdpi = displayMetrics.xdpi * _dpiCorrector;
            correctedDisplayMetrics.ydpi = displayMetrics.ydpi * _dpiCorrector;

            DisplayMeasure measure = DisplayMeasure.getInstance();

            measure.initialize(correctedDisplayMetrics.density);

            // BitmapManager receives both the corrected density and the device's real densityDpi.
            BitmapManager.getInstance().initialize(correctedDisplayMetrics.densityDpi, resources, correctedDisplayMetrics.density, densityDpi);
            TabletScaleInfoProvider.getInstance().initialize(correctedDisplayMetrics, resources, _isTablet);
        }
        else
        {
            // Phones use the real metrics with a corrector of 1, and the scale provider gets no
            // corrected metrics.
            _dpiCorrector = 1;

            DisplayMeasure measure = DisplayMeasure.getInstance();

            measure.initialize(resources.getDisplayMetrics().density);

            BitmapManager.getInstance().initialize(displayMetrics.densityDpi, resources, displayMetrics.density, densityDpi);
            TabletScaleInfoProvider.getInstance().initialize(null, resources, _isTablet);
        }

        // This must follow the scale provider's initialization, because setDisplayScaling writes
        // the provider's values into the live DisplayMetrics of the resources.
        setDisplayScaling();

        AssetManager am = this.getAssets();
        // All three fonts are loaded from assets at startup and passed to FontManager.
        Typeface regularFont = Typeface.createFromAsset(am, "fonts/Roboto-Regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(am, "fonts/Roboto-Bold.ttf");
        Typeface italicFont = Typeface.createFromAsset(am, "fonts/Roboto-Italic.ttf");

        FontManager.getInstance().initialize(regularFont, boldFont, italicFont);

        /*
         * Tłumaczenia dla neo.
         */
        initializeStaticDictionary();

        /*
         * Aktualizacja dostawcy zabezpieczeń na starszych wersjach systemu.
         */
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                ProviderInstaller.installIfNeeded(this.getApplicationContext());
            }
            catch (GooglePlayServicesRepairableException gpsre)
            {
                ExceptionHandler.logException(gpsre);
                String errorMessage = Dictionary.getInstance().translate("2f827f8b-bad8-448c-829d-d1a0a7bcf153",
                        "Usługi Google Play są nieaktualne. Zaktualizuj Usługi Google Play i uruchom ponownie aplikację.",
                                ContextType.UserMessage);
                this.addErrorOnStartup(new LibraryException(errorMessage, errorMessage, gpsre));
            }
            catch (GooglePlayServicesNotAvailableException gpsnae)
            {
                ExceptionHandler.logException(gpsnae);
                String errorMessage = Dictionary.getInstance().translate("20c98a2c-3010-4885-ab0b-0e04d6a92e8e",
                        "Usługi Google Play są niedostępne. Zainstaluj lub włącz Usługi Google Play i uruchom ponownie aplikację.",
                                ContextType.UserMessage);
                this.addErrorOnStartup(new LibraryException(errorMessage, errorMessage, gpsnae));
            }
        }

        //Tylko do logów
        long maxMemory = Runtime.getRuntime().maxMemory();
        Logger.logMessage(Logger.LogType.Debug, String.format("Maksymalny rozmiar pamięci: %d kb", maxMemory / 1024));

        // Obsługa parametrów użytkownika.
        SharedPreferences preferences =
                this.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);

        // The user preferences read the private "preferences" file, the same file that crash
        // reports include.
        UserPreferences.getInstance().initialize(preferences);

        // These singletons receive this application object. They are set up after preferences and
        // fonts are ready.
        Application.getInstance().initialize(this);
        FileService.getInstance().initailize(this);

        Initializer.getInstance().initialize(this);

        // The two services are created only here. Methods that delegate to them depend on onCreate
        // having completed.
        _deviceInfoService = new DeviceInfoService(this);
        _downloaderService = new DownloaderService(this);

        // The repository factory is connected to the data source provider before the scanner setup
        // reads application parameters.
        DataSourceProvider.getInstance().setRepositoryFactory(RepositoryFactory.getInstance());
        initializeBarcodeScannerOutside();

        //Uruchomienie EventBusa jako serwisu.
        Intent eventIntent = new Intent(this, EventBusService.class);
        // The event bus runs as a started service that is tied to the application, not to any
        // single window.
        startService(eventIntent);
    }

    @Override
    public void onTerminate()
    {
        // The scanner manager is stopped before its receiver is unregistered, but only when the
        // external scanner was ever set up.
        if (_outsideScannerManager != null)
        {
            _outsideScannerManager.terminate();
            unregisterOutsideBarCodeScannerReciver();
        }
        super.onTerminate();
    }

    @Override
    public void pauseDeviceInfoService()
    {
        _deviceInfoService.pauseService();
    }

    @Override
    public void persistDeviceInfo(Integer deviceInfoTypeId, Integer entityId)
        throws Exception
    {
        _deviceInfoService.persistDeviceInfo(deviceInfoTypeId, entityId);
    }

    public void refreshDeviceInfoService()
        throws Exception
    {
        _deviceInfoService.refreshService();
    }

    public void registerOutsideBarCodeScannerReciver()
    {
        // The flag is set before registering, so repeated calls do nothing. The same receiver is
        // registered with six filters; onReceive acts on arrival, removal and decoded data, and
        // ignores the other three actions. The manager must already exist, because its view count
        // is increased at the end.
        if (!_isOutsideBarCodeScannerReciverRegister)
        {
            _isOutsideBarCodeScannerReciverRegister = true;
            IntentFilter intentFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_SCANPI_INITIALIZED);
            this.registerReceiver(_newItemsReceiver, intentFilter);
            intentFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_SCANNER_ARRIVAL);
            this.registerReceiver(_newItemsReceiver, intentFilter);
            intentFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_SCANNER_REMOVAL);
            this.registerReceiver(_newItemsReceiver, intentFilter);
            intentFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_DECODED_DATA);
            this.registerReceiver(_newItemsReceiver, intentFilter);
            intentFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_ERROR_MESSAGE);
            this.registerReceiver(_newItemsReceiver, intentFilter);
            intentFilter = new IntentFilter(BarcodeScannerOutsideManager.NOTIFY_CLOSE_ACTIVITY);
            this.registerReceiver(_newItemsReceiver, intentFilter);

            _outsideScannerManager.increaseViewCount();
        }
    }

    @Override
    public void reloadApplication()
    {
        // The initializer is cleared and the scanner setup runs again. The dictionary is rebuilt
        // unless the locale's country is PL and the database is empty. Example: PL with data
        // rebuilds it, any other country always rebuilds it, and PL with an empty database skips
        // the rebuild. Finally the login window is opened.
        Initializer.getInstance().clear();
        initializeBarcodeScannerOutside();

        try
        {
            Locale locale = this.getResources().getConfiguration().locale;
            boolean isPolishLocale = locale.getCountry().equals("PL");
            DatabaseInfo info = DatabaseInfo.find();
            boolean neoDatabaseIsEmpty = info.isEmpty();

            if(isPolishLocale == false || neoDatabaseIsEmpty == false)
                initializeStaticDictionary();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        ActivityType loginActivityType = ActivityType.Login;
        // The login screen's container ID is the Login type's own value.
        Intent intent = this.getIntent(loginActivityType, loginActivityType.getValue());

        super.startActivity(intent);
    }

    @Override
    public void reloadCache()
        throws Exception
    {
        // Clears the initializer and rebuilds the dictionary, then finds the logged user by the
        // stored login and encrypted password. If the user is missing, a LibraryException is
        // thrown before any state changes.
        Initializer.getInstance().clear();
        initializeStaticDictionary();

        ApplicationUserInitializer initializer = new ApplicationUserInitializer();
        ApplicationInfo applicationInfo = ApplicationContext.getInstance().getApplicationInfo();
        UserCredential credential =
                new UserCredential(applicationInfo.getLogin(), applicationInfo.getPassword());

        LoggedUser loggedUser = LoggedUser.find(credential.getLogin(), credential.getPasswordEncr());
        if(loggedUser == null)
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a7c39816-1ee0-48ab-83d9-5bbafc6affcf",
                    "Nie znaleziono użytkownika w bazie.", ContextType.UserMessage));
        PartyRole partyRole = PartyRole.find(loggedUser.getId());

        applicationInfo.setUserId(loggedUser.getId());

        // Framework-level elements are initialized after the user ID is set but before the party
        // role check. A missing role therefore throws the same message, with framework
        // initialization already done.
        Initializer.getInstance().initializeElements(InitializeLevel.Framework);

        if(partyRole == null)
            throw new LibraryException(Dictionary.getInstance().translate(
                    "a7c39816-1ee0-48ab-83d9-5bbafc6affcf",
                    "Nie znaleziono użytkownika w bazie.", ContextType.UserMessage));
        else
            applicationInfo.setUserNameText(partyRole.getNameText());

        // The user initializer calls _afterInitialize, which opens the dashboard on an Authorized
        // result. After that the NeoN cache repository is emptied and the scanner setup runs
        // again.
        initializer.initialize(credential, this, _afterInitialize);

        NeoNCacheRepository cacheRepository = new NeoNCacheRepository(null);
        cacheRepository.deleteAll();

        initializeBarcodeScannerOutside();
    }

    @Override
    public void removeActivity(int uniqueContainerId, boolean result)
        throws Exception
    {
        IActivity activity = _activityMap.get(uniqueContainerId);

        if (activity != null)
        {
            // The scan consumer is released only when the closing window reports that it owned it.
            boolean clearScannerActions = activity.clearOnScanData(_scanData);

            if (clearScannerActions)
            {
                _scanData = null;
            }

            // The close callback is looked up by the window's unique command container ID and runs
            // before the entry is removed.
            OnWindowClosed onWindowClosed =
                    _windowClosedMap.get(activity.getUniqueCommandContainerId());

            if (onWindowClosed != null)
            {
                onWindowClosed.onWindowClosed(activity, result);
            }

            // While showDashboard is clearing the stack, the ID is only queued, so the map it is
            // iterating stays unchanged. clearStack removes the queued IDs later.
            if (_clearingStack == false)
            {
                _activityMap.remove(uniqueContainerId);
                _windowClosedMap.remove(uniqueContainerId);
            }
            else
            {
                _containerIdStack.add(uniqueContainerId);
            }
        }

        // This runs even for an unknown ID, so removing the last window after initialization can
        // end the process.
        this.checkIfTerminate();
    }

    @Override
    public void restartApplication() throws Exception
    {
        // The previous user details are saved before the restart. The restart starts from the last
        // window that is not finishing.
        IActivity activity = getCurrentNotFinishingActivity();
        UserPreferences userPreferences = UserPreferences.getInstance();
        userPreferences.updatePreviousDetails();
        RestartApplicationService.restart(activity, true);
    }

    @Override
    public void restartApplicationIfNeed(Integer newestDictionaryId) throws Exception
    {
        IActivity activity = getCurrentNotFinishingActivity();
        // A null ID means the newest dictionary ID is read from the user repository. The restart
        // happens only when RestartApplicationService says it should.
        if(newestDictionaryId == null)
        {
            AppUserRepository userRepository = new AppUserRepository(null);
            newestDictionaryId = userRepository.getDictioaryId();
        }

        if(RestartApplicationService.shouldRestart(activity, newestDictionaryId))
            restartApplication();
    }

    @Override
    public void resumeDeviceInfoService()
        throws Exception
    {
        _deviceInfoService.resumeService();
    }

    @Override
    public void revokeDeviceInfo(Integer deviceInfoTypeId)
        throws Exception
    {
        _deviceInfoService.revokeDeviceInfo(deviceInfoTypeId);
    }

    public void setCurrentSystemTimeCheckCode(String value)
    {
        _currentSystemTimeCheckCode = value;
    }

    /**
     * Metoda zmienia DisplayMetric.
     */
    public void setDisplayScaling()
    {
        // Phones are left unchanged. Tablets always get the provider's density and scaled density,
        // and their dpi values are replaced only for tablets with lower density. The resources'
        // own DisplayMetrics object is changed in place.
        if (_isTablet)
        {
            DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

            displayMetrics.scaledDensity =
                    TabletScaleInfoProvider.getInstance().getScaledDensity();
            displayMetrics.density = TabletScaleInfoProvider.getInstance().getDensity();

            if (TabletScaleInfoProvider.getInstance().isTabletWithLowerDensity())
            {
                displayMetrics.densityDpi =
                        TabletScaleInfoProvider.getInstance().getDensityDPI();
                displayMetrics.xdpi = TabletScaleInfoProvider.getInstance().getXdpi();
                displayMetrics.ydpi = TabletScaleInfoProvider.getInstance().getYdpi();
            }
        }
    }

    /**
     * Metoda ustawia flaga czy obecna aplikacja została zamknięta.
     */
    public void setIsClosed(boolean value)
    {
        _closed = value;
    }

    public void setListenningForScaner(boolean value)
    {
        _listenningForScaner = value;
    }

    public void setOnActivityStarted(OnActivityStarted callBack)
    {
        _onActivityStarted = callBack;
    }

    public void setOnScanData(OnScanData scanData)
    {
        // Scanner setup runs first. A null consumer stops forwarding, and a non-null one turns
        // listening back on.
        initializeBarcodeScannerOutside();
        setListenningForScaner(scanData != null);
        _scanData = scanData;
    }

    public void setSystemClockChanged()
            throws Exception
    {
        SessionLog sessionLog = SessionLog.getCurrentSessionLog();

        // Acts only while the current log still records no clock change. It then records that the
        // change was not made by the user, and opens the guard window if parameter 46 allows it.
        if (sessionLog != null && sessionLog.getIsClockChanged() == ClockChangeType.NoChange.getValue())
        {
            sessionLog.setUserChangedSystemClock(false);
            sessionLog.persist();

            if (this.isShowClockChangeActivity())
            {
                this.showSystemClockGuardActivity();
            }
        }
    }

    @Override
    public void showBarcodeScanner(Activity sourceActivity)
    {
        Intent intent = new Intent(sourceActivity, BarcodeScannerActivity.class);
        // The scanner is started from the calling activity with request code 666, which that
        // activity's result handling must match.
        sourceActivity.startActivityForResult(intent, 666);
    }

    public void showChooseBarcodeScannerActivity()
    {
        this.startActivity(ActivityType.ChooseBarcodeScanner);
    }

    @Override
    public void showDashboard()
    {
        // Every window whose container ID is not the dashboard's is asked to finish. While the
        // flag is set, removeActivity queues IDs instead of removing them, and clearStack then
        // removes the queued IDs and empties the application data stack.
        _clearingStack = true;
        int dashboardContainerId = StaticContainer.Dashboard.getValue();

        for (IActivity item : _activityMap.values())
        {
            if (item.getContainerId() != dashboardContainerId)
            {
                item.finish();
            }
        }
        _clearingStack = false;
        this.clearStack();
    }

    @Override
    public void showDialogMessageActivity(String title, String message, Integer messageType)
    {
        Intent intent = new Intent(this, TransparentMessageActivity.class);

        // Starting a window from the application context needs a new task. setFlags replaces any
        // flags first, then CLEAR_TOP is added.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Title", title);
        intent.putExtra("Message", message);
        intent.putExtra("MessageType", messageType);

        super.startActivity(intent);
    }

    @Override
    public void showErrorsOnStartup()
    {
        // Each stored error becomes its own dialog with message type 3. A LibraryException shows
        // its description; any other exception shows its localized message. The list is then
        // dropped, so each error is shown only once.
        if(_errorsOnStartup != null)
        {
            for(Exception ex : _errorsOnStartup)
            {
                String message;

                if(ex instanceof LibraryException)
                    message = ((LibraryException)ex).getDescription();
                else
                    message = ex.getLocalizedMessage();

                String title = Dictionary.getInstance()
                        .translate("17f43f3e-f8a9-4a17-aed8-f5a2bb5d8d56", "Błąd.",
                                ContextType.UserMessage);

                this.showDialogMessageActivity(title, message, 3);
            }
            _errorsOnStartup.clear();
            _errorsOnStartup = null;
        }
    }

    @Override
    public void showFakeTopInformationDialogInfo(String message,
            String topMessage, String topValue)
    {
        // The message goes to the last window that is not finishing.
        IActivity currentActivity = getCurrentNotFinishingActivity();

        currentActivity.showFakeTopInformationDialogInfo(message, topMessage, topValue );
    }

    @Override
    public void showHtml(Context activity, String fileName)
    {
        Intent intent = new Intent(activity, HTMLActivity.class);

        intent.putExtra("HTMLFile", fileName);

        // The context must also be an IActivity, otherwise this cast throws a ClassCastException.
        IActivity parentActivity = (IActivity)activity;
        parentActivity.startActivity(intent);
    }

    @Override
    public void showImage(Context parentActivityContext,
            ArrayList<IBinaryFile> imageFiles, IBinaryFile active, String titleText,
            OnActivityResult onActivityResult )
    {
        Intent intent = new Intent( parentActivityContext, ImageActivity.class);
        // The files are stored on the application object for ImageActivity to take through
        // getImageActivityData. The result callback is attached after the start, using request
        // code 0.
        _imageActivityData = new Pair<>(active, imageFiles);

        intent.putExtra("TitleText", titleText);

        IActivity activity = (IActivity)parentActivityContext;
        activity.startActivityForResult( intent, 0 );

        if ( onActivityResult != null )
        {
            activity.setOnActivityResult( onActivityResult );
        }
    }

    @Override
    public boolean showLogReplication()
    {
        // Replication logs are never shown.
        return false;
    }

    @Override
    public void showMultimedia(Context activity, String filePathToDisplay,
            String titleText)
    {
        Intent intent = new Intent(activity, MediaActivity.class);

        intent.putExtra("FilePath", filePathToDisplay);
        intent.putExtra("TitleText", titleText);

        // Started through the given context without a new-task flag, so the context should be an
        // activity.
        activity.startActivity(intent);
    }

    @Override
    public void showNotificationToast(String message, int yOffset)
    {
        // Shown as a warning toast, moved down by yOffset.
        NotificationManager.notifyUserByToast(message, null, NotificationType.Warning, null, yOffset);
    }

    @Override
    public void showPrinterDiscovererActivityForResult(Activity sourceActivity, int resultCode)
    {
        // The intent is built directly because the private getIntent has no case for the printer
        // discoverer.
        Intent intent = new Intent(sourceActivity, PrinterDiscovererActivity.class);

        intent.putExtra("containerId", ActivityType.PrinterDiscoverer.getValue());
        intent.putExtra("blockBackButton", false);

        sourceActivity.startActivityForResult(intent, resultCode);
    }

    @Override
    public void showPrinterSettingsActivity()
    {
        this.startActivity(ActivityType.PrinterSettings);
    }

    @Override
    public void showSystemClockGuardActivity()
    {
        this.startActivity(ActivityType.SystemClockGuard);
    }

    @Override
    public void showSystemClockGuardActivityForResult(Activity sourceActivity, int resultCode)
    {
        Intent intent = new Intent(sourceActivity, SystemClockGuardActivity.class);

        intent.putExtra("containerId", ActivityType.SystemClockGuard.getValue());
        intent.putExtra("blockBackButton", false);

        sourceActivity.startActivityForResult(intent, resultCode);
    }

    public void startActivity(ActivityType containerType)
    {
        // Builds the intent with back blocking off and starts it from the application context.
        Intent intent = this.getIntent(containerType, containerType.getValue());

        super.startActivity(intent);
    }

    @Override
    public void startActivity(int containerId, int uniqueCommandContainerId,
            OnWindowClosed callback, int uniqueContainerId, int containerBaseViewId, UUID benchmarkUUID)
    {
        // The callback is stored under the unique container ID. Note that the extra named
        // uniqueCommandContainerId carries uniqueContainerId, and commandContainerId carries
        // uniqueCommandContainerId.
        if (callback != null)
        {
            _windowClosedMap.put(uniqueContainerId, callback);
        }

        Intent intent = getIntent(ActivityType.Container, containerId);

        intent.putExtra("commandContainerId", uniqueCommandContainerId);
        intent.putExtra("uniqueCommandContainerId", uniqueContainerId);
        intent.putExtra("containerBaseViewId", containerBaseViewId);
        // The benchmark UUID is passed as a string under the key BenchmarUUID, or as null when
        // there is none.
        intent.putExtra("BenchmarUUID", benchmarkUUID != null ? benchmarkUUID.toString() : null);

        super.startActivity(intent);
    }

    @Override
    public void startActivity(int containerId, OnWindowClosed callback,
            boolean blockBackButton)
    {
        if (callback != null)
        {
            // Here the callback is stored under the container type ID, not under a unique ID,
            // before the back-blocking container is opened.
            _windowClosedMap.put(containerId, callback);
        }

        startActivity(containerId, blockBackButton);
    }

    @Override
    public void startDialogActivity(int dialogId, int uniqueCommandContainerId,
            OnWindowClosed callBack, int uniqueContainerId, int containerBaseViewId, UUID benchmarkUUID)
    {
        // Unlike the other start methods, a null callback removes any callback left over under
        // this ID.
        if (callBack != null)
        {
            _windowClosedMap.put(uniqueContainerId, callBack);
        }
        else
        {
            _windowClosedMap.remove(uniqueContainerId);
        }

        Intent intent = getIntent(ActivityType.ContainerDialog, dialogId);

        intent.putExtra("commandContainerId", uniqueCommandContainerId);
        intent.putExtra("uniqueCommandContainerId", uniqueContainerId);
        intent.putExtra("containerBaseViewId", containerBaseViewId);
        intent.putExtra("BenchmarUUID", benchmarkUUID != null ? benchmarkUUID.toString() : null);

        super.startActivity(intent);
    }

    @Override
    public void startEmergencyDispatchActivity(int containerId)
    {
        // The emergency window uses the caller's container ID with back blocking off.
        Intent intent = this.getIntent(ActivityType.EmergencyDispatchWindow, containerId);

        super.startActivity(intent);
    }

    @Override
    public void startMapActivity(int containerId, int uniqueCommandContainerId,
            OnWindowClosed callback, int uniqueContainerId, UUID benchmarkUUID)
    {
        if (callback != null)
        {
            _windowClosedMap.put(uniqueContainerId, callback);
        }

        // Unlike container and dialog windows, the map window gets no containerBaseViewId extra.
        Intent intent = getIntent(ActivityType.MapActivity, containerId);

        intent.putExtra("commandContainerId", uniqueCommandContainerId);
        intent.putExtra("uniqueCommandContainerId", uniqueContainerId);
        intent.putExtra("BenchmarUUID", benchmarkUUID != null ? benchmarkUUID.toString() : null);

        super.startActivity(intent);
    }

    @Override
    public void startPrintActivity(int parentId, int uniqueCommandContainerId,
            OnWindowClosed callBack, int uniqueContainerId, int containerBaseViewId, UUID benchmarkUUID)
    {
        if (callBack != null)
        {
            _windowClosedMap.put(uniqueContainerId, callBack);
        }

        // The parent's ID becomes the print window's container ID.
        Intent intent = getIntent(ActivityType.PrintWindow, parentId);

        intent.putExtra("commandContainerId", uniqueCommandContainerId);
        intent.putExtra("uniqueCommandContainerId", uniqueContainerId);
        intent.putExtra("containerBaseViewId", containerBaseViewId);
        intent.putExtra("BenchmarUUID", benchmarkUUID != null ? benchmarkUUID.toString() : null);

        super.startActivity(intent);
    }

    @Override
    public void stopGpsSupport()
        throws Exception
    {
        // GPS tasks are cancelled before location requests are aborted.
        GpsSupportManager.getInstance().cancelAllTasks();

        UserLocationManager.getInstance().abortAll();
    }

    @Override
    public void unregisterDownloadListener(OnDownloadFileProgress callBack)
    {
        _downloaderService.unregisterListener(callBack);
    }

    @Override
    public void updateApplication(IBinaryFile applicationFile)
        throws Exception
    {
        UpdateManager manager = new UpdateManager();

        // Both the update work and any failure are left to UpdateManager.
        manager.updateApplication(this, applicationFile);
    }

    public void updateClockChangedConfiguration()
    {
        try
        {
            // Parameter 47 is given in seconds; for example, 300 becomes 300,000 ms. A missing
            // value keeps the current tolerance, and a read failure restores the 600,000 ms
            // default.
            IAppParameterValue parameter =
                    AppParameterValueManager.getInstance().getAppParameterValue(47);

            if (parameter != null && parameter.hasValue())
            {
                _maxDiffTime = parameter.getValueAsInt().longValue() * 1000L;
            }
        }
        catch (Exception ex)
        {
            _maxDiffTime = MaxDiffTime;
        }

        try
        {
            // Parameter 46 gives the clock-change setting. A missing value keeps the previous
            // setting (0 at first), and a read failure sets -2954, which isShowClockChangeActivity
            // checks.
            IAppParameterValue parameter =
                    AppParameterValueManager.getInstance().getAppParameterValue(46);

            if (parameter != null && parameter.hasValue())
            {
                _clockChangedInfo = parameter.getValueAsInt();
            }
        }
        catch (Exception exception)
        {
            _clockChangedInfo = -2954; //Pytaj System
        }
    }

    /**
     * Metoda obsługuje wynik inicjalizacji aplikacji w stosunku do określonego użytkownika.
     *
     * @param result
     *            Wynik inicjalizacji aplikacji w stosunku do określonego użytkownika.
     */
    protected void handleAfterInitialize(ApplicationUserInitializerResult result)
    {
        // Only an Authorized result opens the dashboard; every other result type is ignored.
        // Subclasses can override this handler.
        ApplicationUserInitializerResult.ResultType resultType = result.getResultType();

        switch (resultType)
        {
            case Authorized:

                ContainerWindowManager.getInstance().loadDashboard();

                break;
        }
    }

    private void addErrorOnStartup(Exception ex)
    {
        // The list is created only when the first error arrives, so showErrorsOnStartup does
        // nothing if there were none.
        if(_errorsOnStartup == null)
            _errorsOnStartup = new ArrayList<>();

        _errorsOnStartup.add(ex);
    }

    private void checkIfTerminate()
    {
        // The process exits with status 0 only when no window is tracked, the application is
        // initialized, and test mode is off.
        if (_activityMap.isEmpty() && _initialized && Application.TestMode == false)
        {
            Runtime.getRuntime().exit(0);
        }
    }

    private void clearBusinessCaches()
    {
        // These caches are cleared before a non-empty synchronization reloads them.
        // initializeBusinessCaches rebuilds part of them afterwards.
        ReminderManager.getInstance().clear();
        AlgorithmManager.getInstance().clearCache();
        ValidationRuleManager.getInstance().clearCache();
        AppParameterValueManager.getInstance().clearCache();
        AppParameterValueManager.getInstance().clearUserLevelCache();
        PossibleAddressTypesCache.getInstance().clearCache();
        EntityElementBusinessIconCache.getInstance().clearCache();
        DocumentAvailableProductDefinitionManager.getInstance().clear();
        ThresholdService.getInstance().clear();
        IncentiveManager.getInstance().clear();
        AttributeDataManager.getInstance().clear();
        ActionDefinitionCommunicationManager.getInstance().clear();
        GpsSupportManager.getInstance().clear();
    }

    private void clearStack()
    {
        // Removes the IDs deferred during stack clearing from both maps, then empties the queue so
        // they are not handled twice.
        for (Integer containerId : _containerIdStack)
        {
            _activityMap.remove(containerId);
            _windowClosedMap.remove(containerId);
        }

        _containerIdStack.clear();

        try
        {
            // A failure while emptying the application data stack is passed to ExceptionHandler
            // and not rethrown.
            ApplicationContext.getInstance().getApplicationDataStack().clear();
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }
    }

    private Intent getIntent(ActivityType activityType, int containerTypeId, boolean blockBackButton)
    {
        Intent intent = null;

        // Maps each supported type to its activity class. Types without a case leave the intent
        // null, and it is returned without extras.
        switch (activityType)
        {
            case ChooseBarcodeScanner:

                intent = new Intent(this, EzPairActivity.class);

                break;
            case BarcodeScanner:

                intent = new Intent(this, BarcodeScannerActivity.class);

                break;
            case MapActivity:
                intent = new Intent(this, MapActivity.class);

                break;
            case ContainerDialog:

                intent = new Intent(this, ContainerDialogActivity.class);

                break;
            case Container:

                intent = new Intent(this, ContainerActivity.class);

                break;
            case SplashScreen:

                intent = new Intent(this, SplashScreenActivity.class);

                break;
            case Login:

                intent = new Intent(this, LoginActivity.class);

                break;
            case Error:

                intent = new Intent(this, ErrorActivity.class);

                break;
            case SystemClockGuard:

                intent = new Intent(this, SystemClockGuardActivity.class);

                break;
            case PrintWindow:

                intent = new Intent(this, PrintWindowActivity.class);

                break;
            case PrinterSettings:

                intent = new Intent(this, PrinterSettingsActivity.class);

                break;
            case EmergencyDispatchWindow:

                intent = new Intent(this, EmergencyDispatchWindowActivity.class);

                break;
        }

        if (intent != null)
        {
            intent.putExtra("containerId", containerTypeId);
            intent.putExtra("blockBackButton", blockBackButton);
            // Every intent is started from the application context, so each one gets a new-task
            // flag, and the container ID and back-blocking flag go with it as extras.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    private void initializeBusinessCaches()
        throws Exception
    {
        // Rebuilt after a non-empty synchronization, once clearBusinessCaches has run and the
        // user-level parameters have been loaded.
        CommunicationLackTypeCollection.initialize();
        AttributeDataManager.getInstance().initialize();
        EntityOperationManager.getInstance().initialize(RepositoryFactory.getInstance());
        CheckAddressationManager.getInstance().initialize();
    }

    private void initializeStaticDictionary()
    {
        // The dictionary is cleared first, so only the static entries remain. Strings translated
        // in static fields keep their earlier text.
        Dictionary dictionary = Dictionary.getInstance();
        dictionary.clear();

        StaticDictionary staticDictionary = new StaticDictionary();

        staticDictionary.initialize();

        dictionary.initialize(staticDictionary);
    }

    private void startActivity(int containerTypeId, boolean blockBackButton)
    {
        // The container intent carries the caller's back-blocking choice instead of the default
        // false.
        Intent intent = this.getIntent(ActivityType.Container, containerTypeId, blockBackButton);

        super.startActivity(intent);
    }

    private void unregisterOutsideBarCodeScannerReciver()
    {
        // One unregisterReceiver call removes the receiver from all six filters. The view count is
        // then decreased to match the increase made at registration.
        if (_isOutsideBarCodeScannerReciverRegister)
        {
            this.unregisterReceiver(_newItemsReceiver);
        }
        if (this.getOutsideScannerManager() != null)
        {
            getOutsideScannerManager().decreaseViewCount();
        }
    }

    private void validateShoppingCart()
            throws Exception
    {
        // Reinitializing the cart manager is how the cart is validated after synchronization.
        ShoppingCartManager.getInstance().initialize();
    }

    private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are matched without regard to case. Arrival shows a toast naming the
            // connected device, and removal shows a fixed toast.
            if (intent.getAction().equalsIgnoreCase(BarcodeScannerOutsideManager.NOTIFY_SCANNER_ARRIVAL))
            {
                String nameDevice = intent.getStringExtra(BarcodeScannerOutsideManager.EXTRA_DEVICENAME);
                Toast.makeText(context, String.format(ScanerConnected, nameDevice), Toast.LENGTH_SHORT).show();
            }
            else if (intent.getAction().equalsIgnoreCase(BarcodeScannerOutsideManager.NOTIFY_SCANNER_REMOVAL))
            {
                Toast.makeText(context, ScanerRemove, Toast.LENGTH_SHORT).show();
            }
            else if (intent.getAction().equalsIgnoreCase(BarcodeScannerOutsideManager.NOTIFY_DECODED_DATA))
            {
                try
                {
                    // Decoded data is delivered as a String only while a consumer is set and
                    // listening is on. A missing char array extra makes the String constructor
                    // throw, and the catch below swallows that along with any error from the
                    // consumer.
                    if(_scanData != null && _listenningForScaner)
                    {
                        char[] data = intent.getCharArrayExtra(BarcodeScannerOutsideManager.EXTRA_DECODEDDATA);
                        _scanData.scanData(new String(data));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
}
