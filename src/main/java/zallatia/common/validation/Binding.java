/*
 * Keeps one property of a data object and one property of a control in step, finding getters and
 * setters by reflection from the property names. The constructor subscribes to both sides'
 * PropertyChangeHandler when they implement INotifyPropertyChange. It then copies the initial
 * value: object to control, or control to object when the object's value is null. For an
 * IValidationSupport object it also applies ReadOnly, Required, Visible and TextColor behaviors to
 * the control. Later, propertyChange copies changed values across, update reapplies behaviors, and
 * clearBinding detaches the subscriptions.
 */
package zallatia.common.validation;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.RoundUtils;
import zallatia.common.SqlDateFormatter;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Binding implements PropertyChangeListener, Observer {


    private final IControl _control;

    //destination property
    private final String _controlPropertyName;

    /**
     * Setters are cached per argument class because findSetMethod needs an exact parameter type,
     * so one property can get a separate entry for each runtime value class seen.
     */
    private Map<Class<?>, Method> _controlSetter = new LinkedHashMap<Class<?>, Method>();
    /**
     * Resolved on first use and then reused, since the property name never changes.
     */
    private Method _controlGetter;

    private final Object _object;
    //source property

    private final String _objectPropertyName;
    private Map<Class<?>, Method> _objectSetter = new LinkedHashMap<Class<?>, Method>();
    private Method _objectGetter;

    /**
     * Every assignment to this field sits inside a check on _validatedObject, so it stays null
     * when the object does not support validation.
     */
    private PropertyValidation _propertyValidationInfo;
    /**
     * Set only in initializeBinding, and only when the object implements IValidationSupport.
     */
    private IValidationSupport _validatedObject;

    private static final String GetterPrefix = "get";
    private static final String SetterPrefix = "set";

    /**
     * While false, propertyChange ignores events; it starts true.
     */
    private boolean _enabled;


    public Binding(Object object, IControl control, String sourcePropertyName, String destinyPropertyName)
            throws Exception {

        this._object = object;
        this._control = control;

        this._objectPropertyName = sourcePropertyName;
        this._controlPropertyName = destinyPropertyName;

        this._enabled = true;

        // Dodajemy kontrolkę z wiązaniem do formularza
        Context context = _control.getContext();
        // The control is registered only when its context is an IActivity, and it must then
        // implement IBindingSupport or the cast throws ClassCastException.
        if (context != null && context instanceof IActivity) {
            IActivity activity = (IActivity) context;
            activity.addBindingSupportControl((IBindingSupport) _control);
        }

        // On failure, clearBinding removes any listeners initializeBinding had already attached
        // before the exception is rethrown to the caller.
        try {
            initializeBinding();
        } catch (Exception e) {
            clearBinding();
            throw e;
        }
    }


    /**
     * Converts only the pairs listed below; an unlisted pair yields null, as with Boolean to
     * BigDecimal or Date to Integer. A value whose class already equals the target is returned as
     * is. A String with an unlisted target, or a source of any other type, is returned unchanged.
     * Parse failures such as Integer.valueOf("abc") throw to the caller.
     */
    public static Object convertValue(Object calculatedValue, Class<?> targetType)
            throws Exception {

        Object converted = null;

        if (calculatedValue == null) {
            converted = null;
        } else {
            Class<?> valueClass = calculatedValue.getClass();

            if (valueClass.equals(targetType)) {
                converted = calculatedValue;

            } else if (calculatedValue instanceof BigDecimal) {
                BigDecimal value = ((BigDecimal) calculatedValue);

                if (targetType.equals(Float.class)) {
                    converted = value.floatValue();
                } else if (targetType.equals(Double.class)) {
                    converted = value.doubleValue();
                } else if (targetType.equals(Integer.class)) {
                    // A null result from roundIntQuantity gives null instead of failing on
                    // intValue.
                    BigDecimal tmp = RoundUtils.roundIntQuantity(value);
                    converted = tmp == null ? null : tmp.intValue();
                } else if (targetType.equals(String.class)) {
                    converted = value.toString();
                } else if (targetType.equals(Boolean.class)) {
                    // compareTo ignores scale, so 1.00 gives true, while 2 or 0.5 give false.
                    converted = value.compareTo(BigDecimal.ONE) == 0 ? true : false;
                }

            } else if (calculatedValue instanceof Boolean) {

                Boolean value = ((Boolean) calculatedValue);

                if (targetType.equals(Float.class)) {
                    converted = value ? 1.0f : 0.0f;
                } else if (targetType.equals(Double.class)) {
                    converted = value ? 1.0d : 0.0d;
                } else if (targetType.equals(Integer.class)) {
                    converted = value ? 1 : 0;
                } else if (targetType.equals(String.class)) {
                    converted = value.toString();
                }
            } else if (calculatedValue instanceof Integer) {

                Integer value = ((Integer) calculatedValue);

                if (targetType.equals(Float.class)) {
                    converted = value.floatValue();
                } else if (targetType.equals(Double.class)) {
                    converted = value.doubleValue();
                } else if (targetType.equals(Integer.class)) {
                    converted = value;
                } else if (targetType.equals(String.class)) {
                    converted = value.toString();
                } else if (targetType.equals(Boolean.class)) {
                    // Only exactly 1 maps to true; 2 or -1 give false.
                    converted = value.equals(1) ? true : false;
                }

            } else if (calculatedValue instanceof String) {
                if (targetType.equals(Date.class)) {
                    String val = (String) calculatedValue;
                    converted = SqlDateFormatter.parse(val);
                } else if (targetType.equals(Integer.class)) {
                    converted = Integer.valueOf((String) calculatedValue);
                } else if (targetType.equals(BigDecimal.class)) {
                    converted = new BigDecimal((String) calculatedValue);
                } else if (targetType.equals(Float.class)) {
                    converted = Float.valueOf((String) calculatedValue);
                } else if (targetType.equals(Double.class)) {
                    converted = Double.valueOf((String) calculatedValue);
                } else if (targetType.equals(Boolean.class)) {
                    // Only the exact strings "0" and "false" give false; "FALSE", "no" or "1" all
                    // give true.
                    converted = Boolean.valueOf((calculatedValue.equals("0") || calculatedValue.equals("false")) ? false : true);
                } else {
                    converted = calculatedValue;
                }
            } else if (calculatedValue instanceof Date) {

                if (targetType.equals(String.class)) {
                    converted = SqlDateFormatter.format(((Date) calculatedValue));
                }

            } else {
                converted = calculatedValue;
            }
        }
        return converted;
    }

    /**
     * The property name is used as written, without changing case, so "Amount" finds getAmount but
     * "amount" looks for getamount. A name starting with "is" is taken as the whole method name,
     * so "isActive" finds isActive(). Class.getMethod finds only public methods, including
     * inherited ones, and throws NoSuchMethodException when none matches.
     */
    public static Method findGetMethod(Object object, String propertyName)
            throws SecurityException, NoSuchMethodException {

        StringBuilder builder = new StringBuilder();

        if (!propertyName.startsWith("is"))
            builder.append(Binding.GetterPrefix);

        builder.append(propertyName);

        Method getMethod = object.getClass().getMethod(builder.toString());

        return getMethod;
    }

    public static Method findSetMethod(Object object, String property, Class<?> valueClass)
            throws SecurityException, NoSuchMethodException {

        // The parameter type must match exactly, so a setter taking int is not found for
        // Integer.class. For a name starting with "is", setIsX is tried first and then setX, so
        // "isActive" finds setIsActive or setActive.
        Method setMethod;
        if (property.startsWith("is")) {
            try {
                setMethod = object.getClass().getMethod(Binding.SetterPrefix + "Is" + property.substring(2), valueClass);
            } catch (NoSuchMethodException e) {
                setMethod = object.getClass().getMethod(Binding.SetterPrefix + property.substring(2), valueClass);
            }
        } else {
            setMethod = object.getClass().getMethod(Binding.SetterPrefix + property, valueClass);
        }

        return setMethod;
    }

    /**
     * Returns the getter's declared type, so a getter returning int gives int.class, not
     * Integer.class.
     */
    public static Class<?> getFieldType(Object object, String fieldMapping) throws Exception {
        Method getter = Binding.findGetMethod(object, fieldMapping);
        Class<?> valueClass = getter.getReturnType();

        return valueClass;
    }

    /**
     * A null equals only another null. Two values of the same Comparable class are compared with
     * compareTo, so BigDecimal 1.0 and 1.00 count as equal. Other pairs use equals, so Integer 1
     * and Long 1 are not equal.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean objectsEqual(Object a, Object b) {
        boolean result = true;
        if (a == null || b == null) {
            result = a == null && b == null;
        } else {
            if (a instanceof Comparable && a.getClass().equals(b.getClass())) {
                Comparable comparable1 = (Comparable) a;
                Comparable comparable2 = (Comparable) b;
                int compare = comparable1.compareTo(comparable2);

                if (compare != 0) {
                    result = false;
                }
            } else {
                result = a.equals(b);
            }
        }
        return result;
    }

    /**
     * Metoda porównuje dwa obiekty. W przypadku gdy któryś z porównywanych obiektów jest <b>null</b>, zastępuje go podanym jako trzeci parametr
     * @param a <b>Object</b> pierwszy obiekt do porównania
     * @param b <b>Object</b> drugi obiekt do porównania
     * @param defaultValue <b>Object</b> domyślna wartość używana w przypadku gdy któryś o obiektów równa się <b>null</b>
     * @return <b>boolean</b> <b>true</b> gdy obiekty są równe
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean objectsEquals(@Nullable Object a, @Nullable Object b, @NonNull Object defaultValue) {
        // Each null is replaced by defaultValue, so objectsEquals(null, 0, 0) is true; both nulls
        // always compare equal.
        Object aObj = (a == null) ? defaultValue : a;
        Object bObj = (b == null) ? defaultValue : b;

        boolean result;

        if (aObj instanceof Comparable && aObj.getClass().equals(bObj.getClass())) {
            Comparable comparable1 = (Comparable)aObj;
            Comparable comparable2 = (Comparable)bObj;
            int compare = comparable1.compareTo(comparable2);

            result = compare == 0;

        } else {
            result = aObj.equals(bObj);
        }

        return result;
    }

    /**
     * Undoes the three subscriptions made in initializeBinding. Each step checks its type or null
     * first, so this also works after a partly failed initialization.
     */
    public void clearBinding() {
        if (this._validatedObject != null) {
            this._validatedObject.getPropertyBehaviorChangeHandler().deleteObserver(this);
        }


        if (this._object instanceof INotifyPropertyChange) {
            ((INotifyPropertyChange) this._object).getPropertyHandler()
                    .removePropertyChangeListener(
                            this._objectPropertyName, this);
        }

        if (this._control instanceof INotifyPropertyChange) {
            ((INotifyPropertyChange) this._control).getPropertyHandler()
                    .removePropertyChangeListener(
                            this._controlPropertyName, this);
        }
    }

    /**
     * Refetches from the validated object on each call; without one it returns null.
     */
    public PropertyValidation getPropertyValidationInfo()
            throws Exception {
        if (this._validatedObject != null) {
            this._propertyValidationInfo = this._validatedObject.getValidateInfo(this._objectPropertyName);
        }

        return this._propertyValidationInfo;
    }

    /**
     * Reads the source value through the cached getter; reflection exceptions go to the caller.
     */
    public Object getSourceBindedValue()
            throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        Method getMethod = this.getObjectGetterMethod();
        Object result = getMethod.invoke(this._object);

        return result;
    }

    public String getTargetPropertyName() {
        return this._controlPropertyName;
    }

    public IValidationSupport getValidatedObject() {
        return this._validatedObject;
    }

    /**
     * Validation is skipped, giving null, only when the control is disabled, the property is not
     * marked validated, and the control is not required. So a disabled, optional field reports
     * nothing, and any one of the three conditions flipping makes it fetch again.
     */
    public PropertyValidation getValidation() throws Exception {
        if (this._validatedObject != null) {

            boolean isRequired;

            if (this._control instanceof IControlExtensionSupport
                    && ((IControlExtensionSupport) this._control).isRequired()) {
                isRequired = true;
            } else {
                isRequired = false;
            }

            boolean validate;

            if (!this._control.isEnabled()
                    && !this._validatedObject.isPropertyValidated(this._objectPropertyName)
                    && !isRequired) {
                validate = false;
            } else {
                validate = true;
            }

            if (validate) {
                this._propertyValidationInfo = this._validatedObject.getValidateInfo(this._objectPropertyName);
            } else {
                this._propertyValidationInfo = null;
            }
        }

        return this._propertyValidationInfo;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (this._enabled) {
            try {
                Object value = event.getNewValue();

                Object target;
                boolean targetIsObject;
                Method getMethod;

                // The event source is the bean given to the handler's constructor, so the
                // control's PropertyChangeHandler must be built with the control itself. Any other
                // source is treated as a change from the object side.
                if (event.getSource().equals(this._control)) {
                    target = this._object;
                    targetIsObject = true;
                    getMethod = this.getObjectGetterMethod();
                } else {
                    // On changes coming from the object, the validation info is refreshed before
                    // the value is written to the control.
                    this.setPropertyValidationInfo();

                    target = this._control;
                    targetIsObject = false;
                    getMethod = this.getControlGetterMethod();
                }

                Object currentValue = getMethod.invoke(target);

                // Comparing with the target's current value stops the echo: when the write fires
                // the target's own change event back, the values match and nothing is written
                // again.
                boolean bothEquals = Binding.objectsEqual(currentValue, value);

                if (!bothEquals) {
                    Class<?> resultClass;
                    // The setter is chosen by the current value's class, or the new value's class
                    // when current is null. When both are null, objectsEqual returns true, so the
                    // getClass call is never reached with null.
                    if (currentValue != null) {
                        resultClass = currentValue.getClass();
                    } else {
                        resultClass = value.getClass();
                    }

                    Method method = targetIsObject ? this.getObjectSetter(resultClass)
                            : this.getControlSetter(resultClass);

                    // Off the main thread the write is dropped, not deferred, so the target keeps
                    // its old value.
                    if (!this.isRunAsyncTask()) {
                        method.invoke(target, value);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including a missing setter, goes to ExceptionHandler instead of the
                // code that fired the event.
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /**
     * Disabling keeps the listeners attached; events that arrive meanwhile are lost, not replayed.
     */
    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    /**
     * Unlike getValidation, this always refetches, with no enabled or required check.
     */
    public void setPropertyValidationInfo() throws Exception {
        if (this._validatedObject != null) {
            this._propertyValidationInfo = this._validatedObject.getValidateInfo(this._objectPropertyName);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void update(Observable observable, Object object) {
        // Only PropertyBehavior notifications from the validated object's own handler, and only
        // for the bound property name, are acted on. Any BehaviorType without a case here, such as
        // Unknown, is ignored.
        if (object instanceof PropertyBehavior) {
            PropertyBehavior propertyBehavior = (PropertyBehavior) object;

            if (observable.equals(this._validatedObject.getPropertyBehaviorChangeHandler())
                    && propertyBehavior.getPropertyName().equals(this._objectPropertyName)) {

                for (Behavior behavior : propertyBehavior.getBehaviorsList()) {

                    switch (behavior.getBehaviorType()) {
                        case ReadOnly: {
                            // ReadOnly true disables the control, and false enables it.
                            this._control.setEnabled(!behavior.isValue());
                            break;
                        }
                        case Required: {
                            this.onRequredBehavior(behavior.isValue());
                            break;
                        }
                        case Visible: {
                            this._control.setVisible(behavior.isValue());
                            break;
                        }
                        case TextColor: {
                            if (this._control instanceof IBehaviorTextColor) {
                                ((IBehaviorTextColor) this._control).setBehaviorTextColor((Integer) behavior.getObjectValue());
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    protected boolean isRunAsyncTask() {
        // True when the calling thread is not the main looper thread.
        return !Looper.getMainLooper().getThread().equals(Thread.currentThread());
    }

    private Method getControlGetterMethod() throws NoSuchMethodException {
        if (this._controlGetter == null) {
            this._controlGetter = Binding.findGetMethod(this._control, this._controlPropertyName);
        }

        return this._controlGetter;
    }

    /**
     * On a cache miss the setter is looked up and stored. A NoSuchMethodException stores nothing,
     * so the lookup runs again on the next call.
     */
    private Method getControlSetter(Class<?> valueClass)
            throws SecurityException, NoSuchMethodException {
        Method result = this._controlSetter.get(valueClass);
        if (result == null) {
            result = Binding.findSetMethod(this._control,
                    this._controlPropertyName, valueClass);
            this._controlSetter.put(valueClass, result);
        }

        return result;
    }

    private Method getObjectGetterMethod() throws NoSuchMethodException {
        if (this._objectGetter == null) {
            this._objectGetter = Binding.findGetMethod(this._object, this._objectPropertyName);
        }

        return this._objectGetter;
    }

    private Method getObjectSetter(Class<?> valueClass)
            throws SecurityException, NoSuchMethodException {
        Method result = this._objectSetter.get(valueClass);

        if (result == null) {
            result = Binding.findSetMethod(this._object,
                    this._objectPropertyName, valueClass);
            this._objectSetter.put(valueClass, result);
        }

        return result;
    }

    private void initializeBinding() throws Exception {
        if (this._object instanceof INotifyPropertyChange) {
            ((INotifyPropertyChange) this._object).getPropertyHandler().addPropertyChangeListener(
                    this._objectPropertyName, this);
        }

        if (this._control instanceof INotifyPropertyChange) {

            PropertyChangeHandler propertyHandler = ((INotifyPropertyChange) this._control).getPropertyHandler();

            propertyHandler.addPropertyChangeListener(this._controlPropertyName, this);
        }

        if (this._object instanceof EntityElement) {
            EntityElement entityElement = (EntityElement) this._object;
            // This runs before the initial read below, so the value copied to the control is the
            // one after this call.
            entityElement.initializeEntityFieldFormulasAfterCreate();
        }

        Method getMethod = this.getObjectGetterMethod();

        //set data to control
        Object value = getMethod.invoke(this._object);

        if (value != null) {
            Class<?> getResultClass = value.getClass();

            getMethod = this.getControlGetterMethod();
            Object oldValue = getMethod.invoke(this._control);

            // This is a reference check, not objectsEqual, so an equal but distinct instance is
            // still written. The control setter is picked by the value's runtime class; a
            // BigDecimal value needs a setter taking BigDecimal.
            if (oldValue != value) {
                Method setMethod = this.getControlSetter(getResultClass);
                setMethod.invoke(this._control, value);
            }
        } else {
            // With no value on the object, the copy runs the other way, and only when the control
            // has a value.
            getMethod = this.getControlGetterMethod();
            value = getMethod.invoke(this._control);

            if (value != null) {
                // The getter's declared type is tried first, for example int. If the object has no
                // setter for it, the runtime class, for example Integer, is tried instead.
                Class<?> getResultClass = getMethod.getReturnType();

                Method setMethod;

                try {
                    setMethod = this.getObjectSetter(getResultClass);
                } catch (NoSuchMethodException e) {
                    getResultClass = value.getClass();
                    setMethod = this.getObjectSetter(getResultClass);
                }

                setMethod.invoke(this._object, value);
            }
        }

        // Ustawiamy Behaviors
        if (this._object instanceof IValidationSupport) {
            this._validatedObject = (IValidationSupport) this._object;
            //Dodajemy Binding jako nasłuchującego na zmianę własności
            this._validatedObject.getPropertyBehaviorChangeHandler().addObserver(this);

            // connect runs after this binding is added as an observer, so notifications it fires
            // reach update.
            this._validatedObject.connect(this._objectPropertyName);
            PropertyBehavior propertyBehavior = this._validatedObject.getBehaviors(this._objectPropertyName);

            // A missing entry becomes an empty list, so modifyPropertyBehaviorIfNeeded always gets
            // a non-null PropertyBehavior that it may fill.
            if (propertyBehavior == null) {
                propertyBehavior = new PropertyBehavior(this._objectPropertyName,
                        new ArrayList<Behavior>());
            }

            this._validatedObject.modifyPropertyBehaviorIfNeeded(propertyBehavior);

            // This switch applies the same behaviors as the one in update, so the two must be
            // changed together.
            for (Behavior behavior : propertyBehavior.getBehaviorsList()) {
                switch (behavior.getBehaviorType()) {
                    case ReadOnly: {
                        this._control.setEnabled(!behavior.isValue());
                        break;
                    }
                    case Required: {
                        this.onRequredBehavior(behavior.isValue());
                        break;
                    }
                    case Visible: {
                        this._control.setVisible(behavior.isValue());
                        break;
                    }
                    case TextColor: {
                        if (this._control instanceof IBehaviorTextColor) {
                            ((IBehaviorTextColor) this._control).setBehaviorTextColor((Integer) behavior.getObjectValue());
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Required reaches only IControlExtensionSupport controls; other controls ignore it.
     * getValidation reads this flag back through isRequired.
     */
    private void onRequredBehavior(boolean value) {
        if (this._control instanceof IControlExtensionSupport) {
            IControlExtensionSupport extensionSupport = (IControlExtensionSupport) this._control;
            extensionSupport.setRequired(value);
        }
    }
}
