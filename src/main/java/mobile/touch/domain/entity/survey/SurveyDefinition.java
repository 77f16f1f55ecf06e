/*
 * Holds one survey definition: its dates, rule-set, workflow and status ids, execution level,
 * model and display flags, together with attribute values and activity triggers that are loaded on
 * demand. Attribute storage and loading come from AttributeSupportBaseEntityElement. This class
 * points that base at the survey definition repository and at the survey type as the attribute
 * owner, and it keys its stored values by this definition's id. getDayCountInfo turns the dates
 * and the current/upcoming flags into a label counting days to the end, days to the start or days
 * since the end. It picks among phrases translated once in the static block. Activity trigger
 * definitions are fetched from their repository on first request and then cached.
 */
package mobile.touch.domain.entity.survey;

import android.annotation.SuppressLint;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.service.binary.BinaryFileCollection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.activity.ActivityTriggerDefinition;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.activity.ActivityTriggerDefinitionRepository;
import mobile.touch.repository.survey.SurveyDefinitionRepository;

import neon.core.entity.IDynamicField;

public class SurveyDefinition extends AttributeSupportBaseEntityElement
{
    /**
     * Attribute id under which getThumbnailCollection looks up the photo collection.
     */
    private static final Integer AttributeId = 89;
    private static final Entity Entity;
    private static final String TheEnd;
    private static final String ToTheEnd;
    private static final String AfterTheEnd;
    private static final String Start;
    private static final String StartWith;
    private static final String Today;
    private static final String Tomorrow;
    private static final String PastAction;
    private static final String ConstAction;

    /**
     * Runs once when the class loads, so every label keeps the translation returned at that moment
     * for the life of the process.
     */
    static
    {
        Dictionary dictionary = Dictionary.getInstance();
        Entity = EntityType.SurveyDefinition.getEntity();
        TheEnd = dictionary.translate("617994f6-abb7-4207-80bd-d78838ebf324", "Koniec",
                ContextType.UserMessage);
        ToTheEnd = dictionary.translate("e7e0f5b8-f08c-49e9-8442-709e385055e6", "Do końca",
                ContextType.UserMessage);
        AfterTheEnd = dictionary.translate("baa85b53-057f-4263-afe9-9d4d0f689310", "Dni od zakończenia",
                ContextType.UserMessage);
        Start = dictionary.translate("4882c738-2ac9-4e23-8f6c-4dad4c5529b5", "Początek",
                ContextType.UserMessage);
        StartWith = dictionary.translate("ee5fa0c3-21bf-45d6-bb65-f2245a4e1873", "Początek za",
                ContextType.UserMessage);
        Today = dictionary.translate("de9a7c8f-bc95-4f34-b51d-df71702c27cb", "dziś",
                ContextType.UserMessage);
        Tomorrow = dictionary.translate("246ea01e-dc1f-41f6-9afd-fd533ff002ef", "jutro",
                ContextType.UserMessage);
        PastAction = dictionary.translate("2609500b-990a-49ee-b0d3-ec3a2fb8c184", "ankieta historyczna",
                ContextType.UserMessage);
        ConstAction = dictionary.translate("5e3af5c1-6092-4769-9c89-1a9a96fe4d9f", "ankieta stała",
                ContextType.UserMessage);
    }

    private String _description;
    private int _actionDefinitionAvailabilityId;
    private int _actionMultiplicityModeId;
    private Integer _actionMultiplicityTimePeriodTypeId;
    private int _availabilityRuleSetId;
    private int _creatorPartyRoleId;
    private int _defaultValuesModeId;
    private Integer _defaultValuesUserModeId;
    private int _id;
    private String _name;
    private Object _profileOfCustomers;
    private int _requiredRuleSetId;
    private String _shortName;
    private int _statusId;
    private int _statusWorkflowDefinitionId;
    private int _UIEnableRealization;
    private int _UIEnableReview;
    /**
     * A value of 1 marks a current survey. getDayCountInfo compares against 1, so other non-zero
     * values count as not current.
     */
    private int _isCurrent;
    private String _surveyCatalogIdCollection;
    private Date _endDate;
    private Date _startDate;
    private SurveyExecutionLevel _surveyExecutionLevel;
    private Integer _surveyExecutionLevelElementId;
    /**
     * Defaults to Standard until a setter or loader replaces it.
     */
    private SurveyModel _surveyModel = SurveyModel.Standard;
    private Integer _surveyTypeId;
    /**
     * Consulted by getDayCountInfo only when _isCurrent is not 1.
     */
    private boolean _isUpcoming;

    private boolean _isUserSurvey;

    /**
     * Null means not loaded yet; see getActivityTriggerDefinitionList.
     */
    private List<ActivityTriggerDefinition> _activityTriggerDefinitionList;
    private SurveyFormula _effectivenessTransformedFormula;

    /**
     * Every instance shares the static entity descriptor resolved in the static block.
     */
    public SurveyDefinition()
    {
        super(Entity, null);
    }

    /**
     * Looks the element up by the SurveyDefinitionId key and casts the finder's result to this
     * class.
     */
    public static SurveyDefinition find(int surveyDefinitionId)
            throws Exception
    {
        EntityIdentity surveyDefinitionEntityIdentity = new EntityIdentity("SurveyDefinitionId", surveyDefinitionId);

        return (SurveyDefinition)EntityElementFinder.find(surveyDefinitionEntityIdentity, Entity);
    }

    public int getActionDefinitionAvailabilityId()
    {
        return _actionDefinitionAvailabilityId;
    }

    public void setActionDefinitionAvailabilityId(int actionDefinitionAvailabilityId)
    {
        _actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
    }

    public int getActionMultiplicityModeId()
    {
        return _actionMultiplicityModeId;
    }

    public void setActionMultiplicityModeId(int actionMultiplicityModeId)
    {
        _actionMultiplicityModeId = actionMultiplicityModeId;
    }

    public Integer getActionMultiplicityTimePeriodTypeId()
    {
        return _actionMultiplicityTimePeriodTypeId;
    }

    public void setActionMultiplicityTimePeriodTypeId(Integer actionMultiplicityTimePeriodTypeId)
    {
        this._actionMultiplicityTimePeriodTypeId = actionMultiplicityTimePeriodTypeId;
    }

    public List<ActivityTriggerDefinition> getActivityTriggerDefinitionList()
            throws Exception
    {
        // Loads on first use. An empty list is cached, but if the repository returns null, the
        // next call queries again.
        if (_activityTriggerDefinitionList == null)
            loadActivityTriggerDefinitionList();

        return _activityTriggerDefinitionList;
    }

    @Override
    public Integer getAttributeEntityElementId()
            throws Exception
    {
        // Pairs with getAttributeEntityId's SurveyType value. The two value-side methods below use
        // this definition's own id and entity instead.
        return _surveyTypeId;
    }

    @Override
    public Integer getAttributeEntityId()
            throws Exception
    {
        return EntityType.SurveyType.getValue();
    }

    @Override
    public Integer getAttributeValueEntityElementId()
    {
        return _id;
    }

    @Override
    public Integer getAttributeValueEntityId()
    {
        return getEntity().getId();
    }

    @SuppressLint("UseSparseArrays")
    public Map<Integer, AttributeValue> getAttributes()
            throws Exception
    {
        Map<Integer, AttributeValue> surveyDefinitionAttributes = new HashMap<Integer, AttributeValue>();

        // The loaded flag and the attribute maps belong to the base class.
        if (!_didLoadedAttributes)
            loadAttributes();

        // The maps are copied into a new map in this order, so on a key collision a one-of-many
        // value overrides a simple one, and a many-of-many value overrides both. Binary, HTML and
        // photo attributes are not included.
        surveyDefinitionAttributes.putAll(_simpleAttributes);
        surveyDefinitionAttributes.putAll(_oneOfManyAttributes);
        surveyDefinitionAttributes.putAll(_manyOfManyAttributes);

        return surveyDefinitionAttributes;
    }

    public int getAvailabilityRuleSetId()
    {
        return _availabilityRuleSetId;
    }

    public void setAvailabilityRuleSetId(int availabilityRuleSetId)
    {
        _availabilityRuleSetId = availabilityRuleSetId;
    }

    public int getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(int creatorPartyRoleId)
    {
        this._creatorPartyRoleId = creatorPartyRoleId;
    }

    /**
     * Returns "<phrase>: <detail>". The detail is a day count from DateCalculator, or the
     * constant/past label, or Today/Tomorrow on the boundary day. Which branch applies depends on
     * _isCurrent, _isUpcoming and which dates are set.
     */
    public String getDayCountInfo()
    {
        StringBuilder dayInfo = new StringBuilder();
        StringBuilder dayCountInfo = new StringBuilder();

        Integer days = null;

        // The order of these tests matters. A current survey without an end date is labelled
        // constant even if it also has no start date. Only a non-current survey with neither date
        // gets the past label.
        if (_endDate == null && _isCurrent == 1)
            dayInfo.append(ConstAction);
        else if (_startDate == null && _endDate == null)
            dayInfo.append(PastAction);
        else
        {
            Date todayAux = new Date();
            long miliseconds;

            // A current survey counts down to its end date and an upcoming one to its start date.
            // The date used must be non-null here.
            if (_isCurrent == 1 || _isUpcoming)
            {
                // endDateAux is a copy, so the stored end or start date keeps its time.
                Date endDateAux = new Date();
                // A copy is used so the stored date keeps its time of day while being truncated.
                endDateAux.setTime((_isCurrent == 1 ? _endDate : _startDate).getTime());
                todayAux.setHours(0);
                todayAux.setMinutes(0);
                todayAux.setSeconds(0);
                endDateAux.setHours(0);
                endDateAux.setMinutes(0);
                endDateAux.setSeconds(0);

                // setSeconds leaves milliseconds, so the two midnights can differ by up to 999 ms
                // either way. Adding 1000 keeps a whole-day difference from dropping below its day
                // count. Example: three days ahead gives 3×86400000 plus up to 1999 ms, so days is
                // 3.
                miliseconds = endDateAux.getTime() - todayAux.getTime() + 1000L;
            }
            else
            {
                // A past survey counts days elapsed since its end date. Only today is truncated,
                // so the end date's time of day is subtracted as stored. An end date at yesterday
                // midnight gives 86400000 ms, which is 1 day.
                Date startDateAux = _endDate;
                todayAux.setHours(0);
                todayAux.setMinutes(0);
                todayAux.setSeconds(0);
                miliseconds = todayAux.getTime() - startDateAux.getTime();
            }

            dayInfo.append(DateCalculator.milisecondsToDisplayDays(miliseconds));
            // whole days
            days = (int) (miliseconds / 86400000L);
        }

        boolean dayUnit = false;

        if (days != null)
        {
            // The boundary day is 0 days left for a current survey (it ends today) and 1 day for
            // any other (an upcoming one starts tomorrow). For a past survey the value is computed
            // but not consulted.
            dayUnit = days == (_isCurrent == 1 ? 0 : 1);
        }

        if (_isCurrent == 1)
        {
            // On the boundary day the numeric detail is discarded and replaced by the single word.
            if (dayUnit)
            {
                dayCountInfo.append(TheEnd);
                dayInfo.setLength(0);
                dayInfo.append(Today);
            }
            else
                dayCountInfo.append(ToTheEnd);
        }
        else if (_isUpcoming)
        {
            if (dayUnit)
            {
                dayCountInfo.append(Start);
                dayInfo.setLength(0);
                dayInfo.append(Tomorrow);
            }
            else
                dayCountInfo.append(StartWith);
        }
        else
            dayCountInfo.append(AfterTheEnd);

        dayCountInfo.append(": ");
        dayCountInfo.append(dayInfo);

        return dayCountInfo.toString();
    }

    public int getDefaultValuesModeId()
    {
        return _defaultValuesModeId;
    }

    public void setDefaultValuesModeId(int defaultValuesModeId)
    {
        this._defaultValuesModeId = defaultValuesModeId;
    }

    public Integer getDefaultValuesUserModeId()
    {
        return _defaultValuesUserModeId;
    }

    public void setDefaultValuesUserModeId(Integer defaultValuesUserModeId)
    {
        this._defaultValuesUserModeId = defaultValuesUserModeId;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    /**
     * Searches simple, then one-of-many, then many-of-many attributes, and returns the first
     * non-null hit, or null if none matches. The map getters are called again to fetch the value
     * they found.
     */
    @Override
    public IDynamicField getDynamicField(Integer dynamicFieldId)
            throws Exception
    {
        return getSimpleAttributes().get(dynamicFieldId) == null ?
                getOneOfManyAttributes().get(dynamicFieldId) == null ?
                        getManyOfManyAttributes().get(dynamicFieldId) :
                        getOneOfManyAttributes().get(dynamicFieldId) :
                getSimpleAttributes().get(dynamicFieldId);
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId)
            throws Exception
    {
        AttributeValue attributevalue = (AttributeValue) getDynamicField(attributeId);

        // Null when no attribute map holds that id.
        return attributevalue == null ? null : attributevalue.getValue();
    }

    public SurveyFormula getEffectivenessTransformedFormula()
    {
        return _effectivenessTransformedFormula;
    }

    public void setEffectivenessTransformedFormula(String effectivenessTransformedFormula)
    {
        // The string is converted immediately, so the getter returns the SurveyFormula, not the
        // text.
        _effectivenessTransformedFormula = SurveyFormula.create(effectivenessTransformedFormula);
    }

    public Date getEndDate()
    {
        return _endDate;
    }

    public void setEndDate(Date endDate)
    {
        _endDate = endDate;
    }

    public int getId()
    {
        return _id;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Object getProfileOfCustomers()
    {
        return _profileOfCustomers;
    }

    public void setProfileOfCustomers(String profileOfCustomers)
    {
        _profileOfCustomers = profileOfCustomers;
    }

    public int getRequiredRuleSetId()
    {
        return _requiredRuleSetId;
    }

    public void setRequiredRuleSetId(int requiredRuleSetId)
    {
        _requiredRuleSetId = requiredRuleSetId;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public void setShortName(String shortName)
    {
        _shortName = shortName;
    }

    public Date getStartDate()
    {
        return _startDate;
    }

    public void setStartDate(Date startDate)
    {
        _startDate = startDate;
    }

    public int getStatusId()
    {
        return _statusId;
    }

    public void setStatusId(int statusId)
    {
        _statusId = statusId;
    }

    public int getStatusWorkflowDefinitionId()
    {
        return _statusWorkflowDefinitionId;
    }

    public void setStatusWorkflowDefinitionId(int statusWorkflowDefinitionId)
    {
        _statusWorkflowDefinitionId = statusWorkflowDefinitionId;
    }

    public String getSurveyCatalogIdCollection()
    {
        return _surveyCatalogIdCollection;
    }

    public void setSurveyCatalogIdCollection(String surveyCatalogIdCollection)
    {
        _surveyCatalogIdCollection = surveyCatalogIdCollection;
    }

    public Map<Integer, AttributeBinaryValue> getSurveyDefinitionBinaryAttributes()
            throws Exception
    {
        return getBinaryAttributes();
    }

    public Map<Integer, AttributeBinaryCollectionValue> getSurveyDefinitionBinaryCollectionAttributes()
            throws Exception
    {
        return getBinaryCollectionAttributes();
    }

    public final Map<Integer, AttributeHTMLValue> getSurveyDefinitionHTMLAttributes()
            throws Exception
    {
        return getHTMLAttributes();
    }

    public Map<Integer, AttributeManyOfManyValue> getSurveyDefinitionListAttributes()
            throws Exception
    {
        return getManyOfManyAttributes();
    }

    public Map<Integer, AttributeOneOfManyValue> getSurveyDefinitionOneOfManyAttributes()
            throws Exception
    {
        return getOneOfManyAttributes();
    }

    public Map<Integer, AttributePhotoValue> getSurveyDefinitionPhotoAttributes()
    {
        // Returns the base-class map directly instead of going through a getter as the
        // neighbouring methods do.
        return _photoAttributes;
    }

    public Map<Integer, AttributePhotoCollectionValue> getSurveyDefinitionPhotoCollectionAttributes()
            throws Exception
    {
        return getPhotoCollectionAttributes();
    }

    public SurveyDefinitionRepository getSurveyDefinitionRepository()
            throws Exception
    {
        // Fetched from the factory on each call; nothing is cached here.
        return (SurveyDefinitionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SurveyDefinition.getValue());
    }

    public Map<Integer, AttributeValue> getSurveyDefinitionSimpleAttributes()
            throws Exception
    {
        return getSimpleAttributes();
    }

    public SurveyExecutionLevel getSurveyExecutionLevel()
    {
        return _surveyExecutionLevel;
    }

    public void setSurveyExecutionLevel(SurveyExecutionLevel surveyExecutionLevel)
    {
        _surveyExecutionLevel = surveyExecutionLevel;
    }

    public Integer getSurveyExecutionLevelElementId()
    {
        return _surveyExecutionLevelElementId;
    }

    public void setSurveyExecutionLevelElementId(Integer surveyExecutionLevelElementId)
    {
        this._surveyExecutionLevelElementId = surveyExecutionLevelElementId;
    }

    public SurveyModel getSurveyModel()
    {
        return _surveyModel;
    }

    public void setSurveyModel(SurveyModel surveyModel)
    {
        _surveyModel = surveyModel;
    }

    public Integer getSurveyTypeId()
    {
        return _surveyTypeId;
    }

    public void setSurveyTypeId(Integer surveyTypeId)
    {
        _surveyTypeId = surveyTypeId;
    }

    public BinaryFileCollection getThumbnailCollection()
            throws Exception
    {
        BinaryFileCollection thumbnailCollection = new BinaryFileCollection();

        // A missing photo attribute yields an empty collection rather than null.
        AttributePhotoCollectionValue photoCollection =
                getPhotoCollectionAttributes().get(AttributeId);

        if (photoCollection != null)
        {
            // Each photo value is added as it is, in the collection's iteration order.
            for (AttributePhotoValue item: photoCollection.getValue())
            {
                thumbnailCollection.add(item);
            }
        }

        return thumbnailCollection;
    }

    public int getUIEnableRealization()
    {
        return _UIEnableRealization;
    }

    public void setUIEnableRealization(int enableRealization)
    {
        _UIEnableRealization = enableRealization;
    }

    public int getUIEnableReview()
    {
        return _UIEnableReview;
    }

    public void setUIEnableReview(int enableReview)
    {
        _UIEnableReview = enableReview;
    }

    public boolean isUserSurvey()
    {
        return _isUserSurvey;
    }

    public void setIsCurrent(int isCurrent)
    {
        // getDayCountInfo treats only 1 as current.
        _isCurrent = isCurrent;
    }

    public void setIsUpcoming(boolean isUpcoming)
    {
        _isUpcoming = isUpcoming;
    }

    public void setIsUserSurvey(boolean surveyCreatedByUser)
    {
        this._isUserSurvey = surveyCreatedByUser;
    }

    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository()
            throws Exception
    {
        // Directs the base class's attribute loading and storage to the survey definition
        // repository.
        return getSurveyDefinitionRepository();
    }

    private void loadActivityTriggerDefinitionList()
            throws Exception
    {
        // A new repository is built on each load. The query uses _id, so the id must be set first;
        // otherwise the triggers for id 0 are loaded and cached.
        ActivityTriggerDefinitionRepository activityTriggerDefinitionRepository = new ActivityTriggerDefinitionRepository(null);
        _activityTriggerDefinitionList = activityTriggerDefinitionRepository.loadActivityTriggerDefinitionList(EntityType.SurveyDefinition.getValue(),
                _id);
    }
}
