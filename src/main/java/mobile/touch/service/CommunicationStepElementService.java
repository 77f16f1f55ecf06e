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

/**
 * Lint's hint to replace Integer-keyed maps with SparseArray is turned off for this class, which
 * keeps such maps, for example the AppUserInfo and rule-cache maps.
 */
@SuppressLint("UseSparseArrays")
public class CommunicationStepElementService
{
    /**
     * Final without an initializer, so every constructor must assign it and it cannot be replaced
     * later.
     */
    private final CommunicationStep _step;

    private final CommunicationExecution _communicationExecution;

    private CommunicationStepRepository _communicationStepRepository;

    private CommunicationTaskRepository _communicationTaskRepository;

    /**
     * Created once per service instance with a null argument, unlike the other repositories, which
     * are not assigned at declaration.
     */
    private final CommunicationTaskExecutionRepository _taskExecutionRepository = new CommunicationTaskExecutionRepository(null);

    private ConsumerPromotionRepository _promotionRepository;

    private ConsumerPromotionTypeRepository _promotionTypeRepository;

    private Map<Integer, AppUserInfo> _appUserInfoCollection;

    /**
     * Final and created empty, so callers must clear or refill this list rather than replace it.
     */
    private final List<CommunicationStepElementDefinition> _possibleStepElementCollection = new ArrayList<CommunicationStepElementDefinition>();

    private CommunicationGoalService _communicationGoalService;

    private DocumentDefinitionRepository _documentDefinitionRepository;

    private DocumentDerivationDefinitionRepository _documentDerivationDefinitionRepository;

    private CommunicationTaskDefinitionInfoRepository _communicationTaskDefinitionInfoRepository;

    private final SparseArray<Pair<Integer, Integer>> _messageCount = new SparseArray<Pair<Integer, Integer>>();

    private Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> _availableActivityDefinition;

    private List<Integer> _independentSurveyIdCollection;
    private List<Integer> _independentOfferPresentationIdCollection;

    private List<Integer> _independentSurveyCatalogIdCollection;
    private List<Integer> _independentOfferPresentationCatalogIdCollection;
    private List<Integer> _independentConsumerPromotionTypeIdCollection;

    /**
     * Cache reguł
     */
    private Map<Pair<Integer, Integer>, EntityElement> _entityRuleCache;

    /**
     * Boxed Boolean, so besides true and false it can be null, which is its value until something
     * assigns it.
     */
    private Boolean _shouldCreateCommunicationTaskToCRM;

    private static final String StatusIdEntityFieldMapping = "StatusId";


    private static final int ConsumerPromotionDefinitionIconId = 1312;

    private static final int CommunicationGoalIconId = 1315;

    public static final String IsReadColumnMapping = "IsRead";

    /**
     * Entity ids are resolved once, when the class is loaded, and then shared by all instances.
     */
    private static final int DocumentDefinitionEntityId = EntityType.DocumentDefinition.getValue();

    private static final int SalesPromotionDefinitionEntityId = EntityType.SalesPromotionDefinition.getValue();

    private static final int SalesPromotionEntityId = EntityType.SalesPromotion.getValue();

    private static final Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();

    private static final Entity ConsumerPromotionDefinitionEntity = EntityType.ConsumerPromotionDefinition.getEntity();

    private static final Integer CommunicationTaskEntityElementIdForCommunicationGoal = -1;

    /**
     * Translated once at class load. A later change of language does not update this text, and the
     * Polish string is the fallback passed to the dictionary.
     */
    private static final String LocalPromotionTaskName =
            Dictionary.getInstance().translate("d74caca1-dfe5-4888-ae18-88123fc4934b", "Kontrakt lokalny", ContextType.UserMessage);

}
