/*
 * Links survey formulas to the survey elements they read and gives computed entries their starting
 * values. processFormulaCollection drives the flow: for each formula it initializes it, gets from
 * getDependenciesForFormula (through bindFormula) the elements named by the formula's variable
 * operands, and attaches the survey's OnEntryValueChanged handler to each of them. It then flags
 * the formula's target entries as calculated and, when the formula allows it, evaluates the
 * formula once per entry through calculateInitValue. Dependencies are resolved from four ids
 * carried by each variable operand and matched against the survey's entry collection and its page
 * and section tree.
 */
package mobile.touch.domain.service.survey;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.EntryCollection;
import mobile.touch.domain.entity.survey.ISurveyElement;
import mobile.touch.domain.entity.survey.OnEntryValueChanged;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyElementKey;
import mobile.touch.domain.entity.survey.SurveyFormula;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;

import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.IExpressionElement;

public class SurveyFormulaService
{
	/**
	 * Returns the same list it bound, so callers see every element that now carries the handler
	 * for this formula. Entries and sections are not deduplicated, so an element can appear twice
	 * and have the handler set twice.
	 */
	public static List<ISurveyElement> bindFormula(Survey survey, SurveyFormula surveyFormula)
		throws Exception
	{
		List<ISurveyElement> surveyElementList;
		OnEntryValueChanged onEntryValueChanged;
		
		surveyElementList = SurveyFormulaService.getDependenciesForFormula(surveyFormula, survey);
		onEntryValueChanged = survey.getOnEntryValueChanged();
		
		for (ISurveyElement surveyElement : surveyElementList)
        {
            // Each dependency gets the one survey-wide handler, paired with this formula.
            surveyElement.setOnEntryValueChanged(onEntryValueChanged, surveyFormula);
        }
		
		return surveyElementList;
	}
	
	/**
	 * Evaluates the formula for a single target entry, keyed by that entry, against the given
	 * calculation source. A null operand leaves the entry unchanged.
	 */
	private static void calculateInitValue(Survey survey, EntryCollection entryCollection, SurveyFormula surveyFormula, SurveySectionEntry surveySectionEntry)
		throws Exception
	{
		ExpressionOperand calculatedResult;
		SurveyElementKey elementKey;
		String value;
		Object resultToInsert;
		
		elementKey = SurveyElementKey.getKey(surveySectionEntry);
        calculatedResult = surveyFormula.evaluateExpression(survey, entryCollection, elementKey);

        if (calculatedResult != null)
        {
            resultToInsert = calculatedResult.getValue();

            // When the formula yields an operand with no value, the entry's configured default is
            // written back with the entry's own value type, so the previous value is not kept.
            if (resultToInsert == null)
            {
            	value = surveySectionEntry.getDefaultValue();
            	AttributeValueType valueType = surveySectionEntry.getValueType();
                surveySectionEntry.setValue(value, valueType);
            }
            else
            {
            	surveySectionEntry.setValue(resultToInsert);
            }
        }
	}

	/**
	 * Walks the formula's expression elements and handles only variable operands that do not
	 * reference an entity. Operators and other operands add nothing, so an empty formula gives an
	 * empty list. Each handled operand can contribute entry definitions (added once each),
	 * sections, a page and the matching entries themselves.
	 */
	public static List<ISurveyElement> getDependenciesForFormula(SurveyFormula surveyFormula, Survey survey)
		throws Exception
	{
		EntryCollection entryCollection;
		IExpressionElement expressionElement;
		List<ISurveyElement> result;
		List<SurveySection> surveySections;
		ExpressionOperand operand;
		List<IExpressionElement> expressionElementList;
		int size;
		Object[] ids;
		List<SurveyPage> surveyPageCollection;

		result = new ArrayList<ISurveyElement>();
        entryCollection = survey.getEntryCollection();
        expressionElementList = surveyFormula.getExpressionElementList();

        size = expressionElementList.size();

        for (int i = 0; i < size; i++)
        {
        	expressionElement = expressionElementList.get(i);

            if (!expressionElement.isOperator())
            {
            	operand = (ExpressionOperand) expressionElement;

                if (operand.isVariable() && !operand.isReferenceToEntity())
                {
    	            // The name is read as four slots: [0] section definition id, [1] entry
    	            // definition id, [2] line element id, [3] page definition id. The array must
    	            // have at least four slots, and which slots are null decides which lookups run
    	            // below.
    	            ids = operand.getNameAsTable();

    	            Integer surveySectionId = (Integer) ids[0];
    	            Integer definitionId = (Integer) ids[1];
    	            Integer lineElementId = (Integer) ids[2];
    	            Integer surveyPageDefinitionId = (Integer) ids[3];
    	            
    	            List<SurveySectionEntry> collection = null;
    	            
                    // A section id together with a line element or a definition id limits the
                    // entry lookup to that section. For example, ids {5, 12, null, null} fetch the
                    // entries of definition 12 in section 5.
                    if ((surveySectionId != null) && ((lineElementId != null) || (definitionId != null)))
                    {
                        collection = entryCollection.getElementsForSection(true, surveySectionId, lineElementId, definitionId);

                        for (ISurveyElement collectionElement : collection)
                        {
                            if (collectionElement instanceof SurveySectionEntry)
                            {
                                SurveySectionEntry tmp = (SurveySectionEntry) collectionElement;
                                SurveySectionEntryDefinition surveySectionEntryDefinition = tmp.getSurveySectionEntryDefinition();

                                // contains compares with equals, so a definition shared by many
                                // entries is added only once.
                                if (!result.contains(surveySectionEntryDefinition))
                                {
                                    result.add(surveySectionEntryDefinition);
                                }
                            }
                        }
                    }
                    else if (definitionId != null)
                    {
                        if (lineElementId == null)
                        {
                        	collection =  entryCollection.getByDefinition(definitionId);                           
                        }
                        else
                        {
                        	collection = entryCollection.get(definitionId, lineElementId);
                        }

                        // Adds nothing when the lookup returned no list; collection then stays
                        // null for the addAll at the end.
                        if (collection != null)
                        {
	                        for (ISurveyElement collectionElement : collection)
	                        {
	                            if (collectionElement instanceof SurveySectionEntry)
	                            {
	                                SurveySectionEntry tmp = (SurveySectionEntry) collectionElement;
	                                SurveySectionEntryDefinition surveySectionEntryDefinition = tmp.getSurveySectionEntryDefinition();
	
	                                if (!result.contains(surveySectionEntryDefinition))
	                                {
	                                    result.add(surveySectionEntryDefinition);
	                                }
	                            }
	                        }
                        }
                    }
                    
                              
                    // The section and page lookups below run independently of the entry lookups
                    // above.
                    surveyPageCollection = survey.getSurveyPageCollection();
                       
                    // A section id alone, as in {5, null, null, null}, adds every section on every
                    // page whose definition id is 5. No entries are fetched in that case, because
                    // collection stays null.
                    if (surveySectionId != null && lineElementId == null && definitionId == null && surveyPageDefinitionId == null)
                    {
                    	for (SurveyPage page : surveyPageCollection)
                    	{ 
    	                    surveySections = page.getSurveySection();
    	                    
    	                    for (SurveySection section : surveySections)
    	                    {
    	                        if (surveySectionId.equals(section.getSurveySectionDefinitionId()))
    	                        {
    	                        	result.add(section);
    	                        }
    	                    }
                    	}
                    }
                    else if (surveySectionId == null && lineElementId != null && definitionId == null && surveyPageDefinitionId == null)

                    {
                        for (SurveyPage page : surveyPageCollection)
                    	{
                        	surveySections = page.getSurveySection();
                        
                        	for (SurveySection section : surveySections)
                        	{
                        		Integer sectionLineEntityElementId = section.getLineEntityElementId();
                            
                        		if (sectionLineEntityElementId != null && lineElementId.equals(sectionLineEntityElementId))
                        		{
                        			result.add(section);
                        		}
                        	}
                    	}
                    }
                    
                    // A page id adds the first page with that definition id, whatever the other
                    // slots hold. The break ensures at most one page is added per operand.
                    if (surveyPageDefinitionId != null)
                    {
                    	for (SurveyPage page : surveyPageCollection)
                    	{
                    	
                    		if (surveyPageDefinitionId.equals(page.getSurveyPageDefinitionId()))
                    		{
                    			result.add(page);
                    			break;
                    		}
                    	}
                    }
                    
                    // The matched entries are added after their definitions. Unlike definitions,
                    // entries are not checked for duplicates.
                    if (collection != null)
                    {
                    	result.addAll(collection);
                    }
                 
                }
            }
        }

        return result;
	}
	
	/**
	 * Processes a surveys formulas, i.e. initializes them,
	 * binds to entry changed events and calculates initial values.
	 * @param survey Processed survey.
	 * @param entryCollection Calculation source collection.
	 * @param formulaCollection Formula collection.
	 * @param entryCollectionForCalculation Collection to use for calculations, optional
	 * @param surveyInitializationStatus Survey initialization status.
	 * @param isNewState Is this a new state of survey being processed.
	 * @throws Exception Exception during formula initialization.
	 */
	public static List<ISurveyElement> processFormulaCollection(Survey survey, EntryCollection entryCollection, List<SurveyFormula> formulaCollection, EntryCollection entryCollectionForCalculation, Boolean surveyInitializationStatus, Boolean isNewState)
		throws Exception
	{
		List<SurveySectionEntry> collection;
		EntryCollection calculationSource;
		boolean canCalculateFormula;
		Integer definitionId;
		Integer lineElementId;
		List<ISurveyElement> entries;
		List<ISurveyElement> resultCollection = new ArrayList<ISurveyElement>();
		
		// The optional collection only feeds evaluation; the target entries are always taken from
		// entryCollection.
		if (entryCollectionForCalculation != null)
		{
			calculationSource = entryCollectionForCalculation;
		}
		else
		{
			calculationSource = entryCollection;
		}

		for (SurveyFormula formula : formulaCollection) 
        {
            // Initialization comes first, so each formula is prepared before canCalculateFormula
            // and bindFormula use it.
            formula.initialize();

            // Decided once per formula. Through the short overload both status arguments are null.
            canCalculateFormula = formula.canCalculateFormula(survey, surveyInitializationStatus, isNewState);

            // Binding is done for every formula, even when its initial value is not computed now.
            entries = SurveyFormulaService.bindFormula(survey, formula);
            
            resultCollection.addAll(entries);

            definitionId = formula.getSurveySectionEntryDefinitionId();
            lineElementId = formula.getLineEntityElementId();

            // get must return a list (possibly empty) for the loop below; these are the entries
            // the formula computes.
            collection = entryCollection.get(definitionId, lineElementId);

            for (SurveySectionEntry item : collection)
            {
                // Every target entry is flagged and given the formula's validation setting, even
                // when no initial value is calculated.
                item.setCalculateFromFormula(true);
                item.setCheckValidation(formula.isCheckValidation());

                if (canCalculateFormula)
                {
                	SurveyFormulaService.calculateInitValue(survey, calculationSource, formula, item);
                }
            }
        }
		
		return resultCollection;
	}

	/**
	 * Processes a surveys formulas, i.e. initializes them,
	 * binds to entry changed events and calculates initial values.
	 * @param survey Processed survey.
	 * @param entryCollection Calculation source collection.
	 * @param formulaCollection Formula collection.
	 * @throws Exception Exception during formula initialization.
	 */
	public static List<ISurveyElement> processFormulaCollection(Survey survey, EntryCollection entryCollection, List<SurveyFormula> formulaCollection)
		throws Exception
	{
		// Passes no separate calculation collection and null status flags, so entryCollection also
		// serves as the calculation source.
		return SurveyFormulaService.processFormulaCollection(survey, entryCollection, formulaCollection, null, null, null);
	}
}
