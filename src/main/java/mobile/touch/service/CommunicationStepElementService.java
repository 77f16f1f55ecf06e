/*
 * Builds and refreshes the elements of one communication step and the tasks inside each element,
 * deciding for each content type whether an element is available, mandatory and goal-valid.
 * createStepElement is the main path: it evaluates the element's availability and mandatory rule
 * sets, reads the activity definition map that is loaded lazily from the definition-info
 * repository, and reloads saved tasks or generates new ones. It then adds the element to the step,
 * or adds it in Deleted state when it is rejected. refreshStepElements runs after goal or content
 * changes: it rebuilds, re-checks or removes elements and attaches elements for document and sales
 * promotion executions that no task covers. The instance keeps caches (activity definitions,
 * independent id lists, message counts, user infos, rule entities, the CRM flag) that stay in
 * force for as long as it lives, so it should serve a single execution and step.
 */
package mobile.touch.service;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUserInfo;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.communication.CommunicationStepRepository;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;
import mobile.touch.repository.communication.CommunicationTaskExecutionRepository;
import mobile.touch.repository.communication.CommunicationTaskRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentDerivationDefinitionRepository;
import zallatia.common.Date;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import neon.core.rules.RulesManager;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.datasource.DataSource;
import java.util.Iterator;
import mobile.touch.domain.entity.communication.CommunicationContentType;
import mobile.touch.domain.entity.communication.SupportedCommunicationContentType;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;
import java.util.HashMap;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;
import zallatia.common.ApplicationContext;
import zallatia.data.DataRowCollection;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationResultMode;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRegistrationMode;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import zallatia.common.DateCalculator;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.survey.SurveyRepository;

/**
 * One instance serves one step of one execution, both fixed in the constructor, and most other
 * fields are caches filled on first use and kept for the life of the instance. The lint
 * suppression covers the HashMaps keyed by Integer or Pair used for those caches.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
    /**
     * Step whose element list the refresh, add, check and removal helpers read and edit in place;
     * createStepElement and createVirtualStepElementForSalesPromotion take a step argument
     * instead, and addStepElement passes this one to them.
     */
    private final CommunicationStep _step;

    /**
     * Execution that supplies the communication, its task executions and its step list; automatic
     * promotion and offer presentation code also adds new task executions to it.
     */
    private final CommunicationExecution _communicationExecution;

    /**
     * Created by whichever findIndependent method runs first and then shared by all of them.
     */
    private CommunicationStepRepository _communicationStepRepository;

    /**
     * Created the first time saved tasks must be loaded for an already stored step element.
     */
    private CommunicationTaskRepository _communicationTaskRepository;

    /**
     * Created with the instance and used only to build the task execution for an automatically
     * registered consumer promotion.
     */
    private final CommunicationTaskExecutionRepository _taskExecutionRepository = new CommunicationTaskExecutionRepository(null);

    /**
     * Created on the first checkRequirement call and kept for later ones.
     */
    private ConsumerPromotionRepository _promotionRepository;

	/**
	 * Consumer promotion type repository.
	 */
    private ConsumerPromotionTypeRepository _promotionTypeRepository;

    /**
     * Creator party role id to user info, filled by getAppUserInfo. A null lookup result is stored
     * too, but because get then yields null, that id is looked up again on every call.
     */
    private Map<Integer, AppUserInfo> _appUserInfoCollection;

    /**
     * Element definitions that createStepElement had to build itself, kept in creation order.
     * refreshStepElements walks them to re-evaluate goal validity and assign sequences, and the
     * document lookups search them by content type and entity element id.
     */
    private final List<CommunicationStepElementDefinition> _possibleStepElementCollection = new ArrayList<CommunicationStepElementDefinition>();

    /**
     * Built lazily from the communication; decides whether an element definition or an activity
     * definition fits the current communication goal.
     */
    private CommunicationGoalService _communicationGoalService;

	/**
	 * Document definition repository.
	 */
    private DocumentDefinitionRepository _documentDefinitionRepository;

    /**
     * Created on first use by getDocumentDerivationDefinitionRepository.
     */
    private DocumentDerivationDefinitionRepository _documentDerivationDefinitionRepository;

	/**
	 * Communication task definition info repository.
	 */
    private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;

    /**
     * Message counts per offer presentation definition id, each pair holding the unread count
     * first and the total second; filled and reused by getMessageCount.
     */
    private final SparseArray<Pair<Integer, Integer>> _messageCount = new SparseArray<Pair<Integer, Integer>>();

	/**Informacje o definicjach czynności.*/
    private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;

	/**Lista zewnętrzych identyfikatorów ankiet.*/
    private List<Integer> _independentSurveyIdCollection;
	/**Lista zewnętrzych identyfikatorów prezentacji oferty.*/
    private List<Integer> _independentOfferPresentationIdCollection;

	/**Lista zewnętrzych identyfikatorów katalogów ankiet.*/
    private List<Integer> _independentSurveyCatalogIdCollection;
	/**Lista zewnętrzych identyfikatorów katalogów prezentacji oferty.*/
    private List<Integer> _independentOfferPresentationCatalogIdCollection;
	/**Lista zewnętrzych zewnetrzych identyfikatorów typów promocji.*/
    private List<Integer> _independentConsumerPromotionTypeIdCollection;

    /**
     * Cache reguł
     */
    private Map<Pair<Integer, Integer>, EntityElement> _entityRuleCache;

	/**Czy tworzyć czynnosci w CRM.*/
    private Boolean _shouldCreateCommunicationTaskToCRM;

	/**
	 * Task definition id for which _shouldCreateCommunicationTaskToCRM was computed.
	 */
    private Integer _shouldCreateCommunicationTaskToCRMTaskDefinitionId;

    private static final String StatusIdEntityFieldMapping = "StatusId";


    /**
     * Holds the same value as the icon id literal given to local promotion container tasks in
     * createLocalPromotionTask, createTaskForLocalPromotions and setupConsumerPromotionTasks.
     */
    private static final int ConsumerPromotionDefinitionIconId = 1312;

    /**
     * Holds the same value as the icon id literal set for communication goal elements in
     * createStepElement and for their task in createTasks.
     */
    private static final int CommunicationGoalIconId = 1315;

    /**
     * Column that getMessageCount reads; there a null or 0 value counts the message as unread.
     */
    public static final String IsReadColumnMapping = "IsRead";

    /**
     * Entity ids and entities resolved once at class load, so the comparisons and rule contexts
     * below reuse them without repeated enum lookups.
     */
    private static final int DocumentDefinitionEntityId = EntityType.DocumentDefinition.getValue();

	/**Wartość identyfikująca encję definicji promocji.*/
    private static final int SalesPromotionDefinitionEntityId = EntityType.SalesPromotionDefinition.getValue();

    private static final int SalesPromotionEntityId = EntityType.SalesPromotion.getValue();

    private static final Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();

    private static final Entity ConsumerPromotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();

    /**
     * Entity element id given to the single task of a communication goal element, which has no
     * business object of its own.
     */
    private static final Integer CommunicationTaskEntityElementIdForCommunicationGoal = -1;

    /**
     * Translated once at class load and returned by getLocalPromotionTaskName when the repository
     * has no local name for a promotion type.
     */
    private static final String LocalPromotionTaskName =
            Dictionary.getInstance().translate("d74caca1-dfe5-4888-ae18-88123fc4934b", "Kontrakt lokalny", ContextType.UserMessage);

    /**
     * Konstruktor klasy
     *
     * @param communicationExecution
     * @throws Exception
     */
    public CommunicationStepElementService(CommunicationExecution communicationExecution, CommunicationStep communicationStep) throws Exception
    {
        // The execution and step are stored as given and not checked here; refreshStepElements
        // does nothing when the step is null.
        this._communicationExecution = communicationExecution;
        this._step = communicationStep;

        // Every rule-set evaluation and the activity definition load go through this repository,
        // so it is set up here and never replaced; clearAvailableActivityDefinition only empties
        // its rule-set cache.
        if (this._communicationTaskDefinitionInfoRepository == null)
        {
            this._communicationTaskDefinitionInfoRepository = new CommunicationTaskDefinitionInfoRepository();
        }
    }

    /**
     * Evaluates the additional availability rule set of a linked survey or document definition for
     * one promotion execution. The rule data holds the promotion's status id as the StatusId field
     * of the consumer promotion entity, the communication, and the consumer promotion entity
     * loaded through getEntityForRule; the rules manager is called with true as its default
     * argument. createCommunicationTaskList calls this only when the definition has such a rule
     * and a master entity and element are given, so the promotion is expected to be non-null.
     */
    public boolean checkLinkAvaialbilityRule(CommunicationExecution execution, CommunicationTaskExecution promotion, CommunicationTaskDefinitionInfo TaskInfo)
            throws Exception
    {
        EntityData entityData = new EntityData();

        Integer consumerPromotionStatusId = promotion.getStatusId();
        EntityField consumerPromotionStatusIdEntityField = new EntityField(CommunicationStepElementService.consumerPromotionEntity, "StatusId");
        entityData.setValue(consumerPromotionStatusIdEntityField, consumerPromotionStatusId);

        entityData.addEntityElement(EntityType.Communication.getEntity(), execution.getCommunication());

        // Loaded through the per-instance rule cache, so several definitions checked against the
        // same promotion load it once; a null entity element id gives a null element.
        EntityElement entityElement = getEntityForRule(EntityType.ConsumerPromotion.getValue(), promotion.getEntityElementId());

        entityData.addEntityElement(EntityType.ConsumerPromotion.getEntity(), entityElement);

        boolean isAvailable = RulesManager.getInstance().calculateFromRule(TaskInfo.getAdditionalAvailabilityRuleSetId(), true,
                entityData);

        return isAvailable;
    }

    /**
     * Sprawdzanie czy wykonanie/definicja akcji powinna zostac przypisana do okreslonego kralta w rozpatrywanym komunikacie.
     *
     * @param execution
     * @param customerPartyRoleId
     * @param activityDefinition
     * @param consumerPromotionDefinitionId
     * @return
     * @throws Exception
     */
    public boolean checkRequirement(CommunicationExecution execution, Integer customerPartyRoleId,
                                    CommunicationTaskDefinitionInfo activityDefinition,
                                    Integer consumerPromotionDefinitionId) throws Exception
    {
        // Asks the promotion repository whether this definition already has an execution for the
        // customer, given the communication id, and negates the answer, so true means the task may
        // still be required. For Once multiplicity both dates stay null and no window is passed;
        // for any other mode the definition's start and end date are passed. Example:
        // existsExecution returning true makes the method return false, and callers then build an
        // optional task.
        Date startDate = null;
        Date endDate = null;
        boolean existsPromotionAlreadyRunned = false;

        if (this._promotionRepository == null)
        {
            this._promotionRepository = new ConsumerPromotionRepository(null);
        }

        // The definition's multiplicity must be non-null here, since equals is called on it.
        boolean isOnce = activityDefinition.getMultiplicity().equals(ActionMultiplicityMode.Once);

        if (isOnce == false)
        {
            startDate = activityDefinition.getStartDate();
        }

        if (isOnce == false)
        {
            endDate = activityDefinition.getEndDate();
        }

        //Sprawdz czy promocja/akcja nie zostala juz wykonana w innym komunikacie
        existsPromotionAlreadyRunned = this._promotionRepository.existsExecution(consumerPromotionDefinitionId, execution.getCommunicationId(),
                customerPartyRoleId, startDate, endDate);

        // A found execution makes this false; addNewConsumerPromotionTaskList,
        // createConsumerPromotionTaskList and setupConsumerPromotionTasks then treat the promotion
        // task as not required.
        return existsPromotionAlreadyRunned == false;
    }

    /**
     * Czyszczenie listy elementow dostepnych dla stepu komunikacji.
     */
    public void clearAvailableActivityDefinition()
    {
        // The map is cleared in place before the field is dropped, so any other holder of the same
        // map also sees it empty; the next createStepElement or orphan-document pass reloads it
        // for its step definition.
        if (this._availableActivityDefinition != null)
        {
            this._availableActivityDefinition.clear();
            this._availableActivityDefinition = null;
        }

        // Rule-set results are cached in the repository; clearing them makes the next
        // getRuleSetValue calls evaluate again against current data.
        if (_communicationTaskDefinitionInfoRepository != null)
        {
            this._communicationTaskDefinitionInfoRepository.clearRuleSetValueCache();
        }
    }

    /**
     * Tworzy task dla nie nie wykoananych promocji lokalnych dla przekazanie kralta.
     *
     * @param execution
     * @param taskCollection                - paramert wyjsciowy do ktorego zostana dodane nowe tasiki
     * @param stepElement
     * @param consumerPromotionTypeId
     * @param communicationContentTypeId
     * @param communicationStepElementDefinitionId
     * @param communicationStepElementId
     * @throws Exception
     */
    public void createLocalPromotionTask(CommunicationExecution execution, List<CommunicationTask> taskCollection,
                                         CommunicationStepElement stepElement, Integer consumerPromotionTypeId,
                                         Integer communicationContentTypeId, Integer communicationStepElementDefinitionId,
                                         Integer communicationStepElementId) throws Exception
    {
        // Local promotion types available to the customer, narrowed by the repository with the
        // requested type id, which may be null.
        List<Integer> availableLocalConsumerPromotionTypeCollection = this.getAvailableLocalConsumerPromotionTypeCollection(execution.getCommunicationCustomerPartyRoleId(), consumerPromotionTypeId);

        for (Integer localConsumerPromotionTypeId : availableLocalConsumerPromotionTypeCollection)
        {

            // A local type gets a container when it is the requested type, or when no type was
            // requested and no independent step element claims it. The second case reads
            // _independentConsumerPromotionTypeIdCollection, which must already be loaded, as
            // createConsumerPromotionTaskList does before calling here. Example: requested type
            // null, local types 5 and 6, independent list [6] gives a container only for type 5.
            if (localConsumerPromotionTypeId.equals(consumerPromotionTypeId) || ((consumerPromotionTypeId == null) && !this._independentConsumerPromotionTypeIdCollection.contains(localConsumerPromotionTypeId)))
            {
                // Local executions of this type; the survey and document helpers below attach
                // their tasks to each of them as well as to the step element.
                List<CommunicationTaskExecution> localConsumerPromotionList = execution.getLocalConsumerPromtionExecutions(localConsumerPromotionTypeId);

                //Dodanie nowego kontenera dla promocji lokalnych
                String localPromotionTaskName = this.getLocalPromotionTaskName(localConsumerPromotionTypeId);

                // The container has no id, takes the type id as its entity element id, is not
                // mandatory and uses the fixed icon; it goes to the caller's output list, while
                // the survey and document tasks go straight to the step element.
                CommunicationTask task = new CommunicationTask(null, communicationStepElementId,
                        communicationStepElementDefinitionId, communicationContentTypeId,
                        localConsumerPromotionTypeId, 0, false, null,
                        1312, localPromotionTaskName, null, null, null, null, null);
                taskCollection.add(task);

                // A null definition info makes the survey helper use the promotion type as survey
                // master; both helpers get false for mandatory and true as their availability
                // flag.
                this.createSurveyTaskForConsumerPromotion(localConsumerPromotionTypeId, execution, stepElement,
                        communicationStepElementDefinitionId, false, null,
                        localConsumerPromotionList, true);

                this.createDocumentTaskForConsumerPromotion(localConsumerPromotionTypeId, execution, stepElement,
                        communicationStepElementDefinitionId, false, localConsumerPromotionList, true);
            }
        }
    }

    /**
     * Tworzy element kroku.
     * @param availabilityRuleSetId - identyfikator instancji reguły definiującej dostępność
     * @param mandatoryRuleSetId - identyfikator instancji reguły definiującej obowiązkowość
     * @param communicationContentTypeId - identyfikator typu zawartości kroku
     * @param entityElementId - identyfikator obiektu biznesowego
     * @param communicationStepElementId - identyfikator elementu kroku komunikacji
     * @param communicationStepElementDefinitionId - identyfikator definicji elementu kroku komunikacji
     * @param sequence - kolejność kroku w obrębie definicji
     * @param communicationStepElementDefinitionName - nazwa definicji elementu kroku
     */
    public boolean createStepElement(
    	CommunicationStep step,
    	Integer availabilityRuleSetId,
    	Integer mandatoryRuleSetId,
    	Integer communicationContentTypeId,
    	Integer entityElementId,
    	Integer communicationStepElementId,
    	Integer communicationStepElementDefinitionId,
    	Integer sequence,
    	String communicationStepElementDefinitionName,
    	int elementSequence,        
        int communicationStepDefinitionId,
        Communication communication,
        CommunicationStepElementDefinition stepElementDefinition,
        List<CommunicationTask> oldTasks,
        boolean refreshTaskObligatory,
        boolean audit,
        boolean refreshCommunicationContent,
        Integer communicationContentSequenceModeId) throws Exception
    {            		    	    		   
    	// True only when the element was built and kept visible; false covers unsupported content
    	// types, elements not added at all, and elements added but then marked Deleted.
    	boolean answer = false;
    	
    	// Content types without a supported counterpart are skipped without error, and the caller
    	// gets false.
    	if (SupportedCommunicationContentType.getType(communicationContentTypeId) != null)
    	{    	
    		// Definition id -1 marks the special communication goal element: it never evaluates
    		// the availability rule, so isValid stays false, and further down its availability is
    		// forced off as well.
    		boolean isGoalSpecial = communicationStepElementDefinitionId.intValue() == -1;

            boolean isValid = false;
            boolean isAvailabilityRule = (availabilityRuleSetId != null);
            boolean isMandatoryRule = (mandatoryRuleSetId != null);
            boolean isDefinitionOrSpecial = !isGoalSpecial;
    		
    		if (isDefinitionOrSpecial)
    		{
                // Without an availability rule the element is valid outright; otherwise the rule
                // is evaluated on the communication with true as the default argument.
                if (availabilityRuleSetId == null)
                {
                    isValid = true;
                }
    			
    			if (isAvailabilityRule && (!isValid))
    			{                                        
    				isValid = _communicationTaskDefinitionInfoRepository.getRuleSetValue(_communicationExecution.getCommunication(), 
                        availabilityRuleSetId, true);
    			}
    		}        
                
            boolean isMandatory = false;
            
            // The element's own mandatory rule, evaluated with false as default; when there is
            // none, survey definitions and the communication goal may still make the element
            // mandatory further down.
            if (isMandatoryRule)
            {                
                isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(_communicationExecution.getCommunication(), 
                    mandatoryRuleSetId, false);
            }
            
            // The content type must resolve; an id accepted by SupportedCommunicationContentType
            // but unknown to CommunicationContentType ends in a LibraryException.
            CommunicationContentType commuContentType = CommunicationContentType.find(communicationContentTypeId);
            
            if (commuContentType == null)
            {
                throw new LibraryException(
            		Dictionary.getInstance().translate(
            			"f066ea54-bd29-4723-b0fd-40d65ffe5146",
						"Nieokre\u015blony typ zawarto\u015bci kroku komunikacji", 
						ContextType.Error));
            }
                
            int stepElementEntityId = -1;
            Integer conProDefEntityId = null;
            
            // Maps the entity behind the content type to the entity of the element's tasks. Only
            // consumer promotions also get a detail entity for their definitions, both offer
            // presentation content types map to offer presentation definitions, and any other
            // entity throws.
            switch(EntityType.getType(commuContentType.getEntityId()))
            {
                case TaskDefinition:
                {
                    stepElementEntityId = EntityType.Task.getValue();
                    
                    break;
                }
                case DocumentDefinition:
                {
                	stepElementEntityId = EntityType.Document.getValue();
                	
                	break;
                }
                case SurveyDefinition:
                {
                    stepElementEntityId = EntityType.Survey.getValue();
                    
                    break;
                }
                case ConsumerPromotionType:
                {                    
                    stepElementEntityId = EntityType.ConsumerPromotionType.getValue();    
					conProDefEntityId = EntityType.ConsumerPromotionDefinition.getValue();

                    break;
                }
                case CommunicationGoal:
                {
                	stepElementEntityId = EntityType.CommunicationActualGoal.getValue();
                	
                	// When no mandatory rule made it mandatory, a goal element follows the
                	// communication's own goal-mandatory flag.
                	if (!isMandatory)
                	{
                		isMandatory = _communicationExecution.getCommunication().getCommunicationGoalIsMandatory();
                	}
                	
                	break;
                }                                                
                case OfferPresentationType:
                case OfferPresentationDefinition:
                {
                    stepElementEntityId = EntityType.OfferPresentationDefinition.getValue();
                    
                    break;
                }
                default:
                {
                	throw new LibraryException(
                		Dictionary.getInstance().translate(
                			"d89461cf-b3db-4770-ad31-3f048b746e2f",
            				"Nieobs\u0142ugiwany typ zawarto\u015bci kroku komunikacji",                             				 
                            ContextType.Error));                	
                }
            }           
            
            boolean isSurvey = (stepElementEntityId == EntityType.Survey.getValue());
            // Catalog and workflow kinds are recognised by content type id rather than by entity,
            // so they sit alongside the survey, offer presentation and document flags derived from
            // the entity.
            boolean isSurveyCatalog = (commuContentType.getCommunicationContentTypeId() == 8);
            boolean isConsumerPromotion = (stepElementEntityId == EntityType.ConsumerPromotionType.getValue());         
            boolean isCommunicationGoal = (stepElementEntityId == EntityType.CommunicationActualGoal.getValue());
            
            boolean isOfferPresentation = (stepElementEntityId == EntityType.OfferPresentationDefinition.getValue());
            boolean isOfferPresentationCatalog = 
            	(commuContentType.getCommunicationContentTypeId() == 10);
            	
            boolean isDocument = (stepElementEntityId == EntityType.Document.getValue());
            boolean isDocumentWorkflow = (commuContentType.getCommunicationContentTypeId() == 9);
            boolean isCRMTask = (stepElementEntityId == EntityType.Task.getValue());
            
            String stepName = commuContentType.getName();
            Integer iconId = null;
            boolean isActivityDefinitionGoalValid = true;  
            
            // Starting point: a valid element not bound to a specific business object is
            // available; bound elements are decided from their definition info below.
            boolean isAvailable = isValid && (entityElementId == null);
            
            // Loaded once per instance for the first step definition seen, with the execution's
            // audit flag; later calls for other step definitions reuse it until
            // clearAvailableActivityDefinition drops it.
            if (_availableActivityDefinition == null)
            {
            	_availableActivityDefinition = _communicationTaskDefinitionInfoRepository.loadActivityDefinitionInfo(
            		_communicationExecution.getCommunication(), 
            		communicationStepDefinitionId, 
            		_communicationExecution.isAudit());
            }            
            
            // Generic elements, and the kinds that keep a type or catalog id in entityElementId,
            // take this branch; an element bound to a concrete task, survey or document definition
            // takes the else branch.
            if ((entityElementId == null) || isConsumerPromotion || isOfferPresentation ||
            	isOfferPresentationCatalog || isSurveyCatalog)
            {
                if (isConsumerPromotion)
                {
                	isAvailable = isValid;
                }                
                else if (isCommunicationGoal)
                {
                	isAvailable = isValid;
                	// Goal elements get the fixed goal icon here, and their first task takes this
                	// name and icon further down.
                	iconId = 1315;                	
                }
                else if (isOfferPresentationCatalog)
                {
                	isAvailable = isValid;
                	
                	// For a catalog, the step name becomes the grouping name of an offer
                	// presentation definition in that catalog; with several matches, the last
                	// entry visited wins.
                	if (entityElementId != null)
                	{                    
                		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> infoItem : 
                    		_availableActivityDefinition.entrySet())
                		{                			
	    	            	CommunicationTaskDefinitionInfoIdentity infoIdentity = infoItem.getKey();                			
	    	            	CommunicationTaskDefinitionInfo info = infoItem.getValue();
	    	            				    	            	
	    	            	if (infoIdentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()) &&
	    	            		entityElementId.equals(info.getOfferPresentationCatalogId()))
	    	                {	    	            		
	    	            		stepName = info.getGroupingName();
	    	            		
	    	                	isAvailable = isAvailable | (isValid && info.isAvailable() && info.isMultiplicityOk());
	    	                	
	    	                }	    	            	
                		}
                	}
                }                
                else if (isOfferPresentation)
                {
                	isAvailable = isValid;
                	
                	// For an offer presentation type, the step name becomes the type name taken
                	// from a definition whose master is that type.
                	if (entityElementId != null)
                	{
                		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> infoItem : 
                        	_availableActivityDefinition.entrySet())
                		{                			
	    	            	CommunicationTaskDefinitionInfoIdentity infoIdentity = infoItem.getKey();                			
	            	
	    	            	if (infoIdentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()) &&
	    	            		entityElementId.equals(infoIdentity.getMasterEntityElementId()))
	    	                {
	    	            		CommunicationTaskDefinitionInfo info = infoItem.getValue();
		    	            	
	    	            		stepName = info.getTypeName();
	    	            		
	    	                	isAvailable = isAvailable | (isValid && info.isAvailable() && info.isMultiplicityOk());
	    	                }
	    	            	
                		}	    	            		
                	}                    	
                }
                else if (isSurveyCatalog)
                {
                	isAvailable = isValid;
                	
                	// For a survey catalog, the step name becomes the grouping name of a survey
                	// definition in that catalog.
                	if (entityElementId != null)
                	{
                		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> infoItem : 
                    		_availableActivityDefinition.entrySet())
                		{                			
	    	            	CommunicationTaskDefinitionInfoIdentity infoIdentity = infoItem.getKey();                			
	    	            	CommunicationTaskDefinitionInfo info = infoItem.getValue();
	    	            				    	            	
	    	            	if (infoIdentity.getEntityId().equals(EntityType.SurveyDefinition.getValue()) &&
	    	            		entityElementId.equals(info.getSurveyCatalogId()))
	    	                {	    	            		
	    	            		stepName = info.getGroupingName();
	    	            		
	    	                	isAvailable = isAvailable | (isValid && info.isAvailable() && info.isMultiplicityOk());
	    	                	
	    	                }	    	            	
                		}                		
                	}
                }
            }
            else
            {
                // Bound elements look up their definition info by content entity and element id
                // with no master.
                CommunicationTaskDefinitionInfo taskDefnitionInfo = getCommunicationTaskDefinitionInfo(
                	commuContentType.getEntityId(),
                	entityElementId,
                	null,
                	null);
                
                // A missing info leaves the bound element invalid and unavailable; it can still be
                // added below when saved tasks have executions or lacks.
                if (taskDefnitionInfo == null)
                {
                	isValid = false;
                }
                else
                {
                	stepName = taskDefnitionInfo.getName();
                	iconId = taskDefnitionInfo.getIconId();                   	
                		
                	// Available only if the rule passed, the info reports availability and its
                	// multiplicity allows another run; the definition's own goal validity is kept
                	// aside and applied after the element definition is settled.
                	isAvailable = isValid && taskDefnitionInfo.isAvailable() && taskDefnitionInfo.isMultiplicityOk();
                	
                	isActivityDefinitionGoalValid = taskDefnitionInfo.isGoalValid(); 
                	
                	// A survey without its own mandatory rule takes the survey definition's
                	// required rule, evaluated with false as default.
                	if (!isMandatoryRule)
            		{
            			if (stepElementEntityId == EntityType.Survey.getValue())
            			{
            				isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(_communicationExecution.getCommunication(), 
            					taskDefnitionInfo.getRequiredRuleSetId(), false);
            			}
            		}                	
                	
                	// Definitions handled per execution level need at least one level element: the
                	// list is loaded and stored on the info for task creation, and an empty or
                	// missing list makes the element unavailable.
                	if (taskDefnitionInfo.getExecutionLevelElementId() != null)
                	{                		
                		Integer executionLevelId = taskDefnitionInfo.getExecutionLevelId();
                		
   						 DataSource elements = createDataSourceForExecutionLevelElement(
   						 	entityElementId, communication, commuContentType.getEntityId(), taskDefnitionInfo, executionLevelId);						   		
   						 
   						 boolean existsExecutionLevelElements = elements != null && elements.getCount() > 0;
   						 
   						 if (existsExecutionLevelElements)
   						 {
   							 taskDefnitionInfo.setExecutionLevelElementCollection(elements);
   						 }
   						 
   						 isAvailable &= existsExecutionLevelElements;
                	}                                  
                }                 

            }
            
            // Goal fit is checked only for available elements; unavailable ones stay not correct,
            // which below lets executed or lacking tasks keep them visible.
            boolean isCommunicationStepElementCorrect = false;
            
            if (isAvailable)
            {
                // Created once and reused for every element of this instance, so all elements are
                // judged against the same loaded goal.
                if (_communicationGoalService == null)
                {
                    _communicationGoalService = new CommunicationGoalService(communication);
                }
                
                isCommunicationStepElementCorrect = _communicationGoalService.isStepElementGoalValid(communicationStepElementDefinitionId);
            }
            
            List<CommunicationTask> tasks = null;
            
            // A stored element reloads its saved tasks, resolving them against the activity
            // definition map for the content entity.
            if (communicationStepElementId != null)
            {
            	if (_communicationTaskRepository == null)
            	{
            		_communicationTaskRepository = new CommunicationTaskRepository(null);            		
            	}                			
            	
            	tasks = _communicationTaskRepository.loadTasks(
            		getCommunicationExecution().getCommunicationId(), 
            		communicationStepElementId, 
            		_availableActivityDefinition, 
            		commuContentType.getEntityId());
            	
               	// Old tasks come from addStepElement, which took the element out before rebuilding
               	// it. Those missing from the reloaded list (by CommunicationTask equality) are
               	// revived from Deleted, given the newly computed mandatory flag and appended.
               	if (oldTasks != null)
            	{            		              		            	            	           		           		
               		for (CommunicationTask oldTask : oldTasks)            			           		
            		{            			                		            		
               			if (!tasks.contains(oldTask))
               			{
               				if (oldTask.getState().equals(EntityState.Deleted))
               				{
               					oldTask.setState(EntityState.Unchanged);
               				}
               				
               				if (oldTask.isMandatory() != isMandatory)
               				{
               					oldTask.setMandatory(isMandatory);
               				}
               				
           					tasks.add(oldTask);            				
               			}            				            				            				            
            		}            					            		            	
            	}                        	
            	
            	// Fills names, icons and definition info of the reloaded tasks for each kind; a
            	// goal element names its first task after the step.
            	if (isSurvey)
            	{
            		setupSurveyTasks(commuContentType, tasks);
            	}
            	else if (isConsumerPromotion)
                {
                	setupConsumerPromotionTasks(tasks);
                }
            	else if (isCommunicationGoal)
            	{            		
            		if (!tasks.isEmpty())
            		{
            			/*
            			 * Uzupełnienie elementu informacją o nazwie oraz ikonie.
            			 */
            			CommunicationTask task = tasks.get(0);
            			
            			task.setName(stepName);
            			task.setIconId(iconId);
            		}
            	}
            	else if (isOfferPresentation && (!tasks.isEmpty()))
				{
            		setupOfferPresentationTasks(tasks);
            	}            	                                         

            	// Deletes reloaded tasks whose definition is no longer available, unless they were
            	// executed or carry a non-deleted lack record. Tasks without definition info are
            	// left alone.
            	for(CommunicationTask task : tasks)
	        	{            		
            		CommunicationTaskDefinitionInfo taskDefnitionInfo = task.getTaskDefinitionInfo();
            		
            		if (taskDefnitionInfo != null)
            		{
            			boolean taskExecution = _communicationExecution.existsTaskExecution(task.getCommunicationTaskId());
            			boolean lackOfExecution = (task.getCommunicationLack() != null) && 
            				(task.getCommunicationLack().getState() != EntityState.Deleted);
            			
            			// Inside this branch the info is non-null, so the call gets the info's
            			// element id, the info's goal validity combined with element correctness
            			// as the realization flag, and a null type id.
            			if (isConsumerPromotion && !taskExecution)
                    	{
            				taskExecution = this.hasConsumerPromotionTaskRealization(
                    			task.getCommunicationTaskId(), 
                    			taskDefnitionInfo == null ? null : taskDefnitionInfo.getEntityElementId(),
                    			(((taskDefnitionInfo != null && taskDefnitionInfo.isGoalValid()) || taskDefnitionInfo == null) 
                    				&& (isCommunicationStepElementCorrect)),  
								taskDefnitionInfo == null ? task.getEntityElementId() : null);               		
                		}
            			
            			if ((!taskExecution && !lackOfExecution) && (!taskDefnitionInfo.isAvailable()))
            			{
            				task.setState(EntityState.Deleted);
            			}
            		}	        		        		
	        	}
            }
            	 	            
            boolean existsExecution = false;
            boolean lackOfExecution = false;

            // The short circuit also keeps a still-null task list of a new element from being
            // read.
            if ((communicationStepElementId != null) && (!tasks.isEmpty()))
            {
            	// Only an element that failed the availability or goal check needs this scan: a
            	// single live task with an execution or a lack record keeps the element, and the
            	// loop stops at the first such task.
            	if ((!isCommunicationStepElementCorrect) || (!isAvailable))
            	{
    	        	for (Iterator<CommunicationTask> taskIterator = tasks.iterator(); 
    	        		taskIterator.hasNext() && ((!existsExecution) && (!lackOfExecution));)
    	        	{
    	        		CommunicationTask task = taskIterator.next();
    	        		
    	        		if (task.getState() != EntityState.Deleted)
    	        		{
        	        		existsExecution |= _communicationExecution.existsTaskExecution(task.getCommunicationTaskId());
        	        		lackOfExecution |= task.getCommunicationLack() != null; 
    	        		}
    	        	}
            	}
            }
            
            // First pass for a definition: the definition object is built from the arguments,
            // records its goal fit and joins _possibleStepElementCollection for later refreshes.
            // An available element then also needs the activity definition itself to be
            // goal-valid.
            if (stepElementDefinition == null && communicationStepElementDefinitionId != -1)
            {
            	stepElementDefinition = new CommunicationStepElementDefinition(
                	communicationStepElementDefinitionId, 
                	communicationStepDefinitionId, 
                	communicationContentTypeId, 
                	entityElementId, 
                	sequence, 
                	mandatoryRuleSetId, 
                	refreshCommunicationContent,
                	communicationStepElementDefinitionName,
                	communicationContentSequenceModeId);
            	
            	stepElementDefinition.setGoalValid(isCommunicationStepElementCorrect);
            	
            	_possibleStepElementCollection.add(stepElementDefinition);
            	
            	if (isAvailable)
            	{
            		isAvailable = isActivityDefinitionGoalValid;
            	}            	
            }
            else
            {
            	// Here a definition was passed in, as on a rebuild, or this is the goal element;
            	// the goal element (-1) always ends up unavailable.
            	if (isAvailable)
            	{
            		isAvailable = (isActivityDefinitionGoalValid && communicationStepElementDefinitionId != -1);
            	}
            }
            
            // An element is added when it is available and goal-correct, or when executions or
            // lacks must stay visible. In audit mode only stored elements are added, never new
            // ones.
            if (((isAvailable && isCommunicationStepElementCorrect) || existsExecution || lackOfExecution) &&
            	((communicationStepElementId != null) || (!audit)))
            {
                Integer executionPlaceId = null;

                // Only bound elements have an execution place, read from the info without master.
                if (entityElementId != null)
                {
                    CommunicationTaskDefinitionInfoIdentity tdi = new CommunicationTaskDefinitionInfoIdentity(
                    	commuContentType.getEntityId(), 
                    	entityElementId, 
                    	null,
                        null);

                    CommunicationTaskDefinitionInfo taskDefnInfo = _availableActivityDefinition.get(tdi);

                    if (taskDefnInfo != null)
                    {
                        executionPlaceId = taskDefnInfo.getExecutionPlaceId();
                    }                	
                }	            
                
                // Execution place 4 turns off adding new tasks to the element; no place or any
                // other value leaves adding on.
                boolean addingEnabled = (executionPlaceId == null || !(executionPlaceId.equals(4)));          
               
                CommunicationStepElement stepElement = new CommunicationStepElement(
                	communicationStepElementId, 
                	stepElementDefinition,
                	step.getCommunicationStepId(),
                	communicationContentTypeId, 
                	elementSequence, 
                	stepName,
                	commuContentType.getEntityId(),
                    isAvailable,
                    isCommunicationStepElementCorrect,
                    isMandatory,
                    stepElementEntityId,
                    addingEnabled, 
                    null);
                
                // Without a definition the element stores the business object id itself, which the
                // document and promotion lookups read later.
                if (stepElementDefinition == null)
                {
                	stepElement.setEntityElementId(entityElementId);
                }
                                
                // Only new elements get generated tasks; stored ones keep the reloaded list.
                // createTasks may return null when nothing was generated.
                if (communicationStepElementId == null)
                {
                	tasks = this.createTasks(
                		mandatoryRuleSetId, 
                		communicationContentTypeId, 
                		entityElementId, 
                		communicationStepElementDefinitionId, 
                		isValid, 
                		isMandatory, 
                		commuContentType.getEntityId(), 
                		conProDefEntityId, 
                		isSurvey, 
                		isConsumerPromotion, 
                		isCommunicationGoal, 
                		isOfferPresentation, 
                		tasks, 
                		stepElement,
                		isSurveyCatalog,
                		isOfferPresentationCatalog);    
                }                  
            	
                // Mandatory CRM task elements may also list tasks for earlier executions of the
                // same task definition, when shouldCreateCommunicationTaskToCRM returns true for
                // that definition.
                if ((isCRMTask) && (isMandatory) && 
                	(this.shouldCreateCommunicationTaskToCRM(entityElementId)))
            	{
            		tasks = this.multiplyCommunicationTask(
                		communicationContentTypeId, 
                		entityElementId, 
                		communicationStepElementDefinitionId, 
                		communicationStepDefinitionId, 
                		isMandatory, 
                		commuContentType, 
                		tasks, 
                		stepElement);                	                		                	            		            		
            	}

                // With no task list nothing is attached and no default tasks are generated.
                if (tasks != null)
                {
                	stepElement.addAllTask(tasks);

	            	// Outside audit mode each kind tops up its default tasks; the helpers skip
	            	// tasks that already exist, so repeated calls add only missing ones.
	            	if (!audit)
	            	{
		            	/*
		            	 * Tworzenie domyślnych nowych elementów kroku zależnie od typu zawartości.
		            	 */
		            	if (isSurvey && (entityElementId == null) && !(communicationStepElementId == null))
		            	{
		            		addNewSurvey(
		            			communication,
		            			stepElement, 
		            			entityElementId);		            		
		            	}            		            	
		            	else if (isOfferPresentation && (entityElementId == null) && (communicationStepElementId != null))
						{
		            		addNewOfferPresentation(
		            			communication, 
		            			stepElement,
		            			commuContentType.getCommunicationContentTypeId(),
		            			entityElementId);		            		
		            	}
		            	else if (isOfferPresentationCatalog && (communicationStepElementId != null))
		            	{
		            		addNewOfferPresentation(
		            			communication, 
		            			stepElement,
		            			commuContentType.getCommunicationContentTypeId(),
		            			entityElementId);		            		
		            		
		            	}            		            
		            	else if (isDocument || isDocumentWorkflow)
		            	{		            		
		            		// Documents need an info for the element's document definition;
		            		// without one nothing is added here.
		            		CommunicationTaskDefinitionInfo taskInfo = getCommunicationTaskDefinitionInfo(commuContentType.getEntityId(), entityElementId, null, null);
		            		
		            		if (taskInfo != null)
		            		{
		            			addNewDocument(
		            				communication,
		            				stepElement,
		            				taskInfo);
		            		}
		            	}
		            	else if (isSurveyCatalog && (communicationStepElementId != null))
		            	{		            		
		            		addNewSurvey(
		            			communication,
		            			stepElement, 
		            			entityElementId);         		            		
		            	} 
		            	else if (isConsumerPromotion)
		            	{	            		
		            		this.addNewConsumerPromotionTaskList(
								entityElementId, 
								mandatoryRuleSetId,
								_communicationExecution, 
								stepElement,
								communicationStepElementDefinitionId,
								isMandatory);	            					
		            	} 		            		            	
	            	}
                }
                // The element joins the step before the keep decision, so a rejected element stays
                // in the step in Deleted state.
                step.addElement(elementSequence, stepElement);
                
                // New elements, audit runs and elements with executions or lacks are kept even
                // when not available and correct.
                if (((isAvailable && isCommunicationStepElementCorrect) || 
                	(existsExecution || lackOfExecution) || 
                    (stepElement.getState().equals(EntityState.New)) || audit)) 
                {         
                	// Consumer promotion elements re-check their tasks against current goals at
                	// once, and stored ones also refresh against the execution.
                	if (isConsumerPromotion)
                	{
                		checkStepElementTasks(
                			stepElementDefinition, 
                			elementSequence, 
                			communication);    
                		
                		if (communicationStepElementId != null)
                		{
                			stepElement.refresh(_communicationExecution, this);
                		}                		
                	}
                	
                	answer = true;
                }
                else
                {
                	stepElement.setState(EntityState.Deleted);       
                }                                                            
            }
    	}
    	
    	return answer;
    }       
    
    /**
     * Tworzy element kroku.
     * @param availabilityRuleSetId - identyfikator instancji reguły definiującej dostępność
     * @param mandatoryRuleSetId - identyfikator instancji reguły definiującej obowiązkowość
     * @param communicationContentTypeId - identyfikator typu zawartości kroku
     * @param entityElementId - identyfikator obiektu biznesowego
     * @param communicationStepElementId - identyfikator elementu kroku komunikacji
     * @param communicationStepElementDefinitionId - identyfikator definicji elementu kroku komunikacji
     * @param sequence - kolejność kroku w obrębie definicji
     * @param name - nazwa definicji elementu kroku
     */
    public boolean createStepElement(
    	CommunicationStep step,
    	Integer availabilityRuleSetId,
    	Integer mandatoryRuleSetId,
    	Integer communicationContentTypeId,
    	Integer entityElementId,
    	Integer communicationStepElementId,
    	Integer communicationStepElementDefinitionId,
    	Integer sequence,
    	String name,
    	int elementSequence,        
        int communicationStepDefinitionId,
        Communication communication,boolean audit
        ,boolean refreshCommunicationContent, Integer communicationContentSequenceModeId) throws Exception
    {            		    	
    	// Entry for building an element from stored data: no prebuilt definition and no old tasks,
    	// so the first call for a definition creates and records it.
    	return this.createStepElement(
    		step,
    		availabilityRuleSetId,
    		mandatoryRuleSetId,
    		communicationContentTypeId,
    		entityElementId,
    		communicationStepElementId,
    		communicationStepElementDefinitionId,
    		sequence,
    		name,
    		elementSequence,
            communicationStepDefinitionId,
            communication,
            null,
			null,
            false,
			audit,
            refreshCommunicationContent, communicationContentSequenceModeId);
    }

	
	/**
	 * Builds the same local promotion container as createLocalPromotionTask, but from an existing
	 * element's ids; the task is only returned, not added to the element.
	 */
	public CommunicationTask createTaskForLocalPromotions(CommunicationStepElement communicationStepElement, Integer consumerPromotionTypeId) throws Exception
	{
		String taskName = this.getLocalPromotionTaskName(consumerPromotionTypeId);
		CommunicationTask communicationTask = new CommunicationTask((Integer)null, communicationStepElement.getCommunicationStepElementId(), communicationStepElement.getCommunicationStepElementDefinitionId()
				, communicationStepElement.getCommunicationContentTypeId(), consumerPromotionTypeId, 0, false, null, 1312, taskName, null, null, null, null, null);
		
		return communicationTask;
	}

	/**
	 * Gives the step one element for sales promotions, with content type 6 and no definition. An
	 * existing one is revived with its tasks, a stored id reloads saved tasks, and otherwise tasks
	 * come from the available sales promotion definitions. The element is added to the step only
	 * when it ends up with tasks.
	 */
	public void createVirtualStepElementForSalesPromotion(CommunicationStep communicationStep, int stepElementSequence, Integer communicationStepElementId) throws Exception
	{
		CommunicationStepElement communicationStepElement = communicationStep.getElementWithSalesPromotion();
		List<CommunicationTask> communicationTaskList = null;
		if(communicationStepElement == null)
		{
			// A new virtual element is available, goal-correct and not mandatory, with adding
			// disabled.
			communicationStepElement = new CommunicationStepElement(communicationStepElementId, null, communicationStep.getCommunicationStepId(), 6, stepElementSequence, null,
					CommunicationStepElementService.SalesPromotionDefinitionEntityId, true, true, false, CommunicationStepElementService.SalesPromotionEntityId, false, null);
		}
		else
		{
			// Reviving undoes earlier Deleted states so the element and its tasks show again.
			communicationStepElement.setState(EntityState.Unchanged);
			communicationTaskList = communicationStepElement.getCommunicationTaskList();
			for(CommunicationTask ct : communicationTaskList)
			{
				if(ct.getState().equals(EntityState.Deleted))
				{
					ct.setState(EntityState.Unchanged);
				}
			}
		}
		
		if(communicationStepElementId != null)
		{
			if(_communicationTaskRepository == null)
			{
				_communicationTaskRepository = new CommunicationTaskRepository(null);
			}
			
			// Saved tasks replace any list taken above and get their names, icons and infos from
			// the sales promotion definitions.
			communicationTaskList = _communicationTaskRepository.loadTasks(this.getCommunicationExecution().getCommunicationId(), communicationStepElementId, _availableActivityDefinition, 6);
			
			if(!communicationTaskList.isEmpty())
			{
				this.setupPresentationTasks(communicationTaskList);
			}
		}

		// Only a brand new element with no tasks builds them from the definitions.
		if(communicationStepElementId == null && communicationTaskList == null)
		{
			boolean isMandatory = communicationStep.isAnyMandatoryElementWithSalesPromotionOfferPresentation();
			boolean allElementWithoutSalesPromotionOfferPresentationWithoutManadatoryRuleSetId = communicationStep.isAllElementWithoutSalesPromotionOfferPresentationWithManadatoryRuleSetId();
			// When the step reports
			// isAllElementWithoutSalesPromotionOfferPresentationWithManadatoryRuleSetId as true
			// the mandatory rule id is null, so each definition's required rule decides; otherwise
			// 0 keeps the step-wide isMandatory for all tasks. Definition id -1 stands in for the
			// missing definition.
			List<CommunicationTask> salesPromotionTaskList = this.createSalesPromotionDefinitionTaskList(_communicationExecution, true, allElementWithoutSalesPromotionOfferPresentationWithoutManadatoryRuleSetId ? null : 0
					, isMandatory, 6, -1, communicationStepElement.getCommunicationStepElementId());
			communicationTaskList = new ArrayList<CommunicationTask>();
			communicationTaskList.addAll(salesPromotionTaskList);
		}
		
		// An empty result leaves the step without the element.
		if(communicationTaskList != null && !communicationTaskList.isEmpty())
		{
			communicationStepElement.addAllTask(communicationTaskList);
			communicationStep.addElement(stepElementSequence, communicationStepElement);
		}
	}
	
	/**
	 * Cached lookup of user info by creator party role id; see _appUserInfoCollection for how null
	 * results behave.
	 */
	public AppUserInfo getAppUserInfo(Integer creatorPartyRoleId) throws Exception
	{
		if(_appUserInfoCollection == null)
		{
			_appUserInfoCollection = new HashMap<Integer, AppUserInfo>();
		}
		
		AppUserInfo appUserInfo = _appUserInfoCollection.get(creatorPartyRoleId);
		
		if(appUserInfo == null)
		{
			appUserInfo = AppUserInfo.find(creatorPartyRoleId);
			_appUserInfoCollection.put(creatorPartyRoleId, appUserInfo);
		}
		
		return appUserInfo;
	}
	
	public CommunicationExecution getCommunicationExecution()
	{
		return _communicationExecution;
	}
	
	public int getCommunicationStepDefinitionId()
	{
		return _step.getCommunicationStepDefinitionId();
	}
	
	/**
	 * Exact lookup by all four identity parts, so an entry stored with a master is not found when
	 * null masters are passed. The activity definition map must already be loaded.
	 */
	public CommunicationTaskDefinitionInfo getCommunicationTaskDefinitionInfo(Integer entityId, Integer entityElementId, Integer masterEntityId, Integer masterEntityElementId)
	{
		CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity = new CommunicationTaskDefinitionInfoIdentity(entityId, entityElementId, masterEntityId, masterEntityElementId);
		CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = _availableActivityDefinition.get(communicationTaskDefinitionInfoIdentity);
		
		return communicationTaskDefinitionInfo;
	}
	
	/**
	 * Collects definitions of one kind, surveys or documents, that may be realized for a linked
	 * object. A definition qualifies when it can be realized for the linked element or already has
	 * an execution there, and its master entity and element both match the given ones, null
	 * matching only null. Under a consumer promotion type, derived document definitions without
	 * master qualify regardless. Surveys then refresh their promotion realizations, and documents
	 * load their execution level list when missing.
	 */
	public List<CommunicationTaskDefinitionInfo> getLinkedTaskDefinitionInfoCollection(Integer definitionEntityId, Integer masterEntityId, Integer masterEntityElementId, Integer linkedEntityId, Integer linkedEntityElementId
			, CommunicationExecution communicationExecution) throws Exception
	{
		List<CommunicationTaskDefinitionInfo> result = new ArrayList<CommunicationTaskDefinitionInfo>();
		// Any definition entity other than surveys is checked against document executions.
		boolean readSurveys = definitionEntityId.intValue() == EntityType.SurveyDefinition.getValue();
		DocumentDerivationDefinitionRepository documentDerivationDefinitionRepository = this.getDocumentDerivationDefinitionRepository();
		List<DocumentDerivationDefinition> documentDerivationDefinitionCollection = null;
		
		// Derivations are read only for document definitions under a consumer promotion type
		// master.
		if(definitionEntityId == EntityType.DocumentDefinition.getValue() && masterEntityId != null && masterEntityId.equals(EntityType.ConsumerPromotionType.getValue()) && masterEntityElementId != null)
		{
			documentDerivationDefinitionCollection = documentDerivationDefinitionRepository.findAll(masterEntityId, masterEntityElementId);
		}
		
		for(Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> entry : _availableActivityDefinition.entrySet())
		{
			CommunicationTaskDefinitionInfoIdentity identity = entry.getKey();
			if(identity.getEntityId().equals(definitionEntityId))
			{	
				CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = entry.getValue();
				
				Integer infoMasterEntityElementId = identity.getMasterEntityElementId();
				Integer infoMasterEntityId = identity.getMasterEntityId();
				
				boolean isRealizationAvailable = false;
				// Example: a survey definition closed for promotion 12 but already holding a
				// survey execution linked to 12 still counts as realizable.
				if(communicationTaskDefinitionInfo.isRealizationAvailable(linkedEntityElementId) ||
					communicationExecution.existsTaskExecution(readSurveys ? EntityType.Survey.getValue() : EntityType.Document.getValue(), identity.getEntityElementId(), linkedEntityId, linkedEntityElementId, null))
				{
					isRealizationAvailable = true;
				}
				
				boolean isDerivedDocument = false;
				
				if(documentDerivationDefinitionCollection != null)
				{
					Iterator<DocumentDerivationDefinition> iter = documentDerivationDefinitionCollection.iterator();
					// Stops at the first derivation whose derived definition is this document
					// definition, provided the entry has no master.
					while(!isDerivedDocument && iter.hasNext())
					{
						DocumentDerivationDefinition documentDerivationDefinition = iter.next();
						if(infoMasterEntityId == null && infoMasterEntityElementId == null && identity.getEntityId() != null && identity.getEntityId().equals(EntityType.DocumentDefinition.getValue()) 
								&& identity.getEntityElementId() != null && identity.getEntityElementId().equals(documentDerivationDefinition.getDerivedDocumentDefinitionId()))
						{
							isDerivedDocument = true;
						}
						else
						{
							isDerivedDocument = false;
						}	
					}
				}
				
				// Master ids must agree pairwise: both null, or equal. Example: asking for master
				// element 5 of a given master entity matches entries with master element 5 and the
				// same entity, not entries without master.
				boolean isAvailable = isRealizationAvailable && (infoMasterEntityElementId == null && masterEntityElementId == null ||
					infoMasterEntityElementId != null && infoMasterEntityElementId.equals(masterEntityElementId)) &&
					(infoMasterEntityId == null && masterEntityId == null || infoMasterEntityId != null && infoMasterEntityId.equals(masterEntityId));
					
				if(isAvailable || isDerivedDocument)
				{
					if(readSurveys)
					{
						this.refreshLinkedConsumerPromotionRealizationCollection(communicationExecution, communicationTaskDefinitionInfo);
					}
					else
					{
						Integer executionLevelId = null;
						
						// Level lists are loaded once and stored on the info; an empty result is
						// not stored, so it is queried again on the next call.
						if(communicationTaskDefinitionInfo.getExecutionLevelElementId() != null)
						{
							IDataSource executionLevelElementCollection = communicationTaskDefinitionInfo.getExecutionLevelElementCollection();
							
							if(executionLevelElementCollection == null)
							{
								executionLevelId = communicationTaskDefinitionInfo.getExecutionLevelId();
								DataSource dataSource = this.createDataSourceForExecutionLevelElement(identity.getEntityElementId(), _communicationExecution.getCommunication(), identity.getEntityId()
										, communicationTaskDefinitionInfo, executionLevelId);
								
								if(dataSource != null && dataSource.getCount() > 0)
								{
									communicationTaskDefinitionInfo.setExecutionLevelElementCollection(dataSource);
								}
							}
						}
					}
					result.add(communicationTaskDefinitionInfo);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Counts messages for an offer presentation definition and returns the pair (unread, all). A
	 * fresh query runs when the info asks for a refresh or no count is cached for its id, and the
	 * info's refresh flag is then cleared; otherwise the cached pair is returned.
	 */
	public Pair<Integer, Integer> getMessageCount(CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo) throws Exception
	{
		Integer definitionId = communicationTaskDefinitionInfo.getEntityElementId();
		Pair<Integer, Integer> result = null;
		
		// indexOfKey gives a negative index when the key is absent.
		if(communicationTaskDefinitionInfo.isRefreshMessageCount() || _messageCount.indexOfKey(definitionId) <= -1)
		{
			RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.MessageRepository.getValue());
			EntityData entityData = new EntityData();
			// The query context carries the customer party role, message stereotype 2, the
			// schedule-only flag 1, the definition id and the execution itself.
			entityData.setValue(EntityType.PartyRole.getEntity(), "Id", _communicationExecution.getCommunication().getCustomerPartyRoleId());
			entityData.setValue(EntityType.MessageDefinition.getEntity(), "MessageStereotypeId", Integer.valueOf(2));
			entityData.setValue(EntityType.Message.getEntity(), "OnlyInSchedule", Integer.valueOf(1));
			entityData.setValue(EntityType.OfferPresentationDefinition.getEntity(), "OfferPresentationDefinitionId", definitionId);
			entityData.addEntityElement(_communicationExecution.getEntity(), _communicationExecution);
			DataSource dataSource = new DataSource(repositoryIdentity, 0, DataSourceProvider.getInstance());
			dataSource.setContextData(entityData);
			dataSource.load();
			
			int allMessages = dataSource.getDataRowCollection().fullSize();
			int unReadMessages = 0;
			int columnIndex = dataSource.getItems().getData().getColumns().getColumnIndex("IsRead");
			
			for(DataRow dr : dataSource.getDataRowCollection())
			{
				Integer isRead = dr.getValueAsInt(columnIndex);
				
				// A null or 0 IsRead counts as unread. Example: rows with IsRead 1, 0 and null
				// give the pair (2, 3).
				if(isRead == null || isRead == 0)
				{
					unReadMessages ++;
				}
			}
			
			result = Pair.create(unReadMessages, allMessages);
			_messageCount.append(definitionId, result);
			// Clearing the flag makes later calls return the cached pair until something sets the
			// flag again.
			communicationTaskDefinitionInfo.setRefreshMessageCount(false);
		}
		else
		{
			result = _messageCount.get(definitionId);
		}
		
		return result;
	}
	
	/**
	 * Thin wrapper over the repository's rule evaluation, for callers outside this service.
	 */
	public boolean getRuleSetValue(Object context, Integer ruleSetId, boolean defaultValue) throws Exception
	{
		boolean result = _communicationTaskDefinitionInfoRepository.getRuleSetValue(context, ruleSetId, defaultValue);
		
		return result;
	}
	
	/**
	 * Same, with the caller choosing whether the repository's cache is used.
	 */
	public boolean getRuleSetValue(Object context, Integer ruleSetId, boolean defaultValue, boolean withCache) throws Exception
	{
		boolean result = _communicationTaskDefinitionInfoRepository.getRuleSetValue(context, ruleSetId, defaultValue, withCache);
		
		return result;
	}
	
	/**
	 * Linear search for the first info with this entity id and element id, whatever its master;
	 * null when none matches. With several masters, map iteration order decides which one is
	 * returned.
	 */
	public CommunicationTaskDefinitionInfo getTaskDefinitionWithoutMaster(int entityId, int entityElementId)
	{
		CommunicationTaskDefinitionInfo result = null;
		Iterator<CommunicationTaskDefinitionInfo> iterator = _availableActivityDefinition.values().iterator();
		
		while(iterator.hasNext() && result == null)
		{
			CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = iterator.next();
			if(communicationTaskDefinitionInfo.getEntityId() == entityId && communicationTaskDefinitionInfo.getEntityElementId() == entityElementId)
			{
				result = communicationTaskDefinitionInfo;
			}
		}
		
		return result;
	}
	
	/**
	 * Says whether a consumer promotion task counts as realized. An execution matches by
	 * communication task id, by being a consumer promotion execution of the given definition, or,
	 * when both definition ids are null, by being linked to the given promotion type. A match
	 * counts when realization is available and it is not completed, when it comes from this
	 * communication, when it comes from the current schedule, is not completed and the
	 * communication is no review, or when a survey or document execution is linked to it.
	 */
	public boolean hasConsumerPromotionTaskRealization(Integer communicationTaskId, Integer consumerPromotionDefinitionId, boolean isRealizationAvailable, Integer consumerPromotionTypeId) throws Exception
	{
		boolean result = false;
		Iterator<CommunicationTaskExecution> iter = _communicationExecution.getCommunicationTaskExecutionList().iterator();
		
		// The scan stops at the first match that counts; a match that does not count leaves the
		// result false and the scan goes on.
		while(iter.hasNext() && !result)
		{
			CommunicationTaskExecution communicationTaskExecution = iter.next();
			Integer communicationTaskIdFromExecution = communicationTaskExecution.getCommunicationTaskId();
			Integer definitionId = communicationTaskExecution.getCommunicationTaskEntityElementId();
			
			if((communicationTaskIdFromExecution != null && communicationTaskId != null && communicationTaskIdFromExecution.equals(communicationTaskId)) || 
				(communicationTaskExecution.getEntityId() == EntityType.ConsumerPromotion.getValue() && definitionId != null && definitionId.equals(consumerPromotionDefinitionId)) ||
				definitionId == null && consumerPromotionDefinitionId == null && communicationTaskExecution.getLinkedEntityId() != null && 
				communicationTaskExecution.getLinkedEntityId() == EntityType.ConsumerPromotionType.getValue() && communicationTaskExecution.getLinkedEntityElementId().equals(consumerPromotionTypeId))
			{
				if((isRealizationAvailable && !communicationTaskExecution.getExecuteState().equals(CommunicationExecutionState.Completed)) || 
					communicationTaskExecution.isFromCurrentCommunication() || 
					(communicationTaskExecution.isFromCurrentSchedule() && !communicationTaskExecution.getExecuteState().equals(CommunicationExecutionState.Completed) && 
					!_communicationExecution.getCommunication().isReview()) || 
					_communicationExecution.existsTaskExecution(EntityType.Survey.getValue(), null, communicationTaskExecution.getEntityId(), communicationTaskExecution.getEntityElementId(), null) ||
					_communicationExecution.existsTaskExecution(EntityType.Document.getValue(), null, communicationTaskExecution.getEntityId(), communicationTaskExecution.getEntityElementId(), null))
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Task definition tasks look for a Task execution of the same entity element; consumer
	 * promotion tasks (content type 4) use hasConsumerPromotionTaskRealization with the given
	 * availability; all others look for an execution carrying the task's id. Content type 4 needs
	 * a non-null info.
	 */
	public boolean hasExecution(CommunicationTask communicationTask, CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo, boolean isExecutionAvailable) throws Exception
	{
		boolean result = false;
		
		if(communicationTaskDefinitionInfo != null && communicationTaskDefinitionInfo.getEntityId().equals(EntityType.TaskDefinition.getValue()))
		{
			result = _communicationExecution.existsTaskExecution(EntityType.Task.getValue(), Integer.valueOf(communicationTask.getEntityElementId()), null, null, null);
		}
		else
		{
			if(communicationTask.getCommunicationContentTypeId() == 4)
			{
				result = this.hasConsumerPromotionTaskRealization(communicationTask.getCommunicationTaskId(), communicationTaskDefinitionInfo.getEntityElementId(), isExecutionAvailable, null);
			}
			else
			{
				result = _communicationExecution.existsTaskExecution(communicationTask.getCommunicationTaskId());
			}
		}
		
		return result;
	}
	
	/**
	 * True when a recorded element definition of the current step has document content (type 1 or
	 * 9) and targets the given document definition. Without a current step the step definition id
	 * is 0. Only definitions recorded by createStepElement are searched.
	 */
	public boolean isDocumentTypeInPossibleContentDefinition(Integer documentDefinitionId)
	{
		boolean result = false;
		
		CommunicationStep communicationStep = _communicationExecution.getCurrentStep();
		int communicationStepDefinitionId = 0;
		if(communicationStep != null)
		{
			communicationStepDefinitionId = communicationStep.getCommunicationStepDefinitionId();
		}
		Iterator<CommunicationStepElementDefinition> iterator = _possibleStepElementCollection.iterator();
		
		while(!result && iterator.hasNext())
		{
			CommunicationStepElementDefinition communicationStepElementDefinition = iterator.next();
			if(communicationStepDefinitionId == communicationStepElementDefinition.getCommunicationStepDefinitionId() 
					&& (communicationStepElementDefinition.getCommunicationContentTypeId() == 1
					|| communicationStepElementDefinition.getCommunicationContentTypeId() == 9) && documentDefinitionId.equals(communicationStepElementDefinition.getEntityElementId()))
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
	
	/**
	 * Brings the step's elements up to date. A full refresh persists, empties the list and clears
	 * loaded entities so the step reloads from scratch; an empty list is loaded; otherwise goal
	 * changes re-evaluate recorded definitions and the sales promotion element, and promotion
	 * elements are refreshed. Finally, unless the execution is loading, elements are attached for
	 * document and sales promotion executions that no step task covers.
	 */
	public void refreshStepElements() throws Exception
	{
		if(_step != null)
		{
			List<CommunicationStepElement> communicationStepElementList = _step.getCommunicationStepElementList();

			if(_communicationExecution.isRefreshAllContent())
			{			
				// Persisting first keeps the work done so far before the element list is emptied.
				_communicationExecution.superPersist();
				
				communicationStepElementList.clear();
				
				Communication communication = _communicationExecution.getCommunication();
				communication.clearLoadedAssociatedEntities();
			}
			
			// Also reached on the first refresh, when no element has been loaded yet.
			if(communicationStepElementList.isEmpty())
			{
				_step.loadElements(_communicationExecution);
			}
			else
			{
				// Goal handling runs only after a goal change; without one, existing elements stay
				// and only promotion elements refresh.
				if(_step.isCommunicationGoalChanged())
				{
					// A first goal service is built after the goal is loaded; an existing one
					// reloads it in place.
					if(_communicationGoalService == null)
					{
						Communication communication = _communicationExecution.getCommunication();
						// Reload communication goal content
						communication.loadCommunicationGoal();
						_communicationGoalService = new CommunicationGoalService(communication);
					}
					else
					{
						_communicationGoalService.reloadCommunicationGoal();
					}
					
					// Goal validity of every activity definition is recomputed before the elements
					// are revisited, because add, check and remove read it from the infos.
					this.refreshTaskDefinitionInfoCoolection(_communicationGoalService);
				
					// Running sequence for elements that get added. checkStepElementTasks returns
					// true only when it had to add a missing element and removal returns nothing,
					// so only successful adds advance it. Example: definitions A kept, B dropped,
					// C newly valid gives C sequence 1.
					int stepElementSequence = 1;
					
					for(CommunicationStepElementDefinition stepElementDefinition : _possibleStepElementCollection)
					{
						boolean isOldGoalValid = stepElementDefinition.isGoalValid();
						boolean isGoalValid = _communicationGoalService.isStepElementGoalValid(stepElementDefinition.getCommunicationStepElementDefinitionId());
						stepElementDefinition.setGoalValid(isGoalValid);
						
						boolean addSequence = false;
						// Valid to invalid removes the element unless executed; invalid to valid
						// rebuilds it; still valid re-checks its tasks; invalid both times does
						// nothing.
						if(isOldGoalValid && !isGoalValid)
						{
							this.removeStepElementIfHasNoExecution(stepElementDefinition);
						}
						else if(!isOldGoalValid && isGoalValid)
						{
							addSequence = this.addStepElement(stepElementDefinition, stepElementSequence);
						}
						else if(isOldGoalValid)
						{
							addSequence = this.checkStepElementTasks(stepElementDefinition, stepElementSequence, _communicationExecution.getCommunication());
						}
						
						if(addSequence)
						{
							stepElementSequence++;
						}
					}
					
					// Three cases for the sales promotion element: needed but missing is created
					// after the last sequence; present but no longer needed is removed unless
					// executed; present and needed gets tasks for newly available definitions.
					int stepElementIndex = _step.getElementWithSalesPromotionIndex();
					boolean isAnyElementWithSalesPromotionOfferPresentation = _step.isAnyElementWithSalesPromotionOfferPresentation();
					if(isAnyElementWithSalesPromotionOfferPresentation && stepElementIndex == -1)
					{
						// Create a virtual step element for sales promotions
						this.createVirtualStepElementForSalesPromotion(_step, stepElementSequence, null);
					}
					else if(!isAnyElementWithSalesPromotionOfferPresentation && stepElementIndex > -1)
					{
						CommunicationStepElement stepElement = communicationStepElementList.get(stepElementIndex);
						this.removeStepElementIfHasNoExecution(communicationStepElementList, stepElement, stepElementIndex);
					}
					else if(isAnyElementWithSalesPromotionOfferPresentation)
					{
						CommunicationStepElement stepElement = _step.getElementWithSalesPromotion();
						
						if(stepElement != null)
						{
							List<CommunicationTask> currentTaskList = stepElement.getCommunicationTaskList();
							// A null mandatory rule id lets each definition's required rule decide
							// mandatory; the definition id is null because the element has none.
							List<CommunicationTask> salesPromotionTaskList = this.createSalesPromotionDefinitionTaskList(_communicationExecution, true, null, false, 6, null, stepElement.getCommunicationStepElementId());
							boolean isTaskAlreadyExists = false;
							
							// Duplicates are matched only by entity element id, so one task per
							// sales promotion definition.
							for(CommunicationTask communicationTask : salesPromotionTaskList)
							{
								isTaskAlreadyExists = this.existsTask(currentTaskList, communicationTask);
								
								if(!isTaskAlreadyExists)
								{
									currentTaskList.add(communicationTask);
								}
							}
						}
					}
					
					// Reset so the goal work above runs once per goal change.
					_step.setCommunicationGoalChanged(false);
				}
				
				_step.refreshStepElementWithConsumerPromotion(_communicationExecution);
			}
			
			// While the execution is loading, its task executions are not complete, so the orphan
			// search waits.
			if(!_communicationExecution.isLoading())
			{
				// Each pass attaches a task carrying the execution's task id, which takes that
				// execution out of the next search; the loop ends when every document execution
				// outside workflow is covered. A pass that did not attach such a task would repeat
				// forever.
				CommunicationTaskExecution communicationTaskExecution = this.getDocumentWithoutTask();
				
				while(communicationTaskExecution != null)
				{
					// Documents without task
					this.createStepElementForDocumentTypeWithoutTask(_step, communicationTaskExecution);
					communicationTaskExecution = this.getDocumentWithoutTask();
				}
				
				// Same loop for sales promotion executions, ended the same way by the task id
				// copied in createStepElementForSalesPromotionDefinitionWithoutTask.
				communicationTaskExecution = this.getSalesPromotionWithoutTask();
				while(communicationTaskExecution != null)
				{
					this.createStepElementForSalesPromotionDefinitionWithoutTask(_step, communicationTaskExecution);
					communicationTaskExecution = this.getSalesPromotionWithoutTask();
				}
			}
		}
	}
	
	/**
	 * Recomputes the goal validity of every loaded activity definition with the given service; the
	 * map must be loaded.
	 */
	public void refreshTaskDefinitionInfoCoolection(CommunicationGoalService communicationGoalService) throws Exception
	{
		CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo;
		CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity;
		
		for(Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> entry : _availableActivityDefinition.entrySet())
		{	
			communicationTaskDefinitionInfo = entry.getValue();
			communicationTaskDefinitionInfoIdentity = entry.getKey();
			boolean isGoalValid = communicationGoalService.isActionDefinitionGoalValid(communicationTaskDefinitionInfoIdentity.getEntityId(), communicationTaskDefinitionInfoIdentity.getEntityElementId());
			communicationTaskDefinitionInfo.setGoalValid(isGoalValid);
		}
	}

	
	/**
	 * Create step element for document type without creating task.
	 *
	 * @param communicationStep Instance of communication step.
	 * @param documentTaskExecution Instance of document task execution.
	 */
	protected void createStepElementForDocumentTypeWithoutTask(CommunicationStep communicationStep, CommunicationTaskExecution documentTaskExecution) throws Exception
	{
		// The next free sequence is taken up front and used only when a new element is created.
		int nextSequence = communicationStep.getNextElementSequnce();		
		
		// A step without element definitions has not loaded the activity definitions yet.
		if (_availableActivityDefinition == null)
			_availableActivityDefinition = _communicationTaskDefinitionInfoRepository.loadActivityDefinitionInfo(_communicationExecution.getCommunication(), communicationStep.getCommunicationStepDefinitionId(), _communicationExecution.isAudit());
		
		if (this._documentDefinitionRepository == null)
			this._documentDefinitionRepository = new DocumentDefinitionRepository(null);

		CommunicationStepElement stepElement;
		CommunicationStepElementDefinition stepElementDefinition;
		Integer documentDefinitionId = documentTaskExecution.getCommunicationTaskEntityElementId();
        String stepElementName = this._documentDefinitionRepository.getDocumentDefinitionName(documentDefinitionId);
		Integer linkedEntityId = documentTaskExecution.getLinkedEntityId();
		Integer linkedEntityElementId = documentTaskExecution.getLinkedEntityElementId();
		CommunicationTaskDefinitionInfo documentTaskInfo = null;
		CommunicationTaskExecution consumerPromotionTaskExecution = null;
		
		// Documents linked to a consumer promotion join the promotion's existing element; no new
		// element is built for them.
		if (linkedEntityId != null && linkedEntityId == EntityType.ConsumerPromotion.getValue())
		{
			consumerPromotionTaskExecution = this._communicationExecution.getTaskExecution(linkedEntityId, linkedEntityElementId);
			if (consumerPromotionTaskExecution != null)
			{
				Integer consumerPromotionDefinitionId = consumerPromotionTaskExecution.getCommunicationTaskEntityElementId();
				// A promotion execution without definition is a local promotion, so the element is
				// found by type; otherwise by definition.
				if (consumerPromotionDefinitionId == null)
				{
					Integer consumerPromotionTypeId = consumerPromotionTaskExecution.getLinkedEntityElementId();
					stepElement = this.findCommunicationStepElementForConsumerPromotionType(communicationStep, consumerPromotionTypeId);
					stepElementDefinition = stepElement == null ? null : stepElement.getCommunicationStepElementDefinition();
				}
				else
				{
					stepElement = this.findCommunicationStepElementForConsumerPromotionDefinition(communicationStep, consumerPromotionDefinitionId); 
					stepElementDefinition = stepElement == null ? null : stepElement.getCommunicationStepElementDefinition();
				}								
				
			}
			else
			{
				stepElement = null;
				stepElementDefinition = null;
			}
		}
		else
		{
			// Unlinked documents get a new element of content type 1 at the next sequence, reusing
			// a recorded definition for that document type when one exists.
			stepElementDefinition = this.findCommunicationStepElementDefinitionForDocumentType(documentDefinitionId);
			documentTaskInfo = this.getCommunicationTaskDefinitionInfo(DocumentDefinitionEntityId, documentDefinitionId, null, null);
			// True when the info forbids several executions in one communication; a missing info
			// gives false.
			boolean allowOnlyOneExecution = documentTaskInfo != null && !documentTaskInfo.isAllowMultipleExecutionInCommunication();					
			
			// The single-execution flag fills the availability slot, and adding stays enabled when
			// there is no definition or only one execution is allowed.
			stepElement = new CommunicationStepElement(
					null,
					stepElementDefinition,
					communicationStep.getCommunicationStepId(),
					1,
					nextSequence,
					stepElementName,
					DocumentDefinitionEntityId,
					allowOnlyOneExecution,
					true, 
					false,
					documentTaskExecution.getEntityId(),
					stepElementDefinition == null || allowOnlyOneExecution,
					null);
			// Without a definition the element stores the document definition id itself, which
			// findStepElementForDocumentIndexByEntityElementId reads.
			if (stepElementDefinition == null)
				stepElement.setEntityElementId(documentDefinitionId);
			communicationStep.addElement(nextSequence, stepElement);
		}						
		
		// For promotion-linked documents the info comes from the promotion's linked document
		// definitions when one matches, falling back to the map.
		if (consumerPromotionTaskExecution != null)
		{
			Iterator<CommunicationTaskDefinitionInfo> documentDefinitionInfoIterator = consumerPromotionTaskExecution.getLinkedDocumentTaskInfoCollection().iterator();
			while (documentTaskInfo == null && documentDefinitionInfoIterator.hasNext())
			{
				CommunicationTaskDefinitionInfo documentDefinitionInfo = documentDefinitionInfoIterator.next();
				if (documentDefinitionInfo.getEntityId() == DocumentDefinitionEntityId && documentDefinitionInfo.getEntityElementId().equals(documentTaskExecution.getCommunicationTaskEntityElementId()))
					documentTaskInfo = documentDefinitionInfo;
			}
		}
		if (documentTaskInfo == null)
			documentTaskInfo = this.getCommunicationTaskDefinitionInfo(DocumentDefinitionEntityId, documentDefinitionId, null, null);
		
		// The task reuses the execution's task id, which marks the execution as covered for
		// getDocumentWithoutTask; definition id -1 when none was found, and the detail entity
		// comes from the execution.
		CommunicationTask communicationTask = new CommunicationTask(
				documentTaskExecution.getCommunicationTaskId(),
				stepElement.getCommunicationStepElementId(),
				stepElementDefinition == null ? -1 : stepElementDefinition.getCommunicationStepElementDefinitionId(),
				1,
				documentDefinitionId,
				0,
				false,
				null,
				documentTaskInfo.getIconId(),
				null,
				documentTaskExecution.getDetailEntityId(),
				documentTaskExecution.getDetailEntityElementId(),
				documentTaskInfo,
				null,
				null);
		communicationTask.setLinkedEntityId(linkedEntityId);
		communicationTask.setLinkedEntityElementId(linkedEntityElementId);
		communicationTask.setState(EntityState.New);
		
		// A promotion-linked task is registered on the promotion execution as well as on the
		// element.
		if (consumerPromotionTaskExecution != null)
			consumerPromotionTaskExecution.addTask(communicationTask);
		stepElement.addTask(communicationTask);		
	}
	
	/**
	 * Local name stored for the type, or the translated default when the repository returns null.
	 */
	protected String getLocalPromotionTaskName(Integer consumerPromotionTypeId) throws Exception
	{
		if (this._promotionTypeRepository == null)
			this._promotionTypeRepository = new ConsumerPromotionTypeRepository();
		
		String localPromotionName = this._promotionTypeRepository.getLocalPromotionName(consumerPromotionTypeId);
		return localPromotionName == null ? LocalPromotionTaskName : localPromotionName;
	}
	
	/**
	 * Applies a definition's goal change to one task and returns whether the definition allows
	 * realization. Goal valid to invalid deletes the task unless it has an execution; invalid to
	 * valid revives it; no change leaves the state. A null info returns false and changes nothing.
	 */
	protected boolean refreshExecutionAvailability(CommunicationTask communicationTask, CommunicationTaskDefinitionInfo taskDefinitionInfo) throws Exception
	{
		boolean isExecutionAvailable = false;
		if (taskDefinitionInfo != null)
		{
			boolean wasGoalValid = taskDefinitionInfo.wasGoalValid();
			boolean isGoalValid = taskDefinitionInfo.isGoalValid();
			if (wasGoalValid && !isGoalValid)
			{
				// Task whose goal became invalid is dropped unless it was already executed
				if (!this.hasExecution(communicationTask, taskDefinitionInfo, false))
					communicationTask.setState(EntityState.Deleted);
			}
			else if (!wasGoalValid && isGoalValid)
			{
				communicationTask.setState(EntityState.Unchanged);
			}
			communicationTask.setExecutionAvailable(taskDefinitionInfo.isRealizationAvailable());
			isExecutionAvailable = taskDefinitionInfo.isRealizationAvailable();
		}
		return isExecutionAvailable;
	}
	
	/**
	 * Adds promotion tasks to an existing element for each available promotion definition of the
	 * type, or of any type when the type id is null. Unlike createConsumerPromotionTaskList it
	 * skips definitions already present, skips those with no surveys, documents or open
	 * realization, ignores independent types and adds no local containers. Returns only the
	 * promotion tasks added.
	 */
	private List<CommunicationTask> addNewConsumerPromotionTaskList(Integer consumerPromotionTypeId, Integer mandatoryRuleSetId, CommunicationExecution execution, CommunicationStepElement stepElement, Integer communicationStepElementDefinitionId, Boolean isMandatory) throws Exception
	{
		Integer stepElementDetailEntityId = EntityType.ConsumerPromotionDefinition.getValue();
		List<CommunicationTask> taskList = new ArrayList<>();
		Integer communicationStepElementId = stepElement.getCommunicationStepElementId();
		
		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> definitionEntry : this._availableActivityDefinition.entrySet())
		{
			CommunicationTaskDefinitionInfoIdentity identity = definitionEntry.getKey();
			// Definitions count only with a promotion type master that matches the filter.
			boolean isConsumerPromotion = identity.getEntityId().equals(stepElementDetailEntityId) && identity.getMasterEntityElementId() != null && (consumerPromotionTypeId == null || identity.getMasterEntityElementId().equals(consumerPromotionTypeId));
			if (isConsumerPromotion)
			{
				CommunicationTaskDefinitionInfo activityDefinition = definitionEntry.getValue();
				Integer consumerPromotionDefinitionId = identity.getEntityElementId();
				// Executions of this definition within the current step definition.
				List<CommunicationTaskExecution> consumerPromotionList = execution.getTaskExecutions(EntityType.ConsumerPromotion.getValue(), consumerPromotionDefinitionId, null, null, null, false, this._step.getCommunicationStepDefinitionId());
				// The definition's goal validity is passed as the realization flag.
				boolean hasConsumerPromotionTaskRealization = this.hasConsumerPromotionTaskRealization(null, activityDefinition.getEntityElementId(), activityDefinition.isGoalValid(), null);
				boolean isAvailable = activityDefinition.isRealizationAvailable() || hasConsumerPromotionTaskRealization;
				
				Pair<ConsumerPromotion, CommunicationTaskExecution> automaticPromotionRealizationInfo = null;
				Communication communication = execution.getCommunication();
				boolean isReview = communication.isReview();
				// A promotion is registered automatically only outside review, when the definition
				// has no execution yet, may be realized and has no realization counted above; the
				// helper also checks the registration mode.
				if (!isReview && consumerPromotionList.isEmpty() && activityDefinition.isRealizationAvailable() && !hasConsumerPromotionTaskRealization)
				{
					automaticPromotionRealizationInfo = this.createAutomaticPromotionExecutionIfNeeded(execution, consumerPromotionDefinitionId, 4, consumerPromotionList);
					if (!isAvailable)
						isAvailable = automaticPromotionRealizationInfo != null;
				}
				
				// Duplicates are detected by content type 4, type id, detail entity and definition
				// id.
				if (isAvailable && !stepElement.existCommunicationTask(4, identity.getMasterEntityElementId(), stepElementDetailEntityId, consumerPromotionDefinitionId))
				{
					String taskName = activityDefinition.getName();
					Integer iconId = activityDefinition.getIconId();
					// Without an element mandatory rule, the definition's required rule decides,
					// with its start and end dates in the context and the repository cache off;
					// the result replaces isMandatory for this definition.
					if (mandatoryRuleSetId == null)
					{
						EntityData context = new EntityData();
						context.addEntityElement(communication.getEntity(), communication);
						EntityField dateStartEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "StartDate");
						context.setValue(dateStartEntityField, activityDefinition.getStartDate());
						EntityField dateEndEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "EndDate");
						context.setValue(dateEndEntityField, activityDefinition.getEndDate());
						isMandatory = this._communicationTaskDefinitionInfoRepository.getRuleSetValue(context, activityDefinition.getRequiredRuleSetId(), false, false);
					}
					
					// A mandatory definition becomes a required task only when checkRequirement
					// finds no earlier execution.
					boolean isRequired = isMandatory;
					if (isRequired)
						isRequired = this.checkRequirement(execution, communication.getCustomerPartyRoleId(), activityDefinition, consumerPromotionDefinitionId);
					
					// Survey and document tasks are added to the element and executions before the
					// decision below; their return values reflect only the last execution.
					boolean hasSurveys = this.createSurveyTaskForConsumerPromotion(identity.getMasterEntityElementId(), execution, stepElement, communicationStepElementDefinitionId, isMandatory, activityDefinition, consumerPromotionList, true);
					boolean hasDocuments = this.createDocumentTaskForConsumerPromotion(identity.getMasterEntityElementId(), execution, stepElement, communicationStepElementDefinitionId, isMandatory, consumerPromotionList, true);
					// No linked surveys or documents and no open realization leaves nothing to
					// show, so no promotion task is created.
					if (!hasSurveys && !hasDocuments && !stepElement.existOpenRealization(consumerPromotionList, activityDefinition.isRealizationAvailable()))
					{
						continue;
					}
					
					CommunicationTask communicationTask = new CommunicationTask(
							null,
							communicationStepElementId,
							communicationStepElementDefinitionId,
							4,
							identity.getMasterEntityElementId(),
							0,
							isRequired,
							null,
							iconId,
							taskName,
							stepElementDetailEntityId,
							consumerPromotionDefinitionId,
							activityDefinition,
							null,
							null);
					communicationTask.setExecutionAvailable(activityDefinition.isRealizationAvailable());
					taskList.add(communicationTask);
					stepElement.addTask(communicationTask);
					
					// An automatically registered promotion is tied to the new task: the
					// promotion, persisted again, and its execution both take the task's id.
					if (automaticPromotionRealizationInfo != null)
					{
						Integer communicationTaskId = communicationTask.getCommunicationTaskId();
						ConsumerPromotion promotion = automaticPromotionRealizationInfo.first;
						CommunicationTaskExecution promotionTaskExecution = automaticPromotionRealizationInfo.second;
						promotion.setCommunicationTaskId(communicationTaskId);
						promotion.tmpPersist();
						promotionTaskExecution.setCommunicationTaskId(communicationTaskId);
					}
				}
			}
		}
		return taskList;
	}
	
	/**
	 * Adds document tasks, one per execution level element, to a mandatory element whose document
	 * definition uses levels. The level list is loaded and stored on the info when missing, and
	 * rows that already have a task are skipped. Non-mandatory elements and definitions without
	 * levels get nothing here.
	 */
	private void addNewDocument(Communication communication, CommunicationStepElement stepElement, CommunicationTaskDefinitionInfo documentTaskInfo) throws Exception
	{
		Integer iconId = documentTaskInfo.getIconId();
		boolean isMandatory = stepElement.isMandatory();		
		Integer communicationContentTypeId = stepElement.getCommunicationContentTypeId();
		Integer stepElementEntityElementId = documentTaskInfo.getEntityElementId();		
		boolean executionLevelChecked = true;
		
		IDataSource executionLevelElementCollection = documentTaskInfo.getExecutionLevelElementCollection();

		// An empty level query leaves executionLevelChecked false, so no tasks are added.
		if (isMandatory && executionLevelElementCollection == null && documentTaskInfo.getExecutionLevelElementId() != null)
		{
			Integer executionLevelId = documentTaskInfo.getExecutionLevelId();
			DataSource availableAttachments = this.createDataSourceForExecutionLevelElement(stepElementEntityElementId, communication, DocumentDefinitionEntityId, documentTaskInfo, executionLevelId);
			executionLevelChecked = availableAttachments != null && availableAttachments.getCount() > 0;					
			if (executionLevelChecked)
			{
				documentTaskInfo.setExecutionLevelElementCollection(availableAttachments);
				executionLevelElementCollection = availableAttachments;
			}
		}
		
		if (executionLevelChecked && executionLevelElementCollection != null && isMandatory)
		{
			DataRowCollection dataRowCollection = executionLevelElementCollection.getDataRowCollection();
			Iterator<DataRow> dataRowIterator = dataRowCollection.fullIterator();
			int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");					
			int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
			int nameColumnIndex = dataRowCollection.getColumnIndex("Name");
			
			while (dataRowIterator.hasNext())
			{
				DataRow dataRow = dataRowIterator.next();

				Integer concernEntityId = dataRow.getValueAsInt(concernEntityIdColumnIndex);
				Integer concernEntityElementId = dataRow.getValueAsInt(concernEntityElementIdColumnIndex);

				// Existing tasks are matched by content type, document definition and the row's
				// concern entity and element.
				if (stepElement.existCommunicationTask(communicationContentTypeId.intValue(), stepElementEntityElementId, concernEntityId, concernEntityElementId))
				{
					continue;
				}				
				String documentName = dataRow.getValueAsString(nameColumnIndex);				
				// Level tasks are mandatory and named after their row.
				CommunicationTask communicationTask = new CommunicationTask(
						null,
						stepElement.getCommunicationStepElementId(),
						stepElement.getCommunicationStepElementDefinitionId(),
						communicationContentTypeId,
						stepElementEntityElementId,
						0,
						true,
						null,
						iconId,
						documentName,
						concernEntityId,
						concernEntityElementId,
						documentTaskInfo,
						null,
						null);
				stepElement.addTask(communicationTask);							
			}

			return;
		}
	}
	
	/**
	 * Adds offer presentation tasks to an existing element, each with a new offer presentation
	 * attached. The element must have a definition; definitions that cannot be realized are
	 * skipped, and tasks already present for the content type and definition are not added again.
	 */
	private void  addNewOfferPresentation(Communication ruleSetContext, CommunicationStepElement communicationStepElement, int offerPresentationTaskTypeId, Integer offerPresentationDefinitionCatalogId) throws Exception
	{
		// Step definition, and the type id fixed on the element definition, which is null for a
		// generic element.
		Integer communicationStepDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getCommunicationStepDefinitionId();
		Integer offerPresDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getEntityElementId();
		// Content type 10 marks an offer presentation catalog element
		boolean isOfferPresentationDefined = offerPresentationTaskTypeId == 10;

		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> definitionEntry : this._availableActivityDefinition.entrySet())
		{
			CommunicationTaskDefinitionInfoIdentity indentity = definitionEntry.getKey();
			if (indentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()))
			{
				CommunicationTaskDefinitionInfo taskDefinitionInfo = definitionEntry.getValue();
				boolean goalValid = taskDefinitionInfo.isRealizationAvailable();
				if (goalValid)
				{
					Integer offerPresentationDefinitionId = indentity.getEntityElementId();
					// Both independent lists are loaded once per instance and must be loaded
					// before the checks below read them.
					this.findIndependentOfferPresentation(communicationStepDefinitionId);
					this.findIndependentOfferPresentationCatalogs(communicationStepDefinitionId);
						
					Integer offerPresentationTypeId = taskDefinitionInfo.getMasterEntityElementId();
					Integer currentOfferPresentationDefinitionCatalogId = taskDefinitionInfo.getOfferPresentationCatalogId();
					// Three ways a definition fits: a generic element takes definitions whose type
					// and catalog are not independent; a catalog element takes definitions of its
					// catalog whose type is not independent; an element fixed to a type takes that
					// type's definitions outside independent catalogs. Example: a generic element
					// with independent types [3] skips every definition of type 3.
					goalValid = 
						!isOfferPresentationDefined && offerPresDefinitionId == null && (currentOfferPresentationDefinitionCatalogId == null || !this._independentOfferPresentationCatalogIdCollection.contains(currentOfferPresentationDefinitionCatalogId)) && !this._independentOfferPresentationIdCollection.contains(offerPresentationTypeId)
						|| 
						isOfferPresentationDefined && offerPresentationDefinitionCatalogId.equals(currentOfferPresentationDefinitionCatalogId) && !this._independentOfferPresentationIdCollection.contains(offerPresentationTypeId)
						||
						!isOfferPresentationDefined && offerPresDefinitionId != null && offerPresDefinitionId.equals(offerPresentationTypeId) && (currentOfferPresentationDefinitionCatalogId == null || !this._independentOfferPresentationCatalogIdCollection.contains(currentOfferPresentationDefinitionCatalogId)); 

					if (goalValid && !communicationStepElement.existCommunicationTask(offerPresentationTaskTypeId, offerPresentationDefinitionId))
					{
						String taskName = taskDefinitionInfo.getName();
						Integer iconId = taskDefinitionInfo.getIconId();
						boolean communicationStepElementDefinitionMandatory = communicationStepElement.isMandatory();						
						// Mandatory comes from the element, not from the definition.
						CommunicationTask communicationTask = new CommunicationTask(
								null, 
								communicationStepElement.getCommunicationStepElementId(),
								communicationStepElement.getCommunicationStepElementDefinitionId(),
								offerPresentationTaskTypeId,
								indentity.getEntityElementId(),
								0, 
								communicationStepElementDefinitionMandatory,
								null,
								iconId,
								taskName,
								null, 
								null, 
								taskDefinitionInfo, 
								null,
								null); 
						// The offer presentation is stamped with the current date, the user from
						// the application context and the communication's customer.
						OfferPresentation offerPresentation = new OfferPresentation();											
						Date now = new Date();					
						offerPresentation.setCreateDate(now);
						offerPresentation.setOfferPresentationDefinitionId(offerPresentationDefinitionId);
						offerPresentation.setCommunicationId(this._communicationExecution.getCommunicationId());						
						offerPresentation.setCreatorPartyRoleId(ApplicationContext.getInstance().getApplicationInfo().getUserId());
						offerPresentation.setClientPartyRoleId(this._communicationExecution.getCommunicationCustomerPartyRoleId());
						offerPresentation.setIsMandatory(communicationStepElementDefinitionMandatory);
						OfferPresentationResultMode offerPresentationResultMode = offerPresentation.getOfferPresentationDefinition().getOfferPresentationType().getOfferPresentationResultMode();
						// Compliance stays null when the type's result mode is None and otherwise
						// starts false.
						offerPresentation.setIsCompliant(offerPresentationResultMode.equals(OfferPresentationResultMode.None) ? null : Boolean.valueOf(false));
						
						communicationTask.setLinkedObject(offerPresentation);
						// May change the task's mandatory flag from message counts before the task
						// is added.
						setupCustomerMessageAspectMandatory(communicationTask);
						communicationStepElement.addTask(communicationTask);
					}
				}
			}
		}					
	}

	/**
	 * Adds survey tasks for master-less survey definitions to an existing element, either for one
	 * catalog or, with a null catalog id, for every survey not claimed by an independent element.
	 */
	private void addNewSurvey(Communication communication, 
			CommunicationStepElement stepElement, Integer surveyCatalogId) throws Exception
	{
		for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : _availableActivityDefinition.entrySet())
		{
			final CommunicationTaskDefinitionInfoIdentity identity = item.getKey();

			final boolean isSurveyDefinition = identity.getEntityId().equals(EntityType.SurveyDefinition.getValue());

			if (isSurveyDefinition)
			{
				CommunicationTaskDefinitionInfo taskDefinitionInfo = item.getValue();

				Integer masterEntityElementId = identity.getMasterEntityElementId();
				Integer masterEntityId = identity.getMasterEntityId();

				// Surveys with a master belong to promotions and are handled by
				// createSurveyTaskForConsumerPromotion.
				if (masterEntityElementId == null && masterEntityId == null)
				{
					Integer entityElementId = identity.getEntityElementId();

					CommunicationStepElementDefinition stepElementDefinition = stepElement.getCommunicationStepElementDefinition();
					int communicationStepDefinitionId = stepElementDefinition.getCommunicationStepDefinitionId();

					// Loaded once per instance, from this element's step definition on the first
					// call.
					findIndependentSurveys(communicationStepDefinitionId);
					findIndependentSurveyCatalogs(communicationStepDefinitionId);
					
					boolean isRealizationAvailableFromRepository = taskDefinitionInfo.isRealizationAvailable();
					
					// Example: catalog 7 accepts a realizable survey in catalog 7 unless the
					// survey itself is independent; with no catalog, a survey in an independent
					// catalog 4 is rejected.
					boolean isRealizationAvailable = isRealizationAvailableFromRepository &&
							!_independentSurveyIdCollection.contains(entityElementId) && 
							(surveyCatalogId != null || !_independentSurveyCatalogIdCollection.contains(taskDefinitionInfo.getSurveyCatalogId())) &&
							(surveyCatalogId == null || surveyCatalogId.equals(taskDefinitionInfo.getSurveyCatalogId()));
					
								
					if (isRealizationAvailable)
					{	
						String stepElementName = taskDefinitionInfo.getName();
						Integer iconId = taskDefinitionInfo.getIconId();
						
						boolean isMandatory;

						// Without an element mandatory rule the survey's required rule decides;
						// otherwise the element's own flag.
						if (stepElement.getCommunicationStepElementDefinition().getMandatoryRuleSetId() == null)
						{
							isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(communication, 
									taskDefinitionInfo.getRequiredRuleSetId(), false);
						}
						else
						{
							isMandatory = stepElement.isMandatory();
						}

						IDataSource dataSource = taskDefinitionInfo.getExecutionLevelElementCollection();

						// The level list is loaded and stored once; an empty result rejects the
						// survey.
						if (dataSource == null && taskDefinitionInfo.getExecutionLevelElementId() != null)
						{
							Integer executionLevelId = taskDefinitionInfo.getExecutionLevelId();

							DataSource executionLevelDataSource = createDataSourceForExecutionLevelElement(entityElementId, communication, 
									EntityType.SurveyDefinition.getValue(), taskDefinitionInfo, executionLevelId);

							isRealizationAvailable = executionLevelDataSource != null && executionLevelDataSource.getCount() > 0;

							if (isRealizationAvailable)
							{
								taskDefinitionInfo.setExecutionLevelElementCollection(executionLevelDataSource);
								dataSource = executionLevelDataSource;
							}
						}

						if (isRealizationAvailable)
						{
							// 3 - survey, 8 - survey catalog
							int contentTypeId = surveyCatalogId == null ? 3 : 8;
							
							// Mandatory surveys with levels get one mandatory task per level
							// element; otherwise one task named after the survey.
							if (dataSource != null && isMandatory)
							{
								DataRowCollection dataRows = dataSource.getDataRowCollection();
								Iterator<DataRow> iterator = dataRows.fullIterator();

								int concernEntityIdIndex = dataRows.getColumnIndex("ConcernEntityId");
								int concernEntityElementIdIndex = dataRows.getColumnIndex("ConcernEntityElementId");
								int nameIndex = dataRows.getColumnIndex("Name");

								while (iterator.hasNext())
								{
									DataRow dataRow = iterator.next();

									Integer concernEntityId = dataRow.getValueAsInt(concernEntityIdIndex);
									Integer concernEntityElementId = dataRow.getValueAsInt(concernEntityElementIdIndex);
									
									// Skips rows that already have a task for this survey and
									// concern object.
									if (!stepElement.existCommunicationTask(contentTypeId, entityElementId, concernEntityId, concernEntityElementId))
									{
										String name = dataRow.getValueAsString(nameIndex);

										CommunicationTask task = new CommunicationTask(null, stepElement.getCommunicationStepElementId(),
												stepElement.getCommunicationStepElementDefinitionId(),
												contentTypeId,
												entityElementId, 0, true, null, iconId, name, concernEntityId, concernEntityElementId,
												taskDefinitionInfo, null, null);

										stepElement.addTask(task);
									}
								}
							}
							else if (!stepElement.existCommunicationTask(contentTypeId, entityElementId))
							{
								CommunicationTask task = new CommunicationTask(null, stepElement.getCommunicationStepElementId(),
										stepElement.getCommunicationStepElementDefinitionId(), contentTypeId, 
										entityElementId, 0, isMandatory, null, iconId, stepElementName, 
										null, null, taskDefinitionInfo, null, null);

								stepElement.addTask(task);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the element of a definition that became goal-valid. A present element, found by
	 * definition id or, for document content, by document definition id, is taken out of the step,
	 * its id and tasks kept and each task's availability refreshed; createStepElement then reloads
	 * and merges those tasks. Returns createStepElement's result.
	 */
	private boolean addStepElement(CommunicationStepElementDefinition stepElementDefinition, int elementSequence) throws Exception
	{
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();

		Integer stepElementId = null;

		int index;

		index = findStepElementIndex(stepElementDefinition.getCommunicationStepElementDefinitionId());

		List<CommunicationTask> tasks = null;

		Integer entityElementId = stepElementDefinition.getEntityElementId();

		boolean isCommunicationRedone = false;

		// Elements created for documents without task have no definition id, so they are found by
		// document definition instead.
		if (index == -1)
		{
			// Document content types (1 and 9) are matched by their entity element
			if (entityElementId != null && (
					stepElementDefinition.getCommunicationContentTypeId() == 1 || 
					stepElementDefinition.getCommunicationContentTypeId() == 9))
			{
				index = findStepElementForDocumentIndexByEntityElementId(entityElementId);
				isCommunicationRedone = true;
			}
		}

		if (index >= 0)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(index);

			if (stepElement != null)
			{
				stepElementId = stepElement.getCommunicationStepElementId();

				tasks = stepElement.getCommunicationTaskList();

				// Taking the element out first avoids two elements for the same definition once
				// createStepElement adds the rebuilt one.
				stepElementCollection.remove(index);

				for (CommunicationTask task : tasks)
				{
					refreshExecutionAvailability(task, task.getTaskDefinitionInfo());
				}
			}
		}

		// No availability rule is passed, so the element counts as valid, and audit is off.
		boolean result = createStepElement(_step, null, stepElementDefinition.getMandatoryRuleSetId(), 
				stepElementDefinition.getCommunicationContentTypeId(), entityElementId, stepElementId, 
				stepElementDefinition.getCommunicationStepElementDefinitionId(), 
				stepElementDefinition.getSequence(), stepElementDefinition.getName(), elementSequence, 
				_step.getCommunicationStepDefinitionId(),
				_communicationExecution.getCommunication(), stepElementDefinition, tasks, isCommunicationRedone, false, stepElementDefinition.isRefreshCommunicationContent(),
				stepElementDefinition.getCommunicationContentSequenceModeId());
		
		return result;
	}

	/**
	 * For a present element, refreshes its tasks against goals, adds missing default tasks and
	 * stores whether any task is goal-valid. A missing element is added through addStepElement,
	 * and only then can the result be true.
	 */
	private boolean checkStepElementTasks(CommunicationStepElementDefinition stepElementDefinition, 
			int elementSequence, Communication context) throws Exception
	{
		boolean result = false;
		boolean goalValid = false;
		
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();

		int index = findStepElementIndex(stepElementDefinition.getCommunicationStepElementDefinitionId());
		
		if (index >= 0)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(index);
			
			if (stepElement != null)
			{
				List<CommunicationTask> taskCollection = stepElement.getCommunicationTaskList();
				
				for (CommunicationTask task : taskCollection)
				{
					CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
					
					int stepElementEntityId = stepElement.getStepElementEntityId();
					
					// The element counts as goal-valid if any task may be realized; promotion type
					// tasks without info, the local containers, always count.
					goalValid |= (stepElementEntityId == EntityType.ConsumerPromotionType.getValue() && taskDefinitionInfo == null) || 
							refreshExecutionAvailability(task, taskDefinitionInfo);
				}
				
				CommunicationStepElementDefinition newStepElementDefinition = stepElement.getCommunicationStepElementDefinition();

				List<CommunicationTask> existingTaskCollection = stepElement.getCommunicationTaskList();

				int stepElementEntityId = stepElement.getStepElementEntityId();

				// An element with no tasks gets newly created ones, skipping any equal to an
				// existing task, and their execution availability feeds the goal flag.
				if (existingTaskCollection.isEmpty())
				{
					boolean isConsumerPromotion = stepElementEntityId == EntityType.ConsumerPromotionType.getValue();

					Integer entityRuleSetsContextType = isConsumerPromotion ? EntityType.ConsumerPromotionDefinition.getValue() : null;
					boolean isSurveyContent = stepElementEntityId == EntityType.Survey.getValue();
					boolean isSurveyCatalogueContent = stepElementDefinition.getCommunicationContentTypeId() == 8;
					boolean isOfferPresentationContent = stepElementEntityId == EntityType.OfferPresentationDefinition.getValue();
					boolean isOfferPresentationCatalogueContent = stepElementDefinition.getCommunicationContentTypeId() == 10;

					// isReadOnly is passed as true and the goal flag as false, so a goal element
					// gets no task here.
					List<CommunicationTask> newTaskCollection = createTasks(stepElementDefinition.getMandatoryRuleSetId(), 
							stepElement.getCommunicationContentTypeId(), 
							stepElementDefinition.getEntityElementId(), stepElementDefinition.getCommunicationStepElementDefinitionId(),
							true, stepElement.isMandatory(), stepElement.getContentTypeEntityId(), 
							entityRuleSetsContextType, isSurveyContent, 
							isConsumerPromotion, false, isOfferPresentationContent, null, stepElement, 
							isSurveyCatalogueContent, isOfferPresentationCatalogueContent);

					if (newTaskCollection != null)
					{
						for (CommunicationTask task : newTaskCollection)
						{
							if(!existingTaskCollection.contains(task))
							{   
								existingTaskCollection.add(task);
								goalValid |= task.isExecutionAvailable();
							}
						}
					}
				}
				else if ((stepElement.getCommunicationContentTypeId() == 3 || 
						stepElement.getCommunicationContentTypeId() == 8) && 
						newStepElementDefinition != null && newStepElementDefinition.getEntityElementId() == null)
				{
					// Generic survey elements top up master-less survey tasks.
					addNewSurvey(context, stepElement, null);
				}
				else if ((stepElement.getCommunicationContentTypeId() == 7 || 
						stepElement.getCommunicationContentTypeId() == 10)&&
						newStepElementDefinition != null && newStepElementDefinition.getEntityElementId() == null)
				{
					// Generic offer presentation elements top up offer presentation tasks.
					addNewOfferPresentation(context, stepElement, stepElement.getCommunicationContentTypeId(), null);
				}
				else if (stepElementEntityId == EntityType.ConsumerPromotionType.getValue() && newStepElementDefinition != null)
				{
					// Promotion elements top up promotion tasks for the definition's type.
					addNewConsumerPromotionTaskList(stepElementDefinition.getEntityElementId(), 
							newStepElementDefinition.getMandatoryRuleSetId(), _communicationExecution, 
							stepElement, newStepElementDefinition.getCommunicationStepElementDefinitionId(), 
							stepElement.isMandatory());
				}

				stepElement.setGoalValid(goalValid);
			}
		}
		else
		{
			result = addStepElement(stepElementDefinition, elementSequence);
		}
	
		return result;
	}

	/**
	 * Called after promotion realizations are refreshed, so rule contexts load the promotion
	 * entities again.
	 */
	private void clearEntityForRuleCache()
	{
		if (_entityRuleCache != null)
		{
			_entityRuleCache.clear();
		}
	}

	/**
	 * Registers a consumer promotion for the customer when the definition's registration mode is
	 * automatic at communication start, and returns the promotion with its new task execution, or
	 * null. The execution is added to the given list and to the execution.
	 */
	private Pair<ConsumerPromotion, CommunicationTaskExecution> createAutomaticPromotionExecutionIfNeeded(final CommunicationExecution communicationExecution, 
			final Integer consumerPromotionDefinitionId, 
			final Integer communicationContentTypeId, final List<CommunicationTaskExecution> taskExecutionCollection) throws Exception
	{
		Pair<ConsumerPromotion, CommunicationTaskExecution> result = null;
		if (consumerPromotionDefinitionId != null)
		{
			final ConsumerPromotionDefinition definition = ConsumerPromotionDefinition.find(consumerPromotionDefinitionId);
			final ConsumerPromotionRegistrationMode registrationMode = definition.getPromotionTypeRegistrationMode();

			if (registrationMode.equals(ConsumerPromotionRegistrationMode.AutomaticWhenStartCommunication))
			{
				final ConsumerPromotion promotion;
				promotion = new ConsumerPromotion();

				Integer communicationId = communicationExecution.getCommunicationId();

				Integer clientPartyRoleId = communicationExecution.getCommunication().getCustomerPartyRoleId();

				// The default creator is the supervisor of the communication's party role, read
				// from the service's own execution rather than the parameter.
				Integer partyRoleId = _communicationExecution.getCommunication().getPartyRole().getSupervisorPartyRoleId();

				Date dateTimeStart = communicationExecution.getCommunication().getDateInitiated();

				// App parameter 164 decides who is the creator of an automatically generated promotion
				IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().
						getAppParameterValue(164,
								definition.getConsumerPromotionTypeId(), clientPartyRoleId);

				Integer autoGeneratedPromotionValue = appParameterValue.getValueAsInt();

				// Value -3317 switches the creator to the communication's creator; any other value
				// keeps the supervisor.
				if (autoGeneratedPromotionValue != null && autoGeneratedPromotionValue.equals(-3317))
				{
					partyRoleId = communicationExecution.getCommunication().getCreatorPartyRoleId();
				}

				// A null creator leaves the promotion's creator unset.
				if (partyRoleId != null)
				{
					promotion.setCreatorPartyRoleId(partyRoleId);
				}
				promotion.setClientPartyRoleId(clientPartyRoleId);
				promotion.setConsumerPromotionDefinitionId(definition.getConsumerPromotionDefinitionId());
				promotion.setCommunicationId(communicationId);
				// The current step also comes from the service's own execution.
				promotion.setCurrentCommunicationStep(_communicationExecution.getCurrentStep());
				promotion.setName(definition.getName());
				promotion.setDateStart(definition.getStartDate());
				promotion.setDateEnd(definition.getEndDate());
				promotion.setCost(null);
				promotion.setDescription(definition.getDescription());
				promotion.setFirstStatusWithMarkers(
						StatusMarkerDefinition.New,
						StatusMarkerDefinition.Default);
				// Persisted before the execution is built from it; callers persist it again after
				// setting the task id.
				promotion.tmpPersist();

				// The execution starts at the communication's initiation date.
				CommunicationTaskExecution execution = _taskExecutionRepository.createTaskExecutionForPromotion(
						promotion, communicationContentTypeId, dateTimeStart);

				taskExecutionCollection.add(execution);

				communicationExecution.addTaskExecution(execution);

				result = new Pair<ConsumerPromotion, CommunicationTaskExecution>(promotion, execution);
			}
		}

		return result;
	}

    /**
     * Builds survey (content type 3 or 8) or document (type 1) tasks from the activity
     * definitions, either generically or for one linked promotion execution passed as promotion
     * with its master entity and element. Each definition must match the master and catalog and
     * pass the availability, rule and level checks; it then yields one task, one per level
     * element, or for documents one per linked document execution.
     */
    private List<CommunicationTask> createCommunicationTaskList(CommunicationExecution execution, boolean isValid,
            Integer ruleSetId, boolean isReq, Integer communicationContentTypeId, int communicationStepElementDefinitionId,
            Integer stepElementId, Integer entityId, Integer entityElementId, CommunicationTaskExecution promotion,
            Integer communicationStepDefinitionId, Integer surveyCatalogId) throws Exception
    {
    	List<CommunicationTask> tasks = new ArrayList<CommunicationTask>();
    	
    	Communication communication = execution.getCommunication();

        // Initiation date, passed as the end-date argument of the survey availability mode check.
        Date endedDate = communication.getDateInitiated();
    	
    	boolean isSurvey = communicationContentTypeId == 3 || communicationContentTypeId == 8;
    	
    	boolean isDocument = communicationContentTypeId == 1;
    	
    	for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : 
    	        _availableActivityDefinition.entrySet())
    	{
    		CommunicationTaskDefinitionInfoIdentity activityIdentity = item.getKey();

			// Only survey definitions for survey content and document definitions for document
			// content are considered.
			if (activityIdentity.getEntityId().equals(EntityType.SurveyDefinition.getValue()) && isSurvey || activityIdentity.getEntityId().equals(DocumentDefinitionEntityId) && isDocument)
    		{    		
	    		CommunicationTaskDefinitionInfo info = item.getValue();
				Integer masterEntityElementId = activityIdentity.getMasterEntityElementId();
				Integer tmpEntityId = activityIdentity.getMasterEntityId();
				
				boolean correctMaster;

				// Master match: the definition's master element equals entityElementId, or both
				// are null for surveys; the master entity equals entityId, or both are null; a
				// given catalog equals the definition's. Example: master promotion type 5 accepts
				// definitions with master type 5, and for documents a null master never matches.
				if (!(masterEntityElementId == null && entityElementId == null && !isDocument
						|| masterEntityElementId != null && masterEntityElementId.equals(entityElementId))
						|| !(tmpEntityId == null && entityId == null
						|| tmpEntityId != null && tmpEntityId.equals(entityId))
						|| !(surveyCatalogId == null
						|| surveyCatalogId.equals(info.getSurveyCatalogId())))
				{
					correctMaster = false;
				}
				else
				{
					correctMaster = true;
				}
	    		
	    		findIndependentSurveys(communicationStepDefinitionId);
	    		findIndependentSurveyCatalogs(communicationStepDefinitionId);
	
	    		Integer elementId = activityIdentity.getEntityElementId();
	    		
	    		// ankiety niezależne (bez elementu nadrzędnego) nie są tu tworzone
	    		boolean correctStepElement = !isSurvey || entityId != null 
	    				|| !_independentSurveyIdCollection.contains(elementId) &&
	    		           (surveyCatalogId != null ||
	    		           !_independentSurveyCatalogIdCollection.contains(info.getSurveyCatalogId()));
	    		
	    		if (correctMaster && correctStepElement)
	    		{
	    			boolean rsCondition = true;
	    			
	    			// The additional availability rule is checked only in a linked context, with
	    			// the promotion as rule data.
	    			if (info.getAdditionalAvailabilityRuleSetId() != null && entityId != null &&
	    					entityElementId != null)
	    			{
						rsCondition = checkLinkAvaialbilityRule(execution, promotion, info);
	    			}
	                
	                Integer promotionId = promotion == null ? null : promotion.getEntityElementId();
	
	    			// By operator precedence an existing survey execution of the definition alone
	    			// is enough. Otherwise the element must be valid, the rule pass, and
	    			// realization be open for the promotion or in general. Example: isValid false
	    			// with a survey execution present still gives true.
	    			boolean rsConfiguration = isValid && rsCondition &&
	    					(promotion != null && info.isRealizationAvailable(promotionId) ||
	    					 promotion == null && info.isRealizationAvailable()) || 
	    					 execution.existsTaskExecution(EntityType.Survey.getValue(), elementId);
	    			
	    			// sprawdzenie dla etapu start i end ankiety, jeżeli to promocja
	                Integer availabilityModeId;
	                
	    			// A survey availability mode on a linked definition replaces the result with a
	    			// date check over the promotion's start and end, today, the initiation date,
	    			// the start shift, the duration in days and the additional context id.
	    			if (rsConfiguration && promotion != null && entityId != null && entityElementId != null 
	    					&& (availabilityModeId = info.getSurveyAvailabilityModeId()) != null)
	                {
	                    Date currentDate = DateCalculator.getCurrentDate();
	                    
	                    Date startDate = promotion.getStartDate();
	                    Date endDate = promotion.getEndDate();
	                    Integer startShift = info.getStartShift();
	                    Integer durationDays = info.getDurationDays();
	                    Integer additionalContextModeId = info.getAdditionalContextEntityElementId();

                        rsConfiguration = SurveyAvailabilityModeChecker.checkAvailabilityMode(availabilityModeId,
                        		startDate, endDate, currentDate, endedDate, startShift, durationDays,
                                additionalContextModeId, promotionId, null);
	                }
	    			
	    			IDataSource ds = info.getExecutionLevelElementCollection();
	    			
	    			// The level list is loaded and stored once; an empty result rejects the
	    			// definition.
	    			if (ds == null && info.getExecutionLevelElementId() != null)
	    			{
	    				Integer executionLevelId = info.getExecutionLevelId();
						DataSource d = createDataSourceForExecutionLevelElement(elementId, communication,
                                EntityType.SurveyDefinition.getValue(), info,
                                executionLevelId);

						rsConfiguration = rsConfiguration && d != null && d.getCount() > 0;

						if (rsConfiguration)
						{
							info.setExecutionLevelElementCollection(d);

							ds = d;
                        }
                    }

                    // The caller's flag is the default for required.
                    boolean localRequired = isReq;
    				
                    if (rsConfiguration)
                    {	    	                	
                        String communicationStepElementName = info.getName();
                        Integer iconId = info.getIconId();
                        
                        // Without an element rule, or in a linked context, the definition's
                        // required rule decides. The context list holds the communication and,
                        // when the promotion has a creator, that user's info; the fourth argument
                        // is the cache flag returned by findEvaluateRuleSetWithCache.
                        if (ruleSetId == null || (entityId != null && entityElementId != null))
	                    {
	                    	List<Object> contextData = new ArrayList<Object>();
	                    	contextData.add(communication);                                    
	
	                        boolean useServerTime = findEvaluateRuleSetWithCache(promotion, contextData);
	                        
	                        localRequired = _communicationTaskDefinitionInfoRepository.getRuleSetValue(contextData, info.getRequiredRuleSetId(), 
	                        		false, useServerTime);
	                    }

                        // Required definitions with levels get one task per level element.
                        if (ds != null && localRequired)
                        {
                            DataRowCollection tasksData = ds.getDataRowCollection();

                            createTasksForExecutionLevel(localRequired, communicationContentTypeId,
                                    communicationStepElementDefinitionId, stepElementId, tasks, iconId, info,
                                    elementId, tasksData);
                        }
                        else
                        {
                            // Document content needs a non-null promotion here. Document
                            // definitions are first recorded on the promotion; calls without
                            // master entity and element stop there, and linked calls add one task
                            // per document execution already linked to the promotion, carrying its
                            // detail entity.
                            if (isDocument)
	                        {
	                        	promotion.addLinkedDocumentDefinition(info);
	                        	if (entityId == null || entityElementId == null || promotion == null)
	                        	{
	                        		continue;
	                        	}
	                        	
	                        	//Add tasks for documents linked to the promotion
	                        	for (CommunicationTaskExecution ce : execution.getTaskExecutions(
                                        EntityType.Document.getValue(), info.getEntityElementId(),
                                        null, Integer.valueOf(promotion.getEntityId()), promotionId, null, null,
                                        true, -1))
	                        	{
	                        		CommunicationTask t = new CommunicationTask(null, stepElementId,
											communicationStepElementDefinitionId, communicationContentTypeId,
											elementId, 0, localRequired, null, iconId, communicationStepElementName,
									        ce.getDetailEntityId(), ce.getDetailEntityElementId(), info, null, null);
	                        		
	                        		t.setLinkedEntityId(promotion.getEntityId());
	                        		t.setLinkedEntityElementId(promotionId);
	                        		tasks.add(t);
	                        	}
	                        }
	                        else
	                        {
	                        	CommunicationTask t = new CommunicationTask(null, stepElementId, 
			                    		communicationStepElementDefinitionId, communicationContentTypeId,
			                    		elementId, 0, localRequired, null,
			                            iconId, communicationStepElementName, null, null,
			                            info, null, null);
	                        	
	                        	// Surveys get one task, linked to the promotion in a linked
	                        	// context.
	                        	if (entityId != null && entityElementId != null && promotion != null)
	                    		{
	                        		t.setLinkedEntityId(promotion.getEntityId());
	                        		t.setLinkedEntityElementId(promotionId);
	                    		}
	                        	
	                        	tasks.add(t);
	                        }
                        }    	
                    }
	    		}
    		}
    	}
    	
    	return tasks;
    }

    /**
     * Builds promotion tasks for a new element: one per available promotion definition of the
     * type, or of every non-independent type when the type id is null, plus survey and document
     * tasks for their executions and finally local promotion containers. Automatic registration
     * follows the same rules as in addNewConsumerPromotionTaskList.
     */
    private List<CommunicationTask> createConsumerPromotionTaskList(Integer consumerPromotionTypeId,
            Integer mandatoryRuleSetId, CommunicationExecution execution, CommunicationStepElement stepElement,
            Integer communicationContentTypeId, Integer communicationStepElementDefinitionId, Boolean isMandatory,
            Integer stepElementDetailEntityId) throws Exception
    {
    	List<CommunicationTask> tasks = new ArrayList<CommunicationTask>();
    	
    	// Loads the independent type list first; createLocalPromotionTask at the end reads it too.
    	// The element must have a definition.
    	findIndependentConsumerPromotionTypes(stepElement.getCommunicationStepElementDefinition()
    			.getCommunicationStepDefinitionId());
    	
    	Integer communicationStepElementId = stepElement.getCommunicationStepElementId();
    	
    	for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : 
    	        _availableActivityDefinition.entrySet())
    	{
    		CommunicationTaskDefinitionInfoIdentity activityIdentity = item.getKey();
    		
    		boolean isConsumerPromotion = activityIdentity.getEntityId().equals(stepElementDetailEntityId)
    				&& activityIdentity.getMasterEntityElementId() != null
    				&& (consumerPromotionTypeId == null
    				|| activityIdentity.getMasterEntityElementId().equals(consumerPromotionTypeId));
    		
    		if (isConsumerPromotion)
    		{
    			CommunicationTaskDefinitionInfo activityDefinition = item.getValue();
    			Integer consumerPromotionDefinitionId = activityIdentity.getEntityElementId();
    			
    			List<CommunicationTaskExecution> consumerPromotionList = execution.getTaskExecutions(
    					EntityType.ConsumerPromotion.getValue(), consumerPromotionDefinitionId, null, null, null,
    					false, _step.getCommunicationStepDefinitionId());
    			
    			boolean hasConsumerPromotionTaskRealization = hasConsumerPromotionTaskRealization(null,
    					activityDefinition.getEntityElementId(), activityDefinition.isGoalValid(), null);
    			
    			boolean isAvailable = activityDefinition.isRealizationAvailable() || hasConsumerPromotionTaskRealization;
    			
    			Pair<ConsumerPromotion, CommunicationTaskExecution> automaticPromotionRealizationInfo = null;
    			
    			Communication communication = execution.getCommunication();
    			boolean isReview = communication.isReview();
    			
    			// automatyczna realizacja promocji, jeżeli jeszcze nie istnieje
    			if (!isReview && consumerPromotionList.isEmpty() && activityDefinition.isRealizationAvailable()
    					&& !hasConsumerPromotionTaskRealization)
    			{
    				automaticPromotionRealizationInfo = createAutomaticPromotionExecutionIfNeeded(execution,
    						consumerPromotionDefinitionId, communicationContentTypeId, consumerPromotionList);
    				
    				if (!isAvailable)
    				{
    					isAvailable = automaticPromotionRealizationInfo != null;
    				}
    			}
    			
    			// Example: type id null and independent types [6] keep definitions of type 5 and
    			// drop those of type 6.
    			if (isAvailable && (activityIdentity.getMasterEntityElementId().equals(consumerPromotionTypeId)
    					|| consumerPromotionTypeId == null
    					&& !_independentConsumerPromotionTypeIdCollection.contains(activityIdentity.getMasterEntityElementId())))
    			{
    				String communicationStepElementName = activityDefinition.getName();
    				Integer iconId = activityDefinition.getIconId();
    				
    				if (mandatoryRuleSetId == null)
    				{
    					EntityData contextData = new EntityData();
    					contextData.addEntityElement(communication.getEntity(), communication);
    					
    					EntityField dateStartEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "StartDate");
    					contextData.setValue(dateStartEntityField, activityDefinition.getStartDate());
    					
    					EntityField dateEndEntityField = new EntityField(ConsumerPromotionDefinitionEntity, "EndDate");
    					contextData.setValue(dateEndEntityField, activityDefinition.getEndDate());
    					
    					isMandatory = _communicationTaskDefinitionInfoRepository.getRuleSetValue(contextData,
    							activityDefinition.getRequiredRuleSetId(), false, false);
    				}
    				
    				// Mandatory turns into required only when no earlier execution exists.
    				boolean isRequired = isMandatory;
    				
    				if (isRequired)
    				{
    					isRequired = checkRequirement(execution, communication.getCustomerPartyRoleId(),
    							activityDefinition, consumerPromotionDefinitionId);
    				}
    				
    				// Linked survey and document tasks go to the element and executions directly;
    				// the promotion task itself goes to the returned list.
    				createSurveyTaskForConsumerPromotion(activityIdentity.getMasterEntityElementId(), execution,
    						stepElement, communicationStepElementDefinitionId, isMandatory, activityDefinition,
    						consumerPromotionList, true);
    				createDocumentTaskForConsumerPromotion(activityIdentity.getMasterEntityElementId(), execution,
    						stepElement, communicationStepElementDefinitionId, isMandatory, consumerPromotionList, true);
    				
    				CommunicationTask t = new CommunicationTask(null, communicationStepElementId,
    						communicationStepElementDefinitionId, communicationContentTypeId,
    						activityIdentity.getMasterEntityElementId(), 0, isRequired, null, iconId,
    						communicationStepElementName, stepElementDetailEntityId, consumerPromotionDefinitionId,
    						activityDefinition, null, null);
    				t.setExecutionAvailable(activityDefinition.isRealizationAvailable());
    				tasks.add(t);
    				
    				// Ties an automatic registration to the new task's id, as in
    				// addNewConsumerPromotionTaskList.
    				if (automaticPromotionRealizationInfo != null)
    				{
    					Integer communicationTaskId = t.getCommunicationTaskId();
    					ConsumerPromotion consumerPromotion = automaticPromotionRealizationInfo.first;
    					CommunicationTaskExecution promotionTaskExecution = automaticPromotionRealizationInfo.second;
    					
    					consumerPromotion.setCommunicationTaskId(communicationTaskId);
    					consumerPromotion.tmpPersist();
    					promotionTaskExecution.setCommunicationTaskId(communicationTaskId);
    				}
    			}
    		}
    	}
    	
    	// Containers for local promotions are appended last.
    	createLocalPromotionTask(execution, tasks, stepElement, consumerPromotionTypeId, communicationContentTypeId,
    			communicationStepElementDefinitionId, communicationStepElementId);
    	
    	return tasks;
    }

    /**
     * Loads the execution level elements of a document or survey definition for the
     * communication's customer; rows carry ConcernEntityId, ConcernEntityElementId and Name, read
     * by the task builders. Any other entity id returns null without a query.
     */
    private DataSource createDataSourceForExecutionLevelElement(Integer elementId,
            Communication communication, int masterEntityId, CommunicationTaskDefinitionInfo info,
            Integer executionLevelId) throws Exception
	{
		Integer executionLevelElementId = info.getExecutionLevelElementId();
		Integer partyRoleId = communication.getCustomerPartyRoleId();
		Date communicationDate = communication.getDateInitiated();
		DataSource ds = null;
		
		RepositoryIdentity rsi = null;
		EntityData contextData = null;
		switch (EntityType.getType(masterEntityId))
		{
			case DocumentDefinition:
				// Documents filter by customer, document definition, level and level element.
				rsi = new RepositoryIdentity(Repository.DocumentExecutionLevelListRepository.getValue());
				contextData = new EntityData();
 				contextData.setValue(EntityType.PartyRole.getEntity(), "Id", partyRoleId);
 				contextData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId", elementId);
 				contextData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentExecutionLevelId", executionLevelId);
 				contextData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentExecutionLevelElementId",
                        executionLevelElementId);
				break;
			case SurveyDefinition:
				// Surveys also pass the initiation date and communication id.
				rsi = new RepositoryIdentity(Repository.SurveyExecutionLevelListRepository.getValue());
				contextData = new EntityData();
				contextData.setValue(EntityType.PartyRole.getEntity(), "Id", partyRoleId);
 				contextData.setValue(EntityType.SurveyDefinition.getEntity(), "Id", elementId);
 				contextData.setValue(EntityType.Communication.getEntity(), "DateInitiated", communicationDate);
 				contextData.setValue(EntityType.SurveyDefinition.getEntity(), "SurveyExecutionLevelId", executionLevelId);
 				contextData.setValue(EntityType.SurveyDefinition.getEntity(), "SurveyExecutionLevelElementId",
                        executionLevelElementId);
				contextData.setValue(EntityType.Communication.getEntity(), "CommunicationId", communication.getCommunicationId());
				break;
			default:
				break;
		}

		// The source is loaded before it is returned, so callers read getCount at once.
		if (rsi != null)
		{
			ds = new DataSource(rsi, 0, DataSourceProvider.getInstance());
			ds.setContextData(contextData);
			ds.load();
		}
		
		return ds;
	}

    /**
     * Tworzy zadania dokumentów dla każdej realizacji promocji.
     * @return
     * - czy dla ostatniej realizacji promocji utworzono jakiekolwiek zadania
     */
    private boolean createDocumentTaskForConsumerPromotion(Integer consumerPromotionTypeId,
            CommunicationExecution execution, CommunicationStepElement stepElement,
            Integer communicationStepElementDefinitionId, Boolean isMandatory,
            List<CommunicationTaskExecution> consumerPromotionList, boolean isAvailable) throws Exception
    {
    	// The result reflects only the last execution processed; an empty list gives false.
    	boolean result = false;
    	
    	// Documents are looked up with the promotion type as master.
    	Integer entityId = EntityType.ConsumerPromotionType.getValue();
    	
    	for (CommunicationTaskExecution promotion : consumerPromotionList)
    	{
    		// isMandatory must be non-null, since it is unboxed for the task list builder;
    		// isAvailable serves as its validity flag.
    		List<CommunicationTask> tasks = createCommunicationTaskList(execution, isAvailable, null, isMandatory, 1,
    				communicationStepElementDefinitionId, stepElement.getCommunicationStepElementId(), entityId,
    				consumerPromotionTypeId, promotion, null, null);
    		
    		result = !tasks.isEmpty();
    		
    		promotion.addAllTask(tasks);
    		stepElement.addAllTask(tasks);
    	}
    	
    	return result;
    }

    /**
     * Builds offer presentation tasks for a new element, each with a new offer presentation and a
     * NotStarted task execution added to the execution. Definitions fit by type, catalog and
     * independence as in addNewOfferPresentation, and need realization open with isReadOnly true,
     * or an existing execution.
     */
    private List<CommunicationTask> createOfferPresentationTaskList(Integer offerPresentationTypeId,
                                                                    CommunicationExecution communicationExecution,
                                                                    boolean isReadOnly,
                                                                    Integer mandatoryRuleSetId,
                                                                    boolean isMandatory,
                                                                    Integer communicationContentTypeId, int communicationStepElementDefinitionId,
                                                                    Integer communicationStepElementId,
                                                                    Integer offerPresentationCatalogId,
                                                                    Integer CommunicationStepDefinitionId) throws Exception
    {
        List<CommunicationTask> result = new ArrayList<>();

        // Content type 10 means catalog; the catalog id argument is then required.
        boolean isOfferPresentationCatalog = communicationContentTypeId == 10;

        for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : _availableActivityDefinition.entrySet())
        {
            CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity = item.getKey();

            if (communicationTaskDefinitionInfoIdentity.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()))
            {
                // Pre-filter by type when one is given.
                if (offerPresentationTypeId == null || offerPresentationTypeId.equals(communicationTaskDefinitionInfoIdentity.getMasterEntityElementId()))
                {
                    CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = item.getValue();

                    Integer catalogId = communicationTaskDefinitionInfo.getOfferPresentationCatalogId();

                    findIndependentOfferPresentation(CommunicationStepDefinitionId);
                    findIndependentOfferPresentationCatalogs(CommunicationStepDefinitionId);

                    Integer offerPresentationId = communicationTaskDefinitionInfo.getMasterEntityElementId();

                    boolean addTask =
                            (!isOfferPresentationCatalog && offerPresentationTypeId == null  && (catalogId == null || !_independentOfferPresentationCatalogIdCollection.contains(catalogId)) && !_independentOfferPresentationIdCollection.contains(offerPresentationId))
                                    || (isOfferPresentationCatalog && offerPresentationCatalogId.equals(catalogId) && !_independentOfferPresentationIdCollection.contains(offerPresentationId))
                                    || (!isOfferPresentationCatalog && offerPresentationTypeId != null && offerPresentationTypeId.equals(offerPresentationId) && (catalogId == null || !_independentOfferPresentationCatalogIdCollection.contains(catalogId)));

                    if (addTask)
                    {
                        boolean add = (isReadOnly && communicationTaskDefinitionInfo.isRealizationAvailable()) ||
                                communicationExecution.existsTaskExecution(EntityType.OfferPresentationDefinition.getValue(), communicationTaskDefinitionInfoIdentity.getEntityElementId());

                        if (add)
                        {
                            String stepElementName = communicationTaskDefinitionInfo.getName();
                            Integer iconId = communicationTaskDefinitionInfo.getIconId();
                            Integer offerPresentationDefinitionId = communicationTaskDefinitionInfoIdentity.getEntityElementId();

                            CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElementId, communicationStepElementDefinitionId, communicationContentTypeId,
                                    communicationTaskDefinitionInfoIdentity.getEntityElementId(), 0, isMandatory, null, iconId, stepElementName, null, null, communicationTaskDefinitionInfo, null, null);

                            OfferPresentation offerPresentation = new OfferPresentation();
                            Date createDate = new Date();
                            offerPresentation.setCreateDate(createDate);
                            offerPresentation.setOfferPresentationDefinitionId(offerPresentationDefinitionId);
                            offerPresentation.setCommunicationId(_communicationExecution.getCommunicationId());
                            offerPresentation.setCreatorPartyRoleId(ApplicationContext.getInstance().getApplicationInfo().getUserId());
                            offerPresentation.setClientPartyRoleId(_communicationExecution.getCommunicationCustomerPartyRoleId());
                            offerPresentation.setIsMandatory(isMandatory);
                            OfferPresentationResultMode offerPresentationResultMode = offerPresentation.getOfferPresentationDefinition().getOfferPresentationType().getOfferPresentationResultMode();
                            offerPresentation.setIsCompliant(offerPresentationResultMode.equals(OfferPresentationResultMode.None) ? null : false);

                            communicationTask.setLinkedObject(offerPresentation);

                            setupCustomerMessageAspectMandatory(communicationTask);

                            result.add(communicationTask);

                            // The new presentation's task execution starts NotStarted, carries the
                            // presentation's creator and communication, and is stored on the
                            // presentation and the execution.
                            CommunicationTaskExecution communicationTaskExecution = new CommunicationTaskExecution(null,
                                    communicationTask.getCommunicationTaskId(), communicationContentTypeId, communicationTask.getEntityElementId(),
                                    EntityType.OfferPresentation.getValue(), offerPresentation.getOfferPresentationId(), null,
                                    CommunicationExecutionState.NotStarted, CommunicationExecutionState.NotStarted,
                                    null, null, null, null, true, true, true, null, offerPresentation.getCreatorPartyRoleId(), null, null, null, null, null, null, false, 0, false, offerPresentation.getCommunicationId());

                            offerPresentation.setCommunicationTaskExecution(communicationTaskExecution);

                            this._communicationExecution.addTaskExecution(communicationTaskExecution);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Builds one task per sales promotion definition that reports itself available for the
     * communication's party role, and that may be realized with isReadOnly true or already has a
     * sales promotion execution.
     */
    private List<CommunicationTask> createSalesPromotionDefinitionTaskList(CommunicationExecution communicationExecution, boolean isReadOnly, Integer mandatoryRuleSetId,
                                                                           boolean isMandatory, Integer communicationContentTypeId,
                                                                           Integer communicationStepElementDefinitionId, Integer communicationStepElementId) throws Exception
    {
        List<CommunicationTask> result = new ArrayList<>();

        for (Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item : _availableActivityDefinition.entrySet())
        {
            CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity = item.getKey();

            if (communicationTaskDefinitionInfoIdentity.getEntityId().equals(CommunicationStepElementService.SalesPromotionDefinitionEntityId))
            {
                Integer salesPromotionDefinitionId = communicationTaskDefinitionInfoIdentity.getEntityElementId();

                // Each definition is loaded and given the client before availability is asked; the
                // client is the id of the communication's party role.
                SalesPromotionDefinition salesPromotionDefinition = SalesPromotionDefinition.find(salesPromotionDefinitionId);

                Integer clientPartyRoleId = _communicationExecution.getCommunication().getPartyRole().getId();

                salesPromotionDefinition.setClientPartyRoleId(clientPartyRoleId);

                if (salesPromotionDefinition.isSalesPromotionDefinitionAvailable())
                {
                    CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = item.getValue();

                    boolean add = (isReadOnly && communicationTaskDefinitionInfo.isRealizationAvailable()) || communicationExecution.existsTaskExecution(EntityType.SalesPromotion.getValue(), communicationTaskDefinitionInfoIdentity.getEntityElementId());

                    if (add)
                    {
                        String stepElementName = communicationTaskDefinitionInfo.getName();
                        Integer iconId = communicationTaskDefinitionInfo.getIconId();

                        // With a null mandatory rule id the definition's required rule decides,
                        // with a null context and the cache on; any non-null id keeps the caller's
                        // flag.
                        if (mandatoryRuleSetId == null)
                            isMandatory = this._communicationTaskDefinitionInfoRepository.getRuleSetValue(null, communicationTaskDefinitionInfo.getRequiredRuleSetId(), false, true);

                        CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElementId, communicationStepElementDefinitionId, communicationContentTypeId,
                                salesPromotionDefinitionId, 0, isMandatory, null, iconId, stepElementName, null, null, communicationTaskDefinitionInfo, null, null);

                        result.add(communicationTask);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Attaches a sales promotion execution that no task covers to the step's sales promotion
     * element, creating that element at the next sequence when absent. The task reuses the
     * execution's task id, so getSalesPromotionWithoutTask no longer returns this execution. The
     * definition info must be in the map.
     */
    private void createStepElementForSalesPromotionDefinitionWithoutTask(CommunicationStep communicationStep, CommunicationTaskExecution communicationTaskExecution) throws Exception
    {
        int sequenceForNewStepElement = communicationStep.getNextElementSequnce();

        Integer salesPromotionDefinitionId = communicationTaskExecution.getCommunicationTaskEntityElementId();

        CommunicationStepElement stepElement = communicationStep.getElementWithSalesPromotion();

        // An element created here is not available but goal-correct and allows adding.
        if (stepElement == null)
        {
            stepElement =
                    new CommunicationStepElement(
                            null,
                            null,
                            communicationStep.getCommunicationStepId(),
                            6,
                            sequenceForNewStepElement,
                            null,
                            Integer.valueOf(CommunicationStepElementService.SalesPromotionDefinitionEntityId),
                            false,
                            true,
                            false,
                            communicationTaskExecution.getEntityId(),
                            true,
                            null);
            communicationStep.addElement(sequenceForNewStepElement, stepElement);
        }

        CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = this.getCommunicationTaskDefinitionInfo(CommunicationStepElementService.SalesPromotionDefinitionEntityId, salesPromotionDefinitionId, null, null);

        CommunicationTask communicationTask = new CommunicationTask(
                communicationTaskExecution.getCommunicationTaskId(),
                stepElement.getCommunicationStepElementId(),
                -1,
                6,
                salesPromotionDefinitionId,
                0,
                false,
                null,
                communicationTaskDefinitionInfo.getIconId(),
                communicationTaskDefinitionInfo.getName(),
                null,
                null,
                communicationTaskDefinitionInfo,
                null,
                null);

        communicationTask.setState(EntityState.New);

        stepElement.addTask(communicationTask);
    }

    /**
     * Adds survey tasks for each promotion execution and returns whether the last one produced
     * any. A definition with its own survey uses the definition as survey master per execution;
     * otherwise the promotion type is the master for all.
     */
    private boolean createSurveyTaskForConsumerPromotion(Integer consumerPromotionTypeId, CommunicationExecution communicationExecution, CommunicationStepElement communicationStepElement, Integer communicationStepElementDefinitionId,
                                                         Boolean isMandatory, CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo, List<CommunicationTaskExecution> consumerPromotionTaskExecutions, boolean isReadOnly) throws Exception
    {
        boolean result = false;

        Integer entityId = null;
        Integer entityElementId = null;

        boolean hasOwnSurvey = communicationTaskDefinitionInfo != null && communicationTaskDefinitionInfo.hasOwnSurvey();

        if (hasOwnSurvey == false)
        {
            entityId = EntityType.ConsumerPromotionType.getValue();
            entityElementId = consumerPromotionTypeId;
        }

        for (CommunicationTaskExecution consumerPromotionTaskExecution : consumerPromotionTaskExecutions)
        {
            if (hasOwnSurvey)
            {
                entityId = EntityType.ConsumerPromotionDefinition.getValue();
                entityElementId = consumerPromotionTaskExecution.getCommunicationTaskEntityElementId();
            }

            // isReadOnly serves as the validity flag; no element rule is given, so each survey's
            // required rule is evaluated.
            List<CommunicationTask> surveyTaskList = this.createCommunicationTaskList(
                    communicationExecution, isReadOnly, null, isMandatory, 3, communicationStepElementDefinitionId, communicationStepElement.getCommunicationStepElementId(),
                    entityId, entityElementId, consumerPromotionTaskExecution, null, null);

            result = surveyTaskList.isEmpty() ? false : true;

            consumerPromotionTaskExecution.addAllTask(surveyTaskList);

            communicationStepElement.addAllTask(surveyTaskList);
        }

        return result;
    }

    /**
     * Generates the first tasks of a new element by kind and returns the given list extended, a
     * new list, or null when nothing was made and null came in. Bound task, document and survey
     * definitions get one task or one per level element; promotions, generic surveys, catalogs,
     * goals and offer presentations go to their builders.
     */
    private List<CommunicationTask> createTasks(Integer mandatoryRuleSetId, Integer communicationContentTypeId, Integer entityElementId, Integer communicationStepElementDefinitionId, boolean isReadOnly, boolean isMandatory, Integer entityId, Integer stepElementDetailEntityId, boolean isSurvey,
                                                boolean isConsumerPromotion, boolean isCommunicationGoal, boolean isOfferPresentation, List<CommunicationTask> communicationTaskList, CommunicationStepElement communicationStepElement,
                                                boolean isSurveyCatalog, boolean isOfferPresentationCatalog) throws Exception
    {
        if (entityElementId != null && isConsumerPromotion == false && isOfferPresentation == false && isSurveyCatalog == false && isOfferPresentationCatalog == false)
        {
            // The info must exist for a bound definition; a definition that is not goal-valid gets
            // no tasks.
            CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo = this.getCommunicationTaskDefinitionInfo(entityId, entityElementId, null, null);

            if (communicationTaskDefinitionInfo.isGoalValid())
            {
                IDataSource values = communicationTaskDefinitionInfo.getExecutionLevelElementCollection();

                // Mandatory definitions with a level list get one mandatory task per level
                // element, returned at once.
                if (values != null && isMandatory)
                {
                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    DataRowCollection dataRowCollection = values.getDataRowCollection();
                    Iterator<DataRow> rowIterator = dataRowCollection.fullIterator();
                    int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
                    int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
                    int nameColumnIndex = dataRowCollection.getColumnIndex("Name");

                    while (rowIterator.hasNext())
                    {
                        DataRow row = rowIterator.next();

                        Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
                        Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
                        String name = row.getValueAsString(nameColumnIndex);

                        CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElement.getCommunicationStepElementId(), communicationStepElementDefinitionId, communicationContentTypeId, entityElementId, 0, true,
                                null, communicationTaskDefinitionInfo.getIconId(), name, concernEntityId, concernEntityElementId, communicationTaskDefinitionInfo, null, null);

                        communicationTaskList.add(communicationTask);
                    }

                    return communicationTaskList;
                }

                else
                {
                    // Otherwise one task; only surveys are named here, other tasks stay nameless.
                    CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElement.getCommunicationStepElementId(), communicationStepElementDefinitionId, communicationContentTypeId,
                            entityElementId, 0, isMandatory, null, communicationTaskDefinitionInfo.getIconId(), isSurvey ? communicationTaskDefinitionInfo.getName() : null, null, null, communicationTaskDefinitionInfo, null, null);

                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    communicationTaskList.add(communicationTask);
                }
            }
        }
        else if (isConsumerPromotion)
        {
            List<CommunicationTask> consumerPromotionTaskList = this.createConsumerPromotionTaskList(
                    entityElementId, mandatoryRuleSetId, _communicationExecution, communicationStepElement, communicationContentTypeId, communicationStepElementDefinitionId, isMandatory, stepElementDetailEntityId);

            if (consumerPromotionTaskList.isEmpty() == false)
            {
                if (communicationTaskList == null)
                    communicationTaskList = new ArrayList<>();

                communicationTaskList.addAll(consumerPromotionTaskList);
            }
        }
        else
        {
            if (isSurvey)
            {
                Integer surveyId = entityElementId;

                int communicationStepDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getCommunicationStepDefinitionId();

                // Surveys use the generic builder with the step definition for the independence
                // checks and the element id as catalog filter for catalogs.
                List<CommunicationTask> communicationTaskListForSurvey = this.createCommunicationTaskList(
                        _communicationExecution, isReadOnly, mandatoryRuleSetId, isMandatory, communicationContentTypeId, communicationStepElementDefinitionId,
                        communicationStepElement.getCommunicationStepElementId(), null, null, null, communicationStepDefinitionId, isSurveyCatalog ? surveyId : null);

                if (communicationTaskListForSurvey.isEmpty() == false)
                {
                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    communicationTaskList.addAll(communicationTaskListForSurvey);
                }
            }
            else if (isCommunicationGoal)
            {
                // The goal element's single task uses the fixed goal entity element id, the goal
                // icon and the element's name, and cannot be executed.
                CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElement.getCommunicationStepElementId(), communicationStepElementDefinitionId, communicationContentTypeId,
                        CommunicationTaskEntityElementIdForCommunicationGoal, 0, isMandatory, null, 1315, communicationStepElement.getName(), null, null, null, null, null);

                communicationTask.setExecutionAvailable(false);

                if (communicationTaskList == null)
                    communicationTaskList = new ArrayList<>();

                communicationTaskList.add(communicationTask);
            }
            else if (isOfferPresentation)
            {
                int communicationStepDefinitionId = communicationStepElement.getCommunicationStepElementDefinition().getCommunicationStepDefinitionId();

                // For a catalog element the id is the catalog, otherwise it is the offer presentation type
                List<CommunicationTask> communicationTaskListForOfferPresentation = this.createOfferPresentationTaskList(
                        (isOfferPresentationCatalog ? null : entityElementId), _communicationExecution, isReadOnly, mandatoryRuleSetId, isMandatory, communicationContentTypeId, communicationStepElementDefinitionId,
                        communicationStepElement.getCommunicationStepElementId(), (isOfferPresentationCatalog ? entityElementId : null), communicationStepDefinitionId);

                if (communicationTaskListForOfferPresentation != null && communicationTaskListForOfferPresentation.isEmpty() == false)
                {
                    if (communicationTaskList == null)
                        communicationTaskList = new ArrayList<>();

                    communicationTaskList.addAll(communicationTaskListForOfferPresentation);
                }
            }
        }

        return communicationTaskList;
    }

    /**
     * Appends one task per level element row, named after the row and carrying the row's concern
     * entity as its detail.
     */
    private void createTasksForExecutionLevel(boolean isMandatory, Integer communicationContentTypeId, int communicationStepElementDefinitionId, Integer communicationStepElementId, List<CommunicationTask> result, Integer iconId, CommunicationTaskDefinitionInfo communicationTaskDefinitionInfo,
                                              Integer entityElementId, DataRowCollection dataRowCollection) throws Exception
    {
        Iterator<DataRow> rowIterator = dataRowCollection.fullIterator();
        int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
        int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
        int nameColumnIndex = dataRowCollection.getColumnIndex("Name");

        while (rowIterator.hasNext())
        {
            DataRow row = rowIterator.next();

            Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
            Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
            String name = row.getValueAsString(nameColumnIndex);

            CommunicationTask communicationTask = new CommunicationTask(null, communicationStepElementId, communicationStepElementDefinitionId,
                    communicationContentTypeId, entityElementId, 0, isMandatory, null, iconId, name,
                    concernEntityId, concernEntityElementId, communicationTaskDefinitionInfo, null, null);

            result.add(communicationTask);
        }
    }

    /**
     * True when any task has the same entity element id; other fields are ignored.
     */
    private boolean existsTask(List<CommunicationTask> communicationTaskList, CommunicationTask communicationTaskIn)
    {
        boolean result = false;

        Iterator<CommunicationTask> taskIterator = communicationTaskList.iterator();

        while (taskIterator.hasNext() && result == false)
        {
            CommunicationTask communicationTask = taskIterator.next();

            if (communicationTask.getEntityElementId() == communicationTaskIn.getEntityElementId())
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * First recorded definition with document content (1 or 9) for the given document definition,
     * or null.
     */
    private CommunicationStepElementDefinition findCommunicationStepElementDefinitionForDocumentType(Integer documentDefinitionId)
    {
        CommunicationStepElementDefinition result = null;

        Iterator<CommunicationStepElementDefinition> communicationStepElementDefinitionIterator = this._possibleStepElementCollection.iterator();

        while (result == null && communicationStepElementDefinitionIterator.hasNext())
        {
            CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElementDefinitionIterator.next();

            if ((communicationStepElementDefinition.getCommunicationContentTypeId() == 1 || communicationStepElementDefinition.getCommunicationContentTypeId() == 9)
                    && documentDefinitionId.equals(communicationStepElementDefinition.getEntityElementId()))
                result = communicationStepElementDefinition;
        }

        return result;
    }

    /**
     * First consumer promotion element (content type 4) holding a task whose detail is this
     * promotion definition, or null.
     */
    private CommunicationStepElement findCommunicationStepElementForConsumerPromotionDefinition(CommunicationStep step, Integer consumerPromotionDefinitionId)
    {
        CommunicationStepElement result = null;

        Iterator<CommunicationStepElement> communicationStepElementIterator = step.getCommunicationStepElementList().iterator();

        while (result == null && communicationStepElementIterator.hasNext())
        {
            CommunicationStepElement communicationStepElement = communicationStepElementIterator.next();

            if (communicationStepElement.getCommunicationContentTypeId() == 4)
            {
                Iterator<CommunicationTask> communicationTaskIterator = communicationStepElement.getCommunicationTaskList().iterator();

                while (result == null && communicationTaskIterator.hasNext())
                {
                    CommunicationTask communicationTask = communicationTaskIterator.next();

                    if (communicationTask.getDetailEntityId() != null && communicationTask.getDetailEntityId() == EntityType.ConsumerPromotionDefinition.getValue())
                    {
                        if (consumerPromotionDefinitionId.equals(communicationTask.getDetailEntityElementId()))
                            result = communicationStepElement;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Element for a local promotion type: one bound to the type wins, otherwise a general
     * promotion element without type. Example: general element G and element B bound to 5; type 5
     * gives B, type 9 gives G. With several general elements the last one visited before the scan
     * stops wins.
     */
    private CommunicationStepElement findCommunicationStepElementForConsumerPromotionType(CommunicationStep step, Integer consumerPromotionTypeId)
    {
        CommunicationStepElement result = null;
        CommunicationStepElement generalConsumerPromotionStepElement = null;

        Iterator<CommunicationStepElement> communicationStepElementIterator = step.getCommunicationStepElementList().iterator();

        while (result == null && communicationStepElementIterator.hasNext())
        {
            CommunicationStepElement communicationStepElement = communicationStepElementIterator.next();

            if (communicationStepElement.getCommunicationContentTypeId() == 4)
            {
                CommunicationStepElementDefinition communicationStepElementDefinition = communicationStepElement.getCommunicationStepElementDefinition();
                Integer entityElementId = null;

                if (communicationStepElementDefinition == null)
                    entityElementId = communicationStepElement.getEntityElementId();
                else
                    entityElementId = communicationStepElementDefinition.getEntityElementId();

                if (consumerPromotionTypeId.equals(entityElementId))
                    result = communicationStepElement;

                // The type id comes from the definition, or from the element itself when it has
                // none.
                if (entityElementId == null)
                    generalConsumerPromotionStepElement = communicationStepElement;
            }
        }

        if (result == null)
            result = generalConsumerPromotionStepElement;

        return result;
    }

    /**
     * Decides the cache flag for required-rule evaluation: with a creator, that user's info joins
     * the context and the cache is off so the result is computed for that user; otherwise true.
     */
    private boolean findEvaluateRuleSetWithCache(CommunicationTaskExecution communicationTaskExecution, List<Object> applicationContext) throws Exception
    {
        boolean evaluateRuleSetWithCache = true;

        if (communicationTaskExecution != null)
        {
            Integer creatorPartyRoleId = communicationTaskExecution.getCreatorPartyRoleId();

            if (creatorPartyRoleId != null)
            {
                AppUserInfo appUserInfo = this.getAppUserInfo(creatorPartyRoleId);

                applicationContext.add(appUserInfo);

                evaluateRuleSetWithCache = false;
            }
        }
        return evaluateRuleSetWithCache;
    }

	
	/**
	 * Each independent list is loaded once per instance, for the first step definition id passed;
	 * a null id leaves it null and later calls try again. Callers read the lists with contains, so
	 * they must be loaded first.
	 */
	private void findIndependentConsumerPromotionTypes(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentConsumerPromotionTypeIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentConsumerPromotionTypeIdCollection = _communicationStepRepository.getIndependentConsumerPromotionTypeIdCollection(communicationStepDefinitionId);
		}
	}
	
	/**
	 * Same load-once pattern for independent offer presentation types.
	 */
	private void findIndependentOfferPresentation(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentOfferPresentationIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentOfferPresentationIdCollection = _communicationStepRepository.getIndependentOfferPresentationIdCollection(communicationStepDefinitionId);
		}
	}
	
	/**
	 * Same load-once pattern for independent offer presentation catalogs.
	 */
	private void findIndependentOfferPresentationCatalogs(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentOfferPresentationCatalogIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentOfferPresentationCatalogIdCollection = _communicationStepRepository.getIndependentOfferPrsentationCatalogIdCollection(communicationStepDefinitionId);
		}
	}
	
	/**
	 * Same load-once pattern for independent survey catalogs.
	 */
	private void findIndependentSurveyCatalogs(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentSurveyCatalogIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			
			_independentSurveyCatalogIdCollection = _communicationStepRepository.getIndependentSurveyCatalogIdCollection(communicationStepDefinitionId);
		}
	}
	
	/**
	 * Same load-once pattern for independent surveys.
	 */
	private void findIndependentSurveys(Integer communicationStepDefinitionId) throws Exception
	{
		if(communicationStepDefinitionId != null && _independentSurveyIdCollection == null)
		{
			if(_communicationStepRepository == null) 
		    {
		    	_communicationStepRepository = new CommunicationStepRepository(null);
		    }
			_independentSurveyIdCollection = _communicationStepRepository.getIndependentSurveyIdCollection(communicationStepDefinitionId);
		}
	}
	
	/**
	 * Znajduje indeks elementu o określonej identyfiktoarze definicji elementu.
	 * @param entityElementId identyfiktor definicji elementu
	 * @return indeks
	 */
	private int findStepElementForDocumentIndexByEntityElementId(int entityElementId)
	{
		// First index of a document element (content type 1 or 9) whose own entity element id is
		// the given one; -1 when none.
		int result = -1;
		
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();
		int size = stepElementCollection.size();
		for(int i = 0; i < size && result == -1; i++)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(i);
			Integer stepElementEntityElementId = stepElement.getEntityElementId();
			
			if(stepElement.getCommunicationContentTypeId() == 1 || stepElement.getCommunicationContentTypeId() == 9)
			{
				if(stepElementEntityElementId != null && stepElementEntityElementId.equals(entityElementId))
				{
					result = i;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Znajduje indeks elementu odkroku realizacji o określonej identyfiktoarze definicji elementu.
	 * @param communicationStepElementDefinitionId identyfikator definicjielementu
	 * @return indeks
	 */
	private int findStepElementIndex(int communicationStepElementDefinitionId)
	{
		// First index whose element definition id matches; -1 when none.
		int result = -1;
		
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();
		int size = stepElementCollection.size();
		
		for(int i = 0; i < size && result == -1; i++)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(i);
			if(stepElement.getCommunicationStepElementDefinitionId() == communicationStepElementDefinitionId)
			{
				result = i;
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca listę identyfikatorów typów promocji (referencja lokalna).
	 * @param partyRoleId identyfikator roli konsumenta
	 * @return lista identyfikatorów typów promocji
	 * @throws Exception wyjątek
	 */
	private List<Integer> getAvailableLocalConsumerPromotionTypeCollection(Integer partyRoleId, Integer consumerPromotionTypeId) throws Exception
	{
		// The repository filters by customer and by the optional type.
		if(_promotionTypeRepository == null)
		{
			_promotionTypeRepository = new ConsumerPromotionTypeRepository();
		}
		
		List<Integer> result = _promotionTypeRepository.getAvailableLocalConsumerPromotionTypeCollection(partyRoleId, consumerPromotionTypeId);
		
		return result;
	}
	
	/**
	 * Zwraca repozytorium document derivation definition repository.
	 * @return repozytorium document derivation definition repository.
	 * @throws Exception rzucany wyjątek
	 */
	private DocumentDerivationDefinitionRepository getDocumentDerivationDefinitionRepository() throws Exception
	{
		if(_documentDerivationDefinitionRepository == null)
		{
			_documentDerivationDefinitionRepository = new DocumentDerivationDefinitionRepository(null);
		}
		
		return _documentDerivationDefinitionRepository;
	}
	
	/**
	 * Zwraca czynność realizacji dokumentu bez skojarzonej czynności CRM.
	 * @return czynność realizacji dokumentu bez skojarzonej czynności CRM
	 */
	private CommunicationTaskExecution getDocumentWithoutTask()
	{
		// First document execution outside communication workflow (flag null or false) with a task
		// id found in no step of the execution, or null.
		CommunicationTaskExecution result = null;
		Iterator<CommunicationTaskExecution> iterator = _communicationExecution.getCommunicationTaskExecutionList().iterator();
		
		while(iterator.hasNext() && result == null)
		{
			CommunicationTaskExecution execution = iterator.next();
			Integer communicationTaskId = execution.getCommunicationTaskId();
			if(execution.getEntityId() == EntityType.Document.getValue() && communicationTaskId != null && (execution.getInCommunicationWorkflow() == null || !execution.getInCommunicationWorkflow()))
			{
				Iterator<CommunicationStep> stepIterator = _communicationExecution.getCommunicationStepList().iterator();
				boolean hasTask = false;
				while(!hasTask && stepIterator.hasNext())
				{
					CommunicationStep step = stepIterator.next();
					hasTask = step.existCommunicationTask(communicationTaskId);
				}
				
				if(!hasTask)
				{
					result = execution;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Rule data entity for an entity and element, cached by the pair. Only consumer promotions are
	 * loaded; other entity ids and null element ids give null, and null loads are not cached, so
	 * they are retried.
	 */
	private EntityElement getEntityForRule(int entityId, Integer entityElementId) throws Exception
	{
		EntityElement result = null;
		if(entityElementId != null)
		{
			if(_entityRuleCache == null)
			{
				_entityRuleCache = new HashMap<Pair<Integer,Integer>, EntityElement>();
			}
			
			// android.util.Pair compares both members in equals and hashCode, so equal ids reach
			// the same entry.
			Pair<Integer, Integer> key = new Pair<Integer, Integer>(entityId, entityElementId);
			if(_entityRuleCache.containsKey(key))
			{
				result = _entityRuleCache.get(key);
			}
			else
			{
				if(entityId == EntityType.ConsumerPromotion.getValue())
				{
					result = ConsumerPromotion.find(entityElementId);
					if (result != null)
						_entityRuleCache.put(key, result);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca czynność realizacji promocji bez skojarzonej czynności CRM.
	 * @return czynność realizacji promocji bez skojarzonej czynności CRM
	 */
	private CommunicationTaskExecution getSalesPromotionWithoutTask()
	{
		// Same search as getDocumentWithoutTask for sales promotion executions, without the
		// workflow filter.
		CommunicationTaskExecution result = null;
		Iterator<CommunicationTaskExecution> iterator = _communicationExecution.getCommunicationTaskExecutionList().iterator();
		
		while(iterator.hasNext() && result == null)
		{
			CommunicationTaskExecution execution = iterator.next();
			Integer communicationTaskId = execution.getCommunicationTaskId();
			if(execution.getEntityId() == EntityType.SalesPromotion.getValue() && communicationTaskId != null)
			{
				Iterator<CommunicationStep> stepIterator = _communicationExecution.getCommunicationStepList().iterator();
				boolean hasTask = false;
				while(!hasTask && stepIterator.hasNext())
				{
					CommunicationStep step = stepIterator.next();
					hasTask = step.existCommunicationTask(communicationTaskId);
				}
				
				if(!hasTask)
				{
					result = execution;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Zwraca informacje o czynności dla prezentacji oferty.
	 * @param task czynność
	 * @return informacje o czynności
	 */
	private CommunicationTaskDefinitionInfo getTaskDefinitionInfoForOfferPresentationTask(CommunicationTask task)
	{
		// First offer presentation definition info with the task's entity element id, whatever its
		// master, or null.
		CommunicationTaskDefinitionInfo value = null;
		Iterator<Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo>> iterator = 
				_availableActivityDefinition.entrySet().iterator();
		
		while(iterator.hasNext() && value == null)
		{
			Map.Entry<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> item = 
					iterator.next();
			
			CommunicationTaskDefinitionInfoIdentity key = item.getKey();
			if(key.getEntityId().equals(EntityType.OfferPresentationDefinition.getValue()))
			{
				if(task.getEntityElementId() == key.getEntityElementId().intValue())
				{
					value = item.getValue();
				}
			}
		}
		
		return value;
	}
	
	/**
	 * Zwielokrotnie listę czynności.
	 * @param communicationContentTypeId
	 *            Identyfikator typu treści pakietu.
	 * @param entityElementId
	 *            Identyfikator muliplikowanego elementu.
	 * @param communicationStepElementDefinitionId
	 *            Identyfikator definicji elementu pakietu.
	 * @param communicationStepDefinitionId
	 *            Identyfikator definicji kroku realizacji pakietu.
	 * @param isMandatory
	 *            (true) - element obowiązkowy, (false) - element opcjonalny.
	 * @param contentType
	 *            Typ treści pakietu.
	 * @param tasks
	 *            Lista czynności, które uzupełnia o listę zdublowanych czynności,
	 *            zarejestrowanych w realizacji pakietu.
	 * @param stepElement
	 *            Element kroku.
	 * @return Lista czynności, które uzupełnia o listę zdublowanych czynności,
	 *         zarejestrowanych w realizacji pakietu.
	 */
	private List<CommunicationTask> multiplyCommunicationTask(Integer communicationContentTypeId, Integer entityElementId, Integer communicationStepElementDefinitionId,
			int communicationStepDefinitionId, boolean isMandatory, CommunicationContentType contentType, List<CommunicationTask> tasks, CommunicationStepElement stepElement) throws Exception
	{
		// Adds tasks for earlier Task executions of this definition within the step definition,
		// one per execution detail, so the element lists already executed objects. Executions
		// already covered by a task's detail entity and element only lend their name to an unnamed
		// task; others get a new task when the definition is goal-valid.
		List<CommunicationTaskExecution> executionList = _communicationExecution.getTaskExecutions(EntityType.Task.getValue(), entityElementId,
					null, null, null, null, null, false, communicationStepDefinitionId);
			
		// A null execution list returns the tasks unchanged.
		if(executionList != null)
		{
			for(CommunicationTaskExecution execution : executionList)
			{
				//czynnosc realizacji musi byc dodana do komunikacji wczesniej
				if(!execution.isAddInCurrentCommunication())
				{
					boolean isExists = false;
					for(CommunicationTask task2 : tasks)//szukamy danegotypu czynnosci realizacji na liscie
					{
						if(task2.getDetailEntityId() != null && task2.getDetailEntityId().equals(execution.getEntityId())
								&& task2.getDetailEntityElementId() != null && task2.getDetailEntityElementId().equals(execution.getEntityElementId()))
						{
							isExists = true;
							if(task2.getName() == null && execution.getName() != null)
							{
								task2.setName(execution.getName());
							}
						}
					}
					if(!isExists)
					{
						CommunicationTaskDefinitionInfo taskInfo = getCommunicationTaskDefinitionInfo(contentType.getEntityId(), entityElementId, null, null);
						
						// The info must be in the map.
						if (taskInfo.isGoalValid())
						{
							CommunicationTask task2 = new CommunicationTask(
									null,
									/* stepElementId */ stepElement.getCommunicationStepElementId(),
									/* communicationStepElementDefinitionId */ communicationStepElementDefinitionId,
									/* communicationContentTypeId */ communicationContentTypeId,
									/* detailId */ entityElementId,
									/* detailEntityElementIndex */ 0,
									/* mandatory */ isMandatory,
									null,
									/* iconId */ taskInfo.getIconId(),
									/* name */ execution.getName(),
									/* detailEntityId */ execution.getEntityId(),
									/* detailEntityElementId */ execution.getEntityElementId(), 
									taskInfo, null, null);

							tasks.add(task2);
						}
					}
				}
			}
			return tasks;
		}
		else
		{
			return tasks;
		}
	}
	
	/**
	 * Reloads the promotions with realized surveys for a survey definition, for the
	 * communication's owner and customer. Once and OnceEffective drop the definition's dates; the
	 * three OnceEffective variants pass 1 as the last argument, others null. Example:
	 * OnceEffectiveWithinPeriod passes dates and 1, while Once passes no dates and null.
	 */
	private void refreshLinkedConsumerPromotionRealizationCollection(CommunicationExecution communicationExecution, CommunicationTaskDefinitionInfo value) throws Exception
	{
		boolean effective = false;
		
		ActionMultiplicityMode multiplicity = value.getMultiplicity();
		
		boolean isOnce = multiplicity != null && (multiplicity.equals(ActionMultiplicityMode.Once) || multiplicity.equals(ActionMultiplicityMode.OnceEffective));
    	if((multiplicity != null && (multiplicity.equals(ActionMultiplicityMode.OnceEffective) || multiplicity.equals(ActionMultiplicityMode.OnceEffectiveWithinTheScheduleLine) || multiplicity.equals(ActionMultiplicityMode.OnceEffectiveWithinPeriod))))
    	{
    		effective = true;
    	}
    	
		SurveyRepository surveyRepository = (SurveyRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Survey.getValue());
		value.refreshLinkedConsumerPromotionRealizationCollection(surveyRepository.getPromotionsWithRealizedSurveys(
				value.getEntityElementId(),
				communicationExecution.getCommunication().getOwnerPartyRoleId(),
				communicationExecution.getCommunication().getCustomerPartyRoleId(),
				isOnce ? null : value.getStartDate(), 
						isOnce ? null : value.getEndDate(),
								effective ? 1 : null));
		
		// Cached promotion entities may be stale after the refresh, so rule contexts load them
		// again.
		clearEntityForRuleCache();
	}
	
	/**
	 * Finds this definition's element in the step and removes it unless it has executions.
	 */
	private void removeStepElementIfHasNoExecution(CommunicationStepElementDefinition stepElementDefinition) throws Exception
	{
		List<CommunicationStepElement> stepElementCollection = _step.getCommunicationStepElementList();
		int stepElementIndex = findStepElementIndex(stepElementDefinition.getCommunicationStepElementDefinitionId());
		if (stepElementIndex >= 0)
		{
			CommunicationStepElement stepElement = stepElementCollection.get(stepElementIndex);
			if (stepElement != null)
				removeStepElementIfHasNoExecution(stepElementCollection, stepElement, stepElementIndex);
		}
	}
	
	/**
	 * Marks tasks without execution Deleted and turns off execution for every task except survey
	 * tasks in promotion elements. With no executed task the element is Deleted and each element
	 * from its index on, itself included, moves back one sequence; otherwise it stays but is
	 * flagged goal-invalid. Example: index 2 with sequences 3, 4, 5 from there becomes 2, 3, 4.
	 */
	private void removeStepElementIfHasNoExecution(List<CommunicationStepElement> stepElementCollection, CommunicationStepElement stepElement, int stepElementIndex) throws Exception
	{
		boolean hasExecutions = false;
		
		for(CommunicationTask task : stepElement.getCommunicationTaskList())
		{
			CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
			
			// false here means promotion tasks are judged without open realization.
			boolean hasTaskExecution = hasExecution(task, taskDefinitionInfo, false);
			if(!hasTaskExecution)
			{
				task.setState(EntityState.Deleted);
			}
			hasExecutions = hasExecutions | hasTaskExecution;
			
			if(stepElement.getCommunicationContentTypeId() == 4 && 
					task.getCommunicationContentTypeId() == 3)
			{
				// ta para typów treści zachowuje dostępność realizacji
			}
			else
			{
				task.setExecutionAvailable(false);
			}
		}
		
		if(!hasExecutions)
		{
			stepElement.setState(EntityState.Deleted);
			
			for(int i = stepElementIndex; i < stepElementCollection.size(); i++)
			{
				CommunicationStepElement item = stepElementCollection.get(i);
				int currentSequence = item.getSequence();
				item.setSequence(currentSequence - 1); 
			}
		}
		else
		{
			stepElement.setGoalValid(false);
		}
	}
	
	/**
	 * Refreshes reloaded promotion tasks from the map: definition tasks get name, icon,
	 * availability and a rechecked required flag; local containers (no detail, content type 4) get
	 * the local name and fixed icon and cannot be executed.
	 */
	private void setupConsumerPromotionTasks(List<CommunicationTask> tasks) throws Exception
	{
		for(CommunicationTask task : tasks)
		{
			Integer detailEntityId = task.getDetailEntityId();
			Integer consumerPromotionDefinitionId = task.getDetailEntityElementId();
			
			// Looked up with the promotion type as master, the way the definitions are keyed.
			CommunicationTaskDefinitionInfo value = getCommunicationTaskDefinitionInfo(detailEntityId, consumerPromotionDefinitionId, 
					EntityType.ConsumerPromotionType.getValue(), task.getEntityElementId());
			if(value != null)
			{
				task.setName(value.getName());
				task.setIconId(value.getIconId());
				task.setExecutionAvailable(value.isRealizationAvailable());
				
				// Only mandatory tasks are rechecked; an earlier execution makes them optional.
				if (task.isMandatory())
				{
					Communication communication = _communicationExecution.getCommunication();
					Integer customerPartyRoleId = communication.getCustomerPartyRoleId();
					
					task.setMandatory(checkRequirement(_communicationExecution, customerPartyRoleId, value, consumerPromotionDefinitionId));
				}
			}
			else if(detailEntityId == null && task.getCommunicationContentTypeId() == 4)
			{
				Integer consumerPromotionTypeId = task.getEntityElementId();
				String localPromotionTaskName = getLocalPromotionTaskName(consumerPromotionTypeId);
				
				task.setName(localPromotionTaskName);
				task.setIconId(1312);
				task.setExecutionAvailable(false);
			}
		}
	}
	
	/**
	 * For offer presentations of content type 7, stores message counts on the definition and may
	 * make a mandatory task conditional: app parameter 265 for the presentation type with value
	 * -3413 keeps it mandatory only with unread messages, -3412 only with any message, other
	 * values change nothing. Example: counts (0, 3) make it optional with -3413 and keep it
	 * mandatory with -3412.
	 */
	private void setupCustomerMessageAspectMandatory(CommunicationTask task) throws Exception
	{
		CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
		if (taskDefinitionInfo.getOfferPresentationContentTypeId() != null && taskDefinitionInfo.getOfferPresentationContentTypeId().intValue() == 7)
		{
			// Counts are cached per definition, so several tasks of one definition share one
			// query.
			Pair<Integer, Integer> messageCount = getMessageCount(taskDefinitionInfo);
			taskDefinitionInfo.setMessageCount(messageCount);
			
			if (task.isMandatory())
			{
				AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
				IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
						Integer.valueOf(265),
						taskDefinitionInfo.getMasterEntityElementId());
				
				if (appParameterValue.hasValue())
				{
					Integer appParameterIntegerValue = appParameterValue.getValueAsInt();
					
					switch (appParameterIntegerValue)
					{
						case -3413:
							task.setMandatory(messageCount.first.intValue() > 0);
							break;
						
						case -3412:
							task.setMandatory(messageCount.second.intValue() > 0);
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Ustawia informacje czynności dla prezentacji oferty.
	 * @param tasks lista czynności
	 */
	private void setupOfferPresentationTasks(List<CommunicationTask> tasks)
	{
		// Attaches definition info, name and icon to reloaded offer presentation tasks; tasks
		// without a matching info stay as loaded.
		for(CommunicationTask task : tasks)
		{
			CommunicationTaskDefinitionInfo value = getTaskDefinitionInfoForOfferPresentationTask(task);
			if(value != null)
			{
				task.setName(value.getName());
				task.setIconId(value.getIconId());
				task.setTaskDefinitionInfo(value);
			}
		}
	}
	
	/**
	 * Ustawia informacje o czynnościach dla prezentacji.
	 * @param tasks lista czynności
	 */
	private void setupPresentationTasks(List<CommunicationTask> tasks)
	{		
		// Same for sales promotion tasks, matched without master.
		for(CommunicationTask task : tasks)
		{
			CommunicationTaskDefinitionInfo value = getCommunicationTaskDefinitionInfo(
					SalesPromotionDefinitionEntityId, task.getEntityElementId(), null, null);
			
			if(value != null)
			{
				task.setName(value.getName());
				task.setIconId(value.getIconId());
				task.setTaskDefinitionInfo(value);
			}
		}
	}
	
	/**
	 * Ustawia informacje o czynnościch dla ankiet.
	 * @param contentType typ treści
	 * @param tasks lista czynności
	 * @throws Exception rzucany wyjątek
	 */
	private void setupSurveyTasks(CommunicationContentType contentType, List<CommunicationTask> tasks) throws Exception 
	{		
		// Attaches survey definition info to reloaded survey tasks and names them: with levels,
		// after the level row matching the task's detail entity, otherwise after the survey.
		for(CommunicationTask task : tasks)
		{
			CommunicationTaskDefinitionInfo taskInfo = getCommunicationTaskDefinitionInfo(
					contentType.getEntityId(), task.getEntityElementId(), null, null);
			
			if(taskInfo != null)
			{
				task.setTaskDefinitionInfo(taskInfo);
				
				if(taskInfo.getExecutionLevelElementId() != null)
				{
					//jeżeli występuje poziom przetwarzania grupujemy czynnosci, w tym celu pobieramy
					//element tego poziomu
					
					IDataSource executionLevelElementCollection = taskInfo.getExecutionLevelElementCollection();
					
					if(executionLevelElementCollection == null)
					{
						//nie ma jeszcze listy elementow poziomu przetwarzania dodajemy ja
						
						Integer executionLevelId = taskInfo.getExecutionLevelId();
						
						DataSource dataSource = createDataSourceForExecutionLevelElement(task.getEntityElementId(), 
								_communicationExecution.getCommunication(), contentType.getEntityId(), taskInfo, executionLevelId);
						
						if(dataSource != null && dataSource.getCount() > 0)
						{
							taskInfo.setExecutionLevelElementCollection(dataSource);
							executionLevelElementCollection = dataSource;
						}
					}
					
					if(executionLevelElementCollection != null)
					{
						//jeśli jest Lista poziomu przetwarzania pobieramy nazwę dla czynnosci
						DataRowCollection dataRowCollection = executionLevelElementCollection.getDataRowCollection();
						
						boolean found = false;
						Iterator<DataRow> fullIterator = dataRowCollection.fullIterator();
						
						int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
						int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
						int nameColumnIndex = dataRowCollection.getColumnIndex("Name");
						
						// The scan stops at the first row whose concern entity and element equal
						// the task's detail.
						while(fullIterator.hasNext() && !found)
						{
							DataRow row = fullIterator.next();
							Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
							Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
							
							if(concernEntityId.equals(task.getDetailEntityId()) && concernEntityElementId.equals(task.getDetailEntityElementId()))
							{
								found = true;
							}
							else
							{
								found = false;
							}
							
							if(found)
							{
								String name = row.getValueAsString(nameColumnIndex);
								task.setName(name);
								task.setIconId(taskInfo.getIconId());
							}
						}
						
						if(!found)
						{
							//nie znaleziono klasy spełniającej kryteria
							task.setName(taskInfo.getName());
							task.setIconId(taskInfo.getIconId());
						}
					}
				}
				else
				{
					//zdefiniowane nie zdefiniowano hierarchi klas
					
					task.setName(taskInfo.getName());
					task.setIconId(taskInfo.getIconId());
				}
			}
		}
	}
	
	/**
	 * Caches the app parameter 74 answer for one task definition id at a time; another id,
	 * including a switch between null and non-null, queries again, so alternating between two ids
	 * queries on every call.
	 */
	private boolean shouldCreateCommunicationTaskToCRM(Integer taskDefinitionId) throws Exception
	{
		if(_shouldCreateCommunicationTaskToCRM == null || (taskDefinitionId == null ? _shouldCreateCommunicationTaskToCRMTaskDefinitionId != null : !taskDefinitionId.equals(_shouldCreateCommunicationTaskToCRMTaskDefinitionId)))
		{
			// The cache is set to false before the lookup. A missing parameter, or any value other
			// than -3338, leaves it false until another task definition id is asked for.
			_shouldCreateCommunicationTaskToCRM = false;
			_shouldCreateCommunicationTaskToCRMTaskDefinitionId = taskDefinitionId;
			
			Integer value = null;
			AppParameterValueManager instance = AppParameterValueManager.getInstance();
			
			IAppParameterValue appParameterValue = instance.getAppParameterValue(Integer.valueOf(74), taskDefinitionId);
			if(appParameterValue != null && appParameterValue.hasValue())
			{
				value = appParameterValue.getValueAsInt();
			}
			
			if(value != null && value.intValue() == -3338)
			{
				_shouldCreateCommunicationTaskToCRM = true;
			}
		}
		
		return _shouldCreateCommunicationTaskToCRM;
	}

}
