/*
 * Represents one operand of an expression. An operand is either a literal or a variable reference.
 * A literal's text is parsed at once into a typed value: null, number, date-time, list or text. A
 * variable is marked by the @ prefix, and its value is supplied later through setValue. Parsing
 * records both a coarse AttributeType and a finer ExpressionOperandValueType, and compareTo uses
 * them to choose a comparison rule; lists compare by membership. findIds splits a reference name
 * into section, line, element and survey-page ids, and the instance caches that split and its
 * visibility result.
 */
package neon.core.expressions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neon.core.component.AttributeType;

public class ExpressionOperand implements IExpressionElement {
    /**
     * Marks a variable reference; the constructor strips it from the stored name, while the SQL
     * form and setSqlVariable keep it.
     */
    public static final String VariablePrefix = "@";
    private static final String ExclamationString = "!";
    private static final String MatrixReferenceString = "#";
    private static final String PeriodString = ".";
    /**
     * Separator between list items; "1,,2,,3" is a numeric list, because a single comma is read as
     * a decimal separator inside a number.
     */
    private static final String NumericOperandsInSeparator = ",,";
    /**
     * Separator between apostrophe-quoted list items, as in 'a',,'b'.
     */
    private static final String NonNumericOperandsInSeparator = "',,'";

    /**
     * "L#" and "P#" both contain "#", which is why findIds tests them before the bare "#".
     */
    private static final String MatrixLineString = "L" + MatrixReferenceString;
    private static final String SurveyPageString = "P" + MatrixReferenceString;
    public static final String CurrentSectionString = "CSID";
    private static final String EmptyString = "";
    /**
     * Literal text parsed as a null text value, with or without surrounding apostrophes.
     */
    private static final String NullValueString = "NIL";
    private static final String AlternateNullValueString = "'" + NullValueString + "'";
    /**
     * Full texts, including @, that setupIsConstOperand recognises as constants computed on demand
     * by getConstVariableValue.
     */
    public static final String GlobalDataCurrentDate = VariablePrefix + "currentDate";
    public static final String GlobalDataCurrentDateTime = VariablePrefix + "currentDateTime";

    public static final String TimeFormat = "HH:mm";
    public static final String DateFormat = "yyyy-MM-dd";
    public static final String DateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    public static final String DateTimeWithoutSecondsFormat = DateFormat + " " + TimeFormat;

    // data w formacie rrrr-MM-dd (separator '-' lub ':'), opcjonalnie z czasem, opcjonalnie w apostrofach
    private static final Pattern DateRegExPattern =
            Pattern.compile("^'?((((19|20)(([02468][048])|([13579][26]))(:|-)02(:|-)29))|((20[0-9][0-9])|(19[0-9][0-9]))(:|-)((((0[1-9])|(1[0-2]))(:|-)((0[1-9])|(1\\d)|(2[0-8])))|((((0[13578])|(1[02]))-31)|(((0[1,3-9])|(1[0-2]))-(29|30)))))(\\x20)?(((0?[1-9]|1[012])(:[0-5]\\d){0,2}(?i:\\x20[AP]M))|([01]\\d|2[0-3])(:[0-5]\\d){1,2})?'?$");
    /**
     * Accepts an optional sign and at most one period or comma as decimal separator, e.g. "-3,5",
     * ".5" or "7."; a second comma, as in "1,,2", fails the match.
     */
    private static final Pattern NumericRegExPattern =
            Pattern.compile("(^(\\+|-)?\\d*(\\.|\\,)?\\d*[0-9]+\\d*$)|(^(\\+|-)?[0-9]+\\d*(\\.|\\,)\\d*$)");
    /**
     * Requires at least two apostrophe-quoted items joined by ",,", e.g. "'a',,'b'".
     */
    private static final Pattern CollectionRegExPattern = Pattern.compile("^('.*')(,,'[^']*')+$");

    /**
     * One shared matcher, reset to each input in formatValue, to turn decimal commas into periods.
     */
    private static final Matcher CompiledMatcher =
            Pattern.compile(",", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE).matcher("");

    /**
     * Value or Variable from ExpressionOperandType, fixed at construction; the no-argument
     * constructor always gives Value.
     */
    private final                       int             _operandType;
    /**
     * True for variables whose name, after @, begins with "E".
     */
    private final                       boolean         _referenceToEntity;
    /**
     * Cached result of isVisible; null means not yet computed.
     */
    private                             Boolean         _isVisible;
    private                             AttributeType   _valueType;
    private                             Object          _associatedValues;
    /**
     * For a variable this stays null until setValue supplies a value.
     */
    private                             Object          _value;
    /**
     * Literal text for value operands, or the name without @ for variables; getName and findIds
     * read it.
     */
    private                             String          _operand;
    /**
     * Name with the @ prefix, used when the operand feeds a SQL statement.
     */
    private                             String          _sqlVariable;
    /**
     * Lazily filled result of findIds(_operand); it is never cleared, not even by reset.
     */
    private                             Object[]        _operandData;
    private                             String          _displayValue;
    private                             List<String>    _displayValues;
    private                             ExpressionOperandValueType      _detailValueType;
    private                             IVisibilityCalculator           _visibilityCalculator;
    private                             String          _label;
    private                             ConstOperandType                _constOperandType;

    /**
     * Empty Value operand, used by copy and the comparison helpers as a holder that setValue fills
     * later.
     */
    public ExpressionOperand() {
        super();

        this._operand = null;
        this._operandType = ExpressionOperandType.Value;
        this._value = null;
        this._valueType = null;
        this._referenceToEntity = false;
    }

    public ExpressionOperand(String operand) throws ParseException {
        this(operand, false);
    }

    public ExpressionOperand(String operand, boolean forSQlStatement) throws ParseException {
        super();

        // The text must be non-null; a leading @ makes a variable whose value stays null, while
        // anything else is parsed immediately.
        if (operand.startsWith(VariablePrefix)) {
            this._operand = operand.substring(VariablePrefix.length());

            this._operandType = ExpressionOperandType.Variable;
            this._value = null;

            // Passes the text with @, because the constant names include the prefix.
            setupIsConstOperand(operand);

            // Only operands built for SQL remember their full text, e.g. "@x".
            if(forSQlStatement) {
                this._sqlVariable = operand;
            }

            // e.g. "@E12" gives the name "E12" and marks an entity reference.
            _referenceToEntity = _operand.startsWith("E");
        } else {
            this._operand = operand;
            this._operandType = ExpressionOperandType.Value;

            // For non-null text parseStringValue always returns a result, so value and both types
            // are set here.
            OperandWithType operandWithType = parseStringValue(_operand);

            if (operandWithType != null) {
                this._value = operandWithType.value;
                this._valueType = operandWithType.valueType;
                this._detailValueType = operandWithType.detailValueType;
            } else {
                this._value = null;
            }

            _referenceToEntity = false;
        }
    }

    // Zwraca: [id sekcji, id definicji wpisu sekcji, id elementu linii, id strony ankiety, nazwa pseudo-operandu]
    public static Object[] findIds(String value) {
        // Markers are tested in the order P#, L#, #, then !, so text containing "L#" never reaches
        // the bare "#" branch; any non-numeric id part throws NumberFormatException from Integer
        // parsing.
        Integer eSectionId = null, eSectionLineId = null, eSectionLineElementId = null, eSurveyPageId = null;
        String pseudoName = null;

        int intIndex = value.indexOf(ExclamationString);
        int surveyPageIndex = value.indexOf(SurveyPageString);
        int sectionLineIndex = value.indexOf(MatrixLineString);
        int sectionIndex = value.indexOf(MatrixReferenceString);

        if (surveyPageIndex > -1) {
            // Skips the two characters of "P#"; e.g. "P#3" gives survey page 3.
            String strPageId = value.substring(surveyPageIndex + 2);

            eSurveyPageId = Integer.parseInt(strPageId);
        } else if (sectionLineIndex > -1) {
            String strSectionId, strElementId, strTmpValue = value.substring(sectionLineIndex + 2);

            intIndex = strTmpValue.indexOf(ExclamationString);

            if (intIndex > -1) {
                strSectionId = strTmpValue.substring(0, intIndex);
                strElementId = strTmpValue.substring(intIndex + 1);

                eSectionLineId = Integer.valueOf(strSectionId);
                eSectionLineElementId = Integer.valueOf(strElementId);
            } else {
                if(strTmpValue.equals(CurrentSectionString))
                    pseudoName = CurrentSectionString;
                else
                    eSectionLineElementId = Integer.valueOf(strTmpValue);
            }
        } else if (sectionIndex > -1) {
            String strSectionId, strSectionLineId, strTmpValue = value.substring(sectionIndex + 1);

            intIndex = strTmpValue.indexOf(ExclamationString);

            if (intIndex > -1) {
                strSectionId = strTmpValue.substring(0, intIndex);
                strSectionLineId = strTmpValue.substring(intIndex + 1);

                eSectionId = Integer.valueOf(strSectionId);
                eSectionLineId = Integer.valueOf(strSectionLineId);
            } else {
                if(strTmpValue.equals(CurrentSectionString))
                    pseudoName = CurrentSectionString;
                else
                    eSectionId = Integer.valueOf(strTmpValue);
            }
        } else if (intIndex > -1) {
            String strSectionLineId, strTmpValue;

            strSectionLineId = value.substring(0, intIndex);
            strTmpValue = value.substring(intIndex + 1);

            eSectionLineId = Integer.valueOf(strSectionLineId);

            if(strTmpValue.equals(CurrentSectionString))
                pseudoName = CurrentSectionString;
            else
                eSectionLineElementId = Integer.valueOf(strTmpValue);
        } else {
            // A plain number such as "9" is read as a section line id.
            eSectionLineId = Integer.valueOf(value);
        }

        return new Object[] { eSectionId, eSectionLineId, eSectionLineElementId, eSurveyPageId, pseudoName };
    }

    /**
     * Both operands must have values, or a LibraryException is thrown. The type checks are tried
     * in order, so a list on either side takes precedence over the boolean/numeric rule. Type
     * pairs not listed, such as text against a number or YesNo against YesNo, throw. List
     * comparisons return only 0 or 1.
     */
    public int compareTo(ExpressionOperand another) throws LibraryException, ParseException {
        int compareResult = 0;

        Object anotherValue = another.getValue();

        if (_value == null || anotherValue == null) {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "645a9d88-9d47-4b36-a5b1-e2afb062868c", "Nie można porównać z nullem",
                    ContextType.Error));
        } else {
            AttributeType anotherValueType = another.getValueType();
            // Each pair of lines reduces to "both types equal one AttributeType", since && binds
            // tighter than ?:.
            boolean bothAreNumbers = _valueType == AttributeType.Value ? true : false;

            bothAreNumbers = bothAreNumbers && (anotherValueType == AttributeType.Value) ? true : false;

            boolean bothAreDateTimes = _valueType == AttributeType.DateTime ? true : false;

            bothAreDateTimes = bothAreDateTimes && (anotherValueType == AttributeType.DateTime) ? true : false;

            boolean bothAreStrings = _valueType == AttributeType.Text ? true : false;

            bothAreStrings = bothAreStrings && (anotherValueType == AttributeType.Text) ? true : false;

            boolean firstIsCollection = _valueType == AttributeType.List ? true : false;

            boolean secondIsCollection = anotherValueType == AttributeType.List ? true : false;

            boolean booleanAndNumeric = _valueType == AttributeType.YesNo && anotherValueType == AttributeType.Value;

            boolean numericAndBoolean = _valueType == AttributeType.Value && anotherValueType == AttributeType.YesNo;

            if (bothAreNumbers) {
                compareResult = compareNumericOperands(anotherValue);
            } else if (bothAreDateTimes) {
                compareResult = compareDateTimeOperands(another);
            } else if (bothAreStrings) {
                compareResult = compareStringOperands(anotherValue);
            } else if (firstIsCollection || secondIsCollection) {
                compareResult = compareWithCollectionOperand(another, firstIsCollection, secondIsCollection);
            } else if (booleanAndNumeric || numericAndBoolean) {
                compareResult = compareBooleanAndNumeric(another);
            } else {
                throw new LibraryException(Dictionary.getInstance().translate(
                        "de23b6e5-62aa-483e-8b59-bfcfc33c6bef",
                        "Nie można porównać wartości o różnych typach",
                        ContextType.Error));
            }
        }

        return compareResult;
    }

    /**
     * Builds a new Value operand carrying value, type, display data, label and visibility
     * calculator; name, variable kind, SQL name, associated values and constant kind are not
     * carried over. Because getValue is typed Object, setValue(Object) runs and the value keeps
     * its Java class. setValueType then restores the source type. The detail type comes from the
     * value's class and stays null for lists. The display-values list is shared, not rebuilt.
     */
    public ExpressionOperand copy() {
        ExpressionOperand expressionOperand = new ExpressionOperand();

        expressionOperand.setVisibilityCalculator(_visibilityCalculator);
        expressionOperand.setLabel(_label);
        expressionOperand.setValue(getValue());
        expressionOperand.setDisplayValue(_displayValue);
        expressionOperand.setValueType(_valueType);
        expressionOperand.setDisplayValues(_displayValues);

        return expressionOperand;
    }

    public Object getAssociatedValues() {
        return _associatedValues;
    }

    public void setAssociatedValues(Object associatedValues) {
        this._associatedValues = associatedValues;
    }

    /**
     * Computes the current date, or the current time without seconds, anew on each call for the
     * two constants; other operands get null, and _value is not changed.
     */
    public Object getConstVariableValue() {
        Object value = null;

        if (isConstOperand()) {
            switch (_constOperandType) {
                case CurrentDate:
                    value = DateCalculator.getCurrentDate();
                    break;
                case CurrentDateTime:
                    value = DateCalculator.getCurrentTimeWithoutSeconds();
                    break;
            }
        }

        return value;
    }

    public ExpressionOperandValueType getDetailValueType() {
        return _detailValueType;
    }

    public void setDetailValueType(ExpressionOperandValueType detailValueType) {
        this._detailValueType = detailValueType;
    }

    public String getDisplayValue() {
        return this._displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this._displayValue = displayValue;
    }

    public List<String> getDisplayValues() {
        return _displayValues;
    }

    public void setDisplayValues(List<String> displayValues) {
        this._displayValues = displayValues;
    }

    @Override
    public ExpressionOperand getElementValue() throws Exception {
        return this;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        this._label = label;
    }

    public String getName() {
        // null for literals; for "@abc" this returns "abc".
        return _operandType == ExpressionOperandType.Value ? null : _operand;
    }

    public Object[] getNameAsTable() {
        // Requires a non-null _operand, so operands from the no-argument constructor cannot use
        // this. The split is computed once, which holds because _operand is not reassigned after
        // construction.
        if (_operandData == null)
            _operandData = findIds(_operand);

        return _operandData;
    }

    public Boolean getResultAsBoolean() {
        Boolean resultantBooleanValue = null;

        // Numbers and YesNo values are cast to BigDecimal and are true when non-zero; compareTo
        // ignores scale, so "0.00" gives false. Other types are true when their text is non-empty.
        // With no value or no type the result is null.
        if (_value != null && _valueType != null) {
            switch (_valueType) {
                case Value:
                case YesNo:
                    resultantBooleanValue = ((BigDecimal) _value).compareTo(BigDecimal.ZERO) != 0;
                    break;
                default:
                    resultantBooleanValue = _value.toString().isEmpty() ? false : true;
                    break;
            }
        }

        return resultantBooleanValue;
    }

    public String getSqlVariable() {
        return _sqlVariable;
    }

    public void setSqlVariable(String sqlVariable) {
        // e.g. "x" is stored as "@x"; "@x" and null are stored as given.
        if (sqlVariable != null && !sqlVariable.startsWith(VariablePrefix))
            this._sqlVariable = VariablePrefix + sqlVariable;
        else
            this._sqlVariable = sqlVariable;
    }

    @Nullable
    public Object getValue() {
        Object value = null;

        // Returns _value in both cases, so a variable not yet given a value yields null.
        if (_operandType != ExpressionOperandType.Variable || this._value != null)
            value = this._value;

        return value;
    }

    /**
     * Parses text by the same rules as literals, e.g. "3,5" becomes 3.5 typed Value/Decimal. A
     * null argument clears only the value and leaves both types as they were.
     */
    public void setValue(String value) throws ParseException {
        OperandWithType operandWithType = parseStringValue(value);

        if (operandWithType != null) {
            this._value = operandWithType.value;
            this._valueType = operandWithType.valueType;
            this._detailValueType = operandWithType.detailValueType;
        } else {
            this._value = null;
        }
    }

    @NonNull
    public String getValueAsString() {
        // Never null: a missing value gives the empty string.
        String value = EmptyString;
        Object operandValue = getValue();

        if (operandValue != null)
            value = operandValue.toString();

        return value;
    }

    public AttributeType getValueType() {
        return _valueType;
    }

    public void setValueType(AttributeType valueType) {
        this._valueType = valueType;
    }

    public IVisibilityCalculator getVisibilityCalculator() {
        return _visibilityCalculator;
    }

    public void setVisibilityCalculator(IVisibilityCalculator visibilityCalculator) {
        // Clears the cached visibility so the next isVisible asks the new calculator.
        this._isVisible  = null;
        this._visibilityCalculator = visibilityCalculator;
    }

    public boolean isConstOperand() {
        return _constOperandType != null;
    }

    @Override
    public boolean isOperator() {
        return false;
    }

    public boolean isReferenceToEntity() {
        return _referenceToEntity;
    }

    @Override
    public boolean isVariable() {
        return _operandType == ExpressionOperandType.Variable;
    }

    public boolean isVisible() throws Exception {
        // Computed once and cached; without a calculator the operand counts as not visible. If the
        // calculator throws, the cache stays empty and the next call asks again.
        if (_isVisible == null)
            _isVisible = _visibilityCalculator != null && _visibilityCalculator.isVisible();

        return _isVisible;
    }

    /**
     * Casting null to String picks the parsing overload, which clears the value but keeps both
     * value types. Display value, display values and the cached ids are left as they were.
     */
    public void reset() throws Exception {
        setAssociatedValues(null);
        setValue((String) null);
        setLabel(null);
        setVisibilityCalculator(null);
    }

    public void setDetailValueTypeId(Integer detailValueTypeId){
        // A null id clears the detail type; otherwise the type is looked up by id.
        this._detailValueType = detailValueTypeId == null ? null : ExpressionOperandValueType.getType(detailValueTypeId);

    }

    /**
     * Types the value by its runtime class. The overload is chosen at compile time, so a String
     * passed through an Object reference lands here and is stored as text without parsing.
     */
    public void setValue(Object value) {
        if (value instanceof BigDecimal) {
            this._value = value;
            this._valueType = AttributeType.Value;
            this._detailValueType = ExpressionOperandValueType.Decimal;
        } else if (value instanceof String) {
            this._value = value;
            this._valueType = AttributeType.Text;
            this._detailValueType = ExpressionOperandValueType.Text;
        } else if (value instanceof Date) {
            this._value = value;
            this._valueType = AttributeType.DateTime;
            this._detailValueType = ExpressionOperandValueType.DateTime;
        } else if (value instanceof Float) {
            // Going through toString keeps the float's printed digits, e.g. 0.1f becomes 0.1
            // rather than the long binary expansion that conversion through double gives.
            this._value = new BigDecimal(value.toString());
            this._valueType = AttributeType.Value;
            this._detailValueType = ExpressionOperandValueType.Decimal;
        } else if (value instanceof BigInteger) {
            // Kept exactly, whatever its size.
            this._value = new BigDecimal((BigInteger) value);
            this._valueType = AttributeType.Value;
            this._detailValueType = ExpressionOperandValueType.Integer;
        } else if (value instanceof Integer) {
            this._value = BigDecimal.valueOf(((Integer) value).longValue());
            this._valueType = AttributeType.Value;
            this._detailValueType = ExpressionOperandValueType.Integer;
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0 so that they compare numerically with Value operands.
            this._value = ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
            this._valueType = AttributeType.YesNo;
            this._detailValueType = ExpressionOperandValueType.Boolean;
        } else if (value instanceof Collection) {
            // The detail type is not changed for lists, so it keeps whatever was set before.
            this._value = value;
            this._valueType = AttributeType.List;
        } else {
            // Any other class, for example Long or Double, is kept unchanged but typed Text; null
            // also lands here.
            this._value = value;
            this._valueType = AttributeType.Text;
            this._detailValueType = ExpressionOperandValueType.Text;
        }
    }

    /**
     * Reached only for YesNo against Value. Both sides are normally BigDecimal already, since
     * setValue stores booleans as 1 or 0; a raw Boolean is mapped the same way. e.g. true against
     * 1 gives 0.
     */
    private int compareBooleanAndNumeric(ExpressionOperand another) {
        int compareResult;
        Object arg1 = this._value;
        Object arg2 = another.getValue();
        BigDecimal value1 = arg1 instanceof Boolean
                ? (Boolean)arg1 ? BigDecimal.ONE :
                    BigDecimal.ZERO :
                (BigDecimal)arg1;
        BigDecimal value2 = arg2 instanceof Boolean
                ? (Boolean)arg2 ? BigDecimal.ONE :
                    BigDecimal.ZERO :
                (BigDecimal)arg2;

        compareResult = value1.compareTo(value2);

        return compareResult;
    }

    /**
     * Returns 1, -1 or 0 from after and before, so equal instants give 0.
     */
    private int compareDateTimeOperands(ExpressionOperand another) {
        int compareResult = 0;
        Date arg1 = (Date) this._value;
        Date arg2 = (Date) another.getValue();

        if (arg1.after(arg2))
            compareResult = 1;
        else if (arg1.before(arg2))
            compareResult = -1;

        return compareResult;
    }

    private int compareNumericOperands(Object anotherValue) {
        int compareResult;
        BigDecimal arg1 = (BigDecimal) this._value;
        BigDecimal arg2 = (BigDecimal) anotherValue;

        // compareTo ignores scale, so 2.0 and 2 compare equal.
        compareResult = arg1.compareTo(arg2);

        return compareResult;
    }

    private int compareStringOperands(Object anotherValue) {
        int compareResult;
        String arg1 = (String) this._value;
        String arg2 = (String) anotherValue;

        // Case-insensitive, so "abc" and "ABC" compare equal.
        compareResult = arg1.compareToIgnoreCase(arg2);

        return compareResult;
    }

    /**
     * Tests membership rather than order: the result is 0 when a match is found and 1 otherwise,
     * never negative. Callers always pass at least one true flag.
     */
    private int compareWithCollectionOperand(ExpressionOperand another, boolean isFirstCollection, boolean isSecondCollection) throws LibraryException, ParseException {
        int result = 1;

        // With two lists the result is 0 when any item of the first equals any item of the second.
        // Each item is rebuilt from its text, the first side through the constructor and the
        // second through setValue(String), so 5 and "5" match.
        if (isFirstCollection && isSecondCollection) {
            boolean found = false;
            Collection<?> col1 = (Collection<?>)this.getValue();
            Collection<?> col2 = (Collection<?>)another.getValue();
            Iterator<?> iterator1 = col1.iterator();

            while (!found && iterator1.hasNext()) {
                Object obj1 = iterator1.next();
                Iterator<?> iterator2 = col2.iterator();
                // One holder is reused for every item of the second list.
                ExpressionOperand expressionOperand1 = new ExpressionOperand();
                ExpressionOperand expressionOperand2 = new ExpressionOperand(obj1.toString());

                while (!found && iterator2.hasNext()) {
                    Object obj2 = iterator2.next();

                    expressionOperand1.setValue(obj2.toString());

                    if (expressionOperand2.compareTo(expressionOperand1) == 0)
                        found = true;
                    else
                        found = false;
                }
            }

            if (found)
                result = 0;
            else
                result = 1;
        } else if (isFirstCollection || isSecondCollection){
            // Pair items are compared by their first member through setValue(Object), which keeps
            // its Java type; other items are reparsed from text. Null items, and pairs with a null
            // first member, leave found false and the loop moves on.
            if (isFirstCollection) {
                Collection<?> collection = (Collection<?>)this.getValue();
                boolean found = false;
                Iterator<?> iterator = collection.iterator();
                ExpressionOperand compareWithValue = new ExpressionOperand();

                while (!found && iterator.hasNext()) {
                    Object obj = iterator.next();

                    if (obj != null) {
                        if (obj instanceof Pair) {
                            Pair<Object, String> matrixCell = (Pair<Object, String>) obj;

                            if (matrixCell.first != null) {
                                compareWithValue.setValue(matrixCell.first);

                                // Recurses into compareTo, so each item and the other operand must
                                // have comparable types, or a LibraryException ends the search.
                                if (compareWithValue.compareTo(another) == 0)
                                    found = true;
                                else
                                    found = false;
                            } else {
                                found = false;
                            }
                        } else {
                            compareWithValue.setValue(obj.toString());

                            if (compareWithValue.compareTo(another) == 0)
                                found = true;
                            else
                                found = false;
                        }
                    }
                }

                if (found) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else {
                // Here this operand is the scalar, compared against each list item reparsed from
                // text.
                Collection<?> collection = (Collection<?>)another.getValue();
                boolean found = false;
                Iterator<?> iterator = collection.iterator();
                ExpressionOperand compareWithValue = new ExpressionOperand();

                while (!found && iterator.hasNext()) {
                    Object obj = iterator.next();

                    compareWithValue.setValue(obj.toString());

                    if (compareTo(compareWithValue) == 0)
                        found = true;
                    else
                        found = false;
                }

                if (found)
                    result = 0;
                else
                    result = 1;
            }
        }

        return result;
    }

    /**
     * A numeric list is split on ",,", e.g. "1,,2,,3" gives three Decimal items. For a quoted list
     * the outer apostrophes are removed and items are split on "',,'", so "'a',,'b'" gives "a" and
     * "b". Each item is reparsed, and the list's detail type is taken from the first item; an item
     * NIL adds null.
     */
    private OperandWithType createCollection(String stringValue, boolean numericCollection) throws ParseException {
        String[] values;
        List<Object> value = null;
        ExpressionOperandValueType detailValueType = null;

        if (numericCollection)
            values = stringValue.split(NumericOperandsInSeparator);
        else
            values = stringValue.substring(1, stringValue.length() - 1).split(NonNumericOperandsInSeparator);

        for (String val : values) {
            if (value == null)
                value = new ArrayList<>();

            OperandWithType detailOperand = parseStringValue(val);

            if (detailOperand != null) {
                if (detailValueType == null)
                    detailValueType = detailOperand.detailValueType;

                value.add(detailOperand.value);
            }
        }

        return new OperandWithType(value, AttributeType.List, detailValueType);
    }


    private OperandWithType createDateTime(String stringValue) throws ParseException {
        // Apostrophes are stripped independently at each end; ExpressionValueFormatter then
        // returns the date together with its detail type.
        String stringDate =
                stringValue.startsWith("'") ? stringValue.substring(1) : stringValue;

        stringDate =
                stringDate.endsWith("'") ? stringDate.substring(0, stringDate.length() - 1) : stringDate;

        Pair<Date, ExpressionOperandValueType> exprValue = ExpressionValueFormatter.textToDate(stringDate);

        return new OperandWithType(exprValue.first, AttributeType.DateTime, exprValue.second);
    }

    private OperandWithType createNullString() {
        // NIL yields a null value that is still typed Text.
        return new OperandWithType(null, AttributeType.Text, ExpressionOperandValueType.Text);
    }

    private OperandWithType createNumeric(String stringValue) {
        BigDecimal value = formatValue(stringValue);

        return new OperandWithType(value, AttributeType.Value, ExpressionOperandValueType.Decimal);
    }

    private OperandWithType createString(String stringValue) {
        // Only one apostrophe is stripped at each end, so inner ones stay, e.g. "'it''s'" becomes
        // "it''s".
        String value = stringValue.startsWith("'") ? stringValue.substring(1) : stringValue;

        value =
                value.endsWith("'") ? value.substring(0, value.length() - 1) : value;

        return new OperandWithType(value, AttributeType.Text, ExpressionOperandValueType.Text);
    }

    private BigDecimal formatValue(String value){
        // Every comma becomes a period, e.g. "-3,5" becomes -3.5; the input already matched
        // NumericRegExPattern, so it has at most one separator.
        return new BigDecimal(CompiledMatcher.reset(value).replaceAll(PeriodString));
    }

    /**
     * Forms are tried in a fixed order: NIL first, then numbers, so text fitting the number
     * pattern is never tried as a date. Unquoted text containing ",," is split as a numeric list
     * and each part reparsed, e.g. "1,,2". Quoted items joined by ",," form a text list, and
     * anything else is text. Only null input returns null.
     */
    private OperandWithType parseStringValue(String stringValue) throws ParseException {
        OperandWithType operandWithType = null;

        if (stringValue != null) {
            if (NullValueString.equals(stringValue) || AlternateNullValueString.equals(stringValue)) {
                operandWithType = createNullString();
            } else if (NumericRegExPattern.matcher(stringValue).find()) {
                operandWithType = createNumeric(stringValue);
            } else if (DateRegExPattern.matcher(stringValue).find()) {
                operandWithType = createDateTime(stringValue);
            } else if (!stringValue.contains("'") && stringValue.contains(NumericOperandsInSeparator)) {
                operandWithType = createCollection(stringValue, true);
            } else if (CollectionRegExPattern.matcher(stringValue).find()) {
                operandWithType = createCollection(stringValue, false);
            } else {
                operandWithType = createString(stringValue);
            }
        }

        return operandWithType;
    }

    private void setupIsConstOperand(String operand) {
        // A null operand leaves the field unchanged; any other text that is not one of the two
        // constants clears it.
        if (operand != null) {
            if (operand.equals(GlobalDataCurrentDate))
                _constOperandType = ConstOperandType.CurrentDate;
            else if (operand.equals(GlobalDataCurrentDateTime))
                _constOperandType = ConstOperandType.CurrentDateTime;
            else
                _constOperandType = null;
        }
    }
}
