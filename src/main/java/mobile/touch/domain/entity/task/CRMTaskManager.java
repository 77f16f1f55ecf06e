/*
 * Turns a completed survey into new tasks, following the activity triggers on its survey
 * definition, and decides what happens to earlier tasks made by the same trigger for the same
 * creator and client. existsCRMTask runs the generation. That run clears and refills the shared
 * instance's task list, historical-task list and task-definition cache. getTaskList and
 * getHistoricalTasksToUpdate read those results, so call them after existsCRMTask and before its
 * next call. For each trigger, a rule set and a formula decide whether a task is made: matrix-row
 * triggers evaluate once per matching survey section, and other triggers evaluate once with no
 * section. Each passing evaluation builds a Task from trigger formulas or defaults, and failing
 * evaluations may close or keep the earlier tasks.
 */
package mobile.touch.domain.entity.task;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.DateFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.activity.ActivitySourceLevel;
import mobile.touch.domain.entity.activity.ActivityTriggerAttributeValueDefinition;
import mobile.touch.domain.entity.activity.ActivityTriggerDefinition;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.domain.entity.survey.SurveyExecutionLevel;
import mobile.touch.domain.entity.survey.SurveyFormula;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.repository.task.TaskRepository;
import mobile.touch.service.FormulaService;

import neon.core.rules.RulesChecker;

public class CRMTaskManager
{
    /**
     * Paired with the double-checked lock in getInstance; volatile makes sure another thread that
     * sees a non-null reference also sees a fully constructed instance.
     */
    private static volatile CRMTaskManager _instance;
    /**
     * Created on the first loadHistoricalTasks call and reused by every later run.
     */
    private TaskRepository _taskRepository;

    /**
     * Earlier tasks of triggers that had at least one failing evaluation, after the
     * unmet-condition handling has run. Triggers whose evaluations all pass add nothing here.
     */
    private final List<Task> _historicalTasks;
    /**
     * Keyed by target task definition id and cleared at the start of each run, so within one run
     * each definition is looked up through TaskDefinition.find at most once.
     */
    private final SparseArray<TaskDefinition> _taskDefinitionCache;
    /**
     * Tasks built by the last run. Each task carries the earlier-task list of the trigger that
     * produced it.
     */
    private final List<Task> _taskList;

    /**
     * Compared with the client party role's type id when the owner mode is
     * ActivityTriggerOwnerModeSurveyEmployee.
     */
    private static final int PartyRoleTypeUser = 11;

    public CRMTaskManager()
    {
        this._historicalTasks = new ArrayList<Task>();
        this._taskDefinitionCache = new SparseArray<TaskDefinition>();
        this._taskList = new ArrayList<Task>();
    }

    /**
     * The outer check skips locking once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static CRMTaskManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (CRMTaskManager.class)
            {
                if (_instance == null)
                {
                    _instance = new CRMTaskManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Returns true only when at least one new task was built. Earlier tasks queued for update do
     * not count. As a side effect, it replaces the contents of both result lists.
     */
    public boolean existsCRMTask(Survey survey)
            throws Exception
    {
        this.generateTask(survey);

        return (!this._taskList.isEmpty());
    }

    /**
     * Returns the internal list itself, so its contents change on the next existsCRMTask call.
     */
    public List<Task> getHistoricalTasksToUpdate()
    {
        return this._historicalTasks;
    }

    public List<Task> getTaskList()
    {
        return this._taskList;
    }

    /**
     * Modes 1 and 3 give true and mode 2 gives false. Any other id returns the passed value
     * unchanged, e.g. mode 4 with true passed in returns true.
     */
    private Boolean calculateVisibleInCalendar(Boolean visibleInCalendar, Integer actionCalendarVisibilityModeId)
    {
        // Switching on an Integer unboxes it, so the argument must not be null; the only caller
        // checks for null before calling.
        switch (actionCalendarVisibilityModeId)
        {
            case 1:
            case 3:
                visibleInCalendar = true;
                break;

            case 2:
                visibleInCalendar = false;
                break;
        }

        return visibleInCalendar;
    }

    /**
     * For each trigger, evaluates it once or once per matching section, builds tasks for passing
     * evaluations, and applies the trigger's met and unmet handling to the earlier tasks loaded
     * for it.
     */
    private void generateTask(Survey survey)
            throws Exception
    {
        // All three collections are reset so that the results describe only this survey.
        this._taskList.clear();
        this._historicalTasks.clear();
        this._taskDefinitionCache.clear();

        // Both are loaded lazily by the owner-mode switch, then reused by later evaluations and
        // triggers in the same run.
        Communication communication = null;
        PartyRole partyRole = null;

        SurveyDefinition surveyDefinition = survey.getSurveyDefinition();

        // Without a definition nothing is generated, so both lists stay empty and existsCRMTask
        // returns false.
        if (surveyDefinition != null)
        {
            List<ActivityTriggerDefinition> list = surveyDefinition.getActivityTriggerDefinitionList();
            RulesChecker rulesChecker = new RulesChecker(survey);
            FormulaService formulaService = FormulaService.getInstance();
            List<SurveyPage> surveyPages = survey.getSurveyPageCollection();
            // Flattens the sections of all pages, in page order, so matrix-row triggers can match
            // sections by definition id.
            List<SurveySection> surveySections = new ArrayList<SurveySection>();

            for (SurveyPage page : surveyPages)
                surveySections.addAll(page.getSurveySection());

            Integer communicationId = survey.getCommunicationId();

            for (ActivityTriggerDefinition activityTriggerDefinition : list)
            {
                // Loads earlier tasks for this trigger, creator and client. The list is local to
                // the trigger and may later be cleared, marked, attached to new tasks or queued
                // for update.
                List<Task> historicalTasks = this.loadHistoricalTasks(activityTriggerDefinition.getActivityTriggerDefinitionId(),
                        survey.getCreatorPartyRoleId(), survey.getClientPartyRoleId());

                boolean isAnyUnfulfilledElement = false;
                // Captured before the evaluation loop because the met-condition handling may clear
                // the list before later evaluations check it.
                boolean hadHistoricalTasks = !historicalTasks.isEmpty();
                boolean ruleResult = true;

                // The rule set is evaluated once per trigger, not once per section. A trigger with
                // no rule set counts as met.
                if (activityTriggerDefinition.getTriggerRuleSetId() != null)
                {
                    Integer ruleId = activityTriggerDefinition.getTriggerRuleSetId();
                    ruleResult = rulesChecker.getSingleRuleResult(ruleId, false);
                }

                boolean isProcessed = false;
                Iterator<SurveySection> surveySectionsIterator = null;
                ActivitySourceLevel activitySourceLevel = activityTriggerDefinition.getActivitySourceLevel();

                // Only MatrixRow sets the iterator or isProcessed here. Any other level leaves the
                // iterator null and isProcessed false, so the loop below runs exactly once with a
                // null section.
                switch (activitySourceLevel)
                {
                    case MatrixRow:
                        Integer surveySectionDefinitionId = activityTriggerDefinition.getActivitySourceLevelElementId();
                        List<SurveySection> surveySectionEntryCollection = new ArrayList<SurveySection>();

                        // With no element id or no matching section, the iterator stays null and
                        // isProcessed becomes true. The loop then never runs, so the trigger
                        // produces no task and no unmet handling.
                        if (surveySectionDefinitionId != null)
                        {
                            for (SurveySection surveySection : surveySections)
                            {
                                Integer definitionId = surveySection.getSurveySectionDefinitionId();

                                if (definitionId != null)
                                {
                                    if (definitionId.equals(surveySectionDefinitionId))
                                    {
                                        surveySectionEntryCollection.add(surveySection);
                                    }
                                }
                            }

                            if (!surveySectionEntryCollection.isEmpty())
                            {
                                surveySectionsIterator = surveySectionEntryCollection.iterator();
                            }
                        }

                        isProcessed = ((surveySectionsIterator == null) || (!surveySectionsIterator.hasNext()));

                        break;
                }

                // Each pass evaluates one section for matrix-row triggers, or the survey as a
                // whole for other triggers.
                while (isProcessed == false)
                {
                    boolean formulaResult = true;

                    SurveySection surveySectionEntry = (surveySectionsIterator == null) ? null : surveySectionsIterator.next();

                    // A trigger without a condition formula counts as met for every section.
                    if (activityTriggerDefinition.getTriggerTransformedFormula() != null)
                    {
                        formulaResult = formulaService.executeFormula(survey, surveySectionEntry, activityTriggerDefinition.getTriggerTransformedFormula());
                    }

                    // Both the rule set and the section's formula must pass. A failing section
                    // only marks the trigger as unfulfilled, so tasks from its passing sections
                    // are kept, and unmet handling still runs after the loop.
                    if ((ruleResult == true) && (formulaResult == true))
                    {
                        boolean generateNew = true;
                        ConditionMetPreviousTaskHandlingMethod conditionMetPreviousTaskHandlingMethod = activityTriggerDefinition.getConditionMetPreviousTaskHandlingMethod();

                        // Clearing the list in the first and third branches also empties it for
                        // later rows of this definition. DoNotGenerateNewTask checks whether
                        // historical tasks existed before the rows, so every passing row is
                        // suppressed.
                        switch (conditionMetPreviousTaskHandlingMethod)
                        {
                            // The earlier tasks are neither changed nor attached to the new task,
                            // and with an empty list nothing is queued for update.
                            case GenerateAgainAndLeaveTaskOfHistorical:
                                historicalTasks.clear();
                                break;

                            // Each earlier task gets the first rejected status and an
                            // auto-rejected outcome and is linked to this survey's communication.
                            // The list stays filled, so it is attached to the new task.
                            case CloseHistoricTaskBeforeWritingNew:

                                for (Task historicalTask : historicalTasks)
                                {
                                    historicalTask.setFirstRejectedStatus();
                                    historicalTask.setParentCommunicationId(communicationId);
                                    historicalTask.setAutoRejectedOutcome();
                                }
                                break;

                            case DoNotGenerateNewTask:

                                if (hadHistoricalTasks)
                                {
                                    historicalTasks.clear();
                                    generateNew = false;
                                }
                                break;
                        }

                        // Reached for every passing evaluation unless DoNotGenerateNewTask
                        // suppressed it.
                        if (generateNew == true)
                        {
                            int definitionId = activityTriggerDefinition.getTargetEntityElementId();
                            Date dateCreated = new Date();
                            Integer statusId = activityTriggerDefinition.getActivityStatusId();
                            int priorityId = 0;

                            // Looks in the run's cache first, so triggers and sections that share
                            // a target definition reuse one lookup.
                            TaskDefinition taskDefinition = this._taskDefinitionCache.get(definitionId);

                            if (taskDefinition == null)
                            {
                                taskDefinition = TaskDefinition.find(definitionId);
                                this._taskDefinitionCache.put(definitionId, taskDefinition);
                            }

                            // Stereotype 1 sets priority 2. Every other stereotype keeps priority
                            // 0.
                            switch (taskDefinition.getActivityStereotypeId())
                            {
                                case 1:
                                    priorityId = 2;
                                    break;
                            }

                            String title = "";
                            SurveyFormula activityTitleTransformedFormula = activityTriggerDefinition.getActivityTitleTransformedFormula();

                            // A title formula object takes precedence even when its transformed
                            // text is empty. In that case, or when the result is null, the title
                            // stays empty and the trigger's plain title is not used.
                            if (activityTitleTransformedFormula != null)
                            {
                                if (!activityTitleTransformedFormula.getTransformedFormula().isEmpty())
                                {
                                    // The return value is not checked here. The title comes from
                                    // the result the service stored, which each executeFormula
                                    // call replaces, so it must be read before the next
                                    // evaluation.
                                    formulaService.executeFormula(survey, surveySectionEntry, activityTitleTransformedFormula);

                                    if (formulaService.getFormulaResult() != null)
                                    {
                                        title = formulaService.getFormulaResult().toString();
                                    }
                                }
                            }
                            else
                            {
                                String activityTriggerDefinitionTitle = activityTriggerDefinition.getActivityTitle();

                                if (activityTriggerDefinitionTitle != null)
                                {
                                    title = activityTriggerDefinitionTitle;
                                }
                            }

                            String content = "";
                            // Unlike the title, the content formula runs without an empty-text
                            // check. A null result leaves the content empty.
                            if (activityTriggerDefinition.getContentTransformedFormula() != null)
                            {
                                formulaService.executeFormula(survey, surveySectionEntry, activityTriggerDefinition.getContentTransformedFormula());

                                if (formulaService.getFormulaResult() != null)
                                {
                                    content = formulaService.getFormulaResult().toString();
                                }
                            }
                            else
                            {
                                String activityTriggerDefinitionContent = activityTriggerDefinition.getContent();

                                if (activityTriggerDefinitionContent != null)
                                {
                                    content = activityTriggerDefinitionContent;
                                }
                            }

                            Date dateActivityStart = null;
                            // A date is set only when its formula exists and executeFormula
                            // reports success. Otherwise it stays null.
                            if ((activityTriggerDefinition.getDateActivityStartTransformedFormula() != null) &&
                                    (formulaService.executeFormula(survey, surveySectionEntry, activityTriggerDefinition.getDateActivityStartTransformedFormula())))
                            {
                                dateActivityStart = formulaService.getFormulaResultAsDate();
                            }

                            Date dateActivityEnd = null;
                            if ((activityTriggerDefinition.getDateActivityEndTransformedFormula() != null) &&
                                    (formulaService.executeFormula(survey, surveySectionEntry, activityTriggerDefinition.getDateActivityEndTransformedFormula())))
                            {
                                dateActivityEnd = formulaService.getFormulaResultAsDate();
                            }

                            // When both dates exist and the end is earlier, the end is moved to
                            // the start, e.g. start 10:00 and end 09:00 give end 10:00.
                            if ((dateActivityStart != null) && (dateActivityEnd != null) && dateActivityEnd.before(dateActivityStart))
                            {
                                dateActivityEnd = dateActivityStart;
                            }

                            Date datePlannedStart = null;
                            if ((activityTriggerDefinition.getDatePlannedStartTransformedFormula() != null) &&
                                    (formulaService.executeFormula(survey, surveySectionEntry, activityTriggerDefinition.getDatePlannedStartTransformedFormula())))
                            {
                                datePlannedStart = formulaService.getFormulaResultAsDate();
                            }

                            Date datePlannedEnd = null;
                            if ((activityTriggerDefinition.getDatePlannedEndTransformedFormula() != null) &&
                                    (formulaService.executeFormula(survey, surveySectionEntry, activityTriggerDefinition.getDatePlannedEndTransformedFormula())))
                            {
                                datePlannedEnd = formulaService.getFormulaResultAsDate();
                            }

                            // Same clamping for the planned range. It applies only when both
                            // planned dates were produced.
                            if ((datePlannedStart != null) && (datePlannedEnd != null) && datePlannedEnd.before(datePlannedStart))
                            {
                                datePlannedEnd = datePlannedStart;
                            }

                            // A new task starts with no resolved dates, no outcome and no parent
                            // communication.
                            Date dateResolvedStart = null;
                            Date dateResolvedEnd = null;
                            int creatorId = survey.getCreatorPartyRoleId();
                            Integer ownerId = null;
                            String outcome = null;
                            Integer customerPartyRoleId = this.getCustomerForActivityTriggerDefinition(activityTriggerDefinition.getActivityTriggerConcernsMode(), survey, surveyDefinition);
                            Integer parentCommunicationId = null;
                            Date systemCreateDate = new Date();
                            Integer auditedSurveyId = survey.getAuditedSurveyId();
                            Integer sourceEntityId = EntityType.Survey.getValue();
                            Integer sourceEntityElementId = survey.getId();
                            // The trigger's visibility mode overrides the definition's mode. Only
                            // a trigger-supplied mode is kept in actionCalendarVisibilityModeId
                            // for the UI flag set later. Example: trigger null and definition 2
                            // gives not visible and no UI flag.
                            Boolean visibleInCalendar = true;
                            Integer actionCalendarVisibilityModeId = null;
                            Integer actionCalendarVisibilityModeIdWithTrigger = activityTriggerDefinition.getActionCalendarVisibilityModeId();

                            if (actionCalendarVisibilityModeIdWithTrigger == null)
                            {
                                actionCalendarVisibilityModeIdWithTrigger = taskDefinition.getActionCalendarVisibilityModeId();
                            }
                            else
                            {
                                actionCalendarVisibilityModeId = actionCalendarVisibilityModeIdWithTrigger;
                            }

                            // When neither the trigger nor the definition gives a mode, the task
                            // stays visible in the calendar.
                            if (actionCalendarVisibilityModeIdWithTrigger != null)
                            {
                                visibleInCalendar = this.calculateVisibleInCalendar(visibleInCalendar, actionCalendarVisibilityModeIdWithTrigger);
                            }

                            // A reminder set on the trigger overrides the one on the task
                            // definition.
                            Integer defaultSystemReminderTimeId = activityTriggerDefinition.getDefaultSystemReminderTimeId() != null ? activityTriggerDefinition.getDefaultSystemReminderTimeId() : taskDefinition.getDefaultSystemReminderTimeId();

                            // If no case sets the owner, or the mode is one not listed here,
                            // ownerId stays null.
                            switch (activityTriggerDefinition.getActivityTriggerOwnerMode())
                            {
                                case ActivityTriggerOwnerModeAuthor:
                                    ownerId = survey.getCreatorPartyRoleId();
                                    break;
                                // The client party role is fetched once per run. The owner is set
                                // only if the client is a user-type party role and the survey
                                // definition is not a user survey.
                                case ActivityTriggerOwnerModeSurveyEmployee:
                                    if (partyRole == null)
                                        partyRole = survey.getClientPartyRole();

                                    if ((partyRole != null) && (partyRole.getPartyRoleTypeId() == PartyRoleTypeUser) && (!surveyDefinition.isUserSurvey()))
                                        ownerId = survey.getClientPartyRoleId();
                                    break;
                                // An audited survey's user takes precedence over the
                                // communication's audited user. With neither an audited survey nor
                                // a communication, the owner stays null.
                                case ActivityTriggerOwnerModeEmployeeControled:
                                    if (auditedSurveyId != null)
                                    {
                                        ownerId = survey.getAuditedSurveyUserId();
                                    }
                                    else if (communicationId != null)
                                    {
                                        if (communication == null)
                                            communication = Communication.find(communicationId);

                                        ownerId = communication.getAuditedUserId();
                                    }
                                    break;
                                // The owner is taken only when the communication's context holds
                                // exactly one party role. Zero or several roles leave the owner
                                // null.
                                case ActivityTriggerOwnerModeEmployeeFromCommunicationContext:
                                    if (communicationId != null)
                                    {
                                        if (communication == null)
                                            communication = Communication.find(communicationId);

                                        List<Object> partyRoleList = communication.getContextProxy().getPartyRoleContext();
                                        if (partyRoleList != null && partyRoleList.size() == 1)
                                            ownerId = (Integer) partyRoleList.get(0);
                                    }
                                    break;
                            }
                            Integer featureEntityId = null;
                            Integer featureEntityElementId = null;

                            // Links the task to the section it came from. A dynamic section gives
                            // its own entity and element, and a static one gives its line
                            // definition.
                            if(activitySourceLevel.equals(ActivitySourceLevel.MatrixRow) && (surveySectionEntry != null))
                            {
                                if(surveySectionEntry.isDynamic())
                                {
                                    featureEntityId = surveySectionEntry.getEntityId();
                                    featureEntityElementId = surveySectionEntry.getEntityElementId();
                                }
                                else
                                {
                                    featureEntityId = EntityType.SurveySectionLineDefinition.getValue();
                                    featureEntityElementId = surveySectionEntry.getLineDefinition().getSurveySectionLineDefinitionId();
                                }
                            }

                            // Id 0 marks a new task. The arguments are positional, so their order
                            // must stay aligned with Task's constructor.
                            Task task = new Task(0, definitionId, dateCreated, statusId, priorityId, title, content,
                                    dateActivityStart, dateActivityEnd, datePlannedStart, datePlannedEnd,
                                    dateResolvedStart, dateResolvedEnd, creatorId, ownerId, outcome, customerPartyRoleId,
                                    parentCommunicationId, communicationId, systemCreateDate, null, visibleInCalendar, null,
                                    sourceEntityId, sourceEntityElementId, activityTriggerDefinition.getActivityTriggerDefinitionId(), true, false,
                                    featureEntityId, featureEntityElementId, null, null, null, defaultSystemReminderTimeId);

                            task.setIsTaskWithSurvey(true);

                            // Set only when the trigger supplied the mode. Mode 3 gives 1 and any
                            // other mode gives 0, so mode 1 gives 0 even though visibleInCalendar
                            // is true.
                            if (actionCalendarVisibilityModeId != null)
                            {
                                task.setUIActionCalendarVisible(actionCalendarVisibilityModeId == 3 ? 1 : 0);
                            }

                            // Runs after the task is built so the attributes can be found in the
                            // task's own attribute maps.
                            this.updateTaskAttribute(task, activityTriggerDefinition.getActivityTriggerAttributeValueDefinitionList(), survey, surveySectionEntry, formulaService);
                            // Attaches this trigger's earlier-task list in whatever state the
                            // met-condition handling left it.
                            task.setHistoricalTask(historicalTasks);

                            this._taskList.add(task);
                        }
                    }
                    else
                    {
                        isAnyUnfulfilledElement = true;
                    }

                    // Rechecked after each pass. A trigger that is not matrix-row, with a null
                    // iterator, ends after its single pass.
                    isProcessed = ((surveySectionsIterator == null) || (!surveySectionsIterator.hasNext()));
                }

                // Unmet handling runs once per trigger, after all sections, and only if at least
                // one evaluation failed.
                if (isAnyUnfulfilledElement)
                {
                    ConditionUnmetPreviousTaskHandlingMethod method = activityTriggerDefinition.getConditionUnmetPreviousTaskHandlingMethod();

                    switch (method)
                    {
                        // The earlier tasks stay as they are, and the empty list keeps them out of
                        // the update queue.
                        case LeaveHistoricalTask:

                            historicalTasks.clear();

                            break;

                        case CloseHistoricalTask:

                            // Each earlier task gets the first closed status and an auto-closed
                            // outcome and is linked to this survey's communication.
                            for (Task historicalTask : historicalTasks)
                            {
                                historicalTask.setFirstClosedStatus();
                                historicalTask.setParentCommunicationId(communicationId);
                                historicalTask.setAutoClosedOutcome();
                            }

                            break;
                    }

                    // With any other handling method, the list is queued as it was loaded, or as
                    // the met-condition handling left it.
                    if (!historicalTasks.isEmpty())
                    {
                        this._historicalTasks.addAll(historicalTasks);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the concerns mode is null, is a mode not listed here, or does not apply to
     * this survey.
     */
    private Integer getCustomerForActivityTriggerDefinition(ActivityTriggerConcernsMode activityTriggerConcernsMode, Survey survey, SurveyDefinition surveyDefinition)
    {
        Integer result = null;

        if (activityTriggerConcernsMode != null)
        {
            switch (activityTriggerConcernsMode)
            {
                case ActivityTriggerConcernsModeSurveyEmployee:
                    result = survey.getClientPartyRoleId();
                    break;

                // Applies only when the survey runs at PartyInRelation level; the concerned entity
                // element then counts as the customer.
                case ActivityTriggerConcernsModeEntityFromImplementationOfSurvey:
                    if (surveyDefinition.getSurveyExecutionLevel() == SurveyExecutionLevel.PartyInRelation)
                    {
                        result = survey.getConcernsEntityElementId();
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Filters earlier tasks by trigger, creator and client, and by the rejected and executed
     * status markers.
     */
    private List<Task> loadHistoricalTasks(Integer activityTriggerDefinitionId, int creatorPartyRoleId, Integer clientPartyRoleId)
            throws Exception
    {
        // Created on first use and kept in the field for all later runs.
        if (this._taskRepository == null)
        {
            this._taskRepository = new TaskRepository(null);
        }

        int rejectedStatusValue = StatusMarkerDefinition.Rejected.getValue();
        int executedStatusValue = StatusMarkerDefinition.Executed.getValue();

        // Status markers are passed as a comma-separated list
        return this._taskRepository.findHistoricalTasks(activityTriggerDefinitionId, creatorPartyRoleId, clientPartyRoleId, ((rejectedStatusValue + ",") + executedStatusValue));
    }

    /**
     * Fills the task's attribute values from each attribute value definition, using a formula
     * result or else a stored default, converted to the attribute's type.
     */
    private void updateTaskAttribute(Task task, Collection<ActivityTriggerAttributeValueDefinition> activityTriggerAttributeValueDefinitionList,
                                     Survey survey, SurveySection surveySectionEntry, FormulaService instance)
            throws Exception
    {
        // A null definition list leaves every attribute of the task unchanged.
        if (activityTriggerAttributeValueDefinitionList != null)
        {
            Map<Integer, AttributeValue> simpleAttributes = task.getTaskSimpleAttributes();
            Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = task.getTaskOneOfManyAttributes();
            Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = task.getTaskManyOfManyAttributes();

            for (ActivityTriggerAttributeValueDefinition activityTriggerAttributeValueDefinition : activityTriggerAttributeValueDefinitionList)
            {
                Integer attributeId = activityTriggerAttributeValueDefinition.getAttributeId();
                String formula = activityTriggerAttributeValueDefinition.getValueTransformedFormula();
                List<Object> defaultValue = activityTriggerAttributeValueDefinition.getValueFromAtrribute();

                // Searches the simple, then one-of-many, then many-of-many maps, and the first hit
                // wins. An attribute id found in none of them is skipped.
                AttributeValue attributeValue = simpleAttributes.get(attributeId);

                if (attributeValue == null)
                {
                    attributeValue = oneOfManyAttributes.get(attributeId);

                    if (attributeValue == null)
                    {
                        attributeValue = manyOfManyAttributes.get(attributeId);
                    }
                }

                if (attributeValue != null)
                {
                    AttributeValueType type = attributeValue.getAttributeType();
                    Object value = null;

                    // A formula takes precedence over the default. If the formula fails, the
                    // default is not used and the attribute stays unchanged.
                    if (formula != null)
                    {
                        boolean formulaResult = instance.executeFormula(survey, surveySectionEntry, SurveyFormula.create(formula));

                        if (formulaResult == true)
                        {
                            value = instance.getFormulaResult();
                        }
                    }
                    else if (defaultValue != null)
                    {
                        // Single-value types take the first element, e.g. a default of [7, 8]
                        // gives 7. ManyOfMany takes the whole list.
                        if (!defaultValue.isEmpty())
                        {
                            if (!type.equals(AttributeValueType.ManyOfMany))
                            {
                                value = defaultValue.get(0);
                            }
                            else
                            {
                                value = defaultValue;
                            }
                        }
                    }

                    // A null value leaves the attribute as the task already had it.
                    if (value != null)
                    {
                        switch (type)
                        {
                            case Boolean:

                                AttributeBooleanValue booleanAttribute = (AttributeBooleanValue) attributeValue;

                                if (value instanceof String)
                                {
                                    value = new BigDecimal((String) value);
                                }

                                // True only when the value equals one numerically, e.g. "1.00"
                                // gives true because compareTo ignores scale, while "0" or "2"
                                // give false.
                                booleanAttribute.setValue(((BigDecimal) value).compareTo(BigDecimal.ONE) == 0);

                                break;

                            case DateTime:

                                AttributeDateTimeValue dateTimeAttribute = (AttributeDateTimeValue) attributeValue;

                                if (value instanceof String)
                                {
                                    // String values are parsed by DateFormatter. A value that is
                                    // already a Date is used as is.
                                    value = DateFormatter.getInstance().parseDateTime((String) value);
                                }

                                dateTimeAttribute.setValue((Date) value);

                                break;

                            case Decimal:

                                AttributeDecimalValue decimalAttribute = (AttributeDecimalValue) attributeValue;

                                if (value instanceof String)
                                {
                                    // A string such as "12.50" becomes the BigDecimal 12.50. A
                                    // BigDecimal result passes through unchanged.
                                    value = new BigDecimal((String) value);
                                }

                                decimalAttribute.setValue((BigDecimal) value);

                                break;

                            case Integer:

                                AttributeIntegerValue integerAttribute = (AttributeIntegerValue) attributeValue;

                                if (value instanceof String)
                                {
                                    value = new BigDecimal((String) value);
                                }

                                // intValue drops any fraction, e.g. "7.9" gives 7.
                                integerAttribute.setValue(((BigDecimal) value).intValue());

                                break;

                            case ManyOfMany:

                                AttributeManyOfManyValue manyOfManyAttribute = (AttributeManyOfManyValue) attributeValue;

                                // The list, whether from a formula result or the default, is
                                // passed on without element conversion.
                                manyOfManyAttribute.setValue((List) value);

                                break;

                            case OneOfMany:

                                AttributeOneOfManyValue oneOfManyAttribute = (AttributeOneOfManyValue) attributeValue;

                                // A BigDecimal is converted numerically, so both 5 and 5.0 become
                                // 5. A value with a non-zero fraction throws ArithmeticException.
                                if (value instanceof BigDecimal)
                                {
                                    oneOfManyAttribute.setValue(((BigDecimal) value).intValueExact());
                                }
                                else
                                {
                                    // Any non-BigDecimal value is cast to String and parsed as a
                                    // decimal integer, e.g. "12" gives 12.
                                    oneOfManyAttribute.setValue(java.lang.Integer.valueOf((String) value));
                                }

                                break;

                            case ShortDate:

                                AttributeShortDateValue shortDateAttribute = (AttributeShortDateValue) attributeValue;

                                if (value instanceof String)
                                {
                                    // Parsed with the same date-time parser used for DateTime
                                    // values.
                                    value = DateFormatter.getInstance().parseDateTime((String) value);
                                }

                                shortDateAttribute.setValue((Date) value);

                                break;

                            case Text:

                                AttributeTextValue textAttribute = (AttributeTextValue) attributeValue;

                                // The value is cast straight to String without conversion.
                                textAttribute.setValue((String) value);

                                break;

                            case Time:

                                AttributeTimeValue timeAttribute = (AttributeTimeValue) attributeValue;

                                if (value instanceof String)
                                {
                                    // Parsed with the same date-time parser used for DateTime and
                                    // ShortDate values.
                                    value = DateFormatter.getInstance().parseDateTime((String) value);
                                }

                                timeAttribute.setValue((Date) value);

                                break;
                        }
                    }
                }
            }
        }
    }
}
