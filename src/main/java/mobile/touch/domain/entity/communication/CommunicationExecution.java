/*
 * Runs one visit, held as a Communication, through its ordered steps. It keeps the visit's steps,
 * the task executions loaded for them, and optional audit steps and audit executions, and it
 * decides for each mandatory task whether an execution realizes it. UI getters read the current
 * step, chosen by _communicationStepId, to build titles, button texts and flags, while nextStep,
 * previousStep and refresh change the step and reload executions through
 * CommunicationTaskExecutionRepository. Open mandatory tasks are collected in
 * _mandatoryUnrealizedTask, and the lack reasons the user enters are written back onto them as
 * CommunicationLack objects. The visit ends through finishAndBlock (which persist also reaches),
 * finishWithoutBlocking or reject; each saves through the base class and marks the execution as
 * closable, and sixteen public operations run inside TouchEntityElementAspect advice.
 */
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
import zallatia.common.Logger;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import java.util.Iterator;
import java.util.Set;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.communication.CommunicationStateInfoProvider;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.survey.SurveyRepository;
import java.util.LinkedHashMap;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.task.MethodOfCalculationDutyTasksCRMCommunication;
import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import java.util.HashMap;
import java.util.ListIterator;
import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.productscope.ProductScope;
import zallatia.common.exception.ExceptionHandler;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationType;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;

/**
 * Signature and address-collection support is handed on to the wrapped Communication. Most of
 * those getters return its values, and a few return null here.
 */
public class CommunicationExecution extends TouchPersistanceEntityElement implements ISignatureSupport, IAddressCollectionSupport
{
    /**
     * Execute-state codes. updateExecuteStateForTasks writes the same two values as literals: 3
     * when a task is realized and 1 when it is not.
     */
    public static final int TASK_UNREALIZED = 1;
    public static final int TASK_REALIZED = 3;

    /**
     * Lack type codes. The checks below compare against LackOfMandatoryCompliant (4), and
     * setupLackForAllTasks writes 2, 3 and 4 as literals with the same values; 4 is the type it
     * gives tasks listed under the ProductScope entity.
     */
    private static final int LackOfConsumerPromotionMonitoring = 3;
    private static final int LackOfMandatoryCompliant = 4;
    private static final int LackOfTaskExecution = 2;

    /** Identifier of the document entity. */
    private final static int DocumentEntityId;
    /**
     * These static texts are filled once, through Dictionary, in the static initializer below. The
     * language is therefore fixed when the class loads.
     */
    private final static String FinishAndBlockText;
    /** Identifier of the survey entity. */
    private final static int SurveyEntityId;
    private final static String UnblockedTasksText;
    private final static String UponText;
    /** Description info when flag _showUnrealizadTask is false. */
    private final static String VisitHasUnblockedInformationDescriptionText;
    /** Info when flag _showUnrealizadTask is false. */
    private final static String VisitHasUnblockedInformationText;
    /** Description info for the last step when flag _showUnrealizadTask is true. */
    private final static String VisitHasUnrealizedInformationDescriptionText;
    /** Info for the last step when flag _showUnrealizadTask is true. */
    private final static String VisitHasUnrealizedInformationText;
    /** Info for a step other than the last one when flag _showUnrealizadTask is true. */
    private final static String VisitStepHasUnrealizedInformationText;
    /**
     * Unlike its siblings, this text is an instance field, so it is translated again each time an
     * execution is built.
     */
    private final String VisitStepHasUnrealizedInformationDescriptionText = Dictionary.getInstance().translate("a52612ef-e3ce-4c41-826f-c3bd3b7e5c80", "Należy podać powody niewykonania poszczególnych zadań. Aby przejść do kolejnego kroku bez uzupełniania powodów skorzystaj z opcji Uzupełnij później.", ContextType.UserMessage);
    private final static String UnrealizedTasksText;
    /** Info when the current step is mandatory. */
    private final static String ObligatoryTasksText;
    private final static String AbortText;
    private final static String ContinueText;
    private final static String FillInLaterText;
    /** Name of the visit audit step. */
    private final static String AuditStepName;
    private final static String FinishText;
    private final static String CommunicationGoalLackReasonText;
    private final static String CloseText;
    /**
     * Entity descriptor that is passed to the base constructor and to EntityElementFinder in find.
     */
    private final static Entity _entity;

    /**
     * Static join-point parts, one for each wrapped public method, created in ajc$preClinit. Each
     * wrapper passes its part to the before, around and after advice. The numbering does not
     * follow method order: ajc$tjp_7 is nextStep and ajc$tjp_8 is persist.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    /** Static join point of finishWithoutBlocking. */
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

    /**
     * Set once in the constructor and only reported back by isAudit.
     */
    private final boolean _audit;
    /** List of the audit communication steps. */
    private List<CommunicationStep> _auditStepList;
    /** List of the audit task executions. */
    private final List<CommunicationTaskExecution> _auditTaskExecutionList = new ArrayList<>();
    /** List of visit steps. */
    private final List<CommunicationStep> _communicationStepList = new ArrayList<>();
    /** List of task executions. */
    private final List<CommunicationTaskExecution> _communicationTaskExecutionList = new ArrayList<>();
    /**
     * Element ids of documents to block, refilled by refreshDocumentsIdToBlockCollection. The
     * exists checks treat a document execution listed here as realized, getExecutionsToDelete
     * skips it, and blockDocuments walks the list.
     */
    private final List<Integer> _documentsIdToBlock = new ArrayList<>();
    /**
     * Handed out by getOnCommunicationPersist. When the Communication is saved, this handler
     * replaces _communication with a freshly found copy and keeps the running time log.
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
     * Handed out by getOnCommunicationGoalChanged. A goal change sets the flag here and on every
     * step, which later makes refresh and existProductScopeToShow recalculate the product scope.
     */
    private OnValueChange _onCommunicationGoalChanged = new OnValueChange()
    {
        @Override
        public void changed() throws Exception
        {
            CommunicationExecution.this.setCommunicationGoalChanged(true);
        }
    };

    /** Flag, whether the visit can be closed. */
    private boolean _canBeClosed;
    /** Whether we can refuse the visit. */
    private boolean _canReject = true;
    private boolean _communicationGoalChanged;
    /**
     * One-shot switch: the next loadTaskExecutionCollection clears it and returns without loading.
     */
    private boolean _disableLoadExecutions;
    /** Flag if promotions are displayed as filters. */
    private boolean _isConsumerPromotionFilter = false;
    private boolean _loading;
    /**
     * _refreshAllContent, _lastExecutedStepElementId and _completedExecutionCount together hold a
     * snapshot taken by markRefreshContent. isRefreshAllContent compares a fresh count against
     * that snapshot.
     */
    private boolean _refreshAllContent;
    /**
     * Set by nextStep and previousStep. The next refresh clears it and fires invokeStepChanged, so
     * the UI events come after the executions have reloaded.
     */
    private boolean _invokeStepChanged;
    /** Show informing about unrealized task. */
    private boolean _showUnrealizadTask = true;
    /** Visit step identifier. */
    private int _communicationStepId;
    /** Identifier of the current Consumer Promotion type ID. */
    private Integer _currentConsumerPromotionTypeId;
    private Integer _lastExecutedStepElementId;
    /**
     * Cached value of an app parameter, stored as 1 or 0. Null means it has not been read yet.
     */
    private Integer _showKPIAfterCommunicationExecution;
    private int _completedExecutionCount;
    /**
     * Keyed by (step element entity id, task entity element id) and built by
     * getMandatoryUnrealizedTask. removeLackForAllTasks, setupLackForAllTasks and
     * getTaskCollectionForDocumentType read it. It stays null until the first
     * getMandatoryUnrealizedTask call.
     */
    private Map<Pair<Integer, Integer>, List<CommunicationTask>> _mandatoryUnrealizedTask;
    private OnRefresh _onRefresh;
    /**
     * When set, persistAfterRefresh calls this handler instead of saving through the base class.
     */
    private OnRefresh _persist;

    /** Visit. */
    private Communication _communication;
    /** Visit which the task audit applies to. */
    private CommunicationExecution _auditedCommunicationExecution;
    /** Communication lack. */
    private CommunicationLack _communicationLack;
    /**
     * Created on first use by loadTaskExecutionCollection.
     */
    private CommunicationTaskExecutionRepository _taskExecutionRepository;
    /**
     * When it equals 1 and an audited execution is set, the filter button, the pending step-change
     * events and the many-steps flag follow the audited execution instead of this one.
     */
    private Integer _communicationCurrentTypeId;

    /**
     * Set to true by finishAndBlock and finishWithoutBlocking and never reset in this class.
     */
    private boolean _isFinishing;
    /** Consumer promotion type repository. */
    private ConsumerPromotionTypeRepository _promotionTypeRepository;
    /**
     * Fetched from RepositoryFactory on first need, in the constructor for a review or in
     * finishAndBlock.
     */
    private BasicDocumentRepository _basicDocumentRepository;
    /** Availability check document repository. */
    private AvailabilityCheckDocumentRepository _availabilityCheckDocumentRepository;
    /** Data access object. */
    private CommunicationLackListRepository _communicationLackListRepository;
    /**
     * Created on first use by getNotComplaintMandatoryScopeCollection.
     */
    private ProductScopeRepository _productScopeRepository;
    /**
     * refresh does nothing while this is null.
     */
    private final CommunicationExecutionRepository _repository;

    static
    {
        // The join-point parts are built first, then each text and entity id is filled exactly
        // once.
        ajc$preClinit();

        AbortText = Dictionary.getInstance().translate("2fe49ff8-064c-4e09-b3dc-4ed7c344ef08", "Przerwij", ContextType.UserMessage);
        AuditStepName = Dictionary.getInstance().translate("2786e234-b4f9-44cd-9655-a90cddbeee11", "Kontrola", ContextType.UserMessage);
        CloseText = Dictionary.getInstance().translate("31dfaa28-06c2-42d2-a49d-02a0ed252973", "Zamknij", ContextType.UserMessage);
        CommunicationGoalLackReasonText = Dictionary.getInstance().translate("a6753570-d875-11e4-8830-0800200c9a66", "Oznaczenie realizacji celów wizyt", ContextType.UserMessage);
        ContinueText = Dictionary.getInstance().translate("1c5ba1c5-6b26-4e44-a693-3455d70971bd", "Kontynuuj", ContextType.UserMessage);
        // Entity ids that the exists and delete logic compare against execution entity ids.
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

        // Taken from EntityType, so every instance shares one descriptor.
        _entity = EntityType.CommunicationExecution.getEntity();
    }

    /**
     * Builds one static part for each wrapped public method. Each part names the method, this
     * class, the thrown Exception and a void return; the wrappers then read these parts from the
     * static fields.
     */
    private static void ajc$preClinit()
    {
        Factory factory = new Factory("CommunicationExecution.java", CommunicationExecution.class);

        ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 492);

        ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "deleteLacks", "mobile.touch.domain.entity.communication.CommunicationExecution", "", "", "java.lang.Exception", "void"), 500);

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
            // The shared manager is given the current application on every call, before around is
            // asked.
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = enclosingStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) joinPoint.getTarget();
            String entityMapping = joinPoint.getSignature().getDeclaringType().getSimpleName();
            // A true result skips the body entirely, so none of the signature clearing in
            // clearSignatures_aroundBody0 runs.
            if (!mgr.around(entity, entityMapping, methodName))
            {
                clearSignatures_aroundBody0(execution, point);
            }
        }
        catch (Throwable thrown)
        {
            // Any throwable, checked or not, leaves through rethrow$ unchanged, so callers see the
            // original exception type.
            throw rethrow$(thrown);
        }
    }

    /**
     * Guards the deleteLacks body in the same way as the other advice methods.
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
     * If the manager handles it, no mode-2 task is deleted or stripped of its detail ids.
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
     * If the manager handles finishAndBlock, none of the blocking, deleting or saving runs, and
     * _canBeClosed keeps its old value.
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
     * If the manager handles finishWithoutBlocking, the lack reasons stay and nothing is saved.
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
     * If the manager handles it, no step property change is published from this object.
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

    // Each advice below runs the original method body only when the entity operation manager
    // did not handle the operation itself.

    private static final void loadTaskExecutionCollection_aroundBody13$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                loadTaskExecutionCollection_aroundBody12(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * A handled nextStep leaves the current step and the time logs unchanged.
     */
    private static final void nextStep_aroundBody15$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                nextStep_aroundBody14(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * A handled persistAfterRefresh skips both the _persist handler and the base save.
     */
    private static final void persistAfterRefresh_aroundBody19$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                persistAfterRefresh_aroundBody18(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * persist is wrapped once here, and the finishAndBlock it calls is wrapped again, so both
     * operations pass through the manager.
     */
    private static final void persist_aroundBody17$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                persist_aroundBody16(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * A handled previousStep leaves the current step and the time logs unchanged.
     */
    private static final void previousStep_aroundBody21$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                previousStep_aroundBody20(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * A handled refresh keeps the execution lists as they were, because the clearing happens
     * inside the body.
     */
    private static final void refresh_aroundBody23$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                refresh_aroundBody22(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * A handled reject leaves the visit status and the product scopes untouched.
     */
    private static final void reject_aroundBody25$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                reject_aroundBody24(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Guards the startExecution body in the same way as the others.
     */
    private static final void startExecution_aroundBody27$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                startExecution_aroundBody26(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * Guards the plain base save reached through superPersist.
     */
    private static final void superPersist_aroundBody29$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                superPersist_aroundBody28(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

    /**
     * A handled update leaves every task's execute state as it was.
     */
    private static final void updateExecuteStateForTasks_aroundBody31$advice(CommunicationExecution communicationExecution,
            JoinPoint point, TouchEntityElementAspect aspectInstance, AroundClosure aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
    {
        try
        {
            EntityOperationManager entityOperationManager = EntityOperationManager.getInstance();
            entityOperationManager.setApplication(Application.getInstance().getApplication());
            String operationName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String mappingName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (entityOperationManager.around(entity, mappingName, operationName) == false)
            {
                updateExecuteStateForTasks_aroundBody30(communicationExecution, point);
            }
        }
        catch (Throwable th)
        {
            throw rethrow$(th);
        }
    }

	
	/**
	 * Stores the visit, the repository and the audit flag, and starts the user time log on the
	 * Communication. For a review, it then deletes the visit's interim documents at once.
	 */
	public CommunicationExecution(Communication communication, CommunicationExecutionRepository repository, boolean audit)
			throws Exception
	{
		super(_entity, null);
		
		_communication = communication;
		_repository = repository;
		_audit = audit;
		
		_communication.initializeUserCommunicationTimeLog();
		
		if (_communication.isReview())
		{
			// The field is always null during construction, so the repository is always fetched
			// here.
			if (_basicDocumentRepository == null)
			{
				_basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().
						getEntityRepository(EntityType.BasicDocument.getValue());
			}
			
			_basicDocumentRepository.deleteInterimDocumentForCommunication(_communication.getCommunicationId());
		}
	}
	
	/**
	 * Looks the execution up by its CommunicationId key through EntityElementFinder and casts the
	 * result to this class.
	 */
	public static CommunicationExecution find(int communicationId)
			throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", communicationId);
		
		return (CommunicationExecution)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	@Override
	public void addAddressCollection(AddressCollection addressCollection)
			throws Exception 
	{
		// Adds through getAddressCollections, which hands on to the Communication.
		getAddressCollections().add(addressCollection);
	}

	public void addAllAuditTaskExecution(List<CommunicationTaskExecution> auditTaskExecution)
	{
		// Unlike addAllTaskExecution, this does not re-evaluate _canReject.
		_auditTaskExecutionList.addAll(auditTaskExecution);
	}
	
	public void addAllSteps(List<CommunicationStep> steps)
	{
		_communicationStepList.addAll(steps);
	}
	
	public void addAllTaskExecution(List<CommunicationTaskExecution> taskExecutionList)
			throws Exception
	{
		// Adding executions re-evaluates _canReject, which may fire a CanReject property change.
		_communicationTaskExecutionList.addAll(taskExecutionList);
		updateCanReject();
	}
	
	public void addAuditStep(CommunicationStep auditStep)
	{
		// The audit step list is created lazily, so getAuditStepList returns null until the first
		// audit step arrives. Code that walks audit steps checks for that null.
		if (_auditStepList == null)
		{
			_auditStepList = new ArrayList<CommunicationStep>();
		}
		
		_auditStepList.add(auditStep);
	}
	
	public void addStep(CommunicationStep step)
	{
		_communicationStepList.add(step);
	}
	
	public void addTaskExecution(CommunicationTaskExecution taskExecution)
			throws Exception
	{
		_communicationTaskExecutionList.add(taskExecution);
		// One added execution from the current visit, such as a survey, can turn rejection off.
		updateCanReject();
	}
	
	@Override
	public boolean availableForAddressOrigin(AddressOrigin addressOrigin)
	{
		return _communication.availableForAddressOrigin(addressOrigin);
	}
	
	@Override
	public boolean availableForSignatureOrigin(SignatureOrigin signatureOrigin)
	{
		return _communication.availableForSignatureOrigin(signatureOrigin);
	}	
	
	@Override
	public void clearSignatures()
			throws Exception 
	{
		// Each wrapper builds a join point for this call and runs the aspect's before advice, then
		// the around advice. The after advice runs in finally, so it also runs when the body
		// throws.
		JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
			clearSignatures_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_0);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
		}
	}

	private static final void clearSignatures_aroundBody0(CommunicationExecution communicationExecution, JoinPoint point)
	{
		try
		{
			// Signatures live on the Communication; this body only forwards the call.
			communicationExecution._communication.clearSignatures();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void deleteLacks()
			throws Exception
	{
		// Same wrapper shape as clearSignatures.
		JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
			deleteLacks_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
		}
	}

	private static final void deleteLacks_aroundBody2(CommunicationExecution communicationExecution, JoinPoint point)
	{
		try
		{

		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void deleteTaskForAspectsWithoutExeceutionForAdditionalLevel()
			throws Exception 
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
			deleteTaskForAspectsWithoutExeceutionForAdditionalLevel_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_2);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
		}
	}

	/**
	 * Walks the document-definition and survey-definition elements of every step. For each
	 * non-deleted mandatory task in mandatory mode 2 with an additional execution level, it checks
	 * for a realized execution that matches all of the task's keys. The outcome then decides
	 * whether the task is kept, deleted or stripped of its detail ids.
	 */
	private static final void deleteTaskForAspectsWithoutExeceutionForAdditionalLevel_aroundBody4(CommunicationExecution communicationExecution, JoinPoint point)
	{
		try
		{
			for (CommunicationStep step : communicationExecution._communicationStepList)
			{
				for (CommunicationStepElement stepElement : step.getCommunicationStepElementList())
				{
					if ((stepElement.getContentTypeEntityId() == EntityType.DocumentDefinition.getValue()) ||
						(stepElement.getContentTypeEntityId() == EntityType.SurveyDefinition.getValue()))
					{
						for (CommunicationTask task : stepElement.getCommunicationTaskList())
						{
							// A lack counts only when it exists and is not in the Deleted state.
							boolean lackExist = ((task.getCommunicationLack() != null) &&
									(!task.getCommunicationLack().getState().equals(EntityState.Deleted)));

							if ((!task.getState().equals(EntityState.Deleted) && (task.isMandatory())))
							{
								CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();

								if (taskDefinitionInfo != null)
								{
									// Tryb obowiązkowości akcji 2 - dodatkowy poziom wykonania
									if ((taskDefinitionInfo.getActionMandatoryModeId().intValue() == 2)
											&& (task.isAdditionalExecutionLevelDefined()))
									{
										// The task's detail ids are passed on, so null detail ids
										// match only executions whose detail ids are also null.
										// onlyCurrentSchedule is false.
										boolean executionExist = communicationExecution.existsTaskExecution(
												stepElement.getStepElementEntityId(), task.getEntityElementId(),
												task.getLinkedEntityId(), task.getLinkedEntityElementId(),
												task.getDetailEntityId(), task.getDetailEntityElementId(),
												CommunicationExecutionState.Realized, false);

										// Example: no lack and no execution marks the task
										// Deleted; a lack without an execution clears the task's
										// detail ids; any matching execution leaves the task as it
										// is.
										if (!lackExist && !executionExist)
										{
											task.setState(EntityState.Deleted);
										}

										if (lackExist && !executionExist)
										{
											task.setDetailEntityElementId(null);
											task.setDetailEntityId(null);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public boolean existTaskCreationInCurrentCommunication(int entityId, Integer taskEntityElementId)
	{
		// The loop stops at the first hit, because exists is part of the loop condition.
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution =
					communicationTaskExecutionItr.next();
			
			// A null taskEntityElementId matches any task element id. Only executions added in the
			// current communication count.
			exists = (communicationTaskExecution.getEntityId() == entityId);
			
			//Kontrola identyfikatora CommunicationTaskEntityElementId
			exists = exists && ((taskEntityElementId == null) || taskEntityElementId.equals(communicationTaskExecution
					.getCommunicationTaskEntityElementId()));
			
			//Kontrola czy było utworzone podczas bierzącej komunikacji
			exists = exists && (communicationTaskExecution.isAddInCurrentCommunication());
		}
		
		return exists;
	}
	
	public boolean existsCRMTaskExecution(int entityId, Integer taskEntityElementId, 
			Integer detailEntityId, Integer detailEntityElementId, CommunicationExecutionState executionState) 
	{
		// Both detail ids must be non-null. The detail entity id is compared with the execution's
		// own entity id and the detail element id with its entity element id, so a match also
		// needs detailEntityId to equal entityId. Example: entityId 5 with detail (5, 42) matches
		// an execution of entity 5 with element 42.
		boolean exsists = false;
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
			_communicationTaskExecutionList.iterator();
	
		while ((communicationTaskExecutionItr.hasNext()) && (!exsists))
		{
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			boolean state = true;
			
			if (executionState != null)
			{
				if (!communicationTaskExecution.getExecuteState().equals(executionState))
				{
					state = false;
				}
			}
			
			exsists = (taskEntityElementId == null || taskEntityElementId.equals(communicationTaskExecution
				.getCommunicationTaskEntityElementId())) 
				&& (communicationTaskExecution.getEntityId() == entityId) 
				&& (state) && detailEntityId != null && (detailEntityId == communicationTaskExecution.getEntityId())
				&& (detailEntityElementId != null) && (detailEntityElementId == communicationTaskExecution.getEntityElementId());
		}
		
		return exsists;
	}
	
	public boolean existsTaskExecution(int entityId, Integer taskEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId, 
			CommunicationExecutionState executionState, boolean onlyCurrentSchedule)
	{
		// Detail ids are passed as null, so only executions without detail ids can match.
		return existsTaskExecution(entityId, taskEntityElementId, linkedEntityId, linkedEntityElementId, null, null, executionState, onlyCurrentSchedule);
	}
	
	public boolean existsTaskExecution(int entityId, Integer taskEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId, 
			Integer detailEntityId, Integer detailEntityElementId, CommunicationExecutionState executionState, boolean onlyCurrentSchedule)
	{
		// Null arguments behave differently per key. A null taskEntityElementId or
		// linkedEntityElementId matches any value, while a null linkedEntityId, detailEntityId or
		// detailEntityElementId matches only an execution whose value is also null.
		boolean exsists = false;
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exsists))
		{	
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			boolean state = true;
			
			// A null executionState accepts any state. Otherwise an execution without a state
			// fails.
			if (executionState != null)
			{
				if ((communicationTaskExecution.getExecuteState() == null) || 
						(!communicationTaskExecution.getExecuteState().equals(executionState)))
				{
					state = false;
				}
			}
			
			//Dokumenty do zablokowania traktujemy jako zrealizowane
			if (communicationTaskExecution.getEntityId() == DocumentEntityId)
			{
			    if (executionState != null && executionState.equals(CommunicationExecutionState.Realized)
			    		&& _documentsIdToBlock.contains(communicationTaskExecution.getEntityElementId()))
			    {
			    	state = true;
			    }
			}
			
			// Example: a survey entity, null task id, linked (null, null), detail (null, null),
			// Realized and false match any realized survey execution with a null linked entity id
			// and null detail ids, whatever its linked element id.
			exsists = (taskEntityElementId == null || taskEntityElementId.equals(
					communicationTaskExecution.getCommunicationTaskEntityElementId())) && 
					communicationTaskExecution.getEntityId() == entityId && state &&
					((linkedEntityId == null && communicationTaskExecution.getLinkedEntityId() == null) || (linkedEntityId != null && linkedEntityId.equals(communicationTaskExecution.getLinkedEntityId()))) &&
					(linkedEntityElementId == null || linkedEntityElementId.equals(communicationTaskExecution.getLinkedEntityElementId())) &&
					(!onlyCurrentSchedule || communicationTaskExecution.isFromCurrentSchedule()) &&
					((detailEntityId == null && communicationTaskExecution.getDetailEntityId() == null) || (detailEntityId != null && detailEntityId.equals(communicationTaskExecution.getDetailEntityId()))) &&
					((detailEntityElementId == null && communicationTaskExecution.getDetailEntityElementId() == null) ||
					(detailEntityElementId != null && detailEntityElementId.equals(communicationTaskExecution.getDetailEntityElementId())));
		}
		
		return exsists;
	}
	
	public boolean existsTaskExecution(final int entityId, final Integer taskEntityElementId, final Integer linkedEntityId, 
			final Integer linkedEntityElementId, final CommunicationExecutionState executionState)
	{
		// Same search with onlyCurrentSchedule false.
		return existsTaskExecution(entityId, taskEntityElementId, linkedEntityId, linkedEntityElementId, executionState, false);
	}
	
	public boolean existsTaskExecution(final int entityId, final int entityElementId)
	{
		// Matches by entity id and element id only, with no state check. It stops at the first
		// match.
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			exists = (communicationTaskExecution.getEntityId() == entityId &&
					communicationTaskExecution.getEntityElementId() == entityElementId);
		}
		
		return exists;
	}
	
	public boolean existsTaskExecution(final Integer communicationTaskId)
	{
		// Executions without a task id never match, so a null argument returns false.
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = 
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution = 
					communicationTaskExecutionItr.next();
			
			Integer communicationTaskIdFromExecution = communicationTaskExecution.getCommunicationTaskId();
			
			exists = communicationTaskIdFromExecution != null &&
					communicationTaskIdFromExecution.equals(communicationTaskId);
		}
		
		return exists;
	}
	
	public boolean existsTaskExecutionForAudit(final Integer communicationTaskId, Set<Integer> availableDocumentsToAudit)
	{
		// Only survey executions, and document executions whose task element id is in
		// availableDocumentsToAudit, are compared. Other executions are passed over without ending
		// the loop.
		boolean exists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr =
				_communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exists))
		{
			CommunicationTaskExecution communicationTaskExecution = communicationTaskExecutionItr.next();
			
			Integer communicationTaskIdFromExecution = communicationTaskExecution.getCommunicationTaskId();
			
			int entityId = communicationTaskExecution.getEntityId();
			
			if ((entityId == SurveyEntityId) || ((entityId == DocumentEntityId) && 
					(availableDocumentsToAudit.contains(communicationTaskExecution.getCommunicationTaskEntityElementId()))))
			{
				exists = (communicationTaskIdFromExecution != null) && (communicationTaskIdFromExecution.equals(communicationTaskId));
			}
		}
		
		return exists;
	}
	
	public boolean existsTaskExecutionIgnoringExecutionLevel(final int entityId, Integer taskEntityElementId, Integer linkedEntityId, 
			Integer linkedEntityElementId)
	{
		// Only Realized executions, or listed blocked documents, count here. A null linkedEntityId
		// matches any value, and detail ids and the schedule are not compared.
		boolean exsists = false;
		
		Iterator<CommunicationTaskExecution> communicationTaskExecutionItr = _communicationTaskExecutionList.iterator();
		
		while ((communicationTaskExecutionItr.hasNext()) && (!exsists))
		{
			CommunicationTaskExecution communicationTaskExecution = communicationTaskExecutionItr.next();
			
			CommunicationExecutionState communicationExecutionState = communicationTaskExecution.getExecuteState();
			
			boolean state = (communicationExecutionState != null) && 
					(communicationExecutionState.equals(CommunicationExecutionState.Realized));
			
			//Dokumenty do zablokowania traktujemy jako zrealizowane
			if (communicationTaskExecution.getEntityId() == DocumentEntityId)
			{
			    // A listed blocked document counts as realized regardless of its own state, since
			    // no requested state is passed.
			    if (_documentsIdToBlock.contains(communicationTaskExecution.getEntityElementId()))
			    {
			    	state = true;
			    }
			}
			
			exsists = (taskEntityElementId == null || taskEntityElementId.equals(
					communicationTaskExecution.getCommunicationTaskEntityElementId())) && 
					communicationTaskExecution.getEntityId() == entityId && state &&
					(linkedEntityId == null || linkedEntityId.equals(communicationTaskExecution.getLinkedEntityId())) &&
					(linkedEntityElementId == null || linkedEntityElementId.equals(communicationTaskExecution.getLinkedEntityElementId()));
		}
		
		return exsists;
	}
	
	public void finishAndBlock()
			throws Exception
	{
		// Same wrapper shape; persist also reaches this method.
		JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
			finishAndBlock_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_3);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
		}
	}

	private static final void finishAndBlock_aroundBody6(CommunicationExecution communicationExecution, JoinPoint point)
	{
		// blockDocuments and getExecutionsToDelete both read _documentsIdToBlock as last
		// refreshed, and this method does not refill it, so a document being blocked is never also
		// deleted. Execution states are updated just before the base save, and _canBeClosed is set
		// only after that save succeeds.
		try
		{
			// Oznaczenie, że komunikacja jest zakończana
			communicationExecution._isFinishing = true;

			// Oznaczenie komunikacji jako wykonanej
			communicationExecution._communication.setStatusWithMarker(StatusMarkerDefinition.Executed);

			// Zablokowanie dokumentów
			communicationExecution.blockDocuments();

			// Usunięcie niepotrzebnych wykonań i ich danych.
			Map<Integer, List<Integer>> executionsToDelete = communicationExecution.getExecutionsToDelete();

			// The map key is an entity id and the value holds element ids of that entity. Only
			// Document and Survey entries are deleted. Entries of other types are left as
			// they are.
			for (Map.Entry<Integer, List<Integer>> item : executionsToDelete.entrySet())
			{
				// Example: {Document: [11, 12], Survey: [7], SalesPromotion: [3]} deletes the two
				// documents and the survey, together with their attribute values and linked task
				// executions. The SalesPromotion id stays.
				int entityId = item.getKey();

				ActivityExecutionBaseRepository repository = null;

				EntityType type = EntityType.getType(entityId);
			switch(type)
			{
			case Document:
			// The document repository comes from RepositoryFactory, while the survey repository is
			// built directly.
			repository = (DocumentRepository)RepositoryFactory.getInstance().
			getEntityRepository(EntityType.Document.getValue());
			break;
			case Survey:
			repository = new SurveyRepository(null);
			break;
			default:
			break;
			}

				// For each kept type, the three deletes run in this order on the same id list.
				if (repository != null)
				{
					// Usunięcie wykonań
					repository.deleteCollection(item.getValue());
					// Usunięcie wartości atrybutów
					repository.deleteAttributeValueCollection(entityId, item.getValue());
					// Usunięcie powiązanych zadań z wykonań do usunięcia
					repository.deleteCommunicationTaskExecutionCollection(entityId, item.getValue());
				}
			}

			//Usunięcie dokumentów interim
			if (communicationExecution._basicDocumentRepository == null)
			{
				// Fetched only if neither the constructor nor an earlier finish has set it.
				communicationExecution._basicDocumentRepository = (BasicDocumentRepository)RepositoryFactory.getInstance().
						getEntityRepository(EntityType.BasicDocument.getValue());
			}

			// Interim documents of the visit are removed on finish, just as the constructor does
			// at once for a review.
			communicationExecution._basicDocumentRepository.deleteInterimDocumentForCommunication(communicationExecution._communication.getCommunicationId());

			// Usunięcie niepotrzebnych zadań dla aspektów (brak wykonań w bieżącej iteracji).
			communicationExecution.deleteTaskForAspectsWithoutExeceutionForAdditionalLevel();

			//Aktualizacja logu czasu bierzącego
			if (communicationExecution.getUIIsReview() == 0)
			{
				// The current step's time log is updated outside review mode only.
				communicationExecution.getCurrentStep().updateTimeLog();
			}

			// Targets typed during the visit are saved first: the recalculation in the save below reads the stored ones.
			for (Target target : communicationExecution._communication.loadTargets(false))
			{
				// Each target returned by loadTargets(false) is saved one at a time.
				target.persist();
			}

			communicationExecution._communication.setCalculateTargets(true);
			communicationExecution._communication.setSplitCommunicationTargets(true);

			//Aktualizacja stanów wykonań dla zadań
			communicationExecution.updateExecuteStateForTasks();

			// Saves through the base class directly. Calling persist here would run finishAndBlock
			// again.
			communicationExecution.super$persist();

			// Ustawienie flagi na true - komunikacja może zostać zamknięta
			communicationExecution._canBeClosed = true;

			//Ustawiamy informację o tym, że aktualnie nie trwa komunikacja.
			CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);

			Logger.logMessage(Logger.LogType.Debug, "CommunicationExecution.finishAndBlock()");
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	private static final void finishWithoutBlocking_aroundBody8(CommunicationExecution communicationExecution, JoinPoint joinPoint)
	{
		// Unlike finishAndBlock, this sets no status marker, blocks no documents, deletes no
		// executions and saves no targets. Instead it removes the lack reasons of the mandatory
		// unrealized tasks.
		try
		{
			// Oznaczenie, że komunikacja jest zakończana
			communicationExecution._isFinishing = true;
			
			// Usunięcie niepotrzebnych zadań dla aspektów (brak wykonań w bieżącej iteracji).
			communicationExecution.deleteTaskForAspectsWithoutExeceutionForAdditionalLevel();
			
			//Odświeżenie obowiązkowych niezrealizowanych zadań dla wszystkich kroków
			communicationExecution.getMandatoryUnrealizedTask(true, true);
			
			// Relies on the rebuild just above, because removeLackForAllTasks reads
			// _mandatoryUnrealizedTask.
			communicationExecution.removeLackForAllTasks();
			
			CommunicationStep currentStep = communicationExecution.getCurrentStep();
			
			//Aktualizacja logu czasu bierzącego 
			if ((communicationExecution.getUIIsReview() == 0) && (currentStep != null))
			{
				currentStep.updateTimeLog();
			}
			
			//Aktualizacja stanów wykonań dla zadań
			communicationExecution.updateExecuteStateForTasks();
			
			// Base save, so the visit is not blocked by going through persist.
			communicationExecution.super$persist();
			
			// Ustawienie flagi na true - komunikacja może zostać zamknięta
			communicationExecution._canBeClosed = true;

			//Ustawiamy informację o tym, że aktualnie nie trwa komunikacja.
			CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);

			Logger.logMessage(Logger.LogType.Debug, "CommunicationExecution.finishWithoutBlocking()");
		}
		catch (Throwable undeclared)
		{
			throw rethrow$(undeclared);
		}
	}

    /**
     * Finishes the visit without blocking, wrapped by the before and after advice of the entity element aspect.
     *
     * @throws Exception Exception.
     */
    public void finishWithoutBlocking()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            finishWithoutBlocking_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    /**
     * If user can reject execution.
     *
     * @return True if can.
     */
    public boolean getCanReject()
    {
        return _canReject;
    }

    /**
     * Indicates if execution can be closed.
     *
     * @return 1 if can be closed, otherwise 0.
     */
    public int getCanBeClosed()
    {
        // Maps the flag to 1 or 0.
        return _canBeClosed ? 1 : 0;
    }

    /**
     * Visit.
     *
     * @return Visit.
     */
    public Communication getCommunication()
    {
        return _communication;
    }

    /**
     * Loading the execution sets again each key it was found by (EntityDataProcessor.setupEntityElementFields).
     */
    public void setCommunication(Communication communication)
    {
        _communication = communication;
    }

    /**
     * See {@link ISignatureSupport#getConcernsPartyRoleId()}
     *
     */
    @Override
    public Integer getConcernsPartyRoleId()
    {
        // Always null, unlike the signature getters that hand on to the Communication.
        return null;
    }

    /**
     * Visit step identifier.
     *
     * @return Visit step identifier.
     */
    public int getCommunicationStepId()
    {
        return _communicationStepId;
    }

    /**
     * Set visit step identifier.
     *
     * @param communicationStepId Visit step identifier.
     * @throws Exception Exception.
     */
    public void setCommunicationStepId(int communicationStepId)
            throws Exception
    {
        // Outside review mode, the old step's time log is updated before switching. This is
        // skipped while the id is still 0, its starting value.
        if (getUIIsReview() == 0 && _communicationStepId != 0)
        {
            getCurrentStep().updateTimeLog();
        }

        _communicationStepId = communicationStepId;

        if (getUIIsReview() == 0)
        {
            UserActivityTimeLog userCommunicationTimeLog = _communication.getUserCommunicationTimeLog();
            // getCurrentStep now looks up the new id. The new step's log is started with the visit
            // creator and the id of the visit's user time log, if there is one.
            getCurrentStep().initializeTimeLog(_communication.getCreatorPartyRoleId(), userCommunicationTimeLog == null ? null
                    : userCommunicationTimeLog.getUserActivityTimeLogId());

            getCurrentStep().updateTimeLog();
        }
    }

    /**
     * Finds the communication task by id.
     *
     * @param communicationTaskId Id.
     * @return Communication task.
     */
    public CommunicationTask getCommunicationTask(Integer communicationTaskId)
    {
        CommunicationTask result = null;
        // Returns the first match in step order, or null when no step has the task.
        for (Iterator<CommunicationStep> iterator = _communicationStepList.iterator(); result == null && iterator.hasNext();)
        {
            CommunicationStep step = iterator.next();
            result = step.getCommunicationTask(communicationTaskId);
        }

        return result;
    }

    /**
     * List of the visit steps.
     *
     * @return List of the visit steps.
     */
    public List<CommunicationStep> getCommunicationStepList()
    {
        // Returns the live list, so changes made by callers affect this execution.
        return _communicationStepList;
    }

    /**
     * Returns the current step index.
     *
     * @return The current step index.
     */
    public int getCurrentStepIndex()
    {
        // Returns -1 when no step has the current id. getUIIsLastStep, the step-enabled getters
        // and getUICurrentStepTitle build on this value.
        return _communicationStepList.indexOf(this.getCurrentStep());
    }

    /**
     * Return the current step name.
     *
     * @return The current step name.
     */
    public String getCurrentStepName()
    {
        CommunicationStep currentStep = getCurrentStep();

        // With no current step and an audited execution set, the audit step name is returned.
        // Otherwise the visit definition's name is returned, not the step's own name.
        if (currentStep == null && _auditedCommunicationExecution != null)
        {
            return AuditStepName;
        }

        return _communication.getCommunicationDefinition().getName();
    }

    /**
     * See: {@link ISignatureSupport#getDefinitionId()}.
     */
    @Override
    public Integer getDefinitionId()
    {
        return this.getCommunication().getDefinitionId();
    }

    /**
     * Returns the current step.
     *
     * @return The current step.
     */
    public CommunicationStep getCurrentStep()
    {
        CommunicationStep result = null;
        Iterator<CommunicationStep> iterator = _communicationStepList.iterator();
        // Linear search by step id; the first equal id wins.
        while (iterator.hasNext() && result == null)
        {
            CommunicationStep communicationStep = iterator.next();
            if (communicationStep.getCommunicationStepId() == _communicationStepId)
            {
                result = communicationStep;
            }
        }

        return result;
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionEntityElementId()}.
     */
    @Override
    public Integer getAddressCollectionEntityElementId()
    {
        return _communication.getAddressCollectionEntityElementId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionEntityId()}.
     */
    @Override
    public Integer getAddressCollectionEntityId()
    {
        return _communication.getAddressCollectionEntityId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionClientPartyRoleId()}.
     */
    @Override
    public Integer getAddressCollectionClientPartyRoleId()
    {
        return _communication.getAddressCollectionClientPartyRoleId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionConcernsPartyRoleId()}.
     */
    @Override
    public Integer getAddressCollectionConcernsPartyRoleId()
    {
        // Always null here, while the other address-collection keys come from the Communication.
        return null;
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionObjectEntityId()}.
     */
    @Override
    public Integer getAddressCollectionObjectEntityId()
    {
        return _communication.getAddressCollectionObjectEntityId();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollectionObjectEntityElementId()}.
     */
    @Override
    public Integer getAddressCollectionObjectEntityElementId()
    {
        return _communication.getAddressCollectionObjectEntityElementId();
    }

    /**
     * List of all task executions.
     *
     * @return List of all task executions.
     */
    public List<CommunicationTaskExecution> getCommunicationTaskExecutionList()
    {
        return _communicationTaskExecutionList;
    }

    /**
     * List of the audit steps.
     *
     * @return List of the audit steps.
     */
    public List<CommunicationStep> getAuditStepList()
    {
        // Null until addAuditStep has been called.
        return _auditStepList;
    }

    /**
     * List of the audit task executions.
     *
     * @return List of the audit tasks executions.
     */
    public List<CommunicationTaskExecution> getAuditTaskExecutionList()
    {
        return _auditTaskExecutionList;
    }

    /**
     * Identifier of the current Consumer Promotion type ID.
     *
     * @return Identifier of the current Consumer Promotion type ID.
     * @throws Exception Exception.
     */
    public Integer getCurrentConsumerPromotionTypeCommunicationTaskId()
            throws Exception
    {
        Integer communicationTaskId = null;

        // Returns null when no promotion type is chosen or no current step exists. Otherwise the
        // step resolves the task id for that local consumer promotion type.
        if (_currentConsumerPromotionTypeId != null)
        {
            CommunicationStep currentStep = getCurrentStep();

            if (currentStep != null)
            {
                communicationTaskId = currentStep.getCommunicationTaskIdForLocalConsumerPromotion(this, _currentConsumerPromotionTypeId);
            }
        }

        return communicationTaskId;
    }

    /**
     * Identifier of the current Consumer Promotion type ID.
     *
     * @return Identifier of the current Consumer Promotion type ID.
     */
    public Integer getCurrentConsumerPromotionTypeId()
    {
        return _currentConsumerPromotionTypeId;
    }

    /**
     * Set the current Consumer Promotion type ID.
     *
     * @param currentConsumerPromotionTypeId Identifier of the current Consumer Promotion type ID.
     */
    public void setCurrentConsumerPromotionTypeId(Integer currentConsumerPromotionTypeId)
    {
        _currentConsumerPromotionTypeId = currentConsumerPromotionTypeId;
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollection(Integer)}.
     */
    @Override
    public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId)
            throws Exception
    {
        return _communication.getAddressCollection(addressCollectionDefinitionId);
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollections()}.
     */
    @Override
    public List<AddressCollection> getAddressCollections()
            throws Exception
    {
        return _communication.getAddressCollections();
    }

    /**
     * See {@link IAddressCollectionSupport#getAddressCollections(boolean)}.
     */
    @Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
    {
        // The include flag is ignored and the plain list is returned.
        return this.getAddressCollections();
    }

    /**
     * Visit which the task audit applies to.
     *
     * @return Visit which the task audit applies to.
     */
    public CommunicationExecution getAuditedCommunicationExecution()
    {
        return _auditedCommunicationExecution;
    }

    /**
     * Sets the visit which the task audit applies to.
     *
     * @param auditedCommunicationExecution Visit which the task audit applies to.
     */
    public void setAuditedCommunicationExecution(CommunicationExecution auditedCommunicationExecution)
    {
        _auditedCommunicationExecution = auditedCommunicationExecution;
    }

    /**
     * Checks whether CRM local Consumer Promotion, created to use in other roles than disposer, can be added.
     *
     * @return 1 if the CRM local Consumer Promotion can be added, otherwise 0.
     */
    public int getCanAddLocalConsumerPromotion()
            throws Exception
    {
        boolean result;

        // The repository is asked only when promotions are shown as filters and the visit is not a
        // review. Example: filter on, not a review, repository true gives 1; filter off gives 0
        // without a query.
        result = _isConsumerPromotionFilter && !_communication.isReview();

        if (result)
        {
            if (_promotionTypeRepository == null)
            {
                _promotionTypeRepository = new ConsumerPromotionTypeRepository();
            }

            result = _promotionTypeRepository.isLocalRealizationAvailable(this.getCommunicationCustomerPartyRoleId(), null);
        }

        return result ? 1 : 0;
    }

    public Integer getCommunicationCustomerPartyRoleId()
    {
        return _communication.getCustomerPartyRoleId();
    }

    public CommunicationLackListRepository getCommunicationLackListRepository()
            throws Exception
    {
        // Created on first use and then reused.
        if (_communicationLackListRepository == null)
        {
            _communicationLackListRepository = new CommunicationLackListRepository(null);
        }

        return _communicationLackListRepository;
    }

    /**
     * Read data from tasks executions and returns the collection with the object to delete.
     *
     * @return The collection with the object to delete.
     * @throws Exception Exception.
     */
    public Map<CommunicationTask, List<CommunicationTaskExecution>> getExecutionToDeleteInfoCollection()
            throws Exception
    {
        // Gathers the in-progress executions, per task and in step order, that the visit would
        // discard. LinkedHashMap keeps the tasks in the order they were found.
        Map<CommunicationTask, List<CommunicationTaskExecution>> result = new LinkedHashMap<CommunicationTask, List<CommunicationTaskExecution>>();

        if (_availabilityCheckDocumentRepository == null)
        {
            _availabilityCheckDocumentRepository = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.AvailabilityCheckDocument.getValue());
        }

        List<Integer> relatedDiscountDocuments;

        // Fetched once per call and used to keep related availability-check documents out of the
        // result.
        relatedDiscountDocuments = _availabilityCheckDocumentRepository.getRelatedAvailabilityCheckDocument(this.getCommunicationId());

        Iterator<CommunicationStep> iteratorCommunicationStep = _communicationStepList.iterator();

        CommunicationStep communicationStep;
        CommunicationStepElement communicationStepElement;
        CommunicationTask communicationTask;
        CommunicationTaskDefinitionInfo taskDefinitionInfo;
        int communicationStepDefinitionId;
        boolean isDocument;
        List<CommunicationTaskExecution> taskExecutionCollection;
        boolean isConsumerPromotion;
        // Keeps one execution from being listed under two tasks of the main steps. The audit loop
        // below does not use it.
        List<CommunicationTaskExecution> addedExecutionCollection = new ArrayList<CommunicationTaskExecution>();

        while (iteratorCommunicationStep.hasNext())
        {
            communicationStep = iteratorCommunicationStep.next();
            communicationStepDefinitionId = communicationStep.getCommunicationStepDefinitionId();

            Iterator<CommunicationStepElement> iteratorStepElement = communicationStep.getCommunicationStepElementList().iterator();
            while (iteratorStepElement.hasNext())
            {
                communicationStepElement = iteratorStepElement.next();

                isConsumerPromotion = communicationStepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() ? true
                        : false;

                Iterator<CommunicationTask> iteratorTask = communicationStepElement.getCommunicationTaskList().iterator();
                while (iteratorTask.hasNext())
                {
                    communicationTask = iteratorTask.next();
                    taskDefinitionInfo = communicationTask.getTaskDefinitionInfo();

                    // Tasks whose definition info entity is TaskDefinition are skipped outright.
                    if (taskDefinitionInfo != null && taskDefinitionInfo.getEntityId().equals(EntityType.TaskDefinition.getValue()))
                    {
                        continue;
                    }

                    isDocument = communicationTask.getCommunicationContentTypeId() == 1;
                    // For promotion-type elements, tasks of content type 3 or 1 with a linked
                    // element are searched under the document entity id when the content type is 1
                    // and under the survey entity id otherwise. All other tasks use the element's
                    // own entity id.
                    if (isConsumerPromotion
                            && (communicationTask.getCommunicationContentTypeId() == 3 || isDocument)
                            && communicationTask.getLinkedEntityElementId() != null)
                    {
                        taskExecutionCollection = this.getTaskExecutions(isDocument ? DocumentEntityId : SurveyEntityId,
                                communicationTask.getEntityElementId(), CommunicationExecutionState.InProgress,
                                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(),
                                communicationTask.getDetailEntityId(), communicationTask.getDetailEntityElementId(), false,
                                communicationStepDefinitionId);
                    }
                    else
                    {
                        // inCommunicationWorkflow is false here, so only executions outside the
                        // communication workflow are considered.
                        taskExecutionCollection = this.getTaskExecutions(communicationStepElement.getStepElementEntityId(),
                                communicationTask.getEntityElementId(), CommunicationExecutionState.InProgress,
                                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(),
                                communicationTask.getDetailEntityId(),
                                communicationTask.getDetailEntityElementId(), false,
                                communicationStepDefinitionId);
                    }

                    Iterator<CommunicationTaskExecution> executionIterator = taskExecutionCollection.iterator();
                    while (executionIterator.hasNext())
                    {
                        CommunicationTaskExecution communicationTaskExecution = executionIterator.next();

                        int entityElementId = communicationTaskExecution.getEntityElementId();
                        int entityId = communicationTaskExecution.getEntityId();

                        // Skip a document execution whose id is among the related availability check documents.
                        if (entityId == DocumentEntityId && relatedDiscountDocuments.contains(entityElementId))
                        {
                            continue;
                        }

                        // Skip executions of tasks from a task definition that come from the current visit, when the
                        // calculation method is CurrentCommunication, Realized or IsObligatory.
                        if (taskDefinitionInfo != null && communicationStepElement.getContentTypeEntityId() == EntityType.TaskDefinition.getValue())
                        {
                            MethodOfCalculationDutyTasksCRMCommunication calculationMethod = taskDefinitionInfo.getStateToVerifyMandatory();

                            if ((calculationMethod.equals(MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication) ||
                                    calculationMethod.equals(MethodOfCalculationDutyTasksCRMCommunication.Realized) || calculationMethod
                                    .equals(MethodOfCalculationDutyTasksCRMCommunication.IsObligatory))
                                    && communicationTaskExecution.isFromCurrentCommunication())
                            {
                                continue;
                            }
                        }

                        // Uses equals on the executions when checking whether one is already
                        // listed.
                        if (!addedExecutionCollection.contains(communicationTaskExecution))
                        {
                            List<CommunicationTaskExecution> taskExecutions = result.get(communicationTask);

                            if (taskExecutions == null)
                            {
                                taskExecutions = new ArrayList<CommunicationTaskExecution>();
                                result.put(communicationTask, taskExecutions);
                            }

                            taskExecutions.add(communicationTaskExecution);

                            addedExecutionCollection.add(communicationTaskExecution);
                        }
                    }
                }
            }
        }

        // Without audit steps, the main result is returned as it is.
        if (_auditStepList == null)
        {
            return result;
        }

        iteratorCommunicationStep = _auditStepList.iterator();

        while (iteratorCommunicationStep.hasNext())
        {
            communicationStep = iteratorCommunicationStep.next();
            communicationStepDefinitionId = communicationStep.getCommunicationStepDefinitionId();

            Iterator<CommunicationStepElement> iteratorStepElement = communicationStep.getCommunicationStepElementList().iterator();
            while (iteratorStepElement.hasNext())
            {
                communicationStepElement = iteratorStepElement.next();

                Iterator<CommunicationTask> iteratorTask = communicationStepElement.getCommunicationTaskList().iterator();
                while (iteratorTask.hasNext())
                {
                    communicationTask = iteratorTask.next();

                    isDocument = communicationTask.getCommunicationContentTypeId() == 1;
                    if (communicationStepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue()
                            && (communicationTask.getCommunicationContentTypeId() == 3 || isDocument)
                            && communicationTask.getLinkedEntityElementId() != null)
                    {
                        // Audit elements use the same promotion rule, but through
                        // getAuditTaskExecutions, which reads only the audit execution list.
                        taskExecutionCollection = this
                                .getAuditTaskExecutions(isDocument ? DocumentEntityId : SurveyEntityId, communicationTask.getEntityElementId(),
                                        CommunicationExecutionState.InProgress, communicationTask.getLinkedEntityId(),
                                        communicationTask.getLinkedEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(),
                                        communicationStepDefinitionId);
                    }
                    else
                    {
                        taskExecutionCollection = this
                                .getAuditTaskExecutions(communicationStepElement.getStepElementEntityId(), communicationTask.getEntityElementId(),
                                        CommunicationExecutionState.InProgress, communicationTask.getLinkedEntityId(),
                                        communicationTask.getLinkedEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(),
                                        communicationStepDefinitionId);
                    }

                    Iterator<CommunicationTaskExecution> iteratorTaskExecution = taskExecutionCollection.iterator();
                    while (iteratorTaskExecution.hasNext())
                    {
                        CommunicationTaskExecution communicationTaskExecution = iteratorTaskExecution.next();

                        // Audit executions are added without the duplicate guard, so one execution
                        // may appear under several tasks.
                        List<CommunicationTaskExecution> taskExecutions = result.get(communicationTask);
                        if (taskExecutions == null)
                        {
                            taskExecutions = new ArrayList<CommunicationTaskExecution>();
                            result.put(communicationTask, taskExecutions);
                        }

                        taskExecutions.add(communicationTaskExecution);
                    }

                }

            }

        }

        return result;
    }

    public int getCommunicationId()
    {
        return _communication.getCommunicationId();
    }

    /**
     * Writes the id straight onto the wrapped Communication.
     */
    public void setCommunicationId(Integer communicationId) throws Exception
    {
        _communication.setCommunicationId(communicationId);
    }

    public boolean getLackReasonFilled()
            throws Exception
    {
        // Uses the lack that belongs to the whole execution, which is created on first access. It
        // returns true when either a free-text reason or a reason id is set.
        CommunicationLack communicationLack = this.getCommunicationLack();
        return communicationLack.getLackReason() != null || communicationLack.getCommunicationLackReasonId() != null;
    }

    public CommunicationLack getCommunicationLack()
            throws Exception
    {
        // Built once by setupCommunicationLack and reused after that.
        if (_communicationLack == null)
        {
            setupCommunicationLack();
        }

        return _communicationLack;
    }

    /**
     * Returns the information about unrealized task. Unrealized task is when user does not do any executions for
     * mandatory element and for element that is obligatory for another element for which did any task.
     *
     * @return Information about unrealized task.
     */
    public String getInformationUnrealizedTask()
    {
        boolean isLastStep = getUIIsLastStep() == 1 ? true : false;

        String result;

        // A mandatory current step takes priority over everything else. Otherwise the last-step
        // state and _showUnrealizadTask pick one of three texts. Example: a non-mandatory last
        // step with the flag true gives VisitHasUnrealizedInformationText, and the flag false
        // gives the unblocked text on any step.
        if (getCurrentStep().isMandatory() == 1)
        {
            result = ObligatoryTasksText;
        }
        else if (isLastStep && _showUnrealizadTask)
        {
            result = VisitHasUnrealizedInformationText;
        }
        else if (!isLastStep && _showUnrealizadTask)
        {
            result = VisitStepHasUnrealizedInformationText;
        }
        else
        {
            result = VisitHasUnblockedInformationText;
        }
        return result;
    }

    /**
     * Returns the description information that there is on unrealized task. Unrealized task is when user does not do any
     * executions for mandatory element and for element that is obligatory for another element for which did
     * any task.
     *
     * @return Description information about unrealized task.
     */
    public String getInformationDescriptionUnrealizedTask()
    {
        boolean isLastStep = getUIIsLastStep() == 1 ? true : false;
        String result;

        // A mandatory step gets an empty description, so only the main text is shown.
        if (getCurrentStep().isMandatory() == 1)
        {
            result = "";
        }
        else if (isLastStep && _showUnrealizadTask)
        {
            result = VisitHasUnrealizedInformationDescriptionText;
        }
        else if (!isLastStep && _showUnrealizadTask)
        {
            result = this.VisitStepHasUnrealizedInformationDescriptionText;
        }
        else
        {
            result = VisitHasUnblockedInformationDescriptionText;
        }
        return result;
    }

    /**
     * Checks if there are any (partial and last step) mandatory, unrealized tasks.
     *
     * @return Equals to 0, if there are mandatory, unrealized tasks, the 1 is otherwise.
     */
    public int getIsAllMandatoryTaskValid()
            throws Exception
    {
        int result;

        // Example: 2 open tasks give 0, and none give 1.
        result = getIsAnyMandatoryUnrealizedTask() > 0 ? 0 : 1;

        return result;
    }

    /**
     * Checks if there are any (partial or last step) mandatory, unrealized tasks.
     *
     * @return Equals to 0 if there are no mandatory unrealized tasks, different from 0 if otherwise.
     */
    public int getIsAnyMandatoryUnrealizedTask()
            throws Exception
    {
        int result = 0;

        // Review visits report 0 without any check.
        if (_communication.getIsReview() != 1)
        {
            // The blocked-document list must be current first, because the exists checks treat
            // those documents as realized.
            refreshDocumentsIdToBlockCollection();
            CommunicationStep step;
            // One list is shared by all checked steps, so a mode-2 task definition with an
            // additional level is verified only once. Later tasks of the same definition count as
            // realized.
            List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement = new ArrayList<Pair<Integer, Integer>>();

            if (getUIIsLastStep() == 0)
            {
                // Checks unrealized, mandatory tasks for actual current step.
                step = getCurrentStep();
                result = checkMandatoryUnrealizedTaskForStep(result, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement,
                        step, false);
            }
            else
            {
                Iterator<CommunicationStep> iterator = _communicationStepList.iterator();

                // Checks unrealized, mandatory tasks status for all steps.
                while (iterator.hasNext() && result == 0)
                {
                    step = iterator.next();
                    result = checkMandatoryUnrealizedTaskForStep(result, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement,
                            step, false);
                }

                if (result == 0)
                {
                    Map<Pair<Integer, Integer>, List<CommunicationTask>> collection = getNotComplaintMandatoryScopeCollection(false);
                    if (collection == null)
                    {
                        result = 0;
                    }
                    else
                    {
                        // Counts scopes, not tasks, so two scopes give 2 whatever their task
                        // counts. An empty map gives 0.
                        result = collection.size();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks whether the visit has task executions to delete and sets the flag whether to show the
     * unrealized-task information accordingly.
     *
     * @return 1 if there are task executions to delete, otherwise 0.
     */
    public int getIsAnyUnrealizedTask()
            throws Exception
    {
        // As a side effect, sets _showUnrealizadTask to true when nothing would be deleted, which
        // switches the information texts, the title and the list mode. Example: a map holding one
        // task sets the flag to false, gives list mode 1 and returns 1.
        Map<CommunicationTask, List<CommunicationTaskExecution>> executionMap = getExecutionToDeleteInfoCollection();
        boolean showUnrealizadTask = executionMap.isEmpty();
        setShowUnrealizadTask(showUnrealizadTask);

        return showUnrealizadTask ? 0 : 1;
    }

    /**
     * Returns the lack reason identifier for all tasks of the current step.
     *
     * @return Lack reason identifier.
     */
    public Integer getLackReasonIdForAllTasks()
    {
        // Always reads from the current step, even on the last step where the setter writes to
        // every step.
        CommunicationStep currentStep = getCurrentStep();
        return currentStep.getLackReasonIdForAllTasks();
    }

    /**
     * Sets info for lack reason.
     *
     * @param lackReasonId Id of reason.
     */
    public void setLackReasonIdForAllTasks(Integer lackReasonId) throws Exception
    {
        // On the last step the reason goes to every step; before that, only to the current one.
        // setupLackForAllTasks then turns it into lack objects on the open tasks.
        if (isLastStep())
        {
            for (CommunicationStep communicationStep : _communicationStepList)
            {
                communicationStep.setLackReasonIdForAllTasks(lackReasonId);
            }
        }
        else
        {
            CommunicationStep currentStep = getCurrentStep();
            currentStep.setLackReasonIdForAllTasks(lackReasonId);
        }

        setupLackForAllTasks();
    }

    /**
     * Get lack reason text.
     *
     * @return Lack reason text.
     */
    public String getLackReasonTextForAllTasks()
    {
        CommunicationStep currentStep = getCurrentStep();
        return currentStep.getLackReasonTextForAllTasks();
    }

    /**
     * Sets lack reason text.
     *
     * @param text Lack reason text.
     */
    public void setLackReasonTextForAllTasks(String text) throws Exception
    {
        // Same spread as the reason id: all steps on the last step, otherwise only the current
        // step, followed by the lack rebuild.
        if (isLastStep())
        {
            for (CommunicationStep communicationStep : _communicationStepList)
            {
                communicationStep.setLackReasonTextForAllTasks(text);
            }
        }
        else
        {
            CommunicationStep currentStep = getCurrentStep();
            currentStep.setLackReasonTextForAllTasks(text);
        }

        setupLackForAllTasks();
    }

	
	public List<CommunicationTaskExecution> getLocalConsumerPromtionExecutions(Integer consumerPromotionTypeId)
    {

        List<CommunicationTaskExecution> tasksList = new ArrayList<CommunicationTaskExecution>();

        for (CommunicationTaskExecution t : this._communicationTaskExecutionList)
        {
            // The locals named detail hold the execution's linked entity id and linked element id.
            Integer detailEntityId = t.getLinkedEntityId();
            Integer detailEntityElementId = t.getLinkedEntityElementId();

            // Matches ConsumerPromotion executions linked to the ConsumerPromotionType entity with
            // the given type id. The null check comes before the Integer-to-int comparison so a
            // null value is never unboxed.
            boolean isLocalConsumerPromotion = t.getEntityId() == EntityType.ConsumerPromotion.getValue() && detailEntityId != null
                && detailEntityId == EntityType.ConsumerPromotionType.getValue() && detailEntityElementId != null && detailEntityElementId.equals(consumerPromotionTypeId);

            if (isLocalConsumerPromotion)
            {
                tasksList.add(t);
            }
        }
        return tasksList;
    }
	
	public Map<Pair<Integer, Integer>, List<CommunicationTask>> getMandatoryUnrealizedTask(boolean refresh, boolean allSteps) throws Exception
	{
		// On first use the map is created and a rebuild is forced, even when refresh is false.
		if(this._mandatoryUnrealizedTask == null)
		{
			this._mandatoryUnrealizedTask = new LinkedHashMap<Pair<Integer,Integer>, List<CommunicationTask>>();
			
			refresh = true;
		}
		
		if(refresh)
		{
			// Blocked documents are refreshed first, because the exists checks count them as
			// realized.
			refreshDocumentsIdToBlockCollection();
			
			this._mandatoryUnrealizedTask.clear();
			
			Communication communication = getCommunication();
			
			boolean isReview = communication.isReview();
			
			// Shared by every step scanned in this call, so each mode-2 task definition is
			// verified once.
			List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement = new ArrayList<Pair<Integer,Integer>>();
				
			CommunicationStep currentCommunicationStep = getCurrentStep();
			
			boolean currentStepTasksUnrealized = false;
			
			// With allSteps and a mandatory current step, that step is checked alone first, and
			// its mandatory flag is set from the outcome.
			if(allSteps && currentCommunicationStep != null && currentCommunicationStep.isMandatory() == 1)
			{
				getUnrealizedTaskForStep(isReview, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, getCurrentStep());
			
				// A non-empty shared list also counts as open, because it receives an entry for
				// each mode-2 task it checks, whether or not that task was realized.
				if(mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.isEmpty() && this._mandatoryUnrealizedTask.isEmpty())
				{
					currentStepTasksUnrealized = false;
				}
				else
				{
					currentStepTasksUnrealized = true;
				}
				
				currentCommunicationStep.setMandatory(currentStepTasksUnrealized);
			}
			
			// When the mandatory current step still has open tasks, the other steps are not
			// scanned, and the map holds that step's tasks only.
			if(allSteps && !currentStepTasksUnrealized)
			{
				Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
				
				while(communicationStepIterator.hasNext())
				{
					CommunicationStep communicationStep = communicationStepIterator.next();
					
					// Scans every step in list order, including the current one.
					getUnrealizedTaskForStep(isReview, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, communicationStep);						
				}
			}
			else if(!allSteps)
			{
				// Without allSteps, only the current step is scanned.
				getUnrealizedTaskForStep(isReview, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, getCurrentStep());		
			}
		}
		
		return this._mandatoryUnrealizedTask;
	}
	
	public Map<Pair<Integer, Integer>, List<CommunicationTask>> getNotComplaintMandatoryScopeCollection(boolean checkLack) throws Exception
	{
		// Returns null when the repository finds no scope. Otherwise it returns a map keyed by
		// (ProductScope entity id, scope id), which can stay empty if no step returns tasks for
		// any scope.
		Map<Pair<Integer, Integer>, List<CommunicationTask>> tasks = null;
		
		if(this._productScopeRepository == null)
		{
			this._productScopeRepository = new ProductScopeRepository(null);
		}
		
		Integer targetCommunicationId = this._communication.getCommunicationId();
		
		Date documentDate = this._communication.getDateInitiated();
		
		// The scopes are looked up for this visit's id and its initiation date.
		List<Integer> productScopeList = this._productScopeRepository.getNotComplaintMandatoryScopeCollection(targetCommunicationId, documentDate);
		
		if(!productScopeList.isEmpty())
		{
			tasks = new HashMap<Pair<Integer,Integer>, List<CommunicationTask>>();
		}
		
		for(Integer productScope : productScopeList)
		{
			Pair<Integer, Integer> pair = new Pair<Integer, Integer>(EntityType.ProductScope.getValue(), productScope);
			
			// The scope id is passed as the lookup id. With checkLack true, tasks that already
			// carry a live lack are dropped, and a scope left without tasks is not added.
			List<CommunicationTask> taskCollection = getTaskCollectionForDocumentType(productScope, checkLack);
			
			if(taskCollection != null)
			{
				List<CommunicationTask> list = null;
				
				if(tasks.containsKey(pair))
				{
					list = tasks.get(pair);
				}
				else
				{
					list = new ArrayList<CommunicationTask>();
					
					tasks.put(pair, list);
				}
				
				list.addAll(taskCollection);
			}
		}
		
		return tasks;
	}	
	
    @Override
    public Integer getObjectEntityElementId()
    {
    	return this._communication.getObjectEntityElementId();
    }
    
    @Override
    public Integer getObjectEntityId()
    {
    	return this._communication.getObjectEntityId();
    }	
	
	public OnValueChange getOnCommunicationGoalChanged()
    {
    	return this._onCommunicationGoalChanged;
    }
	
    public OnPersist getOnCommunicationPersist()
    {
    	return this._onCommunicationPersist;
    }
    
    public OnRefresh getOnRefresh()
    {
    	return this._onRefresh;
    }
    
    public void setOnRefresh(OnRefresh handler)
    {
    	this._onRefresh = handler;
    }
    
    public Integer getPartyRoleTypeId()
    {
    	// Reads the party role from the Communication and returns its type id.
    	return this._communication.getPartyRole().getPartyRoleTypeId();
    }
    
    @Override
    public Integer getSignatureClientPartyRoleId()
    {
    	return this._communication.getSignatureClientPartyRoleId();
    }
    
    @Override
    public List<SignatureCollection> getSignatureCollections()
    {
    	return this._communication.getSignatureCollections();
    }
    
    @Override
    public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
    {
        // The include flag is ignored here too.
        return this.getSignatureCollections();
    }
    
    @Override
    public Integer getSignatureEntityElementId()
    {
    	return this._communication.getSignatureEntityElementId();
    }
    
    @Override
    public Integer getSignatureEntityId()
    {
    	return this._communication.getSignatureEntityId();
    }
    
    public int getStepCount()
    {
    	return this._communicationStepList.size();
    }
    
    public CommunicationStepElement getStepElement(Integer communicationStepElementId)
    {
    	// Returns the first step's matching element, or null.
    	CommunicationStepElement stepElement = null;
    	
    	Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
    	
    	while(stepElement == null && communicationStepIterator.hasNext())
    	{
    		CommunicationStep step = communicationStepIterator.next();
    		
    		stepElement = step.getStepElement(communicationStepElementId);
    	}
    	
    	return stepElement;
    }
	
    public CommunicationStep getStepWithTask(Integer communicationTaskId)
    {
    	// Returns the first step that contains the task id, or null.
    	CommunicationStep communicationStep = null;
    	
    	Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
    	
    	while(communicationStep == null && communicationStepIterator.hasNext())
    	{
    		CommunicationStep step = communicationStepIterator.next();
    		
    		if(step.existCommunicationTask(communicationTaskId))
    		{
    			communicationStep = step;
    		}
    	}
        
        return communicationStep;
    }
    
    public Integer getTargetPresentationCommunicationId()
    {
    	// For an audit the audited visit's id is used, otherwise this visit's own id. Example:
    	// audited id 17 gives 17, and no audited id gives the visit's own id.
    	Integer communicationId = this._communication.getAuditedCommunicationId();

        if(communicationId == null)
        {
        	communicationId = this._communication.getCommunicationId();
        }

        return communicationId;
    }
    
    public Date getTargetPresentationDateInitiated() throws Exception
    {
    	// The audited date is parsed with DateFormatter, while the visit's own initiation date is
    	// returned directly.
    	return  
    		this._communication.getAuditedCommunicationId() != null ? 
    			DateFormatter.getInstance().parseDate(this._communication.getAuditedInitiatedDate()) : 
    				this._communication.getDateInitiated();
    }
    
    public Integer getTargetPresentationUserId()
    {
    	// For an audit the audited user is used; otherwise the user of the running application.
    	return  
    		this._communication.getAuditedCommunicationId() != null ? 
    			this._communication.getAuditedUserId() : 
    				ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }
    
    public List<CommunicationTask> getTaskCollectionForDocumentType(Integer documentDefinitionId, boolean checkLack)
    {
    	List<CommunicationTask> tasks = null;
    	
    	// The first step that returns a non-null collection ends the search.
    	Iterator<CommunicationStep> communicationStepIterator = this._communicationStepList.iterator();
    	
    	while(communicationStepIterator.hasNext() && tasks == null)
    	{
    		CommunicationStep communicationStep = communicationStepIterator.next();
    		
    		tasks = communicationStep.getTaskCollectionForDocumentType(documentDefinitionId, this._mandatoryUnrealizedTask);
    	}
		
		// With checkLack, tasks that have a live lack are removed through the list iterator. A
		// list emptied this way becomes null, so callers treat it as "no tasks".
		if(checkLack && tasks != null)
		{
			ListIterator<CommunicationTask> communicationTaskListIterator = tasks.listIterator();
			
			while(communicationTaskListIterator.hasNext())
			{
				CommunicationTask communicationTask = communicationTaskListIterator.next();
				
				CommunicationLack communicationLack = communicationTask.getCommunicationLack();
				
				boolean hasLack = 
					communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted);

				if(hasLack)
				{
					communicationTaskListIterator.remove();
				}
			}
			
			if(tasks.isEmpty())
			{
				tasks = null;
			}
		}
    	
    	return tasks;
    }
    
    public CommunicationTaskExecution getTaskExecution(int entityId, int entityElementId)
    {
        // Returns the first execution with both ids equal, or null.
        CommunicationTaskExecution communicationTaskExecution = null;
        
        Iterator<CommunicationTaskExecution> communicationTaskExecutionIterator =
            this._communicationTaskExecutionList.iterator();
        
        while (communicationTaskExecutionIterator.hasNext() && communicationTaskExecution == null)
        {
            CommunicationTaskExecution execution = communicationTaskExecutionIterator.next();
            
            boolean isEqual = execution.getEntityElementId() == entityElementId && execution.getEntityId() == entityId;
            
            if (isEqual)
            {
                communicationTaskExecution = execution;
            }
        }
        
        return communicationTaskExecution;
    }
    
    public List<CommunicationTaskExecution> getTaskExecutions(int entityId,
    		Integer taskEntityElementId,
            CommunicationExecutionState executeState,
            Integer linkedEntityId,
            Integer linkedEntityElementId,
            boolean inCommunicationWorkflow, int communicationStepDefinitionId) throws Exception
    {
        // Detail ids are passed as null. A null detail entity id then matches anything, but a null
        // detail element id matches only executions whose detail element id is also null.
        return this.getTaskExecutions(entityId, taskEntityElementId, executeState, linkedEntityId, linkedEntityElementId, null, null, inCommunicationWorkflow, communicationStepDefinitionId);
    }

    public List<CommunicationTaskExecution> getTaskExecutions(
        int entityId,
        Integer taskEntityElementId,
        CommunicationExecutionState executeState,
        Integer linkedEntityId,
        Integer linkedEntityElementId,
        Integer detailEntityId,
        Integer detailEntityElementId,
        Boolean inCommunicationWorkflow,
        int communicationStepDefinitionId) throws Exception
    {
        List<CommunicationTaskExecution> filteredTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
        
        Iterator<CommunicationTaskExecution> communicationTaskExecutionIterator =
            this._communicationTaskExecutionList.iterator();
        
        // Read once before the loop and used for the task definition validity check.
        Integer communicationDefinitionId = this._communication.getCommunicationDefinitionId();
        
        while (communicationTaskExecutionIterator.hasNext())
        {
            CommunicationTaskExecution execution = communicationTaskExecutionIterator.next();
            
            boolean isValid = true;

            // A null inCommunicationWorkflow matches both values. The overload taking a boolean
            // always passes a non-null value.
            boolean isInCommunicationWorkflowEqual =
                inCommunicationWorkflow == null || inCommunicationWorkflow.equals(execution.getInCommunicationWorkflow());
            
            isValid = isValid && isInCommunicationWorkflowEqual;

            boolean isTaskEntityElementIdEqual =
                taskEntityElementId == null || taskEntityElementId.equals(execution.getCommunicationTaskEntityElementId());

            isValid = isValid && isTaskEntityElementIdEqual;

            boolean isEntityIdEqual = execution.getEntityId() == entityId;

            isValid = isValid && isEntityIdEqual;

            // A null executeState accepts any state.
            boolean isExecuteStateEqual = executeState == null || execution.getExecuteState().equals(executeState);
            
            isValid = isValid && isExecuteStateEqual;

            // A null linkedEntityId matches only executions with a null linked entity id. A null
            // linkedEntityElementId matches any value.
            boolean isLinkedEntityIdEqual =
                (linkedEntityId == null && execution.getLinkedEntityId() == null)
                || (linkedEntityId != null && linkedEntityId.equals(execution.getLinkedEntityId()));
            
            isValid = isValid && isLinkedEntityIdEqual;

            boolean isLinkEntityElementIdEqual =
                linkedEntityElementId == null || linkedEntityElementId.equals(execution.getLinkedEntityElementId());

            isValid = isValid && isLinkEntityElementIdEqual;

            // Unlike existsTaskExecution, a null detailEntityId here matches any detail entity id.
            boolean isDetailEntityIdEqual =
            		detailEntityId == null || (detailEntityId != null && detailEntityId.equals(execution.getDetailEntityId()));

            isValid = isValid && isDetailEntityIdEqual;

            boolean isDetailEntityElementIdEqual =
                (detailEntityElementId == null && execution.getDetailEntityElementId() == null)
                || (detailEntityElementId != null && detailEntityElementId.equals(execution.getDetailEntityElementId()));

            isValid = isValid && isDetailEntityElementIdEqual;

            if (isValid)
            {
                // When no state is requested, a Completed execution is kept only if it has linked
                // tasks, has an available linked document for this visit, or comes from the
                // current visit. Executions in any other state always pass.
                boolean onlyExecutionWithLinkedTask = executeState != null
                    || !execution.getExecuteState().equals(CommunicationExecutionState.Completed)
                    || !execution.getLinkedTaskList().isEmpty()
                    || execution.isAnyAvailableLinkedDocument(this._communication)
                    || execution.isFromCurrentCommunication();

                if (onlyExecutionWithLinkedTask)
                {
                    boolean addToCollection = true;

                    // For Task executions with no task id filter, a task from an earlier visit is
                    // kept only if ActionDefinitionCommunicationManager accepts its task
                    // definition for this visit definition and step definition.
                    if (entityId == EntityType.Task.getValue() && taskEntityElementId == null)
                    {
                        Integer taskDefinitionId = execution.getCommunicationTaskEntityElementId();
                        
                        addToCollection =
								(execution.isFromCurrentCommunication() || ActionDefinitionCommunicationManager.getInstance()
										.isValid(EntityType.TaskDefinition.getValue(),
												taskDefinitionId,
												communicationDefinitionId,
												communicationStepDefinitionId));
                    }

                    if (addToCollection)
                    {
                        filteredTaskExecutionList.add(execution);
                    }
                }
            }
        }
        
        return filteredTaskExecutionList;
    }
    
    public List<CommunicationTaskExecution> getTaskExecutions(Integer communicationTaskId)
    {
        // A null id returns every execution.
        List<CommunicationTaskExecution> filteredTaskExecutionList = new ArrayList<CommunicationTaskExecution>();
        
        Iterator<CommunicationTaskExecution> iterator = this._communicationTaskExecutionList.iterator();
        
        while(iterator.hasNext())
        {
        	CommunicationTaskExecution taskExecution = iterator.next();
        	
        	if(communicationTaskId != null && !communicationTaskId.equals(taskExecution.getCommunicationTaskId()))
        	{
        		continue;
        	}
        	
        	filteredTaskExecutionList.add(taskExecution);
        }
        
    	return filteredTaskExecutionList;
    }
    
    public int getUICanCloseLackReason() throws Exception
    {
    	// Returns 0 only outside review, on the last step, while some open mandatory task still
    	// has no reason. Before the last step it is always 1.
    	boolean checkLack = this._communication.getIsReview() != 1 && getUIIsLastStep() != 0 && !isAllMandatoryUnrealizedTaskLackReasonFilled();
    	
    	return checkLack ? 0 : 1;
    }
    
    public String getUICloseButtonText() throws Exception
    {
    	// Order of choice: a review gets CloseText. Before the last step, UponText or
    	// FillInLaterText depending on whether all reasons are filled. On the last step,
    	// ContinueText when the signature control flag is 1, otherwise FinishAndBlockText.
    	String buttonText = FinishAndBlockText;
    	
    	if(this._communication.getIsReview() == 1)
    	{
    		buttonText = CloseText;
    	}
    	else if(getUIIsLastStep() == 0)
    	{
    		if(isAllMandatoryUnrealizedTaskLackReasonFilled())
    		{
    			buttonText = UponText;
    		}
    		else
    		{
    			buttonText = FillInLaterText;
    		}
    	}
    	else
    	{
    		Integer showSignature = this._communication.getUIShowSignatureControl();
    		
    		// The null check comes before the comparison so a null flag is never unboxed.
    		if(showSignature != null && showSignature == 1)
    		{
    			buttonText = ContinueText;
    		} 
    	}
    	
    	return buttonText;
    }

    public Integer getUICommunicationCurrentTypeId()
    {
        return this._communicationCurrentTypeId;
    }
    
    public void setUICommunicationCurrentTypeId(Integer communicationCurrentTypeId)
    {
        this._communicationCurrentTypeId = communicationCurrentTypeId;
    }
    
    public String getUICurrentStepTitle()
    {
    	StringBuilder title = new StringBuilder();
		
		// Example: the second of three steps gives "2. " followed by the step name. With no
		// matching step, the index -1 gives "0. " and no name.
		int currentStepIndex = getCurrentStepIndex() + 1;
		
		title.append(currentStepIndex);
		
		title.append(". ");

		CommunicationStep currentStep = getCurrentStep();
		
		String stepName = 
			currentStep == null ? null : currentStep.getCommunicationStepDefinition().getName();
		
		if(stepName != null)
		{
			title.append(stepName);
		}		
		
		return title.toString();
    }
    
    public String getUIFinishButtonText()
    {
        // The last step shows FinishText; every other step shows AbortText.
        return this.getUIIsLastStep() == 1 ? FinishText : AbortText;
    }
    
    public int getUIHasManyAuditionSteps()
    {
    	// Returns 1 only when the current type id is 1, an audited execution is set, and that
    	// execution has more than one step.
    	boolean hasManyAuditionSteps =
				this._auditedCommunicationExecution != null && this._communicationCurrentTypeId != null &&
				this._communicationCurrentTypeId.equals(1) &&
				this._auditedCommunicationExecution.getCommunicationStepList().size() > 1;
    	 
    	return hasManyAuditionSteps ? 1 : 0;
    }
    
    public int getUIHasManySteps()
    {
    	boolean hasManySteps = this._communicationStepList.size() > 1;
    	 
    	return hasManySteps ? 1 : 0;
    }

    public int getUIIsEdit() throws Exception
    {
    	// Any review value other than 0 disables editing.
    	return this._communication.getIsReview() == 0 ? 1 : 0;
    }
    
    public int getUIIsLastStep()
    {
    	// Example: with 4 steps and current index 3 the result is 1; with index -1 and a non-empty
    	// list it is 0. With an empty list, -1 equals -1 and the result is 1.
    	boolean isLastStep = getCurrentStepIndex() == this._communicationStepList.size() - 1;
    	
    	return isLastStep ? 1 : 0;
    }
    
    public int getUIIsReview() throws Exception
    {
    	boolean isReviewMode = this._communication.getIsReview() == 1;
    	
    	return isReviewMode ? 1 : 0;
    }
    
    public int getUIListWithNotBlockedTasksMode()
    {
        return this._showUnrealizadTask ? 0 : 1;
    }
    
    public boolean getUINextStepEnabled()
    {
        // With no matching step the index is -1, which enables this whenever there is at least one
        // step. nextStep itself then does nothing.
        return this.getCurrentStepIndex() < this._communicationStepList.size() - 1;
    }
    
    public boolean getUIPreviousStepEnabled()
    {
        // Index -1 and index 0 both disable going back.
        return this.getCurrentStepIndex() > 0;
    }
    
    /**
     * Wyznaczenie wartości kontrolki na listę adresów.
     * @return
     *     Flaga widoczności.
     */
    @Override
    public Integer getUIShowAddressCollectionControl()
    {
    	return null;
    }
    
    public int getUIShowAuditStandardSwitch()
    {
    	// All four conditions are needed, including a current step in both this execution and the
    	// audited one.
    	boolean showAuditStandardSwitch = 
			this._communication.getAuditedCommunicationId() != null && this.getCurrentStep() != null &&
			this._auditedCommunicationExecution != null && this._auditedCommunicationExecution.getCurrentStep() != null;
    	
    	return showAuditStandardSwitch ? 1 : 0;
    }
    
    public boolean getUIShowCommunicationSummary() throws Exception
    {
    	// The KPI summary is checked first, and the visit-targets flag only when the summary is
    	// off.
    	boolean showCommunicationSummary = this.getUIShowKPISummary();
    	
    	if(!showCommunicationSummary)
    	{
    		showCommunicationSummary = this._communication.getUIShowVisitTargets();
    	}
    	
    	return showCommunicationSummary;
    }
    
    public boolean getUIShowFilterButton()
    {
    	int presentationModeId = 1;
    	
    	// The step comes from the audited execution when the current type id is 1 and such an
    	// execution exists.
    	CommunicationStep currentStep = this._communicationCurrentTypeId != null &&
    		this._communicationCurrentTypeId.equals(1) && this._auditedCommunicationExecution != null ?
    			this._auditedCommunicationExecution.getCurrentStep() : this.getCurrentStep();
    	
    	if(currentStep != null)
    	{
    		CommunicationStepDefinition communicationStepDefinition = currentStep.getCommunicationStepDefinition();
    		
    		presentationModeId = communicationStepDefinition.getPresentationModeId();
    	}
    	
    	// Defaults to true when there is no step. Otherwise it is true when the step definition's
    	// presentation mode id is 1.
    	return presentationModeId == 1;
    }  
    
    public boolean getUIShowKPISummary() throws Exception
    {
    	boolean showKPISummary = false;
    	
    	// The app parameter is read once for the visit definition and the customer, then cached as
    	// 1 or 0.
    	if(this._showKPIAfterCommunicationExecution == null)
    	{
            AppParameterValueManager manager = AppParameterValueManager.getInstance();

            IAppParameterValue value = manager.getAppParameterValue(Integer.valueOf(124),this._communication.getCommunicationDefinitionId(), this._communication.getCustomerPartyRoleId());

            if (value != null && value.hasValue())
            {
                showKPISummary = value.getValueAsInt() == 1;
            }
            
            this._showKPIAfterCommunicationExecution = showKPISummary ? 1 : 0;
    	}
    	else
    	{
    		showKPISummary = this._showKPIAfterCommunicationExecution == 1;
    	}
    	
    	// Even when enabled, the summary also needs a visible product scope type, which is checked
    	// on every call.
    	if(showKPISummary)
    	{
    		showKPISummary = this.existProductScopeToShow();
    	}
		
		return showKPISummary;
    }
    
    public boolean getUIShowLackControl() throws Exception
    {
    	int currentStepIsMandatory = this.getCurrentStep().isMandatory();
    	
    	// Shown only on a mandatory current step, outside review, while some reason is still
    	// missing.
    	return !this.isAllMandatoryUnrealizedTaskLackReasonFilled() && currentStepIsMandatory == 1 &&
    		this.getUIIsReview() == 0;
    }
    
    @Override
    public Integer getUIShowSignatureControl()
    {
        return this._communication.getUIShowSignatureControl();
    }
    
    @Override
    public String getUISignatureControlTitle()
    {
    	return this._communication.getUISignatureControlTitle();
    }
    
    public String getUIUnrealizedTitle()
    {
		// Title for the list, chosen by the same flag that getIsAnyUnrealizedTask sets.
		return  this._showUnrealizadTask ? UnrealizedTasksText : UnblockedTasksText;    	
    }

    public boolean isAudit()
    {
        return _audit;
    }

    public boolean isCanReject()
    {
        return _canReject;
    }

    public boolean isCommunicationGoalChanged()
    {
        return _communicationGoalChanged;
    }

    public void setCommunicationGoalChanged(boolean communicationGoalChanged)
    {
        // Passed on to every step, so all steps hold the same flag value.
        _communicationGoalChanged = communicationGoalChanged;

        for (CommunicationStep communicationStep : this._communicationStepList)
        {
            communicationStep.setCommunicationGoalChanged(communicationGoalChanged);
        }
    }

    public boolean isDisableLoadExecutions()
    {
        return _disableLoadExecutions;
    }

    public void setDisableLoadExecutions(boolean disableLoadExecutions)
    {
        this._disableLoadExecutions = disableLoadExecutions;
    }

    public boolean isFinishing()
    {
        return _isFinishing;
    }

    public boolean isLoading()
    {
        return _loading;
    }

    public void setLoading(boolean loading)
    {
        this._loading = loading;
    }

    public boolean isRefreshAllContent()
    {
        boolean refreshAllContent = false;

        // Returns true only after markRefreshContent has armed the flag and the realized count for
        // that element has changed since. Example: a snapshot of 2, now 3, gives true; still 2
        // gives false.
        if (_refreshAllContent && _lastExecutedStepElementId != null)
        {
            CommunicationStepElement stepElement = getStepElement(_lastExecutedStepElementId);
            if (stepElement != null)
            {
                int count = calculateCompletedExecutionsCount(stepElement);
                refreshAllContent = count != _completedExecutionCount;
            }
        }

        return refreshAllContent;
    }

    public void setRefreshAllContent(boolean refreshAllContent)
    {
        // Resets the snapshot. Setting true here without markRefreshContent leaves no element id,
        // so isRefreshAllContent stays false.
        this._refreshAllContent = refreshAllContent;
        this._completedExecutionCount = 0;
        this._lastExecutedStepElementId = null;
    }

    @Override
    public boolean isReloadEnable()
    {
        return false;
    }

    public void markRefreshContent(Integer lastExecutedStepElementId) throws Exception
    {
        // A missing element or definition leaves the earlier snapshot untouched.
        CommunicationStepElement communicationStepElement = getStepElement(lastExecutedStepElementId);
        if (communicationStepElement != null)
        {
            CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement.getCommunicationStepElementDefinition();
            if (communicationStepElementDefinition != null)
            {
                // Armed only for non-review visits whose element definition asks for a content
                // refresh. The count taken now becomes the baseline.
                _refreshAllContent = !_communication.isReview() && communicationStepElementDefinition.isRefreshCommunicationContent();

                if (_refreshAllContent)
                {
                    _lastExecutedStepElementId = lastExecutedStepElementId;
                    _completedExecutionCount = calculateCompletedExecutionsCount(communicationStepElement);
                }
            }
        }
    }

    public void setConsumerPromotionFilter(boolean consumerPromotionFilter)
    {
        _isConsumerPromotionFilter = consumerPromotionFilter;
    }

    public void setPersist(OnRefresh onPersist)
    {
        // The handler replaces the base save in persistAfterRefresh.
        _persist = onPersist;
    }

    public void setRefresh(OnRefresh onRefresh)
    {
        this._persist = onRefresh;
    }

    public void setShowUnrealizadTask(boolean showUnrealizadTask)
    {
        this._showUnrealizadTask = showUnrealizadTask;
    }

    private static final void invokeStepChanged_aroundBody10(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            // Publishes every step-dependent UI property in turn, each with its newly computed
            // value.
            communicationExecution.onPropertyChange("CurrentStepIndex", communicationExecution.getCurrentStepIndex());
            communicationExecution.onPropertyChange("UICurrentStepTitle", communicationExecution.getUICurrentStepTitle());
            communicationExecution.onPropertyChange("UIShowFilterButton", communicationExecution.getUIShowFilterButton());
            communicationExecution.onPropertyChange("UINextStepEnabled", communicationExecution.getUINextStepEnabled());
            communicationExecution.onPropertyChange("UIPreviousStepEnabled", communicationExecution.getUIPreviousStepEnabled());
            communicationExecution.onPropertyChange("UIFinishButtonText", communicationExecution.getUIFinishButtonText());
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void invokeStepChanged() throws Exception
    {
        // Called from refresh after a step change, never from nextStep or previousStep directly.
        JoinPoint invokeStepChanged_aroundBodyFactory = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(invokeStepChanged_aroundBodyFactory, ajc$tjp_5);
            invokeStepChanged_aroundBody11$advice(this, invokeStepChanged_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, invokeStepChanged_aroundBodyFactory, ajc$tjp_5);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(invokeStepChanged_aroundBodyFactory, ajc$tjp_5);
        }
    }

    public boolean isAllMandatoryUnrealizedTaskLackReasonFilled() throws Exception
    {
        // Performs the same scan as getIsAnyMandatoryUnrealizedTask, but with includeToLack true,
        // so a task that already has a live lack is not counted. Unlike that method, review visits
        // are checked too.
        boolean result = false;
        int countMandatoryDocumentsWithError = 0;
        this.refreshDocumentsIdToBlockCollection();

        // Before the last step only the current step is checked; on the last step all steps
        // and the mandatory scope collection are checked.
        List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement = new ArrayList<>();
        if (this.getUIIsLastStep() == 0)
        {
            countMandatoryDocumentsWithError = checkMandatoryUnrealizedTaskForStep(countMandatoryDocumentsWithError, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, this.getCurrentStep(), true);
        } else
        {
            for (CommunicationStep communicationStep : this._communicationStepList)
            {
                countMandatoryDocumentsWithError = this.checkMandatoryUnrealizedTaskForStep(countMandatoryDocumentsWithError, mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, communicationStep, true);

                if (countMandatoryDocumentsWithError != 0)
                {
                    break;
                }
            }

            if (countMandatoryDocumentsWithError == 0)
            {
                // checkLack true drops tasks that have lacks. Example: for two non-compliant
                // scopes, one whose every task has a lack, the count is 1.
                Map<Pair<Integer, Integer>, List<CommunicationTask>> notComplaintMandatoryScopeCollection = this.getNotComplaintMandatoryScopeCollection(true);

                if (notComplaintMandatoryScopeCollection == null)
                {
                    countMandatoryDocumentsWithError = 0;
                } else
                {
                    countMandatoryDocumentsWithError = notComplaintMandatoryScopeCollection.size();
                }
            }
        }

        if (countMandatoryDocumentsWithError == 0)
        {
            result = true;
        }

        return result;
    }

    private static final void loadTaskExecutionCollection_aroundBody12(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            if (communicationExecution._disableLoadExecutions)
            {
                // The one-shot flag is cleared even though nothing loads, so only this single call
                // is skipped.
                communicationExecution._disableLoadExecutions = false;
                return;
            }

            if (communicationExecution._taskExecutionRepository == null)
            {
                communicationExecution._taskExecutionRepository = new CommunicationTaskExecutionRepository(null);
            }

            // The repository fills this execution's lists. refresh empties both lists before
            // calling here.
            communicationExecution._taskExecutionRepository.loadTaskExecutionList(communicationExecution);
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void loadTaskExecutionCollection() throws Exception
    {
        JoinPoint loadTaskExecutionCollection_aroundBodyFactory = Factory.makeJP(ajc$tjp_6, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(loadTaskExecutionCollection_aroundBodyFactory, ajc$tjp_6);
            loadTaskExecutionCollection_aroundBody13$advice(this, loadTaskExecutionCollection_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, loadTaskExecutionCollection_aroundBodyFactory, ajc$tjp_6);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(loadTaskExecutionCollection_aroundBodyFactory, ajc$tjp_6);
        }
    }

    private static final void nextStep_aroundBody14(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            int stepIndex = communicationExecution._communicationStepList.indexOf(communicationExecution.getCurrentStep());

            // Moves only when the current step is found and is not the last. Example: index 1 of 3
            // moves to index 2, while index 2 stays.
            if (stepIndex > -1 && stepIndex < communicationExecution._communicationStepList.size() - 1)
            {
                CommunicationStep nextStep = communicationExecution._communicationStepList.get(stepIndex + 1);
                // setCommunicationStepId also closes the old step's time log and starts the new
                // one.
                communicationExecution.setCommunicationStepId(nextStep.getCommunicationStepId());
                // UI events are deferred until the next refresh.
                communicationExecution._invokeStepChanged = true;
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void nextStep() throws Exception
    {
        JoinPoint nextStep_aroundBodyFactory = Factory.makeJP(ajc$tjp_7, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(nextStep_aroundBodyFactory, ajc$tjp_7);
            nextStep_aroundBody15$advice(this, nextStep_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, nextStep_aroundBodyFactory, ajc$tjp_7);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(nextStep_aroundBodyFactory, ajc$tjp_7);
        }
    }

    private static final void persist_aroundBody16(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            // Saving the execution finishes and blocks the visit; superPersist is the plain save.
            communicationExecution.finishAndBlock();
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    @Override
    public void persist() throws Exception
    {
        JoinPoint persist_aroundBodyFactory = Factory.makeJP(ajc$tjp_8, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(persist_aroundBodyFactory, ajc$tjp_8);
            persist_aroundBody17$advice(this, persist_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, persist_aroundBodyFactory, ajc$tjp_8);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(persist_aroundBodyFactory, ajc$tjp_8);
        }
    }

    private static final void persistAfterRefresh_aroundBody18(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            // Nothing is saved in review mode.
            if (!communicationExecution._communication.isReview())
            {
                if (communicationExecution._persist != null)
                {
                    communicationExecution._persist.refresh();
                }
                else
                {
                    communicationExecution.super$persist();
                }
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void persistAfterRefresh() throws Exception
    {
        JoinPoint persistAfterRefresh_aroundBodyFactory = Factory.makeJP(ajc$tjp_9, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(persistAfterRefresh_aroundBodyFactory, ajc$tjp_9);
            persistAfterRefresh_aroundBody19$advice(this, persistAfterRefresh_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, persistAfterRefresh_aroundBodyFactory, ajc$tjp_9);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(persistAfterRefresh_aroundBodyFactory, ajc$tjp_9);
        }
    }

    private static final void previousStep_aroundBody20(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            int stepIndex = communicationExecution._communicationStepList.indexOf(communicationExecution.getCurrentStep());

            // Index 0 and index -1 both leave the step unchanged. Example: index 2 moves back to
            // index 1.
            if (stepIndex > 0 && stepIndex < communicationExecution._communicationStepList.size())
            {
                CommunicationStep previousStep = communicationExecution._communicationStepList.get(stepIndex - 1);
                communicationExecution.setCommunicationStepId(previousStep.getCommunicationStepId());
                communicationExecution._invokeStepChanged = true;
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void previousStep() throws Exception
    {
        JoinPoint previousStep_aroundBodyFactory = Factory.makeJP(ajc$tjp_10, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(previousStep_aroundBodyFactory, ajc$tjp_10);
            previousStep_aroundBody21$advice(this, previousStep_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, previousStep_aroundBodyFactory, ajc$tjp_10);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(previousStep_aroundBodyFactory, ajc$tjp_10);
        }
    }

    private static final void refresh_aroundBody22(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            // Without a repository, refresh does nothing at all.
            if (communicationExecution._repository != null)
            {
                // When the current type id is 1 and an audited execution exists, the audited
                // execution's pending step change is announced instead of this object's.
                if (communicationExecution._communicationCurrentTypeId != null && communicationExecution._communicationCurrentTypeId.equals(1)
                        && communicationExecution._auditedCommunicationExecution != null)
                {
                    if (communicationExecution._auditedCommunicationExecution._invokeStepChanged)
                    {
                        communicationExecution._auditedCommunicationExecution._invokeStepChanged = false;
                        communicationExecution._auditedCommunicationExecution.invokeStepChanged();
                    }
                }
                else
                {
                    if (communicationExecution._invokeStepChanged)
                    {
                        communicationExecution._invokeStepChanged = false;
                        communicationExecution.invokeStepChanged();
                    }
                }

                // Both lists are emptied before reloading, so old and new entries never mix. If
                // loading is skipped they stay empty until the next refresh.
                communicationExecution._communicationTaskExecutionList.clear();
                communicationExecution._auditTaskExecutionList.clear();

                // Product scope is recalculated when goals changed, outside review. The goal flag
                // is not reset here.
                if (communicationExecution._communicationGoalChanged && communicationExecution.getUIIsReview() == 0)
                {
                    communicationExecution._communication.recalculateProductScope(true);
                }

                CommunicationStep currentStep = communicationExecution.getCurrentStep();
                if (currentStep != null)
                {
                    // Executions are loaded before the step elements are refreshed with this
                    // execution.
                    communicationExecution.loadTaskExecutionCollection();

                    currentStep.refreshStepElements(communicationExecution);
                }
                else
                {
                    // Without a current step, executions are still loaded when an audited
                    // execution is set.
                    if(communicationExecution._auditedCommunicationExecution != null)
                    {
                        communicationExecution.loadTaskExecutionCollection();
                    }
                }

                // Links each audited execution to the audit execution here whose audited activity
                // id equals its element id, or to null when none matches.
                if(communicationExecution._auditedCommunicationExecution != null)
                {
                    List<CommunicationTaskExecution> taskExecutionList = communicationExecution._auditedCommunicationExecution.getCommunicationTaskExecutionList();

                    for (CommunicationTaskExecution taskExecution : taskExecutionList)
                    {
                        int entityId = taskExecution.getEntityId();
                        int entityElementId = taskExecution.getEntityElementId();
                        CommunicationTaskExecution auditTaskExecution = communicationExecution.findAuditExecution(entityId, entityElementId);
                        taskExecution.setAuditExecution(auditTaskExecution);
                    }
                }

                if (!communicationExecution._communication.isReview())
                {
                    // Execute states are recomputed from the fresh executions before saving,
                    // outside review only.
                    communicationExecution.updateExecuteStateForTasks();
                }

                // Goes through the wrapper, so either the _persist handler or the base save runs.
                communicationExecution.persistAfterRefresh();

                Logger.logMessage(Logger.LogType.Debug, "CommunicationExecution.refresh()");
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void refresh() throws Exception
    {
        JoinPoint refresh_aroundBodyFactory = Factory.makeJP(ajc$tjp_11, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(refresh_aroundBodyFactory, ajc$tjp_11);
            refresh_aroundBody23$advice(this, refresh_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, refresh_aroundBodyFactory, ajc$tjp_11);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(refresh_aroundBodyFactory, ajc$tjp_11);
        }
    }

    private static final void reject_aroundBody24(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            // Copies the lack belonging to the whole execution onto the visit's own lack.
            // getCommunicationLack creates it on first access.
            CommunicationLack communicationLack = communicationExecution._communication.getCommunicationLack();
            communicationLack.setCommunicationLackReasonId(communicationExecution.getCommunicationLack().getCommunicationLackReasonId());
            communicationLack.setLackReason(communicationExecution.getCommunicationLack().getLackReason());

            // Unlike finishAndBlock, nothing is blocked and no executions are deleted; the visit
            // only gets the NotRelized marker.
            communicationExecution._communication.setStatusWithMarker(StatusMarkerDefinition.NotRelized);

            List<ProductScope> productScopes = communicationExecution._communication.getProductScopeList();
            if (productScopes != null)
            {
                for (ProductScope productScope : productScopes)
                {
                    // Product scopes that are not ready are removed from the visit.
                    if (!productScope.isReady())
                    {
                        productScope.remove();
                    }
                }
            }
            communicationExecution.deleteTaskForAspectsWithoutExeceutionForAdditionalLevel();

            if (communicationExecution.getUIIsReview() == 0)
            {
                communicationExecution.getCurrentStep().updateTimeLog();
            }

            // Base save, then the flags that let the visit close.
            communicationExecution.super$persist();

            communicationExecution._canBeClosed = true;
            CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void reject() throws Exception
    {
        JoinPoint reject_aroundBodyFactory = Factory.makeJP(ajc$tjp_12, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(reject_aroundBodyFactory, ajc$tjp_12);
            reject_aroundBody25$advice(this, reject_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, reject_aroundBodyFactory, ajc$tjp_12);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(reject_aroundBodyFactory, ajc$tjp_12);
        }
    }

    private static final void startExecution_aroundBody26(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
    }

    public void startExecution() throws Exception
    {
        JoinPoint startExecution_aroundBodyFactory = Factory.makeJP(ajc$tjp_13, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(startExecution_aroundBodyFactory, ajc$tjp_13);
            startExecution_aroundBody27$advice(this, startExecution_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, startExecution_aroundBodyFactory, ajc$tjp_13);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(startExecution_aroundBodyFactory, ajc$tjp_13);
        }
    }

    private static final void superPersist_aroundBody28(CommunicationExecution communicationExecution, JoinPoint joinPoint)
    {
        try
        {
            // Plain base save without the finishAndBlock path.
            communicationExecution.super$persist();
        }
        catch (Throwable undeclared)
        {
            throw rethrow$(undeclared);
        }
    }

    public void superPersist() throws Exception
    {
        JoinPoint superPersist_aroundBodyFactory = Factory.makeJP(ajc$tjp_14, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(superPersist_aroundBodyFactory, ajc$tjp_14);
            superPersist_aroundBody29$advice(this, superPersist_aroundBodyFactory, TouchEntityElementAspect.aspectOf(), null, superPersist_aroundBodyFactory, ajc$tjp_14);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(superPersist_aroundBodyFactory, ajc$tjp_14);
        }
    }

    /**
     * Updates execute state for tasks.
     */
    public void updateExecuteStateForTasks()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_15);
            updateExecuteStateForTasks_aroundBody31$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_15);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_15);
        }
    }

    private static final void updateExecuteStateForTasks_aroundBody30(CommunicationExecution communicationExecution, JoinPoint point)
    {
        try
        {
            // Each task of every step gets state 3 or 1, except on elements with content type 9.
            // Deleted tasks always get 1. The first rule that matches a task decides its state.
            for (CommunicationStep communicationStep : communicationExecution._communicationStepList)
            {
                for (CommunicationStepElement communicationStepElement : communicationStep.getCommunicationStepElementList())
                {
                    Integer contentTypeEntityId = communicationStepElement.getContentTypeEntityId();

                    if (communicationStepElement.getCommunicationContentTypeId() == 9)
                    {
                        continue;
                    }

                    for (CommunicationTask communicationTask : communicationStepElement.getCommunicationTaskList())
                    {
                        boolean setAsRealized = false;

                        if (!communicationTask.getState().equals(EntityState.Deleted))
                        {
                            if (communicationStepElement.getContentTypeEntityId().intValue() == EntityType.ConsumerPromotionType.getValue()
                                    && communicationTask.getDetailEntityElementId() != null)
                            {
                                // A promotion task with a detail element is realized by any
                                // ConsumerPromotion execution of that element in the current
                                // schedule, whatever its state.
                                setAsRealized = communicationExecution.existsTaskExecution(EntityType.ConsumerPromotion.getValue(), communicationTask.getDetailEntityElementId(),
                                        communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), null, true);
                            }
                            else if (communicationStepElement.getContentTypeEntityId().intValue() == EntityType.ConsumerPromotionType.getValue()
                                    && communicationTask.getCommunicationContentTypeId() == 3
                                    && communicationTask.getLinkedEntityId() != null)
                            {
                                setAsRealized = communicationExecution.existsSurveyExecution(communicationTask);
                            }
                            else if (communicationStepElement.getContentTypeEntityId().intValue() == EntityType.SalesPromotionDefinition.getValue()
                                    && communicationTask.getCommunicationContentTypeId() == 6)
                            {
                                setAsRealized = communicationExecution.existsSalesPromotionExecution(communicationTask);
                            }
                            else if (communicationTask.getCommunicationContentTypeId() == 7
                                    || communicationTask.getCommunicationContentTypeId() == 10)
                            {
                                // Content types 7 and 10 both use the offer presentation check.
                                setAsRealized = communicationExecution.existsOfferPresentationExecution(communicationTask);
                            }
                            else if (contentTypeEntityId.equals(EntityType.CommunicationGoal.getValue()))
                            {
                                // When goals are not mandatory, the goal task is realized
                                // outright. Otherwise every non-deleted goal needs an accomplished
                                // value. Example: goals with true, false and null make the task
                                // unrealized.
                                boolean verifyGoals = communicationExecution._communication.getCommunicationGoalIsMandatory();

                                if (verifyGoals)
                                {
                                    boolean accomplished = true;
                                    List<CommunicationGoal> goals = communicationExecution._communication.getCommunicationGoalCollection();

                                    for (CommunicationGoal goal : goals)
                                    {
                                        if (!goal.getState().equals(EntityState.Deleted) && goal.isAccomplished() == null)
                                        {
                                            accomplished = false;
                                        }
                                    }

                                    setAsRealized = accomplished;
                                }
                                else
                                {
                                    setAsRealized = true;
                                }
                            }
                            else
                            {
                                // With definition info, a realized execution at any level counts.
                                // Without it, the CRM match on detail ids is used.
                                CommunicationTaskDefinitionInfo taskDefinition = communicationTask.getTaskDefinitionInfo();

                                if (taskDefinition != null)
                                {
                                    setAsRealized = communicationExecution.existsTaskExecutionIgnoringExecutionLevel(communicationStepElement.getStepElementEntityId(),
                                            communicationTask.getEntityElementId(), communicationTask.getLinkedEntityId(),
                                            communicationTask.getLinkedEntityElementId());
                                }
                                else
                                {
                                    setAsRealized = communicationExecution.existsCRMTaskExecution(communicationStepElement.getStepElementEntityId(),
                                            communicationTask.getEntityElementId(), communicationTask.getDetailEntityId(),
                                            communicationTask.getDetailEntityElementId(), CommunicationExecutionState.Realized);
                                }
                            }
                        }

                        // The values match TASK_REALIZED and TASK_UNREALIZED.
                        communicationTask.setExecuteState(setAsRealized ? 3 : 1);
                    }
                }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Handle {@link Communication} persist.
     *
     * @param communication {@link Communication}
     * @throws Exception
     */
    protected void handleCommunicationPersist(Communication communication)
            throws Exception
    {
        // The time log is carried over to the freshly found Communication, so the running log is
        // kept across the reload.
        UserActivityTimeLog userCommunicationTimeLog = _communication.getUserCommunicationTimeLog();

        _communication = Communication.find(communication.getCommunicationId());
        _communication.setUserCommunicationTimeLog(userCommunicationTimeLog);
    }

    /**
     * Refreshes document ids collection to block.
     */
    protected void refreshDocumentsIdToBlockCollection()
            throws Exception
    {
        if (_availabilityCheckDocumentRepository == null)
        {
            _availabilityCheckDocumentRepository = (AvailabilityCheckDocumentRepository)RepositoryFactory.getInstance().getEntityRepository(
                    EntityType.AvailabilityCheckDocument.getValue());
        }

        // Cleared and refilled in place, because the field is final and shared with the checks.
        _documentsIdToBlock.clear();
        _documentsIdToBlock.addAll(_availabilityCheckDocumentRepository.getDocumentsToBlock(getCommunicationId()));
    }

    /**
     * Blocks associated {@link AvailabilityCheckDocument} documents.
     */
    private void blockDocuments()
            throws Exception
    {
        // Documents that are not found or no longer editable are skipped. Each remaining document
        // gets target calculation blocked, its status changed to realized, is marked to open in
        // the basic document, reloads its previous scopes and is saved.
        for (int documentId : _documentsIdToBlock)
        {
            AvailabilityCheckDocument avaDoc = AvailabilityCheckDocument.find_2(documentId);

            if (avaDoc != null && avaDoc.isEditableDocument())
            {
                avaDoc.setBlockTargetCalculation(true);
                avaDoc.changeStatusToRealized();
                avaDoc.setOpenInBasicDocument(true);
                avaDoc.loadPreviousScopesList();

                avaDoc.persist();
            }
        }
    }

    private int calculateCompletedExecutionsCount(CommunicationStepElement communicationStepElement)
    {
        // Counts realized executions whose task belongs to the given element. Example: executions
        // for tasks 5 (realized), 5 (in progress) and 9 (realized), with the element owning only
        // task 5, give 1.
        int completedExecutionCount = 0;

        for (CommunicationTaskExecution communicationTaskExecution : _communicationTaskExecutionList)
        {
            CommunicationExecutionState executeState = communicationTaskExecution.getExecuteState();
            Integer communicationTaskId = communicationTaskExecution.getCommunicationTaskId();

            if (executeState != null && communicationTaskId != null && executeState == CommunicationExecutionState.Realized)
            {
                CommunicationTask communicationTask = communicationStepElement.getCommunicationTask(communicationTaskId);

                if (communicationTask != null)
                {
                    completedExecutionCount++;
                }
            }
        }

        return completedExecutionCount;
    }

    /**
     * Counts mandatory, unrealized tasks of the given step, stopping once the result is non-zero.
     */
    private int checkMandatoryUnrealizedTaskForStep(int result,
                                                    List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement,
                                                    CommunicationStep communicationStep, boolean includeToLack)
            throws Exception
    {
        for (CommunicationStepElement communicationStepElement : communicationStep.getCommunicationStepElementList())
        {
            // The incoming result lets callers chain steps; a non-zero value skips the whole step.
            if (result != 0)
            {
                break;
            }

            Integer contentTypeEntityId = communicationStepElement.getContentTypeEntityId();

            // Elements with content type 9 are left out, as in the other scans.
            if (communicationStepElement.getCommunicationContentTypeId() == 9)
            {
                continue;
            }

            for (CommunicationTask communicationTask : communicationStepElement.getCommunicationTaskList())
            {
                if (result != 0)
                {
                    break;
                }

                if (communicationTask.getState().equals(EntityState.Deleted))
                {
                    continue;
                }

                if (!communicationTask.isMandatory())
                {
                    continue;
                }

                // Tasks whose execution is not available are skipped, except goal tasks.
                if (!communicationTask.isExecutionAvailable())
                {
                    if (!contentTypeEntityId.equals(EntityType.CommunicationGoal.getValue()))
                    {
                        continue;
                    }
                }

                boolean setAsRealized = false;

                if (contentTypeEntityId.intValue() == EntityType.ConsumerPromotionType.getValue()
                        && communicationTask.getDetailEntityElementId() != null)
                {
                    // Unlike updateExecuteStateForTasks, this overload does not limit the search
                    // to the current schedule.
                    setAsRealized = existsTaskExecution(EntityType.ConsumerPromotion.getValue(), communicationTask.getDetailEntityElementId(),
                            communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), null);
                }
                else if (contentTypeEntityId.intValue() == EntityType.ConsumerPromotionType.getValue()
                        && communicationTask.getCommunicationContentTypeId() == 3
                        && communicationTask.getLinkedEntityId() != null)
                {
                    setAsRealized = existsSurveyExecution(communicationTask);
                }
                else if (contentTypeEntityId.intValue() == EntityType.SalesPromotionDefinition.getValue()
                        && communicationTask.getCommunicationContentTypeId() == 6)
                {
                    setAsRealized = existsSalesPromotionExecution(communicationTask);
                }
                else if (communicationTask.getCommunicationContentTypeId() == 7
                        || communicationTask.getCommunicationContentTypeId() == 10)
                {
                    setAsRealized = existsOfferPresentationExecution(communicationTask);
                }
                else if (contentTypeEntityId.equals(EntityType.CommunicationGoal.getValue()))
                {
                    boolean verifyGoals = _communication.getCommunicationGoalIsMandatory();

                    if (verifyGoals)
                    {
                        boolean accomplished = true;

                        List<CommunicationGoal> goals = _communication.getCommunicationGoalCollection();

                        for (CommunicationGoal goal : goals)
                        {
                            if (!accomplished)
                            {
                                break;
                            }

                            if (!goal.getState().equals(EntityState.Deleted) && goal.isAccomplished() == null)
                            {
                                accomplished = false;
                            }
                        }

                        setAsRealized = accomplished;
                    }
                    else
                    {
                        setAsRealized = true;
                    }
                }
                else
                {
                    CommunicationTaskDefinitionInfo taskDefinition = communicationTask.getTaskDefinitionInfo();

                    if (taskDefinition != null && taskDefinition.getActionMandatoryModeId() == 2
                            && communicationTask.isAdditionalExecutionLevelDefined())
                    {
                        // The shared list makes later tasks of the same definition count as
                        // realized once one has been checked.
                        Pair<Integer, Integer> taskDefinitionId = Pair.create(taskDefinition.getEntityId(), taskDefinition.getEntityElementId());

                        if (mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.contains(taskDefinitionId))
                        {
                            setAsRealized = true;
                        }
                        else
                        {
                            mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.add(taskDefinitionId);

                            setAsRealized = existsTaskExecutionIgnoringExecutionLevel(communicationStepElement.getStepElementEntityId(),
                                    communicationTask.getEntityElementId(), communicationTask.getLinkedEntityId(),
                                    communicationTask.getLinkedEntityElementId());
                        }
                    }
                    else
                    {
                        // Other tasks are judged by the definition's verification method. A method
                        // not listed here leaves the task unrealized.
                        MethodOfCalculationDutyTasksCRMCommunication verificationState = taskDefinition.getStateToVerifyMandatory();

                        if (verificationState == MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication)
                        {
                            setAsRealized = existTaskCreationInCurrentCommunication(communicationStepElement.getStepElementEntityId(),
                                    communicationTask.getEntityElementId());
                        }
                        else if (verificationState == MethodOfCalculationDutyTasksCRMCommunication.Realized)
                        {
                            setAsRealized = existsTaskExecution(communicationStepElement.getStepElementEntityId(), communicationTask.getEntityElementId(),
                                    communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), communicationTask.getDetailEntityId(),
                                    communicationTask.getDetailEntityElementId(), CommunicationExecutionState.Realized, false);
                        }
                        else if (verificationState == MethodOfCalculationDutyTasksCRMCommunication.IsObligatory)
                        {
                            // An IsObligatory task without detail ids is realized outright.
                            if (communicationTask.getDetailEntityId() == null && communicationTask.getDetailEntityElementId() == null)
                            {
                                setAsRealized = true;
                            }
                            else
                            {
                                setAsRealized = existsCRMTaskExecution(communicationStepElement.getStepElementEntityId(),
                                        communicationTask.getEntityElementId(), communicationTask.getDetailEntityId(),
                                        communicationTask.getDetailEntityElementId(), CommunicationExecutionState.Realized);
                            }
                        }
                    }
                }

                CommunicationLack communicationLack = communicationTask.getCommunicationLack();

                if (!setAsRealized)
                {
                    // With includeToLack true, tasks that already have a live lack are not
                    // counted.
                    if (!includeToLack || (communicationLack == null || communicationLack.getState().equals(EntityState.Deleted)))
                    {
                        boolean addTaskLack = false;

                        // In review, a live lack of a type other than 4 keeps the task counted
                        // without looking for a similar task.
                        if (_communication.isReview() && (communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted)))
                        {
                            if(communicationLack.getCommunicationLackTypeId() != LackOfMandatoryCompliant)
                            {
                                addTaskLack = true;
                            }
                        }

                        CommunicationTask similarTask = null;

                        if(!addTaskLack &&  (communicationLack == null || communicationLack.getState().equals(EntityState.Deleted) ||
                                communicationLack.getCommunicationLackTypeId() == LackOfMandatoryCompliant))
                        {
                            similarTask = findSimilarTask(communicationStep, communicationStepElement, communicationTask);
                        }

                        // A similar task in another step that has a live lack covers this one, so
                        // this task is not counted.
                        if (similarTask != null && similarTask.getCommunicationLack() != null && similarTask.getCommunicationLack().getState() != EntityState.Deleted)
                        {
                            continue;
                        }

                        // Any non-zero count stops both loops at their next pass.
                        result++;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks if at least one {@link ProductScopeType} is visible in panel area.
     *
     * @return True, if any product scope type is visible.
     */
    private boolean existProductScopeToShow()
            throws Exception
    {
        boolean status = false;

        // A failed recalculation after a goal change is passed to ExceptionHandler, and the check
        // goes on with the current scope list.
        if (_communicationGoalChanged)
        {
            try
            {
                _communication.recalculateProductScope(false);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        List<ProductScope> productScopeList = _communication.getProductScopeList();

        if (productScopeList != null && !productScopeList.isEmpty())
        {
            status = true;
        }

        if (status)
        {
            status = false;

            // Returns true at the first scope whose type has result visibility. Scopes without a
            // type are skipped.
            for (ProductScope productScope : productScopeList)
            {
                ProductScopeType productScopeType = productScope.getProductScopeType();

                if (productScopeType != null)
                {
                    status = productScopeType.getResultVisibility();

                    if (status)
                    {
                        break;
                    }
                }
            }
        }

        return status;
    }

    /**
     * Informs, if for given task execution exists.
     *
     * @param communicationTask {@link CommunicationTask} communication task
     * @return True, if exists.
     */
    private boolean existsOfferPresentationExecution(CommunicationTask communicationTask)
    {
        boolean executionExists = false;

        // A linked presentation whose type has result mode None counts as done without any
        // execution.
        Object linkedObject = communicationTask.getLinkedObject();

        if (linkedObject instanceof OfferPresentation)
        {
            OfferPresentation offerPresentation = (OfferPresentation)linkedObject;

            OfferPresentationDefinition offerPresentationDefinition = offerPresentation.getOfferPresentationDefinition();
            OfferPresentationType offerPresentationType = offerPresentationDefinition.getOfferPresentationType();

            executionExists = offerPresentationType.getOfferPresentationResultMode().equals(OfferPresentationResultMode.None);
        }

        if (!executionExists)
        {
            // Otherwise a realized execution in the current schedule is required, with the
            // OfferPresentationDefinition detail and the task's element id used as both the task
            // element id and the detail element id.
            executionExists = existsTaskExecution(EntityType.OfferPresentation.getValue(), communicationTask.getEntityElementId(),
                    communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(),
                    EntityType.OfferPresentationDefinition.getValue(), communicationTask.getEntityElementId(), CommunicationExecutionState.Realized, true);
        }

        return executionExists;
    }

    /**
     * Informs, if for given task execution exists.
     *
     * @param communicationTask {@link CommunicationTask} communication task
     * @return True, if exists.
     */
    private boolean existsSalesPromotionExecution(CommunicationTask communicationTask)
    {
        // Requires a realized SalesPromotion execution for the task's element and linked ids,
        // without detail ids.
        return existsTaskExecution(EntityType.SalesPromotion.getValue(), communicationTask.getEntityElementId(),
                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), CommunicationExecutionState.Realized);
    }

    /**
     * Informs, if for given task execution exists.
     *
     * @param communicationTask {@link CommunicationTask} communication task
     * @return True, if exists.
     */
    private boolean existsSurveyExecution(CommunicationTask communicationTask)
    {
        // Requires a realized survey execution for the task's element and linked ids, without
        // detail ids.
        return existsTaskExecution(SurveyEntityId, communicationTask.getEntityElementId(),
                communicationTask.getLinkedEntityId(), communicationTask.getLinkedEntityElementId(), CommunicationExecutionState.Realized);
    }

    /**
     * Finds task execution from the audit collection.
     *
     * @param entityId           Entity id.
     * @param entityElementId    Entity element id.
     * @return Found execution or null.
     */
    private CommunicationTaskExecution findAuditExecution(int entityId, int entityElementId)
    {
        CommunicationTaskExecution result = null;

        Iterator<CommunicationTaskExecution> executionIterator = _auditTaskExecutionList.iterator();

        while (result == null && executionIterator.hasNext())
        {
            CommunicationTaskExecution execution = executionIterator.next();

            // An audit execution matches through its audited activity id, not through its own
            // element id.
            boolean conditionsMeet = execution.getEntityId() == entityId && execution.getAuditedActivityId() == entityElementId;

            if (conditionsMeet)
            {
                result = execution;
            }
        }

        return result;
    }

    /**
     * Find similar {@link CommunicationTask similar communication task} in other {@link CommunicationStep communication step}
     */
    private CommunicationTask findSimilarTask(CommunicationStep communicationStepElement, CommunicationStepElement communicationStepElementContent,
                                              CommunicationTask communicationTask)
    {
        // The step that holds the task is skipped, compared by step id with equals. The first
        // other step in list order that reports a similar task wins.
        CommunicationTask similarTask = null;
        Iterator<CommunicationStep> iterator = _communicationStepList.iterator();

        while(iterator.hasNext() && similarTask == null)
        {
            CommunicationStep communicationStep = iterator.next();

            if(!communicationStepElement.getCommunicationStepId().equals(communicationStep.getCommunicationStepId()))
            {
                similarTask = communicationStep.findSimilarTask(communicationStepElementContent.getStepElementEntityId(), communicationTask);
            }
        }

        return similarTask;
    }

    /**
     * Gets task executions from AccountAudit.
     *
     * @param executionId               Entity id.
     * @param additionalExecutionId     Entity element id.
     * @param executeState              Execution state.
     * @param linkedEntityId            Linked entity id.
     * @param linkedEntityElementId     Linked entity element id.
     * @param detailEntityId            Detail entity id.
     * @param detailEntityElementId     Detail entity element id.
     * @param stepDefinitionId          Step definition id.
     * @return Matching task executions.
     */
    private List<CommunicationTaskExecution> getAuditTaskExecutions(int executionId, Integer additionalExecutionId, CommunicationExecutionState executeState,
                                                Integer linkedEntityId, Integer linkedEntityElementId, Integer detailEntityId, Integer detailEntityElementId,
                                                Integer stepDefinitionId)
            throws Exception
    {
        List<CommunicationTaskExecution> result = new ArrayList<>();

        Iterator<CommunicationTaskExecution> executionIterator = _auditTaskExecutionList.iterator();
        Integer communicationDefinitionId = _communication.getCommunicationDefinitionId();

        while (executionIterator.hasNext())
        {
            CommunicationTaskExecution execution = executionIterator.next();

            // Unlike getTaskExecutions, a null linkedEntityId matches any value, and the detail
            // ids are compared only when linkedEntityElementId is given.
            boolean conditionsMeet = (additionalExecutionId == null || additionalExecutionId.equals(execution.getCommunicationTaskEntityElementId()))
                    && execution.getEntityId() == executionId
                    && (executeState == null || execution.getExecuteState().equals(executeState))
                    && (linkedEntityId == null || linkedEntityId.equals(execution.getLinkedEntityId()))
                    && (linkedEntityElementId == null || (linkedEntityElementId.equals(execution.getLinkedEntityElementId())
                    && (detailEntityId == null || detailEntityId.equals(execution.getDetailEntityId()))
                    && ((detailEntityElementId == null && execution.getDetailEntityElementId() == null)
                    || (detailEntityElementId != null && detailEntityElementId.equals(execution.getDetailEntityElementId())))));

            if (conditionsMeet)
            {
                // The same Completed rule as in getTaskExecutions applies, but without the
                // linked-document check.
                if (executeState != null || !execution.getExecuteState().equals(CommunicationExecutionState.Completed)
                        || !execution.getLinkedTaskList().isEmpty() || execution.isFromCurrentCommunication())
                {
                    boolean addToLackCondition = true;

                    // For Task executions with no task filter, the task definition must be valid
                    // for this visit and step, unless the execution comes from the current visit.
                    if (executionId == EntityType.Task.getValue() && additionalExecutionId == null)
                    {
                        Integer taskDefinitionId = execution.getCommunicationTaskEntityElementId();

                        if (execution.isFromCurrentCommunication()
                                || ActionDefinitionCommunicationManager.getInstance().isValid(EntityType.TaskDefinition.getValue(), taskDefinitionId,
                                communicationDefinitionId, stepDefinitionId))
                        {
                            addToLackCondition = true;
                        }
                        else
                        {
                            addToLackCondition = false;
                        }
                    }

                    if (addToLackCondition)
                    {
                        result.add(execution);
                    }
                }
            }
        }

        return result;
    }

	/**
	 * Mapa identyfikujaca wykonania do usuniecia. Klucz to @see EntityType a wartoscia id z bazy.
	 */
	private Map<Integer, List<Integer>> getExecutionsToDelete() throws Exception {
		   // Builds a map from entity id to element ids for the in-progress executions of every
		   // step task. There is no duplicate guard, so an execution matched by two tasks is
		   // listed twice.
		   Map<Integer, List<Integer>> executionsToDelete = new HashMap<Integer, List<Integer>>();

		   for (CommunicationStep step : _communicationStepList) {
               int communicationStepDefinitionId = step.getCommunicationStepDefinitionId();
               for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
                   for (CommunicationTask task : stepElement.getCommunicationTaskList()){
                       List<CommunicationTaskExecution> taskExecutions;
                       // Promotion-type tasks of content type 3 or 1 with a linked element use the
                       // shorter overload, so their detail ids are passed as null.
                       if (stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && (task.getCommunicationContentTypeId() == 3 || task.getCommunicationContentTypeId() == 1)
                               && task.getLinkedEntityElementId() != null){
                           taskExecutions = getTaskExecutions(task.getCommunicationContentTypeId() == 1 ? DocumentEntityId : SurveyEntityId, task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), false, communicationStepDefinitionId);
                       }else {
                           taskExecutions = getTaskExecutions(stepElement.getStepElementEntityId(), task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), false, communicationStepDefinitionId);
                       }

                       for (CommunicationTaskExecution taskExecution : taskExecutions) {
                           int taskExecutionId = taskExecution.getEntityElementId();
                           int taskExecutionEntityId = taskExecution.getEntityId();

                           //pomijamy zablokowane dokumenty
                           if (taskExecutionEntityId == DocumentEntityId && _documentsIdToBlock.contains(taskExecutionId)) {
                               continue;
                           }

                           List<Integer> executionIds = executionsToDelete.get(taskExecutionEntityId);
                           if (executionIds == null){
                               executionIds = new ArrayList<Integer>();
                               executionsToDelete.put(taskExecutionEntityId, executionIds);
                           }
                           executionIds.add(taskExecutionId);
                       }
                   }
               }
		   }

           // Audit executions are added without the blocked-document skip.
           if (_auditStepList != null) {
               for (CommunicationStep step : _auditStepList) {
                   int communicationStepDefinitionId = step.getCommunicationStepDefinitionId();
                   for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
                       for (CommunicationTask task : stepElement.getCommunicationTaskList()){
                           List<CommunicationTaskExecution> taskExecutions;
                           if (stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && (task.getCommunicationContentTypeId() == 3 || task.getCommunicationContentTypeId() == 1)
                                   && task.getLinkedEntityElementId() != null){
                               // In audit steps, the same rule always searches under the survey
                               // entity id and passes the detail ids.
                               taskExecutions = getAuditTaskExecutions(SurveyEntityId, task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), communicationStepDefinitionId);
                           }else {
                               taskExecutions = getAuditTaskExecutions(stepElement.getStepElementEntityId(), task.getEntityElementId(), CommunicationExecutionState.InProgress, task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), communicationStepDefinitionId);
                           }

                           for (CommunicationTaskExecution taskExecution : taskExecutions) {
                               int taskExecutionId = taskExecution.getEntityElementId();
                               int taskExecutionEntityId = taskExecution.getEntityId();

                               List<Integer> executionIds = executionsToDelete.get(taskExecutionEntityId);
                               if (executionIds == null){
                                   executionIds = new ArrayList<Integer>();
                                   executionsToDelete.put(taskExecutionEntityId, executionIds);
                               }
                               executionIds.add(taskExecutionId);
                           }
                       }
                   }
               }
           }
		   return executionsToDelete;
	}

    private void getUnrealizedTaskForStep(boolean isReview, List<Pair<Integer, Integer>> mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement, CommunicationStep step) {
		// Adds each open mandatory task to _mandatoryUnrealizedTask. It also marks Deleted any
		// live lack, of a type other than 4, on a task that turns out to be realized.
		for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
			Integer contentTypeId = stepElement.getContentTypeEntityId();

			if(stepElement.getCommunicationContentTypeId() != 9){
				for (CommunicationTask task : stepElement.getCommunicationTaskList()) {

					CommunicationLack communicationLack = task.getCommunicationLack();
					// Only in review does a live lack of a type other than 4 count as registered.
					// Such a task is then listed even when realized.
					boolean taskHasLackRegister = isReview && communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted) && communicationLack.getCommunicationLackTypeId() != LackOfMandatoryCompliant;

                    // A task is eligible if it is not deleted and is mandatory, and it either has
                    // an available execution, has a registered lack, or is a goal task.
                    if (!task.getState().equals(EntityState.Deleted) && task.isMandatory() && (task.isExecutionAvailable() || taskHasLackRegister || contentTypeId.equals(EntityType.CommunicationGoal.getValue()))) {
                        boolean isTaskRealized = false;
                        if(stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && task.getDetailEntityElementId() != null){
                            // Uses the same rules as updateExecuteStateForTasks, including the
                            // current-schedule limit for promotions.
                            isTaskRealized = existsTaskExecution(EntityType.ConsumerPromotion.getValue(), task.getDetailEntityElementId(), task.getLinkedEntityId(), task.getLinkedEntityElementId(), null, true);
                        }
                        else if(stepElement.getContentTypeEntityId() == EntityType.ConsumerPromotionType.getValue() && task.getCommunicationContentTypeId() == 3 && task.getLinkedEntityId() != null){
							isTaskRealized = existsSurveyExecution(task);
						}
						else if (stepElement.getContentTypeEntityId() == EntityType.SalesPromotionDefinition.getValue() && task.getCommunicationContentTypeId() == 6) {
                            isTaskRealized = existsSalesPromotionExecution(task);
                        }else if (task.getCommunicationContentTypeId() == 7 || task.getCommunicationContentTypeId() == 10) {
							isTaskRealized = existsOfferPresentationExecution(task);
						}
						else if (contentTypeId.equals(EntityType.CommunicationGoal.getValue())){
							if(_communication.getCommunicationGoalIsMandatory()) {
								boolean isGoalsComplete = true;
								for (CommunicationGoal goal : _communication.getCommunicationGoalCollection()) {
									if (!goal.getState().equals(EntityState.Deleted) && goal.isAccomplished() == null) {
										isGoalsComplete = false;
									}
									// Each goal in the loop sets the same lack reason name on the
									// task.
									task.setLackReasonName(CommunicationGoalLackReasonText);
								}
								isTaskRealized = isGoalsComplete;
							}else {
								isTaskRealized = true;
							}
						} else {
                            CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();

                            if (taskDefinitionInfo != null &&
                                    taskDefinitionInfo.getActionMandatoryModeId() == 2 &&
                                    task.isAdditionalExecutionLevelDefined()) {

                                // A definition already in the shared list counts as realized;
                                // otherwise it is added and checked once.
                                Pair<Integer, Integer> taskIdentifier = Pair.create(taskDefinitionInfo.getEntityId(), taskDefinitionInfo.getEntityElementId());
                                //to samo zadanie zostalo juz sprawdzone
                                if (mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.contains(taskIdentifier)) {
                                    isTaskRealized = true;
                                } else {
                                    mandatoryTaskWithExecutionLevelWithNecessaryForTheExecutionOfAtLeastOneElement.add(taskIdentifier);
                                    isTaskRealized = existsTaskExecutionIgnoringExecutionLevel(stepElement.getStepElementEntityId(), task.getEntityElementId(), task.getLinkedEntityId(), task.getLinkedEntityElementId());
                                }
                            } else {
                                // Same verification methods as in
                                // checkMandatoryUnrealizedTaskForStep.
                                MethodOfCalculationDutyTasksCRMCommunication stateToVerify = taskDefinitionInfo.getStateToVerifyMandatory();
                                if (stateToVerify == MethodOfCalculationDutyTasksCRMCommunication.CurrentCommunication) {
                                    isTaskRealized = existTaskCreationInCurrentCommunication(stepElement.getStepElementEntityId(), task.getEntityElementId());
                                } else if (stateToVerify == MethodOfCalculationDutyTasksCRMCommunication.Realized) {
                                    isTaskRealized = existsTaskExecution(stepElement.getStepElementEntityId(), task.getEntityElementId(), task.getLinkedEntityId(), task.getLinkedEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), CommunicationExecutionState.Realized, false);
                                } else if (stateToVerify == MethodOfCalculationDutyTasksCRMCommunication.IsObligatory) {
                                    if(task.getDetailEntityId() == null && task.getDetailEntityElementId() == null) {
                                        isTaskRealized = true;
                                    }
                                    else {
                                        isTaskRealized = existsCRMTaskExecution(stepElement.getStepElementEntityId(), task.getEntityElementId(), task.getDetailEntityId(), task.getDetailEntityElementId(), CommunicationExecutionState.Realized);
                                    }
                                }
                            }
						}

						if (isTaskRealized && communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted) && communicationLack.getCommunicationLackTypeId() != LackOfMandatoryCompliant) {
							communicationLack.setState(EntityState.Deleted);
						}

						if (!isTaskRealized || taskHasLackRegister) {
							// A task without a name takes its element's name for display.
							if (task.getName() == null) {
								task.setName(stepElement.getName());
							}

							//zadanie nie jest dodawane, jesli podobne zadanie ma juz aktywny brak typu 4
						   CommunicationTask similarTask = taskHasLackRegister || (communicationLack != null && !communicationLack.getState().equals(EntityState.Deleted) && communicationLack.getCommunicationLackTypeId() != LackOfMandatoryCompliant)
								? null
								: findSimilarTask(step,stepElement, task);

						   // The task is skipped only when the similar task's live lack is of type
						   // 4. In checkMandatoryUnrealizedTaskForStep, any live lack on the
						   // similar task is enough.
						   if(similarTask != null && similarTask.getCommunicationLack() != null && (similarTask.getCommunicationLack().getState() != EntityState.Deleted && similarTask.getCommunicationLack().getCommunicationLackTypeId() == LackOfMandatoryCompliant))
						   		continue;

							// Example: element entity 12 and task element 40 form the key (12,
							// 40), and every task with that key shares one list.
							Pair<Integer, Integer> pair = new Pair<Integer, Integer>(stepElement.getStepElementEntityId(), task.getEntityElementId());
							List<CommunicationTask> taskList;
							if (_mandatoryUnrealizedTask.containsKey(pair)) {
								taskList = _mandatoryUnrealizedTask.get(pair);
							} else {
								taskList = new ArrayList<CommunicationTask>();
								_mandatoryUnrealizedTask.put(pair, taskList);
							}

							taskList.add(task);
						}

					}
				}
			}
		}
	}

	private boolean isLastStep() {
    	// Same test as getUIIsLastStep, returned as a boolean.
    	return getCurrentStepIndex() == _communicationStepList.size() - 1;
    }
    
   /*
    Usuwa powody brakow wybranych dla wszystkich zadan.
    */
	private void removeLackForAllTasks() throws Exception {
        // _mandatoryUnrealizedTask must already be built, as finishWithoutBlocking ensures just
        // before calling this.
        Set<Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>>> lackForElements = _mandatoryUnrealizedTask.entrySet();

        for(Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> entry : lackForElements) {
            for(CommunicationTask task : entry.getValue()) {
                CommunicationLack communicationLack = task.getCommunicationLack();

                // Reason text and id are cleared on every lack, and lacks not already Deleted are
                // removed.
                if (communicationLack != null) {
                    communicationLack.setLackReason(null);
                    communicationLack.setCommunicationLackReasonId(null);
                    if (communicationLack.getState() != EntityState.Deleted) {
                        communicationLack.remove();
                    }
                }
            }
        }
	}
	
	private void setupCommunicationLack() throws Exception {
        // Builds the lack for the whole visit with a leading 0, no referenced entity or reason,
        // and a final type argument of 1.
        _communicationLack = new CommunicationLack(0,
                                                   _communication.getCommunicationId(),
                                                   null,
                                                   null,
                                                   null,
                                                   null,
                                                   1);

        // The reason id is made visible, required and editable, so the user must choose a reason
        // before rejecting.
        List<Behavior> behavior = new ArrayList<Behavior>(3);
        behavior.add(new Behavior(BehaviorType.Visible, true));
        behavior.add(new Behavior(BehaviorType.Required, true));
        behavior.add(new Behavior(BehaviorType.ReadOnly, false));

        _communicationLack.setCommunicationLackReasonIdBehavior(behavior);
	}


	/**
	 * Wpisuje powod dla wszystkich lackow, ktore byly wykryte podczas sprawdzania wykonan tasków w komunikacie.
	 */
	private void setupLackForAllTasks() throws Exception {
		CommunicationLackListRepository communicationLackListRepository = getCommunicationLackListRepository();
        // Uses the map as last built, across all steps on the last step and otherwise for the
        // current step, together with the reasons stored on the current step.
        Set<Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>>> lackForElements = getMandatoryUnrealizedTask(false, isLastStep()).entrySet();
        CommunicationStep currentStep = getCurrentStep();
        Integer reasonId = currentStep.getLackReasonIdForAllTasks();
        String reasonText = currentStep.getLackReasonTextForAllTasks();

        for(Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> entry : lackForElements) {
            // The key's first value is the element entity id, and it picks the lack type: 3 for a
            // promotion task of content type 3 linked to ConsumerPromotion, 4 under ProductScope,
            // and 2 otherwise.
            Integer contentTypeId = entry.getKey().first;
            for(CommunicationTask task : entry.getValue()) {
                int communicationTaskTypeId;
                if (contentTypeId.equals(EntityType.ConsumerPromotionType.getValue())) {
                	boolean isCORMonitoring = task.getCommunicationContentTypeId() == 3 && task.getLinkedEntityId() != null && task.getLinkedEntityId() == EntityType.ConsumerPromotion.getValue();
                	communicationTaskTypeId = isCORMonitoring ? 3 : 2;
            	} else if (contentTypeId.equals(EntityType.ProductScope.getValue())) {
                	communicationTaskTypeId = 4;
                } else {
                	communicationTaskTypeId = 2;
                }

                CommunicationLack existingLack = task.getCommunicationLack();
                CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = task.getTaskDefinitionInfo();

                Integer taskDefinitionEntityId = null;
                Integer taskDefinitionEntityElementId = null;

                if (communicationTaskDefinitionInfo != null) {
                    taskDefinitionEntityId = communicationTaskDefinitionInfo.getEntityId();
                    taskDefinitionEntityElementId = communicationTaskDefinitionInfo.getEntityElementId();
                }
                else if (task.getCommunicationContentTypeId() == 5) {
                    taskDefinitionEntityId = EntityType.CommunicationGoal.getValue();
                    taskDefinitionEntityElementId = -1;
                }

                boolean canSetReason = false;

                // Only these definition kinds are checked with canSetLackReason; for any other
                // kind, reasonSet stays true.
                if (taskDefinitionEntityId != null && (taskDefinitionEntityId.equals(EntityType.DocumentDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.SurveyDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.OfferPresentationDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.TaskDefinition.getValue())
                        || taskDefinitionEntityId.equals(EntityType.CommunicationGoal.getValue()))) {
                    canSetReason = true;
                }

                boolean reasonSet = true;

                // With a reason given, a missing lack is created if allowed, and an existing one
                // is overwritten if allowed. With no reason at all, an existing lack is cleared
                // and removed.
                if (reasonText != null || reasonId != null) {
                    if (existingLack == null) {
                    	if (canSetReason) {
                    		reasonSet = communicationLackListRepository.canSetLackReason(reasonId, taskDefinitionEntityId, taskDefinitionEntityElementId, _communication);
    					}

                    	if (reasonSet) {
                            existingLack = new CommunicationLack(0, getCommunicationId(),
                                    EntityType.CommunicationTask.getValue(),
                                    task.getCommunicationTaskId(),
                                    reasonText,
                                    reasonId,
                                    communicationTaskTypeId);
                            task.setCommunicationLack(existingLack);
						}
                    } else {
                    	if (canSetReason) {
                    		reasonSet = communicationLackListRepository.canSetLackReason(reasonId, taskDefinitionEntityId, taskDefinitionEntityElementId, _communication);
                    	}

                    	if (reasonSet) {
                            // restorePrevState is called before the new reason values are written.
                            existingLack.restorePrevState();
                            existingLack.setLackReason(reasonText);
                            existingLack.setCommunicationLackReasonId(reasonId);
                    	}
                    }
                } else {
                    if (existingLack != null) {
                        existingLack.setLackReason(null);
                        existingLack.setCommunicationLackReasonId(null);
                        if (existingLack.getState() != EntityState.Deleted) {
                            existingLack.remove();
                        }
                    }
                }
            }
        }
	}

	private void updateCanReject() throws Exception {
        boolean canReject = true;

        Iterator<CommunicationTaskExecution> teIterator = _communicationTaskExecutionList.iterator();

        // Review visits can never be rejected.
        if(_communication.isReview()) {
        	canReject = false;
        }
        
        while(teIterator.hasNext() && canReject) {
            CommunicationTaskExecution taskExecution = teIterator.next();

            // A sales promotion, document, basic document or survey execution from the current
            // visit turns rejection off. The loop stops at the first one.
            switch (EntityType.getType(taskExecution.getEntityId())) {
                case SalesPromotion:
                case Document:
                case BasicDocument:
                case Survey:
                    if (taskExecution.isFromCurrentCommunication()) {
                        canReject = false;
                    }

                    continue;
                default:
                    continue;
            }
        }

        // XOR fires CanReject only when the value actually changes. Example: true to false fires;
        // false to false does not.
        if (canReject ^ _canReject) {
            _canReject = canReject;
            onPropertyChange("CanReject", _canReject);
        }
	}

	/**
	 * Throws any Throwable without wrapping it. The unchecked cast to T lets a checked exception
	 * leave a method that declares none, and the RuntimeException return type lets callers write
	 * throw rethrow$(...).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Calls the base persist directly, which bypasses this class's persist override, its
	 * finishAndBlock path and all advice.
	 */
	private void super$persist() throws Exception
	{
		super.persist();
	}
}
