package mobile.touch.service;

import android.annotation.SuppressLint;
import android.util.Pair;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationContentType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationStepRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.DocumentDerivationDefinitionRepository;
import mobile.touch.repository.survey.SurveyRepository;

/**
 * The lint suppression keeps plain HashMap for the lookup caches instead of the sparse-array
 * collections that Android lint suggests.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
	/**Wartość identyfikująca encję definicji promocji.*/
	private static final int SalesPromotionDefinitionEntityId = EntityType.SalesPromotionDefinition.getValue();
	
	/**Informacje o definicjach czynności.*/
	private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;
	
	private CommunicationStepRepository _communicationStepRepository;
	
	/**Lista zewnętrzych zewnetrzych identyfikatorów typów promocji.*/
	private List<Integer> _independentConsumerPromotionTypeIdCollection;
	
	/**Lista zewnętrzych identyfikatorów prezentacji oferty.*/
	private List<Integer> _independentOfferPresentationIdCollection;
	
	/**Lista zewnętrzych identyfikatorów katalogów prezentacji oferty.*/
	private List<Integer> _independentOfferPresentationCatalogIdCollection;
	
	/**Lista zewnętrzych identyfikatorów ankiet.*/
	private List<Integer> _independentSurveyIdCollection;
	
	/**Lista zewnętrzych identyfikatorów katalogów ankiet.*/
	private List<Integer> _independentSurveyCatalogIdCollection;
	
	/**
	 * Caches rule entities keyed by (entity id, entity element id). It is created on first use and
	 * cleared after linked consumer promotion realizations are refreshed.
	 */
	private Map<Pair<Integer, Integer>, EntityElement> _entityRuleCache;
	
	private ConsumerPromotionTypeRepository _promotionTypeRepository;
	
	private DocumentDerivationDefinitionRepository _documentDerivationDefinitionRepository;
	
	/**Czy tworzyć czynnosci w CRM.*/
	private Boolean _shouldCreateCommunicationTaskToCRM;
	
	private final CommunicationExecution _communicationExecution;
	
	private final CommunicationStep _step;
	
	/**
	 * Loads the list once per service instance. After that, calls with a different step definition
	 * id reuse the first list. A null id leaves the list null, so a later call can still load it.
	 */
	private void findIndependentConsumerPromotionTypes(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentConsumerPromotionTypeIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	// All the find methods share one CommunicationStepRepository, created by whichever
		    	// of them runs first.
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentConsumerPromotionTypeIdCollection = _communicationStepRepository.getIndependentConsumerPromotionTypeIdCollection(communicationStepDefinitionId);
		}
	}
	
	private void findIndependentOfferPresentation(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentOfferPresentationIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentOfferPresentationIdCollection = _communicationStepRepository.getIndependentOfferPresentationIdCollection(communicationStepDefinitionId);
		}
	}
	
	private void findIndependentOfferPresentationCatalogs(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentOfferPresentationCatalogIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentOfferPresentationCatalogIdCollection = _communicationStepRepository.getIndependentOfferPrsentationCatalogIdCollection(communicationStepDefinitionId);
		}
	}
	
	private void findIndependentSurveyCatalogs(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentSurveyCatalogIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentSurveyCatalogIdCollection = _communicationStepRepository.getIndependentSurveyCatalogIdCollection(communicationStepDefinitionId);
		}
	}
	
	private void findIndependentSurveys(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentSurveyIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			_independentSurveyIdCollection = _communicationStepRepository.getIndependentSurveyIdCollection(communicationStepDefinitionId);
		}
	}
	
	/**
	 * Znajduje indeks elementu o określonej identyfiktoarze definicji elementu.
	 * @param entityElementId identyfiktor definicji elementu
	 * @return indeks
	 */
	private int findStepElementForDocumentIndexByEntityElementId(int entityElementId)
	{
		// Returns -1 when no element matches. The loop stops at the first match, so the lowest
		// index wins.
		int result = -1;
		
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();
		int size = stepElementCollection.size();
		for(int i = 0; i < size && result == -1; i++)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(i);
			Integer stepElementEntityElementId = stepElement.getEntityElementId();
			
			// Only elements with content type 1 or 9 take part in the match. Elements of other
			// types are skipped even when their element id is equal.
			if(stepElement.getCommunicationContentTypeId() == 1 || stepElement.getCommunicationContentTypeId() == 9)
			{
				if(stepElementEntityElementId != null && stepElementEntityElementId.equals(entityElementId))
				{
					result = i;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Znajduje indeks elementu odkroku realizacji o określonej identyfiktoarze definicji elementu.
	 * @param communicationStepElementDefinitionId identyfikator definicjielementu
	 * @return indeks
	 */
	private int findStepElementIndex(int communicationStepElementDefinitionId)
	{
		// Returns -1 when no element of the step has this definition id. Otherwise it returns the
		// first match.
		int result = -1;
		
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();
		int size = stepElementCollection.size();
		
		for(int i = 0; i < size && result == -1; i++)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(i);
			if(stepElement.getCommunicationStepElementDefinitionId() == communicationStepElementDefinitionId)
			{
				result = i;
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca listę identyfikatorów typów promocji (referencja lokalna).
	 * @param partyRoleId identyfikator roli konsumenta
	 * @return lista identyfikatorów typów promocji
	 * @throws Exception wyjątek
	 */
	private List<Integer> getAvailableLocalConsumerPromotionTypeCollection(Integer partyRoleId, Integer consumerPromotionTypeId) throws Exception
	{
		if(_promotionTypeRepository == null)
		{
			_promotionTypeRepository = new ConsumerPromotionTypeRepository();
		}
		
		List<Integer> result = _promotionTypeRepository.getAvailableLocalConsumerPromotionTypeCollection(partyRoleId, consumerPromotionTypeId);
		
		return result;
	}
	
	/**
	 * Zwraca repozytorium document derivation definition repository.
	 * @return repozytorium document derivation definition repository.
	 * @throws Exception rzucany wyjątek
	 */
	private DocumentDerivationDefinitionRepository getDocumentDerivationDefinitionRepository() throws Exception
	{
		if(_documentDerivationDefinitionRepository == null)
		{
			_documentDerivationDefinitionRepository = new DocumentDerivationDefinitionRepository(null);
		}
		
		return _documentDerivationDefinitionRepository;
	}
	
	/**
	 * Zwraca czynność realizacji dokumentu bez skojarzonej czynności CRM.
	 * @return czynność realizacji dokumentu bez skojarzonej czynności CRM
	 */
	private CommunicationTaskExecution getDocumentWithoutTask()
	{
		// Returns the first Document execution that has a task id, is not in the communication
		// workflow (null counts as not), and whose task is not held by any step. Returns null when
		// there is none.
		CommunicationTaskExecution result = null;
		Iterator<CommunicationTaskExecution> iterator = _communicationExecution.getCommunicationTaskExecutionList().iterator();
		
		while(iterator.hasNext() && result == null)
		{
			CommunicationTaskExecution execution = iterator.next();
			Integer communicationTaskId = execution.getCommunicationTaskId();
			if(execution.getEntityId() == EntityType.Document.getValue() && communicationTaskId != null && (execution.getInCommunicationWorkflow() == null || !execution.getInCommunicationWorkflow()))
			{
				Iterator<CommunicationStep> stepIterator = _communicationExecution.getCommunicationStepList().iterator();
				boolean hasTask = false;
				while(!hasTask && stepIterator.hasNext())
				{
					CommunicationStep step = stepIterator.next();
					hasTask = step.existCommunicationTask(communicationTaskId);
				}
				
				if(!hasTask)
				{
					result = execution;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * A null element id returns null without touching the cache. Only ConsumerPromotion is
	 * resolved here; any other entity id yields null.
	 */
	private EntityElement getEntityForRule(int entityId, Integer entityElementId) throws Exception
	{
		EntityElement result = null;
		if(entityElementId != null)
		{
			if(_entityRuleCache == null)
			{
				_entityRuleCache = new HashMap<Pair<Integer,Integer>, EntityElement>();
			}
			
			Pair<Integer, Integer> key = new Pair<Integer, Integer>(entityId, entityElementId);
			if(_entityRuleCache.containsKey(key))
			{
				result = _entityRuleCache.get(key);
			}
			else
			{
				if(entityId == EntityType.ConsumerPromotion.getValue())
				{
					result = ConsumerPromotion.find(entityElementId);
					// A null lookup result is not cached, so the same key is searched again on the
					// next call.
					if (result != null)
						_entityRuleCache.put(key, result);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca czynność realizacji promocji bez skojarzonej czynności CRM.
	 * @return czynność realizacji promocji bez skojarzonej czynności CRM
	 */
	private CommunicationTaskExecution getSalesPromotionWithoutTask()
	{
		// Same search as getDocumentWithoutTask, but for SalesPromotion, and with no workflow
		// condition.
		CommunicationTaskExecution result = null;
		Iterator<CommunicationTaskExecution> iterator = _communicationExecution.getCommunicationTaskExecutionList().iterator();
		
		while(iterator.hasNext() && result == null)
		{
			CommunicationTaskExecution execution = iterator.next();
			Integer communicationTaskId = execution.getCommunicationTaskId();
			if(execution.getEntityId() == EntityType.SalesPromotion.getValue() && communicationTaskId != null)
			{
				Iterator<CommunicationStep> stepIterator = _communicationExecution.getCommunicationStepList().iterator();
				boolean hasTask = false;
				while(!hasTask && stepIterator.hasNext())
				{
					CommunicationStep step = stepIterator.next();
					hasTask = step.existCommunicationTask(communicationTaskId);
				}
				
				if(!hasTask)
				{
					result = execution;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca informacje o czynności dla prezentacji oferty.
	 * @param task czynność
	 * @return informacje o czynności
	 */
	private CommunicationTaskDefinitionInfo getTaskDefinitionInfoForOfferPresentationTask(CommunicationTask task)
	{
		// Requires _availableActivityDefinition to be set. The scan stops at the first
		// OfferPresentationDefinition entry whose element id equals the task's entity element id.
		CommunicationTaskDefinitionInfo value = null;
		Iterator<Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo>> iterator = 
				_availableActivityDefinition.entrySet().iterator();
		
		while(iterator.hasNext() && value == null)
		{
			Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item = 
					iterator.next();
			
			CommunicationTaskDefinitionInfoIdentity key = item.getKey();
			if(key.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()))
			{
				if(task.getEntityElementId() == key.getEntityElementId().intValue())
				{
					value = item.getValue();
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Zwielokrotnie listę czynności.
	 * @param communicationContentTypeId
	 *            Identyfikator typu treści pakietu.
	 * @param entityElementId
	 *            Identyfikator muliplikowanego elementu.
	 * @param communicationStepElementDefinitionId
	 *            Identyfikator definicji elementu pakietu.
	 * @param communicationStepDefinitionId
	 *            Identyfikator definicji kroku realizacji pakietu.
	 * @param isMandatory
	 *            (true) - element obowiązkowy, (false) - element opcjonalny.
	 * @param contentType
	 *            Typ treści pakietu.
	 * @param tasks
	 *            Lista czynności, które uzupełnia o listę zdublowanych czynności,
	 *            zarejestrowanych w realizacji pakietu.
	 * @param stepElement
	 *            Element kroku.
	 * @return Lista czynności, które uzupełnia o listę zdublowanych czynności,
	 *         zarejestrowanych w realizacji pakietu.
	 */
	private List<CommunicationTask> multiplyCommunicationTask(Integer communicationContentTypeId, Integer entityElementId, Integer communicationStepElementDefinitionId,
			int communicationStepDefinitionId, boolean isMandatory, CommunicationContentType contentType, List<CommunicationTask> tasks, CommunicationStepElement stepElement) throws Exception
	{
		// Only Task executions of this element within this step definition are fetched. The passed
		// list is extended in place and returned, including when nothing is found.
		List<CommunicationTaskExecution> executionList = _communicationExecution.getTaskExecutions(EntityType.Task.getValue(), entityElementId,
					null, null, null, null, null, false, communicationStepDefinitionId);
			
		if(executionList != null)
		{
			for(CommunicationTaskExecution execution : executionList)
			{
				//czynnosc realizacji musi byc dodana do komunikacji wczesniej
				if(!execution.isAddInCurrentCommunication())
				{
					boolean isExists = false;
					// Matching goes on past the first hit, so every task with the same detail
					// entity and element gets the missing name filled in.
					for(CommunicationTask task2 : tasks)//szukamy danegotypu czynnosci realizacji na liscie
					{
						if(task2.getDetailEntityId() != null && task2.getDetailEntityId().equals(execution.getEntityId())
								&& task2.getDetailEntityElementId() != null && task2.getDetailEntityElementId().equals(execution.getEntityElementId()))
						{
							isExists = true;
							if(task2.getName() == null && execution.getName() != null)
							{
								task2.setName(execution.getName());
							}
						}
					}
					if(!isExists)
					{
						// The definition info is expected to be non-null here. A task is appended
						// only when its goal is valid.
						CommunicationTaskDefinitionInfo taskInfo = getCommunicationTaskDefinitionInfo(contentType.getEntityId(), entityElementId, null, null);
						
						if (taskInfo.isGoalValid())
						{
							CommunicationTask task2 = new CommunicationTask(
									null,
									/* stepElementId */ stepElement.getCommunicationStepElementId(),
									/* communicationStepElementDefinitionId */ communicationStepElementDefinitionId,
									/* communicationContentTypeId */ communicationContentTypeId,
									/* detailId */ entityElementId,
									/* detailEntityElementIndex */ 0,
									/* mandatory */ isMandatory,
									null,
									/* iconId */ taskInfo.getIconId(),
									/* name */ execution.getName(),
									/* detailEntityId */ execution.getEntityId(),
									/* detailEntityElementId */ execution.getEntityElementId(), 
									taskInfo, null, null);

							tasks.add(task2);
						}
					}
				}
			}
			return tasks;
		}
		else
		{
			return tasks;
		}
	}
	
	private void refreshLinkedConsumerPromotionRealizationCollection(CommunicationExecution communicationExecution, CommunicationTaskDefinitionInfo value) throws Exception
	{
		boolean effective = false;
		
		ActionMultiplicityMode multiplicity = value.getMultiplicity();
		
		// OnceEffective counts as both "once" and "effective". "Once" modes pass no date range, so
		// realizations from any time count. Effective modes pass 1 as the last argument; all
		// others pass null.
		boolean isOnce = multiplicity != null && (multiplicity.equals(ActionMultiplicityMode.Once) || multiplicity.equals(ActionMultiplicityMode.OnceEffective));
    	if((multiplicity != null && (multiplicity.equals(ActionMultiplicityMode.OnceEffective) || multiplicity.equals(ActionMultiplicityMode.OnceEffectiveWithinTheScheduleLine) || multiplicity.equals(ActionMultiplicityMode.OnceEffectiveWithinPeriod))))
    	{
    		effective = true;
    	}
    	
		SurveyRepository surveyRepository = (SurveyRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Survey.getValue());
		value.refreshLinkedConsumerPromotionRealizationCollection(surveyRepository.getPromotionsWithRealizedSurveys(
				value.getEntityElementId(),
				communicationExecution.getCommunication().getOwnerPartyRoleId(),
				communicationExecution.getCommunication().getCustomerPartyRoleId(),
				isOnce ? null : value.getStartDate(), 
						isOnce ? null : value.getEndDate(),
								effective ? 1 : null));
		
		// The rule cache is cleared after the refresh.
		clearEntityForRuleCache();
	}
	
	private void removeStepElementIfHasNoExecution(CommunicationStepElementDefinition stepElementDefinition) throws Exception
	{
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();
		int stepElementIndex = findStepElementIndex(stepElementDefinition.getCommunicationStepElementDefinitionId());
		// Does nothing when the step has no element for this definition.
		if (stepElementIndex >= 0)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(stepElementIndex);
			if (stepElement != null)
				removeStepElementIfHasNoExecution(stepElementCollection, stepElement, stepElementIndex);
		}
	}
	
	private void removeStepElementIfHasNoExecution(List<CommunicationStepElement> stepElementCollection, CommunicationStepElement stepElement, int stepElementIndex) throws Exception
	{
		boolean hasExecutions = false;
		
		for(CommunicationTask task : stepElement.getCommunicationTaskList())
		{
			CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
			
			// Every task is checked. Tasks without an execution are marked Deleted, whatever
			// happens to the element.
			boolean hasTaskExecution = hasExecution(task, taskDefinitionInfo, false);
			if(!hasTaskExecution)
			{
				task.setState(EntityState.Deleted);
			}
			hasExecutions = hasExecutions | hasTaskExecution;
			
			// Every other task loses execution availability. Only a task of content type 3 inside
			// an element of content type 4 keeps it.
			if(stepElement.getCommunicationContentTypeId() == 4 && 
					task.getCommunicationContentTypeId() == 3)
			{
				// ta para typów treści zachowuje dostępność realizacji
			}
			else
			{
				task.setExecutionAvailable(false);
			}
		}
		
		if(!hasExecutions)
		{
			// The element stays in the list and is only marked Deleted. Sequences are lowered from
			// its own index onward, the deleted element included. For example, sequences 1,2,3,4
			// with index 1 removed become 1,1,2,3.
			stepElement.setState(EntityState.Deleted);
			
			for(int i = stepElementIndex; i < stepElementCollection.size(); i++)
			{
				CommunicationStepElement item = stepElementCollection.get(i);
				int currentSequence = item.getSequence();
				item.setSequence(currentSequence - 1); 
			}
		}
		else
		{
			// An element that still has executions is kept, but its goal is marked invalid.
			stepElement.setGoalValid(false);
		}
	}
	
	private void setupConsumerPromotionTasks(List<CommunicationTask> tasks) throws Exception
	{
		for(CommunicationTask task : tasks)
		{
			Integer detailEntityId = task.getDetailEntityId();
			Integer consumerPromotionDefinitionId = task.getDetailEntityElementId();
			
			CommunicationTaskDefinitionInfo value = getCommunicationTaskDefinitionInfo(detailEntityId, consumerPromotionDefinitionId, 
					EntityType.ConsumerPromotionType.getValue(), task.getEntityElementId());
			if(value != null)
			{
				task.setName(value.getName());
				task.setIconId(value.getIconId());
				task.setExecutionAvailable(value.isRealizationAvailable());
				
				// checkRequirement runs only for tasks that are already mandatory. It can clear
				// the flag but never makes an optional task mandatory.
				if (task.isMandatory())
				{
					Communication communication = _communicationExecution.getCommunication();
					Integer customerPartyRoleId = communication.getCustomerPartyRoleId();
					
					task.setMandatory(checkRequirement(_communicationExecution, customerPartyRoleId, value, consumerPromotionDefinitionId));
				}
			}
			else if(detailEntityId == null && task.getCommunicationContentTypeId() == 4)
			{
				Integer consumerPromotionTypeId = task.getEntityElementId();
				String localPromotionTaskName = getLocalPromotionTaskName(consumerPromotionTypeId);
				
				task.setName(localPromotionTaskName);
				task.setIconId(1312);
				task.setExecutionAvailable(false);
			}
		}
	}
	
	private void setupCustomerMessageAspectMandatory(CommunicationTask task) throws Exception
	{
		CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
		// Only offer presentations of content type 7 are handled. For them the message count is
		// always stored, even when the task is not mandatory.
		if (taskDefinitionInfo.getOfferPresentationContentTypeId() != null && taskDefinitionInfo.getOfferPresentationContentTypeId().intValue() == 7)
		{
			Pair<Integer, Integer> messageCount = getMessageCount(taskDefinitionInfo);
			taskDefinitionInfo.setMessageCount(messageCount);
			
			if (task.isMandatory())
			{
				AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
				IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
						Integer.valueOf(265),
						taskDefinitionInfo.getMasterEntityElementId());
				
				// Without a parameter value, and for values other than the two below, the
				// mandatory flag is left unchanged. This step can only turn a mandatory task
				// optional, when the chosen count is 0.
				if (appParameterValue.hasValue())
				{
					Integer appParameterIntegerValue = appParameterValue.getValueAsInt();
					
					switch (appParameterIntegerValue)
					{
						case -3413:
							// -3413 checks the first count of the pair; -3412 checks the second.
							task.setMandatory(messageCount.first.intValue() > 0);
							break;
						
						case -3412:
							task.setMandatory(messageCount.second.intValue() > 0);
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Ustawia informacje czynności dla prezentacji oferty.
	 * @param tasks lista czynności
	 */
	private void setupOfferPresentationTasks(List<CommunicationTask> tasks)
	{
		for(CommunicationTask task : tasks)
		{
			// Tasks without matching definition info keep their current name and icon.
			CommunicationTaskDefinitionInfo value = getTaskDefinitionInfoForOfferPresentationTask(task);
			if(value != null)
			{
				task.setName(value.getName());
				task.setIconId(value.getIconId());
				task.setTaskDefinitionInfo(value);
			}
		}
	}
	
	/**
	 * Ustawia informacje o czynnościach dla prezentacji.
	 * @param tasks lista czynności
	 */
	private void setupPresentationTasks(List<CommunicationTask> tasks)
	{		
		for(CommunicationTask task : tasks)
		{
			CommunicationTaskDefinitionInfo value = getCommunicationTaskDefinitionInfo(
					SalesPromotionDefinitionEntityId, task.getEntityElementId(), null, null);
			
			// Tasks without definition info are left unchanged.
			if(value != null)
			{
				task.setName(value.getName());
				task.setIconId(value.getIconId());
				task.setTaskDefinitionInfo(value);
			}
		}
	}
	
	/**
	 * Ustawia informacje o czynnościch dla ankiet.
	 * @param contentType typ treści
	 * @param tasks lista czynności
	 * @throws Exception rzucany wyjątek
	 */
	private void setupSurveyTasks(CommunicationContentType contentType, List<CommunicationTask> tasks) throws Exception 
	{		
		for(CommunicationTask task : tasks)
		{
			CommunicationTaskDefinitionInfo taskInfo = getCommunicationTaskDefinitionInfo(
					contentType.getEntityId(), task.getEntityElementId(), null, null);
			
			if(taskInfo != null)
			{
				task.setTaskDefinitionInfo(taskInfo);
				
				if(taskInfo.getExecutionLevelElementId() != null)
				{
					//jeżeli występuje poziom przetwarzania grupujemy czynnosci, w tym celu pobieramy
					//element tego poziomu
					
					IDataSource executionLevelElementCollection = taskInfo.getExecutionLevelElementCollection();
					
					// The execution-level data source is built once and stored on the shared
					// definition info. An empty source is not stored, so it is built again for the
					// next task.
					if(executionLevelElementCollection == null)
					{
						//nie ma jeszcze listy elementow poziomu przetwarzania dodajemy ja
						
						Integer executionLevelId = taskInfo.getExecutionLevelId();
						
						DataSource dataSource = createDataSourceForExecutionLevelElement(task.getEntityElementId(), 
								_communicationExecution.getCommunication(), contentType.getEntityId(), taskInfo, executionLevelId);
						
						if(dataSource != null && dataSource.getCount() > 0)
						{
							taskInfo.setExecutionLevelElementCollection(dataSource);
							executionLevelElementCollection = dataSource;
						}
					}
					
					if(executionLevelElementCollection != null)
					{
						//jeśli jest Lista poziomu przetwarzania pobieramy nazwę dla czynnosci
						DataRowCollection dataRowCollection = executionLevelElementCollection.getDataRowCollection();
						
						boolean found = false;
						Iterator<DataRow> fullIterator = dataRowCollection.fullIterator();
						
						int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
						int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
						int nameColumnIndex = dataRowCollection.getColumnIndex("Name");
						
						// The first row whose ConcernEntityId and ConcernEntityElementId equal the
						// task's detail entity and element supplies the name. Later rows are not
						// read.
						while(fullIterator.hasNext() && !found)
						{
							DataRow row = fullIterator.next();
							Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
							Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
							
							if(concernEntityId.equals(task.getDetailEntityId()) && concernEntityElementId.equals(task.getDetailEntityElementId()))
							{
								found = true;
							}
							else
							{
								found = false;
							}
							
							if(found)
							{
								String name = row.getValueAsString(nameColumnIndex);
								task.setName(name);
								task.setIconId(taskInfo.getIconId());
							}
						}
						
						// With no matching row, the task falls back to the definition name and
						// icon.
						if(!found)
						{
							//nie znaleziono klasy spełniającej kryteria
							task.setName(taskInfo.getName());
							task.setIconId(taskInfo.getIconId());
						}
					}
				}
				else
				{
					//zdefiniowane nie zdefiniowano hierarchi klas
					
					task.setName(taskInfo.getName());
					task.setIconId(taskInfo.getIconId());
				}
			}
		}
	}
	
	private boolean shouldCreateCommunicationTaskToCRM(Integer taskDefinitionId) throws Exception
	{
		if(_shouldCreateCommunicationTaskToCRM == null)
		{
			// The cache is set to false before the lookup. A missing parameter, or any value other
			// than -3338, leaves it false for the life of the service.
			_shouldCreateCommunicationTaskToCRM = false;
			
			Integer value = null;
			AppParameterValueManager instance = AppParameterValueManager.getInstance();
			
			IAppParameterValue appParameterValue = instance.getAppParameterValue(Integer.valueOf(74), taskDefinitionId);
			if(appParameterValue != null && appParameterValue.hasValue())
			{
				value = appParameterValue.getValueAsInt();
			}
			
			if(value != null && value.intValue() == -3338)
			{
				_shouldCreateCommunicationTaskToCRM = true;
			}
		}
		
		return _shouldCreateCommunicationTaskToCRM;
	}
}
