package mobile.touch.domain.entity.communication;

import zallatia.common.Logger;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.communication.CommunicationExecutionRepository;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.survey.SurveyRepository;

/**
 * Keeps the communication's signature and address rules; the availability checks and
 * clearSignatures go straight to the wrapped Communication.
 */
public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport {

	private final static int DocumentEntityId;
	private final static int SurveyEntityId;
	private final static Entity _entity;
	
	private final List<CommunicationTaskExecution> _auditTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
	
	private final List<CommunicationStep> _communicationStepList = new ArrayList<CommunicationStep>();
	private List<CommunicationStep> _auditStepList;
	
	private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
	
	private final List<Integer> _documentsIdToBlock = new ArrayList<Integer>();
	
	private Communication _communication;
	private final CommunicationExecutionRepository _repository;
	
	private final boolean _audit;
	private BasicDocumentRepository _basicDocumentRepository;
	
	private boolean _canBeClosed;
	private boolean _isFinishing;
	
	/**
	 * In review mode, interim documents left for this communication are deleted as soon as the
	 * execution is built. The repository is cached in the field so finishAndBlock can reuse it.
	 */
	public CommunicationExecution(Communication communication, CommunicationExecutionRepository repository, boolean audit)
			throws Exception
	{
		super(_entity, null);
		
		_communication = communication;
		_repository = repository;
		_audit = audit;
		
		_communication.initializeUserCommunicationTimeLog();
		
		if (_communication.isReview())
		{
			if (_basicDocumentRepository == null)
			{
				_basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().
						getEntityRepository(EntityType.BasicDocument.getValue());
			}
			
			_basicDocumentRepository.deleteInterimDocumentForCommunication(_communication.getCommunicationId());
		}
	}
	
	public static CommunicationExecution find(int communicationId)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", communicationId);
		
		CommunicationExecution communicationExecution = (CommunicationExecution)EntityElementFinder.find(entityIdentity, _entity);
		
		return communicationExecution;
	}
	
	@Override
	public void addAddressCollection(AddressCollection addressCollection)
			throws Exception 
	{
		getAddressCollections().add(addressCollection);
	}

	public void addAllAuditTaskExecution(List<CommunicationTaskExecution> auditTaskExecution)
	{
		_auditTaskExecutionList.addAll(auditTaskExecution);
	}
	
	public void addAllSteps(List<CommunicationStep> steps)
	{
		_communicationStepList.addAll(steps);
	}
	
	public void addAllTaskExecution(List<CommunicationTaskExecution> taskExecutionList)
			throws Exception
	{
		_communicationTaskExecutionList.addAll(taskExecutionList);
		// The reject state is recalculated after every change to the task execution list, so it
		// never lags behind the executions.
		updateCanReject();
	}
	
	public void addAuditStep(CommunicationStep auditStep)
	{
		// The audit step list stays null until the first audit step arrives.
		if (_auditStepList == null)
		{
			_auditStepList = new ArrayList<CommunicationStep>();
		}
		
		_auditStepList.add(auditStep);
	}
	
	public void addStep(CommunicationStep step)
	{
		_communicationStepList.add(step);
	}
	
	public void addTaskExecution(CommunicationTaskExecution taskExecution)
			throws Exception
	{
		_communicationTaskExecutionList.add(taskExecution);
		updateCanReject();
	}
	
	@Override
	public boolean availableForAddressOrigin(AddressOrigin addressOrigin)
	{
		return _communication.availableForAddressOrigin(addressOrigin);
	}
	
	@Override
	public boolean availableForSignatureOrigin(SignatureOrigin signatureOrigin)
	{
		return _communication.availableForSignatureOrigin(signatureOrigin);
	}	
	
	@Override
	public void clearSignatures()
			throws Exception 
	{
		_communication.clearSignatures();
	}
	
	public void deleteLacks()
			throws Exception
	{
	}
	
	/**
	 * Only document and survey step elements are checked, and only tasks that are not deleted, are
	 * mandatory and have an additional execution level. A task with no Realized execution is
	 * marked deleted when it has no live lack. If it still has a lack, only its detail entity is
	 * cleared, so the lack stays on the task.
	 */
	public void deleteTaskForAspectsWithoutExeceutionForAdditionalLevel()
			throws Exception 
	{
		for (CommunicationStep step : _communicationStepList)
		{
			for (CommunicationStepElement stepElement : step.getCommunicationStepElementList())
			{
				if ((stepElement.getContentTypeEntityId() == EntityType.DocumentDefinition.getValue()) ||
					(stepElement.getContentTypeEntityId() == EntityType.SurveyDefinition.getValue()))
				{
					for (CommunicationTask task : stepElement.getCommunicationTaskList())
					{
						boolean lackExist = ((task.getCommunicationLack() != null) && 
								(!task.getCommunicationLack().getState().equals(EntityState.Deleted)));
						
						if ((!task.getState().equals(EntityState.Deleted) && (task.isMandatory())))
						{
							CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
							
							if (taskDefinitionInfo != null)
							{	
								// Tryb obowiązkowości akcji 2 - dodatkowy poziom wykonania
								if ((taskDefinitionInfo.getActionMandatoryModeId().intValue() == 2) 
										&& (task.isAdditionalExecutionLevelDefined()))
								{
									// Any schedule counts here, because onlyCurrentSchedule is
									// false.
									boolean executionExist = existsTaskExecution(
											stepElement.getStepElementEntityId(), task.getEntityElementId(),
											task.getLinkedEntityId(), task.getLinkedEntityElementId(),
											task.getDetailEntityId(), task.getDetailEntityElementId(),
											CommunicationExecutionState.Realized, false);
									
									if (!lackExist && !executionExist)
									{
										task.setState(EntityState.Deleted);
									}
									
									if (lackExist && !executionExist)
									{
										task.setDetailEntityElementId(null);
										task.setDetailEntityId(null);
									}
								}
							}
						}
					}
				}
			}
		}	
	}
	
	/**
	 * The loop stops at the first match. A null taskEntityElementId matches any task element. Only
	 * executions added during this communication count.
	 */
	public boolean existTaskCreationInCurrentCommunication(int entityId, Integer taskEntityElementId)
	{
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution =
					communicationTaskExecutionItr.next();
			
			exists = (communicationTaskExecution.getEntityId() == entityId);
			
			//Kontrola identyfikatora CommunicationTaskEntityElementId
			exists = exists && ((taskEntityElementId == null) || taskEntityElementId.equals(communicationTaskExecution
					.getCommunicationTaskEntityElementId()));
			
			//Kontrola czy było utworzone podczas bierzącej komunikacji
			exists = exists && (communicationTaskExecution.isAddInCurrentCommunication());
		}
		
		return exists;
	}
	
	public boolean existsCRMTaskExecution(int entityId, Integer taskEntityElementId, 
			Integer detailEntityId, Integer detailEntityElementId, CommunicationExecutionState executionState) 
	{
		boolean exsists = false;
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
			_communicationTaskExecutionList.iterator();
	
		// A null executionState matches any state.
		while ((communicationTaskExecutionItr.hasNext()) && (!exsists))
		{
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			boolean state = true;
			
			if (executionState != null)
			{
				if (!communicationTaskExecution.getExecuteState().equals(executionState))
				{
					state = false;
				}
			}
			
			exsists = (taskEntityElementId == null || taskEntityElementId.equals(communicationTaskExecution
				.getCommunicationTaskEntityElementId())) 
				&& (communicationTaskExecution.getEntityId() == entityId) 
				&& (state) && detailEntityId != null && (detailEntityId == communicationTaskExecution.getEntityId())
				&& (detailEntityElementId != null) && (detailEntityElementId == communicationTaskExecution.getEntityElementId());
		}
		
		return exsists;
	}
	
	public boolean existsTaskExecution(int entityId, Integer taskEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId, 
			CommunicationExecutionState executionState, boolean onlyCurrentSchedule)
	{
		// Passing null detail ids means only executions without detail ids can match.
		return existsTaskExecution(entityId, taskEntityElementId, linkedEntityId, linkedEntityElementId, null, null, executionState, onlyCurrentSchedule);
	}
	
	/**
	 * Null taskEntityElementId and linkedEntityElementId act as wildcards. Null linkedEntityId,
	 * detailEntityId and detailEntityElementId do not: they match only executions where that value
	 * is also null. For example, linkedEntityId null does not match an execution with linked
	 * entity 5.
	 */
	public boolean existsTaskExecution(int entityId, Integer taskEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId, 
			Integer detailEntityId, Integer detailEntityElementId, CommunicationExecutionState executionState, boolean onlyCurrentSchedule)
	{
		boolean exsists = false;
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exsists))
		{	
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			boolean state = true;
			
			// A null executionState matches any state. A non-null one never matches an execution
			// whose state is null.
			if (executionState != null)
			{
				if ((communicationTaskExecution.getExecuteState() == null) || 
						(!communicationTaskExecution.getExecuteState().equals(executionState)))
				{
					state = false;
				}
			}
			
			//Dokumenty do zablokowania traktujemy jako zrealizowane
			if (communicationTaskExecution.getEntityId() == DocumentEntityId)
			{
			    // A document queued in _documentsIdToBlock counts as Realized even before it is
			    // blocked. The override applies only when Realized is the state asked for.
			    if (executionState != null && executionState.equals(CommunicationExecutionState.Realized)
			    		&& _documentsIdToBlock.contains(communicationTaskExecution.getEntityElementId()))
			    {
			    	state = true;
			    }
			}
			
			exsists = (taskEntityElementId == null || taskEntityElementId.equals(
					communicationTaskExecution.getCommunicationTaskEntityElementId())) && 
					communicationTaskExecution.getEntityId() == entityId && state &&
					((linkedEntityId == null && communicationTaskExecution.getLinkedEntityId() == null) || (linkedEntityId != null && linkedEntityId.equals(communicationTaskExecution.getLinkedEntityId()))) &&
					(linkedEntityElementId == null || linkedEntityElementId.equals(communicationTaskExecution.getLinkedEntityElementId())) &&
					(!onlyCurrentSchedule || communicationTaskExecution.isFromCurrentSchedule()) &&
					((detailEntityId == null && communicationTaskExecution.getDetailEntityId() == null) || (detailEntityId != null && detailEntityId.equals(communicationTaskExecution.getDetailEntityId()))) &&
					((detailEntityElementId == null && communicationTaskExecution.getDetailEntityElementId() == null) ||
					(detailEntityElementId != null && detailEntityElementId.equals(communicationTaskExecution.getDetailEntityElementId())));
		}
		
		return exsists;
	}
	
	public boolean existsTaskExecution(final int entityId, final Integer taskEntityElementId, final Integer linkedEntityId, 
			final Integer linkedEntityElementId, final CommunicationExecutionState executionState)
	{
		return existsTaskExecution(entityId, taskEntityElementId, linkedEntityId, linkedEntityElementId, executionState, false);
	}
	
	public boolean existsTaskExecution(final int entityId, final int entityElementId)
	{
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			exists = (communicationTaskExecution.getEntityId() == entityId &&
					communicationTaskExecution.getEntityElementId() == entityElementId);
		}
		
		return exists;
	}
	
	/**
	 * A null communicationTaskId never matches, because the execution's id must be non-null.
	 */
	public boolean existsTaskExecution(final Integer communicationTaskId)
	{
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			Integer communicationTaskIdFromExecution = communicationTaskExecution.getCommunicationTaskId();
			
			exists = communicationTaskIdFromExecution != null &&
					communicationTaskIdFromExecution.equals(communicationTaskId);
		}
		
		return exists;
	}
	
	/**
	 * Only survey executions, and document executions whose task element is in
	 * availableDocumentsToAudit, are considered. Any other execution is skipped and cannot match.
	 */
	public boolean existsTaskExecutionForAudit(final Integer communicationTaskId, Set<Integer> availableDocumentsToAudit)
	{
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr =
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution = communicationTaskExecutionItr.next();
			
			Integer communicationTaskIdFromExecution = communicationTaskExecution.getCommunicationTaskId();
			
			int entityId = communicationTaskExecution.getEntityId();
			
			if ((entityId == SurveyEntityId) || ((entityId == DocumentEntityId) && 
					(availableDocumentsToAudit.contains(communicationTaskExecution.getCommunicationTaskEntityElementId()))))
			{
				exists = (communicationTaskIdFromExecution != null) && (communicationTaskIdFromExecution.equals(communicationTaskId));
			}
		}
		
		return exists;
	}
	
	/**
	 * Always requires Realized, or a document queued for blocking. Detail ids and schedule are not
	 * compared, so executions at any detail level match. Null task or linked ids act as wildcards.
	 */
	public boolean existsTaskExecutionIgnoringExecutionLevel(final int entityId, Integer taskEntityElementId, Integer linkedEntityId, 
			Integer linkedEntityElementId)
	{
		boolean exsists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = _communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exsists))
		{
			CommunicationTaskExecution communicationTaskExecution = communicationTaskExecutionItr.next();
			
			CommunicationExecutionState communicationExecutionState = communicationTaskExecution.getExecuteState();
			
			boolean state = (communicationExecutionState != null) && 
					(communicationExecutionState.equals(CommunicationExecutionState.Realized));
			
			//Dokumenty do zablokowania traktujemy jako zrealizowane
			if (communicationTaskExecution.getEntityId() == DocumentEntityId)
			{
			    if (_documentsIdToBlock.contains(communicationTaskExecution.getEntityElementId()))
			    {
			    	state = true;
			    }
			}
			
			exsists = (taskEntityElementId == null || taskEntityElementId.equals(
					communicationTaskExecution.getCommunicationTaskEntityElementId())) && 
					communicationTaskExecution.getEntityId() == entityId && state &&
					(linkedEntityId == null || linkedEntityId.equals(communicationTaskExecution.getLinkedEntityId())) &&
					(linkedEntityElementId == null || linkedEntityElementId.equals(communicationTaskExecution.getLinkedEntityElementId()));
		}
		
		return exsists;
	}
	
	/**
	 * Order matters. The status is set to Executed before documents are blocked. Unneeded
	 * executions are removed before the tasks are pruned, and execute states are refreshed just
	 * before persist so that the saved states are current.
	 */
	public void finishAndBlock()
			throws Exception
	{
		// Oznaczenie, że komunikacja jest zakończana
		_isFinishing = true;
		
		// Oznaczenie komunikacji jako wykonanej
		_communication.setStatusWithMarker(StatusMarkerDefinition.Executed);
		
		// Zablokowanie dokumentów
		blockDocuments();
		
		// Usunięcie niepotrzebnych wykonań i ich danych.
		Map<Integer, List<Integer>> executionsToDelete = getExecutionsToDelete();
		
		// The map key is an entity id and the value holds element ids of that entity. Only
		// Document and SurveyDefinition entries are deleted. Entries of other types are left as
		// they are.
		for (Map.Entry<Integer, List<Integer>> item : executionsToDelete.entrySet())
		{
			int entityId = item.getKey();
			
			ActivityExecutionBaseRepository repository = null;
			
			EntityType type = EntityType.getType(entityId);
	        switch(type)
	        {
	            case Document:
	            	repository = (DocumentRepository)RepositoryFactory.getInstance().
	        			getEntityRepository(EntityType.Document.getValue());
	            	break;
	            case SurveyDefinition:
	            	repository = new SurveyRepository(null);
	            	break;
	            default:
	            	break;
	        }
	        
			// For each type, the executions, their attribute values and their linked task
			// executions are deleted with the same id list.
			if (repository != null)
			{
				// Usunięcie wykonań
				repository.deleteCollection(item.getValue());
				// Usunięcie wartości atrybutów
				repository.deleteAttributeValueCollection(entityId, item.getValue());
				// Usunięcie powiązanych zadań z wykonań do usunięcia
				repository.deleteCommunicationTaskExecutionCollection(entityId, item.getValue());
			}
		}
		
		//Usunięcie dokumentów interim
		if (_basicDocumentRepository == null)
		{
			_basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().
					getEntityRepository(EntityType.BasicDocument.getValue());
		}
		
		_basicDocumentRepository.deleteInterimDocumentForCommunication(_communication.getCommunicationId());
		
		// Usunięcie niepotrzebnych zadań dla aspektów (brak wykonań w bieżącej iteracji).
		deleteTaskForAspectsWithoutExeceutionForAdditionalLevel();
		
		//Aktualizacja logu czasu bierzącego 
 		if (getUIIsReview() == 0)
		{
			getCurrentStep().updateTimeLog();
		}

		// Both flags are set before persist, so they are saved with the communication.
		_communication.setCalculateTargets(true);
		_communication.setSplitCommunicationTargets(true);
		
		//Aktualizacja stanów wykonań dla zadań
		updateExecuteStateForTasks();
		
		// If persist throws, _canBeClosed stays false and the communication is still reported as
		// in progress.
		super.persist();
		
		// Ustawienie flagi na true - komunikacja może zostać zamknięta
		_canBeClosed = true;

		//Ustawiamy informację o tym, że aktualnie nie trwa komunikacja.
		CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);

		Logger.logMessage(Logger.LogType.Debug, "CommunicationExecution.finishAndBlock()");
	}
	
	/**
	 * Unlike finishAndBlock, this leaves the status alone and blocks no documents. It also deletes
	 * no executions or interim documents.
	 */
	public void finishWithoutBlocking()
			throws Exception
	{
		// Oznaczenie, że komunikacja jest zakończana
		_isFinishing = true;
		
		// Usunięcie niepotrzebnych zadań dla aspektów (brak wykonań w bieżącej iteracji).
		deleteTaskForAspectsWithoutExeceutionForAdditionalLevel();
		
		//Odświeżenie obowiązkowych niezrealizowanych zadań dla wszystkich kroków
		getMandatoryUnrealizedTask(true, true);
		
		// The mandatory unrealized tasks are refreshed for all steps first, so lacks are removed
		// against the current task set.
		removeLackForAllTasks();
		
		// The current step may be null here, so it is checked before the time log update.
		CommunicationStep currentStep = getCurrentStep();
		
		//Aktualizacja logu czasu bierzącego 
 		if ((getUIIsReview() == 0) && (currentStep != null))
		{
			currentStep.updateTimeLog();
		}
		
		//Aktualizacja stanów wykonań dla zadań
		updateExecuteStateForTasks();
		
		super.persist();
		
		// Ustawienie flagi na true - komunikacja może zostać zamknięta
		_canBeClosed = true;

		//Ustawiamy informację o tym, że aktualnie nie trwa komunikacja.
		CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);

		Logger.logMessage(Logger.LogType.Debug, "CommunicationExecution.finishWithoutBlocking()");
	}
	
}
