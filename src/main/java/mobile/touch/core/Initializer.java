/*
 * Brings the application's shared services up in stages and tears them down again. One lazily
 * created instance holds the TouchApplication passed to initialize and the GlobalDataProvider
 * built during the Application stage. initializeElements sends each InitializeLevel to the
 * database, framework or application setup routine. The framework stage reuses that provider, so
 * the Application level must run before it. initialize must come before every other call, because
 * all of them read the stored application. clear resets the many singleton caches and closes the
 * application's services so that initialization can run again.
 */
package mobile.touch.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.view.ViewConfiguration;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.BenchmarkManager;
import zallatia.common.DateFormatter;
import zallatia.common.IBenchmarkCollector;
import zallatia.common.IMultimediaVisibilityContextElementIdProvider;
import zallatia.common.ValueFormatter;
import zallatia.common.component.CommandManager;
import zallatia.common.component.ICommandExecutor;
import zallatia.common.component.IComponentExtensionProvider;
import zallatia.common.component.IComponentObjectMediatorProvider;
import zallatia.common.component.IComponentObjectProvider;
import zallatia.common.controller.sweep.SweepController;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityDataProcessor;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityProvider;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.exception.UpdateSynchStateException;
import zallatia.common.files.ExternalFileManager;
import zallatia.controls.notification.NotificationMessage;
import zallatia.controls.notification.ToastMessage;

import java.io.File;
import java.text.DateFormat;

import mobile.touch.component.ComponentExtensionProvider;
import mobile.touch.component.ComponentMediatorProvider;
import mobile.touch.component.ComponentObjectProvider;
import mobile.touch.domain.AddressationCollectionCache;
import mobile.touch.domain.AssociatedEntityProvider;
import mobile.touch.domain.BusinessExpressionOperatorFactory;
import mobile.touch.domain.CommunicationLackTypeCollection;
import mobile.touch.domain.EntityProvider;
import mobile.touch.domain.GlobalDataProvider;
import mobile.touch.domain.entity.EntityElementBusinessIconCache;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.document.DocumentRoleDefinitionCache;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.incentive.IncentiveManager;
import mobile.touch.domain.entity.partyrole.PossibleAddressTypesCache;
import mobile.touch.domain.entity.permission.PermissionManager;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.systemreminder.SystemReminderManager;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.appparameter.ParameterDefinitionLevelProvider;
import mobile.touch.service.ActivityRestrictionManager;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import mobile.touch.service.ThresholdService;

import neon.core.BenchmarkCollector;
import neon.core.Configuration;
import neon.core.ContainerDataManager;
import neon.core.ContainerManager;
import neon.core.ContainerOriginalIdentifiersManager;
import neon.core.DynamicColumnsManager;
import neon.core.ExternalServiceAddressProvider;
import neon.core.IAddressationCollectionCache;
import neon.core.IInitializer;
import neon.core.InitializeLevel;
import neon.core.RepositoryInitializer;
import neon.core.component.CommandExecutor;
import neon.core.component.ContainerWindowManager;
import neon.core.contextcustomdata.ContextCustomDataProvider;
import neon.core.entity.EntityElementAssociationsProvider;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.entity.EntityFieldAlias;
import neon.core.entity.EntityFieldFormulaManager;
import neon.core.entityoperation.EntityOperationManager;
import neon.core.expressions.ExpressionOperatorProvider;
import neon.core.repository.QueryParametersCreator;
import neon.core.rules.RulesManager;
import neon.core.service.ExternalDataSourceManager;
import neon.core.service.NeonBinaryService;
import neon.core.staticcontainers.IWindowFactory;
import neon.core.synchronize.ISynchronizationManager;

public class Initializer implements IInitializer
{
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile Initializer _instance = null;

    /**
     * Set only by initialize and null until then; every other instance method dereferences it.
     */
    private TouchApplication _application;

    /**
     * Created by initializeApplication and shared with QueryParametersCreator,
     * ContainerWindowManager, RulesManager and EntityFieldFormulaManager; it is null until the
     * Application level has run.
     */
    private GlobalDataProvider _globalDataProvider;

    /**
     * Private, so instances come only from getInstance.
     */
    private Initializer()
    {
    }

    /**
     * Returns the single instance and creates it on first use. The outer null check avoids locking
     * once the instance exists. The second check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static Initializer getInstance()
    {
        if (_instance == null)
        {
            synchronized (Initializer.class)
            {
                if (_instance == null)
                {
                    _instance = new Initializer();
                }
            }
        }

        return _instance;
    }

    /**
     * Only stores the application and does no setup. It must be called before clear,
     * initializeElements or reloadEntityFieldFormulaManager, which all depend on it.
     */
    public void initialize(TouchApplication application)
    {
        _application = application;
    }

    /**
     * Empties the caches held by repositories, the dictionary, permissions, rules, formulas,
     * parameters and the business managers, and closes the application's device-info and download
     * services, so the next session starts without the previous session's data.
     */
    @Override
    public void clear()
    {
        RepositoryFactory.getInstance().clearCache();

        UserLocationManager.getInstance().clearParameters();
        PermissionManager.getInstance().clear();

        Dictionary.getInstance().clear();

        ContainerDataManager.getInstance().clearCache();
        DynamicColumnsManager.getInstance().clear();
        ColumnPermissionsManager.getInstance().clear();
        RulesManager.getInstance().clearCollections();
        EntityFieldFormulaManager.getInstance().clear();

        // Relies on the application stored by initialize; calling clear before that throws a
        // NullPointerException here.
        _application.closeDeviceInfoService();
        _application.closeDownloadService();

        EntityElementPermissionManager.getCurrentPermissionExecutor().clearCache();
        EntityElementAssociationsProvider.getInstance().clearCache();
        ParameterDefinitionLevelProvider.getInstance().clearCache();

        EntityOperationManager.getInstance().clear();
        ExpressionOperatorProvider.getInstance().clear();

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
        ActivityRestrictionManager.getInstance().clear();
        DocumentRoleDefinitionCache.getInstance().clear();
        SystemReminderManager.getInstance().clear();

        // This is only a request to the runtime; the collector may run later or not at all, so
        // nothing here can rely on memory having been freed.
        Runtime.getRuntime().gc();
    }

    /**
     * Runs one setup stage per call, so the caller decides the order: Database, then Application,
     * then Framework, because the framework stage needs the provider that the Application stage
     * creates. A null level throws a NullPointerException from the switch. A level that matches no
     * case does nothing. The boolean results of the stage methods are ignored.
     */
    @Override
    public void initializeElements(InitializeLevel initializeLevel) throws Exception
    {
        switch (initializeLevel)
        {
            case Database:
                this.initializeDatabase();
                break;
            case Framework:
                this.initializeFramework();
                break;
            case Application:
                this.initializeApplication();
                break;
        }
    }

    /**
     * Rebuilds only the formula cache from the current GlobalDataProvider, without repeating the
     * other framework steps; the Application stage must already have created that provider.
     */
    public void reloadEntityFieldFormulaManager() throws Exception
    {
        EntityFieldFormulaManager.getInstance().clear();
        EntityFieldFormulaManager.getInstance().initializeManager(_globalDataProvider);
    }

    /**
     * Reads versionName from this package's own PackageInfo; flags 0 request no optional data. If
     * the lookup throws NameNotFoundException, the error is logged and an empty string is returned
     * instead of an exception.
     */
    private String getCodeVersionName()
    {
        String packageName = _application.getPackageName();
        String versionName = "";

        try
        {
            PackageManager packageManager = _application.getPackageManager();

            PackageInfo packageInformation = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInformation.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            ExceptionHandler.logException(e, "Nie udało si\u0119 pobrac wersji aplikacji.");
        }

        return versionName;
    }

    /**
     * Sets up the device-dependent helpers (gestures, files, notifications, date formats,
     * telephony, version). It then builds the component, synchronization and window infrastructure
     * around a new GlobalDataProvider. It returns true whenever it finishes, and failures arrive
     * as exceptions.
     */
    private boolean initializeApplication() throws Exception
    {
        Resources resources = _application.getResources();

        // The same scaled touch slop, in pixels for this display's density, is passed as both
        // arguments of SweepController.initialize.
        int scaledTouchSlop = ViewConfiguration.get(_application).getScaledTouchSlop();
        SweepController.initialize(scaledTouchSlop, scaledTouchSlop);

        File internalFileDirectory = _application.getFilesDir();
        File externalFileDirectory = _application.getExternalCacheDir();

        ExternalFileManager.getInstance().initialize(internalFileDirectory, externalFileDirectory);


        String applicationTitle = resources.getString(R.string.app_name);
        NotificationManager notificationManager = (NotificationManager)_application.getSystemService(_application.NOTIFICATION_SERVICE);

        NotificationMessage.initialize(notificationManager, applicationTitle);

        ToastMessage.initialize(_application);

        neon.core.NotificationManager.initialize(_application);

        // Date and time formats come from the device's locale settings, and the 24-hour flag from
        // the user's clock setting.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(_application);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(_application);

        ValueFormatter.setApplication(_application);

        boolean uses24HourFormat = android.text.format.DateFormat.is24HourFormat(_application);

        DateFormatter.getInstance().initialize(dateFormat, timeFormat, uses24HourFormat);

        TelephonyManager telephonyManager = (TelephonyManager)_application.getSystemService(Context.TELEPHONY_SERVICE);
        // This is an empty string if the package lookup failed.
        String versionCodeName = this.getCodeVersionName();

        Configuration.initialize(telephonyManager, versionCodeName);

        ApplicationInfo applicationInfo = new ApplicationInfo();
        ApplicationContext.getInstance().setApplicationInfo(applicationInfo);

        // Each run of this stage replaces any earlier provider. The provider must exist before
        // initializeFramework calls clearData on it.
        _globalDataProvider = new GlobalDataProvider();
        QueryParametersCreator.setGlobalDataProvider(_globalDataProvider);

        IComponentObjectProvider dedicatedObjectProvider = new ComponentObjectProvider();
        IComponentObjectMediatorProvider dedicatedObjectMediatorProvider = new ComponentMediatorProvider();
        IComponentExtensionProvider componentExtensionProvider = new ComponentExtensionProvider();
        // Constructing SynchronizationManager loads the stored synchronization server from user
        // preferences.
        ISynchronizationManager synchronizationManager = new SynchronizationManager();
        IAddressationCollectionCache addressationCollectionCache = AddressationCollectionCache.getInstance();
        // The cache is initialized before it is handed to ContainerWindowManager.
        addressationCollectionCache.initialize();
        BusinessBinaryService businessBinaryService = new BusinessBinaryService();
        SystemReminderManager systemReminderManager = SystemReminderManager.getInstance();

        IMultimediaVisibilityContextElementIdProvider selectedElementProvider = new MultimediaVisibilityContextElementIdProvider();
        ControlPropertiesProvider controlPropertiesProvider = new ControlPropertiesProvider();

        ContainerWindowManager.getInstance().initialize(
                _application, _globalDataProvider, dedicatedObjectMediatorProvider, dedicatedObjectProvider,
                synchronizationManager, componentExtensionProvider, addressationCollectionCache, businessBinaryService,
                systemReminderManager, selectedElementProvider, controlPropertiesProvider);

        IWindowFactory windowFactory = new WindowFactory();
        ContainerManager.setWindowFactory(windowFactory);

        UpdateManager updateManager = new UpdateManager();
        updateManager.checkIfIsLatestRelease(_application);

        UserLocationManager.getInstance().initialize(_application);
        PossibleAddressTypesCache.getInstance().initialize();

        return true;
    }

    /**
     * Creates the database through DatabaseInitializer. An UpdateSynchStateException is logged to
     * file and rethrown unchanged, and the database is kept. Any other failure is logged and the
     * database is deleted. Those failures are then replaced by a LibraryException carrying a
     * translated message, so their details remain only in the log file.
     */
    private boolean initializeDatabase() throws LibraryException
    {
        DatabaseInitializer databaseManager = new DatabaseInitializer(_application);

        try
        {
            databaseManager.createDatabase();
        }
        catch (UpdateSynchStateException e)
        {
            // This catch must stay above the general Exception catch, so this exception never
            // reaches the branch that deletes the database.
            ExceptionHandler.logExceptionInFileOnly(e);

            throw e;
        }
        catch (Exception e)
        {
            ExceptionHandler.logExceptionInFileOnly(e);
            databaseManager.deleteDatabase();

            throw new LibraryException(
                    Dictionary.getInstance().translate("bf3e1edb-7f57-4e67-9a3d-60a634687fa3", "Nie udało si\u0119 zainicjalizowa\u0107 bazy danych.", ContextType.Error));
        }

        return true;
    }

    /**
     * Sets up framework services in a fixed order. First it clears the binary caches, attaches the
     * external databases, and installs the entity provider, repositories and command executor. It
     * then loads rules, formulas, permissions, associations, icons, benchmarks, thresholds,
     * incentives and expression operators. It needs _globalDataProvider from the Application stage
     * and returns true whenever no exception is thrown.
     */
    private boolean initializeFramework() throws Exception
    {
        NeonBinaryService neonBinaryService = new NeonBinaryService();
        neonBinaryService.clearCache();
        BusinessBinaryService businessBinaryService = new BusinessBinaryService();
        businessBinaryService.clearCache();

        ExternalDataSourceManager.getInstance().attachExternalDataBases();

        IEntityProvider entityProvider = new EntityProvider(_application);
        EntityDataProcessor.getInstance().setEntityProvider(entityProvider);

        RepositoryInitializer.initialize(new QueryHookProvider());

        ICommandExecutor commandExecutor = new CommandExecutor();
        CommandManager instance = CommandManager.getInstance();
        instance.setCommandExecutor(commandExecutor);

        ContextCustomDataProvider.initialize();

        EntityFieldAlias.initialize();
        CommunicationLackTypeCollection.initialize();

        // Removes data left from an earlier session before rules and formulas are loaded against
        // this provider; a NullPointerException here means the Application level has not run yet.
        _globalDataProvider.clearData();

        RulesManager.getInstance().initialize(_globalDataProvider);
        
        EntityFieldFormulaManager.getInstance().initializeManager(_globalDataProvider);

        ColumnPermissionsManager.getInstance().initialize();
        EntityElementPermissionManager.setCurrentPermissionExecutor(new EntityElementAppParameterExecutor());
        EntityElementAssociationsProvider.getInstance().loadEntitiesAssociations();
        EntityElement.setAssociatedEntityElementProvider(AssociatedEntityProvider.getInstance());
        ParameterDefinitionLevelProvider.getInstance().initialize();
        EntityElementBusinessIconCache.getInstance().initialize();
        ContainerOriginalIdentifiersManager.getInstance().initialize();

        IBenchmarkCollector benchmarkCollector = new BenchmarkCollector();
        // The collector is registered with BenchmarkManager before its definitions are loaded.
        BenchmarkManager.getInstance().setBenchmarkCollector(benchmarkCollector);
        benchmarkCollector.loadDefinitions();

        ExternalServiceAddressProvider.getInstance().initialize();
        ThresholdService.getInstance().initialize();

        IncentiveManager.getInstance().initialize();
        ActivityRestrictionManager.getInstance().initialize();

        BusinessExpressionOperatorFactory expressionOperatorFactory = new BusinessExpressionOperatorFactory();
        ExpressionOperatorProvider.getInstance().setExpressionOperatorFactory(expressionOperatorFactory);

        return true;
    }
}
