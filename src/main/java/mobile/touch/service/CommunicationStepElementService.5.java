package mobile.touch.service;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUserInfo;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;
import mobile.touch.repository.communication.CommunicationTaskRepository;
import mobile.touch.repository.document.DocumentDerivationDefinitionRepository;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

/**
 * The suppression covers the HashMap with Integer keys used for the user info cache.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
	/**
	 * Caches message counts per offer presentation definition id as (unread, all). A key stays
	 * until the definition's refresh flag forces a reload.
	 */
	private final SparseArray<Pair<Integer, Integer>> _messageCount = new SparseArray<Pair<Integer, Integer>>();
	
	/**
	 * The task is created without an id. Its name comes from the consumer promotion type.
	 */
	public CommunicationTask createTaskForLocalPromotions(CommunicationStepElement communicationStepElement, Integer consumerPromotionTypeId) throws Exception
	{
		String taskName = this.getLocalPromotionTaskName(consumerPromotionTypeId);
		CommunicationTask communicationTask = new CommunicationTask((Integer)null, communicationStepElement.getCommunicationStepElementId(), communicationStepElement.getCommunicationStepElementDefinitionId()
				, communicationStepElement.getCommunicationContentTypeId(), consumerPromotionTypeId, 0, false, null, 1312, taskName, null, null, null, null, null);
		
		return communicationTask;
	}

	/**
	 * Reuses the step's existing sales promotion element or builds a new one. The element is
	 * attached to the step only when it ends up with at least one task.
	 */
	public void createVirtualStepElementForSalesPromotion(CommunicationStep communicationStep, int stepElementSequence, Integer communicationStepElementId) throws Exception
	{
		CommunicationStepElement communicationStepElement = communicationStep.getElementWithSalesPromotion();
		List<CommunicationTask> communicationTaskList = null;
		if(communicationStepElement == null)
		{
			communicationStepElement = new CommunicationStepElement(communicationStepElementId, null, communicationStep.getCommunicationStepId(), 6, stepElementSequence, null,
					CommunicationStepElementService.SalesPromotionDefinitionEntityId, true, true, false, CommunicationStepElementService.SalesPromotionEntityId, false, null);
		}
		else
		{
			// Reusing an element resets it and its deleted tasks to Unchanged, so none of them are
			// dropped when saved.
			communicationStepElement.setState(EntityState.Unchanged);
			communicationTaskList = communicationStepElement.getCommunicationTaskList();
			for(CommunicationTask ct : communicationTaskList)
			{
				if(ct.getState().equals(EntityState.Deleted))
				{
					ct.setState(EntityState.Unchanged);
				}
			}
		}
		
		// With a known element id, tasks are reloaded from the repository. They replace any list
		// taken from an existing element.
		if(communicationStepElementId != null)
		{
			if(_communicationTaskRepository == null)
			{
				_communicationTaskRepository = new CommunicationTaskRepository(null);
			}
			
			communicationTaskList = _communicationTaskRepository.loadTasks(this.getCommunicationExecution().getCommunicationId(), communicationStepElementId, _availableActivityDefinition, 6);
			
			if(!communicationTaskList.isEmpty())
			{
				this.setupPresentationTasks(communicationTaskList);
			}
		}

		// A fresh task list is built only when there is no element id and no existing element. The
		// rule set argument is null when every such element has a mandatory rule set id, and 0
		// otherwise.
		if(communicationStepElementId == null && communicationTaskList == null)
		{
			boolean isMandatory = communicationStep.isAnyMandatoryElementWithSalesPromotionOfferPresentation();
			boolean allElementWithoutSalesPromotionOfferPresentationWithoutManadatoryRuleSetId = communicationStep.isAllElementWithoutSalesPromotionOfferPresentationWithManadatoryRuleSetId();
			List<CommunicationTask> temp_pT = this.createSalesPromotionDefinitionTaskList(_communicationExecution, true, allElementWithoutSalesPromotionOfferPresentationWithoutManadatoryRuleSetId ? null : 0
					, isMandatory, 6, -1, communicationStepElement.getCommunicationStepElementId());
			communicationTaskList = new ArrayList<CommunicationTask>();
			communicationTaskList.addAll(temp_pT);
		}
		
		if(communicationTaskList != null && !communicationTaskList.isEmpty())
		{
			communicationStepElement.addAllTask(communicationTaskList);
			communicationStep.addElement(stepElementSequence, communicationStepElement);
		}
	}
	
	public AppUserInfo getAppUserInfo(Integer creatorPartyRoleId) throws Exception
	{
		// A null result from find is cached too. Since get also returns null for it, the lookup
		// repeats on later calls.
		if(_appUserInfoCollection == null)
		{
			_appUserInfoCollection = new HashMap<Integer, AppUserInfo>();
		}
		
		AppUserInfo appUserInfo = _appUserInfoCollection.get(creatorPartyRoleId);
		
		if(appUserInfo == null)
		{
			appUserInfo = AppUserInfo.find(creatorPartyRoleId);
			_appUserInfoCollection.put(creatorPartyRoleId, appUserInfo);
		}
		
		return appUserInfo;
	}
	
	public CommunicationExecution getCommunicationExecution()
	{
		return _communicationExecution;
	}
	
	public int getCommunicationStepDefinitionId()
	{
		return _step.getCommunicationStepDefinitionId();
	}
	
	public CommunicationTaskDefinitionInfo getCommunicationTaskDefinitionInfo(Integer entityId, Integer entityElementId, Integer masterEntityId, Integer masterEntityElementId)
	{
		CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity = new CommunicationTaskDefinitionInfoIdentity(entityId, entityElementId, masterEntityId, masterEntityElementId);
		// Needs all four identity parts to match. Returns null when no definition has that
		// identity.
		CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = _availableActivityDefinition.get(communicationTaskDefinitionInfoIdentity);
		
		return communicationTaskDefinitionInfo;
	}
	
	public List<CommunicationTaskDefinitionInfo> getLinkedTaskDefinitionInfoCollection(Integer definitionEntityId, Integer masterEntityId, Integer masterEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId
			, CommunicationExecution communicationExecution) throws Exception
	{
		List<CommunicationTaskDefinitionInfo> result = new ArrayList<CommunicationTaskDefinitionInfo>();
		// Chooses both the execution type that is checked (survey or document) and the branch
		// taken for matching definitions.
		boolean readSurveys = definitionEntityId.intValue() == EntityType.SurveyDefinition.getValue();
		DocumentDerivationDefinitionRepository documentDerivationDefinitionRepository = this.getDocumentDerivationDefinitionRepository();
		List<DocumentDerivationDefinition> documentDerivationDefinitionCollection = null;
		
		if(definitionEntityId == EntityType.DocumentDefinition.getValue() && masterEntityId != null && masterEntityId.equals(EntityType.ConsumerPromotionType.getValue()) && masterEntityElementId != null)
		{
			documentDerivationDefinitionCollection = documentDerivationDefinitionRepository.findAll(masterEntityId, masterEntityElementId);
		}
		
		for(Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> entry : _availableActivityDefinition.entrySet())
		{
			CommunicationTaskDefinitionInfoIdentity identity = entry.getKey();
			if(identity.getEntityId().equals(definitionEntityId))
			{	
				CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = entry.getValue();
				
				Integer infoMasterEntityElementId = identity.getMasterEntityElementId();
				Integer infoMasterEntityId = identity.getMasterEntityId();
				
				boolean isRealizationAvailable = false;
				// A definition counts as realizable if it allows realization for the linked
				// element. It also counts if a survey or document execution already exists for
				// this definition and linked entity, so earlier work stays visible.
				if(communicationTaskDefinitionInfo.isRealizationAvailable(linkedEntityElementId) ||
					communicationExecution.existsTaskExecution(readSurveys ? EntityType.Survey.getValue() : EntityType.Document.getValue(), identity.getEntityElementId(), linkedEntityId, linkedEntityElementId, null))
				{
					isRealizationAvailable = true;
				}
				
				boolean isDerivedDocument = false;
				
				// Derivations are loaded only for document definitions under a consumer promotion
				// type master with an element id. In every other case nothing is treated as a
				// derived document.
				if(documentDerivationDefinitionCollection != null)
				{
					Iterator<DocumentDerivationDefinition> iter = documentDerivationDefinitionCollection.iterator();
					while(!isDerivedDocument && iter.hasNext())
					{
						DocumentDerivationDefinition documentDerivationDefinition = iter.next();
						// A derived document must be a master-less document definition whose
						// element id equals some derivation's derived definition id. The loop
						// stops at the first match.
						if(infoMasterEntityId == null && infoMasterEntityElementId == null && identity.getEntityId() != null && identity.getEntityId().equals(EntityType.DocumentDefinition.getValue()) 
								&& identity.getEntityElementId() != null && identity.getEntityElementId().equals(documentDerivationDefinition.getDerivedDocumentDefinitionId()))
						{
							isDerivedDocument = true;
						}
						else
						{
							isDerivedDocument = false;
						}	
					}
				}
				
				// Both master ids must match, and null only matches null. A derived document is
				// listed even when this check fails.
				boolean isAvailable = isRealizationAvailable && (infoMasterEntityElementId == null && masterEntityElementId == null ||
					infoMasterEntityElementId != null && infoMasterEntityElementId.equals(masterEntityElementId)) &&
					(infoMasterEntityId == null && masterEntityId == null || infoMasterEntityId != null && infoMasterEntityId.equals(masterEntityId));
					
				if(isAvailable || isDerivedDocument)
				{
					if(readSurveys)
					{
						this.refreshLinkedConsumerPromotionRealizationCollection(communicationExecution, communicationTaskDefinitionInfo);
					}
					else
					{
						Integer executionLevelId = null;
						
						if(communicationTaskDefinitionInfo.getExecutionLevelElementId() != null)
						{
							IDataSource executionLevelElementCollection = communicationTaskDefinitionInfo.getExecutionLevelElementCollection();
							
							// The execution level elements are built once per definition. An empty
							// or null result is not stored, so the next call tries to build it
							// again.
							if(executionLevelElementCollection == null)
							{
								executionLevelId = communicationTaskDefinitionInfo.getExecutionLevelId();
								DataSource dataSource = this.createDataSourceForExecutionLevelElement(identity.getEntityElementId(), _communicationExecution.getCommunication(), identity.getEntityId()
										, communicationTaskDefinitionInfo, executionLevelId);
								
								if(dataSource != null && dataSource.getCount() > 0)
								{
									communicationTaskDefinitionInfo.setExecutionLevelElementCollection(dataSource);
								}
							}
						}
					}
					result.add(communicationTaskDefinitionInfo);
				}
			}
		}
		
		return result;
	}
	
	public Pair<Integer, Integer> getMessageCount(CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo) throws Exception
	{
		Integer definitionId = communicationTaskDefinitionInfo.getEntityElementId();
		Pair<Integer, Integer> result = null;
		
		// indexOfKey is negative when the key is absent. A reload happens on a cache miss or when
		// the definition asks for a refresh. definitionId is unboxed as the int key, so it must
		// not be null.
		if(communicationTaskDefinitionInfo.isRefreshMessageCount() || _messageCount.indexOfKey(definitionId) <= -1)
		{
			RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.MessageRepository.getValue());
			EntityData entityData = new EntityData();
			entityData.setValue(EntityType.PartyRole.getEntity(), "Id", _communicationExecution.getCommunication().getCustomerPartyRoleId());
			entityData.setValue(EntityType.MessageDefinition.getEntity(), "MessageStereotypeId", Integer.valueOf(2));
			entityData.setValue(EntityType.Message.getEntity(), "OnlyInSchedule", Integer.valueOf(1));
			entityData.setValue(EntityType.OfferPresentationDefinition.getEntity(), "OfferPresentationDefinitionId", definitionId);
			entityData.addEntityElement(_communicationExecution.getEntity(), _communicationExecution);
			DataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());
			dataSource.setContextData(entityData);
			dataSource.load();
			
			// allMessages counts every loaded row. The loop below counts only the unread ones, so
			// 5 rows with IsRead values 1, 0, null, 1, 0 give the pair (3, 5).
			int allMessages = dataSource.getDataRowCollection().fullSize();
			int unReadMessages = 0;
			int columnIndex = dataSource.getItems().getData().getColumns().getColumnIndex("IsRead");
			
			for(DataRow dr : dataSource.getDataRowCollection())
			{
				Integer isRead = dr.getValueAsInt(columnIndex);
				
				// A missing IsRead value counts as unread, the same as 0.
				if(isRead == null || isRead == 0)
				{
					unReadMessages ++;
				}
			}
			
			result = Pair.create(unReadMessages, allMessages);
			// If the key already exists, append replaces its value, so a forced refresh overwrites
			// the old pair.
			_messageCount.append(definitionId, result);
			// The flag is cleared only after the new pair is stored, so later calls read the
			// cache.
			communicationTaskDefinitionInfo.setRefreshMessageCount(false);
		}
		else
		{
			result = _messageCount.get(definitionId);
		}
		
		return result;
	}
	
	public boolean getRuleSetValue(Object context, Integer ruleSetId, boolean defaultValue) throws Exception
	{
		boolean result = _communicationTaskDefinitionInfoRepository.getRuleSetValue(context, ruleSetId, defaultValue);
		
		return result;
	}
	
	public boolean getRuleSetValue(Object context, Integer ruleSetId, boolean defaultValue, boolean withCache) throws Exception
	{
		boolean result = _communicationTaskDefinitionInfoRepository.getRuleSetValue(context, ruleSetId, defaultValue, withCache);
		
		return result;
	}
	
	/**
	 * Returns the first definition with matching entity ids, in the map's iteration order, or
	 * null.
	 */
	public CommunicationTaskDefinitionInfo getTaskDefinitionWithoutMaster(int entityId, int entityElementId)
	{
		CommunicationTaskDefinitionInfo result = null;
		Iterator<CommunicationTaskDefinitionInfo> iterator = _availableActivityDefinition.values().iterator();
		
		while(iterator.hasNext() && result == null)
		{
			CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = iterator.next();
			if(communicationTaskDefinitionInfo.getEntityId() == entityId && communicationTaskDefinitionInfo.getEntityElementId() == entityElementId)
			{
				result = communicationTaskDefinitionInfo;
			}
		}
		
		return result;
	}
	
	public boolean hasConsumerPromotionTaskRealization(Integer communicationTaskId, Integer consumerPromotionDefinitionId, boolean isRealizationAvailable, Integer consumerPromotionTypeId) throws Exception
	{
		boolean result = false;
		Iterator<CommunicationTaskExecution> iter = _communicationExecution.getCommunicationTaskExecutionList().iterator();
		
		while(iter.hasNext() && !result)
		{
			CommunicationTaskExecution communicationTaskExecution = iter.next();
			Integer communicationTaskIdFromExecution = communicationTaskExecution.getCommunicationTaskId();
			Integer definitionId = communicationTaskExecution.getCommunicationTaskEntityElementId();
			
			// A task execution matches by task id, or as a consumer promotion with the same
			// definition id. With no definition id, it matches by a linked consumer promotion
			// type.
			if((communicationTaskIdFromExecution != null && communicationTaskId != null && communicationTaskIdFromExecution.equals(communicationTaskId)) || 
				(communicationTaskExecution.getEntityId() == EntityType.ConsumerPromotion.getValue() && definitionId != null && definitionId.equals(consumerPromotionDefinitionId)) ||
				definitionId == null && consumerPromotionDefinitionId == null && communicationTaskExecution.getLinkedEntityId() != null && 
				communicationTaskExecution.getLinkedEntityId() == EntityType.ConsumerPromotionType.getValue() && communicationTaskExecution.getLinkedEntityElementId().equals(consumerPromotionTypeId))
			{
				// A match counts if realization is allowed and the execution is not completed, or
				// it belongs to this communication. It also counts if it is an uncompleted one
				// from the current schedule outside a review, or a survey or document exists for
				// it. The loop stops at the first match that counts.
				if((isRealizationAvailable && !communicationTaskExecution.getExecuteState().equals(CommunicationExecutionState.Completed)) || 
					communicationTaskExecution.isFromCurrentCommunication() || 
					(communicationTaskExecution.isFromCurrentSchedule() && !communicationTaskExecution.getExecuteState().equals(CommunicationExecutionState.Completed) && 
					!_communicationExecution.getCommunication().isReview()) || 
					_communicationExecution.existsTaskExecution(EntityType.Survey.getValue(), null, communicationTaskExecution.getEntityId(), communicationTaskExecution.getEntityElementId(), null) ||
					_communicationExecution.existsTaskExecution(EntityType.Document.getValue(), null, communicationTaskExecution.getEntityId(), communicationTaskExecution.getEntityElementId(), null))
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	
	public boolean hasExecution(CommunicationTask communicationTask, CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo, boolean isExecutionAvailable) throws Exception
	{
		boolean result = false;
		
		if(communicationTaskDefinitionInfo != null && communicationTaskDefinitionInfo.getEntityId().equals(EntityType.TaskDefinition.getValue()))
		{
			result = _communicationExecution.existsTaskExecution(EntityType.Task.getValue(), Integer.valueOf(communicationTask.getEntityElementId()), null, null, null);
		}
		else
		{
			// For content type 4, communicationTaskDefinitionInfo must not be null, since its
			// element id is read.
			if(communicationTask.getCommunicationContentTypeId() == 4)
			{
				result = this.hasConsumerPromotionTaskRealization(communicationTask.getCommunicationTaskId(), communicationTaskDefinitionInfo.getEntityElementId(), isExecutionAvailable, null);
			}
			else
			{
				result = _communicationExecution.existsTaskExecution(communicationTask.getCommunicationTaskId());
			}
		}
		
		return result;
	}
	
	public boolean isDocumentTypeInPossibleContentDefinition(Integer documentDefinitionId)
	{
		boolean result = false;
		
		CommunicationStep communicationStep = _communicationExecution.getCurrentStep();
		// Without a current step, the definition id 0 is compared. Only content types 1 and 9 are
		// considered, and the loop stops at the first match.
		int communicationStepDefinitionId = 0;
		if(communicationStep != null)
		{
			communicationStepDefinitionId = communicationStep.getCommunicationStepDefinitionId();
		}
		Iterator<CommunicationStepElementDefinition> iterator = _possibleStepElementCollection.iterator();
		
		while(!result && iterator.hasNext())
		{
			CommunicationStepElementDefinition communicationStepElementDefinition = iterator.next();
			if(communicationStepDefinitionId == communicationStepElementDefinition.getCommunicationStepDefinitionId() 
					&& (communicationStepElementDefinition.getCommunicationContentTypeId() == 1
					|| communicationStepElementDefinition.getCommunicationContentTypeId() == 9) && documentDefinitionId.equals(communicationStepElementDefinition.getEntityElementId()))
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	public void refreshStepElements() throws Exception
	{
		// With no step, nothing is refreshed.
		if(_step != null)
		{
			List<CommunicationStepElement> communicationStepElementList = _step.getCommunicationStepElementList();

			// Pending changes are persisted before the element list and the communication's loaded
			// associations are cleared. The emptied list then sends control to loadElements below.
			if(_communicationExecution.isRefreshAllContent())
			{			
				_communicationExecution.superPersist();
				
				communicationStepElementList.clear();
				
				Communication communication = _communicationExecution.getCommunication();
				communication.clearLoadedAssociatedEntities();
			}
			
			if(communicationStepElementList.isEmpty())
			{
				_step.loadElements(_communicationExecution);
			}
			else
			{
				if(_step.isCommunicationGoalChanged())
				{
					if(_communicationGoalService == null)
					{
						Communication communication = _communicationExecution.getCommunication();
						// Reload communication goal content
						communication.loadCommunicationGoal();
						_communicationGoalService = new CommunicationGoalService(communication);
					}
					else
					{
						_communicationGoalService.reloadCommunicationGoal();
					}
					
					// Action definition goal flags are refreshed before step elements are
					// reconciled in the loop below.
					this.refreshTaskDefinitionInfoCoolection(_communicationGoalService);
				
					// Sequence numbers start at 1. They advance only when an element was actually
					// added or kept, so gaps are not left.
					int stepElementSequence = 1;
					
					for(CommunicationStepElementDefinition stepElementDefinition : _possibleStepElementCollection)
					{
						boolean isOldGoalValid = stepElementDefinition.isGoalValid();
						boolean isGoalValid = _communicationGoalService.isStepElementGoalValid(stepElementDefinition.getCommunicationStepElementDefinitionId());
						stepElementDefinition.setGoalValid(isGoalValid);
						
						boolean addSequence = false;
						// Goal changes map to actions. Valid to invalid removes the element unless
						// it has an execution. Invalid to valid adds it. Valid to valid rechecks
						// its tasks. Invalid to invalid does nothing.
						if(isOldGoalValid && !isGoalValid)
						{
							this.removeStepElementIfHasNoExecution(stepElementDefinition);
						}
						else if(!isOldGoalValid && isGoalValid)
						{
							addSequence = this.addStepElement(stepElementDefinition, stepElementSequence);
						}
						else if(isOldGoalValid)
						{
							addSequence = this.checkStepElementTasks(stepElementDefinition, stepElementSequence, _communicationExecution.getCommunication());
						}
						
						if(addSequence)
						{
							stepElementSequence++;
						}
					}
					
					// An index of -1 means the step has no sales promotion element.
					int stepElementIndex = _step.getElementWithSalesPromotionIndex();
					boolean isAnyElementWithSalesPromotionOfferPresentation = _step.isAnyElementWithSalesPromotionOfferPresentation();
					if(isAnyElementWithSalesPromotionOfferPresentation && stepElementIndex == -1)
					{
						// Create a virtual step element for sales promotions
						this.createVirtualStepElementForSalesPromotion(_step, stepElementSequence, null);
					}
					else if(!isAnyElementWithSalesPromotionOfferPresentation && stepElementIndex > -1)
					{
						CommunicationStepElement stepElement = communicationStepElementList.get(stepElementIndex);
						this.removeStepElementIfHasNoExecution(communicationStepElementList, stepElement, stepElementIndex);
					}
					else if(isAnyElementWithSalesPromotionOfferPresentation)
					{
						CommunicationStepElement stepElement = _step.getElementWithSalesPromotion();
						
						if(stepElement != null)
						{
							List<CommunicationTask> currentTaskList = stepElement.getCommunicationTaskList();
							List<CommunicationTask> salesPromotionTaskList = this.createSalesPromotionDefinitionTaskList(_communicationExecution, true, null, false, 6, null, stepElement.getCommunicationStepElementId());
							boolean isTaskAlreadyExists = false;
							
							for(CommunicationTask communicationTask : salesPromotionTaskList)
							{
								// Only tasks not already on the element are appended, so existing
								// tasks and their state are kept.
								isTaskAlreadyExists = this.existsTask(currentTaskList, communicationTask);
								
								if(!isTaskAlreadyExists)
								{
									currentTaskList.add(communicationTask);
								}
							}
						}
					}
					
					// The flag is cleared so the goal reconciliation runs only once per goal
					// change.
					_step.setCommunicationGoalChanged(false);
				}
				
				_step.refreshStepElementWithConsumerPromotion(_communicationExecution);
			}
			
			if(!_communicationExecution.isLoading())
			{
				CommunicationTaskExecution communicationTaskExecution = this.getDocumentWithoutTask();
				
				// Each pass must make the returned execution no longer count as "without task".
				// Otherwise the loop never ends. Both loops are skipped while the execution is
				// loading.
				while(communicationTaskExecution != null)
				{
					// Documents without task
					this.createStepElementForDocumentTypeWithoutTask(_step, communicationTaskExecution);
					communicationTaskExecution = this.getDocumentWithoutTask();
				}
				
				communicationTaskExecution = this.getSalesPromotionWithoutTask();
				while(communicationTaskExecution != null)
				{
					this.createStepElementForSalesPromotionDefinitionWithoutTask(_step, communicationTaskExecution);
					communicationTaskExecution = this.getSalesPromotionWithoutTask();
				}
			}
		}
	}
	
	public void refreshTaskDefinitionInfoCoolection(CommunicationGoalService communicationGoalService) throws Exception
	{
		CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo;
		CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity;
		
		for(Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> entry : _availableActivityDefinition.entrySet())
		{	
			communicationTaskDefinitionInfo = entry.getValue();
			communicationTaskDefinitionInfoIdentity = entry.getKey();
			boolean isGoalValid = communicationGoalService.isActionDefinitionGoalValid(communicationTaskDefinitionInfoIdentity.getEntityId(), communicationTaskDefinitionInfoIdentity.getEntityElementId());
			communicationTaskDefinitionInfo.setGoalValid(isGoalValid);
		}
	}
	
	private final CommunicationExecution _communicationExecution;
	
	private static final int SalesPromotionDefinitionEntityId = EntityType.SalesPromotionDefinition.getValue();
	private static final int SalesPromotionEntityId = EntityType.SalesPromotion.getValue();
	
	private Map<Integer, AppUserInfo> _appUserInfoCollection;
	
	private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;
	private final List<CommunicationStepElementDefinition> _possibleStepElementCollection = new ArrayList<CommunicationStepElementDefinition>();
	
	private CommunicationTaskRepository _communicationTaskRepository;
	private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;
	
	private CommunicationGoalService _communicationGoalService;
	private final CommunicationStep _step;
}
