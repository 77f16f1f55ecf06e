/*
 * Entity element describing one survey section, built in a single step from its id, visibility
 * rule set, description, save mode and three formula strings. The constructor turns each formula
 * string into a SurveyFormula with SurveyFormula.create. Afterwards only the save mode and the
 * visibility formula can be replaced; the other fields are final.
 */
package mobile.touch.domain.entity.survey;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SurveySectionDefinition extends TouchEntityElement
{
	private static final Entity Entity = EntityType.SurveySectionDefinition.getEntity(); 
	
	/**
	 * Final fields are fixed at construction; there are no setters for them.
	 */
	private final Integer _surveySectionDefinitionId;
	private final Integer _visibleRuleSetId;
	private SurveyFormula _visibleTransformedFormula;
	private SurveyElementSaveMode _surveyElementSaveMode;
	private final String _description;
	/**
	 * The text and background color formulas are set only from the constructor's strings and
	 * cannot be replaced.
	 */
	private final SurveyFormula _textColorTransformedFormula;
	private final SurveyFormula _backgroundColorTransformedFormula;

	public SurveySectionDefinition(
			Integer surveySectionDefinitionId,
			Integer visibleRuleSetId,
			String visibleTransformedFormula, 
			SurveyElementSaveMode surveyElementSaveMode, 
			String description, 
			String textColorTransformedFormula,
			String backgroundColorTransformedFormula)
	{
		super(Entity);
		
		_surveySectionDefinitionId = surveySectionDefinitionId;
		_visibleRuleSetId = visibleRuleSetId;
		// All three formula strings go through the same SurveyFormula.create conversion, so the
		// getters return formula objects rather than text.
		_visibleTransformedFormula = SurveyFormula.create(visibleTransformedFormula);
		_surveyElementSaveMode = surveyElementSaveMode;
		_description = description;
		_textColorTransformedFormula = SurveyFormula.create(textColorTransformedFormula);
		_backgroundColorTransformedFormula = SurveyFormula.create(backgroundColorTransformedFormula);
	}
	
	public SurveyFormula getBackgroundColorTransformedFormula() 
	{
		return _backgroundColorTransformedFormula;
	}
	
	public String getDescription() 
	{
		return _description;
	}
	
	public SurveyElementSaveMode getSurveyElementSaveMode() 
	{
		return _surveyElementSaveMode;
	}
	
	public void setSurveyElementSaveMode(SurveyElementSaveMode surveyElementSaveMode)
	{
		this._surveyElementSaveMode = surveyElementSaveMode;
	}
	
	public Integer getSurveySectionDefinitionId() 
	{
		return _surveySectionDefinitionId;
	}

	public SurveyFormula getTextColorTransformedFormula() 
	{
		return _textColorTransformedFormula;
	}
	
	public Integer getVisibleRuleSetId()
	{
		return _visibleRuleSetId;
	}

	public SurveyFormula getVisibleTransformedFormula() 
	{
		return _visibleTransformedFormula;
	}
	
	/**
	 * Takes a ready SurveyFormula and stores it as given, without the string conversion the
	 * constructor applies.
	 */
	public void setVisibleTransformedFormula(SurveyFormula visibleTransformedFormula)
	{
		this._visibleTransformedFormula = visibleTransformedFormula;
	}
}
