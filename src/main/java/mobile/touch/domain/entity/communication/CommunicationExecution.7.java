package mobile.touch.domain.entity.communication;

import android.util.Pair;
import zallatia.common.Logger;
import zallatia.controls.events.OnRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.communication.CommunicationExecutionRepository;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport
{
    private final boolean _audit;
    private final CommunicationExecutionRepository _repository;
    private CommunicationTaskExecutionRepository _taskExecutionRepository;

    private Communication _communication;
    private CommunicationExecution _auditedCommunicationExecution;
    private CommunicationLack _communicationLack;
    private Integer _communicationCurrentTypeId;

    private OnRefresh _persist;

    private final List<CommunicationStep> _communicationStepList = new ArrayList<>();
    private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<>();
    private final List<CommunicationTaskExecution> _auditTaskExecutionList = new ArrayList<>();

    /**
     * Unrealized tasks are shown unless turned off through setShowUnrealizadTask.
     */
    private boolean _showUnrealizadTask = true;

    /**
     * Rejecting is allowed by default.
     */
    private boolean _canReject = true;
    private boolean _canBeClosed;

    private boolean _communicationGoalChanged;
    private boolean _disableLoadExecutions;
    private boolean _invokeStepChanged;
    private boolean _isConsumerPromotionFilter;
    private boolean _isFinishing;
    private boolean _loading;

    private boolean _refreshAllContent;
    private int _completedExecutionCount;
    private Integer _lastExecutedStepElementId;

    public boolean isAudit()
    {
        return _audit;
    }

    public boolean isCanReject()
    {
        return _canReject;
    }

    public boolean isCommunicationGoalChanged()
    {
        return _communicationGoalChanged;
    }

    /**
     * The flag is pushed to every step currently in the list. Steps added later do not receive it.
     */
    public void setCommunicationGoalChanged(boolean communicationGoalChanged)
    {
        _communicationGoalChanged = communicationGoalChanged;

        for (CommunicationStep communicationStep : this._communicationStepList)
        {
            communicationStep.setCommunicationGoalChanged(communicationGoalChanged);
        }
    }

    public boolean isDisableLoadExecutions()
    {
        return _disableLoadExecutions;
    }

    public void setDisableLoadExecutions(boolean disableLoadExecutions)
    {
        this._disableLoadExecutions = disableLoadExecutions;
    }

    public boolean isFinishing()
    {
        return _isFinishing;
    }

    public boolean isLoading()
    {
        return _loading;
    }

    public void setLoading(boolean loading)
    {
        this._loading = loading;
    }

    /**
     * True only after markRefreshContent armed the flag and the completed-execution count of that
     * step element has changed since. For example, if the count was 3 when marked, it returns true
     * at 4 and false while it stays at 3.
     */
    public boolean isRefreshAllContent()
    {
        boolean refreshAllContent = false;

        if (_refreshAllContent && _lastExecutedStepElementId != null)
        {
            CommunicationStepElement stepElement = getStepElement(_lastExecutedStepElementId);
            if (stepElement != null)
            {
                int count = calculateCompletedExecutionsCount(stepElement);
                refreshAllContent = count != _completedExecutionCount;
            }
        }

        return refreshAllContent;
    }

    /**
     * Clears the stored step element id and baseline count. isRefreshAllContent therefore stays
     * false, even after passing true, until markRefreshContent records a new step element.
     */
    public void setRefreshAllContent(boolean refreshAllContent)
    {
        this._refreshAllContent = refreshAllContent;
        this._completedExecutionCount = 0;
        this._lastExecutedStepElementId = null;
    }

    /**
     * Reloading this entity is always disabled.
     */
    @Override
    public boolean isReloadEnable()
    {
        return false;
    }

    /**
     * Records a baseline for isRefreshAllContent. If the step element or its definition is
     * missing, the previous state is kept as is. If refresh is not wanted, only the flag is
     * cleared and the old id and count stay.
     */
    public void markRefreshContent(Integer lastExecutedStepElementId) throws Exception
    {
        CommunicationStepElement communicationStepElement = getStepElement(lastExecutedStepElementId);
        if (communicationStepElement != null)
        {
            CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement.getCommunicationStepElementDefinition();
            if (communicationStepElementDefinition != null)
            {
                // _communication must be set here because it is read without a null check. In
                // review, refresh is never armed.
                _refreshAllContent = !_communication.isReview() && communicationStepElementDefinition.isRefreshCommunicationContent();

                if (_refreshAllContent)
                {
                    _lastExecutedStepElementId = lastExecutedStepElementId;
                    _completedExecutionCount = calculateCompletedExecutionsCount(communicationStepElement);
                }
            }
        }
    }

    public void setConsumerPromotionFilter(boolean consumerPromotionFilter)
    {
        _isConsumerPromotionFilter = consumerPromotionFilter;
    }

    public void setPersist(OnRefresh onPersist)
    {
        _persist = onPersist;
    }

    public void setRefresh(OnRefresh onRefresh)
    {
        this._persist = onRefresh;
    }

    public void setShowUnrealizadTask(boolean showUnrealizadTask)
    {
        this._showUnrealizadTask = showUnrealizadTask;
    }

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_6 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_13 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_14 = null;

    /**
     * Raises change notifications for every property that depends on the current step. Each value
     * is read at notification time, after the step id has changed.
     */
    private static final void invokeStepChanged_aroundBody10(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            communicationExecution.onPropertyChange("CurrentStepIndex", communicationExecution.getCurrentStepIndex());
            communicationExecution.onPropertyChange("UICurrentStepTitle", communicationExecution.getUICurrentStepTitle());
            communicationExecution.onPropertyChange("UIShowFilterButton", communicationExecution.getUIShowFilterButton());
            communicationExecution.onPropertyChange("UINextStepEnabled", communicationExecution.getUINextStepEnabled());
            communicationExecution.onPropertyChange("UIPreviousStepEnabled", communicationExecution.getUIPreviousStepEnabled());
            communicationExecution.onPropertyChange("UIFinishButtonText", communicationExecution.getUIFinishButtonText());
        }
        catch (Throwable undeclared)
        {
            // Any throwable from the body leaves through rethrow$, which keeps the declared
            // signature unchanged.
            throw rethrow$(undeclared);
        }
    }

    /**
     * Before advice runs first, then the body through around advice. After advice sits in finally,
     * so it also runs when the body throws. The other public operations below follow the same
     * pattern.
     */
    public void invokeStepChanged() throws Exception
    {
        JoinPoint invokeStepChanged_aroundBodyFactory = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(invokeStepChanged_aroundBodyFactory, ajc$tjp_5);
            invokeStepChanged_aroundBody11$advice(this, invokeStepChanged_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, invokeStepChanged_aroundBodyFactory, ajc$tjp_5);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(invokeStepChanged_aroundBodyFactory, ajc$tjp_5);
        }
    }

    /**
     * The block collection is refreshed first so the checks below see current document blocks. The
     * result is true only when no errors are found.
     */
    public boolean isAllMandatoryUnrealizedTaskLackReasonFilled() throws Exception
    {
        boolean result = false;
        int countMandatoryDocumentsWithError = 0;
        this.refreshDocumentsIdToBlockCollection();

        // Before the last step only the current step is checked; on the last step all steps
        // and the mandatory scope collection are checked.
        List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement = new ArrayList<>();
        // A value of 0 means the current step is not the last one.
        if (this.getUIIsLastStep() == 0)
        {
            countMandatoryDocumentsWithError = checkMandatoryUnrealizedTaskForStep(countMandatoryDocumentsWithError, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, this.getCurrentStep(), true);
        } else
        {
            for (CommunicationStep communicationStep : this._communicationStepList)
            {
                countMandatoryDocumentsWithError = this.checkMandatoryUnrealizedTaskForStep(countMandatoryDocumentsWithError, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, communicationStep, true);

                // Checking stops at the first step with errors. The count then comes from that
                // step alone.
                if (countMandatoryDocumentsWithError != 0)
                {
                    break;
                }
            }

            // The scope collection is checked only when every step passed. A null collection
            // counts as no errors, and otherwise each entry counts as one error.
            if (countMandatoryDocumentsWithError == 0)
            {
                Map<Pair<Integer, Integer>, List<CommunicationTask>> notComplaintMandatoryScopeCollection = this.getNotComplaintMandatoryScopeCollection(true);

                if (notComplaintMandatoryScopeCollection == null)
                {
                    countMandatoryDocumentsWithError = 0;
                } else
                {
                    countMandatoryDocumentsWithError = notComplaintMandatoryScopeCollection.size();
                }
            }
        }

        if (countMandatoryDocumentsWithError == 0)
        {
            result = true;
        }

        return result;
    }

    /**
     * _disableLoadExecutions works once: one load is skipped and the flag resets, so the next call
     * loads again.
     */
    private static final void loadTaskExecutionCollection_aroundBody12(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            if (communicationExecution._disableLoadExecutions)
            {
                communicationExecution._disableLoadExecutions = false;
                return;
            }

            // The repository is created on first use with a null argument and then reused.
            if (communicationExecution._taskExecutionRepository == null)
            {
                communicationExecution._taskExecutionRepository = new CommunicationTaskExecutionRepository(null);
            }

            communicationExecution._taskExecutionRepository.loadTaskExecutionList(communicationExecution);
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void loadTaskExecutionCollection() throws Exception
    {
        JoinPoint loadTaskExecutionCollection_aroundBodyFactory = Factory.makeJP(ajc$tjp_6, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(loadTaskExecutionCollection_aroundBodyFactory, ajc$tjp_6);
            loadTaskExecutionCollection_aroundBody13$advice(this, loadTaskExecutionCollection_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, loadTaskExecutionCollection_aroundBodyFactory, ajc$tjp_6);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(loadTaskExecutionCollection_aroundBodyFactory, ajc$tjp_6);
        }
    }

    /**
     * Only the step id moves and the flag is set. The UI notifications are raised on the next
     * refresh. Nothing happens when the current step is not in the list (index -1) or is the last
     * one; for example, with 3 steps the move happens at index 0 or 1, but not at 2.
     */
    private static final void nextStep_aroundBody14(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            int stepIndex = communicationExecution._communicationStepList.indexOf(communicationExecution.getCurrentStep());

            if (stepIndex > -1 && stepIndex < communicationExecution._communicationStepList.size() - 1)
            {
                CommunicationStep nextStep = communicationExecution._communicationStepList.get(stepIndex + 1);
                communicationExecution.setCommunicationStepId(nextStep.getCommunicationStepId());
                communicationExecution._invokeStepChanged = true;
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void nextStep() throws Exception
    {
        JoinPoint nextStep_aroundBodyFactory = Factory.makeJP(ajc$tjp_7, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(nextStep_aroundBodyFactory, ajc$tjp_7);
            nextStep_aroundBody15$advice(this, nextStep_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, nextStep_aroundBodyFactory, ajc$tjp_7);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(nextStep_aroundBodyFactory, ajc$tjp_7);
        }
    }

    private static final void persist_aroundBody16(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            communicationExecution.finishAndBlock();
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Persisting this entity goes through finishAndBlock, not the base persist. superPersist is
     * the path to the base persist.
     */
    @Override
    public void persist() throws Exception
    {
        JoinPoint persist_aroundBodyFactory = Factory.makeJP(ajc$tjp_8, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(persist_aroundBodyFactory, ajc$tjp_8);
            persist_aroundBody17$advice(this, persist_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, persist_aroundBodyFactory, ajc$tjp_8);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(persist_aroundBodyFactory, ajc$tjp_8);
        }
    }

    /**
     * Nothing is persisted in review. A callback set through setPersist or setRefresh fully
     * replaces the base persist. Both setters write the same field, so the last one set wins.
     */
    private static final void persistAfterRefresh_aroundBody18(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            if (!communicationExecution._communication.isReview())
            {
                if (communicationExecution._persist != null)
                {
                    communicationExecution._persist.refresh();
                }
                else
                {
                    communicationExecution.super$persist();
                }
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void persistAfterRefresh() throws Exception
    {
        JoinPoint persistAfterRefresh_aroundBodyFactory = Factory.makeJP(ajc$tjp_9, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(persistAfterRefresh_aroundBodyFactory, ajc$tjp_9);
            persistAfterRefresh_aroundBody19$advice(this, persistAfterRefresh_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, persistAfterRefresh_aroundBodyFactory, ajc$tjp_9);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(persistAfterRefresh_aroundBodyFactory, ajc$tjp_9);
        }
    }

    /**
     * Nothing happens on the first step (index 0) or when the current step is not in the list. The
     * UI notifications are raised on the next refresh.
     */
    private static final void previousStep_aroundBody20(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            int stepIndex = communicationExecution._communicationStepList.indexOf(communicationExecution.getCurrentStep());

            if (stepIndex > 0 && stepIndex < communicationExecution._communicationStepList.size())
            {
                CommunicationStep previousStep = communicationExecution._communicationStepList.get(stepIndex - 1);
                communicationExecution.setCommunicationStepId(previousStep.getCommunicationStepId());
                communicationExecution._invokeStepChanged = true;
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void previousStep() throws Exception
    {
        JoinPoint previousStep_aroundBodyFactory = Factory.makeJP(ajc$tjp_10, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(previousStep_aroundBodyFactory, ajc$tjp_10);
            previousStep_aroundBody21$advice(this, previousStep_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, previousStep_aroundBodyFactory, ajc$tjp_10);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(previousStep_aroundBodyFactory, ajc$tjp_10);
        }
    }

    /**
     * The whole refresh is skipped while _repository is null. The order matters: step
     * notifications first, then clear and reload executions, refresh step elements, link audit
     * records, update task states, and persist last.
     */
    private static final void refresh_aroundBody22(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            if (communicationExecution._repository != null)
            {
                // With current type id 1 and an audited execution, the step change is announced on
                // the audited execution instead of this one. This execution's own flag is then
                // left pending.
                if (communicationExecution._communicationCurrentTypeId != null && communicationExecution._communicationCurrentTypeId.equals(1)
                        && communicationExecution._auditedCommunicationExecution != null)
                {
                    if (communicationExecution._auditedCommunicationExecution._invokeStepChanged)
                    {
                        // The flag is cleared before invoking, so a step change is announced at
                        // most once, even if a notification throws.
                        communicationExecution._auditedCommunicationExecution._invokeStepChanged = false;
                        communicationExecution._auditedCommunicationExecution.invokeStepChanged();
                    }
                }
                else
                {
                    if (communicationExecution._invokeStepChanged)
                    {
                        communicationExecution._invokeStepChanged = false;
                        communicationExecution.invokeStepChanged();
                    }
                }

                // Both lists are emptied so the reload below starts from nothing rather than
                // appending to stale entries.
                communicationExecution._communicationTaskExecutionList.clear();
                communicationExecution._auditTaskExecutionList.clear();

                // The goal-changed flag is not reset here, so the product scope is recalculated on
                // every refresh until the flag is cleared elsewhere.
                if (communicationExecution._communicationGoalChanged && communicationExecution.getUIIsReview() == 0)
                {
                    communicationExecution._communication.recalculateProductScope(true);
                }

                CommunicationStep currentStep = communicationExecution.getCurrentStep();
                // Step elements are only refreshed when there is a current step. Without one,
                // executions are still loaded if this execution audits another.
                if (currentStep != null)
                {
                    communicationExecution.loadTaskExecutionCollection();

                    currentStep.refreshStepElements(communicationExecution);
                }
                else
                {
                    if(communicationExecution._auditedCommunicationExecution != null)
                    {
                        communicationExecution.loadTaskExecutionCollection();
                    }
                }

                // This runs after the reload so that each audited task execution is paired with
                // this execution's record that has the same entity id and entity element id.
                if(communicationExecution._auditedCommunicationExecution != null)
                {
                    List<CommunicationTaskExecution> taskExecutionList = communicationExecution._auditedCommunicationExecution.getCommunicationTaskExecutionList();

                    for (CommunicationTaskExecution taskExecution : taskExecutionList)
                    {
                        int entityId = taskExecution.getEntityId();
                        int entityElementId = taskExecution.getEntityElementId();
                        CommunicationTaskExecution auditTaskExecution = communicationExecution.findAuditExecution(entityId, entityElementId);
                        taskExecution.setAuditExecution(auditTaskExecution);
                    }
                }

                // In review, task execute states are left untouched.
                if (!communicationExecution._communication.isReview())
                {
                    communicationExecution.updateExecuteStateForTasks();
                }

                // Persisting comes last so it stores the state rebuilt above.
                communicationExecution.persistAfterRefresh();

                Logger.logMessage(Logger.LogType.Debug, "CommunicationExecution.refresh()");
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void refresh() throws Exception
    {
        JoinPoint refresh_aroundBodyFactory = Factory.makeJP(ajc$tjp_11, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(refresh_aroundBodyFactory, ajc$tjp_11);
            refresh_aroundBody23$advice(this, refresh_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, refresh_aroundBodyFactory, ajc$tjp_11);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(refresh_aroundBodyFactory, ajc$tjp_11);
        }
    }

    /**
     * Both _communication and _communicationLack must be set. The lack reason id and text are
     * copied from this execution into the communication's own lack.
     */
    private static final void reject_aroundBody24(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            CommunicationLack communicationLack = communicationExecution._communication.getCommunicationLack();
            communicationLack.setCommunicationLackReasonId(communicationExecution._communicationLack.getCommunicationLackReasonId());
            communicationLack.setLackReason(communicationExecution._communicationLack.getLackReason());

            communicationExecution._communication.setStatusWithMarker(StatusMarkerDefinition.NotRelized);

            List<ProductScope> productScopes = communicationExecution._communication.getProductScopeList();
            if (productScopes != null)
            {
                for (ProductScope productScope : productScopes)
                {
                    // Product scopes that are not ready are removed when the communication is
                    // rejected. Ready ones are kept.
                    if (!productScope.isReady())
                    {
                        productScope.remove();
                    }
                }
            }
            communicationExecution.deleteTaskForAspectsWithoutExeceutionForAdditionalLevel();

            // Outside review getCurrentStep is dereferenced, so a current step must exist at this
            // point.
            if (communicationExecution.getUIIsReview() == 0)
            {
                communicationExecution.getCurrentStep().updateTimeLog();
            }

            // Persisting happens before the close flag and the in-progress state change. If it
            // throws, the execution stays not closable and still in progress.
            communicationExecution.super$persist();

            communicationExecution._canBeClosed = true;
            CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void reject() throws Exception
    {
        JoinPoint reject_aroundBodyFactory = Factory.makeJP(ajc$tjp_12, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(reject_aroundBodyFactory, ajc$tjp_12);
            reject_aroundBody25$advice(this, reject_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, reject_aroundBodyFactory, ajc$tjp_12);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(reject_aroundBodyFactory, ajc$tjp_12);
        }
    }

    private static final void startExecution_aroundBody26(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
    }

    public void startExecution() throws Exception
    {
        JoinPoint startExecution_aroundBodyFactory = Factory.makeJP(ajc$tjp_13, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(startExecution_aroundBodyFactory, ajc$tjp_13);
            startExecution_aroundBody27$advice(this, startExecution_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, startExecution_aroundBodyFactory, ajc$tjp_13);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(startExecution_aroundBodyFactory, ajc$tjp_13);
        }
    }

    /**
     * Calls the base persist directly, without finishAndBlock.
     */
    private static final void superPersist_aroundBody28(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            communicationExecution.super$persist();
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void superPersist() throws Exception
    {
        JoinPoint superPersist_aroundBodyFactory = Factory.makeJP(ajc$tjp_14, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(superPersist_aroundBodyFactory, ajc$tjp_14);
            superPersist_aroundBody29$advice(this, superPersist_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, superPersist_aroundBodyFactory, ajc$tjp_14);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(superPersist_aroundBodyFactory, ajc$tjp_14);
        }
    }

}
