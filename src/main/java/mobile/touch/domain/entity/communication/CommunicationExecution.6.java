package mobile.touch.domain.entity.communication;

import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.controls.events.OnRefresh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.OnPersist;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.repository.productscope.ProductScopeRepository;

public class CommunicationExecution extends TouchPersistanceEntityElement
    implements ISignatureSupport, IAddressCollectionSupport
{
	private final static String CloseText;
	private final static String FinishAndBlockText;
    private final static String FillInLaterText;
    private final static String ContinueText;
    private final static String UponText;
    private final static String AbortText;
    private final static String FinishText;
    private final static String UnrealizedTasksText;
    private final static String UnblockedTasksText;
    
    /**
     * Stays null until getMandatoryUnrealizedTask runs. The LinkedHashMap keeps the order in which
     * tasks were added.
     */
    private Map<Pair<Integer, Integer>, List<CommunicationTask>> _mandatoryUnrealizedTask;
    
	private Communication _communication;
	
	private CommunicationExecution _auditedCommunicationExecution;
	
	private Integer _communicationCurrentTypeId;
	
	private final List<CommunicationStep> _communicationStepList = new ArrayList<CommunicationStep>();
	
	private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
	
    /**
     * Any element passed here is cast to Communication, so a different type throws
     * ClassCastException.
     */
    private final OnPersist _onCommunicationPersist = new OnPersist()
    {
       	@Override
       	public void persist(TouchPersistanceEntityElement entityElement) throws Exception
       	{
       		handleCommunicationPersist((Communication)entityElement);
       	}
    };
	
    private OnValueChange _onCommunicationGoalChanged = new OnValueChange() 
   	{
    	@Override
    	public void changed() throws Exception 
    	{
    		setCommunicationGoalChanged(true);
    	}
    };
	
	private OnRefresh _onRefresh;
	
    /**
     * true selects the unrealized-tasks title and list mode 0. false selects the unblocked-tasks
     * title and mode 1.
     */
    private boolean _showUnrealizadTask = true;
    
    private Integer _showKPIAfterCommunicationExecution;
    
    private ProductScopeRepository _productScopeRepository;
	
	public List<CommunicationTaskExecution> getLocalConsumerPromtionExecutions(Integer consumerPromotionTypeId)
    {

        List<CommunicationTaskExecution> tasksList = new ArrayList<CommunicationTaskExecution>();

        for (CommunicationTaskExecution t : this._communicationTaskExecutionList)
        {
            Integer detailEntityId = t.getLinkedEntityId();
            Integer detailEntityElementId = t.getLinkedEntityElementId();

            // Each null check comes before its comparison, so a missing linked entity or element
            // id never takes part in it. Such an execution simply does not match.
            boolean isLocalConsumerPromotion = t.getEntityId() == EntityType.ConsumerPromotion.getValue() && detailEntityId != null
                && detailEntityId == EntityType.ConsumerPromotionType.getValue() && detailEntityElementId != null && detailEntityElementId.equals(consumerPromotionTypeId);

            if (isLocalConsumerPromotion)
            {
                tasksList.add(t);
            }
        }
        return tasksList;
    }
	
	/**
	 * Returns the cached map unless refresh is asked for. The first call always refreshes, because
	 * the map does not exist yet. A refresh clears the map and fills it again, so callers holding
	 * the returned map see it change.
	 */
	public Map<Pair<Integer, Integer>, List<CommunicationTask>> getMandatoryUnrealizedTask(boolean refresh, boolean allSteps) throws Exception
	{
		if(this._mandatoryUnrealizedTask == null)
		{
			this._mandatoryUnrealizedTask = new LinkedHashMap<Pair<Integer,Integer>, List<CommunicationTask>>();
			
			refresh = true;
		}
		
		if(refresh)
		{
			refreshDocumentsIdToBlockCollection();
			
			this._mandatoryUnrealizedTask.clear();
			
			Communication communication = getCommunication();
			
			boolean isReview = communication.isReview();
			
			List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement = new ArrayList<Pair<Integer,Integer>>();
				
			CommunicationStep currentCommunicationStep = getCurrentStep();
			
			boolean currentStepTasksUnrealized = false;
			
			// When the current step is flagged mandatory, only that step is checked first. If it
			// still has unrealized tasks, the other steps are not scanned, so the map holds just
			// the current step's tasks.
			if(allSteps && currentCommunicationStep.isMandatory() == 1)
			{
				getUnrealizedTaskForStep(isReview, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, getCurrentStep());
			
				if(mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.isEmpty() && this._mandatoryUnrealizedTask.isEmpty())
				{
					currentStepTasksUnrealized = false;
				}
				else
				{
					currentStepTasksUnrealized = true;
				}
				
				// The mandatory flag of the current step stays set only while the step still has
				// unrealized tasks. Once they are realized, the flag is cleared.
				currentCommunicationStep.setMandatory(currentStepTasksUnrealized);
			}
			
			// This runs only when the current step had nothing left. The current step is scanned
			// again here, which adds nothing because its earlier scan came back empty.
			if(allSteps && !currentStepTasksUnrealized)
			{
				Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
				
				while(communicationStepIterator.hasNext())
				{
					CommunicationStep communicationStep = communicationStepIterator.next();
					
					getUnrealizedTaskForStep(isReview, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, communicationStep);						
				}
			}
			else if(!allSteps)
			{
				getUnrealizedTaskForStep(isReview, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, getCurrentStep());		
			}
		}
		
		return this._mandatoryUnrealizedTask;
	}
	
	/**
	 * Returns null, not an empty map, when the repository reports no scopes. Each key pairs the
	 * ProductScope entity id with the scope id. The scope id is used as the document definition id
	 * when looking up tasks.
	 */
	public Map<Pair<Integer, Integer>, List<CommunicationTask>> getNotComplaintMandatoryScopeCollection(boolean checkLack) throws Exception
	{
		Map<Pair<Integer, Integer>, List<CommunicationTask>> tasks = null;
		
		if(this._productScopeRepository == null)
		{
			this._productScopeRepository = new ProductScopeRepository(null);
		}
		
		Integer targetCommunicationId = this._communication.getCommunicationId();
		
		Date documentDate = this._communication.getDateInitiated();
		
		List<Integer> productScopeList = this._productScopeRepository.getNotComplaintMandatoryScopeCollection(targetCommunicationId, documentDate);
		
		if(!productScopeList.isEmpty())
		{
			tasks = new HashMap<Pair<Integer,Integer>, List<CommunicationTask>>();
		}
		
		for(Integer productScope : productScopeList)
		{
			Pair<Integer, Integer> pair = new Pair<Integer, Integer>(EntityType.ProductScope.getValue(), productScope);
			
			List<CommunicationTask> taskCollection = getTaskCollectionForDocumentType(productScope, checkLack);
			
			if(taskCollection != null)
			{
				List<CommunicationTask> list = null;
				
				// Skipping this check would replace the list. Appending to the existing one keeps
				// tasks from earlier scopes with the same key.
				if(tasks.containsKey(pair))
				{
					list = tasks.get(pair);
				}
				else
				{
					list = new ArrayList<CommunicationTask>();
					
					tasks.put(pair, list);
				}
				
				list.addAll(taskCollection);
			}
		}
		
		return tasks;
	}	
	
    @Override
    public Integer getObjectEntityElementId()
    {
    	return this._communication.getObjectEntityElementId();
    }
    
    @Override
    public Integer getObjectEntityId()
    {
    	return this._communication.getObjectEntityId();
    }	
	
	public OnValueChange getOnCommunicationGoalChanged()
    {
    	return this._onCommunicationGoalChanged;
    }
	
    public OnPersist getOnCommunicationPersist()
    {
    	return this._onCommunicationPersist;
    }
    
    public OnRefresh getOnRefresh()
    {
    	return this._onRefresh;
    }
    
    public void setOnRefresh(OnRefresh handler)
    {
    	this._onRefresh = handler;
    }
    
    public Integer getPartyRoleTypeId()
    {
    	return this._communication.getPartyRole().getPartyRoleTypeId();
    }
    
    @Override
    public Integer getSignatureClientPartyRoleId()
    {
    	return this._communication.getSignatureClientPartyRoleId();
    }
    
    @Override
    public List<SignatureCollection> getSignatureCollections()
    {
    	return this._communication.getSignatureCollections();
    }
    
    /**
     * The flag is ignored, and the same collections are returned either way.
     */
    @Override
    public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
    {
        return this.getSignatureCollections();
    }
    
    @Override
    public Integer getSignatureEntityElementId()
    {
    	return this._communication.getSignatureEntityElementId();
    }
    
    @Override
    public Integer getSignatureEntityId()
    {
    	return this._communication.getSignatureEntityId();
    }
    
    public int getStepCount()
    {
    	return this._communicationStepList.size();
    }
    
    /**
     * Returns the element from the first step that has it, or null when no step does.
     */
    public CommunicationStepElement getStepElement(Integer communicationStepElementId)
    {
    	CommunicationStepElement stepElement = null;
    	
    	Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
    	
    	while(stepElement == null && communicationStepIterator.hasNext())
    	{
    		CommunicationStep step = communicationStepIterator.next();
    		
    		stepElement = step.getStepElement(communicationStepElementId);
    	}
    	
    	return stepElement;
    }
	
    /**
     * Returns the first step that contains the task, or null.
     */
    public CommunicationStep getStepWithTask(Integer communicationTaskId)
    {
    	CommunicationStep communicationStep = null;
    	
    	Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
    	
    	while(communicationStep == null && communicationStepIterator.hasNext())
    	{
    		CommunicationStep step = communicationStepIterator.next();
    		
    		if(step.existCommunicationTask(communicationTaskId))
    		{
    			communicationStep = step;
    		}
    	}
        
        return communicationStep;
    }
    
    /**
     * Prefers the audited communication's id and falls back to this communication's own id.
     */
    public Integer getTargetPresentationCommunicationId()
    {
    	Integer communicationId = this._communication.getAuditedCommunicationId();

        if(communicationId == null)
        {
        	communicationId = this._communication.getCommunicationId();
        }

        return communicationId;
    }
    
    /**
     * When an audited communication exists, its initiated date is parsed through DateFormatter.
     * Otherwise this communication's date is used as is.
     */
    public Date getTargetPresentationDateInitiated() throws Exception
    {
    	return  
    		this._communication.getAuditedCommunicationId() != null ? 
    			DateFormatter.getInstance().parseDate(this._communication.getAuditedInitiatedDate()) : 
    				this._communication.getDateInitiated();
    }
    
    /**
     * Without an audited communication, the id of the user of the running application is returned.
     */
    public Integer getTargetPresentationUserId()
    {
    	return  
    		this._communication.getAuditedCommunicationId() != null ? 
    			this._communication.getAuditedUserId() : 
    				ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }
    
    /**
     * The first step that returns a non-null collection wins, and later steps are not asked.
     */
    public List<CommunicationTask> getTaskCollectionForDocumentType(Integer documentDefinitionId, boolean checkLack)
    {
    	List<CommunicationTask> tasks = null;
    	
    	Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
    	
    	while(communicationStepIterator.hasNext() && tasks == null)
    	{
    		CommunicationStep communicationStep = communicationStepIterator.next();
    		
    		tasks = communicationStep.getTaskCollectionForDocumentType(documentDefinitionId, this._mandatoryUnrealizedTask);
    	}
		
		// Tasks that already have a lack which is not marked Deleted are removed. An empty result
		// becomes null, so null is the single "nothing found" value.
		if(checkLack && tasks != null)
		{
			ListIterator<CommunicationTask> communicationTaskListIterator = tasks.listIterator();
			
			while(communicationTaskListIterator.hasNext())
			{
				CommunicationTask communicationTask = communicationTaskListIterator.next();
				
				CommunicationLack communicationLack = communicationTask.getCommunicationLack();
				
				boolean hasLack = 
					communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted);

				if(hasLack)
				{
					communicationTaskListIterator.remove();
				}
			}
			
			if(tasks.isEmpty())
			{
				tasks = null;
			}
		}
    	
    	return tasks;
    }
    
    /**
     * Returns the first execution that matches both ids, or null.
     */
    public CommunicationTaskExecution getTaskExecution(int entityId, int entityElementId)
    {
        CommunicationTaskExecution communicationTaskExecution = null;
        
        Iterator<CommunicationTaskExecution> communicationTaskExecutionIterator =
            this._communicationTaskExecutionList.iterator();
        
        while (communicationTaskExecutionIterator.hasNext() && communicationTaskExecution == null)
        {
            CommunicationTaskExecution execution = communicationTaskExecutionIterator.next();
            
            boolean isEqual = execution.getEntityElementId() == entityElementId && execution.getEntityId() == entityId;
            
            if (isEqual)
            {
                communicationTaskExecution = execution;
            }
        }
        
        return communicationTaskExecution;
    }
    
    public List<CommunicationTaskExecution> getTaskExecutions(int entityId,
    		Integer taskEntityElementId,
            CommunicationExecutionState executeState,
            Integer linkedEntityId,
            Integer linkedEntityElementId,
            boolean inCommunicationWorkflow, int communicationStepDefinitionId) throws Exception
    {
        return this.getTaskExecutions(entityId, taskEntityElementId, executeState, linkedEntityId, linkedEntityElementId, null, null, inCommunicationWorkflow, communicationStepDefinitionId);
    }

    /**
     * A null filter usually means "any value". The exceptions are linkedEntityId and
     * detailEntityElementId: when those are null, only executions whose own value is also null
     * match. Through the shorter overload, detailEntityElementId is always null, so only
     * executions without a detail element id are returned.
     */
    public List<CommunicationTaskExecution> getTaskExecutions(
        int entityId,
        Integer taskEntityElementId,
        CommunicationExecutionState executeState,
        Integer linkedEntityId,
        Integer linkedEntityElementId,
        Integer detailEntityId,
        Integer detailEntityElementId,
        Boolean inCommunicationWorkflow,
        int communicationStepDefinitionId) throws Exception
    {
        List<CommunicationTaskExecution> filteredTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
        
        Iterator<CommunicationTaskExecution> communicationTaskExecutionIterator =
            this._communicationTaskExecutionList.iterator();
        
        Integer communicationDefinitionId = this._communication.getCommunicationDefinitionId();
        
        while (communicationTaskExecutionIterator.hasNext())
        {
            CommunicationTaskExecution execution = communicationTaskExecutionIterator.next();
            
            boolean isValid = true;

            boolean isInCommunicationWorkflowEqual =
                inCommunicationWorkflow == null || inCommunicationWorkflow.equals(execution.getInCommunicationWorkflow());
            
            isValid = isValid && isInCommunicationWorkflowEqual;

            boolean isTaskEntityElementIdEqual =
                taskEntityElementId == null || taskEntityElementId.equals(execution.getCommunicationTaskEntityElementId());

            isValid = isValid && isTaskEntityElementIdEqual;

            boolean isEntityIdEqual = execution.getEntityId() == entityId;

            isValid = isValid && isEntityIdEqual;

            boolean isExecuteStateEqual = executeState == null || execution.getExecuteState().equals(executeState);
            
            isValid = isValid && isExecuteStateEqual;

            boolean isLinkedEntityIdEqual =
                (linkedEntityId == null && execution.getLinkedEntityId() == null)
                || (linkedEntityId != null && linkedEntityId.equals(execution.getLinkedEntityId()));
            
            isValid = isValid && isLinkedEntityIdEqual;

            boolean isLinkEntityElementIdEqual =
                linkedEntityElementId == null || linkedEntityElementId.equals(execution.getLinkedEntityElementId());

            isValid = isValid && isLinkEntityElementIdEqual;

            boolean isDetailEntityIdEqual =
            		detailEntityId == null || (detailEntityId != null && detailEntityId.equals(execution.getDetailEntityId()));

            isValid = isValid && isDetailEntityIdEqual;

            boolean isDetailEntityElementIdEqual =
                (detailEntityElementId == null && execution.getDetailEntityElementId() == null)
                || (detailEntityElementId != null && detailEntityElementId.equals(execution.getDetailEntityElementId()));

            isValid = isValid && isDetailEntityElementIdEqual;

            if (isValid)
            {
                // With no state filter, completed executions are dropped. They are kept only if
                // they have linked tasks, an available linked document, or come from the current
                // communication.
                boolean onlyExecutionWithLinkedTask = executeState != null
                    || !execution.getExecuteState().equals(CommunicationExecutionState.Completed)
                    || !execution.getLinkedTaskList().isEmpty()
                    || execution.isAnyAvailableLinkedDocument(this._communication)
                    || execution.isFromCurrentCommunication();

                if (onlyExecutionWithLinkedTask)
                {
                    boolean addToCollection = true;

                    // For tasks without a specific task definition filter, an execution from
                    // another communication is kept only if its task definition is valid for this
                    // communication definition and step.
                    if (entityId == EntityType.Task.getValue() && taskEntityElementId == null)
                    {
                        Integer taskDefinitionId = execution.getCommunicationTaskEntityElementId();
                        
                        addToCollection =
								(execution.isFromCurrentCommunication() || ActionDefinitionCommunicationManager.getInstance()
										.isValid(EntityType.TaskDefinition.getValue(),
												taskDefinitionId,
												communicationDefinitionId,
												communicationStepDefinitionId));
                    }

                    if (addToCollection)
                    {
                        filteredTaskExecutionList.add(execution);
                    }
                }
            }
        }
        
        return filteredTaskExecutionList;
    }
    
    /**
     * A null id returns every execution.
     */
    public List<CommunicationTaskExecution> getTaskExecutions(Integer communicationTaskId)
    {
        List<CommunicationTaskExecution> filteredTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
        
        Iterator<CommunicationTaskExecution> iterator = this._communicationTaskExecutionList.iterator();
        
        while(iterator.hasNext())
        {
        	CommunicationTaskExecution taskExecution = iterator.next();
        	
        	if(communicationTaskId != null && !taskExecution.getCommunicationTaskId().equals(communicationTaskId))
        	{
        		continue;
        	}
        	
        	filteredTaskExecutionList.add(taskExecution);
        }
        
    	return filteredTaskExecutionList;
    }
    
    /**
     * Returns 0 only when not in review, on the last step, and at least one mandatory unrealized
     * task has no lack reason. In every other case closing is allowed.
     */
    public int getUICanCloseLackReason() throws Exception
    {
    	boolean checkLack = this._communication.getIsReview() != 1 && getUIIsLastStep() != 0 && !isAllMandatoryUnrealizedTaskLackReasonFilled();
    	
    	return checkLack ? 0 : 1;
    }
    
    /**
     * The checks run in order. Review mode always gives Close. A step before the last one gives
     * Upon or FillInLater, depending on lack reasons. The last step gives Continue when the
     * signature control is shown, otherwise FinishAndBlock.
     */
    public String getUICloseButtonText() throws Exception
    {
    	String buttonText = FinishAndBlockText;
    	
    	if(this._communication.getIsReview() == 1)
    	{
    		buttonText = CloseText;
    	}
    	else if(getUIIsLastStep() == 0)
    	{
    		if(isAllMandatoryUnrealizedTaskLackReasonFilled())
    		{
    			buttonText = UponText;
    		}
    		else
    		{
    			buttonText = FillInLaterText;
    		}
    	}
    	else
    	{
    		Integer showSignature = this._communication.getUIShowSignatureControl();
    		
    		if(showSignature != null && showSignature == 1)
    		{
    			buttonText = ContinueText;
    		} 
    	}
    	
    	return buttonText;
    }

    public Integer getUICommunicationCurrentTypeId()
    {
        return this._communicationCurrentTypeId;
    }
    
    public void setUICommunicationCurrentTypeId(Integer communicationCurrentTypeId)
    {
        this._communicationCurrentTypeId = communicationCurrentTypeId;
    }
    
    /**
     * The title uses the position counted from 1, e.g. index 0 gives "1. " followed by the step
     * name. Without a current step or name, only the number and ". " remain.
     */
    public String getUICurrentStepTitle()
    {
    	StringBuilder title = new StringBuilder();
		
		int currentStepIndex = getCurrentStepIndex() + 1;
		
		title.append(currentStepIndex);
		
		title.append(". ");

		CommunicationStep currentStep = getCurrentStep();
		
		String stepName = 
			currentStep == null ? null : currentStep.getCommunicationStepDefinition().getName();
		
		if(stepName != null)
		{
			title.append(stepName);
		}		
		
		return title.toString();
    }
    
    public String getUIFinishButtonText()
    {
        return this.getUIIsLastStep() == 1 ? FinishText : AbortText;
    }
    
    /**
     * Returns 1 only when the current type id is 1 and the audited execution has more than one
     * step.
     */
    public int getUIHasManyAuditionSteps()
    {
    	boolean hasManyAuditionSteps =
				this._auditedCommunicationExecution != null && this._communicationCurrentTypeId != null &&
				this._communicationCurrentTypeId.equals(1) &&
				this._auditedCommunicationExecution.getCommunicationStepList().size() > 1;
    	 
    	return hasManyAuditionSteps ? 1 : 0;
    }
    
    public int getUIHasManySteps()
    {
    	boolean hasManySteps = this._communicationStepList.size() > 1;
    	 
    	return hasManySteps ? 1 : 0;
    }

    public int getUIIsEdit() throws Exception
    {
    	return this._communication.getIsReview() == 0 ? 1 : 0;
    }
    
    public int getUIIsLastStep()
    {
    	boolean isLastStep = getCurrentStepIndex() == this._communicationStepList.size() - 1;
    	
    	return isLastStep ? 1 : 0;
    }
    
    public int getUIIsReview() throws Exception
    {
    	boolean isReviewMode = this._communication.getIsReview() == 1;
    	
    	return isReviewMode ? 1 : 0;
    }
    
    public int getUIListWithNotBlockedTasksMode()
    {
        return this._showUnrealizadTask ? 0 : 1;
    }
    
    public boolean getUINextStepEnabled()
    {
        return this.getCurrentStepIndex() < this._communicationStepList.size() - 1;
    }
    
    public boolean getUIPreviousStepEnabled()
    {
        return this.getCurrentStepIndex() > 0;
    }
    
    /**
     * Wyznaczenie wartości kontrolki na listę adresów.
     * @return
     *     Flaga widoczności.
     */
    @Override
    public Integer getUIShowAddressCollectionControl()
    {
    	return null;
    }
    
    public int getUIShowAuditStandardSwitch()
    {
    	boolean showAuditStandardSwitch = 
			this._communication.getAuditedCommunicationId() != null && this.getCurrentStep() != null &&
			this._auditedCommunicationExecution != null && this._auditedCommunicationExecution.getCurrentStep() != null;
    	
    	return showAuditStandardSwitch ? 1 : 0;
    }
    
    /**
     * The summary is shown when the KPI summary is, or else when visit targets are.
     */
    public boolean getUIShowCommunicationSummary() throws Exception
    {
    	boolean showCommunicationSummary = this.getUIShowKPISummary();
    	
    	if(!showCommunicationSummary)
    	{
    		showCommunicationSummary = this._communication.getUIShowVisitTargets();
    	}
    	
    	return showCommunicationSummary;
    }
    
    /**
     * With no current step, the mode stays 1 and the button is shown. When the current type id is
     * 1 and an audited execution exists, its step decides instead of this one.
     */
    public boolean getUIShowFilterButton()
    {
    	int presentationModeId = 1;
    	
    	CommunicationStep currentStep = this._communicationCurrentTypeId != null &&
    		this._communicationCurrentTypeId.equals(1) && this._auditedCommunicationExecution != null ?
    			this._auditedCommunicationExecution.getCurrentStep() : this.getCurrentStep();
    	
    	if(currentStep != null)
    	{
    		CommunicationStepDefinition communicationStepDefinition = currentStep.getCommunicationStepDefinition();
    		
    		presentationModeId = communicationStepDefinition.getPresentationModeId();
    	}
    	
    	return presentationModeId == 1;
    }  
    
    /**
     * The parameter is looked up once and cached as 0 or 1. Later calls skip the lookup, but
     * existProductScopeToShow is still checked on every call while the cached value is 1.
     */
    public boolean getUIShowKPISummary() throws Exception
    {
    	boolean showKPISummary = false;
    	
    	if(this._showKPIAfterCommunicationExecution == null)
    	{
            AppParameterValueManager manager = AppParameterValueManager.getInstance();

            IAppParameterValue value = manager.getAppParameterValue(Integer.valueOf(124),this._communication.getCommunicationDefinitionId(), this._communication.getCustomerPartyRoleId());

            if (value != null && value.hasValue())
            {
                showKPISummary = value.getValueAsInt() == 1;
            }
            
            this._showKPIAfterCommunicationExecution = showKPISummary ? 1 : 0;
    	}
    	else
    	{
    		showKPISummary = this._showKPIAfterCommunicationExecution == 1;
    	}
    	
    	if(showKPISummary)
    	{
    		showKPISummary = this.existProductScopeToShow();
    	}
		
		return showKPISummary;
    }
    
    /**
     * Requires a current step, because isMandatory is called on it without a null check.
     */
    public boolean getUIShowLackControl() throws Exception
    {
    	int currentStepIsMandatory = this.getCurrentStep().isMandatory();
    	
    	return !this.isAllMandatoryUnrealizedTaskLackReasonFilled() && currentStepIsMandatory == 1 &&
    		this.getUIIsReview() == 0;
    }
    
    @Override
    public Integer getUIShowSignatureControl()
    {
        return this._communication.getUIShowSignatureControl();
    }
    
    @Override
    public String getUISignatureControlTitle()
    {
    	return this._communication.getUISignatureControlTitle();
    }
    
    public String getUIUnrealizedTitle()
    {
		return  this._showUnrealizadTask ? UnrealizedTasksText : UnblockedTasksText;    	
    }
}
