/*
 * Connects a component model object to the Android control it drives. setObject stores the
 * control, and initialize wires the control's enabled, visible and server-rule callbacks back to
 * the component. The layout and property setters apply sizes, padding, colors, gravity and text
 * from layout data and attribute values. Incoming actions go to doAction, which tries
 * doCommonAction first, and control changes are reported to the component through onActionsDone.
 * Visibility and action permission combine local rule sets with server rules, where each rule runs
 * a repository query in a transaction and counts as failed when its result list is not empty.
 */
package neon.core.component;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zallatia.common.BooleanTools;
import zallatia.common.ComponentRuleServer;
import zallatia.common.ComponentRuleServerCollection;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.Debug;
import zallatia.common.FilterSpecification;
import zallatia.common.FontManager;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.IMargin;
import zallatia.common.Logger;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.ActionBindValue;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.Component;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.DataRequestList;
import zallatia.common.component.ICommand;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.ObservationRelation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RepositoryInfo;
import zallatia.common.component.RuleActionType;
import zallatia.common.data.IDataRow;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityFieldCommandCondition;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.layout.UnitType;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.Label;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.MessageDialog;
import zallatia.data.DataRow;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.ContainerOriginalIdentifiersManager;
import neon.core.component.action.ActionAssignValue;
import neon.core.datarequestcollect.DataRequestCollector;
import neon.core.entity.DefaultContainerAction;
import neon.core.entity.DefaultContainerActionInfo;
import neon.core.entity.EntityType;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.rules.RulesManager;
import neon.core.service.NeonBinaryService;

public abstract class NeoNComponentObjectMediator extends ComponentObjectMediator
{

    /**
     * Title and button text for the message shown when a server rule blocks an action, filled by
     * the static initializer from the dictionary.
     */
    private static final String ERROR_TITLE;
    private static final String OK_TITLE;
    private static final String GETTER_PREFIX = "get";
    private static final String SETTER_PREFIX = "set";


    /**
     * The control this mediator drives, set through setObject and null until then; initialize,
     * parentActive and getDataSourceIterator check for null, while the property, layout and state
     * setters use it directly.
     */
    protected IControl _control;


    /**
     * Data row handed to a server rule check: processServerRule fills the list just before
     * collecting the rule's data and empties it afterwards, and while it holds rows
     * getDataSourceIterator returns them instead of the control's selected items.
     */
    private List<DataRow> _selectedDataRowList = new ArrayList<>();


    /**
     * Runs once when the class is loaded, so both texts are translated a single time and reused
     * for every message.
     */
    static
    {
        ERROR_TITLE = Dictionary.getInstance().translate("08e43791-a785-4d8f-9b9c-01081c152fec", "Alert", ContextType.UserMessage);
        OK_TITLE = Dictionary.getInstance().translate("e488bce8-54b4-4fa6-9b75-0809678f6ad5", "Ok", ContextType.UserMessage);
    }


    /**
     * Builds a getter name from the property name and looks up a public method with no parameters
     * on the runtime class. Names starting with "is" are used as they are, so "isActive" looks for
     * isActive(), while "Quantity" looks for getQuantity(). When no such method exists,
     * NoSuchMethodException reaches the caller.
     */
    private static Method findGetMethod(Object object, String propertyName) throws SecurityException, NoSuchMethodException
    {
        //spróbuj znaleźć metodę getNazwaWłaściwości
        StringBuilder builder = new StringBuilder();
        if (!propertyName.startsWith("is"))
        {
            builder.append(GETTER_PREFIX);
        }
        builder.append(propertyName);

        Method getMethod = object.getClass().getMethod(builder.toString());

        return getMethod;
    }

    /**
     * The parameter type must match exactly. A value of class Integer finds setX(Integer) but not
     * setX(int) or setX(Number). For names starting with "is", setIsX is tried first and then setX;
     * for example, "isApproved" finds setIsApproved or setApproved.
     */
    private static Method findSetMethod(Object object, String property, Class<?> valueClass) throws SecurityException, NoSuchMethodException
    {
        //spróbuj znaleźć metodę setNazwaWłaściwości
        Method setMethod;
        if (property.startsWith("is"))
        {
            try
            {
                setMethod = object.getClass().getMethod(SETTER_PREFIX + "Is" + property.substring(2), valueClass);
            }
            catch (NoSuchMethodException ex)
            {
                setMethod = object.getClass().getMethod(SETTER_PREFIX + property.substring(2), valueClass);
            }
        }
        else
        {
            setMethod = object.getClass().getMethod(SETTER_PREFIX + property, valueClass);
        }
        return setMethod;
    }

    /**
     * Metoda zwracająca bitmapę zapisaną wraz z aplikacją.
     *
     * @param id - identyfikator obrazka
     * @return bitmap
     */
    public static Bitmap getBitmap(Integer id) throws Exception
    {
        // A new service instance is created for each call, and any failure while loading reaches
        // the caller.
        NeonBinaryService service = new NeonBinaryService();
        Bitmap bitmap = service.getBitmap(id);
        return bitmap;
    }

    /**
     * Sets the density of the bitmap from createBitmap to DisplayMetrics.DENSITY_DEFAULT before
     * wrapping it, so the drawable treats the image as drawn for that density whatever the
     * device's density is.
     */
    public static Drawable getDrawable(int id) throws Exception
    {
        Bitmap bitmap = getBitmap(id);
        Bitmap actionBarBitmap = Bitmap.createBitmap(bitmap);
        actionBarBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        BitmapDrawable drawable = new BitmapDrawable(actionBarBitmap);
        return drawable;
    }

    /**
     * Unlike getDrawable, leaves the bitmap density as it is and passes the system Resources, so
     * the BitmapDrawable takes its target density from the system display metrics.
     */
    protected static Drawable getDrawableUsingDeviceDensity(int id) throws Exception
    {
        Bitmap bitmap = getBitmap(id);
        Bitmap actionBarBitmap = Bitmap.createBitmap(bitmap);
        BitmapDrawable drawable = new BitmapDrawable(Resources.getSystem(), actionBarBitmap);
        return drawable;
    }

    /**
     * Null-aware comparison used before writing algorithm values: two nulls are equal and one null
     * is not. For non-null values of the same class that implement Comparable, compareTo decides,
     * so BigDecimal 1.0 and 1.00 count as equal although equals would say no. Values of different
     * classes go to equals, so Integer 1 and Long 1 differ.
     */
    public static boolean objectsEqual(final Object ob1, final Object ob2)
    {
        boolean equals = true;

        if (ob1 == null || ob2 == null)
        {
            if (!(ob1 == null && ob2 == null))
            {
                equals = false;
            }
        }
        else
        {
            if (ob1 instanceof Comparable && ob1.getClass().equals(ob2.getClass()))
            {
                equals = ((Comparable) ob1).compareTo(ob2) == 0;
            }
            else
            {
                equals = ob1.equals(ob2);
            }
        }

        return equals;
    }


    //region    ----    public

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    /**
     * Applies the component's default-value algorithms to the container's entity to persist. The
     * algorithm string holds entries separated by "||", each written as
     * "algorithmId;propertyName". For example, "12;Quantity||15;Price" evaluates algorithm 12 into
     * Quantity and then algorithm 15 into Price. Nothing happens when the string is null or the
     * activation rule set, evaluated with true as default, gives false.
     */
    public void calculateDefaultValue() throws Exception
    {
        String defaultValueAlgorithms = getComponent().getDefaultValueAlgorithms();
        if (defaultValueAlgorithms != null)
        {
            IEntityElement entity = getComponent().getContainer().getEntityToPersist();
            EntityElement element = (EntityElement) entity;
            boolean isRuleOK = RulesManager.getInstance().calculateFromRule(getComponent().getDefaultValueAlgorithmActivateRuleSetId(),
                                                                            true, entity);
            if (isRuleOK)
            {
                String     paramSep       = ";";
                // Both pipes are escaped because split takes a regular expression; an unescaped
                // "||" would match the empty string between every character.
                String[]   algorithmArray = defaultValueAlgorithms.split("\\|\\|");
                for (String algor : algorithmArray)
                {
                    // Entries that do not split into exactly two parts are skipped. A non-numeric
                    // id makes Integer.parseInt throw NumberFormatException, which also stops the
                    // remaining entries.
                    String[] itemAlgorithmParameters = algor.split(paramSep);
                    Integer  itemAlgorithmID         = null;
                    String   mapping                 = null;
                    if (itemAlgorithmParameters.length == 2)
                    {
                        itemAlgorithmID = Integer.parseInt(itemAlgorithmParameters[0]);
                        mapping = itemAlgorithmParameters[1];
                    }
                    if (itemAlgorithmID != null && mapping != null)
                    {
                        Object      value       = _onAlgorithmEvaluate.evaluateAlgorithm(itemAlgorithmID, element);
                        EntityState entityState = entity.getState();
                        // Values are written only while the entity is still New, so an entity that
                        // is already stored keeps its values. A null result from the algorithm is
                        // never written.
                        if (entityState.equals(EntityState.New) && value != null)
                        {
                            // Writes through reflection: the property's getter is read first and
                            // the setter is called only if the value differs.
                            setAlgorithmValue(entity, value, mapping);
                        }
                    }
                }
            }
        }
    }

    /**
     * Common actions are tried first. Only when doCommonAction reports an action as unhandled is
     * the set-algorithm-default-value type checked here, and any other type raises an exception
     * with a translated message.
     */
    @Override
    public void doAction(Action action, EntityData actionData) throws Exception
    {
        if (!doCommonAction(action, actionData))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("04af9b7e-348d-4d91-9ebb-967d9735fc02", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    /**
     * Passes the default value through the validation handler's rule evaluation with the
     * component's validation rule set id, which may be null. Without a handler, the default value
     * comes back unchanged.
     */
    public String evaluateRules(String defaultValue) throws Exception
    {
        String result = defaultValue;

        Integer validationSetRuleId = getComponent().getValidationRuleSetId();

        if (this._onComponentValidation != null)
        {
            result = this._onComponentValidation.evaluateRule(validationSetRuleId, defaultValue);
        }

        return result;
    }

    /**
     * Runs when the container's own component becomes active. Static data may carry an
     * ActivitySuccess flag and a DefaultContainerAction entity, and either one can mark the
     * hosting activity as successful. The entity then names an action to run on a component of
     * this container, chosen by comparing the entity's container ids with this container's
     * original id.
     */
    public void executeDefaultContainerAction() throws Exception
    {
        EntityData entityData = getComponentStaticData();
        if (entityData != null)
        {
            // The flag is read as a data value first, so the activity can be marked successful
            // even when the collection holds no DefaultContainerAction element.
            Boolean activitySuccess = (Boolean) entityData.getEntityValueFromDataCollection("ActivitySuccess", EntityType.DefaultContainerAction.getEntity());
            if (activitySuccess != null && activitySuccess)
            {
                ((IActivity) getComponent().getContext()).setSuccess(true);
            }
        }

        if (entityData != null && entityData.entityCollectionContainKey(EntityType.DefaultContainerAction.getEntity()))
        {
            DefaultContainerAction defaultContainerActionEntity = (DefaultContainerAction) entityData.getFirstElement(EntityType.DefaultContainerAction.getEntity());

            IContainer container = getComponent().getContainer();

            DefaultContainerActionInfo info = null;

            if (defaultContainerActionEntity != null)
            {
                if (defaultContainerActionEntity.getActivitySuccess())
                {
                    ((IActivity) getComponent().getContext()).setSuccess(true);
                }

                int containerId = container.getContainerId();
                // Container ids in the entity are compared with original ids, so the runtime
                // container id is mapped back to its original id first.
                int originalContainerId = ContainerOriginalIdentifiersManager.getInstance().getContainerOriginalId(containerId);

                // A match on the base container id selects the main info, and a match on the
                // internal base container id selects the internal info. With no match, the main
                // info is still used when the entity has a component action type; otherwise info
                // stays null and nothing runs. For example, with original id 40, base id 12 and
                // internal id 40, the internal info is taken.
                if (defaultContainerActionEntity.getContainerBaseId() != null && defaultContainerActionEntity.getContainerBaseId() == originalContainerId)
                {
                    info = defaultContainerActionEntity.getActionInfo();
                }
                else if (defaultContainerActionEntity.getInternalContainerBaseId() != null && defaultContainerActionEntity.getInternalContainerBaseId() == originalContainerId)
                {
                    info = defaultContainerActionEntity.getInternalActionInfo();
                }
                else if (defaultContainerActionEntity.getComponentActionTypeId() != null)
                {
                    info = defaultContainerActionEntity.getActionInfo();
                }
            }

            if (info != null)
            {
                Component source = (Component) getComponent();

                Integer originalComponentId = info.getOriginalComponentId();
                Integer actionTypeId = info.getComponentActionTypeId();
                Integer componentPropertyId = info.getComponentPropertyId();

                // A Validate action always targets the container's own component, replacing any
                // component id given in the info.
                if (actionTypeId != null && actionTypeId == ActionType.Validate.getValue())
                {
                    originalComponentId = container.getContainerComponent().getOriginalId();
                }
                // Both ids are required; if either is missing, the method ends without effect.
                if (originalComponentId != null && actionTypeId != null)
                {
                    boolean isValid = false;
                    Action action = null;

                    // AssignValueTo and BindTo need a component property id and are skipped
                    // without one; any other type is run as a plain Action.
                    switch (ActionType.getType(actionTypeId))
                    {
                        case AssignValueTo:
                            if (componentPropertyId != null)
                            {
                                // Assigned values are addressed through the framework attribute
                                // entity, with the property id as element id.
                                Entity entity = EntityType.FrameworkAttribute.getEntity();
                                action = new ActionAssignValue(componentPropertyId, entity, actionTypeId);
                                isValid = true;
                            }
                            break;
                        case BindTo:
                            if (componentPropertyId != null)
                            {
                                action = new ActionBindValue(actionTypeId, componentPropertyId);
                                isValid = true;
                            }
                            break;
                        default:
                            isValid = true;
                            action = new Action(actionTypeId);
                            break;
                    }
                    if (isValid)
                    {
                        // The target is looked up by its original id inside the source's
                        // container. If it is not found, nothing runs and the container is not
                        // closed.
                        Component target = (Component) source.getContainer().getOriginalComponent(originalComponentId);

                        if (target != null)
                        {
                            //zastanawiamy się co wysłać jako dane statyczne
                            CollectingDataRelation collectingDataRelation = target.getCollectingDataRelation(null, action);
                            // The target's data relation for this action decides which data goes
                            // along with it. When there is none, an empty relation is used;
                            // otherwise the result of createCopy receives the added static data,
                            // and the relation the target returned is not changed directly.
                            if (collectingDataRelation == null)
                            {
                                collectingDataRelation = new CollectingDataRelation();
                            }
                            else
                            {
                                collectingDataRelation = collectingDataRelation.createCopy();
                            }

                            //Dodanie danych polegających na przesłaniu w kontenerze bazowym wartości dla klucza 'ActionValue'
                            String actionValue = info.getActionValue();
                            // The info's ActionValue text is added as static data under the
                            // DefaultContainerAction entity, so the target receives it together
                            // with the rest of the action's data.
                            if (actionValue != null)
                            {
                                EntityData data = new EntityData();
                                data.setValue(EntityType.DefaultContainerAction.getEntity(), "ActionValue", actionValue);
                                collectingDataRelation.addStaticData(data);
                            }

                            // The relation runs from source to target with id -1, and
                            // instantExecuteAction runs it on the target directly.
                            ObservationRelation observationRelation = new ObservationRelation(-1, target, source, action, collectingDataRelation, null);
                            target.instantExecuteAction(observationRelation);

                            // The activity is finished only when the info both asks for closing
                            // and allows it, and only after the target has run the action.
                            if (info.getCloseContainer() && info.canCloseContainer())
                            {
                                IActivity activity = (IActivity) source.getContext();
                                activity.finish();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public EntityData getData(DataRequestList dataRequestList) throws Exception
    {
        // Data requests are gathered by DataRequestCollector, with this mediator passed as the
        // source.
        return DataRequestCollector.collectData(this, dataRequestList);
    }

    /**
     * Returns the rows that serve as the control's data source: the rows placed there during a
     * server rule check if there are any, otherwise the control's current selection. Returns null
     * when the control does not implement IColumnsComponent, and in debug builds also logs an
     * error when a control is set.
     */
    public Iterator<DataRow> getDataSourceIterator()
    {
        Iterator<DataRow> result = null;
        if (_control instanceof IColumnsComponent)
        {
            if (!_selectedDataRowList.isEmpty())
            {
                result = _selectedDataRowList.iterator();
            }
            else
            {
                IColumnsComponent control = (IColumnsComponent) _control;

                result = control.getSelectedItems().iterator();
            }
        }
        else if (_control != null && Debug.isDebug())
        {
            Logger.logMessage(Logger.LogType.Error, "Kontrolka nie implementuje IColumnsComponent!!");
        }
        return result;
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value) throws LibraryException
    {
        super.setObject(value);

        this._control = (IControl) value;

        if (this._control == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("acf6d064-eacf-4452-a041-cc6b07b57f69", "Kontrolka musi być typu IControl.", ContextType.Error));
        }
    }

    /**
     * Local rule sets decide first, with true as default. Server rules run only when the local
     * rules allow visibility, so no repository query is made for a control its rules already hide.
     */
    @Override
    public boolean getVisibility(Object context) throws Exception
    {
        Integer visibleRuleSetId = getComponent().getVisibleRuleSetId();

        boolean isVisible = RulesManager.getInstance().calculateFromRule(visibleRuleSetId, true, context);
        if (isVisible)
        {
            isVisible = isVisibleFromServerRules();
        }

        return isVisible;
    }

    @Override
    public void parentActive(boolean value) throws Exception
    {
        // Nothing happens before a control is attached. The default container action runs only for
        // the component that represents the container itself, so other components becoming active
        // do not trigger it.
        if (this._control != null)
        {
            componentActive(value);

            if (getComponent().getContainer().getContainerComponent() == getComponent())
            {
                executeDefaultContainerAction();
            }
        }
    }

    /**
     * Each pass method tells the component that one refresh action is done, sent as a
     * single-element list holding the action type's value.
     */
    @Override
    public void passRefreshGlobalDataAction() throws Exception
    {
        List<Integer> list = new ArrayList<Integer>();
        list.add(ActionType.RefreshGlobalData.getValue());

        getComponent().onActionsDone(list);
    }

    @Override
    public void passRefreshManagerRefreshAction() throws Exception
    {
        List<Integer> list = new ArrayList<Integer>();
        list.add(ActionType.RefreshManagerRefresh.getValue());

        getComponent().onActionsDone(list);
    }

    @Override
    public void passRefreshSharedDataAction() throws Exception
    {
        List<Integer> list = new ArrayList<Integer>();
        list.add(ActionType.RefreshSharedData.getValue());

        getComponent().onActionsDone(list);
    }

    @Override
    public void passRefreshStaticDataAction() throws Exception
    {
        List<Integer> list = new ArrayList<Integer>();
        list.add(ActionType.RefreshStaticData.getValue());

        getComponent().onActionsDone(list);
    }

    /**
     * Re-evaluates the enabled and required rule sets against the container's context entity; does
     * nothing when there is no component.
     */
    public void refreshRuleValues() throws Exception
    {
        IComponent component = getComponent();
        if (component != null)
        {
            RulesManager rulesManager = RulesManager.getInstance();
            IEntityElement context = component.getContainer().getContextEntity();
            IControl control = (IControl) getObject();
            refreshContentRuleValues(component, rulesManager, context, control);
        }
    }

    /**
     * Applies a generic attribute given as text and returns false for attributes it does not
     * handle. Background values are parsed as integers and get an alpha added by CustomColor. With
     * a null value only VisibilityIfValueGreaterThanZero acts, hiding the control, and the result
     * is true for every attribute.
     */
    public boolean setControlProperty(Attribute attribute, String value)
    {
        boolean handled = true;
        Boolean visibilityValue;
        Integer typedValue;

        if (value != null)
        {
            switch (attribute)
            {
                case Background:
                    typedValue = Integer.parseInt(value);
                    this._control.setBackgroundColor(CustomColor.addAlpha(typedValue));
                    break;
                case Visibility:
                    this._control.setVisible(BooleanTools.getBooleanValue(value));
                    break;
                case Enabled:
                    this._control.setEnabled(BooleanTools.getBooleanValue(value));
                    break;
                // Invisible is the negation of Visibility: a true value hides the control.
                case Invisible:
                    visibilityValue = BooleanTools.getBooleanValue(value);
                    this._control.setVisible(!visibilityValue.booleanValue());
                    break;
                // Shows the control only for values BooleanTools judges greater than zero; a null
                // value is handled in the else branch, which hides it.
                case VisibilityIfValueGreaterThanZero:
                    this._control.setVisible(BooleanTools.getBooleanValueGreaterThanZero(value));
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        else
        {
            switch (attribute)
            {
                case VisibilityIfValueGreaterThanZero:
                    this._control.setVisible(false);
                    break;
                default:
                    break;
            }
        }

        return handled;
    }

    /**
     * Rejects null properties, then stores them and passes PrintMode's value to setFirstProperty.
     * initialize later sends the stored properties back through this method.
     */
    @Override
    public void setObjectProperties(ComponentObjectProperties properties) throws LibraryException
    {
        if (properties == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("265882ce-98cb-42b1-b685-b985251f933f", "Właściwości obiektu nie mogą być nullem.", ContextType.Error));
        }

        this._properties = properties;

        this._properties.setFirstProperty(Attribute.PrintMode.getValue());
    }

    /**
     * Validates by algorithm only for enabled controls whose component has an algorithm id;
     * disabled controls and components without an id get null, meaning no validation result.
     */
    public PropertyValidation validateComponent(IControl control, String name, Object value) throws Exception
    {
        PropertyValidation result = null;

        if (control.isEnabled())
        {
            Integer validationAlgorithmId = getComponent().getValidationAlgorithmId();
            if (validationAlgorithmId != null)
            {
                PropertyValidation componentValidation = validateComponentWithAlgorithm(control, validationAlgorithmId, name, value);

                if (componentValidation != null)
                {
                    result = componentValidation;
                }
            }
        }

        return result;
    }

    /**
     * Counterpart of validateComponent using the component's validation rule set; returns null for
     * disabled controls or when there is no rule set id.
     */
    public PropertyValidation validateComponentRule(IControl control, String name, Object value) throws Exception
    {
        PropertyValidation result = null;

        if (control.isEnabled())
        {
            Integer validationRuleSetId = getComponent().getValidationRuleSetId();
            if (validationRuleSetId != null)
            {
                result = validateComponentWithRule(control, validationRuleSetId, name, value);
            }
        }

        return result;
    }

    /**
     * Asks the validation handler for a result and attaches the control to it, so the result
     * carries the control. Returns null when the control is disabled or no handler is set.
     */
    public PropertyValidation validateComponentWithAlgorithm(IControl control, Integer validationAlgorithmId, String name, Object value) throws Exception
    {
        PropertyValidation result = null;

        if (control.isEnabled() && this._onComponentValidation != null)
        {
            result = this._onComponentValidation.validateComponent(validationAlgorithmId, name, value);

            if (result != null)
            {
                result.setControl(control);
            }
        }

        return result;
    }

    /**
     * Rule-set counterpart of validateComponentWithAlgorithm, with the same enabled and handler
     * checks.
     */
    public PropertyValidation validateComponentWithRule(IControl control, Integer validationRuleId, String name, Object value) throws Exception
    {
        PropertyValidation result = null;

        if (control.isEnabled() && this._onComponentValidation != null)
        {
            result = this._onComponentValidation.validateComponentRule(validationRuleId, name, value);

            if (result != null)
            {
                result.setControl(control);
            }
        }

        return result;
    }
    //endregion    ----    public

    //region    ----    protected

    protected void assignValue(ActionAssignValue action, EntityData data) throws Exception
    {
        // The first data value becomes the property text. Dates go through DateFormatter's
        // date-time format and other values through toString, while missing data or a null value
        // passes null on to setObjectProperty.
        String value = null;
        if (data != null)
        {
            Object dataValue = data.getFirstDataValue();
            if (dataValue != null)
            {
                if (dataValue instanceof Date)
                {
                    Date dateValue = (Date) dataValue;
                    value = DateFormatter.getInstance().formatDateTime(dateValue);
                }
                else
                {
                    value = dataValue.toString();
                }
            }
        }
        setObjectProperty(action.getElementId(), value);
    }

    protected void bindValue(ActionBindValue action, EntityData data) throws Exception
    {
        // Binds a property of the first element of the field's entity in the data to the control
        // attribute named by the action's element id, with the entity field mapping as the source
        // property name. If there is no such element, or the control lacks IBindingSupport, no
        // binding is added.
        EntityField field = action.getEntityField();
        Entity entity = field.getEntity();
        IEntityElement element = data.getFirstElement(entity);

        String sourcePropertyName = field.getEntityFieldMapping();

        if (element != null && _control instanceof IBindingSupport)
        {
            IBindingSupport control = (IBindingSupport) _control;
            Attribute attribute = Attribute.getType(action.getElementId());
            // The attribute's string form serves as the control property name in the binding.
            String propertyName = attribute.toString();
            Binding binding = new Binding(element, control, sourcePropertyName, propertyName);

            control.addBinding(binding);
        }
    }

    /**
     * The shorter overloads pass null for the arguments they do not take.
     */
    protected IDataSource createDataSource()
    {
        return createDataSource(null, null, null);
    }

    protected IDataSource createDataSource(Integer componentColumnLayoutDefinitionId)
    {
        return createDataSource(componentColumnLayoutDefinitionId, null, null);
    }

    protected IDataSource createDataSource(List<SortSpecification> sortSpecification)
    {
        return createDataSource(null, sortSpecification, null);
    }

    protected IDataSource createDataSource(Integer componentColumnLayoutDefinitionId, List<SortSpecification> sortSpecification, List<FilterSpecification> filterSpecification)
    {
        DataSource result = null;
        IComponent component = getComponent();
        RepositoryInfo repositoryInfo = component.getRepositoryInfo();

        // Without repository info, or without a repository id in it, there is nothing to query,
        // and null is returned.
        if (repositoryInfo != null && repositoryInfo.getRepositoryId() != null)
        {
            Integer repositoryId = repositoryInfo.getRepositoryId();
            List<String> primaryKeys = repositoryInfo.getPrimaryKeys();
            int sourceId = component.getComponentId();
            RepositoryIdentity identity = new RepositoryIdentity(repositoryId);

            // The data source is tied to the repository id, this component's id as source id, the
            // primary keys and the given column layout definition, and gets its data through the
            // DataSourceProvider instance. Sort and filter specifications are set only when they
            // are non-null.
            result = new DataSource(identity, sourceId, DataSourceProvider.getInstance(), primaryKeys, componentColumnLayoutDefinitionId);
            if (sortSpecification != null)
            {
                result.setSortSpecification(sortSpecification);
            }
            if (filterSpecification != null)
            {
                result.setFilterSpecification(filterSpecification);
            }
        }

        return result;
    }

    protected void doAutoBinding(IEntityElement element, String sourcePropertyName, String propertyName) throws Exception
    {
    }

    /**
     * Handles the common action types and returns false only for types it does not know, which
     * doAction then handles itself. Validate is accepted without doing anything.
     */
    protected boolean doCommonAction(Action action, EntityData actionData) throws Exception
    {
        boolean result = true;

        switch (ActionType.getType(action.getActionTypeId()))
        {
            case AssignValueTo:
                assignValue((ActionAssignValue) action, actionData);
                break;
            case BindTo:
                bindValue((ActionBindValue) action, actionData);
                break;
            case OnEnabled:
                changeEnabledState(true);
                break;
            case OnDisabled:
                changeEnabledState(false);
                break;
            case Show:
                changeVisibilityState(VisibilityChangeState.Show);
                break;
            case Hide:
                changeVisibilityState(VisibilityChangeState.Hide);
                break;
            case ShowHide:
                changeVisibilityState(VisibilityChangeState.Reverse);
                break;
            case RefreshStaticData:
                refreshStaticData(actionData);
                break;
            case RefreshGlobalData:
                this.getComponent().setGlobalComponentData(actionData);
                break;
            case RefreshSharedData:
                refreshSharedData(actionData);
                break;
            case ReloadStaticData:
                this.getComponent().reloadStaticData(actionData);
                break;
            case AutoBinding:
                // Auto binding uses the first entity of the action data.
                IComponent component = getComponent();
                IEntityElement entity = actionData.getFirstEntity();
                handleAutoBinding(component, entity);
                break;
            case RefreshRuleValues:
                refreshRuleValues();
                break;
            // The data is added to the container component's static data, and then this component
            // reports AddDataToStaticData as done.
            case AddDataToStaticData:
                addDataToStaticData(actionData);
                passActionToComponent(ObservableActionType.AddDataToStaticData);
                break;
            case Validate:
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Finds the action's first command that opens a window or a business window and builds that
     * command's container inside a dialog. It returns the container together with the conditions
     * registered for that command. Returns null only when there is no component; otherwise it
     * returns a pair whose members are null when no such command exists or the command has no
     * container id.
     */
    @Nullable
    protected Pair<IContainer, List<EntityFieldCommandCondition>> getContainerAndConditionsForAction(int commandActionTypeId, EntityData data) throws Exception
    {
        IContainer container = null;
        List<EntityFieldCommandCondition> conditions = null;

        IComponent container_component = this.getComponent();

        if (container_component == null)
        {
            return null;
        }

        ComponentActionCommandInfo componentActionCommandInfo = container_component.getActionsCommands().get(commandActionTypeId);
        List<BigInteger> commandList = componentActionCommandInfo.getCommandList();
        if (!commandList.isEmpty())
        {
            ICommand command = null;

            int size = commandList.size();
            // The loop stops at the first matching command because the loop condition checks
            // command == null.
            for (int i = 0; command == null && i < size; i++)
            {
                ICommand c = container_component.getCommand(commandList.get(i));
                if (c.getCommandTypeId() == CommandType.OpenWindow.getValue() || c.getCommandTypeId() == CommandType.OpenBusinessWindow.getValue())
                {
                    command = c;
                }
            }
            if (command != null)
            {
                Integer containerBaseId = command.getContainerId();
                if (containerBaseId != null)
                {
                    int containerBaseViewId = command.getContainerBaseViewId();
                    Dialog dialogWindow = new Dialog(this._control.getContext(), false, false, false, false);
                    // The dialog and the data are handed to the window manager; only the second
                    // member of the returned pair, the container, is kept.
                    Pair<IControlContainer, IContainer> pair = ContainerWindowManager
                            .getInstance()
                            .getContainer(containerBaseId, 0, (IActivity) this._activity, dialogWindow, data,
                                          containerBaseViewId, null);

                    container = pair.second;

                    Map<BigInteger, List<EntityFieldCommandCondition>> actionsCommandsConditions = componentActionCommandInfo
                            .getCommandsConditions();

                    // Conditions are looked up by the command's component action command id, not
                    // by its position in the command list.
                    conditions = actionsCommandsConditions.get(command.getComponentActionCommandId());
                }
            }
        }

        return new Pair<>(container, conditions);
    }

    protected void handleAutoBinding(IComponent component, IEntityElement entity) throws Exception
    {
        ComponentAutoBinding.doAutoBinding(this, component, entity);
    }

    /**
     * Attaches the callbacks before rule values and properties are applied. Enabled and visible
     * changes of the control are reported to the component as OnEnabled or OnDisabled and Show or
     * Hide, and server rule checks go to checkCanHandleAction. After that, rule values are
     * refreshed, the stored properties are passed through setObjectProperties and
     * initializeObjectProperties runs. Without a control, nothing happens.
     */
    protected void initialize() throws Exception
    {
        if (this._control != null)
        {
            this._control.setOnEnabledChanged(new IControl.OnEnabledChanged()
            {
                @Override
                public void enabledChanged(boolean value) throws Exception
                {
                    ObservableActionType action;

                    if (value)
                    {
                        action = ObservableActionType.OnEnabled;
                    }
                    else
                    {
                        action = ObservableActionType.OnDisabled;
                    }

                    passActionToComponent(action);
                }
            });

            this._control.setOnVisibleChanged(new IControl.OnVisibleChanged()
            {
                @Override
                public void visibleChanged(boolean value) throws Exception
                {
                    ObservableActionType action;

                    if (value)
                    {
                        action = ObservableActionType.Show;
                    }
                    else
                    {
                        action = ObservableActionType.Hide;
                    }

                    passActionToComponent(action);
                }
            });

            this._control.setOnServerRuleCheck(new OnServerRuleCheck()
            {
                @Override
                public boolean canHandleAction(@NonNull Integer componentPresentationTypeId, @NonNull RuleActionType ruleActionType, @Nullable IDataRow dataRow)
                {
                    return checkCanHandleAction(componentPresentationTypeId, ruleActionType, dataRow);
                }
            });

            refreshRuleValues();
            setObjectProperties(this._properties);
            initializeObjectProperties();
        }
    }

    /**
     * The component receives the action as a single-element list holding its type value.
     */
    protected void passActionToComponent(ObservableActionType action) throws Exception
    {
        List<Integer> list = new ArrayList<Integer>();
        list.add(action.getValue());

        getComponent().onActionsDone(list);
    }

    protected void refreshStaticData(EntityData data) throws Exception
    {
        getComponent().setStaticComponentData(data);
    }

    /**
     * Controls that implement IMargin get the margin through setMargin plus plain layout
     * parameters. Other views ignore the margin: when either dimension is MATCH_PARENT they get
     * LinearLayout parameters with weight 1, otherwise plain ones.
     */
    protected void setControlLayout(View control, int width, int height, OffsetValue margin)
    {
        if (control instanceof IMargin)
        {
            IMargin controlWithMargin = (IMargin) control;
            controlWithMargin.setMargin(margin);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
            control.setLayoutParams(params);
        }
        else
        {
            boolean matchParent = width == ViewGroup.LayoutParams.MATCH_PARENT || height == ViewGroup.LayoutParams.MATCH_PARENT;
            if (matchParent)
            {
                float weight = 1;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
                control.setLayoutParams(params);
            }
            else
            {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                control.setLayoutParams(params);
            }
        }
    }

    /**
     * Padding is applied only when OffsetValue reports it as set, so an unset value keeps the
     * view's current padding.
     */
    protected void setControlPadding(View control, OffsetValue padding)
    {
        if (padding.isNotNull())
        {
            control.setPadding(padding.getLeft(), padding.getTop(), padding.getRight(), padding.getBottom());
        }
    }

    /**
     * Applies layout data to the control and adds the control to the container. Width and height
     * are converted to pixels and then scaled, except Millimeter units, which stay unscaled;
     * padding and margin are scaled unless in print mode. In dialog mode the padding goes to the
     * parent RelativeLayout, which is looked up after addControl has placed the control.
     */
    protected void setLayoutProperties(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        Integer parentComponentId = layoutData.getParentId();
        this.setParentComponentId(parentComponentId);

        Unit minHeight = layoutData.getMinHeight();
        if (minHeight != null)
        {
            this._control.setMinHeight(minHeight);
        }

        Unit minWidth = layoutData.getMinWidth();
        if (minWidth != null)
        {
            this._control.setMinWidth(minWidth);
        }

        Unit widthUnit = layoutData.getWidth();
        Unit heightUnit = layoutData.getHeight();
        OffsetValue padding;
        OffsetValue margin;

        // Example: a width in Millimeter is converted by calculateLength and used as is, while a
        // width in any other unit is converted and then passed through scalePixelLength.
        boolean scaleWidth = widthUnit.getUnitType() != UnitType.Millimeter;
        boolean scaleHeight = heightUnit.getUnitType() != UnitType.Millimeter;

        int widthInPx = DisplayMeasure.getInstance().calculateLength(widthUnit, 0);
        int heightInPx = DisplayMeasure.getInstance().calculateLength(heightUnit, 0);
        int width = scaleWidth ? DisplayMeasure.getInstance().scalePixelLength(widthInPx) : widthInPx;
        int height = scaleHeight ? DisplayMeasure.getInstance().scalePixelLength(heightInPx) : heightInPx;

        // Print mode turns off scaling of padding and margin, so the values from the layout data
        // are used as given.
        boolean scalePadding = !DisplayMeasure.getInstance().isPrintMode();
        if (scalePadding)
        {
            padding = DisplayMeasure.getInstance().scalePixelOffset(layoutData.getPadding());
        }
        else
        {
            padding = layoutData.getPadding();
        }

        if (scalePadding)
        {
            margin = DisplayMeasure.getInstance().scalePixelOffset(layoutData.getMargin());
        }
        else
        {
            margin = layoutData.getMargin();
        }

        boolean dialogMode = false;
        // Dialog mode is read only when a container is given and the control supports extensions;
        // otherwise it stays false.
        if (controlContainer != null && this._control instanceof IControlExtensionSupport)
        {
            dialogMode = ((IControlExtensionSupport) this._control).isDialogMode();
        }

        // Only controls that are Android views get layout parameters and padding here.
        if (this._control instanceof android.view.View)
        {
            View control = (View) this._control;
            this.setControlLayout(control, width, height, margin);

            if (!dialogMode)
            {
                this.setControlPadding(control, padding);
            }
        }

        if (controlContainer != null)
        {
            controlContainer.addControl(this._control, layoutData.getControlLayoutInfo());
        }

        // The parent is checked after addControl, so the control's place in the container is
        // already set.
        if (dialogMode && ((View) this._control).getParent() instanceof RelativeLayout)
        {
            RelativeLayout control = (RelativeLayout) ((View) this._control).getParent();
            this.setControlPadding(control, padding);
        }
    }

    /**
     * Applies text attributes to a TextView control; any other control raises a LibraryException
     * before the value is examined. Returns false for attributes this method does not handle, and
     * true when the value is null.
     */
    protected boolean setTextControlProperty(Attribute attribute, String value) throws Exception
    {
        boolean handled = true;
        float floatValue;
        Integer intValue;
        int selectedGravity;
        int selected;

        if (!(this._control instanceof TextView))
        {
            throw new LibraryException(Dictionary.getInstance().translate("14ddce25-5fc0-48fb-956e-4a6a65beeabd", "Nie można zastosować właściwości tekstowych na kontrolce nie tekstowej.", ContextType.Error));
        }

        TextView control = (TextView) this._control;

        if (value != null)
        {
            switch (attribute)
            {
                case TextSize:
                    // Font sizes from the data are scaled by DisplayMeasure and then set through
                    // setTextSize(float), which takes scaled pixels.
                    floatValue = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
                    control.setTextSize(floatValue);
                    break;
                // Replaces only the horizontal part of the gravity: the vertical bits are kept and
                // the parsed value is ORed in. For example, a current gravity of
                // CENTER_VERTICAL|LEFT (0x13) with value "5" gives 0x10 | 0x05 = 0x15, which is
                // CENTER_VERTICAL|RIGHT.
                case HorizontalGravity:
                    selectedGravity = control.getGravity();
                    selected = selectedGravity & Gravity.VERTICAL_GRAVITY_MASK;
                    selected |= Integer.parseInt(value);
                    control.setGravity(selected);
                    break;
                // Mirror of the horizontal case: the horizontal bits are kept and the parsed
                // vertical value is ORed in.
                case VerticalGravity:
                    selectedGravity = control.getGravity();
                    selected = selectedGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                    selected |= Integer.parseInt(value);
                    control.setGravity(selected);
                    break;
                case TextColor:
                    intValue = Integer.parseInt(value);
                    control.setTextColor(CustomColor.addAlpha(intValue));
                    break;
                case TextValue:
                    // Labels take the text through setTextValue, and other text views through
                    // setText.
                    if (control instanceof Label)
                    {
                        Label label=(Label)control;
                        label.setTextValue(value);
                    }
                    else
                    {
                        control.setText(value);
                    }
                    break;
                case TextStyle:
                    intValue = Integer.parseInt(value);
                    // The parsed number selects a typeface from FontManager.
                    control.setTypeface(FontManager.getInstance().getFont(intValue));
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
    //endregion    ----    protected

    //region    ----    package local

    boolean hasControl()
    {
        return _control != null;
    }
    //endregion    ----    package local

    //region    ----    private

    private void addDataToStaticData(EntityData actionData) throws Exception
    {
        getComponent().getContainer().getContainerComponent().setStaticComponentData(actionData, false);
    }

    private void changeEnabledState(boolean enabled)
    {
        _control.setEnabled(enabled);
    }

    /**
     * Reverse toggles the control's current visibility. Any other state hides the control, because
     * state starts as false.
     */
    private void changeVisibilityState(VisibilityChangeState stateToChange)
    {
        boolean state = false;

        switch (stateToChange)
        {
            case Show:
                state = true;
                break;
            case Hide:
                state = false;
                break;
            case Reverse:
                if (!_control.isVisible())
                {
                    state = true;
                }
                else
                {
                    state = false;
                }
                break;
            default:
                break;
        }

        _control.setVisible(state);
    }

    /**
     * Runs the server rules registered for the presentation type and rule action type in order,
     * stopping at the first rule whose result list is not empty. Returns true when there are no
     * rules or every rule returned an empty list. A blocked check shows a non-cancelable message
     * built by the failing rule, but only when the action type allows messages and no data row was
     * given. An exception while processing rules leaves the result true, and one while showing the
     * message leaves it false.
     */
    private boolean checkCanHandleAction(@NonNull Integer componentPresentationTypeId, @NonNull RuleActionType ruleActionType, @Nullable IDataRow dataRow)
    {
        boolean result = true;

        try
        {
            IComponent component = this.getComponent();
            IContainer container = component.getContainer();

            List<Pair<String, String>> ruleResult = null;
            ComponentRuleServer rule = null;
            ComponentRuleServerCollection componentRuleServerCollection = component.getComponentRuleServerCollection();
            List<ComponentRuleServer> rules = componentRuleServerCollection.getComponentRuleServer(componentPresentationTypeId, ruleActionType);

            if (rules != null && !rules.isEmpty())
            {
                Iterator<ComponentRuleServer> iterator = rules.iterator();
                // The result also guards the loop, so after a failure rule and ruleResult still
                // refer to the failing rule when the message is built.
                while (result && iterator.hasNext())
                {
                    rule = iterator.next();
                    ruleResult = processServerRule(rule, container, dataRow);
                    if (ruleResult == null || ruleResult.isEmpty())
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                }

                if (!result && ruleActionType.canShowMessage() &&  dataRow == null)
                {
                    MessageDialog dialog = new MessageDialog();
                    String message = rule.createMessage(ruleResult);
                    dialog.createDialog(component.getContext(), ERROR_TITLE, message);
                    dialog.setActionButtonText(OK_TITLE);
                    dialog.setCancelable(false);
                    dialog.setCancelButtonVisible(false);
                    dialog.showDialog();
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        return result;

    }

    /**
     * Always throws: a translated user message together with a technical text naming the
     * repository id, wrapping the original exception.
     */
    private void doException(RepositoryIdentity identity, Exception exception) throws LibraryException
    {
        final int id = identity.getId();
        throw new LibraryException(Dictionary.getInstance().translate("5bdcdf81-5e63-46eb-8d1b-3291f8d11fc4", "Operacja nieudana. Skontaktuj się z Administratorem.", ContextType.Error),
                                   "Nie powiodło się wywołanie repozytorium RepositoryId=" + id + " dla wtyczki dla akcji komponentu", exception);
    }

    /**
     * Runs the rule's repository query with the collected static data inside a transaction and
     * turns its first result into (column name, text) pairs. A status above zero, or no result at
     * all, gives an empty list, which lets the rule pass. With status zero or below, every column
     * after the first becomes a pair. When the status is the only column, one pair of empty
     * strings is added, so the list is still non-empty and the rule blocks.
     */
    private List<Pair<String, String>> executeRepository(RepositoryIdentity identity, EntityData staticData) throws Exception
    {
        List<Pair<String, String>> result = new ArrayList<>();
        // The query is looked up by repository id from the repository query provider and bound to
        // the static data as a single query.
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

        DbExecuteSingleQuery executeSingleQuery = repositoryQuery.asSingleQuery(staticData);

        DbManager manager = DataBaseManager.getInstance().getDbManager();

        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = null;
        try
        {
            dbConnector.beginTransaction();

            reader = dbConnector.executeReader(executeSingleQuery);

            if (reader.nextResult())
            {
                int statusIdx = reader.getOrdinal("__Status");
                int status = reader.getInt32(statusIdx);

                if (status <= 0)
                {
                    int columnCount = reader.fieldCount();
                    if (columnCount == 1)
                    {
                        //brak wyników
                        Pair<String, String> pair = new Pair<String, String>("", "");//musi pozostać puste
                        result.add(pair);
                    }

                    //pierwszy element ma indeks równy 1
                    for (int i = 1; i < columnCount; i++)
                    {
                        String mapping = reader.getName(i);
                        String text = reader.getNString(i);

                        Pair<String, String> pair = new Pair<String, String>(mapping, text);
                        result.add(pair);
                    }
                }
            }

            // The reader is closed and cleared before commit, so the catch block does not close it
            // a second time if the commit fails.
            reader.close();
            reader = null;

            dbConnector.commitTransaction();
        }
        catch (Exception ex)
        {
            // On failure the open reader is closed, the transaction is rolled back and the error
            // is rethrown through doException.
            if (reader != null)
            {
                reader.close();
            }
            dbConnector.rollbackTransaction();
            doException(identity, ex);
        }

        return result;
    }

    /**
     * Checks the Visibility server rules with presentation type -1 and no data row, so a message
     * may appear when a rule hides the control and the action type allows messages.
     */
    private boolean isVisibleFromServerRules()
    {
        boolean result = checkCanHandleAction(-1, RuleActionType.Visibility, null);
        return result;
    }

    /**
     * The given row sits in _selectedDataRowList while the rule's data is collected, so
     * getDataSourceIterator returns that row during collection. The list is emptied afterwards,
     * including when collection or the query fails.
     */
    private List<Pair<String, String>> processServerRule(ComponentRuleServer ruleServer, IContainer container, @Nullable IDataRow dataRow) throws Exception
    {
        List<Pair<String, String>> repositoryResult;
        try
        {
            if (dataRow != null)
            {
                _selectedDataRowList.add((DataRow) dataRow);
            }
            EntityData staticData = container.getData(ruleServer.getCollectingDataRelation(), null);
            RepositoryIdentity repositoryIdentity = new RepositoryIdentity(ruleServer.getRepositoryId(), false);
            repositoryResult = executeRepository(repositoryIdentity, staticData);
            _selectedDataRowList.clear();
        }
        finally
        {
            _selectedDataRowList.clear();//lista zawsze powinna być wyczyszczona po, nawet jesli wystapił błąd
        }

        return repositoryResult;

    }

    /**
     * The enabled rule set uses the control's current state as its default, and setHardEnabled is
     * called only when such a rule set exists. The required rule set is evaluated only for enabled
     * controls that support extensions, with the current required flag as default; a disabled
     * control keeps its required flag unchanged.
     */
    private void refreshContentRuleValues(IComponent component, RulesManager rulesManager, IEntityElement context, IControl control) throws Exception
    {
        Integer enabledRuleSetId = component.getEnabledRuleSetId();
        boolean isEnabled = control.isEnabled();

        if (enabledRuleSetId != null)
        {
            isEnabled = rulesManager.calculateFromRule(enabledRuleSetId, isEnabled, context);

            control.setHardEnabled(isEnabled);
        }

        boolean isExtensionControl = control instanceof IControlExtensionSupport;
        if (isEnabled && isExtensionControl)
        {
            IControlExtensionSupport extensionControl = (IControlExtensionSupport) control;

            Integer requiredRuleSetId = component.getRequiredRuleSetId();

            if (requiredRuleSetId != null)
            {
                boolean requiredDefaultValue = extensionControl.isRequired();
                boolean isRequired = rulesManager.calculateFromRule(requiredRuleSetId, requiredDefaultValue, context);
                extensionControl.setHardRequired(isRequired);
            }
        }
    }

    private void refreshSharedData(EntityData data) throws Exception
    {
        getComponent().setSharedComponentData(data);
    }

    /**
     * Writes value into the property destProperty of ob through reflection, and only when
     * objectsEqual says it differs from the getter's current value. The setter's parameter class
     * is the class of the current value, or of the new value when the current value is null. For
     * example, a current Integer 3 and a new Integer 5 lead to a call of setX(Integer), and the
     * parameter class must match exactly.
     */
    private void setAlgorithmValue(Object ob, Object value, String destProperty) throws Exception
    {
        Method getMethod = findGetMethod(ob, destProperty);

        Object currentValue = getMethod.invoke(ob);

        boolean bothEquals = objectsEqual(currentValue, value);

        if (!bothEquals)
        {
            Class<?> resultClass;
            if (currentValue != null)
            {
                resultClass = currentValue.getClass();
            }
            else
            {
                resultClass = value.getClass();
            }

            Method setMethod = findSetMethod(ob, destProperty, resultClass);

            setMethod.invoke(ob, value);
        }
    }
    //endregion    ----    private
}
