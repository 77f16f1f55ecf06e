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
 * Silences Android lint's suggestion to use SparseArray instead of HashMap with integer keys
 * anywhere in this class.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document
        extends BudgetAttributeSupport
        implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
	// Each advice runs the matching document action body unless the entity operation manager handles the operation itself.

	private static final void loadBudgetData_aroundBody49$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{			
		// The manager lookup, the cast and the fallback body all run inside this try, so a
		// Throwable from any of them leaves only through rethrow$ below.
		try
		{
			// The manager is a shared instance. The application is set on it before every around()
			// call, so the check always sees the application current at call time.
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			// This is the name of the intercepted method, such as "loadBudgetData". It is passed
			// to around() together with entityMapping.
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			// This throws ClassCastException when the target does not implement IEntityElement,
			// and that failure is caught below like any other.
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			// This is the simple name of the type that declares the intercepted method, which is
			// not necessarily the runtime class of the target.
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// A true result means the manager took over the operation and the document's own body
			// is skipped entirely. Only false runs the body, and nothing is returned either way.
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				// The body receives the advised document and join point, not the entity cast
				// above.
				loadBudgetData_aroundBody48( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			// Checked and unchecked throwables alike go to rethrow$, and its result is thrown, so
			// a failure never returns normally from this method.
			throw rethrow$(exception);
		}
	}
		
	/**
	 * This follows the same decision as the loadBudgetData advice. If the manager handles
	 * loadAllBudgetData, no budget data is loaded here.
	 */
	private static final void loadAllBudgetData_aroundBody47$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{	
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadAllBudgetData_aroundBody46( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * If the manager claims clearQuantityAllVisibleLines, the quantities on visible lines are left
	 * as they are by this method.
	 */
	private static final void clearQuantityAllVisibleLines_aroundBody17$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearQuantityAllVisibleLines_aroundBody16( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * When around() returns true, clearScopes_aroundBody18 is never reached, so any scope clearing
	 * is up to the manager.
	 */
	private static final void clearScopes_aroundBody19$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearScopes_aroundBody18( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Deletion runs through deleteDocument_aroundBody28 only when the manager declines the
	 * operation. Otherwise this method deletes nothing.
	 */
	private static final void deleteDocument_aroundBody29$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// A failure inside the delete body is not swallowed. It reaches the catch below and is
			// rethrown to the caller.
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				deleteDocument_aroundBody28( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The user time log is removed here only on a false result from around(), and never in
	 * addition to the manager's handling.
	 */
	private static final void deleteUserDocumentTimeLog_aroundBody31$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				deleteUserDocumentTimeLog_aroundBody30( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The product scope is determined by the body only when the manager does not handle
	 * determineProductScope.
	 */
	private static final void determineProductScope_aroundBody33$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				determineProductScope_aroundBody32( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Lines are loaded by loadLines_aroundBody52 only on a false result. A true result leaves line
	 * loading entirely to the manager.
	 */
	private static final void loadLines_aroundBody53$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, 
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadLines_aroundBody52( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * This has the same decision as the other budget loaders. The budget type data body runs only
	 * when around() returns false.
	 */
	private static final void loadBudgetTypeData_aroundBody51$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadBudgetTypeData_aroundBody50( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Split documents are cleared here only if the manager does not take the
	 * clearSplittedDocuments operation.
	 */
	private static final void clearSplittedDocuments_aroundBody25$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) 
	{		
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearSplittedDocuments_aroundBody24( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Signatures are cleared by clearSignatures_aroundBody22 only when around() returns false.
	 */
	private static final void clearSignatures_aroundBody23$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearSignatures_aroundBody22( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * When the manager handles initializeNewDocument, none of the body's initialization of the new
	 * document runs here.
	 */
	private static final void initializeNewDocument_aroundBody43$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			// The same entity and method name pair is checked on every call. A true result skips
			// the initialization body completely.
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				initializeNewDocument_aroundBody42( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The related inventory document is generated by the body only when the manager declines the
	 * operation.
	 */
	private static final void generateRelatedInventoryDocument_aroundBody37$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				generateRelatedInventoryDocument_aroundBody36( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * This mirrors the inventory variant above for generateRelatedValueInventoryDocument, with its
	 * own body.
	 */
	private static final void generateRelatedValueInventoryDocument_aroundBody39$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				generateRelatedValueInventoryDocument_aroundBody38( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * Other budget data is loaded here only on a false result from around().
	 */
	private static final void loadOtherBudgetData_aroundBody55$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadOtherBudgetData_aroundBody54( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The value inventory state is loaded by loadValueInventoryState_aroundBody58 only when the
	 * manager does not handle the operation.
	 */
	private static final void loadValueInventoryState_aroundBody59$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadValueInventoryState_aroundBody58( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The selected budget data is cleared by the body only when around() returns false.
	 */
	private static final void clearSelectedBudgetData_aroundBody21$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearSelectedBudgetData_aroundBody20( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}

	/**
	 * The follow-up to a budget type choice runs here only if the manager does not take
	 * doActionAfterChooseBudgetType itself.
	 */
	private static final void doActionAfterChooseBudgetType_aroundBody35$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				doActionAfterChooseBudgetType_aroundBody34( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}	
	
	/**
	 * Temporary scope lines are cleared by the body only on a false result from the manager.
	 */
	private static final void clearTempScopeLines_aroundBody27$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{	
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				clearTempScopeLines_aroundBody26( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The interim document is initialized by initializeInterimDocument_aroundBody40 only when
	 * around() returns false.
	 */
	private static final void initializeInterimDocument_aroundBody41$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				initializeInterimDocument_aroundBody40( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The previous scopes list is loaded by the body only when the manager declines
	 * loadPreviousScopesList.
	 */
	private static final void loadPreviousScopesList_aroundBody57$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				loadPreviousScopesList_aroundBody56( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
	
	/**
	 * The user time log is initialized here only on a false result. With deleteUserDocumentTimeLog
	 * above, both time log steps can be taken over by the manager.
	 */
	private static final void initializeUserDocumentTimeLog_aroundBody45$advice(Document document, JoinPoint joinPoint, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
	JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr =  EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if(mgr.around(entity,entityMapping,  methodName) ==false)
			{
				initializeUserDocumentTimeLog_aroundBody44( document,  joinPoint);
			}
		}
		catch (Throwable exception)
		{
			throw rethrow$(exception);
		}
	}
}
