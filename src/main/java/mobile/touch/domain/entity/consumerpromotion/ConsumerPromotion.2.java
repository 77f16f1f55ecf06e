package mobile.touch.domain.entity.consumerpromotion;
import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.algorithm.AlgorithmDefinition;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;

import neon.core.component.CommandMultiplicationProvider;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ConsumerPromotion
    extends BudgetAttributeSupport
    implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport, CommandMultiplicationProvider
{
    /**
     * This stays null until the accessor below first runs. Switch code should read it through that
     * accessor, never directly.
     */
    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$algorithm$AlgorithmDefinition;
    
    // Each advice runs the original method body only when the entity operation manager has not handled the call.
    private static final void disableChoiceOfUserBudget_aroundBody5$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            // The manager is fetched on every call rather than kept in a field, so each advice
            // uses whatever instance getInstance returns at that moment.
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            // The application is set on the shared manager before every lookup, so the manager
            // works against the current application even if it changed since the previous advice
            // ran.
            mgr.setApplication(Application.getInstance().getApplication());
            // The static part yields only the bare method name, such as
            // "disableChoiceOfUserBudget", with no parameter types. Overloads of one name would
            // therefore share one key.
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            // If the target is not an IEntityElement, this cast throws ClassCastException. That
            // exception leaves through the catch below like any other failure, and the body does
            // not run.
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            // The key is the simple name of the type that declares the method, for example
            // "ConsumerPromotion", not the runtime class of the target. An instance of a subclass
            // is looked up under this same name.
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // The manager is always consulted before the body. Anything it changes on the entity
            // is already visible when the body runs, and a true result skips the body entirely.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                // The body receives only the instance and the join point. No arguments are
                // forwarded because the advised method takes none.
                disableChoiceOfUserBudget_aroundBody4(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            // Failures from the manager lookup and from the body both arrive here and are not
            // swallowed; whatever rethrow$ returns is what the caller sees thrown.
            throw rethrow$(ex);
        }
    }

    private static final void doActionAfterDateChanged_aroundBody7$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // No lock is taken around the lookup and the body, so two concurrent calls on the same
            // entity are not serialised by this advice.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                doActionAfterDateChanged_aroundBody6(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void headerPersist_aroundBody9$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                // When the manager handles headerPersist, this body is skipped, so nothing this
                // class would write for the header happens on that call.
                headerPersist_aroundBody8(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadActivitiesBudget_aroundBody13$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadActivitiesBudget_aroundBody12(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadActivities_aroundBody11$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadActivities_aroundBody10(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadBudgetData_aroundBody15$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadBudgetData_aroundBody14(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadBudgetTypeData_aroundBody17$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadBudgetTypeData_aroundBody16(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadBudgetsForObjects_aroundBody19$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadBudgetsForObjects_aroundBody18(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadObjects_aroundBody21$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadObjects_aroundBody20(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void loadOtherBudgetData_aroundBody23$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                loadOtherBudgetData_aroundBody22(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void lockBudgetAttributes_aroundBody25$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                lockBudgetAttributes_aroundBody24(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void lockRestrictionAttributes_aroundBody27$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                lockRestrictionAttributes_aroundBody26(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void persist_aroundBody29$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                // A true result for persist means this class performs none of its own persistence
                // for the call; the manager's handling is all that happens.
                persist_aroundBody28(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void reloadBudgetBeforePersist_aroundBody31$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                reloadBudgetBeforePersist_aroundBody30(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void reloadConsumerPromotionRoles_aroundBody33$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                reloadConsumerPromotionRoles_aroundBody32(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void remove_aroundBody35$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                // A handled remove skips this body entirely, and the entity stays as the manager
                // left it.
                remove_aroundBody34(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void tmpPersist_aroundBody37$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                // As with persist, the tmpPersist body is bypassed whenever the manager reports
                // the call as handled.
                tmpPersist_aroundBody36(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    private static final void updateContractActivities_aroundBody39$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                updateContractActivities_aroundBody38(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    // Lazily builds the cached ordinal-to-case table used when switching on AlgorithmDefinition.
    static int[] $SWITCH_TABLE$mobile$touch$domain$entity$algorithm$AlgorithmDefinition() {
        int[] table = $SWITCH_TABLE$mobile$touch$domain$entity$algorithm$AlgorithmDefinition;
        // The table is built on first use and reused afterwards. No lock guards this, so two
        // threads can each build one; both hold identical values, and whichever store lands last
        // serves later calls.
        if (table == null) {
            // The table is sized from the enum as it exists at runtime. A constant not listed
            // below keeps a slot of 0, which matches no case label and falls through to the
            // default branch.
            table = new int[AlgorithmDefinition.values().length];
            // Each slot has its own guard, so if a constant is missing from the runtime
            // AlgorithmDefinition, the NoSuchFieldError affects only that slot and the remaining
            // entries are still filled.
            try {
                // The stored numbers are case indexes and do not depend on ordinals. For example,
                // Unknown gets 1 and DaysForward gets 2 wherever those constants sit in the enum.
                table[AlgorithmDefinition.DaysForward.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.DefaultFieldValueForDocument.ordinal()] = 10;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.DefaultSupplier.ordinal()] = 5;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.DocumentPositionsSum.ordinal()] = 12;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.FiscalId.ordinal()] = 14;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.LegalId.ordinal()] = 13;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.MinimalTextLength.ordinal()] = 6;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.MinimumDate.ordinal()] = 4;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.NextCommunicationDateAlgorithm.ordinal()] = 11;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.Nip.ordinal()] = 7;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.Regon.ordinal()] = 8;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.RegularExpression.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.Unknown.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                table[AlgorithmDefinition.ValueFromDocument.ordinal()] = 9;
            } catch (NoSuchFieldError e) {}
            // The field is stored only after every slot is filled, so later calls on this thread
            // skip the rebuild and return the finished table.
            $SWITCH_TABLE$mobile$touch$domain$entity$algorithm$AlgorithmDefinition = table;
        }
        // Callers index this table by ordinal and must not write to it, because the same array is
        // shared by every later switch.
        return table;
    }

}
