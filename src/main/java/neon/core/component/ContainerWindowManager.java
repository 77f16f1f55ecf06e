/*
 * Process-wide singleton that holds the application handle, providers and callbacks needed to
 * build and open containers. initialize stores the application and the global data provider and
 * wraps the mediator and object extensions. The optional callback setters and
 * setColoringThresholdLoader fill in the rest. getContainer and getControlContainer pass all of
 * these into a new ContainerManager on each call. The load methods register entity data with the
 * application and then ask it to start the matching activity. initialize must run before any
 * method that uses the application, because until then that field is null.
 */
package neon.core.component;

import android.util.Pair;

import zallatia.common.IActivity;
import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.IMultimediaVisibilityContextElementIdProvider;
import zallatia.common.OnAddComponentColumnCollection;
import zallatia.common.OnAlgorithmEvaluate;
import zallatia.common.OnComponentValidation;
import zallatia.common.OnPermissionCheck;
import zallatia.common.RefreshManager;
import zallatia.common.component.IComponentExtensionProvider;
import zallatia.common.component.IComponentObjectMediatorProvider;
import zallatia.common.component.IComponentObjectProvider;
import zallatia.common.component.IContainer;
import zallatia.common.component.IContainerOpener;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.IApplication;
import zallatia.controls.OnWindowClosed;

import java.util.UUID;

import neon.core.ContainerManager;
import neon.core.IAddressationCollectionCache;
import neon.core.IGlobalDataProvider;
import neon.core.StaticContainer;
import neon.core.repository.ISystemReminderManager;
import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.SynchronizationServerInfo;

public class ContainerWindowManager
{
	/**
	 * volatile, so the unlocked read in getInstance sees a fully constructed instance published by
	 * another thread.
	 */
	private static volatile ContainerWindowManager _instance;
	
	private ContainerWindowManager()
	{
	}
	
	/**
	 * Creates the instance lazily. The unlocked null test skips the monitor once the instance
	 * exists, and the second test inside the lock stops two threads that both saw null from each
	 * creating one.
	 */
	public static ContainerWindowManager getInstance()
	{
		if (_instance == null)
		{
	        synchronized (ContainerWindowManager.class)
	        {
	            //double check
	            if (_instance == null)
	            	_instance = new ContainerWindowManager();
	        }
		}
		return _instance;
	}
	
	
	private IComponentObjectMediatorProvider _componentMediatorProvider;
	
	private IComponentExtensionProvider _componentExtensionProvider;
	
	private IComponentObjectProvider _componentObjectProvider;
	
	private IApplication _application;
	
	private ISynchronizationManager _synchronizationManager;
	
	private OnPermissionCheck _permissionCheck;
	
	private OnComponentValidation _onComponentValidation;
	
	private OnAddComponentColumnCollection _onAddComponentColumnCollection;
	
	private OnAlgorithmEvaluate _onAlgorithmEvaluate;
	
	private IGlobalDataProvider _globalDataProvider;
	
	private IAddressationCollectionCache _addressationCollectionCache;
	
	/**
	 * The two session log ids are only stored and returned here. No method in this class derives
	 * or clears them, and access to them is not synchronized.
	 */
	private UUID _lastProperSessionLogId;
	
	private UUID _currentSessionLogId;
	
	private ISystemReminderManager _iSystemReminderManager;

	public IActivity getActivity(int containerId)
	{
		return _application.getActivity(containerId);
	}
	
	public IAddressationCollectionCache getAddressationCollectionCache()
	{
		return _addressationCollectionCache;
	}
	
	/**
	 * Builds a ContainerManager from the arguments plus the current field values, and reads both
	 * the control view and the component view of the container. It then activates the container
	 * and returns both views as an Android Pair, control first. Callbacks set after this call do
	 * not reach this manager, because it received the field values at construction. Exceptions
	 * from construction or activation propagate to the caller.
	 */
	public Pair<IControlContainer, IContainer> getContainer(int containerId, int uniqueContainerId,
			IActivity owner, IContainerWindow commandContainerWindow, EntityData staticComponentData, 
			int containerBaseViewId, IContainerOpener containerOpener) 
			throws Exception 
	{
		ContainerManager containerManager = new ContainerManager(containerId, uniqueContainerId,
				owner, commandContainerWindow, _globalDataProvider, staticComponentData, 
				_componentMediatorProvider, _componentObjectProvider, _synchronizationManager,
				_componentExtensionProvider, _permissionCheck, _onComponentValidation, 
				containerBaseViewId, containerOpener, _onAddComponentColumnCollection, _onAlgorithmEvaluate,
				_coloringThresholdLoader);
		
		IControlContainer containerControl = containerManager.getContainer();
		IContainer componentContainer = containerManager.getIContainer();
		
		containerManager.activateContainer();
		
		return new Pair<IControlContainer, IContainer>(containerControl, componentContainer);
	}
	
	/**
	 * Same as the seven-argument overload, with a null container opener.
	 */
	public IControlContainer getControlContainer(int containerId, int uniqueContainerId,
			IActivity owner, IContainerWindow commandContainerWindow, EntityData staticComponentData, int containerBaseViewId) 			throws Exception {
		return getControlContainer(containerId, uniqueContainerId, owner, commandContainerWindow, staticComponentData, containerBaseViewId, null);
	}
	
	/**
	 * Works like getContainer but returns only the control container; the component-side
	 * IContainer is never read.
	 */
	public IControlContainer getControlContainer(int containerId, int uniqueContainerId,
			IActivity owner, IContainerWindow commandContainerWindow, EntityData staticComponentData, int containerBaseViewId, IContainerOpener containerOpener)
			throws Exception 
	{
		ContainerManager containerManager = new ContainerManager(containerId, uniqueContainerId,
				owner, commandContainerWindow, _globalDataProvider, staticComponentData,
				_componentMediatorProvider, _componentObjectProvider, _synchronizationManager,
				_componentExtensionProvider, _permissionCheck, _onComponentValidation, 
				containerBaseViewId, containerOpener, _onAddComponentColumnCollection, _onAlgorithmEvaluate,
				_coloringThresholdLoader);
		
		IControlContainer containerControl = containerManager.getContainer();
		
		containerManager.activateContainer();
		
		return containerControl; 
	}
	
	public UUID getCurrentSessionLogId()
	{
		return _currentSessionLogId;
	}

	public void setCurrentSessionLogId(UUID currentSessionLogId)
	{
		_currentSessionLogId = currentSessionLogId;
	}

	public IGlobalDataProvider getGlobalDataProvider()
	{
		return _globalDataProvider;
	}

	public ISystemReminderManager getISystemReminderManager()
	{
		return _iSystemReminderManager;
	}
	
	public UUID getLastProperSessionLogId()
	{
		return _lastProperSessionLogId;
	}

	public void setLastProperSessionLogId(UUID lastProperSessionLogId)
	{
		_lastProperSessionLogId = lastProperSessionLogId;
	}
	
	public ISynchronizationManager getSynchManager()
	{
		return _synchronizationManager;
	}
	
	/**
	 * Only application and globalDataProvider are checked, and both checks run before any
	 * assignment. A null in either throws a LibraryException with a translated message and leaves
	 * every field unchanged. All other arguments are stored as given, nulls included, and a second
	 * call replaces them all.
	 */
	public void initialize(IApplication application, IGlobalDataProvider globalDataProvider, IComponentObjectMediatorProvider mediatorProviderExtension,
			IComponentObjectProvider componentObjectProviderExtension, ISynchronizationManager synchronizationManager,
			IComponentExtensionProvider componentExtensionProviderExtension, IAddressationCollectionCache mediatorAdressationProviderExtension,
			IBinaryService businessBinaryDataProvider, ISystemReminderManager iSystemReminderManager,
			IMultimediaVisibilityContextElementIdProvider multimediaVisibilityContextElementIdProvider,
			IControlProperties controlProperties)
			throws LibraryException
	{		
		if (application == null)
			throw new LibraryException(
					Dictionary.getInstance().translate("723ab97d-a461-4402-ae57-c57e4674536f",
							"Kontekst aplikacji nie mo\u017ce by\u0107 nullem.",
							ContextType.Error));
		
		if (globalDataProvider == null)
			throw new LibraryException(Dictionary.getInstance().translate("ab60aab1-0d8e-4ff5-8f69-73c78cd0f475",
							"Dostawca globalnych danych nie mo\u017ce by\u0107 nullem.",
							ContextType.Error));
		_application = application;
		_globalDataProvider = globalDataProvider;
		// The mediator and object extensions are not stored directly. They are wrapped in new
		// ComponentMediatorProvider and ComponentObjectProvider instances, together with the
		// multimedia visibility provider, the control properties and the binary service, none of
		// which gets a field of its own.
		_componentMediatorProvider = new 
				ComponentMediatorProvider(mediatorProviderExtension, multimediaVisibilityContextElementIdProvider, 
						controlProperties);
		_componentObjectProvider = new ComponentObjectProvider(componentObjectProviderExtension, businessBinaryDataProvider);
		_componentExtensionProvider = componentExtensionProviderExtension;
		_synchronizationManager = synchronizationManager;
		_addressationCollectionCache = mediatorAdressationProviderExtension;
		_iSystemReminderManager = iSystemReminderManager;
	}
		
	public void loadContainerDialogWindow(int containerId,
			int commandContainerId, EntityData componentData, final OnWindowClosed onWindowClosed, 
			int uniqueCommandContainerId, int containerBaseViewId, UUID benchmarkUUID)
	{
		// The data is registered under containerId before the start call. loadContainerWindow,
		// loadMapWindow, loadPrintDialogWindow and loadWindow keep the same order.
		_application.addContainerData(containerId, componentData);
		
		_application.startDialogActivity(containerId, commandContainerId, onWindowClosed,
				uniqueCommandContainerId, containerBaseViewId, benchmarkUUID);
	}
	
	public void loadContainerWindow(int containerId,
			int commandContainerId, EntityData componentData, final OnWindowClosed onWindowClosed, 
			int uniqueCommandContainerId, int containerBaseViewId, UUID benchmarkUUID)
	{
		_application.addContainerData(containerId, componentData);
		
		_application.startActivity(containerId, commandContainerId, onWindowClosed,
				uniqueCommandContainerId, containerBaseViewId, benchmarkUUID);
	}
	
	/**
	 * Clears the RefreshManager before asking the application to start the Dashboard container.
	 */
	public void loadDashboard()
	{
		RefreshManager.getInstance().clear();
		_application.startActivity(StaticContainer.Dashboard.getValue(), null, true);
	}
	
	public void loadMapWindow(int containerId, int commandContainerId, EntityData componentData, OnWindowClosed onWindowClosed,
			int uniqueCommandContainerId, UUID benchamrUUID)
	{
		_application.addContainerData(containerId, componentData);
		
		_application.startMapActivity(containerId, commandContainerId, onWindowClosed,
				uniqueCommandContainerId, benchamrUUID);	
	}

	public void loadPrintDialogWindow(int containerId,
			int commandContainerId, EntityData componentData, final OnWindowClosed onWindowClosed,
			int uniqueCommandContainerId, int containerBaseViewId, UUID benchmarkUUID)
	{
		_application.addContainerData(containerId, componentData);
		
		_application.startPrintActivity(containerId, commandContainerId, onWindowClosed,
				uniqueCommandContainerId, containerBaseViewId, benchmarkUUID);
	}
	
	/**
	 * Unlike the other load methods, the command container ids are taken from the given activity.
	 * isDialog chooses between startDialogActivity and startActivity.
	 */
	public void loadWindow(int containerId, IActivity activity,
			EntityData componentData, final OnWindowClosed onWindowClosed, 
			int containerBaseViewId, UUID benchmarkUUID, boolean isDialog)
	{
		int commandContainerId = activity.getContainerId();
		int uniqueCommandContainerId = activity.getUniqueContainerId();
		
		_application.addContainerData(containerId, componentData);				
		
		if (isDialog)
			_application.startDialogActivity(containerId, commandContainerId, onWindowClosed,
					uniqueCommandContainerId, containerBaseViewId, benchmarkUUID);
		else
			_application.startActivity(containerId, commandContainerId, onWindowClosed,
					uniqueCommandContainerId, containerBaseViewId, benchmarkUUID);
	}
	
	public void logout()
	{
		_application.reloadApplication();
	}

	/**
	 * Read on each getContainer or getControlContainer call. Until setColoringThresholdLoader
	 * runs, it is null and is passed on as null.
	 */
	protected IColoringThresholdLoader _coloringThresholdLoader;
	
	public void setColoringThresholdLoader(IColoringThresholdLoader coloringThresholdLoader)
	{
		_coloringThresholdLoader = coloringThresholdLoader;
	}
	
	/**
	 * Marks the currently selected synchronization server as superuser. It does nothing when
	 * initialize received no synchronization manager or when no server is selected.
	 */
	public void setIsNewSuperuser()
	{
		if (_synchronizationManager != null)
		{
			SynchronizationServerInfo serverInfo = _synchronizationManager
					.getSelectedServer();
			if (serverInfo != null)
				serverInfo.setIsSuperUser(true);
		}
	}

	/**
	 * Like the coloring loader, each callback stored by these setters reaches only
	 * ContainerManagers created after the setter is called.
	 */
	public void setOnAddComponentColumnCollection(OnAddComponentColumnCollection onAddComponentColumnCollection)
	{
		_onAddComponentColumnCollection = onAddComponentColumnCollection;
	}

	public void setOnAlgorithmEvaluate(OnAlgorithmEvaluate onAlgorithmEvaluate)
	{
		_onAlgorithmEvaluate = onAlgorithmEvaluate;
	}
	
	public void setOnComponentValidation(OnComponentValidation onComponentValidation)
	{
		_onComponentValidation = onComponentValidation;
	}
	
	public void setOnPermissionCheck(OnPermissionCheck onPermissionCheck)
	{
		_permissionCheck = onPermissionCheck;
	}
}
