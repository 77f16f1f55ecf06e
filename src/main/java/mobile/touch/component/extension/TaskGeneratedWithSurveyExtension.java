/*
 * On a Click action, adds a new TaskExtension to the component data, built from the field values
 * of the Task found in the data collection. It then writes the survey's ActivityType from the data
 * collection into the survey entity. afterProcessComponentData does the field transfer and calls
 * copyAttributes. copyAttributes takes each of the source task's seven attribute maps, passes it
 * through the attribute repository's createCopy and puts the result into the new task. Data for
 * any other action type is returned unchanged, and the remaining lifecycle hooks are empty.
 */
package mobile.touch.component.extension;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.domain.entity.task.TaskExtension;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.component.ActionType;

public class TaskGeneratedWithSurveyExtension 
	extends BaseComponentCustomExtension
{
	/**
	 * Data-collection mapping names that afterProcessComponentData uses to read the task and the
	 * survey activity type.
	 */
	private final static String mappingActivityType = "ActivityType";
	private final static String mappingTask = "Task";
	
	public TaskGeneratedWithSurveyExtension(IComponent component) 
	{
		super(component);
		
	}

	@Override
	public void afterAction(EntityData componentData, int actionTypeId)
			throws Exception
	{
		
		
	}

	@Override
	public void afterInitialization() throws Exception
	{

	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
		
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
		
	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData) throws Exception
	{
		
		// Only Click actions change the data; other action types fall through to the return.
		boolean doActionTypeClick = (action.getActionTypeId() == ActionType.Click.getValue());
		
		if (doActionTypeClick)
		{
			
			Entity task = EntityType.Task.getEntity();
			
			// Skipped when the collection holds no Task under the "Task" mapping, in which case no
			// TaskExtension is added.
			if(componentData.isEntityValueFromDataCollection(mappingTask, task))
			{
				Task taskValue = (Task)componentData.getEntityValueFromDataCollection(mappingTask, task);
				
				// Every field of the source task is read into a local and passed to the
				// TaskExtension constructor in its positional order; if that parameter list is
				// reordered, this call must be changed to match.
				int definitionId =  taskValue.getDefinitionId();
				Date dateCreated =  taskValue.getDateCreated();
				Integer statusId =  taskValue.getStatusId();
				int priorityId =  taskValue.getPriorityId();
				String title =  taskValue.getTitle();
				String content =  taskValue.getContent();
				Date dateActivityStart =  taskValue.getDateActivityStart();
				Date dateActivityEnd =  taskValue.getDateActivityEnd();
				Date datePlannedStart =  taskValue.getDatePlannedStart();
				Date datePlannedEnd =  taskValue.getDatePlannedEnd();
				Date dateResolvedStart =  taskValue.getDateResolvedStart();
				Date dateResolvedEnd =  taskValue.getDateResolvedEnd();
				int creatorId =  taskValue.getCreatorId();
				Integer ownerId =  taskValue.getOwnerId();
				String outcome =  taskValue.getOutcome();
				Integer customerPartyRoleId =  taskValue.getCustomerPartyRoleId();
				Integer parentCommunicationId =  taskValue.getParentCommunicationId();
				Integer communicationId =  taskValue.getCommunicationId();
				Date systemCreateDate =  taskValue.getSystemCreateDate();
				Boolean inBusinessHours =  taskValue.getInBusinessHours();
				Boolean visibleInCalendar = taskValue.getVisibleInCalendar();
				int UIActionCalendarVisible = taskValue.getUIActionCalendarVisible();
				Boolean allDay = taskValue.getAllDay();
				Integer sourceEntityId = taskValue.getSourceEntityId();
				Integer sourceEntityElementId = taskValue.getSourceEntityElementId();
				Integer activityTriggerDefinitionId = taskValue.getActivityTriggerDefinitionId();
				boolean isTaskWithSurvey = taskValue.getIsTaskWithSurvey();
				Integer featureEntityId = taskValue.getFeatureEntityId();
				Integer featureEntityElementId = taskValue.getFeatureEntityElementId();
				Boolean activityAllDay = taskValue.getActivityAllDay();
				Boolean plannedAllDay = taskValue.getPlannedAllDay();
				Boolean resolvedAllDay = taskValue.getResolvedAllDay();
				Integer systemReminderTimeId = taskValue.getSystemReminderTimeId();
				
				// 0 is passed as the first constructor argument, and the source task itself is
				// passed right after inBusinessHours; UIActionCalendarVisible and isTaskWithSurvey
				// are not constructor arguments and are set just below.
				TaskExtension newTask = new TaskExtension(0, definitionId, dateCreated, statusId, priorityId,
						title, content, dateActivityStart, dateActivityEnd, datePlannedStart, datePlannedEnd,
						dateResolvedStart, dateResolvedEnd, creatorId, ownerId, outcome, customerPartyRoleId,
						parentCommunicationId, communicationId, systemCreateDate, inBusinessHours, taskValue, visibleInCalendar, allDay, sourceEntityId, sourceEntityElementId,
						activityTriggerDefinitionId, featureEntityId, featureEntityElementId,
						activityAllDay, plannedAllDay, resolvedAllDay, systemReminderTimeId);

				// The context and context proxy are taken from the source task rather than created
				// anew.
				newTask.setContext(taskValue.getContext());
				newTask.setContextProxy(taskValue.getContextProxy());
				newTask.setUIActionCalendarVisible(UIActionCalendarVisible);
				newTask.setIsTaskWithSurvey(isTaskWithSurvey);
				
				// Attributes are filled in before the new task is added to the component data.
				copyAttributes(taskValue, newTask);
				componentData.addEntityElement(task, newTask);
			}
			
			Entity survey = EntityType.Survey.getEntity();

			// Only when the collection carries an ActivityType for the survey is it written onto
			// the survey's ActivityType field.
			if(componentData.isEntityValueFromDataCollection(mappingActivityType, survey))
			{
				String activityType = (String)componentData.getEntityValueFromDataCollection(mappingActivityType, survey);
				componentData.setValue(survey, "ActivityType", activityType);
			}
		}
		// The same componentData object is returned for every action type; it is modified only on
		// Click.
		return componentData;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
			throws Exception
	{
		
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
			throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionTypeId)
	{
	}

	private void copyAttributes(Task sourceTask, TaskExtension newTask) throws Exception
	{
		// Marks both the regular and the binary attributes as loaded on the new task; the maps put
		// in below then form its attribute content.
		newTask.setDidLoadedAttributes(true);
		newTask.setDidLoadedBinaryAttributes(true);

		Map<Integer, AttributeValue> simpleAttributes = sourceTask.getTaskSimpleAttributes();
		Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = sourceTask.getTaskOneOfManyAttributes();
		Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = sourceTask.getTaskManyOfManyAttributes();
		Map<Integer, AttributePhotoValue> photoAttributes = sourceTask.getTaskPhotoAttributes();
		Map<Integer, AttributePhotoCollectionValue> photoCollectionAttributes = sourceTask.getTaskPhotoCollectionAttributes();
		Map<Integer, AttributeBinaryValue> binaryAttributes = sourceTask.getTaskBinaryAttributes();
		Map<Integer, AttributeBinaryCollectionValue> binaryCollectionAttributes = sourceTask.getTaskBinaryCollectionAttributes();


		// The attribute repository is obtained from the shared RepositoryFactory by the
		// AttributeValue entity type and cast; createCopy is then applied to each of the seven
		// Integer-keyed maps.
		AttributeValueRepository attributeRepository = ((AttributeValueRepository) RepositoryFactory.getInstance()
				.getEntityRepository(EntityType.AttributeValue.getValue()));

		Map<Integer, AttributeValue> newSimpleAttributes = attributeRepository.createCopy(simpleAttributes);
		Map<Integer, AttributeOneOfManyValue> newOneOfManyAttributes = attributeRepository.createCopy(oneOfManyAttributes);
		Map<Integer, AttributeManyOfManyValue> newManyOfManyAttributes = attributeRepository.createCopy(manyOfManyAttributes);
		Map<Integer, AttributePhotoValue> newPhotoAttributes = attributeRepository.createCopy(photoAttributes);
		Map<Integer, AttributePhotoCollectionValue> newPhotoCollectionAttributes = attributeRepository.createCopy(photoCollectionAttributes);
		Map<Integer, AttributeBinaryValue> newBinaryAttributes = attributeRepository.createCopy(binaryAttributes);
		Map<Integer, AttributeBinaryCollectionValue> newBinaryCollectionAttributes = attributeRepository.createCopy(binaryCollectionAttributes);

		// Dodaj kopie atrybutów do zadania.
		newTask.putAllSimpleAttributes(newSimpleAttributes);
		// Each result map is added through its matching putAll method; the binary collection map
		// is added before the binary map.
		newTask.putAllOneOfManyAttributes(newOneOfManyAttributes);
		newTask.putAllManyOfManyAttributes(newManyOfManyAttributes);
		newTask.putAllPhotoAttributes(newPhotoAttributes);
		newTask.putAllPhotoCollectionAttributes(newPhotoCollectionAttributes);
		newTask.putAllBinaryCollectionAttributes(newBinaryCollectionAttributes);
		newTask.putAllBinaryAttributes(newBinaryAttributes);
	}
}
