/*
 * A persistence element built from just an entity id, whose save goes through
 * TouchEntityElementAspect and EntityOperationManager. Each persist call wraps a static
 * description of persist, set up at class load, in a join point and runs the aspect's before hook.
 * It then asks the manager to run its around operation and falls back to the inherited persist
 * only when that returns false. The after hook runs in a finally block, so it fires on both
 * success and failure.
 */
package mobile.touch.domain;

import zallatia.common.entity.Entity;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;

import mobile.touch.domain.entity.TouchEntityElementAspect;

import neon.core.entity.cosmic.CosmicEntityElement;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class TouchCosmicEntityElement extends TouchPersistanceEntityElement implements CosmicEntityElement
{
	private static JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;

	static
	{
		ajc$preClinit();
	}

	public TouchCosmicEntityElement(int entityId)
	{
		super(new Entity(entityId), null);
	}
	
	// Advised by TouchEntityElementAspect (entity operations may replace this body)
	@Override
	public void afterCreation() throws Exception
	{
		super.afterCreation();
		
		this.setEntityPurposeId(1);
	}

	/**
	 * A cosmic entity has no repository of its own: its entity operations (keyed by the generated
	 * class's simple name) save it instead of the base body.
	 */
	@Override
	public void persist() throws Exception
	{
		JoinPoint jp = Factory.makeJP(ajc$tjp_0, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(jp, ajc$tjp_0);
			persist_aroundBody1$advice(this, jp, TouchEntityElementAspect.aspectOf(), null, jp, ajc$tjp_0);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(jp, ajc$tjp_0);
		}
	}

	private static void persist_aroundBody1$advice(TouchCosmicEntityElement element, JoinPoint jp, TouchEntityElementAspect aspectInstance,
			AroundClosure thisAroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager eom = EntityOperationManager.getInstance();
			eom.setApplication(Application.getInstance().getApplication());

			String eventIdentity = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String dataSource = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

			// A true result skips the inherited persist; a false result runs it.
			if (!eom.around(entity, dataSource, eventIdentity))
			{
				element.persist_aroundBody0(jp);
			}
		}
		catch (Throwable throwable)
		{
			// Rethrows the original throwable unwrapped, so checked exceptions from the save reach
			// persist's caller as they are.
			throw rethrow(throwable);
		}
	}

	private void persist_aroundBody0(JoinPoint jp) throws Exception
	{
		super.persist();
	}

	/**
	 * The unchecked cast lets any Throwable, checked ones included, be thrown without a throws
	 * declaration. The return type only allows callers to write throw rethrow(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private static void ajc$preClinit()
	{
		Factory factory = new Factory("TouchCosmicEntityElement.java", TouchCosmicEntityElement.class);
		ajc$tjp_0 = factory.makeESJP("method-execution",
				factory.makeMethodSig("1", "persist", "mobile.touch.domain.TouchCosmicEntityElement", "", "", "java.lang.Exception", "void"), 46);
	}
}
