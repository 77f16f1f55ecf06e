package mobile.touch.domain.entity.communication;

import android.util.Pair;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.task.MethodOfCalculationDutyTasksCRMCommunication;
import mobile.touch.repository.communication.CommunicationLackListRepository;

public class CommunicationExecution extends TouchPersistanceEntityElement implements
	ISignatureSupport, IAddressCollectionSupport
{
	private static final int DocumentEntityId;
	private static final int SurveyEntityId;
	private static final String CommunicationGoalLackReasonText;
	
	private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
    private final List<Integer> _documentsIdToBlock = new ArrayList<Integer>();
	
	private Communication _communication;
	private final List<CommunicationStep> _communicationStepList = new ArrayList<CommunicationStep>();
	private List<CommunicationStep> _auditStepList;
	private boolean _canReject = true;

    private CommunicationLack _communicationLack;

	private Map<Pair<Integer, Integer>, List<CommunicationTask>> _mandatoryUnrealizedTask;

	/**
	 * Mapa identyfikujaca wykonania do usuniecia. Klucz to @see EntityType a wartoscia id z bazy.
	 */
	private Map<Integer, List<Integer>> getExecutionsToDelete() throws Exception {
		   Map<Integer, List<Integer>> executionsToDelete = new HashMap<Integer, List<Integer>>();

		   for (CommunicationStep step : _communicationStepList) {
               int communicationStepDefinitionId = step.getCommunicationStepDefinitionId();
               for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
                   for (CommunicationTask task : stepElement.getCommunicationTaskList()){
                       List<CommunicationTaskExecution> taskExecutions;
                       // For a consumer promotion type element whose task has content type 1 or 3
                       // and a linked element, executions are looked up under DocumentEntityId
                       // (type 1) or SurveyEntityId (type 3) instead of the step element entity.
                       if (stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && (task.getCommunicationContentTypeId() == 3 || task.getCommunicationContentTypeId() == 1)
                               && task.getLinkedEntityElementId() != null){
                           taskExecutions = getTaskExecutions(task.getCommunicationContentTypeId() == 1 ? DocumentEntityId : SurveyEntityId, task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), false, communicationStepDefinitionId);
                       }else {
                           taskExecutions = getTaskExecutions(stepElement.getStepElementEntityId(), task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), false, communicationStepDefinitionId);
                       }

                       for (CommunicationTaskExecution taskExecution : taskExecutions) {
                           int taskExecutionId = taskExecution.getEntityElementId();
                           int taskExecutionEntityId = taskExecution.getEntityId();

                           //pomijamy zablokowane dokumenty
                           if (taskExecutionEntityId == DocumentEntityId && _documentsIdToBlock.contains(taskExecutionId)) {
                               continue;
                           }

                           List<Integer> executionIds = executionsToDelete.get(taskExecutionEntityId);
                           if (executionIds == null){
                               executionIds = new ArrayList<Integer>();
                               executionsToDelete.put(taskExecutionEntityId, executionIds);
                           }
                           executionIds.add(taskExecutionId);
                       }
                   }
               }
		   }

           // Audit steps are optional; with a null list only the main steps contribute.
           if (_auditStepList != null) {
               for (CommunicationStep step : _auditStepList) {
                   int communicationStepDefinitionId = step.getCommunicationStepDefinitionId();
                   for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
                       for (CommunicationTask task : stepElement.getCommunicationTaskList()){
                           List<CommunicationTaskExecution> taskExecutions;
                           if (stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && (task.getCommunicationContentTypeId() == 3 || task.getCommunicationContentTypeId() == 1)
                                   && task.getLinkedEntityElementId() != null){
                               // In audit steps this branch always queries SurveyEntityId, even
                               // for content type 1, and unlike the main-step branch it passes the
                               // detail ids.
                               taskExecutions = getAuditTaskExecutions(SurveyEntityId, task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), communicationStepDefinitionId);
                           }else {
                               taskExecutions = getAuditTaskExecutions(stepElement.getStepElementEntityId(), task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), communicationStepDefinitionId);
                           }

                           for (CommunicationTaskExecution taskExecution : taskExecutions) {
                               int taskExecutionId = taskExecution.getEntityElementId();
                               int taskExecutionEntityId = taskExecution.getEntityId();

                               List<Integer> executionIds = executionsToDelete.get(taskExecutionEntityId);
                               if (executionIds == null){
                                   executionIds = new ArrayList<Integer>();
                                   executionsToDelete.put(taskExecutionEntityId, executionIds);
                               }
                               executionIds.add(taskExecutionId);
                           }
                       }
                   }
               }
           }
		   return executionsToDelete;
	}

    /**
     * Collects mandatory tasks of the step that are not realized, plus those carrying a lack in
     * review mode, into _mandatoryUnrealizedTask, which must already be created. The pair list is
     * shared between calls so that a task definition with mandatory mode 2 is checked only once.
     */
    private void getUnrealizedTaskForStep(boolean isReview, List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, CommunicationStep step) {
		for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
			Integer contentTypeId = stepElement.getContentTypeEntityId();

			// Elements with communication content type 9 are never checked.
			if(stepElement.getCommunicationContentTypeId() != 9){
				for (CommunicationTask task : stepElement.getCommunicationTaskList()) {

					CommunicationLack communicationLack = task.getCommunicationLack();
					// A registered lack counts only in review mode and only if it is not deleted
					// and not of lack type 4.
					boolean taskHasLackRegister = isReview && communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted) && communicationLack.getCommunicationLackTypeId() != 4;

                    if (!task.getState().equals(EntityState.Deleted) && task.isMandatory() && (task.isExecutionAvailable() || taskHasLackRegister || contentTypeId.equals(EntityType.CommunicationGoal.getValue()))) {
                        boolean isTaskRealized = false;
                        // The branches are tried in order and the first match decides, so a
                        // consumer promotion task with a detail element never reaches the survey
                        // check.
                        if(stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && task.getDetailEntityElementId() != null){
                            isTaskRealized = existsTaskExecution(EntityType.ConsumerPromotion.getValue(), task.getDetailEntityElementId(), task.getLinkedEntityId(), task.getLinkedEntityElementId(), null, true);
                        }
                        else if(stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && task.getCommunicationContentTypeId() == 3 && task.getLinkedEntityId() != null){
							isTaskRealized = existsSurveyExecution(task);
						}
						else if (stepElement.getContentTypeEntityId() == EntityType.SalesPromotionDefinition.getValue() && task.getCommunicationContentTypeId() == 6) {
                            isTaskRealized = existsSalesPromotionExecution(task);
                        }else if (task.getCommunicationContentTypeId() == 7 || task.getCommunicationContentTypeId() == 10) {
							isTaskRealized = existsOfferPresentationExecution(task);
						}
						else if (contentTypeId.equals(EntityType.CommunicationGoal.getValue())){
							// Goals are complete only when every non-deleted goal has a non-null
							// isAccomplished. An empty collection counts as complete. The lack
							// reason text is set on the task once for each goal in the loop,
							// whatever the goal's state.
							if(_communication.getCommunicationGoalIsMandatory()) {
								boolean isGoalsComplete = true;
								for (CommunicationGoal goal : _communication.getCommunicationGoalCollection()) {
									if (!goal.getState().equals(EntityState.Deleted) && goal.isAccomplished() == null) {
										isGoalsComplete = false;
									}
									task.setLackReasonName(CommunicationGoalLackReasonText);
								}
								isTaskRealized = isGoalsComplete;
							}else {
								isTaskRealized = true;
							}
						} else {
                            CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();

                            // Mode 2 with an additional execution level: the first task of a
                            // definition is checked against executions on any level. Later tasks
                            // with the same definition pair count as realized, so the definition
                            // is reported at most once.
                            if (taskDefinitionInfo != null &&
                                    taskDefinitionInfo.getActionMandatoryModeId() == 2 &&
                                    task.isAdditionalExecutionLevelDefined()) {

                                Pair<Integer, Integer> taskIdentifier = Pair.create(taskDefinitionInfo.getEntityId(), taskDefinitionInfo.getEntityElementId());
                                //to samo zadanie zostalo juz sprawdzone
                                if (mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.contains(taskIdentifier)) {
                                    isTaskRealized = true;
                                } else {
                                    mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.add(taskIdentifier);
                                    isTaskRealized = existsTaskExecutionIgnoringExecutionLevel(stepElement.getStepElementEntityId(), task.getEntityElementId(), task.getLinkedEntityId(), task.getLinkedEntityElementId());
                                }
                            } else {
                                MethodOfCalculationDutyTasksCRMCommunication stateToVerify = taskDefinitionInfo.getStateToVerifyMandatory();
                                // A stateToVerify value matched by none of these branches leaves
                                // the task unrealized.
                                if (stateToVerify == MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication) {
                                    isTaskRealized = existTaskCreationInCurrentCommunication(stepElement.getStepElementEntityId(), task.getEntityElementId());
                                } else if (stateToVerify == MethodOfCalculationDutyTasksCRMCommunication.Realized) {
                                    isTaskRealized = existsTaskExecution(stepElement.getStepElementEntityId(), task.getEntityElementId(), task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), CommunicationExecutionState.Realized, false);
                                } else if (stateToVerify == MethodOfCalculationDutyTasksCRMCommunication.IsObligatory) {
                                    // With no detail entity and no detail element, an IsObligatory
                                    // task counts as realized.
                                    if(task.getDetailEntityId() == null && task.getDetailEntityElementId() == null) {
                                        isTaskRealized = true;
                                    }
                                    else {
                                        isTaskRealized = existsCRMTaskExecution(stepElement.getStepElementEntityId(), task.getEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), CommunicationExecutionState.Realized);
                                    }
                                }
                            }
						}

						// A realized task loses its active lack, unless that lack is of type 4.
						if (isTaskRealized && communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted) && communicationLack.getCommunicationLackTypeId() != 4) {
							communicationLack.setState(EntityState.Deleted);
						}

						// In review a task with a registered lack is kept even when realized, so
						// its lack reason stays listed.
						if (!isTaskRealized || taskHasLackRegister) {
							if (task.getName() == null) {
								task.setName(stepElement.getName());
							}

							//zadanie nie jest dodawane, jesli podobne zadanie ma juz aktywny brak typu 4
						   CommunicationTask similarTask = taskHasLackRegister || (communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted) && communicationLack.getCommunicationLackTypeId() != 4)
								? null
								: findSimilarTask(step,stepElement, task);

						   if(similarTask != null && similarTask.getCommunicationLack() != null && (similarTask.getCommunicationLack().getState() != EntityState.Deleted && similarTask.getCommunicationLack().getCommunicationLackTypeId() == 4))
						   		continue;

							// The key's first value is the step element entity id.
							// setupLackForAllTasks reads it as the content type.
							Pair<Integer, Integer> pair = new Pair<Integer, Integer>(stepElement.getStepElementEntityId(), task.getEntityElementId());
							List<CommunicationTask> taskList;
							if (_mandatoryUnrealizedTask.containsKey(pair)) {
								taskList = _mandatoryUnrealizedTask.get(pair);
							} else {
								taskList = new ArrayList<CommunicationTask>();
								_mandatoryUnrealizedTask.put(pair, taskList);
							}

							taskList.add(task);
						}

					}
				}
			}
		}
	}

	private boolean isLastStep() {
    	// With an empty step list this is true only when the current index is -1.
    	return getCurrentStepIndex() == _communicationStepList.size() - 1;
    }
    
   /*
    Usuwa powody brakow wybranych dla wszystkich zadan.
    */
	private void removeLackForAllTasks() throws Exception {
        // Reason and reason id are cleared even on lacks already deleted. remove() is called only
        // on those not yet deleted.
        Set<Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>>> lackForElements = _mandatoryUnrealizedTask.entrySet();

        for(Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> entry : lackForElements) {
            for(CommunicationTask task : entry.getValue()) {
                CommunicationLack communicationLack = task.getCommunicationLack();

                if (communicationLack != null) {
                    communicationLack.setLackReason(null);
                    communicationLack.setCommunicationLackReasonId(null);
                    if (communicationLack.getState() != EntityState.Deleted) {
                        communicationLack.remove();
                    }
                }
            }
        }
	}
	
	private void setupCommunicationLack() throws Exception {
        // The new lack starts with id 0, no task link and no reason, and 1 as its last argument.
        // The reason id is then made visible, required and editable.
        _communicationLack = new CommunicationLack(0,
                                                   _communication.getCommunicationId(),
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   1);

        List<Behavior> behavior = new ArrayList<Behavior>(3);
        behavior.add(new Behavior(BehaviorType.Visible, true));
        behavior.add(new Behavior(BehaviorType.Required, true));
        behavior.add(new Behavior(BehaviorType.ReadOnly, false));

        _communicationLack.setCommunicationLackReasonIdBehavior(behavior);
	}


	/**
	 * Wpisuje powod dla wszystkich lackow, ktore byly wykryte podczas sprawdzania wykonan tasków w komunikacie.
	 */
	private void setupLackForAllTasks() throws Exception {
		// Applies the current step's shared reason text and id to every collected task.
		// getCurrentStep must not return null.
		CommunicationLackListRepository communicationLackListRepository = getCommunicationLackListRepository();
        Set<Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>>> lackForElements = _mandatoryUnrealizedTask.entrySet();
        CommunicationStep currentStep = getCurrentStep();
        Integer reasonId = currentStep.getLackReasonIdForAllTasks();
        String reasonText = currentStep.getLackReasonTextForAllTasks();

        for(Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> entry : lackForElements) {
            Integer contentTypeId = entry.getKey().first;
            for(CommunicationTask task : entry.getValue()) {
                int communicationTaskTypeId;
                if (contentTypeId.equals(EntityType.ConsumerPromotionType.getValue())) {
                	// Task type id: 3 for a content type 3 task linked to a ConsumerPromotion, 2
                	// for other consumer promotion type tasks, 4 for product scope, and 2
                	// otherwise.
                	boolean isCORMonitoring = task.getCommunicationContentTypeId() == 3 && task.getLinkedEntityId() != null && task.getLinkedEntityId() == EntityType.ConsumerPromotion.getValue();
                	communicationTaskTypeId = isCORMonitoring ? 3 : 2;
            	} else if (contentTypeId.equals(EntityType.ProductScope.getValue())) {
                	communicationTaskTypeId = 4;
                } else {
                	communicationTaskTypeId = 2;
                }

                CommunicationLack existingLack = task.getCommunicationLack();
                CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = task.getTaskDefinitionInfo();

                Integer taskDefinitionEntityId = null;
                Integer taskDefinitionEntityElementId = null;

                if (communicationTaskDefinitionInfo != null) {
                    taskDefinitionEntityId = communicationTaskDefinitionInfo.getEntityId();
                    taskDefinitionEntityElementId = communicationTaskDefinitionInfo.getEntityElementId();
                }
                else if (task.getCommunicationContentTypeId() == 5) {
                    taskDefinitionEntityId = EntityType.CommunicationGoal.getValue();
                    taskDefinitionEntityElementId = -1;
                }

                boolean canSetReason = false;

                // Only these definition types are checked through canSetLackReason. For all others
                // reasonSet stays true and the reason is always written.
                if (taskDefinitionEntityId != null && (taskDefinitionEntityId.equals(EntityType.DocumentDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.SurveyDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.OfferPresentationDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.TaskDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.CommunicationGoal.getValue()))) {
                    canSetReason = true;
                }

                boolean reasonSet = true;

                // With neither reason text nor reason id, no lack is created. An existing lack is
                // cleared and removed.
                if (reasonText != null || reasonId != null) {
                    if (existingLack == null) {
                    	if (canSetReason) {
                    		reasonSet = communicationLackListRepository.canSetLackReason(reasonId, taskDefinitionEntityId, taskDefinitionEntityElementId, _communication);
    					}

                    	if (reasonSet) {
                            existingLack = new CommunicationLack(0, getCommunicationId(),
                                    EntityType.CommunicationTask.getValue(),
                                    task.getCommunicationTaskId(),
                                    reasonText,
                                    reasonId,
                                    communicationTaskTypeId);
                            task.setCommunicationLack(existingLack);
						}
                    } else {
                    	if (canSetReason) {
                    		reasonSet = communicationLackListRepository.canSetLackReason(reasonId, taskDefinitionEntityId, taskDefinitionEntityElementId, _communication);
                    	}

                    	if (reasonSet) {
                            // Restores the lack's previous state before writing the reason, which
                            // can undo a deletion made while collecting tasks.
                            existingLack.restorePrevState();
                            existingLack.setLackReason(reasonText);
                            existingLack.setCommunicationLackReasonId(reasonId);
                    	}
                    }
                } else {
                    if (existingLack != null) {
                        existingLack.setLackReason(null);
                        existingLack.setCommunicationLackReasonId(null);
                        if (existingLack.getState() != EntityState.Deleted) {
                            existingLack.remove();
                        }
                    }
                }
            }
        }
	}

	/**
	 * Rejecting is blocked in review mode. It is also blocked when any additional sales proposal,
	 * document, simple document or survey execution comes from the current communication. The loop
	 * stops at the first blocking execution.
	 */
	private void updateCanReject() throws Exception {
        boolean canReject = true;

        Iterator<CommunicationTaskExecution> teIterator = _communicationTaskExecutionList.iterator();

        if(_communication.isReview()) {
        	canReject = false;
        }
        
        while(teIterator.hasNext() && canReject) {
            CommunicationTaskExecution taskExecution = teIterator.next();

            switch (EntityType.getType(taskExecution.getEntityId())) {
                case AdditionalSalesProposal:
                case Document:
                case SimpleDocument:
                case Survey:
                    if (taskExecution.isFromCurrentCommunication()) {
                        canReject = false;
                    }

                    continue;
                default:
                    continue;
            }
        }

        // XOR is true only when the value changed, so "CanReject" is raised only on a real change.
        if (canReject ^ _canReject) {
            _canReject = canReject;
            onPropertyChange("CanReject", _canReject);
        }
	}
}
