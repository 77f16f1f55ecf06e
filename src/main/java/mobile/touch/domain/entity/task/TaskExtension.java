/*
 * TaskExtension is a working copy of a task: it is built from the original task's values together
 * with a reference to that original, so edits happen on the copy first. persist writes the copy's
 * scalar fields back into the original, replaces the original's seven attribute maps with
 * repository-made copies of the copy's maps, and then flags the original as Accepted with state
 * New. reject writes nothing back from the copy. It flags the original as Rejected with state
 * Unchanged and clears the wizard-in-progress state. The only state the two paths share is the
 * original task reference, which is set once in the constructor.
 */
package mobile.touch.domain.entity.task;

import zallatia.common.Date;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.entity.EntityState;

import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class TaskExtension
        extends Task
{
    /**
     * Target of every write-back in persist, reject and the attribute helpers. It is only assigned
     * in the constructor, so one extension always writes to the same task.
     */
    private Task _originalTask;

    //******************************************************************************************************************
    //                              Constructor section
    //******************************************************************************************************************

    public TaskExtension(
            int id,
            int activityDefinitionId,
            Date dateCreated,
            Integer activityStatusId,
            int priorityId,
            String title,
            String content,
            Date activityDateStart,
            Date dateActivityEnd,
            Date datePlannedStart,
            Date datePlannedEnd,
            Date dateResolvedStart,
            Date dateResolvedEnd,
            int creatorId,
            Integer ownerId,
            String outcome,
            Integer customerPartyRoleId,
            Integer parentActivityId,
            Integer rootActivityId,
            Date systemCreateDate,
            Boolean inBusinessHours,
            Task originalTask,
            Boolean intoCalendar,
            Boolean isAllDayEvent,
            Integer sourceEntityId,
            Integer sourceEntityElementId,
            Integer activityTriggerDefinitionId,
            Integer featureEntityId,
            Integer featureEntityElementId,
            Boolean activityIsAllDayEvent,
            Boolean datePlannedIsAllDayEvent,
            Boolean dateResolvedIsAllDayEvent,
            Integer systemReminderTimeId)
            throws Exception
    {
        // Every value except originalTask goes to the Task constructor, so the copy holds its own
        // field values and never reads through to the original for them.
        super(id, activityDefinitionId, dateCreated, activityStatusId, priorityId, title, content,
                activityDateStart, dateActivityEnd, datePlannedStart, datePlannedEnd, dateResolvedStart, dateResolvedEnd,
                creatorId, ownerId, outcome, customerPartyRoleId, parentActivityId, rootActivityId, systemCreateDate,
                inBusinessHours, intoCalendar, isAllDayEvent, sourceEntityId, sourceEntityElementId, activityTriggerDefinitionId,
                featureEntityId, featureEntityElementId, activityIsAllDayEvent, datePlannedIsAllDayEvent, dateResolvedIsAllDayEvent,
                systemReminderTimeId);

        // originalTask must not be null, because the next line calls a method on it.
        _originalTask = originalTask;
        // Starting the copy with the original's survey status flag lets getUICanRejectTask answer
        // from the original's current status without holding on to the original.
        setTaskWithSurveyStatusFlag(originalTask.getTaskWithSurveyStatusFlag());
    }

    //******************************************************************************************************************
    //                                Value controllers section
    //******************************************************************************************************************

    @Override
    public boolean getUICanRejectTask()
    {
        boolean state = true;

        // compareTo returning 0 means the flag equals Rejected, which makes the method return
        // false. For example, a copy whose flag is Accepted returns true, while one whose flag is
        // Rejected returns false, so a task that has already been rejected cannot be rejected
        // again from the UI.
        if (this.getTaskWithSurveyStatusFlag().compareTo(StatusMarkerDefinition.Rejected) == 0)
        {
            state = false;
        }

        return state;
    }

    //******************************************************************************************************************
    //                                Entity operation section
    //******************************************************************************************************************

    /**
     * Copies current entity state into the original task and marks it as accepted.
     */
    @Override
    public void persist()
            throws Exception
    {
        // Each setter takes its value from this copy, so any edit made on the extension after
        // construction replaces the original's value. The original's id, definition, creator and
        // parent ids are not passed on.
        _originalTask.setOwnerId(this.getOwnerId());
        _originalTask.setStatusId(this.getStatusId());
        _originalTask.setPriorityId(this.getPriorityId());
        _originalTask.setTitle(this.getTitle());
        _originalTask.setContent(this.getContent());
        _originalTask.setDateActivityStart(this.getDateActivityStart());
        _originalTask.setDateActivityEnd(this.getDateActivityEnd());
        _originalTask.setDatePlannedStart(this.getDatePlannedStart());
        _originalTask.setDatePlannedEnd(this.getDatePlannedEnd());
        _originalTask.setDateResolvedStart(this.getDateResolvedStart());
        _originalTask.setDateResolvedEnd(this.getDateResolvedEnd());
        _originalTask.setOutcome(this.getOutcome());
        _originalTask.setCustomerPartyRoleId(this.getCustomerPartyRoleId());
        _originalTask.setSystemCreateDate(this.getSystemCreateDate());
        _originalTask.setInBusinessHours(this.getInBusinessHours());
        _originalTask.setVisibleInCalendar(this.getVisibleInCalendar());
        _originalTask.setAllDay(this.getAllDay());
        _originalTask.setSourceEntityId(this.getSourceEntityId());
        _originalTask.setSourceEntityElementId(this.getSourceEntityElementId());
        _originalTask.setActivityTriggerDefinitionId(this.getActivityTriggerDefinitionId());
        _originalTask.setContext(this.getContext());
        _originalTask.setContextProxy(this.getContextProxy());
        _originalTask.setIsTaskWithSurvey(this.getIsTaskWithSurvey());
        _originalTask.setActivityTriggerDefinitionId(this.getActivityTriggerDefinitionId());
        _originalTask.setActivityAllDay(this.getActivityAllDay());
        _originalTask.setPlannedAllDay(this.getPlannedAllDay());
        _originalTask.setResolvedAllDay(getResolvedAllDay());
        _originalTask.setSystemReminderTimeId(getSystemReminderTimeId());

        // The attribute maps are copied after the scalar fields. copyAttributes empties the
        // original's maps first, so the original ends up holding only the copy's attributes.
        copyAttributes();

        // The status flag and the entity state are set last, after all copying is done. As a
        // result, the original is marked Accepted and New only once it already carries the copied
        // values.
        _originalTask.setTaskWithSurveyStatusFlag(StatusMarkerDefinition.Accepted);
        _originalTask.setState(EntityState.New);
        updateRefreshState();
    }

    /**
     * Marks the original task as rejected and ends the wizard in progress.
     */
    @Override
    public void reject()
            throws Exception
    {
        // Only the flag and the state of the original change. Any edits made on the copy are
        // discarded, and the original keeps the values it had before the copy was made.
        _originalTask.setTaskWithSurveyStatusFlag(StatusMarkerDefinition.Rejected);
        _originalTask.setState(EntityState.Unchanged);
        updateRefreshState();

        // reject ends the wizard: it clears the in-progress flag and removes the task entity from
        // the entities in the wizard. persist does not do either, so after an accept the wizard
        // state is left as it was.
        WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
        WizardInProgressInfoProvider.getInstance().removeEntityInWizard(EntityType.Task.getEntity());
    }

    //******************************************************************************************************************
    //                                 Helping methods section
    //******************************************************************************************************************

    private void clear()
            throws Exception
    {
        // Empties all seven attribute maps of the original, one for each map that copyAttributes
        // fills. It touches nothing on the copy.
        _originalTask.getTaskSimpleAttributes().clear();
        _originalTask.getTaskOneOfManyAttributes().clear();
        _originalTask.getTaskManyOfManyAttributes().clear();
        _originalTask.getTaskPhotoAttributes().clear();
        _originalTask.getTaskPhotoCollectionAttributes().clear();
        _originalTask.getTaskBinaryAttributes().clear();
        _originalTask.getTaskBinaryCollectionAttributes().clear();
    }

    private void copyAttributes()
            throws Exception
    {
        // Clearing must come before the putAll calls. A key present only on the original is
        // removed here, whereas putAll on its own would merge and leave that key in place.
        clear();

        Map<Integer, AttributeValue> simpleAttributes = getTaskSimpleAttributes();
        Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = getTaskOneOfManyAttributes();
        Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = getTaskManyOfManyAttributes();
        Map<Integer, AttributePhotoValue> photoAttributes = getTaskPhotoAttributes();
        Map<Integer, AttributePhotoCollectionValue> photoCollectionAttributes = getTaskPhotoCollectionAttributes();
        Map<Integer, AttributeBinaryValue> binaryAttributes = getTaskBinaryAttributes();
        Map<Integer, AttributeBinaryCollectionValue> binaryCollectionAttributes = getTaskBinaryCollectionAttributes();

        // The repository is looked up through the AttributeValue entity type value and then cast.
        // The cast throws ClassCastException if the factory returns any other repository type.
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.
                getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

        // Each of the copy's maps goes through createCopy, and the original receives only the maps
        // that createCopy returns, never the copy's own map objects.
        Map<Integer, AttributeValue> newSimple = attributeValueRepository.createCopy(simpleAttributes);
        Map<Integer, AttributeOneOfManyValue> newOneOfMany = attributeValueRepository.createCopy(oneOfManyAttributes);
        Map<Integer, AttributeManyOfManyValue> newManyOfMany = attributeValueRepository.createCopy(manyOfManyAttributes);
        Map<Integer, AttributePhotoValue> newPhotoAttributes = attributeValueRepository.createCopy(photoAttributes);
        Map<Integer, AttributePhotoCollectionValue> newPhotoCollectionAttributes = attributeValueRepository.createCopy(photoCollectionAttributes);
        Map<Integer, AttributeBinaryValue> newBinaryAttributes = attributeValueRepository.createCopy(binaryAttributes);
        Map<Integer, AttributeBinaryCollectionValue> newBinaryCollectionAttributes = attributeValueRepository.createCopy(binaryCollectionAttributes);

        // All seven returned maps are put into their matching maps on the original. Binary
        // collection values are put before plain binary values, but the two go into separate maps,
        // so the order does not matter.
        _originalTask.putAllSimpleAttributes(newSimple);
        _originalTask.putAllOneOfManyAttributes(newOneOfMany);
        _originalTask.putAllManyOfManyAttributes(newManyOfMany);
        _originalTask.putAllPhotoAttributes(newPhotoAttributes);
        _originalTask.putAllPhotoCollectionAttributes(newPhotoCollectionAttributes);
        _originalTask.putAllBinaryCollectionAttributes(newBinaryCollectionAttributes);
        _originalTask.putAllBinaryAttributes(newBinaryAttributes);
    }
}
