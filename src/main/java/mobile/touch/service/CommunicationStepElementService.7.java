package mobile.touch.service;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRegistrationMode;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;

/**
 * Keeps the elements and tasks of one communication step in line with their definitions. Android
 * lint's hint to replace integer-keyed maps with SparseArray is silenced.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService 
{
	private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;
	/**
	 * Keyed by a pair of integer ids. It may be null and is emptied by clearEntityForRuleCache.
	 */
	private Map<Pair<Integer, Integer>, EntityElement> _entityRuleCache;

	private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;
	private List<Integer> _independentSurveyIdCollection;
	private List<Integer> _independentSurveyCatalogIdCollection;
	
	private final CommunicationTaskExecutionRepository _taskExecutionRepository = new CommunicationTaskExecutionRepository(null);

	private final CommunicationStep _step;
	private final CommunicationExecution _communicationExecution;

	private void addNewSurvey(Communication communication, 
			CommunicationStepElement stepElement, Integer surveyCatalogId) throws Exception
	{
		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : _availableActivityDefinition.entrySet())
		{
			final CommunicationTaskDefinitionInfoIdentity identity = item.getKey();

			final boolean isSurveyDefinition = identity.getEntityId().equals(EntityType.SurveyDefinition.getValue());

			if (isSurveyDefinition)
			{
				CommunicationTaskDefinitionInfo taskDefinitionInfo = item.getValue();

				Integer masterEntityElementId = identity.getMasterEntityElementId();
				Integer masterEntityId = identity.getMasterEntityId();

				// Only standalone survey definitions, with neither a master entity nor a master
				// element, are handled here.
				if (masterEntityElementId == null && masterEntityId == null)
				{
					Integer entityElementId = identity.getEntityElementId();

					CommunicationStepElementDefinition stepElementDefinition = stepElement.getCommunicationStepElementDefinition();
					int communicationStepDefinitionId = stepElementDefinition.getCommunicationStepDefinitionId();

					// These lookups run again for every matching entry. They fill the independent
					// survey and catalog lists read by the check below.
					findIndependentSurveys(communicationStepDefinitionId);
					findIndependentSurveyCatalogs(communicationStepDefinitionId);
					
					boolean isRealizationAvailableFromRepository = taskDefinitionInfo.isRealizationAvailable();
					
					// A survey is offered only if the repository marks it realizable and it is not
					// an independent survey. With no catalog given, surveys whose catalog is
					// independent are left out; with a catalog given, only surveys of that exact
					// catalog pass.
					boolean isRealizationAvailable = isRealizationAvailableFromRepository &&
							!_independentSurveyIdCollection.contains(entityElementId) && 
							(surveyCatalogId != null || !_independentSurveyCatalogIdCollection.contains(taskDefinitionInfo.getSurveyCatalogId())) &&
							(surveyCatalogId == null || surveyCatalogId.equals(taskDefinitionInfo.getSurveyCatalogId()));
					
								
					if (isRealizationAvailable)
					{	
						String stepElementName = taskDefinitionInfo.getName();
						Integer iconId = taskDefinitionInfo.getIconId();
						
						boolean isMandatory;

						// When the step element definition has no mandatory rule set, the task
						// definition's required rule set is evaluated against the communication,
						// defaulting to false. Otherwise the step element's own flag wins.
						if (stepElement.getCommunicationStepElementDefinition().getMandatoryRuleSetId() == null)
						{
							isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(communication, 
									taskDefinitionInfo.getRequiredRuleSetId(), false);
						}
						else
						{
							isMandatory = stepElement.isMandatory();
						}

						IDataSource dataSource = taskDefinitionInfo.getExecutionLevelElementCollection();

						// Execution-level elements are built only when the definition info has
						// none yet, and the result is stored back on it for later calls. A null or
						// empty result withdraws the survey, so no task is added.
						if (dataSource == null && taskDefinitionInfo.getExecutionLevelElementId() != null)
						{
							Integer executionLevelId = taskDefinitionInfo.getExecutionLevelId();

							DataSource executionLevelDataSource = createDataSourceForExecutionLevelElement(entityElementId, communication, 
									EntityType.SurveyDefinition.getValue(), taskDefinitionInfo, executionLevelId);

							isRealizationAvailable = executionLevelDataSource != null && executionLevelDataSource.getCount() > 0;

							if (isRealizationAvailable)
							{
								taskDefinitionInfo.setExecutionLevelElementCollection(executionLevelDataSource);
								dataSource = executionLevelDataSource;
							}
						}

						if (isRealizationAvailable)
						{
							// 3 - survey, 8 - survey catalog
							int contentTypeId = surveyCatalogId == null ? 3 : 8;
							
							// A mandatory survey with an execution-level data source gets one task
							// per row, keyed by concern entity and element, and each of these
							// tasks is forced mandatory. Any other survey gets a single task that
							// uses the resolved mandatory flag. Existing tasks are skipped, so
							// repeated calls never add duplicates.
							if (dataSource != null && isMandatory)
							{
								DataRowCollection dataRows = dataSource.getDataRowCollection();
								Iterator<DataRow> iterator = dataRows.fullIterator();

								int concernEntityIdIndex = dataRows.getColumnIndex("ConcernEntityId");
								int concernEntityElementIdIndex = dataRows.getColumnIndex("ConcernEntityElementId");
								int nameIndex = dataRows.getColumnIndex("Name");

								while (iterator.hasNext())
								{
									DataRow dataRow = iterator.next();

									Integer concernEntityId = dataRow.getValueAsInt(concernEntityIdIndex);
									Integer concernEntityElementId = dataRow.getValueAsInt(concernEntityElementIdIndex);
									
									if (!stepElement.existCommunicationTask(contentTypeId, entityElementId, concernEntityId, concernEntityElementId))
									{
										String name = dataRow.getValueAsString(nameIndex);

										CommunicationTask task = new CommunicationTask(null, stepElement.getCommunicationStepElementId(),
												stepElement.getCommunicationStepElementDefinitionId(),
												contentTypeId,
												entityElementId, 0, true, null, iconId, name, concernEntityId, concernEntityElementId,
												taskDefinitionInfo, null, null);

										stepElement.addTask(task);
									}
								}
							}
							else if (!stepElement.existCommunicationTask(contentTypeId, entityElementId))
							{
								CommunicationTask task = new CommunicationTask(null, stepElement.getCommunicationStepElementId(),
										stepElement.getCommunicationStepElementDefinitionId(), contentTypeId, 
										entityElementId, 0, isMandatory, null, iconId, stepElementName, 
										null, null, taskDefinitionInfo, null, null);

								stepElement.addTask(task);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Adds the element for a definition, or rebuilds an existing one in place of the old entry.
	 * Document content types fall back to a lookup by entity element.
	 */
	private boolean addStepElement(CommunicationStepElementDefinition stepElementDefinition, int elementSequence) throws Exception
	{
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();

		Integer stepElementId = null;

		int index;

		index = findStepElementIndex(stepElementDefinition.getCommunicationStepElementDefinitionId());

		List<CommunicationTask> tasks = null;

		Integer entityElementId = stepElementDefinition.getEntityElementId();

		boolean isCommunicationRedone = false;

		if (index == -1)
		{
			// Document content types (1 and 9) are matched by their entity element
			if (entityElementId != null && (
					stepElementDefinition.getCommunicationContentTypeId() == 1 || 
					stepElementDefinition.getCommunicationContentTypeId() == 9))
			{
				index = findStepElementForDocumentIndexByEntityElementId(entityElementId);
				// This is set whenever the document lookup is attempted, even if it finds nothing,
				// so createStepElement is told the communication is redone.
				isCommunicationRedone = true;
			}
		}

		if (index >= 0)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(index);

			if (stepElement != null)
			{
				stepElementId = stepElement.getCommunicationStepElementId();

				tasks = stepElement.getCommunicationTaskList();

				// The old element is removed and rebuilt by createStepElement from its id and
				// tasks, so the list never holds two elements for one definition. Task
				// availability is refreshed before the tasks are handed on.
				stepElementCollection.remove(index);

				for (CommunicationTask task : tasks)
				{
					refreshExecutionAvailability(task, task.getTaskDefinitionInfo());
				}
			}
		}

		boolean result = createStepElement(_step, null, stepElementDefinition.getMandatoryRuleSetId(), 
				stepElementDefinition.getCommunicationContentTypeId(), entityElementId, stepElementId, 
				stepElementDefinition.getCommunicationStepElementDefinitionId(), 
				stepElementDefinition.getSequence(), stepElementDefinition.getName(), elementSequence, 
				_step.getCommunicationStepDefinitionId(),
				_communicationExecution.getCommunication(), stepElementDefinition, tasks, isCommunicationRedone, false, stepElementDefinition.isRefreshCommunicationContent(),
				stepElementDefinition.getCommunicationContentSequenceModeId());
		
		return result;
	}

	/**
	 * Refreshes the tasks of an existing element and adds newly available ones, or adds the
	 * element if it is missing.
	 */
	private boolean checkStepElementTasks(CommunicationStepElementDefinition stepElementDefinition, 
			int elementSequence, Communication context) throws Exception
	{
		boolean result = false;
		boolean goalValid = false;
		
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();

		int index = findStepElementIndex(stepElementDefinition.getCommunicationStepElementDefinitionId());
		
		if (index >= 0)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(index);
			
			if (stepElement != null)
			{
				List<CommunicationTask> taskCollection = stepElement.getCommunicationTaskList();
				
				for (CommunicationTask task : taskCollection)
				{
					CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
					
					int stepElementEntityId = stepElement.getStepElementEntityId();
					
					// The inner || short-circuits, so a consumer promotion task without definition
					// info counts as valid without its availability being refreshed. Using |=
					// keeps refreshing every remaining task after the first valid one.
					goalValid |= (stepElementEntityId == EntityType.ConsumerPromotionType.getValue() && taskDefinitionInfo == null) || 
							refreshExecutionAvailability(task, taskDefinitionInfo);
				}
				
				CommunicationStepElementDefinition newStepElementDefinition = stepElement.getCommunicationStepElementDefinition();

				List<CommunicationTask> existingTaskCollection = stepElement.getCommunicationTaskList();

				int stepElementEntityId = stepElement.getStepElementEntityId();

				// An element with no tasks gets a fresh task list. Only tasks not already present
				// are added, and any added task whose execution is available makes the goal valid.
				if (existingTaskCollection.isEmpty())
				{
					boolean isConsumerPromotion = stepElementEntityId == EntityType.ConsumerPromotionType.getValue();

					Integer entityRuleSetsContextType = isConsumerPromotion ? EntityType.ConsumerPromotionDefinition.getValue() : null;
					boolean isSurveyContent = stepElementEntityId == EntityType.Survey.getValue();
					boolean isSurveyCatalogueContent = stepElementDefinition.getCommunicationContentTypeId() == 8;
					boolean isOfferPresentationContent = stepElementEntityId == EntityType.OfferPresentationDefinition.getValue();
					boolean isOfferPresentationCatalogueContent = stepElementDefinition.getCommunicationContentTypeId() == 10;

					List<CommunicationTask> newTaskCollection = createTasks(stepElementDefinition.getMandatoryRuleSetId(), 
							stepElement.getCommunicationContentTypeId(), 
							stepElementDefinition.getEntityElementId(), stepElementDefinition.getCommunicationStepElementDefinitionId(),
							true, stepElement.isMandatory(), stepElement.getContentTypeEntityId(), 
							entityRuleSetsContextType, isSurveyContent, 
							isConsumerPromotion, false, isOfferPresentationContent, null, stepElement, 
							isSurveyCatalogueContent, isOfferPresentationCatalogueContent);

					if (newTaskCollection != null)
					{
						for (CommunicationTask task : newTaskCollection)
						{
							if(!existingTaskCollection.contains(task))
							{   
								existingTaskCollection.add(task);
								goalValid |= task.isExecutionAvailable();
							}
						}
					}
				}
				else if ((stepElement.getCommunicationContentTypeId() == 3 || 
						stepElement.getCommunicationContentTypeId() == 8) && 
						newStepElementDefinition != null && newStepElementDefinition.getEntityElementId() == null)
				{
					// For survey or survey catalog content with no fixed entity element, newly
					// available surveys are appended to the existing tasks.
					addNewSurvey(context, stepElement, null);
				}
				else if ((stepElement.getCommunicationContentTypeId() == 7 || 
						stepElement.getCommunicationContentTypeId() == 10)&&
						newStepElementDefinition != null && newStepElementDefinition.getEntityElementId() == null)
				{
					// The same rule applies to offer presentation and offer presentation catalog
					// content.
					addNewOfferPresentation(context, stepElement, stepElement.getCommunicationContentTypeId(), null);
				}
				else if (stepElementEntityId == EntityType.ConsumerPromotionType.getValue() && newStepElementDefinition != null)
				{
					addNewConsumerPromotionTaskList(stepElementDefinition.getEntityElementId(), 
							newStepElementDefinition.getMandatoryRuleSetId(), _communicationExecution, 
							stepElement, newStepElementDefinition.getCommunicationStepElementDefinitionId(), 
							stepElement.isMandatory());
				}

				// Goal validity is written in every branch. It stays false when there were no
				// tasks to refresh and none were added.
				stepElement.setGoalValid(goalValid);
			}
		}
		else
		{
			result = addStepElement(stepElementDefinition, elementSequence);
		}
	
		// Only a newly added step element can make this true; for an existing element the result
		// is always false.
		return result;
	}

	/**
	 * This does nothing when the cache was never created.
	 */
	private void clearEntityForRuleCache()
	{
		if (_entityRuleCache != null)
		{
			_entityRuleCache.clear();
		}
	}

	/**
	 * Returns null unless a definition id is given and its registration mode is
	 * AutomaticWhenStartCommunication. Otherwise it creates the promotion and its task execution,
	 * adds the execution both to the given collection and to the communication execution, and
	 * returns the pair.
	 */
	private Pair<ConsumerPromotion, CommunicationTaskExecution> createAutomaticPromotionExecutionIfNeeded(final CommunicationExecution communicationExecution, 
			final Integer consumerPromotionDefinitionId, 
			final Integer communicationContentTypeId, final List<CommunicationTaskExecution> taskExecutionCollection) throws Exception
	{
		Pair<ConsumerPromotion, CommunicationTaskExecution> result = null;
		if (consumerPromotionDefinitionId != null)
		{
			final ConsumerPromotionDefinition definition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			final ConsumerPromotionRegistrationMode registrationMode = definition.getPromotionTypeRegistrationMode();

			if (registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication))
			{
				final ConsumerPromotion promotion;
				promotion = new ConsumerPromotion();

				Integer communicationId = communicationExecution.getCommunicationId();

				Integer clientPartyRoleId = communicationExecution.getCommunication().getCustomerPartyRoleId();

				// By default the creator is the supervisor of the party role on this service's
				// communication execution, not on the one passed in.
				Integer partyRoleId = _communicationExecution.getCommunication().getPartyRole().getSupervisorPartyRoleId();

				Date dateTimeStart = communicationExecution.getCommunication().getDateInitiated();

				// App parameter 164 decides who is the creator of an automatically generated promotion
				IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().
						getAppParameterValue(164,
								definition.getConsumerPromotionTypeId(), clientPartyRoleId);

				Integer autoGeneratedPromotionValue = appParameterValue.getValueAsInt();

				// When parameter 164 yields -3317, the communication's creator is used instead. A
				// null creator leaves the promotion's creator unset.
				if (autoGeneratedPromotionValue != null && autoGeneratedPromotionValue.equals(-3317))
				{
					partyRoleId = communicationExecution.getCommunication().getCreatorPartyRoleId();
				}

				if (partyRoleId != null)
				{
					promotion.setCreatorPartyRoleId(partyRoleId);
				}
				promotion.setClientPartyRoleId(clientPartyRoleId);
				promotion.setConsumerPromotionDefinitionId(definition.getConsumerPromotionDefinitionId());
				promotion.setCommunicationId(communicationId);
				promotion.setCurrentCommunicationStep(_communicationExecution.getCurrentStep());
				promotion.setName(definition.getName());
				promotion.setDateStart(definition.getStartDate());
				promotion.setDateEnd(definition.getEndDate());
				promotion.setCost(null);
				promotion.setDescription(definition.getDescription());
				promotion.setFirstStatusWithMarkers(
						StatusMarkerDefinition.New,
						StatusMarkerDefinition.Default);
				// The promotion is temp-persisted before the task execution is created from it.
				promotion.tmpPersist();

				// The execution starts at the communication's initiation date, while the
				// promotion's own dates come from the definition.
				CommunicationTaskExecution execution = _taskExecutionRepository.createTaskExecutionForPromotion(
						promotion, communicationContentTypeId, dateTimeStart);

				taskExecutionCollection.add(execution);

				communicationExecution.addTaskExecution(execution);

				result = new Pair<ConsumerPromotion, CommunicationTaskExecution>(promotion, execution);
			}
		}

		return result;
	}
}
