package mobile.touch.domain.entity.communication;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Entity for one communication execution. The operations below first pass through the entity
 * operation manager, keyed by class and method name.
 */
public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport
{
    // Each advice below runs the original method body only when the entity operation manager
    // did not handle the operation itself.

    private static final void loadTaskExecutionCollection_aroundBody13$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            // The application is set on the shared manager on every call, just before around, so
            // the manager always works against the application current at call time.
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            // The operation name is the intercepted method's own name, for example
            // "loadTaskExecutionCollection". Renaming the method changes the key the manager looks
            // up.
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            // The join point target is this entity. The cast throws ClassCastException if the
            // target does not implement IEntityElement.
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            // The mapping name is the simple class name with no package, for example
            // "CommunicationExecution". Together with the operation name, it selects the manager's
            // handling.
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // A true result means the manager took over, and the method's own body is skipped
            // entirely. A false result runs the body exactly once, and always after the manager's
            // call.
            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                // The body has no return value, so nothing from the manager's call needs to be
                // merged with it.
                loadTaskExecutionCollection_aroundBody12(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            // Any throwable from the manager or the body, checked ones included, goes through
            // rethrow$. The throw keyword leaves no path that finishes the method normally.
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch as above, for nextStep. A manager handler for this name replaces
     * the step change instead of adding to it.
     */
    private static final void nextStep_aroundBody15$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                nextStep_aroundBody14(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * persistAfterRefresh has its own operation name. A handler registered only for persist does
     * not cover it.
     */
    private static final void persistAfterRefresh_aroundBody19$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                persistAfterRefresh_aroundBody18(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch for persist. It is keyed separately from persistAfterRefresh and
     * superPersist, so each needs its own handler to be taken over.
     */
    private static final void persist_aroundBody17$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                persist_aroundBody16(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch for previousStep. The key is independent of nextStep.
     */
    private static final void previousStep_aroundBody21$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                previousStep_aroundBody20(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch for refresh. If the manager takes it over, this class does not
     * reload any state.
     */
    private static final void refresh_aroundBody23$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                refresh_aroundBody22(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch for reject. The body runs only when the manager reports false.
     */
    private static final void reject_aroundBody25$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                reject_aroundBody24(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch for startExecution. A true result from the manager means the
     * body never runs.
     */
    private static final void startExecution_aroundBody27$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                startExecution_aroundBody26(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * superPersist is checked under its own name, separate from persist. Taking over persist does
     * not skip it.
     */
    private static final void superPersist_aroundBody29$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                superPersist_aroundBody28(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * This uses the same dispatch for updateExecuteStateForTasks. The task states are left
     * unchanged by this class whenever the manager handles the call.
     */
    private static final void updateExecuteStateForTasks_aroundBody31$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                updateExecuteStateForTasks_aroundBody30(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }
}
