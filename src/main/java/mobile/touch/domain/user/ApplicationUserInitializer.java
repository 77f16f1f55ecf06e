/*
 * Logs a user in from a credential and prepares the application for that user. initialize looks
 * the user up locally; on a match it authorizes the user, wires permission, algorithm, validation
 * and command hooks into shared managers and loads user-level parameters. On no match, or a
 * blocked account, it may instead start a network task to change the super user, which finishes
 * later through the web response callbacks. Outcomes go to the OnApplicationUserInitialize
 * callback as an ApplicationUserInitializerResult, and the SessionLog is persisted. Fields set in
 * initialize are read again by those callbacks, so one instance holds state across the
 * asynchronous step.
 */
package mobile.touch.domain.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.Connectivity;
import zallatia.common.OnAlgorithmEvaluate;
import zallatia.common.OnComponentValidation;
import zallatia.common.OnPermissionCheck;
import zallatia.common.UnitLengthMeasure;
import zallatia.common.UnitLengthType;
import zallatia.common.component.Action;
import zallatia.common.component.AfterCommandsExecution;
import zallatia.common.component.BeforeCommandExecution;
import zallatia.common.component.BeforeCommandsExecution;
import zallatia.common.component.CommandManager;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;
import zallatia.common.component.permission.ComponentPermission;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.validation.PropertyValidation;
import zallatia.sqlite3.SQLite3;

import java.util.List;

import mobile.touch.core.AttributeDataManager;
import mobile.touch.core.ColumnPermissionsManager;
import mobile.touch.core.CommandsPermissionsManager;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.activity.LoginActivity;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.UserCredential;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.LoggedUser;
import mobile.touch.domain.entity.SessionLog;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.permission.PermissionManager;
import mobile.touch.domain.entity.permission.PermissionManagerInitializer;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.domain.entity.validationrule.ValidationRule;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.service.CheckAddressationManager;
import mobile.touch.service.ColoringThresholdLoader;

import neon.core.Configuration;
import neon.core.TranslationManager;
import neon.core.component.ContainerWindowManager;
import neon.core.entity.DatabaseInfo;
import neon.core.entityoperation.EntityOperationManager;
import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnWebServiceResponse;

public class ApplicationUserInitializer
{
    private static final String UpdateServiceLoginInfoQuery = "update ServiceLoginInfo set ServiceLogin = @ServiceLogin";
    /**
     * Static, so it is translated once, when the class is loaded.
     */
    private static final String PleaseWaitText = Dictionary.getInstance().translate("a3d53273-c583-4e00-850e-096306b058e5", "Proszę czekać", ContextType.UserMessage);
    
    private UserCredential _credential;
    private ProgressDialog _progressDialog;
    private OnApplicationUserInitialize _afterInitialize;
    private ApplicationUserInitializerResult _userInitializerResult;
    /**
     * Kept from validateNewSuperUser so handleWebOk can report it after the asynchronous call
     * returns.
     */
    private boolean _isSameUser;
    /**
     * Non-null while a super-user change request is pending; validateNewSuperUser starts a request
     * only when it is null, and cancel, error, success and the test-user path each clear it.
     */
    private NetworkTask _networkTask;
    /**
     * Cache filled on first use by getUnitLengthType.
     */
    private UnitLengthType _unitLengthType;
    
    /**
     * A new log per initialize call; its ids are published to ContainerWindowManager before the
     * lookup, and it is persisted once an outcome is known.
     */
    private SessionLog _sessionLog;
    
    /**
     * Cancelling the dialog cancels and drops the pending task, so a later OK response finds no
     * task and handleWebOk skips reporting.
     */
    private DialogInterface.OnCancelListener _progressCancel = new DialogInterface.OnCancelListener()
    {
        public void onCancel(DialogInterface dialog)
        {
            if( _networkTask != null )
            {
                if (_networkTask.isCancelled() == false)
                    _networkTask.cancel(true);
            }

            _networkTask = null;

            if (_progressDialog.isShowing() == true)
                _progressDialog.dismiss();
        }
    };

    /**
     * Sends the network task's outcome to handleWebError or handleWebOk, which do the reporting
     * for the super-user path.
     */
    private OnWebServiceResponse _onWebResponse = new OnWebServiceResponse()
    {
        @Override
        public void onError(String errorMessage, Integer errorCode) throws Exception
        {
            handleWebError();
        }

        @Override
        public void onOk() throws Exception
        {
            handleWebOk();
        }
    };

    /**
     * The context must be a TouchApplication or a TouchActivity, because the finally block casts
     * it to get the application.
     */
    public void initialize(UserCredential credential, Context context, OnApplicationUserInitialize afterInitialize)
            throws Exception
    {
        _credential = credential;
        _afterInitialize = afterInitialize;

        _userInitializerResult = new ApplicationUserInitializerResult();
        _sessionLog = new SessionLog();
        // Set to false only on the super-user path, because that path does its own reporting and
        // persisting.
        boolean writeSession = true;
        
        ContainerWindowManager.getInstance().setCurrentSessionLogId(_sessionLog.getId());
        ContainerWindowManager.getInstance().setLastProperSessionLogId(_sessionLog.getProperSessionLogId());
        
        try
        {
            LoggedUser user = LoggedUser.find(credential.getLogin(), credential.getPasswordEncr());
            _sessionLog.userCredential(credential.getLogin());
            
            boolean isAccountBlocked = false;

            if (context instanceof LoginActivity)
            {
               LoginActivity loginActivity = (LoginActivity)context;

               // A blocked account is known only when the context is a LoginActivity; otherwise it
               // counts as not blocked.
               isAccountBlocked = loginActivity.isAccountBlocked();
            }

            // A blocked account takes the same branch as an unknown login.
            if (user != null && !isAccountBlocked)
            {
                setupUser(user, false);

                AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
                // Loaded here, before getUnitLengthType reads parameter 294 from the same manager.
                appParameterValueManager.loadAllParametersValueForUserLevel();

                ReminderManager.getInstance().initialize();

                UnitLengthMeasure.getInstance().setUnitLengthMeasure(getUnitLengthType());
                
                DatabaseInfo database = DatabaseInfo.find();
                
                // Device info and the barcode scanner are refreshed only when the local database
                // info is not empty; the LoginActivity path also resets its password error count.
                if (database.isEmpty()==false)
                {
                    if (context instanceof LoginActivity)
                    {
                        LoginActivity loginActivity = (LoginActivity)context;
                        ((TouchApplication)loginActivity.getApplication()).refreshDeviceInfoService();
                        ((TouchApplication)loginActivity.getApplication()).initializeBarcodeScannerOutside();

                        loginActivity.setPasswordErrorCount(0);
                    }
                    else if (context instanceof TouchApplication)
                    {
                        ((TouchApplication)context).refreshDeviceInfoService();
                        ((TouchApplication)context).initializeBarcodeScannerOutside();
                    }
                }
            }
            else
            {
                // The login failed locally, so the credential is compared with the login stored
                // for the current user.
                LoggedUser currentUser = LoggedUser.find();
                boolean isSameUser = currentUser.getLogin().equals(credential.getLogin());
                boolean isConnection = Connectivity.isConnected(context);

                // Only a different login, a non-external deployment and a live connection lead to
                // the super-user change; every other case ends here as not authorized.
                if (!isSameUser && !Configuration.isExternalDeployment() && isConnection)
                {
                    // A current user who is not a super user has its login kept as the service
                    // login, which writeUser later stores in ServiceLoginInfo.
                    if (!currentUser.isSuperUser())
                        credential.setServiceLogin(currentUser.getLogin());

                    validateNewSuperUser(credential.getLogin(), credential.getPassword(), context, false);

                    writeSession = false;
                }
                else
                {
                    _userInitializerResult.setSameLogin(isSameUser);
                    _userInitializerResult.notAuthorized();
                }
            }

            // Runs after both branches but is skipped if an earlier step throws; the finally block
            // still runs.
            ShoppingCartManager.getInstance().initialize();
        }
        finally
        {
            TouchApplication app = (TouchApplication)(context instanceof TouchApplication ? context : ((TouchActivity)context).getApplication());
            app.updateClockChangedConfiguration();

            // Because this sits in finally, handleLogin also runs when the try block threw, so the
            // callback may receive a result that is still Unknown.
            if (writeSession == true)
            {
                if (_sessionLog.isProperDate() == false)
                    _sessionLog.setUserChangedSystemClock(false);

                _sessionLog.persist();
                handleLogin();
            }

            // Runs on every path, last, after updateClockChangedConfiguration at the start of the
            // block.
            app.doCheckSystemClock();
        }
    }

    /**
     * Resolved once per instance from parameter 294: a null int value falls back to Km, any other
     * value goes through UnitLengthType.getType.
     */
    private UnitLengthType getUnitLengthType()
        throws Exception
    {
        if( _unitLengthType == null )
        {
            IAppParameterValue value = AppParameterValueManager.getInstance().getAppParameterValue(294);
            Integer valueAsInt = value.getValueAsInt();

            if(valueAsInt != null)
                _unitLengthType = UnitLengthType.getType(valueAsInt);

            else
                _unitLengthType = UnitLengthType.Km;
        }

        return _unitLengthType;
    }

    /**
     * With no callback the outcome is not delivered, though the session log is still persisted by
     * the callers.
     */
    private void handleLogin()
    {
        if (_afterInitialize != null)
        {
            _afterInitialize.afterInitialize(_userInitializerResult);
        }
    }

    /**
     * Clears the task, marks not authorized, closes the dialog, then reports and persists; unlike
     * handleWebOk it does not check for a pending task first.
     */
    private void handleWebError()
        throws Exception
    {
        _networkTask = null;
        _userInitializerResult.notAuthorized();

        // The dialog was created in validateNewSuperUser before the task ran, so it exists
        // whenever this callback fires.
        if (_progressDialog.isShowing() == true)
            _progressDialog.dismiss();

        handleLogin();
        _sessionLog.persist();
    }

    private void handleWebOk()
        throws Exception
    {
        if (_progressDialog.isShowing() == true)
            _progressDialog.dismiss();

        // A null task means the request was cancelled, so only the dialog is closed.
        if (_networkTask != null)
        {
            // Tells whether the super-user change was accepted; if not, the result is not
            // authorized and keeps the same-login flag.
            boolean isSuperUser = _networkTask.isChangeSuperUser();

            if (isSuperUser == true)
            {
                // The local user row is rewritten first, so LoggedUser.find with the same login
                // and encrypted password can now find the user.
                writeUser();

                LoggedUser user = LoggedUser.find(_credential.getLogin(), _credential.getPasswordEncr());
                _sessionLog.userCredential(_credential.getLogin());

                // Passing true makes setupUser report AuthorizedNewSuperUser instead of
                // Authorized.
                setupUser(user, true);
            }
            else
            {
                _userInitializerResult.setSameLogin(_isSameUser);
                _userInitializerResult.notAuthorized();
            }

            // Cleared before reporting, so a callback that starts a new login finds no pending
            // task.
            _networkTask = null;

            handleLogin();
            _sessionLog.persist();
        }
    }

    /**
     * Publishes the user and dictionary ids to ApplicationInfo, then installs the permission,
     * validation, algorithm and command hooks before initializing translation, attributes, entity
     * operations and addressing checks.
     */
    private void initializeApplication(LoggedUser user)
        throws Exception
    {
        int dictionaryId = user.getDictionaryId();

        ApplicationInfo info = ApplicationContext.getInstance().getApplicationInfo();
        info.setUserId(user.getId());
        info.setDictionaryId(dictionaryId);

        // Runs before the permission hook below is installed, because that hook queries
        // PermissionManager.
        PermissionManagerInitializer.initialize();

        OnPermissionCheck permissionCheck = new OnPermissionCheck()
        {
            public boolean hasPermission(Integer permissionScopeId)
            {
                return PermissionManager.getInstance().checkIfUserHasPermission(permissionScopeId);
            }

            public boolean hasPermission(List<ComponentPermission> permission)
            {
                return PermissionManager.getInstance().hasPermission(permission);
            }
        };

        ContainerWindowManager.getInstance().setOnPermissionCheck(permissionCheck);

        // A null algorithm id, or an id with no algorithm found, evaluates to null.
        OnAlgorithmEvaluate onAlgorithmEvaluate = new OnAlgorithmEvaluate()
        {
            public Object evaluateAlgorithm(Integer algorithmID, EntityElement entityElement)
                    throws Exception
            {
                Object algorithmResult = null;

                if(algorithmID != null)
                {
                    Algorithm algorithm = AlgorithmManager.getInstance().getAlgorithm(algorithmID);
                    if (algorithm != null)
                        algorithmResult = algorithm.evaluate(entityElement);
                }

                return algorithmResult;
            }
        };

        OnComponentValidation componentValidation = new OnComponentValidation()
        {
            @Override
            public String evaluateRule(Integer validationRuleSetId, String propertyValue) throws Exception
            {
                // Rules run in list order, each taking the previous rule's output; e.g. rules A
                // then B turn v into B(A(v)). With no rule set id or no rules, the value is
                // returned unchanged.
                String result = propertyValue;

                if (validationRuleSetId != null)
                {
                    List<ValidationRule> validationRules = ValidationRuleManager.getInstance().getValidationRules(validationRuleSetId);

                    if (validationRules != null && !validationRules.isEmpty())
                    {
                        for (ValidationRule validationRule : validationRules)
                        {
							result = validationRule.evaluate(result);
                        }
                    }
                }

                return result;
            }

            @Override
            public PropertyValidation validateComponent(Integer validationAlgorithmId, String propertyName, Object propertyValue)
                    throws Exception
            {
                // wynik: PropertyValidation albo null
                PropertyValidation result = null;

                if(validationAlgorithmId != null)
                {
                    Algorithm validationAlgorithm = AlgorithmManager.getInstance().getValidationAlgorithm(validationAlgorithmId);

                    // Starts true, so an id with no validation algorithm found counts as valid; a
                    // null id returns null.
                    Boolean algorithmResult = true;

                    if(validationAlgorithm != null)
                        algorithmResult = (Boolean)validationAlgorithm.evaluate(propertyValue);

                    if(algorithmResult)
                    {
                        result = EntityValidationHelper.getCorrectValidation(propertyName);
                    }
                    else
                    {
                        String errorMessage = validationAlgorithm.getMessage();
                        result = EntityValidationHelper.getErrorValidation(propertyName, errorMessage);
                    }
               }

                return result;
            }

            @Override
            public PropertyValidation validateComponentRule(Integer validationRuleSetId, String propertyName, Object propertyValue) throws Exception
            {
                // wynik: PropertyValidation albo null
                PropertyValidation result = null;

                if(validationRuleSetId != null)
                {
                    List<ValidationRule> validationRules = ValidationRuleManager.getInstance().getValidationRules(validationRuleSetId);

                    boolean ruleResult = true;
                    ValidationRule validationRule = null;
                    // Jednym z warunków sprawdzanych na UI są RegularExpresion
                    if (validationRules != null && !validationRules.isEmpty())
                    {
                        // Stops at the first rule whose regular expression check fails and reports
                        // that rule's message; all rules passing, or no rules at all, gives a
                        // correct validation.
                        for (ValidationRule rule : validationRules)
                        {
                            ruleResult = rule.checkRegularExpression(propertyValue);

                            if (ruleResult == false)
                            {
                                validationRule = rule;
                                break;
                            }
                        }
                    }

                    if(ruleResult)
                    {
                        result = EntityValidationHelper.getCorrectValidation(propertyName);
                    }
                    else if(validationRule!= null)
                    {
                        String errorMessage = validationRule.getMessage();
                        result = EntityValidationHelper.getErrorValidation(propertyName, errorMessage);
                    }
                }

                return result;
            }
        };

        ContainerWindowManager.getInstance().setOnComponentValidation(componentValidation);

        ContainerWindowManager.getInstance().setOnAlgorithmEvaluate(onAlgorithmEvaluate);
        ContainerWindowManager.getInstance().setOnAddComponentColumnCollection(ColumnPermissionsManager.getInstance());
        ContainerWindowManager.getInstance().setColoringThresholdLoader(ColoringThresholdLoader.getInstance());

        CommandManager commandManager = CommandManager.getInstance();

        // The list-level check looks only at the action and the component; the command list is not
        // passed on.
        commandManager.setBeforeCommandsExecution(new BeforeCommandsExecution()
        {
            public boolean checkPermissions(Action action, List<ICommand> commandList, IComponent component)
                throws Exception
            {
                return CommandsPermissionsManager.checkCommandsPermission(action, component);
            }
        });

        commandManager.setBeforeCommandExecution(new BeforeCommandExecution()
        {
            public boolean checkPermissions(ICommand command, IComponent component)
                    throws Exception
            {
                return CommandsPermissionsManager.checkCommandPermission(command, component);
            }
        });

        // Installs a hook whose anonymous class overrides no methods.
        commandManager.setAfterCommandsExecution(new AfterCommandsExecution()
        {

        });
        
        // Uses the logged user's dictionary id read at the start of this method.
        TranslationManager.initialize(dictionaryId);
        AttributeDataManager.getInstance().initialize();

        EntityOperationManager.getInstance().initialize(RepositoryFactory.getInstance());
        CheckAddressationManager.getInstance().initialize();
    }

    /**
     * Records the user on the result and the session log even when not authorized for the
     * application; only authorized users get application initialization and a begun session.
     */
    private void setupUser(LoggedUser user, boolean newSuperuser)
        throws Exception
    {
        _userInitializerResult.setUser(user);
        _sessionLog.partyRoleId(user.getId());

        if (user.isAuthorizeForApplication() == true)
        {
            if (newSuperuser == true)
                _userInitializerResult.authorizedNewSuperuser();
            else
                _userInitializerResult.authorized();

            initializeApplication(user);
            _sessionLog.beginSession();
        }
        else
        {
            _userInitializerResult.notAuthorizedForApplication();
        }
    }

    private void validateNewSuperUser(String login, String password, Context context, boolean isSameUser)
            throws Exception
    {
        _isSameUser = isSameUser;
        // Without a connection nothing happens: no task, no dialog and no report.
        boolean isConnection = Connectivity.isConnected(context);

        if (isConnection)
        {
            if (_networkTask == null)
            {
                // This first task only marks a request as started; both branches below replace it
                // or clear it.
                _networkTask = new NetworkTask(_onWebResponse, false);

                boolean isTestUser = false;
                LoginActivity loginActivity = null;

                if (context instanceof LoginActivity)
                {
                    loginActivity = (LoginActivity)context;
                    // A test user can be recognised only through a LoginActivity; any other
                    // context counts as not a test user.
                    isTestUser = loginActivity.isTestUser(login);
                }

                // For a test user a dialog is shown, no request is sent and the login ends as not
                // authorized.
                if (isTestUser)
                {
                    _networkTask = null;

                    if (loginActivity != null)
                        loginActivity.showIncompatibleDatabaseDialog(LoginActivity.errorTestUserConnectionTitle, LoginActivity.errorTestUserConnectionContent);

                    _userInitializerResult.setSameLogin(_isSameUser);
                    _userInitializerResult.notAuthorized();
                    handleLogin();
                    _sessionLog.persist();
                }
                else
                {
                    _networkTask = new NetworkTask(_onWebResponse, isTestUser);

                    // A cancellable dialog tied to _progressCancel; it is shown before execute
                    // because both response handlers dismiss it.
                    _progressDialog = ProgressDialog.show(context, null, PleaseWaitText, true, true, _progressCancel);
                    _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    _progressDialog.show();

                    _networkTask.execute(NetworkTask.TaskType.ChangeSuperUser);
                }
            }
            else
            {
                // zadanie sieciowe już istnieje - otwarcie ustawień systemowych
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(intent);
            }
        }
    }

    /**
     * In one transaction, writes the credential's login and encrypted password to every row of
     * dbo_AppUser, sets IsSuperUser to 1 and stores the service login if there is one. Any failure
     * rolls back and rethrows, so handleWebOk stops before setupUser.
     */
    private void writeUser()
            throws Exception
    {
        SQLite3 database = SQLite3.getInstance();

        try
        {
            database.beginTransaction();

            String login = _credential.getLogin();
            String passwordEncr = _credential.getPasswordEncr();
            String serviceLogin = _credential.getServiceLogin();

            int stm =
                    database.prepareStatement("update dbo_AppUser set Login = @Login, Password = @Password, IsSuperUser = @IsSuperUser");
            // Values are bound by 1-based position in the order of the @ names in the statement.
            database.bindStringValue(stm, 1, login);
            database.bindStringValue(stm, 2, passwordEncr);
            database.bindIntValue(stm, 3, 1);
            database.executeStatement(stm);
            database.closeStatement(stm);

            // A null or empty service login leaves ServiceLoginInfo unchanged.
            if (serviceLogin != null && !serviceLogin.isEmpty())
            {
                stm = database.prepareStatement(UpdateServiceLoginInfoQuery);
                database.bindStringValue(stm, 1, serviceLogin);
                database.executeStatement(stm);
                database.closeStatement(stm);
            }

            database.commitTransaction();
        }
        catch (Exception ex)
        {
            database.rollbackTransaction();
            throw ex;
        }
    }
}
