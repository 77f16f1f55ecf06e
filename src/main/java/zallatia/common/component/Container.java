package zallatia.common.component;

import android.util.Log;

import zallatia.common.Debug;
import zallatia.common.IContainerWindow;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataProcessor;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds one container's components keyed by component id, in insertion order, plus its window,
 * context data and context entity.
 */
public class Container implements IContainer
{
	private final Map<Integer, IComponent> _components;
	private final int _containerId;
	private final int _containerBaseViewId;
	private IComponentDataProcessor _componentDataProcessor;
	private int _componentId;
	private IContainerWindow _containerWindow;
	private EntityData _contextData;
	private IEntityElement _contextEntity;
	private final int _uniqueContainerId;

	public Container(int containerId, int uniqueContainerId, IContainerWindow containerWindow, int containerBaseViewId)
	{
		_components = new LinkedHashMap<Integer, IComponent>();
		_containerId = containerId;
		_componentDataProcessor = EntityDataProcessor.getInstance();
		_uniqueContainerId = uniqueContainerId;
		_containerWindow = containerWindow;
		_containerBaseViewId = containerBaseViewId;
		// Runs after every field is assigned, so the window receives a fully initialised
		// container. Keep it after the assignments.
		containerWindow.setContainer(this);
		if (Debug.isDebug())
		{
			Log.d("CONTAINER", "NEW containerId=" + containerId + " uniqueContainerId=" + uniqueContainerId + " containerBaseViewId=" + containerBaseViewId);
		}
	}

	/**
	 * Pobiera komponent o id componentId ze zbioru _components
	 *
	 * @param componentId Id komponentu
	 */
	@Override
	public IComponent getComponent(int componentId)
	{
		// Returns null when no component is registered under this id.
		return _components.get(componentId);
	}

	/**
	 * Getter dla _componentDataProcessor
	 *
	 * @return {@link Container#_componentDataProcessor}
	 */
	@Override
	public IComponentDataProcessor getComponentDataProcessor()
	{
		return _componentDataProcessor;
	}

	/**
	 * Getter dla _componentId
	 *
	 * @return {@link Container#_componentId}
	 */
	@Override
	public int getComponentId()
	{
		return _componentId;
	}

	/**
	 * Getter dla _components
	 *
	 * @return {@link Container#_components}
	 */
	@Override
	public Map<Integer, IComponent> getComponents()
	{
		// Returns the live map. Entries added here bypass putComponent.
		return _components;
	}

	@Override
	public int getContainerBaseViewId()
	{
		return _containerBaseViewId;
	}

	@Override
	public IComponent getContainerComponent() throws LibraryException
	{
		// Uses the id given to setContainerComponentId. If it was never set, the id is 0. Throws
		// LibraryException with a translated message when no component is stored under that id.
		IComponent containerComponent = this.getComponent(_componentId);
		if (containerComponent == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("306cc303-c374-4046-aa72-29ea4a9b4106", "Nie znaleziono komponentu kontenera.", ContextType.Error)
			);
		}
		return containerComponent;
	}

	/**
	 * Pobiera dane statyczne komponentu, który reprezentuje kontener
	 *
	 * @return Dane statyczne komponentu, który reprezentuje kontener
	 */
	@Override
	public EntityData getContainerComponentStaticData() throws LibraryException
	{
		IComponent containerComponent = this.getContainerComponent();
		return containerComponent.getStaticComponentData();
	}

	/**
	 * Getter dla _containerId
	 *
	 * @return {@link Container#_containerId}
	 */
	@Override
	public int getContainerId()
	{
		return _containerId;
	}

	/**
	 * Getter dla _containerWindow
	 *
	 * @return {@link Container#_containerWindow}
	 */
	@Override
	public IContainerWindow getContainerWindow()
	{
		return _containerWindow;
	}

	/**
	 * Setter dla _containerWindow
	 *
	 * @param containerWindow Okno kontenera
	 */
	@Override
	public void setContainerWindow(IContainerWindow containerWindow)
	{
		_containerWindow = containerWindow;
	}

	/**
	 * Getter dla _contextData
	 *
	 * @return {@link Container#_contextData }
	 */
	@Override
	public EntityData getContextData()
	{
		return _contextData;
	}

	/**
	 * Setter dla _contextData
	 *
	 * @param contextEntity Encja danych
	 */
	@Override
	public void setContextData(EntityData contextEntity)
	{
		_contextData = contextEntity;
	}

	/**
	 * Getter dla _contextEntity
	 *
	 * @return {@link Container#_contextEntity }
	 */
	@Override
	public IEntityElement getContextEntity()
	{
		return _contextEntity;
	}

	/**
	 * Setter dla _contextEntity
	 *
	 * @param contextEntity Encja
	 */
	@Override
	public void setContextEntity(IEntityElement contextEntity)
	{
		_contextEntity = contextEntity;
	}

	/**
	 * Pobiera dane zawarte w kontenerze. Pobiera żądane dane od komponentów kontenera oraz dane statyczne kontenera
	 *
	 * @param collectingDataRelation Relacja kolekcji danych, który definiuje żądane dane
	 * @return &#60;{@link EntityData}&#62; Obiekt encji, który przechowuje dane z 'payload'
	 * @throws Exception W przypadku, gdy nie udało się pobrać danych statycznych
	 */
	@Override
	public EntityData getData(CollectingDataRelation collectingDataRelation, Action action) throws Exception
	{
		DataRequestManager dataRequestManager = null;
		IComponent component = null;
		DataRequestList dataRequestList = null;
		EntityData itemData = null;
		EntityData containerData = new EntityData();
		// Without a relation the result is an empty EntityData. Otherwise the data from each
		// requested component is merged first, then the relation's static data is merged after it.
		if (collectingDataRelation != null)
		{
			dataRequestManager = collectingDataRelation.getDataRequestManager();
			if (dataRequestManager != null)
			{
				for (Map.Entry<Integer, DataRequestList> dataRequestEntry : dataRequestManager.getRequest().entrySet())
				{
					int componentId = dataRequestEntry.getKey();
					dataRequestList = dataRequestEntry.getValue();
					// Every component id in the request map must be registered in this container,
					// because the lookup result is used without a null check.
					component = _components.get(componentId);
					itemData = component.getData(dataRequestList);
					containerData.merge(itemData);
				}
			}
			Iterator<EntityData> iterator = collectingDataRelation.getStaticData();
			while (iterator.hasNext())
			{
				itemData = iterator.next();
				containerData.merge(itemData);
			}
		}
		return containerData;
	}

	/**
	 * Getter dla _contextEntity
	 *
	 * @return {@link Container#_contextEntity}
	 */
	@Override
	public IEntityElement getEntityToPersist()
	{
		// Shares _contextEntity with getContextEntity and setContextEntity, so setting either one
		// replaces the value seen by both.
		return _contextEntity;
	}

	/**
	 * Setter dla _contextEntity
	 *
	 * @param entityElement Element encji
	 */
	@Override
	public void setEntityToPersist(IEntityElement entityElement)
	{
		_contextEntity = entityElement;
	}

	/**
	 * Pobiera oryginał komponentu o identyfikatorze 'originalComponentId'
	 *
	 * @param originalComponentId unikalny identyfikator komponentu pod którym jest identyfikowany oryginał
	 * @return {@link IComponent}
	 */
	@Override
	public IComponent getOriginalComponent(int originalComponentId)
	{
		// Scans components in insertion order and returns the first whose original id matches, or
		// null.
		IComponent result = null;
		Iterator<IComponent> iterator = _components.values().iterator();
		while (iterator.hasNext() && result == null)
		{
			IComponent item = iterator.next();
			if (item.getOriginalId() == originalComponentId)
			{
				result = item;
			}
		}
		return result;
	}

	/**
	 * Getter dla _uniqueContainerId
	 *
	 * @return {@link Container#_uniqueContainerId}
	 */
	@Override
	public int getUniqueContainerId()
	{
		return _uniqueContainerId;
	}

	/**
	 * Dodaje komponent o id komponentu do kolekcji
	 *
	 * @param component Komponent do dodania
	 */
	@Override
	public void putComponent(IComponent component)
	{
		// A component with an id already present replaces the old one. LinkedHashMap keeps the
		// original insertion position in that case.
		_components.put(component.getComponentId(), component);
	}

	/**
	 * Usuwa komponent 'component' ze zbioru _components
	 *
	 * @param component Komponent do usunięcia
	 */
	@Override
	public void removeComponent(IComponent component)
	{
		// Removes whatever is stored under this component's id, even if it is a different
		// instance.
		_components.remove(component.getComponentId());
	}

	public void setContainerComponentId(int coponentId)
	{
		// Must be set before getContainerComponent or getContainerComponentStaticData is called.
		this._componentId = coponentId;
	}
}
