/*
 * Holds the settings for an emergency dispatch: container id, start and end dates, document
 * definition id and a string of document ids. generate() hands these settings to
 * EmergencyDispatchManager. generate() and afterGenerate() each run TouchEntityElementAspect
 * before-advice, then ask EntityOperationManager.around whether a registered operation replaces
 * the body, and run after-advice in a finally block. A callback given to the manager calls
 * afterGenerate() only when the dispatch reports success. The static join point parts must be
 * built before either method runs, so the static initializer creates them first.
 */
package mobile.touch.domain.entity.emergencydispatch;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;

import zallatia.common.Date;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.service.emergencydispatch.EmergencyDispatchManager;
import mobile.touch.service.emergencydispatch.OnFinishEmergencyDispatch;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class EmergencyDispatchDocument extends TouchEntityElement
{	
	private static final zallatia.common.entity.Entity _entity;
	
	/**
	 * initJoinPoints runs before _entity is created and before any instance exists, so
	 * generateJoinPoint and afterGenerateJoinPoint are set before generate or afterGenerate can
	 * read them.
	 */
	static
	{
		initJoinPoints();
		
		_entity = new Entity(EntityType.EmergencyDispatchDocument.getValue());
	}

	private Integer _containerBaseId;
	
	private Date _dateEnd;
	
	private Date _dateStart;
	
	private Integer _documentDefinitionId;
	
	private String _documentIds;
	
	/**
	 * A success result calls the public afterGenerate, not afterGenerateBody, so the after step
	 * also passes through the aspect advice and the entity operation lookup. A false result does
	 * nothing.
	 */
	private OnFinishEmergencyDispatch _finishEmergencyDispatch = new OnFinishEmergencyDispatch()
	{		
		@Override
		public void afterEmergencyDispatch(boolean dispatchResult) throws Exception 
		{
			if (dispatchResult)
			{
				EmergencyDispatchDocument.this.afterGenerate();
			}				
		}
	};
	
	public EmergencyDispatchDocument()
	{
		super(_entity);
	}
	
	/**
	 * Looks up by the key column "EmergencyDispatchDocumentId". The cast assumes the finder
	 * returns this type for _entity.
	 */
	public static EmergencyDispatchDocument find(int id)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("EmergencyDispatchDocumentId", id);		
		return (EmergencyDispatchDocument)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	/**
	 * The after-advice is in finally, so it runs even when the before-advice or the body throws.
	 * The exception still reaches the caller.
	 */
	public void generate()
		throws Exception
	{	
		JoinPoint joinPoint = Factory.makeJP(generateJoinPoint, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, generateJoinPoint);
			generateAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, generateJoinPoint);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, generateJoinPoint);
		}
	}
	
	public void afterGenerate()
		throws Exception
	{	
		// Uses the same advice sequence as generate, keyed by afterGenerateJoinPoint so the advice
		// sees the method name "afterGenerate".
		JoinPoint joinPoint = Factory.makeJP(afterGenerateJoinPoint, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(joinPoint, afterGenerateJoinPoint);
			afterGenerateAdvice(this, joinPoint, TouchEntityElementAspect.aspectOf(), null, joinPoint, afterGenerateJoinPoint);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(joinPoint, afterGenerateJoinPoint);
		}
	}
	
	/**
	 * Builds one static part for each of generate and afterGenerate. Each describes a
	 * method-execution with no parameters that throws java.lang.Exception and returns void. The
	 * advice later reads the method name from this signature.
	 */
	private static void initJoinPoints()
	{
		Factory factory = new Factory("EmergencyDispatchDocument.java", EmergencyDispatchDocument.class);
		
		generateJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "generate", 
				"mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument", "", "", "java.lang.Exception", "void"), 99);
		afterGenerateJoinPoint = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterGenerate", 
				"mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument", "", "", "java.lang.Exception", "void"), 112);
	}
	
	public Integer getContainerBaseId()
	{
		return _containerBaseId;
	}

	public void setContainerBaseId(Integer value)
	{
		_containerBaseId = value;
	}
	
	public Date getDateEnd()
	{
		return _dateEnd;
	}
	
	public void setDateEnd(Date value)
	{
		_dateEnd = value;
	}
	
	public Date getDateStart()
	{
		return _dateStart;
	}
	
	public void setDateStart(Date value)
	{
		_dateStart = value;
	}
	
	public Integer getDocumentDefinitionId()
	{
		return _documentDefinitionId;
	}
	
	public void setDocumentDefinitionId(Integer value)
	{
		_documentDefinitionId = value;
	}
	
	public String getDocumentIds()
	{
		return _documentIds;
	}
	
	/**
	 * The ids are kept as one string and passed unchanged into the "DocumentIds" value in
	 * generateBody.
	 */
	public void setDocumentIds(String value)
	{
		_documentIds = value;
	}
	
	//region JoinPoints
	private static JoinPoint.EnclosingStaticPart generateJoinPoint;
	private static JoinPoint.EnclosingStaticPart afterGenerateJoinPoint;
	//endregion
	
	//<editor-fold desc="Fold declarations">  
	private static final void generateAdvice(mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument thisJoinPointObject, JoinPoint thisJoinPoint, mobile.touch.domain.entity.TouchEntityElementAspect thisAspectInstance, final AroundClosure thisAroundClosure, final JoinPoint joinPoint, final JoinPoint.StaticPart joinPointStaticPart)
		throws Exception
	{
		// The current application is set on the shared manager on every call, before the lookup.
		final EntityOperationManager operationManager = EntityOperationManager.getInstance();
		operationManager.setApplication(Application.getInstance().getApplication());
		
		// The lookup key is the declaring type's simple name plus the method name. For generate on
		// this class, that is "EmergencyDispatchDocument" and "generate".
		String methodName = joinPointStaticPart.getSignature().getName();
		IEntityElement entityElement = (IEntityElement)joinPoint.getTarget();
		String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
		
		// The body runs only when no registered entity operation replaces it
		if (!operationManager.around(entityElement, entityMapping, methodName))
			generateBody(thisJoinPointObject, thisJoinPoint);
	}
	/**
	 * Copies four fields into EntityData under _entity. The container id and the completion
	 * callback are passed to the manager separately.
	 */
	private final static void generateBody(mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument thisJoinPointObject, JoinPoint thisJoinPoint) 
		throws Exception
   	{
   	  		
			EntityData entityData = new EntityData();
			entityData.setValue(_entity, "DocumentDefinitionId", thisJoinPointObject._documentDefinitionId);
			entityData.setValue(_entity, "DateStart", thisJoinPointObject._dateStart);
			entityData.setValue(_entity, "DateEnd", thisJoinPointObject._dateEnd);
			entityData.setValue(_entity, "DocumentIds", thisJoinPointObject._documentIds);
			
			// Whether afterGenerate runs depends on the manager invoking _finishEmergencyDispatch
			// with true.
			EmergencyDispatchManager.getInstance().generate(
				thisJoinPointObject._containerBaseId,					
				entityData,					
				thisJoinPointObject._finishEmergencyDispatch);
			
   	}
    
    
    
	private static final void afterGenerateAdvice(mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument thisJoinPointObject, JoinPoint thisJoinPoint, mobile.touch.domain.entity.TouchEntityElementAspect thisAspectInstance, final AroundClosure thisAroundClosure, final JoinPoint joinPoint, final JoinPoint.StaticPart joinPointStaticPart)
		throws Exception
	{
		final EntityOperationManager operationManager = EntityOperationManager.getInstance();
		operationManager.setApplication(Application.getInstance().getApplication());
		
		String methodName = joinPointStaticPart.getSignature().getName();
		IEntityElement entityElement = (IEntityElement)joinPoint.getTarget();
		String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
		
		// The same rule as in generateAdvice applies: when around returns true, the registered
		// operation stands in for afterGenerateBody.
		if (!operationManager.around(entityElement, entityMapping, methodName))
			afterGenerateBody(thisJoinPointObject, thisJoinPoint);
	}
	/**
	 * The body is empty, so afterGenerate has an effect only through the aspect advice or a
	 * registered entity operation.
	 */
	private final static void afterGenerateBody(mobile.touch.domain.entity.emergencydispatch.EmergencyDispatchDocument thisJoinPointObject, JoinPoint thisJoinPoint) 
   	{
   	
   	}
    
    
    //</editor-fold>
}
