package zallatia.common.component;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.ComponentRuleServerCollection;
import zallatia.common.IControlContainer;
import zallatia.common.IObjectIdentity;
import zallatia.common.OnPermissionCheck;
import zallatia.common.component.observer.IComponentObservable;
import zallatia.common.component.observer.IComponentObserver;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Combines identity, observer and observable roles with data support, so a component can both
 * watch other components and be watched.
 */
public interface IComponent extends IObjectIdentity, IComponentObserver, IComponentObservable, IDataSupport
{

	/**
	 * Dodaje polecenie dla akcji
	 *
	 * @param actionId Identyfikator akcji komponentu
	 * @param actionCommandInfo                 Informacje o poleceniu akcji
	 */
	void addActionCommand(int actionId, ComponentActionCommandInfo actionCommandInfo);

	/**
	 * Dodaje komendę do komponentu
	 *
	 * @param commandId Id komendy
	 * @param command   Komenda
	 */
	void addCommand(BigInteger commandId, ICommand command);

	/**
	 * Wywoywana w momencie, gdy dla wszystkich dzieci zostanie wykonana metoda initialized
	 */
	void afterInitializeChildren() throws Exception;

	/**
	 * Collects the data for the given action into the passed EntityData. Neither the argument nor
	 * the result may be null.
	 */
	@NonNull
	EntityData collectDataForAction(int actionId, @NonNull EntityData entityData) throws Exception;

	/**
	 * Wykonuje przekazaną akcję
	 *
	 * @param action       Akcja, która ma być wykonana
	 * @param destination  Dane docelowe
	 */
	void doAction(Action action, EntityData destination) throws Exception;

	/**
	 * Wykonuje akcję o podanym identyfikatorze
	 *
	 * @param actionId id akcji jako {@link int}
	 */
	void executeAction(int actionId) throws Exception;

	/**
	 * Pobiera zestaw uprawnień dostępu dla wskazanej akcji
	 *
	 * @param actionId identyfiaktor akcji jako {@link Integer}
	 * @return Lista uprawnień
	 */
	List<Pair<Integer, Integer>> getActionPermissions(int actionId);

	/**
	 * Pobiera komendy dedykowane dla akcji
	 *
	 * @return Komendy dla akcji
	 */
	Map<Integer, ComponentActionCommandInfo> getActionsCommands();

	/**
	 * Pobiera mapę akcji komponentu do żądań danych akcji
	 *
	 * @return {@link Map<Integer, CollectingDataRelation>}
	 */
	Map<Integer, CollectingDataRelation> getActionsDataRequest();

	/**
	 * Getter dla _activity
	 *
	 * @return {@link Activity}
	 */
	Activity getActivity();

	/**
	 * The same relation type that Container.getData reads: per-component data requests plus static
	 * data.
	 */
	CollectingDataRelation getCollectingDataRelation();

	/**
	 * Pobiera komndę o id 'commandId'
	 *
	 * @param commandId Id komendy
	 * @return Komenda
	 */
	ICommand getCommand(BigInteger commandId);

	/**
	 * Getter dla _componentContextData
	 *
	 * {@link IComponent#setComponentContextData(EntityData)}
	 */
	EntityData getComponentContextData();

	/**
	 * Getter dla _componentContextEntity
	 *
	 * {@link IComponent#setComponentContextEntity(IEntityElement)}
	 */
	IEntityElement getComponentContextEntity();

	IComponentCustomExtension getComponentCustomExtension();

	/**
	 * Getter dla _componentId
	 */
	int getComponentId();

	ComponentObjectMediator getComponentObjectMediator();

	/**
	 * Getter dla _componentRuleServer
	 *
	 * {@link IComponent#setComponentRuleServerCollection(ComponentRuleServerCollection)}
	 */
	ComponentRuleServerCollection getComponentRuleServerCollection();

	/**
	 * Getter dla _connectedCollectionEntityFieldMapping
	 *
	 * {@link IComponent#setConnectedCollectionEntityFieldMapping(String)}
	 */
	String getConnectedCollectionEntityFieldMapping();

	/**
	 * Getter dla _connectedCollectionMappingEnitytFieldMapping
	 *
	 * {@link IComponent#setConnectedCollectionMappingEnitytFieldMapping(String)}
	 */
	String getConnectedCollectionMappingEnitytFieldMapping();

	/**
	 * Getter dla _connectedEntityElementMapping
	 *
	 * {@link IComponent#setConnectedEntityElementMapping(String)}
	 */
	String getConnectedEntityElementMapping();

	/**
	 * Read counterpart of setConnectedEntityId.
	 */
	Integer getConnectedEntityId();

	/**
	 * Getter dla _connectedSecondaryEntityFieldMapping
	 *
	 * {@link IComponent#setConnectedSecondaryEntityFieldMapping(String)}
	 */
	String getConnectedSecondaryEntityFieldMapping();

	/**
	 * Pobiera kontener, do którego należy komponent
	 *
	 * @return {@link IContainer}
	 */
	IContainer getContainer();

	/**
	 * Container's implementation of the same call throws LibraryException when the container
	 * component is not registered.
	 */
	EntityData getContainerComponentStaticData() throws LibraryException;

	/**
	 * Pobiera kontekst komponentu
	 *
	 * @return {@link Context}
	 */
	Context getContext();

	/**
	 * Getter dla _dataProperties
	 */
	List<IComponentDataProperty> getDataProperties();

	/**
	 * Getter dla _dataSourceProperties
	 */
	List<IComponentDataProperty> getDataSourceProperties();

	/**
	 * Getter dla _defaultValueAlgorithmActivateRuleSetId
	 */
	Integer getDefaultValueAlgorithmActivateRuleSetId();

	/**
	 * Getter dla _defaultValueAlgorithms
	 */
	String getDefaultValueAlgorithms();

	/**
	 * Getter dla _identityDefinitionId
	 */
	Integer getDefinitionId();

	/**
	 * Getter dla _enabledRuleSetId
	 */
	Integer getEnabledRuleSetId();

	/**
	 * Read counterpart of setEntityToAutoBind. It is used alongside isAutobinding and
	 * setAutobinding.
	 */
	IEntityElement getEntityToAutoBind();

	/**
	 * Getter dla _globalComponentData
	 *
	 * {@link IComponent#setGlobalComponentData(EntityData)}
	 */
	EntityData getGlobalComponentData();

	/**
	 * Pobiera akcje odpowiedzialne za zainicjowanie komponentu
	 *
	 * @return Lista {@link Action}
	 */
	List<Action> getInitialActions();

	/**
	 * Getter dla _objectTypeId
	 */
	int getObjectTypeId();

	/**
	 * Pobiera listę relacji obserwacji komponentu
	 *
	 * @return Lista {@link ObservationRelation}
	 */
	List<ObservationRelation> getObservationRelations();

	/**
	 * Getter dla _originalId
	 */
	int getOriginalId();

	/**
	 * Getter dla _refreshConditionEntityFieldValue
	 *
	 * {@link IComponent#setRefreshConditionEntityFieldValue(Integer)}
	 */
	Integer getRefreshConditionEntityFieldValue();

	/**
	 * Getter dla _refreshConditionEntityMapping
	 *
	 * {@link IComponent#setRefreshConditionEntityMapping(String)}
	 */
	String getRefreshConditionEntityMapping();

	/**
	 * Getter dla _refreshEntityId
	 *
	 * {@link IComponent#setRefreshEntityId(Integer)}
	 */
	Integer getRefreshEntityId();

	RepositoryInfo getRepositoryInfo();

	/**
	 * Getter dla _requiredRuleSetId
	 */
	Integer getRequiredRuleSetId();

	/**
	 * Getter dla _sharedComponentData
	 *
	 * {@link IComponent#setSharedComponentData(EntityData)}
	 */
	EntityData getSharedComponentData();

	/**
	 * Pobiera dane statyczne komponentu
	 *
	 * @return Dane statyczne komponentu
	 */
	EntityData getStaticComponentData();

	Integer getValidationAlgorithmId();

	/**
	 * Getter dla _validationRuleSetId
	 */
	Integer getValidationRuleSetId();

	/**
	 * Getter dla _visibleRuleSetId
	 */
	Integer getVisibleRuleSetId();

	/**
	 * Pobiera listę poleceń oczekujących na wykonanie akcji
	 *
	 * @return Lista {@link ObservationRelation}
	 */
	List<ObservationRelation> getWaitingActions();

	/**
	 * Inicjuje komponent
	 *
	 * @param controlContainer Info o kontenerze
	 * @param dataLayout       Layaut dla komponentu
	 */
	void initialize(IControlContainer controlContainer, LayoutData dataLayout) throws Exception;

	/**
	 * Read counterpart of setIsActive.
	 */
	boolean isActive();

	boolean isAutobinding();

	/**
	 * Sprawdza czy komponent ma do wykonania polecenia dla akcji o ID równym actionTypeId
	 *
	 * @param actionTypeId identyfikator akcji jako {@link Integer}
	 * @return {@link boolean}
	 */
	boolean isCommandForAction(int actionTypeId);

	/**
	 * Getter dla _isInitialized
	 */
	boolean isInitialized();

	boolean isInitializing();

	/**
	 * Getter dla _isUpdating
	 */
	boolean isUpdating();

	/**
	 * Obsługuje zakończenie wykonania akcji
	 *
	 * @param actionsDone Lista akcji
	 */
	void onActionsDone(List<Integer> actionsDone) throws Exception;

	void onObservableActionsDone() throws Exception;

	void parentActive(boolean isActive) throws Exception;

	/**
	 * Compare setStaticComponentData(EntityData, boolean), whose second argument marks a reload.
	 */
	void reloadStaticData(EntityData entityData) throws Exception;

	/**
	 * Usuwa komende
	 *
	 * @param commandId Id komendy
	 */
	void removeCommand(BigInteger commandId);

	/**
	 * Write counterpart of isAutobinding.
	 */
	void setAutobinding(boolean autobinding);

	/**
	 * Setter dla _componentContextData
	 *
	 * @param componentContextData Dane kontekstowe komponentu
	 * {@link IComponent#getComponentContextData()}
	 */
	void setComponentContextData(EntityData componentContextData);

	/**
	 * Setter dla _componentContextEntity
	 *
	 * @param componentContextEntity Encja kontekstowa komponentu
	 * {@link IComponent#getComponentContextEntity()}
	 */
	void setComponentContextEntity(IEntityElement componentContextEntity);

	/**
	 * Setter dla _componentRuleServer
	 *
	 * @param ruleServerCollection Kolekcja reguł
	 *                             {@link IComponent#getComponentRuleServerCollection}
	 */
	void setComponentRuleServerCollection(ComponentRuleServerCollection ruleServerCollection);

	/**
	 * Write counterpart of getConnectedCollectionEntityFieldMapping.
	 */
	void setConnectedCollectionEntityFieldMapping(String connectedCollectionEntityFieldMapping);

	/**
	 * Write counterpart of getConnectedCollectionMappingEnitytFieldMapping. The spelling must
	 * match the getter.
	 */
	void setConnectedCollectionMappingEnitytFieldMapping(String connectedCollectionMappingEnitytFieldMapping);

	/**
	 * Write counterpart of getConnectedEntityElementMapping.
	 */
	void setConnectedEntityElementMapping(String connectedEntityElementMapping);

	/**
	 * Write counterpart of getConnectedEntityId.
	 */
	void setConnectedEntityId(Integer connectedEntityId);

	/**
	 * Write counterpart of getConnectedSecondaryEntityFieldMapping.
	 */
	void setConnectedSecondaryEntityFieldMapping(String connectedSecondaryEntityFieldMapping);

	/**
	 * Write counterpart of getEntityToAutoBind.
	 */
	void setEntityToAutoBind(IEntityElement entityToAutoBind);

	/**
	 * Setter dla _globalComponentData
	 *
	 * @param globalComponentData Dane komponentu
	 *                            {@link IComponent#getGlobalComponentData}
	 */
	void setGlobalComponentData(EntityData globalComponentData) throws Exception;

	/**
	 * Can throw, so callers toggling activity must handle Exception.
	 */
	void setIsActive(boolean active) throws Exception;

	/**
	 * The ComponentObjectProperties passed in has already chosen values through addWithCheck and
	 * can be reordered by setFirstProperty, so list order reaches the component as given.
	 */
	void setObjectProperties(ComponentObjectProperties componentProperties) throws Exception;

	/**
	 * Setter dla _onActiveChanged
	 *
	 * @param onActiveChanged Interfejs zmiany stanu "aktywności" komponentu
	 */
	void setOnActivateChanged(OnActivateChanged onActiveChanged);

	void setOnComponentCustomExtensionCreated(OnComponentExtensionCreated componentExtensionCreated);

	/**
	 * Ustawia interfejst asynchronicznego dostępu do aktualnego stanu uprawnień komponentu
	 *
	 * @param onPermissionCheck Interfejs sprawdzania uprawnień
	 */
	void setOnPermissionCheck(OnPermissionCheck onPermissionCheck);

	/**
	 * Like setProvidedSourceDataProperties, this throws LibraryException, so callers must handle
	 * it.
	 */
	void setProvidedDataProperties(List<IComponentDataProperty> providedDataProperties) throws LibraryException;

	/**
	 * Setter dla _dataSourceProperties
	 *
	 * @param dataSourceProperties Zadeklarowane pola 'powodujące' potrzebę wczytania życzenia
	 */
	void setProvidedSourceDataProperties(List<IComponentDataProperty> dataSourceProperties) throws LibraryException;

	/**
	 * Write counterpart of getRefreshConditionEntityFieldValue.
	 */
	void setRefreshConditionEntityFieldValue(Integer refreshConditionEntityFieldValue);

	/**
	 * Write counterpart of getRefreshConditionEntityMapping.
	 */
	void setRefreshConditionEntityMapping(String refreshConditionEntityMapping);

	/**
	 * Write counterpart of getRefreshEntityId.
	 */
	void setRefreshEntityId(Integer refreshEntityId);

	/**
	 * Setter dla _sharedComponentData
	 *
	 * @param sharedComponentData Dane komponentu
	 *                            {@link IComponent#getSharedComponentData}
	 */
	void setSharedComponentData(EntityData sharedComponentData) throws Exception;

	/**
	 * Single-argument overload. The two-argument form takes an explicit isReload flag.
	 */
	void setStaticComponentData(EntityData componentStaticData) throws Exception;

	/**
	 * Setter dla _staticComponentData
	 *
	 * @param componentStaticData Dane komponentu
	 *                            {@link IComponent#getStaticComponentData}
	 * @param isReload            Czy dane są przeładowywane
	 */
	void setStaticComponentData(EntityData componentStaticData, boolean isReload) throws Exception;

	/**
	 * Wyświetla komunikat
	 *
	 * @param message Treść komunikatu
	 */
	void showMessage(String message);
}
