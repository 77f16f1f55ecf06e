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
import org.aspectj.runtime.reflect.Factory;

/**
 * Lint check that suggests SparseArray over maps with Integer keys; the suppression applies to
 * every member of the class.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport,
      ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport,
      CommandMultiplicationProvider, CommandMultiplicationSupport
{
   /**
    * One static part per advised public method. Fields are numbered in method-name order (0 is
    * addMultipleOutsideProducts, 5 is changeStatusToRealized, 10 is clearSelectedBudgetData), so
    * look them up by name, not by position in this list. Each stays null until ajc$preClinit
    * assigns it.
    */
   private static JoinPoint.EnclosingStaticPart ajc$tjp_0;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_1;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_10;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_11;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_12;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_13;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_14;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_15;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_16;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_17;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_18;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_19;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_2;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_20;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_21;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_22;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_23;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_24;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_25;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_26;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_27;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_28;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_29;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_30;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_31;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_32;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_33;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_34;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_35;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_36;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_37;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_38;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_39;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_40;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_41;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
   private static JoinPoint.EnclosingStaticPart ajc$tjp_9;

   /**
    * Must run before any advised method executes, because the advice reads the signature from
    * these parts. A part that is still null would fail inside the advice's try and leave through
    * rethrow$.
    */
   private static void ajc$preClinit()
   {
      // The file name and class given here become the source location and declaring type of every
      // join point made below.
      Factory factory = new Factory("Document.java", Document.class);
      // In each signature, "1" is the public modifier bit from java.lang.reflect.Modifier. The
      // empty strings mean no parameter types and no parameter names. Each method is declared to
      // throw Exception and returns void. The last argument is the source line reported for the
      // join point; the advice below reads only the method name.
      ajc$tjp_0 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "addMultipleOutsideProducts", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 1540);
      ajc$tjp_1 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1592);
      // Keep the method name string identical to the real method. The advice passes it to
      // EntityOperationManager as the lookup key, so a mismatch would stop any registered
      // operation from replacing that method.
      ajc$tjp_10 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearSelectedBudgetData", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 1926);
      ajc$tjp_11 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1934);
      ajc$tjp_12 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearSplittedDocuments", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1945);
      ajc$tjp_13 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearTempScopeLines", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1954);
      ajc$tjp_14 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "deleteDocument", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 2052);
      ajc$tjp_15 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "deleteUserDocumentTimeLog", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 2069);
      ajc$tjp_16 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "determineProductScope", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 2080);
      ajc$tjp_17 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "doActionAfterChooseBudgetType",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 2137);
      ajc$tjp_18 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "generateRelatedInventoryDocument",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 2224);
      ajc$tjp_19 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "generateRelatedValueInventoryDocument",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 2262);
      ajc$tjp_2 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "afterLoadFromDatabase", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1611);
      ajc$tjp_20 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "initializeInterimDocument", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 6944);
      ajc$tjp_21 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "initializeNewDocument", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 6967);
      ajc$tjp_22 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "initializeUserDocumentTimeLog",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 6984);
      ajc$tjp_23 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadAllBudgetData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7759);
      ajc$tjp_24 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadBudgetData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7778);
      ajc$tjp_25 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadBudgetTypeData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7805);
      ajc$tjp_26 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadLines", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 7843);
      ajc$tjp_27 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadOtherBudgetData", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 7849);
      ajc$tjp_28 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadPreviousScopesList", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 7855);
      ajc$tjp_29 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "loadValueInventoryState", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 7905);
      ajc$tjp_3 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "beforeValidatePositions", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 1693);
      ajc$tjp_30 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "lockBudgetAttributes", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 7919);
      ajc$tjp_31 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8005);
      ajc$tjp_32 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "persistTotalTimeSpent", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 8024);
      ajc$tjp_33 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "reloadBudgetBeforePersist", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 8056);
      ajc$tjp_34 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "restoreAfterCancelSupplierDocument",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 8068);
      ajc$tjp_35 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setClientReadOnly", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8174);
      ajc$tjp_36 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setDefaultCreateDate", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 8192);
      ajc$tjp_37 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setUIShowBudgetMenu", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 8354);
      ajc$tjp_38 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "setupLocked", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8428);
      ajc$tjp_39 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "updateOriginalDocumentStatus",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 8470);
      ajc$tjp_4 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "cancelCreatorAfterCancelBudgetTypeChoice",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 1815);
      ajc$tjp_40 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "updatePrintsCount", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 8511);
      ajc$tjp_41 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "updateUserDocumentTimeLog", "mobile.touch.domain.entity.document.Document",
                  "", "", "java.lang.Exception", "void"), 8520);
      ajc$tjp_5 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "changeStatusToRealized", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1861);
      ajc$tjp_6 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearBudgetData", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1876);
      ajc$tjp_7 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearProductBudgets", "mobile.touch.domain.entity.document.Document", "",
                  "", "java.lang.Exception", "void"), 1895);
      ajc$tjp_8 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearQuantityAllVisibleLines",
                  "mobile.touch.domain.entity.document.Document", "", "", "java.lang.Exception", "void"), 1905);
      ajc$tjp_9 = factory.makeESJP("method-execution",
            factory.makeMethodSig("1", "clearScopes", "mobile.touch.domain.entity.document.Document", "", "",
                  "java.lang.Exception", "void"), 1915);
   }

   // Each advice lets a registered entity operation replace the method; the original body runs only when none does.
   private static final void addMultipleOutsideProducts_aroundBody1$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      // Every failure leaves through rethrow$, including ClassCastException from the cast below
      // and checked exceptions from the manager or the original body. The advice itself declares
      // no exceptions.
      try
      {
         // The manager is a shared instance. The current application is pushed into it on every
         // call, before the lookup, so around() never runs against an application set by an
         // earlier call.
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         // The method name comes from the enclosing static part built in ajc$preClinit, not from
         // the runtime target.
         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         // The target must be an IEntityElement; any other target type throws ClassCastException
         // here, before the manager is consulted.
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         // The declaring type comes from the signature built with Document.class. That makes the
         // mapping "Document" even when the target is a subclass, so operations must be registered
         // under "Document" to be found.
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // When around() returns true the original body is skipped entirely, including any state
         // changes it would make.
         if (!mgr.around(entity, entityMapping, methodName))
            addMultipleOutsideProducts_aroundBody0(document, point);
      }
      catch (Throwable thrown)
      {
         // Written as a throw so this path ends here as far as the compiler is concerned; whatever
         // rethrow$ yields is what the caller sees.
         throw rethrow$(thrown);
      }
   }

   /**
    * Same dispatch as addMultipleOutsideProducts, keyed by "afterCreation" under the "Document"
    * mapping. Advice numbers are odd and pair with ajc$tjp_(n-1)/2: body 3 pairs with ajc$tjp_1.
    */
   private static final void afterCreation_aroundBody3$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // Only when no operation claims afterCreation does the original body,
         // afterCreation_aroundBody2, run.
         if (!mgr.around(entity, entityMapping, methodName))
            afterCreation_aroundBody2(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for afterLoadFromDatabase via ajc$tjp_2, since (5-1)/2 = 2. A registered operation
    * fully replaces the load-time body.
    */
   private static final void afterLoadFromDatabase_aroundBody5$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // Falls back to afterLoadFromDatabase_aroundBody4 only when around() reports nothing
         // handled it.
         if (!mgr.around(entity, entityMapping, methodName))
            afterLoadFromDatabase_aroundBody4(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for beforeValidatePositions via ajc$tjp_3, since (7-1)/2 = 3.
    */
   private static final void beforeValidatePositions_aroundBody7$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // The original validation preparation runs only when no operation replaces it.
         if (!mgr.around(entity, entityMapping, methodName))
            beforeValidatePositions_aroundBody6(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for cancelCreatorAfterCancelBudgetTypeChoice via ajc$tjp_4, since (9-1)/2 = 4.
    */
   private static final void cancelCreatorAfterCancelBudgetTypeChoice_aroundBody9$advice(Document document,
         JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure,
         JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // A registered operation here suppresses the original cancel handling completely.
         if (!mgr.around(entity, entityMapping, methodName))
            cancelCreatorAfterCancelBudgetTypeChoice_aroundBody8(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for changeStatusToRealized via ajc$tjp_5, since (11-1)/2 = 5.
    */
   private static final void changeStatusToRealized_aroundBody11$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // The status change in changeStatusToRealized_aroundBody10 happens only when no operation
         // claims the method.
         if (!mgr.around(entity, entityMapping, methodName))
            changeStatusToRealized_aroundBody10(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for clearBudgetData via ajc$tjp_6, since (13-1)/2 = 6.
    */
   private static final void clearBudgetData_aroundBody13$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // Budget data is cleared by the original body only when around() returns false.
         if (!mgr.around(entity, entityMapping, methodName))
            clearBudgetData_aroundBody12(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

   /**
    * Dispatch for clearProductBudgets via ajc$tjp_7, since (15-1)/2 = 7.
    */
   private static final void clearProductBudgets_aroundBody15$advice(Document document, JoinPoint point,
         TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
         JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
   {
      try
      {
         EntityOperationManager mgr = EntityOperationManager.getInstance();
         mgr.setApplication(Application.getInstance().getApplication());

         String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
         IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
         String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
         // The original clearProductBudgets_aroundBody14 runs only when no registered operation
         // handles the call.
         if (!mgr.around(entity, entityMapping, methodName))
            clearProductBudgets_aroundBody14(document, point);
      }
      catch (Throwable thrown)
      {
         throw rethrow$(thrown);
      }
   }

}
