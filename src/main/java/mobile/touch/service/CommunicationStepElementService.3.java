package mobile.touch.service;

import android.annotation.SuppressLint;
import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.communication.CommunicationTaskDefinitionInfoRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import neon.core.rules.RulesManager;

/**
 * Suppresses the Android lint hint to use SparseArray for maps with Integer keys.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
    private final CommunicationExecution    _communicationExecution;
    private final CommunicationStep         _step;
    /**
     * Resolved once per class and shared by all instances.
     */
    private static final Entity             consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();

    private ConsumerPromotionRepository _promotionRepository;

    private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;

    private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;

    private List<Integer> _independentConsumerPromotionTypeIdCollection;

    /**
     * Konstruktor klasy
     *
     * @param communicationExecution
     * @throws Exception
     */
    public CommunicationStepElementService(CommunicationExecution communicationExecution, CommunicationStep communicationStep) throws Exception
    {
        this._communicationExecution = communicationExecution;
        this._step = communicationStep;

        // The field has no initializer, so a new repository is created for every instance.
        if (this._communicationTaskDefinitionInfoRepository == null)
        {
            this._communicationTaskDefinitionInfoRepository = new CommunicationTaskDefinitionInfoRepository();
        }
    }

    /**
     * Builds rule input from three parts: the promotion status under the ConsumerPromotion
     * "StatusId" field, the communication, and the promotion's entity element. It returns the
     * result of the definition's additional availability rule.
     */
    public boolean checkLinkAvaialbilityRule(CommunicationExecution execution, CommunicationTaskExecution promotion, CommunicationTaskDefinitionInfo TaskInfo)
            throws Exception
    {
        EntityData entityData = new EntityData();

        Integer consumerPromotionStatusId = promotion.getStatusId();
        EntityField consumerPromotionStatusIdEntityField = new EntityField(CommunicationStepElementService.consumerPromotionEntity, "StatusId");
        entityData.setValue(consumerPromotionStatusIdEntityField, consumerPromotionStatusId);

        entityData.addEntityElement(EntityType.Communication.getEntity(), execution.getCommunication());

        // The element is looked up by the promotion's entity element id, so the rule sees the
        // stored promotion and not the execution.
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
        Date startDate = null;
        Date endDate = null;
        boolean existsPromotionAlreadyRunned = false;

        // Created lazily on first use and reused for later calls on this instance.
        if (this._promotionRepository == null)
        {
            this._promotionRepository = new ConsumerPromotionRepository(null);
        }

        // With Once multiplicity both dates stay null, so the existence check is not bounded by
        // dates. Otherwise it is limited to the definition's start and end dates.
        // getMultiplicity() must not return null.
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

        // True only when no earlier execution was found, meaning the action may still be assigned.
        return existsPromotionAlreadyRunned == false;
    }

    /**
     * Czyszczenie listy elementow dostepnych dla stepu komunikacji.
     */
    public void clearAvailableActivityDefinition()
    {
        if (this._availableActivityDefinition != null)
        {
            this._availableActivityDefinition.clear();
            // Setting the map to null, and not just clearing it, marks the definitions as not
            // loaded for later use.
            this._availableActivityDefinition = null;
        }

        if (_communicationTaskDefinitionInfoRepository != null)
        {
            // Also drops the repository's cached rule set values so that rules are evaluated
            // again.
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
        List<Integer> availableLocalConsumerPromotionTypeCollection = this.getAvailableLocalConsumerPromotionTypeCollection(execution.getCommunicationCustomerPartyRoleId(), consumerPromotionTypeId);

        for (Integer localConsumerPromotionTypeId : availableLocalConsumerPromotionTypeCollection)
        {

            // Matches the requested type, or, when no type is requested (null), every type not
            // listed as independent. The independent list is only read in the null case, so it
            // must be set before a call with a null type. Items must be non-null because equals is
            // called on them.
            if (localConsumerPromotionTypeId.equals(consumerPromotionTypeId) || ((consumerPromotionTypeId == null) && !this._independentConsumerPromotionTypeIdCollection.contains(localConsumerPromotionTypeId)))
            {
                List<CommunicationTaskExecution> localConsumerPromotionList = execution.getLocalConsumerPromtionExecutions(localConsumerPromotionTypeId);

                //Dodanie nowego kontenera dla promocji lokalnych
                String localPromotionTaskName = this.getLocalPromotionTaskName(localConsumerPromotionTypeId);

                CommunicationTask task = new CommunicationTask(null, communicationStepElementId,
                        communicationStepElementDefinitionId, communicationContentTypeId,
                        localConsumerPromotionTypeId, 0, false, null,
                        1312, localPromotionTaskName, null, null, null, null, null);
                // The container task is added before its survey and document tasks are created for
                // the same type.
                taskCollection.add(task);

                this.createSurveyTaskForConsumerPromotion(localConsumerPromotionTypeId, execution, stepElement,
                        communicationStepElementDefinitionId, false, null,
                        localConsumerPromotionList, true);

                this.createDocumentTaskForConsumerPromotion(localConsumerPromotionTypeId, execution, stepElement,
                        communicationStepElementDefinitionId, false, localConsumerPromotionList, true);
            }
        }
    }

}
