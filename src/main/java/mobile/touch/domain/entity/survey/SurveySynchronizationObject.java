package mobile.touch.domain.entity.survey;

/*
* Holds the identifier of the object synchronized with a survey section.
 */
public class SurveySynchronizationObject
{

    /**
     * Fixed at construction, whereas the object id stays null until setObjectId is called.
     */
    final SurveySection _surveySection;
    Integer _objectId;

    public SurveySynchronizationObject(SurveySection surveySection)
    {
        this._surveySection = surveySection;
    }

    public Integer getObjectId()
    {
        return _objectId;
    }

    public void setObjectId(Integer objectId)
    {
        _objectId = objectId;
    }

    public SurveySection getSurveySection()
    {
        return _surveySection;
    }
}
