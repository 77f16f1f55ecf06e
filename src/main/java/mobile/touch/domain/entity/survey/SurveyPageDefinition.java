/*
 * Entity element describing one survey page: its id, name, description, sequence, owning survey
 * definition id, save mode, visibility rule set and visibility formula. find loads a page by id
 * through EntityElementFinder using the identity column "SurveyPageDefinitionId". The visibility
 * formula is stored parsed: the setter takes the formula text and converts it with
 * SurveyFormula.create, while the getter returns the converted SurveyFormula.
 */
package mobile.touch.domain.entity.survey;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SurveyPageDefinition extends TouchEntityElement
{
	/**
	 * One Entity descriptor is shared by all instances; it is passed to the base constructor and
	 * used as the search target in find.
	 */
	private static final Entity Entity = EntityType.SurveyPageDefinition.getEntity();
	
	private int _id;
	private String _description;
	private int _sequence;
	private String _name;
	private int _surveyDefinitionId;
	/**
	 * Pages default to Save until a different save mode is set.
	 */
	private SurveyElementSaveMode _surveyElementSaveMode = SurveyElementSaveMode.Save;
	private SurveyFormula _visibleTransformedFormula;
	private Integer _visibleRuleSetId;

	public SurveyPageDefinition()
	{
		super(Entity);
	}
	
	/**
	 * The finder's result is cast to this type, so the entity descriptor and identity must
	 * describe a survey page definition.
	 */
	public static SurveyPageDefinition find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("SurveyPageDefinitionId", id);
    	
    	SurveyPageDefinition result =
    			(SurveyPageDefinition)EntityElementFinder.find(entityIdentity, Entity);
    	
    	return result;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	public int getId()
	{
		return _id;
	}

	public void setId(int id)
	{
		this._id = id;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public int getSequence()
	{
		return _sequence;
	}

	public void setSequence(int sequence)
	{
		this._sequence = sequence;
	}

	public int getSurveyDefinitionId()
	{
		return _surveyDefinitionId;
	}

	public void setSurveyDefinitionId(int surveyDefinitionId)
	{
		this._surveyDefinitionId = surveyDefinitionId;
	}

	public SurveyElementSaveMode getSurveyElementSaveMode()
	{
		return _surveyElementSaveMode;
	}

	public void setSurveyElementSaveMode(SurveyElementSaveMode surveyElementSaveMode)
	{
		this._surveyElementSaveMode = surveyElementSaveMode;
	}

	public Integer getVisibleRuleSetId()
	{
		return _visibleRuleSetId;
	}

	public void setVisibleRuleSetId(Integer visibleRuleSetId)
	{
		this._visibleRuleSetId = visibleRuleSetId;
	}

	public SurveyFormula getVisibleTransformedFormula()
	{
		return _visibleTransformedFormula;
	}

	/**
	 * Takes the raw formula text, unlike the section definition's setter, which takes an already
	 * created SurveyFormula.
	 */
	public void setVisibleTransformedFormula(String visibleTransformedFormula)
	{
		this._visibleTransformedFormula = SurveyFormula.create(visibleTransformedFormula);
	}
}
