/*
 * Runs the extension operations configured for an entity method around that method's call.
 * before() resets the failure flag, records the call, runs OperationValidate and then Before
 * operations; around() runs Instead operations; after() runs After operations and commits the
 * shared manual transaction. Operations come from a cache keyed by (entity mapping, method name)
 * and then by extension type, filled by initialize(), and run through repositories from the stored
 * factory. Validation results collect in a status-to-messages map that verifyValidation turns into
 * dialogs or exceptions. initialize() and setApplication() must be called before any operation
 * runs, since processOperations and verifyValidation use the factory and application they store.
 */
package neon.core.entityoperation;

import android.app.Activity;
import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityOperationValidationStatus;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.ValidationOperationException;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.IApplication;
import zallatia.controls.modalDialogs.ModalDialog;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.IEntityOperationRepository;
import zallatia.repository.IRepositoryFactory;
import zallatia.repository.RepositoryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.entity.cosmic.CosmicEntityElement;

public class EntityOperationManager
{
    /**
     * Double-checked locking: volatile makes a fully built instance visible to other threads once
     * the outer null check sees it.
     */
    private static volatile EntityOperationManager _instance = null;

    private IRepositoryFactory _repositoryFactory;

    private IApplication _application;

    /**
     * Resolved once through Dictionary when the class loads, so Dictionary must be usable before
     * this class is first touched.
     */
    private final static String ERROR_TITLE = Dictionary.getInstance().translate("45dfe314-76fa-4c05-b952-777d578544e5", "Alert", ContextType.UserMessage);

    /**
     * Filled only by initialize() and emptied only by clear(); getExtensions and hasAnyExtension
     * look keys up with Pair equality on both parts.
     */
    private Map<Pair<String, String>, Map<EntityOperationExtensionType, List<EntityOperationInfo>>> _operationCache = new HashMap<Pair<String, String>, Map<EntityOperationExtensionType, List<EntityOperationInfo>>>();

    /**
     * Together with the next two fields, identifies the last call recorded by isTheSameMethod, so
     * a failure can be tied to one element and method.
     */
    private String _lastEntityMapping;

    private String _lastMethodName;

    private IEntityElement _lastElement;

    /**
     * Keyed by EntityOperationValidationStatus values; each list holds the messages returned for
     * that status since the last clear.
     */
    private Map<Integer, List<String>> _validationStatus = new HashMap<Integer,List<String>>();

    /**
     * True while processOperations holds a manual transaction open on the shared connector; it is
     * committed by after() or by an After operation marked as separate, and rolled back when an
     * operation throws.
     */
    private boolean _manualBeginTransaction;

    /**
     * Set when validation stops, an operation fails or the user declines a warning; after() and around() for the same
     * element and method then do nothing.
     */
    private boolean _wasException;

    public static EntityOperationManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (EntityOperationManager.class)
            {
                if (_instance == null)
                    _instance = new EntityOperationManager();
            }
        }
        return _instance;
    }


    /**
     * putAll replaces the entries of keys that are already cached and keeps the others; if loading
     * throws, the factory is not stored.
     */
    public void initialize(IRepositoryFactory repositoryFactory) throws Exception
    {
        EntityOperationExtensionLoadRepository repository = new EntityOperationExtensionLoadRepository();

        Map<Pair<String, String>, Map<EntityOperationExtensionType, List<EntityOperationInfo>>> configuration;

        configuration = repository.loadConfiguration();

        _operationCache.putAll(configuration);
        _repositoryFactory = repositoryFactory;
    }

    public void setApplication(IApplication application)
    {
        _application = application;
    }

    /**
     * Works with before() on the same element and method: when that call failed, the check below
     * skips the After operations and the commit.
     */
    public void after(IEntityElement element, String entityMapping, String methodName) throws ValidationOperationException
    {
        String entityElementMapping = getEntityElementMapping(element, entityMapping);

        List<EntityOperationInfo> operations = getExtensions(entityElementMapping, methodName, EntityOperationExtensionType.After);

        _validationStatus.clear();

        // The check short-circuits: with no earlier failure isTheSameMethod is not called and the
        // recorded call is left unchanged; after a failure, a call for another element or method
        // is recorded and runs normally.
        if (!_wasException || !isTheSameMethod(element, entityElementMapping, methodName))
        {
            _wasException = false;

            if (operations != null)
                processOperations(operations, EntityOperationExtensionType.After, element);

            // hasAnyExtension is true for any configured type, because the manual transaction may
            // have been opened by Before or Instead operations for this key and is committed here.
            if (_manualBeginTransaction && hasAnyExtension(entityElementMapping, methodName))
            {
                endManualTransaction();
                _manualBeginTransaction = false;
            }
        }
    }

    /**
     * Returns true only when an Instead list is configured, even an empty one, and it ran without
     * throwing; it returns false when nothing is configured or an earlier failure of the same call
     * skips the work.
     */
    public boolean around(IEntityElement element, String entityMapping, String methodName) throws ValidationOperationException
    {
        boolean result = false;
        String entityElementMapping = getEntityElementMapping(element, entityMapping);

        List<EntityOperationInfo> operations = getExtensions(entityElementMapping, methodName, EntityOperationExtensionType.Instead);

        _validationStatus.clear();

        if (!_wasException || !isTheSameMethod(element, entityElementMapping, methodName))
        {
            _wasException = false;

            if (operations != null)
            {
                processOperations(operations, EntityOperationExtensionType.Instead, element);
            }

            result = (operations == null) ? false : true;
        }

        return result;
    }

    private String getEntityElementMapping(IEntityElement element, String entityMapping)
    {
        // Instances of CosmicEntityElement are looked up under their simple class name, so the
        // passed mapping is ignored; for a class named Order and method Save the key is ("Order",
        // "Save").
        return (element instanceof CosmicEntityElement) ? element.getClass().getSimpleName() : entityMapping;
    }

    /**
     * Failure in the validation step throws before any Before operation runs.
     */
    public void before(IEntityElement element, String entityMapping, String methodName) throws ValidationOperationException
    {
        _wasException = false;

        String entityElementMapping = getEntityElementMapping(element, entityMapping);

        // Called only to record this element, mapping and method for the checks in after() and
        // around(); the result is not used.
        isTheSameMethod(element, entityElementMapping, methodName);

        checkOperationValidate(element, entityElementMapping, methodName);

        List<EntityOperationInfo> operations = getExtensions(entityElementMapping, methodName, EntityOperationExtensionType.Before);

        if (operations != null)
            processOperations(operations, EntityOperationExtensionType.Before, element);
    }

    public void clear()
    {
        _operationCache.clear();
    }

    /**
     * Builds a space-separated list of method names for this mapping whose OperationValidate
     * operations return Stop; a null methodName checks every cached method. For example, if Save
     * and Delete both stop, the result is "Save Delete " in HashMap order, and an empty string
     * means none stop. No dialog is shown and no failure flag is set.
     */
    public String getBlockingOperationOnEntityElement(String entityMapping, String methodName, IEntityElement element) throws Exception
	{
		StringBuilder builder = new StringBuilder();

        String entityElementMapping = getEntityElementMapping(element, entityMapping);

        if (entityElementMapping != null)
        {
            for (Pair<String, String> key : _operationCache.keySet())
            {
                if (key.first.compareTo(entityElementMapping) == 0 && ((methodName == null) || (key.second.compareTo(methodName) == 0)))
                {
                    Pair<String, String> key2 = new Pair<String, String>(key.first, key.second);

                    Map<EntityOperationExtensionType, List<EntityOperationInfo>> extensions = _operationCache.get(key2);

                    if (extensions != null)
                    {
                        List<EntityOperationInfo> operations = extensions.get(EntityOperationExtensionType.OperationValidate);

                        if (operations != null)
                        {
                            for (EntityOperationInfo entityOperationInfo : operations)
                            {
                                // Cleared per operation, so the Stop check below sees only this
                                // operation's result.
                                _validationStatus.clear();

                                // Always uses a separate transaction here, unlike
                                // processOperations, which takes the flag from the configuration.
                                RepositoryIdentity repositoryIdentity = new RepositoryIdentity(entityOperationInfo.getRepositoryId(), true);

                                RepositoryType repositoryType = entityOperationInfo.getRepositoryType();

                                IEntityOperationRepository operationRepository = _repositoryFactory.getEntityOperationRepository(repositoryType, entityOperationInfo.getEntityOperationExtensionId());

                                executeValidationOperation(repositoryIdentity, operationRepository, element);

                                if (_validationStatus.containsKey(EntityOperationValidationStatus.Stop.getValue()))
                                {
                                    builder.append(key.second).append(" ");
                                    // One stopping operation is enough to list the method, so the
                                    // rest are not run.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return builder.toString();
	}

    /**
     * Clears the statuses before and after, so validation messages do not reach the
     * verifyValidation call made for the Before operations; a throw skips the second clear.
     */
    private void checkOperationValidate(IEntityElement element, String entityMapping, String methodName) throws ValidationOperationException
    {
        String entityElementMapping = getEntityElementMapping(element, entityMapping);

        List<EntityOperationInfo> operations = getExtensions(entityElementMapping, methodName, EntityOperationExtensionType.OperationValidate);

        if (operations != null)
        {
            _validationStatus.clear();
            processOperations(operations, EntityOperationExtensionType.OperationValidate, element);
            _validationStatus.clear();
        }
    }

    /**
     * The first message for a status creates its list; later ones are appended to the list already
     * stored.
     */
    private void addStatusMessage(Integer status, String message)
    {
        List<String> messages = new ArrayList<String>();

        if (_validationStatus.containsKey(status))
            messages = _validationStatus.get(status);

        messages.add(message);

        _validationStatus.put(status, messages);
    }

    private void beginManualTransaction() throws Exception
    {
        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DbManager dbManager = dataBaseManager.getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();

        dbConnector.beginTransaction();
    }

    /**
     * Failures are reported to ExceptionHandler rather than thrown, so callers always go on to
     * clear _manualBeginTransaction; rollback is tried only if the connector was obtained.
     */
    private void endManualTransaction()
    {
        IDbConnector dbConnector = null;

        try
        {
            DataBaseManager dataBaseManager = DataBaseManager.getInstance();
            DbManager dbManager = dataBaseManager.getDbManager();
            dbConnector = dbManager.getDbConnector();
            dbConnector.commitTransaction();

        }
        catch (Exception ex)
        {
            if (dbConnector != null)
                dbConnector.rollbackTransaction();

            ExceptionHandler.handleException(ex);
        }
    }

    private void executeValidationOperation(RepositoryIdentity repositoryIdentity, IEntityOperationRepository operationRepository, IEntityElement... elements) throws Exception
    {
        Pair<Integer, String> validationResult = operationRepository.executeOperationWithResult(repositoryIdentity, elements);
        Integer status = validationResult.first;

        // A null status adds nothing, so the result has no effect on verifyValidation.
        if (status != null)
            this.addStatusMessage(status, validationResult.second);
    }

    /**
     * Returns null both for an unknown key and for a key with no list of that type; callers treat
     * null as nothing configured.
     */
    private List<EntityOperationInfo> getExtensions(String entityMapping, String methodName, EntityOperationExtensionType type)
    {
        Pair<String, String> key = new Pair<String, String>(entityMapping, methodName);

        Map<EntityOperationExtensionType, List<EntityOperationInfo>> extensions = _operationCache.get(key);

        return extensions == null ? null : extensions.get(type);
    }

    private boolean hasAnyExtension(String entityMapping, String methodName)
    {
        Pair<String, String> key = new Pair<String, String>(entityMapping, methodName);

        Map<EntityOperationExtensionType, List<EntityOperationInfo>> extensions = _operationCache.get(key);

        return extensions != null;
    }

    /**
     * The element is compared by reference, the mapping and method with equals; when they differ,
     * the new call is recorded, so an identical call right after returns true.
     */
    private boolean isTheSameMethod(IEntityElement element, String entityMapping, String methodName)
    {
        boolean result = element == _lastElement &&
                entityMapping.equals(_lastEntityMapping) && methodName.equals(_lastMethodName);

        if (!result)
        {
            _lastElement = element;
            _lastEntityMapping = entityMapping;
            _lastMethodName = methodName;
        }

        return result;
    }

    /**
     * Runs the operations in list order. After a non-validation operation returns false, the rest
     * are skipped, while validation operations never change the result. The collected statuses are
     * checked once at the end.
     */
    private void processOperations(List<EntityOperationInfo> operations, EntityOperationExtensionType type, IEntityElement... elements) throws ValidationOperationException
    {
        try
        {
            boolean result = true;
            boolean isOperationTypeAfter = type.equals(EntityOperationExtensionType.After);
            boolean isOperationTypeValidate = type.equals(EntityOperationExtensionType.OperationValidate);

            if (operations != null)
            {
                for (EntityOperationInfo entityOperationInfo : operations)
                {
                    if (result)
                    {
                        Integer entityOperationExtensionId = entityOperationInfo.getEntityOperationExtensionId();
                        boolean inSeparateTransaction = entityOperationInfo.isInSeparateTransaction();

                        // Operations sharing a transaction run inside one manual transaction; a separate one closes it first
                        if (inSeparateTransaction && _manualBeginTransaction && isOperationTypeAfter)
                        {
                            endManualTransaction();
                            _manualBeginTransaction = false;
                        }
                        else if (!inSeparateTransaction && !_manualBeginTransaction && !isOperationTypeValidate)
                        {
                            beginManualTransaction();
                            _manualBeginTransaction = true;
                        }

                        // The separate-transaction flag from the configuration is passed on to the
                        // repository.
                        RepositoryIdentity repositoryIdentity = new RepositoryIdentity(entityOperationInfo.getRepositoryId(), inSeparateTransaction);

                        RepositoryType repositoryType = entityOperationInfo.getRepositoryType();

                        IEntityOperationRepository operationRepository = _repositoryFactory.getEntityOperationRepository(repositoryType, entityOperationExtensionId);

                        if (isOperationTypeValidate)
                        {
                            executeValidationOperation(repositoryIdentity, operationRepository, elements);
                        }
                        else
                        {
                            result = operationRepository.executeOperation(repositoryIdentity, elements);
                        }
                    }
                }

                // Reached only if no operation threw; a Stop or declined warning thrown here
                // passes through the first catch below, which leaves any manual transaction open.
                verifyValidation();
            }
        }
        catch(ValidationOperationException ex)
        {
            // Validation failures reach the caller; all other exceptions go to ExceptionHandler,
            // roll back any manual transaction and reach the caller as a Stop.
            throw new ValidationOperationException(ex.getStatus(), ex.getMessage(), ex);
        }
        catch(Exception e)
        {
            ExceptionHandler.handleException(e);

            if (_manualBeginTransaction)
            {
                rollbackManualTransaction();
                _manualBeginTransaction = false;
            }

            _wasException = true;
            throw new ValidationOperationException(Integer.valueOf(EntityOperationValidationStatus.Stop.getValue()), e.getMessage(), e);
        }
    }

    /**
     * Rollback failures are reported, not thrown, so the caller still clears the flag and throws
     * its Stop.
     */
    private void rollbackManualTransaction()
    {
        try
        {
            DataBaseManager.getInstance().getDbManager().getDbConnector().rollbackTransaction();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Only the most severe status present is handled: Stop, then Warning, then Info. Stop shows a
     * message and throws; Warning asks for confirmation and throws only if it is declined; Info
     * shows a message and returns normally.
     */
    private void verifyValidation() throws Exception
    {
        if (_validationStatus.containsKey(EntityOperationValidationStatus.Stop.getValue()))
        {
            List<String> messages = _validationStatus.get(EntityOperationValidationStatus.Stop.getValue());

            String message = createMessage(messages);
            _application.showDialogMessageActivity(ERROR_TITLE, message, 3);
            _wasException = true;
            throw new ValidationOperationException(Integer.valueOf(EntityOperationValidationStatus.Stop.getValue()), message, null);
        }
        else if (_validationStatus.containsKey(EntityOperationValidationStatus.Warning.getValue()))
        {
            List<String> messages = _validationStatus.get(EntityOperationValidationStatus.Warning.getValue());

            String message = createMessage(messages);
            ModalDialog dialog = new ModalDialog();
            // Shows the confirmation on the application's current activity, which is cast to an
            // Android Activity.
            Activity activity = (Activity)_application.getCurrentNotFinishingActivity();

            if (!dialog.showConfirmDialog(activity, message))
            {
                _wasException = true;
                throw new ValidationOperationException(Integer.valueOf(EntityOperationValidationStatus.Warning.getValue()), message, null);
            }
        }
        else if (_validationStatus.containsKey(EntityOperationValidationStatus.Info.getValue()))
        {
            List<String> messages = _validationStatus.get(EntityOperationValidationStatus.Info.getValue());

            String message = createMessage(messages);
            ModalDialog dialog = new ModalDialog();
            Activity activity = (Activity)_application.getCurrentNotFinishingActivity();
            dialog.showInformationDialog(activity, message);
        }
    }

    /**
     * A single message is returned unchanged; several are numbered, so ["A", "B"] gives "1.
     * A\n\n2. B\n\n". Lists here are created by addStatusMessage with one message, so get(0) has
     * an element.
     */
    private String createMessage(List<String> messages)
    {
        StringBuilder builder = new StringBuilder();
        int line = 1;

        if (messages.size() > 1)
        {
            for (String message : messages)
            {
                builder.append(line++);
                builder.append(". ");
                builder.append(message);
                builder.append("\n\n");
            }
        }
        else
        {
            builder.append(messages.get(0));
        }

        return builder.toString();
    }
}
