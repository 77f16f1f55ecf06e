package mobile.touch.domain.entity.target;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.RoundUtils;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AppUser;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.party.PartyRelationshipRepository;
import mobile.touch.repository.partyroleowner.PartyRoleOwnerRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.repository.target.TargetComponentRepository;
import mobile.touch.repository.target.TargetRepository;
import mobile.touch.repository.target.TargetTemplateRepository;
import mobile.touch.repository.task.StatusMarkerRepository;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

/**
 * Obtained through getInstance as a shared instance; the target, template, profile, component and
 * status marker repositories are created on first use by their getters and kept, while the
 * communication, document, party relationship, party role owner and survey repositories are
 * fetched from RepositoryFactory on each use.
 */
public class TargetCalculationManager
{
    /**
     * Keys under which values are put into the EntityData context handed to each DataSource in
     * loadRowsFromRepository; the string value, not the constant name, is what the loaded query
     * receives, so editing a value changes which parameter a query sees.
     */
    private static final String PARAMETER_COMMUNICATION_ID = "CommunicationId";
    private static final String PARAMETER_COMMUNICATION_ID_LIST = "CommunicationIdList";
    private static final String PARAMETER_CLIENT_ID_LIST = "ClientIdList";
    private static final String PARAMETER_PRODUCT_ID_LIST = "ProductIdList";
    private static final String PARAMETER_DOCUMENT_ID_LIST = "DocumentIdList";
    private static final String PARAMETER_SALES_PROMOTION_ID_LIST = "SalesPromotionIdList";
    private static final String PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST = "ProductCatalogEntryIdList";
    private static final String PARAMETER_SURVEY_ID_LIST = "SurveyIdList";
    private static final String PARAMETER_CONSUMER_PROMOTION_ID_LIST = "ConsumerPromotionIdList";
    private static final String PARAMETER_PRODUCT_DISTRIBUTION = "ProductDistribution";
    private static final String PARAMETER_CUSTOMER_COUNT = "CustomerCount";
    private static final String PARAMETER_TARGET_TEMPLATE_ID = "TargetTemplateId";
    private static final String PARAMETER_TARGET_ID = "TargetId";
    private static final String PARAMETER_EXCLUDE_CONTROL_RESULT = "ExcludeControlResult";
    private static final String PARAMETER_CALCULATE_AVERAGE = "CalculateAvarage";
    private static final String PARAMETER_IS_LAST_EXECUTION = "IsLastExecution";
    private static final String PARAMETER_IS_FIRST_EXECUTION = "IsFirstExecution";
    private static final String PARAMETER_CALCULATE_NUMERATOR = "CalculateNumerator";
    private static final String PARAMETER_USER_ID = "UserId";
    /**
     * The key "Id" is set on the PartyRole entity, but every caller fills it with the current
     * application user id, so creator filtering in the KPI and survey-sum queries goes by that
     * user.
     */
    private static final String PARAMETER_CREATOR_PARTY_ROLE_ID = "Id";
    private static final String PARAMETER_DATE_START = "DateStart";
    private static final String PARAMETER_DATE_END = "DateEnd";

    /**
     * Upper bound for the accomplished percentage stored on communication targets, which is the
     * plain ratio accomplished/target: 5 accomplished against a target of 0.001 gives 5000 and is
     * stored as 999.9999.
     */
    static final BigDecimal TARGET_MAX = new BigDecimal("999.9999");

    /**
     * Target types whose calculator result replaces the daily accomplished value instead of being
     * added to it in recalculateTarget; filled in the static block.
     */
    private static final List<TargetType> OVERALL_CALCULATED_TARGET_TYPES = new ArrayList<>();
    /**
     * Maps an entity type id to the target types a change of such an element can affect;
     * getTargetsForElement turns the list into the type filter, and an entity type without an
     * entry yields no targets at all.
     */
    private static final Map<Integer, List<TargetType>> TARGET_TYPES_FOR_ENTITY_TYPE = new HashMap<>();
    /**
     * Target types for which calculateTargetProfile loads a consumer promotion list with the
     * extended profile lookup after its per-type switch.
     */
    private static final List<TargetType> TARGET_TYPES_WITH_CONSUMER_PROMOTION_RESTRICTION = new ArrayList<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile TargetCalculationManager _instance;

    /**
     * Targets updated since the last flush; notifyAfterAllTargetCalculation passes them to the
     * listener and clears the list in a finally block, so a throwing listener does not leave stale
     * entries behind.
     */
    private final List<Target> _recalculatedTargets = new ArrayList<>();
    /**
     * Status marker cache keyed first by status workflow definition id, then by status id;
     * getStatusMarkers loads a whole workflow definition on first use and keeps it for the life of
     * this instance.
     */
    private final Map<Integer, Map<Integer, List<StatusMarkerDefinition>>> _statusMarkerMap = new HashMap<>();

    /**
     * Created on first use by the matching getter and then reused for every later call on this
     * instance.
     */
    private TargetRepository _targetRepository;
    private TargetTemplateRepository _targetTemplateRepository;
    private TargetProfileRepository _targetProfileRepository;
    private TargetComponentRepository _targetComponentRepository;
    private StatusMarkerRepository _statusMarkerRepository;

    /**
     * Comma-separated id lists for the target being calculated: resetDataForCalculation clears
     * them, calculateTargetProfile fills those its target type needs, and the calculate methods
     * copy them into query parameters. A client list of "-1" is treated by
     * calculateKPIValueForPartyRole and calculateQuantityOfClientsWithSpecifiedKPIValue as no
     * client restriction.
     */
    private String _documentIdList;
    private String _salesPromotionIdList;
    private String _productCatalogEntryIdList;
    private String _consumerPromotionIdList;
    private String _surveyIdList;
    private String _clientIdList;
    /**
     * Client list as it stood before the final step in calculateTargetProfile replaced
     * _clientIdList with a single client; calculateKPIValueForPartyRole queries with it. It is
     * overwritten on every profile calculation.
     */
    private String _clientIdListFull;
    private String _productIdList;
    /**
     * Distribution way of the template, loaded only for the two products-distribution target
     * types.
     */
    private Integer _productDistribution;
    private String _communicationIdList;
    /**
     * Communications counted as the denominator of PercentOfCommunicationWithSpecifiedKPIValue:
     * the profile communications inside the fact date range, optionally cut down to the first or
     * last communication per client.
     */
    private String _communicationIdListForDenominator;
    /**
     * Number of clients in the narrowed client set, assigned only in the AverageOfValueInDocuments
     * profile case and sent as the customer count parameter.
     */
    private int _clientIdListCount;
    /**
     * Owner definition from the calculation range, set only when the range is PartyRoleOwner;
     * recalculateTarget clears it first, and calculateTargetProfile and
     * narrowTotalClientAfterCalculateMethod pass it to owner-aware lookups.
     */
    private Integer _partyRoleOwnerDefinitionId;

    /**
     * True while a recalculate-for-communication or recalculate-for-user-or-client batch runs;
     * notifyAfterTargetCalculation then only buffers, and setWhileCalculation flushes when it goes
     * back to false.
     */
    private boolean _whileCalculation;
    /**
     * First is the status id, second the status workflow definition id of the communication last
     * passed to loadCommunicationStatusInfo; each status check reloads it.
     */
    private Pair<Integer, Integer> _communicationStatusInfo;
    /**
     * Only one listener is held; addOnTargetCalculation replaces it and removeOnTargetCalculation
     * clears it only for the same instance.
     */
    private OnTargetCalculation _onTargetCalculation;

    /**
     * Lazily creates the shared instance; the unsynchronised first check keeps later calls
     * lock-free, and the second check inside the lock stops two threads that both saw null from
     * creating two instances.
     */
    public static TargetCalculationManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (TargetCalculationManager.class)
            {
                if (_instance == null)
                {
                    _instance = new TargetCalculationManager();
                }
            }
        }

        return _instance;
    }

    /**
     * Does no work: repositories are created lazily by their getters and the collections are
     * initialised at their declarations.
     */
    public TargetCalculationManager()
    {

    }

    /**
     * Replaces any previously registered listener rather than adding a second one.
     */
    public void addOnTargetCalculation(OnTargetCalculation onTargetCalculation)
    {
        _onTargetCalculation = onTargetCalculation;
    }

    /**
     * For each target of the communication that belongs to a template structure level, looks up
     * the master target of the same template, client and current user for the communication's day
     * and adds it to masterTargets unless contains already finds it, so one list can be shared
     * across several communications. masterTargets is both input and output; a target whose day
     * has no master target is marked Deleted and persisted.
     */
    public void findMasterTargetForCommunication(@NonNull Communication communication, @NonNull List<Target> masterTargets) throws Exception
    {
        TargetRepository targetRepository = this.getTargetRepository();
        Integer clientPartyRoleId = communication.getCustomerPartyRoleId();
        // Master targets are looked up for the current application user, not for the
        // communication's owner.
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        Date previousCommunicationDate = communication.getPreviousCommunicationDate();

        // Both dates go through clearDate with DiffType.Days the same way, so the equality check
        // below and the two master target lookups compare values normalised alike.
        if (previousCommunicationDate != null)
        {
            Date previousCommunicationCalendar = new Date(previousCommunicationDate);
            DateCalculator.clearDate(previousCommunicationCalendar, DateCalculator.DiffType.Days);
            previousCommunicationDate = new Date(previousCommunicationCalendar.getTime());
        }

        Date communicationCalendar = new Date(communication.getCommunicationDate());

        DateCalculator.clearDate(communicationCalendar, DateCalculator.DiffType.Days);

        Date communicationDate = new Date(communicationCalendar.getTime());

        List<Target> targets = communication.loadTargets(false);

        for(Target target : targets)
        {
            if (target.getTargetTemplateStructureLevelId() != null)
            {
                // When the communication moved to another day, the master target of the previous
                // day is collected too, so both the old and the new day's master values are
                // re-split; an unchanged day needs only one lookup.
                if (previousCommunicationDate != null && !Binding.objectsEqual(communicationDate, previousCommunicationDate))
                {
                    Target previousMasterTarget = targetRepository.findMasterTarget(target.getTargetTemplateId(), clientPartyRoleId, previousCommunicationDate, userId);

                    if (previousMasterTarget != null && !masterTargets.contains(previousMasterTarget))
                        masterTargets.add(previousMasterTarget);
                }

                Target masterTarget = targetRepository.findMasterTarget(target.getTargetTemplateId(), clientPartyRoleId, communicationDate, userId);

                if (masterTarget != null)
                {
                    if (!masterTargets.contains(masterTarget))
                        masterTargets.add(masterTarget);
                }
                else
                {
                    // Without a master target for this day the per-communication target has no
                    // value to receive from a split, so it is deleted.
                    target.setState(EntityState.Deleted);
                    target.persist();
                }
            }
        }
    }

    /**
     * Returns the targets of targetIdentity filtered by type. With targetTypeId the filter is that
     * one type; with entityId the filter is the types mapped to that entity, e.g. a Survey entity
     * id gives the six survey types; with neither entityId nor entityElementId there is no filter.
     * An entityElementId without entityId, or an entity type with no mapped types, returns null
     * rather than an empty list, so callers check for null.
     */
    public List<Target> getTargetsForElement(@Nullable Integer entityId, @Nullable Integer entityElementId, @NonNull TargetIdentity targetIdentity, @Nullable Integer targetTypeId)
            throws Exception
    {
        boolean isValidType = (entityId == null && entityElementId == null);
        List<Integer> typeIds = null;

        if (targetTypeId != null)
        {
            typeIds = new ArrayList<>();
            typeIds.add(targetTypeId);
            isValidType = true;
        }
        else if (!isValidType && entityId != null)
        {
            List<TargetType> types = this.entityTypeToTargetType(entityId);
            isValidType = types != null && !types.isEmpty();

            if (isValidType)
            {
                typeIds = new ArrayList<>();

                for (TargetType type : types)
                    typeIds.add(type.getValue());
            }
        }

        List<Target> targets = null;

        if (isValidType)
            targets = this.findTargets(targetIdentity, typeIds);

        return targets;
    }

    /**
     * Gathers targets from up to four lookups that reuse one TargetIdentity: a user alone gives
     * the user's own targets plus those of each of the user's org structure entries; a client
     * gives the client's targets, and with a user also the client's targets under that user.
     * Results are concatenated in that order without removing duplicates, and the returned list is
     * never null.
     */
    @NonNull
    public List<Target> getTargetsForUserOrClient(@Nullable AppUser user, @Nullable Integer clientPartyRoleId)
            throws Exception
    {
        List<Target> result = new ArrayList<>();
        Integer userId = null;
        Collection<Integer> orgStructureEntryIds = null;

        TargetIdentity targetIdentity = new TargetIdentity();

        if (user != null)
        {
            userId = user.getId();
            orgStructureEntryIds = user.getOrgStructureEntryIds();
        }

        if (userId != null && clientPartyRoleId == null)
        {
            targetIdentity.entityId = EntityType.AppUser.getValue();
            targetIdentity.entityElementId = userId;

            List<Target> targetsForElement = this
                    .getTargetsForElement(null, null, targetIdentity, null);

            if (targetsForElement != null)
                result.addAll(targetsForElement);
        }

        if (clientPartyRoleId != null)
        {
            targetIdentity.entityId = EntityType.PartyRole.getValue();
            targetIdentity.entityElementId = clientPartyRoleId;

            List<Target> targetsForElement = this
                    .getTargetsForElement(null, null, targetIdentity, null);

            if (targetsForElement != null)
                result.addAll(targetsForElement);
        }

        // Parent fields are set only here, so the two lookups above ran with a null parent.
        if (clientPartyRoleId != null && userId != null)
        {
            targetIdentity.entityId = EntityType.PartyRole.getValue();
            targetIdentity.entityElementId = clientPartyRoleId;
            targetIdentity.parentEntityId = EntityType.AppUser.getValue();
            targetIdentity.parentEntityElementId = userId;

            List<Target> targetsForElement = this
                    .getTargetsForElement(null, null, targetIdentity, null);

            if (targetsForElement != null)
                result.addAll(targetsForElement);
        }

        if (orgStructureEntryIds != null && clientPartyRoleId == null)
        {
            targetIdentity.entityId = EntityType.OrgStructureEntry.getValue();

            for (Integer orgStructureEntryId : orgStructureEntryIds)
            {
                targetIdentity.entityElementId = orgStructureEntryId;
                // Parent fields are cleared on each pass so every org structure entry lookup runs
                // without a parent entity.
                targetIdentity.parentEntityId = null;
                targetIdentity.parentEntityElementId = null;


                List<Target> targetsForElement = this.getTargetsForElement(null, null, targetIdentity, null);

                if (targetsForElement != null)
                    result.addAll(targetsForElement);
            }
        }

        return result;
    }

    /**
     * Zeroes the accomplished value and both accomplished percentages of every target attached to
     * the communication, of any type and any parent, and sets the time percentage to one. The
     * listener receives this list directly instead of through the batch buffer, and nothing is
     * written or reported when the communication has no targets.
     */
    public void handleCommunicationRejected(@NonNull Communication communication)
            throws Exception
    {
        TargetIdentity targetIdentity = new TargetIdentity();
        targetIdentity.entityId = EntityType.Communication.getValue();
        targetIdentity.entityElementId = communication.getCommunicationId();

        List<Target> targetsList = this.findTargets(targetIdentity, null);

        if (!targetsList.isEmpty())
        {
            // The communication is marked only when at least one target was reset.
            communication.setTargetWasCalculated(true);

            for (Target target : targetsList)
            {
                target.setAccomplishedValue(BigDecimal.ZERO);
                target.setAccomplishedPercentage(BigDecimal.ZERO);
                target.setAccomplishedPercentageInTime(BigDecimal.ZERO);
                target.setTimePercentage(BigDecimal.ONE);
                target.persist();
            }

            if (_onTargetCalculation != null)
                _onTargetCalculation.afterTargetCalculation(targetsList);
        }
    }

    /**
     * Recalculates one target and persists the result. Steps run in a fixed order: reset shared
     * lists, decide whether the current user may calculate it under the template's calculation
     * range, apply execution-scope and target component checks, build the profile lists, run the
     * calculator for the target type and store the value. clientPartyRoleId, elementEntityId and
     * elementEntityElementId describe the client and element that triggered the call; a given
     * communication is updated in memory too. A null calculator result leaves the target
     * untouched.
     */
    public void recalculateTarget(@NonNull Target target, @Nullable Integer clientPartyRoleId, @Nullable Integer elementEntityId,
            @Nullable Integer elementEntityElementId, @Nullable Communication communication)
            throws Exception
    {
        // Must run first: calculateTargetProfile only sets the lists its target type uses, so
        // lists left from the previous target would otherwise reach this target's queries.
        this.resetDataForCalculation();

        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        TargetTemplateRepository targetTemplateRepository = this.getTargetTemplateRepository();
        TargetTemplate targetTemplate = target.getTargetTemplate(targetTemplateRepository);
        TargetType targetType = targetTemplate.getTargetType();
        Integer targetTemplateId = targetTemplate.getTargetTemplateId();
        BigDecimal targetValue = target.getTargetValue();

        Integer targetId = target.getTargetId();

        // Stored base and daily values; many calculators return only the change against these, and
        // the store step adds it back.
        BigDecimal targetAccomplishedValue = target.getBaseAccomplishedValue();
        BigDecimal targetDailyAccomplishedValue = target.getDailyAccomplishedValue();
        BigDecimal totalObjectCount = target.getTotalObjectCount();
        boolean isOngoingRecalculationAvailable = targetTemplate.getIsOngoingRecalculationAvailable();
        // Targets belonging to a template structure level count as auto-calculated and reach the
        // execution checks below even when the template disallows ongoing recalculation.
        boolean isAutoCalculate = target.getTargetTemplateStructureLevelId() != null;
        boolean isTargetForCommunication = target.getEntityId() == EntityType.Communication.getValue();
        Integer communicationId = isTargetForCommunication ? target.getEntityElementId() : null;
        // First gate: a target needs a target value unless its template has the KPI stereotype.
        boolean canCalculate = (targetValue != null || targetTemplate.getTargetStereotype() == TargetStereotype.KPI);
        Integer calculationRangeId = null;
        boolean excludeControlResult = false;
        Boolean isFirstExecution = null;
        Boolean isLastExecution = null;
        // Cleared so an owner definition from the previous target cannot reach this target's owner
        // lookups.
        _partyRoleOwnerDefinitionId = null;

        if (canCalculate)
        {
            // One lookup returns the template's range id, its exclude-control-result flag and its
            // owner definition id.
            TargetTemplateRepository.CalculationRange calculationRange = targetTemplateRepository.getTemplateCalculationRangeAndOwner(targetTemplateId);

            calculationRangeId = calculationRange.CalculationRangeId;

            // With no range id the target stays calculable. ExecutedAspects restricts only
            // QuantityOfClientsWithSurvey, which needs a relation between user and client. Other
            // ranges apply to communication targets or calls with a client: AssignedPartyRole
            // needs a relation, PartyRoleOwner needs the user to own the client under the range's
            // owner definition, and any further range passes. Without a communication target or
            // client, a range other than ExecutedAspects blocks the calculation.
            if (calculationRangeId != null)
            {
                excludeControlResult = calculationRange.ExcludeControlResult;

                if (calculationRangeId == TargetCalculationRange.ExecutedAspects.getValue())
                {
                    if (targetType.compareTo(TargetType.QuantityOfClientsWithSurvey) == 0)
                    {
                        PartyRelationshipRepository partyRelationshipRepository = this.getPartyRelationshipRepository();

                        canCalculate = partyRelationshipRepository.existsRelation(userId, clientPartyRoleId, communicationId);
                    }
                }
                else if (isTargetForCommunication || clientPartyRoleId != null)
                {
                    if (calculationRangeId == TargetCalculationRange.AssignedPartyRole.getValue())
                    {
                        PartyRelationshipRepository partyRelationshipRepository = this.getPartyRelationshipRepository();

                        canCalculate = partyRelationshipRepository.existsRelation(userId, clientPartyRoleId, communicationId);
                    }
                    else if (calculationRangeId == TargetCalculationRange.PartyRoleOwner.getValue())
                    {
                        _partyRoleOwnerDefinitionId = calculationRange.PartyRoleOwnerDefinitionId;

                        PartyRoleOwnerRepository partyRoleOwnerRepository = this.getPartyRoleOwnerRepository();

                        canCalculate = partyRoleOwnerRepository.isOwner(userId, clientPartyRoleId, communicationId,
                                _partyRoleOwnerDefinitionId);
                    }
                }
                else
                {
                    canCalculate = false;
                }
            }
        }

        if (canCalculate)
        {
            // Execution-scope gate for non-communication targets that are auto-calculated or allow
            // ongoing recalculation; all other non-communication targets are skipped, and
            // communication targets go straight through in the else branch.
            if (!isTargetForCommunication && (isAutoCalculate || isOngoingRecalculationAvailable))
            {
                switch (targetType)
                {
                    // The two specified-KPI-value types skip the last-execution lookup and the
                    // Fulfilling component check, so a client already counted can still be
                    // re-evaluated; the first-execution check below still applies to them.
                    case QuantityOfClientsWithSpecifiedKPIValue:
                    case PercentOfClientsWithSpecifiedKPIValue:
                        canCalculate = true;
                        break;
                    default:
                        // Unless this is the template's last execution, a client that already has
                        // a Fulfilling component on this target is not recalculated, so a client
                        // counted once stays counted; without a client the target stays
                        // calculable.
                        isLastExecution = this.isLastExecution(targetTemplateId);

                        if (clientPartyRoleId != null && !isLastExecution)
                        {
                            TargetComponentRepository targetComponentRepository = this.getTargetComponentRepository();

                            if (targetComponentRepository
                                    .hasTargetComponent(targetId, TargetComponentType.Fulfilling.getValue(),
                                            EntityType.PartyRole.getValue(), clientPartyRoleId))
                            {
                                canCalculate = false;
                                break;
                            }

                            canCalculate = true;
                        }

                        break;
                }

                if (canCalculate)
                {
                    // On the first execution a client with an Unfulfilling component is skipped;
                    // otherwise the target remains calculable.
                    isFirstExecution = this.isFirstExecution(targetTemplateId);

                    if (isFirstExecution && clientPartyRoleId != null)
                    {
                        TargetComponentRepository targetComponentRepository = this.getTargetComponentRepository();

                        if (targetComponentRepository
                                .hasTargetComponent(targetId, TargetComponentType.Unfulfilling.getValue(),
                                        EntityType.PartyRole.getValue(), clientPartyRoleId))
                        {
                            canCalculate = false;
                        }
                        else
                        {
                            canCalculate = true;
                        }
                    }
                }
            }
            else
            {
                canCalculate = isTargetForCommunication;
            }
        }

        if (canCalculate)
        {
            BigDecimal accomplishedValue = null;

            // Scope flags are looked up here when the gates above did not need them;
            // isLastExecution is only queried when this is not the first execution, and both
            // compare one scope value, so they never both hold.
            if (isFirstExecution == null)
                isFirstExecution = this.isFirstExecution(targetTemplateId);

            if (isLastExecution == null)
                isLastExecution = !isFirstExecution && this.isLastExecution(targetTemplateId);

            // Fills the ID-list fields for this target type; false means a profile check failed,
            // for example the triggering element is not in the profile, and accomplishedValue
            // stays null so nothing is stored.
            if (this.calculateTargetProfile(target, userId, elementEntityElementId, clientPartyRoleId,
                    calculationRangeId, isFirstExecution, isLastExecution))
            {
                if (targetValue != null || targetTemplate.getTargetStereotype() == TargetStereotype.KPI)
                {
                    // Snapshot of the target and scope values the calculators need; the ID lists
                    // they use stay in this manager's fields set just above.
                    TargetCalculationParameters targetCalculationParameters = new TargetCalculationParameters();
                    targetCalculationParameters.targetId = targetId;
                    targetCalculationParameters.targetTemplateId = targetTemplateId;
                    targetCalculationParameters.clientPartyRoleId = clientPartyRoleId;
                    targetCalculationParameters.targetAccomplishedValue = targetAccomplishedValue;
                    targetCalculationParameters.targetDailyAccomplishedValue = targetDailyAccomplishedValue;
                    targetCalculationParameters.totalObjectCount = totalObjectCount;
                    targetCalculationParameters.isFirstExecution = isFirstExecution;
                    targetCalculationParameters.communicationId = communicationId;
                    targetCalculationParameters.elementEntityElementId = elementEntityElementId;
                    targetCalculationParameters.targetType = targetType;
                    targetCalculationParameters.dateStart = target.getDateStart();
                    targetCalculationParameters.dateEnd = target.getDateEnd();
                    targetCalculationParameters.entityId = target.getEntityId();
                    targetCalculationParameters.factDateStart = target.getFactDateStart();
                    targetCalculationParameters.factDateEnd = target.getFactDateEnd();
                    targetCalculationParameters.isLastExecution = isLastExecution;
                    targetCalculationParameters.calculationRangeId = calculationRangeId;
                    targetCalculationParameters.excludeControlResult = excludeControlResult;

                    // Dispatch on target type; a null result from any branch means nothing is
                    // stored for this target.
                    switch (targetType) {
                        case QuantityInDocuments:
                            accomplishedValue = this.calculateQuantityInDocuments(targetCalculationParameters);
                            break;
                        case ValueInDocuments:
                            accomplishedValue = this.calculateValueInDocuments(targetCalculationParameters, communication);
                            break;
                        case QuantityOfClients:
                            accomplishedValue = this.calculateQuantityOfClients(targetCalculationParameters);
                            // Branches that clear targetDailyAccomplishedValue have their result
                            // written as the whole new daily value: the cleared value is left out
                            // of the KPI threshold sum below and is not added back in the store
                            // step.
                            targetDailyAccomplishedValue = null;
                            break;
                        case QuantityOfCommunications:
                            // Counted only for user or client targets triggered by a communication
                            // element; a communication target or another element type leaves the
                            // value null.
                            if (!isTargetForCommunication && elementEntityId != null
                                    && elementEntityId == EntityType.Communication.getValue())
                                accomplishedValue = this.calculateQuantityOfCommunications(targetCalculationParameters);
                            break;
                        case PercentOfClientsWithProductsDistribution:
                            accomplishedValue = this.calculatePercentOfClientsWithProductsDistribution(targetCalculationParameters);
                            break;
                        case PercentOfVisitedClients:
                            accomplishedValue = this.calculatePercentOfVisitedClients(targetCalculationParameters);
                            break;
                        case QuantityOfClientsWithProductsDistribution:
                            accomplishedValue = this.calculateQuantityOfClientsWithProductsDistribution(targetCalculationParameters);
                            break;
                        case QuantityOfVisitedClients:
                            accomplishedValue = this.calculateQuantityOfVisitedClients(targetCalculationParameters);
                            break;
                        case ConsumerPromotionQuantity:
                            // Zero sets the CalculateNumerator parameter to 0, the same query that
                            // calculatePercentageOfConsumerPromotion uses for its denominator.
                            accomplishedValue = this.calculatePromotionQuantity(targetCalculationParameters, 0);
                            break;
                        case QuantityOfClientsWithSurvey:
                            accomplishedValue = this.calculateQuantityOfClientsWithSurvey(targetCalculationParameters);
                            break;
                        case QuantityOfCommunicationWithSurvey:
                            accomplishedValue = this.calculateQuantityOfCommunicationWithSurvey(targetCalculationParameters, communication);
                            break;
                        case SurveyAnswerSum:
                            accomplishedValue = this.calculateSurveyAnswersSum(targetCalculationParameters);
                            targetDailyAccomplishedValue = null;
                            break;
                        case AverageValueOfAnswersInSurvey:
                            accomplishedValue = this.calculateAverageValueOfAnswersInSurvey(targetCalculationParameters);
                            targetDailyAccomplishedValue = null;
                            break;
                        case WeightedAverageOfResponsesInSurvey:
                            accomplishedValue = this.calculateWeightedAverageOfResponsesInSurvey(targetCalculationParameters);
                            targetDailyAccomplishedValue = null;
                            break;
                        case QuantityOfClientsWithIndicatedSurveyAnswer:
                            accomplishedValue = this.calculateQuantityOfClientsWithIndicatedSurveyAnswer(targetCalculationParameters);
                            break;
                        case PercentOfClientsWithIndicatedSurveyAnswer:
                            accomplishedValue = this.calculatePercentOfClientsWithIndicatedSurveyAnswer(targetCalculationParameters);
                            break;
                        case AverageNumberOfCommunicationsPerDay:
                            accomplishedValue = this.calculateAverageNumberOfCommunicationsPerDay(targetCalculationParameters);
                            targetDailyAccomplishedValue = null;
                            break;
                        case PercentOfClientsWithDocument:
                            accomplishedValue = this.calculatePercentOfClientsWithDocument(targetCalculationParameters);
                            break;
                        case SumOfKPIValueForPartyRole:
                        case AverageOfKPIValueForPartyRole:
                        case MinimumKPIValueForPartyRole:
                        case MaximumKPIValueForPartyRole:
                            accomplishedValue = this.calculateKPIValueForPartyRole(targetCalculationParameters);
                            break;
                        case QuantityOfClientsWithSpecifiedKPIValue:
                            accomplishedValue = this.calculateQuantityOfClientsWithSpecifiedKPIValue(false, targetCalculationParameters);
                            break;
                        case PercentOfClientsWithSpecifiedKPIValue:
                            accomplishedValue = this.calculatePercentOfClientsWithSpecifiedKPIValue(targetCalculationParameters);
                            break;
                        case QuantityOfClientsWithSalesPromotion:
                            accomplishedValue = this.calculateQuantityOfClientsWithSalesPromotion(targetCalculationParameters);
                            break;
                        case QuantityOfClientsWithDocument:
                            accomplishedValue = this.calculateQuantityOfClientsWithDocument(targetCalculationParameters);
                            break;
                        case AverageOfValueInDocuments:
                            accomplishedValue = this.calculateAverageValueInDocuments(targetCalculationParameters, true, communication);
                            targetDailyAccomplishedValue = null;
                            break;
                        case QuantityOfCommunicationWithSpecifiedKPIValue:
                            accomplishedValue = this.calculateQuantityOfCommunicationWithSpecifiedKPIValue(targetCalculationParameters);
                            break;
                        case PercentOfCommunicationWithSpecifiedKPIValue:
                            accomplishedValue = this.calculatePercentOfCommunicationWithSpecifiedKPIValue(targetCalculationParameters);
                            break;
                        case DocumentLinesAttributeValueSum:
                            accomplishedValue = this.calculateDocumentLinesAttributeValueSum(targetCalculationParameters);
                            break;
                        case QuantityOfPromotionBenefits:
                            accomplishedValue = this.calculateQuantityOfPromotionBenefits(targetCalculationParameters);
                            break;
                        case PercentageOfConsumerPromotionsSatysfingCondition:
                            accomplishedValue = this.calculatePercentageOfConsumerPromotion(targetCalculationParameters);
                            break;
                    }
                }
                else
                {
                    accomplishedValue = BigDecimal.ZERO;
                }
            }

            if (accomplishedValue != null)
            {
                // KPI targets update their daily threshold with the full accomplished total: the
                // raw value for communication targets, else base plus old daily plus this result,
                // e.g. 10 + 2 + 3 = 15, with a daily value cleared in the dispatch counted as
                // zero.
                boolean isTargetKindKPI = targetTemplate.getTargetStereotype() == TargetStereotype.KPI;

                if (isTargetKindKPI)
                {
                    BigDecimal accValue;

                    if (isTargetForCommunication)
                    {
                        accValue = accomplishedValue;
                    }
                    else
                    {
                        BigDecimal tav = targetAccomplishedValue == null ? BigDecimal.ZERO : targetAccomplishedValue;

                        accValue = tav.add(targetDailyAccomplishedValue == null ? BigDecimal.ZERO : targetDailyAccomplishedValue, RoundUtils.RoundMathContext);
                        accValue = accValue.add(accomplishedValue, RoundUtils.RoundMathContext);
                    }

                    target.updateDailyThreshold(accValue);
                }

                // Communication targets store the calculated value itself, rounded half-up to 4
                // places, as the accomplished value.
                if (isTargetForCommunication)
                {
                    target.setAccomplishedValue(accomplishedValue.setScale(4, RoundingMode.HALF_UP));

                    // For a positive target value, KPI targets get a zero percentage and other
                    // targets the ratio accomplished/target capped at TARGET_MAX, e.g. 3 against 4
                    // gives 0.75; a zero result skips the division.
                    if ((targetValue == null && targetTemplate.getTargetStereotype() != TargetStereotype.KPI) || (targetValue != null && targetValue.compareTo(BigDecimal.ZERO) > 0))
                    {
                        BigDecimal accomplishedPercentage;

                        if (isTargetKindKPI)
                        {
                            accomplishedPercentage = BigDecimal.ZERO;
                        }
                        else
                        {
                            if (accomplishedValue.compareTo(BigDecimal.ZERO) == 0)
                                accomplishedPercentage = BigDecimal.ZERO;
                            else
                                accomplishedPercentage = accomplishedValue.divide(targetValue, RoundUtils.RoundMathContext);

                            if (accomplishedPercentage.compareTo(TARGET_MAX) > 0)
                                accomplishedPercentage = TARGET_MAX;
                        }

                        target.setAccomplishedPercentage(accomplishedPercentage);

                        // Time percentage is one once the communication is realized or rejected,
                        // else zero; the in-time percentage repeats the accomplished percentage.
                        boolean isRealizedOrRejected = this.isCommunicationRealizedOrRejected(communicationId);
                        target.setTimePercentage(isRealizedOrRejected ? BigDecimal.ONE : BigDecimal.ZERO);
                        target.setAccomplishedPercentageInTime(accomplishedPercentage);
                    }

                    target.setPreviousTargetValue(targetValue);
                    target.persist();

                    // Keeps the communication's already loaded copy of the target in step with
                    // what was just persisted.
                    if (communication != null)
                        communication.replaceLoadedTarget(target);
                }
                else
                {
                    // Other targets accumulate: the result is added to the old daily value unless
                    // the type is overall-calculated or the daily value was cleared in the
                    // dispatch. With daily 2 and a result of 1 the new daily value is 3; the base
                    // accomplished value itself is not changed by this method.
                    if (!this.isOverallCalculatedTarget(targetType) && targetDailyAccomplishedValue != null)
                        accomplishedValue = targetDailyAccomplishedValue.add(accomplishedValue, RoundUtils.RoundMathContext);

                    target.setPreviousTargetValue(targetValue);
                    target.setDailyAccomplishedValue(accomplishedValue.setScale(4, RoundingMode.HALF_UP));
                    target.persist();

                    if (communication != null)
                        communication.setTargetWasCalculated(true);
                }

                // Outside a batch this reports the target at once; inside one it is only buffered.
                this.notifyAfterTargetCalculation(target);
            }
        }
    }

    /**
     * Forced variant: skips the status check and has no element filter, so every target of the
     * communication under the current user is recalculated.
     */
    public void recalculateTargetsForCommunication(@NonNull Integer communicationId)
            throws Exception
    {
        this.recalculateTargetsForCommunicationElement(communicationId, null, null, null, true);
    }

    /**
     * Non-forced variant: only recalculates while the communication's status markers show it in
     * progress and not realized; entityId and entityElementId restrict the run to the target types
     * that element can affect.
     */
    public void recalculateTargetsForCommunicationElement(@NonNull Integer communicationId, @Nullable Integer entityId, @Nullable Integer entityElementId,
            @Nullable Communication communication)
            throws Exception
    {
        this.recalculateTargetsForCommunicationElement(communicationId, entityId, entityElementId, communication, false);
    }

    /**
     * Runs as one batch, so the listener hears once about all recalculated targets when
     * setWhileCalculation(false) flushes the buffer. Targets are looked up as communication
     * targets whose parent is the current user.
     */
    public void recalculateTargetsForCommunicationElement(@NonNull Integer communicationId, @Nullable Integer entityId, @Nullable Integer entityElementId,
            @Nullable Communication communication, boolean forcedRecalculation)
            throws Exception
    {
        if (forcedRecalculation || this.isCommunicationStartedAndNotLocked(communicationId))
        {
            this.setWhileCalculation(true);

            TargetIdentity targetIdentity = new TargetIdentity();
            targetIdentity.entityId = EntityType.Communication.getValue();
            targetIdentity.entityElementId = communicationId;
            targetIdentity.parentEntityId = EntityType.AppUser.getValue();
            targetIdentity.parentEntityElementId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            this.recalculateTargetsForElement(entityId, entityElementId, targetIdentity, null, communication, null);

            this.setWhileCalculation(false);
        }
    }

    /**
     * Delegates with no target type filter.
     */
    public void recalculateTargetsForUserOrClient(@NonNull Integer entityId, @NonNull Integer entityElementId, @NonNull Integer userId,
            @Nullable Integer partyRoleId, @Nullable Communication communication)
            throws Exception
    {
        this.recalculateTargetsForUserOrClient(entityId, entityElementId, userId, partyRoleId, communication, null);
    }

    /**
     * Recalculates in up to three passes within one batch: the user's own targets, then, with a
     * client, the client's targets without a parent, then the client's targets under the user. The
     * same TargetIdentity is mutated between passes, which is why the parent fields are set only
     * before the last pass. partyRoleId is passed as the client to every pass, the user's own
     * targets included.
     */
    public void recalculateTargetsForUserOrClient(@NonNull Integer entityId, @NonNull Integer entityElementId, @NonNull Integer userId,
            @Nullable Integer partyRoleId, @Nullable Communication communication, @Nullable Integer targetTypeId)
            throws Exception
    {
        this.setWhileCalculation(true);

        TargetIdentity targetIdentity = new TargetIdentity();
        targetIdentity.entityId = EntityType.AppUser.getValue();
        targetIdentity.entityElementId = userId;

        this.recalculateTargetsForElement(entityId, entityElementId, targetIdentity, partyRoleId, communication, targetTypeId);

        if (partyRoleId != null)
        {
            targetIdentity.entityId = EntityType.PartyRole.getValue();
            targetIdentity.entityElementId = partyRoleId;

            this.recalculateTargetsForElement(entityId, entityElementId, targetIdentity, partyRoleId, communication, targetTypeId);

            targetIdentity.parentEntityId = EntityType.AppUser.getValue();
            targetIdentity.parentEntityElementId = userId;

            this.recalculateTargetsForElement(entityId, entityElementId, targetIdentity, partyRoleId, communication, targetTypeId);
        }

        this.setWhileCalculation(false);
    }

    /**
     * Compares by reference, so only the currently registered instance can remove itself; any
     * other argument is ignored.
     */
    public void removeOnTargetCalculation(OnTargetCalculation onTargetCalculation)
    {
        if (_onTargetCalculation != null && _onTargetCalculation == onTargetCalculation)
            _onTargetCalculation = null;
    }

    /**
     * Collects master targets for all communications first, so a master target shared by several
     * communications is split once, then splits each of them.
     */
    public void splitTargetsForCommunications(@NonNull List<Communication> communications)
            throws Exception
    {
        List<Target> masterTargets = new ArrayList<>();

        for (Communication communication : communications)
        {
            this.findMasterTargetForCommunication(communication, masterTargets);
        }

        for (Target masterTarget : masterTargets)
        {
            this.splitMasterTarget(masterTarget);
        }
    }

    /**
     * Calculate average number of communications per day
     */
    @Nullable
    private BigDecimal calculateAverageNumberOfCommunicationsPerDay(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception {

        // Reads the first column of the first row, treats null as zero and subtracts a non-zero
        // base value: an average of 4.5 with a base of 3 gives 1.5, and as an overall-calculated
        // type recalculateTarget stores 1.5 as the daily value, so base plus daily equals 4.5. No
        // rows gives null.
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_ID, targetCalculationParameters.targetId);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetAverageNumberOfCommunicationsPerDay.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);
            result = dataRow.getValueAsReal(0);

            if (result == null)
                result = BigDecimal.ZERO;

            if (targetCalculationParameters.targetAccomplishedValue != null && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext);
        }

        return result;
    }

    /**
     * Calculate average value in documents
     */
    @Nullable
    private BigDecimal calculateAverageValueInDocuments(@NonNull TargetCalculationParameters targetCalculationParameters, boolean divideByCount,
                                                        Communication communication)
            throws Exception
    {
        // Shared by ValueInDocuments and AverageOfValueInDocuments, told apart by divideByCount,
        // which also sets the CalculateAvarage flag. Without a communication the query covers the
        // target's fact dates; with one it covers the communication's initiation date up to now.
        // Only the averaging variant without a communication subtracts the base value; otherwise
        // the TargetValue is returned as queried, rounded to 4 places. Null when there are no rows
        // or the value is null.
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SALES_PROMOTION_ID_LIST, _salesPromotionIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CALCULATE_AVERAGE, divideByCount ? 1 : 0);
        
        if (communication == null)
        {
            entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_START, targetCalculationParameters.factDateStart);
            entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_END, targetCalculationParameters.factDateEnd);
        }
        else
        {
            entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_START, communication.getDateInitiated());
            entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_END, new Date());
        }

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CUSTOMER_COUNT, _clientIdListCount);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CONSUMER_PROMOTION_ID_LIST, _consumerPromotionIdList);

        // The user id is sent only for the ExecutedAspects calculation range.
        if (Binding.objectsEqual(targetCalculationParameters.calculationRangeId, TargetCalculationRange.ExecutedAspects.getValue()))
            entityData.setValue(EntityType.AppplicationUser.getEntity(), PARAMETER_USER_ID, ApplicationContext.getInstance().getApplicationInfo().getUserId());

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetValueInDocuments.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);

            result = dataRow.getValueAsReal("TargetValue");

            if (result != null)
            {
                if (divideByCount)
                {
                    if (targetCalculationParameters.targetAccomplishedValue != null && communication == null)
                        result = result.subtract(targetCalculationParameters.targetAccomplishedValue);
                }

                result = result.setScale(4, RoundingMode.HALF_UP);
            }
        }

        return result;
    }

    /**
     * Reads the first column of the first row, null counted as zero, subtracts a non-zero base
     * value and rounds to 4 places: an average of 3.25 with a base of 3 gives 0.2500. Null only
     * when no rows come back.
     */
    @Nullable
    private BigDecimal calculateAverageValueOfAnswersInSurvey(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;
        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SURVEY_ID_LIST, _surveyIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_ID, targetCalculationParameters.targetId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_ID_LIST, _productIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_LAST_EXECUTION, targetCalculationParameters.isLastExecution);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_FIRST_EXECUTION, targetCalculationParameters.isFirstExecution);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetAverageValueOfAnswersInSurvey.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);

            result = dataRow.getValueAsReal(0);

            if (result == null)
                result = BigDecimal.valueOf(0);

            if (targetCalculationParameters.targetAccomplishedValue != null && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);

            result = result.setScale(4, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * Shared by the quantity and percent indicated-survey-answer targets: the boolean TargetValue
     * of the first row says whether this client fulfils the target, and
     * evaluateDailyAccomplishedValue turns that into a change of the fulfilled-client count or
     * percentage. No rows gives null.
     */
    @Nullable
    private BigDecimal calculateClientsWithIndicatedSurveyAnswer(boolean isPercent, @NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;
        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SURVEY_ID_LIST, _surveyIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_ID, targetCalculationParameters.targetId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_ID_LIST, _productIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetClientsWithIndicatedSurveyAnswer.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);
            boolean isFulfilled = dataRow.getValueAsBoolean("TargetValue");

            result = this.evaluateDailyAccomplishedValue(isFulfilled, isPercent, targetCalculationParameters);
        }

        return result;
    }

    /**
     * Same pattern for product distribution: the DistributionFull flag of the first row goes to
     * evaluateDailyAccomplishedValue, with isPercent choosing count or percentage.
     */
    @Nullable
    private BigDecimal calculateClientsWithProductsDistribution(boolean isPercent, @NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;
        EntityData entityData = new EntityData();
        
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_ID_LIST, _productIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_DISTRIBUTION, _productDistribution);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetClientsWithProductsDistribution.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);
            boolean isDistibutionFulfill = dataRow.getValueAsBoolean("DistributionFull");

            result = this.evaluateDailyAccomplishedValue(isDistibutionFulfill, isPercent, targetCalculationParameters);
        }

        return result;
    }

    /**
     * Runs the specified-KPI-value communication query and returns the Fulfilled column of its
     * first row as a number, or null without rows. A missing communication id is sent as -1, and
     * the first and last execution flags are set only when true. The two callers turn this count
     * into 0 or 1 for communication targets, or into a change against the base value.
     */
    @Nullable
    private BigDecimal calculateCommunicationWithSpecifiedKPIValue(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId == null ? -1 : targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);

        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_START, targetCalculationParameters.factDateStart);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_END, targetCalculationParameters.factDateEnd);

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);

        if (targetCalculationParameters.isLastExecution)
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_LAST_EXECUTION, true);

        if(targetCalculationParameters.isFirstExecution)
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_FIRST_EXECUTION, true);

        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        entityData.setValue(EntityType.PartyRole.getEntity(), PARAMETER_CREATOR_PARTY_ROLE_ID, userId);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetCommunicationWithSpecifiedKPIValue.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);
            int column = rows.getColumnIndex("Fulfilled");

            result = dataRow.getValueAsReal(column);
        }

        return result;
    }

    /**
     * Never null: the first column of the first row rounded to 4 places, or zero when there are no
     * rows or the value is null. recalculateTarget adds it to the daily value, since this type is
     * not overall-calculated.
     */
    private BigDecimal calculateDocumentLinesAttributeValueSum(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SALES_PROMOTION_ID_LIST, _salesPromotionIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetDocumentLinesAttributeValueSum.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);
            result = dataRow.getValueAsReal(0);

            result = result != null ? result.setScale(4, RoundingMode.HALF_UP) : BigDecimal.valueOf(0);
        }
        else
        {
            result = BigDecimal.valueOf(0);
        }

        return result;
    }

    /**
     * Aggregates a KPI value over clients for the four KPI-for-party-role types and returns the
     * change that brings base plus daily to the queried sum, average, minimum or maximum. The
     * minimum and maximum only move under the conditions below; communication targets get the
     * queried value unchanged for those two.
     */
    @Nullable
    private BigDecimal calculateKPIValueForPartyRole(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        // Starts from the client list saved before the single-client step of
        // calculateTargetProfile.
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdListFull);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, -1);

        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_START, targetCalculationParameters.factDateStart);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_END, targetCalculationParameters.factDateEnd);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_LAST_EXECUTION, (targetCalculationParameters.isLastExecution));
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_FIRST_EXECUTION, (targetCalculationParameters.isFirstExecution));
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);

        // User targets filter by the current user as creator; client targets replace the client
        // list with their own client.
        if (targetCalculationParameters.entityId == EntityType.AppUser.getValue())
            entityData.setValue(EntityType.PartyRole.getEntity(), PARAMETER_CREATOR_PARTY_ROLE_ID, userId);

        if (targetCalculationParameters.entityId == EntityType.PartyRole.getValue())
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, targetCalculationParameters.clientPartyRoleId.toString());

        // A client list of "-1" skips the membership check; otherwise the client id, compared as
        // text, must be in the list, or the method returns null without querying.
        List<String> partyRoleList = Arrays.asList(_clientIdList.split(","));

        if (!_clientIdList.equals("-1") && !partyRoleList.contains(String.valueOf(targetCalculationParameters.clientPartyRoleId)))
        {
            return null;
        }
        else
        {
            DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetSumAvgOfKPIValueForPartyRole.getValue(), entityData);

            BigDecimal targetDailyAccomplishedValue = targetCalculationParameters.targetDailyAccomplishedValue == null ? BigDecimal.ZERO :
                targetCalculationParameters.targetDailyAccomplishedValue;
            BigDecimal targetAccomplishedValue = targetCalculationParameters.targetAccomplishedValue == null ? BigDecimal.ZERO : targetCalculationParameters.targetAccomplishedValue;
            // Base plus daily is the total already stored, e.g. base 4 and daily 3 give 7.
            BigDecimal totalAccomplished = targetDailyAccomplishedValue.add(targetAccomplishedValue);

            // Communication targets are recognised by a non-null communication id and get no
            // subtraction for the minimum and maximum.
            Boolean isForCommunication = (targetCalculationParameters.communicationId == null ? false : true);

            if (!rows.isEmpty())
            {
                DataRow dataRow = rows.get(0);

                switch (targetCalculationParameters.targetType){
                    case SumOfKPIValueForPartyRole:
                        result = dataRow.getValueAsReal("TargetSum");

                        if (result != null)
                            result = result.subtract(totalAccomplished);

                        break;
                    case AverageOfKPIValueForPartyRole:
                        result = dataRow.getValueAsReal("TargetAvg");

                        if (result != null)
                            result = result.subtract(totalAccomplished);

                        break;
                    // While the base value's integer part is zero, the minimum is taken as found
                    // unless isPerfectStoreValuePresent reports a value for the clients in the
                    // target dates, which makes the change zero. Later the minimum only moves when
                    // it drops below the stored total, or on the last execution: total 7 and
                    // minimum 5 give -2, so base 4 plus new daily 1 equals 5.
                    case MinimumKPIValueForPartyRole:
                        result = dataRow.getValueAsReal("TargetMin");

                        // intValue truncates, so a base value below one also takes this branch.
                        if (targetAccomplishedValue.intValue() == 0)
                        {
                            boolean hasPSValue = this.getTargetRepository().isPerfectStoreValuePresent(
                                    _clientIdList, targetCalculationParameters.dateStart, targetCalculationParameters.dateEnd,
                                    targetCalculationParameters.targetTemplateId);

                            if (!hasPSValue && result != null)
                            {
                                if (!isForCommunication)
                                    result = result.subtract(totalAccomplished);
                            }
                            else
                            {
                                result = BigDecimal.ZERO;
                            }
                        }
                        else
                        {
                            if (result != null && (result.compareTo(totalAccomplished) < 0 || targetCalculationParameters.isLastExecution))
                            {
                                if (!isForCommunication)
                                    result = result.subtract(totalAccomplished);
                            }
                            else
                            {
                                result = BigDecimal.ZERO;
                            }
                        }

                        break;


                    // The maximum mirrors the minimum: it changes only when above the stored total
                    // or on the last execution, and otherwise the change is zero.
                    case MaximumKPIValueForPartyRole:

                        result = dataRow.getValueAsReal("TargetMax");

                        if (result != null && (result.compareTo(totalAccomplished) > 0 || targetCalculationParameters.isLastExecution))
                        {
                            if (!isForCommunication)
                                result = result.subtract(totalAccomplished);
                        }
                        else
                        {
                            result = BigDecimal.ZERO;
                        }

                        break;
                }
            }
        }

        return result;
    }

    /**
     * Needs a non-zero total object count as the denominator, otherwise null; the HasDocument flag
     * of the first row goes to evaluateDailyAccomplishedValue as a percentage.
     */
    @Nullable
    private BigDecimal calculatePercentOfClientsWithDocument(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (targetCalculationParameters.totalObjectCount != null
                && targetCalculationParameters.totalObjectCount.compareTo(BigDecimal.ZERO) != 0)
        {
            EntityData entityData = new EntityData();

            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CONSUMER_PROMOTION_ID_LIST, _consumerPromotionIdList);

            DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetPercentOfClientsWithDocument.getValue(), entityData);

            if (!rows.isEmpty())
            {
                int column = 0;
                DataRow dataRow = rows.get(column);
                boolean hasDocument = dataRow.getValueAsBoolean("HasDocument");

                result = this.evaluateDailyAccomplishedValue(hasDocument, true, targetCalculationParameters);
            }
        }

        return result;
    }

    /**
     * Null unless totalObjectCount is non-zero, since evaluateDailyAccomplishedValue divides by it
     * for percentages.
     */
    @Nullable
    private BigDecimal calculatePercentOfClientsWithIndicatedSurveyAnswer(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (targetCalculationParameters.totalObjectCount != null
                && targetCalculationParameters.totalObjectCount.compareTo(BigDecimal.ZERO) != 0)
        {
            result = this.calculateClientsWithIndicatedSurveyAnswer(true, targetCalculationParameters);
        }

        return result;
    }

    /**
     * Same guard for the distribution percentage before delegating with isPercent true.
     */
    @Nullable
    private BigDecimal calculatePercentOfClientsWithProductsDistribution(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (targetCalculationParameters.totalObjectCount != null
                && targetCalculationParameters.totalObjectCount.compareTo(BigDecimal.ZERO) != 0)
        {
            result = this.calculateClientsWithProductsDistribution(true, targetCalculationParameters);
        }

        return result;
    }

    /**
     * Same guard; the percent variant shares calculateQuantityOfClientsWithSpecifiedKPIValue with
     * isPercent true.
     */
    @Nullable
    private BigDecimal calculatePercentOfClientsWithSpecifiedKPIValue(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (targetCalculationParameters.totalObjectCount != null
                && targetCalculationParameters.totalObjectCount.compareTo(BigDecimal.ZERO) != 0)
        {
            result = this.calculateQuantityOfClientsWithSpecifiedKPIValue(true, targetCalculationParameters);
        }

        return result;
    }

    /**
     * For a communication target the count becomes 1 when positive, else 0. Otherwise a non-zero
     * count is divided by the number of ids in _communicationIdListForDenominator and multiplied
     * by 100 at 4 places, so 3 of 12 communications gives 25.0000; an empty denominator gives
     * zero. A non-zero base value is then subtracted to give the change.
     */
    @Nullable
    private BigDecimal calculatePercentOfCommunicationWithSpecifiedKPIValue(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = this.calculateCommunicationWithSpecifiedKPIValue(targetCalculationParameters);

        if (result != null)
        {
            if (targetCalculationParameters.communicationId != null)
            {
                if (result.signum() > 0)
                    result = BigDecimal.ONE;
                else
                    result = BigDecimal.ZERO;
            }
            else
            {
                if (result.signum() != 0)
                {
                    BigDecimal totalObjects = getElementsCount(_communicationIdListForDenominator);

                    if (totalObjects.signum() != 0)
                        result = result.divide(totalObjects, MathContext.DECIMAL128).multiply(DocumentMath.Hundred, MathContext.DECIMAL128).setScale(4, RoundUtils.Round);
                    else
                        result = BigDecimal.ZERO;
                }

                if (targetCalculationParameters.targetAccomplishedValue != null && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                    result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);
            }
        }

        return result;
    }

    /**
     * Same guard for the visited-clients percentage.
     */
    @Nullable
    private BigDecimal calculatePercentOfVisitedClients(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (targetCalculationParameters.totalObjectCount != null
                && targetCalculationParameters.totalObjectCount.compareTo(BigDecimal.ZERO) != 0)
        {
            result = this.calculateVisitedClients(true, targetCalculationParameters);
        }

        return result;
    }

    /**
     * The numerator query runs first, and a zero numerator yields zero without the denominator
     * query. Otherwise numerator/denominator keeps the numerator's 4 decimal places with half-up
     * rounding and is multiplied by 100: 3 of 8 gives 0.3750 and then 37.5000. A null from either
     * query leaves the result null; a non-zero base value is subtracted at the end.
     */
    @Nullable
    private BigDecimal calculatePercentageOfConsumerPromotion(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        BigDecimal nominator = this.calculatePromotionQuantity(targetCalculationParameters, 1);

        if (nominator != null)
        {
            if (nominator.signum() == 0)
            {
                result = BigDecimal.ZERO;
            }
            else
            {
                BigDecimal denominator = this.calculatePromotionQuantity(targetCalculationParameters, 0);

                if (denominator != null)
                {
                    if (denominator.signum() == 0)
                        result = BigDecimal.ZERO;
                    else
                        result = nominator.divide(denominator, 4).multiply(DocumentMath.Hundred, MathContext.DECIMAL128).setScale(4, RoundingMode.HALF_UP);
                }
            }
        }

        if (result != null)
        {
            if (targetCalculationParameters.targetAccomplishedValue != null && targetCalculationParameters.targetAccomplishedValue.signum() != 0)
                result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * Runs the consumer promotion query with calculateNumerator as the CalculateNumerator
     * parameter and returns the first usable TargetValue at 4 places, or null when no row has one.
     */
    @Nullable
    private BigDecimal calculatePromotionQuantity(@NonNull TargetCalculationParameters targetCalculationParameters, int calculateNumerator)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CONSUMER_PROMOTION_ID_LIST, _consumerPromotionIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_ID, targetCalculationParameters.targetId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CALCULATE_NUMERATOR, calculateNumerator);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetConsumerPromotionQuantity.getValue(), entityData);

        if (!rows.isEmpty())
        {
            Iterator<DataRow> rowIterator = rows.iterator();
            int targetValueColumnIndex = rows.getColumnIndex("TargetValue");

            //Select first value that is neither null nor -1
            while (result == null && rowIterator.hasNext())
            {
                DataRow row = rowIterator.next();

                Integer rowValue = row.getValueAsInt(targetValueColumnIndex);

                if (rowValue != null && rowValue != -1)
                    result = new BigDecimal(rowValue).setScale(4, RoundingMode.HALF_UP);
            }
        }

        return result;
    }

    /**
     * Returns the TargetValue of the first row at 4 places without subtracting anything;
     * recalculateTarget adds it to the daily value. Null without rows or with a null value.
     */
    @Nullable
    private BigDecimal calculateQuantityInDocuments(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SALES_PROMOTION_ID_LIST, _salesPromotionIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CONSUMER_PROMOTION_ID_LIST, _consumerPromotionIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityInDocuments.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);
            result = dataRow.getValueAsReal("TargetValue");

            if (result != null)
                result = result.setScale(4, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * Counts clients in the narrowed client list: the first column of the first row, null counted
     * as zero, minus a non-zero base value. With 12 clients and a base of 9 the result is 3.0000,
     * stored as the new daily value because the type is overall-calculated.
     */
    @Nullable
    private BigDecimal calculateQuantityOfClients(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfClients.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);

            int value = 0;
            Integer intValue = dataRow.getValueAsInt(0);

            if (intValue != null)
                value = intValue;

            result = BigDecimal.valueOf(value);

            if (targetCalculationParameters.targetAccomplishedValue != null && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * The first column of the first row is the client's fulfilment flag, evaluated as a count.
     */
    @Nullable
    private BigDecimal calculateQuantityOfClientsWithDocument(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;
        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CONSUMER_PROMOTION_ID_LIST, _consumerPromotionIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfClientsWithDocument.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);
            boolean isFulfilled = dataRow.getValueAsBoolean(column);

            result = this.evaluateDailyAccomplishedValue(isFulfilled, false, targetCalculationParameters);
        }

        return result;
    }

    @Nullable
    private BigDecimal calculateQuantityOfClientsWithIndicatedSurveyAnswer(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        return this.calculateClientsWithIndicatedSurveyAnswer(false, targetCalculationParameters);
    }

    @Nullable
    private BigDecimal calculateQuantityOfClientsWithProductsDistribution(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        return this.calculateClientsWithProductsDistribution(false, targetCalculationParameters);
    }

    /**
     * Fulfilment flag from the first column of the first row for the client-with-sales-promotion
     * count.
     */
    @Nullable
    private BigDecimal calculateQuantityOfClientsWithSalesPromotion(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;
        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SALES_PROMOTION_ID_LIST, _salesPromotionIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfClientsWithSalesPromotion.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);
            boolean isFulfilled = dataRow.getValueAsBoolean(column);

            result = this.evaluateDailyAccomplishedValue(isFulfilled, false, targetCalculationParameters);
        }

        return result;
    }

    /**
     * Shared by the quantity and percent specified-KPI-value targets. A client list other than
     * "-1" that does not contain this client gives null before any query. The Fulfilled column is
     * first read as an integer so that a null value leaves the result null instead of being read
     * as a flag; otherwise the flag goes to evaluateDailyAccomplishedValue.
     */
    @Nullable
    private BigDecimal calculateQuantityOfClientsWithSpecifiedKPIValue(boolean isPercent,
            @NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (!_clientIdList.equals("-1"))
        {
            List<String> partyRoleList = Arrays.asList(_clientIdList.split(","));

            if (!partyRoleList.contains(String.valueOf(targetCalculationParameters.clientPartyRoleId)))
                return result;
        }

        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, -1);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_START, targetCalculationParameters.factDateStart);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_END, targetCalculationParameters.factDateEnd);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);

        if (targetCalculationParameters.entityId == EntityType.AppUser.getValue())
            entityData.setValue(EntityType.PartyRole.getEntity(), PARAMETER_CREATOR_PARTY_ROLE_ID, userId);

        if (targetCalculationParameters.entityId == EntityType.PartyRole.getValue())
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, targetCalculationParameters.clientPartyRoleId.toString());

        if (targetCalculationParameters.isLastExecution)
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_LAST_EXECUTION, true);

        if(targetCalculationParameters.isFirstExecution)
            entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_FIRST_EXECUTION, true);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfClientsWithSpecifiedKPIValue.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);

            if (dataRow.getValueAsInt("Fulfilled") != null)
            {
                boolean isFulfilled = dataRow.getValueAsBoolean("Fulfilled");
                result = this.evaluateDailyAccomplishedValue(isFulfilled, isPercent, targetCalculationParameters);
            }
        }

        return result;
    }

    /**
     * Fulfilment flag from the first column of the first row for the client-with-survey count.
     */
    @Nullable
    private BigDecimal calculateQuantityOfClientsWithSurvey(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SURVEY_ID_LIST, _surveyIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfClientsWithSurvey.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);
            boolean isFulfilled = dataRow.getValueAsBoolean(column);

            result = this.evaluateDailyAccomplishedValue(isFulfilled, false, targetCalculationParameters);
        }

        return result;
    }

    /**
     * A communication target gets 1 for a positive count and 0 otherwise; other targets get the
     * count minus a non-zero base value.
     */
    @Nullable
    private BigDecimal calculateQuantityOfCommunicationWithSpecifiedKPIValue(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = this.calculateCommunicationWithSpecifiedKPIValue(targetCalculationParameters);

        if (result != null)
        {
            if (targetCalculationParameters.communicationId != null)
            {
                if (result.signum() > 0)
                    result = BigDecimal.ONE;
                else
                    result = BigDecimal.ZERO;
            }
            else
            {
                if (!(targetCalculationParameters.targetAccomplishedValue == null) && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                    result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);
            }
        }

        return result;
    }

    /**
     * Runs only for a given communication that is in the communication list, or when that list
     * contains "-1"; the query is then limited to this single communication. Returns the first
     * column of the first row as a whole number, null counted as zero, with no base subtraction.
     */
    @Nullable
    private BigDecimal calculateQuantityOfCommunicationWithSurvey(@NonNull TargetCalculationParameters targetCalculationParameters,
                                                                  Communication communication) throws Exception {

        BigDecimal result = null;

        if (communication != null)
        {
            List<String> communicationList = Arrays.asList(_communicationIdList.split(","));

            if (communicationList.contains(String.valueOf(communication.getCommunicationId())) ||
                    _communicationIdList.contains("-1"))
            {
                EntityData entityData = new EntityData();

                entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SURVEY_ID_LIST, _surveyIdList);
                entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
                entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, String.valueOf(communication.getCommunicationId()));
                entityData.setValue(
                        EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);

                DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfCommunicationWithSurvey.getValue(), entityData);

                if (!rows.isEmpty())
                {
                    DataRow dataRow = rows.get(0);

                    int value = 0;
                    Integer intValue = dataRow.getValueAsInt(0);

                    if (intValue != null)
                        value = intValue;

                    result = BigDecimal.valueOf(value);
                }
            }
        }

        return result;
    }

    /**
     * Needs no query: returns 1 when the triggering communication is in the communication list and
     * the client in the client list, else null; recalculateTarget adds the 1 to the daily value.
     */
    @Nullable
    private BigDecimal calculateQuantityOfCommunications(@NonNull TargetCalculationParameters targetCalculationParameters)
    {
        BigDecimal result = null;

        if (_communicationIdList != null && !_communicationIdList.isEmpty() && _clientIdList != null && !_clientIdList.isEmpty())
        {
            List<String> communicationList = Arrays.asList(_communicationIdList.split(","));
            List<String> partyRoleList = Arrays.asList(_clientIdList.split(","));

            if (communicationList.contains(String.valueOf(targetCalculationParameters.elementEntityElementId)) &&
                partyRoleList.contains(String.valueOf(targetCalculationParameters.clientPartyRoleId)))
            {
                result = BigDecimal.ONE;
            }
        }

        return result;
    }

    /**
     * First column of the first row as a whole number, null counted as zero; null only when no
     * rows come back.
     */
    @Nullable
    private BigDecimal calculateQuantityOfPromotionBenefits(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_DOCUMENT_ID_LIST, _documentIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SALES_PROMOTION_ID_LIST, _salesPromotionIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetQuantityOfPromotionBenefits.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);

            int value = 0;
            Integer intValue = dataRow.getValueAsInt(0);

            if (intValue != null)
                value = intValue;

            result = BigDecimal.valueOf(value);
        }
        else
            result = null;

        return result;
    }

    /**
     * Delegates with isPercent false.
     */
    @Nullable
    private BigDecimal calculateQuantityOfVisitedClients(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        return this.calculateVisitedClients(false, targetCalculationParameters);
    }

    /**
     * Sums survey answers over the profile's surveys, communications, products and catalog entries
     * in the fact date range, filtered by the current user as creator for user targets. For
     * non-communication targets a non-null base value is subtracted, and the result is rounded to
     * 4 places; null without rows or with a null value.
     */
    @Nullable
    private BigDecimal calculateSurveyAnswersSum(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        EntityData entityData = new EntityData();
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SURVEY_ID_LIST, _surveyIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_ID, targetCalculationParameters.targetId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_LAST_EXECUTION, targetCalculationParameters.isLastExecution);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_FIRST_EXECUTION, targetCalculationParameters.isFirstExecution);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_START, targetCalculationParameters.factDateStart);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_DATE_END, targetCalculationParameters.factDateEnd);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_ID_LIST, _productIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);

        if (targetCalculationParameters.entityId == EntityType.AppUser.getValue())
        {
            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            entityData.setValue(EntityType.PartyRole.getEntity(), PARAMETER_CREATOR_PARTY_ROLE_ID, userId);
        }

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetSurveyAnswerSum.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);
            result = dataRow.getValueAsReal(column);

            if (targetCalculationParameters.entityId != EntityType.Communication.getValue() && result != null
                    && targetCalculationParameters.targetAccomplishedValue != null)
                result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);

            if (result != null)
                result = result.setScale(4, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * Fills the ID-list fields for the target's type from the target profile of the template's
     * group set and reports whether calculation can go on. After the per-type switch it adds the
     * consumer promotion restriction, saves the client list as _clientIdListFull and, unless the
     * type's case built its own client list, narrows the clients to one: the given client for
     * user-only targets, the target's own client for client targets. False tells recalculateTarget
     * to store nothing.
     */
    private boolean calculateTargetProfile(@NonNull Target target, int userId, @Nullable Integer elementEntityElementId, @Nullable Integer clientPartyRoleId,
            @Nullable Integer calculationRangeId, @Nullable Boolean isFirstExecution, @Nullable Boolean isLastExecution) throws Exception
    {
        boolean result = true;

        TargetTemplate targetTemplate = target.getTargetTemplate();
        TargetType targetType = targetTemplate.getTargetType();
        Integer targetGroupSetId = targetTemplate.getTargetGroupSetId();
        boolean isTargetForCommunication = target.getEntityId() == EntityType.Communication.getValue();
        boolean isTargetForUserOnly = target.getEntityId() == EntityType.AppUser.getValue();
        // calculatePartyRoleProfile, true for communication and user-only targets, is passed
        // together with clientPartyRoleId to every profile lookup below.
        boolean calculatePartyRoleProfile = isTargetForCommunication || isTargetForUserOnly;

        TargetProfileRepository targetProfileRepository = this.getTargetProfileRepository();
        boolean needCalculatePartyRoleProfile = true;
        boolean addRelatedDocument = false;

        switch (targetType)
        {
            // Distribution types load their products and the template's distribution way, and set
            // addRelatedDocument so the document case below also brings in related documents.
            case PercentOfClientsWithProductsDistribution:
            case QuantityOfClientsWithProductsDistribution:
            {
                Set<Integer> targetProfileElements = targetProfileRepository
                        .findTargetProfileElements(EntityType.Product, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, true);
                _productIdList = CSVUtil.collectionToString(targetProfileElements, true);
                _productDistribution = this.getTargetRepository().getDistributionWay(targetTemplate.getTargetTemplateId());
                addRelatedDocument = true;
            }
            // distribution targets continue with the document profile
            case QuantityInDocuments:
            case ValueInDocuments:
            case PercentOfClientsWithDocument:
            case AverageOfValueInDocuments:
            case DocumentLinesAttributeValueSum:
            case QuantityOfPromotionBenefits:
            {
                // Document profile, including related documents when addRelatedDocument is set.
                Set<Integer> targetProfileElements = targetProfileRepository
                        .findTargetProfileElements(EntityType.Document, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, true, addRelatedDocument);

                // Communication targets and AverageOfValueInDocuments use the whole document
                // profile; other targets are narrowed to the triggering document.
                if (isTargetForCommunication || targetType.equals(TargetType.AverageOfValueInDocuments))
                {
                    _documentIdList = CSVUtil.collectionToString(targetProfileElements, true);
                }
                else
                {
                    if (elementEntityElementId != null)
                    {
                        DocumentRepository documentRepository = this.getDocumentRepository();
                        StringBuilder documentIdsBuilder = new StringBuilder();

                        // The triggering document counts when the profile is empty or contains it,
                        // and for distribution types its availability check document is added.
                        // Related basic documents are appended even when the triggering document
                        // is outside the profile, with it put in front: element 50 outside profile
                        // {10, 20} with basic document 60 gives "50,60".
                        if (targetProfileElements.isEmpty() || targetProfileElements.contains(elementEntityElementId))
                        {
                            documentIdsBuilder.append(elementEntityElementId);

                            if (addRelatedDocument)
                            {
                                Integer availabilityCheckDocumentId = documentRepository.getAvailabilityCheckDocumentId(elementEntityElementId);

                                if (availabilityCheckDocumentId != null)
                                {
                                    if (documentIdsBuilder.length() > 0)
                                        documentIdsBuilder.append(",");

                                    documentIdsBuilder.append(availabilityCheckDocumentId);
                                }
                            }
                        }

                        if (addRelatedDocument)
                        {
                            List<Integer> basicDocumentIds = documentRepository
                                    .getBasicDocumentIds(elementEntityElementId, CSVUtil.collectionToString(targetProfileElements, true));

                            if (!basicDocumentIds.isEmpty())
                            {
                                if (documentIdsBuilder.length() == 0)
                                {
                                    documentIdsBuilder.append(elementEntityElementId);
                                    documentIdsBuilder.append(",");
                                }
                                else
                                {
                                    documentIdsBuilder.append(",");
                                }

                                documentIdsBuilder.append(CSVUtil.collectionToString(basicDocumentIds, true));
                            }
                        }

                        // With no document id collected, or no triggering document at all, the
                        // target is skipped.
                        if (documentIdsBuilder.length() > 0)
                        {
                            _documentIdList = documentIdsBuilder.toString();
                        }
                        else
                        {
                            result = false;
                        }
                    }
                    else
                    {
                        result = false;
                    }
                }

                // Sales promotions and product catalog entries are loaded for every document-based
                // type, the distribution types included.
                targetProfileElements = targetProfileRepository
                        .findTargetProfileElements(EntityType.SalesPromotion, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, true);
                _salesPromotionIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ProductCatalogEntry, targetGroupSetId, calculatePartyRoleProfile, clientPartyRoleId, true);
                _productCatalogEntryIdList = CSVUtil.collectionToString(targetProfileElements, true);

                // AverageOfValueInDocuments keeps the range-narrowed client set and its size and
                // skips the single-client step at the end.
                if (targetType.equals(TargetType.AverageOfValueInDocuments)){
                    targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                            calculatePartyRoleProfile, clientPartyRoleId, true);
                    Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                    _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);
                    _clientIdListCount = clientsIdsSet.size();
                    needCalculatePartyRoleProfile = false;
                }

                break;
            }

            // QuantityOfClients keeps the whole range-narrowed client set and skips the
            // single-client step.
            case QuantityOfClients:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);
                needCalculatePartyRoleProfile = false;
                break;
            }

            // Communication targets take the whole communication profile; other targets need a
            // triggering communication that is in the profile, or an empty profile, and then use
            // just that id.
            case QuantityOfCommunications:
            case PercentOfVisitedClients:
            case QuantityOfVisitedClients:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);

                if (isTargetForCommunication)
                {
                    _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);
                }
                else if (elementEntityElementId != null && (targetProfileElements.contains(elementEntityElementId) || targetProfileElements.isEmpty()))
                {
                    _communicationIdList = String.valueOf(elementEntityElementId);
                }
                else
                {
                    result = false;
                }

                break;
            }

            // Same rule for consumer promotions.
            case ConsumerPromotionQuantity:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ConsumerPromotion, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);

                if (isTargetForCommunication)
                {
                    _consumerPromotionIdList = CSVUtil.collectionToString(targetProfileElements, true);
                }
                else if (elementEntityElementId != null && (targetProfileElements.contains(elementEntityElementId) || targetProfileElements.isEmpty()))
                {
                    _consumerPromotionIdList = String.valueOf(elementEntityElementId);
                }
                else
                {
                    result = false;
                }

                break;
            }

            // Indicated-answer types add products and catalog entries, then continue with the
            // survey case below.
            case QuantityOfClientsWithIndicatedSurveyAnswer:
            case PercentOfClientsWithIndicatedSurveyAnswer:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Product, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ProductCatalogEntry, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productCatalogEntryIdList = CSVUtil.collectionToString(targetProfileElements, true);
            }
            // indicated survey answer targets continue with the survey profile
            case QuantityOfClientsWithSurvey:
            {
                // Communications are taken in full, while surveys follow the element rule: the
                // whole survey profile for communication targets, otherwise only a triggering
                // survey found in the profile or allowed by an empty profile.
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Survey, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);

                if (isTargetForCommunication)
                {
                    _surveyIdList = CSVUtil.collectionToString(targetProfileElements, true);
                }
                else if (elementEntityElementId != null && (targetProfileElements.contains(elementEntityElementId) || targetProfileElements.isEmpty()))
                {
                    _surveyIdList = String.valueOf(elementEntityElementId);
                }
                else
                {
                    result = false;
                }

                break;
            }

            // Takes full communication, client and survey lists and skips the single-client step;
            // the calculator itself limits the query to the current communication.
            case QuantityOfCommunicationWithSurvey:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _clientIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Survey, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _surveyIdList = CSVUtil.collectionToString(targetProfileElements, true);

                needCalculatePartyRoleProfile = false;
                break;
            }

            // Surveys are fetched and joined with the flag false, then under the ExecutedAspects
            // range narrowed through narrowSurveyToUserExecutedAspects for user-only targets, or
            // through narrowSurveyToClientExecutedAspects with the target's parent element for
            // client targets; an empty survey list then becomes null. Clients go through the range
            // narrowing and the single-client step is skipped.
            case SurveyAnswerSum:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Survey, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, false);

                if (isTargetForUserOnly && calculationRangeId != null && calculationRangeId == TargetCalculationRange.ExecutedAspects.getValue())
                {
                    _surveyIdList = this.narrowSurveyToUserExecutedAspects(CSVUtil.collectionToString(targetProfileElements, false), userId);
                }
                else if (!isTargetForCommunication && calculationRangeId != null && calculationRangeId == TargetCalculationRange.ExecutedAspects.getValue())
                {
                    _surveyIdList = this.narrowSurveyToClientExecutedAspects(CSVUtil.collectionToString(targetProfileElements, false),
                            clientPartyRoleId, target.getParentEntityElementId());
                }
                else
                {
                    _surveyIdList = CSVUtil.collectionToString(targetProfileElements, true);
                }

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Product, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ProductCatalogEntry, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productCatalogEntryIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                needCalculatePartyRoleProfile = false;
                break;
            }

            // The average and weighted average survey types build the same lists as
            // SurveyAnswerSum.
            case AverageValueOfAnswersInSurvey:
            case WeightedAverageOfResponsesInSurvey:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Survey, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, false);

                if (isTargetForUserOnly && calculationRangeId != null && calculationRangeId == TargetCalculationRange.ExecutedAspects.getValue())
                {
                    _surveyIdList = this.narrowSurveyToUserExecutedAspects(CSVUtil.collectionToString(targetProfileElements, false), userId);
                }
                else if (!isTargetForCommunication && calculationRangeId != null && calculationRangeId == TargetCalculationRange.ExecutedAspects.getValue())
                {
                    _surveyIdList = this.narrowSurveyToClientExecutedAspects(CSVUtil.collectionToString(targetProfileElements, false),
                            clientPartyRoleId, target.getParentEntityElementId());
                }
                else
                {
                    _surveyIdList = CSVUtil.collectionToString(targetProfileElements, true);
                }

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Product, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ProductCatalogEntry, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productCatalogEntryIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                needCalculatePartyRoleProfile = false;
                break;
            }

            // Communications in full and clients through the range narrowing; no single-client
            // step.
            case AverageNumberOfCommunicationsPerDay:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                needCalculatePartyRoleProfile = false;
                break;
            }

            // Clients go through the range narrowing and then, since this case leaves
            // needCalculatePartyRoleProfile set, through the single-client step too, while
            // _clientIdListFull keeps the range-narrowed set.
            case SumOfKPIValueForPartyRole:
            case MinimumKPIValueForPartyRole:
            case MaximumKPIValueForPartyRole:
            case QuantityOfClientsWithSpecifiedKPIValue:
            case PercentOfClientsWithSpecifiedKPIValue:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);
                break;
            }

            // For client targets the list is replaced with the target's own client right away, and
            // the single-client step is skipped.
            case AverageOfKPIValueForPartyRole:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                if (!isTargetForCommunication && !isTargetForUserOnly)
                    _clientIdList = String.valueOf(target.getEntityElementId());

                needCalculatePartyRoleProfile = false;
                break;
            }

            // Clients, catalog entries, documents and sales promotions are taken in full, with
            // addRelatedDocument still false here; clients are narrowed again to a single client
            // at the end.
            case QuantityOfClientsWithSalesPromotion:
            case QuantityOfClientsWithDocument:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ProductCatalogEntry, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _productCatalogEntryIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Document, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true, addRelatedDocument);
                _documentIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.SalesPromotion, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                _salesPromotionIdList = CSVUtil.collectionToString(targetProfileElements, true);
                break;
            }

            // Communications come from the extended lookup that receives the calculation range and
            // owner definition. For the percent type, a list other than "-1" is cut to
            // communications within the fact dates, which become the denominator, and an empty
            // result skips the target. On the first or last execution the denominator is cut again
            // to the first or last communication per client, so ten communications of three
            // clients leave three.
            case QuantityOfCommunicationWithSpecifiedKPIValue:
            case PercentOfCommunicationWithSpecifiedKPIValue:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.Communication, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true, false, calculationRangeId, _partyRoleOwnerDefinitionId, true, false);
                _communicationIdList = CSVUtil.collectionToString(targetProfileElements, true);

                if (targetType.equals(TargetType.PercentOfCommunicationWithSpecifiedKPIValue) && !_communicationIdList.equals("-1"))
                {
                    CommunicationRepository communicationRepository = this.getCommunicationRepository();
                    targetProfileElements = communicationRepository.getCommunicationIdsByDates(_communicationIdList,
                            target.getFactDateStart(), target.getFactDateEnd());

                    if (targetProfileElements.isEmpty())
                        result = false;
                    else
                        _communicationIdListForDenominator = CSVUtil.collectionToString(targetProfileElements, false);

                    if (result && ((isFirstExecution != null && isFirstExecution) || (isLastExecution != null && isLastExecution)))
                    {
                        boolean isFirst = isFirstExecution != null && isFirstExecution;

                        targetProfileElements = communicationRepository.getFirstOrLastCommunicationIdsPerClient(_communicationIdListForDenominator,
                                _clientIdList, isFirst);

                        if (targetProfileElements.isEmpty())
                            result = false;
                        else
                            _communicationIdListForDenominator = CSVUtil.collectionToString(targetProfileElements, false);
                    }
                }

                needCalculatePartyRoleProfile = false;
                break;
            }

            // Both consumer promotions and clients come from the extended lookup with range and
            // owner definition, and the clients are then narrowed by the range.
            case PercentageOfConsumerPromotionsSatysfingCondition:
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ConsumerPromotion, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true, false, calculationRangeId, _partyRoleOwnerDefinitionId, true, false);
                _consumerPromotionIdList = CSVUtil.collectionToString(targetProfileElements, true);

                targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, true, false, calculationRangeId, _partyRoleOwnerDefinitionId, true, false);
                Set<Integer> clientsIdsSet = this.narrowTotalClientAfterCalculateMethod(calculationRangeId, targetProfileElements, targetType);
                _clientIdList = CSVUtil.collectionToString(clientsIdsSet, true);

                needCalculatePartyRoleProfile = false;
                break;
            }

            default:
                break;
        }

        // Types in TARGET_TYPES_WITH_CONSUMER_PROMOTION_RESTRICTION get a consumer promotion list
        // from the extended lookup, whose last flag is true here instead of false.
        if (TARGET_TYPES_WITH_CONSUMER_PROMOTION_RESTRICTION.contains(targetType))
        {
            Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.ConsumerPromotion, targetGroupSetId,
                    calculatePartyRoleProfile, clientPartyRoleId, true, false, calculationRangeId, _partyRoleOwnerDefinitionId, true, true);
            _consumerPromotionIdList = CSVUtil.collectionToString(targetProfileElements, true);
        }

        // Saved before the single-client step so calculateKPIValueForPartyRole can still query the
        // whole client list.
        _clientIdListFull = _clientIdList;

        // Single-client step for types whose case left the client list open. A user-only target
        // needs the given client in the client profile, or a profile holding only 0, which accepts
        // any given client; otherwise the target is skipped. A client target uses its own entity
        // element id, and communication targets keep the list as built.
        if (result && needCalculatePartyRoleProfile)
        {
            if (isTargetForUserOnly)
            {
                Set<Integer> targetProfileElements = targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, targetGroupSetId,
                        calculatePartyRoleProfile, clientPartyRoleId, false);

                if (clientPartyRoleId != null && (targetProfileElements.contains(clientPartyRoleId)
                        || (targetProfileElements.size() == 1 && targetProfileElements.iterator().next() == 0)))
                    _clientIdList = String.valueOf(clientPartyRoleId);
                else
                    result = false;
            }
            else if (!isTargetForCommunication)
            {
                _clientIdList = String.valueOf(target.getEntityElementId());
            }
        }

        return result;
    }

    /**
     * Calculate value in documents
     */
    @Nullable
    private BigDecimal calculateValueInDocuments(@NonNull TargetCalculationParameters targetCalculationParameters,
            Communication communication) throws Exception {

        // Delegates with divideByCount false: the CalculateAvarage flag is 0 and the queried value
        // is returned without subtracting the base value.
        return this.calculateAverageValueInDocuments(targetCalculationParameters, false, communication);
    }

    /**
     * Shared by the quantity and percent visited-client targets; the HasVIsit flag of the first
     * row drives evaluateDailyAccomplishedValue.
     */
    @Nullable
    private BigDecimal calculateVisitedClients(boolean isPercent, @NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;
        EntityData entityData = new EntityData();

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetVisitedClients.getValue(), entityData);

        if (!rows.isEmpty())
        {
            int column = 0;
            DataRow dataRow = rows.get(column);
            boolean hasVisit = dataRow.getValueAsBoolean("HasVIsit");

            result = this.evaluateDailyAccomplishedValue(hasVisit, isPercent, targetCalculationParameters);
        }

        return result;
    }

    /**
     * Same shape as calculateAverageValueOfAnswersInSurvey, against the weighted-average query:
     * null counted as zero, a non-zero base value subtracted, rounded to 4 places.
     */
    @Nullable
    private BigDecimal calculateWeightedAverageOfResponsesInSurvey(@NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        EntityData entityData = new EntityData();
        BigDecimal result = null;

        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_SURVEY_ID_LIST, _surveyIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_CLIENT_ID_LIST, _clientIdList);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_ID, targetCalculationParameters.targetId);
        entityData.setValue(EntityType.Target.getEntity(), PARAMETER_TARGET_TEMPLATE_ID, targetCalculationParameters.targetTemplateId);
        entityData.setValue(EntityType.Communication.getEntity(), PARAMETER_COMMUNICATION_ID, targetCalculationParameters.communicationId);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_EXCLUDE_CONTROL_RESULT, targetCalculationParameters.excludeControlResult);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_COMMUNICATION_ID_LIST, _communicationIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_ID_LIST, _productIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_PRODUCT_CATALOG_ENTRY_ID_LIST, _productCatalogEntryIdList);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_LAST_EXECUTION, targetCalculationParameters.isLastExecution);
        entityData.setValue(EntityType.TargetCalculator.getEntity(), PARAMETER_IS_FIRST_EXECUTION, targetCalculationParameters.isFirstExecution);

        DataRowCollection rows = this.loadRowsFromRepository(Repository.TargetWeightedAverageOfResponsesInSurvey.getValue(), entityData);

        if (!rows.isEmpty())
        {
            DataRow dataRow = rows.get(0);

            result = dataRow.getValueAsReal(0);

            if (result == null)
                result = BigDecimal.valueOf(0);

            if (targetCalculationParameters.targetAccomplishedValue != null && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);

            result = result.setScale(4, RoundingMode.HALF_UP);
        }

        return result;
    }

    /**
     * Null for entity types with no entry in TARGET_TYPES_FOR_ENTITY_TYPE.
     */
    @Nullable
    private List<TargetType> entityTypeToTargetType(@NonNull Integer entityId)
    {
        return TARGET_TYPES_FOR_ENTITY_TYPE.get(entityId);
    }

    /**
     * Turns one client's fulfilment flag into a change of the target's fulfilled-client count. A
     * fulfilled client gets a Fulfilling component and loses its Unfulfilling one; an unfulfilled
     * client is switched the other way only on the first or last execution. Only when the write
     * reports success is the Fulfilling count read, turned into a percentage of totalObjectCount
     * when isPercent, and reduced by the non-zero base and daily values; otherwise, or with no
     * usable total for a percentage, the result is null.
     */
    @Nullable
    private BigDecimal evaluateDailyAccomplishedValue(boolean isFullfilled, boolean isPercent,
            @NonNull TargetCalculationParameters targetCalculationParameters)
            throws Exception
    {
        BigDecimal result = null;

        if (!isPercent || (targetCalculationParameters.totalObjectCount != null && targetCalculationParameters.totalObjectCount.compareTo(BigDecimal.ZERO) != 0))
        {
            int previousTargetComponentTypeId;
            int actualTargetComponentTypeId;

            if (isFullfilled)
            {
                previousTargetComponentTypeId = TargetComponentType.Unfulfilling.getValue();
                actualTargetComponentTypeId = TargetComponentType.Fulfilling.getValue();
            }
            else
            {
                previousTargetComponentTypeId = TargetComponentType.Fulfilling.getValue();
                actualTargetComponentTypeId = TargetComponentType.Unfulfilling.getValue();
            }

            boolean targetComponentSaved = false;

            if (isFullfilled || targetCalculationParameters.isFirstExecution || targetCalculationParameters.isLastExecution)
            {
                if (this.getTargetComponentRepository()
                        .writeTargetComponent(targetCalculationParameters.targetId, actualTargetComponentTypeId, EntityType.PartyRole.getValue(),
                                targetCalculationParameters.clientPartyRoleId))
                {
                    targetComponentSaved = true;
                    this.getTargetComponentRepository()
                            .deleteTargetComponent(targetCalculationParameters.targetId, previousTargetComponentTypeId, EntityType.PartyRole.getValue(),
                                    targetCalculationParameters.clientPartyRoleId);
                }
            }

            // Example: 6 Fulfilling components of 40 objects give 6.0000 / 40 = 0.1500 at 4
            // places, times 100 = 15; with base 10 and daily 3 the change is 2.0000, which
            // recalculateTarget adds to daily 3 for a stored total of 15.
            if (targetComponentSaved)
            {
                int value = this.getTargetComponentRepository()
                        .countTargetComponent(targetCalculationParameters.targetId, TargetComponentType.Fulfilling.getValue(), EntityType.PartyRole.getValue());
                result = new BigDecimal(value).setScale(4, RoundingMode.HALF_UP);

                if (isPercent)
                    result = result.divide(targetCalculationParameters.totalObjectCount, 4).multiply(DocumentMath.Hundred, RoundUtils.RoundMathContext);

                if (targetCalculationParameters.targetAccomplishedValue != null && !(targetCalculationParameters.targetAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                    result = result.subtract(targetCalculationParameters.targetAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);

                if (targetCalculationParameters.targetDailyAccomplishedValue != null && !(targetCalculationParameters.targetDailyAccomplishedValue.compareTo(BigDecimal.ZERO) == 0))
                    result = result.subtract(targetCalculationParameters.targetDailyAccomplishedValue, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);
            }
        }

        return result;
    }

    /**
     * Repository lookup by identity; a null parent and a null type list are passed on as they are.
     */
    @NonNull
    private List<Target> findTargets(@NonNull TargetIdentity targetIdentity, List<Integer> targetTypeIds)
            throws Exception
    {
        return this.getTargetRepository()
                .findList(targetIdentity.entityId, targetIdentity.entityElementId, targetIdentity.parentEntityId,
                        targetIdentity.parentEntityElementId, targetTypeIds, null);
    }

    /**
     * Fetched from RepositoryFactory on every call rather than kept in a field.
     */
    private CommunicationRepository getCommunicationRepository()
            throws Exception
    {
        return (CommunicationRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.Communication.getValue());
    }

    private DocumentRepository getDocumentRepository()
            throws Exception
    {
        return (DocumentRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.Document.getValue());
    }

    /**
     * Counts comma-separated entries; the -1 limit keeps trailing empty entries, so "5,8," counts
     * 3. Null or empty text counts 0.
     */
    @NonNull
    private BigDecimal getElementsCount(@Nullable String text)
    {
        if (text != null && !text.isEmpty())
        {
            String[] elements = text.split(",", -1);
            return BigDecimal.valueOf(elements.length);
        }

        return BigDecimal.ZERO;
    }

    private PartyRelationshipRepository getPartyRelationshipRepository()
            throws Exception
    {

        return (PartyRelationshipRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.PartyRelationship.getValue());
    }

    private PartyRoleOwnerRepository getPartyRoleOwnerRepository()
            throws Exception
    {
        return (PartyRoleOwnerRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.PartyRoleOwner.getValue());
    }

    private StatusMarkerRepository getStatusMarkerRepository()
    {
        if (_statusMarkerRepository == null)
            _statusMarkerRepository = new StatusMarkerRepository();

        return _statusMarkerRepository;
    }

    /**
     * Loads all markers of a status workflow definition on first use, caches them and returns
     * those for statusId, or null when none are found.
     */
    private List<StatusMarkerDefinition> getStatusMarkers(@NonNull Integer statusId, @NonNull Integer statusWorkflowDefinitionId)
            throws Exception
    {
        List<StatusMarkerDefinition> result = null;
        Map<Integer, List<StatusMarkerDefinition>> elements = _statusMarkerMap.get(statusWorkflowDefinitionId);

        if (elements == null)
        {
            StatusMarkerRepository statusMarkerRepository = this.getStatusMarkerRepository();

            elements = statusMarkerRepository.load(statusWorkflowDefinitionId);
            _statusMarkerMap.put(statusWorkflowDefinitionId, elements);
        }

        if (elements != null)
            result = elements.get(statusId);

        return result;
    }

    private TargetComponentRepository getTargetComponentRepository()
            throws Exception
    {
        if (_targetComponentRepository == null)
            _targetComponentRepository = new TargetComponentRepository();

        return _targetComponentRepository;
    }

    private TargetProfileRepository getTargetProfileRepository()
            throws Exception
    {
        if (_targetProfileRepository == null)
            _targetProfileRepository = new TargetProfileRepository();

        return _targetProfileRepository;
    }

    private TargetRepository getTargetRepository()
            throws Exception
    {
        if (_targetRepository == null)
            _targetRepository = new TargetRepository(null);

        return _targetRepository;
    }

    private TargetTemplateRepository getTargetTemplateRepository()
            throws Exception
    {
        if (_targetTemplateRepository == null)
            _targetTemplateRepository = new TargetTemplateRepository(null);

        return _targetTemplateRepository;
    }

    /**
     * Overwrites _communicationStatusInfo and checks whether the current status carries the
     * Realized or Rejected marker; missing status info or no markers gives false.
     */
    private boolean isCommunicationRealizedOrRejected(@NonNull Integer communicationId)
            throws Exception
    {
        boolean result = false;

        this.loadCommunicationStatusInfo(communicationId);

        if (_communicationStatusInfo != null)
        {
            Integer statusId = _communicationStatusInfo.first;
            Integer statusWorkflowDefinitionId = _communicationStatusInfo.second;
            List<StatusMarkerDefinition> markers = this.getStatusMarkers(statusId, statusWorkflowDefinitionId);

            if (markers != null && !markers.isEmpty())
                result = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Realized)
                        || StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Rejected);
        }

        return result;
    }
    /**
     * True only while the current status carries InProgress but not Realized;
     * recalculateTargetsForCommunicationElement uses this to skip other communications unless
     * forced.
     */
    private boolean isCommunicationStartedAndNotLocked(@NonNull Integer communicationId)
            throws Exception
    {
        boolean result = false;

        this.loadCommunicationStatusInfo(communicationId);

        if (_communicationStatusInfo != null)
        {
            Integer statusId = _communicationStatusInfo.first;
            Integer statusWorkflowDefinitionId = _communicationStatusInfo.second;
            List<StatusMarkerDefinition> markers = this.getStatusMarkers(statusId, statusWorkflowDefinitionId);

            if (markers != null && !markers.isEmpty())
                result = StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.InProgress)
                        && !StatusMarkerDefinition.containsMarkerDefinition(markers, StatusMarkerDefinition.Realized);
        }

        return result;
    }

    /**
     * Compares the template's execution scope with a fixed scope code; isLastExecution compares
     * with another one, so each check is a separate repository call.
     */
    private boolean isFirstExecution(Integer targetTemplateId) throws Exception
    {
        TargetRepository targetRepository = this.getTargetRepository();

        int scope = targetRepository.getExecutionScope(targetTemplateId);

        return scope == -2918;
    }

    private boolean isLastExecution(Integer targetTemplateId) throws Exception
    {
        TargetRepository targetRepository = this.getTargetRepository();

        int scope = targetRepository.getExecutionScope(targetTemplateId);

        return scope == -2920;
    }

    private boolean isOverallCalculatedTarget(TargetType targetType)
    {
        return OVERALL_CALCULATED_TARGET_TYPES.contains(targetType);
    }

    /**
     * Replaces the shared status info with that of communicationId on every call.
     */
    private void loadCommunicationStatusInfo(Integer communicationId)
            throws Exception
    {
        CommunicationRepository communicationRepository = this.getCommunicationRepository();
        _communicationStatusInfo = communicationRepository.getCommununicationStatusInfo(communicationId);
    }

    /**
     * Builds a DataSource for the repository id, gives it the parameter context, loads it and
     * returns its rows; callers check isEmpty before reading the first row.
     */
    @NonNull
    private DataRowCollection loadRowsFromRepository(@NonNull Integer repositoryId, @NonNull EntityData entityData)
            throws Exception
    {
        DataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
        dataSource.setContextData(entityData);
        dataSource.load();

        return dataSource.getItems().getData().getRows();
    }

    /**
     * Empty input gives null without a repository call; otherwise SurveyRepository narrows the
     * comma-separated survey list for the client and creator.
     */
    private String narrowSurveyToClientExecutedAspects(String targetProfileElements, Integer clientPartyRoleId, Integer creatorPartyRoleId)
            throws Exception
    {
        String result;

        if (!targetProfileElements.isEmpty())
        {
            SurveyRepository surveyRepository = (SurveyRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.Survey.getValue());

            result = surveyRepository
                    .narrowSurveyToClient(creatorPartyRoleId, clientPartyRoleId, targetProfileElements);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Empty input gives null without a repository call; otherwise SurveyRepository narrows the
     * survey list for the given creator.
     */
    private String narrowSurveyToUserExecutedAspects(String targetProfileElements, int creatorPartyRoleId)
            throws Exception
    {
        String result;

        if (!targetProfileElements.isEmpty())
        {
            SurveyRepository surveyRepository = (SurveyRepository) RepositoryFactory.getInstance()
                    .getEntityRepository(EntityType.Survey.getValue());

            result = surveyRepository
                    .narrowSurveyToUser(creatorPartyRoleId, targetProfileElements);
        }
        else
        {
            result = null;
        }

        return result;
    }

    /**
     * Applies the calculation range to a client set: AssignedPartyRole keeps the clients in
     * relation with the current user, ExecutedAspects does the same only for QuantityOfClients and
     * AverageOfValueInDocuments, and PartyRoleOwner keeps the clients the user owns under
     * _partyRoleOwnerDefinitionId. A null or other range returns the set unchanged.
     */
    private Set<Integer> narrowTotalClientAfterCalculateMethod(@Nullable Integer calculationRangeId, @NonNull Set<Integer> clientsIdsSet,
                                                               @NonNull TargetType targetType) throws Exception
    {
        Set<Integer> result = clientsIdsSet;

        if (calculationRangeId != null)
        {
            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            PartyRelationshipRepository partyRelationshipRepository = this.getPartyRelationshipRepository();

            switch (TargetCalculationRange.getType(calculationRangeId)) {
                case AssignedPartyRole:
                    String clientIds = CSVUtil.collectionToString(clientsIdsSet, true);
                    result = partyRelationshipRepository.findClientsIsInRelation(userId, clientIds, 1);
                    break;
                case ExecutedAspects:
                    switch (targetType) {
                        case QuantityOfClients:
                        case AverageOfValueInDocuments:
                            clientIds = CSVUtil.collectionToString(clientsIdsSet, true);
                            result = partyRelationshipRepository.findClientsIsInRelation(userId, clientIds, 1);
                            break;
                    }
                    break;
                case PartyRoleOwner:
                    clientIds = CSVUtil.collectionToString(clientsIdsSet, true);
                    PartyRoleOwnerRepository partyRoleOwnerRepository = this.getPartyRoleOwnerRepository();
                    result = partyRoleOwnerRepository.findUserOwnsThisPartyRole(_partyRoleOwnerDefinitionId, clientIds, userId);
                    break;
            }
        }

        return result;
    }

    /**
     * Sends the buffered targets in one call; nothing is sent for an empty buffer or without a
     * listener.
     */
    private void notifyAfterAllTargetCalculation()
            throws Exception
    {
        try
        {
            if (_onTargetCalculation != null && !_recalculatedTargets.isEmpty())
                _onTargetCalculation.afterTargetCalculation(_recalculatedTargets);
        }
        finally
        {
            _recalculatedTargets.clear();
        }
    }

    private void notifyAfterTargetCalculation(Target target)
            throws Exception
    {
        _recalculatedTargets.add(target);

        if (!_whileCalculation)
            this.notifyAfterAllTargetCalculation();
    }

    /**
     * Recalculates every target returned for the identity and element filter, passing the element
     * on as the trigger of each calculation.
     */
    private void recalculateTargetsForElement(@Nullable Integer entityId, @Nullable Integer entityElementId, @NonNull TargetIdentity targetIdentity, @Nullable Integer clientPartyRoleId,
            @Nullable Communication communication, @Nullable Integer targetTypeId)
            throws Exception
    {
        List<Target> targetsToProcess = this.getTargetsForElement(entityId, entityElementId, targetIdentity, targetTypeId);

        if (targetsToProcess != null && !targetsToProcess.isEmpty())
        {
            for (Target target : targetsToProcess)
                this.recalculateTarget(target, clientPartyRoleId, entityId, entityElementId, communication);
        }
    }

    /**
     * Clears the status info and the ID lists before each target; _partyRoleOwnerDefinitionId is
     * cleared separately in recalculateTarget and _clientIdListFull is rewritten by every profile
     * calculation.
     */
    private void resetDataForCalculation()
    {
        _communicationStatusInfo = null;

        _documentIdList = null;
        _salesPromotionIdList = null;
        _productCatalogEntryIdList = null;
        _consumerPromotionIdList = null;
        _surveyIdList = null;
        _clientIdList = null;
        _productIdList = null;
        _productDistribution = null;
        _communicationIdList = null;
        _communicationIdListForDenominator = null;
    }

    /**
     * Flushes buffered notifications only on the change from true to false; setting the same value
     * twice sends nothing.
     */
    private void setWhileCalculation(boolean whileCalculation)
            throws Exception
    {
        if (_whileCalculation && !whileCalculation)
            this.notifyAfterAllTargetCalculation();

        _whileCalculation = whileCalculation;
    }

    /**
     * Works out the part of the master target still open, target value minus accomplished value
     * floored at zero (100 minus 40 leaves 60), and spreads it over the per-communication targets
     * of the template, user and master period. A client master spreads it over that client's
     * targets only; a user master finds its clients through the template's client profile and
     * spreads by client weight. A master without a target value is left alone.
     */
    private void splitMasterTarget(Target masterTarget)
            throws Exception
    {
        BigDecimal masterTargetValueToSplit = masterTarget.getTargetValue();

        if (masterTargetValueToSplit != null)
        {
            masterTargetValueToSplit = masterTargetValueToSplit.setScale(4, RoundingMode.HALF_UP);
            BigDecimal masterAccomplishedValue = masterTarget.getAccomplishedValue();

            if (masterAccomplishedValue != null && masterAccomplishedValue.signum() != 0)
                masterTargetValueToSplit = masterTargetValueToSplit.subtract(masterAccomplishedValue, RoundUtils.RoundMathContext)
                        .setScale(4, RoundingMode.HALF_UP);

            if (masterTargetValueToSplit.compareTo(BigDecimal.ZERO) < 0)
                masterTargetValueToSplit = BigDecimal.ZERO;

            if (masterTargetValueToSplit.compareTo(BigDecimal.ZERO) >= 0)
            {
                TargetRepository targetRepository = this.getTargetRepository();
                TargetTemplateRepository targetTemplateRepository = this.getTargetTemplateRepository();
                TargetTemplate masterTargetTemplate = targetTemplateRepository.findWithAllData(masterTarget.getTargetTemplateId());
                Integer clientPartyRoleId = null;
                String clientIds;
                Integer userId;

                // A client master has a PartyRole entity, and its parent element is the user.
                boolean isTargetForClient = masterTarget.getEntityId() == EntityType.PartyRole.getValue();

                if (isTargetForClient)
                {
                    clientPartyRoleId = masterTarget.getEntityElementId();
                    userId = masterTarget.getParentEntityElementId();
                    clientIds = String.valueOf(clientPartyRoleId);
                }
                else
                {
                    userId = masterTarget.getEntityElementId();
                    TargetProfileRepository targetProfileRepository = this.getTargetProfileRepository();
                    clientIds = CSVUtil.collectionToString(targetProfileRepository.findTargetProfileElements(EntityType.PartyRole, masterTargetTemplate.getTargetGroupSetId()
                            , true, null), true);
                }

                // Per-communication targets of the template, user and master period, grouped by
                // client id.
                Map<Integer, List<Target>> clientsTargets = targetRepository.findTargetsForCommunication(masterTargetTemplate, userId,
                        masterTarget.getDateStart(), masterTarget.getDateEnd(), clientIds);

                if (isTargetForClient)
                {
                    List<Target> targets = clientsTargets.get(clientPartyRoleId);

                    if (targets != null && !targets.isEmpty())
                        this.splitTargetsForClientAndUserLevel(targets, masterTargetValueToSplit);
                }
                else
                {
                    Integer targetTemplateId = masterTarget.getTargetTemplateId();
                    this.splitTargetsForUserLevel(targetTemplateId, clientsTargets, masterTargetValueToSplit);
                }
            }
        }
    }

    /**
     * Only targets whose communication is not realized take part. A positive value is shared
     * equally, so 60 over 4 targets gives 15.0000 each; a zero value sets each target to zero with
     * accomplished value zero and both percentages one. Each target is persisted.
     */
    private void splitTargetsForClientAndUserLevel(List<Target> targets, BigDecimal masterTargetValueToSplit)
            throws Exception
    {
        BigDecimal valueToSplit = masterTargetValueToSplit.setScale(4, RoundingMode.HALF_UP);
        List<Target> targetsToSplit = new ArrayList<>();

        for (Target target : targets)
        {
            if (!target.isCommunicationRealized())
                targetsToSplit.add(target);
        }

        if (!targetsToSplit.isEmpty())
        {
            BigDecimal targetsCount = new BigDecimal(targetsToSplit.size()).setScale(4, RoundingMode.HALF_UP);
            BigDecimal newTargetValue;
            boolean setRealized;

            if (valueToSplit.compareTo(BigDecimal.ZERO) > 0)
            {
                newTargetValue = valueToSplit.divide(targetsCount, RoundUtils.RoundMathContext)
                        .setScale(4, RoundingMode.HALF_UP);
                setRealized = false;
            }
            else
            {
                newTargetValue = BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
                setRealized = true;
            }

            for (Target target : targetsToSplit)
            {
                target.setTargetValue(newTargetValue);

                if (setRealized)
                {
                    target.setAccomplishedValue(BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP));
                    target.setAccomplishedPercentage(BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP));
                    target.setAccomplishedPercentageInTime(BigDecimal.ONE.setScale(4, RoundingMode.HALF_UP));
                }

                target.persist();
            }
        }
    }

    /**
     * Clients with targets and a positive weight for the template share the value in proportion to
     * weight: weights 1 and 3 make the sum 4, the shares 0.2500 and 0.7500 at 4 places, and 60
     * splits into 15.0000 and 45.0000, each then shared equally by
     * splitTargetsForClientAndUserLevel. Clients without a positive weight are left out, and a
     * zero value gives every weighted client zero.
     */
    private void splitTargetsForUserLevel(Integer targetTemplateId, Map<Integer, List<Target>> clientsTargets, BigDecimal masterTargetValue)
            throws Exception
    {
        BigDecimal valueToSplit = masterTargetValue.setScale(4, RoundingMode.HALF_UP);
        BigDecimal weightSum = BigDecimal.ZERO;
        Map<Integer, BigDecimal> clientsWeight = new HashMap<>();
        Iterator<Map.Entry<Integer, List<Target>>> it = clientsTargets.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<Integer, List<Target>> entry = it.next();
            Integer clientPartyRoleId = entry.getKey();
            List<Target> targetsForSelectedClient = entry.getValue();

            if (targetsForSelectedClient != null && !targetsForSelectedClient.isEmpty())
            {
                BigDecimal weight = this.getTargetRepository()
                        .getClientWeightForTargetTemplate(targetTemplateId, clientPartyRoleId);

                if (weight.compareTo(BigDecimal.ZERO) > 0)
                {
                    weight = weight.setScale(4, RoundingMode.HALF_UP);
                    weightSum = weightSum.add(weight, RoundUtils.RoundMathContext).setScale(4, RoundingMode.HALF_UP);
                    clientsWeight.put(clientPartyRoleId, weight);
                }
            }
        }

        it = clientsTargets.entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<Integer, List<Target>> entry = it.next();
            Integer clientPartyRoleId = entry.getKey();

            if (clientsWeight.containsKey(clientPartyRoleId))
            {
                BigDecimal clientWeight = clientsWeight.get(clientPartyRoleId);
                BigDecimal targetValueForClient;

                if (valueToSplit.compareTo(BigDecimal.ZERO) == 0)
                    targetValueForClient = BigDecimal.ZERO.setScale(4, RoundingMode.HALF_UP);
                else
                    targetValueForClient = valueToSplit
                            .multiply(clientWeight.divide(weightSum, 4), RoundUtils.RoundMathContext)
                            .setScale(4, RoundingMode.HALF_UP);

                List<Target> targets = entry.getValue();
                this.splitTargetsForClientAndUserLevel(targets, targetValueForClient);
            }
        }
    }

    /**
     * Per-call snapshot of target and scope values built in recalculateTarget and read by the
     * calculators; the ID lists stay in the manager's fields.
     */
    private static class TargetCalculationParameters
    {
        Integer targetTemplateId;
        Integer targetId;
        Integer clientPartyRoleId;
        BigDecimal targetAccomplishedValue;
        BigDecimal targetDailyAccomplishedValue;
        BigDecimal totalObjectCount;
        boolean isFirstExecution;
        Integer communicationId;
        Integer elementEntityElementId;
        TargetType targetType;
        Date dateStart;
        Date dateEnd;
        Integer entityId;
        Date factDateStart;
        Date factDateEnd;
        boolean isLastExecution;
        Integer calculationRangeId;
        boolean excludeControlResult;
    }

    /**
     * Lookup key for targets: entity type and element, plus an optional parent type and element
     * passed on to findList as they are.
     */
    private static class TargetIdentity
    {
        int entityId;
        int entityElementId;
        Integer parentEntityId;
        Integer parentEntityElementId;
    }

    /**
     * Fills the type tables once at class load. Every document-like entity type shares one list,
     * so a change to any of them recalculates the same document-based target types.
     */
    static
    {
        List<TargetType> surveyTargets = Arrays
                .asList(TargetType.SurveyAnswerSum, TargetType.QuantityOfClientsWithIndicatedSurveyAnswer, TargetType.PercentOfClientsWithIndicatedSurveyAnswer,
                      TargetType.QuantityOfClientsWithSurvey, TargetType.AverageValueOfAnswersInSurvey, TargetType.WeightedAverageOfResponsesInSurvey);

        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.Survey.getValue(), surveyTargets);

        List<TargetType> consumerPromotionTargets = Arrays
                .asList(TargetType.ConsumerPromotionQuantity, TargetType.PercentageOfConsumerPromotionsSatysfingCondition);

        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.ConsumerPromotion.getValue(), consumerPromotionTargets);

        List<TargetType> documentTargets = Arrays
                .asList(TargetType.QuantityInDocuments, TargetType.ValueInDocuments,
                        TargetType.PercentOfClientsWithProductsDistribution, TargetType.QuantityOfClientsWithProductsDistribution,
                        TargetType.PercentOfClientsWithDocument, TargetType.QuantityOfClientsWithSalesPromotion, TargetType.QuantityOfClientsWithDocument,
                        TargetType.AverageOfValueInDocuments, TargetType.DocumentLinesAttributeValueSum, TargetType.QuantityOfPromotionBenefits);

        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.Document.getValue(), documentTargets);
        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.BasicDocument.getValue(), documentTargets);
        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.AvailabilityCheckDocument.getValue(), documentTargets);
        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.SettlementDocument.getValue(), documentTargets);
        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.PriceReductionDocument.getValue(), documentTargets);
        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.AmountDocument.getValue(), documentTargets);

        // Communication changes reach the visit and communication count types and all KPI-based
        // types.
        List<TargetType> communicationTargets = Arrays.asList(
                TargetType.QuantityOfCommunications,
                TargetType.PercentOfVisitedClients,
                TargetType.QuantityOfVisitedClients,
                TargetType.AverageNumberOfCommunicationsPerDay,
                TargetType.QuantityOfCommunicationWithSurvey,
                TargetType.SumOfKPIValueForPartyRole,
                TargetType.AverageOfKPIValueForPartyRole,
                TargetType.MinimumKPIValueForPartyRole,
                TargetType.MaximumKPIValueForPartyRole,
                TargetType.QuantityOfClientsWithSpecifiedKPIValue,
                TargetType.PercentOfClientsWithSpecifiedKPIValue,
                TargetType.QuantityOfCommunicationWithSpecifiedKPIValue,
                TargetType.PercentOfCommunicationWithSpecifiedKPIValue);

        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.Communication.getValue(), communicationTargets);

        List<TargetType> partyRoleTargets = Arrays.asList(TargetType.QuantityOfClients,
                TargetType.QuantityOfClientsWithSalesPromotion,
                TargetType.QuantityOfClientsWithDocument);

        TARGET_TYPES_FOR_ENTITY_TYPE.put(EntityType.PartyRole.getValue(), partyRoleTargets);

        // Overall-calculated types: their calculator result becomes the new daily value instead of
        // being added to it.
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.AverageOfValueInDocuments);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.SurveyAnswerSum);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.QuantityOfCommunicationWithSpecifiedKPIValue);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.PercentOfCommunicationWithSpecifiedKPIValue);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.PercentageOfConsumerPromotionsSatysfingCondition);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.QuantityOfClients);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.AverageValueOfAnswersInSurvey);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.WeightedAverageOfResponsesInSurvey);
        OVERALL_CALCULATED_TARGET_TYPES.add(TargetType.AverageNumberOfCommunicationsPerDay);

        // Each calculator for these five types sends the consumer promotion list loaded for them
        // as a query parameter.
        TARGET_TYPES_WITH_CONSUMER_PROMOTION_RESTRICTION.addAll(Arrays.asList(TargetType.QuantityInDocuments,
                TargetType.ValueInDocuments,
                TargetType.PercentOfClientsWithDocument,
                TargetType.QuantityOfClientsWithDocument,
                TargetType.AverageOfValueInDocuments));
    }

}
