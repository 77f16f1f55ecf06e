/*
 * Holds one activity trigger's configuration: the source and target entity and element ids, the
 * modes for owner, concerns and source level, how earlier tasks are handled when the condition is
 * met or not, and several formula texts. All fields are set once in the constructor except the
 * attribute value definition list. That list is not a constructor argument; it is loaded from a
 * repository on first request and then cached. The seven formula parameters arrive as strings and
 * are stored as SurveyFormula objects, so callers get the wrapped form from the getters. Stored
 * instances are looked up through the static find, keyed on ActivityTriggerDefinitionId.
 */
package mobile.touch.domain.entity.activity;

import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.Collection;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.survey.SurveyFormula;
import mobile.touch.domain.entity.task.ActivityTriggerConcernsMode;
import mobile.touch.domain.entity.task.ActivityTriggerOwnerMode;
import mobile.touch.domain.entity.task.ConditionMetPreviousTaskHandlingMethod;
import mobile.touch.domain.entity.task.ConditionUnmetPreviousTaskHandlingMethod;
import mobile.touch.repository.activity.ActivityTriggerAttributeValueDefinitionRepository;

public class ActivityTriggerDefinition extends TouchEntityElement
{
    /** Entity. */
    private static final Entity _entity = EntityType.ActivityTriggerDefinition.getEntity();

    /** Activity trigger definition id. */
    private final Integer _activityTriggerDefinitionId;

    private final Integer _sourceEntityId;

    private final Integer _sourceEntityElementId;

    private final Integer _targetEntityId;

    private final Integer _targetEntityElementId;

    private final ActivityTriggerOwnerMode _activityTriggerOwnerMode;

    private final Integer _activityStatusId;

    private final String _activityTitle;

    /**
     * Built in the constructor from the raw formula string via SurveyFormula.create, as are the
     * other six SurveyFormula fields.
     */
    private final SurveyFormula _triggerTransformedFormula;

    private final Integer _triggerRuleSetId;

    private final SurveyFormula _contentTransformedFormula;

    private final Integer _actionCalendarVisibilityModeId;

    private final SurveyFormula _dateActivityStartTransformedFormula;

    private final SurveyFormula _dateActivityEndTransformedFormula;

    private final SurveyFormula _datePlannedStartTransformedFormula;

    private final SurveyFormula _datePlannedEndTransformedFormula;

    private final ConditionMetPreviousTaskHandlingMethod _conditionMetPreviousTaskHandlingMethod;

    private final ConditionUnmetPreviousTaskHandlingMethod _conditionUnmetPreviousTaskHandlingMethod;

    private final ActivityTriggerConcernsMode _activityTriggerConcernsMode;

    private final ActivitySourceLevel _activitySourceLevel;

    private final Integer _activitySourceLevelElementId;

    private final String _content;

    private final SurveyFormula _activityTitleTransformedFormula;

    private final Integer _defaultSystemReminderTimeId;

    /**
     * Only non-final field: it starts null and is filled lazily by
     * getActivityTriggerAttributeValueDefinitionList, which uses it as a cache.
     */
    private Collection<ActivityTriggerAttributeValueDefinition> _activityTriggerAttributeValueDefinitionList;

    /**
     * Entity constructor.
     */
    public ActivityTriggerDefinition(
            Integer _activityTriggerDefinitionId, Integer _sourceEntityId, Integer _sourceEntityElementId, Integer _targetEntityId,
            Integer _targetEntityElementId, ActivityTriggerOwnerMode _activityTriggerOwnerMode, Integer _activityStatusId, String _activityTitle,
            String _triggerTransformedFormula, Integer _triggerRuleSetId, String _contentTransformedFormula,
            Integer _actionCalendarVisibilityModeId, String _dateActivityStartTransformedFormula,
            String _dateActivityEndTransformedFormula, String _datePlannedStartTransformedFormula,
            String _datePlannedEndTransformedFormula, ConditionMetPreviousTaskHandlingMethod _conditionMetPreviousTaskHandlingMethod,
            ConditionUnmetPreviousTaskHandlingMethod _conditionUnmetPreviousTaskHandlingMethod,
            ActivityTriggerConcernsMode _activityTriggerConcernsMode, ActivitySourceLevel _activitySourceLevel, Integer _activitySourceLevelElementId,
            String _content, String _activityTitleTransformedFormula, Integer _defaultSystemReminderTimeId)
    {
        // No parameter is named _entity, so this resolves to the static entity descriptor. Java
        // requires the super call to come before any field is assigned.
        super(_entity);

        // Each parameter has the same name as its field, so the this. qualifier is needed. Without
        // it the line would assign the parameter to itself, and the final field would stay
        // unassigned, which does not compile.
        this._activityTriggerDefinitionId = _activityTriggerDefinitionId;
        this._sourceEntityId = _sourceEntityId;
        this._sourceEntityElementId = _sourceEntityElementId;
        this._targetEntityId = _targetEntityId;
        this._targetEntityElementId = _targetEntityElementId;
        this._activityTriggerOwnerMode = _activityTriggerOwnerMode;
        this._activityStatusId = _activityStatusId;
        this._activityTitle = _activityTitle;
        // The formula arguments are not validated here. Whatever SurveyFormula.create returns is
        // stored and later handed out unchanged by the @Nullable formula getters.
        this._triggerTransformedFormula = SurveyFormula.create(_triggerTransformedFormula);
        this._triggerRuleSetId = _triggerRuleSetId;
        this._contentTransformedFormula = SurveyFormula.create(_contentTransformedFormula);
        this._actionCalendarVisibilityModeId = _actionCalendarVisibilityModeId;
        this._dateActivityStartTransformedFormula = SurveyFormula.create(_dateActivityStartTransformedFormula);
        this._dateActivityEndTransformedFormula = SurveyFormula.create(_dateActivityEndTransformedFormula);
        this._datePlannedStartTransformedFormula = SurveyFormula.create(_datePlannedStartTransformedFormula);
        this._datePlannedEndTransformedFormula = SurveyFormula.create(_datePlannedEndTransformedFormula);
        this._conditionMetPreviousTaskHandlingMethod = _conditionMetPreviousTaskHandlingMethod;
        this._conditionUnmetPreviousTaskHandlingMethod = _conditionUnmetPreviousTaskHandlingMethod;
        this._activityTriggerConcernsMode = _activityTriggerConcernsMode;
        this._activitySourceLevel = _activitySourceLevel;
        this._activitySourceLevelElementId = _activitySourceLevelElementId;
        this._content = _content;
        this._activityTitleTransformedFormula = SurveyFormula.create(_activityTitleTransformedFormula);
        this._defaultSystemReminderTimeId = _defaultSystemReminderTimeId;
    }

    /**
     * Find element for specified id.
     *
     * @param id Id.
     * @return Element.
     * @throws Exception Exception.
     */
    public static ActivityTriggerDefinition find(int id) throws Exception
    {
        // The key name is the identity column the finder matches; id is boxed into the identity
        // together with it.
        EntityIdentity entityIdentity = new EntityIdentity("ActivityTriggerDefinitionId", id);
        // The cast assumes the finder returns an ActivityTriggerDefinition for this entity
        // descriptor. A null result passes through the cast as null.
        return (ActivityTriggerDefinition) (EntityElementFinder.find(entityIdentity, _entity));
    }

    @Nullable
    public Integer getActionCalendarVisibilityModeId()
    {
        return _actionCalendarVisibilityModeId;
    }

    public ActivitySourceLevel getActivitySourceLevel()
    {
        return _activitySourceLevel;
    }

    @Nullable
    public Integer getActivitySourceLevelElementId()
    {
        return _activitySourceLevelElementId;
    }

    public Integer getActivityStatusId()
    {
        return _activityStatusId;
    }

    public String getActivityTitle()
    {
        return _activityTitle;
    }

    @Nullable
    public SurveyFormula getActivityTitleTransformedFormula()
    {
        return _activityTitleTransformedFormula;
    }

    public Collection<ActivityTriggerAttributeValueDefinition> getActivityTriggerAttributeValueDefinitionList() throws Exception
    {
        // The load runs only while the cache is null. If the repository returns null, every later
        // call loads again.
        if (_activityTriggerAttributeValueDefinitionList == null)
        {
            // A new repository is built, with a null argument, each time a load is needed; it is
            // not kept after the load.
            ActivityTriggerAttributeValueDefinitionRepository repository = new ActivityTriggerAttributeValueDefinitionRepository(null);
            // Children are selected by this definition's id, matching the activity trigger
            // definition id held by each attribute value definition. If the load throws, the
            // exception reaches the caller and the cache stays null, so the next call tries again.
            _activityTriggerAttributeValueDefinitionList = repository.loadActivityTriggerAttributeValueDefinitionList(_activityTriggerDefinitionId);
        }

        // Later calls return the same cached collection, so changes made to it by one caller are
        // seen by all others.
        return _activityTriggerAttributeValueDefinitionList;
    }

    public ActivityTriggerConcernsMode getActivityTriggerConcernsMode()
    {
        return _activityTriggerConcernsMode;
    }

    public Integer getActivityTriggerDefinitionId()
    {
        return _activityTriggerDefinitionId;
    }

    public ActivityTriggerOwnerMode getActivityTriggerOwnerMode()
    {
        return _activityTriggerOwnerMode;
    }

    public ConditionMetPreviousTaskHandlingMethod getConditionMetPreviousTaskHandlingMethod()
    {
        return _conditionMetPreviousTaskHandlingMethod;
    }

    public ConditionUnmetPreviousTaskHandlingMethod getConditionUnmetPreviousTaskHandlingMethod()
    {
        return _conditionUnmetPreviousTaskHandlingMethod;
    }

    @Nullable
    public String getContent()
    {
        return _content;
    }

    @Nullable
    public SurveyFormula getContentTransformedFormula()
    {
        return _contentTransformedFormula;
    }

    @Nullable
    public SurveyFormula getDateActivityEndTransformedFormula()
    {
        return _dateActivityEndTransformedFormula;
    }

    @Nullable
    public SurveyFormula getDateActivityStartTransformedFormula()
    {
        return _dateActivityStartTransformedFormula;
    }

    @Nullable
    public SurveyFormula getDatePlannedEndTransformedFormula()
    {
        return _datePlannedEndTransformedFormula;
    }

    @Nullable
    public SurveyFormula getDatePlannedStartTransformedFormula()
    {
        return _datePlannedStartTransformedFormula;
    }

    public Integer getDefaultSystemReminderTimeId()
    {
        return _defaultSystemReminderTimeId;
    }

    public Integer getSourceEntityElementId()
    {
        return _sourceEntityElementId;
    }

    public Integer getSourceEntityId()
    {
        return _sourceEntityId;
    }

    public Integer getTargetEntityElementId()
    {
        return _targetEntityElementId;
    }

    public Integer getTargetEntityId()
    {
        return _targetEntityId;
    }

    @Nullable
    public Integer getTriggerRuleSetId()
    {
        return _triggerRuleSetId;
    }

    @Nullable
    public SurveyFormula getTriggerTransformedFormula()
    {
        return _triggerTransformedFormula;
    }
}
