/*
 * Routes public no-argument void methods of TouchEntityElement subtypes and IPersistance
 * implementations through EntityOperationManager. Before, around and after each call, the shared
 * manager gets the current application and then receives the target, the declaring type's simple
 * name and the method name. The around advice skips the real method when the manager's around
 * returns true. One instance is created when the class loads, and aspectOf and hasAspect expose
 * it; a creation failure is kept as the cause.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TouchEntityElementAspect
{
	/**
	 * Set by postClinit during static initialization; it stays null if that failed.
	 */
	public static TouchEntityElementAspect singletonInstance = null;

	/**
	 * The empty parameter lists mean only no-argument public void methods match; a method taking
	 * any argument is never intercepted.
	 */
	@Pointcut("((target(TouchEntityElement+) && execution(public void mobile.touch.domain.TouchEntityElement+.*())) || (target(IPersistance+) && execution(public void zallatia.common.entity.IPersistance+.*())))")
	void entityMethod() {
	}

	@Around("entityMethod()")
	public void aroundEntityMethod(ProceedingJoinPoint thisJoinPoint)
			throws Exception {
		try {
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			// The application is set on the shared manager before every hook, because each hook
			// may be the first to use it.
			mgr.setApplication(Application.getInstance().getApplication());
			// The original method runs only when the operation manager did not handle it.
			if (!mgr.around(
					(IEntityElement) thisJoinPoint.getTarget(),
					thisJoinPoint.getSignature()
							.getDeclaringType().getSimpleName(),
					thisJoinPoint.getStaticPart().getSignature().getName()))
				proceedEntityMethod(thisJoinPoint);
		} catch (Throwable throwable) {
			// rethrow lets checked Throwables from the intercepted method pass through unchanged
			// even though this method only declares Exception.
			throw rethrow(throwable);
		}
	}

	static void proceedEntityMethod(ProceedingJoinPoint jpoint)
			throws Throwable {
		jpoint.proceed();
	}

	@Before("entityMethod()")
	public void beforeEntityMethod(JoinPoint thisJoinPoint) throws Exception {
		EntityOperationManager mgr = EntityOperationManager.getInstance();
		mgr.setApplication(Application.getInstance().getApplication());
		mgr.before(
				((IEntityElement) thisJoinPoint.getTarget()),
				thisJoinPoint.getSignature()
						.getDeclaringType().getSimpleName(),
				thisJoinPoint.getStaticPart().getSignature().getName());
	}

	@After("entityMethod()")
	public void afterEntityMethod(JoinPoint thisJoinPoint) throws Exception {
		EntityOperationManager mgr = EntityOperationManager.getInstance();
		mgr.setApplication(Application.getInstance().getApplication());
		mgr.after(
				((IEntityElement) thisJoinPoint.getTarget()),
				thisJoinPoint.getSignature()
						.getDeclaringType().getSimpleName(),
				thisJoinPoint.getStaticPart().getSignature().getName());
	}

	/**
	 * Both methods only forward to the annotated advice, so a call through either name behaves the
	 * same.
	 */
	public void ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) throws Exception {
		beforeEntityMethod(thisJoinPoint);
	}

	public void ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) throws Exception {
		afterEntityMethod(thisJoinPoint);
	}

	public static TouchEntityElementAspect aspectOf() {
		if (singletonInstance == null) {
			// Carries initFailureCause, so the error shows why the instance could not be created.
			throw new NoAspectBoundException(
					"mobile_touch_domain_entity_TouchEntityElementAspect",
					initFailureCause);
		}
		return singletonInstance;
	}

	public static boolean hasAspect() {
		return singletonInstance != null;
	}

	private static Throwable initFailureCause;

	static {
		// A failure while creating the instance is stored instead of thrown, so class loading
		// still succeeds.
		try {
			postClinit();
		} catch (Throwable throwable) {
			initFailureCause = throwable;
		}
	}

	private static void postClinit() {
		singletonInstance = new TouchEntityElementAspect();
	}

	// Rethrows any throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
