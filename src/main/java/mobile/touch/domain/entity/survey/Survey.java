package mobile.touch.domain.entity.survey;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import zallatia.common.Date;
import zallatia.common.OnErrorDetected;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.IEntityElement;
import zallatia.common.print.IPrintSupport;
import zallatia.controls.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.staticcontainers.survey.tools.SurveyComparisonResultVizualizator;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.survey.SurveyPageRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.repository.survey.SurveySectionDefinitionRepository;
import mobile.touch.service.SignatureService;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

/**
 * Survey entity. The thirteen public void methods named in ajc$preClinit, such as afterCreation,
 * persist and setStatusDone, are first offered to EntityOperationManager, and their own body runs
 * only when the manager declines.
 */
public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution,
        ISignatureSupport, IAddressCollectionSupport, IPrintSupport {

    /**
     * These messages are translated once, when the class is first loaded, so Dictionary must be
     * usable by then, and a later change of language does not reach them.
     */
    private static final String AddressesAndSignaturesText =
            Dictionary.getInstance().translate("e6494bad-0f92-4d57-8931-46d411cb9ac6",
                    "Adresy i podpisy", ContextType.UserMessage);
    private static final String AddressesText =
            Dictionary.getInstance().translate("efdbbe1c-913a-42b7-816a-ac15543497ca",
                    "Adresy", ContextType.UserMessage);
    private static final String LoopErrorMessage =
            Dictionary.getInstance().translate("4dd42542-4fca-4006-85e2-c6f7c2aaa6b9",
                    "Wystąpił błąd przy obliczaniu wartości.\nRealizacja zadania nie jest możliwa.\n" +
                            "Skontaktuj się z administratorem.",
                    ContextType.UserMessage);
    private static final String LoopWhileCalculatingFormulaForMessage =
            Dictionary.getInstance().translate("0d323ed5-7431-40c7-b283-9ef673bce3bd",
                    "Zapętlenie przy przeliczaniu wzoru na", ContextType.UserMessage);
    private static final String SignaturesText =
            Dictionary.getInstance().translate("a379caf8-08e0-4e9b-8054-f1a04a3b6cd7", "Podpisy",
                    ContextType.UserMessage);
    /**
     * Both ids are read from EntityType once and kept for the life of the class.
     */
    private static final Integer SurveyDefinitionEntityId = EntityType.SurveyDefinition.getValue();
    private static final Integer SurveyEntityId = EntityType.Survey.getValue();
    /**
     * This field shares its name with the Entity class, so inside Survey a bare Entity used as a
     * value means this shared instance, not the type.
     */
    private static final Entity Entity = new Entity(SurveyEntityId);

    /**
     * Unlike the messages above, this one and the next are not final, so any code in the class can
     * reassign them.
     */
    private static String GenerateNewCRMTask =
            Dictionary.getInstance().translate("f7eef6f3-99c1-4afb-a43e-5695a5fa2b49",
                    "W rezultacie wyników ankiety zostały wygenerowane nowe zadania CRM. " +
                            "Należy zaakceptować lub usunąć wygenerowane zadania aby zamknąć realizację ankiety.",
                    ContextType.UserMessage);
    private static String GenerateNewCRMTaskWithoutUnapproved =
            Dictionary.getInstance().translate("524d9a1b-e8dd-41bf-a106-7eb701938b0b",
                    "W rezultacie wyników ankiety zostały wygenerowane nowe zadania CRM. Proszę zaakceptować zadania, które mają zostać zapisane. Zadania niezaakceptowane zostaną usunięte.",
                    ContextType.UserMessage);

    private static final int MAX_OCCURENCE_COUNT = 2;

    /**
     * Each descriptor is null until ajc$preClinit fills it in. The number in a name matches the
     * order of assignment there (0 is afterCreation, 1 is checkIfDefinitionIsValid, 10 is
     * updateIsEffective), not the order of declaration.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_6 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;

    private final EntryCollection _entryCollection = new EntryCollection();
    private final List<SurveyFormula> _formulaCollection = new ArrayList<>();
    /**
     * _synchronizationSources below holds the same two keys in the opposite nesting, so a lookup
     * can start from either the source or the key pair.
     */
    private final Map<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> _outSynchronizationDirections = new HashMap<>();
    private final Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> _outSynchronizationObjects = new HashMap<>();
    /**
     * get on a key that is not present returns 0, so an unknown page cannot be told apart from one
     * stored with 0 unless indexOfKey is checked.
     */
    private final SparseIntArray _pagesAndScopesIds = new SparseIntArray();
    private final List<SurveySectionEntry> _surveyEntries = new ArrayList<>();
    private final List<SurveyPage> _surveyPageCollection = new ArrayList<>();
    private final Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> _synchronizationSources =
            new HashMap<>();
    Map<SurveyFormula, List<ISurveyElement>> _visibilityFormulas = new HashMap<>();
    private Integer _UIBlockSurveyDefinitionCard = 0;
    private Boolean _isReview = false;
    private SurveyFormulaCollection _otherFormulasCollection = new SurveyFormulaCollection();
    private Map<Integer, SparseIntArray> _productsAndScopeObjects = new HashMap<>();
    private Map<Integer, Boolean> _rulesResultCache = new HashMap<>();
    /**
     * The listener captures this Survey, so any entry that reports a change makes this instance
     * recompute through updateValues. An Exception from that recompute goes to whoever raised the
     * change.
     */
    private final OnEntryValueChanged _entryValueChanged = new OnEntryValueChanged() {
        @Override
        public void valueChanged(List<SurveyFormula> formulaCollection,
                                 ISurveyElement surveySectionEntry) throws Exception {
            updateValues(formulaCollection, surveySectionEntry);
        }
    };
    private SurveyComparisonResultVizualizator _surveyComparisonResultVizualizator =
            new SurveyComparisonResultVizualizator();
    private Map<Integer, Map<Integer, Integer>> _synchronizationObjectSourceMap = new HashMap<>();
    private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);
    private final StatusRepository _statusRepository = new StatusRepository();
    private int _id;
    private int _definitionId;
    private int _statusId;
    private int _statusMarkerDefinitionId;
    private int _creatorPartyRoleId;
    private Integer _clientPartyRoleId;
    private String _remarks;
    private Date _createDate;
    private Integer _communicationId;
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;
    private Date _systemCreateDate;
    private Integer _totalTimeSpent;
    private int _count;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;
    private String _concernsEntityElementName;
    private Communication _communication;
    private boolean _isInitialized;
    private PartyRole _clientPartyRole;
    private PartyRole _creatorPartyRole;
    private ConsumerPromotion _linkedConsumerPromotion;
    private AttributeHTMLValue _htmlPresentation;
    private Integer _isEffective;
    private List<SignatureCollection> _signatureCollections;
    private SignatureService _signatureService;
    private List<AddressCollection> _addressCollections;
    private AddressCollectionService _addressService;
    private GpsSupport _gpsSupport;
    /**
     * These two start as null, and so does _canRemoveUnapprovedAutoGenerateTasks. Unboxing any of
     * them in a condition before it is set throws NullPointerException.
     */
    private Boolean _hasAllTasksValid;
    private Boolean _hasAllTasksApprovedOrRejected;
    private CommunicationStep _currentStep;
    /**
     * Null is an allowed state here, separate from true and false.
     */
    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit;
    private Integer _communicationTaskId;
    private CommunicationRepository _communicationRepository;
    private String _partyRoleShortName;
    private boolean _calculateTragets;
    private ConsumerPromotionTypeObjectCategoryRepository _consumerPromotionTypeObjectCategoryRepository;
    private OnSurveyContentChanged _surveyContentChanged;
    private String _statusName;
    private Integer _auditedSurveyId;
    private Integer _auditedSurveyUserId;
    private Date _auditedSurveyCreateDate;
    private UserActivityTimeLog _userSurveyTimeLog;
    private Boolean _canRemoveUnapprovedAutoGenerateTasks;
    private boolean _didLoadedPenultimateSurveyEntries;
    private boolean _didLoadedLastSurveyEntries;
    private String _linkedAspectName;
    private OnErrorDetected _loopDetected;
    /**
     * Both maps start as null. _didLoadedPenultimateSurveyEntries and _didLoadedLastSurveyEntries
     * are separate flags, so a null check is not the only way code can tell whether loading
     * happened.
     */
    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>>
            _penultimateEntries;
    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>>
            _lastSurveyEntries;
    private SurveyDefinition _surveyDefinition;
    private SurveyInfoCache _surveyInfoCache;
    private SurveyRepository _surveyRepository;
    private SurveySectionDefinitionRepository _surveySectionDefinitionRepository;
    private Map<Pair<Integer, Integer>, SurveySectionEntryRules> _surveySectionEntryProperties;
    private boolean _invokeLoopDetected;
    private ProductScopeRepository _productScopeRepository;
    private InventoryEntryRepository _inventoryEntryRepository;
    /**
     * A key that is not present reads as false from get(key).
     */
    private SparseBooleanArray _inventoryEntryIdAndSerialNumberFlagArray;
    private List<Task> _connectedTaskList;
    private List<Task> _historicalTasksToUpdate;
    private boolean _shouldSetStatusDone;

    static {
        ajc$preClinit();
    }

    // Builds the join point descriptors used by the entity aspect.
    private static void ajc$preClinit() {
        // The Factory takes the file name and the class, and every descriptor built from it
        // carries them as its source.
        Factory factory = new Factory("Survey.java", Survey.class);
        // Every signature here has modifier "1" (public), no parameters, a declared
        // java.lang.Exception and a void return. Only the method name differs, and that name
        // becomes the dispatch key in the advice methods.
        ajc$tjp_0 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 635);
        ajc$tjp_1 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "checkIfDefinitionIsValid", "mobile.touch.domain.entity.survey.Survey", "",
                        "", "java.lang.Exception", "void"), 707);
        ajc$tjp_10 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updateIsEffective", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 2139);
        ajc$tjp_11 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updatePrintsCount", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 2149);
        ajc$tjp_12 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "updateUserSurveyTimeLog", "mobile.touch.domain.entity.survey.Survey", "",
                        "", "java.lang.Exception", "void"), 2152);
        ajc$tjp_2 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearRuleResultCache", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 715);
        ajc$tjp_3 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "clearSignatures", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 720);
        ajc$tjp_4 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "deleteUserSurveyTimeLog", "mobile.touch.domain.entity.survey.Survey", "",
                        "", "java.lang.Exception", "void"), 760);
        ajc$tjp_5 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "initialize", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 1732);
        ajc$tjp_6 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 1897);
        ajc$tjp_7 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "refreshHasAllTasksApprovedOrRejected",
                        "mobile.touch.domain.entity.survey.Survey", "", "", "java.lang.Exception", "void"), 1968);
        ajc$tjp_8 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "setStatusDone", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 2038);
        ajc$tjp_9 = factory.makeESJP("method-execution",
                factory.makeMethodSig("1", "setupDefinition", "mobile.touch.domain.entity.survey.Survey", "", "",
                        "java.lang.Exception", "void"), 2067);
    }

    // Lets the entity operation manager handle the call; the original body runs only when it does not.
    private static final /* synthetic */ void afterCreation_aroundBody1$advice(Survey Survey, JoinPoint joinPoint,
                                                                  TouchEntityElementAspect aspectImpl, AroundClosure aroundClosure, JoinPoint thisJoinPoint,
                                                                  JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // Nothing escapes except through rethrow$, because this method declares no checked
        // exceptions. That covers checked exceptions from the manager and from the body alike.
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            // The manager is a shared singleton, so the application is handed over on every call,
            // before around is consulted.
            mgr.setApplication(Application.getInstance().getApplication());

            // The name comes from the descriptor made in ajc$preClinit ("afterCreation" here), not
            // from the runtime object.
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            // The target is the Survey instance the advised method was called on. If it is not an
            // IEntityElement, the ClassCastException leaves through rethrow$ and the body is
            // skipped.
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            // This is the simple name of the declaring type, so even for a subclass instance the
            // call is around(entity, "Survey", "afterCreation").
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName)) {
                afterCreation_aroundBody0(Survey, joinPoint);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Same dispatch as afterCreation, keyed by "checkIfDefinitionIsValid".
     */
    private static final /* synthetic */ void checkIfDefinitionIsValid_aroundBody3$advice(Survey Survey,
                                                                             JoinPoint joinPoint, TouchEntityElementAspect aspectImpl, AroundClosure aroundClosure,
                                                                             JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName)) {
                checkIfDefinitionIsValid_aroundBody2(Survey, joinPoint);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Same dispatch as afterCreation, keyed by "clearRuleResultCache".
     */
    private static final /* synthetic */ void clearRuleResultCache_aroundBody5$advice(Survey Survey,
                                                                         JoinPoint joinPoint, TouchEntityElementAspect aspectImpl, AroundClosure aroundClosure,
                                                                         JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName)) {
                clearRuleResultCache_aroundBody4(Survey, joinPoint);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Same dispatch as afterCreation, keyed by "clearSignatures".
     */
    private static final /* synthetic */ void clearSignatures_aroundBody7$advice(Survey Survey,
                                                                    JoinPoint joinPoint, TouchEntityElementAspect aspectImpl, AroundClosure aroundClosure,
                                                                    JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName)) {
                clearSignatures_aroundBody6(Survey, joinPoint);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }

    /**
     * Same dispatch as afterCreation, keyed by "deleteUserSurveyTimeLog".
     */
    private static final /* synthetic */ void deleteUserSurveyTimeLog_aroundBody9$advice(Survey Survey,
                                                                            JoinPoint joinPoint, TouchEntityElementAspect aspectImpl, AroundClosure aroundClosure,
                                                                            JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());

            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            if (!mgr.around(entity, entityMapping, methodName)) {
                deleteUserSurveyTimeLog_aroundBody8(Survey, joinPoint);
            }
        } catch (Throwable t) {
            throw rethrow$(t);
        }
    }
}
