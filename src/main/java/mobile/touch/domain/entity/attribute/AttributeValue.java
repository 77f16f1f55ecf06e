/*
 * Base class for an attribute value bound to an entity element: it holds the identifying ids, rule
 * and algorithm ids, threshold colour and listener list, and turns them into GUI behaviors and
 * validation results. getBehaviors builds the visible, read-only, required and text-colour
 * behaviors by evaluating RulesManager rule sets against the owner entity. It reuses one cached
 * Behavior object per kind and stores the last required result in _isRequired. validate(String)
 * picks a type-specific check from the AttributeValueType; each check casts this to the matching
 * subclass, runs the optional validation algorithm and merges that result into the
 * EntityValidationHelper outcome. Field formulas are built only after setOwnerEntity supplies an
 * owner, and subclasses provide the value through getValue and getDisplayValue.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.binaryedit.IBinaryFileCollection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.validationrule.ValidationRule;
import mobile.touch.domain.entity.validationrule.ValidationRuleManager;
import mobile.touch.service.ThresholdService;

import neon.core.entity.EntityFieldFormula;
import neon.core.entity.IDynamicField;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Stwierdzenie posiada pewną wartość określoną przez dana (typ wartości stwierdzenia
 * AttributeValueType)
 */
public abstract class AttributeValue
        extends TouchPersistanceEntityElement
        implements Cloneable, IDynamicField
{
    //#region Metody abstrakcyjne

    public abstract String getDisplayValue();

    /**
     * The validators depend on the runtime type of this value: validateOneOfMany casts it to
     * Integer and validateManyOfMany to a List, so a subclass must return the type that matches
     * its attribute type.
     */
    public abstract Object getValue();

    //#endregion

    //#region Metody wirtualne

    @Override
    public void onPropertyChange(String propertyChange, Object propertyValue)
            throws Exception
    {
        //Jeżeli zmianie uległa wartość stwierdzenia to localy handler obsługuje zmianę kolorku
        if (propertyChange.equals(this.getValuePropertyName()))
        {
            // Only the text-colour behavior is rebuilt here, not the full set from getBehaviors,
            // so editing the value does not re-evaluate the visibility, enabled or required rule
            // sets; the GUI is updated before the base class handles the change.
            PropertyBehavior valueChangedBehaviour =
                    this.getTextColorPropertyBehavior(this.getValuePropertyName());

            this.onPropertyBehaviorChange(valueChangedBehaviour);
        }

        // The base handler runs for every property, including the value property after its colour
        // refresh above.
        super.onPropertyChange(propertyChange, propertyValue);
    }

    @Override
    public void setOwnerEntity(EntityElement ownerEntity)
    {
        // The owner must be stored first, because initializeEntityFieldFormulas does nothing while
        // _ownerEntity is null. Any failure goes to ExceptionHandler instead of propagating,
        // because this override declares no checked exceptions.
        super.setOwnerEntity(ownerEntity);
        try
        {
            this.initializeEntityFieldFormulas();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    //endregion

    //#region Stałe

    /**
     * Maksalna długość łańcucha
     */
    public static final int LENGTH = 500;
    //endregion

    //#region Pola prywatne

    private Calendar _calendar;

    /**
     * Text colour for the current threshold: setThresholdId fills it from ThresholdService, it is
     * null when there is no threshold, and getTextColorBehavior wraps it into a TextColor
     * behavior.
     */
    protected Integer _colorRGB;
    /**
     * Created lazily as a one-element list holding the ReadOnly behavior; later calls reuse the
     * same Behavior object and only update its value.
     */
    private ArrayList<Behavior> _enabledLogicRuleSet;
    private String _format;

    private boolean _hasPercentFormat;
    /**
     * Explicit read-only flag; while it is null, isReadOnly evaluates the enabled rule set
     * instead.
     */
    private Boolean _isReadOnly;
    /**
     * Last required result, stored as 1 or 0 by getRequiredLogicRuleSetBehavior and null until
     * then. Once it is set, isRequired returns it instead of evaluating the required rule set
     * again.
     */
    private Integer _isRequired;
    private Integer _limitHour;
    /**
     * Listeners called by notifyValueChanged; the list is created on the first registration, so it
     * stays null while nobody has subscribed.
     */
    private List<OnAttributeValueChanged> _onAttributeValueChangedCollection;
    /**
     * One-element list holding the Required behavior, created on first use and updated in place
     * afterwards.
     */
    private ArrayList<Behavior> _requiredLogicRuleSet;
    /**
     * Changing this through setThresholdId recomputes _colorRGB.
     */
    private Integer _thresholdId;
    protected Integer _thresholdSetId;
    /**
     * One-element list holding the Visible behavior, created on first use and updated in place
     * afterwards.
     */
    private ArrayList<Behavior> _visibleLogicRuleSet;

    //#endregion

    //#region Pola

    protected AttributeValueType _attributeType;
    /**
     * Boxed so that setId can clear it and equals can treat a missing id as matching any id; the
     * constructor always sets it from an int.
     */
    private Integer _attributeValueId;
    /**
     * Primitive, so equals compares it directly and it never acts as a wildcard.
     */
    protected int _entityId;
    protected Integer _entityElementId;
    protected Integer _attributeId;
    protected Integer _attributeAssignmentId;
    protected Integer _attributeEntryId;
    /**
     * A null or 0 value means no enabled rule: isReadOnly then reports the value as editable.
     */
    protected Integer _enabledRuleId;
    /**
     * A null or 0 value means no required rule: isRequired then returns false.
     */
    protected Integer _requiredRuleId;
    private String _attributeName;

    /**
     * Kolejność wartości stwierdzenia, na ekranie
     */
    private final Integer _sequence;

    private Integer _defaultValueAlgorithmId;

    private Integer _validationAlgorithmId;

    /**
     * A null or 0 value means no visibility rule: isVisible then returns true.
     */
    private Integer _visibileRuleSetId;
    /**
     * A non-null id turns on the rule-set check in the text branch of validate and the
     * transformations in evaluateRules.
     */
    private Integer _validationRuleSetId;
    protected boolean _logHistory;
    private Integer _sortModeId;

    //#endregion

    //#region Stałe

    /**
     * Id typu obiektu, do którego należy stwierdzenie.
     */
    protected static final int AttributeAssignmentEntityId = EntityType.AttributeAssignment.getValue();

    //#endregion

    //#region Komunikaty błędów

    private static final String LengthErrorMessage;
    private static final String MaximumValueErrorMessage;
    private static final String MinimumValueErrorMessage;
    private static final String RangeValueErrorMessage;
    private static final String RequiredErrorMessage;

    //#endregion

    //#region Konstruktor

    /**
     * Konstruktor
     *
     * @param attributeType typ stwierdzenia
     * @param AttributeValueId identyfikator wartości stwierdzenia
     * @param EntityId identyfikator typu obiektu stwierdzenia
     * @param EntityElementId identyfikator obiektu stwierdzenia
     * @param AttributeId identyfikator stwierdzenia
     * @param AttributeAssignmentId identyfikator przypisania stwierdzenia do obiektu
     * @param attributeEntryId identyfikator wpisu słownikowego
     * @param enabledRuleId identyfikator reguły aktywności stwierdzenia
     * @param requiredRuleId identyfikator reguły wymagalności stwierdzenia
     * @param attributeName nazwa stwierdzenia
     * @param sequence kolejność wartości stwierdzenia, na ekranie
     * @param defaultValueAlgorithmId id algorytmu domyślnej wartości atrybutu
     * @param validationAlgorithmId id algorytmu dodatkowej walidacji atrybutu
     * @param visibileRuleSetId id algorytmu widoczności atrybutu
     * @param validationRuleSetId id algorytmu dodatkowej walidacji textowej atrybutu
     * @param logHistory czy loggowana zmiana atrybutu
     * @param sortModeId id algorytmu sortowania wpisów
     */
    public AttributeValue(
            Entity entity, EntityElement parentEntity,
            AttributeValueType attributeType, int AttributeValueId, int EntityId,
            Integer EntityElementId, Integer AttributeId, Integer AttributeAssignmentId,
            Integer attributeEntryId, Integer enabledRuleId, Integer requiredRuleId,
            String attributeName, Integer sequence, Integer defaultValueAlgorithmId,
            Integer validationAlgorithmId, Integer visibileRuleSetId, Integer validationRuleSetId,
            boolean logHistory, Integer sortModeId)
    {
        // The constructor only stores values. Field formulas are not built here; setOwnerEntity
        // builds them once an owner is known.
        super(entity, parentEntity);

        _attributeType = attributeType;

        _attributeValueId = AttributeValueId;
        _entityId = EntityId;
        _entityElementId = EntityElementId;
        _attributeId = AttributeId;
        _attributeAssignmentId = AttributeAssignmentId;

        _attributeEntryId = attributeEntryId;
        _enabledRuleId = enabledRuleId;
        _requiredRuleId = requiredRuleId;
        _attributeName = attributeName;
        // _sequence is final, so the screen order is fixed at construction and has no setter.
        _sequence = sequence;

        _defaultValueAlgorithmId = defaultValueAlgorithmId;

        _validationAlgorithmId = validationAlgorithmId;
        _visibileRuleSetId = visibileRuleSetId;
        _validationRuleSetId = validationRuleSetId;
        _logHistory = logHistory;

        _sortModeId = sortModeId;
    }

    /**
     * Konstruktor statyczny
     */
    static
    {
        // The messages are translated once, when the class is loaded; the Polish text is the
        // default passed to translate, and the context type selects the error or user-message
        // context. Because these are static finals, a later change of language does not update
        // them.
        LengthErrorMessage =
                Dictionary.getInstance().translate("1e9812b7-d974-4749-b7e7-e9fccc06f9b4", "Pole jest za długie", ContextType.Error);
        MaximumValueErrorMessage =
                Dictionary.getInstance().translate("1e9812b7-d974-4749-b7e7-e9fccc06f9b4", "Wartość nie może być większa niż", ContextType.Error);
        MinimumValueErrorMessage =
                Dictionary.getInstance().translate("f8962099-1d99-4e32-a762-4c3e4c04656a", "Wartość nie może być mniejsza niż", ContextType.Error);
        RangeValueErrorMessage =
                Dictionary.getInstance().translate("27f58e97-fcec-4781-9813-96e7f9517de9", "Wartość musi się zawierać w przedziale", ContextType.UserMessage);
        RequiredErrorMessage =
                Dictionary.getInstance().translate("44341847-d3ef-475b-9b06-a8b70e6474cd", "Pole jest wymagane", ContextType.Error);
    }

    //#endregion

    //#region Metody

    public void addOnAttributeValueChanged(
            OnAttributeValueChanged onAttributeValueChanged)
    {
        // Null listeners are ignored, and a listener already present by equals is not added again,
        // so notifyValueChanged calls each registered listener at most once per notification.
        if (onAttributeValueChanged != null)
        {
            if (_onAttributeValueChangedCollection == null)
            {
                _onAttributeValueChangedCollection = new ArrayList<OnAttributeValueChanged>();
                _onAttributeValueChangedCollection.add(onAttributeValueChanged);
            }
            else
            {
                if (!_onAttributeValueChangedCollection.contains(onAttributeValueChanged))
                {
                    _onAttributeValueChangedCollection.add(onAttributeValueChanged);
                }
            }
        }
    }

    /**
     * Tworzy kopię
     */
    public AttributeValue createCopy()
            throws CloneNotSupportedException
    {
        // Delegates to clone; a CloneNotSupportedException from it passes through to the caller.
        return (AttributeValue) this.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        // Matching is null-tolerant: for the value id, element id and assignment id, a null on
        // either side counts as a match, the entity id must be equal, and the attribute id goes
        // through Binding.objectsEqual. Objects of different runtime classes are never equal.
        // Example: value ids null and 55, entity ids 3 and 3, element ids 10 and 10, assignment
        // ids 7 and null compare equal if objectsEqual accepts the attribute ids; entity ids 3 and
        // 4 never do.
        boolean result = false;

        if (this == o)
        {
            result = true;
        }
        else if (o != null && this.getClass() == o.getClass())
        {
            AttributeValue that = (AttributeValue) o;

            //Note: "!=" porównanie dla wartości rzędu "Short", "BigDecimal" w tym przypadku zwróci false
            //np. 200 != 200

            result = (this._attributeValueId == null || that._attributeValueId == null
                    || this._attributeValueId.equals(that._attributeValueId))
                    && this._entityId == that._entityId
                    && (this._entityElementId == null || that._entityElementId == null
                    || this._entityElementId.equals(that._entityElementId))
                    && (this._attributeAssignmentId == null || that._attributeAssignmentId == null
                    || this._attributeAssignmentId.equals(that._attributeAssignmentId))
                    && (Binding.objectsEqual(this._attributeId, that._attributeId));
        }

        return result;
    }

    public List<PropertyValidation> forcedValidation()
            throws Exception
    {
        // Gives the same result shape as validate(), but checks the value property directly
        // through validate(String) and skips the isConnectionAvailable test in getValidateInfo, so
        // the value is checked even where that test would skip it. Base-class results come first
        // and the value result last.
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        List<PropertyValidation> parentList = super.validate();

        result.addAll(parentList);

        //dodawanie do zbioru wyników walidacji wartości stwierdzenia
        PropertyValidation propertyValidation =
                this.validate(this.getValuePropertyName());

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }

    /**
     * id przypisania stwierdzenia
     */
    public Integer getAttributeAssignmentId()
    {
        return _attributeAssignmentId;
    }

    public void setAttributeAssignmentId(Integer attributeAssignmentId)
    {
        // Write-once: the id is accepted only while the field is still null, so later calls are
        // ignored, including ones that pass null. Unlike the other id setters, it neither raises
        // onPropertyChange nor marks the entity modified.
        if (_attributeAssignmentId == null)
        {
            _attributeAssignmentId = attributeAssignmentId;
        }
    }

    /**
     * id wpisu słownikowego
     */
    public Integer getAttributeEntryId()
    {
        return _attributeEntryId;
    }

    public void setAttributeEntryId(Integer attributeEntryId)
            throws Exception
    {
        // The field is stored before the notification so that handlers read the new id; modified()
        // then marks the entity as changed. The other notifying setters follow the same order.
        _attributeEntryId = attributeEntryId;

        this.onPropertyChange("AttributeEntryId", _attributeEntryId);
        this.modified();
    }

    /**
     * id stwierdzenia
     */
    public Integer getAttributeId()
    {
        return _attributeId;
    }

    public void setAttributeId(Integer attributeId)
            throws Exception
    {
        _attributeId = attributeId;

        this.onPropertyChange("AttributeId", _attributeId);
        this.modified();
    }

    public String getAttributeName()
    {
        return _attributeName;
    }

    /**
     * Nazwa stwierdzenia
     */
    public void setAttributeName(String name)
            throws Exception
    {
        _attributeName = name;

        this.onPropertyChange("AttributeName", _attributeName);
        this.modified();
    }

    /**
     * typ stwierdzenia
     */
    public AttributeValueType getAttributeType()
    {
        return _attributeType;
    }

    public void setAttributeType(AttributeValueType attributeType)
    {
        _attributeType = attributeType;
    }

    /**
     * id typu stwierdzenia
     */
    public Integer getAttributeValueTypeId()
    {
        // Requires _attributeType to be set; the result is the numeric value of the enum constant.
        return _attributeType.getValue();
    }

    /**
     * Pobierz ograniczenia jak zastosować atrybut w GUI.
     */
    @Override
    public PropertyBehavior getBehaviors(String propertyName)
        throws Exception
    {
        // Behaviors from the base class take precedence; the attribute-specific set is built only
        // when the base returns none.
        PropertyBehavior result = super.getBehaviors(propertyName);

        if (result == null)
        {
            if (propertyName.equals(this.getValuePropertyName())
                    || propertyName.equals("AttributeEntryId"))
            {
                // Behaviors are added in the order visible, read-only, required, text colour. Each
                // of the first three helpers re-evaluates its rule and updates a cached Behavior,
                // so every call reflects the current state of the owner.
                List<Behavior> behaviorsList = new ArrayList<Behavior>();

                behaviorsList.addAll(this.getVisibleLogicRuleSetBehavior());

                behaviorsList.addAll(this.getEnabledLogicRuleSetBehavior());

                behaviorsList.addAll(this.getRequiredLogicRuleSetBehavior());

                Behavior textColorBehavior = this.getTextColorBehavior();
                behaviorsList.add(textColorBehavior);

                // The result is keyed by the value property name even when the caller asked for
                // AttributeEntryId, so both properties drive the same control.
                result = new PropertyBehavior(this.getValuePropertyName(), behaviorsList);
            }
        }

        return result;
    }

    /**
     * Kod koloru (RGB) dla progowej wartości stwierdzenia
     */
    public Integer getColorRGB()
    {
        return _colorRGB;
    }

    public void setColorRGB(Integer colorRGB)
    {
        _colorRGB = colorRGB;
    }

    /**
     * Id algorytmu domyślnej wartości atrybutu
     */
    public Integer getDefaultValueAlgorithmId()
    {
        return _defaultValueAlgorithmId;
    }

    public void setDefaultValueAlgorithmId(Integer defaultValueAlgorithmId)
    {
        _defaultValueAlgorithmId = defaultValueAlgorithmId;
    }

    @Override
    public Integer getDynamicFieldAssignmentId()
    {
        // For IDynamicField, the assignment id is the attribute assignment id.
        return _attributeAssignmentId;
    }

    public Integer getEnabledRuleId()
    {
        return _enabledRuleId;
    }

    public void setEnabledRuleId(Integer enabledRuleId)
    {
        _enabledRuleId = enabledRuleId;
    }

    /**
     * Id obiektu, do którego jest przypisane stwierdzenie
     */
    public int getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(int entityElementId)
            throws Exception
    {
        _entityElementId = entityElementId;

        this.onPropertyChange("EntityElementId", _entityElementId);
        this.modified();
    }

    /**
     * Id typu obiektu, do którego jest przypisane stwierdzenie
     */
    public int getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(int entityId)
            throws Exception
    {
        _entityId = entityId;

        this.onPropertyChange("EntityId", _entityId);
        this.modified();
    }

    public String getFormat()
    {
        return _format;
    }

    public void setFormat(String format)
    {
        _format = format;
    }

    /**
     * Id wartości stwierdzenia
     */
    public Integer getId()
    {
        return _attributeValueId;
    }

    public void setId(Integer id)
            throws Exception
    {
        _attributeValueId = id;

        this.onPropertyChange("Id", _attributeValueId);
        this.modified();
    }

    public Boolean getIsReadOnly()
    {
        return _isReadOnly;
    }

    public void setIsReadOnly(Boolean isReadOnly)
            throws Exception
    {
        // The refresh pushes the new read-only state to the control at once. From now on
        // isReadOnly returns this flag instead of evaluating the enabled rule, and passing null
        // brings the rule evaluation back.
        _isReadOnly = isReadOnly;
        this.refreshBehaviors();
    }

    public Integer getLimitHour()
    {
        return _limitHour;
    }

    public void setLimitHour(Integer limitHour)
    {
        _limitHour = limitHour;
    }

    public boolean getLogHistory()
    {
        return _logHistory;
    }

    public Integer getRequiredRuleId()
    {
        return _requiredRuleId;
    }

    public void setRequiredRuleId(Integer requiredRuleId)
    {
        _requiredRuleId = requiredRuleId;
    }

    public Integer getSequence()
    {
        return _sequence;
    }

    /**
     * Id mody sortowania wpisów
     */
    public Integer getSortModeId()
    {
        return _sortModeId;
    }

    public void setSortModeId(Integer sortModeId)
    {
        _sortModeId = sortModeId;
    }

    public Integer getStartAttributeEntryId()
    {
        // The base class has no start entry id and returns null.
        return null;
    }

    public String getStartValueAsString()
    {
        return null;
    }

    public Integer getThresholdId()
    {
        return _thresholdId;
    }

    public void setThresholdId(Integer thresholdId)
            throws Exception
    {
        // The colour is looked up only when the id really changes, counting null as a value.
        // Example: 5 to 5 keeps the current colour, 5 to null clears it, and null to 7 or 5 to 7
        // asks ThresholdService for the colour of 7.
        if ((_thresholdId != null || thresholdId != null)
                && (_thresholdId == null || thresholdId == null || !_thresholdId.equals(thresholdId)))
        {
            this.setColorRGB(thresholdId != null
                    ? ThresholdService.getInstance().getColorRGB(thresholdId)
                    : null);
        }

        // The id is stored and the entity marked modified even when nothing changed; this setter
        // raises no onPropertyChange.
        _thresholdId = thresholdId;

        this.modified();
    }

    public Integer getThresholdSetId()
    {
        return _thresholdSetId;
    }

    public void setThresholdSetId(Integer value)
    {
        _thresholdSetId = value;
    }

    /**
     * @inheritDoc
     */
    @Override
    public PropertyValidation getValidateInfo(String propertyName)
            throws Exception
    {
        PropertyValidation result = null;

        // Validation runs only if isConnectionAvailable allows the property; otherwise the method
        // returns null, meaning no result for that property.
        if (isConnectionAvailable(propertyName))
        {
            result = this.validate(propertyName);
        }

        return result;
    }

    /**
     * Id algorytmu dodatkowej walidacji atrybutu
     */
    public Integer getValidationAlgorithmId()
    {
        return _validationAlgorithmId;
    }

    public void setValidationAlgorithmId(Integer validationAlgorithmId)
    {
        _validationAlgorithmId = validationAlgorithmId;
    }

    public Integer getValidationRuleSetId()
    {
        return _validationRuleSetId;
    }

    //#endregion

    //#region Właściwości

    public String getValueAsString()
    {
        // The base class has no string form of the value and returns null.
        return null;
    }

    /**
     * Id algorytmu widoczności atrybutu
     */
    public Integer getVisibileRuleSetId()
    {
        return _visibileRuleSetId;
    }

    public void setVisibileRuleSetId(Integer visibileRuleSetId)
    {
        _visibileRuleSetId = visibileRuleSetId;
    }

    public boolean isHasPercentFormat()
    {
        return _hasPercentFormat;
    }

    public void setHasPercentFormat(boolean hasPercentFormat)
    {
        _hasPercentFormat = hasPercentFormat;
    }

    public boolean isReadOnly()
            throws Exception
    {
        // An explicit _isReadOnly wins. Otherwise the enabled rule set decides: true against the
        // owner means editable, false means read-only. A null or 0 rule id, or a rule set that
        // RulesManager does not return, leaves the value editable.
        boolean result = false;

        if (_isReadOnly == null)
        {
            if (_enabledRuleId != null && _enabledRuleId != 0)
            {
                RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(_enabledRuleId);

                if (logicRuleSet != null)
                {
                    if (logicRuleSet.evaluate(_ownerEntity))
                    {
                        result = false;
                    }
                    else
                    {
                        result = true;
                    }
                }
            }
        }
        else
        {
            result = _isReadOnly;
        }

        return result;
    }

    public boolean isRequired()
            throws Exception
    {
        boolean isRequired = false;
        EntityFieldFormula formula;

        // Formulas take precedence over the required rule. The formula of the value property is
        // used, falling back to the one for AttributeEntryId.
        formula = this.getFormulaForField(this.getValuePropertyName());

        if (formula == null)
        {
            formula = this.getFormulaForField("AttributeEntryId");
        }

        boolean hasNoFormula = true;
        boolean valueFromFormula = true;
        boolean checkValidation = false;

        // A required formula switches the required rule set off completely, so this method then
        // returns false.
        if (formula != null && formula.getRequiredTransformedFormula() != null)
        {
            hasNoFormula = false;
        }

        if (formula != null && formula.getValueTransformedFormula() != null)
        {
            valueFromFormula = true;
        }
        else
        {
            valueFromFormula = false;
        }

        // The rule counts only when the value would be validated: for a formula-computed value,
        // when the formula asks for validation; otherwise only while the value is editable and
        // visible. Example: with no formula and required rule 12, a hidden editable field is never
        // required.
        if ((valueFromFormula && formula.isCheckValidation())
                || (!valueFromFormula && !this.isReadOnly() && this.isVisible()))
        {
            checkValidation = true;
        }

        // A cached _isRequired from getRequiredLogicRuleSetBehavior is used when present, so the
        // rule set is evaluated only until behaviors are first built.
        if (hasNoFormula && _requiredRuleId != null && _requiredRuleId != 0 && checkValidation)
        {
            if (_isRequired == null)
            {
                RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(_requiredRuleId);

                if (logicRuleSet != null)
                {
                    isRequired = logicRuleSet.evaluate(_ownerEntity);
                }
            }
            else
            {
                if (_isRequired == 1)
                {
                    isRequired = true;
                }
                else
                {
                    isRequired = false;
                }
            }
        }

        return isRequired;
    }

    public boolean isValueChanged()
    {
        return false;
    }

    public boolean isVisible()
            throws Exception
    {
        // Visible by default. Only a non-zero rule id that RulesManager resolves can hide the
        // value, by evaluating to false against the owner.
        boolean result = true;

        if (_visibileRuleSetId != null && _visibileRuleSetId != 0)
        {
            RuleSet logicRuleSet = RulesManager.getInstance().getRuleSet(_visibileRuleSetId);

            if (logicRuleSet != null)
            {
                result = logicRuleSet.evaluate(_ownerEntity);
            }
        }

        return result;
    }

    /**
     * Powiadamia wszystkich subskrybentów o zmianie wartości stwierdzenia.
     */
    public void notifyValueChanged()
            throws Exception
    {
        // Listeners run in registration order and each receives this instance; an exception from
        // one stops the rest and propagates. A listener must not register another listener during
        // the call, because adding to the ArrayList while it is iterated throws
        // ConcurrentModificationException.
        if (_onAttributeValueChangedCollection != null
                && !_onAttributeValueChangedCollection.isEmpty())
        {
            for (OnAttributeValueChanged onAttributeValueChanged :
                    _onAttributeValueChangedCollection)
            {
                onAttributeValueChanged.valueChanged(this);
            }
        }
    }

    //#endregion

    //#region Obsługa zmiany ograniczeń

    /**
     * Manualnie wywołuje opercję odświeżenia kontrolki
     */
    public void refreshBehaviors()
            throws Exception
    {
        // Rebuilds the full behavior set, re-evaluating all rule sets, and passes it to
        // onPropertyBehaviorChange so the control picks up changes such as a new read-only flag.
        this.onPropertyBehaviorChange(this.getBehaviors("Value"));
    }

    //endregion

    //#region Walidacja

    public PropertyValidation validate(String propertyName)
            throws Exception
    {
        PropertyValidation result;

        // Only the value property and AttributeEntryId get attribute-specific checks. The required
        // state is computed once and passed to whichever type branch runs.
        if (propertyName.equals(this.getValuePropertyName())
                || propertyName.equals("AttributeEntryId"))
        {
            boolean isRequired = this.isRequired();

            // Each branch casts this to the subclass for its type, so _attributeType must match
            // the concrete class or a ClassCastException follows.
            switch (_attributeType)
            {
                case Decimal:
                    result = validateDecimal(propertyName, isRequired);
                    break;
                case Integer:
                    result = validateInteger(propertyName, isRequired);
                    break;
                case Photo:
                case PhotoCollection:
                case BinaryCollection:
                case Binary:
                    result = validateBinary(propertyName, isRequired);
                    break;
                case DateTime:
                    result = validateDateTime(propertyName, isRequired);
                    break;
                case Time:
                    result = validateTime(propertyName, isRequired);
                    break;
                case ShortDate:
                    result = validateShortDate(propertyName, isRequired);
                    break;
                case OneOfMany:
                    result = validateOneOfMany(propertyName, isRequired);
                    break;
                case ManyOfMany:
                    result = validateManyOfMany(propertyName, isRequired);
                    break;
                default:
                    //validate text

                    PropertyValidation algorithmResult = null;
                    PropertyValidation ruleResult = null;
                    // Text branch. The algorithm and rule-set checks run only on a non-empty
                    // display value, so an empty field is judged by validateText alone, on whether
                    // it is required and on the LENGTH limit of 500.
                    String value = this.getDisplayValue();

                    if (_validationAlgorithmId != null && value != null && !value.isEmpty())
                    {
                        algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                                propertyName, _validationAlgorithmId, value, _ownerEntity);
                    }

                    if (_validationRuleSetId != null && value != null && !value.isEmpty())
                    {
                        //validate text using ruleset
                        ruleResult = EntityValidationHelper.validateWithRuleSet(
                                propertyName, _validationRuleSetId, value);
                    }

                    result = EntityValidationHelper.validateText(
                            this, propertyName, value, RequiredErrorMessage, LengthErrorMessage,
                            AttributeValue.LENGTH, isRequired);
                    // Both merges accept a null partial result, which is what they get when the
                    // matching check did not run.
                    EntityValidationHelper.mergeValidationInfo(result, algorithmResult);
                    EntityValidationHelper.mergeValidationInfo(result, ruleResult);
                    break;
            }
        }
        else
        {
            // Other properties use base-class validation. Calling super.getValidateInfo rather
            // than this.getValidateInfo avoids coming back here, because the override in this
            // class calls validate(String).
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    @Override
    public List<PropertyValidation> validate()
            throws Exception
    {
        // Unlike forcedValidation, the value goes through getValidateInfo, so it is skipped when
        // isConnectionAvailable rejects it.
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();

        List<PropertyValidation> parentList = super.validate();

        result.addAll(parentList);

        //Dodawanie do zbioru wyników walidacji wartości stwierdzenia
        PropertyValidation propertyValidation =
                this.getValidateInfo(this.getValuePropertyName());

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }

    /**
     * Sprawdza wymagalność pola binarnego
     */
    public PropertyValidation validateBinary(String propertyName, boolean isRequired)
            throws Exception
    {
        // Binary attribute types require this object to implement IBinaryFileCollection; the
        // required check is made on its file collection.
        IBinaryFileCollection binaryValue = (IBinaryFileCollection) this;
        List<? extends IBinaryFile> collection = binaryValue.getCollection();

        return EntityValidationHelper.validateBinary(this, propertyName, collection, RequiredErrorMessage, isRequired);
    }

    /**
     * Sprawdza wymagalność i przedział dat
     */
    public PropertyValidation validateDateTime(String propertyName, boolean isRequired)
            throws Exception
    {
        AttributeDateTimeValue attributeValue = (AttributeDateTimeValue) this;
        Date value = attributeValue.getValue();
        PropertyValidation algorithmResult = null;

        // The validation algorithm receives only a non-null date; the required and min/max range
        // checks use the bounds of the subclass.
        if (_validationAlgorithmId != null && value != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, value, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateDateTime(
                this, propertyName, value, RequiredErrorMessage, isRequired,
                attributeValue.getMinimumValue(), MinimumValueErrorMessage,
                attributeValue.getMaximumValue(), MaximumValueErrorMessage,
                RangeValueErrorMessage);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Sprawdza wymagalność i przedział liczb typu Decimal
     */
    public PropertyValidation validateDecimal(String propertyName, boolean isRequired)
            throws Exception
    {
        AttributeDecimalValue attributeDecimalValue = (AttributeDecimalValue) this;
        BigDecimal value = attributeDecimalValue.getValue();
        PropertyValidation algorithmResult = null;

        // Unlike the integer and date checks, the algorithm here runs even when the value is null.
        if (_validationAlgorithmId != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, value, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateDecimal(
                this, propertyName, value, RequiredErrorMessage, isRequired,
                attributeDecimalValue.getMinimumValue(), MinimumValueErrorMessage,
                attributeDecimalValue.getMaximumValue(), MaximumValueErrorMessage,
                RangeValueErrorMessage);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Sprawdza wymagalność i przedział liczb typu Integer
     */
    public PropertyValidation validateInteger(String propertyName, boolean isRequired)
            throws Exception
    {
        AttributeIntegerValue attributeValue = (AttributeIntegerValue) this;
        Integer value = attributeValue.getValue();
        PropertyValidation algorithmResult = null;

        // The algorithm is skipped for a null value, leaving only the required and range checks.
        if (_validationAlgorithmId != null && value != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, value, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateInteger(
                this, propertyName, value, RequiredErrorMessage, isRequired,
                attributeValue.getMinimumValue(), MinimumValueErrorMessage,
                attributeValue.getMaximumValue(), MaximumValueErrorMessage,
                RangeValueErrorMessage);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Sprawdza wymagalność ManyOfMany
     */
    public PropertyValidation validateManyOfMany(String propertyName, boolean isRequired)
            throws Exception
    {
        // getValue must return a List here. validateId receives the number of selected items, not
        // an id.
        List<?> list = (List<?>) this.getValue();
        PropertyValidation algorithmResult = null;

        if (_validationAlgorithmId != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, list, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateId(
                this, propertyName, list.size(), RequiredErrorMessage, isRequired);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Sprawdza wymagalność OneOfMany
     */
    public PropertyValidation validateOneOfMany(String propertyName, boolean isRequired)
            throws Exception
    {
        // getValue must return the selected Integer id or null; the algorithm runs even when it is
        // null.
        Integer value = (Integer) this.getValue();
        PropertyValidation algorithmResult = null;

        if (_validationAlgorithmId != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, value, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateId(
                this, propertyName, value, RequiredErrorMessage, isRequired);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Sprawdza wymagalność i poprawność ShortDate
     */
    public PropertyValidation validateShortDate(String propertyName, boolean isRequired)
            throws Exception
    {
        AttributeShortDateValue attributeValue = (AttributeShortDateValue) this;
        Date value = attributeValue.getValue();
        PropertyValidation algorithmResult = null;

        // Same flow as validateDateTime, but the range check uses validateDate.
        if (_validationAlgorithmId != null && value != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, value, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateDate(
                this, propertyName, value, RequiredErrorMessage, isRequired,
                attributeValue.getMinimumValue(), MinimumValueErrorMessage,
                attributeValue.getMaximumValue(), MaximumValueErrorMessage,
                RangeValueErrorMessage);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Sprawdza wymagalność i przedział czasu
     */
    public PropertyValidation validateTime(String propertyName, boolean isRequired)
            throws Exception
    {
        AttributeTimeValue attributeValue = (AttributeTimeValue) this;
        Date value = attributeValue.getValue();
        PropertyValidation algorithmResult = null;

        // Same flow as validateDateTime, but the range check uses validateTime with the time
        // bounds of the subclass.
        if (_validationAlgorithmId != null && value != null)
        {
            algorithmResult = EntityValidationHelper.validateWithAlgorithm(
                    propertyName, _validationAlgorithmId, value, _ownerEntity);
        }

        PropertyValidation result = EntityValidationHelper.validateTime(
                this, propertyName, value, RequiredErrorMessage, isRequired,
                attributeValue.getMinimumValue(), MinimumValueErrorMessage,
                attributeValue.getMaximumValue(), MaximumValueErrorMessage,
                RangeValueErrorMessage);
        EntityValidationHelper.mergeValidationInfo(result, algorithmResult);

        return result;
    }

    /**
     * Wartość przesyłana do algorytmu, w zależności od modelu może być
     * wymagana konwersja.
     */
    protected String evaluateRules(String value)
            throws Exception
    {
        // Rules are applied in the order ValidationRuleManager returns them, each taking the
        // previous rule's output. Example: rules A then B applied to v give B(A(v)). Without a
        // rule set id, or when no rules are found, the input comes back unchanged.
        if (_validationRuleSetId != null)
        {
            List<ValidationRule> validationRules = ValidationRuleManager.getInstance().
                    getValidationRules(_validationRuleSetId);

            if (validationRules != null && !validationRules.isEmpty())
            {
                for (ValidationRule validationRule : validationRules)
                {
                    value = validationRule.evaluate(value);
                }
            }
        }

        return value;
    }

    protected String getValuePropertyName()
    {
        // onPropertyChange, getBehaviors, validate and isRequired all compare property names
        // against this value, so a subclass that overrides it changes which property they treat as
        // the value.
        return "Value";
    }

    @Override
    protected void initializeEntityFieldFormulas()
            throws Exception
    {
        //formuły inicjalizowane dopiero po ustawieniu właściciela
        if (_ownerEntity != null)
        {
            // setOwnerEntity calls this after storing the owner, which is when this branch runs.
            super.initializeEntityFieldFormulas();
        }
    }

    protected void truncToDays(Date date)
    {
        // Modifies the given Date in place; null is ignored. Example: 14:37:25.120 becomes
        // 00:00:00.000 on the same day.
        truncateDate(date, Calendar.DAY_OF_MONTH);
    }

    protected void truncToMinutes(Date date)
    {
        // Modifies the given Date in place. Example: 14:37:25.120 becomes 14:37:00.000.
        truncateDate(date, Calendar.MINUTE);
    }

    //#endregion

    //#region Metody prywatne

    private List<Behavior> getEnabledLogicRuleSetBehavior()
            throws Exception
    {
        Behavior behavior;

        if (_enabledLogicRuleSet == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.ReadOnly);

            _enabledLogicRuleSet = new ArrayList<Behavior>();
            _enabledLogicRuleSet.add(behavior);
        }
        else
        {
            behavior = _enabledLogicRuleSet.get(0);
        }

        // The cached behavior's value is the read-only state, recomputed on every call.
        boolean value = this.isReadOnly();
        behavior.setValue(value);

        return _enabledLogicRuleSet;
    }

    private List<Behavior> getRequiredLogicRuleSetBehavior()
            throws Exception
    {
        Behavior behavior;

        if (_requiredLogicRuleSet == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.Required);

            _requiredLogicRuleSet = new ArrayList<Behavior>();
            _requiredLogicRuleSet.add(behavior);
        }
        else
        {
            behavior = _requiredLogicRuleSet.get(0);
        }

        // The result is stored as 1 or 0 in _isRequired, which later isRequired calls return
        // instead of evaluating the rule set.
        boolean isRequired = this.isRequired();

        _isRequired = isRequired ? 1 : 0;
        behavior.setValue(isRequired);

        return _requiredLogicRuleSet;
    }

    private Behavior getTextColorBehavior()
    {
        // A new object is made on each call, carrying the current threshold colour, which is null
        // when there is no threshold.
        return new Behavior(BehaviorType.TextColor, _colorRGB);
    }

    /**
     * Pobiera zbiór ograniczeń, który ma zostać zaaplikowany w GUI
     */
    private PropertyBehavior getTextColorPropertyBehavior(String propertyName)
    {
        PropertyBehavior result = null;

        // Other property names give null; onPropertyChange calls this only with the value property
        // name.
        if (propertyName.equals(this.getValuePropertyName())
                || propertyName.equals("AttributeEntryId"))
        {
            List<Behavior> behaviorsList = new ArrayList<Behavior>();

            Behavior textColorBehavior = this.getTextColorBehavior();
            behaviorsList.add(textColorBehavior);

            result = new PropertyBehavior(this.getValuePropertyName(), behaviorsList);
        }

        return result;
    }

    private List<Behavior> getVisibleLogicRuleSetBehavior()
            throws Exception
    {
        Behavior behavior;

        if (_visibleLogicRuleSet == null)
        {
            behavior = new Behavior();
            behavior.setBehaviorType(BehaviorType.Visible);

            _visibleLogicRuleSet = new ArrayList<Behavior>();
            _visibleLogicRuleSet.add(behavior);
        }
        else
            behavior = _visibleLogicRuleSet.get(0);

        // The cached behavior's value is recomputed from the visibility rule on every call.
        boolean isVisible = this.isVisible();
        behavior.setValue(isVisible);

        return _visibleLogicRuleSet;
    }

    private void truncateDate(Date date, int dateTimePart)
    {
        if (date != null)
        {
            // _calendar is created once and reused by every truncation on this instance, using the
            // default time zone and locale of Calendar.getInstance.
            if (_calendar == null)
            {
                _calendar = Calendar.getInstance();
            }

            _calendar.setTime(date);

            // DAY_OF_MONTH has no break, so it falls through into the MINUTE case: truncating to
            // days clears hours, minutes and AM_PM, and then seconds and milliseconds as well.
            // HOUR, HOUR_OF_DAY and AM_PM are all zeroed so that midnight results whichever hour
            // field Calendar resolves. Any other dateTimePart changes nothing, but the time is
            // still written back.
            switch (dateTimePart)
            {
                case Calendar.DAY_OF_MONTH:
                {
                    //There are parts with less scope
                    _calendar.set(Calendar.HOUR, 0);
                    _calendar.set(Calendar.HOUR_OF_DAY, 0);
                    _calendar.set(Calendar.MINUTE, 0);
                    _calendar.set(Calendar.AM_PM, 0);
                }

                case Calendar.MINUTE:
                {
                    //There are parts with less scope
                    _calendar.set(Calendar.SECOND, 0);
                    _calendar.set(Calendar.MILLISECOND, 0);
                }
            }

            long time = _calendar.getTimeInMillis();

            // Writes the truncated time back into the caller's Date object.
            date.setTime(time);
        }
    }

    //#endregion
}
