package mobile.touch.domain.entity.communication;

import zallatia.common.entity.IEntityElement;
import zallatia.controls.Application;
import zallatia.controls.calendar.items.ICalendarEvent;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Entity for a communication that also acts as signature holder, address collection and calendar
 * event. Each advised method runs through a matching advice below, so the entity operation manager
 * can take over any of them by name.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, IAddressCollectionSupport, ICalendarEvent {
    /**
     * Static parts for the advised methods, one per method, set in ajc$preClinit and null until it
     * has run. The suffix follows the alphabetical order of the method names, and the fields are
     * listed in string order, so tjp_10 comes right after tjp_1.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_10;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_11;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_12;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_13;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_14;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_9;

    // Builds the join point static parts of the advised methods.
    private static void ajc$preClinit() {
        // Every signature here is public ("1" is the public modifier bit), has no parameters,
        // declares java.lang.Exception and returns void. The file name and class only label the
        // join points.
        Factory factory = new Factory("Communication.java", Communication.class);
        // The method name in each signature is the name the advice hands to the manager. Renaming
        // a method without changing this string makes the manager look it up under the old name.
        ajc$tjp_0 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.communication.Communication",
                "", "", "java.lang.Exception", "void"), 1142);
        ajc$tjp_1 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "afterLoad", "mobile.touch.domain.entity.communication.Communication", "",
                "", "java.lang.Exception", "void"), 1153);
        ajc$tjp_10 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.communication.Communication", "", "",
                "java.lang.Exception", "void"), 4330);
        ajc$tjp_11 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "setAddresses", "mobile.touch.domain.entity.communication.Communication", "",
                "", "java.lang.Exception", "void"), 4358);
        ajc$tjp_12 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "setDates", "mobile.touch.domain.entity.communication.Communication", "", "",
                "java.lang.Exception", "void"), 4445);
        ajc$tjp_13 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updateGoalsByStatus",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 4600);
        ajc$tjp_14 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updateUserCommunicationTimeLog",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 4664);
        ajc$tjp_2 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearCommunicationGoal",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 1341);
        ajc$tjp_3 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearControls", "mobile.touch.domain.entity.communication.Communication",
                "", "", "java.lang.Exception", "void"), 1350);
        ajc$tjp_4 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.communication.Communication",
                "", "", "java.lang.Exception", "void"), 1405);
        ajc$tjp_5 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "deleteUserCommunicationTimeLog",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 1420);
        ajc$tjp_6 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "initCommunicationDefinitionRepository",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 3743);
        ajc$tjp_7 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "initializeUserCommunicationTimeLog",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 3749);
        ajc$tjp_8 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "loadCommunicationGoal",
                "mobile.touch.domain.entity.communication.Communication", "", "", "java.lang.Exception", "void"), 4091);
        ajc$tjp_9 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.communication.Communication", "", "",
                "java.lang.Exception", "void"), 4184);
    }

    //<editor-fold desc="Around advices methods">
    // Each advice lets the entity operation manager handle the call first and runs the
    // original method body only when the manager did not handle it.
    private static final void afterCreation_aroundBody1$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // A Throwable catch is needed because the advised methods declare Exception while the
        // advice declares nothing. Since rethrow$ is used in a throw statement here, it must
        // return an unchecked type.
        try {
            // The application is set on every call, before around, so the manager always decides
            // against the current application rather than one left over from an earlier call.
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            // The method name comes from the enclosing static part, for example "afterCreation".
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            // The cast requires the target to be an entity element. The target is the instance
            // being advised, not a copy.
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            // The mapping is the simple name of the declaring type, "Communication" for every
            // advice in this class, so the manager tells entities apart by this name and methods
            // by the name above.
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // true means the manager handled the call, and the creation body is skipped entirely.
            // false runs the body with the original join point.
            if (!mgr.around(entity, entityMapping, methodName)) {
                afterCreation_aroundBody0(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            // Exceptions from the manager and from the body leave the same way, so callers cannot
            // tell which one failed.
            throw rethrow$(undeclared$);
        }
    }

    private static final void afterLoad_aroundBody3$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles afterLoad, nothing from the body runs after loading.
            if (!mgr.around(entity, entityMapping, methodName)) {
                afterLoad_aroundBody2(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void clearCommunicationGoal_aroundBody5$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // The manager can replace clearing of the goal. The body then never runs, so any goal
            // state stays as the manager leaves it.
            if (!mgr.around(entity, entityMapping, methodName)) {
                clearCommunicationGoal_aroundBody4(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void clearControls_aroundBody7$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // Same handled/not-handled rule as afterCreation, keyed by the name "clearControls".
            if (!mgr.around(entity, entityMapping, methodName)) {
                clearControls_aroundBody6(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void clearSignatures_aroundBody9$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When handled, the signatures are only cleared if the manager clears them itself.
            if (!mgr.around(entity, entityMapping, methodName)) {
                clearSignatures_aroundBody8(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void deleteUserCommunicationTimeLog_aroundBody11$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // Deleting the time log runs only when the manager does not claim
            // "deleteUserCommunicationTimeLog".
            if (!mgr.around(entity, entityMapping, methodName)) {
                deleteUserCommunicationTimeLog_aroundBody10(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void initCommunicationDefinitionRepository_aroundBody13$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // A handled repository init skips the body, so anything it would set up stays as the
            // manager leaves it.
            if (!mgr.around(entity, entityMapping, methodName)) {
                initCommunicationDefinitionRepository_aroundBody12(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void initializeUserCommunicationTimeLog_aroundBody15$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // Setting up the time log is skipped when the manager claims
            // "initializeUserCommunicationTimeLog".
            if (!mgr.around(entity, entityMapping, methodName)) {
                initializeUserCommunicationTimeLog_aroundBody14(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void loadCommunicationGoal_aroundBody17$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // Loading the goal runs only when the manager returns false for
            // "loadCommunicationGoal".
            if (!mgr.around(entity, entityMapping, methodName)) {
                loadCommunicationGoal_aroundBody16(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void persist_aroundBody19$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager returns true, this class does not run its own persist body; saving
            // then depends on what the manager did.
            if (!mgr.around(entity, entityMapping, methodName)) {
                persist_aroundBody18(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void remove_aroundBody21$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // Likewise, removal by this class happens only when the manager returns false for
            // "remove".
            if (!mgr.around(entity, entityMapping, methodName)) {
                remove_aroundBody20(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void setAddresses_aroundBody23$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // setAddresses is advised as a no-argument method, so the manager sees only the entity
            // and the name, with no address data.
            if (!mgr.around(entity, entityMapping, methodName)) {
                setAddresses_aroundBody22(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void setDates_aroundBody25$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // setDates is also advised without arguments; the manager gets only the entity and
            // "setDates".
            if (!mgr.around(entity, entityMapping, methodName)) {
                setDates_aroundBody24(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void updateGoalsByStatus_aroundBody27$advice(Communication ajc$this, JoinPoint point,
            TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
            JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // When the manager handles "updateGoalsByStatus", the goals are not updated here.
            if (!mgr.around(entity, entityMapping, methodName)) {
                updateGoalsByStatus_aroundBody26(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    private static final void updateUserCommunicationTimeLog_aroundBody29$advice(Communication ajc$this,
            JoinPoint point, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure,
            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            // The time log update is the last advised method in name order and follows the same
            // rule: it runs only when the manager returns false.
            if (!mgr.around(entity, entityMapping, methodName)) {
                updateUserCommunicationTimeLog_aroundBody28(ajc$this, point);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    //</editor-fold>
}
