package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.entity.IEntityElement;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.Application;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Abstract base for documents. The lint suppression applies to the whole class and silences the
 * check that suggests SparseArray in place of maps keyed by Integer.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport
        implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport,
        IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{

	// Each advice runs the original method body only when the entity operation manager does not handle the call itself.
	private static final void lockBudgetAttributes_aroundBody61$advice(Document document, JoinPoint point,
			TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		// Any Throwable from the manager lookup, the cast or the guarded body ends up in the catch
		// below.
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			// The application is set on the shared manager on every call, before around() is
			// asked, so the decision is made against the current application instance.
			eomgr.setApplication(Application.getInstance().getApplication());

			// The name comes from the enclosing static part, so it is the advised method's own
			// name, e.g. "lockBudgetAttributes".
			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			// The target must implement IEntityElement. Any other target raises
			// ClassCastException, which the catch below passes on.
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			// This is the simple name of the declaring type, not of the runtime class. For a
			// method declared here it is "Document" even when the target is a concrete subclass.
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			// True means the manager handled the call and the original body is skipped entirely.
			// False runs the body with the same document and join point.
			if (!eomgr.around(entity, entityMapping, methodName)) {
				lockBudgetAttributes_aroundBody60(document, point);
			}
		} catch (Throwable throwable) {
			// The value returned by rethrow$ is thrown, so after a failure the advice never
			// returns normally.
			throw rethrow$(throwable);
		}
	}

	/**
	 * The steps are the same as in the advice above; only the guarded body differs. A change to
	 * this flow has to be made in every advice of the class.
	 */
	private static final void persistTotalTimeSpent_aroundBody65$advice(Document document, JoinPoint point,
			TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			eomgr.setApplication(Application.getInstance().getApplication());

			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			// Here the manager is asked with the method name "persistTotalTimeSpent", so it can
			// handle this call apart from persist.
			if (!eomgr.around(entity, entityMapping, methodName)) {
				persistTotalTimeSpent_aroundBody64(document, point);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

	/**
	 * When the manager handles "persist" itself, the persist body below does not run at all.
	 */
	private static final void persist_aroundBody63$advice(Document document, JoinPoint point,
			TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			eomgr.setApplication(Application.getInstance().getApplication());

			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			if (!eomgr.around(entity, entityMapping, methodName)) {
				persist_aroundBody62(document, point);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}

    /**
     * The manager is asked before the reload runs. If it handles the call, no reload happens here.
     */
    private static final void reloadBudgetBeforePersist_aroundBody67$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                reloadBudgetBeforePersist_aroundBody66(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void restoreAfterCancelSupplierDocument_aroundBody69$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                restoreAfterCancelSupplierDocument_aroundBody68(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; when the manager handles the call, the body
     * below is not run.
     */
    private static final void setClientReadOnly_aroundBody71$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setClientReadOnly_aroundBody70(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices. If the manager handles the call, the body
     * below does not set the create date.
     */
    private static final void setDefaultCreateDate_aroundBody73$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setDefaultCreateDate_aroundBody72(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void setUIShowBudgetMenu_aroundBody75$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setUIShowBudgetMenu_aroundBody74(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void setupLocked_aroundBody77$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                setupLocked_aroundBody76(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices. If the manager handles the call, the body
     * below does not change the original document's status.
     */
    private static final void updateOriginalDocumentStatus_aroundBody79$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                updateOriginalDocumentStatus_aroundBody78(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices. If the manager handles the call, the body
     * below does not update the print count.
     */
    private static final void updatePrintsCount_aroundBody81$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final EntityOperationManager eomgr = EntityOperationManager.getInstance();

            eomgr.setApplication(Application.getInstance().getApplication());

            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!eomgr.around(entity, entityMapping, methodName)) {
                updatePrintsCount_aroundBody80(document, point);
            }
        } catch (Throwable throwable) {
            throw rethrow$(throwable);
        }
    }

    /**
     * The steps are the same as in the other advices; only the guarded body differs.
     */
    private static final void updateUserDocumentTimeLog_aroundBody83$advice(Document document, JoinPoint point,
            TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
		try {
			final EntityOperationManager eomgr = EntityOperationManager.getInstance();

			eomgr.setApplication(Application.getInstance().getApplication());

			final String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			final IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			final String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			if (!eomgr.around(entity, entityMapping, methodName)) {
				updateUserDocumentTimeLog_aroundBody82(document, point);
			}
		} catch (Throwable throwable) {
			throw rethrow$(throwable);
		}
	}
}
