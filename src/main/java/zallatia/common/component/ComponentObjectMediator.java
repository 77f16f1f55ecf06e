package zallatia.common.component;

import android.app.Activity;
import android.widget.Toast;

import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnAddComponentColumnCollection;
import zallatia.common.OnAlgorithmEvaluate;
import zallatia.common.OnComponentValidation;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import java.util.Iterator;

/**
 * Links a component with its view object and activity. Subclasses implement the actions,
 * visibility and data access.
 */
public abstract class ComponentObjectMediator implements IDataSupport {

    public interface OnGetBinaryData {

        byte[] getBinaryData(int binaryDataId);
    }

    /**
     * Static, so one binary data source is shared by all mediators, and the last
     * setOnGetBinaryData call on any instance wins.
     */
    private static OnGetBinaryData _getBinaryData;
    protected Activity _activity;
    private IComponent _parentComponent;
    private Integer _parentComponentId;
    private IComponent _component;
    private Object _object;
    protected ComponentObjectProperties _properties;
    protected OnComponentValidation _onComponentValidation;
    private OnActivateChanged _activateChanged;
    protected OnAlgorithmEvaluate _onAlgorithmEvaluate;
    protected OnAddComponentColumnCollection _onAddComponentColumnCollection;
    protected IColoringThresholdLoader _coloringThresholdLoader;
    
    protected String _title;
    protected boolean _canSetTitle;

    /**
     * Zwraca powiązaną aktywność
     *
     * @return Aktywność
     */
    public Activity getActivity() {
        return _activity;
    }

    /**
     * Ustawia aktywność
     *
     * @param activity Aktywność
     */
    public void setActivity(Activity activity) {
        _activity = activity;
    }

    /**
     * Zwraca komponent posiadający element widoku
     *
     * @return Komponent
     */
    public IComponent getComponent() {
        return _component;
    }

    /**
     * Ustawia komponent posiadający element widoku
     *
     * @param component Komponent
     * @throws LibraryException Wyjątek zgłaszany w bibliotece programisty, o ile
     * przekazana wartość jest nullem
     */
    public void setComponent(IComponent component) throws LibraryException {
        if (component == null) {
            throw new LibraryException(Dictionary.getInstance().translate("5349e22e-0088-4b4e-9ea8-b5a67420c5c8", "Komponent nie może być nullem.", ContextType.Error));
        }

        _component = component;
    }

    /**
     * Zwraca dane komponentu; domyślnie null
     *
     * @return EntityData (danych komponentu)
     * @throws LibraryException Wyjątek zgłaszany w bibliotece programisty.
     */
    public EntityData getComponentData() throws LibraryException {
        return null;
    }
    
    /**
     * These getters delegate to the component, so setComponent must have been called first.
     */
    public EntityData getComponentGlobalData() {
    	return _component.getGlobalComponentData();
    }
    
    public EntityData getComponentSharedData() {
    	return _component.getSharedComponentData();
    }
    
    public EntityData getComponentStaticData() {
    	return _component.getStaticComponentData();
    }

    /**
     * Zwraca iterator dla list propercies komponentu.
     *
     * @return Iterator lista propercies komponentu
     */
    public Iterator<IComponentDataProperty> getDataPropertiesIterator() {
        return _component.getDataProperties().iterator();
    }

    /**
     * Zwraca iterator dla list źródła propercies komponentu.
     *
     * @return Iterator z listą sourceProperty komponentu
     */
    public Iterator<IComponentDataProperty> getDataSourcePropertiesIterator() {
        return _component.getDataSourceProperties().iterator();
    }

    /**
     * Zwraca powiązany obiekt
     *
     * @return Object
     */
    public Object getObject() {
        return _object;
    }

    /**
     * Ustawia powiązany obiekt
     *
     * @param object Obiekt
     * @throws LibraryException Wyjątek zgłaszany w bibliotece programisty, o ile
     * przekazana wartość jest nullem
     */
    public void setObject(Object object) throws LibraryException {
        if (object == null) {
            throw new LibraryException(Dictionary.getInstance().translate("1da692e4-7b1b-4f26-8dc0-d886d3b72223", "Obiekt nie może być nullem.", ContextType.Error));
        }

        _object = object;
    }
    
    /**
     * Zwraca cechy obiektu (lista konfiguracyjna)
     *
     * @return Właściwości obiektu
     */
    public ComponentObjectProperties getObjectProperties()
    {
        return _properties;
    }
    
    /**
     * Ustawia cechy obiektu (lista konfiguracyjna)
     *
     * @param properties Właściwości obiektu
     * @throws LibraryException Wyjątek zgłaszany w bibliotece programisty, o ile
     * przekazana wartość jest nullem
     */
    public void setObjectProperties(ComponentObjectProperties properties) throws LibraryException
    {
        if(properties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("265882ce-98cb-42b1-b685-b985251f933f", "Właściwości obiektu nie mogą być nullem.", ContextType.Error));
        }
        
        _properties = properties;
    }
    
    /**
     * Zwraca wartość obiektu
     *
     * @return Object
     */
    public Object getObjectValue() throws LibraryException
    {
        Object result;
        
        result = null;
        // Only IControl objects carry a value. Any other object, or no object at all, yields null.
        if(_object instanceof IControl) {
            IControl control;
            
            control = (IControl)_object;
            result = control.getValue();
        }
        
        return result;
    }

    /**
     * Zwraca funkcję walidacji komponentu
     *
     * @return Funkcja walidacji
     */
    public OnComponentValidation getOnComponentValidation() {
        return _onComponentValidation;
    }

    /**
     * Ustawia funkcję walidacji komponentu
     *
     * @param onComponentValidation Funkcja walidacji
     */
    public void setOnComponentValidation(OnComponentValidation onComponentValidation) {
        _onComponentValidation = onComponentValidation;
    }
    
    /**
     * Pobiera identyfikator komponentu nadrzędnego
     * @return Id komponentu nadrzędnego
     */
    public Integer getParentComponentId() {
        return _parentComponentId;
    }

    /**
     * Ustawia identyfikator komponentu nadrzędnego
     * @param parentComponentId ID komponentu nadrzędnego
     */
    public void setParentComponentId(Integer parentComponentId) {
        _parentComponentId = parentComponentId;
    }
    
    public String getTitle()
    {
        return _title;
    }
    
    /**
     * The title is always stored. It reaches the activity only when titles are allowed and the
     * title is non-empty, and in that case the activity must be set.
     */
    public void setTitle(String title)
    {
        _title = title;
        if(_canSetTitle && (_title != null) && (!_title.isEmpty())) {
            _activity.setTitle(title);
        }
    }
    
    /**
     * Applies each configured property in list order, then notifies the component's custom
     * extension. The extension step runs even when there are no properties, so the component must
     * be set.
     */
    public void initializeObjectProperties() throws Exception {
        if(_properties != null) {
            Iterator<ComponentObjectProperty> iterator;
            
            iterator = _properties.getListIterator();
            while (iterator.hasNext()) {
                ComponentObjectProperty item;
                int attribute;
                String value;

                item = iterator.next();

                attribute = item.getAttribute();
                value = item.getValue();

                setObjectProperty(attribute, value);
            }
        }
        
        IComponentCustomExtension componentCustomExtension = _component.getComponentCustomExtension();

        if (componentCustomExtension != null) {
            componentCustomExtension.afterObjectPropertiesSet();
        }
    }

    /**
     * Wywoływana po inicjalizacji komponentów potomnych
     *
     * @throws Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem
     * podczas wywołania funkcji
     */
    public abstract void afterInitializeChildren() throws Exception;

    /**
     * Wywołuje operację widoku
     *
     * @param action Operacja
     * @param sourceData Dane źródłowe
     * @throws java.lang.Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem podczas
     * wywołania funkcji
     */
    public abstract void doAction(Action action, EntityData sourceData) throws Exception;

    /**
     * Zwraca dane dla podanej listy żądań
     *
     * @param requestList lista żądań danych z komponentu
     * @return EntityData, null
     * @throws java.lang.Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem podczas
     * wywołania funkcji
     */
    @Override
    public abstract EntityData getData(DataRequestList requestList) throws Exception;
    
    public abstract boolean getVisibility(Object objectValue) throws Exception;

    /**
     * Inicjalizuje obiekt komponentu
     *
     * @param controlContainer Kontener formy
     * @param layoutData Układ komponentu
     * @throws Exception Wyjątek zgłaszany w bibliotece programisty
     */
    public abstract void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception;

    /**
     * Informuje o zmianie aktywności komponentu nadrzędnego
     *
     * @param active Aktywowany/deaktywowany
     * @throws Exception Wyjątek zgłaszany w bibliotece programisty
     */
    public abstract void parentActive(boolean active) throws Exception;

    /**
     * Metoda jest dostarczona do wywołania w procedurze
     * doAction(RefreshGlobalData) w obiekcie kontener.
     *
     * @throws java.lang.Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem podczas
     * wywołania funkcji
     */
    public abstract void passRefreshGlobalDataAction() throws Exception;

    /**
     * Metoda jest dostarczona do wywołania w procedurze
     * doAction(RefreshManagerRefresh) w obiekcie kontener.
     *
     * @throws java.lang.Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem podczas
     * wywołania funkcji
     */
    public abstract void passRefreshManagerRefreshAction() throws Exception;

    /**
     * Metoda jest dostarczona do wywołania w procedurze
     * doAction(RefreshSharedData) w obiekcie kontener.
     *
     * @throws java.lang.Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem podczas
     * wywołania funkcji
     */
    public abstract void passRefreshSharedDataAction() throws Exception;

    /**
     * Metoda jest dostarczona do wywołania w procedurze
     * doAction(RefreshStaticData) w obiekcie kontener.
     *
     * @throws java.lang.Exception Wyjątek zgłaszany, o ile wystąpi jakiś problem podczas
     * wywołania funkcji
     */
    public abstract void passRefreshStaticDataAction() throws Exception;
    
    public abstract void setObjectProperty(int propertyId, String value) throws Exception;
    
    /**
     * By default the after-action extension stays enabled for every action type. Subclasses may
     * disable it per type.
     */
    public boolean isInvokingAfterActionExtensionDisabled(int actionTypeId) {
        return false;
    }

    /**
     * Enabling replays a stored non-empty title, so setTitle and setCanSetTitle may be called in
     * either order.
     */
    public void setCanSetTitle(boolean canWe)
    {
        _canSetTitle = canWe;
        if(_canSetTitle && (_title != null) && (!_title.isEmpty())) {
            _activity.setTitle(_title);
        }
    }
    
    public void setColoringThresholdLoader(IColoringThresholdLoader coloringThresholdLoader)
    {
        _coloringThresholdLoader = coloringThresholdLoader;
    }
    
    public void setOnActivateChanged(OnActivateChanged activateChanged) {
        _activateChanged = activateChanged;
    }
    
    public void setOnAddComponentColumnCollection(OnAddComponentColumnCollection onAddComponentColumnCollection)
    {
        _onAddComponentColumnCollection = onAddComponentColumnCollection;
    }
    
    public void setOnAlgorithmEvaluate(OnAlgorithmEvaluate onAlgorithmEvaluate)
    {
        _onAlgorithmEvaluate = onAlgorithmEvaluate;
    }
    
    public void setOnGetBinaryData(OnGetBinaryData getBinaryData)
    {
        _getBinaryData = getBinaryData;
    }
    
    /**
     * Shows a long toast through the application context, so the activity must be set.
     */
    public void showMessage(String message)
    {
        Toast.makeText(_activity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Only updates the component's active flag.
     */
    protected void componentActive(boolean active) throws Exception {
        _component.setIsActive(active);
    }
    
    protected IComponent getParentComponent()
    {
        return _parentComponent;
    }
    
    /**
     * Keeps the parent id in step with the parent, and null clears both. setParentComponentId
     * alone leaves the parent object unchanged.
     */
    public void setParentComponent(IComponent parentComponent)
    {
        _parentComponent = parentComponent;
        _parentComponentId = (_parentComponent != null ? Integer.valueOf(_parentComponent.getComponentId()) : null);
    }
    
    /**
     * With no listener set, the change is ignored.
     */
    protected void onActivateChanged(IComponent component, boolean active) throws Exception {
        if (_activateChanged != null) {
            _activateChanged.activateChanged(component, active);
        }
    }
    
    /**
     * Returns null when no binary data source has been set.
     */
    protected byte[] onGetBinaryData(int binaryDataId)
    {
        byte[] result;
        
        result = null;
        if(_getBinaryData != null) {
            result = _getBinaryData.getBinaryData(binaryDataId);
        }
        
        return result;
    }
}
