/*
 * Evaluates a formula against runtime data, either as a yes/no condition or as a raw value. A rule
 * owns an Expression built from the formula and a map of named RuleElements. Each evaluation
 * initializes the expression if needed, asks RulesManager for every element's value in the given
 * context, copies those values into the expression's variable operands, gives the context to its
 * operators, computes the root element and then clears the variable properties. The value map is
 * instance state reused by every call, so each evaluation replaces the previous one's values. The
 * private lookup helpers find the EntityElement an element's data comes from, searching the
 * context, its associated entity and then its owner.
 */
package neon.core.rules;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.DivideByZeroException;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.IGlobalDataProvider;
import neon.core.component.AttributeType;
import neon.core.contextcustomdata.ContextCustomDataProvider;
import neon.core.entity.EntityType;
import neon.core.entity.IDynamicEntitySupport;
import neon.core.entity.IDynamicField;
import neon.core.entity.IDynamicFieldSupport;
import neon.core.entity.IProductCollectionSupport;
import neon.core.expressions.Expression;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.IExpressionOperator;

public class Rule
{
    /**
     * Rule elements keyed by variable name, which may carry a leading "@"; adding a second element
     * under the same key replaces the first.
     */
    private final Map<String, RuleElement> _items = new HashMap<>();
    /**
     * Values for the current evaluation, keyed by name without the "@" prefix; emptied at the
     * start of every preparation.
     */
    private final Map<String, Object> _itemsValues = new HashMap<>();
    private final int _ruleId;
    private final AttributeType _valueType;
    private final Integer _valueEntityId;
    private final Integer _valueEntityElementId;
    private final Expression _expression;

    /**
     * Throws LibraryException when no value type is given; the formula becomes an Expression tied
     * to the rule id, which the evaluation methods initialize on demand.
     */
    public Rule(int ruleId, AttributeType valueType, Integer valueEntityId, Integer valueEntityElementId, String expression) throws LibraryException
    {
        _ruleId = ruleId;
        _valueType = valueType;

        if (_valueType == null) {
            throw new LibraryException(Dictionary.getInstance().translate("04b4d51c-1289-4c6d-b9b8-87c7bb039203",
                    "Nieznany typ wartości dla reguły", ContextType.Error));
        }

        _valueEntityId = valueEntityId;
        _valueEntityElementId = valueEntityElementId;

        _expression = new Expression(ruleId, expression);
    }

    /**
     * Maps a numeric type id through AttributeType.getType; if that lookup yields null, the other
     * constructor throws LibraryException.
     */
    public Rule(int ruleId, int valueTypeId, Integer valueEntityId, Integer valueEntityElementId, String expression) throws LibraryException
    {
        this(ruleId, AttributeType.getType(valueTypeId), valueEntityId, valueEntityElementId, expression);
    }

    /**
     * Builds an ad-hoc rule with id 0 and no value entity; a null or empty formula gives null
     * instead of an exception, so callers must check the result.
     */
    @Nullable
    public static Rule create(@Nullable String formula, @NonNull AttributeType resultType) throws Exception
    {
        Rule result = null;

        if (formula != null && !formula.isEmpty()) {
            result = new Rule(0, resultType, null, null, formula);
        }

        return result;
    }

    /**
     * Null items are ignored; the key is the element's own name.
     */
    public void addElement(RuleElement item)
    {
        if (item != null) {
            _items.put(item.getName(), item);
        }
    }

    /**
     * Lets the key differ from item.getName(); the key, not the element name, is what gets matched
     * against expression variables during preparation.
     */
    public void addElement(String name, RuleElement item)
    {
        if (item != null) {
            _items.put(name, item);
        }
    }

    public Iterator<RuleElement> elementIterator()
    {
        return _items.values().iterator();
    }

    /**
     * Returns false when the rule's value type is neither Value nor YesNo, when the computed value
     * is null, or when a DivideByZeroException occurs, which is only logged. Any other exception
     * is logged with the rule text and rethrown by logException.
     */
    public boolean evaluate(Object context, IGlobalDataProvider globalData) throws Exception
    {
        boolean result = false;

        try
        {
            if (!_expression.isInitialized()) {
                _expression.initialize();
            }

            prepareElementsValuesByContextData(context, null);

            IExpressionElement rootElement = _expression.getRootElement();
            ExpressionOperand calculatedValue = rootElement.getElementValue();

            if (calculatedValue.getValue() != null)
            {
                switch (_valueType) {
                    case Value:
                    case YesNo:

                        switch (calculatedValue.getValueType()) {
                            case Value:
                            case Quanity: {
                                BigDecimal decimalValue = (BigDecimal) calculatedValue.getValue();

                                // compareTo ignores scale, so 0.00 counts as zero and gives false;
                                // any other number, positive or negative such as -2, gives true.
                                if (decimalValue.compareTo(BigDecimal.ZERO) == 0) {
                                    result = false;
                                } else {
                                    result = true;
                                }

                                break;
                            }

                            case YesNo:
                                // A YesNo operand may hold either a number or a Boolean; a number
                                // follows the same zero-is-false rule.
                                if (calculatedValue.getValue() instanceof BigDecimal) {
                                    BigDecimal bigDecimalValue = (BigDecimal) calculatedValue.getValue();

                                    if (bigDecimalValue.compareTo(BigDecimal.ZERO) == 0) {
                                        result = false;
                                    } else {
                                        result = true;
                                    }
                                } else {
                                    result = (Boolean) calculatedValue.getValue();
                                }

                                break;

                            default:
                                // Any other operand type counts as true when its text form is
                                // non-empty.
                                result = !calculatedValue.getValue().toString().isEmpty();
                                break;
                        }

                        break;
                }
            }

            _expression.clearVariablesProperties();
        } catch (DivideByZeroException e) {
            ExceptionHandler.logException(e);
        } catch (Exception e) {
            logException(e);
        }

        return result;
    }

    /**
     * Prepares the expression with initializeForSQLStatement and the context instead of the
     * element values used by the other evaluators, and returns the operand itself so the caller
     * gets both value and type. Exceptions are logged and rethrown, so the method returns only
     * after a successful computation.
     */
    public ExpressionOperand evaluateForSQL(Object context) throws Exception
    {
        ExpressionOperand calculatedValue = null;

        try {
            _expression.initializeForSQLStatement(context);
            IExpressionElement rootElement = _expression.getRootElement();
            calculatedValue = rootElement.getElementValue();

            _expression.clearVariablesProperties();
        } catch (Exception e) {
            logException(e);
        }

        return calculatedValue;
    }

    /**
     * Same steps as evaluate, but a number counts as true only when it is above zero: -2 gives
     * false here and true in evaluate. There is no separate DivideByZeroException branch, so every
     * exception is logged and rethrown.
     */
    public boolean evaluateForSql(Object context) throws Exception
    {
        boolean result = false;

        try
        {
            if (!_expression.isInitialized()) {
                _expression.initialize();
            }

            prepareElementsValuesByContextData(context, null);

            IExpressionElement rootElement = _expression.getRootElement();
            ExpressionOperand calculatedValue = rootElement.getElementValue();

            if (calculatedValue.getValue() != null)
            {
                switch (_valueType) {
                    case Value:
                    case YesNo:

                        switch (calculatedValue.getValueType()) {
                            case Value:
                            case Quanity: {
                                BigDecimal decimalValue = (BigDecimal) calculatedValue.getValue();

                                // BigDecimal.compareTo returns -1, 0 or 1, so only 1 means the
                                // value is above zero.
                                if (decimalValue.compareTo(BigDecimal.ZERO) == 1) {
                                    result = true;
                                } else {
                                    result = false;
                                }

                                break;
                            }

                            case YesNo:
                                result = calculatedValue.getValue() instanceof BigDecimal
                                        ? ((BigDecimal) calculatedValue.getValue()).compareTo(BigDecimal.ZERO) > 0
                                        : (Boolean) calculatedValue.getValue();
                                break;

                            default:
                                result = !calculatedValue.getValue().toString().isEmpty();
                                break;
                        }

                        break;
                }
            }

            _expression.clearVariablesProperties();
        } catch (Exception e) {
            logException(e);
        }

        return result;
    }

    public Object evaluateWithResult(Object context) throws Exception
    {
        return evaluateWithResult(context, null);
    }

    /**
     * Returns the computed value of any type, or null; the rule's value type plays no part here.
     * The rule owner is passed on to RulesManager when element values are fetched.
     */
    public Object evaluateWithResult(Object context, Object ruleOwner) throws Exception
    {
        Object result = null;

        try
        {
            if (!_expression.isInitialized()) {
                _expression.initialize();
            }

            prepareElementsValuesByContextData(context, ruleOwner);

            IExpressionElement rootElement = _expression.getRootElement();
            ExpressionOperand calculatedValue = rootElement.getElementValue();

            if (calculatedValue.getValue() != null) {
                result = calculatedValue.getValue();
            }

            _expression.clearVariablesProperties();
        }
        catch (Exception e)
        {
            logException(e);
        }

        return result;
    }

    /**
     * Global elements give null. Otherwise the context is searched first, then its owner entity,
     * for an association mapping to the element's connected entity; the result pairs the element
     * that had the mapping with the mapping text.
     */
    public Pair<EntityElement, String> getAssociationInfo(RuleElement ruleElement, EntityElement context)
    {
        Pair<EntityElement, String> result = null;

        if (!ruleElement.isGlobal()) {
            result = getAssociatedElement(ruleElement, context);

            if (result == null) {
                EntityElement owner = context.getOwnerEntity();

                if (owner != null) {
                    result = getAssociatedElement(ruleElement, owner);
                }
            }
        }

        return result;
    }

    public Expression getExpression()
    {
        return _expression;
    }

    public String getExpressionFormula()
    {
        return _expression.getExpressionFormula();
    }

    public int getRuleId()
    {
        return _ruleId;
    }

    /**
     * A global element takes its data from the context itself. Otherwise the search tries the
     * context, then the entity associated with it, then the same two steps on the context's direct
     * owner; null means no source was found.
     */
    public EntityElement getSourceElement(RuleElement ruleElement, EntityElement context, EntityElement ruleOwner) throws Exception
    {
        EntityElement result = context;

        if (!ruleElement.isGlobal()) {
            result = getElement(ruleElement, context, ruleOwner);

            if (result == null) {
                result = getElementFromOwner(ruleElement, context, ruleOwner);
            }
        }

        return result;
    }

    public Integer getValueEntityElementId()
    {
        return _valueEntityElementId;
    }

    public Integer getValueEntityId()
    {
        return _valueEntityId;
    }

    public AttributeType getValueTypeId()
    {
        return _valueType;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append("RuleId: ");
        result.append(_ruleId);

        String expressionFormula = getExpressionFormula();

        if (expressionFormula != null && !expressionFormula.isEmpty()) {
            result.append("\n");
            result.append("ExpressionFormula = ");
            result.append(expressionFormula);
        }

        return result.toString();
    }

    /**
     * Null when the element has no connected entity or the entity element holds no mapping for it.
     */
    private Pair<EntityElement, String> getAssociatedElement(RuleElement element, EntityElement entityElement)
    {
        Pair<EntityElement, String> result = null;

        if (entityElement == null) {
            return result;
        }

        Integer connectedEntityId = element.getConnectedEntityId();

        if (connectedEntityId == null) {
            return result;
        }

        String fieldMapping = entityElement.getEntityAssociationInfo(connectedEntityId);

        if (fieldMapping != null) {
            result = new Pair<>(entityElement, fieldMapping);
        }

        return result;
    }

    private EntityElement getElement(RuleElement ruleElement, EntityElement entityElement, EntityElement ruleOwner) throws Exception
    {
        EntityElement value = getElementFromContext(ruleElement, entityElement, ruleOwner);

        // The associated entity is consulted only when the context itself gives no match.
        if (value == null) {
            value = getElementFromEntitiesAssociatedWithContext(ruleElement, entityElement, ruleOwner);
        }

        return value;
    }

    private EntityElement getElementFromContext(RuleElement element, EntityElement entityElement, EntityElement ruleOwner) throws Exception
    {
        EntityElement result = null;

        if (entityElement == null) {
            return result;
        }

        String elementName = element.getName();

        // The "@" prefix is dropped because custom context data is looked up by the bare name.
        if (elementName.startsWith("@")) {
            elementName = elementName.substring(1);
        }

        result = getFromEntityElement(element, elementName, entityElement, ruleOwner);

        return result;
    }

    private EntityElement getElementFromEntitiesAssociatedWithContext(RuleElement element, EntityElement entityElement, EntityElement ruleOwner) throws Exception
    {
        EntityElement result = null;

        if (entityElement == null) {
            return result;
        }

        String elementName = element.getName();

        if (elementName.startsWith("@")) {
            elementName = elementName.substring(1);
        }

        Integer connectedEntityId = element.getConnectedEntityId();
        // Only the entity associated through the element's connected entity id is searched.
        EntityElement associatedEntityElement = entityElement.getAssociatedEntity(connectedEntityId);

        if (associatedEntityElement == null) {
            return result;
        }

        result = getFromEntityElement(element, elementName, associatedEntityElement, ruleOwner);

        return result;
    }

    /**
     * Goes up one level only: getElement does not climb further, so the owner's own owner is never
     * searched.
     */
    private EntityElement getElementFromOwner(RuleElement ruleElement, EntityElement entity, EntityElement ruleOwner) throws Exception
    {
        EntityElement result = null;

        if (entity == null) {
            return result;
        }

        EntityElement owner = entity.getOwnerEntity();

        if (owner == null) {
            return result;
        }

        result = getElement(ruleElement, owner, ruleOwner);

        return result;
    }

    /**
     * Walks every parent entity of the item, skipping those whose id differs from the element's
     * connected entity; each remaining entity may set the result, so the last one to set it wins.
     * With two matching parents, where the first has custom data and the second a static
     * connection, both yield the item itself.
     */
    private EntityElement getFromEntityElement(RuleElement element, String elementName, EntityElement item, EntityElement ruleOwner) throws Exception
    {
        EntityElement result = null;

        List<Entity> entityCollection = item.getParentEntities();
        Integer connectedEntityElementId = element.getConnectedEntityElementId();
        Integer connectedEntityId = element.getConnectedEntityId();

        for (Entity entity : entityCollection)
        {
            int entityId = entity.getId();

            // connectedEntityId is unboxed here, so the check compares numbers; a null connected
            // entity lets every parent through.
            if (connectedEntityId != null && connectedEntityId != entityId) {
                continue;
            }

            // Custom data stored for this entity under the element's name makes the item itself
            // the source.
            String contextData = ContextCustomDataProvider.getValue(EntityType.Entity.getValue(), entityId, elementName);

            if (contextData != null) {
                result = item;
                continue;
            }

            // A static connection also uses the item itself; the branches below apply only to
            // dynamic connections.
            if (!element.isConnectionIsDynamic()) {
                result = item;
                continue;
            }

            // Dynamic attributes, with no dynamic entity id or the attribute type, are read as a
            // dynamic field by the connected element id; a field that is not an EntityElement
            // leaves the result as it was.
            if (element.getDynamicEntityId() == null || element.getDynamicEntityId() == EntityType.Attribute.getValue())
            {
                if (item instanceof IDynamicFieldSupport)
                {
                    IDynamicFieldSupport dynamicFieldSupport = (IDynamicFieldSupport) item;
                    IDynamicField field = dynamicFieldSupport.getDynamicField(connectedEntityElementId);

                    if (field instanceof EntityElement) {
                        result = (EntityElement) field;
                    }
                }

                continue;
            }

            // Product connections fetch the product object by the connected element id.
            if (element.getDynamicEntityId() != null && element.getDynamicEntityId() == EntityType.Product.getValue())
            {
                if (item instanceof IProductCollectionSupport)
                {
                    IProductCollectionSupport productCollectionSupport = (IProductCollectionSupport) item;
                    result = productCollectionSupport.getProductObject(connectedEntityElementId);
                }

                continue;
            }

            // Any other dynamic entity type: with a connected element id the lookup also receives
            // the rule owner; without one, a stored field value picks the entity, and with neither
            // the item itself is used.
            if (element.getDynamicEntityId() != null && item instanceof IDynamicEntitySupport)
            {
                IDynamicEntitySupport dynamicEntitySupport = (IDynamicEntitySupport) item;

                if (connectedEntityElementId != null)
                {
                    result = dynamicEntitySupport.getDynamicEntity(element.getDynamicEntityId(), connectedEntityElementId, ruleOwner);
                }
                else
                {
                    Integer dynamicEntityFieldValue = element.getDynamicEntityFieldValue();

                    if (dynamicEntityFieldValue != null) {
                        result = dynamicEntitySupport.getDynamicEntity(element.getDynamicEntityId(), dynamicEntityFieldValue);
                    } else {
                        result = item;
                    }
                }

            }
        }

        return result;
    }

    /**
     * Always rethrows, so the callers' catch blocks only add the rule id and formula to the log
     * and never swallow the exception.
     */
    private void logException(Exception e) throws Exception
    {
        String message = "Błąd wyliczania reguły\n" + toString();
        ExceptionHandler.logException(e, message);
        throw e;
    }

    /**
     * Must run after the expression is initialized, because it walks the expression's elements.
     */
    private void prepareElementsValuesByContextData(Object context, Object ruleOwner) throws Exception
    {
        _itemsValues.clear();

        RuleElement ruleElement;

        for (Map.Entry<String, RuleElement> item : _items.entrySet())
        {
            String elementName = item.getKey();

            //elementName może zawierać prefix @, który na tym etapie nie jest istotny
            String valueName = elementName.startsWith("@") ? elementName.substring(1) : elementName;

            ruleElement = item.getValue();

            // Null values are not stored, so a variable whose element gives no value receives null
            // from the map lookup below.
            Object value = RulesManager.getInstance().getValueForRuleElement(ruleElement, context, ruleOwner);

            if (value != null) {
                _itemsValues.put(valueName, value);
            }
        }

        Iterator<IExpressionElement> iterator = _expression.iterator();

        while (iterator.hasNext())
        {
            IExpressionElement item = iterator.next();

            if (item.isVariable())
            {
                ExpressionOperand operand = (ExpressionOperand) item;
                // Constant operands keep their own value; the others are matched by name, so a
                // variable named x takes the value of the element registered as "@x" or "x".
                operand.setValue(operand.isConstOperand()?operand.getConstVariableValue():_itemsValues.get(operand.getName()));
            }
            else if (item.isOperator())
            {
                IExpressionOperator operator = (IExpressionOperator) item;
                // Operators get the evaluation context; the other two arguments are always null
                // here.
                operator.setCurrentContext(context, null, null);
            }
        }
    }
}
