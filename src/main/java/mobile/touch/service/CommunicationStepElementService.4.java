package mobile.touch.service;

import android.annotation.SuppressLint;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationContentType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.SupportedCommunicationContentType;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;
import mobile.touch.repository.communication.CommunicationTaskRepository;

@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{   
    /**
     * Holds every definition created by createStepElement, in call order.
     */
    private final List<CommunicationStepElementDefinition> _possibleStepElementCollection = new ArrayList<CommunicationStepElementDefinition>();
    /**
     * Loaded lazily on the first createStepElement call and kept for the life of the instance.
     */
    private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;    
    private final CommunicationExecution _communicationExecution; 
    private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;     
    private CommunicationTaskRepository _communicationTaskRepository;    
    private CommunicationGoalService _communicationGoalService; 

    /**
     * Tworzy element kroku.
     * @param availabilityRuleSetId - identyfikator instancji reguły definiującej dostępność
     * @param mandatoryRuleSetId - identyfikator instancji reguły definiującej obowiązkowość
     * @param communicationContentTypeId - identyfikator typu zawartości kroku
     * @param entityElementId - identyfikator obiektu biznesowego
     * @param communicationStepElementId - identyfikator elementu kroku komunikacji
     * @param communicationStepElementDefinitionId - identyfikator definicji elementu kroku komunikacji
     * @param sequence - kolejność kroku w obrębie definicji
     * @param communicationStepElementDefinitionName - nazwa definicji elementu kroku
     */
    public boolean createStepElement(
    	CommunicationStep step,
    	Integer availabilityRuleSetId,
    	Integer mandatoryRuleSetId,
    	Integer communicationContentTypeId,
    	Integer entityElementId,
    	Integer communicationStepElementId,
    	Integer communicationStepElementDefinitionId,
    	Integer sequence,
    	String communicationStepElementDefinitionName,
    	int elementSequence,        
        int communicationStepDefinitionId,
        Communication communication,
        CommunicationStepElementDefinition stepElementDefinition,
        List<CommunicationTask> oldTasks,
        boolean refreshTaskObligatory,
        boolean audit,
        boolean refreshCommunicationContent,
        Integer communicationContentSequenceModeId) throws Exception
    {            		    	    		   
    	boolean answer = false;
    	
    	// Content types that are not supported return false without building anything.
    	if (SupportedCommunicationContentType.getType(communicationContentTypeId) != null)
    	{    	
    		// A definition id of -1 marks the special goal element. It skips the availability
    		// rule, so isValid stays false and the element is never available. It can only be
    		// built through an existing execution or lack. Unboxing throws if the id is null.
    		boolean isGoalSpecial = communicationStepElementDefinitionId.intValue() == -1;

            boolean isValid = false;
            boolean isAvailabilityRule = (availabilityRuleSetId != null);
            boolean isMandatoryRule = (mandatoryRuleSetId != null);
            boolean isDefinitionOrSpecial = !isGoalSpecial;
    		
    		if (isDefinitionOrSpecial)
    		{
                // Without an availability rule the element is valid. With one, the rule is
                // evaluated with true as its default.
                if (availabilityRuleSetId == null)
                {
                    isValid = true;
                }
    			
    			if (isAvailabilityRule && (!isValid))
    			{                                        
    				isValid = _communicationTaskDefinitionInfoRepository.getRuleSetValue(_communicationExecution.getCommunication(), 
                        availabilityRuleSetId, true);
    			}
    		}        
                
            boolean isMandatory = false;
            
            // A mandatory rule, when present, is evaluated with false as its default.
            if (isMandatoryRule)
            {                
                isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(_communicationExecution.getCommunication(), 
                    mandatoryRuleSetId, false);
            }
            
            CommunicationContentType commuContentType = CommunicationContentType.find(communicationContentTypeId);
            
            if (commuContentType == null)
            {
                throw new LibraryException(
            		Dictionary.getInstance().translate(
            			"f066ea54-bd29-4723-b0fd-40d65ffe5146",
						"Nieokre\u015blony typ zawarto\u015bci kroku komunikacji", 
						ContextType.Error));
            }
                
            int stepElementEntityId = -1;
            Integer conProDefEntityId = null;
            
            // Each handled entity type maps to its own step element entity id. Any other entity
            // type throws.
            switch(EntityType.getType(commuContentType.getEntityId()))
            {
                case Task:
                {
                    stepElementEntityId = EntityType.Task.getValue();
                    
                    break;
                }
                case Document:
                {
                	stepElementEntityId = EntityType.Document.getValue();
                	
                	break;
                }
                case Survey:
                {
                    stepElementEntityId = EntityType.Survey.getValue();
                    
                    break;
                }
                case ConsumerPromotionType:
                {                    
                    stepElementEntityId = EntityType.ConsumerPromotionType.getValue();    
					// Only consumer promotions carry a definition entity id, which is passed on to
					// createTasks.
					conProDefEntityId = EntityType.ConsumerPromotionDefinition.getValue();

                    break;
                }
                case CommunicationActualGoal:
                {
                	stepElementEntityId = EntityType.CommunicationActualGoal.getValue();
                	
                	// For goal elements, the communication's goal flag applies only when the
                	// mandatory rule did not already make the element mandatory.
                	if (!isMandatory)
                	{
                		isMandatory = _communicationExecution.getCommunication().getCommunicationGoalIsMandatory();
                	}
                	
                	break;
                }                                                
                case OfferPresentationDefinition:
                {
                    stepElementEntityId = EntityType.OfferPresentationDefinition.getValue();
                    
                    break;
                }
                default:
                {
                	throw new LibraryException(
                		Dictionary.getInstance().translate(
                			"d89461cf-b3db-4770-ad31-3f048b746e2f",
            				"Nieobs\u0142ugiwany typ zawarto\u015bci kroku komunikacji",                             				 
                            ContextType.Error));                	
                }
            }           
            
            boolean isSurvey = (stepElementEntityId == EntityType.Survey.getValue());
            // Survey catalog, document workflow and offer presentation catalog are recognised by
            // fixed content type ids, not by entity type.
            boolean isSurveyCatalog = (commuContentType.getCommunicationContentTypeId() == 8);
            boolean isConsumerPromotion = (stepElementEntityId == EntityType.ConsumerPromotionType.getValue());         
            boolean isCommunicationGoal = (stepElementEntityId == EntityType.CommunicationActualGoal.getValue());
            
            boolean isOfferPresentation = (stepElementEntityId == EntityType.OfferPresentationDefinition.getValue());
            boolean isOfferPresentationCatalog = 
            	(commuContentType.getCommunicationContentTypeId() == 10);
            	
            boolean isDocument = (stepElementEntityId == EntityType.Document.getValue());
            boolean isDocumentWorkflow = (commuContentType.getCommunicationContentTypeId() == 9);
            boolean isCRMTask = (stepElementEntityId == EntityType.Task.getValue());
            
            String stepName = commuContentType.getName();
            Integer iconId = null;
            boolean isActivityDefinitionGoalValid = true;  
            
            // Starting value: available only when the rule passed and no specific entity element
            // is bound. The branches below override it.
            boolean isAvailable = isValid && (entityElementId == null);
            
            // The activity definition map is loaded once, on the first call, with that call's
            // communicationStepDefinitionId and audit flag. Every later call on this instance
            // reuses it, whatever step definition id that call passes.
            if (_availableActivityDefinition == null)
            {
            	_availableActivityDefinition = _communicationTaskDefinitionInfoRepository.loadActivityDefinitionInfo(
            		_communicationExecution.getCommunication(), 
            		communicationStepDefinitionId, 
            		_communicationExecution.isAudit());
            }            
            
            // Elements not bound to an entity element, and promotion, offer presentation and
            // catalog types, take their availability from the rule result alone. All others are
            // looked up in the activity definitions, where the definition's own flags also apply.
            if ((entityElementId == null) || isConsumerPromotion || isOfferPresentation ||
            	isOfferPresentationCatalog || isSurveyCatalog)
            {
                if (isConsumerPromotion)
                {
                	isAvailable = isValid;
                }                
                else if (isCommunicationGoal)
                {
                	isAvailable = isValid;
                	// Goal elements use a fixed icon id, which is copied to their first task
                	// further down.
                	iconId = 1315;                	
                }
                else if (isOfferPresentationCatalog)
                {
                	isAvailable = isValid;
                	
                	if (entityElementId != null)
                	{                    
                		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> infoItem : 
                    		_availableActivityDefinition.entrySet())
                		{                			
	    	            	CommunicationTaskDefinitionInfoIdentity infoIdentity = infoItem.getKey();                			
	    	            	CommunicationTaskDefinitionInfo info = infoItem.getValue();
	    	            				    	            	
	    	            	if (infoIdentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()) &&
	    	            		entityElementId.equals(info.getOfferPresentationCatalogId()))
	    	                {	    	            		
	    	            		// The step name comes from the last matching entry in the map's
	    	            		// iteration order.
	    	            		stepName = info.getGroupingName();
	    	            		
	    	                	isAvailable = isAvailable | (isValid && info.isAvailable() && info.isMultiplicityOk());
	    	                	
	    	                }	    	            	
                		}
                	}
                }                
                else if (isOfferPresentation)
                {
                	isAvailable = isValid;
                	
                	if (entityElementId != null)
                	{
                		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> infoItem : 
                        	_availableActivityDefinition.entrySet())
                		{                			
	    	            	CommunicationTaskDefinitionInfoIdentity infoIdentity = infoItem.getKey();                			
	            	
	    	            	// Offer presentations match on the identity's master entity element id
	    	            	// and take the type name instead of the grouping name.
	    	            	if (infoIdentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()) &&
	    	            		entityElementId.equals(infoIdentity.getMasterEntityElementId()))
	    	                {
	    	            		CommunicationTaskDefinitionInfo info = infoItem.getValue();
		    	            	
	    	            		stepName = info.getTypeName();
	    	            		
	    	                	isAvailable = isAvailable | (isValid && info.isAvailable() && info.isMultiplicityOk());
	    	                }
	    	            	
                		}	    	            		
                	}                    	
                }
                else if (isSurveyCatalog)
                {
                	isAvailable = isValid;
                	
                	if (entityElementId != null)
                	{
                		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> infoItem : 
                    		_availableActivityDefinition.entrySet())
                		{                			
	    	            	CommunicationTaskDefinitionInfoIdentity infoIdentity = infoItem.getKey();                			
	    	            	CommunicationTaskDefinitionInfo info = infoItem.getValue();
	    	            				    	            	
	    	            	// Survey catalogs match survey definition entries by their survey
	    	            	// catalog id.
	    	            	if (infoIdentity.getEntityId().equals(EntityType.SurveyDefinition.getValue()) &&
	    	            		entityElementId.equals(info.getSurveyCatalogId()))
	    	                {	    	            		
	    	            		stepName = info.getGroupingName();
	    	            		
	    	                	isAvailable = isAvailable | (isValid && info.isAvailable() && info.isMultiplicityOk());
	    	                	
	    	                }	    	            	
                		}                		
                	}
                }
            }
            else
            {
                CommunicationTaskDefinitionInfo taskDefnitionInfo = getCommunicationTaskDefinitionInfo(
                	commuContentType.getEntityId(),
                	entityElementId,
                	null,
                	null);
                
                // An unknown definition makes the element invalid. isAvailable keeps its starting
                // value of false, because entityElementId is not null in this branch. createTasks
                // later receives isValid as false.
                if (taskDefnitionInfo == null)
                {
                	isValid = false;
                }
                else
                {
                	stepName = taskDefnitionInfo.getName();
                	iconId = taskDefnitionInfo.getIconId();                   	
                		
                	isAvailable = isValid && taskDefnitionInfo.isAvailable() && taskDefnitionInfo.isMultiplicityOk();
                	
                	isActivityDefinitionGoalValid = taskDefnitionInfo.isGoalValid(); 
                	
                	// Without an element-level mandatory rule, a survey's mandatory flag comes
                	// from the definition's required rule set, with false as the default.
                	if (!isMandatoryRule)
            		{
            			if (stepElementEntityId == EntityType.Survey.getValue())
            			{
            				isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(_communicationExecution.getCommunication(), 
            					taskDefnitionInfo.getRequiredRuleSetId(), false);
            			}
            		}                	
                	
                	// When the definition is tied to an execution level, the element is available
                	// only if at least one execution level element exists. The collection is
                	// attached to the definition only when it is non-empty.
                	if (taskDefnitionInfo.getExecutionLevelElementId() != null)
                	{                		
                		Integer executionLevelId = taskDefnitionInfo.getExecutionLevelId();
                		
   						 DataSource elements = createDataSourceForExecutionLevelElement(
   						 	entityElementId, communication, commuContentType.getEntityId(), taskDefnitionInfo, executionLevelId);						   		
   						 
   						 boolean existsExecutionLevelElements = elements != null && elements.getCount() > 0;
   						 
   						 if (existsExecutionLevelElements)
   						 {
   							 taskDefnitionInfo.setExecutionLevelElementCollection(elements);
   						 }
   						 
   						 isAvailable &= existsExecutionLevelElements;
                	}                                  
                }                 

            }
            
            boolean isCommunicationStepElementCorrect = false;
            
            if (isAvailable)
            {
                // The goal service is created on first need with this call's communication and
                // reused by later calls.
                if (_communicationGoalService == null)
                {
                    _communicationGoalService = new CommunicationGoalService(communication);
                }
                
                // Goal correctness is checked only for available elements; otherwise it stays
                // false. That blocks building unless executions or lacks exist.
                isCommunicationStepElementCorrect = _communicationGoalService.isStepElementGoalValid(communicationStepElementDefinitionId);
            }
            
            List<CommunicationTask> tasks = null;
            
            // Only existing elements (those with an id) load their persisted tasks. For new
            // elements tasks stays null until createTasks.
            if (communicationStepElementId != null)
            {
            	if (_communicationTaskRepository == null)
            	{
            		_communicationTaskRepository = new CommunicationTaskRepository(null);            		
            	}                			
            	
            	tasks = _communicationTaskRepository.loadTasks(
            		getCommunicationExecution().getCommunicationId(), 
            		communicationStepElementId, 
            		_availableActivityDefinition, 
            		commuContentType.getEntityId());
            	
               	// Tasks held from an earlier pass that are missing from the freshly loaded list
               	// (compared with contains) are restored. Each one is un-deleted, given the current
               	// mandatory flag and appended.
               	if (oldTasks != null)
            	{            		              		            	            	           		           		
               		for (CommunicationTask oldTask : oldTasks)            			           		
            		{            			                		            		
               			if (!tasks.contains(oldTask))
               			{
               				if (oldTask.getState().equals(EntityState.Deleted))
               				{
               					oldTask.setState(EntityState.Unchanged);
               				}
               				
               				if (oldTask.isMandatory() != isMandatory)
               				{
               					oldTask.setMandatory(isMandatory);
               				}
               				
           					tasks.add(oldTask);            				
               			}            				            				            				            
            		}            					            		            	
            	}                        	
            	
            	if (isSurvey)
            	{
            		setupSurveyTasks(commuContentType, tasks);
            	}
            	else if (isConsumerPromotion)
                {
                	setupConsumerPromotionTasks(tasks);
                }
            	else if (isCommunicationGoal)
            	{            		
            		// Only the first task takes the element's name and icon.
            		if (!tasks.isEmpty())
            		{
            			/*
            			 * Uzupełnienie elementu informacją o nazwie oraz ikonie.
            			 */
            			CommunicationTask task = tasks.get(0);
            			
            			task.setName(stepName);
            			task.setIconId(iconId);
            		}
            	}
            	else if (isOfferPresentation && (!tasks.isEmpty()))
				{
            		setupOfferPresentationTasks(tasks);
            	}            	                                         

            	for(CommunicationTask task : tasks)
	        	{            		
            		CommunicationTaskDefinitionInfo taskDefnitionInfo = task.getTaskDefinitionInfo();
            		
            		if (taskDefnitionInfo != null)
            		{
            			boolean taskExecution = _communicationExecution.existsTaskExecution(task.getCommunicationTaskId());
            			// A lack that is itself marked Deleted does not count here.
            			boolean lackOfExecution = (task.getCommunicationLack() != null) && 
            				(task.getCommunicationLack().getState() != EntityState.Deleted);
            			
            			// For consumer promotions, a recorded promotion realization also counts as
            			// an execution.
            			if (isConsumerPromotion && !taskExecution)
                    	{
            				taskExecution = this.hasConsumerPromotionTaskRealization(
                    			task.getCommunicationTaskId(), 
                    			taskDefnitionInfo == null ? null : taskDefnitionInfo.getEntityElementId(),
                    			(((taskDefnitionInfo != null && taskDefnitionInfo.isGoalValid()) || taskDefnitionInfo == null) 
                    				&& (isCommunicationStepElementCorrect)),  
								taskDefnitionInfo == null ? task.getEntityElementId() : null);               		
                		}
            			
            			// A task is marked Deleted only when it has no execution, no live lack,
            			// and its definition is no longer available. Tasks without definition info
            			// are left untouched.
            			if ((!taskExecution && !lackOfExecution) && (!taskDefnitionInfo.isAvailable()))
            			{
            				task.setState(EntityState.Deleted);
            			}
            		}	        		        		
	        	}
            }
            	 	            
            boolean existsExecution = false;
            boolean lackOfExecution = false;

            // tasks is still null here when communicationStepElementId is null, so the id check
            // must stay first to short-circuit before tasks.isEmpty() is called.
            if ((communicationStepElementId != null) && (!tasks.isEmpty()))
            {
            	// Executions and lacks are searched for only when the element would otherwise be
            	// dropped. The loop stops at the first non-deleted task that has either, because
            	// one is enough to keep the element.
            	if ((!isCommunicationStepElementCorrect) || (!isAvailable))
            	{
    	        	for (Iterator<CommunicationTask> taskIterator = tasks.iterator(); 
    	        		taskIterator.hasNext() && ((!existsExecution) && (!lackOfExecution));)
    	        	{
    	        		CommunicationTask task = taskIterator.next();
    	        		
    	        		if (task.getState() != EntityState.Deleted)
    	        		{
        	        		existsExecution |= _communicationExecution.existsTaskExecution(task.getCommunicationTaskId());
        	        		lackOfExecution |= task.getCommunicationLack() != null; 
    	        		}
    	        	}
            	}
            }
            
            // A definition is created, and recorded in the possible element collection, only when
            // none was passed and the element is not the special goal element. In both branches
            // availability is then narrowed by the activity definition's goal validity.
            if (stepElementDefinition == null && communicationStepElementDefinitionId != -1)
            {
            	stepElementDefinition = new CommunicationStepElementDefinition(
                	communicationStepElementDefinitionId, 
                	communicationStepDefinitionId, 
                	communicationContentTypeId, 
                	entityElementId, 
                	sequence, 
                	mandatoryRuleSetId, 
                	refreshCommunicationContent,
                	communicationStepElementDefinitionName,
                	communicationContentSequenceModeId);
            	
            	stepElementDefinition.setGoalValid(isCommunicationStepElementCorrect);
            	
            	_possibleStepElementCollection.add(stepElementDefinition);
            	
            	if (isAvailable)
            	{
            		isAvailable = isActivityDefinitionGoalValid;
            	}            	
            }
            else
            {
            	if (isAvailable)
            	{
            		isAvailable = (isActivityDefinitionGoalValid && communicationStepElementDefinitionId != -1);
            	}
            }
            
            // An element is built when it is available and its goal is correct, or when its
            // existing tasks already have an execution or a lack. In audit mode only elements that
            // already have an id are built.
            if (((isAvailable && isCommunicationStepElementCorrect) || existsExecution || lackOfExecution) &&
            	((communicationStepElementId != null) || (!audit)))
            {
                Integer executionPlaceId = null;

                if (entityElementId != null)
                {
                    CommunicationTaskDefinitionInfoIdentity tdi = new CommunicationTaskDefinitionInfoIdentity(
                    	commuContentType.getEntityId(), 
                    	entityElementId, 
                    	null,
                        null);

                    CommunicationTaskDefinitionInfo taskDefnInfo = _availableActivityDefinition.get(tdi);

                    if (taskDefnInfo != null)
                    {
                        executionPlaceId = taskDefnInfo.getExecutionPlaceId();
                    }                	
                }	            
                
                // Execution place id 4 turns adding off for this element. A missing definition or
                // execution place leaves adding on.
                boolean addingEnabled = (executionPlaceId == null || !(executionPlaceId.equals(4)));          
               
                CommunicationStepElement stepElement = new CommunicationStepElement(
                	communicationStepElementId, 
                	stepElementDefinition,
                	step.getCommunicationStepId(),
                	communicationContentTypeId, 
                	elementSequence, 
                	stepName,
                	commuContentType.getEntityId(),
                    isAvailable,
                    isCommunicationStepElementCorrect,
                    isMandatory,
                    stepElementEntityId,
                    addingEnabled, 
                    null);
                
                // Without a definition, the entity element id is stored on the element directly.
                if (stepElementDefinition == null)
                {
                	stepElement.setEntityElementId(entityElementId);
                }
                                
                if (communicationStepElementId == null)
                {
                	tasks = this.createTasks(
                		mandatoryRuleSetId, 
                		communicationContentTypeId, 
                		entityElementId, 
                		communicationStepElementDefinitionId, 
                		isValid, 
                		isMandatory, 
                		commuContentType.getEntityId(), 
                		conProDefEntityId, 
                		isSurvey, 
                		isConsumerPromotion, 
                		isCommunicationGoal, 
                		isOfferPresentation, 
                		tasks, 
                		stepElement,
                		isSurveyCatalog,
                		isOfferPresentationCatalog);    
                }                  
            	
                // Mandatory CRM tasks are multiplied only when shouldCreateCommunicationTaskToCRM
                // allows it for this entity element.
                if ((isCRMTask) && (isMandatory) && 
                	(this.shouldCreateCommunicationTaskToCRM(entityElementId)))
            	{
            		tasks = this.multiplyCommunicationTask(
                		communicationContentTypeId, 
                		entityElementId, 
                		communicationStepElementDefinitionId, 
                		communicationStepDefinitionId, 
                		isMandatory, 
                		commuContentType, 
                		tasks, 
                		stepElement);                	                		                	            		            		
            	}

                if (tasks != null)
                {
                	stepElement.addAllTask(tasks);

	            	// Default new items are added only outside audit mode, and which kind depends
	            	// on the content type.
	            	if (!audit)
	            	{
		            	/*
		            	 * Tworzenie domyślnych nowych elementów kroku zależnie od typu zawartości.
		            	 */
		            	if (isSurvey && (entityElementId == null) && !(communicationStepElementId == null))
		            	{
		            		addNewSurvey(
		            			communication,
		            			stepElement, 
		            			entityElementId);		            		
		            	}            		            	
		            	else if (isOfferPresentation && (entityElementId == null) && (communicationStepElementId != null))
						{
		            		addNewOfferPresentation(
		            			communication, 
		            			stepElement,
		            			commuContentType.getCommunicationContentTypeId(),
		            			entityElementId);		            		
		            	}
		            	else if (isOfferPresentationCatalog && (communicationStepElementId != null))
		            	{
		            		addNewOfferPresentation(
		            			communication, 
		            			stepElement,
		            			commuContentType.getCommunicationContentTypeId(),
		            			entityElementId);		            		
		            		
		            	}            		            
		            	else if (isDocument || isDocumentWorkflow)
		            	{		            		
		            		CommunicationTaskDefinitionInfo taskInfo = getCommunicationTaskDefinitionInfo(commuContentType.getEntityId(), entityElementId, null, null);
		            		
		            		if (taskInfo != null)
		            		{
		            			addNewDocument(
		            				communication,
		            				stepElement,
		            				taskInfo);
		            		}
		            	}
		            	else if (isSurveyCatalog && (communicationStepElementId != null))
		            	{		            		
		            		addNewSurvey(
		            			communication,
		            			stepElement, 
		            			entityElementId);         		            		
		            	} 
		            	else if (isConsumerPromotion)
		            	{	            		
		            		this.addNewConsumerPromotionTaskList(
								entityElementId, 
								mandatoryRuleSetId,
								_communicationExecution, 
								stepElement,
								communicationStepElementDefinitionId,
								isMandatory);	            					
		            	} 		            		            	
	            	}
                }
                // The element is added to the step before the keep decision below. A rejected
                // element stays in the step but is flagged Deleted instead of being removed.
                step.addElement(elementSequence, stepElement);
                
                // Beyond the build condition, new elements and every element in audit mode are
                // kept. Others are flagged Deleted and the method returns false.
                if (((isAvailable && isCommunicationStepElementCorrect) || 
                	(existsExecution || lackOfExecution) || 
                    (stepElement.getState().equals(EntityState.New)) || audit)) 
                {         
                	if (isConsumerPromotion)
                	{
                		checkStepElementTasks(
                			stepElementDefinition, 
                			elementSequence, 
                			communication);    
                		
                		if (communicationStepElementId != null)
                		{
                			// Only existing promotion elements are refreshed after their tasks are
                			// checked.
                			stepElement.refresh(_communicationExecution, this);
                		}                		
                	}
                	
                	answer = true;
                }
                else
                {
                	stepElement.setState(EntityState.Deleted);       
                }                                                            
            }
    	}
    	
    	return answer;
    }       
    
    /**
     * Tworzy element kroku.
     * @param availabilityRuleSetId - identyfikator instancji reguły definiującej dostępność
     * @param mandatoryRuleSetId - identyfikator instancji reguły definiującej obowiązkowość
     * @param communicationContentTypeId - identyfikator typu zawartości kroku
     * @param entityElementId - identyfikator obiektu biznesowego
     * @param communicationStepElementId - identyfikator elementu kroku komunikacji
     * @param communicationStepElementDefinitionId - identyfikator definicji elementu kroku komunikacji
     * @param sequence - kolejność kroku w obrębie definicji
     * @param name - nazwa definicji elementu kroku
     */
    public boolean createStepElement(
    	CommunicationStep step,
    	Integer availabilityRuleSetId,
    	Integer mandatoryRuleSetId,
    	Integer communicationContentTypeId,
    	Integer entityElementId,
    	Integer communicationStepElementId,
    	Integer communicationStepElementDefinitionId,
    	Integer sequence,
    	String name,
    	int elementSequence,        
        int communicationStepDefinitionId,
        Communication communication,boolean audit
        ,boolean refreshCommunicationContent, Integer communicationContentSequenceModeId) throws Exception
    {            		    	
    	// This overload passes no definition and no old tasks. A definition is therefore created
    	// whenever the id is not -1, and refreshTaskObligatory is false.
    	return this.createStepElement(
    		step,
    		availabilityRuleSetId,
    		mandatoryRuleSetId,
    		communicationContentTypeId,
    		entityElementId,
    		communicationStepElementId,
    		communicationStepElementDefinitionId,
    		sequence,
    		name,
    		elementSequence,
            communicationStepDefinitionId,
            communication,
            null,
			null,
            false,
			audit,
            refreshCommunicationContent, communicationContentSequenceModeId);
    }
}
