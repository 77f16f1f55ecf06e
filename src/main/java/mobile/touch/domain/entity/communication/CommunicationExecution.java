package mobile.touch.domain.entity.communication;

import android.util.Pair;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.OnValueChange;
import zallatia.controls.Application;
import zallatia.controls.events.OnRefresh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.OnPersist;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.repository.communication.CommunicationExecutionRepository;
import mobile.touch.repository.communication.CommunicationLackListRepository;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.BasicDocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport
{
    public static final int TASK_UNREALIZED = 1;
    public static final int TASK_REALIZED = 3;

    private static final int LackOfConsumerPromotionMonitoring = 3;
    private static final int LackOfMandatoryCompliant = 4;
    private static final int LackOfTaskExecution = 2;

    private final static int DocumentEntityId;
    private final static String FinishAndBlockText;
    private final static int SurveyEntityId;
    private final static String UnblockedTasksText;
    private final static String UponText;
    private final static String VisitHasUnblockedInformationDescriptionText;
    private final static String VisitHasUnblockedInformationText;
    private final static String VisitHasUnrealizedInformationDescriptionText;
    private final static String VisitHasUnrealizedInformationText;
    private final static String VisitStepHasUnrealizedInformationText;
    private final String VisitStepHasUnrealizedInformationDescriptionText = Dictionary.getInstance().translate("a52612ef-e3ce-4c41-826f-c3bd3b7e5c80", "Należy podać powody niewykonania poszczególnych zadań. Aby przejść do kolejnego kroku bez uzupełniania powodów skorzystaj z opcji Uzupełnij później.", ContextType.UserMessage);
    private final static String UnrealizedTasksText;
    private final static String ObligatoryTasksText;
    private final static String AbortText;
    private final static String ContinueText;
    private final static String FillInLaterText;
    private final static String AuditStepName;
    private final static String FinishText;
    private final static String CommunicationGoalLackReasonText;
    private final static String CloseText;
    private final static Entity _entity;

    private static JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_6 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_13 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_14 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_15 = null;

    private final boolean _audit;
    /**
     * Unlike the other lists, this one is not created here. It stays null until something assigns
     * it.
     */
    private List<CommunicationStep> _auditStepList;
    private final List<CommunicationTaskExecution> _auditTaskExecutionList = new ArrayList<>();
    private final List<CommunicationStep> _communicationStepList = new ArrayList<>();
    private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<>();
    private final List<Integer> _documentsIdToBlock = new ArrayList<>();
    /**
     * Forwards persistence of the owning Communication. The cast is unconditional, so attaching
     * this listener to any other element type fails with ClassCastException when it persists.
     */
    private final OnPersist _onCommunicationPersist = new OnPersist()
    {
        @Override
        public void persist(TouchPersistanceEntityElement entityElement) throws Exception
        {
            CommunicationExecution.this.handleCommunicationPersist((Communication) entityElement);
        }
    };
    /**
     * This listener only ever sets the flag to true. Resetting it depends on other calls to
     * setCommunicationGoalChanged.
     */
    private OnValueChange _onCommunicationGoalChanged = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            CommunicationExecution.this.setCommunicationGoalChanged(true);
        }
    };

    private boolean _canBeClosed;
    /**
     * Rejecting is allowed by default until something clears this flag.
     */
    private boolean _canReject = true;
    private boolean _communicationGoalChanged;
    private boolean _disableLoadExecutions;
    private boolean _isConsumerPromotionFilter;
    private boolean _loading;
    private boolean _refreshAllContent;
    private boolean _invokeStepChanged;
    /**
     * Unrealized tasks are shown by default.
     */
    private boolean _showUnrealizadTask = true;
    private int _communicationStepId;
    private Integer _currentConsumerPromotionTypeId;
    private Integer _lastExecutedStepElementId;
    private Integer _showKPIAfterCommunicationExecution;
    private int _completedExecutionCount;
    /**
     * There is no initializer, so this map is null until assigned. Callers must not expect an
     * empty map.
     */
    private Map<Pair<Integer, Integer>, List<CommunicationTask>> _mandatoryUnrealizedTask;
    private OnRefresh _onRefresh;
    private OnRefresh _persist;

    private Communication _communication;
    private CommunicationExecution _auditedCommunicationExecution;
    private CommunicationLack _communicationLack;
    private CommunicationTaskExecutionRepository _taskExecutionRepository;
    private Integer _communicationCurrentTypeId;

    private boolean _isFinishing;
    private ConsumerPromotionTypeRepository _promotionTypeRepository;
    private BasicDocumentRepository _basicDocumentRepository;
    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;
    private CommunicationLackListRepository _communicationLackListRepository;
    private ProductScopeRepository _productScopeRepository;
    private final CommunicationExecutionRepository _repository;

    static
    {
        // This call must come first in the block. It fills the join point static parts before any
        // later static code runs, because the plain field initializers have already set them to
        // null.
        ajc$preClinit();

        // These texts are translated only once, when the class loads. A language change afterwards
        // is not reflected in these static fields.
        AbortText = Dictionary.getInstance().translate("2fe49ff8-064c-4e09-b3dc-4ed7c344ef08", "Przerwij", ContextType.UserMessage);
        AuditStepName = Dictionary.getInstance().translate("2786e234-b4f9-44cd-9655-a90cddbeee11", "Kontrola", ContextType.UserMessage);
        CloseText = Dictionary.getInstance().translate("31dfaa28-06c2-42d2-a49d-02a0ed252973", "Zamknij", ContextType.UserMessage);
        CommunicationGoalLackReasonText = Dictionary.getInstance().translate("a6753570-d875-11e4-8830-0800200c9a66", "Oznaczenie realizacji celów wizyt", ContextType.UserMessage);
        ContinueText = Dictionary.getInstance().translate("1c5ba1c5-6b26-4e44-a693-3455d70971bd", "Kontynuuj", ContextType.UserMessage);
        // Entity ids are read from the EntityType enum rather than written as literals, so they
        // follow whatever values that enum holds.
        DocumentEntityId = EntityType.Document.getValue();
        FillInLaterText = Dictionary.getInstance().translate("755a8caa-e641-413a-8478-da8bc8706771", "Uzupełnij później", ContextType.UserMessage);
        FinishAndBlockText = Dictionary.getInstance().translate("76fd7ecf-fd8d-4951-b3df-a76dd1376fba", "Zakończ i zablokuj", ContextType.UserMessage);
        FinishText = Dictionary.getInstance().translate("cfc99492-3437-421f-9392-97773593c2a8", "Zakończ", ContextType.UserMessage);
        ObligatoryTasksText = Dictionary.getInstance().translate("8b78c710-cd7a-11e4-8830-0800200c9a66", "Aby kontynuować musisz wykonać wszystkie zadania obowiązkowe", ContextType.UserMessage);
        SurveyEntityId = EntityType.Survey.getValue();
        UnblockedTasksText = Dictionary.getInstance().translate("382cc3d5-f807-4c0c-945a-aa128db1fb8a", "Niezablokowane zadania", ContextType.UserMessage);
        UnrealizedTasksText = Dictionary.getInstance().translate("373bcaf5-53f1-4892-8b00-0b16a7a25ab9", "Niewykonane zadania", ContextType.UserMessage);
        UponText = Dictionary.getInstance().translate("f2ab4e28-7c2b-41da-a5c7-387a158ed3f6", "Dalej", ContextType.UserMessage);
        VisitHasUnblockedInformationDescriptionText = Dictionary.getInstance().translate("368db0f5-f81e-46d2-bb73-de2853e8fd77", "Przy przejściu dalej zostaną one usunięte z systemu", ContextType.UserMessage);
        VisitHasUnblockedInformationText = Dictionary.getInstance().translate("797a1479-995d-4be6-8c56-c9ff0c77eb09", "Wizyta zawiera niezablokowane zadania", ContextType.UserMessage);
        VisitHasUnrealizedInformationDescriptionText = Dictionary.getInstance().translate("8a411864-7d6f-4adc-b608-a7d99b5d58f1", "W celu zakończenia i zablokowania wizyty należy podać powody niewykonania poszczególnych zadań.", ContextType.UserMessage);
        VisitHasUnrealizedInformationText = Dictionary.getInstance().translate("0b4f1af7-8e33-4914-8aea-9ab9bc8d0134", "Wizyta zawiera niewykonane zadania", ContextType.UserMessage);
        VisitStepHasUnrealizedInformationText = Dictionary.getInstance().translate("cf100845-84aa-4435-ae08-5f219e18cafd", "Krok wizyty zawiera niewykonane zadania", ContextType.UserMessage);

        // _entity is assigned last, after all dictionary lookups. Each static final field must be
        // assigned exactly once in this block.
        _entity = EntityType.CommunicationExecution.getEntity();
    }

    /**
     * Builds one static part for each advised method. The advice reads the operation name from the
     * signature it receives, so if a method is renamed, its name string here must change too.
     * Otherwise EntityOperationManager.around is asked about the old name.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory("CommunicationExecution.java", CommunicationExecution.class);

        // The modifier "1" is the Java flag for public. Every signature here declares no
        // parameters, throws java.lang.Exception and returns void, matching the advised methods.
        ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 492);

        ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "deleteLacks", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 500);

        // Fields are not assigned in numeric order. Each ajc$tjp_N belongs to the method named in
        // its own call, not to a position in this list.
        ajc$tjp_10 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "previousStep", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2314);

        ajc$tjp_11 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "refresh", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2329);

        ajc$tjp_12 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "reject", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2381);

        ajc$tjp_13 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "startExecution", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2438);

        ajc$tjp_14 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "superPersist", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2444);

        ajc$tjp_15 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "updateExecuteStateForTasks", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2448);

        ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "deleteTaskForAspectsWithoutExeceutionForAdditionalLevel", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 535);

        ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "finishAndBlock", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 811);

        ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "finishWithoutBlocking", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 877);

        ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "invokeStepChanged", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2114);

        ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadTaskExecutionCollection", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2243);

        ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "nextStep", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2280);

        ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2292);

        ajc$tjp_9 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persistAfterRefresh", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 2298);
    }

    // Each advice lets the entity operation manager take over the operation; the original body runs only when it does not.
    private static final void clearSignatures_aroundBody1$advice(CommunicationExecution execution, JoinPoint point,
                                                                 TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint joinPoint,
                                                                 JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            // The application is set on every call, before around, so the manager has it even for
            // the first operation after start-up.
            mgr.setApplication(Application.getInstance().getApplication());
            // The name comes from the advised method's static part, so it is the public method
            // name, not this advice's name.
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            // The mapping is the simple name of the declaring type, which is the same for every
            // advised method of this class.
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                clearSignatures_aroundBody0(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            // Any Throwable from the manager or from the body, checked ones included, is passed to
            // rethrow$ and its result thrown. If around itself throws, the body never runs.
            throw rethrow$(thrown);
        }
    }

    /**
     * This follows the same pattern as clearSignatures: the manager may take over deleteLacks, and
     * deleteLacks_aroundBody2 runs only when around returns false.
     */
    private static final void deleteLacks_aroundBody3$advice(CommunicationExecution execution, JoinPoint point,
                                                             TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint joinPoint,
                                                             JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            // If this returns true, the lacks body is skipped entirely, so any side effects it
            // would have are left to the manager.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                deleteLacks_aroundBody2(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * This follows the same pattern for the additional-level task cleanup. The name passed to the
     * manager is the full advised method name as spelled in the signature.
     */
    private static final void deleteTaskForAspectsWithoutExeceutionForAdditionalLevel_aroundBody5$advice(CommunicationExecution execution,
                                                                                                          JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure,
                                                                                                          JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            // The manager sees the misspelled method name exactly as written. Matching rules on
            // the manager side must use this same spelling.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                deleteTaskForAspectsWithoutExeceutionForAdditionalLevel_aroundBody4(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * This follows the same pattern for finishAndBlock. When the manager handles it, nothing in
     * finishAndBlock_aroundBody6 runs.
     */
    private static final void finishAndBlock_aroundBody7$advice(CommunicationExecution execution, JoinPoint point,
                                                                TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint joinPoint,
                                                                JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            // If around returns false, the finish-and-block body runs here. Exceptions from it
            // reach the caller through rethrow$.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                finishAndBlock_aroundBody6(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * This follows the same pattern for finishWithoutBlocking. The body in
     * finishWithoutBlocking_aroundBody8 runs only when the manager declines.
     */
    private static final void finishWithoutBlocking_aroundBody9$advice(CommunicationExecution execution, JoinPoint point,
                                                                       TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint joinPoint,
                                                                       JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                finishWithoutBlocking_aroundBody8(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * This follows the same pattern for invokeStepChanged. Whether the step change is applied
     * locally depends on the return value of around.
     */
    private static final void invokeStepChanged_aroundBody11$advice(CommunicationExecution execution, JoinPoint point,
                                                                    TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint joinPoint,
                                                                    JoinPoint.StaticPart enclosingStaticPart)
    {
        try
        {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            // A true result means the manager performed the step change itself, so
            // invokeStepChanged_aroundBody10 is not called.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                invokeStepChanged_aroundBody10(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
}
