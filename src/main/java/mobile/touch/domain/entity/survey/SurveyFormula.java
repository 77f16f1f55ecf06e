package mobile.touch.domain.entity.survey;

import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.service.survey.SurveyFormulaService;

import neon.core.expressions.Expression;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperandValueType;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.IExpressionOperator;
import neon.core.expressions.IVisibilityCalculator;
import neon.core.rules.RuleElement;
import neon.core.rules.RulesManager;

/**
 Wrapper class for expression.
 */
public class SurveyFormula
        implements Comparable
{
    /**
     * This is the only mutable field. It is set after construction through setService and takes no
     * part in equals or hashCode.
     */
    private SurveyFormulaService _service;

    private final boolean _checkValidation;
    private final FormulaCalculationMoment _calculationMoment;
    private final Expression _expression;
    private final Integer _lineEntityElementId;
    private final Integer _lineEntityId;
    private final Integer _surveySectionEntryDefinitionId;
    private final Integer _surveySectionEntryPropertyId;

    /**
     * Zero means the hash has not been computed yet; see hashCode.
     */
    private int _cachedHashCode;


 /**
    Initializes an instance of the SurveyFormula class.
    @param surveySectionEntryPropertyId id of entry property.
    @param surveySectionEntryDefinitionId id of entry definition.
    @param lineEntityId id of line entity.
    @param lineEntityElementId id of element on line entity.
    @param transformedFormula formula after transformations.
    @param checkValidation true if validation of elements is required. Otherwise false.
    @param calculationMoment enum field wrapper. Specifies when the formula is evaluated.
  */
    public SurveyFormula(Integer surveySectionEntryPropertyId, Integer surveySectionEntryDefinitionId,
            Integer lineEntityId, Integer lineEntityElementId, String transformedFormula, boolean checkValidation,
            FormulaCalculationMoment calculationMoment)
    {
        _surveySectionEntryPropertyId = surveySectionEntryPropertyId;
        _surveySectionEntryDefinitionId = surveySectionEntryDefinitionId;
        _lineEntityId = lineEntityId;
        _lineEntityElementId = lineEntityElementId;
        // The expression is keyed by the entry property id, and getExpressionId returns that same
        // value.
        _expression = new Expression(surveySectionEntryPropertyId, transformedFormula);
        _checkValidation = checkValidation;
        _calculationMoment = calculationMoment;
    }

    /**
    Initializes an instance of the SurveyFormula class.
    @param transformedFormula formula after transformations.
        */
    private SurveyFormula(String transformedFormula)
    {
        // Formulas made through create have property id 0, so their expression id is 0. They have
        // no entry or line ids, skip validation and calculate Always.
        this(0, null, null, null, transformedFormula, false, FormulaCalculationMoment.Always);
    }

    /**
    Creates instance of SurveyFormula
    @param transformedFormula formula after transformations.
        */
    public static SurveyFormula create(String transformedFormula)
    {
        SurveyFormula surveyFormula = null;

        // A null formula text gives a null result instead of an instance.
        if(transformedFormula != null)
        {
            surveyFormula = new SurveyFormula(transformedFormula);
        }

        return surveyFormula;
    }


    /**
    Checks if formula can be evaluated depended on survey's state.
    @param survey Current survey.
    @return True if formula can be calculate. False if should not be calculated.
     */
    public boolean canCalculateFormula(Survey survey)
    {
        boolean isInitialized = survey.isInitialized();

        // Passing null for the new flag makes the overload read it from the survey's state.
        return canCalculateFormula(survey, isInitialized, null);
    }

    /**
    Checks if formula can be evaluated depended on survey's state.
    @param survey Current survey.
    @param surveyInitialized Is survey initialized flag.
    @param surveyNew Is survey is a new instance flag.
    @return True if formula can be calculate. False if should not be calculated.
     */
    public boolean canCalculateFormula(Survey survey, Boolean surveyInitialized, Boolean surveyNew)
    {
        boolean isInitialized;
        boolean isNew;

        // An explicit flag overrides the survey's own state, so callers can check the formula as
        // if the survey were in a different state. A null flag reads the state from the survey.
        if (surveyInitialized != null)
        {
            isInitialized = surveyInitialized;
        }
        else
        {
            isInitialized = survey.isInitialized();
        }

        if(surveyNew != null)
        {
            isNew = surveyNew;
        }
        else
        {
            // getState() must not return null here, because equals is called on its result.
            isNew = survey.getState().equals(EntityState.New);
        }

        return canCalculateFormulaForSurvey(isNew, isInitialized);
    }

    @Override
    public int compareTo(@NonNull Object object)
    {
        //TODO: omówić i zatwierdzić zasady sortowania
       int result = 0;

       if(object instanceof SurveyFormula)
       {
           SurveyFormula secondOperand = (SurveyFormula)object;

           // Formulas without aggregate operators sort before formulas with them. Pairs with the
           // same flag, or a non-SurveyFormula argument, compare as 0, so a stable sort keeps
           // their relative order.
           boolean thisHasAggregateOperators = this._expression.isAggregateOperatorInExpression();
           boolean secondHasAgregationOperators = secondOperand._expression.isAggregateOperatorInExpression();

           if(!thisHasAggregateOperators && secondHasAgregationOperators)
           {
               result = -1;
           }
           else if(thisHasAggregateOperators && !secondHasAgregationOperators)
           {
               result = 1;
           }
       }
       return result;
    }

    /**
    Compares two SurveyFormula objects
    @param surveyFormula to compare.
    @return true if they are equal. Otherwise false.
     */
    @Override
    public boolean equals(Object surveyFormula)
    {
        boolean isEquals = false;

        if (surveyFormula instanceof SurveyFormula)
        {
            SurveyFormula second = (SurveyFormula) surveyFormula;

            // Ids are compared by value, with null equal only to null. The validation flag, the
            // calculation moment and the service are not compared, which matches the fields that
            // hashCode uses.
            isEquals = (valuesEqual(_lineEntityId, second._lineEntityId)
                    && valuesEqual(_lineEntityElementId, second._lineEntityElementId)
                    && valuesEqual(_surveySectionEntryPropertyId, second._surveySectionEntryPropertyId)
                    && valuesEqual(_surveySectionEntryDefinitionId, second._surveySectionEntryDefinitionId)
                    && _expression.equals(second._expression));
        }

        return isEquals;
    }

    /**
    Evaluates formula for given survey element
    @param survey current survey
    @param entriesCollection a collection of survey entries
    @param expressionContext key of the survey element to calculate
     */
    public ExpressionOperand evaluateExpression(Survey survey, EntryCollection entriesCollection,
            SurveyElementKey expressionContext)
            throws Exception
    {
        ExpressionOperand calculatedValue = null;

        // Operand values and operator context must be set before the root value is read, because
        // the root value is computed from them.
        prepareElementsValuesByContextData(survey, entriesCollection, expressionContext);

        // A LibraryException while reading the root value makes this method return null; any other
        // exception propagates to the caller.
        try
        {
            IExpressionElement rootExpressionElement = _expression.getRootElement();
            calculatedValue = rootExpressionElement.getElementValue().copy();
        }
        catch (LibraryException e)
        {

        }
        return calculatedValue;
    }

    /**
    Gets calculation moment wrapper enum.
    Specifies when the formula is evaluated.
     */
    public FormulaCalculationMoment getCalculationMoment()
    {
        return _calculationMoment;
    }

    /**
    Gets expression element list instance.
    @return instance of List<IExpressionElement>
     */
    public List<IExpressionElement> getExpressionElementList()
    {
        return _expression.getExpressionList();
    }

    /**
    Gets expression id
    @return Expression id
     */
    public Integer getExpressionId()
    {
        return _expression != null ? _expression.getId() : null;
    }

    /**
    Gets id of element on line entity.
     */
    public Integer getLineEntityElementId()
    {
        return _lineEntityElementId;
    }

    /**
    Gets id of line entity.
     */
    public Integer getLineEntityId()
    {
        return _lineEntityId;
    }

    /**
    Gets the formula service.
     */
    public SurveyFormulaService getService()
    {
        return _service;
    }

    public void setService(SurveyFormulaService serviceInstance)
    {
          _service=serviceInstance;
    }

    /**
    Gets id of survey section entry definition.
     */
    public Integer getSurveySectionEntryDefinitionId()
    {
        return _surveySectionEntryDefinitionId;
    }

    /**
    Gets id of survey section property.
     */
    public Integer getSurveySectionEntryPropertyId()
    {
        return _surveySectionEntryPropertyId;
    }

    /**
    Gets transformed Formula of expression.
     */
    public String getTransformedFormula()
    {
        return _expression.getExpressionFormula();
    }

    /**
    SurveyFormula hash algorithm. Enshures that hash code is consistent, cheap and does not collide easily.
    @return hash code.
     */
    @Override
    public int hashCode()
    {
        // Zero marks "not computed yet". If the combined hash happens to be 0, it is recomputed on
        // every call, but the result stays the same. Example: with all ids null and an expression
        // hash h, the result is (527 + h) * 923521 in int arithmetic; for h = 0 that is 486695567.
        if (_cachedHashCode == 0)
        {
            _cachedHashCode = 17;

            _cachedHashCode = 31 * _cachedHashCode + _expression.hashCode();
            _cachedHashCode = 31 * _cachedHashCode + ((_lineEntityId == null) ? 0 : _lineEntityId.hashCode());
            _cachedHashCode = 31 * _cachedHashCode + ((_lineEntityElementId == null) ? 0 : _lineEntityElementId.hashCode());
            _cachedHashCode = 31 * _cachedHashCode + ((_surveySectionEntryPropertyId == null) ? 0 : _surveySectionEntryPropertyId.hashCode());
            _cachedHashCode = 31 * _cachedHashCode + ((_surveySectionEntryDefinitionId == null) ? 0 : _surveySectionEntryDefinitionId.hashCode());
        }

        return _cachedHashCode;
    }

    /**
    Initializes the expression if it is not initialized yet.
     */
    public void initialize() throws Exception
    {
        // The guard makes repeated calls do nothing once the expression is initialized.
        if (!_expression.isInitialized())
        {
            _expression.initialize();
        }
    }

    /**
    Checks if this formula has to be evaluated before the given one, i.e. if the given formula reads
    the survey entry that this formula calculates.
    @param formula formula to compare with.
    @return true if the given formula references the entry of this formula. Otherwise false.
     */
    public boolean isDefinedBefore(SurveyFormula formula)
    {
        boolean result = false;

        if (formula != this && _surveySectionEntryDefinitionId != null)
        {
            try
            {
                formula.initialize();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }

            for (IExpressionElement element : formula.getExpressionElementList())
            {
                if (!result && element.isVariable() && !((ExpressionOperand) element).isReferenceToEntity())
                {
                    Object[] identifiers = ((ExpressionOperand) element).getNameAsTable();

                    result = _surveySectionEntryDefinitionId.equals(identifiers[1])
                            && (identifiers[2] == null || _lineEntityElementId == null || identifiers[2].equals(_lineEntityElementId));
                }
            }
        }

        return result;
    }

    /**
    Gets check validation flag.
     */
    public boolean isCheckValidation()
    {
        return _checkValidation;
    }

    /**
     * Checks if formula can be calculated according to condition of calculation moment.
     * @param isNew Is it a new instance of survey.
     * @param isInitialized Is survey initialized.
     * @return True if can be calculated. Otherwise false.
     */
    private boolean canCalculateFormulaForSurvey(boolean isNew, boolean isInitialized)
    {
        boolean canCalculateFormula = true;

        // A null calculation moment makes this switch throw a NullPointerException, although the
        // public constructor accepts one.
        switch (_calculationMoment)
        {
            // Initialization allows calculation only for a new survey that is not yet initialized.
            // InitializationAndEdition also allows it for an existing survey that is not yet
            // initialized.
            case Initialization:
            {
                canCalculateFormula = (!isInitialized && isNew);
                break;
            }

            case InitializationAndEdition:
            {
                canCalculateFormula = (!isInitialized);
                break;
            }

            case Always:
            {
                canCalculateFormula = true;
                break;
            }

            // Any other moment never calculates.
            default:
            {
                canCalculateFormula = false;
                break;
            }
        }

        return canCalculateFormula;
    }

    /**
    Returns value for expression operand.
    @param survey current survey.
    @param entriesCollection a collection of survey entries.
    @param referencedOperand an element of expression that represents a reference to an element of the survey.
    @param sectionKey key of the current survey element.
    */
    private Object getValue(Survey survey, EntryCollection entriesCollection,
            ExpressionOperand referencedOperand, SurveyElementKey sectionKey)
            throws Exception
    {
        Object result = null;

        // Entity references are resolved through RulesManager; all other operands are located by
        // their identifier table.
        if (referencedOperand.isReferenceToEntity())
        {
            String operandName = referencedOperand.getName();
            RuleElement rule = RulesManager.getInstance().createRuleElementForExpressionElement(operandName);

            if (rule != null)
            {
                // The connected entity id chooses which object the rule reads from: the current
                // section, the current entry, or the survey's communication.
                if (rule.getConnectedEntityId() != null)
                {
                    if (rule.getConnectedEntityId().compareTo(EntityType.SurveySection.getValue()) == 0)
                    {
                        result = RulesManager.getInstance().getValueForRuleElement(
                                rule, sectionKey.getSurveySection(), null);
                    }
                    else if (rule.getConnectedEntityId().compareTo(EntityType.SurveySectionEntry.getValue()) == 0)
                    {
                        result = RulesManager.getInstance().getValueForRuleElement(
                                rule, sectionKey.getSurveySectionEntry(), null);
                    }
                    else if (rule.getConnectedEntityId().compareTo(EntityType.Communication.getValue()) == 0)
                    {
                        result = RulesManager.getInstance().getValueForRuleElement(
                                rule, survey.getCommunication(), null);
                    }
                }
                // The rule is evaluated against the survey itself when no connected entity matched
                // or that lookup gave null.
                if (result == null)
                {
                    result = RulesManager.getInstance().getValueForRuleElement(rule, survey, null);
                }
            }
        }
        else
        {

            // The identifier table is positional: [0] section definition id, [1] entry definition
            // id, [2] line entity element id, [3] page definition id, [4] operand text. The
            // branches below are tried in order, so a set operand text wins over a page id, and a
            // page id wins over any entry or section id.
            Object[] identifiers = referencedOperand.getNameAsTable();

            Integer surveySectionDefinitionId = (Integer) identifiers[0];
            Integer surveySectionEntryDefinitionId = (Integer) identifiers[1];
            Integer lineEntityElementId = (Integer) identifiers[2];
            Integer surveyPageDefinitionId = (Integer) identifiers[3];
            String operand = (String) identifiers[4];


            if (operand != null)
            {
                // With an entry definition id, this reads that entry of the current section.
                // Without one, the result stays null and the operand only receives a Text type,
                // the section name and visibility.
                if (operand.equals("CSID"))
                {
                    SurveySection surveySection = sectionKey.getSurveySection();

                    if(surveySectionEntryDefinitionId != null)
                    {
                        SurveySectionEntry surveySectionEntry = surveySection.getSurveySectionEntry(surveySectionEntryDefinitionId);
                        result = getValueFromEntry(referencedOperand, surveySectionEntry, false);
                    }
                    else
                    {
                        // The result stays null; the operand carries only the section's type,
                        // label and visibility.
                        setOperandValueFromSection(referencedOperand, surveySection);
                    }
                }
            }
            else if (surveyPageDefinitionId != null)
            {
                result = getValueFromPage(referencedOperand, entriesCollection, surveyPageDefinitionId);

            }
            else if ((surveySectionEntryDefinitionId != null) &&
                    (surveySectionDefinitionId == null) &&
                    (lineEntityElementId == null) && (sectionKey != null))
            {
                SurveySection surveySection = sectionKey.getSurveySection();
                SurveySectionEntry surveySectionEntry = null;
                if(surveySection != null)
                {
                    surveySectionEntry = surveySection.getSurveySectionEntry(surveySectionEntryDefinitionId);
                }
                if (surveySectionEntry == null)
                {
                    surveySectionEntry = entriesCollection.getFirstEntry(surveySectionEntryDefinitionId, lineEntityElementId, sectionKey);
                }
                result = getValueFromEntry(referencedOperand, surveySectionEntry, false);
            }
            else if ((surveySectionEntryDefinitionId != null) && (surveySectionDefinitionId == null))
            {

                SurveySectionEntry entry = entriesCollection.getFirstEntry(surveySectionEntryDefinitionId, lineEntityElementId, sectionKey);
                result = getValueFromEntry(referencedOperand, entry, false);

                if(surveySectionEntryDefinitionId == null && lineEntityElementId != null)
                {
                    SurveySectionEntry currentSurveySectionEntry = sectionKey.getSurveySectionEntry();

                    if (currentSurveySectionEntry != null)
                    {
                        SurveySection section = currentSurveySectionEntry.getSurveySection();
                        referencedOperand.setLabel(section.getName());
                    }
                }

            }
            else if ((surveySectionDefinitionId != null) || (lineEntityElementId != null))
            {
               result = getValueForMatrix(referencedOperand, entriesCollection, surveySectionDefinitionId,
                       surveySectionEntryDefinitionId, lineEntityElementId);
            }
        }
        return result;
    }

    /**
    Gets value for matrix.
    @param referencedOperand an element of expression that represents a reference to an element of the survey.
    @param entriesCollection a collection of survey entries.
    @param surveySectionDefinitionId section definition id for referencedOperand
    @param surveySectionEntryDefinitionId section entry definition id for referencedOperand
    @param lineEntityElementId line entity element id for referencedOperand
     */
    private List<Pair<Object, String>> getValueForMatrix(final ExpressionOperand referencedOperand, EntryCollection entriesCollection,
    Integer surveySectionDefinitionId, Integer surveySectionEntryDefinitionId, Integer lineEntityElementId) throws Exception
    {
        final List<Pair<Object, String>> result = new ArrayList<Pair<Object, String>>();

        // There are three shapes of result. With no entry definition, it returns one (section,
        // name) pair per section. With a section definition and a line element, the list stays
        // empty and only the label and visibility are set. Otherwise it returns one (entry value,
        // section name) pair per entry.
        if (surveySectionEntryDefinitionId == null)
        {
            final List<SurveySection> sectionCollection = entriesCollection.getSections(surveySectionDefinitionId, lineEntityElementId);

            if (sectionCollection != null && !sectionCollection.isEmpty())
            {
                //Get first section name
                String name = sectionCollection.get(0).getName();

                // Each iteration below overwrites the label, so it ends as the name of the last
                // section in the list.
                referencedOperand.setLabel(name);
                //Loop through list of sections and get names + values
                for (SurveySection section : sectionCollection)
                {
                    name = section.getName();
                    referencedOperand.setLabel(name);

                    Pair<Object, String> pairOfMatrixElements = new Pair<Object, String>(section, name);
                    result.add(pairOfMatrixElements);
                }

                // Visibility is computed when isVisible is called, not now. The column is visible
                // if at least one of its sections is visible at that time.
                referencedOperand.setVisibilityCalculator(new IVisibilityCalculator()
                {
                    @Override
                    public boolean isVisible() throws Exception
                    {
                        boolean isVisible = false;

                        for (SurveySection section : sectionCollection)
                        {
                            isVisible |= section.isVisible();
                        }

                        return isVisible;
                    }
                });
            }
        }
        else
        {
            if (surveySectionDefinitionId != null && lineEntityElementId != null)
            {
                //TODO - not only first, more - may have same ID from different sections?
                final List<SurveySection> sectionCollection = entriesCollection.getSections(surveySectionDefinitionId, lineEntityElementId);
                String label = null;
                final SurveySection line;

                SurveySection targetLine=null;

                if (sectionCollection != null && !sectionCollection.isEmpty())
                {
                    Iterator<SurveySection> iter = sectionCollection.iterator();

                    // Only the first section whose entity element id equals lineEntityElementId is
                    // used; any later matches are ignored.
                    while(targetLine == null && iter.hasNext())
                    {
                        SurveySection surveySection = iter.next();

                        Integer entityElementId = surveySection.getEntityElementId();

                        if(entityElementId != null && entityElementId.equals(lineEntityElementId))
                        {
                            targetLine = surveySection;
                        }
                    }

                    if(targetLine != null)
                    {
                        label = targetLine.getName();
                    }
                }
                // The match is copied into a final local so the anonymous calculator below can
                // capture it.
                line = targetLine;


                referencedOperand.setLabel(label);
                referencedOperand.setVisibilityCalculator(new IVisibilityCalculator()
                {
                    @Override
                    public boolean isVisible() throws Exception
                    {
                        boolean isVisible = false;

                        if (line != null)
                        {
                            isVisible = line.isVisible();
                            SurveySectionLineDefinition definition = line.getLineDefinition();
                            if(definition != null)
                            {
                                // The line counts as visible if either the line itself or its line
                                // definition is visible. When no line matched, it is never
                                // visible.
                                isVisible |= definition.isVisible();
                            }
                        }
                        
                        return isVisible;
                    }
                });

            }
            else
            {
                final List<SurveySectionEntry> entryCollection = entriesCollection.getElementsForSection(
                        surveySectionDefinitionId, lineEntityElementId, surveySectionEntryDefinitionId);

                if (entryCollection != null && !entryCollection.isEmpty())
                {
                    // Visibility, the label and the associated values all come from the first
                    // entry's definition; the entries after it are assumed to share it.
                    final SurveySectionEntryDefinition entryDefinition = entryCollection.get(0).getSurveySectionEntryDefinition();

                    String label = null;
                    Map<Integer, Pair<String, Object>> valuesDictionary = null;
                    List<String> entryAttribiuteValues = new ArrayList<String> ();

                    for (SurveySectionEntry entry : entryCollection)
                    {
                        SurveySectionEntryDefinition definition = entry.getSurveySectionEntryDefinition();

                        if (label == null)
                        {
                            label = definition.getName();
                        }

                        if (valuesDictionary == null)
                        {
                            valuesDictionary = definition.getAssociatedValues();
                        }

                        String name = entry.getSurveySection().getName();
                        // matrixMode is true so that the per-entry calls leave the operand's
                        // label, visibility and associated values alone; they are set once below
                        // for the whole column.
                        Object tmpValue = getValueFromEntry(referencedOperand, entry, true);
                        String listDisplayValue = entry.getListDisplayValue();

                        // displayValues are added in the same order as the result pairs, so index
                        // i in both refers to the same entry.
                        entryAttribiuteValues.add(listDisplayValue);

                        Pair<Object, String> pairOfMatrixElements = new Pair<Object, String>(tmpValue, name);
                        result.add(pairOfMatrixElements);
                    }

                    referencedOperand.setLabel(label);
                    referencedOperand.setVisibilityCalculator(new IVisibilityCalculator()
                    {
                        @Override
                        public boolean isVisible() throws Exception
                        {
                            return entryDefinition.isVisible();
                        }
                    });
                    referencedOperand.setAssociatedValues(valuesDictionary);
                    referencedOperand.setDisplayValues(entryAttribiuteValues);
                }
                else
                {
                    // The operand objects come from the same expression on every evaluation.
                    // Clearing them here keeps labels and visibility from an earlier evaluation
                    // from staying on an empty column.
                    referencedOperand.setLabel(null);
                    referencedOperand.setAssociatedValues(null);
                    referencedOperand.setVisibilityCalculator(null);
                    referencedOperand.setDisplayValues(null);
                }
            }
        }

        return result;
    }

    /**
    Gets value for ExpressionOperand by SurveySectionEntry.
    @param entry current entry of a section.
     */
    private Object getValueFromEntry(ExpressionOperand referencedOperand,
            final SurveySectionEntry entry, boolean matrixMode)
            throws Exception
    {
        Object value = null;

        if (entry != null)
        {
            String displayValue = null;

            AttributeValueType type = entry.getValueType();

            switch (type)
            {
                case Boolean:
                case Text:
                    value = entry.getValue();
                    break;

                case Decimal:
                case Integer:
                    // Decimal and Integer entries are both read as double values.
                    value = entry.getDoubleValue();
                    break;

                case OneOfMany:
                    value = entry.getEntityElementId();
                    displayValue = entry.getListDisplayValue();
                    break;

                case ManyOfMany:
                    List<Integer> values = entry.getEntityElementList();

                    // An empty list is returned as null, so an empty selection or no binary values
                    // reads the same as an unanswered entry.
                    if (values != null && !values.isEmpty())
                    {
                        value = values;
                    }

                    displayValue = entry.getListDisplayValue();
                    break;

                case DateTime:
                case ShortDate:
                case Time:
                    value = entry.getDateValue();
                    break;

                case Binary:
                case BinaryCollection:
                case Photo:
                case PhotoCollection:
                    List<SurveySectionEntryBinaryValue> binaryValues = entry.getUndeletedSurveySectionEntryBinaryValue();

                    if (binaryValues != null && !binaryValues.isEmpty())
                    {
                        value = binaryValues;
                    }
                    break;

                default:
                    break;
            }

            if (!matrixMode)
            {
                //Set operand value with additional parameters for named operands
                final SurveySectionEntryDefinition entryDefinition = entry.getSurveySectionEntryDefinition();
                String label = entryDefinition.getName();
                Map<Integer, Pair<String, Object>> associatedValues = entryDefinition.getAssociatedValues();

                referencedOperand.setDisplayValue(displayValue);
                referencedOperand.setLabel(label);
                referencedOperand.setVisibilityCalculator(new IVisibilityCalculator()
                {
                    @Override
                    public boolean isVisible() throws Exception
                    {
                        // The entry is visible only while both the entry and its definition are
                        // visible, checked on each call.
                        return entry.isVisible() && entry.getSurveySectionEntryDefinition().isVisible();
                    }
                });
                referencedOperand.setAssociatedValues(associatedValues);
            }

            Integer valueTypeId = type.getValue();
            referencedOperand.setDetailValueTypeId(valueTypeId);

        }
        else if (!matrixMode)
        {
            referencedOperand.setDetailValueTypeId(null);
            referencedOperand.setDisplayValue(null);
            referencedOperand.setLabel(null);
            referencedOperand.setAssociatedValues(null);
            referencedOperand.setVisibilityCalculator(null);
        }

        return value;
    }

    /**
    Gets value for ExpressionOperand by SurveyPage.
    @param referencedOperand An element of expression that represents a reference to an element of the survey.
    @param entriesCollection a collection of survey entries.
    @param surveyPageDefinitionId Definition id of a survey page.
     */
    private Object getValueFromPage(ExpressionOperand referencedOperand, EntryCollection entriesCollection, Integer surveyPageDefinitionId)
            throws Exception
    {
        Object result = null;
        SurveyPage page = entriesCollection.getPageByDefinitionId(surveyPageDefinitionId);

        if (page != null)
        {
            final SurveyPageDefinition pageDefinition = page.getSurveyPageDefinition();
            String name = pageDefinition.getName();
            result = name;
            referencedOperand.setLabel(name);
            referencedOperand.setVisibilityCalculator(new IVisibilityCalculator()
            {
                @Override
                public boolean isVisible() throws Exception
                {
                    return page.isVisible();
                }
            });

        }
        else
        {
            referencedOperand.setLabel(null);
            referencedOperand.setVisibilityCalculator(null);
        }

        return result;
    }

    /**
    Reads values from entries collection and context data and sets them as values of elements in the expression.
    @param survey current survey.
    @param entriesCollection a collection of survey entries.
    @param expressionContext key of the current survey element.
     */
    private void prepareElementsValuesByContextData(Survey survey, EntryCollection entriesCollection,
            SurveyElementKey expressionContext)
            throws Exception
    {
        List<IExpressionElement> mExpressionElementList = _expression.getExpressionList();
        int size = mExpressionElementList.size();

        for (int i = 0; i < size; i++)
        {
            IExpressionElement element = mExpressionElementList.get(i);

            if (element.isVariable())
            {
                ExpressionOperand operand = (ExpressionOperand) element;
                Object value = getValue(survey, entriesCollection, operand, expressionContext);

                // The detail value type is read before setValue and written back after it, so the
                // type that getValue assigned for this operand stays in place whatever setValue
                // does to it.
                ExpressionOperandValueType operandValueType = operand.getDetailValueType();

                operand.setValue(value);
                operand.setDetailValueType(operandValueType);
            }
            else if (element.isOperator())
            {

                IExpressionOperator operator = (IExpressionOperator) element;

                final Integer surveySectionEntityId;

                // Without a context, operators receive the survey with null section entity and
                // element ids.
                if (expressionContext == null)
                {
                    surveySectionEntityId = null;
                }
                else
                {
                    surveySectionEntityId = expressionContext.getSurveySectionEntityId();
                }

                operator.setCurrentContext(survey, surveySectionEntityId,
                        (expressionContext == null ? null : expressionContext.getSurveySectionEntityElementId()));
            }
        }
    }

    /**
    Sets survey section as ExpressionOperand.
    @param referencedOperand An element of expression that represents a reference to an element of the survey.
    @param section a survey section.
     */
    private void setOperandValueFromSection(ExpressionOperand referencedOperand,
            final SurveySection section)
    {
        Integer valueTypeId = ExpressionOperandValueType.Text.getValue();

        referencedOperand.setDetailValueTypeId(valueTypeId);
        referencedOperand.setLabel(section.getName());
        referencedOperand.setVisibilityCalculator(new IVisibilityCalculator()
        {
            @Override
            public boolean isVisible() throws Exception
            {
                return section.isVisible();
            }
        });
    }

    /**
    Compares two integer values.
    @param first first integer value.
    @param second second integer value.
     */
    private boolean valuesEqual(Integer first, Integer second)
    {
        // Integers are compared with compareTo rather than ==, because == compares references and
        // only matches reliably for small cached values.
        return ((first == null && second == null) ||
                (!(first == null || second == null) && first.compareTo(second) == 0));
    }

}
