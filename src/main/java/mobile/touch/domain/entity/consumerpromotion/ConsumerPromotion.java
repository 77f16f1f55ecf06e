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

/**
 * Entity for one consumer promotion, holding its header, roles, activities, objects and budget
 * state. Most reference fields stay null until a load or setter assigns them; only the collections
 * initialised at their declaration are non-null from construction.
 */
public class ConsumerPromotion extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, DerivedDocumentSupport, CommandMultiplicationProvider
{
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$algorithm$AlgorithmDefinition;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$attribute$AttributeValueType;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetDimensionElementType;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$budget$BudgetOperationValueType;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$consumerpromotion$ConsumerPromotionObject$ObjectFeature;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$consumerpromotion$ConsumerPromotionRoleMultiplicity;
	private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$task$ActionMultiplicityMode;
	
	/**
	 * Public so other classes can refer to these attribute ids; the other ids are private to this
	 * class.
	 */
	public static final int STATUS_ID = 1320;
	public static final int COMMENTS = 1323;
	
	private static final int NAME = 1321;
	private static final int DESCRIPTION = 1322;
	private static final int PLANED_COST = 1324;
	private static final int COST = 1325;
	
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
	
	private static final Integer ATTRIBUTE_ID = 116;
	
	private Integer _datesControlParameterValue;
	
	private StatusRepository _statusRepository;
	
	/**
	 * Final and created eagerly, so this map is never null and is never replaced; only its per-key
	 * lists change.
	 */
	private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<Integer, List<StatusMarkerDefinition>>();
	private List<BudgetType> _originalBudgetTypes;
	
	/**
	 * Created with the entity, unlike _activityBudgets, which stays null until it is assigned.
	 */
	private SparseArray<List<Budget>> _activitiesBudgets = new SparseArray<List<Budget>>();
	private List<Budget> _activityBudgets;
	/**
	 * Boxed flag. Null is a separate state from false, and unboxing it before it is set throws
	 * NullPointerException. The same holds for the other Boolean fields.
	 */
	private Boolean _consumerPromotionAutoCalculateCostFromPositions;
	/**
	 * BudgetType is used as a HashMap key, so lookups here depend on its equals and hashCode.
	 */
	private Map<BudgetType, Map<Integer, List<Integer>>> _activityCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
	private List<Budget> _allBudgetsForObjects = new ArrayList<Budget>();
	private SparseArray<List<Budget>> _budgetsForObjectByObject = new SparseArray<List<Budget>>();
	/**
	 * Starts true, so the schedule counts as valid until something sets this to false.
	 */
	private boolean _isScheduleValid = true;
	private Map<BudgetType, Map<Integer, List<Integer>>> _objectCategorisationByBudgetType = new HashMap<BudgetType, Map<Integer, List<Integer>>>();
	private Date _initialDateEnd;
	private Date _initialDateStart;
	private List<Budget> _originalBudgets = new ArrayList<Budget>(); 
	private Boolean _showCost;
	private Boolean _showPlannedCost;
	
	private Integer _initialStatusId;
	private Integer _selectedBudgetUseDefinitionId;
	private Integer _selectedBudgetId;
	private boolean _isEditMode;
	private List<Budget> _lastSelectedBudgets;
	
	/**
	 * Assigned once in the static block, so a language switch after the class has loaded does not
	 * change these texts.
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
	private boolean _isLocal;
	private int _consumerPromotionId;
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
	private boolean _dateStartChanged;
	private boolean _dateEndChanged;
	
	private List<Budget> _budgets;
	private ConsumerPromotionDefinition _consumerPromotionDefinition;
	private List<Behavior> _newBehavior;
	private List<Behavior> _readOnlyBehavior;
	private Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> _singleConsumerPromotionRoles;
	private ConsumerPromotionType _consumerPromotionType;
	private boolean _dateEndModified;
	private Date _statusChangeDate;
	private boolean _needReloadAllBudgetTypes;
	
	private static final String RANGE_VALUE_ERROR_MESSAGE;
	
	private Map<Integer, Map<Integer, List<Integer>>> _restrictionProductIdList = new HashMap<Integer, Map<Integer, List<Integer>>>();
	private List<Integer> _restrictionAttributeIds;
	private boolean _budgetStructureDimensionAttributeChanged;
	private boolean _budgetTimeDimensionAttributeChanged;
	private List<Behavior> _requiredBehavior;
	private List<Behavior> _autoCalculateCostReadOnlyBehavior;
	private List<Behavior> _budgetVisibleBehavior;
	private DerivedDocumentCollection _derivedDocumentCollection;
	private BudgetTypeService _budgetTypeService;
	private Integer _useBudgetByContractActivityConcerns;
	private boolean _blockActions;
	private ActionDefinitionSchedule _validSchedule;
	private List<Behavior> _centralContractsDetailedHiddenBehavior;
	private List<Behavior> _centralContractsDetailedReadOnlyBehavior;
	private String _partyRoleShortName;
	private SparseArray<ConsumerPromotionActivity> _consumerPromotionActivities;
	private Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> _multipleConsumerPromotionRoles;
	private List<ConsumerPromotionRole> _consumerPromotionRoles;
	/**
	 * Two-level SparseArray keyed by ints at both levels. A missing key at either level returns
	 * null rather than throwing, so the inner array must be checked before use.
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
	private ConsumerPromotion _templateConsumerPromotion;
	private Boolean _createConsumerPromotionFromTemplate;
	private Boolean _usesBudgets;
	private Boolean _userMustSelectBudget;
	private ConsumerPromotionActivity _currentEditedActivity;
	private boolean _isNew;
	private boolean _wasLoadedFromDatabase;
	
	static
	{
		// Runs first so every join point part is assigned before anything else in class
		// initialisation executes.
		ajc$preClinit();
		// Each message is looked up by its identifier in the user-message context, with the inline
		// text passed alongside it.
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
		Factory factory = new Factory("ConsumerPromotion.java", ConsumerPromotion.class);
		// The arguments describe the woven method: modifier flags "1" (public), its name, the
		// declaring type, no parameters, a declared Exception and a void return. All twenty parts
		// follow this pattern and differ only in the method name.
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
	 * Around advice for afterCreation. The entity operation manager gets the first chance to
	 * handle the call, and the original body runs only when the manager declines it.
	 */
	private static final void afterCreation_aroundBody1$advice(ConsumerPromotion ajc$this, JoinPoint ajc$thisJoinPoint, TouchEntityElementAspect touchEntityElementAspect, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try {
			// The application is set again on every call, so the shared manager always works
			// against the current application instance.
			EntityOperationManager _serviceForInjection = EntityOperationManager.getInstance();
			_serviceForInjection.setApplication(Application.getInstance().getApplication());
			// For this advice the method name resolves to "afterCreation" and the entity name to
			// "ConsumerPromotion", the simple name of the declaring type.
			String ajc$methodName = thisEnclosingJoinPointStaticPart.getSignature().getName();
			IEntityElement ajc$target = (IEntityElement) thisJoinPoint.getTarget();
			String ajc$entityName = thisJoinPoint.getSignature().getDeclaringType().getSimpleName();
			
			// the entity operation manager may replace the method body
			if (!_serviceForInjection.around(ajc$target, ajc$entityName, ajc$methodName))
			{
				afterCreation_aroundBody0(ajc$this, ajc$thisJoinPoint);
			}
		} catch (Throwable th) {
			// The method declares no checked exceptions, so rethrow$ must return an unchecked
			// throwable. Every failure from the manager or the original body leaves through it,
			// including checked ones.
			throw rethrow$(th);
		}
	}

	/**
	 * Same advice shape as for afterCreation, applied to afterLoad.
	 */
	private static final void afterLoad_aroundBody3$advice(ConsumerPromotion ajc$this, JoinPoint ajc$thisJoinPoint, TouchEntityElementAspect touchEntityElementAspect, AroundClosure ajc$aroundClosure, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart)
	{
		try {
			EntityOperationManager _serviceForInjection = EntityOperationManager.getInstance();
			_serviceForInjection.setApplication(Application.getInstance().getApplication());
			// Here the method name resolves to "afterLoad", and the entity name is again
			// "ConsumerPromotion".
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

}
