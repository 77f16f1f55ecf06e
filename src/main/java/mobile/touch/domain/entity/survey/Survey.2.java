package mobile.touch.domain.entity.survey;
import zallatia.common.entity.IEntityElement;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.Application;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Survey operations woven with advice are passed to the shared EntityOperationManager first and
 * run their own body only when the manager leaves them to it.
 */
public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport,
		IPrintSupport
{
	// Each advice lets the entity operation manager handle the call first and runs the original body only when it did not.
	private static final void initialize_aroundBody11$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			// The application is set on the shared manager on every call, before around() runs, so
			// the manager always works against the current application instance.
			mgr.setApplication(Application.getInstance().getApplication());
			// The advised method's name, together with the entity mapping below, is the key the
			// manager uses to look up its handling.
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			// A target that is not an IEntityElement fails this cast, and the catch below passes
			// the error on.
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			// This is the declaring type's simple name, such as "Survey", not the runtime class,
			// so any instance reaching this advice maps to the same entry.
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// When around() returns true the body is skipped entirely, and the manager's handling
			// stands in for it.
			if (!mgr.around(entity, entityMapping, methodName))
				initialize_aroundBody10(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			// Any Throwable, checked or not, leaves through rethrow$, so this method declares no
			// exceptions of its own.
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to persist.
	 */
	private static final void persist_aroundBody13$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				persist_aroundBody12(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to refreshHasAllTasksApprovedOrRejected.
	 */
	private static final void refreshHasAllTasksApprovedOrRejected_aroundBody15$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				refreshHasAllTasksApprovedOrRejected_aroundBody14(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to setStatusDone.
	 */
	private static final void setStatusDone_aroundBody17$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				setStatusDone_aroundBody16(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to setupDefinition.
	 */
	private static final void setupDefinition_aroundBody19$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				setupDefinition_aroundBody18(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to updateIsEffective.
	 */
	private static final void updateIsEffective_aroundBody21$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				updateIsEffective_aroundBody20(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to updatePrintsCount.
	 */
	private static final void updatePrintsCount_aroundBody23$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				updatePrintsCount_aroundBody22(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Same routing as initialize, applied to updateUserSurveyTimeLog.
	 */
	private static final void updateUserSurveyTimeLog_aroundBody25$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				updateUserSurveyTimeLog_aroundBody24(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}
}
