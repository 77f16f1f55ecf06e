package mobile.touch.service;

import android.annotation.SuppressLint;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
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
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;

/**
 * Communication step element service. Creates step elements and tasks for document types,
 * consumer promotions and offer presentations.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
    private static final Entity ConsumerPromotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();

    private static final int DocumentDefinitionEntityId = EntityType.DocumentDefinition.getValue();
	
	/**
	 * Translated once at class initialization; used when a promotion type has no local name of its
	 * own.
	 */
	private static final String LocalPromotionTaskName = Dictionary.getInstance().translate("d74caca1-dfe5-4888-ae18-88123fc4934b", "Kontrakt lokalny", ContextType.UserMessage);
	
	private final CommunicationExecution _communicationExecution;

	private final CommunicationStep _step;
	
	/**
	 * Must be assigned before the addNew methods run, which iterate it without a null check.
	 */
	private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;
	
	/**
	 * Document definition repository.
	 */
	private DocumentDefinitionRepository _documentDefinitionRepository;

	/**
	 * Communication task definition info repository.
	 */
	private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;
	
	/**
	 * Consumer promotion type repository.
	 */
	private ConsumerPromotionTypeRepository _promotionTypeRepository;
	
	/**
	 * Offer presentation type ids and catalog ids that are excluded from generic and type-bound
	 * elements.
	 */
	private List<Integer> _independentOfferPresentationIdCollection;
	private List<Integer> _independentOfferPresentationCatalogIdCollection;
	
	/**
	 * Create step element for document type without creating task.
	 *
	 * @param communicationStep Instance of communication step.
	 * @param documentTaskExecution Instance of document task execution.
	 */
	protected void createStepElementForDocumentTypeWithoutTask(CommunicationStep communicationStep, CommunicationTaskExecution documentTaskExecution) throws Exception
	{
		// Read before any element is added, so the new element takes the next free slot.
		int nextSequence = communicationStep.getNextElementSequnce();		
		
		// Created on first use and then reused.
		if (this._documentDefinitionRepository == null)
			this._documentDefinitionRepository = new DocumentDefinitionRepository(null);

		CommunicationStepElement stepElement;
		CommunicationStepElementDefinition stepElementDefinition;
		Integer documentDefinitionId = documentTaskExecution.getCommunicationTaskEntityElementId();
        String stepElementName = this._documentDefinitionRepository.getDocumentDefinitionName(documentDefinitionId);
		Integer linkedEntityId = documentTaskExecution.getLinkedEntityId();
		Integer linkedEntityElementId = documentTaskExecution.getLinkedEntityElementId();
		CommunicationTaskDefinitionInfo documentTaskInfo = null;
		CommunicationTaskExecution consumerPromotionTaskExecution = null;
		
		// The null check must come first, because comparing the Integer with an int unboxes it and
		// would throw on null. A document linked to a consumer promotion reuses the promotion's
		// existing step element instead of creating one.
		if (linkedEntityId != null && linkedEntityId == EntityType.ConsumerPromotion.getValue())
		{
			consumerPromotionTaskExecution = this._communicationExecution.getTaskExecution(linkedEntityId, linkedEntityElementId);
			if (consumerPromotionTaskExecution != null)
			{
				Integer consumerPromotionDefinitionId = consumerPromotionTaskExecution.getCommunicationTaskEntityElementId();
				// A promotion execution without a definition id is matched through its type id
				// instead.
				if (consumerPromotionDefinitionId == null)
				{
					Integer consumerPromotionTypeId = consumerPromotionTaskExecution.getLinkedEntityElementId();
					stepElement = this.findCommunicationStepElementForConsumerPromotionType(communicationStep, consumerPromotionTypeId);
					stepElementDefinition = stepElement == null ? null : stepElement.getCommunicationStepElementDefinition();
				}
				else
				{
					stepElement = this.findCommunicationStepElementForConsumerPromotionDefinition(communicationStep, consumerPromotionDefinitionId); 
					stepElementDefinition = stepElement == null ? null : stepElement.getCommunicationStepElementDefinition();
				}								
				
			}
			else
			{
				stepElement = null;
				stepElementDefinition = null;
			}
		}
		else
		{
			stepElementDefinition = this.findCommunicationStepElementDefinitionForDocumentType(documentDefinitionId);
			documentTaskInfo = this.getCommunicationTaskDefinitionInfo(DocumentDefinitionEntityId, documentDefinitionId, null, null);
			// Missing task info means multiple executions are allowed.
			boolean allowOnlyOneExecution = documentTaskInfo != null && !documentTaskInfo.isAllowMultipleExecutionInCommunication();					
			
			stepElement = new CommunicationStepElement(
					null,
					stepElementDefinition,
					communicationStep.getCommunicationStepId(),
					1,
					nextSequence,
					stepElementName,
					DocumentDefinitionEntityId,
					allowOnlyOneExecution,
					true, 
					false,
					documentTaskExecution.getEntityId(),
					stepElementDefinition == null || allowOnlyOneExecution,
					null);
			// Without a definition the element carries the document definition id directly.
			if (stepElementDefinition == null)
				stepElement.setEntityElementId(documentDefinitionId);
			communicationStep.addElement(nextSequence, stepElement);
		}						
		
		if (consumerPromotionTaskExecution != null)
		{
			Iterator<CommunicationTaskDefinitionInfo> documentDefinitionInfoIterator = consumerPromotionTaskExecution.getLinkedDocumentTaskInfoCollection().iterator();
			// Stops at the first document info of the promotion matching this document definition.
			// That info takes precedence over the generic lookup below.
			while (documentTaskInfo == null && documentDefinitionInfoIterator.hasNext())
			{
				CommunicationTaskDefinitionInfo documentDefinitionInfo = documentDefinitionInfoIterator.next();
				if (documentDefinitionInfo.getEntityId() == DocumentDefinitionEntityId && documentDefinitionInfo.getEntityElementId().equals(documentTaskExecution.getCommunicationTaskEntityElementId()))
					documentTaskInfo = documentDefinitionInfo;
			}
		}
		// Fallback when the promotion had no matching linked document info.
		if (documentTaskInfo == null)
			documentTaskInfo = this.getCommunicationTaskDefinitionInfo(DocumentDefinitionEntityId, documentDefinitionId, null, null);
		
		CommunicationTask communicationTask = new CommunicationTask(
				documentTaskExecution.getCommunicationTaskId(),
				stepElement.getCommunicationStepElementId(),
				stepElementDefinition == null ? -1 : stepElementDefinition.getCommunicationStepElementDefinitionId(),
				1,
				documentDefinitionId,
				0,
				false,
				null,
				documentTaskInfo.getIconId(),
				null,
				documentTaskExecution.getDetailEntityId(),
				documentTaskExecution.getDetailEntityElementId(),
				documentTaskInfo,
				null,
				null);
		communicationTask.setLinkedEntityId(linkedEntityId);
		communicationTask.setLinkedEntityElementId(linkedEntityElementId);
		// The task is marked New rather than left in a default state.
		communicationTask.setState(EntityState.New);
		
		// The task is registered on the promotion execution as well as on the step element.
		if (consumerPromotionTaskExecution != null)
			consumerPromotionTaskExecution.addTask(communicationTask);
		stepElement.addTask(communicationTask);		
	}
	
	/**
	 * Returns the type's local promotion name, or the translated default when none exists.
	 */
	protected String getLocalPromotionTaskName(Integer consumerPromotionTypeId) throws Exception
	{
		if (this._promotionTypeRepository == null)
			this._promotionTypeRepository = new ConsumerPromotionTypeRepository();
		
		String localPromotionName = this._promotionTypeRepository.getLocalPromotionName(consumerPromotionTypeId);
		return localPromotionName == null ? LocalPromotionTaskName : localPromotionName;
	}
	
	/**
	 * Only a change in goal validity alters the task state. Valid to invalid deletes the task
	 * unless it already has an execution, and invalid to valid restores it to Unchanged. With null
	 * info the task is untouched and false is returned.
	 */
	protected boolean refreshExecutionAvailability(CommunicationTask communicationTask, CommunicationTaskDefinitionInfo taskDefinitionInfo) throws Exception
	{
		boolean isExecutionAvailable = false;
		if (taskDefinitionInfo != null)
		{
			boolean wasGoalValid = taskDefinitionInfo.wasGoalValid();
			boolean isGoalValid = taskDefinitionInfo.isGoalValid();
			if (wasGoalValid && !isGoalValid)
			{
				// Task whose goal became invalid is dropped unless it was already executed
				if (!this.hasExecution(communicationTask, taskDefinitionInfo, false))
					communicationTask.setState(EntityState.Deleted);
			}
			else if (!wasGoalValid && isGoalValid)
			{
				// A task whose goal became valid again returns to Unchanged, reversing an earlier
				// deletion.
				communicationTask.setState(EntityState.Unchanged);
			}
			// Availability follows the task info regardless of any state change above.
			communicationTask.setExecutionAvailable(taskDefinitionInfo.isRealizationAvailable());
			isExecutionAvailable = taskDefinitionInfo.isRealizationAvailable();
		}
		return isExecutionAvailable;
	}
	
	/**
	 * Creates consumer promotion tasks from the available definitions. Only entries of
	 * ConsumerPromotionDefinition with a master element id count, and a null
	 * consumerPromotionTypeId matches every type. The returned list holds only tasks created by
	 * this call.
	 */
	private List<CommunicationTask> addNewConsumerPromotionTaskList(Integer consumerPromotionTypeId, Integer mandatoryRuleSetId, CommunicationExecution execution, CommunicationStepElement stepElement, Integer communicationStepElementDefinitionId, Boolean isMandatory) throws Exception
	{
		Integer stepElementDetailEntityId = EntityType.ConsumerPromotionDefinition.getValue();
		List<CommunicationTask> taskList = new ArrayList<>();
		Integer communicationStepElementId = stepElement.getCommunicationStepElementId();
		
		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> definitionEntry : this._availableActivityDefinition.entrySet())
		{
			CommunicationTaskDefinitionInfoIdentity identity = definitionEntry.getKey();
			// A null consumerPromotionTypeId accepts every promotion type.
			boolean isConsumerPromotion = identity.getEntityId().equals(stepElementDetailEntityId) && identity.getMasterEntityElementId() != null && (consumerPromotionTypeId == null || identity.getMasterEntityElementId().equals(consumerPromotionTypeId));
			if (isConsumerPromotion)
			{
				CommunicationTaskDefinitionInfo activityDefinition = definitionEntry.getValue();
				Integer consumerPromotionDefinitionId = identity.getEntityElementId();
				List<CommunicationTaskExecution> consumerPromotionList = execution.getTaskExecutions(EntityType.ConsumerPromotion.getValue(), consumerPromotionDefinitionId, null, null, null, false, this._step.getCommunicationStepDefinitionId());
				boolean hasConsumerPromotionTaskRealization = this.hasConsumerPromotionTaskRealization(null, activityDefinition.getEntityElementId(), activityDefinition.isGoalValid(), null);
				boolean isAvailable = activityDefinition.isRealizationAvailable() || hasConsumerPromotionTaskRealization;
				
				Pair<ConsumerPromotion, CommunicationTaskExecution> automaticPromotionRealizationInfo = null;
				Communication communication = execution.getCommunication();
				boolean isReview = communication.isReview();
				// An automatic promotion execution is only attempted outside review, when no
				// promotion exists for the definition, realization is available and none has been
				// recorded yet.
				if (!isReview && consumerPromotionList.isEmpty() && activityDefinition.isRealizationAvailable() && !hasConsumerPromotionTaskRealization)
				{
					automaticPromotionRealizationInfo = this.createAutomaticPromotionExecutionIfNeeded(execution, consumerPromotionDefinitionId, 4, consumerPromotionList);
					if (!isAvailable)
						isAvailable = automaticPromotionRealizationInfo != null;
				}
				
				// Only one promotion task per type and definition in this element.
				if (isAvailable && !stepElement.existCommunicationTask(4, identity.getMasterEntityElementId(), stepElementDetailEntityId, consumerPromotionDefinitionId))
				{
					String taskName = activityDefinition.getName();
					Integer iconId = activityDefinition.getIconId();
					// The caller's isMandatory is kept only when a mandatory rule set id is given.
					// Otherwise it is evaluated from the definition's required rule set, with the
					// communication and the definition's start and end dates as context.
					if (mandatoryRuleSetId == null)
					{
						EntityData context = new EntityData();
						context.addEntityElement(communication.getEntity(), communication);
						EntityField dateStartEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "StartDate");
						context.setValue(dateStartEntityField, activityDefinition.getStartDate());
						EntityField dateEndEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "EndDate");
						context.setValue(dateEndEntityField, activityDefinition.getEndDate());
						isMandatory = this._communicationTaskDefinitionInfoRepository.getRuleSetValue(context, activityDefinition.getRequiredRuleSetId(), false, false);
					}
					
					// The promotion task itself uses this narrower flag, while its survey and
					// document tasks get isMandatory.
					boolean isRequired = isMandatory;
					if (isRequired)
						isRequired = this.checkRequirement(execution, communication.getCustomerPartyRoleId(), activityDefinition, consumerPromotionDefinitionId);
					
					// Both creators are always called, independent of each other's result, unlike
					// a short-circuiting condition.
					boolean hasSurveys = this.createSurveyTaskForConsumerPromotion(identity.getMasterEntityElementId(), execution, stepElement, communicationStepElementDefinitionId, isMandatory, activityDefinition, consumerPromotionList, true);
					boolean hasDocuments = this.createDocumentTaskForConsumerPromotion(identity.getMasterEntityElementId(), execution, stepElement, communicationStepElementDefinitionId, isMandatory, consumerPromotionList, true);
					// With no survey, no document and no open realization the promotion task is
					// skipped.
					if (!hasSurveys && !hasDocuments && !stepElement.existOpenRealization(consumerPromotionList, activityDefinition.isRealizationAvailable()))
					{
						continue;
					}
					
					CommunicationTask communicationTask = new CommunicationTask(
							null,
							communicationStepElementId,
							communicationStepElementDefinitionId,
							4,
							identity.getMasterEntityElementId(),
							0,
							isRequired,
							null,
							iconId,
							taskName,
							stepElementDetailEntityId,
							consumerPromotionDefinitionId,
							activityDefinition,
							null,
							null);
					communicationTask.setExecutionAvailable(activityDefinition.isRealizationAvailable());
					taskList.add(communicationTask);
					stepElement.addTask(communicationTask);
					
					// The automatic promotion and its execution get the task id only after the
					// task is built, since the task is constructed with a null id.
					if (automaticPromotionRealizationInfo != null)
					{
						Integer communicationTaskId = communicationTask.getCommunicationTaskId();
						ConsumerPromotion promotion = automaticPromotionRealizationInfo.first;
						CommunicationTaskExecution promotionTaskExecution = automaticPromotionRealizationInfo.second;
						promotion.setCommunicationTaskId(communicationTaskId);
						promotion.tmpPersist();
						promotionTaskExecution.setCommunicationTaskId(communicationTaskId);
					}
				}
			}
		}
		return taskList;
	}
	
	/**
	 * Creates one task per execution level row, and only for mandatory step elements. The row
	 * collection is loaded lazily and cached on the task info only when it has rows.
	 */
	private void addNewDocument(Communication communication, CommunicationStepElement stepElement, CommunicationTaskDefinitionInfo documentTaskInfo) throws Exception
	{
		Integer iconId = documentTaskInfo.getIconId();
		boolean isMandatory = stepElement.isMandatory();		
		Integer communicationContentTypeId = stepElement.getCommunicationContentTypeId();
		Integer stepElementEntityElementId = documentTaskInfo.getEntityElementId();		
		boolean executionLevelChecked = true;
		
		IDataSource executionLevelElementCollection = documentTaskInfo.getExecutionLevelElementCollection();

		if (isMandatory && executionLevelElementCollection == null && documentTaskInfo.getExecutionLevelElementId() != null)
		{
			Integer executionLevelId = documentTaskInfo.getExecutionLevelId();
			DataSource availableAttachments = this.createDataSourceForExecutionLevelElement(stepElementEntityElementId, communication, DocumentDefinitionEntityId, documentTaskInfo, executionLevelId);
			// An empty or missing result stops the method without adding tasks.
			executionLevelChecked = availableAttachments != null && availableAttachments.getCount() > 0;					
			if (executionLevelChecked)
			{
				documentTaskInfo.setExecutionLevelElementCollection(availableAttachments);
				executionLevelElementCollection = availableAttachments;
			}
		}
		
		if (executionLevelChecked && executionLevelElementCollection != null && isMandatory)
		{
			DataRowCollection dataRowCollection = executionLevelElementCollection.getDataRowCollection();
			Iterator<DataRow> dataRowIterator = dataRowCollection.fullIterator();
			int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");					
			int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
			int nameColumnIndex = dataRowCollection.getColumnIndex("Name");
			
			while (dataRowIterator.hasNext())
			{
				DataRow dataRow = dataRowIterator.next();

				Integer concernEntityId = dataRow.getValueAsInt(concernEntityIdColumnIndex);
				Integer concernEntityElementId = dataRow.getValueAsInt(concernEntityElementIdColumnIndex);

				// Skips rows that already have a task for the same content type, document
				// definition and concern entity, so repeated calls do not duplicate tasks.
				if (stepElement.existCommunicationTask(communicationContentTypeId.intValue(), stepElementEntityElementId, concernEntityId, concernEntityElementId))
				{
					continue;
				}				
				String documentName = dataRow.getValueAsString(nameColumnIndex);				
				CommunicationTask communicationTask = new CommunicationTask(
						null,
						stepElement.getCommunicationStepElementId(),
						stepElement.getCommunicationStepElementDefinitionId(),
						communicationContentTypeId,
						stepElementEntityElementId,
						0,
						true,
						null,
						iconId,
						documentName,
						concernEntityId,
						concernEntityElementId,
						documentTaskInfo,
						null,
						null);
				stepElement.addTask(communicationTask);							
			}

			return;
		}
	}
	
	/**
	 * Builds offer presentation tasks. An entry qualifies only when its realization is available
	 * and one of three cases holds. First, a plain element with no definition takes presentations
	 * whose type and catalog are not independent. Second, a catalog element (type 10) takes
	 * presentations of its own catalog whose type is not independent. Third, an element bound to
	 * one definition takes that type only, unless its catalog is independent.
	 * offerPresentationDefinitionCatalogId must not be null when the type is 10.
	 */
	private void  addNewOfferPresentation(Communication ruleSetContext, CommunicationStepElement communicationStepElement, int offerPresentationTaskTypeId, Integer offerPresentationDefinitionCatalogId) throws Exception
	{
		Integer communicationStepDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getCommunicationStepDefinitionId();
		Integer offerPresDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getEntityElementId();
		// Content type 10 marks an offer presentation catalog element
		boolean isOfferPresentationDefined = offerPresentationTaskTypeId == 10;

		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> definitionEntry : this._availableActivityDefinition.entrySet())
		{
			CommunicationTaskDefinitionInfoIdentity indentity = definitionEntry.getKey();
			if (indentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()))
			{
				CommunicationTaskDefinitionInfo taskDefinitionInfo = definitionEntry.getValue();
				boolean goalValid = taskDefinitionInfo.isRealizationAvailable();
				if (goalValid)
				{
					Integer offerPresentationDefinitionId = indentity.getEntityElementId();
					// Called before the independent id lists below are read.
					this.findIndependentOfferPresentation(communicationStepDefinitionId);
					this.findIndependentOfferPresentationCatalogs(communicationStepDefinitionId);
						
					Integer offerPresentationTypeId = taskDefinitionInfo.getMasterEntityElementId();
					Integer currentOfferPresentationDefinitionCatalogId = taskDefinitionInfo.getOfferPresentationCatalogId();
					goalValid = 
						!isOfferPresentationDefined && offerPresDefinitionId == null && (currentOfferPresentationDefinitionCatalogId == null || !this._independentOfferPresentationCatalogIdCollection.contains(currentOfferPresentationDefinitionCatalogId)) && !this._independentOfferPresentationIdCollection.contains(offerPresentationTypeId)
						|| 
						isOfferPresentationDefined && offerPresentationDefinitionCatalogId.equals(currentOfferPresentationDefinitionCatalogId) && !this._independentOfferPresentationIdCollection.contains(offerPresentationTypeId)
						||
						!isOfferPresentationDefined && offerPresDefinitionId != null && offerPresDefinitionId.equals(offerPresentationTypeId) && (currentOfferPresentationDefinitionCatalogId == null || !this._independentOfferPresentationCatalogIdCollection.contains(currentOfferPresentationDefinitionCatalogId)); 

					// At most one task per task type and presentation definition in this element.
					if (goalValid && !communicationStepElement.existCommunicationTask(offerPresentationTaskTypeId, offerPresentationDefinitionId))
					{
						String taskName = taskDefinitionInfo.getName();
						Integer iconId = taskDefinitionInfo.getIconId();
						boolean communicationStepElementDefinitionMandatory = communicationStepElement.isMandatory();						
						CommunicationTask communicationTask = new CommunicationTask(
								null, 
								communicationStepElement.getCommunicationStepElementId(),
								communicationStepElement.getCommunicationStepElementDefinitionId(),
								offerPresentationTaskTypeId,
								indentity.getEntityElementId(),
								0, 
								communicationStepElementDefinitionMandatory,
								null,
								iconId,
								taskName,
								null, 
								null, 
								taskDefinitionInfo, 
								null,
								null); 
						OfferPresentation offerPresentation = new OfferPresentation();											
						Date now = new Date();					
						offerPresentation.setCreateDate(now);
						offerPresentation.setOfferPresentationDefinitionId(offerPresentationDefinitionId);
						offerPresentation.setCommunicationId(this._communicationExecution.getCommunicationId());						
						offerPresentation.setCreatorPartyRoleId(ApplicationContext.getInstance().getApplicationInfo().getUserId());
						offerPresentation.setClientPartyRoleId(this._communicationExecution.getCommunicationCustomerPartyRoleId());
						// The presentation's mandatory flag mirrors the step element.
						offerPresentation.setIsMandatory(communicationStepElementDefinitionMandatory);
						OfferPresentationResultMode offerPresentationResultMode = offerPresentation.getOfferPresentationDefinition().getOfferPresentationType().getOfferPresentationResultMode();
						// Result mode None leaves compliance null; other modes start as not
						// compliant.
						offerPresentation.setIsCompliant(offerPresentationResultMode.equals(OfferPresentationResultMode.None) ? null : Boolean.valueOf(false));
						
						communicationTask.setLinkedObject(offerPresentation);
						setupCustomerMessageAspectMandatory(communicationTask);
						communicationStepElement.addTask(communicationTask);
					}
				}
			}
		}					
	}
}
