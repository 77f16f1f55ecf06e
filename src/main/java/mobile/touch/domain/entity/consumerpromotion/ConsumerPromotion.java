/*
 * Models a consumer promotion held for a client party role, with its header fields, definition and
 * type, status workflow, activities, objects, roles and the budgets it draws on. Public lifecycle
 * and loading methods such as persist or loadBudgetData build a join point and run the
 * TouchEntityElementAspect before advice. They then let EntityOperationManager take over the call
 * or else run a private static body, and run the after advice in finally. Budgets load as types,
 * header budgets, activity budgets, then object budgets, and the categorisation maps built there
 * feed the dimension matching behind budget fact values. Many flags and lookups are cached lazily
 * in nullable fields.
 */
package mobile.touch.domain.entity.consumerpromotion;

import android.util.SparseArray;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.IEntityElement;
import zallatia.common.validation.Behavior;
import zallatia.controls.Application;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusWorkflowDefinition;
import mobile.touch.domain.entity.task.ActionDefinitionSchedule;
import mobile.touch.domain.service.BudgetTypeService;
import mobile.touch.repository.status.StatusRepository;

import neon.core.component.CommandMultiplicationProvider;
import neon.core.entityoperation.EntityOperationManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import zallatia.common.entity.EntityIdentity;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;
import android.support.annotation.NonNull;
import zallatia.common.CSVUtil;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import java.util.Collections;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.budget.BudgetByTypeAndVerificationModeComparator;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetVerificationMode;
import mobile.touch.domain.entity.budget.UseBudgetByContractActivityConcerns;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.service.BudgetManager;
import android.graphics.Bitmap;
import zallatia.controls.imagereview.PhotoHistoryContextType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.repository.attribute.AttributeValueRepository;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDynamicField;
import neon.core.entity.PhotoHistoryContext;
import android.support.annotation.Nullable;
import zallatia.common.DateCalculator;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import java.util.Collection;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import zallatia.common.RefreshElement;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import zallatia.common.RefreshManager;
import zallatia.common.validation.BehaviorType;
import mobile.touch.domain.entity.algorithm.Algorithm;
import mobile.touch.domain.entity.algorithm.AlgorithmManager;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import zallatia.common.ApplicationContext;
import zallatia.common.RoundUtils;
import java.util.Calendar;
import java.util.Iterator;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.task.StatusMarkerRepository;

public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport, CommandMultiplicationProvider
{
    /* Fields. */

	public static final int STATUS_ID = 1320;
	/**
	 * STATUS_ID, COMMENTS and the private NAME, DESCRIPTION, PLANED_COST and COST are the entity
	 * field ids that modifyField switches on; any other id passed there is ignored.
	 */
	public static final int COMMENTS = 1323;
	
	private static final int NAME = 1321;
	private static final int DESCRIPTION = 1322;
	private static final int PLANED_COST = 1324;
	private static final int COST = 1325;
	
	/**
	 * Join point static parts, one per wrapped method, built once by ajc$preClinit during class
	 * initialisation. Each wrapper passes its own part to Factory.makeJP and to the before, around
	 * and after advice. The numeric suffix does not follow method order; tjp_4, for example,
	 * belongs to headerPersist.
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
	private static JoinPoint.EnclosingStaticPart ajc$tjp_3;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_4;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_5;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_6;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_7;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_8;
	private static JoinPoint.EnclosingStaticPart ajc$tjp_9;
	
    /* Id atrybutu definiującego główne zdjęcie (miniaturkę) promocji. */
	private static final Integer ATTRIBUTE_ID = 116;
	
	/**
	 * Value of application parameter 49 for the promotion type, read in setupPromotionDefinition;
	 * null when the parameter has no value. Date validation and getUIStartDateEnabled branch on
	 * -2957 and -2958.
	 */
	private Integer _datesControlParameterValue;
	
	/**
	 * Created on first use by getStatusRepository and then reused.
	 */
	private StatusRepository _statusRepository;
	
	/**
	 * Status id to its marker definitions for the current workflow. loadStatusMarkerMap fills it
	 * only while it is empty, so if no workflow can be found it stays empty and every
	 * getStatusMarker call tries to load it again. It is not cleared when the definition or type
	 * changes.
	 */
	private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
	/**
	 * Full list of budget types found by loadBudgetTypeData when the user must select a budget.
	 * reloadSelectedBudget narrows _budgetTypes to one entry, and this copy lets a later selection
	 * choose a different type.
	 */
	private List<BudgetType> _originalBudgetTypes;
	
	/**
	 * Activity id to the budgets loaded for that activity; only activities with at least one
	 * budget get an entry.
	 */
	private SparseArray<List<Budget>> _activitiesBudgets = new SparseArray<List<Budget>>();
	/**
	 * Distinct union of all activity budgets; null rather than empty until loadActivityBudget
	 * finds an activity with budgets.
	 */
	private List<Budget> _activityBudgets;
	/**
	 * Cache of application parameter 182, filled once by getAutoCalculateCostFromPositions.
	 */
	private Boolean _consumerPromotionAutoCalculateCostFromPositions;
	/**
	 * Budget type, then time dimension element id, to the activity ids whose budgets fall in that
	 * element; rebuilt by loadActivitiesBudget and read by isActivityDimensionMatched.
	 */
	private Map<BudgetType, Map<Integer, List<Integer>>> _activityCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
	/**
	 * Distinct union of the budgets of all objects in categories that are included in budgets.
	 */
	private List<Budget> _allBudgetsForObjects = new ArrayList<Budget>();
	/**
	 * Object id to the budget list loaded for that object.
	 */
	private SparseArray<List<Budget>> _budgetsForObjectByObject = new SparseArray<List<Budget>>();
  /** Docowa zmienna konttrolująca uruchamianie sprawdzenia czy Konsument przystąpił do grupy */
	private boolean _isScheduleValid = true;
	/**
	 * Budget type, then product dimension element id, to the product ids of objects. Only budget
	 * types whose product dimension uses ProductTypeCategory get entries, and
	 * isObjectDimensionMatched reads it.
	 */
	private Map<BudgetType, Map<Integer, List<Integer>>> _objectCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
	/**
	 * Copies of the dates given to the loading constructor or taken from a template, so later
	 * edits of the live dates leave them alone. The getters return new Date(0) while they are
	 * unset.
	 */
	private Date _initialDateEnd;
	private Date _initialDateStart;
	/**
	 * Snapshot of getBudgetsList taken the first time the selected budget use definition changes
	 * while the snapshot is still empty. getBudgetTypeIdList and getBudgetsListSize prefer it when
	 * the user must select a budget.
	 */
	private List<Budget> _originalBudgets = new ArrayList<Budget>(); 
	/**
	 * Lazy caches of the application parameter 162 checks; null means not yet read.
	 */
	private Boolean _showCost;
	private Boolean _showPlannedCost;
	
	/**
	 * Status given to the loading constructor; null for promotions created with the no-argument
	 * constructor. didStatusChanged, reloadStatusId and wasInStatusWithMarkerExecuted compare
	 * against it.
	 */
	private Integer _initialStatusId;
	/**
	 * Budget use definition chosen by the user; setSelectedBudgetUseDefinitionId accepts changes
	 * only while the promotion has id 0.
	 */
	private Integer _selectedBudgetUseDefinitionId;
	private Integer _selectedBudgetId;
	/**
	 * Edit mode flag; true for promotions built empty, and setIsEditMode treats null as on.
	 */
	private boolean _isEditMode;
	/**
	 * Budgets held when the loading constructor restored a user selection;
	 * canReloadPeriodSelectedBudget looks only at the lock of the first entry.
	 */
	private List<Budget> _lastSelectedBudgets;
	
	/**
	 * User messages, translated once in the static initializer; as static finals they keep the
	 * language that was active when the class was loaded.
	 */
	private static final String NAME_REQUIREMENT_ERROR;
	private static final String STATUS_REQUIREMENT_ERROR;
	private static final String SELECTED_BUDGET_USE_DEFINITION_ERROR;
	private static final String CLIENT_NOT_SET_ERROR;
	private static final String AVAILABILITY_CHECK_ERROR;
	private static final String MULTIPLICITY_ERROR;
	private static final String DATE_START_REQUIRED_ERROR;
	private static final String DATE_END_REQUIRED_ERROR;
	private static final String DURATION_ERROR;
	private static final String DATE_END_MAX_ERROR;
	private static final String DATE_END_MIN_ERROR;
	private static final String DATE_START_MAX_ERROR;
	private static final String DATE_START_MIN_ERROR;
	
	private boolean _shouldValidateObjectsOrActivities;
	
	private boolean _shouldValidateMandatoryCategoryObjects;
	/**
	 * True when there is no promotion definition. initializeNew sets it, the loading constructor
	 * clears it before setupPromotionDefinition recomputes it, and setConsumerPromotionDefinition
	 * recomputes it as well.
	 */
	private boolean _isLocal;
    /* Section of fields used for mapping an entity to UI. */
	private int _consumerPromotionId;
	/**
	 * Set at the end of both constructors. setTemplateConsumerPromotionId copies from the template
	 * at once only after this; before that, the copy is left to afterCreation.
	 */
	private boolean _entityCreated;
	private Integer _clientPartyRoleId;
	private Integer _creatorPartyRoleId;
	private Integer _consumerPromotionDefinitionId;
	private Integer _consumerPromotionTypeId;
	private Date _dateStart;
	private Date _dateEnd;
	private Integer _statusId;
	private String _name;
	private String _description;
	private String _comments;
	private BigDecimal _planedCost;
	private BigDecimal _cost;
	private Date _createDate;
	private Integer _communicationId;
	private Date _systemCreateDate;
	private Integer _parentCommunicationId;
	private BigDecimal _settledCost;
	/**
	 * Set by setDateStart and setDateEnd when the new value differs from the previous one, read by
	 * dateChanged, and cleared by clearFlags after each persist.
	 */
	private boolean _dateStartChanged;
	private boolean _dateEndChanged;
	
	/**
	 * Header budgets of the promotion itself, kept apart from activity and object budgets.
	 * loadBudgetTypeDataRelation sets it to null, so budget data must be reloaded after budget
	 * types.
	 */
	private List<Budget> _budgets;
	private ConsumerPromotionDefinition _consumerPromotionDefinition;
	/**
	 * Each behavior list holds one shared Behavior object created on first use. Its getter resets
	 * the value on every call, so lists handed out earlier see the new value too.
	 */
	private List<Behavior> _newBehavior;
	private List<Behavior> _readOnlyBehavior;
  /** Kolekcja rół Promocji konsumenckiej. Klucz w mapie to definicja roli a podmiotem jest podmiot, który planuje lub od którego się oczekuje Promocji konsumenckiej */
	private Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> _singleConsumerPromotionRoles;
	/**
	 * Cached by getConsumerPromotionType on first use and kept even if the type id changes later.
	 */
	private ConsumerPromotionType _consumerPromotionType;
	/**
	 * True when the end date was set to something other than the definition end date; DateEnd
	 * validation then may raise the minimum to today.
	 */
	private boolean _dateEndModified;
	/**
	 * Time of the last setStatusId call, stamped by updateChangeDate.
	 */
	private Date _statusChangeDate;
  /** Flaga mówiąca czy należy ponownie wczytać definicje budżetów */
	private boolean _needReloadAllBudgetTypes;
	
	private static final String RANGE_VALUE_ERROR_MESSAGE;
	
	/*
	това е мап с hashmap'ове с хеш ключ, id-то на consumerpromotionObjectCategoryid
	и стойностите от него - hash map с продуктови категории и списъци с ид-та
	*/
  /** Zawiera listy Id produktów ograniczających definicję obiektówy obowiązkowych (kategorii OBEJKTÓW które są wymagane w wymagnaiach obiektów AND-ujących). Klucz w mapie to : 1) Id KATEGORII OBEJKTÓW reprezentującej wymagania obiektów typu AND-OBJECT-REQUIREMENT, 2) Id KATALOGU PRODUKTÓW do którego produkt jest przypisany */
	private Map<Integer, Map<Integer, List<Integer>>> _restrictionProductIdList = new HashMap<Integer, Map<Integer, List<Integer>>>();
	/**
	 * Attribute ids that lockRestrictionAttributes makes read only; set from the definition in
	 * setupPromotionDefinition, or shared with a template.
	 */
	private List<Integer> _restrictionAttributeIds;
	/**
	 * Record whether the last attribute passed to reloadBudgetTypeWithAttributeForDimension
	 * belonged to the structure or the time dimension; cleared by clearFlags after persist.
	 */
	private boolean _budgetStructureDimensionAttributeChanged;
	private boolean _budgetTimeDimensionAttributeChanged;
	private List<Behavior> _requiredBehavior;
	private List<Behavior> _autoCalculateCostReadOnlyBehavior;
	private List<Behavior> _budgetVisibleBehavior;
	private List<Behavior> _contractCostVisibleBehavior;
	/**
	 * Set through DerivedDocumentSupport; its preview documents are offered for command
	 * multiplication.
	 */
	private DerivedDocumentCollection _derivedDocumentCollection;
	private BudgetTypeService _budgetTypeService;
	/**
	 * Cache of application parameter 225, written by getUseBudgetByContractActivityConcerns;
	 * canBeLoadBudget unboxes it only after that call has filled it.
	 */
	private Integer _useBudgetByContractActivityConcerns;
	/**
	 * When true, getCanBeEdited and getCanBeRemoved return 0, getUIShowUseAsTemplate returns 0,
	 * and the definition's realization is blocked.
	 */
	private boolean _blockActions;
	/**
	 * Schedule picked by isInAnyShedule during DateStart validation; DateEnd validation uses its
	 * bounds for promotions flagged _isNew.
	 */
	private ActionDefinitionSchedule _validSchedule;
	/**
	 * Single-behavior caches like the ones above; their getters show how each value is computed.
	 */
	private List<Behavior> _centralContractsDetailedHiddenBehavior;
	private List<Behavior> _centralContractsDetailedReadOnlyBehavior;
	private String _partyRoleShortName;
	/**
	 * Activities keyed by activity id; null until getActivities or loadActivities runs, and
	 * replaced by each load.
	 */
	private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
	/**
	 * Role caches built together by loadConsumerPromotionRoles: roles of Many definitions per
	 * definition, roles of Single definitions per definition, and the flat list of all of them.
	 */
	private Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> _multipleConsumerPromotionRoles;
	private List<ConsumerPromotionRole> _consumerPromotionRoles;
	/**
	 * Objects grouped by object category id, with the inner arrays holding the objects of each
	 * category. Null until loaded, and replaced by each load.
	 */
	private SparseArray<SparseArray<ConsumerPromotionObject>> _consumerPromotionObjects;
	private Integer _communicationTaskId;
	private CommunicationStep _currentCommunicationStep;
	private Communication _communication;
	private PartyRole _partyRole;
	private StatusWorkflowDefinition _statusWorkflowDefinition;
	private Integer _statusWorkflowDefinitionId;
	private String _statusName;
	private Integer _templateConsumerPromotionId;
	/**
	 * Promotion loaded by copyFromTemplate. While it is set the template is not loaded again, and
	 * both template options in the UI are hidden.
	 */
	private ConsumerPromotion _templateConsumerPromotion;
	/**
	 * Lazy caches of application parameters 258, 17 and 160; null means not yet read, and once set
	 * they are not recomputed.
	 */
	private Boolean _createConsumerPromotionFromTemplate;
	private Boolean _usesBudgets;
	private Boolean _userMustSelectBudget;
	/**
	 * Activity being edited. Its in-memory figures are added to budget values, while its stored
	 * counterpart is left out of the repository totals.
	 */
	private ConsumerPromotionActivity _currentEditedActivity;
  /** Flaga mówiąca czy encja jest nowa */
	private boolean _isNew;
  /** Flaga mówiąca czy encja została wczytana */
	private boolean _wasLoadedFromDatabase;
	
	/**
	 * Join point parts are built first; then each message is fetched from Dictionary by its key,
	 * with a built-in default text.
	 */
	static
	{
		ajc$preClinit();
		AVAILABILITY_CHECK_ERROR = Dictionary.getInstance().translate("89ad04c9-d47c-4724-aff3-1ffb03ece7bb", "Podany kontrakt nie jest dost\u0119pny.", ContextType.UserMessage);
		CLIENT_NOT_SET_ERROR = Dictionary.getInstance().translate("1ccd1211-65da-4a70-8a9b-584bace83146", "Nie wybrano klienta.", ContextType.UserMessage);
		DATE_END_MAX_ERROR = Dictionary.getInstance().translate("7de44593-f36a-4e9a-80d5-3f1f75773d3e", "Data zako\u0144czenia nie mo\u017ce by\u0107 wi\u0119ksza ni\u017c", ContextType.UserMessage);
		DATE_END_MIN_ERROR = Dictionary.getInstance().translate("61026e92-2f4d-48bd-8ac2-340dd1552191", "Data zako\u0144czenia nie mo\u017ce by\u0107 mniejsza ni\u017c", ContextType.UserMessage);
		DATE_END_REQUIRED_ERROR = Dictionary.getInstance().translate("de98020a-37b7-4890-b95a-9693baaede85", "Data zako\u0144czenia jest wymagana.", ContextType.UserMessage);
		DATE_START_MAX_ERROR = Dictionary.getInstance().translate("cda429a2-f160-41f9-99eb-ae493a665e0f", "Data rozpocz\u0119cia nie mo\u017ce by\u0107 wi\u0119ksza ni\u017c", ContextType.UserMessage);
		DATE_START_MIN_ERROR = Dictionary.getInstance().translate("4443b6d9-fb2c-49a6-91c8-c2ec6a80fa31", "Data rozpocz\u0119cia nie mo\u017ce by\u0107 mniejsza ni\u017c", ContextType.UserMessage);
		DATE_START_REQUIRED_ERROR = Dictionary.getInstance().translate("d92cf4c3-0bc1-43c6-ae0e-391ba0e22807", "Data rozpocz\u0119cia jest wymagana.", ContextType.UserMessage);
		DURATION_ERROR = Dictionary.getInstance().translate("7f45a5d7-f66f-4738-ac6d-2420e41b4017", "Okres trwania nie mo\u017ce by\u0107 kr\u00f3tszy ni\u017c", ContextType.UserMessage);
		MULTIPLICITY_ERROR = Dictionary.getInstance().translate("d36a76b6-c7eb-4b8d-9156-85e9c132d1c8", "Podany kontrakt nie mo\u017ce by\u0107 wykonany kolejny raz u klienta.", ContextType.UserMessage);
		NAME_REQUIREMENT_ERROR = Dictionary.getInstance().translate("890524b7-83fd-4194-b4b6-9c365442a4b3", "Musisz poda\u0107 nazw\u0119.", ContextType.UserMessage);
		RANGE_VALUE_ERROR_MESSAGE = Dictionary.getInstance().translate("27f58e97-fcec-4781-9813-96e7f9517de9", "Warto\u015b\u0107 musi si\u0119 zawiera\u0107 w przedziale", ContextType.UserMessage);
		SELECTED_BUDGET_USE_DEFINITION_ERROR = Dictionary.getInstance().translate("815d649a-a7e3-4daa-8593-9352723e083b", "Musisz wybra\u0107 bud\u017cet.", ContextType.UserMessage);
		STATUS_REQUIREMENT_ERROR = Dictionary.getInstance().translate("3f86ce14-8944-47ba-abb9-7e07cebfc133", "Musisz wybra\u0107 status.", ContextType.UserMessage);
	}
	
	/**
	 * Builds the join point static parts for the woven entity operations.
	 */
	private static void ajc$preClinit()
	{
		// Each part records a method-execution signature for one public void method of this class
		// that declares Exception; the aspect and EntityOperationManager read the method name from
		// it.
		Factory factory = new Factory("ConsumerPromotion.java", ConsumerPromotion.class);
		ajc$tjp_0 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterCreation", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 730);
		ajc$tjp_1 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "afterLoad", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 748);
		ajc$tjp_10 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadObjects", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2605);
		ajc$tjp_11 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadOtherBudgetData", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2613);
		ajc$tjp_12 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "lockBudgetAttributes", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2623);
		ajc$tjp_13 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "lockRestrictionAttributes", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2627);
		ajc$tjp_14 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "persist", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2664);
		ajc$tjp_15 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "reloadBudgetBeforePersist", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2672);
		ajc$tjp_16 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "reloadConsumerPromotionRoles", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2679);
		ajc$tjp_17 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "remove", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2703);
		ajc$tjp_18 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "tmpPersist", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2754);
		ajc$tjp_19 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "updateContractActivities", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2761);
		ajc$tjp_2 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "disableChoiceOfUserBudget", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 782);
		ajc$tjp_3 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "doActionAfterDateChanged", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 789);
		ajc$tjp_4 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "headerPersist", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2396);
		ajc$tjp_5 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadActivities", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2511);
		ajc$tjp_6 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadActivitiesBudget", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2516);
		ajc$tjp_7 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetData", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2535);
		ajc$tjp_8 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetTypeData", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2555);
		ajc$tjp_9 = factory.makeESJP("method-execution", factory.makeMethodSig("1", "loadBudgetsForObjects", "mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion", "", "", "java.lang.Exception", "void"), 2570);
	}

	/**
	 * Around advice for afterCreation. It resolves the shared EntityOperationManager, points it at
	 * the current application, and passes the target, the simple class name and the method name to
	 * around. A true result means the manager handled the call, and the body is skipped. Any
	 * throwable, checked or not, is rethrown unchanged through rethrow$.
	 */
	private static final void afterCreation_aroundBody1$advice(ConsumerPromotion ajc$this, JoinPoint ajc$thisJoinPoint, TouchEntityElementAspect touchEntityElementAspect, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try {
			EntityOperationManager _serviceForInjection = EntityOperationManager.getInstance();
			_serviceForInjection.setApplication(Application.getInstance().getApplication());
			String ajc$methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement ajc$target = (IEntityElement) thisJoinPoint.getTarget();
			String ajc$entityName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			// the entity operation manager may replace the method body
			if (!_serviceForInjection.around(ajc$target, ajc$entityName, ajc$methodName))
			{
				afterCreation_aroundBody0(ajc$this, ajc$thisJoinPoint);
			}
		} catch (Throwable th) {
			throw rethrow$(th);
		}
	}

	/**
	 * Same dispatch for afterLoad. When the manager handles it, _wasLoadedFromDatabase stays false
	 * and the superclass afterLoad is not run from here.
	 */
	private static final void afterLoad_aroundBody3$advice(ConsumerPromotion ajc$this, JoinPoint ajc$thisJoinPoint, TouchEntityElementAspect touchEntityElementAspect, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try {
			EntityOperationManager _serviceForInjection = EntityOperationManager.getInstance();
			_serviceForInjection.setApplication(Application.getInstance().getApplication());
			String ajc$methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement ajc$target = (IEntityElement) thisJoinPoint.getTarget();
			String ajc$entityName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			// the entity operation manager may replace the method body
			if (!_serviceForInjection.around(ajc$target, ajc$entityName, ajc$methodName))
			{
				afterLoad_aroundBody2(ajc$this, ajc$thisJoinPoint);
			}
		} catch (Throwable th) {
			throw rethrow$(th);
		}
	}

    
    // Each advice runs the original method body only when the entity operation manager has not handled the call.
    private static final void disableChoiceOfUserBudget_aroundBody5$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        // Dispatch for disableChoiceOfUserBudget; a handled call leaves the budget selector
        // behaviors unchanged.
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                disableChoiceOfUserBudget_aroundBody4(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    /**
     * Dispatch for doActionAfterDateChanged; when the manager takes the call, neither the contract
     * activity update nor the activity budget reload runs.
     */
    private static final void doActionAfterDateChanged_aroundBody7$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                doActionAfterDateChanged_aroundBody6(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    /**
     * Dispatch for headerPersist; when the manager takes the call, persistBody and its flag reset
     * are skipped.
     */
    private static final void headerPersist_aroundBody9$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                headerPersist_aroundBody8(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    /**
     * Dispatch for loadActivitiesBudget; a handled call leaves the activity budget maps as they
     * were.
     */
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

    /**
     * Dispatch for loadActivities. A handled call leaves _consumerPromotionActivities unchanged,
     * possibly null, so getActivities may then return null.
     */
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

    /**
     * Dispatch for the no-argument loadBudgetData.
     */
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

    /**
     * Dispatch for loadBudgetTypeData; a handled call keeps the previous budget types and header
     * budgets.
     */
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

    /**
     * Dispatch for loadBudgetsForObjects.
     */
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

    /**
     * Dispatch for loadObjects; a handled call also skips the cost recalculation from positions.
     */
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

    /**
     * Dispatch for loadOtherBudgetData. Its body calls two wrapped loaders, so the manager sees
     * the outer call and each inner call separately.
     */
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

    /**
     * Dispatch for lockBudgetAttributes.
     */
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

    /**
     * Dispatch for lockRestrictionAttributes.
     */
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

    /**
     * Dispatch for persist; remove also reaches this path, because its body calls persist.
     */
    private static final void persist_aroundBody29$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                persist_aroundBody28(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    /**
     * Dispatch for reloadBudgetBeforePersist.
     */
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

    /**
     * Dispatch for reloadConsumerPromotionRoles.
     */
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

    /**
     * Dispatch for remove; a handled call neither marks the entity Deleted nor persists it.
     */
    private static final void remove_aroundBody35$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                remove_aroundBody34(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    /**
     * Dispatch for tmpPersist.
     */
    private static final void tmpPersist_aroundBody37$advice(ConsumerPromotion ajc$this, JoinPoint ajc$signaturePoint, TouchEntityElementAspect ajc$aspectInstance, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisJoinPointStaticPart) {
        try {
            EntityOperationManager mgr = EntityOperationManager.getInstance();
            mgr.setApplication(Application.getInstance().getApplication());
            String methodName = thisJoinPointStaticPart.getSignature().getName();
            IEntityElement entity = (IEntityElement)thisJoinPoint.getTarget();
            String entityMapping = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
            if (!mgr.around(entity, entityMapping, methodName))
            {
                tmpPersist_aroundBody36(ajc$this,ajc$signaturePoint);
            }
        } catch (Throwable ex) {
            throw rethrow$(ex);
        }
    }

    /**
     * Dispatch for updateContractActivities.
     */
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

	
		
	/// <summary>
    /// Creates new instance of <see cref="ConsumerPromotion"/> class.
    /// </summary>
    public ConsumerPromotion()
    {
        super(EntityType.ConsumerPromotion.getEntity(), null);
        
		// initializeNew stamps the creator, the system create date, the local flag and edit mode.
		// Unlike the loading constructor, this one does not call afterCreation, so the create date
		// and any template copy wait for later calls.
		this.initializeNew();
		
		this._entityCreated = true; // Indicator that entity has been created.		
    }

	/// <summary>
    /// Creates new instance of <see cref="ConsumerPromotion"/> class.
    /// </summary>
    /// <param name="id">Consumer promotion id.</param>
    /// <param name="clientPartyRoleId">Client party role id.</param>
    /// <param name="creatorPartyRoleId">Creator party role id.</param>
    /// <param name="consumerPromotionDefinitionId">Consumer promotion definition id.</param>
    /// <param name="consumerPromotionTypeId">Consumer promotion type id.</param>
    /// <param name="dateStart">Promotion start date.</param>
    /// <param name="dateEnd">Promotion end date.</param>
    /// <param name="statusId">Promotion status id.</param>
    /// <param name="name">Promotion name.</param>
    /// <param name="description">Promotion description.</param>
    /// <param name="comments">Promotion comments.</param>
    /// <param name="planedCost">Promotion planed cost.</param>
    /// <param name="cost">Promotion cost.</param>
    /// <param name="createDate">Create date.</param>
    /// <param name="communicationId">Activity id.</param>
    /// <param name="systemCreateDate">System create date.</param>
    /// <param name="selectedBudgetUseDefinitionId">Selected budget use definition id.</param>
    /// <param name="selectedBudgetId">Selected budget id.</param>
    /// <param name="settledCost">Promotion settled cost.</param>
    /// <param name="parentCommunicationId">Parent communication identifier.</param>
    public ConsumerPromotion(Integer id, Integer clientPartyRoleId, 
				Integer creatorPartyRoleId, Integer consumerPromotionDefinitionId, Integer consumerPromotionTypeId, 
				Date dateStart, Date dateEnd, Integer statusId, String name, String description, String comments, 
				BigDecimal planedCost, BigDecimal cost, Date createDate, Integer communicationId, Date systemCreateDate, 
				Integer selectedBudgetUseDefinitionId, Integer selectedBudgetId, BigDecimal settledCost, 
				Integer parentCommunicationId) throws Exception      
    {
        // Loading constructor: fills the fields from stored values, then resolves the definition,
        // the status name and the budgets before afterCreation runs.
        super(EntityType.ConsumerPromotion.getEntity(), null);
        
        // Reset here; setupPromotionDefinition then derives the real value from whether a
        // definition is found.
        this._isLocal = false;
        
        this._consumerPromotionId = id;
        this._clientPartyRoleId = clientPartyRoleId;
        this._creatorPartyRoleId = creatorPartyRoleId;
        this._consumerPromotionDefinitionId = consumerPromotionDefinitionId;
        this._consumerPromotionTypeId = consumerPromotionTypeId;
        this._dateStart = dateStart;
        this._dateEnd = dateEnd;
        // Both dates must be non-null because they are cloned; the clones keep the stored range
        // for getInitialDateStart and getInitialDateEnd.
        this._initialDateStart = dateStart.clone();
        this._initialDateEnd = dateEnd.clone();
        this._statusId = statusId;        
        this._name = name;
        this._description = description;
        this._comments = comments;
        this._planedCost = planedCost;
        this._cost = cost;        
        this._createDate = createDate;
        this._communicationId = communicationId;
        this._systemCreateDate = systemCreateDate;
        this._initialStatusId = statusId;        
 
        // Must run before userMustSelectBudget. That result is cached on its first call and
        // depends, through canBeLoadBudget, on _isLocal and the definition that this step sets.
        this.setupPromotionDefinition();
        // Looks the status name up in the repository; a null status gives a null name.
        this.loadStatusName();
 
        // A stored budget selection is restored only while the promotion still requires one.
        // Otherwise budgets load the normal way, provided canBeLoadBudget and usesBudgets allow
        // it.
        if ((selectedBudgetUseDefinitionId != null) && (this.userMustSelectBudget() == true))
        {
            this._selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;
            this._selectedBudgetId = selectedBudgetId;            
            // Fills _budgetTypes and, because the user must select a budget, the
            // _originalBudgetTypes copy that reloadSelectedBudget picks from.
            this.loadBudgetTypeData();
            // With a budget id given, this loads exactly that budget instead of querying by
            // period.
            this.reloadSelectedBudget(this._selectedBudgetUseDefinitionId, selectedBudgetId);
            
            // Snapshot of the restored budgets; canReloadPeriodSelectedBudget later refuses period
            // reloads when its first budget is locked.
            this._lastSelectedBudgets = new ArrayList<Budget>();
            if (this._budgets != null)
            {
                this._lastSelectedBudgets.addAll(this._budgets);
            }
        }
        else            
        {                
            this.loadBudgets();
        }
 
        this._settledCost = settledCost;
        this._parentCommunicationId = parentCommunicationId;
        
        // Runs through the aspect. The body calls the superclass, may name a local promotion after
        // its type (only when its id is 0), and fills the create date. No template id is set yet,
        // so nothing is copied.
        this.afterCreation();
            
        this._entityCreated = true; // Indicator that entity has been created.
    }
    
    /// <summary>
    /// Method returns instance of promotion.
    /// </summary>
    /// <param name="consumerPromotionId">Consumer promotion id.</param>
    static public ConsumerPromotion find(int consumerPromotionId) throws Exception
    {
        // Looks the promotion up under the ConsumerPromotionId key through EntityElementFinder;
        // the cast throws ClassCastException if an entity of another class comes back.
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionId", Integer.valueOf(consumerPromotionId));

        return (ConsumerPromotion)EntityElementFinder.find(entityIdentity, EntityType.ConsumerPromotion.getEntity());            
    }
	
	//endregion
	
	//region Public methods
	
    /// <summary>
    /// Method checks whether activity definition can be removed from promotion.
    /// </summary>
    /// <param name="consumerPromotionActivityDefinition">Consumer promotion activity definition.</param>
    public boolean activityDefinitionCanBeRemoved(ConsumerPromotionActivityDefinition consumerPromotionActivityDefinition) throws Exception
    {
        // By default, removal is allowed only in a status carrying the New marker.
        boolean canBeRemoved = this.isInStatusWithNewMarker();
 
        Integer ruleSetId = consumerPromotionActivityDefinition.getRemovalAllowedRuleSetId();
 
        // When the definition has a removal rule set, its result replaces the status test, so a
        // rule can allow removal outside New or forbid it inside New.
        RuleSet consumerPromotionActivityDefinitionRestrictionRuleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
        if (consumerPromotionActivityDefinitionRestrictionRuleSet != null)
        {
            canBeRemoved = consumerPromotionActivityDefinitionRestrictionRuleSet.evaluate(this);
        }
 
        if (canBeRemoved)
        {	
        	// An automatically registered detailed central contract never lets a definition be
        	// removed, whatever the rule said. Example: New status, no rule set, initialization
        	// method 4 and automatic registration give false.
        	if (this.isAutomaticGeneratedCentralContactDetaited())
        	{
        		canBeRemoved = false; 
        	}
        	else
        	{
        		canBeRemoved = true;
        	}
        }
 
        return canBeRemoved;
    }
 
    /// <summary>
    /// Method checks whether consumer promotion activity type can be removed from promotion.
    /// </summary>
    /// <param name="consumerPromotionTypeAvailableActivityType">Consumer promotion available activity type.</param>
    public boolean activityTypeCanBeRemoved(ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType) throws Exception
    {
        // Same logic as activityDefinitionCanBeRemoved, except that the rule set comes from the
        // activity type configured on the promotion type.
        boolean canBeRemoved = this.isInStatusWithNewMarker();

        Integer defaultRemovalAllowedRuleSetId = consumerPromotionTypeAvailableActivityType.getDefaultRemovalAllowedRuleSetId();
 
        RuleSet consumerPromotionTypeAvailableActivityTypeRestrictionRuleSet = RulesManager.getInstance().getRuleSet(defaultRemovalAllowedRuleSetId);
 
        if (consumerPromotionTypeAvailableActivityTypeRestrictionRuleSet != null)
        {
            canBeRemoved = consumerPromotionTypeAvailableActivityTypeRestrictionRuleSet.evaluate(this);
        }

        if (canBeRemoved)
        {
        	if(this.isAutomaticGeneratedCentralContactDetaited())
        	{
        		canBeRemoved = false;
        	}
        	else
        	{
        		canBeRemoved = true;
        	}
        }
        
        return canBeRemoved;
    }
    
	// <summary>
    /// Method adds consumer promotion activity to collection.
    /// </summary>
    /// <param name="consumerPromotionActivity">Consumer promotion activity.</param>
    public void addConsumerPromotionActivity(ConsumerPromotionActivity consumerPromotionActivity)
    {
        // Replaces any activity with the same id. The array must already exist, which is the case
        // only after getActivities or loadActivities.
        this._consumerPromotionActivities.put(consumerPromotionActivity.getConsumerPromotionActivityId(), consumerPromotionActivity);
    }
    
    /// <summary>
    /// Adds restriction product id list to collection.
    /// </summary>
    /// <param name="consumerPromotionTypeObjectCategoryId">Consumer promotion type object category id.</param>
    /// <param name="productCatalogId">Product catalog id.</param>
    /// <param name="productIds">Product id list.</param>
    public void addRestrictionProductIdList(Integer consumerPromotionTypeObjectCategoryId, 
    			Integer productCatalogId, List<Integer> productIds)
    {
        // Two-level map: object category id, then product catalog id, to product ids.
        Map<Integer, List<Integer>> restrictionProductIdMap = this._restrictionProductIdList
                .get(consumerPromotionTypeObjectCategoryId);

        if (restrictionProductIdMap == null)
        {
            restrictionProductIdMap = new HashMap<Integer, List<Integer>>();
            this._restrictionProductIdList
            	.put(consumerPromotionTypeObjectCategoryId, restrictionProductIdMap);
        }

        // The first list stored for a category and catalog is kept, and a later call for the same
        // pair is ignored. Example: adding [1,2] and then [3] for category 10, catalog 4 leaves
        // [1,2].
        if (restrictionProductIdMap.containsKey(productCatalogId) == false)
        {
            restrictionProductIdMap.put(productCatalogId, productIds);
        }
    }
    
    // Advised by TouchEntityElementAspect.
    @Override
    public void afterCreation() throws Exception
    {
        // Builds the join point, runs the before advice, passes control to the around advice, and
        // runs the after advice in finally, so the after advice also runs when the body throws.
        // Every other public wrapped method below follows this same sequence.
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

    private static final void afterCreation_aroundBody0(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            // Invoke method of parent entity.
            promotion.super$afterCreation();

            // Only a local promotion with id 0 and a known type takes its default name from the
            // type; a null name from the repository leaves the current name.
            if((promotion.isLocalPromotion()) && (promotion.isNew()) && (promotion._consumerPromotionTypeId != null))
            {
            	String name = promotion
            			.getConsumerPromotionTypeRepository().getLocalPromotionName(promotion._consumerPromotionTypeId);
            	if(name != null)
            	{
            		promotion.setName(name);
            	}
            }

            // The create date is set only while it is still null, from the communication or from
            // the system create date.
            promotion.initializeCreateDate();

            // Acts only when a template id is set and no template has been loaded yet.
            promotion.copyFromTemplate(promotion._templateConsumerPromotionId);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }
	
    //endregion

    // Body of afterLoad, run through the entity aspect advice.
    private static final void afterLoad_aroundBody2(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            promotion.super$afterLoad();
            // Marks the entity as loaded from storage; getUIShowCardAfterCreation then returns 0.
            promotion._wasLoadedFromDatabase = true;
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterLoad() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            afterLoad_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    @Override
    public boolean budgetFactStatusIsReady() throws Exception
    {
        // Ready when the current status carries the Executed, Realized or Accepted marker.
        return isInStatusWithEndMarker();
    }

    /**
     * <summary>
     * Ustala czy nale¿y wczytaæ bud¿ety dla kontraktu.
     * </summary>
     *
     * @return czy wczytaæ bud¿ety
     */
    public boolean canBeLoadBudget() throws Exception
    {
        // Decides from application parameter 225 whether the promotion may load its own budgets.
        // AllContract always allows it. Otherwise a local promotion needs LocalContract, and a
        // central one needs CentralContract and must not be a detailed central contract. Example:
        // a plain central promotion with CentralContract returns true; the same with a detailed
        // definition returns false.
        boolean canBeLoadBudgets = false;
        // This call also fills _useBudgetByContractActivityConcerns, which the branches below
        // unbox, so it has to come first.
        boolean isProfileSingleContract = (getUseBudgetByContractActivityConcerns() == UseBudgetByContractActivityConcerns.AllContract.getValue());

        if (!isProfileSingleContract)
        {
            if (_isLocal)
            {
                isProfileSingleContract = (_useBudgetByContractActivityConcerns.intValue() == UseBudgetByContractActivityConcerns.LocalContract.getValue());
            }
            else
            {
                boolean isCentralContractDetailed = (getIsCentralContractDetailed());

                isProfileSingleContract = !isCentralContractDetailed && (_useBudgetByContractActivityConcerns.intValue() == UseBudgetByContractActivityConcerns.CentralContract.getValue());
            }
        }

        if (isProfileSingleContract)
        {
            canBeLoadBudgets = true;
        }

        return canBeLoadBudgets;
    }

    public boolean dateChanged()
    {
        // True if either date differed from its previous value at its last set; clearFlags resets
        // both after persist.
        return _dateStartChanged || _dateEndChanged;
    }

    public boolean didStatusChanged()
    {
        // A null initial status counts as changed, as for promotions created empty. Example:
        // initial 5 and current 7 give true; initial 5 and current 5 give false.
        return (_initialStatusId == null || _initialStatusId.compareTo(_statusId) != 0);
    }

    // Body of disableChoiceOfUserBudget, run through the entity aspect advice.
    private static final void disableChoiceOfUserBudget_aroundBody4(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            // Only when the user must select a budget are the behaviors of
            // SelectedBudgetUseDefinitionId sent again, so the UI applies their current values,
            // which hide and lock the selector once the promotion has an id.
            if (promotion.userMustSelectBudget())
            {
                PropertyBehavior behavior = promotion.getBehaviors("SelectedBudgetUseDefinitionId");
                promotion.onPropertyBehaviorChange(behavior);
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void disableChoiceOfUserBudget() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            disableChoiceOfUserBudget_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    // Body of doActionAfterDateChanged, run through the entity aspect advice.
    private static final void doActionAfterDateChanged_aroundBody6(ConsumerPromotion promotion, JoinPoint point)
    {
        try
        {
            // Runs only for promotions not flagged _isNew, that is, ones not built by the
            // no-argument constructor. It also needs a date change and a range that is not
            // reversed, meaning a null date or a start not after the end. Example: start on the
            // 10th and end on the 5th skip the update.
            if (!promotion._isNew && promotion.dateChanged() && (promotion._dateStart == null || promotion._dateEnd == null || !promotion._dateStart.after(promotion._dateEnd)))
            {
                // Activities are updated in the repository first, so the budget reload below works
                // on the updated activities.
                promotion.updateContractActivities();

                // Activity budgets are rebuilt from scratch; header and object budgets are not
                // touched here.
                promotion.loadActivitiesBudget();
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void doActionAfterDateChanged() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_3, this, this);

        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_3);
            doActionAfterDateChanged_aroundBody7$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_3);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_3);
        }
    }

    /**
     * Two promotions are equal when their ids match, so all unsaved promotions with id 0 compare
     * equal. hashCode returns the same id, which keeps both consistent for hashed collections.
     */
    @Override
    public boolean equals(Object testedObject)
    {
        boolean isEqual = false;

        if (testedObject instanceof ConsumerPromotion)
        {
            // Reference identity is checked first; ids are compared as ints.
            isEqual = this == testedObject ||
                    this._consumerPromotionId == ((ConsumerPromotion) testedObject)._consumerPromotionId;
        }

        return isEqual;
    }

	public SparseArray<ConsumerPromotionActivity> getActivities() throws Exception
	{
		// Loaded on the first request only; later changes in storage need reloadActivities or
		// loadActivities.
		if (_consumerPromotionActivities == null)
		{
			this.loadActivities();
		}

		return _consumerPromotionActivities;
	}

    public Map<BudgetType, Map<Integer, List<Integer>>> getActivityCategorisationByBudgetType()
    {
        return _activityCategorisationByBudgetType;
    }

	@Override
	public Integer getAttributeEntityElementId() throws Exception
	{
        // Attribute definitions are looked up by promotion type, while attribute values are stored
        // under the promotion id (getAttributeValueEntityElementId).
        return _consumerPromotionTypeId;
    }

    @Override
	public Integer getAttributeEntityId() throws Exception
	{
		return EntityType.ConsumerPromotionAttribute.getValue();
	}

	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return this._consumerPromotionId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return this.getEntity().getId();
	}

    @Override
    public PropertyBehavior getBehaviors(String propertyName) throws Exception
    {
        // Null means the property is not handled here, and the superclass decides.
        List<Behavior> behaviors = null;

        // Each handled property gets a fresh list, but the Behavior objects in it are the shared
        // cached ones, so DateStart and DateEnd hold the very same Required, Visible and ReadOnly
        // instances.
        if (propertyName.equals("ClientPartyRoleId"))
        {
            behaviors = new ArrayList<Behavior>();

            // The client choice turns read only once the promotion has an id, and it stays
            // required.
            behaviors.addAll(this.getNewBehavior());
            behaviors.addAll(this.getRequiredBehavior());
        }
        else if (propertyName.equals("StatusId"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
        }
        else if (propertyName.equals("DateStart"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
            // Passing true shows the dates for local and plain central promotions and hides them
            // for a detailed central contract.
            behaviors.addAll(this.getCentralContractDetailHiddenBehavior(true));
            // The dates become read only while a locked NumberOfActivity header budget exists.
            behaviors.addAll(this.getReadOnlyBehavior());
        }
        else if (propertyName.equals("DateEnd"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
            behaviors.addAll(this.getCentralContractDetailHiddenBehavior(true));
            behaviors.addAll(this.getReadOnlyBehavior());
        }
        else if (propertyName.equals("Name"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getRequiredBehavior());
            behaviors.addAll(this.getCentralContractsDetailedReadOnlyBehavior());
        }
        else if (propertyName.equals("Cost"))
        {
            // Visibility follows application parameter 162, cached after the first read.
            boolean showCost = this.getUIShowCost();

            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getContractCostVisibleBehavior(showCost));
        }
        else if (propertyName.equals("PlanedCost"))
        {
            boolean showPlanedCost = this.getUIShowPlannedCost();

            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getContractCostVisibleBehavior(showPlanedCost));
            // The planned cost is read only when the cost is calculated from object positions
            // (parameter 182).
            behaviors.addAll(this.getAutoCalculateCostReadOnlyBehavior());
        }
        else if (propertyName.equals("Description"))
        {
            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getCentralContractsDetailedReadOnlyBehavior());
        }
        else if (propertyName.equals("SelectedBudgetUseDefinitionId"))
        {
            // The budget selector is visible and required only for a promotion with id 0 whose
            // user must select a budget; for a saved one it is hidden and read only.
            boolean userSelectedBudget = (userMustSelectBudget() && isNew());

            behaviors = new ArrayList<Behavior>();

            behaviors.addAll(this.getBudgetVisibleBehavior(userSelectedBudget));
            behaviors.addAll(this.getNewBehavior());

            if (userSelectedBudget)
            {
                behaviors.addAll(this.getRequiredBehavior());
            }
        }

        if (behaviors == null)
        {
            // Unhandled properties keep whatever the superclass defines.
            return super.getBehaviors(propertyName);
        }
        else
        {
            return new PropertyBehavior(propertyName, behaviors);
        }
    }

    public Map<Integer, AttributeBinaryCollectionValue> getBinaryListAttributes() throws Exception
    {
        return getBinaryCollectionAttributes();
    }

    public boolean getBlockActions()
    {
        return _blockActions;
    }

    public void setBlockActions(boolean blockActions)
    {
        // The flag is also pushed to the definition's block realization when a definition exists;
        // with no definition, only this entity's getters react.
        _blockActions = blockActions;

        if (_consumerPromotionDefinition != null)
        {
            _consumerPromotionDefinition.setBlockRealization(_blockActions);
        }
    }

    @NonNull
    public List<Budget> getBlockingBudgetsForActivitiesAndObjects() throws Exception
    {
        // Only activity and object budgets are checked here; header budgets in _budgets are not.
        List<Budget> blockingBudgets = new ArrayList<Budget>();

        // Bud¿ety od aktywnoœci

        List<Budget> tmpBudgets = new ArrayList<Budget>();

        if (_activityBudgets != null)
        {
            tmpBudgets.addAll(_activityBudgets);
        }

        tmpBudgets.addAll(_allBudgetsForObjects);


        if(!tmpBudgets.isEmpty())
        {
            for (Budget budget : tmpBudgets)
            {
                BudgetType budgetType = budget.getBudgetType();

                // A budget blocks when its type verifies in Lock mode and is set to block at the
                // contract header.
                if (budgetType.getBudgetVerificationMode().compareTo(BudgetVerificationMode.Lock) == 0
                        && budgetType.ifVerificationBlockingBudgetsAtContractHeader())
                {
                    blockingBudgets.add(budget);
                }
            }
        }

        return blockingBudgets;

    }

    public Integer getBudgetTypeId() throws Exception
    {
        // Returns the single budget type that applies, or null when there is none or more than
        // one.
        Integer budgetTypeId = null;

        // For a saved promotion with a stored selection, the type comes from the full type list
        // saved before narrowing; the result is null if that definition is not among them.
        if (!isNew() && (_selectedBudgetUseDefinitionId != null) && userMustSelectBudget())
        {
            BudgetType selectedBudget = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _originalBudgetTypes);

            budgetTypeId = (selectedBudget == null) ? null : selectedBudget.getBudgetTypeId();
        }
        else
        {
            List<Budget> budgets = getBudgetsList();

            // Otherwise a type is returned only when exactly one budget exists across header,
            // activity and object budgets. Example: one header budget and one activity budget give
            // null.
            if (!budgets.isEmpty() && budgets.size() == 1)
            {
                budgetTypeId = budgets.get(0).getBudgetTypeId();
            }
        }

        return budgetTypeId;
    }

    public String getBudgetTypeIdList() throws Exception
    {
        // The text -2 is returned when no budget type id is collected, so the result is never
        // empty.
        String budgetTypeIdList = "-2";
        List<Integer> budgetTypeIds = new ArrayList<Integer>();

        // For a promotion not flagged _isNew that has a stored selection, only the selected type's
        // id is listed. That type must be present in _originalBudgetTypes, because its id is read
        // without a null check.
        if (!_isNew && (_selectedBudgetUseDefinitionId != null) && userMustSelectBudget())
        {
            BudgetType selectedBudgetType = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _originalBudgetTypes);

            budgetTypeIds.add(selectedBudgetType.getBudgetTypeId());
        }
        else
        {
            List<Budget> budgets;

            // While the user must select a budget and a snapshot of the unnarrowed budgets exists,
            // the snapshot is used so that every candidate type is listed.
            if (userMustSelectBudget() && _originalBudgetTypes != null && !_originalBudgetTypes.isEmpty() && !_originalBudgets.isEmpty())
            {
                budgets = _originalBudgets;
            }
            else
            {
                budgets = getBudgetsList();
            }

            for (Budget budget : budgets)
            {
                Integer budgetTypeId = budget.getBudgetTypeId();

                if (!budgetTypeIds.contains(budgetTypeId))
                {
                    budgetTypeIds.add(budgetTypeId);
                }
            }
        }

        // Each id is collected once, in first-seen order. Example: budgets of types 7, 7 and 9
        // give the ids 7 and 9.
        budgetTypeIdList = CSVUtil.arrayListToString(budgetTypeIds, false);

        if (budgetTypeIdList.isEmpty())
        {
            budgetTypeIdList = "-2";
        }

        return budgetTypeIdList;
    }

    @Override
    public List<BudgetType> getBudgetTypesList()
    {
        // Returns null while getSelectedBudgetUseDefinitionName has _needReloadAllBudgetTypes set,
        // instead of the possibly narrowed list.
        return (_needReloadAllBudgetTypes) ? null : _budgetTypes;
    }

    public List<Budget> getBudgetsForActivity(Integer consumerPromotionActivityId)
    {
    	// Null for an activity without budgets, or before loadActivitiesBudget has run.
    	return _activitiesBudgets.get(consumerPromotionActivityId);
    }

    public List<Budget> getBudgetsForObject(Integer consumerPromotionObjectId)
    {
        // Null for an object without loaded budgets.
        return _budgetsForObjectByObject.get(consumerPromotionObjectId);
    }

    @Override
    public List<Budget> getBudgetsList()
    {
	    // Builds a new list on each call from header, activity and object budgets, then sorts it
	    // by type and verification mode. A budget present in more than one source appears more
	    // than once.
	    List<Budget> budgets = new ArrayList<Budget>();

        if (_budgets != null)
        {
        	budgets.addAll(_budgets);
        }

        if (_activityBudgets != null)
        {
        	budgets.addAll(_activityBudgets);
        }

        budgets.addAll(_allBudgetsForObjects);

		BudgetByTypeAndVerificationModeComparator budgetComparator = new BudgetByTypeAndVerificationModeComparator();

		Collections.sort(budgets, budgetComparator);

		return budgets;
    }

    public List<Budget> getBudgetsListForActivities()
    {
		// Collects the budgets that count activities. These are header budgets whose operation
		// type includes activity cost, and NumberOfActivity activity budgets that apply to the
		// edited activity.
		List<Budget> budgets = new ArrayList<Budget>();

        if (_budgets != null)
        {
            for (Budget budget : _budgets)
            {
                BudgetType budgetType = budget.getBudgetType();
                BudgetOperationValueType operationType = budgetType.getBudgetOperationValueType();

                switch (operationType)
                {
                    case PlannedPromotionWithActivityCost:
                    case PromotionWithActivityCost:
                        budgets.add(budget);
                        break;
                    default:
                        break;
                }
            }
        }

        if (_activityBudgets != null)
        {
            for (Budget budget : _activityBudgets)
            {
                BudgetType budgetType = budget.getBudgetType();
                BudgetOperationValueType operationType = budgetType.getBudgetOperationValueType();

                switch (operationType)
                {
                    case NumberOfActivity:
                        // _currentEditedActivity must be set whenever a NumberOfActivity activity
                        // budget exists, since its id is read here.
                        Integer activityId = _currentEditedActivity.getConsumerPromotionActivityId();

                        // A budget without a time element applies to every activity; otherwise the
                        // edited activity must be recorded under that time element in the
                        // categorisation map.
                        if (budget.getTimeEntityElementId() == null || this.isActivityDimensionMatched(budget.getBudgetType(), budget.getTimeEntityElementId(), activityId))
                        {
                            budgets.add(budget);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

		return budgets;
    }

    public int getBudgetsListSize() throws Exception
    {
        // Returns 0, 1 or 2, where 2 means more than one budget.
        int budgetSize;

        if (!_isNew && (_selectedBudgetUseDefinitionId != null) && userMustSelectBudget())
        {
            BudgetType selectedBudget = BudgetManager.getBudgetType(_selectedBudgetUseDefinitionId, _originalBudgetTypes);

            budgetSize = (selectedBudget == null) ? 0 : 1;
        }
        else
        {
            int budgetCount;

            // Same preference for the unnarrowed snapshot as in getBudgetTypeIdList.
            if (userMustSelectBudget() && _originalBudgetTypes != null && !_originalBudgetTypes.isEmpty() && !_originalBudgets.isEmpty())
            {
                budgetCount = _originalBudgets.size();
            }
            else
            {
                budgetCount = getBudgetsList().size();
            }

            // Example: 5 budgets give 2, one gives 1, none gives 0.
            budgetSize = budgetCount > 0 ? (budgetCount > 1 ? 2 : 1) : 0;
        }

        return budgetSize;
    }

    public Integer getCanBeEdited() throws Exception
    {
        // Blocked actions forbid editing before any status lookup.
        if (_blockActions)
        {
            return 0;
        }

        boolean canBeEdited = !this.isInStatusWithDeletedMarker();

        // Requires a client party role, because getPartyRole returns null without one. A read-only
        // party role or a Deleted marker gives 0.
        return (this.getPartyRole().isReadOnly() || !canBeEdited) ? 0 : 1;
    }

	public int getCanBeRemoved() throws Exception
	{
        if (_blockActions)
        {
            return 0;
        }

        // A type initialized with method 4, together with automatic registration, hides the remove
        // button, as in isAutomaticGeneratedCentralContactDetaited.
        ConsumerPromotionType type = getConsumerPromotionType();

        boolean detailedCentralContract = false;

        if (type != null)
        {
            Integer initMethod = type.getInitializationMethod();

            if (initMethod != null && initMethod == 4)
            {
                detailedCentralContract = true;
            }
        }

        boolean automaticRegistration = false;

        ConsumerPromotionDefinition definition = this.getConsumerPromotionDefinition();

        if (definition != null)
        {
            // The definition's registration mode must be non-null here.
            ConsumerPromotionRegistrationMode registrationMode = definition.getPromotionTypeRegistrationMode();

            if (registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication) ||
                registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticForAllPartyRoleInProfile))
            {
                automaticRegistration = true;
            }
        }

        // Example: initialization method 4 with AutomaticWhenStartCommunication avoids the remove
        // button, while method 4 with any other registration mode does not.
        boolean avoidRemoveButton = detailedCentralContract && automaticRegistration;

        boolean canBeRemoved = this.isInStatusWithNewMarker() && !avoidRemoveButton;

        // Removal also requires the New status marker and a writable party role. Example: New
        // status, non-automatic registration and a writable role give 1.
        return (this.getPartyRole().isReadOnly() || !canBeRemoved) ? 0 : 1;
    }

    public Integer getClientPartyRoleId()
	{
		return _clientPartyRoleId;
	}

    public void setClientPartyRoleId(Integer clientPartyRoleId) throws Exception
    {
        // On a real change, the cached party role and short name are dropped so they reload for
        // the new client, and template roles are copied again if a template is loaded.
        if (!Binding.objectsEqual(clientPartyRoleId, _clientPartyRoleId))
        {
            this._partyRole = null;
            this._partyRoleShortName = null;

            _clientPartyRoleId = clientPartyRoleId;

            if (_templateConsumerPromotion != null)
            {
                this.copySingleConsumerPromotionRolesFromTemplate();
            }
        }

        // Runs even when the id did not change. Budgets reload once the type is known and either
        // the user selects the budget or a start date exists.
        if (_consumerPromotionTypeId != null && this.ifDateStart())
        {
            loadBudgets();
        }


        // Default attribute values are filled for a promotion with id 0 once client and type are
        // known.
        determineDefaultFieldValue();

        this.onPropertyChange("ClientPartyRoleId", clientPartyRoleId);
        this.modified();
    }

    public String getComments()
    {
        return _comments;
    }

    public void setComments(String comments) throws Exception
    {
        _comments = comments;

        this.onPropertyChange("Comments", comments);
        this.modified();
    }

	public Communication getCommunication()
	{
		return _communication;
	}

	public void setCommunication(Communication communication)
	{
		_communication = communication;
	}

	public Integer getCommunicationId()
	{
		return _communicationId;
	}

	public void setCommunicationId(Integer communicationId) throws Exception
	{
		this._communicationId = communicationId;
        this.onPropertyChange("CommunicationId", communicationId);
        this.modified();
	}

    public CommunicationRepository getCommunicationRepository() throws Exception
    {
        return (CommunicationRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Communication.getValue());
    }

    @Override
	public Integer getCommunicationTaskId()
	{
		return _communicationTaskId;
	}

	public void setCommunicationTaskId(Integer communicationTaskId)
	{
		_communicationTaskId = communicationTaskId;
	}

	public ConsumerPromotionDefinition getConsumerPromotionDefinition()
	{
		return _consumerPromotionDefinition;
	}

    public void setConsumerPromotionDefinition(ConsumerPromotionDefinition promotionDefinition) throws Exception
    {
        _consumerPromotionDefinition = promotionDefinition;
        // A null definition makes the promotion local; a non-null one overwrites both the
        // definition id and the type id.
        _isLocal = _consumerPromotionDefinition == null;

        if (_consumerPromotionDefinition != null)
        {
            _consumerPromotionDefinitionId = _consumerPromotionDefinition.getConsumerPromotionDefinitionId();
            _consumerPromotionTypeId = _consumerPromotionDefinition.getConsumerPromotionTypeId();
        }

        // Copies name, description, dates and possibly the planned cost from the definition, but
        // only for a central promotion with id 0.
        loadDetailsFromDefinition();

        onPropertyChange("ConsumerPromotionDefinition", _consumerPromotionDefinition);
    }

    public Integer getConsumerPromotionDefinitionId()
    {
        return _consumerPromotionDefinitionId;
    }

    public void setConsumerPromotionDefinitionId(Integer consumerPromotionDefinitionId) throws Exception
    {
        // Nothing happens when the id is unchanged, including null to null.
        if (!Binding.objectsEqual(_consumerPromotionDefinitionId, consumerPromotionDefinitionId))
        {
            _consumerPromotionDefinitionId = consumerPromotionDefinitionId;

            // Loads the definition valid for the current dates, then recomputes _isLocal, the type
            // id of an unsaved promotion, the restriction attributes and the dates-control
            // parameter.
            setupPromotionDefinition();

            // Attributes are reloaded only if they had already been loaded, so the new
            // definition's attribute set replaces the old one.
            if (_didLoadedAttributes)
            {
                reloadAttributes();
            }

            if (_didLoadedBinaryAttributes)
            {
                reloadBinaryAttributes();
            }

            loadDetailsFromDefinition();

            // The status workflow is resolved last, after the definition and _isLocal are in
            // place, because central promotions take it from the definition.
            setupStatusWorkflowDefinition();

            onPropertyChange("ConsumerPromotionDefinitionId", consumerPromotionDefinitionId);
            modified();
        }
    }

    public Integer getConsumerPromotionId()
    {
        return _consumerPromotionId;
    }

    public void setConsumerPromotionId(Integer consumerPromotionId)
    {
        // The Integer is unboxed into an int, so null throws NullPointerException; 0 makes isNew
        // true again.
        _consumerPromotionId = consumerPromotionId;
    }

    public List<ConsumerPromotionRole> getConsumerPromotionRoles() throws Exception
    {
        loadConsumerPromotionRoles();
        return _consumerPromotionRoles;
    }

    public ConsumerPromotionType getConsumerPromotionType() throws Exception
    {
        // Found once and cached for later calls.
        if (_consumerPromotionType == null)
        {
            _consumerPromotionType = ConsumerPromotionType.find(_consumerPromotionTypeId);
        }

        return _consumerPromotionType;
    }

    public Integer getConsumerPromotionTypeId()
    {
        return _consumerPromotionTypeId;
    }

    public void setConsumerPromotionTypeId(Integer consumerPromotionTypeId) throws Exception
    {
        // No change check: attributes, binary attributes and the workflow are reloaded on every
        // call, even with the same id.
        _consumerPromotionTypeId = consumerPromotionTypeId;

        reloadAttributes();
        reloadBinaryAttributes();
        setupStatusWorkflowDefinition();

        // Budgets load only once a client is set and either the user selects the budget or a start
        // date exists.
        if (_clientPartyRoleId != null && ifDateStart())
        {
            /* Załaduj budżety */
            loadBudgets();
        }

        determineDefaultFieldValue();
    }

    public BigDecimal getCost()
    {
        return _cost;
    }

    public void setCost(BigDecimal cost) throws Exception
    {
        _cost = cost;
        onPropertyChange("Cost", cost);
        modified();
    }

    public Date getCreateDate()
    {
        return _createDate;
    }

    public void setCreateDate(Date createDate) throws Exception
    {
        _createDate = createDate;
        onPropertyChange("CreateDate", createDate);
        modified();
    }

    public Integer getCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    public void setCreatorPartyRoleId(Integer creatorPartyRoleId) throws Exception
    {
        _creatorPartyRoleId = creatorPartyRoleId;
        onPropertyChange("CreatorPartyRoleId", creatorPartyRoleId);
        modified();
    }

    public CommunicationStep getCurrentCommunicationStep()
    {
        return _currentCommunicationStep;
    }

    public void setCurrentCommunicationStep(CommunicationStep currentCommunicationStep)
    {
        _currentCommunicationStep = currentCommunicationStep;
    }

    public Date getDateEnd()
    {
        return _dateEnd;
    }

    public void setDateEnd(Date dateEnd) throws Exception
    {
        // The changed flag compares only with the value just before this call, so setting a new
        // date and then the same date again leaves the flag false.
        _dateEndChanged = !Binding.objectsEqual(_dateEnd, dateEnd);
        _dateEnd = dateEnd;

        if (_consumerPromotionDefinition != null)
        {
            Date definitionDateEnd = _consumerPromotionDefinition.getEndDate();
            // Only a non-null definition end date can mark the end date as modified.
            _dateEndModified = definitionDateEnd != null && !definitionDateEnd.equals(_dateEnd);
        }

        // A saved promotion with a user-selected budget reloads only its selection, and not while
        // the first previously selected budget is locked. Otherwise a promotion with type and
        // client reloads all budgets. A promotion with id 0 whose user must select a budget
        // reloads nothing here.
        if (userMustSelectBudget() && !isNew())
        {
            if (canReloadPeriodSelectedBudget())
            {
                reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);
            }
        }
        else if ((_consumerPromotionTypeId != null) && (_clientPartyRoleId != null) && !userMustSelectBudget())
        {
            /* Załaduj budżety */
            loadBudgets();
        }

        onPropertyChange("DateEnd", dateEnd);
        modified();
    }

    public Date getDateStart()
    {
        return _dateStart;
    }

    public void setDateStart(Date dateStart) throws Exception
    {
        // Same change tracking and budget reload rules as setDateEnd, without the definition
        // comparison.
        _dateStartChanged = !Binding.objectsEqual(_dateStart, dateStart);
        _dateStart = dateStart;

        if (userMustSelectBudget() && !isNew())
        {
            if (canReloadPeriodSelectedBudget())
            {
                reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);
            }
        }
        else if ((_consumerPromotionTypeId != null) && (_clientPartyRoleId != null) && !userMustSelectBudget())
        {
            /* Załaduj budżety */
            loadBudgets();
        }

        onPropertyChange("DateStart", dateStart);
        modified();
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description) throws Exception
    {
        _description = description;
        onPropertyChange("Description", description);
        modified();
    }

    @Override
    @NonNull
    public List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection() throws Exception
    {
        ConsumerPromotionType consumerPromotionType = getConsumerPromotionType();

        // Requires a resolvable promotion type.
        return consumerPromotionType.getDocumentDerivationDefinitionCollection();
    }

    @Override
    public IDynamicField getDynamicField(Integer attributeId) throws Exception
    {
        return getAttributeValue(attributeId);
    }

    @Override
    public Object getDynamicFieldValue(Integer attributeId) throws Exception
    {
        AttributeValue value = getAttributeValue(attributeId);
        Object result = null;

        if (value != null)
        {
            result = value.getValue();
        }

        return result;
    }

    public Date getEarliestBeginDate() throws Exception
    {
        // Earliest activity start, or null when there are no activities. Example: starts on the
        // 12th, the 3rd and the 8th give the 3rd.
        Date result = null;
        SparseArray<ConsumerPromotionActivity> activities = getActivities();

        for (int i = 0; i < activities.size(); i++)
        {
            ConsumerPromotionActivity activity = activities.get(activities.keyAt(i));
            Date dateStart = activity.getDateStart();

            if ((result == null) || result.after(dateStart))
            {
                result = dateStart;
            }
        }

        return result;
    }

    @Override
    @NonNull
    public List<CommandMultiplicationSupport> getElementsToMultiplication()
    {
        List<CommandMultiplicationSupport> elements = new ArrayList<>();

        // Only preview documents of a collection set through setDerivedDocumentCollection are
        // offered; without one the list is empty.
        if (_derivedDocumentCollection != null)
        {
            elements.addAll(_derivedDocumentCollection.getDocumentsToPreview());
        }

        return elements;
    }

    @Override
    public int getEntityElementId()
    {
        return getConsumerPromotionId();
    }

    @Override
    public int getEntityId()
    {
        return getEntity().getId();
    }

    @Override
    public Map<Integer, AttributeValue> getFactAttributes() throws Exception
    {
        return getAllAttributes();
    }

    @Override
    public Integer getFactConnectedEntityElementId()
    {
        return null;
    }

    @Override
    public Integer getFactConnectedEntityId()
    {
        return null;
    }

    @Override
    public Date getFactCreationDate()
    {
        return this.getCreateDate();
    }

    @Override
    public Integer getFactCreatorPartyRoleId()
    {
        return _creatorPartyRoleId;
    }

    @Override
    public Date getFactDate()
    {
        return _dateStart;
    }

    @Override
    public Date getFactDateFromAttribute(Integer budgetTimeDimensionAttributeId) throws Exception
    {
        Map<Integer, AttributeValue> attributeValueMap = this.getSimpleAttributes();

        // The time dimension attribute's value must be a Date, since it is cast.
        Date result = (Date)this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
                budgetTimeDimensionAttributeId, BudgetDimensionType.Time);

        return result;
    }

    @Override
    public Integer getFactDefinitionEntityElementId()
    {
        return _consumerPromotionTypeId;
    }

    @Override
    public Integer getFactDefinitionEntityId()
    {
        return EntityType.ConsumerPromotionType.getValue();
    }

    @Override
    public Integer getFactEntityElementId()
    {
        return _consumerPromotionId;
    }

    @Override
    public Integer getFactEntityId()
    {
        return EntityType.ConsumerPromotion.getValue();
    }

    @Override
    public Integer getFactOrgStructureElementFromAttribute(int budgetStructureDimensionAttributeId) throws Exception
    {
        Map<Integer, AttributeOneOfManyValue> attributeValueMap = this.getOneOfManyAttributes();

        Integer result = (Integer)this.getValueFromAttributeValueForBudgetDimension(attributeValueMap,
                budgetStructureDimensionAttributeId, BudgetDimensionType.Structure);

        return result;
    }

    @Override
    public Integer getFactPartyRoleId()
    {
        return _clientPartyRoleId;
    }

    @Override
    public Integer getFactProductTypeId()
    {
        return null;
    }

    public Date getInitialDateEnd()
    {
        // new Date(0) is returned when no initial date was recorded, as for a promotion built
        // empty and not filled from a template.
        return _initialDateEnd == null ? new Date(0) : _initialDateEnd;
    }

    public Date getInitialDateStart()
    {
        return _initialDateStart == null ? new Date(0) : _initialDateStart;
    }

    public Integer getInitialStatusId()
    {
        return _initialStatusId;
    }

    @Override
    public int getIsAnyDerivedDocumentToGenerateUponRequest() throws Exception
    {
        // Counts the document types that can be generated on request for this promotion.
        DerivedDocumentFactory derivedDocumentFactory = DerivedDocumentFactory.getDerivedDocumentFactory(this);

        return derivedDocumentFactory.getAvailableDocumentTypesToGenerateUponRequestCollection(this, true).size();
    }

    public Integer getIsCentral()
    {
        // Inverse of getIsLocal; both derive from _isLocal.
        return isLocalPromotion() ? 0 : 1;
    }

    public int getIsEditMode()
    {
        return _isEditMode ? 1 : 0;
    }

    public void setIsEditMode(Integer isEditMode)
    {
        // Null and 1 switch edit mode on; any other value switches it off.
        _isEditMode = ((isEditMode == null) || (isEditMode == 1));
    }

    public int getIsFromDefinition()
    {
        return (_consumerPromotionDefinitionId != null) ? 1 : 0;
    }

    public Integer getIsLocal()
    {
        return isLocalPromotion() ? 1 : 0;
    }

    public int getIsNew() throws Exception
    {
        // Based on the New status marker, not on the id as isNew is, so a saved promotion still in
        // New status returns 1.
        return isInStatusWithNewMarker() ? 1 : 0;
    }

    public List<Budget> getLastSelectedBudgets()
    {
        return _lastSelectedBudgets;
    }

    public Date getLatestEndDate() throws Exception
    {
        // Latest activity end. Null end dates are ignored unless no non-null one follows. Example:
        // ends of null, the 10th and the 5th give the 10th.
        Date result = null;
        SparseArray<ConsumerPromotionActivity> activities = getActivities();

        for (int i = 0; i < activities.size(); i++)
        {
            ConsumerPromotionActivity activity = activities.get(activities.keyAt(i));
            Date dateEnd = activity.getDateEnd();

            if (result == null)
            {
                result = dateEnd;
            }

            if (dateEnd != null && (result == null || result.before(dateEnd)))
            {
                result = dateEnd;
            }
        }

        return result;
    }

    @Override
    public Integer getLimitPhotoHour() throws Exception
    {
        Integer hour = null;
        // Application parameter 120 resolved for the promotion type and the client; its text value
        // must parse as an integer.
        IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(
                Integer.valueOf(120),
                _consumerPromotionTypeId, this.getClientPartyRoleId());

        // No value gives null.
        if (appParamValue.hasValue())
        {
            hour = Integer.valueOf(appParamValue.getValue());
        }

        return hour;
    }

    public Bitmap getMainThumbnail() throws Exception
    {
        Bitmap result = null;
        // The main thumbnail comes from the promotion's own photo attribute first, and otherwise
        // from the same attribute of the definition; null when neither has a photo.
        AttributePhotoCollectionValue photoCollection = getPhotoCollectionAttributes()
                .get(ATTRIBUTE_ID);

        if (photoCollection != null && photoCollection.getItemCount() > 0)
        {
            result = getFirstThumbnailFromCollection(photoCollection);
        }
        else if (_consumerPromotionDefinition != null)
        {
            Map<Integer, AttributePhotoCollectionValue> definitionPhotoCollectionAttributes =
                    _consumerPromotionDefinition.getPhotoCollectionAttributes();
            AttributePhotoCollectionValue photoCollection1 = definitionPhotoCollectionAttributes.get(ATTRIBUTE_ID);

            if (photoCollection1 != null && photoCollection1.getItemCount() > 0)
            {
                result = getFirstThumbnailFromCollection(photoCollection1);
            }
        }

        return result;
    }

    @Override
    public EntityType getMasterEntity()
    {
        return EntityType.ConsumerPromotionType;
    }

    public Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> getMultipleConsumerPromotionRoles()
            throws Exception
    {
        loadConsumerPromotionRoles();
        return _multipleConsumerPromotionRoles;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name) throws Exception
    {
        _name = name;
        onPropertyChange("Name", name);
        modified();
    }

    public SparseArray<SparseArray<ConsumerPromotionObject>> getObjects() throws Exception
    {
        if (_consumerPromotionObjects == null)
        {
            loadObjects();
        }

        return _consumerPromotionObjects;
    }

    public List<ConsumerPromotionObject> getObjectsByBudgetOperationValueType(
            BudgetType budgetType, BudgetOperationValueType operationValueType,
            BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId) throws Exception
    {
        List<ConsumerPromotionObject> result;

        // Only the two object category operation types select objects, filtered by the budget's
        // product dimension; any other type gives an empty list.
        switch (operationValueType)
        {
            case QuantityOfObjectsOfCategoryForRealization:

                result = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Quantity, true,
                        budgetType, budgetDimensionElementType, entityElementId);

                break;

            case CostOfObjectsOfCategoryForRealization:

                result = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Cost, true,
                        budgetType, budgetDimensionElementType, entityElementId);

                break;

            default:

                result = new ArrayList<>();

                break;
        }

        return result;
    }

    public String getOneOfManyFeaturesConcatenation() throws Exception
    {
        StringBuilder result = new StringBuilder();

        // Joins set one-of-many values as attributeId|entryId pairs separated by #, skipping
        // attributes with no entry, in the map's iteration order. Example: 5 set to 12, 7 unset
        // and 9 set to 3 give 5|12#9|3.
        Map<Integer, AttributeOneOfManyValue> attributeOneOfManyValueMap = this.getOneOfManyAttributes();

        for (AttributeOneOfManyValue attributeOneOfManyValue : attributeOneOfManyValueMap.values())
        {
            Integer value = attributeOneOfManyValue.getAttributeEntryId();

            if (value != null)
            {
                if (result.length() > 0)
                {
                    result.append("#");
                }

                result.append(attributeOneOfManyValue.getAttributeId());
                result.append("|");
                result.append(value);
            }
        }

        return result.toString();
    }

    public Integer getParentCommunicationId()
    {
        return _parentCommunicationId;
    }

    public void setParentCommunicationId(Integer parentCommunicationId) throws Exception
    {
        _parentCommunicationId = parentCommunicationId;
        onPropertyChange("ParentCommunicationId", parentCommunicationId);
        modified();
    }

    public PartyRole getPartyRole() throws Exception
    {
        // Looked up once per client, since setClientPartyRoleId clears the cache on a change; null
        // while no client is set.
        if ((_partyRole == null) && (_clientPartyRoleId != null))
        {
            _partyRole = PartyRole.find(_clientPartyRoleId);
        }

        return _partyRole;
    }

    @Override
    public PhotoHistoryContext getPhotoHistoryContext(AttributeValue attributeValue) throws Exception
    {
        // Context built from the attribute value's entity id, with the promotion's definition,
        // client, type and client short name.
        return new PhotoHistoryContext(
                attributeValue.getEntityId(),
                null,
                attributeValue.getAttributeId(),
                PhotoHistoryContextType.ConsumerPromotion.getValue(),
                this.getConsumerPromotionDefinitionId(),
                this.getClientPartyRoleId(),
                true,
                this.getConsumerPromotionTypeId(),
                this.getClientPartyRoleShortName());
    }

    public PhotoHistoryContext getPhotoHistoryContext(Integer attributeId) throws Exception
    {
        // Same as the overload, but with the fixed entity id 222 and only the attribute id known.
        return new PhotoHistoryContext(
                222,
                null,
                attributeId,
                PhotoHistoryContextType.ConsumerPromotion.getValue(),
                this.getConsumerPromotionDefinitionId(),
                this.getClientPartyRoleId(),
                true,
                this.getConsumerPromotionTypeId(),
                this.getClientPartyRoleShortName());
    }

    public BigDecimal getPlanedCost()
    {
        return _planedCost;
    }

    public void setPlanedCost(BigDecimal planedCost) throws Exception
    {
        _planedCost = planedCost;
        onPropertyChange("PlanedCost", planedCost);
        modified();
    }

    @Override
    public String getProductDimensionElementName(BudgetDimensionElementType budgetDimensionElementType,
                                                 Integer featureEntityElementId,
                                                 Integer entityElementId) throws Exception
    {
        // Finds the first object, across all categories, that matches the dimension element, and
        // asks it for the name.
        SparseArray<SparseArray<ConsumerPromotionObject>> objectsByCategory = this.getObjects();
        AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().
                getEntityRepository(EntityType.AttributeValue.getValue());

        boolean isProductTypeDimension = (budgetDimensionElementType == BudgetDimensionElementType.ProductType);

        int categoriesCount = objectsByCategory.size();

        SparseArray<ConsumerPromotionObject> objects;
        int objectsCount;

        ConsumerPromotionObject consumerPromotionObject;
        ConsumerPromotionObject object = null;

        for (int categoryIndex = 0; object == null && categoryIndex < categoriesCount; categoryIndex++)
        {
            objects = objectsByCategory.valueAt(categoryIndex);
            objectsCount = objects.size();

            for (int objectIndex = 0; object == null && objectIndex < objectsCount; objectIndex++)
            {
                consumerPromotionObject = objects.valueAt(objectIndex);

                // For a product type dimension, and for objects that are attribute entries, the
                // object id is compared directly with the element id. Other objects are matched
                // through their one-of-many entry for the feature attribute, which costs one
                // repository query per object.
                if (isProductTypeDimension || consumerPromotionObject.getObjectEntityId() ==
                        EntityType.AttributeEntry.getValue())
                {
                    if (consumerPromotionObject.getObjectEntityElementId().compareTo(entityElementId) == 0)
                    {
                        object = consumerPromotionObject;
                    }
                }
                else
                {
                    Integer attributeEntryId = attributeValueRepository.findAttributeOneOfManyValue(
                            featureEntityElementId,
                            consumerPromotionObject.getObjectEntityId(),
                            consumerPromotionObject.getObjectEntityElementId());

                    if (attributeEntryId != null && attributeEntryId.compareTo(entityElementId) == 0)
                    {
                        object = consumerPromotionObject;
                    }
                }
            }
        }

        String name = null;

        if (object != null)
        {
            name = object.getProductDimensionElementName(budgetDimensionElementType, featureEntityElementId,
                    entityElementId);
        }

        // When nothing matches or the object gives no name, the literal text NULL is returned,
        // never null.
        if (name == null)
        {
            name = String.valueOf("NULL");
        }

        return name;
    }

//</editor-fold>

  public List<Integer> getRestrictionProductIdList(Integer consumerPromotionTypeObjectCategoryId, Integer productCatalogId) {
    // Null when the category or the catalog has no registered list.
    Map<Integer, List<Integer>> productListMap = _restrictionProductIdList.get(consumerPromotionTypeObjectCategoryId);
    if (productListMap == null) {
      return null;
    }
    else {
      return productListMap.get(productCatalogId);
    }
  }

  @Override
  public String getSalesPromotionDimensionElementName(
      BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
      throws Exception
  {
    return null;
  }
  
  public Integer getSelectedBudgetId()
  {
    return _selectedBudgetId;
  }

  public void setSelectedBudgetId(Integer selectedBudgetId) throws Exception
  {
    _selectedBudgetId = selectedBudgetId;

    onPropertyChange("SelectedBudgetId", _selectedBudgetId);

    modified();
  }
  
  public Integer getSelectedBudgetUseDefinitionId()
  {
    return _selectedBudgetUseDefinitionId;
  }

  public void setSelectedBudgetUseDefinitionId(Integer selectedBudgetUseDefinitionId) throws Exception
  {
    // Only a promotion with id 0 can change its budget selection; later calls return silently.
    if (isNew() == false)
    {
      return;
    }

    // The first change snapshots the unnarrowed budgets through loadOriginalBudget, which fills
    // only an empty snapshot.
    boolean changed = !Binding.objectsEqual(_selectedBudgetUseDefinitionId, selectedBudgetUseDefinitionId);
    _selectedBudgetUseDefinitionId = selectedBudgetUseDefinitionId;

    if (changed == true)
    {
      loadOriginalBudget();
    }

    // Always runs, even without a change; with a null definition id or no saved type list it does
    // nothing.
    reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);

    onPropertyChange("SelectedBudgetUseDefinitionId", _selectedBudgetUseDefinitionId);

    modified();
  }

  public String getSelectedBudgetUseDefinitionName() throws Exception
  {
     // While the flag is set, getBudgetTypesList returns null to the budget type service during
     // the name lookup.
     _needReloadAllBudgetTypes = true;
     String result = getBudgetTypeService().getBudgetTypeName(_selectedBudgetUseDefinitionId, this);
     _needReloadAllBudgetTypes = false;

    return result;
  }

  @Override
  public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension,
                                                          boolean isSalesPromotionDimension,
                                                          BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId)
  {
    return null;
  }

  public BigDecimal getSettledCost()
  {
    return _settledCost;
  }

  public void setSettledCost(BigDecimal settledCost) throws Exception
  {
    _settledCost = settledCost;
    onPropertyChange("SettledCost", _settledCost);
    modified();
  }
  
  public boolean getShouldValidateMandatoryCategoryObjects() {
    return _shouldValidateMandatoryCategoryObjects;
  }

  public void setShouldValidateMandatoryCategoryObjects(boolean _shouldValidateMandatoryCategoryObjects) {
    this._shouldValidateMandatoryCategoryObjects = _shouldValidateMandatoryCategoryObjects;
  }

  public String getSimpleFeaturesConcatenation() throws Exception
  {
    // Joins simple attribute values as attributeId|value pairs separated by #, skipping attributes
    // whose value text is null. Example: 3 with value abc and 4 with value 2 give 3|abc#4|2.
    final StringBuilder result = new StringBuilder();

    final char itemSeperator = '#';
    final char itemKeyValueSeperator = '|';

    Map<Integer, AttributeValue> simpleAttributes = getSimpleAttributes();

    for (AttributeValue attributeValue : simpleAttributes.values())
    {
      final String value = attributeValue.getValueAsString();

      if (value == null)
      {
        continue;
      }

      if (result.length() > 0)
      {
        result.append(itemSeperator);
      }

      result.append(attributeValue.getAttributeId());
      result.append(itemKeyValueSeperator);
      result.append(value);
    }

    return result.toString();
  }
  
  @Nullable public Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> getSingleConsumerPromotionRoles() throws Exception
  {
    // Roles are loaded on demand; the returned map is the live cache that
    // reloadConsumerPromotionRoles clears.
    loadConsumerPromotionRoles();

    return _singleConsumerPromotionRoles;
  }
  
  @Override
  public Integer getSourceFactEntityElementId()
  {
    return null;
  }
  
  public Date getStatusChangeDate()
  {
    return _statusChangeDate;
  }

  @Override
  @Nullable public Integer getStatusId()
  {
    return _statusId;
  }

  public void setStatusId(Integer statusId) throws Exception
  {
    // Any status id, null included, is taken as is; then the name is reloaded, the change time is
    // set to now, and listeners are notified.
    _statusId = statusId;

    loadStatusName();

    updateChangeDate();

    onPropertyChange("StatusId", statusId);

    modified();
  }
  public List<StatusMarkerDefinition> getStatusMarker() throws Exception
  {
    return getStatusMarker(_statusId);
  }
  public List<StatusMarkerDefinition> getStatusMarker(Integer statusId) throws Exception
  {
    // The marker map is loaded lazily on the first lookup and reused for every status of the same
    // workflow.
    if(_statusMarkerMap.isEmpty())
    {
      loadStatusMarkerMap();
    }

    List<StatusMarkerDefinition> statusMarkerDefinition = null;
    // Null for a null status or for one missing from the workflow map.
    if(statusId != null)
    {
      statusMarkerDefinition = _statusMarkerMap.get(statusId);
    }

    return statusMarkerDefinition;
  }
  
  public String getStatusName() throws Exception
  {
    // First re-reads the stored status, which may replace the current one under the rules in
    // reloadStatusId, so this getter can change state and runs a repository query.
    reloadStatusId();

    return _statusName;
  }

  public void setStatusName(String statusName)
  {
    this._statusName = statusName;
  }

  public StatusWorkflowDefinition getStatusWorkflowDefinition()
  {
    return _statusWorkflowDefinition;
  }
  
  public Integer getStatusWorkflowDefinitionId()
  {
    return _statusWorkflowDefinitionId;
  }
  
  public Date getSystemCreateDate()
  {
    return _systemCreateDate;
  }

  public void setSystemCreateDate(Date systemCreateDate) throws Exception
  {
    _systemCreateDate = systemCreateDate;

    onPropertyChange("SystemCreateDate", _systemCreateDate);

    modified();
  }

  public ConsumerPromotion getTemplateConsumerPromotion()
  {
    return _templateConsumerPromotion;
  }

  public Integer getTemplateConsumerPromotionId()
  {
    return _templateConsumerPromotionId;
  }

  public void setTemplateConsumerPromotionId(Integer templateConsumerPromotionId) throws Exception
  {
    _templateConsumerPromotionId = templateConsumerPromotionId;

    // After construction the copy happens at once; before that, afterCreation performs it.
    if (_entityCreated == true)
    {
      copyFromTemplate(_templateConsumerPromotionId);
    }
  }

  public BinaryFileCollection getThumbnailCollection() throws Exception
  {
    BinaryFileCollection result = new BinaryFileCollection();

    // Always passed as the template flag of the photo context.
    boolean isTemplate = true;

    // Every photo from every photo collection attribute is added, in map order.
    Collection<AttributePhotoCollectionValue> photoCollections = getPhotoCollectionAttributes().values();

    if (photoCollections.isEmpty() == false)
    {
      for (AttributePhotoCollectionValue photoCollection : photoCollections)
      {

        for (AttributePhotoValue item : photoCollection.getValue())
        {
          result.add(item);
        }
      }
    }
    PartyRole partyRole = getPartyRole();

    String partyRoleShortName = null;
    if (partyRole != null)
      partyRoleShortName = partyRole.getShortName();

    // The context carries attribute id 0 and covers the whole collection rather than one
    // attribute.
    result.setPhotoContext(new PhotoHistoryContext(
        getEntityId(),
        null,
        0,
        PhotoHistoryContextType.ConsumerPromotion.getValue(),
        _consumerPromotionDefinitionId,
        _clientPartyRoleId,
        isTemplate,
        _consumerPromotionTypeId,
        partyRoleShortName));

    return result;
  }

  public boolean getUIShowBudgetMenu() throws Exception
  {
   // Shows the budget menu for a promotion not flagged _isNew that has a stored selection, or
   // whenever any budget is loaded.
   return (_isNew == false && _selectedBudgetUseDefinitionId != null && userMustSelectBudget()) || !
        getBudgetsList().isEmpty();
  }
  
  public Integer getUIShowCardAfterCreation()
  {
    // Shows the card after creation only for a promotion that neither came from storage nor
    // belongs to a communication.
    return (_wasLoadedFromDatabase == false && _communicationId == null) ? 1 : 0;
  }
  
  public boolean getUIShowCost() throws Exception
  {
    boolean result = false;

    // Parameter 162 is read once; the result is true when its integer values include -3313, and it
    // is cached in _showCost.
    if(_showCost == null)
    {
      IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
          162, _consumerPromotionTypeId, this);

      if(parameterValue != null && parameterValue.hasValue())
      {
        Collection<Integer> values = parameterValue.getIntValues();
        List<Integer> list = new ArrayList<>(values);
        if(list.contains(-3313))
          result = true;
      }
      _showCost = result;
    }
    else
    {
      result = _showCost.booleanValue();
    }

    return result;
  }

  public int getUIShowCreateUsingTemplate()
      throws Exception
  {
    // Offered only for a promotion flagged _isNew that is not itself made from a template, and
    // only while parameter 258 is non-zero.
    boolean result = _isNew == true && _templateConsumerPromotion == null && getCreateConsumerPromotionFromTemplate() == true;

    // A central promotion also needs a definition that is not a detailed central contract and
    // whose getCanBeRealized is non-zero.
    if (result == true && isLocalPromotion() == false) {
      result = getIsCentralContractDetailed() == false && _consumerPromotionDefinition != null
               && _consumerPromotionDefinition.getCanBeRealized() != 0;
    }

    return result ? 1 : 0;
  }
  
  public boolean getUIShowPlannedCost() throws Exception
  {
    boolean result = false;

    if(_showPlannedCost == null)
    {
      IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
          162, _consumerPromotionTypeId, this);

      if(parameterValue != null && parameterValue.hasValue())
      {
        Collection<Integer> values = parameterValue.getIntValues();
        List<Integer> list = new ArrayList<>(values);

        if(list.contains(-3312))
          result = true;
      }

      _showPlannedCost = result;
    }
    else
    {
      result = _showPlannedCost.booleanValue();
    }


    return result;
  }

  public int getUIShowUseAsTemplate()
      throws Exception
  {
    // Same rules as getUIShowCreateUsingTemplate, except that blocked actions, not the new flag,
    // rule it out.
    boolean result = _blockActions == false && _templateConsumerPromotion == null && getCreateConsumerPromotionFromTemplate() == true;

    if (result == true && isLocalPromotion() == false) {
      result = getIsCentralContractDetailed() == false && _consumerPromotionDefinition != null
               && _consumerPromotionDefinition.getCanBeRealized() != 0;
    }

    return result ? 1 : 0;
  }

  public int getUIStartDateEnabled()
  {
    int ret = 1;
    // Under dates-control value -2958, a promotion not flagged _isNew may change its start only
    // while the start lies after now; in every other case the start is enabled.
    if(!_isNew && _datesControlParameterValue != null && _datesControlParameterValue.intValue() == -2958)
    {
      Date date = new Date();
      if(date.before(getDateStart()))
        ret = 1;
      else
        ret = 0;
    }
    return ret;
  }
  
  @Override
  public PropertyValidation getValidateInfo(String propertyName) throws Exception
  {
    // Stays null for a date checked under a dates-control value other than -2957 and -2958. A
    // DateStart check for a promotion not flagged _isNew falls through to the superclass.
    PropertyValidation propertyValidation = null;

    if (propertyName.equals("ClientPartyRoleId") == true)
    {
      // A local promotion only needs a client.
      if (isLocalPromotion() == true)
      {
        propertyValidation = EntityValidationHelper.validateId(this, propertyName,
            _clientPartyRoleId, CLIENT_NOT_SET_ERROR, true);
      }
      else
      {
        // A central promotion builds the result by hand, so that multiplicity and availability
        // errors can sit next to the missing-client error.
        propertyValidation = new PropertyValidation();
        propertyValidation.setPropertyName(propertyName);

        List<ValidationInfo> validationInfoList = propertyValidation.getValidationInfoCollection();

        if (_clientPartyRoleId == null)
        {
          ValidationInfo info = new ValidationInfo();

          info.setValidationType(ValidationType.Error);
          info.setMessage(CLIENT_NOT_SET_ERROR);

          validationInfoList.add(info);
        }
        else if (isNew() == true)
        {
          // Multiplicity is checked only while the last date validation passed. validate checks
          // the client before the dates, so this reads the outcome of the previous validation run,
          // or true at first.
          if (_isScheduleValid == true && checkMultiplicity() == false)
          {
            ValidationInfo info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(MULTIPLICITY_ERROR);

            validationInfoList.add(info);
          }

          // Availability comes from the definition's rule set; a central promotion with no
          // definition is reported unavailable.
          if (checkAvailability() == false)
          {
            ValidationInfo info = new ValidationInfo();

            info.setValidationType(ValidationType.Error);
            info.setMessage(AVAILABILITY_CHECK_ERROR);

            validationInfoList.add(info);
          }
        }

        // An empty ValidationInfo is added when no error was found, so the result always holds at
        // least one entry.
        if (validationInfoList.isEmpty() == true)
        {
          ValidationInfo info = new ValidationInfo();

          validationInfoList.add(info);
        }
      }
    }
    else if (propertyName.equals("DateStart") == true && _isNew)
    {
      // DateStart validation starts by forgetting any chosen schedule and assuming the dates are
      // valid.
      _validSchedule = null;
      // Docowa zmienna konttrolująca uruchamianie sprawdzenia czy Konsument przystąpił do grupy
      _isScheduleValid = true;
      // Dates-control -2958 bounds the start by the create date and the definition end. Any other
      // non-null value except -2957 skips the check. Null and -2957 use the definition range, with
      // a schedule fallback.
      if(_datesControlParameterValue != null && _datesControlParameterValue.intValue() != -2957)
      {
        if(_datesControlParameterValue.intValue() == -2958)
        {
          // The time is stripped from the create date, so the bound is the start of the creation
          // day.
          Date minDate = _createDate;
          minDate = DateCalculator.getDateWithoutTime(minDate);
          Date maxDate = _consumerPromotionDefinition == null ? null : _consumerPromotionDefinition.getEndDate();
          propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateStart,
                  DATE_START_REQUIRED_ERROR, true, minDate, DATE_START_MIN_ERROR, maxDate, DATE_START_MAX_ERROR, RANGE_VALUE_ERROR_MESSAGE);
          _isScheduleValid = propertyValidation.isCorrect();
        }
      }
      else
      {
        Date minDate = null;
        Date maxDate = null;

        // Local promotions have no range. Central ones use the definition's start and end, so a
        // central promotion requires a definition here.
        if (isLocalPromotion() == false)
        {
          minDate = _consumerPromotionDefinition.getStartDate();
          maxDate = _consumerPromotionDefinition.getEndDate();
        }
        propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateStart, DATE_START_REQUIRED_ERROR,
            true, minDate, DATE_START_MIN_ERROR, maxDate, DATE_START_MAX_ERROR,
            RANGE_VALUE_ERROR_MESSAGE);

        // Outside the definition range, a matching schedule can still make the start valid. Any
        // result from isInAnyShedule replaces the failed one, and that result may itself be an
        // error for the first future schedule.
        if (propertyValidation.isCorrect() == false)
        {
          PropertyValidation inAnySheduleValidationResult = isInAnyShedule();

          if (inAnySheduleValidationResult != null)
          {
            propertyValidation = inAnySheduleValidationResult;
          }
        }

        _isScheduleValid = propertyValidation.isCorrect();
      }
    }
    else if (propertyName.equals("DateEnd") == true)
    {
      // Same choice of rules by dates-control value as for DateStart, but this check also runs for
      // promotions not flagged _isNew.
      if(_datesControlParameterValue !=null && _datesControlParameterValue.intValue() != -2957)
      {
        if(_datesControlParameterValue.intValue() == -2958)
        {
          Date minDate = _createDate;
          // When the end differs from the definition end, the lower bound becomes today if today
          // is later than the create date. Example: created on the 1st and the end changed on the
          // 10th, so the minimum is the 10th.
          if(_dateEndModified)
          {
            Date now = new Date();
            now = DateCalculator.getDateWithoutTime(now);
            if(now.after(minDate))
              minDate = now;
          }

          minDate = DateCalculator.getDateWithoutTime(minDate);
          Date date;
          if(_consumerPromotionDefinition == null)
            date = null;
          else
            date = _consumerPromotionDefinition.getEndDate();
          propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateEnd, DATE_END_REQUIRED_ERROR, true,
                  minDate, DATE_END_MIN_ERROR, date, DATE_END_MAX_ERROR,
                  RANGE_VALUE_ERROR_MESSAGE);
        }
      }
      else
      {
        Date minDate = null;
        Date maxDate = null;

        if (isLocalPromotion() == false)
        {
          minDate = _consumerPromotionDefinition.getStartDate();
          maxDate = _consumerPromotionDefinition.getEndDate();

          // For a promotion flagged _isNew, the schedule picked during DateStart validation
          // overrides the definition range.
          if(_isNew && _validSchedule != null)
          {
            minDate = _validSchedule.getDateStart();
            maxDate = _validSchedule.getDateEnd();
          }
        }
        propertyValidation = EntityValidationHelper.validateDate(this, propertyName, _dateEnd, DATE_END_REQUIRED_ERROR,
            true, minDate, DATE_END_MIN_ERROR, maxDate, DATE_END_MAX_ERROR,
            RANGE_VALUE_ERROR_MESSAGE);
      }

      // The flag now reflects the end date result, and the duration check below runs only if it
      // passed.
      if (propertyValidation != null)
      {
        _isScheduleValid = ValidationChecker.isInfoCollectionValid(propertyValidation.getValidationInfoCollection());
      }

      if (!isLocalPromotion() && _isScheduleValid && _dateStart != null)
      {
        // The difference in days between start and end must reach the definition minimum. Example:
        // a difference of 4 with a minimum of 7 gives the duration error followed by 7 and the
        // days text.
        int diff = DateCalculator.getDiffBetweenDates(_dateStart, _dateEnd, DateCalculator.DiffType.Days);
        Integer minimumDuration = _consumerPromotionDefinition.getMinimumDuration();
        if (minimumDuration != null && diff < minimumDuration)
        {
          StringBuilder errorMessage = new StringBuilder(DURATION_ERROR);
          errorMessage.append(" ").append(minimumDuration).append(" ").append(DateCalculator.getDaysText());
          propertyValidation = EntityValidationHelper.getErrorValidation(propertyName, errorMessage.toString());
          _isScheduleValid = false;
        }
      }
    }
    else if (propertyName.equals("StatusId") == true)
    {
      propertyValidation = EntityValidationHelper.validateId(this, propertyName,
          _statusId, STATUS_REQUIREMENT_ERROR, true);
    }
    else if (propertyName.equals("Name") == true)
    {
      propertyValidation = EntityValidationHelper.validateText(this, propertyName, _name,
          NAME_REQUIREMENT_ERROR, true);
    }
    else if (propertyName.equals("SelectedBudgetUseDefinitionId") == true)
    {
      propertyValidation = EntityValidationHelper.validateId(this, propertyName,
      _selectedBudgetUseDefinitionId, SELECTED_BUDGET_USE_DEFINITION_ERROR, true);
    }
    else
    {
      // Properties not handled above are validated by the superclass.
      propertyValidation = super.getValidateInfo(propertyName);
    }

    return propertyValidation;
  }

  @Override
  public BigDecimal getValueByBudgetOperationValueType(
      BudgetOperationValueType operationValueType,
      boolean isSalesPromotionDimension, BudgetDimensionElementType budgetDimensionElementType,
      Integer salesPromotionEntityElementId, Budget budget, Integer timeEntityElementId)
      throws Exception
  {
    BigDecimal result;

    // Maps each header operation type to a value of this promotion; anything unlisted counts as
    // zero, and a null result becomes zero.
    switch (operationValueType)
    {
      case PlannedPromotionCost: result = getPlanedCost(); break;
      case PromotionCost: result = getCost(); break;
      case PlannedPromotionWithActivityCost: result = getPlannedPromotionWithActivityCost(); break;
      case PromotionWithActivityCost: result = getPromotionWithActivityCost(); break;
      // Both actual value types use the cost, falling back to the planned cost when no cost is
      // set.
      case PromotionActualLocalValueCost:
      case PromotionActualCentralValueCost: result = getPromotionCost(); break;
      case NumberOfContract: result = getNumberOfContract(); break;
      // Counts activities within the budget's time element, as getNumberOfActivity describes.
      case NumberOfActivity: result = getNumberOfActivity(budget, timeEntityElementId); break;
      case QuantityOfObjectsOfCategoryForRealization :result = getQuantityOfAllObjectsOfCategory(); break;
      case CostOfObjectsOfCategoryForRealization: result = getCostOfAllObjectsOfCategory(); break;
      default: result = BigDecimal.ZERO;
    }

    if (result == null)
    {
      result = BigDecimal.ZERO;
    }

    return result;
  }

    @Override
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType,
                                                         BudgetOperationValueType operationValueType,
                                                         BudgetDimensionElementType budgetDimensionElementType,
                                                         Integer entityElementId,
                                                         boolean isSalesPromotionDimension,
                                                         BudgetDimensionElementType salesPromotionBudgetDimensionElementType,
                                                         Integer salesPromotionEntityElementId)
    {
        BigDecimal result;

        try
        {
            // Only the object category types are valued per product dimension element; all others
            // give zero.
            switch (operationValueType)
            {
                case QuantityOfObjectsOfCategoryForRealization:
                    result = this.getQuantityOfObjectsOfCategory(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                case CostOfObjectsOfCategoryForRealization:
                    result = this.getCostOfObjectsOfCategory(budgetType, budgetDimensionElementType, entityElementId);
                    break;
                default:
                    result = BigDecimal.ZERO;
                    break;
            }

            if (result == null)
            {
                result = BigDecimal.ZERO;
            }
        }
        catch (Exception exception)
        {
            // Errors are handed to ExceptionHandler and reported as zero instead of being thrown,
            // since this override declares no checked exception.
            ExceptionHandler.handleException(exception);

            result = BigDecimal.ZERO;
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Matches equals, which also compares ids.
        return this._consumerPromotionId;
    }

    public boolean isAutomaticGeneratedCentralContactDetaited() throws Exception
    {
        // True for a type initialized with method 4 whose definition registers automatically,
        // either when a communication starts or for all party roles in the profile. A promotion
        // without a definition is never automatic.
        ConsumerPromotionType consumerPromotionType = getConsumerPromotionType();
        boolean isCentralContractsDetailed = false;
        if (consumerPromotionType != null)
        {
            Integer initializationMethod = consumerPromotionType.getInitializationMethod();
            if (initializationMethod != null && initializationMethod.intValue() == 4)
            {
                isCentralContractsDetailed = true;
            }
            else
            {
                isCentralContractsDetailed = false;
            }
        }

        boolean isAutomaticRegistration = false;
        ConsumerPromotionDefinition consumerPromotionDefinition = getConsumerPromotionDefinition();
        if (consumerPromotionDefinition != null)
        {
            ConsumerPromotionRegistrationMode registrationMode = consumerPromotionDefinition.getPromotionTypeRegistrationMode();
            if (!registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication)
                    && !registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticForAllPartyRoleInProfile))
            {
                isAutomaticRegistration = false;
            }
            else
            {
                isAutomaticRegistration = true;
            }
        }

        return isCentralContractsDetailed && isAutomaticRegistration;
    }

    public boolean isBudgetStructureDimensionAttributeChanged()
    {
        return _budgetStructureDimensionAttributeChanged;
    }

    public boolean isBudgetTimeDimensionAttributeChanged()
    {
        return _budgetTimeDimensionAttributeChanged;
    }

    public boolean isDeleted()
    {
        // A null state counts as not deleted.
        EntityState state = getState();
        return state != null && state.equals(EntityState.Deleted);
    }

    @Override
    public boolean isInStatus(@Nullable Integer statusId) throws Exception
    {
        // A null status asks whether the current status carries the Executed marker; otherwise
        // this is a plain id comparison.
        return statusId == null ? isInStatusWithMarkerExecuted() : _statusId != null && _statusId.equals(statusId);
    }

    public boolean isInStatusWithDeletedMarker() throws Exception
    {
        boolean result = false;
        List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
        if (statusMarkers != null)
        {
            result = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Deleted);
        }

        return result;
    }

    public boolean isInStatusWithMarkerExecuted()
    {
        return isStatusHasMarkerExecuted(_statusId);
    }

    public boolean isInStatusWithNewMarker() throws Exception
    {
        boolean result = false;
        List<StatusMarkerDefinition> statusMarkers = getStatusMarker();
        if (statusMarkers != null)
        {
            result = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.New);
        }

        return result;
    }

    public boolean isLocalPromotion()
    {
        return _isLocal;
    }

    public boolean isNew()
    {
        // Id 0 means not yet stored. This differs from the _isNew field, which only the
        // no-argument constructor sets and which several methods read instead.
        return _consumerPromotionId == 0;
    }

    @Override
    public boolean isProductLineUndeleted(Integer productEntityElementId)
    {
        return true;
    }

    @Override
    public boolean isStatusChangedToStatus(@Nullable Integer statusId) throws Exception
    {
        // With a null id, the result is true when the status changed and the new status carries
        // the Executed marker; otherwise it is true when the status changed to exactly that id.
        // Example: initial 3 and current 8 give true for 8 and false for 3.
        boolean result = true;
        if (statusId == null)
        {
            if (!didStatusChanged() || !isInStatusWithMarkerExecuted())
            {
                result = false;
            }
        }
        else if (!didStatusChanged() || _statusId == null || !_statusId.equals(statusId))
        {
            result = false;
        }

        return result;
    }

    /* Woven code. */

    private static final void headerPersist_aroundBody8(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // headerPersist, persist and tmpPersist all run persistBody. They differ only in their
            // join point, so the aspect and the manager can treat each entry point on its own.
            ajc$this.persistBody();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void headerPersist() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_4, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_4);
            headerPersist_aroundBody9$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_4);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_4);
        }
    }

    private static final void loadActivities_aroundBody10(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            ConsumerPromotionActivityRepository activitiesRepository = ajc$this.getConsumerPromotionActivityRepository();

            // Replaces the array reference. Arrays handed out earlier keep their old content
            // unless reloadActivities cleared them first.
            ajc$this._consumerPromotionActivities = activitiesRepository.findActivitiesForPromotionRealization(ajc$this);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadActivities() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_5, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_5);
            loadActivities_aroundBody11$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_5);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_5);
        }
    }

    private static final void loadActivitiesBudget_aroundBody12(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // Activities are reloaded from storage, so the budgets match their current state.
            ajc$this.reloadActivities();

            SparseArray<ConsumerPromotionActivity> activities = ajc$this.getActivities();
            // All activity budget state is cleared before rebuilding, so activities that are gone,
            // or no longer included, drop out.
            ajc$this._activityCategorisationByBudgetType.clear();
            ajc$this._activityBudgets = null;
            ajc$this._activitiesBudgets.clear();
            int activitiesSize = activities.size();
            for (int i = 0; i < activitiesSize; i++)
            {
                ConsumerPromotionActivity activity = activities.valueAt(i);
                ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType =
                        activity.getConsumerPromotionTypeAvailableActivityType(ajc$this._consumerPromotionTypeId);

                // Only activities whose available activity type for this promotion type is
                // included in the budget load budgets.
                if (consumerPromotionTypeAvailableActivityType != null && consumerPromotionTypeAvailableActivityType.isIncludeInBudget())
                {
                    ajc$this.loadActivityBudget(activity);
                }
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadActivitiesBudget() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_6, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_6);
            loadActivitiesBudget_aroundBody13$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_6);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_6);
        }
    }

    private static final void loadBudgetData_aroundBody14(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // Loads header budgets without the source fact log, including header and position
            // budgets when the user must select a budget.
            ajc$this.loadBudgetData(true, ajc$this.userMustSelectBudget());
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void loadBudgetData() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_7, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_7);
            loadBudgetData_aroundBody15$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_7);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_7);
        }
    }

    @Override
    public void loadBudgetData(boolean exceptSourceFactLog) throws Exception
    {
        BudgetRepository budgetRepository = this.getBudgetRepository();

        // Overload used through the superclass contract; it replaces the header budgets.
        this._budgets = budgetRepository.loadBudgets(this, exceptSourceFactLog);
    }

    public void loadBudgetData(boolean exceptSourceFactLog, boolean loadAllHeaderAndPositionBudget) throws Exception
    {
        BudgetRepository budgetRepository = this.getBudgetRepository();

        this._budgets = budgetRepository.loadBudgets(this, null, null, exceptSourceFactLog, loadAllHeaderAndPositionBudget);
    }

    private static final void loadBudgetTypeData_aroundBody16(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            BudgetTypeRepository budgetTypeRepository = (BudgetTypeRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.BudgetType.getValue());

            // Finds the budget types for this fact, passing the selected budget use definition
            // along.
            ajc$this._budgetTypes = budgetTypeRepository.findDefinitionsForFact(ajc$this,
                    ajc$this._selectedBudgetUseDefinitionId);

            // When the user selects a budget, the full list is kept separately, because
            // reloadSelectedBudget narrows _budgetTypes in place.
            if (ajc$this.userMustSelectBudget())
            {
                if (ajc$this._originalBudgetTypes == null)
                {
                    ajc$this._originalBudgetTypes = new ArrayList<>();
                }

                ajc$this._originalBudgetTypes.clear();
                ajc$this._originalBudgetTypes.addAll(ajc$this._budgetTypes);
            }

            // Drops the header budgets and re-collects lock attributes, so callers must load
            // budget data afterwards.
            ajc$this.loadBudgetTypeDataRelation();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void loadBudgetTypeData() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_8, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_8);
            loadBudgetTypeData_aroundBody17$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_8);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_8);
        }
    }

    private static final void loadBudgetsForObjects_aroundBody18(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            BudgetRepository budgetRepository = ajc$this.getBudgetRepository();

            // Objects are reloaded first and the three object budget structures are cleared, so
            // removed objects drop out.
            ajc$this.reloadObjects();
            SparseArray<SparseArray<ConsumerPromotionObject>> objectsByCategory = ajc$this.getObjects();
            ajc$this._objectCategorisationByBudgetType.clear();
            ajc$this._allBudgetsForObjects.clear();
            ajc$this._budgetsForObjectByObject.clear();

            int categoriesCount = objectsByCategory.size();
            for (int categoryIndex = 0; categoryIndex < categoriesCount; categoryIndex++)
            {
                int consumerPromotionObjectCategoryId = objectsByCategory.keyAt(categoryIndex);
                ConsumerPromotionTypeObjectCategoryRepository consPromTypeObjCatRepository = ajc$this.getConsumerPromotionTypeObjectCategoryRepository();
                ConsumerPromotionTypeObjectCategory consPromTypeObjCat = consPromTypeObjCatRepository.getType(
                        consumerPromotionObjectCategoryId, ajc$this.getConsumerPromotionTypeId());
                // Only categories whose configuration for this promotion type is included in
                // budgets count; categories without a configuration are skipped.
                if (consPromTypeObjCat != null && consPromTypeObjCat.isIncludeInBudget())
                {
                    SparseArray<ConsumerPromotionObject> objects = objectsByCategory.valueAt(categoryIndex);
                    int objectsCount = objects.size();

                    for (int objectIndex = 0; objectIndex < objectsCount; objectIndex++)
                    {
                        ConsumerPromotionObject consumerPromotionObject = objects.valueAt(objectIndex);
                        // Budgets are loaded per object, using the object's entity element id.
                        List<Budget> budgetsForObject = budgetRepository.loadBudgets(consumerPromotionObject, consumerPromotionObject.getObjectEntityElementId(), null, true);

                        // Each object's list is kept, even when it is empty.
                        ajc$this._budgetsForObjectByObject.put(consumerPromotionObject.getConsumerPromotionObjectId(), budgetsForObject);

                        for (Budget budget : budgetsForObject)
                        {
                            // Only product objects are recorded in the object categorisation map.
                            if (consumerPromotionObject.getObjectEntityId().intValue() == EntityType.Product.getValue())
                            {
                                ajc$this.addObjectCategorisation(consumerPromotionObject.getObjectEntityElementId(), budget);
                            }

                            // The union keeps one copy of a budget shared between objects, using
                            // Budget equality.
                            if (!ajc$this._allBudgetsForObjects.contains(budget))
                            {
                                ajc$this._allBudgetsForObjects.add(budget);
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

    public void loadBudgetsForObjects() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_9, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_9);
            loadBudgetsForObjects_aroundBody19$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_9);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_9);
        }
    }

    private static final void loadObjects_aroundBody20(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            ConsumerPromotionObjectRepository objectRepository = (ConsumerPromotionObjectRepository)RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());

            // Objects are fetched for this promotion's realization and replace the previous array.
            ajc$this._consumerPromotionObjects = objectRepository.findObjectsForPromotionRealization(ajc$this);

            // When parameter 182 is 1, loading objects also rewrites the planned cost, which marks
            // the promotion modified.
            ajc$this.calculateCostFromPositions();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void loadObjects() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_10, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_10);
            loadObjects_aroundBody21$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_10);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_10);
        }
    }

    private static final void loadOtherBudgetData_aroundBody22(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            // Activity budgets load before object budgets; each step also reloads its activities
            // or objects.
            ajc$this.loadActivitiesBudget();
            ajc$this.loadBudgetsForObjects();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void loadOtherBudgetData() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_11, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_11);
            loadOtherBudgetData_aroundBody23$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_11);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_11);
        }
    }

    private static final void lockBudgetAttributes_aroundBody24(ConsumerPromotion ajc$this, JoinPoint point)
    {
        try
        {
            ajc$this.lockAttributesFromBudgets();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void lockBudgetAttributes() throws Exception
    {
        JoinPoint point = Factory.makeJP(ajc$tjp_12, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_12);
            lockBudgetAttributes_aroundBody25$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_12);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_12);
        }
    }

	
	public void setRestrictionAttributeId(List<Integer> restrictionAttributeIds)
	{
		_restrictionAttributeIds = restrictionAttributeIds;
	}
	
	public void lockRestrictionAttributes() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_13, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_13);
			lockRestrictionAttributes_aroundBody27$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_13);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_13);
		}
	}

	private static final void lockRestrictionAttributes_aroundBody26(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			// Nothing is locked without restriction attribute ids.
			if ((promotion._restrictionAttributeIds == null) || (promotion._restrictionAttributeIds.isEmpty()))
			{
				return;
			}

			AttributeValue restrictionAttributeValue;

			for (Integer attributeId : promotion._restrictionAttributeIds)
			{
				restrictionAttributeValue = promotion.getAttributeValue(attributeId);

				if (restrictionAttributeValue != null)
				{
					// Attributes missing from this promotion are skipped.
					restrictionAttributeValue.setIsReadOnly(true);
				}
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	@Override
	public void modifyField(int entityFieldId, Object value) throws Exception
	{
		// value arrives as Object, so the STATUS_ID case resolves to setStatusId(Object), which
		// ignores non-Integer values. The other cases cast, and a wrong type throws
		// ClassCastException. Unlisted ids do nothing.
		switch (entityFieldId)
		{
			case STATUS_ID:
				setStatusId(value);
				break;
			case NAME:
				setName((String)value);
				break;
			case DESCRIPTION:
				setDescription((String)value);
				break;
			case COMMENTS:
				setComments((String)value);
				break;
			case PLANED_COST:
				setPlanedCost((BigDecimal)value);
				break;
			case COST:
				setCost((BigDecimal)value);
				break;
		}
	}

	@Override
	public void persist() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_14, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_14);
			persist_aroundBody29$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_14);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_14);
		}
	}

	private static final void persist_aroundBody28(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			promotion.persistBody();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	@Override
	public void reloadBudgetBeforePersist() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_15, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_15);
			reloadBudgetBeforePersist_aroundBody31$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_15);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_15);
		}
	}

	private static final void reloadBudgetBeforePersist_aroundBody30(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			// Only promotions flagged _isNew refresh their header budgets before saving, without
			// the all-header-and-position mode, and then take the first budget's id as the
			// selection.
			if(promotion._isNew)
			{
				// Load budget.
				promotion.loadBudgetData(true, false);

				// Reload selected budget id.
				promotion.reloadSelectedBudgetId();
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	public void reloadConsumerPromotionRoles() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_16, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_16);
			reloadConsumerPromotionRoles_aroundBody33$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_16);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_16);
		}
	}

	private static final void reloadConsumerPromotionRoles_aroundBody32(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			// All three caches are cleared before being dropped, so maps and lists handed out
			// earlier become empty. Setting them to null makes loadConsumerPromotionRoles reload
			// them.
			if (promotion._multipleConsumerPromotionRoles != null)
			{
				promotion._multipleConsumerPromotionRoles.clear();
			}

			promotion._multipleConsumerPromotionRoles = null;

			if (promotion._singleConsumerPromotionRoles != null)
			{
				promotion._singleConsumerPromotionRoles.clear();
			}

			promotion._singleConsumerPromotionRoles = null;

			if (promotion._consumerPromotionRoles != null)
			{
				promotion._consumerPromotionRoles.clear();
			}

			promotion._consumerPromotionRoles = null;

			promotion.loadConsumerPromotionRoles();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	public void remove() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_17, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_17);
			remove_aroundBody35$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_17);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_17);
		}
	}

	private static final void remove_aroundBody34(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			// The persist call goes through its own wrapper, so the persist advice runs nested
			// inside the remove advice.
			promotion.setState(EntityState.Deleted);

			promotion.persist();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
	
	public void setCurrentEditedActivity(ConsumerPromotionActivity activity)
	{
		_currentEditedActivity = activity;
	}

	@Override
	public void setDerivedDocumentCollection(@NonNull DerivedDocumentCollection derivedDocumentCollection)
	{
		_derivedDocumentCollection = derivedDocumentCollection;
	}

	/**
	 * Sets the first status id of the workflow that matches the given status markers.
	 * 
	 * @param statusMarkerId
	 *            First status marker.
	 * @param statusMarkerIdToExclude
	 *            Second status marker, may be null.
	 * @throws Exception
	 */
	public void setFirstStatusWithMarkers(StatusMarkerDefinition statusMarkerId, StatusMarkerDefinition statusMarkerIdToExclude) throws Exception
	{
		// The exclusion marker is optional and is passed as null when absent.
		Integer statusMarkerIdToExclude1 = statusMarkerIdToExclude == null ? null : statusMarkerIdToExclude.getValue();
		
		// A new repository is created on each call.
		final StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();
		Integer statusId = statusWorkflowRepository.getFirstStatusId(this, _statusWorkflowDefinitionId, statusMarkerId.getValue(), statusMarkerIdToExclude1);
		// When no status of the workflow matches, the current status stays.
		if (statusId != null)
		{
			this.setStatusId(statusId);
		}
	}
	
	public void setShouldValidateObjectsOrActivities(boolean shouldValidateObjectsOrActivities)
	{
		_shouldValidateObjectsOrActivities = shouldValidateObjectsOrActivities;
	}

	/**
	 * Sets status id.
	 * @param statusId Status id.
	 * @throws Exception
	 */
	public void setStatusId(Object statusId) throws Exception
	{
		// Null clears the status and Integer values are set; anything else is ignored without
		// error.
		if(statusId == null)
		{
			setStatusId((Integer)null);
		}
		else if(statusId instanceof Integer)
		{
			setStatusId((Integer)statusId);
		}
	}
	
	/**
	 * Checks if contract should validate objects or activities.
	 * @return True - if contract should validate objects or activities. False - otherwise.
	 */
	public boolean shouldValidateObjectsOrActivities()
	{
		return _shouldValidateObjectsOrActivities;
	}
	
	public void tmpPersist() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_18, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_18);
			tmpPersist_aroundBody37$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_18);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_18);
		}
	}

	private static final void tmpPersist_aroundBody36(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			promotion.persistBody();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}

	public void updateContractActivities() throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_19, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_19);
			updateContractActivities_aroundBody39$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_19);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_19);
		}
	}

	private static final void updateContractActivities_aroundBody38(ConsumerPromotion promotion, JoinPoint point)
	{
		try
		{
			// The flag passed is true only for a promotion flagged _isNew that was not created
			// from a template; activities are reloaded afterwards.
			promotion.getConsumerPromotionActivityRepository().updateContractActivities(promotion._consumerPromotionId, promotion, promotion._isNew && (promotion._templateConsumerPromotion == null));
			promotion.reloadActivities();
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}


	/**
	 * States if promotion requires selecting budget fact by user.
	 * 
	 */
	@Override
	public boolean userMustSelectBudget() throws Exception
	{
		// Computed once and cached: true when parameter 160 equals -3309 and the promotion may
		// load its own budgets. The result depends on _isLocal and the definition at the first
		// call, so later changes to them are not reflected.
		if (_userMustSelectBudget == null)
		{
			boolean userMustSelectBudget = false;
			// Parameter 160 is resolved for the promotion type and this promotion.
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
					Integer.valueOf(160), _consumerPromotionTypeId, this);

			if(appParameterValue != null && appParameterValue.hasValue())
			{
				Integer appParamValue = appParameterValue.getValueAsInt();
				if(appParamValue == -3309)
				{
					userMustSelectBudget = true;
				}
				else
				{
					userMustSelectBudget = false;
				}
			}

			// Even when it is configured, a promotion that cannot load budgets never requires a
			// selection.
			if(userMustSelectBudget && !canBeLoadBudget())
			{
				userMustSelectBudget = false;
			}

			// Cached for the entity's life, false results included.
			_userMustSelectBudget = userMustSelectBudget;
		}
		return _userMustSelectBudget;
	}

	/**
	 * @return indicate if it will be the tracking of budget fact use.
	 */
	public boolean usesBudgets() throws Exception
	{
		if(_usesBudgets == null)
		{
			// Parameter 17 for the client; the result is true only when its text parses to 1. A
			// non-numeric value throws NumberFormatException, and the cache is set only when
			// parsing succeeds.
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
					Integer.valueOf(17), null, _clientPartyRoleId);

			_usesBudgets = (appParameterValue.hasValue() && (Integer.valueOf(appParameterValue.getValue()) == 1));
		}
		return _usesBudgets;
	}


	@Override
	public List<PropertyValidation> validate() throws Exception
	{
		// Validates client, dates and name in that order. The order matters, because client
		// validation reads the schedule flag left by the previous date validation. Status and
		// selected budget are not part of this list.
		List<PropertyValidation> errors = new ArrayList<PropertyValidation>();

		PropertyValidation val = getValidateInfo("ClientPartyRoleId");
		if (val != null)
			errors.add(val);

		val = getValidateInfo("DateStart");
		if (val != null)
			errors.add(val);

		val = getValidateInfo("DateEnd");
		if (val != null)
			errors.add(val);
		
		val = getValidateInfo("Name");
		if (val != null)
			errors.add(val);

		return errors;
	}

	public boolean wasInStatusWithMarkerExecuted(){
		// Executed marker check on the status the promotion was loaded with.
		return isStatusHasMarkerExecuted(_initialStatusId);
	}
	
	@Override
	protected void afterLoadAttributes() throws Exception
	{
		// A central promotion with id 0 first takes its attribute values from the definition.
		// Restriction attributes are then locked and the budget attribute listener initialised, so
		// locking applies to the copied values.
		if (!_isLocal && this.isNew())
		{
			this.getConsumerPromotionRepository().loadAttributesFromDefinition(this);

		}

		lockRestrictionAttributes();

		initializeBudgetAttributeValueListener();
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
	{
		// The promotion repository also serves as the attribute support repository.
		return getConsumerPromotionRepository();
	}
	
	@Override
	protected RefreshElement getRefreshElement()
	{
		// The first element announces the promotion by Id and is returned to the caller; a second
		// element is queued on RefreshManager directly.
		RefreshElement refreshElement = new RefreshElement();

		refreshElement.setEntityId(EntityType.ConsumerPromotion.getValue());
		refreshElement.setEntityKey(_consumerPromotionId);
		refreshElement.setEntityKeyMapping("Id");

		Map<String, Integer> changes = new HashMap<String, Integer>();
		changes.put("Id", _consumerPromotionId);

		refreshElement.setChanges(changes);

		this.appendSecondRefreshElement();
		
		return refreshElement;
	}

	@Override
	protected void reloadBudgetData(Integer attributeId) throws Exception
	{
		// Nothing is reloaded while budget tracking is off for the client.
		if(!usesBudgets())
		{
			return;
		}
		// Without header budgets, a full budget load runs instead of the per-attribute refresh.
		if(_budgets == null || _budgets.isEmpty())
		{
			loadBudgetData();
			return;
		}

		BudgetRepository budgetRepository = getBudgetRepository();
		boolean reloadedBudgets = false;

		// Reload lock budgets.
		List<Budget> budgetList = new ArrayList<Budget>();
		Budget reloadedBudget;
		for(Budget budget : _budgets)
		{
			reloadedBudget = budget;

			BudgetType budgetType = budget.getBudgetType();
			List<Integer> budgetTypeAttributes = budgetType.getAttributesToLock();
			// Budgets whose type locks the changed attribute are reloaded; the others are kept as
			// they are.
			if((budgetTypeAttributes != null) && budgetTypeAttributes.contains(attributeId))
			{
				reloadedBudgets = true;
				reloadedBudget = budgetRepository.loadBudgetForType(this, budgetType, null, null, true, false);
			}

			// A budget whose reload returns nothing is dropped from the list. Example: with
			// budgets A (locking attribute 5) and B, changing 5 reloads A and keeps B, and A is
			// lost only if its reload gives null.
			if(reloadedBudget != null)
			{
				budgetList.add(reloadedBudget);
			}
		}

		// If lock budgets were found -> update budget data list.
		if(reloadedBudgets)
		{
			_budgets = budgetList;
		}
		// If no lock budgets were found -> reload budget by attribute id data.
		else
		{
			// Get budget type by attribute id.
			BudgetType budgetType = getTypeByAttributeId(attributeId);

			// When no loaded budget locks the attribute, the first budget type that does has its
			// budget loaded and appended to _budgets in place.
			if(budgetType != null)
			{
				// Load budget for budget type.
				reloadedBudget = budgetRepository
						.loadBudgetForType(this, budgetType, null, null, true, false);

				// If budget type was found.
				if (reloadedBudget != null)
				{
					// Update budget data list.
					_budgets.add(reloadedBudget);
				}
			}
		}
	}

	@Override
	protected void reloadBudgetTypeWithAttributeForDimension(Integer attributeId) throws Exception
	{
		if(!usesBudgets())
		{
			return;
		}

		// Dimension of the changed attribute, or null when it drives no budget dimension.
		BudgetDimensionType dimension = _attributesForDimensions.get(attributeId);

		if(_budgets == null || _budgets.isEmpty())
		{
			// Without header budgets: a promotion flagged _isNew loads header budgets, a saved
			// selecting one reloads its selection unless it is locked, and any other runs the full
			// budget load once type and client are set.
			if(_isNew)
			{
				loadBudgetData();
			}
			else if(userMustSelectBudget() && !isNew())
			{
				// Load selected budget - if has opened period.
				if(canReloadPeriodSelectedBudget())
				{
					reloadSelectedBudget(_selectedBudgetUseDefinitionId, null);
				}
			}
			else if(_consumerPromotionTypeId != null && _clientPartyRoleId != null && !userMustSelectBudget()) 
			{
				loadBudgets();
			}
		}

		else
		{
			if(_budgets == null)
			{
				_budgets = new ArrayList<Budget>();
			}

			// With budgets present, BudgetManager reloads those affected by the changed dimension
			// attribute.
			BudgetManager.reloadBudgetsWithAttributeForDimension(this, _budgets, 
					attributeId, dimension);
		}

		// Both flags are overwritten on every call, so an attribute outside the time and structure
		// dimensions clears them.
		_budgetTimeDimensionAttributeChanged = (dimension == BudgetDimensionType.Time);
		_budgetStructureDimensionAttributeChanged = (dimension == BudgetDimensionType.Structure);
	}

	/**
	 * Checks if an activity can be added to the contract.
	 * @return True if contract is edited, not deleted, not central detailed and its party role is not read only.
	 */
	boolean canAddActivity() throws Exception
	{
		// An activity may be added only in edit mode, outside a Deleted status, not for a type
		// initialized with method 4, and with a writable party role; a client party role is
		// required.
		ConsumerPromotionType consumerPromotionType = getConsumerPromotionType();
		boolean isCentralContractsDetailed = false;
		if (consumerPromotionType != null)
		{
			Integer initializationMethod = consumerPromotionType.getInitializationMethod();
			isCentralContractsDetailed = initializationMethod != null && initializationMethod.equals(4);
		}

		boolean canAddActivity = _isEditMode && !isInStatusWithDeletedMarker() && !isCentralContractsDetailed;

		PartyRole partyRole = getPartyRole();
		return !partyRole.isReadOnly() && canAddActivity;
	}

	/**
	 * Check is any lock budget exists with number of activities in contract.
	 */
	boolean existsLockBudget()
	{
		// True as soon as one header budget counting activities is locked; activity and object
		// budgets are not checked.
		if(_budgets != null)
		{
			for(Budget budget : _budgets)
			{
				if(budget.getBudgetType().getBudgetOperationValueType().equals(BudgetOperationValueType.NumberOfActivity) && 
						budget.isLocked())
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Gets activity count in specified activity category.
	 * @param activityCategoryId Activity category id.
	 * @return Activity count in specified activity category.
	 * @throws Exception 
	 */
	int getActivityCountInCategory(Integer activityCategoryId) throws Exception
	{
		int activityCount = 0;
		// Activities are reloaded from storage on every call before counting. Example: categories
		// 2, 2 and 5, asked for 2, give 2; a null category matches null.
		reloadActivities();

		ConsumerPromotionActivity activity;
		for (int i = 0, count =  _consumerPromotionActivities.size(); i < count; i++)
		{
			activity = _consumerPromotionActivities.valueAt(i);
			if(Binding.objectsEqual(activity.getConsumerPromotionActivityCategoryId(), activityCategoryId))
			{
				activityCount++;
			}
		}

		return activityCount;
	}
	
	ConsumerPromotionTypeObjectCategoryRepository getConsumerPromotionTypeObjectCategoryRepository() throws Exception
	{
    	return (ConsumerPromotionTypeObjectCategoryRepository) RepositoryFactory.getInstance().
    			getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());        
    }

	
	boolean getIsCentralContractDetailed()
	{
		// False without a definition; otherwise true when the definition's type initialization
		// method is 4.
		boolean isContractCentralDetailed = false;
		if (_consumerPromotionDefinition != null)
		{
			Integer contractTypeInitializationMethod = _consumerPromotionDefinition.getConsumerPromotionTypeInitializationMethod();
			isContractCentralDetailed = contractTypeInitializationMethod != null && 
					contractTypeInitializationMethod == 4;
		}
		
		return isContractCentralDetailed;
	}

	
	String getRestrictionAttributeEntryId(Integer attributeId) throws Exception
	{
		AttributeValue attributeValue = this.getAttributeValue(attributeId);
		String restrictionId = null;
		
		if (attributeValue != null)
		{
			AttributeValueType attributeValueType = attributeValue.getAttributeType();
			
			switch(attributeValueType)
			{
				case OneOfMany:

					// A one-of-many value is turned into text, and a null value becomes the text
					// null.
					restrictionId = String.valueOf(attributeValue.getValue());
					
					break;
					
				case ManyOfMany:  
					
					@SuppressWarnings("unchecked")
					List<Object> entryIds = (List<Object>)attributeValue.getValue();
					// A many-of-many value is joined into CSV text; other attribute types give
					// null.
					restrictionId = CSVUtil.arrayListToString(entryIds);						
	         		
					break;
					
	         	default:
	        		break;					
			}					
		}
		
		return restrictionId;
	}

	String getRestrictionAttributeValue(Integer attributeId) throws Exception
	{
		// Null when the promotion has no such attribute.
		AttributeValue attributeValue = this.getAttributeValue(attributeId);
		String displayValue = null;

		if (attributeValue != null)
		{
			displayValue = attributeValue.getDisplayValue(); 
		}			

		return displayValue;
	}
	
	private void addActivityCategorisation(Integer consumerPromotionActivityId, Budget budget)
	{
		BudgetType budgetType = budget.getBudgetType();
		BudgetDimensionElementType timeElementType = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Time);
		
		// Budget types without a time dimension are not categorised.
		if (timeElementType != null)
		{
			Map<Integer, List<Integer>> activityIdListByTimeElementId = this._activityCategorisationByBudgetType.get(budgetType);
			
			if (activityIdListByTimeElementId == null)
			{
				activityIdListByTimeElementId = new HashMap<Integer, List<Integer>>();
				
				this._activityCategorisationByBudgetType.put(budgetType, activityIdListByTimeElementId);
			}
			
			// Activities are grouped by the budget's time element id, which may be null.
			Integer timeElementId = budget.getTimeEntityElementId();
			
			List<Integer> consumerPromotionActivityIds = activityIdListByTimeElementId.get(timeElementId);
			
			if (consumerPromotionActivityIds == null)
			{
				consumerPromotionActivityIds = new ArrayList<Integer>();
				activityIdListByTimeElementId.put(timeElementId, consumerPromotionActivityIds);
			}
			
			// An activity with several budgets of the same type and element is listed once per
			// budget.
			consumerPromotionActivityIds.add(consumerPromotionActivityId);
		}
	}
	
	private void addObjectCategorisation(Integer consumerPromotionObjectId, Budget budget)
	{
		BudgetType budgetType = budget.getBudgetType();
		BudgetDimensionElementType productElementType = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);
		
		// Only types whose product dimension is ProductTypeCategory are categorised; the key is
		// the budget's product element id, and the values are product ids.
		if (productElementType != null && productElementType == BudgetDimensionElementType.ProductTypeCategory)
		{
			Map<Integer, List<Integer>> objectIdListByEntryId = this._objectCategorisationByBudgetType.get(budgetType);
			
			if (objectIdListByEntryId == null)
			{
				objectIdListByEntryId = new HashMap<Integer, List<Integer>>();
				
				this._objectCategorisationByBudgetType.put(budgetType, objectIdListByEntryId);
			}
			
			Integer objectEntryId = budget.getProductEntityElementId();
			
			List<Integer> consumerPromotionObjectIds = objectIdListByEntryId.get(objectEntryId);
			
			if (consumerPromotionObjectIds == null)
			{
				consumerPromotionObjectIds = new ArrayList<Integer>();
				objectIdListByEntryId.put(objectEntryId, consumerPromotionObjectIds);
			}
			
			consumerPromotionObjectIds.add(consumerPromotionObjectId);
		}
	}
	
	private void appendSecondRefreshElement()
	{
        RefreshElement refreshElement = new RefreshElement();
        Map<String, Integer> changes = new HashMap<String, Integer>();
        
        refreshElement.setEntityId(EntityType.Entity.getValue());
        
        refreshElement.setEntityKey(this._consumerPromotionId);
        // The second element uses the promotion id under the CommunicationId key and carries the
        // change type derived from the entity state.
        refreshElement.setEntityKeyMapping("CommunicationId");
        changes.put("CommunicationId", this._consumerPromotionId);
        
        refreshElement.setChanges(changes);
        
        RefreshElement.ChangeType changeType = this.entityStateToChangeType();
        
        refreshElement.setChangeType(changeType);
        
        // Queued here, while getRefreshElement returns the first element; each call of
        // getRefreshElement queues another one.
        RefreshManager.getInstance().addRefreshElement(refreshElement);
	}
	
	private void calculateCostFromPositions() throws Exception
	{
		// Sums the costs of objects not marked Deleted, skipping null costs, and stores the total
		// as the planned cost. Example: 10, null and a deleted 5 give 10; with no objects the
		// planned cost becomes zero.
		if (this.getAutoCalculateCostFromPositions() == true)
		{
			BigDecimal totalCost = BigDecimal.ZERO;
			
			if (this._consumerPromotionObjects != null)
			{
				int count = this._consumerPromotionObjects.size();
				
				for (int index = 0; index < count; index++)
				{
					SparseArray<ConsumerPromotionObject> consumerPromotionObjectsByObjectId = this._consumerPromotionObjects.valueAt(index);
					
					if (consumerPromotionObjectsByObjectId != null)
					{
						int objectCount = consumerPromotionObjectsByObjectId.size();
						
						for (int objIndex = 0; objIndex < objectCount; objIndex++)
						{
							ConsumerPromotionObject consumerPromotionObject = consumerPromotionObjectsByObjectId.valueAt(objIndex);
							
							if (consumerPromotionObject.getState() != EntityState.Deleted)
							{
								BigDecimal consumerPromotionObjectCost = consumerPromotionObject.getCost();
								
								if (consumerPromotionObjectCost != null)
								{
									totalCost = totalCost.add(consumerPromotionObjectCost);									
								}
							}
						}
					}
				}
			}
			
			this.setPlanedCost(totalCost);
		}
	}
	
	private boolean canCopyPlannedCost() throws Exception
	{
		boolean canCopyPlannedCost = false;
		
		// app parameter 163 decides whether the planned cost may be copied
		IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(163), this._consumerPromotionTypeId, this);
		
		// The planned cost may be copied only when parameter 163 equals -3314; a missing value
		// means no copy.
		if (appParameterValue != null && appParameterValue.hasValue())
		{
			Integer value = appParameterValue.getValueAsInt();
			
			if (value.intValue() == -3314)
			{
				canCopyPlannedCost = true;
			}
			else
			{
				canCopyPlannedCost = false;
			}
		}
		
		return canCopyPlannedCost;
	}
	
	private boolean canReloadPeriodSelectedBudget()
	{
		boolean checkPeriodState = true;
		
		// With no previous selection, period reloads are allowed.
		if ((this._lastSelectedBudgets != null) && (this._lastSelectedBudgets.isEmpty() == false))
		{
			Budget firstBudget = this._lastSelectedBudgets.get(0);

            // Only the first previously selected budget is inspected, and its lock forbids the
            // reload.
            if (firstBudget.isLocked())
            {
                checkPeriodState = false;
            }
            else
            {
                checkPeriodState = true;
            }               
		}
		
		return checkPeriodState;
	}
	
	private boolean checkAvailability() throws Exception
	{
		boolean isAvailable = false;
		
		if(_consumerPromotionDefinition != null)
		{
			// The definition's availability rule set is evaluated with true as its default;
			// without a definition the promotion is unavailable.
			int availabilityRuleSetId = _consumerPromotionDefinition.getAvailabilityRuleSetId();
			isAvailable = RulesManager.getInstance().calculateFromRule(availabilityRuleSetId, true, this);
		}
		
	    return isAvailable;
	}
	
	private boolean checkMultiplicity() throws Exception
	{
		// Valid unless the definition's multiplicity mode finds an earlier execution for this
		// client; a missing definition or client means valid.
		boolean valid = true;
		
		if (this._consumerPromotionDefinitionId != null && this._consumerPromotionDefinition != null && this._clientPartyRoleId != null)
		{
			ActionMultiplicityMode multiplicityMode = this._consumerPromotionDefinition.getActionMultiplicityMode();
			
			switch (multiplicityMode)
			{
				case Once:

					// Once: any execution of this definition for the client, with no date limits,
					// makes the promotion invalid.
					ConsumerPromotionRepository consumerPromotionRepository = this.getConsumerPromotionRepository();
					
					if (consumerPromotionRepository.existsExecution(multiplicityMode, this._consumerPromotionDefinitionId, null, Integer.valueOf(this._consumerPromotionId), this.getClientPartyRoleId(), null, null, null))
					{
						valid = false;
					}
					else
					{
						valid = true;
					}

					break;

				case OnceWithinTheScheduleLine: 						

					// Within the schedule line: the schedule bounds around the promotion dates
					// limit the search, and a promotion with no schedule start is invalid.
					Date scheduleStartDate = this._consumerPromotionDefinition.getScheduleStartDate(this.getDateStart());
					Date scheduleEndDate = this._consumerPromotionDefinition.getScheduleEndDate(this.getDateEnd());

					if (scheduleStartDate != null)
					{
						consumerPromotionRepository = this.getConsumerPromotionRepository();
						
						if (consumerPromotionRepository.existsExecution(multiplicityMode, this._consumerPromotionDefinitionId, null, Integer.valueOf(this._consumerPromotionId), this.getClientPartyRoleId(), scheduleStartDate, scheduleEndDate, null))
						{
							valid = false;
						}
						else
						{
							valid = true;
						}
					}
					else
					{
						valid = false;
					}

					break;

				case OnceWithinPeriod:

					consumerPromotionRepository = this.getConsumerPromotionRepository();
					
					// Within the period: the promotion's own start and end limit the search.
					if (consumerPromotionRepository.existsExecution(multiplicityMode, this._consumerPromotionDefinitionId, null, Integer.valueOf(this._consumerPromotionId), this.getClientPartyRoleId(), this._dateStart, this._dateEnd, null))
					{
						valid = false;
					}
					else
					{
						valid = true;
					}

					break;

				default:
					break;
			}			
		}
		
		return valid;
	}
	
	private void clearFlags()
	{
		// Called after each successful save, so the next persist does not repeat date-driven work.
		this._dateEndChanged = false;
		this._dateStartChanged = false;
		
		this._budgetTimeDimensionAttributeChanged = false;
		this._budgetStructureDimensionAttributeChanged = false;
	}
	
	private void copyFromTemplate(Integer templateConsumerPromotionId) throws Exception
	{
		// Copies only once: a template id must be set and no template loaded yet. The method
		// argument, not the field, is used for the lookup.
		if (this._templateConsumerPromotionId != null && this._templateConsumerPromotion == null)
		{
			EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionId", templateConsumerPromotionId);
			
			// The cast and the calls below assume the repository finds the template.
			this._templateConsumerPromotion = (ConsumerPromotion) this.getConsumerPromotionRepository().find(entityIdentity);
			
			// The type id is set directly first, so the definition setter and the workflow lookup
			// below see the template's type.
			this._consumerPromotionTypeId = this._templateConsumerPromotion.getConsumerPromotionTypeId();
	
			// This loads the definition and, for a central promotion with id 0, copies its name,
			// description, dates and possibly its planned cost. The template values below
			// overwrite the texts and costs, while the definition dates are kept, since template
			// dates are used only when one is missing.
			this.setConsumerPromotionDefinitionId(this._templateConsumerPromotion.getConsumerPromotionDefinitionId());
			
			this.setupStatusWorkflowDefinition();
			
			this.determineDefaultFieldValue();
				
			// Communication and communication step are taken from the template.
			this.setCommunicationId(this._templateConsumerPromotion.getCommunicationId());			
			this.setCurrentCommunicationStep(this._templateConsumerPromotion.getCurrentCommunicationStep());
						
			// Template roles are copied only once a client is known; otherwise
			// setClientPartyRoleId copies them later.
			if (this.getClientPartyRoleId() != null)
			{
				this.copySingleConsumerPromotionRolesFromTemplate();
			}			
			
			this.setName(this._templateConsumerPromotion.getName());
			this.setDescription(this._templateConsumerPromotion.getDescription());
			this.setComments(this._templateConsumerPromotion.getComments());

			this.setCost(this._templateConsumerPromotion.getCost());
			this.setPlanedCost(this._templateConsumerPromotion.getPlanedCost());		
			// The settled cost starts at zero instead of copying the template's.
			this.setSettledCost(BigDecimal.ZERO);			
			
			// Template dates are used only when a date is still missing, and the initial dates
			// then follow them.
			if (this.getDateStart() == null || this.getDateEnd() == null)
			{
				this.setDateStart(this._templateConsumerPromotion.getDateStart());
				this.setDateEnd(this._templateConsumerPromotion.getDateEnd());				
				
				this._initialDateStart = this._dateStart.clone();
				this._initialDateEnd = this._dateEnd.clone();
			}
			
			// The status becomes the first workflow status with the New marker that lacks the
			// Default marker, if there is one.
			this.setFirstStatusWithMarkers(StatusMarkerDefinition.New, StatusMarkerDefinition.Default);
			
			this.copyAttributes(this._templateConsumerPromotion);
  			
  			// Marks attributes as loaded, so a later load does not replace the copied values.
  			this.setDidLoadedAttributes(true);    		
  			this.setDidLoadedBinaryAttributes(true);
  			
  			// The template's restriction list object is shared, not copied.
  			this._restrictionAttributeIds = this._templateConsumerPromotion._restrictionAttributeIds;  			
  			
  			// Budgets load for the copied type and client, and the selection step inside resets
  			// the budget choice. The next line applies the template's choice while the id is still
  			// 0.
  			this.loadBudgets();
  			this.setSelectedBudgetUseDefinitionId(this._templateConsumerPromotion.getSelectedBudgetUseDefinitionId());				  			
		}
	}
	
	private void copySingleConsumerPromotionRolesFromTemplate() throws Exception
	{	
		if (this._clientPartyRoleId != null)
		{
			ConsumerPromotionRoleRepository repository = 
				(ConsumerPromotionRoleRepository)RepositoryFactory.getInstance()
					.getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
			
			// Copies single roles from the template through the role repository, only when a
			// client is set.
			repository.copySingleConsumerPromotionRolesFromTemplate(this);
		}
	}
	
	private void determineDefaultFieldValue() throws Exception
	{
		AlgorithmManager algorithmManager = AlgorithmManager.getInstance();
		
		// Defaults apply only to a promotion with id 0 that has client and type, and only to
		// attribute values that are empty and not yet stored.
		if(this._clientPartyRoleId != null && this._consumerPromotionTypeId != null && this.isNew())
		{
			Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();
			
			for(AttributeValue attributeValue : allAttributes.values())
			{
				Integer id = attributeValue.getId();
				Integer algorithmId = attributeValue.getDefaultValueAlgorithmId();
				
				// An id of null or 0 marks an attribute value not yet stored; a value already set
				// is never replaced.
				if(algorithmId != null && attributeValue.getValue() == null && (id == null || id.equals(0)))
				{
					Algorithm algorithm = algorithmManager.getAlgorithm(algorithmId);
					
					if(algorithm != null)
					{
						boolean canSetValue = false;
						
						// Only the GenerateCommunication and GetSlaveCommunicationTemplates
						// algorithms may set defaults here; others are skipped.
						switch(algorithm.getAlgorithmDefinition())
						{
							case GenerateCommunication:
							case GetSlaveCommunicationTemplates:
							
								canSetValue = true;
								
								break;
								
							default:
								
								break;
						}
						
						if(canSetValue)
						{
							// The algorithm is evaluated against this promotion.
							Object value = algorithm.evaluate(this);						
							
							AttributeValueType attributeType = attributeValue.getAttributeType();
							
							// The algorithm result is cast to the attribute's type. Text, short
							// date, date-time and time attributes are supported, and others are
							// left unset.
							switch(attributeType)
							{
								case Text:
									
									AttributeTextValue attributeTextValue = (AttributeTextValue)attributeValue;
									attributeTextValue.setValue((String)value);
									
									break;
	
								
								case ShortDate:
									
									AttributeShortDateValue attributeDateValue = (AttributeShortDateValue)attributeValue;
									attributeDateValue.setValue((Date)value);
									
									break;
	
								case DateTime:
	
									AttributeDateTimeValue attributeDateTimeValue = (AttributeDateTimeValue)attributeValue;
									attributeDateTimeValue.setValue((Date)value);
									
									break;						
									
								case Time:
	
									AttributeTimeValue attributeTimeValue = (AttributeTimeValue)attributeValue;
									attributeTimeValue.setValue((Date)value);
									
									break;		
									
								default:
									
									break;									
							}
						}
					}
				}
			}
		}
	}
	
	private Date findCreateDate(Integer communicationId, Date dateTime)throws Exception
	{			
		// app parameter 21 decides whether the related communication's date is used
		IAppParameterValue appParameterValue 
			= AppParameterValueManager.getInstance()
				.getAppParameterValue(Integer.valueOf(21),
					null, this._clientPartyRoleId);
		
		boolean communicationDate = false;
		
		String parameterValue = appParameterValue.getValue();
		
		// When parameter 21 is -2910 and a communication id exists, the communication's initiate
		// date is used. A null value keeps the passed date, and a non-numeric value throws
		// NumberFormatException.
		if (parameterValue != null && Integer.parseInt(parameterValue) == -2910)
		{
			communicationDate = true;
		}
		
		Date createDate;
		
		if (communicationDate && communicationId != null)
		{
			CommunicationRepository communicationRepository = this.getCommunicationRepository();
									
			createDate = communicationRepository.getCommunicationInitiateDate(communicationId);					
		}
		else
		{
			// Otherwise the passed date is used, which afterCreation supplies as the system create
			// date.
			createDate = dateTime;
		}
		
		return createDate;		
	}
	
	private boolean getAutoCalculateCostFromPositions() throws Exception
	{
		if (this._consumerPromotionAutoCalculateCostFromPositions == null)
		{
			// app parameter 182: total cost is calculated from the positions when set to 1
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(182), this._consumerPromotionTypeId, this);
			
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				// Any present value other than 1 turns the calculation off.
				this._consumerPromotionAutoCalculateCostFromPositions = appParameterValue.getValueAsInt().intValue() == 1;
			}
			else
			{
				// A missing parameter caches false.
				this._consumerPromotionAutoCalculateCostFromPositions = Boolean.FALSE;
			}
		}
		
		return this._consumerPromotionAutoCalculateCostFromPositions;
	}
	
	private List<Behavior> getAutoCalculateCostReadOnlyBehavior() throws Exception
	{
		Behavior readOnlyBehavior;
		
		// The first call creates the list, and later calls reuse its single Behavior.
		if (this._autoCalculateCostReadOnlyBehavior == null)
		{
			readOnlyBehavior = new Behavior();
			readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);
			
			this._autoCalculateCostReadOnlyBehavior = new ArrayList<Behavior>();
			this._autoCalculateCostReadOnlyBehavior.add(readOnlyBehavior);
		}
		else
		{
			readOnlyBehavior = this._autoCalculateCostReadOnlyBehavior.get(0);
		}
		
		// Read only exactly when the cost is calculated from positions.
		readOnlyBehavior.setValue(this.getAutoCalculateCostFromPositions());
		
		return this._autoCalculateCostReadOnlyBehavior;		
	}
	
	private BudgetRepository getBudgetRepository() throws Exception
	{
		return (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
	}
	
	private BudgetTypeService getBudgetTypeService()
	{
		// The service is created once per promotion.
		if (this._budgetTypeService == null)
		{
			this._budgetTypeService = new BudgetTypeService();
		}
		
		return this._budgetTypeService;
	}
	
	private List<Behavior> getBudgetVisibleBehavior(boolean summaryBudgetVisible)
	{
		Behavior behavior;
		
		if (this._budgetVisibleBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Visible);
			
			this._budgetVisibleBehavior = new ArrayList<Behavior>();
			this._budgetVisibleBehavior.add(behavior);
		}
		else
		{
			behavior = this._budgetVisibleBehavior.get(0);
		}
		
		// The value is replaced on each call, while the same Behavior object is returned every
		// time.
		behavior.setValue(summaryBudgetVisible);			
		
		return this._budgetVisibleBehavior;		
	}
	
	private List<Behavior> getCentralContractDetailHiddenBehavior(boolean summaryBudgetVisible)
	{
		Behavior hiddenBehavior;
		
		// The behavior type is Visible, so a false value hides the field.
		if (this._centralContractsDetailedHiddenBehavior == null)
		{
			hiddenBehavior = new Behavior();
			hiddenBehavior.setBehaviorType(BehaviorType.Visible);
			
			this._centralContractsDetailedHiddenBehavior = new ArrayList<Behavior>();
			this._centralContractsDetailedHiddenBehavior.add(hiddenBehavior);
		}
		else
		{
			hiddenBehavior = this._centralContractsDetailedHiddenBehavior.get(0);
		}
		
		// hidden for a detailed central contract
		boolean isVisible = true;
		if (getIsCentralContractDetailed())
			isVisible = false;

		// for a local promotion that is still visible, the argument decides
		if (_isLocal && isVisible)
			isVisible = summaryBudgetVisible;
		
		// Example: a local promotion called with false is hidden, a plain central one stays
		// visible, and a detailed central one is hidden.
		hiddenBehavior.setValue(isVisible);
		
		return this._centralContractsDetailedHiddenBehavior;		
	}
	
	private List<Behavior> getCentralContractsDetailedReadOnlyBehavior()
	{
		Behavior behavior;
		
		if (this._centralContractsDetailedReadOnlyBehavior == null)
		{
			behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.ReadOnly);
			
			this._centralContractsDetailedReadOnlyBehavior = new ArrayList<Behavior>();
			this._centralContractsDetailedReadOnlyBehavior.add(behavior);
		}
		else
		{
			behavior = this._centralContractsDetailedReadOnlyBehavior.get(0);
		}
		
		// Read only for detailed central contracts.
		behavior.setValue(this.getIsCentralContractDetailed());			
		
		return this._centralContractsDetailedReadOnlyBehavior;		
	}
	
	private String getClientPartyRoleShortName() throws Exception
	{
		if (this._partyRoleShortName == null)
		{
			PartyRole partyRole = this.getPartyRole();
			
			// A missing party role leaves the cache null, so the lookup repeats on each call.
			this._partyRoleShortName = partyRole != null ? partyRole.getShortName() : null;			
		}
		
		return this._partyRoleShortName;
	}
	
	private ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository() throws Exception
	{
		return (ConsumerPromotionActivityRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
	}
	
	private ConsumerPromotionRepository getConsumerPromotionRepository() throws Exception
	{
		return (ConsumerPromotionRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotion.getValue());
	}

	private ConsumerPromotionTypeRepository getConsumerPromotionTypeRepository()
			throws Exception {
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionTypeRepository) repositoryFactory.getEntityRepository(EntityType.ConsumerPromotionType.getValue());
	}

	private List<Behavior> getContractCostVisibleBehavior(boolean isVisible) {
		Behavior currentBehavior;

		if (this._contractCostVisibleBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.Visible);

			this._contractCostVisibleBehavior = new ArrayList<Behavior>();
			this._contractCostVisibleBehavior.add(currentBehavior);
		}
		else {
			currentBehavior = this._contractCostVisibleBehavior.get(0);
		}

		currentBehavior.setValue(isVisible);

		return this._contractCostVisibleBehavior;
	}

	private BigDecimal getCostOfAllObjectsOfCategory()
			throws Exception {
		// Cost of all budget-included objects whose category supports values, without any
		// dimension filter.
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Cost, false, null, null, null);
		return getCostOfObjects(consumerPromotionObjects);
	}

	private BigDecimal getCostOfObjects(List<ConsumerPromotionObject> objects) {
		BigDecimal cost = BigDecimal.ZERO;
		for (ConsumerPromotionObject object : objects) {
			BigDecimal objectCost = object.getCost();
			if (objectCost != null) {
				// Sums non-null costs, rounding with RoundUtils.RoundMathContext at each step.
				cost = cost.add(objectCost, RoundUtils.RoundMathContext);
			}
		}

		return cost;
	}

	private BigDecimal getCostOfObjectsOfCategory(BudgetType budgetType, BudgetDimensionElementType budgetProductDimensionElementType, Integer productEntityElementId)
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Cost, true, budgetType, budgetProductDimensionElementType, productEntityElementId);
		return getCostOfObjects(consumerPromotionObjects);
	}

	private boolean getCreateConsumerPromotionFromTemplate()
			throws Exception {

		if (this._createConsumerPromotionFromTemplate == null) {
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

			// 258: application parameter for creating the promotion from a template
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(258, this._consumerPromotionTypeId, this);
			// A missing parameter or value counts as false, and any non-zero integer as true.
			this._createConsumerPromotionFromTemplate = (appParameterValue == null ? false : (appParameterValue.hasValue() ? (appParameterValue.getValueAsInt() != 0) : false));

			return this._createConsumerPromotionFromTemplate;
		}

		return this._createConsumerPromotionFromTemplate;
	}

	private Bitmap getFirstThumbnailFromCollection(AttributePhotoCollectionValue photoCollection) {
		// Callers check that the collection has at least one item; the first photo's thumbnail is
		// used.
		AttributePhotoValue value = photoCollection.getValue().get(0);
		return value.getThumbnail();
	}

	private List<Behavior> getNewBehavior() {
		Behavior currentBehavior;

		if (this._newBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.ReadOnly);

			this._newBehavior = new ArrayList<Behavior>();
			this._newBehavior.add(currentBehavior);

		}
		else {
			currentBehavior = this._newBehavior.get(0);
		}

		// Read only once the promotion has an id.
		currentBehavior.setValue(!(this._consumerPromotionId == 0));

		return this._newBehavior;
	}

	private BigDecimal getNumberOfActivity(Budget budget, Integer activityEntityElementId) throws Exception {
		BudgetType budgetDimensionElementType = budget.getBudgetType();
		SparseArray<ConsumerPromotionActivity> activities = getActivities();
		BudgetDimensionElementType timeDimensionElementType = budgetDimensionElementType.getDimensionElementTypeFor(BudgetDimensionType.Time);
		Integer budgetEntityElementId = budget.getTimeEntityElementId();

		int activitiesCount = activities.size();
		List<Integer> activityIds = new ArrayList<Integer>();
		BudgetManager budgetManager = new BudgetManager(this);

		for (int index = 0; index < activitiesCount; index++) {
			ConsumerPromotionActivity currentActivity = activities.valueAt(index);

			Integer currentActivityTimeEntityElementId = null;
			// The activity's time element is computed only when the budget has a time dimension
			// element definition; otherwise it stays null.
			if (budget.getBudgetTimeDimensionElementDefinitionId() != null) {
				currentActivityTimeEntityElementId = budgetManager.determineTimeEntityElementId(currentActivity, budgetDimensionElementType, budget.getBudgetTimeDimensionElementDefinitionId());
			}

			if (timeDimensionElementType != null) {
				// With a time dimension, an activity counts when it is categorised under the
				// budget's time element and its computed element equals the requested one, or the
				// requested one is -2. The requested id must be non-null here.
				if (isActivityDimensionMatched(budgetDimensionElementType, budgetEntityElementId, currentActivity.getConsumerPromotionActivityId()) && (activityEntityElementId.equals(currentActivityTimeEntityElementId) || (activityEntityElementId == -2))) {
					activityIds.add(currentActivity.getConsumerPromotionActivityId());
				}
			}
			else {
				// Without a time dimension, every activity counts.
				activityIds.add(currentActivity.getConsumerPromotionActivityId());
			}
		}

		return getNumberOfActivity(activityIds);
	}

	private BigDecimal getNumberOfActivity(List<Integer> budgetAndConditions)
			throws Exception {
		BigDecimal numberOfActivity = BigDecimal.ZERO;

		// Stored activities are counted only for a saved promotion that has candidate ids.
		if (!budgetAndConditions.isEmpty() && this._consumerPromotionId != 0) {
			Integer editedActivityId = null;
			if (this._currentEditedActivity != null) {
				Integer currentEditedActivityId = this._currentEditedActivity.getConsumerPromotionActivityId();
				if (currentEditedActivityId != null) {
					editedActivityId = currentEditedActivityId;
				}
			}

			if (editedActivityId != null) {
				// Removes by value, since the argument is an Integer; the edited activity is
				// counted below from its in-memory quantity instead.
				budgetAndConditions.remove(editedActivityId);
			}

			// The repository returns the quantity for the remaining activity ids of this promotion
			// and type.
			BigDecimal numberOfActivitiesInPromotion = getConsumerPromotionActivityRepository().getActivitiesQuantityForPromotion(this._consumerPromotionId, this._consumerPromotionTypeId, budgetAndConditions);

			numberOfActivity = numberOfActivity.add(numberOfActivitiesInPromotion);
		}

		if (this._currentEditedActivity != null) {
			// The edited activity adds its quantity, or 1 when none is set. Example: candidates 3,
			// 4 and 5 while editing 4 with quantity 2; if the repository counts 2 for 3 and 5, the
			// result is 4.
			BigDecimal quantity = BigDecimal.valueOf(this._currentEditedActivity.getQuantity() != null ? this._currentEditedActivity.getQuantity() : 1);

			if (quantity != null) {
				numberOfActivity = numberOfActivity.add(quantity);
			}
		}

		return numberOfActivity;
	}

	private BigDecimal getNumberOfContract() {
		// A promotion counts as exactly one contract.
		return BigDecimal.ONE;
	}

	private List<ConsumerPromotionObject> getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature objectFeature, boolean isBudgetToProduct, BudgetType budgetType, BudgetDimensionElementType budgetProductDimensionElementType, Integer productEntityElementId)
			throws Exception {
		// Collects objects of included categories whose category supports the requested feature
		// and that have that feature's value set; the dimension filter applies only when
		// isBudgetToProduct is true.
		List<ConsumerPromotionObject> objects = new ArrayList<ConsumerPromotionObject>();
		ConsumerPromotionTypeObjectCategoryRepository typeRepository = getConsumerPromotionTypeObjectCategoryRepository();

		// Objects are loaded on demand by getObjects.
		SparseArray<SparseArray<ConsumerPromotionObject>> objectsByCategory = getObjects();
		int currentCategoryNumer = objectsByCategory.size();
		for (int categoryIndex = 0; categoryIndex < currentCategoryNumer; categoryIndex++) {
			int objectCategoryId = objectsByCategory.keyAt(categoryIndex);
			// Categories without a type configuration for this promotion type are skipped.
			ConsumerPromotionTypeObjectCategory objectCategoryType = typeRepository.getType(objectCategoryId, getConsumerPromotionTypeId());

			// Categories without a configuration for this type, or not included in budgets, are
			// skipped.
			if (objectCategoryType != null && objectCategoryType.isIncludeInBudget()) {
				// Quantity needs a category that supports quantities, and Cost one that supports
				// values.
				boolean isObjectFeatureActive =
						((objectFeature.equals(ConsumerPromotionObject.ObjectFeature.Quantity) && objectCategoryType.getSupportsQuantities())
								|| (objectFeature.equals(ConsumerPromotionObject.ObjectFeature.Cost) && objectCategoryType.getSupportsValues()));

				if (isObjectFeatureActive) {
					SparseArray<ConsumerPromotionObject> objectsOfCategory = objectsByCategory.valueAt(categoryIndex);

					int currentObjectsOfCategoryNumer = objectsOfCategory.size();
					for (int objectIndex = 0; objectIndex < currentObjectsOfCategoryNumer; objectIndex++) {
						ConsumerPromotionObject currentObjectOfCategory = objectsOfCategory.valueAt(objectIndex);

						switch (objectFeature) {
							case Quantity:
								BigDecimal objectQuantity = currentObjectOfCategory.getPseudoQuantity();

								if (objectQuantity != null) {
									// Objects with a null pseudo quantity are skipped.
									if (!isBudgetToProduct ||
											isObjectDimensionMatched(budgetType, budgetProductDimensionElementType, productEntityElementId, currentObjectOfCategory.getObjectEntityId(), currentObjectOfCategory.getObjectEntityElementId())) {
										objects.add(currentObjectOfCategory);
									}
								}
								break;
							case Cost:
								BigDecimal objectValue = currentObjectOfCategory.getCost();

								if (objectValue != null) {
									if (!isBudgetToProduct ||
											isObjectDimensionMatched(budgetType, budgetProductDimensionElementType, productEntityElementId, currentObjectOfCategory.getObjectEntityId(), currentObjectOfCategory.getObjectEntityElementId())) {
										objects.add(currentObjectOfCategory);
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

		return objects;
	}

	private BigDecimal getPlannedPromotionWithActivityCost()
			throws Exception {
		// Planned cost, plus for a saved promotion the stored activities' planned cost without the
		// edited one, plus the edited activity's planned cost. Example: 100 + 40 stored + 15
		// edited give 155.
		BigDecimal cost = BigDecimal.ZERO;
		if (this._planedCost != null) {
			cost = cost.add(this._planedCost);
		}
		Integer editedActivityId = null;

		// Repository totals are requested only for a saved promotion, excluding the edited
		// activity by id.
		if (this._consumerPromotionId != 0) {
			if (this._currentEditedActivity != null) {
				editedActivityId = this._currentEditedActivity.getConsumerPromotionActivityId();
			}
			BigDecimal plannedCostOfActivities = getConsumerPromotionActivityRepository().getActivitiesPlannedCostForPromotion(this._consumerPromotionId, editedActivityId, this._consumerPromotionTypeId);

			cost = cost.add(plannedCostOfActivities);
		}

		if (this._currentEditedActivity != null) {
			BigDecimal currentActivityPlannedCost = this._currentEditedActivity.getPlannedCost();
			if (currentActivityPlannedCost != null) {
				cost = cost.add(currentActivityPlannedCost);
			}
		}

		return cost;
	}

	private BigDecimal getPromotionCost() {
		// Actual cost, or the planned cost when no actual cost is set; the result may be null,
		// which the caller turns into zero.
		return (this._cost != null ? this._cost : this._planedCost);
	}

	private BigDecimal getPromotionWithActivityCost()
			throws Exception {
		// Same composition as the planned variant, using actual costs.
		BigDecimal cost = BigDecimal.ZERO;
		if (this._cost != null) {
			cost = cost.add(this._cost);
		}

		Integer editedActivityId = null;

		if (this._consumerPromotionId != 0) {
			if (this._currentEditedActivity != null) {
				editedActivityId = this._currentEditedActivity.getConsumerPromotionActivityId();
			}
			BigDecimal realiseCostOfActivities = getConsumerPromotionActivityRepository().getActivitiesCostForPromotion(this._consumerPromotionId, editedActivityId, this._consumerPromotionTypeId);

			cost = cost.add(realiseCostOfActivities);
		}

		if (this._currentEditedActivity != null) {
			BigDecimal currentActivityCost = this._currentEditedActivity.getCost();
			if (currentActivityCost != null) {
				cost = cost.add(currentActivityCost);
			}
		}

		return cost;
	}

	private BigDecimal getQuantityOfAllObjectsOfCategory()
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Quantity, false, null, null, null);
		return getQuantityOfObjects(consumerPromotionObjects);
	}

	private BigDecimal getQuantityOfObjects(List<ConsumerPromotionObject> objects) {
		BigDecimal quantity = BigDecimal.ZERO;

		for (ConsumerPromotionObject object : objects) {
			BigDecimal objectQuantity = object.getPseudoQuantity();
			if (objectQuantity != null) {
				quantity = quantity.add(objectQuantity, RoundUtils.RoundMathContext);
			}
		}

		return quantity;
	}

	private BigDecimal getQuantityOfObjectsOfCategory(BudgetType budgetType, BudgetDimensionElementType budgetProductDimensionElementType, Integer productEntityElementId)
			throws Exception {
		List<ConsumerPromotionObject> consumerPromotionObjects = getObjectsByFeatureOfObjectsOfCategory(ConsumerPromotionObject.ObjectFeature.Quantity, true, budgetType, budgetProductDimensionElementType, productEntityElementId);
		return getQuantityOfObjects(consumerPromotionObjects);
	}

	private List<Behavior> getReadOnlyBehavior() {
		Behavior currentBehavior;

		if (this._readOnlyBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.ReadOnly);

			this._readOnlyBehavior = new ArrayList<Behavior>();
			this._readOnlyBehavior.add(currentBehavior);

		}
		else {
			currentBehavior = this._readOnlyBehavior.get(0);
		}

		// Read only while a locked NumberOfActivity header budget exists.
		currentBehavior.setValue(existsLockBudget());

		return this._readOnlyBehavior;
	}

	private List<Behavior> getRequiredBehavior() {
		Behavior currentBehavior;

		if (this._requiredBehavior == null) {
			currentBehavior = new Behavior();
			currentBehavior.setBehaviorType(BehaviorType.Required);

			this._requiredBehavior = new ArrayList<Behavior>();
			this._requiredBehavior.add(currentBehavior);

		}
		else {
			currentBehavior = this._requiredBehavior.get(0);
		}

		// The required behavior is always on.
		currentBehavior.setValue(true);

		return this._requiredBehavior;
	}

	private StatusRepository getStatusRepository()
			throws Exception {
		if (this._statusRepository == null) {

			RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
			this._statusRepository = (StatusRepository) repositoryFactory.getEntityRepository(EntityType.Status.getValue());

		}

		return this._statusRepository;
	}

	private BudgetType getTypeByAttributeId(Integer attributeId) {
		BudgetType budgetType = null;

		// First budget type in list order whose lock list contains the attribute; null when none
		// does or no types are loaded.
		if (_budgetTypes != null) {
			boolean found = false;
			Iterator<BudgetType> iterationData = _budgetTypes.iterator();

			// Stops at the first match.
			while (iterationData.hasNext() && !found) {
				BudgetType currentBudgetType = iterationData.next();

				List<Integer> attributesToLock = currentBudgetType.getAttributesToLock();

				if (attributesToLock != null) {
					if (attributesToLock.contains(attributeId)) {
						found = true;
						budgetType = currentBudgetType;
					}
				}
			}
		}

		return budgetType;
	}

	private int getUseBudgetByContractActivityConcerns()
			throws Exception {
		// AllContract is the fallback when parameter 225 is missing or empty, and the result is
		// cached either way.
		int useBudgetByContractActivityConcerns = UseBudgetByContractActivityConcerns.AllContract.getValue();

		if (this._useBudgetByContractActivityConcerns == null) {
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			// 225: application parameter for how the budget is used by contract activities
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(225, this._consumerPromotionTypeId);

			if (appParameterValue != null) {
				if (appParameterValue.hasValue()) {
					useBudgetByContractActivityConcerns = appParameterValue.getValueAsInt();
				}
			}

			this._useBudgetByContractActivityConcerns = useBudgetByContractActivityConcerns;
		}
		else {
			useBudgetByContractActivityConcerns = this._useBudgetByContractActivityConcerns;
		}

		return useBudgetByContractActivityConcerns;
	}

	private boolean ifDateStart()
			throws Exception {
		// True when the user selects a budget; otherwise only when a start date is set.
		boolean result = true;

		if (!userMustSelectBudget()) {
			if (this._dateStart != null) {
				result = true;
			}
			else {
				result = false;
			}
		}

		return result;
	}

	private void initializeCreateDate()
			throws Exception {
		// An existing create date is never overwritten.
		if (this._createDate == null) {
			this._createDate = findCreateDate(this._communicationId, this._systemCreateDate);
		}
	}

	private void initializeNew() {
		// The creator is the current application user.
		this._creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

		// Seconds and milliseconds are zeroed, so the system create date has minute precision.
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.set(Calendar.MILLISECOND, 0);
		calendarDate.set(Calendar.SECOND, 0);

		this._systemCreateDate = new Date(calendarDate.getTime());
		// There is no definition yet, so the promotion starts local.
		this._isLocal = true;

		// entity will be created - prepare
		this._isEditMode = true;
		// Marks the promotion for the methods that read _isNew; the loading constructor never sets
		// it.
		this._isNew = true;
	}

	private boolean isActivityDimensionMatched(BudgetType budgetType, Integer activityEntityElementId, Integer activityId) {
		boolean matched = false;

		// True only when the activity is listed under the given time element for that budget type
		// in the activity categorisation.
		Map<Integer, List<Integer>> dimensionMap = this._activityCategorisationByBudgetType.get(budgetType);

		if (dimensionMap != null) {
			List<Integer> activities = dimensionMap.get(activityEntityElementId);
			if (activities != null) {
				matched = activities.contains(activityId);
			}
		}

		return matched;
	}

	@Nullable
	private PropertyValidation isInAnyShedule()
			throws Exception {
		final PropertyValidation returnValidation;

		final ConsumerPromotionDefinition temporaryConsumerPromotionDefinition = getConsumerPromotionDefinition();

		// Needs a definition, a start date and at least one schedule; otherwise null is returned
		// and the earlier result stands.
		if (temporaryConsumerPromotionDefinition != null && _dateStart != null) {
			final List<ActionDefinitionSchedule> actionDefinitionSchedules =
					temporaryConsumerPromotionDefinition.getAllSchedules();
			if (actionDefinitionSchedules != null && !actionDefinitionSchedules.isEmpty()) {
				Iterator<ActionDefinitionSchedule> iterator = actionDefinitionSchedules.iterator();

				ActionDefinitionSchedule firstFutureScheduleFound = null;
				PropertyValidation firstFutureScheduleFoundValidation = null;
				PropertyValidation validation = null;
				// Schedules are tried in order until one contains the start date, and that
				// schedule becomes _validSchedule.
				while (validation == null && iterator.hasNext()) {
					final ActionDefinitionSchedule currentSchedule = iterator.next();
					final Date scheduleStartDate = currentSchedule.getDateStart();
					// Each schedule's start and end bound the promotion start, using the usual
					// start-date messages.
					final PropertyValidation currentScheduleValidation = EntityValidationHelper.validateDate(this,
							"DateStart",
							this._dateStart,
							ConsumerPromotion.DATE_START_REQUIRED_ERROR,
							true,
							scheduleStartDate,
							ConsumerPromotion.DATE_START_MIN_ERROR,
							currentSchedule.getDateEnd(),
							ConsumerPromotion.DATE_START_MAX_ERROR,
							ConsumerPromotion.RANGE_VALUE_ERROR_MESSAGE);
					if (currentScheduleValidation.isCorrect()) {
						validation = currentScheduleValidation;
						_validSchedule = currentSchedule;
					}
					else if (firstFutureScheduleFound == null && scheduleStartDate.after(this._dateStart)) {
						// Otherwise the first schedule that starts after the start date is
						// remembered, together with its failing validation.
						firstFutureScheduleFound = currentSchedule;
						firstFutureScheduleFoundValidation = currentScheduleValidation;
					}
				}

				// With no containing schedule, the first future schedule and its error are used,
				// or null and no schedule when there is none. Example: a start on the 15th with
				// schedules 1st–10th and 20th–30th gives the second schedule and its error.
				if (validation == null) {
					validation = firstFutureScheduleFoundValidation;
					_validSchedule = firstFutureScheduleFound;
				}

				returnValidation = validation;
			}
			else {
				returnValidation = null;
			}
		}
		else {
			returnValidation = null;
		}

		return returnValidation;
	}

	private boolean isInStatusWithEndMarker()
			throws Exception {
		boolean returnValue = false;

		List<StatusMarkerDefinition> statusMarkerDefinitions = getStatusMarker();
		if (statusMarkerDefinitions != null) {
			// Any of the Executed, Realized or Accepted markers counts as an end status.
			if (StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Executed)
					|| StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Realized)
					|| StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Accepted)) {
				returnValue = true;
			}
		}

		return returnValue;
	}

    
	private boolean isObjectDimensionMatched(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType,
			Integer entityElementId, int objectEntityId, int objectEntityElementId)
	{
		boolean result;
		
		switch (budgetDimensionElementType)
		{
			// TotalProductType matches every object.
			case TotalProductType:
				result = true;
				break;
			case ProductType:
				// ProductType matches only a product object with exactly that id.
				result = entityElementId != null && objectEntityId == EntityType.Product.getValue() && objectEntityElementId == entityElementId.intValue();
				break;
			case ProductTypeCategory:
				// both products and attribute entries are checked here
				if (entityElementId != null)
				{
					if (objectEntityId == EntityType.Product.getValue())
					{
                        // Products match when they are recorded for this budget type under the
                        // element id, and attribute entries match by their own id; other objects
                        // never match.
                        Map<Integer, List<Integer>> productInCategorisationIds = _objectCategorisationByBudgetType.get(budgetType);
                        if (productInCategorisationIds != null)
                        {
                           List<Integer> objectEntityElementIds = productInCategorisationIds.get(entityElementId);
                           result = objectEntityElementIds != null && objectEntityElementIds.contains(objectEntityElementId);
                        }
                        else
                            result = false;
                    }
					else if (objectEntityId == EntityType.AttributeEntry.getValue())
					{
                        result = objectEntityElementId == entityElementId.intValue();
                    }
                    else
                    {
                        result = false;
                    }
				}
				else 
					result = false;
				break;
			default:
				result = false;
		}

		return result;
	}

	private boolean isStatusHasMarkerExecuted(Integer statusId)
	{
		boolean isHasMarkerExecuted = false;
		
		if (statusId != null)
		{
			try
			{
				List<StatusMarkerDefinition> statusMarkers;
			
				// Errors while loading markers are logged and treated as no Executed marker.
				statusMarkers = getStatusMarker(statusId);
				
				isHasMarkerExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed);
			}
			catch (Exception e)
			{
				ExceptionHandler.logException(e, "Błąd podczas wczytywania informacji o tym, czy promocja jest w statusie Wykonany");
			}
		}
		
		return isHasMarkerExecuted;
	}

    private void loadActivityBudget(ConsumerPromotionActivity consumerPromotionActivity) throws Exception
    {
        BudgetRepository budgetRepository = this.getBudgetRepository();
        
        Integer consumerPromotionActivityId;
        List<Budget> activityBudgets;
        
        consumerPromotionActivityId = consumerPromotionActivity.getConsumerPromotionActivityId();
        // Loads the activity's budgets without the source fact log.
        activityBudgets = budgetRepository.loadBudgets(consumerPromotionActivity, null, null, true);

        if (!activityBudgets.isEmpty())
        {
            // append suits ids added in rising order, but it works for any order.
            this._activitiesBudgets.append(consumerPromotionActivityId, activityBudgets);
            
            if (this._activityBudgets == null)
            {
                // The first batch is copied into a new list, so later additions leave the
                // repository's list alone.
                this._activityBudgets = new ArrayList<Budget>(activityBudgets);
                for (Budget item : activityBudgets)
                    this.addActivityCategorisation(consumerPromotionActivityId, item);
            }
            else
            {
                // Later batches are merged without duplicates, while the categorisation records
                // every budget.
                for (Budget item : activityBudgets)
                {
                    this.addActivityCategorisation(consumerPromotionActivityId, item);
                    if (!this._activityBudgets.contains(item))
                        this._activityBudgets.add(item);
                }
            }
        }
    }
    
    private void loadBudgetTypeDataRelation() throws Exception
    {
        if (this._budgets != null)
        {
            // Header budgets are cleared and dropped because they belong to the previous type
            // list.
            this._budgets.clear();
            this._budgets = null;
        }

        // Attributes named by the new budget types are collected; the listener is initialised only
        // if attributes were already loaded.
        this.collectAttributesFromBudgets();

        if (this._didLoadedAttributes)
        {
            this.initializeBudgetAttributeValueListener();
        }
    }

    private void loadBudgets() throws Exception
    {
        // Runs only when the promotion may load its own budgets and budget tracking is on for the
        // client.
        if (canBeLoadBudget() && usesBudgets())
        {
            // The steps run in this order because loadBudgetTypeData drops the header budgets, so
            // header budgets must load after it; activity and object budgets follow.
            this.initializeCreateDate();
            this.loadBudgetTypeData();
            this.loadBudgetData();
            this.loadActivitiesBudget();
            this.loadBudgetsForObjects();
            // Resets the budget selection for a promotion with id 0; for a stored one it returns
            // at once.
            this.setSelectedBudgetUseDefinitionId(null);
        }
    }
    
	private void loadConsumerPromotionRoles() throws Exception
	{
	    // Reloads when both role maps are missing, or when the role list is missing, since &&
	    // binds tighter than ||.
	    if (this._singleConsumerPromotionRoles == null && this._multipleConsumerPromotionRoles == null ||
	    		this._consumerPromotionRoles == null)
	    {
	    	this._consumerPromotionRoles = 
	    		loadConsumerPromotionRoles(
	    			EntityType.ConsumerPromotion.getValue(), 
	    			this._consumerPromotionId, 
	    			ConsumerPromotionDocumentLinkType.ConsumerPromotionRealization);    		
	    }
	}
	
	private List<ConsumerPromotionRole> loadConsumerPromotionRoles
	(
		Integer entityId,
		Integer entityElementId,
		ConsumerPromotionDocumentLinkType targetLinkType
	)
		throws Exception
	{
	    // The maps are replaced before loading, so they reflect only the role definitions of the
	    // current type.
	    this._singleConsumerPromotionRoles = new HashMap<ConsumerPromotionRoleDefinition, ConsumerPromotionRole>();
	    this._multipleConsumerPromotionRoles = new HashMap<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>>();

		List<ConsumerPromotionRole> result = new ArrayList<ConsumerPromotionRole>();
		
		ConsumerPromotionType consumerPromotionType = this.getConsumerPromotionType();
		
		List<ConsumerPromotionRoleDefinition> consumerPromotionRoleDefinitions = 
			consumerPromotionType.getConsumerPromotionRoleDefinitions();
		Iterator<ConsumerPromotionRoleDefinition> consumerPromotionRoleDefinitionIterator = 
			consumerPromotionRoleDefinitions.iterator();
		// The role repository is built with a null argument for these queries.
		ConsumerPromotionRoleRepository repository = new ConsumerPromotionRoleRepository(null);
		
		while (consumerPromotionRoleDefinitionIterator.hasNext())
		{
			ConsumerPromotionRole fakeRole;
			ConsumerPromotionRole role;
			
			List<ConsumerPromotionRole> consumerPromotionRoles;

			ConsumerPromotionDocumentLinkType consumerPromotionDocumentLinkType;
			ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition;
			ConsumerPromotionRoleMultiplicity consumerPromotionRoleMultiplicity;
			
			Integer consumerPromotionRoleDefinitionId;
			
			consumerPromotionRoleDefinition = consumerPromotionRoleDefinitionIterator.next();
			
			consumerPromotionDocumentLinkType = consumerPromotionRoleDefinition.getConsumerPromotionDocumentLinkType();			
			
			// Only role definitions linked for promotion realization are loaded.
			if (consumerPromotionDocumentLinkType.equals(targetLinkType))
			{
                consumerPromotionRoleDefinitionId = 
                    consumerPromotionRoleDefinition.getConsumerPromotionRoleDefinitionId();
                
                consumerPromotionRoleMultiplicity = 
                    consumerPromotionRoleDefinition.getConsumerPromotionRoleMultiplicity();
                
                // Roles are read per role definition for the given entity and element.
                consumerPromotionRoles = repository.getConsumerPromotionRoles
                    (entityId, entityElementId, consumerPromotionRoleDefinitionId);

                // A Single role definition with no stored role gets an empty, unsaved role
                // pointing at this promotion.
                if (consumerPromotionRoles.isEmpty() && consumerPromotionRoleMultiplicity.equals (ConsumerPromotionRoleMultiplicity.Single))
                {
                    fakeRole = new ConsumerPromotionRole();    

                    fakeRole.setEntityId(EntityType.ConsumerPromotion.getValue());
                    fakeRole.setEntityElementId(entityElementId);
                    fakeRole.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinitionId);
                    
                    consumerPromotionRoles.add(fakeRole);
                }
                
                // Every role gets this promotion as its owner and as its promotion.
                if (!consumerPromotionRoles.isEmpty())
                {
                    for (ConsumerPromotionRole r : consumerPromotionRoles)
                    {
                        r.setOwnerEntity(this);
                        r.setConsumerPromotion(this);
                    }
                }
                
                // Single definitions map to their first role and Many definitions to the whole
                // list; both also go into the flat result.
                switch (consumerPromotionRoleMultiplicity)
                {
                    case Single:
                        role = consumerPromotionRoles.isEmpty() ? null : consumerPromotionRoles.get(0);
                        
                        this._singleConsumerPromotionRoles.put (consumerPromotionRoleDefinition, role);
                        break;
                        
                    case Many:                  
                        this._multipleConsumerPromotionRoles.put (consumerPromotionRoleDefinition, consumerPromotionRoles);
                        break;

                    default:
                        break;
                }
                
                result.addAll (consumerPromotionRoles);
            }
		}

		return result;
	}
	
	private void loadDetailsFromDefinition() throws Exception
	{
		String name;
		String description;

		Date startDate;
		Date endDate;

		BigDecimal plannedCost;

		// Only a central promotion with id 0 and a definition takes name, description, dates and,
		// when parameter 163 allows, the planned cost from it.
		if (!this.isLocalPromotion())
		{
			if (this._consumerPromotionDefinition != null)
			{
				if (this.isNew())
				{
					name = this._consumerPromotionDefinition.getName();
					description = this._consumerPromotionDefinition.getDescription();
					
					startDate = this._consumerPromotionDefinition.getStartDate();
					endDate = this._consumerPromotionDefinition.getEndDate();
					
					this.setName(name);
					this.setDescription(description);
					
					if (this.canCopyPlannedCost())
					{
						plannedCost = this._consumerPromotionDefinition.getPlannedCost();
						
						this.setPlanedCost(plannedCost);
					}
					
					// Dates are set through the setters, so each may trigger budget reloads and
					// change notifications; the start is set before the end.
					this.setDateStart(startDate);
					this.setDateEnd(endDate);				
				}
			}
		}
	}

	private void loadOriginalBudget() throws Exception
	{
	    // The snapshot is taken only while empty, so later calls keep the first one.
	    if (this._originalBudgets.isEmpty())
	        this._originalBudgets = this.getBudgetsList();
	}
	
	private void loadSelectedBudget(Integer selectedBudgetId) throws Exception
	{
	    // Loads one stored budget by id for the first budget type, which reloadSelectedBudget has
	    // narrowed to the selected one; nothing happens without types.
	    if (selectedBudgetId != null)
	    {
	        if (this._budgetTypes != null && !this._budgetTypes.isEmpty())
	        {
	            BudgetRepository rep;
	            BudgetType budgetType;
	            Budget budget;

	            rep = this.getBudgetRepository();
	            // Only the first budget type is used.
	            budgetType = this._budgetTypes.get(0);

	            if (this._budgets != null)
	                this._budgets.clear();
	            else
	                this._budgets = new ArrayList<Budget>();
	            
	            // A missing budget leaves the header budget list empty.
	            budget = rep.loadBudget(this, selectedBudgetId, budgetType);

	            if (budget != null)
	                this._budgets.add(budget);
	        }
	    }
	}
	
	private void loadStatusMarkerMap() throws Exception
	{
		Integer statusWorkflowDefinitionId = null;
		
		// The workflow comes from the definition, or from the type for a promotion without a
		// definition; with neither, the map stays empty.
		if (this._consumerPromotionDefinition != null)
		{
			statusWorkflowDefinitionId = this._consumerPromotionDefinition.getStatusWorkflowDefinitionId();
		}
		else if (this._consumerPromotionTypeId != null)
		{
			// A fresh type repository instance is used here.
			ConsumerPromotionTypeRepository typeRepository = new ConsumerPromotionTypeRepository();
			
			statusWorkflowDefinitionId = typeRepository.getStatusWorkflowDefinition(this._consumerPromotionTypeId);
		}
		
		if (statusWorkflowDefinitionId != null)
		{
			StatusMarkerRepository repository = new StatusMarkerRepository();
			
			Map<Integer, List<StatusMarkerDefinition>> map = repository.load(statusWorkflowDefinitionId);
			
			// Added to the existing map, which is empty whenever getStatusMarker calls this.
			this._statusMarkerMap.putAll(map);
		}
	}
	
	private void loadStatusName() throws Exception
	{
		if (this._statusId == null)
		{
			this._statusName = null;
		}
		else
		{
			this._statusName = getStatusRepository().getStatusName(this._statusId);
		}
	}
	
	private void persistBody() throws Exception
	{
		// Activities and activity budgets are updated for date changes before the save. If
		// super.persist throws, the flags are kept and the next persist repeats this work.
		this.doActionAfterDateChanged();

		super.persist();

		// Flags are cleared only after a successful save.
		this.clearFlags();
	}
	
	private void reloadActivities() throws Exception
	{
	    // Clearing empties the array that callers may hold before loadActivities replaces the
	    // reference.
	    if (this._consumerPromotionActivities != null)
	        this._consumerPromotionActivities.clear();
	    
	    this.loadActivities();
	}
	
	private void reloadObjects() throws Exception
	{
	    // Same clearing for objects before loadObjects replaces them.
	    if (this._consumerPromotionObjects != null)
	        this._consumerPromotionObjects.clear();
	    
	    this.loadObjects();
	}

    private void reloadSelectedBudget(Integer selectedBudgetUseDefinitionId, Integer selectedBudgetId) throws Exception
    {
        BudgetType budgetType;

        // Works only when a definition is selected and the full type list was saved; otherwise
        // nothing changes.
        if (selectedBudgetUseDefinitionId != null && this._originalBudgetTypes != null && !this._originalBudgetTypes.isEmpty())
        {
            budgetType = BudgetManager.getBudgetType(selectedBudgetUseDefinitionId, this._originalBudgetTypes);

            // _budgetTypes is narrowed in place to the selected type, or left empty when that type
            // is not found.
            this._budgetTypes.clear();
            
            if (budgetType != null)
            {
                this._budgetTypes.add(budgetType);
            }
            // Header budgets are dropped and lock attributes re-collected for the narrowed type
            // list.
            this.loadBudgetTypeDataRelation();

            // Without a budget id, the header budgets are queried for the new type, object budgets
            // are reloaded, and the first header budget becomes the selected budget.
            if (selectedBudgetId == null)
            {
                // All header and position budgets are loaded only for a promotion with id 0 whose
                // user must select a budget.
                this.loadBudgetData(true, (this.isNew()) && (this.userMustSelectBudget()));
                this.loadBudgetsForObjects();
                this.reloadSelectedBudgetId();
            }
            else
                this.loadSelectedBudget(selectedBudgetId); 
        }
    }
    
    private void reloadSelectedBudgetId() throws Exception
    {
        // Without a selected definition, or with no header budget, the selected budget id becomes
        // null.
        if (this._selectedBudgetUseDefinitionId != null)
        {
            if (this._budgets == null || this._budgets.isEmpty())
                this.setSelectedBudgetId(null);
            else
            {
                // The first header budget becomes the selection.
                Budget budget = this._budgets.get(0);
                this.setSelectedBudgetId(budget.getBudgetId());
            }
        }
        else
            this.setSelectedBudgetId(null);
    }
	
	private void reloadStatusId() throws Exception
	{
		// A repository query runs on every getStatusName call.
		ConsumerPromotionRepository consumerPromotionRepository = this.getConsumerPromotionRepository();
		Integer statusId = consumerPromotionRepository.getStatusId(this._consumerPromotionId);
		// A null or zero status read back from storage is ignored, and the current status is kept.
		// A status chosen since load, or one equal to the current status, is also left as it is.
		if (statusId != null && statusId != 0 && !statusId.equals(this._statusId)
				&& (this._statusId == null || this._statusId.equals(this._initialStatusId)))
			this.setStatusId(statusId);
	}
	
	private void setupPromotionDefinition() throws Exception
    {
    	// The definition is found for the current start and end dates; without a definition id it
    	// is null, and the promotion is local.
    	if (this._consumerPromotionDefinitionId != null)
    	{
    		this._consumerPromotionDefinition = 
    			ConsumerPromotionDefinition.find(
    				this._consumerPromotionDefinitionId.intValue(),
    				this._dateStart,
    				this._dateEnd);
    	}
    	else
    	{
    	    this._consumerPromotionDefinition = null;
    	}
        this._isLocal = this._consumerPromotionDefinition == null;
        
        // Only a promotion with id 0 adopts the definition's type; a stored one keeps its own.
        if (this._consumerPromotionId == 0 && this._consumerPromotionDefinition != null)
        	this._consumerPromotionTypeId = this._consumerPromotionDefinition.getConsumerPromotionTypeId();
        
        // Restriction attribute ids are read for the definition id, which may be null.
        ConsumerPromotionTypeObjectCategoryRepository cptocr = getConsumerPromotionTypeObjectCategoryRepository();
        List<Integer> restrictionAttributeIds = cptocr.getRestrictionAttributeIds(this._consumerPromotionDefinitionId);
        
        this.setRestrictionAttributeId(restrictionAttributeIds);
        
        // Listeners are told about the definition even when it did not change.
        this.onPropertyChange("ConsumerPromotionDefinition", this._consumerPromotionDefinition);

        // Dates-control parameter 49 is read for the promotion type; a null text gives null, and
        // any other text must parse as an integer.
        IAppParameterValue datesControlParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
        		Integer.valueOf(49), this._consumerPromotionTypeId);
        
        String paramValue = datesControlParameterValue.getValue();
        this._datesControlParameterValue = (paramValue == null ? null : Integer.valueOf(paramValue));
    }
	
	private void setupStatusWorkflowDefinition() throws Exception
	{
	    // Central promotions take the workflow from the definition and local ones from their type;
	    // with neither, the id is null.
	    if (!this.isLocalPromotion())
	        this._statusWorkflowDefinitionId = 
            (this._consumerPromotionDefinition != null ?
                this._consumerPromotionDefinition.getStatusWorkflowDefinitionId() :
                    null);
	    else if (this._consumerPromotionTypeId != null)
	    {
	        this._statusWorkflowDefinitionId = this.getConsumerPromotionTypeRepository()
                .getStatusWorkflowDefinition(this._consumerPromotionTypeId);
	    }
	    else
	        this._statusWorkflowDefinitionId = null;
	    
        // A null id leaves any earlier workflow object in place.
        if (this._statusWorkflowDefinitionId != null)
            this._statusWorkflowDefinition = new StatusWorkflowDefinition(this._statusWorkflowDefinitionId);
        this.onPropertyChange("StatusWorkflowDefinitionId", this._statusWorkflowDefinitionId);
        this.onPropertyChange("StatusWorkflowDefinition", this._statusWorkflowDefinition);
        
        // Always marks the promotion modified, even when the workflow did not change.
        this.modified();
	}

	private void updateChangeDate()
	{
		// Current time at full precision.
		this._statusChangeDate = new Date();
	}

	// rethrows any throwable without declaring it as checked
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the throwable, checked or not, propagates
		// unchanged; the RuntimeException return type only lets callers write throw rethrow$(...).
		throw (T) thrown;
	}

	private void super$afterCreation() throws Exception
	{
		// Lets the static body methods reach the superclass afterCreation, which static code
		// cannot call through super.
		super.afterCreation();
	}

	private void super$afterLoad() throws Exception
	{
		// Same bridge for the superclass afterLoad.
		super.afterLoad();
	}

}
