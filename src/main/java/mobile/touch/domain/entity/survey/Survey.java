/*
 * Turns a stored or new survey into a working form. It loads the survey definition, its pages,
 * sections and entries, and the formulas that compute entry values and each element's visibility,
 * enabled and required state and colors. afterCreation calls setupDefinition, which fills answers
 * from synchronization sources and from the last survey, processes the value formulas and
 * registers the other formulas. Each later change goes through the listener returned by
 * getOnEntryValueChanged into updateValues, which follows dependent formulas and stops when it
 * detects a loop. When _shouldSetStatusDone is set, persist logs the time spent and calls
 * setStatusDone, which moves the status to its realized marker and, in one transaction, writes
 * synchronized objects and values back to a linked consumer promotion. The public lifecycle
 * methods run between TouchEntityElementAspect before and after hooks, and an around advice lets
 * EntityOperationManager take the call instead of the local body.
 */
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
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import zallatia.common.exception.ExceptionHandler;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import neon.core.entity.IDynamicField;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.service.survey.SurveyFormulaService;
import mobile.touch.service.printing.PrintManager;
import android.content.Context;
import android.support.annotation.NonNull;
import zallatia.common.DateCalculator;
import zallatia.common.GpsJobComplete;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.survey.SurveySectionEntryPropertyRepository;
import mobile.touch.service.FormulaService;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionType;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityCategoryRepository;
import mobile.touch.repository.party.PartyAddressRepository;
import mobile.touch.domain.entity.target.TargetStereotype;
import zallatia.common.ApplicationContext;
import zallatia.common.Debug;
import zallatia.common.exception.LibraryException;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import neon.core.service.UserPreferences;
import zallatia.common.validation.Binding;
import neon.core.component.AttributeType;

/**
 * Address and signature collections are defined on the survey definition (SurveyDefinition entity,
 * _definitionId), while the object ids they record point at this survey (Survey entity, _id). The
 * print support uses the same definition id to look up print actions.
 */
public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution,
        ISignatureSupport, IAddressCollectionSupport, IPrintSupport {

    /**
     * Title that getUISignatureControlTitle returns when both addresses and signatures are to be
     * shown. It is translated once at class load through Dictionary, from the key and the default
     * text.
     */
    private static final String AddressesAndSignaturesText =
            Dictionary.getInstance().translate("e6494bad-0f92-4d57-8931-46d411cb9ac6",
                    "Adresy i podpisy", ContextType.UserMessage);
    /**
     * Title that getUISignatureControlTitle returns when only addresses are to be shown.
     */
    private static final String AddressesText =
            Dictionary.getInstance().translate("efdbbe1c-913a-42b7-816a-ac15543497ca",
                    "Adresy", ContextType.UserMessage);
    /**
     * Opening text of every loop error. handleLoopError adds details after it. setOnErrorDetected
     * sends it alone when a loop was recorded before any listener was set.
     */
    private static final String LoopErrorMessage =
            Dictionary.getInstance().translate("4dd42542-4fca-4006-85e2-c6f7c2aaa6b9",
                    "Wystąpił błąd przy obliczaniu wartości.\nRealizacja zadania nie jest możliwa.\n" +
                            "Skontaktuj się z administratorem.",
                    ContextType.UserMessage);
    /**
     * Label that handleLoopError places before the expression type's display name and the
     * formula's ExpressionId.
     */
    private static final String LoopWhileCalculatingFormulaForMessage =
            Dictionary.getInstance().translate("0d323ed5-7431-40c7-b283-9ef673bce3bd",
                    "Zapętlenie przy przeliczaniu wzoru na", ContextType.UserMessage);
    /**
     * Title that getUISignatureControlTitle falls back to whenever addresses are not shown,
     * including the case where there are no signatures either.
     */
    private static final String SignaturesText =
            Dictionary.getInstance().translate("a379caf8-08e0-4e9b-8054-f1a04a3b6cd7", "Podpisy",
                    ContextType.UserMessage);
    /**
     * Entity id of the survey definition. isPrintEnabled and isSendPrintEmailEnabled pass it to
     * PrintManager, so print actions are looked up on the definition and not on the survey.
     */
    private static final Integer SurveyDefinitionEntityId = EntityType.SurveyDefinition.getValue();
    /**
     * Id encji ankiety.
     */
    private static final Integer SurveyEntityId = EntityType.Survey.getValue();
    /**
     * Encja ankiety.
     */
    private static final Entity Entity = new Entity(SurveyEntityId);

    /**
     * Tekst informacji o generowaniu nowych zadań CRM.
     */
    private static String GenerateNewCRMTask =
            Dictionary.getInstance().translate("f7eef6f3-99c1-4afb-a43e-5695a5fa2b49",
                    "W rezultacie wyników ankiety zostały wygenerowane nowe zadania CRM. " +
                            "Należy zaakceptować lub usunąć wygenerowane zadania aby zamknąć realizację ankiety.",
                    ContextType.UserMessage);
    /**
     * Tekst informacji o generowaniu nowych zadań CRM z usunięciem niezatwierdzonych zadań.
     */
    private static String GenerateNewCRMTaskWithoutUnapproved =
            Dictionary.getInstance().translate("524d9a1b-e8dd-41bf-a106-7eb701938b0b",
                    "W rezultacie wyników ankiety zostały wygenerowane nowe zadania CRM. Proszę zaakceptować zadania, które mają zostać zapisane. Zadania niezaakceptowane zostaną usunięte.",
                    ContextType.UserMessage);

    private static final int MAX_OCCURENCE_COUNT = 2;

    /**
     * Static join point descriptors, one per intercepted public method. They stay null until
     * ajc$preClinit fills them from the static block. Each wrapper passes its descriptor to the
     * aspect's before and after hooks and to its around advice; for example _0 belongs to
     * afterCreation, _5 to initialize and _6 to persist.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_10 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_11 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_12 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    /**
     * Punkt złączenia aspektu dla czyszczenia podpisów.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_3 = null;
    /**
     * Punkt złączenia aspektu dla usuwania logu czasu ankiety.
     */
    private static JoinPoint.EnclosingStaticPart ajc$tjp_4 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_5 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_6 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_7 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_8 = null;
    private static JoinPoint.EnclosingStaticPart ajc$tjp_9 = null;

    /**
     * Kolekcja wpisów ankiety.
     */
    private final EntryCollection _entryCollection = new EntryCollection();
    /**
     * Value formulas of the definition. setupDefinition rebuilds this list so that a formula
     * defined before another comes first. initializeFormulasForSections binds new sections against
     * it.
     */
    private final List<SurveyFormula> _formulaCollection = new ArrayList<>();
    /**
     * Write-back buffer for values. It maps each synchronization source to a map of (feature
     * entity id, feature element id) to the value to store. synchronizeValuesOutsideSurvey clears
     * it, refills it and saves it through the repository.
     */
    private final Map<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> _outSynchronizationDirections = new HashMap<>();
    /**
     * Write-back buffer for objects. It maps a synchronization target id to a feature element id
     * and then to the collection of objects to add or remove. Besides the save step, getSource
     * reads it to find activities for activity-type sections.
     */
    private final Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> _outSynchronizationObjects = new HashMap<>();
    /**
     * Page definition id mapped to product scope type id. getSource uses it for
     * ProductScopeFeature entries that carry no synchronization element id of their own.
     */
    private final SparseIntArray _pagesAndScopesIds = new SparseIntArray();
    /**
     * Flat list of every entry on every page. setSurveyPageCollection rebuilds it; addSections
     * does not add to it.
     */
    private final List<SurveySectionEntry> _surveyEntries = new ArrayList<>();
    private final List<SurveyPage> _surveyPageCollection = new ArrayList<>();
    /**
     * Synchronization key (feature entity id, feature element id) mapped to each source and the
     * value loaded for it. It lives only while defaults are being set: it is filled by
     * collectSynchrionizationSources, given values by the repository, read by
     * setDefaultValueFromSynchronizationSource, and then cleared.
     */
    private final Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> _synchronizationSources =
            new HashMap<>();
    /**
     * Each visibility formula mapped to the elements its result depends on. Only formulas with at
     * least one dependency are stored. recalculateVisibleFormulasDependFromElement searches these
     * lists.
     */
    Map<SurveyFormula, List<ISurveyElement>> _visibilityFormulas = new HashMap<>();
    private Integer _UIBlockSurveyDefinitionCard = 0;
    /**
     * Flaga oznaczająca, czy ankieta jest ankietą przeglądu.
     */
    private Boolean _isReview = false;
    /**
     * Kolekcja formuł ktore nie byly przypisane do zadnego elementu.
     */
    private SurveyFormulaCollection _otherFormulasCollection = new SurveyFormulaCollection();
    /**
     * Cache per product scope type id of a product-to-scope-object map. getSource loads it lazily
     * the first time it meets a ProductScopeFeature for that type.
     */
    private Map<Integer, SparseIntArray> _productsAndScopeObjects = new HashMap<>();
    /**
     * Rule set id mapped to the last rule result. putRuleResultToCache fills it and
     * clearRuleResultCache empties it. A lookup returns null for a rule set not yet cached.
     */
    private Map<Integer, Boolean> _rulesResultCache = new HashMap<>();
    /**
     * Event odpowiedzialny za uruchamianie formuł.
     */
    private final OnEntryValueChanged _entryValueChanged = new OnEntryValueChanged() {
        // Listener handed out by getOnEntryValueChanged. It runs the given formulas with the
        // changed element as the modified element and ignores the list updateValues returns.
        @Override
        public void valueChanged(List<SurveyFormula> formulaCollection,
                                 ISurveyElement surveySectionEntry) throws Exception {
            updateValues(formulaCollection, surveySectionEntry);
        }
    };
    /**
     * Used only by isComparisonControlledSurveyWithPreviousSurvey, which in turn gates the loading
     * of penultimate entries.
     */
    private SurveyComparisonResultVizualizator _surveyComparisonResultVizualizator =
            new SurveyComparisonResultVizualizator();
    /**
     * Records, for each synchronization target and feature element id, the page definition id that
     * last contributed objects. synchronizeObjectsOutsideSurveyForSection uses it to notice when
     * objects come from a different page.
     */
    private Map<Integer, Map<Integer, Integer>> _synchronizationObjectSourceMap = new HashMap<>();
    /**
     * Repozytorium stron.
     */
    private final SurveyPageRepository _pageRepository = new SurveyPageRepository(null);
    /**
     * Maps a status id to its marker definition id, both in the loading constructor and in
     * setStatusId.
     */
    private final StatusRepository _statusRepository = new StatusRepository();
    /**
     * Id ankiety.
     */
    private int _id;
    /**
     * Id definicji ankiety.
     */
    private int _definitionId;
    /**
     * Status id. Any change must also refresh _statusMarkerDefinitionId, which setStatusId does.
     */
    private int _statusId;
    /**
     * Marker of the current status. isDoneSurvey compares it with Realized and isNewSurvey with
     * New, so it drives the done/not-done branches throughout the class.
     */
    private int _statusMarkerDefinitionId;
    /**
     * Id Party role twórcy ankiety.
     */
    private int _creatorPartyRoleId;
    /**
     * Id Party role kontrahenta, którego dotyczy ankieta.
     */
    private Integer _clientPartyRoleId;
    private String _remarks;
    /**
     * Data utworzenia (ostateczna).
     */
    private Date _createDate;
    /**
     * Id komunikacji powiązanej z ankietą.
     */
    private Integer _communicationId;
    /**
     * Id powiązanej encji.
     */
    private Integer _linkedEntityId;
    /**
     * Id powiązanego elementu encji.
     */
    private Integer _linkedEntityElementId;
    /**
     * Data utworzenia (systemowa).
     */
    private Date _systemCreateDate;
    /**
     * Accumulated time in the survey. updateTotalTimeSpent treats null as 0 before adding the
     * activity time of each time-log update.
     */
    private Integer _totalTimeSpent;
    /**
     * Incremented once for every Value recalculation done by updateValues.
     */
    private int _count;
    /**
     * Id encji, której dotyczy ankieta.
     */
    private Integer _concernsEntityId;
    /**
     * Id elementu encji, której dotyczy ankieta.
     */
    private Integer _concernsEntityElementId;
    /**
     * Nazwa elementu encji, której dotyczy ankieta.
     */
    private String _concernsEntityElementName;
    /**
     * Obiekt komunikacji.
     */
    private Communication _communication;
    /**
     * Becomes true only at the end of the setupDefinition body. It stays false if setup throws or
     * if the operation manager takes over setupDefinition.
     */
    private boolean _isInitialized;
    /**
     * Party role kontrahenta, którego dotyczy ankieta.
     */
    private PartyRole _clientPartyRole;
    /**
     * Party role twórcy ankiety.
     */
    private PartyRole _creatorPartyRole;
    /**
     * Powiązana promocja.
     */
    private ConsumerPromotion _linkedConsumerPromotion;
    /**
     * HTML-owy atrybut podsumowania.
     */
    private AttributeHTMLValue _htmlPresentation;
    /**
     * Wskazuje czy ankieta jest efektywna.
     */
    private Integer _isEffective;
    /**
     * Signature collections, loaded lazily by getSignatureCollections or hasAnySignaturesToShow.
     * clearSignatures resets them to null so the next read reloads them from the service.
     */
    private List<SignatureCollection> _signatureCollections;
    /**
     * Created on first need with this survey as owner, then reused.
     */
    private SignatureService _signatureService;
    /**
     * Kolekcje adresów.
     */
    private List<AddressCollection> _addressCollections;
    /**
     * Serwis kolekcji adresów.
     */
    private AddressCollectionService _addressService;
    /**
     * Obiekt support GPS.
     */
    private GpsSupport _gpsSupport;
    /**
     * Flaga oznaczająca, czy wszystkie powiązane zadania są poprawne.
     */
    private Boolean _hasAllTasksValid;
    /**
     * Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     */
    private Boolean _hasAllTasksApprovedOrRejected;
    /**
     * Current communication step. persist uses it to resolve and update the communication task,
     * and updateUserSurveyTimeLog uses it to fill a missing step id in the time log.
     */
    private CommunicationStep _currentStep;
    /**
     * Cached parameter result. null means it has not been computed yet.
     */
    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit;
    /**
     * Id zadania powiązanego z ankietą.
     */
    private Integer _communicationTaskId;
    /**
     * Repozytorium komunikacji.
     */
    private CommunicationRepository _communicationRepository;
    /**
     * Client short name, looked up once through getClientPartyRole and then kept.
     */
    private String _partyRoleShortName;
    /**
     * Set to true after setStatusDone commits its transaction. hasCalculateTargets exposes it.
     */
    private boolean _calculateTragets;
    private ConsumerPromotionTypeObjectCategoryRepository _consumerPromotionTypeObjectCategoryRepository;
    /**
     * Optional listener that notifySurveyContentChanged calls. When it is null, notifications are
     * dropped.
     */
    private OnSurveyContentChanged _surveyContentChanged;
    /**
     * Status name cache. setStatusId clears it and getStatusName fills it again.
     */
    private String _statusName;
    /**
     * Id ankiety formularza audytu (powiązanej).
     */
    private Integer _auditedSurveyId;
    /**
     * Id usera ankiety formularza audytu (powiązanej).
     */
    private Integer _auditedSurveyUserId;
    /**
     * Data utworzenia ankiety formularza audytu (powiązanej).
     */
    private Date _auditedSurveyCreateDate;
    /**
     * Log czasu pracy użytkownika z ankietą.
     */
    private UserActivityTimeLog _userSurveyTimeLog;
    /**
     * Flaga oznaczająca, czy usuwać niezatwierdzone, automatycznie generowane zadania.
     */
    private Boolean _canRemoveUnapprovedAutoGenerateTasks;
    /**
     * Makes loadPenultimateSurveyEntries run its lookup at most once, even when nothing was found.
     */
    private boolean _didLoadedPenultimateSurveyEntries;
    /**
     * Makes loadLastSurveyEntries run its lookup at most once. A null _lastSurveyEntries after
     * loading means there was no previous survey.
     */
    private boolean _didLoadedLastSurveyEntries;
    /**
     * Nazwa powiązanego obiektu.
     */
    private String _linkedAspectName;
    /**
     * Receives loop errors. When it is null, handleLoopError either throws (debug or super-user
     * mode) or records _invokeLoopDetected for a later listener.
     */
    private OnErrorDetected _loopDetected;
    /**
     * Answers of the penultimate survey, nested as page definition id, then section definition id,
     * then SurveySectionSynchronizationKey, then entry definition id, then the stored answer pair.
     * Only loaded for audited comparisons.
     */
    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>>
            _penultimateEntries;
    /**
     * Answers of the last survey, nested the same way as _penultimateEntries.
     * setupDefaultAnswersForPage uses them as fallback defaults.
     */
    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>>
            _lastSurveyEntries;
    /**
     * Definicja ankiety.
     */
    private SurveyDefinition _surveyDefinition;
    /**
     * Created on first call to getSurveyInfoCache.
     */
    private SurveyInfoCache _surveyInfoCache;
    private SurveyRepository _surveyRepository;
    private SurveySectionDefinitionRepository _surveySectionDefinitionRepository;
    /**
     * Entry rules keyed by an id pair. setupDefinition loads them for the definition; they are
     * null before that.
     */
    private Map<Pair<Integer, Integer>, SurveySectionEntryRules> _surveySectionEntryProperties;
    /**
     * Records a loop error that had no listener and no debug or super-user mode, so that
     * setOnErrorDetected can report it later.
     */
    private boolean _invokeLoopDetected;
    /**
     * The ProductScopeFeature branch of getSource creates this on first use.
     */
    private ProductScopeRepository _productScopeRepository;
    private InventoryEntryRepository _inventoryEntryRepository;
    /**
     * Serial-number flags per inventory entry id. They are loaded in the same step that first
     * creates _inventoryEntryRepository, for the entry being looked up at that moment.
     */
    private SparseBooleanArray _inventoryEntryIdAndSerialNumberFlagArray;
    /**
     * Zadania powiązane z daną ankietą.
     */
    private List<Task> _connectedTaskList;
    /**
     * Kolekcja zadań do historycznej aktualizacji.
     */
    private List<Task> _historicalTasksToUpdate;
    /**
     * When true, persist first updates the time log and completes the status before saving.
     */
    private boolean _shouldSetStatusDone;

    static {
        // Fills the join point descriptors when the class loads, before any wrapper builds a
        // JoinPoint from them.
        ajc$preClinit();
    }

    // Builds the join point descriptors used by the entity aspect.
    private static void ajc$preClinit() {
        // Each descriptor pairs the kind "method-execution" with a signature: public modifier "1",
        // the method name, Survey as declaring type, no parameters, Exception thrown and void
        // return. The aspect and EntityOperationManager read the method name from it.
        Factory factory = new Factory("Survey.java", Survey.class);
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
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            // The current application is set on the manager on every call, before around is asked
            // whether it handles the method.
            mgr.setApplication(Application.getInstance().getApplication());

            // The method name comes from the static part (for example "afterCreation"), and the
            // mapping is the simple name of the declaring type, "Survey". The manager receives
            // both together with the target entity.
            String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();

            // around returns true when the manager has handled the operation itself. In that case
            // the survey's own afterCreation body is skipped entirely, so the definition is not
            // set up.
            if (!mgr.around(entity, entityMapping, methodName)) {
                afterCreation_aroundBody0(Survey, joinPoint);
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves unchanged through rethrow$, so callers see the
            // original exception type.
            throw rethrow$(t);
        }
    }

    /**
     * Guards checkIfDefinitionIsValid_aroundBody2 in the same way: the page checks run only when
     * the manager declines the call.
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
     * Guards clearRuleResultCache_aroundBody4, so the rule cache is cleared only when the manager
     * does not handle the call.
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
     * Guards clearSignatures_aroundBody6, which clears the loaded signature collections when the
     * manager does not handle the call.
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
     * Guards deleteUserSurveyTimeLog_aroundBody8, which deletes the time log when the manager does
     * not handle the call.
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

	// Each advice lets the entity operation manager handle the call first and runs the original body only when it did not.
	private static final void initialize_aroundBody11$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				initialize_aroundBody10(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * When the manager handles "persist", the status completion, the task id resolution and the
	 * base persist in persist_aroundBody12 are all skipped.
	 */
	private static final void persist_aroundBody13$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				persist_aroundBody12(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Guards the recomputation of the two task flags in
	 * refreshHasAllTasksApprovedOrRejected_aroundBody14.
	 */
	private static final void refreshHasAllTasksApprovedOrRejected_aroundBody15$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				refreshHasAllTasksApprovedOrRejected_aroundBody14(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Guards the transactional status change in setStatusDone_aroundBody16.
	 */
	private static final void setStatusDone_aroundBody17$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				setStatusDone_aroundBody16(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Guards setupDefinition_aroundBody18. If the manager takes the call, pages, formulas and
	 * _isInitialized are left as they were.
	 */
	private static final void setupDefinition_aroundBody19$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				setupDefinition_aroundBody18(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Guards the effectiveness formula run in updateIsEffective_aroundBody20.
	 */
	private static final void updateIsEffective_aroundBody21$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				updateIsEffective_aroundBody20(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Guards updatePrintsCount_aroundBody22.
	 */
	private static final void updatePrintsCount_aroundBody23$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				updatePrintsCount_aroundBody22(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

	/**
	 * Guards the time log update in updateUserSurveyTimeLog_aroundBody24.
	 */
	private static final void updateUserSurveyTimeLog_aroundBody25$advice(Survey ajc$this, JoinPoint point,
			TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try
		{
			EntityOperationManager mgr = EntityOperationManager.getInstance();
			mgr.setApplication(Application.getInstance().getApplication());
			String methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement entity = (IEntityElement) thisJoinPoint.getTarget();
			String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			if (!mgr.around(entity, entityMapping, methodName))
				updateUserSurveyTimeLog_aroundBody24(ajc$this, point);
		}
		catch (Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}

    /**
     * Constructor for a brand-new survey. It takes the next free survey id from the repository;
     * status, creator and dates are filled in later by setupDefinition and initialize.
     */
    public Survey()
            throws Exception
    {
        super(Entity, null);

        // setId fires a property change and marks the entity modified right away.
        this.initializeNewSurvey();
    }

    /**
     * Constructor for a stored survey. Its fields are assigned without property notifications or
     * modified().
     */
    public Survey(final int id, final int surveyDefinitionId, final int statusId, final int creatorPartyRoleId,
                  final Integer clientPartyRoleId, final String remarks, final Date createDate, final Integer communicationId, final Integer linkedEntityId, final Integer linkedEntityElementId, final Date systemCreateDate, final Integer totalTimeSpent)
            throws Exception
    {
        super(Entity, null);

        _id = id;
        _definitionId = surveyDefinitionId;
        _statusId = statusId;
        // The marker must be resolved before initializeUserSurveyTimeLog below, because that
        // method skips the time log when isDoneSurvey reports a realized status.
        _statusMarkerDefinitionId = _statusRepository.getStatusMarkerDefinitionId(statusId);
        _creatorPartyRoleId = creatorPartyRoleId;
        _clientPartyRoleId = clientPartyRoleId;
        _remarks = remarks;
        _createDate = createDate;
        _communicationId = communicationId;
        _linkedEntityId = linkedEntityId;
        _linkedEntityElementId = linkedEntityElementId;
        _systemCreateDate = systemCreateDate;
        _totalTimeSpent = totalTimeSpent;

        // A creator id of 0 means there is no creator, and then no time log is created here.
        if (_creatorPartyRoleId != 0)
            this.initializeUserSurveyTimeLog();
    }

    public static Survey find(int id)
            throws Exception
    {
        // The lookup key is named "SurveyId". EntityElementFinder resolves it against the survey
        // entity, and the result is cast to Survey.
        final EntityIdentity entityIdentity = new EntityIdentity("SurveyId", id);
        return (Survey) EntityElementFinder.find(entityIdentity, Entity);
    }

    @Override
    public void addAddressCollection(final AddressCollection addressCollection)
            throws Exception
    {
        // getAddressCollections loads the collections first when needed, so the new collection
        // joins the loaded list.
        this.getAddressCollections().add(addressCollection);
    }

    public void addProductScopeTypeIdForPage(final Integer surveyPageDefinitionId,
                                             final Integer productScopeTypeId)
    {
        // Records the scope type for a page, for later ProductScopeFeature lookups in getSource.
        _pagesAndScopesIds.append(surveyPageDefinitionId, productScopeTypeId);
    }

    /**
     * Brings newly added sections into the formula and default-answer machinery. The order
     * matters: sources are collected and their values loaded first, because
     * setupDefaultAnswersForPage reads those values through
     * setDefaultValueFromSynchronizationSource; only then are the non-value formulas registered.
     */
    public void addSections(final SurveyPage page, final List<SurveySection> sections)
            throws Exception
    {
        final List<SurveySectionEntry> newEntries = this.getEntryCollectionFromSection(sections);

        // The new entries must be in the shared entry collection before formulas evaluate against
        // it.
        _entryCollection.put(newEntries);

        // Starts from an empty source map. collectSynchrionizationSources also clears it, so
        // sources from earlier calls never leak in.
        _synchronizationSources.clear();
        this.collectSynchrionizationSources(sections);

        // Does nothing after the first load, so the last-survey answers are fetched once per
        // survey.
        this.loadLastSurveyEntries();

        // Passing the sections limits default setup to the new sections instead of every section
        // on the page.
        this.setupDefaultAnswersForPage(page, sections);

        for (SurveySection section : sections)
            this.collectOtherFormulasFromSection(section);

        // The loaded source values are only needed while defaults are applied, so they are dropped
        // here.
        _synchronizationSources.clear();
    }

    // Body of afterCreation, executed through the aspect's advice.
    private static final void afterCreation_aroundBody0(final Survey survey, final JoinPoint point)
    {
        try
        {
            // The base afterCreation runs first. Then the create date is resolved, which calls
            // setCreateDate and so marks the entity modified.
            survey.super$afterCreation();

            final Date createDate = survey.findCreationDate();
            survey.setCreateDate(createDate);

            // The definition has to be loaded before executeGeolocalization and
            // setupConcernsEntityElementId below, because both read _surveyDefinition.
            survey.setupDefinition();

            survey.reloadAttributes();
            survey.reloadBinaryAttributes();

            // Geolocation runs only for surveys in the New entity state, not for surveys loaded
            // from storage.
            final boolean isNew = survey.getState().equals(EntityState.New);

            if (isNew)
                survey.executeGeolocalization();

            // Derives _concernsEntityId from the definition's execution level.
            survey.setupConcernsEntityElementId();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterCreation()
            throws Exception
    {
        // Each public wrapper follows one pattern: build a JoinPoint with this survey as both this
        // and target, run the aspect's before hook, run the around advice, and run the after hook
        // in finally so it fires even when the body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
            afterCreation_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_0);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
        }
    }

    /**
     * Customer addresses require a loaded definition that is not a user survey. FeatureParty
     * requires a definition with an execution level element id. Executor and the three other
     * listed origins are always allowed, and any other origin gives false. For example, with no
     * definition loaded, Customer gives false and Executor gives true.
     */
    @Override
    public boolean availableForAddressOrigin(final AddressOrigin addressOrigin)
    {
        boolean result = false;

        switch (addressOrigin)
        {
            case Customer:
                result = _surveyDefinition == null || _surveyDefinition.isUserSurvey() ? false : true;
                break;
            case Executor:
            case PartyInRelationWithExecutor:
            case PartyInRelationWithCustomer:
            case Independent:
                result = true;
                break;
            case FeatureParty:
                result = _surveyDefinition == null || _surveyDefinition.getSurveyExecutionLevelElementId() == null ? false : true;
                break;
        }

        return result;
    }

    /**
     * Uses the same rules as availableForAddressOrigin: client signatures need a loaded non-user
     * survey definition, execution-level signatures need an execution level element id, and the
     * three executor and related origins are always allowed.
     */
    @Override
    public boolean availableForSignatureOrigin(final SignatureOrigin signatureOrigin)
    {
        boolean result = false;

        switch (signatureOrigin)
        {
            case SignatureOriginClient:
                result = _surveyDefinition == null || _surveyDefinition.isUserSurvey() ? false : true;
                break;
            case SignatureOriginExecutorRelated:
            case SignatureOriginExecutor:
            case SignatureOriginClientRelated:
                result = true;
                break;
            case SignatureOriginExecutionLevel:
                result = _surveyDefinition == null || _surveyDefinition.getSurveyExecutionLevelElementId() == null ? false : true;

                break;
        }

        return result;
    }

    private static final void checkIfDefinitionIsValid_aroundBody2(final Survey survey, final JoinPoint point)
    {
        try
        {
            // Each page checks its own definition and is handed the current loop listener, which
            // may be null.
            for (SurveyPage item : survey._surveyPageCollection)
                item.checkIfDefinitionIsValid(survey._loopDetected);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void checkIfDefinitionIsValid()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            checkIfDefinitionIsValid_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    private static final void clearRuleResultCache_aroundBody4(final Survey survey, final JoinPoint point)
    {
        // After this, getRulesResultFromCache returns null for every rule set until
        // putRuleResultToCache refills it.
        survey._rulesResultCache.clear();
    }

    public void clearRuleResultCache()
            throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            clearRuleResultCache_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    private static final void clearSignatures_aroundBody6(final Survey survey, final JoinPoint point)
    {
        // Nothing is cleared if the collections were never loaded.
        if (survey._signatureCollections != null)
        {
            if (survey._signatureService == null)
                survey._signatureService = new SignatureService(survey);

            survey._signatureService.clearSignatures(survey._signatureCollections);
            // Resetting to null makes the next getSignatureCollections load fresh collections from
            // the service.
            survey._signatureCollections = null;
        }
    }

    /**
     * Czyszczenie podpisów.
     */
    @Override
    public void clearSignatures() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            clearSignatures_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    /***
     * @param section - sekcja dla której wyrejestrowujemy zależności i wywołuemy przeliczenia formuł
     */
    public void deinitializeFormulasForSection(SurveySection section) throws Exception
    {
        // The section and each of its entries are removed as dependants of the non-value formulas,
        // and their value-changed listeners are removed.
        _otherFormulasCollection.removeDependant(section);
        List<? extends ISurveyElement> entries = section.getSurveySectionEntry();
        List<ISurveyElement> elements = new ArrayList<>();

        for (ISurveyElement surveySectionEntry : entries)
        {
            surveySectionEntry.cleanEntryValueChangedCollection();
            this._otherFormulasCollection.removeDependant(surveySectionEntry);
            elements.add(surveySectionEntry);
        }
        // The section itself is added last, so its formulas are recalculated together with those
        // of its entries.
        elements.add(section);
        // elementsAdded=false makes recalculateFormulasForEntries clear the listeners of every
        // element again before the merged formulas run through updateValues.
        this.recalculateFormulasForEntries(elements, false);
    }

    /**
     * Właściwa treść usuwania logu czasu ankiety.
     */
    private static final void deleteUserSurveyTimeLog_aroundBody8(Survey survey, JoinPoint point)
    {
        try
        {
            // Deletes the time log created by initializeUserSurveyTimeLog.
            survey._userSurveyTimeLog.delete();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    /**
     * Usuwa log czasu pracy użytkownika z ankietą.
     */
    public void deleteUserSurveyTimeLog() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            deleteUserSurveyTimeLog_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    @Override
    public boolean equals(Object object)
    {
        // Two surveys are equal when both are Survey instances with the same _id, whatever their
        // other fields. hashCode mixes _id into super.hashCode().
        return (object instanceof Survey) && (this == object || this._id == ((Survey) object)._id);
    }

    /**
     * Pobiera datę utworzenia ankiety; gdy jej brak, a jest data systemowa, wyszukuje ją.
     */
    public Date findCreationDate() throws Exception
    {
        // For example: with no create date but a system create date, findCreateDate chooses
        // between the communication date and the system date; if both are null the result is null.
        return _createDate == null && _systemCreateDate != null ? findCreateDate() : _createDate;
    }

    /**
     * Pobiera kolekcje adresów.
     *
     * @param addressCollectionDefinitionId id definicji kolekcji adresów.
     * @return kolekcja adresów o podanej definicji.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public AddressCollection getAddressCollection(Integer addressCollectionDefinitionId) throws Exception
    {
        // Called for its side effect of loading _addressCollections before the scan.
        getAddressCollections();
        AddressCollection result = null;
        for (AddressCollection addressCollection : _addressCollections)
        {
            // The result == null test keeps the first matching collection even though the loop
            // continues to the end. Without a match the method returns null.
            if (result == null && addressCollection.getAddressCollectionDefinitionId().equals(addressCollectionDefinitionId))
            {
                result = addressCollection;
            }
        }
        return result;
    }

    /**
     * Pobranie identyfikatora roli kontrahenta, którego dotyczy kolekcja adresów.
     *
     * @return Id roli kontrahenta.
     */
    @Override
    public Integer getAddressCollectionClientPartyRoleId()
    {
        return _clientPartyRoleId;
    }

    /**
     * Pobranie identyfikatora roli kontrahenta, którego dotyczy kolekcja adresów.
     *
     * @return Id roli kontrahenta.
     */
    @Override
    public Integer getAddressCollectionConcernsPartyRoleId()
    {
        Integer concernsPartyRoleId = null;

        // A concerns party role is reported only when the concerns entity is PartyRole; for any
        // other concerns entity the result is null.
        if (_concernsEntityId != null && _concernsEntityId.intValue() == EntityType.PartyRole.getValue())
        {
            concernsPartyRoleId = _concernsEntityElementId;
        }

        return concernsPartyRoleId;
    }

    /**
     * Pobranie identyfikatora obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Id obiektu.
     */
    @Override
    public Integer getAddressCollectionEntityElementId()
    {
        // Requires _surveyDefinition to be loaded.
        return _surveyDefinition.getId();
    }

    /**
     * Pobranie identyfikatora encji obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Id encji.
     */
    @Override
    public Integer getAddressCollectionEntityId()
    {
        return EntityType.SurveyDefinition.getValue();
    }

    /**
     * Pobranie dynamicznego identyfikatora obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Dynamiczny identyfikator obiektu.
     */
    @Override
    public Integer getAddressCollectionObjectEntityElementId()
    {
        // The object ids identify this survey (its _id and the Survey entity), while the entity
        // ids above identify its definition.
        return _id;
    }

    /**
     * Pobranie dynamicznego identyfikatora encji obiektu, któremu powiązana jest kolekcja adresów.
     *
     * @return Dynamiczny identyfikator encji.
     */
    @Override
    public Integer getAddressCollectionObjectEntityId()
    {
        return SurveyEntityId;
    }

    /**
     * Pobieranie kolekcji adresów.
     *
     * @return kolekcja adresów.
     */
    @Override
    public List<AddressCollection> getAddressCollections() throws Exception
    {
        // Service and list are created once and reused. Later calls return the same cached list.
        if (_addressService == null)
        {
            _addressService = new AddressCollectionService(this);
        }
        if (_addressCollections == null)
        {
            _addressCollections = _addressService.getAddressCollections();
        }

        return _addressCollections;
    }

    /**
     * Pobieranie kolekcji adresów.
     *
     * @param isIncludeRelatedObject - wskazuje czy czy uwzględnić pobieranie obiektów powiązanych.
     * @return kolekcja adresów.
     */
    @Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
    {
        // Parametr nie jest uwzględniany.
        return getAddressCollections();
    }

    /**
     * Pobranie dynamicznego identyfikatora atrybutu.
     *
     * @return Dynamiczny identyfikator atrybutu.
     */
    @Override
    public Integer getAttributeEntityElementId() throws Exception
    {
        // Attribute definitions belong to the survey definition, while attribute values
        // (getAttributeValueEntityElementId) belong to this survey's _id.
        return _definitionId;
    }

    /**
     * Pobranie identyfikatora encji atrybutu.
     *
     * @return Identyfikator encji atrybutu.
     */
    @Override
    public Integer getAttributeEntityId() throws Exception
    {
        return EntityType.SurveyDefinition.getValue();
    }

    /**
     * Pobranie dynamicznego identyfikatora wartości atrybutu.
     *
     * @return Dynamiczny identyfikator wartości atrybutu.
     */
    @Override
    public Integer getAttributeValueEntityElementId()
    {
        return _id;
    }

    /**
     * Pobranie identyfikatora encji wartości atrybutu.
     *
     * @return Identyfikator encji wartości atrybutu.
     */
    @Override
    public Integer getAttributeValueEntityId()
    {
        return getEntity().getId();
    }

    /**
     * Pobiera _auditedSurveyCreateDate - Ankieta korekty.
     *
     * @return data utworzenia ankiety.
     */
    public Date getAuditedSurveyCreateDate()
    {
        return this._auditedSurveyCreateDate;
    }

    /**
     * Pobiera _auditedSurveyId - Ankieta korekty.
     *
     * @return id ankiety.
     */
    public Integer getAuditedSurveyId()
    {
        return this._auditedSurveyId;
    }

    public void setAuditedSurveyId(Integer id) throws Exception
    {
        this._auditedSurveyId = id;
        // Without an id, or when the repository finds nothing, the previously loaded audited user
        // and create date stay as they were.
        if (id != null)
        {
            SurveyRepository surveyRepository = getSurveyRepository();
            Pair<Integer, Date> auditedSurveyDetails = surveyRepository.loadSurveyUserAndCreateDate(id);

            if (auditedSurveyDetails != null)
            {
                this._auditedSurveyUserId = auditedSurveyDetails.first;
                this._auditedSurveyCreateDate = auditedSurveyDetails.second;
            }
        }
    }

    /**
     * Pobiera _auditedSurveyUserId - Ankieta korekty.
     *
     * @return id użytkownika ankiety.
     */
    public Integer getAuditedSurveyUserId()
    {
        return this._auditedSurveyUserId;
    }

    public String getAutogenerateCRMTaskYellowText() throws Exception
    {
        // Chooses the text variant by the cached result of app parameter 196.
        return this.getIfRemoveUnapprovedAutoGenerateTasks() ? GenerateNewCRMTaskWithoutUnapproved : GenerateNewCRMTask;
    }

    /**
     * Pobranie Party role kontrahenta, którego dotyczy ankieta.
     *
     * @return Party role kontrahenta, którego dotyczy ankieta.
     */
    public PartyRole getClientPartyRole()
    {
        // A failed lookup is logged and returns null. Because the field stays null, the next call
        // tries again.
        if (this._clientPartyRole == null && this._clientPartyRoleId != null)
        {
            try
            {
                this._clientPartyRole = PartyRole.find(this._clientPartyRoleId);
                return this._clientPartyRole;
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
        return this._clientPartyRole;
    }

    /**
     * Pobranie Id Party role kontrahenta, którego dotyczy ankieta.
     *
     * @return Identyfikator kontrahenta, którego dotyczy ankieta.
     */
    public Integer getClientPartyRoleId()
    {
        return this._clientPartyRoleId;
    }

    /**
     * Ustawienie Id Party role klienta, którego dotyczy ankieta.
     *
     * @param clientPartyRoleId Identyfikator klienta, którego dotyczy ankieta.
     */
    public void setClientPartyRoleId(Integer clientPartyRoleId) throws Exception
    {
        _clientPartyRoleId = clientPartyRoleId;
        // The cached role is dropped so that the next getClientPartyRole loads the role for the
        // new id.
        this._clientPartyRole = null;

        // Each of these setters notifies property listeners and then calls modified() to flag the
        // entity for saving.
        onPropertyChange("ClientPartyRoleId", _clientPartyRoleId);
        modified();
    }

    /**
     * Pobranie obiektu komunikacji.
     *
     * @return Obiekt komunikacji.
     */
    public Communication getCommunication()
    {
        return _communication;
    }

    /**
     * Ustawienie obiektu komunikacji.
     *
     * @param communication Obiekt komunikacji.
     */
    public void setCommunication(Communication communication)
    {
        _communication = communication;
    }

    /**
     * Pobiera identyfikator komunikacji powiązanej z ankietą.
     *
     * @return Identyfikator komunikacji powiązanej z ankietą.
     */
    public Integer getCommunicationId()
    {
        return _communicationId;
    }

    /**
     * Ustawia identyfikator komunikacji powiązanej z ankietą.
     */
    public void setCommunicationId(Integer communicationId) throws Exception
    {
        _communicationId = communicationId;
        // The time log follows the communication id, so this needs a time log created by
        // initializeUserSurveyTimeLog.
        this._userSurveyTimeLog.setCommunicationId(_communicationId);

        onPropertyChange("CommunicationId", _communicationId);
        modified();
    }

    /**
     * Pobranie repozytorium komunikacji.
     *
     * @return Repozytorium typu repozytorium komunikacji.
     */
    public CommunicationRepository getCommunicationRepository() throws Exception
    {
        if (_communicationRepository == null)
        {
            _communicationRepository = new CommunicationRepository(null);
        }

        return _communicationRepository;
    }

    /**
     * Pobranie identyfikatora zadania powiązanego z ankietą.
     *
     * @return Identyfikator zadania powiązanego z ankietą.
     */
    @Override
    public Integer getCommunicationTaskId()
    {
        return _communicationTaskId;
    }

    /**
     * Ustawienie identyfikatora zadania powiązanego z ankietą.
     */
    public void setCommunicationTaskId(Integer communicationTaskId)
    {
        _communicationTaskId = communicationTaskId;
    }

    /**
     * Pobranie identyfikatora encji elementu, którego dotyczy ankieta.
     *
     * @return Identyfikatora encji elementu, którego dotyczy ankieta
     */
    public Integer getConcernsEntityElementId()
    {
        return _concernsEntityElementId;
    }

    /**
     * Ustawianie identyfikatora encji elementu, którego dotyczy ankieta.
     */
    public void setConcernsEntityElementId(Integer concernsEntityElementId) throws Exception
    {
        _concernsEntityElementId = concernsEntityElementId;
        onPropertyChange("ConcernsEntityElementId", _concernsEntityElementId);
        modified();
    }

    /**
     * Pobranie nazwy encji elementu, którego dotyczy ankieta.
     *
     * @return Nazwa encji elementu, którego dotyczy ankieta.
     */
    @Nullable
    public String getConcernsEntityElementName() throws Exception
    {
        // Resolved only when both the concerns entity id and the element id are set. It stays null
        // for execution levels that setupConcernsEntityElementName does not handle.
        if (_concernsEntityElementName == null && _concernsEntityId != null && _concernsEntityElementId != null)
        {
            setupConcernsEntityElementName();
        }

        return _concernsEntityElementName;
    }

    /**
     * Pobranie identyfikatora encji, którego dotyczy ankieta.
     *
     * @return zwraca identyfikator encji, którego dotyczy ankieta
     */
    public Integer getConcernsEntityId()
    {
        return _concernsEntityId;
    }

    /**
     * Ustawianie identyfikatora encji, którego dotyczy ankieta
     *
     * @param concernsEntityId Identyfikator encji ankiety.
     */
    public void setConcernsEntityId(Integer concernsEntityId) throws Exception
    {
        _concernsEntityId = concernsEntityId;
        onPropertyChange("ConcernsEntityId", _concernsEntityId);
        modified();
    }

    /**
     * Id elementu encji, którego dotyczy ankieta.
     *
     * @return id elementu encji
     */
    @Override
    public Integer getConcernsPartyRoleId()
    {
        // Returns the concerns element id whatever the concerns entity type is, unlike
        // getAddressCollectionConcernsPartyRoleId, which checks for PartyRole first.
        return getConcernsEntityElementId();
    }

    /**
     * Pobiera zadania powiązane z daną ankietą.
     *
     * @return Lista zadań.
     */
    public List<Task> getConnectedTaskList()
    {
        return _connectedTaskList;
    }

    /**
     * Pobiera repozytorium powiązania promocji i aktywności.
     *
     * @return the repozytorium powiązania promocji i aktywności
     */
    public ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository() throws Exception
    {
        // These three promotion repositories are fetched from RepositoryFactory on every call, not
        // cached in fields.
        return (ConsumerPromotionActivityRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
    }

    /**
     * Pobiera repozytorium promocji i powiązanych obiektów.
     *
     * @return the repozytorium promocji i powiązanych obiektów
     */
    public ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository() throws Exception
    {
        return (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionObject.getValue());
    }

    /**
     * Pobiera repozytorium ról promocji.
     *
     * @return the repozytorium ról promocji
     */
    public ConsumerPromotionRoleRepository getConsumerPromotionRoleRepository() throws Exception
    {
        return (ConsumerPromotionRoleRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
    }

    /**
     * Pobranie daty utworzenia.
     */
    public Date getCreateDate()
    {
        return _createDate;
    }

    /**
     * Ustawienie daty utworzenia.
     */
    public void setCreateDate(Date createDate) throws Exception
    {
        this._createDate = createDate;

        onPropertyChange("CreateDate", _createDate);
        modified();
    }

    /**
     * Pobranie Party role twórcy ankiety.
     *
     * @return Party role twórcy ankiety.
     */
    public PartyRole getCreatorPartyRole()
    {
        // A creator id of 0 means there is no creator. A failed lookup is logged and retried on
        // the next call.
        if (this._creatorPartyRole == null && this._creatorPartyRoleId != 0)
        {
            try
            {
                this._creatorPartyRole = PartyRole.find(this._creatorPartyRoleId);
                return this._creatorPartyRole;
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
        return this._creatorPartyRole;
    }

    /**
     * Pobranie Id Party role twórcy ankiety.
     *
     * @return Identyfikator Party role twórcy ankiety.
     */
    public int getCreatorPartyRoleId()
    {
        return this._creatorPartyRoleId;
    }

    /**
     * Ustawienie Id Party role twórcy ankiety.
     *
     * @param creatorPartyRoleId Identyfikator twórcy ankiety.
     */
    public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
    {
        this._creatorPartyRoleId = creatorPartyRoleId;
        // The time log is recreated for the new creator (unless the survey is done) before the
        // change is announced.
        initializeUserSurveyTimeLog();

        onPropertyChange("CreatorPartyRoleId", _creatorPartyRoleId);
        modified();
    }

    /**
     * Pobranie identyfikatora definicji ankiety.
     *
     * @return Identyfikator definicji ankiety.
     */
    @Override
    public Integer getDefinitionId()
    {
        return _definitionId;
    }

    /**
     * Ustawianie identyfikatora definicji ankiety.
     */
    public void setDefinitionId(Integer definitionId) throws Exception
    {
        _definitionId = definitionId;
        onPropertyChange("DefinitionId", _definitionId);
        modified();
    }

    /**
     * Pobiera wartość atrybutu do podglądu.
     *
     * @param attributeId the attribute id
     * @return the dynamic field
     */
    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        IDynamicField value = null;

        // Attribute kinds are searched in a fixed order: simple, one-of-many, many-of-many,
        // binary, binary collection, photo, photo collection. The first map that holds the id
        // supplies the field; if none does, the result is null.
        if (this.getSimpleAttributes().containsKey(attributeId))
        {
            value = this._simpleAttributes.get(attributeId);
        }
        else if (this.getOneOfManyAttributes().containsKey(attributeId))
        {
            value = this._oneOfManyAttributes.get(attributeId);
        }
        else if (this.getManyOfManyAttributes().containsKey(attributeId))
        {
            value = this._manyOfManyAttributes.get(attributeId);
        }
        else if (this.getBinaryAttributes().containsKey(attributeId))
        {
            value = this._binaryAttributes.get(attributeId);
        }
        else if (this.getBinaryCollectionAttributes().containsKey(attributeId))
        {
            value = this._binaryCollectionAttributes.get(attributeId);
        }
        else if (this.getPhotoAttributes().containsKey(attributeId))
        {
            value = this._photoAttributes.get(attributeId);
        }
        else if (this.getPhotoCollectionAttributes().containsKey(attributeId))
        {
            value = this._photoCollectionAttributes.get(attributeId);
        }

        return value;
    }

    /**
     * Pobiera wartość atrybutu.
     *
     * @param attributeId Id atrybutu.
     * @return  Wartość atrybutu.
     */
    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        AttributeValue value = (AttributeValue) getDynamicField(attributeId);

        Object result = null;

        // When no attribute field exists for the id, the result is null rather than an error.
        if (value != null)
        {
            result = value.getValue();
        }

        return result;
    }

    /**
     * Id dynamicznego obiektu.
     *
     * @return zwraca id ankiety
     */
    @Override
    public int getEntityElementId()
    {
        return this.getId();
    }

    /**
     * Pobranie identyfikatora encji obiektu.
     *
     * @return zwraca id encji ankiety
     */
    @Override
    public int getEntityId()
    {
        return Survey.SurveyEntityId;
    }

    /**
     * Pobranie kolekcji wpisów ankiety.
     *
     * @return Kolekcja wpisów ankiety.
     */
    public EntryCollection getEntryCollection()
    {
        return _entryCollection;
    }

    /**
     * Pobiera obiekt support GPS.
     *
     * @return Obiekt support gps.
     */
    public GpsSupport getGpsSupport()
    {
        return _gpsSupport;
    }

    /**
     * Pobiera atrybut podsumowania w postaci HTML-a.
     */
    @Override
    @Nullable
    public AttributeHTMLValue getHTMLPresentation() throws Exception
    {
        // Loaded from the definition once and then cached. If the repository returns null, the
        // next call queries again.
        if (_htmlPresentation == null && _surveyDefinition != null)
        {
            AttributeValueRepository attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());

            // 100279 - id atrybutu prezentacji HTML.
            _htmlPresentation = (AttributeHTMLValue) attributeValueRepository.findAttributeValueEntity(100279, EntityType.SurveyDefinition.getValue(), this._surveyDefinition.getId(), this._surveyDefinition);
        }

        return _htmlPresentation;
    }

    /**
     * Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     *
     * @return Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     */
    public Boolean getHasAllTasksApprovedOrRejected()
    {
        return _hasAllTasksApprovedOrRejected;
    }

    /**
     * Ustawienie flagi oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     *
     * @param hasAllTasksApprovedOrRejected Flaga oznaczająca, czy wszystkie zadania są zaakceptowane lub odrzucone.
     */
    public void setHasAllTasksApprovedOrRejected(Boolean hasAllTasksApprovedOrRejected) throws Exception
    {
        // These two task flags notify listeners but do not call modified(), so setting them alone
        // does not flag the survey for saving.
        _hasAllTasksApprovedOrRejected = hasAllTasksApprovedOrRejected;
        onPropertyChange("HasAllTasksApprovedOrRejected", this._hasAllTasksApprovedOrRejected);
    }

    /**
     * Flaga oznaczająca, czy wszystkie zadania są poprawne.
     *
     * @return Flaga oznaczająca, czy wszystkie zadania są poprawne.
     */
    public Boolean getHasAllTasksValid()
    {
        return _hasAllTasksValid;
    }

    /**
     * Ustawienie flagi oznaczająca, czy wszystkie zadania są poprawne.
     *
     * @param hasAllTasksValid Flaga oznaczająca, czy wszystkie zadania są poprawne.
     */
    public void setHasAllTasksValid(Boolean hasAllTasksValid) throws Exception
    {
        _hasAllTasksValid = hasAllTasksValid;
        onPropertyChange("HasAllTasksValid", hasAllTasksValid);
    }

    /**
     * Pobiera kolekcję zadań do historycznej aktualizacji.
     *
     * @return Kolekcji zadań do historycznej aktualizacji.
     */
    public List<Task> getHistoricalTasksToUpdate()
    {
        return _historicalTasksToUpdate;
    }

    /**
     * Pobranie identyfikatora ankiety.
     *
     * @return Identyfikator ankiety.
     */
    public int getId()
    {
        return this._id;
    }

    /**
     * Ustawianie identyfikatora ankiety.
     */
    public void setId(Integer id) throws Exception
    {
        _id = id;
        onPropertyChange("Id", _id);
        modified();
    }

    public boolean getIfRemoveUnapprovedAutoGenerateTasks() throws Exception
    {
        boolean result = false;
        // Read once per survey and cached. The result is true only when parameter 196 has a value
        // equal to 1; a missing value or any other number gives false.
        if (this._canRemoveUnapprovedAutoGenerateTasks == null)
        {
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
            // Wartość parametru aplikacji 196 równa 1 włącza usuwanie niezatwierdzonych zadań.
            IAppParameterValue parameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(196));
            if (parameterValue != null && parameterValue.hasValue())
            {
                if (parameterValue.getValueAsInt().intValue() == 1)
                {
                    result = true;
                }
            }

            this._canRemoveUnapprovedAutoGenerateTasks = result;
        }
        else
        {
            result = this._canRemoveUnapprovedAutoGenerateTasks;
        }

        return result;
    }

    /**
     * Wskazuje czy ankieta jest efektywna.
     *
     * @return Czy ankieta jest efektywna
     */
    public Integer getIsEffective()
    {
        return _isEffective;
    }

    /**
     * Ustawia informację czy ankieta jest efektywna.
     *
     * @param isEffective wskazuje czy ankieta jest efektywna
     */
    public void setIsEffective(Integer isEffective)
    {
        _isEffective = isEffective;
    }

    /**
     * Flaga oznaczająca, czy ankieta jest ankietą przeglądu.
     *
     * @return flaga przeglądu.
     */
    public Boolean getIsReview()
    {
        return this._isReview;
    }

    /**
     * Ustawienie flagi oznaczającej, czy ankieta jest ankietą przeglądu.
     *
     * @param isReview flaga przeglądu
     */
    public void setIsReview(Boolean isReview)
    {
        this._isReview = isReview;
    }

    /**
     * Pobiera nazwę powiązanej encji
     *
     * @return nazwa powiązanej encji
     */
    @Nullable
    public String getLinkedAspectName() throws Exception
    {
        if (this._linkedAspectName == null && this._linkedEntityId != null && this._linkedEntityElementId != null)
        {
            // Only links to a ConsumerPromotion produce a name. The promotion is loaded and kept
            // in _linkedConsumerPromotion for later use.
            if (_linkedEntityId.equals(EntityType.ConsumerPromotion.getValue()))
            {
                if (_linkedConsumerPromotion == null)
                {
                    _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
                }

                if (_linkedConsumerPromotion != null)
                {
                    this._linkedAspectName = _linkedConsumerPromotion.getName();
                }
            }
        }

        return this._linkedAspectName;
    }

    public ConsumerPromotion getLinkedConsumerPromotion()
    {
        return _linkedConsumerPromotion;
    }

    /**
     * Pobranie identyfikatora powiązanego obiektu encji.
     *
     * @return the linked entity element id
     */
    public Integer getLinkedEntityElementId()
    {
        return this._linkedEntityElementId;
    }

    public void setLinkedEntityElementId(Integer linkedEntityElementId)
    {
        this._linkedEntityElementId = linkedEntityElementId;
    }

    /**
     * Pobranie identyfikatora powiązanej encji.
     *
     * @return the linked entity id
     */
    public Integer getLinkedEntityId()
    {
        return this._linkedEntityId;
    }

    public void setLinkedEntityId(Integer linkedEntityId)
    {
        this._linkedEntityId = linkedEntityId;
    }

    public String getName()
    {
        String result = null;

        // null while no definition is loaded.
        if (this._surveyDefinition != null)
        {
            result = this._surveyDefinition.getName();
        }

        return result;
    }

    /**
     * Id dynamicznego obiektu.
     *
     * @return zwraca id ankiety
     */
    @Override
    public Integer getObjectEntityElementId()
    {
        return _id;
    }

    /**
     * Pobranie identyfikatora encji obiektu.
     *
     * @return zwraca id encji ankiety
     */
    @Override
    public Integer getObjectEntityId()
    {
        return Survey.Entity.getId();
    }

    public OnEntryValueChanged getOnEntryValueChanged()
    {
        return _entryValueChanged;
    }

    /**
     * Pobiera repozytorium stron.
     *
     * @return Repozytorium stron.
     */
    public SurveyPageRepository getPageRepository()
    {
        return _pageRepository;
    }

    public String getPartyRoleShortName()
    {
        if(_partyRoleShortName == null)
        {
            PartyRole partyRole = this.getClientPartyRole();
            _partyRoleShortName = partyRole != null ? partyRole.getShortName() : null;
        }

        return _partyRoleShortName;
    }

    public Map<Integer, Pair<Integer, String>> getPenultimateEntries(Integer surveyPageDefinitionId, SurveySection item) throws Exception
    {
        Map<Integer, Pair<Integer, String>> result = null;

        // Loads the penultimate entries at most once. They stay null unless the survey is an
        // audited comparison.
        if (!_didLoadedPenultimateSurveyEntries)
        {
            this.loadPenultimateSurveyEntries();
        }

        if (_penultimateEntries != null)
        {
            Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> entriesForSetionDefinition = _penultimateEntries.get(surveyPageDefinitionId);

            if (entriesForSetionDefinition != null)
            {
                Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>> entriesForSectionCollection
                        = entriesForSetionDefinition.get(item.getSurveySectionDefinitionId());

                if (entriesForSectionCollection != null)
                {
                    Integer entityId = item.getEntityId();

                    // Missing ids become -1, the same substitution setupDefaultAnswersForPage
                    // uses. For example, a section with entity 5, element 9 and no line gives the
                    // key (5, 9, -1, -1).
                    if (entityId == null)
                    {
                        entityId = -1;
                    }

                    Integer entityElementId = item.getEntityElementId();

                    if (entityElementId == null)
                    {
                        entityElementId = -1;
                    }

                    Integer lineEntityId = item.getLineEntityId();

                    if (lineEntityId == null)
                    {
                        lineEntityId = -1;
                    }

                    Integer lineEntityElementId = item.getLineEntityElementId();

                    if (lineEntityElementId == null)
                    {
                        lineEntityElementId = -1;
                    }

                    SurveySectionSynchronizationKey key = new SurveySectionSynchronizationKey(entityId, entityElementId, lineEntityId, lineEntityElementId);
                    result = entriesForSectionCollection.get(key);
                }
            }
        }

        return result;
    }

    public boolean ifShowComparisonControlledSurveyWithPreviousSurvey() throws Exception
    {
        boolean result = false;
        SurveyDefinition surveyDefinition = this.getSurveyDefinition();
        // App parameter 283 is read for the survey type, with 0 when unset; only the value 1
        // enables the comparison. Without a definition the result is false.
        if (surveyDefinition != null)
        {
            // 0 is the default value when the parameter is not configured for the survey type
            int value = AppParameterValueManager.getAppParameterSimpleValue(283, surveyDefinition.getSurveyTypeId(), 0);
            if(value == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    public String getRemarks()
    {
        return _remarks;
    }

    public void setRemarks(String remarks) throws Exception
    {
        _remarks = remarks;

        this.onPropertyChange("Remarks", _remarks);

        this.modified();
    }

    public Boolean getRulesResultFromCache(Integer ruleSetId)
    {
        // Returns null for a rule set that has not been cached.
        return _rulesResultCache.get(ruleSetId);
    }

    public boolean getShouldSetStatusDone()
    {
        return _shouldSetStatusDone;
    }

    public void setShouldSetStatusDone(boolean set)
    {
        _shouldSetStatusDone = set;
    }

    @Override
    public Integer getSignatureClientPartyRoleId()
    {
        return _clientPartyRoleId;
    }

    @Override
    public List<SignatureCollection> getSignatureCollections()
    {
        if (_signatureService == null)
        {
            // Service and collections are created once. clearSignatures resets the collections so
            // they reload here.
            _signatureService = new SignatureService(this);
        }

        if (_signatureCollections == null)
        {
            _signatureCollections = _signatureService.getSignaturesCollections();
        }

        return _signatureCollections;
    }

    @Override
    public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
    {
        return getSignatureCollections();
    }

    @Override
    public Integer getSignatureEntityElementId()
    {
        return _definitionId;
    }

    @Override
    public Integer getSignatureEntityId()
    {
        return EntityType.SurveyDefinition.getValue();
    }

    public int getStatusId()
    {
        return _statusId;
    }


    public void setStatusId(Integer statusId) throws Exception
    {
        _statusId = statusId;
        // Changing the status clears the cached name and recomputes the marker, so isDoneSurvey
        // and isNewSurvey follow the new status at once.
        _statusName = null;
        _statusMarkerDefinitionId = _statusRepository.getStatusMarkerDefinitionId(statusId);

        this.onPropertyChange("StatusId", _statusId);

        this.modified();
    }

    public String getStatusName() throws Exception
    {
        // A status id of 0 is treated as having no status, and the result is then null.
        if (_statusName == null && _statusId != 0)
        {
            StatusRepository statusRepository = new StatusRepository();
            _statusName = statusRepository.getStatusName(_statusId);
        }

        return _statusName;
    }

    public Integer getStatusWorkflowDefinitionId()
    {
        return _surveyDefinition.getStatusWorkflowDefinitionId();
    }

    public SurveyDefinition getSurveyDefinition()
    {
        // Loaded lazily from _definitionId. A failure is passed to ExceptionHandler and the result
        // stays null, so the next call tries again.
        if (_surveyDefinition == null && _definitionId != 0)
        {
            try
            {
                _surveyDefinition = SurveyDefinition.find(_definitionId);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }

        return _surveyDefinition;
    }

    public List<SurveySectionEntry> getSurveyEntries()
    {
        return _surveyEntries;
    }

    public SurveyInfoCache getSurveyInfoCache()
    {
        if (_surveyInfoCache == null)
        {
            _surveyInfoCache = new SurveyInfoCache();
        }

        return _surveyInfoCache;
    }

    @Nullable
    public SurveyPage getSurveyPageByDefinitionId(int surveyPageDefinitionId)
    {
        SurveyPage surveyPage = null;

        int count = _surveyPageCollection.size();
        // Linear scan that stops at the first page with a matching definition id; null if no page
        // matches.
        for (int i = 0; surveyPage == null && i < count; i++)
        {
            SurveyPage sp = _surveyPageCollection.get(i);

            if (sp.getSurveyPageDefinitionId() == surveyPageDefinitionId)
            {
                surveyPage = sp;
            }
        }

        return surveyPage;
    }

    public List<SurveyPage> getSurveyPageCollection()
    {
        return _surveyPageCollection;
    }

    public void setSurveyPageCollection(List<SurveyPage> surveyPageCollection)
    {
        // All three structures are rebuilt from the given pages. The caller's list is copied, not
        // kept.
        _surveyPageCollection.clear();
        _entryCollection.clear();
        _surveyEntries.clear();

        List<SurveySectionEntry> entryCollection = new ArrayList<SurveySectionEntry>();

        for (SurveyPage item : surveyPageCollection)
        {
            _surveyPageCollection.add(item);

            List<SurveySectionEntry> pageEntryCollection = item.getEntryCollection();
            entryCollection.addAll(pageEntryCollection);
            _surveyEntries.addAll(pageEntryCollection);
        }

        // Entries are registered first, then the pages, in the shared entry collection that
        // formulas evaluate against.
        _entryCollection.put(entryCollection);
        _entryCollection.putPages(surveyPageCollection);
    }

    public SurveyRepository getSurveyRepository() throws Exception
    {
        if (_surveyRepository == null)
        {
            _surveyRepository = new SurveyRepository(null);
        }

        return _surveyRepository;
    }

    public Map<Pair<Integer, Integer>, SurveySectionEntryRules> getSurveySectionEntryProperties()
    {
        return _surveySectionEntryProperties;
    }

    public Date getSystemCreateDate()
    {
        return _systemCreateDate;
    }

    public void setSystemCreateDate(Date systemCreateDate) throws Exception
    {
        _systemCreateDate = systemCreateDate;

        this.onPropertyChange("SystemCreateDate", _systemCreateDate);

        this.modified();
    }

    public Integer getTotalTimeSpent()
    {
        return _totalTimeSpent;
    }

    public Integer getUIBlockSurveyDefinitionCard()
    {
        return _UIBlockSurveyDefinitionCard;
    }

    public void setUIBlockSurveyDefinitionCard(Integer UIBlockSurveyDefinitionCard)
    {
        _UIBlockSurveyDefinitionCard = UIBlockSurveyDefinitionCard;
    }

    @Override
    public Integer getUIShowAddressCollectionControl()
    {
        boolean show = false;

        try
        {
            // An error is passed to ExceptionHandler and counts as "nothing to show". The result
            // is converted to 1 or 0 for the UI.
            show = this.hasAnyAddressesToShow();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return show ? 1 : 0;
    }

    @Override
    public Integer getUIShowSignatureControl()
    {
        boolean show = false;

        try
        {
            show = this.hasAnySignaturesToShow();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return show ? 1 : 0;
    }

    @Override
    public String getUISignatureControlTitle()
    {
        String title = null;

        try
        {
            boolean showAddresses = this.hasAnyAddressesToShow();
            boolean showSignatures = this.hasAnySignaturesToShow();

            // Both kinds shown gives the combined title, addresses only gives the addresses title,
            // and every other case gives the signatures title. If the checks throw, the result is
            // null.
            if (showAddresses && showSignatures)
            {
                title = Survey.AddressesAndSignaturesText;
            }
            else if (showAddresses)
            {
                title = Survey.AddressesText;
            }
            else
            {
                title = Survey.SignaturesText;
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return title;
    }

    public UserActivityTimeLog getUserActivityTimeLog()
    {
        return _userSurveyTimeLog;
    }
    
    public boolean hasCalculateTargets()
    {
        return _calculateTragets;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + _id;

        return result;
    }

    public void initialize() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
            initialize_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_5);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
        }
    }

    private static final void initialize_aroundBody10(Survey survey, JoinPoint point)
    {
        try
        {
            // The creator is the current application user. Setting it also creates the time log,
            // and the system create date becomes the current time.
            survey.initializeCreatorIdentifier();
            survey.initializeSystemCreateDate();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void initializeFormulasForSections(List<SurveySection> sections) throws Exception
    {
        // The new sections' entries are gathered into a separate collection so only their value
        // formulas get bound, while evaluation still uses the full _entryCollection.
        EntryCollection addedEntryCollection = new EntryCollection();

        for (SurveySection section : sections)
        {
            List<SurveySectionEntry> sectionEntry = section.getSurveySectionEntry();

            addedEntryCollection.put(sectionEntry);
        }

        List<ISurveyElement> entries = SurveyFormulaService.processFormulaCollection(
                this, addedEntryCollection, _formulaCollection, _entryCollection,
                false, true);

        // elementsAdded=true keeps the value-changed listeners just registered while the affected
        // formulas run through updateValues.
        this.recalculateFormulasForEntries(entries, true);
    }

    public boolean isAnyAddress() throws Exception
    {
        SurveyRepository surveyRepository = this.getSurveyRepository();

        // Asked of the stored data by survey id, not of the loaded collections.
        return surveyRepository.isAnyAddress(_id);
    }

    public boolean isAnySignature() throws Exception
    {
        SurveyRepository surveyRepository = this.getSurveyRepository();
        return surveyRepository.isAnySignature(_id);
    }
    public boolean isComparisonControlledSurveyWithPreviousSurvey() throws Exception
    {
        return _surveyComparisonResultVizualizator.isComparisonControlledSurveyWithPreviousSurvey(this);
    }

    public boolean isControlEmployerVisibilityAnswerInAuditVisit() throws Exception
    {
        // Computed once and cached in the nullable field.
        if(_controlEmployerVisibilityAnswerInControlVisit == null)
        {
            Integer communicationDefinitionId = null;

            if(_communicationId != null)
            {
                CommunicationRepository communicationRepository = this.getCommunicationRepository();

                EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", _communicationId);
                // Loading the communication also replaces the _communication field. Without a
                // communication id the parameter is read with a null definition id.
                _communication = (Communication)communicationRepository.find(entityIdentity);

                if(_communication != null)
                {
                    communicationDefinitionId = _communication.getCommunicationDefinitionId();
                }
            }

            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(217,
                    communicationDefinitionId, this);

            if (appParameterValue.getValue() != null)
            {
                String parameterValue = appParameterValue.getValue();

                // A value containing "1" is checked first and gives true, so "10" counts as true.
                // Otherwise a value containing "0" gives false, and anything else goes through
                // Boolean.parseBoolean, which is true only for "true" in any letter case.
                if(parameterValue.contains("1"))
                {
                    _controlEmployerVisibilityAnswerInControlVisit = true;
                }
                else if(parameterValue.contains("0"))
                {
                    _controlEmployerVisibilityAnswerInControlVisit = false;
                }
                else
                {
                    _controlEmployerVisibilityAnswerInControlVisit = Boolean.parseBoolean(parameterValue);
                }
            }
            else
            {
                // A parameter with no value enables the check.
                _controlEmployerVisibilityAnswerInControlVisit = true;
            }
        }

        return _controlEmployerVisibilityAnswerInControlVisit;
    }

    public boolean isDoneSurvey()
    {
        // A survey counts as done when its status marker is Realized. setStatusDone makes this
        // true by moving to the next Realized status.
        return _statusMarkerDefinitionId == StatusMarkerDefinition.Realized.getValue();
    }

    public boolean isInitialized()
    {
        return _isInitialized;
    }

    public boolean isNewSurvey()
    {
        return _statusMarkerDefinitionId == StatusMarkerDefinition.New.getValue();
    }

    @Override
    public boolean isPrintEnabled() throws Exception
    {
        boolean result;
        // Printing needs three things: app parameter 94 equal to 1, a done survey, and a print
        // action of type 1 for the survey definition in PrintManager.
        boolean isPrintEnableParam = isPrintEnableParam();

        if (isPrintEnableParam)
        {
            boolean hasPrint = PrintManager.getInstance().hasActionForEntity(this, 1,
                    SurveyDefinitionEntityId, _definitionId);
            result = isDoneSurvey() && hasPrint;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean isSendPrintEmailEnabled() throws Exception
    {
        boolean result;
        boolean isEmailEnableParam = isEmailEnableParam();

        if (isEmailEnableParam)
        {
            // E-mail sending uses the same rule as printing, with app parameter 139 and print
            // action type 2.
            boolean hasPrint = PrintManager.getInstance().hasActionForEntity(this, 2,
                    SurveyDefinitionEntityId, _definitionId);
            result = isDoneSurvey() && hasPrint;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean isSurveyLogicalAnswersTwoStateModeOnly() throws Exception
    {
        boolean result = false;
        SurveyDefinition surveyDefinition = this.getSurveyDefinition();
        if (surveyDefinition != null)
        {
            // App parameter 281 for the survey type, with 0 when unset; only 1 enables two-state
            // logical answers.
            int value = AppParameterValueManager.getAppParameterSimpleValue(281, surveyDefinition.getSurveyTypeId(), 0);
            if(value == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    public void notifySurveyContentChanged(ISurveyElement element) throws Exception
    {
        if (_surveyContentChanged != null)
        {
            _surveyContentChanged.onContentChanged(element);
        }
    }

    @Override
    public void persist() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_6);
            persist_aroundBody13$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_6);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_6);
        }
    }

    private static final void persist_aroundBody12(Survey survey, JoinPoint point)
    {
        try
        {
            // On completion the time spent is recorded before the status change, and both happen
            // before the base persist below.
            if(survey._shouldSetStatusDone)
            {
                survey.updateUserSurveyTimeLog();
                survey.setStatusDone();
            }

            //ustawienie id zadania komunikacji
            if (survey._communicationId != null && survey._communicationTaskId == null &&  survey._currentStep != null &&  survey._linkedEntityId != null && survey._linkedEntityElementId != null)
            {
                // The task id is looked up only once, and only when a communication, a current
                // step and a linked entity are all known. The concerns entity is passed only
                // together with a concerns element id.
                survey._communicationTaskId = survey._currentStep.getCommunicationTaskIdForTaskDefinitionLinkedWithConsumerPromotion(
                        EntityType.SurveyDefinition.getValue(), survey._definitionId,
                        survey._linkedEntityId, survey._linkedEntityElementId,
                        survey._concernsEntityElementId == null ? null : survey._concernsEntityId,
                        survey._concernsEntityElementId);
            }
            // After the base save, the task of the current step is updated for the concerns
            // entity, when a step, a concerns entity and a task id are all present.
            survey.super$persist();

            // Update the communication task of the current step for the settled aspect
            if (survey._currentStep != null && survey._concernsEntityId !=null && survey._communicationTaskId != null)
                survey._currentStep.modifyCommunicationTaskForAspectWithExecutionLevel(survey._communicationTaskId, survey._concernsEntityId, survey._concernsEntityElementId);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

	@Override
	public boolean processGpsSupport(Context context, GpsJobComplete gpsJobComplete) throws Exception
	{
		// Without GPS support the method returns false and does nothing.
		boolean blockingJob = false;
		GpsSupport gpsSupport = this.getGpsSupport();

		if (gpsSupport != null)
		{
			gpsSupport.setContext(context);
			// A completion callback is attached only when a blocking task exists, and the result
			// tells the caller whether to wait for it.
			blockingJob = gpsSupport.existsBlockingTask();

			GpsSupportProcessor gpsSupportProcessor = new GpsSupportProcessor(gpsSupport);

			if (blockingJob)
			{
				gpsSupportProcessor.setGpsJobComplete(gpsJobComplete);
			}

			gpsSupportProcessor.process();

			// When the context is a TouchActivity, the processor is also registered with that
			// activity.
			if (context instanceof TouchActivity)
			{
				TouchActivity activity = (TouchActivity) context;
				activity.addGpsSupport(gpsSupportProcessor);
			}
		}

		return blockingJob;
	}

	/**
	 * Adds results of rule set execution to the Survey cache.
	 * 
	 * @param ruleExecutionId Rule set id.
	 * @param rulesResult Rule result.
	 */
	public void putRuleResultToCache(Integer ruleExecutionId, Boolean rulesResult)
	{
		// Overwrites any earlier result for the same rule set id.
		this._rulesResultCache.put(ruleExecutionId, rulesResult);
	}

	public boolean recalculateVisibleFormulasDependFromElement(ISurveyElement sourceElement) throws Exception
	{
		List<SurveyFormula> recalculateVisibilityFormulas = new ArrayList<SurveyFormula>();
		// Selects every visibility formula whose dependency list contains the element, compared
		// with List.contains.
		for (Map.Entry<SurveyFormula, List<ISurveyElement>> tmpEntry : this._visibilityFormulas.entrySet())
		{
			if (tmpEntry.getValue().contains(sourceElement))
			{
				recalculateVisibilityFormulas.add(tmpEntry.getKey());
			}
		}

		boolean isModified = false;
		if (!recalculateVisibilityFormulas.isEmpty())
		{
			// Reports true as soon as any formula matched, whether or not the recalculation
			// changed anything.
			isModified = true;
			this.updateValues(recalculateVisibilityFormulas, sourceElement);
		}

		return isModified;
	}

	// Body of refreshHasAllTasksApprovedOrRejected(), invoked through the aspect advice.
	private static final void refreshHasAllTasksApprovedOrRejected_aroundBody14(Survey survey, JoinPoint point)
	{
		try
		{
			// Starts true and becomes false at the first connected task whose flag is Unknown. A
			// null task list leaves it true.
			Boolean hasAllTasksApprovedOrRejected = true;

			if (survey._connectedTaskList != null)
			{
				for (Task task : survey._connectedTaskList)
				{
					if (task.getTaskWithSurveyStatusFlag().compareTo(StatusMarkerDefinition.Unknown) == 0)
					{
						hasAllTasksApprovedOrRejected = false;
						break;
					}
				}
			}

			survey.setHasAllTasksApprovedOrRejected(hasAllTasksApprovedOrRejected);

			// Tasks also count as valid when unapproved generated tasks may be removed. For
			// example, one Unknown task with parameter 196 equal to 1 gives approved-or-rejected
			// false but valid true.
			survey.setHasAllTasksValid(hasAllTasksApprovedOrRejected || survey.getIfRemoveUnapprovedAutoGenerateTasks());
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void refreshHasAllTasksApprovedOrRejected() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_7, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_7);
			refreshHasAllTasksApprovedOrRejected_aroundBody15$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_7);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_7);
		}
	}

	public void removeEntriesForSection(SurveySection secion)
	{
		// Removes the section and its entries from the shared entry collection only; formula
		// dependencies are handled by deinitializeFormulasForSection.
		this._entryCollection.removeSectionWithEntries(secion);
	}

	public void setActivityDefinitionId(Integer activityDefinitionId)
	{
		// This and setActivityId write the fields directly, without property notification or
		// modified().
		this._definitionId = activityDefinitionId;
	}

	public void setActivityId(Integer id)
	{
		this._id = id;
	}

	public void setCalculateTragets(boolean calculateTragets)
	{
		this._calculateTragets = calculateTragets;
	}

	public void setConnectedTaskList(List<Task> connectedTaskList, List<Task> historicalTasksToUpdate)
	{
		this._connectedTaskList = connectedTaskList;
		this._historicalTasksToUpdate = historicalTasksToUpdate;
	}

	public void setCurrentStep(CommunicationStep communicationStep)
	{
		this._currentStep = communicationStep;
	}

	public void setOnErrorDetected(OnErrorDetected loopDetected) throws Exception
	{
		this._loopDetected = loopDetected;

		// A loop that was recorded before any listener existed is reported to the new listener
		// right away, with the generic message only.
		if (this._invokeLoopDetected && (this._loopDetected != null))
		{
			this._loopDetected.error(LoopErrorMessage);
		}
	}

	public void setOnSurveyContentChanged(OnSurveyContentChanged surveyContentChanged)
	{
		this._surveyContentChanged = surveyContentChanged;
	}

	@Override
	public void setState(EntityState value)
	{
		super.setState(value);

		// Only a Deleted state is passed on to the pages. Other states stay on the survey.
		if (value == EntityState.Deleted)
		{
			for (SurveyPage item : this._surveyPageCollection)
			{
				item.setState(this.getState());
			}
		}
	}

	// Body of setStatusDone(), invoked through the aspect advice.
	private static final void setStatusDone_aroundBody16(Survey survey, JoinPoint point)
	{
		try
		{
			SurveyRepository repository = survey.getSurveyRepository();

			try
			{
				// The status change and the outward synchronization share one transaction.
				repository.beginTransaction();

				StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();
				StatusMarkerDefinition statusMarkerDefinition = StatusMarkerDefinition.Realized;
				// Asks the workflow for the next status carrying the Realized marker. When there
				// is none, the status stays unchanged.
				Integer newStatusId = statusWorkflowRepository.getNextStatusId(survey, survey._statusId,
					statusMarkerDefinition.getValue());

				if (newStatusId != null)
				{
					survey.setStatusId(newStatusId);
				}

				// Writes synchronized objects and values to the linked promotion inside the same
				// transaction.
				survey.synchronizeOutsideSurvey();

				repository.commitTransaction();

				// Set only after a successful commit.
				survey._calculateTragets = true;
			}
			catch (Exception exception)
			{
				// On an Exception the transaction is rolled back and the same exception rethrown,
				// so neither the status nor the synchronized data is kept.
				repository.rollbackTransaction();

				throw exception;
			}
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}
	
	public void setStatusDone() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_8, this, this);
		
		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_8);
			setStatusDone_aroundBody17$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_8);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_8);
		}
	}

	// Body of setupDefinition(), invoked through the aspect advice.
	private static final void setupDefinition_aroundBody18(Survey survey, JoinPoint point)
	{
		try
		{
			// Called only so that _surveyRepository exists for the later steps.
			survey.getSurveyRepository();

			survey._surveyDefinition = SurveyDefinition.find(survey._definitionId);

			SurveySectionEntryPropertyRepository surveySectionEntryPropertyRepository;
			surveySectionEntryPropertyRepository = new SurveySectionEntryPropertyRepository();
			// Entry rules for the whole definition, loaded before the pages that use them.
			survey._surveySectionEntryProperties = surveySectionEntryPropertyRepository
					.findAllSurveyDefinitionEntryProperties(survey._definitionId);

			// Pages come from the page repository with this survey as owner.
			// setSurveyPageCollection rebuilds the entry collections from them.
			List<SurveyPage> surveyPages = survey._pageRepository.findAll(survey._id, survey._definitionId, survey);
			survey.setSurveyPageCollection(surveyPages);

			SurveySectionEntryPropertyRepository entryPropertyRepository;
			entryPropertyRepository = new SurveySectionEntryPropertyRepository();
			List<SurveyFormula> formulaCollection = entryPropertyRepository
					.findAllSurveyDefinitionFormulaCollection(survey._definitionId);

			survey._formulaCollection.clear();
			// Orders formulas so that one defined before another comes earlier. Pairs where
			// neither is defined before the other compare equal and, since Collections.sort is
			// stable, keep their loaded order.
			Collections.sort(formulaCollection, new Comparator<SurveyFormula>()
			{
				@Override
				public int compare(SurveyFormula lhs, SurveyFormula rhs)
				{
					if (lhs.isDefinedBefore(rhs))
					{
						return -1;
					}

					if (rhs.isDefinedBefore(lhs))
					{
						return 1;
					}

					return 0;
				}
			});
			survey._formulaCollection.addAll(formulaCollection);

			EntityState state = survey.getState();
			boolean isNew = state == EntityState.New;

			// A new survey gets its first workflow status here, before the isDoneSurvey check
			// below reads the marker.
			if (isNew)
			{
				survey.initializeStatus();
			}

			// Done surveys keep their stored answers: synchronization sources, default answers and
			// value formula processing are all skipped. Non-value formulas are still registered
			// below.
			if (!survey.isDoneSurvey())
			{
				survey.collectSynchrionizationSources();
				survey.loadLastSurveyEntries();
				survey.setupDefaultAnswers();
				survey._synchronizationSources.clear();

				// Binds the sorted value formulas to the entries after defaults are in place.
				SurveyFormulaService.processFormulaCollection(survey, survey._entryCollection, formulaCollection);
			}

			// Visibility, enabled, required and color formulas are registered and applied for
			// every page, done or not.
			survey.initializeOtherFormulas();

			// Reached only when every step above has succeeded.
			survey._isInitialized = true;
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void setupDefinition() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_9, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_9);
			setupDefinition_aroundBody19$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_9);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_9);
		}
	}

	// Body of updateIsEffective(), invoked through the aspect advice.
	private static final void updateIsEffective_aroundBody20(Survey survey, JoinPoint point)
	{
		try
		{
			// Without a definition or an effectiveness formula the stored flag is left unchanged.
			if ((survey._surveyDefinition == null) || (survey._surveyDefinition.getEffectivenessTransformedFormula() == null))
			{
				return;
			}

			FormulaService formulaService = FormulaService.getInstance();
			boolean isEffective = formulaService.executeFormula(survey, survey._surveyDefinition
				.getEffectivenessTransformedFormula());

			// The flag is stored as 1 or 0 without property notification or modified().
			survey.setIsEffective(isEffective ? 1 : 0);
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void updateIsEffective() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_10, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_10);
			updateIsEffective_aroundBody21$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_10);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_10);
		}
	}

	private static final void updatePrintsCount_aroundBody22(Survey survey, JoinPoint point)
	{
	}

	/**
	 * Only the aspect hooks and the operation manager can act here, since the local body reached
	 * when the manager declines has no statements.
	 */
	@Override
	public void updatePrintsCount() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_11, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_11);
			updatePrintsCount_aroundBody23$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_11);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_11);
		}
	}

	// Body of updateUserSurveyTimeLog(), invoked through the aspect advice.
	private static final void updateUserSurveyTimeLog_aroundBody24(Survey survey, JoinPoint point)
	{
		try
		{
			// Surveys without a time log (done surveys, or no creator) skip the whole update.
			if (survey._userSurveyTimeLog == null)
			{
				return;
			}

			// The end time is the current time without milliseconds. The activity time is computed
			// from the log and written into it.
			survey._userSurveyTimeLog.setEndDate(DateCalculator.getCurrentTimeWithoutMilliseconds());

			Integer surveyReadingTime = survey._userSurveyTimeLog.calculateActivityTime();
			survey._userSurveyTimeLog.setActivityTime(surveyReadingTime);

			Integer communicationStepId = survey._userSurveyTimeLog.getCommunicationStepId();

			// A missing step id is filled from the current step, but only when the log belongs to
			// a communication.
			if ((communicationStepId == null) && (survey._userSurveyTimeLog.getCommunicationId() != null)
				&& (survey._currentStep != null))
			{
				survey._userSurveyTimeLog.setCommunicationStepId(survey._currentStep.getCommunicationStepId());
			}

			survey._userSurveyTimeLog.persist();

			// The same activity time is also added to the survey's running total.
			survey.updateTotalTimeSpent(surveyReadingTime);
		}
		catch (Throwable throwable)
		{
			throw rethrow$(throwable);
		}
	}

	public void updateUserSurveyTimeLog() throws Exception
	{
		JoinPoint thisJoinPoint = Factory.makeJP(ajc$tjp_12, this, this);

		try
		{
			TouchEntityElementAspect.aspectOf().ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(thisJoinPoint, ajc$tjp_12);
			updateUserSurveyTimeLog_aroundBody25$advice(this, thisJoinPoint, TouchEntityElementAspect.aspectOf(), null, thisJoinPoint, ajc$tjp_12);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf().ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(thisJoinPoint, ajc$tjp_12);
		}
	}

	/**
	 * Recalculates everything that depends on the given formulas, breadth-first. Each formula
	 * either reports dependent elements grouped by expression type, or, as a value formula,
	 * targets the entries matching its entry definition and line element. Each (type, element)
	 * pair is recalculated, and a change that affects other elements queues that element's
	 * formulas. Changes are counted per pair to catch loops. The result lists every pair that
	 * changed at least once, in no fixed order.
	 */
	@NonNull
	public List<Pair<ExpressionType, ISurveyElement>> updateValues(
		@NonNull List<SurveyFormula> formulasToRecalculateCollection, @Nullable ISurveyElement modifiedElement)
		throws Exception
	{
		LinkedList<Pair<ExpressionType, List<? extends ISurveyElement>>> elementsToRecalculate;
		elementsToRecalculate = new LinkedList<Pair<ExpressionType, List<? extends ISurveyElement>>>();
		Map<Pair<ExpressionType, ISurveyElement>, Integer> calculatedElements;
		calculatedElements = new HashMap<Pair<ExpressionType, ISurveyElement>, Integer>();
		LinkedList<SurveyFormula> recalculateFormulaList;
		recalculateFormulaList = new LinkedList<SurveyFormula>(formulasToRecalculateCollection);

		// The outer queue grows while it is being processed, so it ends only when no more changes
		// queue new formulas.
		while (recalculateFormulaList.peekFirst() != null)
		{
			SurveyFormula surveyFormula = recalculateFormulaList.pollFirst();

			// Formulas that cannot be calculated for this survey are skipped without affecting
			// anything else.
			if (!surveyFormula.canCalculateFormula(this))
			{
				continue;
			}

			Map<ExpressionType, List<ISurveyElement>> dependentElements;
			// Non-value formulas return their dependent elements by expression type; when they
			// return null, the formula is treated as a value formula.
			dependentElements = this._otherFormulasCollection.getDependentElementsForFormula(surveyFormula);

			if (dependentElements != null)
			{
				for (Map.Entry<ExpressionType, List<ISurveyElement>> tmpEntry : dependentElements.entrySet())
				{
					Pair<ExpressionType, List<? extends ISurveyElement>> element;
					element = new Pair<ExpressionType, List<? extends ISurveyElement>>(tmpEntry.getKey(),
						tmpEntry.getValue());
					elementsToRecalculate.add(element);
				}
			}
			else
			{
				Integer tmpElementDefinitionId = surveyFormula.getSurveySectionEntryDefinitionId();
				Integer tmpLineElementId = surveyFormula.getLineEntityElementId();

				List<SurveySectionEntry> tmpSurveySectionEntries;
				// Entries are found by entry definition id and line element id. If none match, the
				// formula has no targets.
				tmpSurveySectionEntries = this._entryCollection.get(tmpElementDefinitionId, tmpLineElementId);

				if (tmpSurveySectionEntries != null)
				{
					Pair<ExpressionType, List<? extends ISurveyElement>> element;
					element = new Pair<ExpressionType, List<? extends ISurveyElement>>(ExpressionType.Value,
						tmpSurveySectionEntries);
					elementsToRecalculate.add(element);
				}
			}

			// The inner queue is fully drained for each formula before the next formula is taken.
			while (elementsToRecalculate.peekFirst() != null)
			{
				Pair<ExpressionType, List<? extends ISurveyElement>> element;
				element = elementsToRecalculate.pollFirst();

				ExpressionType recalculationType = element.first;

				for (ISurveyElement tmpElement : element.second)
				{
					Pair<ExpressionType, ISurveyElement> elementKey = new Pair<ExpressionType, ISurveyElement>(
						recalculationType, tmpElement);
					// Number of changes already recorded for this pair, 0 when it has none.
					Integer occurences = calculatedElements.get(elementKey);

					if (occurences == null)
					{
						occurences = 0;
					}

					// Two conditions abort the whole run. The first is when the element the user
					// modified would be recalculated by a type that affects others. The second is
					// when a pair has already changed three times: counts go 1, 2, 3 on successive
					// changes, and the fourth attempt sees 3 > 2.
					if (((modifiedElement != null) && (modifiedElement == tmpElement) && recalculationType
						.affectsOtherElements()) || (occurences > 2))
					{
						// All queues and counts are dropped before reporting, so nothing continues
						// after the loop error.
						recalculateFormulaList.clear();
						elementsToRecalculate.clear();
						calculatedElements.clear();

						this.handleLoopError(elementKey, surveyFormula);

						// On a loop the result is empty, even if earlier changes were already
						// applied. handleLoopError may throw before this return.
						return new ArrayList<Pair<ExpressionType, ISurveyElement>>();
					}

					boolean change = false;

					// Value casts the element to SurveySectionEntry, so any other
					// element type there throws ClassCastException.
					switch (recalculationType)
					{
					case Value:
					{
						// Value recalculation evaluates the formula for this entry's key against
						// the whole entry collection. setEntryValue reports whether the stored
						// value actually changed.
						SurveySectionEntry tmpEntry = (SurveySectionEntry) tmpElement;
						ExpressionOperand tmpExpressionOperand = surveyFormula.evaluateExpression(this,
							this._entryCollection, SurveyElementKey.getKey(tmpEntry));

						change = this.setEntryValue(tmpEntry, tmpExpressionOperand);

						// Counts Value evaluations, whether or not they changed the entry.
						this._count++;
					}
					break;
					case Visibility:
						change = tmpElement.recalculateVisibility();
						break;
					case Enabled:
						change = tmpElement.recalculateEnabled();
						break;
					case Required:
						change = tmpElement.recalculateRequired();
						break;
					case TextColor:
					{
						// Colors are frozen once the survey is done, so these two branches report
						// no change for done surveys.
						if (this.isDoneSurvey())
						{
							change = false;
						}
						else
						{
							change = tmpElement.recalculateTextColor();
						}
					}
					break;
					case BackgroundColor:
					{
						if (this.isDoneSurvey())
						{
							change = false;
						}
						else
						{
							change = tmpElement.recalculateBackgroundColor();
						}
					}
					break;
					default:
						break;
					}

					// Only actual changes count toward the loop limit and the result, so
					// recalculations that leave a value unchanged never trigger a loop error.
					if (change)
					{
						occurences++;

						calculatedElements.put(elementKey, occurences);

						// Only types that affect other elements pass the change on, by queueing
						// the formulas that depend on this element.
						if (recalculationType.affectsOtherElements())
						{
							List<SurveyFormula> formulas;
							formulas = tmpElement.getFormulas();

							if (formulas != null)
							{
								for (SurveyFormula tmpFormula : formulas)
								{
									// Prevents duplicates in the waiting queue. A formula that
									// already ran can still be queued again, which is why the
									// per-pair counts are needed to stop cycles.
									if (!recalculateFormulaList.contains(tmpFormula))
									{
										recalculateFormulaList.add(tmpFormula);
									}
								}
							}
						}
					}
				}
			}
		}

		// Keys of the count map, that is, every pair that changed at least once in this run.
		return new ArrayList<Pair<ExpressionType, ISurveyElement>>(calculatedElements.keySet());
	}

    //region Fields



    //endregion

    @NonNull
    public List<Pair<ExpressionType, ISurveyElement>> updateValuesForSurveyElement(@NonNull ISurveyElement changedSurveyElement) throws Exception
    {
        // Passing the changed element as modifiedElement lets updateValues treat any formula that
        // would recalculate it again through a type that affects others as a loop.
        List<SurveyFormula> formulaCollection = changedSurveyElement.getFormulas();
        return updateValues(formulaCollection, changedSurveyElement);
    }

    @NonNull
    private String buildLoopErrorDetailsForElement(@NonNull ISurveyElement element)
    {
        StringBuilder resultBuilder = new StringBuilder();
        // Gives one line per level: entry details include page, section and entry names; section
        // details include page and section; page details include only the page. Any other element
        // type gives an empty string.
        if (element instanceof SurveySectionEntry)
        {
            SurveySectionEntry entry = (SurveySectionEntry) element;

            SurveySection surveySection = entry.getSurveySection();
            SurveyPage surveyPage = surveySection.getSurveyPage();

            String message = buildLoopErrorDetailsForSurveyPage(surveyPage);
            resultBuilder.append('\n');
            resultBuilder.append("Strona: ");
            resultBuilder.append(message);

            message = buildLoopErrorDetailsForSurveySection(surveySection);
            resultBuilder.append('\n');
            resultBuilder.append("Sekcja\\Wiersz: ");
            resultBuilder.append(message);

            message = buildLoopErrorDetailsForSurveyEntry(entry);
            resultBuilder.append('\n');
            resultBuilder.append("Pytanie: ");
            resultBuilder.append(message);
        }
        else if (element instanceof SurveySection)
        {
            SurveySection surveySection = (SurveySection) element;

            SurveyPage surveyPage = surveySection.getSurveyPage();

            String message = buildLoopErrorDetailsForSurveyPage(surveyPage);
            resultBuilder.append('\n');
            resultBuilder.append("Strona: ");
            resultBuilder.append(message);

            message = buildLoopErrorDetailsForSurveySection(surveySection);
            resultBuilder.append('\n');
            resultBuilder.append("Sekcja: ");
            resultBuilder.append(message);
        }
        else if (element instanceof SurveyPage)
        {
            SurveyPage page = (SurveyPage) element;

            String message = buildLoopErrorDetailsForSurveyPage(page);
            resultBuilder.append('\n');
            resultBuilder.append("Strona: ");
            resultBuilder.append(message);
        }

        return resultBuilder.toString();
    }

    @NonNull
    private String buildLoopErrorDetailsForSurveyEntry(@NonNull SurveySectionEntry entry)
    {
        // The entry is named by its definition and the page by its page definition, while the
        // section uses its own name.
        SurveySectionEntryDefinition entryDefinition = entry.getSurveySectionEntryDefinition();

        return entryDefinition.getName();
    }

    @NonNull
    private String buildLoopErrorDetailsForSurveyPage(@NonNull SurveyPage page)
    {
        SurveyPageDefinition surveyPageDefinition = page.getSurveyPageDefinition();

        return surveyPageDefinition.getName();
    }

    @NonNull
    private String buildLoopErrorDetailsForSurveySection(@NonNull SurveySection section)
    {
        return section.getName();
    }

    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        // Attribute data for this survey is read through the survey repository.
        return getSurveyRepository();
    }

    private boolean canSynchronize(SurveySection section)
            throws Exception
    {
        SurveySectionDefinitionRepository surveySectionDefinitionRepository = getSurveySectionDefinitionRepository();
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
        // The line's object synchronization element id is resolved to a product type and a
        // category entity before the section definition repository decides whether objects may be
        // synchronized.
        Integer synchronizationFeatureEntityElementId = section.getLineDefinition().getObjectSynchronizationFeatureEntityElementId();
        Integer consumerPromotionObjectCategoryProductTypeId = consumerPromotionObjectRepository.getProductTypeId(synchronizationFeatureEntityElementId);
        Integer consumerPromotionObjectCategoryEntityId = consumerPromotionObjectRepository.getCategoryEntityId(synchronizationFeatureEntityElementId);
        return surveySectionDefinitionRepository.canSynchronizeObjects(section.getLineDefinition(), consumerPromotionObjectCategoryProductTypeId, consumerPromotionObjectCategoryEntityId);
    }

    @Override
    protected RefreshElement getRefreshElement()
    {
        // The returned element describes the survey itself, keyed "Id". As a side effect two more
        // elements go straight to RefreshManager: a TaskActivity element keyed "CommunicationId"
        // and an Entity element keyed "EntityId". Both carry the survey id and a change type
        // derived from the entity state.
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<>();

        element.setEntityId(SurveyEntityId);
        element.setEntityKey(_id);
        element.setEntityKeyMapping("Id");
        changes.put("Id", _id);
        element.setChanges(changes);

        appendSecondRefreshElement();

        appendEntityRefreshElement();

        return element;
    }

    private void appendEntityRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<>();

        // Uses the neon core EntityType, not the domain EntityType imported at the top of the
        // file.
        element.setEntityId(neon.core.entity.EntityType.Entity.getValue());
        element.setEntityKey(_id);
        element.setEntityKeyMapping("EntityId");
        changes.put("EntityId", _id);
        element.setChanges(changes);

        RefreshElement.ChangeType changeType = entityStateToChangeType();

        element.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(element);
    }

    private void appendSecondRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<>();

        // The key value stored under "CommunicationId" is the survey _id, not _communicationId.
        element.setEntityId(EntityType.TaskActivity.getValue());
        element.setEntityKey(_id);
        element.setEntityKeyMapping("CommunicationId");
        changes.put("CommunicationId", _id);
        element.setChanges(changes);

        RefreshElement.ChangeType changeType = entityStateToChangeType();

        element.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(element);
    }

    private boolean checkTypeForObjectSynchronizationFeatureEntityId(Integer objectSynchronizationFeatureEntityId, Integer objectSynchronizationFeatureEntityElementId, ConsumerPromotionType consumerPromotionType) throws Exception
    {
        boolean existsConsumerPromotionObjectCategory;
        // Checks that the feature exists for the linked promotion's type: object categories
        // through the type-category repository, activity categories through the activity category
        // repository, role types through the promotion type itself. Any other entity type gives
        // false.
        EntityType entityType = EntityType.getType(objectSynchronizationFeatureEntityId);
        switch (entityType)
        {
            case ConsumerPromotionObjectCategory:
            {
                ConsumerPromotionTypeObjectCategoryRepository consumerPromotionTypeObjectCategoryRepository = getConsumerPromotionTypeObjectCategoryRepository();
                existsConsumerPromotionObjectCategory = consumerPromotionTypeObjectCategoryRepository
                        .existsConsumerPromotionObjectCategory(consumerPromotionType.getConsumerPromotionTypeId(),
                                objectSynchronizationFeatureEntityElementId);
            }
            break;
            case ConsumerPromotionActivityCategory:
            {
                ConsumerPromotionActivityCategoryRepository consumerPromotionActivityCategoryRepository = getConsumerPromotionActivityCategoryRepository();
                existsConsumerPromotionObjectCategory = consumerPromotionActivityCategoryRepository.existsConsumerPromotionActivityCategory(consumerPromotionType.getConsumerPromotionTypeId(), objectSynchronizationFeatureEntityElementId);
            }
            break;
            case ConsumerPromotionRoleType:
            {
                existsConsumerPromotionObjectCategory = consumerPromotionType.existsConsumerPromotionRoleType(objectSynchronizationFeatureEntityElementId);
            }
            break;
            default:
                existsConsumerPromotionObjectCategory = false;
        }

        return existsConsumerPromotionObjectCategory;
    }

    private void clearSynchronizedObjectsStructures()
    {
        // Empties both object synchronization maps so each completion starts from scratch.
        _outSynchronizationObjects.clear();
        _synchronizationObjectSourceMap.clear();
    }

    private void collectOtherFormula(SurveyFormula formula, ISurveyElement element, ExpressionType formulaType) throws Exception
    {
        // A null formula registers nothing.
        if (formula != null)
        {
            formula.initialize();
            SurveyFormulaService.bindFormula(this, formula);
            _otherFormulasCollection.addDependant(formula, element, formulaType);

            // Dependencies are computed only the first time a visibility formula is registered.
            // Empty results are not stored, so a formula without dependencies is looked up again
            // on each registration.
            if (formulaType.equals(ExpressionType.Visibility))
            {
                List<ISurveyElement> elements = _visibilityFormulas.get(formula);

                if (elements == null)
                {
                    elements = SurveyFormulaService.getDependenciesForFormula(formula, this);
                    if (!elements.isEmpty())
                    {
                        _visibilityFormulas.put(formula, elements);
                    }

                }
            }
        }
    }

    private void collectOtherFormulas(ISurveyElement element) throws Exception
    {
        if (element != null)
        {
            SurveyFormula formula;
            Integer ruleSetId;
            formula = element.getEnabledTransformedFormula();
            // For each of the five formula kinds, the formula is registered and then applied at
            // once, so the element's initial state matches it. Enabled, required and visibility
            // are also applied when only a rule set id is configured.
            ruleSetId = element.getEnabledRuleSetId();

            collectOtherFormula(formula, element, ExpressionType.Enabled);
            if (formula != null || ruleSetId != null)
            {
                element.recalculateEnabled();
            }

            formula = element.getRequiredTransformedFormula();
            ruleSetId = element.getRequiredRuleSetId();

            collectOtherFormula(formula, element, ExpressionType.Required);
            if (formula != null || ruleSetId != null)
            {
                element.recalculateRequired();
            }

            formula = element.getVisibleTransformedFormula();
            ruleSetId = element.getVisibleRuleSetId();

            collectOtherFormula(formula, element, ExpressionType.Visibility);
            if (formula != null || ruleSetId != null)
            {
                element.recalculateVisibility();
            }

            formula = element.getTextColorTransformedFormula();
            collectOtherFormula(formula, element, ExpressionType.TextColor);
            // Colors are applied only when a color formula exists and the survey is not done.
            if (formula != null && !isDoneSurvey())
            {
                element.recalculateTextColor();
            }

            formula = element.getBackgroundColorTransformedFormula();
            collectOtherFormula(formula, element, ExpressionType.BackgroundColor);
            if (formula != null && !isDoneSurvey())
            {
                element.recalculateBackgroundColor();
            }
        }
    }

    private void collectOtherFormulasFromPage(SurveyPage page) throws Exception
    {
        // The page's own formulas come before those of its sections.
        collectOtherFormulas(page);

        List<SurveySection> sections = page.getSurveySection();

        for (SurveySection section : sections)
        {
            collectOtherFormulasFromSection(section);
        }
    }

    private void collectOtherFormulasFromSection(SurveySection section) throws Exception
    {
        collectOtherFormulas(section);
        SurveySectionLineDefinition lineDefinition = section.getLineDefinition();
        // The line definition, each entry and each entry definition are elements too, and may
        // carry their own formulas.
        collectOtherFormulas(lineDefinition);
        List<SurveySectionEntry> entriesCollection = section.getSurveySectionEntry();

        for (SurveySectionEntry entry : entriesCollection)
        {
            collectOtherFormulas(entry);
            SurveySectionEntryDefinition surveySectionEntryDefinition = entry.getSurveySectionEntryDefinition();

            collectOtherFormulas(surveySectionEntryDefinition);
        }
    }

    private void collectSynchrionizationSources() throws Exception
    {
        _synchronizationSources.clear();

        // For a promotion-linked survey, the promotion is loaded and its client party role becomes
        // the survey's client, which also marks the survey modified.
        if (_linkedEntityId != null)
        {
            if (_linkedEntityId == EntityType.ConsumerPromotion.getValue())
            {
                if (_linkedConsumerPromotion == null)
                {
                    _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
                }

                if (_linkedConsumerPromotion != null)
                {
                    setClientPartyRoleId(_linkedConsumerPromotion.getClientPartyRoleId());
                }
            }
        }


        for (SurveyPage item : _surveyPageCollection)
        {
            collectSynchrionizationSourcesForPage(item);
        }

        // Values are loaded only when at least one source was registered. The promotion id is
        // passed only for promotion-linked surveys.
        if (!_synchronizationSources.isEmpty())
        {
            SurveyRepository surveyRepository = getSurveyRepository();
            Integer integer = _linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() ? _linkedEntityElementId : null;
            surveyRepository.loadValuesFromSynchronizationSources(_synchronizationSources, integer, this);
        }
    }

    private void collectSynchrionizationSources(List<SurveySection> sections) throws Exception
    {
        _synchronizationSources.clear();

        // Unlike the whole-survey variant, this one loads the linked promotion but leaves the
        // client party role unchanged.
        if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() && _linkedConsumerPromotion == null)
        {
            _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
        }

        collectSynchrionizationSourcesForSections(sections);

        if (!_synchronizationSources.isEmpty())
        {
            SurveyRepository surveyRepository = getSurveyRepository();
            Integer integer = _linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() ? _linkedEntityElementId : null;
            surveyRepository.loadValuesFromSynchronizationSources(_synchronizationSources, integer, this);
        }
    }

    private void collectSynchrionizationSourcesForPage(SurveyPage page) throws Exception
    {
        List<SurveySection> sections = page.getSurveySection();
        collectSynchrionizationSourcesForSections(sections);
    }

    private void collectSynchrionizationSourcesForSection(SurveySection section) throws Exception
    {
        // Registers, for each entry that reads from outside (ToSurvey or InBothDirections), the
        // source it reads from under its feature key. The repository later fills the values.
        for (SurveySectionEntry surveySectionEntry : section.getSurveySectionEntry())
        {
            SurveySectionEntrySynchronizationDirection synchDirection =
                    surveySectionEntry.getSurveySectionEntrySynchronizationDirection();

            if (synchDirection != null)
            {
                SurveySectionEntrySynchronizationSource synchronizationSource
                        = surveySectionEntry.getSurveySectionEntrySynchronizationSource();
                // The source kind decides the key. KPI and standard values use the product scope
                // type with the entry's synchronization element id. The last distribution fact
                // uses the distribution history fact definition. All others use the entry's own
                // feature entity and element ids.
                boolean isKPIValue = synchronizationSource != null
                        && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.KPIValue);

                boolean isLastDistributionHistoryFactValue = synchronizationSource != null
                        && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.LastDistributionHistoryFact);

                boolean isStandardValue = synchronizationSource != null
                        && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.StandardValue);



                Integer featureEntityId;
                Integer featureEntityElementId;
                if(isKPIValue || isStandardValue)
                {
                    featureEntityId = EntityType.ProductScopeType.getValue();
                    featureEntityElementId = surveySectionEntry.getSynchronizationEntityElementId();
                } else if(isLastDistributionHistoryFactValue)
                {
                    featureEntityId = EntityType.DistributionHistoryFactDefinition.getValue();
                    featureEntityElementId = surveySectionEntry.getSynchronizationEntityElementId();
                } else {
                    featureEntityId = surveySectionEntry.getSynchronizationFeatureEntityId();
                    featureEntityElementId = surveySectionEntry.getSynchronizationFeatureEntityElementId();
                }
                // Entries without a complete key cannot be synchronized and are skipped.
                if (featureEntityId == null || featureEntityElementId == null)
                {
                    continue;
                }

                // A null row count means the single-row rule in getSource's
                // ConsumerPromotionFeature branch is not applied.
                SurveySynchronizationSource source
                        = getSource(section, surveySectionEntry, null);

                if (source != null)
                {
                    java.util.Map<SurveySynchronizationSource, Object> list;
                    Pair<Integer, Integer> key = Pair.create(featureEntityId, featureEntityElementId);
                    // Only ToSurvey and InBothDirections register a source.
                    // Every other direction leaves _synchronizationSources unchanged for this
                    // entry.
                    switch (synchDirection)
                    {
                        case ToSurvey:
                        case InBothDirections:

                            // The inner map is created as soon as the direction qualifies, even if
                            // the source turns out to lack ids below.
                            list = _synchronizationSources.get(key);
                            if (list == null)
                            {
                                list = new HashMap<SurveySynchronizationSource, Object>();
                                _synchronizationSources.put(key, list);
                            }

                            // Sources without both ids are not registered, and duplicates are
                            // registered once with a null value for the repository to fill.
                            if (source.getEntityId() != null && source.getEntityElementId() != null)
                            {
                                if (!list.containsKey(source))
                                {
                                    list.put(source, null);

                                }

                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private void collectSynchrionizationSourcesForSections(List<SurveySection> sections) throws Exception
    {
        // A null section list registers nothing.
        if (sections != null)
        {
            for (SurveySection item : sections)
            {
                collectSynchrionizationSourcesForSection(item);
            }

        }
    }

    private void executeGeolocalization() throws Exception
    {
        // GPS support is created only when the survey has a communication whose target address has
        // a geo id and whose content definition is possible.
        if (_communicationId != null)
        {
            Communication communication = Communication.find(_communicationId);
            if (communication != null && communication.getToAddressId() != null)
            {

                PartyAddressRepository partyAddressRepository = new PartyAddressRepository();
                Integer addressGeoId = partyAddressRepository.findAddressGeoId(communication.getToAddressId());
                if (addressGeoId != null && communication.isPossibleContentDefinition())
                {
                    PartyRole clientContext = getClientPartyRole();
                    GpsSupportManager gpsSupportManager = GpsSupportManager.getInstance(clientContext);

                    Date currentDate = new Date();
                    Integer entityElementId = _surveyDefinition != null ? Integer.valueOf(_surveyDefinition.getId()) : null;
                    // GPS support is requested for now, with the client, the address geo id and
                    // the survey definition as the triggering object, at the survey-creation
                    // execution point.
                    _gpsSupport = gpsSupportManager.getGpsSupport(currentDate, _clientPartyRoleId, addressGeoId, EntityType.SurveyDefinition.getValue(), entityElementId, this, GeolocationExecutionPoint.CreateSurvey);

                    /** Powiązanie GpsSupport z ankietą */
                    _gpsSupport.setEntityId(SurveyEntityId);
                    _gpsSupport.setEntityElementId(_id);
                }
            }
        }
    }

    private Date findCreateDate() throws Exception
    {
        // App parameter 21 is read for the client. Only the value -2910 selects the
        // communication's initiate date, and only when a communication id exists; everything else
        // falls back to the system create date.
        IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(21), null, _clientPartyRoleId);
        String value = paramValue.getValue();
        Date result;
        boolean isCommunicationDate = value != null && Integer.parseInt(value) == -2910;
        if (isCommunicationDate && _communicationId != null)
        {
            CommunicationRepository communicationRepository = getCommunicationRepository();
            result = communicationRepository.getCommunicationInitiateDate(_communicationId);
        }
        else
        {
            result = _systemCreateDate;
        }
        return result;
    }

    //</editor-fold>


    //<editor-fold desc="Private methods">
    private ConsumerPromotionActivityCategoryRepository getConsumerPromotionActivityCategoryRepository() throws Exception
    {
        return (ConsumerPromotionActivityCategoryRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ConsumerPromotionActivityCategory.getValue());
    }

    private ConsumerPromotionTypeObjectCategoryRepository getConsumerPromotionTypeObjectCategoryRepository() throws Exception
    {
        // Created from RepositoryFactory on first use and kept.
        if (_consumerPromotionTypeObjectCategoryRepository == null)
        {
            _consumerPromotionTypeObjectCategoryRepository =
                    (ConsumerPromotionTypeObjectCategoryRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());
        }
        return _consumerPromotionTypeObjectCategoryRepository;
    }

    private List<SurveySectionEntry> getEntryCollectionFromSection(List<SurveySection> sections)
    {
        // Entries of all given sections in section order.
        List<SurveySectionEntry> result = new ArrayList<>();
        for (SurveySection section : sections)
        {
            List<SurveySectionEntry> entries = section.getSurveySectionEntry();
            result.addAll(entries);
        }

        return result;
    }

    private SurveySynchronizationSource getSource(SurveySection section, SurveySectionEntry item, Integer rowCount)
            throws Exception
    {
        // Works out where an entry's synchronized value comes from, as an entity and element pair,
        // from the entry's synchronization source kind, the section's entity and element, the line
        // definition, the client and the linked promotion. It returns null when the kind is
        // missing or its conditions are not met.
        Integer entityId = section.getEntityId();
        Integer entityElementId = section.getEntityElementId();
        SurveySectionLineDefinition surveySectionLineDefinition = section.getLineDefinition();
        Integer clientPartyRoleId = getClientPartyRoleId();
        SurveySynchronizationSource source = null;
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
        ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();

        SurveySectionEntrySynchronizationSource synchronizationSource =
                item.getSurveySectionEntrySynchronizationSource();

        if (synchronizationSource != null)
        {
            Integer synchronizationEntityElementId = item.getSynchronizationEntityElementId();
            switch (synchronizationSource)
            {
                // Attribute entries read from the attribute entry behind this section entry.
                case AttributeEntryValue:
                    source = new SurveySynchronizationSource(EntityType.AttributeEntry.getValue(),
                            item.getSurveySectionEntityElementId());
                    break;

                // Party role features need a client. Without one there is no source.
                case SurveyedPartyRoleFeature:
                    if (clientPartyRoleId != null)
                    {
                        source = new SurveySynchronizationSource(EntityType.PartyRole.getValue(), clientPartyRoleId);
                    }
                    break;

                case ProductFeature:
                    // Product features apply only to sections about a product, catalog entry or
                    // inventory entry, and use that section element.
                    if (entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue() ||
                                    entityId == EntityType.InventoryEntry.getValue()))
                    {
                        source = new SurveySynchronizationSource(entityId, entityElementId);
                    }
                    break;

                case ConsumerPromotionFeature:
                    // In a dynamic section a promotion row uses itself. Any other row uses the
                    // linked promotion, but only when rowCount is null or at most 1; for example,
                    // rowCount 3 gives no source.
                    if(section.isDynamic())
                    {
                        if (entityId != null && entityId == EntityType.ConsumerPromotion.getValue())
                        {
                            source = new SurveySynchronizationSource(entityId, entityElementId);
                        }
                        else
                        {
                            if(_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue())
                            {
                                if(rowCount == null || rowCount <=1)
                                {
                                    source = new SurveySynchronizationSource(_linkedEntityId, _linkedEntityElementId);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Static sections use the linked promotion whenever the survey is linked
                        // to one.
                        if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue())
                        {
                            source = new SurveySynchronizationSource(_linkedEntityId, _linkedEntityElementId);
                        }
                    }
                    break;

                case ProductOfConsumerPromotionRealizationFeature:
                    // The promotion object is found from the linked promotion, the object category
                    // and the section's product, catalog entry or attribute entry. The category
                    // comes from the line's object synchronization feature when that is an object
                    // category, else from the line's element id.
                    if (_linkedEntityId != null &&
                            _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                            entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue() ||
                                    entityId == EntityType.AttributeEntry.getValue()))
                    {
                        Integer consumerPromotionObjectCategoryId;
                        if (surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() != null
                                && surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() ==
                                EntityType.ConsumerPromotionObjectCategory.getValue())
                        {
                            consumerPromotionObjectCategoryId =
                                    surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();
                        }
                        else
                        {
                            consumerPromotionObjectCategoryId = surveySectionLineDefinition.getEntityElementId();
                        }

                        Integer consumerPromotionObjectId = consumerPromotionObjectRepository
                                .getConsumerPromotionObjectId(EntityType.ConsumerPromotion.getValue(),
                                        _linkedEntityElementId, consumerPromotionObjectCategoryId,
                                        entityId, entityElementId);
                        if (consumerPromotionObjectId != null)
                        {
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionObject.getValue(),
                                    consumerPromotionObjectId);
                        }
                    }
                    break;

                case ConsumerPromotionActivityFeature:
                    // Activity sections use the activity if it exists. Activity-type sections look
                    // for an activity in the object buffer; that buffer is filled only by
                    // synchronizeObjectsOutsideSurvey, so they find a source only after object
                    // synchronization has run.
                    if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue())
                    {
                        if (entityId == EntityType.ConsumerPromotionActivity.getValue())
                        {
                            if (consumerPromotionActivityRepository.existsConsumerPromotionActivity(entityElementId))
                            {
                                source = new SurveySynchronizationSource(entityId, entityElementId);
                            }
                        }
                        else if (entityId == EntityType.ConsumerPromotionActivityType.getValue())
                        {
                            Map<Integer, SurveySynchronizationObjectCollection> surveySynchronizationObjectCollectionMap =
                                    _outSynchronizationObjects
                                            .get(SurveyObjectSynchronizationTarget.ConsumerPromotionActivity.getType());
                            if (surveySynchronizationObjectCollectionMap != null)
                            {
                                Integer consumerPromotionActivityCategoryId =
                                        surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();

                                SurveySynchronizationObjectCollection surveySynchronizationObjectCollection
                                        = surveySynchronizationObjectCollectionMap.get(consumerPromotionActivityCategoryId);
                                if (surveySynchronizationObjectCollection != null)
                                {
                                    Map<Integer, List<SurveySynchronizationObject>> activityTypeMap =
                                            surveySynchronizationObjectCollection.getObjectsToAdd(
                                                    EntityType.ConsumerPromotionActivityType.getValue());

                                    if(activityTypeMap != null && !activityTypeMap.isEmpty())
                                    {
                                        List<SurveySynchronizationObject> surveySynchronizationObjects
                                                = activityTypeMap.get(section.getEntityElementId());

                                        if(surveySynchronizationObjects != null)
                                        {
                                            for (SurveySynchronizationObject surveySynchronizationObject : surveySynchronizationObjects)
                                            {
                                                // The first buffered object belonging to this very
                                                // section supplies the activity id.
                                                if(surveySynchronizationObject.getSurveySection().equals(section))
                                                {
                                                    source = new SurveySynchronizationSource(
                                                            EntityType.ConsumerPromotionActivity.getValue(),
                                                            surveySynchronizationObject.getObjectId());

                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;

                case PartyRoleInMatrixFeature:
                    // Matrix rows about a party role use that party role.
                    if (entityId != null && entityId == EntityType.PartyRole.getValue())
                    {
                        source = new SurveySynchronizationSource(entityId, entityElementId);
                    }
                    break;

                // Target and KPI features use an Unknown entity with the configured element id and
                // a stereotype. The two party-role variants further down add the client and need
                // one.
                case TargetFeature:
                    source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                            TargetStereotype.Target.getValue(), null);
                    break;

                case TargetKPIFeature:
                    source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                            TargetStereotype.KPI.getValue(), null);
                    break;

                case PartyRoleTargetValue:
                    if (clientPartyRoleId != null)
                    {
                        source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                                TargetStereotype.Target.getValue(), clientPartyRoleId);
                    }
                    break;

                case PartyRoleKPIValue:
                    if (clientPartyRoleId != null)
                    {
                        source = new SurveySynchronizationSource(EntityType.Unknown.getValue(), synchronizationEntityElementId,
                                TargetStereotype.KPI.getValue(), clientPartyRoleId);
                    }
                    break;

                case ConsumerPromotionDefinitionFeature:
                    // In a dynamic section, a promotion row uses the definition of the row's
                    // promotion and any other row uses the linked promotion's definition. In a
                    // static section the linked promotion must be loaded and not local.
                    if(section.isDynamic())
                    {
                        if (entityId != null && entityId == EntityType.ConsumerPromotion.getValue())
                        {
                            ConsumerPromotion consumerPromotion = ConsumerPromotion.find(entityElementId);
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionDefinition.getValue(),
                                    consumerPromotion.getConsumerPromotionDefinitionId());
                        }
                        else
                        {
                            if(_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue())
                            {
                                source = new SurveySynchronizationSource(EntityType.ConsumerPromotionDefinition.getValue(),
                                        _linkedConsumerPromotion.getConsumerPromotionDefinitionId());
                            }
                        }
                    }
                    else
                    {
                        if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                                _linkedConsumerPromotion != null && !_linkedConsumerPromotion.isLocalPromotion())
                        {
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionDefinition.getValue(),
                                    _linkedConsumerPromotion.getConsumerPromotionDefinitionId());
                        }
                    }
                    break;

                case ProductInConsumerPromotionDefinitionFeature:
                    // Like the realization variant, but the promotion object is searched under the
                    // linked promotion's definition, and only for products or catalog entries of a
                    // non-local promotion.
                    if (_linkedEntityId != null &&
                            _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                            entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue()) &&
                            _linkedConsumerPromotion != null &&
                            !_linkedConsumerPromotion.isLocalPromotion())
                    {
                        Integer consumerPromotionObjectCategoryId;
                        if (surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() != null
                                && surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() ==
                                EntityType.ConsumerPromotionObjectCategory.getValue())
                        {
                            consumerPromotionObjectCategoryId =
                                    surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();
                        }
                        else
                        {
                            consumerPromotionObjectCategoryId = surveySectionLineDefinition.getEntityElementId();
                        }

                        Integer consumerPromotionObjectId = consumerPromotionObjectRepository
                                .getConsumerPromotionObjectId(EntityType.ConsumerPromotionDefinition.getValue(),
                                        _linkedConsumerPromotion.getConsumerPromotionDefinitionId(),
                                        consumerPromotionObjectCategoryId, entityId, entityElementId);
                        if (consumerPromotionObjectId != null)
                        {
                            source = new SurveySynchronizationSource(
                                    EntityType.ConsumerPromotionObject.getValue(), consumerPromotionObjectId);
                        }
                    }
                    break;
                case ConsumerPromotionActivityDefinitionFeature :
                    // An activity row of a non-local linked promotion resolves to that activity's
                    // definition.
                    if ( _linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() &&
                            entityId != null && entityId == EntityType.ConsumerPromotionActivity.getValue() &&
                            _linkedConsumerPromotion != null && !_linkedConsumerPromotion.isLocalPromotion()
                            && entityElementId != null)
                    {
                        ConsumerPromotionActivity consumerPromotionActivity  =  ConsumerPromotionActivity.find(entityElementId);
                        source = new SurveySynchronizationSource(
                                EntityType.ConsumerPromotionActivityDefinition.getValue(),
                                consumerPromotionActivity.getConsumerPromotionActivityDefinitionId());
                    }
                    break;
                case ProductScopeFeature:
                    // Applies to product, catalog entry and attribute-entry sections. The scope
                    // type comes from the entry, or from the page map when the entry has none.
                    if (entityId != null &&
                            (entityId == EntityType.Product.getValue() ||
                                    entityId == EntityType.ProductCatalogEntry.getValue() ||
                                    entityId == EntityType.AttributeEntry.getValue()))
                    {
                        if(_productScopeRepository == null)
                        {
                            _productScopeRepository = new ProductScopeRepository(null);
                        }
                        Date createDate = getCreateDate();
                        Integer productScopeTypeId = null;

                        if(synchronizationEntityElementId == null)
                        {
                            productScopeTypeId = _pagesAndScopesIds.get(section.getSurveyPageDefinitionId());
                        }
                        else
                        {
                            productScopeTypeId = synchronizationEntityElementId;
                        }

                        Integer partyRoleId = getClientPartyRoleId();
                        SparseIntArray productsAndScopeObjects =
                                _productsAndScopeObjects.get(productScopeTypeId);
                        // The product-to-scope-object map is loaded once per scope type, for the
                        // client and the survey create date.
                        if(productsAndScopeObjects == null)
                        {
                            productsAndScopeObjects = _productScopeRepository
                                    .getProductScopeObjectMap(partyRoleId, productScopeTypeId, createDate, this);
                            _productsAndScopeObjects.put(productScopeTypeId, productsAndScopeObjects);
                        }

                        Integer productScopeObjectId = null;
                        // Attribute-entry sections take the scope object from the section's source
                        // element; other sections look their product up in the map.
                        if(entityId == EntityType.AttributeEntry.getValue())
                        {
                            if(item.getSurveySection() != null)
                            {
                                productScopeObjectId = item.getSurveySection().getSourceEntityElementId();
                            }
                        }
                        else
                        {
                            if(productsAndScopeObjects.indexOfKey(entityElementId) >= 0)
                            {
                                productScopeObjectId = productsAndScopeObjects.get(entityElementId);
                            }
                        }

                        if(productScopeObjectId != null)
                        {
                            source = new SurveySynchronizationSource(
                                    EntityType.ProductScopeObject.getValue(), productScopeObjectId);
                        }
                    }
                    break;

                case ProductStateFeature:
                    // Inventory rows qualify only when their serial-number flag is set.
                    // SparseBooleanArray.get returns false for ids it does not hold.
                    if(entityId != null && entityId == EntityType.InventoryEntry.getValue())
                    {
                        if(_inventoryEntryRepository == null)
                        {
                            _inventoryEntryRepository =
                                    (InventoryEntryRepository)RepositoryFactory.getInstance()
                                            .getEntityRepository(
                                                    EntityType.InventoryEntry.getValue());
                            _inventoryEntryIdAndSerialNumberFlagArray =
                                    _inventoryEntryRepository.getSerialNumberList(entityElementId);
                        }

                        if(_inventoryEntryIdAndSerialNumberFlagArray.get(entityElementId))
                        {
                            source = new SurveySynchronizationSource(entityId, entityElementId);
                        }
                    }
                    break;
                case FactFeature:
                    // Fact rows use their additional fact instance.
                    if(entityId != null && entityId == EntityType.AdditionalFactInstance.getValue())
                    {
                        source = new SurveySynchronizationSource(entityId, entityElementId);
                    }
                    break;
                // These sources share one rule. With no synchronization feature, the section's
                // own product, catalog entry or party role is used.
                case Availability:
                case KPIValue:
                case StandardValue:
                    // Without a synchronization feature the section's own product or party role is used.
                    if(item.getSynchronizationFeatureEntityId() == null)
                    {
                        if(entityId != null &&
                                (entityId == EntityType.Product.getValue() ||
                                        entityId == EntityType.ProductCatalogEntry.getValue() ||
                                        entityId == EntityType.PartyRole.getValue()))
                        {
                            source = new SurveySynchronizationSource(entityId, entityElementId);
                        }
                    }
                    else
                    {
                        source = new SurveySynchronizationSource(item.getSynchronizationFeatureEntityId(),
                                item.getSynchronizationFeatureEntityElementId());
                    }
                    break;

                case ConsumerPromotionRoleOfConsumerPromotionRealizationFeature:
                    // A party role row of a promotion-linked survey resolves to the promotion role
                    // of that party under the role type. The role type comes from the line's
                    // object synchronization feature when that is a role type, else from the
                    // line's element id.
                    if (_linkedEntityId != null &&
                            _linkedEntityId == EntityType.ConsumerPromotion.getValue() && entityId != null
                            && entityId == EntityType.PartyRole.getValue())
                    {
                        Integer consumerPromotionRoleTypeId;
                        if (surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() != null
                                && surveySectionLineDefinition.getObjectSynchronizationFeatureEntityId() ==
                                EntityType.ConsumerPromotionRoleType.getValue())
                        {
                            consumerPromotionRoleTypeId =
                                    surveySectionLineDefinition.getObjectSynchronizationFeatureEntityElementId();
                        }
                        else
                        {
                            consumerPromotionRoleTypeId = surveySectionLineDefinition.getEntityElementId();
                        }

                        ConsumerPromotionRoleRepository consumerPromotionRoleRepository
                                = getConsumerPromotionRoleRepository();

                        Integer consumerPromotionRoleId =consumerPromotionRoleRepository
                                .getConsumerPromotionRoleId(EntityType.ConsumerPromotion.getValue(),
                                        _linkedEntityElementId, consumerPromotionRoleTypeId, entityElementId);

                        if (consumerPromotionRoleId != null)
                        {
                            source = new SurveySynchronizationSource(EntityType.ConsumerPromotionRole.getValue(),
                                    consumerPromotionRoleId);
                        }
                    }
                    break;
                // Uses the product instance of the entry's section.
                case ProductInstanceFeature:
                    source = new SurveySynchronizationSource(EntityType.ProductInstance.getValue(),
                            item.getSurveySection().getProductInstanceId());
                    break;

                case LastDistributionHistoryFact:
                    // Product rows use the product id directly. Catalog entry rows resolve the
                    // product through the line definition's element id.
                    if (entityId == EntityType.Product.getValue() ||
                        entityId == EntityType.ProductCatalogEntry.getValue())
                    {
                        Integer productId = null;
                        if (entityId == EntityType.Product.getValue())
                        {
                            productId = entityElementId;
                        }
                        else if (entityId == EntityType.ProductCatalogEntry.getValue())
                        {
                            ProductCatalogEntry productCatalogEntry = ProductCatalogEntry
                                    .find_2(surveySectionLineDefinition.getEntityElementId());
                            productId = productCatalogEntry.getProductId();
                        }

                        if(productId != null)
                        {
                            source = new SurveySynchronizationSource(EntityType.DistributionHistoryFactDefinition.getValue(),
                                    productId);
                        }
                    }
                    break;
            }
        }

        // null when the source kind is missing or no branch matched.
        return source;
    }

    private SurveySectionDefinitionRepository getSurveySectionDefinitionRepository() throws Exception
    {
        // Created on first use and kept.
        if (_surveySectionDefinitionRepository == null)
        {
            _surveySectionDefinitionRepository = new SurveySectionDefinitionRepository();
        }
        return _surveySectionDefinitionRepository;
    }

    //</editor-fold>

    private void handleLoopError(Pair<ExpressionType, ISurveyElement> elementPair, SurveyFormula formula) throws Exception {
        // Builds the message as the generic text, a blank line, the loop label with the expression
        // type and ExpressionId, then the element's page, section and entry lines.
        StringBuilder messageBuilder = new StringBuilder(LoopErrorMessage);

        messageBuilder.append('\n');
        messageBuilder.append('\n');

        ExpressionType expressionType = elementPair.first;

        ISurveyElement element = elementPair.second;

        messageBuilder.append(LoopWhileCalculatingFormulaForMessage);
        messageBuilder.append(' ');
        messageBuilder.append(expressionType.getDisplayName());
        messageBuilder.append(" (ExpressionId=");
        messageBuilder.append(formula.getExpressionId());
        messageBuilder.append(')');

        messageBuilder.append(this.buildLoopErrorDetailsForElement(element));

        String message = messageBuilder.toString();

        // Delivery has three outcomes: a listener receives the message; without one, debug or
        // super-user mode throws LibraryException; otherwise the loop is only recorded for a
        // listener set later.
        if (_loopDetected != null)
        {
            _loopDetected.error(message);
        }
        else if (Debug.isDebug() ||
                UserPreferences.getInstance().getSynchronizationServerSuperUser())
        {
            throw new LibraryException(message);
        }
        else
        {
            _invokeLoopDetected = true;
        }
    }

    private boolean hasAnyAddressesToShow() throws Exception {
        // The address service is created on first need; it decides whether any address has to be
        // collected.
        if (_addressService == null) {
            _addressService = new AddressCollectionService(this);
        }

        return _addressService.hasAnyAddressesToCollect();
    }

    private boolean hasAnySignaturesToShow() throws Exception {
        if (_signatureService == null) {
            _signatureService = new SignatureService(this);
        }

        // Signature collections are loaded before asking the service whether any signatures exist.
        if (_signatureCollections == null) {
            _signatureCollections = _signatureService.getSignaturesCollections();
        }

        return _signatureService.hasAnySignatures(_signatureCollections);
    }

    private void initializeCreatorIdentifier() throws Exception
    {
        // The creator is the logged-in user's id from the application context.
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        setCreatorPartyRoleId(userId);
    }

    private void initializeNewSurvey() throws Exception
    {
        SurveyRepository surveyRepository = this.getSurveyRepository();

        // Takes the next free survey id from the repository.
        int surveyId = surveyRepository.getNextSurveyId();

        this.setId(surveyId);
    }

    private void initializeOtherFormulas() throws Exception {
        // Walks every page; each page's sections and entries follow.
        List<SurveyPage> pages = this.getSurveyPageCollection();

        for (SurveyPage page : pages) {
            this.collectOtherFormulasFromPage(page);
        }
    }

    private void initializeStatus() throws Exception
    {
        StatusWorkflowRepository repository = new StatusWorkflowRepository();

        int statusWorkflowDefinitionId = _surveyDefinition.getStatusWorkflowDefinitionId();

        // First status of the definition's workflow carrying the New and Default markers. Needs
        // the definition loaded.
        int statusId =  repository.getFirstStatusId(this, statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());

        this.setStatusId(statusId);
    }

    private void initializeSystemCreateDate() throws Exception
    {
        Date currentDate = new Date();

        this.setSystemCreateDate(currentDate);
    }

    private void initializeUserSurveyTimeLog() throws Exception {
        // Done surveys get no time log, so later time log updates skip them.
        if (!this.isDoneSurvey()) {
            _userSurveyTimeLog = new UserActivityTimeLog(Entity.getId(), _id, _creatorPartyRoleId, _communicationId);
        }
    }

    private boolean isEmailEnableParam() throws Exception
    {
        boolean result = false;

        // Enabled only when app parameter 139 has a value equal to 1. isPrintEnableParam applies
        // the same rule to parameter 94.
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(139); // sendAttachmentViaEmail

        if(parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if(value != null && value == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private boolean isPrintEnableParam() throws Exception
    {
        boolean result = false;

        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(94); // printParam

        if(parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if(value != null && value == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private boolean isWorkflowCorrect(Map<Integer, Integer> partyRoleVsWorkflow, SurveySectionEntry item, Integer featureEntityId, Integer featureEntityElementId, SurveySynchronizationSource source) throws Exception {
        boolean result = true;

        // Applies only to EntityField feature 372 with a party role source; every other case
        // passes.
        if (featureEntityId.equals(EntityType.EntityField.getValue()) &&
                (featureEntityElementId.equals(372)) &&
                source.getEntityId().equals(EntityType.PartyRole.getValue())) {
            if (partyRoleVsWorkflow == null) {
                partyRoleVsWorkflow = new HashMap<>();
            }

            Integer sourceWorkflowDefinitionId = null;
            Integer keyPartRole = source.getEntityElementId();

            // Workflow ids are cached per party role in the map passed in.
            if (!partyRoleVsWorkflow.containsKey(keyPartRole)) {
                PartyRole partyRole = PartyRole.find(keyPartRole);

                if (partyRole != null) {
                    sourceWorkflowDefinitionId = partyRole.getPartyRoleType().getStatusWorkflowDefinitionId();
                    partyRoleVsWorkflow.put(keyPartRole, sourceWorkflowDefinitionId);
                }
            } else {
                sourceWorkflowDefinitionId = partyRoleVsWorkflow.get(keyPartRole);
            }

            if (sourceWorkflowDefinitionId != null) {
                Integer entityId = item.getSurveySectionEntryDefinition().getEntityId();
                Integer valuesFromEntityElementId = item.getSurveySectionEntryDefinition().getValuesFromEntityElementId();

                // An Attribute entry whose values come from a workflow other than the party role
                // type's workflow fails the check, so its value is not written back.
                if (entityId.equals(EntityType.Attribute.getValue()) &&
                        (valuesFromEntityElementId != null) &&
                        !valuesFromEntityElementId.equals(sourceWorkflowDefinitionId)) {
                    result = false;
                }
            }
        }

        return result;
    }

    private void loadLastSurveyEntries() throws Exception {
        // Looks up the previous survey used for default values once. A null result means there are
        // no last entries.
        if (!_didLoadedLastSurveyEntries) {
            SurveyRepository surveyRepository = this.getSurveyRepository();

            Integer lastSurveyId = surveyRepository.getLastSurveyIdForDefaultValues(this);

            if (lastSurveyId != null) {
                _lastSurveyEntries = surveyRepository.loadLastSurveyEntries(lastSurveyId);
            } else {
                _lastSurveyEntries = null;
            }

            _didLoadedLastSurveyEntries = true;
        }
    }

    private void loadPenultimateSurveyEntries() throws Exception {
        if (!_didLoadedPenultimateSurveyEntries) {
            // Penultimate entries are loaded only for a survey that audits another one with
            // comparison enabled. The audited survey is loaded with SkipAfterCreation so its own
            // setup does not run.
            if ((_auditedSurveyId != null) && (isComparisonControlledSurveyWithPreviousSurvey())) {
                SurveyRepository surveyRepository = getSurveyRepository();
                EntityIdentity entityIdentity = new EntityIdentity("Id", _auditedSurveyId);
                entityIdentity.addValue("SkipAfterCreation", 1);

                Survey auditedSurvey = (Survey) EntityElementFinder.find(entityIdentity, Entity);

                Integer penultimateSurveyId = surveyRepository.getPenultimateSurveyIdForDefaultValues(auditedSurvey);

                if (penultimateSurveyId != null) {
                    _penultimateEntries = surveyRepository.loadLastSurveyEntries(penultimateSurveyId);
                } else {
                    _penultimateEntries = null;
                }
            }

            // Marked as loaded even when the condition above failed, so the check runs at most
            // once.
            _didLoadedPenultimateSurveyEntries = true;
        }
    }

    private void recalculateFormulasForEntries(List<ISurveyElement> entries, boolean elementsAdded) throws Exception {
        List<SurveyFormula> entriesFormulas = new ArrayList<>();

        for (ISurveyElement entry : entries) {
            List<SurveyFormula> formulas = entry.getFormulas();

            // When elements were removed, their value-changed listeners are cleared before
            // recalculation.
            if (!elementsAdded) {
                entry.cleanEntryValueChangedCollection();
            }

            for (SurveyFormula surveyFormula : formulas) {
                // Formulas shared by several elements are collected once, in first-seen order.
                if (!entriesFormulas.contains(surveyFormula)) {
                    entriesFormulas.add(surveyFormula);
                }
            }
        }

        // No element is treated as modified, so only the repeat limit can stop a loop here.
        this.updateValues(entriesFormulas, null);
    }

    private void setDefaultValueFromSynchronizationSource(SurveySection section, SurveySectionEntry item) throws Exception {
        Object defaultValueFromSource = null;
        // Only entries that read from outside take defaults from a synchronization source.
        if ((item.getSurveySectionEntrySynchronizationDirection() == SurveySectionEntrySynchronizationDirection.ToSurvey)
                || (item.getSurveySectionEntrySynchronizationDirection() == SurveySectionEntrySynchronizationDirection.InBothDirections)) {
            Integer featureEntityId;
            Integer featureEntityElementId;

            SurveySectionEntrySynchronizationSource synchronizationSource = item.getSurveySectionEntrySynchronizationSource();
            boolean isLastDistributionHistoryFact = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.LastDistributionHistoryFact));
            boolean isAvailability = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.Availability));
            boolean isKPIValue = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.KPIValue));
            boolean isStandardValue = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.StandardValue));

            // The key is derived as in collectSynchrionizationSourcesForSection, so the loaded
            // value is found under the same key and source.
            if (isKPIValue || isStandardValue) {
                featureEntityId = EntityType.ProductScopeType.getValue();
                featureEntityElementId = item.getSynchronizationEntityElementId();
            } else if (isLastDistributionHistoryFact) {
                featureEntityId = EntityType.DistributionHistoryFactDefinition.getValue();
                featureEntityElementId = item.getSynchronizationEntityElementId();
            } else {
                featureEntityId = item.getSynchronizationFeatureEntityId();
                featureEntityElementId = item.getSynchronizationFeatureEntityElementId();
            }

            if ((featureEntityId != null) && (featureEntityElementId != null)) {
                SurveySynchronizationSource source = this.getSource(section, item, null);

                if ((source != null) && (source.getEntityId() != null) && (source.getEntityElementId() != null)) {
                    Pair<Integer, Integer> key = Pair.create(featureEntityId, featureEntityElementId);

                    // The value loaded for this source, or null when the source was not loaded.
                    Map<SurveySynchronizationSource, Object> map = _synchronizationSources.get(key);

                    if (map != null) {
                        defaultValueFromSource = map.get(source);
                    }
                }
            } else if (isAvailability) {
                // Availability entries without a feature key read their value directly from the
                // repository.
                SurveyRepository surveyRepository = getSurveyRepository();
                defaultValueFromSource = surveyRepository.loadAvailabilityForSynchronizationSources(this, section, item);
            }

            // A null value leaves the entry's default untouched.
            if (defaultValueFromSource != null) {
                item.setDefaultValueFromSynchronizationSource(defaultValueFromSource);
            }
        }
    }

    private boolean setEntryValue(SurveySectionEntry entry, ExpressionOperand operand) throws Exception
    {
        boolean result;

        // A null operand clears the entry.
        if (operand == null) {
            result = entry.setValue(null, false);
        } else {
            Object value = operand.getValue();

            // An operand without a value restores the entry's configured default value with its
            // value type.
            if (value == null) {
                String value1 = entry.getDefaultValue();
                AttributeValueType type = entry.getValueType();

                result = entry.setValue(value1, type);
            } else {
                // A real result is stored and the entry is marked as calculated from a formula.
                // The returned flag tells updateValues whether the value changed.
                entry.setCalculateFromFormula(true);
                result = entry.setValue(value, false);
            }
        }
        return result;
    }

    private void setupConcernsEntityElementId() throws Exception {
        // Sets the concerns entity id from the execution level: additional facts, party roles, or
        // inventory entries and product instances. Other levels leave it unchanged.
        SurveyExecutionLevel executionLevel = _surveyDefinition.getSurveyExecutionLevel();

        if (executionLevel != null) {
            switch (executionLevel) {
                case AdditionalFacts:
                    _concernsEntityId = EntityType.AdditionalFactInstance.getValue();
                    break;
                case PartyInRelation:
                    _concernsEntityId = EntityType.PartyRole.getValue();
                    break;
                case ProductsOnInventory:
                    InventoryType inventoryType = InventoryType.find(_surveyDefinition.getSurveyExecutionLevelElementId());

                    // Inventories detailed to product instance make the survey concern a product
                    // instance; all others concern an inventory entry.
                    if ((inventoryType != null) && inventoryType.getDocumentDetailLevel().equals(DocumentDetailLevel.ProductInstance)) {
                        _concernsEntityId = EntityType.ProductInstance.getValue();
                    } else {
                        _concernsEntityId = EntityType.InventoryEntry.getValue();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setupConcernsEntityElementName() throws Exception {
        // Resolves the display name by execution level: the fact instance name, the party role
        // name, or product name and serial number from the matching repository.
        if (_concernsEntityElementId != null) {
            SurveyExecutionLevel executionLevel = _surveyDefinition.getSurveyExecutionLevel();

            if (executionLevel != null) {
                switch (executionLevel) {
                    case AdditionalFacts:
                        AdditionalFactInstance additionalFactInstance = AdditionalFactInstance.find(_concernsEntityElementId);

                        if (additionalFactInstance != null) {
                            _concernsEntityElementName = additionalFactInstance.getName();
                        }
                        break;
                    case PartyInRelation:
                        PartyRoleRepository partyRoleRepository = (PartyRoleRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.PartyRole.getValue());

                        _concernsEntityElementName = partyRoleRepository.getPartyRoleName(_concernsEntityElementId);
                        break;
                    case ProductsOnInventory:

                        if (_concernsEntityId.intValue() == EntityType.ProductInstance.getValue()) {
                            ProductInstanceRepository productInstanceRepository = (ProductInstanceRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductInstance.getValue());

                            _concernsEntityElementName = productInstanceRepository.getProductNameAndSerialNumberForEntry(_concernsEntityElementId);
                        } else {
                            InventoryEntryRepository inventoryEntryRepository = (InventoryEntryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());

                            _concernsEntityElementName = inventoryEntryRepository.getProductNameAndSerialNumberForEntry(_concernsEntityElementId);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setupDefaultAnswers() throws Exception {
        // A null section list makes each page process all of its sections.
        for (SurveyPage item : _surveyPageCollection) {
            this.setupDefaultAnswersForPage(item, null);
        }
    }

    private void setupDefaultAnswersForPage(SurveyPage item, List<SurveySection> sections) throws Exception {
        Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> entriesForSetionDefinition;
        // Picks the last survey's answers for this page, or none.
        if (_lastSurveyEntries != null) {
            entriesForSetionDefinition = _lastSurveyEntries.get(item.getSurveyPageDefinitionId());
        } else {
            entriesForSetionDefinition = null;
        }

        this.setupDefaultAnswersForPage(item, sections, entriesForSetionDefinition);
    }

    private void setupDefaultAnswersForPage(SurveyPage page, List<SurveySection> sections, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> entriesForSetionDefinition) throws Exception {
        List<SurveySection> sectionsToProcess;
        // sections == null means every section on the page.
        if (sections == null) {
            sectionsToProcess = page.getSurveySection();
        } else {
            sectionsToProcess = sections;
        }

        for (SurveySection item : sectionsToProcess) {
            Map<Integer, Pair<Integer, String>> answers = null;

            if (entriesForSetionDefinition != null) {
                Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>> entriesForSectionCollection = entriesForSetionDefinition.get(item.getSurveySectionDefinitionId());

                if (entriesForSectionCollection != null) {
                    // Missing ids are replaced by -1 to match the stored key. For example, a
                    // section without a line uses (entity, element, -1, -1).
                    Integer entityId = item.getEntityId();
                    if (entityId == null) {
                        entityId = -1;
                    }

                    Integer entityElementId = item.getEntityElementId();
                    if (entityElementId == null) {
                        entityElementId = -1;
                    }

                    Integer lineEntityId = item.getLineEntityId();
                    if (lineEntityId == null) {
                        lineEntityId = -1;
                    }

                    Integer lineEntityElementId = item.getLineEntityElementId();
                    if (lineEntityElementId == null) {
                        lineEntityElementId = -1;
                    }

                    SurveySectionSynchronizationKey key = new SurveySectionSynchronizationKey(entityId, entityElementId, lineEntityId, lineEntityElementId);

                    answers = entriesForSectionCollection.get(key);
                }
            }

            this.setupDefaultAnswersForSection(item, answers);
        }
    }

    private void setupDefaultAnswersForSection(SurveySection section, Map<Integer, Pair<Integer, String>> answers) throws Exception {
        for (SurveySectionEntry item : section.getSurveySectionEntry()) {
            // The synchronization default is applied first.
            setDefaultValueFromSynchronizationSource(section, item);

            // A last-survey answer is offered only when the entry still has no value.
            if ((item.getValue() == null) && (answers != null)) {
                Pair<Integer, String> lastValue = answers.get(item.getSurveySectionEntryDefinitionId());

                if (lastValue != null) {
                    item.setDefaultValue(lastValue);
                }
            }

            // Called for every entry, after the two sources above.
            item.setDefaultValue();
        }
    }

	private void synchronizeObjectsOutsideSurvey() throws Exception
	{
		// Runs on every completion. Only surveys linked to a consumer promotion synchronize
		// objects.
		clearSynchronizedObjectsStructures();
		if ((_linkedEntityId == null) || _linkedEntityId != EntityType.ConsumerPromotion.getValue())
		{
			return; // Only ConsumerPromotion linked entities are supported
		}

		if (_linkedConsumerPromotion == null)
		{
			_linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
		}

		for (SurveyPage surveyPage : _surveyPageCollection)
		{
			this.synchronizeObjectsOutsideSurveyForPage(surveyPage);
		}

		// Saves the buffered objects against the linked promotion only when there is something to
		// save.
		if (!_outSynchronizationObjects.isEmpty())
		{
			SurveyRepository surveyRepository = this.getSurveyRepository();
			surveyRepository.saveSynchronizedObjects(_linkedConsumerPromotion, _outSynchronizationObjects);
		}
	}

	private void synchronizeObjectsOutsideSurveyForPage(SurveyPage page) throws Exception
	{
		// Sections are processed together with their page's definition id.
		for (SurveySection surveySection : page.getSurveySection())
		{
			this.synchronizeObjectsOutsideSurveyForSection(surveySection, page.getSurveyPageDefinitionId());
		}
	}

	private void synchronizeObjectsOutsideSurveyForSection(SurveySection section, int surveyPageDefinitionId) throws Exception
	{
		// Sections without a line definition have nothing to synchronize.
		SurveySectionLineDefinition lineDefinition = section.getLineDefinition();

		if (lineDefinition == null)
		{
			return;
		}

		Integer synchronizationFeatureEntityId = lineDefinition.getObjectSynchronizationFeatureEntityId();
		Integer synchronizationFeatureEntityElementId = lineDefinition.getObjectSynchronizationFeatureEntityElementId();

		// A section takes part only when the survey is linked to a loaded promotion, its line has
		// a complete object synchronization feature, and its synchronization rule is valid.
		if ((_linkedEntityId == EntityType.ConsumerPromotion.getValue()) && (_linkedConsumerPromotion != null) && (synchronizationFeatureEntityId != null) && (synchronizationFeatureEntityElementId != null) && section.isObjectSynchronizationRuleValid())
		{
			ConsumerPromotionType consumerPromotionType = _linkedConsumerPromotion.getConsumerPromotionType();
			Integer synchronizationTargetId = lineDefinition.getSurveyObjectSynchronizationTargetId();

			//Jesli wybrano inny typ obiektu niz w specyfikacji

			if (!this.checkTypeForObjectSynchronizationFeatureEntityId(synchronizationFeatureEntityId, synchronizationFeatureEntityElementId, consumerPromotionType))
			{
				// The feature does not exist for this promotion's type, so nothing is buffered.
				return;
			}

			boolean addObject = true;

			String synchFormula = lineDefinition.getObjectSynchronizationTransformedFormula();
			// Without a synchronization formula every valid row is added. With one, the formula is
			// evaluated on the section's own entries, and only a Value or YesNo result decides;
			// any other outcome removes the row.
			if (synchFormula != null && !synchFormula.isEmpty())
			{
				SurveyFormula surveyFormula = SurveyFormula.create(synchFormula);
				surveyFormula.initialize();
				SurveyElementKey surveySectionKey = SurveyElementKey.getKey(section);
				EntryCollection entryCollection = new EntryCollection();
				entryCollection.put(section.getSurveySectionEntry());

				ExpressionOperand operand = surveyFormula.evaluateExpression(this, entryCollection, surveySectionKey);

				if ((operand != null) && ((operand.getValueType() == AttributeType.Value) || (operand.getValueType() == AttributeType.YesNo)))
				{
					addObject = operand.getResultAsBoolean();
				}
				else
				{
					addObject = false;
				}
			}

			// Finds or creates the buffer for this target and feature element.
			Map<Integer, SurveySynchronizationObjectCollection> synchronizationObjectCollectionMap = _outSynchronizationObjects.get(synchronizationTargetId);

			if (synchronizationObjectCollectionMap == null)
			{
				synchronizationObjectCollectionMap = new HashMap<Integer, SurveySynchronizationObjectCollection>();
				_outSynchronizationObjects.put(synchronizationTargetId, synchronizationObjectCollectionMap);
			}

			SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = synchronizationObjectCollectionMap.get(synchronizationFeatureEntityElementId);

			if (surveySynchronizationObjectCollection == null)
			{
				surveySynchronizationObjectCollection = new SurveySynchronizationObjectCollection();
				synchronizationObjectCollectionMap.put(synchronizationFeatureEntityElementId, surveySynchronizationObjectCollection);
			}

			// Finds or creates the per-target record of which page last contributed objects for
			// each feature.
			Map<Integer, Integer> featureForPageMap = _synchronizationObjectSourceMap.get(synchronizationTargetId);
			if (featureForPageMap == null)
			{
				featureForPageMap = new HashMap<Integer, Integer>();
				_synchronizationObjectSourceMap.put(synchronizationTargetId, featureForPageMap);
			}

			// Map.put returns the previous page for this feature. For example, if feature 7 was
			// filled from page 100 and page 200 now contributes, the target's buffer is emptied
			// and restarted, so only the later page's objects remain.
			Integer lastSurveyPageDefinitionId = featureForPageMap.put(synchronizationFeatureEntityElementId, surveyPageDefinitionId);

			if (lastSurveyPageDefinitionId != null && !lastSurveyPageDefinitionId.equals(surveyPageDefinitionId))
			{
				// Object are coming from different page so just remove whatever was added from other pages
				synchronizationObjectCollectionMap.clear();
				surveySynchronizationObjectCollection = new SurveySynchronizationObjectCollection();
				synchronizationObjectCollectionMap.put(synchronizationFeatureEntityElementId, surveySynchronizationObjectCollection);
			}

			// A row that passes the formula is added and a row that fails it is removed.
			if (addObject)
			{
				boolean targetValid = true;
				boolean addMany = false;

				// Object categories are also checked through canSynchronize. Activity categories
				// in line mode 18 add many objects per row.
				if (synchronizationFeatureEntityId == EntityType.ConsumerPromotionObjectCategory.getValue())
				{
					targetValid = this.canSynchronize(section);
				}
				else if (synchronizationFeatureEntityId == EntityType.ConsumerPromotionActivityCategory.getValue())
				{
					if (lineDefinition.getSurveySectionLineModeId() == 18)
					{
						addMany = true;
					}
					else
					{
						addMany = false;
					}
				}

				// Adds the section's entity and element as an object to synchronize.
				if (targetValid)
				{
					surveySynchronizationObjectCollection.addSurveySynchronizeObject(section.getEntityId(), section.getEntityElementId(), addMany, section);
				}
			}
			else
			{
				// Remove synchronization object for the section if any
				surveySynchronizationObjectCollection.removeSurveySynchronizeObject(section.getEntityId(), section.getEntityElementId(), section);
			}
		}
	}

	/**
	 * Przeksztalca wartosci w sekcjach ankiety do mapy
	 * @throws Exception
	 */

	private void synchronizeOutsideSurvey() throws Exception
	{
		// Objects must be synchronized before values, because getSource resolves activity-type
		// sections from the object buffer.
		this.synchronizeObjectsOutsideSurvey();
		this.synchronizeValuesOutsideSurvey();
	}

	private void synchronizeValuesOutsideSurvey() throws Exception
	{
		// Starts every completion with an empty value buffer and loads the linked promotion if
		// needed.
		_outSynchronizationDirections.clear();

		if ((_linkedEntityId != null) && (_linkedEntityId == EntityType.ConsumerPromotion.getValue()) && (_linkedConsumerPromotion == null))
		{
			_linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
		}

		for (SurveyPage item : _surveyPageCollection)
		{
			this.synchronizeValuesOutsideSurveyForPage(item);
		}

		// Saves through the repository only when some value was buffered.
		if (!_outSynchronizationDirections.isEmpty())
		{
			SurveyRepository surveyRepository = this.getSurveyRepository();
			surveyRepository.saveSynchronizedValues(_outSynchronizationDirections);
		}
	}

	private void synchronizeValuesOutsideSurveyForPage(SurveyPage page) throws Exception
	{
		// The page's section count is used as the row count that getSource checks for single-row
		// promotion features.
		int rowCount;

		if (page.getSurveySection() == null)
		{
			rowCount = 0;
		}
		else
		{
			rowCount = page.getSurveySection().size();
		}

		for (SurveySection item : page.getSurveySection())
		{
			this.synchronizeValuesOutsideSurveyForSection(item, rowCount);
		}
	}

	private void synchronizeValuesOutsideSurveyForSection(SurveySection section, int rowCount) throws Exception
	{
		// Workflow results for party roles, passed to isWorkflowCorrect for each entry of the
		// section.
		Map<Integer, Integer> partyRoleVsWorkflow = null;
		for (SurveySectionEntry item : section.getSurveySectionEntry())
		{
			SurveySectionEntrySynchronizationDirection synchDirection = item.getSurveySectionEntrySynchronizationDirection();

			if (synchDirection == null){ continue; }

			boolean isKPIValue = false;
			Integer featureEntityId;
			Integer featureEntityElementId;
			SurveySectionEntrySynchronizationSource synchronizationSource = item.getSurveySectionEntrySynchronizationSource();
			// Only KPI values get a special key here; every other source uses the entry's feature
			// ids.
			if (synchronizationSource != null && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.KPIValue))
			{
				isKPIValue = true;
			}

			if (isKPIValue)
			{
				featureEntityId = EntityType.ProductScopeType.getValue();
				featureEntityElementId = item.getSynchronizationEntityElementId();
			}
			else
			{
				featureEntityId = item.getSynchronizationFeatureEntityId();
				featureEntityElementId = item.getSynchronizationFeatureEntityElementId();
			}

			// Entries without a complete key or without a source are skipped.
			if (featureEntityId == null || featureEntityElementId == null) { continue; }

			SurveySynchronizationSource source = this.getSource(section, item, rowCount);
			if (source == null) { continue; }

			Pair<Integer, Integer> key = Pair.create(featureEntityId, featureEntityElementId);

			switch (synchDirection)
			{
				case ToSurvey:
				case InBothDirections:
					Map<Pair<Integer, Integer>, Object> list = _outSynchronizationDirections.get(source);

					// Values are buffered only for entries whose workflow matches, and only for
					// ToSurvey and InBothDirections.
					if (this.isWorkflowCorrect(partyRoleVsWorkflow, item, featureEntityId, featureEntityElementId, source))
					{
						if (list == null)
						{
							list = new HashMap<Pair<Integer, Integer>, Object>();
							_outSynchronizationDirections.put(source, list);
						}

						// The first entry per key for a source wins; later ones are ignored.
						if (!list.containsKey(key))
						{
							// The stored form depends on the kind: Attribute features and KPI
							// values store the entry itself, one-of-many stores the chosen element
							// id, many-of-many the element list, and anything else the plain
							// value.
							if ((featureEntityId == EntityType.Attribute.getValue()) || isKPIValue)
							{
								list.put(key, item);
							}
							else
							{
								if (item.getValueType().equals(AttributeValueType.OneOfMany))
								{
									list.put(key, item.getEntityElementId());
								}
								else if (item.getValueType().equals(AttributeValueType.ManyOfMany))
								{
									list.put(key, item.getEntityElementList());
								}
								else
								{
									list.put(key, item.getValue());
								}
							}
						}
					}
					break;
			}
		}
	}


	/**
	 * Metoda zwiekszajaca czas o czas odczytu
	 * @param surveyReadingTime Czas odczytu
	 */
	private void updateTotalTimeSpent(Integer surveyReadingTime)
	{
		// A null total counts as 0 before the activity time is added.
		if (_totalTimeSpent == null)
		{
			_totalTimeSpent = 0;
		}

		_totalTimeSpent = _totalTimeSpent + surveyReadingTime;
	}


	/**
	 * Klasa, ktora zawiera jednoznaczny klucz dla sekcji ankiety
	 *
	 */
	public static class SurveySectionSynchronizationKey
	{
		/**
		 * Key of a section in last-survey data: section entity and element plus line entity and
		 * element. Callers replace nulls with -1 before building a key.
		 */
		private final Integer entityId;
		private final Integer entityElementId;
		private final Integer lineEntityId;
		private final Integer lineEntityElementId;


		public SurveySectionSynchronizationKey(Integer entityId, Integer entityElementId, Integer lineEntityId, Integer lineEntityElementId)
		{
			this.entityId = entityId;
			this.entityElementId = entityElementId;
			this.lineEntityId = lineEntityId;
			this.lineEntityElementId = lineEntityElementId;
		}


		@Override
		public boolean equals(Object other)
		{
			if (other == null)
			{
				return false;
			}

			if (this == other)
			{
				return true;
			}

			if (!(other instanceof SurveySectionSynchronizationKey))
			{
				return false;
			}

			SurveySectionSynchronizationKey that = (SurveySectionSynchronizationKey) other;

			// All four ids must match, compared null-safely. hashCode below mixes the same four
			// fields, so equal keys hash alike.
			return Binding.objectsEqual(this.entityElementId, that.entityElementId) && Binding.objectsEqual(this.entityId, that.entityId) && Binding.objectsEqual(this.lineEntityElementId, that.lineEntityElementId) && Binding.objectsEqual(this.lineEntityId, that.lineEntityId);
		}


		@Override
		public int hashCode()
		{
			int result = (entityId != null ? entityId.hashCode() : 0);
			result = 31 * result + (entityElementId != null ? entityElementId.hashCode() : 0);
			result = 31 * result + (lineEntityId != null ? lineEntityId.hashCode() : 0);
			result = 31 * result + (lineEntityElementId != null ? lineEntityElementId.hashCode() : 0);

			return result;
		}
	}

	/**
	 * Throws the given throwable unchanged. T is erased at runtime, so checked exceptions leave
	 * methods that do not declare them, without being wrapped. The RuntimeException return type
	 * lets callers write "throw rethrow$(t)" so that the branch visibly ends there.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * These two accessors let the static bodies call the base class afterCreation and persist on a
	 * given survey.
	 */
	private void super$afterCreation() throws Exception
	{
		super.afterCreation();
	}

	private void super$persist() throws Exception
	{
		super.persist();
	}
}
