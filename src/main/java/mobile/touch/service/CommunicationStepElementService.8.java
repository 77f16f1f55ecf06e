package mobile.touch.service;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

/**
 * Builds CommunicationTask lists for a step element from the activity definitions in
 * _availableActivityDefinition, for survey, document and consumer-promotion content.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService 
{
	private final static Entity ConsumerPromotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();
    private final static int DocumentDefinitionEntityId = EntityType.DocumentDefinition.getValue();

    private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;
    /**
     * These three lists are filled by the find* methods and must be filled before the availability
     * checks that read them.
     */
    private List<Integer> _independentConsumerPromotionTypeIdCollection;
    private List<Integer> _independentSurveyCatalogIdCollection;
    private List<Integer> _independentSurveyIdCollection;
    private final CommunicationStep _step;
    private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;

    private List<CommunicationTask> createCommunicationTaskList(CommunicationExecution execution, boolean isValid,
            Integer ruleSetId, boolean isReq, Integer communicationContentTypeId, int communicationStepElementDefinitionId,
            Integer stepElementId, Integer entityId, Integer entityElementId, CommunicationTaskExecution promotion,
            Integer communicationStepDefinitionId, Integer surveyCatalogId) throws Exception
    {
    	List<CommunicationTask> tasks = new ArrayList<CommunicationTask>();
    	
    	Communication communication = execution.getCommunication();

        Date endedDate = communication.getDateInitiated();
    	
    	// Content types 3 and 8 count as survey and 1 as document. The parameter is an Integer, so
    	// a null value throws on unboxing here.
    	boolean isSurvey = communicationContentTypeId == 3 || communicationContentTypeId == 8;
    	
    	boolean isDocument = communicationContentTypeId == 1;
    	
    	for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : 
    	        _availableActivityDefinition.entrySet())
    	{
    		CommunicationTaskDefinitionInfoIdentity activityIdentity = item.getKey();

			// && binds tighter than ||, so this matches survey definitions for survey content or
			// document definitions for document content.
			if (activityIdentity.getEntityId().equals(EntityType.SurveyDefinition.getValue()) && isSurvey || activityIdentity.getEntityId().equals(DocumentDefinitionEntityId) && isDocument)
    		{    		
	    		CommunicationTaskDefinitionInfo info = item.getValue();
				Integer masterEntityElementId = activityIdentity.getMasterEntityElementId();
				Integer tmpEntityId = activityIdentity.getMasterEntityId();
				
				boolean correctMaster;

				// Master element ids must match, or both be null; documents never match on a
				// double null. Master entity ids must match or both be null. A given
				// surveyCatalogId must equal the definition's catalog.
				if (!(masterEntityElementId == null && entityElementId == null && !isDocument
						|| masterEntityElementId != null && masterEntityElementId.equals(entityElementId))
						|| !(tmpEntityId == null && entityId == null
						|| tmpEntityId != null && tmpEntityId.equals(entityId))
						|| !(surveyCatalogId == null
						|| surveyCatalogId.equals(info.getSurveyCatalogId())))
				{
					correctMaster = false;
				}
				else
				{
					correctMaster = true;
				}
	    		
	    		// These run for every matching entry, before correctStepElement reads the lists
	    		// they fill.
	    		findIndependentSurveys(communicationStepDefinitionId);
	    		findIndependentSurveyCatalogs(communicationStepDefinitionId);
	
	    		Integer elementId = activityIdentity.getEntityElementId();
	    		
	    		// ankiety niezależne (bez elementu nadrzędnego) nie są tu tworzone
	    		boolean correctStepElement = !isSurvey || entityId != null 
	    				|| !_independentSurveyIdCollection.contains(elementId) &&
	    		           (surveyCatalogId != null ||
	    		           !_independentSurveyCatalogIdCollection.contains(info.getSurveyCatalogId()));
	    		
	    		if (correctMaster && correctStepElement)
	    		{
	    			boolean rsCondition = true;
	    			
	    			// The additional availability rule is checked only in a full master context,
	    			// meaning both entityId and entityElementId are set.
	    			if (info.getAdditionalAvailabilityRuleSetId() != null && entityId != null &&
	    					entityElementId != null)
	    			{
						rsCondition = checkLinkAvaialbilityRule(execution, promotion, info);
	    			}
	                
	                Integer promotionId = promotion == null ? null : promotion.getEntityElementId();
	
	    			// The existsTaskExecution term is OR-ed at the top level. An existing survey
	    			// execution for this element makes the configuration available even when
	    			// isValid or the rule check is false.
	    			boolean rsConfiguration = isValid && rsCondition &&
	    					(promotion != null && info.isRealizationAvailable(promotionId) ||
	    					 promotion == null && info.isRealizationAvailable()) || 
	    					 execution.existsTaskExecution(EntityType.Survey.getValue(), elementId);
	    			
	    			// sprawdzenie dla etapu start i end ankiety, jeżeli to promocja
	                Integer availabilityModeId;
	                
	    			// availabilityModeId is assigned inside the condition. Short-circuiting means
	    			// it is read only when the earlier terms hold and the mode is non-null.
	    			if (rsConfiguration && promotion != null && entityId != null && entityElementId != null 
	    					&& (availabilityModeId = info.getSurveyAvailabilityModeId()) != null)
	                {
	                    Date currentDate = DateCalculator.getCurrentDate();
	                    
	                    Date startDate = promotion.getStartDate();
	                    Date endDate = promotion.getEndDate();
	                    Integer startShift = info.getStartShift();
	                    Integer durationDays = info.getDurationDays();
	                    Integer additionalContextModeId = info.getAdditionalContextEntityElementId();

                        // endedDate is the communication's initiation date and is passed as the
                        // reference date next to the current date.
                        rsConfiguration = SurveyAvailabilityModeChecker.checkAvailabilityMode(availabilityModeId,
                        		startDate, endDate, currentDate, endedDate, startShift, durationDays,
                                additionalContextModeId, promotionId, null);
	                }
	    			
	    			IDataSource ds = info.getExecutionLevelElementCollection();
	    			
	    			// Execution-level elements are loaded lazily. They are cached on info only
	    			// when the load returns rows and the configuration stays available, so an
	    			// empty result is queried again on the next call.
	    			if (ds == null && info.getExecutionLevelElementId() != null)
	    			{
	    				Integer executionLevelId = info.getExecutionLevelId();
						// The survey-definition entity type is passed here, which selects the
						// survey execution-level repository and context.
						DataSource d = createDataSourceForExecutionLevelElement(elementId, communication,
                                EntityType.SurveyDefinition.getValue(), info,
                                executionLevelId);

						// A definition with an execution level but no matching elements is treated
						// as unavailable.
						rsConfiguration = rsConfiguration && d != null && d.getCount() > 0;

						if (rsConfiguration)
						{
							info.setExecutionLevelElementCollection(d);

							ds = d;
                        }
                    }

                    boolean localRequired = isReq;
    				
                    if (rsConfiguration)
                    {	    	                	
                        String communicationStepElementName = info.getName();
                        Integer iconId = info.getIconId();
                        
                        // The required flag is re-evaluated from the required rule set only when
                        // no rule set was given or a full master context exists. Otherwise isReq
                        // is kept.
                        if (ruleSetId == null || (entityId != null && entityElementId != null))
	                    {
	                    	List<Object> contextData = new ArrayList<Object>();
	                    	contextData.add(communication);                                    
	
	                        boolean useServerTime = findEvaluateRuleSetWithCache(promotion, contextData);
	                        
	                        localRequired = _communicationTaskDefinitionInfoRepository.getRuleSetValue(contextData, info.getRequiredRuleSetId(), 
	                        		false, useServerTime);
	                    }

                        // One task per execution-level row is made only for required definitions.
                        // Other cases fall through to a single task, or to the linked-document
                        // tasks.
                        if (ds != null && localRequired)
                        {
                            DataRowCollection tasksData = ds.getDataRowCollection();

                            createTasksForExecutionLevel(localRequired, communicationContentTypeId,
                                    communicationStepElementDefinitionId, stepElementId, tasks, iconId, info,
                                    elementId, tasksData);
                        }
                        else
                        {
                            if (isDocument)
	                        {
	                        	promotion.addLinkedDocumentDefinition(info);
	                        	// Without a full promotion context no document tasks are made and
	                        	// the loop moves to the next definition.
	                        	if (entityId == null || entityElementId == null || promotion == null)
	                        	{
	                        		continue;
	                        	}
	                        	
	                        	//Add tasks for documents linked to the promotion
	                        	for (CommunicationTaskExecution ce : execution.getTaskExecutions(
                                        EntityType.Document.getValue(), info.getEntityElementId(),
                                        null, Integer.valueOf(promotion.getEntityId()), promotionId, null, null,
                                        true, -1))
	                        	{
	                        		CommunicationTask t = new CommunicationTask(null, stepElementId,
											communicationStepElementDefinitionId, communicationContentTypeId,
											elementId, 0, localRequired, null, iconId, communicationStepElementName,
									        ce.getDetailEntityId(), ce.getDetailEntityElementId(), info, null, null);
	                        		
	                        		t.setLinkedEntityId(promotion.getEntityId());
	                        		t.setLinkedEntityElementId(promotionId);
	                        		tasks.add(t);
	                        	}
	                        }
	                        else
	                        {
	                        	CommunicationTask t = new CommunicationTask(null, stepElementId, 
			                    		communicationStepElementDefinitionId, communicationContentTypeId,
			                    		elementId, 0, localRequired, null,
			                            iconId, communicationStepElementName, null, null,
			                            info, null, null);
	                        	
	                        	// The task is linked to the promotion only in a full promotion
	                        	// context.
	                        	if (entityId != null && entityElementId != null && promotion != null)
	                    		{
	                        		t.setLinkedEntityId(promotion.getEntityId());
	                        		t.setLinkedEntityElementId(promotionId);
	                    		}
	                        	
	                        	tasks.add(t);
	                        }
                        }    	
                    }
	    		}
    		}
    	}
    	
    	return tasks;
    }

    /**
     * Builds the promotion tasks for one step element. It also adds the child survey and document
     * tasks to each promotion execution, and appends local promotion tasks at the end.
     */
    private List<CommunicationTask> createConsumerPromotionTaskList(Integer consumerPromotionTypeId,
            Integer mandatoryRuleSetId, CommunicationExecution execution, CommunicationStepElement stepElement,
            Integer communicationContentTypeId, Integer communicationStepElementDefinitionId, Boolean isMandatory,
            Integer stepElementDetailEntityId) throws Exception
    {
    	List<CommunicationTask> tasks = new ArrayList<CommunicationTask>();
    	
    	findIndependentConsumerPromotionTypes(stepElement.getCommunicationStepElementDefinition()
    			.getCommunicationStepDefinitionId());
    	
    	Integer communicationStepElementId = stepElement.getCommunicationStepElementId();
    	
    	for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : 
    	        _availableActivityDefinition.entrySet())
    	{
    		CommunicationTaskDefinitionInfoIdentity activityIdentity = item.getKey();
    		
    		// The definition must be of the step element's detail entity and have a master
    		// promotion type that matches the requested type, if one is given.
    		boolean isConsumerPromotion = activityIdentity.getEntityId().equals(stepElementDetailEntityId)
    				&& activityIdentity.getMasterEntityElementId() != null
    				&& (consumerPromotionTypeId == null
    				|| activityIdentity.getMasterEntityElementId().equals(consumerPromotionTypeId));
    		
    		if (isConsumerPromotion)
    		{
    			CommunicationTaskDefinitionInfo activityDefinition = item.getValue();
    			Integer consumerPromotionDefinitionId = activityIdentity.getEntityElementId();
    			
    			// Existing executions of this promotion definition within the current step
    			// definition.
    			List<CommunicationTaskExecution> consumerPromotionList = execution.getTaskExecutions(
    					EntityType.ConsumerPromotion.getValue(), consumerPromotionDefinitionId, null, null, null,
    					false, _step.getCommunicationStepDefinitionId());
    			
    			boolean hasConsumerPromotionTaskRealization = hasConsumerPromotionTaskRealization(null,
    					activityDefinition.getEntityElementId(), activityDefinition.isGoalValid(), null);
    			
    			// Available when realization is allowed, or when a realization already exists for
    			// the definition.
    			boolean isAvailable = activityDefinition.isRealizationAvailable() || hasConsumerPromotionTaskRealization;
    			
    			Pair<ConsumerPromotion, CommunicationTaskExecution> automaticPromotionRealizationInfo = null;
    			
    			Communication communication = execution.getCommunication();
    			boolean isReview = communication.isReview();
    			
    			// automatyczna realizacja promocji, jeżeli jeszcze nie istnieje
    			if (!isReview && consumerPromotionList.isEmpty() && activityDefinition.isRealizationAvailable()
    					&& !hasConsumerPromotionTaskRealization)
    			{
    				automaticPromotionRealizationInfo = createAutomaticPromotionExecutionIfNeeded(execution,
    						consumerPromotionDefinitionId, communicationContentTypeId, consumerPromotionList);
    				
    				// An automatic realization can only make an unavailable definition available.
    				// It never removes availability.
    				if (!isAvailable)
    				{
    					isAvailable = automaticPromotionRealizationInfo != null;
    				}
    			}
    			
    			// With a type requested, only that type passes. With no type (equals(null) is
    			// false), only types not marked independent pass.
    			if (isAvailable && (activityIdentity.getMasterEntityElementId().equals(consumerPromotionTypeId)
    					|| consumerPromotionTypeId == null
    					&& !_independentConsumerPromotionTypeIdCollection.contains(activityIdentity.getMasterEntityElementId())))
    			{
    				String communicationStepElementName = activityDefinition.getName();
    				Integer iconId = activityDefinition.getIconId();
    				
    				// With no mandatory rule set given, the isMandatory parameter is overwritten
    				// by the required rule set. That rule set is evaluated against the
    				// communication plus the definition's start and end dates.
    				if (mandatoryRuleSetId == null)
    				{
    					EntityData contextData = new EntityData();
    					contextData.addEntityElement(communication.getEntity(), communication);
    					
    					EntityField dateStartEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "StartDate");
    					contextData.setValue(dateStartEntityField, activityDefinition.getStartDate());
    					
    					EntityField dateEndEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "EndDate");
    					contextData.setValue(dateEndEntityField, activityDefinition.getEndDate());
    					
    					isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(contextData,
    							activityDefinition.getRequiredRuleSetId(), false, false);
    				}
    				
    				boolean isRequired = isMandatory;
    				
    				// checkRequirement can only clear the required flag, never set it.
    				if (isRequired)
    				{
    					isRequired = checkRequirement(execution, communication.getCustomerPartyRoleId(),
    							activityDefinition, consumerPromotionDefinitionId);
    				}
    				
    				// The child survey and document tasks receive isMandatory, not the narrowed
    				// isRequired, and are always treated as available.
    				createSurveyTaskForConsumerPromotion(activityIdentity.getMasterEntityElementId(), execution,
    						stepElement, communicationStepElementDefinitionId, isMandatory, activityDefinition,
    						consumerPromotionList, true);
    				createDocumentTaskForConsumerPromotion(activityIdentity.getMasterEntityElementId(), execution,
    						stepElement, communicationStepElementDefinitionId, isMandatory, consumerPromotionList, true);
    				
    				CommunicationTask t = new CommunicationTask(null, communicationStepElementId,
    						communicationStepElementDefinitionId, communicationContentTypeId,
    						activityIdentity.getMasterEntityElementId(), 0, isRequired, null, iconId,
    						communicationStepElementName, stepElementDetailEntityId, consumerPromotionDefinitionId,
    						activityDefinition, null, null);
    				t.setExecutionAvailable(activityDefinition.isRealizationAvailable());
    				tasks.add(t);
    				
    				// The task id is read from the task built above, so this must stay after its
    				// construction. The promotion is persisted after it gets the id.
    				if (automaticPromotionRealizationInfo != null)
    				{
    					Integer communicationTaskId = t.getCommunicationTaskId();
    					ConsumerPromotion consumerPromotion = automaticPromotionRealizationInfo.first;
    					CommunicationTaskExecution promotionTaskExecution = automaticPromotionRealizationInfo.second;
    					
    					consumerPromotion.setCommunicationTaskId(communicationTaskId);
    					consumerPromotion.tmpPersist();
    					promotionTaskExecution.setCommunicationTaskId(communicationTaskId);
    				}
    			}
    		}
    	}
    	
    	// Local promotion tasks are appended after all definitions, whatever the loop produced.
    	createLocalPromotionTask(execution, tasks, stepElement, consumerPromotionTypeId, communicationContentTypeId,
    			communicationStepElementDefinitionId, communicationStepElementId);
    	
    	return tasks;
    }

    /**
     * Returns null for master entity types other than document and survey definitions. Otherwise
     * it returns a loaded data source that may hold zero rows.
     */
    private DataSource createDataSourceForExecutionLevelElement(Integer elementId,
            Communication communication, int masterEntityId, CommunicationTaskDefinitionInfo info,
            Integer executionLevelId) throws Exception
	{
		Integer executionLevelElementId = info.getExecutionLevelElementId();
		Integer partyRoleId = communication.getCustomerPartyRoleId();
		Date communicationDate = communication.getDateInitiated();
		DataSource ds = null;
		
		RepositoryIdentity rsi = null;
		EntityData contextData = null;
		switch (EntityType.getType(masterEntityId))
		{
			case DocumentDefinition:
				rsi = new RepositoryIdentity(Repository.DocumentExecutionLevelListRepository.getValue());
				contextData = new EntityData();
 				contextData.setValue(EntityType.PartyRole.getEntity(), "Id", partyRoleId);
 				contextData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId", elementId);
 				contextData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentExecutionLevelId", executionLevelId);
 				contextData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentExecutionLevelElementId",
                        executionLevelElementId);
				break;
			// Unlike documents, the survey context also carries the communication date and id.
			case SurveyDefinition:
				rsi = new RepositoryIdentity(Repository.SurveyExecutionLevelListRepository.getValue());
				contextData = new EntityData();
				contextData.setValue(EntityType.PartyRole.getEntity(), "Id", partyRoleId);
 				contextData.setValue(EntityType.SurveyDefinition.getEntity(), "Id", elementId);
 				contextData.setValue(EntityType.Communication.getEntity(), "DateInitiated", communicationDate);
 				contextData.setValue(EntityType.SurveyDefinition.getEntity(), "SurveyExecutionLevelId", executionLevelId);
 				contextData.setValue(EntityType.SurveyDefinition.getEntity(), "SurveyExecutionLevelElementId",
                        executionLevelElementId);
				contextData.setValue(EntityType.Communication.getEntity(), "CommunicationId", communication.getCommunicationId());
				break;
			default:
				break;
		}

		if (rsi != null)
		{
			ds = new DataSource(rsi, 0, DataSourceProvider.getInstance());
			ds.setContextData(contextData);
			ds.load();
		}
		
		return ds;
	}

    /**
     * Tworzy zadania dokumentów dla każdej realizacji promocji.
     * @return
     * - czy dla ostatniej realizacji promocji utworzono jakiekolwiek zadania
     */
    private boolean createDocumentTaskForConsumerPromotion(Integer consumerPromotionTypeId,
            CommunicationExecution execution, CommunicationStepElement stepElement,
            Integer communicationStepElementDefinitionId, Boolean isMandatory,
            List<CommunicationTaskExecution> consumerPromotionList, boolean isAvailable) throws Exception
    {
    	// The result is overwritten on each iteration, so only the last promotion's outcome
    	// counts. An empty list returns false.
    	boolean result = false;
    	
    	Integer entityId = EntityType.ConsumerPromotionType.getValue();
    	
    	for (CommunicationTaskExecution promotion : consumerPromotionList)
    	{
    		// Content type 1 requests document tasks, and isAvailable is passed as the validity
    		// flag.
    		List<CommunicationTask> tasks = createCommunicationTaskList(execution, isAvailable, null, isMandatory, 1,
    				communicationStepElementDefinitionId, stepElement.getCommunicationStepElementId(), entityId,
    				consumerPromotionTypeId, promotion, null, null);
    		
    		result = !tasks.isEmpty();
    		
    		promotion.addAllTask(tasks);
    		stepElement.addAllTask(tasks);
    	}
    	
    	return result;
    }
}
