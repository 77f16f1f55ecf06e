package mobile.touch.domain.entity.document;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;
import mobile.touch.domain.entity.TouchEntityElementAspect;

import neon.core.entity.IDynamicEntitySupport;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * A document entity whose public, no-argument void operations can be taken over at run time by
 * EntityOperationManager. Each operation named in ajc$preClinit has an advice method below that
 * asks the manager first.
 */
public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
    /**
     * Looks a document up by id by going straight to find_2. The result is typed as Document, so
     * callers that need BasicDocument members must cast it. Failures from find_2 reach the caller
     * as Exception.
     */
    public static Document find(int id)
            throws Exception
    {
        return find_2(id);
    }

    /**
     * There is one join point descriptor per intercepted method. The suffix numbers follow the
     * alphabetical order of the method names (0 afterCreation, 2 applyShoppingCart, 10
     * clearBenefitsCopy). The assignments are sorted by the suffix as text, which is why _10 comes
     * right after _1. All of these stay null until ajc$preClinit has run.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_9;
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
    private static JoinPoint.EnclosingStaticPart ajc$tjp_20;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_21;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_22;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_23;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_24;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_25;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_26;

    /**
     * Fills every descriptor field. It must run before a descriptor is handed to an advice method,
     * because a null static part would fail at getSignature().
     */
    private static void ajc$preClinit()
    {
        // Every descriptor built here reports this file name and BasicDocument as its source and
        // declaring class.
        Factory factory = new Factory("BasicDocument.java", BasicDocument.class);
        // The makeMethodSig arguments are: modifiers "1" (public, as in
        // java.lang.reflect.Modifier), the method name, the declaring class, empty parameter types
        // and names, the declared exception and the return type. The method name string becomes
        // the key sent to EntityOperationManager. Renaming a method without changing its string
        // here changes what the manager is asked about.
        ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 766);
        ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterSuggestedPromotionRealization", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 781);
        ajc$tjp_10 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearBenefitsCopy", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1211);
        ajc$tjp_11 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearCreatedPromotionalDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1221);
        ajc$tjp_12 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearSelectedLines", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1230);
        ajc$tjp_13 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearUserDefinedGiftBenefitsQuantities", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1279);
        ajc$tjp_14 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "continueStandardDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1311);
        ajc$tjp_15 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "createRelatedAvailabilityCheckDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1574);
        ajc$tjp_16 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "deleteDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1624);
        ajc$tjp_17 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "determineProductScope", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1641);
        ajc$tjp_18 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "determineSalesPromotionsProducts", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1666);
        ajc$tjp_19 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "initializeNewAvailabilityCheckDocument", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 3666);
        ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "applyShoppingCart", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 901);
        ajc$tjp_20 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "invokeInventoryEntryChanged", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 3691);
        ajc$tjp_21 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetsForProducts", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4004);
        ajc$tjp_22 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadOtherBudgetData", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4033);
        ajc$tjp_23 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "onGiftBenefitsChanged", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4043);
        ajc$tjp_24 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4050);
        ajc$tjp_25 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "resignFromPromotion", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4126);
        ajc$tjp_26 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "useGiftBenefitsFromCopy", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 4427);
        ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "automaticRealizeSalesPromotion", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 950);
        ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "beforeValidatePositions", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 966);
        ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "calculateDefaultHeaderDiscount", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 975);
        ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "calculateSalesPromotionSettlementValues", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1019);
        ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "calculateValues", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1031);
        ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "checkSalesPromotionConsistency", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1188);
        ajc$tjp_9 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearAllSuggestedPromotionCollection", "mobile.touch.domain.entity.document.BasicDocument", "", "", "java.lang.Exception", "void"), 1202);
    }

    // Each advice runs the original method body only when the entity operation manager does not handle the call.
    private static final void afterCreation_aroundBody1$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            // The manager is a shared instance. Its application is set again on every call and
            // before around(), so the decision always uses the current Application's application.
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            // The name comes from the static descriptor, not from the running method. For example,
            // it is "afterCreation" when the descriptor is ajc$tjp_0.
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            // The target must be an IEntityElement. Any other object fails here with
            // ClassCastException, and the catch below sends that through rethrow$ like any other
            // failure.
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            // This is the signature's declaring type, so an instance of a subclass still reports
            // "BasicDocument" here, not its own class name.
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // A true result means the manager has taken the operation over, and the body is not
            // run. A false result runs the body exactly once, after whatever the manager itself
            // did.
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                afterCreation_aroundBody0(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            // Throwable is caught, so checked exceptions from the body, errors, and failures
            // inside the manager all leave through rethrow$. Throwing its result means the method
            // never returns normally after a failure.
            throw rethrow$(th);
        }
    }

    /**
     * This is the same decision as for afterCreation, applied to
     * afterSuggestedPromotionRealization (descriptor ajc$tjp_1). When the manager declines, the
     * body runs with the same instance and join point.
     */
    private static final void afterSuggestedPromotionRealization_aroundBody3$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                afterSuggestedPromotionRealization_aroundBody2(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to applyShoppingCart (descriptor ajc$tjp_2). When the manager handles it,
     * the cart body is skipped completely.
     */
    private static final void applyShoppingCart_aroundBody5$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                applyShoppingCart_aroundBody4(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to automaticRealizeSalesPromotion (descriptor ajc$tjp_3). The manager is
     * consulted before any realization step in the body.
     */
    private static final void automaticRealizeSalesPromotion_aroundBody7$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                automaticRealizeSalesPromotion_aroundBody6(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to beforeValidatePositions (descriptor ajc$tjp_4). When the manager
     * reports the call as handled, the body's pre-validation work does not run.
     */
    private static final void beforeValidatePositions_aroundBody9$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                beforeValidatePositions_aroundBody8(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to calculateDefaultHeaderDiscount (descriptor ajc$tjp_5). The body runs
     * only when the manager declines.
     */
    private static final void calculateDefaultHeaderDiscount_aroundBody11$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                calculateDefaultHeaderDiscount_aroundBody10(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to calculateSalesPromotionSettlementValues (descriptor ajc$tjp_6). When
     * handled, the body's settlement calculation is not performed.
     */
    private static final void calculateSalesPromotionSettlementValues_aroundBody13$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                calculateSalesPromotionSettlementValues_aroundBody12(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to calculateValues (descriptor ajc$tjp_7). The manager's answer decides
     * whether the body computes anything at all.
     */
    private static final void calculateValues_aroundBody15$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                calculateValues_aroundBody14(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to checkSalesPromotionConsistency (descriptor ajc$tjp_8). When handled,
     * the body's consistency check is skipped.
     */
    private static final void checkSalesPromotionConsistency_aroundBody17$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                checkSalesPromotionConsistency_aroundBody16(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to clearAllSuggestedPromotionCollection (descriptor ajc$tjp_9). The body
     * runs only when the manager declines.
     */
    private static final void clearAllSuggestedPromotionCollection_aroundBody19$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                clearAllSuggestedPromotionCollection_aroundBody18(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to clearBenefitsCopy (descriptor ajc$tjp_10). The suffix is 10 even though
     * this method appears eleventh in the list above.
     */
    private static final void clearBenefitsCopy_aroundBody21$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                clearBenefitsCopy_aroundBody20(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to clearCreatedPromotionalDocument (descriptor ajc$tjp_11). The body runs
     * only when the manager declines.
     */
    private static final void clearCreatedPromotionalDocument_aroundBody23$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                clearCreatedPromotionalDocument_aroundBody22(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Applies the guard to clearSelectedLines (descriptor ajc$tjp_12). When the manager reports
     * the call as handled, the body never runs.
     */
    private static final void clearSelectedLines_aroundBody25$advice(BasicDocument ajc$this, JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager eom = EntityOperationManager.getInstance();
            eom.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement thiz = (IEntityElement) thisJoinPoint.getTarget();
            String type = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            boolean handled = eom.around(thiz, type, methodName);
            if (!handled)
            {
                clearSelectedLines_aroundBody24(ajc$this, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }
}
